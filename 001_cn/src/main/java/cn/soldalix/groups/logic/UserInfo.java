/*
 * Holds the process-wide session in one eagerly created instance: identity and token, server
 * addresses, box details, account colours and skin values. Each field is a separate volatile, so
 * every thread sees a single read or write at once. A group of setter calls is not atomic, though,
 * and a reader may see some new values alongside old ones. Derived getters combine fields:
 * getLoginInfo depends on userId, getServerUri parses fileServer, and the theme getters prefer
 * skin values over account colours.
 */
package cn.soldalix.groups.logic;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The signed-in session of this process: who is signed in, with which token, and the servers the
 * sign-in handed out.
 * <p>
 * It lives in memory only. After a restart it is filled again by
 * {@link UserManager#restoreUserInfo(android.content.Context)} (from the stored login account) and
 * by the VBox authorisation (VBoxManager.saveBoxInfo), which runs again at every start.
 */
public final class UserInfo {

    private static final UserInfo INSTANCE = new UserInfo();

    /**
     * Every field starts as null and stays null until its setter is called.
     */
    private volatile String userId;
    private volatile String userName;
    private volatile String accountName;
    private volatile String clientId;
    private volatile String token;
    private volatile String avatar;
    private volatile String mobile;

    private volatile String channelServer;
    private volatile String fileServer;
    private volatile String businessServer;
    private volatile String mediaServer;

    private volatile String boxId;
    private volatile String boxName;

    private volatile String color;
    private volatile String pColor;
    private volatile String fColor;
    private volatile String tColor;
    private volatile String pasv;

    private volatile String skinThemeColor;
    private volatile String skinBackground;
    private volatile String skinLogo;
    private volatile String skinTitleColor;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return INSTANCE;
    }

    // ---- identity

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The account name used to sign in. */
    public String getLoginAccount() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * The login of this session, or null while nobody is signed in.
     */
    public String getLoginInfo() {
        // userId acts as the signed-in flag: with accountName set but userId null, this still
        // returns null.
        return userId == null ? null : accountName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    // ---- servers

    /** The MQTT (message channel) server, e.g. tcp://host:port. */
    public String getChannelUrl() {
        return channelServer;
    }

    /**
     * Setter and getter names differ for the servers: setMessageServerUrl pairs with
     * getChannelUrl, setFileServerUrl with getFileServer, and setApiServerUrl with
     * getBusinessServer.
     */
    public void setMessageServerUrl(String url) {
        this.channelServer = url;
    }

    public String getFileServer() {
        return fileServer;
    }

    public void setFileServerUrl(String url) {
        this.fileServer = url;
    }

    public String getBusinessServer() {
        return businessServer;
    }

    public void setApiServerUrl(String url) {
        this.businessServer = url;
    }

    public void setMediaServerUrl(String url) {
        this.mediaServer = url;
    }

    /**
     * The file server as a Uri, which platform addresses are matched against; null when none is
     * set.
     */
    public Uri getServerUri() {
        // Read once into a local, so the empty check and the parse use the same value if another
        // thread sets the server meanwhile.
        String server = fileServer;
        // A null or empty server gives null rather than a Uri.
        return TextUtils.isEmpty(server) ? null : Uri.parse(server);
    }

    // ---- box

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    // ---- colours and skin

    public void setColor(String color) {
        this.color = color;
    }

    public void setPColor(String pColor) {
        this.pColor = pColor;
    }

    public void setFColor(String fColor) {
        this.fColor = fColor;
    }

    public void setTColor(String tColor) {
        this.tColor = tColor;
    }

    public void setPasv(String pasv) {
        this.pasv = pasv;
    }

    public void setSkinThemeColor(String skinThemeColor) {
        this.skinThemeColor = skinThemeColor;
    }

    public void setSkinBackground(String skinBackground) {
        this.skinBackground = skinBackground;
    }

    public void setSkinLogo(String skinLogo) {
        this.skinLogo = skinLogo;
    }

    public void setSkinTitleColor(String skinTitleColor) {
        this.skinTitleColor = skinTitleColor;
    }

    /** The title bar colour: the skin's, else the account's colour. */
    public String getThemeColor() {
        // An empty skin value counts as missing: with skinThemeColor empty and color "#1E88E5",
        // this returns "#1E88E5"; it returns null when the skin value is empty and color is unset.
        return TextUtils.isEmpty(skinThemeColor) ? color : skinThemeColor;
    }

    /** The title text colour: the skin's, else the account's. */
    public String getThemeTextColor() {
        // The same rule as getThemeColor, with skinTitleColor taking precedence over tColor.
        return TextUtils.isEmpty(skinTitleColor) ? tColor : skinTitleColor;
    }
}
