// Stand-in for the map SDK wrapper: a marker icon, loaded from its drawable id when first drawn.
package com.fennovel.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MyBitmapDescriptor {
    final int mResId;
    private Drawable mDrawable;
    private boolean mLoaded;

    public MyBitmapDescriptor(int resId) {
        mResId = resId;
    }

    /** The icon, or null when the resource cannot be drawn (the marker is then a plain shape). */
    Drawable getDrawable(Context context) {
        if (!mLoaded) {
            mLoaded = true;
            try {
                mDrawable = context.getResources().getDrawable(mResId);
            } catch (Resources.NotFoundException e) {
                mDrawable = null;
            }
        }
        return mDrawable;
    }
}
