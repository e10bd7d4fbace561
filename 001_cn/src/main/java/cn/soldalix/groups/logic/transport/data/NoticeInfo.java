/*
 * Holds one group notice with title, content, status, create, start, modify and expire times, an
 * extension and an internal action string. fromJsonElement builds it from a Gson JsonElement; the
 * class has getters only, so values arrive through mapping.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;

import cn.soldalix.groups.utils.GsonUtils;

public class NoticeInfo {

    /**
     * 内容
     */
    private String content;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * 到期时间
     */
    private String expireTime;

    /**
     * 扩展
     */
    private String extension;

    /**
     * 群组ID
     */
    private String groupId;

    /**
     * 主键ID
     */
    private Long id;

    private String internalAction;
    /**
     * 修改时间
     */
    private String modifyTime;

    /**
     * 启动时间
     */
    private String startTime;

    /**
     * 状态
     */
    private String status;

    /**
     * 标题
     */
    private String title;

    /**
     * Any mapping exception returns null, and Gson also returns null for a null element, so
     * callers must null-check the result.
     */
    public static NoticeInfo fromJsonElement(JsonElement element) {
        try {
            return GsonUtils.getGson().fromJson(element, NoticeInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
    public String getExpireTime() {
        return expireTime;
    }

    public String getExtension() {
        return extension;
    }
    public String getGroupId() {
        return groupId;
    }
    /**
     * id is a boxed Long and stays null when the key is absent.
     */
    public Long getId() {
        return id;
    }
    public String getInternalAction() {
        return internalAction;
    }
    public String getModifyTime() {
        return modifyTime;
    }
    public String getStartTime() {
        return startTime;
    }
    public String getStatus() {
        return status;
    }
    public String getTitle() {
        return title;
    }

}
