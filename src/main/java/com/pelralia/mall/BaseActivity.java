/*
 * Supplies the common setup every screen extends. onCreate calls initWindow and then the
 * subclass's initView, so window flags are in place before any content view exists. Screens reach
 * the API client and their request tag through fields or getters, and read or refill the cart list
 * held by MallApplication. Views are looked up through a per-activity cache keyed by id.
 */
package com.pelralia.mall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.model.AppCartInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every screen: window setup, then the screen's own initView; the API client and the tag
 * its requests carry; the app-wide cart list; the action bar's Up arrow closes the screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Assigned while the object is constructed, so it can already be used inside initWindow and
     * initView.
     */
    protected ApiService mApiService = ApiService.getInstance();
    /** One tag per screen: a new request with the same tag cancels the pending one. */
    protected String requestTag = getClass().getSimpleName();

    /**
     * Created on first use by findCachedViewById and maps a view id to whatever findViewById
     * returned for it.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        // This order matters because window features must be requested before setContentView,
        // which initView performs.
        initView(savedInstanceState);
    }

    /** Window features and flags; runs before initView sets the content. */
    protected void initWindow() {
    }

    /**
     * savedInstanceState is null on a fresh start and holds the saved state when the screen is
     * recreated.
     */
    protected abstract void initView(Bundle savedInstanceState);

    public ApiService getApiService() {
        return mApiService;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public ArrayList<AppCartInfo> getAppCarts() {
        // Returns the live shared list rather than a copy, so adding to or removing from it
        // changes the cart for every screen and tab.
        return MallApplication.getAppCartInfos();
    }

    /** Replaces the contents of the app-wide list; the list object itself stays the same. */
    public void setAppCarts(ArrayList<AppCartInfo> appCarts) {
        ArrayList<AppCartInfo> list = MallApplication.getAppCartInfos();
        // When the shared list itself is passed in, clear() would empty the source before addAll
        // could copy it, so that case is skipped. A null argument just empties the cart.
        if (appCarts != list) {
            list.clear();
            if (appCarts != null) {
                list.addAll(appCarts);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up arrow. Finishing the screen returns to
        // whichever screen is below it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the cache first and calls findViewById only on a miss. A null result is stored too,
     * but get returns null for it again, so a missing id is searched on every call. Cached views
     * belong to the current layout, so call clearFindViewByIdCache after setting a new content
     * view.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public void clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
