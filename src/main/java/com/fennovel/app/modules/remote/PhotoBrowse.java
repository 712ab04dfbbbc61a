/*
 * Shows a swipeable gallery of images starting at a given index, built from either a list of URLs
 * or a single URL. A lone "url" is wrapped in a one-item list so the adapter handles both cases
 * alike. The launching intent must carry extras, since they are read without a null check.
 */
package com.fennovel.app.modules.remote;

import android.os.Bundle;
import android.widget.Gallery;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.remote.adapter.ImageAdapter;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览：左右滑动查看 "list" 中的图片，从 "position" 开始；或只看一张 "url"（file://...）
 */
@ContentView(R.layout.remote_photo_browse)
public class PhotoBrowse extends BaseActivity {

    @ViewInject(R.id.photo_gallery)
    private Gallery mGallery;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        List<String> urls = (List<String>) extras.getSerializable("list");
        if (urls == null) {
            urls = new ArrayList<String>();
            urls.add(extras.getString("url"));
        }
        mGallery.setAdapter(new ImageAdapter(this, urls, getImageLoaderHelper().getImageLoader()));
        // position defaults to 0, which is the only valid index when a single url was given.
        mGallery.setSelection(extras.getInt("position", 0));
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("album_picture_title"));
    }
}
