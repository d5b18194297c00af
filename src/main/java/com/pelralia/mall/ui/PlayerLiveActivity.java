/*
 * Plays a live video stream full-screen. onCreate reads the stream address and title from the
 * launching Intent, inflates the player layout and hands that root view to PlayerView, then starts
 * playback. A screen-bright wake lock is taken in onCreate and again in onResume, and released on
 * a back press that leaves and in onDestroy. Pause, resume, destroy, configuration and back events
 * are passed to the player when it exists, and pause and resume also call the audio focus helper
 * with opposite flags.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dou361.ijkplayer.widget.PlayerView;
import com.pelralia.mall.R;
import com.pelralia.mall.util.AudioFocusUtils;

public class PlayerLiveActivity extends Activity{


    private PlayerView player;

    private String videoUrl;
    private String videoTitle;
    private View playerView;
    /**
     * Intent extra keys the caller must set for the stream source and the title; a missing extra
     * reads as null and is passed on as is.
     */
    public final static String KEY_URL="key_url";
    public final static String KEY_TITLE="key_title";
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before content is set, so it must stay ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getLayoutInflater();
        // The inflated root is kept because PlayerView is built on it below, so the layout must be
        // set as content before the player is created.
        playerView=LayoutInflater.from(this).inflate(R.layout.simple_player_view_player, null);
        setContentView(playerView);
        playerView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while the stream plays; the tag
        // string only labels the lock.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "liveTAG");
        // 多次acquire只需一次release
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();//设置保持唤醒
        videoUrl=getIntent().getStringExtra(KEY_URL);
        videoTitle=getIntent().getStringExtra(KEY_TITLE);
        // The chained setters set the title, scale type and which parts of the player UI are
        // hidden; playback only begins with setPlaySource followed by startPlay.
        player = new PlayerView(this, playerView)
                .setTitle(videoTitle)
                .setScaleType(0)
                .hideMenu(true)
                .hideSteam(true)
                .setForbidDoulbeUp(true)
                .hideCenterPlayer(true)
                .hideControlPanl(true);
        player.setPlaySource(videoUrl).startPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null checks let lifecycle forwarding run even if no player was created.
        if (player != null) {
            player.onPause();
        }
        AudioFocusUtils.setAudioFocus(this, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
        AudioFocusUtils.setAudioFocus(this, false);
        // onResume also runs right after onCreate, so on first start the lock is acquired twice;
        // with reference counting off that is still a single hold.
        if (wakeLock != null) {
            wakeLock.acquire(); //App从后台切换到前台时再次拿到wakeLock
        }
    }

    @Override
    protected void onDestroy() {
        // The player is torn down first, then the lock is dropped, then the superclass finishes
        // destruction.
        if (player != null) {
            player.onDestroy();
        }
        // The close button and other ways out finish without passing through onBackPressed.
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }

    }


    @Override
    public void onBackPressed() {
        // The activity leaves and releases the lock only when there is no player or
        // player.onBackPressed() returns false. Otherwise the press is consumed.
        if (player == null || !player.onBackPressed()) {
            super.onBackPressed();
            if (wakeLock != null) { //退出时释放掉
                wakeLock.release();
            }
        }
    }

}
