/*
 * Holds the cashier screen's PosActivity for sync callbacks and defines no methods itself.
 */
package com.ixsalia.main;

/**
 * 收银界面的回调
 */
public final class PosActivityCallback implements NoOpSyncListener.SyncCallback {

    private final PosActivity activity;

    public PosActivityCallback(PosActivity activity) {
        this.activity = activity;
    }
}
