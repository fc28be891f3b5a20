/*
 * Manages log uploads through one singleton. upload zips the added paths and YLog's log folder on
 * the shared I/O pool, posts a form to get a token, streams the zip with progress, reports the
 * result to the listener and deletes the zip. queryFetchTask lets the server ask for an upload,
 * and confirmFetchResult reports the uploaded url back. registerShake starts uploads from
 * accelerometer readings. init must come first, because every request form and the zip folder come
 * from mConfig.
 */
package com.wellara.inke_log_uploader.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrivan.network.talrivan_network.OkHttpClientManager;
import com.util.app_utils.logger.LogConfig;
import com.util.app_utils.logger.YLog;
import com.util.app_utils.thread.ThreadPools;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * Zips the added paths and YLog's logs and uploads them: the token URL gives a token and an upload
 * URL, the zip goes there with the token in the "token" header, and the answer's url is the
 * uploaded file. Form bodies out, JSON answers back.
 */
public class IKLogUploadManager {
    private static final String TAG = "IKLogUploadManager";
    private static final IKLogUploadManager sInstance = new IKLogUploadManager();
    private static final MediaType ZIP = MediaType.parse("application/zip");
    /** Gravity alone gives 1 g; a shake goes past twice that. */
    private static final double SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;

    // InkeLogUploaderPlugin clears it by reflection under this name.
    private final Set<String> mPaths = new CopyOnWriteArraySet<>();
    /**
     * Raised in upload before the task is queued and lowered in the task's finally. It is
     * therefore nonzero from the call until the task ends, whether the upload succeeds or fails.
     */
    private final AtomicInteger mUploadCount = new AtomicInteger();
    /**
     * Declared volatile, so a config set by init on one thread is seen by the pool threads that
     * read it.
     */
    private volatile LogUploadConfig mConfig;
    private SensorManager mSensorManager;
    private SensorEventListener mShakeListener;

    private IKLogUploadManager() {}

    public static IKLogUploadManager getInstance() {
        return sInstance;
    }

    public void init(LogUploadConfig config) {
        mConfig = config;
    }

    /** A file, or a folder whose files all go in the zip. */
    public void addPath(String path) {
        mPaths.add(path);
    }

    /**
     * Without a config, the listener fails at once on the caller's thread. Otherwise every
     * callback, onStart included, runs on a pool thread.
     */
    public void upload(final LogUploadListener listener) {
        if (mConfig == null) {
            listener.onFailure(-1, "IKLogUploadManager is not initialized");
            return;
        }
        // The count is raised before queueing, so a shake that arrives before the task starts
        // already sees an upload running.
        mUploadCount.incrementAndGet();
        ThreadPools.IO_THREAD_POOL.get().execute(new Runnable() {
            @Override
            public void run() {
                File zip = null;
                try {
                    listener.onStart();
                    zip = zipLogs();
                    // This early return still passes through the finally, which lowers the count.
                    if (zip == null) {
                        listener.onFailure(-1, "no log file to upload");
                        return;
                    }
                    // The token answer must hold uploadUrl and token strings. getString throws
                    // JSONException if either is missing, and the catch reports that as a -1
                    // failure.
                    JSONObject token = new JSONObject(execute(post(mConfig.getTokenUrl(), form())));
                    Request request = new Request.Builder().url(token.getString("uploadUrl"))
                            .header("token", token.getString("token"))
                            .post(progressBody(zip, listener))
                            .build();
                    // The upload answer's url goes to onSuccess; a missing url is also reported as
                    // a -1 failure.
                    listener.onSuccess(new JSONObject(execute(request)).getString("url"));
                } catch (Exception e) {
                    YLog.e(TAG, "upload failed: %s", e);
                    // An HTTP error status passes its own code, e.g. 403; any other failure passes
                    // -1.
                    listener.onFailure(e instanceof HttpCodeException ? ((HttpCodeException) e).mCode : -1, e.getMessage());
                } finally {
                    if (zip != null) {
                        // The zip is deleted in every case once it exists, so the cache dir does
                        // not collect old archives.
                        zip.delete();
                    }
                    mUploadCount.decrementAndGet();
                }
            }
        });
    }

    /** Asks the status URL whether the server wants the logs; if so uploads them and confirms the URL. */
    public void queryFetchTask() {
        ThreadPools.IO_THREAD_POOL.get().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean fetch = new JSONObject(execute(post(mConfig.getStatusQueryUrl(), form()))).optBoolean("fetch");
                    YLog.i(TAG, "queryFetchTask: fetch = %s", fetch);
                    if (fetch) {
                        // The upload runs as its own task. Its listener ignores start and
                        // progress, logs a failure, and confirms the url on success.
                        upload(new LogUploadListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(long fileLength, long uploadLength) {
                            }

                            @Override
                            public void onSuccess(String urlResult) {
                                confirmFetchResult(urlResult);
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                YLog.e(TAG, "fetched upload failed: %s %s", code, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    YLog.e(TAG, "queryFetchTask failed: %s", e);
                }
            }
        });
    }

    public void confirmFetchResult(final String url) {
        ThreadPools.IO_THREAD_POOL.get().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The url is added to the same bizName and uid form the other requests send;
                    // the server's answer is only logged.
                    YLog.i(TAG, "confirmFetchResult: %s", execute(post(mConfig.getResultUpdateUrl(), form().add("url", url))));
                } catch (Exception e) {
                    YLog.e(TAG, "confirmFetchResult failed: %s", e);
                }
            }
        });
    }

    /** A shake of the device starts upload(listener), unless an upload is running. */
    public void registerShake(final LogUploadListener listener) {
        if (mConfig == null) {
            YLog.e(TAG, "registerShake: IKLogUploadManager is not initialized");
            return;
        }
        // Any earlier listener is dropped first, so repeated calls leave at most one shake
        // listener registered.
        unRegisterShake();
        mSensorManager = (SensorManager) mConfig.getContext().getSystemService(Context.SENSOR_SERVICE);
        mShakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // This is the magnitude of the acceleration including gravity, about 9.8 at rest,
                // so a reading must pass about 19.6 to count. For example, x=15, y=10, z=9.8 gives
                // about 20.5. Readings that arrive while an upload runs are ignored because the
                // count is nonzero.
                if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && mUploadCount.get() == 0) {
                    YLog.i(TAG, "shake: upload");
                    upload(listener);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        mSensorManager.registerListener(mShakeListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterShake() {
        // Removes only a listener set by registerShake; when there is none, nothing happens.
        if (mShakeListener != null) {
            mSensorManager.unregisterListener(mShakeListener);
            mShakeListener = null;
        }
    }

    /** One zip in the cache dir of every file under mPaths and YLog's log path; null when there is none. */
    private File zipLogs() throws IOException {
        // Flushes first, so lines YLog still buffers reach the files before they are read.
        YLog.flush();
        // A set of absolute files, so a file reached under the same absolute path through both an
        // added path and the log path goes into the zip once.
        Set<File> files = new LinkedHashSet<>();
        for (String path : mPaths) {
            collect(new File(path), files);
        }
        LogConfig logConfig = YLog.getLoggerConfig();
        if (logConfig != null) {
            collect(new File(logConfig.logPath), files);
        }
        if (files.isEmpty()) {
            return null;
        }
        // The temp file gets a unique name in the app's cache dir, so concurrent uploads each
        // write their own zip.
        File zip = File.createTempFile("logs_", ".zip", mConfig.getContext().getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry name is the absolute path without its leading slash, e.g. /data/app/a.log
            // becomes data/app/a.log.
            for (File file : files) {
                // Named by its absolute path, so files of the same name in two folders both go in.
                out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(1)));
                // Copies the file into the current entry; the sink wrapping out is not closed
                // here, so the zip stream stays open for the next entry.
                try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                    source.readAll(Okio.sink(out));
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    private static void collect(File file, Set<File> files) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // there; only regular files are kept.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, files);
            }
        } else if (file.isFile()) {
            files.add(file.getAbsoluteFile());
        }
    }

    private FormBody.Builder form() {
        // Every form starts with bizName and uid from the config, and callers can add more fields
        // before build.
        return new FormBody.Builder().add("bizName", mConfig.getBizName()).add("uid", mConfig.getUid());
    }

    private static Request post(String url, FormBody.Builder form) {
        return new Request.Builder().url(url).post(form.build()).build();
    }

    /** The answer's text; a failing status throws HttpCodeException. */
    private static String execute(Request request) throws IOException {
        // The response is closed after string() or after the throw, releasing the connection
        // either way.
        try (Response response = OkHttpClientManager.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpCodeException(response.code(), response.message());
            }
            return response.body().string();
        }
    }

    private static RequestBody progressBody(final File zip, final LogUploadListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return ZIP;
            }

            @Override
            public long contentLength() {
                // Known ahead of time, so the request carries a Content-Length header instead of
                // being chunked.
                return zip.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(zip)) {
                    long sent = 0;
                    // Each round moves up to 8192 bytes into the sink's buffer and flushes them
                    // before reporting, so onProgress follows the bytes actually sent. For
                    // example, a 20000-byte zip may report 8192, 16384 and 20000.
                    for (long read; (read = source.read(sink.getBuffer(), 8192)) != -1; ) {
                        sink.flush();
                        sent += read;
                        listener.onProgress(zip.length(), sent);
                    }
                }
            }
        };
    }

    private static class HttpCodeException extends IOException {
        final int mCode;

        HttpCodeException(int code, String message) {
            super(message);
            mCode = code;
        }
    }
}
