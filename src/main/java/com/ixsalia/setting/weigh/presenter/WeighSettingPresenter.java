package com.ixsalia.setting.weigh.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.entity.ScaleSettings;
import com.ixsalia.setting.weigh.view.WeighSettingView;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 称重设置：读出各个秤的开关和条码秤类型，页面上改的先记下，保存时写回设置。
 * 条码秤类型在选择对话框里点保存时就写回设置。
 */
public class WeighSettingPresenter {
    private final Context context;
    private final WeighSettingView view;
    private ScaleSettings saved;
    private ScaleSettings current;
    // 选择对话框里正在勾选的条码秤类型
    private Set<String> pendingTypes;

    public WeighSettingPresenter(Context context, WeighSettingView view) {
        this.context = context;
        this.view = view;
    }

    public void loadSettings() {
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        ScaleSettings settings = new ScaleSettings();
        settings.hasBarcodeScale = configuration.isBarcodeScaleEnabled();
        settings.communicationScale = configuration.isCommunicationScaleEnabled();
        settings.posScale = configuration.isPosScaleEnabled();
        settings.posHandScale = configuration.isPosHandScaleEnabled();
        settings.barcodeScaleType = configuration.getBarcodeScaleType();
        saved = settings;
        current = settings.copy();
        view.setupViews(current);
        view.setBarcodeScaleSelector(current.barcodeScaleType);
    }

    public void setBarcodeScaleEnabled(boolean enabled) {
        current.hasBarcodeScale = enabled;
    }

    public void setCommunicationScaleEnabled(boolean enabled) {
        current.communicationScale = enabled;
    }

    public void setPosScaleEnabled(boolean enabled) {
        current.posScale = enabled;
    }

    public void setPosHandScaleEnabled(boolean enabled) {
        current.posHandScale = enabled;
    }

    /**
     * 对话框里勾选或取消了一种条码秤类型。
     */
    public void selectBarcodeScaleType(int position) {
        String[] types = context.getResources().getStringArray(R.array.barcode_scale_type);
        if (position < 0 || position >= types.length) {
            return;
        }
        if (pendingTypes == null) {
            pendingTypes = new LinkedHashSet<>(splitTypes(current.barcodeScaleType));
        }
        if (!pendingTypes.remove(types[position])) {
            pendingTypes.add(types[position]);
        }
    }

    /**
     * 对话框里点了保存：按列表顺序写回设置。
     */
    public void saveBarcodeScaleType() {
        if (pendingTypes == null) {
            return;
        }
        List<String> selected = new ArrayList<>();
        for (String type : context.getResources().getStringArray(R.array.barcode_scale_type)) {
            if (pendingTypes.contains(type)) {
                selected.add(type);
            }
        }
        pendingTypes = null;
        String joined = TextUtils.join("/", selected);
        LQKConfiguration.getInstance().setBarcodeScaleBrand(joined);
        current.barcodeScaleType = joined;
        saved.barcodeScaleType = joined;
        view.setBarcodeScaleSelector(joined);
    }

    /**
     * 用条码秤时要选条码秤类型；不合要求时提示并返回 false。
     */
    public boolean checkSettings() {
        if (current.hasBarcodeScale && TextUtils.isEmpty(current.barcodeScaleType)) {
            ToastUtil.instance.showToast(context, R.string.weigh_setting_select_scale_type);
            return false;
        }
        return true;
    }

    public boolean isChanged() {
        return !current.sameAs(saved);
    }

    public boolean save() {
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        configuration.setBarcodeScaleEnabled(current.hasBarcodeScale);
        configuration.setCommunicationScaleEnabled(current.communicationScale);
        configuration.setPosScaleEnabled(current.posScale);
        configuration.setPosHandScaleEnabled(current.posHandScale);
        configuration.setBarcodeScaleBrand(current.barcodeScaleType);
        saved = current.copy();
        return true;
    }

    private static List<String> splitTypes(String joined) {
        if (TextUtils.isEmpty(joined)) {
            return new ArrayList<>();
        }
        return Arrays.asList(joined.split("/"));
    }
}
