/*
 * Shows SQL query results page by page, each row as a map of column key to text, and loads the
 * next page when the list is scrolled to its end. setData stores the query, resets the state and
 * requests the first page. loadNextPage runs either queryPage or the caller's OnLoadListener on a
 * background worker. Both paths end in addPage, which on the main thread appends the rows,
 * refreshes the adapter and footer, and notifies OnAfterLoadListener. A generation counter, bumped
 * by initData, causes results from superseded queries to be dropped.
 */
package com.ixsalia.ui.listview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.AsynchronousThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表列表：按给出的 SQL 分页查询（每页 {@link #PAGE_SIZE} 行），每行读成 列键 -> 文字 的 Map 放进 getList()，
 * 滚到底部时自动查下一页。查询在后台线程进行，每查完一页在主线程通知 {@link OnAfterLoadListener}。
 * 底部有合计行（共多少条），由调用方 showFooterView / hideFooterView 控制。
 */
public class FormListView extends ListView {
    /**
     * Rows per page. It is also the LIMIT of each query and the divisor that turns a row offset
     * into a page number.
     */
    public static final int PAGE_SIZE = 50;
    /** onAfterLoad 的类型：重新查询的第一页 */
    public static final int LOAD_FIRST_PAGE = 0;
    /** onAfterLoad 的类型：滚到底部加载的后续页 */
    public static final int LOAD_MORE = 1;

    /**
     * 由调用方自己加载每一页（如从服务器），加载完交给 {@link #loadListDataAfter}
     */
    public interface OnLoadListener {
        /**
         * 在后台线程调用
         *
         * @param nLoadingTime 第几页，从 0 起
         */
        void onLoad(int nLoadingTime);
    }

    public interface OnAfterLoadListener {
        /**
         * @param size                    已加载的总行数
         * @param listviewCurrentDataType LOAD_FIRST_PAGE 或 LOAD_MORE
         */
        void onAfterLoad(int size, int listviewCurrentDataType);
    }

    private final List<Map<String, String>> list = new ArrayList<>();
    private final TextView footerView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AsynchronousThreadManager loader = new AsynchronousThreadManager();
    private ListAdapter formAdapter;
    private OnAfterLoadListener onAfterLoadListener;
    private OnLoadListener onLoadListener;
    /** OnLoadListener 正在加载的那次查询（generation），交回的行据此判断是否过时 */
    private final ThreadLocal<Integer> listenerGeneration = new ThreadLocal<>();
    private String[] args;
    private boolean isTransaction;
    private boolean needCopyParams = true;
    private boolean footerVisible;

    private String sql;
    private String[] columnNames;
    private String[] columnKeys;
    private SQLiteDatabase database;
    /** 每次 setData 加一，旧查询的结果据此丢弃 */
    private int generation;
    /**
     * loading blocks a second request while a page is in flight. hasMore becomes false once a
     * short page arrives, and initData also clears it.
     */
    private boolean loading;
    private boolean hasMore;

    public FormListView(Context context) {
        this(context, null);
    }

    public FormListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public FormListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setTextColor(getResources().getColor(R.color.ui_dialog_text));
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last item is visible, including the
                // footer when it is shown. The guards inside loadNextPage stop this from starting
                // duplicate requests.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    /** 已加载的行，适配器直接使用这个列表 */
    public List<Map<String, String>> getList() {
        return list;
    }

    /** 清空已加载的行，停止之前的查询 */
    public void initData() {
        // Bumping generation makes any page still in flight get discarded in addPage or on the
        // error path, even though its background work keeps running.
        generation++;
        loading = false;
        hasMore = false;
        list.clear();
        notifyAdapter();
    }

    /** 为 true 时合计行写“共 N 笔交易”，否则“共 N 条” */
    public void setIsTransaction(boolean isTransaction) {
        this.isTransaction = isTransaction;
        updateFooterText();
    }

    /** 为 true（默认）时 setData 复制传入的列名数组，调用方之后改动数组不影响查询 */
    public void setNeedCopyParams(boolean needCopyParams) {
        this.needCopyParams = needCopyParams;
    }

    /** 设置后各页由 listener 加载，不再查询数据库 */
    public void setOnLoadListener(OnLoadListener listener) {
        this.onLoadListener = listener;
    }

    public void setOnAfterLoadListener(OnAfterLoadListener listener) {
        this.onAfterLoadListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.formAdapter = adapter;
        super.setAdapter(adapter);
    }

    public void showFooterView() {
        if (!footerVisible) {
            footerVisible = true;
            updateFooterText();
            addFooterView(footerView, null, false);
        }
    }

    public void hideFooterView() {
        if (footerVisible) {
            footerVisible = false;
            removeFooterView(footerView);
        }
    }

    /**
     * 重新查询并从第一页开始加载。
     *
     * @param columnNames 查询结果的列名
     * @param columnKeys  每列放进 Map 时用的键，与 columnNames 一一对应（较短时其余列用列名作键）
     */
    public void setData(Context context, String sql, String[] columnNames, String[] columnKeys, SQLiteDatabase database) {
        setData(sql, null, columnNames, columnKeys, database);
    }

    /**
     * 同 setData(context, sql, columnNames, columnNames, 本店数据库)，sql 中的 ? 依次为 args
     */
    public void setData(Context context, String sql, String[] args, String[] columnNames) {
        setData(sql, args, columnNames, columnNames, IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection());
    }

    /**
     * 同 setData(context, sql, columnNames, columnKeys, database)，sql 中的 ? 依次为 args
     */
    public void setData(String sql, String[] args, String[] columnNames, String[] columnKeys, SQLiteDatabase database) {
        this.args = args;
        this.sql = sql;
        this.columnNames = needCopyParams && columnNames != null ? columnNames.clone() : columnNames;
        this.columnKeys = needCopyParams && columnKeys != null ? columnKeys.clone() : columnKeys;
        this.database = database;
        // initData clears hasMore, so it is set again here to allow the first request.
        initData();
        hasMore = true;
        loadNextPage();
    }

    private void loadNextPage() {
        // Nothing starts while a page is loading, after the last page has arrived, or when there
        // is neither a listener nor both a query and a database.
        if (loading || !hasMore || (onLoadListener == null && (sql == null || database == null))) {
            return;
        }
        loading = true;
        // All inputs are copied into locals so the background task uses this request's values even
        // if setData runs again in the meantime. offset is the number of rows already loaded.
        final int requestGeneration = generation;
        final int offset = list.size();
        final String query = sql;
        final String[] names = columnNames;
        final String[] keys = columnKeys;
        final SQLiteDatabase db = database;
        final String[] queryArgs = args;
        final OnLoadListener pageLoader = onLoadListener;
        loader.execute(() -> {
            if (pageLoader != null) {
                listenerGeneration.set(requestGeneration);
                // The page index is the row offset divided by PAGE_SIZE; for example, 100 loaded
                // rows give page 2. The listener must answer through loadListDataAfter, and until
                // it does, loading stays true and no further page is requested.
                pageLoader.onLoad(offset / PAGE_SIZE);
                return;
            }
            List<Map<String, String>> rows = queryPage(db, query, queryArgs, names, keys, offset);
            if (rows == null) {
                // 查询出错：丢弃这一页，不算查完（滚到底部时重查），照常通知调用方结束加载
                mainHandler.post(() -> {
                    // Only the current query may clear loading, so a failure from a stale query
                    // leaves a newer request's state alone.
                    if (requestGeneration == generation) {
                        loading = false;
                        if (onAfterLoadListener != null) {
                            onAfterLoadListener.onAfterLoad(list.size(), offset == 0 ? LOAD_FIRST_PAGE : LOAD_MORE);
                        }
                    }
                });
                return;
            }
            addPage(requestGeneration, offset, rows);
        });
    }

    /**
     * OnLoadListener 加载完第 nLoadingTime 页（从 0 起）后交回的行
     */
    public void loadListDataAfter(List<Map<String, String>> rows, int nLoadingTime) {
        Integer requestGeneration = listenerGeneration.get();
        // Uses the generation stored by the worker thread. When this is called from any other
        // thread nothing is stored there, so the rows are tagged with whatever query is current at
        // that moment. The offset only decides between LOAD_FIRST_PAGE and LOAD_MORE.
        addPage(requestGeneration == null ? generation : requestGeneration, nLoadingTime * PAGE_SIZE, rows);
    }

    private void addPage(int requestGeneration, int offset, List<Map<String, String>> rows) {
        mainHandler.post(() -> {
            // Rows from an older generation are dropped without touching loading, which initData
            // has already reset.
            if (requestGeneration != generation) {
                return;
            }
            loading = false;
            // A full page means more rows may follow, and a shorter page ends loading. With 120
            // rows the pages hold 50, 50 and 20, and loading stops after the third. With exactly
            // 100 rows, a third query that returns nothing is needed to find the end.
            hasMore = rows.size() == PAGE_SIZE;
            list.addAll(rows);
            notifyAdapter();
            updateFooterText();
            if (onAfterLoadListener != null) {
                onAfterLoadListener.onAfterLoad(list.size(), offset == 0 ? LOAD_FIRST_PAGE : LOAD_MORE);
            }
        });
    }

    private static List<Map<String, String>> queryPage(SQLiteDatabase db, String sql, String[] args, String[] names, String[] keys, int offset) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Wraps the caller's SQL as a subquery so that LIMIT and OFFSET apply to its result. Their
        // values are added after the caller's args, so the caller's ? placeholders keep their
        // order and these two bind last.
        String paged = "SELECT * FROM (" + sql + ") LIMIT ? OFFSET ?";
        List<String> pagedArgs = new ArrayList<>();
        if (args != null) {
            pagedArgs.addAll(java.util.Arrays.asList(args));
        }
        pagedArgs.add(String.valueOf(PAGE_SIZE));
        pagedArgs.add(String.valueOf(offset));
        try (Cursor cursor = db.rawQuery(paged, pagedArgs.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        // Column names and keys are trimmed. A column that is not in the result is
                        // stored as null under its key. When keys is null or shorter than names,
                        // the column name is used as the key.
                        String name = names[i].trim();
                        int index = cursor.getColumnIndex(name);
                        String key = keys != null && i < keys.length ? keys[i].trim() : name;
                        row.put(key, index >= 0 ? cursor.getString(index) : null);
                    }
                } else {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return rows;
    }

    private void notifyAdapter() {
        // A FormListAdapter receives the live list object through updateData; any other
        // BaseAdapter is only told to redraw.
        if (formAdapter instanceof FormListAdapter) {
            ((FormListAdapter) formAdapter).updateData(list);
        } else if (formAdapter instanceof BaseAdapter) {
            ((BaseAdapter) formAdapter).notifyDataSetChanged();
        }
    }

    private void updateFooterText() {
        // The count is the number of rows loaded so far, not the total the query could return.
        footerView.setText(getContext().getString(
                isTransaction ? R.string.ui_form_list_total_transactions : R.string.ui_form_list_total_rows, list.size()));
    }
}
