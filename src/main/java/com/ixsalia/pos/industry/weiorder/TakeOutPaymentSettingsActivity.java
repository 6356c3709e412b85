/*
 * Lets the user switch four take-out payment options on or off: WeChat payment, payment on
 * arrival, and Alipay and WeChat order payment. Each checkbox forwards its new state to
 * PaymentSettingsPresenter, and tapping a row clicks its checkbox, so both routes go through the
 * same listener. The PaymentSettingsContract methods implemented here set checkbox states, show or
 * hide two rows, and open confirmation dialogs whose confirm re-sends the enabled state to the
 * presenter. onCreate requests the custom title before the content view is set, then creates the
 * presenter and calls load() before labels and listeners are attached.
 */
package com.ixsalia.pos.industry.weiorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.LoadingDialog;
import com.ixsalia.util.common.ToastUtil;

/**
 * Resource ids without a package prefix come from the imported com.ixsalia.db.R, while the
 * screen's own layout, ids and most strings are named through com.ixsalia.rhodolite.R.
 */
public class TakeOutPaymentSettingsActivity extends ActivityRoot implements PaymentSettingsContract {

    PaymentContentView content;
    TitleBar titleBar;

    /**
     * Created in onCreate with this activity as its contract; every checkbox listener, save and
     * onBackPressed call into it, and it is assigned before setListeners runs.
     */
    PaymentSettingsPresenter presenter;

    private void setListeners() {
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                // Routes the title back button through the onBackPressed override, so it gets the
                // same unsaved-changes check as the system back key.
                onBackPressed();
            }
        });

        titleBar.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                save();
            }
        });

        // setChecked fires this listener whenever the state actually changes, including calls from
        // the contract setters below, so a state set by code after setListeners also reaches the
        // presenter. States set before setListeners runs, such as during load, are not reported
        // back.
        content.wechatPaymentLayout.checkBox.getView().setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TrackViewHelper.trackViewOnCheckedChanged(compoundButton, b);
                presenter.onWechatPaymentChanged(b);
            }
        });

        content.arrivalPaymentLayout.checkBox.getView().setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TrackViewHelper.trackViewOnCheckedChanged(compoundButton, b);
                presenter.onArrivalPaymentChanged(b);
            }
        });

        content.orderAlipayPaymentLayout.checkBox.getView().setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TrackViewHelper.trackViewOnCheckedChanged(compoundButton, b);
                presenter.onOrderAlipayChanged(b);
            }
        });

        content.orderWechatPaymentLayout.checkBox.getView().setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TrackViewHelper.trackViewOnCheckedChanged(compoundButton, b);
                presenter.onOrderWechatChanged(b);
            }
        });

        // A row tap calls performClick on its checkbox, which toggles it and so fires the
        // checked-change listener above; the row itself holds no state.
        content.wechatPaymentLayout.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                content.wechatPaymentLayout.checkBox.getView().performClick();
            }
        });

        content.arrivalPaymentLayout.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                content.arrivalPaymentLayout.checkBox.getView().performClick();
            }
        });

        content.orderAlipayPaymentLayout.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                content.orderAlipayPaymentLayout.checkBox.getView().performClick();
            }
        });

        content.orderWechatPaymentLayout.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                content.orderWechatPaymentLayout.checkBox.getView().performClick();
            }
        });
    }

    /**
     * Sets labels, row backgrounds and intro text only; checkbox states are left as the contract
     * setters put them.
     */
    private void setupViews() {
        titleBar.extraView.setVisibility(View.GONE);
        titleBar.saveButton.setText(getString(R.string.save));
        titleBar.titleText.setText(getString(com.ixsalia.rhodolite.R.string.takeout_payment_settings_title));

        content.wechatLabel.getView().setText(getString(com.ixsalia.rhodolite.R.string.takeout_marketing_settings_wechat_label));
        content.orderLabel.getView().setText(getString(com.ixsalia.rhodolite.R.string.takeout_marketing_settings_order_label));

        content.wechatPaymentLayout.label.getView().setText(getString(com.ixsalia.rhodolite.R.string.weshop_payment_wechat_pay));
        content.arrivalPaymentLayout.label.getView().setText(getString(R.string.weshop_payment_arrival_pay));
        content.orderAlipayPaymentLayout.label.getView().setText(getString(com.ixsalia.rhodolite.R.string.order_payment_alipay));
        content.orderWechatPaymentLayout.label.getView().setText(getString(com.ixsalia.rhodolite.R.string.order_payment_wechat_pay));

        content.wechatPaymentLayout.getView().setBackground(getResources().getDrawable(R.drawable.click_state));
        content.arrivalPaymentLayout.getView().setBackground(getResources().getDrawable(R.drawable.click_state));
        content.orderAlipayPaymentLayout.getView().setBackground(getResources().getDrawable(R.drawable.click_state));
        content.orderWechatPaymentLayout.getView().setBackground(getResources().getDrawable(R.drawable
                .click_state));

        content.introTitle.getView().setText(getString(com.ixsalia.rhodolite.R.string.takeout_payment_settings_intro_title));
        content.introText.getView().setText(getString(com.ixsalia.rhodolite.R.string.takeout_payment_settings_intro));
    }

    /**
     * Confirm calls presenter.save() directly instead of save(); because checkValues always
     * returns true, both end in the same call.
     */
    private void showExitingDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.save();
            }

            @Override
            public void onDiscard() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle(getString(R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessage(getString(R.string.pos_quit_save_hint_dialog_msg));
        dialog.setLeftButton(getString(R.string.pos_quit_save_hint_dialog_cancel));
        dialog.setRightButton(getString(R.string.pos_quit_save_hint_dialog_sure));
        dialog.show();
    }

    @Override
    public void hideProgress() {
        LoadingDialog.hide(this);
    }

    /**
     * Overridden so that both the system back key and the title back button ask about unsaved
     * changes; with none, the screen simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (presenter.hasChanges()) {
            showExitingDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which PaymentContentView.create calls, or Android
        // throws because content was already added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = PaymentContentView.create(this);
        titleBar = TitleBar.create(this);


        presenter = new PaymentSettingsPresenter(this, this);
        presenter.load();

        setupViews();
        setListeners();
    }

    /**
     * Save path for the title button; presenter.save() is reached only when checkValues passes,
     * which it always does.
     */
    public void save() {
        if (checkValues()) {
            presenter.save();
        }
    }

    /**
     * Contract setter. Because setChecked fires the checked-change listener when the state
     * changes, calling this after setListeners also calls presenter.onArrivalPaymentChanged with
     * the new value; the three setters below behave the same way.
     */
    @Override
    public void setArrialPayment(boolean checked) {
        content.arrivalPaymentLayout.checkBox.getView().setChecked(checked);
    }

    @Override
    public void setOrderAlipayPayment(boolean checked) {
        content.orderAlipayPaymentLayout.checkBox.getView().setChecked(checked);
    }

    @Override
    public void setOrderWechatPayment(boolean checked) {
        content.orderWechatPaymentLayout.checkBox.getView().setChecked(checked);
    }

    @Override
    public void setWechatPayment(boolean checked) {
        content.wechatPaymentLayout.checkBox.getView().setChecked(checked);
    }

    @Override
    public void showArrivalDialog() {
        // Confirm re-sends the enabled arrival-payment state to the presenter. However the dialog
        // closes (cancel, back, outside touch, or after confirm), the presenter stops waiting for
        // the confirmation, so a later tick asks again.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.onArrivalPaymentChanged(true);
            }

            @Override
            public void onDiscard() {

            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle("");
        dialog.setLeftButton(getString(com.ixsalia.rhodolite.R.string.Cancel));
        dialog.setRightButton(getString(com.ixsalia.rhodolite.R.string.ok_button_string));
        dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.takeout_payment_wechat_dialog));
        dialog.setOnDismissListener(d -> presenter.onConfirmDialogClosed());
        dialog.show();
    }

    @Override
    public void showError(String message) {
        ToastUtil.instance.showToast(this, message);
    }

    @Override
    public void showOrderAliPayDialog() {
        // Same pattern as showArrivalDialog, for Alipay order payment.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.onOrderAlipayChanged(true);
            }

            @Override
            public void onDiscard() {

            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle("");
        dialog.setLeftButton(getString(com.ixsalia.rhodolite.R.string.Cancel));
        dialog.setRightButton(getString(com.ixsalia.rhodolite.R.string.ok_button_string));
        dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.takeout_payment_order_dialog));
        dialog.setOnDismissListener(d -> presenter.onConfirmDialogClosed());
        dialog.show();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden row takes no space in the layout; its checkbox keeps
     * its checked state while hidden.
     */
    @Override
    public void showOrderAlipay(boolean visible) {
        if (visible) {
            content.orderAlipayPaymentLayout.getView().setVisibility(View.VISIBLE);
        } else {
            content.orderAlipayPaymentLayout.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void showOrderWechatDialog() {
        // Same pattern as showArrivalDialog. This dialog uses the same message text as
        // showOrderAliPayDialog.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.onOrderWechatChanged(true);
            }

            @Override
            public void onDiscard() {

            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle("");
        dialog.setLeftButton(getString(com.ixsalia.rhodolite.R.string.Cancel));
        dialog.setRightButton(getString(com.ixsalia.rhodolite.R.string.ok_button_string));
        dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.takeout_payment_order_dialog));
        dialog.setOnDismissListener(d -> presenter.onConfirmDialogClosed());
        dialog.show();
    }

    /**
     * Pairs with hideProgress; both go through LoadingDialog with this activity.
     */
    @Override
    public void showProgress() {
        LoadingDialog.show(this);
    }

    @Override
    public void showWechatDialog() {
        // Same pattern as showArrivalDialog: confirm re-sends the enabled WeChat payment state.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.onWechatPaymentChanged(true);
            }

            @Override
            public void onDiscard() {

            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setTitle("");
        dialog.setLeftButton(getString(com.ixsalia.rhodolite.R.string.Cancel));
        dialog.setRightButton(getString(com.ixsalia.rhodolite.R.string.ok_button_string));
        dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.takeout_payment_wechat_dialog));
        dialog.setOnDismissListener(d -> presenter.onConfirmDialogClosed());
        dialog.show();
    }

    /**
     * Same VISIBLE/GONE switch as showOrderAlipay, applied to the WeChat payment row.
     */
    @Override
    public void showWechatPayment(boolean visible) {
        if (visible) {
            content.wechatPaymentLayout.getView().setVisibility(View.VISIBLE);
        } else {
            content.wechatPaymentLayout.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Validation step used by save(). This screen has no text inputs, only checkboxes, and the
     * method returns true unconditionally.
     */
    public boolean checkValues() {
        return true;
    }

    /**
     * Four checkbox rows plus label and intro texts. create inflates the payment layout, makes it
     * the activity content and binds the container to that root before any field is used.
     */
    public static class PaymentContentView extends ViewContainer<ViewGroup> {
        public CheckContainer wechatPaymentLayout = new CheckContainer(com.ixsalia.rhodolite.R.id.layout_wechat_payment);
        public CheckContainer arrivalPaymentLayout = new CheckContainer(com.ixsalia.rhodolite.R.id.layout_arrival_payment);
        public CheckContainer orderAlipayPaymentLayout = new CheckContainer(com.ixsalia.rhodolite.R.id.layout_order_alipay_payment);
        public CheckContainer orderWechatPaymentLayout = new CheckContainer(com.ixsalia.rhodolite.R.id.layout_order_wechat_payment);

        public ViewContainer<TextView> wechatLabel = new ViewContainer<TextView>(com.ixsalia.rhodolite.R.id.tv_wechat_label);
        public ViewContainer<TextView> orderLabel = new ViewContainer<TextView>(com.ixsalia.rhodolite.R.id.tv_order_label);

        public ViewContainer<TextView> introText = new ViewContainer<TextView>(com.ixsalia.rhodolite.R.id.tv_intro);
        public ViewContainer<TextView> introTitle = new ViewContainer<TextView>(com.ixsalia.rhodolite.R.id.tv_intro_title);

        public PaymentContentView(int viewId) {
            super(viewId);
        }

        public static PaymentContentView create(Activity activity) {
            View root = LayoutInflater.from(activity).inflate(com.ixsalia.rhodolite.R.layout.activity_takeout_payment, null);
            activity.setContentView(root);
            PaymentContentView container = new PaymentContentView(android.R.id.content);
            container.bind(root);
            return container;
        }
    }
}
