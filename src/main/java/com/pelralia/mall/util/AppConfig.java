/*
 * A single, eagerly created instance answers questions about this app's installed package through
 * the PackageManager.
 */
package com.pelralia.mall.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /** The manifest's versionName, or "" when the package cannot be read. */
    public String getVersionName(Context context) {
        try {
            // Flag 0 asks only for basic package info about the app's own package. The catch
            // covers the case where that lookup fails.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
