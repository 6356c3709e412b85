/*
 * Contract for tables uploaded live: fetch the rows for a key, then mark them synced after upload.
 */
package com.ixsalia.db.chaininventory;

import com.ixsalia.db.model.SqlModel;

import java.util.List;

/**
 * 可实时同步的表：按键取出要上传的行，上传成功后标记为已同步
 */
public interface SyncDao {
    List<SqlModel.Row> getSyncData(String key);

    void markSynced(String key);

    void close();
}
