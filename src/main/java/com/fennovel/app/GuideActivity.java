/*
 * Shows a four-page first-run guide in a ViewPager with a row of dot indicators. onCreate inflates
 * all pages up front and builds one dot per page. A single inner object serves as both the adapter
 * and the page-change listener, so the pages are reused rather than inflated again. Selecting a
 * page highlights its dot and hides the whole dot row on the last page. The button on the fourth
 * page records through SharedPre that the guide was seen, opens login and finishes this activity.
 */
package com.fennovel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.user.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页活动界面
 */
public class GuideActivity extends Activity {

    private SharedPre mSp;
    private List<View> views;
    private ViewPager guideViewPager;
    private ViewGroup viewGroup;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        mSp = SharedPre.getInstance(this);

        guideViewPager = (ViewPager) findViewById(R.id.viewpager_guide);

        LayoutInflater layoutInflater = getLayoutInflater();
        views = new ArrayList<View>();
        // Pages are inflated once with no parent. The adapter adds and removes these same View
        // objects, so each one can sit in the pager only once at a time.
        views.add(layoutInflater.inflate(R.layout.guide_item01, null));
        views.add(layoutInflater.inflate(R.layout.guide_item02, null));
        views.add(layoutInflater.inflate(R.layout.guide_item03, null));
        views.add(layoutInflater.inflate(R.layout.guide_item04, null));

        viewGroup = (ViewGroup) findViewById(R.id.lin_viewgroup);
        // 创建底部指示器(小圆点）
        for (int i = 0; i < views.size(); i++) {
            imageView = new ImageView(GuideActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setPadding takes pixels, so the gap between dots does not scale with screen density.
            imageView.setPadding(10, 0, 10, 0);
            // 默认选中第一张图片
            if (i == 0) {
                imageView.setImageResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setImageResource(R.drawable.page_indicator);
            }
            viewGroup.addView(imageView);
        }
        GuidePagerAdatper pagerAdatper = new GuidePagerAdatper();
        guideViewPager.setAdapter(pagerAdatper);
        guideViewPager.setOnPageChangeListener(pagerAdatper);
        // Index 3 is the fourth inflated page (guide_item04). The entry button must exist in that
        // layout, or findViewById returns null.
        Button button = (Button) views.get(3).findViewById(R.id.into_main_activity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    /*标记已看过引导页*/
                mSp.saveJustInstall(false);
                Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes the guide from the back stack, so pressing Back on the login
                // screen does not return here.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class GuidePagerAdatper extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added. The view stays in the list, so
            // swiping back re-adds it without inflating.
            container.removeView(views.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));

            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page View itself as the key object, so an identity
            // comparison is enough.
            return arg0 == arg1;
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int arg0) {
            // With four pages the last index is 3. On that page the dot row is hidden, and it is
            // shown again when the user swipes back.
            if (arg0 == views.size() - 1) {
                viewGroup.setVisibility(View.INVISIBLE);
            } else {
                viewGroup.setVisibility(View.VISIBLE);
            }
            // 更改导航条圆点
            for (int i = 0; i < views.size(); i++) {
                if (i == arg0) {
                    ((ImageView) viewGroup.getChildAt(i)).setImageResource(R.drawable.page_indicator_focused);
                } else {
                    ((ImageView) viewGroup.getChildAt(i)).setImageResource(R.drawable.page_indicator);
                }
            }
        }

    }

}
