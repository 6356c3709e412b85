/*
 * Handles the settlement dialog's confirm prompt about receipt printing.
 */
package com.ixsalia.main;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.common.ToastUtil;

class ReceiptPrintListener implements ConfirmDialog.ConfirmCallback {

    final SettlementDialog dialog;

    ReceiptPrintListener(SettlementDialog settlementdialog) {
        dialog = settlementdialog;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        // Confirming unticks the print box, stores printing as disabled and shows a toast. Cancel
        // and neutral do nothing.
        dialog.printReceiptCheck.setChecked(false);
        RootApplication.getDbHelper().setSettlementPrintEnabled(false);
        ToastUtil.instance.showToast(dialog.context, R.string.settlement_not_print_receipt_tip);
    }

    @Override
    public void onNeutral() {
    }
}
