/*
 * Fixed list of event and D2xx component names; Arrays.asList returns a fixed-size list, so add or
 * remove throws UnsupportedOperationException.
 */
package app.constants;

import java.util.Arrays;
import java.util.List;

public class EventNames {
    public static final List<String> eventNames = Arrays.asList("AUTO_RECORD_VIDEO_NETWORK",
            "AUTO_RECORD_VIDEO_EVENT",
            "VIOT_EVENT",
            "BLUETOOTH_EVENT",
            "D2xxController",
            "D2xxWriter",
            "D2xxReader");
}
