/*
 * Sends clothes size-group and size edits to the server, and runs the inherited implementation of
 * the same operation only after a successful response. Every request runs on the io scheduler and
 * reports through the shared message relay. It posts a start event and then a subscribed event,
 * and ends in either the success path or an error message. Loading size groups parses the returned
 * JSON array into SizeGroup objects with their SizeInfo children. It posts them as one
 * load-success message tagged with the size-group type, followed by a finished event.
 */
package com.ixsalia.product.retail.product.clothes.repository

import android.content.Context

import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.meituan.R
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.server.AppPaths
import com.ixsalia.util.network.response.NetworkResponse3 as NetResult

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONArray

class ClothesSizeEditRemoteDataSource(override val context: Context, override val message: PublishRelay<HandlerMessage>) : ClothesSizeEditRootDataSource(context, message) {

    override fun updateSizeGroup(clothesSizeGroup: SizeGroup) {
        // Renames a group on the server. The parent's updateSizeGroup runs only if the call
        // succeeds; on failure only a requestError message is posted.
        val url = "${AppPaths.networkBaseUrl}api/v1/clothes/update-size-type"
        val params = mutableMapOf<String, Any>().apply {
            this["groupName"] = clothesSizeGroup.groupName
            this["groupID"] = clothesSizeGroup.groupId.toString()
        }

        this.sendRequest(url, params) {
            super.updateSizeGroup(clothesSizeGroup)
        }
    }

    override fun deleteSizeGroup(clothesSizeGroup: SizeGroup) {
        val url = "${AppPaths.networkBaseUrl}api/v1/clothes/delete-size-type"
        val params = mutableMapOf<String, Any>().apply {
            this["groupID"] = clothesSizeGroup.groupId.toString()
        }

        this.sendRequest(url, params) {
            super.deleteSizeGroup(clothesSizeGroup)
        }
    }

    override fun updateSizeInfo(groupId: Long, sizeInfo: SizeInfo) {
        val url = "${AppPaths.networkBaseUrl}api/v1/clothes/update-size"
        // The request carries only the size code and name; groupId is passed to the inherited call
        // alone.
        val params = mutableMapOf<String, Any>().apply {
            this["code"] = sizeInfo.code
            this["name"] = sizeInfo.name
        }

        this.sendRequest(url, params) {
            super.updateSizeInfo(groupId, sizeInfo)
        }
    }

    override fun loadSizeGroups() {
        message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestStart(), ""))
        val source = Maybe.create(MaybeOnSubscribe<List<SizeGroup>> { emitter ->
            val networkRequester = NetworkRequester()
            // This runs on the io thread because subscribeOn is applied below. The request is
            // built from an empty parameter map.
            val result: NetResult = networkRequester.request(networkRequester.buildParams((mutableMapOf<String, Any>())), "${AppPaths.networkBaseUrl}api/v1/clothes/clothes-size-group", 0)
            val data = mutableListOf<SizeGroup>()
            if (result.isSuccess()) {
                val response = result.getContent()
                // A body that is not a JSON array throws here. Maybe.create turns that exception
                // into onError, so it ends as a requestError message.
                val groups = JSONArray(response)
                for (i in 0 until groups.length()) {
                    val groupJson = groups.optJSONObject(i)
                    // The group's type, its name and the parsed sizes are passed to SizeGroup in
                    // that order. A missing sizeInfo array yields a group with no sizes.
                    val type = groupJson.optLong("type")
                    val name = groupJson.optString("name")

                    val child = mutableListOf<SizeInfo>()
                    val sizeInfos = groupJson.optJSONArray("sizeInfo") ?: JSONArray()
                    for (j in 0 until sizeInfos.length()) {
                        val sizeInfoJson = sizeInfos.optJSONObject(j)
                        val code = sizeInfoJson.optLong("code")
                        val sizeName = sizeInfoJson.optString("name")

                        val sizeInfo = SizeInfo(sizeName, code, false, true)
                        child.add(sizeInfo)
                    }

                    val clothesSizeGroup = SizeGroup(type, name, child)
                    data.add(clothesSizeGroup)
                }
            }

            // A failed request and a successful one returning an empty array both end here with
            // the same send_error text, because data stays empty in either case.
            if (data.isNotEmpty()) {
                emitter.onSuccess(data)
            } else {
                emitter.onError(Exception(context.getString(R.string.send_error)))
            }
        })

        source
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                    message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestSubscribed(), ""))
                })
                .doFinally(Action {
                    message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestFinished(), ""))
                })
                .subscribe(Consumer<List<SizeGroup>> {
                    // The whole list goes out in one message tagged with sizeGroupType.
                    message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.loadSuccess(), it, ClothesSizeEditDataSource.eventType.sizeGroupType()))
                },
                  Consumer<Throwable> {
                      message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestError(), it.message))
                  })
    }

    override fun createSizeInfo(clothesSizeGroup: SizeGroup, isSizeDetail: Boolean) {
        // An empty children list adds a new group. Otherwise only the first child is sent as a new
        // size, so a group holding [S, M] adds S alone.
        if (clothesSizeGroup.children.isEmpty()) { // 增加 尺码大类
            val url = "${AppPaths.networkBaseUrl}api/v1/clothes/add-size-type"
            val params = mutableMapOf<String, Any>().apply {
                this["groupName"] = clothesSizeGroup.groupName
                this["groupID"] = clothesSizeGroup.groupId.toString()
            }

            this.sendRequest(url, params) {
                super.createSizeInfo(clothesSizeGroup, isSizeDetail)
            }
        } else if (clothesSizeGroup.children.isNotEmpty()) { // 增加尺码
            val url = "${AppPaths.networkBaseUrl}api/v1/clothes/add-size"
            val params = mutableMapOf<String, Any>().apply {
                // groupID is sent as a Long here, while the other endpoints send it as a string.
                this["groupID"] = clothesSizeGroup.groupId
                this["code"] = clothesSizeGroup.children[0].code
                this["name"] = clothesSizeGroup.children[0].name
            }

            this.sendRequest(url, params) {
                super.createSizeInfo(clothesSizeGroup, isSizeDetail)
            }
        }
    }

    override fun deleteSizeInfo(sizeInfo: SizeInfo) {
        val url = "${AppPaths.networkBaseUrl}api/v1/clothes/delete-size"
        val params = mutableMapOf<String, Any>().apply {
            // The size is identified only by its code, sent as a string.
            this["code"] = sizeInfo.code.toString()
        }

        this.sendRequest(url, params) {
            super.deleteSizeInfo(sizeInfo)
        }
    }

    /**
     * Shared path for the edit calls. It posts requestStart, runs the request on the io scheduler,
     * and on the main thread either invokes callback or posts requestError with the response
     * content as its text. A failed request never invokes callback.
     */
    private fun sendRequest(requestUrl: String, requestParams: Map<String, Any>, callback: () -> Unit) {
        message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestStart(), ""))

        val source = Maybe.create(MaybeOnSubscribe<String> { emitter ->
            val networkRequester = NetworkRequester()
            val result: NetResult = networkRequester.request(networkRequester.buildParams(requestParams), requestUrl, 0)
            if (result.isSuccess()) {
                emitter.onSuccess(result.getContent())
            } else {
                emitter.onError(Exception(result.getContent()))
            }
        })

        source
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(Consumer<Disposable> {
                    message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestSubscribed(), ""))
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    callback()
                },
                  Consumer<Throwable> {
                      message.accept(HandlerMessage(ClothesSizeEditDataSource.eventType.requestError(), it.message))
                  })
    }

}
