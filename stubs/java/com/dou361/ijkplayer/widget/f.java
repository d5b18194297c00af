// Stand-in for the live video player of the ijkplayer widget library (com.dou361.ijkplayer.widget.f),
// which no registry serves. The video renderer is not rebuilt: this plain player shows the title
// and plays the address through the platform VideoView of R.layout.simple_player_view_player.
package com.dou361.ijkplayer.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelralia.mall.R;

public class f {

    private final TextView titleView;
    private final VideoView videoView;
    private String url;
    private boolean started;

    public f(Activity activity, View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_player_title);
        videoView = (VideoView) rootView.findViewById(R.id.player_video);
    }

    /** Title shown above the video. */
    public f b(String title) {
        titleView.setText(title);
        return this;
    }

    /** Scale type of the picture; VideoView always fits the picture to the screen. */
    public f b(int scaleType) {
        return this;
    }

    // The boolean options below choose which of the original player's controls show; this
    // player has no controls besides the layout's close button, so they change nothing.
    public f a(boolean option) {
        return this;
    }

    public f b(boolean option) {
        return this;
    }

    public f c(boolean option) {
        return this;
    }

    public f d(boolean option) {
        return this;
    }

    public f g(boolean option) {
        return this;
    }

    /** Address of the stream to play. */
    public f a(String url) {
        this.url = url;
        return this;
    }

    /** Starts playing the address; does nothing without one. */
    public f f() {
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
            started = true;
        }
        return this;
    }

    /** The screen is paused. */
    public void a() {
        videoView.pause();
    }

    /** The screen is back: playing goes on. */
    public void b() {
        if (started) {
            videoView.start();
        }
    }

    /** The screen is destroyed. */
    public void c() {
        videoView.stopPlayback();
    }

    /** VideoView lays itself out again on rotation. */
    public void a(Configuration newConfig) {
    }

    /** Back: this player has no full-screen mode of its own to leave, so it never consumes it. */
    public boolean d() {
        return false;
    }
}
