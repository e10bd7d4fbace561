/*
 * Scheduled task record: a start time, a days string and a list of week day numbers, a status and
 * type, attached media and file ids, a count and the owning message id. fromJson builds it from
 * JSON through the shared Gson instance. The Date fields, the week day list and the count also
 * have setters, while the string times have getters only.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.soldalix.groups.utils.GsonUtils;

/**
 * 定时任务
 */
public class TimingTask {

    private Long id;

    private String startTime;

    private List<Media> medias;

    private String days;

    private String status;

    private String type;

    /**
     * weekDaysList and the days string are independent fields; nothing in this class keeps them in
     * step.
     */
    private List<Integer> weekDaysList;

    /**
     * date, dayStartDate and dayEndDate are Date objects, while dayStartTime and dayEndTime are
     * strings with getters only.
     */
    private Date date;

    private Date dayEndDate;

    private Date dayStartDate;

    private String dayEndTime;

    private String dayStartTime;

    private Integer count;

    private ArrayList<String> fileIds;

    private Long msgId;

    public static TimingTask fromJson(String content) {
        TimingTask task = null;
        final Gson gson = GsonUtils.getGson();
        try {
            // Any parse error is swallowed without logging and null is returned; a null content
            // string also gives null.
            task = gson.fromJson(content, TimingTask.class);
        } catch (Exception e) {

        }
        return task;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setWeekDaysList(List<Integer> weekDaysList) {
        this.weekDaysList = weekDaysList;
    }

    public Date getDate() {
        return date;
    }

    public void setDayEndDate(Date dayEndDate) {
        this.dayEndDate = dayEndDate;
    }

    public Date getDayEndDate() {
        return dayEndDate;
    }

    public void setDayStartDate(Date dayStartDate) {
        this.dayStartDate = dayStartDate;
    }

    public String getDayEndTime() {
        return dayEndTime;
    }

    public Date getDayStartDate() {
        return dayStartDate;
    }

    public String getDayStartTime() {
        return dayStartTime;
    }

    public String getDays() {
        return days;
    }

    public ArrayList<String> getFileIds() {
        return fileIds;
    }

    public Long getId() {
        return id;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public List<Integer> getWeekDaysList() {
        return weekDaysList;
    }
}
