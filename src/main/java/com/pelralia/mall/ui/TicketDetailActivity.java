/*
 * Shows a ticket's details as two swipeable tabs. initView reads pfk_id and pfk_name from the
 * Intent, sizes a cursor bar under the tab radio buttons, wires the buttons and builds a ViewPager
 * holding a TicketOrderFragment and a TicketBuyFragment, each given pfk_id as an argument. Tab
 * clicks move the pager, and PageChangeListener works the other way, checking the matching radio
 * button when a page is selected and sliding the cursor's left margin while scrolling.
 * updateCursor relies on layoutParams, cursorWidth and wholeWidth, which initCursor fills before
 * the pager is set up. The tab count is a static field read through the nested TabConfig, and
 * views are looked up through a HashMap cache.
 */
package com.pelralia.mall.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.ui.cart.TicketBuyFragment;
import com.pelralia.mall.ui.cart.TicketOrderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 门票详情
 */

public final class TicketDetailActivity extends BaseActivity {

    /**
     * 当前活动页的部分参数
     */
    private RelativeLayout.LayoutParams layoutParams;          //导航栏游标的布局参数
    /**
     * Pages in tab order: index 0 is the fragment under rbConsume and index 1 the one under rbBuy,
     * matching the indexes given to TabClickListener.
     */
    private List<Fragment> fragmentList;            //activity所拥有的fragment页面
    /**
     * Width in pixels of the cursor, one tab's share of the screen: 1080 px / 2 tabs = 540.
     */
    private int cursorWidth;                   //导航栏游标的宽
    /**
     * Taken as the scroll distance of one full page in updateCursor; it holds the same display
     * width as screenWidth.
     */
    private int wholeWidth;                  //整体器件的宽
    private int screenWidth;
    /**
     * Number of tabs, 2, set in the static block and read through Companion for the cursor width
     * and the offscreen limit.
     */
    private static int tabCount;

    /**
     * Ticket id from the pfk_id extra, handed unchanged to both fragments; a missing extra stays
     * null.
     */
    private String pfkId;


    /**
     * 初始化控件及控件参数,事件监听
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ticket_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pfkId = getIntent().getStringExtra("pfk_id");
        ((TextView) findCachedViewById(R.id.tvName)).setText(getIntent().getStringExtra("pfk_name"));
        /**
         * 初始化导航栏动画
         */
        initCursor();
        // rbConsume is checked at start, in step with the pager opening on page 0.
        bindTabClicks();
        /**
         * ViewPager 设置页面以及滑动切换监听
         */
        initViewPager();
    }

    /**
     * 导航栏（Tab）点击事件监听
     */
    private void bindTabClicks() {
        ((RadioButton) findCachedViewById(R.id.rbConsume)).setOnClickListener(new TabClickListener(0));
        ((RadioButton) findCachedViewById(R.id.rbBuy)).setOnClickListener(new TabClickListener(1));
        ((RadioButton) findCachedViewById(R.id.rbConsume)).setChecked(true);
    }

    /**
     * 导航栏点击事件监听类
     */
    public final class TabClickListener implements View.OnClickListener {
        /**
         * Page index to show: 0 for rbConsume, 1 for rbBuy. setCurrentItem with true animates the
         * change, which in turn fires PageChangeListener and moves the cursor.
         */
        private int tabIndex;


        public TabClickListener(int index) {
            this.tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(v, "v");
            ((ViewPager) findCachedViewById(R.id.viewpager)).setCurrentItem(this.tabIndex, true);
        }
    }


    /**
     * The same layoutParams object is kept in a field, so updateCursor only has to change its
     * leftMargin.
     */
    private void initCursor() {
        layoutParams = (RelativeLayout.LayoutParams) findCachedViewById(R.id.cursor).getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.wholeWidth = dm.widthPixels;
        this.screenWidth = dm.widthPixels;
        // Integer division drops any remainder: 1080 / 2 = 540, and 1081 / 2 = 540 as well,
        // leaving 1 px to the right of the last tab.
        this.cursorWidth = this.screenWidth / TicketDetailActivity.Companion.getTabCount();
        // throwNpe raises a NullPointerException when the cursor view has no layout params.
        if (layoutParams == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        layoutParams.width = this.cursorWidth;
        findCachedViewById(R.id.cursor).setLayoutParams(layoutParams);
        findCachedViewById(R.id.cursor).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the radio buttons and cursor in step with the pager, whether it moves by swipe or by a
     * tab click.
     */
    public final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every scroll frame, so the cursor follows the finger continuously rather
            // than jumping at the end.
            updateCursor(position, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private final void updateCursor(int position, int positionOffsetPixels) {
            // The cursor moves one cursorWidth per page plus the scrolled fraction of a page, which
            // is taken to be wholeWidth wide. With cursorWidth 540 and wholeWidth 1080, position 0
            // and 540 px of offset give 0 + 540 / 1080 * 540 = 270.
            int leftMargin = (int) ((double) (TicketDetailActivity.this.cursorWidth * position) + (double) positionOffsetPixels / (double) TicketDetailActivity.this.wholeWidth * (double) TicketDetailActivity.this.cursorWidth);
            RelativeLayout.LayoutParams params = TicketDetailActivity.this.layoutParams;
            if (params == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            params.leftMargin = leftMargin;
            // The shared params are set again so the cursor view lays out with the new margin.
            TicketDetailActivity.this.findCachedViewById(R.id.cursor).setLayoutParams(TicketDetailActivity.this.layoutParams);
        }

        /**
         * Positions other than 0 and 1 change nothing; with two pages no other position occurs.
         */
        private final void selectTab(int position) {
            switch (position) {
                case 0:
                    ((RadioButton) findCachedViewById(R.id.rbConsume)).setChecked(true);
                    break;
                case 1:
                    ((RadioButton) findCachedViewById(R.id.rbBuy)).setChecked(true);
                    break;

            }
        }
    }

    /**
     * Static holder for the tab count: the public static overload takes the instance and calls the
     * private getter, which reads tabCount at call time.
     */
    public static final class TabConfig {
        private TabConfig() {
        }

        public TabConfig(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private final int getTabCount() {
            return TicketDetailActivity.tabCount;
        }


        public static final int getTabCount(TicketDetailActivity.TabConfig config) {
            return config.getTabCount();
        }
    }

    /**
     * Serves pages straight from fragmentList. FragmentPagerAdapter keeps fragments it has created
     * in the FragmentManager and asks getItem only for a page that manager does not already hold.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {
        @Override
        public Fragment getItem(int position) {
            List list = TicketDetailActivity.this.fragmentList;
            if (list == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }

            return (Fragment) list.get(position);
        }

        @Override
        public int getCount() {
            List list = TicketDetailActivity.this.fragmentList;
            if (list == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }

            return list.size();
        }

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // The check comes after super(fm) because the superclass constructor call must be the
            // first statement.
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(fm, "fm");
        }
    }


    /**
     * 初始化ViewPager供选择查看
     */
    private void initViewPager() {
        // fragmentList is filled before the adapter is set, since getCount and getItem read it as
        // soon as the pager binds.
        this.fragmentList = new ArrayList();
        TicketOrderFragment consumeFragment = new TicketOrderFragment();
        Bundle consumeBundle = new Bundle();
        // Each fragment gets its own Bundle carrying the same pfk_id.
        consumeBundle.putString("pfk_id", pfkId);
        consumeFragment.setArguments(consumeBundle);

        TicketBuyFragment buyFragment = new TicketBuyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pfk_id", pfkId);
        buyFragment.setArguments(bundle);


        List list = this.fragmentList;
        if (list == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }

        list.add(consumeFragment);
        list = this.fragmentList;
        if (list == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }

        list.add(buyFragment);
        ViewPager pager = (ViewPager) findCachedViewById(R.id.viewpager);
        FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(supportFragmentManager, "supportFragmentManager");
        // After the adapter, an offscreen limit of tabCount - 1 = 1 keeps the other page created
        // while one is shown, the listener ties pages to tabs, and page 0 is shown first.
        pager.setAdapter(new TicketDetailActivity.TabPagerAdapter(supportFragmentManager));
        ((ViewPager) findCachedViewById(R.id.viewpager)).setOffscreenPageLimit(TicketDetailActivity.Companion.getTabCount() - 1);
        ((ViewPager) findCachedViewById(R.id.viewpager)).addOnPageChangeListener(new TicketDetailActivity.PageChangeListener());
        ((ViewPager) findCachedViewById(R.id.viewpager)).setCurrentItem(0);
    }

    /**
     * findViewById results keyed by view id, filled lazily by findCachedViewById.
     */
    private HashMap viewCache;

    public static final TicketDetailActivity.TabConfig Companion;

    @Override
    public void clearFindViewByIdCache() {
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View v = (View) viewCache.get(i);
        if (v == null) {
            v = findViewById(i);
            viewCache.put(i, v);
        }

        return v;
    }

    static {
        // The static block runs when the class loads, so tabCount is 2 before any instance can
        // read it through Companion.
        tabCount = 2;
        Companion = new TabConfig(null);
        tabCount = 2;
    }
}
