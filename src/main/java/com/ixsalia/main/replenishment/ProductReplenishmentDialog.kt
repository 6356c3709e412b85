/*
 * A dialog for choosing colours and sizes of one product style to restock. showForProduct clears
 * the shared lists and asks the presenter to load colours, which come back through onColorsLoaded;
 * tapping a colour either restores its sizes from productsByColor or loads them, and they come
 * back through onSizesLoaded. The colour and size selector dialogs append new entries before the
 * last row of each list. The submit button passes the selected products, the index pair and the
 * parent id to the listener, so setSelectProductListener must be called before submit.
 */
package com.ixsalia.main.replenishment

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.main.adapter.ReplenishmentColorAdapter
import com.ixsalia.main.adapter.ReplenishmentSizeAdapter
import com.ixsalia.pos.BaseDialog
import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.product.retail.product.clothes.ClothesColorSelectorDialogX
import com.ixsalia.product.retail.product.clothes.ClothesSizeSelectorDialogX
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot

/**
 * 进货商品
 **/
class ProductReplenishmentDialog constructor(private val context: ActivityRoot, theme: Int) : BaseDialog(context, theme), ReplenishmentCallback {

    /**
     * Built on first access; setupListeners touches both delegates, so they exist once listeners
     * are set up.
     */
    private val colorDialogDelegate by lazy {
        ClothesColorSelectorDialogX(context)
    }
    private val sizeDialogDelegate by lazy {
        ClothesSizeSelectorDialogX(context)
    }

    private lateinit var productTitle: TextView
    private lateinit var colorList: RecyclerView
    private lateinit var sizeList: RecyclerView
    private lateinit var colorAdapter: ReplenishmentColorAdapter
    private lateinit var sizeAdapter: ReplenishmentSizeAdapter
    /**
     * The presenter owns the colour list, the shown size list and the per-colour size cache. The
     * adapters get these same list objects, so the code changes them in place and then notifies
     * the adapters.
     */
    private val data = ReplenishmentPresenter(context, this)
    /**
     * This is lateinit, so submitting before setSelectProductListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectProductListener: ((Pair<Int, Int>, ArrayList<PosActivityProductEntity>, Long) -> Unit)


    override fun setupListeners() {
        super.setupListeners()
        // Each picked colour whose id is not yet listed becomes a default-type entry that takes
        // the productId of the first-type entry. If there is no first-type entry, the callback
        // returns and the remaining picks are dropped.
        colorDialogDelegate.setCallback {
            for (item in it) {
                val colorSelectEntity = data.colors.firstOrNull { color -> color.colorInfo.id == item.id }
                if (colorSelectEntity == null) {
                    val typeDefault = data.colors.firstOrNull { it.typeId == ColorSelectEntity.firstType() }
                            ?: return@setCallback
                    // Inserts at size - 1, before the final entry; with 3 entries the new one goes
                    // to index 2.
                    colorAdapter.addData(data.colors.size - 1, ColorSelectEntity(ColorSelectEntity.defaultType(), typeDefault.productId, item))
                }
            }

        }
        sizeDialogDelegate.setCallback {

            // Codes are checked only against the sizes now shown, not against other colours'
            // caches.
            for (size in it.sizeInfos) {

                val sizeSelectEntity = data.productSizes.firstOrNull { sizeItem -> sizeItem.sizeInfo.code == size.code }
                if (sizeSelectEntity == null) {

                    // New sizes copy the parent, color and product (id 0, not yet saved) of the
                    // colour's "new size" entry. Without one, the whole callback stops.
                    val base = data.productSizes.firstOrNull { it.typeId == SizeSelectEntity.firstType() }
                            ?: return@setCallback

                    // Product id 0 marks an entry with no saved product yet; the parent id and
                    // colour come from base.
                    val entity = SizeSelectEntity(SizeSelectEntity.defaultType(), 0, base.productParentId
                            , base.color, size)
                    val productCopy = ProductEntity(base.productEntity)
                    entity.productEntity = productCopy
                    // The product built from base gets the base colour combined with the newly
                    // picked size.
                    entity.productEntity!!.setClothesSizeInfo(ClothesSizeInfo(base.color.colorInfo, size))
                    sizeAdapter.addData(data.productSizes.size - 1, entity)


                    val colorId = base.color.colorInfo.id


                    // Uses productSizes.size - 2, one less than the index used for the adapter
                    // insert above. If no cache exists for the colour, a new list holding only
                    // this entry is stored.
                    if (data.productsByColor.containsKey(colorId)) {
                        data.productsByColor[colorId]!!.add(data.productSizes.size - 2, entity)
                    } else {
                        val entities = ArrayList<SizeSelectEntity>()
                        entities.add(entity)
                        data.productsByColor.put(colorId, entities)
                    }
                }
            }
        }
        // reset runs every time the size selector is shown.
        sizeDialogDelegate.setOnShowListener({ sizeDialogDelegate.reset() })
    }

    /**
     * Both indices go back to -1, and these are the pair that submit reports.
     */
    fun clearSelection() {
        data.firstIndex = -1
        data.mLastIndex = -1
        data.colorSelectMap.clear()
    }


    fun setWindowLayout() {
        // Width follows the content and height fills the window.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun refreshSizes(list: ArrayList<SizeSelectEntity>) {
        // Clears and refills the list rather than replacing it, because the size adapter holds
        // this same object.
        data.productSizes.clear()
        data.productSizes.addAll(list)
        sizeAdapter.notifyDataSetChanged()
    }

    /**
     * 绑定控件
     */
    override fun bindViews(v: View?) {
        super.bindViews(v)
        productTitle = v!!.findViewById(R.id.tvProductTitle)
        //颜色列表
        colorList = v.findViewById(R.id.lv_load_color)
        colorList.layoutManager = GridLayoutManager(context, 4)
        colorAdapter = ReplenishmentColorAdapter(context, colorList, data.colors, { last, item ->

            if (item.typeId == ColorSelectEntity.defaultType()) {
                sizeAdapter.setFocusRequested(false)
                // On the first visit to a colour, the shown sizes are shallow-cloned and cached
                // under the previous colour before loading. The !! throws if there is no
                // first-type entry, whose product is passed as the base.
                if (!data.productsByColor.containsKey(item.colorInfo.id)) {
                    if (last != null) {
                        data.productsByColor.put(last.colorInfo.id, data.productSizes.clone() as ArrayList<SizeSelectEntity>)
                    }
                    val typeDefault = data.colors.firstOrNull { it.typeId == ColorSelectEntity.firstType() }!!
                    data.loadProductSizes(item.productId, item, typeDefault.productEntity)
                } else {
                    //已缓存该颜色的尺码，从内存中取
                    val list = data.productsByColor[item.colorInfo.id]
                    if (list != null) {
                        refreshSizes(list)
                    }
                }
            } else {
                colorDialogDelegate.clearSelection()
                colorDialogDelegate.show()
            }
        })
        colorList.adapter = colorAdapter

        //尺码列表
        sizeList = v.findViewById(R.id.lv_load_size)
        sizeList.layoutManager = LinearLayoutManager(context)
        val window = this.window
        // The first callback opens the size selector, and the second receives each quantity or
        // price field.
        sizeAdapter = ReplenishmentSizeAdapter(context, window, sizeList, data.productSizes, {
            sizeDialogDelegate.show()
            Unit
        }, { editText ->
            handleEditText(editText)
        })
        sizeAdapter.addHeaderView(View.inflate(context, R.layout.product_replenishment_size_header_item, null))
        sizeList.adapter = sizeAdapter

        v.findViewById<View>(com.ixsalia.meituan.R.id.btnPosPaySubmit).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            val list = data.collectSelectedProducts()
            // After clearSelection both values are -1.
            selectProductListener.invoke(Pair(data.firstIndex, data.mLastIndex), list, data.parentId)
            dismiss()
        }
    }


    /**
     * 尺码的数量或进价输入框获得焦点时选中原有内容，输入即替换
     */
    private fun handleEditText(editText: EditText) {
        editText.selectAll()
    }

    /**
     * 设置提交选中商品时的回调
     */
    fun setSelectProductListener(selectProductEntities: ((Pair<Int, Int>, ArrayList<PosActivityProductEntity>, Long) -> Unit)) {
        this.selectProductListener = selectProductEntities
    }

    fun showForProduct(parentId: Long, productName: String, colorId: Long = -1) {
        // Shows the dialog first, then empties all three collections and notifies the adapters so
        // rows from the previous product disappear before loading starts.
        super.show()
        data.colors.clear()
        data.productSizes.clear()
        data.productsByColor.clear()
        //初始化数据
        data.parentId = parentId
        colorAdapter.notifyDataSetChanged()
        sizeAdapter.notifyDataSetChanged()
        //初始化数据||修正数据
        colorAdapter.selectedPosition = -1
        // The default colorId of -1 is passed through unchanged.
        colorAdapter.setSelectedColorId(colorId)
        data.loadColors(parentId)
        productTitle.text = productName
    }

    /**
     * 设置已选择的商品信息
     */
    fun setProductEntities(productEntity: ArrayList<PosActivityProductEntity>, productID: Long) {
        data.groupSelectedProducts(productEntity, productID)
    }


    override fun onColorsLoaded(colors: ArrayList<ColorSelectEntity>) {
        // Replaces the contents in place, because colorAdapter holds data.colors.
        data.colors.clear()
        data.colors.addAll(colors)
        colorAdapter.notifyDataSetChanged()
    }

    override fun onSizesLoaded(colorId: Long, sizes: ArrayList<SizeSelectEntity>) {
        // Caches the loaded list, then copies it into the shown list, so the two stay separate
        // list objects.
        data.productsByColor.put(colorId, sizes)
        refreshSizes(sizes)
    }
}
