/*
 * Client record whose compact fields are filled by descriptive setters: setClientCode writes c0,
 * setClientAddr writes c1, setClientType writes c2 and setOwner writes o.
 */
package cn.soldalix.groups.logic.transport.data;

public class ClientInfo {
    private String id;
    private String c2;
    private String c1;
    private String c0;
    private String o;

    /**
     * Transient, so Java serialization and Gson both leave it out.
     */
    public transient String ec;

    public String getId() {
        return id;
    }

    public void setClientCode(String clientCode) {
        this.c0 = clientCode;
    }
    public void setClientAddr(String clientAddr) {
        this.c1 = clientAddr;
    }
    public void setClientType(String clientType) {
        this.c2 = clientType;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setOwner(String owner) {
        this.o = owner;
    }

}
