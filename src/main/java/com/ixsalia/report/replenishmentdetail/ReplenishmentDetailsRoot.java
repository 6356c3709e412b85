/*
 * Shows the details of one order, identified by the "orderNo" and "orderTime" intent extras, and
 * lets subclasses delete or return it. A ReplenishmentPresenter loads the order document, head
 * document and payment lines and hands each one to the ReplenishmentView setters, which only store
 * it. Rendering waits for onComplete, which fills the products, promotions, taxes, order source,
 * takeaway and payment rows and then starts MemberInfoLoadTask to fill the member card in the
 * background. Deletion runs DeleteOrReturnTask on a worker thread inside an OrderDeleteHelper
 * transaction and posts the outcome to handler, which calls onDeleteSuc or the subclass's
 * onDeleteFail. Subclasses supply noNetworkOnUseChainMember and onDeleteFail and may override
 * setBottomButton and setProductOtherInfo.
 */
package com.ixsalia.report.replenishmentdetail;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.chaininventory.OrderPayTypeModel;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.ProductPromotionRecordEntity;
import com.ixsalia.entity.OrderPromotionRecordEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.models.PaymentRecordModel;
import com.ixsalia.models.ProductDocHeaderModel;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.model.OrderDeleteHelper;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.json.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 交易明细
 *
 */
public abstract class ReplenishmentDetailsRoot extends ActivityRoot implements ReplenishmentView {

    /**
     * Payment lines from setOrderPayTypes. setPayType appends an extra coupon entry to this same
     * list object, so the list the presenter passed in is changed in place.
     */
    protected ArrayList<PosActivityPayTypeItem> payTypeItemArrayList;
    /**
     * Set by setOrderDoc. The rendering methods read it, and DeleteOrReturnTask reads its
     * createTime and sourceType, so a deletion needs it to be non-null.
     */
    protected ProductDocEntity productDocEntity;
    /**
     * Read from the intent in onCreate, together with mOrderTime. The member lookups parse
     * mOrderTime with Long.valueOf and catch any format error there.
     */
    protected String mOrderNo;
    private String mOrderTime;
    /**
     * Holds the promotion records and the remark. While it is null, product promotion marks and
     * the order-level discount rows are left out.
     */
    private OrderHeadEntity orderHeadEntity;
    /**
     * 使用线上会员
     */
    private boolean isUseOnlineMember;

    /**
     * Written on MemberInfoLoadTask's background thread, either from the local charge document or
     * by setBpartnerDocEntityByOnline, and read later by deleteOrReturnAll and DeleteOrReturnTask.
     * Null means no member record was found, and that blocks deletion when online members are in
     * use.
     */
    @Nullable
    protected BpartnerDocEntity bpartnerDocEntity;

    /**
     * The presenter toggles this reload button through setRefreshVisibility, and a click reloads
     * the same order.
     */
    private View refresh;
    /**
     * A loading view, hidden once onComplete has rendered.
     */
    private View firstLoad;
    private ReplenishmentPresenter mPresenter;

    /**
     * Assigned in setOrderSource and hidden there unless setBottomButton returns true.
     */
    protected View delete;
    /**
     * Created on first use by showWaitingDialog and reused after that.
     */
    private WaitingDialog waitingDialog;
    /**
     * Receives the delete outcome from DeleteOrReturnTask's worker thread. The no-argument Handler
     * binds to the looper of the thread that builds the activity, so these UI calls run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is shown only on the online-member path of deleteOrReturnAll, so it is
            // dismissed only under the same condition.
            if (isUseOnlineMember()) {
                showWaitingDialog(false);
            }
            switch (msg.what) {
                // 删除订单成功
                case delete_suc:
                    onDeleteSuc();
                    break;
                //删除订单失败
                case delete_fail:
                    onDeleteFail();
                    break;
            }
        }
    };

    /**
     * Both are final and initialised with literals, so they are compile-time constants and can be
     * used as case labels in handleMessage.
     */
    private final int delete_suc = 100;
    private final int delete_fail = 101;

    /**
     * Intents built by this overload carry no "orderTime". onCreate finishes the screen when that
     * extra is missing, so the caller has to add it separately.
     */
    public static Intent obtainIntent(Context mContext, Class mClass, String orderNo) {
        Intent intent = new Intent(mContext, mClass);
        intent.putExtra("orderNo", orderNo);
        return intent;
    }

    /**
     * Puts both extras under the keys that onCreate reads.
     */
    public static Intent obtainIntent(Context mContext, Class mClass, String orderNo, String orderTime) {
        Intent intent = new Intent(mContext, mClass);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("orderTime", orderTime);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrderNo = getIntent().getStringExtra("orderNo");
        mOrderTime = getIntent().getStringExtra("orderTime");
        // When either extra is missing, the layout is never inflated and mPresenter stays null,
        // which is why onDestroy checks it before disposing.
        if (mOrderNo == null || mOrderTime == null) {
            finish();
            StringUtil.showToast(this, "错误");
        } else {
            // The layout must be inflated before initView looks up views, and initView must run
            // before load, because presenter callbacks touch firstLoad and refresh.
            setContentViewSetCustomTitle(R.layout.pos_report_transaction_detailed);
            initView();
            mPresenter = new ReplenishmentPresenter(this, this);
            mPresenter.load(mOrderNo, mOrderTime);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // Releases the presenter when the screen goes away.
            mPresenter.dispose();
        }
    }

    private void initView() {
        // The loading view comes from another module's resource class. The refresh click reloads
        // with the same order number and time.
        firstLoad = findViewById(com.ixsalia.vip.R.id.first_load);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            mPresenter.load(mOrderNo, mOrderTime);
        });
    }

    /**
     * Builds one product row. In the clothing version, transaction types 100004, 100005 and 100047
     * get color and size appended: for example, name "Shirt", color "Red" and size "L" give "Shirt
     * Red/L " with a trailing space. Every promotion record whose recordID equals productDocID
     * then appends its mark, so two matching records append two marks.
     */
    protected View obtainProductInfoItemView(ProductDocEntity.ProductDocItemEntity pde) {
        String name = pde.name;
        if (LQKVersion.isClothingVersion()) {
            switch (pde.productTransacType) {
                case 100004:
                case 100005:
                case 100047:
                    name = String.format("%s %s/%s ", pde.name, pde.getClothesSizeInfo().getColor().getName(), pde.getClothesSizeInfo().getSize().getName());
                    break;
                default:
                    break;
            }
        }
        if (null != orderHeadEntity) {
            // Expects the head to carry a promotion record entity, because no null check is made
            // before asking it for product records.
            ArrayList<ProductPromotionRecordEntity> recordEntities = orderHeadEntity.getOrderPromotionRecordEntity().getProductPromotionRecords();
            if (recordEntities.size() != 0) {
                for (ProductPromotionRecordEntity entity : recordEntities) {
                    if(pde.productDocID == entity.recordID){
                        // Promotion types 0 and 1 append the two discount marks, 3 and 4 share the
                        // gift mark, and any other type leaves the name unchanged.
                        switch (entity.promotionType) {
                            case 0:
                                name = String.format("%s%s", name, getString(com.ixsalia.db.R.string.pos_product_promotion_mark_disount));
                                break;
                            case 1:
                                name = String.format("%s%s", name, getString(com.ixsalia.db.R.string.pos_product_promotion_mark_disount_price));
                                break;
                            case 3:
                            case 4:
                                name = String.format("%s%s", name, getString(com.ixsalia.db.R.string.pos_product_promotion_mark_gift));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        View itemView = View.inflate(ReplenishmentDetailsRoot.this, R.layout.pos_report_transaction_detailed_item, null);
        TextView itemName = itemView.findViewById(com.ixsalia.db.R.id.product_name);
        TextView itemQty = itemView.findViewById(com.ixsalia.db.R.id.product_qty);
        TextView itemAmount = itemView.findViewById(R.id.product_amount);

        itemName.setText(name);
        itemQty.setText(pde.getQuantityShow());
        itemAmount.setText(pde.getAmountOriginalShow());

        // Rows with transaction type 100066 have their name, quantity and amount drawn in red.
        if (pde.productTransacType == 100066) {
            itemName.setTextColor(getResources().getColor(com.ixsalia.db.R.color.pos_text_red));
            itemQty.setTextColor(getResources().getColor(com.ixsalia.db.R.color.pos_text_red));
            itemAmount.setTextColor(getResources().getColor(com.ixsalia.db.R.color.pos_text_red));
        }
        // The subclass hook runs after the base fields are filled, so it can overwrite them.
        setProductOtherInfo(itemView, pde);
        return itemView;
    }

    /**
     * The default returns false, which makes setOrderSource hide the delete button. isLocal is
     * true when the order's source type is 0, and overrides return true to keep the button.
     */
    protected boolean setBottomButton(View view, boolean isLocal) {
        return false;
    }

    /**
     * A no-op hook that lets subclasses fill extra fields on each product row.
     */
    protected void setProductOtherInfo(View itemView, ProductDocEntity.ProductDocItemEntity pde) {
    }

    /**
     * Renders nothing until the two counts match, so the loading view stays up. Products are added
     * before the head rows so that the promotion rows follow them in the same layout, and
     * setMemberData comes last because the task reads isUseOnlineMember, which is decided just
     * above it.
     */
    @Override
    public void onComplete(int orderDocCount, int size) {
        if (orderDocCount == size) {
            if (productDocEntity != null) {
                setProduct();
                setTaxView(productDocEntity.taxEntries, productDocEntity.totalAmount, productDocEntity.getTotalCount());
                setOrderSource(productDocEntity.operator, productDocEntity.sourceType);
            }
            if (orderHeadEntity != null) {
                setHeadDocView();
            }
            boolean containMember = false;
            if (null != payTypeItemArrayList) {
                containMember = setPayType();
            }
            IxsaliaPreferenceManager ixsaliaPreferenceManager = getIxsaliaPreferenceManager();
            boolean is_use_chain_member = ixsaliaPreferenceManager.isUseChainMember();
            // The preference manager is closed as soon as the one flag has been read.
            ixsaliaPreferenceManager.close();

            // Online members are used only when a shown payment line has ID 10006 and the
            // chain-member preference is on. Before this line it stays false.
            isUseOnlineMember = (containMember && is_use_chain_member);
            setMemberData(false);
            setFirstLoadViewVisibility(View.GONE);
        }
    }

    /**
     * Called by deleteOrReturnAll when online members are in use but there is no network.
     */
    protected abstract void noNetworkOnUseChainMember();

    /**
     * Looks up the member record for the order off the UI thread, then reveals and fills the
     * member card. The Boolean argument is passed on to setSelected.
     */
    private class MemberInfoLoadTask extends AsyncTask<Boolean, Void, BpartnerDocEntity> {
        View memberView;
        boolean selected;

        MemberInfoLoadTask(View memberView) {
            this.memberView = memberView;
        }

        @Override
        protected BpartnerDocEntity doInBackground(Boolean... booleans) {
            selected = booleans[0];
            // In member mode 0, the member comes from the local charge document matching this
            // order's time and number. Otherwise the server is asked only when online members are
            // in use, and if not, the current field value is returned unchanged.
            if (getIxsaliaPreferenceManager().getMemberMode() == 0) {
                BpartnerChargeDocModel model = new BpartnerChargeDocModel(ReplenishmentDetailsRoot.this);
                try {
                    // A non-numeric mOrderTime throws here and is caught, which leaves the field
                    // as it was.
                    bpartnerDocEntity = model.findDocByText(Long.valueOf(mOrderTime), mOrderNo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                model.close();
            } else {
                if (isUseOnlineMember()) {
                    setBpartnerDocEntityByOnline();
                }
            }
            return bpartnerDocEntity;
        }

        @Override
        protected void onPostExecute(BpartnerDocEntity bpartnerDocEntity) {
            // Skips the view updates if the activity is already finishing.
            if (isFinishing()) {
                return;
            }
            if (bpartnerDocEntity != null) {
                memberView.setVisibility(View.VISIBLE);
                memberView.setSelected(selected);
                TextView vipCard = (TextView) memberView.findViewById(R.id.member_number);
                TextView vipAfter = (TextView) memberView.findViewById(R.id.member_balance);
                TextView vipBefore = (TextView) memberView.findViewById(R.id.before_balance);
                TextView vipPhone = (TextView) memberView.findViewById(R.id.member_phone);
                vipCard.setText(bpartnerDocEntity.card);
                // Balances with six or more integer digits get their text and label shrunk to 80%.
                // For example, 123456.78 is shrunk and 99999.99 is not. The labels are looked up
                // from the activity, not from memberView.
                if (exceed6(bpartnerDocEntity.newAmount)) {
                    vipAfter.setTextSize(TypedValue.COMPLEX_UNIT_PX, vipAfter.getTextSize() * 0.8f);
                    TextView vipAfterLab = (TextView) findViewById(R.id.member_balance_lab);
                    vipAfterLab.setTextSize(TypedValue.COMPLEX_UNIT_PX, vipAfterLab.getTextSize() * 0.8f);
                }
                vipAfter.setText(moneySymbol + StringUtil.formatNumber(bpartnerDocEntity.newAmount, true, true));
                if (exceed6(bpartnerDocEntity.oldAmount)) {
                    vipBefore.setTextSize(TypedValue.COMPLEX_UNIT_PX, vipBefore.getTextSize() * 0.8f);
                    TextView vipBeforeLab = (TextView) findViewById(R.id.before_balance_lab);
                    vipBeforeLab.setTextSize(TypedValue.COMPLEX_UNIT_PX, vipBeforeLab.getTextSize() * 0.8f);
                }
                vipBefore.setText(moneySymbol + StringUtil.formatNumber(bpartnerDocEntity.oldAmount, true, true));
                vipPhone.setText(bpartnerDocEntity.phone);
                String name = bpartnerDocEntity.name;
                // The name TextView is nested inside the member_name_l container, so it is looked
                // up through that container.
                TextView vipName = (TextView) memberView.findViewById(com.ixsalia.meituan.R.id.member_name_l).findViewById(R.id.member_name);
                vipName.setText(name);
                TextView vipPoint = (TextView) findViewById(R.id.points);
                vipPoint.setText(StringUtil.formatNumber(bpartnerDocEntity.point, false, true));
            }
        }
    }

    /**
     * True when the absolute value is at least 100000. For example, -100000 and 100000 are true,
     * and 99999.99 is false.
     */
    private boolean exceed6(double value) {
        return value >= 100000 || value <= -100000;
    }

    private void getOrderDoc() {
    }

    /**
     * Loads the payment lines synchronously on the calling thread and closes the model afterwards.
     */
    private void getOrderPayTypes() {
        OrderPayTypeModel channelsModel = new OrderPayTypeModel(this);
        payTypeItemArrayList = channelsModel.loadPayTypes(mOrderNo, mOrderTime);
        channelsModel.close();
    }

    /**
     * Loads the head document synchronously and closes its model.
     */
    private void getOrderHeadDoc() {
        final ProductDocHeaderModel productDocHeaderModel = new ProductDocHeaderModel(this);
        orderHeadEntity = productDocHeaderModel.loadOrderHead(mOrderNo, mOrderTime);
        productDocHeaderModel.close();
    }

    /**
     * Appends up to two rows after the products, with the quantity column hidden: the order-sum
     * promotion, named after its promotion, and the order reduction. Each row is added only when
     * its amount is non-zero.
     */
    private void setHeadDocView() {
        ViewGroup mProductsLayout = findViewById(R.id.products);

        OrderPromotionRecordEntity orderPromotionRecordEntity = orderHeadEntity.getOrderPromotionRecordEntity();

        if (orderPromotionRecordEntity.orderSumPromotionAmount != 0) {
            View transactionDetailedItemView = View.inflate(this, R.layout.pos_report_transaction_detailed_item, null);
            TextView name = (TextView) transactionDetailedItemView.findViewById(com.ixsalia.db.R.id.product_name);
            transactionDetailedItemView.findViewById(com.ixsalia.db.R.id.product_qty).setVisibility(View.GONE);
            TextView amount = (TextView) transactionDetailedItemView.findViewById(R.id.product_amount);
            name.setText(orderPromotionRecordEntity.promotionEntity.getName());
            amount.setText(StringUtil.formatValue(StringUtil.formatNumber(orderPromotionRecordEntity.orderSumPromotionAmount, true, true)));
            mProductsLayout.addView(transactionDetailedItemView);
        }

        if (orderPromotionRecordEntity.orderReduceAmount != 0) {
            View transactionDetailedItemView = View.inflate(this, R.layout.pos_report_transaction_detailed_item, null);
            TextView name = (TextView) transactionDetailedItemView.findViewById(com.ixsalia.db.R.id.product_name);
            transactionDetailedItemView.findViewById(com.ixsalia.db.R.id.product_qty).setVisibility(View.GONE);
            TextView amount = (TextView) transactionDetailedItemView.findViewById(R.id.product_amount);
            // When the resource flag is true, the reduction percentage is shown as its complement.
            // For example, an orderReduceDiscount of 20 is shown as 80%, while with the flag false
            // it is shown as 20%.
            boolean isDiscount = getResources().getBoolean(com.ixsalia.util.R.bool.is_DiscountConvertion);
            name.setText(getString(com.ixsalia.db.R.string.print_content_reduce_discount) + "(" + getString(com.ixsalia.vip.R.string.print_content_discount)
                    + (isDiscount ? StringUtil.formatValue(100.0 - orderPromotionRecordEntity.orderReduceDiscount) : StringUtil.formatValue(orderPromotionRecordEntity.orderReduceDiscount)) + "%)");
            amount.setText(StringUtil.formatValue(StringUtil.formatNumber(orderPromotionRecordEntity.orderReduceAmount, true, true)));
            mProductsLayout.addView(transactionDetailedItemView);
        }

        setOrderAndRemark();
    }

    /**
     * 设置订单号和备注
     */
    private void setOrderAndRemark() {
        // Shows the head's remark through a format string and hides the remark line when it is
        // null or empty. The order number is set again here from productDocEntity.
        String remark = null;
        if (null != orderHeadEntity) {
            remark = orderHeadEntity.getText();
        }
        if (null != productDocEntity) {
            ((TextView) findViewById(R.id.orderNo)).setText(productDocEntity.getDisplayNo());
        }
        TextView mRemark = (TextView) findViewById(R.id.remark);
        if (!TextUtils.isEmpty(remark)) {
            mRemark.setVisibility(View.VISIBLE);
            mRemark.setText(String.format(getString(R.string.pos_order_detail_order_remark), remark));
        } else {
            mRemark.setVisibility(View.GONE);
        }
    }

    private void setMemberData(boolean isChainData) {
        // Hidden first, so the card appears only if the task finds a member. isChainData reaches
        // the task as the selected state.
        View memberView = findViewById(com.ixsalia.meituan.R.id.member_info);
        memberView.setVisibility(View.GONE);
        new MemberInfoLoadTask(memberView).execute(isChainData);
    }

    /**
     * Adds the extra coupon as a payment line when its amount is non-zero, then fills the fixed
     * child slots in order. With 3 slots and 2 lines, the third slot is hidden. Lines beyond the
     * slot count are not shown, and only shown lines can set containMember.
     */
    private boolean setPayType() {
        ViewGroup mPayType = (ViewGroup) findViewById(R.id.pay_type_l);
        if (orderHeadEntity != null) {
            OrderPromotionRecordEntity promotionRecord = orderHeadEntity.getOrderPromotionRecordEntity();
            if (promotionRecord != null) {
                double couponPayment = promotionRecord.productSumExtraCoupon;
                if (couponPayment != 0) {
                    PosActivityPayTypeItem onlineCoupon = new PosActivityPayTypeItem(0, couponPayment, getString(R.string.pos_edit_product_extra_coupon), 0);
                    payTypeItemArrayList.add(onlineCoupon);
                }
            }
        }
        boolean containMember = false;
        final int childCount = mPayType.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View payTypeView = mPayType.getChildAt(i);
            if (i < payTypeItemArrayList.size()) {
                payTypeView.setVisibility(View.VISIBLE);
                PosActivityPayTypeItem item = payTypeItemArrayList.get(i);
                if (item.payTypeID == 10006) {
                    containMember = true;
                }
                ((TextView) payTypeView.findViewById(R.id.pay_type_lab)).setText(item.name);
                ((TextView) payTypeView.findViewById(R.id.pay_type_value)).setText(StringUtil.formatNumber(item.amount, true, true));
            } else {
                payTypeView.setVisibility(View.GONE);
            }
        }
        return containMember;
    }

    /**
     * Adds one row per product item, then the totals. A null payment string hides both the
     * discount and the paid rows, and doc type 100005 relabels the paid row. tableNo goes into
     * user_name, and the guide section is hidden when remark is empty.
     */
    private void setProduct() {
        ViewGroup mProductsLayout = findViewById(R.id.products);
        for (ProductDocEntity.ProductDocItemEntity pde : productDocEntity.items) {
            View itemView = obtainProductInfoItemView(pde);
            mProductsLayout.addView(itemView);
        }
        TextView totalValue = (TextView) findViewById(R.id.total_value);
        totalValue.setText(this.moneySymbol + this.productDocEntity.getNetAmountStr());

        String serviceChargeAmount = productDocEntity.getPaymentStr();
        if (null == serviceChargeAmount) {
            findViewById(R.id.discount_l).setVisibility(View.GONE);
            findViewById(com.ixsalia.meituan.R.id.paid_l).setVisibility(View.GONE);
        } else {
            TextView discountValue = (TextView) findViewById(R.id.discount_value);
            TextView paidValue = (TextView) findViewById(R.id.paid_value);

            discountValue.setText(this.moneySymbol + serviceChargeAmount);
            paidValue.setText(this.moneySymbol + productDocEntity.getTotalGoodsAmountStr());
        }

        if (productDocEntity.docType == 100005) {
            ((TextView) findViewById(R.id.paid_lab)).setText(R.string.pos_report_transaction_details_shifu);
        }

        TextView mUserName = (TextView) findViewById(R.id.user_name);
        mUserName.setText(productDocEntity.tableNo);

        TextView mGuiderUserName = (TextView) findViewById(R.id.guider_user_name);
        if (!TextUtils.isEmpty(productDocEntity.remark)) {
            mGuiderUserName.setText(productDocEntity.remark);
        } else {
            findViewById(R.id.guide_user_title).setVisibility(View.GONE);
            mGuiderUserName.setVisibility(View.GONE);
        }
        ((TextView) findViewById(com.ixsalia.vip.R.id.datetime)).setText(productDocEntity.timeText);
    }

    /**
     * Receives productDocEntity.operator as the JSON. Type 0 is a local order: nothing is parsed
     * and the takeaway block stays hidden. Type 1 also shows the weixin marker. Any non-zero type
     * parses the JSON, and a parse failure leaves object null, which hides takeaway.
     */
    private void setOrderSource(String json, int orderType) {
        ((TextView) findViewById(R.id.orderNo)).setText(productDocEntity.getDisplayNo());

        View weixin = (View) findViewById(R.id.weixin);
        delete = findViewById(com.ixsalia.db.R.id.delete);

        JSONObject object = null;
        boolean localOrder = (orderType == 0);
        if (localOrder) {
            weixin.setVisibility(View.GONE);
        } else {
            if (orderType == 1) {
                weixin.setVisibility(View.VISIBLE);
            } else {
                weixin.setVisibility(View.GONE);
            }
            try {
                object = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setTakeawayView(object);

        if (!setBottomButton(delete, localOrder)) {
            delete.setVisibility(View.GONE);
        }
    }

    /**
     * 外卖信息
     *
     * @param object
     */
    private void setTakeawayView(JSONObject object) {
        // optString returns an empty string for a missing key, so the phone line is always set.
        // The address, name and note rows are each hidden when their value is empty.
        View takeaway = findViewById(R.id.takeaway_info);
        if (null == object) {
            takeaway.setVisibility(View.GONE);
            return;
        }
        takeaway.setVisibility(View.VISIBLE);
        ((TextView) takeaway.findViewById(R.id.takeaway_phone)).setText(object.optString("sMobile"));
        View takeawayAddressL = takeaway.findViewById(R.id.takeaway_address_l);
        String address = object.optString("sAddress", "");
        if (address.isEmpty()) {
            takeawayAddressL.setVisibility(View.GONE);
        } else {
            takeawayAddressL.setVisibility(View.VISIBLE);
            ((TextView) takeawayAddressL.findViewById(R.id.takeaway_address)).setText(address);
        }
        View takeawayNameL = takeaway.findViewById(R.id.takeaway_name_l);
        String name = object.optString("sName", "");
        if (name.isEmpty()) {
            takeawayNameL.setVisibility(View.GONE);
        } else {
            takeawayNameL.setVisibility(View.VISIBLE);
            ((TextView) takeawayNameL.findViewById(R.id.takeaway_name)).setText(name);
        }
        View weixinRemarksL = takeaway.findViewById(R.id.weixin_remarks_l);
        String remark = object.optString("sNote", "");
        if (remark.isEmpty()) {
            weixinRemarksL.setVisibility(View.GONE);
        } else {
            weixinRemarksL.setVisibility(View.VISIBLE);
            ((TextView) weixinRemarksL.findViewById(R.id.takeaway_remarks)).setText(remark);
        }
    }

    /**
     * 税费信息
     */
    private void setTaxView(@NonNull ArrayList<TaxInSettementEntity> taxEntries, double totalAmount, double serviceCharge) {
        // Returns early with the section hidden when there are no tax entries. Otherwise it lists
        // each tax and computes sales as totalAmount minus serviceCharge, the tax sum and the
        // deduction. For example, taxes 5 and 3, total 120, service charge 10 and deduction 2 give
        // sales of 100. onComplete passes getTotalCount() as serviceCharge.
        View taxLayout = findViewById(R.id.tax_l);
        if (taxEntries.isEmpty()) {
            taxLayout.setVisibility(View.GONE);
            return;
        }
        taxLayout.setVisibility(View.VISIBLE);
        ViewGroup taxList = (ViewGroup) taxLayout.findViewById(R.id.tax_list);
        double taxSum = 0;
        for (TaxInSettementEntity taxEntity : taxEntries) {
            View taxItemView = View.inflate(this, R.layout.pos_report_transaction_detailed_item_tax, null);
            ((TextView) taxItemView.findViewById(R.id.tax_name)).setText(taxEntity.getTaxName());
            ((TextView) taxItemView.findViewById(R.id.tax_product)).setText(StringUtil.formatNumber(taxEntity.getAmountOfProductList(), true, true));
            ((TextView) taxItemView.findViewById(R.id.tax_amount)).setText(StringUtil.formatNumber(taxEntity.getAmountOfTax(), true, true));
            taxSum += taxEntity.getAmountOfTax();
            taxList.addView(taxItemView);
        }
        View taxSumLayout = taxLayout.findViewById(R.id.tax_sum_l);
        ((TextView) taxSumLayout.findViewById(R.id.tax_tax)).setText(StringUtil.formatNumber(taxSum, true, true));
        ((TextView) taxSumLayout.findViewById(R.id.service_charge)).setText(StringUtil.formatNumber(serviceCharge, true, true));
        ((TextView) taxSumLayout.findViewById(R.id.tax_sales)).setText(StringUtil.formatNumber(
                totalAmount - serviceCharge - taxSum - productDocEntity.getDeductionAmount(), true, true));
    }

    /**
     * This and the three setters below only store what the presenter delivers. onComplete does the
     * rendering.
     */
    @Override
    public void setFirstLoadViewVisibility(int visibility) {
        firstLoad.setVisibility(visibility);
    }

    @Override
    public void setOrderDoc(ProductDocEntity productDocEntity) {
        this.productDocEntity = productDocEntity;
    }

    @Override
    public void setOrderHeadDoc(OrderHeadEntity orderHeadEntity) {
        this.orderHeadEntity = orderHeadEntity;
    }

    @Override
    public void setOrderPayTypes(ArrayList<PosActivityPayTypeItem> payTypeItemArrayList) {
        this.payTypeItemArrayList = payTypeItemArrayList;
    }

    @Override
    public void setRefreshVisibility(int visibility) {
        refresh.setVisibility(visibility);
    }

    /**
     * 是否使用线上会员
     */
    protected boolean isUseOnlineMember() {
        return isUseOnlineMember;
    }

    /**
     * Runs on MemberInfoLoadTask's background thread because the HTTP request blocks. It finds the
     * latest local charge document for this order, asks the member-info API using that document's
     * shop and member IDs, and assigns the field only when the result is "TRUE" and the message
     * parses. Any earlier exit leaves the field unchanged.
     */
    protected void setBpartnerDocEntityByOnline() {
        BpartnerChargeDocModel model = new BpartnerChargeDocModel(this);
        BpartnerDocEntity bpartnerDocEntity = null;
        try {
            bpartnerDocEntity = model.findLatestDoc(Long.valueOf(mOrderTime), mOrderNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        model.close();
        if (bpartnerDocEntity == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("shop_id", String.valueOf(bpartnerDocEntity.belongShopID));
        params.put("member_id", String.valueOf(bpartnerDocEntity.ID));
        params.put("user_name", RootApplication.getDbHelper().getUserName());
        params.put("password", RootApplication.getDbHelper().getPassword());
        params.put("auth_type", "0");
        params.put("version", "1");
        params.put("scope", "1");
        String responseValue = HttpRequestUtils.request(ServerConfig.ApiUrls.getMemberInfoUrl(), RootApplication.getInstance().getApplicationContext(), params);

        if (!TextUtils.isEmpty(responseValue)) {
            HashMap<String, String> resultMap = JsonParser.parseToMap(responseValue);
            if (resultMap != null && resultMap.containsKey("result")
                    && "TRUE".equals(resultMap.get("result"))) {
                HashMap<String, String> responseMessageMap = JsonParser.parseToMap(resultMap.get("message"));
                if (responseMessageMap != null) {
                    // fPoints is parsed as a double and then cast, so "12.9" becomes 12 points.
                    int points = (int) StringUtil.parseDouble((Object) responseMessageMap.get("fPoints"));
                    bpartnerDocEntity.setVipInfo(StringUtil.formatCardNumber(responseMessageMap.get("sNumber"), 9999), StringUtil.formatPhone(responseMessageMap.get("sContactMobilePhone"), 9999),
                            responseMessageMap.get("sName"), StringUtil.parseDouble((Object) responseMessageMap.get("fAmount")), points
                    );
                    this.bpartnerDocEntity = bpartnerDocEntity;
                }
            }
        }
    }

    /**
     * 删除订单
     */
    protected void deleteOrder() {
        // Deletes the whole order, with no single payment line to return.
        deleteOrReturnAll(true, null);
    }

    /**
     * 全单还款/单个支付还款
     *
     * @param deleteAll 全单
     * @param payType   单个支付方式
     */
    private void deleteOrReturnAll(boolean deleteAll, @Nullable PosActivityPayTypeItem payType) {
        DeleteOrReturnTask task = new DeleteOrReturnTask(deleteAll, payType);
        if (isUseOnlineMember()) {
            if (bpartnerDocEntity == null) {
                StringUtil.showToast(R.string.pos_return_chain_get_fail);
                return;
            }
            if (NetworkUtil.isNetworkAvailable(this)) {
                showWaitingDialog(true);
                new Thread(task).start();
            } else {
                noNetworkOnUseChainMember();
            }
        } else {
            new Thread(task).start();
        }
    }

    /**
     * Marks product data as changed and broadcasts the change action before closing the screen.
     */
    protected void onDeleteSuc() {
        getIxsaliaPreferenceManager().setProductDataChanged(true);
        sendBroadcast(new Intent("pos_activity_change_data_product"));
        finish();
    }

    /**
     * Subclasses decide how to report a failed deletion on the UI thread.
     */
    protected abstract void onDeleteFail();

    /**
     * Performs the deletion or return on a worker thread. OrderDeleteHelper's transaction is
     * marked successful only when every step reports success, and the helper always ends the
     * transaction before the outcome is posted.
     */
    private class DeleteOrReturnTask implements Runnable {
        private boolean deleteAll;
        @Nullable
        private PosActivityPayTypeItem payType;
        private ReturnedInfoEntity orderEntity;

        private DeleteOrReturnTask(boolean deleteAll, @Nullable PosActivityPayTypeItem payType) {
            this.deleteAll = deleteAll;
            this.payType = payType;
        }

        @Override
        public void run() {
            final OrderDeleteHelper helper = new OrderDeleteHelper(ReplenishmentDetailsRoot.this);
            helper.beginTransaction();
            // The member's balance before the change. It stays null when there is no member
            // record.
            Double oldAmount = null;
            if (bpartnerDocEntity != null) {
                oldAmount = bpartnerDocEntity.balance;
            }
            // The order number is passed as the last argument only for a whole-order delete.
            // payType == null tells the helper whether a single payment line is being returned.
            OrderDeleteHelper.DeleteResult result = helper.deleteOrder(mOrderNo,
                    productDocEntity.createTime, isUseOnlineMember(), oldAmount, deleteAll, payType == null, orderEntity,
                    bpartnerDocEntity, deleteAll ? mOrderNo : null);
            boolean isSuccess = result.success;
            if (isSuccess) {
                // For a single-payment return, a payment record is inserted. Its ID time is
                // result.lastId, or the current millis when lastId is zero or negative, and its
                // date comes from result.time.
                if (!deleteAll && null != payType) {
                    final PaymentRecordModel pModel = new PaymentRecordModel(ReplenishmentDetailsRoot.this);
                    pModel.setTime(result.time);
                    long time = result.lastId <= 0 ? System.currentTimeMillis() : result.lastId;
                    final String datetime = StringUtil.formatDate(false, new Date(result.time));
                    isSuccess = pModel.insertPayment(false, time, payType.payTypeID,
                            payType.name, payType.amount + "", datetime,
                            productDocEntity.createTime, payType.nSpareField1, productDocEntity.sourceType, payType.sSpareField1
                    );
                    pModel.close();
                    // Payment lines with IDs other than 10006 also get a negative member charge
                    // document, keyed as time + 1. The integer amount truncates, so 12.7 becomes
                    // -12.
                    if (isSuccess && bpartnerDocEntity != null && payType.payTypeID != 10006) {
                        BpartnerChargeDocModel chargeModel = new BpartnerChargeDocModel(ReplenishmentDetailsRoot.this);
                        chargeModel.setTime(result.time);
                        double amount = -payType.amount;
                        isSuccess = chargeModel.addChargeDoc(
                                bpartnerDocEntity.ID, 0, 370005L, -payType.amount,
                                datetime, time + 1 + "", (int) -payType.amount, payType.payTypeID, payType.nSpareField1,
                                bpartnerDocEntity, new BpartnerChargeDocModel.ChargeDocRecord(),
                                null
                        );
                        chargeModel.close();
                        if (isSuccess) {
                            // Without online members, the local member balance is adjusted by the
                            // same negative amount.
                            if (!isUseOnlineMember()) {
                                VipDao vipDao = new VipDao(ReplenishmentDetailsRoot.this);
                                isSuccess = vipDao.updateVipAmount(
                                        bpartnerDocEntity.ID, 0,
                                        0, amount, (int) amount
                                );
                                vipDao.close();
                            }
                        }
                    }
                }
                if (isSuccess) {
                    isUseOnlineMember();
                }
                if (isSuccess) {
                    if (isUseOnlineMember()) {
                        helper.setTransactionSuccessful();
                    } else {
                        helper.setTransactionSuccessful();
                    }
                }
            }
            // Ends and closes the helper whether or not the steps succeeded, and only then
            // notifies the UI thread. A failure passes result.message as the message object.
            helper.endTransaction();
            helper.close();
            if (isSuccess)
                handler.sendEmptyMessage(delete_suc);
            else {
                handler.obtainMessage(delete_fail, result.message).sendToTarget();
            }
        }
    }

    /**
     * Showing creates a non-cancelable dialog the first time and reuses it afterwards. Hiding
     * cancels the dialog only if one has been created.
     */
    protected void showWaitingDialog(boolean isShow) {
        if(isShow) {
            if(null == waitingDialog) {
                waitingDialog = new WaitingDialog(this);
                waitingDialog.setCancelable(false);
            }
            waitingDialog.show();
        }else {
            if(null != waitingDialog) {
                waitingDialog.cancel();
            }
        }
    }
}
