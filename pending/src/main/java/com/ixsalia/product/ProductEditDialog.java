/*
 * Shows one dialog for creating, editing or deleting a product. showDialog fills the form from the
 * values it is given, picks which optional rows are attached to productInfoLayout and loads the
 * unit and specification choices. The save, sure and delete buttons then run createProduct,
 * updateProduct or deleteProduct. Each of these checks the network and reads the form through
 * getInputValues (except delete), then does its database writes inside a ProductService
 * transaction followed by a SyncManager.sync call, marking the transaction successful only when
 * sync succeeds. The result handlers tell OnProductChangedListener, show toasts, broadcast a
 * refresh and persist the chosen type index. Whether a row counts as shown is decided by whether
 * its view has a parent.
 */
package com.ixsalia.product;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppConfig;
import com.ixsalia.db.PosSettings;
import com.ixsalia.db.constants.TrackEvents;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductUnitEntity;
import com.ixsalia.db.entity.SpecificationAttributesEntity;
import com.ixsalia.db.model.AttributesModel;
import com.ixsalia.db.preference.PosPreference;
import com.ixsalia.db.service.ProductService;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.db.sync.SyncManager;
import com.ixsalia.infrastructure.R;
import com.ixsalia.log.Logger;
import com.ixsalia.product.models.ProductSpecificationModel;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.SelectDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.togglebutton.IconFontToggleButton;
import com.ixsalia.util.FocusClickListener;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.TextUtil;
import com.ixsalia.util.common.KeyboardUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.inputfilter.DecimalFilters;
import com.ixsalia.util.network.entity.NetworkResponse;
import com.ixsalia.util.network.entity.ResponseStatus;

import io.reactivex.d0.g_2;
import io.reactivex.q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * The fields hold the form widgets plus parallel choice arrays (type names, ids and isQty flags;
 * unit names and ids) that the selection pickers index into. showDialog and loadUnits rebuild
 * these arrays each time the dialog is opened.
 */
public class ProductEditDialog extends BaseDialog {
    /**
     * Position of the chosen unit in unitNames and unitIds. loadUnits resets it to -1 and sets it
     * only when a loaded unit id matches the preset one, so -1 means no unit is highlighted in the
     * picker.
     */
    private int unitIndex;
    private TextView unitText;
    private TextView productTypeText;
    /**
     * Quantity parsed from the value passed to showDialog, or 0 when none was given. updateProduct
     * passes it to ProductService.updateProduct alongside the newly entered quantity string.
     */
    private double quantity;
    /**
     * Every optional row in a fixed order. The order of the add calls in the constructor is the
     * display order, because showInfoViews and addInfoView compute insert positions by walking
     * this list.
     */
    private ArrayList<View> infoViews;

    /**
     * 如果编辑的对象是要修改的商品，则该值为商品ID，否则是空值
     */
    private String productId;
    /**
     * String form of the chosen unit id. It is returned as element 8 of getInputValues and is
     * saved only when the weight toggle is on.
     */
    private String unitId;
    /**
     * Index into the sale_price_type string array. It is set by the sale price picker, or by
     * showDialog in edit mode, and is passed to the specification model on save.
     */
    private int salePriceType;
    /**
     * 商品信息各列表项的容器
     */
    private ViewGroup productInfoLayout;
    /**
     * Parallel with productTypeIds and productTypeIsQty. All three are filled only when showDialog
     * gets a type list and typeEditable is true; while this stays null, tapping the type row does
     * nothing.
     */
    private String[] productTypeNames;
    /**
     * Comma-separated group ids of the selected specifications. initSpecification sets it, the
     * specification dialog's dismiss listener rewrites it, and both save paths pass it on.
     */
    private String specificationIds;
    private String[] productTypeIds;
    private OnProductChangedListener onProductChangedListener;
    private EditText nameEdit;
    /**
     * Values passed to the last showDialog call. isOnlyQuantityChanged compares the form against
     * it, and updateProduct reads its type id and related products.
     */
    ProductSnapshot originalProduct;
    private int productTypeIndex;
    /**
     * True at index i when the type map's "isQty" entry equals "1". Choosing such a type attaches
     * the quantity row.
     */
    private boolean[] productTypeIsQty;
    private View deleteButton;
    private String productTypeId;
    private final IconFontToggleButton platformToggle;
    private View quantityLayout;
    private TextView quantityText;
    private TextView priceText;
    private View createBottomLayout;
    private EditText codeEdit;
    private TextView salePriceTypeText;
    private View codeLayout;
    private EditText memberPriceEdit;
    private View memberPriceLayout;
    private Activity activity;
    private View updateBottomLayout;
    private TextView attributeGroupText;
    private View attributeGroupLayout;
    private final View weightLayout;
    private final View platformLayout;
    private final IconFontToggleButton weightToggle;
    private View productTypeLayout;
    private View nameLayout;
    private View name2Layout;
    private EditText name2Edit;
    private View priceLayout;
    private View unitLayout;
    private String[] unitNames;
    private String[] unitIds;
    private SelectDialog productTypeDialog;
    private SelectDialog unitDialog;
    private ConfirmDialog deleteDialog;
    private WaitingDialog waitingDialog;
    /**
     * Loaded from AttributesModel. Each entity's select flag carries the current choice while the
     * dialog is open, and dialog item i+1 maps to entry i because item 0 is the add entry.
     */
    private ArrayList<SpecificationAttributesEntity> specificationAttributes;
    /**
     * Kept as a field so onSpecificationSelected can dismiss it before jumping to the add screen,
     * and so refreshSpecifications can copy its confirm button text onto the rebuilt dialog.
     */
    SelectDialog specificationDialog = null;
    OnAddSpecificationListener onAddSpecificationListener;


    /**
     * Called once after each save or delete finishes, with its success flag. The categoryId
     * argument always receives the current productTypeId.
     */
    public interface OnProductChangedListener  {
        void onProductUpdated(boolean isSuccess, String  productId,String  productName,String categoryId);
        void onProductAdded(boolean isSuccess, String  productId,String  productName,String categoryId);
        void onProductDeleted(boolean isSuccess, String  productId,String  productName,String categoryId);

    }
    public void setOnProductChangedListener(OnProductChangedListener onProductChanged) {
        this.onProductChangedListener = onProductChanged;
    }

    public interface OnAddSpecificationListener {
        // 添加规格
        void onAddSpecification();
    }
    /**
     * Argument bundle for showDialog(Params). productTypes must be an ArrayList or null, because
     * it is cast to ArrayList when passed on.
     */
    public static final class Params {
        public ProductEntity product;
        public String productTypeId;
        public String productTypeName;
        public String quantity;
        public boolean typeEditable;
        private int salePriceType;
        public List<HashMap<String, String>> productTypes;
        public long unitId;
        public String specificationIds;

        /**
         * Copies each argument into its field unchanged, with no checks.
         */
        public Params(ProductEntity productEntity,
                 String  productTypeIdHasSet,
                 String  productTypeNameHasSet,
                 String  quantityHasSet,
                 boolean typeEditableHasSet,
                 List<HashMap<String, String>> productTypesHasSet,
                 String  specificationIdsHasSet,
                 int salePriceTypeHasSet,
                 long unitIdHasSet) {
            product=productEntity;
            productTypeId=productTypeIdHasSet;
            productTypeName=productTypeNameHasSet;
            quantity=quantityHasSet;
            typeEditable=typeEditableHasSet;
            productTypes=productTypesHasSet;
            specificationIds=specificationIdsHasSet;
            salePriceType=salePriceTypeHasSet;
            unitId=unitIdHasSet;
        }
    }

    /**
     * Routes to the full showDialog. A null product selects create mode: id, names, price, code
     * and member price are null, salePriceType is 0, both toggles are off and Params.unitId is the
     * preset unit.
     */
    public void showDialog(@NotNull Params params) {
        if(params.product==null){
            // No product entities are passed here, so originalProduct has no related products to
            // move when the type changes.
            showDialog(null, null, null,
                    params.productTypeId, params.productTypeName, params.quantity,
                    params.typeEditable, null, null, null,
                    params.unitId, (ArrayList<HashMap<String, String>>) params.productTypes, 0,
                    false,false,params.specificationIds, null);
        }else {
            // Edit mode converts the product's numeric fields with String.valueOf (for example a
            // price of 12.5 becomes "12.5") and uses the product's own unit id instead of
            // Params.unitId.
            showDialog(String.valueOf(params.product.ID), params.product.name, params.product.name2,
                    params.productTypeId, params.productTypeName, params.quantity,
                    params.typeEditable, String.valueOf(params.product.getPrice()), params.product.code, String.valueOf(params.product.getMemberPrice()),
                    params.product.getUnitId(),
                    (ArrayList<HashMap<String,String>>)params.productTypes, params.salePriceType,
                    params.product.isWeightFlag(),params.product.isPlatformVerification(),params.specificationIds, params.product.getSpecificationEntities());
        }
    }
    /**
     * Looks up each row in productInfoLayout, records it in infoViews and wires its listener. No
     * row is attached or detached here; showDialog decides that.
     */
    public ProductEditDialog(Activity context, OnAddSpecificationListener listener) {
        super(context, R.layout.pos_product_main_product_dialog);
        activity = context;
        onAddSpecificationListener = listener;
        initDialog();
        View vParameter = mView.findViewById(R.id.parameter);

        mTitle = (TextView) vParameter.findViewById(R.id.title);

        productInfoLayout = (ViewGroup) vParameter.findViewById(R.id.product_info);
        infoViews = new ArrayList<>();

        platformLayout = productInfoLayout.findViewById(R.id.ll_product_equity_platform);
        platformToggle = (IconFontToggleButton) platformLayout.findViewById(R.id.product_equity_platform);
        // Added first, so when attached the platform row is always the topmost row.
        infoViews.add(platformLayout);

        weightLayout = productInfoLayout.findViewById(R.id.ll_product_weight_switch);
        weightToggle = (IconFontToggleButton) weightLayout.findViewById(R.id.product_weight_switch);
        infoViews.add(weightLayout);

        nameLayout = productInfoLayout.findViewById(R.id.product_name_l);
        nameEdit = (EditText) nameLayout.findViewById(R.id.name);
        nameLayout.setOnClickListener(new FocusClickListener(mContext, nameEdit));
        // Limits typed names to 15 characters when the config asks for it; getInputValues enforces
        // the same limit again before saving.
        if (AppConfig.getInstance().isLimitNameLength()) {
            nameEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
            nameEdit.setHint(context.getString(R.string.name_should_not_exceed_15_characters));
        }
        infoViews.add(nameLayout);

        name2Layout = productInfoLayout.findViewById(R.id.product_name2_l);
        name2Edit = (EditText) name2Layout.findViewById(R.id.name2);
        name2Layout.setOnClickListener(new FocusClickListener(mContext, name2Edit));
        infoViews.add(name2Layout);

        priceLayout = productInfoLayout.findViewById(R.id.product_price_l);
        priceText = (TextView) priceLayout.findViewById(R.id.price);
        priceLayout.setOnClickListener(new FocusClickListener(mContext, priceText));
        infoViews.add(priceLayout);

        salePriceTypeText = (TextView) productInfoLayout.findViewById(R.id.price_t);
        // Opens a picker over the sale_price_type array with the current index preselected.
        // Choosing an entry stores its index and shows its text.
        salePriceTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                final String[] saleTypes = mContext.getResources().getStringArray(R.array.sale_price_type);
                SelectDialog dialog = new SelectDialog<>(mContext, saleTypes,
                        new SelectDialog.OnSelectListener() {

                            @Override
                            public void onSelected(int index) {
                                salePriceType = index;
                                salePriceTypeText.setText(saleTypes[index]);
                            }
                        });
                dialog.setSelectedIndex(salePriceType);
                dialog.show();
            }
        });

        productTypeLayout = productInfoLayout.findViewById(R.id.product_type_l);
        productTypeText = (TextView) productTypeLayout.findViewById(R.id.type);
        productTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                // Moves focus to the title so no edit field keeps focus while the picker is open.
                mTitle.requestFocus();
                // Type choices exist only when showDialog received an editable list, so otherwise
                // the tap has no effect.
                if (productTypeNames != null) {
                    productTypeDialog = new SelectDialog<>(mContext, productTypeNames,
                            new SelectDialog.OnSelectListener() {

                                @Override
                                public void onSelected(int index) {
                                    productTypeIndex = index;
                                    productTypeId = productTypeIds[index];
                                    productTypeText.setText(productTypeNames[index]);
                                    // Types flagged isQty attach the quantity row at its ordered
                                    // position; other types detach it.
                                    if (productTypeIsQty[index]) {
                                        addInfoView(quantityLayout);
                                    } else {
                                        ViewParent parent = quantityLayout.getParent();
                                        if (parent != null) {
                                            ((ViewGroup) parent).removeView(quantityLayout);
                                            // Clears the text when detaching, so a later reattach
                                            // starts empty. While the row is detached,
                                            // getInputValues sends "0".
                                            quantityText.setText("");
                                        }
                                    }
                                }
                            });
                    productTypeDialog.setSelectedIndex(productTypeIndex);
                    productTypeDialog.show();
                }
            }
        });
        infoViews.add(productTypeLayout);

        unitLayout = productInfoLayout.findViewById(R.id.ll_product_unit);
        unitText = (TextView) unitLayout.findViewById(R.id.tv_product_unit_name);
        unitLayout.setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            mTitle.requestFocus();
            // Reads unitNames into a local; it stays null until loadUnits has succeeded, so
            // tapping before that opens nothing.
            String[] names = unitNames;
            if (names != null) {
                unitDialog = new SelectDialog<>(mContext, names, this::onUnitSelected);
                unitDialog.setSelectedIndex(unitIndex);
                unitDialog.show();
            }
        });
        infoViews.add(unitLayout);

        quantityLayout = productInfoLayout.findViewById(R.id.product_qty_l);
        quantityText = (TextView) quantityLayout.findViewById(R.id.qty);
        quantityLayout.setOnClickListener(new FocusClickListener(mContext, quantityText));
        infoViews.add(quantityLayout);

        codeLayout = productInfoLayout.findViewById(R.id.product_code_l);
        // 商品编码控制
        codeEdit = (EditText) codeLayout.findViewById(R.id.code);
        // Limits code input to the characters in the qrcodeChar string resource. getInputType
        // returns the password text variation, which is the input type this listener reports to
        // the keyboard.
        codeEdit.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return getContext().getString(R.string.qrcodeChar)
                        .toCharArray();
            }


            @Override
            public int getInputType() {
                return InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        });
        codeLayout.setOnClickListener(new FocusClickListener(mContext, codeEdit));
        infoViews.add(codeLayout);

        memberPriceLayout = productInfoLayout.findViewById(R.id.product_member_price_l);
        memberPriceEdit = (EditText) memberPriceLayout.findViewById(R.id.member_price);
        memberPriceLayout.setOnClickListener(new FocusClickListener(mContext, memberPriceEdit));
        infoViews.add(memberPriceLayout);

        // Create mode buttons: save closes the dialog after success, while save-and-new keeps it
        // open and clears the text fields.
        createBottomLayout = mView.findViewById(R.id.product_create_bottom);
        mView.findViewById(R.id.product_create_canal)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackViewHelper.trackViewOnClick(view);
                        cancel();
                    }
                });
        mView.findViewById(R.id.product_create_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackViewHelper.trackViewOnClick(view);
                        TrackEvents.onEvent(mContext, "保存");
                        createProduct(false);
                    }
                });
        mView.findViewById(R.id.product_create_save_new)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackViewHelper.trackViewOnClick(view);
                        TrackEvents.onEvent(mContext, "保存新增");
                        createProduct(true);
                    }
                });

        // Edit mode buttons: sure runs updateProduct, and delete asks for confirmation first.
        updateBottomLayout = mView.findViewById(R.id.product_update_bottom);
        mView.findViewById(R.id.canal).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackViewHelper.trackViewOnClick(view);
                        cancel();
                    }
                });
        mView.findViewById(R.id.sure).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TrackViewHelper.trackViewOnClick(view);
                        updateProduct();
                    }
                });
        // Only opens the confirm dialog; its onConfirm callback is what calls deleteProduct.
        deleteButton = updateBottomLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                showDeleteDialog();
            }
        });

        attributeGroupLayout = productInfoLayout.findViewById(R.id.llAttributeGroup);
        attributeGroupText = (TextView) attributeGroupLayout
                .findViewById(R.id.tvAttributeGroup);

        // Rebuilds and opens the specification picker on every tap, so it reflects the current
        // specificationIds.
        attributeGroupLayout.setOnClickListener((View view) -> {
            TrackViewHelper.trackViewOnClick(view);
            mTitle.requestFocus();
            showSpecificationDialog();
        });

        // The unit row is only visible while weighing is on. Save paths use the chosen unitId only
        // when the weight flag is "1".
        weightToggle.setOnCheckedChangeListener((CompoundButton buttonView,
                                       boolean isChecked) -> {
            TrackViewHelper.trackViewOnClick(buttonView);
            unitLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Persists productTypeIndex through PosPreference and closes the preference right away. The
     * create, update and delete paths call this only on success.
     */
    private void saveProductTypeIndex() {
        PosPreference preference = new PosPreference(mContext);
        preference.setProductTypeIndex(productTypeIndex);
        preference.close();
    }

    /**
     * Splits on commas, trims each piece and requires an exact match. For example, ids "12, 3"
     * contain "3" but not "1" or "13", which a substring test would wrongly match. Callers check
     * the id string for null before calling.
     */
    private boolean containsId(String ids, String id) {
        for (String s : ids.split(",")) {
            if (s.trim().equals(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 商品规格配置
     *
     */
    private void showSpecificationDialog(){
        // Item 0 is always the fixed add entry, so every attribute ends up at its list index plus
        // one.
        ArrayList<String> values = new ArrayList<>();
        values.add("+ 添加规格");
        HashMap<String, Integer> select = new HashMap<>();
        // Selection flags are derived again from specificationIds every time the dialog opens. The
        // select map records which names start checked.
        if(specificationAttributes!=null) {
            for(SpecificationAttributesEntity entity :specificationAttributes){
                values.add(entity.getGroupName());
                if(!StringUtil.isNull(specificationIds)){
                    // Selection is a match on whole ids in the stored id string.
                    if(containsId(specificationIds, ""+entity.getGroupID())) {
                        select.put(entity.getGroupName(),1);
                        entity.setSelect(true);
                    }else{
                        entity.setSelect(false);
                    }
                }else{
                    entity.setSelect(false);
                }
            }
        }
        specificationDialog = new SelectDialog<>(mContext,
                values.toArray(new String[0]), this::onSpecificationSelected, false, true,select);
        // On dismiss, writes the choice back by scanning the entities in list order. Selected
        // group ids and names are joined with TextUtil.appendWithComma into specificationIds and
        // the row label; with none selected, both become empty.
        specificationDialog.setOnDismissListener(dialog -> {
            StringBuilder sb=new StringBuilder();
            StringBuilder sbWhat=new StringBuilder();
            for(SpecificationAttributesEntity _entity :specificationAttributes){
                if(_entity.isSelect()){
                    TextUtil.appendWithComma(sb,""+_entity.getGroupID());
                    TextUtil.appendWithComma(sbWhat,""+_entity.getGroupName());
                }
            }
            specificationIds = sb.toString();
            attributeGroupText.setText(sbWhat.toString());
        });
        specificationDialog.show();
    }

    /**
     * Created once, lazily, and not cancelable by the user. It is shown only when not already
     * showing, so loadUnits and a save that overlap share one dialog.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(activity);
            waitingDialog.setCancelable(false);
            waitingDialog.setShowLoading(true);
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * 注意：如果要指定规格的弹窗，请调用{@link #showDialog(String, String, String, String, String, String, boolean, String, String, String, long, ArrayList, int, boolean, boolean, String, ArrayList)}
     */
    @Override
    @Deprecated
    public void show() {
        // Opens the dialog without the setup that showDialog does first, which leaves the form
        // fields and choice arrays unset for this call.
        super.show();
    }

    /**
     * 请务必在show之前调用
     * @param specificationId
     */
    private void initSpecification( String specificationId){
        // Must run before the dialog shows: it stores the id string, reloads all specification
        // groups, marks those whose id is in the string and writes their names into the row label.
        specificationIds  = specificationId;

        AttributesModel mAttributesModel = new AttributesModel(
                getContext());
        specificationAttributes = mAttributesModel.getSpecificationAttributes();
        mAttributesModel.close();
        StringBuilder sb=new StringBuilder();
        if(specificationAttributes!=null) {

            for(SpecificationAttributesEntity entity :specificationAttributes){
                if(!StringUtil.isNull(specificationIds)){
                    if(containsId(specificationIds, ""+entity.getGroupID())) {
                        TextUtil.appendWithComma(sb,""+entity.getGroupName());
                        entity.setSelect(true);
                    }else{
                        entity.setSelect(false);
                    }
                }else{
                    entity.setSelect(false);
                }
            }
        }
        attributeGroupText.setText(sb);
    }

    /**
     * Returns true after showing a network error toast, so each caller only needs to return early.
     */
    private boolean isNetworkUnavailable() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtil.INSTANCE.show(R.string.pos_upgrade_network_err);
            return true;
        }
        return false;
    }

    /**
     * 通知切换到商品页面后，刷新数据
     */
    private void notifyProductChanged() {
        // Broadcasts a fixed action string so receivers can reload product data. It is sent after
        // successful create and update only.
        Intent intent = new Intent("pos_activity_change_data_product");
        mContext.sendBroadcast(intent);
    }

    /**
     * Built lazily and reused. Confirm starts deleteProduct, and cancel closes the dialog.
     */
    private ConfirmDialog getDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(
                    mContext,
                    new ConfirmDialog.OnConfirmListener() {

                        @Override
                        public void onConfirm() {
                            deleteProduct();
                        }

                        @Override
                        public void onCancel() {
                            deleteDialog.cancel();
                        }

                        @Override
                        public void onClose() {
                        }
                    });
            deleteDialog.setMessage(mContext
                    .getString(R.string.pos_product_dialog_before_delete_product_text));
        }
        return deleteDialog;
    }

    /**
     * 如果信息填写全了才会返回值，否则返回空值。
     *
     */
    private String[] getInputValues() {

        // Checks fields top to bottom and stops at the first failure, focusing that field with a
        // toast. On success it returns name, price, qty, barcode, memberPrice, name2, weight
        // "1"/"0", platform "1"/"0" and unitId at indices 0 to 8.
        String name = nameEdit.getText().toString().trim();
        int length = name.length();
        // Empty names and names containing a single quote are both rejected, each with its own
        // message.
        if (length == 0 || name.contains("\'")) {
            if (length == 0) {
                ToastUtil.INSTANCE.show(mContext,
                        R.string.pos_product_productname_not_null);
            } else {
                ToastUtil.INSTANCE.show(mContext,
                        R.string.pos_product_name_error);
            }
            nameEdit.requestFocus();
            KeyboardUtil.Companion.showSoftInput(mContext, nameEdit);
            return null;
        }

        // Checks the length again here, independently of the input filter set in the constructor.
        if (AppConfig.getInstance().isLimitNameLength() && name.length() > 15) {
            ToastUtil.INSTANCE.show(R.string.name_should_not_exceed_15_characters);
            nameEdit.requestFocus();
            KeyboardUtil.Companion.showSoftInput(mContext, nameEdit);
            return null;
        }

        String price = priceText.getText().toString();
        if (price.length() == 0) {
            ToastUtil.INSTANCE.show(mContext,
                    R.string.pos_product_productprice_not_null);
            priceText.requestFocus();
            KeyboardUtil.Companion.showSoftInput(mContext, priceText);
            return null;
        } else {
            // Since && binds tighter than ||, this rejects a price with no point and more than 99
            // characters, or a point after position 99. For example, "123.45" has its point at 3
            // and passes.
            int indexOfPoint = price.indexOf(".");
            if (indexOfPoint == -1 && price.length() > 99 || indexOfPoint > 99) {
                ToastUtil.INSTANCE.show(mContext, mContext
                        .getString(R.string.pos_product_productprice_too_big,
                                Math.round(Math.pow(10.0, 99.0))));
                priceText.requestFocus();
                KeyboardUtil.Companion.showSoftInput(mContext, priceText);
                return null;
            }
        }

        // Quantity is only read while its row is attached; otherwise "0" is sent. A lone "." is
        // also turned into "0".
        String qty = "0";
        ViewParent qtyParent = quantityLayout.getParent();
        if (qtyParent != null) {
            qty = quantityText.getText().toString().trim();
            if (qty.length() == 0) {
                ToastUtil.INSTANCE.show(mContext,
                        R.string.pos_product_productqty_not_null);
                quantityText.requestFocus();
                KeyboardUtil.Companion.showSoftInput(mContext, quantityText);
                return null;
            } else {
                if (".".equals(qty)) {
                    qty = "0";
                }
            }
        }

        // A type must be chosen even when the type row cannot be edited; without one nothing is
        // saved.
        String type = productTypeId;
        if (type == null || type.length() == 0) {
            ToastUtil.INSTANCE.show(mContext,
                    R.string.pos_product_producttype_please_select);
            return null;
        }

        // Null when the code row is hidden, so callers get no barcode rather than an empty one.
        String barcode = null;
        if (codeLayout.getParent() != null) {
            barcode = codeEdit.getText().toString().trim();
        }

        // Defaults to the sale price when the member price row is hidden. When the row is shown,
        // it must be filled and passes the same length check as price.
        String memberPrice = price;
        if (memberPriceLayout.getParent() != null) {
            memberPrice = memberPriceEdit.getText().toString();
            if (memberPrice.length() == 0) {
                ToastUtil.INSTANCE.show(mContext, R.string.product_member_price_not_null);
                memberPriceEdit.requestFocus();
                KeyboardUtil.Companion.showSoftInput(mContext, memberPriceEdit);
                return null;
            } else {
                int indexOfPoint = memberPrice.indexOf(".");
                if (indexOfPoint == -1 && memberPrice.length() > 99 || indexOfPoint > 99) {
                    ToastUtil.INSTANCE.show(mContext, mContext
                            .getString(R.string.pos_product_productprice_too_big,
                                    Math.round(Math.pow(10.0, 99.0))));
                    memberPriceEdit.requestFocus();
                    KeyboardUtil.Companion.showSoftInput(mContext, memberPriceEdit);
                    return null;
                }
            }
        }

        // Null when the second name row is hidden. When shown, it may be empty but may not contain
        // a single quote.
        String name2 = null;
        if (name2Layout.getParent() != null) {
            name2 = name2Edit.getText().toString().trim();
            if (name2.contains("\'")) {
                ToastUtil.INSTANCE.show(R.string.pos_product_name_error);
                name2Edit.requestFocus();
                KeyboardUtil.Companion.showSoftInput(mContext, name2Edit);
                return null;
            }
        }

        // The toggles are encoded as "1" or "0", which updateProduct and createProduct compare
        // with "1" to decide whether the chosen unit is used.
        return new String[]{name, price, qty, barcode, memberPrice, name2,
                weightToggle.isChecked() ? "1" : "0",
                platformToggle.isChecked() ? "1" : "0", unitId};
    }

    private void showDeleteDialog() {
        getDeleteDialog().show();
    }

    /**
     * Uses cancel rather than dismiss. Calling it before the waiting dialog exists does nothing.
     */
    private void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.cancel();
        }
    }

    /**
     * 表示选中第几项
     *
     */
    public void onSpecificationSelected(int index) {
        // Item 0 is the add entry. When a listener is set, the picker is dismissed first, which
        // runs its dismiss listener and saves the current choice, and then the add screen is
        // opened.
        if(index==0){
            //调转添加页面
            if (onAddSpecificationListener != null) {
                if(specificationDialog !=null) specificationDialog.dismiss();
                onAddSpecificationListener.onAddSpecification();
            }
        }else {
            // Item n toggles entity n-1. The flag is only written into specificationIds when the
            // picker is dismissed.
            SpecificationAttributesEntity entity = specificationAttributes.get(index - 1);
            entity.setSelect(!entity.isSelect());
        }
    }

    /**
     * Deletes in one transaction after checking the network, then reports through the listener and
     * toasts. There is no form validation here.
     */
    public void deleteProduct() {
        if (isNetworkUnavailable()) {
            return;
        }
        showWaitingDialog();
        q.a((Callable<NetworkResponse>) () -> {
            String errMsg = "";

            ProductService productService = new ProductService(
                    RootApplication.getApplication());

            // Parsed before the try, so a non-numeric productId fails before any transaction
            // starts.
            long id = Long.parseLong(productId);
            try {
                productService.beginTransaction();
                boolean bSucess = false;
                // Deletion goes ahead only when no meal set of the current shop contains this
                // product; otherwise the meal set failure message is returned.
                if(productService.getMealSetIdsContaining(id, RootApplication.getPreferenceManager().getShopId()).length==0){
                    bSucess = true;
                }
                if (bSucess) {
                    boolean update = productService.deleteProducts(new long[]{id});
                    if (update == false) {
                        return new NetworkResponse<>(
                                new ResponseStatus(false, 0, errMsg),
                                Pair.create(productService.getErrorMessage(), productService.nameError));
                    }

                    DbInfoEntity updateResult = DbSyncUtil.Companion.createDbInfo(productId, 2, null, null, null, null);
                    NetworkResponse result2 = SyncManager.INSTANCE.sync(updateResult, true, false);
                    // setTransactionSuccessful is reached only after sync succeeds. Every other
                    // path reaches endTransaction in finally without it.
                    if (result2.getStatus().isSuccess()) {
                        productService.setTransactionSuccessful();
                        return new NetworkResponse<>(
                                new ResponseStatus(true, 0, errMsg),
                                Pair.create("", false));
                    } else {
                        return new NetworkResponse<>(
                                new ResponseStatus(false, 0, result2.getStatus().getMessage()),
                                Pair.create("", false));
                    }
                } else {
                    return new NetworkResponse<>(
                            new ResponseStatus(false, 0, mContext
                                    .getString(R.string.pos_product_delete_fail_mealset)),
                            Pair.create(productService.getErrorMessage(),
                                    productService.nameError));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new NetworkResponse<>(
                        new ResponseStatus(false, 0, e.getMessage()),
                        Pair.create("", false));
            } finally {
                productService.endTransaction();
                productService.close();
            }
        })
                .b(io.reactivex.i0.b.b())
                .a(io.reactivex.android.c.a.a())
                .a((g_2<NetworkResponse>) result -> {
                    // Closes both the waiting and confirm dialogs first. The listener gets the
                    // name currently in the name field, which may have been edited since the
                    // dialog opened.
                    dismissWaitingDialog();
                    deleteDialog.cancel();
                    if(onProductChangedListener!=null){
                        onProductChangedListener.onProductDeleted(result.getStatus().getResult(),productId,nameEdit.getText().toString(),productTypeId);
                    }
                    // On success the type index is saved and the dialog closed. No refresh
                    // broadcast is sent on this path, unlike create and update.
                    if (result.getStatus().getResult()) {
                        saveProductTypeIndex();
                        cancel();
                        ToastUtil.INSTANCE.show(mContext,
                                R.string.pos_product_deleted);
                    } else {
                        String errMsg = result.getStatus().getMessage();
                        if (!StringUtil.isNull(errMsg)) {
                            ToastUtil.INSTANCE.show(mContext, errMsg);
                        } else {
                            // With no status message, the pair's first value is the error text and
                            // its second value picks the field to focus: the name field when true,
                            // the code field when false.
                            showErrorAndFocus((String) ((Pair) result.getData()).first, (Boolean) ((Pair) result.getData()).second);
                        }
                    }
                }, (g_2<Throwable>) e -> {
                    dismissWaitingDialog();
                    ToastUtil.INSTANCE.show(mContext, e.getMessage());
                });
    }

    /**
     * Used after a new specification is added: it reloads the groups and rebuilds the picker. The
     * confirm button text is read from the old dialog and put on the new one, and any exception is
     * only logged.
     */
    public void refreshSpecifications() {

        try {
            AttributesModel mAttributesModel = new AttributesModel(
                    getContext());
            specificationAttributes = mAttributesModel.getSpecificationAttributes();
            mAttributesModel.close();
            mTitle.requestFocus();
            String text = "";
            if(specificationDialog!=null){
                Button button = specificationDialog.getConfirmButton();
                if(button!=null){
                    text = button.getText().toString();
                }
            }
            showSpecificationDialog();
            if(specificationDialog!=null){
                Button button = specificationDialog.getConfirmButton();
                if(button!=null){
                    if(!StringUtil.isNull(text)){
                        button.setText(text);
                    }

                }
            }
        }catch (Exception e){
            Logger.INSTANCE.error(e);
        }

    }

    /**
     * Validates the form, then writes the product and its specification in one transaction and
     * syncs. The listener is told of the outcome either way.
     */
    public void updateProduct() {
        if (isNetworkUnavailable()) {
            return;
        }

        String[] datas = getInputValues();
        if (datas == null) {
            return;
        }

        String name = datas[0];
        String price = datas[1];
        String weightFlag = datas[6];
        // Without weighing, the unit is always this fixed id and the chosen unit is ignored.
        String productUnitId = "400001";
        if(weightFlag.equals("1")){
            productUnitId = datas[8];
        }
        showWaitingDialog();
        // The lambda below can only capture effectively final locals, and productUnitId may be
        // reassigned above, so a final copy is captured instead.
        String productUnitIdHasSet = productUnitId;
        q.a((Callable<NetworkResponse>) () -> {
            String errMsg = "";

            ProductService productService = new ProductService(
                    mContext);

            ProductSpecificationModel productSpecification = new ProductSpecificationModel(
                    mContext);
            try {
                productService.beginTransaction();
                // One timestamp is passed both to the product update and to the sync record, so
                // the two carry the same time.
                long currentTimeMillis = System.currentTimeMillis();
                boolean update = productService.updateProduct(productId,
                        name, productTypeId, price, datas[2],
                        quantity, datas[3], datas[4],
                        datas[5],isOnlyQuantityChanged(datas),productUnitIdHasSet, currentTimeMillis);


                // If the type id changed and the snapshot lists related products, their ids are
                // joined with commas and all moved to the new type. This runs before the update
                // result is checked, inside the same transaction.
                if (StringUtil.parseLong(originalProduct.getTypeId()) != StringUtil.parseLong(productTypeId) && originalProduct.getProducts() != null && !originalProduct.getProducts().isEmpty()) {
                    StringBuilder productIdBuilder = new StringBuilder();
                    for (ProductEntity productTmp : originalProduct.getProducts()) {
                        if (productIdBuilder.length() != 0) {
                            productIdBuilder.append(",");
                        }
                        productIdBuilder.append(productTmp.getID());
                    }
                    productService.updateProductType(productIdBuilder.toString(), productTypeId);
                }
                if (update) {
                    // The pair's first value is the specification result, and the second says
                    // whether the type changed; that flag selects 2 or 1 for the sync record.
                    Pair<Boolean, Boolean> resultPair = productSpecification.updateSpecification(productId,
                            salePriceType, weightFlag, datas[7], specificationIds);
                    boolean productSpecificationResult = resultPair.first;
                    boolean typeChanged = resultPair.second;
                    if(productSpecificationResult){
                        DbInfoEntity updateResult = DbSyncUtil.Companion.createDbInfo(productId, 2, typeChanged ? 2 : 1, null, currentTimeMillis + "", 1);
                        NetworkResponse result2 = SyncManager.INSTANCE.sync(updateResult, true, false);
                        if (result2.getStatus().isSuccess()) {
                            productService.setTransactionSuccessful();
                            return new NetworkResponse<>(
                                    new ResponseStatus(true, 0, errMsg),
                                    Pair.create("", false));
                        } else {
                            return new NetworkResponse<>(
                                    new ResponseStatus(false, 0, result2.getStatus().getMessage()),
                                    Pair.create("", false));
                        }
                    }else
                        return new NetworkResponse<>(
                                new ResponseStatus(false, 0, errMsg),
                                Pair.create(productSpecification.getErrorMessage(), productService.nameError));

                } else
                    return new NetworkResponse<>(
                            new ResponseStatus(false, 0, errMsg),
                            Pair.create(productService.getErrorMessage(),
                                    productService.nameError));
            } catch (Exception e) {
                e.printStackTrace();
                return new NetworkResponse<>(
                        new ResponseStatus(false, 0, e.getMessage()),
                        Pair.create("", false));
            } finally {
                productService.endTransaction();
                productService.close();
                productSpecification.close();
            }
        })
                .b(io.reactivex.i0.b.b())
                .a(io.reactivex.android.c.a.a())
                .a((g_2<NetworkResponse>) result -> {

                    // The listener is called before any toast or close, with the validated name,
                    // on both success and failure.
                    if(onProductChangedListener!=null){
                        // The listener receives the product id and name, followed by the category id.
                        onProductChangedListener.onProductUpdated(result.getStatus().getResult(), productId, name,productTypeId);
                    }

                    // On success the product list is told to refresh, the type index is saved and
                    // the dialog closes.
                    if (result.getStatus().getResult()) {
                        notifyProductChanged();
                        saveProductTypeIndex();
                        cancel();

                        ToastUtil.INSTANCE.show(mContext,
                                R.string.pos_product_updated);

                    } else {
                        String errMsg = result.getStatus().getMessage();
                        if (!StringUtil.isNull(errMsg)) {
                            ToastUtil.INSTANCE.show(mContext, errMsg);
                        } else {
                            showErrorAndFocus((String) ((Pair) result.getData()).first, (Boolean) ((Pair) result.getData()).second);
                        }
                    }
                    // Runs after both branches. The error lambda below dismisses the waiting
                    // dialog separately.
                    dismissWaitingDialog();
                }, (g_2<Throwable>) e -> {
                    dismissWaitingDialog();
                    ToastUtil.INSTANCE.show(mContext, e.getMessage());
                });
    }

    /**
     * The index must be valid for unitIds and unitNames, which loadUnits builds as parallel
     * arrays.
     */
    public void onUnitSelected(int index) {
        unitIndex = index;
        unitId = unitIds[index];
        unitText.setText(unitNames[index]);
    }

    /**
     * Loads all units via ProductUnitLoader and rebuilds both arrays, highlighting the one whose
     * id equals selectedUnitId. With no match, unitIndex stays -1 and the unit label keeps
     * whatever text it had.
     */
    private void loadUnits(String selectedUnitId) {

        unitIndex = -1;
        showWaitingDialog();
        q.a((Callable<NetworkResponse>) () -> ProductUnitLoader.INSTANCE.loadUnits())
        .b(io.reactivex.i0.b.b())
        .a(io.reactivex.android.c.a.a())
        .a((g_2<NetworkResponse>) response -> {
            dismissWaitingDialog();
            if (response.getStatus().isSuccess()) {
                // Each element is cast to ProductUnitEntity, and its id is compared as a string
                // with the preset id.
                ArrayList results = (ArrayList) response.getData();

                unitNames = new String[results.size()];
                unitIds = new String[results.size()];
                for (int i = 0; i < results.size(); i++) {
                    ProductUnitEntity unit = (ProductUnitEntity) results.get(i);
                    unitNames[i] = unit.getName();
                    String id = "" + unit.getId();
                    unitIds[i] = id;
                    if (id.equals(selectedUnitId)) {
                        unitIndex = i;
                        unitText.setText(unit.getName());
                    }
                }
            } else {
                ToastUtil.INSTANCE.showError(response.getStatus().getMessage());
            }
        } ,(g_2<Throwable>) e -> {
            dismissWaitingDialog();
            ToastUtil.INSTANCE.show(mContext, e.getMessage());
        });
    }

    /**
     * 将view加到容器中
     */
    private void addInfoView(View view) {
        // Returns early whenever the quantity row already has a parent, whatever view is passed
        // in. Otherwise the view goes after all attached rows that come before it in infoViews.
        if (quantityLayout.getParent() != null) {
            return;
        }

        // Worked example: if weight, name, price, type and unit are attached and platform and
        // name2 are not, walking the list to quantity counts 5, so quantity is inserted at index
        // 5.
        int position = 0;
        for (View _view : infoViews) {
            if (_view == view) {
                productInfoLayout.addView(_view, position);
                break;
            }

            ViewParent parent = _view.getParent();
            if (parent != null) {
                position++;
            }
        }
    }

    /**
     * Validates the form, then adds the product and its specification in one transaction and
     * syncs. toNew decides whether the dialog stays open for another entry.
     */
    public void createProduct(final boolean toNew) {
        if (isNetworkUnavailable()) {
            return;
        }

        String[] datas = getInputValues();
        if (datas == null) {
            return;
        }
        showWaitingDialog();
        // The new product id is the current time in milliseconds as a string. It is used for the
        // insert, the sync record and the listener call.
        String newProductId = "" + System.currentTimeMillis();

        String productName = datas[0];
        String weightFlag = datas[6];
        String productUnitId = "400001";
        if(weightFlag.equals("1")){
            productUnitId = datas[8];
        }
        String productUnitIdHasSet = productUnitId;
        q.a((Callable<NetworkResponse>) () -> {
            String errMsg = "";

            ProductService productService = new ProductService(
                    mContext);

            ProductSpecificationModel productSpecification = new ProductSpecificationModel(
                    mContext);
            try {

                String price = datas[1];
                productService.beginTransaction();
                boolean add = productService.addProduct(newProductId,
                        productName, productTypeId, price, datas[2],
                        datas[3], datas[4],
                        datas[5],
                        productUnitIdHasSet);

                if (add) {
                    boolean bAdd = productSpecification.addSpecification(newProductId,
                            salePriceType,
                            weightFlag, datas[7], specificationIds);
                    if (bAdd) {
                        // newProductId is passed both as the record id and in the position where
                        // updateProduct passes its timestamp.
                        DbInfoEntity updateResult = DbSyncUtil.Companion.createDbInfo(newProductId, 1, 1, null, newProductId, 1);
                        NetworkResponse result2 = SyncManager.INSTANCE.sync(updateResult, true, false);
                        if (result2.getStatus().isSuccess()) {
                            productService.setTransactionSuccessful();
                            return new NetworkResponse<>(
                                    new ResponseStatus(true, 0, errMsg),
                                    Pair.create("", false));
                        } else {
                            return new NetworkResponse<>(
                                    new ResponseStatus(false, 0, result2.getStatus().getMessage()),
                                    Pair.create("", false));
                        }
                    }else
                        return new NetworkResponse<>(
                                new ResponseStatus(false, 0, errMsg),
                            Pair.create(productSpecification.getErrorMessage(), productService.nameError));

                } else
                    return new NetworkResponse<>(
                            new ResponseStatus(false, 0, errMsg),
                            Pair.create(productService.getErrorMessage(),
                                    productService.nameError));
            } catch (Exception e) {
                e.printStackTrace();
                return new NetworkResponse<>(
                        new ResponseStatus(false, 0, e.getMessage()),
                        Pair.create("", false));
            } finally {
                productService.endTransaction();
                productService.close();
                productSpecification.close();
            }
        })
                .b(io.reactivex.i0.b.b())
                .a(io.reactivex.android.c.a.a())
                .a((g_2<NetworkResponse>) result -> {
                    if(onProductChangedListener!=null){
                        onProductChangedListener.onProductAdded(result.getStatus().getResult(), newProductId, productName,productTypeId);
                    }
                    if (result.getStatus().getResult()) {
                        notifyProductChanged();
                        ToastUtil.INSTANCE.show(mContext,
                                R.string.pos_product_created);
                        saveProductTypeIndex();
                        // Save-and-new clears only the text fields. Type, unit, toggles, sale
                        // price type and specificationIds carry over to the next product.
                        if (toNew) {
                            nameEdit.setText("");
                            name2Edit.setText("");
                            priceText.setText("");
                            quantityText.setText("");
                            codeEdit.setText("");
                            memberPriceEdit.setText("");
                            nameEdit.requestFocus();
                            KeyboardUtil.Companion.showSoftInput(mContext, nameEdit);
                        } else {
                            cancel();
                        }
                    } else {
                        String errMsg = result.getStatus().getMessage();
                        if (!StringUtil.isNull(errMsg)) {
                            ToastUtil.INSTANCE.show(mContext, errMsg);
                        } else {
                            showErrorAndFocus((String) ((Pair) result.getData()).first, (Boolean) ((Pair) result.getData()).second);
                        }
                    }
                    dismissWaitingDialog();
                }, (g_2<Throwable>) e -> {
                    dismissWaitingDialog();
                    ToastUtil.INSTANCE.show(mContext, e.getMessage());
                });
    }

    /**
     * Walks infoViews in order. Attached and wanted rows are kept, attached but unwanted rows are
     * removed, and unattached wanted rows are inserted at a position counting the rows kept or
     * inserted before them.
     */
    private void showInfoViews(ArrayList<View> showViews) {
        int position = 0;
        for (View view : infoViews) {
            ViewParent parent = view.getParent();
            boolean hasParent = parent != null;
            boolean show = showViews.contains(view);
            // Example: if name and price are attached and wanted, and type is wanted but detached,
            // position reaches 2 before type is inserted, placing it right after price.
            if (hasParent && show) {
                position++;
                continue;
            }

            if (hasParent) {
                ((ViewGroup) parent).removeView(view);
                continue;
            }

            if (show) {
                productInfoLayout.addView(view, position);
                position++;
            }
        }
    }

    // 除库存数量外其余信息都与原商品相同时返回true
    public boolean isOnlyQuantityChanged(String[] datas){
        if(originalProduct!=null){
            return
                    isSameText(productId, originalProduct.getProductId())
                            &&
                            isSameText(datas[0], originalProduct.getName())
                            &&
                            StringUtil.INSTANCE.parseDouble(datas[1])
                                    ==
                                    StringUtil.INSTANCE.parseDouble(originalProduct.getPrice())
                            &&
                            StringUtil.INSTANCE.parseDouble(datas[2])
                                    !=
                                    StringUtil.INSTANCE.parseDouble(originalProduct.getQuantity())
                            &&
                            isSameText(datas[3], originalProduct.getCode())
                            &&
                            StringUtil.INSTANCE.parseDouble(datas[4])
                                    ==
                                    StringUtil.INSTANCE.parseDouble(originalProduct.getMemberPrice())
                            &&
                            isSameText(datas[5], originalProduct.getName2())
                            &&
                            StringUtil.parseInt(datas[6])
                                    ==
                                    StringUtil.parseInt(originalProduct.getWeightFlag()+"")
                            &&
                            StringUtil.parseInt(datas[7])
                                    ==
                                    StringUtil.parseInt(originalProduct.getPlatformVerification()+"")
                            &&
                            StringUtil.parseLong(datas[8])
                                    ==
                                    originalProduct.getUnitId()
                            &&
                            isSameText(productTypeId, originalProduct.getTypeId())


            ;
        }else{
            return false;
        }
    }

    /**
     * Treats values that StringUtil.isNull reports as null as "", so a null barcode equals an
     * empty one before the exact comparison.
     */
    public boolean isSameText(String s1,String s2){
        if(StringUtil.isNull(s1)){
            s1 = "";
        }
        if(StringUtil.isNull(s2)){
            s2 = "";
        }
        return s1.equals(s2);
    }

    /**
     * Selects all text in the chosen field and shows the keyboard: the name field when isNameError
     * is true, otherwise the code field.
     */
    private void showErrorAndFocus(String message, boolean isNameError) {
        ToastUtil.INSTANCE.show(mContext, message);
        EditText focusEditText = isNameError ? nameEdit : codeEdit;
        TextUtil.selectAllText(focusEditText);
        KeyboardUtil.Companion.showSoftInput(mContext, focusEditText);
    }

    /**
     * 显示新增或修改商品界面，事先要将UI设置为默认值
     *
     * @param productId 本地ID--为空时是开启“新建商品”界面，否则是“修改商品”界面
     * @param productName 商品名称
     * @param productName2 商品别名
     * @param productType 商品类别ID
     * @param productTypeName 商品类别名称
     * @param productQuantity 数量
     * @param typeEditable 是否可选择类别
     * @param productPrice 价格
     * @param productBarcode 商品条码
     * @param memberPrice 会员价
     * @param unitId 商品单位
     * @param productTypeResults 商品类别列表
     * @param salePriceType 售价类型
     * @param weightFlag 是否称重
     * @param platformVerification 是否平台核销
     * @param specificationIds 已选规格ID
     * @param entities 该商品关联的商品
     */
    public void showDialog(String productId, String productName,
                  String productName2, String productType, String productTypeName,
                  String productQuantity, boolean typeEditable, String productPrice,
                  String productBarcode, String memberPrice,long unitId,
                  ArrayList<HashMap<String, String>> productTypeResults,int salePriceType,
                  boolean weightFlag,boolean platformVerification,String specificationIds,ArrayList<ProductEntity> entities) {
        // The snapshot takes the raw arguments before any comma stripping. initSpecification must
        // run before show, because it loads the groups the picker relies on.
        originalProduct = new ProductSnapshot(productId, productName,
                productType, productPrice, productQuantity,
                productBarcode, weightFlag,memberPrice,productName2,platformVerification,unitId,entities);
        // 初始化规格
        initSpecification(specificationIds);

        // ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ 设置列表项默认值和是否可见↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        ArrayList<View> showViews = new ArrayList<View>();
        showViews.add(nameLayout);// 显示商品名称
        showViews.add(priceLayout);
        showViews.add(productTypeLayout);// 显示类别

        // The weight row is shown when either scale setting is on. The toggle is set from
        // weightFlag even when the row stays hidden, so the flag is still saved.
        boolean showWeight = RootApplication.getPreferenceManager().getScaleSettings().isOpenWeigh()
                || RootApplication.getPreferenceManager().getScaleSettings().isOpenPosScale();
        weightToggle.setChecked(weightFlag);
        if (showWeight) {
            showViews.add(weightLayout);
        }

        if (AppConfig.getInstance().isPlatformVerificationEnabled()) {
            platformToggle.setChecked(platformVerification);
            showViews.add(platformLayout);
        }

        PosPreference preference = new PosPreference(mContext);
        // Reads the persisted type index, which is overwritten by the lookup further down before
        // the dialog shows.
        productTypeIndex = preference.getProductTypeIndex();
        preference.close();

        this.productId = productId;
        nameEdit.setText(productName);
        // A null productId means create mode, with the create buttons and focus on the name. Any
        // other value means edit mode, with the update buttons.
        if (productId == null) {
            mTitle.setText(R.string.pos_product_product_title_add);
            createBottomLayout.setVisibility(View.VISIBLE);
            updateBottomLayout.setVisibility(View.GONE);
            nameEdit.requestFocus();
        } else {
            mTitle.setText(R.string.pos_product_product_title_update);
            createBottomLayout.setVisibility(View.GONE);
            updateBottomLayout.setVisibility(View.VISIBLE);
            // In edit mode, focus is cleared and the title made focusable, so it can hold focus
            // instead of an edit field.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
            mTitle.setFocusable(true);
            mTitle.setFocusableInTouchMode(true);
            this.salePriceType = salePriceType;
            final String[] saleTypes = mContext.getResources().getStringArray(R.array.sale_price_type);
            // salePriceType must be a valid index into the sale_price_type array, or this line
            // throws.
            salePriceTypeText.setText(saleTypes[salePriceType]);
        }

        productTypeId = productType;
        if (productTypeId == null) {
            productTypeText.setText(R.string.pos_product_please_select);
        } else {
            productTypeText.setText(productTypeName);
        }
        // Filters are removed before setText so the given price is shown as is; the decimal filter
        // is restored after.
        priceText.setFilters(new InputFilter[] {});
        // Commas are stripped, so "1,234.5" shows as "1234.5".
        priceText.setText(productPrice == null ? null : productPrice
                .replace(",", ""));
        priceText.setFilters(DecimalFilters.create(99));

        quantityText.setFilters(new InputFilter[] {});
        // A null quantity hides the row and sets the original quantity to 0. Any non-null value
        // shows the row, and an empty string also gives 0.
        if (productQuantity == null) {
            quantityText.setText("");
            quantity = 0L;
        } else {
            showViews.add(quantityLayout);
            productQuantity = productQuantity.replace(",", "");
            quantityText.setText(productQuantity);
            if (productQuantity.length() == 0) {
                quantity = 0L;
            } else {
                // A non-numeric quantity string makes parseDouble throw here, before the dialog
                // shows.
                quantity = Double.parseDouble(productQuantity);
            }
        }
        quantityText.setFilters(DecimalFilters.create(99));

        // The code row and its text are only set while the setting is on; otherwise codeEdit keeps
        // its earlier text, but getInputValues ignores it.
        if (PosSettings.getInstance().isShowProductCode()) {
            showViews.add(codeLayout);
            codeEdit.setText(productBarcode);
        }

        memberPriceEdit.setFilters(new InputFilter[] {});
        if (! PosSettings.getInstance().isHideMemberPrice()) {
            showViews.add(memberPriceLayout);
            memberPriceEdit.setText(memberPrice != null ? memberPrice.replace(",", "") : null);
        }
        memberPriceEdit.setFilters(DecimalFilters.create(99));

        // Ends as the position of the entry whose id equals productType, or -1 when there is no
        // list, the list is not editable or no entry matches.
        productTypeIndex = -1;
        if (productTypeResults != null && typeEditable) {
            productTypeNames = new String[productTypeResults.size()];
            productTypeIds = new String[productTypeResults.size()];
            productTypeIsQty = new boolean[productTypeResults.size()];
            for (int i = 0; i < productTypeResults.size(); i++) {
                HashMap<String, String> map = productTypeResults.get(i);
                productTypeNames[i] = map.get("name");
                productTypeIsQty[i] = "1".equals(map.get("isQty"));
                productTypeIds[i] = map.get("id");
                if (productTypeIds[i].equals(productType)) {
                    productTypeIndex = i;
                }
            }
        }
        // Unit names arrive later through loadUnits, so the unit label may update after the dialog
        // is already visible.
        this.unitId = unitId + "";
        loadUnits(this.unitId);

        // The unit row is always attached, and only its visibility follows weightFlag and, later,
        // the weight toggle.
        unitLayout.setVisibility(weightFlag ? View.VISIBLE : View.GONE);
        showViews.add(unitLayout);
        // 编辑框setEnable
        boolean b = PosSettings.getInstance().canEditProduct();
        nameEdit.setEnabled(b);
        productTypeLayout.setEnabled(typeEditable && b);
        attributeGroupLayout.setEnabled(b);
        priceText.setEnabled(b);
        memberPriceEdit.setEnabled(b);
        codeEdit.setEnabled(b);

        // Delete is offered only in edit mode and only when editing is allowed.
        if (productId != null && b) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // The second name row is shown only when the resource flag is set; otherwise
        // getInputValues sends null for name2.
        if (mContext.getResources().getBoolean(R.bool.has_second_product_name)) {
            // 更新第二名称
            name2Edit.setEnabled(b);
            showViews.add(name2Layout);
            name2Edit.setText(productName2);
        }

        // 显示需要的列表项
        showInfoViews(showViews);
        // Calls the base show directly, bypassing the deprecated override in this class.
        super.show();
    }
}
