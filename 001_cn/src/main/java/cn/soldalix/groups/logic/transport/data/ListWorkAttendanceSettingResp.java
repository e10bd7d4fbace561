/*
 * Response listing attendance settings. Each AttendanceNotify holds a school id and its in or out
 * attendance sections, and each AttendanceSection gives a section number with start and end times.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

/**
 * 考勤信息返回Resp
 */
public class ListWorkAttendanceSettingResp extends BaseResponse {

    public List<AttendanceNotify> getAttendanceNotifys() {
        return attendanceNotifys;
    }

    public static class AttendanceSection implements Serializable {
        private String attendanceName;
        private String attendanceType;
        private String endTime;
        /**
         * A primitive int, so a missing section reads as 0.
         */
        private int section;
        private String startTime;

        public String getEndTime() {
            return endTime;
        }

        public int getSection() {
            return section;
        }

        public String getStartTime() {
            return startTime;
        }
    }

    public static class AttendanceNotify implements Serializable {
        /**
         * The getter returns this same list and the setter replaces it, with no copying.
         */
        private List<AttendanceSection> inOrOutAttendances;

        private String schoolId;

        public List<AttendanceSection> getInOrOutAttendances() {
            return inOrOutAttendances;
        }

        public String getSchoolId() {
            return schoolId;
        }

        public void setInOrOutAttendances(List<AttendanceSection> inOrOutAttendances) {
            this.inOrOutAttendances = inOrOutAttendances;
        }

        public void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }
    }

    private List<AttendanceNotify> attendanceNotifys;

}
