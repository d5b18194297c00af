/*
 * Exercises the order flow end to end. It covers choosing delivery, the preview and its totals,
 * paying by WeChat, Alipay or at zero cost, the order list's status tabs, and the order detail's
 * actions. Most tests register a fresh shop with newShop and create orders with save, both posting
 * straight to the fake server through api. Screens are then opened with Intents carrying a cart,
 * pay info or an order id. The server's data is read back through order and changed directly by
 * giveTicket and setOrderStatus, so each screen sees the state under test.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.MallApplication;
import com.pelralia.mall.R;
import com.pelralia.mall.model.CartInfo;
import com.pelralia.mall.model.PayInfo;
import com.pelralia.mall.ui.cart.CartFragment;
import com.pelralia.mall.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delivery, preview, paying, the order list and the order detail. */
public class OrderTest extends AppTest {
    /**
     * Each value is a product id and a format id joined by a colon, which cart() splits apart.
     */
    private static final String RICE = "101:1011", SAUCE = "103:1031", SHRIMP = "106:1061";

    @Test
    public void deliveryChoicesLeadToThePreviewThatCreatesTheOrder() throws IOException {
        logIn(newShop());
        ArrayList<CartInfo> cart = cart(SAUCE, 2);
        DeliverInfoActivity deliver = start(DeliverInfoActivity.class, new Intent(context(), DeliverInfoActivity.class).putExtra("cart", cart));
        waitFor("delivery info", () -> deliver.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // Going on before a time is picked is refused with a toast and starts no screen.
        click(deliver, R.id.next);
        assertEquals("请选择送货时间", ShadowToast.getTextOfLatestToast());
        String day = pick(deliver, R.id.ll_choose_date);
        assertEquals(day, text(deliver, R.id.tv_date));
        click(deliver, R.id.next);
        assertEquals("请选择配送方式", ShadowToast.getTextOfLatestToast());
        assertEquals("门店自提", pick(deliver, R.id.ll_choose_deliver_type));
        assertEquals("到仓库自提，无运费", text(deliver, R.id.tvTips));
        ((EditText) deliver.findViewById(R.id.etRemark)).setText(" 早上送 ");
        click(deliver, R.id.next);

        Activity preview = next(deliver);
        // The three preview fields are joined with nothing between them, so any space left on the
        // remark would break the match.
        assertEquals(day + "门店自提早上送", text(preview, R.id.tvDate) + text(preview, R.id.tvDeliver) + text(preview, R.id.tvRemark));
        waitFor("preview", () -> preview.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // Two sauces at 8.50 each make 17.00, and store pickup adds no fee.
        assertEquals("￥17.00", text(preview, R.id.tvSumMoney));
        click(preview, R.id.submit);
        // Submitting finishes both the preview and the delivery screen, then opens the pay screen.
        waitFor("order", preview::isFinishing);
        assertTrue(deliver.isFinishing());
        Activity pay = next(preview);
        JSONObject order = order(text(pay, R.id.tvOrderNumber));
        assertEquals("￥17.00", text(pay, R.id.tvMoney));
        // The second delivery choice is stored as delivertype_id 2, the remark is trimmed, and 5
        // is the status of a new unpaid order.
        assertEquals(day + "2早上送5", order.getString("delivertime") + order.get("delivertype_id") + order.get("remark") + order.get("status"));
    }

    @Test
    public void previewShowsFeeDiscountAndTickets() throws IOException {
        String shop = newShop();
        logIn(shop);
        Activity small = preview(cart(SAUCE, 3));
        // totals lists product money, delivery fee, discount and total: three sauces at 8.50 are
        // 25.50, plus a 10.00 fee, make 35.50.
        assertEquals("￥25.50 ￥10.00 ￥0.00 ￥35.50", totals(small));
        assertEquals(View.GONE, small.findViewById(R.id.ticket).getVisibility());
        // Ten rice at 30.00 make 300.00 with no fee and 20.00 off, leaving 280.00.
        assertEquals("￥300.00 ￥0.00 ￥20.00 ￥280.00", totals(preview(cart(RICE, 10))));
        giveTicket(shop);
        Activity ticketed = preview(cart(SHRIMP, 1));
        // Ticket 202 covers the whole 88.00 shrimp (shown as -88.00), so only the 10.00 fee is
        // left to pay.
        assertEquals("￥88.00 ￥10.00 ￥0.00 ￥10.00", totals(ticketed));
        assertEquals(View.VISIBLE, ticketed.findViewById(R.id.ticket).getVisibility());
        assertEquals("-￥88.00", text(ticketed, R.id.tvTicketMoney));
    }

    @Test
    public void payingTriesWeChatOrAlipayAndZeroIsPaidAtOnce() throws IOException {
        String shop = newShop();
        // One sauce with delivery 1: 8.50 plus the 10.00 fee gives 18.50.
        JSONObject saved = save(shop, "1", SAUCE, 1);
        Activity pay = start(OrderPayActivity.class, payIntent(saved));
        assertEquals("￥18.50", text(pay, R.id.tvMoney));
        click(pay, R.id.submit);
        // With no payment app the attempt fails, but the order's paytype is already stored on the
        // server as 21.
        waitForToast("支付失败");
        assertEquals("[\"21\"]", order(saved.getString("ordernumber")).getString("paytype"));
        // Clearing the toast keeps the next wait from matching the old one.
        ShadowToast.reset();
        click(pay, R.id.ll_alipay);
        click(pay, R.id.submit);
        waitForToast("支付失败");
        assertEquals("[\"22\"]", order(saved.getString("ordernumber")).getString("paytype"));
        assertNull(shadowOf(pay).getNextStartedActivity());
        // This switch makes PayTask report success; resetting it in finally keeps later payments
        // failing as before.
        PayTask.setPaidForTest(true);
        try {
            click(pay, R.id.submit);
            waitFor("Alipay paid", pay::isFinishing);
        } finally {
            PayTask.setPaidForTest(false);
        }
        Activity detail = next(pay);
        assertEquals(saved.getString("order_id"), detail.getIntent().getStringExtra("order_id"));

        giveTicket(shop);
        // With the ticket the shrimp order comes to 0.00, since delivery 2 has no fee.
        JSONObject free = save(shop, "2", SHRIMP, 1);
        // the cart tab holds the shrimp and the sauce; paying takes the shrimp out of the cart
        ArrayList<CartInfo> both = cart(SAUCE, 1);
        both.addAll(cart(SHRIMP, 1));
        // The cart is saved on the server, and logging in again with MainActivity loads it into
        // MallApplication's cart.
        api("info/cartsave", "shop_id", shop, "cart", JSON.toJSONString(both));
        logIn(shop);
        MainActivity main = start(MainActivity.class);
        waitFor("the cart", () -> MallApplication.getAppCartInfos().size() == 2);
        click(main, R.id.rlCart);
        View cart = null;
        // The cart tab's view is found among the fragments and copied into a final variable so the
        // lambdas can use it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof CartFragment) cart = f.getView();
        View cartTab = cart;
        waitFor("the cart tab", () -> cartTab.findViewById(R.id.discount_text).isShown());
        ShadowToast.reset();
        Activity payFree = start(OrderPayActivity.class, payIntent(free));
        assertEquals("￥0.00", text(payFree, R.id.tvMoney));
        click(payFree, R.id.submit);
        // A zero total is paid with no payment app: the status becomes 10, and the screen finishes
        // and opens the detail.
        waitForToast("支付成功");
        assertEquals(10, order(free.getString("ordernumber")).getIntValue("status"));
        assertTrue(payFree.isFinishing());
        assertEquals(free.getString("order_id"), next(payFree).getIntent().getStringExtra("order_id"));
        // Paying takes the shrimp out of the app cart, leaving only the sauce (pid 103) at 8.5;
        // the cart tab updates, and settle stays enabled.
        waitFor("the cart after paying", () -> MallApplication.getAppCartInfos().size() == 1);
        assertEquals("103", MallApplication.getAppCartInfos().get(0).getPid());
        assertEquals("￥8.5", text(cartTab, R.id.tvTotal));
        assertTrue(cartTab.findViewById(R.id.settle).isEnabled());
    }

    @Test
    public void orderListTabsFollowTheStatusAndReloadAfterCancelling() throws IOException {
        String shop = newShop();
        String unpaid = save(shop, "1", SAUCE, 1).getString("ordernumber");
        // The four orders end up unpaid, 20, 60 and cancelled through the cancel endpoint.
        server.setOrderStatus(save(shop, "1", SAUCE, 2).getString("ordernumber"), 20);
        server.setOrderStatus(save(shop, "1", SAUCE, 3).getString("ordernumber"), 60);
        api("order/cancel", "ordernumber", save(shop, "1", SAUCE, 4).getString("ordernumber"));
        logIn(shop);
        OrderListActivity list = start(OrderListActivity.class);
        Fragment[] tabs = new Fragment[4];
        // Each tab's status argument runs from 1 to 4, so status - 1 is its slot in the array.
        for (Fragment tab : list.getSupportFragmentManager().getFragments()) tabs[tab.getArguments().getInt("status") - 1] = tab;
        // 1 + 1 + 1 + 4 = 7 rows, because the fourth tab lists every order, newest first.
        waitFor("four tabs", () -> rows(tabs[0]).size() + rows(tabs[1]).size() + rows(tabs[2]).size() + rows(tabs[3]).size() == 7);
        assertEquals("[未支付]", rows(tabs[0]).toString());
        assertEquals("[已审核]", rows(tabs[1]).toString());
        assertEquals("[已完成]", rows(tabs[2]).toString());
        assertEquals("[已取消, 已完成, 已审核, 未支付]", rows(tabs[3]).toString());
        click(list, R.id.rbFinish);
        // rbFinish selects the third tab, page 2.
        assertEquals(2, ((ViewPager) list.findViewById(R.id.viewpager)).getCurrentItem());

        ((RecyclerView) tabs[0].getView().findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.llDetail).performClick();
        Activity detail = next(list);
        waitFor("detail", () -> detail.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals(unpaid, text(detail, R.id.tvOrderNumber));
        click(detail, R.id.cancel);
        clickText(ShadowDialog.getLatestDialog(), ""); // the confirm button: the order screen gives it no word
        // Cancelling reloads the tabs: the first tab empties, the last shows the order as
        // cancelled, and the detail hides its pay bar.
        waitFor("cancelled and the tabs reloaded", () -> rows(tabs[0]).isEmpty()
                && "[已取消, 已完成, 已审核, 已取消]".equals(rows(tabs[3]).toString())
                && detail.findViewById(R.id.llPay).getVisibility() == View.GONE);
        assertEquals(80, order(unpaid).getIntValue("status"));
    }

    @Test
    public void orderDetailOffersWhatTheStatusAllows() throws IOException {
        String shop = newShop();
        logIn(shop);
        // statuses and shown pair up by index; each shown entry is the names of the visible bars
        // joined in a fixed order.
        int[] statuses = {5, 10, 20, 50, 60, 80};
        String[] shown = {"pay", "", "", "deliver", "feedback", ""};
        List<Activity> details = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++) {
            JSONObject saved = save(shop, "1", SAUCE, 1);
            // Status 80 is reached through the cancel endpoint instead of being set directly.
            if (statuses[i] == 80) api("order/cancel", "ordernumber", saved.getString("ordernumber"));
            else server.setOrderStatus(saved.getString("ordernumber"), statuses[i]);
            Activity detail = detail(saved.getString("order_id"));
            details.add(detail);
            String bars = (visible(detail, R.id.llPay) ? "pay" : "") + (visible(detail, R.id.ll_deliver) ? "deliver" : "")
                    + (visible(detail, R.id.llFeedback) ? "feedback" : "");
            assertEquals("status " + statuses[i], shown[i], bars);
        }
        click(details.get(0), R.id.toPay);
        waitFor("pay screen", () -> shadowOf(details.get(0)).peekNextStartedActivity() != null);
        // The pay screen shows 8.50 plus the 10.00 fee.
        assertEquals("￥18.50", text(next(details.get(0)), R.id.tvMoney));

        // Index 3 is the order with status 50, which offers the delivery bar.
        Activity dispatched = details.get(3);
        click(dispatched, R.id.tv_absent);
        waitFor("shortage screen", () -> shadowOf(dispatched).peekNextStartedActivity() != null);
        // The shortage screen receives the order's one product.
        assertEquals(1, ((List<?>) shadowOf(dispatched).getNextStartedActivity().getSerializableExtra("data")).size());
        click(dispatched, R.id.tv_finish);
        // Finishing delivery swaps the bars: delivery hides and feedback shows.
        waitFor("finished", () -> visible(dispatched, R.id.llFeedback) && !visible(dispatched, R.id.ll_deliver));

        click(dispatched, R.id.feedback);
        waitFor("complaint screen", () -> shadowOf(dispatched).peekNextStartedActivity() != null);
        Intent complaint = shadowOf(dispatched).getNextStartedActivity();
        assertEquals(ProductFeedbackActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals(1, ((List<?>) complaint.getSerializableExtra("products")).size());
    }

    /** Opens a picker, turns its wheel on to the second item and confirms; returns the item. */
    private static String pick(Activity activity, int row) {
        // Scrolling one row height and releasing lets the wheel settle on the next item; idling
        // 200 ms lets it settle before OK. The label is read from child 2 of the row list.
        click(activity, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = dialog.findViewById(R.id.time_picker);
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        wheel.scrollTo(0, rows.getChildAt(0).getHeight());
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        dialog.findViewById(R.id.ok).performClick();
        return ((TextView) rows.getChildAt(2)).getText().toString();
    }

    private static void clickText(Dialog dialog, String label) {
        // A breadth-first walk whose list grows while it is read; it clicks every TextView with
        // that exact text, not only the first one it finds.
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) view.performClick();
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) views.add(((ViewGroup) view).getChildAt(j));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Activity detail(String orderId) {
        Activity detail = start(OrderDetailActivity.class, new Intent(context(), OrderDetailActivity.class).putExtra("order_id", orderId));
        waitFor("order " + orderId, () -> visible(detail, R.id.container));
        return detail;
    }

    private static Activity preview(ArrayList<CartInfo> cart) {
        Activity preview = start(PreOrderActivity.class, new Intent(context(), PreOrderActivity.class).putExtra("cart", cart)
                .putExtra("deliverId", "1").putExtra("deliverTime", "2030-01-01"));
        waitFor("preview", () -> visible(preview, R.id.container));
        return preview;
    }

    private static String totals(Activity preview) {
        return text(preview, R.id.tvProductMoney) + " " + text(preview, R.id.tvDeliverFee) + " "
                + text(preview, R.id.tvDiscountMoney) + " " + text(preview, R.id.tvSumMoney);
    }

    /** The status labels of the rows a tab shows. */
    private static List<String> rows(Fragment tab) {
        // The list is laid out by hand so that its rows exist as children; rows without a status
        // view are skipped.
        RecyclerView recycler = tab.getView().findViewById(R.id.recyclerView);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView status = recycler.getChildAt(i).findViewById(R.id.tv_order_status);
            if (status != null) labels.add(status.getText().toString());
        }
        return labels;
    }

    private static ArrayList<CartInfo> cart(String product, int amount) {
        CartInfo info = new CartInfo();
        info.setPid(product.split(":")[0]);
        CartInfo.FormatInfo format = new CartInfo.FormatInfo();
        format.setPf_id(product.split(":")[1]);
        format.setAmount(amount);
        info.getFormats().add(format);
        ArrayList<CartInfo> cart = new ArrayList<>();
        cart.add(info);
        return cart;
    }

    private static Intent payIntent(JSONObject saved) {
        return new Intent(context(), OrderPayActivity.class).putExtra("payInfo", saved.toJavaObject(PayInfo.class));
    }

    private static JSONObject order(String ordernumber) {
        for (Object x : server.data().getJSONArray("orders")) {
            if (ordernumber.equals(((JSONObject) x).getString("ordernumber"))) return (JSONObject) x;
        }
        throw new AssertionError("no order " + ordernumber);
    }

    /** A shop of this test's own, registered through the server's endpoints. */
    private static String newShop() throws IOException {
        // "17" plus nine digits from nanoTime: a clock ending in 000012345 gives 17000012345.
        // floorMod keeps the number non-negative, and %09d pads it to eleven digits in all.
        String mobile = "17" + String.format("%09d", Math.floorMod(System.nanoTime(), 1000000000L));
        // The register code is requested first so that server.code can hand it back for
        // registration.
        api("default/code", "mobile", mobile, "type", "register");
        return api("default/register", "mobile", mobile, "code", server.code(mobile, "register"), "password", "123456",
                "name", "t3", "linkman", "王五", "city_id", "1", "address", "一号路", "labels", "[]").getString("shop_id");
    }

    /** One ticket 202 for the shop, as a paid purchase leaves it, without using up the shared campaign's stock. */
    private static void giveTicket(String shop) {
        for (Object x : server.data().getJSONArray("shops")) {
            // Puts the ticket count in directly instead of buying through the campaign.
            if (shop.equals(((JSONObject) x).getString("shop_id"))) ((JSONObject) x).getJSONObject("tickets").put("202", 1);
        }
    }

    private static JSONObject save(String shop, String deliverId, String product, int amount) throws IOException {
        return api("order/save", "shop_id", shop, "deliver_id", deliverId, "delivertime", "2030-01-01", "remark", "",
                "products", JSON.toJSONString(cart(product, amount)));
    }

    private static JSONObject api(String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        // params alternate name and value; an odd count throws on params[i + 1]. Only values are
        // URL-encoded, so ("a", "1 2") becomes a=1+2.
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.shop.example/v1/" + path).openConnection();
        // Turning on output makes the request a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The reply is read whole and parsed as JSON; getInputStream throws IOException on an
        // error status.
        return JSON.parseObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
