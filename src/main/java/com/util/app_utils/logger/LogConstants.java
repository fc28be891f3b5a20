package com.util.app_utils.logger;

import java.util.regex.Pattern;

public final class LogConstants {
    /** xlog's native libraries, in load order. */
    public static final String[] sLibsName = {"c++_shared", "marsxlog"};

    /** An anonymous class suffix such as "$1". */
    public static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    private LogConstants() {}
}
