/*
 * Holds one date-setting choice with its index-based id and spanned label, showing that same label
 * in the dialog list and in a text view.
 */
package com.ixsalia.promotion.ui.datePicker;

import android.text.Spanned;

import com.ixsalia.db.inface.ISelectItemEntity;

public class DateSettingEntity implements ISelectItemEntity {
    long ID;
    Spanned name;

    public DateSettingEntity(long id, Spanned name) {
        this.ID = id;
        this.name = name;
    }

    @Override
    public long getIdOfItem() {
        return ID;
    }

    @Override
    public CharSequence getTextOfDialogItem() {
        return name;
    }

    @Override
    public CharSequence getTextOfTextView() {
        return name;
    }
}
