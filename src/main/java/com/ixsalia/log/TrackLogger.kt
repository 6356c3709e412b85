/*
 * Turns app events into JSON payloads and hands each one to TrackManager.track under a fixed event
 * name. Most methods build a fresh JSONObject, put their arguments under fixed keys and catch only
 * JSONException, which is printed and means that event is dropped; other exceptions reach the
 * caller. Only sync logging is gated by the enabled flag. Exceptions go to DebugUtil, and the
 * nested ErrorLogger offers aliases for that plus an ErrorRecord event.
 */
package com.ixsalia.log

import android.content.Context
import android.os.Build
import android.view.View
import com.ixsalia.basic.LQKVersion
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.db.sync.DeviceIdHelper
import com.ixsalia.entity.OnlinePayEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.track.TrackManager
import com.ixsalia.track.util.DebugUtil
import com.ixsalia.track.util.StorageUtils
import com.ixsalia.track.util.TrackViewHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 埋点日志
 */
object TrackLogger {

    /**
     * Starts false, so trackSyncLog drops everything until setEnabled(true) is called; no other
     * method reads it.
     */
    private var enabled: Boolean = false

    fun setEnabled(enabled:Boolean) {
        this.enabled = enabled
    }

    // 支付的状态
    fun trackPayStatus(
            sOrderNo: String,
            status: Int,
            statusText: String) {
        try {
            val param = JSONObject()
            param.put("status", status)
            param.put("statusText", statusText);
            param.put("sOrderNo", sOrderNo);
            TrackManager.track("PayStatus", param);
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //重要的日志
    fun trackImportantLog(tag: String, msg: String) {
        try {
            val param = JSONObject()
            param.put("tag", tag);
            param.put("msg", msg);
            TrackManager.track("ImportantLog", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackSendSettlementOrderNo(orderNo: String, message: String) {
        try {
            val param = JSONObject()
            param.put("orderNo", orderNo)
            param.put("message", message)
            TrackManager.track("sendSettlementOrderNo", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //同步的日志
    fun trackSyncLog(tag: String, msg: String) {
        // Returning early skips the event entirely; trackSyncLogUnconditional sends the same
        // payload without this check.
        if (!enabled) {
            return
        }
        try {
            val param = JSONObject()
            param.put("tag", tag)
            param.put("msg", msg)
            TrackManager.track("SyncLog", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 无论同步埋点是否开启，都会记录日志。
     */
    fun trackSyncLogUnconditional(tag: String, msg: String) {
        try {
            val param = JSONObject()
            param.put("tag", tag)
            param.put("msg", msg)
            // Uses the same SyncLog event name and keys as trackSyncLog, so the two produce
            // identical events.
            TrackManager.track("SyncLog", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackOnlinePayRequest(
            startTime: Long, endTime: Long,
            hmParas: HashMap<String, String>, url: String,
            sResult: String,
            receivedResponseAtMillis: Long,
            sentRequestAtMillis: Long,
            code: Int
                              ) {
        try {
            val param = JSONObject()
            // Both the caller's start and end times and the sent and received timestamps are kept,
            // so request duration can be worked out either way.
            param.put("startTime", startTime)
            param.put("endTime", endTime)
            param.put("receivedResponseAtMillis", receivedResponseAtMillis)
            param.put("sentRequestAtMillis", sentRequestAtMillis)
            param.put("code", code)
            // The map is stored as its toString text, for example {a=1, b=2}, not as a nested JSON
            // object.
            param.put("hmParas", hmParas.toString())
            param.put("url", url)
            param.put("sResult", sResult)
            TrackManager.track("OnlinePayRequest", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackConfirmPrint(orderType: String, orderNo: String, message: String) {
        try {
            val param = JSONObject()
            param.put("orderType", orderType)
            param.put("orderNo", orderNo)
            param.put("message", message)
            // The event name here is trackConfirmPrint, keeping the track prefix, unlike most
            // events in this object.
            TrackManager.track("trackConfirmPrint", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackScanBarcode(barcode: String, onlinePayEntity: OnlinePayEntity<*>) {
        try {
            val param = JSONObject()
            // The scanned barcode is stored under the key authCode.
            param.put("authCode", barcode)
            param.put("orderNo", onlinePayEntity.orderNo)
            param.put("totalAmount", onlinePayEntity.totalAmount)
            param.put("payment", onlinePayEntity.payment)
            // useType 1 marks a member payment: pay_mode from preferences is added as a string and
            // business_type is member. Any other value gives reception with no pay_mode key.
            if (onlinePayEntity.useType == 1) {
                param.put("pay_mode", "" + RootApplication.getIxsaliaPreferenceManager().getPayMode())
                param.put("business_type", "member")
            } else {
                param.put("business_type", "reception")
            }
            TrackManager.track("ScanBarcode", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackTakeOutConfirmMessage(message: String) {
        try {
            val param = JSONObject()
            param.put("message", message)
            TrackManager.track("trackTakeOutConfirmMessage", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same tag and msg keys as the sync and important logs; only the event name
     * HttpRequestInfo tells them apart.
     */
    fun trackHttpRequestInfo(tag: String, msg: String) {
        try {
            val param = JSONObject()
            param.put("tag", tag)
            param.put("msg", msg)
            TrackManager.track("HttpRequestInfo", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackReadyPayStatus(onlinePayEntityInfo: String, status: Int, statusText: String) {
        try {
            val param = JSONObject()
            param.put("status", status)
            param.put("statusText", statusText)
            // onlinePayEntityInfo is a string the caller has already built; the event name
            // readyPayStatus starts in lowercase, unlike PayStatus.
            param.put("onlinePayEntityInfo", onlinePayEntityInfo)
            TrackManager.track("readyPayStatus", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackTakeOutConfirm(orderType: String, message: String, hint: String) {
        try {
            val param = JSONObject()
            param.put("orderType", orderType)
            param.put("message", message)
            param.put("hint", hint)
            TrackManager.track("TakeOutConfirm", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackTakeOut(data: JSONObject, isLoadSound: Boolean, isAutoConfirm: Boolean) {
        try {
            val param = JSONObject()
            param.put("isAutoConfirm", isAutoConfirm)
            param.put("isLoadSound", isLoadSound)
            // data is nested as a JSON object rather than flattened to text, so its structure
            // stays intact in the TakeOut event.
            param.put("data", data)
            TrackManager.track("TakeOut", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    @JvmStatic
    fun trackException(ex: Throwable) {
        // All exception tracking, including every ErrorLogger alias, goes through this one call.
        DebugUtil.trackException(ex)
    }

    /** 同 trackInfoLog */
    @JvmStatic
    fun log(tag: String, msg: String) {
        // Sends an InfoLog event with the same tag and msg keys.
        trackInfoLog(tag, msg)
    }

    //错误日志
    object ErrorLogger {
        @JvmStatic
        fun logError(ex: Throwable) = trackException(ex)

        @JvmStatic
        fun logException(ex: Throwable) = trackException(ex)

        @JvmStatic
        fun log(ex: Throwable) = trackException(ex)

        /**
         * 出错现场的说明（接口返回等），记为 "ErrorRecord" 事件。
         */
        @JvmStatic
        fun record(tag: String, msg: String?) {
            try {
                val param = JSONObject()
                param.put("tag", tag)
                // A null msg becomes an empty string, so the msg key is always present;
                // JSONObject.put with a null value would remove the key instead.
                param.put("msg", msg ?: "")
                TrackManager.track("ErrorRecord", param)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun trackFilterOrderNumber(orderNo: String, orderType: String) {
        try {
            val param = JSONObject()
            param.put("orderNo", orderNo)
            param.put("orderType", orderType)
            TrackManager.track("FilterOrderNumber", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //登录时采集的信息
    fun trackLoginInfo(context: Context) {
        try {
            val param = JSONObject()
            // getPackageInfo and the label lookup below can throw something other than
            // JSONException, which then propagates out of this method.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            param.put("app_version", packageInfo.versionName)
            // lib_version is a fixed literal, not read from any build setting.
            param.put("lib_version", "2.0")
            param.put("brand", Build.BRAND)
            param.put("model", Build.MODEL)
            param.put("init", RootApplication.getIxsaliaPreferenceManager().getInitStatus())
            // brand was already set from Build.BRAND; JSONObject keeps one value per key, so this
            // LQKVersion brand is the one sent.
            param.put("brand", LQKVersion.getBrand())
            param.put("release", Build.VERSION.RELEASE)
            param.put("sdk_int", Build.VERSION.SDK_INT)
            param.put("device_id", DeviceIdHelper.getDeviceId())
            param.put("user_phone", RootApplication.getIxsaliaPreferenceManager().getUserPhone())
            // app_name resolves the manifest label resource through this context's resources.
            param.put("app_name", context.resources.getString(packageInfo.applicationInfo.labelRes))
            param.put("shop_id", RootApplication.getIxsaliaPreferenceManager().getShopId())
            param.put("loadX5", RootApplication.getIxsaliaPreferenceManager().getLoadX5())
            param.put("loadX5Success", RootApplication.getIxsaliaPreferenceManager().getLoadX5Success())
            // Screen info is stored as CommonLogControl's JSON string, so it arrives as text
            // inside this payload.
            param.put("screen_property", CommonLogControl.getScreenInfo(context))
            param.put("storage_info", StorageUtils.getStorageInfo())
            TrackManager.track("LoginInfo", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //结算框成功收到的orderNo
    fun trackSettlementSuccessOrderNo(orderNo: String) {
        try {
            val param = JSONObject()
            param.put("orderNo", orderNo)
            TrackManager.track("SettlementSuccessOrderNo", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun trackSelectVip(vipEntity: VipEntity) {
        try {
            val param = JSONObject()
            // The VIP entity is logged through its toString, so the fields shown depend on that
            // implementation.
            param.put("vipEntity", vipEntity.toString())
            TrackManager.track("selectVip", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //结算时的相关信息
    fun trackSettlementInfo(settlementEntity: PosActivitySettementEntity) {
        try {
            val param = JSONObject()
            // Uses the same toString approach as trackSelectVip.
            param.put("settlementEntity", settlementEntity.toString())
            TrackManager.track("SettlementInfo", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackInfoLog(tag: String, msg: Any) {
        try {
            val param = JSONObject()
            param.put("tag", tag)
            // msg is passed to put unchanged, so numbers, booleans, strings and JSON values keep
            // their type in the payload.
            param.put("msg", msg)
            TrackManager.track("InfoLog", param);
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    //埋点
    fun trackViewOnClick(view: View, elementMessage: String) {
        // Click tracking is handed to TrackViewHelper with the caller's element message; no JSON
        // is built here.
        TrackViewHelper.trackViewOnClick(view, elementMessage)
    }

}
