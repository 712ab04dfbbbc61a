package com.fennovel.app.entitys;

/**
 * 远程拍照/录像指令的结果：status 0 完成（url 为文件地址），1 等待中，2 失败
 */
public class ResultBean {
    public int status;
    public String url;
    public String createAt;
}
