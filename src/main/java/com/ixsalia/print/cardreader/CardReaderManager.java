/*
 * Keeps the chosen card readers as a Gson-serialized JSON array of CardReader under one
 * SharedPreferences key, and hands out one shared manager per application context. Each read goes
 * back to storage. getSelections parses the stored array and wraps each reader. addReader and
 * removeReader rebuild the list through readers(), edit it by identifier and write the whole array
 * back with save. No field holds the list, so a change made through one instance is seen by the
 * next read from any instance.
 */
package com.ixsalia.print.cardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 选用的读卡器，以 JSON 数组保存在 SharedPreferences（card_readers / reader_list）里。
 */
public class CardReaderManager {
    private static final String TAG = "CardReaderManager";
    public static final String PREFS_NAME = "card_readers";
    public static final String KEY_READERS = "reader_list";

    /**
     * Replaced whenever a call comes with a different application context, so an instance never
     * outlives its application.
     */
    private static CardReaderManager instance;

    private final Context context;
    private final Gson gson = new Gson();

    private CardReaderManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CardReaderManager getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CardReaderManager(context);
        }
        return instance;
    }

    /**
     * 选用的读卡器，每次从存储读出；没有或读不出时为空列表。
     */
    public ArrayList<CardReaderSelection> getSelections() {
        ArrayList<CardReaderSelection> selections = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_READERS, null);
        // Nothing stored yet, or an empty string, gives an empty list without a parse attempt.
        if (json == null || json.isEmpty()) {
            return selections;
        }
        try {
            List<CardReader> readers = gson.fromJson(json, new TypeToken<ArrayList<CardReader>>() {
            }.getType());
            // Gson returns null for the JSON literal null, so that case also ends with an empty
            // list.
            if (readers != null) {
                for (CardReader reader : readers) {
                    selections.add(new CardReaderSelection(reader));
                }
            }
        } catch (JsonParseException e) {
            // Unparseable JSON is logged with its content and treated as no selection. The bad
            // value stays stored until the next save overwrites it.
            Log.e(TAG, "bad card reader list: " + json, e);
        }
        return selections;
    }

    /**
     * 选用一台读卡器；同一设备（标识相同）已选用时替换它。
     */
    public void addReader(CardReader reader) {
        List<CardReader> readers = readers();
        // Removing first keeps identifiers unique: adding a reader whose identifier is already
        // stored moves it to the end with the new name and type.
        removeByIdentifier(readers, reader.getIdentifier());
        readers.add(reader);
        save(readers);
    }

    /**
     * 不再选用这个标识的读卡器。
     */
    public void removeReader(String identifier) {
        List<CardReader> readers = readers();
        removeByIdentifier(readers, identifier);
        save(readers);
    }

    private List<CardReader> readers() {
        List<CardReader> readers = new ArrayList<>();
        for (CardReaderSelection selection : getSelections()) {
            readers.add(selection.getReader());
        }
        return readers;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next getSelections already sees the change.
     */
    private void save(List<CardReader> readers) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_READERS, gson.toJson(readers)).apply();
    }

    private static void removeByIdentifier(List<CardReader> readers, String identifier) {
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Every match is removed, not just the first.
        for (int i = readers.size() - 1; i >= 0; i--) {
            if (readers.get(i).getIdentifier().equals(identifier)) {
                readers.remove(i);
            }
        }
    }
}
