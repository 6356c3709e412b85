/*
 * Shows stock-check history rows in a list under a summary header and a date-sort header,
 * filterable by a product typed or scanned into a search field. onCreate sets up filters, list and
 * scan field, then showData clears the list, hides the summary and starts a LoadDataThread tagged
 * with a fresh random querySumName. When afterSetData reports that tagged load finished with a
 * product chosen by search and rows returned, a background thread fetches summary values and posts
 * them through handler message 30 to setTopSum. Tapping a row opens CheckDetails with that row's
 * fields, and export builds a separate report object with the current filters.
 */
package com.ixsalia.report.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.CheckChangeReport;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.ToastUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckClothingReport extends ReportRoot {
    /**
     * One-slot array handed to productIDs when a product is chosen; both the single-result and the
     * picker paths overwrite slot 0.
     */
    private long[] product = new long[1];
    private View sum_view;
    private TextView sum_qty;
    private View sum_profit_l;
    private TextView sum_amount;
    private TextView sale_qty;
    private TextView sub_qty;
    private TextView add_qty;

    private EditText etProductBar;
    /**
     * Set by the search button and cleared by the clear button; afterSetData fetches summary
     * values only while it is true.
     */
    private boolean isSearch = false;//是否是在查询

    private View iv_product_check_search;
    private View scan_clear;
    private TextView sum_qty_lab;
    private TextView sum_amount_lab;
    private View sale_qty_l;
    private View sub_qty_l;
    private View add_qty_l;
    private View ll_date;
    private View[] vSortDateViews;
    private ArrayList<ProductEntity> mList;
    private AccountPickerDialog psDialog;
    /**
     * Tag of the latest showData request; 0 means no pending request, or that its result was
     * already handled.
     */
    private int querySumName;

    private void setListView() {
        View header = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_clothing_transaction_report_header, null);
        sum_view = header.findViewById(com.ixsalia.rhodolite.R.id.sum_l);
        sum_qty = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty);
        sum_profit_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_profit_l);
        sum_amount = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_amount);

        sum_qty_lab = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty_lab);
        sum_amount_lab = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_amount_lab);
        sum_qty_lab.setText(com.ixsalia.rhodolite.R.string.pos_check_report_begin_stock);
        sum_amount_lab.setText(com.ixsalia.rhodolite.R.string.pos_check_report_end_stock);
        sum_profit_l.setVisibility(View.GONE);

        sale_qty_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sale_qty_l);
        sale_qty_l.setVisibility(View.VISIBLE);
        sale_qty = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sale_qty);

        sub_qty_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.sub_qty_l);
        sub_qty_l.setVisibility(View.VISIBLE);
        sub_qty = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sub_qty);

        add_qty_l = sum_view.findViewById(com.ixsalia.rhodolite.R.id.add_qty_l);
        add_qty_l.setVisibility(View.VISIBLE);
        add_qty = (TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.add_qty);
        listView.addHeaderView(header);

        View time = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_clothing_report_check_list_group, null);
        ll_date = time.findViewById(com.ixsalia.rhodolite.R.id.ll_date);//盘点单代码,日期,和排序
        View dateSortUp = time.findViewById(com.ixsalia.rhodolite.R.id.date_sort_up);
        // Each sort arrow's tag is the order-by text given to reportModel; descending is
        // preselected and applied before the first showData.
        dateSortUp.setTag(" order by nDateTime");
        dateSortUp.setOnClickListener(onClickArrow);
        View dateSortDown = time.findViewById(com.ixsalia.rhodolite.R.id.date_sort_down);
        dateSortDown.setTag(" order by nDateTime desc");
        dateSortDown.setOnClickListener(onClickArrow);
        vSortDateViews = new View[2];
        vSortDateViews[0] = dateSortUp;
        vSortDateViews[1] = dateSortDown;
        ll_date.setTag(vSortDateViews);
        dateSortDown.setSelected(true);
        reportModel.setOrderBy((String) dateSortDown.getTag());
        //排序
        ll_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Toggles the sort: with descending selected the ascending arrow is clicked,
                // otherwise the descending one.
                View[] views = (View[]) v.getTag();
                if (views[1].isSelected()) {
                    performClick(views[0]);
                } else {
                    performClick(views[1]);
                }
            }
        });
        listView.addHeaderView(time);

        // The adapter starts empty and is filled by the load thread.
        listView.setAdapter(new ClothingCheckAdapter(new ArrayList<>()));
        listView.setEmptyView(findViewById(com.ixsalia.takeaway.R.id.no_data));
    }

    private class ClothingCheckAdapter extends ReportAdapter {
        private ColorStateList redTint
                = ColorStateList.valueOf(getResources().getColor(com.ixsalia.db.R.color.pos_text_red));
        private ColorStateList greenTint
                = ColorStateList.valueOf(getResources().getColor(com.ixsalia.db.R.color.pos_text_green));

        public ClothingCheckAdapter(ArrayList<HashMap<String, String>> data) {
            // Keys and view ids pair by position, e.g. exportTimeLabel fills the time view and
            // exportReasonLabel the reason view.
            super(data, com.ixsalia.rhodolite.R.layout.pos_clothing_report_check_list_child,
                    new String[]{"id", CheckChangeReport.exportTimeLabel,
                            CheckChangeReport.exportProductLabel
                            , CheckChangeReport.colorLabel
                            , CheckChangeReport.tagSizeLabel,
                            CheckChangeReport.originalStockLabel
                            , CheckChangeReport.barcodeLabel
                            , CheckChangeReport.exportReasonLabel, CheckChangeReport.exportUserLabel
                    }, new int[]{com.ixsalia.rhodolite.R.id.recordID, androidx.media.R.id.time
                    , com.ixsalia.db.R.id.product
                    , com.ixsalia.rhodolite.R.id.color
                    , com.ixsalia.rhodolite.R.id.size,
                    com.ixsalia.rhodolite.R.id.original_qty
                    , com.ixsalia.rhodolite.R.id.barcode
                    , com.ixsalia.rhodolite.R.id.reason, com.ixsalia.db.R.id.user
                    });
        }

        @Override
        public ReportViewHolder createViewHolder(View view) {
            // The holder keeps the quantity view so bindViewHolder can set its sign and color.
            TextView qtyView = view.findViewById(com.ixsalia.vip.R.id.qty);
            return new QtyViewHolder(qtyView);
        }

        @Override
        public void bindViewHolder(ReportViewHolder viewHolder, View view, HashMap<String, String> data, int position) {
            super.bindViewHolder(viewHolder, view, data, position);
            String qty = data.get(CheckChangeReport.productQtyLabel);
            String type = data.get("productTransacType");
            QtyViewHolder holder = (QtyViewHolder) viewHolder;
            // Stored so onClickItem can read nDateTime and sOrderNo back from the holder on the
            // row view's tag.
            holder.rowData = data;

            // Transaction types 100004 and 100015 show red with a plus sign, all others green with
            // a minus; e.g. qty "3" with type 100015 becomes "+3" in red.
            if ("100004".equals(type)
                    || "100015".equals(type)) {
                ((QtyViewHolder) viewHolder).qtyView.setTextColor(redTint);
                ((QtyViewHolder) viewHolder).qtyView.setText("+" + qty);
            } else {
                ((QtyViewHolder) viewHolder).qtyView.setTextColor(greenTint);
                ((QtyViewHolder) viewHolder).qtyView.setText("-" + qty);
            }
        }

        class QtyViewHolder extends ReportViewHolder {
            TextView qtyView;

            public QtyViewHolder(TextView qtyView) {
                this.qtyView = qtyView;
            }
        }
    }

    View.OnClickListener onClickArrow = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            TrackViewHelper.trackViewOnClick(view);

            // Only the tapped arrow stays selected; its order is applied and the list reloads.
            for (int i = 0; i < vSortDateViews.length; i++) {
                vSortDateViews[i].setSelected(vSortDateViews[i] == view);
            }
            reportModel.setOrderBy((String) view.getTag());

            showData();
        }
    };

    private void setScan() {
        View scan_l = findViewById(com.ixsalia.db.R.id.scan_l);
        scan_l.setVisibility(View.VISIBLE);
        etProductBar = (EditText) scan_l
                .findViewById(com.ixsalia.db.R.id.scan_productName);
        iv_product_check_search = scan_l
                .findViewById(com.ixsalia.db.R.id.iv_product_check_search);

        etProductBar.requestFocus();
        InputFilter[] filters = {new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // A newline in the inserted text (e.g. a scanner's enter key) is dropped and focus
                // moves to the search button; returning null keeps other input unchanged.
                if (source.toString().contains("\n")) {
                    iv_product_check_search.requestFocus();
                    return "";
                }
                return null;
            }
        }
        };
        etProductBar.setFilters(filters);
        etProductBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // scan_clear is assigned just below; this relies on no text change reaching the
                // watcher before that.
                if (s.length() == 0) {
                    scan_clear.setVisibility(View.GONE);
                    ivScannerProduct.setVisibility(View.VISIBLE);
                } else {
                    scan_clear.setVisibility(View.VISIBLE);
                    ivScannerProduct.setVisibility(View.GONE);
                }

            }
        });
        scan_clear = scan_l.findViewById(com.ixsalia.db.R.id.scan_clear);
        scan_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TrackViewHelper.trackViewOnClick(v);

                // Drops the search state and product filter and reloads the unfiltered list.
                isSearch = false;
                etProductBar.setText("");
                productIDs = null;
                showData();
            }
        });
        iv_product_check_search.setOnClickListener(OnClickSearchListener);
    }

    View.OnClickListener OnClickSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            TrackViewHelper.trackViewOnClick(view);

            isSearch = true;
            ToastUtil.hideSoftInput(CheckClothingReport.this, view);
            // The button stays disabled until the query result arrives or the input turns out
            // empty, so a second tap cannot start another query meanwhile.
            iv_product_check_search.setClickable(false);
            etProductBar.selectAll();
            String productName = etProductBar.getText().toString().trim();
            if (TextUtils.isEmpty(productName)) {
                ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_check_product_input_nothing);
                iv_product_check_search.setClickable(true);
                return;
            } else {
                //查询该商品的信息
                Observable.create((ObservableOnSubscribe<ArrayList<ProductEntity>>) emitter -> {
                            // The product lookup runs on the io scheduler and the result is
                            // handled on the main thread.
                            emitter.onNext(getProductInfo(productName, 0, 0));
                        }
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ArrayList<ProductEntity>>() {
                            @Override
                            public void accept(ArrayList<ProductEntity> products) {
                                iv_product_check_search.setClickable(true);
                                mList = products;
                                // No match shows a toast; one match sets the filter, shows its
                                // name and reloads; several matches open a picker.
                                if (mList.size() == 0) {
                                    ToastUtil.showToast((CharSequence) getString(com.ixsalia.db.R.string.pos_main_no_this_product));
                                } else if (mList.size() == 1) {
                                    product[0] = mList.get(0).getID();
                                    productIDs = product;
                                    etProductBar.setText(mList.get(0).getName());
                                    showData();
                                } else {
                                    String[] productItems;
                                    productItems = new String[mList.size()];
                                    for (int i = 0; i < mList.size(); i++) {
                                        ProductEntity productInfo = mList.get(i);
                                        // Example: name "Tee", barcode "123", color "Red", size
                                        // "M" gives "Tee(123 Red/M)".
                                        productItems[i] = String.format("%s(%s %s/%s)", productInfo.getName(),
                                                productInfo.getBarcode(), productInfo.getClothesSizeInfo().getColor().getName(), productInfo.getClothesSizeInfo().getSize().getName());
                                    }
                                    psDialog = new AccountPickerDialog<>(CheckClothingReport.this, productItems, selectFileListeners);
                                    psDialog.setMaxHeight(500);
                                    // -1 preselects nothing; onItemSelected ignores negative
                                    // indexes.
                                    psDialog.setSelectedIndex(-1);
                                    psDialog.show();
                                }
                            }
                        });
            }
        }
    };
    AccountPickerDialog.AccountSelectListener selectFileListeners = new AccountPickerDialog.AccountSelectListener() {

        @Override
        public void onItemSelected(int selectedIndex) {
            if (selectedIndex > -1) {
                product[0] = mList.get(selectedIndex).getID();
                productIDs = product;
                etProductBar.setText(mList.get(selectedIndex).getName());
                showData();
            }
        }

        @Override
        public void onShowChanged(boolean isLoading) {
            DialogHelper.onShowChanged(this, isLoading);
        }
    };

    @Override
    protected void afterSetData(boolean success, ArrayList<HashMap<String, String>> data, int thisName) {
        super.afterSetData(success, data, thisName);
        // Only the load tagged with the current querySumName is handled, and resetting it to 0
        // ignores repeats for the same query; otherwise the summary stays hidden from showData's
        // setTopSum(null).
        if (this.querySumName != 0 && this.querySumName == thisName) {
            this.querySumName = 0;
            if (success && isSearch && productIDs != null) {
                if (data.isEmpty()) {
                    // 如果该商品的盘点记录为空，则不显示期初/期末
                    return;
                }
                Thread getSumThread = new Thread() {
                    @Override
                    public void run() {
                        // The latest sum thread's name is kept in the shared field. A newer thread
                        // or a new query overwrites it, so a slower older thread finds a different
                        // name and drops its result.
                        super.run();
                        // The sum query runs on this background thread; only the handler touches
                        // views.
                        double[] values = reportModel.getSumValue();
                        if (getName() == getSumValueThreadName) {
                            Message msg = new Message();
                            msg.what = 30;
                            msg.obj = values;
                            handler.sendMessage(msg);
                        }
                    }
                };
                // The name is recorded before start() so the thread's own check can already see
                // it.
                getSumValueThreadName = getSumThread.getName();
                getSumThread.start();
            }
        }
    }

    @Override
    protected void setHanderOther(Message msg) {
        if (msg.what == 30) {// 正在刷新销售汇总信息
            setTopSum((double[]) msg.obj);
        }
    }

    @Override
    protected void setTopSum(double[] d) {
        // null hides the summary; otherwise d[0] goes to the begin-stock field, d[1] to end stock,
        // then d[2] add, d[3] sub and d[4] sale quantities.
        if (d == null) {
            sum_view.setVisibility(View.GONE);
        } else {
            sum_view.setVisibility(View.VISIBLE);
            sum_qty.setText(ToastUtil.formatNumber(d[0], true, false, 3));
            sum_amount.setText(ToastUtil.formatNumber(d[1], true, false, 3));
            add_qty.setText(ToastUtil.formatNumber(d[2], true, false, 3));
            sub_qty.setText(ToastUtil.formatNumber(d[3], true, false, 3));
            sale_qty.setText(ToastUtil.formatNumber(d[4], true, false, 3));
        }
    }

    @Override
    protected String getFilterProductName() {
        // The search text counts as a product name only when a product filter is set.
        if (productIDs != null && productIDs.length > 0) return etProductBar.getText().toString();
        else return "";
    }

    @Override
    protected String generatedExportData() {
        // Export uses its own CheckChangeReport with the current dates, user and product filters,
        // sets the file name on reportModel and closes the report before returning.
        CheckChangeReport r = new CheckChangeReport(this);
        r.setCheckReasonIds(checkReasonID);
        String exportData = r.exportReport(null, dates[0], dates[1], nUserID
                , productIDs, payTypeEntity, getFilterUserName(), getFilterProductName());
        reportModel.setExportFileName(dates[0], dates[1], getString(com.ixsalia.db.R.string.pos_report_export_filename_check));
        r.close();
        return exportData;
    }

    @Override
    protected void onClickItem(View view) {
        TextView recordIDView = (TextView) view.findViewById(com.ixsalia.rhodolite.R.id.recordID);
        String id = recordIDView.getText().toString();
        TextView tv_reasonView = (TextView) view.findViewById(com.ixsalia.rhodolite.R.id.reason);
        String reason = tv_reasonView.getText().toString();
        TextView tv_colorView = (TextView) view.findViewById(com.ixsalia.rhodolite.R.id.color);
        TextView tv_sizeView = (TextView) view.findViewById(com.ixsalia.rhodolite.R.id.size);
        // Color and size are joined from the row's text views, e.g. "Red/M".
        String colorSizeName = String.format("%s/%s", tv_colorView.getText().toString(), tv_sizeView.getText().toString());
        ReportAdapter.ReportViewHolder holder = (ClothingCheckAdapter.QtyViewHolder) view.getTag();
        Intent i = new Intent(this, CheckDetails.class)
                .putExtra("id", id)
                .putExtra("reason", reason)
                .putExtra("colorSizeName", colorSizeName)
                .putExtra("orderTime", holder.rowData.get("nDateTime"))
                .putExtra("sOrderNo", holder.rowData.get("sOrderNo"));
        startActivity(i);

    }

    @NonNull
    @Override
    protected ReportModel2 getModel() {
        return new CheckChangeReport(this);
    }

    @Override
    protected ArrayList<ProductEntity> getProductInfo(String productName, int orderByQty, int orderByAmount) {
        // Single quotes are doubled ("Kid's" becomes "Kid''s"); the text is tried as given, then
        // wrapped in % on both sides if nothing matched. The ordering arguments are not passed on.
        String str = productName.replace("'", "''");
        ArrayList<ProductEntity> list = reportModel.queryProducts(str, 0, 0);
        if (list.size() == 0) {
            list = reportModel.queryProducts("%" + str + "%", 0, 0);
        }
        return list;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleTextViewHideRightView(com.ixsalia.rhodolite.R.string.pos_product_stock_check_history);
        setFilterDate(0, true);
        setListView();
        setOnClickListenerByShowType(null, null, 0);
        setFilterOther(17);
        setScan();
        // showData runs last so sort order, filters and the scan field are in place before the
        // first load.
        showData();

    }

    @Override
    protected boolean hasClickListenerOfListViewItem() {
        return true;
    }

    @Override
    protected boolean releaseTimeLimit() {
        return !LQKConfiguration.getInstance().hasTimeLimit();
    }

    @Override
    protected void showData() {
        ToastUtil.debugToast("这里是showData()");
        if (getIxsaliaPreferenceManager().isDataChanged())
            getIxsaliaPreferenceManager().setDataChanged(false);// 设置顶端没数据提示
        // Clearing the thread name makes any running sum thread drop its result, and removing
        // queued message 30 discards one already posted.
        getSumValueThreadName = null;
        handler.removeMessages(30);
        setTopSum(null);// 置空总计信息
        // (int)(random*10000) spans 0 to 9999, so the tag is 1 to 10000 and never 0, which
        // afterSetData treats as none.
        querySumName = 1 + (int) (Math.random() * 10000);//生成该请求的唯一标识
        clearData();
        setListViewScrllListener(true);
        LoadDataThread loadDataThread = new LoadDataThread(true);
        loadDataThread.setQuerySumName(querySumName);//把请求标识给他
        loadDataThread.start();
    }
}
