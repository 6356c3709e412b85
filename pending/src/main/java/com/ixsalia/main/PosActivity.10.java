package com.ixsalia.main;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import androidx.core.content.ContextCompat;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.promotion.PromotionDialog;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.setting.sms.BuySmsActivity;
import com.ixsalia.milestone.inputFeedback;
import com.ixsalia.network.ResponseData;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.industry.weiorder.WeshopSettingsManager;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.takeaway.TakeawayAccountHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.RapidHintPopWindow;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.ToastHelper;
import com.ixsalia.util.device.ScreenUtil;
import com.ixsalia.version.feedback.Inputfeedback;
import com.ixsalia.version.view.DoEvaluateActivity;
import com.ixsalia.version.view.MyEvaluationActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PosActivity extends ActivityRoot implements ProductListView
{

	private boolean isSalesOrder; //营业单
	private boolean hasProductEditPermission; // 是否有商品编辑权限
	private boolean hasProductDeletePermission; // 是否有商品删除权限

	private ImageCheckBox iv_keyBoard;
	private ScanInputPopup scanKeyBoardPopWindow;
	private View product_body_c;
	ScanClearEditText et_search;
	/**
	 * 切换: 商品展示列表 /商品查询列表
	 */
	private ProductQueryPanel posActivityProductQuery;
	private SearchProductDialog searchProductDialog;
	private IconDotTextView takeAway,llMore;

	private DualScreenPresentation presentation;

	/**
	 * 结账弹窗
	 */
	private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
		@Override
		protected SettlementDialog create() {
            return newSettlementDialog();
		}
	};

	/**
	 * 促销弹窗
	 */
	PromotionDialog promotionDialog;

	private boolean hasNewReply = false;
	private String newReplyVersion = null;

	private void showQueryProductView() {
		// The query panel is built on first use. Picking a product adds it and resets the barcode
		// input, and cancelling hides the panel and flips the keyboard toggle back.
		if (posActivityProductQuery == null){
			posActivityProductQuery = new ProductQueryPanel(this, findViewById(com.ixsalia.vip.R.id.product_query_l), et_search, new ProductQueryPanel.SearchCallback() {
				@Override
				public void onProductPicked(ProductEntity product) {
					addProductInList(product);
					initialBarcodeEditText();
				}

				@Override
				public void onSearchCancelled() {
					hideQueryProductView();
					iv_keyBoard.toggle();
				}
			});
		}
		posActivityProductQuery.showPanel();
		// The product body is hidden while the query panel is shown, so only one of the two lists
		// is visible.
		product_body_c.setVisibility(View.GONE);
	}

	/**
	 * 购物车信息
	 */
	private SettlementDialogEntity posActivitySettlementDialogEntity;
	/**
	 * pos商品列表适配器
	 */
	private PosMainProductAdapter posMainProductAdapter;
	/**
	 * 已选商品(购物车)
	 */
	private SelectedProductAdapter selectedAdapter;

	private ConfirmDialog productStockShortageDialog;
	private ConfirmDialog smsWarningDialog;
	/**
	 * pos产品按钮点击事件监听器
	 */
	KeypadClickListener kocl;
	private ProductListPresenter mPresenter;
	private Context mContext;

	private boolean jumpWeChatSettlement;
	/**
	 * 默认商品分类，用于弹出商品信息弹窗的时候分类显示为默认分类
	 */
	private String defaultProductTypeID = "";

	/**
	 * 商品点击操作的提示
	 */
	private void showProductHint(View keyboard) {
		// Nothing is shown when the activity is no longer valid, because a popup needs a live
		// window.
		if (ToastUtil.isActivityInvalid(PosActivity.this)) {
			return;
		}
		Spanned msg = HtmlFormatter.format("%s<br>%s", new String[] {
				getString(R.string.pos_hint_product_click),
				getString(R.string.pos_hint_product_click_other)
		}, new HtmlFormatter.ColorSpanSpec[] {
				HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
				, HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
		});
		PopupWindow hint =
				new HintPopWindow(this,
						msg,
						130, 180, R.drawable.hint_popup_backgroundup);
		// The hint is offset 200 dp to the right of and 20 dp below the keyboard anchor.
		hint.showAsDropDown(keyboard, DensityUtil.dip2px(PosActivity.this, 200.0F), DensityUtil.dip2px(PosActivity.this, 20.0F));
		// The hint is marked as shown only once it is dismissed, so it can appear again if the
		// activity goes away while the hint is open.
		hint.setOnDismissListener(() -> {
            IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(PosActivity.this.mContext);
            ixsaliaPreferenceManager.markProductHintShown();
            ixsaliaPreferenceManager.close();
        });
	}

    /**
     * 商品操作dialog
     * @param pe
     */
    private void showProductOperationDialog(final ProductEntity pe, final int position){
        CharSequence editStr = this.getText(com.ixsalia.db.R.string.pos_takeaway_edit);
        CharSequence shopTopStr = this.getString(R.string.sort_top);
        // Only status 600004 gets the restore-sale label, and the status switch below checks the
        // same value to choose between restore and drop-off.
        CharSequence sellStatusStr = pe.getStatus() == 600004 ? this.getText(R.string.product_restore_sale) : this.getText(R.string.product_status_blocked);
        CharSequence deleteStr = getText(com.ixsalia.vip.R.string.promotion_delete);
        // This two-item menu is used only when the user has neither edit nor delete permission.
        // Edit permission puts "edit" first, and delete permission puts "delete" last.
        CharSequence[][]cs = new CharSequence[][]{{shopTopStr,sellStatusStr}};
        CharSequence[][]cs1 = new CharSequence[][]{{editStr,shopTopStr,sellStatusStr}};
        CharSequence[][]cs2 = new CharSequence[][]{{shopTopStr,sellStatusStr,deleteStr}};
        CharSequence[][]cs3 = new CharSequence[][]{{editStr,shopTopStr,sellStatusStr,deleteStr}};
        if (hasProductEditPermission){
            if (hasProductDeletePermission){
                cs = cs3;
            } else {
                cs = cs1;
            }
        } else {
            if (hasProductDeletePermission){
                cs = cs2;
            }
        }
        OptionDialog<CharSequence> od = new SingleChoiceDialog(getActivity(), cs, (dialog, subIndex, data) -> {
            //0:编辑 1:置顶 2:停售/恢复销售 3:删除
            if (hasProductEditPermission) {// 编辑权限
                switch (subIndex){
                    case 0:
                        if (hasProductEditPermission){
                            if (LQKConfiguration.getInstance().isProductEditable()) {
                                String sp = pe.getsSpareField1();
                                String placeOfOrigin = "";
                                String ingredientDescription = "";
                                double extraCoupon = 0d;
                                // Only the JSON constructor can throw here, because the opt calls
                                // fall back to their defaults. Empty or malformed spare-field text
                                // therefore leaves origin and ingredients as "" and extraCoupon as
                                // 0.
                                if (!TextUtils.isEmpty(sp)) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(sp);
                                        placeOfOrigin = jsonObject.optString("placeOfOrigin","");
                                        ingredientDescription = jsonObject.optString("ingredientDescription","");
                                        extraCoupon = jsonObject.optDouble("extraCoupon", 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ProductExtModel ProductExtModel = new ProductExtModel(this);
                                ProductDialogEntity tbprpm =  ProductExtModel.loadProductDialog(pe.ID + "");
                                ProductExtModel.close();
                                List<ClothesSizeInfo> clothesSizeInfoList = new ArrayList<>();
                                ArrayList<ProductEntity> products = getProductInfoByParentId(pe.getProductParentID() + "");
                                // Sizes come from every product that shares this product's parent
                                // ID. If there are no siblings, the list holds only this product's
                                // own size info.
                                if (products == null || products.isEmpty()){
                                    clothesSizeInfoList.add(pe.getClothesSizeInfo());
                                }else{
                                    for (ProductEntity product1 : products) {
                                        clothesSizeInfoList.add(product1.getClothesSizeInfo());
                                    }
                                }
                                String categoryType = "";
                                // Products of type 500000 open under the default category when one
                                // has been set. Otherwise they, like every other type, keep their
                                // own type ID.
                                if (pe.getTypeID() == 500000){
                                    categoryType = ToastUtil.isNotEmpty(defaultProductTypeID) ? defaultProductTypeID : pe.getTypeID() + "";
                                }else {
                                    categoryType =   pe.getTypeID() + "";
                                }
                                ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
                                builder.productId(pe.ID+"");//（商品的id）
                                builder.productName(pe.name+"");
                                builder.barcode(pe.barcode+"");//（商品的条码）
                                builder.price(ToastUtil.formatPrice(pe.getPrice()));//（商品的零售价格）
                                builder.qty(ToastUtil.formatDecimal(pe.getQuantity(),3));
                                builder.showWhere(5);
                                builder.stockPrice(ToastUtil.formatPrice(pe.getStockPrice()));//（进货价）
                                builder.costPrice(ToastUtil.formatPrice(pe.getStockPrice()));//（进货价）
                                builder.type2(categoryType);//（商品类别）
                                builder.vipPrice(ToastUtil.formatPrice(pe.getMemberPrice()));//（会员价）
                                builder.hotKey2(tbprpm.getHotKey());//（快捷键）
                                builder.priceType2(tbprpm.getPriceType());//（价格类别）
                                builder.weight2(pe.isWeightFlag() + "");//（是否称重）
                                builder.barcodeScaleOpen2(tbprpm.isBarcodeScaleOpen());//（是否集成电子秤）
                                builder.plu2(tbprpm.getPlu());
                                builder.clothesSizeInfos2(clothesSizeInfoList);//（服装子商品的尺码信息）
                                builder.productOrigin2(placeOfOrigin);//原产地
                                builder.ingredientDescription2(ingredientDescription);//成分介绍
                                builder.productSpecification2(tbprpm.getProductSpecification());//（商品详细规格）
                                builder.parentProductId(pe.getProductParentID()+"");//（所有者商品id）
                                builder.extraCoupon2(extraCoupon);
                                builder.guaranteePeriod2(tbprpm.getGuaranteePeriod());
                                builder.partInMemberPoint2(pe.isPartInMemberPoint());//是否参与积分
                                builder.scaleCode2(pe.getnSpareField3() + "");//秤码
                                final ProductDialogEntity productDialogEntity = builder.build();
                                productDialogEntity.sImgUrls(pe.getImgUrls());//图片信息
                                productDialogEntity.setParentProductID(pe.getProductParentID()+"");
                                // Edition 5 edits through the clothes editor, which handles
                                // multiple sizes. Every other edition uses the plain product
                                // editor.
                                boolean hasMultiSize = LQKVersion.getEdition() == 5;
                                Intent intent = new Intent(PosActivity.this,hasMultiSize ? ClothesProductEditActivity.class : ProductEditActivity.class);
                                intent.putExtra("sProductAttributes", productDialogEntity);
                                intent.putExtra("isCreate", false);
                                // Request code 102 is the result this activity receives when the
                                // editor closes.
                                startActivityForResult(intent, 102);
                            } else {
                                ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                            }
                        }else {
                            ToastUtil.showToast(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                        }
                        break;
                    case 1:// 置顶
                        productSortTop(pe,position,data);
                        break;
                    case 2://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            // A position equal to the adapter's data size has no product behind it
                            // in the list data, so the menu closes without sending anything to the
                            // presenter.
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == 600004){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                    case 3://删除
                        if (hasProductDeletePermission){
                            showDeleteProductConfirmDialog(pe,position);
                        }else {
                            ToastUtil.showToast(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                        }

                        break;
                }
            }else if(hasProductDeletePermission){ //不编辑，有删除权限
                //0:置顶 1:停售/恢复销售 2:删除
                switch (subIndex){
                    case 0://置顶
                        productSortTop(pe,position,data);
                        break;
                    case 1://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == 600004){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                    case 2://删除
                        showDeleteProductConfirmDialog(pe,position);
                        break;

                }
            }else {//不编辑 不删除 0:置顶 1:停售/恢复销售
                switch (subIndex){
                    case 0://置顶
                        productSortTop(pe,position,data);
                        break;
                    case 1://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == 600004){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                }
            }
        });
        od.setItemGravity(0);
        // Outside touches do not dismiss this menu, so a choice or an explicit close is needed.
        od.setDismissOnOutsideTouch(false);
        od.show();
    }

	/**
	 * 因库存不足，无法进行结算 的提示
	 */
	private void showProductStockShortageDialog() {
		// The dialog is built once and its buttons do nothing beyond closing it. Repeated calls
		// while it is open, or while the activity is finishing, do not stack another copy.
		if (productStockShortageDialog == null) {
			productStockShortageDialog = new ConfirmDialog(this, 3, new ConfirmDialog.ConfirmCallback() {
				@Override
				public void onPositiveClick() {
				}

				@Override
				public void onNegativeClick() {
				}

				@Override
				public void onClose() {
				}
			});
			productStockShortageDialog.setTitle(com.ixsalia.db.R.string.lqj_exit_all);
			productStockShortageDialog.setMessage(getString(R.string.some_items_are_out_of_stock));
			productStockShortageDialog.setSingleButtonText(getString(R.string.pos_main_dialog_kown));
		}

		if (!isFinishing() && !productStockShortageDialog.isShowing()) {
			productStockShortageDialog.show();
		}
	}

    /**
     * 暂停销售商品的恢复销售提示
     * @param pe
     */
    private void showTemporarilyUnavailableDialog(ProductEntity pe, int position) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositiveClick() {
                // Restoring covers every product that getProductsForOperation returns for this
                // one, not only the tapped entry.
                ArrayList<ProductEntity>  products = getProductsForOperation(pe);
                mPresenter.restoreProductsForSale(products,position);
            }
            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onClose() {

            }
        });

        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        confirmDialog.setMessage(getString(R.string.product_temporary_unavailable_sale_tip));
        confirmDialog.setPositiveButtonText(getString(R.string.product_restore_sale));
        confirmDialog.setNegativeButtonText(getString(com.ixsalia.vip.R.string.button_got_it));
        confirmDialog.show();
    }

    /**
     * 短信余量提醒
     *
     * @param smsQuantityLeft 剩余短信条数
     */
    private void showSmsWarningDialog(int smsQuantityLeft) {
        ConfirmDialog.ConfirmCallback callback = new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositiveClick() {
                smsWarningDialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                Intent intent = new Intent(PosActivity.this.getActivity(), BuySmsActivity.class);
                intent.putExtra("SMS_QUANTITY_LEFT", smsQuantityLeft);
                startActivity(intent);
            }

            @Override
            public void onClose() {
                smsWarningDialog.dismiss();
            }
        };
        String message;
        // Only role ID "150001" gets the second button that opens the SMS purchase screen. Other
        // roles get a single button with no callback.
        if ("150001".equals(RootApplication.getPreferenceManager().getUserRoleId())) {
            // The dialog field is replaced on every call, and the callbacks dismiss whichever
            // dialog the field holds at that moment.
            smsWarningDialog = new ConfirmDialog(this, callback);
            smsWarningDialog.setPositiveButtonText(getString(com.ixsalia.vip.R.string.button_got_it));
            smsWarningDialog.setNegativeButtonText(getString(com.ixsalia.meituan.R.string.button_to_buy));
            message = String.format(getResources().getString(com.ixsalia.vip.R.string.sms_is_need_buy), smsQuantityLeft);
        } else {
            smsWarningDialog = new ConfirmDialog(this, 3, null);
            smsWarningDialog.setSingleButtonText(getString(com.ixsalia.vip.R.string.button_got_it));
            message = String.format(getResources().getString(com.ixsalia.vip.R.string.sms_quantity_left_warning), smsQuantityLeft);
        }
        // A balance of exactly zero replaces either formatted message with the "exhausted" text.
        if (smsQuantityLeft == 0) {
            message = getString(com.ixsalia.vip.R.string.sms_has_been_exhausted);
        }
        smsWarningDialog.setTitleText(getString(com.ixsalia.meituan.R.string.sms_warning));
        smsWarningDialog.setMessage(message);
        smsWarningDialog.show();
    }

    /**
     * 外卖按钮上的未处理订单数
     */
    private void showTakeOutNums() {
        boolean weshopEnabled = WeshopSettingsManager.getInstance(this).getSettings().isWeshopEnabled();
        boolean takeawayBound = TakeawayAccountHelper.getBoundAccount(this) != null;
        IxsaliaPreferenceManager ixsaliaPreferenceManager = getIxsaliaPreferenceManager();
        boolean extraOrderCountEnabled = ixsaliaPreferenceManager.isExtraOrderCountEnabled();
        int count = 0;
        // Takeaway new and refund orders count only when an account is bound, and weshop orders
        // only when weshop is enabled. The pending, reservation, scan, delivery and self-pickup
        // counts are always added.
        if (takeawayBound) {
            count = ixsaliaPreferenceManager.getTakeawayNewOrderCount() + ixsaliaPreferenceManager.getTakeawayRefundOrderCount();
        }
        if (weshopEnabled) {
            count += ixsaliaPreferenceManager.getWeshopNewOrderCount();
        }
        if (extraOrderCountEnabled) {
            count += ixsaliaPreferenceManager.getExtraOrderCount();
        }
        count += ixsaliaPreferenceManager.getPendingOrderCount()
                + ixsaliaPreferenceManager.getReservationCount()
                + ixsaliaPreferenceManager.getScanOrderCount()
                + ixsaliaPreferenceManager.getDeliveryOrderCount()
                + ixsaliaPreferenceManager.getSelfPickupOrderCount();
        // A negative total leaves the badge as it was. For other totals, the label is capped, so
        // 120 shows "99+" and 7 shows "7".
        if (count < 0) {
            return;
        }
        takeAway.a(count != 0);
        takeAway.a(count > 99 ? "99+" : "" + count);
    }

    /**
     * 商品搜索弹窗
     */
    private void showSearchProductDialog() {
        // The window's soft input mode is changed before the dialog opens, so the keyboard stays
        // hidden and does not resize the layout behind it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (searchProductDialog == null) {
            searchProductDialog = new SearchProductDialog(this);
            searchProductDialog.setOnProductSelectedListener(this::addProductInList);
            // The dialog is built once. Each dismissal clears the search and unchecks the keyboard
            // toggle, so the next open starts empty.
            searchProductDialog.setOnDismissListener(dialog -> {
                searchProductDialog.clearSearch();
                iv_keyBoard.setChecked(false);
            });
        }
        searchProductDialog.showDialog();
    }

    private void showSettlementDialogAfterStockCheck(boolean jumpWeChatSettlement) {

	    // The flag is stored only inside the callback, so it changes only if the stock check lets
	    // settlement go ahead.
	    checkProductStockBeforeSettlement(() -> {
            this.jumpWeChatSettlement = jumpWeChatSettlement;
            showSettlementDialog();
        } );

	}

    private void showSettlementDialog() {
        Log.d("ScanGunKeyEventHelper", "showSettlementDialog: ");
        newPosActivitySettlementEntity();
        if (presentation != null) {
            settlementDialog.get().setPresentation(presentation);
        }
        // The listener is set again on every open, replacing the previous one. Each dismissal
        // resets and releases the lazily created dialog and clears the ignored settlement order
        // number.
        settlementDialog.get().setOnDismissListener(dialog -> {
            settlementDialog.get().resetOnDismiss();
            settlementDialog.get().releaseOnDismiss();
            TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();
        });
        // The WeChat jump flag is used once. It is cleared here, so the next settlement opened
        // without the flag shows the normal screen.
        if (jumpWeChatSettlement) {//需要跳转到微信结算界面
            settlementDialog.get().setJumpWeChatSettlement(true);
            jumpWeChatSettlement = false;
        } else {
            settlementDialog.get().setJumpWeChatSettlement(false);
        }
        settlementDialog.get().showWithEntity(posActivitySettlementDialogEntity);
    }
	private void showPromotionDialog() {
        if (promotionDialog == null) {
            // After a promotion is applied, the cart is redrawn, its selection is reset, the order
            // is recalculated, and the settlement entity is rebuilt so the totals match.
            promotionDialog = new PromotionDialog(this, (dialog, menuId, data) -> {
                selectedAdapter.notifyDataSetChanged();
                selectedAdapter.selectCheckedItem(false, 0);
                selectedAdapter.calculateOrder(true, true);
                newPosActivitySettlementEntity();
            });
        }

        // The product lists are refreshed on every call, even when the dialog is already open.
        // showDialog runs only if it is not showing.
        promotionDialog.setProducts(selectedAdapter.getSelectedProducts(), selectedAdapter.getPendingProducts(), null);
        if (!promotionDialog.isShowing()) {
            // Member promotions apply only when they are not excluded and a member is attached.
            // The last argument is true for every order that is not a sales order.
            promotionDialog.showDialog(selectedAdapter.getVip(), !LQKConfiguration.getInstance().isMemberPromotionExcluded() && selectedAdapter.getVip() != null, 0, "86003", !isSalesOrder);
        }
    }

    private void showRapidHit(View v) {
        if (ToastUtil.isActivityInvalid(PosActivity.this)) {
            return;
        }
        Spanned msg = HtmlFormatter.format("%s<br>%s",
                new String[] { getString(R.string.support_alipay_and_wechat_payment), getString(R.string.support_rapid_pay)},
                new HtmlFormatter.ColorSpanSpec[] {
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black)),
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
                });
        PopupWindow hint = new RapidHintPopWindow(this, msg, 130, 230, com.ixsalia.vip.R.drawable.hint_popup_backgroundbottom);
        // The hint takes no focus and ignores outside touches. Every dismissal leads on to the
        // chain-shop binding hint or the merchant collection account screen.
        hint.setOutsideTouchable(false);
        hint.setFocusable(false);
        hint.showAsDropDown(v, ScreenUtil.Companion.dpToPx(this, -100.0F), 0);
        hint.setOnDismissListener(() -> {
            if (AppSettings.getInstance().isChainShop()) {
                showChainMobilePayBindHintDialog();
            } else {
                startActivity(new Intent(this, MerchantCollectionAccountPaymentActivity.class));
            }
        });
	}

	private void showScanKeyBoardPopWindow(View topView) {
        // The barcode input is switched to mode 5 and given its hint before the keypad popup
        // opens, so the keys type into that field.
        toggleBarcode(5, true);
        et_search.setHint(R.string.pos_no_name_input_hint);
        if (scanKeyBoardPopWindow == null) {
            scanKeyBoardPopWindow = new ScanInputPopup(this, kocl, et_search);
        }
        int[] location = new int[2];// 获取锚点控件的位置
        topView.getLocationOnScreen(location);
        // The popup is placed so its bottom edge overlaps the anchor by 7 px. For example, an
        // anchor top at 600 and a popup height of 400 give y = 600 - 400 + 7 = 207.
        scanKeyBoardPopWindow.showAtLocation(topView, Gravity.NO_GRAVITY, location[0], location[1] - scanKeyBoardPopWindow.getHeight() + 7);
    }

	private void showUsbState() {
        updateCardReaderState();
        updatePrinterState();
	}

    /**
     * 进入意见反馈，如果有新回复，先看新回复，
     *
     * @see MyEvaluationActivity
     * @see DoEvaluateActivity
     */
    private void startFeedback() {
        // When none of the five feedback features is supported, the plain input screen opens with
        // no network request and no waiting dialog.
        if (!AppSettings.getInstance().supportsOnlineFeedback()
                && !AppSettings.getInstance().supportsFeedbackReply()
                && !AppSettings.getInstance().supportsVersionEvaluation()
                && !AppSettings.getInstance().supportsFeedbackHistory()
                && !AppSettings.getInstance().supportsServerFeedback()) {
            startActivity(new Intent(PosActivity.this, inputFeedback.class));
        } else {
            showWaitingDialog(true);
            String version = null;
            //之前已经查询到有新回复的版本
            if (hasNewReply && newReplyVersion != null) {
                version = newReplyVersion;
                hasNewReply = false;
            } else {
                version = DeviceUtils.getVersionCode() + "";
            }
            final String versionId = version;
            Inputfeedback inputfeedback = new Inputfeedback();
            Callback<ResponseData> callback = new Callback<ResponseData>() {
                @Override
                public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                    showWaitingDialog(false);
                    ResponseData body = response.body();
                    // With an empty body, only the waiting dialog is closed. An unreadable
                    // "msg_no" is just logged, so the user sees nothing.
                    if (body != null) {
                        try {
                            int msgNo = new JSONObject(body.getContent()).getInt("msg_no");
                            Intent itEvaluate;
                            // msg_no 0 opens the existing feedback list for this version, and -6
                            // opens the screen for writing new feedback. Any other value shows a
                            // server-failure toast.
                            if (msgNo == 0) {//我的反馈
                                itEvaluate = new Intent(PosActivity.this, MyEvaluationActivity.class);
                                itEvaluate.putExtra("version_id", versionId);
                                startActivity(itEvaluate);
                            } else if (msgNo == -6) {//发表反馈
                                itEvaluate = new Intent(PosActivity.this, DoEvaluateActivity.class);
                                itEvaluate.putExtra("FROM", 2);
                                itEvaluate.putExtra("version_id", versionId);
                                startActivity(itEvaluate);
                            } else {
                                ToastHelper.INSTANCE.show(PosActivity.this, com.ixsalia.db.R.string.pos_upgrade_server_process_fail);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseData> call, Throwable t) {
                    showWaitingDialog(false);
                    ToastHelper.INSTANCE.show(PosActivity.this, com.ixsalia.db.R.string.pos_upgrade_check_network);
                }
            };

			llMore.a(false);
            inputfeedback.requestFeedbackState(callback, version);
        }
    }
}
