/*
 * Shows the user's orders as four swipeable tabs: not paid, not delivered, finished and all.
 * initView reads the pos extra, sizes the underline cursor from the screen width, checks the
 * matching RadioButton and builds a ViewPager. Each of the pager's four OrderStatusFragment pages
 * gets a status argument read through StatusCodes. Swipes move the cursor and check the right tab
 * through PageChangeListener, and tab clicks move the pager through TabClickListener. initCursor
 * must run before any page scroll, because updateCursor reads the cursor fields that initCursor
 * sets.
 */
package com.pelralia.mall.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.ui.cart.OrderStatusFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的订单
 */


public final class OrderListActivity extends BaseActivity {

    /**
     * Single accessor instance through which the status codes and the tab count below are read;
     * the null argument only selects the public constructor.
     */
    public static final StatusCodes Companion = new StatusCodes(null);
    /**
     * Status values passed to the fragments as the status argument, 1 to 4 in tab order. tabCount
     * sets both the divisor for the cursor width and the pager's offscreen limit.
     */
    private static int statusNotPay = 1;
    private static int statusNotDeliver = 2;
    private static int statusFinish = 3;
    private static int statusWhole = 4;
    private static int tabCount = 4;
    /**
     * Cursor geometry filled in by initCursor: cursorWidth is one tab's share of the screen width,
     * cursorParams holds the cursor's layout params, and wholeWidth turns scroll pixels into a
     * fraction.
     */
    private int cursorWidth;
    private RelativeLayout.LayoutParams cursorParams;
    private int screenWidth;
    /**
     * Pages in tab order, index 0 to 3; TabPagerAdapter serves them by position.
     */
    private List<Fragment> fragmentList;
    private int wholeWidth;
    private HashMap viewCache;

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_order_list);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Starting tab index, defaulting to 0 (not paid); MyFeedbackActivity passes 2.
        int pos = this.getIntent().getIntExtra("pos", 0);
        // The cursor is set up before the pager because the page-change listener added in
        // initViewPager uses the width and params that initCursor fills in.
        this.initCursor();
        this.initTabs(pos);
        this.initViewPager(pos);
    }

    /**
     * Each RadioButton's listener carries its page index. A pos of 0 to 3 checks the matching
     * button, and any other value checks none.
     */
    private final void initTabs(int pos) {
        ((RadioButton)this.findCachedViewById(R.id.rbNotPay)).setOnClickListener(OrderListActivity.this.new TabClickListener(0));
        ((RadioButton)this.findCachedViewById(R.id.rbNotDeliver)).setOnClickListener(OrderListActivity.this.new TabClickListener(1));
        ((RadioButton)this.findCachedViewById(R.id.rbFinish)).setOnClickListener(OrderListActivity.this.new TabClickListener(2));
        ((RadioButton)this.findCachedViewById(R.id.rbWhole)).setOnClickListener(OrderListActivity.this.new TabClickListener(3));
        if(pos == 0) {
            ((RadioButton)this.findCachedViewById(R.id.rbNotPay)).setChecked(true);
        } else if(pos == 1) {
            ((RadioButton)this.findCachedViewById(R.id.rbNotDeliver)).setChecked(true);
        } else if(pos == 2) {
            ((RadioButton)this.findCachedViewById(R.id.rbFinish)).setChecked(true);
        } else if(pos == 3) {
            ((RadioButton)this.findCachedViewById(R.id.rbWhole)).setChecked(true);
        }

    }

    private final void initCursor() {
        View cursor = this.findCachedViewById(R.id.cursor);

        this.cursorParams = (RelativeLayout.LayoutParams)cursor.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.wholeWidth = metrics.widthPixels;
        this.screenWidth = metrics.widthPixels;
        // Splits the screen into tabCount equal slots. On a 1080-pixel-wide display each slot is
        // 1080 / 4 = 270 pixels, and integer division drops any remainder.
        this.cursorWidth = this.screenWidth / OrderListActivity.StatusCodes.getTabCount(Companion);
        this.cursorParams.width = this.cursorWidth;
        // Repeated lookups return the cached cursor view from findCachedViewById.
        cursor = this.findCachedViewById(R.id.cursor);
        cursor.setLayoutParams(this.cursorParams);
        cursor = this.findCachedViewById(R.id.cursor);
        cursor.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one fragment per status, each with its own Bundle; the order of the list fixes which
     * status each tab index shows.
     */
    private final void initViewPager(int pos) {
        this.fragmentList = new ArrayList();
        OrderStatusFragment frag0 = new OrderStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", OrderListActivity.StatusCodes.getStatusNotPay(Companion));
        frag0.setArguments(bundle);
        OrderStatusFragment frag1 = new OrderStatusFragment();
        bundle = new Bundle();
        bundle.putInt("status", OrderListActivity.StatusCodes.getStatusNotDeliver(Companion));
        frag1.setArguments(bundle);
        OrderStatusFragment frag2 = new OrderStatusFragment();
        bundle = new Bundle();
        bundle.putInt("status", OrderListActivity.StatusCodes.getStatusFinish(Companion));
        frag2.setArguments(bundle);
        OrderStatusFragment frag3 = new OrderStatusFragment();
        bundle = new Bundle();
        bundle.putInt("status", OrderListActivity.StatusCodes.getStatusWhole(Companion));
        frag3.setArguments(bundle);
        this.fragmentList.add(frag0);
        this.fragmentList.add(frag1);
        this.fragmentList.add(frag2);
        this.fragmentList.add(frag3);
        View pager = this.findCachedViewById(R.id.viewpager);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        ((ViewPager)pager).setAdapter(new OrderListActivity.TabPagerAdapter(fragmentManager));
        // An offscreen limit of tabCount - 1 = 3 keeps every other page alive whichever page is
        // current, so all four fragments stay loaded.
        pager = this.findCachedViewById(R.id.viewpager);
        ((ViewPager)pager).setOffscreenPageLimit(OrderListActivity.StatusCodes.getTabCount(Companion) - 1);
        pager = this.findCachedViewById(R.id.viewpager);
        ((ViewPager)pager).addOnPageChangeListener(OrderListActivity.this.new PageChangeListener());
        // Jumps to the requested tab last, after the adapter and the listener are in place.
        pager = this.findCachedViewById(R.id.viewpager);
        ((ViewPager)pager).setCurrentItem(pos);
    }

    @Override
    public void clearFindViewByIdCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View findCachedViewById(int id) {
        // The map is created on the first lookup. A null result is stored but looked up again next
        // time, since a null hit falls through to findViewById.
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    /**
     * Holder of static accessors: each public static getter forwards to a private instance getter
     * that reads the outer class's static field, so callers pass Companion.
     */
    public static final class StatusCodes {
        private StatusCodes() {
        }

        public StatusCodes(Object marker) {
            this();
        }

        public static final int getTabCount(OrderListActivity.StatusCodes codes) {
            return codes.getTabCount();
        }

        public static final int getStatusNotPay(OrderListActivity.StatusCodes codes) {
            return codes.getStatusNotPay();
        }

        public static final int getStatusNotDeliver(OrderListActivity.StatusCodes codes) {
            return codes.getStatusNotDeliver();
        }

        public static final int getStatusFinish(OrderListActivity.StatusCodes codes) {
            return codes.getStatusFinish();
        }

        public static final int getStatusWhole(OrderListActivity.StatusCodes codes) {
            return codes.getStatusWhole();
        }

        private final int getStatusNotPay() {
            return OrderListActivity.statusNotPay;
        }

        private final int getStatusNotDeliver() {
            return OrderListActivity.statusNotDeliver;
        }

        private final int getStatusFinish() {
            return OrderListActivity.statusFinish;
        }

        private final int getStatusWhole() {
            return OrderListActivity.statusWhole;
        }

        private final int getTabCount() {
            return OrderListActivity.tabCount;
        }
    }

    /**
     * Serves fragmentList by position; its count follows the list size, which is four here.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OrderListActivity.this.fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return OrderListActivity.this.fragmentList.size();
        }
    }

    public final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly during a swipe with the left page's index and its offset in
            // pixels.
            this.updateCursor(position, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the RadioButtons in step whenever a page becomes current, whether by swipe or
            // by setCurrentItem.
            this.selectTab(position);
        }

        // Moves the cursor with the swipe: whole tabs plus the scrolled fraction of one tab
        private final void updateCursor(int position, int positionOffsetPixels) {
            // Example: with cursorWidth 270 and wholeWidth 1080, position 1 and 540 offset pixels
            // give 270 + 540 / 1080 * 270 = 405, cast down to an int left margin.
            int margin = (int)((double)(OrderListActivity.this.cursorWidth
                    * position) + (double)positionOffsetPixels / (double)OrderListActivity.this.wholeWidth
                    * (double)OrderListActivity.this.cursorWidth);
            OrderListActivity.this.cursorParams.leftMargin = margin;
            View cursor = OrderListActivity.this.findCachedViewById(R.id.cursor);
            cursor.setLayoutParams(OrderListActivity.this.cursorParams);
        }

        /**
         * Any index other than 0 to 2 checks rbWhole.
         */
        private final void selectTab(int position) {
            if(position == 0) {
                ((RadioButton)OrderListActivity.this.findCachedViewById(R.id.rbNotPay)).setChecked(true);
            } else if(position == 1) {
                ((RadioButton)OrderListActivity.this.findCachedViewById(R.id.rbNotDeliver)).setChecked(true);
            } else if(position == 2) {
                ((RadioButton)OrderListActivity.this.findCachedViewById(R.id.rbFinish)).setChecked(true);
            } else {
                ((RadioButton)OrderListActivity.this.findCachedViewById(R.id.rbWhole)).setChecked(true);
            }

        }
    }

    /**
     * Bound to one page index per RadioButton in initTabs.
     */
    public final class TabClickListener implements View.OnClickListener {
        private int tabIndex;

        public TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        /**
         * Smoothly scrolls the pager to the tab's page; onPageSelected then checks the radio
         * button for that page.
         */
        @Override
        public void onClick(View v) {
            ((ViewPager)OrderListActivity.this.findCachedViewById(R.id.viewpager)).setCurrentItem(this.tabIndex, true);
        }
    }
}
