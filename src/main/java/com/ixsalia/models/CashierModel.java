/*
 * Adds nothing to its parent; it is a separate type with the same single constructor.
 */
package com.ixsalia.models;

import android.content.Context;

/**
 * 暂存单据的读取，见 {@link TempProductdocTableModel}
 */
public class CashierModel extends TempProductdocTableModel {
    public CashierModel(Context context) {
        super(context);
    }
}
