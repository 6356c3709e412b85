/*
 * Resolves string resources through the application's resources and passes the resolved tag and
 * message to the track logger.
 */
package com.ixsalia.log;

import androidx.annotation.StringRes;

import com.ixsalia.basic.RootApplication;

public final class ResourceLog {
    public static void logResources(@StringRes int tagRes, @StringRes int messageRes, Object... args) {
        TrackLogger.INSTANCE.log(getString(tagRes), getString(messageRes, args));
    }
    public static String getString(@StringRes int id, Object... arg) {
        // Null or empty args take the plain lookup, so the message is not run through format
        // substitution.
        return (arg == null || arg.length == 0 ? RootApplication.getAppResources().getString(id) : RootApplication.getAppResources().getString(id, arg));
    }
}
