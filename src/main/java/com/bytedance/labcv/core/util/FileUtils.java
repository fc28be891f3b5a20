/*
 * Provides static helpers to empty a directory recursively and to copy an asset file or asset tree
 * onto the file system.
 */
package com.bytedance.labcv.core.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** 删除目录下的所有内容，目录不存在时什么也不做 */
    public static void clearDir(File dir) {
        // listFiles returns null when dir does not exist or is not a directory, which makes this a
        // no-op.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Contents are cleared first, so the delete below is called on an empty directory.
                clearDir(file);
            }
            file.delete();
        }
    }

    /** 把 assets 下的 path（文件或目录，递归）拷贝到 dstDir/path */
    public static void copyAssets(AssetManager assets, String path, String dstDir) throws IOException {
        String[] children = assets.list(path);
        // An asset path with no children is treated as a file and opened.
        if (children == null || children.length == 0) {
            File dst = new File(dstDir, path);
            // The parent directories are created first, so the FileOutputStream can create the
            // target file.
            dst.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return;
        }
        for (String child : children) {
            // The relative path grows with each level, so asset a containing b.txt is copied to
            // dstDir/a/b.txt, mirroring the tree.
            copyAssets(assets, path + "/" + child, dstDir);
        }
    }
}
