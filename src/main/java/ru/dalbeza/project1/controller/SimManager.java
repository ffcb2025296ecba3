/*
 * Keeps a map of registered SIM cards keyed by serial number and saves it with Java serialization
 * to a "sim_cards" file in the app directory. The constructor loads the map and starts with an
 * empty one when loading fails, and every putSim rewrites the whole file. getSim looks up the SIM
 * now in the phone by its serial number. When no SIM is ready, both putSim and getSim use the null
 * key, which HashMap allows.
 */
package ru.dalbeza.project1.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.util.FileUtils;

public class SimManager {

    /**
     * Keyed by simSerialNumber, which may be null.
     */
    private Map<String, Sim> mRegisteredSims;

    private static volatile SimManager mInstance;
    private static Object lock = new Object();


    /**
     * Double-checked locking on the volatile field, so only the first calls pay for the lock.
     */
    public static SimManager getInstance(){

        if (mInstance == null){
            synchronized (lock){
                if (mInstance == null)
                    mInstance = new SimManager();
                return mInstance;
            }
        }

        return mInstance;
    }

    private SimManager(){

        mRegisteredSims = readSims();

        if(mRegisteredSims == null)
            mRegisteredSims = new HashMap<>();
    }

    /**
     * The phone number becomes the Sim's simId, and the operator code from getSimOperator goes
     * into the imsi field. If the service is missing or the SIM is not ready, both stay null and
     * the entry is stored under the null key.
     */
    public void putSim(String phoneNumber){

        String imsi = null, simSerialNumber = null;


        TelephonyManager telMgr = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null
                && telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
            imsi = telMgr.getSimOperator();
            simSerialNumber = telMgr.getSimSerialNumber();
        }

        putSim(new Sim(imsi, simSerialNumber, phoneNumber));
    }

    public void putSim(Sim sim){
        // A card with the same serial number replaces the earlier entry.
        mRegisteredSims.put(sim.simSerialNumber, sim);

        writeSims();
    }

    public Sim getSim(){
        TelephonyManager telMgr = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null
                && telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {

            return mRegisteredSims.get(telMgr.getSimSerialNumber());
        }else {
            return mRegisteredSims.get(null);
        }
    }

    private void writeSims(){

        // An empty map is never written, so it cannot overwrite a saved file.
        if (mRegisteredSims == null || mRegisteredSims.size() == 0)
            return;

        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(FileUtils.getAppDir()+"/sim_cards");
            oos = new ObjectOutputStream(fos);
            oos.writeObject(mRegisteredSims);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
            }
        }

    }

    @SuppressWarnings("unchecked")
    private Map<String, Sim> readSims(){
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(FileUtils.getAppDir()+"/sim_cards");
            ois = new ObjectInputStream(fis);
            return (Map<String, Sim>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * Serializable because the whole map, values included, is written with ObjectOutputStream. The
     * constructor is package-private, so code outside this package gets instances only from
     * getSim.
     */
    public static class Sim implements Serializable{
        public final String imsi;
        public final String simSerialNumber;
        public final String simId;

        Sim(String imsi, String simSerialNumber, String simId) {
            this.imsi = imsi;
            this.simSerialNumber = simSerialNumber;
            this.simId = simId;
        }

        @Override
        public String toString() {
            return "Sim{" +
                    "imsi='" + imsi + '\'' +
                    ", simSerialNumber='" + simSerialNumber + '\'' +
                    ", simId='" + simId + '\'' +
                    '}';
        }
    }
}
