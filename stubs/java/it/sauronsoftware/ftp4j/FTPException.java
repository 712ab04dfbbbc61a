// Stand-in for FTPException of the ftp4j FTP client library (replacement over Apache commons-net): a negative server reply.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [code=" + code + ", message= " + getMessage() + "]";
    }
}
