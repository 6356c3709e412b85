/*
 * Requests the color list from the server with no parameters, builds ColorInfo entries from the
 * "data" array and reports them through message, not the return value. The start code goes out on
 * subscribe, followed by a result code and a finish code on the main thread.
 */
package com.ixsalia.kyanite.view.product.color

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.HashMap

class NetworkColorDataSource(context: Context, val message: PublishRelay<HandlerMessage>) : ColorProvider {
    override fun getColors(): List<ColorInfo> {
        Maybe.create(MaybeOnSubscribe<List<ColorInfo>> {
            val result = HashMap<String, Any>()
            val colorList = arrayListOf<ColorInfo>()

            val requester = NetworkRequester()
            val networkResult = requester.request(requester.buildParams(result), ServerConfig.ApiUrls.colorListUrl(), 1);

            if (networkResult.hasData()) {
                var response = networkResult.getContent();
                // Malformed JSON throws here; the error consumer drops it, so listeners see only
                // the start and finish codes.
                val responseJson = JSONObject(response);
                val jsonArray = responseJson.optJSONArray("data")
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    // Missing fields fall back to the opt defaults: an empty name and 0 for both
                    // value and id.
                    val colorName = jsonObject.optString("colorName")
                    val colorValue = jsonObject.optInt("colorValue")
                    val id = jsonObject.optLong("id")

                    colorList.add(ColorInfo(colorValue, colorName, id = id))
                }
                it.onSuccess(colorList)
            } else {
                // With no data, the Maybe completes empty, so doOnComplete still sends a result
                // code carrying an empty list.
                it.onComplete()
            }
        }).subscribeOn(Schedulers.io())
                .doOnSubscribe { message.accept(HandlerMessage(ColorProvider.CONFIG.startCode(), "")) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { message.accept(HandlerMessage(ColorProvider.CONFIG.finishCode(), "")) }
                .doOnComplete { message.accept(HandlerMessage(ColorProvider.CONFIG.resultCode(), arrayListOf<ColorInfo>())) }
                .subscribe({ it -> message.accept(HandlerMessage(ColorProvider.CONFIG.resultCode(), it)) }, { _ -> })

        // Callers get an empty list at once; the colors arrive only through message.
        return arrayListOf()
    }
}
