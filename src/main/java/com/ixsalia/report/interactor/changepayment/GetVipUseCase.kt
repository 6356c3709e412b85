/*
 * Loads a member for a given id: from the remote member service when online member mode is set in
 * preferences, otherwise from the local VipDao. The remote path posts JSON carrying the shop id,
 * member id and stored user credentials. It flattens the reply to a string map and copies balance,
 * points, card, phone and name into a new VipEntity. execute only wraps the result, which is null
 * when no member is found.
 */
package com.ixsalia.report.interactor.changepayment

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.base.BaseUseCase
import com.ixsalia.db.chaininventory.VipDao
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.json.JsonParser
import org.json.JSONObject

class GetVipUseCase : BaseUseCase<GetVipUseCase.GetVipRequest, GetVipUseCase.GetVipResponse>() {

    override fun execute(request: GetVipRequest): GetVipResponse {
        return GetVipResponse(loadVip(request.vipId))
    }

    private fun loadVip(vipId: Long): VipEntity? {
        val dbHelper = RootApplication.getIxsaliaPreferenceManager()
        if (dbHelper.isOnlineMemberMode) {
            val shopId = RootApplication.getIxsaliaPreferenceManager().shopId
            val vipMap = fetchVipRemote(vipId, shopId.toLong())
            if (vipMap != null) {
                val vip = VipEntity()
                // A missing or empty fAmount or fPoints makes parsing throw, and the exception is
                // not caught here.
                vip.balance = java.lang.Double.parseDouble(vipMap["fAmount"])
                vip.point = java.lang.Long.parseLong(vipMap["fPoints"])
                vip.card = vipMap["sNumber"]
                vip.phone = vipMap["sContactMobilePhone"]
                vip.name = vipMap["sName"]
                return vip
            } else {
                return null
            }
        } else {
            return VipDao(RootApplication.getInstance()).use {
                // Checking exists first makes an unknown id return null.
                if (it.exists(vipId)) {
                    it.findById(vipId.toString())
                } else {
                    null
                }
            }
        }
    }

    private fun fetchVipRemote(vipId: Long, shopId: Long): HashMap<String, String>? {
        val dbHelper = RootApplication.getIxsaliaPreferenceManager()
        val json = JSONObject()
        json.put("shop_id", "" + shopId)
        json.put("member_id", "" + vipId)
        json.put("user_name", dbHelper.userPhone)
        json.put("password", dbHelper.userPassword)
        json.put("auth_type", "0")
        json.put("version", "1")
        json.put("scope", "1")
        val response = NetworkRequester().request(json.toString(), ServerConfig.ApiUrls.memberUrl, 1)
        if (response.isSuccess) {
            // Null JSON values become empty strings; if parseMap gives null, loadVip returns null.
            return JsonParser.parseMap(response.content)?.let { map -> HashMap(map.mapValues { it.value?.toString() ?: "" }) }
        } else {
            // A failed request throws with its code and content rather than returning null.
            throw Exception("errorCode: " + response.code + "\nmessage: " + response.content)
        }
    }

    class GetVipRequest(val vipId: Long) : BaseUseCase.Request

    class GetVipResponse(val vip: VipEntity?) : BaseUseCase.Response
}
