/*
 * Lets the user pick one clothing variant from a set of search-result products, either from a flat
 * grid of variants or by choosing a color and then a size, and passes the chosen product to a
 * callback on confirm. Color groups are built from the products when the dialog is constructed.
 * Taps in either view end in setSelectedProduct, which keeps selectedProduct, selectedColorId and
 * selectedSizeCode in step and enables or disables the confirm button. The chosen mode is saved in
 * shared preferences and restored on the next open. showAndFetchStock shows the dialog and loads
 * stock on an IO thread, writing quantities back into the product objects; dismiss cancels a
 * pending request.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.entity.ProductHelper
import com.ixsalia.entity.ProductStockInfoEntity
import com.ixsalia.main.PosControl
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog
import com.ixsalia.util.ToastUtil
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ClothesSearchResultDialog(
    context: Context,
    products: List<ProductEntity>
) : BaseDialog(context, R.layout.dialog_clothes_search_result, com.ixsalia.db.R.style.dialog_fullscreenTranslucent) {

    /**
     * A new list is made, but the entries are the same entity objects, so stock quantities written
     * later are visible to the caller's objects too.
     */
    private val products = products.toList()
    private val colorGroups = ArrayList<ColorGroup>()
    private val sizeAdapter = SizeAdapter(context)
    private val colorAdapter = ColorAdapter(context)
    private val variantAdapter = VariantAdapter(context) { setSelectedProduct(it) }
    private val variantStockAdapter = VariantStockAdapter(context)
    private var selectedProduct: ProductEntity? = null
    /**
     * Color and size are kept apart from selectedProduct so a color/size pair can be remembered
     * even when no variant matches it, and can be restored when switching to hierarchy mode.
     */
    private var selectedColorId: Long = 0L
    private var selectedSizeCode: Long = 0L
    private var disposable: Disposable? = null
    /**
     * Must be set through setSelectedCallback before a confirm tap with a selection, or the
     * lateinit access throws.
     */
    private lateinit var selectedCallback: (ProductEntity) -> Unit

    companion object {
        private const val KEY_MODE = "clothes_search_result_mode"
        private const val MODE_LIST = 0
        private const val MODE_HIERARCHY = 1
    }

    /**
     * Order matters here: loadProductImage reads the image visibility set first,
     * initializeHierarchyMode needs the groups from buildColorGroups, and applyMode runs only
     * after all adapters are attached.
     */
    init {
        this.findViewById<ImageView>(R.id.iv_product_left).visibility =
            if (LQKConfiguration.getInstance().isProductImageEnabled()) View.VISIBLE else View.GONE
        buildColorGroups()
        initializeHierarchyMode()
        initVariantList()
        loadProductImage()
        bindClickListeners()
        applyMode(getSavedMode())
        updateTotalStock()
    }

    // Unknown stored values fall back to list mode
    private fun getSavedMode(): Int {
        val saved = RootApplication.getDbHelper().sharedPreferences.getInt(KEY_MODE, MODE_LIST)
        return if (saved == MODE_LIST || saved == MODE_HIERARCHY) saved else MODE_LIST
    }

    // Switches between the flat variant list and the color/size hierarchy and persists the choice
    private fun applyMode(mode: Int) {
        val isListMode = mode == MODE_LIST
        // The mode is written on every call, including the restore during init, so the stored
        // value is always a known one.
        RootApplication.getDbHelper().sharedPreferences.edit()
            .putInt(KEY_MODE, if (isListMode) MODE_LIST else MODE_HIERARCHY)
            .apply()

        findViewById<RecyclerView>(R.id.rv_search_clothes_product_variants).visibility =
            if (isListMode) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.hierarchy_content).visibility =
            if (isListMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.mode_list).isSelected = isListMode
        findViewById<TextView>(R.id.mode_hierarchy).isSelected = !isListMode

        // Entering hierarchy mode with nothing chosen selects the product for the remembered pair,
        // which after init is the first color and the size the adapter reports. If a product was
        // already picked in the list, the color and size grids are moved to match it instead.
        if (!isListMode) {
            val product = selectedProduct
            if (product == null) {
                setSelection(selectedColorId, selectedSizeCode, updateSelectedProduct = true)
            } else {
                selectProductVariant(product)
            }
        }
    }

    private fun bindClickListeners() {
        findViewById<TextView>(R.id.cancel_selected).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        findViewById<TextView>(R.id.confirm_selected).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // With no selection the tap does nothing, matching the disabled look set by
            // updateConfirmButton.
            selectedProduct?.let {
                selectedCallback(it)
                dismiss()
            }
        }
        findViewById<TextView>(R.id.mode_list).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            applyMode(MODE_LIST)
        }
        findViewById<TextView>(R.id.mode_hierarchy).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            applyMode(MODE_HIERARCHY)
        }
        // At this point selectedProduct is still null, so the button starts disabled.
        updateConfirmButton()
    }

    private fun loadProductImage() {
        if (products.isEmpty()) return
        val nameView = findViewById<TextView>(R.id.tv_product_name_and_barcode)
        // The header uses only the first product's name and barcode for the whole set.
        nameView.text = products[0].name + "/" + products[0].barcode
        // The image comes from the first product in list order that has any image URLs.
        val imageProduct = products.find { it.imgUrls.isNotEmpty() }
        if (findViewById<ImageView>(R.id.iv_product_left).visibility == View.VISIBLE && imageProduct != null) {
            ProductHelper.loadProductImage(
                context,
                imageProduct.imgUrls,
                findViewById<ImageView>(R.id.iv_product_left)
            )
        }
    }

    private fun buildColorGroups() {
        // Each group holds, in product order, the sizes of products whose color id matches. For
        // example, products red/S, blue/S and red/M give the groups red [S, M] and blue [S].
        val colors = products.map { it.clothesSizeInfo.color }.distinct()
        colorGroups.addAll(colors.map { color ->
            ColorGroup(color, false, products.filter { it.clothesSizeInfo.color.id == color.id }
                .map { it.clothesSizeInfo.size })
        })
    }

    private fun initializeHierarchyMode() {
        if (colorGroups.isNotEmpty()) {
            sizeAdapter.setSizes(colorGroups[0].data)
            colorAdapter.setGroups(colorGroups)
            colorAdapter.selectGroup(colorGroups[0])
            // The pair is stored without picking a product, so list mode opens with no variant
            // selected.
            setSelection(colorGroups[0].colorInfo.id, sizeAdapter.selectedSize.code, updateSelectedProduct = false)
        }

        sizeAdapter.setOnItemClickListener {
            setSelection(colorAdapter.selectedGroup.colorInfo.id, it.code, updateSelectedProduct = true)
        }

        // Changing color reloads the sizes and then uses the size the adapter now reports. If no
        // product has that color and size, selectedProduct becomes null and confirm is disabled.
        colorAdapter.setOnItemClickListener {
            sizeAdapter.setSizes(it.data)
            setSelection(it.colorInfo.id, sizeAdapter.selectedSize.code, updateSelectedProduct = true)
        }

        findViewById<RecyclerView>(R.id.rv_search_clothes_product_size).layoutManager = GridLayoutManager(context, 3)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_size).addItemDecoration(
            GridSpacingItemDecoration(3, 16, true)
        )
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_size).adapter = sizeAdapter
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_color).layoutManager = GridLayoutManager(context, 3)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_color).addItemDecoration(
            GridSpacingItemDecoration(3, 16, true)
        )
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_color).adapter = colorAdapter
        // The stock list shows every variant, not only those of the chosen color.
        variantStockAdapter.setVariants(products)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_stock).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_stock).adapter = variantStockAdapter
    }

    private fun initVariantList() {
        variantAdapter.setVariants(products)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_variants).layoutManager = GridLayoutManager(context, 4)
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_variants).addItemDecoration(
            GridSpacingItemDecoration(4, 12, true)
        )
        findViewById<RecyclerView>(R.id.rv_search_clothes_product_variants).adapter = variantAdapter
    }

    private fun setSelection(colorId: Long, sizeCode: Long, updateSelectedProduct: Boolean) {
        selectedColorId = colorId
        selectedSizeCode = sizeCode
        if (updateSelectedProduct) {
            setSelectedProduct(findProduct(colorId, sizeCode))
        }
    }

    /**
     * Returns null when no variant has the pair; if several match, the first in list order wins.
     */
    private fun findProduct(colorId: Long, sizeCode: Long): ProductEntity? =
        products.find { it.clothesSizeInfo.color.id == colorId && it.clothesSizeInfo.size.code == sizeCode }

    /**
     * This only moves the adapters and the stored ids to the product; selectedProduct itself is
     * unchanged. If the product's color has no group, nothing changes.
     */
    private fun selectProductVariant(product: ProductEntity) {
        val group = colorGroups.firstOrNull { it.colorInfo.id == product.clothesSizeInfo.color.id } ?: return
        colorAdapter.selectGroup(group)
        sizeAdapter.setSizes(group.data)
        sizeAdapter.selectSize(product.clothesSizeInfo.size)
        selectedColorId = group.colorInfo.id
        selectedSizeCode = product.clothesSizeInfo.size.code
    }

    // Loads the current stock of all variants in the background and refreshes the quantities
    private fun fetchStock() {
        if (products.isEmpty()) return
        // Cancelling the previous request first keeps only one stock request in flight.
        disposeRequest()
        // This local map shadows the field, so the field is reached through this.products. Each
        // product id starts at 0.0, and duplicate ids become a single entry.
        val products: HashMap<Long, Double> = java.util.HashMap()
        this.products.forEach { products[it.ID] = 0.0 }
        val productIds = PosControl.getSelectProductIdsStr(products)
        if (productIds.isEmpty()) return
        disposable = Observable.fromCallable(Callable {
            PosControl.requestProductDetail(productIds)
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!response.isSuccess) return@subscribe
                try {
                    applyStockMap(PosControl.parseStockInfo(response, products))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, { throwable -> throwable.printStackTrace() })
    }

    /**
     * Disposing first stops a late stock result from updating views of a dismissed dialog.
     */
    override fun dismiss() {
        disposeRequest()
        super.dismiss()
    }

    fun showAndFetchStock() {
        setCanceledOnTouchOutside(true)
        // The dialog is shown before the request starts, so it first shows the quantities already
        // held by the entities.
        show()
        fetchStock()
    }

    /**
     * Products missing from the map keep their previous quantity. Both lists are fully redrawn
     * because each of them shows these quantities.
     */
    private fun applyStockMap(stockMap: HashMap<Long, ProductStockInfoEntity>) {
        products.forEach { product ->
            stockMap[product.ID]?.let { product.setQuantity(it.productQty) }
        }
        variantAdapter.notifyDataSetChanged()
        variantStockAdapter.notifyDataSetChanged()
        updateTotalStock()
    }

    private fun updateTotalStock() {
        // The total covers all variants, not just the selected one. For example, quantities 2.5
        // and 3.0 give 5.5.
        val totalStock = products.sumOf { it.quantity }
        findViewById<TextView>(R.id.tv_total_stock_qty).text = context.getString(
            R.string.clothes_search_total_stock,
            ToastUtil.formatDecimal(totalStock, 3)
        )
    }

    /**
     * Passing null clears the product but keeps the previous color and size ids, so the pair
     * survives a failed match.
     */
    private fun setSelectedProduct(product: ProductEntity?) {
        selectedProduct = product
        product?.let {
            selectedColorId = it.clothesSizeInfo.color.id
            selectedSizeCode = it.clothesSizeInfo.size.code
        }
        variantAdapter.selectVariant(product)
        updateConfirmButton()
    }

    private fun disposeRequest() {
        disposable?.takeIf { !it.isDisposed }?.dispose()
        // Setting the field to null makes a second call do nothing.
        disposable = null
    }

    fun setSelectedCallback(callback: (ProductEntity) -> Unit) {
        selectedCallback = callback
    }

    private fun updateConfirmButton() {
        val enabled = selectedProduct != null
        findViewById<TextView>(R.id.confirm_selected).isEnabled = enabled
        // A disabled button is shown at 0.4 alpha, and at full alpha when enabled.
        findViewById<TextView>(R.id.confirm_selected).alpha = if (enabled) 1f else 0.4f
    }
}
