/*
 * Response model for a timetable: a table with its group, place, school and status, plus a list of
 * time cells that sort by start time and compare by value.
 */
package cn.soldalix.groups.logic.transport.data;

import android.support.annotation.NonNull;

import cn.soldalix.groups.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class TimeTableData extends BaseResponse {

    public TimeTable timeTable;

    public class TimeTable {
        public String groupId;
        public String name;// 表名
        public String placeId;
        public String schoolId;// 所属学校
        public String status;
        public List<TimeCell> cells;
    }

    /**
     * 时段
     */
    public static class TimeCell implements Comparable<TimeCell> {

        public Long id;// 时段索引
        public Long tableId;// 所属的课表ID
        public String startTime;// 开始时间
        public String endTime;// 结束时间

        /**
         * Transient, so Gson by default neither reads nor writes these two URLs, and they take no
         * part in equals or hashCode.
         */
        public transient String watchUrl;// 监控地址
        public transient String pushUrl;// 推流地址

        public String status;

        /**
         * Cells are ordered by start time parsed to minutes. Cells whose start time does not parse
         * sort first, and two such cells compare as 0. Equal start times also give 0.
         */
        @Override
        public int compareTo(@NonNull TimeCell another) {

            Date startTime1 = DateUtil.parseMinute(startTime);
            Date startTime2 = DateUtil.parseMinute(another.startTime);

            if (startTime1 == null | startTime2 == null) {
                return startTime1 == startTime2 ? 0 : (startTime1 == null ? -1 : 1);
            }

            // The parsed millisecond values are compared directly instead of being subtracted, so
            // no long-to-int overflow can occur.
            if (startTime1.getTime() < startTime2.getTime()) {
                return -1;
            } else if (startTime1.getTime() == startTime2.getTime()) {
                return 0;
            }
            return 1;
        }

        /**
         * Value equality covers id, tableId, startTime and endTime only, and ignores status and
         * the two transient URLs. Because compareTo looks only at start time, two unequal cells
         * with the same start still compare as 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || TimeCell.class != o.getClass()) return false;

            TimeCell cells = (TimeCell)o;

            if (id != null ? !id.equals(cells.id) : cells.id != null)
                return false;
            if (tableId != null ? !tableId.equals(cells.tableId)
                    : cells.tableId != null)
                return false;
            if (startTime != null ? !startTime.equals(cells.startTime)
                    : cells.startTime != null)
                return false;
            return endTime != null ? endTime.equals(cells.endTime)
                    : cells.endTime == null;

        }

        @Override
        public int hashCode() {
            // Hashes the same four fields as equals, in the same order, with multiplier 31 and 0
            // for each null field, so equal cells hash alike.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (tableId != null ? tableId.hashCode() : 0);
            result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
            result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Leaves tableId and status out of the text.
            return "Cells{" +
                    "id=" + id +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    '}';
        }

    }
}
