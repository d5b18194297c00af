/*
 * Fills each banner slide's SimpleDraweeView from a HomeModel.Banner: an empty img shows the
 * bundled default_banner image, otherwise img is loaded as the image URI. Callers pass the shared
 * instance to BGABanner.
 */
package com.pelralia.mall.ui.cart

import android.text.TextUtils
import android.view.View

import cn.bingoogolapple.bgabanner.BGABanner

import com.facebook.drawee.view.SimpleDraweeView
import com.pelralia.mall.R
import com.pelralia.mall.model.HomeModel

internal class BannerImageLoader<V : View, M : Any> : BGABanner.Adapter<SimpleDraweeView, HomeModel.Banner> {

    override fun fillBannerItem(banner: BGABanner, itemView: SimpleDraweeView, model: HomeModel.Banner?, position: Int) {
        if (TextUtils.isEmpty(model!!.img)) {
            itemView.setActualImageResource(R.mipmap.default_banner)
        } else {
            itemView.setImageURI(model.img)
        }

    }
    companion object {
        val instance:BannerImageLoader<View,Any> = BannerImageLoader()
    }
}
