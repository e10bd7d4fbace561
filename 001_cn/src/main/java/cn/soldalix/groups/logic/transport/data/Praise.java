/*
 * One praise (like) record on a post. It holds who gave it (id, user id, name, avatar, user type),
 * the post and group it belongs to, a status, type and value, flags for praised and forwarded, a
 * count, and timestamps. Message2 uses it both for its praises list and for its toUsers list.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 点赞者信息
 * <p>
 */
public class Praise {

    private static final String TAG = "Praise";

    private String createTime;

    private String avatar;

    private String name; // 点赞者名称

    private String groupId; // 群Id

    private Long id; // 点赞者Id

    private String status;

    private String type; // 消息类型

    private String lastModifyTime;

    private String userType; // 用戶类型

    /**
     * value is a Float read through getValue; it has no setter.
     */
    private Float value;

    private Long msgId; // 博文id

    private Long userId; // 点赞用户Id

    private String refId;

    /**
     * isPraise and isForward are boxed Integers exposed only through getters; an absent value
     * reads as null.
     */
    private Integer isPraise; // 是否点赞过

    private Integer isForward; // 是否转发过

    private Integer count; // 点赞个数

    private String extension;

    /**
     * userName is a public field beside the private name. The two are separate, and setName does
     * not touch userName.
     */
    public String userName;

    /**
     * 获取点赞者的头像
     *
     * @return avatar
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * id and userId are separate fields: setUserId changes only userId, and getId has no matching
     * setter.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getIsForward() {
        return isForward;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getIsPraise() {
        return isPraise;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public String getRefId() {
        return refId;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public Float getValue() {
        return value;
    }
}
