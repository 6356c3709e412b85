/*
 * Shows every stock-change line of the document that a tapped inventory-change record belongs to.
 * onCreate builds a header line from the intent extras, then fills a SimpleAdapter from
 * queryLines. The map keys match COLUMNS, so each value lands in the view at the same index in
 * VIEWS. The row whose _id equals the id extra is drawn selected. queryLines joins the current
 * shop's document lines with product barcodes and counted quantities and formats each row as text.
 */
package com.ixsalia.report.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 库存变动明细（库存变动报表点开一条记录）：这条记录所在的单据（如一次盘点）的各商品行：
 * 商品、条码、原库存、盘点数量、变动数量、原因；点开的那条记录选中显示。
 * <p>
 * Intent：id 记录 ID，reason 原因，orderTime 时间（毫秒），sOrderNo 单号，colorSizeName 颜色/尺码（服装报表）
 */
public class CheckDetails extends ActivityRoot {
    /**
     * Paired with VIEWS by index, because SimpleAdapter binds from[i] to to[i]. Both arrays must
     * keep the same length and order.
     */
    private static final String[] COLUMNS = {"sProductName", "sBarcode", "nStockQty", "fQuantity", "change", "reason"};
    private static final int[] VIEWS = {R.id.tv_check_detail_product, R.id.tv_check_detail_barcode, R.id.tv_check_detail_original,
            R.id.tv_check_detail_counted, R.id.tv_check_detail_change, R.id.tv_check_detail_reason};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_check_details);
        setTitleTextViewHideRightView(R.string.check_details_title);

        String orderNo = getIntent().getStringExtra("sOrderNo");
        // The orderTime extra is a millisecond string, parsed and formatted in the device's
        // default locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(ToastUtil.parseLong(getIntent().getStringExtra("orderTime"))));
        String reason = getIntent().getStringExtra("reason");
        String colorSizeName = getIntent().getStringExtra("colorSizeName");
        ((TextView) findViewById(R.id.tv_check_detail_order)).setText(getString(R.string.check_details_order, orderNo, time,
                TextUtils.isEmpty(colorSizeName) ? reason : reason + "  " + colorSizeName));

        final String recordId = getIntent().getStringExtra("id");
        ListView list = findViewById(R.id.lv_check_details);
        list.setEmptyView(findViewById(R.id.tv_no_data));
        list.setAdapter(new SimpleAdapter(this, queryLines(orderNo), R.layout.item_check_details, COLUMNS, VIEWS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The row's _id string is compared with the id extra. When that extra is absent,
                // equals(null) is false and no row is selected.
                view.setSelected(((Map<?, ?>) getItem(position)).get("_id").equals(recordId));
                return view;
            }
        });
    }

    /**
     * 单据 orderNo 的库存流水，盘点的带上盘点数量；增加（进货 100004、退货 100015）的数量前加 "+"，其他加 "-"
     */
    private List<Map<String, String>> queryLines(String orderNo) {
        String[] reasons = getResources().getStringArray(R.array.check_product_reason);
        List<Map<String, String>> lines = new ArrayList<>();
        // Both joins are LEFT JOINs, so a line without a product row or an inventory record still
        // appears, with an empty barcode and a null counted quantity. Lines follow _id order, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "SELECT d._id, d.sProductName, ifnull(p.sBarcode, ''), d.nStockQty, r.fQuantity, d.nProductQty,"
                        + " d.nProductTransacType, ifnull(d.nPhysicalInventoryID, 0) FROM T_PRODUCTDOC d"
                        + " LEFT JOIN T_PRODUCT p ON p._id = d.nProductID AND p.nShopID = d.nShopID"
                        + " LEFT JOIN T_INVENTORY_RECORD r ON r.sOrderNo = d.sOrderNo AND r.nProductID = d.nProductID AND r.nShopID = d.nShopID"
                        + " WHERE d.sOrderNo = ? AND d.nShopID = ? ORDER BY d._id",
                new String[]{orderNo, DbCommonMethod.instance.getShopId()})) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(6);
                Map<String, String> line = new HashMap<>();
                line.put("_id", cursor.getString(0));
                line.put("sProductName", cursor.getString(1));
                line.put("sBarcode", cursor.getString(2));
                // A null stock or counted quantity shows as empty text rather than 0. A line with
                // no matching inventory record therefore has an empty counted column.
                line.put("nStockQty", cursor.isNull(3) ? "" : ToastUtil.formatQty(cursor.getDouble(3)));
                line.put("fQuantity", cursor.isNull(4) ? "" : ToastUtil.formatQty(cursor.getDouble(4)));
                // Only types 100004 and 100015 get "+". Every other type gets "-", so a type
                // 100001 line with quantity 3 shows "-" followed by the formatted 3.
                line.put("change", (type == 100004 || type == 100015 ? "+" : "-") + ToastUtil.formatQty(cursor.getDouble(5)));
                // 销售、退货按交易类型，其他按记下的原因
                int reason = type == 100001 ? 1 : type == 100015 ? 9 : cursor.getInt(7);
                // An index at or beyond the array length shows an empty reason instead of
                // throwing.
                line.put("reason", reason < reasons.length ? reasons[reason] : "");
                lines.add(line);
            }
        }
        return lines;
    }
}
