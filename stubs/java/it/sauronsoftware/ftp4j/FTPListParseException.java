// Stand-in for FTPListParseException of the ftp4j FTP client library (replacement over Apache commons-net).
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

    public FTPListParseException() {
        super();
    }

    public FTPListParseException(String message) {
        super(message);
    }

    public FTPListParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
