/*
 * Points nativeLibraryDir at a temp folder it creates, so the field names an existing folder
 * before MallApplication.onCreate runs.
 */
package com.pelralia.mall;

import java.io.File;

/** The app's own application; the host gives the native library folder that a device gives. */
public class TestApplication extends MallApplication {
    @Override
    public void onCreate() {
        File libs = new File(System.getProperty("java.io.tmpdir"), "mall-native-libs");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getPath();
        super.onCreate();
    }
}
