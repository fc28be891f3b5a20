package com.util.app_utils.logger;

import com.tencent.mars.xlog.Log;

/**
 * Forwards every Log.LogImp call to the wrapped implementation and catches any Throwable,
 * including Errors from native code. A logging failure only prints a stack trace and never reaches
 * the caller.
 */
public class LogImp implements Log.LogImp {

    private final Log.LogImp logDelegate;

    /**
     * The delegate is not checked. A null one makes each call throw a NullPointerException, which
     * the catch blocks swallow.
     */
    public LogImp(Log.LogImp impl) {
        this.logDelegate = impl;
    }

    @Override
    public void logV(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logV(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logI(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logI(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logD(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logD(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logW(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logW(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logE(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logE(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void logF(long l, String s, String s1, String s2, int i, int i1, long l1, long l2, String s3) {
        try {
            logDelegate.logF(l,s,s1,s2,i,i1,l1,l2,s3);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public int getLogLevel(long l) {
        try {
            return logDelegate.getLogLevel(l);
        }catch (Throwable e){
            e.printStackTrace();
        }
        // This is reached only when the delegate threw; 6 is returned in its place.
        return 6;
    }

    @Override
    public void setAppenderMode(long l, int i) {
        try {
            logDelegate.setAppenderMode(l,i);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public long openLogInstance(int i, int i1, String s, String s1, String s2, int i2) {
        // Stays 0 when the delegate throws, so callers get 0 instead of an exception.
        long result = 0;
        try {
            result = logDelegate.openLogInstance(i,i1,s,s1,s2,i2);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public long getXlogInstance(String s) {
        // Same fallback as openLogInstance: 0 is returned when the lookup throws.
        long result = 0;
        try {
            result = logDelegate.getXlogInstance(s);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void releaseXlogInstance(String s) {
        try {
            logDelegate.releaseXlogInstance(s);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderOpen(int i, int i1, String s, String s1, String s2, int i2) {
        try {
            logDelegate.appenderOpen(i,i1,s,s1,s2,i2);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderClose() {
        try {
            logDelegate.appenderClose();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void appenderFlush(long l, boolean b) {
        try {
            logDelegate.appenderFlush(l,b);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setConsoleLogOpen(long l, boolean b) {
        try {
            logDelegate.setConsoleLogOpen(l,b);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxFileSize(long l, long l1) {
        try {
            logDelegate.setMaxFileSize(l,l1);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMaxAliveTime(long l, long l1) {
        try {
            logDelegate.setMaxAliveTime(l,l1);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
