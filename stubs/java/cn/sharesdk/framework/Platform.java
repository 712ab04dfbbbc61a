// Stand-in for the ShareSDK share service (plain stand-in: no platform is reachable, nothing leaves the machine).
package cn.sharesdk.framework;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Sharing is not available here: the listener gets onError. */
    public void share(ShareParams params) {
        if (listener != null) {
            // Unlike ShareSDK, which sends the content to the platform, this stub ignores the
            // params and reports an error on every call.
            listener.onError(this, ACTION_SHARE,
                    new Throwable("sharing to " + name + " is not available here"));
        }
    }

    public static class ShareParams {
        private String url;
        private String titleUrl;
        private String title;
        private String text;
        private String imagePath;
        private int shareType;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
