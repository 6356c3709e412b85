/*
 * Shows a replenishment report as a list of transaction rows under a header of summed totals, with
 * the data supplied by a TransactionReport2 model. onCreate builds the header and adapter, applies
 * any filter passed in the launching intent, then calls showData. showData clears the totals and
 * the list and starts a LoadDataThread. After rows are set, afterSetData asks for the top sums,
 * which reach setTopSum through handler message 30. Tapping a non-group row opens
 * ReplenishmentDetails for that order, while export uses its own model instance and closes it
 * afterwards.
 */
package com.ixsalia.report.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.replenishment.TransactionReport2;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ReplenishmentReport extends ReportRoot{

    /**
     * Passed to the model as its source filter each time setOtherParameterForModel runs.
     */
    private String orderSource;
    /**
     * The sum_l container inside the inflated header; it is made invisible while no totals are
     * known.
     */
    private View sum_view;
    private TextView sum_qty;
    private TextView sum_profit;
    private TextView sum_profit_percentage;
    private TextView sum_amount;
    private View sumExtraCouponL;
    private TextView sumExtraCouponTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleTextViewHideRightView(R.string.pos_report_export_title_replenishment);
        setFilterDate(3, false);
        // Must run before showData, because setTopSum touches the header views that this call
        // looks up.
        setListView();
        setOnClickListenerByShowType(null, null,0);
        setFilterOther(3);

        // An optional intent extra presets the date range and guide user; they are written before
        // showData so the first load already uses them.
        EmployeeCommissionReportEntity entity = (EmployeeCommissionReportEntity) getIntent().getSerializableExtra("REPORT_INIT_VALUE_ENTITY");
        if(entity!=null&&entity.getFilter()!=null){
            dates[0] = entity.getFilter().getStart();
            dates[1] = entity.getFilter().getEnd();
            onChangeFilterGuideUser(entity.getFilter().getGuideUserID());
        }
        showData();

    }

    @Override
    protected void setHanderOther(Message msg) {
        // 30: top sum query result
        if (msg.what == 30){
            // msg.obj must be a double array or null; null hides the totals block.
            setTopSum((double[]) msg.obj);
        }
    }

    @Override
    protected void setTopSum(double[] total) {
        if(total==null){
            sum_view.setVisibility(View.INVISIBLE);
        }else{
            sum_view.setVisibility(View.VISIBLE);
            double extraCoupon=total[3];
            if(extraCoupon!=0){
                sumExtraCouponL.setVisibility(View.VISIBLE);
                sumExtraCouponTextview.setText(ToastUtil.formatNumber(this, Double.valueOf(extraCoupon),true));
            }else{
                sumExtraCouponL.setVisibility(View.GONE);
            }
            // Quantity is formatted with the flag false, while the money values pass true.
            sum_qty.setText(ToastUtil.formatNumber(this, Double.valueOf(total[2]), false));
            sum_amount.setText(ToastUtil.formatNumber(this, Double.valueOf(total[1]),true));
            sum_profit.setText(ToastUtil.formatNumber(this, Double.valueOf(total[0]),true));
        }
        ToastUtil.log("这里是设置总金额:" + Arrays.toString(total));
    }

    @NonNull
    @Override
    protected ReportModel2 getModel() {
        // Each call builds a new model bound to this activity.
        return new TransactionReport2(this);
    }

    @Override
    protected void setOtherParameterForModel(ReportModel2 reportModel2) {
        super.setOtherParameterForModel(reportModel2);
        // The cast holds only while the model passed in is a TransactionReport2, as getModel
        // returns.
        TransactionReport2 transactionReport= (TransactionReport2) reportModel2;
        transactionReport.setSourceFilter(orderSource);
    }

    @Override
    protected String generatedExportData() {
        // Export uses a separate model instance, and the data is produced before close, while the
        // file name is still set on the shared reportModel.
        TransactionReport2 transactionReport=new TransactionReport2(this);
        String generatedExportData = transactionReport.exportReport(null,dates[0], dates[1], nUserID,productIDs,
                payTypeEntity,getFilterUserName(),getFilterProductName());
        reportModel.setExportFileName(dates[0],dates[1], getString(R.string.pos_report_export_title_replenishment));
        transactionReport.close();
        return generatedExportData;
    }

    @Override
    protected ArrayList<HashMap<String, String>> getPrintData() {
        return null;
    }

    @Override
    protected void setPrint() {
        // Printing is set up only when the is_taxOpen boolean resource is true; otherwise this
        // does nothing.
        if(getResources().getBoolean(com.ixsalia.db.R.bool.is_taxOpen)){
            super.setPrint();
        }
    }


    private void setListView() {
        // The header is inflated without a parent and added before the adapter is set, which older
        // ListView versions require.
        View sumView = View.inflate(this, R.layout.pos_replenishment_report_header, null);
        sum_view=sumView.findViewById(R.id.sum_l);
        sum_qty=(TextView)sum_view.findViewById(R.id.sum_qty);
        sum_profit=(TextView)sum_view.findViewById(R.id.sum_profit);
        sum_profit_percentage=(TextView)sum_view.findViewById(R.id.sum_profit_percentage);
        sum_amount=(TextView)sum_view.findViewById(R.id.sum_amount);
        sumExtraCouponL=sum_view.findViewById(R.id.extra_coupon_l);
        sumExtraCouponTextview=(TextView)sum_view.findViewById(R.id.extra_coupon);
        listView.addHeaderView(sumView);
        // The adapter starts with an empty list and is filled later by the load.
        listView.setAdapter(new ReplenishmentAdapter(new ArrayList<>()));
        listView.setEmptyView(findViewById(com.ixsalia.takeaway.R.id.no_data));
    }

    /**
     * Binds the time, product and amount labels of each row map to three views and adds row-state
     * handling on top.
     */
    private class ReplenishmentAdapter extends ReportAdapter {
        public ReplenishmentAdapter(ArrayList<HashMap<String, String>> data) {
            super(data, R.layout.pos_report_replenishment_item,
                    new String[]{TransactionReport2.exportTimeLabel, TransactionReport2.exportProductLabel, TransactionReport2.exportAmountLabel},
                    new int[]{androidx.media.R.id.time,R.id.products,R.id.amount});
        }

        @Override
        public ReportViewHolder createViewHolder(View view) {
            View lineView = view.findViewById(com.ixsalia.db.R.id.line);
            View weixinView = view.findViewById(R.id.weixin);
            TextView childCountView = (TextView) view.findViewById(R.id.childCount);
            TextView amountHintView = (TextView) view.findViewById(R.id.amount_hint);
            // The amount hint text is set once, when the row view is created, not on each bind.
            amountHintView.setText(String.format("%s:", getString(R.string.ui_201406_stream_report_sum_pay)));
            return new ViewHolder(lineView, weixinView, childCountView, amountHintView);
        }

        @Override
        public void bindViewHolder(ReportViewHolder holder, View rootView, HashMap<String, String> hm, int position) {
            // Rows with hideLine lose the divider, and of those only isGroup rows are disabled;
            // e.g. a map with both keys gives a disabled row showing its child count, while
            // hideLine alone leaves the row enabled with the count hidden.
            if (hm.containsKey("hideLine")){
                ((ViewHolder) holder).lineView.setVisibility(View.GONE);
                rootView.setEnabled(!hm.containsKey("isGroup"));
            } else {
                ((ViewHolder) holder).lineView.setVisibility(View.VISIBLE);
                rootView.setEnabled(true);
            }
            if (rootView.isEnabled()){
                ((ViewHolder) holder).childCountView.setVisibility(View.GONE);
                ((ViewHolder) holder).amountHintView.setVisibility(View.GONE);
            } else {
                ((ViewHolder) holder).childCountView.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).amountHintView.setVisibility(View.VISIBLE);
                // The discount form of the text also shows preferentialAmount next to the child
                // count.
                if(ToastUtil.isShowDiscount()){
                    ((ViewHolder) holder).childCountView.setText(getString(R.string.pos_report_transaction_child_count_discount, ToastUtil.formatNumber(null, hm.get("childCount"), false), hm.get("preferentialAmount")));
                } else {
                    ((ViewHolder) holder).childCountView.setText(getString(R.string.pos_report_transaction_child_count, ToastUtil.formatNumber(null, hm.get("childCount"), false)));
                }
            }
            ((ViewHolder) holder).weixinView.setVisibility("1".equals(hm.get("sourceCode")) ? View.VISIBLE : View.GONE);
            ((ViewHolder) holder).lineView.setTag(hm);
        }

        /**
         * Holds the per-row views, and lineView's tag carries the bound row map for onClickItem.
         */
        class ViewHolder extends ReportViewHolder {
            View lineView;
            View weixinView;
            TextView childCountView;
            TextView amountHintView;

            public ViewHolder(View lineView, View weixinView, TextView childCountView, TextView amountHintView) {
                this.lineView = lineView;
                this.weixinView = weixinView;
                this.childCountView = childCountView;
                this.amountHintView = amountHintView;
            }
        }
    }

    @Override
    protected void showData() {
        ToastUtil.log("这里是showData()");
        // Clears the data-changed flag, since this load picks up the current data.
        if(getIxsaliaPreferenceManager().isDataChanged()){
            getIxsaliaPreferenceManager().setDataChanged(false);
        }
        // Drops the sum thread name and any queued message 30 before hiding the header, so totals
        // from an earlier query are not applied to this one.
        getSumValueThreadName = null;
        handler.removeMessages(30);
        setTopSum(null);
        this.clearData();
        setListViewScrllListener(true);
        // The load thread starts inside the callback without checking the isNetWork value.
        checkNetWork(true, isNetWork -> {
            LoadDataThread loadDataThread = new LoadDataThread(true);
            loadDataThread.prepare();
            loadDataThread.start();
        });

    }

    @Override
    protected void onClickItem(View view) {
        // The row view's tag is its ViewHolder, and that holder's lineView tag is the map set in
        // bindViewHolder.
        HashMap hm = (HashMap) ((ReplenishmentAdapter.ViewHolder) view.getTag()).lineView.getTag();
        ToastUtil.log("hm:" + hm);

        // Group rows are disabled in bindViewHolder, and they are also skipped here.
        if (hm.containsKey("isGroup")) {
            return;
        }
        ToastUtil.log("record:" + hm);
        String strAmount = ((String) hm.get(TransactionReport2.exportAmountLabel));
        // Commas and the cached token are stripped before parsing; e.g. "1,250.00" becomes 1250.0,
        // and any other non-numeric text makes parseDouble throw.
        strAmount = strAmount.replace(",", "").replace(RootApplication.getCachedToken(), "");
        double amount = Double.parseDouble(strAmount);
        String orderNo = ((String) hm.get("orderNo"));
        if (amount < 0 && !orderNo.startsWith("XSTH")) {
        }
        // Opens the detail screen with the order number and time from the row map.
        ReplenishmentDetails.start(this, orderNo, ((String) hm.get("orderTime")));
    }

    @Override
    protected void addStatistics(HashMap<String, String> hashMap) {
        // Each flag is "1" when that filter is active and "0" otherwise; e.g. an empty productIDs
        // array gives "0".
        hashMap.put("hasUser",nUserID > 0 ? "1":"0");
        hashMap.put("hasProduct",productIDs != null && productIDs.length > 0 ? "1":"0");
    }

    @Override
    protected boolean hasClickListenerOfListViewItem() {
        // Returning true makes the base class route item taps to onClickItem.
        return true;
    }

    @Override
    protected void afterSetData(boolean isSync, ArrayList<HashMap<String, String>> records,
                                int totalSize) {
        // The base handling runs first, then the totals are requested with the same arguments.
        super.afterSetData(isSync, records, totalSize);
        queryTopSum(isSync, records, totalSize);
    }

}
