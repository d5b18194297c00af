/*
 * Tests shortage reports, complaints with a picture, and confirming a solved complaint. Each test
 * opens the order detail or list screen, acts on its rows, and waits for the screen to finish. It
 * then reads the server's live JSON to see what arrived. The Images provider answers image queries
 * with one file on disk, so the picture picker has something to return.
 */
package com.pelralia.mall.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.pelralia.mall.model.AbsentInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Shortage report, complaint, my complaints and confirming. */
public class AfterSaleTest extends AppTest {

    /** The device's image store: one picture on disk. */
    public static class Images extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; the test sets the file
         * before any query runs.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // Every query gets one row whose _data column holds the file path, whatever the uri or
            // selection.
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private static JSONObject order(String id) {
        // Searches the server's live order list, so lists changed by the app are seen.
        for (Object o : server.data().getJSONArray("orders")) {
            if (id.equals(((JSONObject) o).getString("order_id"))) return (JSONObject) o;
        }
        throw new AssertionError("no order " + id);
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView view = activity.findViewById(list);
        // Rows bind only after the server's answer fills the list, so this waits for the position
        // to have a view holder.
        waitFor("row " + position, () -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the screen that the order detail of the order starts with the given button. */
    private static Activity fromOrderDetail(String orderId, int button) {
        Intent intent = new Intent(context(), OrderDetailActivity.class).putExtra("order_id", orderId);
        Activity detail = start(OrderDetailActivity.class, intent);
        // A non-empty order number means the detail has loaded, so its buttons act on real data.
        waitFor("order detail", () -> !text(detail, R.id.tvOrderNumber).isEmpty());
        click(detail, button);
        waitFor("next screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        return next(detail);
    }

    @Test
    public void shortageReportIsSent() {
        logIn("1");
        JSONArray shortages = order("2").getJSONArray("shortages");
        // The count before the action gives the index at which the new report will land.
        int before = shortages.size();
        Activity absent = fromOrderDetail("2", R.id.tv_absent);
        View line = ((ViewGroup) absent.findViewById(R.id.ll_product)).getChildAt(0);
        assertEquals(order("2").getJSONArray("productdata").getJSONObject(0).getString("name"), ((TextView) line.findViewById(R.id.tv_name)).getText().toString());
        // Two taps raise the shortage of the first product to 2.
        line.findViewById(R.id.iv_add).performClick();
        line.findViewById(R.id.iv_add).performClick();
        ((EditText) absent.findViewById(R.id.et_problem_desc)).setText("  少两袋 ");
        click(absent, R.id.tv_submit);
        waitFor("report sent", absent::isFinishing);
        assertEquals(before + 1, shortages.size());
        JSONObject report = shortages.getJSONObject(before);
        assertEquals("少两袋", report.getString("remark"));
        assertEquals("2", report.getJSONArray("products").getJSONObject(0).getString("amount"));
    }

    @Test
    public void shortageIsCappedAtTheBoughtAmount() {
        // Builds the screen's intent directly, so no server data is involved.
        AbsentInfo info = new AbsentInfo();
        info.setSop_id("2_1");
        info.setPname("大米");
        info.setAmount(2);
        ArrayList<AbsentInfo> data = new ArrayList<>();
        data.add(info);
        Intent intent = new Intent(context(), ProductAbsentActivity.class).putExtra("data", data).putExtra("order_id", "2");
        Activity absent = start(ProductAbsentActivity.class, intent);
        View line = ((ViewGroup) absent.findViewById(R.id.ll_product)).getChildAt(0);
        TextView count = line.findViewById(R.id.tv_count);
        // Three taps against a bought amount of 2: the count stops at 2 and the third tap shows
        // the cap toast.
        for (int i = 0; i < 3; i++) line.findViewById(R.id.iv_add).performClick();
        assertEquals("2", count.getText().toString());
        assertEquals("缺货数量不能超过购买数量", ShadowToast.getTextOfLatestToast());
        line.findViewById(R.id.iv_reduce).performClick();
        line.findViewById(R.id.iv_reduce).performClick();
        assertEquals("0", count.getText().toString());
        // At zero the reduce button is hidden rather than disabled.
        assertEquals(View.INVISIBLE, line.findViewById(R.id.iv_reduce).getVisibility());
        click(absent, R.id.tv_submit);
        // Submitting with every count at zero is refused and the screen stays open.
        assertEquals("请选择缺货产品数量", ShadowToast.getTextOfLatestToast());
        assertFalse(absent.isFinishing());
    }

    @Test
    public void complaintWithPictureIsSent() throws Exception {
        logIn("1");
        // A four-byte temp file is the single image the provider reports.
        Images.picture = File.createTempFile("picture", ".png");
        Images.picture.deleteOnExit();
        Files.write(Images.picture.toPath(), new byte[]{1, 2, 3, 4});
        // Registers the provider under the "media" authority, so the app's image queries reach it.
        Robolectric.setupContentProvider(Images.class, "media");
        // Camera permission is granted in advance so choosing a picture needs no permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONArray feedbacks = server.data().getJSONArray("feedbacks");
        int before = feedbacks.size();
        Activity complaint = fromOrderDetail("1", R.id.feedback);
        ViewGroup products = complaint.findViewById(R.id.radioGroup);
        // Order 1 lists two products as choices, and one must be chosen before submitting.
        assertEquals(2, products.getChildCount());
        click(complaint, R.id.submit);
        assertEquals("请选择问题产品", ShadowToast.getTextOfLatestToast());
        // The second product has product_id 102 on the server.
        products.getChildAt(1).performClick();
        ((EditText) complaint.findViewById(R.id.etBatch)).setText("20180502");
        ((EditText) complaint.findViewById(R.id.etProblem)).setText("桶身凹陷");
        row(complaint, R.id.recycleView, 0).findViewById(R.id.image).performClick();
        RecyclerView pictures = complaint.findViewById(R.id.recycleView);
        // The grid count reaching 2 marks the chosen picture as added.
        waitFor("picture chosen", () -> pictures.getAdapter().getItemCount() == 2);
        click(complaint, R.id.submit);
        waitFor("complaint sent", complaint::isFinishing);
        assertEquals(before + 1, feedbacks.size());
        JSONObject sent = feedbacks.getJSONObject(before);
        assertEquals("102", sent.getString("product_id"));
        assertEquals("20180502", sent.getString("batch"));
        assertEquals("桶身凹陷", sent.getString("problem"));
        // Exactly one image reaches the server with the complaint.
        assertEquals(1, sent.getJSONArray("imgs").size());
    }

    @Test
    public void complaintIsConfirmedFromMyComplaints() {
        logIn("1");
        JSONObject newest = null;
        // Keeps the last of shop 1's complaints in list order.
        for (Object f : server.data().getJSONArray("feedbacks")) {
            if ("1".equals(((JSONObject) f).getString("shop_id"))) newest = (JSONObject) f;
        }
        // The server marks the complaint solved with this result, so the list shows it as awaiting
        // confirmation.
        server.solveFeedback(newest.getString("fd_id"), "已补发");
        newest.remove("imgs"); // a detail with no image list shows an empty grid
        Activity list = start(MyFeedbackActivity.class);
        View first = row(list, R.id.recycleView, 0);
        TextView status = first.findViewById(R.id.tv_status);
        assertEquals("已处理，请确认", status.getText().toString());
        assertEquals("订单号：" + newest.getString("ordernumber"), ((TextView) first.findViewById(R.id.tv_fdno)).getText().toString());
        first.findViewById(R.id.llDetail).performClick();
        // Toasts are cleared before the detail opens, so the null check below proves loading the
        // detail raised none.
        ShadowToast.reset();
        Activity detail = next(list);
        waitFor("complaint detail", () -> text(detail, R.id.tvResult).equals("已补发"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(newest.getString("problem"), text(detail, R.id.tvProblem));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.confirm).getVisibility());
        click(detail, R.id.confirm);
        waitFor("confirmed", detail::isFinishing);
        // Confirming sets the complaint's status_id to 4 on the server.
        assertEquals(4, newest.getIntValue("status_id"));
        // The list screen reloads after the detail finishes and shows the first row as done.
        waitFor("list reloaded", () -> "已完成".equals(((TextView) row(list, R.id.recycleView, 0).findViewById(R.id.tv_status)).getText().toString()));
    }
}
