/*
 * Plain holder of online state, server URL, API key, device id and camera names.
 */
package ru.dalbeza.project1.models;

public class CmsData {
    public boolean online;
    public String srvUrl;
    public String apiKey;
    public String devId;
    public String camNames;


    /**
     * Counts comma-separated names: "a,b" gives 2, "a,b," also gives 2 since split drops trailing
     * empties, and "" gives 1. A null camNames throws.
     */
    public int getCamQty() {
        String[] arr = camNames.split(",");
        return arr.length;
    }
}
