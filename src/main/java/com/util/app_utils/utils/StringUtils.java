package com.util.app_utils.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class StringUtils {

    private StringUtils() {}

    /**
     * Without args the format is returned as it is, so a bare message may hold '%'. A format that
     * does not match its args gives the format text followed by the args instead of throwing.
     */
    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
