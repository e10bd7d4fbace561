/*
 * Holds one card punch with card id, date, time, section, in and out states and an upload marker,
 * and converts to and from JSON through GsonUtils. TerminalCardsReq carries lists of these
 * records.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 卡打卡记录
 */
public class CardPunchRecord {
    private String cardId;
    private String date;
    private String inState;
    private String outState;
    private String punchType;
    private String section;
    private String time;
    /**
     * A primitive, so it reads 0 until set or mapped; it is independent of the string date and
     * time.
     */
    private long timeStamp;
    private String upload;

    /**
     * Any exception thrown while parsing is printed and swallowed, so malformed JSON yields null
     * and callers must check for null before use.
     */
    public static CardPunchRecord parseJson(String data) {
        try {
            return GsonUtils.getGson().fromJson(data, CardPunchRecord.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * The String time field is left unchanged.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public String getInState() {
        return inState;
    }
    public void setInState(String inState) {
        this.inState = inState;
    }
    public String getOutState() {
        return outState;
    }
    public void setOutState(String outState) {
        this.outState = outState;
    }
    public String getPunchType() {
        return punchType;
    }
    public void setPunchType(String punchType) {
        this.punchType = punchType;
    }
    public String getSection() {
        return section;
    }
    public void setSection(String section) {
        this.section = section;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setUpload(String upload){
        this.upload = upload;
    }

    public String getUpload(){
        return upload;
    }

    /**
     * Writes every field, including timeStamp and upload, so parseJson of the output restores the
     * same values.
     */
    public String toJson() {
        return GsonUtils.getGson().toJson(this);
    }
}
