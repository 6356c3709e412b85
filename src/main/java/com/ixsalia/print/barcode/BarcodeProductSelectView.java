package com.ixsalia.print.barcode;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.importing.BaseView;
import com.ixsalia.ui.dialog.AccountPickerDialog;

import java.util.List;
import java.util.Map;

/**
 * Description: 商品选择界面
 */
public interface BarcodeProductSelectView extends BaseView {

    /**
     * 选择了条码打印（直接打商品条码）
     *
     * @param productEntity 打印的商品信息
     */
    void setupData(ProductEntity productEntity);

    /**
     * 显示选择对话框
     *
     * @param inventoryList 批次列表
     * @param listener      批次选中监听
     */
    void showSelectDialog(List<Map<String, Object>> inventoryList, AccountPickerDialog.AccountSelectListener listener);
}
