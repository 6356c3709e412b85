package com.ixsalia.product.stock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsalia.barcode.BarcodeScannerActivity;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.retail.ProductTypeListAdapter;
import com.ixsalia.product.retail.RetailProductTypeListView;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ProgressBarCircularIndeterminate;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.listview.FormListAdapter;
import com.ixsalia.ui.listview.FormListView;
import com.ixsalia.util.CommonlyMethod;
import com.ixsalia.util.EmptyUtil;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductStockQueryActivity extends ActivityRoot implements AbnormalProductView {
    private static final String TAG = "ProductStQueryActivity";
    private static final String STOCK_ROW_TYPE = "stockRowType";
    private static final String STOCK_ROW_TYPE_SUBTOTAL = "subtotal";
    private static final String STOCK_SOURCE_POSITION = "stockSourcePosition";

    private static final int REQUEST_CODE_UPDATE = 102;

    private LinearLayout title_back;
    private EditText et_query;//条码或名称搜索
    private ImageView ivScannerProduct;//扫码
    private ImageView iv_query;
    private Spinner spProductStatus;//商品状态筛选
    private Spinner spStockStatus;//库存状态筛选
    private TextView tvClearAbnormal;//清除异常
    StockQueryViews content;
    AbnormalProductClearPresenter mPresenter;
    private ConfirmDialog clearAbnormalDialog;

    private FormListAdapter pAdapter;

    private long typeID = 0;
    private long nProductID;
    private int nEditPosition;//当前点击的商品的位置

    private ProductPermissionEntity productPermissions;
    private ProductTypeListAdapter typeAdapter;
    private boolean isReloadList = false;

    private String filterTxt = "%%";

    //商品状态筛选标记
    private int[] productStatus = null;
    private int productStatusFilter = 0;
    private int stockStatusFilter = 0;
    private boolean filtersInitialized = false;

    TextView tvTotalQty;
    TextView tvTotalCost;
    TextView tvTotalPrice;
    FormListView.OnLoadListener onOnlineLoadListener = new FormListView.OnLoadListener() {
        @Override
        public void onLoad(int nLoadingTime) {
            mPresenter.showLoading();
            final HashMap<String,Object>jsonParametersMap = new HashMap<>();
            //查询条件构建
            ArrayList<Map<String, String>> listData = new ArrayList<>();
            if (typeID != 0) {
                final JSONArray jsonArray = new JSONArray();
                jsonArray.put(typeID);
                jsonParametersMap.put("type_ids", jsonArray);
            }
            jsonParametersMap.put("page", nLoadingTime);
            jsonParametersMap.put("size", 50);
            jsonParametersMap.put("stock_status", stockStatusFilter);
            if (productStatusFilter != 0){
                final JSONArray jsonArray = new JSONArray();
                for (int nProductStatus : productStatus) {
                    jsonArray.put(nProductStatus);
                }
                jsonParametersMap.put("product_status", jsonArray);
            }

            jsonParametersMap.put("search_text", filterTxt);
            jsonParametersMap.put("sort_type", 7);
            NetworkRequester networkRequester = new NetworkRequester();
            try {
                NetworkResponse3 response = networkRequester.post(networkRequester.encodeParams(jsonParametersMap),
                        ServerConfig.ApiUrls.getOnlineStockUrl(), 1);
                if (response.isSuccess()) {
                    final String body = response.getBody();
                    listData = parseOnlineStockList(body);
                    StockSummary summary = parseOnlineStockSummary(body);
                    Log.e(TAG, body);
                    if (summary != null) {
                        runOnUiThread(() -> updateStockTotalInfo(summary));
                    }
                }

                // 将数据加载到adapter中
                content.productListView.loadListDataAfter(listData, nLoadingTime);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> ToastUtil.showToast(R.string.please_check_network));
                content.productListView.loadListDataAfter(listData, nLoadingTime);
            }
            mPresenter.hideLoading();
        }
    };

    /**
     * 商品库存明细点击监听器
     */
    View.OnClickListener priceClickListener = view -> {
        TrackViewHelper.trackViewOnClick(view);
        final Map<String, String> itemMap = (Map<String, String>) view.getTag();
        final Intent view_product_tag_price_intent = new Intent(getActivity(), ProductStockDetailActivity.class);
        view_product_tag_price_intent.putExtra("productID", itemMap.get("_id"));
        view_product_tag_price_intent.putExtra("productName", itemMap.get("sProductName"));
        startActivity(view_product_tag_price_intent);
    };

    /**
     * 商品名称Edittext控件监听
     */
    TextWatcher product_query_Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String search  = et_query.getText().toString().trim();
            filterTxt = "%" + search + "%";
            refreshProductList( true);
        }
    };

    private List<Map<String, String>> buildStockDisplayData(List<Map<String, String>> sourceList) {
        if (!LQKVersion.isClothesVersion() || sourceList == null || sourceList.isEmpty()) {
            return sourceList == null ? new ArrayList<>() : new ArrayList<>(sourceList);
        }
        final Map<String, List<Map<String, String>>> groupedRows = new LinkedHashMap<>();
        for (int i = 0; i < sourceList.size(); i++) {
            Map<String, String> itemMap = sourceList.get(i);
            Map<String, String> displayMap = new HashMap<>(itemMap);
            displayMap.put(STOCK_SOURCE_POSITION, String.valueOf(i));
            String groupKey = getStockProductGroupKey(itemMap);
            List<Map<String, String>> rows = groupedRows.get(groupKey);
            if (rows == null) {
                rows = new ArrayList<>();
                groupedRows.put(groupKey, rows);
            }
            rows.add(displayMap);
        }
        List<Map<String, String>> displayList = new ArrayList<>();
        for (List<Map<String, String>> rows : groupedRows.values()) {
            displayList.addAll(rows);
            displayList.add(createStockSubtotal(rows));
        }
        return displayList;
    }

    private String getStockProductGroupKey(Map<String, String> itemMap) {
        String parentProductID = itemMap.get("parentId");
        if (TextUtils.isEmpty(parentProductID) || ToastUtil.parseLong(parentProductID) <= 0) {
            return "product:" + itemMap.get("sBarcode") + "\u0001" + itemMap.get("sProductName");
        }
        return "parent:" + parentProductID;
    }

    private Map<String, String> createStockSubtotal(List<Map<String, String>> rows) {
        double totalQty = 0;
        double totalCostPrice = 0;
        double totalSalePrice = 0;
        for (Map<String, String> row : rows) {
            totalQty += ToastUtil.parseDouble(row.get("nStockQty"));
            totalCostPrice += ToastUtil.parseDouble(row.get("fStockPrice"));
            totalSalePrice += ToastUtil.parseDouble(row.get("fSalePrice"));
        }
        Map<String, String> subtotal = new HashMap<>();
        subtotal.put(STOCK_ROW_TYPE, STOCK_ROW_TYPE_SUBTOTAL);
        subtotal.put("nStockQty", String.valueOf(totalQty));
        subtotal.put("fStockPrice", String.valueOf(totalCostPrice));
        subtotal.put("fSalePrice", String.valueOf(totalSalePrice));
        return subtotal;
    }

    private boolean isStockSubtotal(Map<String, String> item) {
        return STOCK_ROW_TYPE_SUBTOTAL.equals(item.get(STOCK_ROW_TYPE));
    }

    private void clearEtQuery() {
        et_query.removeTextChangedListener(product_query_Watcher);// remove listener
        et_query.setText("");
        et_query.addTextChangedListener(product_query_Watcher);// restore listener
    }

    /**
     * 初始化数据
     * <p>
     * 先获得商品栏目，再获得商品信息
     */
    private void initData() {
        if (onlineModeNetWorkOk()) {
            this.productStatus = getProductStatusValues();
            //获得商品栏目
            mPresenter.loadProductTypes();
            filtersInitialized = true;
            refreshProductList( true);
            content.reloadView.setVisibility(View.GONE);
        } else {
            content.reloadView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(R.string.please_check_network);
        }
    }

    private void initProductList(String filterTxt, boolean isReloadList) {
        content.progressBar.setVisibility(View.VISIBLE);
        if (isReloadList) {
            content.productListView.initData();
            this.nProductID = -1;
            this.isReloadList = true;
        } else {
            this.isReloadList = false;
        }

        mPresenter.showLoading();
        final String queryStr = mPresenter.buildQuerySql(productStatus, typeID, stockStatusFilter);
        final String queryArgs[] = mPresenter.buildQueryArgs(filterTxt);

        final String field_names[] = new String[]{"sBarcode", "sProductName", "fSalePrice", "nStockQty", "fStockPrice", "nProductType", "fDiscountSalePrice",//
                "nSpareField3", "nSpareField4", "sSpareField1", "nSpareField5", "nProductStatus",//
                "colorID", "sizeID", "color", "size", "_id", "colorName", "sizeGroupID", "parentId"};
        content.productListView.setData(
                this,
                queryStr,
                queryArgs,
                field_names);
        if (!EmptyUtil.isEven(content.productListView.getList().size())) {
            content.firstBlankItem.setVisibility(View.GONE);
        } else {
            content.firstBlankItem.setVisibility(View.VISIBLE);
        }

        if (pAdapter == null) {
            pAdapter = new FormListAdapter(
                    this, buildStockDisplayData(content.productListView.getList()), content.productListView) {
                private String currencySymbol;
                private RowHolder holder;

                @Override
                public void updateData(List<Map<String, String>> updateData) {
                    super.updateData(buildStockDisplayData(updateData));
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        currencySymbol = RootApplication.getCachedToken();
                        holder = new RowHolder();

                        LayoutInflater inflater = (LayoutInflater) ProductStockQueryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(com.ixsalia.rhodolite.R.layout.pos_product_stock_listview_item, null);

                        holder.barcodeView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_barcode);
                        holder.productNameView = (TextView) convertView.findViewById(com.ixsalia.vip.R.id.tv_product_name);
                        holder.qtyView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_product_qty);
                        holder.priceView = (TextView) convertView.findViewById(com.ixsalia.meituan.R.id.tv_product_price);
                        holder.stockPriceView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_stock_price);
                        holder.vipPriceView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_vip_price);

                        holder.clickArea = convertView.findViewById(com.ixsalia.eleme.R.id.bg);
                        holder.iconView = convertView.findViewById(androidx.media.R.id.icon);

                        holder.colorView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_product_color);
                        holder.sizeView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_product_size);

                        //定义控制线的显示位置
                        holder.topBarcodeLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_top_barcode);
                        holder.topProductNameLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_top_product_name);
                        holder.topColorLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_top_color);
                        holder.topLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_top_line);
                        holder.bottomLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_bottom_line);
                        holder.bottomBarcodeLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_bottom_barcode);
                        holder.bottomProductNameLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_bottom_product_name);
                        holder.bottomColorLine = convertView.findViewById(com.ixsalia.rhodolite.R.id.v_bottom_color);

                        holder.barcodeRow = convertView.findViewById(com.ixsalia.vip.R.id.rl_barcode);
                        holder.productNameRow = convertView.findViewById(com.ixsalia.rhodolite.R.id.rl_product_name);
                        holder.colorRow = convertView.findViewById(com.ixsalia.rhodolite.R.id.rl_color);
                        holder.colorRowWidth = holder.colorRow.getLayoutParams().width;
                        holder.colorPaddingLeft = holder.colorView.getPaddingLeft();
                        holder.clickArea.setOnClickListener(v -> {
                            TrackViewHelper.trackViewOnClick(v);
                            ProductStockQueryActivity.this.toJumpProductEditActivity(
                                    (Integer) v.getTag(com.ixsalia.rhodolite.R.id.tag_position));
                        });

                        convertView.setTag(holder);
                    } else {
                        holder = (RowHolder) convertView.getTag();
                    }

                    bindRow(convertView, position);

                    boolean shouldShowIcon = !isStockSubtotal(dataList.get(position)) && EmptyUtil.isEven(position);
                    holder.clickArea.setActivated(shouldShowIcon);

                    return convertView;
                }

                private void bindRow(View convertView, int position) {
                    Map<String, String> itemMap = dataList.get(position);
                    boolean isSubtotal = isStockSubtotal(itemMap);
                    applyExpandedLayout(isSubtotal);
                    applyTypeface(isSubtotal ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                    if (isSubtotal) {
                        bindSubtotalRow(itemMap);
                        return;
                    }

                    // 设置价格
                    holder.priceView.setText(currencySymbol + ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("fSalePrice"), true));
                    holder.priceView.setTag(itemMap);
                    holder.priceView.setOnClickListener(priceClickListener);

                    // 设置数量
                    holder.qtyView.setText(ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("nStockQty"), false));
                    holder.stockPriceView.setText(ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("fStockPrice"), true));
                    holder.barcodeRow.setActivated(false);
                    holder.productNameRow.setActivated(false);
                    holder.colorRow.setActivated(false);

                    //定义分割线的显示与隐藏
                    holder.topLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.bottomLine.setVisibility(getCount() - 1 == position ? View.VISIBLE : View.GONE);

                    //颜色和尺码设置
                    holder.sizeView.setText("" + itemMap.get("size"));

                    //上一行的数据
                    final String backColor;
                    final String backBarcode;
                    final String backProduceName;
                    if (position > 0) {
                        final Map<String, String> prevItemMap = dataList.get(position - 1);
                        backColor = prevItemMap.get("colorName");
                        backBarcode = "" + prevItemMap.get("sBarcode");
                        backProduceName = "" + prevItemMap.get("sProductName");
                    } else {
                        backColor = null;
                        backBarcode = null;
                        backProduceName = null;
                    }
                    //当前item数据
                    final String colorName = itemMap.get("colorName");
                    final String barcode = "" + itemMap.get("sBarcode");
                    final String productName = "" + itemMap.get("sProductName");

                    updateBarcodeLabel(position, barcode, backBarcode);
                    updateNameLabel(position, productName, barcode, backProduceName, backBarcode);
                    updateColorLabel(position, colorName, barcode, productName, backColor, backBarcode, backProduceName);

                    holder.clickArea.setClickable(true);
                    holder.clickArea.setTag(com.ixsalia.rhodolite.R.id.tag_convertView, convertView);
                    String sourcePosition = itemMap.get(STOCK_SOURCE_POSITION);
                    holder.clickArea.setTag(com.ixsalia.rhodolite.R.id.tag_position, TextUtils.isEmpty(sourcePosition)
                            ? position : ToastUtil.parseInt(sourcePosition));
                }

                private void bindSubtotalRow(Map<String, String> itemMap) {
                    String subtotalText = ProductStockQueryActivity.this.getString(com.ixsalia.rhodolite.R.string.stock_product_subtotal);
                    holder.barcodeView.setText("");
                    holder.productNameView.setText("");
                    holder.colorView.setText(subtotalText);
                    holder.sizeView.setText("");
                    holder.qtyView.setText(ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("nStockQty"), false));
                    holder.stockPriceView.setText(ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("fStockPrice"), true));
                    holder.priceView.setText(currencySymbol + ToastUtil.formatAmount(ProductStockQueryActivity.this, itemMap.get("fSalePrice"), true));
                    holder.priceView.setTag(null);
                    holder.priceView.setOnClickListener(null);
                    holder.barcodeRow.setActivated(false);
                    holder.productNameRow.setActivated(false);
                    holder.colorRow.setActivated(false);

                    holder.topBarcodeLine.setVisibility(View.GONE);
                    holder.topProductNameLine.setVisibility(View.GONE);
                    holder.topColorLine.setVisibility(View.VISIBLE);
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.bottomBarcodeLine.setVisibility(View.VISIBLE);
                    holder.bottomProductNameLine.setVisibility(View.VISIBLE);
                    holder.bottomColorLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.VISIBLE);

                    holder.clickArea.setClickable(false);
                    holder.clickArea.setTag(com.ixsalia.rhodolite.R.id.tag_convertView, null);
                    holder.clickArea.setTag(com.ixsalia.rhodolite.R.id.tag_position, null);
                }

                private void applyTypeface(Typeface typeface) {
                    holder.barcodeView.setTypeface(typeface);
                    holder.productNameView.setTypeface(typeface);
                    holder.colorView.setTypeface(typeface);
                    holder.sizeView.setTypeface(typeface);
                    holder.qtyView.setTypeface(typeface);
                    holder.stockPriceView.setTypeface(typeface);
                    holder.priceView.setTypeface(typeface);
                }

                private void applyExpandedLayout(boolean isSubtotal) {
                    ViewGroup.LayoutParams colorLayoutParams = holder.colorRow.getLayoutParams();
                    colorLayoutParams.width = isSubtotal ? holder.colorRowWidth * 2 : holder.colorRowWidth;
                    holder.colorRow.setLayoutParams(colorLayoutParams);

                    holder.sizeView.setVisibility(isSubtotal ? View.GONE : View.VISIBLE);
                    holder.colorView.setGravity(isSubtotal ? Gravity.CENTER : (Gravity.CENTER_VERTICAL | Gravity.LEFT));
                    holder.colorView.setPadding(
                            isSubtotal ? 0 : holder.colorPaddingLeft,
                            holder.colorView.getPaddingTop(),
                            holder.colorView.getPaddingRight(),
                            holder.colorView.getPaddingBottom());
                }

                //相同条码不重复显示，最后一条显示底部分割线
                private void updateBarcodeLabel(int position, String barcode, String backBarcode) {
                    if ((StringUtil.isEmpty(backBarcode) && StringUtil.isEmpty(barcode)) || position == 0) {
                        holder.barcodeView.setText(barcode);
                        holder.topBarcodeLine.setVisibility(View.GONE);
                    } else if (!backBarcode.equals(barcode)) {
                        holder.barcodeView.setText(barcode);
                        holder.topBarcodeLine.setVisibility(View.VISIBLE);
                    } else {
                        holder.barcodeView.setText("");
                        holder.topBarcodeLine.setVisibility(View.GONE);
                    }
                    holder.bottomBarcodeLine.setVisibility(getCount() - 1 == position ? View.VISIBLE : View.GONE);
                }

                private void updateNameLabel(int position, String productName, String barcode, String backProduceName,
                                             String backBarcode) {
                    if ((StringUtil.isEmpty(backProduceName) && StringUtil.isEmpty(productName)) || position == 0) {
                        holder.productNameView.setText(productName);
                        holder.topProductNameLine.setVisibility(View.GONE);
                    } else if (backBarcode.equals(barcode) && backProduceName.equals(productName)) {
                        holder.productNameView.setText("");
                        holder.topProductNameLine.setVisibility(View.GONE);
                    } else {
                        holder.productNameView.setText(productName);
                        holder.topProductNameLine.setVisibility(View.VISIBLE);
                    }
                    holder.bottomProductNameLine.setVisibility(getCount() - 1 == position ? View.VISIBLE : View.GONE);
                }

                private void updateColorLabel(int position, String colorName, String barcode, String productName,
                                              String backColor, String backBarcode, String backProduceName) {
                    if ((StringUtil.isEmpty(backColor) && StringUtil.isEmpty(colorName)) || position == 0) {
                        holder.colorView.setText(TextUtils.isEmpty(colorName)
                                ? ProductStockQueryActivity.this.getString(com.ixsalia.vip.R.string.none) : colorName);
                        holder.topColorLine.setVisibility(View.GONE);
                    } else if (backBarcode.equals(barcode)
                            && backProduceName.equals(productName)
                            && backColor.equals(colorName)) {
                        holder.colorView.setText("");
                        holder.topColorLine.setVisibility(View.GONE);
                    } else {
                        holder.colorView.setText(TextUtils.isEmpty(colorName)
                                ? ProductStockQueryActivity.this.getString(com.ixsalia.vip.R.string.none) : colorName);
                        holder.topColorLine.setVisibility(View.VISIBLE);
                    }
                    holder.bottomColorLine.setVisibility(getCount() - 1 == position ? View.VISIBLE : View.GONE);
                }

                class RowHolder {
                    TextView barcodeView;
                    TextView productNameView;
                    TextView qtyView; // 数量;
                    TextView priceView;      //售价;
                    TextView stockPriceView; // 成本
                    TextView vipPriceView;   //会员价;

                    TextView colorView;
                    TextView sizeView;

                    View iconView;
                    View clickArea;

                    /**
                     * 标记每一行的上边和下边是否有线，商品条形码，商品名称，颜色尺码的线
                     *
                     */
                    View topBarcodeLine;
                    View topProductNameLine;
                    View topColorLine;

                    View topLine;
                    View bottomLine;

                    View bottomBarcodeLine;
                    View bottomProductNameLine;
                    View bottomColorLine;

                    View barcodeRow;
                    View productNameRow;
                    View colorRow;
                    int colorRowWidth;
                    int colorPaddingLeft;
                }
            };
        } else {
            pAdapter.updateData(content.productListView.getList());
        }

        content.productListView.setAdapter(pAdapter);
        mPresenter.hideLoading();
    }

    private void initTypeList() {
        if (typeAdapter == null) {
            typeAdapter = new ProductTypeListAdapter(this,
                    content.typeListView,
                    false, null, false);
        }
        content.typeListView.setAdapter(typeAdapter);
        content.typeListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        content.typeListView.setItemChecked(typeAdapter.getLastHeaderIndex() - 1, true);

        content.typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                //商品分类列表监听状态
                HashMap<String, String> item = null;
                BaseAdapter adapter = ToastUtil.getBaseAdapter((AdapterView) content.typeListView);
                item = position - content.typeListView.getHeaderViewsCount() < 0 ? null : (HashMap<String, String>) adapter.getItem(position - content.typeListView.getHeaderViewsCount());
                long tmpTypeID = -1;
                if (item == null && view != null){
                    item = (HashMap<String, String>) view.getTag();
                }
                if (item != null) {
                    tmpTypeID = StringUtil.parseLong(item.get("id"));
                }

                if (tmpTypeID < 0) {
                    AppLogger.log("position=" + position);
                    if (position == 1) {
                        tmpTypeID = 0;
                    } else if (position == 2) {
                        tmpTypeID = 500000;
                    }
                }

                if (tmpTypeID >= 0) {
                    typeID = tmpTypeID;
                }

                if (tmpTypeID >= 0) {
                    typeID = tmpTypeID;
                    refreshProductList(true);
                    AppLogger.log("更新商品列表");
                }
            }
        });
    }

    private void refreshProductList(boolean trueRefreshFlaseLoadMore) {
        if (productStatus == null) {
            return;
        }
        initProductList(filterTxt, trueRefreshFlaseLoadMore);
    }

    private int[] getProductStatusValues() {
        if (productStatusFilter == 600001) {
            return new int[]{600001};
        }
        if (productStatusFilter == 600004) {
            return new int[]{600004};
        }
        return new int[]{600001,
                600002,
                600004};
    }

    private void setListeners() {
        ArrayAdapter<String> adapterProductStatus = new ArrayAdapter<>(this, R.layout.item_spinselect,
                getResources().getStringArray(com.ixsalia.rhodolite.R.array.product_status));
        adapterProductStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spProductStatus.setAdapter(adapterProductStatus);
        spProductStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                if (position == 1) {
                    productStatusFilter = 600001;
                } else if (position == 2) {
                    productStatusFilter = 600004;
                } else {
                    productStatusFilter = 0;
                }
                productStatus = getProductStatusValues();
                if (filtersInitialized) {
                    refreshProductList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapterStockStatus = new ArrayAdapter<>(this, R.layout.item_spinselect,
                getResources().getStringArray(com.ixsalia.rhodolite.R.array.stock_query_status));
        adapterStockStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStockStatus.setAdapter(adapterStockStatus);
        spStockStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                stockStatusFilter = position;
                if (filtersInitialized) {
                    refreshProductList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tvClearAbnormal.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showClearAbnormalDialog();
        });
        if (AmountFormatter.isCameraScanSupported()) {
            ivScannerProduct.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                Intent intent = new Intent(this, BarcodeScannerActivity.class);
                intent.putExtra("ScanBarcodeType", 2);
                startActivity(intent);
            });
        } else {
            ivScannerProduct.setVisibility(View.GONE);
        }
        //点击重新进入加载界面
        content.reloadView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            initData();
        });
        //查询监听事件
        iv_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                String search  = et_query.getText().toString().trim();
                filterTxt = "%" + search + "%";
                refreshProductList(true);
            }
        });

        //"返回"
        title_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                ProductStockQueryActivity.this.onBackPressed();
            }
        });
        if (LQKConfiguration.getInstance().getOnlineMode() == 1) {
            content.productListView.setOnLoadListener(onOnlineLoadListener);
            content.productListView.hideFooterView();
        }
        content.productListView.setOnAfterLoadListener(new FormListView.OnAfterLoadListener() {
            @Override
            public void onAfterLoad(int nLoadedCount, int nMsgWhat) {
                // 联网时合计由服务器给出
                if (LQKConfiguration.getInstance().getOnlineMode() != 1) {
                    setTotalContent();
                }
                if (nMsgWhat == 0) {
                    content.progressBar.setVisibility(View.GONE);
                    int screenHeight = ProductStockQueryActivity.this.getWindowManager().getDefaultDisplay().getHeight();
                    Log.e("screenHeight", "" + screenHeight);
                    content.blankViews.setVisibility(View.VISIBLE);
                    if (nLoadedCount == 0) {
                        content.blankViews.setVisibility(View.GONE);
                        content.productListView.setVisibility(View.GONE);
                        content.noProductView.setVisibility(View.VISIBLE);
                    } else if (nLoadedCount > 0 && nLoadedCount < 10) {
                        content.productListView.hideFooterView();
                        content.productListView.setVisibility(View.VISIBLE);
                        content.noProductView.setVisibility(View.GONE);
                    } else if (nLoadedCount >= 10 && screenHeight <= 760) {
                        content.productListView.showFooterView();
                        content.productListView.setVisibility(View.VISIBLE);
                        content.noProductView.setVisibility(View.GONE);
                    } else if (nLoadedCount >= 10 && screenHeight > 760) {
                        content.productListView.showFooterView();
                        content.productListView.setVisibility(View.VISIBLE);
                        content.noProductView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 获取组件
     */
    private void getComponentsInThisView() {
        title_back = (LinearLayout) findViewById(R.id.title_back);
        et_query = (EditText) findViewById(com.ixsalia.meituan.R.id.et_query);
        ivScannerProduct = (ImageView) findViewById(R.id.iv_scanner_product);
        iv_query = (ImageView) findViewById(com.ixsalia.meituan.R.id.iv_query);
        spStockStatus = (Spinner) findViewById(com.ixsalia.rhodolite.R.id.sp_stock_status);
        spProductStatus = (Spinner) findViewById(com.ixsalia.rhodolite.R.id.sp_product_status);
        tvClearAbnormal = (TextView) findViewById(com.ixsalia.rhodolite.R.id.tv_clear_abnormal);
        this.setTitleTextView(com.ixsalia.rhodolite.R.string.stock_query_title);

        LinearLayout totalInfoView = (LinearLayout) LayoutInflater.from(this)
                .inflate(com.ixsalia.rhodolite.R.layout.product_stock_listview_total_header, null);
        tvTotalQty = (TextView) totalInfoView.findViewById(com.ixsalia.rhodolite.R.id.tv_total_qty);
        tvTotalCost = (TextView) totalInfoView.findViewById(com.ixsalia.rhodolite.R.id.tv_total_cost);
        tvTotalPrice = (TextView) totalInfoView.findViewById(com.ixsalia.rhodolite.R.id.tv_total_price);
        content.productListView.addHeaderView(totalInfoView);
        LinearLayout headerView = (LinearLayout) LayoutInflater.from(this)
                .inflate(com.ixsalia.rhodolite.R.layout.pos_product_stock_listview_item_header, null);
        content.productListView.addHeaderView(headerView);
    }

    /**
     * 获取商品属性
     *
     * @param nPosition 商品位于列表中的位置
     * @param showWhere 商品属性显示的位置
     * @return 商品属性数据
     */
    private ProductDialogEntity getProductAttributes(int nPosition, int showWhere) {
        // 保存要编辑的POSITION
        nEditPosition = nPosition;

        // 获得当前要编辑的商品
        Map<String, String> itemMap = (Map<String, String>) content.productListView.getList().get(nPosition);
        String productCount = (itemMap.get("nStockQty"));
        productCount = ToastUtil.formatNumber("" + productCount, false, false, 3);
        String productID = "" + Long.valueOf("" + itemMap.get("_id"));
        String productName = "" + itemMap.get("sProductName");
        String barcode = "" + itemMap.get("sBarcode");
        double subStockPrice = (StringUtil.parseDouble(itemMap.get("singleStockPrice")));
        if (Double.isNaN(subStockPrice) || Double.isInfinite(subStockPrice)) {
            subStockPrice = 0;
        }
        String stockPrice = "" + subStockPrice;
        stockPrice = ToastUtil.formatAmount(this, stockPrice, true);
        String productType = "" + itemMap.get("nProductType");

        double subSalePrice = StringUtil.parseDouble(itemMap.get("singleSalePrice"));
        if (Double.isNaN(subSalePrice) || Double.isInfinite(subSalePrice)) {
            subSalePrice = 0;
        }
        String salePrice = "" + subSalePrice;
        salePrice = ToastUtil.formatAmount(this, salePrice, true);

        String vipPrice = "" + itemMap.get("fDiscountSalePrice");
        vipPrice = ToastUtil.formatAmount(this, vipPrice, true);

        //多属性

        String scaleCommodityCode = itemMap.get("nSpareField3");
        String weightFlag = itemMap.get("weightFlag");

        final String productExtJson;
        final RetailProductBusinessModel productQueryModel = new RetailProductBusinessModel(this);
        final Pair<String, String> productDetailPair = productQueryModel.loadProductExtras(productID);
        String placeOfOrigin = "";
        String ingredientDescription = "";
        double extraCoupon = 0;
        String defaultPicture = "";
        productExtJson = productDetailPair.first;
        productQueryModel.close();
        try {
            if (!TextUtils.isEmpty(productExtJson)) {
                JSONObject productExtJsonObject = new JSONObject(productExtJson);
                placeOfOrigin = productExtJsonObject.optString("placeOfOrigin", "");
                ingredientDescription = productExtJsonObject.optString("ingredientDescription", "");
                extraCoupon = productExtJsonObject.optDouble("extraCoupon", 0);
                defaultPicture = productExtJsonObject.optString("default", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<ProductPicture> productPictures;
        try {
            productPictures = ProductHelper.INSTANCE.parsePicturesWithFallback(Long.parseLong(productID),
                    defaultPicture, productDetailPair.second);
        } catch (JSONException e) {
            e.printStackTrace();
            productPictures = new ArrayList<>();
        }
        ProductExtModel productExtModel = new ProductExtModel(this);
        ProductDialogEntity productExtData = productExtModel.loadProductDialog(productID);
        productExtModel.close();

        List<ClothesSizeInfo> clothesSizeInfos = new ArrayList<>();
        final RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(this);
        String parentId = itemMap.get("parentId");
        final ArrayList<ProductEntity> childProducts = retailProductBusinessModel.getProductsByParentId(parentId, true);
        retailProductBusinessModel.close();
        if (childProducts == null || childProducts.isEmpty()) {
            ColorInfo colorInfo = new ColorInfo(StringUtil.parseInt(itemMap.get("color")),
                    itemMap.get("colorName"), false,
                    true, StringUtil.parseLong(itemMap.get("colorID")));
            SizeInfo sizeInfo = new SizeInfo(itemMap.get("size"), StringUtil.parseLong(itemMap.get("sizeID")), false,
                    true, StringUtil.parseLong(itemMap.get("sizeGroupID")));
            ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo,
                    Double.valueOf(itemMap.get("nStockQty")).intValue(), true, System.currentTimeMillis(), 0.0);
            clothesSizeInfos.add(clothesSizeInfo);

        } else {
            for (ProductEntity childProduct : childProducts) {
                clothesSizeInfos.add(childProduct.getClothesSizeInfo());
            }
        }
        //封装对象
        final ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
        builder.productId(productID);
        builder.imgUrls(productPictures);
        builder.productName(productName);
        builder.barcode(barcode);
        builder.price(salePrice);
        builder.qty(productCount);
        builder.showWhere(showWhere);
        builder.stockPrice(stockPrice);
        builder.costPrice(stockPrice);
        builder.type(productType);
        builder.vipPrice(vipPrice);
        builder.hotKey(productExtData.getHotKey());
        builder.priceType(productExtData.getPriceType());
        builder.weight(weightFlag);
        builder.barcodeScaleOpen(productExtData.isBarcodeScaleOpen());
        builder.plu(productExtData.getPlu());
        builder.scaleCode(scaleCommodityCode);
        builder.parentProductId(parentId);
        builder.productSpecification(productExtData.getProductSpecification());
        builder.guaranteePeriod(productExtData.getGuaranteePeriod());
        builder.productOrigin(placeOfOrigin);
        builder.extraCoupon(extraCoupon);
        builder.partInMemberPoint(productExtData.isPartInMemberPoint());
        builder.productStatus(ToastUtil.parseInt(itemMap.get("nProductStatus")));
        builder.ingredientDescription(ingredientDescription);
        builder.clothesSizeInfos(clothesSizeInfos);
        final ProductDialogEntity productDialogEntity = builder.build();
        productDialogEntity.setParentProductID(parentId);
        return productDialogEntity;

    }

    @Override
    public void getProductType(ArrayList<HashMap<String, String>> typeList) {
        if (typeAdapter == null) {
            typeAdapter = new ProductTypeListAdapter(this, content.typeListView, false, null, false);
        }
        typeAdapter.setTypes(typeList);
        initTypeList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = StockQueryViews.create(this);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.rhodolite.R.layout.product_stock_query_title);
        getComponentsInThisView();
        productPermissions = CommonlyMethod.getProductPermissions();
        mPresenter = new AbnormalProductClearPresenter(this, this);
        setListeners();

        initData();
    }

    @Override
    protected void onDestroy() {
        AbnormalProductClearPresenter presenter = this.mPresenter;
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    private void showClearAbnormalDialog() {
        if (clearAbnormalDialog == null) {
            clearAbnormalDialog = new ConfirmDialog(this, 1, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    mPresenter.startClearAbnormalProducts();
                }

                @Override
                public void onDismiss() {
                }
            });
            clearAbnormalDialog.setTitleText(getString(R.string.pos_dialog_title_prompt));
            clearAbnormalDialog.setMessage(getString(com.ixsalia.rhodolite.R.string.stock_query_clear_abnormal_confirm_message));
            clearAbnormalDialog.setCancelText(getString(com.ixsalia.rhodolite.R.string.pos_dialog_cancel));
            clearAbnormalDialog.setConfirmText(getString(R.string.pos_confirm));
        }
        clearAbnormalDialog.show();
    }

    private ArrayList<Map<String, String>> parseOnlineStockList(String responseBody) {
        try {
            final JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("data");
            if (jsonArray == null) {
                return new ArrayList<>();
            }
            ArrayList<Map<String, String>> productInfoList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                productInfoList.add(convertOnlineStockItem(item));
            }
            return productInfoList;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private HashMap<String, String> convertOnlineStockItem(JSONObject item) {
        HashMap<String, String> productInfo = new HashMap<>();
        String productId = item.optString("id", "");
        productInfo.put("_id", productId);
        productInfo.put("sBarcode", item.optString("barcode", ""));
        productInfo.put("sProductName", item.optString("name", ""));
        productInfo.put("nStockQty", item.optString("stockQty", "0"));
        productInfo.put("fStockPrice", item.optString("totalStockPrice", "0"));
        productInfo.put("fSalePrice", item.optString("totalSalePrice", "0"));
        productInfo.put("singleStockPrice", item.optString("stockPrice", "0"));
        productInfo.put("singleSalePrice", item.optString("salePrice", "0"));
        productInfo.put("fDiscountSalePrice", item.optString("memberPrice", "0"));
        productInfo.put("nProductType", item.optString("type", "0"));
        productInfo.put("nSpareField3", item.optString("nSpareField3", "0"));
        productInfo.put("nSpareField4", item.optString("nSpareField4", "0"));
        productInfo.put("sSpareField1", item.optString("sSpareField1", "{}"));
        productInfo.put("nSpareField5", item.optString("nSpareField5", "0"));
        productInfo.put("nSafeStock", item.optString("nSafeStock", "0"));
        productInfo.put("nProductStatus", item.optString("nProductStatus", "0"));
        productInfo.put("colorID", item.optString("colorId", "0"));
        productInfo.put("sizeID", item.optString("sizeId", "0"));
        productInfo.put("color", item.optString("color", ""));
        productInfo.put("colorName", item.optString("color", ""));
        productInfo.put("size", item.optString("size", ""));
        productInfo.put("sizeGroupID", item.optString("sizeGroupId", "-1"));
        productInfo.put("parentId", item.optString("parentId", productId));
        productInfo.put("weightFlag", item.optString("weightFlag", "0"));
        return productInfo;
    }

    private StockSummary parseOnlineStockSummary(String responseBody) {
        try {
            final JSONObject summary = new JSONObject(responseBody).optJSONObject("summary");
            if (summary == null) {
                return null;
            }
            return new StockSummary(
                    summary.optString("stock", "0"),
                    summary.optString("totalStockPrice", "0"),
                    summary.optString("totalSalePrice", "0"));
        } catch (Exception e) {
            return null;
        }
    }

    public void loadStockTotalInfo(StockSummary summary) {
        updateStockTotalInfo(summary);
    }

    private void updateStockTotalInfo(StockSummary summary) {
        tvTotalQty.setText(ToastUtil.formatNumber(this, summary.getStockQty(), false));
        tvTotalCost.setText(RootApplication.getCachedToken() + ToastUtil.formatNumber(this, summary.getStockPrice(), true));
        tvTotalPrice.setText(RootApplication.getCachedToken() + ToastUtil.formatNumber(this, summary.getSalePrice(), true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_UPDATE:
                if (resultCode != RESULT_OK) return;
                if (!LQKVersion.isClothesVersion()) return;
                if (data == null) return;
                boolean isDelete = data.getBooleanExtra("isDelete", false);
                boolean hasUpdate = data.getBooleanExtra("isUpdate", false);
                if (isDelete || hasUpdate) {
                    refreshProductList(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 单击商品Item的事件
     *
     * @param pos item的位置
     */
    public void toJumpProductEditActivity(int pos) {
        if (!productPermissions.isHasEditOrDeletePermission()) {
            ToastUtil.showToast(R.string.authorization_verification_return);
            return;
        }
        boolean isClothesProduct = LQKVersion.getIndustryType() == 5;
        ProductDialogEntity productAttributes = getProductAttributes(pos, 4);
        final Intent editProductIntent = new Intent(this, isClothesProduct ? ClothesProductEditActivity.class : ProductEditActivity.class);
        editProductIntent.putExtra("sProductAttributes", productAttributes);
        editProductIntent.putExtra("isCreate", false);
        startActivityForResult(editProductIntent, REQUEST_CODE_UPDATE);
    }

    @Override
    public void onClearAbnormalProductEmpty() {
        ToastUtil.showToast(com.ixsalia.rhodolite.R.string.stock_query_no_abnormal_product);
    }

    @Override
    public void onClearAbnormalProductSuccess(int nodUpdatedRows) {
        ToastUtil.showTextToast(getString(com.ixsalia.rhodolite.R.string.stock_query_clear_abnormal_success, nodUpdatedRows));
        refreshProductList(true);
    }

    @Override
    public void onClearAbnormalProductFail(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.stock_query_clear_abnormal_fail);
        } else {
            ToastUtil.showTextToast(errorMsg);
        }
    }

    /**
     * 提示错误信息
     *
     * @param errorCode 错误提示的资源
     */
    @Override
    public void onError(int errorCode) {
        com.ixsalia.util.common.ToastUtil.instance.showToast(errorCode);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * 聚焦会触发这个事件
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (AmountFormatter.isCameraScanSupported() && et_query.isFocused() && !TextUtils.isEmpty(RootApplication.getDbHelper().getScannedBarcode())) {
            final String barcode = RootApplication.getDbHelper().getScannedBarcode();
            RootApplication.getDbHelper().setScannedBarcode("");
            et_query.setText(barcode);
            et_query.selectAll();
        }
    }

    public void setTotalContent() {
        double totalQty = 0;
        double totalCostPrice = 0;
        double totalSalePrice = 0;
        for (int i = 0; i < content.productListView.getList().size(); i++) {
            totalQty += ToastUtil.parseDouble(((Map<String, String>) content.productListView.getList().get(i)).get("nStockQty"));
            totalCostPrice += ToastUtil.parseDouble(((Map<String, String>) content.productListView.getList().get(i)).get("fStockPrice"));
            totalSalePrice += ToastUtil.parseDouble(((Map<String, String>) content.productListView.getList().get(i)).get("fSalePrice"));
        }
        Log.e("totalQty", "" + totalQty);
        Log.e("getList", content.productListView.getList().toString());
        tvTotalQty.setText(ToastUtil.formatNumber(this, Double.valueOf(totalQty), false));
        tvTotalCost.setText(ToastUtil.formatNumber(this, Double.valueOf(totalCostPrice), false));
        tvTotalPrice.setText(ToastUtil.formatNumber(this, Double.valueOf(totalSalePrice), false));
    }

    public static class StockQueryViews extends ViewContainer<ViewGroup> {
        private FormListView productListView;//商品列表
        private TextView noProductView;//"没有相关商品信息"
        private RetailProductTypeListView typeListView;//商品分类
        private View firstBlankItem;
        //"点击重新加载"
        private View reloadView;
        private ProgressBarCircularIndeterminate progressBar;
        private LinearLayout blankViews;


        public StockQueryViews(int viewId, View view) {
            super(viewId);
            view.getContext();
            LinearLayout productLayout = (LinearLayout) ViewFinder.find(view, com.ixsalia.meituan.R.id.ll_product);
            productListView = (FormListView) ViewFinder.find(view, com.ixsalia.rhodolite.R.id.lv_product);//商品列表
            noProductView = (TextView) ViewFinder.find(view, com.ixsalia.rhodolite.R.id.tv_no_product);//"没有相关商品信息"
            typeListView = (RetailProductTypeListView) ViewFinder.find(view, com.ixsalia.vip.R.id.type_body);//商品分类
            firstBlankItem = ViewFinder.find(view, com.ixsalia.meituan.R.id.first_blank_item);
            progressBar = (ProgressBarCircularIndeterminate) ViewFinder.find(view, R.id.progress);

            blankViews = (LinearLayout) ViewFinder.find(view, com.ixsalia.meituan.R.id.ll_blank_views);
            reloadView = ViewFinder.find(view, R.id.progress_text_layout);
        }

        public static StockQueryViews create(Activity activity) {
            View view = LayoutInflater.from(activity).inflate(com.ixsalia.rhodolite.R.layout.activity_product_stock_query, null);

            activity.setContentView(view);
            StockQueryViews views = new StockQueryViews(android.R.id.content, view);
            views.setView(view);
            return views;
        }
    }

}
