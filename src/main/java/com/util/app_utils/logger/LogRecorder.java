/*
 * Each level method formats the message with StringUtils.format and hands it to the matching xlog
 * level. A message without args is therefore written as given, and a mismatched format is logged
 * with its args appended instead of throwing.
 */
package com.util.app_utils.logger;

import com.tencent.mars.xlog.Log;
import com.util.app_utils.utils.StringUtils;

/**
 * Writes formatted lines through xlog.
 */
public final class LogRecorder {

    private LogRecorder() {}

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, StringUtils.format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, StringUtils.format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, StringUtils.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, StringUtils.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, StringUtils.format(format, args));
    }
}
