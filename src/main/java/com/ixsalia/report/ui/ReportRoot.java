/*
 * Base activity for report screens. It wires the date choosers, show-type tabs and filter pickers
 * so that each choice updates protected fields and calls the subclass's showData, and it pages
 * data into the list's ReportAdapter. A LoadDataThread copies those fields into the ReportModel2
 * through prepare, reads one page off the main thread and posts it to handler, where onPageLoaded
 * clears the loading flag and passes the page to afterSetData. Scrolling to the bottom starts the
 * next page while the model has one, and queryTopSum computes totals on another thread and posts
 * them as message 30 for setHanderOther. The export button exists only for ReportDataProvider
 * models, and print is shown only for ExportableReport models.
 */
package com.ixsalia.report.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.db.util.DateTimeUtil;
import com.ixsalia.entity.OrderTypeEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.models.ShiftDateModel;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.report.models.ExportableReport;
import com.ixsalia.report.models.ReportDataProvider;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DateTimePickerDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;

import org.apache.commons.lang3.mutable.MutableInt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 报表的公共界面：日期（快捷日期、按营业日、自定义起止）、统计类型页签、其他筛选（员工、商品、盘点原因、收银类型）、
 * 扫码查商品、分页列表（{@link ReportAdapter}）、顶部合计，以及导出 Excel 和打印。
 * 数据由子类的 {@link #getModel()} 在后台线程（{@link LoadDataThread}）按页读取；联网模式的数据在云端，读取前检查网络。
 */
public abstract class ReportRoot extends ActivityRoot {
    /** 读完一页 */
    private static final int MSG_PAGE_LOADED = 1;
    /** 自定义起止时间最多跨的天数（releaseTimeLimit 为 false 时） */
    private static final int MAX_DAYS = 3;

    protected ListView listView;
    /**
     * Set once from getModel in onCreate, before setExport and setPrint check which interfaces it
     * implements.
     */
    protected ReportModel2 reportModel;
    /** 查询的起止时间 */
    protected long[] dates = new long[]{0, 0};
    /** 筛选的员工，0 为全部 */
    protected long nUserID;
    /** 筛选的导购员，0 为全部 */
    protected long guideUserID;
    /** 筛选的商品，null 为全部 */
    protected long[] productIDs;
    /**
     * Passed to the model as the pay mode in prepare and to exportReport; this class never assigns
     * it.
     */
    protected PayTypeEntity payTypeEntity;
    /** 筛选的盘点原因，null 为全部 */
    protected String[] checkReasonID;
    protected OrderTypeEntity mOrderTypeEntity;
    /** 顾客类型：0 全部，1 会员，2 非会员 */
    protected final MutableInt clientType = new MutableInt(0);
    /** 收银类型：0 全部，1 店内收银，2 充值收银 */
    protected final MutableInt cashierType = new MutableInt(0);
    protected View ivScannerProduct;
    /**
     * Loading indicator: shown by clearData, hidden when a page arrives or when the network check
     * blocks a cloud load.
     */
    protected View first_load;
    /** 最近一次开始计算合计的线程名，较早的线程算完后不再显示 */
    protected volatile String getSumValueThreadName;
    /**
     * Bound to the main looper, so page results and sums are handled on the UI thread. Message 1
     * goes to onPageLoaded; every other code, such as 30 from queryTopSum, goes to setHanderOther.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PAGE_LOADED) {
                onPageLoaded((Object[]) msg.obj);
            } else {
                setHanderOther(msg);
            }
        }
    };

    /** 日期文字的格式（Time#format） */
    private String format;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView fastDateText;
    /**
     * Order is fast, shift, start, end. setDates marks the selected one by identity, and pickDate
     * relies on indexes 2 and 3 for start and end.
     */
    private View[] dateButtons;
    private String[] fastDateNames;
    /**
     * One start/end pair per quick choice, in the same order as fastDateNames.
     */
    private long[][] fastDates;
    private long[][] shiftDates;
    private DateTimePickerDialog dateTimeDialog;
    /**
     * -1 while the tabs are being set up, so the first tab click always counts as a change.
     */
    private int currentShowTypeCode;
    private View printButton;
    /** 加载中的是第一页 */
    private boolean firstPageLoaded;
    /**
     * True from the moment a LoadDataThread is constructed until its page is handled. It keeps
     * scrolling from starting a second page load at the same time.
     */
    private boolean loading;
    /**
     * Name of the chosen product for export; empty when the product filter is set to all.
     */
    private String productName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.pos_report_root);
        listView = findViewById(R.id.report_list);
        first_load = findViewById(R.id.first_load);
        ivScannerProduct = findViewById(R.id.iv_scanner_product);
        // Must come before setExport and setPrint, which test the model's type.
        reportModel = getModel();
        if (hasClickListenerOfListViewItem()) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // Taps on header rows, at positions below the header count, are ignored.
                if (position >= listView.getHeaderViewsCount()) {
                    onClickItem(view);
                }
            });
        }
        findViewById(R.id.llRefresh).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Shown when a cloud-mode load is blocked without network; tapping it reloads with the
            // current filters.
            showData();
        });
        setExport();
        setPrint();
    }

    @NonNull
    protected abstract ReportModel2 getModel();

    /**
     * 按当前的筛选条件重新读取
     */
    protected abstract void showData();

    // region 子类的钩子

    /** 列表的行可以点击 */
    protected boolean hasClickListenerOfListViewItem() {
        return false;
    }

    protected void onClickItem(View view) {
    }

    /** 顶部合计，null 时隐藏 */
    protected void setTopSum(double[] sumData) {
    }

    /** 读完一页后 handler 收到的其他消息 */
    protected abstract void setHanderOther(Message msg);

    /** 切换统计类型后重新读取 */
    protected void onChangeShowType() {
        // Default reload. Subclasses that override it should still reload, since the tab switch
        // itself reads nothing.
        showData();
    }

    /** 统计类型旁的说明图标，默认不显示 */
    protected void setShowTypeHint(View view) {
        view.findViewById(R.id.llReport_hint).setVisibility(View.GONE);
    }

    /** 读取前给模型设置其他条件 */
    protected void setOtherParameterForModel(ReportModel2 reportModel2) {
    }

    /** 自定义时间可以不限跨度 */
    protected boolean releaseTimeLimit() {
        return false;
    }

    /** 导出时记录的统计项 */
    protected void addStatistics(HashMap<String, String> hashMap) {
    }

    /**
     * 按名称或条码查找商品
     */
    protected ArrayList<ProductEntity> getProductInfo(String productBarcode, int payType, int categoryId) {
        // The default ignores payType and categoryId and passes 0 for both extra query arguments.
        return reportModel.queryProducts(productBarcode, 0, 0);
    }

    // endregion

    // region 日期

    /**
     * @param which                快捷日期：0 今天，1 昨天，2 本周（最近 7 天），3 本月
     * @param isNeedSetShiftButton 显示按营业日选择
     */
    protected void setFilterDate(int which, boolean isNeedSetShiftButton) {
        // Combines the locale date pattern for Time with hour and minute, and it is used for every
        // date text here. setFilterDate must run before setDates or pickDate use format.
        format = DateTimeUtil.getDateFormat(Time.class) + " %H:%M";
        View fastButton = findViewById(R.id.date_fast_l);
        fastDateText = findViewById(R.id.date_fast);
        View startButton = findViewById(R.id.time_start_l);
        View endButton = findViewById(R.id.time_end_l);
        tvStartDate = findViewById(R.id.time_start);
        tvEndDate = findViewById(R.id.time_end);
        View shiftButton = findViewById(R.id.date_shift);
        startButton.setOnClickListener(v -> pickDate(tvStartDate));
        endButton.setOnClickListener(v -> pickDate(tvEndDate));
        // This order fixes the indexes used by setDates callers: 0 fast, 1 shift, 2 start, 3 end.
        dateButtons = new View[]{fastButton, shiftButton, startButton, endButton};

        // Must run before the fast dialog is built, since the dialog takes fastDateNames.
        calculateFastDates();
        AccountPickerDialog<String> fastDialog = new AccountPickerDialog<>(this, fastDateNames, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                setFastDate(position);
                showData();
            }
        });
        fastButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            fastDialog.show();
        });
        if (isNeedSetShiftButton) {
            ShiftDateModel shiftDateModel = new ShiftDateModel(this);
            // Index 0 holds the display names and index 1 the matching start/end pairs. The model
            // is closed as soon as both are taken.
            Object[] shiftData = shiftDateModel.getShiftDateData(format);
            shiftDateModel.close();
            shiftDates = (long[][]) shiftData[1];
            AccountPickerDialog<String> shiftDialog = new AccountPickerDialog<>(this, (String[]) shiftData[0], new AccountPickerDialog.AccountSelectListener() {
                @Override
                public void onSelected(int position) {
                    // The chosen business day's range replaces dates, and the shift button is
                    // marked selected.
                    setDates(shiftDates[position][0], shiftDates[position][1], dateButtons[1]);
                    showData();
                }
            });
            shiftButton.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                shiftDialog.show();
            });
        } else {
            shiftButton.setVisibility(View.GONE);
        }
        // An out-of-range choice falls back to today, so 5 selects index 0. This only sets dates;
        // the first load is left to the caller.
        setFastDate(which < fastDates.length ? which : 0);
    }

    /**
     * 今天、昨天、最近 7 天、本月的起止时间
     */
    private void calculateFastDates() {
        fastDateNames = new String[]{getString(R.string.pos_report_fastSelect_today), getString(R.string.pos_report_fastSelect_yesterday),
                getString(R.string.pos_report_fastSelect_oneWeek), getString(R.string.pos_report_fastSelect_thisMonth)};
        // Each range is built from local midnight of the current day, taken at the time
        // setFilterDate runs.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        // Midnight plus 86,400,000 ms minus 1, i.e. 23:59:59.999 today.
        long todayEnd = today + 24L * 3600 * 1000 - 1;
        // Changed only after today is captured, so it yields 00:00 on the first day of this month.
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Yesterday runs from today minus one day to 1 ms before midnight. The week starts six
        // days before today and ends at today's end, seven calendar days in all.
        fastDates = new long[][]{{today, todayEnd}, {today - 24L * 3600 * 1000, today - 1},
                {today - 6 * 24L * 3600 * 1000, todayEnd}, {day.getTimeInMillis(), todayEnd}};
    }

    private void setFastDate(int which) {
        // Shows the chosen name on the fast button and selects that button.
        fastDateText.setText(fastDateNames[which]);
        setDates(fastDates[which][0], fastDates[which][1], dateButtons[0]);
    }

    /**
     * 记下起止时间并显示，selected 为选中的日期按钮
     */
    private void setDates(long start, long end, View selected) {
        // Writes the shared range read by the next LoadDataThread.prepare, export and print.
        dates[0] = start;
        dates[1] = end;
        Time time = new Time();
        time.set(start);
        tvStartDate.setText(time.format(format));
        time.set(end);
        tvEndDate.setText(time.format(format));
        // Exactly one date button ends up selected, matched by identity.
        for (View button : dateButtons) {
            button.setSelected(button == selected);
        }
    }

    /**
     * 自定义开始或结束时间：结束不能早于开始，跨度有限制时最多 MAX_DAYS 天
     */
    private void pickDate(TextView dateView) {
        // One dialog is created lazily and reused for both start and end; the listener tells them
        // apart by the text view passed in.
        if (dateTimeDialog == null) {
            dateTimeDialog = new DateTimePickerDialog(this, format);
            dateTimeDialog.setOnDateTimeSelectListener(new DateTimePickerDialog.OnDateTimeSelectListener() {
                @Override
                public boolean isSelectionInvalid(TextView tv, String date, long timeStamp) {
                    // The picked value replaces only its own end of the range, so the check sees
                    // the range that would result.
                    long start = tv == tvStartDate ? timeStamp : dates[0];
                    long end = tv == tvEndDate ? timeStamp : dates[1];
                    if (end < start) {
                        ToastUtil.show(R.string.pos_report_time_custom_error);
                        return true;
                    }
                    // The limit is 3 × 86,400,000 = 259,200,000 ms. A range of exactly three days
                    // passes, and one millisecond more is rejected.
                    if (!releaseTimeLimit() && end - start > MAX_DAYS * 24L * 3600 * 1000) {
                        ToastUtil.show(R.string.select_time_error);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onSelected(TextView tv, String date, long timeStamp) {
                    // Picking the start selects button 2 and picking the end selects button 3,
                    // then the list reloads.
                    setDates(tv == tvStartDate ? timeStamp : dates[0], tv == tvEndDate ? timeStamp : dates[1], tv == tvStartDate ? dateButtons[2] : dateButtons[3]);
                    showData();
                }
            });
        }
        dateTimeDialog.showFor(dateView);
    }

    // endregion

    // region 统计类型和其他筛选

    /**
     * 统计类型页签
     *
     * @param showTypeName  各页签的名称，null 时不显示
     * @param showTypeIndex 各页签的类型代码
     * @param cur           选中的类型代码
     */
    protected void setOnClickListenerByShowType(String[] showTypeName, final int[] showTypeIndex, final int cur) {
        View showTypeLayout = findViewById(R.id.show_type_l);
        // Without names, the code is stored, the tabs are hidden and no load is started here.
        if (showTypeName == null) {
            currentShowTypeCode = cur;
            showTypeLayout.setVisibility(View.GONE);
            return;
        }
        setShowTypeHint(showTypeLayout);
        ViewGroup group = findViewById(R.id.show_type_group);
        View selected = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView tab = (TextView) group.getChildAt(i);
            // Tabs beyond the given names are hidden. showTypeIndex must have an entry for every
            // name.
            if (i >= showTypeName.length) {
                tab.setVisibility(View.GONE);
                continue;
            }
            final int code = showTypeIndex[i];
            tab.setText(showTypeName[i]);
            if (code == cur) {
                selected = tab;
            }
            tab.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                for (int j = 0; j < group.getChildCount(); j++) {
                    group.getChildAt(j).setSelected(group.getChildAt(j) == v);
                }
                // Tapping the tab already selected only refreshes the highlight and does not
                // reload.
                if (currentShowTypeCode != code) {
                    currentShowTypeCode = code;
                    onChangeShowType();
                }
            });
        }
        // 选中初始的类型并读取
        currentShowTypeCode = -1;
        // Resetting the code to -1 makes this simulated click count as a change, so
        // onChangeShowType runs and loads. When cur matches no tab, nothing is selected, no load
        // happens and the code stays -1.
        if (selected != null) {
            selected.performClick();
        }
    }

    protected int getCurrentShowTypeCode() {
        return currentShowTypeCode;
    }

    protected void setStatisticTypeVisibility(boolean visible) {
        findViewById(R.id.show_type_l).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示其他筛选：1 员工，2 商品，16 盘点原因（可组合）
     */
    protected void setFilterOther(int filters) {
        findViewById(R.id.filter_l).setVisibility(View.VISIBLE);
        // Bit flags combine, so 3 shows the user and product filters and 18 shows the product and
        // reason filters.
        if ((filters & 1) != 0) {
            setUserFilter();
        }
        if ((filters & 2) != 0) {
            setProductFilter();
        }
        if ((filters & 16) != 0) {
            setReasonFilter();
        }
        // Clear resets only the user, product and reason filters; dates, guide user, cashier type
        // and client type are kept.
        findViewById(R.id.clear).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            nUserID = 0;
            productIDs = null;
            productName = "";
            checkReasonID = null;
            ((TextView) findViewById(R.id.filter_user)).setText(R.string.pos_report_transaction_user_all);
            ((TextView) findViewById(R.id.filter_product)).setText(R.string.report_filter_all);
            ((TextView) findViewById(R.id.filter_reason)).setText(R.string.report_filter_all);
            showData();
        });
    }

    /**
     * 员工：全部，或店铺的一个员工（无名称时显示手机号）
     */
    private void setUserFilter() {
        UserQueryHelper helper = new UserQueryHelper(this);
        ArrayList<HashMap<String, String>> users = helper.getUserList();
        helper.close();
        // One slot longer than the user list. Slot 0 is "all" with id 0, so four users give five
        // entries.
        long[] ids = new long[users.size() + 1];
        String[] names = new String[users.size() + 1];
        names[0] = getString(R.string.pos_report_transaction_user_all);
        for (int i = 1; i < names.length; i++) {
            HashMap<String, String> user = users.get(i - 1);
            ids[i] = ToastUtil.parseLong(user.get("id"));
            String name = user.get("name");
            // A missing or empty name falls back to the phone value.
            names[i] = name == null || name.isEmpty() ? user.get("phone") : name;
        }
        TextView userView = findViewById(R.id.filter_user);
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, names, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                nUserID = ids[position];
                userView.setText(names[position]);
                showData();
            }
        });
        View select = findViewById(R.id.select_user);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dialog.show();
        });
    }

    /**
     * 商品：全部，或店铺的一个在售商品
     */
    private void setProductFilter() {
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        names.add(getString(R.string.report_filter_all));
        // Slot 0 is "all" with id 0. The query below lists only the current shop's products with
        // the two given status codes, sorted by name.
        ids.add(0L);
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select _id, sProductName from T_PRODUCT where nShopID=? and nProductStatus in (600001, 600002) order by sProductName",
                new String[]{reportModel.getShopId()})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
        }
        TextView productView = findViewById(R.id.filter_product);
        String[] items = names.toArray(new String[0]);
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, items, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                // Position 0 clears the filter to null; any other position filters on that single
                // product.
                productIDs = position == 0 ? null : new long[]{ids.get(position)};
                productName = position == 0 ? "" : items[position];
                productView.setText(items[position]);
                showData();
            }
        });
        View select = findViewById(R.id.select_product);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dialog.show();
        });
    }

    /**
     * 盘点原因：全部，或 check_product_reason 中的一个（序号即原因代码）
     */
    private void setReasonFilter() {
        String[] reasons = getResources().getStringArray(R.array.check_product_reason);
        String[] items = new String[reasons.length + 1];
        items[0] = getString(R.string.report_filter_all);
        System.arraycopy(reasons, 0, items, 1, reasons.length);
        TextView reasonView = findViewById(R.id.filter_reason);
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, items, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                // Positions are shifted by one for the "all" entry. Item 3 selects reason code
                // "2", the same index CheckDetails uses into check_product_reason.
                checkReasonID = position == 0 ? null : new String[]{String.valueOf(position - 1)};
                reasonView.setText(items[position]);
                showData();
            }
        });
        View select = findViewById(R.id.select_reason);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dialog.show();
        });
    }

    /**
     * 收银类型：全部、店内收银、充值收银
     */
    protected void setCashierTypes(int which) {
        String[] types = getResources().getStringArray(R.array.report_cashier_types);
        // Sets the initial value and label without reloading; which must be a valid index into
        // report_cashier_types.
        cashierType.setValue(which);
        TextView typeView = findViewById(R.id.cashier_type);
        typeView.setText(types[which]);
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, types, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onSelected(int position) {
                cashierType.setValue(position);
                typeView.setText(types[position]);
                showData();
            }
        });
        View select = findViewById(R.id.select_cashier_type);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dialog.show();
        });
    }

    protected void onChangeFilterGuideUser(long guideUserId) {
        // Only stored. It takes effect at the next prepare and does not reload by itself.
        this.guideUserID = guideUserId;
    }

    protected String getFilterUserName() {
        // Returns the shown label, so it is the "all" text when no user is chosen.
        return ((TextView) findViewById(R.id.filter_user)).getText().toString();
    }

    protected String getFilterProductName() {
        return productName;
    }

    // endregion

    // region 列表和加载

    /**
     * 本页之外的内容区（隐藏列表后放入自己的视图）
     */
    protected ViewGroup getRightCustomizeView() {
        return findViewById(R.id.report_right_customize);
    }

    protected ReportAdapter getReportAdapter() {
        // ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
        // so the wrapped adapter is unwrapped first.
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Returns null when the list has no adapter or a different adapter type; callers skip
        // their work in that case.
        return adapter instanceof ReportAdapter ? (ReportAdapter) adapter : null;
    }

    /**
     * 清空列表，显示加载中
     */
    protected void clearData() {
        ReportAdapter adapter = getReportAdapter();
        if (adapter != null) {
            adapter.clearData();
        }
        // Only clears and shows the indicator; the caller starts the actual load.
        first_load.setVisibility(View.VISIBLE);
    }

    /**
     * 滚动到底部时读取下一页
     */
    protected void setListViewScrllListener(boolean enabled) {
        if (!enabled) {
            listView.setOnScrollListener(null);
            return;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible position reaches the item count, which includes
                // headers. With 20 items, first visible 15 and 5 visible, 15 + 5 ≥ 20 triggers a
                // load. The loading flag and hasNextPage stop duplicate or useless loads.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !loading && reportModel.hasNextPage()) {
                    // false means no prepare, so the next page uses the parameters of the last
                    // refresh.
                    new LoadDataThread(false).start();
                }
            }
        });
    }

    public interface NetworkCheckCallback {
        /**
         * @param isLocal 数据在本地
         */
        void onChecked(boolean isLocal);
    }

    /**
     * 联网模式（数据在云端）下没有网络时显示刷新，不读取；否则读取
     */
    protected void checkNetWork(boolean showTip, NetworkCheckCallback callback) {
        // Network mode 0 means the data is local; any other mode reads from the cloud.
        boolean isLocal = LQKConfiguration.getInstance().getNetworkMode() == 0;
        View refresh = findViewById(R.id.llRefresh);
        // Only cloud mode without network blocks the load. The callback is not called and the
        // refresh button is shown.
        if (!isLocal && !NetworkUtil.isNetworkAvailable(this)) {
            refresh.setVisibility(View.VISIBLE);
            first_load.setVisibility(View.GONE);
            if (showTip) {
                ToastUtil.show(R.string.please_check_network);
            }
            return;
        }
        refresh.setVisibility(View.GONE);
        callback.onChecked(isLocal);
    }

    /**
     * 在后台读取一页：刷新时按当前筛选条件从第一页读取，否则读取下一页；读完交给 afterSetData
     */
    protected class LoadDataThread extends Thread {
        private final boolean isRefresh;
        private int querySumName;
        private boolean prepared;

        public LoadDataThread(boolean isRefresh) {
            this.isRefresh = isRefresh;
            // Set on the creating thread, so the flag is already on before run starts.
            loading = true;
        }

        /**
         * 把当前的筛选条件交给模型
         */
        public void prepare() {
            // Subclass parameters are applied first, then a fresh init value is built from the
            // shared filter fields. A subclass can call prepare on the main thread before start.
            setOtherParameterForModel(reportModel);
            reportModel.setReportInitValue(new ReportInitValueEntity.Builder(dates[0], dates[1])
                    .withUserID(nUserID).withProductIDs(productIDs).withPayMode(payTypeEntity)
                    .withCheckReasonIDs(checkReasonID).withGuideUserID(guideUserID)
                    .withCashierType(cashierType.getValue()).withClientType(clientType.getValue()).build());
            // Marks the model as prepared, so run does not build the parameters a second time.
            prepared = true;
        }

        /**
         * 读完后原样交给 afterSetData，用来认出是哪一次查询
         */
        public void setQuerySumName(int querySumName) {
            this.querySumName = querySumName;
        }

        @Override
        public void run() {
            ArrayList<HashMap<String, String>> data;
            try {
                // Only refresh loads prepare; next-page loads reuse whatever the model was last
                // given.
                if (isRefresh && !prepared) {
                    prepare();
                }
                // Any exception becomes a toast with its message and an empty page. The page is
                // still posted, so loading is cleared and the indicator hidden.
                data = reportModel.getReportData();
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> ToastUtil.showToast((CharSequence) String.valueOf(e.getMessage())));
                data = new ArrayList<>();
            }
            // The network mode is read again after the load and passed along with the page.
            boolean isLocal = LQKConfiguration.getInstance().getNetworkMode() == 0;
            // Array order is isLocal, data, querySumName, isRefresh, and onPageLoaded casts by
            // these positions.
            handler.obtainMessage(MSG_PAGE_LOADED, new Object[]{isLocal, data, querySumName, isRefresh}).sendToTarget();
        }
    }

    @SuppressWarnings("unchecked")
    private void onPageLoaded(Object[] page) {
        // Cleared before the finishing check, so the flag is reset even when the result is
        // discarded.
        loading = false;
        // True when this page came from a refresh; queryTopSum reads it to compute sums only after
        // a first page.
        firstPageLoaded = (Boolean) page[3];
        if (isFinishing()) {
            return;
        }
        afterSetData((Boolean) page[0], (ArrayList<HashMap<String, String>>) page[1], (Integer) page[2]);
    }

    /**
     * 一页读完：加入列表
     *
     * @param querySumName LoadDataThread#setQuerySumName 给出的值
     */
    protected void afterSetData(boolean isLocal, ArrayList<HashMap<String, String>> appendData, int querySumName) {
        // The default simply appends the page; subclasses override it to add sums or other
        // handling.
        first_load.setVisibility(View.GONE);
        ReportAdapter adapter = getReportAdapter();
        if (adapter != null) {
            adapter.addData(appendData);
        }
    }

    /**
     * 第一页读完后在后台计算顶部合计（handler 的 30 号消息）
     */
    protected void queryTopSum(boolean isLocal, ArrayList<HashMap<String, String>> records, int querySumName) {
        // Next-page results are skipped, so totals are computed once per refresh.
        if (!firstPageLoaded) {
            return;
        }
        Thread sumThread = new Thread() {
            @Override
            public void run() {
                double[] sums = reportModel.getSumValue();
                // Only the newest sum thread posts its result. If another queryTopSum started
                // meanwhile, its name replaced the field and this result is dropped.
                if (getName() == getSumValueThreadName) {
                    handler.obtainMessage(30, sums).sendToTarget();
                }
            }
        };
        // The name is recorded before start, so the thread compares against its own name unless a
        // newer one has started.
        getSumValueThreadName = sumThread.getName();
        sumThread.start();
    }

    // endregion

    // region 导出和打印

    /**
     * 标题栏上的导出按钮（模型可以导出时）
     */
    private void setExport() {
        // The button is added only for models that implement ReportDataProvider, which
        // generatedExportData casts to.
        if (!(reportModel instanceof ReportDataProvider)) {
            return;
        }
        View export = addTitleButton(R.string.report_export);
        export.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            HashMap<String, String> statistics = new HashMap<>();
            addStatistics(statistics);
            // Logs the report class name followed by the statistics map that subclasses fill in
            // addStatistics.
            TrackLogger.INSTANCE.trackImportantLog("report_export", getClass().getSimpleName() + statistics);
            // Export runs on the io scheduler. Success shows the export file path and failure
            // shows the returned reason; both are shown as a toast on the main thread.
            Observable.fromCallable(() -> {
                String error = generatedExportData();
                return error == null ? getString(R.string.report_export_done, reportModel.getExportFile().getPath()) : error;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ToastUtil::showToast, e -> ToastUtil.showToast((CharSequence) String.valueOf(e.getMessage())));
        });
    }

    /**
     * 按当前筛选条件导出
     *
     * @return 成功时为 null，否则为失败原因
     */
    protected String generatedExportData() {
        // Exports only the rows currently in the adapter, i.e. the pages loaded so far, along with
        // the current filters.
        return ((ReportDataProvider) reportModel).exportReport(getExportData(), dates[0], dates[1], nUserID, productIDs,
                payTypeEntity, getFilterUserName(), getFilterProductName());
    }

    /** 界面上的数据 */
    protected ArrayList<HashMap<String, String>> getExportData() {
        ReportAdapter adapter = getReportAdapter();
        // An empty list when no ReportAdapter is set.
        return adapter == null ? new ArrayList<>() : adapter.getData();
    }

    /** 打印用的数据 */
    protected ArrayList<HashMap<String, String>> getPrintData() {
        return getExportData();
    }

    /**
     * 标题栏上的打印按钮，模型可以打印时显示
     */
    protected void setPrint() {
        // Always added; setPrintVisibility hides it for models that cannot print and lets
        // subclasses change that later.
        printButton = addTitleButton(R.string.report_print);
        setPrintVisibility(reportModel instanceof ExportableReport);
        printButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            ReceiptPrintModel printModel = ReceiptPrintModel.getInstance(this);
            // With no printer configured, a toast is shown and no print job starts.
            if (printModel.getPrinters().isEmpty()) {
                ToastUtil.show(R.string.report_no_printer);
                return;
            }
            Observable.fromCallable(() -> {
                PrintContent.PrintContentBuilder builder = getPrintBuilder();
                // Building and printing both run on the io scheduler. The content is cut before it
                // is built, and errors come back as a toast.
                printModel.print(builder.cut().build());
                return true;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(done -> {
            }, e -> {
                e.printStackTrace();
                ToastUtil.showToast((CharSequence) String.valueOf(e.getMessage()));
            });
        });
    }

    protected void setPrintVisibility(boolean visible) {
        // A no-op before setPrint has created the button.
        if (printButton != null) {
            printButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** 要打印的内容（在后台线程调用） */
    protected PrintContent.PrintContentBuilder getPrintBuilder() {
        return ((ExportableReport) reportModel).buildPrintContent(dates[0], dates[1], getPrintData());
    }

    private View addTitleButton(int text) {
        ViewGroup title = getTitleRightCustomize();
        // The inflated button is attached to the title area, so it is that area's last child right
        // after inflation.
        View.inflate(this, R.layout.pos_report_print_button_alone, title);
        View button = title.getChildAt(title.getChildCount() - 1).findViewById(R.id.print_button);
        ((TextView) button.findViewById(R.id.print_text)).setText(text);
        return button;
    }

    // endregion
}
