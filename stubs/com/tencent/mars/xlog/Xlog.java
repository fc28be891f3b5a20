// Stand-in for xlog's native writer (Tencent Mars), which no registry here serves: a small working
// replacement that appends each line to <logDir>/<prefix>.xlog, and to the console while console
// log is open.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static final String LEVELS = "VDIWEF";
    private static int sLevel;
    private static boolean sConsoleLogOpen;
    private static Writer sWriter;

    /**
     * Ignores isLoadLib, mode and pubkey: it loads no native library and appends plain,
     * unencrypted, uncompressed text to one file per prefix, where Mars's xlog writes compressed,
     * optionally encrypted, dated files.
     */
    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir, String nameprefix, String pubkey) {
        appenderCloseInternal();
        sLevel = level;
        new File(cacheDir).mkdirs();
        new File(logDir).mkdirs();
        try {
            sWriter = new FileWriter(new File(logDir, nameprefix + ".xlog"), true);
        } catch (IOException e) {
            throw new IllegalStateException("xlog open failed: " + e);
        }
    }

    private static synchronized void write(int level, String tag, int pid, long tid, String log) {
        if (level < sLevel) {
            return;
        }
        String line = String.format(Locale.US, "[%c][%s][%d, %d][%s] %s", LEVELS.charAt(level),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()), pid, tid, tag, log);
        if (sConsoleLogOpen) {
            System.out.println(line);
        }
        try {
            if (sWriter != null) {
                sWriter.write(line + "\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException("xlog write failed: " + e);
        }
    }

    private static synchronized void appenderCloseInternal() {
        try {
            if (sWriter != null) {
                sWriter.close();
            }
        } catch (IOException ignored) {
        }
        sWriter = null;
    }

    @Override
    public void logV(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(0, tag, pid, tid, log);
    }

    @Override
    public void logD(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(1, tag, pid, tid, log);
    }

    @Override
    public void logI(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(2, tag, pid, tid, log);
    }

    @Override
    public void logW(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(3, tag, pid, tid, log);
    }

    @Override
    public void logE(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(4, tag, pid, tid, log);
    }

    @Override
    public void logF(long logInstancePtr, String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(5, tag, pid, tid, log);
    }

    @Override
    public int getLogLevel(long logInstancePtr) {
        return sLevel;
    }

    @Override
    public void setAppenderMode(long logInstancePtr, int mode) {
    }

    @Override
    public long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        open(false, level, mode, cacheDir, logDir, nameprefix, "");
        return 0;
    }

    @Override
    public long getXlogInstance(String nameprefix) {
        return 0;
    }

    @Override
    public void releaseXlogInstance(String nameprefix) {
        appenderCloseInternal();
    }

    @Override
    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        open(false, level, mode, cacheDir, logDir, nameprefix, "");
    }

    @Override
    public void appenderClose() {
        appenderCloseInternal();
    }

    @Override
    public void appenderFlush(long logInstancePtr, boolean isSync) {
        try {
            synchronized (Xlog.class) {
                if (sWriter != null) {
                    sWriter.flush();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("xlog flush failed: " + e);
        }
    }

    @Override
    public void setConsoleLogOpen(long logInstancePtr, boolean isOpen) {
        sConsoleLogOpen = isOpen;
    }

    /**
     * Empty here, as is setMaxAliveTime: files are never split by size nor removed by age, unlike
     * Mars's xlog.
     */
    @Override
    public void setMaxFileSize(long logInstancePtr, long maxFileSize) {
    }

    @Override
    public void setMaxAliveTime(long logInstancePtr, long aliveSeconds) {
    }
}
