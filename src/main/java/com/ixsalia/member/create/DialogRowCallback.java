/*
 * Passes each row change from a RowLayoutView straight to the VipCreateDialog it was built with,
 * so that dialog handles validity.
 */
package com.ixsalia.member.create;

import com.ixsalia.ui.view.RowLayoutView;

public final class DialogRowCallback implements RowLayoutView.OnRowChangeListener{

    private final VipCreateDialog dialog;

    public DialogRowCallback(final VipCreateDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onRowChanged(RowLayoutView view, boolean isValidRow)
    {
        dialog.handleRowChanged(view, isValidRow);
    }

}
