/*
 * Runs once per process: onCreate starts Fresco, and the static cart list lives for as long as the
 * process does. BaseActivity and BaseFragment hand out this one list.
 */
package com.pelralia.mall;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelralia.mall.model.AppCartInfo;

import java.util.ArrayList;

/**
 * The application: starts Fresco and holds the app-wide cart list that the screens and tabs share.
 */
public class MallApplication extends Application {

    /** One list for the whole app; screens edit it in place, so it is never replaced. */
    private static final ArrayList<AppCartInfo> appCartInfos = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first activity is created, so Fresco is ready before any screen loads an
        // image.
        Fresco.initialize(this);
    }

    public static ArrayList<AppCartInfo> getAppCartInfos() {
        return appCartInfos;
    }
}
