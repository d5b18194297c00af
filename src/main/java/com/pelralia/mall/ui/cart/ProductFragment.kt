/*
 * Shows a shop's products as swipeable brand tabs, one child page per brand, inside a
 * pull-to-refresh container. loadData requests the product list for the stored shop id. On success
 * it rebuilds the pager adapter and tab strip, restores the remembered tab, and ties tab-text
 * fading to page scrolling. currentIndex is the tab position shared by selectTab, page selection
 * and reloads, and a visible refresh container marks that a load has succeeded at least once.
 * createView registers the fragment on the EventBus and publishes it as the static instance;
 * onDestroyView undoes both.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.Bundler
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.ProductInfo
import com.pelralia.mall.ui.LoginActivity
import com.pelralia.mall.ui.SearchProductActivity
import com.pelralia.mall.util.PreferenceUtils
import okhttp3.Call
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProductFragment : BaseFragment() {

    companion object {
        /**
         * Set in createView and cleared in onDestroyView, so it is non-null only while this
         * fragment's view exists.
         */
        private var instance: ProductFragment? = null
        /**
         * Alpha of an unselected tab's white text; the selected tab is drawn fully opaque.
         */
        private var dimAlpha = 0.4f

        /**
         * Only valid while the view exists, since instance is null before createView and after
         * onDestroyView.
         */
        fun get(): ProductFragment {
            return instance!!
        }
    }

    private var retryView: View? = null
    private var searchIcon: View? = null
    private var loadingView: View? = null
    /**
     * Tab to show, kept across reloads and reset to 0 when a reload yields too few tabs for it.
     */
    private var currentIndex = 0
    private var tabLayout: SmartTabLayout? = null
    private var viewPager: ViewPager? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var pagerAdapter: FragmentPagerItemAdapter? = null
    /**
     * Brands from the latest successful load; its size is the number of tabs selectTab dims.
     */
    private var productList = ArrayList<ProductInfo>()

    fun setPagerAdapter(pagerAdapter: FragmentPagerItemAdapter?) {
        this.pagerAdapter = pagerAdapter
    }

    fun getPagerAdapter(): FragmentPagerItemAdapter? {
        return pagerAdapter
    }

    /**
     * Before the first successful load the refresh container is not visible, so only the index is
     * stored and loadData applies it once the tabs exist.
     */
    fun selectTab(index: Int) {
        currentIndex = index
        if (swipeRefreshLayout?.visibility == View.VISIBLE) {
            viewPager?.setCurrentItem(currentIndex, false)
            // Dims every tab to alpha 0x66 (102 of 255, the same as dimAlpha 0.4), then brightens
            // the chosen one.
            for (i in productList.indices) {
                val textView = tabLayout?.getTabAt(i) as TextView
                textView.setTextColor(Color.parseColor("#66FFFFFF"))
            }
            val textView = tabLayout?.getTabAt(currentIndex) as TextView
            textView.setTextColor(Color.WHITE)
        }
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        // Events that arrive before the first successful load are ignored.
        if (swipeRefreshLayout?.visibility == View.VISIBLE) {
            when (event.code) {
                "concern_change" -> loadData()
            }
        }

    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_product, container, false)
        // Paired with the unregister in onDestroyView, so the fragment receives events only while
        // its view exists.
        EventBus.getDefault().register(this)
        instance = this
        retryView = root.findViewById(R.id.tv_retry)
        loadingView = root.findViewById(R.id.loading)
        swipeRefreshLayout = root.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }

        })
        tabLayout = root.findViewById<View>(R.id.smartTabLayout) as SmartTabLayout
        viewPager = root.findViewById<View>(R.id.viewPager) as ViewPager
        searchIcon = root.findViewById(R.id.ivSearch)
        // Hidden until a load succeeds; onSuccess makes it visible.
        searchIcon?.visibility = View.GONE
        searchIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty stored shop id sends the user to login instead of search.
                if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity.applicationContext))) {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }else
                {
                    startActivity(Intent(activity, SearchProductActivity::class.java))
                    activity.overridePendingTransition(R.anim.open_search, 0)
                }
            }

        })
        // Retry swaps the retry view for the loading view and requests the data again.
        retryView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) =
                    run {
                        retryView?.visibility = View.GONE
                        loadingView?.visibility = View.VISIBLE
                        loadData()
                    }

        })

        return root
    }


    override fun loadData() {
        apiService?.apply {
            // Requests products for the stored shop id, tagged with requestTag; each ProductInfo
            // holds one brand's name and its product list.
            getProducts(requestTag, PreferenceUtils.getShopId(activity.applicationContext), object : ListCallback<ProductInfo>(activity.applicationContext, ProductInfo::class.java) {
                override fun onSuccess(brands: MutableList<ProductInfo>?) =
                        run {
                            // Showing the container marks a successful load; selectTab,
                            // onMessageEvent and the error handlers all check it.
                            swipeRefreshLayout?.visibility = View.VISIBLE
                            searchIcon?.visibility = View.VISIBLE
                            productList.clear()
                            productList.addAll(brands!!)
                            if (productList.isEmpty()) {
                                // No brands now: the pages and tabs of an earlier load go too.
                                setPagerAdapter(null)
                                viewPager?.adapter = null
                                tabLayout?.setViewPager(viewPager)
                            }
                            if (productList.isNotEmpty()) {
                                //通过建造者模式，创建出一个FragmentPagerItems
                                val creator = FragmentPagerItems.with(activity)
                                if (brands.isNotEmpty()) {
                                    for (index in brands.indices) {
                                        val tabName = brands[index].brandname
                                        creator?.add(tabName, ProductChildFragment::class.java, Bundler().putInt("index", index).putSerializable("data", brands[index].brandproduct as Serializable).get())
                                    }
                                }
                                val pagerAdapter = FragmentPagerItemAdapter(childFragmentManager, creator?.create())
                                setPagerAdapter(pagerAdapter)
                                viewPager?.adapter = pagerAdapter
                                // Keeps all pages alive beside the current one; for example, 4
                                // brands give a limit of 3.
                                viewPager?.offscreenPageLimit = brands.size - 1
                                tabLayout?.setViewPager(viewPager)
                                val fragmentPagerItems = creator.create()!!
                                // Restores the remembered tab if it still exists. For example,
                                // with currentIndex 4 and a reload returning 3 brands, 4 > 2, so
                                // the first tab is selected and currentIndex is reset to 0.
                                if(currentIndex <= fragmentPagerItems.size-1)
                                {//记录页号
                                    viewPager?.setCurrentItem(currentIndex,false)
                                    val textView = tabLayout?.getTabAt(currentIndex) as TextView
                                    textView.setTextColor(Color.WHITE)
                                }else
                                {
                                    currentIndex = 0
                                    viewPager?.setCurrentItem(0,false)
                                    val textView = tabLayout?.getTabAt(0) as TextView
                                    textView.setTextColor(Color.WHITE)
                                }
                                val pagerItems = creator?.create()!!
                                // Pages that getPage already returns are handed the new product
                                // list directly; the others get it from their arguments when they
                                // are created.
                                for (i in pagerItems.indices) {
                                    if (pagerAdapter.getPage(i) != null) {
                                        val fragment = pagerAdapter.getPage(i) as ProductChildFragment
                                        fragment.setProductLabels(brands[i].brandproduct!!)
                                    }
                                }
                                tabLayout?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                    override fun onPageScrollStateChanged(state: Int) {
                                        // Pull-to-refresh is disabled during a horizontal swipe
                                        // so the two gestures do not compete.
                                        setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE)
                                    }

                                    // Cross-fades the text alpha of the tab being left and of the
                                    // next tab as the page moves. At offset 0 the current tab is
                                    // at 1.0 ("ff") and the next at 0.4 ("66"). At offset 0.5 both
                                    // are at 0.7, which is 178 or "b2".
                                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                        val currentItemView = tabLayout?.getTabAt(position) as TextView
                                        var nextItemView: TextView? = null
                                        // The last tab has no next tab, so only the current one
                                        // fades.
                                        if (tabLayout?.getTabAt(position + 1) != null) {
                                            nextItemView = tabLayout?.getTabAt(position + 1) as TextView
                                        }
                                        currentItemView.setTextColor(Color.parseColor("#" + toHexAlpha(1 - (1 - dimAlpha) * positionOffset) + "FFFFFF"))
                                        if (nextItemView != null) {
                                            nextItemView.setTextColor(Color.parseColor("#" + toHexAlpha(dimAlpha + (1 - dimAlpha) * positionOffset) + "FFFFFF"))
                                        }
                                    }

                                    // Stores the swiped-to page so that a reload returns to it.
                                    override fun onPageSelected(position: Int) {
                                        currentIndex = position
                                    }

                                })
                            }
                        }

                // A failed parse shows the retry view only if nothing has loaded yet; after a
                // successful load the previous tabs stay on screen.
                override fun onParseError() {
                    super.onParseError()
                    if (swipeRefreshLayout?.visibility != View.VISIBLE) {
                        retryView?.visibility = View.VISIBLE
                    }
                }

                // Request failures follow the same rule as onParseError.
                override fun onError(call: Call, e: Exception, id: Int) {
                    super.onError(call, e, id)
                    if (swipeRefreshLayout?.visibility != View.VISIBLE) {
                        retryView?.visibility = View.VISIBLE
                    }
                }

                // Once the request ends, hides the initial loading view and stops the
                // pull-to-refresh spinner if it is running.
                override fun onAfter(id: Int) {
                    super.onAfter(id)
                    loadingView?.visibility = View.GONE
                    if (swipeRefreshLayout?.isRefreshing!!) {
                        swipeRefreshLayout?.isRefreshing = false
                    }
                }

            })
        }
    }

    /**
     * Returns two lowercase hex digits for alpha scaled to 0..255 and truncated. For example, 0.4
     * gives 102, "66", and 0.05 gives 12, "c", which is padded to "0c".
     */
    private fun toHexAlpha(alpha: Float) =
            run {
                val hexAlpha = Integer.toHexString((255 * alpha).toInt())
                if (hexAlpha.length == 2) hexAlpha else "0$hexAlpha"
            }


    /**
     * Leaves the enabled state unchanged while a refresh is running, so a swipe during a refresh
     * cannot disable it.
     */
    private fun setRefreshEnabled(enabled: Boolean) {
        if (swipeRefreshLayout != null && !swipeRefreshLayout?.isRefreshing!!)
            swipeRefreshLayout?.isEnabled = enabled
    }

    override fun onDestroyView() {
        // Cleared together with the EventBus unregistration, so get() no longer returns this
        // fragment once its view is destroyed.
        instance = null
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }


}
