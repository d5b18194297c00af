// Stand-in for the browser engine's TbsVideo (com.tencent.smtt.sdk): opens a video address in
// whatever player the device offers (ACTION_VIEW).
package com.tencent.smtt.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class TbsVideo {

    public static void openVideo(Context context, String videoUrl) {
        if (videoUrl == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoUrl), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TbsVideo", "no app plays " + videoUrl);
        }
    }
}
