/*
 * Cash summary report screen: a header of three totals above a grid of per-payment items, both
 * filled from a CashSummaryDetail model. showData turns the current filters into a
 * ReportInitValueEntity and hands loading to the model. The model reports back through
 * onLoadCashSummaryDetail, which sorts the items, fills the adapter and updates the header through
 * setTopSum. getPrintBuilder turns the same model and filter state into receipt lines. A title-bar
 * "one click detection" button runs an online-pay check through OnlinePayPresenter under a
 * blocking dialog, and showAllDatas reloads the report one second later. The model field is only
 * set by getModel, and onDestroy, export, print, show-type switching and the load path all
 * dereference it.
 */
package com.ixsalia.report.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.auth.CashSummaryPrintData;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.milestone.HintPopup;
import com.ixsalia.print.usage.PrintUsageHelper;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.report.models.CashSummaryItem;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryDetail;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryListener;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryLoader;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryOrderEntity;
import com.ixsalia.report.onlinepay.LoadingView;
import com.ixsalia.report.onlinepay.OnlinePayPresenter;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.common.AmountFormatUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收银汇总单
 */
public class CashSummaryActivity extends ReportRoot implements CashSummaryListener, LoadingView {
    private TextView mSumAmountSubLabel;
    /**
     * Anchor view for the hint popup; assigned in setShowTypeHint, so showPasswordHint relies on
     * that having run first.
     */
    private View ivReport_hint;
    /**
     * Header inflated in setListView; besides being shown or hidden by setTopSum, it is the view
     * used to post the delayed reload in showAllDatas.
     */
    private View sum_view;
    private TextView mTurnoverLabel;
    private TextView mSumQtyLabel;
    private TextView mSumAmountLabel;
    private TextView sum_amount;
    private TextView turnover;
    private TextView sum_qty;
    /**
     * Row containers whose visibility setTopSum switches per cashier type; sum_profit_l is hidden
     * once in setListView and never shown again here.
     */
    private View sum_amount_l;
    private View turnover_l;
    private View sum_qty_l;
    private View sum_profit_l;
    private OnlinePayPresenter mPresenter;
    /**
     * Assigned only in getModel, which replaces it with a new instance on each call.
     */
    private CashSummaryDetail model;

    private CashSummaryAdapter adapter;
    /**
     * Null whenever no dialog is showing; hideProgress clears it so the next showProgress builds a
     * new dialog.
     */
    private WaitingDialog mWaitingDialog = null;

    @Override
    public void loadCashSummary() {
        CashSummaryLoader.load(this);
    }

    /**
     * 打印内容添加具体记录
     */
    private void addItemListToBuilder(List<CashSummaryItem> itemList, final PrintContent.PrintContentBuilder pb, int[] content_length) {
        // The seat and alignment arguments are fixed here; only the item list and the column
        // widths chosen from paper width vary between calls.
        addOrderItemListToBuilder(itemList, pb, content_length, new int[]{0, 2}, 0);
    }

    /**
     * For each item, prints one row of name and formatted total, then up to four indented
     * sub-rows. Example: amount "100", saleAmount 80, returnAmount 5 and other amounts 0 give
     * three rows: name/100, sale/80 and cash return/-5.
     */
    private void addOrderItemListToBuilder(List<CashSummaryItem> itemList, final PrintContent.PrintContentBuilder pb, int[] content_length, int[] seat, int aglin) {
        for (CashSummaryItem cashSummaryItem : itemList) {
            // 每一条记录

            // 一行两列[名称, 总金额]
            PrintTableUtil.addRow(pb, content_length, seat,
                    new String[]{
                            cashSummaryItem.name,
                            CommonUtil.formatAmount(cashSummaryItem.amount)}, aglin);
            // 一行两列[现金售卖, 现金售卖金额]
            if (cashSummaryItem.saleAmount != 0) {
                // Sub-rows are indented by two spaces and skipped when their amount is exactly
                // zero.
                PrintTableUtil.addRow(pb, content_length, seat,
                        new String[]{
                                "  " + getString(com.ixsalia.rhodolite.R.string.pos_report_cashsummary_sale),
                                CommonUtil.formatAmount("" + cashSummaryItem.saleAmount)}, aglin);
            }

            // 一行两列[现金退货, -现金退货金额]
            if (cashSummaryItem.returnAmount != 0) {
                // The minus sign is added as text, so the row shows the stored return amount with
                // a leading minus.
                PrintTableUtil.addRow(pb, content_length, seat,
                        new String[]{
                                "  " + getString(com.ixsalia.rhodolite.R.string.pos_report_cashsummary_cash_amount_return),
                                "-" + CommonUtil.formatAmount("" + cashSummaryItem.returnAmount)}, aglin);
            }

            // 一行两列[充值, 充值金额]
            if (cashSummaryItem.chargeAmount != 0) {
                PrintTableUtil.addRow(pb, content_length, seat,
                        new String[]{
                                "  " + getString(com.ixsalia.db.R.string.charge),
                                CommonUtil.formatAmount("" + cashSummaryItem.chargeAmount)}, aglin);
            }

            // 一行两列[退会员卡费, 退会员卡费金额]
            if (cashSummaryItem.cardReturnAmount != 0) {
                PrintTableUtil.addRow(pb, content_length, seat,
                        new String[]{
                                "  " + getString(com.ixsalia.meituan.R.string.pos_member_card_return_type),
                                CommonUtil.formatAmount("" + cashSummaryItem.cardReturnAmount)}, aglin);
            }
        }
    }

    /**
     * The list must be non-null, because isEmpty is called on it; an empty list hides printing,
     * and any item enables it.
     */
    private void setDataToAdapter(ArrayList<CashSummaryItem> arrayList) {
        adapter.setData(arrayList);
        setPrintVisibility(!arrayList.isEmpty());
    }

    /**
     * 设置列表界面
     */
    private void setListView() {
        // Builds the right-hand content: a header with quantity, count and amount rows, then a
        // payment grid backed by a new CashSummaryAdapter. The inherited body view is hidden, so
        // all report content lives in the custom view.
        ViewGroup rightCustomizeView = getRightCustomizeView();

        sum_view = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_report_header, null);

        sum_qty_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty_l);
        sum_qty = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty);
        mSumQtyLabel = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty_lab);
        mSumQtyLabel.setText(com.ixsalia.rhodolite.R.string.pos_report_cashsummary_head_qty);

        sum_profit_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_profit_l);
        sum_profit_l.setVisibility(View.GONE);

        turnover_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_count_l);
        turnover = (TextView) turnover_l.findViewById(com.ixsalia.rhodolite.R.id.sum_count);
        mTurnoverLabel = (TextView) turnover_l.findViewById(com.ixsalia.rhodolite.R.id.sum_count_lab);
        mTurnoverLabel.setText(com.ixsalia.rhodolite.R.string.Pos_list_print_count);

        sum_amount_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_amount_l);
        sum_amount = (TextView) sum_amount_l.findViewById(com.ixsalia.rhodolite.R.id.sum_amount);
        mSumAmountLabel = (TextView) sum_amount_l.findViewById(com.ixsalia.rhodolite.R.id.sum_amount_lab);
        mSumAmountSubLabel = (TextView) sum_amount_l.findViewById(com.ixsalia.rhodolite.R.id.sum_amount_sub_lab);
        // Initial labels only; setTopSum rewrites labels and sub-label visibility each time totals
        // arrive.
        mSumAmountSubLabel.setVisibility(View.VISIBLE);

        mSumAmountLabel.setText(com.ixsalia.db.R.string.consumption_income);

        mSumAmountSubLabel.setText(getString(com.ixsalia.db.R.string.consumption_income_include_member_card));

        rightCustomizeView.addView(sum_view);

        final View cashSummaryView = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_report_cash_summary, null);

        GridView gridview_payment = (GridView) cashSummaryView.findViewById(com.ixsalia.rhodolite.R.id.gridview_payment);
        adapter = new CashSummaryAdapter(this, gridview_payment);
        gridview_payment.setAdapter(adapter);
        // The empty view is shown by the GridView whenever the adapter has no items.
        gridview_payment.setEmptyView(findViewById(com.ixsalia.takeaway.R.id.no_data));

        rightCustomizeView.addView(cashSummaryView);

        findViewById(com.ixsalia.db.R.id.body).setVisibility(View.GONE);
    }

    /**
     * Opens the non-cancelable waiting dialog before querying, so it stays up until hideProgress
     * runs, for example from the delayed reload in showAllDatas. The time range comes from the
     * model's begin and end times, so it follows the last filters applied to the model.
     */
    private void setupListViewItem() {
        showProgress();
        mPresenter.setTimeRange(new long[]{model.getBeginTime(), model.getEndTime()});
        List<Map<String, String>> queryReportRows = mPresenter.queryReportRows();
        mPresenter.checkOnlinePayOrders(queryReportRows, StringUtil.parseIntOrZero("0"));
    }

    /**
     * The format string has six %s slots across two lines, and the text and colour arrays each
     * hold six entries in the same order. The second entry of each line uses the red colour and
     * the rest use the main black. The three arrays must stay the same length as the placeholders.
     */
    private void showPasswordHint() {
        final HintPopup hintPopup = new HintPopup(this,
                HtmlFormatter.format("%s%s%s<br>%s%s%s",
                        new String[]{
                                getString(com.ixsalia.rhodolite.R.string.turnover_statistics_popup_tip),
                                getString(com.ixsalia.rhodolite.R.string.turnover_statistics_popup_important),
                                getString(com.ixsalia.rhodolite.R.string.turnover_statistics_popup_content),
                                getString(com.ixsalia.rhodolite.R.string.total_statistics_popup_tip),
                                getString(com.ixsalia.rhodolite.R.string.total_statistics_popup_important),
                                getString(com.ixsalia.rhodolite.R.string.total_statistics_popup_content)
                        },
                        new HtmlFormatter.ColorSpanSpec[]{
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.red_color_10500)),
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.red_color_10500)),
                                HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black))
                        }
                ),
                150, 650, com.ixsalia.rhodolite.R.drawable.hint_popup_backgroundup);

        // Drops the popup below the hint icon, shifted left by 40dp converted to pixels for this
        // screen.
        hintPopup.showAsDropDown(ivReport_hint, -DensityUtil.instance.dp2px(this, 40.0F), 0);

    }


    /**
     * Export rows come from whatever the adapter currently holds, so they follow the current show
     * type and filters.
     */
    @Override
    protected ArrayList<HashMap<String, String>> getExportData() {
        return model.buildExportData(adapter.getData());
    }

    /**
     * Each call creates a new CashSummaryDetail, registers this activity as its listener and
     * stores it in model, replacing any earlier instance.
     */
    @NonNull
    @Override
    protected ReportModel2 getModel() {
        model = new CashSummaryDetail(this, false);
        model.setListener(this);
        return model;
    }

    /**
     * Collects filter values and model totals into a CashSummaryPrintData, then writes receipt
     * lines. The lines are the shop name and report title, time range and filters, receiving items
     * with a total, sales by order source (skipped for charge-only queries), and member amounts.
     * The lines go through a PrintUsageHelper that wraps the returned builder.
     */
    @Override
    protected PrintContent.PrintContentBuilder getPrintBuilder() {
        final String userName;
        // A positive user ID prints that operator's name, looked up through a DAO that is closed
        // right after; zero or negative prints the "all users" label.
        if (nUserID > 0) {
            final GuiderUserDao guiderUserDao = new GuiderUserDao(RootApplication.getInstance());
            // 操作人pos机操作员
            userName = guiderUserDao.getUserName("" + nUserID);
            guiderUserDao.close();
        } else {
            // 操作人pos机操作员
            userName = getString(com.ixsalia.vip.R.string.pos_all_user);
        }
        // The order type ID is passed only when an order type entity exists with ID zero or above;
        // otherwise it is an empty string, as in showData.
        final CashSummaryPrintData printData = new CashSummaryPrintData(
                new CashSummaryPrintData.ReportQueryParams(
                        dates[0],
                        dates[1],
                        nUserID,
                        userName,
                        0.0,
                        0.0,
                        null,
                        "" + clientType.getValue(),
                        "" + cashierType.getValue(),
                        mOrderTypeEntity != null && mOrderTypeEntity.getOrderId() >= 0 ? "" + mOrderTypeEntity.getOrderId() : ""
                ),
                new CashSummaryPrintData.OrderSection(
                        getString(com.ixsalia.db.R.string.sale_notes),
                        model.orderSourceSumMap,
                        (int) model.getSaleQuantity(),
                        (int) model.getSaleOrderCount(),
                        model.getSaleAmount()
                ),
                new CashSummaryPrintData.ItemSection(getString(com.ixsalia.db.R.string.receiving_notes), model.getReceivingItems(), cashierType.getValue() == 0),
                new CashSummaryPrintData.PaymentSection(
                        getString(com.ixsalia.db.R.string.member_notes),
                        new ArrayList<Pair<String, Double>>(){{
                            // Member rows print in this fixed order; the fourth row is always
                            // zero.
                            add(new Pair<>(getString(com.ixsalia.vip.R.string.vip_sms_charge), model.getMemberChargeAmount()));
                            add(new Pair<>(getString(com.ixsalia.vip.R.string.member_charge_gift_amount), model.getMemberChargeGiftAmount()));
                            add(new Pair<>(getString(com.ixsalia.vip.R.string.member_consumption_amount), model.getMemberConsumptionAmount()));
                            add(new Pair<>(getString(com.ixsalia.meituan.R.string.pos_vip_change_amount_title), (double) 0));
                            add(new Pair<>(RootApplication.getInstance().getString(com.ixsalia.eleme.R.string.pos_member_return_print_title), model.getMemberReturnAmount()));
                        }}
                )
        );
        PrintContent.PrintContentBuilder pb = new PrintContent.PrintContentBuilder();

        // Paper width drives all column layouts below.
        int paper_width = ReceiptPrintModel.getInstance(RootApplication.getInstance()).getPaperWidth();

        PrintUsageHelper printUsageHelper = new PrintUsageHelper(pb);
        printUsageHelper.setWidth(paper_width);
        final RootApplication application = RootApplication.getInstance();

        {
            // The store is closed as soon as the shop name has been read.
            ShopDataStore shopDataStore = new ShopDataStore(application);
            printUsageHelper.printTitle(shopDataStore.getShopInfo().shopName);
            shopDataStore.close();
        }
        printUsageHelper.printTitle(getString(com.ixsalia.rhodolite.R.string.pos_report_cashsummary));
        printUsageHelper.printDivider('-');

        // Both times are formatted with the same pattern string from resources.
        Time time = new Time();
        time.set(printData.getQueryParams().beginTime);
        String beginDateStr = time.format(getString(com.ixsalia.db.R.string.pos_pos_SimpleDF));
        time.set(printData.getQueryParams().endTime);
        String endDateStr = time.format(getString(com.ixsalia.db.R.string.pos_pos_SimpleDF));
        // Label and value columns for the header rows, 12 plus 20 characters.
        printUsageHelper.setColumnWidths(new int[]{12, 20});
        printUsageHelper.printRow(getString(com.ixsalia.db.R.string.pos_print_time_begin),
                beginDateStr);
        printUsageHelper.printRow(getString(com.ixsalia.db.R.string.pos_print_time_end),
                endDateStr);

        // 查询条件描述
        printUsageHelper.printRow(getString(com.ixsalia.db.R.string.charge_or_consume) + ":",
                printData.getQueryParams().getChargeOrConsumeDesc());

        printUsageHelper.printRow(getString(com.ixsalia.db.R.string.pos_report_transaction_export_user) + ":"   // 操作员
                , printData.getQueryParams().userName);


        printUsageHelper.printDivider('-');
        // 收款
        printUsageHelper.printTitle(printData.getItemSection().getTitle());

        printUsageHelper.printDivider('-');

        // A width of 58 selects 17 plus 15 characters (32 in total); any other width selects 25
        // plus 23 (48).
        int[] content_length = paper_width == 58 ? new int[]{17, 15} : new int[]{25, 23};

        // 具体记录
        addItemListToBuilder(printData.getItemSection().getItems(), pb, content_length);

        printUsageHelper.printDivider('-');

        // 对左边右边长度划分
        printUsageHelper.setAlign(3);
        // 总计
        printUsageHelper.setColumnWidths(new int[]{15, 17});
        // The total is read straight from the model, not from printData.
        printUsageHelper.printRow(getString(com.ixsalia.db.R.string.total_receipts),
                AmountFormatUtil.instance.format(model.getTotalReceipts(), true, false));

        // Restores the paper-width columns after the wider total row, then adds three blank lines
        // as spacing between sections.
        printUsageHelper.setColumnWidths(content_length);
        for (int i = 0; i < 3; i++)
            printUsageHelper.printLine("");

        // 销售笔记
        if (!printData.getQueryParams().isChargeOnly()) {
            // The order-source map is a HashMap, so its rows print in no guaranteed order.
            printUsageHelper.printTitle(printData.getOrderSection().getTitle());
            printUsageHelper.printDivider('-');
            // 对左边右边长度划分
            printUsageHelper.setAlign(0);
            printUsageHelper.setColumnWidths(content_length);
            // 各订单来源对应的金额记录
            final HashMap<Integer, CashSummaryOrderEntity> orderSourceTagSumAmountMap = printData.getOrderSection().getOrderSourceMap();
            for (Map.Entry<Integer, CashSummaryOrderEntity> entry : orderSourceTagSumAmountMap.entrySet()) {
                final CashSummaryOrderEntity cashSummaryOrderEntity = entry.getValue();
                printUsageHelper.printRow(
                        cashSummaryOrderEntity.getOrderSourceName(),
                        AmountFormatUtil.instance.format(cashSummaryOrderEntity.getOrderSourceSumAmount(), true, false)
                );
            }
            printUsageHelper.printDivider('-');
            // 总计
            printUsageHelper.setAlign(3);
            printUsageHelper.setColumnWidths(content_length);
            // Quantity and order count use the false currency flag; sales and discount use true
            // like the other money rows.
            printUsageHelper.printRow(getString(com.ixsalia.db.R.string.pos_print_qty_sum),
                    AmountFormatUtil.instance.format(printData.getOrderSection().getQtySum(), false, false));
            printUsageHelper.printRow(getString(com.ixsalia.db.R.string.sale_orders),
                    AmountFormatUtil.instance.format(printData.getOrderSection().getOrderCount(), false, false));
            printUsageHelper.printRow(getString(com.ixsalia.db.R.string.total_sales),
                    AmountFormatUtil.instance.format(printData.getOrderSection().getTotalSales(), true, false));
            printUsageHelper.printDivider('-');
            printUsageHelper.printRow(getString(com.ixsalia.db.R.string.total_discount),
                    AmountFormatUtil.instance.format(printData.getOrderSection().getTotalDiscount(), true, false));
            for (int i = 0; i < 3; i++)
                printUsageHelper.printLine("");
        }

        // 会员概述
        printUsageHelper.printTitle(printData.getPaymentSection().getTitle());
        printUsageHelper.printDivider('-');
        final List<Pair<String, Double>> memberSumAmountList = printData.getPaymentSection().getAmounts();
        printUsageHelper.setAlign(0);
        printUsageHelper.setColumnWidths(content_length);
        // Each pair prints as label and formatted amount using the paper-width columns set just
        // above.
        for (Pair<String, Double> stringDoubleEntry : memberSumAmountList) {
            printUsageHelper.printRow(stringDoubleEntry.first, AmountFormatUtil.instance.format(stringDoubleEntry.second, true, false));
        }
        // The trailing blank lines go straight into the builder that the helper has been writing
        // into, which is the object returned.
        for (int i = 0; i < 3; i++)
            pb.addLine("");
        return pb;
    }

    /**
     * Guarded by the null check, so calling it when no dialog is open, or twice, does nothing
     * more.
     */
    @Override
    public void hideProgress() {
        if (null != mWaitingDialog) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * Switches the model's show type, then reuses items the model has cached; if it has none, a
     * full reload through showData follows.
     */
    @Override
    protected void onChangeShowType() {
        model.setShowType(getCurrentShowTypeCode());
        final ArrayList<CashSummaryItem> cashSummaryItems = model.getCachedItems();
        if (cashSummaryItems == null)
            showData();
        else
            setDataToAdapter(cashSummaryItems);
    }

    /**
     * setListView runs right after super.onCreate, so the header and adapter exist before the
     * filters, presenter and show-type buttons are set up. The show-type buttons map turnover to
     * code 1 and amount to code 2, with 1 selected at start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListView();

        this.setTitleTextViewHideRightView(com.ixsalia.rhodolite.R.string.pos_report_cashsummary);
        setCashierTypes(0);
        setFilterDate(0, true);

        mPresenter = new OnlinePayPresenter(this, this);
        mPresenter.onReset();
        setFilterOther(1);

        setOnClickListenerByShowType(
                new String[]{
                        getString(com.ixsalia.rhodolite.R.string.pos_shift_turnover),
                        getString(com.ixsalia.db.R.string.pos_report_cashsummary_head_amount)
                },
                new int[]{
                        1,
                        2
                },
                1
        );
        setOneClickDetection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needs getModel to have run, since model is dereferenced without a check.
        model.clearData();
    }

    /**
     * Null items leave the adapter as it was, but the header totals are still applied and the
     * first-load placeholder is hidden.
     */
    @Override
    public void onLoadCashSummaryDetail(ArrayList<CashSummaryItem> cashSummaryItems, double[] tempSumCount, CashSummaryDetail model) {
        if (cashSummaryItems != null) {
            // 对获取的付款方式列表进行排序
            Collections.sort(cashSummaryItems,((item1, item2)-> item1.sortIndex - item2.sortIndex));

            setDataToAdapter(cashSummaryItems);
        }
        setTopSum(tempSumCount);

        // 启动页面提示
        first_load.setVisibility(View.GONE);
    }

    /**
     * View.inflate with a parent attaches the new layout to it, so the last child of the title
     * area is the button just added. Its icon and text are then replaced to turn the print button
     * into a detection button.
     */
    protected void setOneClickDetection() {
        ViewGroup titleRightCustomize = getTitleRightCustomize();
        View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_report_print_button_alone, titleRightCustomize);
        final View mTurnoverDetection = titleRightCustomize.getChildAt(titleRightCustomize.getChildCount() - 1).findViewById(com.ixsalia.rhodolite.R.id.print_button);
        TextView print_text = (TextView) mTurnoverDetection.findViewById(com.ixsalia.rhodolite.R.id.print_text);
        mTurnoverDetection.findViewById(com.ixsalia.rhodolite.R.id.v_icon).setBackgroundResource(com.ixsalia.db.R.drawable.question_tip);
        print_text.setText(com.ixsalia.rhodolite.R.string.one_click_detection);
        // Each click is tracked before the online-pay check starts.
        mTurnoverDetection.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            setupListViewItem();
        });
    }

    @Override
    protected void setHanderOther(Message message) {

    }

    /**
     * Stores the icon used as the popup anchor and opens the hint popup when its row is tapped.
     */
    @Override
    protected void setShowTypeHint(View view) {
        View llReport_hint = view.findViewById(com.ixsalia.db.R.id.llReport_hint);
        ivReport_hint = llReport_hint.findViewById(com.ixsalia.db.R.id.ivReport_hint);
        llReport_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showPasswordHint();
            }
        });
    }

    /**
     * A null array hides the header and statistic type selector. Otherwise indexes 0, 1 and 2 fill
     * quantity, count and amount, so the array needs at least three entries. Example: cashier type
     * 0 with client type 2 hides the count row, labels the amount "consumption income+charge" and
     * shows the member-card-excluded sub-label.
     */
    @Override
    protected void setTopSum(double[] tempSumCount) {
        if (tempSumCount == null) {
            sum_view.setVisibility(View.GONE);
            setStatisticTypeVisibility(false);
        } else {
            sum_view.setVisibility(View.VISIBLE);

            sum_qty.setText(AmountFormatUtil.instance.formatNumber(tempSumCount[0]));
            turnover.setText(AmountFormatUtil.instance.formatNumber(tempSumCount[1]));
            sum_amount.setText(AmountFormatUtil.instance.formatNumber(tempSumCount[2]));

            if (cashierType.getValue() == 0) {
                //所有类型的收银员
                turnover_l.setVisibility(View.GONE);
                sum_amount_l.setVisibility(View.VISIBLE);
                sum_qty_l.setVisibility(View.VISIBLE);
                mSumAmountLabel.setText(getString(com.ixsalia.db.R.string.consumption_income) +
                        "+" + getString(com.ixsalia.db.R.string.charge));
                mSumQtyLabel.setText(com.ixsalia.rhodolite.R.string.pos_report_cashsummary_head_qty);

                mSumAmountSubLabel.setVisibility(View.VISIBLE);
                // Client type 1 shows the member-card-included sub-label; every other value shows
                // the excluded one.
                if (clientType.getValue() == 1) {
                    mSumAmountSubLabel.setText(getString(com.ixsalia.db.R.string.consumption_income_include_member_card));
                } else if (clientType.getValue() == 2) {
                    mSumAmountSubLabel.setText(getString(com.ixsalia.db.R.string.consumption_income_exclude_member_card));
                } else {
                    mSumAmountSubLabel.setText(getString(com.ixsalia.db.R.string.consumption_income_exclude_member_card));
                }
            } else if (cashierType.getValue() == 1) {
                //店内收银员
                turnover_l.setVisibility(View.VISIBLE);
                sum_amount_l.setVisibility(View.VISIBLE);
                sum_qty_l.setVisibility(View.VISIBLE);
                mSumAmountSubLabel.setVisibility(View.VISIBLE);
                mSumAmountSubLabel.setText(getString(com.ixsalia.db.R.string.consumption_income_include_member_card));
                // Client type 1 prefixes the label with vip and 2 with non_vip, and 2 also hides
                // the sub-label; any other value keeps the plain consumption-income label.
                if (clientType.getValue() == 1) {
                    mSumAmountLabel.setText(getString(com.ixsalia.db.R.string.vip) + getString(com.ixsalia.db.R.string.consumption_income));
                } else if (clientType.getValue() == 2) {
                    mSumAmountLabel.setText(getString(com.ixsalia.db.R.string.non_vip) + getString(com.ixsalia.db.R.string.consumption_income));
                    mSumAmountSubLabel.setVisibility(View.GONE);
                } else {
                    mSumAmountLabel.setText(getString(com.ixsalia.db.R.string.consumption_income));
                }
                mSumQtyLabel.setText(com.ixsalia.rhodolite.R.string.pos_report_cashsummary_head_qty);
            } else {
                //充值收银员
                turnover_l.setVisibility(View.GONE);
                // Any cashier type other than 0 or 1 reaches this branch, where the quantity row
                // is relabelled as the charge order count but still shows index 0.
                sum_amount_l.setVisibility(View.VISIBLE);
                mSumAmountLabel.setText(com.ixsalia.db.R.string.charge_income);
                mSumAmountSubLabel.setVisibility(View.GONE);
                sum_qty_l.setVisibility(View.VISIBLE);
                mSumQtyLabel.setText(com.ixsalia.db.R.string.charge_order_count);
            }
            setStatisticTypeVisibility(model.isStatisticTypeVisible());
        }
        // Arrays.toString prints "null" for a null array, so this line is also reached when the
        // header was hidden.
        CommonUtil.log("这里是设置总金额:" + Arrays.toString(tempSumCount));
    }

    @Override
    public void showAllDatas() {
        // Posting through sum_view runs the reload on the UI thread after 1000 ms, then dismisses
        // the dialog opened by setupListViewItem.
        sum_view.postDelayed(() -> {
            resetRefreshButtonProgress();
            showData();
            hideProgress();
        }, 1000);
    }

    @Override
    protected void showData() {
        // Clears old model data and shows the first-load placeholder, which
        // onLoadCashSummaryDetail hides again.
        model.clearData();
        first_load.setVisibility(View.VISIBLE);
        final ReportInitValueEntity.Builder builder = new ReportInitValueEntity.Builder(dates[0], dates[1]);
        builder.withUserID(nUserID);
        builder.withCashierType(cashierType.getValue());
        builder.withClientType(clientType.getValue());
        // With an order type ID of zero or above, mOrderTypeEntity must be a
        // CashSummaryOrderEntity, or these casts throw.
        builder.withOrderTypeStr(mOrderTypeEntity != null && mOrderTypeEntity.getOrderId() >= 0 ? ((CashSummaryOrderEntity) mOrderTypeEntity).getOrderSourceStr() : "");
        builder.withOrderTypeTag(mOrderTypeEntity != null && mOrderTypeEntity.getOrderId() >= 0 ? ((CashSummaryOrderEntity) mOrderTypeEntity).isTag() : false);
        final ReportInitValueEntity reportInitValueEntity = builder.build();
        model.setInitValue(reportInitValueEntity);
        // Loading is not started directly but handed to checkNetWork as its callback.
        checkNetWork(true, aBoolean -> model.loadData());
    }


    @Override
    public void showProgress() {
        // Reuses an existing dialog instead of stacking a second one.
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
        }
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.show();
    }

    @Override
    public void toastMsg(String msg) {
        // Messages that EditTextHelper reports as empty are dropped without a toast.
        if (!EditTextHelper.isEmpty(msg)) {
            ToastUtil.instance.showToast(msg);
        }
    }
}
