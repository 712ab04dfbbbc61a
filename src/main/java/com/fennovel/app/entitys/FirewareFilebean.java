/*
 * A local firmware file with its absolute path, its File handle and the row's expanded flag.
 */
package com.fennovel.app.entitys;

import java.io.File;

/**
 * 本地固件升级文件
 */
public class FirewareFilebean {
	public String absPath;
	public File file;
	public boolean isopen;
}
