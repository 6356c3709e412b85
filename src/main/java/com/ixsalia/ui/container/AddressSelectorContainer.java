/*
 * Groups province, city and district selector fields under one container. Each setter writes a
 * name into its field's TextView.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.widget.TextView;

import com.ixsalia.infrastructure.R;

/**
 * 布局中的一行“省份、城市、区县”三个选择框（ui_address_province、ui_address_city、ui_address_district），
 * 点击由页面处理，选中后显示名称。
 */
public class AddressSelectorContainer extends ViewContainer<View> {
    /**
     * The three fields are fixed to their layout ids, so the row layout must use exactly these
     * ids.
     */
    public final ViewContainer<TextView> provinceField = new ViewContainer<>(R.id.ui_address_province);
    public final ViewContainer<TextView> cityField = new ViewContainer<>(R.id.ui_address_city);
    public final ViewContainer<TextView> districtField = new ViewContainer<>(R.id.ui_address_district);

    public AddressSelectorContainer(int layoutId) {
        super(layoutId);
    }

    public void setProvince(String province) {
        provinceField.getView().setText(province);
    }

    public void setCity(String city) {
        cityField.getView().setText(city);
    }

    public void setDistrict(String district) {
        districtField.getView().setText(district);
    }
}
