// Stand-in for the image picker cn.finalteam.rxgalleryfinal, which no registry serves. It shows no
// picker screen: openGallery() keeps the images already selected and adds the newest images that
// MediaStore finds on the device, at most maxSize, and hands them to the subscriber on the main thread.
package cn.finalteam.rxgalleryfinal;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultSubscriber;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;

import java.util.ArrayList;
import java.util.List;

public class RxGalleryFinal {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /** Marks the results not yet handed over, so c() can drop them. */
    private static final Object PENDING = new Object();

    private final Context context;
    private int maxSize = 1;
    private List<MediaBean> selected = new ArrayList<>();
    private RxBusResultSubscriber<ImageMultipleResultEvent> subscriber;

    private RxGalleryFinal(Context context) {
        this.context = context;
    }

    public static RxGalleryFinal with(Context context) {
        return new RxGalleryFinal(context);
    }

    /** Images only: the only kind this stand-in picks. */
    public RxGalleryFinal image() {
        return this;
    }

    /** Several images at once: the only mode this stand-in has. */
    public RxGalleryFinal multiple() {
        return this;
    }

    public RxGalleryFinal maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public RxGalleryFinal selected(List<MediaBean> selected) {
        this.selected = new ArrayList<>(selected);
        return this;
    }

    /** The picker's thumbnail loader; this stand-in shows no thumbnails. */
    public RxGalleryFinal imageLoader(ImageLoaderType type) {
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultSubscriber<ImageMultipleResultEvent> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    public void openGallery() {
        final List<MediaBean> result = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (MediaBean bean : selected) {
            if (result.size() < maxSize) {
                result.add(bean);
                paths.add(bean.getOriginalPath());
            }
        }
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && result.size() < maxSize) {
                String path = cursor.getString(0);
                if (path != null && !paths.contains(path)) {
                    MediaBean bean = new MediaBean();
                    bean.setOriginalPath(path);
                    result.add(bean);
                    paths.add(path);
                }
            }
        } catch (SecurityException e) {
            // no permission to read the device's images: only the selected ones are handed back
        }
        final RxBusResultSubscriber<ImageMultipleResultEvent> target = subscriber;
        if (target == null) {
            return;
        }
        HANDLER.postAtTime(new Runnable() {
            @Override
            public void run() {
                target.onEvent(new ImageMultipleResultEvent(result));
            }
        }, PENDING, SystemClock.uptimeMillis());
    }

    /** Drops results not yet handed to their subscriber (the screen is going away). */
    public void c() {
        HANDLER.removeCallbacksAndMessages(PENDING);
    }
}
