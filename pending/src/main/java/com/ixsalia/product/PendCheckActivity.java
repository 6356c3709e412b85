package com.ixsalia.product;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixsalia.product.adapter.PendCheckProductAdapter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ViewFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PendCheckActivity extends ActivityRoot implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    private PendCheckProductAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private List<HashMap<String, String>> mList = new ArrayList<>();

    private View rl_pend_check_rang;
    private View tv_pend_check_not;
    private View tv_pend_check_already;
    private View iv_product_check_search;
    private View btn_end_pend_check;

    private TextView sum_amount;
    private TextView sum_qty;

    private View sum_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_pend_check);
        setTitleTextViewHideRightView(R.string.pos_report_shift_detail);
        // initView must run first: initAdapter sets the adapter on mRecyclerView, which initView
        // assigns.
        initView();
        initAdapter();
        setListView();
    }

    private void initAdapter() {
        mAdapter = new PendCheckProductAdapter(mList);
        mAdapter.openLoadAnimation();
        mAdapter.setAutoLoadMoreSize(50);
        mAdapter.setOnLoadMoreListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
    }

    private void initView() {
        // Runs after setContentViewSetCustomTitle in onCreate, so the custom title's right
        // container is in place before it is inflated into.
        setRightTitle();
        rl_pend_check_rang = ViewFinder.findView(this, R.id.rl_pend_check_rang);
        tv_pend_check_not = ViewFinder.findView(this, R.id.tv_pend_check_not);
        tv_pend_check_already = ViewFinder.findView(this, R.id.tv_pend_check_already);
        iv_product_check_search = ViewFinder.findView(this, com.ixsalia.db.R.id.iv_product_check_search);
        btn_end_pend_check = ViewFinder.findView(this, R.id.btn_end_pend_check);
        mRecyclerView = (RecyclerView) ViewFinder.findView(this, R.id.lv_right);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        rl_pend_check_rang.setOnClickListener(this);
        tv_pend_check_not.setOnClickListener(this);
        tv_pend_check_already.setOnClickListener(this);
        iv_product_check_search.setOnClickListener(this);
        btn_end_pend_check.setOnClickListener(this);

        //默认选中已盘点的商品
        tv_pend_check_already.setSelected(true);
    }

    /**
     * 设置汇总
     */
    private void setListView() {
        // Inflated without a parent; only the sum_l subtree is kept, and its labels and totals are
        // filled in below.
        sum_view = View.inflate(this, R.layout.pos_report_header, null).findViewById(R.id.sum_l);
        ((TextView) sum_view.findViewById(R.id.sum_qty_lab)).setText(R.string.pos_pend_check_have);//已盘点
        ((TextView) sum_view.findViewById(R.id.sum_amount_lab)).setText(R.string.pos_pend_check_not);//未盘点

        sum_amount = (TextView) sum_view.findViewById(R.id.sum_amount);
        sum_qty = (TextView) sum_view.findViewById(R.id.sum_qty);
        //总统计
        sum_amount.setText("6.00");
        sum_qty.setText("2.00");
    }

    /**
     * 设置右边标题
     */
    private void setRightTitle() {
        // With a non-null root, View.inflate attaches the layout to that title container and
        // returns the container, so the lookups below search the right title area.
        View inflate = View.inflate(this, R.layout.title_pend_stock_check, getTitleRightCustomize());
        View right1 = inflate.findViewById(R.id.title_right_text1);
        View right2 = inflate.findViewById(R.id.title_right_text2);

        right1.setOnClickListener(this);
        right2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tracking runs before the switch, so every click is recorded, even for ids no case
        // handles.
        TrackViewHelper.trackViewOnClick(v);
        // One listener serves the five body views and the two title buttons. The search icon's id
        // comes from com.ixsalia.db.R, not this module's R.
        switch (v.getId()) {
            case R.id.tv_pend_check_already://已盘点
                alreadyCheck();
                break;
            case R.id.tv_pend_check_not://未盘点
                notCheck();
                break;
            case R.id.rl_pend_check_rang://盘点范围
                rang();
                break;
            case com.ixsalia.db.R.id.iv_product_check_search://搜索
                search();
                break;
            case R.id.btn_end_pend_check://结束盘点
                endPendCheck();
                break;
            case R.id.title_right_text1://生效
                takeEffect();
                break;
            case R.id.title_right_text2://清除
                clear();
                break;
        }
    }

    private void endPendCheck() {
    }

    private void takeEffect() {
    }

    private void clear() {
    }

    private void search() {
    }

    private void rang() {

    }

    /**
     * The two tabs are exclusive: each handler selects one and clears the other. The "already
     * checked" tab starts selected from initView.
     */
    private void notCheck() {
        tv_pend_check_not.setSelected(true);
        tv_pend_check_already.setSelected(false);
    }

    private void alreadyCheck() {
        tv_pend_check_not.setSelected(false);
        tv_pend_check_already.setSelected(true);
    }

    @Override
    public void onLoadMoreRequested() {

    }
}
