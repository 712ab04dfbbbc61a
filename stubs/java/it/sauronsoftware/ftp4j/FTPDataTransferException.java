// Stand-in for FTPDataTransferException of the ftp4j FTP client library (replacement over Apache commons-net).
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

    public FTPDataTransferException() {
        super();
    }

    public FTPDataTransferException(String message) {
        super(message);
    }

    public FTPDataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
