package com.util.app_utils.logger;

/**
 * YLog's settings. Empty names and paths get their defaults in YLog.init, which writes them back
 * here.
 */
public class LogConfig {
    public String bizName = "";
    public String logPath = "";
    public String cachePath = "";
    public String namePreFix = "";
    public String pubKey = "";
    /** xlog's level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. */
    public int logLevel = 0;
    public boolean showLog = false;
    /** Bytes kept in logPath; older files are removed past it. */
    public long maxLogSize = 50L * 1024 * 1024;
    public boolean isTagWithClassName = false;
}
