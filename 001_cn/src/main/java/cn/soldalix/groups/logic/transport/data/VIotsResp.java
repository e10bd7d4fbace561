/*
 * Response listing a school's style entries and resource categories. Each VIotCategory holds a
 * list of VIot resources, and each VIot can hold child VIot entries in viots, so resources form a
 * tree under each category. VIotStyle and VIot are Serializable with getters and setters, and
 * categories are reached through getCategorys and then getViots.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 获取学校风格样式
 */
public class VIotsResp extends BaseResponse {
    /**
     * Both lists are null until filled, so absent keys leave them null.
     */
    private List<VIotStyle> viotStyles=null;
    private List<VIotCategory> categorys=null;
    /**
     * Returns the held list, or null when no categorys key came back.
     */
    public List<VIotCategory> getCategorys() {
        return categorys;
    }

    /**
     * One style entry for a school, with its name, open flag, status and times.
     */
    public static class VIotStyle implements Serializable {
        /**
         * 创建时间
         */
        private String createTime;
        /**
         *风格id
         */
        private Long id;
        /**
         * 是否开启
         */
        private String isopen;

        /**
         * 修改时间
         */
        private String modifyTime;
        /**
         * 学校id
         */
        private Long schoolId;
        /**
         * 状态
         */
        private String status;
        /**
         * 风格名称。
         */
        private String styleName;

        /**
         * A public flag outside the getter and setter set; it defaults to false and, being
         * non-transient, is still mapped by reflection.
         */
        public boolean isAddItem;

        public String getCreateTime() {
            return createTime;
        }

        public Long getId() {
            return id;
        }

        public String getIsopen() {
            return isopen;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public String getStatus() {
            return status;
        }

        public String getStyleName() {
            return styleName;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public void setModifyTime(String modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }
    }
    public static class VIot implements Serializable {
        /**
         * 资源类型的id
         */
        private Long categoryId;

        /**
         * 资源类型的名字
         */
        private String categoryName;

        /**
         * 资源类型
         */
        private String categoryType;

        /**
         * 扩展信息
         */
        private String extension;

        /**
         * 资源id
         */
        private Long id;

        /**
         * 资源ip
         */
        private String ipAddress;

        /**
         *  是否可分组
         */
        private String isParent;

        /**
         * 是否开启
         */
        private String isopen;

        /**
         * 资源名称
         */
        private String name;

        /**
         * 场景id
         */
        private Long placeId;

        /**
         * 学校id
         */
        private Long schoolId;

        /**
         * 设备序列号
         */
        private String serialNumber;

        /**
         * 状态
         */
        private String status;
        /**
         * 分组资源
         */
        @Expose
        public  List<VIot> viots;

        public Long getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategoryType() {
            return categoryType;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * id and the other Long fields are boxed, so they read null when absent.
         */
        public Long getId() {
            return id;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getIsParent() {
            return isParent;
        }

        public String getIsopen() {
            return isopen;
        }

        public String getName() {
            return name;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getStatus() {
            return status;
        }



        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setCategoryType(String categoryType) {
            this.categoryType = categoryType;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public void setIsParent(String isParent) {
            this.isParent = isParent;
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlaceId(Long placeId) {
            this.placeId = placeId;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setStatus(String status) {
            this.status = status;
        }


    }
    /**
     * A non-static inner class, so each instance holds a hidden reference to an enclosing
     * VIotsResp, and creating one with new needs such an instance.
     */
    public class VIotCategory{
        private String extension;

        /**
         * 资源类型id
         */
        private Long id;
        /**
         * 资源类型名字
         */
        private String name;
        /**
         * 所属父资源id
         */
        private Long parentId;
        /**
         * 排序
         */
        private Long sort;
        /**
         * 状态
         */
        private String status;
        /**
         * 资源类型
         */
        private String type;
        /**
         * 分组资源
         */
        private List<VIot> viots;

        /**
         * Returns the top level of this category's resource tree; children sit in each VIot's
         * viots list.
         */
        public List<VIot> getViots() {
            return viots;
        }

    }

}
