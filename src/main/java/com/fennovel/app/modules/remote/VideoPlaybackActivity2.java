/*
 * Class with no members that only binds the activity_video_playback2 layout through ContentView.
 */
package com.fennovel.app.modules.remote;

import com.fennovel.app.R;
import com.lidroid.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_video_playback2)
public class VideoPlaybackActivity2 {
}
