/*
 * Sums a folder's bytes recursively and formats a byte count as a two-decimal string in the
 * largest fitting unit from KB to TB.
 */
package com.fennovel.app.common;

import java.io.File;
import java.math.BigDecimal;

/**
 * 文件夹大小及其显示文字
 */
public class FileSizeUtil2 {

    /** 文件夹内所有文件的字节数 */
    public static long getFolderSize(File file) throws Exception {
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, and then the entry's
        // own length is used.
        if (files == null) {
            return file.length();
        }
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    /** 如 "0.00KB"、"1.50MB"、"2.00GB"，保留两位小数 */
    public static String getFormatSize(double size) {
        double kb = size / 1024;
        String[] units = {"KB", "MB", "GB", "TB"};
        int i = 0;
        // Example: 1572864 bytes is 1536 KB, which divides once to 1.5, giving "1.50MB". Values
        // past TB stay in TB because the loop stops at the last unit.
        while (kb >= 1024 && i < units.length - 1) {
            kb /= 1024;
            i++;
        }
        return new BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[i];
    }
}
