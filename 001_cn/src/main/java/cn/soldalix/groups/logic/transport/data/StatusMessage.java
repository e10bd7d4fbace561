/*
 * Holds a status and type string pair, converted to and from JSON with the shared Gson instance.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtils;

public class StatusMessage {

    private String status;
    private String type;

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Any parse failure is swallowed and yields null.
     */
    public static StatusMessage fromJson(String json) {

        try {
            return GsonUtils.getGson().fromJson(json, StatusMessage.class);
        } catch (Exception ignored) {
        }
        return null;
    }
    public String toJson() {
        return GsonUtils.getGson().toJson(this);
    }

}
