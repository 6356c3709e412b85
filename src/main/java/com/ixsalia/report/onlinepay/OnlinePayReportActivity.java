/*
 * Shows a filterable report of online payment records in a list. The user picks a date range
 * (quick presets, business-day shifts or a custom start and end), a pay type, a status, a user and
 * a tab (settlement 0, recharge 1, takeaway 2). Each filter change is pushed into
 * OnlinePayPresenter, and showAllDatas then rebuilds the list from the SQL that the presenter's
 * queryPayRecords() returns. FormListView loads the rows and reports back through an after-load
 * listener, which hides the progress dialog and switches between the empty state, the short list
 * and the footer. Row buttons and row clicks either open OnlinePayReportDetailActivity or hand an
 * order to the presenter to query, refund or resend. onCreate wires the views; onResume resets the
 * presenter, rebuilds the date filter, queries, and only then sets isInit so that tab clicks
 * refresh data.
 */
package com.ixsalia.report.onlinepay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.util.PayTypeSpecific;
import com.ixsalia.main.TimeIntervalSingle;
import com.ixsalia.milestone.HintPopup;
import com.ixsalia.models.ShiftDateModel;
import com.ixsalia.pos.hardware.DebugSwitch;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DateTimePickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.listview.FormListAdapter;
import com.ixsalia.ui.listview.FormListView;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.NumberUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.db.util.DateTimeUtil;
import com.ixsalia.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlinePayReportActivity extends ActivityRoot implements LoadingView {
    /**
     * Current range as {start, end} in epoch milliseconds. setDateToView writes it and hands it to
     * the presenter's setTimeRange; testPrintDateTime reads it.
     */
    protected long[] dates = new long[]{0, 0};
    /**
     * Pay-type labels for the settlement and recharge tabs. Each index must match the case of the
     * same number in onChangeFilterBusinessMode, and index 0 is the "all" entry that
     * changeClearState compares against.
     */
    private String[] payTypeNameArr;
    private String[] returnPayTypeNameArr;//退单的支付类型（仅支持微信）
    /**
     * Status labels for the non-takeaway tabs. Each index matches a case in
     * onChangeFilterOrderStatusMode, which maps it to a presenter status id.
     */
    private String[] statusNameArr;
    private String[] returnStatusNameArr;//退单的状态(部分状态不显示)
    private TextView pay_mode;
    private LinearLayout pay_mode_l;
    private TextView order_status_mode;
    private LinearLayout order_status_mode_l;
    private LinearLayout select_user;
    private TextView user;
    private LinearLayout clear;
    /**
     * Spacer view, shown only when the list size is odd.
     */
    private View firstView;
    /**
     * User ids parallel to filterUserNamesShowActivity. Index 0 is the "all users" entry with id
     * 0, and entries 1..n follow the order of UserQueryHelper.getUserList().
     */
    private long[] filterUserIDs;
    private String[] filterUserNamesShowActivity;

    private FormListView lvReport;//数据列表控件
    private FormListAdapter mAdapter;
    public ViewGroup llRefresh;
    public LinearLayout ll_blank_views;
    private FrameLayout no_data;
    private View pos_report_nodata_image_l;

    /**
     * Date controls whose selected state onChangeDateButton keeps in step. setFilterDate fills it
     * with four views when the shift button is shown and three when it is hidden.
     */
    private View[] dateButtons;

    private View shiftButton;
    /**
     * Per-shift {start, end} timestamps from ShiftDateModel. shiftDateString holds the formatted
     * text for the same index and shiftDateInDialog the dialog label.
     */
    private long[][] shiftDateLong;
    private String[][] shiftDateString;
    private String[] shiftDateInDialog;
    private AccountPickerDialog shiftSelectDateDialog;
    /**
     * The start and end pickers. They are marked selected together once a custom range is chosen.
     */
    private View[] selectDateButton;

    /**
     * Current year. setDateToView uses it to drop the year prefix when both ends fall in this
     * year.
     */
    protected int this_year;
    private TextView tvStartDate;
    private TextView tvEndDate;

    /**
     * android.text.format.Time pattern built in setFilterDate: the configured date format plus "
     * %H:%M". Every formatted range string uses it.
     */
    protected String format;

    /**
     * Quick-preset arrays, all indexed the same way: 0 today, 1 yesterday, 2 rolling week, 3 this
     * month. calculationFastDateData rebuilds them.
     */
    private long[] fastDateStartLong;
    private long[] fastDateEndLong;
    private String[] fastDateEndString;
    private String[] fastDateInDialog;
    private String[] fastDateStartString;
    private AccountPickerDialog fastSelectDateDialog;
    private DateTimePickerDialog dateTimeDialog;

    private OnlinePayPresenter mPresenter;

    /**
     * Tab code, matching the codes passed to setOnClickListenerByShowType: 0 settlement, 1
     * recharge, 2 takeaway. Several dialogs and filters branch on the value 2.
     */
    private int currentShowTypeCode = 0;  // 当前选中的类型
    private View fastDateShowTextButton;
    private TextView fastDateShowText;

    private WaitingDialog mWaitingDialog = null;

    /**
     * Kind of range in use: 0 to 3 for a quick preset, 4 for a business-day shift, 5 for a custom
     * start/end pick.
     */
    private int timeTypeIndex;

    /**
     *  用来标识是否初始化成功。用来解决问题：下拉列表 选择第一个的时候。 回调执行多次的问题。
     */
    boolean isInit = false;

    String[] params;

    /**
     * Both pickers are built on first click with the label array of the current tab. initLeftData
     * sets them back to null so the next click rebuilds them for the new tab.
     */
    AccountPickerDialog statusTypeDialog;//下拉的 交易状态
    AccountPickerDialog payTypeDialog;//下拉的 交易方式
    /**
     * Opens the detail screen for a tapped row. ListView positions count header rows, so the
     * header count is subtracted before indexing the data list.
     */
    AdapterView.OnItemClickListener listView_lsn = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(parent, view, position);
            // With one header row, position 0 is the header and is ignored, and position 1 maps to
            // list index 0. Clicks past the last data row, such as on a footer, fail the upper
            // bound and do nothing.
            if (position - lvReport.getHeaderViewsCount() >= 0
                    && position - lvReport.getHeaderViewsCount() + 1 <= lvReport.getList().size()) {
                Intent intent = new Intent();
                intent.setClass(OnlinePayReportActivity.this, OnlinePayReportDetailActivity.class);
                Bundle bundle = new Bundle();
                Map<String, String> report = (Map<String, String>) lvReport.getList().get(position - lvReport.getHeaderViewsCount());
                bundle.putLong("_id", ToastUtil.parseLong(report.get("_id")));
                bundle.putString("sOrderNo", report.get("sOrderNo"));
                bundle.putString("sStatusText", mPresenter.getStatusText(ToastUtil.parseInt(report.get("nStatus"))));

                // When nPayParentType is the text "10006", the label is the pos_paytype_vip string
                // instead of the name PayTypeSpecific derives from nPayType. An absent or blank
                // value falls through to nPayType.
                String payParentType = report.get("nPayParentType");
                StringBuilder pay_type = new StringBuilder();
                if(!StringUtil.isBlankOrNull(payParentType) && payParentType.equals(String.valueOf(10006))){
                    //如果是会员储值支付，显示的支付方式就是会员储值
                    pay_type.append(getString(R.string.pos_paytype_vip));
                }else{
                    pay_type.append(PayTypeSpecific.getPayTypeName(ToastUtil.parseInt(report.get("nPayType"))));
                }
                bundle.putString("sPayType", pay_type.toString());
                bundle.putInt("nPayType", ToastUtil.parseInt(report.get("nPayType")));
                bundle.putInt("nStatus", ToastUtil.parseInt(report.get("nStatus")));
                bundle.putLong("nDateTime", ToastUtil.parseLong(report.get("nDateTime")));
                bundle.putString("fAmount", StringUtil.formatAmountWithSuffix(
                        StringUtil.instance.toPlainNumber(report.get("fAmount")), 9999, OnlinePayReportActivity.this, "2"));
                // A GuiderUserDao is opened for each click and closed right after the single name
                // lookup.
                GuiderUserDao guiderUserDao = new GuiderUserDao(OnlinePayReportActivity.this);
                String userName = guiderUserDao.getUserName(report.get("nUserID"));
                guiderUserDao.close();
                bundle.putString("sUserName", userName);
                // A tempType stored on the row takes priority for the detail screen's showType.
                // Without one, the current tab code is sent.
                String tempType=report.get("tempType");
                if(!StringUtil.isBlankOrNull(tempType)){
                    bundle.putString("showType",tempType);
                }else{
                    bundle.putString("showType", String.valueOf(currentShowTypeCode));
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Rebuilds the list for the current filters and shows the progress dialog. The dialog stays up
     * until the after-load listener in setListeners calls hideProgress. Column keys, SQL,
     * arguments and column names all come from the presenter's queryPayRecords() and are read when
     * this runs.
     */
    private void setupListViewItem() {
        showProgress();
        String[] columnKeys = mPresenter.queryPayRecords().columnKeys.split(",");
        lvReport.initData();

        // Only the parity of the list size decides whether the spacer shows, for example 0 or 4
        // rows hide it and 3 rows show it.
        if (NumberUtil.instance.isEven(lvReport.getList().size())) {
            firstView.setVisibility(View.GONE);
        } else {
            firstView.setVisibility(View.VISIBLE);
        }

        // The adapter is created once and reused; later refreshes only swap its data list. The
        // anonymous adapter's getView and bindItem share one viewHolder field.
        if (mAdapter == null) {
            mAdapter = new FormListAdapter(this, lvReport.getList(), lvReport) {
                private ViewHolder viewHolder;
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row view is inflated only when the list gives no recycled view.
                    // Otherwise the ViewHolder saved in its tag is reused.
                    if (convertView == null) {
                        viewHolder = new ViewHolder();
                        convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(com.ixsalia.vip.R.layout.item_onlinepay_report, null);
                        viewHolder.orderNoView = (TextView) convertView.findViewById(com.ixsalia.vip.R.id.tvOrderNo);
                        viewHolder.payTypeView = (TextView) convertView.findViewById(com.ixsalia.vip.R.id.tvPayType);
                        viewHolder.statusView = (TextView) convertView.findViewById(com.ixsalia.vip.R.id.tvStatus);
                        viewHolder.amountView = (TextView) convertView.findViewById(com.ixsalia.eleme.R.id.tvAmount);
                        viewHolder.operationView = (TextView) convertView.findViewById(com.ixsalia.vip.R.id.tvOperation);
                        viewHolder.dateView = (TextView) convertView.findViewById(com.ixsalia.eleme.R.id.tvDate);
                        viewHolder.backgroundView = convertView.findViewById(com.ixsalia.eleme.R.id.bg);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    //操作按钮点击事件
                    viewHolder.operationView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                            operationClick(mAdapter.dataList.get(position));
                        }
                    });

                    // bindItem writes through the viewHolder field, so it must run after that
                    // field has been set for this convertView.
                    bindItem(position);

                    // Odd positions get the activated state, which gives alternating row
                    // backgrounds.
                    viewHolder.backgroundView.setActivated(NumberUtil.instance.isOdd(position));

                    return convertView;
                }

                // Fills one row from its map. Every text colour comes from the presenter for this
                // row's nStatus, except the status text, which uses getStatusColor.
                private void bindItem(int position) {
                    Map<String, String> report = dataList.get(position);
                    int status = ToastUtil.parseInt(report.get("nStatus"));
                    viewHolder.orderNoView.setText("" + report.get("sOrderNo"));
                    viewHolder.orderNoView.setTextColor(getResources().getColor(mPresenter.getLabelColor(status)));
                    viewHolder.amountView.setText(StringUtil.formatAmountWithSuffix(
                            StringUtil.instance.toPlainNumber("" + report.get("fAmount")), 9999, OnlinePayReportActivity.this, "2"));
                    viewHolder.amountView.setTextColor(getResources().getColor(mPresenter.getLabelColor(status)));

                    // The button reads "detail" for statuses 1 and 8, and for any row whose
                    // sSpareField1 differs from this device's id, including a row without one.
                    // Otherwise it reads "check", selected except for status -6. For example,
                    // status 0 recorded on this device shows a selected "check".
                    if (status == 1
                            || status == 8
                            || !DeviceIdHelper.getDeviceId().equals(report.get("sSpareField1"))) {
                        viewHolder.operationView.setText(R.string.operation_detail);
                        viewHolder.operationView.setSelected(false);
                    } else {
                        if (status == -6) {
                            viewHolder.operationView.setText(R.string.operation_check);
                            viewHolder.operationView.setSelected(false);
                        } else {
                            viewHolder.operationView.setText(R.string.operation_check);
                            viewHolder.operationView.setSelected(true);
                        }
                    }

                    String payParentType = report.get("nPayParentType");
                    if (!StringUtil.isBlankOrNull(payParentType) && payParentType.equals(String.valueOf(10006))) {//如果是会员储值支付，显示的支付方式就是会员储值
                        viewHolder.payTypeView.setText(R.string.pos_paytype_vip);
                    }else {
                        viewHolder.payTypeView.setText(PayTypeSpecific.getPayTypeName(ToastUtil.parseInt(report.get("nPayType"))));
                    }
                    viewHolder.payTypeView.setTextColor(getResources().getColor(mPresenter.getLabelColor(status)));
                    viewHolder.statusView.setText(mPresenter.getStatusText(status));
                    viewHolder.statusView.setTextColor(getResources().getColor(mPresenter.getStatusColor(status)));
                    // nDateTime is concatenated to "" first, so a missing value reaches
                    // formatReportTime as the text "null".
                    viewHolder.dateView.setText(DateTimeUtil.formatReportTime("" + report.get("nDateTime"), OnlinePayReportActivity.this));
                    viewHolder.dateView.setTextColor(getResources().getColor(mPresenter.getLabelColor(status)));
                }

                class ViewHolder {
                    TextView orderNoView;
                    TextView payTypeView;
                    TextView statusView;
                    TextView amountView;
                    TextView operationView;
                    TextView dateView;
                    View backgroundView;
                }
            };
        } else {
            mAdapter.setDataList(lvReport.getList());
        }
        lvReport.setAdapter(mAdapter);
        // Passes the query to the list view, which loads rows from the presenter model's database.
        // Size and type arrive later in the after-load listener.
        lvReport.setData(mPresenter.queryPayRecords().sql, mPresenter.queryPayRecords().args, mPresenter.queryPayRecords().columnNames.split(","), columnKeys, mPresenter.model.getDatabase());

    }

    LinearLayout rightLayout;
    Button helpExplainView;
    Button oneClickDetectionButton;	//一键检测

    Context context;

    /**
     * @describe 计算可选的 快捷时间（今日、昨日、本周、本月）
     */
    private boolean isSelectYesterday = false;// 没有切换营业日前，用于判断 快捷时间 是否有 昨天。如果有change状态，直接将 昨天跳到 今天用来显示
    /**
     * Fills the four quick presets from the business-day setting. A valid setting has the shape
     * "HH:mm-HH:mm": replacing '-' with ':' and splitting gives four numbers, for example
     * "06:00-02:00" gives start 6:00 and end 2:00. Any other shape falls back to the whole
     * calendar day, 00:00 to 23:59.
     */
    public void calculationFastDateData() {
        int startHour;
        int startMinute;
        int endHour;
        int endMinute;

        isSelectYesterday = false;
        String zDayStrTimeFormat = LQKConfiguration.getInstance().getBusinessDayTime();// 获取 营业日 配置
        String[] zDayWholeTime;
        // The assignment inside the condition both splits and checks the parts. A setting like
        // "06:00" without '-' or with a missing part fails the length-4 test and uses the
        // defaults.
        if (!StringUtil.isBlankOrNull(zDayStrTimeFormat) && zDayStrTimeFormat.contains("-")
                && (zDayWholeTime = zDayStrTimeFormat.replace("-", ":").split(":")).length == 4) {
            startHour = StringUtil.parseIntOrZero(zDayWholeTime[0]);
            startMinute = StringUtil.parseIntOrZero(zDayWholeTime[1]);
            endHour = StringUtil.parseIntOrZero(zDayWholeTime[2]);
            endMinute = StringUtil.parseIntOrZero(zDayWholeTime[3]);

            //获取当前营业日
            Time newTime = new Time();
            newTime.setToNow();

            int currentHour = newTime.hour;
            // Before the configured start time, the current business day began yesterday. This
            // flag makes setFilterDate show the "yesterday" entry in place of "today". It is
            // cleared at the start of each calculation.
            if (currentHour < startHour || (currentHour == startHour && newTime.minute < startMinute)) {//当前时间 早于 开始营业时间，则 营业日是 昨天
                isSelectYesterday = true;
            }
        } else {
            // Default business day: 00:00 to 23:59 of the same calendar day.
            endHour = 23;
            endMinute = 59;
            startMinute = 0;
            startHour = 0;
        }

        fastDateInDialog = new String[4];
        fastDateStartLong = new long[4];
        fastDateEndLong = new long[4];
        fastDateStartString = new String[4];
        fastDateEndString = new String[4];

        // todayMidnight is today's 00:00:00 in local time; the preset timestamps below are derived
        // from it.
        Time newTime = new Time();
        // 今日 begin
        fastDateInDialog[0] = getString(R.string.pos_report_fastSelect_today);
        newTime.setToNow();
        newTime.set(0, 0, 0, newTime.monthDay, newTime.month, newTime.year);//填充好每天基本的时间数据
        long todayMidnight = newTime.normalize(false);

        // 营业日结束时间戳（结束时间在第二天时 加一天）
        long zDayE = endMinute * 60 * 1000
                + ((!DateTimeUtil.isSameDay(startHour, startMinute, endHour, endMinute) ? todayMidnight + 86400000L : todayMidnight) + endHour * 60 * 60 * 1000);
        // zDayE is todayMidnight plus the end hour and minute, plus one more day when
        // DateTimeUtil.isSameDay says the end falls on another day than the start. The "today"
        // range ends at whichever is later, zDayE or now. With end 23:59 on the same day, zDayE is
        // today 23:59:00, so now is used only after that minute.
        long todayEnd;
        if (zDayE < System.currentTimeMillis()) {
            todayEnd = System.currentTimeMillis();
        } else {
            todayEnd = zDayE;
        }
        fastDateEndLong[0] = todayEnd;
        newTime.set(todayEnd);
        fastDateEndString[0] = newTime.format(format);

        // zDayS is today's date at the start hour and minute, even when isSelectYesterday is set.
        newTime.setToNow();
        newTime.set(0, startMinute, startHour, newTime.monthDay, newTime.month, newTime.year);
        long zDayS = newTime.normalize(false);// 营业日开始时间戳
        fastDateStartLong[0] = zDayS;
        fastDateStartString[0] = newTime.format(format);
        //今日 end

        //计算昨天 begin
        fastDateInDialog[1] = getString(R.string.pos_report_fastSelect_yesterday);
        // While isSelectYesterday is set, preset 1 runs from yesterday's start to now. That is the
        // business day still in progress, and it is why setFilterDate shows it as the default.
        newTime.set(isSelectYesterday ? System.currentTimeMillis() : zDayE - 86400000L);
        fastDateEndLong[1] = newTime.normalize(false);
        fastDateEndString[1] = newTime.format(format);

        //减少一天
        newTime.set(zDayS - 86400000L);
        fastDateStartLong[1] = newTime.normalize(false);
        fastDateStartString[1] = newTime.format(format);
        // Seconds, minutes and hours are reset here, so the week preset below starts at midnight.
        newTime.set(0, 0, 0, newTime.monthDay, newTime.month, newTime.year);
        //计算昨天 end

        //本周 begin
        fastDateInDialog[2] = getString(R.string.pos_report_fastSelect_oneWeek);
        fastDateEndLong[2] = fastDateEndLong[0];
        fastDateEndString[2] = fastDateEndString[0];

        // Time.normalize carries a negative monthDay into the previous month. With yesterday's
        // start on the 9th, the week starts on the 4th at 00:00 and ends with "today", seven
        // calendar days in all.
        newTime.monthDay -= 5;
        fastDateStartLong[2] = newTime.normalize(false);
        fastDateStartString[2] = newTime.format(format);
        //本周 end

        fastDateInDialog[3] = getString(R.string.pos_report_fastSelect_thisMonth);
        fastDateEndLong[3] = fastDateEndLong[0];
        fastDateEndString[3] = fastDateEndString[0];

        // Month preset: first day of zDayS's month at 00:00, ending with "today".
        newTime.set(zDayS);
        newTime.set(0, 0, 0, newTime.monthDay, newTime.month, newTime.year);//先让 时、分、秒 归零
        newTime.monthDay = 1;//本月就是 从 1号
        fastDateStartLong[3] = newTime.normalize(false);
        fastDateStartString[3] = newTime.format(format);
    }

    /**
     * Handles taps on the custom start or end field. One DateTimePickerDialog is created on first
     * use and shared by both fields; its listener tells them apart by comparing TextView identity.
     * Both fields must already carry Long tags from setDateToView, because the listener unboxes
     * the other end's tag.
     */
    class DateClickListener implements View.OnClickListener{
        private TextView timeView;

        public DateClickListener(TextView timeView) {
            this.timeView = timeView;
        }

        @Override
        public void onClick(View v) {
            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
            if (null == dateTimeDialog) {
                dateTimeDialog = new DateTimePickerDialog(OnlinePayReportActivity.this, format);
                dateTimeDialog.setOnDateTimeSelectListener(new DateTimePickerDialog.OnDateTimeSelectListener() {
                    @Override
                    public boolean isSelectionInvalid(TextView tv, String date, long timeStamp) {
                        long startTime, endTime;
                        if (tv == tvStartDate) {
                            startTime = timeStamp;
                            endTime = (Long) tvEndDate.getTag();
                        } else if (tv == tvEndDate) {
                            startTime = (Long) tvStartDate.getTag();
                            endTime = timeStamp;
                        } else {
                            return false;
                        }
                        if (endTime < startTime) {
                            com.ixsalia.util.common.ToastUtil.instance.showToast(OnlinePayReportActivity.this, R.string.pos_report_time_custom_error);
                            return true;
                        }

                        if (!com.ixsalia.db.base.DateUtil.isWithinDays(com.ixsalia.db.base.DateUtil.getDate(startTime), com.ixsalia.db.base.DateUtil.getTime(startTime), com.ixsalia.db.base.DateUtil.getDate(endTime), com.ixsalia.db.base.DateUtil.getTime(endTime), 3)) {
                            //日期 跨度超过 3天
                            com.ixsalia.util.common.ToastUtil.instance.showToast(OnlinePayReportActivity.this, R.string.select_time_error);//选择有误
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onSelected(TextView tv, String date, long timeStamp) {
                        long startTime, endTime;
                        String start, end;
                        Time newTime = new Time();
                        if (tv == tvStartDate) {
                            startTime = timeStamp;
                            start = date;
                            endTime = (Long) tvEndDate.getTag();
                            newTime.set(endTime);
                            end = newTime.format(format);
                        } else if (tv == tvEndDate) {
                            startTime = (Long) tvStartDate.getTag();
                            newTime.set(startTime);
                            start = newTime.format(format);
                            endTime = timeStamp;
                            end = date;
                        } else {
                            return;
                        }

                        timeTypeIndex = 5;
                        onChangeDateButton(selectDateButton);
                        setDateToView(startTime, endTime, start, end);
                        testPrintDateTime();
                        showAllDatas();
                    }
                });
            }
            // showFor tells the dialog which TextView it is editing, and the listener receives
            // that TextView back.
            dateTimeDialog.showFor(timeView);
        }
    }

    /**
     * @describe 改变控件 的 选中（被选定）状态
     */
    private void onChangeDateButton(View... selectButton) {
        // A button is selected only if it is among the given views. Passing the start and end
        // views selects both and clears the quick-preset and shift buttons.
        for (int i = 0; i < dateButtons.length; i++) {
            dateButtons[i].setSelected(ToastUtil.contains(dateButtons[i], selectButton));
        }
    }

    /**
     * Stores the range for both the activity and the presenter and shows it. When both strings
     * begin with the current year, the first five characters are cut, which removes a four-digit
     * year and its separator.
     */
    private void setDateToView(long start, long end, String start_s, String end_s) {
        dates[0] = start;
        dates[1] = end;
        mPresenter.setTimeRange(dates);
        if (start_s.startsWith("" + this_year) && end_s.startsWith("" + this_year)) {
            tvStartDate.setText(start_s.substring(5));
            tvEndDate.setText(end_s.substring(5));
        } else {
            tvStartDate.setText(start_s);
            tvEndDate.setText(end_s);
        }
        // These tags are the source of truth that DateClickListener reads for the end not being
        // edited.
        tvStartDate.setTag(start);
        tvEndDate.setTag(end);

        testPrintDateTime();
    }

    /**
     * @describe 修改 快捷时间
     */
    private void setDateToViewByFastDate(View fastDateShowTextButton, int which) {
        //设置快捷选择日期按钮文本
        fastDateShowText.setText(fastDateInDialog[which]);
        timeTypeIndex = which;
        //清除日期按钮选中状态
        onChangeDateButton(fastDateShowTextButton);
        //设置日期
        setDateToView(fastDateStartLong[which], fastDateEndLong[which], fastDateStartString[which], fastDateEndString[which]);
    }

    /**
     * @param isNeedQueryDB 是否需要 查询 数据
     * @describe 营业日底部 快捷时间
     */
    private void setDateToViewByShiftDate(int which, boolean isNeedQueryDB) {
        shiftSelectDateDialog.setSelection(which);
        timeTypeIndex = 4;
        //清除日期按钮选中状态
        onChangeDateButton(shiftButton);
        //设置日期
        setDateToView(shiftDateLong[which][0], shiftDateLong[which][1], shiftDateString[which][0], shiftDateString[which][1]);

        if (isNeedQueryDB) showAllDatas();
    }

    /**
     * @describe开始营业时间 设置（营业日设置）
     */
    protected void setFilterDate(int which, boolean isNeedSetShiftButton) {
        // format must be set before calculationFastDateData and the shift data are computed, since
        // both format their strings with it.
        format = DateTimeUtil.getDateFormat(Time.class) + " %H:%M";

        View date_l = this.findViewById(R.id.date_l);

        View dateFastToggleButton = fastDateShowTextButton = date_l.findViewById(R.id.date_fast_l);//点击后可以 显示 本周 本月 等 选项
        fastDateShowText = (TextView) fastDateShowTextButton.findViewById(R.id.date_fast);

        View time_start_l = date_l.findViewById(R.id.time_start_l);
        tvStartDate = (TextView) time_start_l.findViewById(R.id.time_start);
        time_start_l.setOnClickListener(new DateClickListener(tvStartDate));
        View time_end_l = date_l.findViewById(R.id.time_end_l);
        tvEndDate = (TextView) time_end_l.findViewById(R.id.time_end);
        time_end_l.setOnClickListener(new DateClickListener(tvEndDate));

        selectDateButton = new View[]{time_start_l, time_end_l};

        shiftButton = date_l.findViewById(R.id.date_shift);
        //点击营业日
        View view;
        DCshowShift: {
            // With the shift button, four controls take part in selection, and the shift dialog is
            // loaded from ShiftDateModel.
            if (isNeedSetShiftButton) {
                dateButtons = new View[]{dateFastToggleButton, shiftButton, time_start_l, time_end_l};//可点击的 控件 数组

                {
                    ShiftDateModel shiftDateModel = new ShiftDateModel(this);
                    // The returned array holds the dialog labels, the long[][] ranges and the
                    // String[][] texts, in that order, and the casts depend on that order.
                    Object[] shiftDateData = shiftDateModel.getShiftDateData(format);
                    shiftDateModel.close();
                    shiftDateInDialog = (String[]) shiftDateData[0];
                    shiftDateLong = (long[][]) shiftDateData[1];
                    shiftDateString = (String[][]) shiftDateData[2];

                    //设置天来选择时间的对话框 的 数据源
                    shiftSelectDateDialog = new AccountPickerDialog<>(this, shiftDateInDialog, new AccountPickerDialog.AccountSelectListener() {

                        @Override
                        public void onSelected(int which) {
                            setDateToViewByShiftDate(which, true);
                        }

                        @Override
                        public void onShowChanged(boolean isShow) {
                            DialogHelper.onShowChanged(this,isShow);
                        }
                    });

                    shiftSelectDateDialog.setWidthRatio(0.35);
                }

                shiftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                        // When shift mode is not active, the dialog opens with nothing highlighted
                        // (-1), so a stale choice does not appear current.
                        if (!v.isSelected()) {
                            shiftSelectDateDialog.setSelection(-1);
                        }
                        shiftSelectDateDialog.show();
                    }
                });
            } else {
                // Without shifts, the shift button and its divider are hidden, the quick-preset
                // button gets a standalone background and only three controls take part in
                // selection.
                shiftButton.setVisibility(View.GONE);

                dateButtons = new View[]{dateFastToggleButton, time_start_l, time_end_l};
                dateFastToggleButton.setBackgroundResource(R.drawable.pos_report_filter_time_fast_background);
                view = date_l.findViewById(R.id.date_line);
                view.setVisibility(View.GONE);
            }
        }
        //点击营业日 end

        calculationFastDateData();//计算获取 快捷方式的 时间数据

        fastSelectDateDialog = new AccountPickerDialog<>(this, fastDateInDialog, new AccountPickerDialog.AccountSelectListener() {

            @Override
            public void onSelected(int which) {
                // Choosing a preset marks it in the dialog, applies its range and queries at once.
                fastSelectDateDialog.setSelection(which);
                setDateToViewByFastDate(fastDateShowTextButton, which);
                showAllDatas();
            }

            @Override
            public void onShowChanged(boolean isShow) {
                DialogHelper.onShowChanged(this,isShow);
            }
        });
        dateFastToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                // The same rule as the shift button: no highlight unless the quick-preset button
                // is currently selected.
                if (!fastDateShowTextButton.isSelected()) {
                    fastSelectDateDialog.setSelection(-1);
                }
                fastSelectDateDialog.show();
            }
        });
        // Before the business day starts, "today" maps to preset 1, which at that time covers the
        // current business day.
        if (which == 0 && isSelectYesterday) {
            which = 1;//把 昨日 当做“今日” 渲染到界面上. which=1，就是 当做 fastDateInDialog[1]来渲染界面
        }
        // Any which of 4 or more is treated as a request for shift mode. Preset 0 is still applied
        // first, so the label and dialog have a value, and then shift 0 replaces the range without
        // a query.
        boolean isHasWhich = which < fastDateStartLong.length;
        if (!isHasWhich) {
            which = 0;
        }

        //先设置 默认显示 快捷时间
        fastSelectDateDialog.setSelection(which);
        setDateToViewByFastDate(fastDateShowTextButton, which);

        //再加载控件和设置 营业日
        if (!isHasWhich) {
            setDateToViewByShiftDate(0, false);
        }
    }

    /**
     * Sets up the tab buttons from two view groups. More than three names also shows the second
     * group. Buttons beyond the name count are hidden in the first group but left visible in the
     * second, and only named buttons get a click listener. A null name array hides the whole tab
     * row. The button whose code equals cur is passed to performClick.
     */
    protected void setOnClickListenerByShowType(String[] showTypeName, final int[] showTypeIndex, final int cur) {
        View v = findViewById(R.id.show_type_l);
        if (null == showTypeName) {
            v.setVisibility(View.GONE);
            return;
        }
        setShowTypeHint(v);

        ViewGroup group1 = (ViewGroup) findViewById(R.id.show_type_group);
        ViewGroup group2 = (ViewGroup) findViewById(R.id.show_type_group2);

        final View[] btns;
        if (showTypeName.length > 3) {
            btns = new View[group1.getChildCount() + group2.getChildCount()];
            group2.setVisibility(View.VISIBLE);
        } else {
            group2.setVisibility(View.GONE);
            btns = new View[group1.getChildCount()];
        }
        TextView selectButton = null;
        for (int i = 0; i < btns.length; i++) {
            ViewGroup group;
            TextView btn;
            if (i < group1.getChildCount()) {
                group = group1;
                btn = (TextView) group.getChildAt(i);
            } else {
                group = group2;
                btn = (TextView) group.getChildAt(i - group1.getChildCount());
            }
            btns[i] = btn;

            if (i >= showTypeName.length) {
                if (group == group1) {
                    btn.setVisibility(View.GONE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                }
            } else {
                btn.setText(showTypeName[i]);
                btn.setOnClickListener(new ShowTypeClickListener(showTypeIndex[i], btns));
                if (showTypeIndex[i] == cur) {
                    selectButton = btn;
                }
            }
        }
        if (selectButton != null) {
            performClick(selectButton);
        }
    }

    /**
     * 隐藏 类型提示图标
     */
    protected void setShowTypeHint(View v) {
        v.findViewById(R.id.ivReport_hint).setVisibility(View.GONE);
    }

    /**
     * Switches the tab. On a real change it shows the recharge help once, the first time tab 1 is
     * chosen, and resets all filters. beforeChangeShowType can then stop it before the buttons
     * update. A query runs only after onResume has set isInit, so the initial performClick during
     * onCreate does not load data.
     */
    class ShowTypeClickListener implements View.OnClickListener {
        private int showType;
        private View[] views;

        public ShowTypeClickListener(int showType, View[] views) {
            this.showType = showType;
            this.views = views;
        }

        @Override
        public void onClick(View v) {
            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
            // The tab code is stored before the hook runs. Even when beforeChangeShowType returns
            // true, the new code and the reset filters stay in effect.
            boolean statusChanged = currentShowTypeCode != showType;
            currentShowTypeCode = showType;
            if(statusChanged){
                if(currentShowTypeCode==StringUtil.parseIntOrZero("1")){//充值业务
                    RootApplication.getInstance();
                    if (RootApplication.getDbHelper().isFirstShowChargePayHelp()) {
                        RootApplication.getInstance();
                        RootApplication.getDbHelper().setFirstShowChargePayHelp(false);
                        // The popup is posted to the view's message queue so it is shown after the
                        // current click has been handled.
                        helpExplainView.post(() -> showChargePayHelpHint());
                    }
                }
                initLeftData();
            }
            if (beforeChangeShowType()) {
                return;
            }
            for (View btn : views) {
                btn.setSelected(btn == v);
            }
            if(isInit){
                // The tab code goes to the presenter as text before the new query runs.
                mPresenter.setOrderFilter(String.valueOf(currentShowTypeCode));
                showAllDatas();
            }

        }
    }

    /**
     * @return 返回 true 时不再执行 切换类型后的数据刷新
     */
    protected boolean beforeChangeShowType() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(com.ixsalia.vip.R.layout.activity_online_pay_report);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ui_titlebar);

        mPresenter=new OnlinePayPresenter(this,this);
        context = OnlinePayReportActivity.this;
        initViews();
        setupViews();
        setListeners();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        popup.dismiss();
        chargePopup.dismiss();
        TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();
        TimeIntervalSingle.INSTANCE.clearIgnoreTakeOrderNo();
    }

    /**
     * Finds the views, builds the two help popups and the list header, and shows the general help
     * once, on the first visit, through a flag kept by the app's DB helper.
     */
    private void initViews() {

        Spanned pay_hint_string = Html.fromHtml(getString(com.ixsalia.rhodolite.R.string.pay_reason));
        popup = new HintPopup(this, pay_hint_string,
                500,
                550, com.ixsalia.rhodolite.R.drawable.hint_popup_background);
        popup.getHintView().setVisibility(View.VISIBLE);
        popup.getHintView().setBackgroundDrawable(getResources().getDrawable(com.ixsalia.vip.R.drawable.contact_customer_service_pay));

        //充值业务帮助弹窗
        Spanned hintString = Html.fromHtml(getString(com.ixsalia.rhodolite.R.string.pay_charge_reason));
        chargePopup = new HintPopup(this, hintString,
                240,
                550, com.ixsalia.rhodolite.R.drawable.hint_popup_background);


        TextView titleTextView = (TextView) findViewById(R.id.ui_titlebar_txt);
        titleTextView.setText(com.ixsalia.rhodolite.R.string.pos_report_onlinepay_title);

        helpExplainView = (Button) this.findViewById(R.id.ui_titlebar_help_btn2);
        helpExplainView.setVisibility(View.VISIBLE);

        oneClickDetectionButton = (Button) this.findViewById(R.id.ui_titlebar_help_btn);
        rightLayout = (LinearLayout) this.findViewById(R.id.layout_right);
        rightLayout.setVisibility(View.VISIBLE);

        llRefresh = (ViewGroup) findViewById(com.ixsalia.opentable.R.id.llRefresh);
        ll_blank_views = (LinearLayout) findViewById(com.ixsalia.meituan.R.id.ll_blank_views);

        ((TextView) this.findViewById(R.id.tv_report_lab)).setText(com.ixsalia.rhodolite.R.string.payment_type);
        findViewById(R.id.select_product).setVisibility(View.GONE);

        // The list is flagged as a transaction list and told not to copy query parameters before
        // setData is ever called.
        lvReport = (FormListView) findViewById(com.ixsalia.takeaway.R.id.lvReport);
        lvReport.setIsTransaction(true);//标识是 交易记录明细
        lvReport.setNeedCopyParams(false);
        pos_report_nodata_image_l = findViewById(R.id.pos_report_nodata_image_l);
        no_data = (FrameLayout) findViewById(com.ixsalia.takeaway.R.id.no_data);
        pay_mode_l = (LinearLayout) findViewById(R.id.pay_mode_l);
        pay_mode = (TextView) findViewById(R.id.pay_mode);
        order_status_mode_l = (LinearLayout) findViewById(R.id.order_status_mode_l);
        order_status_mode = (TextView) findViewById(R.id.order_status_mode);
        order_status_mode_l.setVisibility(View.VISIBLE);

        findViewById(R.id.select_pay_sales).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_select_able)).setText(getString(com.ixsalia.meituan.R.string.pos_member_report_type));

        findViewById(R.id.select_pay_sales).setVisibility(View.GONE);
        TextView secondTypeTV = (TextView) findViewById(R.id.tv_second_type);
        secondTypeTV.setText(R.string.pos_member_report_child_type);

        select_user = (LinearLayout) findViewById(R.id.select_user);
        user = (TextView) findViewById(R.id.user);
        clear = (LinearLayout) findViewById(R.id.clear);
        firstView = findViewById(com.ixsalia.meituan.R.id.first_blank_item);
        //设置 表头
        LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(com.ixsalia.vip.R.layout.item_onlinepay_report_header, null);
        ((TextView) headerLayout.findViewById(com.ixsalia.eleme.R.id.tvDate)).setText(com.ixsalia.rhodolite.R.string.report_time_title);
        ((TextView) headerLayout.findViewById(com.ixsalia.vip.R.id.tvOrderNo)).setText(com.ixsalia.rhodolite.R.string.report_orderno_title);
        ((TextView) headerLayout.findViewById(com.ixsalia.vip.R.id.tvPayType)).setText(com.ixsalia.rhodolite.R.string.report_paytype_title);
        ((TextView) headerLayout.findViewById(com.ixsalia.vip.R.id.tvStatus)).setText(com.ixsalia.rhodolite.R.string.report_status_title);
        ((TextView) headerLayout.findViewById(com.ixsalia.eleme.R.id.tvAmount)).setText(com.ixsalia.rhodolite.R.string.report_transaction_amount_title);
        ((TextView) headerLayout.findViewById(com.ixsalia.vip.R.id.tvOperation)).setText(com.ixsalia.rhodolite.R.string.report_operation_title);

        lvReport.addHeaderView(headerLayout);
        RootApplication.getInstance();
        // The flag is cleared before the popup is posted, so the hint appears only once even if
        // this screen is left at once.
        if (RootApplication.getDbHelper().isFirstShowPayHelp()) {
            RootApplication.getInstance();
            RootApplication.getDbHelper().setFirstShowPayHelp(false);
            helpExplainView.post(() -> showPayHelpHint());
        }

    }

    /**
     * Records the current year and builds the label arrays for both tab families. The order of
     * each array must match the case numbers of its filter method. Each array starts with the
     * pay_type_all string, which is what the two labels are set to here.
     */
    private void setupViews() {
        Time time = new Time();
        time.setToNow();
        this_year = time.year;//获取现在的 年数

        payTypeNameArr = new String[]{getString(R.string.pay_type_all),
                getString(com.ixsalia.vip.R.string.pay_wechat_qrcode),
                getString(com.ixsalia.vip.R.string.pay_wechat_barcode),
                getString(com.ixsalia.vip.R.string.pay_alipay_qrcode),
                getString(com.ixsalia.vip.R.string.pay_alipay_barcode),
                getString(com.ixsalia.vip.R.string.pos_sweep_code_payment),
                getString(com.ixsalia.vip.R.string.pay_union_qrcode),
                getString(com.ixsalia.eleme.R.string.pay_union_barcode),
                getString(R.string.pos_paytype_vip),
                getString(com.ixsalia.vip.R.string.pay_ecny_qrcode),
                getString(com.ixsalia.vip.R.string.pay_ecny_barcode)
        };

        statusNameArr = new String[]{getString(R.string.pay_type_all),
                getString(com.ixsalia.util.R.string.pay_status_success),
                getString(R.string.pay_status_fail),
                getString(R.string.pay_status_pending_title),
                getString(R.string.pay_status_timeout_title),
                getString(R.string.pay_status_other_error_title),
                getString(R.string.pos_alipay_TRADE_CLOSED),
                getString(com.ixsalia.rhodolite.R.string.pos_takeaway_settle_success),
                getString(com.ixsalia.rhodolite.R.string.pos_takeaway_settle_fail),
                getString(com.ixsalia.rhodolite.R.string.pos_pay_return_success),
                getString(com.ixsalia.rhodolite.R.string.pos_pay_return_fail)
        };

        returnPayTypeNameArr = new String[]{
                getString(R.string.pay_type_all),
                getString(com.ixsalia.vip.R.string.pay_wechat_network)};

        returnStatusNameArr = new String[]{
                getString(R.string.pay_type_all),
                getString(com.ixsalia.rhodolite.R.string.request_a_rejection),
                getString(com.ixsalia.rhodolite.R.string.request_a_refund),
                getString(com.ixsalia.rhodolite.R.string.query_refund),
                getString(com.ixsalia.rhodolite.R.string.refund_successfully),
                getString(com.ixsalia.rhodolite.R.string.rejected_successfully)};

        pay_mode.setText(payTypeNameArr[0]);
        order_status_mode.setText(statusNameArr[0]);
    }

    /**
     * @describe 设置 默认的 用户/支付方式/状态
     */
    private void setListeners() {
        llRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                showAllDatas();
            }
        });

        filterByUser();

        // The no-data image is shown only when the show_all_mobile_version bool resource is true.
        if (!getActivity().getResources().getBoolean(R.bool.show_all_mobile_version)) {
            pos_report_nodata_image_l.setVisibility(View.GONE);
        }


        // Only data type 0 changes the layout. Zero rows show the empty view and hide the list. 1
        // to 9 rows show the list without the footer, and 10 or more also show the footer; for
        // example, 7 rows show the list and blank rows but no totals. Every load hides the
        // progress dialog first.
        lvReport.setOnAfterLoadListener((size, listviewCurrentDataType) -> {
            hideProgress();
            if (listviewCurrentDataType == 0) {
                if (size == 0) {//没有数据，显示 无数据标志
                    no_data.setVisibility(View.VISIBLE);

                    llRefresh.setVisibility(View.GONE);//隐藏 特别说明
                    lvReport.hideFooterView();//隐藏 累计、页脚
                    lvReport.setVisibility(View.GONE);//隐藏 数据列表
                    ll_blank_views.setVisibility(View.GONE);//隐藏 空白列表
                } else if (size > 0 && size < 10) {
                    lvReport.hideFooterView();//隐藏 累计、页脚
                    ll_blank_views.setVisibility(View.VISIBLE);//显示 空白列表
                    lvReport.setVisibility(View.VISIBLE);//显示 数据列表
                    no_data.setVisibility(View.GONE);//隐藏 无数据 列表
                    llRefresh.setVisibility(View.GONE);//隐藏 特别说明
                } else if (size >= 10) {
                    lvReport.showFooterView();//显示 累计、页脚
                    lvReport.setVisibility(View.VISIBLE);
                    ll_blank_views.setVisibility(View.VISIBLE);
                    no_data.setVisibility(View.GONE);
                    llRefresh.setVisibility(View.GONE);//隐藏 特别说明
                }
            }
        });


        lvReport.setOnItemClickListener(listView_lsn);

        /** 支付方式 选择框 begin*/
        pay_mode_l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                if (payTypeDialog == null) {
                    // Tab code 2 uses the takeaway labels, and other tabs use the full list. The
                    // choice is fixed when the dialog is built, and initLeftData discards the
                    // dialog on a tab switch.
                    payTypeDialog = new AccountPickerDialog<>(OnlinePayReportActivity.this, currentShowTypeCode == StringUtil.parseIntOrZero("2")?returnPayTypeNameArr:payTypeNameArr, new OnlinePayToggleListener(OnlinePayReportActivity.this));
                    payTypeDialog.setSelection(0);
                }
                payTypeDialog.show();
            }
        });
        /** 支付方式 选择框 end*/

        /** 支付状态选择框 begin*/
        order_status_mode_l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                if (statusTypeDialog == null) {
                    // As with the pay-type dialog, the status labels depend on the tab at creation
                    // time, and selection starts on "all".
                    statusTypeDialog = new AccountPickerDialog<>(OnlinePayReportActivity.this, currentShowTypeCode == StringUtil.parseIntOrZero("2")?returnStatusNameArr:statusNameArr, new OnlinePayItemListener(OnlinePayReportActivity.this));
                    statusTypeDialog.setSelection(0);
                }
                statusTypeDialog.show();
            }
        });

        /** 支付状态 选择框 end*/

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                clearMode();
            }
        });

        //营业结算、充值、外卖
        setOnClickListenerByShowType(new String[]{getString(R.string.pos_main_settle),getString(R.string.charge),getString(com.ixsalia.rhodolite.R.string.takeway)},
                new int[]{StringUtil.parseIntOrZero("0"), StringUtil.parseIntOrZero("1"), StringUtil.parseIntOrZero("2")}, StringUtil.parseIntOrZero("0"));

        helpExplainView.setText(com.ixsalia.rhodolite.R.string.titlebar_help);
        // Tab 1 gets the recharge help popup and every other tab the general one.
        helpExplainView.setOnClickListener(v -> {
            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
            if(currentShowTypeCode == StringUtil.parseIntOrZero("1")){
                showChargePayHelpHint();
            }else{
                showPayHelpHint();
            }
        });



        oneClickDetectionButton.setText(com.ixsalia.rhodolite.R.string.one_click_detection);
        oneClickDetectionButton.setVisibility(View.VISIBLE);
        // Sends the rows currently held by the adapter, with the tab code, for the presenter to
        // check. mAdapter exists only after the first showAllDatas, which onResume runs.
        oneClickDetectionButton.setOnClickListener(v -> {
            com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
            List<Map<String, String>> checkOnlinePayList = mAdapter.dataList;
            mPresenter.checkOnlinePayOrders(checkOnlinePayList,currentShowTypeCode);
        });
    }

    /**
     * Entry point for a chosen pay-type index. which indexes the label array of the current tab,
     * so it is routed to the takeaway or the normal handler.
     */
    public void changeFilterBusinessMode(int which) {
        if(currentShowTypeCode == StringUtil.parseIntOrZero("2")){
            //退单查询
            onChangeReturnFilterBusinessMode(which);
        }else{
            onChangeFilterBusinessMode(which);
        }
    }

    /**
     * The same routing for the status index.
     */
    public void changeFilterOrderStatusMode(int which) {
        if(currentShowTypeCode == StringUtil.parseIntOrZero("2")){
            //退单查询
            onChangeFilterReturnOrderStatusMode(which);
        }else{
            onChangeFilterOrderStatusMode(which);
        }
    }

    /**
     * 切换类型后 将 支付方式/状态/用户 重置为“全部”
     */
    private void initLeftData() {
        // Resets every filter to "all" for the new tab. The takeaway tab takes its channel ids
        // from getTypeIds; the other tabs keep getChannelIds. Every tab takes its status ids from
        // getSourceIds. The user filter goes back to index 0, id 0.
        if (currentShowTypeCode == StringUtil.parseIntOrZero("2")) {
            mPresenter.setChannelIds(mPresenter.getTypeIds());
            pay_mode.setText(returnPayTypeNameArr[0]);
            mPresenter.setStatusIds(mPresenter.getSourceIds());
            order_status_mode.setText(returnStatusNameArr[0]);
        } else {
            mPresenter.setChannelIds(mPresenter.getChannelIds());
            pay_mode.setText(payTypeNameArr[0]);
            mPresenter.setStatusIds(mPresenter.getSourceIds());
            order_status_mode.setText(statusNameArr[0]);
        }
        // Dropping the dialogs makes the next click rebuild them with the new tab's labels; they
        // would otherwise keep the old tab's items.
        if (payTypeDialog != null) {
            payTypeDialog = null;
        }
        if (statusTypeDialog != null) {
            statusTypeDialog = null;
        }
        // Index 0 is "all users" with id 0. The user id goes to the presenter through setPayType,
        // the method used wherever the user filter changes.
        user.setText(filterUserNamesShowActivity[0]);
        mPresenter.setPayType(String.valueOf(filterUserIDs[0]));
        if (selectUserDialog != null) {
            selectUserDialog.setSelection(0);
        }
        changeClearState();
    }

    /**
     * Maps a settlement or recharge pay-type index to presenter filters. Index 0 restores the
     * presenter's default channel and selected ids. Index 8 sets channel 0 with selected id 10006,
     * and every other index sets one channel id with selected id 0. Nothing happens while the
     * dialog has never been built, which also applies when clearMode calls this.
     */
    private void onChangeFilterBusinessMode(int which) {
        if (payTypeDialog == null) {
            return;
        }

        switch (which) {
            case 0://全部业务
                mPresenter.setChannelIds(mPresenter.getChannelIds());
                mPresenter.setSelectedIds(mPresenter.getSelectedIds());
                break;
            case 1://微信二维码
                mPresenter.setChannelIds(new Integer[]{8});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 2://微信条形码
                mPresenter.setChannelIds(new Integer[]{5});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 3://支付宝二维码
                mPresenter.setChannelIds(new Integer[]{0});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 4://支付宝条形码
                mPresenter.setChannelIds(new Integer[]{1});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 5://扫码支付
                mPresenter.setChannelIds(new Integer[]{9});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 6://银联二维码
                mPresenter.setChannelIds(new Integer[]{10});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 7://银联条形码
                mPresenter.setChannelIds(new Integer[]{11});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 8://会员储值消费（通过参数selectedID标示）
                mPresenter.setChannelIds(new Integer[]{0});
                mPresenter.setSelectedIds(new Integer[]{10006});
                break;
            case 9://数币二维码
                mPresenter.setChannelIds(new Integer[]{18});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            case 10://数币条形码
                mPresenter.setChannelIds(new Integer[]{19});
                mPresenter.setSelectedIds(new Integer[]{0});
                break;
            default:
                break;

        }

        // The label and highlight are updated after the filter, then a query runs and the clear
        // control is reevaluated.
        pay_mode.setText(payTypeNameArr[which]);
        payTypeDialog.setSelection(which);

        showAllDatas();
        changeClearState();
    }

    /**
     * Takeaway pay types: index 0 restores getTypeIds and index 1 selects channel 6. Like the
     * other handlers, it returns early while its dialog is null.
     */
    private void onChangeReturnFilterBusinessMode(int which) {
        if(payTypeDialog == null){
            return;
        }

        switch (which){
            case 0://全部
                mPresenter.setChannelIds(mPresenter.getTypeIds());
                break;
            case 1://微信网络
                mPresenter.setChannelIds(new Integer[]{6});
                break;
        }

        pay_mode.setText(returnPayTypeNameArr[which]);
        payTypeDialog.setSelection(which);

        showAllDatas();
        changeClearState();
    }

    /**
     * Maps a status index to one presenter status id, and index 0 restores getSourceIds. Index 3,
     * for example, filters on status 0 and index 8 on -9.
     */
    private void onChangeFilterOrderStatusMode(int which) {
        if (statusTypeDialog == null) {
            return;
        }

        switch (which) {
            case 0:
                mPresenter.setStatusIds(mPresenter.getSourceIds());
                break;
            case 1:
                mPresenter.setStatusIds(new Integer[]{1});
                break;
            case 2:
                mPresenter.setStatusIds(new Integer[]{-1});
                break;
            case 3:
                mPresenter.setStatusIds(new Integer[]{0});
                break;
            case 4:
                mPresenter.setStatusIds(new Integer[]{-2});
                break;
            case 5:
                mPresenter.setStatusIds(new Integer[]{-4});
                break;
            case 6:
                mPresenter.setStatusIds(new Integer[]{-6});
                break;
            case 7:
                mPresenter.setStatusIds(new Integer[]{7});//外卖结单成功
                break;
            case 8:
                mPresenter.setStatusIds(new Integer[]{-9});//外卖结单失败
                break;
            case 9:
                mPresenter.setStatusIds(new Integer[]{8});//退单支付成功
                break;
            case 10:
                mPresenter.setStatusIds(new Integer[]{-10});//退单支付失败
                break;
            default:
                break;
        }

        order_status_mode.setText(statusNameArr[which]);
        statusTypeDialog.setSelection(which);

        showAllDatas();
        changeClearState();
    }

    /**
     * Takeaway status filter: indexes 1 to 5 map to status ids 2 to 6 in order, and index 0
     * restores getSourceIds.
     */
    private void onChangeFilterReturnOrderStatusMode(int which) {
        if (statusTypeDialog == null) {
            return;
        }

        switch (which) {
            case 0:
                mPresenter.setStatusIds(mPresenter.getSourceIds());
                break;
            case 1://请求驳回
                mPresenter.setStatusIds(new Integer[]{2});
                break;
            case 2://请求退款
                mPresenter.setStatusIds(new Integer[]{3});
                break;
            case 3://查询退款
                mPresenter.setStatusIds(new Integer[]{4});
                break;
            case 4://退款成功
                mPresenter.setStatusIds(new Integer[]{5});
                break;
            case 5://驳回成功
                mPresenter.setStatusIds(new Integer[]{6});
                break;
        }
        order_status_mode.setText(returnStatusNameArr[which]);
        statusTypeDialog.setSelection(which);

        showAllDatas();
        changeClearState();
    }

    /**
     * 当选择的条件不是全部时，“清空”可用，否则不可用
     */
    private void changeClearState() {
        if ("0".equals(mPresenter.getTimeRange()) && payTypeNameArr[0].equals(pay_mode.getText().toString().trim())) {
            clear.setVisibility(View.GONE);
        } else {
            clear.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Resets pay type, status and user for the current tab. Each pay-type and status handler runs
     * its own query when its dialog exists, so one clear can run several queries, and the last one
     * here reflects every reset.
     */
    private void clearMode() {
        if(currentShowTypeCode == StringUtil.parseIntOrZero("2")){
            //退单查询
            onChangeReturnFilterBusinessMode(0);
            onChangeFilterReturnOrderStatusMode(0);
        }else{
            onChangeFilterBusinessMode(0);
            onChangeFilterOrderStatusMode(0);
        }
        onChangeFilterUser(0);
        //查询数据库获取记录
        showAllDatas();
    }


    @Override
    public void showAllDatas() {
        setupListViewItem();
    }

    /**
     * 按用户过滤显示
     */
    private AccountPickerDialog selectUserDialog;

    /**
     * Builds the user filter from the local user list. Entry 0 is "all users" with id 0. A user
     * without a name is shown by phone. The dialog label is the phone alone when it equals the
     * name, otherwise phone, two spaces, then name. The arrays are sized user count plus one, so
     * an empty user list leaves only "all".
     */
    private void filterByUser() {
        select_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixsalia.track.util.TrackViewHelper.trackViewOnClick(v);
                selectUserDialog.show();
            }
        });

        UserQueryHelper userQueryHelper = new UserQueryHelper(this);
        ArrayList<HashMap<String, String>> userList = userQueryHelper.getUserList();

        int length = userList.size() + 1;
        filterUserIDs = new long[length];
        //用户Id
        //设置“全部”选项
        filterUserIDs[0] = 0l;

        filterUserNamesShowActivity = new String[length];
        filterUserNamesShowActivity[0] = getString(com.ixsalia.util.R.string.pos_report_transaction_user_all);

        String[] userLabels = new String[length];
        userLabels[0] = getString(com.ixsalia.util.R.string.pos_report_transaction_user_all);

        for (int i = 1; i < length; i++) {

            HashMap<String, String> userItemMap = userList.get(i - 1);

            filterUserIDs[i] = Long.parseLong(userItemMap.get("id"));//用户ID

            //无用户名则使用手机号
            String showName = userItemMap.get("phone");
            String name = userItemMap.get("name");

            if (name == null || name.length() == 0) {
                filterUserNamesShowActivity[i] = showName;
                userLabels[i] = showName;
            } else {
                filterUserNamesShowActivity[i] = name;//用户名
                if (name.equals(showName)) {
                    userLabels[i] = showName;
                } else {
                    userLabels[i] = showName + "  " + name;
                }
            }

        }
        userQueryHelper.close();
        selectUserDialog = new AccountPickerDialog<>(this, userLabels, new AccountPickerDialog.AccountSelectListener() {

            @Override
            public void onSelected(int which) {
                onChangeFilterUser(which);
                showAllDatas();
            }

            @Override
            public void onShowChanged(boolean isShow) {
                DialogHelper.onShowChanged(this,isShow);
            }
        });

        // Applies "all users" right away, which sets the presenter's user filter before the first
        // query.
        onChangeFilterUser(0);
    }

    /**
     * Does nothing until selectUserDialog exists; filterByUser builds the dialog before its first
     * call. The user label is marked selected only for a specific user, that is, index 1 or
     * higher.
     */
    private void onChangeFilterUser(int which) {
        if (selectUserDialog == null) {
            return;
        }
        selectUserDialog.setSelection(which);
        user.setText(filterUserNamesShowActivity[which]);
        mPresenter.setPayType(String.valueOf(filterUserIDs[which]));
        user.setSelected(which > 0);
        changeClearState();
    }

    /**
     * 重新 查交易
     */
    private void operationClick(Map<String, String> onlineOrderData) {
        if(currentShowTypeCode== StringUtil.parseIntOrZero("2")){
            //退单查询
            if(ToastUtil.parseInt(onlineOrderData.get("nStatus"))==6){
                showOnlinePayReportDetail(onlineOrderData);
            }else{
                //重新接单
                OnlinePayTempEntity payEntity = getOnlinePayTempEntity(onlineOrderData);
                mPresenter.resendTakeOrder(payEntity);
            }
        }else{
            if (onlineOrderData.containsKey("tempType") && onlineOrderData.get("tempType").equals("3")) {//外卖的操作
                if (ToastUtil.parseInt(onlineOrderData.get("nStatus")) == 7) {
                    showOnlinePayReportDetail(onlineOrderData);
                    return;
                }
                //执行查单操作
                OnlinePayTempEntity payEntity = getOnlinePayTempEntity(onlineOrderData);
                mPresenter.refreshPayStatus(payEntity);
            } else {
                // 已支付 状态， 不可点击 “查单”
                int status = ToastUtil.parseInt(onlineOrderData.get("nStatus"));
                if (status == 1
                        || status == 5
                        || status == 8
                        || status == -11) {
                    showOnlinePayReportDetail(onlineOrderData);
                    return;
                }
                if (status == 4
                        || status == -8) {
                    if (onlineOrderData.get("tempType").equals("5")) {
                        mPresenter.refundSettlementOrder(new com.ixsalia.entity.RefundOrderEntity(status, onlineOrderData.get("sOrderNo"), StringUtil.parseLongOrZero(onlineOrderData.get("nDateTime"))));
                    } else {
                        mPresenter.refundTakeOrder(new com.ixsalia.entity.RefundOrderEntity(status, onlineOrderData.get("sOrderNo"), StringUtil.parseLongOrZero(onlineOrderData.get("nDateTime"))));
                    }
                    return;
                }
                //执行查单操作
                OnlinePayTempEntity payEntity = getOnlinePayTempEntity(onlineOrderData);
                mPresenter.queryStatusInBackground(payEntity);
            }
        }

    }
    /**
     * Builds the entity the presenter uses for a status query or resend. Tab 0 adds the order
     * number to the settlement ignore list, and tab 2 or any other code except 1 and 4 adds it to
     * the takeaway ignore list. onDestroy empties both lists.
     */
    private OnlinePayTempEntity getOnlinePayTempEntity(Map<String, String> onlineOrderData){
        OnlinePayTempEntity.Builder builder;
        String orderNo = onlineOrderData.get("sOrderNo");
        if(currentShowTypeCode==StringUtil.parseIntOrZero("0")){
            TimeIntervalSingle.INSTANCE.addIgnoreSettlementOrderNo(orderNo);
            builder = new OnlinePayTempEntity.Builder<>();
        }else if(currentShowTypeCode==StringUtil.parseIntOrZero("1")){
            builder = new OnlinePayTempEntity.Builder<>();
        }else if(currentShowTypeCode==StringUtil.parseIntOrZero("4")){
            builder = new OnlinePayTempEntity.Builder<>();
        }else{
            TimeIntervalSingle.INSTANCE.addIgnoreTakeOrderNo(orderNo);
            builder = new OnlinePayTempEntity.Builder<>();
        }
        builder.setBillno(orderNo);
        builder.setAmount(onlineOrderData.get("fAmount"));
        builder.setTimeStamp(ToastUtil.parseLong(onlineOrderData.get("nDateTime")));
        // nPayType is parsed as an int, then widened to long for the builder.
        builder.setPayType((long) ToastUtil.parseInt(onlineOrderData.get("nPayType")));
        return builder.build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onReset();
        setFilterDate(0, true);
        showAllDatas();//从本地数据库查询数据并显示
        isInit = true;
    }

    /**
     * @describe 打印时间到控制台
     */
    private void testPrintDateTime() {
        // Logs the current range only when the debug switch is on; it has no effect on the report.
        if (DebugSwitch.isDebug) {
            //TEST 显示日期
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            ToastUtil.println("选择的开始日期是：" + dates[0] + "," + format.format(new Date(dates[0])));
            ToastUtil.println("选择的结束日期是：" + dates[1] + "," + format.format(new Date(dates[1])));
        }
    }

    @Override
    public void showProgress() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
        }
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.show();
    }

    @Override
    public void hideProgress() {
        // The dialog is released after dismissing, so the next showProgress creates a fresh one.
        if(mWaitingDialog != null){
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    @Override
    public void toastMsg(String message) {
        com.ixsalia.util.common.ToastUtil.instance.showToast(message);
    }

    HintPopup popup;
    HintPopup chargePopup;

    //外卖帮助弹窗
    private void showPayHelpHint() {
        // Both popups drop down from the help button, shifted left by 260 dp converted to pixels
        // for this screen.
        popup.showAsDropDown(helpExplainView, -DensityUtil.instance.dip2px(this, 260.0F), 0);
    }

    //充值帮助弹窗
    private void showChargePayHelpHint() {
        chargePopup.showAsDropDown(helpExplainView, -DensityUtil.instance.dip2px(this, 260.0F), 0);
    }

    /**
     * Opens the detail screen from a row's button. It differs from a row tap: the pay type always
     * comes from nPayType, showType is always the current tab, and the recharge tab also sends
     * isReceive, which is true when nSpareField2 parses to 1.
     */
    private void showOnlinePayReportDetail(Map<String, String> map) {
        Intent intent = new Intent();
        intent.setClass(this, OnlinePayReportDetailActivity.class);//XXXX.class是目标类

        Bundle bundle = new Bundle();
        bundle.putLong("_id", ToastUtil.parseLong(map.get("_id")));
        bundle.putString("sOrderNo", map.get("sOrderNo"));
        bundle.putString("sStatusText", mPresenter.getStatusText(ToastUtil.parseInt(map.get("nStatus"))));
        bundle.putString("sPayType", PayTypeSpecific.getPayTypeName(ToastUtil.parseInt(map.get("nPayType"))));
        bundle.putInt("nStatus", ToastUtil.parseInt(map.get("nStatus")));
        bundle.putLong("nDateTime", ToastUtil.parseLong(map.get("nDateTime")));
        bundle.putString("fAmount", StringUtil.formatAmountWithSuffix(
                StringUtil.instance.toPlainNumber(map.get("fAmount")), 9999, this, "2"));
        GuiderUserDao guiderUserDao = new GuiderUserDao(this);
        String userName = guiderUserDao.getUserName(map.get("nUserID"));
        guiderUserDao.close();
        bundle.putString("sUserName", userName);
        bundle.putString("showType", String.valueOf(currentShowTypeCode));
        //如果是充值业务
        if(currentShowTypeCode == StringUtil.parseIntOrZero("1")){
            //是否收款
            boolean isReceive = StringUtil.parseIntOrZero(map.get("nSpareField2")) == 1;
            bundle.putBoolean("isReceive",isReceive);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
