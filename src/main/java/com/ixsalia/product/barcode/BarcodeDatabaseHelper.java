/*
 * Opens one shared SQLite file at a path the caller gives and hands the same connection to every
 * user. The connection is reference-counted, so it closes only when the last user lets go.
 * getInstance fixes the path on first use and counts each caller. getWritableDatabase opens the
 * file directly, caches the connection and tries to switch it to truncate journaling. close
 * decrements the count and, at zero, closes the connection and drops the singleton, so the next
 * getInstance starts fresh with a new path.
 */
package com.ixsalia.product.barcode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class BarcodeDatabaseHelper extends SQLiteOpenHelper {
	private static String dbPath;
	private static Context mContext = null;
	/**
	 * Number of getInstance calls not yet matched by close, shared across all callers.
	 */
	private static int nInstanceCount = 0;
	private static volatile BarcodeDatabaseHelper mInstance = null;
	private SQLiteDatabase mDatabase = null;
	private boolean mIsInitializing = false;

	public BarcodeDatabaseHelper (Context context){
		super( context, "barcode.db", null, 1 );
	}

	/**
	 * The path is taken only while no instance exists; later calls get the existing helper with
	 * the first path, whatever they pass. Every call adds one to the count, so each must be paired
	 * with one close.
	 */
	public synchronized static BarcodeDatabaseHelper getInstance( Context context, String barcodeDbPath ) {
		mContext = context.getApplicationContext();
		if ( mInstance == null ) {
			mInstance = new BarcodeDatabaseHelper( mContext );
			dbPath = barcodeDbPath;
			Log.e( "DatabaseHelper", dbPath );
		} 
		nInstanceCount++;
		Log.e( "DatabaseHelper", "nInstanceCount is: " + nInstanceCount );
		return mInstance;
	}
	
	/**
	 * getWritableDatabase is overridden without calling the superclass, so neither this callback
	 * nor onUpgrade is reached from it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//do nothing here

	}	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//do nothing here
	}
	
	@Override
	public synchronized void close() {
		nInstanceCount--;
		Log.e("DatabaseHelper", "nInstanceCount is: " + nInstanceCount);
		if ( nInstanceCount <= 0 && mInstance != null ) {
			if (mIsInitializing) {
				throw new IllegalStateException( "Closed during initialization" );
			}

			//close the sqlite database file
			if (mDatabase != null && mDatabase.isOpen()) {
				boolean bIsClosed = false;
				while (!bIsClosed) {
					try {
						mDatabase.close();
						bIsClosed = true;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("DatabaseHelper", "error on DatabaseHelper.close() while closing the mDatabase.");
					}
				}
				mDatabase = null;
				Log.e("DatabaseHelper", "close the mDatabase.");
			}

			// Resetting to zero clears any negative count left by extra close calls.
			nInstanceCount = 0;
			mInstance = null;
			super.close();
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
			return mDatabase;
		}
		// The method is synchronized, so this flag only catches re-entry from the same thread
		// while a database is being opened.
		if (mIsInitializing) {
			throw new IllegalStateException( "getWritableDatabase called recursively" );
		}
		SQLiteDatabase mSqLiteDatabase = null;
		try {
			mIsInitializing = true;
			mSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase( dbPath, null );
			
			Cursor mCursor = mSqLiteDatabase.rawQuery("PRAGMA journal_mode = truncate;", null );
			boolean isCallTruncateSuccess = mCursor != null && mCursor.moveToFirst() && "truncate".equalsIgnoreCase(mCursor.getString( mCursor.getColumnIndex("journal_mode")) );
			if( !isCallTruncateSuccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mSqLiteDatabase.isWriteAheadLoggingEnabled() ){
				Log.e("DatabaseHelper", "isWriteAheadLoggingEnabled==true.");
				mSqLiteDatabase.disableWriteAheadLogging();
			}
			if(mCursor!=null){
				mCursor.close();
			}
			Log.e("DatabaseHelper", "open the mDatabase.");
		} catch (Throwable e) {
			mIsInitializing = false;
			if (mSqLiteDatabase != null) {
				mSqLiteDatabase.close();
			}
			throw e;
		}
		mIsInitializing = false;
		// Reached when the cached connection is closed or read-only; it is closed before being
		// replaced.
		if(mDatabase!=null){
			try {
				mDatabase.close();						
			} catch (Exception e) {
				//ignore
			}
		}
		mDatabase = mSqLiteDatabase;
		return mSqLiteDatabase;
	}
}
