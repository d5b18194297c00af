/*
 * Shows one product's detail screen: name, description, image, one row per purchasable format with
 * add and reduce controls, a favourite toggle and a web page with more detail. Everything is built
 * once in initView from intent extras and from the shared appCarts list. A click on a format row
 * changes both the Format passed in and its copy in appCarts. It then moves the running cartCount
 * and totalPrice and calls updateCartSummary to redraw the badge and the amount. Cart and
 * favourite changes are posted on the default EventBus, and onDestroy detaches and tears down the
 * web view before the base teardown.
 */
package com.pelralia.mall.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.model.AppCartInfo
import com.pelralia.mall.model.Format
import com.pelralia.mall.model.MessageEvent
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ObservableScrollView
import com.pelralia.mall.view.ScrollViewListener
import com.pelralia.mall.view.ToastUtil
import kotlinx.android.synthetic.main.activity_product_detail.*
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal

/**
 * 商品详情
 */
class ProductDetailActivity : BaseActivity() {
    /**
     * Product id from the "pid" extra; used to find this product's entries in appCarts and sent
     * with favourite requests and cart events.
     */
    private var productId: String? = null
    private var productName: String? = null
    private var imageUrl: String? = null
    /**
     * Formats from the intent; each gets one row, and its amount field is the live count that the
     * row's buttons change.
     */
    private var formats: List<Format>? = null
    private var detail: String? = null
    private var url: String? = null
    /**
     * Item count over every format of every cart entry; set once in initView, then moved by one
     * per click.
     */
    private var cartCount = 0
    /**
     * Running sum of amount times sell_price over the cart; each click adds or subtracts one
     * sell_price.
     */
    private var totalPrice = 0f
    private var collectStatus = "1" //1表未收藏，可以点击收藏，2表示已收藏，可以点击取消收藏

    /**
     * Badge text shrinks as digits grow: 5 gives 12sp, 42 gives 10sp, 150 gives 8sp and 1200 gives
     * 6sp; a count of zero or below hides the badge.
     */
    private fun updateCartSummary() {
        if (cartCount > 0) {
            tvNum.text = cartCount.toString()
            if (cartCount > 999) {
                tvNum?.textSize = 6f
            } else if (cartCount > 99) {
                tvNum?.textSize = 8f
            } else if (cartCount > 9) {
                tvNum?.textSize = 10f
            } else {
                tvNum?.textSize = 12f
            }
            tvNum?.visibility = View.VISIBLE
        } else {
            tvNum?.visibility = View.GONE
        }
        // Rounds half-up to two decimals, e.g. 3.456 shows as "￥3.46"; converting back to Float
        // drops trailing zeros, so 3.50 shows as "￥3.5".
        val price = BigDecimal(totalPrice.toDouble())
        val roundedPrice = price.setScale(2, BigDecimal.ROUND_HALF_UP)
        tvAmount?.text = "￥" + roundedPrice.toFloat()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_product_detail)
        // Totals come from the whole cart on entry, e.g. amounts 2 at "3.5" and 1 at "10" give
        // cartCount 3 and totalPrice 17.0; a null sell_price throws here.
        cartCount = appCarts.map { it.formats }.flatten().map { it.amount }.sum()
        totalPrice = appCarts.map { it.formats }.flatten().map { it.amount * it.sell_price!!.toFloat() }.sum()
        updateCartSummary()
        productId = intent.getStringExtra("pid")
        productName = intent.getStringExtra("name")
        this.imageUrl = intent.getStringExtra("image")
        // The caller must pass a serializable list under "formats"; if the extra is missing, this
        // cast throws.
        formats = intent.getSerializableExtra("formats") as List<Format>
        detail = intent.getStringExtra("detail")
        url = intent.getStringExtra("url")
        // Only 1 counts as already favourited; any other value, including the default 0 when the
        // extra is absent, starts as not favourited.
        val collect = intent.getIntExtra("collect", 0)
        if (collect == 1) {
            collectStatus = "2"
            ivAttention.setImageResource(R.mipmap.icon_attention)
        } else {
            collectStatus = "1"
            ivAttention.setImageResource(R.mipmap.icon_attention_not)
        }
        // Sends the current collectStatus; the icon and status flip only in onSuccess, so they
        // stay as they were when the request does not succeed.
        ivAttention.setOnClickListener {
            LoadingDialog.show(this@ProductDetailActivity, "正在请求...")
            mApiService?.collectProduct(requestTag,
                    PreferenceUtils.getShopId(applicationContext),
                    productId, collectStatus,
                    object : JsonFieldCallback(applicationContext, "message") {
                        override fun onSuccess(s: String) {
                            ToastUtil.show(applicationContext, s)
                            if (collectStatus == "1") {
                                ivAttention.setImageResource(R.mipmap.icon_attention)
                                collectStatus = "2"
                            } else {
                                ivAttention.setImageResource(R.mipmap.icon_attention_not)
                                collectStatus = "1"
                            }
                            // Tells listeners that the favourite state of a product changed.
                            EventBus.getDefault().post(MessageEventOnlyCode("concern_change"))
                        }

                        override fun onAfter(id: Int) {
                            super.onAfter(id)
                            // The dialog shown before the request is closed here.
                            LoadingDialog.dismiss()
                        }
                    })
        }
        tvName.text = productName
        tvDetail.text = detail
        // A null or empty image URL falls back to the bundled placeholder.
        if (TextUtils.isEmpty(imageUrl)) {
            simpleDraweeView.setActualImageResource(R.mipmap.default_product_detail)
        } else {
            simpleDraweeView.setImageURI(imageUrl)
        }
        // Rows are rebuilt from scratch; each inflated item_format is attached to llFormat only at
        // the end of its iteration.
        llFormat?.removeAllViews()
        for (format in formats!!) {
            val itemView = layoutInflater.inflate(R.layout.item_format, llFormat, false)
            val tvFormat = itemView.findViewById(R.id.tvFormat) as TextView
            val tvPrice = itemView.findViewById(R.id.tvPrice) as TextView
            val tvOriPrice = itemView.findViewById(R.id.tvOriPrice) as TextView
            tvFormat.text = format.format
            tvPrice.text = "￥" + format.sell_price + "/" + format.sell_unit
            // The original price is shown, struck through, only when it is present.
            if (TextUtils.isEmpty(format.original_price)) {
                tvOriPrice.visibility = View.GONE
            } else {
                tvOriPrice.visibility = View.VISIBLE
                tvOriPrice.text = "￥" + format.original_price + "/" + format.sell_unit
                tvOriPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            }
            val rlAction = itemView.findViewById<View>(R.id.rlAction)
            val tvAbsent = itemView.findViewById(R.id.tvAbsent) as TextView
            // Controls appear only for status "1" with a non-zero buy_amount; status "1" with
            // buy_amount 0 shows a notice that a pre-order voucher is needed, and any other status
            // shows its status_label.
            if ("1" == format.status_id) {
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
            val countView = itemView.findViewById(R.id.tv_count) as TextView
            val animReduce = itemView.findViewById(R.id.iv_anim_reduce) as ImageView
            val addButton = itemView.findViewById(R.id.iv_add) as ImageView
            val reduceButton = itemView.findViewById(R.id.iv_reduce) as ImageView

            // INVISIBLE rather than GONE keeps the space for the count and the reduce button, so
            // the row does not shift when they appear.
            if (format.amount > 0) {
                countView.visibility = View.VISIBLE
                countView.text = format.amount.toString()
                reduceButton.visibility = View.VISIBLE
            } else {
                countView.visibility = View.INVISIBLE
                reduceButton.visibility = View.INVISIBLE
            }

            // Decrements the row's Format, then copies the new amount onto the first matching
            // format in this product's cart entry; an entry that reaches 0 stays in the cart.
            reduceButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    format.amount -= 1
                    loop@ for (info in appCarts) {
                        if (info.pid == productId) {
                            for (anotherFormat in info.formats) {
                                if (anotherFormat.pf_id == format.pf_id) {
                                    anotherFormat.amount = format.amount
                                    break@loop
                                }
                            }
                        }
                    }
                    // At zero the reduce button is disabled and animated out, and the count is
                    // hidden.
                    if (format.amount == 0) {
                        reduceButton.setEnabled(false)
                        ViewAnimations.slideFadeOut(reduceButton, animReduce)
                        countView.visibility = View.INVISIBLE
                        reduceButton.visibility = View.INVISIBLE
                    }
                    countView.text = format.amount.toString()
                    // Totals move by one unit: at cartCount 3 and total 17.0, reducing a "3.5"
                    // format gives 2 and 13.5.
                    cartCount--
                    totalPrice -= format.sell_price!!.toFloat()
                    updateCartSummary()
                    // Carries the action, product id, format id, a quantity of 1 and this screen's
                    // simple class name; null product or format ids throw here.
                    EventBus.getDefault().post(MessageEvent("reduce", productId!!, format.pf_id!!, 1, this@ProductDetailActivity.javaClass.simpleName))
                }
            })
            // Increments the row's Format and mirrors it into appCarts, creating cart data when
            // none holds this format yet.
            addButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    format.amount += 1
                    var exist = false
                    // A matching format in a cart entry for this product gets the new amount and
                    // ends the search; an entry for this product without the format gets a copy of
                    // it appended.
                    loop@ for (info in appCarts) {
                        if (info.pid == productId) {
                            for (anotherFormat in info.formats) {
                                if (anotherFormat.pf_id == format.pf_id) {
                                    anotherFormat.amount = format.amount
                                    exist = true
                                    break@loop
                                }
                            }
                            // no matching format in this cart entry: add a copy of it
                            val anotherFormat = Format()
                            anotherFormat.amount = format.amount
                            anotherFormat.buy_amount = format.buy_amount
                            anotherFormat.format = format.format
                            anotherFormat.original_price = format.original_price
                            anotherFormat.pf_id = format.pf_id
                            anotherFormat.sell_price = format.sell_price
                            anotherFormat.sell_unit = format.sell_unit
                            anotherFormat.status_id = format.status_id
                            anotherFormat.status_label = format.status_label
                            info.formats.add(anotherFormat)
                            exist = true
                        }
                    }
                    // No cart entry for this product: a new one is built from the intent fields,
                    // holding a single copy of this format.
                    if (!exist) {
                        val info = AppCartInfo()
                        info.pid = productId
                        info.pname = productName
                        info.detail = detail
                        info.img = imageUrl
                        info.collect = collect
                        info.formats = ArrayList<Format>()
                        val anotherFormat = Format()
                        anotherFormat.amount = format.amount
                        anotherFormat.buy_amount = format.buy_amount
                        anotherFormat.format = format.format
                        anotherFormat.original_price = format.original_price
                        anotherFormat.pf_id = format.pf_id
                        anotherFormat.sell_price = format.sell_price
                        anotherFormat.sell_unit = format.sell_unit
                        anotherFormat.status_id = format.status_id
                        anotherFormat.status_label = format.status_label
                        info.formats.add(anotherFormat)
                        appCarts.add(info)
                    }

                    // Going from 0 to 1 item disables add and animates in the reduce button and
                    // the count.
                    if (format.amount == 1) {
                        addButton.setEnabled(false)
                        ViewAnimations.slideFadeIn(animReduce, addButton, reduceButton, countView)
                    }
                    countView.text = format.amount.toString()
                    cartCount++
                    totalPrice += format.sell_price!!.toFloat()
                    updateCartSummary()
                    EventBus.getDefault().post(MessageEvent("add", productId!!, format.pf_id!!, 1, this@ProductDetailActivity.javaClass.simpleName))
                }
            })
            llFormat?.addView(itemView)
        }
        // Over-scroll is set on the inner view returned by webView.view.
        webView.view.overScrollMode = View.OVER_SCROLL_ALWAYS
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, s: String?, bitmap: Bitmap?) {
                super.onPageStarted(view, s, bitmap)
                // The dialog is shown only once the inline loading view is gone, which happens
                // after the first page finishes.
                if (loading.visibility == View.GONE) {
                    LoadingDialog.show(this@ProductDetailActivity)
                }
            }

            override fun onPageFinished(view: WebView?, s: String?) {
                super.onPageFinished(view, s)
                loading.visibility = View.GONE
                webView.visibility = View.VISIBLE
                LoadingDialog.dismiss()
                // After each load the web view is measured with no size limits, so it takes the
                // size of its content.
                val w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED)
                webView.measure(w, h)
            }
        }
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        // The title bar starts fully transparent.
        llTitle.setBackgroundColor(Color.argb(0, 0xFE, 0x74, 0x00))
        scrollView.setScrollViewListener(object : ScrollViewListener {
            override fun onScrollChanged(scrollView: ObservableScrollView, x: Int, y: Int, oldx: Int, oldy: Int) {
                // Opacity grows linearly over the first 200dp of scroll, e.g. 100dp gives 127; it
                // is then clamped to 0–255 so negative y or scrolling past 200dp stays in range.
                var alpha = (y.toFloat() / DensityUtils.dp2px(applicationContext, 200f) * 255).toInt()
                alpha = if (alpha <= 255) alpha else 255
                alpha = if (alpha >= 0) alpha else 0
                llTitle.setBackgroundColor(Color.argb(alpha, 0xFE, 0x74, 0x00))
            }
        })
        webView.settings.javaScriptEnabled = true
        // Uses a cached copy whenever one exists, even if it is stale, and goes to the network
        // otherwise.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Without a URL the spinner is hidden and the empty view is shown, and nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            loading.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        } else {
            webView.loadUrl(url)
        }
    }

    /**
     * Detaches the web view from its parent before destroying it, then stops loading, turns off
     * JavaScript and clears its history, content and children.
     */
    override fun onDestroy() {
        // Held here: once removed from its parent below, the view is no longer found by its id.
        val webView = this.webView
        if (webView != null) {
            val parent = webView.parent
            if (parent != null) {
                val viewGroup = parent as ViewGroup
                viewGroup.removeView(webView)
            }
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            // Any Throwable from destroy is swallowed so that super.onDestroy still runs.
            try {
                webView.destroy()
            } catch (ex: Throwable) {
            }
        }
        super.onDestroy()
    }
}
