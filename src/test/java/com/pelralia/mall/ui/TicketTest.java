/*
 * Tests the ticket screens under Robolectric: the sale screen's counts and totals, the pay screen
 * writing orders to the shared server data, and the my-tickets list with its consume and buy
 * pages. The row helper waits until a list has bound a position, so no test touches a row before
 * it is shown. sale and pay log in as shop 1 before starting a screen. pay builds its ticket list
 * itself and starts TicketPayActivity directly, so payment can be tried with any count, even one
 * below a ticket's minimum.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.pelralia.mall.model.TicketModel;
import com.pelralia.mall.ui.cart.TicketBuyFragment;
import com.pelralia.mall.ui.cart.TicketOrderFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ticket sale, ticket payment, my tickets and their records. */
public class TicketTest extends AppTest {

    private static View row(View root, int list, int position) {
        RecyclerView view = root.findViewById(list);
        // findViewHolderForAdapterPosition gives null until the list has laid out that row, so the
        // wait ends once the row exists.
        waitFor("row " + position, () -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TicketActivity sale() {
        logIn("1");
        TicketActivity sale = start(TicketActivity.class);
        // Waiting for row 1 means both ticket rows are shown before a test taps either.
        row(sale.getWindow().getDecorView(), R.id.recycleView, 1);
        return sale;
    }

    /** The pay screen for a cart of one ticket, as the sale screen hands it on. */
    private static Activity pay(String pid, int number) {
        TicketModel.TicketInfo info = new TicketModel.TicketInfo();
        info.setPid(pid);
        info.setName("券" + pid);
        // Prices match the sale screen: 72.00 for ticket 201 and 80.00 for the other.
        info.setPrice(pid.equals("201") ? "72.00" : "80.00");
        info.setUnit("张");
        info.setNumber(number);
        ArrayList<TicketModel.TicketInfo> cart = new ArrayList<>();
        cart.add(info);
        logIn("1");
        return start(TicketPayActivity.class, new Intent(context(), TicketPayActivity.class).putExtra("cart", cart));
    }

    @Test
    public void saleTotalsTheChosenTicketsAndGoesOnToPaying() {
        TicketActivity sale = sale();
        assertTrue(text(sale, R.id.tvCountDown).matches("还剩\\d+时\\d+分\\d+秒活动结束"));
        View root = sale.getWindow().getDecorView();
        assertFalse(sale.findViewById(R.id.tvSubmit).isEnabled());
        // Oil's first add jumps to its minimum of 2, and the other ticket's add gives 1. That is 3
        // tickets and 2 x 72.0 + 80.0 = ￥224.0, carried on to the pay screen.
        row(root, R.id.recycleView, 0).findViewById(R.id.iv_add).performClick();
        row(root, R.id.recycleView, 1).findViewById(R.id.iv_add).performClick();
        assertEquals("3", text(sale, R.id.tvNum));
        assertEquals("￥224.0", text(sale, R.id.tvAmount));
        click(sale, R.id.tvSubmit);
        Activity pay = next(sale);
        assertEquals(2, ((ViewGroup) pay.findViewById(R.id.ll_menu)).getChildCount());
        assertEquals("￥224.0", text(pay, R.id.tvMoney));
    }

    @Test
    public void ticketMinimumIsBoughtAsABlock() {
        TicketActivity sale = sale();
        View oil = row(sale.getWindow().getDecorView(), R.id.recycleView, 0);
        // The first add on oil goes straight to its minimum of 2; one more makes 3 x 72.0 = 216.0.
        oil.findViewById(R.id.iv_add).performClick();
        assertEquals("2", text(oil, R.id.tv_count));
        oil.findViewById(R.id.iv_add).performClick();
        assertEquals("3", text(sale, R.id.tvNum));
        assertEquals("￥216.0", text(sale, R.id.tvAmount));
        // Reducing from 3 gives 2, and reducing from the minimum drops straight to 0, hiding the
        // badge and disabling submit.
        oil.findViewById(R.id.iv_reduce).performClick();
        assertEquals("2", text(oil, R.id.tv_count));
        oil.findViewById(R.id.iv_reduce).performClick();
        assertEquals("0", text(oil, R.id.tv_count));
        assertEquals(View.GONE, sale.findViewById(R.id.tvNum).getVisibility());
        assertEquals("￥0.0", text(sale, R.id.tvAmount));
        assertFalse(sale.findViewById(R.id.tvSubmit).isEnabled());

        JSONArray orders = server.data().getJSONArray("ticket_orders");
        int before = orders.size();
        // One oil ticket, below its minimum of 2, is sent from the pay screen. The submit is
        // refused with the minimum message, and no order is added.
        Activity pay = pay("201", 1);
        click(pay, R.id.submit);
        waitForToast("花生油提货券不足起购量2");
        assertEquals(before, orders.size());
    }

    @Test
    public void ticketPaymentAsksForTheOrderAndPays() {
        JSONArray orders = server.data().getJSONArray("ticket_orders");
        int before = orders.size();
        Activity pay = pay("202", 3);
        assertEquals("￥240.0", text(pay, R.id.tvMoney));
        // With payment set to fail, the order is still written: 3 x 80.00 = 240.00 for shop 1. The
        // pay screen stays open.
        PayTask.setPaidForTest(false);
        click(pay, R.id.submit);
        waitForToast("支付失败");
        assertFalse(pay.isFinishing());
        JSONObject order = orders.getJSONObject(before);
        assertEquals("1", order.getString("shop_id"));
        assertEquals("240.00", order.getString("money"));
        assertEquals(3, order.getJSONArray("items").getJSONObject(0).getIntValue("amount"));
        // With payment set to succeed, the same submit finishes the screen with a success toast.
        // finally sets failure back, so later tests start from it.
        PayTask.setPaidForTest(true);
        try {
            click(pay, R.id.submit);
            waitFor("paid", pay::isFinishing);
            assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        } finally {
            PayTask.setPaidForTest(false);
        }
    }

    private static JSONObject newest(JSONArray records) {
        JSONObject last = null;
        // Keeps the last 201 record in list order, or null when there is none.
        for (Object x : records) if ("201".equals(((JSONObject) x).getString("pid"))) last = (JSONObject) x;
        return last;
    }

    private static <T extends Fragment> T page(Activity activity, Class<T> type) {
        // The cast throws ClassCastException if the activity is not a TicketDetailActivity; no
        // matching fragment fails with the fragment's name.
        for (Fragment f : ((TicketDetailActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void myTicketsShowConsumeAndBuyRecords() {
        logIn("1");
        JSONObject shop = server.data().getJSONArray("shops").getJSONObject(0);
        Activity mine = start(MyTicketActivity.class);
        View oil = row(mine.getWindow().getDecorView(), R.id.recycleView, 0);
        assertEquals("花生油提货券", text(oil, R.id.tv_pftname));
        // The shown amount comes from shop 0's count of ticket 201 on the server.
        assertEquals("x" + shop.getJSONObject("tickets").getIntValue("201"), text(oil, R.id.tv_amount));
        oil.findViewById(R.id.llDetail).performClick();
        Activity detail = next(mine);
        assertEquals("花生油提货券", text(detail, R.id.tvName));

        JSONObject consume = newest(shop.getJSONArray("consumes"));
        // The consume page's first row must be the latest 201 consume; tapping it opens
        // OrderDetailActivity for that order_id.
        View used = row(page(detail, TicketOrderFragment.class).getView(), R.id.recyclerView, 0);
        assertEquals("订单号：" + consume.getString("ordernumber"), text(used, R.id.textViewTitle));
        assertEquals("x" + consume.getIntValue("nums"), text(used, R.id.textViewTicketsNum));
        used.findViewById(R.id.llDetail).performClick();
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(consume.getString("order_id"), order.getStringExtra("order_id"));

        // rbBuy switches to the buy page, whose first row must be the latest 201 purchase.
        click(detail, R.id.rbBuy);
        JSONObject buy = newest(shop.getJSONArray("buys"));
        View bought = row(page(detail, TicketBuyFragment.class).getView(), R.id.recyclerView, 0);
        assertEquals(buy.getString("datetime"), text(bought, R.id.tvUsedTime));
        assertEquals("x" + buy.getIntValue("nums"), text(bought, R.id.tvUsedNum));
    }
}
