package cn.soldalix.groups.http;

import android.content.Context;

import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import java.util.Map;

import retrofit2.Call;

/**
 * Builds Retrofit services and runs their calls, turning each result into a {@link Response}.
 */
public interface IRetrofitEngineProxy {

    /**
     * Creates the Retrofit service for the given interface. Every request it makes carries the
     * given headers.
     */
    <T> T createHttpServer(String baseUrl, Map<String, String> headers, Class<T> service);

    /**
     * Runs the call in the background. The result goes, on the main thread of context, first to
     * listener and then to secondListener; either may be null. request comes back as the
     * response's request info.
     */
    <T> void enqueue(Call<T> call, Context context, Request request, Response.ResponseListener listener,
                     Response.ResponseListener secondListener);

    /**
     * With debug on, every request and its outcome go to logcat.
     */
    void setDebug(boolean debug);

    /**
     * With this on, every request and its outcome go to the app log file.
     */
    void writeLogFileEnable(boolean enable);
}
