/*
 * A named time entry belonging to a message: a type, a title and a set time kept as a string, with
 * its own id, message id, and creation and change times. Message2 carries a list of these in its
 * times field.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 扩展的对象
 * <p>
 */
public class TimeItem extends StatusBase {

    private String type; // 时间类型

    private String title; //标题

    private String setTime; // 时间

    private String createTime;

    private String modifyTime;

    private Long id;

    private Long msgId;

    /**
     * 获取类型
     */
    public String getType() {
        return type;
    }

    /**
     * 获取标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取时间
     */
    public String getSetTime() {
        return setTime;
    }

    /**
     * setTime is stored as given; no date format is checked here.
     */
    public void setSetTime(String setTime) {this.setTime = setTime;}

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Long getId() {
        return id;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Long getMsgId() {
        return msgId;
    }
}
