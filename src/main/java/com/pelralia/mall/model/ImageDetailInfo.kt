/*
 * Plain serializable data holder pairing an optional image with an optional name.
 */
package com.pelralia.mall.model

import java.io.Serializable

data class ImageDetailInfo(var img:String?, var name:String?):Serializable {

}
