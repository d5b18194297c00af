/*
 * Shows the shopping cart as a list of products with selectable rows, per-format quantity controls
 * and a running total for the selected products. When the fragment becomes visible it uploads the
 * local `products` list to the server, and only after a successful save does it reload the cart.
 * `products`, `selectedPids` and `totalPrice` are shared by the row listeners, select-all, delete
 * and checkout, so each change to a selection or amount must also adjust `totalPrice` and then
 * call `updateTotalText`. Changes to amounts and deletions are broadcast over EventBus, tagged
 * with this class's simple name so the fragment can ignore its own events.
 */
package com.pelralia.mall.ui.cart

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.pelralia.mall.BaseFragment
import com.pelralia.mall.R
import com.pelralia.mall.api.JsonFieldCallback
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.AppCartInfo
import com.pelralia.mall.model.CartInfo
import com.pelralia.mall.model.CartProductModel
import com.pelralia.mall.model.Format
import com.pelralia.mall.model.MessageEvent
import com.pelralia.mall.model.MessageEventOnlyCode
import com.pelralia.mall.ui.DeliverInfoActivity
import com.pelralia.mall.ui.MainActivity
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import com.pelralia.mall.view.ConfirmDialog
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.math.BigDecimal

/**
 * 购物车
 */
class CartFragment : BaseFragment() {

    private var recyclerView: RecyclerView? = null
    private var totalPriceView: TextView? = null
    private var settleButton: TextView? = null
    private var discountView: TextView? = null
    private var selectAllBox: RadioButton? = null

    /**
     * Target size in pixels for product thumbnails, passed to Fresco as resize options; both are
     * 71dp.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0

    private var adapter: CommonAdapter<AppCartInfo>? = null
    /**
     * Sum of sell_price × amount over every format of every selected product; it is kept up to
     * date step by step rather than recomputed, except in selectAllItems.
     */
    private var totalPrice: Float = 0f
    /**
     * Pids of the selected rows; a row's radio button is derived from this list on every bind.
     */
    private val selectedPids = ArrayList<String>()
    /**
     * Rebuilt on each checkout tap and sent to DeliverInfoActivity as the "cart" extra.
     */
    private val cartInfos = ArrayList<CartInfo>()
    lateinit var dialog: ConfirmDialog

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // The fragment posts MessageEvents tagged with its own simple name, so this skips its own
        // posts and reacts only to changes made elsewhere.
        if (event.from == javaClass.simpleName) return
        when (event.code) {
            "delete", "reduce", "add" -> selectAllItems()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEventOnlyCode) {
        // After a payment, reloads with afterPay so the server's cart replaces the local list even
        // when that list is not empty.
        when (event.code) {
            "pay_success" -> loadCart(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in createView, so events are only received while the view
        // exists.
        EventBus.getDefault().unregister(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_cart, container, false)
        EventBus.getDefault().register(this)

        imageWidth = DensityUtils.dp2px(activity.applicationContext, 71f)
        imageHeight = DensityUtils.dp2px(activity.applicationContext, 71f)

        totalPriceView = root.findViewById(R.id.tvTotal) as TextView
        settleButton = root.findViewById(R.id.settle) as TextView
        discountView = root.findViewById(R.id.discount_text) as TextView
        discountView?.visibility = View.GONE
        selectAllBox = root.findViewById(R.id.selectAll) as RadioButton
        recyclerView = root.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(activity.applicationContext)
        // The adapter binds straight to the shared `products` list, so any change to that list
        // only shows after notifyDataSetChanged.
        adapter = object : CommonAdapter<AppCartInfo>(activity.applicationContext, R.layout.listitem_product_cart, products) {
            override fun convert(holder: ViewHolder, item: AppCartInfo, position: Int) {
                holder.setText(R.id.name, item.pname)
                holder.setText(R.id.type, item.detail)
                val imageView: SimpleDraweeView? = holder.getView(R.id.image)
                if (!TextUtils.isEmpty(item.img)) {
                    val uri = Uri.parse(item.img)
                    val request = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(ResizeOptions(imageWidth, imageHeight))
                            .build()
                    val controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(imageView?.controller)
                            .setImageRequest(request)
                            .build()
                    imageView?.setController(controller)
                } else {
                    imageView?.setActualImageResource(R.mipmap.default_product)
                }
                val button = holder.getView<View>(R.id.radio) as RadioButton
                // Recycled holders keep old state, so the checked flag is set again from
                // selectedPids on every bind.
                button.isChecked = selectedPids.contains(item.pid)
                // Tapping the detail area toggles selection and adds or subtracts every format's
                // sell_price × amount; formats 2×3.5 and 1×4 move the total by 11. A sell_price of
                // null throws.
                holder.getView<View>(R.id.llDetail)?.setOnClickListener {
                    if (!button.isChecked) {
                        selectedPids.add(item.pid ?: throw NullPointerException())
                        settleButton?.setEnabled(true)
                        for (format in item.formats) {
                            totalPrice += format.sell_price!!.toFloat() * format.amount
                        }
                        updateTotalText()
                    } else {
                        for (format in item.formats) {
                            totalPrice -= format.sell_price!!.toFloat() * format.amount
                        }
                        updateTotalText()
                        selectedPids.remove(item.pid!!)
                        // Clearing any single row means not everything is selected, so the
                        // select-all box is unchecked.
                        if (selectAllBox?.isChecked!!) {
                            selectAllBox?.isChecked = false
                        }
                        if (selectedPids.isEmpty()) {
                            settleButton?.setEnabled(false)
                        }
                    }
                    // The button flips only after the branch above, which reads its state from
                    // before the tap.
                    button.isChecked = !button.isChecked

                }

                val formatLayout: LinearLayout? = holder.getView(R.id.llFormat)
                // A recycled row may still hold the format rows of another product, so they are
                // removed before new ones are inflated.
                formatLayout?.removeAllViews()
                for (format in item.formats) {
                    val formatItem = activity.layoutInflater.inflate(R.layout.item_format, formatLayout, false)
                    val tvFormat = formatItem.findViewById(R.id.tvFormat) as TextView
                    val tvPrice = formatItem.findViewById(R.id.tvPrice) as TextView
                    val tvOriPrice = formatItem.findViewById(R.id.tvOriPrice) as TextView
                    tvFormat.text = format.format
                    tvPrice.text = "￥" + format.sell_price + "/" + format.sell_unit
                    if (TextUtils.isEmpty(format.original_price)) {
                        tvOriPrice.visibility = View.GONE
                    } else {
                        tvOriPrice.visibility = View.VISIBLE
                        tvOriPrice.text = "￥" + format.original_price + "/" + format.sell_unit
                        tvOriPrice.paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
                    }
                    val llAction = formatItem.findViewById<View>(R.id.rlAction)
                    val tvAbsent = formatItem.findViewById(R.id.tvAbsent) as TextView
                    // Only status_id "1" shows the quantity controls; any other status hides them
                    // and shows status_label instead.
                    if (format.status_id == "1") {
                        llAction?.visibility = View.VISIBLE
                        tvAbsent.visibility = View.GONE
                    } else {
                        llAction?.visibility = View.GONE
                        tvAbsent.visibility = View.VISIBLE
                        tvAbsent.text = format.status_label
                    }
                    val count = formatItem.findViewById(R.id.tv_count) as TextView
                    val ivAnim = formatItem.findViewById(R.id.iv_anim_reduce) as ImageView
                    val add = formatItem.findViewById(R.id.iv_add) as ImageView
                    val reduce = formatItem.findViewById(R.id.iv_reduce) as ImageView
                    if (format.amount > 0) {
                        count.visibility = View.VISIBLE
                        count.text = format.amount.toString()
                        reduce.visibility = View.VISIBLE
                    } else {
                        count.visibility = View.INVISIBLE
                        reduce.visibility = View.INVISIBLE
                    }

                    reduce.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The new amount is written to the format with the same pid and pf_id
                            // in `products`, stopping at the first match, so checkout and the sync
                            // upload see it.
                            format.amount--
                            loop@ for (product in products) {
                                if (product.pid != item.pid) continue
                                for (f in product.formats) {
                                    if (f.pf_id != format.pf_id) continue
                                    f.amount = format.amount
                                    break@loop
                                }
                            }
                            // When the amount reaches zero, the reduce button and the count slide
                            // out and are disabled, so the amount cannot go below zero from this
                            // row.
                            if (format.amount == 0) {
                                reduce.setEnabled(false)
                                ViewAnimations.slideFadeOut(reduce, ivAnim)
                                count.visibility = View.INVISIBLE
                                reduce.visibility = View.INVISIBLE
                            }
                            count.text = format.amount.toString()

                            // Only a selected product counts toward the total, and a single tap
                            // changes it by exactly one unit price.
                            if (selectedPids.contains(item.pid)) {
                                totalPrice -= format.sell_price!!.toFloat()
                                updateTotalText()
                            }
                            // The event carries this class's name so onMessageEvent here ignores
                            // it while other subscribers update.
                            EventBus.getDefault().post(MessageEvent("reduce", item.pid!!, format.pf_id!!, 1, this@CartFragment.javaClass.simpleName))
                        }
                    })


                    add.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            format.amount++
                            loop@ for (product in products) {
                                if (product.pid != item.pid) continue
                                for (f in product.formats) {
                                    if (f.pf_id != format.pf_id) continue
                                    f.amount = format.amount
                                    break@loop
                                }
                            }
                            // Going from 0 to 1 runs the animation that brings the reduce button
                            // and the count back into view.
                            if (format.amount == 1) {
                                add.setEnabled(false)
                                ViewAnimations.slideFadeIn(ivAnim, add, reduce, count)
                            }
                            count.text = format.amount.toString()

                            if (selectedPids.contains(item.pid)) {
                                totalPrice += format.sell_price!!.toFloat()
                                updateTotalText()
                            }
                            EventBus.getDefault().post(MessageEvent("add", item.pid!!, format.pf_id!!, 1, this@CartFragment.javaClass.simpleName))
                        }
                    })


                    formatLayout?.addView(formatItem)
                }

                holder.getView<View>(R.id.tvDelete).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // After confirmation the pid is wrapped in brackets before the request, so
                        // pid 42 is sent as "[42]".
                        dialog = ConfirmDialog(activity, R.style.QQStyle, "确定删除吗？", "删除", View.OnClickListener {
                            dialog.dismiss()
                            LoadingDialog.show(getActivity(), "正在删除...")
                            deleteItem("[" + item.pid + "]", item)
                        })
                        dialog.show()
                    }
                })
            }
        }
        recyclerView?.adapter = adapter

        // 全选和反选
        root.findViewById<View>(R.id.checkAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The box's current state picks the action: a checked box clears everything,
                // otherwise everything is selected.
                if (selectAllBox!!.isChecked) {
                    deselectAllItems()
                } else {
                    selectAllItems()

                }
            }
        })

        // 去结算
        settleButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Cleared first so repeated taps don't stack entries. Each selected pid gets one
                // CartInfo, in selection order, holding only formats with amount above zero, so a
                // product with formats 2 and 0 sends a single format.
                cartInfos.clear()
                for (pid in selectedPids) {
                    for (product in products) {
                        if (product.pid == pid) {
                            val cartInfo = CartInfo()
                            cartInfo.pid = product.pid
                            for (format in product.formats) {
                                if (format.amount > 0) {
                                    val formatInfo = CartInfo.FormatInfo()
                                    formatInfo.pf_id = format.pf_id
                                    formatInfo.amount = format.amount
                                    cartInfo.formats.add(formatInfo)
                                }
                            }
                            cartInfos.add(cartInfo)
                        }
                    }

                }
                val intent = Intent(activity, DeliverInfoActivity::class.java)
                intent.putExtra("cart", cartInfos)
                startActivity(intent)
            }
        })
        return root
    }

    /**
     * Rebuilds the selection and total from scratch. The settle button is disabled first and
     * enabled only inside the loop, so an empty `products` list leaves it disabled.
     */
    private fun selectAllItems() {
        selectAllBox?.isChecked = true
        selectedPids.clear()
        totalPrice = 0f
        settleButton?.setEnabled(false)
        for (product in products) {
            selectedPids.add(product.pid!!)
            for (format in product.formats) {
                // A format with a null sell_price throws here.
                totalPrice += format.amount * format.sell_price!!.toFloat()
            }
            settleButton?.setEnabled(true)
        }
        updateTotalText()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Resets the selection and total to zero and rebinds, so every row button shows as unchecked.
     */
    private fun deselectAllItems() {
        selectAllBox?.isChecked = false
        selectedPids.clear()
        totalPrice = 0f
        settleButton?.setEnabled(false)
        updateTotalText()
        adapter?.notifyDataSetChanged()
    }

    override fun loadData() {
        // The initial load reselects whatever `products` holds; the server cart is fetched later
        // by the sync in setUserVisibleHint.
        selectAllItems()
    }

    private fun loadCart(afterPay: Boolean = false) {
        if (activity != null) {
            // The cart is fetched for the shop id stored in preferences.
            apiService?.getCart(requestTag, PreferenceUtils.getShopId(activity.applicationContext), object : ObjectCallback<CartProductModel>(activity.applicationContext, CartProductModel::class.java) {
                override fun onSuccess(model: CartProductModel?) {
                    // The discount text is shown when present but is not hidden again when a later
                    // response has none.
                    if (!TextUtils.isEmpty(model?.discount_info)) {
                        discountView?.visibility = View.VISIBLE
                        discountView?.text = model?.discount_info
                    }
                    // Server data is applied while products is empty, or after a payment, when the
                    // server's cart no longer holds the paid goods; otherwise a filled list is never
                    // replaced. selectAllItems runs on the loaded list: every product is selected,
                    // settle is enabled when there is one, and the total covers all products
                    // (2×3.5 + 1×4 = 11) and is shown.
                    if (products.isEmpty() || afterPay) {
                        // Other subscribers are told the sync succeeded before the local list is
                        // replaced.
                        EventBus.getDefault().post(MessageEventOnlyCode("sync_cart_success"))
                        products.clear()
                        // A null model throws here.
                        products.addAll(model!!.products)
                        selectAllItems()
                        (activity as MainActivity).setCount(arrayListOf<Format>().apply { for (product in products) { this.addAll(product.formats) } }.fold(0, { acc, i -> acc + i.amount }))
                        (activity as MainActivity).setCartAmount()
                    }
                }
            })
        }
    }


    /**
     * On success, removes the product locally, subtracts its share from the total if it was
     * selected, and broadcasts "delete" with the sum of its format amounts, for example 3 for
     * formats 2 and 1.
     */
    private fun deleteItem(pids: String, item: AppCartInfo) {
        apiService?.deleteCart(requestTag, PreferenceUtils.getShopId(activity.applicationContext), pids, object : JsonFieldCallback(activity.applicationContext, "success") {
            override fun onSuccess(s: String?) {
                ToastUtil.show(activity.applicationContext, s)
                products.remove(item)
                if (selectedPids.contains(item.pid!!)) {
                    for (format in item.formats) {
                        totalPrice -= format.sell_price!!.toFloat() * format.amount
                    }
                    updateTotalText()
                }
                var amount = 0
                for (format in item.formats) {
                    amount += format.amount
                }
                selectedPids.remove(item.pid!!)
                // Once the last selected product is gone, checkout is disabled.
                if (selectedPids.isEmpty()) {
                    settleButton?.setEnabled(false)
                }
                adapter?.notifyDataSetChanged()
                EventBus.getDefault().post(MessageEvent("delete", item.pid!!, "", amount, this@CartFragment.javaClass.simpleName))
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                // Dismisses the loading dialog shown before deleteItem was called.
                LoadingDialog.dismiss()
            }
        })
    }

    /**
     * Rounds half-up to two decimals through BigDecimal and shows the result as a Float, so a
     * total of 10.999 becomes "￥11.0" and 3.5 shows as "￥3.5".
     */
    private fun updateTotalText() {
        val bd = BigDecimal(totalPrice.toDouble())
        val floatPrice = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
        totalPriceView?.text = "￥" + floatPrice
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Each time the fragment becomes visible, the local cart is sent as a JSON array of {pid,
        // formats: [{pf_id, amount}]} objects.
        if (isVisibleToUser) {
            val jsonArray = JSONArray()
            for (product in products) {
                val productObject = JSONObject()
                productObject.put("pid", product.pid)
                val formatArray = JSONArray()
                for (format in product.formats) {
                    val formatObject = JSONObject()
                    formatObject.put("pf_id", format.pf_id)
                    formatObject.put("amount", format.amount)
                    formatArray.add(formatObject)
                }
                productObject.put("formats", formatArray)
                jsonArray.add(productObject)
            }
            syncCart(jsonArray.toString())
        }
    }

    private fun syncCart(cartJson: String) {
        // Without an activity or a stored shop id, nothing is sent and nothing is reloaded.
        if (activity == null || TextUtils.isEmpty(PreferenceUtils.getShopId(getActivity().applicationContext))) {
            return
        }
        // The flag set in onSuccess lets onAfter reload only after a successful save.
        var saveSuccess = false
        apiService?.saveCart("syncCart", PreferenceUtils.getShopId(getActivity().applicationContext), cartJson, object : JsonFieldCallback(activity.applicationContext, "success") {
            override fun onSuccess(s: String?) {
                saveSuccess = true
            }

            override fun onAfter(id: Int) {
                super.onAfter(id)
                if (saveSuccess) {
                    // Called without afterPay, so the response replaces `products` only while that
                    // list is empty.
                    loadCart()
                }
            }
        })
    }
}
