/*
 * Binds editable size rows (quantity and purchase price) and an add-size button, and writes every
 * keystroke straight back into the bound SizeSelectEntity. Each EditText keeps its current watcher
 * in its tag, so a recycled view can drop that watcher before it is rebound. The first quantity
 * field bound while focusRequested is false takes focus once. Any field that gains focus is passed
 * to sizeEditTextKey.
 */
package com.ixsalia.main.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.StringUtil

class ReplenishmentSizeAdapter(
        context: Context,
        private val window: Window,
        sizeRecyclerView: RecyclerView,
        data: ArrayList<SizeSelectEntity>,
        private val clothesCallBack: (sizeSelectEntity: SizeSelectEntity) -> Unit,
        private val sizeEditTextKey: (editText: EditText) -> Unit
) : BaseMultiItemQuickAdapter<SizeSelectEntity, BaseViewHolder>(data) {

    init {
        addItemType(SizeSelectEntity.defaultType(), R.layout.product_replenishment_size_edit_item)
        addItemType(SizeSelectEntity.secondType(), R.layout.product_replenishment_size_edit_item)
        addItemType(SizeSelectEntity.firstType(), R.layout.product_replenishment_size_new_item)
    }

    private var focusRequested: Boolean = false

    fun setFocusRequested(focusRequested: Boolean) {
        this.focusRequested = focusRequested
    }

    override fun convert(helper: BaseViewHolder, item: SizeSelectEntity) {
        when (helper.itemViewType) {
            SizeSelectEntity.defaultType(), SizeSelectEntity.secondType() -> {
                helper.getView<TextView>(R.id.tv_main_product_size).text = item.sizeInfo.name
                helper.getView<EditText>(R.id.et_main_purchase_qty).run {
                    // The old watcher must be removed before setText. Otherwise, rebinding a
                    // recycled view would write this item's value into the previous item, and
                    // watchers would pile up.
                    if (tag is EditTextWatcher) {
                        removeTextChangedListener(tag as EditTextWatcher)
                    }
                    setText(item.selectedCount.toString())
                    // The watcher is added after setText, so filling in the stored value does not
                    // trigger a write-back.
                    val editTextWatcher = EditTextWatcher(item) { item, selectEntity ->
                        selectEntity.selectedCount = StringUtil.toInt(item)
                    }
                    addTextChangedListener(editTextWatcher)
                    tag = editTextWatcher

                    setOnFocusChangeListener(createFocusListener())
                    // This runs only once until setFocusRequested(false) is called again, so
                    // rebinding other rows does not steal focus.
                    if (!focusRequested) {
                        focusRequested = true
                        isFocusable = true
                        isFocusableInTouchMode = true
                        requestFocus()
                        sizeEditTextKey(this)
                    }
                    EditTextHelper.bindWindow(window, this)
                }
                helper.getView<EditText>(R.id.et_main_product_purchases_price).run {
                    if (tag is EditTextWatcher) {
                        removeTextChangedListener(tag as EditTextWatcher)
                    }
                    setText(item.nowPrice.toString())
                    val editTextWatcher = EditTextWatcher(item) { item, selectEntity ->
                        selectEntity.nowPrice = StringUtil.toDouble(item)
                    }
                    addTextChangedListener(editTextWatcher)
                    tag = editTextWatcher

                    setOnFocusChangeListener(createFocusListener())
                    EditTextHelper.bindWindow(window, this)
                }
            }
            SizeSelectEntity.firstType() -> {
                // The add button passes its own entity to clothesCallBack.
                helper.getView<View>(R.id.rl_stock_manage_add).setOnClickListener { view ->
                    TrackViewHelper.trackViewOnClick(view)
                    clothesCallBack(item)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Each field gets its own listener. On gaining focus, the listener hands the field to
     * sizeEditTextKey, so the callback always receives the field that has focus.
     */
    private fun createFocusListener(): (view: View, hasFocus: Boolean) -> Unit {
        return { view: View, hasFocus: Boolean ->
            if (hasFocus) {
                sizeEditTextKey(view as EditText)
            }
        }
    }

    class EditTextWatcher(
            private val temp: SizeSelectEntity,
            private val callBack: (editString: String, sizeItem: SizeSelectEntity) -> Unit
    ) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Only onTextChanged does any work. It passes the full current text, not just the changed
         * part, together with the entity captured at bind time.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            callBack(s.toString(), temp)
        }
    }
}
