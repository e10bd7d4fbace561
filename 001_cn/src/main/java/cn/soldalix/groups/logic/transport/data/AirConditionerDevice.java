/*
 * Holds one air conditioner device record: name, IP and MAC addresses, serial number, model and
 * brand ids, an open flag and a level, a closing-timer hour, and a nested setting block for mode,
 * swing and temperature; only four fields have getters.
 */
package cn.soldalix.groups.logic.transport.data;

public class AirConditionerDevice {

    private String categoryType;
    private String ipAddress;
    private String isopen;
    private String level;
    private String macAddress;
    private String name;
    private String extension;
    private Long modelId;
    private String serialNumber;
    private Long brandId;
    public Integer timingCloseHour;

    private AcSetting viotAirCoditioningSet;

    /**
     * AcSetting is a non-static inner class, so each instance belongs to an enclosing
     * AirConditionerDevice.
     */
    public class AcSetting{
        public String model;
        public String swingWind;
        public String temperature;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getIsopen() {
        return isopen;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public AcSetting getViotAirCoditioningSet() {
        return viotAirCoditioningSet;
    }
}
