/*
 * Lets the user pick how many decimal places are stored (0, 1 or 2) and, in the standard edition,
 * switch on an auto mode that fixes the value at 2. onCreate reads both settings from
 * LQKConfiguration, shows the current count with a matching example text, and wires a lazily built
 * choice dialog to the decimals row. checkAutoHix writes to tvDecimals and vDecimals, so it can
 * only run after both are assigned. While auto is on it forces 2 and makes the row unclickable,
 * and otherwise it makes the row clickable again.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.util.ToastUtil;

public class SettingDecimals extends ActivityRoot {

    /**
     * Assigned in onCreate and shared with checkAutoHix and the dialog listener.
     */
    TextView tvDecimals;
    View vDecimals;
    TextView tvDecimalsEx;
    private OptionDialog decimalsSelectDialog;
    private String[] decimalsList = new String[]{"0", "1", "2"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.pos_setting_decimals);
        setTitleTextViewHideRightView(R.string.pos_cashier_decimal_set);

        //是否有小票测试
        View auto_hix_l = findViewById(R.id.auto_hix_l);

        vDecimals = findViewById(R.id.decimals_l);
        tvDecimalsEx = (TextView) findViewById(R.id.decimals_example);

        boolean b_auto_hix = false;
        // The auto row is used only in the standard edition. Elsewhere b_auto_hix stays false, so
        // the final checkAutoHix call leaves the decimals row clickable.
        boolean hasReceipt = AppSettings.getInstance().isStandardVersion();
        if (!hasReceipt) {//无小票不显示
            auto_hix_l.setVisibility(View.GONE);

            vDecimals.setBackgroundResource(R.anim.shape_rounded_rectangle_only_click);
        } else {
            b_auto_hix = LQKConfiguration.getInstance().isAutoHix();

            auto_hix_l.setSelected(b_auto_hix);
            auto_hix_l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    // Flips the row's own selected state, and checkAutoHix applies it before the
                    // flag is saved. Switching on shows a prompt dialog every time.
                    v.setSelected(!v.isSelected());

                    checkAutoHix(v.isSelected());

                    LQKConfiguration.getInstance().setAutoHix(v.isSelected());
                    if (v.isSelected()) {

                        final ConfirmDialog autoDecimalsDialog = new ConfirmDialog(getActivity(), 3,
                                null);
                        autoDecimalsDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
                        autoDecimalsDialog.setMessageText(getString(R.string.pos_cashier_decimal_auto_prompt));
                        autoDecimalsDialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_dialog_button_ok));
                        autoDecimalsDialog.show();

                    }
                }
            });
        }
        tvDecimals = (TextView) vDecimals.findViewById(R.id.decimals);

        // The stored count is matched against decimalsList to set the label's index tag, so 1
        // gives tag 1. An unmatched value leaves no tag but is still shown as text.
        String decimals_save = "" + LQKConfiguration.getInstance().getDecimals();
        for (int i = 0; i < decimalsList.length; i++) {
            if (decimals_save.equals(decimalsList[i])) {
                tvDecimals.setTag(i);
                break;
            }
        }
        tvDecimals.setText(decimals_save);
        vDecimals.setTag(tvDecimals);

        setDecimalsExample(decimals_save);

        vDecimals.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (decimalsSelectDialog == null) {
                    decimalsSelectDialog = new SingleChoiceDialog(SettingDecimals.this.getActivity(), decimalsList, new OptionDialog.OnItemSelectListener<CharSequence>() {
                        @Override
                        public void onItemSelected(OptionDialog dialog,int which, CharSequence item) {
                            LQKConfiguration.getInstance().setDecimals(ToastUtil.parseInt(item.toString()));
                            setDecimalsExample(item.toString());
                            ToastUtil.showToast(R.string.pos_change_decimals_hint);
                        }
                    });
                    decimalsSelectDialog.bindTextView((TextView) v.getTag(), -1);
                    decimalsSelectDialog.setTitle(R.string.pos_cashier_decimal_number);
                }
                decimalsSelectDialog.show();
            }
        });
        // Applies the saved auto state last, once both views are set, so an active auto mode
        // overrides the count just shown.
        checkAutoHix(b_auto_hix);
    }

    /**
     * When check is true, it writes 2 to the label, its tag, configuration and example, and makes
     * the row unclickable so the dialog cannot open. When check is false it only makes the row
     * clickable again and keeps the stored count.
     */
    private void checkAutoHix(boolean check) {
        if (check) {
            tvDecimals.setText("2");
            tvDecimals.setTag(2);
            LQKConfiguration.getInstance().setDecimals(2);
            setDecimalsExample("2");
            vDecimals.setClickable(false);
        } else {
            vDecimals.setClickable(true);
        }
    }

    /**
     * Maps "0", "1" or "2" to its example string; any other value leaves the previous example text
     * unchanged.
     */
    private void setDecimalsExample(String decimals_save) {
        if ("1".equals(decimals_save)) {
            tvDecimalsEx.setText(R.string.decimal_example_one);
        } else if ("2".equals(decimals_save)) {
            tvDecimalsEx.setText(R.string.decimal_example_two);
        } else if ("0".equals(decimals_save)) {
            tvDecimalsEx.setText(R.string.decimal_example_zero);
        }
    }
}
