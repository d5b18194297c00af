/*
 * Drives the main screen's home, product and cart tabs and the search and product detail screens
 * under Robolectric. It checks that a cart change made on one screen shows on all of them and in
 * the totals. Each test first makes its own shop with a seeded cart through newShop, so tests
 * never share cart state. Any edit to the shared server data happens under the server's lock, and
 * the old value goes back in finally. Helpers such as home, brandPager and searchFor wait for a
 * screen's data and then idle the main looper, so later taps meet loaded views. cartAmount reads
 * the app-wide cart, while saved and collected read what the server holds.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.*;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.MallApplication;
import com.pelralia.mall.R;
import com.pelralia.mall.model.*;
import com.pelralia.mall.ui.cart.*;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home, product tab, search, product detail, cart; the cart kept in step between screens; cart totals. */
public class ShoppingTest extends AppTest {
    /**
     * A one-product cart entry for product 101 with its format 1011, where %d is the amount:
     * String.format(RICE, 2) gives amount:2. fastjson's default parsing reads the single quotes
     * and bare keys.
     */
    private static final String RICE = "{pid:'101',formats:[{pf_id:'1011',amount:%d}]}";

    @Test
    public void homeShowsBannersLabelsBrandsProductsAndTheTicketSale() {
        newShop("[]");
        JSONObject campaign = server.data().getJSONObject("campaign");
        // The real end time is kept so finally can restore it, since other tests read the same
        // server data.
        long end = campaign.getLongValue("end");
        synchronized (server) {
            campaign.put("end", System.currentTimeMillis() + 90000); // ends in 1分29秒
        }
        try {
            MainActivity main = start(MainActivity.class);
            View home = home(main);
            String countdown = text(home, R.id.tvCountDown);
            // The seconds are read back rather than fixed because some time passes before the
            // screen draws. "还剩1分" is four characters, so for "还剩1分29秒活动结束" the substring is 29.
            int seconds = Integer.parseInt(countdown.substring(4, countdown.indexOf('秒')));
            assertEquals("还剩1分" + seconds + "秒活动结束", countdown);
            // Advancing the paused main looper by one second of fake time makes the countdown tick
            // exactly once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("还剩1分" + (seconds - 1) + "秒活动结束", text(home, R.id.tvCountDown));
            assertEquals(2, ((RecyclerView) home.findViewById(R.id.recyclerViewTicket)).getAdapter().getItemCount());
            ViewPager banners = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
            assertEquals(2, banners.getAdapter().getCount());
            // Tapping the first banner page starts an activity whose url extra is that banner's
            // link.
            banners.getChildAt(0).performClick();
            assertEquals("http://api.shop.example/page/spring", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

            ViewGroup brands = home.findViewById(R.id.llBrand);
            // Checking the second brand unchecks the first, so the brands act as a single choice,
            // and the product list below changes to that brand.
            brands.getChildAt(1).performClick();
            idle();
            assertFalse(((CheckBox) brands.getChildAt(0)).isChecked());
            View sauce = row(home, "500ml");
            // Two adds and one reduce leave 1, which must show in the row, in the app-wide cart
            // and in the main screen's badge.
            click(sauce, R.id.iv_add);
            click(sauce, R.id.iv_add);
            click(sauce, R.id.iv_reduce);
            assertEquals("1", text(sauce, R.id.tv_count));
            assertEquals(1, cartAmount("103", "1031"));
            assertEquals("1", text(main, R.id.tvNum));
            brands.getChildAt(2).performClick();
            idle();
            // The third brand's 1kg product can only be bought with a pre-order ticket, and its
            // row says so.
            assertEquals("需使用预购券购买", text(row(home, "1kg"), R.id.tvAbsent));

            GridView labels = (GridView) ((ViewPager) home.findViewById(R.id.vp_content)).getChildAt(0);
            assertEquals(3, labels.getAdapter().getCount());
            // A tap on the second label opens the product tab with its brand pager on page 1.
            labels.performItemClick(null, 1, 1);
            assertTrue(((RadioButton) main.findViewById(R.id.rbProduct)).isChecked());
            assertEquals(1, brandPager(main).getCurrentItem());
            // Ninety more seconds run past the end set above, so the countdown is hidden and the
            // time text reads as ended.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            assertEquals(View.GONE, home.findViewById(R.id.tvCountDown).getVisibility());
            assertEquals("活动结束", text(home, R.id.tv_time));
        } finally {
            // Put back under the lock even when an assertion failed, so the next test sees the
            // server's own end time.
            synchronized (server) {
                campaign.put("end", end);
            }
        }
    }

    /**
     * The 300dp-high screen keeps the product list taller than the screen, so scrollBy can move it
     * and change which class is marked.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void productTabShowsBrandsAndClassesInStepWithProducts() {
        newShop("[]");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rlProduct);
        ViewPager pager = brandPager(main);
        SmartTabLayout tabs = fragment(main, ProductFragment.class).getView().findViewById(R.id.smartTabLayout);
        assertEquals("冻品", ((TextView) tabs.getTabAt(2)).getText().toString());
        View child = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
        ListView classes = child.findViewById(R.id.lvClass);
        RecyclerView products = child.findViewById(R.id.rvProducts);
        assertEquals(2, classes.getAdapter().getCount());
        // Scrolling far past the end reaches the last products, which belong to the second class,
        // so the class list marks that one. A tap on the first class then moves the mark back and
        // scrolls the products to the top.
        products.scrollBy(0, 10000);
        idle();
        assertEquals(View.VISIBLE, classes.getChildAt(1).findViewById(R.id.indicator).getVisibility());
        classes.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.INVISIBLE, classes.getChildAt(1).findViewById(R.id.indicator).getVisibility());
        assertEquals(0, ((LinearLayoutManager) products.getLayoutManager()).findFirstVisibleItemPosition());

        // The rice row is found in this brand page by its 5kg name, and the same add, add, reduce
        // leaves 1 in the app-wide cart.
        View rice = row(child, "5kg");
        click(rice, R.id.iv_add);
        click(rice, R.id.iv_add);
        click(rice, R.id.iv_reduce);
        assertEquals("1", text(rice, R.id.tv_count));
        assertEquals(1, cartAmount("101", "1011"));

        // reloaded after a follow change: a brand with no classes left shows the empty gif, and no brands clear the tabs
        JSONArray brands = server.data().getJSONArray("brands");
        JSONObject first = brands.getJSONObject(0);
        JSONArray firstClasses = first.getJSONArray("classes");
        // A copy of the brand list is taken before the list is cleared below, so finally can
        // refill it in the same order.
        List<Object> all = new java.util.ArrayList<>(brands);
        // The current adapter is kept only to notice the reload, because the pager gets a new
        // adapter each time the brands come back.
        Object adapter = pager.getAdapter();
        try {
            synchronized (server) {
                first.put("classes", new JSONArray());
            }
            // A concern_change event makes the product tab load the brands again.
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEventOnlyCode("concern_change"));
            waitFor("the empty brand", () -> pager.getAdapter() != adapter);
            View emptied = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
            // With its class list emptied, the first brand's page shows the gif and hides the
            // class and product container.
            assertEquals(View.VISIBLE, emptied.findViewById(R.id.gifView).getVisibility());
            assertEquals(View.GONE, emptied.findViewById(R.id.container).getVisibility());
            synchronized (server) {
                brands.clear();
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEventOnlyCode("concern_change"));
            // With no brands at all, the pager is left without an adapter and the tab strip has no
            // tabs.
            waitFor("no brands", () -> pager.getAdapter() == null);
            assertNull(tabs.getTabAt(0));
        } finally {
            // Restores the first brand's classes and the full brand list inside one lock, so no
            // request sees them half put back.
            synchronized (server) {
                first.put("classes", firstClasses);
                brands.clear();
                brands.addAll(all);
            }
        }
    }

    @Test
    public void searchMarksTheKeywordAndChangesTheCart() {
        // The cart starts with two 5kg rice at 30.0 each, so the search screen opens with a badge
        // of 2 and ￥60.0.
        newShop("[" + String.format(RICE, 2) + "]");
        MainActivity main = start(MainActivity.class);
        home(main).findViewById(R.id.tvSearch).performClick();
        Activity search = next(main);
        assertEquals("2", text(search, R.id.tvNum));
        assertEquals("￥60.0", text(search, R.id.tvAmount));
        searchFor(search, "大米");
        Spanned name = (Spanned) withText(in(search), "东北大米").getText();
        // The keyword is marked with a colour span: in 东北大米 it covers 大米, characters 2 to 4.
        Object mark = name.getSpans(0, 4, ForegroundColorSpan.class)[0];
        assertEquals(2, name.getSpanStart(mark));
        assertEquals(4, name.getSpanEnd(mark));
        View rice = row(in(search), "5kg");
        assertEquals("2", text(rice, R.id.tv_count));
        // One add then two reduces take the seeded 2 down to 1. The search screen's badge and
        // total follow: 1 x 30.0 is ￥30.0.
        click(rice, R.id.iv_add);
        click(rice, R.id.iv_reduce);
        click(rice, R.id.iv_reduce);
        assertEquals("1", text(rice, R.id.tv_count));
        assertEquals(1, cartAmount("101", "1011"));
        assertEquals("1", text(search, R.id.tvNum));
        assertEquals("￥30.0", text(search, R.id.tvAmount));
        searchFor(search, "真空"); // in a detail only: no result, and no name to mark it in
        assertNull(withText(in(search), "东北大米"));

        // typed on before the answer for "东北" is shown: that answer is shown under "东北米", which no name holds
        EditText keyword = search.findViewById(R.id.etKeyword);
        keyword.setText("东北");
        // Lets the 东北 answer wait unrun on the main looper. The text changes to 东北米 before idle
        // delivers it, and searchFor then waits for the result area under the newer keyword.
        waitForAnswer();
        keyword.setText("东北米");
        idle();
        searchFor(search, "东北米");
    }

    /** Waits, without running the main thread, until every request has ended and its answer is queued on it. */
    private static void waitForAnswer() {
        okhttp3.Dispatcher calls = com.zhy.http.okhttp.OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms while any call is running or queued. After 10 seconds it stops without
        // failing, and an interrupt fails the test.
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void productDetailShowsFormatsChangesTheCartAndCollects() {
        JSONObject shop = newShop("[]");
        MainActivity main = start(MainActivity.class);
        ((RecyclerView) home(main).findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity detail = detail(main);
        assertEquals("东北大米", text(detail, R.id.tvName));
        ViewGroup formats = detail.findViewById(R.id.llFormat);
        // The second rice format is out of stock and shows 缺货.
        assertEquals("缺货", text(formats.getChildAt(1), R.id.tvAbsent));
        View rice = formats.getChildAt(0);
        click(rice, R.id.iv_add);
        click(rice, R.id.iv_add);
        click(rice, R.id.iv_reduce);
        assertEquals("1", text(rice, R.id.tv_count));
        assertEquals(1, cartAmount("101", "1011"));
        // The detail screen keeps its own badge and total: 1 x 30.0 = ￥30.0.
        assertEquals("1", text(detail, R.id.tvNum));
        assertEquals("￥30.0", text(detail, R.id.tvAmount));

        click(detail, R.id.ivAttention);
        waitForToast("收藏成功"); // the app has the answer, so the next tap cancels
        // The collect is checked on the server's copy of this test's shop.
        assertTrue(collected(shop, "101"));
        click(detail, R.id.ivAttention);
        waitForToast("已取消收藏");
        assertFalse(collected(shop, "101"));
    }

    @Test
    public void cartSelectsTotalsDeletesSavesAndSettles() {
        // Seeds two rice (101) and three of 103; the cart lists them in that order, rice first.
        JSONObject shop = newShop("[" + String.format(RICE, 2) + ",{pid:'103',formats:[{pf_id:'1031',amount:3}]}]");
        MainActivity main = start(MainActivity.class);
        View home = home(main);
        // Waits until the app-wide cart holds the seeded 2 before adding a third.
        waitFor("the cart", () -> cartAmount("101", "1011") == 2);
        click(row(home, "5kg"), R.id.iv_add);
        View cart = cart(main);
        // The add must reach the server (3 saved), and the cart tab must show its discount line,
        // before the totals are read.
        waitFor("the saved cart", () -> saved(shop, "101") == 3 && cart.findViewById(R.id.discount_text).isShown());
        assertEquals("满300减20", text(cart, R.id.discount_text));
        // All rows start selected: 3 x 30.0 + 3 x 8.5 = 115.5. Deselecting the rice row below
        // leaves 3 x 8.5 = 25.5.
        assertEquals("￥115.5", text(cart, R.id.tvTotal));
        RadioButton all = cart.findViewById(R.id.selectAll);
        assertTrue(all.isChecked());
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        list.getChildAt(0).findViewById(R.id.llDetail).performClick();
        assertEquals("￥25.5", text(cart, R.id.tvTotal));
        assertFalse(all.isChecked());
        // checkAll selects all rows when not all are selected and clears them when they are. With
        // none chosen, the total is 0.0 and settle is disabled, so a third tap reselects
        // everything before the delete.
        click(cart, R.id.checkAll);
        assertEquals("￥115.5", text(cart, R.id.tvTotal));
        click(cart, R.id.checkAll);
        assertEquals("￥0.0", text(cart, R.id.tvTotal));
        assertFalse(cart.findViewById(R.id.settle).isEnabled());
        click(cart, R.id.checkAll);

        // The first delete is cancelled in the dialog, so the row stays, and the confirmed delete
        // of the same row follows.
        list.getChildAt(1).findViewById(R.id.tvDelete).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        delete(list, 1);
        assertEquals(0, saved(shop, "103"));
        // Deleting 103 removes it from the server cart and leaves 3 x 30.0 = 90.0 and a badge of
        // 3.
        assertEquals("￥90.0", text(cart, R.id.tvTotal));
        assertEquals("3", text(main, R.id.tvNum));

        click(cart, R.id.settle);
        // Settling passes the selected cart to the next screen as a serializable extra; the rice,
        // with its new amount of 3, comes first.
        List<CartInfo> settled = (List<CartInfo>) shadowOf(main).getNextStartedActivity().getSerializableExtra("cart");
        assertEquals("101", settled.get(0).getPid());
        assertEquals(3, settled.get(0).getFormats().get(0).getAmount());
    }

    @Test
    public void cartAmountsStayInStepAcrossScreens() {
        // One rice in the cart; every screen opened below must show the same amount as it changes.
        newShop("[" + String.format(RICE, 1) + "]");
        MainActivity main = start(MainActivity.class);
        View home = home(main);
        waitFor("the cart", () -> cartAmount("101", "1011") == 1);
        // Opening the product tab once makes its brand page exist, so its rice row can be checked
        // later.
        click(main, R.id.rlProduct);
        View products = ((FragmentPagerItemAdapter) brandPager(main).getAdapter()).getPage(0).getView();
        View cart = cart(main);
        assertEquals("￥30.0", text(cart, R.id.tvTotal));

        home.findViewById(R.id.tvSearch).performClick();
        Activity search = next(main);
        searchFor(search, "大米");
        // One add on the search screen and one on the detail screen opened from its first result
        // take 1 to 3. Home, the product tab, the cart and the badge all follow, and the cart
        // total is 3 x 30.0 = 90.0.
        click(row(in(search), "5kg"), R.id.iv_add);
        ((RecyclerView) search.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        click(row(in(detail(search)), "5kg"), R.id.iv_add);
        assertEquals(3, cartAmount("101", "1011"));
        assertEquals("3", text(row(home, "5kg"), R.id.tv_count));
        assertEquals("3", text(row(products, "5kg"), R.id.tv_count));
        assertEquals("￥90.0", text(cart, R.id.tvTotal));
        assertEquals("3", text(main, R.id.tvNum));

        searchFor(search, "酱油"); // not in the cart yet
        // Adding a product not yet in the cart makes a new cart row, so the cart holds two rows
        // and 90.0 + 8.5 = 98.5.
        click(row(in(search), "500ml"), R.id.iv_add);
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("￥98.5", text(cart, R.id.tvTotal));
        assertEquals("4", text(main, R.id.tvNum));

        // Deleting the rice row hides its count in the home and product rows (INVISIBLE, so the
        // layout keeps its space) and leaves the badge at the sauce's 1.
        delete(list, 0);
        assertEquals(View.INVISIBLE, row(home, "5kg").findViewById(R.id.tv_count).getVisibility());
        assertEquals(View.INVISIBLE, row(products, "5kg").findViewById(R.id.tv_count).getVisibility());
        assertEquals("1", text(main, R.id.tvNum));
    }

    @Test
    public void cartTotalsAreRoundedAndReselectedOnChangesElsewhere() {
        JSONObject format = server.data().getJSONArray("brands").getJSONObject(1).getJSONArray("classes").getJSONObject(1)
                .getJSONArray("products").getJSONObject(0).getJSONArray("formats").getJSONObject(0); // 鸡精 1kg
        // The price is kept to be put back in finally, since the changed price would otherwise
        // reach later tests.
        String price = format.getString("sell_price");
        synchronized (server) {
            format.put("sell_price", "9.90"); // 9.9f sums drift: 3 x 9.9 + 30 is 59.699997
        }
        try {
            // The cart holds three of 104 at the changed 9.90 and one rice at 30.0, so 3 x 9.9 +
            // 30 shows as 59.7 once rounded to one decimal.
            newShop("[{pid:'104',formats:[{pf_id:'1041',amount:3}]}," + String.format(RICE, 1) + "]");
            MainActivity main = start(MainActivity.class);
            View home = home(main);
            waitFor("the cart", () -> cartAmount("104", "1041") == 3);
            View cart = cart(main);
            assertEquals("￥59.7", text(cart, R.id.tvTotal));
            RecyclerView list = cart.findViewById(R.id.recyclerView);
            // Deselecting the rice row leaves 3 x 9.9 = 29.7, and a reduce in the cart row drops
            // it to 2 x 9.9 = 19.8.
            list.getChildAt(1).findViewById(R.id.llDetail).performClick();
            assertEquals("￥29.7", text(cart, R.id.tvTotal));
            click(row(cart, "1kg"), R.id.iv_reduce);
            assertEquals("￥19.8", text(cart, R.id.tvTotal));
            // With both rows deselected the total is 0.0. An add on the home screen then selects
            // all rows again, giving 2 x 9.9 + 2 x 30.0 = 79.8.
            list.getChildAt(0).findViewById(R.id.llDetail).performClick();
            assertEquals("￥0.0", text(cart, R.id.tvTotal));
            click(row(home, "5kg"), R.id.iv_add);
            assertEquals("￥79.8", text(cart, R.id.tvTotal));
            assertTrue(((RadioButton) cart.findViewById(R.id.selectAll)).isChecked());
        } finally {
            synchronized (server) {
                format.put("sell_price", price);
            }
        }
    }

    private static void idle() {
        // Runs main-looper work due within the next 500 ms of fake time, enough for the posts and
        // short delays a tap starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A shop of the test's own (the demo shop's details; no tickets, nothing collected) with the given cart, logged in. */
    private static JSONObject newShop(String cart) {
        synchronized (server) {
            JSONArray shops = server.data().getJSONArray("shops");
            // The id comes from the list size, so with three shops it is t2-3. Shops are only
            // added under the lock, so each call gets a new id.
            String id = "t2-" + shops.size();
            // The first shop is deep-copied through a JSON string round trip, so edits to the new
            // shop never touch the demo shop. The returned object is the one in the server's list,
            // so saved and collected see what the app sends.
            JSONObject shop = JSON.parseObject(shops.getJSONObject(0).toJSONString()).fluentPut("shop_id", id).fluentPut("mobile", id)
                    .fluentPut("collects", new JSONArray()).fluentPut("tickets", new JSONObject()).fluentPut("cart", JSON.parseArray(cart));
            shops.add(shop);
            // Logs in as the new shop, whose mobile is its id.
            logIn(id);
            return shop;
        }
    }

    private static boolean collected(JSONObject shop, String pid) {
        synchronized (server) {
            return shop.getJSONArray("collects").contains(pid);
        }
    }

    /** The amount of the product's first format in the cart the server holds, 0 when none. */
    private static int saved(JSONObject shop, String pid) {
        synchronized (server) {
            for (Object item : shop.getJSONArray("cart")) {
                JSONObject product = (JSONObject) item;
                // Only the first format's amount is read, which covers the one-format carts seeded
                // here.
                if (pid.equals(product.getString("pid"))) return product.getJSONArray("formats").getJSONObject(0).getIntValue("amount");
            }
            return 0;
        }
    }

    /** The amount in the app-wide cart list, -1 when the format isn't there. */
    private static int cartAmount(String pid, String pfId) {
        // Reads the list the app shares between its screens. Returning -1 keeps a waitFor on an
        // expected amount waiting while the cart has not loaded.
        for (AppCartInfo info : MallApplication.getAppCartInfos()) {
            for (Format format : info.getFormats()) {
                if (info.getPid().equals(pid) && format.getPf_id().equals(pfId)) return format.getAmount();
            }
        }
        return -1;
    }

    private static View home(MainActivity main) {
        View home = fragment(main, HomeFragment.class).getView();
        // Waits for the home layout to turn visible, then idles so work posted after that runs
        // before the caller reads the views.
        waitFor("the home tab", () -> home.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        idle();
        return home;
    }

    private static View cart(MainActivity main) {
        // Taps the bottom cart tab; the fragment is then found among the activity's fragments by
        // its type.
        click(main, R.id.rlCart);
        return fragment(main, CartFragment.class).getView();
    }

    private static ViewPager brandPager(MainActivity main) {
        ViewPager pager = fragment(main, ProductFragment.class).getView().findViewById(R.id.viewPager);
        // The pager has no adapter until brands are shown, so null means still loading.
        waitFor("the brands", () -> pager.getAdapter() != null);
        idle();
        return pager;
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of that type and fails with the class as the message when
            // there is none.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type);
    }

    /** Deletes the cart row, confirming. */
    private static void delete(RecyclerView list, int row) {
        // The row count is taken before the tap, so the wait can tell the delete has landed once
        // there is one row fewer.
        int count = list.getAdapter().getItemCount();
        list.getChildAt(row).findViewById(R.id.tvDelete).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        waitFor("the delete", () -> list.getAdapter().getItemCount() == count - 1);
        idle();
    }

    /** Opens the product detail the screen asked for, its extras copied through a Parcel as Android does. */
    private static Activity detail(Activity from) {
        Parcel parcel = Parcel.obtain();
        shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read past the
        // written data.
        parcel.setDataPosition(0);
        return start(ProductDetailActivity.class, Intent.CREATOR.createFromParcel(parcel));
    }

    private static void searchFor(Activity search, String keyword) {
        ((EditText) search.findViewById(R.id.etKeyword)).setText(keyword);
        // Returns only once the result area is shown, then idles so the result rows are drawn.
        waitFor("the results", () -> search.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        idle();
    }

    private static View in(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The format row (item_format) showing the format's name. */
    private static View row(View root, String format) {
        TextView name = withText(root, format);
        // Fails with the format text as the message when no view shows it.
        assertNotNull(format, name);
        // Climbs two parents from the name TextView to the row, which relies on how deep the name
        // sits in item_format.
        return (View) name.getParent().getParent();
    }

    private static void click(View root, int id) {
        // Every tap is followed by idle, so its posted effects land before the next step.
        root.findViewById(id).performClick();
        idle();
    }
}
