/*
 * Serves as an OkHttp callback that records its outcome in two fields, an exec code and the parsed
 * object. onResponse accepts only 2xx statuses other than 204, reads the whole body as a string,
 * and parses it with the shared Gson into the class given at construction. Failures are logged
 * with the current request marker from OkHttpUtil. The fields are plain, not volatile, and
 * onResponse also accepts a null call, so it can be invoked directly on a reply obtained
 * synchronously and read afterwards on the same thread.
 */
package cn.soldalix.groups.logic.transport.http;

import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.GsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses a JSON reply into the given class.
 * <p>
 * Exec code after onResponse: 1 parsed (data holds the object), 0 rejected status code, empty body
 * or unreadable JSON, -5 I/O error while reading. onFailure gives -5 as well.
 */
public class OkHttpJsonCallback implements Callback {

    private static final String TAG = "OkHttpJsonCallback";

    private final Class<?> type;

    /**
     * Starts at 0, so before any callback it reads the same as a rejected reply.
     */
    private int mExecCode;

    /**
     * Stays null unless parsing produced an object.
     */
    private Object mData;

    public OkHttpJsonCallback(Class<?> type) {
        this.type = type;
    }

    public int getExecCode() {
        return mExecCode;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        mExecCode = -5;
        Integer requestMarker = OkHttpUtil.getRequestMarker();
        AppLogger.reportError(TAG, String.format("onFailure(%d), uri: %s, %s",
                requestMarker == null ? -1 : requestMarker,
                call == null ? null : call.request().url().toString(), e.toString()));
    }

    /**
     * call may be null: the result is read from response alone. The response is closed here.
     */
    @Override
    public void onResponse(Call call, Response response) {
        try {
            int statusCode = response.code();
            // Only 200 to 299 pass, and 204 is excluded as well; e.g. 201 continues, while 204 or
            // 404 ends with code 0.
            if (!(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                logErrorStatusCode(TAG, response);
                mExecCode = 0;
                return;
            }
            ResponseBody body = response.body();
            // string() reads the whole body into memory; an IOException here gives -5.
            String json = body == null ? null : body.string();
            if (json == null || json.length() == 0) {
                AppLogger.logWarning(TAG, "empty body, uri: " + response.request().url());
                mExecCode = 0;
                return;
            }
            mData = GsonUtils.getGson().fromJson(json, type);
            // Gson returns null for a body that is just the JSON literal null, and that case also
            // ends with 0.
            mExecCode = mData != null ? 1 : 0;
        } catch (IOException e) {
            logError(TAG, e, response);
            mExecCode = -5;
        } catch (RuntimeException e) {
            logError(TAG, e, response);
            mExecCode = 0;
        } finally {
            // Closing in finally releases the connection on every path, including the early
            // returns.
            response.close();
        }
    }

    /**
     * Logs a reply whose status code was not accepted.
     */
    public static void logErrorStatusCode(String tag, Response response) {
        Integer requestMarker = OkHttpUtil.getRequestMarker();
        AppLogger.reportError(tag, String.format("onResponse error(%d), statusCode: %d, uri: %s",
                requestMarker == null ? -1 : requestMarker, response.code(),
                response.request().url().toString()));
    }

    /**
     * Logs an exception raised while a reply was handled.
     */
    public static void logError(String tag, Exception e, Response response) {
        Integer requestMarker = OkHttpUtil.getRequestMarker();
        // Logs through logError rather than reportError, and accepts a null response by logging -1
        // and a null uri.
        AppLogger.logError(tag, String.format("onResponse error(%d), statusCode: %d, uri: %s",
                requestMarker == null ? -1 : requestMarker,
                response == null ? -1 : response.code(),
                response == null ? null : response.request().url().toString()), e);
    }
}
