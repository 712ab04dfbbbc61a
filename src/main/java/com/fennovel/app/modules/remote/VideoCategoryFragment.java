/*
 * Shows four video categories (forward camera, inward camera, event and other) and opens a
 * FileSyncFragment for the one tapped. Each tap sends the fragment a camera_type code from "1" to
 * "4", the row's visible label as its title, a list of candidate directories for that category and
 * the fixed type 2. Labels come from mLanguageUtil by key. The arrow icons are turned around when
 * the saved language flag is a right-to-left one. The navigation bar's right button opens the
 * DownloadList screen.
 */
package com.fennovel.app.modules.remote;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.modules.BaseFragment;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class VideoCategoryFragment extends BaseFragment {

    @ViewInject(R.id.ForwardCam_tv)
    private TextView ForwardCam_tv;

    @ViewInject(R.id.Inward_tv)
    private TextView Inward_tv;

    @ViewInject(R.id.event_tv)
    private TextView event_tv;

    @ViewInject(R.id.other_tv)
    private TextView other_tv;


    @ViewInject(R.id.arrow1)
    private ImageView arrow1;

    @ViewInject(R.id.arrow2)
    private ImageView arrow2;

    @ViewInject(R.id.arrow3)
    private ImageView arrow3;

    @ViewInject(R.id.arrow4)
    private ImageView arrow4;

    /**
     * Each id bound in the OnClick annotation replaces this array before it is sent, so these
     * initial entries are never what a category tap passes on.
     */
    String[] VIDEO_PATHS = new String[]{"/DVRMEDIA/CarRecorder/GENERAL",
            "/DVRMEDIA/Remote/GENERAL",
            "/HDIT/Remote/VIDEO",
            "/Remote/VIDEO",
            "/CarRecorder/GENERAL",
            "/DVRMEDIA/Remote/VIDEO",
            "/DVRMEDIA/CarRecorder/EVENT",
            "/DVRMEDIA/CarRecorder/USB",
            "/DVRMEDIA/Remote/USB",
            "/CarRecorder/USB"};
    /**
     * camera_type and title are set by onClick on each tap and hold their values between taps.
     */
    String camera_type;
    String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_video_category,null);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Labels are set here by string key through mLanguageUtil rather than from layout
        // resources, after the injected views exist.
        ForwardCam_tv.setText(mLanguageUtil.getString("remote_syn_video_forward_cam"));
        Inward_tv.setText(mLanguageUtil.getString("remote_syn_video_Inward_cam"));
        event_tv.setText(mLanguageUtil.getString("remote_syn_video_event"));
        other_tv.setText(mLanguageUtil.getString("remote_syn_video_other"));
        // mirror the arrows for right-to-left languages
        if (new SPUtil(getActivity()).getString("FLAG","").equals("ar")||new SPUtil(getActivity()).getString("FLAG","").equals("fa")||new SPUtil(getActivity()).getString("FLAG","").equals("iw")){
            arrow1.setRotation(180);
            arrow2.setRotation(180);
            arrow3.setRotation(180);
            arrow4.setRotation(180);
        }
    }

    @OnClick({R.id.ForwardCam_layout, R.id.Inward_layout, R.id.event_layout, R.id.other_layout})
    public void onClick(View view) {
        // Each case sets the type code, takes the title from the row's label as currently
        // displayed and picks that category's directory list.
        switch (view.getId()){
            case R.id.ForwardCam_layout:
                camera_type = "1";
                title = ForwardCam_tv.getText().toString();
                VIDEO_PATHS = new String[]{"/CarRecorder/GENERAL",
                        "/DVRMEDIA/Remote/GENERAL",
                        "/DVRMEDIA/CarRecorder/GENERAL",
                        "/DVRMEDIA/CarRecorder/Forward",
                        "/storage/sdcard0/DVRMEDIA/CarRecorder/ForwardCam"};
                break;
            case R.id.Inward_layout:
                camera_type = "2";
                title = Inward_tv.getText().toString();
                VIDEO_PATHS = new String[]{"/CarRecorder/USB",
                        "/DVRMEDIA/Remote/USB",
                        "/DVRMEDIA/CarRecorder/USB",
                        "/DVRMEDIA/CarRecorder/Inward",
                        "/storage/sdcard0/DVRMEDIA/CarRecorder/InwardCam"};
                break;
            case R.id.event_layout:
                camera_type = "3";
                title = event_tv.getText().toString();
                VIDEO_PATHS = new String[]{"/DVRMEDIA/CarRecorder/EVENT",
                        "/storage/sdcard0/DVRMEDIA/CarRecorder/EVENT"};
                break;
            case R.id.other_layout:
                camera_type = "4";
                title = other_tv.getText().toString();
                VIDEO_PATHS = new String[]{"/Remote/VIDEO",
                        "/DVRMEDIA/Remote/VIDEO",
                        "/sdcard/DVRMEDIA/CarRecorder/Remote/VIDEO"};
                break;
        }
        // A new fragment is built for each tap. The bundle keys must match the ones
        // FileSyncFragment reads.
        FileSyncFragment fileSyncFragment = new FileSyncFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putStringArray("videoPath",VIDEO_PATHS);
        bundle.putString("title",title);
        bundle.putString("camera_type",camera_type);
        fileSyncFragment.setArguments(bundle);
        // Opens the list through the static MainActivity.instance, so that activity must exist
        // when a row is tapped.
        MainActivity.instance.pushFragment(fileSyncFragment);
    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("remote_sync_sync_vedio"));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(mLanguageUtil.getString("remote_sync_transmit_list"));
        // The right button opens DownloadList through the base class's startActivity(Class)
        // helper.
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DownloadList.class);
            }
        });
    }
}
