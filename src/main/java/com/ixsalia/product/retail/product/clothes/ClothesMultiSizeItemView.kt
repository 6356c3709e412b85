/*
 * Shows one editable row of a clothing line item (color, size, quantity) and keeps it in sync with
 * a ClothesSizeInfo through Rx relays. Each field has its own relay; combineLatest merges them
 * into a copy of originSizeInfo, which is checked by the constructor callback and then emitted on
 * editableSizeInfo. That output feeds back into originSizeInfo and refreshes the widgets. The
 * color and size dialogs allow several picks: the first stays on this row, and the others are
 * turned into new items and sent to batchCreateListener.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.jakewharton.rxrelay2.BehaviorRelay
import com.ixsalia.basic.RootApplication
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.rhodolite.R
import com.ixsalia.rx.util.BehaviorRelayList
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.textView.IconFontTextView
import com.ixsalia.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Function4

class ClothesMultiSizeItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val clothesSize: BehaviorRelay<SizeInfo> by lazy { BehaviorRelay.createDefault(SizeInfo()) }
    private val clothesSizes: BehaviorRelayList<SizeInfo> by lazy { BehaviorRelayList.create<SizeInfo>(ArrayList()) }
    private val clothesColor: BehaviorRelay<ColorInfo> by lazy { BehaviorRelay.createDefault(ColorInfo()) }
    private val clothesColors: BehaviorRelayList<ColorInfo> by lazy { BehaviorRelayList.create<ColorInfo>(ArrayList()) }
    private val clothesQty: BehaviorRelay<Int> by lazy { BehaviorRelay.createDefault(0) }
    private val clothesStockPrice: BehaviorRelay<Double> by lazy { BehaviorRelay.createDefault(0.0) }

    /**
     * Receives the row's current edited object when the delete icon is tapped.
     */
    private var removeCallback: ((ClothesSizeInfo) -> Unit)? = {}
    private var batchCreateListener: (List<ClothesSizeInfo>) -> Unit = {}
    val originSizeInfo: BehaviorRelay<ClothesSizeInfo> by lazy { BehaviorRelay.createDefault(ClothesSizeInfo()) }
    val editableSizeInfo: BehaviorRelay<ClothesSizeInfo> by lazy { BehaviorRelay.createDefault(ClothesSizeInfo()) }
    private val dispose: CompositeDisposable by lazy { CompositeDisposable() }

    private val mClothesColorSelectorDialog: ClothesColorSelectorDialogX by lazy { ClothesColorSelectorDialogX(context) }
    private val mClothesSizeSelectorDialog: ClothesSizeSelectorDialogX by lazy { ClothesSizeSelectorDialogX(context) }
    /**
     * Keeps the size group of the last pick so the size dialog can reopen on that group.
     */
    private var groupId: Long = -1//用于保存点击进去的组id，方便下次展示进入页面筛选分组时使用

    private val colorSelector: TextView by lazy { findViewById<TextView>(R.id.tv_selector_color) }
    private val sizeSelector: TextView by lazy { findViewById<TextView>(R.id.tv_selector_size) }
    private val btnDelete: IconFontTextView by lazy { findViewById<IconFontTextView>(R.id.iv_size_selector_delete) }
    private val etQty: EditText by lazy { findViewById<EditText>(R.id.et_selector_qty) }

    private var editable = true
    /**
     * Decides whether a combined object may be published; validateSizeInfo reads it.
     */
    private lateinit var callback: (ClothesSizeInfo) -> Boolean

    /**
     * Only this constructor inflates the layout and wires the streams. The others build an empty
     * FrameLayout.
     */
    constructor(context: Context, callback: (ClothesSizeInfo) -> Boolean) : this(context, null, 0) {
        // The callback must be set before initView. The combineLatest subscription emits at once,
        // because every field relay has a default, and its filter calls callback; an unset
        // lateinit would throw.
        this.callback = callback
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_clothes_multi_size_item_view, this);

        colorSelector.setOnClickListener { TrackViewHelper.trackViewOnClick(it);mClothesColorSelectorDialog.show() }
        // With several colors picked, the first goes on this row and the rest go to clothesColors.
        // For example, picking [red, blue, black] keeps red here and batch-creates items for blue
        // and black.
        mClothesColorSelectorDialog.setCallback {
            if (it.size == 1) {
                clothesColor.accept(it[0])
            } else {
                clothesColor.accept(it[0])
                clothesColors.accept(it.drop(1));
            }
        }
        mClothesColorSelectorDialog.setOnShowListener {
            // Multi-select follows the editable flag, and the dialog opens with the row's current
            // color preselected.
            mClothesColorSelectorDialog.setMultiSelect(isEditable())
            mClothesColorSelectorDialog.selectColor(clothesColor.value!!)
        }


        sizeSelector.setOnClickListener { TrackViewHelper.trackViewOnClick(it);mClothesSizeSelectorDialog.show() }
        mClothesSizeSelectorDialog.setCallback {
            // The chosen group is stored before the sizes are applied, so a later reopen restores
            // it.
            groupId = it.groupID
            if (it.sizeInfos.size == 1) {
                clothesSize.accept(it.sizeInfos[0])
            } else {
                clothesSize.accept(it.sizeInfos[0])
                clothesSizes.accept(it.sizeInfos.drop(1));
            }
        }
        mClothesSizeSelectorDialog.setOnShowListener {
            mClothesSizeSelectorDialog.setMultiSelect(isEditable())
            mClothesSizeSelectorDialog.replaceGroup(ClothesSizeSelectorDialogX.DataSizeInfo(groupId, mutableListOf(clothesSize.value!!)))
        }


        btnDelete.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // Passes the object currently shown, not originSizeInfo.
            removeCallback?.invoke(editableSizeInfo.value!!)
        }
        ToastUtil.setNumberInputFilter(etQty, 9, 0)
        etQty.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Cleared text is ignored, so the quantity relay keeps its last value instead of
                // failing to parse an empty string.
                if (!TextUtils.isEmpty(s)) {
                    clothesQty.accept(s.toString().toInt())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        /* 原始对象变动时，同步设置颜色、数量、进价和尺码 */
        originSizeInfo.subscribe {
            /* 设置展示对象 */
            clothesColor.accept(it.color)
            // Each accept here makes combineLatest emit again, so one origin change can produce up
            // to four intermediate objects. distinctUntilChanged and the filter drop the repeats
            // and any that are rejected.
            clothesQty.accept(it.qty)
            clothesStockPrice.accept(it.stockPrice)
            clothesSize.accept(it.size)
            // Keeps the size dialog's group in step with the size taken from the origin object.
            groupId = it.size.groupID
        }.apply { dispose.add(this) }

        /* 颜色、尺码、数量或者进价变动时，将产生的新对象校验后发向编辑对象 */
        Observable.combineLatest(clothesSize,
                clothesColor,
                clothesQty,
                clothesStockPrice,
                Function4<SizeInfo, ColorInfo, Int, Double, ClothesSizeInfo> { t1, t2, t3, t4 ->
                    originSizeInfo.value!!
                            .copy(size = t1, color = t2, qty = t3, stockPrice = t4)
                })
                .distinctUntilChanged(SizeInfoEqualityMatcher())
                .filter { validateSizeInfo(it) }
                .subscribe(editableSizeInfo)
                .apply { dispose.add(this) }

        /* 若外部设置了不同的对象，则将对象设置至本View的数据源 */
        editableSizeInfo.distinctUntilChanged(SizeInfoDistinctMatcher()).subscribe(originSizeInfo)

        /* 对象变动时，设置展示效果*/
        editableSizeInfo.distinctUntilChanged(SizeInfoChangeMatcher()).subscribe {
            colorSelector.text = it.color.name
            sizeSelector.text = it.size.name
            // setText fires the TextWatcher, which pushes the same quantity back. The combined
            // object is then equal to the last one, so distinctUntilChanged ends the loop.
            etQty.setText(it.qty.toString())
            if (etQty.hasFocus())
                // setText puts the cursor at the start, so the cursor is moved to the end while
                // the user is typing.
                etQty.setSelection(it.qty.toString().length.coerceAtLeast(0))
            // INVISIBLE rather than GONE keeps the row's layout width when the icon is hidden.
            btnDelete.visibility = if (!it.deletable) INVISIBLE else VISIBLE
        }.apply { dispose.add(this) }

        /* 多选颜色或尺码时，批量生成新对象并回调 */
        clothesColors
                .map {
                    // Each extra color becomes a new deletable item with this row's current size,
                    // quantity and stock price. For example, two extra colors with size M and
                    // quantity 3 give two items, both M and 3.
                    val i = ArrayList<ClothesSizeInfo>()
                    for (item in it) {
                        i += ClothesSizeInfo(item, clothesSize.value!!, clothesQty.value!!, true, stockPrice = clothesStockPrice.value!!)
                    }
                    i
                }
                .subscribe { batchCreateListener(it) }.apply { dispose.add(this) }

        clothesSizes
                .map {
                    // Same as the color case, but each extra size is paired with this row's
                    // current color.
                    val i = ArrayList<ClothesSizeInfo>()
                    for (item in it) {
                        i += ClothesSizeInfo(clothesColor.value!!, item, clothesQty.value!!, true, stockPrice = clothesStockPrice.value!!)
                    }
                    i
                }
                .subscribe { batchCreateListener(it) }.apply { dispose.add(this) }
    }

    fun setRemoveCallback(callback: (ClothesSizeInfo) -> Unit) {
        this@ClothesMultiSizeItemView.removeCallback = callback
    }

    fun isEditable(): Boolean {
        return editable
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun setDeletable(deletable: Boolean) {
        // Skips the field relays and validation and writes straight to editableSizeInfo. From
        // there the change reaches originSizeInfo and updates the delete icon.
        editableSizeInfo.accept(editableSizeInfo.value!!.copy(deletable = deletable))
    }
    fun setQtyEnabled(enabledFlag: Boolean){
        findViewById<EditText>(R.id.et_selector_qty).apply {
            isEnabled = enabledFlag
            if(enabledFlag){
                // The stroke background is shown only while quantity can be edited; a disabled
                // field shows as plain text.
                this.background=RootApplication.getApplication().resources.getDrawable(R.drawable.stroke_edittext_shape)
            }else{
                this.background = null
            }
        }
    }
    fun setQty(qty: String) {
        // Goes through the TextWatcher, so a numeric string updates the quantity relay like typed
        // input.
        etQty.setText(qty)
    }

    /**
     * Plain equals on the data object. It is used to drop duplicate combined objects before
     * validation.
     */
    private class SizeInfoEqualityMatcher : BiPredicate<ClothesSizeInfo, ClothesSizeInfo> {
        override fun test(t1: ClothesSizeInfo, t2: ClothesSizeInfo): Boolean {
            return t1 == t2
        }
    }

    /**
     * Stops editableSizeInfo from pushing an equal object back into originSizeInfo, which would
     * restart the field relays.
     */
    private class SizeInfoDistinctMatcher : BiPredicate<ClothesSizeInfo, ClothesSizeInfo> {
        override fun test(t1: ClothesSizeInfo, t2: ClothesSizeInfo): Boolean {
            return t1 == t2
        }
    }

    /**
     * Refreshes the widgets only when the edited object really changes.
     */
    private class SizeInfoChangeMatcher : BiPredicate<ClothesSizeInfo, ClothesSizeInfo> {
        override fun test(t1: ClothesSizeInfo, t2: ClothesSizeInfo): Boolean {
            return t1 == t2
        }
    }

    fun setBatchCreateListener(bactchCallback: (List<ClothesSizeInfo>) -> Unit) {
        this.batchCreateListener = bactchCallback
    }

    /**
     * On rejection, the last accepted origin is sent again. Its subscriber then resets the color,
     * size, quantity and price relays to those accepted values.
     */
    fun validateSizeInfo(info: ClothesSizeInfo): Boolean {
        if (!callback(info)) {
            originSizeInfo.accept(originSizeInfo.value!!)
            return false
        }

        return true
    }
}
