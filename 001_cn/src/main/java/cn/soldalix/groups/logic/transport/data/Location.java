/*
 * Position attached to a post: a place name, type, range, coordinates, creation time and the ids
 * of the location and its post. Latitude and longitude are kept as strings, so a caller that needs
 * numbers must parse them first.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 发表博文时的位置信息
 * <p>
 */
public class Location extends StatusBase {

    private static final String TAG = "Position";

    private String type;

    private String createTime;

    private String name; // 地址名称

    private String range;

    /**
     * Coordinates stay in whatever text form they arrived in; nothing in this class checks their
     * range or format.
     */
    private String latitude; // 纬度

    private String longitude;// 经度

    private String msgId; // 博文id

    /**
     * The id is boxed, so it stays null until a value is assigned.
     */
    private Long id;

    /**
     * 获取类型
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取地址名称
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return range
     */
    public String getRange() {
        return range;
    }

    /**
     * 获取纬度
     *
     * @return latitude lat:纬度
     */
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * 获取经度
     */
    public String getLongitude() {
        return longitude;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Long getId() {
        return id;
    }

    /**
     * 获取博文id
     */
    public String getMsgId() {
        return msgId;
    }
}
