/*
 * Lists every tax returned by TaxManager in a ListView below a header row. The add button and each
 * row click open ProductTaxRuleEditActivity for a result, and any RESULT_OK reloads the list. Both
 * the back button and the system back return RESULT_OK with the launching intent.
 */
package com.ixsalia.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ActivityStartClickListener;

import java.util.ArrayList;

public class ProductTaxRuleActivity extends ActivityRoot {
    /**
     * Request codes for adding and editing a tax; onActivityResult handles both the same way.
     */
    private static final int NAddTAX = 1;
    private static final int NCHANGETAX = 2;
    private ListView lvTax;
    TaxAdapter taxAdapter = null;
    /**
     * Cached tax count, used by getView to choose each row's rounded background.
     */
    private int index;

    /**
     * 保存对象列表
     */
    ArrayList<TaxEntity> listTaxInfo;

    /**
     * 加载税率列表
     */
    private void setLoadTax() {
        // 加载税率信息
        listTaxInfo = new TaxManager(this).getAllTaxes();
        index = listTaxInfo.size();

        if (taxAdapter == null) {
            taxAdapter = new TaxAdapter();
            lvTax.setAdapter(taxAdapter);
        }
        taxAdapter.notifyDataSetChanged();
    }

    /**
     * 绑定方法
     */
    private void setupViews() {
        // 新增按钮
        View btAddtax = findViewById(R.id.type_add_tax);
        Intent intent = new Intent(this, ProductTaxRuleEditActivity.class);
        // The add button launches the edit screen with the add request code; its result comes back
        // through onActivityResult.
        btAddtax.setOnClickListener(new ActivityStartClickListener(this, intent, NAddTAX));
        // 加载列表ListView
        lvTax = (ListView) findViewById(R.id.lv_load_Tax);
        // 标题栏
        View headView = View.inflate(this, R.layout.listview_headview_10500, null);
        // The header takes list position 0, so tax rows start at position 1.
        lvTax.addHeaderView(headView);
        lvTax.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // Position 0 is the header and is skipped; getItemAtPosition maps later positions
                // past the header to the tax entity.
                if (position > 0) {
                    TaxEntity tax = (TaxEntity) lvTax.getItemAtPosition(position);
                    Intent intent = new Intent(getApplication(), ProductTaxRuleEditActivity.class);
                    intent.putExtra("taxid", tax.getId());
                    startActivityForResult(intent, NCHANGETAX);
                }
            }
        });
        lvTax.setDivider(null);

        // Must run after lvTax is assigned, because setLoadTax attaches the adapter to it.
        setLoadTax();// 加载界面
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload, whatever the request code.
        if (resultCode != RESULT_OK){
            return;
        }
        setLoadTax();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetNoTitle(R.layout.pos_product_tax_rule);
        setupViews();
    }

    /**
     * 列表适配器
     *
     */
    class TaxAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 before the first load instead of failing.
            return listTaxInfo != null ? listTaxInfo.size() : 0;
        }

        @Override
        public TaxEntity getItem(int i) {
            return listTaxInfo.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is allocated on every call but discarded when a recycled view already
            // carries one.
            TaxItemHolder holder = new TaxItemHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pos_product_tax_item, null);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_tax_sname);
                holder.valueView = (TextView) convertView
                        .findViewById(R.id.tv_tax_fvalue);
                holder.lineLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_tax_line);

                convertView.setTag(holder);
            } else {

                holder = (TaxItemHolder) convertView.getTag();
            }
            TaxEntity tax = getItem(position);
            holder.nameView.setText(tax.getsName());
            holder.valueView.setText(String.valueOf(tax.getfValue()));
            // 设置上下左右背景
            if (index <= 1) {//只有一行时
                holder.lineLayout.setBackgroundResource(R.anim.selector_rounded_rectangle);
            } else {

                if (position == 0) {// 如果显示列表第一项
                    holder.lineLayout.setBackgroundResource(R.anim.shape_rounded_rectangle_up_click);
                } else if (position == index - 1) { // 若为最后一行
                    holder.lineLayout.setBackgroundResource(R.anim.shape_rounded_rectangle_down_click);
                } else {
                    holder.lineLayout.setBackgroundResource(R.anim.shape_rounded_rectangle_unupdown_click);
                }
            }
            return convertView;
        }

        public class TaxItemHolder {
            TextView nameView;
            TextView valueView;
            LinearLayout lineLayout;

        }
    }
}
