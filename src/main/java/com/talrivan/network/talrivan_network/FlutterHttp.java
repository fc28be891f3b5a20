/*
 * Sends HTTP requests for a Flutter plugin through OkHttp and reports download results back over a
 * MethodChannel result. Each public request method first hands its work to one background
 * HandlerThread, which builds the OkHttp Request and then enqueues it on the client. Per-request
 * timeouts travel through a static map keyed by the full URL string. applyRequestTimeout fills the
 * map, and DynamicTimeoutInterceptor takes each entry out when the call runs. ParamsInterceptor
 * replaces an "oaid" query parameter with an encrypted "eod" parameter and clears the same value
 * in the AtomManager model.
 */
package com.talrivan.network.talrivan_network;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.talrivan.network.talrivan_network.http.DownloadProgressListener;
import com.util.app_utils.atom.AtomManager;
import com.util.app_utils.atom.AtomModel;
import com.util.app_utils.guava.Supplier;
import com.util.app_utils.guava.Suppliers;
import com.util.app_utils.logger.YLog;
import com.util.app_utils.thread.ThreadPools;
import com.util.app_utils.utils.Jsons;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class FlutterHttp {
    /**
     * The builder body runs only when get() is called, not when the class loads. sIsDebug and the
     * logging interceptor are therefore read at that moment, so setDebug must be called before the
     * first get to take effect. Interceptors run in the order they are added: ParamsInterceptor
     * first, then DynamicTimeoutInterceptor, then logging.
     */
    public static final Supplier<OkHttpClient.Builder> DEFAULT_CLIENT_BUILDER_SUPPLIER = Suppliers
            .synchronizedSupplier(Suppliers
                    .memoize(new Supplier<OkHttpClient.Builder>() {
                        @Override
                        public OkHttpClient.Builder get() {
                            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                    .dispatcher(new Dispatcher(ThreadPools.IO_THREAD_POOL.get()))
                                    .sslSocketFactory(getSSLSocketFactory(), getX509TrustManager())
                                    .connectTimeout(TIME_OUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                                    .readTimeout(READ_TIME_OUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                                    .writeTimeout(WRITE_TIME_OUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                                    ;
                            builder
                                    .addInterceptor(new ParamsInterceptor())
                                    .addInterceptor(new DynamicTimeoutInterceptor())
                                    .addInterceptor(logging);
                            // In a non-debug build, every URI gets a direct connection, so any
                            // system proxy settings are ignored. In a debug build OkHttp's default
                            // proxy selection applies. The empty connectFailed means a failed
                            // connection does not change the next selection.
                            if (!sIsDebug) {
                                builder.proxySelector(new ProxySelector() {
                                    @Override
                                    public List<Proxy> select(URI uri) {
                                        return Collections.singletonList(Proxy.NO_PROXY);
                                    }

                                    @Override
                                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

                                    }
                                });
                            }
                            return builder;
                        }
                    }));

    /**
     * Client-wide defaults, all in milliseconds: 10 s to connect and 20 s each to read and write.
     * A RequestTimeout entry replaces them only for the fields that are above zero.
     */
    public static final int TIME_OUT_MILLISECONDS = 10000;

    public static final int READ_TIME_OUT_MILLISECONDS = 20000;

    public static final int WRITE_TIME_OUT_MILLISECONDS = 20000;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType STREAM = MediaType.parse("application/octet-stream; charset=utf-8");

    /**
     * Holds pending per-request timeouts keyed by URL string. It is written on the handler thread
     * and removed on OkHttp's interceptor threads, which is why it is a concurrent map. If two
     * calls with the same URL are queued, the second put overwrites the first, and only the call
     * that removes the entry gets the custom timeouts.
     */
    private static final Map<String, RequestTimeout> sTimeoutRequestMap;

    /**
     * Runs on a single HandlerThread, so the posted runnables that build and enqueue requests run
     * one at a time and in posting order, off the caller's thread.
     */
    private static final Handler sHandler;

    private static final String TAG = "FlutterHttp";

    private static final Set<String> sCertificateAlias = new HashSet<>();
    /**
     * Counts connection-level failures. handleFailedResponse increments it for codes -1, -2 and -3
     * but not for -4.
     */
    private static int sErrorCount = 0;
    /**
     * Routes OkHttp's log lines into YLog. The static initializer sets the level to NONE, so
     * nothing is logged unless that level is changed.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            // As an Object, message is the format's argument; as a String, it would pick the tag form.
            YLog.i("okhttp:%s", (Object) message);
        }
    });

    private static boolean sIsDebug = false;
    private static boolean sIsEnableCertificate = false;

    /**
     * Builds a TLS socket factory on the same platform-default trust manager that
     * getX509TrustManager returns. Any failure is rethrown unchecked, so it surfaces from the
     * builder supplier's get.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, getTrustManager(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static TrustManager[] getTrustManager() {
        return new TrustManager[]{getX509TrustManager()};
    }

    /**
     * Returns the platform's default X509 trust manager. On any failure it prints the stack trace
     * and returns null rather than throwing.
     */
    public static X509TrustManager getX509TrustManager() {
        X509TrustManager x509TrustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp needs exactly one trust manager of the X509 kind. Any other shape is rejected
            // here, which leads to the null return.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            x509TrustManager = (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x509TrustManager;
    }

    /**
     * Immutable per-request timeouts in milliseconds. A field of zero or below means the client
     * default is kept for that timeout.
     */
    private static class RequestTimeout {
        private final int mConnectTimeout;
        private final int mWriteTimeout;
        private final int mReadTimeout;

        RequestTimeout(int connectTimeout, int writeTimeout, int readTimeout) {
            mConnectTimeout = connectTimeout;
            mWriteTimeout = writeTimeout;
            mReadTimeout = readTimeout;
        }

        int getConnectTimeout() {
            return mConnectTimeout;
        }

        int getWriteTimeout() {
            return mWriteTimeout;
        }

        int getReadTimeout() {
            return mReadTimeout;
        }

        @Override
        public String toString() {
            return "RequestTimeout{" +
                    "mConnectTimeout=" + mConnectTimeout +
                    ", mWriteTimeout=" + mWriteTimeout +
                    ", mReadTimeout=" + mReadTimeout +
                    '}';
        }
    }

    static {
        // 不打印日志
        logging.level(HttpLoggingInterceptor.Level.NONE);
        // The map and handler must exist before any request method runs, so both are created when
        // the class loads. The thread is started before its looper is read.
        sTimeoutRequestMap = new ConcurrentHashMap<>();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        sHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Takes the model's oaid and, if it is non-empty, clears it and stores its encrypted form
     * under "eod" in the model's extra params. An empty or null oaid returns early and changes
     * nothing.
     */
    static void _setEodInAtomManager() {
        AtomManager atomManager = AtomManager.getInstance();
        AtomModel atomModel = atomManager.getAtomModel();
        if (atomModel != null) {
            String oaid = atomModel.getOaid();
            if (TextUtils.isEmpty(oaid)) return;
            try{
                // The field is set by reflection because the model is changed in place here. It is
                // cleared before the encrypted value is added. If the field lookup or the write
                // throws, the catch runs and no "eod" entry is added.
                Field field = atomModel.getClass().getDeclaredField("oaid");
                field.setAccessible(true);
                field.set(atomModel, null);

                String oaid_encrypt = EncryptUtils.encrypt(oaid);
                atomModel.getExParams().put("eod", oaid_encrypt);

                Log.e(TAG, "success with after oaid=" + atomModel.getOaid());
            }catch (Exception e){
                Log.e(TAG, "exception with before Oaid=" + oaid);
            }

        }
    }

    public static void enableVerifyCertificate(boolean enable) {
        YLog.i(TAG, "enableVerifyCertificate: " + enable);
        sIsEnableCertificate = enable;
    }

    /**
     * Read only when the builder supplier first runs, so it must be set before that point.
     */
    public static void setDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }

    /**
     * Updates the shared logger config first and then passes the same flag to the console log
     * switch, so the two stay in step.
     */
    public static void setLogEnable(boolean enable) {
        YLog.getLoggerConfig().showLog = enable;
        YLog.getXlog().setConsoleLogOpen(0, YLog.getLoggerConfig().showLog);
    }

    /**
     * Returns at once, and the request is built later on the handler thread. The callback is given
     * to OkHttp's enqueue, so it runs on OkHttp's dispatcher threads. Params are read at build
     * time, not copied up front as post, put and upload do.
     */
    public static void get(final String requestUrl, final Map<String, ?> headers, final Map<String, ?> params, final Callback callback,
                           final int connectTimeout, final int readTimeout, final int writeTimeout) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                final String url = UrlUtils.buildGetUrl(requestUrl, params, "");
                Request request = new Request.Builder().url(url).headers(trans2Headers(headers)).get().build();
                // Must run before enqueue so that the map entry exists when
                // DynamicTimeoutInterceptor looks up this URL. Note that the argument order here
                // is connect, read, write.
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * A byte[] body is sent as octet-stream. Any other body is cast to a Map and sent as JSON, so
     * another type fails with a ClassCastException on the handler thread.
     */
    public static void post(final String requestUrl, final Object body, final Map<String, ?> params, final Map<String, ?> headers, final Callback callback,
                            final int connectTimeout, final int readTimeout, final int writeTimeout) {
        // Params are copied on the caller's thread, so later changes by the caller do not reach
        // the request. A null key or value throws NullPointerException here, because
        // ConcurrentHashMap rejects nulls. Null params stay null.
        final ConcurrentHashMap<String, ?> finalConcurrentHashMap = convertConcurrentHashMap(params);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody;
                if (body instanceof byte[]) {
                    requestBody = RequestBody.create(STREAM, (byte[]) body);
                } else {
                    requestBody = RequestBody.create(JSON, toJson((Map<String, ?>) body));
                }
                Request request = new Request.Builder()
                        .url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""))
                        .post(requestBody)
                        .headers(trans2Headers(headers))
                        .build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Same flow as post, but the body is always a Map serialized to JSON and sent with PUT.
     */
    public static void put(final String requestUrl, final Map<String, ?> body, final Map<String, ?> params, final Map<String, ?> headers, final Callback callback,
                           final int connectTimeout, final int readTimeout, final int writeTimeout) {
        final ConcurrentHashMap<String, ?> finalConcurrentHashMap = convertConcurrentHashMap(params);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""))
                        .put(RequestBody.create(JSON, toJson(body)))
                        .headers(trans2Headers(headers))
                        .build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Streams the file at filePath as the raw POST body with an octet-stream type. The file is
     * opened when OkHttp writes the body, not on the handler thread.
     */
    public static void upload(final String requestUrl, final String filePath, final Map<String, ?> params, final Map<String, ?> headers, final Callback callback,
                              final int connectTimeout, final int readTimeout, final int writeTimeout) {
        final ConcurrentHashMap<String, ?> finalConcurrentHashMap = convertConcurrentHashMap(params);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                RequestBody requestBody = RequestBody.create(STREAM, file);
                Request request = new Request.Builder()
                        .url(UrlUtils.buildPostUrl(requestUrl, finalConcurrentHashMap, ""))
                        .post(requestBody)
                        .headers(trans2Headers(headers))
                        .build();
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                getClient().newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Writes the response body to filePath. It reports result.success(url) on success,
     * result.error with the HTTP code on a non-2xx status, and handleFailedResponse codes on
     * transport failure. The request carries no custom headers or params.
     */
    public static void download(final String url, final String filePath, final MethodChannel.Result result,
                                final int connectTimeout, final int readTimeout, final int writeTimeout) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder().url(url).build();
                // The progress listener is empty, so the progress wrapping has no visible effect
                // here.
                OkHttpClient client = newProgressClient(getClient(), new DownloadProgressListener() {
                    @Override
                    public void onFailure(Call call, Throwable exception) {

                    }

                    @Override
                    public void update(long bytesWritten, long contentLength, float progressRate, long elapsedTime) {

                    }
                });
                // The progress client adds a second DynamicTimeoutInterceptor after the copied
                // ones. Whichever runs first removes the entry, and the later one then finds
                // nothing.
                applyRequestTimeout(request, connectTimeout, readTimeout, writeTimeout);
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        handleFailedResponse(e, result);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream is;
                        // The body is copied in 1024-byte chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int len;
                        FileOutputStream fos = null;
                        try {
                            // An error status answers as the other requests do, and no file is
                            // written.
                            if (!response.isSuccessful()) {
                                result.error(String.valueOf(response.code()), response.message(), response.body().string());
                                return;
                            }
                            is = response.body().byteStream();
                            File file = new File(filePath);
                            // 创建目录结构
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            // If the file already exists it is not deleted. The FileOutputStream
                            // below truncates it, so old content is replaced rather than appended.
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            fos = new FileOutputStream(file);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            is.close();
                            result.success(url);
                        } catch (IOException e) {
                            e.printStackTrace();
                            result.error("onFailure", "error " + e.getMessage(), null);
                        } finally {
                            // The response is closed, and the stream flushed and closed in every
                            // case where it was opened, including after a read error.
                            response.close();
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Derives a client from the shared one. OkHttp's newBuilder shares its connection pool and
     * dispatcher, so no new threads are made. The added interceptors run after the ones already on
     * the client.
     */
    static OkHttpClient newProgressClient(OkHttpClient okHttpClient, final DownloadProgressListener downloadProgressListener) {
        return okHttpClient.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        // The body is wrapped on the way back, so progress is reported as the
                        // caller reads the stream, not while the response is fetched.
                        return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), downloadProgressListener)).build();
                    }
                })
                .addInterceptor(new DynamicTimeoutInterceptor())
                .build();
    }

    private static String toJson(Map<String, ?> params) {
        return Jsons.toJson(params);
    }

    private static OkHttpClient getClient() {
        return OkHttpClientManager.getClient();
    }

    /**
     * Turns any map into OkHttp headers. A null map gives empty headers, and each value is passed
     * through String.valueOf, so a null value becomes "null". A key that is not a String throws
     * ClassCastException, and OkHttp's add rejects invalid header names or values.
     */
    private static Headers trans2Headers(Map headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers == null) return builder.build();
        for (Object key : headers.keySet()) {
            builder.add((String) key, String.valueOf(headers.get(key)));
        }
        return builder.build();
    }

    /**
     * Maps a transport failure to a result.error code. The order of the checks matters. For
     * example, a SocketTimeoutException whose message contains "failed to connect to" matches the
     * message check first and reports -2, not -3.
     */
    public static void handleFailedResponse(final IOException e, final MethodChannel.Result result) {
        if (e instanceof ConnectException) {
            result.error("-1", "连接失败，请检查手机是否已联网", Log.getStackTraceString(e));
            sErrorCount++;
        } else if (e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
            result.error("-2", "无法连接服务器，请稍候重试或联系客服", Log.getStackTraceString(e));
            sErrorCount++;
        } else if (e instanceof SocketTimeoutException) {
            result.error("-3", "连接超时，请保障网络畅通再重试", Log.getStackTraceString(e));
            sErrorCount++;
        } else if (e instanceof IOException) {
            result.error("-4", "请求超时, 请保障网络畅通再重试", Log.getStackTraceString(e));
        } else {
            result.error("-5", "网络连接错误，请联系客服", null);
        }
    }

    /**
     * Stores timeouts only when at least one is above zero. For example, (0, 5000, 0) stores a
     * read timeout of 5000, and the two zero fields keep the client defaults. The constructor
     * takes (connect, write, read), so the arguments are reordered on purpose.
     */
    private static void applyRequestTimeout(Request request, int connectTimeout, int readTimeout, int writeTimeout) {
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            RequestTimeout timeout = new RequestTimeout(
                    connectTimeout, writeTimeout, readTimeout);
            sTimeoutRequestMap.put(request.url().toString(), timeout);
        }
    }

    /**
     * Applies a stored RequestTimeout once to the call whose URL string matches exactly. Calls
     * with no entry proceed with the chain's current timeouts.
     */
    private static class DynamicTimeoutInterceptor implements Interceptor {

        private static final String TAG = "DynamicTimeoutIntercept";
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            if (sTimeoutRequestMap.containsKey(url)) {
                try {
                    // remove both reads and deletes the entry, so a retry or a later call to the
                    // same URL uses the defaults. The null check covers another thread removing
                    // the entry between containsKey and remove.
                    RequestTimeout timeout = sTimeoutRequestMap.remove(url);
                    if (timeout != null) {
                        Log.i(TAG, String.format("DynamicTimeoutInterceptor intercept: url = %s, timeout = %s",
                                url, timeout.toString()));
                        // Each with* call returns a new chain, so the result is reassigned. Only
                        // fields above zero override.
                        if (timeout.getConnectTimeout() > 0) {
                            chain = chain.withConnectTimeout(timeout.getConnectTimeout(), TimeUnit.MILLISECONDS);
                        }
                        if (timeout.getReadTimeout() > 0) {
                            chain = chain.withReadTimeout(timeout.getReadTimeout(), TimeUnit.MILLISECONDS);
                        }
                        if (timeout.getWriteTimeout() > 0) {
                            chain = chain.withWriteTimeout(timeout.getWriteTimeout(), TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            // The original request is sent, but on whichever chain the timeouts were applied to.
            return chain.proceed(request);
        }
    }

    /**
     * Copies params into a new concurrent map, or returns null for null input, so callers must
     * handle a null result.
     */
    private static ConcurrentHashMap<String, ?> convertConcurrentHashMap(Map<String, ?> params) {
        ConcurrentHashMap<String, ?> finalConcurrentHashMap = null;
        if (params != null) {
            finalConcurrentHashMap = new ConcurrentHashMap<>(params);
        }
        return finalConcurrentHashMap;
    }

    /**
     * For a URL such as ?a=1&oaid=X, it sends ?a=1&eod=E, where E is EncryptUtils.encrypt("X").
     * The new parameter goes at the end. A URL without a non-empty first oaid passes through
     * unchanged.
     */
    private static class ParamsInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request request = null;

            // 替换请求参数中的oaid为eod
            HttpUrl httpUrl = originalRequest.url();
            // queryParameter returns only the first oaid value, but every oaid parameter is
            // removed below.
            String oaid = httpUrl.queryParameter("oaid");
            if (!TextUtils.isEmpty(oaid)) {

                // 同时替换AtomManager中的oaid
                _setEodInAtomManager();


                String eod = EncryptUtils.encrypt(oaid);
                // 构造Request
                HttpUrl modifiedUrl = httpUrl.newBuilder()
                        .removeAllQueryParameters("oaid")
                        .addQueryParameter("eod", eod)
                        .build();
                request = originalRequest.newBuilder().url(modifiedUrl).build();
            }

            // request is non-null only when the URL was rewritten. Otherwise the original request
            // is sent.
            if (request != null) {
                return chain.proceed(request);
            }

            return chain.proceed(originalRequest);
        }
    }
}
