/*
 * Checks the main screen's five tabs, its press-Back-twice exit, and the cart badge that follows
 * cart events posted on the EventBus. Both tests begin in startWithCart, which plants a shop with
 * a saved cart in the fake server data, logs in, and waits until the badge shows the cart's piece
 * count. Tab rows and radio buttons are paired by index in ROWS and BUTTONS. assertTab checks that
 * the pager is on that index and that only that button is checked.
 */
package com.pelralia.mall.ui;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.pelralia.mall.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    /**
     * ROWS[i] and BUTTONS[i] are the same tab, and i is also its pager page, so both arrays must
     * follow the pager's page order.
     */
    private static final int[] ROWS = {R.id.rlHome, R.id.rlProduct, R.id.rlCart, R.id.rlCollege, R.id.rlMe};
    private static final int[] BUTTONS = {R.id.rbHome, R.id.rbProduct, R.id.rbCart, R.id.rbCollege, R.id.rbMe};

    @Test
    public void tabsBadgeAndBackTwice() {
        MainActivity main = startWithCart();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertTab(main, 0);
        // Visited out of order so that each tab is reached from a different tab than its
        // neighbour.
        for (int i : new int[]{3, 1, 4, 2, 0}) {
            click(main, ROWS[i]);
            assertTab(main, i);
        }
        // Paging the ViewPager directly must move the radio buttons too; idling the main looper
        // lets the page-change callback run first.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 4);

        // The first Back only shows the toast and keeps the screen; the second, sent right after,
        // finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出" + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** Add, reduce and delete posted by the other screens move the badge; the main screen's own posts don't. */
    @Test
    public void badgeFollowsCartEvents() {
        MainActivity main = startWithCart();
        // The badge starts at 9; two adds from other screens make 11, and the reduce below makes
        // 10.
        post("add", 1, "ProductDetailActivity");
        post("add", 1, "SearchProductActivity");
        assertEquals("11", text(main, R.id.tvNum));
        post("reduce", 1, "HomeFragment");
        assertEquals("10", text(main, R.id.tvNum));
        // Events sent from MainActivity itself are ignored, so the badge stays at 10 even after a
        // delete of 9.
        post("add", 1, "MainActivity");
        post("delete", 9, "MainActivity");
        assertEquals("10", text(main, R.id.tvNum));
        // A delete from the cart tab subtracts its number: 10 - 9 = 1.
        post("delete", 9, "CartFragment");
        assertEquals("1", text(main, R.id.tvNum));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNum).getVisibility());
        // At zero the badge hides instead of showing 0, and the next add shows it again at 1.
        post("reduce", 1, "ProductChildFragment");
        assertEquals(View.GONE, main.findViewById(R.id.tvNum).getVisibility());
        post("add", 1, "ProductChildFragment");
        assertEquals("1", text(main, R.id.tvNum));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNum).getVisibility());
    }

    /** A shop of this test's own, its cart saved on the server: 9 pieces in two products. */
    private MainActivity startWithCart() {
        JSONArray shops = server.data().getJSONArray("shops");
        // Dropping any earlier copy keeps the shop id unique when the shared server data outlives
        // one test.
        shops.removeIf(shop -> "t1-cart".equals(((JSONObject) shop).getString("shop_id")));
        // The cart holds 2 + 3 + 4 = 9 pieces in two products, which is the 9 the badge must
        // reach.
        shops.add(JSON.parseObject("{shop_id:'t1-cart', mobile:'13900000305', password:'pw0305', name:'购物车门店', linkman:'王五',"
                + " address:'上海市', city_id:'1', labels:[], collects:[], buys:[], consumes:[], tickets:{}, cart:["
                + "{pid:'101', formats:[{pf_id:'1011', amount:2}]}, {pid:'103', formats:[{pf_id:'1031', amount:3}, {pf_id:'1032', amount:4}]}]}"));
        logIn("t1-cart");
        MainActivity main = start(MainActivity.class);
        // Both conditions are polled because the cart comes from the server after the screen
        // starts.
        waitFor("the cart badge", () -> main.findViewById(R.id.tvNum).getVisibility() == View.VISIBLE
                && "9".equals(text(main, R.id.tvNum)));
        return main;
    }

    private static void post(String code, int number, String from) {
        // Every event names the same product and format; only the code, number and sender change.
        // Idling afterwards delivers it to main-thread subscribers before the caller asserts.
        EventBus.getDefault().post(new MessageEvent(code, "101", "1011", number, from));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTab(MainActivity main, int index) {
        assertEquals(index, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals("tab " + i, i == index, ((RadioButton) main.findViewById(BUTTONS[i])).isChecked());
        }
    }
}
