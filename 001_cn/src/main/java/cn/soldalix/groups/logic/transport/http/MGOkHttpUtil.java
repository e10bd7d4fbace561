/*
 * Thin wrapper over OkHttpUtil that adds app identity and session headers to each request before
 * passing it on. The request then runs either asynchronously with a callback or as a blocking
 * call.
 */
package cn.soldalix.groups.logic.transport.http;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp工具类
 */
public class MGOkHttpUtil {

    public static Call enqueue(String uri, String method, Map<String,String> headers, boolean compress, RequestBody requestBody, Callback callback) {
        return OkHttpUtil.enqueue(uri, method, fillHeaders(headers), compress, requestBody, callback);
    }

    public static Response execute(String uri, String method, Map<String,String> headers, boolean compress, RequestBody requestBody) throws IOException {
        return OkHttpUtil.execute(uri, method, fillHeaders(headers), compress, requestBody);
    }

    /**
     * Writes into the caller's map when one is passed, so the caller sees the added headers, and a
     * null map is replaced by a new HashMap. The same user agent goes under two header names.
     * tokenId and clientId are set only when non-null, and they overwrite caller entries of the
     * same name.
     */
    private static Map<String, String> fillHeaders(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        final MGApp app = MGApp.getInstance();
        final String userAgent = MGApp.getUserAgent(app);
        headers.put("User-Agent", userAgent);
        headers.put("MFUser-Agent", userAgent);
        final UserInfo u = UserInfo.getInstance();
        String tokenId = u.getToken();
        if (tokenId != null) {
            headers.put("tokenId", tokenId);
        }
        String clientId = u.getClientId();
        if (clientId != null) {
            headers.put("clientId", clientId);
        }
        return headers;
    }

}
