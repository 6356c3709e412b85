/*
 * Uploads this shop's pending local changes from T_SYNC_RECORD to the cloud in batches, and each
 * change carries the current rows it points to. Both registry callbacks only queue uploadPending
 * on one single-thread executor, so background uploads run one after another. uploadNow is
 * synchronized, so a direct caller on another thread waits for any running upload instead of
 * reading the same rows. Each batch is sent and then marked in one transaction: as uploaded on
 * success, or with one more try on failure. A failure stops the run, and earlier batches stay
 * marked as uploaded.
 */
package com.ixsalia.sync.client;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsalia.db.DbApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.db.sync.SyncRegistry;
import com.ixsalia.db.sync.SyncSessionRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地变更的上传会话：把 T_SYNC_RECORD 中待上传的变更连同变更后的数据提交到云端。
 * 上传在单独的后台线程中依次进行。
 */
public class SyncSession implements SyncRegistry.SyncListener, SyncRegistry.UploadListener {
    private static final String TAG = "SyncSession";
    /** 一次提交的变更条数 */
    private static final int BATCH_SIZE = 50;

    /**
     * There is one shared instance and the constructor is private, so every caller uses the same
     * executor and the same lock.
     */
    private static final SyncSession INSTANCE = new SyncSession();

    /**
     * Requests queue on one named worker thread, so two quick requests give two full passes; the
     * second pass finds only what is still unuploaded.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "sync-session"));

    private SyncSession() {
    }

    public static SyncSession getInstance() {
        return INSTANCE;
    }

    @Override
    public void onSyncRequested() {
        executor.execute(this::uploadPending);
    }

    @Override
    public void onUploadRequested() {
        executor.execute(this::uploadPending);
    }

    /**
     * 上传当前店铺所有待上传的变更；某一批失败时记下失败次数，留待下次
     */
    void uploadPending() {
        // Errors end the queued task with a log line only; the failed batch keeps nIsUpdated=0 and
        // is read again by the next request.
        try {
            uploadNow();
        } catch (Exception e) {
            Log.e(TAG, "upload failed", e);
        }
    }

    /**
     * 在当前线程上传当前店铺所有待上传的变更
     *
     * @return 上传成功的条数
     * @throws Exception 某一批上传失败 (已记下失败次数, 留待下次), 之前的批次已上传
     */
    public synchronized int uploadNow() throws Exception {
        String shopId = DbCommonMethod.instance.getShopId();
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        // lastId is the highest _id read so far in this call, and each query starts after it. For
        // 120 pending rows the batches hold 50, 50 and 20 changes, the fourth query is empty, and
        // 120 is returned.
        long lastId = 0;
        int uploaded = 0;
        while (true) {
            List<Long> ids = new ArrayList<>();
            JSONArray records = new JSONArray();
            Cursor cursor = db.rawQuery("select _id, sTableName, sKeyColumn, sKeyValue, nOperateType, nDataType, "
                            + "sDescription, nCreateTime from T_SYNC_RECORD where nShopID=? and nIsUpdated=0 and _id>? "
                            + "order by _id limit " + BATCH_SIZE,
                    new String[]{shopId, String.valueOf(lastId)});
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                    JSONObject record = new JSONObject();
                    record.put("table", cursor.getString(1));
                    record.put("key_column", cursor.getString(2));
                    record.put("key", cursor.getString(3));
                    record.put("operate", cursor.getInt(4));
                    record.put("data_type", cursor.getInt(5));
                    record.put("description", cursor.getString(6));
                    record.put("time", cursor.getLong(7));
                    record.put("rows", BackupData.exportRows(db, "select * from " + cursor.getString(1) + " where "
                            + cursor.getString(2) + "=? and nShopID=?", new String[]{cursor.getString(3), shopId}));
                    records.put(record);
                    // A T_PRODUCT change adds a second JSON record, so a batch can hold more than
                    // BATCH_SIZE records while still marking at most 50 ids.
                    if ("T_PRODUCT".equals(cursor.getString(1))) {
                        // 商品的扩展（服装的颜色、尺码和所属父商品）随商品一起上传
                        JSONObject ext = new JSONObject(record.toString());
                        ext.put("table", "T_PRODUCT_EXT1");
                        ext.put("rows", BackupData.exportRows(db, "select * from T_PRODUCT_EXT1 where "
                                + cursor.getString(2) + "=? and nShopID=?", new String[]{cursor.getString(3), shopId}));
                        records.put(ext);
                    }
                }
            } finally {
                cursor.close();
            }
            // An empty batch ends the run, even the first one, so success listeners are notified
            // even when nothing was pending.
            if (ids.isEmpty()) {
                // 全部上传完成，通知登记了同步成功回调的界面
                SyncSessionRegistry.instance.notifySyncSucceeded();
                return uploaded;
            }
            lastId = ids.get(ids.size() - 1);
            JSONObject data = new JSONObject();
            data.put("shop_id", shopId);
            data.put("device_id", DeviceIdHelper.getDeviceId());
            data.put("records", records);
            OnlineSyncRespond respond = DbApplication.getInstance().syncOnline(data.toString(), false);
            // Marking comes before the success check, so a failed batch has its nTryTimes raised
            // before the exception leaves the loop.
            markRecords(db, ids, respond.isSuccess());
            if (!respond.isSuccess()) {
                throw new IllegalStateException("upload failed: " + respond);
            }
            uploaded += ids.size();
        }
    }

    /**
     * One transaction covers the whole batch, so either every id is marked or none is.
     */
    private static void markRecords(SQLiteDatabase db, List<Long> ids, boolean uploaded) {
        db.beginTransaction();
        try {
            for (Long id : ids) {
                if (uploaded) {
                    ContentValues values = new ContentValues();
                    values.put("nIsUpdated", 1);
                    db.update("T_SYNC_RECORD", values, "_id=?", new String[]{String.valueOf(id)});
                } else {
                    db.execSQL("update T_SYNC_RECORD set nTryTimes=nTryTimes+1 where _id=?", new Object[]{id});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
