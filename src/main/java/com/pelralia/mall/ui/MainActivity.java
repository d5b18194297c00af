/*
 * Hosts the app's five-page main screen: a ViewPager of fragments, a row of tab containers with
 * radio buttons kept in step with it, and a badge that shows how many items are in the cart. At
 * start the activity registers on the EventBus, requests the cart for the stored shop id and
 * builds the pager. Tab clicks and page swipes both pass through selectTab, so one button is
 * checked. The count field is shared state: loadCart sets it from the server, onMessageEvent
 * adjusts it from add, reduce and delete events, and setCartAmount redraws the badge after each
 * change.
 */
package com.pelralia.mall.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.MallApplication;
import com.pelralia.mall.R;
import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.api.ObjectCallback;
import com.pelralia.mall.model.AppCartInfo;
import com.pelralia.mall.model.CartProductModel;
import com.pelralia.mall.model.Format;
import com.pelralia.mall.model.MessageEvent;
import com.pelralia.mall.model.MessageEventOnlyCode;
import com.pelralia.mall.ui.cart.CartFragment;
import com.pelralia.mall.ui.cart.CollegeFragment;
import com.pelralia.mall.ui.cart.HomeFragment;
import com.pelralia.mall.ui.cart.MeFragment;
import com.pelralia.mall.ui.cart.ProductFragment;
import com.pelralia.mall.util.PreferenceUtils;
import com.pelralia.mall.view.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

  /**
   * Single holder instance, passed to TabLimitHolder.getLimit in initViewPager to read the
   * offscreen page limit.
   */
  public static final TabLimitHolder Companion = new TabLimitHolder(null);
  /**
   * With five pages, a limit of 4 keeps every page within reach of the current one, so the pager
   * keeps all page views instead of recreating them when tabs switch.
   */
  private static int TAB_LIMIT = 4;
  /**
   * Fragments in page order: index 0 home, 1 product, 2 cart, 3 college, 4 me. selectTab and
   * onClick use the same indices.
   */
  private final ArrayList<Fragment> mTabs = new ArrayList();
  private FragmentPagerAdapter mAdapterFragment;
  /**
   * Badge count; any value of 0 or below hides the badge.
   */
  private int count;
  /**
   * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so the
   * first press always shows the hint.
   */
  private long lastBackPressTime;
  /**
   * Map from view id to the View found for it, created on first use by findCachedViewById.
   */
  private HashMap viewCache;

  public MainActivity() {
  }

  public final int getCount() {
    return this.count;
  }

  public final void setCount(int count) {
    this.count = count;
  }

  /**
   * Runs on the main thread, so the badge views can be touched directly. Events whose sender
   * equals this class's simple name are ignored. 'add' and 'reduce' move the count by one,
   * 'delete' subtracts the event's number, and any other code changes nothing. For example, a
   * count of 5 followed by delete with number 3 shows 2.
   */
  @Subscribe(
      threadMode = ThreadMode.MAIN
  )
  public final void onMessageEvent(MessageEvent messageEvent) {
    Intrinsics.checkParameterIsNotNull(messageEvent, "event");
    if (!Intrinsics.areEqual(messageEvent.getFrom(), this.getClass().getSimpleName())) {
      switch(messageEvent.getCode()) {
        case "reduce":
          --this.count;
          this.setCartAmount();
          break;
        case "delete":
          this.count -= messageEvent.getNumber();
          this.setCartAmount();
          break;
        case "add":
          ++this.count;
          this.setCartAmount();
      }
    }

  }

  @Override
  protected void onDestroy() {
    // Pairs with the register call in initView, so the bus stops delivering to this activity once
    // it is destroyed.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Redraws the badge from count: a positive value is written as text and made visible, while 0 or
   * below hides it.
   */
  public final void setCartAmount() {
    if (this.count > 0) {
      ((TextView)this.findCachedViewById(R.id.tvNum)).setText(String.valueOf(this.count));
      // Sizes are in scaled pixels: 1 to 9 uses 11, 10 to 99 uses 10, 100 to 999 uses 8 and 1000
      // or more uses 6. A count of 150 gets size 8.
      TextView numView;
      // Shrink the badge text as the number gets more digits
      if (this.count > 999) {
        numView = (TextView)this.findCachedViewById(R.id.tvNum);
        if (numView != null) {
          numView.setTextSize(6.0F);
        }
      } else if (this.count > 99) {
        numView = (TextView)this.findCachedViewById(R.id.tvNum);
        if (numView != null) {
          numView.setTextSize(8.0F);
        }
      } else if (this.count > 9) {
        numView = (TextView)this.findCachedViewById(R.id.tvNum);
        if (numView != null) {
          numView.setTextSize(10.0F);
        }
      } else {
        numView = (TextView)this.findCachedViewById(R.id.tvNum);
        if (numView != null) {
          numView.setTextSize(11.0F);
        }
      }

      numView = (TextView)this.findCachedViewById(R.id.tvNum);
      if (numView != null) {
        numView.setVisibility(View.VISIBLE);
      }
    } else {
      TextView numView = (TextView)this.findCachedViewById(R.id.tvNum);
      if (numView != null) {
        // The hidden badge takes no space.
        numView.setVisibility(View.GONE);
      }
    }

  }

  /**
   * The layout must be set before any view lookup, and bus registration comes before the cart
   * request. setCartAmount draws the badge at once from count, which stays 0 until the cart
   * callback runs, so the badge starts hidden.
   */
  @Override
  protected void initView(Bundle savedInstanceState) {
    this.setContentView(R.layout.activity_main);
    EventBus.getDefault().register(this);
    this.loadCart();
    this.setCartAmount();
    this.initViewPager();
    this.initTabs();
  }

  /**
   * Jumps straight to the product page without animation; the page-change listener then checks the
   * matching tab button.
   */
  public final void switchToProduct() {
    ViewPager pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
    if (pager == null) {
      Intrinsics.throwNpe();
    }

    pager.setCurrentItem(1, false);
  }

  /**
   * Sets the offscreen limit, makes this activity the page-change listener so swipes update the
   * tabs, and makes it the click listener of all five tab containers. The pager must exist in the
   * layout or a NullPointerException is thrown.
   */
  private final void initViewPager() {
    ViewPager pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
    if (pager == null) {
      Intrinsics.throwNpe();
    }

    pager.setOffscreenPageLimit(TabLimitHolder.getLimit(Companion));
    pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
    if (pager == null) {
      Intrinsics.throwNpe();
    }

    pager.addOnPageChangeListener(this);
    ((RelativeLayout)this.findCachedViewById(R.id.rlHome)).setOnClickListener(this);
    ((RelativeLayout)this.findCachedViewById(R.id.rlProduct)).setOnClickListener(this);
    ((RelativeLayout)this.findCachedViewById(R.id.rlCart)).setOnClickListener(this);
    ((RelativeLayout)this.findCachedViewById(R.id.rlCollege)).setOnClickListener(this);
    ((RelativeLayout)this.findCachedViewById(R.id.rlMe)).setOnClickListener(this);
  }

  /**
   * Builds the five fragments in page order and an adapter that serves them by position, then
   * attaches it and shows page 0. selectTab(0) is called directly because the pager already sits
   * on page 0 after the adapter is set, so moving there reports no page change.
   */
  private final void initTabs() {
    this.mTabs.add(new HomeFragment());
    this.mTabs.add(new ProductFragment());
    this.mTabs.add(new CartFragment());
    this.mTabs.add(new CollegeFragment());
    this.mTabs.add(new MeFragment());
    this.mAdapterFragment = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
      @Override
      public int getCount() {
        return MainActivity.this.mTabs.size();
      }

      @Override
      public Fragment getItem(int position) {
        Object item = MainActivity.this.mTabs.get(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "mTabs.get(position)");
        return (Fragment)item;
      }
    };
    ViewPager pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
    if (pager == null) {
      Intrinsics.throwNpe();
    }

    pager.setAdapter(this.mAdapterFragment);
    this.selectTab(0);
    pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
    if (pager == null) {
      Intrinsics.throwNpe();
    }

    pager.setCurrentItem(0, false);
  }

  /**
   * Checks the radio button for position and unchecks the other four. Positions outside 0 to 4
   * leave every button as it was, and a missing button throws a NullPointerException.
   */
  private final void selectTab(int position) {
    switch(position) {
      case 0:
        RadioButton button = (RadioButton)this.findCachedViewById(R.id.rbHome);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(true);
        button = (RadioButton)this.findCachedViewById(R.id.rbProduct);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCart);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCollege);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbMe);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        break;
      case 1:
        button = (RadioButton)this.findCachedViewById(R.id.rbHome);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbProduct);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(true);
        button = (RadioButton)this.findCachedViewById(R.id.rbCart);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCollege);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbMe);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        break;
      case 2:
        button = (RadioButton)this.findCachedViewById(R.id.rbHome);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbProduct);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCart);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(true);
        button = (RadioButton)this.findCachedViewById(R.id.rbCollege);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbMe);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        break;
      case 3:
        button = (RadioButton)this.findCachedViewById(R.id.rbHome);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbProduct);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCart);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCollege);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(true);
        button = (RadioButton)this.findCachedViewById(R.id.rbMe);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        break;
      case 4:
        button = (RadioButton)this.findCachedViewById(R.id.rbHome);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbProduct);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCart);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbCollege);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(false);
        button = (RadioButton)this.findCachedViewById(R.id.rbMe);
        if (button == null) {
          Intrinsics.throwNpe();
        }

        button.setChecked(true);
    }

  }

  /**
   * Maps each tab container to its page index, checks its button and moves the pager there without
   * animation. Calling selectTab here covers a click on the tab already shown, where the pager
   * reports no page change. Ids of other views do nothing.
   */
  @Override
  public void onClick(View v) {
    Intrinsics.checkParameterIsNotNull(v, "v");
    ViewPager pager;
    switch(v.getId()) {
      case R.id.rlHome:
        this.selectTab(0);
        pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
        if (pager == null) {
          Intrinsics.throwNpe();
        }

        pager.setCurrentItem(0, false);
        break;
      case R.id.rlProduct:
        this.selectTab(1);
        pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
        if (pager == null) {
          Intrinsics.throwNpe();
        }

        pager.setCurrentItem(1, false);
        break;
      case R.id.rlCart:
        this.selectTab(2);
        pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
        if (pager == null) {
          Intrinsics.throwNpe();
        }

        pager.setCurrentItem(2, false);
        break;
      case R.id.rlCollege:
        this.selectTab(3);
        pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
        if (pager == null) {
          Intrinsics.throwNpe();
        }

        pager.setCurrentItem(3, false);
        break;
      case R.id.rlMe:
        this.selectTab(4);
        pager = (ViewPager)this.findCachedViewById(R.id.viewpager);
        if (pager == null) {
          Intrinsics.throwNpe();
        }

        pager.setCurrentItem(4, false);
      default:
    }

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  /**
   * Keeps the tab buttons in step when the user swipes between pages.
   */
  @Override
  public void onPageSelected(int position) {
    this.selectTab(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  // Back must be pressed twice within two seconds to leave the app
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Intrinsics.checkParameterIsNotNull(event, "event");
    boolean handled;
    // Returning true consumes the press, so the default back action never runs here. For example,
    // a press at 0 ms shows the hint, a press at 1500 ms finishes, and a press at 2500 ms shows the
    // hint again and restarts the window. A gap of exactly 2000 ms still finishes.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
        ToastUtil.show(this.getApplicationContext(), "再按一次退出" + this.getString(R.string.app_name));
        this.lastBackPressTime = System.currentTimeMillis();
      } else {
        this.finish();
        // Plays a closing zoom animation instead of the default exit transition.
        this.overridePendingTransition(R.anim.close_zoom_enter, R.anim.close_zoom_exit);
      }

      handled = true;
    } else {
      // Other keys get the default handling.
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  /**
   * Fetches the cart for the stored shop id, then rebuilds the global cart list and the badge
   * count from it. Nothing is requested when the stored shop id is null or empty, or when no
   * ApiService is available.
   */
  private final void loadCart() {
    if (!TextUtils.isEmpty(PreferenceUtils.getShopId(this.getApplicationContext()))) {
      final ApiService apiService = this.getApiService();
      if (apiService != null) {
        apiService.getCart("app_cart", PreferenceUtils.getShopId(this.getApplicationContext()), new ObjectCallback<CartProductModel>(this.getApplicationContext(), CartProductModel.class) {
          @Override
          public void onSuccess(CartProductModel data) {
            Intrinsics.checkParameterIsNotNull(data, "data");
            // The global cart list is emptied and refilled with the response's products; a null
            // product list throws a NullPointerException.
            MallApplication.getAppCartInfos().clear();
            Collection appCartInfos = MallApplication.getAppCartInfos();
            List products = data.getProducts();
            if (products == null) {
              Intrinsics.throwNpe();
            }

            appCartInfos.addAll(products);
            int total;
            // Flattens the formats of every cart entry into one list before summing.
            Iterable appCarts = MainActivity.this.getAppCarts();
            Collection formats = new ArrayList();
            Iterator cartIterator = appCarts.iterator();

            while(cartIterator.hasNext()) {
              Object info = cartIterator.next();
              CollectionsKt.addAll(formats, ((AppCartInfo)info).getFormats());
            }

            // The badge shows the summed amount of every format in the cart
            total = 0;

            for(Iterator formatIterator = formats.iterator(); formatIterator.hasNext(); ) {
              Object format = formatIterator.next();
              total = ((Format)format).getAmount() + total;
            }

            // The total replaces count rather than adding to it: formats with amounts 2, 3 and 1
            // give 6, whatever count held before.
            MainActivity.this.setCount(total);
            MainActivity.this.setCartAmount();
            // Tells other bus subscribers that the cart has been loaded.
            EventBus.getDefault().post(new MessageEventOnlyCode("sync_cart_success"));
          }
        });
      }
    }

  }

  /**
   * Empties the cache so later lookups search the view tree again.
   */
  @Override
  public void clearFindViewByIdCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }

  }

  /**
   * Returns the view for id, searching the view tree only on a cache miss. A null result is stored
   * too, but null reads as a miss, so the next call searches again.
   */
  @Override
  public View findCachedViewById(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  /**
   * Gives access to TAB_LIMIT; getLimit reads it through the given instance, which is the shared
   * Companion.
   */
  public static final class TabLimitHolder {
    public static final int getLimit(MainActivity.TabLimitHolder holder) {
      return holder.getOffscreenPageLimit();
    }

    private final int getOffscreenPageLimit() {
      return MainActivity.TAB_LIMIT;
    }

    private TabLimitHolder() {
    }

    /**
     * The marker argument is ignored and this only delegates to the private constructor, so
     * Companion can be created with null.
     */
    public TabLimitHolder(DefaultConstructorMarker marker) {
      this();
    }
  }
}
