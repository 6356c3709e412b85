/*
 * Base for single-table models. Each instance keeps pending column values in a ContentValues, and
 * the parts of one SELECT as strings: columns, source, where with arguments, group, having, order
 * and limit. It runs insert, update and query against the shared database held in
 * BaseModel.database. insert and update clear the pending values afterwards, and query() assembles
 * its statement through buildQuerySql. The nested Column, Entry, Record, Table and Row types hold
 * rows in memory, and the static readers copy the current cursor row into them. close() only
 * resets this model's state.
 */
package com.ixsalia.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.BaseModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单表模型的基类：积累要写入的字段值和查询条件，再对共享的数据库执行插入、更新和查询。
 * 内部类 {@link Column}、{@link Record}、{@link Table}、{@link Row} 用来在内存中保存一行数据。
 */
public abstract class SqlModel implements java.io.Closeable {
    private static final String TAG = "SqlModel";

    // region 行数据

    /**
     * 一列：列名和取值类型
     */
    public static class Column<T> {
        /**
         * The name may be empty. Unnamed columns are skipped when reading from a cursor,
         * converting to JSON or ContentValues, and building Row filters.
         */
        private final String name;
        private final Class<T> type;

        protected Column(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public static Column<Long> longColumn(String name) {
            return new Column<>(name, Long.class);
        }

        public static Column<String> stringColumn(String name) {
            return new Column<>(name, String.class);
        }

        public static Column<Double> doubleColumn(String name) {
            return new Column<>(name, Double.class);
        }

        public static Column<Integer> intColumn(String name) {
            return new Column<>(name, Integer.class);
        }

        public String getName() {
            return name;
        }

        public Class<T> getType() {
            return type;
        }

        /**
         * 按列的类型读取游标中的值，空值为 null
         */
        T read(Cursor cursor, int index) {
            // NULL cells give null. Long, Integer and Double columns use the matching cursor
            // getter. Every other type reads a string, so type.cast succeeds only when the column
            // type accepts a String.
            if (cursor.isNull(index)) {
                return null;
            }
            Object value;
            if (type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == Double.class) {
                value = cursor.getDouble(index);
            } else {
                value = cursor.getString(index);
            }
            return type.cast(value);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * 一行中某一列的值
     */
    public static class Entry<T> {
        private final Column<T> column;
        /**
         * null until set, and toContentValues leaves null values out.
         */
        private T value;

        Entry(Column<T> column) {
            this.column = column;
        }

        public Column<T> getColumn() {
            return column;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * 某张表的一行，列由构造时给出的列集合决定
     */
    public static class Record {
        private final String tableName;
        // 同名的列（例如未命名的列）各自独立，所以按对象区分
        private final Map<Column<?>, Entry<?>> entries = new IdentityHashMap<>();
        /**
         * Keeps columns in the order they were first added, since the identity map has no order.
         */
        private final List<Column<?>> order = new ArrayList<>();

        public Record(String tableName, Collection<? extends Column> columns) {
            this.tableName = tableName;
            for (Column<?> column : columns) {
                addColumn(column);
            }
        }

        /**
         * 复制另一行的列和值
         */
        public Record(Record other) {
            // The copy uses the same Column objects, so lookups with them work on both records.
            this.tableName = other.tableName;
            for (Column<?> column : other.order) {
                addColumn(column);
                copyValue(other, column);
            }
        }

        private <T> void copyValue(Record other, Column<T> column) {
            entry(column).setValue(other.entry(column).getValue());
        }

        private <T> void addColumn(Column<T> column) {
            // Adding a Column object that is already present does nothing, so duplicates in the
            // constructor list collapse into one entry.
            if (!entries.containsKey(column)) {
                entries.put(column, new Entry<>(column));
                order.add(column);
            }
        }

        public String getTableName() {
            return tableName;
        }

        public List<Column<?>> getColumns() {
            return Collections.unmodifiableList(order);
        }

        @SuppressWarnings("unchecked")
        public <T> Entry<T> entry(Column<T> column) {
            // Lookup is by object identity, so a different Column instance with the same name
            // throws IllegalArgumentException.
            Entry<T> entry = (Entry<T>) entries.get(column);
            if (entry == null) {
                throw new IllegalArgumentException("column " + column.getName() + " is not in " + tableName);
            }
            return entry;
        }

        /**
         * 有名字的列，供上传
         */
        public org.json.JSONObject toJson() {
            org.json.JSONObject json = new org.json.JSONObject();
            try {
                for (Column<?> column : order) {
                    if (column.getName().isEmpty()) {
                        continue;
                    }
                    Object value = entries.get(column).getValue();
                    // Null values are written as JSONObject.NULL so the key is still present. A
                    // JSONException is rethrown unchecked.
                    json.put(column.getName(), value == null ? org.json.JSONObject.NULL : value);
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        /**
         * 有名字且已赋值的列，用于写入数据库
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            for (Column<?> column : order) {
                Object value = entries.get(column).getValue();
                if (column.getName().isEmpty() || value == null) {
                    continue;
                }
                // Long and Double keep their numeric type. Any other value, an Integer included,
                // is stored as its toString text, so Integer 5 is written as '5'.
                if (value instanceof Long) {
                    values.put(column.getName(), (Long) value);
                } else if (value instanceof Double) {
                    values.put(column.getName(), (Double) value);
                } else {
                    values.put(column.getName(), value.toString());
                }
            }
            return values;
        }
    }

    /**
     * 按表定义的列读取的一行
     */
    public static class Table extends Record {
        /**
         * Adds nothing to Record; readRow takes this type.
         */
        public Table(String tableName, Collection<? extends Column> columns) {
            super(tableName, columns);
        }
    }

    /**
     * 游标当前行的全部列，按列名保存
     */
    public static class Row {
        /**
         * Insertion order is kept, so toJson and getNames follow the cursor's column order.
         */
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        /** 所属的表，可为空 */
        private final String tableName;
        /** 只读取这些列；为空时读取游标的全部列 */
        private final Set<String> columnNames;

        public Row() {
            // No table and no column filter, so every cursor column is read.
            this(null, null);
        }

        /**
         * 某张表的一行，只保存给出的列
         */
        public Row(String tableName, Collection<? extends Column> columns) {
            this.tableName = tableName;
            // A null collection means no filter. Otherwise only named columns are kept, so an
            // empty name is never accepted.
            if (columns == null) {
                this.columnNames = null;
            } else {
                this.columnNames = new java.util.LinkedHashSet<>();
                for (Column<?> column : columns) {
                    if (!column.getName().isEmpty()) {
                        columnNames.add(column.getName());
                    }
                }
            }
        }

        public String getTableName() {
            return tableName;
        }

        boolean accepts(String name) {
            return columnNames == null || columnNames.contains(name);
        }

        public <T> T get(Column<T> column) {
            // Stored numbers are converted to the column's numeric type, so a Long 3 read through
            // a Double column gives 3.0. String columns get toString of any value. Other
            // combinations go to type.cast, which throws ClassCastException, for example on text
            // '3' read through a Long column.
            Object value = values.get(column.getName());
            if (value == null) {
                return null;
            }
            Class<T> type = column.getType();
            if (type == Long.class && value instanceof Number) {
                return type.cast(((Number) value).longValue());
            }
            if (type == Double.class && value instanceof Number) {
                return type.cast(((Number) value).doubleValue());
            }
            if (type == Integer.class && value instanceof Number) {
                return type.cast(((Number) value).intValue());
            }
            if (type == String.class) {
                return type.cast(value.toString());
            }
            return type.cast(value);
        }

        public long getLong(Column<Long> column) {
            return getLong(column.getName());
        }

        /**
         * 全部列，供上传
         */
        public org.json.JSONObject toJson() {
            org.json.JSONObject json = new org.json.JSONObject();
            try {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    json.put(entry.getKey(), entry.getValue() == null ? org.json.JSONObject.NULL : entry.getValue());
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        public Set<String> getNames() {
            // Returns the map's live key view, not a copy.
            return values.keySet();
        }

        public Object getValue(String name) {
            return values.get(name);
        }

        public void setValue(String name, Object value) {
            values.put(name, value);
        }

        public String getString(String name) {
            Object value = values.get(name);
            return value == null ? null : value.toString();
        }

        public long getLong(String name) {
            // A missing or null value gives 0, and a number is narrowed with longValue. Text is
            // parsed, so '2.5' throws NumberFormatException.
            Object value = values.get(name);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return value == null ? 0L : Long.parseLong(value.toString());
        }

        public double getDouble(String name) {
            // Same rules as getLong but with doubles: null gives 0.0, and text such as '2.5'
            // parses to 2.5.
            Object value = values.get(name);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return value == null ? 0.0 : Double.parseDouble(value.toString());
        }

        public boolean containsKey(String name) {
            // True for a name stored with a null value, which getValue cannot tell apart from a
            // missing name.
            return values.containsKey(name);
        }
    }

    /**
     * 把游标当前行中与记录同名的列读入记录，游标中没有的列保持原值
     */
    public static void readRecord(Cursor cursor, Record record) {
        // Columns absent from the cursor keep their previous values, so a record can be filled
        // from several partial queries.
        for (Column<?> column : record.getColumns()) {
            readColumn(cursor, record, column);
        }
    }

    private static <T> void readColumn(Cursor cursor, Record record, Column<T> column) {
        if (column.getName().isEmpty()) {
            return;
        }
        // getColumnIndex returns -1 for a name the cursor lacks, which leaves the entry unchanged.
        int index = cursor.getColumnIndex(column.getName());
        if (index >= 0) {
            record.entry(column).setValue(column.read(cursor, index));
        }
    }

    public static void readRow(Cursor cursor, Table table) {
        readRecord(cursor, table);
    }

    /**
     * 把游标当前行读入 row：构造时给了列的只读这些列，否则读全部列
     */
    public static void fillRow(Cursor cursor, Row row) {
        fillFromCursor(cursor, row);
    }

    /**
     * 把游标当前行的所有列读入 row
     */
    public static void fillFromCursor(Cursor cursor, Row row) {
        // Each cell keeps its SQLite storage type: integers as Long, reals as Double, blobs as
        // byte arrays, NULL as null and text as String. When a cursor repeats a column name, the
        // later cell overwrites the earlier one.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!row.accepts(cursor.getColumnName(i))) {
                continue;
            }
            Object value;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    value = null;
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    value = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    value = cursor.getBlob(i);
                    break;
                default:
                    value = cursor.getString(i);
                    break;
            }
            row.setValue(cursor.getColumnName(i), value);
        }
    }

    // endregion

    protected final Context context;
    /**
     * Null when built with the context-only constructor, until a subclass sets it.
     */
    private String tableName;
    /** 待写入的字段值 */
    protected final ContentValues values = new ContentValues();

    /**
     * Query parts are kept as non-null strings, with empty meaning not used. The setters map null
     * to empty.
     */
    private String columns = "";
    private String from = "";
    private String where = "";
    /**
     * Null means the condition has no arguments.
     */
    private String[] whereArgs;
    private String groupBy = "";
    private String having = "";
    private String orderBy = "";
    private String limit = "";

    /** 字段定义：IXSALIA_FIELD_NAMES 为逗号分隔的列名，由 setupSchema 填写 */
    protected final org.json.JSONObject fields = new org.json.JSONObject();
    private String primaryKey;

    protected SqlModel(Context context, String tableName) {
        this.context = context;
        this.tableName = tableName;
    }

    /**
     * 表名、主键和字段由子类在 setupSchema 中设置
     */
    protected SqlModel(Context context) {
        // setupSchema is called from the constructor, before the subclass's own field initializers
        // run, so overrides must not rely on those fields.
        this(context, null);
        setupSchema();
    }

    protected void setupSchema() {
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public SQLiteDatabase getDatabase() {
        // Read from the shared static field on every call. It throws IllegalStateException until
        // that field is set, and this model never closes it.
        SQLiteDatabase db = BaseModel.database;
        if (db == null) {
            throw new IllegalStateException("database is not open");
        }
        return db;
    }

    /**
     * 取包含这段时间（或这个以时间生成的 ID）的数据的数据库。所有数据都在同一个数据库文件中。
     */
    public SQLiteDatabase getDatabase(long start, long end) {
        // Ignores start and end.
        return getDatabase();
    }

    /**
     * 当前店铺 ID
     */
    public String getShopId() {
        return DbCommonMethod.instance.getShopId();
    }

    /**
     * 本店表 table 中 _id 为 id 的行（同步上传用）
     */
    protected List<Row> querySyncRows(String table, String id) {
        // table is inserted into the statement as text, while id and shop are bound. Each matching
        // row becomes a Row holding every column.
        List<Row> rows = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select * from " + table + " where _id = ? and nShopID = ?",
                new String[]{id, getShopId()});
        try {
            while (cursor.moveToNext()) {
                Row row = new Row(table, null);
                fillFromCursor(cursor, row);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * 本店表 table 中 _id 为 id 的行标记为已上传
     */
    protected void markRowsSynced(String table, String id) {
        // Uses its own ContentValues, so the model's pending values are not touched.
        ContentValues values = new ContentValues();
        values.put("nIsUpdated", 1);
        getDatabase().update(table, values, "_id = ? and nShopID = ?", new String[]{id, getShopId()});
    }

    /**
     * 当前用户 ID
     */
    public String getUserId() {
        return DbCommonMethod.instance.getUserId();
    }

    // region 写入

    public void putValue(String column, String value) {
        // A null value is stored as an explicit NULL, so the column is written as NULL rather than
        // left out.
        if (value == null) {
            values.putNull(column);
        } else {
            values.put(column, value);
        }
    }

    /** 同 putValue */
    public void put(String column, String value) {
        putValue(column, value);
    }

    public String getValue(String column) {
        // Returns null both for a missing column and for one staged as NULL.
        return values.getAsString(column);
    }

    public boolean hasValues() {
        return values.size() > 0;
    }

    /**
     * 插入待写入的字段值，成功后清空
     */
    public boolean insert() {
        // Failures are logged and return false. The finally block clears the pending values
        // whether or not the insert worked.
        try {
            long rowId = getDatabase().insertOrThrow(tableName, null, values);
            return rowId != -1;
        } catch (SQLException e) {
            Log.e(TAG, "insert into " + tableName + " failed", e);
            return false;
        } finally {
            values.clear();
        }
    }

    public boolean save() {
        return insert();
    }

    /**
     * 用待写入的字段值更新满足当前条件的行，成功后清空
     */
    public boolean update() {
        try {
            // An empty condition becomes null, which updates every row. False means no row matched
            // or the statement failed, and the pending values are cleared either way.
            int rows = getDatabase().update(tableName, values, emptyToNull(where), whereArgs);
            return rows > 0;
        } catch (SQLException e) {
            Log.e(TAG, "update " + tableName + " failed", e);
            return false;
        } finally {
            values.clear();
        }
    }

    // endregion

    // region 查询

    public void setColumns(String columns) {
        this.columns = columns == null ? "" : columns;
    }

    /**
     * 查询的数据来源，为空时用表名
     */
    public void setFrom(String from) {
        this.from = from == null ? "" : from;
    }

    public void setWhere(String where, String[] whereArgs) {
        this.where = where == null ? "" : where;
        this.whereArgs = whereArgs;
    }

    /**
     * 不带参数的条件
     */
    public void setCondition(String where) {
        setWhere(where, null);
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy == null ? "" : groupBy;
    }

    public void setHaving(String having) {
        this.having = having == null ? "" : having;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy == null ? "" : orderBy;
    }

    public void setLimit(String limit) {
        this.limit = limit == null ? "" : limit;
    }

    public String getColumnNames() {
        return columns.trim().isEmpty() ? "*" : columns;
    }

    public String getWhereClause() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getLimit() {
        return limit;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getHaving() {
        return having;
    }

    protected String getFrom() {
        // A blank source falls back to the table name, and a source set with setFrom replaces the
        // table name entirely.
        return from.trim().isEmpty() ? tableName : from;
    }

    /**
     * 按当前的列、来源、条件、分组、排序和行数拼出查询语句
     */
    public String buildQuerySql() {
        // Empty parts are left out. For table T_PRODUCT with no columns or source, where '_id=?'
        // and order 'nDateTime' give 'select * from T_PRODUCT where _id=? order by nDateTime'.
        StringBuilder sql = new StringBuilder("select ").append(getColumnNames()).append(" from ").append(getFrom());
        String whereClause = getWhereClause();
        if (whereClause != null && !whereClause.trim().isEmpty()) {
            sql.append(" where ").append(whereClause);
        }
        if (!groupBy.trim().isEmpty()) {
            sql.append(" group by ").append(groupBy);
        }
        if (!having.trim().isEmpty()) {
            sql.append(" having ").append(having);
        }
        if (!orderBy.trim().isEmpty()) {
            sql.append(" order by ").append(orderBy);
        }
        if (!limit.trim().isEmpty()) {
            sql.append(" limit ").append(limit);
        }
        return sql.toString();
    }

    /**
     * 执行当前查询，语句出错时返回 null。调用方负责关闭游标。
     */
    public Cursor query() {
        // getWhereArgs binds every ? in the assembled statement, not only those in the condition.
        // The caller closes the cursor and must handle a null result.
        String sql = buildQuerySql();
        try {
            return getDatabase().rawQuery(sql, getWhereArgs());
        } catch (SQLException e) {
            Log.e(TAG, "query failed: " + sql, e);
            return null;
        }
    }

    /**
     * 清空查询条件，回到查询整张表
     */
    public void resetQuery() {
        columns = "";
        from = "";
        where = "";
        whereArgs = null;
        groupBy = "";
        having = "";
        orderBy = "";
        limit = "";
    }

    // endregion

    /**
     * 改动记录时要一并写的同步字段（UPDATE 的 SET 部分）：变更次数加一，标为未上传
     */
    protected String getUpdateFlagSql() {
        // Raises nUpdateFlag by 1, whereas ShopModel's updatePrefix raises it by 2.
        return "nUpdateFlag = ifnull(nUpdateFlag, 0) + 1, nIsUpdated = 0";
    }

    // region 事务

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /** 没有开始的事务时不做什么 */
    public void endTransaction() {
        // The inTransaction check keeps an unmatched call from reaching endTransaction.
        if (getDatabase().inTransaction()) {
            getDatabase().endTransaction();
        }
    }

    // endregion

    /**
     * 释放模型的状态。共享的数据库连接保持打开。
     */
    @Override
    public void close() {
        values.clear();
        resetQuery();
    }

    private static String emptyToNull(String s) {
        // Blank strings become null, so SQLiteDatabase.update treats them as no condition.
        return s == null || s.trim().isEmpty() ? null : s;
    }
}
