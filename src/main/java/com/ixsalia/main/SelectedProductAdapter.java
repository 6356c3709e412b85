/*
 * Keeps the checkout list for a POS screen: it backs a ListView with the products chosen so far
 * and adds and removes rows as products are added, merged, deleted or given away. It also works
 * out per-product and order promotions, then pushes totals to the on-screen labels, a hardware
 * display and an optional second screen. Adding a row runs addProduct, then mergeProduct or
 * applyTax, then onProductListChanged (footers and buy-gift rows), then refreshOrder, which runs
 * recalculateTotals and calculateOrderPrice and ends in updateTotalViews. All of this reads and
 * writes one shared row list, in which gift rows and meal-set child rows sit beside normal rows.
 * setTotalViews and setAttributePriceRuleSetting have to be called before rows are added or totals
 * worked out, because those paths use the views and the setting they store.
 */
package com.ixsalia.main;

import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.calculation.PromotionCalculator;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.BundleDiscountEntity;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.GiftProductConfig;
import com.ixsalia.db.entity.MealSetEntity;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.pricecalculation.entity.OrderDiscountInfo;
import com.ixsalia.db.pricecalculation.entity.OrderPromotionInfoEntity;
import com.ixsalia.db.pricecalculation.entity.ProductDiscountInfo;
import com.ixsalia.db.pricecalculation.logic.Order;
import com.ixsalia.db.pricecalculation.logic.OrderPrice;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.db.chaininventory.TaxDao;
import com.ixsalia.entity.EntityHelper;
import com.ixsalia.pos.hardware.display.DisplayHardware;
import com.ixsalia.print.retailDualscreen.controller.DualScreenController;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.util.CompareUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are addressed only by their index in mPosActivityProductBeanList. Every ListView position
 * is that index plus the one header view, so code that goes through the ListView adds or subtracts
 * getHeaderViewsCount() or a literal 1.
 */
public class SelectedProductAdapter extends BaseAdapter {

    /**
     * Callbacks into the hosting screen. The adapter calls them after list edits, after totals are
     * worked out and from the footer buttons.
     */
    interface SelectedListListener {
        /**
         * Read in recalculateTotals: in batch mode, rows of the type ID 500000 are counted under
         * the value parsed from the today field instead.
         */
        boolean isBatchMode();
        /**
         * Receives the live row list itself, not a copy, from both the pending footer and the
         * add-dish complete button.
         */
        void onPendingOrderClick(ArrayList<PosActivityProductEntity> selectItemOrderList);
        void onProductEdit(PosActivityProductEntity mPad);
        /**
         * Called with true when the edit dialog switches edit mode, and with false when that
         * dialog is dismissed.
         */
        void setItemButtonEnabled(boolean isItemBtnEnable);
        /**
         * Fired last in updateTotalViews, after every label and display has been written.
         */
        void onTotalsChanged();
        /**
         * Called only while the list is non-empty and editable. When promotion dialogs are queued,
         * it waits until the last one is dismissed.
         */
        void onOrderChanged();
        void onProductDeleted();
        void onClearAll();
        /**
         * The count passed is getCount(), so gift rows and meal-set child rows are included.
         */
        void onSelectedCountChanged(int selectedProductNumber);
    }



    /**
     * Gates the footers, the per-product promotion lookups, the extra-coupon sums and the buy-gift
     * rows. It also picks plain versus toDisplayText formatting for amounts.
     */
    private boolean                     mIsVip;
    /**
     * Used only when footerWithPending is false: the pending footer is shown when this and mIsVip
     * are both true and the list has rows.
     */
    private boolean                     showAddFooter;
    private ListView                    mListView;
    private TaxDao                      mTaxModel;
    private ActivityRoot                mActivity;
    /**
     * Its resetPayDetail runs from the add-dish cancel button, and also after a deletion leaves
     * rows but none with a positive quantity.
     */
    private OrderDataListener           mOrderDataListener;
    private List<PromotionEntity>       promotionList;
    private View                        mPendingFooter;
    private View                        mAddDishFooter;
    //是否可以添加,删减菜品
    private boolean                     editable = true;

    /**
     * Picks which footer updateFooters manages. updateFooters sets it back to false when it
     * removes the add-dish footer.
     */
    private boolean                     footerWithPending;

    private int                         selectedItem;
    private boolean showBarcode;
    /**
     * Set by calculateOrderPrice to actualDiscount plus the promotion amounts from both OrderPrice
     * discount lists.
     */
    public double                       totalDiscountAmount;
    /**
     * Tax-exclusive total of the order promotions from the last calculateOrderPrice. Picking an
     * order gift then adds that gift's own discount to it.
     */
    public double                       discountNoTax;
    /**
     * Sum of calculateGiftDiscount over buy-gift and discount rows, rebuilt by each
     * recalculateTotals.
     */
    public double						giftAmount;
    /**
     * Value of OrderPrice.calculationActualDiscountPromotion(). It is the amount written to
     * totalView, the hardware total display and the second screen.
     */
    public double						actualDiscount;
    /**
     * Sum of the quantities of rows whose quantity is zero or more; rows with negative quantities
     * do not count.
     */
    public double totalQuantity;
    public double                       manualDiscount;
    /**
     * Order-level promotion. When it is non-null, calculateOrderPrice passes it to
     * PromotionCalculator and then to applyOrderPromotion.
     */
    public PromotionEntity              promotion;
    private String                      promotionName;
    /**
     * promotionName and promotionInfo are filled by applyOrderPromotion. The detail label shows
     * them only when both are non-empty.
     */
    private String                      promotionInfo;
    /**
     * Read once in the constructor from ToastUtil.getToday(). In batch mode it is parsed as a long
     * and used as a type ID.
     */
    private String today = "";
    /**
     * Single edit dialog shared by row clicks, selectProduct and editQuantityAt. releaseDialogs
     * sets it to null, and the click paths use it without a null check.
     */
    private ProductEditDialog         selectDialog;
    private SelectedAttributeDialog menuHelper;
    private LinearLayout                mCompleteLayout;

    public int				            itemLimit;
    private SelectedListListener                    mListener;
    /**
     * Source for getAvailablePromotions; while it is null, that method returns null.
     */
    private EntityHelper    promotionProvider;
    @Nullable
    private ItemSelectDialog promotionDialog;
    private ItemSelectDialog<PosActivityProductEntity> giftDialog;
    /**
     * FIFO of promotion choice dialogs. The head is the one on screen, and showNextDialog drops
     * the head once it is dismissed.
     */
    public List<ItemSelectDialog> dialogQueue = new ArrayList<>();
    /**
     * True when no queued dialog is on screen. A new choice dialog is shown at once only in that
     * state; otherwise it waits in the queue.
     */
    private boolean                     queueIdle = true;
    /**
     * True from the moment a queued choice dialog is shown until the queue empties. It holds back
     * onOrderChanged in onDialogDismissed.
     */
    public boolean                      dialogShowing;

    /**
     * Member passed to presenter.getProductPromotion when per-product promotions are looked up.
     */
    private VipEntity vip;
    /**
     * Passed to every PosActivityProductEntity this class builds, so it has to be set before rows
     * are created.
     */
    private AttributePriceRuleSetting attributeSetting;


    /**
     * Returns the live pending-change list, not a copy.
     */
    public ArrayList<PosActivityProductEntity> getmPendingPosActivityProductBeanList() {
        return mPendingPosActivityProductBeanList;
    }

    /**
     * Returns the live row list, not a copy; changes made by the caller show up in the adapter.
     */
    public ArrayList<PosActivityProductEntity> getmPosActivityProductBeanList() {
        return mPosActivityProductBeanList;
    }

    private Logger logger = new Logger(SelectedProductAdapter.class.getName());
    @Nullable
    DualScreenController dualScreen;

    /**挂单商品*/
    private final ArrayList< PosActivityProductEntity> mPendingPosActivityProductBeanList = new ArrayList<PosActivityProductEntity>();
    /**
     * Every visible row in display order, including buy-gift rows, order-gift rows and meal-set
     * child rows. A meal set's children always come directly after their parent row.
     */
    private final ArrayList<PosActivityProductEntity> mPosActivityProductBeanList = new ArrayList<PosActivityProductEntity>();
    /**
     * Buy-gift rows, which also appear in mPosActivityProductBeanList. removeBuyProductGifts scans
     * it while deleting from both lists.
     */
    private final ArrayList<PosActivityProductEntity> mGiftPosActivityProductBeanList = new ArrayList<PosActivityProductEntity>();

    /**
     * totalView, detailView and changeView are set only by setTotalViews. updateTotalViews uses
     * them without null checks, though showPayAmount checks totalView.
     */
    private TextView totalView;
    private TextView detailView;
    private TextView changeView;

    /**
     * Reset to 0 by removeOrderGift and when an order-gift row is deleted.
     */
    public double orderGiftDiscount;
    public String serviceChargeTaxName;
    /**
     * memberPointAmount and nonMemberPointAmount split the tax-inclusive amount of rows with
     * quantity zero or more by isPartInMemberPoint.
     */
    public double nonMemberPointAmount;//非会员积分金额
    public double memberPointAmount;
    /**
     * Sum of tax-exclusive row amounts from OrderPrice, minus discountNoTax.
     */
    public double amountNoTaxAfterPromo;
    /**
     * Sum over non-gift rows of the extraCoupon value in each row's spare-field JSON times its
     * quantity. It is counted only when mIsVip is true.
     */
    public double extraCouponTotal;
    /**
     * Text put in front of every formatted money amount, read once in the constructor from
     * RootApplication.getCachedToken().
     */
    private String mSymbol_Money ;
    /**
     * Quantity and tax-exclusive amount per type ID. Only rows with no product promotion, no gift,
     * no member price and no quantity used up by a buy-gift count toward them.
     */
    public HashMap<Long, Double> hashMapSelectedQuantityNumberBytypeID= new HashMap<>();
    public HashMap<Long, Double> hashMapSelectedQuantityAmountBytypeID= new HashMap<>();
    /**
     * Set by recalculateTotals when any counted plain row has a non-zero sum quantity.
     */
    public boolean              promotionChanged;
    public boolean              memberPriceEnabled;
    public boolean              promotionEnabled;
    /**
     * Amount from OrderPrice.getAmountServiceChargeDiscount(), refreshed by each
     * calculateOrderPrice.
     */
    public double                       serviceChargeDiscount;//服务费优惠

    /**
     * Set by setPromotion and cleared after the next calculateOrderPrice with a promotion. This is
     * why the order-gift picker opens only once per selection.
     */
    private boolean promotionSelected = false;
    /**
     * When false, addProduct skips refreshOrder, so a batch of adds works out the totals only
     * once.
     */
    private boolean refreshOnAdd = true;

    /**
     * Checks the footers again at once, since whether the pending footer is shown depends on this
     * flag.
     */
    public void setShowAddFooter(boolean isAdd) {
        showAddFooter = isAdd;
        updateFooters();
    }

    /**
     * Builds the two footers and the dialog listener shared by both edit dialogs. It then adds the
     * header and installs itself as the ListView's adapter. The header is added before setAdapter,
     * which older ListView versions require. From then on, every list position is offset by one.
     */
    public SelectedProductAdapter(final ActivityRoot activity, OrderDataListener orderDataListener, ListView listView, SelectedListListener listener) {
        this.mActivity = activity;
        mListener = listener;
        mOrderDataListener = orderDataListener;
        // Read once, so in batch mode the type-ID grouping keeps the day the adapter was created.
        today = ToastUtil.getToday();
        mListView = listView;
        /*底部腳*/
        mPendingFooter = View.inflate(activity, com.ixsalia.rhodolite.R.layout.pos_activity_selected_footer, null);
        mPendingFooter.setClickable(true);
        mPendingFooter.findViewById(com.ixsalia.rhodolite.R.id.pending_order_button).setOnClickListener(v->{
            TrackViewHelper.trackViewOnClick(v);
            mListener.onPendingOrderClick(mPosActivityProductBeanList);
        });
        mAddDishFooter = View.inflate(activity, com.ixsalia.rhodolite.R.layout.pos_activity_add_dish_footer, null);
        ((LinearLayout) mAddDishFooter.findViewById(com.ixsalia.rhodolite.R.id.ll_add_dish_cancel)).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            orderDataListener.resetPayDetail();
        });
        mCompleteLayout = (LinearLayout) mAddDishFooter.findViewById(com.ixsalia.rhodolite.R.id.ll_add_dish_complete);
        mCompleteLayout.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            mListener.onPendingOrderClick(mPosActivityProductBeanList);
        });
        mSymbol_Money = RootApplication.getCachedToken();
        // One listener instance is shared by SelectedAttributeDialog and ProductEditDialog, so
        // both dialogs confirm, dismiss and edit through the same code.
        ProductAttributeDialog.AttributeDialogListener dialogListener = new ProductAttributeDialog.AttributeDialogListener() {
            @Override
            public void onDismissed() {
                // deleteSelectedProduct removes the row currently checked in the ListView, so this
                // depends on the edited row still being checked.
                deleteSelectedProduct();
            }

            @Override
            public void onEditModeChanged(boolean isProductConfirm) {
                listener.setItemButtonEnabled(true);
            }

            @Override
            public void onProductChanged(PosActivityProductEntity product) {
                listener.onProductEdit(product);
            }

            @Override
            public void onConfirmed(View selectItemView, PosActivityProductEntity product,  double originalQuantity, double originalAmountAll) {
                // Removing before adding keeps the gift rows from doubling. Rows that are
                // themselves buy-gifts, or that use member price, get no gift rows.
                if (product.isBuyGiftProduct() && !product.isFormBuyProductGift()&&!product.isUseMemberPrice()) {
                    removeBuyProductGifts(product);
                    addBuyGiftProducts(product);
                }
                if (hasGiftAndDiscountInfo(product.getPosActivityProductPromotionEntity())){
                    long promotionID = product.getPosActivityProductPromotionEntity().getPromotionID();
                    // The group leaves out this product's ID, so its quantity is added by hand
                    // with getSumSalesVolumes. For example, a group of 4 plus this product's 2
                    // checks the tiers against 6.
                    HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = groupByPromotion(null, product.ID, product.getPosActivityProductPromotionEntity());
                    if (hashMapFullGoldSelectedQuantity.containsKey(promotionID)) {
                        PromotionGroup group = hashMapFullGoldSelectedQuantity.get(promotionID);
                        applyBundleDiscountByQuantity(group.getProductIds(), group.getQuantity() + product.getSumSalesVolumes(), product.getPosActivityProductPromotionEntity());
                    }
                }
                // 更新套餐内商品数量
                if(product.isMealSet()){
                    // Child rows directly follow the meal-set parent. The loop updates them until
                    // it meets the first row that is not a meal-set child.
                    int mealsetIndex = mPosActivityProductBeanList.lastIndexOf(product);
                    if(mealsetIndex >= 0){
                        for (int i = mealsetIndex + 1; i < getCount(); ++i) {
                            PosActivityProductEntity productBean = getItem(i);
                            if (productBean.isProductOfMealSet()) {
                                productBean.setSalesVolumes(product.getSalesVolumes());
                            } else {
                                break;
                            }
                        }
                    }
                    // The children changed too, so the whole list is redrawn rather than only the
                    // edited row.
                    notifyDataSetChanged();
                } else {
                    bindItemView(selectItemView, product);
                }
                refreshOrder();
            }
        };
        menuHelper = new SelectedAttributeDialog(mActivity, dialogListener);
        selectDialog = new ProductEditDialog(activity, dialogListener, menuHelper.getAttributes2());
        // On dismiss the second screen gets the current list, because edits may have changed rows
        // without going through notifyDataSetChanged.
        selectDialog.setOnDismissListener(dialog -> {
            if (dualScreen != null) {
                dualScreen.setProductList(mPosActivityProductBeanList);
            }
            mListener.setItemButtonEnabled(false);
        });

        View headView = View.inflate(mActivity, com.ixsalia.db.R.layout.listview_headview_10500, null);
        headView.setClickable(true);
        mListView.addHeaderView(headView);
        mListView.setAdapter(this);
        // Single-choice mode makes the checked row the target of deleteSelectedProduct,
        // editQuantityAt and getCheckedPosition.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent,v,position);
                // parent.getItemAtPosition takes the header into account. The header and footers
                // have no data item, so clicking them gives null.
                PosActivityProductEntity item = (PosActivityProductEntity) parent.getItemAtPosition(position);
                if(item == null){
                    ToastUtil.log("点击选中的商品时，是空白。这里不会进来");
                } else if (item.isGiftProduct()) {
                    ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_gift_product_no_operable);
                } else if (item.isProductOfMealSet()) {
                    ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_mealset_product_no_operable);
                } else if(item.isFromPendingOrder()){
                    ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_hold_edit_tip);
                }else {
                    selectDialog.showForEdit(v, item, editSelectPendingProduct);
                    // The held-order flag set by selectProduct applies to one dialog opening only.
                    editSelectPendingProduct = false;
                }
            }
        });
    }

    public void setFooterWithPending(boolean pending) {
        footerWithPending = pending;
    }

    public void setIsVip(boolean isVip) {
        mIsVip = isVip;
    }

    public void setMemberPriceEnabled(boolean enabled) {
        memberPriceEnabled = enabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }


    /**
     * Drops the order-level promotion, its label text and any order-gift row, then redraws.
     * onProductListChanged gets a null product, so no buy-gift rows are rebuilt here.
     */
    public void clearPromotion(boolean showPayMethod) {
        promotionList = null;
        promotion = null;
        clearPromotionInfo();
        removeOrderGift();

        if (mPosActivityProductBeanList.size() > 0) {
            onProductListChanged(false, null);
        }
        // The hardware customer display is updated only when showPayMethod is true, because
        // updateTotalViews needs both flags true.
        calculateOrderPrice(true, showPayMethod);
    }

    /**
     * Keeps at most one footer: each branch adds a footer only when the footer count is zero. In
     * pending mode the add-dish footer needs rows and mIsVip. Once it is removed, pending mode is
     * switched off, so the next call handles the pending footer instead.
     */
    private void updateFooters() {
        if (isFooterWithPending()) {
            if (getCount() > 0 && mIsVip) {
                if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(mAddDishFooter);
                }
            } else {
                if (mListView.getFooterViewsCount() > 0) {
                    mListView.removeFooterView(mAddDishFooter);
                    setFooterWithPending(false);
                }
            }
        } else {
            if (getCount() > 0 ) {
                if (showAddFooter && mIsVip) {
                    if (mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(mPendingFooter);
                    }
                } else {
                    if ( mListView.getFooterViewsCount() > 0) {
                        mListView.removeFooterView(mPendingFooter);
                    }
                }
            } else {
                if (mListView.getFooterViewsCount() > 0) {
                    mListView.removeFooterView(mPendingFooter);
                }
            }
        }
    }

    /**
     * The head is the dialog that was just dismissed, so it is removed first. The next one, if
     * any, is then shown; otherwise the queue is marked idle.
     */
    private void showNextDialog() {
        if (dialogQueue.size() > 0) {
            dialogQueue.remove(0);
            if (dialogQueue.size() > 0) {
                dialogQueue.get(0).show();
            } else {
                queueIdle = true;
            }
        }
    }

    /**
     * The queue has to advance before dialogShowing is checked, so onOrderChanged fires only after
     * the last queued choice is made.
     */
    private void onDialogDismissed() {
        showNextDialog();
        if (dialogQueue.size() == 0) {
            dialogShowing = false;
        }
        if (mPosActivityProductBeanList.size() > 0 && editable && !dialogShowing) {
            mListener.onOrderChanged();
        }
    }

    /**
     * Applies per-product promotions again to every row, usually after the member or price
     * settings change. It then drops the order-level promotion, checks the last valid row again
     * and works out the totals.
     */
    public void applyProductPromotions(PromotionPresenter presenter, boolean showPayMethod){
        // Member price can apply only when both the member-price and promotion switches are on.
        boolean isPromotionEnabled = memberPriceEnabled && promotionEnabled;
        HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = null;
        HashMap<Long, PosActivityProductPromotionEntity> tempPosActivityProductPromotionEntityHashMap = new HashMap<>();
        // Loops over a clone because removeBuyProductGifts and addBuyGiftProducts add and remove
        // rows in the live list during the loop.
        for (PosActivityProductEntity product : (ArrayList<PosActivityProductEntity>) mPosActivityProductBeanList.clone()) {
            boolean purchaseAmountOfMember = false;
            if (!product.isGiftProduct()) {
                // 本次新读取的商品优惠
                boolean check=false;
                // Return rows with negative quantities, and every row when mIsVip is false, keep
                // the promotion entity they already have.
                if (mIsVip && product.getSalesVolumes() > 0) {
                    PosActivityProductPromotionEntity entity;
                    // The cache gives duplicate rows of the same product one shared promotion
                    // entity. Only the first lookup sets check, so a choice dialog opens once per
                    // product ID.
                    if(tempPosActivityProductPromotionEntityHashMap.containsKey(product.getID())){
                        entity=tempPosActivityProductPromotionEntityHashMap.get(product.getID());
                    }else{
                        entity = presenter.getProductPromotion(product.getID(),getVip());
                        tempPosActivityProductPromotionEntityHashMap.put(product.getID(),entity);
                        check=true;
                    }
                    product.setPosActivityProductPromotionEntity(entity);
                    removeBuyProductGifts(product);
                }
                // A row uses member price when it already did, or when its member price differs
                // from its sale price. Otherwise member price is switched off for the row.
                if (isPromotionEnabled && (product.isUseMemberPrice() || (product.getMemberPrice() != product.getSalesPrice()))) {
                    purchaseAmountOfMember = true;
                }
                product.setUseMemberPrice(purchaseAmountOfMember);
                product.calculationValueAmount();
                if (purchaseAmountOfMember){
                    PosActivityProductPromotionEntity entity = product.getPosActivityProductPromotionEntity();
                    // Member price replaces product promotions, so the promotion's discount flags
                    // are cleared while the entity stays attached to the row.
                    if (entity != null) {
                        entity.setProductPromotion(false);
                        entity.setDiscountPriceProduct(false);
                        entity.setDiscountProduct(false);
                    }
                }

                if (!product.isUseMemberPrice()) {
                    boolean hasMultiPromotion = product.hasMultiProductPromotion();
                    if (hasMultiPromotion) {
                        if(check){
                            showPromotionChoiceDialog(product, false);
                        }
                    } else {
                        // Built once from the state of the whole list and reused for later rows.
                        // With productID 0, the ignoredPromotion argument never adds an extra ID.
                        if (hashMapFullGoldSelectedQuantity == null) {
                            hashMapFullGoldSelectedQuantity = groupByPromotion(null, 0L, product.getPosActivityProductPromotionEntity());
                        }
                        if (hashMapFullGoldSelectedQuantity != null && hasGiftAndDiscountInfo(product.getPosActivityProductPromotionEntity())) {
                            long promotionID = product.getPosActivityProductPromotionEntity().getPromotionID();
                            if (hashMapFullGoldSelectedQuantity.containsKey(promotionID)) {
                                PromotionGroup group = hashMapFullGoldSelectedQuantity.get(promotionID);
                                applyBundleDiscountByQuantity(group.getProductIds(), group.getQuantity(), product.getPosActivityProductPromotionEntity());
                                // Removing the product after it has been handled means later rows
                                // in the same group recalculate only the IDs still left.
                                group.getProductIds().remove(product.ID);
                            }
                        }
                        product.calculationValueAmount();
                        //赠送商品处理
                        if (product.isBuyGiftProduct()) {
                            addBuyGiftProducts(product);
                        }
                    }
                }
            }
        }

        // Per-product promotions have just changed, so any order-level promotion and order gift
        // are dropped and must be chosen again.
        clearPromotion(false);
        restoreCheckedItem(false, 0);

        recalculateTotals();
        if (mPosActivityProductBeanList.size() > 0) {
            mListener.onOrderChanged();
        }
        calculateOrderPrice(showPayMethod, true);
    }

    /**
     * Rebuilds quantity, coupon, point and per-type totals, the promotionChanged flag and
     * giftAmount from scratch by walking every row. For example, two plain rows of type 7 with
     * quantities 2 and 1 and tax-exclusive amounts 20 and 10 leave 3 and 30 under key 7.
     */
    private void recalculateTotals() {
        totalQuantity = 0;
        extraCouponTotal = 0;
        memberPointAmount = 0;
        nonMemberPointAmount = 0;
        hashMapSelectedQuantityNumberBytypeID.clear();
        hashMapSelectedQuantityAmountBytypeID.clear();

        promotionChanged = false;
        boolean batch = mListener.isBatchMode();
        double giftDiscountTotal = 0;
        for (PosActivityProductEntity product : mPosActivityProductBeanList) {
            double selectedQuantity = product.getSalesVolumes();
            long typeID = product.getTypeID();
            if (batch && typeID == 500000L) {
                typeID = StringUtil.parseLong(today);
            }

            // Negative-quantity rows are left out of quantity, point and coupon totals. In the
            // type maps they still create a key whose values stay unchanged.
            if (selectedQuantity >= 0) {
                if(product.isPartInMemberPoint()){
                    memberPointAmount += product.getAmountContainTaxOfAddPrice();
                } else {
                    nonMemberPointAmount += product.getAmountContainTaxOfAddPrice();
                }
                totalQuantity += selectedQuantity;

                boolean calculateExtraCoupon = mIsVip;

                if (!product.isGiftProduct() && calculateExtraCoupon) {
                    String spareField1 = product.getsSpareField1();
                    double cExtraCoupon = 0;
                    if (!TextUtils.isEmpty(spareField1)) {
                        try {
                            JSONObject jsonObject = new JSONObject(spareField1);
                            // A missing extraCoupon key counts as 0; invalid JSON is logged and
                            // also counts as 0.
                            cExtraCoupon = jsonObject.optDouble("extraCoupon", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    extraCouponTotal += cExtraCoupon * product.getSalesVolumes();
                }
            }

            double typeNumber = 0.0;
            double typeAmount = 0.0;
            if (hashMapSelectedQuantityAmountBytypeID.containsKey(typeID)) {
                typeAmount = hashMapSelectedQuantityAmountBytypeID.get(typeID);
            }
            if (hashMapSelectedQuantityNumberBytypeID.containsKey(typeID)) {
                typeNumber = hashMapSelectedQuantityNumberBytypeID.get(typeID);
            }

            double joinProductGiftSalesVolume = product.getJoinProductGiftSalesVolume();
            // Only plain rows go into the type maps. Buy-gift rows and discount rows go to
            // giftAmount instead, and any other row affects neither.
            boolean handle1 = !product.isProductPromotion() && !product.isGiftProduct() && !product.isUseMemberPrice() && joinProductGiftSalesVolume == 0;

            if (handle1) {
                if (selectedQuantity >= 0) {
                    typeAmount = ToastUtil.add(typeAmount, product.getAmountOfNoTax());
                    typeNumber = ToastUtil.add(typeNumber, product.getSalesVolumes());
                    if (product.getSumSalesVolumes() - joinProductGiftSalesVolume != 0) {
                        promotionChanged = true;
                    }
                }
                hashMapSelectedQuantityNumberBytypeID.put(typeID, typeNumber);
                hashMapSelectedQuantityAmountBytypeID.put(typeID, typeAmount);
            } else if (product.isFormBuyProductGift() || product.isDiscountOrDiscountPriceProduct()) {
                giftDiscountTotal += calculateGiftDiscount(product);
            }
        }
        giftAmount = giftDiscountTotal;
    }

    /**
     * For a discount row: tax-exclusive unit price times quantity, minus the rounded tax-exclusive
     * amount. For example, 10 × 3 − 24 = 6. For a gift row: the tax-exclusive difference between
     * price and old sale price, times quantity. Any other row gives 0.
     */
    private double calculateGiftDiscount(PosActivityProductEntity product) {
        double giftDiscount;
        if (product.isDiscountOrDiscountPriceProduct()) {
            giftDiscount = product.getValueRemoveTax(product.getPrice()) * product.getSalesVolumes()
                    - ToastUtil.round(product.getAmountOfNoTax());
            logger.log(product.getName() + ": 特价、折扣 商品优惠金额：" + giftDiscount);
        } else if (product.isGiftProduct()) {
            giftDiscount = product.getValueRemoveTax(product.getPrice() - product.getOldSalesPrice()) * product.getSalesVolumes();
            logger.log(product.getName() + ": 赠送 商品优惠金额：" + giftDiscount);
        } else {
            giftDiscount = 0;
        }
        return giftDiscount;
    }

    /**
     * Works with the tax-exclusive promotion total from calculateOrderPrice. For an order-gift
     * promotion that was just selected, it also builds gift candidates and opens a picker. It then
     * fills or clears the promotion label text and returns the amount after a format-and-parse
     * round trip.
     */
    private double applyOrderPromotion(double payAmount) {
        //满减优惠金额
        double  deductAmount = promotion.getDeductAmount();
        if (4 == promotion.getPromotionType() && promotionSelected) {
            //满赠活动处理
            GiftProductConfig giftProductConfig = promotion.getGiftProduct();
            if (giftProductConfig != null){
                long[] productIds = giftProductConfig.getProductIds();
                if (productIds != null && productIds.length > 0){
                    //当前赠送商品的数量
                    double giftNum = giftProductConfig.getGiftNum();
                    //满赠活动中的商品
                    List<ProductEntity> products = new ProductDao(mActivity).queryProducts(productIds);
                    if (products != null && !products.isEmpty()){
                        GiftAndDiscountProductInfoEntity.Builder builder = new GiftAndDiscountProductInfoEntity.Builder();
                        builder.setGiftNum(giftNum);
                        builder.setGiftTotalNum(promotion.getGiftProductTotalNum());
                        GiftAndDiscountProductInfoEntity entity = builder.build();

                        ArrayList<GiftAndDiscountProductInfoEntity> infoEntities = new ArrayList<>();
                        infoEntities.add(entity);
                        PosActivityProductPromotionEntity.Builder builder1 = new PosActivityProductPromotionEntity.Builder();
                        builder1.setGiftAndDiscountProductInfoList(infoEntities);
                        builder1.setGiftProduct(true);
                        builder1.setProductPromotion(true);
                        builder1.setPromotionID(promotion.getID());
                        builder1.setOrderGift(true);
                        PosActivityProductPromotionEntity promotionEntity = builder1.build();

                        List<PosActivityProductEntity> productEntities = new ArrayList<>();
                        for (ProductEntity temporaryGiftProduct: products) {
                            // Each candidate is priced at the promotion's add amount spread over
                            // giftNum units. For example, an add amount of 10 with giftNum 2 gives
                            // 5 per unit.
                            double promotionPrice = promotion.getAddAmount() / giftNum;
                            double price = temporaryGiftProduct.getPrice();//原始商品价格
                            // The product's price is swapped to the gift unit price before the row
                            // is built, then the row's own price is set back to the original. The
                            // row keeps the original price, and setGiftPrice records the gift
                            // price.
                            temporaryGiftProduct.setPrice(promotionPrice);
                            PosActivityProductEntity tempGiftProduct = new PosActivityProductEntity(temporaryGiftProduct, attributeSetting);
                            temporaryGiftProduct.setMemberPrice(promotionPrice);
                            tempGiftProduct.setPrice(price);
                            //设置税
                            loadTaxList(tempGiftProduct, false);
                            tempGiftProduct.setSalesVolumes(giftNum);
                            //设置尺码颜色
                            tempGiftProduct.setClothesSizeInfo(temporaryGiftProduct.getClothesSizeInfo());
                            tempGiftProduct.setGiftPrice(promotionPrice);
                            tempGiftProduct.setPosActivityProductPromotionEntity(promotionEntity);
                            tempGiftProduct.calculationValueAmount();
                            productEntities.add(tempGiftProduct);
                        }
                        // Picking a gift first removes any existing order-gift row, so there is
                        // never more than one. calculateOrderPrice sets discountNoTax to zero, so
                        // the gift's discount must be added after it.
                        giftDialog = new ItemSelectDialog<PosActivityProductEntity>(mActivity, productEntities, (dialog, which, gift) -> {
                            removeOrderGift();
                            mPosActivityProductBeanList.add(gift);
                            restoreCheckedItem(false, 0);
                            onProductListChanged(true, gift);
                            calculateOrderPrice(true,true);
                            discountNoTax += calculateGiftDiscount(gift);
                        });
                        giftDialog.setCanceledOnTouchOutside(false);
                        giftDialog.show();
                    }
                }
            }
        }

        // Label text is set when either the tax-exclusive promotion amount or the promotion's
        // deduct amount is positive; otherwise both label fields are cleared.
        if ((payAmount > 0) || (deductAmount > 0)) {
            //有优惠
            String promotion = mSymbol_Money + ToastUtil.formatMoney(mActivity, payAmount, true);
            payAmount = ToastUtil.parseDouble(ToastUtil.formatNumber(payAmount, true, false));
            promotionInfo = ToastUtil.toDisplayText(promotion).toString();
            promotionName = this.promotion.getName();
        } else {
            //没有优惠
            clearPromotionInfo();
        }
        return payAmount;
    }

    private void clearPromotionInfo() {
        promotionInfo    = "";
        promotionName = "";
    }

    /**
     * Loads tax rules only when the tax resource flag is on, and never for rows from a held order,
     * which keep the tax list they came with. Each call opens and closes its own TaxDao.
     */
    private void loadTaxList(PosActivityProductEntity product, boolean reCalculation) {
        if (mActivity.getResources().getBoolean(com.ixsalia.db.R.bool.is_taxOpen)
                && !product.isFromPendingOrder()) {
            TaxDao taxModel = new TaxDao(mActivity);
            product.setTaxList(taxModel.getTaxList(product.ID, null));
            taxModel.close();
            if (reCalculation) {
                product.calculationValueAmount();
            }
        }
    }


    private void applyTax(PosActivityProductEntity product) {
        loadTaxList(product, true);
    }

    // 减去赠品对应原商品的参与买赠数量
    private void reduceJoinGiftSalesVolume(PosActivityProductEntity gift) {
        double joinProductGiftSalesVolume = gift.getJoinProductGiftSalesVolume();
        for (PosActivityProductEntity product : mPosActivityProductBeanList) {
            if (product.ID == gift.ID) {
                product.setJoinProductGiftSalesVolume(new StringBuilder(ToastUtil.buildString(product.getJoinProductGiftSalesVolume() - joinProductGiftSalesVolume)));
                break;
            }
        }
    }

    /**
     * Removes every buy-gift row that shares this product's ID while any gift rows exist. Each
     * removal first takes that gift's join volume off the buying row. The inner index steps back
     * after a removal so the next row is not skipped.
     */
    private void removeBuyProductGifts(PosActivityProductEntity product) {
        for (int i = 0; i < mGiftPosActivityProductBeanList.size(); i++) {
            for (int j = 0; j < mPosActivityProductBeanList.size(); j++) {
                PosActivityProductEntity existProduct = mPosActivityProductBeanList.get(j);
                // Needed because removals in the inner loop shrink the gift list under the outer
                // index.
                if (i < mGiftPosActivityProductBeanList.size()) {
                    PosActivityProductEntity giftProduct = mGiftPosActivityProductBeanList.get(i);
                    if (product.getID() == existProduct.getID() && giftProduct.isFormBuyProductGift()
                            && existProduct.isFormBuyProductGift()) {
                        reduceJoinGiftSalesVolume(existProduct);
                        mPosActivityProductBeanList.remove(j);
                        j--;
                        mGiftPosActivityProductBeanList.remove(existProduct);
                    }
                }
            }
        }
    }


    @NotNull
    private HashSet<Long> singleIdSet(long id) {
        HashSet<Long> productIDSetForSinglePromotion = new HashSet<>();
        productIDSetForSinglePromotion.add(id);
        return productIDSetForSinglePromotion;
    }

    /**
     * Same as groupByPromotionWithMatch, but a product is grouped only under the promotion it
     * currently has selected.
     */
    private HashMap<Long, PromotionGroup> groupByPromotion(PromotionPresenter presenter, long productID, PosActivityProductPromotionEntity ignoredPromotion) {
        return groupByPromotionWithMatch(presenter, productID, ignoredPromotion, false);
    }

     /**
     * @param presenter 为null时使用商品自身的优惠信息
     * @param productID 需要忽略的商品ID
     * @return 返回promotionId为key的分组
     */
    private HashMap<Long, PromotionGroup> groupByPromotionWithMatch(PromotionPresenter presenter, long productID, PosActivityProductPromotionEntity ignoredPromotion, boolean matchFirstProductPromotion) {
        //记录过的商品
        Set<Long> foundProductSet = new HashSet<>();

        HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = new HashMap<>();
        for (PosActivityProductEntity product : (ArrayList<PosActivityProductEntity>) mPosActivityProductBeanList.clone()) {
            if ((!product.isGiftProduct()) && (productID != product.ID) && (product.getSalesVolumes() > 0)) {
                // Only the first row of a product ID is counted, because a product's rows share
                // selected-quantity text and counting it twice would double it.
                if (!foundProductSet.add(product.ID)) {
                    continue;
                }
                Pair<Double, Long> match;
                if (presenter == null) {
                    match = matchPromotion(ToastUtil.parseDouble(product.getSelectedSalesVolumes().toString()), product.getPosActivityProductPromotionEntity(), matchFirstProductPromotion);
                } else {
                    PosActivityProductPromotionEntity promotionEntity = presenter.getProductPromotion(product.getID(), getVip());
                    match = matchPromotion(ToastUtil.parseDouble(product.getSelectedSalesVolumes().toString()), promotionEntity, matchFirstProductPromotion);
                }
                // Rows without bundle tiers match with quantity 0 and are left out, as are rows
                // whose selected quantity parses to 0.
                if (match.first > 0) {
                    if (hashMapFullGoldSelectedQuantity.containsKey(match.second)) {
                        PromotionGroup promotionGroup = hashMapFullGoldSelectedQuantity.get(match.second);
                        promotionGroup.addProductId(product.ID);
                        promotionGroup.setQuantity(promotionGroup.getQuantity() + match.first);
                    } else {
                        PromotionGroup promotionGroup = new PromotionGroup();
                        promotionGroup.setPromotionId(match.second);
                        promotionGroup.addProductId(product.ID);
                        promotionGroup.setQuantity(match.first);
                        hashMapFullGoldSelectedQuantity.put(match.second, promotionGroup);
                    }
                }
            }
        }

        // The excluded product is added to the group for its own promotion so it gets the new
        // discount. A product with no bundle match lands under key 0.
        if ((productID > 0) && (ignoredPromotion != null) && (ignoredPromotion.getGiftAndDiscountProductInfoEntityArrayList() != null)) {
            Pair<Double, Long> ignoredProductMatch = matchPromotion(0.0, ignoredPromotion, matchFirstProductPromotion);

            if (hashMapFullGoldSelectedQuantity.containsKey(ignoredProductMatch.second)) {
                hashMapFullGoldSelectedQuantity.get(ignoredProductMatch.second).addProductId(productID);
            } else {
                PromotionGroup promotionGroup = new PromotionGroup();
                promotionGroup.setPromotionId(ignoredProductMatch.second);
                promotionGroup.addProductId(productID);
                hashMapFullGoldSelectedQuantity.put(ignoredProductMatch.second, promotionGroup);
            }
        }
        return hashMapFullGoldSelectedQuantity;
    }

    // 找到带捆绑折扣的活动，返回(数量, 活动ID)
    private Pair<Double, Long> matchPromotion(double quantity, PosActivityProductPromotionEntity promotionEntity, boolean matchFirstProductPromotion) {
        Long emptyPromotionID = 0L;
        Double emptyQuantity = 0.0;
        if (promotionEntity == null) {
            return Pair.create(emptyQuantity, emptyPromotionID);
        }
        ArrayList<GiftAndDiscountProductInfoEntity> infoList = promotionEntity.getGiftAndDiscountProductInfoEntityArrayList();
        if (infoList == null) {
            return Pair.create(emptyQuantity, emptyPromotionID);
        }
        for (GiftAndDiscountProductInfoEntity info : infoList) {
            ArrayList<BundleDiscountEntity> bundleDiscountEntities = info.getBundleDiscountEntities();
            if (bundleDiscountEntities != null && !bundleDiscountEntities.isEmpty()
                    && (matchFirstProductPromotion || promotionEntity.getPromotionID() == info.getPromotionID())
                    && !promotionEntity.isHasIgnorePromotion()) {
                return Pair.create(quantity, info.getPromotionID());
            }
        }
        return Pair.create(emptyQuantity, emptyPromotionID);
    }

    // 按数量选出捆绑折扣，折扣有变化时刷新同组商品
    private void applyBundleDiscountByQuantity(HashSet<Long> productIds, double quantity, PosActivityProductPromotionEntity promotionEntity) {
        if (promotionEntity == null) {
            return;
        }
        ArrayList<GiftAndDiscountProductInfoEntity> infoList = promotionEntity.getGiftAndDiscountProductInfoEntityArrayList();
        if (infoList == null) {
            return;
        }
        for (GiftAndDiscountProductInfoEntity info : infoList) {
            ArrayList<BundleDiscountEntity> bundleDiscountEntities = info.getBundleDiscountEntities();
            if (bundleDiscountEntities != null && !bundleDiscountEntities.isEmpty()
                    && promotionEntity.getPromotionID() == info.getPromotionID() && !promotionEntity.isHasIgnorePromotion()) {
                Collections.sort(bundleDiscountEntities);
                for (BundleDiscountEntity bundleDiscount : bundleDiscountEntities) {
                    // For example, with quantity 4 and a 5-unit tier placed before a 3-unit tier,
                    // the 5-unit tier is skipped and the 3-unit discount is applied.
                    if (bundleDiscount.getQuantity() <= quantity) {
                        if (info.getPromotionDiscount() == bundleDiscount.getDiscount()) {
                            break;
                        }
                        info.setPromotionDiscount(bundleDiscount.getDiscount());
                        if (productIds.isEmpty()) {
                            break;
                        }
                        applyBundleDiscount(productIds, promotionEntity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the shared promotion entity to every row whose ID is in the set, including repeated
     * rows of the same product. Each of them is recalculated even when the entity was already
     * equal.
     */
    private void applyBundleDiscount(HashSet<Long> productIds, PosActivityProductPromotionEntity promotionEntity) {
        for (PosActivityProductEntity product : mPosActivityProductBeanList) {
            if (productIds.contains(product.getID())) {
                if (!CompareUtil.isEqual(promotionEntity, product.getPosActivityProductPromotionEntity())) {
                    product.setPosActivityProductPromotionEntity(promotionEntity);
                }
                product.calculationValueAmount();
            }
        }
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * The first flag is combined with the second: the hardware total display is written only when
     * both are true. The labels, the second screen and onTotalsChanged update every time.
     */
    private void updateTotalViews(boolean doResetItemSelect, boolean showPayMethod){
        String s = this.mSymbol_Money + ToastUtil.formatMoney(mActivity,actualDiscount,true);
        if(mIsVip){
            totalView.setText(s);
        } else {
            totalView.setText(ToastUtil.toDisplayText(s));
        }
        String qty = ToastUtil.formatQuantity(totalQuantity);
        String info = String.format(mActivity.getString(com.ixsalia.rhodolite.R.string.total_qty_info),
                qty);
        if (!StringUtil.isEmpty(promotionName) && !StringUtil.isEmpty(promotionInfo)) {
            //有活动
            String content = String.format(mActivity.getString(com.ixsalia.rhodolite.R.string.total_promotion_info),
                    promotionName, promotionInfo);
            // The promotion line goes under the quantity line, split by a carriage-return line
            // feed.
            detailView.setText(info + "\r\n" + content);
        } else {
            detailView.setText(info);
        }
        if (doResetItemSelect && showPayMethod) {
            DisplayHardware.getTotalDisplay().show(ToastUtil.amountToString(actualDiscount));
        }

        if (dualScreen != null) {
            dualScreen.setTotalAmount(actualDiscount);
            dualScreen.setTotalInfo(info);
        }
        mListener.onTotalsChanged();
    }

    /**
     * A null view cannot be rebound directly, so the whole list is redrawn instead. Rows from held
     * orders and meal-set children are shown disabled.
     */
    private void bindItemView(View convertView, PosActivityProductEntity productBean){
        if (convertView == null){
            notifyDataSetChanged();
        }else{
            convertView.setEnabled(!productBean.isFromPendingOrder() && !productBean.isProductOfMealSet());

            SelectedProductAdapter.ItemHolder itemHolder = (SelectedProductAdapter.ItemHolder) convertView.getTag();

            itemHolder.barcodeView.setVisibility(showBarcode ? View.VISIBLE : View.GONE);
            itemHolder.barcodeView.setText(productBean.barcode);
            itemHolder.nameView.setText(productBean.nameOfListShow);
            itemHolder.lackView.setVisibility(!productBean.isProductStockSufficient() ? View.VISIBLE : View.GONE);

            PosActivityProductPromotionEntity promotionEntity = productBean.getPosActivityProductPromotionEntity();
            if (promotionEntity == null) {
                itemHolder.promotionView.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.promotionView.setVisibility(View.VISIBLE);
                // Label priority is discount, then discount price, then gift. Any other promotion
                // hides the label with INVISIBLE, so the row layout keeps its space.
                if (promotionEntity.isDiscountProduct()) {
                    itemHolder.promotionView.setText(com.ixsalia.db.R.string.pos_promotion_info_discount);
                } else if (promotionEntity.isDiscountPriceProduct()) {
                    itemHolder.promotionView.setText(com.ixsalia.db.R.string.pos_promotion_info_discount_price);
                } else if (promotionEntity.isGiftProduct()) {
                    itemHolder.promotionView.setText(com.ixsalia.db.R.string.pos_promotion_info_gift);
                } else {
                    itemHolder.promotionView.setVisibility(View.INVISIBLE);
                }
            }

            StringBuilder productAttributeName = productBean.getAttributeRuleNames();
            if (productAttributeName.length() == 0) {
                itemHolder.attributeView.setVisibility(View.GONE);
            } else {
                itemHolder.attributeView.setVisibility(View.VISIBLE);
                itemHolder.attributeView.setText(productAttributeName);
            }

            // If the quantity text cannot be parsed, the row shows x0.0 instead of failing.
            double quantityDouble;
            try {
                quantityDouble = Double.valueOf(productBean.getSalesVolumesString());
            } catch (Exception e) {
                e.printStackTrace();
                quantityDouble = 0;
            }
            if(mIsVip){
                itemHolder.amountView.setText(productBean.getAmountString());
            }else {
                itemHolder.amountView.setText(ToastUtil.toDisplayText(productBean.getAmountString()));
            }

            // A return row with quantity -2 shows x2.0 and the retreat text in place of its
            // amount.
            if (quantityDouble < 0) {
                // 销量为负数时显示正数，并显示退菜
                quantityDouble = -quantityDouble;
                itemHolder.amountView.setText(mActivity.getString(com.ixsalia.vip.R.string.pos_retreat_food));
            }
            String quantityString = "x" + quantityDouble;
            itemHolder.quantityView.setText(quantityString);

            //显示尺码内容
            ClothesSizeInfo info = productBean.getClothesSizeInfo();
            // For products with colour and size info, the name becomes HTML with those values
            // escaped by htmlEncode. Rows with ID 0 keep the plain name.
            if (info != null && productBean.ID != 0) {
                String info1 = "(" + TextUtils.htmlEncode(String.valueOf(info.getColor().getName())) + "/"
                        + TextUtils.htmlEncode(String.valueOf(info.getSize().getName())) + ")";
                final String name1 = "<html>\n" +
                        "<font  color=\"#3D3D3D\">"+TextUtils.htmlEncode(String.valueOf(productBean.nameOfListShow))+"</font>\n" +
                        "<font  color=\"#DF554A\"><small><small>"+info1+"<small><small></font>\n" +
                        "</html>\n";
                itemHolder.nameView.setText(Html.fromHtml(name1));
            }
        }
    }

    /**
     * Set by selectProduct and read only once by the next row click that opens the edit dialog.
     */
    private boolean editSelectPendingProduct;//是否是修改挂单状态

    /**
     * The position is an index into the row list. Adding 1 skips the header, and the click opens
     * the edit dialog for that row.
     */
    public void selectProduct(int position, boolean isSelectPendingOrderState) {
        editSelectPendingProduct = isSelectPendingOrderState;
        selectDialog.resetInput();
        mListView.performItemClick(null, position + 1, 0L);
    }


    /**
     * Clicks the row first, so the edit dialog opens either way. Without permission 90027 it shows
     * a toast and leaves the quantity field unfocused.
     */
    public void editQuantityAt(int position) {
        mListView.performItemClick(null, position + 1, 0L);
        PermissionChecker permissionChecker = new PermissionChecker(RootApplication.getInstance());
        boolean isChangeNumber = permissionChecker.hasPermission(90027);
        permissionChecker.close();
        if (!isChangeNumber) {
            ToastUtil.showToast(com.ixsalia.db.R.string.pos_no_permission);
            return;
        }
        selectDialog.focusQty();
    }

    public void releaseDualScreen() {
        if(dualScreen != null){
            dualScreen.release();
        }
        dualScreen = null;
    }

    public void setPromotionList(List<PromotionEntity> promotionList){
        this.promotionList = promotionList;
    }

    public void setVip(VipEntity vip){
        this.vip = vip;
    }

    /**
     * Does nothing on an empty list. clearPromotion runs while rows still exist; the lists are
     * then emptied and totals worked out again down to zero.
     */
    void clearAll(boolean resetVipView) {
        if (getCount() > 0) {
            mListener.onClearAll();
            clearPromotion(resetVipView);
            mGiftPosActivityProductBeanList.clear();
            hashMapSelectedQuantityNumberBytypeID.clear();
            mPosActivityProductBeanList.clear();
            mPendingPosActivityProductBeanList.clear();
            clearPromotionInfo();
            recalculateTotals();
            calculateOrderPrice(true, resetVipView);
            onProductListChanged(false, null);
        }
    }

    /**
     * 将商品信息放入listview
     *
     * @param productDisplayInfo       商品对象
     * @param useDiscount 是否使用会员价
     */
    public void addProduct(ProductEntity productDisplayInfo, boolean useDiscount) {
        PosActivityProductEntity product = productDisplayInfo instanceof PosActivityProductEntity ? (PosActivityProductEntity) productDisplayInfo :
                new PosActivityProductEntity(productDisplayInfo, attributeSetting);
        if (useDiscount){
            //如果使用会员价的时候
            if (product.getSalesPrice() != product.getMemberPrice()){
                product.setUseMemberPrice(true);
                product.calculationValueAmount();

                PosActivityProductPromotionEntity entity = product.getPosActivityProductPromotionEntity();
                if (entity != null) {
                    entity.setProductPromotion(false);
                    entity.setDiscountPriceProduct(false);
                    entity.setDiscountProduct(false);
                }
            }
        }
        // Products that have a name go through mergeProduct and stop here if it folded them into
        // an existing row. Products without a name always get their own row, starting with their
        // own quantity as the selected count and 0 given away.
        if (hasName(productDisplayInfo)) {
            // The config setting is passed in as hasSameProductPromotion; when it is on,
            // same-product adds never change an existing row in place.
            if (mergeProduct(LQKConfiguration.getInstance().isAddSameProductSeparately(), productDisplayInfo, product)) return;
        } else {
            StringBuilder builder1 = new StringBuilder();
            StringBuilder builder2 = new StringBuilder();
            builder1.append(product.getSalesVolumes());
            builder2.append(0);
            product.setJoinProductGiftSalesVolume(builder2);
            product.setSelectedSalesVolumes(builder1);
        }
        applyTax(product);
        //商品添加到集合中去
        mPosActivityProductBeanList.add(product);

        restoreCheckedItem(false, 0);
        // Meal-set children are added directly after their parent, which the later child-row loops
        // depend on.
        if (productDisplayInfo instanceof MealSetEntity) {
            ArrayList<ProductEntity> productListOfMealSet = ((MealSetEntity) productDisplayInfo).getProductListOfMealSet();
            if (productListOfMealSet != null) {
                for (ProductEntity item: productListOfMealSet) {
                    PosActivityProductEntity temp = new PosActivityProductEntity(item, attributeSetting);
                    mPosActivityProductBeanList.add(temp);
                }
            }
        }
        onProductListChanged(true,product);
        // 批量加入时只在最后一件重新计算合计
        if (refreshOnAdd) {
            refreshOrder();
        }
    }

    /**
     * 批量加入商品（如载入挂单）前设为 false，最后一件之前设回 true，合计只计算一次
     */
    public void setRefreshOnAdd(boolean refreshOnAdd) {
        this.refreshOnAdd = refreshOnAdd;
    }

    /**
     * A product counts as nameless when its name equals the localized no-name text exactly.
     */
    private boolean hasName(ProductEntity product) {
        return !mActivity.getString(com.ixsalia.vip.R.string.pos_product_no_name).equals(product.getName());
    }

    /**
     * Looks for existing positive rows of the same product and returns true only when it has
     * folded the addition into one of them. For example, adding 1 of a non-weighed product that
     * already has a row of 2 (merging on) changes that row to 3, adds the amounts, refreshes and
     * returns true. On false, the incoming entity has been prepared to be added as its own row.
     */
    private boolean mergeProduct(boolean hasSameProductPromotion, ProductEntity temporaryProduct, PosActivityProductEntity product) {
        // 是否已找到同一商品
        boolean merged = false;
        // Plain ProductEntity additions count as one unit with no amount; a full entity brings its
        // own quantity and amount.
        double quantity = 1;
        PosActivityProductEntity selectPosActivityProductBean = null;
        double incomingAmount = 0;
        if (temporaryProduct instanceof  PosActivityProductEntity) {
            selectPosActivityProductBean = (PosActivityProductEntity) temporaryProduct;
            quantity = selectPosActivityProductBean.getSalesVolumes();
            incomingAmount = selectPosActivityProductBean.getAmount();
        }
        // Grouped with first-match mode, so a product is grouped under its first bundle promotion
        // even if another option is selected.
        HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = groupByPromotionWithMatch(null, product.ID, product.getPosActivityProductPromotionEntity(), true);
        for (PosActivityProductEntity tempProduct_Exist : mPosActivityProductBeanList) {
            double originalQuantity = quantity;
            if ((quantity > 0) && (tempProduct_Exist.ID == temporaryProduct.ID) && (tempProduct_Exist.getSalesVolumes() > 0)) {
                PosActivityProductPromotionEntity entity1 = tempProduct_Exist.getPosActivityProductPromotionEntity();
                // Rows marked as gifts are skipped, but they still set merged below. That later
                // keeps the choice dialog from opening.
                if (entity1 != null ? !entity1.isGiftProduct() : true){
                    StringBuilder temporarySelectedQuantityBuilder = tempProduct_Exist.getSelectedSalesVolumes();//已选销售数量
                    StringBuilder temporaryAddedCommodity = tempProduct_Exist.getJoinProductGiftSalesVolumes();
                    double selectedQuantity;
                    double mergedAmount;
                    // For weighed rows the quantities are added only when merging is off or the
                    // row is from a held order. Otherwise the selected count and, below, the row
                    // quantity become the incoming weight.
                    if (tempProduct_Exist.isWeightFlag()) {
                        if (hasSameProductPromotion || tempProduct_Exist.isFromPendingOrder()) {
                            selectedQuantity = ToastUtil.parseDouble(temporarySelectedQuantityBuilder.toString()) + quantity;
                        } else {
                            selectedQuantity = quantity;
                        }
                        mergedAmount = tempProduct_Exist.getAmount();
                    } else {
                        double mergedQuantity = tempProduct_Exist.getSalesVolumes() + quantity;
                        mergedAmount = ToastUtil.add(tempProduct_Exist.getAmount(), incomingAmount);
                        selectedQuantity = ToastUtil.parseDouble(temporarySelectedQuantityBuilder.toString()) + quantity;
                        if(hasGiftAndDiscountInfo(tempProduct_Exist.getPosActivityProductPromotionEntity())){
                            long promotionID = tempProduct_Exist.getPosActivityProductPromotionEntity().getPromotionID();
                            if (hashMapFullGoldSelectedQuantity.containsKey(promotionID)) {
                                PromotionGroup group = hashMapFullGoldSelectedQuantity.get(promotionID);
                                double value = group.getQuantity();
                                // The first matching row passes its new running selected total.
                                // Later rows pass their own selected text, which the first match
                                // may already have rewritten.
                                applyBundleDiscountByQuantity(group.getProductIds(), value + (merged ? ToastUtil.parseDouble(temporarySelectedQuantityBuilder.toString()) : selectedQuantity), entity1);
                            }
                        }
                        quantity = mergedQuantity;
                    }

                    // Only the first matching row updates the selected count. The incoming entity
                    // is then given that row's StringBuilders, so both rows share the same count
                    // text.
                    if (!merged) {
                        temporarySelectedQuantityBuilder.delete(0, temporarySelectedQuantityBuilder.length());
                        temporarySelectedQuantityBuilder.append(selectedQuantity);
                        tempProduct_Exist.setSelectedSalesVolumes(temporarySelectedQuantityBuilder);

                        if (selectPosActivityProductBean != null) {
                            selectPosActivityProductBean.setJoinProductGiftSalesVolume(temporaryAddedCommodity);
                            selectPosActivityProductBean.setSelectedSalesVolumes(temporarySelectedQuantityBuilder);
                            if (entity1 != null) {
                                // An ignored-promotion choice, or a discount-type promotion, on
                                // the existing row is copied to the incoming row. That way a new
                                // row of the same product keeps the same pricing.
                                if (entity1.isHasIgnorePromotion()){
                                    selectPosActivityProductBean.setPosActivityProductPromotionEntity(entity1);
                                }
                                if (entity1.isDiscountOrDiscountPriceProduct()) {
                                    //每次选择特价、折扣商品，刷新选择的优惠信息
                                    selectPosActivityProductBean.setPosActivityProductPromotionEntity(entity1);
                                    selectPosActivityProductBean.setReCalculationValueAmount(true);

                                    selectPosActivityProductBean.calculationValueAmount(tempProduct_Exist.isScaleCodeAmountProduct());
                                }
                            }
                        }

                    }

                    // The in-place merge and early return happen only when merging is on and the
                    // row is not from a held order. Held-order rows are never changed here.
                    if (!hasSameProductPromotion && !tempProduct_Exist.isFromPendingOrder()) {
                        tempProduct_Exist.setSalesVolumes(quantity);
                        tempProduct_Exist.setAmount(mergedAmount);
                        tempProduct_Exist.calculationValueAmount(tempProduct_Exist.isScaleCodeAmountProduct());
                        onProductListChanged(true, tempProduct_Exist);
                        refreshOrder();
                        return true;
                    }
                }
                merged = true;
            }
            // Resets quantity each time so one row's merged total is not carried into the next
            // matching row.
            quantity = originalQuantity;
        }

        if (selectPosActivityProductBean != null) {
            // Passing merged means a product that already has rows is not asked about its
            // promotion again.
            boolean promotionSelectStatus = showPromotionChoiceDialog(selectPosActivityProductBean, merged);
            // A null selected count means no existing row shared its builders, so this row is new
            // and sets up its own bundle discount and counters.
            if (selectPosActivityProductBean.getSelectedSalesVolumes() == null) {
                if (!promotionSelectStatus) {
                    if (hasGiftAndDiscountInfo(selectPosActivityProductBean.getPosActivityProductPromotionEntity())) {
                        long promotionID = selectPosActivityProductBean.getPosActivityProductPromotionEntity().getPromotionID();
                        if (hashMapFullGoldSelectedQuantity.containsKey(promotionID)) {
                            PromotionGroup group = hashMapFullGoldSelectedQuantity.get(promotionID);
                            group.getProductIds().remove(selectPosActivityProductBean.ID);
                            applyBundleDiscountByQuantity(group.getProductIds(), group.getQuantity() + quantity, selectPosActivityProductBean.getPosActivityProductPromotionEntity());
                        }
                    }
                    selectPosActivityProductBean.calculationValueAmount();
                }
                StringBuilder builder1 = new StringBuilder();
                StringBuilder builder2 = new StringBuilder();
                builder1.append(quantity);
                builder2.append(0);
                selectPosActivityProductBean.setJoinProductGiftSalesVolume(builder2);
                selectPosActivityProductBean.setSelectedSalesVolumes(builder1);
            }
        }

        return false;
    }

    // 商品有多个优惠方案时弹出选择框，返回是否弹出
    private boolean showPromotionChoiceDialog(PosActivityProductEntity selectedProduct, boolean hasSameProductPromotion) {
        PosActivityProductPromotionEntity entity = selectedProduct.getPosActivityProductPromotionEntity();
        if (entity != null && !entity.isHasIgnorePromotion() && !hasSameProductPromotion && !entity.isOnlyBuyGift() && !selectedProduct.isUseMemberPrice()) {
            ArrayList<GiftAndDiscountProductInfoEntity> infoList = entity.getGiftAndDiscountProductInfoEntityArrayList();
            if (infoList!=null&&infoList.size() > 1) {

                promotionDialog = new ItemSelectDialog<GiftAndDiscountProductInfoEntity>(mActivity, infoList, (dialog, which, giftAndDiscountProductInfoEntity) -> {
                    // For an option with bundle tiers, the selected promotion changes and the
                    // whole group is regrouped and re-priced. For other options, only this
                    // product's rows get the entity again after the flags are copied.
                    boolean needCalculatePromotion = giftAndDiscountProductInfoEntity.getBundleDiscountEntities() != null && !giftAndDiscountProductInfoEntity.getBundleDiscountEntities().isEmpty();
                    if (needCalculatePromotion) {
                        //更改促销类型
                        selectedProduct.getPosActivityProductPromotionEntity().setPromotionID(giftAndDiscountProductInfoEntity.getPromotionID());
                        selectedProduct.getPosActivityProductPromotionEntity().setDiscountProductInfoPosition(which);//设置选中的是哪一个位置

                        HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = groupByPromotion(null, selectedProduct.ID, selectedProduct.getPosActivityProductPromotionEntity());
                        if (hasGiftAndDiscountInfo(selectedProduct.getPosActivityProductPromotionEntity())) {
                            long promotionID = selectedProduct.getPosActivityProductPromotionEntity().getPromotionID();

                            if (hashMapFullGoldSelectedQuantity.containsKey(promotionID)) {
                                PromotionGroup group = hashMapFullGoldSelectedQuantity.get(promotionID);
                                refreshOrder();
                                double value = group.getQuantity();
                                applyBundleDiscountByQuantity(group.getProductIds(), value + ToastUtil.parseDouble(selectedProduct.getSelectedSalesVolumes()), selectedProduct.getPosActivityProductPromotionEntity());
                                group.getProductIds().remove(selectedProduct.ID);
                                applyBundleDiscount(group.getProductIds(), entity);
                            }
                        }
                    }
                    ToastUtil.showToast(giftAndDiscountProductInfoEntity.getPromotionName());
                    entity.setDiscountProduct(giftAndDiscountProductInfoEntity.isDiscountProduct());
                    entity.setDiscountPriceProduct(giftAndDiscountProductInfoEntity.isDiscountPriceProduct());
                    entity.setBuyGiftProduct(giftAndDiscountProductInfoEntity.isBuyGiftProduct());
                    entity.setDiscountProductInfoPosition(which);
                    entity.setPromotionID(giftAndDiscountProductInfoEntity.getPromotionID());
                    // Buy-gift options are not counted as product promotions; every other option
                    // is.
                    entity.setProductPromotion(!giftAndDiscountProductInfoEntity.isBuyGiftProduct());
                    selectedProduct.setReCalculationValueAmount(true);
                    selectedProduct.calculationValueAmount(selectedProduct.isScaleCodeAmountProduct());
                    if (!needCalculatePromotion) {
                        applyBundleDiscount(singleIdSet(selectedProduct.ID), entity);
                    }
                    onProductListChanged(true, selectedProduct);
                    refreshOrder();
                    // The queue has to advance before this dialog closes, so the next queued
                    // choice opens right away.
                    onDialogDismissed();
                    dialog.dismiss();
                });
                promotionDialog.setOnCancelListener(dialog -> {
                    // Cancelling marks the promotion as ignored. Later merges then carry the
                    // ignore over, and matchPromotion and applyBundleDiscountByQuantity skip this
                    // product.
                    entity.setHasIgnorePromotion(true);//忽略了商品优惠
                    onDialogDismissed();
                });
                promotionDialog.setTitle(selectedProduct.getName());
                promotionDialog.setShowConfirmButton(false);
                promotionDialog.setShowCancelButton(false);
                // Outside touches do nothing and there are no buttons, so the dialog closes only
                // by picking an option or by a cancel.
                promotionDialog.setCanceledOnTouchOutside(false);

                dialogQueue.add(promotionDialog);
                if (queueIdle) {
                    dialogShowing = true;
                    promotionDialog.show();
                    queueIdle = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the total, detail and change labels, then works out the totals right away so the
     * labels start out correct.
     */
    public void setTotalViews(@NonNull TextView totalView, TextView cashView, TextView detailView, @NotNull TextView changeView) {
        this.detailView = detailView;
        this.totalView = totalView;
        this.changeView = changeView;
        if (mActivity.getResources().getBoolean(com.ixsalia.db.R.bool.is_taxOpen)) {
            String s = mActivity.getString(com.ixsalia.rhodolite.R.string.pos_activity_settlement_tax) + " ";
        }
        calculateOrderPrice(true, true);
    }

    /**
     * 计算订单价格与优惠，并刷新合计显示
     */
    public void calculateOrderPrice(boolean showPayMethod, boolean refresh){
        Order order = new Order();
        ProductDiscountInfo productDiscount = new ProductDiscountInfo();
        OrderDiscountInfo orderDiscount = new OrderDiscountInfo();
        if (promotion != null) {
            List<PromotionEntity> tempPromotionList = new ArrayList<>();
            tempPromotionList.add(promotion);
            productDiscount = PromotionCalculator.getProductDiscountInfo(tempPromotionList);
            orderDiscount = PromotionCalculator.getOrderDiscountInfo(tempPromotionList);
        }
        order.init(mPosActivityProductBeanList, productDiscount, orderDiscount);
        order.calculationOrderPrice(mIsVip);
        OrderPrice orderPrice = order.getOrderPrice();
        actualDiscount = orderPrice.calculationActualDiscountPromotion();
        List<OrderPromotionInfoEntity> orderDiscountInfo =  orderPrice.getOrderDiscountInfo();
        List<OrderPromotionInfoEntity>  orderReducedDiscountInfo = orderPrice.getOrderReducedDiscountInfo();
        double total = 0;
        discountNoTax = 0;
        for(OrderPromotionInfoEntity entity : orderDiscountInfo){
            total += entity.getPromotionAmount();
            discountNoTax += entity.getPromotionNotIncludeTaxAmount();
        }
        for(OrderPromotionInfoEntity entity : orderReducedDiscountInfo){
            total += entity.getPromotionAmount();
            discountNoTax += entity.getPromotionNotIncludeTaxAmount();
        }
        amountNoTaxAfterPromo = orderPrice.getSumAmountOfNoTax() - discountNoTax;

        totalDiscountAmount = actualDiscount + total;
        serviceChargeTaxName = order.getOrderPrice().getServiceChargeTaxName();
        serviceChargeDiscount = order.getOrderPrice().getAmountServiceChargeDiscount();

        // Runs after discountNoTax is final. promotionSelected is cleared here, so the order-gift
        // picker opens on the first calculation after setPromotion and not on later ones.
        if (promotion != null) {
            applyOrderPromotion(discountNoTax);
            promotionSelected = false;
        }
        updateTotalViews(showPayMethod, refresh);
    }

    public boolean isEditable() {
        return editable;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if(dualScreen != null) dualScreen.setProductList(mPosActivityProductBeanList);
    }

    /**
     * Shows the amount paid and the change. The change display is always written; the change label
     * is hidden when the change is zero. Returns early if setTotalViews has not been called.
     */
    public void showPayAmount(double totalPayAmount, double totalIncome) {
        if(totalView == null)
            return;
        String s = this.mSymbol_Money + ToastUtil.formatMoney(mActivity, totalPayAmount, true);
        if (mIsVip) {
            totalView.setText(s);
        } else {
            totalView.setText(ToastUtil.toDisplayText(s));
        }
        DisplayHardware.getChangeDisplay().show(ToastUtil.amountToString(totalIncome));

        if (!ToastUtil.isZero(totalIncome)) {
            String s1 = mActivity.getString(com.ixsalia.rhodolite.R.string.pos_pay_odd_change_title) + " " + ToastUtil.amountToString(totalIncome);
            changeView.setVisibility(View.VISIBLE);
            changeView.setText(s1);
        } else {
            changeView.setVisibility(View.GONE);
        }

        if (dualScreen != null) {
            dualScreen.setChangeAmount(totalIncome);
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }


    public ArrayList<PromotionEntity> getAvailablePromotions() {
        if(promotionProvider == null)
            return null;
        return promotionProvider.getPromotions();
    }

    /**
     * 获取当前订单的VIP信息
     */
    public VipEntity getVip() {
        return vip;
    }

    public boolean isFooterWithPending() {
        return footerWithPending;
    }

    /**
     * Formats each row's amount again, then re-prices and redraws the list and both dialogs, for
     * example after money formatting changes.
     */
    public void refreshAmountFormat(){
        for (PosActivityProductEntity product:mPosActivityProductBeanList){
            product.formatAmount();
        }
        calculateOrderPrice(true, true);
        notifyDataSetChanged();
        selectDialog.refreshList();
        menuHelper.refreshAttributes();
    }

    /**
     * Removes only the first order-gift row. The gift picker removes the old one before adding a
     * new one, so this path keeps at most one.
     */
    public void removeOrderGift() {
        orderGiftDiscount = 0;
        for(int i = 0; i < mPosActivityProductBeanList.size(); i++){
            if(mPosActivityProductBeanList.get(i).isFormBuyOrderGift()){
                mPosActivityProductBeanList.remove(i);
                break;
            }
        }
    }

    public void forceRefreshAttributes() {
        menuHelper.reloadAttributes(true);
    }

    /**
     * Deletes the checked row, or lowers a held-order row by one unit. It also keeps the bundle
     * discounts, the pending-change records, meal-set children, buy-gift volumes and the selection
     * in line. Nothing happens when no valid row is checked.
     */
    public void deleteSelectedProduct() {
        int selectedItemPosition = getCheckedPosition();
        if (selectedItemPosition >= 0) {
            PosActivityProductEntity deletedProduct = mPosActivityProductBeanList.get(selectedItemPosition);
            // Grouped before any change, so the group's quantity comes from the state before the
            // deletion.
            HashMap<Long, PromotionGroup> hashMapFullGoldSelectedQuantity = groupByPromotion(null, deletedProduct.ID, deletedProduct.getPosActivityProductPromotionEntity());
            double deletedSellNumber = deletedProduct.getSalesVolumes();
            // Only for member orders, on positive, non-gift rows that are not children, not from a
            // held order and not ID 0: the row's quantity comes off its product total and the
            // bundle tier is checked again.
            if(mIsVip && !deletedProduct.isGiftProduct() && deletedSellNumber >= 0 && !deletedProduct.isProductOfMealSet() &&
                    !deletedProduct.isFromPendingOrder() &&
                    deletedProduct.getID() != 0){
                deletedProduct.setSumSalesVolumes(deletedProduct.getSumSalesVolumes() - deletedSellNumber);
                if(hasGiftAndDiscountInfo(deletedProduct.getPosActivityProductPromotionEntity())){
                    long id = deletedProduct.getPosActivityProductPromotionEntity().getPromotionID();
                    if (hashMapFullGoldSelectedQuantity.containsKey(id)) {
                        PromotionGroup group = hashMapFullGoldSelectedQuantity.get(id);
                        applyBundleDiscountByQuantity(group.getProductIds(), group.getQuantity() + deletedProduct.getSumSalesVolumes(), deletedProduct.getPosActivityProductPromotionEntity());
                    }
                }
            }
            // Return rows with negative quantities and meal-set children can only be removed
            // together with their parent, so here they only get a toast.
            if(deletedSellNumber < 0){
                com.ixsalia.util.common.ToastUtil.instance.showToast(mActivity, com.ixsalia.rhodolite.R.string.pos_product_not_delete_dish);
                return;
            }
            if(deletedProduct.isProductOfMealSet()){
                ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_mealset_product_no_operable);
                return;
            }
            //未结账的挂单判断
            int deletePendingItemPosition = -1;
            boolean foundInPendingOrders = false;
            // A pending record matches on order ID and display name. One unit is taken off the
            // record and off the row's total.
            if (mPendingPosActivityProductBeanList.size() > 0 && deletedProduct.isFromPendingOrder()) {
                for (int i = 0; i < mPendingPosActivityProductBeanList.size(); i++) {
                    PosActivityProductEntity pendingRecord = mPendingPosActivityProductBeanList.get(i);
                    if (pendingRecord.getOid() == deletedProduct.getOid() && pendingRecord.nameOfListShow.equals(deletedProduct.nameOfListShow)) {
                        pendingRecord.setSalesVolumes(pendingRecord.getSalesVolumes() - 1);
                        deletedProduct.setSumSalesVolumes(deletedProduct.getSumSalesVolumes() - 1);
                        deletePendingItemPosition = i;
                        foundInPendingOrders = true;
                        break;
                    }
                }
            }
            //存入已更改商品
            if (!foundInPendingOrders && deletedProduct.isFromPendingOrder()) {
                deletePendingItemPosition = mPendingPosActivityProductBeanList.size();
                addPendingDeleteRecord(deletedProduct);
            }
            // A held row with more than one unit drops by one instead of disappearing. Its
            // children drop too, and the method returns without changing the selection.
            if (deletedProduct.isFromPendingOrder() && deletedSellNumber > 1) {
                deletedProduct.setSalesVolumes(deletedSellNumber - 1);
                deletedProduct.calculationValueAmount();
                refreshOrder();
                // 处理套餐商品
                if(deletedProduct.isMealSet()){
                    for (int i = selectedItemPosition + 1; i < getCount(); ++i) {
                        PosActivityProductEntity productBean = mPosActivityProductBeanList.get(i);
                        if (productBean.isProductOfMealSet()) {
                            productBean.setSalesVolumes(deletedSellNumber - 1);
                            productBean.calculationValueAmount();
                            if (foundInPendingOrders) {
                                // Child records are assumed to follow the parent's record in the
                                // same order as the child rows. For example, a parent at row 4
                                // with record 10 puts child row 5 at record 11.
                                mPendingPosActivityProductBeanList.get(deletePendingItemPosition + i - selectedItemPosition).setSalesVolumes(
                                        mPendingPosActivityProductBeanList.get(
                                                deletePendingItemPosition + i - selectedItemPosition
                                        ).getSalesVolumes() - 1
                                );
                            } else {
                                addPendingDeleteRecord(productBean);
                            }
                        } else {
                            break;
                        }
                    }
                }

                notifyDataSetChanged();
                return;
            }
            // Any other row is removed. A held row's pending record is then flagged delete-all, so
            // the whole item counts as deleted.
            ProductEntity removedProduct = mPosActivityProductBeanList.remove(selectedItemPosition);

            if (deletedProduct.isFromPendingOrder()) {
                PosActivityProductEntity pendingRecord = mPendingPosActivityProductBeanList.get(deletePendingItemPosition);
                pendingRecord.setDeleteAll(true);
            }
            // 删除套餐时一并删除套餐内商品
            if(removedProduct.isMealSet()){
                int i = selectedItemPosition;
                int productOfMealSetCount = 1;
                // Children slide into index i as each one is removed, so i never advances. The
                // loop stops at the first row that is not a child.
                while (i < getCount()) {
                    PosActivityProductEntity productBean = mPosActivityProductBeanList.get(i);
                    if (productBean.isProductOfMealSet()) {
                        if (foundInPendingOrders && deletedProduct.isFromPendingOrder()) {
                            mPendingPosActivityProductBeanList.get(deletePendingItemPosition + productOfMealSetCount).setSalesVolumes(
                                    mPendingPosActivityProductBeanList.get(
                                            deletePendingItemPosition + productOfMealSetCount
                                    ).getSalesVolumes() - 1
                            );
                            PosActivityProductEntity inPendingPosActivityProductEntity = mPendingPosActivityProductBeanList.get(deletePendingItemPosition + productOfMealSetCount);
                            inPendingPosActivityProductEntity.setDeleteAll(true);
                            productOfMealSetCount++;
                        } else if (deletedProduct.isFromPendingOrder()) {
                            addPendingDeleteRecord(productBean);
                        }
                    } else {
                        break;
                    }
                    mPosActivityProductBeanList.remove(i);
                }
            }

            mListener.onProductDeleted();

            ToastUtil.log("删除一个商品后，刷新后，选中的是第几个：" + mListView.getCheckedItemPosition());
            // If the last row was deleted, the search starts from the end. Otherwise it looks
            // forward from the same index, shifted past the header into ListView positions.
            if(selectedItemPosition >= getCount()){
                restoreCheckedItem(false, 0);
            } else {
                restoreCheckedItem(true, selectedItemPosition + mListView.getHeaderViewsCount());
            }
            onProductListChanged(false, deletedProduct);
            // 删除赠送商品对应的原商品更改销量
            if(deletedProduct.isFormBuyProductGift()){
                reduceJoinGiftSalesVolume(deletedProduct);
            }
            if(deletedProduct.isFormBuyOrderGift()){
                orderGiftDiscount = 0;
            }

            refreshOrder();

            double positiveQuantitySum = 0;
            for (PosActivityProductEntity product : mPosActivityProductBeanList) {
                if (product.getSalesVolumes() > 0) {
                    positiveQuantitySum += product.getSalesVolumes();
                }
            }
            // An empty list also drops gift tracking and the order promotion. Rows left with no
            // positive quantity, such as returns only, reset the pay details.
            if (mPosActivityProductBeanList.size() == 0) {
                mGiftPosActivityProductBeanList.clear();
                clearPromotion(true);
                clearPromotionInfo();
            }
            if (positiveQuantitySum == 0 && mPosActivityProductBeanList.size() > 0) {
                mOrderDataListener.resetPayDetail();
            }
        }
    }

    public boolean isEditDialogShowing() {
        return selectDialog.isShowing();
    }

    /**
     * Standard refresh after any row change: totals, then onOrderChanged when the list is
     * non-empty and editable, then pricing with both display flags on.
     */
    private void refreshOrder() {
        recalculateTotals();
        if (mPosActivityProductBeanList.size() > 0
                && editable) {
            mListener.onOrderChanged();
        }
        calculateOrderPrice(true, true);
    }

    public void dismissEditDialog() {
        selectDialog.dismiss();
    }

    public void setPromotionEnabled(boolean enabled) {
        promotionEnabled = enabled;
    }

    public List<PromotionEntity> getPromotionList() {
        return promotionList;
    }

    /**
     * 是否存在满减活动，和整单赠送活动
     */
    public boolean hasGiftAndDiscountInfo(PosActivityProductPromotionEntity presentData) {
        if (presentData == null
                ||presentData.getGiftAndDiscountProductInfoEntityArrayList() == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Footers, count callback and redraw run for every change. For member orders, a non-gift
     * product without member price also has its buy-gift rows rebuilt.
     */
    private void onProductListChanged(boolean added, PosActivityProductEntity product) {
        updateFooters();
        mListener.onSelectedCountChanged(getCount());
        notifyDataSetChanged();
        if (product != null && !product.isGiftProduct() && !product.isUseMemberPrice() && mIsVip) {
            removeBuyProductGifts(product);
            addBuyGiftProducts(product);
        }
    }

    // 按买赠规则生成赠品并加入列表
    private void addBuyGiftProducts(PosActivityProductEntity product) {
        PosActivityProductPromotionEntity promotionEntity = product.getPosActivityProductPromotionEntity();
        if (promotionEntity != null) {
            if (!promotionEntity.isBuyGiftProduct()) {
                return;
            }
            // The selected count shared by all rows of the product is the starting point, not this
            // one row's quantity.
            double remainingQuantity = ToastUtil.parseDouble(product.getSelectedSalesVolumes().toString());
            ArrayList<GiftAndDiscountProductInfoEntity> infoList = promotionEntity.getGiftAndDiscountProductInfoEntityArrayList();
            StringBuilder joinProductGiftSalesVolumes = product.getJoinProductGiftSalesVolumes();
            double joinTotal = 0.0;
            int position = 0;
            for (GiftAndDiscountProductInfoEntity info : infoList) {
                PosActivityProductPromotionEntity giftPromotion = clonePromotion(promotionEntity);
                if (giftPromotion.isBuyGiftProduct() && info.isBuyGiftProduct() && remainingQuantity >= info.getBuyNum()
                        && info.getGiftTotalNum() > 0.0) {
                    double times = remainingQuantity / info.getBuyNum();
                    int giftTimes = times > 0.0 ? (int) Math.floor(times) : 1;
                    double giftTotalNum = info.getGiftTotalNum();
                    double giftNum = info.getGiftNum() * giftTimes;
                    double giftVolume = giftTotalNum < giftNum ? giftTotalNum : giftNum;
                    // Each option uses up whole buy rounds, and the remainder carries over to the
                    // next option in the list.
                    remainingQuantity %= info.getBuyNum();
                    double joinVolume = giftTimes * info.getBuyNum();
                    ProductEntity.Builder builder = new ProductEntity.Builder(product);
                    joinTotal += joinVolume;
                    builder.setSalesPrice(product.getSalesPrice());
                    builder.setStockPrice(product.getStockPrice());
                    ProductEntity giftBase = builder.build();
                    StringBuilder joinBuilder = new StringBuilder().append(joinVolume);
                    double price = giftBase.getPrice();
                    // The gift row is built at price 0 and then shown with the original price.
                    // setGiftPrice(0.0) records that nothing is charged.
                    giftBase.setPrice(0.0);
                    PosActivityProductEntity gift = new PosActivityProductEntity(giftBase, attributeSetting, giftPromotion);
                    gift.setPrice(price);
                    gift.setSalesVolumes(giftVolume);
                    gift.setJoinProductGiftSalesVolume(joinBuilder);
                    gift.setGiftPrice(0.0);
                    gift.setTaxList(product.getTaxList());
                    gift.setProductParentID(product.getProductParentID());
                    gift.setClothesSizeInfo(product.getClothesSizeInfo());
                    giftPromotion.setPromotionID(info.getPromotionID());
                    giftPromotion.setGiftProduct(true);
                    giftPromotion.setProductPromotion(true);
                    giftPromotion.setDiscountProductInfoPosition(position);
                    gift.calculationValueAmount(false);
                    mPosActivityProductBeanList.add(gift);
                    mGiftPosActivityProductBeanList.add(gift);
                }
                position++;
            }
            // The used-up total is written back into the product's existing StringBuilder in
            // place, not replaced by a new one.
            joinProductGiftSalesVolumes.delete(0, joinProductGiftSalesVolumes.length());
            StringBuilder joinTotalBuilder = joinProductGiftSalesVolumes.append(joinTotal);
            logger.log(product.getName() + "\n join gift total number is " + joinTotalBuilder.toString());
            restoreCheckedItem(false, 0);
            notifyDataSetChanged();
        }
    }

    /**
     * Each gift row gets promotion.clone(), so its own promotion ID, flags and position are set on
     * the clone. CloneNotSupportedException is rethrown unchecked.
     */
    private static PosActivityProductPromotionEntity clonePromotion(PosActivityProductPromotionEntity promotion) {
        try {
            return promotion.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**恢复选中行*/
    public void restoreCheckedItem(boolean searchFromPosition, int position) {
        ListAdapter adapter = mListView.getAdapter();
        int itemCount = adapter.getCount();
        int lastIndex = itemCount-1;

        if(lastIndex >= 0) {
            int positivePosition = -1;
            int validPosition = -1;
            boolean found = false;
            if(searchFromPosition) {
                //从position开始往后找
                for (int i = position; i <= lastIndex; i++) {
                    PosActivityProductEntity item = (PosActivityProductEntity) adapter.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    if (!item.isProductOfMealSet()) {
                        if(validPosition < 0) {
                            validPosition = i;
                        }
                        if (item.getSalesVolumes() > 0) {
                            positivePosition = i;
                            found = true;
                            break;
                        }
                    }
                }
            }

            if(!searchFromPosition || !found) {
                //从最后往前找
                for (int i = lastIndex; i >= 0; i--) {
                    PosActivityProductEntity item = (PosActivityProductEntity) adapter.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    if (!item.isProductOfMealSet()) {
                        if(validPosition < 0) {
                            validPosition = i;
                        }
                        if (item.getSalesVolumes() > 0) {
                            positivePosition = i;
                            found = true;
                            break;
                        }
                    }
                }
            }

            // If no positive row exists, the first non-child row found is checked, even one with a
            // zero or negative quantity.
            if(found){
                validPosition = positivePosition;
            }

            mListView.setItemChecked(validPosition, true);

            ToastUtil.log("商品选择列表初始化位置：" + validPosition);

            // Scrolls to the bottom after an append-style reset, but not after a search from a
            // deleted row's position.
            if(!searchFromPosition) {
                mListView.smoothScrollToPosition(Integer.MAX_VALUE);
            }
        }
    }


    // 记录挂单商品的删除（数量为-1）
    private void addPendingDeleteRecord(PosActivityProductEntity product) {
        PosActivityProductEntity deleteRecord = new PosActivityProductEntity(product, attributeSetting);
        deleteRecord.setSalesVolumes(-1.0);
        deleteRecord.setDateTime(product.getDateTime());
        deleteRecord.setsItemNo(product.getsItemNo());
        deleteRecord.setOid(product.getOid());
        mPendingPosActivityProductBeanList.add(deleteRecord);
    }

    public void release() {
        menuHelper.close();
        if(mTaxModel != null) {
            mTaxModel.close();
        }
    }

    /**
     * After this, row clicks, refreshAmountFormat, editQuantityAt and the other dialog users
     * cannot be called, because they use both fields without null checks.
     */
    public void releaseDialogs() {
        selectDialog = null;
        menuHelper = null;
    }

    public void setManualDiscount(double discountAmount) {
        manualDiscount = discountAmount;
    }

    /**
     * Only records the choice. The next calculateOrderPrice uses it, and opens the gift picker if
     * it is an order-gift promotion.
     */
    public void setPromotion(PromotionEntity promotion) {
        promotionSelected = true;
        this.promotion = promotion;
    }

    /**
     * Starts the second screen with the current list, a zero total and a fixed zero-quantity label
     * until the next calculation.
     */
    public void setDualScreen(@NonNull DualScreenController dualScreen) {
        this.dualScreen = dualScreen;
        this.dualScreen.setProductList(mPosActivityProductBeanList);
        this.dualScreen.setTotalAmount(0.0);
        this.dualScreen.setTotalInfo("合计0件");
    }

    /**
     * Converts the checked ListView position to a row index by subtracting the header count. With
     * nothing checked, or a header or footer checked, it shows a toast and returns -1.
     */
    public int getCheckedPosition() {
        int position = mListView.getCheckedItemPosition() - mListView.getHeaderViewsCount();
        if((position >= 0) && (position < getCount())){
            return position;
        }

        ToastUtil.showContextToast(mActivity, com.ixsalia.rhodolite.R.string.pos_select_item);
        return -1;
    }

    @Override
    public PosActivityProductEntity getItem(int index) {
        return mPosActivityProductBeanList.get(index);
    }

    @Override
    public long getItemId(int id) {
        // Every row reports ID 0, so ListView item IDs do not tell rows apart; rows are found by
        // position only.
        return 0L;
    }

    @Override
    public int getCount() {
        return mPosActivityProductBeanList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Called before each bind.
        ToastUtil.prepareContext(mActivity);
        // Inflates a row and caches its text views in an ItemHolder tag only when no recycled view
        // is given. bindItemView then always reads that tag.
        if (convertView == null) {
            convertView = View.inflate(mActivity, com.ixsalia.rhodolite.R.layout.pos_activity_selected_item, null);
            TextView barcodeView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.product_barcode);
            TextView nameView = (TextView) convertView.findViewById(com.ixsalia.db.R.id.product_name);
            TextView attributeView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.attribute_name);
            TextView quantityView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.product_quantity);
            TextView amountView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.product_amount);
            TextView promotionDescriptionView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_promotion_info);
            TextView clothesSizeInfo = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.selected_product_color_size);
            TextView lackView = (TextView) convertView.findViewById(com.ixsalia.rhodolite.R.id.tv_lack);

            ItemHolder itemHolder = new ItemHolder(nameView, attributeView, quantityView, amountView, barcodeView, promotionDescriptionView, clothesSizeInfo, lackView);
            convertView.setTag(itemHolder);
        }

        bindItemView(
                convertView,
                getItem(position));

        return convertView;
    }

    /**
     * Caches the text views of one inflated row so rebinding does not repeat findViewById.
     */
    private static class ItemHolder {
        TextView barcodeView;
        TextView nameView;
        TextView attributeView;
        TextView quantityView;
        TextView amountView;
        TextView promotionView;
        TextView lackView;

        public ItemHolder(TextView nameView,TextView attributeView, TextView quantityView, TextView amountView, TextView barcodeView, TextView promotionView, TextView clothesSizeInfo, TextView lackView) {
            this.barcodeView = barcodeView;
            this.nameView = nameView;
            this.attributeView = attributeView;
            this.quantityView = quantityView;
            this.amountView = amountView;
            this.promotionView = promotionView;
            this.lackView = lackView;
        }
    }

    /**
     * Must be set before any row is created, since every new PosActivityProductEntity takes this
     * setting.
     */
    public void setAttributePriceRuleSetting(AttributePriceRuleSetting attributeSetting) {
        this.attributeSetting = attributeSetting;
    }

    public void setPromotionProvider(EntityHelper presentData) {
        this.promotionProvider = presentData;
    }

    /**
     * 同一个捆绑折扣活动下的商品：活动 ID、商品 ID 和合计的数量
     */
    static class PromotionGroup {
        private long promotionId;
        private final HashSet<Long> productIds = new HashSet<>();
        private double quantity;

        public long getPromotionId() {
            return promotionId;
        }

        public void setPromotionId(long promotionId) {
            this.promotionId = promotionId;
        }

        public HashSet<Long> getProductIds() {
            return productIds;
        }

        public void addProductId(long productId) {
            productIds.add(productId);
        }

        public double getQuantity() {
            return quantity;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }
    }
}
