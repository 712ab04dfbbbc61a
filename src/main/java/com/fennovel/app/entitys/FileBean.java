/*
 * Pairs a recorder file's absolute path and its ftp4j FTPFile details with the row's expanded
 * flag.
 */
package com.fennovel.app.entitys;

import it.sauronsoftware.ftp4j.FTPFile;

/**
 * 记录仪FTP上的文件
 */
public class FileBean {
	/** 记录仪上的绝对路径 */
	public String absPath;
	public FTPFile fileInfo;
	/** 列表中是否展开操作栏 */
	public boolean isopen;
}
