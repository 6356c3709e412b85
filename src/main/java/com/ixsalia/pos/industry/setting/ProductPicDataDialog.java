/*
 * Downloads local copies of the current shop's product pictures in three sizes, so product images
 * can be read from local storage. download() replaces the parent's background step. It queries
 * products whose picture JSON mentions p160, reads the default array of each, and saves every size
 * to a path built from its URL. The parent's startDownload then shows the resulting count. No
 * callback is passed, so the dialog stays open when finished.
 */
package com.ixsalia.pos.industry.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.db.util.FileDownloader;
import com.ixsalia.rhodolite.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 下载商品图片: 把本店商品的图片 (各尺寸) 下载到本机的图片目录, 没有网络时商品图片从这里读取
 * (目录规则同 ProductHelper.loadProductImage: 地址中 "products" 之后的部分放在 ixsalia/crop_upload/ 下)
 */
public class ProductPicDataDialog extends OrdinaryDataDialog {

    public ProductPicDataDialog(Context context) {
        super(context, null, R.string.product_pic_data_title, R.string.data_hint_product_pic);
    }

    @Override
    protected String download() throws Exception {
        errorCode = -1;
        int count = 0;
        // try-with-resources closes the cursor even when a parse or download error ends the loop.
        // Such an error reaches the parent's failure handler with errorCode -1.
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "SELECT _id, sSpareField1 FROM T_PRODUCT WHERE nShopID = ? AND sSpareField1 LIKE '%p160%'",
                new String[]{RootApplication.getDbHelper().getShopId()})) {
            while (cursor.moveToNext()) {
                JSONArray pictures = new JSONObject(cursor.getString(1)).optJSONArray("default");
                if (pictures == null) {
                    continue;
                }
                for (ProductPicture picture : ProductHelper.INSTANCE.parsePictureJson(cursor.getLong(0), pictures.toString())) {
                    for (String url : new String[]{picture.getP160(), picture.getP320(), picture.getP800()}) {
                        // Example: a URL ending in products/12/a.jpg is saved as
                        // ixsalia/crop_upload/12/a.jpg under external storage. Empty URLs and URLs
                        // without products are skipped.
                        if (!TextUtils.isEmpty(url) && url.contains("products")) {
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixsalia/crop_upload/"
                                    + url.substring(url.indexOf("products") + "products".length()));
                            FileDownloader.download(file, url, progress -> {
                            });
                            // Counts each URL whose download call returned, not distinct files, so
                            // one product with three sizes adds 3.
                            count++;
                        }
                    }
                }
            }
        }
        return getContext().getString(R.string.product_pic_data_done, count);
    }
}
