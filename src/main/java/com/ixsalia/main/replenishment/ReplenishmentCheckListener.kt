/*
 * Saves the checkbox state as the replenish-confirm setting on every change, so the choice
 * persists through the database helper.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.basic.RootApplication
import com.ixsalia.ui.ImageCheckBox

object ReplenishmentCheckListener : ImageCheckBox.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: ImageCheckBox, isChecked: Boolean) {
        RootApplication.getDbHelper().setShowReplenishConfirm(isChecked)
    }
}
