/*
 * Response carrying attendance punch results: the BaseResponse fields plus a list of Result
 * entries under the cards key. Each Result describes one punch by a person, with card id, class
 * name, date, time, section, status and user data. A Result can serialize itself back to JSON
 * through the shared Gson from GsonUtils.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 考勤结果返回Resp
 */
public class AttendanceInOutResp extends BaseResponse {
    /**
     * Returns the list object held by the response itself, or null when the cards key was absent.
     */
    public List<Result> getCards() {
        return cards;
    }

    /**
     * 考勤结果
     */
    public static class Result implements Serializable {
        /**
         * A numeric time kept beside the string date and time; it defaults to 0 unless set_time or
         * mapping assigns it.
         */
        private long _time;

        /**
         * 用户头像
         */
        private String avatar;

        /**
         * 卡ID
         */
        private String cardId;

        /**
         * 日期
         */
        private String date;

        /**
         * 班级
         */
        private String groupName;

        /**
         * 用户名称
         */
        private String name;

        private String photo;

        private String punchType;

        /**
         * 时间段
         */
        private String section;

        /**
         * 状态
         */
        private String status;

        /**
         * 时间
         */
        private String time;

        /**
         * 用户ID
         */
        private Long userId;

        /**
         * 用户类型
         */
        private String userType;

        public String getAvatar() {
            return avatar;
        }

        public String getCardId() {
            return cardId;
        }

        public String getDate() {
            return date;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getName() {
            return name;
        }

        public String getPhoto() {
            return photo;
        }

        public String getPunchType() {
            return punchType;
        }

        public String getSection() {
            return section;
        }

        public String getStatus() {
            return status;
        }

        public String getTime() {
            return time;
        }

        public Long getUserId() {
            return userId;
        }

        public String getUserType() {
            return userType;
        }

        public long get_time() {
            return _time;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public void setSection(String section) {
            this.section = section;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public void set_time(long _time) {
            this._time = _time;
        }

        /**
         * Writes every non-transient field, including _time, so a Result built through the setters
         * can be stored or passed on as a JSON string.
         */
        public String toJson() {
            return GsonUtils.getGson().toJson(this);
        }
    }

    /**
     * Declared after the nested class; field order has no effect here, and the JSON key is cards.
     */
    private List<Result> cards;
}
