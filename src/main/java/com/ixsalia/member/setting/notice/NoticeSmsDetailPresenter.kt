/*
 * Loads paged SMS send records for one phone number and send date, and resends a single SMS, doing
 * the network work on the IO scheduler and handing results to NoticeSmsDetailView on the main
 * thread. loadDetailPage builds a request from the stored shop credentials, and parseResponse
 * turns the JSON reply into NoticeSmsDetailEntity rows plus a hasMore flag. pageIndex is the
 * shared paging state: a fresh load resets it, load-more advances it, and a failed load-more moves
 * it back. resendSms reuses the same credentials, converts the entity's params with mapToJson and
 * reports the outcome through its callback. Both request chains are disposed when the activity
 * reaches DESTROY.
 */
package com.ixsalia.member.setting.notice

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import com.ixsalia.basic.RootApplication
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.network.ApiClient
import com.ixsalia.util.network.response.NetworkResponse
import com.ixsalia.util.network.response.ResponseStatus
import com.ixsalia.vip.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Callable

import org.json.JSONArray
import org.json.JSONObject

class NoticeSmsDetailPresenter(
    private val mContext: Context,
    private val mView: NoticeSmsDetailView
) {
    /**
     * One-based number of the last page requested; loadDetailPage changes it, and so does its
     * error handler on the main thread.
     */
    private var pageIndex = 1

    @SuppressLint("CheckResult")
    fun loadDetailPage(isLoadMore: Boolean, phone: String, sendDate: Long) {
        pageIndex = if (isLoadMore) pageIndex + 1 else 1
        // Copied into a local so the deferred IO call sends the page chosen now, even if pageIndex
        // changes before it runs.
        val page = pageIndex
        val observable = Observable.fromCallable(Callable {
            val json = JSONObject()
            RootApplication.getDbHelper().run {
                json.put("username", userName)
                json.put("user_name", userName)
                json.put("password", password)
                json.put("shop_id", shopId)
            }
            json.put("auth_type", 0)
            json.put("phone_number", phone)
            // The shared SimpleDateFormat is not thread-safe and several requests may format on IO
            // threads at once, so access is locked. The Long is read as epoch milliseconds and
            // becomes an eight-digit yyyyMMdd string.
            json.put("send_date", synchronized(DATE_FORMAT) { DATE_FORMAT.format(sendDate) })
            // This page size has to match the 20 used in the hasMore calculation in parseResponse.
            json.put("page_size", 20)
            json.put("page", page)
            val response = ApiClient.request(json, ServerConfig.ApiUrls.smsDetailUrl(), "message")
            // isLoadMore travels with the result so the subscriber can choose between appending
            // and replacing.
            isLoadMore to parseResponse(response, page)
        })
            .compose(mView.bindUntilEvent(ActivityEvent.DESTROY))
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> {
                // Only a fresh load shows the blocking spinner; load-more relies on the list's own
                // footer.
                if (!isLoadMore) mView.showWaitLoading()
            })
            .doFinally(Action {
                // doFinally runs after success, error or disposal, so the spinner is always
                // hidden.
                if (!isLoadMore) mView.hideWaitLoading()
            })
            .subscribe(Consumer<Pair<Boolean, NoticeSmsDetailPageResult>>({
                val loadMore = it.first
                val result = it.second
                if (loadMore) mView.addData(result.list, result.hasMore)
                else mView.setData(result.list, result.message, result.hasMore)
            }), Consumer<Throwable>({
                it.printStackTrace()
                if (isLoadMore) {
                    // Roll back the page so the next load-more retries it
                    pageIndex = (pageIndex - 1).coerceAtLeast(1)
                    mView.onLoadMoreError(mContext.getString(R.string.notice_sms_detail_query_error))
                } else {
                    // A failed fresh load clears the list and shows the query error with hasMore
                    // false.
                    mView.setData(mutableListOf(), mContext.getString(R.string.notice_sms_detail_query_error), false)
                }
            }))
    }

    @SuppressLint("CheckResult")
    fun resendSms(entity: NoticeSmsDetailEntity, callback: (Boolean, String) -> Unit) {
        val observable = Observable.fromCallable(Callable {
            val phone = entity.phoneNum?.trim().orEmpty()
            val templateCode = entity.templateCode?.trim().orEmpty()
            // A blank phone or template code returns the parameter error before any request is
            // sent.
            if (phone.isEmpty() || templateCode.isEmpty()) {
                return@Callable false to mContext.getString(R.string.notice_sms_detail_resend_param_error)
            }
            val dbHelper = RootApplication.getDbHelper()
            val json = JSONObject().apply {
                put("user_name", dbHelper.userName)
                put("password", dbHelper.password)
                put("shop_id", dbHelper.shopId)
                put("auth_type", 0)
                put("templateId", templateCode)
                put("phone", phone)
                put("smsParam", mapToJson(entity.params))
            }
            val responseBody = NetworkRequester().post(json.toString(), ServerConfig.ApiUrls.smsResendUrl(), 1).body
            // A null or blank body counts as a failed resend.
            if (responseBody.isNullOrBlank()) {
                return@Callable false to mContext.getString(R.string.notice_sms_detail_resend_fail)
            }
            // A body that is not JSON throws here, and the error consumer turns that into the
            // generic resend failure.
            val jsonResponse = JSONObject(responseBody)
            val success = jsonResponse.optBoolean("result")
            if (!success) {
                // A missing or non-numeric msg_no becomes 0, so errorMessage falls back to the
                // server's message text.
                val msgNo = jsonResponse.optString("msg_no").toIntOrNull() ?: 0
                val message = jsonResponse.optString("message")
                return@Callable false to errorMessage(ResponseStatus(false, msgNo, message))
            }
            // Notify when the remaining SMS quantity reaches a warning threshold
            val smsQuantityLeft = jsonResponse.optInt("nSMSQuantityLeft", -1)
            // Only exact values trigger the broadcast: 50 does, 49 does not.
            if (smsQuantityLeft == 100 || smsQuantityLeft == 50 || smsQuantityLeft == 0) {
                mContext.sendBroadcast(Intent().apply {
                    putExtra("SMS_QUANTITY_LEFT", smsQuantityLeft)
                    action = "SMS_QUANTITY_LEFT_RECEIVER"
                })
            }
            true to mContext.getString(R.string.notice_sms_detail_resend_success)
        })
            .compose(mView.bindUntilEvent(ActivityEvent.DESTROY))
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer<Disposable> { mView.showWaitLoading() })
            .doFinally(Action { mView.hideWaitLoading() })
            .subscribe(Consumer<Pair<Boolean, String>>({
                callback(it.first, it.second)
            }), Consumer<Throwable>({
                it.printStackTrace()
                // Any exception in the callable ends up here as the generic failure text.
                callback(false, mContext.getString(R.string.notice_sms_detail_resend_fail))
            }))
    }

    /**
     * Turns a detail-page response into rows, a message and hasMore. Failed statuses and blank
     * bodies produce an empty list with explanatory text.
     */
    private fun parseResponse(response: NetworkResponse<String>, pageNum: Int): NoticeSmsDetailPageResult {
        if (!response.status.isSuccess) {
            return NoticeSmsDetailPageResult(mutableListOf(), errorMessage(response.status), false)
        }
        val body = response.body?.takeIf { it.isNotBlank() } ?: return NoticeSmsDetailPageResult(mutableListOf(), mContext.getString(R.string.notice_sms_detail_empty), false)
        val root = JSONObject(body)
        val total = root.optInt("total")
        val listJson = root.optJSONArray("list") ?: JSONArray()
        val list = mutableListOf<NoticeSmsDetailEntity>()
        for (i in 0 until listJson.length()) {
            val item = listJson.optJSONObject(i) ?: continue
            // type is null when the key is absent, which lets typeLabel fall back to the template
            // code.
            val type = if (item.has("type")) item.optInt("type") else null
            val typeText = typeLabel(type, item.optString("templateCode"))
            list.add(
                NoticeSmsDetailEntity(
                    content = item.optString("content"),
                    sendStatus = item.optInt("sendStatus", 1),
                    errCode = item.optString("errCode"),
                    errorDesc = item.optString("errorDesc"),
                    phoneNum = item.optString("phoneNum"),
                    sendDate = item.optString("sendDate"),
                    receiveDate = item.optString("receiveDate"),
                    templateCode = item.optString("templateCode"),
                    typeInt = type,
                    typeText = typeText,
                    params = jsonToMap(item.optJSONObject("params"))
                )
            )
        }
        // For example, with total 45, page 2 gives 40 < 45, so more remain. Page 3 gives 60 < 45,
        // so the list is complete.
        val hasMore = pageNum * 20 < total
        // An empty page always reports hasMore false with the empty text, even when it is a later
        // page.
        return if (list.isEmpty()) {
            NoticeSmsDetailPageResult(list, mContext.getString(R.string.notice_sms_detail_empty), false)
        } else {
            NoticeSmsDetailPageResult(list, null, hasMore)
        }
    }

    /**
     * Types 1 and 2 map to fixed labels. Any other type uses the template code itself, or the
     * notice label when that code is blank.
     */
    private fun typeLabel(type: Int?, templateCode: String?): String = when {
        type == 1 -> mContext.getString(R.string.notice_sms_detail_type_marketing)
        type == 2 -> mContext.getString(R.string.notice_sms_detail_type_notice)
        templateCode.isNullOrBlank() -> mContext.getString(R.string.notice_sms_detail_type_notice)
        else -> templateCode
    }

    /**
     * Code 40006 maps to the member-not-exists text. Any other code shows the server message, or
     * the query error when that message is blank.
     */
    private fun errorMessage(response: ResponseStatus): String = when (response.code) {
        40006 -> mContext.getString(R.string.notice_sms_detail_member_not_exists)
        else -> orQueryErrorText(response.message)
    }

    private fun orQueryErrorText(message: String?) = if (message.isNullOrBlank()) {
        mContext.getString(R.string.notice_sms_detail_query_error)
    } else {
        message
    }

    /**
     * A null map yields an empty JSONObject, and entries whose value is null are left out.
     */
    private fun mapToJson(map: Map<String, Any?>?) = JSONObject().apply {
        map?.forEach { (key, value) ->
            toJsonValue(value)?.let { put(key, it) }
        }
    }

    /**
     * Anything other than a number, boolean, string or JSONObject is sent as its toString text.
     */
    private fun toJsonValue(value: Any?) = when (value) {
        null -> null
        is Number, is Boolean, is String, is JSONObject -> value
        else -> value.toString()
    }

    /**
     * JSONObject.NULL becomes null, and nested objects and arrays are stored as JSON strings. When
     * these are resent through mapToJson, they go out as strings rather than nested JSON.
     */
    private fun jsonToMap(json: JSONObject?): HashMap<String, Any?>? {
        if (json == null) return null
        val map = HashMap<String, Any?>()
        json.keys().forEach { key ->
            map[key] = when (val value = json.opt(key)) {
                JSONObject.NULL -> null
                else -> when (value) {
                    is JSONObject -> value.toString()
                    is JSONArray -> value.toString()
                    else -> value
                }
            }
        }
        return map
    }

    companion object {
        /**
         * Uses the device's default time zone. The instance is shared across requests, which is
         * why callers lock on it.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    }
}
