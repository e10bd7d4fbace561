/*
 * Holds the string codes carried in UDP command messages. Topics choose the handler in
 * NettyUdpServerService, actions give the direction ("0" in, "1" out), and the remaining groups
 * are flag values written into attendance records. All values are strings because they travel as
 * JSON fields.
 */
package cn.normerex.share.library;

public interface UdpConstants {
    /**
     * The server dispatches on ask_in, ask_time, record_out, im/add and im/update. Replies use
     * reply and reply_time. record_in matches a branch that does nothing.
     */
    interface UdpTopic {
        String ATTENDANCE_RECORD_IN = "attendance/record_in";
        String ATTENDANCE_ASK_IN = "attendance/ask_in";
        String ATTENDANCE_REPLY = "attendance/reply";
        String ATTENDANCE_RECORD_OUT = "attendance/record_out";
        String ATTENDANCE_ASK_TIME = "attendance/ask_time";
        String ATTENDANCE_REPLY_TIME = "attendance/reply_time";
        String IM_MSG_ADD = "im/add";
        String IM_MSG_UPDATE = "im/update";
    }

    /**
     * These are compared with UdpCmdBaseEntity.getAction() in the server's attendance handlers.
     */
    interface UdpAction {
        String IN = "0";
        String OUT = "1";
    }

    interface InOutState {
        String YES = "1";
        String NO = "0";
    }

    interface UploadFlag {
        String HAD_UPLOADED = "1";
        String UN_UPLOAD = "0";
    }

    interface AttendanceType {
        String PUNCH_CARD_TYPE = "1";
        String PUNCH_FLINGER_TYPE = "2";
        String PUNCH_VBAND_TYPE = "3";
        String PUNCH_FACE_TYPE = "4";
    }

    interface VBoxType {
        // 进校vBox
        String IN_TYPE = "1";
        // 出校vbox
        String OUT_TYPE = "2";
    }

    interface VBoxOrientation {
        // 进
        String IN_ORIENTATION = "1";
        // 出
        String OUT_ORIENTATION = "2";
    }
}
