/*
 * Edits the take-out marketing settings: a minimum order price, a WeChat discount rate, an order
 * discount rate and a coupon list. onCreate must request the custom title feature before
 * MarketingContentView.create sets the content view. It then builds the presenter with this
 * activity as its contract and calls load(), and only afterwards fills labels and attaches
 * listeners. The contract setters write values into the form, and setValues reads the three inputs
 * back, validates them and pushes them into the presenter; save and the back button both go
 * through it. Coupons are picked in WeshopCouponsActivity, and the returned list goes to the
 * presenter through onActivityResult.
 */
package com.ixsalia.pos.industry.weiorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.CouponContainer;
import com.ixsalia.ui.container.InputContainer;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.LoadingDialog;
import com.ixsalia.util.filter.DecimalInputFilter;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;

/**
 * 营销活动
 */
public class TakeOutMarketingActivity extends ActivityRoot implements MarketingContract {
    /**
     * Request code for the coupon picker; onActivityResult reads a coupon list only when the reply
     * carries this code and RESULT_OK.
     */
    private static final int REQUEST_COUPONS = 1;

    /**
     * Inflated layout wrapper, created in onCreate before anything touches its inputs; every
     * contract setter and setValues reads or writes through it.
     */
    MarketingContentView content;
    TitleBar titleBar;

    MarketingPresenter presenter;
    /**
     * Coupon list last handed over by setCoupons; it stays null until the contract sets it, and it
     * is sent to the picker as the current selection.
     */
    ArrayList<WeshopCoupon> coupons;

    private void setListeners() {
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // setValues runs first so that typed values reach the presenter before hasChanges
                // is asked. An invalid field (setValues returns false) also opens the dialog,
                // after its toast, instead of leaving silently.
                if (!setValues() || presenter.hasChanges()) {
                    showExitingDialog();
                } else {
                    finish();
                }
            }
        });

        titleBar.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                save();
            }
        });

        content.couponLayout.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // The picker receives the current list under "couponList" and is read back under
                // the same key in onActivityResult; a null coupons field is passed as a null
                // extra.
                Intent intent = new Intent(getActivity(), WeshopCouponsActivity.class);
                intent.putExtra("couponList", coupons); // 传入已有选项
                startActivityForResult(intent, REQUEST_COUPONS);
            }
        });
    }

    /**
     * 设置并检查输入数据
     *
     * @return true 设置成功 ,false 设置失败
     */
    private boolean setValues() {
         /* 设置起送价格 */
        String priceText = content.startPriceLayout.input.getView().getText().toString();
        // Fields are checked in the order start price, WeChat discount, order discount, and the
        // method returns at the first failure, so fields before the failing one are already
        // written to the presenter. Example: price "20" and WeChat "120" set a start price of
        // 20.0, then toast the invalid-discount message and return false without touching the
        // order discount.
        if (TextUtils.isEmpty(priceText)) {
            ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(
                    R.string.takeout_marketing_null_start_price));
            return false;
        } else {
            // The start price has no range check: any text Double.parseDouble accepts, including
            // "0", is stored.
            Double startPrice = inputNumber(priceText, R.string.takeout_marketing_null_start_price);
            if (startPrice == null) {
                return false;
            }
            presenter.setStartPrice(startPrice);
        }

         /* 设置微信折扣率 */
        String discountText = content.wechatDiscountLayout.input.getView().getText().toString();

        if (TextUtils.isEmpty(discountText)) {
            ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(
                    R.string.takeout_marketing_null_wechat_discount));
            return false;
        } else {
            Double discount = inputNumber(discountText, R.string.takeout_marketing_null_wechat_discount);
            if (discount == null) {
                return false;
            }
            // Discounts are percentages allowed from 0 to 100 inclusive: "100" passes, and
            // "100.01" toasts takeout_marketing_invalid_discount. This check applies whatever the
            // input filter lets through.
            if (discount < 0 || discount > 100) {
                ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(
                        R.string.takeout_marketing_invalid_discount));
                return false;
            } else {
                presenter.setWechatDiscount(discount);
            }
        }
         /* 设置订单折扣率 */

        discountText = content.orderDiscountLayout.input.getView().getText().toString();

        if (TextUtils.isEmpty(discountText)) {
            ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(
                    R.string.takeout_marketing_null_order_discount));
            return false;
        } else {
            Double discount = inputNumber(discountText, R.string.takeout_marketing_null_order_discount);
            if (discount == null) {
                return false;
            }
            if (discount < 0 || discount > 100) {
                ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(
                        R.string.takeout_marketing_invalid_discount));
                return false;
            } else {
                presenter.setOrderDiscount(discount);
            }
        }

        return true;
    }

    /**
     * 输入框的数字；只有 "." 等不是数字时提示 emptyTip，返回 null
     */
    private Double inputNumber(String text, int emptyTip) {
        // Covers text that gets past the empty check but is not a number, such as "."; partial
        // forms like "8." and ".5" parse to 8.0 and 0.5 and are accepted.
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            ToastUtil.instance.showToast(TakeOutMarketingActivity.this, getString(emptyTip));
            return null;
        }
    }

    /**
     * Touches only labels, units, input types and filters, never the input text, so values already
     * written through the contract setters stay in place.
     */
    private void setupViews() {
        titleBar.titleText.setText(getString(R.string.takeout_marketing_settings_title));
        titleBar.saveButton.setText(getString(com.ixsalia.db.R.string.save));
        titleBar.extraView.setVisibility(View.GONE);

        content.wechatLabel.getView().setText(getString(R.string.takeout_marketing_settings_wechat_label));
        content.orderLabel.getView().setText(getString(R.string.takeout_marketing_settings_order_label));

        content.startPriceLayout.label.getView().setText(R.string.weshop_payment_minimal_price);
        content.startPriceLayout.unit.getView().setText(R.string.currency_unit);

        content.couponLayout.label.getView().setText(getString(R.string.weshop_payment_coupons));

        content.wechatDiscountLayout.label.getView().setText(getString(
                R.string.takeout_marketing_settings_wechat_discount));
        content.wechatDiscountLayout.unit.getView().setText("%");
        content.orderDiscountLayout.unit.getView().setText("%");
        content.orderDiscountLayout.label.getView().setText(getString(
                R.string.takeout_marketing_settings_order_discount));

        content.introTitle.getView().setText(getString(R.string.takeout_marketing_settings_intro_title));
        content.intro.getView().setText(getString(R.string.takeout_marketing_settings_intro));

        // All three inputs get a numeric keyboard with the decimal flag and no signed flag.
        content.startPriceLayout.input.getView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                .TYPE_NUMBER_FLAG_DECIMAL);
        content.wechatDiscountLayout.input.getView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                .TYPE_NUMBER_FLAG_DECIMAL);
        content.orderDiscountLayout.input.getView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                        .TYPE_NUMBER_FLAG_DECIMAL);

        // Only the two discount inputs get DecimalInputFilter filters; the start price input has
        // none.
        content.wechatDiscountLayout.input.getView().setFilters(DecimalInputFilter.createFilters(999, 2));
        content.orderDiscountLayout.input.getView().setFilters(DecimalInputFilter.createFilters(999, 2));
    }

    /**
     * Shown when leaving with invalid input or unsaved changes. Confirm runs save(), which
     * validates again and may stop on a toast; discard closes without saving; cancel keeps the
     * screen and its edits.
     */
    private void showExitingDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                save();
            }

            @Override
            public void onDiscard() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
        dialog.setLeftButton(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
        dialog.setRightButton(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
        dialog.show();
    }

    /**
     * Contract hook through which the presenter can close the screen.
     */
    @Override
    public void exit() {
        finish();
    }

    @Override
    public void hideProgress() {
        LoadingDialog.hide(this);
    }

    /**
     * Only a RESULT_OK reply to REQUEST_COUPONS is handled. The returned list goes to the
     * presenter, not to the coupons field, which changes only when setCoupons is called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_COUPONS) {
                ArrayList<WeshopCoupon> couponList = (ArrayList<WeshopCoupon>) data.getSerializableExtra("couponList");
                presenter.setCoupons(couponList);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which MarketingContentView.create
        // calls; Android throws if content was already added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        content = MarketingContentView.create(this);
        titleBar = TitleBar.create(this);

        // content already exists when load() runs, so the contract setters can write into the
        // inputs even if they are called during load.
        presenter = new MarketingPresenter(this, this);
        presenter.load();
        setupViews();
        setListeners();
    }

    /**
     * Shared by the save button and the exit dialog; presenter.save() runs only when setValues has
     * stored all three fields.
     */
    public void save() {
        if (setValues()) {
            presenter.save();
        }
    }


    @Override
    public void setCoupons(ArrayList<WeshopCoupon> coupons) {
        this.coupons = coupons;
    }

    @Override
    public void setOrderDiscount(double discount) {
        // discount + "" uses Java's double formatting, so 85 shows as "85.0", which setValues
        // parses back to 85.0; the two setters below work the same way.
        content.orderDiscountLayout.input.getView().setText(discount + "");
    }

    @Override
    public void setStartPrice(double startPrice) {
        content.startPriceLayout.input.getView().setText(startPrice + "");
    }

    @Override
    public void setWechatDiscount(double wechatDiscount) {
        content.wechatDiscountLayout.input.getView().setText(wechatDiscount + "");
    }

    @Override
    public void showError(String message) {
        ToastUtil.instance.showToast(getActivity(), message);
    }

    @Override
    public void showProgress() {
        LoadingDialog.show(this);
    }

    /**
     * Holds the ids of the marketing layout's views; create inflates the layout, makes it the
     * activity content and binds the container to that root before any field is used.
     */
    public static class MarketingContentView extends ViewContainer<ViewGroup> {
        public ViewContainer<TextView> wechatLabel = new ViewContainer<TextView>(R.id.tv_wechat_label);
        public InputContainer startPriceLayout = new InputContainer(R.id.layout_start_price);
        public CouponContainer couponLayout = new CouponContainer(R.id.layout_coupon);
        public InputContainer wechatDiscountLayout = new InputContainer(R.id.layout_wechat_discount);
        public ViewContainer<TextView> orderLabel = new ViewContainer<TextView>(R.id.tv_order_label);
        public InputContainer orderDiscountLayout = new InputContainer(R.id.layout_order_discount);

        public ViewContainer<TextView> introTitle = new ViewContainer<TextView>(R.id.tv_intro_title);
        public ViewContainer<TextView> intro = new ViewContainer<TextView>(R.id.tv_intro);

        public MarketingContentView(int viewId) {
            super(viewId);
        }

        public static MarketingContentView create(Activity activity) {
            View root = LayoutInflater.from(activity).inflate(R.layout.activity_takeout_marketing, null);
            activity.setContentView(root);
            MarketingContentView container = new MarketingContentView(android.R.id.content);
            container.bind(root);
            return container;
        }
    }
}
