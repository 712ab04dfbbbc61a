/*
 * Wraps ftp4j FTPClient calls against a server whose host and ports sit in mutable static fields.
 * A caller gets a connected, logged-in client from getFTPClientInstance, or from getFtpClient
 * followed by connectFtp and loginFtp. It then uses the directory, listing and delete helpers and
 * finishes with logout, which disconnects even when logout fails. Most helpers catch ftp4j
 * failures, print them and return false, null or a default path instead of throwing, so callers
 * must check what comes back. The client object belongs to the caller, and this class keeps no
 * per-connection state.
 */
package com.fennovel.app.modules.misc.sync;

import com.fennovel.app.common.OperateLog;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class FTPManager {

    public static int FIRPORT = 0;
    /**
     * Host read by connectFtp and getRtspUrlPrefix at call time, so it must be set before either
     * is used.
     */
    public static String SERVER = "";
    public static String PHOTO_DIRS = "";
    public static String VIDEO_DIRS = "";
    /**
     * FTP control port that the one-argument connectFtp passes to ftp4j.
     */
    public static int PORT = 10011;
    /**
     * Used only to build the stream URL prefix in getRtspUrlPrefix.
     */
    public static int RTSP_PORT = 8091;

    /**
     * Fixed credentials used by getFTPClientInstance and by the one-argument loginFtp.
     */
    public final static String USER1 = "admin";
    public final static String PWD1 = "admin";
    private static FTPManager instance;

    private FTPManager() {
    }

    /**
     * Creates the shared instance lazily on the first call and returns the same object afterwards.
     */
    public static FTPManager getInstance() {
        if (instance == null) {
            instance = new FTPManager();
        }
        return instance;
    }

    /**
     * Returns a new, unconnected client on every call, and the caller must connect and log in
     * before using it.
     */
    public FTPClient getFtpClient() {
        return (new FTPClient());
    }

    /**
     * If the connect fails, connectFtp has already logged it and the failure is turned into a
     * generic Exception here. A login failure propagates from ftp4j unchanged. The caller must
     * pass the returned client to logout when done.
     */
    public static FTPClient getFTPClientInstance() throws Exception {
        FTPClient ftp = new FTPClient();
            if (FTPManager.connectFtp(ftp)) {
                ftp.login(USER1, PWD1);
            } else {
                throw new Exception("ftp 连接失败");
            }
        return ftp;
    }

    /**
     * A null client does nothing. If logout throws, the exception is rethrown, but the finally
     * block still disconnects a connected client, so the socket is closed either way.
     */
    public void logout(FTPClient client) throws Exception {
        try {
            if (null != client) {
                client.logout();
            }
        }catch(Exception e){
          throw e;
        } finally {
            if (client != null) {
                if (client.isConnected()) {
                    client.disconnect(true);
                }
            }
        }
    }


    /**
     * Unlike changeDirectory, failures here are only printed and the caller gets no signal.
     */
    public void changeDir(FTPClient ftpClient, String dir) {
        try {
            ftpClient.changeDirectory(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last path segment and keeps anything after it. Example: "/a/b/c" has last
     * segment "c", and lastIndexOf("/c") is 4, giving "/a/b". For "/a/b/", the last segment is "b"
     * and the result is "/a/", because the trailing slash is kept. A name with no slash, such as
     * "abc", comes back unchanged because the search for "/abc" yields -1.
     */
    public String getParentDir(String pathName) {
        String parentDir = "";
        String[] tem = pathName.split("/");
        int idx = pathName.lastIndexOf("/" + tem[tem.length - 1]);
        parentDir = idx < 0 ? pathName : pathName.substring(0, idx) + pathName.substring(idx + tem[tem.length - 1].length() + 1);
        return parentDir;
    }

    /**
     * Reads the static SERVER and PORT as they are at the moment of the call.
     */
    public static boolean connectFtp(FTPClient ftpClient) {
        return connectFtp(ftpClient, SERVER, PORT);
    }

    /**
     * Returns true only when connect returns without throwing, because the flag is set after that
     * call and every catch branch returns false. The digit after the prefix identifies the
     * outcome: 1 is success and 2 to 6 are the catch branches in order. Both loggers record it,
     * and the log4j one logs at error level even on success.
     */
    private static boolean connectFtp(FTPClient ftpClient, String host, int port) {
        boolean trueorfalse = false;
        try {
            ftpClient.connect(host, port);
            trueorfalse = true;
            OperateLog.i("ftp", "连接ftp" + "1" + "true" + "host=" + host + "port=" + port);
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "1" + "true" + "host=" + host + "port=" + port);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            OperateLog.i("ftp", "连接ftp" + "2" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "2" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            OperateLog.i("ftp", "连接ftp" + "3" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "3" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
            OperateLog.i("ftp", "连接ftp" + "4" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "4" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
        } catch (FTPException e) {
            e.printStackTrace();
            OperateLog.i("ftp", "连接ftp" + "5" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "5" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            OperateLog.i("ftp", "连接ftp" + "6" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
            Logger.getLogger(String.valueOf(FTPManager.class)).error("连接ftp" + "6" + trueorfalse + "host=" + host + "port=" + port + "**" + e.getMessage());
        }
        return trueorfalse;
    }


    /**
     * Falls back to "/" when the server query fails, so a failure looks the same as being at the
     * root.
     */
    public String currentDir(FTPClient ftpClient) {
        String currentDir = "/";
        try {
            currentDir = ftpClient.currentDirectory();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
        return currentDir;
    }

    /**
     * Works like currentDir but takes the fallback from the caller, and a null fallback becomes
     * "/".
     */
    public String currentDirToLun(FTPClient ftpClient, String curdir) {
        if (curdir == null)
            curdir = "/";
        String currentDir = curdir;
        try {
            currentDir = ftpClient.currentDirectory();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }


        return currentDir;
    }

    /**
     * Returns true only if login completes. Every failure is printed and turned into false.
     */
    private boolean loginFtp(FTPClient ftpClient, String uName, String uPassword) {
        boolean trueorfalse = false;
        try {
            ftpClient.login(uName, uPassword);
            trueorfalse = true;
            OperateLog.i("ftp", "loginFtp" + "true" + "name=" + uName);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trueorfalse;
    }

    public boolean loginFtp(FTPClient ftpClient) {
        return loginFtp(ftpClient, USER1, PWD1);
    }

    /**
     * Returns true only if the server accepted the change, and any ftp4j failure yields false.
     */
    public boolean changeDirectory(FTPClient ftpClient, String ftpDir) {
        try {
            ftpClient.changeDirectory(ftpDir);
            return true;

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteDirOrFile(FTPClient ftpClient, String ftpDirFile, int DirFlag) {
        return delete(ftpClient, ftpDirFile, DirFlag);
    }

    /**
     * DirFlag 1 removes a directory, and every other value, including 0, removes a file. On
     * failure it returns false instead of throwing.
     */
    private boolean delete(FTPClient ftpClient, String dirFile, int DirFlag) {
        try {
            if (DirFlag == 1) {
                ftpClient.deleteDirectory(dirFile);
            } else {
                ftpClient.deleteFile(dirFile);
            }
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists the client's current directory, so change directory first. When any of the caught
     * failures occurs it returns null, not an empty array.
     */
    public FTPFile[] listFiles(FTPClient ftpClient) {
        FTPFile[] fList = null;
        try {
            fList = ftpClient.list();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        } catch (FTPDataTransferException e) {
            e.printStackTrace();
        } catch (FTPAbortedException e) {
            e.printStackTrace();
        } catch (FTPListParseException e) {
            e.printStackTrace();
        }
        return fList;
    }


    public String getRtspUrlPrefix() {
        return "rtsp://" + SERVER + ":" + RTSP_PORT + "/";
    }

    public boolean isDirExist(FTPClient ftpClient, String dir) {
        return true;
    }


}
