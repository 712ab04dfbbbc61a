// Stand-in for the ShareSDK share service: the SinaWeibo platform's name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
