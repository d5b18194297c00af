/*
 * Shows a two-pane product browser: a list of class names on one side and one RecyclerView holding
 * the products of every class under sticky group headers. The labels, from the "data" argument or
 * from setProductLabels, are flattened into products. Each product is tagged with its class name,
 * and posToClassMap keeps running totals that turn a scroll position back into a class. Per-format
 * amounts are copied in from cartInfos, changed by the add and reduce buttons, written back into
 * cartInfos and posted on EventBus, while events from other senders change the same amounts here.
 * Clicking a class scrolls the products to its first item, and scrolling by hand moves the class
 * highlight, with ignoreScrollSync and pendingScroll keeping the two from fighting.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.gavin.com.library.StickyDecoration
import com.gavin.com.library.listener.GroupListener
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.model.AppCartInfo
import com.pelralia.mall.model.Format
import com.pelralia.mall.model.ImageDetailInfo
import com.pelralia.mall.model.MessageEvent
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.ProductInfo.SecondClassLabel
import com.pelralia.mall.model.ProductInfo.SecondClassLabel.Product
import com.pelralia.mall.ui.LoginActivity
import com.pelralia.mall.ui.ProductDetailActivity
import com.pelralia.mall.ui.ViewBigImageActivity
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

class ProductChildFragment : BaseFragment() {

    private var index = 0
    /**
     * Decode size in pixels for product thumbnails, 65dp on each side. It is handed to Fresco's
     * ResizeOptions so the pipeline decodes a bitmap near the shown size.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0

    /**
     * Row of the highlighted class. Both class clicks and onScrolled set it, and
     * classAdapter.convert reads it on every bind.
     */
    private var selectedClass = 0
    private val classNames = ArrayList<String>()
    /**
     * Every product of every class, in label order. The product adapter and the sticky decoration
     * both index into this list, so a product's index here is its adapter position.
     */
    private val products = ArrayList<Product>()
    /**
     * Runs parallel to products: entry i holds the image and detail of products[i]. Because of
     * this, the image click can pass the adapter position straight through as an index into this
     * list.
     */
    private val imageDetails = ArrayList<ImageDetailInfo>()
    // class index -> number of products up to and including that class
    private val posToClassMap = LinkedHashMap<Int, Int>()

    /**
     * Labels as last received. The class click sums producttypeproduct sizes from this list to
     * find a class's first adapter position.
     */
    private lateinit var productLabels: List<SecondClassLabel>
    private var productAdapter: com.zhy.adapter.recyclerview.CommonAdapter<Product>? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * True while a scroll started by a class click is running, so onScrolled does not overwrite
     * selectedClass with the classes passed on the way. It is cleared as soon as the user starts
     * dragging.
     */
    private var ignoreScrollSync = false
    /**
     * Set when the target lay below the visible rows. smoothScrollToPosition only brings such a
     * row into view, so once scrolling goes idle the listener makes a second scroll that aligns it
     * under the header.
     */
    private var pendingScroll = false
    /**
     * Adapter position of the first product of the class last clicked; the pending second scroll
     * reads it.
     */
    private var targetPosition: Int = 0
    private var classAdapter: com.zhy.adapter.abslistview.CommonAdapter<String>? = null
    private var viewCache: HashMap<Any, Any>? = null
    private lateinit var res: Resources
    private lateinit var llContainer: View
    private lateinit var gifView: SimpleDraweeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imageWidth = DensityUtils.dp2px(activity.applicationContext, 65f)
        imageHeight = DensityUtils.dp2px(activity.applicationContext, 65f)

        index = arguments.getInt("index")
        // The caller must store the labels under "data". A value that is not a List throws
        // ClassCastException here, while element types are only checked when they are used.
        productLabels = arguments.getSerializable("data") as List<SecondClassLabel>

        for (label in productLabels) {
            // producttypename must be non-null for every label, or the !! throws here.
            classNames.add(label.producttypename!!)
        }

        if (productLabels.isNotEmpty()) {
            for (i in productLabels.indices) {
                // Tagging each product with its class name lets the sticky decoration read header
                // text straight from products[position].type.
                for (product in productLabels[i].producttypeproduct) {
                    product.type = productLabels[i].producttypename
                }
                products.addAll(productLabels[i].producttypeproduct)
                // Running totals per class. For classes with 3, 0 and 2 products the map becomes
                // {0:3, 1:3, 2:5}, so positions 0–2 fall in class 0 and positions 3–4 fall in
                // class 2.
                if (i > 0) {
                    posToClassMap.put(i, posToClassMap[i - 1]!! + productLabels[i].producttypeproduct.size)
                } else {
                    posToClassMap.put(i, productLabels[i].producttypeproduct.size)
                }
            }

            // Copies quantities already in the cart onto the matching product formats by pid and
            // pf_id, so counts show on first bind. Formats with no cart match keep whatever amount
            // they carry.
            for (appCartInfo in cartInfos) {
                val products = products.filter { appCartInfo.pid == it.pid }

                products.flatMap {
                    return@flatMap it.formats
                }.forEach { format ->
                    appCartInfo.formats.filter { format.pf_id == it.pf_id }.forEach { format.amount = it.amount }
                }

            }

            // Built only after products is complete, so index i here always matches products[i].
            for (product in products) {
                imageDetails.add(ImageDetailInfo(product.img, product.detail))
            }
        }
        // Cached so the class adapter can look up colors on each bind.
        res = activity.resources
    }

    /**
     * Runs on the main thread, so the adapter can be notified directly. On "sync_cart_success" it
     * pulls amounts from cartInfos again in the same way as onCreate, then redraws every row,
     * since any product may have changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        when (event.code) {
            "sync_cart_success" -> {
                for (appCartInfo in cartInfos) {
                    val products = products.filter { appCartInfo.pid == it.pid }

                    products.flatMap {
                        return@flatMap it.formats
                    }.forEach { format ->
                        appCartInfo.formats.filter { format.pf_id == it.pf_id }.forEach { format.amount = it.amount }
                    }

                }
                productAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies count changes posted elsewhere. Events whose from equals this class's simple name
     * are skipped, because this fragment changes the amount before posting; the same skip applies
     * to other instances of this fragment. Each branch returns from the whole handler after its
     * first match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        if (event.from != this.javaClass.simpleName) {
            when (event.code) {
                "add" -> for (product in products) {
                    if (product.pid == event.pid) {
                        product.formats.filter {
                            it.pf_id == event.pf_id
                        }.forEach {
                            it.amount = it.amount + 1
                            productAdapter?.notifyItemChanged(products.indexOf(product))
                            return
                        }

                    }
                }
                "delete" -> for (product in products) {
                    if (product.pid == event.pid) {
                        product.formats.forEach {
                            it.amount = 0
                        }
                        productAdapter?.notifyItemChanged(products.indexOf(product))
                        return
                    }
                }
                "reduce" -> for (product in products) {
                    if (product.pid == event.pid) {
                        product.formats.filter {
                            it.pf_id == event.pf_id
                        }.forEach {
                            if (it.amount > 0) {
                                it.amount = it.amount - 1
                                productAdapter?.notifyItemChanged(products.indexOf(product))
                            }
                            return
                        }

                    }
                }
            }
        }
    }

    /**
     * Pairs with the register call in createView, so the subscription follows the view's lifetime
     * rather than the fragment's.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        clearCache()
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater?.inflate(R.layout.fragment_product_child, container, false)
        llContainer = root.findViewById(R.id.container)
        gifView = root.findViewById(R.id.gifView) as SimpleDraweeView

        EventBus.getDefault().register(this)

        // Rows are recycled, so both branches set the indicator, the color and the size. The
        // selected row gets the indicator, the primary color and 15sp text; the others get 13sp
        // text in the middle color.
        classAdapter = object : com.zhy.adapter.abslistview.CommonAdapter<String>(activity.applicationContext, R.layout.listitem_class, classNames) {
            override fun convert(holder: com.zhy.adapter.abslistview.ViewHolder?, data: String?, position: Int) {
                val tvClassName: TextView? = holder?.getView(R.id.tvClassName)
                tvClassName?.text = data
                val indicator: View? = holder?.getView(R.id.indicator)

                if (position == selectedClass) {
                    indicator?.visibility = View.VISIBLE
                    tvClassName?.setTextColor(res.getColor(R.color.colorPrimary))
                    tvClassName?.textSize = 15f

                } else {
                    indicator?.visibility = View.INVISIBLE
                    tvClassName?.setTextColor(res.getColor(R.color.text_middle))
                    tvClassName?.textSize = 13f
                }
            }
        }

        // Every bind rebuilds the format rows and their click listeners from the product's current
        // formats. Because of this, a notify call is enough to show changed amounts.
        productAdapter = object : com.zhy.adapter.recyclerview.CommonAdapter<Product>(activity, R.layout.listitem_product_child, products) {
            override fun convert(holder: com.zhy.adapter.recyclerview.base.ViewHolder?, product: Product?, position: Int) {
                val image = holder?.getView<SimpleDraweeView>(R.id.image)

                // A null or empty img shows the bundled default picture instead of a network
                // request.
                if (!TextUtils.isEmpty(product?.img)) {
                    val imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(product?.img))
                            .setResizeOptions(ResizeOptions(imageWidth, imageHeight)).build()

                    // Passing the old controller lets Fresco reuse the recycled view's controller
                    // rather than building a new one each bind.
                    val controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(image?.controller)
                            .setImageRequest(imageRequest)
                            .build()
                    image?.controller = controller

                } else {

                    image?.setActualImageResource(R.mipmap.default_product)
                }

                holder?.setText(R.id.tvProductName, product?.pname)
                holder?.setText(R.id.tvDetail, product?.detail)
                val llFormats = holder?.getView<LinearLayout>(R.id.llFormats)
                // Recycled rows still hold the format views of their last product. Without this
                // clear, those views would pile up.
                llFormats?.removeAllViews()

                // product must be non-null here; every listener below captures this same product
                // and format.
                for (format in product?.formats!!) {
                    val itemView = activity.layoutInflater.inflate(R.layout.item_format, llFormats, false)
                    val tvFormat = itemView.findViewById(R.id.tvFormat) as TextView
                    val tvPrice = itemView.findViewById(R.id.tvPrice) as TextView
                    val tvOriPrice = itemView.findViewById(R.id.tvOriPrice) as TextView

                    tvFormat.text = format.format
                    // With sell_price "12.5" and sell_unit "kg" the price reads "￥12.5/kg"; the
                    // original price uses the same unit.
                    tvPrice.text = "￥" + format.sell_price + "/" + format.sell_unit

                    if (TextUtils.isEmpty(format.original_price)) {
                        tvOriPrice.visibility = View.GONE
                    } else {
                        tvOriPrice.visibility = View.VISIBLE
                        tvOriPrice.text = "￥" + format.original_price + "/" + format.sell_unit
                        // Replaces all paint flags with strike-through plus anti-alias.
                        tvOriPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                    }

                    val rlAction = itemView.findViewById<View>(R.id.rlAction)
                    val tvAbsent = itemView.findViewById(R.id.tvAbsent) as TextView
                    // The buttons show only when status_id is "1" and buy_amount is not 0. With
                    // status_id "1" and buy_amount 0 a fixed message is shown instead; any other
                    // status shows status_label.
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

                    val tvCount = itemView.findViewById(R.id.tv_count) as TextView
                    val ivReduceAnim = itemView.findViewById(R.id.iv_anim_reduce) as ImageView
                    val ivAdd = itemView.findViewById(R.id.iv_add) as ImageView
                    val ivReduce = itemView.findViewById(R.id.iv_reduce) as ImageView
                    // The counter and minus button appear only for a positive amount. INVISIBLE
                    // keeps their space, so the plus button does not shift.
                    if (format.amount > 0) {
                        tvCount.visibility = View.VISIBLE
                        tvCount.text = format.amount.toString()
                        ivReduce.visibility = View.VISIBLE

                    } else {
                        tvCount.visibility = View.INVISIBLE
                        ivReduce.visibility = View.INVISIBLE
                    }

                    // Decrements the format, then copies the new amount onto the first cart entry
                    // with this pid that has this pf_id. If no entry has it, the cart is left as
                    // it is.
                    ivReduce.setOnClickListener {
                        format.amount = (format.amount - 1)

                        for (appCartInfo in cartInfos) {
                            if (appCartInfo.pid != product.pid) continue
                            val cartFormat = appCartInfo.formats.firstOrNull { it.pf_id == format.pf_id } ?: continue
                            cartFormat.amount = format.amount
                            break
                        }

                        // At zero the minus button is disabled and animated out. Its enabled state
                        // comes back only when convert inflates fresh rows on a later bind.
                        if (format.amount == 0) {
                            ivReduce.isEnabled = false
                            ViewAnimations.slideFadeOut(ivReduce, ivReduceAnim)
                            tvCount.visibility = View.INVISIBLE
                            ivReduce.visibility = View.INVISIBLE
                        }
                        tvCount.text = format.amount.toString()
                        // Tagged with this class name, so this fragment's own handler ignores it
                        // while other subscribers apply the change.
                        EventBus.getDefault().post(MessageEvent("reduce", product.pid!!, format.pf_id!!, 1, this@ProductChildFragment.javaClass.simpleName))
                    }

                    ivAdd.setOnClickListener {
                        // With an empty shop id the user is sent to LoginActivity, the current
                        // activity is finished and nothing is added.
                        if (!TextUtils.isEmpty(PreferenceUtils.getShopId(this@ProductChildFragment.activity.applicationContext))) {
                            format.amount = (format.amount + 1)

                            // Records whether any cart entry has this pid; if none does, a new
                            // entry is made below.
                            var isFound = false

                            // For each cart entry with this pid: when it lacks this pf_id, a copy
                            // of the format with the new amount is appended and the scan goes on
                            // to the next entry. When it has the pf_id, only the amount is updated
                            // and the scan stops.
                            loop@ for (appCartInfo in cartInfos) {
                                if (appCartInfo.pid != product.pid) continue

                                isFound = true

                                val cartFormat = appCartInfo.formats.firstOrNull { it.pf_id == format.pf_id }

                                if (cartFormat == null) {
                                    val appFormatInfo = Format()
                                    appFormatInfo.amount = format.amount
                                    appFormatInfo.buy_amount = format.buy_amount
                                    appFormatInfo.format = format.format
                                    appFormatInfo.original_price = format.original_price
                                    appFormatInfo.pf_id = format.pf_id
                                    appFormatInfo.sell_price = format.sell_price
                                    appFormatInfo.sell_unit = format.sell_unit
                                    appFormatInfo.status_id = format.status_id
                                    appFormatInfo.status_label = format.status_label
                                    appCartInfo.formats.add(appFormatInfo)
                                    continue@loop

                                } else {
                                    cartFormat.amount = format.amount
                                    break@loop
                                }

                            }

                            // Builds a cart entry from the product's fields holding one copy of
                            // this format, then appends it to cartInfos.
                            if (!isFound) {
                                var appCartInfo = AppCartInfo()
                                appCartInfo.pid = product.pid
                                appCartInfo.pname = product.pname
                                appCartInfo.detail = product.detail
                                appCartInfo.img = product.img
                                appCartInfo.collect = product.collect

                                appCartInfo.formats = ArrayList<Format>()

                                val appFormatInfo = Format()
                                appFormatInfo.amount = format.amount
                                appFormatInfo.buy_amount = format.buy_amount
                                appFormatInfo.format = format.format
                                appFormatInfo.original_price = format.original_price
                                appFormatInfo.pf_id = format.pf_id
                                appFormatInfo.sell_price = format.sell_price
                                appFormatInfo.sell_unit = format.sell_unit
                                appFormatInfo.status_id = format.status_id
                                appFormatInfo.status_label = format.status_label
                                appCartInfo.formats.add(appFormatInfo)

                                cartInfos.add(appCartInfo)
                            }

                            // The step from 0 to 1 disables the plus button and runs slideFadeIn
                            // over the animation image, plus, minus and counter views.
                            if (format.amount == 1) {
                                ivAdd.isEnabled = false
                                ViewAnimations.slideFadeIn(ivReduceAnim, ivAdd, ivReduce, tvCount)
                            }
                            tvCount.text = format.amount.toString()
                            EventBus.getDefault().post(MessageEvent("add", product.pid!!, format.pf_id!!, 1, this@ProductChildFragment.javaClass.simpleName))
                        } else {
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            activity.finish()
                        }
                    }
                    // Added only after its listeners are wired, one view per format in list order.
                    llFormats?.addView(itemView)
                }

                // Opens the large image viewer with the whole imageDetails list and this position
                // as the index, which works because imageDetails runs parallel to products.
                image?.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putInt("selet", 2)
                    bundle.putInt("code", position)
                    bundle.putSerializable("imageuri", imageDetails)
                    val intent = Intent(activity, ViewBigImageActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    activity.overridePendingTransition(R.anim.in_from_center, 0)
                }


                // Uses the same shop-id check as the add button. Otherwise the product fields go
                // as extras, and formats must be Serializable or the cast throws.
                holder?.getView<View>(R.id.llDetail)?.setOnClickListener {
                    if (TextUtils.isEmpty(PreferenceUtils.getShopId(activity.applicationContext))) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    } else {
                        val intent = Intent(activity, ProductDetailActivity::class.java)
                        intent.putExtra("pid", product.pid)
                        intent.putExtra("name", product.pname)
                        intent.putExtra("formats", product.formats as Serializable)
                        intent.putExtra("image", product.img)
                        intent.putExtra("detail", product.detail)
                        intent.putExtra("url", product.videoessay_url)
                        intent.putExtra("collect", product.collect)
                        startActivity(intent)

                    }
                }
            }
        }

        val lvClass = root.findViewById(R.id.lvClass) as ListView
        lvClass.adapter = classAdapter
        // Highlights the clicked class and stops scroll sync, then sums the sizes of earlier
        // classes to get the first adapter position. For sizes 3, 0 and 2, clicking class 2 gives
        // 3.
        lvClass.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            selectedClass = position
            classAdapter?.notifyDataSetInvalidated()
            ignoreScrollSync = true
            var total = 0
            for (i in 0..position - 1) {
                total += productLabels[i].producttypeproduct.size
            }
            selectClass(total)
        }

        recyclerView = root.findViewById(R.id.rvProducts) as RecyclerView
        // Header text comes from each product's type and the header is 28dp high. selectClass and
        // the pending scroll subtract the same 28dp, so the target product lands just below the
        // pinned header.
        val decor = StickyDecoration.Builder.init(object : GroupListener {
            override fun getGroupName(position: Int): String? {
                return products[position].type
            }
        }).setGroupHeight(DensityUtils.dp2px(activity.applicationContext, 28f))
                .setGroupTextSize(DensityUtils.spToPx(activity.applicationContext, 13f))
                .setTextSideMargin(DensityUtils.dp2px(activity.applicationContext, 6f)).build()
        recyclerView.addItemDecoration(decor)
        layoutManager = LinearLayoutManager(activity.applicationContext)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = productAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A drag by hand hands control back to onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ignoreScrollSync = false
                }
                // Second leg of a far scroll. n is the target's index among attached children, and
                // the alignment runs only if the target is attached.
                if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pendingScroll = false
                    val n = targetPosition - layoutManager.findFirstVisibleItemPosition()
                    if (n in 0 until recyclerView.childCount) {
                        val child = recyclerView.getChildAt(n)
                        recyclerView.smoothScrollBy(0, child?.top!! - DensityUtils.dp2px(activity.applicationContext, 28f))
                    }
                }
            }

            // Keeps the class highlight on the class of the first visible product, except during a
            // scroll started by a class click.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!ignoreScrollSync) {
                    val position = layoutManager.findFirstVisibleItemPosition()
                    selectedClass = classForPosition(position)
                    classAdapter?.notifyDataSetInvalidated()
                }
            }

            // First class whose cumulative product count goes past the given position
            private fun classForPosition(position: Int): Int {
                // Walks classes from 0 up. With map {0:3, 1:3, 2:5}, position 3 gives 0 for
                // classes 0 and 1 and 2 for class 2, so the answer is 2 and the empty class is
                // skipped. The position must be below the last running total.
                var i: Int = 0
                while (true) {
                    if (posToClassMap[i]!! - position > 0) {
                        return i
                    } else {
                        i++
                    }
                }
            }
        })

        // With no classes the product panes are hidden and an animated gif from the app's assets
        // plays instead.
        if (classNames.isEmpty()) {
            llContainer.visibility = View.GONE
            gifView.visibility = View.VISIBLE

            val controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).
                    setUri(Uri.parse(UriUtil.LOCAL_ASSET_SCHEME + "://" + "com.pelralia.mall" + "/buhuo.gif")).
                    build()
            gifView.controller = controller

        } else {
            llContainer.visibility = View.VISIBLE
            gifView.visibility = View.GONE
        }

        return root
    }

    /**
     * Chooses one of three scrolls depending on where the target sits relative to the visible
     * rows, and stores the target for the pending second leg.
     */
    private fun selectClass(position: Int) {
        targetPosition = position
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // A target at or above the first visible row is scrolled straight to; it is brought in at
        // the top.
        if (position <= firstVisibleItem) {
            recyclerView.smoothScrollToPosition(position)
        } else if (position <= lastVisibleItem) {
            // For a visible target the child index is its offset from the first visible row. With
            // first visible 10 and target 13 the child is 3; if its top is 400px and 28dp is 84px,
            // the list scrolls 316px.
            val movePosition = position - firstVisibleItem
            val top = recyclerView.getChildAt(movePosition).top
            recyclerView.smoothScrollBy(0, top - DensityUtils.dp2px(activity.applicationContext, 28f))
        } else {
            // A target below the view only reaches the bottom edge with this call, so
            // pendingScroll makes the idle handler finish the alignment.
            recyclerView.smoothScrollToPosition(position)
            pendingScroll = true
        }
    }

    override fun loadData() {}

    fun clearCache() {
        viewCache?.clear()
    }

    /**
     * Replaces the shown data after the view exists, repeating the onCreate steps on the same
     * lists the adapters hold. Running totals are written over by class index.
     */
    fun setProductLabels(productLabels: List<SecondClassLabel>) {
        this.classNames.clear()
        this.products.clear()
        this.imageDetails.clear()
        this.productLabels = productLabels

        for (label in productLabels) {
            this.classNames.add(label.producttypename!!)
        }

        if (productLabels.isNotEmpty()) {
            for (i in productLabels.indices) {
                for (product in productLabels[i].producttypeproduct) {
                    product.type = productLabels[i].producttypename
                }
                products.addAll(productLabels[i].producttypeproduct)
                if (i > 0) {
                    // Same running-total rule as in onCreate: each class stores its own size plus
                    // the previous class's total.
                    this.posToClassMap.put(i, this.posToClassMap[i - 1]!! + productLabels[i].producttypeproduct.size)
                } else {
                    this.posToClassMap.put(i, productLabels[i].producttypeproduct.size)
                }
            }

            // Cart amounts are copied onto the new products so counts survive the reload.
            for (appCartInfo in cartInfos) {
                val products = products.filter { appCartInfo.pid == it.pid }

                products.flatMap {
                    return@flatMap it.formats
                }.forEach { format ->
                    appCartInfo.formats.filter { format.pf_id == it.pf_id }.forEach { format.amount = it.amount }
                }

            }

            // Rebuilt after products so the image viewer's index still matches the adapter
            // position.
            for (product in products) {
                imageDetails.add(ImageDetailInfo(product.img, product.detail))
            }
        }

        // An empty list, too, ends here. Both lists are redrawn because names, products and
        // counts were all rebuilt; with none left the gif is shown.
        classAdapter?.notifyDataSetChanged()
        productAdapter?.notifyDataSetChanged()
        // Same empty state as in createView, now switched both ways, since a reload can go from
        // empty to filled or back.
        if (classNames.isEmpty()) {
            llContainer.visibility = View.GONE
            gifView.visibility = View.VISIBLE

            val controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).
                    setUri(Uri.parse(UriUtil.LOCAL_ASSET_SCHEME + "://" + "com.pelralia.mall" + "/buhuo.gif")).
                    build()
            gifView.controller = controller

        } else {
            llContainer.visibility = View.VISIBLE
            gifView.visibility = View.GONE
        }
    }

}
