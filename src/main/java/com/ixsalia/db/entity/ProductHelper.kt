/*
 * Resolves clothing colors by their localized names, picks a product thumbnail URL and loads it
 * into an ImageView, builds local picture file paths and parses picture JSON into ProductPicture
 * lists. Color lookups resolve each candidate's string resource through the application and
 * compare it with the given name, so results follow the current locale. loadProductImage gets its
 * URL from getThumbnailUrl and, when offline, looks for the file under the same crop_upload root
 * that getPictureFilePaths builds. parsePicturesWithFallback parses the images JSON first and
 * reads the fallback string only when that yields no pictures.
 */
package com.ixsalia.db.entity

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.ixsalia.db.DbApplication
import com.ixsalia.db.DbCommonMethod
import com.ixsalia.db.R
import com.ixsalia.product.models.ClothesColors
import com.ixsalia.track.TrackManager
import com.ixsalia.util.image.RoundCornerTransformation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

object ProductHelper {
    /**
     * 所有颜色
     */
    val colors: List<ClothesColors>
        get() = listOf(
            ClothesColors.BLACK, ClothesColors.DARK_GRAY, ClothesColors.LIGHT_GRAY, ClothesColors.WHITE, //黑白灰
            ClothesColors.RED, ClothesColors.PURPLISH_RED, ClothesColors.WINE_RED, //红
            ClothesColors.COFFEE,
            ClothesColors.ORANGE, ClothesColors.KHAKI, //橙
            ClothesColors.BRIGHT_YELLOW, ClothesColors.DARK_YELLOW, ClothesColors.LIGHT_YELLOW, //黄
            ClothesColors.BEIGE_LIGHT, //橙黄
            ClothesColors.GREEN, ClothesColors.FRUIT_GREEN, ClothesColors.ARMY_GREEN, ClothesColors.DARK_GREEN, //绿
            ClothesColors.LIGHT_BLUE, ClothesColors.SKY_BLUE, ClothesColors.LAKE_BLUE, ClothesColors.DARK_BLUE, ClothesColors.NAVY_BLUE, //蓝
            ClothesColors.DEEP_PURPLE, ClothesColors.VIOLET, ClothesColors.BRIGHT_PURPLE, ClothesColors.LIGHT_PURPLE, //紫
            ClothesColors.ROSE_POWDER, ClothesColors.PINK, ClothesColors.PEACH_POWDER, ClothesColors.LIGHT_POWDER
        )

    /**
     * Scans colors in list order and returns the first whose resolved string equals colorName
     * exactly; NONE is not in that list, so it comes back only as the no-match result.
     */
    fun findColorByName(colorName: String): ClothesColors {
        for (color in colors) {
            if (DbApplication.getApplication().getString(color.second) == colorName) {
                return color
            }
        }
        return ClothesColors.NONE
    }

    /**
     * Returns a URL from the first picture that has any, preferring p160, then p320, then p800; a
     * picture with only p320 set wins over a later picture with p160. An empty list or no URL at
     * all gives an empty string.
     */
    fun getThumbnailUrl(pictures: List<ProductPicture>): String {
        pictures.forEach {
            if (!it.p160.isNullOrEmpty()) {
                return it.p160
            } else if (!it.p320.isNullOrEmpty()) {//返回url
                return it.p320
            } else if (!it.p800.isNullOrEmpty()) {//返回url
                return it.p800
            }
        }
        return ""
    }

    fun loadProductImage(context: Context, pictures: List<ProductPicture>, imageView: ImageView) {
        val url = getThumbnailUrl(pictures)

        // Online, the random signature and disabled disk cache make each call fetch the image
        // again instead of reusing a cached copy.
        if (DbCommonMethod.isNetworkAvailable(context)) {
            Glide.with(DbApplication.getApplication())
                .load(url)
                .transform(RoundCornerTransformation(DbApplication.getApplication(), 8))
                .signature(ObjectKey(UUID.randomUUID().toString()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .placeholder(R.drawable.product_place_holder)
                .into(imageView)
        } else {
            // 从本地裁剪上传目录加载图片
            if (!TextUtils.isEmpty(url)) {
                // Offline, the path is the crop_upload root plus the part of the URL after its
                // first "products"; with an empty URL nothing is loaded and the ImageView keeps
                // its current content.
                val localPath =
                    StringBuilder().append(Environment.getExternalStorageDirectory().absolutePath)
                        .append("/ixsalia/crop_upload/")
                        .append(
                            url.substring(
                                url.indexOf("products") + "products".length
                            )
                        ).toString()

                Glide.with(DbApplication.getApplication())
                    .load(File(localPath))
                    .transform(RoundCornerTransformation(DbApplication.getApplication(), 8))
                    .signature(ObjectKey(UUID.randomUUID().toString()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .placeholder(R.drawable.product_place_holder)
                    .into(imageView)
            }
        }
    }

    /**
     * Builds crop_upload/<shopId>/<productId>/<id>/ under external storage, creating it if
     * missing; e.g. shop 5, product A1, id 7 maps key 320 to .../crop_upload/5/A1/7/_320.jpg.
     */
    fun getPictureFilePaths(productId: String, id: Long): Map<Int, String> {
        val filePath =
            Environment.getExternalStorageDirectory().absolutePath + "/ixsalia/crop_upload/" + DbCommonMethod.getPreferences().getShopId() + "/" + productId + "/" + id + "/"
        val rootDir = File(filePath)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }

        val _160 = "${filePath}_160.jpg"
        val _320 = "${filePath}_320.jpg"
        val _800 = "${filePath}_800.jpg"

        return hashMapOf(160 to _160, 320 to _320, 800 to _800)
    }

    @Throws(JSONException::class)
    fun parsePictureJson(productId: Long, json: String?): List<ProductPicture> {
        val list = mutableListOf<ProductPicture>()
        // Null or empty input gives an empty list; any other text must be a JSON array, or
        // JSONArray throws JSONException.
        if (TextUtils.isEmpty(json)) return list

        val jsonArray = JSONArray(json)
        val size = jsonArray.length()
        for (i in 0 until size) {
            val jsonObject = jsonArray.optJSONObject(i)
            // Missing keys fall back to 0 and empty strings, so {"index":2,"p160":"a"} becomes
            // ProductPicture(productId, 2, "a", "", "").
            val index = jsonObject.optLong("index")
            val p160 = jsonObject.optString("p160")
            val p320 = jsonObject.optString("p320")
            val p800 = jsonObject.optString("p800")
            list.add(ProductPicture(productId, index, p160, p320, p800))
        }

        return list
    }

    @Throws(JSONException::class)
    fun parsePicturesWithFallback(productID: Long, fallbackProductImg: String?, imagesJson: String?): List<ProductPicture> {
        // A non-empty result is tracked with newImageJson true and returned; a JSONException from
        // imagesJson propagates rather than triggering the fallback.
        parsePictureJson(productID, imagesJson).takeIf { it.isNotEmpty() }?.also {
            TrackManager.track(
                "获取商品图片数据",
                JSONObject()
                    .put("images", imagesJson)
                    .put("productId", productID)
                    .put("newImageJson", true)
            )
        }?.let { return it }


        //如果商品没有新的多图数据，就用老的图片数据
        TrackManager.track(
            "获取商品图片数据",
            JSONObject()
                .put("images", imagesJson)
                .put("productId", productID)
                .put("newImageJson", false)
        )
        return parsePictureJson(productID, fallbackProductImg)
    }

    /**
     * 是否是我们添加的颜色
     */
    fun isKnownColor(colorName: String): Boolean {
        // Unlike findColorByName, a name matching NONE's string counts as known.
        if (DbApplication.getApplication().getString(ClothesColors.NONE.second) == colorName) return true
        for (value in colors) {
            if (DbApplication.getApplication().getString(value.second) == colorName) return true
        }
        return false
    }
}
