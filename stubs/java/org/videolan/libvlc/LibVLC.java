// Stand-in for LibVLC of the libVLC video player (native code, not rebuilt): holds the options; players made from it render nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context == null ? null : context.getApplicationContext();
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }
}
