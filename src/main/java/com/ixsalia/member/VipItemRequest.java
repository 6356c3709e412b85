/*
 * Data holder for a request body that Moshi can turn into JSON, with each field bound by @Json to
 * a key of the same name. All fields are final and set once by the constructor, so only the
 * contents of the paras array can change afterwards.
 */
package com.ixsalia.member;

import com.squareup.moshi.Json;

public class VipItemRequest {
    @Json(name = "shop_id") public final String shop_id;
    @Json(name = "user_name") public final String user_name;
    @Json(name = "password") public final String password;
    @Json(name = "auth_type") public final String auth_type;
    @Json(name = "version") public final String version;
    @Json(name = "scope") public final String scope;
    @Json(name = "sql") public final String sql;
    /**
     * Written as a JSON array under the key paras; the constructor keeps the caller's array
     * reference, so later edits to that array show up here.
     */
    @Json(name = "paras") public final String[] paras;


    /**
     * Parameters follow the field declaration order, and no value is checked, so nulls reach the
     * fields unchanged.
     */
    public VipItemRequest(String shop_id, String user_name, String password, String auth_type, String version, String scope, String sql, String[] paras) {
        this.shop_id = shop_id;
        this.user_name = user_name;
        this.password = password;
        this.auth_type = auth_type;
        this.version = version;
        this.scope = scope;
        this.sql = sql;
        this.paras = paras;
    }
    @Override
    public String toString() {
        return "VipItemRequest{" +
                "shop_id='" + shop_id + '\'' +
                ", user_name='" + user_name + '\'' +
                ", password='" + password + '\'' +
                ", auth_type='" + auth_type + '\'' +
                ", version='" + version + '\'' +
                ", scope='" + scope + '\'' +
                ", sql='" + sql + '\'' +
                ", paras='" + paras + '\'' +
                '}';
    }
}
