/*
 * Reads the color list from ClothesAutoSaleSettings on the io scheduler and reports it through
 * message, not the return value. A start code goes out on subscribe, a result code with the list
 * follows on success, and a finish code comes last on the main thread. Errors are dropped, leaving
 * only the start and finish codes.
 */
package com.ixsalia.kyanite.view.product.color

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.HandlerMessage
import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ContextColorDataSource(val context: Context, val message: PublishRelay<HandlerMessage>) : ColorProvider {
    override fun getColors(): List<ColorInfo> {
        val settings = ClothesAutoSaleSettings(context)
        Maybe.create(MaybeOnSubscribe<List<ColorInfo>> {
            it.onSuccess(settings.getColorList())
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { message.accept(HandlerMessage(ColorProvider.CONFIG.startCode(), "")) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    message.accept(HandlerMessage(ColorProvider.CONFIG.finishCode(), ""))
                    // doFinally runs after success or error, so the settings opened above are
                    // closed in both cases, after the finish message.
                    settings.close()
                }
                .doOnComplete { message.accept(HandlerMessage(ColorProvider.CONFIG.resultCode(), arrayListOf<ColorInfo>())) }
                .subscribe({ it -> message.accept(HandlerMessage(ColorProvider.CONFIG.resultCode(), it)) }, { _ -> })
        // Returns an empty list at once; the loaded colors arrive only in the later resultCode
        // message.
        return arrayListOf()
    }
}
