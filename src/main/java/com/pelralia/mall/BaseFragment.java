/*
 * Provides a template for tab pages: onCreateView hands off to the subclass's createView, and
 * loadData fires once the page both has a view and is visible. onViewCreated covers a page that is
 * already visible when its view is built. setUserVisibleHint covers a page that becomes visible
 * later. Because of this split, one showing leads to one load.
 */
package com.pelralia.mall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelralia.mall.api.ApiService;
import com.pelralia.mall.model.AppCartInfo;

import java.util.ArrayList;

/**
 * Base of the tab pages. The view comes from createView and is kept in root; loadData runs each
 * time the page is shown to the user while its view exists (ViewPager pages get their visibility
 * through setUserVisibleHint).
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Not assigned by this class; a subclass that uses it sets it inside createView.
     */
    protected View root;
    protected ApiService apiService = ApiService.getInstance();
    /** Tag of this page's requests; a new request with the same tag cancels the pending one. */
    protected String requestTag = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers a page whose hint was already true when its view was built. Examples are the
        // current page of a ViewPager, or a fragment outside a pager, where the hint keeps its
        // default of true.
        if (getUserVisibleHint()) {
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Read before the super call changes it, so a repeated true while the page is already
        // visible does not load twice.
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, onViewCreated does the load instead.
        if (isVisibleToUser && !wasVisible && getView() != null) {
            // Reached each time the page goes from hidden to shown after its view exists, so
            // switching back to a tab reloads it.
            loadData();
        }
    }

    /** Loads the page's data; called when the page is shown. */
    protected void loadData() {
    }

    /** The app-wide cart list. */
    public ArrayList<AppCartInfo> getCartInfos() {
        return MallApplication.getAppCartInfos();
    }

    /** The app-wide cart list, under the other name the pages read it by. */
    public ArrayList<AppCartInfo> getProducts() {
        return MallApplication.getAppCartInfos();
    }
}
