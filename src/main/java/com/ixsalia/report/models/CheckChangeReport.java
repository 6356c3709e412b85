/*
 * Builds and runs the SQL for a stock-check change report. It reads product document rows of one
 * shop within a time range, joined with the product, product extension and user tables, and
 * filters them by user, product and check reasons. Color and size are looked up from t_string.
 * setReportInitValue must run first: it stores the parameters, opens the database for the range
 * and builds the statement that getReportData and getSummaryValues run through the
 * StockReportSelector. exportReport rebuilds the parameters itself, loads all rows and passes
 * them, with column titles and filter criteria, to export.
 */
package com.ixsalia.report.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.productreport.clothes.StockReportSelector;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckChangeReport extends ReportModel2 implements ReportDataProvider  {

    /**
     * Static, so a value set here is shared by every instance; exportReport hands it to the
     * parameter builder as the pay-sales value.
     */
    public static String paySales;


    /**
     * The labels are resolved once, when the class is first loaded, so the application instance
     * must exist by then, and the labels keep the language in use at that moment.
     */
    public static final String exportTimeLabel = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_time);
    public static final String exportProductLabel = RootApplication.getInstance().getString(R.string.pos_report_transaction_export_product);
    public static final String barcodeLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_barcode);
    public static final String productQtyLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_check_productqty);
    public static final String exportReasonLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_check_export_reason);
    public static final String exportUserLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_check_export_user);
    public static final String originalStockLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_report_check_original_stock);
    public static final String colorLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_color);
    public static final String tagSizeLabel = RootApplication.getInstance().getString(com.ixsalia.rhodolite.R.string.pos_tag_size);


    /**
     * Both statements stay null until setReportInitValue builds them; the getUseProductUnit
     * setting picks which one runs.
     */
    private String alternateSql;
    private String baseSql;
    /**
     * Raw reason ids as strings; null or empty means no reason restriction, as handled in
     * appendReasonFilter.
     */
    private String[] checkReasonIds;
    private long endTime;
    private long startTime;

    StockReportSelector dataQuery;

    public CheckChangeReport(Context context) {
        super(context);
        dataQuery = new StockReportSelector(context, this);
    }

    /**
     * Returns the statement without ORDER BY or LIMIT, and callers append those. Shop id, time
     * bounds, user id and product id are written into the text as literals. The color and
     * colorName subqueries read t_string by the extension's nSpareField8, and size reads it by
     * nSpareField9. size and colorName fall back to the localized none text when no row matches,
     * while color stays null.
     */
    private String buildQuery(ReportInitValueEntity paramsEntity){

        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("tpd._id id,tpd.nProductTransacType nProductTransacType,tpd.nDateTime nDateTime");
        sb.append(",tpd.nProductQty nProductQty,tpd.sProductName sProductName,t_product.sBarcode sBarcode");
        sb.append(",ifnull(tpd.nPhysicalInventoryID,0) nPhysicalInventoryID");
        sb.append(",t_user.sUserName sUserName,tpd.nStockQty nStockQty,tpd.sOrderNo sOrderNo ");
        sb.append(",(select sFieldValue from t_string where _id = pext.nSpareField8 AND tpd.nSHopID=");
        sb.append(getShopId());
        sb.append(" LIMIT 1) color ");
        sb.append(",ifnull((select sFieldValue from t_string where _id = pext.nSpareField9 AND tpd.nSHopID=");
        sb.append(getShopId());
        sb.append(" LIMIT 1),'" + context.getString(com.ixsalia.vip.R.string.none) + "') size  ");
        sb.append(",ifnull((select sFieldName from t_string where _id = pext.nSpareField8 AND tpd.nSHopID=");
        sb.append(getShopId());
        sb.append(" LIMIT 1),'" + context.getString(com.ixsalia.vip.R.string.none) + "') colorName ");
        sb.append(" from ");
        sb.append("t_productdoc tpd");
        sb.append(" left join t_product on t_product._id=tpd.nProductID and tpd.nShopID=t_product.nShopID ");
        sb.append(" left join t_product_ext1 pext on pext._id=tpd.nProductID  and tpd.nShopID=pext.nShopID ");
        sb.append(" left join t_user on t_user._id=tpd.nUserID and tpd.nShopID=t_user.nShopID ");
        sb.append(" where ");
        sb.append(" tpd.nDateTime >=");
        sb.append(paramsEntity.getStart());
        sb.append(" and tpd.nDateTime<= ");
        sb.append(paramsEntity.getEnd());
        // Rows whose nSpareField1 or deletion flag equals 1 are dropped. The IS NULL tests keep
        // rows where those columns are null, which a <> test alone would exclude.
        sb.append(" and (tpd.nSpareField1<>1 or tpd.nSpareField1 IS NULL)");
        sb.append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag<>1) ");
        sb.append(" and tpd.nSHopID=");
        sb.append(getShopId());
        // User ids 0 and 1 add no user condition, so the report then covers every user of the
        // shop.
        if (paramsEntity.getUserID() > 1) {
            sb.append(" and tpd.nUserID = ");
            sb.append(paramsEntity.getUserID());
        }
        // Reads the field, not paramsEntity, so checkReasonIds must be assigned before this runs,
        // as setReportInitValue does.
        appendReasonFilter(checkReasonIds, sb);
        long[] p_id = paramsEntity.getProductIDs();
        // Only the first id of the array is filtered on, so a non-null array needs at least one
        // element.
        if (p_id != null) {
            sb.append(" and tpd.nProductID=");
            sb.append(p_id[0]);
        }
        return sb.toString();
    }

    @Override
    public void setReportInitValue(ReportInitValueEntity paramsEntity) {
        super.setReportInitValue(paramsEntity);
        // Resets paging so the next page request starts from the first page of the new query.
        pageIndex = 0;

        checkReasonIds = paramsEntity.getCheckReasonID();
        startTime =  paramsEntity.getStart();
        endTime = paramsEntity.getEnd();
        // A failure to open the database is only printed; the statements are still built.
        try {
            openDatabase(startTime, endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        baseSql = buildQuery(paramsEntity)+ getOrderBy();
        alternateSql = buildQuery(paramsEntity)+ getOrderBy();
        ToastUtil.println("sql语句" + baseSql);
    }


    @Override
    public ArrayList<HashMap<String, String>> getReportData() {

        // Export reads every row in one call, while the on-screen list is paged by the limit
        // clause.
        if (isExport()) {
            return dataQuery.queryStockRecords((LQKConfiguration.getInstance().getUseProductUnit() == 0 ? baseSql : alternateSql), isExport());
        } else {
            // Either product-unit setting runs its statement with the limit clause added.
            String sql = (LQKConfiguration.getInstance().getUseProductUnit() == 0) ? (baseSql + getLimitSql()) : (alternateSql + getLimitSql());
            return dataQuery.queryStockRecords(sql, isExport());
        }
    }


    @Override
    protected double[] getSummaryValues() {
        // Summary values come from the statement without the limit clause.
        String sql = LQKConfiguration.getInstance().getUseProductUnit() == 0 ? baseSql : alternateSql;
        return dataQuery.queryStockSummary(sql);
    }


    public String[] getCheckReasonIds() {
        return checkReasonIds;
    }

    /**
     * Appends the reason condition. Reason 1 becomes transaction type 100001 and reason 9 becomes
     * 100015. Any other id is matched against nPhysicalInventoryID, and 0 also admits a null id. A
     * null or empty array, or any -1, selects all six check transaction types.
     */
    static void appendReasonFilter(String[] reasonIds, StringBuilder stringBuilder) {
        boolean all = false;
        String end = "";
        List<String> transacTypeIds = new ArrayList<>();
        if(reasonIds != null && reasonIds.length > 0) {
            boolean isNeedNormal = false;
            boolean hasNormal = false;
            for (String reasonIdStr : reasonIds) {
                int currentReasonId = ToastUtil.parseInt(reasonIdStr);

                // -1 selects every reason
                if (currentReasonId == -1) {
                    // Ids seen before the -1 are ignored, because the all branch appends only the
                    // six types.
                    all = true;
                    break;
                }
                if (currentReasonId == 0) {
                    hasNormal = true;
                }

                if (1 == currentReasonId) {
                    transacTypeIds.add("100001");
                } else if (9 == currentReasonId) {
                    transacTypeIds.add("100015");
                } else {
                    isNeedNormal = true;
                }
            }

            // Example with {"0","3","1"}: this appends " and (tpd.nPhysicalInventoryID in (0,3) or
            // tpd.nPhysicalInventoryID is null ". end then holds the ")" that closes the opening
            // parenthesis after the type conditions.
            if (!all && isNeedNormal) {
                stringBuilder.append(" and (tpd.nPhysicalInventoryID in (");
                // j counts the ids written, so commas fall only between them and a skipped 1 or 9
                // leaves no gap.
                for (int i = 0, j = 0; i < reasonIds.length; i++) {
                    int reasonTypeId = ToastUtil.parseInt(reasonIds[i]);
                    if (1 == reasonTypeId || 9 == reasonTypeId) {
                        continue;
                    }
                    if (j != 0) {
                        stringBuilder.append(",");
                    }
                    j++;
                    stringBuilder.append(reasonTypeId);
                }
                stringBuilder.append(")");
                if (hasNormal) {
                    stringBuilder.append(" or tpd.nPhysicalInventoryID is null ");
                }
                end = ")";
            }
        } else {
            all = true;
        }

        if (all) {
            stringBuilder.append(" and tpd.nProductTransacType in(100001,100015,100004,100005,100047,100048)");
        } else {
            // The sizes differ only when some id is neither 1 nor 9, which brings in the
            // inventory-based types. Continuing {"0","3","1"}: " and tpd.nProductTransacType
            // in(100004,100005,100047,100048)" is appended, then " or    tpd.nProductTransacType
            // in (100001)" and the closing ")".
            if (reasonIds.length != transacTypeIds.size()) {
                stringBuilder.append(" and tpd.nProductTransacType in(100004,100005,100047,100048)");
            }
            for (int i = 0; i < transacTypeIds.size(); i++) {
                if (i == 0) {
                    // When only 1 and 9 are selected, as in {"1","9"}, there is no inventory part
                    // and end is empty, so the result is " and    tpd.nProductTransacType in
                    // (100001,100015)". A repeated 1 or 9 repeats its type in the list.
                    if (reasonIds.length != transacTypeIds.size()) {
                        stringBuilder.append(" or ");
                    } else {
                        stringBuilder.append(" and ");
                    }
                    stringBuilder.append("   tpd.nProductTransacType in (");
                    stringBuilder.append(transacTypeIds.get(i));
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(transacTypeIds.get(i));
                }
                if (i == transacTypeIds.size() - 1) {
                    stringBuilder.append(")");
                }
            }

            stringBuilder.append(end);
        }
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String keyword, int pageNumber, int pageSize) {
        // Product search is passed to the selector unchanged.
        return dataQuery.queryProducts(keyword, pageNumber, pageSize);
    }

    @Override
    public
    @NonNull
    String getTitle() {
        return context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_mail_title_check_change);
    }

    /**
     * Returns the result of export, or the exception message if any step throws.
     */
    @Override
    public
    @Nullable
    String exportReport(ArrayList<HashMap<String, String>> data, long startTime, long endTime,
                        long userId, long[] productIds, PayTypeEntity payMode, String payType,
                        String statisticsName) {
        String errorMessage;
        try {
            setExportFileName(startTime, endTime, context.getString(R.string.pos_report_export_filename_check));
            ReportInitValueEntity.Builder builder = new ReportInitValueEntity.Builder(startTime, endTime);
            builder.withUserID(userId);
            builder.withProductIDs(productIds);
            builder.withPayMode(payMode);
            builder.withPaySales(paySales);
            builder.withCheckReasonIDs(checkReasonIds);
            // This replaces the stored range and statements, so the report keeps the export
            // parameters afterwards. The reason filter comes from the field rather than from an
            // argument.
            setReportInitValue(builder.build());
            // Rows are reloaded from the rebuilt statements rather than taken from the data
            // argument.
            ArrayList<HashMap<String, String>> exportData = getAllReportData();

            ArrayList<ExportSheet.Entry> criterias = new ArrayList<>();
            /**
             * 筛选 查询时间：
             */
            criterias.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_time), formatTimeRange(startTime, endTime)));
            // The second criterion shows the payType text under the user label.
            criterias.add(new ExportSheet.Entry(context.getString(R.string.pos_report_export_screen_user), payType));


            /**
             * 报表
             */
            ArrayList<ExportSheet.Entry> summary = new ArrayList<ExportSheet.Entry>();

            /**
             *  字段信息设定
             */

            ArrayList<String> exportTitles = new ArrayList<>();
            exportTitles.add(exportTimeLabel);
            exportTitles.add(exportProductLabel);
            exportTitles.add(barcodeLabel);

            exportTitles.add(colorLabel);
            exportTitles.add(tagSizeLabel);
            exportTitles.add(originalStockLabel);
            exportTitles.add(productQtyLabel);
            exportTitles.add(exportReasonLabel);
            exportTitles.add(exportUserLabel);

            // Copied into an array because ExportSheet takes its columns as String[].
            String[] columns = new String[exportTitles.size()];
            exportTitles.toArray(columns);

            // The summary list is empty, so the sheet carries no summary entries.
            ExportSheet sheet = new ExportSheet(
                    context.getString(R.string.pos_report_export_filename_check),
                    context.getString(com.ixsalia.rhodolite.R.string.pos_report_export_title_transaction),
                    criterias,
                    summary,
                    exportData,
                    null,
                    columns);

            errorMessage = export(sheet);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Sets the reason filter used by the next setReportInitValue or exportReport; statements
     * already built are not changed.
     */
    public void setCheckReasonIds(String[] checkReasonIds) {
        this.checkReasonIds = checkReasonIds;
    }
}
