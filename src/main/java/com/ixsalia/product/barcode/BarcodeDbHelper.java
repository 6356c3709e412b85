/*
 * Gives access to the bundled barcode product database. Construction copies the raw resource to
 * the target path if no file is there. It then borrows the shared connection from the
 * BarcodeDatabaseHelper singleton, adding one to its reference count, so each instance needs its
 * own close call. The page and name queries read T_PRODUCT rows with status 600001 through that
 * connection. copyProductsFrom and exportData open separate connections and use ATTACH to move
 * rows between files.
 */
package com.ixsalia.product.barcode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixsalia.db.base.BaseModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.TextConverter;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.logger.LqkLogHelper;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BarcodeDbHelper {
	/**
	 * Stays null if opening fails with a can't-open error in init; findProductName checks for
	 * that.
	 */
	public SQLiteDatabase db = null;

	// DB Helpers
	protected BarcodeDatabaseHelper helper = null;

	// Context of the application
	protected Context context = null;
	public String dbName = "";

	SQLiteStatement statement = null;

	private TextConverter parser;

	public BarcodeDbHelper(Context context, String dbPath, int resId) {
		init(context, dbPath, resId);
	}

	/**
	 * If the database file does not exist yet, copy it from the raw
	 * resource resId to dbPath.
	 */
	public static void copyDatabaseIfMissing(Context context, String dbPath,
			int resId) {
		// Runs only when the file is absent. If the copy fails, the partial file is removed, so
		// a later call copies again.
		File dbf = new File(dbPath);
		if (!dbf.exists()) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				dbf.createNewFile();
				is = context.getResources().openRawResource(resId);
				fos = new FileOutputStream(dbPath);
				byte[] buffer = new byte[8192];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}

				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(fos);
				closeQuietly(is);
				dbf.delete();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected synchronized void init(Context context, String dbPath, int resId) {
		this.context = context;
		this.dbName = this.dbName.equals("") ? "barcode.db" : this.dbName;
		// first ensure the database file already copy from raw
		copyDatabaseIfMissing(context, dbPath, resId);

		// Open or create the database if not exists
		helper = BarcodeDatabaseHelper.getInstance(context, dbPath);
		try {
			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			LqkLogHelper.init();
			LqkLogHelper.log(new LogMessage(BaseModel.class.getName(), "BarCodeDBOperator", "0",
					"\u6761\u7801\u5e93\u6587\u4ef6\u5f02\u5e38"), LqkLogHelper.LogResultType.UNKNOWN,
					LqkLogHelper.LogTopicType.CRASH);
		}
		try{
			parser = new TextConverter();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Releases only this object's reference; the shared connection closes when the last holder
	 * calls close. releaseMemory then asks SQLite to free what memory it can.
	 */
	public void close() {
		if (statement != null) {
			statement.close();
		}
		if (helper != null)
			helper.close();
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * read product from lqk database
	 *
	 * @param nShopID
	 *            offset added to the start of the page
	 */
	public Cursor queryProductPage(int limit, int page, int nShopID) {
		String sSQL = "select _id,sProductName,sBarcode from T_PRODUCT where nProductStatus="
				+ 600001
				+ " order by sBarcode+0 asc "; // Note:数字型字符串必须用+0,使varchar字段强转成int;
		System.out.println(sSQL);
		// The offset is limit*page+nShopID: limit 20, page 2 and nShopID 5 give "limit 45,20",
		// which skips 45 rows and returns up to 20.
		return db.rawQuery(sSQL
				+ " limit "
				+ (limit * page + nShopID)
				+ "," + limit, null);
	}

	public String findProductName(String barcode) {
		// A barcode containing a single quote returns null without a query, since the barcode is
		// pasted into the SQL as a quoted literal.
		int nChar = StringUtil.countChar(barcode, "'".charAt(0));
		if (nChar > 0)
			return null;

		String sSQL = "select sProductName,sBarcode from T_PRODUCT where nProductStatus="
				+ 600001 + " and  sBarcode='" + barcode + "'";
		System.out.println(sSQL);
		if (db != null) {
			Cursor mCursor = db.rawQuery(sSQL, null);
			if (mCursor != null) {
				try {
					// Only the first match is used, and its name goes through parser.convert. If
					// parser is null because TextConverter failed in init, the resulting exception
					// is caught and null is returned.
					if (mCursor.moveToNext()) {
						return parser.convert(mCursor.getString(mCursor.getColumnIndex("sProductName")));
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					// The cursor closes in finally, including after the return above.
					mCursor.close();
					mCursor = null;
				}
			}
		}
		return null;
	}

	/**
	 *
	 * @param fromPath
	 *            the client db file path
	 * @param toPath
	 *            the to db file path
	 */
	public boolean copyProductsFrom(String fromPath, String toPath) {
		IxsaliaPreferenceManager manager = new IxsaliaPreferenceManager(this.context);

		// This shop id is pasted into the insert's WHERE clause, so only that shop's rows are
		// copied.
		final String nShopID = manager.getShopId();

		manager.close();

		// first ensure the barcode database file already copy from raw id
		copyDatabaseIfMissing(this.context, toPath, R.raw.barcode);

		// A separate connection, not the shared one from BarcodeDatabaseHelper.
		SQLiteDatabase mSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
				toPath, null);
		boolean attached = false;
		try {
			mSqLiteDatabase.execSQL("ATTACH DATABASE '" + fromPath + "' AS clientDB");
			// Records that ATTACH succeeded, so DETACH in finally runs only then.
			attached = true;
			mSqLiteDatabase.beginTransaction();

			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer
					.append("insert into t_product (_id,sProductName,sBarcode,sText,fSalePrice) ")
					.append("select sTableClient._id,sTableClient.sProductName,sTableClient.sBarcode,sTableClient.sText,sTableClient.fSalePrice  ")
					.append("from clientDB.t_product as sTableClient  ")
					.append("where nProductStatus!="
							+ 600003 + " and sTableClient.nShopID="
							+ nShopID);
			// Copies every client row of this shop whose status is not 600003 into the target's
			// t_product.
			mSqLiteDatabase.execSQL(sqlBuffer.toString());
			mSqLiteDatabase.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction commits when setTransactionSuccessful was reached and rolls back
			// otherwise, for example when the insert failed.
			if (mSqLiteDatabase.inTransaction())
				mSqLiteDatabase.endTransaction();
			if (attached)
				mSqLiteDatabase.execSQL("DETACH DATABASE clientDB");
			mSqLiteDatabase.close();
		}
		return false;
	}

	/** 商品备份包含的表 */
	static final String[] PRODUCT_TABLES = {"T_PRODUCT", "T_PRODUCT_EXT1", "T_STRING"};

	/**
	 * 把本店的商品、扩展和字典（分类、颜色、尺码）从 sourceDbPath 的数据库导出到新的数据库 exportDbPath
	 */
	public boolean exportData(String sourceDbPath, String exportDbPath) {
		// Deleting any earlier export lets each CREATE TABLE succeed, since the tables would
		// otherwise already exist.
		new File(exportDbPath).delete();
		SQLiteDatabase export = SQLiteDatabase.openOrCreateDatabase(exportDbPath, null);
		try {
			export.execSQL("ATTACH DATABASE ? AS src", new Object[]{sourceDbPath});
			String shopId = com.ixsalia.db.DbCommonMethod.instance.getShopId();
			// Each table in PRODUCT_TABLES becomes a new table of the same name holding only rows
			// whose nShopID equals the shop id. CREATE TABLE AS copies columns and data but no
			// indexes or constraints.
			for (String table : PRODUCT_TABLES) {
				export.execSQL("CREATE TABLE " + table + " AS SELECT * FROM src." + table + " WHERE nShopID = ?", new Object[]{shopId});
			}
			export.execSQL("DETACH DATABASE src");
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {
			export.close();
		}
	}
}
