// Stand-in for xlog's Java API (Tencent Mars), which no registry here serves: the members the
// project calls, forwarding each line to the installed LogImp.
package com.tencent.mars.xlog;

public class Log {

    public interface LogImp {
        void logV(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logI(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logD(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logW(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logE(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        void logF(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log);

        int getLogLevel(long logInstancePtr);

        void setAppenderMode(long logInstancePtr, int mode);

        long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays);

        long getXlogInstance(String nameprefix);

        void releaseXlogInstance(String nameprefix);

        void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays);

        void appenderClose();

        void appenderFlush(long logInstancePtr, boolean isSync);

        void setConsoleLogOpen(long logInstancePtr, boolean isOpen);

        void setMaxFileSize(long logInstancePtr, long maxFileSize);

        void setMaxAliveTime(long logInstancePtr, long aliveSeconds);
    }

    /**
     * Starts null, so lines logged before setLogImp are dropped; Mars's Log starts with a built-in
     * implementation that writes to logcat.
     */
    private static LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    private static long tid() {
        return Thread.currentThread().getId();
    }

    public static void v(String tag, String msg) {
        // Passes 0 as maintid, where Mars passes the main looper thread's id.
        if (logImp != null) logImp.logV(0, tag, "", "", 0, android.os.Process.myPid(), tid(), 0, msg);
    }

    public static void d(String tag, String msg) {
        if (logImp != null) logImp.logD(0, tag, "", "", 0, android.os.Process.myPid(), tid(), 0, msg);
    }

    public static void i(String tag, String msg) {
        if (logImp != null) logImp.logI(0, tag, "", "", 0, android.os.Process.myPid(), tid(), 0, msg);
    }

    public static void w(String tag, String msg) {
        if (logImp != null) logImp.logW(0, tag, "", "", 0, android.os.Process.myPid(), tid(), 0, msg);
    }

    public static void e(String tag, String msg) {
        if (logImp != null) logImp.logE(0, tag, "", "", 0, android.os.Process.myPid(), tid(), 0, msg);
    }

    public static void appenderFlushSync(boolean isSync) {
        if (logImp != null) logImp.appenderFlush(0, isSync);
    }

    public static void appenderClose() {
        if (logImp != null) logImp.appenderClose();
    }
}
