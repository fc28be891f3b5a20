/*
 * Wraps another xlog Log.LogImp and forwards every call to it with the same arguments, catching
 * any Throwable, Errors included, and printing its stack trace instead of letting it propagate.
 * Methods that return a value fall back when the delegate throws: getLogLevel returns 6, and
 * openLogInstance and getXlogInstance return 0. YLog installs this wrapper around its Xlog after a
 * first probe write, so later failures inside xlog cannot reach the code that is logging.
 */
package com.util.app_utils.logger;

import com.tencent.mars.xlog.Log;

public class LogImp implements Log.LogImp {

    /**
     * Every method calls this delegate; it is final and fixed when the object is built.
     */
    private final Log.LogImp logDelegate;

    /**
     * No null check is made; with a null delegate each call throws a NullPointerException, which
     * the catch prints and swallows.
     */
    public LogImp(Log.LogImp impl) {
        this.logDelegate = impl;
    }

    @Override
    public void logV(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        // Catching Throwable rather than Exception also absorbs Errors, so a failing write never
        // interrupts the caller. The other level methods follow the same pattern.
        try {
            logDelegate.logV(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logI(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            logDelegate.logI(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logD(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            logDelegate.logD(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logW(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            logDelegate.logW(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logE(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            logDelegate.logE(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logF(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            logDelegate.logF(logInstancePtr, tag, filename, funcname, line, pid, tid, maintid, log);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public int getLogLevel(long logInstancePtr) {
        try {
            return logDelegate.getLogLevel(logInstancePtr);
        }catch (Throwable e){
            e.printStackTrace();
        }
        // Reached only when the delegate threw, because a successful call has already returned at
        // the line above.
        return 6;
    }

    @Override
    public void setAppenderMode(long logInstancePtr, int mode) {
        try {
            logDelegate.setAppenderMode(logInstancePtr, mode);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        // Starting at 0 means a failed open returns 0 instead of throwing, so callers must check
        // the value to tell the two cases apart.
        long result = 0;
        try {
            result = logDelegate.openLogInstance(level, mode, cacheDir, logDir, nameprefix, cacheDays);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public long getXlogInstance(String nameprefix) {
        // Same fallback as openLogInstance: 0 is returned when the lookup throws.
        long result = 0;
        try {
            result = logDelegate.getXlogInstance(nameprefix);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void releaseXlogInstance(String nameprefix) {
        try {
            logDelegate.releaseXlogInstance(nameprefix);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        try {
            logDelegate.appenderOpen(level, mode, cacheDir, logDir, nameprefix, cacheDays);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderClose() {
        try {
            // A failure while closing is printed and ignored, so the caller cannot tell whether
            // the appender actually closed.
            logDelegate.appenderClose();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderFlush(long logInstancePtr, boolean isSync) {
        try {
            logDelegate.appenderFlush(logInstancePtr, isSync);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setConsoleLogOpen(long logInstancePtr, boolean isOpen) {
        try {
            logDelegate.setConsoleLogOpen(logInstancePtr, isOpen);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxFileSize(long logInstancePtr, long maxFileSize) {
        try {
            logDelegate.setMaxFileSize(logInstancePtr, maxFileSize);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxAliveTime(long logInstancePtr, long aliveSeconds) {
        try {
            // As with every setter here, a delegate failure leaves the setting as it was and gives
            // the caller no signal.
            logDelegate.setMaxAliveTime(logInstancePtr, aliveSeconds);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
