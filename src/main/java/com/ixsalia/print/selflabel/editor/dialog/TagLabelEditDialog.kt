/*
 * Edits one label's text, font size, alignment and style in a dialog and reports the result
 * through a callback. Each spinner selection writes into the public fields align, fontHeight and
 * fontStyle. restoreSelection maps those fields back to spinner positions. showTagLabel loads a
 * TagLabel into the fields and the text box. The save button passes the text and the three fields
 * to the lambda given to setListener.
 */
package com.ixsalia.print.selflabel.editor.dialog

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.ixsalia.print.selflabel.entity.TagLabel
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog

class TagLabelEditDialog(activity: Context) : BaseDialog(activity, R.layout.dialog_tag_item_text_edit,
        com.ixsalia.db.R.style.pos_dialog) {

    private lateinit var textSizeArray: Array<String>
    private lateinit var textAlignArray: Array<String>
    private lateinit var textStyleArray: Array<String>
    /**
     * Parallel to textStyleArray: the value at a spinner position is the style for the label at
     * that position, so both resources need the same length and order.
     */
    private lateinit var textStyleValueArray: IntArray
    /**
     * Set only by setListener; being lateinit, it must be assigned before the save button is
     * clicked.
     */
    private lateinit var dialogInterface: (content: String, size: Float, align: Int, style: Int) -> Unit
    /**
     * Current selections, read by the save button; these defaults hold until showTagLabel or a
     * spinner selection replaces them.
     */
    var align = 0
    var fontHeight = 9.0f
    var fontStyle: Int = android.graphics.Typeface.BOLD

    init {
        initDialog()
        initSpinners()
        // restoreSelection reads the arrays that initSpinners loads, so it has to run after it.
        restoreSelection()
    }

    private fun initSpinners() {
        textSizeArray = context.resources.getStringArray(R.array.text_size)
        val arrayAdapter = ArrayAdapter<String>(context, com.ixsalia.db.R.layout.item_spinselect, textSizeArray)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spTextSize).adapter = arrayAdapter
        findViewById<Spinner>(R.id.spTextSize).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                TrackViewHelper.trackViewOnClick(adapterView, view, pos)
                // Sizes are stored as text in the resource and parsed, so an entry "12" yields
                // 12.0f.
                fontHeight = textSizeArray[pos].toFloat()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
        textAlignArray = context.resources.getStringArray(R.array.text_align)
        val arrayAdapterTA = ArrayAdapter<String>(context, com.ixsalia.db.R.layout.item_spinselect, textAlignArray)
        arrayAdapterTA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spTextAlign).adapter = arrayAdapterTA
        findViewById<Spinner>(R.id.spTextAlign).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                TrackViewHelper.trackViewOnClick(adapterView, view, pos)
                // Alignment is stored as the spinner position itself, which is why
                // restoreSelection can select position align directly.
                align = pos
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
        textStyleArray = context.resources.getStringArray(R.array.text_style)
        textStyleValueArray = context.resources.getIntArray(R.array.text_style_value)
        val arrayAdapterTS = ArrayAdapter<String>(context, com.ixsalia.db.R.layout.item_spinselect, textStyleArray)
        arrayAdapterTS.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spTextStyle).adapter = arrayAdapterTS
        findViewById<Spinner>(R.id.spTextStyle).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                TrackViewHelper.trackViewOnClick(adapterView, view, pos)
                fontStyle = textStyleValueArray[pos]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener({
            TrackViewHelper.trackViewOnClick(it)
            val text = findViewById<EditText>(R.id.tagItemContent).text.toString()
            // Sends the current field values, not a fresh read of the spinners, together with the
            // typed text.
            dialogInterface(text, fontHeight, align, fontStyle)
            dismiss()
        })
        findViewById<Button>(R.id.btn_cancel).setOnClickListener({
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        })
    }

    private fun restoreSelection() {
        // Picks the size entry whose parsed value equals fontHeight, so 9.0f matches an entry "9"
        // or "9.0"; style is matched by value, while alignment is matched by position.
        findViewById<Spinner>(R.id.spTextSize).setSelection(textSizeArray.indexOfFirst { it.toFloat() == fontHeight })
        findViewById<Spinner>(R.id.spTextAlign).setSelection(align)
        findViewById<Spinner>(R.id.spTextStyle).setSelection(textStyleValueArray.indexOf(fontStyle))
    }

    fun setListener(listener: (content: String, size: Float, align: Int, style: Int) -> Unit) {
        dialogInterface = listener
    }

    fun showTagLabel(tagLabel: TagLabel) {
        super.show()
        fontStyle = tagLabel.fontStyle
        fontHeight = tagLabel.fontHeight
        align = tagLabel.align
        restoreSelection()

        if (!TextUtils.isEmpty(tagLabel.format)) {
            val format = tagLabel.format
            // Two or more "%s" make the first and last index differ: "%s: %s" gives 0 and 4, so
            // the title is shown. A single "%s", or none (both -1), shows content.
            if (format.indexOf("%s") != format.lastIndexOf("%s")) {
                findViewById<EditText>(R.id.tagItemContent).setText(tagLabel.titleLabel)
            } else {
                findViewById<EditText>(R.id.tagItemContent).setText(tagLabel.content)
            }
        } else {
            findViewById<EditText>(R.id.tagItemContent).setText(tagLabel.content)
        }
    }
}
