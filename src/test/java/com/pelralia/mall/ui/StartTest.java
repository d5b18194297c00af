/*
 * Starts SplashActivity, runs two seconds of fake main-looper time, and checks that the splash has
 * finished and that the activity it started is MainActivity.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.os.Looper;

import com.pelralia.mall.AppTest;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void splashOpensTheMainScreen() {
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        Activity main = next(splash);
        assertTrue(main instanceof MainActivity);
    }
}
