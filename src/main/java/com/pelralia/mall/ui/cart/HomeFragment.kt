/*
 * Builds the home screen: a banner carousel, a paged grid of category labels, brand tabs over a
 * product list with per-format quantity steppers, and a horizontal ticket list with an activity
 * countdown. createView wires the views, adapters and listeners, registers with EventBus and then
 * calls loadHomeData, whose onSuccess refills every section from one HomeModel response. Quantity
 * changes made here are written into the cartInfos list and posted as MessageEvent tagged with
 * this class's simple name, while events from other senders adjust the matching product formats.
 * The products and tickets lists back their adapters and are refilled in place. currentPage is
 * shared by the grid click handler and the page dots.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.bingoogolapple.bgabanner.BGABanner

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.adapter.LabelGridAdapter
import com.pelralia.mall.adapter.ViewPagerAdapter
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.AppCartInfo
import com.pelralia.mall.model.Format
import com.pelralia.mall.model.HomeModel
import com.pelralia.mall.model.MessageEvent
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.ui.LoginActivity
import com.pelralia.mall.ui.MainActivity
import com.pelralia.mall.ui.ProductDetailActivity
import com.pelralia.mall.ui.SearchProductActivity
import com.pelralia.mall.ui.TicketActivity
import com.pelralia.mall.ui.ZddWebViewActivity
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import com.pelralia.mall.view.ScrollLinearLayoutManager

import java.io.Serializable

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {
    private var banner: BGABanner? = null
    private var dotLayout: LinearLayout? = null
    private var layoutInflater: LayoutInflater? = null
    private var gridViews = ArrayList<View>()
    private var categoryGrid: GridView? = null
    private var viewPager: ViewPager? = null
    /**
     * Set in onSuccess from the label count. Together with currentPage, it drives the dots and
     * maps a grid cell to a label index.
     */
    private var pageCount: Int = 0
    private var currentPage: Int = 0
    /**
     * Number of labels per grid page. It is also handed to every LabelGridAdapter along with its
     * page index.
     */
    private val pageSize: Int = 8
    private var brandLayout: LinearLayout? = null
    private var productList: RecyclerView? = null
    private var productAdapter: CommonAdapter<HomeModel.Product>? = null
    /**
     * The product adapter is built over this list object, so each reload and brand switch refills
     * it with clear and addAll rather than assigning a new list.
     */
    private var products = ArrayList<HomeModel.Product>()
    private var topLayout: RelativeLayout? = null
    private var emptyView: View? = null
    private var errorView: View? = null
    private var contentView: View? = null
    private var searchView: View? = null
    private lateinit var refreshLayout: SwipeRefreshLayout
    /**
     * Set to 80dp in pixels near the end of createView and used as Fresco ResizeOptions, so
     * product and ticket images decode at thumbnail size.
     */
    private var thumbWidth: Int = 0
    private var thumbHeight: Int = 0
    private var timeText: TextView? = null
    private var ticketList: RecyclerView? = null
    private var ticketAdapter: CommonAdapter<HomeModel.Ticket.TicketBean>? = null
    private var tickets = ArrayList<HomeModel.Ticket.TicketBean>()
    private var ticketHeader: View? = null
    private var countdownText: TextView? = null
    /**
     * Seeded from tickets.time_left on each load and lowered by one on each tick of
     * countdownRunnable.
     */
    private var countdownSeconds: Int = 0
    val handler = Handler()
    /**
     * Each run lowers the count by one and reposts itself one second later until the count reaches
     * zero, then swaps the countdown for the ended text. Starting from 3, the screen shows 3s,
     * then 2s and 1s on the next ticks, and the ended text on the third tick.
     */
    val countdownRunnable = object : Runnable {
        override fun run() {
            countdownSeconds--
            if (countdownSeconds <= 0) {
                countdownText!!.visibility = View.GONE
                timeText!!.visibility = View.VISIBLE
                timeText!!.text = "活动结束"
            } else {
                countdownText!!.text = "还剩" + formatCountdown(countdownSeconds) + "活动结束"
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Intentionally empty: loading starts from createView, pull-to-refresh, the error view and
     * concern_change events.
     */
    override fun loadData() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Dropping the pending tick stops the runnable from touching countdownText and timeText
        // after the view is gone. Unregistering here pairs with the register call in createView,
        // so each created view registers exactly once.
        handler.removeCallbacks(countdownRunnable)
    }

    /**
     * Acts only once content has loaded. Events whose from equals this class's simple name are
     * this fragment's own stepper clicks, whose amount change was already applied, so they are
     * skipped to avoid counting twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (contentView?.visibility == View.VISIBLE) {
            if (event.from == javaClass.simpleName) {
                return
            } else {
                when (event.code) {
                    "reduce" -> {//减少数量
                        // Finds the first product with the event's pid and its format with the
                        // event's pf_id. The amount never drops below zero, and break@loop leaves
                        // both loops after the first matching format.
                        loop@ for (i in products.indices) {
                            if (products[i].pid.equals(event.pid)) {
                                for (format in products[i].formats) {
                                    if (format.pf_id.equals(event.pf_id)) {
                                        if (format.amount > 0) {
                                            format.amount -= 1
                                            productAdapter?.notifyItemChanged(i)
                                        }
                                        break@loop
                                    }
                                }
                            }
                        }
                    }
                    "add" -> {//增加数量
                        // Same lookup as reduce, with no upper bound on the amount.
                        loop@ for (i in products.indices) {
                            if (products[i].pid.equals(event.pid)) {
                                for (format in products[i].formats) {
                                    if (format.pf_id.equals(event.pf_id)) {
                                        format.amount += 1
                                        productAdapter?.notifyItemChanged(i)
                                        break@loop
                                    }
                                }
                            }
                        }
                    }
                    "delete" -> {
                        // Clears every format of the first product with the pid, whatever pf_id
                        // the event carries, then stops.
                        loop@ for (i in products.indices) {
                            if (products[i].pid.equals(event.pid)) {
                                for (format in products[i].formats) {
                                    format.amount = 0
                                }
                                productAdapter?.notifyItemChanged(i)
                                break@loop
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        // sync_cart_success copies amounts from cartInfos onto product formats matched first by
        // pid and then by pf_id. Formats with no cart entry keep their current amount, and if
        // several cart formats share a pf_id the last one wins. concern_change reloads the whole
        // screen.
        if (contentView?.visibility == View.VISIBLE) {
            when (event.code) {
                "sync_cart_success" -> {//同步购物车成功
                    for (cartInfo in cartInfos) {
                        val formats = cartInfo.formats
                        for (format in products.filter { cartInfo.pid == it.pid }.flatMap { it.formats }) {
                            for (cartFormat in formats.filter { format.pf_id == it.pf_id }) {
                                format.amount = cartFormat.amount
                            }
                        }
                    }
                    productAdapter?.notifyDataSetChanged()
                }
                "concern_change" -> {//关注状态改变
                    loadHomeData()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Order matters here: the root is inflated and the fragment is registered with EventBus before
     * the views, adapters and listeners are set up. The thumbnail size is computed before
     * loadHomeData starts the request whose results the adapters bind.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_home, container, false)
        EventBus.getDefault().register(this)
        emptyView = root.findViewById(R.id.emptyView)
        errorView = root.findViewById(R.id.errorView)
        contentView = root.findViewById(R.id.layout)
        searchView = root.findViewById(R.id.tvSearch)
        brandLayout = root.findViewById<View>(R.id.llBrand) as LinearLayout
        productList = root.findViewById<View>(R.id.recyclerView) as RecyclerView
        ticketList = root.findViewById<View>(R.id.recyclerViewTicket) as RecyclerView
        timeText = root.findViewById<View>(R.id.tv_time) as TextView
        ticketHeader = root.findViewById(R.id.rlHeader)
        countdownText = root.findViewById<View>(R.id.tvCountDown) as TextView
        topLayout = root.findViewById<View>(R.id.rlTop) as RelativeLayout
        // Makes the top bar the focused view when the layout first appears.
        topLayout?.isFocusableInTouchMode = true
        topLayout?.requestFocus()
        refreshLayout = root.findViewById<View>(R.id.refreshLayout) as SwipeRefreshLayout
        refreshLayout.setColorSchemeResources(R.color.colorPrimary)
        // Pull-to-refresh reloads everything. The spinner is cleared in the request's onAfter.
        refreshLayout.setOnRefreshListener { loadHomeData() }
        val productManager = ScrollLinearLayoutManager(activity!!.applicationContext)
        // Scrolling is switched off on both the vertical product list and the horizontal ticket
        // list through their ScrollLinearLayoutManager.
        productManager.setScrollEnabled(false)
        productList?.layoutManager = productManager
        val ticketManager = ScrollLinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        ticketManager.setScrollEnabled(false)
        ticketList?.layoutManager = ticketManager
        // Casts the host to MainActivity, so this fragment expects to live inside it.
        root.findViewById<View>(R.id.tvMore).setOnClickListener {
            (activity as MainActivity).switchToProduct()
        }
        // Each ticket row shows the name, the price, the original price struck through, and a
        // Fresco image resized to the thumbnail. Tapping the row goes through the same login check
        // used elsewhere in this class.
        ticketAdapter = object : CommonAdapter<HomeModel.Ticket.TicketBean>(activity!!.applicationContext, R.layout.listitem_ticket_home, tickets) {
            override fun convert(holder: ViewHolder?, ticket: HomeModel.Ticket.TicketBean?, position: Int) {
                holder?.setText(R.id.tvTitle, ticket?.name)
                holder?.setText(R.id.tvPrice, "￥" + ticket?.price)
                val tvOriPrice = holder?.getView(R.id.tvOriPrice) as TextView?
                tvOriPrice?.text = "￥" + ticket?.org_price
                tvOriPrice?.paint?.isAntiAlias = true
                // ORs strike-through into the paint's existing flags, keeping whatever else is
                // already set.
                tvOriPrice?.paint?.let { it.flags = it.flags or Paint.STRIKE_THRU_TEXT_FLAG }
                val image = holder?.getView(R.id.image) as SimpleDraweeView?
                if (!TextUtils.isEmpty(ticket?.image)) {
                    val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ticket?.image))
                            .setResizeOptions(ResizeOptions(thumbWidth, thumbHeight))
                            .build()
                    // Passing the view's current controller as the old controller lets Fresco
                    // reuse it when a recycled row gets a new image.
                    val controller = Fresco.newDraweeControllerBuilder().setOldController(image?.controller).setImageRequest(request).build()
                    image?.controller = controller
                } else {
                    image?.setActualImageResource(R.mipmap.default_product)
                }
                val detailLayout = holder?.getView(R.id.llDetail) as View?
                detailLayout?.setOnClickListener {
                    // An empty shop id counts as not logged in. In that case LoginActivity opens
                    // and the host activity finishes. Otherwise the tap proceeds.
                    if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity!!.applicationContext))) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        startActivity(Intent(activity, TicketActivity::class.java))
                    }
                }
            }
        }
        ticketList?.adapter = ticketAdapter
        productAdapter = object : CommonAdapter<HomeModel.Product>(activity!!.applicationContext, R.layout.listitem_product, products) {
            // A recycled holder still holds the previous product's format rows, so they are all
            // removed and rebuilt on every bind. One item_format row is inflated per format.
            override fun convert(holder: ViewHolder?, product: HomeModel.Product?, position: Int) {
                holder?.setText(R.id.tvTitle, product?.pname)
                holder?.setText(R.id.tvContent, product?.detail)
                val formatLayout = holder?.getView(R.id.llFormats) as LinearLayout?
                formatLayout?.removeAllViews()
                for (format in product!!.formats) {
                    val formatItem = activity!!.layoutInflater.inflate(R.layout.item_format, formatLayout, false)
                    val tvFormat = formatItem.findViewById<TextView>(R.id.tvFormat)
                    val tvPrice = formatItem.findViewById<TextView>(R.id.tvPrice)
                    val tvOriPrice = formatItem.findViewById<TextView>(R.id.tvOriPrice)
                    tvFormat.text = format.format
                    tvPrice.text = "￥" + format.sell_price + "/" + format.sell_unit
                    if (TextUtils.isEmpty(format.original_price)) {
                        tvOriPrice.visibility = View.GONE
                    } else {
                        tvOriPrice.visibility = View.VISIBLE
                        tvOriPrice.text = "￥" + format.original_price + "/" + format.sell_unit
                        // Replaces the paint flags with strike-through plus anti-alias. The two
                        // flags are distinct bits, so adding them gives the same result as OR.
                        tvOriPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG
                    }
                    val rlAction = formatItem.findViewById<View>(R.id.rlAction)
                    val tvAbsent = formatItem.findViewById<TextView>(R.id.tvAbsent)
                    // Status "1" with buy_amount 0 hides the stepper and says a presale coupon is
                    // needed. Status "1" with a nonzero buy_amount shows the stepper. Any other
                    // status hides the stepper and shows status_label.
                    if (format.status_id == "1") {
                        if (format.buy_amount == 0) {
                            rlAction?.visibility = View.GONE
                            tvAbsent.visibility = View.VISIBLE
                            tvAbsent.text = "需使用预购券购买"
                        } else {
                            rlAction?.visibility = View.VISIBLE
                            tvAbsent.visibility = View.GONE
                        }
                    } else {
                        rlAction?.visibility = View.GONE
                        tvAbsent.visibility = View.VISIBLE
                        tvAbsent.text = format.status_label
                    }
                    val tvCount = formatItem.findViewById<TextView>(R.id.tv_count)
                    val imgReduceAnim = formatItem.findViewById<ImageView>(R.id.iv_anim_reduce)
                    val imgAdd = formatItem.findViewById<ImageView>(R.id.iv_add)
                    val imgReduce = formatItem.findViewById<ImageView>(R.id.iv_reduce)
                    // The count and minus button appear only when amount > 0. INVISIBLE rather
                    // than GONE keeps their space, so the row width does not jump when they slide
                    // in.
                    if (format.amount > 0) {
                        tvCount.visibility = View.VISIBLE
                        tvCount.text = format.amount.toString()
                        imgReduce.visibility = View.VISIBLE
                    } else {
                        tvCount.visibility = View.INVISIBLE
                        imgReduce.visibility = View.INVISIBLE
                    }
                    // Lowers the amount by one and mirrors it into the format with the same pf_id
                    // inside a cartInfos entry for this pid. The loop stops at the first entry
                    // that has such a format. At zero the minus button is disabled, animated out
                    // through imgReduceAnim and hidden, and a reduce event tagged with this
                    // class's name goes out for other screens.
                    imgReduce.setOnClickListener {
                        format.amount -= 1

                        for (cartInfo in cartInfos) {
                            if (cartInfo.pid == product.pid) {
                                val cartFormat = cartInfo.formats.firstOrNull { it.pf_id == format.pf_id }
                                if (cartFormat != null) {
                                    cartFormat.amount = format.amount
                                    break
                                }
                            }
                        }
                        if (format.amount == 0) {
                            imgReduce.isEnabled = false
                            ViewAnimations.slideFadeOut(imgReduce, imgReduceAnim)
                            tvCount.visibility = View.INVISIBLE
                            imgReduce.visibility = View.INVISIBLE

                        }
                        tvCount.text = format.amount.toString()
                        EventBus.getDefault().post(MessageEvent("reduce", product.pid!!, format.pf_id!!, 1, this@HomeFragment.javaClass.simpleName))
                    }
                    imgAdd.setOnClickListener {
                        // Adding needs a shop id, checked the same way as the row tap.
                        if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity!!.applicationContext))) {
                            startActivity(Intent(activity, LoginActivity::class.java))
                            activity!!.finish()
                        } else {
                            format.amount += 1

                            // Upserts into cartInfos. For an entry with this pid that lacks the
                            // pf_id, a copy of the format is appended. If the pf_id exists, its
                            // amount is updated and the loop ends. If no entry has the pid, a new
                            // AppCartInfo holding one format copy is added.
                            var hasProduct = false
                            for (cartInfo in cartInfos) {
                                if (cartInfo.pid == product.pid) {
                                    hasProduct = true
                                    val cartFormat = cartInfo.formats.firstOrNull { it.pf_id == format.pf_id }
                                    if (cartFormat == null) {
                                        // The cart holds a separate Format copied field by field
                                        // from the product's format, so later clicks keep the two
                                        // in step by assigning amount explicitly.
                                        val newFormat = Format()
                                        newFormat.amount = format.amount
                                        newFormat.buy_amount = format.buy_amount
                                        newFormat.format = format.format
                                        newFormat.original_price = format.original_price
                                        newFormat.pf_id = format.pf_id
                                        newFormat.sell_price = format.sell_price
                                        newFormat.sell_unit = format.sell_unit
                                        newFormat.status_id = format.status_id
                                        newFormat.status_label = format.status_label

                                        cartInfo.formats.add(newFormat)
                                    } else {
                                        cartFormat.amount = format.amount
                                        break
                                    }
                                }
                            }
                            if (!hasProduct) {
                                val cartInfo = AppCartInfo()
                                cartInfo.pid = product.pid
                                cartInfo.pname = product.pname
                                cartInfo.detail = product.detail
                                cartInfo.img = product.img
                                cartInfo.collect = product.collect
                                cartInfo.formats = ArrayList()
                                val newFormat = Format()
                                newFormat.amount = format.amount
                                newFormat.buy_amount = format.buy_amount
                                newFormat.format = format.format
                                newFormat.original_price = format.original_price
                                newFormat.pf_id = format.pf_id
                                newFormat.sell_price = format.sell_price
                                newFormat.sell_unit = format.sell_unit
                                newFormat.status_id = format.status_id
                                newFormat.status_label = format.status_label
                                cartInfo.formats.add(newFormat)
                                cartInfos.add(cartInfo)
                            }
                            // An amount of exactly 1 means this click moved the format from 0 to
                            // 1. The plus button is disabled and the minus button and count slide
                            // in.
                            if (format.amount == 1) {
                                imgAdd.isEnabled = false
                                ViewAnimations.slideFadeIn(imgReduceAnim, imgAdd, imgReduce, tvCount)
                            }
                            tvCount.text = format.amount.toString()
                            // Same tagging as the reduce event, so onMessageEvent in this fragment
                            // ignores it.
                            EventBus.getDefault().post(MessageEvent("add", product.pid!!, format.pf_id!!, 1, this@HomeFragment.javaClass.simpleName))
                        }
                    }
                    formatLayout?.addView(formatItem)
                }
                // The product thumbnail uses the same Fresco resize and controller reuse as the
                // ticket rows, falling back to default_product when img is empty.
                val image = holder?.getView(R.id.image) as SimpleDraweeView?
                if (!TextUtils.isEmpty(product.img)) {
                    val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(product?.img))
                            .setResizeOptions(ResizeOptions(thumbWidth, thumbHeight))
                            .build()
                    val controller = Fresco.newDraweeControllerBuilder().setOldController(image?.controller).setImageRequest(request).build()
                    image?.controller = controller
                } else {
                    image?.setActualImageResource(R.mipmap.default_product)
                }
                // After the login check, ProductDetailActivity receives the product's fields as
                // extras. The formats list is cast to Serializable, and videoessay_url travels
                // under the key "url".
                val detailLayout = holder?.getView(R.id.llDetail) as View?
                detailLayout?.setOnClickListener {
                    if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity!!.applicationContext))) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        val intent = Intent(activity, ProductDetailActivity::class.java)
                        intent.putExtra("pid", product?.pid)
                        intent.putExtra("name", product?.pname)
                        intent.putExtra("formats", product?.formats as Serializable)
                        intent.putExtra("image", product?.img)
                        intent.putExtra("detail", product?.detail)
                        intent.putExtra("url", product?.videoessay_url)
                        intent.putExtra("collect", product?.collect)
                        startActivity(intent)
                    }
                }
            }
        }
        productList?.adapter = productAdapter
        // Tapping the error view hides it, shows the empty view and retries. onAfter hides the
        // empty view again when the request ends.
        errorView?.setOnClickListener {
            errorView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
            loadHomeData()
        }
        // Search also requires a shop id. It opens with the open_search enter animation and no
        // exit animation.
        searchView?.setOnClickListener {
            if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity!!.applicationContext))) {
                startActivity(Intent(activity, LoginActivity::class.java))
                activity!!.finish()
            } else {
                startActivity(Intent(activity, SearchProductActivity::class.java))
                activity!!.overridePendingTransition(R.anim.open_search, 0)
            }
        }
        layoutInflater = inflater
        //获取ViewPager对象
        viewPager = root.findViewById<View>(R.id.vp_content) as ViewPager
        /**
         * 设置GirdViewPager页面滑动监听事件(OnPageChangeListener监听器)
         */
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Pull-to-refresh is enabled only while the grid pager is idle, so a horizontal swipe
            // on the grid does not also start a refresh.
            override fun onPageScrollStateChanged(state: Int) {
                setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(arg0: Int) {}
        })
        //获取页数小圆点控件
        dotLayout = root.findViewById<View>(R.id.ll_dot) as LinearLayout
        banner = root.findViewById<View>(R.id.banner) as BGABanner
        // A banner tap opens the web view with the banner's title and link.
        banner?.setDelegate(object : BGABanner.Delegate<SimpleDraweeView, HomeModel.Banner> {
            override fun onBannerItemClick(banner: BGABanner, itemView: SimpleDraweeView?, model: HomeModel.Banner, position: Int) {
                val intent = Intent(activity, ZddWebViewActivity::class.java)
                intent.putExtra("title", model.title)
                intent.putExtra("url", model.link)
                startActivity(intent)
            }
        })
        banner?.setAdapter(BannerImageLoader.instance)
        // Both thumbnail dimensions are 80dp converted to pixels for the current screen density.
        thumbWidth = DensityUtils.dp2px(activity!!.applicationContext, 80F)
        thumbHeight = DensityUtils.dp2px(activity!!.applicationContext, 80F)
        loadHomeData()
        return root
    }

    /**
     * Requests the home data for the current shop id. On a network or parse error, the error view
     * appears only if no content has been shown yet, so a failed refresh leaves earlier content in
     * place. onAfter hides the empty view and stops the refresh spinner.
     */
    private fun loadHomeData() {
        apiService?.getMainInfo(requestTag, PreferenceUtils.getShopId(activity!!.applicationContext), object : ObjectCallback<HomeModel>(activity!!.applicationContext, HomeModel::class.java) {
            override fun onError(call: Call, e: Exception, id: Int) {
                super.onError(call, e, id)
                if (contentView?.visibility != View.VISIBLE) {
                    errorView?.visibility = View.VISIBLE
                }
            }

            override fun onParseError() {
                super.onParseError()
                if (contentView?.visibility != View.VISIBLE) {
                    errorView?.visibility = View.VISIBLE
                }
            }

            override fun onSuccess(data: HomeModel?) {
                contentView?.visibility = View.VISIBLE
                // The pager is rebuilt from its first page and initDots highlights dot 0, so
                // currentPage is reset to match.
                currentPage = 0
                // One page per eight labels, rounded up. For example, 17 labels give ceil(2.125) =
                // 3 pages, 16 give 2 and 0 give none.
                pageCount = Math.ceil(data?.labels!!.size * 1.0 / pageSize).toInt()
                gridViews.clear()
                for (i in 0 until pageCount) {
                    categoryGrid = layoutInflater?.inflate(R.layout.gridview, viewPager, false) as GridView
                    // Every page's adapter gets the full label list, its page index i and the page
                    // size.
                    categoryGrid?.adapter = LabelGridAdapter(activity!!.applicationContext, data.labels, i, pageSize)
                    gridViews.add(categoryGrid!!)

                    // The label index is currentPage * pageSize + position, read at click time.
                    // Position 3 on page 2 selects tab 2 * 8 + 3 = 19 in ProductFragment before
                    // switching to the product tab.
                    categoryGrid?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        ProductFragment.get().selectTab(currentPage * pageSize + position)
                        (activity as MainActivity).switchToProduct()
                    }
                }
                /**
                 * 给GridViewPager设置适配器
                 */
                viewPager?.adapter = ViewPagerAdapter(gridViews)
                initDots()
                banner?.setData(R.layout.item_fresco, data.banners, null)
                // Brand tabs are built first, with the first one checked. The list then shows the
                // first brand's brandproduct, matching that tab.
                showBrands(data?.products)
                products.clear()
                if (data?.products!!.size > 0) {
                    products.addAll(data?.products!![0].brandproduct!!)
                }
                // Same cart merge as sync_cart_success, so fresh server data shows the quantities
                // already in cartInfos.
                for (cartInfo in cartInfos) {
                    val formats = cartInfo.formats
                    for (format in products.filter { cartInfo.pid == it.pid }.flatMap { it.formats }) {
                        for (cartFormat in formats.filter { format.pf_id == it.pf_id }) {
                            format.amount = cartFormat.amount
                        }
                    }
                }
                productAdapter?.notifyDataSetChanged()
                countdownSeconds = data.tickets?.time_left!!
                // Cancels any tick still queued from an earlier load, so only one countdown chain
                // runs.
                handler.removeCallbacks(countdownRunnable)
                // Status 1 shows the start and end time range, 2 shows the running countdown, and
                // any other value shows the ended text.
                when (data.tickets?.status) {
                    1 -> {
                        timeText!!.visibility = View.VISIBLE
                        countdownText!!.visibility = View.GONE
                        timeText!!.text = "活动时间：" + data?.tickets?.start_time + " ~ " + data.tickets?.end_time
                    }
                    2 -> {//活动进行中
                        timeText!!.visibility = View.GONE
                        countdownText!!.visibility = View.VISIBLE
                        countdownText!!.text = "还剩" + formatCountdown(countdownSeconds) + "活动结束"
                        // The first tick comes one second after the initial text is drawn.
                        handler.postDelayed(countdownRunnable, 1000)
                    }
                    else -> {
                        timeText!!.visibility = View.VISIBLE
                        countdownText!!.visibility = View.GONE
                        timeText!!.text = "活动已结束"
                    }
                }
                // The ticket header shows only when the response has at least one ticket product.
                ticketHeader!!.visibility = if (data.tickets?.products!!.size > 0) View.VISIBLE else View.GONE
                tickets.clear()
                tickets.addAll(data.tickets?.products!!)
                ticketAdapter?.notifyDataSetChanged()
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                emptyView?.visibility = View.GONE
                if (refreshLayout.isRefreshing) {
                    refreshLayout.setRefreshing(false)
                }
            }
        })
    }

    private fun showBrands(brands: List<HomeModel.ProductBrand>?) {
        brandLayout?.removeAllViews()
        // One CheckBox per brand. A click swaps the product list to that brand's products, merges
        // cart amounts again, then unchecks every tab and checks the clicked one, so exactly one
        // tab stays checked.
        for (i in brands!!.indices) {
            val brand = activity!!.layoutInflater.inflate(R.layout.item_brandname, brandLayout, false) as CheckBox
            brand.text = brands[i].brandname
            brand.setOnClickListener {
                products.clear()
                products.addAll(brands[i].brandproduct!!)

                for (cartInfo in cartInfos) {
                    val formats = cartInfo.formats
                    for (format in products.filter { cartInfo.pid == it.pid }.flatMap { it.formats }) {
                        for (cartFormat in formats.filter { format.pf_id == it.pf_id }) {
                            format.amount = cartFormat.amount
                        }
                    }
                }
                productAdapter?.notifyDataSetChanged()
                for (j in 0 until brandLayout!!.childCount) {
                    ((brandLayout!!.getChildAt(j)) as CheckBox).isChecked = false
                }
                brand.isChecked = true
            }
            if (i == 0) {
                brand.isChecked = true
            }
            brandLayout?.addView(brand)
        }
    }

    /**
     * 格式化剩余秒数为可读的时间格式
     * @param seconds 剩余秒数
     * @return 格式化的时间字符串
     */
    private fun formatCountdown(seconds: Int): String {
        // Example outputs: 45 gives 45秒, 125 gives 2分5秒, and 3725 gives 1时2分5秒, since 3725 / 3600
        // = 1, 3725 % 3600 = 125, 125 / 60 = 2 and 125 % 60 = 5.
        return when {
            seconds < 60 -> seconds.toString() + "秒"
            seconds < 3600 -> (seconds / 60).toString() + "分" + (seconds % 60) + "秒"
            else -> (seconds / 3600).toString() + "时" + (seconds % 3600 / 60) + "分" + (seconds % 3600 % 60) + "秒"
        }
    }

    //初始化页数小圆点
    fun initDots() {
        // One dot per page, with the first one highlighted. With zero pages, getChildAt(0) returns
        // null and the highlight is skipped. The refresh toggle from createView was added with
        // addOnPageChangeListener, so the listener set below does not remove it.
        dotLayout?.removeAllViews()
        for (i in 0 until pageCount) {
            dotLayout?.addView(layoutInflater?.inflate(R.layout.dot, dotLayout, false))
        }
        dotLayout?.getChildAt(0)?.setBackgroundResource(R.drawable.dot_selected)

        /**
         * 给viewPager设置切换监听事件
         * (set, not added: each load replaces the last load's listener)
         */
        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }

            override fun onPageScrollStateChanged(arg0: Int) {

            }

            // The old dot is dimmed before currentPage is overwritten, because currentPage still
            // holds the previous page at that point. Reversing the order would leave two dots
            // highlighted.
            override fun onPageSelected(position: Int) {
                dotLayout?.getChildAt(currentPage)?.setBackgroundResource(R.drawable.dot_normal)
                dotLayout?.getChildAt(position)?.setBackgroundResource(R.drawable.dot_selected)
                currentPage = position
            }
        })
    }

    /**
     * Turns the swipe-to-refresh gesture on or off. It is toggled by the grid pager's scroll
     * state.
     */
    private fun setRefreshEnabled(enabled: Boolean) {
        refreshLayout.setEnabled(enabled)
    }
}
