/*
 * Finds products by partial barcode for a product-selection view and hands the chosen one to that
 * view. A single match goes straight to view.setupData. Several matches become name/code rows
 * shown through the view's selection dialog, whose listener maps the picked row back into the
 * stored products list. It also exposes the stored barcode tag print setting loaded from the
 * shared store.
 */
package com.ixsalia.print.barcode.tag;

import android.content.Context;

import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.print.barcode.BarcodeProductSelectView;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSetting;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCodeProductLookup {
	BarcodeProductSelectView view;
	/**
	 * Results of the last search; dialogListener reads from it by row position, so a new search
	 * changes what a pending pick resolves to.
	 */
	ArrayList<ProductEntity> products;
	Context context;
	private final BarCodeTagPrintSettingStore settingStore;

	public BarCodeProductLookup(Context context, BarcodeProductSelectView view) {
		this.view = view;
		this.context = context;
		settingStore = BarCodeTagPrintSettingStore.getInstance(this.context);
	}

	public BarCodeTagPrintSetting getPrintSetting() {
		return settingStore.load();
	}

	/**
	 * searchSpareField3 only changes the code column in the picker rows, not the query itself.
	 */
	public void searchProducts(String code, boolean searchSpareField3) {
		RetailProductBusinessModel businessModel = new RetailProductBusinessModel(context);
		//根据搜索进行查询
		products = businessModel.queryByBarcodeLike(code, 0, 0, true);
		// Zero matches shows a toast, one fills the view directly, and more go through the view's
		// dialog.
		if (products.size() == 0) {
			//不存在产品
			ToastUtil.showShort(R.string.pos_product_code_no_product);
		} else if (products.size() == 1) {
			view.setupData(products.get(0));
		} else {
			List<Map<String, Object>> dialogItems = buildDialogItems(products, searchSpareField3);
			view.showSelectDialog(dialogItems, dialogListener);

		}
	}

	AccountPickerDialog.AccountSelectListener dialogListener = new AccountPickerDialog.AccountSelectListener() {
		@Override
		public void onSelected(int position) {
			// The view is cleared before it is filled, so nothing from an earlier product is left
			// over.
			view.clearView();
			view.setupData(products.get(position));
		}

		@Override
		public void onDismiss(boolean byKeydown) {
			DialogHelper.applyDefault(this, byKeydown);
		}
	};

	/**
	 * Each row's "code" is either the barcode or nSpareField3 followed by "(color/size)". For
	 * example, nSpareField3 of 12, color Blue and size L gives "12 (Blue/L)".
	 */
	private List<Map<String, Object>> buildDialogItems(ArrayList<ProductEntity> products, boolean searchSpareField3) {
		final List<Map<String, Object>> listTip = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < products.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			ProductEntity productEntity = products.get(i);
			map.put("name", products.get(i).name);
			if (!searchSpareField3) {
				map.put("code", String.format("%s (%s/%s)", products.get(i).barcode, productEntity.getClothesSizeInfo().getColor().getName(),
						productEntity.getClothesSizeInfo().getSize().getName()));
			} else {
				map.put("code", String.format("%s (%s/%s)", String.valueOf(productEntity.getnSpareField3()), productEntity.getClothesSizeInfo().getColor().getName(),
						productEntity.getClothesSizeInfo().getSize().getName()));
			}
			listTip.add(map);
		}

		return listTip;
	}

}
