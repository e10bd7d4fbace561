/*
 * Attachment record for a message: file id, name, type, extension, size, duration, description and
 * remark, linked to the message through msgId, with creation and change times and a watch time.
 * Setters cover duration, file id, name, remark, size and type; the remaining fields have getters
 * only.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 多媒体对象, 文件对象
 * <p>
 */
public class Media extends StatusBase {
    // id
    private Long id;

    // file id
    private String fileId;

    // 文件的时长
    private Long duration;

    // 文件的类型 记录声音的
    private String extension;

    // 文件的类型 记录图片和声音的
    private String type;

    // 文件描述
    private String description;

    // 文件名称
    private String fileName;

    // 文件备注
    private String remark;

    // 文件大小
    private String size;

    // 消息ID 关联到消息
    private Long msgId;

    private String createTime;

    private String modifyTime;

    private String _localFileSize;

    private Long watchTime; /* 播放时长 */

    /**
     * 获取文件id
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * 获取文件的类型 记录声音的
     */
    public String getExtension() {
        return extension;
    }

    /**
     * 获取文件的类型 记录图片和声音的
     */
    public String getType() {
        return type;
    }

    /**
     * 获取文件描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取文件大小
     */
    public String getSize() {
        // Size is a String, not a number, so callers must parse it before any arithmetic or
        // comparison.
        return size;
    }

    /**
     * 获取文件的时长
     */
    public Long getDuration() {
        // Duration and watch time are boxed Longs, so they read as null, not 0, when no value is
        // present.
        return duration;
    }

    /**
     * 获取文件名称
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 获取文件备注
     */
    public String getRemark() {
        return remark;
    }


    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    /**
     * msgId ties the attachment to its owning message by id; this class gives it no setter.
     */
    public Long getMsgId() {
        return msgId;
    }

    public Long getWatchTime() {
        return watchTime;
    }

    public String getCreateTime() {
        return createTime;
    }

}
