/*
 * Routes the account picker's callbacks to the product edit dialog: a chosen item index goes to
 * selectUnit, and confirmation goes to DialogHelper.confirm along with this listener.
 */
package com.ixsalia.product;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

public final class ProductCountListener implements AccountPickerDialog.AccountSelectListener
{
    private final ProductEditDialog owner;

    public ProductCountListener(ProductEditDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(int item)
    {
        // Only the index is forwarded; mapping it to a unit is left to the owning dialog.
        owner.selectUnit(item);
    }

    @Override
    public void onConfirm(boolean flag)
    {
        DialogHelper.confirm(this, flag);
    }

}
