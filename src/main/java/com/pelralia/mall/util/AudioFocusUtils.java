/*
 * Wraps AudioManager so that callers can take or give back music-stream audio focus through a
 * single boolean switch.
 */
package com.pelralia.mall.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * 请求或放弃音频焦点
 */
public class AudioFocusUtils {

    /**
     * When isGrant is true, it requests transient focus; otherwise it abandons focus. It returns
     * true only when AudioManager reports AUDIOFOCUS_REQUEST_GRANTED. Both calls pass a null
     * listener, so focus changes caused by other apps are never reported back here.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean setAudioFocus(@NonNull Context context, boolean isGrant) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (isGrant) {
            return audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            return audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

}
