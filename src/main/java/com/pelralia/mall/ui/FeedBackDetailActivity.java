/*
 * Shows one feedback record, chosen by the "fd_id" intent extra, and lets the user confirm it.
 * initView sets up a three-column image grid and the confirm button, then shows a loading dialog
 * and calls loadDetail. loadDetail fetches the record, fills the text fields and refills the
 * grid's list in place. imgs drives the adapter, and imageDetails mirrors it by index so a tapped
 * thumbnail opens ViewBigImageActivity at the matching image. View lookups go through
 * findCachedViewById, which keeps each findViewById result in viewCache.
 */
package com.pelralia.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.api.JsonFieldCallback;
import com.pelralia.mall.api.ObjectCallback;
import com.pelralia.mall.util.DensityUtils;
import com.pelralia.mall.util.PreferenceUtils;
import com.pelralia.mall.model.FeedbackDetailInfo;
import com.pelralia.mall.model.ImageDetailInfo;
import com.pelralia.mall.model.MessageEventOnlyCode;
import com.pelralia.mall.view.LoadingDialog;
import com.pelralia.mall.view.MyRecyclerView;
import com.pelralia.mall.view.ScrollGridLayoutManager;
import com.pelralia.mall.view.ToastUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public final class FeedBackDetailActivity extends BaseActivity {
    /**
     * width and height hold 80dp converted to pixels; they are the decode size Fresco uses for
     * every thumbnail.
     */
    private int width;
    private int height;
    /**
     * Created on the first findCachedViewById call and maps a view id to the View found for it.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * The adapter is built over this exact list, so loadDetail must change it in place with clear
     * and addAll; assigning a new list would leave the grid showing the old one.
     */
    private ArrayList<String> imgs = new ArrayList<>();
    /**
     * Kept in the same order as imgs, so the adapter position passed to the big-image screen
     * points at the same image.
     */
    private final ArrayList<ImageDetailInfo> imageDetails = new ArrayList<>();
    private CommonAdapter<String> adapter;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        width = DensityUtils.dp2px(getApplicationContext(), 80.0F);
        height = DensityUtils.dp2px(getApplicationContext(), 80.0F);
        // Declared final because both the confirm callback and loadDetail use it; it is passed on
        // as-is, even if the extra is absent.
        final String fdId = getIntent().getStringExtra("fd_id");
        ScrollGridLayoutManager layoutManager = new ScrollGridLayoutManager(this, 3);
        // Turns off the grid's own scrolling.
        layoutManager.setScrollEnabled(false);
        ((MyRecyclerView) findCachedViewById(R.id.recycleView)).setLayoutManager(layoutManager);
        adapter = new CommonAdapter<String>(getApplicationContext(), R.layout.listitem_shop_image, imgs) {
            @Override
            protected void convert(ViewHolder holder, final String url, final int position) {
                SimpleDraweeView simpleDraweeView;
                // Every later use of simpleDraweeView checks for null, because a null holder
                // leaves it null.
                if (holder != null) {
                    simpleDraweeView = holder.getView(R.id.image);
                } else {
                    simpleDraweeView = null;
                }
                // A null or empty url shows the default_product placeholder instead of starting a
                // request.
                if (TextUtils.isEmpty(url)) {
                    if (simpleDraweeView != null) {
                        simpleDraweeView.setActualImageResource(R.mipmap.default_product);
                    }
                } else {
                    // ResizeOptions makes Fresco decode each image at about 80x80dp instead of its
                    // full size.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                            .setResizeOptions(new ResizeOptions(width, height)).build();
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(simpleDraweeView != null ? simpleDraweeView.getController() : null)
                            .setImageRequest(imageRequest).build();
                    if (simpleDraweeView != null) {
                        simpleDraweeView.setController(controller);
                    }
                }

                if (simpleDraweeView != null) {
                    simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // "code" carries the tapped position and "imageuri" carries the whole
                            // imageDetails list, so the big-image screen can start at that index.
                            bundle.putInt("selet", 2);
                            bundle.putInt("code", position);
                            bundle.putSerializable("imageuri", imageDetails);
                            Intent intent = new Intent(FeedBackDetailActivity.this, ViewBigImageActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_center, 0);
                        }
                    });
                }
            }
        };
        ((MyRecyclerView) findCachedViewById(R.id.recycleView)).setAdapter(adapter);

        ((TextView) findCachedViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request and closed in onAfter, not in onSuccess.
                LoadingDialog.show(FeedBackDetailActivity.this);
                ApiService apiService = getApiService();
                if (apiService != null) {
                    // The callback is built with the field name "message" and gives a String to
                    // onSuccess.
                    apiService.confirmFeedback(getRequestTag(), PreferenceUtils.getShopId(getApplicationContext()), fdId, new JsonFieldCallback(getApplicationContext(), "message") {
                        @Override
                        public void onSuccess(String message) {
                            ToastUtil.show(getApplicationContext(), "确认成功");
                            // Posts a "confirm_feedback" event for EventBus subscribers before
                            // finish closes this screen.
                            EventBus.getDefault().post(new MessageEventOnlyCode("confirm_feedback"));
                            finish();
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            LoadingDialog.dismiss();
                        }
                    });
                }
            }
        });

        // This dialog is closed by loadDetail's onAfter.
        LoadingDialog.show(this);
        loadDetail(fdId);
    }

    // Loads the feedback detail, fills the text views and refreshes the image grid.
    private void loadDetail(String fdId) {
        ApiService apiService = getApiService();
        if (apiService != null) {
            apiService.getFeedbackDetail(getRequestTag(), PreferenceUtils.getShopId(getApplicationContext()), fdId, new ObjectCallback<FeedbackDetailInfo>(getApplicationContext(), FeedbackDetailInfo.class) {
                @Override
                public void onSuccess(FeedbackDetailInfo info) {
                    ((TextView) findCachedViewById(R.id.tvProduct)).setText(info != null ? info.getProduct() : null);
                    ((TextView) findCachedViewById(R.id.tvBatch)).setText(info != null ? info.getBatch() : null);
                    ((TextView) findCachedViewById(R.id.tvProblem)).setText(info != null ? info.getProblem() : null);
                    ((TextView) findCachedViewById(R.id.tvResult)).setText(info != null ? info.getSolve() : null);
                    ((TextView) findCachedViewById(R.id.tvStatus)).setText(info != null ? info.getStatus_label() : null);
                    // Only status_id 3 shows the confirm button; any other status, or a null info,
                    // hides it.
                    if (info != null && info.getStatus_id() == 3) {
                        ((TextView) findCachedViewById(R.id.confirm)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) findCachedViewById(R.id.confirm)).setVisibility(View.GONE);
                    }
                    // If info or its image list is null, the grid ends up empty instead of keeping
                    // the previous images.
                    imgs.clear();
                    if (info != null && info.getImgs() != null) {
                        imgs.addAll(info.getImgs());
                    }
                    // Rebuilt from imgs with "" as the second value, so index i in both lists
                    // refers to the same url.
                    imageDetails.clear();
                    for (String imageUrl : imgs) {
                        imageDetails.add(new ImageDetailInfo(imageUrl, ""));
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    LoadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void clearFindViewByIdCache() {
        // After this, each findCachedViewById call does a fresh findViewById.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A lookup that finds nothing stores null, and because get returns null for it, the next
        // call searches again.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
