/*
 * Holds one shared Gson; the private constructor blocks instantiation.
 */
package com.ixsalia.util.common;

import com.google.gson.Gson;

/**
 * 共用的 Gson
 */
public final class GsonHolder {
    public static final Gson defaultGson = new Gson();

    private GsonHolder() {
    }
}
