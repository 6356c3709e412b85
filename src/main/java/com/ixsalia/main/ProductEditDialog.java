/*
 * Edits one sale line's quantity, price, attributes and taxes in a dialog, and can read the
 * quantity from a scale. The constructor binds the views in three regions, and showForEdit clones
 * the product into previewProduct before opening. Text watchers on the quantity, price and
 * attribute text change only that clone, so the total updates as the user types. The real product
 * changes only when the confirm button is pressed. One list view switches between the attribute
 * adapter and TaxAdapter, and it shares its space with the number keyboard.
 */
package com.ixsalia.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.chaininventory.TaxDao;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.main.presenter.ProductLoader;
import com.ixsalia.main.presenter.ProductPresenter;
import com.ixsalia.main.view.ProductView;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.filter.DecimalInputFilter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Implements ProductView so that the ProductPresenter created in the constructor can send the
 * current stock quantity back through setCurrentQty.
 */
public class ProductEditDialog extends ProductAttributeDialog implements ProductView {
    private ViewGroup keyboardBody;
    private EditText qtyEdit;
    private EditText priceEdit;
    private TextView titleText;
    private final TextView currentQtyText;
    private View taxLayout;
    private View weighButton, weightRoundingLayout, weighButtonRounding;
    private View hintPutOnScale;
    @Nullable private TextView taxText;
    private TextView productTotalText;
    private AppCompatCheckBox defaultPriceCheck;
    private TextView attributeText;
    /**
     * True when the dialog was opened for a weighed item. In that case updateWeighVisibility shows
     * the scale hint and the rounding layout instead of the rounding button.
     */
    private boolean weighing;
    private final ScaleManager scale = ScaleManager.getInstance();

    private TaxAdapter taxAdapter;
    /**
     * The display text of the chosen attributes, rebuilt in onProductBound and
     * onAttributeSelected. When it is empty, the no-taste string is shown instead.
     */
    private StringBuilder attributeNames = new StringBuilder();
    /**
     * Created only when taxes are enabled, so it is null otherwise. It holds the selected tax
     * names joined with "/", for example "VAT/Service".
     */
    private StringBuilder taxNames;
    /**
     * A copy of the edited product that exists only to compute the live total while inputs change.
     * The product itself is left untouched until confirm.
     */
    private PosActivityProductEntity previewProduct;
    /**
     * Read from PosConfiguration on each showForEdit. When true, the rounding button stays hidden
     * for items that are not weighed.
     */
    private boolean hideRounding = false;
    //用于加载商品的当前数量
    private ProductLoader productLoader;

    public ProductEditDialog(Context context, AttributeDialogListener listener, ArrayList<ProductAttributeRuleEntity> selectedAttributes){
        super(context, R.layout.pos_activity_selected_edit_product, listener, selectedAttributes);
        setCanceledOnTouchOutside(false);
        //获取到presenter
        this.productLoader = new ProductPresenter(context, this);

        titleText = contentView.findViewById(androidx.media.R.id.title);
        currentQtyText = contentView.findViewById(R.id.tv_current_qty);
        weightRoundingLayout = contentView.findViewById(R.id.rl_weight_rounding);
        weighButtonRounding = contentView.findViewById(R.id.weigh_button_rounding);
        productTotalText = contentView.findViewById(R.id.product_total);
        defaultPriceCheck = contentView.findViewById(R.id.default_price_check);
        hintPutOnScale = contentView.findViewById(R.id.hint_put_product_on_scale);

        // The views looked up above must exist before these calls, because bindButtons attaches a
        // listener to weighButtonRounding and the input listeners use titleText.
        View centerView = findViewById(com.ixsalia.db.R.id.center);
        bindInputViews(centerView.findViewById(com.ixsalia.db.R.id.left));
        bindKeyboard(centerView.findViewById(com.ixsalia.db.R.id.right));
        bindButtons(findViewById(com.ixsalia.db.R.id.bottom));

        // Runs after bindInputViews, because it sets filters on qtyEdit and priceEdit, which are
        // assigned there.
        applyInputFilters();
    }

    /**
     * Writing the weight into qtyEdit fires qtyWatcher, so the preview total follows the scale
     * reading. A zero or negative reading only shows a toast and keeps the typed quantity.
     */
    private void fillWeightFromScale() {
        if(null != scale){
            double weight = scale.getWeight();
            if(weight <= 0){
                CommonUtil.showToast(R.string.weight_abnormal);
            }else {
                qtyEdit.setText(CommonUtil.formatNumber(weight, false, false));
            }

        }
    }

    private void refreshAttributeText() {
        if(attributeNames.length()==0){
            attributeText.setText(R.string.pos_no_taste);
        }else{
            attributeText.setText(attributeNames);
        }
    }

    private void applyInputFilters() {
        qtyEdit.setFilters(DecimalInputFilter.create(99, 3));
        priceEdit.setFilters(DecimalInputFilter.createDefault(99));
    }

    /**
     * Returns early when taxes are disabled, because taxText and taxNames are then never created.
     */
    private void refreshTaxText() {
        if (null == taxText) {
            return;
        }
        if(taxNames.length()==0){
            taxText.setText(R.string.pos_no_taste);
        }else{
            taxText.setText(taxNames);
        }
    }

    /**
     * Lists every tax returned by TaxDao. Each entity's isSelected flag is the selection state:
     * loadAttributes sets it, handleItemClick toggles it, and the confirm button reads it.
     */
    class TaxAdapter extends BaseAdapter {

        ArrayList<TaxEntity> taxes;

        TaxAdapter(){
            loadTaxes();
        }

        @Override
        public int getCount() {
            return taxes.size();
        }

        @Override
        public TaxEntity getItem(int position) {
            return taxes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaxEntity taxEntity = getItem(position);
            TaxViewHolder holder;
            // Reuses convertView only when it carries a TaxViewHolder tag. Otherwise it inflates a
            // new row and attaches a holder for the next reuse.
            if (null == convertView || null == (holder = (TaxViewHolder) convertView.getTag())) {
                convertView = View.inflate(context, R.layout.pos_activity_selected_edit_product_tax_item, null);
                TextView nameText = convertView.findViewById(com.ixsalia.db.R.id.name);
                TextView valueText = convertView.findViewById(com.ixsalia.meituan.R.id.value);
                holder = new TaxViewHolder(nameText, valueText);
                convertView.setTag(holder);
            }
            bindTaxRow(convertView, holder, taxEntity);
            return convertView;
        }

        /**
         * Replaces the list with new entities from a fresh query and closes the DAO straight
         * after. It is called again each time a product is bound.
         */
        private void loadTaxes() {
            TaxDao dao = new TaxDao(context);
            taxes = dao.queryTaxes(0L, null);
            dao.close();
        }

        private void bindTaxRow(View view, TaxViewHolder holder, TaxEntity item) {
            // The activated state is what highlights a selected tax row.
            view.setActivated(item.isSelected);
            holder.nameText.setText(item.getsName());
            // For example, a tax value of 5 is shown as "5%".
            String valueText = item.getfValue() + "%";
            holder.valueText.setText(valueText);
        }

        class TaxViewHolder {

            TextView nameText;
            TextView valueText;

            public TaxViewHolder(TextView nameText, TextView valueText) {
                this.nameText = nameText;
                this.valueText = valueText;
            }

        }

    }

    /**
     * previewProduct and the weigh state are prepared before super.open, and the text watchers use
     * previewProduct as soon as the inputs are filled. The default-price box is cleared for each
     * new edit.
     */
    public void showForEdit(View anchor, PosActivityProductEntity product, boolean weighing) {
        this.weighing = weighing;
        updateWeighVisibility();
        boolean showCurrentQty = RootApplication.getDbHelper().isShowCurrentQty();//是否显示当前数量
        currentQtyText.setVisibility(showCurrentQty ? View.VISIBLE : View.GONE);
        defaultPriceCheck.setChecked(false);
        try {
            previewProduct = product.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        hideRounding = PosConfiguration.getInstance().hideWeightRoundingButton();
        super.open(anchor, product);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Maps hardware keys on key release: forward delete goes to the delete button, any enter
        // key to the confirm button, and F3 to the weigh button. Using performClick means the same
        // listeners and click tracking run as for a touch.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL){
            findViewById(com.ixsalia.db.R.id.delete).performClick();
            return true;
        }else if(event.getAction()==KeyEvent.ACTION_UP && CommonUtil.isEnterKey(event.getKeyCode())){
            findViewById(com.ixsalia.db.R.id.sure).performClick();
            return true;
        }else if(event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_F3){
            findViewById(R.id.weigh_button).performClick();
            return true;
        }else {
            Log.e("getKeyCode",""+event.getKeyCode());
            Log.e("getAction",""+event.getAction());
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The keyboard and the attribute/tax list take the same space, so exactly one of them is
     * visible at a time.
     */
    private void setKeyboardVisible(boolean visible) {
        if (visible) {
            keyboardBody.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            keyboardBody.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A weighed item shows the scale hint and the rounding layout. Any other item shows only the
     * rounding button, unless the configuration hides it.
     */
    private void updateWeighVisibility() {
        if (weighing) {
            hintPutOnScale.setVisibility(View.VISIBLE);
            weightRoundingLayout.setVisibility(View.VISIBLE);
            weighButtonRounding.setVisibility(View.GONE);
        }else {

            weighButtonRounding.setVisibility(hideRounding ? View.GONE : View.VISIBLE);
            hintPutOnScale.setVisibility(View.GONE);
            weightRoundingLayout.setVisibility(View.GONE);

        }
    }

    /**
     * 清空数量和价格输入，打开下一件商品时从商品重新填入
     */
    public void resetInput() {
        qtyEdit.setText("");
        priceEdit.setText("");
    }

    /**
     * selectAll means the next key press replaces the whole value instead of adding to it.
     */
    public void focusQty() {
        qtyEdit.requestFocus();
        qtyEdit.selectAll();
    }

    public void focusPrice() {
        priceEdit.requestFocus();
        priceEdit.selectAll();
    }

    /**
     * Watches the attribute label rather than user typing. Any change to that text means the
     * attribute selection changed, so the preview takes the selected rules and recomputes the
     * total.
     */
    private TextWatcher attributeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //获取口味的value值
            ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities=ProductAttributeRuleEntity.getSelectedData(selectedAttributes);
            previewProduct.setProductAttributeRuleEntities(productAttributeRuleEntities);
            previewProduct.calculationValueAmount();
            productTotalText.setText(previewProduct.getAmountString());
        }
    };

    private TextWatcher qtyWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            double d = CommonUtil.parseDouble(s.toString().trim());
            // Only the preview clone gets the new quantity. The edited product gets it in the
            // confirm handler.
            previewProduct.setSalesVolumes(d);
            previewProduct.calculationValueAmount();
            productTotalText.setText(previewProduct.getAmountString());
        }
    };

    private TextWatcher priceWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty price field leaves the preview's last price in place, but the total is
            // still recomputed below.
            if (s.toString().trim().length() > 0) {
                double d = CommonUtil.parseDouble(s.toString());
                previewProduct.setSalesPrice(d);
                // Both the sales price and the old sales price are set, the same way the confirm
                // handler treats a discounted product.
                previewProduct.setOldSalesPrice(d);
            }
            previewProduct.calculationValueAmount();
            productTotalText.setText(previewProduct.getAmountString());
        }
    };

    /**
     * Focusing either input brings the keyboard back in place of the list. Losing focus does
     * nothing, so only a click on the tax or attribute rows hides the keyboard.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (keyboardBody.getVisibility() != View.VISIBLE) {
                    setKeyboardVisible(true);
                }
            }
        }
    };

    @Override
    AbsListView createListView() {
        setAddHeightMode(false);
        // This single list view shows either the attribute adapter or TaxAdapter, depending on
        // which row was clicked last.
        return contentView.findViewById(R.id.attribute_body);
    }

    @Override
    protected void refreshList() {
        // The input filters are set again after every list refresh.
        super.refreshList();
        applyInputFilters();
    }

    @Override
    public void setCurrentQty(@NotNull String qty) {
        // Called by the presenter after loadProduct. It replaces the quantity text that
        // onProductBound first set from the product.
        currentQtyText.setText(String.format(context.getString(R.string.pos_current_qty),qty));
    }

    @Override
    protected void onAttributeSelected(ProductAttributeRuleEntity selectedAttribute) {
        // getNames writes the selected attributes into attributeNames. Refreshing the label then
        // fires attributeWatcher, which updates the preview total.
        ProductAttributeRuleEntity.getNames(attributeNames, selectedAttributes);
        refreshAttributeText();
    }

    @Override
    protected void handleItemClick(AdapterView<?> parent, View view, int position) {
        // Routes each click by the adapter currently in the list: attribute clicks go to the
        // parent's handling, and tax clicks toggle a tax.
        BaseAdapter parentAdapter = CommonUtil.getAdapter(parent);
        if (parentAdapter == adapter) {
            super.handleItemClick(parent, view, position);
        } else if (parentAdapter == taxAdapter){
            TaxEntity taxEntity = (TaxEntity) parent.getItemAtPosition(position);
            // After the toggle, the names are rebuilt from every selected tax. For example,
            // selecting A and C out of A, B and C gives "A/" then "A/C/", and the last slash is
            // removed.
            taxEntity.isSelected = !taxEntity.isSelected;
            view.setActivated(taxEntity.isSelected);
            taxNames.setLength(0);
            for (TaxEntity taxItem : taxAdapter.taxes) {
                if (taxItem.isSelected) {
                    taxNames.append(taxItem.getsName());
                    taxNames.append("/");
                }
            }
            if (taxNames.length() > 0) {
                taxNames.deleteCharAt(taxNames.length() - 1);
            }
            refreshTaxText();
        }
    }

    /**
     * Prepares the tax section for the bound product. The adapter's fresh entities that match the
     * product's taxes by id are marked as selected.
     */
    private void loadAttributes(PosActivityProductEntity product) {
        if (null == taxText) {
            taxLayout.setVisibility(View.GONE);
        } else {
            taxLayout.setVisibility(View.VISIBLE);
            taxNames.setLength(0);
            taxAdapter.loadTaxes();
            if (product.getTaxList() != null) {
                // The text is built from the product's own tax list. A product tax that is not in
                // the queried list still shows in the text but selects no row.
                for (TaxEntity item : product.getTaxList()) {
                    taxNames.append(item.getsName());
                    taxNames.append("/");
                    for (TaxEntity itemEntity : taxAdapter.taxes) {
                        if (item.getId() == itemEntity.getId()) {
                            itemEntity.isSelected = true;
                            break;
                        }
                    }
                }
            }
            if (taxNames.length() > 0) {
                taxNames.deleteCharAt(taxNames.length() - 1);
            }
            refreshTaxText();
        }
    }

    private void bindInputViews(View root) {
        View qtyLayout = root.findViewById(com.ixsalia.vip.R.id.qty_l);
        qtyEdit = qtyLayout.findViewById(com.ixsalia.vip.R.id.qty);
        qtyEdit.setOnFocusChangeListener(focusListener);
        qtyEdit.addTextChangedListener(qtyWatcher);
        qtyLayout.setOnClickListener(new ClickEditTextListener(context, qtyEdit, false));

        View priceLayout = root.findViewById(R.id.price_l);
        priceEdit = priceLayout.findViewById(com.ixsalia.vip.R.id.price);
        priceEdit.setOnFocusChangeListener(focusListener);
        priceEdit.addTextChangedListener(priceWatcher);
        priceLayout.setOnClickListener(new ClickEditTextListener(context, priceEdit, false) {
            @Override
            protected boolean onViewClick(View v, View view) {
                // 检测如果有权限才进行焦点改变
                PermissionChecker permissionChecker = new PermissionChecker(RootApplication.getInstance());
                // Without this permission the click only shows a toast and skips
                // super.onViewClick. The checker is closed right after this one lookup.
                boolean hasPermission = permissionChecker.hasPermission(90027);
                permissionChecker.close();
                if (!hasPermission){
                    CommonUtil.showToast(com.ixsalia.db.R.string.pos_no_permission);
                    return true;
                }else {
                    return super.onViewClick(v, view);
                }}
        });
        KeyboardHelper.setup(getWindow(), qtyEdit, priceEdit);

        taxLayout = root.findViewById(R.id.tax_l);
        // When the tax flag is off, taxText, taxNames and taxAdapter stay null. refreshTaxText,
        // loadAttributes and the confirm handler all check for this.
        if(context.getResources().getBoolean(com.ixsalia.db.R.bool.is_taxOpen)){
            taxLayout.setVisibility(View.VISIBLE);
            taxText = taxLayout.findViewById(R.id.tax);
            taxNames = new StringBuilder();
            taxAdapter = new TaxAdapter();
            taxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    // Moving focus to the title takes it off the inputs. A later tap on quantity
                    // or price then fires focusListener again and brings the keyboard back.
                    titleText.requestFocus();
                    // The adapter is set only when it is different, so reopening the same section
                    // keeps the list as it is.
                    if (CommonUtil.getAdapter(listView) != taxAdapter) {
                        listView.setAdapter(taxAdapter);
                    }
                    setKeyboardVisible(false);
                }
            });
        }else{
            taxLayout.setVisibility(View.GONE);
        }

        View attributeLayout = root.findViewById(com.ixsalia.meituan.R.id.attribute_l);
        attributeText = attributeLayout.findViewById(R.id.attribute);
        attributeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                titleText.requestFocus();
                if (CommonUtil.getAdapter(listView) != adapter) {
                    listView.setAdapter(adapter);
                }
                setKeyboardVisible(false);
            }
        });
        // The watcher hangs on the label, so any refresh of the attribute text recomputes the
        // preview total.
        attributeText.addTextChangedListener(attributeWatcher);
        root.findViewById(R.id.price_check_l).setOnClickListener(new ClickEditTextListener(context, defaultPriceCheck));
    }

    private void bindKeyboard(View root) {
        keyboardBody = root.findViewById(R.id.keyboard_body);
        KeyboardHelper.setup(this, keyboardBody);
    }



    @Override
    protected void onProductBound(PosActivityProductEntity product) {
        // Fills every input from the product. Setting the quantity and price text fires their
        // watchers, so the preview total is computed right away.
        titleText.setText(product.nameOfListShow);
        //加载数量
        productLoader.loadProduct(String.valueOf(product.getID()));
        //当前数量
        currentQtyText.setText(String.format(this.context.getString(R.string.pos_current_qty),product.getQuantityString()));
        qtyEdit.setText(CommonUtil.formatNumber(product.getSalesVolumes(), false, false));
        CommonUtil.moveCursorToEnd(qtyEdit);
        String salesPriceText = CommonUtil.formatPrice(product.getSalesPrice());
        priceEdit.setText(salesPriceText);
        TextView priceLabel=(TextView)findViewById(R.id.price_label);
        // A product with priceType 1 gets the current-price label and starts with focus on price.
        // Any other product starts with focus on quantity.
        priceLabel.setText((product.priceType==1)? context.getString(R.string.current_price):context.getString(R.string.pos_main_product_edit_price));
        if(product.priceType ==1){
            priceEdit.requestFocus();
        }else {
            qtyEdit.requestFocus();
        }
        StringBuilder ruleNames = product.getAttributeRuleNames();
        attributeNames.setLength(0);
        attributeNames.append(ruleNames);
        refreshAttributeText();
        loadAttributes(product);
        // When both scale and weighing are off, every weigh control is hidden. Otherwise the weigh
        // button is shown and the weighing flag decides the rest.
        if (!PosConfiguration.getInstance().isScaleEnabled() && !PosConfiguration.getInstance().isWeighingEnabled()) {
            weighButton.setVisibility(View.GONE);
            weighButtonRounding.setVisibility(View.GONE);
            weightRoundingLayout.setVisibility(View.GONE);
            // 隐藏提示的布局
            hintPutOnScale.setVisibility(View.GONE);
        } else {
            if (weighButton.getVisibility() != View.VISIBLE) {
                weighButton.setVisibility(View.VISIBLE);
            }
            updateWeighVisibility();
        }
    }

    private void bindButtons(View root) {
        root.findViewById(com.ixsalia.db.R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // The listener is told before cancel, just as when a quantity of 0 is confirmed.
                listener.onDismissed();
                cancel();
            }
        });
        weighButton = root.findViewById(R.id.weigh_button);
        weighButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                fillWeightFromScale();
            }
        });
        weighButtonRounding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Switches to the weighing layout while the dialog stays open, and tells the
                // listener that the edit mode changed.
                hintPutOnScale.setVisibility(View.VISIBLE);
                weightRoundingLayout.setVisibility(View.VISIBLE);
                weighButtonRounding.setVisibility(View.GONE);
                listener.onEditModeChanged(true);
            }
        });

        root.findViewById(com.ixsalia.db.R.id.canal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                cancel();
            }
        });
        root.findViewById(com.ixsalia.db.R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Applies the edits to the product in this order: quantity, price, attributes,
                // taxes, then confirmSelection. An empty quantity or price field leaves that value
                // unchanged.
                String qtyText = qtyEdit.getText().toString();
                if (qtyText.length() > 0) {
                    double oldQty = product.getSalesVolumes();
                    double newQty = CommonUtil.toDouble(qtyText);
                    double deltaQty = newQty - oldQty;
                    // Confirming a quantity of 0 closes the dialog the same way the delete button
                    // does, and the product's other fields are not changed.
                    if(newQty == 0){
                        listener.onDismissed();
                        cancel();
                        return;
                    }
                    if(!product.isGiftProduct()&&product.getID() != 0){
                        // Only the change is added to the running sum. For example, going from 2
                        // to 5 adds 3. Gift products and products with id 0 are skipped.
                        double sumSalesVolumes = product.getSumSalesVolumes() + deltaQty;
                        product.setSumSalesVolumes(sumSalesVolumes);
                    }
                    product.setSalesVolumes(newQty);
                }
                String priceText = priceEdit.getText().toString();
                if (priceText.length() > 0) {
                    double newprice = CommonUtil.parseDouble(priceText);
                    // The price is applied only when it differs from the current sales price. A
                    // member price is dropped first, then the product type decides which field is
                    // set.
                    if (newprice != product.getSalesPrice()) {

                        if(product.isUseMemberPrice()){
                            product.setUseMemberPrice(false);
                        }
                        if (product.isDiscountOrDiscountPriceProduct()) {
                            // For discounted or discount-price products the promotion is removed,
                            // so the typed price replaces the promoted one.
                            product.removeProductPromotionEntity();
                            product.setSalesPrice(newprice);
                            product.setOldSalesPrice(newprice);
                        } else if (product.isGiftProduct()) {
                            // 判断新输入的价格和已存储的价格不相同时
                            product.setGiftPrice(newprice);
                        } else {
                            // 当前商品的价格和现在的价格不同时，做变价的动作
                            product.setChangeProductPrice(newprice != product.getPrice());
                            product.setOldSalesPrice(newprice);
                            product.setSalesPrice(newprice);
                        }
                    }
                    // This sits inside the non-empty price branch, so an empty price field saves
                    // no default even when the box is ticked. A ticked box saves even an unchanged
                    // price.
                    if(defaultPriceCheck.isChecked()){
                        new RetailProductBusinessModel(context).saveDefaultPrice(product);
                        listener.onProductChanged(product);
                    }
                }
                ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities=ProductAttributeRuleEntity.getSelectedData(selectedAttributes);
                product.setProductAttributeRuleEntities(productAttributeRuleEntities);
                // taxAdapter is non-null only when taxes are enabled. Only then is the tax list
                // replaced with the selected entities and the amount recomputed here.
                if(taxAdapter != null){
                    ArrayList<TaxEntity> taxList = new ArrayList<TaxEntity> ();
                    for(TaxEntity itemTax:taxAdapter.taxes) {
                        if(itemTax.isSelected){
                            taxList.add(itemTax);
                        }
                    }
                    product.setTaxList(taxList);
                    product.calculationValueAmount();
                }
                confirmSelection();
            }
        });


    }

}
