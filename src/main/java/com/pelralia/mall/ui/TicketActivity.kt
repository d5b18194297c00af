/*
 * Shows a shop's ticket sale: it fetches the ticket list for the stored shop id, shows either the
 * sale's time range, a per-second countdown or an end message, and lists each ticket with image,
 * prices and add/reduce controls. Taps on those controls change the ticket's own number and the
 * activity-wide totalCount and totalAmount, and each tap then calls updateSummary to refresh the
 * badge, the total and the submit button. Submit hands the tickets with a positive number to
 * TicketPayActivity. The countdown runnable shares timeLeft and the handler with the load
 * callback, which cancels any pending tick before it may schedule a new one, and onDestroy cancels
 * it as well.
 */
package com.pelralia.mall.ui

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import okhttp3.Call
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.api.ObjectCallback
import com.pelralia.mall.model.ImageDetailInfo
import com.pelralia.mall.model.TicketModel
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.util.ViewAnimations
import java.io.Serializable
import java.math.BigDecimal

class TicketActivity:BaseActivity() {

    /**
     * Remaining sale time in seconds, as formatRemaining reads it; set from model.time_left on
     * each successful load and lowered by one on every tick of the runnable.
     */
    private var timeLeft = 0
    /**
     * Pixel size of 80dp, filled in initView, used as the decode size for product images so Fresco
     * does not decode them at full resolution.
     */
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Running sum of price times number over all tickets, changed only by the add and reduce
     * handlers and shown by updateSummary after rounding.
     */
    private var totalAmount = 0F
    private var totalCount = 0
    /**
     * Holds the same list the adapter displays, so numbers changed by the row handlers are visible
     * here when submit filters the cart.
     */
    private var selectedProducts:MutableList<TicketModel.TicketInfo>? = null
    internal var handler = Handler()
    // Counts the remaining sale time down once per second
    internal var runnable: Runnable = object : Runnable {

        // Reaching zero swaps the countdown for the header's end text and does not repost, which
        // ends the chain; otherwise it refreshes the text and reposts itself one second later.
        override fun run() {
            timeLeft--
            if (timeLeft <= 0) {
                findViewById<TextView>(R.id.tvCountDown).visibility = View.GONE
                findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvHeader).setText("活动结束")
            } else {
                findViewById<TextView>(R.id.tvCountDown).setText("还剩"+formatRemaining(timeLeft)+"活动结束")
                handler.postDelayed(this, 1000)
            }
        }
    }
    /**
     * Calls updateSummary before the first load so the submit button starts disabled and the badge
     * is hidden while totalCount is still 0.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_ticket)
        val ab = supportActionBar
        ab!!.setDisplayHomeAsUpEnabled(true)
        // Converts 80dp to pixels once, as the resize target for every product image bound later.
        width = DensityUtils.dp2px(applicationContext, 80f)
        height = DensityUtils.dp2px(applicationContext, 80f)
        // Retry hides itself and shows the loading bar again before reloading; the load callback
        // hides the bar in onAfter and shows retry again if the request or parsing fails.
        findViewById<ImageView>(R.id.tv_retry).setOnClickListener (object :View.OnClickListener{
            override fun onClick(p0: View?) {
                findViewById<ImageView>(R.id.tv_retry).visibility = View.GONE
                findViewById<ContentLoadingProgressBar>(R.id.loading).visibility = View.VISIBLE
                loadTickets()
            }

        })
        findViewById<TextView>(R.id.tvSubmit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(this@TicketActivity, TicketPayActivity::class.java)
                // Only tickets with a positive number go to the payment screen; submit is disabled
                // while totalCount is 0, so a tap comes after at least one add.
                val cart = selectedProducts?.filter { it.number > 0 }
                intent.putExtra("cart", cart as Serializable)
                startActivity(intent)
            }
        })
        findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(applicationContext)
        updateSummary()
        loadTickets()
    }
    /**
     * Badge text shrinks as the count grows: 5 gives 12sp, 42 gives 10sp, 150 gives 8sp and 1200
     * gives 6sp.
     */
    private fun updateSummary(){
        if (totalCount == 0){
            findViewById<TextView>(R.id.tvNum).visibility = View.GONE
            findViewById<TextView>(R.id.tvSubmit).isEnabled = false
        }else {
            findViewById<TextView>(R.id.tvNum).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNum).text = totalCount.toString()
            if (totalCount > 999){
                findViewById<TextView>(R.id.tvNum)?.textSize = 6.0f
            }else if (totalCount > 99){
                findViewById<TextView>(R.id.tvNum)?.textSize = 8.0f
            }else if (totalCount > 9){
                findViewById<TextView>(R.id.tvNum)?.textSize = 10.0f
            }else {
                findViewById<TextView>(R.id.tvNum)?.textSize = 12.0f
            }
            findViewById<TextView>(R.id.tvSubmit).isEnabled = true
        }
        // Rounds the float total half-up to two decimals before display, e.g. 3.456 becomes 3.46.
        val total = BigDecimal(totalAmount.toDouble()).setScale(2,BigDecimal.ROUND_HALF_UP).toFloat()
        findViewById<TextView>(R.id.tvAmount)?.text = "￥"+total
    }
    /**
     * Requests the sale for the stored shop id and tags the call with this activity's request tag;
     * all UI work happens in the callback.
     */
    private fun loadTickets(){
        getApiService()?.saleTicket(getRequestTag(), PreferenceUtils.getShopId(applicationContext),
                object : ObjectCallback<TicketModel>(applicationContext, TicketModel::class.java){

                    // A network failure leaves the list hidden and shows the retry button.
                    override fun onError(call: Call, e: Exception, i: Int) {
                        super.onError(call, e, i)
                        findViewById<ImageView>(R.id.tv_retry).visibility = View.VISIBLE
                    }

                    override fun onParseError() {
                        super.onParseError()
                        findViewById<ImageView>(R.id.tv_retry).visibility = View.VISIBLE
                    }
                    override fun onAfter(i: Int) {
                        super.onAfter(i)
                        findViewById<ContentLoadingProgressBar>(R.id.loading).visibility = View.GONE
                    }

                    // On success it shows the container, rebuilds the header and countdown, and
                    // replaces the adapter with one over the new product list.
                    override fun onSuccess(model: TicketModel) {
                        findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
                        updateSummary()
                        // Built in the same order as model.products, so a row's adapter position
                        // is also its index into this list for the large-image viewer.
                        val imageList = ArrayList<ImageDetailInfo>()
                        model.products!!.forEach {
                            imageList.add(ImageDetailInfo(it.image,it.name))
                        }
                        timeLeft = model.time_left
                        // Cancels any pending tick first, so a reload never leaves two countdown
                        // chains running on the same timeLeft.
                        handler.removeCallbacks(runnable)
                        // Status 1 shows the start and end time, status 2 shows the countdown and
                        // starts ticking, and any other value shows the ended text.
                        if (model.status == 1){
                            findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvCountDown).visibility = View.GONE
                            findViewById<TextView>(R.id.tvHeader).setText("活动时间："+model.start_time+" ~ "+model.end_time)
                        }else if (model.status == 2){
                            findViewById<TextView>(R.id.tvHeader).visibility = View.GONE
                            findViewById<TextView>(R.id.tvCountDown).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvCountDown).setText("还剩"+formatRemaining(timeLeft)+"活动结束")
                            handler.postDelayed(runnable, 1000)
                        }else{
                            findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvCountDown).visibility = View.GONE
                            findViewById<TextView>(R.id.tvHeader).setText("活动已结束")
                        }
                        selectedProducts = model.products
                        findViewById<RecyclerView>(R.id.recycleView).adapter = object : CommonAdapter<TicketModel.TicketInfo>(applicationContext, R.layout.listitem_ticket, model.products) {
                            override fun convert(holder: ViewHolder?, info: TicketModel.TicketInfo, position: Int) {

                                // A non-empty image URL is loaded through Fresco at the 80dp
                                // decode size, reusing the view's previous controller; an empty
                                // one shows the bundled default product image.
                                val image = holder?.getView(R.id.image) as SimpleDraweeView?
                                if (!TextUtils.isEmpty(info.image)) {
                                    val imageRequest = ImageRequestBuilder
                                            .newBuilderWithSource(Uri.parse(info.image))
                                            .setResizeOptions(ResizeOptions(width,height))
                                            .build()
                                    val controller = Fresco.newDraweeControllerBuilder().setOldController(image?.controller)
                                            .setImageRequest(imageRequest)
                                            .build()
                                    image?.controller = controller

                                } else {
                                    if (image != null) {
                                        image.setActualImageResource(R.mipmap.default_product)
                                    }
                                }
                                // Opens the large-image viewer on the whole product image list,
                                // starting at this row's position.
                                image?.setOnClickListener {
                                    val bundle = Bundle()
                                    bundle.putInt("selet", 2)
                                    bundle.putInt("code", position)
                                    bundle.putSerializable("imageuri", imageList)
                                    val intent = Intent(this@TicketActivity, ViewBigImageActivity::class.java)
                                    intent.putExtras(bundle)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.in_from_center, 0)
                                }
                                holder?.setText(R.id.tvName, info.name)
                                holder?.setText(R.id.tvFormat, "起购量："+info.format)
                                holder?.setText(R.id.tvDescription, info.detail)
                                holder?.setText(R.id.tvPrice, "￥" + info.price + "/" + info.unit)
                                val tvOriPrice = holder?.getView(R.id.tvOriPrice) as TextView?
                                tvOriPrice?.text = "￥" + info.org_price
                                tvOriPrice?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                                holder?.setText(R.id.tvSell, "剩余" + info.sold_percentage + "张")
                                (holder?.getView(R.id.progressBar) as ProgressBar?)?.progress = info.sold_percentage
                                // Only tickets with status_id 2 get the add/reduce controls; every
                                // other row shows its status_label in their place.
                                val rlAdd = holder?.getView<View>(R.id.rlAdd)
                                val tvDay = holder?.getView(R.id.tvDayLeft) as TextView?
                                if (info.status_id == 2){
                                    tvDay?.visibility = View.GONE
                                    rlAdd?.visibility = View.VISIBLE
                                }else{
                                    rlAdd?.visibility = View.GONE
                                    tvDay?.visibility = View.VISIBLE
                                    tvDay?.text = info.status_label
                                }
                                val tvCount = holder?.getView(R.id.tv_count) as TextView?
                                val ivReduceAnim = holder?.getView(R.id.iv_anim_reduce) as ImageView?
                                val ivAdd = holder?.getView(R.id.iv_add) as ImageView?
                                val ivReduce = holder?.getView(R.id.iv_reduce) as ImageView?
                                if (info.number > 0) {
                                    tvCount?.visibility = View.VISIBLE
                                    tvCount?.text = info.number.toString()
                                    ivReduce?.visibility = View.VISIBLE
                                }else{
                                    tvCount?.visibility = View.INVISIBLE
                                    ivReduce?.visibility = View.INVISIBLE
                                }

                                // Above the minimum purchase (format) it removes one item; at the
                                // minimum it drops the whole format amount to 0, so a ticket's
                                // number is either 0 or at least format; e.g. format 5, price 2:
                                // from 6 one tap gives 5 and lowers the amount by 2, the next
                                // gives 0 and lowers it by 10. The tapped view is disabled before
                                // its fade-out animation starts.
                                ivReduce?.setOnClickListener{
                                    if (info.number> info.format) {
                                        info.number--
                                        totalCount--
                                        totalAmount -= info.price?.toFloat()!!
                                    }else{
                                        info.number = 0
                                        totalCount -= info.format
                                        totalAmount -= info.price?.toFloat()!! * info.format
                                        it.isEnabled = false
                                        ViewAnimations.slideFadeOut(it!!,ivReduceAnim!!)
                                        tvCount?.visibility = View.INVISIBLE
                                        ivReduce?.visibility = View.INVISIBLE
                                    }
                                    tvCount?.text = info.number.toString()

                                    updateSummary()
                                }
                                // The first add jumps straight to the minimum purchase, later adds
                                // go up by one; e.g. format 5, price 2: the first tap gives 5 and
                                // adds 10 to the amount, the next gives 6 and adds 2. The first
                                // tap also disables the add button and starts the reduce button's
                                // slide-in animation.
                                ivAdd?.setOnClickListener{

                                    if (info.number >= info.format) {
                                        info.number++
                                        totalCount++
                                        totalAmount += info.price?.toFloat()!!
                                    }else{
                                        info.number = info.format
                                        totalCount += info.format
                                        totalAmount += info.price?.toFloat()!! * info.format
                                        it.isEnabled = false
                                        ViewAnimations.slideFadeIn(ivReduceAnim!!,it,ivReduce!!,tvCount)
                                    }
                                    tvCount?.text = info.number.toString()

                                    updateSummary()
                                }

                            }
                        }
                    }
                })
    }
    /**
     * Splits seconds into hours, minutes and seconds with unit characters, dropping the larger
     * units when they are zero; e.g. 45 gives only seconds, 125 gives 2 and 5, and 3725 gives 1, 2
     * and 5.
     */
    private fun formatRemaining(time:Int):String{
        if (time < 60){
            return time.toString()+"秒"
        }else if (time < 60*60){
            return (time/60).toString()+"分"+((time % 60)).toString()+"秒"
        }else {
            return (time/3600).toString()+"时"+(((time % 3600) / 60)).toString()+"分"+(((time % 3600) % 60)).toString()+"秒"
        }
    }
    /**
     * Removes the pending countdown tick so the runnable does not keep touching this activity's
     * views after it is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
