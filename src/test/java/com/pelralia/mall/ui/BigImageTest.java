package com.pelralia.mall.ui;

import android.content.ContentResolver;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = BigImageTest.Gallery.class)
public class BigImageTest extends AppTest {
    /** The host has no native picture decoder for MediaStore's insert, so the gallery only notes the file handed to it. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        static String inserted;

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            inserted = path;
            return null;
        }
    }

    /** Job 24: a ticket's picture opens the viewer on it; paging shows the count and the names; save stores the picture. */
    @Test
    public void viewerPagesShowsNamesAndSaves() {
        logIn("1");
        TicketActivity tickets = start(TicketActivity.class);
        RecyclerView list = tickets.findViewById(R.id.recycleView);
        waitFor("the tickets", () -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.getChildAt(1).findViewById(R.id.image).performClick();
        ViewBigImageActivity viewer = (ViewBigImageActivity) next(tickets);
        JSONArray products = server.data().getJSONObject("campaign").getJSONArray("products");
        assertEquals("2 / 2", text(viewer, R.id.very_image_viewpager_text));
        assertEquals(products.getJSONObject(1).getString("name"), text(viewer, R.id.tv_image_name));
        ((ViewPager) viewer.findViewById(R.id.very_image_viewpager)).setCurrentItem(0);
        assertEquals("1 / 2", text(viewer, R.id.very_image_viewpager_text));
        assertEquals(products.getJSONObject(0).getString("name"), text(viewer, R.id.tv_image_name));

        Gallery.inserted = null;
        click(viewer, R.id.tv_save_big_image);
        waitFor("the saved picture", () -> Gallery.inserted != null);
        File saved = new File(Gallery.inserted);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "样例小店"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        assertEquals("已保存至" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/样例小店", ShadowToast.getTextOfLatestToast());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }
}
