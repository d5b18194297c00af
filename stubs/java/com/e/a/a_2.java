// Stand-in (scrambled name kept as the app writes it) for a logging library: writes a line to the
// device log.
package com.e.a;

import android.util.Log;

public final class a_2 {

    private a_2() {
    }

    public static void a(String text) {
        Log.d("mall", String.valueOf(text));
    }
}
