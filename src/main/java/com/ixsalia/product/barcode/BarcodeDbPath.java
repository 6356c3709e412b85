package com.ixsalia.product.barcode;

import android.content.Context;
import android.os.Environment;

import com.ixsalia.db.R;

import java.io.File;

public class BarcodeDbPath {
	/**
	 * get the barcode directory on external storage, creating it if missing
	 */
	public static String barcodeDir(Context mContext) {
		// The returned path ends with a slash and is returned whether or not mkdirs succeeds.
		String sPath = Environment.getExternalStorageDirectory().getPath()
				+ "/";
		sPath += mContext.getString(R.string.pos_barcode_dir) + "/";
		File f = new File(sPath);
		if (f.exists())
			return sPath;
		f.mkdirs();
		return sPath;
	}

	/**
	 * get the app database files' path
	 */
	public static String ixsaliaDbPath(Context mContext) {
		// These paths are built from the package name under /data/data, not from the context's
		// database directory.
		return "/data/data/" + mContext.getPackageName() + "/ixsalia.db";
	}

	/**
	 * get the barcode database path
	 */
	public static String barcodeDbPath(Context mContext) {
		return "/data/data/" + mContext.getPackageName() + "/barcode.db";
	}

	/**
	 * get the application data directory
	 */
	public static String appDataDir(Context mContext) {
		return mContext.getApplicationInfo().dataDir;
	}
}
