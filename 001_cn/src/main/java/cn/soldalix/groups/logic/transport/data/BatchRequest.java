/*
 * Wraps a list of ClientInfo objects for one batch call and writes itself to JSON through the
 * shared Gson instance; count is transient, so Gson by default leaves it out of the JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 通用的批量操作传送对象
 * <p>
 */
public class BatchRequest {

    // 需要进行一次性操作的数据对象集合
    public ArrayList<cn.soldalix.groups.logic.transport.data.ClientInfo> batch;

    // 批量操作时, 每批操作的个数.
    public transient int count;

    /**
     * 获取列表
     */
    public ArrayList<cn.soldalix.groups.logic.transport.data.ClientInfo> getBatch() {
        return batch;
    }

    /**
     * 设置列表
     */
    public void setBatch(ArrayList<ClientInfo> batch) {
        this.batch = batch;
    }

    /**
     * 生成json
     */
    public String toJsonString() {
        // Any serialization failure is swallowed, so callers get null instead of an exception and
        // must check for it.
        try {
            return GsonUtils.getGson().toJson(this);
        } catch (Exception ignored) {
        }
        return null;
    }
}
