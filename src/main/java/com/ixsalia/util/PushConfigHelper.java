/*
 * Prepares push-service settings through a lazily created shared instance. initialize derives a
 * token from an MD5 of the package name and the current time. It then reads the app id, secret and
 * key from manifest meta-data and hashes them with the package name once all three are non-empty.
 * Any exception inside initialize is swallowed.
 */
package com.ixsalia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushConfigHelper {

    private static PushConfigHelper instance = null;

    public static PushConfigHelper getInstance() {
        if (instance == null) {
            instance = new PushConfigHelper();
        }
        return instance;
    }

    public void initialize(Context ctx) {
        try {
            String packageName = ctx.getApplicationContext().getPackageName();

            // The timestamp makes the token differ on each call; if MD5 is unavailable, md5Hex
            // returns null and the raw millisecond count is used instead.
            token = PushConfigHelper.instance.md5Hex(packageName + System.currentTimeMillis());
            if (token == null) {
                token = String.valueOf(System.currentTimeMillis());
            }

            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String PUSH_APPID = appInfo.metaData.getString("PUSH_APPID");
                String PUSH_APPSECRET = appInfo.metaData.getString("PUSH_APPSECRET");
                String PUSH_APPKEY = null;
                // The key is read with get and toString, so a numeric manifest value, which
                // getString would not return, still comes through as text.
                if (appInfo.metaData.get("PUSH_APPKEY") != null) {
                    PUSH_APPKEY = appInfo.metaData.get("PUSH_APPKEY").toString();
                }

                if (PUSH_APPID != null) {
                    PUSH_APPID = PUSH_APPID.trim();
                }
                if (PUSH_APPSECRET != null) {
                    PUSH_APPSECRET = PUSH_APPSECRET.trim();
                }
                if (PUSH_APPKEY != null) {
                    PUSH_APPKEY = PUSH_APPKEY.trim();
                }

                // A missing id, secret or key stays null here, so equals throws and the outer
                // catch ends the method quietly.
                if (!PUSH_APPID.equals("") && !PUSH_APPSECRET.equals("") && !PUSH_APPKEY.equals("")) {

                    String sb = PUSH_APPID +
                            PUSH_APPSECRET +
                            PUSH_APPKEY +
                            ctx.getPackageName();

                    md5Hex(sb).getBytes();
                }
            }
        } catch (Exception e) {
        }
    }

    private String token;

    /**
     * MD5加密，生成32位md5码
     *
     * @param src 待加密字符串
     * @return 返回32位md5码
     */
    private String md5Hex(String src) {
        String s;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes());
            byte[] digest = md5.digest();
            StringBuffer buf = new StringBuffer("");

            for (int offset = 0; offset < digest.length; ++offset) {
                // Bytes are signed, so negatives are shifted into 0 to 255 and values under 16 get
                // a leading zero: -1 becomes ff and 10 becomes 0a, giving 32 lowercase hex
                // characters.
                int i = digest[offset];
                if (i < 0) {
                    i += 256;
                }

                if (i < 16) {
                    buf.append("0");
                }

                buf.append(Integer.toHexString(i));
            }

            s = buf.toString();
        } catch (NoSuchAlgorithmException ex) {
            s = null;
        }

        return s;
    }

}
