/*
 * A selectable calculation rule: its _id is the item id, and its name is both the dialog text and
 * the view text.
 */
package com.ixsalia.commission

import com.ixsalia.db.inface.ISelectItemEntity
import java.io.Serializable

/**
 * 提成计算规则，保存时 id 写作 "_id"
 */
data class CalculationRule(
    val _id: Long = 0L,
    val name: String = "",
) : ISelectItemEntity, Serializable {
    override fun getIdOfItem(): Long = _id

    override fun getTextOfDialogItem(): CharSequence = name

    override fun getTextOfTextView(): CharSequence = name
}
