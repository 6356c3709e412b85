/*
 * Shows the products set up for barcode scales as a paged, sortable, searchable list and hands
 * loading, sending and printing to BarcodeScaleProductPresenter, which reports back through the
 * ProductListView methods here. The int sort and the pattern filterTxt are shared state: every
 * load, page fetch, send-all and print-all request passes both, so a sort change or a search
 * carries over to all of them. Each header arrow carries its sort code as a tag, and picking one
 * updates sort and the export model, then reloads from the start. Tapping a row or the floating
 * button opens BarcodeScaleDetailDialog, whose callbacks redraw the touched row or reload the
 * list.
 */
package com.ixsalia.setting.scale.activty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.adapter.BarcodeScaleProductAdapter;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.setting.barcodescale.dialog.BarcodeScaleDetailDialog;
import com.ixsalia.setting.barcodescale.model.BarcodeScaleExportModel;
import com.ixsalia.setting.barcodescale.presenter.BarcodeScaleProductPresenter;
import com.ixsalia.setting.barcodescale.contract.ProductListView;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FloatButton;
import com.ixsalia.ui.export.ExportDialogUtils;
import com.ixsalia.ui.recycleview.FabScrollListener;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScaleProductListActivity extends ActivityRoot implements ProductListView, BaseQuickAdapter.RequestLoadMoreListener, FabScrollListener.OnFabVisibilityListener {
    /**
     * Request code that onActivityResult matches, together with RESULT_OK, before opening the
     * detail dialog for the returned product.
     */
    public static final int SELECT_PRODUCT = 10001;
    private RecyclerView mRecyclerView;
    /**
     * The twelve sort arrows in code order, so index i holds the arrow tagged with code i+1;
     * onFail relies on this when it selects index 10 for code 11.
     */
    private View[] vSortViews;
    private int sort;//1、2=名称，3、4=数量，5、6=零售价，7、8=PLU，9、10=快捷键，11、12=状态
    private ExportDialogUtils exportDialogUtils;
    private BarcodeScaleExportModel barcodeScaleExportModel;
    private List<BarScaleProductEntity> list = new ArrayList<>();
    private BarcodeScaleProductAdapter mAdapter;
    private Context mContext;
    private BarcodeScaleProductPresenter mPresenter;
    private EditText et_query;
    private View search;
    private View first_load;
    /**
     * Filter passed with every request; starts as "%%" and a search replaces it with the trimmed
     * query wrapped in "%". Empty input is rejected, so once set the filter only changes with
     * another non-empty search.
     */
    private String filterTxt = "%%";
    /**
     * Product handed to the detail dialog; set to null before opening it for a new product.
     */
    private BarScaleProductEntity bse = null;
    private View printButton;
    private View sendAllButton;
    private View printProgress;
    private View sendProgress;
    private View exportButton;
    private BarcodeScaleDetailDialog mDialog;
    private FloatButton btnFloat;
    /**
     * Row index given by the item click and used with getItem, without the header; the dialog
     * callbacks add the header count to turn it into an adapter position.
     */
    private int position;
    View.OnClickListener OnClickSendAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            // Uses the list's current sort and filter, with mode 4; print-all below does the same
            // with mode 3.
            mPresenter.sendAll(sort,4, filterTxt);
        }
    };

    View.OnClickListener OnClickPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            mPresenter.printAll(sort,3, filterTxt);
        }
    };
    View.OnClickListener OnClickExportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            exportDialogUtils.show();
        }
    };
    View.OnClickListener OnClickSearchListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            ToastUtil.hideKeyboard(mContext, v);
            // Disabled while the input is read and the load requested, and re-enabled on both the
            // empty-input return and the normal end.
            search.setClickable(false);
            String strSearch = et_query.getText().toString().trim();
            if(TextUtils.isEmpty(strSearch)){
                ToastUtil.showToast(R.string.pos_check_product_input_nothing);
                search.setClickable(true);
                return;
            }
            // Example: typing "  apple " stores "%apple%", which later sort changes, page loads,
            // send-all and print-all keep using even though the box is cleared below.
            filterTxt = "%"+strSearch+"%";
            // Mode 2 is used for search; sort is left as is, so results keep the current order.
            getData(sort,2, filterTxt);
            et_query.setText("");
            search.setClickable(true);
        }
    };

    /**
     * The modes passed in this class are 0 on start, sort change and reloads, 1 on load-more and 2
     * on search.
     */
    private void getData(int sort,int getMode,String filterTxt) {
        mPresenter.loadProducts( sort,getMode, filterTxt);
    }


    private void initAdapter() {
        // Inflated against the RecyclerView's parent with attach false, so the empty view and the
        // header get that parent's layout params without being added to it.
        View nodata = getActivity().getLayoutInflater().inflate(R.layout.pos_stock_manage_nodata, (ViewGroup) mRecyclerView.getParent(), false);
        ((TextView)nodata.findViewById(com.ixsalia.meituan.R.id.tv_no_data)).setText(R.string.pos_no_product_to_send);
        mAdapter = new BarcodeScaleProductAdapter(list, mContext);
        mAdapter.setEnableLoadMore(false);
        mAdapter.setEmptyView(nodata);
        View head = getActivity().getLayoutInflater().inflate(R.layout.pos_barcode_scale_product_list_head, (ViewGroup) mRecyclerView.getParent(), false);
        // Builds vSortViews, which the arrow listener and onFail index into, so it has to run
        // before the first load in onCreate.
        setSort(head);
        mAdapter.addHeaderView(head);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        // The scroll listener calls onHide and onShow here, which hide and show the floating add
        // button.
        mRecyclerView.addOnScrollListener(new FabScrollListener(this));
        mAdapter.setOnLoadMoreListener(this, mRecyclerView);
        mRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                BarcodeScaleProductListActivity.this.position = position;
                // true opens an existing row; the floating button passes null with false for a new
                // product.
                mDialog.show((BarScaleProductEntity)mAdapter.getItem(position),true);
            }
        });
    }

    private void initDialog() {
        if (mDialog == null){
            mDialog = new BarcodeScaleDetailDialog(this, new BarcodeScaleDetailDialog.DialogCallback() {
                @Override
                public void onProductUpdated() {
                    // The tapped row's index plus the header count gives its adapter position.
                    mAdapter.notifyItemChanged(position+mAdapter.getHeaderLayoutCount());
                }

                @Override
                public void onHotKeyOccupied(int hotkey) {
                    // Only products in pages already loaded are searched, and only the first one
                    // holding the key has it cleared to 0 and redrawn.
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        BarScaleProductEntity bse = (BarScaleProductEntity) mAdapter.getData().get(i);
                        if (bse.getHotKey()==hotkey){
                            bse.setHotKey(0);
                            mAdapter.notifyItemChanged(i+mAdapter.getHeaderLayoutCount());
                            break;
                        }
                    }
                }

                @Override
                public void onRequestFinished(boolean requestSuccess) {
                    // On success only the tapped row is redrawn; on failure the whole list reloads
                    // from the start with mode 0 and the current sort and filter.
                    if (requestSuccess)
                        mAdapter.notifyItemChanged(position+mAdapter.getHeaderLayoutCount());
                    else
                        getData(sort, 0, filterTxt);
                }
            });
        }
    }

    private void initExport() {
        barcodeScaleExportModel = new BarcodeScaleExportModel(this);
        // Starts on sort 1 like the list; the arrow listener and onFail keep it in step after
        // that.
        barcodeScaleExportModel.setSort(1);
        exportDialogUtils = new ExportDialogUtils(this,barcodeScaleExportModel);
    }

    private void initTitle() {
        // Inflates the send, print and export controls straight into the title's right-side
        // container; the export button is hidden at the end of this method.
        View head = View.inflate(this, R.layout.pos_send_barcode_scale_print_button_alone, getTitleRightCustomize());
        sendAllButton = head.findViewById(com.ixsalia.db.R.id.title_right_text);
        sendAllButton.setOnClickListener(OnClickSendAllListener);
        printButton = head.findViewById(R.id.print_text);
        printButton.setOnClickListener(OnClickPrintListener);
        exportButton = head.findViewById(com.ixsalia.db.R.id.export_button);
        exportButton.setOnClickListener(OnClickExportListener);
        printProgress = head.findViewById(com.ixsalia.db.R.id.ivProgress);
        sendProgress = head.findViewById(com.ixsalia.meituan.R.id.ivProgress_right);
        exportButton.setVisibility(View.GONE);
    }

    private void initView(){
        mRecyclerView = findViewById(R.id.lv_right);
        search = findViewById(com.ixsalia.db.R.id.iv_product_check_search);
        first_load = findViewById(com.ixsalia.vip.R.id.first_load);
        search.setOnClickListener(OnClickSearchListener);
        et_query = findViewById(com.ixsalia.meituan.R.id.et_query);
        btnFloat = findViewById(R.id.btnFloat);
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // A null product with false opens the dialog to add a new product.
                bse = null;
                mDialog.show(bse, false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentViewSetCustomTitle(R.layout.activity_barcode_scale_product_list);
        setTitleTextView(R.string.pos_title_scale_product);
        initTitle();
        initView();
        initAdapter();
        // Created after the views exist, since getData two lines down calls into it.
        mPresenter = new BarcodeScaleProductPresenter(mContext,this);
        // Starts on sort 1, matching the arrow the header marks as selected; setSelected does not
        // fire the arrow listener.
        sort=1;
        getData(sort,0,filterTxt);
        // mDialog is created here; row taps, the floating button and onActivityResult all show it.
        initDialog();
        initExport();
    }

    @Override
    public void onHide() {
        btnFloat.hide();
    }

    @Override
    public void onShow() {
        btnFloat.show();
    }

    @Override
    public void load(ArrayList<BarScaleProductEntity> list) {
        // Appends a page to the rows already shown; refresh below replaces all rows instead.
        mAdapter.addData(list);
    }

    @Override
    public void refresh(ArrayList<BarScaleProductEntity> list) {
        mAdapter.setNewData(list);
    }

    @Override
    public void showSendWaitView() {
        sendAllButton.setVisibility(View.GONE);
        sendProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendWaitView() {
        // Posted with runOnUiThread, so it can be called from a thread other than the main one;
        // showSendWaitView runs directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendAllButton.setVisibility(View.VISIBLE);
                sendProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showPrintWaitView() {
        // INVISIBLE keeps the print button's space in the title row, whereas the send button above
        // is set GONE.
        printButton.setVisibility(View.INVISIBLE);
        printProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePrintWaitView() {
        printButton.setVisibility(View.VISIBLE);
        printProgress.setVisibility(View.GONE);
    }

    @Override
    public void showFirstLoadingView() {
        first_load.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFirstLoadingView() {
        first_load.setVisibility(View.GONE);
    }

    @Override
    public void loadComplete(boolean isLastPage) {
        // loadMoreEnd on the last page, loadMoreComplete otherwise so a further page can be
        // requested.
        if (isLastPage) {
            mAdapter.loadMoreEnd(true);
        }else{
            mAdapter.loadMoreComplete();
        }
    }

    @Override
    public void onFail(List<String> barcodeIds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads sorted by code 11 with mode 0 and moves sort and the header selection
                // to it, so the next page uses the same value.
                sort = 11;
                for (View sortView : vSortViews) {
                    // vSortViews[10] is the arrow tagged 11, so the header highlight matches the
                    // new sort.
                    sortView.setSelected(sortView == vSortViews[10]);
                }
                barcodeScaleExportModel.setSort(sort);
                getData(sort,0, filterTxt);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showMsg(final String msg) {
        // The toast is posted to the UI thread, so callers on other threads can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(msg);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == SELECT_PRODUCT) {
            // Reads the picked product from the "barcodeProducts" extra and opens the dialog with
            // the one-argument show.
            bse = (BarScaleProductEntity) data.getSerializableExtra("barcodeProducts");
            mDialog.show(bse);
        }
    }

    /**
     * Tags each of the twelve arrows with its sort code and each column label with its pair of
     * arrows, then gives every arrow one shared listener and marks code 1 as selected.
     */
    private void setSort(View head) {
        // 1、2=名称，3、4=数量，5、6=零售价，
        // 7、8=PLU，9、10=快捷键，11、12=状态
        View.OnClickListener sortClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // This local sort is the label's two-arrow pair and hides the int field of the
                // same name.
                View[] sort = (View[]) v.getTag();//把按钮加进去的 tag
                // Label clicks toggle within the pair: if the second arrow is selected the first
                // is picked, otherwise the second. Name starts on 1, so the first click gives 2
                // and the next gives 1. Quantity is stored down-first as {4, 3}, so its first
                // click gives 3.
                if (sort[1].isSelected()) {
                    performClick(sort[0]);
                } else {
                    performClick(sort[1]);
                }
            }
        };

        //名称
        View nameSortUp = head.findViewById(com.ixsalia.meituan.R.id.name_sort_up);
        nameSortUp.setTag(1);
        View nameSortDown = head.findViewById(com.ixsalia.meituan.R.id.name_sort_down);
        nameSortDown.setTag(2);
        View[] nameSort = {nameSortUp, nameSortDown};
        View name_lab = head.findViewById(R.id.name_lab);
        name_lab.setTag(nameSort);
        name_lab.setOnClickListener(sortClickListener);

        // 数量
        View numSortDown = head.findViewById(R.id.num_down);
        numSortDown.setTag(4);
        View numSortUp = head.findViewById(R.id.num_up);
        numSortUp.setTag(3);
        View[] stockSort = {numSortDown, numSortUp};
        View num_lab = head.findViewById(R.id.num_lab);
        num_lab.setTag(stockSort);
        num_lab.setOnClickListener(sortClickListener);

        // 零售价
        View sale_price_up = head.findViewById(R.id.sale_price_up);
        sale_price_up.setTag(5);
        View sale_price_down = head.findViewById(R.id.sale_price_down);
        sale_price_down.setTag(6);
        View[] salePriceSort = {sale_price_up, sale_price_down};
        View sale_price_lab = head.findViewById(R.id.sale_price_lab);
        sale_price_lab.setTag(salePriceSort);
        sale_price_lab.setOnClickListener(sortClickListener);

        // PLU
        View plu_up = head.findViewById(R.id.plu_sort_up);
        plu_up.setTag(7);
        View plu_down = head.findViewById(R.id.plu_sort_down);
        plu_down.setTag(8);
        View[] vpluSort = {plu_up, plu_down};
        View plu_lab = head.findViewById(R.id.plu_lab);
        plu_lab.setTag(vpluSort);
        plu_lab.setOnClickListener(sortClickListener);

        // 快捷键
        View hot_up = head.findViewById(R.id.hot_key_sort_up);
        hot_up.setTag(9);
        View hot_down = head.findViewById(R.id.hot_key_sort_down);
        hot_down.setTag(10);
        View[] starSort = {hot_up, hot_down};
        View hot_lab = head.findViewById(R.id.hot_key_lab);
        hot_lab.setTag(starSort);
        hot_lab.setOnClickListener(sortClickListener);

        // 状态
        View state_up = head.findViewById(R.id.sate_sort_up);
        state_up.setTag(11);
        View state_down = head.findViewById(R.id.sate_sort_down);
        state_down.setTag(12);
        View[] vstateSort = {state_up, state_down};
        View state_lab = head.findViewById(R.id.state_lab);
        state_lab.setTag(vstateSort);
        state_lab.setOnClickListener(sortClickListener);

        // Listed in code order 1 to 12, so quantity's up arrow comes before its down arrow here
        // even though its pair is stored down-first.
        vSortViews = new View[]{nameSortUp, nameSortDown, numSortUp,
            numSortDown, salePriceSort[0], salePriceSort[1], plu_up, plu_down,
            hot_up, hot_down, state_up, state_down
        };

        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                //只有当前显示的View是选中状态
                for (View sortView : vSortViews) {
                    // Only the clicked arrow ends up selected, so one column at a time shows a
                    // sort mark.
                    sortView.setSelected(sortView == v);
                }
                // Example: tapping the PLU down arrow sets sort to 8, passes it to the export
                // model and reloads with mode 0.
                sort = (Integer) v.getTag();
                barcodeScaleExportModel.setSort(sort);
                getData(sort,0, filterTxt);
            }
        };

        for (View v : vSortViews) {
            v.setOnClickListener(onClick);
        }
        nameSortUp.setSelected(true);

    }

    @Override
    public void onLoadMoreRequested() {
        // The next page uses mode 1 with the same sort and filter as the rows already shown.
        getData(sort,1, filterTxt);
    }

    @Override
    public void refreshALLState( final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applies state to every row through the adapter, posted to the UI thread.
                mAdapter.updateAllState(state);
            }
        });
    }

}
