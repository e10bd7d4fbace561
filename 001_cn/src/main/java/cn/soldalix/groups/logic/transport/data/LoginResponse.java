/*
 * Parses the login reply: the base code and message, user data with the session token, account id,
 * account profile, box details and several server endpoints, plus an app skin of colours and
 * images. The outer getters forward into UserData so that callers reach the token and the server
 * entries in one step. PASSWORD_ERROR adds a login-specific code beside the codes in BaseResponse.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class LoginResponse extends BaseResponse {

    /**
     * A login result code, kept beside OK and TOKEN_ERROR from BaseResponse.
     */
    public static final int PASSWORD_ERROR = 0x1b;
    private UserData userData;

    private AppSkin appSkin;

    /**
     * 获取皮肤颜色
     */
    public AppSkin getAppSkin() {
        return appSkin;
    }

    /**
     * 获取用户分部数据
     */
    public UserData getUserData() {
        return userData;
    }

    /**
     * These four server getters and getUserInfo read through userData without a check, so call
     * them only on a response that carried userData; getTokenId and getUserId are the getters that
     * handle its absence.
     */
    public ServerInfo getBusinessServer() {
        return userData.getBusinessServer();
    }

    public ServerInfo getTerminalServer() {
        return userData.getTerminalServer();
    }

    public ServerInfo getFileServer() {
        return userData.getFileServer();
    }

    public ServerInfo getPainterServer() {
        return userData.getPainterServer();
    }

    /**
     * Returns an empty string when userData is absent, while getUserId returns null in the same
     * case, so callers must test the two results differently.
     */
    public String getTokenId() {
        return userData != null ? userData.getTokenId() : "";
    }

    public UserAccount getUserInfo() {
        return userData.getUserInfo();
    }

    /**
     * Id of the signed-in account (userData.id); null when userData is missing.
     */
    public String getUserId() {
        return userData != null ? userData.id : null;
    }

    /**
     * The account part of the reply. The outer class reads its private fields either directly
     * (getUserId uses id) or through the getters below.
     */
    public static class UserData {
        private String accountStatus;
        private int accountType;
        private ServerInfo businessServer;
        private ServerInfo channelServer;
        private ServerInfo fileServer;
        private String groupId;
        private String id;
        private List<Object> metaDatas;
        private List<Object> onlineServices;
        private ServerInfo painterServer;
        private ServerInfo privateServer;
        private ServerInfo termianlServer;
        private String tokenId;
        private UserAccount userInfo;
        private VboxInfo vbox;
        private Map<String, JsonElement> vscreenData;


        public ServerInfo getBusinessServer() {
            return businessServer;
        }

        public ServerInfo getFileServer() {
            return fileServer;
        }

        public ServerInfo getPainterServer() {
            return painterServer;
        }

        public ServerInfo getTerminalServer() {
            return termianlServer;
        }

        public String getTokenId() {
            return tokenId;
        }

        public UserAccount getUserInfo() {
            return userInfo;
        }

        public VboxInfo getVbox() {
            return vbox;
        }
    }

    /**
     * One server endpoint made of a protocol and a URI, plus an int type that has no getter.
     */
    public static class ServerInfo extends StatusBase {
        private String protocol;

        private String uri;

        private int type;

        public String getProtocol() {
            return protocol;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * Account profile inherited from UserProfile, plus a list of children kept as untyped objects.
     */
    public static class UserAccount extends UserProfile {
        private List<Object> children;

    }

    /**
     * Box details: network settings (IP, netmask, gateway, DNS, MAC), Bluetooth, orientation,
     * identifiers and type strings. Most fields are public. Group id, id, place id, school id and
     * serial number are private and read through getters.
     */
    public static class VboxInfo {
        public String bluetooth;
        public String dns1;
        public String dns2;
        public String gateway;
        private String groupId;
        public String groupType;
        private Long id;
        public String ipAddress;
        public String isAttendance;
        public String isAutoIp;
        public String macAddress;
        public String name;
        public String netmask;
        public String orientation;
        private Long placeId;
        private Long schoolId;
        private String serialNumber;
        public String type;
        public String typeName;
        public String uuid;

        public String getGroupId() {
            return groupId;
        }

        public String getGroupType() {
            return groupType;
        }

        public Long getId() {
            return id;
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

        public String getName() {
            return name;
        }

        /**
         * The box type ("2" is a class box).
         */
        public String getBoxType() {
            return type;
        }
    }

    /**
     * Wraps a list of UserAccount entries and has no accessors.
     */
    public static class UserList {
        private List<UserAccount> users;

    }

    /**
     * The skin colours and image references are plain strings; nothing here parses or checks them.
     */
    public static class AppSkin { // app皮肤定制信息
        private String fontColor; // 字体颜色

        private String color; // 背景颜色

        private String pressColor; // 按钮按压色

        private String tipColor; // 提示色

        private String backgroundImage; // 背景图片

        private String logo; // 标志图片

        public String getColor() {
            return color;
        }

        public String getFontColor() {
            return fontColor;
        }

        public String getPressColor() {
            return pressColor;
        }

        public String getTipColor() {
            return tipColor;
        }

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public String getLogo() {
            return logo;
        }
    }
}
