/*
 * Checks the college tab's article list and the two screens it can open, the live player and the
 * in-app web page. The first test walks the four articles the fake server serves and expects, by
 * each one's live_status, a web page screen (0), the live player (2), an outside ACTION_VIEW
 * intent for the video (3), or nothing for any other value. The other two tests start each screen
 * straight from an Intent with extras. They check the title, the loaded address and video
 * playback, and that the player's wake lock is released when it leaves.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollegeTest extends AppTest {
    /**
     * Passed to the web page screen in the last test and expected back as the last loaded URL.
     */
    private static final String PAGE = "http://api.shop.example/page/article1";

    /** Each article of the college tab opens by its live_status. */
    @Test
    public void articleOpensThePageTheLivePlayerOrTheVideo() {
        logIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rlCollege);
        RecyclerView list = main.findViewById(R.id.college_list);
        waitFor("the articles", () -> list.getVisibility() == View.VISIBLE);
        // Laid out by hand so that all four rows become child views; 4000 pixels is tall enough to
        // hold them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            JSONObject article = server.data().getJSONArray("articles").getJSONObject(i);
            View row = list.getChildAt(i);
            assertEquals(article.getString("live_label"), ((android.widget.TextView) row.findViewById(R.id.tv_type)).getText().toString());
            // Each case takes its started activity off the queue, so the queue is empty before the
            // next row; the default case relies on that to see that nothing new started.
            row.performClick();
            String title = article.getString("title"), url = article.getString("resources_url");
            switch (article.getIntValue("live_status")) {
                case 0: {
                    Activity page = next(main);
                    assertTrue(page instanceof ZddWebViewActivity);
                    assertEquals(title, page.getTitle().toString());
                    // The WebView used here wraps a platform view reached through getView, and
                    // that view's shadow records the last URL loaded.
                    assertEquals(url, shadowOf(((WebView) page.findViewById(R.id.webView)).getView()).getLastLoadedUrl());
                    break;
                }
                case 2: {
                    Activity player = next(main);
                    assertTrue(player instanceof PlayerLiveActivity);
                    assertEquals(title, text(player, R.id.tv_player_title));
                    assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.player_video)).getVideoURIString());
                    break;
                }
                case 3: {
                    Intent video = shadowOf(main).getNextStartedActivity();
                    assertEquals(Intent.ACTION_VIEW, video.getAction());
                    assertEquals(url, video.getDataString());
                    break;
                }
                default:
                    // A stray intent left over from an earlier row would also fail this check, not
                    // only one started by this row.
                    assertNull("a coming live opens nothing", shadowOf(main).getNextStartedActivity());
            }
        }
    }

    /** The live player plays while shown, keeps the screen on, and Back or the close button leave it. */
    @Test
    public void livePlayerPlaysAndKeepsTheScreenOn() {
        Intent intent = new Intent(context(), PlayerLiveActivity.class)
                .putExtra(PlayerLiveActivity.KEY_URL, "http://api.shop.example/page/live2").putExtra(PlayerLiveActivity.KEY_TITLE, "直播");
        PlayerLiveActivity player = start(PlayerLiveActivity.class, intent);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.player_video));
        // Read right after start, so it is the lock the player took to keep the screen on.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("直播", text(player, R.id.tv_player_title));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(lock.isHeld());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back alone both finishes the player and lets go of the lock.
        assertFalse(lock.isHeld());

        // A second player checks the close button; the test destroys it before checking the lock,
        // so here the release may come from teardown rather than from finishing.
        PlayerLiveActivity other = start(PlayerLiveActivity.class, intent);
        PowerManager.WakeLock otherLock = ShadowPowerManager.getLatestWakeLock();
        click(other, R.id.iv_close);
        assertTrue(other.isFinishing());
        destroy(other);
        assertFalse(otherLock.isHeld());
    }

    /** The web page screen shows the title and loads the address inside itself; no address loads nothing. */
    @Test
    public void webPageShowsTheTitleAndLoadsTheAddress() {
        Intent intent = new Intent(context(), ZddWebViewActivity.class).putExtra("title", "文章").putExtra("url", PAGE);
        ZddWebViewActivity page = start(ZddWebViewActivity.class, intent);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("文章", page.getSupportActionBar().getTitle().toString());
        assertEquals(PAGE, shadowOf(web.getView()).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A non-null WebViewClient means the screen handles link clicks itself instead of handing
        // them to a browser.
        assertNotNull("links stay in the screen", shadowOf(web.getView()).getWebViewClient());

        // With no url extra nothing may be loaded, so the last loaded URL stays null.
        ZddWebViewActivity empty = start(ZddWebViewActivity.class,
                new Intent(context(), ZddWebViewActivity.class).putExtra("title", "空"));
        assertNull(shadowOf(((WebView) empty.findViewById(R.id.webView)).getView()).getLastLoadedUrl());
    }
}
