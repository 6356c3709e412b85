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
        if (json == null || json.isEmpty()) {
            return selections;
        }
        try {
            List<CardReader> readers = gson.fromJson(json, new TypeToken<ArrayList<CardReader>>() {
            }.getType());
            if (readers != null) {
                for (CardReader reader : readers) {
                    selections.add(new CardReaderSelection(reader));
                }
            }
        } catch (JsonParseException e) {
            Log.e(TAG, "bad card reader list: " + json, e);
        }
        return selections;
    }
}
