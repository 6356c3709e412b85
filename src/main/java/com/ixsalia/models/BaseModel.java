/*
 * Abstract base for this package's models that adds Closeable to SqlModel; the one-argument
 * constructor passes a null table name.
 */
package com.ixsalia.models;

import android.content.Context;

import com.ixsalia.db.model.SqlModel;

import java.io.Closeable;

/**
 * 本包数据模型的基类：读写共享的本地数据库，用完后 close。
 */
public abstract class BaseModel extends SqlModel implements Closeable {

    protected BaseModel(Context context) {
        this(context, null);
    }

    protected BaseModel(Context context, String tableName) {
        super(context, tableName);
    }
}
