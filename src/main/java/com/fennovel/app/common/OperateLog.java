/*
 * Routes tagged log lines either to a rolling log4j file or to Android logcat, depending on the
 * public isSave switch. The first file write configures log4j once through LogConfigurator, so
 * setCacheFolderName and setCacheFileName only change the file if they are called before the first
 * i, d or e call. One Logger is cached and replaced whenever a call brings a different tag.
 * Failures while configuring or logging are swallowed, so a logging call never throws to its
 * caller.
 */
package com.fennovel.app.common;

import android.annotation.SuppressLint;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressLint("SimpleDateFormat")
public class OperateLog {

    /**
     * Gates i and d only; e ignores it.
     */
    private static boolean DEBUG = true;
    public static boolean isSave = true;
    private static Logger gLogger;
    private static boolean isFirstRun = true;

    private static String cacheFolderPath = "";
    private static String cacheFilePath = "OperateLog.txt";


    /**
     * An empty name is ignored and the previous one stays; a null name throws NullPointerException
     * from equals.
     */
    public static void setCacheFileName(String fileName) {
        if (fileName.equals(""))
            return;
        cacheFilePath = fileName;
    }

    /**
     * Builds an absolute folder path that ends in a separator, so the file name can be appended to
     * it directly.
     */
    public static void setCacheFolderName(String folderName) {
        cacheFolderPath = FileUtil.getExternalAppFilesPath() + File.separator + folderName + File.separator;
    }

    private static Logger getLoger(String tag) {
        try {
            // If anything here throws, the flag stays true, this call returns null, and the next
            // call tries the configuration again.
            if (isFirstRun) {
                final LogConfigurator logConfigurator = new LogConfigurator();
                String log_path = FileUtil.getExternalAppFilesPath() + File.separator + "CarMatrixLog" + File.separator;
                // An empty folder falls back to a default folder under the external app files
                // path.
                if (cacheFolderPath.equals("")) {
                    logConfigurator.setFileName(log_path + cacheFilePath);
                } else {
                    logConfigurator.setFileName(cacheFolderPath + cacheFilePath);
                }
                logConfigurator.setRootLevel(Level.DEBUG);
                logConfigurator.setLevel("org.apache", Level.ERROR);
                logConfigurator.setMaxFileSize(1024 * 1024 * 10); // 文件大小最大10M
                logConfigurator.setMaxBackupSize(10);// 文件最多只保留最新的十个
                logConfigurator.configure();
                isFirstRun = false;
            }
        } catch (Exception e) {
            return null;
        }
        if (gLogger == null) {
            gLogger = Logger.getLogger(tag);
        }
        if (gLogger != null) {
            // log4j hands back the same Logger for a given name, so switching tags costs only a
            // lookup.
            if (!tag.equals(gLogger.getName())) {
                gLogger = Logger.getLogger(tag);
            }
        }
        return gLogger;
    }

    // ========================================info=================================================================
    public static void i(String sTag, String text) {
        try {
            if (DEBUG) {
                if (isSave) {
                    // getLoger runs twice per call: once for the null check and once to log.
                    if (sTag != null && getLoger(sTag) != null && text != null)
                        getLoger(sTag).info(text);
                } else {
                    Log.i(sTag, text);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * debug信息
     *
     * @param sTag
     * @param text
     */
    public static void d(String sTag, String text) {
        try {
            if (DEBUG) {
                if (isSave) {
                    if (sTag != null && getLoger(sTag) != null && text != null)
                        getLoger(sTag).debug(text);
                } else {
                    Log.d(sTag, text);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * error信息
     *
     * @param sTag
     * @param text
     */
    public static void e(String sTag, String text) {
        try {
            if (isSave) {
                if (sTag != null && getLoger(sTag) != null && text != null)
                    getLoger(sTag).error(text);
            } else {
                Log.e(sTag, text);
            }
        } catch (Exception e) {

        }
    }

}
