/*
 * Collects a product complaint for an order and posts it as a signed multipart request. The user
 * picks one product from radio buttons built from the products passed in the intent, enters a
 * batch and a problem text, and can attach up to six photos chosen through RxGalleryFinal. The
 * photo grid and the upload share the mutable paths list. In that list, addPhotoItem, whose path
 * is empty, is the add-photo tile: it is taken out before the list goes to the picker or into the
 * request, and put back while fewer than six photos are held. OkHttp answers on a background
 * thread, so each result is posted back to the UI thread, which dismisses the loading dialog and
 * then either finishes or shows a toast.
 */
package com.pelralia.mall.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.bean.MediaBean
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultSubscriber
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.pelralia.mall.BaseActivity
import com.pelralia.mall.R
import com.pelralia.mall.model.ProductModel
import com.pelralia.mall.util.DensityUtils
import com.pelralia.mall.util.Md5Utils
import com.pelralia.mall.util.PreferenceUtils
import com.pelralia.mall.view.LoadingDialog
import com.pelralia.mall.view.MyRecyclerView
import com.pelralia.mall.view.ScrollGridLayoutManager
import com.pelralia.mall.view.ToastUtil

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import java.io.File
import java.io.IOException

import org.json.JSONObject

class ProductFeedbackActivity : BaseActivity() {
    /**
     * Sent with the CAMERA request and matched in onRequestPermissionsResult to tell this
     * activity's request apart from others.
     */
    private var cameraRequestCode = 0

    private var products: List<ProductModel.ProductBean>? = null
    private var orderId: String? = null
    private var productId: String? = null
    private var adapter: CommonAdapter<MediaBean>? = null
    /**
     * Backs the grid adapter directly, so every change here becomes visible only after
     * notifyDataSetChanged; it holds at most six real photos plus the add-photo tile.
     */
    private var paths = ArrayList<MediaBean>()
    private var addPhotoItem = MediaBean()
    /**
     * Both sides come from the same conversion of 80, so thumbnails are decoded to a square size
     * rather than at full resolution.
     */
    private var imageWidth = 0
    private var imageHeight = 0

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_product_complaint)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        imageWidth = DensityUtils.dp2px(applicationContext, 80f)
        imageHeight = DensityUtils.dp2px(applicationContext, 80f)

        // Each product in this list becomes one radio button in initProductOptions, so the list
        // must be present before that call.
        products = intent.getSerializableExtra("products") as List<ProductModel.ProductBean>
        orderId = intent.getStringExtra("order_id")

        val layoutManager = ScrollGridLayoutManager(this, 3)
        layoutManager.setScrollEnabled(false)

        findViewById<MyRecyclerView>(R.id.recycleView).layoutManager = layoutManager
        // 路径为空的占位项显示为“添加照片”
        addPhotoItem.setOriginalPath("")

        // The grid starts with the add-photo tile as its only item, so a new form shows just that
        // tile.
        paths.add(addPhotoItem)

        // Every tile, photo or placeholder, gets the same click handler: the CAMERA permission
        // check first, then the gallery.
        adapter = object : CommonAdapter<MediaBean>(applicationContext, R.layout.listitem_shop_image, paths) {
            override fun convert(viewHolder: ViewHolder?, mediaBean: MediaBean?, i: Int) {
                var image = viewHolder?.getView<SimpleDraweeView>(R.id.image)
                if (TextUtils.isEmpty(mediaBean?.originalPath)) {
                    image?.setActualImageResource(R.mipmap.add_photo)
                } else {
                    val imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse("file://" + mediaBean?.originalPath)).setResizeOptions(ResizeOptions(imageWidth, imageHeight))
                            .build()
                    var builder = Fresco.newDraweeControllerBuilder().setOldController(image?.controller)
                    var controller = builder.setImageRequest(imageRequest)
                            .build()
                    image?.controller = controller
                }

                image?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // 检查权限
                            requestCameraPermission()
                        } else {
                            openGallery()
                        }
                    }
                })
            }
        }

        findViewById<MyRecyclerView>(R.id.recycleView).adapter = adapter

        initProductOptions()
        findViewById<TextView>(R.id.submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Checks run in order (product, batch, problem), and the first failure stops with
                // a toast. Photos are optional: with none, the request carries only the text
                // fields.
                if (TextUtils.isEmpty(productId)) {
                    ToastUtil.show(applicationContext, "请选择问题产品")
                    return
                }
                var batch = findViewById<EditText>(R.id.etBatch).text.toString().trim()
                if (TextUtils.isEmpty(batch)) {
                    ToastUtil.show(applicationContext, "请填写产品批次")
                    return
                }
                var problem = findViewById<EditText>(R.id.etProblem).text.toString().trim()
                if (TextUtils.isEmpty(problem)) {
                    ToastUtil.show(applicationContext, "请填写问题描述")
                    return
                }
                LoadingDialog.show(this@ProductFeedbackActivity, "正在提交...")
                submitFeedback(batch, problem)
            }
        })
    }

    private fun submitFeedback(batch: String, problem: String) {
        paths.remove(addPhotoItem)

        // The signed string lists the parameters in alphabetical order and appends appsecret last.
        // Any change in order or spelling gives a different digest, and only the digest, never the
        // secret, goes into the form.
        var parameter: String = "appid=YOUR_APP_ID"
        parameter += "&batch=" + batch
        parameter += "&order_id=" + orderId
        parameter += "&problem=" + problem
        parameter += "&product_id=" + productId
        parameter += "&shop_id=" + PreferenceUtils.getShopId(applicationContext)
        // Seconds since the epoch, computed once so that the signed value and the sent timestamp
        // field are identical.
        var timestamp = System.currentTimeMillis() / 1000
        parameter += "&timestamp=" + timestamp.toString()
        parameter += "&appsecret" + "=" + "YOUR_APP_SECRET"

        // 请求参数加密钥后的 MD5 签名
        var sign = Md5Utils.md5Hex(parameter)

        val boundary = "xx--------------------------------------------------------------xx"
        // A fixed boundary separates the parts; setType(FORM) makes the body multipart/form-data.
        var bodyBuilder: MultipartBody.Builder = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
        bodyBuilder.addFormDataPart("version", "v2")
                .addFormDataPart("shop_id", PreferenceUtils.getShopId(applicationContext))
                .addFormDataPart("order_id", orderId)
                .addFormDataPart("product_id", productId)
                .addFormDataPart("batch", batch)
                .addFormDataPart("problem", problem)
                .addFormDataPart("timestamp", timestamp.toString())
                .addFormDataPart("sign", sign)

        // The placeholder was removed above, so every entry here is a picked photo, and File is
        // never built from its empty path. Each photo is sent as a file[] part with its file name
        // and a generic binary type.
        for (media: MediaBean in paths) {
            val file = File(media.originalPath)
            val fileParams = RequestBody.create(MediaType.parse("application/octet-stream"), file)
            bodyBuilder.addFormDataPart("file[]", file.name, fileParams)
        }
        // The photos are in the body now; the add-photo entry goes back for a failed submission.
        if (paths.size < 6) paths.add(addPhotoItem)

        val requestBody = bodyBuilder.build()

        val request = Request.Builder()
                .url("http://api.shop.example/v1/feedback/save")
                .post(requestBody)
                .build()

        // A new client per submission. Both callbacks run off the main thread, which is why dialog
        // and toast work is wrapped in runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        LoadingDialog.dismiss()
                        ToastUtil.show(applicationContext, exception.message)
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread, where network reads are allowed.
                var responseBody: ResponseBody? = response.body()
                val body = responseBody?.string()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        LoadingDialog.dismiss()
                        try {
                            // On a status other than 200, the server's message field is shown and
                            // the form stays open. On 200 the body is not read: a success toast is
                            // shown and the activity finishes. Any JSON failure ends in the catch
                            // block's error_json toast.
                            if (response.code() != 200) {
                                var message: String = JSONObject(body).getString("message")
                                ToastUtil.show(applicationContext, message)
                                return
                            }
                            ToastUtil.show(applicationContext, "提交成功")
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ToastUtil.show(applicationContext, getString(R.string.error_json))
                        }
                    }
                })
            }
        })

    }

    private fun initProductOptions() {
        // Clearing first keeps repeated calls from duplicating buttons.
        findViewById<RadioGroup>(R.id.radioGroup).removeAllViews()
        for (product in products!!) {
            val radioButton = layoutInflater.inflate(R.layout.listitem_complaint_product, findViewById<RadioGroup>(R.id.radioGroup), false) as RadioButton
            // The product id becomes the view id, so the checked id maps back to the product; for
            // example, product_id 1024 gives radio id 1024 and productId "1024". Until a button is
            // checked, productId stays null and submit is blocked.
            radioButton.id = product.product_id
            radioButton.text = product.product_name
            findViewById<RadioGroup>(R.id.radioGroup).addView(radioButton)
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                productId = checkedId.toString() + ""
            }
        })
    }


    private fun requestCameraPermission() {
        // When a rationale applies, this tap only shows the toast and requests nothing; the system
        // dialog appears only in the else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ToastUtil.show(applicationContext, "申请拍照权限来拍摄照片")
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            // The gallery opens only if the single CAMERA result was granted; a denial shows a
            // toast and opens nothing.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            } else {
                ToastUtil.show(applicationContext, "权限未被授予，无法扫面二维码，你可以到手机设置里的应用权限管理中打开权限")
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun openGallery() {
        // The picker gets the list as its preselection, so the tile is removed first to keep only
        // real photos in it.
        paths.remove(addPhotoItem)
        RxGalleryFinal
                .with(applicationContext)
                .image()
                .multiple()
                .maxSize(6)
                .selected(paths)
                .imageLoader(ImageLoaderType.FRESCO).subscribe(object : RxBusResultSubscriber<ImageMultipleResultEvent>() {
                    // The picker's result replaces the whole list rather than merging with it. For
                    // example, picking 4 photos gives 4 entries plus the tile, while picking 6
                    // leaves the tile out, so nothing more can be added.
                    override fun onEvent(imageMultipleResultEvent: ImageMultipleResultEvent?) {
                        paths.clear()
                        paths.addAll(imageMultipleResultEvent?.result!!)
                        if (imageMultipleResultEvent.result.size < 6) {
                            paths.add(addPhotoItem)
                        }
                        adapter?.notifyDataSetChanged()
                    }
                }).openGallery()
        // Left out only of the list handed to the picker; it stays in the grid if nothing is picked.
        if (paths.size < 6) paths.add(addPhotoItem)

        // Replaces the default opening animation with a slide-in from the bottom and no exit
        // animation.
        overridePendingTransition(R.anim.in_from_bottom, 0)
    }

    override fun onDestroy() {
        RxGalleryFinal.with(applicationContext).c()
        super.onDestroy()
    }

}
