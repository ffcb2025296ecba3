/*
 * Wraps one HistoryMovingVehicleV2 result together with its response code string.
 */
package ru.dalbeza.project1.models.history;

import java.util.ArrayList;

public class HistorySensorMovingVehicleWrapperV2 {

    public String resCode;
    public HistoryMovingVehicleV2 object;

    public HistorySensorMovingVehicleWrapperV2(ArrayList<String> appLogLevels, String resCode, HistoryMovingVehicleV2 val) {
        this.resCode = resCode;
        this.object = val;
    }

    /**
     * Leaves resCode null but supplies an empty object, so getValue does not return null.
     */
    public HistorySensorMovingVehicleWrapperV2() {
        this.object = new HistoryMovingVehicleV2();
    }

    @Override
    public String toString() {
        return "HistorySensorMovingVehicleWrapper{" +
                ", resCode='" + resCode + '\'' +
                ", value=" + object +
                '}';
    }

    public String getResCode() {
        return resCode;
    }
    /**
     * Reads and writes the field named object, which toString prints under the label value.
     */
    public HistoryMovingVehicleV2 getValue() {
        return object;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }
    public void setValue(HistoryMovingVehicleV2 value) {
        this.object = value;
    }

}
