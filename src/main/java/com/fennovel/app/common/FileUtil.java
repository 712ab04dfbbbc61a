/*
 * File helpers: resolve the app's files root (external if available, else internal), delete
 * recursively, test existence, strip an extension, build cache names, and compute an MD5 hex
 * digest.
 */
package com.fennovel.app.common;

import com.fennovel.app.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件工具
 */
public class FileUtil {
    public static String getExternalAppFilesPath() {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File dir = MainApplication.getInstance().getExternalFilesDir(null);
        if (dir == null) {
            dir = MainApplication.getInstance().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** 删除文件或整个目录 */
    public static void deleteFile(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /** 去掉扩展名的文件路径 */
    public static String datBase(String path) {
        return path.lastIndexOf(".") >= 0 ? path.substring(0, path.lastIndexOf(".")) : path;
    }

    /** 由创建时间和地址生成本地文件名 */
    public static String getCacheFileName(String createAt, String url, String suffix) {
        // Example: createAt "1-2 3", url "a/clip.mp4" and suffix ".jpg" give "123_clip.jpg". dot >
        // 0 keeps a leading-dot name such as ".x" whole.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return createAt.replaceAll("[^0-9]", "") + "_" + name + suffix;
    }

    public static String getFileMD5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // %032x keeps leading zeros so the result is always 32 hex characters; any failure
            // yields null.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }
}
