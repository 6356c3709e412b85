/*
 * Loads product units, reading the local database first and asking the server only when the local
 * query returns no rows. loadProductUnits calls loadLocalUnits and may then call fetchUnits.
 * fetchUnits posts an empty parameter map, turns the reply into a status through parseResponse,
 * parses its info text as JSON, and passes the first matching group to parseUnits. Parsing
 * failures do not throw; they end in an empty list.
 */
package com.ixsalia.product

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.ProductUnitDao
import com.ixsalia.db.entity.ProductUnitEntity
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ServerConfig
import com.ixsalia.util.StringUtil
import com.ixsalia.util.network.response.NetworkResponse2
import com.ixsalia.util.network.response.NetworkResponse3
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ProductUnitLoader {
    @Throws(Exception::class)
    fun loadProductUnits(): NetworkResponse2<ArrayList<ProductUnitEntity>> {
        val resp = loadLocalUnits(254)
        // The server fallback runs only when the local read reports success with zero rows, so any
        // non-empty local list is returned without a network call.
        if (resp.response.isSuccess && resp.data.isEmpty()) return fetchUnits(254)
        return resp
    }

    /**
     * Returns the units of the first entry in the reply's units array whose id is 1 or 2 and whose
     * type equals the argument; entries with any other id are skipped even when their type
     * matches.
     */
    @Throws(Exception::class)
    fun fetchUnits(type: Int): NetworkResponse2<ArrayList<ProductUnitEntity>> {
        val params: MutableMap<String, Any> = HashMap()
        val networkRequester = NetworkRequester()
        val response = networkRequester.post(
            networkRequester.encodeParams(params),
            ServerConfig.productUnitUrl(), 1
        )
        val statusResp: NetworkResponse3 = parseResponse(response)
        if (statusResp.result) {
            try {
                // The info field is itself a JSON string, so it is parsed a second time; for
                // example, entries [{id 3, type 254}, {id 2, type 254, units [...]}] skip the
                // first and return the inner units of the second.
                val jsonObject = JSONObject(statusResp.info)
                val units = jsonObject.getJSONArray("units")
                val nums = units.length()
                for (i in 0 until nums) {
                    val unitType: JSONObject = units.getJSONObject(i)
                    val id = unitType.getInt("id")
                    if (id == 1 && unitType.getInt("type") == type) {
                        return NetworkResponse2<ArrayList<ProductUnitEntity>>(
                            statusResp,
                            parseUnits(unitType)
                        )
                    } else if (id == 2 && unitType.getInt("type") == type) {
                        return NetworkResponse2<ArrayList<ProductUnitEntity>>(
                            statusResp,
                            parseUnits(unitType)
                        )
                    }
                }
            } catch (e: Exception) {
                // A missing key or wrong value type, including one thrown from parseUnits, lands
                // here, and the method falls through to an empty list that still carries the
                // successful status.
                e.printStackTrace()
            }
            return NetworkResponse2<ArrayList<ProductUnitEntity>>(statusResp, ArrayList())
        } else return NetworkResponse2<ArrayList<ProductUnitEntity>>(statusResp, ArrayList())
    }

    /**
     * 加载本地单位接口
     */
    fun loadLocalUnits(type: Int): NetworkResponse2<ArrayList<ProductUnitEntity>> {
        // The DAO is opened for this one query and closed right after it; the status is always
        // success with code 0, so only the list shows emptiness.
        val dao = ProductUnitDao(RootApplication.getInstance())
        val list: ArrayList<ProductUnitEntity> = dao.queryUnitsByType(type)
        dao.close()
        val resp = NetworkResponse3(true, 0, "")
        return NetworkResponse2<ArrayList<ProductUnitEntity>>(resp, list)
    }

    /**
     * An empty reply, invalid JSON or a missing result, code or info key all give the same failure
     * status: false, 0 and empty info.
     */
    private fun parseResponse(response: String): NetworkResponse3 {
        if (StringUtil.isEmpty(response)) {
            return NetworkResponse3(false, 0, "")
        }
        var result: JSONObject? = null
        try {
            result = JSONObject(response)
            return NetworkResponse3(
                result.getBoolean("result"),
                result.getInt("code"),
                result.getString("info")
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return NetworkResponse3(false, 0, "")
    }

    @Throws(JSONException::class)
    private fun parseUnits(obj: JSONObject): ArrayList<ProductUnitEntity> {
        val jsonArray: JSONArray = obj.getJSONArray("units")
        val units: ArrayList<ProductUnitEntity> = ArrayList()
        val unitNums = jsonArray.length()
        for (j in 0 until unitNums) {
            val unit: JSONObject = jsonArray.getJSONObject(j)
            val id: Long = unit.getLong("id")
            val name: String = unit.getString("name")
            val type: Int = unit.getInt("type")
            val isDefault = StringUtil.parseInt(unit.getString("isDefault"))
            units.add(ProductUnitEntity(id, name, type, isDefault))
        }
        return units
    }
}
