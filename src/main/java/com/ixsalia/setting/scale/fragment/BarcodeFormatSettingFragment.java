package com.ixsalia.setting.scale.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.barcodescale.contract.EditableFragment;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.util.common.ToastUtil;

/**
 * 条码秤条码的格式：标志位、逐位的格式、金额和重量的小数位数。标题栏右边的按钮为保存。
 */
public class BarcodeFormatSettingFragment extends FragmentRoot implements EditableFragment {
    private EditText prefixInput;
    private EditText formatInput;
    private EditText amountDecimalsInput;
    private EditText weightDecimalsInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_barcode_format_setting, container, false);
        prefixInput = root.findViewById(R.id.barcode_format_prefix);
        formatInput = root.findViewById(R.id.barcode_format_format);
        amountDecimalsInput = root.findViewById(R.id.barcode_format_amount_decimals);
        weightDecimalsInput = root.findViewById(R.id.barcode_format_weight_decimals);
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        prefixInput.setText(configuration.getScaleCodePrefix());
        formatInput.setText(configuration.getScaleCodeFormat());
        amountDecimalsInput.setText(String.valueOf(configuration.getScaleAmountDecimals()));
        weightDecimalsInput.setText(String.valueOf(configuration.getScaleWeightDecimals()));
        return root;
    }

    @Override
    public boolean isChanged() {
        if (prefixInput == null) {
            return false;
        }
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        return !text(prefixInput).equals(configuration.getScaleCodePrefix())
                || !text(formatInput).equals(configuration.getScaleCodeFormat())
                || !text(amountDecimalsInput).equals(String.valueOf(configuration.getScaleAmountDecimals()))
                || !text(weightDecimalsInput).equals(String.valueOf(configuration.getScaleWeightDecimals()));
    }

    /**
     * 检查后保存；不合要求时提示，不保存。
     */
    @Override
    public void save() {
        String format = text(formatInput);
        String prefix = text(prefixInput);
        int flagDigits = 0;
        while (flagDigits < format.length() && format.charAt(flagDigits) == 'd') {
            flagDigits++;
        }
        if (flagDigits == 0 || !format.matches("d+[sze]*c?") || !format.contains("s")
                || !(format.contains("z") || format.contains("e"))) {
            ToastUtil.instance.showToast(getContext(), R.string.barcode_format_invalid);
            return;
        }
        if (prefix.length() != flagDigits || !prefix.matches("\\d+")) {
            ToastUtil.instance.showToast(getContext(), R.string.barcode_format_prefix_invalid);
            return;
        }
        Integer amountDecimals = decimals(amountDecimalsInput);
        Integer weightDecimals = decimals(weightDecimalsInput);
        if (amountDecimals == null || weightDecimals == null) {
            ToastUtil.instance.showToast(getContext(), R.string.barcode_format_decimals_invalid);
            return;
        }
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        configuration.setScaleCodeFormat(format);
        configuration.setScaleCodePrefix(prefix);
        configuration.setScaleAmountDecimals(amountDecimals);
        configuration.setScaleWeightDecimals(weightDecimals);
        ToastUtil.instance.showToast(getContext(), R.string.barcode_format_saved);
    }

    @Override
    public void onRightButtonClick(TitleBar titleBar) {
        save();
    }

    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    // 0 到 3 位，不合要求时为 null
    private static Integer decimals(EditText input) {
        String text = text(input);
        if (!text.matches("[0-3]")) {
            return null;
        }
        return Integer.parseInt(text);
    }
}
