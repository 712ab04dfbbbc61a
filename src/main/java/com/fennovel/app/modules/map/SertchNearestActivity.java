/*
 * Searches places as the user types, and returns the chosen place to the caller. Each change to
 * non-empty text starts a suggestion search, and each result list replaces infos and the adapter's
 * data. Tapping a row returns keywords, address, lat and lng with result code 100, which
 * RemoteNavigationActivity's onActivityResult reads.
 */
package com.fennovel.app.modules.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.modules.map.adapter.SertchNearestAdapter;
import com.fennovel.map.LocationResult;
import com.fennovel.map.Map;
import com.fennovel.map.listener.OnSearchResultListener;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 附近查询搜索
 */
@ContentView(R.layout.map_sertchnearest_activity)
public class SertchNearestActivity extends BaseActivity {

	@ViewInject(R.id.tv_left_back)
	private TextView mBack;

	@ViewInject(R.id.actv_sertch_text)
	private AutoCompleteTextView mActvText;
	@ViewInject(R.id.clear_text)
	private ImageView mClearText;

	@ViewInject(R.id.lv_sertch)
	private ListView mListView;
	private SertchNearestAdapter mAdapter;
	/**
	 * Latest result list. Row taps index into it, so it must be the same list the adapter shows.
	 */
	private List<LocationResult> infos;
	private String newText;
	private Map mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMap = new Map();
		initView();
	}

	private void initView() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFinish();
			}
		});
		mClearText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActvText.setText("");
			}
		});
		mActvText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				newText = s.toString();
				// Empty text starts no search and leaves the earlier results on screen.
				if (s.length() > 0) {
					mAdapter.setmActext(mActvText.getText().toString());
					sertchSuggestion(newText);
					return;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mAdapter = new SertchNearestAdapter(this, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				LocationResult info = infos.get(position);
				intent.putExtra("keywords", info.keywords);
				intent.putExtra("address", info.address);
				intent.putExtra("lat", info.latLng.latitude);
				intent.putExtra("lng", info.latLng.longitude);
				// Result code 100 is the value the caller checks for. Leaving through the back
				// button sets no result.
				setResult(100, intent);
				doFinish();
			}
		});
	}

	public void sertchSuggestion(String newText) {
		// Every keystroke starts a new search. Whichever result arrives replaces both infos and
		// the adapter's data.
		mMap.searchSugget(newText, new OnSearchResultListener() {
			@Override
			public void onSearchResult(List<LocationResult> pLocations) {
				infos = pLocations;
				mAdapter.setData(infos);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void initNavigationBar() {

	}
}
