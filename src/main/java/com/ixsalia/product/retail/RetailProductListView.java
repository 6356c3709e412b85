/*
 * Shows retail product rows in a ListView that pages them in from either a local SQL database or a
 * barcode database. setData stores the query, its parameters and the column names to copy, then
 * loads page 0. Each page is read by getListData into maps that are appended to the shared list,
 * and setResultSize uses the row count to decide whether more pages exist. When the list stops on
 * the last row, or the mouse wheel moves down, onLoad either hands off to an OnLoadListener or
 * loads the next page itself. Adapter refreshes wait while the list is scrolling and run once it
 * goes idle, and removed or created barcodes change which rows are skipped and the offset passed
 * to the queries.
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

public class RetailProductListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Kept here instead of in the superclass because setOnItemClickListener is overridden, so
     * clicks reach it only through performItemClick and performItemClickNoSound.
     */
    AdapterView.OnItemClickListener onItemClickListener;

    private FloatButton btnFloat;
    
    /**
     * Column names copied from each cursor row into its map; setData sets them, and no page can be
     * read before that.
     */
    private String [] arrFrom;
    
    private RelativeLayout lv_head;

    private BaseAdapter adapter;
    private int firstVisibleItem;
    private boolean isTouch;

    private boolean isLoadFull;
    private boolean isLoading;

    private int nPage;
    
    private String [] para;
    private String sSql;

    /**
     * Rows loaded so far across all pages; getListData appends to it, initData and clearList empty
     * it, and close sets it to null.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    //按double读取并格式化的字段
    private static final String DOUBLETAB="fAmount,fIncrementAmount,fReceived,fSalePrice,fChargeAmount,nStockQty,fStockPrice,fDiscountSalePrice";
    //默認20條
    public int pageSize = 20;
    /**
     * Created on first use in getListData and released by close or closeDB; the next read creates
     * a new one.
     */
    private DatabaseHelper db;
    private OnRefreshListener onRefreshListener;

    private OnLoadListener onLoadListener;
    /**
     * Called at the end of loadListData, so it must be set with setOnLoadLsn before a page loads
     * there without an OnLoadListener.
     */
    private OnDataLoadedListener mOnLoadLsn;

    private static final int NONE = 0;
    public final static int START = -1;
    public final static int REFRESH = 0;
    public final static int LOAD = 1;
    public final static int COMPLETE = 2;

    private BarcodeDbHelper dbBarcode;
    private Context mContext;

    //需要移除的商品
    private ArrayList<String> arrremoveItems = new ArrayList<String>();
    //需要创建的商品
    private ArrayList<String> arrCreateItems = new ArrayList<String>();
    //在需要移除的请单中缺少的个数
    private int nMissedProductCount = 0;

    /**
     * 外部需要设置是否Barcodedb
     */
    private boolean bIsBarcodeDB = false;

    /**
     * Set when notifyData is called mid-scroll, so onScrollStateChanged does the refresh once the
     * list settles.
     */
    private boolean postNotifyData = false;

    /**
     * Caller's map of selected rows keyed by _id; getListData marks matching rows and puts the new
     * row map back under the same key.
     */
    private HashMap<Long, Map<String, String>> checkedProductList;

    /**
     * Same steps as loadListData, except that it does not call the OnDataLoadedListener.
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

    public RetailProductListView(Context context) {
        super(context);
        // Only this constructor stores the context; with the others, setData must supply it before
        // the database helpers are created.
        this.mContext = context;
        initView(context);
    }

    public RetailProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyAutoListView);
        typedArray.recycle();
        initView(context);
    }

    public RetailProductListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void topPadding(int topPadding) {
    }

    private void refreshHeaderViewByState() {
    }

    /**
     * 滑到最后一个item并停止滚动时，若未加载完则加载下一页
     */
    private void ifNeedLoad(AbsListView view, int scrollState) {
        try {
            // Adapter position of the final row: rows loaded plus header and footer rows, minus
            // one. With 20 rows, one header and no footer, last is 20.
            int last = this.list.size() + this.getHeaderViewsCount() + this.getFooterViewsCount()-1;
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == last) {
                if (!isLoadFull) {
                    System.out.println("onLoad");
                    onLoad();
                }
            }
        } catch (Exception e) {
        }
    }

    private void initView(Context context) {
        setOnScrollListener(this);
    }
    /**
     * 加载下一页，有外部监听时交给监听处理
     */
    public void onLoad() {
        // An external listener takes over completely, and the page counter is not advanced here.
        if (onLoadListener != null) {
            onLoadListener.onLoad();
        } else {
            loadListData();
        }
    }

    /**
     * 加载下一页的listview数据
     */
    private void loadListData() {
        Log.e("onload", "page->" + nPage);
        // Pages are zero-based: setData reads page 0, so the first call here reads page 1.
        nPage++;
        Log.e("正在加载第" + nPage, "isLoading" + isLoading+"isLoadFull->"+isLoadFull);
        // The count includes rows skipped as removed, so a page of 20 with 2 skipped still counts
        // as full.
        setResultSize(getListData(nPage, checkedProductList));
        notifyData();
        isLoading = false;
        mOnLoadLsn.onDataLoaded();
    }

    public void onRefresh() {
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onLoadComplete() {
        isLoading = false;
    }

    public void clearList() {
        list.clear();
        notifyData();
    }

    private int scrollState;

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Remembered so notifyData can decide whether to refresh now or wait.
        this.scrollState = scrollState;
        if (postNotifyData && scrollState == OnScrollListener.SCROLL_STATE_IDLE)
            notifyData();

        ifNeedLoad(view, scrollState);
    }

    /**
     * 回调的位置减去表头的一行
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        Log.e("事件", "点击了" + position);
        boolean handled = false;
        // Without a listener no sound plays and false is returned; the superclass click handling
        // is not called in either case.
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onItemClick(this, view, position - 1, id);
            handled = true;
        }
        return handled;
    }
    /**
     * Same as performItemClick, with the same one-row header offset but without the click sound.
     */
    public boolean performItemClickNoSound(View view, int position, long id) {
        Log.e("事件", "点击了" + position);
        boolean handled = false;
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position - 1, id);
            handled = true;
        }
        return handled;
    }

    /**
     * 鼠标滚轮向下滚动时按停止滚动处理，以便触发加载下一页
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only mouse wheel input is handled here. A downward wheel step has a negative
        // AXIS_VSCROLL value and is reported as an idle scroll state, so reaching the last row by
        // wheel can also start loading.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    float gotoDown = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (gotoDown < 0.0f) {
                        Log.i("onGenericMotionEvent", "down" + gotoDown);
                        onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
                    }
                    break;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Marks user interaction so onScroll shows or hides the float button only after a touch;
        // initData and initTouch clear the flag.
        isTouch = true;
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            // Exceptions from the superclass are logged, and the event is reported as not handled.
            e.printStackTrace();
            return false;
        }

    }

    public interface OnRefreshListener {
        public void onRefresh();
    }

    public interface OnLoadListener {
        public void onLoad();
    }

    public interface OnDataLoadedListener {
        public void onDataLoaded();
    }

    /**
     * 滚动中推迟刷新，停止滚动后再刷新
     */
    public void notifyData() {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            postNotifyData = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // After the adapter is notified, the view is measured again with the width and
                // height taken from its layout params.
                ViewGroup.LayoutParams params = this.getLayoutParams();
                AppLogger.log("width=" + params.width + "  height=" + params.height);
                this.onMeasure(params.width, params.height);
            }
        } else {
            postNotifyData = true;
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPage() {
        return nPage;
    }

    public void setPage(int nPage) {
        this.nPage = nPage;
    }

    public List<Map<String, String>> getList() {
        return list;
    }

    public void setList(List<Map<String, String>> list) {
        this.list = list;
        notifyData();
    }
    public void setResultSize(int resultSize) {

        AppLogger.log("resultSize=" + resultSize);
        // With pageSize 20, a result of 0 or 7 marks the data as fully loaded, and a result of 20
        // marks more to come; a result above pageSize leaves isLoadFull unchanged.
        if (resultSize == 0) {
            isLoadFull = true;
        } else if (resultSize > 0 && resultSize < pageSize) {
            isLoadFull = true;
        } else if (resultSize == pageSize) {
            isLoadFull = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;

        // Hides the float button once the first row scrolls out of view and shows it again back at
        // the top.
        if (firstVisibleItem > 0 && btnFloat != null && isTouch) {
            btnFloat.hide();
        } else if (firstVisibleItem == 0 && btnFloat != null && isTouch) {
            btnFloat.show();
        }
    }
    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setButtonFloat(FloatButton btnFloat) {
       this.btnFloat = btnFloat;
    }

    private int getListData(int page, HashMap<Long, Map<String, String>> checkedProductList) {
        // This local list shadows the field; rows collect here and are appended to the field after
        // the cursor is closed.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        int nDatalength;
        Cursor c;
        if (bIsBarcodeDB) {
            if (dbBarcode == null) {
                dbBarcode = new BarcodeDbHelper(mContext, BarcodeDbPath.barcodeDir(mContext) + "barcode.db", R.raw.barcode);
            }
            // Both sources page by size and page number, and both queries also receive
            // nMissedProductCount.
            c = dbBarcode.queryProductPage(pageSize, page, nMissedProductCount);
        } else {
            if (db == null) {
                db = new DatabaseHelper(mContext);
            }
            c = db.query(sSql, para, pageSize, page, nMissedProductCount);
        }

        // Counted before filtering, so skipped rows still count toward a full page.
        nDatalength = c.getCount();

        System.out.println("nDatalength=" + nDatalength);
        String barcode ;
        while (c.moveToNext()) {
            boolean isSkip = false;
            barcode = c.getString(c.getColumnIndex("_id"));

            // A removed barcode is left out; if it was also recorded as created, it was counted as
            // missing, and meeting it here lowers that count.
            if (arrremoveItems != null && arrremoveItems.contains(barcode)) {
                isSkip = true;
                if (arrCreateItems != null && arrCreateItems.contains(barcode)) {
                    nMissedProductCount--;
                }
            }

            if (isSkip) {
                continue;
            }
            // Tracks the barcode of the last row kept, which moreThanLastBarcode compares against.
            sLastBarcode = c.getString(c.getColumnIndex("sBarcode"));
            Map<String, String> map = new HashMap<String, String>();
            long _id = c.getLong(c.getColumnIndex("_id"));
            map.put("_id", String.valueOf(_id));
            for (int i = 0; i < arrFrom.length; i++) {
                // The name is matched as a substring of the comma-joined DOUBLETAB string, so any
                // name contained in it is read as a double and formatted by AmountFormatter.
                if (DOUBLETAB.contains(arrFrom[i])) {
                    map.put(arrFrom[i], AmountFormatter.format(c.getDouble(c.getColumnIndex(arrFrom[i]))));
                    // nStockQty is written twice: the amount format is replaced by a value with 3
                    // decimals.
                    if ("nStockQty".equals(arrFrom[i])) {
                        map.put("nStockQty", ToastUtil.formatDecimal(c.getDouble(c.getColumnIndex("nStockQty")), 3));
                    }
                } else {
                    map.put(arrFrom[i], c.getString(c.getColumnIndex(arrFrom[i])));
                }
            }


            // Rows not in the selection map get no isChecked entry at all.
            if (null != checkedProductList && checkedProductList.containsKey(_id)) {
                map.put("isChecked", "true");
                checkedProductList.put(_id, map);
            }

            list.add(map);

        }
        c.close();
        // Appended, not replaced, so each call adds its page to the rows already held.
        this.list.addAll(list);
        Log.e("nPage", "nPage->" + page + "nDatalength->" + nDatalength);
        return nDatalength;
    }

    /**
     * 把Cursor 转换成listmap
     */
    public void setData(Context mContext, String sql, String[] para, String[] from, HashMap<Long, Map<String, String>> checkedProductList) {
        this.mContext = mContext;
        this.sSql = sql;
        this.para = para;
        this.arrFrom = from;
        this.checkedProductList = checkedProductList;
        // Reads page 0 at once and appends it to whatever the list already holds; initData empties
        // the list and counters first.
        setResultSize(getListData(0, checkedProductList));
    }

    public void initData() {
        // Resets paging so the next setData or setIsBarcodeDB starts from page 0 with an empty
        // list and no removal records; the idle scroll state lets the next notifyData refresh at
        // once.
        nPage = 0;
        if (null != list) {
            list.clear();
        }
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        scrollState = OnScrollListener.SCROLL_STATE_IDLE;
        firstVisibleItem = 0;
        isLoading = false;
        isLoadFull = false;
        isTouch = false;
        arrremoveItems.clear();
        arrCreateItems.clear();
        nMissedProductCount = 0;
    }

    public void setHeadStockPriceVisible(boolean bIsVisible) {
        View tv = lv_head.findViewById(R.id.tv_stock_price);
        if (bIsVisible) {
            tv.setVisibility(View.VISIBLE);
        } else {
            // GONE also gives up the column's space in the header layout.
            tv.setVisibility(View.GONE);
        }
    }

    //针对零售移动移除的商品
    public void addRemoveItem(String barcode, String lastBarcode, int remove_or_create) {
        // Every barcode passed here is skipped in later reads, whether it was created or removed.
        arrremoveItems.add(barcode);
        //如果是0，表示添加项
        if (remove_or_create == 0) {
            // Example: with sLastBarcode "1005", creating "1003" raises the count by one, and
            // creating "1008" leaves it unchanged.
            arrCreateItems.add(barcode);
            //不在最后加载的条码之后时，计入缺少的个数
            if (!moreThanLastBarcode(lastBarcode)) {
                nMissedProductCount++;
            }
        } else if (remove_or_create == 1 && moreThanLastBarcode(lastBarcode)) {
            // Example: with sLastBarcode "1005", removing "1008" lowers the count by one, and
            // removing "1003" leaves it unchanged.
            nMissedProductCount--;
        }
    }

    String sLastBarcode = "";

    /**
     * @param barcode 要比较的条码
     * @return 条码是否排在最后加载的条码之后
     */
    private boolean moreThanLastBarcode(String barcode) {

        // Barcodes are ordered by length first and then by character code, not as plain strings.
        int nLength = barcode.length();
        int nLastLength = sLastBarcode.length();

        // "123" comes after "99" because it is longer; at equal length, "120" beats "119" at the
        // second character; identical barcodes return false.
        if (nLength > nLastLength) {
            return true;
        } else if (nLength == nLastLength) {
            for (int i = 0; i < nLength; i++) {
                char barcodeChar = barcode.charAt(i);
                char LastBarcodeChar = sLastBarcode.charAt(i);
                if (barcodeChar > LastBarcodeChar) {
                    return true;
                }
                if (barcodeChar < LastBarcodeChar) {
                    return false;
                }
            }

        }

        return false;
    }

    public void setListViewPos(int pos) {
        this.setSelection(pos);
    }

    /**
     * close db
     */
    public void close() {
        // Releases both database helpers the same way closeDB does, then empties and drops the
        // list, so getList returns null afterwards.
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

    public void initTouch() {
        isTouch = false;
    }

    public void setIsBarcodeDB(boolean isBarcodeDB) {
        this.bIsBarcodeDB = isBarcodeDB;
        // Switches the data source and reads page 0 from it at once, appending to the current
        // list.
        setResultSize(getListData(0, checkedProductList));
    }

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

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Not passed to the superclass; clicks reach this listener only through performItemClick.
        this.onItemClickListener = listener;
    }

    public void setOnLoadLsn(OnDataLoadedListener mOnLoadLsn) {
        this.mOnLoadLsn = mOnLoadLsn;
    }

}
