/*
 * A dialog that collects a coupon's threshold and discount, empty for a new coupon or filled from
 * an existing one. The constructor binds the layout's views, sets the add or modify mode from the
 * coupon argument and wires the click handlers. Each handler reports to the Callback set through
 * setListener and passes the dialog itself. None of the handlers closes the dialog, so the
 * callback decides whether to dismiss it, and can call getCoupon to tell an add from an edit.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.common.ToastUtil;

public class WeshopCouponDialog extends BaseDialog {
    /**
     * Null until setListener is called; each handler checks it at click time, so a click with no
     * listener only records the tracking event.
     */
    Callback listener = null;
    /**
     * Null selects add mode; the reference is kept so the callback can read it back through
     * getCoupon.
     */
    WeshopCoupon coupon;
    TextView titleView;
    EditText thresholdEdit;
    EditText discountEdit;
    TextView confirmView;
    TextView cancelView;
    TextView deleteView;
    ViewGroup thresholdLayout;
    ViewGroup discountLayout;

    public WeshopCouponDialog(Context context, WeshopCoupon coupon){
        super(context, R.layout.dialog_weshop_coupon);
        initWindow();

        this.coupon = coupon;

        titleView = findViewById(R.id.tv_title);
        thresholdEdit = findViewById(R.id.et_threshold);
        discountEdit = findViewById(R.id.et_discount);
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);
        deleteView = findViewById(R.id.tv_delete);
        thresholdLayout = findViewById(R.id.layout_threshold);
        discountLayout = findViewById(R.id.layout_discount);

        // Add mode hides delete and leaves both fields blank; modify mode shows delete and fills
        // the fields from the coupon.
        if(coupon == null){
            deleteView.setVisibility(View.GONE);
            titleView.setText(getContext().getString(R.string.add));
        } else {
            deleteView.setVisibility(View.VISIBLE);
            titleView.setText(getContext().getString(R.string.modify));
            // String concatenation turns the value into editable text; confirm parses that text
            // back into a double.
            thresholdEdit.setText("" + coupon.getThreshold());
            discountEdit.setText("" + coupon.getDiscount());
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                // TextUtils.isEmpty only checks for zero length, so text made only of spaces gets
                // past this check and is caught by the parse below.
                if(TextUtils.isEmpty(thresholdEdit.getText())){
                    ToastUtil.instance.showToast(getContext(), getContext().getString(R.string.weshop_coupon_threshold_empty_tip));
                    return;
                }
                if(TextUtils.isEmpty(discountEdit.getText())){
                    ToastUtil.instance.showToast(getContext(), getContext().getString(R.string.weshop_coupon_discount_empty_tip));
                    return;
                }
                // Text that is not a number, such as "1.2.3", makes parseDouble throw. The click
                // then ends with that field's tip and no callback. No range check is made here.
                double threshold;
                double discount;
                try{
                    threshold = Double.parseDouble(thresholdEdit.getText().toString());
                } catch (NumberFormatException e){
                    ToastUtil.instance.showToast(getContext(), getContext().getString(R.string.weshop_coupon_threshold_empty_tip));
                    return;
                }
                try{
                    discount = Double.parseDouble(discountEdit.getText().toString());
                } catch (NumberFormatException e){
                    ToastUtil.instance.showToast(getContext(), getContext().getString(R.string.weshop_coupon_discount_empty_tip));
                    return;
                }
                // Confirm leaves the dialog open, so a callback that rejects the values can keep
                // it on screen for another try.
                if(listener != null) {
                    listener.onSave(WeshopCouponDialog.this, threshold, discount);
                }
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                if(listener != null){
                    listener.onDelete(WeshopCouponDialog.this);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                if(listener != null){
                    listener.onCancel(WeshopCouponDialog.this);
                }
            }
        });
        // Tapping anywhere in the row focuses its field, not just the small edit box.
        thresholdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                thresholdEdit.requestFocus();
            }
        });
        discountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                discountEdit.requestFocus();
            }
        });
    }

    /**
     * Can be called after construction, because the handlers read the field only when a click
     * happens.
     */
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public interface Callback{
        void onSave(WeshopCouponDialog dialog, double threshold, double discount);
        void onDelete(WeshopCouponDialog dialog);
        void onCancel(WeshopCouponDialog dialog);
    }

    public WeshopCoupon getCoupon() {
        return coupon;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog starts, so the threshold field takes focus whenever the dialog
        // is shown.
        thresholdEdit.requestFocus();
    }
}
