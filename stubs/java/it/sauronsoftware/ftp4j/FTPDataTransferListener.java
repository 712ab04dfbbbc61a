// Stand-in for FTPDataTransferListener of the ftp4j FTP client library: progress of a download or upload.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    void started();

    /** Called after each block with the number of bytes it carried. */
    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
