/*
 * Collects the content URIs that callers use to reach the app's providers. Most URIs share one
 * authority and differ only by a short path, which is appended to BASE_URI's string form.
 * Attendance and bracelet data use their own authorities, so the system routes them to whichever
 * providers claim those. Each public nested class implements an empty marker interface under
 * BaseContract and exposes its URI constants. A provider's UriMatcher must register the same
 * authority and path to serve one of them.
 */
package cn.soldalix.groups.logic.content;

import android.net.Uri;

public abstract class BoxContract {

    /**
     * Shared authority for most classes below; each constant adds a path such as "/la", so
     * changing this value moves every derived URI at once.
     */
    public static final Uri BASE_URI = Uri.parse("content://cn.soldalix.vbox");

    /**
     * Separate authority: a URI under it resolves to the provider registered for this authority,
     * not the one behind BASE_URI.
     */
    public static final Uri ATTENDANCE_URI = Uri.parse("content://cn.soldalix.vbox.attendance");
    /**
     * BraceletBoxProvider registers this authority with the path "box_bracelet_im" in its
     * UriMatcher.
     */
    public static final Uri BRACELET_URI = Uri.parse("content://cn.soldalix.vbox.bracelet");

    /**
     * Empty marker that declares no members, so implementing it only groups the contract classes
     * under one type.
     */
    interface BaseContract {

    }

    interface LabelContract extends BaseContract {
    }

    public static class Label implements LabelContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/la");
    }

    interface UserContract extends BaseContract {
    }

    public static class User implements UserContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/u");
    }

    interface GroupContract extends BaseContract {
    }

    public static class Group implements GroupContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/g");

        static {
            Uri.parse(BASE_URI + "/og");
            Uri.parse(BASE_URI + "/g/my_r");
        }
    }

    interface MessageContract extends BaseContract {
    }

    /**
     * MESSAGE_GNO_URI nests one level under MESSAGE_URI ("/m/gno"); a UriMatcher treats the two as
     * distinct paths, so each needs its own pattern.
     */
    public static class Message2 implements MessageContract {
        // Base Uri
        public static final Uri MESSAGE_URI = Uri.parse(BASE_URI + "/m");

        public static final Uri MESSAGE_GNO_URI = Uri.parse(BASE_URI + "/m/gno");

        static {
            Uri.parse(BASE_URI + "/m/ps");
            Uri.parse(BASE_URI + "/m/sub");
        }
    }

    interface AttachmentContract extends BaseContract {
    }

    public static class Attachment implements AttachmentContract {
        // Base Uri
        public static final Uri ATTACHMENT_URI = Uri.parse(BASE_URI + "/atta");

        /**
         * A sibling path of ATTACHMENT_URI, not a child of it: "/iatta" versus "/atta".
         */
        public static final Uri IATTACHMENT_URI = Uri.parse(BASE_URI + "/iatta");

        static {
            Uri.parse(BASE_URI + "/catta");
            Uri.parse(BASE_URI + "/ccatta");
            Uri.parse(BASE_URI + "/atta/gno");
        }
    }

    interface RecordContract extends BaseContract {
    }

    public static class Record implements RecordContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/r");

        static {
            Uri.parse(BASE_URI + "/cr");
            Uri.parse(BASE_URI + "/ccr");
            Uri.parse(BASE_URI + "/r/gno");
        }
    }

    interface MmPrContract extends BaseContract {
    }

    /**
     * Holds two separate top-level paths, "/mm" and "/pr", in one class.
     */
    public static class MmPr implements MmPrContract {
        public static final Uri MM_URI = Uri.parse(BASE_URI + "/mm");

        public static final Uri PR_URI = Uri.parse(BASE_URI + "/pr");

        static {
            Uri.parse(BASE_URI + "/mm/gno");
            Uri.parse(BASE_URI + "/pr/gno");
        }
    }

    interface IsContract extends BaseContract {
    }

    public static class Is implements IsContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/is");

        static {
            Uri.parse(BASE_URI + "/is/update_or_insert");
            Uri.parse(BASE_URI + "/is/join_last_msg");
            Uri.parse(BASE_URI + "/is/join_last_mb");
        }
    }

    interface UrContract extends BaseContract {
    }

    public static class Ur implements UrContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/ur");

        static {
            Uri.parse(BASE_URI + "/ur/group_by_gno_and_type");
            Uri.parse(BASE_URI + "/ur/ius");
            Uri.parse(BASE_URI + "/ur/update_or_insert");
            Uri.parse(BASE_URI + "/ur/gb");
            Uri.parse(BASE_URI + "/ur/gb/e2");
            Uri.parse(BASE_URI + "/ur/group_by_subscriber_no");
            Uri.parse(BASE_URI + "/ur/update_subscriber");
        }
    }

    interface MpContract extends BaseContract {
    }

    public static class Mp implements MpContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/mp");
    }

    interface SmsgContract extends BaseContract {
    }

    public static class Smsg implements SmsgContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/smsg");
    }

    interface MtiContract extends BaseContract {
    }

    public static class Mti implements MtiContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/mti");
    }

    interface AdContract extends BaseContract {
    }

    public static class Ad implements AdContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/ad");
    }

    /**
     * Extends MessageContract rather than BaseContract directly, so Ntf and Message2 share the
     * MessageContract marker type.
     */
    interface NtfContract extends MessageContract {
    }

    public static class Ntf implements NtfContract {
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/ntf");

        public static final Uri NTF_GNO_URI = Uri.parse(BASE_URI + "/ntf/gno");
    }

    interface AttendanceRecordContract extends BaseContract {
    }

    /**
     * Built on ATTENDANCE_URI, so the path "box_attendance" follows that authority instead of
     * BASE_URI's.
     */
    public static class AttendanceRecord implements AttendanceRecordContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(ATTENDANCE_URI + "/box_attendance");
    }

    interface BraceletImContract extends BaseContract {
    }

    /**
     * Its path "box_bracelet_im" is the one BraceletBoxProvider matches as code 1; only this exact
     * URI matches there, not one with an id appended.
     */
    public static class BraceletIm implements BraceletImContract {
        // Base Uri
        public static final Uri CONTENT_URI = Uri.parse(BRACELET_URI + "/box_bracelet_im");
    }
}
