/*
 * Terminal command message: the LoginResponse fields plus a command string and value, terminal id
 * and type, broadcast tasks, time slots, a server time, card records, a vbox entry, play info and
 * sport details. The nested PlayInfo, SportData, CardRecord and TimeSlot types describe those
 * payloads, and toJson writes the whole tree through the shared Gson.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 终端指令
 */
public class TerminalCommand extends LoginResponse {

    /**
     * 指令
     */
    private String cmd;

    /**
     * 终端id
     */
    private String terminalId;

    /**
     * 终端类型
     */
    private String terminalType;

    /**
     * 广播信息
     */
    private ArrayList<TimingTask> broadcasts;

    /**
     * 时间段信息
     */
    private ArrayList<TimeSlot> times;

    /**
     * 服务器校时
     */
    private Long ts;

    /**
     * 下发的卡信息
     */
    private ArrayList<CardRecord> cards;

    private VboxInfo vbox;

    /**
     * 指令值
     */
    private String value;

    private PlayInfo play;

    private ArrayList<SportData> details;

    public void setPlay(PlayInfo play) {
        this.play = play;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setCards(ArrayList<CardRecord> cards) {
        this.cards = cards;
    }
    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setDetails(ArrayList<SportData> details) {
        this.details = details;
    }

    /**
     * 获取广播
     */
    public ArrayList<TimingTask> getBroadcasts() {
        // Returns the list held by the command, or null when no broadcasts key was present.
        return broadcasts;
    }

    /**
     * 下发的卡信息
     */
    public ArrayList<CardRecord> getCards() {
        return cards;
    }

    /**
     * 获取指令
     */
    public String getCmd() {
        return cmd;
    }

    /**
     * 获取时间段
     */
    public ArrayList<TimeSlot> getTimes() {
        return times;
    }

    /**
     * 获取服务器授时
     */
    public Long getTs() {
        // Boxed Long, so this is null when the command carried no ts.
        return ts;
    }

    /**
     * Gson writes the fields inherited from LoginResponse along with these, and writes nested
     * lists element by element.
     */
    public String toJson() {
        return GsonUtils.getGson().toJson(this);
    }

    /**
     * Play state of one broadcast, identified by its id, with a play time and a status.
     */
    public static class PlayInfo {

        private Long broadcastId;
        private String playTime;
        private String status;

        public void setBroadcastId(Long broadcastId) {
            this.broadcastId = broadcastId;
        }
        public void setStatus(String status) {
            this.status = status;
        }
    }


    /**
     * Per-user readings keyed by user id and device mac; step and calorie are boxed Integer and
     * kilometre a boxed Float, so missing values stay null.
     */
    public static class SportData {

        private Integer step;
        private Long userId;
        private String heartRate;
        private String macAddress;
        private Float kilometre;
        private Integer calorie;

        public void setStep(Integer step) {
            this.step = step;
        }
        public void setUserId(Long userId) {
            this.userId = userId;
        }
        public void setHeartRate(String heartRate) {
            this.heartRate = heartRate;
        }
        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }
    }

    /**
     * One entry of the cards list, with punch details, device mac, user id and user name.
     */
    public static class CardRecord {

        private String cardId;
        private String date;
        private String macAddress;
        private Long userId;
        private String punchType;
        private String section;
        private String time;
        private String userName;

        public String getMacAddress() {
            return macAddress;
        }
        public void setCardId(String cardId) {
            this.cardId = cardId;
        }
        public Long getUserId() {
            return userId;
        }
        public void setDate(String date) {
            this.date = date;
        }
        public void setPunchType(String punchType) {
            this.punchType = punchType;
        }
        public void setSection(String section) {
            this.section = section;
        }
        public void setTime(String time) {
            this.time = time;
        }
    }


    /**
     * 括号中字符串代表json 字段
     *
     */
    public static class TimeSlot {

        /**
         * 结束时间(end)
         */
        private String end;

        /**
         * Unlike the three fields marked with their JSON keys, fmtStr is set by callers through
         * setFmtStr, though mapping still reads and writes it under its own name.
         */
        private String fmtStr;

        /**
         * 授时时间段(sectionIndex)
         */
        private Integer sectionIndex;
        /**
         * 开始时间(start)
         */
        private String start;

        /**
         * 获取结束时间
         */
        public String getEnd() {
            return end;
        }
        public void setFmtStr(String content) {
            this.fmtStr = content;
        }

        public String getFmtStr() {
            return fmtStr;
        }


        /**
         * 获取授时时间段
         */
        public Integer getSectionIndex() {
            // Boxed Integer, so this is null when the slot arrives without a section index.
            return sectionIndex;
        }

        /**
         * 获取开始时间
         */
        public String getStart() {
            return start;
        }
    }


}
