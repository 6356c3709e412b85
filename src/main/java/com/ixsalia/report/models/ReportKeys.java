/*
 * Stock-change report over the product document table. setReportInitValue builds one SQL string
 * from the filter and stores it in sql. getReportData adds the current page's limit and reads
 * through ProductReportSwitch, while getSummaryValues runs the same SQL without a limit.
 * setReportInitValue must therefore run before either read. exportReport rebuilds the filter from
 * its arguments, reads every row and writes one sheet.
 */
package com.ixsalia.report.models;

import android.content.Context;

import com.ixsalia.db.R;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.productreport.ProductReportSwitch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 库存变化报表（盘点记录）：一段时间内商品库存的每次变化（入库、出库、损耗、盘点、销售、退货），
 * 可按员工、原因和商品筛选；按商品筛选时合计期初、期末库存和入库、销售、出库数量。
 * 本地或云端的数据由 {@link ProductReportSwitch} 读取。
 */
public class ReportKeys extends ReportModel2 implements ReportDataProvider {
    /**
     * The labels come from CheckChangeReport and are also the keys export reads from each row, so
     * the rows from queryRecords must carry them.
     */
    public static final String exportTimeLabel = CheckChangeReport.exportTimeLabel;
    public static final String exportProductLabel = CheckChangeReport.exportProductLabel;
    public static final String barcodeLabel = CheckChangeReport.barcodeLabel;
    public static final String productQtyLabel = CheckChangeReport.productQtyLabel;
    public static final String exportReasonLabel = CheckChangeReport.exportReasonLabel;
    public static final String exportUserLabel = CheckChangeReport.exportUserLabel;
    public static final String originalStockLabel = CheckChangeReport.originalStockLabel;

    private final ProductReportSwitch dataQuery;
    /**
     * Survives filter changes: a filter whose reason list is null keeps the previous one.
     */
    private String[] checkReasonID;
    private String sql;

    public ReportKeys(Context context) {
        super(context);
        dataQuery = new ProductReportSwitch(context, this);
    }

    public void setCheckReasonID(String[] checkReasonID) {
        this.checkReasonID = checkReasonID;
    }

    /**
     * 列依次为：id、流水类型、时间、数量、商品名称、条码、原因、员工、变化前的库存、单号
     */
    @Override
    public void setReportInitValue(ReportInitValueEntity entity) {
        super.setReportInitValue(entity);
        // Only a non-null reason list replaces the one already set.
        if (entity.getCheckReasonID() != null) {
            checkReasonID = entity.getCheckReasonID();
        }
        // Start and end are inclusive epoch values joined in as numbers. Rows with nSpareField1 =
        // 1 or nDeletionFlag = 1 are dropped, while nulls in either column are kept. Only the
        // current shop's rows are read.
        StringBuilder sb = new StringBuilder("select tpd._id id,tpd.nProductTransacType nProductTransacType,tpd.nDateTime nDateTime"
                + ",tpd.nProductQty nProductQty,tpd.sProductName sProductName,t_product.sBarcode sBarcode"
                + ",ifnull(tpd.nPhysicalInventoryID,0) nPhysicalInventoryID,t_user.sUserName sUserName,tpd.nStockQty nStockQty,tpd.sOrderNo sOrderNo"
                + " from t_productdoc tpd"
                + " left join t_product on t_product._id=tpd.nProductID and tpd.nShopID=t_product.nShopID"
                + " left join t_user on t_user._id=tpd.nUserID and tpd.nShopID=t_user.nShopID"
                + " where tpd.nDateTime>=").append(entity.getStart()).append(" and tpd.nDateTime<=").append(entity.getEnd())
                .append(" and (tpd.nSpareField1<>1 or tpd.nSpareField1 is null)")
                .append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag<>1) and tpd.nShopID=").append(getShopId());
        // A user ID of 1 or less adds no user filter, the same test isUserFilter uses.
        if (entity.getUserID() > 1) {
            sb.append(" and tpd.nUserID=").append(entity.getUserID());
        }
        CheckChangeReport.appendReasonFilter(checkReasonID, sb);
        long[] productIds = entity.getProductIDs();
        if (productIds != null && productIds.length > 0) {
            // Only the first product ID is used. For example, {12, 15} filters on product 12
            // alone.
            sb.append(" and tpd.nProductID=").append(productIds[0]);
        }
        // The ORDER BY goes on last. The limit is added at read time, so the same sql serves both
        // paging and totals.
        sql = sb.append(getOrderBy()).toString();
    }

    @Override
    public ArrayList<HashMap<String, String>> getReportData() {
        // getLimitSql advances pageIndex, so each call returns the next page. During
        // getAllReportData it is empty and every row is read.
        return dataQuery.queryRecords(sql + getLimitSql(), isExport());
    }

    @Override
    protected double[] getSummaryValues() {
        // Totals cover the whole filtered range, not just the loaded pages.
        return dataQuery.querySummary(sql);
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String keyword, int pageNumber, int pageSize) {
        return dataQuery.queryProducts(keyword, pageSize, pageNumber);
    }

    @Override
    public String getTitle() {
        return context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_mail_title_check_change);
    }

    @Override
    public String exportReport(ArrayList<HashMap<String, String>> data, long startTime, long endTime, long userId,
                               long[] productIds, PayTypeEntity payMode, String payType, String statisticsName) {
        try {
            // Sets the file name before any reading, so export writes to the name for this range.
            setExportFileName(startTime, endTime, context.getString(R.string.pos_report_export_filename_check));
            // Rebuilds sql and resets paging for the export arguments. The current checkReasonID
            // is passed back in so the reason filter is kept.
            setReportInitValue(new ReportInitValueEntity.Builder(startTime, endTime).withUserID(userId)
                    .withProductIDs(productIds).withPayMode(payMode).withCheckReasonIDs(checkReasonID).build());
            ArrayList<ExportSheet.Entry> criteria = new ArrayList<>();
            criteria.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_time), formatTimeRange(startTime, endTime)));
            // payType holds the employee name filter and statisticsName the product name filter,
            // both shown only as criteria text.
            criteria.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_user), payType));
            criteria.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_product), statisticsName));
            // The column order of the sheet; the note above setReportInitValue lists the query
            // columns, not these.
            String[] columns = {exportTimeLabel, exportProductLabel, barcodeLabel, originalStockLabel, productQtyLabel,
                    exportReasonLabel, exportUserLabel};
            // There are no bottom rows and no numeric columns. getAllReportData switches off the
            // limit for this one read.
            return export(new ExportSheet(context.getString(R.string.pos_report_export_filename_check),
                    getTitle(), criteria, new ArrayList<>(), getAllReportData(), null, columns));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or writing comes back as the exception message.
            return e.getMessage();
        }
    }
}
