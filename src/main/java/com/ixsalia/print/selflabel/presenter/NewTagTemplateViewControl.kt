/*
 * Drives a label-template editor: it holds the template entity being edited and a snapshot copy of
 * it, forwards editing commands to a LabelView, and opens dialogs whose listeners build new
 * TagLabel items or change existing ones. setTagTemplateEntity and setLabelView must both be
 * called before anything else, because almost every method reads those lateinit fields.
 * buildDefaultItemCheckEntities fills checkEntityList and itemNameMap, which uncheckSelectedItem
 * and showSelectedItemName read later. Saving syncs the label view, writes a thumbnail, persists
 * the entity through TagTemplateModel and reports the result to the TemplateEditorView.
 */
package com.ixsalia.print.selflabel.presenter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.print.selflabel.editor.BitmapItem
import com.ixsalia.print.selflabel.editor.LabelView
import com.ixsalia.print.selflabel.editor.LineItem
import com.ixsalia.print.selflabel.editor.SelectableItem
import com.ixsalia.print.selflabel.editor.TextBitmapItem
import com.ixsalia.print.selflabel.editor.TextContentItem
import com.ixsalia.print.selflabel.editor.dialog.ItemOptionsDialog
import com.ixsalia.print.selflabel.editor.dialog.TagLabelEditDialog
import com.ixsalia.print.selflabel.editor.util.BitmapRotator
import com.ixsalia.print.selflabel.editor.util.PermissionHelper
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories
import com.ixsalia.print.selflabel.entity.TagLabel
import com.ixsalia.print.selflabel.entity.TagTemplateEntity
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity
import com.ixsalia.print.selflabel.model.TagTemplateModel
import com.ixsalia.print.selflabel.view.TemplateEditorView
import com.ixsalia.rhodolite.R
import com.ixsalia.util.StringUtils
import com.ixsalia.util.TagTemplatePrinter
import com.ixsalia.util.ToastUtil

/**
 * context is used for dialogs, string resources and the model; view receives navigation requests
 * and the save and delete callbacks.
 */
class NewTagTemplateViewControl(private val context: Context, private val view: TemplateEditorView) {

    /**
     * The entity is edited in place: setBackground and saveTemplate write to it, and its sizeWidth
     * and sizeHigh scale every item added here.
     */
    private lateinit var tagTemplateEntity: TagTemplateEntity

    /**
     * Baseline copy made by setTagTemplateEntity; nothing in this class modifies it, and
     * isTemplateChanged compares against it.
     */
    private lateinit var catchTagTemplateEntity: TagTemplateEntity

    /**
     * Reading this before setLabelView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var labelView: LabelView

    //for modify templateEdit
    private val checkEntityList = ArrayList<TagTemplateItemCheckEntity>()

    //<labelName,itemName>
    private val itemNameMap = HashMap<String, String>()

    fun setTagTemplateEntity(entity: TagTemplateEntity) {
        tagTemplateEntity = entity
        // The copy is taken on each call, so calling this again resets the baseline and earlier
        // edits are no longer reported by isTemplateChanged.
        catchTagTemplateEntity = TagTemplateEntity.toBuilder(entity).build()
    }

    fun removeByName(labelName: String) {
        labelView.removeByName(labelName)
    }

    fun isTemplateChanged(): Boolean {
        // True if the label view reports changes or any of the five compared entity fields differs
        // from the snapshot. The background field is not compared, so a background change counts
        // only if labelView.hasChanges reflects it.
        return !(!labelView.hasChanges()
                && StringUtils.isEqual(catchTagTemplateEntity.paperType, tagTemplateEntity.paperType)
                && StringUtils.isEqual(catchTagTemplateEntity.sizeHigh, tagTemplateEntity.sizeHigh)
                && StringUtils.isEqual(catchTagTemplateEntity.sizeWidth, tagTemplateEntity.sizeWidth)
                && StringUtils.isEqual(catchTagTemplateEntity.gapType, tagTemplateEntity.gapType)
                && StringUtils.isEqual(catchTagTemplateEntity.tagTemplateName, tagTemplateEntity.tagTemplateName))
    }

    fun zoomInSelected() {
        labelView.zoomInSelected()
    }

    fun rotateSelected() {
        labelView.updateSelectedItem()
    }

    fun zoomOutSelected() {
        labelView.zoomOutSelected()
    }

    fun addCustomText() {
        // The listener runs once the dialog reports its values and adds a free text item with no
        // labelName, so the item matches none of the default check entities.
        val dialog = TagLabelEditDialog(context)
        dialog.setListener { text, fontHeight, align, fontStyle ->
            val builder = TagLabel.Builder()
            builder.setContent(text)
            builder.setFontHeight(fontHeight)
            builder.setFontStyle(fontStyle)
            builder.setAlign(align)
            // New text is 60% of the template width, e.g. a width of 40 gives 24.
            builder.setWidth(tagTemplateEntity.sizeWidth * 0.6f)
            val label = builder.build()
            val item = TextContentItem(context, label, labelView)
            labelView.addItem(item)
        }
        dialog.show()

    }

    private fun addBarcodeItem(label: TagLabel) {
        // Only content and labelName are taken from the passed label; everything else is rebuilt
        // from defaults.
        val builder = TagLabel.Builder()
        builder.setContent(label.content)
        builder.setLabelName(label.labelName)
        // Sized from the template: a 50 by 30 template gives a 40 by 9 barcode (80% width, 30%
        // height).
        builder.setWidth(tagTemplateEntity.sizeWidth * 0.8f)
        builder.setHeight(tagTemplateEntity.sizeHigh * 0.3f)
        val label = builder.buildBarcode()
        val item = TextBitmapItem(context, label, labelView)
        labelView.addItem(item)
    }

    private fun addTextItem(label: TagLabel) {
        val builder: TagLabel.Builder
        // Both branches set the same content, format, name and width; only the second also copies
        // titleLabel. The format is kept so that editTextItem can later decide whether edited text
        // is the content or the title.
        if (label.titleLabel.isNullOrEmpty()) {
            builder = TagLabel.Builder()
            builder.setContent(label.content)
            builder.setFormat(label.format)
            builder.setLabelName(label.labelName)
            builder.setWidth(tagTemplateEntity.sizeWidth * 0.6f)
        } else {
            builder = TagLabel.Builder()
            builder.setTitleLabel(label.titleLabel)
            builder.setContent(label.content)
            builder.setFormat(label.format)
            builder.setLabelName(label.labelName)
            builder.setWidth(tagTemplateEntity.sizeWidth * 0.6f)
        }
        val item = TextContentItem(context, builder.build(), labelView)
        labelView.addItem(item)
    }


    /**
     * Dispatches on itemsType; any other value, including null, adds nothing and returns Unit.
     */
    fun addItemByType(tagLabel: TagLabel): Unit = when (tagLabel.itemsType) {
        "TEXT" -> addTextItem(tagLabel)
        "BARCODE" -> addBarcodeItem(tagLabel)
        else -> Unit

    }

    fun addImageItem(path: String) {
        val builder = TagLabel.Builder()
        builder.setContent(path)
        // The image gets half the template in each dimension, e.g. 60 by 40 gives 30 by 20, and
        // the path is stored as its content.
        builder.setWidth(tagTemplateEntity.sizeWidth * 0.5f)
        builder.setHeight(tagTemplateEntity.sizeHigh * 0.5f)
        val label = builder.buildImage()
        val item = BitmapItem(context, label, labelView)
        labelView.addItem(item)
    }


    fun addLineItem() {
        // Mode 0 of the options dialog is the one used for lines, here and in editRotationOptions.
        val dialog = ItemOptionsDialog(context, 0)
        dialog.setListener(object : ItemOptionsDialog.OnOptionsChangedListener {
            override fun onOptionsChanged(selectedPos: Int, isPrint: Boolean, thickness: Float, lineOrientation: Int) {
                // Orientation 0 maps to 0 degrees; any other value maps to 90 degrees.
                val rotation = if (lineOrientation == 0) {
                    0f
                } else {
                    90f
                }
                val builder = TagLabel.Builder()
                builder.setLineWidth(10f)
                builder.setRotation(rotation)
                // The chosen thickness is stored in the fontHeight field, which
                // editRotationOptions and editPrintOptions also use for thickness.
                builder.setFontHeight(thickness)
                builder.setPrint(isPrint)
                builder.setWidth(tagTemplateEntity.sizeWidth * 0.5f)
                val label = builder.buildLine()
                // getContext() returns the same context held by this class; the anonymous object
                // has no context of its own.
                val item = LineItem(getContext(), label, labelView)
                labelView.addItem(item)
            }
        })
        dialog.show()
    }

    private fun editTextItem(item: SelectableItem, label: TagLabel) {
        val dialog = TagLabelEditDialog(context)
        dialog.setListener { text, fontHeight, align, fontStyle ->
            item.tagLabel.fontHeight = fontHeight
            item.tagLabel.fontStyle = fontStyle
            item.tagLabel.align = align
            if (!TextUtils.isEmpty(label.format)) {
                // a single "%s" in the format means the text is the content, otherwise it is the title
                val firstIndex = label.format.indexOf("%s")
                val lastIndex = label.format.lastIndexOf("%s")
                // Example: format "%s%s" gives first index 0 and last index 2, so the text becomes
                // the title; "%s" gives 0 and 0, so the text becomes the content. A format with no
                // "%s" gives -1 and -1, which are equal, so it also goes to content.
                if (firstIndex == lastIndex) {
                    item.tagLabel.content = text
                } else {
                    item.tagLabel.titleLabel = text
                }
            } else {
                item.tagLabel.content = text
            }
            // refresh lets the item rebuild from its changed label, and invalidateView then
            // redraws the canvas.
            item.refresh()
            labelView.invalidateView()
        }
        dialog.showTagLabel(label)
    }


    /**
     * Used for LINE items; the listener writes rotation, thickness and the print flag to the
     * selected item's own label, with the same 0 or 90 degree mapping as addLineItem.
     */
    private fun editRotationOptions(item: SelectableItem, label: TagLabel) {
        val dialog = ItemOptionsDialog(context, 0)
        dialog.setListener(object : ItemOptionsDialog.OnOptionsChangedListener {
            override fun onOptionsChanged(selectedPos: Int, isPrint: Boolean, thickness: Float, lineOrientation: Int) {
                val rotation = if (lineOrientation == 0) {
                    0f
                } else {
                    90f
                }
                item.tagLabel.rotation = rotation
                item.tagLabel.fontHeight = thickness
                item.tagLabel.isPrint = isPrint
                item.refresh()
                labelView.invalidateView()
            }
        })
        // The dialog is given the current label rather than shown with show(), unlike the dialogs
        // used for adding items.
        dialog.setLabel(label)
    }

    /**
     * Used for RECTANGLE items; only the print flag and thickness are applied, and the selected
     * position and orientation are ignored.
     */
    private fun editPrintOptions(item: SelectableItem, label: TagLabel) {
        val dialog = ItemOptionsDialog(context, 1)
        dialog.setListener(object : ItemOptionsDialog.OnOptionsChangedListener {
            override fun onOptionsChanged(selectedPos: Int, isPrint: Boolean, thickness: Float, lineOrientation: Int) {
                item.tagLabel.isPrint = isPrint
                item.tagLabel.fontHeight = thickness
                item.refresh()
                labelView.invalidateView()
            }
        })
        dialog.setLabel(label)
    }

    fun editSelectedItem() {
        // With no selection nothing happens.
        val item = labelView.selectedItem
        if (item != null) {
            val label = item.tagLabel
            // A null itemsType returns at once, and types not listed fall through because the when
            // has no else branch.
            when (label.itemsType ?: return) {
                "LINE" -> editRotationOptions(item, label)
                "BARCODE", "IMAGE" -> ToastUtil.showTextToast(context.getString(R.string.pos_this_item_not_allown_edit))
                "TEXT" -> editTextItem(item, label)
                "RECTANGLE" -> editPrintOptions(item, label)
            }
        }
    }

    /**
     * Reuses options dialog mode 1; only the album and camera indices act, and every other index
     * is ignored.
     */
    fun showBackgroundPicker() {
        val dialog = ItemOptionsDialog(context, 1)
        dialog.setListener(object : ItemOptionsDialog.OnOptionsChangedListener {
            override fun onOptionsChanged(selectedIndex: Int, isPrint: Boolean, thickness: Float, rotation: Int) {
                when (selectedIndex) {
                    ItemOptionsDialog.BACKGROUND_ITEM_SELECT_ALBUM -> view.gotoAlbum()
                    ItemOptionsDialog.BACKGROUND_ITEM_SELECT_CAMERA -> view.gotoCamera()
                }
            }
        })
        dialog.show()
    }

    fun setBackground(path: String) {
        // Stored on the entity so that saveTemplate persists it, then drawn on the label view.
        tagTemplateEntity.background = path
        labelView.loadBackground(path)
    }

    fun setLabelView(labelView: LabelView) {
        this.labelView = labelView
    }

    /**
     * The direction value is passed through unchanged; its meaning is set by
     * LabelView.moveSelected.
     */
    fun moveSelected(direction: Int) {
        labelView.moveSelected(direction)
    }

    fun uncheckSelectedItem() {
        val selected = labelView.selectedItem
        // Does nothing when no item is selected.
        selected?.let {
            // find stops at the first entity that has a label with the selected item's labelName,
            // so at most one entity is unchecked. The view is notified only when such an entity
            // exists.
            checkEntityList.find { entity ->
                entity.labelList.find { label ->
                    val matched = label.labelName == selected.tagLabel.labelName
                    if (matched) {
                        entity.isChecked = false
                    }
                    matched
                } != null
            }?.let {
                view.notifyProductFieldListDataChange()
            }
            // The item is removed whether or not a matching check entity was found.
            labelView.removeItem(labelView.selectedItem)
        }
    }

    /**
     * Linear scan by labelName that returns at the first match; an empty list gives false.
     */
    private fun containsLabel(name: String, labelList: List<TagLabel>): Boolean {
        labelList.forEach {
            if (it.labelName == name) {
                return true
            }
        }
        return false
    }

    /**
     * @param extendTagTemplateItemCheckEntity labels already on the template, used to mark items as checked
     * @return all default [TagTemplateItemCheckEntity], which also replace the content of [checkEntityList]
     */
    fun buildDefaultItemCheckEntities(extendTagTemplateItemCheckEntity: List<TagLabel>): List<TagTemplateItemCheckEntity> {
        // Each of the seven blocks below follows one pattern: register the display name in
        // itemNameMap under its key, then build an entity holding one sample label with that key.
        // The entity is checked when the passed list already has a label with that name, e.g. a
        // list holding only a productPrice label checks only the sale price entity.
        val result = arrayListOf<TagTemplateItemCheckEntity>()
        val tagNameItemName = context.getString(R.string.tag_item_name)
        itemNameMap[ITEM_PRODUCT_NAME] = tagNameItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagNameItemName)
            setChecked(containsLabel(ITEM_PRODUCT_NAME,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                setContent(context.getString(R.string.pos_report_check_productname))
                setTitleLabel(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_name_lebal))
                // Two placeholders, so editTextItem treats edited text for this item as the title,
                // not the content.
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_NAME)
            }.build())
        }.build().also {
            result.add(it)
        }
        val tagProductSizeItemName = context.getString(R.string.tag_item_product_size)
        itemNameMap[ITEM_PRODUCT_SIZE] = tagProductSizeItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagProductSizeItemName)
            setChecked(containsLabel(ITEM_PRODUCT_SIZE,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                setContent(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_size_value))
                setTitleLabel(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_size))
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_SIZE)
            }.build())
        }.build().also {
            result.add(it)
        }

        val tagProductColorItemName = context.getString(R.string.tag_item_product_color)
        itemNameMap[ITEM_PRODUCT_COLOR] = tagProductColorItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagProductColorItemName)
            setChecked(containsLabel(ITEM_PRODUCT_COLOR,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                setContent(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_color_value))
                setTitleLabel(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_color))
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_COLOR)
            }.build())
        }.build().also {
            result.add(it)
        }

        val tagProductBarcodeName = context.getString(R.string.tag_item_product_barcode)
        itemNameMap[ITEM_PRODUCT_BARCODE] = tagProductBarcodeName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagProductBarcodeName)
            setChecked(containsLabel(ITEM_PRODUCT_BARCODE,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                // Sample barcode content with a fixed barcode width of 320; unlike the other
                // entries, it has no title or format.
                setContent("6701234567891")
                setLabelName(ITEM_PRODUCT_BARCODE)
                setBarcodeWidth(320)
            }.buildBarcode())
        }.build().also {
            result.add(it)
        }


        val tagSalePriceItemName = context.getString(R.string.tag_item_sale_price)
        itemNameMap[ITEM_PRODUCT_PRICE] = tagSalePriceItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagSalePriceItemName)
            setChecked(containsLabel(ITEM_PRODUCT_PRICE,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                // The sample content is the value of RootApplication.getCachedToken() followed by
                // "2.00".
                setContent(String.format("%s%s", RootApplication.getCachedToken(), "2.00"))
                setTitleLabel(context.getString(R.string.pos_tag_template_label_name_product_price))
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_PRICE)
            }.build())
        }.build().also {
            result.add(it)
        }

        val tagProductVipPriceItemName = context.getString(R.string.tag_item_product_vip_price)
        itemNameMap[ITEM_PRODUCT_VIP_PRICE] = tagProductVipPriceItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagProductVipPriceItemName)
            setChecked(containsLabel(ITEM_PRODUCT_VIP_PRICE,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                setContent(String.format("%s%s", RootApplication.getCachedToken(), "1.50"))
                // The title comes from a string resource in the db module with a colon appended.
                setTitleLabel(String.format("%s:", context.getString(com.ixsalia.db.R.string.product_member_price)))
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_VIP_PRICE)
            }.build())

        }.build().also {
            result.add(it)
        }

        val tagIngredientDescriptionItemName = context.getString(R.string.tag_item_clothes_ingredient_description)
        itemNameMap[ITEM_PRODUCT_INGREDIENT_DESCRIPTION] = tagIngredientDescriptionItemName
        TagTemplateItemCheckEntity.Builder().apply {
            reset()
            setCheckName(tagIngredientDescriptionItemName)
            setChecked(containsLabel(ITEM_PRODUCT_INGREDIENT_DESCRIPTION,extendTagTemplateItemCheckEntity))
            addLabel(TagLabel.Builder().apply {
                setContent(context.getString(R.string.pos_tag_template_label_default_value_clothes_product_ingredient_description))
                setTitleLabel(context.getString(R.string.tag_item_clothes_ingredient_description_lable))
                setFormat("%s%s")
                setLabelName(ITEM_PRODUCT_INGREDIENT_DESCRIPTION)
            }.build())

        }.build().also {
            result.add(it)
        }

        // The list is replaced, not appended to, so repeated calls do not duplicate entries. The
        // returned list holds the same entity objects, so uncheckSelectedItem changes are visible
        // to the caller.
        checkEntityList.clear()
        checkEntityList.addAll(result)
        return result
    }

    fun deleteTemplate() {
        val tagTemplateModel = TagTemplateModel(context)
        // view.deleteSuccess is called only when the model reports success; a failure shows a
        // toast and nothing else.
        if (tagTemplateModel.deleteTemplate(tagTemplateEntity)) {
            ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_delete_successfully)
            view.deleteSuccess()
        } else {
            ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_delete_fail)
        }

    }

    fun saveTemplate() {
        // Runs first so that whatever syncLabelList updates is in place before the thumbnail is
        // rendered and the entity is saved.
        labelView.syncLabelList()
        tagTemplateEntity.thumbnail = "thumbnail.jpg"
        // The file goes into the template's directory, named by its ID, as directory +
        // "thumbnail.jpg", rendered from renderBitmap(1) with 50 as the second argument. It is
        // written before saving, so it exists even when the save fails.
        BitmapRotator.saveThumbnail(TemplateDirectories.getDirectory(true, tagTemplateEntity.tagTemplateID.toString(), context) + "thumbnail.jpg", 50, labelView.renderBitmap(1))
        val tagTemplateModel = TagTemplateModel(context)
        val saveResult = tagTemplateModel.saveTemplate(tagTemplateEntity)
        if (saveResult) {
            // Only when the saved template is the configured one is it set again as the default
            // and uploaded; other templates are just saved.
            if (LQKConfiguration.getInstance().templateId == tagTemplateEntity.tagTemplateID) {
                LQKConfiguration.getInstance().setDefaultTagTemplateId(tagTemplateEntity.tagTemplateID)
                TagTemplatePrinter.uploadDefaultTemplate(tagTemplateEntity.tagTemplateID)
            }
            ToastUtil.showToast(R.string.pos_toast_save_suc)
            view.saveSuccess()
        } else {
            ToastUtil.showToast(R.string.pos_toast_save_fail)
        }
    }

    fun requestPermission(code: Int, activity: Activity) {
        PermissionHelper.requestPermission(code, activity)
    }

    fun getContext(): Context {
        return context
    }

    /**
     * The view receives null when containsTitle is false, when nothing is selected, or when the
     * label name was not registered by buildDefaultItemCheckEntities.
     */
    fun showSelectedItemName(selectedItem: SelectableItem?, containsTitle: Boolean) {
        var name: String? = null
        if (containsTitle && selectedItem != null) {
            name = itemNameMap[selectedItem.tagLabel.labelName]
        }
        view.showSelectItemName(name)
    }

    /**
     * Label names used as keys by itemNameMap, by the containsLabel checks and by the sample
     * labels in buildDefaultItemCheckEntities.
     */
    companion object {
        const val ITEM_PRODUCT_NAME = "productName"
        const val ITEM_PRODUCT_SIZE = "productSize"
        const val ITEM_PRODUCT_COLOR = "productColor"
        const val ITEM_PRODUCT_BARCODE = "productBarcode"
        const val ITEM_PRODUCT_PRICE = "productPrice"
        const val ITEM_PRODUCT_VIP_PRICE = "productVipPrice"
        const val ITEM_PRODUCT_INGREDIENT_DESCRIPTION = "productIngredientDescription"
    }

}
