/*
 * Lets the user edit a label gap setting (gap height, paper type and black line position) on a
 * GapTypeEntity. The entity comes from the "gapType" extra, or defaults to paper type 0 and gap
 * height 2. The height field and both spinners write straight into that one object through their
 * listeners. The save action in the title bar returns the object under the same "gapType" key with
 * RESULT_OK, then finishes. The line-position row is shown only while paper type is 2.
 */
package com.ixsalia.print.selflabel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import com.ixsalia.print.selflabel.entity.GapTypeEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.SimpleTextWatcher

class TagLabelGapSettingActivity : ActivityRoot() {

    private lateinit var mContext: Context
    /**
     * Working entity that every listener changes and save() returns; onCreate must set it before
     * initView attaches the listeners.
     */
    private lateinit var cacheGapType: GapTypeEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_tag_label_gap_setting)
        setTitleTextView(R.string.pos_title_taglabel_gap_setting)
        setTitleTextViewRight(com.ixsalia.meituan.R.string.pos_save, View.OnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            save()
        })
        mContext = this

        val gapType = intent.getSerializableExtra("gapType")
        // Built anew through the builder from the incoming entity, so every edit lands on
        // cacheGapType.
        cacheGapType = if (gapType != null) GapTypeEntity.toBuilder(gapType as GapTypeEntity).build() else GapTypeEntity.Builder()
                .paperType(0).gapHeight(2).build()

        initView()
    }


    private fun initView() {
        val editText = findViewById<View>(R.id.templateGapHeight) as EditText
        editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Clearing the field leaves gapHeight at its last value; toInt() only succeeds on
                // text that parses as an Int.
                if (!TextUtils.isEmpty(s)) {
                    cacheGapType.gapHeight = s.toString().toInt()
                }
            }
        })
        // This runs after the watcher is attached, so it fires afterTextChanged and writes the
        // same height back.
        editText.setText(cacheGapType.gapHeight.toString())


        //间隙纸种类
        val paperTypes = resources.getStringArray(R.array.tag_template_paper_type)
        // Declared var so the same variable can be reused for the line-position spinner below.
        var adapter = ArrayAdapter(mContext, R.layout.item_spinselect_gap, paperTypes)
        (findViewById<View>(R.id.spTagGapType) as Spinner).adapter = adapter
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        //绑定ItemSelectedListener
        (findViewById<View>(R.id.spTagGapType) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                TrackViewHelper.trackViewOnClick(parent, view, position)
                // The spinner position is stored as the paper type code, so the order of
                // tag_template_paper_type fixes the codes; position 2 shows the line-position row.
                cacheGapType.paperType = position
                (findViewById<View>(R.id.rlTemplateGapBLinePosition) as RelativeLayout).visibility = if (cacheGapType.paperType == 2) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        (findViewById<View>(R.id.spTagGapType) as Spinner).setSelection(cacheGapType.paperType)

        //间隙纸位置
        val signPaperBlackMarkPos = resources.getStringArray(R.array.tag_template_paper_black_line_position)
        adapter = ArrayAdapter(mContext, R.layout.item_spinselect_gap, signPaperBlackMarkPos)
        (findViewById<View>(R.id.templateGapBLinePosition) as Spinner).adapter = adapter
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        //绑定ItemSelectedListener
        (findViewById<View>(R.id.templateGapBLinePosition) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                TrackViewHelper.trackViewOnClick(parent, view, position)
                // Likewise stores the raw position index of the line-position choice.
                cacheGapType.gapLinePotion = position
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        (findViewById<View>(R.id.templateGapBLinePosition) as Spinner).setSelection(cacheGapType.gapLinePotion)
        // 默认隐藏
        (findViewById<View>(R.id.rlTemplateGapBLinePosition) as RelativeLayout).visibility = if (cacheGapType.paperType == 2) View.VISIBLE else View.GONE
    }

    private fun save() {
        val intent = Intent()
        // Returned under the same key that onCreate reads from.
        intent.putExtra("gapType", cacheGapType)
        setResult(RESULT_OK, intent)
        finish()
    }
}
