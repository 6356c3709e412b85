/*
 * Runs the tag print screen: it builds a BarcodeTagPresenter over the screen's views and a
 * BarCodePrintController, and implements TagPrintView so the screen's operations can reach both.
 * mTagEntities holds the products to print and is cleared and refilled in place, never reassigned,
 * so the list handed to BarcodeTagPresenter in onCreate is the one that changes. A template chosen
 * in TagTemplateListActivity switches between weigh mode, which connects the scale and hides
 * multi-select, and normal mode. Products come from RetailProductList or from single search
 * results, and lifecycle calls are forwarded to the print controller.
 */
package com.ixsalia.print.barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixsalia.db.PosConfiguration;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.entity.MapWrapperEntity;
import com.ixsalia.print.barcode.tag.BarCodePrintController;
import com.ixsalia.print.selflabel.TagTemplateListActivity;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.product.LoadingWaitDialog;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标签打印界面
 */
public class TagPrintActivity extends ActivityRoot implements TagPrintView {
    /**
     * Request codes that onActivityResult uses to tell the template picker result from the product
     * picker result.
     */
    private static final int REQUEST_CODE_SELECT_TEMPLATE = 1;
    private static final int REQUEST_CODE_SELECT_MULTI_PRODUCT = 2;

    private Context context;
    private TitleBar titleBar;
    private BarcodeTagPresenter viewModel;
    private BarCodePrintController printPresenter;
    private LoadingWaitDialog loadingWaitDialog;

    // 被选中的商品的productIDs
    private long[] productIDs = {};

    /**
     * 被加入到打印列表中的商品
     */
    private List<ProductEntity> mTagEntities = new ArrayList<>();
    // 是否是称重秤
    private boolean isWeight = false;

    private void initTitle() {
        titleBar.helpButton.setVisibility(View.GONE);
        titleBar.titleText.setText(R.string.pos_activity_title_tag_print);
    }

    private void updateTemplateInfo(TagTemplateEntity entity) {
        isWeight = entity.productWeigh.isShow;
        // The controller is told the weigh mode before connectScale is called.
        printPresenter.setPendingWeigh(isWeight);

        if (isWeight) { // 称重
            printPresenter.connectScale();
            hideMultiSelectButton();
        } else { // 不显示称重
            viewModel.showMultiSelectButton();
        }
        // The template is set before the preview and rows are rebuilt, so they use the new one.
        viewModel.setTemplate(entity);
        viewModel.refreshPreview();
        viewModel.initCreateDateRow();
        viewModel.initTemplateRow();
    }

    /**
     * 跳转选择模板
     *
     * @see #onActivityResult(int, int, Intent)
     */
    @Override
    public void jumpSelectTemplate() {
        Intent intent = new Intent(this, TagTemplateListActivity.class);
        TagTemplateEntity tagEntity = viewModel.getTemplate();
        if (tagEntity != null) {
            intent.putExtra("tagTemplateEntity", tagEntity);
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_TEMPLATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SELECT_TEMPLATE:
                if (resultCode == RESULT_OK) {
                    // A template is applied only when the picker returns RESULT_OK; otherwise the
                    // current one stays.
                    updateTemplateInfo((TagTemplateEntity) data.getSerializableExtra("tagTemplateEntity"));
                }
                break;
            case REQUEST_CODE_SELECT_MULTI_PRODUCT: // 多选商品
                // Without data, as when the picker closes without a result, the current list and
                // productIDs stay untouched.
                if (data == null) {
                    return;
                }
                MapWrapperEntity map = (MapWrapperEntity) data.getSerializableExtra("checkedProductList");
                LinkedHashMap<Long, Map<String, String>> checkedProductList = (LinkedHashMap<Long, Map<String, String>>) map.getMap();
                // Cleared first so the returned selection replaces the list; an empty selection
                // leaves it empty while productIDs is still updated below.
                mTagEntities.clear();
                if (!checkedProductList.isEmpty()) {
                    for (long productId : checkedProductList.keySet()) {
                        Map<String, String> productInfo = checkedProductList.get(productId);
                        if (productInfo == null) {
                            continue;
                        }
                        // The product name is passed for both name arguments. The two price
                        // entries must hold numeric strings, since Double.parseDouble throws
                        // otherwise.
                        ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(productId, productInfo.get("sProductName"), productInfo.get("sProductName"));
                        builder.vipPrice(Double.parseDouble(productInfo.get("fDiscountSalePrice")));
                        builder.price(Double.parseDouble(productInfo.get("fSalePrice")));
                        builder.barcode(productInfo.get("sBarcode"));
                        // Only the colour name and size come from the map; the other colour, size
                        // and clothes-size fields are zero or false, with a package quantity of 1.
                        ColorInfo colorInfo = new ColorInfo(0, productInfo.get("colorName"), false, false, 0);
                        SizeInfo sizeInfo = new SizeInfo(productInfo.get("size"), 0, false, false, 0);
                        int packageQty = 1;
                        boolean isNifetyDay = false;
                        long istGoodRcvID = 0;
                        double inventory = 0;
                        ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo, packageQty, isNifetyDay, istGoodRcvID, inventory);
                        builder.clothesSizeInfo(clothesSizeInfo);
                        ProductEntity productEntity = builder.build();
                        productEntity.setsSpareField1(productInfo.get("sSpareField1"));
                        mTagEntities.add(productEntity);
                        // Runs once per added product, and the text always shows the total
                        // checkedProductList size, so 3 selected products give the quantity string
                        // with 3.
                        viewModel.setSearchText(String.format(getString(R.string.pos_barcode_tag_quantity_product), checkedProductList.size()));
                        viewModel.refreshPreview();
                    }
                }
                productIDs = data.getLongArrayExtra("IDs");
                break;
            default:

                break;
        }
    }

    @Override
    public void setDefaultTemplate(TagTemplateEntity entity) {
        updateTemplateInfo(entity);
    }

    @Override
    public void setSearchViewText(String text) {
        viewModel.setSearchText(text);
    }

    @Override
    public void searchProduct(String keyword) {
        // The keyword is wrapped in '%' on both sides, so "tea" is searched as "%tea%".
        printPresenter.searchProducts('%' + keyword + '%');
    }

    @Override
    public void refreshNewProductPreview(double weigh, ProductEntity firstProductEntity) {
        // The preview is narrowed to the one product just found, shown with its weight.
        mTagEntities.clear();
        mTagEntities.add(firstProductEntity);
        viewModel.setWeight(weigh);
        viewModel.refreshPreview();
    }

    @Override
    public void refreshWeigh(double weigh) {
        viewModel.setWeight(weigh);
        viewModel.refreshPreview();
    }

    @Override
    public void jumpSelectMultiProduct() {
        Intent intent = new Intent(context, RetailProductList.class);
        intent.putExtra("productIDs", productIDs);
        intent.putExtra("selectProduct", true);
        intent.putExtra("singleProduct", false);
        intent.putExtra("isGetProductList", false);
        intent.putExtra("isGetProductListSort", true);
        startActivityForResult(intent, REQUEST_CODE_SELECT_MULTI_PRODUCT);
    }

    @Override
    public void clearProductIDs() {
        // Lets the product list be opened with no IDs on the next jump.
        productIDs = new long[]{};
    }

    @Override
    public void checkToCreateProductScaleCode(ProductEntity productEntity) {
        // Only weigh-mode templates need a scale code, and only when the product has none yet.
        if (isWeight && ToastUtil.isEmptyCode(productEntity.getnSpareField3())) {// 如果缺少生产码就生成一个
            // The next code is derived from the stored seed, and the seed is then set to that code
            // so the next product continues from it.
            int productScaleCodeSeed = PosConfiguration.getInstance().getScaleCodeSeed();
            RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(context);
            // 获取一个新的生产码
            int newScaleCode = retailProductBusinessModel.nextScaleCode(productScaleCodeSeed);
            boolean updated = retailProductBusinessModel.updateScaleCode(productEntity.getID(), "" + newScaleCode);
            retailProductBusinessModel.close();
            // The product is marked for sync only when the database row was updated, yet the seed
            // and the in-memory product take the new code either way.
            if (updated) { // 如果成功，标记商品需要同步
                DbSyncUtil.instance.markProductChanged(productEntity.getID());
            }
            PosConfiguration.getInstance().setScaleCodeSeed(newScaleCode);
            productEntity.setnSpareField3(newScaleCode);
        }

    }

    public void hideMultiSelectButton() {
        viewModel.hideMultiSelectButton();
    }

    @Override
    public void showPreparePrintContentLoadingView() {
        // Created once on first use and reused for later shows.
        if (loadingWaitDialog == null) {
            loadingWaitDialog = new LoadingWaitDialog(this);
            loadingWaitDialog.setMessage(getString(R.string.pos_tag_template_prepare_content));
        }
        loadingWaitDialog.show();
    }

    @Override
    public void hidePreparePrintContentLoadingView() {
        // Must follow showPreparePrintContentLoadingView, the only place where loadingWaitDialog
        // is created.
        loadingWaitDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any view is attached to the window.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        context = this;

        BarcodeTagViews views = BarcodeTagViews.attachTo(getWindow());
        titleBar = TitleBar.from(this);
        // Receives mTagEntities itself, so later clears and adds in this activity change the list
        // it was given.
        viewModel = new BarcodeTagPresenter(this, views, this, mTagEntities);
        initTitle();
        viewModel.refreshPreview();
        viewModel.initViews();

        // Created after viewModel because updateTemplateInfo and the other callbacks use both
        // fields.
        printPresenter = new BarCodePrintController(this, this);
        printPresenter.registerUsbReceiver();
        printPresenter.loadDefaultTemplate(); // 载入默认模板
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        printPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        // The controller is paused before the activity's own onPause and resumed after its
        // onResume, so the two calls mirror each other.
        printPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        printPresenter.onResume();
    }
}
