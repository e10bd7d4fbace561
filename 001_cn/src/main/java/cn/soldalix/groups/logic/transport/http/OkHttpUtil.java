/*
 * Builds OkHttp requests from a URI, method, header map and optional body, then sends them on one
 * shared client, either asynchronously or on the calling thread. Both paths take a fresh number
 * from a shared counter and bind it to a thread-local, so code running during the call can read
 * which request it belongs to. buildRequest can wrap a body for gzip compression, and callers can
 * wrap their own body in ProgressiveRequestBody to watch upload progress.
 */
package cn.soldalix.groups.logic.transport.http;

import cn.soldalix.groups.utils.SampleListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.GzipSink;
import okio.Okio;
import okio.Sink;

/**
 * Plain OkHttp calls shared by the app. Every call gets a request marker (a running number) that
 * the thread handling it can read through {@link #getRequestMarker()} to tag its log lines.
 */
public class OkHttpUtil {

    /**
     * One client serves every call, so connections and threads are pooled. A connect longer than
     * 15 s, or a read or write that stalls for 30 s, fails the call with an IOException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * incrementAndGet makes the first marker 1 and keeps the numbers distinct across threads.
     */
    private static final AtomicInteger markers = new AtomicInteger();

    private static final ThreadLocal<Integer> currentMarker = new ThreadLocal<Integer>();

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * The marker of the request this thread is handling, or null when it handles none.
     */
    public static Integer getRequestMarker() {
        return currentMarker.get();
    }

    /**
     * Builds the request. A method that needs a body gets an empty one when requestBody is null;
     * with compress set, the body is sent gzip-encoded.
     */
    private static Request buildRequest(String uri, String method, Map<String, String> headers, boolean compress,
                                        RequestBody requestBody) {
        Request.Builder builder = new Request.Builder().url(uri);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Entries with a null key or value are skipped, and header() replaces any earlier
                // value of the same name.
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        // A null method means GET, and upper-casing lets callers pass "post". For example, "post"
        // with a null body becomes POST with an empty body, because Request.Builder.method rejects
        // a null body for a method that requires one.
        String m = method == null ? "GET" : method.toUpperCase();
        if (requestBody == null && HttpMethod.requiresRequestBody(m)) {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        if (requestBody != null && compress) {
            // This is set after the caller's headers, so it overrides any Content-Encoding they
            // passed.
            builder.header("Content-Encoding", "gzip");
            requestBody = new GzipRequestBody(requestBody);
        }
        builder.method(m, requestBody);
        return builder.build();
    }

    /**
     * Sends the request asynchronously; callback runs on an OkHttp thread with the marker set.
     */
    public static Call enqueue(String uri, String method, Map<String, String> headers, boolean compress,
                               RequestBody requestBody, final Callback callback) {
        // The marker is taken on the caller's thread when the call is queued, so it still
        // identifies this request when the callback later runs on another thread.
        final Integer marker = markers.incrementAndGet();
        Call call = client.newCall(buildRequest(uri, method, headers, compress, requestBody));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                currentMarker.set(marker);
                try {
                    if (callback != null) {
                        callback.onFailure(call, e);
                    }
                } finally {
                    // The marker is cleared in finally because OkHttp reuses its threads;
                    // otherwise a stale marker would tag the logs of later, unrelated work.
                    currentMarker.remove();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                currentMarker.set(marker);
                try {
                    if (callback != null) {
                        callback.onResponse(call, response);
                    } else {
                        // Without a callback nobody reads the body, so the response is closed here
                        // to release its connection.
                        response.close();
                    }
                } finally {
                    currentMarker.remove();
                }
            }
        });
        return call;
    }

    /**
     * Sends the request on the calling thread. The caller reads and closes the response; the
     * marker stays set on this thread until the next call.
     */
    public static Response execute(String uri, String method, Map<String, String> headers, boolean compress,
                                   RequestBody requestBody) throws IOException {
        currentMarker.set(markers.incrementAndGet());
        return client.newCall(buildRequest(uri, method, headers, compress, requestBody)).execute();
    }

    /**
     * gzip-compresses the wrapped body while it is written; the length is unknown in advance.
     */
    private static class GzipRequestBody extends RequestBody {
        private final RequestBody body;

        GzipRequestBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            // -1 means the length is unknown, because the compressed size is only known after
            // writing. OkHttp then sends the body without a fixed Content-Length.
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
            body.writeTo(gzipSink);
            // Closing writes the gzip trailer; without it the server would receive truncated gzip
            // data.
            gzipSink.close();
        }
    }

    /**
     * Reports upload progress: after each chunk written, the listener gets the bytes written so
     * far, the chunk size and the body length.
     */
    public static class ProgressiveRequestBody extends RequestBody {
        private final RequestBody body;
        private final SampleListener listener;

        public ProgressiveRequestBody(RequestBody body, SampleListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The length is read once before writing. It is -1 when the wrapped body does not know
            // its length, and the listener then gets -1 as total.
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // The count grows only after the underlying write returns, so a failed write
                    // is never reported. For example, writes of 8192, 8192 and 3616 bytes for a
                    // 20000-byte body give the samples (8192, 8192, 20000), (16384, 8192, 20000)
                    // and (20000, 3616, 20000).
                    super.write(source, byteCount);
                    written += byteCount;
                    if (listener != null) {
                        listener.onSample(written, (int) byteCount, total);
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            body.writeTo(buffered);
            // Flushing pushes the last buffered bytes through the counting sink, so the final
            // sample is reported before writeTo returns.
            buffered.flush();
        }
    }
}
