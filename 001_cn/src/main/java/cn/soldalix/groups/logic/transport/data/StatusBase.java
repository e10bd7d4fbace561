/*
 * Package-private base that supplies a status string, with getter and setter, to subclasses such
 * as GroupMessage.
 */
package cn.soldalix.groups.logic.transport.data;

class StatusBase {

    /**
     * 返回的状态码
     */
    protected String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
