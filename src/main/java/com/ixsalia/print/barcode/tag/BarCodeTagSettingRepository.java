/*
 * A thin wrapper over BarCodeTagPrintSettingStore that loads, saves and compares barcode tag print
 * settings.
 */
package com.ixsalia.print.barcode.tag;

import android.content.Context;

import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSetting;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;

public class BarCodeTagSettingRepository {
	private BarCodeTagPrintSettingStore settingStore;

	public BarCodeTagSettingRepository(Context context) {
		settingStore = BarCodeTagPrintSettingStore.getInstance(context);
	}


	public BarCodeTagPrintSetting getPrintSetting() {
		return settingStore.load();
	}

	public boolean saveSetting(BarCodeTagPrintSetting printSetting) {
		return settingStore.save(printSetting);
	}

	/**
	 * Compares the argument against a fresh load using BarCodeTagPrintSetting.equals, and returns
	 * true when they differ.
	 */
	public boolean isSettingChanged(BarCodeTagPrintSetting printSetting) {
		return !printSetting.equals(settingStore.load());
	}
}
