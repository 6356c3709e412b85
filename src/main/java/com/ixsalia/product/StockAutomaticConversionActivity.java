/*
 * Lists stock auto-conversion records and lets the user search them, create or edit them in a
 * dialog, and clear them all. onCreate builds the views, the adapter and its header, then calls
 * initData, which loads page 0 for the current filter. The query runs on an io thread and its rows
 * are applied to the adapter on the main thread. onLoadMoreRequested appends later pages, and the
 * dialog callbacks either reload page 0 or remove one row. Product picks come back through
 * onActivityResult to the dialog most recently created, and every subscription is kept in
 * mDisposables until onDestroy.
 */
package com.ixsalia.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.milestone.HintPopup;
import com.ixsalia.product.adapter.AutomaticConversionAdapter;
import com.ixsalia.product.clothessize.AutoConversionProductDialog;
import com.ixsalia.product.importing.ProductBaseView;
import com.ixsalia.product.ui.ProductFileRepository;
import com.ixsalia.product.ui.impl.StockConversionPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FloatButton;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StockAutomaticConversionActivity extends ActivityRoot implements ProductBaseView, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * 大件商品的请求参数
     */
    public static final int SELECT_BIG_PRODUCT = 1001;
    /**
     * 小件商品的请求参数
     */
    public static final int SELECT_SMALL_PRODUCT = 1002;

    /**
     * Replaced by a new dialog on each create press or row click; onActivityResult forwards
     * product picks to whichever instance is stored here, so it is null until one of those has
     * happened.
     */
    private AutoConversionProductDialog mAutomaticConversionDialog;
    private RecyclerView mRecyclerView;
    private View headViewTitle;
    private AutomaticConversionAdapter mAdapter;

    private View emptyView;
    private View ll_refresh;
    private View btn_hint, selection_group_one, selection_group_two;
    private View btn_clean, iv_product_check_search;
    private TextView tv_no_data;
    private EditText et_query;
    private FloatButton mFloatButton;

    private Context mContext;

    /**
     * Holds the last searched text wrapped in percent signs; e.g. searching "abc" stores "%abc%",
     * and the initial value has an empty term between the signs; initData and onLoadMoreRequested
     * both pass it to queryProducts.
     */
    private String filterTxt = "%%";
    /**
     * Trimmed contents of et_query, kept current by product_query_Watcher; it becomes empty again
     * whenever the box is cleared, including right after a search.
     */
    private String sText = "";
    private List<HashMap<String, String>> mList = new ArrayList<>();
    private ProductFileRepository mPresenter;
    /**
     * Every repository subscription is added here so that onDestroy can dispose them before any
     * late result touches views.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    //分页第几页
    private int pageIndex = 0;
    /**
     * 标志：正在初始化数据或者刚初始化完数据
     */
    private boolean isInitData;


    /**
     * Only the right button of the confirm dialog acts: it runs mPresenter.isReady() off the main
     * thread and shows the success or failure message from its boolean result.
     */
    View.OnClickListener OnClickClearAllListener = new View.OnClickListener() {
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    // The repository call runs on an io thread and the result is observed on the
                    // main thread, where the toast and view changes are allowed.
                    mDisposables.add(Observable.create((ObservableOnSubscribe<Boolean>) emitter -> emitter.onNext(mPresenter.isReady()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Boolean>) success -> {
                                if (success) {
                                    showMsg(mContext.getString(R.string.pos_delete_success_all_record));
                                    // After the success message, clearView empties the list and
                                    // shows the empty view with the no-conversions text.
                                    clearView();
                                } else {
                                    showMsg(mContext.getString(R.string.pos_delete_fail_all_record));
                                }
                            }));
                }

                @Override
                public void onClose() {

                }
            });
            confirmDialog.setCancelAllowed(true);//设置是否可取消
            confirmDialog.setTitleText(mContext.getString(R.string.pos_dialog_title_confirm));// 标题
            confirmDialog.setMessage(mContext.getString(R.string.pos_confirm_delete_all_hint_msg));// 内容
            confirmDialog.setRightButtonText(mContext.getString(R.string.product_status_deleted));
            confirmDialog.setLeftButtonText(mContext.getString(R.string.pos_dialog_cancel));
            confirmDialog.show();
            // The search box is cleared as soon as the dialog is shown, whether or not the user
            // later confirms.
            et_query.setText("");
        }
    };

    /**
     * 显示帮助的View-帮助按钮点击事件
     */
    View.OnClickListener OnClickHintListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);

            showhelpHint();
        }
    };


    /**
     * Opens a fresh dialog in create mode; onUpdate reloads page 0 before dismissing, and onDelete
     * does nothing because no existing row is involved.
     */
    View.OnClickListener OnCreateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            // Stored in the field so that onActivityResult can deliver the big or small product
            // the user picks to this dialog.
            mAutomaticConversionDialog = new AutoConversionProductDialog(mContext, StockAutomaticConversionActivity.this);
            mAutomaticConversionDialog.setChangeListener(new AutoConversionProductDialog.ChangeListener() {

                @Override
                public void onUpdate() {
                    initData();
                    mAutomaticConversionDialog.dismiss();
                }

                @Override
                public void onDelete() {

                }

            });
            mAutomaticConversionDialog.showForCreate();
        }
    };

    /**
     * 搜索按钮点击事件
     */
    View.OnClickListener OnClickSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);

            // With isInitData false, an empty result shows the generic no-data text instead of the
            // no-conversions text.
            isInitData = false;
            ToastUtil.hideSoftInput(mContext, v);
            iv_product_check_search.setClickable(false);
            // e.g. typing " milk " leaves sText as "milk", so the filter becomes "%milk%"; an
            // empty box gives "%%".
            filterTxt = "%" + sText + "%";
            initData();
            // The filter is already stored in filterTxt, so clearing the box does not change the
            // reload or later load-more pages; the watcher also resets sText to "".
            et_query.setText("");
            iv_product_check_search.setClickable(true);
        }
    };


    /**
     * 清空搜索框按钮
     */
    View.OnClickListener btnCleanOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);

            et_query.setText("");
        }
    };

    /**
     * 搜索栏键盘输入监听
     */
    TextWatcher product_query_Watcher = new TextWatcher() {
        // The clear button shows only for non-blank text; e.g. "   " trims to "" and hides it.
        public void afterTextChanged(Editable s) {
            sText = et_query.getText().toString().trim();
            if (sText.length() == 0)
                btn_clean.setVisibility(View.GONE);
            else
                btn_clean.setVisibility(View.VISIBLE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Inflates the header with the list's parent for layout parameters, without attaching it; must
     * run after initAdapter because it needs mAdapter.
     */
    private void addHeadView() {
        headViewTitle = getLayoutInflater().inflate(R.layout.pos_automatic_conversion_title, (ViewGroup) mRecyclerView.getParent(), false);
        mAdapter.addHeaderView(headViewTitle);
    }

    private void initAdapter() {
        mAdapter = new AutomaticConversionAdapter(mList);
        mAdapter.openLoadAnimation();
        // Matches the 10-row page size that initData and onLoadMoreRequested use to decide whether
        // more pages exist.
        mAdapter.setAutoLoadMoreSize(10);
        mAdapter.setOnLoadMoreListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                mAutomaticConversionDialog = new AutoConversionProductDialog(mContext, StockAutomaticConversionActivity.this);
                mAutomaticConversionDialog.setChangeListener(new AutoConversionProductDialog.ChangeListener() {
                    @Override
                    public void onDelete() {
                        // Deleting removes the row locally without a reload; when the last row
                        // goes, the empty view is shown.
                        mAdapter.remove(position);
                        if (mList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        mAutomaticConversionDialog.dismiss();
                    }

                    @Override
                    public void onUpdate() {
                        // Editing may change rows, so page 0 is reloaded before the dialog is
                        // dismissed.
                        initData();
                        mAutomaticConversionDialog.dismiss();
                    }
                });
                // The dialog receives the clicked row's map from mList at the clicked position.
                mAutomaticConversionDialog.setData(mList.get(position));
            }
        });


    }

    /**
     * Does nothing but show the retry view and a toast when offline; otherwise it resets pageIndex
     * so that the next load-more asks for page 1.
     */
    private void initData() {
        if (onlineModeNetWorkOk()) {
            pageIndex = 0;
            mDisposables.add(Observable.create((ObservableOnSubscribe<List<HashMap<String, String>>>) emitter -> emitter.onNext(mPresenter.queryProducts(filterTxt, 0)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<List<HashMap<String, String>>>) list -> {
                        // Replaces the list with the query result. Fewer than 10 rows, e.g. 7,
                        // ends paging; exactly 10 or more lets the adapter request the next page.
                        mList = list;
                        mAdapter.setNewData(mList);
                        if (mList.size() < 10) {
                            mAdapter.loadMoreEnd(true);
                        } else {
                            mAdapter.loadMoreComplete();
                        }
                        if (mList.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            // isInitData is true only from onCreate until a search, so the
                            // no-conversions text appears on the first load and the generic
                            // no-data text after a search.
                            tv_no_data.setText(isInitData
                                    ? getResources().getString(R.string.pos_product_no_stock_automatic_conversion)
                                    : getResources().getString(com.ixsalia.db.R.string.pos_report_noData));
                        }
                    }));
            // Hidden as soon as the query starts, not when its result arrives.
            ll_refresh.setVisibility(View.GONE);
        } else {
            ll_refresh.setVisibility(View.VISIBLE);
            ToastUtil.showToast(com.ixsalia.db.R.string.please_check_network);
        }
    }

    /**
     * Must run before initAdapter, which sets the adapter on mRecyclerView. The clear button
     * starts hidden until the watcher sees text.
     */
    private void initView() {

        mRecyclerView = (RecyclerView) findViewById(R.id.lv_right);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        selection_group_one = findViewById(R.id.selection_group_one);
        btn_hint = findViewById(R.id.btn_hint);

        selection_group_two = findViewById(R.id.selection_group_two);
        iv_product_check_search = findViewById(com.ixsalia.db.R.id.iv_product_check_search);

        emptyView = findViewById(com.ixsalia.takeaway.R.id.no_data);
        tv_no_data = (TextView) findViewById(com.ixsalia.meituan.R.id.tv_no_data);
        et_query = (EditText) findViewById(com.ixsalia.meituan.R.id.et_query);
        mFloatButton = (FloatButton) findViewById(R.id.btn_add_automatic_conversion);
        mFloatButton.setOnClickListener(OnCreateListener);
        // The box takes focus while forceHideKeyboard below keeps the soft keyboard from opening.
        et_query.requestFocus();
        et_query.addTextChangedListener(product_query_Watcher);
        btn_clean = findViewById(com.ixsalia.db.R.id.scan_clear);
        iv_product_check_search.setOnClickListener(OnClickSearchListener);
        btn_hint.setVisibility(View.VISIBLE);
        btn_hint.setOnClickListener(OnClickHintListener);
        findViewById(com.ixsalia.db.R.id.llReport_hint).setVisibility(View.GONE);
        findViewById(R.id.scan_line).setVisibility(View.GONE);
        selection_group_one.setVisibility(View.GONE);
        selection_group_two.setVisibility(View.GONE);
        btn_clean.setOnClickListener(btnCleanOnClick);
        btn_clean.setVisibility(View.GONE);
        //设置软键盘不弹出
        EditTextHelper.forceHideKeyboard(this);

        ll_refresh = findViewById(R.id.ll_refresh);
        // Shown only when initData finds no network; tapping it retries the load.
        ll_refresh.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            initData();
        });

    }

    /**
     * Builds a two-part black message (title, a line break, then the hint body) and shows it under
     * btn_hint, shifted 10 dp to the left after conversion to pixels.
     */
    private void showhelpHint() {

        Spanned message = HtmlFormatter.format("%s:<br>%s", new String[]{
                getResources().getString(R.string.pos_product_stock_automatic_conversion),
                getResources().getString(R.string.pos_hint_stock_automatic_conversion)},
                new HtmlFormatter.ColorSpanSpec[]{
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(mContext, com.ixsalia.db.R.color.text_main_black)),
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(mContext, com.ixsalia.db.R.color.text_main_black))});

        // Height is 310 when neither the long nor the large hint text setting is on; if either one
        // is on, it is 405.
        int height = (!(AppSettings.getInstance().usesLongHintText()) && !(AppSettings.getInstance().usesLargeHintText()))
                ? 310 : 405;

        HintPopup hintPopup = new HintPopup(mContext, message, 159, height, R.drawable.hint_popup_backgroundup);
        hintPopup.showAsDropDown(btn_hint, -DensityUtil.dpToPx(mContext, 10.0f), 0);

    }

    @Override
    public void showMsg(String msg) {
        // A null or empty message is ignored entirely; otherwise the toast is shown and the search
        // box is cleared.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showToast(msg);
            et_query.setText("");//刷新前置空搜索内容
        }
    }

    /**
     * Always resets the empty text to the no-conversions message, whatever isInitData holds.
     */
    @Override
    public void clearView() {
        et_query.setText("");
        mList.clear();
        emptyView.setVisibility(View.VISIBLE);
        tv_no_data.setText(getResources().getString(R.string.pos_product_no_stock_automatic_conversion));
        mAdapter.setNewData(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK. A missing "_id" extra becomes 0 and is passed as "0"; requires
        // mAutomaticConversionDialog to have been created.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_BIG_PRODUCT) {
                long productID = data.getLongExtra("_id", 0);
                String productName = data.getStringExtra("name");
                mAutomaticConversionDialog.onBigProductSelected(productName, String.valueOf(productID));
            } else if (requestCode == SELECT_SMALL_PRODUCT) {
                long productID = data.getLongExtra("_id", 0);
                String productName = data.getStringExtra("name");
                mAutomaticConversionDialog.onSmallProductSelected(productName, String.valueOf(productID));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is set first because the listeners and the presenter use it.
        mContext = this;
        setContentViewSetCustomTitle(R.layout.activity_stock_automatic_conversion);
        setTitleTextViewRight(R.string.pos_product_clearAll, OnClickClearAllListener);
        setTitleTextView(R.string.pos_product_stock_automatic_conversion);

        mPresenter = new StockConversionPresenter(mContext, this);
        initView();

        initAdapter();
        addHeadView();

        // Set just before the first load so that an empty first result shows the no-conversions
        // text.
        isInitData = true;
        initData();

        if (RootApplication.getDbHelper().isShowStockConversionHint()) {

            // Posting to the decor view runs the popup after the window is attached, so the
            // drop-down has a laid-out anchor; the flag is then turned off so the hint shows only
            // once.
            getWindow().getDecorView().post(new Runnable() {

                @Override
                public void run() {

                    showhelpHint();
                    RootApplication.getDbHelper().setShowStockConversionHint(false);
                }

            });
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Offline ends load-more, so no further pages are requested until initData runs again.
        if (!onlineModeNetWorkOk()) {
            ToastUtil.showToast(com.ixsalia.db.R.string.please_check_network);
            mAdapter.loadMoreEnd(true);
            return;
        }
        // Increments before querying, so the first load-more after initData asks for page 1; page
        // and filter are captured now so that a later reload cannot change this request.
        pageIndex++;
        final int page = pageIndex;
        final String filter = filterTxt;
        mDisposables.add(Observable.create((ObservableOnSubscribe<List<HashMap<String, String>>>) emitter -> emitter.onNext(mPresenter.queryProducts(filter, page)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<HashMap<String, String>>>) rows -> {
                // This query runs in the background and its rows are handled on the main thread.
                // Exactly 10 rows means more may follow, while fewer or none ends paging.
                if (rows.size() > 0) {
                    mAdapter.addData(rows);
                    if (rows.size() == 10) {
                        mAdapter.loadMoreComplete();
                    } else {
                        mAdapter.loadMoreEnd(true);
                    }
                } else {
                    mAdapter.loadMoreEnd(true);
                }
                }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also turns off the first-run hint here, so leaving the screen stops it from showing on
        // later visits even if the posted runnable never ran.
        RootApplication.getDbHelper().setShowStockConversionHint(false);
    }

    @Override
    protected void onDestroy() {
        // Disposing the subscriptions before super stops queued results from reaching views of a
        // destroyed activity.
        mDisposables.clear();
        super.onDestroy();
    }
}
