/*
 * Creates a new product or edits an existing one, using a ProductDialogEntity received in the
 * launching intent. The screen shows either a base-info fragment or an expanded-info fragment in
 * one container. Tab switches, saves, updates and creates first ask the current fragment (as
 * CheckProductPresenter) to validate the product. The action runs at once when checkProduct
 * returns true, or later through the callback passed to it. Persistence goes through
 * ProductActionPresenter, which reports back through the onCreate, onUpdate and onDelete success
 * methods; these set the activity result and usually finish. "Save and next" keeps the screen open
 * and resets the entity from a snapshot taken at start.
 */
package com.ixsalia.product;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.fragment.BaseProductEditFragment;
import com.ixsalia.product.fragment.ExpandProductEditFragment;
import com.ixsalia.product.listener.AutoCreateListener;
import com.ixsalia.product.ui.ProductActionPresenter;
import com.ixsalia.product.ui2.CheckProductPresenter;
import com.ixsalia.product.ui2.ProductCreateListener;
import com.ixsalia.product.ui2.TitleBar;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.edittext.KeyboardDeviceHelper;
import com.ixsalia.util.StringUtils;
import com.ixsalia.util.ToastUtil;
import com.orhanobut.logger.Logger;

/**
 * 创建或编辑商品
 */
public class ProductEditActivity extends ActivityRoot implements View.OnClickListener, ProductCreateListener, AutoCreateListener {
    /**
     * Working entity that is handed to each fragment through newInstance and passed to the
     * presenter on save.
     */
    private ProductDialogEntity sProductAttributes;
    private Context mContext;
    /**
     * Set by createProduct(boolean) and read in onCreateProductSuccess to decide between finishing
     * and resetting for the next product.
     */
    private boolean isNext;
    /**
     * Builder copy of the entity as it arrived, used to restore a blank starting state after each
     * "save and next".
     */
    private ProductDialogEntity cacheProductDialogEntity;
    FragmentManager fragmentManager;
    /**
     * tab按钮数组
     */
    private View[] tabView;
    private boolean isCreate;
    /**
     * Reset on every fragment replacement, set through the hasCreateProductType callback, and read
     * in onBackPressed.
     */
    private boolean hasCreateProductType;
    private TitleBar layoutProductEditTitle;
    Fragment currentFragment = null;

    private ProductActionPresenter mPresenter;
    /**
     * 基础资料tab
     */
    private static final int FRAGMENT_BASE_PRODUCT = 1;
    /**
     * 扩展属性tab
     */
    private static final int FRAGMENT_EXPAND_PRODUCT = 2;

    private int autoScaleCode,autoPlu,autoHotKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the custom title feature has to happen before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //布局文件
        setContentView(R.layout.activity_product_edit);

        layoutProductEditTitle = TitleBar.create(this);

        mContext = this;

        //接收数据
        Intent previousIntent = getIntent();
        sProductAttributes = (ProductDialogEntity) previousIntent
                .getSerializableExtra("sProductAttributes");
        // The snapshot is taken before any editing. initTitle dereferences sProductAttributes, so
        // the launching intent must supply this extra.
        cacheProductDialogEntity = ProductDialogEntity.toBuilder(sProductAttributes).build();
        // Defaults to create mode when the extra is absent.
        isCreate = previousIntent.getBooleanExtra("isCreate", true);

        //初始化基本View
        initView();
        //为标题栏控件填充数据
        initTitle();
        // Must be assigned before replaceFragment, which begins its transaction on it.
        fragmentManager = getSupportFragmentManager();
        //默认显示的tab1
        replaceFragment(FRAGMENT_BASE_PRODUCT);

        mPresenter = new ProductActionPresenter(this, this);
    }

    private void initView() {

        layoutProductEditTitle.baseInfoTab.setOnClickListener(this);//基础信息
        layoutProductEditTitle.expandInfoTab.setOnClickListener(this); // 扩展信息
        tabView = new View[] {layoutProductEditTitle.baseInfoTab, layoutProductEditTitle.expandInfoTab};
        // 设置第一个Tab按钮被选中
        tabView[0].setSelected(true);
    }

    private void initTitle() {
        layoutProductEditTitle.tabLayout.setVisibility(View.VISIBLE);
        // In create mode the two buttons mean save and save-and-next; in edit mode they mean
        // delete and confirm.
        layoutProductEditTitle.titleText.setText(getString(isCreate ? R.string.pos_edit_product_new_create
                : R.string.pos_edit_product_update));
        layoutProductEditTitle.rightButtonOne.setText(getString(isCreate ? R.string.pos_edit_product_new_save
                : R.string.pos_edit_product_delete));
        layoutProductEditTitle.rightButtonTwo.setText(getString(isCreate ? R.string.pos_edit_product_new_next_save
                : R.string.pos_edit_product_new_confirm));
        //保存按钮
        layoutProductEditTitle.rightButtonOne.setOnClickListener((v) -> {
                    TrackViewHelper.trackViewOnClick(v);
                    if (isCreate) {
                        // Only the create path disables the buttons here. They are re-enabled by a
                        // failed check, by onExist, or by a "next" success.
                        setTitleRightButtonClickable(false);
                        createProduct(false);
                    } else {
                        deleteProduct();
                    }

                }
        );
        //下一步按钮
        layoutProductEditTitle.rightButtonTwo.setOnClickListener((v) -> {
                    TrackViewHelper.trackViewOnClick(v);
                    // Both buttons are disabled to block repeated submissions while the save is in
                    // progress.
                    setTitleRightButtonClickable(false);
                    if (isCreate) {
                        createProduct(true);
                    } else {
                        updateProduct();
                    }
                }
        );

        // Forward-delete on the first button acts as a click on key down. The listener returns
        // false so the event keeps propagating.
        layoutProductEditTitle.rightButtonOne.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            layoutProductEditTitle.rightButtonOne.performClick();
                        }
                    }
                    return false;
                }
        );

        // Save-and-next (or confirm) is hidden when nShowWhere is 2 or the product is
        // stock-managed.
        if (sProductAttributes.getnShowWhere() == 2 || sProductAttributes.isStockManage()) {
            layoutProductEditTitle.rightButtonTwo.setVisibility(View.GONE);
        }

    }

    /**
     * 切换tab的选中状态：被点击的tab为选中状态，其余为未选中状态。
     *
     * @param clickView 被点击的tab按钮
     */
    private void onChangeTabSelected(View clickView) {
        for (View tabButton : tabView) {
            tabButton.setSelected(tabButton == clickView);
        }
    }

    @Override
    public void onClick(final View v) {
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case R.id.tv_tab_base_info://基础资料
                // Clicking the already selected tab does nothing.
                if (v.isSelected()) {
                    return;
                }
                // If checkProduct returns true the tab switches at once; otherwise the runnable
                // lets the fragment switch later. If the current fragment is not a
                // CheckProductPresenter, the click is ignored.
                if (currentFragment instanceof CheckProductPresenter) {
                    if (((CheckProductPresenter) currentFragment).checkProduct(sProductAttributes, () -> {
                        onChangeTabSelected(v);
                        replaceFragment(FRAGMENT_BASE_PRODUCT);
                    })) {
                        onChangeTabSelected(v);
                        replaceFragment(FRAGMENT_BASE_PRODUCT);
                    }
                }
                break;

            case R.id.tv_tab_expand_info://扩展属性
                if (v.isSelected()) { //已选中
                    return;
                }

                if (currentFragment instanceof CheckProductPresenter) {
                    if (((CheckProductPresenter) currentFragment).checkProduct(sProductAttributes, () -> {
                        onChangeTabSelected(v);
                        replaceFragment(FRAGMENT_EXPAND_PRODUCT);
                    })) {
                        onChangeTabSelected(v);
                        replaceFragment(FRAGMENT_EXPAND_PRODUCT);
                    }
                }
                break;

        }
    }

    /**
     * 更新商品
     */
    public void updateProduct() {
        // Saves at once when validation passes, or from the deferred callback. When checkProduct
        // returns false, the buttons are re-enabled immediately even though the callback may still
        // save later.
        if (currentFragment instanceof CheckProductPresenter
                && ((CheckProductPresenter) currentFragment).checkProduct(sProductAttributes, () -> {
                    if (sProductAttributes != null) {
                        mPresenter.saveProduct(sProductAttributes);
                    }
                })) {
            if (sProductAttributes != null) {
                mPresenter.saveProduct(sProductAttributes);
            }
        } else {
            setTitleRightButtonClickable(true);
        }
    }

    /**
     * 删除商品
     */
    public void deleteProduct() {
        // Shows a confirmation dialog through the presenter; a successful delete arrives in
        // onDeleteProductSuccess.
        mPresenter.showDeleteDialog(sProductAttributes.getsProductID());
    }

    /**
     * 创建商品
     */
    private void createProduct(final boolean isNext) {
        // Stored before validation so the deferred path through the method reference also sees the
        // right mode.
        this.isNext = isNext;
        if (currentFragment instanceof CheckProductPresenter
                && ((CheckProductPresenter) currentFragment).checkProduct(sProductAttributes, this::createProduct)) {
            createProduct();
        } else {
            setTitleRightButtonClickable(true);
        }
    }

    /**
     * Assigns the current time in milliseconds as the product ID string before inserting, so two
     * creates within the same millisecond would get the same ID.
     */
    private void createProduct() {
        if (sProductAttributes != null) {
            //生成productID, 使用时间戳
            sProductAttributes.sProductID("" + System.currentTimeMillis());
            //数据库insert
            mPresenter.saveProductWithFlag(false, sProductAttributes);
        }
    }

    /**
     * 初始化默认数据
     */
    private void initDefaultData() {
        if (currentFragment instanceof CheckProductPresenter) {
            ((CheckProductPresenter) currentFragment).reset();
        }
    }

    /**
     * 选择显示的Fragment
     */
    private void replaceFragment(int fragmentStyle) {
        // Cleared on every switch, so onBackPressed only reports types created since the latest
        // fragment was shown, including after a "next" reset.
        hasCreateProductType = false;

        FragmentRoot fragment = null;

        switch (fragmentStyle) {
            case FRAGMENT_BASE_PRODUCT:
                //基础资料
                fragment = BaseProductEditFragment.newInstance(sProductAttributes, isCreate);
                break;
            case FRAGMENT_EXPAND_PRODUCT:
                //扩展属性
                fragment = ExpandProductEditFragment.newInstance(sProductAttributes, isCreate);
                break;
            default:
                break;
        }

        // An unknown style only logs and returns, leaving the container and currentFragment
        // unchanged.
        if (null == fragment) {
            Logger.e("create fragment failed?");
            return;
        }

        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        switch (fragmentStyle) {
            case FRAGMENT_BASE_PRODUCT:
                //基础资料
                fTransaction.replace(R.id.fragment_container, fragment);
                break;
            case FRAGMENT_EXPAND_PRODUCT:
                //扩展属性
                fTransaction.replace(R.id.fragment_container, fragment);
                break;
            default:
                Logger.e("Wrong argument: %d", fragmentStyle);
                break;
        }
        // commit schedules the transaction, and currentFragment is updated straight away so later
        // clicks validate against the new fragment.
        fTransaction.commit();
        currentFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the deleted ID with isDelete true so the caller can drop the product, then closes.
     */
    public void onDeleteProductSuccess(String sProductID) {

        Intent intent = new Intent();
        intent.putExtra("sProductID", sProductID);
        intent.putExtra("isDelete", true);
        intent.putExtra("isUpdate", false);
        setResult(RESULT_OK, intent);
        finish();
        ToastUtil.showToast(this, R.string.pos_product_deleted);

    }

    /**
     * Returns the saved entity flagged as an update, then closes.
     */
    public void onUpdateProductSuccess(ProductEntity productEntity) {
        Intent intent = new Intent();
        intent.putExtra("productAttributes", productEntity);
        intent.putExtra("isDelete", false);
        intent.putExtra("isUpdate", true);
        setResult(RESULT_OK, intent);
        finish();
        ToastUtil.showToast(this, R.string.pos_product_updated);
    }

    /**
     * 创建产品成功
     *
     * @param productEntity 商品对象
     */
    @Override
    public void onCreateProductSuccess(ProductEntity productEntity) {
        // The barcode is uploaded only when it is at least 8 characters and the upload mode is 1.
        // For example, a 13-digit barcode qualifies but a 6-character one does not.
        if (productEntity.getBarcode().length() >= 8) {
            if (LQKConfiguration.getInstance().getBarcodeUploadMode() == 1) {
                mPresenter.uploadBarcode(productEntity);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("productAttributes", productEntity);

        setResult(RESULT_OK, intent);
        ToastUtil.showToast(this, R.string.pos_product_create_success);

        // In "next" mode the buttons are re-enabled, the entity is rebuilt from the snapshot, the
        // base tab is reselected and a fresh base fragment is shown. RESULT_OK stays set with the
        // last created product.
        if (isNext) {
            setTitleRightButtonClickable(true);
            sProductAttributes = ProductDialogEntity.toBuilder(cacheProductDialogEntity).build();
            layoutProductEditTitle.baseInfoTab.setSelected(true);
            layoutProductEditTitle.expandInfoTab.setSelected(false);
            replaceFragment(FRAGMENT_BASE_PRODUCT);
        } else {
            finish();
        }
    }


    /**
     * Called when the barcode already exists: the buttons are re-enabled so the user can correct
     * it, and the barcode is shown in a toast.
     */
    public void onExist(String barCode) {
        setTitleRightButtonClickable(true);
        ToastUtil.showToast(barCode);
    }

    private void setTitleRightButtonClickable(boolean clickable) {
        layoutProductEditTitle.rightButtonOne.setClickable(clickable);
        layoutProductEditTitle.rightButtonTwo.setClickable(clickable);
    }

    @Override
    public void hasCreateProductType() {
        hasCreateProductType = true;
    }


    /**
     * 监听Android硬件键盘事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key up, a confirm key from a physical keyboard clicks the second button. The device
        // name must contain "Keyboard" and must not match the three excluded names, so devices
        // with those names are ignored. In edit mode, forward-delete clicks the delete button.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (ToastUtil.isConfirmKey(event.getKeyCode())) {
                InputDevice dev = event.getDevice();
                boolean isKeyBoard = false;

                if (dev != null) {
                    // 判断键盘是否是真实存在的
                    boolean isPhysical = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? !dev.isVirtual() : true);
                    isKeyBoard = isPhysical && KeyboardDeviceHelper.isKeyboard(dev)
                            && dev.getName().contains("Keyboard")
                            && !dev.getName().contains("HID FS Keyboard")
                            && !dev.getName().contains("BarCode Scanner HID Keyboard")
                            && !dev.getName().contains("WCM HIDKeyboard");
                }
                if (isKeyBoard) {
                    try {
                        layoutProductEditTitle.rightButtonTwo.performClick();//触发下一步的点击事件
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast("error,please retry!");
                    }

                }

            } else if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL && !isCreate) {
                layoutProductEditTitle.rightButtonOne.performClick();
            }
        }
        // Every event is still passed to the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // A result is set only when a product type was created; otherwise back leaves whatever
        // result was set earlier.
        if(hasCreateProductType){
            Intent intent = new Intent();
            intent.putExtra("hasCreateProductType", true);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void autoCreateHotKeyResult(int autoNum) {
        this.autoHotKey = autoNum;
    }

    @Override
    public void autoCreatePluResult(int autoNum) {
        this.autoPlu = autoNum;
    }

    @Override
    public void autoCreateScaleCodeResult(int autoNum) {
        this.autoScaleCode = autoNum;
    }

    @Override
    public void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity productDialogEntity) {
        // Each counter is persisted only when the fragment's generated value is non-zero and still
        // equals the saved field. For example, autoPlu 15 with plu "15" stores 15, but if the user
        // typed "20" the counter is left unchanged.
        if(autoScaleCode == ToastUtil.parseInt(productDialogEntity.getScaleCode()) && autoScaleCode != 0){//更新自动编码
            LQKConfiguration.getInstance().setAutoScaleCode(autoScaleCode);
        }
        if(autoPlu == ToastUtil.parseInt(productDialogEntity.getPlu()) && autoPlu != 0){
            LQKConfiguration.getInstance().setAutoPlu(autoPlu);
        }
        if(autoHotKey == ToastUtil.parseInt(productDialogEntity.getHotKey()) && autoHotKey != 0){
            LQKConfiguration.getInstance().setAutoHotKey(autoHotKey);
        }
    }
}
