/*
 * A ListView that shows one page at a time of product rows, read either from the main database
 * using a caller-supplied SQL query or from a bundled barcode database. setData stores the query,
 * the column names and the checked-product map, then loads page 0. onLoad, setListPage,
 * setIsBarcodeDB and LoadDataRunnable each reload a page through getListData, and setResultSize
 * then decides from the raw row count whether more pages remain. notifyData holds back adapter
 * refreshes while the list is scrolling, and onScrollStateChanged runs them once the list is idle
 * again. addRemoveItem records barcodes to hide and adjusts an offset that is passed to every page
 * query.
 */
package com.ixsalia.product.retail;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixsalia.milestone.DatabaseHelper;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.product.barcode.BarcodeDbHelper;
import com.ixsalia.product.barcode.BarcodeDbPath;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.FloatButton;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalRetailProductListView extends ListView implements AbsListView.OnScrollListener {
    private String[] arrFrom;
    /**
     * Incremented by LoadDataRunnable and loadListData before they fetch; setListPage and
     * setIsBarcodeDB leave it unchanged.
     */
    private int nPage;	// 当前加载的页面，从0开始
    public int pageSize = 20;	// 每页数据的条数
    /**
     * Matched with String.contains against this comma-joined text, so any column name that is a
     * substring of it, such as "fAmount", is read as a double and passed through AmountFormatter.
     */
    private static final String DOUBLETAB = "fAmount,fIncrementAmount,fReceived,fSalePrice,fChargeAmount,nStockQty,fStockPrice,fDiscountSalePrice";

    /**
     * getListData clears and refills this same list on every fetch, so it holds only the latest
     * page; setList swaps the reference and close sets it to null.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();  //显示产品信息的列表

    private boolean isLoading;  // 是否正在加载
    private int firstVisibleItem; // 第一个可见的Item
    private boolean isTouch = false; // 是否按下
    private static final int NONE = 0;
    public static final int START = -1;
    private int scrollState;
    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;
    private BaseAdapter adapter;
    private RelativeLayout lv_head;
    //刷新状态
    public static final int REFRESH = 0;
    public static final int LOAD = 1;
    public static final int COMPLETE = 2;

    /**
     * Set by setResultSize; true once a fetch returns fewer rows than pageSize.
     */
    private boolean isLoadFull;
    private FloatButton btnFloat;
    private ArrayList<String> arrremoveItems = new ArrayList<String>();  //库存中删除的的商品
    private ArrayList<String> arrCreateItems = new ArrayList<String>();	//库存中新建的的商品
    /**
     * Passed with pageSize and page to both page queries; addRemoveItem raises or lowers it, and
     * getListData lowers it for rows that are both removed and created.
     */
    private int nMissedProductCount = 0;
    private Context mContext;
    private OnLoadCompleteListener mOnLoadLsn;
    private DatabaseHelper db;
    private BarcodeDbHelper dbBarcode;
    private boolean bIsBarcodeDB = false;

    /**
     * Set when notifyData is called mid-scroll and cleared when the deferred refresh finally runs
     * at idle.
     */
    private boolean postNotifyData = false;

    private String sSql;
    private String[] para;

    /**
     * Keyed by product _id; getListData replaces matching values with the freshly built row maps.
     */
    private HashMap<Long, Map<String, String>> checkedProductList;

    /**
     * Holds the sBarcode of the last row kept by the most recent fetch; moreThanLastBarcode
     * compares against it.
     */
    String sLastBarcode = "";

    /**
     * Advances nPage before loading, so each run fetches the next page; unlike loadListData it
     * does not call mOnLoadLsn.
     */
    Runnable LoadDataRunnable = new Runnable() {
        @Override
        public void run() {
            nPage++;
            Log.e("正在加载第" + nPage, "isLoading" + isLoading + "isLoadFull->" + isLoadFull);
            setResultSize(getListData(nPage, checkedProductList));
            notifyData();
            isLoading = false;
        }
    };

    public HorizontalRetailProductListView(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    public HorizontalRetailProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyAutoListView);
        array.recycle();
        initView(context);
    }

    public HorizontalRetailProductListView(Context context) {
        super(context);
        // Only this constructor stores the context; with the other two, mContext stays null until
        // setData supplies one, and getListData needs it to create a database helper.
        this.mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        setOnScrollListener(this);
    }

    /**
     * Runs one page query, skips rows whose _id is in arrremoveItems, converts every arrFrom
     * column into a string map, and replaces the contents of list with the result.
     */
    private int getListData(int page, HashMap<Long, Map<String, String>> checkedProductList) {
        Cursor cursor;
        List<Map<String, String>> dbList = new ArrayList<Map<String, String>>();
        if (this.bIsBarcodeDB == false) {
            // Both helpers are created lazily and reused until close or closeDB sets them back to
            // null.
            if (db == null) db = new DatabaseHelper(this.mContext);

            cursor = db.query(sSql, para, pageSize, page, nMissedProductCount);
        } else {
            if (dbBarcode == null) {
                dbBarcode = new BarcodeDbHelper(this.mContext,
                    BarcodeDbPath.barcodeDir(this.mContext)
                        + "barcode.db", R.raw.barcode);
            }
            cursor = dbBarcode.queryProductPage(pageSize, page, nMissedProductCount);
        }

        int nDatalength = cursor.getCount();

        System.out.println("nDatalength=" + nDatalength);
        while (cursor.moveToNext()) {
            boolean bRemoveFlag = false;
            // The _id is read as a string because addRemoveItem stores barcodes to hide as
            // strings.
            String sBarcode = cursor.getString(cursor.getColumnIndex("_id"));

            if (this.arrremoveItems != null && this.arrremoveItems.contains(sBarcode)) {
                //该条码在库存中被删, 判断是一个新的商品(0:新建; 1:旧的
                bRemoveFlag = true;
                if (this.arrCreateItems != null && this.arrCreateItems.contains(sBarcode)) {
                    // This runs on every fetch in which the row appears, so reloading the same
                    // page lowers the count again.
                    nMissedProductCount--;	//已经遍历过的需要减去
                }
            }

            if (bRemoveFlag)
                continue;

            // Updated only for rows that are kept, so after the loop it holds the last visible
            // row's barcode.
            sLastBarcode = cursor.getString(cursor.getColumnIndex("sBarcode"));

            Map<String, String> map = new HashMap<String, String>();
            long productId = cursor.getLong(cursor.getColumnIndex("_id"));
            map.put("_id", String.valueOf(productId));
            for (int i = 0; i < arrFrom.length; i++) {
                if (DOUBLETAB.contains(arrFrom[i])) {
                    map.put(arrFrom[i], AmountFormatter.format(cursor
                        .getDouble(cursor.getColumnIndex(arrFrom[i]))));
                    // nStockQty also matches DOUBLETAB, so its AmountFormatter value is
                    // overwritten here with three-decimal formatting.
                    if ("nStockQty".equals(arrFrom[i])) {
                        map.put("nStockQty", ToastUtil.formatDecimal(
                            cursor.getDouble(cursor.getColumnIndex("nStockQty")), 3));
                    }
                } else
                    map.put(arrFrom[i], cursor.getString(cursor
                        .getColumnIndex(arrFrom[i])));
            }
            //定位已选中的产品
            if (checkedProductList != null && checkedProductList.containsKey(productId)) {
                // The caller's map entry is replaced with this row map, so later reads of
                // checkedProductList see the displayed row, including its isChecked flag.
                map.put("isChecked", "true");
                checkedProductList.put(productId, map);
            }
            dbList.add(map);
        }

        cursor.close();

        // Clearing and refilling keeps the same List object that getList returned.
        list.clear();
        list.addAll(dbList);
        Log.e("nPage", "nPage->" + page + "nDatalength->" + nDatalength);

        // Returns the count before removed rows are skipped; for example, a 20-row page with 2
        // hidden rows leaves 18 in list but returns 20, so isLoadFull stays false.
        return nDatalength;
    }

    // 滚动时调用
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;


        // The floating button reacts only after a touch has set isTouch: it hides once the first
        // visible row is past index 0 and shows again at the top; initTouch and initData clear the
        // flag.
        if (firstVisibleItem > 0 && btnFloat != null && isTouch) {
            btnFloat.hide();
        } else if (firstVisibleItem == 0 && btnFloat != null && isTouch) {
            btnFloat.show();
        }
    }

    // 滚动状态改变时回调
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // 0 is SCROLL_STATE_IDLE; a refresh deferred during scrolling runs now.
        if (postNotifyData == true && scrollState == 0)
            notifyData();

        ifNeedLoad(view, scrollState);
    }

    private void ifNeedLoad(AbsListView view, int scrollState) {
        try {
            // Index of the last adapter position including headers and footers; for example, 20
            // rows with one header and no footer gives 20.
            int sum = list.size() + getHeaderViewsCount() + getFooterViewsCount() - 1; //最后一个Item的索引
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == sum) {
                    if (!isLoadFull) {
                        System.out.println("onLoad");
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // A negative vertical mouse-wheel axis value is reported as an idle scroll state, which
        // runs any deferred refresh and the end-of-list check.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // 获取滚动屏幕
                    float mVScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (mVScroll < 0) {
                        Log.i("onGenericMotionEvent", "down" + mVScroll);
                        onScrollStateChanged(this, 0);
                    }
                    break;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    // 手指按下时调用
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        isTouch = true;
        // Exceptions thrown by the superclass touch handling are printed and the event is reported
        // as not handled.
        try {
            return super.onTouchEvent(ev);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overloads setAdapter to keep a BaseAdapter reference, which notifyData uses for
     * notifyDataSetChanged and getAdapter returns.
     */
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public List<Map<String, String>> getList() {
        return list;
    }

    public void setList(List<Map<String, String>> list) {
        this.list = list;
        notifyData();
    }

    // 刷新数据，在增加了新的数据后调用
    public void notifyData() {

        // Refreshes only while idle; during a fling or touch scroll it sets postNotifyData
        // instead.
        if (this.scrollState == 0) {
            postNotifyData = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                AppLogger.log("width=" + layoutParams.width + "  height=" + layoutParams.height);
                // The layout parameters' width and height are passed directly to onMeasure as its
                // two measure-spec arguments.
                onMeasure(layoutParams.width, layoutParams.height);
            }
        } else
            postNotifyData = true;
    }

    /**
     * Must be called before any paging method; sql and para go to DatabaseHelper.query unchanged,
     * and from names the columns copied into each row map.
     */
    public void setData(Context context, String sql, String[] para,
                        String[] from, HashMap<Long, Map<String, String>> checkedProductList) {
        this.mContext = context;
        this.sSql = sql;
        this.para = para;

        this.arrFrom = from;

        this.checkedProductList = checkedProductList;

        setResultSize(getListData(0, checkedProductList));
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPage(int nPage) {
        this.nPage = nPage;
    }

    public int getPage() {
        return nPage;
    }

    public void setListViewPos(int pos) {
        setSelection(pos);
    }

    public int getPageSize() {
        return pageSize;
    }

    // 关闭数据库
    public void close() {
        // Releases both helpers, then empties and refreshes the list before dropping the
        // reference, so the adapter is notified of an empty data set first.
        if (db != null) {
            db.close();
            db = null;
        }

        if (dbBarcode != null) {
            dbBarcode.close();
            dbBarcode = null;
        }


        if (list != null) {
            list.clear();
            notifyData();
            list = null;
        }

    }

    public void setHeadStockPriceVisible(boolean visible){
        View tv_stock_price = lv_head.findViewById(R.id.tv_stock_price);
        if(visible){
            tv_stock_price.setVisibility(View.VISIBLE);
        }else {
            tv_stock_price.setVisibility(View.GONE);
        }
    }

    public void setIsBarcodeDB(boolean bIsBarcodeDB) {
        this.bIsBarcodeDB = bIsBarcodeDB;
        // Switching the source reloads page 0 but leaves nPage as it was.
        setResultSize(getListData(0, checkedProductList));
    }

    public void setButtonFloat(FloatButton btnFloat) {
        this.btnFloat = btnFloat;
    }

    public void setOnLoadLsn(OnLoadCompleteListener mOnLoadLsn) {
        this.mOnLoadLsn = mOnLoadLsn;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onLoadComplete() {
        isLoading = false;
    }

    /**
     * Same release as close, but the list and its contents are kept.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
            db = null;
        }

        if (dbBarcode != null) {
            dbBarcode.close();
            dbBarcode = null;
        }
    }
    /**
     * sRemoveBarcode is later matched against row _id values, while sBarcode is compared with
     * sLastBarcode. Flag 0 also records the item as created and raises the offset when sBarcode
     * does not sort after the last loaded barcode. Flag 1 lowers the offset when sBarcode does
     * sort after it. Any other flag only records the removal.
     */
    public void addRemoveItem(String sRemoveBarcode, String sBarcode, int flag) {
        arrremoveItems.add(sRemoveBarcode);

        if (flag == 0) {
            arrCreateItems.add(sRemoveBarcode);	//新产品,需要备份一下, 显示的时候要移除
            if (moreThanLastBarcode(sBarcode) == false) {
                nMissedProductCount++;
            }
        } else {
            if (flag == 1 && moreThanLastBarcode(sBarcode)) {
                nMissedProductCount--;
            }
        }
    }

    /**
     * A longer string counts as greater; with equal lengths the first differing character decides.
     * For example, "1234" vs "999" gives true, "120" vs "119" gives true at index 1, and an
     * identical or shorter string gives false.
     */
    private boolean moreThanLastBarcode(String sInputBarcode) {
        int nInputBarcode = sInputBarcode.length();
        int nLastBarcode = sLastBarcode.length();

        if (nInputBarcode > nLastBarcode) {
            return true;
        }

        if (nInputBarcode == nLastBarcode) {
            // 长度相同时按第一个不同的字符比较
            for (int i = 0; i < nInputBarcode; i++) {
                if (sInputBarcode.charAt(i) != sLastBarcode.charAt(i)) {
                    return sInputBarcode.charAt(i) > sLastBarcode.charAt(i);
                }
            }
        }

        return false;

    }

    public void clearList() {
        list.clear();
        notifyData();
    }

    /**
     * Resets paging, the scroll and touch flags, and the removal tracking without running a query;
     * the adapter is notified directly, ignoring any scroll in progress.
     */
    public void initData() {
        nPage = 0;
        if (list != null)
            list.clear();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        scrollState = 0;
        firstVisibleItem = 0;
        isLoading = false;
        isLoadFull = false;
        isTouch = false;
        arrremoveItems.clear();
        arrCreateItems.clear();
        nMissedProductCount = 0;
    }

    public void initTouch() {
        isTouch = false;
    }

    public void onRefresh() {
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(); // 下拉刷新监听接口
        }
    }

    /**
     * Delegates to an OnLoadListener when one is set, and otherwise loads the next page itself.
     */
    public void onLoad() {
        if (onLoadListener != null) {
            onLoadListener.onLoad2(); // 上拉监听接口
        } else {
            loadListData();
        }
    }

    /**
     * Increments nPage before fetching, then reports completion through mOnLoadLsn, which must be
     * set beforehand through setOnLoadLsn.
     */
    private void loadListData() {
        Log.e("onload", "page->" + nPage);
        nPage += 1;
        Log.e("正在加载第" + nPage, "isLoading" + isLoading + "isLoadFull->" + isLoadFull);
        setResultSize(getListData(nPage, this.checkedProductList));
        notifyData();
        isLoading = false;
        mOnLoadLsn.onListLoaded();
    }

    //加载第page页的数据,用于重新加载一页后 不进行第page+1页的加载
    public void setListPage(int page) {
        // Reloads the given page without changing nPage; mOnLoadLsn must be set.
        setResultSize(getListData(page, this.checkedProductList));
        notifyData();
        isLoading = false;
        mOnLoadLsn.onListLoaded();
    }

    /**
     * With pageSize 20: a result of 0 or 7 marks the list full, and 20 marks it not full; a
     * negative count or one above pageSize leaves the flag unchanged.
     */
    public void setResultSize(int resultSize) {
        AppLogger.log("resultSize=" + resultSize);
        if (resultSize == 0) {
            isLoadFull = true;
        } else if (resultSize > 0 && resultSize < pageSize) {
            isLoadFull = true;
        } else if (resultSize == pageSize) {
            isLoadFull = false;
        }
    }

    /**
     * Listview头部下拉刷新的回调接口
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Listview底部上拉加载更多的回调接口
     */
    public interface OnLoadListener {
        public void onLoad2();
    }

    public interface OnLoadCompleteListener {
        public void onListLoaded();
    }

    AdapterView.OnItemClickListener onItemClickListener;

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        Log.e("事件", "点击了" + position);
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            // Positions are shifted down by one before reaching the listener, so a click at
            // position 1 arrives as 0.
            onItemClickListener.onItemClick(this, view, position - 1, id);
            return true;
        }
        return false;
    }

    /**
     * Same dispatch and position shift as performItemClick, without playing the click sound.
     */
    public boolean performItemClickNoSound(View view, int position, long id) {
        Log.e("事件", "点击了" + position);
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position - 1, id);
            return true;
        }
        return false;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Stored in this class's own field instead of the superclass; only performItemClick and
        // performItemClickNoSound read it.
        onItemClickListener = listener;
    }

    private void refreshHeaderViewByState() {
    }

    private void topPadding(int topPadding) {
    }

}
