/*
 * Contract for checking a USB drive path before import: existence, support, importability, a
 * permission request from an Activity and a sync count. queryStatus returns a Pair and also takes
 * an emitter of the same Pair type and a BehaviorSubject of integer pairs.
 */
package com.ixsalia.product.importing;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import io.reactivex.ObservableEmitter;

public interface UdiskChecker {
    /**
     * 检测是否有可导入的U盘
     */
    Pair<Boolean, String> queryStatus(Context context, String pathTemp, ObservableEmitter<Pair<Boolean, String>> emitter, io.reactivex.subjects.BehaviorSubject<Pair<Integer, Integer>> progressSubject);
    boolean isFileExists(Context context, String path);
    boolean isSupported(Context context, String path);
    boolean canImport(Context context, String path);
    /**
     * Needs an Activity rather than a plain Context, unlike the other checks.
     */
    boolean requestPermission(Activity container, String path);
    int getSyncCount(Context context);
}
