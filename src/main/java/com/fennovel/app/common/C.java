/*
 * Holds the app's storage directory paths, built under the external app files folder.
 */
package com.fennovel.app.common;

import java.io.File;

/**
 * 应用常量
 */
public class C {
    /** 应用目录 */
    public static class invariant {
        /**
         * Computed when the nested class is first loaded, which needs MainApplication's instance
         * to be set. Each path ends with a separator, so file names can be appended directly.
         */
        public static final String DOWNLOAD_DIR = FileUtil.getExternalAppFilesPath() + File.separator + "download" + File.separator;
        public static final String PICTURE_DIR = DOWNLOAD_DIR + "picture" + File.separator;
        public static final String VIDEO_DIR = DOWNLOAD_DIR + "video" + File.separator;
        public static final String FTP_DIR = DOWNLOAD_DIR + "ftp" + File.separator;
    }
}
