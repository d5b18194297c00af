/*
 * Lists the shop's after-sale feedback requests and lets the user open one or jump to the order
 * list. initView builds the adapter around feedbackList, registers with EventBus and calls
 * loadFeedbacks. A successful response refills that list and refreshes the EmptyWrapper, which is
 * what the RecyclerView actually shows. The retry button, the loading bar and the RecyclerView's
 * visibility together make up the screen's loading state, switched by the retry click handler and
 * the request callbacks. A confirm_feedback event reloads the list, and onDestroy undoes the
 * EventBus registration.
 */
package com.pelralia.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.api.ListCallback;
import com.pelralia.mall.model.FeedBackInfo;
import com.pelralia.mall.model.MessageEventOnlyCode;
import com.pelralia.mall.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的售后申请
 */
public final class MyFeedbackActivity
        extends BaseActivity {

    /**
     * Backing list handed to the adapter in initView; each load clears and refills this same
     * instance instead of assigning a new one, so the adapter keeps working on the current rows.
     */
    private ArrayList<FeedBackInfo> feedbackList = new ArrayList<>();
    private CommonAdapter<FeedBackInfo> adapter;

    /**
     * Wraps adapter so the empty_recycler_view layout can take the place of rows; the wrapper, not
     * adapter, is set on the RecyclerView, so refreshes must go through it.
     */
    private com.zhy.adapter.recyclerview.wrapper.EmptyWrapper<TextView> emptyWrapper;
    /**
     * Id-to-View map used by findCachedViewById, created on the first lookup.
     */
    private HashMap viewCache;


    /**
     * Runs on the main thread because loadFeedbacks leads to view updates; only the code
     * confirm_feedback triggers a reload, and any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(MessageEventOnlyCode event) {
        switch (event.getCode()) {
            case "confirm_feedback":
            {
                loadFeedbacks();
                break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the EventBus.getDefault().register(this) call in initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //注册订阅者
        EventBus.getDefault().register(this);

        ((ImageView) findCachedViewById(R.id.tv_retry)).setOnClickListener(new View.OnClickListener() {
            // Hides retry and shows the loading bar before reloading; the callback's onAfter(int)
            // hides the loading bar again.
            @Override
            public final void onClick(View v) {
                ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.GONE);
                ((ContentLoadingProgressBar) findCachedViewById(R.id.loading)).setVisibility(View.VISIBLE);

                loadFeedbacks();
            }
        });

        ((RecyclerView) findCachedViewById(R.id.recycleView))
                .setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Binds each FeedBackInfo row as plain text: order number, status label, product and back
        // date. For a null item every field becomes null, so the order-number line reads 订单号：null.
        adapter = new CommonAdapter<FeedBackInfo>(getApplicationContext(), R.layout.listitem_my_feedback, feedbackList){
            @Override
            protected void convert(ViewHolder holder, final FeedBackInfo item, int position) {

                if(holder != null) {
                    holder.setText(R.id.tv_fdno, "订单号：" + (item != null ? item.getOrdernumber() : null));
                }

                if(holder != null) {
                    holder.setText(R.id.tv_status, (item != null ? item.getStatus_label() : null));
                }

                if(holder != null) {
                    holder.setText(R.id.tv_product, (item != null ? item.getProduct() : null));
                }

                if(holder != null) {
                    holder.setText(R.id.tv_datetime, (item != null ? item.getBack_date() : null));
                }

                if(holder != null) {
                    // Tapping the row's llDetail area opens FeedBackDetailActivity with the item's
                    // fd_id as the fd_id extra; the listener is set again on every bind, so a
                    // recycled row opens its current item.
                    View detailView = holder.getView(R.id.llDetail);
                    if(detailView != null) {
                        detailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                Intent intent = new Intent(MyFeedbackActivity.this, FeedBackDetailActivity.class);
                                intent.putExtra("fd_id",  (item != null ? item.getFd_id() : null));
                                startActivity(intent);
                            }
                        });
                    }
                }

            }
        };

        emptyWrapper = new com.zhy.adapter.recyclerview.wrapper.EmptyWrapper<>(adapter);
        emptyWrapper.setEmptyView(R.layout.empty_recycler_view);
        ((RecyclerView) findCachedViewById(R.id.recycleView)).setAdapter(emptyWrapper);

        // The first load runs without the retry handler's visibility changes; only a retry click
        // makes the loading bar visible beforehand.
        loadFeedbacks();
    }

    /**
     * Requests the feedback list for the shop id stored in PreferenceUtils, tagged with
     * getRequestTag(). If getApiService() returns null, nothing is requested and the views stay as
     * they are.
     */
    private final void loadFeedbacks() {
        ApiService service = getApiService();
        if(service != null) {
            service.getFeedbackList(getRequestTag(), PreferenceUtils.getShopId(getApplicationContext()), new ListCallback<FeedBackInfo>(getApplicationContext(),
                    FeedBackInfo.class) {
                @Override
                public void onError(Call call, Exception e, int id) {
                    super.onError(call, e, id);
                    // Retry appears only while the list has never been shown. Once a load succeeds
                    // the RecyclerView stays visible, so later failures keep the old rows and show
                    // no retry button.
                    if(((RecyclerView) findCachedViewById(R.id.recycleView)).getVisibility() != View.VISIBLE) {
                        ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onParseError() {
                    super.onParseError();
                    // Applies the same rule as onError to a response that could not be parsed.
                    if(((RecyclerView) findCachedViewById(R.id.recycleView)).getVisibility() != View.VISIBLE) {
                        ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    ((ContentLoadingProgressBar) findCachedViewById(R.id.loading)).setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<FeedBackInfo> list) {
                    ((RecyclerView) findCachedViewById(R.id.recycleView)).setVisibility(View.VISIBLE);

                    // Clear then addAll replaces the rows in place; an empty response leaves
                    // feedbackList empty, which lets the wrapper show its empty view.
                    feedbackList.clear();

                    feedbackList.addAll(list);

                    emptyWrapper.notifyDataSetChanged();

                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu_feedback items, including the action_order item handled below.
        this.getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Opens OrderListActivity with pos 2, which there checks rbFinish and starts the pager
            // on the fragment given status 3.
            case R.id.action_order: {
                Intent intent = new Intent(this, OrderListActivity.class);
                intent.putExtra("pos", 2);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default: {
                // Any other item, such as the home-up arrow enabled in initView, is passed to the
                // base class.
                handled = super.onOptionsItemSelected(item);
            }

        }
        return handled;
    }

    @Override
    public void clearFindViewByIdCache() {
        // The map is null until the first lookup, so there is nothing to clear before then.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Views are cached by id until clearFindViewByIdCache. A null result is stored but not
        // kept, since a null hit calls findViewById again.
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }
}
