/*
 * Drives the ticket screen into the full-size picture viewer and checks paging, captions and
 * saving against the campaign data that the fake server shares through AppTest. The test logs in
 * and waits for the ticket list's adapter. It lays the list out by hand so its rows exist, then
 * clicks the picture of the second row. It steps the pager back to the first page, then saves and
 * leaves with Back.
 */
package com.pelralia.mall.ui;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore's insert decodes the saved picture
public class BigImageTest extends AppTest {
    /** A ticket's picture opens the viewer on it; paging shows the count and the names; save stores the picture. */
    @Test
    public void viewerPagesShowsNamesAndSaves() {
        logIn("1");
        TicketActivity tickets = start(TicketActivity.class);
        RecyclerView list = tickets.findViewById(R.id.recycleView);
        waitFor("the tickets", () -> list.getAdapter() != null);
        // Robolectric does not lay views out by itself, so the list is measured and placed at 480
        // by 4000 pixels; without this getChildAt returns null and the row click cannot happen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Row 1 is the second ticket, so the viewer opens on page 2 of 2 and captions the
        // campaign's second product.
        list.getChildAt(1).findViewById(R.id.image).performClick();
        ViewBigImageActivity viewer = (ViewBigImageActivity) next(tickets);
        JSONArray products = server.data().getJSONObject("campaign").getJSONArray("products");
        assertEquals("2 / 2", text(viewer, R.id.very_image_viewpager_text));
        assertEquals(products.getJSONObject(1).getString("name"), text(viewer, R.id.tv_image_name));
        ((ViewPager) viewer.findViewById(R.id.very_image_viewpager)).setCurrentItem(0);
        assertEquals("1 / 2", text(viewer, R.id.very_image_viewpager_text));
        assertEquals(products.getJSONObject(0).getString("name"), text(viewer, R.id.tv_image_name));

        // The toast must name this folder's absolute path, and the folder must hold exactly one
        // file afterwards, so it has to start out empty.
        File folder = new File(Environment.getExternalStorageDirectory(), "样例小店");
        click(viewer, R.id.tv_save_big_image);
        waitForToast("已保存至" + folder.getAbsolutePath());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }
}
