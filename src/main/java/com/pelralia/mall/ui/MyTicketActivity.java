/*
 * Shows the shop's purchase tickets in a RecyclerView and opens a ticket's detail screen on tap.
 * initView wires the retry button and the layout manager, then loadTickets asks the ApiService for
 * the list. No backing list is kept: each successful response builds a fresh CommonAdapter over
 * the returned list and sets it on the RecyclerView. The container becomes visible on success,
 * retry shows on every failure, and onAfter hides the loading bar.
 */
package com.pelralia.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import okhttp3.Call;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.api.ListCallback;
import com.pelralia.mall.model.MyTicketInfo;
import com.pelralia.mall.util.PreferenceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 我的购买券
 */
public final class MyTicketActivity
        extends BaseActivity {

    /**
     * Id-to-View map for findCachedViewById, created on the first lookup.
     */
    private HashMap viewCache;

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_my_ticket);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) findCachedViewById(R.id.tv_retry)).setOnClickListener(new View.OnClickListener() {
            // Hides retry and shows the loading bar before reloading; onAfter(int) in the callback
            // hides it again.
            @Override
            public final void onClick(View it) {
                ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.GONE);
                ((ContentLoadingProgressBar) findCachedViewById(R.id.loading)).setVisibility(View.VISIBLE);

                loadTickets();

            }
        });


        ((RecyclerView) findCachedViewById(R.id.recycleView))
                .setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // This is the first load at startup. The list shows nothing until it succeeds, because no
        // adapter is set before then.
        loadTickets();
    }

    /**
     * Requests tickets for the shop id from PreferenceUtils under this activity's request tag.
     * With no ApiService nothing happens, so the retry button and the loading bar keep their
     * current state.
     */
    private final void loadTickets() {
        ApiService service = getApiService();
        if(service != null) {
            service.getTicketList(getRequestTag(), PreferenceUtils.getShopId(getApplicationContext()), new ListCallback<MyTicketInfo>(getApplicationContext(),
                    MyTicketInfo.class) {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // Retry is shown on every failure here, even when an earlier load has already
                    // filled the list.
                    super.onError(call, e, id);
                    ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.VISIBLE);

                }

                @Override
                public void onParseError() {
                    super.onParseError();
                    ((ImageView) findCachedViewById(R.id.tv_retry)).setVisibility(View.VISIBLE);

                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    ((ContentLoadingProgressBar) findCachedViewById(R.id.loading)).setVisibility(View.GONE);
                }


                @Override
                public void onSuccess(List<MyTicketInfo> list) {
                    ((LinearLayout) findCachedViewById(R.id.container)).setVisibility(View.VISIBLE);

                    // A new adapter is built on each success and replaces the previous one, so
                    // nothing from an earlier load is reused.
                    CommonAdapter<MyTicketInfo> adapter = new CommonAdapter<MyTicketInfo>(getApplicationContext(), R.layout.listitem_my_ticket, list){
                        @Override
                        protected void convert(ViewHolder holder, final MyTicketInfo item, int position) {

                            if(holder != null) {
                                holder.setText(R.id.tv_pftname, (item != null ? item.getPft_name() : null));
                            }

                            if(holder != null) {
                                // Quantity shows as x followed by the amount, so an amount of 3
                                // reads x3 and a null item reads xnull.
                                holder.setText(R.id.tv_amount, "x" + (item != null ? item.getAmount() : null));
                            }

                            if(holder != null) {
                                View itemView = holder.getView(R.id.llDetail);
                                if(itemView != null) {
                                    itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            Intent intent = new Intent(MyTicketActivity.this, TicketDetailActivity.class);
                                            // The detail screen gets the item's pft id and name
                                            // under the keys pfk_id and pfk_name; the receiving
                                            // screen has to read these exact keys.
                                            intent.putExtra("pfk_id", item != null ? item.getPft_id() : null);
                                            intent.putExtra("pfk_name", item != null ? item.getPft_name() : null);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    ((RecyclerView) findCachedViewById(R.id.recycleView)).setAdapter(adapter);

                }
            });
        }
    }

    @Override
    public void clearFindViewByIdCache() {
        // Nothing to clear until the first lookup creates the map.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Views are cached by id until clearFindViewByIdCache; a null entry is looked up again
        // on the next call.
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }
}
