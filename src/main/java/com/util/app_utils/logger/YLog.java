/*
 * Static logging facade that sends formatted messages to the xlog recorder once its native
 * libraries load and open succeeds, and otherwise to android.util.Log. init stores the config and
 * listener, then initTraceLogger loads the libraries, fills empty config fields with defaults,
 * prunes the log directory and calls open, which sets sUseXlog. Each level method checks sUseXlog.
 * On the xlog path it wraps the LogRecorder call in listener callbacks; on the fallback path it
 * writes under the fixed tag BadIKLog. Until init succeeds, all logging takes the fallback.
 */
package com.util.app_utils.logger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.Xlog;
import com.util.app_utils.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

public class YLog {
    /**
     * Created on the first open and reused by later ones; it is installed first raw, then wrapped
     * in LogImp, as the xlog implementation.
     */
    private static Xlog mXlog;

    private static String sTag = YLog.class.getSimpleName(); // Log Tag 标记
    private static String sLogPath; // log 存放位置
    private static String sCachePath; // log 缓存位置
    private static String sPrefix = YLog.class.getSimpleName(); // log 前缀
    private static LogConfig sIKLogConfig; // config info
    private static LogListener sLogListener;
    /**
     * Becomes true only after a probe write through xlog succeeds in open; level methods, flush
     * and close all branch on it.
     */
    private static boolean sUseXlog = false;

    public static void init(Context ctx, LogConfig config, LogListener listener) throws IllegalStateException, IllegalArgumentException {
        // A stored config, not successful native setup, marks initialization. Because sIKLogConfig
        // is set before the libraries load, a second call returns here even if the first fell
        // back.
        if (sIKLogConfig != null) {
            e("YLog", "YLog has been initialized already!");
            return;
        }

        if (ctx == null || config == null) {
            throw new IllegalArgumentException("Context or config can not be null!");
        }
        sIKLogConfig = config;
        sLogListener = listener;
        initTraceLogger(ctx, config);
    }

    /**
     * 允许外部获取
     */
    public static Xlog getXlog() { return mXlog; }

    public static LogConfig getLoggerConfig() { return sIKLogConfig; }

    private YLog() {}

    private static void initTraceLogger(Context ctx, LogConfig config) {
        try {
            // The libraries load in array order, and a failure in either returns before open, so
            // sUseXlog stays false.
            System.loadLibrary(LogConstants.sLibsName[0]);
        } catch (Throwable e) {
            Log.e(getTag(), String.format("YLog Init Failed: load %s failed!  %s", LogConstants.sLibsName[0], e));
            return;
        }

        try {
            System.loadLibrary(LogConstants.sLibsName[1]);
        } catch (Throwable e) {
            Log.e(getTag(), String.format("YLog Init Failed: load %s failed!  %s", LogConstants.sLibsName[1], e));
            return;
        }

        // An empty field takes the current static default, and a non-empty one replaces it. The
        // resolved value is written back, so getLoggerConfig shows what is in use; for example, an
        // empty logPath becomes the files dir plus /iklogger.
        if (!TextUtils.isEmpty(config.bizName)) {
            sTag = config.bizName;
        } else {
            config.bizName = sTag;
        }
        if (!TextUtils.isEmpty(config.logPath)) {
            sLogPath = config.logPath;
        } else {
            sLogPath = ctx.getFilesDir() + "/iklogger";
            config.logPath = sLogPath;
        }
        if (!TextUtils.isEmpty(config.cachePath)) {
            sCachePath = config.cachePath;
        } else {
            sCachePath = ctx.getFilesDir() + "/recorder_log";
            config.cachePath = sCachePath;
        }
        if (!TextUtils.isEmpty(config.namePreFix)) {
            sPrefix = config.namePreFix;
        } else {
            config.namePreFix = sPrefix;
        }
        // Pruning runs before open, so it works on the directory before xlog starts writing into
        // it.
        checkLogs(config);
        open(config);
    }

    /**
     * Does nothing before init. It reuses the static paths and prefix that initTraceLogger set.
     */
    public static void open() {
        LogConfig config = YLog.getLoggerConfig();
        if (config == null) {
            return;
        }
        open(config);
    }

    private static void open(final LogConfig configParams) {
        // Only logLevel and showLog come from configParams. The paths and prefix come from
        // statics, and pubKey comes from sIKLogConfig.
        if (mXlog == null) {
            mXlog = new Xlog();
        }
        try {
            // A failure here is printed and keeps the fallback path.
            Xlog.open(false, configParams.logLevel, 0, sCachePath, sLogPath, sPrefix, sIKLogConfig.pubKey);
            mXlog.setConsoleLogOpen(0L, configParams.showLog);
        } catch (Throwable e) {
            e.printStackTrace();
            // Returning here skips setLogImp, so the level methods use the fallback.
            sUseXlog = false;
            return;
        }

        // The first write goes to xlog directly, so an Error that it throws reaches the catch.
        com.tencent.mars.xlog.Log.setLogImp(mXlog);
        try {
            com.tencent.mars.xlog.Log.i(sTag, "-- " + sTag + " Logger Recorder Init --");
            // Set only when the probe write returns normally.
            sUseXlog = true;
        } catch (Error e) {
            e.printStackTrace();
        }
        // From here on, the wrapper prints and swallows anything xlog throws during later calls.
        com.tencent.mars.xlog.Log.setLogImp(new LogImp(mXlog));

    }

    public static void flush() {
        // Skipped when xlog never became active, since there is then nothing to flush.
        if (sUseXlog) {
            com.tencent.mars.xlog.Log.appenderFlushSync(true);
        }
    }

    public static void close() {
        if (sUseXlog) {
            com.tencent.mars.xlog.Log.appenderClose();
        }
    }

    public static void v(String format, Object... args) {
        v(getTag(), format, args);
    }

    /**
     * The listener receives level 0 for v, 1 for d, 2 for i, 3 for w and 4 for e. The fallback
     * ignores tag and sends no listener calls.
     */
    public static void v(String tag, String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(0, format, args);
            }
            LogRecorder.v(tag, format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(0, format, args);
            }
        } else {
            android.util.Log.v("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void verbose(String tag, String format, Object... args) {
        v(tag, format, args);
    }


    public static void d(String format, Object... args) {
        d(getTag(), format, args);
    }

    public static void d(String tag, String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(1, format, args);
            }
            LogRecorder.d(tag, format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(1, format, args);
            }
        } else {
            android.util.Log.d("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void debug(String format, Object... args) {
        d(getTag(), format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        d(tag, format, args);
    }


    public static void i(String format, Object... args) {
        i(getTag(), format, args);
    }

    public static void info(String tag, String format, Object... args) {
        i(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(2, format, args);
            }
            LogRecorder.i(tag, format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(2, format, args);
            }
        } else {
            android.util.Log.i("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        i(getTag(), format, args);
    }


    public static void w(String format, Object... args) {
        w(getTag(), format, args);
    }

    public static void w(String tag, String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(3, format, args);
            }
            LogRecorder.w(tag, format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(3, format, args);
            }
        } else {
            android.util.Log.w("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        w(getTag(), format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        w(tag, format, args);
    }

    /**
     * These Throwable overloads always write to android.util.Log and never reach xlog or the
     * listener.
     */
    public static void w(Throwable tr, String format, Object... args) {
        android.util.Log.w(getTag(), StringUtils.format(format, args), tr);
    }

    public static void e(Throwable tr, String format, Object... args) {
        android.util.Log.e(getTag(), StringUtils.format(format, args), tr);
    }


    /**
     * Calls getTag directly, which keeps the caller at stack frame 2.
     */
    public static void e(String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(4, format, args);
            }
            LogRecorder.e(getTag(), format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(4, format, args);
            }
        } else {
            android.util.Log.e("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(4, format, args);
            }
            LogRecorder.e(tag, format, args);
            if (sLogListener != null) {
                sLogListener.afterLog(4, format, args);
            }
        } else {
            android.util.Log.e("BadIKLog", StringUtils.format(format, args));
        }
    }

    public static void error(String format, Object... args) {
        e(getTag(), format, args);
    }

    public static void error(String tag, String format, Object... args) {
        e(tag, format, args);
    }

    /**
     * Deletes the oldest entries until the total size drops below maxLogSize. For example, with a
     * limit of 100 and files of 40, 40 and 70, oldest first, removing the first leaves 110, so the
     * second goes too, leaving 70.
     */
    private static void checkLogs(LogConfig config) {
        if (TextUtils.isEmpty(config.logPath)) {
            return;
        }
        File logPathDir = new File(config.logPath);
        long fileSizes = LogFileUtils.getFileSizes(logPathDir);
        // A size exactly at the limit is kept, while the loop below stops only when the size is
        // strictly under it.
        if (fileSizes <= config.maxLogSize) {
            android.util.Log.d(getTag(), "no need to clear logs");
            return;
        }
        if (!logPathDir.isDirectory()) {
            return;
        }
        File[] logFiles = logPathDir.listFiles();
        Arrays.sort(logFiles, new ComparatorByLastModified());
        int length = logFiles.length;
        if (length <= 0) {
            return;
        }
        // 从最旧的文件开始删除，直到总大小低于上限
        for (int i = 0; i < length; i++) {
            // 删除
            LogFileUtils.removeFileOrDir(logFiles[i].getAbsolutePath());
            // Recomputed from disk after each removal rather than tracked by subtraction.
            fileSizes = LogFileUtils.getFileSizes(logPathDir);
            if (fileSizes < config.maxLogSize) {
                break;
            }
        }
    }

    /**
     * Sorts oldest first. Returning the sign of the long difference, rather than casting it to
     * int, keeps far-apart timestamps from overflowing and reversing the order.
     */
    static class ComparatorByLastModified implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            long diff = (f1.lastModified() - f2.lastModified());
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(Object object) {
            return true;
        }

    }

    /**
     * With isTagWithClassName, the tag gets the class of stack frame 2, the caller of the YLog
     * method that calls getTag. That index assumes a fixed number of frames between getTag and the
     * caller, so an added wrapper layer shifts which class is named. Stacks of two or fewer frames
     * keep the plain tag.
     */
    private static String getTag() {
        if (sIKLogConfig == null) {
            return sTag;
        }
        if (sIKLogConfig.isTagWithClassName) {
            StackTraceElement[] stacks = (new Throwable()).getStackTrace();
            if (stacks.length <= 2) {
                return sTag;
            }
            return sTag + ":" + createStackElementTag(stacks[2]);
        }
        return sTag;
    }

    /**
     * Removes what ANONYMOUS_CLASS matches and keeps the text after the last dot, so com.a.Foo
     * becomes Foo. Below Android N it also cuts the tag to 23 characters, the limit enforced
     * there.
     */
    private static String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = LogConstants.ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        if (tag.length() > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    /**
     * Called only on the xlog path, around each LogRecorder write, with the level number and the
     * unformatted format and arguments.
     */
    public interface LogListener {
        void beforeLog(int level, String format, Object... args);

        void afterLog(int level, String format, Object... args);
    }
}
