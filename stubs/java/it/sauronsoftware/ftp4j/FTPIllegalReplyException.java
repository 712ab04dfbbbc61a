// Stand-in for FTPIllegalReplyException of the ftp4j FTP client library (replacement over Apache commons-net).
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    public FTPIllegalReplyException() {
        super();
    }

    public FTPIllegalReplyException(String message) {
        super(message);
    }

    public FTPIllegalReplyException(String message, Throwable cause) {
        super(message, cause);
    }
}
