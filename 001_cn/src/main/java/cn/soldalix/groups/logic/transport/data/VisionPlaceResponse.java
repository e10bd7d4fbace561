/*
 * Server reply listing places. Each place holds its school id, service addresses and quality
 * setting, and the devices installed there. Each device carries a parent id, serial number,
 * protocol details, a channel and a sort position.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class VisionPlaceResponse extends BaseResponse {
    private List<PlaceInfo> visionPlaces;

    public List<PlaceInfo> getVisionPlaces() {
        return visionPlaces;
    }

    /**
     * id and placeId are separate Long fields of the same place.
     */
    public static class PlaceInfo {
        public Long id;
        public String schoolId;
        public String name;
        public String status;
        public String createTime;
        public String modifyTime;
        public List<DeviceInfo> devices;

        public Long placeId;
        public String screenAddress;
        public String fileServerAddress;
        public String centralControlAddress;
        public String streamingServerAddress;
        public String recordingServerAddress;
        public String quality;
    }

    public static class DeviceInfo {
        public String status;
        public String modifyTime;
        public Long parentId;
        public String serialNumber;
        public String password;
        public String name;
        public String localAddress;
        public String type;
        public String subSerial;
        /**
         * sort is a primitive int, so a device without it reads as 0, while the boxed ids stay
         * null.
         */
        public int sort;
        public String protocolName;
        public String protocolType;
        public String protocolId;
        public String channel;
        public String accountName;
        public String createTime;
        public Long id;
    }
}
