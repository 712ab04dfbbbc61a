// Stand-in for FTPAbortedException of the ftp4j FTP client library (replacement over Apache commons-net).
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

    public FTPAbortedException() {
        super();
    }

    public FTPAbortedException(String message) {
        super(message);
    }

    public FTPAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
}
