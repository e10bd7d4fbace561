/*
 * Holds one address record tied to a message, with ids, a name, a status and start and end times
 * kept as strings. It has getters only, so its fields are set by reflection, as a JSON mapper
 * does.
 */
package cn.soldalix.groups.logic.transport.data;

public class AddressMessage {
    private String address;
    private Long addressId;
    private String endTime;
    private Long id;
    private Long msgId;
    private String name;
    private String startTime;
    private String status;
    public String getAddress() {
        return address;
    }

    public Long getAddressId() {
        return addressId;
    }

    public String getEndTime() {
        return endTime;
    }

    public Long getId() {
        return id;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }
}
