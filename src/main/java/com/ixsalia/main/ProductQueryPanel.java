/*
 * Shows a product search panel that runs a keyword search on a background thread each time the
 * edit box text changes while the panel is shown, and lists the matches. Tapping a match hands it
 * to SearchCallback.onProductPicked and hides the keyboard. Only the newest search may publish:
 * its thread id goes into the volatile searchThreadId, and both the thread and resultHandler
 * compare against it, so results from older threads are dropped. hidePanel sets searchByName to
 * stop text changes from searching and clears the results; showPanel reverses both.
 */
package com.ixsalia.main;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductQueryPanel {
    /**
     * Read once from configuration; it controls the code column and is passed to each SearchThread
     * as exactMatch.
     */
    boolean showCode;
    private View panelView;
    /**
     * 面板隐藏时为true，此时输入不触发搜索
     */
    private boolean searchByName = true;
    private ScanClearEditText searchEdit;

    private RetailProductBusinessModel productModel;
    /**
     * Id of the newest search thread; -1 once the text is emptied, so that any search still
     * running discards its result. It is volatile because worker threads read it.
     */
    private volatile long searchThreadId;

    private final SearchCallback callback;

    /**
     * txt becomes the search box, and pPanelView must contain the ids looked up below. hidePanel
     * runs before searchEdit and resultAdapter are assigned, which is why it checks both for null.
     */
    public ProductQueryPanel(ActivityRoot activity, View pPanelView, ScanClearEditText txt, SearchCallback pCallback) {
        this.callback = pCallback;
        this.panelView = pPanelView;
        this.productModel = new RetailProductBusinessModel(activity);

        this.showCode = LQKConfiguration.getConfiguration().isBarcodeShown();

        hidePanel();//首先隐藏了

        View head = pPanelView.findViewById(R.id.product_query_edit_l);

        searchEdit = txt;
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pStart, int pCount, int pAfter) {
            }

            @Override
            public void onTextChanged(CharSequence pS, int pStart, int pBefore, int pCount) {
                // A newline in the text selects the whole text, so the next input replaces it
                // instead of appending.
                if(pS.toString().contains("\n")){
                    searchEdit.selectAll();
                }
            }

            @Override
            public void afterTextChanged(Editable pS) {
                // Emptying the box invalidates the running search and clears the results;
                // searchProducts then does nothing because the key is empty.
                if(searchEdit.getText().length() == 0) {
                    searchThreadId = -1;
                    resultAdapter.clearItems();
                }
                // Searches only while the panel is shown, i.e. between showPanel and hidePanel.
                if(!searchByName){
                    ProductQueryPanel.this.searchProducts();
                }
            }
        });

        head.findViewById(R.id.product_query_clear);

        final View cancelButton = head.findViewById(R.id.product_query_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                callback.onSearchCancelled();
            }
        });

        View listContainer = pPanelView.findViewById(R.id.product_query_body_l);

        ListView list = (ListView) listContainer.findViewById(R.id.product_query_body);
        list.setEmptyView(listContainer.findViewById(R.id.product_query_body_nodata));
        // The header sits at list position 0 and carries no data, so getItemAtPosition returns
        // null for it.
        View v = View.inflate(activity, com.ixsalia.db.R.layout.listview_headview_10500, null);
        v.setClickable(true);
        list.addHeaderView(v);

        // 添加键盘
        KeyboardHelper.setup(activity, (ViewGroup) pPanelView.findViewById(R.id.product_query_keyboard_body_l)
                .findViewById(R.id.product_query_keyboard_body));
        KeyboardHelper.setup(activity.getWindow(), searchEdit);

        resultAdapter = new ResultAdapter();
        list.setAdapter(resultAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            TrackViewHelper.trackViewOnClick(adapterView, view, i);
                                            ProductEntity p = (ProductEntity) adapterView.getItemAtPosition(i);
                                            // Guards against the header row, and any other row
                                            // without data, reaching the callback.
                                            if (p != null) {
                                                ProductQueryPanel.this.callback.onProductPicked(p);
                                                ToastUtil.hideKeyboard(ProductQueryPanel.this.searchEdit);
                                            }
                                        }
                                    }

        );
    }

    /**
     * The key is trimmed, and a blank key starts nothing. The thread id is stored before start(),
     * because a thread that finished before the id was stored would see itself as stale and drop
     * its result.
     */
    private void searchProducts() {
        String key = searchEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(key)) {
            SearchThread thread = new SearchThread(key, showCode);
            searchThreadId = thread.getId();
            thread.start();
        }
    }

    public interface SearchCallback {
        void onSearchCancelled();

        void onProductPicked(ProductEntity selected);
    }

    private class SearchThread extends Thread {
        String keyword;
        /**
         * Set from showCode.
         */
        boolean exactMatch;

        SearchThread(String kw, boolean ma) {
            keyword = kw;
            exactMatch = ma;
        }

        @Override
        public void run() {
            super.run();
            // The newest thread's id is recorded before it starts. A thread that is no longer the
            // latest when its query returns drops its result, and so does any thread whose panel
            // has been hidden.
            List<ProductEntity> filtered = productModel.queryProductsByKeyword(keyword, exactMatch);
            if (getId() == searchThreadId && ProductQueryPanel.this.isShowing()) {
                // The id travels truncated to int in arg1 and the list in obj; the handler checks
                // the id again because a newer search may start between sending and handling.
                resultHandler.obtainMessage(1, (int) getId(), 0, filtered).sendToTarget();
            } else {
                ToastUtil.logDebug("搜索商品的线程被覆盖或者页面被关闭");
            }
        }
    }

    private ResultAdapter resultAdapter;

    private class ResultAdapter extends BaseAdapter {
        /**
         * Null until the first result arrives; getCount treats null as empty.
         */
        ArrayList<ProductEntity> items;

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public ProductEntity getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            ProductEntity r = getItem(i);
            ViewHolder holder;
            if (v == null) {
                v = View.inflate(panelView.getContext(), R.layout.pos_activity_product_query_item, null);
                TextView codeView = (TextView) v.findViewById(com.ixsalia.db.R.id.product_code);
                TextView nameView = (TextView) v.findViewById(com.ixsalia.db.R.id.product_name);
                TextView priceView = (TextView) v.findViewById(com.ixsalia.db.R.id.product_price);
                TextView statusView = (TextView) v.findViewById(com.ixsalia.meituan.R.id.product_status);
                holder = new ViewHolder(codeView, nameView, priceView, statusView);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (showCode) {
                holder.codeView.setText(r.code);
                holder.codeView.setVisibility(View.VISIBLE);
            } else {
                holder.codeView.setVisibility(View.GONE);
            }

            holder.nameView.setText(r.nameOfListShow);
            if (r.isNormal) {
                holder.priceView.setText(r.getPriceString());
                holder.priceView.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);
            } else {
                holder.priceView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                // A status equal to STATUS_SOLD_OUT shows product_temporary_unavailable; any other
                // unavailable status shows pos_sell_out.
                holder.statusView.setText(r.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT
                ? R.string.product_temporary_unavailable : com.ixsalia.db.R.string.pos_sell_out);
            }
            return v;
        }

        /**
         * Keeps the given list itself, not a copy, and redraws.
         */
        private void setItems(ArrayList<ProductEntity> list) {
            items = list;
            notifyDataSetChanged();
        }

        private void clearItems() {
            items = new ArrayList<>();
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView codeView;
            TextView nameView;
            TextView priceView;
            TextView statusView;

            public ViewHolder(TextView codeView, TextView nameView, TextView priceView, TextView statusView) {
                this.codeView = codeView;
                this.nameView = nameView;
                this.priceView = priceView;
                this.statusView = statusView;
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the panel, and results are applied there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Compared after the same int cast that SearchThread applies, so a newer
                    // search started since sending makes this result be ignored.
                    if (msg.arg1 == (int) searchThreadId) {
                        resultAdapter.setItems((ArrayList<ProductEntity>) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both count as hidden, which also
        // makes SearchThread drop its result.
        return panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Turns on search-as-you-type and switches to the search hint.
     */
    public void showPanel() {
        panelView.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchByName = false;
        searchEdit.setHint(R.string.pos_activity_main_product_query_edit_hint_nocode);
    }

    /**
     * Returns true only if the panel was visible and has now been hidden, so a caller can tell
     * whether anything was closed. The hint and results are reset either way.
     */
    public boolean hidePanel() {
        searchByName = true;
        if (searchEdit != null) {
            searchEdit.setHint(R.string.pos_input_hint_barcode_first_letter);
        }
        if (resultAdapter != null) {
            resultAdapter.clearItems();
        }
        if (isShowing()) {
            panelView.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }
}
