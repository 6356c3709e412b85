/*
 * Groups the four on/off rows of the tag print settings layout, one CheckContainer per printable
 * item, each bound to its row id. BarcodeTagSettingActivity sets the root view, then reads each
 * row's switch and label.
 */
package com.ixsalia.print.barcode;

import android.widget.ScrollView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.ViewContainer;

/**
 * 标签打印开关配置
 *
 * @see R.id#activity_barcode_tag_setting
 */
public class BarcodeSwitchContainer extends ViewContainer<ScrollView> {
    /**
     * 商品名
     */
    public CheckContainer productNameSwitch = new CheckContainer(R.id.layout_print_productName_switch);
    /**
     * 打印的商品价格
     */
    public CheckContainer productPriceSwitch = new CheckContainer(R.id.layout_print_productPrince_switch);
    /**
     * 打印的商品会员价
     */
    public CheckContainer vipPriceSwitch = new CheckContainer(R.id.layout_print_productVipPrice_switch);
    /**
     * 商品条码
     */
    public CheckContainer barcodeSwitch = new CheckContainer(R.id.layout_print_productBarcode_switch);

    public BarcodeSwitchContainer(int layoutId) {
        super(layoutId);
    }
}
