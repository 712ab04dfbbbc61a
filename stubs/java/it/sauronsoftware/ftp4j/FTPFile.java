// Stand-in for FTPFile of the ftp4j FTP client library: one entry of a directory listing.
package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * FTPFile of ftp4j also carries a link target through getLink and setLink; this one has no link
 * field.
 */
public class FTPFile {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    private String name;
    private long size = -1;
    private Date modifiedDate;
    private int type = TYPE_FILE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "FTPFile [name=" + name + ", type=" + type + ", size=" + size + ", modifiedDate=" + modifiedDate + "]";
    }
}
