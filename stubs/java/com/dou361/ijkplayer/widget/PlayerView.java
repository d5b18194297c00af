// Stand-in for the live video player of the ijkplayer widget library, which no registry serves.
// The video renderer is not rebuilt: this plain player shows the title and plays the address
// through the platform VideoView of R.layout.simple_player_view_player.
package com.dou361.ijkplayer.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelralia.mall.R;

public class PlayerView {

    private final TextView titleView;
    private final VideoView videoView;
    private String url;
    private boolean started;

    public PlayerView(Activity activity, View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_player_title);
        videoView = (VideoView) rootView.findViewById(R.id.player_video);
    }

    public PlayerView setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    /** VideoView always fits the picture to the screen. */
    public PlayerView setScaleType(int scaleType) {
        return this;
    }

    // The boolean options below choose which of the original player's controls show; this
    // player has no controls besides the layout's close button, so they change nothing.
    public PlayerView hideMenu(boolean hide) {
        return this;
    }

    public PlayerView hideSteam(boolean hide) {
        return this;
    }

    public PlayerView setForbidDoulbeUp(boolean forbid) {
        return this;
    }

    public PlayerView hideCenterPlayer(boolean hide) {
        return this;
    }

    public PlayerView hideControlPanl(boolean hide) {
        return this;
    }

    public PlayerView setPlaySource(String url) {
        this.url = url;
        return this;
    }

    /** Does nothing without an address. */
    public PlayerView startPlay() {
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
            started = true;
        }
        return this;
    }

    public void onPause() {
        videoView.pause();
    }

    public void onResume() {
        if (started) {
            videoView.start();
        }
    }

    public void onDestroy() {
        videoView.stopPlayback();
    }

    /** VideoView lays itself out again on rotation. */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Back: this player has no full-screen mode of its own to leave, so it never consumes it. */
    public boolean onBackPressed() {
        return false;
    }
}
