/*
 * Searches the shop's products by keyword as the user types and lets them change cart quantities
 * directly from the results. Each text change calls loadProducts, which stores the keyword in
 * mKey, fetches matches and copies quantities from appCarts onto the returned formats, then
 * refreshes the list through emptyWrapper. The add and reduce buttons in each row change the shown
 * Format, mirror the new amount into appCarts, adjust cartCount and totalAmount, redraw the
 * summary and post a MessageEvent over EventBus. A "concern_change" event arriving while results
 * are shown repeats the last search.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ListCallback
import com.pelralia.mall.model.AppCartInfo
import com.pelralia.mall.model.Format
import com.pelralia.mall.model.MessageEvent
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.model.ProductInfo
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.EmptyWrapper
import com.zhy.http.okhttp.OkHttpUtils

import java.io.Serializable
import java.math.BigDecimal

import kotlinx.android.synthetic.main.activity_search_product.*

import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchProductActivity : BaseActivity() {

    /**
     * Adapter over datas; it sits inside emptyWrapper, so change notifications are sent to the
     * wrapper rather than to this adapter.
     */
    private var productAdapter: CommonAdapter<ProductInfo.SecondClassLabel.Product>? = null
    /**
     * Shows the empty_recycler_view layout instead of rows when datas is empty.
     */
    private var emptyWrapper: EmptyWrapper<TextView>? = null
    /**
     * Set to 80dp in pixels in initView, as is itemHeight.
     */
    private var itemWidth = 0
    private var itemHeight = 0
    /**
     * Last keyword passed to loadProducts; retry, the refresh event and the row highlighting all
     * read it with !!, so they assume a search has already started.
     */
    private var mKey: String? = null
    /**
     * Total units across every cart format, so two of one format plus one of another counts as 3,
     * not 2.
     */
    private var cartCount = 0
    /**
     * Kept as a raw float sum of amount times sell_price and rounded only when displayed.
     */
    private var totalAmount = 0f
    /**
     * The same list instance is handed to the adapter, so loadProducts refills it in place instead
     * of replacing it.
     */
    private var datas = ArrayList<ProductInfo.SecondClassLabel.Product>()

    /**
     * Badge text shrinks as the count gains digits: 5 gives 12sp, 42 gives 10sp, 150 gives 8sp and
     * 1200 gives 6sp; a count of zero or less hides the badge.
     */
    private fun refreshCartSummary() {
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
        // BigDecimal of the double rounds half up to two places for display, e.g. a total of 3.456
        // shows as ￥3.46.
        val bd = BigDecimal(totalAmount.toDouble())
        val newTotalAmount = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
        tvAmount?.text = "￥" + newTotalAmount
    }

    /**
     * Runs on the main thread because it touches views. The container is only visible after a
     * successful search, so no reload is attempted while the field is empty or a search is still
     * loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        if (container?.visibility == View.VISIBLE) {
            when (event.code) {
                "concern_change" -> loadProducts(mKey!!)
            }
        }
    }

    /**
     * Pairs with the register call in initView so the finished activity stops receiving events.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Computes the starting cart summary, wires the listeners and builds the list; the loading
     * spinner stays hidden until the first keystroke.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_search_product)
        EventBus.getDefault().register(this)
        val formats = ArrayList<Format>()

        // First pass collects every cart format to count units.
        for (info: AppCartInfo in appCarts) {
            formats.addAll(info.formats)
        }

        // Example: formats with amounts 2 and 1 give cartCount 3.
        cartCount = formats.map { format -> format.amount }.sum()


        // Rebuilds the same list a second time for the price total.
        formats.clear()
        for (info: AppCartInfo in appCarts) {
            formats.addAll(info.formats)
        }
        // Each format contributes amount times unit price; amount 2 at 3.50 plus amount 1 at 10
        // gives 17.0. The !! throws if any cart format has no sell_price.
        val totalList = formats.map { format -> format.amount * format.sell_price!!.toFloat() }
        totalAmount = totalList.sum()
        refreshCartSummary()

        /** 点击事件 */
        cancel.setOnClickListener {
            finish()
            // Zero animations close the screen without a transition, as onBackPressed does too.
            overridePendingTransition(0, 0)
        }

        // The retry button only becomes visible after a failed search, by which point mKey has
        // been set.
        tv_retry.setOnClickListener {
            tv_retry.visibility = View.GONE
            loading.visibility = View.VISIBLE
            loadProducts(mKey!!)
        }
        loading.visibility = View.GONE

        itemWidth = DensityUtils.dp2px(applicationContext, 80f)
        itemHeight = DensityUtils.dp2px(applicationContext, 80f)

        etKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // An empty field hides everything and cancels requests under requestTag, whose error
            // callback then skips the retry button because the call is canceled. Any other text
            // shows the spinner and searches with the trimmed text.
            override fun afterTextChanged(editable: Editable?) {
                if (TextUtils.isEmpty(editable.toString())) {
                    loading.visibility = View.GONE
                    tv_retry.visibility = View.GONE
                    container.visibility = View.GONE
                    OkHttpUtils.getInstance().cancelTag(requestTag)
                } else {
                    loading.visibility = View.VISIBLE
                    tv_retry.visibility = View.GONE
                    container.visibility = View.GONE
                    loadProducts(editable.toString().trim())
                }
            }
        })

        /** 产品列表 */
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        // convert runs each time a row is bound, so the whole row, including its format views and
        // click listeners, is rebuilt on every bind.
        productAdapter = object : CommonAdapter<ProductInfo.SecondClassLabel.Product>(applicationContext, R.layout.listitem_product, datas) {
            override fun convert(holder: ViewHolder?, product: ProductInfo.SecondClassLabel.Product?, position: Int) {


                /** 显示匹配的关键字 */
                val tvName = holder?.getView<TextView>(R.id.tvName)
                // The !! on startIndex throws if the product or its pname is null.
                val text = SpannableString(product?.pname)
                // Case-sensitive search, so only the first exact-case occurrence of the keyword is
                // colored. A name without it (a match on something else) is shown unmarked.
                val startIndex = product?.pname?.indexOf(mKey!!, 0, false)
                val highlightSpan = ForegroundColorSpan(Color.parseColor("#FE7400"))
                if (startIndex!! >= 0) {
                    // Example: keyword "tea" in "Green tea" gives startIndex 6, so characters 6 to
                    // 9 are colored.
                    text.setSpan(highlightSpan, startIndex, startIndex + mKey?.length!!, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                tvName?.text = text

                /** 产品描述 */
                holder?.setText(R.id.tvDetail, product!!.detail)

                val llFormats = holder?.getView<LinearLayout>(R.id.llFormats)

                // Rows are recycled, so format views from the previously bound product are removed
                // before inflating new ones.
                llFormats?.removeAllViews()
                for (format: Format in product!!.formats) {
                    val view = layoutInflater.inflate(R.layout.item_format, llFormats, false)
                    val tvFormat = view.findViewById<View>(R.id.tvFormat) as TextView
                    val tvPrice = view.findViewById<View>(R.id.tvPrice) as TextView
                    val tvOriPrice = view.findViewById<View>(R.id.tvOriPrice) as TextView
                    tvFormat.text = format.format
                    tvPrice.text = "￥${format.sell_price}/${format.sell_unit}"
                    if (TextUtils.isEmpty(format.original_price)) {
                        tvOriPrice.visibility = View.GONE
                    } else {
                        tvOriPrice.visibility = View.VISIBLE
                        tvOriPrice.text = "￥${format.original_price}/${format.sell_unit}"
                        tvOriPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                    }
                    val rlAction = view.findViewById<View>(R.id.rlAction)
                    val tvAbsent = view.findViewById<View>(R.id.tvAbsent) as TextView
                    // Status "1" with buy_amount 0 hides the quantity controls and shows a fixed
                    // notice about buying with a pre-purchase voucher; any status other than "1"
                    // hides the controls and shows status_label instead.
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

                    val tvCount = view.findViewById<View>(R.id.tv_count) as TextView
                    val ivAnimReduce = view.findViewById<View>(R.id.iv_anim_reduce) as ImageView
                    val ivAdd = view.findViewById<View>(R.id.iv_add) as ImageView
                    val ivReduce = view.findViewById<View>(R.id.iv_reduce) as ImageView
                    // Count and reduce button are INVISIBLE rather than GONE at zero, so the add
                    // button keeps its position.
                    if (format.amount > 0) {
                        tvCount.visibility = View.VISIBLE
                        tvCount.text = format.amount.toString()
                        ivReduce.visibility = View.VISIBLE
                    } else {
                        tvCount.visibility = View.INVISIBLE
                        ivReduce.visibility = View.INVISIBLE
                    }
                    // Reduce lowers the displayed format by one, then copies the new amount to the
                    // first cart format with the same pid and pf_id; the labeled break stops after
                    // that first match.
                    ivReduce.setOnClickListener {
                        format.amount -= 1
                        loop@ for (info: AppCartInfo in appCarts) {
                            if (info.pid != product.pid) {
                                continue
                            }
                            for (f: Format in info.formats) {
                                if (f.pf_id != format.pf_id) {
                                    continue
                                }
                                f.amount = format.amount
                                break@loop
                            }
                        }

                        // Reaching zero disables the button and animates it out; the cart entry
                        // stays in appCarts with amount 0.
                        if (format.amount == 0) {
                            ivReduce.isEnabled = false
                            ViewAnimations.slideFadeOut(ivReduce, ivAnimReduce)
                            tvCount.visibility = View.INVISIBLE
                            ivReduce.visibility = View.INVISIBLE
                        }
                        tvCount.text = format.amount.toString()
                        // The summary is adjusted by one unit and one unit price instead of being
                        // re-summed over appCarts.
                        cartCount--
                        totalAmount -= format.sell_price!!.toFloat()
                        refreshCartSummary()
                        // The event carries the action, product and format ids, a quantity of 1
                        // and this class's simple name.
                        EventBus.getDefault()
                                .post(MessageEvent("reduce",
                                        product.pid!!,
                                        format.pf_id!!,
                                        1,
                                        this@SearchProductActivity.javaClass.simpleName))
                    }
                    // Add raises the displayed amount by one and writes it into appCarts, creating
                    // entries where none match.
                    ivAdd.setOnClickListener {
                        format.amount += 1
                        var existed = false
                        // existed becomes true on any pid match. If that product's cart entry
                        // lacks this pf_id, the inner loop finishes without a break and a copy of
                        // the format is appended to that entry.
                        loop@ for (info: AppCartInfo in appCarts) {
                            if (info.pid != product.pid) {
                                continue
                            }
                            existed = true
                            for (f: Format in info.formats) {
                                if (f.pf_id != format.pf_id) {
                                    continue
                                }
                                f.amount = format.amount
                                break@loop
                            }
                            val f = Format()
                            f.amount = format.amount
                            f.buy_amount = format.buy_amount
                            f.format = format.format
                            f.original_price = format.original_price
                            f.pf_id = format.pf_id
                            f.sell_price = format.sell_price
                            f.sell_unit = format.sell_unit
                            f.status_id = format.status_id
                            f.status_label = format.status_label
                            info.formats.add(f)
                        }
                        // With no cart entry for this pid, a new AppCartInfo holding one copied
                        // Format is added. These are copies, so later changes reach the cart only
                        // through the pf_id loops above.
                        if (!existed) {
                            val info = AppCartInfo()
                            info.pid = product.pid
                            info.pname = product.pname
                            info.detail = product.detail
                            info.img = product.img
                            info.collect = product.collect
                            info.formats = ArrayList()
                            val f = Format()
                            f.amount = format.amount
                            f.buy_amount = format.buy_amount
                            f.format = format.format
                            f.original_price = format.original_price
                            f.pf_id = format.pf_id
                            f.sell_price = format.sell_price
                            f.sell_unit = format.sell_unit
                            f.status_id = format.status_id
                            f.status_label = format.status_label
                            info.formats.add(f)
                            appCarts.add(info)
                        }

                        // An amount of 1 means it just rose from zero, so the reduce button and
                        // count are animated in while add is disabled.
                        if (format.amount == 1) {
                            ivAdd.isEnabled = false
                            ViewAnimations.slideFadeIn(ivAnimReduce, ivAdd, ivReduce, tvCount)
                        }
                        tvCount.text = format.amount.toString()
                        // Mirrors the reduce handler: one unit and one unit price added.
                        cartCount++
                        totalAmount += format.sell_price!!.toFloat()
                        refreshCartSummary()
                        EventBus.getDefault()
                                .post(MessageEvent("add",
                                        product.pid!!,
                                        format.pf_id!!,
                                        1,
                                        this@SearchProductActivity.javaClass.simpleName))
                    }

                    llFormats?.addView(view)
                }

                /** 产品详情 */
                val llDetail = holder?.getView<View>(R.id.llDetail)
                // formats is cast to Serializable for the intent, which throws ClassCastException
                // if the list's runtime type is not Serializable.
                llDetail?.setOnClickListener {
                    val intent = Intent(this@SearchProductActivity, ProductDetailActivity::class.java)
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
        // The wrapper is what the RecyclerView sees, so it decides between the empty view and the
        // product rows.
        emptyWrapper = EmptyWrapper<TextView>(productAdapter)
        emptyWrapper?.setEmptyView(R.layout.empty_recycler_view)
        recyclerView.adapter = emptyWrapper
    }

    private fun loadProducts(keyword: String) {
        this.mKey = keyword
        // Requests are made under requestTag, which is what the empty-text branch cancels.
        apiService?.searchProducts(requestTag, PreferenceUtils.getShopId(applicationContext), keyword, object : ListCallback<ProductInfo.SecondClassLabel.Product>(applicationContext, ProductInfo.SecondClassLabel.Product::class.java) {
            override fun onSuccess(list: List<ProductInfo.SecondClassLabel.Product>?) {
                container.visibility = View.VISIBLE
                datas.clear()
                // The !! throws if the callback delivers a null list.
                datas.addAll(list!!)
                // Merges cart quantities into fresh results by matching pid and then pf_id; if
                // several cart formats match, the last one wins. Example: a cart entry for pid 7,
                // pf_id 3 with amount 2 makes that format show 2 in the results.
                for (info: AppCartInfo in appCarts) {
                    for (product: ProductInfo.SecondClassLabel.Product in datas.filter {
                        info.pid == it.pid
                    }) {
                        for (newFormat: Format in product.formats) {
                            for (format: Format in info.formats.filter {
                                newFormat.pf_id == it.pf_id
                            }) {
                                newFormat.amount = format.amount
                            }
                        }
                    }
                }
                // Notifying the wrapper rather than productAdapter lets it switch between the
                // empty view and the rows.
                emptyWrapper?.notifyDataSetChanged()
                loading.visibility = View.GONE
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                super.onError(call, e, id)
                // Canceled calls come from clearing the field, so they leave the screen blank
                // instead of offering a retry.
                if (!call.isCanceled()) {
                    tv_retry.visibility = View.VISIBLE
                    loading.visibility = View.GONE
                }
            }

            override fun onParseError() {
                super.onParseError()
                // Parse failures show the retry button whether or not the call was canceled.
                tv_retry.visibility = View.VISIBLE
                loading.visibility = View.GONE
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Closes with no transition, matching the cancel button.
        finish()
        overridePendingTransition(0, 0)
    }
}
