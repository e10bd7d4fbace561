/*
 * Models a message or post: content, title, author and group data, attachments, positions, times,
 * praises, replies, counters and nested child messages of the same type. Two static factories
 * build it from a JSON element or a JSON string through the shared Gson instance; both log a parse
 * failure and return null. toJsonString writes the message back out. Most fields are boxed numbers
 * or strings, so anything missing from the JSON stays null.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.GsonUtils;

public class Message2 extends StatusBase {

    /**
     * The log tag that AppLogger receives when parsing fails.
     */
    private static final String TAG = "Message";

    /**
     * A single position. The positions list below is a separate field, and only the list has a
     * setter.
     */
    private Location position;

    /**
     * addressDates holds AddressMessage entries and is read through getAddressDates; it has no
     * setter.
     */
    private List<AddressMessage> addressDates;

    private String extension;

    private String extensionType;

    /**
     * startTime and endTime are boxed Longs, while startDate, endDate, createTime, modifyTime,
     * pushStartTime and pushEndTime are strings. Time values therefore arrive in two forms, and
     * each must be handled by its own type.
     */
    private Long startTime;

    private Long endTime;

    private Long id; // 消息id

    /**
     * content and htmlContent are separate fields. setContent changes only content and leaves
     * htmlContent as it was parsed.
     */
    private String title; // 标题

    private String content; // 内容

    private String htmlContent; // html内容

    /**
     * children nests Message2 inside Message2, so parsing and serialization recurse through every
     * level of related messages.
     */
    private List<Message2> children; // 关联的消息列表

    private StatusMessage __recommendObj; // 推荐对象

    private Integer sortIndex; // 排序位

    private Integer pageIndex;

    private String groupId; // 群ID

    private String groupName; // 群名

    private List<Location> positions;

    private List<TimeItem> times;

    private String homeWorkType;

    private List<String> tagging;

    private String isComment; // 是否开启评论功能

    private String isPrivate; // 查询活动权限

    private List<String> userIds; // 用户id集合

    /**
     * params is transient; Gson skips transient fields by default, so it stays null after
     * fromJsonElement or fromJsonString.
     */
    private transient JsonObject params;
    private String pushStartTime;

    private String pushEndTime;

    private String pushUrl;

    private String businessName;

    private String categoryName;

    private Long categoryId;

    private String watchUrl;

    private String msgJson;

    private String remark;

    /**
     * msgType and type are two independent fields, each with its own getter and setter; setting
     * one does not change the other.
     */
    private String msgType; // 消息类型

    /**
     * parentId and parentType describe the parent message; only parentId can be set here.
     */
    private Long parentId; // 父消息ID
    private String parentType;

    private Long pMsgId; // 主消息ID

    private Long sMsgId; // 被动消息ID

    private String groupType; // 群类型

    private Integer rc; // 回复数量

    private String refId;

    private String createTime;

    private String modifyTime;

    private String userName; // 用户名

    private String groupNumbers; // 群成员数量

    // 访问信息
    private Long userId; // 自己userId

    private Long clientId;

    /**
     * originalId, originalContent and originalUserName have getters only, so in this class only
     * Gson parsing through the two factories fills them.
     */
    private Long originalId;

    private String originalContent;

    private String originalUserName;

    // 好友信息
    private String fromClientId; // 客户端ID


    /**
     * toUsers reuses Praise as its element type, so recipients carry the same fields as praisers.
     * Unlike praises, it has a setter.
     */
    private List<Praise> toUsers;

    /**
     * fromUserName, fromUserAvatar and fromUserId each have a getter and a setter, so a locally
     * built message can carry its sender.
     */
    private String fromUserName; // 好友名

    private String fromUserAvatar; // 好友头像

    private Long fromUserId; // 好友id

    /**
     * score is a Float with a getter and a setter; it is null when no score came with the message.
     */
    private Float score;

    private String type; // 消息类型

    private List<Media> medias; // 多媒体对象 ,附件详细对象

    private Integer childCount; // 关联消息个数

    /**
     * The counters are boxed Integers, so a missing count reads as null and must be checked before
     * it is unboxed to int.
     */
    private Integer reviewCount;

    private Integer readCount;

    private Integer readed;

    private Integer shareCount;

    private Integer praiseCount; // 点赞数量

    /**
     * praises and praiseCount are separate fields, and nothing here keeps praiseCount equal to
     * praises.size().
     */
    private List<Praise> praises; // 点赞对象

    private List<String> notify;

    /**
     * isTop is an Integer flag; topTime and topType are strings. All three have getters only.
     */
    private Integer isTop; // 是否置顶

    private String topTime; // 置顶时间

    private String topType; // 置顶类型

    private Integer collectCount; // 收藏数量

    private TableData table;

    private Integer isScore;

    private List<GroupMessage> replys; // 所有留言内容

    private String mainDisplay; // 显示内容

    private String recommend; // 是否可推荐

    private String level; // 班级等级

    private String startDate;
    private String endDate;

    /**
     *
     * from json element.
     */
    public static Message2 fromJsonElement(JsonElement jsonElement) {
        Message2 msg = null;
        final Gson gson = GsonUtils.getGson();
        // Parses an already-parsed JSON tree. A failure is logged through AppLogger with TAG and
        // turns into a null return, so callers must null-check.
        try {
            msg = gson.fromJson(jsonElement, Message2.class);
        } catch (Exception e) {
            AppLogger.logError(TAG, "fromJson error", e);
        }
        return msg;
    }

    /**
     *
     * from json string.
     */
    public static Message2 fromJsonString(String str) {
        Message2 msg = null;
        final Gson gson = GsonUtils.getGson();
        // Works like fromJsonElement but from text. Gson returns null for a null string, and
        // malformed JSON is logged and also yields null.
        try {
            msg = gson.fromJson(str, Message2.class);
        } catch (Exception e) {
            AppLogger.logError(TAG, "fromJson error", e);
        }
        return msg;
    }

    public String getLevel() {
        return level;
    }

    public String getMainDisplay() {
        return mainDisplay;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getMsgJson() {
        return msgJson;
    }

    public String getMsgType() {
        return msgType;
    }

    public List<String> getNotify() {
        return notify;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentType() {
        return parentType;
    }


    public Location getPosition() {
        return position;
    }

    public List<Location> getPositions() {
        return positions;
    }

    public Integer getPraiseCount() {
        return praiseCount;
    }

    public List<Praise> getPraises() {
        return praises;
    }

    public String getPushEndTime() {
        return pushEndTime;
    }

    public String getPushStartTime() {
        return pushStartTime;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public Integer getReadCount() {
        return readCount;
    }

    public Integer getReaded() {
        return readed;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getRefId() {
        return refId;
    }

    public String getRemark() {
        return remark;
    }

    public List<GroupMessage> getReplys() {
        return replys;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public Float getScore() {
        return score;
    }

    public Integer getShareCount() {
        return shareCount;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public void setReaded(Integer readed) {
        this.readed = readed;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public String getOriginalUserName() {
        return originalUserName;
    }

    public List<AddressMessage> getAddressDates() {
        return addressDates;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setNotify(List<String> notify) {
        this.notify = notify;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPositions(List<Location> positions) {
        this.positions = positions;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setTagging(List<String> tagging) {
        this.tagging = tagging;
    }

    public List<String> getTagging() {
        return tagging;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public void setTimes(List<TimeItem> times) {
        this.times = times;
    }

    public List<TimeItem> getTimes() {
        return times;
    }

    public Integer getChildCount() {
        return childCount;
    }

    public void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public void setToUsers(List<Praise> toUsers) {
        this.toUsers = toUsers;
    }

    public String getTitle() {
        return title;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public List<Praise> getToUsers() {
        return toUsers;
    }

    public Integer getCollectCount() {
        return collectCount;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getTopTime() {
        return topTime;
    }

    public String getContent() {
        return content;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTopType() {
        return topType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setIsComment(String isComment) {
        this.isComment = isComment;
    }

    public String getType() {
        return type;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getWatchUrl() {
        return watchUrl;
    }

    public String getExtension() {
        return extension;
    }

    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    public String toJsonString() {
        // Unlike the two factories, this is not wrapped in try/catch, so a Gson failure propagates
        // to the caller.
        return GsonUtils.getGson().toJson(this);
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getPMsgId() {
        return pMsgId;
    }

    public Long getSMsgId() {
        return sMsgId;
    }

    public String getGroupType() {
        return groupType;
    }

    public Integer getRc() {
        return rc;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public Long getId() {
        return id;
    }

    /**
     * internalAction is declared further down the class, and Java lets this getter read it
     * regardless of declaration order; the field has no setter.
     */
    public String getInternalAction() {
        return internalAction;
    }

    public String getIsComment() {
        return isComment;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public Integer getIsScore() {
        return isScore;
    }

    public Integer getIsTop() {
        return isTop;
    }

    /**
     * These three fields sit after the methods; userAvatar and value have no accessors in this
     * class.
     */
    private String internalAction; // 内部Action

    private String  userAvatar; // 头像

    private String value;

    /**
     * Sign-up table data: a list of strings with no accessors in this class.
     */
    public static class TableData { // 报名区实体
        private List<String> data;
    }

}
