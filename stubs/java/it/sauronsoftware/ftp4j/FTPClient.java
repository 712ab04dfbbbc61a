// Stand-in for FTPClient of the ftp4j FTP client library: a small working replacement that does the FTP work with Apache commons-net.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FTPClient {

    private static final int BUFFER_SIZE = 8192;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    // The data stream of the transfer in progress, closed by abortCurrentDataTransfer.
    private volatile Closeable currentTransfer;
    private volatile boolean aborted;

    public FTPClient() {
        ftp.setControlEncoding("UTF-8");
    }

    public String[] connect(String host, int port)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected to " + host + " on port " + port);
        }
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            closeQuietly();
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
        int code = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(code)) {
            String msg = ftp.getReplyString();
            closeQuietly();
            throw new FTPException(code, msg);
        }
        return ftp.getReplyStrings();
    }

    public void login(String username, String password)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (!ftp.login(username, password)) {
                throw negativeReply();
            }
            // Every transfer here is binary, unlike ftp4j, whose default automatic type sends
            // files with textual extensions in ASCII.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    /** Ends the session with REIN; the connection stays open for disconnect. */
    public void logout() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (!FTPReply.isPositiveCompletion(ftp.rein())) {
                throw negativeReply();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    public void disconnect(boolean sendQuitCommand)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (sendQuitCommand) {
                int code = ftp.quit();
                if (!FTPReply.isPositiveCompletion(code)) {
                    throw negativeReply();
                }
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        } finally {
            closeQuietly();
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void changeDirectory(String path)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (!ftp.changeWorkingDirectory(path)) {
                throw negativeReply();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            String dir = ftp.printWorkingDirectory();
            if (dir == null) {
                throw negativeReply();
            }
            return dir;
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (!ftp.deleteFile(path)) {
                throw negativeReply();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    public void deleteDirectory(String path)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (!ftp.removeDirectory(path)) {
                throw negativeReply();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        }
    }

    /** Lists the current directory. */
    public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException, FTPListParseException {
        checkConnected();
        org.apache.commons.net.ftp.FTPFile[] entries;
        try {
            entries = ftp.listFiles();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        } catch (FTPConnectionClosedException e) {
            throw e;
        } catch (IOException e) {
            throw new FTPDataTransferException(e.getMessage(), e);
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw negativeReply();
        }
        List<FTPFile> result = new ArrayList<FTPFile>();
        for (org.apache.commons.net.ftp.FTPFile e : entries) {
            if (e == null || !e.isValid()) {
                throw new FTPListParseException("Unparsable list entry: " + (e == null ? null : e.getRawListing()));
            }
            String name = e.getName();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            FTPFile f = new FTPFile();
            f.setName(name);
            f.setSize(e.getSize());
            Calendar ts = e.getTimestamp();
            f.setModifiedDate(ts == null ? null : ts.getTime());
            f.setType(e.isDirectory() ? FTPFile.TYPE_DIRECTORY : e.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE);
            result.add(f);
        }
        return result.toArray(new FTPFile[result.size()]);
    }

    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
            throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        download(remoteFileName, localFile, 0, listener);
    }

    /** Downloads to localFile, resuming at restartAt (the bytes already in localFile are kept). */
    public void download(String remoteFileName, File localFile, long restartAt, FTPDataTransferListener listener)
            throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        checkConnected();
        OutputStream out = new FileOutputStream(localFile, restartAt > 0);
        try {
            ftp.setRestartOffset(Math.max(0, restartAt));
            InputStream in = ftp.retrieveFileStream(remoteFileName);
            if (in == null) {
                throw negativeReply();
            }
            transfer(in, out, in, listener);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        } finally {
            ftp.setRestartOffset(0);
            out.close();
        }
    }

    /** Uploads file into the current directory under its own name. */
    public void upload(File file, FTPDataTransferListener listener)
            throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        checkConnected();
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                throw negativeReply();
            }
            transfer(in, out, out, listener);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /**
     * Stops the transfer in progress by closing its data connection; the transferring thread then reads the
     * server's reply and throws FTPAbortedException. No ABOR is sent on the control connection, which that thread owns.
     */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
        // sendAbortCommand is ignored here. No ABOR goes out even when it is true, unlike ftp4j,
        // which sends ABOR on the control connection in that case.
        Closeable c = currentTransfer;
        if (c != null) {
            aborted = true;
            c.close();
        }
    }

    // Copies in to out in blocks, reporting each to the listener; dataStream is the data connection's side.
    private void transfer(InputStream in, OutputStream out, Closeable dataStream, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        aborted = false;
        currentTransfer = dataStream;
        if (listener != null) {
            listener.started();
        }
        IOException failure = null;
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while (!aborted && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (listener != null) {
                    listener.transferred(n);
                }
            }
            out.flush();
        } catch (IOException e) {
            failure = e;
        } finally {
            currentTransfer = null;
            try {
                dataStream.close();
            } catch (IOException ignored) {
            }
        }
        boolean replyOk;
        try {
            replyOk = ftp.completePendingCommand();
        } catch (MalformedServerReplyException e) {
            fail(listener);
            throw new FTPIllegalReplyException(e.getMessage(), e);
        } catch (IOException e) {
            fail(listener);
            throw e;
        }
        if (aborted) {
            aborted = false;
            if (listener != null) {
                listener.aborted();
            }
            throw new FTPAbortedException();
        }
        if (failure != null) {
            fail(listener);
            throw new FTPDataTransferException(failure.getMessage(), failure);
        }
        if (!replyOk) {
            fail(listener);
            throw negativeReply();
        }
        if (listener != null) {
            listener.completed();
        }
    }

    private static void fail(FTPDataTransferListener listener) {
        if (listener != null) {
            listener.failed();
        }
    }

    private FTPException negativeReply() {
        String reply = ftp.getReplyString();
        return new FTPException(ftp.getReplyCode(), reply == null ? "" : reply.trim());
    }

    private void checkConnected() {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void closeQuietly() {
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
        }
    }
}
