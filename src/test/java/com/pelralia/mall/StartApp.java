/*
 * Launches the app as a device would, not as a test. It starts the server and sets the proxy
 * properties the same way AppTest does. It then opens the launcher screen and advances the clock
 * so the splash hands over. Next it waits for the main screen's list to fill and renders each
 * screen to a PNG. The server is stopped at the end.
 */
package com.pelralia.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import example.shop.server.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric is the app's host here. Starts the server replacement,
 * points the app at it with the proxy setting, launches the launcher activity, lets the splash
 * hand over after its delay, and prints and draws (target/screens/*.png) each screen it reaches.
 * Not a test of the app: the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The package manager's launch intent names the launcher activity declared in the
        // manifest.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(launch);
        show(splash);
        // Advancing the paused looper's clock by two seconds runs the splash's delayed work, which
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity main = launch(shadowOf(splash).getNextStartedActivity());
        // At most 200 rounds of 25 ms, about five seconds. The main screen is drawn whether or not
        // the list filled in that time.
        for (int i = 0; i < 200 && !filled(main); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(main);
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The home tab's product list has rows once the server's answer is in. */
    private static boolean filled(Activity main) {
        // findViewById returns null when the layout has no such view, and that case counts as not
        // filled.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    private static void show(Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name);
        View root = activity.getWindow().getDecorView();
        // Nothing gives the window a size here, so the decor view is measured and laid out at
        // exactly 1080 by 1920 to match the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on first use; each screen class gets one file, and a later run
        // overwrites it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
