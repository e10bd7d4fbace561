/*
 * Holds a group message or comment: text content, timestamps, praise state and count, group and
 * parent ids, sender and commenter details, a type, media items and a notify list, plus the status
 * inherited from StatusBase. id, createTime, modifyTime, isPraise, praiseCount, extension and type
 * have no setter, so only reflection-based mapping fills them.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * Extending the package-private StatusBase gives this class public getStatus and setStatus.
 */
public class GroupMessage extends StatusBase {
    /**
     * 消息详情
     */
    private String content;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 主键id
     */
    private Long id;
    /**
     * 点赞状态
     */
    private Integer isPraise;
    /**
     * 点赞数量
     */
    private Integer praiseCount;
    /**
     * 组织ID
     */
    private String groupId;
    /**
     * 评论父id
     */
    private Long parentId;
    /**
     * 修改时间
     */
    private String modifyTime;
    /**
     * 扩展字段
     */
    private String extension;
    /**
     * 引用ID
     */
    private String refId;
    /**
     * 发送人的ID
     */
    private String fromClientId;
    /**
     * 采帖人头像
     */
    private String fromUserAvatar;
    /**
     * 采帖人的ID
     */
    private Long fromUserId;
    /**
     * 采帖人的姓名
     */
    private String fromUserName;
    /**
     * 头像
     */
    private String avatar;
    /**
     * 评论人姓名
     */
    private String userName;
    /**
     * 评论人id
     */
    private Long userId;
    /**
     * 评论消息类型
     */
    private String type;
    /**
     * 多媒体表述，语音，视频等。
     */
    private List<Media> medias;
    /**
     * Stored as given by setNotify, with no copy, so later changes to the caller's list show up in
     * this message.
     */
    private List<String> notify;

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * Keeps the caller's list itself, and getMedias returns that same list, so edits through
     * either reference change the message.
     */
    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }
    public String getContent() {
        return content;
    }

    /**
     * parentId is a boxed Long, so a message without a parent can carry null rather than 0.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Long getId() {
        return id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getRefId() {
        return refId;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
