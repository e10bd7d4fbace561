/*
 * Builds the server addresses the app calls. At class load the base url is the configured domain
 * when that is non-empty and valid, and the built-in default otherwise. The auth, file and upload
 * addresses are concatenated from that base, and setBaseUrl and refreshBaseUrl later replace the
 * base and rederive them under the class lock. Relative resource paths resolve against the user's
 * file server from UserInfo when one is set, and against the derived file address otherwise;
 * absolute ones pass through unchanged.
 */
package cn.soldalix.groups.logic.server;

import android.net.Uri;

import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.HostUtils;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 服务器访问地址
 */
public class ServerUris {
    /**
     * Assigning this directly, instead of through setBaseUrl, would leave authUrl, fileUrl and
     * uploadUrl built from the old base.
     */
    public static String baseUrl = "https://m.school-portal.example";
    /**
     * authUrl, fileUrl and uploadUrl are built from baseUrl, at class load and again by each
     * setBaseUrl.
     */
    public static String authUrl;
    public static String fileUrl;
    private static String uploadUrl;
    private static Uri cachedUri;

    static {
        // The field initializer has already set the default, so the configured url only replaces
        // it when it is valid. setBaseUrl runs either way, so the derived addresses are filled at
        // load.
        String configUrl = AppPreferences.getDomainConfigUrl();
        AppLogger.writeInfo("ServerUris","configUrl: " + configUrl);
        if (StringUtils.isNotEmpty(configUrl)&&StringUtils.isValidUrl(configUrl)){
            baseUrl = configUrl;
        }
        setBaseUrl(baseUrl);
    }

    /**
     * Each address is plain concatenation: with base B, authUrl is B/base/aas/auth.json and
     * uploadUrl is B/commons/file/upload.json.
     */
    public synchronized static void setBaseUrl(String baseUrl) {
        ServerUris.baseUrl = baseUrl;
        authUrl = baseUrl + "/base/aas/auth.json";
        String appUrl = baseUrl + "/html5/register/vx_agreement.html";

        fileUrl = baseUrl + "/commons/file";
        uploadUrl = baseUrl + "/commons/file/upload.json";
        String resourceImportUrl = baseUrl + "/business/resource/import/download/%1$s/%2$s";
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Anything starting with http, https included, is returned as is. A relative path gets the
     * user's file server, or fileUrl when that is empty, plus ?thumb, so a/b.jpg with no file
     * server becomes fileUrl/a/b.jpg?thumb.
     */
    public static String getThumbUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("http")) {
            return url;
        }
        String fileServer = UserInfo.getInstance().getFileServer();
        return String.format("%1$s/%2$s?thumb", StringUtils.isEmpty(fileServer) ? fileUrl : fileServer, url);
    }

    public static String getBusinessUrl() {
        String businessServer = UserInfo.getInstance().getBusinessServer();
        return StringUtils.isEmpty(businessServer) ? baseUrl : businessServer;
    }

    public static String getFileUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("http")) {
            return url;
        }
        String fileServer = UserInfo.getInstance().getFileServer();
        return StringUtils.concat(StringUtils.isEmpty(fileServer) ? fileUrl : fileServer, "/", url);
    }

    public static String getFileServerUrl() {
        String fileServer = UserInfo.getInstance().getFileServer();
        return StringUtils.isEmpty(fileServer) ? fileUrl : fileServer;
    }


    public static String getFootageStoreUrl(String ip) {
        return StringUtils.concat(new String[]{"http://"+ip+":8080","/proxy/terminal/monitoring/footage/store"});
    }


    public static String getServerUrl() {
        return baseUrl;
    }

    /**
     * Host of the current base url, for reachability pings.
     */
    public static String getPingHost() {
        return Uri.parse(baseUrl).getHost();
    }

    /**
     * Upload address for a given url: an absolute url is used as it is, a relative path goes under
     * the base url, and an empty one falls back to getUploadUrl().
     */
    public static String buildUploadUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return getUploadUrl();
        }
        // A relative path is joined to baseUrl, not to the file server that getUploadUrl prefers.
        if (url.startsWith("http")) {
            return url;
        }
        return StringUtils.concat(baseUrl, "/", url);
    }

    /**
     * Addresses of the current base url.
     */
    public static class Host {
        public static String loginAddress() {
            return authUrl;
        }
    }

    /**
     * 判断Url是否是平台地址
     *
     * @param url 地址
     * @return true 是平台地址, false 不是平台地址
     */
    public static boolean isBaseUriMatch(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }

        // When neither the user's server Uri nor cachedUri is set, fileUrl is parsed into
        // cachedUri under the class lock; the repeated null check inside the lock stops two
        // callers from parsing it twice.
        Uri serverUri = UserInfo.getInstance().getServerUri();
        if (serverUri == null && cachedUri == null) {
            synchronized (ServerUris.class) {
                if (cachedUri == null) {
                    try {
                        cachedUri = Uri.parse(ServerUris.fileUrl);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The comparison below uses only the user's server Uri, so without one every url is
        // rejected.
        if (serverUri == null) {
            return false;
        }

        // Hosts must match after normalizeHost and the url path must begin with the server path,
        // so a server path /api accepts /api/list; any exception, such as one from a null path,
        // gives false.
        try {
            Uri uri = Uri.parse(url);
            return StringUtils.isEqual(HostUtils.normalizeHost(uri.getHost()), HostUtils.normalizeHost(serverUri.getHost()))
                    && uri.getPath().startsWith(serverUri.getPath());
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The configured domain is used only if it passes the host check and contains an https or http
     * scheme prefix. That prefix is removed wherever it occurs, leaving the bare host; every other
     * case yields the built-in screen host.
     */
    public static String getScreenHost() {
        String activityApiUrl = AppPreferences.getDomainConfigUrl();
        if (StringUtils.isNotEmpty(activityApiUrl) && StringUtils.isValidHost(activityApiUrl)) {
            String temp = "https://";
            if (activityApiUrl.contains(temp)) {
                return activityApiUrl.replace(temp, "");
            }
            temp ="http://";
            if (activityApiUrl.contains(temp)) {
                return activityApiUrl.replace(temp, "");
            }
            return "screen.school-portal.example";
        } else {
            return "screen.school-portal.example";
        }

    }


    /**
     * Both methods lock the class and the lock is reentrant, so the nested call proceeds at once.
     */
    public synchronized static void refreshBaseUrl(String defiendeServerUrl) {
        setBaseUrl(defiendeServerUrl);
    }

    /**
     * When the user has a file server, the result is that server plus /upload.json; otherwise it
     * is the uploadUrl derived from the base.
     */
    public static String getUploadUrl() {
        String fileServer = UserInfo.getInstance().getFileServer();
        if (StringUtils.isEmpty(fileServer)) {
            return uploadUrl;
        }

        return StringUtils.concat(fileServer, "/upload.json");
    }

}
