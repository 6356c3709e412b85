/*
 * Deprecated screen that lets the user mark which product types go to the kitchen printer. Each
 * type is a list row with a checkbox, and unchecking a row puts that type's "_id" in listNotPrint.
 * initData loads the settings from KitchenPrintModel and takes their not-print id list. It then
 * reads the product types from ProductTypeDao and binds KitchenPrintAdapter, whose initial
 * checkbox states come from listNotPrint. After each checkbox change the adapter calls
 * manager.saveSettings(mSettings). The title-bar save button, which would write listNotPrint to
 * preferences under "NOT_PRINT", is hidden in onCreate.
 */
package com.ixsalia.pos.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintSettings;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.common.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 厨房打印设置
 */
@Deprecated
public class KitchenPrintSetting extends ActivityRoot {

    /**
     * Must be assigned in onCreate before initData runs, because initData sets the adapter on it.
     */
    ListView lv;
    /**
     * One map per product type; the adapter reads its "_id" and "sFieldName" keys.
     */
    private ArrayList<HashMap<String, String>> dataList;

    private static final String NOT_PRINT = "N";
    private static final String PRINT = "Y";

    // 保存未选择的productType的id
    private ArrayList<String> listNotPrint = new ArrayList<String>();

    private View ui_titlebar_back_btn;
    // 返回
    View.OnClickListener ui_titlebar_back_btn_Lsn = new View.OnClickListener() {
        // Logs the current not-print list and closes the screen without writing it to preferences.
        public void onClick(View arg0) {
            TrackViewHelper.trackViewOnClick(arg0);
            AppLog.log("listNotPrint=" + String.valueOf(listNotPrint));
            finish();
        }
    };
    private Button ui_titlebar_help_btn;
    // 保存
    View.OnClickListener ui_titlebar_help_btn_Lsn = new View.OnClickListener() {
        // Opens a preference manager, stores the list under the key "NOT_PRINT", closes the
        // manager, and then confirms with a toast.
        public void onClick(View arg0) {
            TrackViewHelper.trackViewOnClick(arg0);
            IxsaliaPreferenceManager manager = new IxsaliaPreferenceManager(
                    KitchenPrintSetting.this);
            manager.saveStringList("NOT_PRINT", listNotPrint);
            manager.close();
            ToastHelper.INSTANCE.show(KitchenPrintSetting.this,
                    getString(R.string.successfully_saved));
        }
    };

    /**
     * Settings object handed back to manager.saveSettings after each checkbox change.
     */
    private KitchenPrintSettings mSettings = null;
    private KitchenPrintModel manager = null;

    /**
     * 初始化数据
     */
    private void initData() {
        manager = KitchenPrintModel.getInstance(this);
        // 获取设置信息
        mSettings = manager.getSettings();
        // The adapter built below reads this list in its constructor, so it must be settled before
        // the adapter is created.
        listNotPrint = mSettings.getNotPrintTypeIds();

        // A null list is replaced with an empty one, so later contains, add and remove calls have
        // a list to work on.
        if (listNotPrint == null) {
            listNotPrint = new ArrayList<String>();
        }
        // 读取信息并存到list
        ProductTypeDao productTypeDao = new ProductTypeDao(this);
        dataList = productTypeDao.getProductTypes();
        // Closed right after the read; dataList is what the adapter keeps.
        productTypeDao.close();

        // Built only after listNotPrint is final, because initCheckedStates runs inside the
        // constructor.
        KitchenPrintAdapter adapter = new KitchenPrintAdapter(
                KitchenPrintSetting.this, dataList);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, or the window rejects
        // it.
        super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.pos_kitchen_print_setting);
        // Sets the custom title layout once the content view exists; the title-bar views found
        // below live in that layout.
        super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                com.ixsalia.db.R.layout.ui_titlebar);

        this.ui_titlebar_back_btn = super
                .findViewById(com.ixsalia.db.R.id.ui_titlebar_back_btn);
        this.ui_titlebar_back_btn.setOnClickListener(ui_titlebar_back_btn_Lsn);

        this.ui_titlebar_help_btn = (Button) super
                .findViewById(com.ixsalia.db.R.id.ui_titlebar_help_btn);
        this.ui_titlebar_help_btn.setOnClickListener(ui_titlebar_help_btn_Lsn);
        // The save button has its listener but is hidden, so saving goes through the checkbox
        // handler instead.
        this.ui_titlebar_help_btn.setVisibility(View.GONE);

        // 手动设置标题
        TextView ui_titlebar_txt = (TextView) super
                .findViewById(com.ixsalia.db.R.id.ui_titlebar_txt);
        ui_titlebar_txt.setText(com.ixsalia.vip.R.string.printer_usage_kitchen);

        lv = (ListView) KitchenPrintSetting.this
                .findViewById(R.id.lvKitchenPrint);
        // Runs last, because it needs lv, which was looked up just above.
        initData();
    };

    // listview适配器
    public class KitchenPrintAdapter extends BaseAdapter {
        /**
         * The same list object the activity loaded; positions in it are the keys of checkedStates.
         */
        private ArrayList<HashMap<String, String>> dataList;
        private Context context;
        /**
         * Maps row position to checkbox state. Recycled row views are restored from this map
         * rather than from their own last state.
         */
        private HashMap<Integer, Boolean> checkedStates;

        public KitchenPrintAdapter(Context context,
                                   ArrayList<HashMap<String, String>> dataList) {
            this.context = context;
            this.dataList = dataList;

            // Fills a state for every position from 0 to size minus 1, so the unboxing in getView
            // never meets a missing entry.
            initCheckedStates();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            ViewHolder holder;
            // Inflates only when no view is recycled; the ViewHolder caches the two child lookups
            // in the view's tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.pos_kitchen_print_setting_item, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) view
                        .findViewById(R.id.tvProductType);
                holder.checkBox = (CheckBox) view
                        .findViewById(R.id.openProductType);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.nameText.setText(dataList.get(position).get("sFieldName"));
            // A new listener is set on every bind, before setChecked below. If a recycled box
            // changes value there, this listener fires for the new position and saveSettings runs,
            // with no change to the list because the state already agrees with listNotPrint.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton arg0,
                                                     boolean arg1) {
                            TrackViewHelper.trackViewOnCheckedChanged(arg0, arg1);
                            SqlModel sqlModel = new ClothesAutoSaleSettings(KitchenPrintSetting.this);
                            // Checking a row takes its id out of the not-print list and records
                            // the row as checked.
                            if (arg1) {// 如果选中
                                if (listNotPrint != null
                                        && listNotPrint
                                        .contains(dataList.get(position)
                                                .get("_id"))) {
                                    listNotPrint.remove(dataList.get(
                                            position).get("_id"));
                                }
                                checkedStates.put(position, true);
                            } else {
                                // 如果该分类不在不打印列表中
                                if (!listNotPrint.contains(dataList.get(position).get("_id"))) {
                                    listNotPrint.add(dataList.get(position).get("_id"));
                                    checkedStates.put(position, false);
                                }
                            }
                            sqlModel.close();

                            // manager is assigned in initData before the adapter exists, so it is
                            // normally set by the time a box can change.
                            if (manager != null) {
                                // 保存厨打设置
                                manager.saveSettings(mSettings);
                            }
                        }
                    });
            // setChecked fires the listener only when the value actually changes.
            holder.checkBox.setChecked(checkedStates.get(position));
            return view;
        }

        /**
         * An id found in listNotPrint gives an unchecked row; otherwise, or when the list is null,
         * the row starts checked.
         */
        private void initCheckedStates() {
            checkedStates = new HashMap<Integer, Boolean>();
            for (int i = 0; i < dataList.size(); i++) {
                if (listNotPrint != null) {
                    if (listNotPrint.contains(dataList.get(i).get("_id"))) {
                        checkedStates.put(i, false);
                    } else {
                        checkedStates.put(i, true);
                    }
                } else {
                    checkedStates.put(i, true);
                }
            }
        }

        public class ViewHolder {
            TextView nameText;
            CheckBox checkBox;
        }
    }
}
