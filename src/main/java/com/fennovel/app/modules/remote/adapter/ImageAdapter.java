/*
 * Supplies a BaseAdapter over a list of image URLs, loading each one into its own ImageView
 * through Universal Image Loader. The count is 0 when the list is null, and each item's id is
 * simply its position. Each view is disabled until its image has loaded.
 */
package com.fennovel.app.modules.remote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fennovel.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	Context			mContext	= null;
	List<String>	mUrls		= null;
	ImageLoader		mImageLoader = null;
	public ImageAdapter(Context context, List<String> urls, ImageLoader imageLoader) {
		mContext = context;
		mUrls = urls;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so getItem is not reached for it.
		return mUrls == null ? 0 : mUrls.size();
	}

	@Override
	public String getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates a new view for every call and ignores convertView, so views are never reused.
		ImageView iv = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.remote_browser_photo_item, null);
		String url = getItem(position);
		// Stays disabled if loading fails or is cancelled, because only onLoadingComplete enables
		// it.
		iv.setEnabled(false);
		mImageLoader.displayImage(url, iv,  new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The view given to the listener is the ImageView passed to displayImage above.
				view.setEnabled(true);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		return iv;
	}

}
