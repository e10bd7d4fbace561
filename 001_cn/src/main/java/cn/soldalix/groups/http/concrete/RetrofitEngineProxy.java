/*
 * Creates Retrofit services on a copy of the shared OkHttp client with fixed headers added, and
 * runs their calls asynchronously. Each finished call becomes a Response, built either from the
 * HTTP reply or from the thrown error mapped by toCode. It is logged according to the two volatile
 * flags and posted to the main thread, where the first and then the second listener receive it.
 * The flags may be switched while calls are in flight.
 */
package cn.soldalix.groups.http.concrete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonParseException;

import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.transport.http.OkHttpUtil;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.GsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * {@link IRetrofitEngineProxy} on Retrofit, Gson and the shared OkHttp client.
 * <p>
 * The Response passed to the listeners carries: the request, the body as data (null when the
 * server answered with an error status or the call failed), and as code the HTTP status once the
 * server answered, otherwise one of Response.CODE_NO_NETWORK, CODE_TIMEOUT, CODE_BROKEN,
 * CODE_FAILED (unreadable body) or CODE_EXCEPTION. A cancelled call reaches no listener.
 */
public class RetrofitEngineProxy implements IRetrofitEngineProxy {

    private static final String TAG = "RetrofitEngine";

    private volatile boolean debug;

    /**
     * Both flags are read each time a call finishes, so a change also applies to calls that were
     * already enqueued.
     */
    private volatile boolean writeLogFile;

    @Override
    public <T> T createHttpServer(String baseUrl, Map<String, String> headers, Class<T> service) {
        // Retrofit needs the base URL to end with a slash.
        String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // Copied so that later changes to the caller's map do not reach requests made through this
        // service; a null map means no extra headers.
        final Map<String, String> fixedHeaders = headers == null
                ? new HashMap<String, String>() : new HashMap<String, String>(headers);
        // newBuilder keeps the shared client's connection pool and dispatcher and adds the header
        // interceptor only to this service's client.
        OkHttpClient client = OkHttpUtil.getClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Request.Builder builder = chain.request().newBuilder();
                        for (Map.Entry<String, String> e : fixedHeaders.entrySet()) {
                            if (e.getKey() != null && e.getValue() != null) {
                                // header() replaces any value of the same name already on the
                                // request; entries with a null key or value are skipped.
                                builder.header(e.getKey(), e.getValue());
                            }
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
        // Replies are parsed with the app's shared Gson, so its configuration decides how bodies
        // map to types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
                .build();
        return retrofit.create(service);
    }

    @Override
    public <T> void enqueue(final Call<T> call, Context context, final Request request,
                            final Response.ResponseListener listener, final Response.ResponseListener secondListener) {
        // Delivery goes to the context's main looper, or to the process main looper when context
        // is null, so listeners always run on the main thread.
        final Handler handler = new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, retrofit2.Response<T> r) {
                Response response = new Response();
                response.setRequestInfo(request);
                // The HTTP status is recorded even for error replies; e.g. a 404 gives code 404
                // with null data.
                response.setCode(r.code());
                if (r.isSuccessful()) {
                    response.setData(r.body());
                }
                log(request, c, "HTTP " + r.code(), null);
                deliver(handler, response, listener, secondListener);
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                // A cancelled call ends silently, with no Response and no log line.
                if (c.isCanceled()) {
                    return;
                }
                Response response = new Response();
                response.setRequestInfo(request);
                response.setCode(toCode(t));
                log(request, c, "failed", t);
                deliver(handler, response, listener, secondListener);
            }
        });
    }

    private static int toCode(Throwable t) {
        // Checked before the general IOException test because these are IOException subclasses;
        // e.g. a refused connection gives CODE_NO_NETWORK, not CODE_BROKEN.
        if (t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof NoRouteToHostException) {
            return Response.CODE_NO_NETWORK;
        }
        // SocketTimeoutException is itself an InterruptedIOException, and both become
        // CODE_TIMEOUT.
        if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException) {
            return Response.CODE_TIMEOUT;
        }
        // Placed before the IOException test, so these two types map to CODE_FAILED rather than to
        // any later code.
        if (t instanceof JsonParseException || t instanceof IllegalStateException) {
            return Response.CODE_FAILED;
        }
        if (t instanceof IOException) {
            return Response.CODE_BROKEN;
        }
        // Anything else, such as other runtime exceptions, gives CODE_EXCEPTION.
        return Response.CODE_EXCEPTION;
    }

    private static void deliver(Handler handler, final Response response, final Response.ResponseListener listener,
                                final Response.ResponseListener secondListener) {
        // Both listeners run in one posted task, the first always before the second, and both see
        // the same Response object.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(response);
                }
                if (secondListener != null) {
                    secondListener.onResponse(response);
                }
            }
        });
    }

    private void log(Request request, Call<?> call, String outcome, Throwable t) {
        // Returns before formatting when neither output is on, so disabled logging costs no string
        // building.
        if (!debug && !writeLogFile) {
            return;
        }
        // A null request is logged with id -1.
        String line = String.format("request %d %s %s: %s%s",
                request == null ? -1 : request.getRequestId(),
                call.request().method(), call.request().url(), outcome,
                t == null ? "" : " " + t);
        if (debug) {
            Log.d(TAG, line);
        }
        if (writeLogFile) {
            AppLogger.writeInfo(TAG, line);
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void writeLogFileEnable(boolean enable) {
        this.writeLogFile = enable;
    }
}
