/*
 * Holds three panels in one layout: loading, network error with a retry button, and no result.
 * Each show method makes one panel visible and hides the others. The retry click returns to the
 * loading panel and then notifies an optional listener.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

// 进入某一主界面时显示的loading界面
public class LoadingView extends RelativeLayout {

	@ViewInject(R.id.loading_view_layout)
	private LinearLayout mLoadingLayout;// loading状态布局

	@ViewInject(R.id.loading_view_txt)
	private TextView mLoadingTextDescription;

	@ViewInject(R.id.loading_network_error)
	private TextView mNetworkError;// 网络错误

	@ViewInject(R.id.loading_no_result)
	private TextView mNoResult;//没有结果

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public LoadingView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, so its children become children of the
		// LoadingView itself.
		inflater.inflate(R.layout.fragment_loading, this);
		// xUtils injection fills the @ViewInject fields and binds the @OnClick method; it must
		// come after inflate or the fields would stay null.
		ViewUtils.inject(this);

		// Default texts come from LanguageUtil keys; the String and resource-id overloads below
		// replace them.
		mNoResult.setText(LanguageUtil.getInstance().getString("common_not_result"));
		mLoadingTextDescription.setText(LanguageUtil.getInstance().getString("public_loading"));
		mNetworkError.setText(LanguageUtil.getInstance().getString("common_network_error1"));
	}

	/**
	 * 显示网络错误提示
	 */
	public void showNetworkError() {
		mNetworkError.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mNoResult.setVisibility(View.GONE);
	}

	/**
	 * 显示网络错误提示
	 *
	 * @param showResId 提示文字
	 */
	public void showNetworkError(int showResId) {
		mNetworkError.setText(showResId);
		// The new text is set before the panel is shown, so the old message never appears.
		showNetworkError();
	}

	/**
	 * 显示网络错误提示
	 *
	 * @param showMsg 提示文字
	 */
	public void showNetworkError(String showMsg) {
		mNetworkError.setText(showMsg);
		showNetworkError();
	}

	/**
	 * 显示加载中提示
	 */
	public void showLoadingView() {
		mNetworkError.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mNoResult.setVisibility(View.GONE);
	}

	/**
	 * 显示没有结果布局
	 */
	public void showNoResultData(){
		mNetworkError.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mNoResult.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示没有结果布局
	 */
	public void showNoResultData(String mes){
		// The message replaces the no-result text for later calls too, including the no-argument
		// overload.
		mNoResult.setText(mes);
		mNetworkError.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mNoResult.setVisibility(View.VISIBLE);
	}

	public void setNoResultTextSize(int size) {
		mNoResult.setTextSize(size);
	}

	// 点击重新加载
	@OnClick(R.id.loading_network_retry)
	public void onNetworkRetry(View view) {
		// Switching to loading first means the listener's retry starts with the spinner already on
		// screen.
		showLoadingView();
		if (mNetworkRetryListener != null) {
			// The listener is optional; without one, the view just shows loading.
			mNetworkRetryListener.onNetworkRetryEvent();
		}
	}

	private onNetworkRetryListener mNetworkRetryListener;

	public interface onNetworkRetryListener {
		void onNetworkRetryEvent();
	}

	public void setNetworkRetryListener(onNetworkRetryListener l) {
		mNetworkRetryListener = l;
	}
}
