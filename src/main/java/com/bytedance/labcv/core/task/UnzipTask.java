/*
 * Copies a bundled asset folder into the app's external "assets" directory on one background
 * thread, and keeps a shared-preferences flag saying whether the last copy succeeded. execute
 * reports the start on the caller's thread, then asks checkNeedMoveResource whether a copy is
 * needed. If one is, the runnable clears the target folder and copies it, and on failure clears
 * and copies once more before reporting. The flag is cleared before any forced copy and set only
 * after a copy ends, so a copy that never finished is redone next time.
 */
package com.bytedance.labcv.core.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.labcv.core.util.FileUtils;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 资源拷贝的异步任务，在子线程运行
 */
public class UnzipTask {

    /**
     * Single thread: copies queued by repeated execute calls run one at a time, in order.
     */
    private final Executor mTaskExecutor = Executors.newSingleThreadExecutor();
    private SharedPreferences mSharedPreferences;
    /**
     * Preference key holding the success flag of the last copy.
     */
    private String mLoadedResource = "load_volcano_resource";
    private Runnable mTaskRunnable;

    public void execute(final Context context, final String path, boolean overwrite, final IUnzipViewCallback callback) {
        callback.onStartTask();
        if (checkNeedMoveResource(context, overwrite, path)) {
            this.mTaskRunnable = new Runnable() {
                public void run() {
                    File dst = context.getExternalFilesDir("assets");

                    try {
                        // Clearing first removes anything left by an earlier partial copy before
                        // copying again.
                        FileUtils.clearDir(new File(dst, path));
                        FileUtils.copyAssets(context.getAssets(), path, dst.getAbsolutePath());
                        // From here on the callback runs on the executor thread, while the no-copy
                        // branch below reports success synchronously on the caller's thread.
                        callback.onEndTask(true, null);
                        saveLoadState(context, true);
                    } catch (Exception exception) {
                        exception.printStackTrace();

                        // 失败后重试一次
                        try {
                            FileUtils.clearDir(new File(dst, path));
                            FileUtils.copyAssets(context.getAssets(), path, dst.getAbsolutePath());
                            callback.onEndTask(true, null);
                            saveLoadState(context, true);
                        } catch (Exception retryException) {
                            callback.onEndTask(false, exception);
                            saveLoadState(context, false);
                        }
                    }

                }
            };
            this.mTaskExecutor.execute(this.mTaskRunnable);
        } else {
            callback.onEndTask(true, null);
        }
    }

    /**
     * Opens the package-named private preferences once; it stays null when context is null, and
     * callers then skip reading or writing the flag.
     */
    private void createPreferencesIfNeeded(Context context) {
        if (mSharedPreferences == null && context != null) {
            mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns true when a copy is needed: always when overwrite is set, when either marker file is
     * missing, or when both exist but the stored flag is not true; with both markers present and
     * no preferences it returns false.
     */
    boolean checkNeedMoveResource(Context context, boolean overwrite, String path) {
        if (overwrite) {
            this.saveLoadState(context, false);
            return true;
        } else {
            File dst = context.getExternalFilesDir("assets");
            String itemModelPath = dst.getAbsolutePath() + File.separator + path + File.separator + "ComposeMakeup/beauty_4Items/config.json";
            String faceModelPath = dst.getAbsolutePath() + File.separator + path + File.separator + "ModelResource/ttfacemodel";
            File item = new File(itemModelPath);
            File face = new File(faceModelPath);
            if (item.exists() && face.exists()) {
                createPreferencesIfNeeded(context);
                return mSharedPreferences == null ? false : !mSharedPreferences.getBoolean(this.mLoadedResource,
                        false);

            } else {
                this.saveLoadState(context, false);
                return true;
            }
        }
    }

    private void saveLoadState(Context context, boolean success) {
        createPreferencesIfNeeded(context);
        if (mSharedPreferences == null) {
            return;
        }
        mSharedPreferences.edit().putBoolean(this.mLoadedResource, success).commit();
    }

    public interface IUnzipViewCallback {
        void onStartTask();

        void onEndTask(boolean success, Exception exception);
    }
}
