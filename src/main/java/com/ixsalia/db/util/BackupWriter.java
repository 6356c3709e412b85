/*
 * Reads a whole backup file into memory, Base64-encodes it and posts it through NetworkRequester
 * with the shop id and the file name, returning the response's success flag. A missing shop id or
 * file returns false before any reading; read and network exceptions are logged and also return
 * false.
 */
package com.ixsalia.db.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 把备份文件上传到服务器
 */
public final class BackupWriter {
    private static final String TAG = "BackupWriter";

    private BackupWriter() {
    }

    /**
     * 表单 POST url: 公共参数, shop_id, file_name (文件名), data (文件内容的 Base64); 服务器返回 {"result": true} 为成功
     *
     * @param shopId     偏好设置中的店铺 ID, 为空时不上传
     * @param shopIdText 店铺 ID 的数字形式
     */
    public static boolean writeBackup(String filePath, String url, String shopId, String shopIdText) {
        File file = new File(filePath);
        // Only shopId is checked for emptiness, but the request sends shopIdText, so callers must
        // supply both.
        if (TextUtils.isEmpty(shopId) || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole file is buffered before encoding, because Base64.encodeToString needs the
            // complete byte array.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("shop_id", shopIdText);
            params.put("file_name", file.getName());
            // NO_WRAP keeps the Base64 on one line. The encoded text is about 4/3 of the file
            // size, so a 3 MB backup sends about 4 MB in data.
            params.put("data", Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP));
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.send(requester.buildParams(params), url, 1);
            return response.isSuccess();
        } catch (Exception e) {
            Log.e(TAG, "backup upload failed", e);
            return false;
        }
    }
}
