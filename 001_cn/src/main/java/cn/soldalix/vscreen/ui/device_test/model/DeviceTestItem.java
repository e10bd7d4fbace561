/*
 * Describes one test item. Its display name and type string are fixed at construction; its status
 * code, extension text, machine time and list of sub-items can change later. machineTime starts at
 * 0, which DeviceTestAdapter treats as absent.
 */
package cn.soldalix.vscreen.ui.device_test.model;

import java.util.List;

public class DeviceTestItem {

    public DeviceTestItem(String name, String type, int status) {
        this.type = type;
        this.name = name;
        this.status = status;
    }

    private String name; // 名字，显示名字

    private String type; // 类型

    private int status; // 状态 0 待检 1 通过 2 异常

    private String extension;

    /**
     * The adapter reads this duration only when the type is 5019 and the value is above zero.
     */
    private long machineTime;

    /**
     * setChildren stores the given list itself, not a copy.
     */
    private List<SubItem> childs;

    public String getExtension() {
        return extension;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMachineTime(long machineTime) {
        this.machineTime = machineTime;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setChildren(List<SubItem> childs) {
        this.childs = childs;
    }

    public long getMachineTime() {
        return machineTime;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    /**
     * A nested child result whose name, type and status are all set through setters after
     * construction.
     */
    public static class SubItem {

        private String name; // 名字，显示名字

        private String type; // 类型

        private int status; // 状态

        public String getName() {
            return name;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStatus() {
            return status;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
