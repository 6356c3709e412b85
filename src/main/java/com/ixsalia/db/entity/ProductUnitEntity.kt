/*
 * Holds a product unit read by Moshi from its JSON fields, and serves it to selection dialogs and
 * text views through ISelectItemEntity, using the name as the displayed text and the id as the
 * key.
 */
package com.ixsalia.db.entity

import androidx.annotation.Keep
import com.ixsalia.db.inface.ISelectItemEntity
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * @param id 单位id
 * @param name 单位
 * @param type 常规: 255, 重量: 254
 * @param default 是否是默认单位 0: none, 1: default
 */
@Keep
data class ProductUnitEntity(
        @Json(name = "id")
        val id: Long,
        @Json(name = "name")
        val name: String,
        @Json(name = "type")
        val type: Int = 255,
        @Json(name = "default")
        val default: Int = 0
) : Serializable, ISelectItemEntity {
    /**
     * Always sets default to 0, so a unit built this way is never the default unit.
     */
    constructor(id: Long, name: String, type: Int) : this(id, name, type, 0)

    /** 是否为常规单位 */
    val isConventionalUnitType: Boolean
        get() = 255 == type
    /** 是否为称重单位 */
    val isUnitOfWeight: Boolean
        get() = 254 == type
    /** 是否是默认单位 */
    val isDefaultUnit: Boolean
        get() = 1 == default
    override fun getTextOfDialogItem() = name
    override fun getTextOfTextView() = name
    override fun getIdOfItem() = id
}
