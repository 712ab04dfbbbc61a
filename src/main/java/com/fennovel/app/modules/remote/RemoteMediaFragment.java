/*
 * Menu screen of the remote media center with two buttons: one pushes LocalMediaLibraryFragment
 * and the other pushes MediaSync onto the main activity's fragment stack. The layout is picked
 * from the FLAG language code stored through SPUtil, and both button labels come from
 * mLanguageUtil after view injection.
 */
package com.fennovel.app.modules.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.BaseFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 远程多媒体中心
 */
public class RemoteMediaFragment extends BaseFragment {

	@ViewInject(R.id.btn_locat)
	Button btn_locat;
	@ViewInject(R.id.btn_remote)
	Button btn_remote;

	@Override
	public void initNavigationBar() {
		getNavigation().setShowMenuButton(true);
		getNavigation().setNavTitle(mLanguageUtil.getString("left_media_center"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The codes ar, fa and iw pick remote_media_fragment2; any other stored value, or none,
		// picks remote_media_fragment.
		View view;
		// 从右到左书写的语言使用另一套布局
		if (new SPUtil(getActivity()).getString("FLAG", "").equals("ar") || new SPUtil(getActivity()).getString("FLAG", "").equals("fa")
				|| new SPUtil(getActivity()).getString("FLAG", "").equals("iw")){
			view  = inflater.inflate(R.layout.remote_media_fragment2, null);
		}else{
			view  = inflater.inflate(R.layout.remote_media_fragment, null);
		}

		// Injection must come before setText, since it is what fills btn_locat and btn_remote.
		ViewUtils.inject(this, view);
		btn_locat.setText(mLanguageUtil.getString("remote_sync_sync_Local_media_library"));
		btn_remote.setText(mLanguageUtil.getString("remote_sync_sync_media_library"));
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@OnClick({ R.id.btn_locat,R.id.btn_remote })
	public void onClick(View view) {
		BaseFragment fragment;
		// Each click creates a new fragment instance, so repeated taps push repeated screens.
		switch (view.getId()) {
		// 本地多媒体库
		case R.id.btn_locat:
			fragment = new LocalMediaLibraryFragment();
			getMainActivity().pushFragment(fragment);
			break;

		case R.id.btn_remote:
			fragment = new MediaSync();
			getMainActivity().pushFragment(fragment);
			break;
		}
	}
}
