package com.ixsalia.util;

import android.content.Context;

import androidx.annotation.ArrayRes;

import java.util.Arrays;
import java.util.List;

/**
 * 字符串数组资源的读取
 */
public class StringArrayUtil {
    private StringArrayUtil() {
    }

    public static List<String> getStringList(Context context, @ArrayRes int arrayId) {
        return Arrays.asList(context.getResources().getStringArray(arrayId));
    }

    /** 第 index 项，越界时为空串 */
    public static String getStringAt(String[] items, int index) {
        return index >= 0 && index < items.length ? items[index] : "";
    }
}
