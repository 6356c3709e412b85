/*
 * Computes once, when the class loads, whether the running app is debuggable, by testing
 * FLAG_DEBUGGABLE in its ApplicationInfo flags.
 */
package com.ixsalia.pos.hardware;

import android.content.pm.ApplicationInfo;

import com.ixsalia.basic.RootApplication;

/**
 * 调试开关：应用是可调试版本时为 true，用来打出日期等调试信息。
 */
public final class DebugSwitch {
    public static final boolean isDebug =
            (RootApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    private DebugSwitch() {
    }
}
