package com.util.app_utils.logger;

import java.io.File;

public final class LogFileUtils {

    private LogFileUtils() {}

    /** Bytes of a file, or of all files under a folder; 0 when missing. */
    public static long getFileSizes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSizes(child);
        }
        return size;
    }

    /** Deletes a file, or a folder with its contents. */
    public static void removeFileOrDir(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFileOrDir(child.getAbsolutePath());
            }
        }
        file.delete();
    }
}
