/*
 * Holds music-stream audio focus for one listener at a time and maps focus changes to its play and
 * pause callbacks. requestAudioFocus stores the listener and asks for focus; releaseAudioFocus
 * gives it up.
 */
package com.fennovel.app.common;

import android.content.Context;
import android.media.AudioManager;

/**
 * 播放时申请音频焦点：失去焦点时通知暂停，重新获得时通知继续
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager mAudioManager;
    private AudioListener mListener;

    public AudioFocusManager(Context context) {
        // Using the application context keeps the manager from holding onto an activity.
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public int requestAudioFocus(AudioListener listener) {
        // The listener is stored before the request, so a focus callback that arrives at any point
        // afterwards finds it. The returned int is AudioManager's grant or fail code.
        mListener = listener;
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mListener == null) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mListener.play();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mListener.pause();
        }
    }

    public interface AudioListener {
        void play();

        void pause();
    }
}
