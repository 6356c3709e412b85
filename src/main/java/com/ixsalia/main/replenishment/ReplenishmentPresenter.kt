/*
 * Keeps the replenishment selection for one parent product in step with the color and size lists
 * loaded from ReplenishmentDataSource2. groupSelectedProducts fills colorSelectMap and should run
 * before loading. loadColors and loadProductSizes merge those selections into each freshly loaded
 * list on the main thread before calling the view. collectSelectedProducts then turns the counted
 * size entries in productsByColor, plus any selected colors never loaded there, back into
 * PosActivityProductEntity rows. Load failures only show a toast.
 */
package com.ixsalia.main.replenishment

import android.content.Context
import com.ixsalia.db.entity.AttributePriceRuleSetting
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.product.GetAttributePriceRuleSettingUseCase
import com.ixsalia.product.ColorSelectEntity
import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ReplenishmentPresenter(private val context: Context, val view: ReplenishmentCallback) :
    ReplenishmentTag {

    private var model: ReplenishmentDataSource = ReplenishmentDataSource2(context)

    /**
     * Color id to its size entries, read by collectSelectedProducts; no method in this class
     * writes to it.
     */
    val productsByColor: HashMap<Long, ArrayList<SizeSelectEntity>> = HashMap()
    /**
     * Color id to size code to the selected entity; rebuilt by groupSelectedProducts and read by
     * both merge methods and collectSelectedProducts.
     */
    val colorSelectMap: HashMap<Long, HashMap<Long, PosActivityProductEntity>> = HashMap()

    var parentId: Long = 0
    var firstIndex: Int
        get() = mFirstIndex
        set(value) {
            mFirstIndex = value
        }
    private var mFirstIndex = -1
    var mLastIndex = -1
    val colors: ArrayList<ColorSelectEntity> = arrayListOf()
    val productSizes: ArrayList<SizeSelectEntity> = arrayListOf()

    /**
     * Only sizes with a positive count whose type is the default or second type become rows. For
     * example, counts 2 and 0 for one color give a single row with salesVolumes 2.0. The first row
     * added is the only one this method marks as header.
     */
    override fun collectSelectedProducts(): ArrayList<PosActivityProductEntity> {
        val list = ArrayList<PosActivityProductEntity>()
        // The price rule setting is fetched once and passed to every new row built in the first
        // loop.
        val setting: AttributePriceRuleSetting = GetAttributePriceRuleSettingUseCase()
            .execute(GetAttributePriceRuleSettingUseCase.RequestValues()).attributePriceRuleSetting
        //只有第一件商品标记为表头
        var headerSet = false
        productsByColor.forEach { (_, sizes) ->
            sizes.filter {
                it.selectedCount > 0 &&
                        (it.typeId == SizeSelectEntity.defaultType() || it.typeId == SizeSelectEntity.secondType())
            }.forEach {
                val entity = PosActivityProductEntity(it.productEntity, setting)
                entity.salesVolumes = it.selectedCount.toDouble()
                entity.salesPrice = it.nowPrice
                entity.setOldSalesPrice(it.nowPrice)
                entity.productParentID = it.productParentId
                if (!headerSet) {
                    entity.setProductHeader(true)
                    headerSet = true
                }
                entity.calculationValueAmount()
                list.add(entity)
            }
        }
        //尺码列表中没有加载过的颜色，直接使用已选商品
        colorSelectMap.filter { entry ->
            !productsByColor.containsKey(entry.key)
        }.forEach { (_, sizes) ->
            sizes.forEach { (_, entity) ->
                if (!headerSet) {
                    entity.setProductHeader(true)
                    headerSet = true
                } else {
                    // Entities from colorSelectMap are reused as they are, so their header flag is
                    // set explicitly either way.
                    entity.setProductHeader(false)
                }
                list.add(entity)
            }
        }
        return list
    }

    override fun loadColors(productId: Long) {
        Observable.fromCallable(Callable<ArrayList<ColorSelectEntity>> { model.getColors(productId) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ArrayList<ColorSelectEntity>> {
                override fun accept(productEntities: ArrayList<ColorSelectEntity>) {
                    // With nothing grouped, the merge is skipped and the view gets the loaded list
                    // unchanged.
                    if (colorSelectMap.isNotEmpty()) {
                        mergeColors(productId, productEntities)
                    }
                    view.onColorsLoaded(productEntities)
                }
            }, ColorLoadErrorHandler.instance)
    }

    override fun loadProductSizes(productId: Long, color: ColorSelectEntity, entity: ProductEntity?) {
        Observable.fromCallable(Callable<ArrayList<SizeSelectEntity>> { model.getSizesForColor(productId, color, entity) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ArrayList<SizeSelectEntity>> {
                override fun accept(productEntities: ArrayList<SizeSelectEntity>) {
                    if (colorSelectMap.isNotEmpty()) {
                        mergeProductSizes(color.colorInfo.id, productEntities)
                    }
                    view.onSizesLoaded(color.colorInfo.id, productEntities)
                }
            }, SizeLoadErrorHandler.instance)
    }

    /**
     * Sizes already in the loaded list take the selected count and price. Missing sizes are
     * rebuilt from the selected entity and inserted before the last item, so the list must hold at
     * least one item when this runs.
     */
    override fun mergeProductSizes(color: Long, productSizeEntities: ArrayList<SizeSelectEntity>) {
        //如果当前颜色不存在已选尺码，直接返回
        if (!colorSelectMap.containsKey(color)) return
        //当前颜色的尺码，同一尺码编码只保留第一个
        val currentColorSizes = HashMap<Long, SizeSelectEntity>()
        productSizeEntities.forEach {
            if (!currentColorSizes.containsKey(it.sizeInfo.code)) {
                currentColorSizes[it.sizeInfo.code] = it
            }
        }

        colorSelectMap[color]!!.forEach { (sizeCode, selected) ->
            if (currentColorSizes.containsKey(sizeCode)) {
                //如果尺码已存在，更新选择的商品数量
                with(currentColorSizes[sizeCode]!!) {
                    // The double volume is truncated, so 2.7 sets selectedCount to 2.
                    selectedCount = selected.salesVolumes.toInt()
                    nowPrice = selected.salesPrice
                }
            } else {
                //如果不存在，构建已选择的尺码列表实体
                val selectSize = SizeSelectEntity(SizeSelectEntity.defaultType(),
                        selected.ID, selected.productParentID, ColorSelectEntity(ColorSelectEntity.defaultType(), selected.productParentID, selected.clothesSizeInfo.color),
                        selected.clothesSizeInfo.size,
                        selected.price,
                        selected.salesPrice)
                selectSize.selectedCount = selected.salesVolumes.toInt()
                selectSize.productEntity = ProductEntity(selected.ID, selected.name, selected.name2, selected.price, selected.quantity, selected.status, selected.typeID, selected.code, selected.memberPrice, selected.barcode, selected.stockPrice).apply {
                    clothesSizeInfo = selected.clothesSizeInfo
                }
                //已选但不在当前列表中的尺码，插在最后一项之前
                productSizeEntities.add(productSizeEntities.size.minus(1), selectSize)
            }
        }
    }

    /**
     * Loaded color ids are joined and split back into strings, so [3, 8] becomes ["3", "8"] and
     * map keys are compared as text. Each selected color missing from that list is inserted before
     * the last item. It takes the given id as parent and the color of its first selected entry.
     * The list must not be empty.
     */
    override fun mergeColors(id: Long, productEntities: ArrayList<ColorSelectEntity>) {
        val joinedIds = StringBuilder()
        productEntities.forEachIndexed { index, it ->
            joinedIds.append("${if (index == 0) "" else ","}${it.colorInfo.id}")
        }
        val loadedIds = joinedIds.split(",")
        colorSelectMap.filter { entry ->
            !loadedIds.contains(entry.key.toString())
        }.forEach { (_, value) ->
            productEntities.add(productEntities.size - 1, ColorSelectEntity(ColorSelectEntity.defaultType(), id, value.values.first().clothesSizeInfo.color))
        }
    }

    /**
     * Like SizeLoadErrorHandler below, a single stateless instance that only shows a toast.
     */
    class ColorLoadErrorHandler private constructor() : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            ToastUtil.showToast("load data fail!")
        }

        companion object {

            val instance = ColorLoadErrorHandler()
        }
    }

    class SizeLoadErrorHandler private constructor() : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            ToastUtil.showToast("load data fail!")
        }

        companion object {

            val instance = SizeLoadErrorHandler()
        }
    }


    /**
     * Resets the index markers, then scans for items whose productParentID matches. mFirstIndex
     * takes the first match's position, while mLastIndex starts at -1 and rises once per match, so
     * matches at 4, 5, 6 leave it at 2. Matches are grouped by color id and keyed by size code,
     * and when one size appears twice the later entry wins.
     */
    override fun groupSelectedProducts(productEntity: ArrayList<PosActivityProductEntity>, parentProductId: Long) {
        colorSelectMap.clear()
        mFirstIndex = -1
        mLastIndex = -1
        val productByParentRootId = productEntity.filterIndexed { index, posActivityProductEntity ->
            if (posActivityProductEntity.productParentID == parentProductId) {
                if (mFirstIndex < 0) {
                    mFirstIndex = index
                }
                mLastIndex++
            }
            posActivityProductEntity.productParentID == parentProductId
        }
        productByParentRootId.groupBy {
            it.clothesSizeInfo.color.id
        }.forEach { (colorId, products) ->
            //按颜色分组后，再以尺码编码为键保存，同一尺码保留最后一件商品
            colorSelectMap[colorId] = products.associateBy {
                it.clothesSizeInfo.size.code
            }.filterValues {
                it.clothesSizeInfo.color.id == colorId
            }.toMutableMap().toMap(HashMap())

        }
    }

}
