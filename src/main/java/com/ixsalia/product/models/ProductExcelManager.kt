/*
 * Imports and exports the product catalogue between the app database and removable storage,
 * including clothing colour, size group and size. The data travels either as an Excel workbook,
 * read and written with jxl, or as an encrypted database file. An Excel import copies the sheet
 * into app data, finds the header row through checkHeaders and checks each data row. It then
 * queues the rows that pass for insertion and, when any row is rejected or already stored, writes
 * an error workbook next to the source file. Excel exports read all products through
 * getProductRows and pass them to exportExcel or exportToFile, both of which need
 * initExcelFilePath to have set excelFilePath first. checkHeaders fills columnIndexMap and
 * headerRowIndex, which the import loop then reads, so that state is shared per instance.
 */
package com.ixsalia.product.models

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.ixsalia.basic.RootApplication
import com.ixsalia.brand.BrandManage
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.db.base.UserLoginDb
import com.ixsalia.db.chaininventory.ClothesSpecModel
import com.ixsalia.db.chaininventory.ProductModel
import com.ixsalia.product.models.ClothesSizeInfo
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.db.entity.ProductHelper
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.entity.ProductDialogEntity
import com.ixsalia.milestone.DatabaseConverter
import com.ixsalia.product.barcode.BarcodeDbHelper
import com.ixsalia.product.barcode.BarcodePaths
import com.ixsalia.util.ToastUtil
import com.ixsalia.product.importing.UdiskChecker
import com.ixsalia.util.AppLog
import com.ixsalia.util.CommonUtil
import com.ixsalia.util.DateUtil
import com.ixsalia.util.DesUtils
import com.ixsalia.util.StringUtil
import com.ixsalia.util.TemplateFileCopier
import com.ixsalia.util.TripleMap
import com.ixsalia.util.encrypt.EncryptUtil
import com.ixsalia.util.encrypt.ixsaliaDecryptByteStream
import com.ixsalia.util.encrypt.ixsaliaEncryptByteStream
import com.ixsalia.util.file.UdiskFileCopier
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import jxl.Sheet
import jxl.Workbook
import jxl.format.BorderLineStyle
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

/**
 * Implements UdiskChecker, and its overridden members do this work: queryStatus imports a
 * workbook, isSupported imports an encrypted file, isFileExists exports one, canImport exports a
 * workbook, requestPermission copies the template and getSyncCount counts products. appContext
 * supplies strings and database models, while queryStatus mostly uses its own context argument.
 */
class ProductExcelManager(
        private val appContext: Context
) : UdiskChecker {
    /**
     * Target path of the next workbook to write; it is null until initExcelFilePath succeeds and
     * is replaced on each call, so writers use the path from the most recent call.
     */
    private var excelFilePath: String? = null
    /**
     * Maps header text to column index; checkHeaders fills it and queryStatus reads it.
     */
    private val columnIndexMap: HashMap<String, Int> = HashMap()
    /**
     * Row of the last header cell matched by checkHeaders; data rows are read from the row after
     * it.
     */
    private var headerRowIndex: Int = 0

    /**
     * Imports products from sheet 0 of the workbook at sUDiskFilePath and returns (true, "") on
     * success or (false, message). Rejected rows go into an error workbook in the source
     * directory, and the message names that file: rows that fail a check, repeat an earlier row of
     * the file, already exist in the database or are handed back by insertProducts. The emitter
     * and subject parameters are not used. After the copy succeeds, the finally block releases the
     * workbook, both models and the temporary copy on every exit.
     */
    override fun queryStatus(context: Context?, sUDiskFilePath: String?,
                             selectObservable: io.reactivex.ObservableEmitter<Pair<Boolean, String>>?,
                             progressInfoSubject: io.reactivex.subjects.BehaviorSubject<Pair<Int, Int>>?): Pair<Boolean, String> {
        var result: Pair<Boolean, String> = Pair(true, "")
        // Rows for the error workbook; skuCodeList holds each row's reason at the same index,
        // which writeExcel relies on when it fills the reason column.
        val productTriplesList = ArrayList<TripleMap<String, Boolean, String>>()
        val skuCodeList = ArrayList<String>()
        // Entities that passed every check, queued here by buildEntity and inserted after the
        // loop.
        val existsSameList = ArrayList<ProductEntity>()
        val specModel = ClothesSpecModel(context)
        val excelTempPath = context!!.dataDir.path + "/" + tempExcelName
        val excelSrc = File(sUDiskFilePath)
        val excelTemp: File = File(excelTempPath)

        // The sheet is read from a copy in app data; if copying fails the method returns before
        // opening anything, so it closes the spec model itself because the finally block is not
        // yet in effect.
        val isCopy = TemplateFileCopier.copyFile(excelSrc.path, excelTemp.path)
        if (!isCopy) {
            specModel.close()
            return Pair(false, context.getString(com.ixsalia.rhodolite.R.string.pos_import_product_copy_fail))
        }

        var fileIS: FileInputStream? = null
        var workbook: Workbook? = null
        var businessModel: RetailProductBusinessModel? = null
        try {
            fileIS = excelTemp.inputStream()
            workbook = Workbook.getWorkbook(fileIS)
            val sheet = workbook!!.getSheet(0)
            val startTime = Date().time

            // columnIndexMap lives on the instance, so it is emptied before checkHeaders fills it
            // for this sheet; otherwise columns from an earlier import could be reused.
            columnIndexMap.clear()
            result = checkHeaders(sheet)
            val endTime = Date().time
            Log.e(TAG, "import read excel title  : " + (endTime - startTime) + " ms")
            // A header problem ends the import before any row is read; the finally block still
            // releases the workbook and deletes the copy.
            if (!result.first) {
                return result
            }

            // checkHeaders returns success only when all nine keys were found, so the !! reads
            // below cannot fail once the loop starts.
            val barcodeIndex = columnIndexMap[barcodeLabelKey]
            val selectedBrandIndex = columnIndexMap[brandKey]
            val totalIndex = columnIndexMap[quantityKey]
            val inPriceIndex = columnIndexMap[stockPriceKey]
            val selectedColorIndex = columnIndexMap[colorKey]
            val selectedSizeGroupIndex = columnIndexMap[sizeGroupKey]
            val sizeIndex = columnIndexMap[sizeKey]
            val productNameIndex = columnIndexMap[productNameKey]
            val priceIndex = columnIndexMap[sellPriceKey]
            val rows = sheet.rows
            val columns = sheet.columns
            Log.e(TAG, "the import excel Rows-----" + rows + "Cols---" + columns)
            val startTime2 = Date().time
            var emptyRowCount = 0
            val productKeys = HashSet<String>()
            val model = RetailProductBusinessModel(appContext)
            businessModel = model
            // Example: with headers on row 2 the loop starts at row 3 and runs to sheet.rows - 1
            // unless blank rows stop it.
            for (rowCount in headerRowIndex + 1 until rows) {
                val notImportStr = StringBuilder("")
                // trim { it <= ' ' } strips spaces and control characters from both ends of every
                // cell, the same as Java's String.trim.
                val productName = sheet.getCell(productNameIndex!!, rowCount).contents.trim { it <= ' ' }
                val price = sheet.getCell(priceIndex!!, rowCount).contents.trim { it <= ' ' }
                val productBarcode = sheet.getCell(barcodeIndex!!, rowCount).contents.trim { it <= ' ' }
                val productBrand = sheet.getCell(selectedBrandIndex!!, rowCount).contents.trim { it <= ' ' }
                val productColor = sheet.getCell(selectedColorIndex!!, rowCount).contents.trim { it <= ' ' }
                val total = sheet.getCell(totalIndex!!, rowCount).contents.trim { it <= ' ' }
                var inprice = sheet.getCell(inPriceIndex!!, rowCount).contents.trim { it <= ' ' }
                val productSizeGroup = sheet.getCell(selectedSizeGroupIndex!!, rowCount).contents.trim { it <= ' ' }
                val productSize = sheet.getCell(sizeIndex!!, rowCount).contents.trim { it <= ' ' }

                val hasText = hasAnyText(productName, price, productBarcode, productBrand, total, inprice,
                        productColor, productSize, productSizeGroup)
                // 连续5行空行后停止读取
                if (emptyRowCount >= 5) {
                    break
                }
                // The limit is checked before the current row is examined, so the row after the
                // fifth consecutive blank one is never read even if it has text; for example,
                // blank rows 3 to 7 give a count of 5 and the loop ends at row 8.
                if (!hasText) {
                    emptyRowCount++
                    continue
                }
                // An empty cost price is stored as 0.00 instead of being rejected.
                if (TextUtils.isEmpty(inprice)) {
                    inprice = "0.00"
                }
                // fillRow records every cell unflagged so the row can be echoed in the error
                // workbook; a failing check below puts the offending column again with the true
                // flag, which writeExcel uses to choose the error format.
                val productRow = TripleMap<String, Boolean, String>()
                fillRow(productRow, productBarcode, productName, productBrand, inprice, price, productColor,
                        productSizeGroup, productSize, total)

                // The checks run in a fixed order and the when stops at the first failure, so a
                // rejected row carries exactly one reason even if several cells are bad; rows that
                // pass them all go to buildEntity, which can still reject them.
                val hasError = when {
                    // 商品名称不能为空
                    TextUtils.isEmpty(productName) -> {
                        productRow.put(productNameKey, true, productName)
                        notImportStr.append(context.getString(R.string.pos_product_productname_not_null))
                        true
                    }
                    // Example: "0" fails the greater-than-zero test and "1234567890" has ten
                    // characters, over the nine-character limit; the inner when repeats the tests
                    // in the same order to choose the message.
                    TextUtils.isEmpty(total) || !CommonUtil.isNumeric(total)
                            || StringUtil.parseInt(total) <= 0 || total.length > 9 -> {
                        productRow.put(quantityKey, true, total)
                        notImportStr.append(when {
                            TextUtils.isEmpty(total) -> context.getString(com.ixsalia.rhodolite.R.string.quantity_cannot_be_empty)
                            !CommonUtil.isNumeric(total) -> context.getString(com.ixsalia.rhodolite.R.string.quantity_can_only_fill_in_numbers)
                            StringUtil.parseInt(total) <= 0 -> context.getString(com.ixsalia.rhodolite.R.string.the_number_is_greater_than_zero)
                            else -> context.getString(com.ixsalia.rhodolite.R.string.the_number_is_exceed_night)
                        })
                        true
                    }
                    !CommonUtil.isNumeric(inprice) -> {
                        productRow.put(stockPriceKey, true, inprice)
                        notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.cost_price_can_only_fill_in_the_number))
                        true
                    }
                    TextUtils.isEmpty(price) || !CommonUtil.isNumeric(price) -> {
                        productRow.put(sellPriceKey, true, price)
                        notImportStr.append(if (TextUtils.isEmpty(price))
                            context.getString(com.ixsalia.rhodolite.R.string.sales_price_cannot_be_empty)
                        else
                            context.getString(com.ixsalia.rhodolite.R.string.sales_price_can_only_fill_in_the_number))
                        true
                    }
                    TextUtils.isEmpty(productColor) -> {
                        productRow.put(colorKey, true, productColor)
                        notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.this_color_cannot_be_empty))
                        true
                    }
                    // The colour must be one ProductHelper recognises; the size group and size are
                    // looked up in the database later, in buildEntity.
                    !ProductHelper.isKnownColor(productColor) -> {
                        productRow.put(colorKey, true, productColor)
                        notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.this_color_does_not_exist))
                        true
                    }
                    TextUtils.isEmpty(productSizeGroup) -> {
                        productRow.put(sizeGroupKey, true, productSizeGroup)
                        notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.size_group_cannot_be_empty))
                        true
                    }
                    TextUtils.isEmpty(productSize) -> {
                        productRow.put(sizeKey, true, productSize)
                        notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.size_cannot_be_empty))
                        true
                    }
                    else -> buildEntity(context, productRow, notImportStr, productName, productBarcode, productBrand,
                            productColor, productSizeGroup, productSize, total, inprice, price, productKeys,
                            specModel, model, existsSameList)
                }
                // Valid rows are not added here because buildEntity has already queued them in
                // existsSameList.
                if (hasError) {
                    skuCodeList.add(notImportStr.toString())
                    productTriplesList.add(productRow)
                }
                // Any row with text, valid or not, resets the blank-row counter, so only
                // consecutive blanks end the read.
                emptyRowCount = 0
            }

            val endTime2 = Date().time
            Log.e(TAG, "import read excel data  : " + (endTime2 - startTime2) + " ms")
            val startTime3 = Date().time
            model.setNotifyEnabled(false)
            // Valid rows are grouped into dialog entities and inserted in one call; each row that
            // insertProducts returns gets the same fixed message in skuCodeList, which keeps that
            // list aligned with productTriplesList.
            val existsProductList = model.insertProducts(groupProductsForDialog(existsSameList))
            repeat(existsProductList.size) {
                skuCodeList.add(RootApplication.getApplication().getString(com.ixsalia.vip.R.string.pos_product_exit_scale_code))
            }
            productTriplesList.addAll(existsProductList)
            // When any row was rejected, an error workbook named from the error title is written
            // to external storage and copied into the source file's directory. The import then
            // reports failure with the new file name, even though the valid rows have already been
            // inserted.
            if (productTriplesList.size > 0) {
                initExcelFilePath(appContext.getString(com.ixsalia.rhodolite.R.string.pos_product_product_misdata_title))
                val title = appContext.getString(com.ixsalia.rhodolite.R.string.pos_product_product_misdata_title)
                val description = appContext.getString(com.ixsalia.rhodolite.R.string.pos_import_product_misdata_description)
                // Example: "/mnt/usb/goods.xls" gives the directory "/mnt/usb".
                val sUDiskDir = sUDiskFilePath!!.substring(0, sUDiskFilePath.lastIndexOf("/"))
                exportExcel(title, productTriplesList, headerKeys, description, sUDiskDir, skuCodeList)
                val path = excelFilePath!!.trim { it <= ' ' }
                result = Pair(false, String.format(appContext.getString(com.ixsalia.rhodolite.R.string.misdata),
                        " " + path.substring(path.lastIndexOf("/") + 1, path.length)))
            }
            val endTime3 = Date().time
            Log.e(TAG, "import excel data  : " + (endTime3 - startTime3) + " ms")
        } catch (e: BiffException) {
            result = Pair(false, "BiffException")
            e.printStackTrace()
        } catch (e: IOException) {
            result = Pair(false, "IOException")
            e.printStackTrace()
        } finally {
            try {
                fileIS?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            workbook?.close()
            businessModel?.close()
            specModel.close()
            excelTemp.delete()
        }
        return result
    }

    /**
     * Scans rows 0 to 18, or fewer in a short sheet, for cells whose text equals a header key
     * exactly, and records the first column of each key. A key found a second time sets a
     * duplicate message but the scan goes on; if any of the nine keys is still missing afterwards,
     * the missing-column message replaces it. headerRowIndex ends as the row of the last matching
     * cell, so when headers are split across rows, data starts after the lowest one.
     */
    private fun checkHeaders(sheet: Sheet): Pair<Boolean, String> {
        var tip = Pair(true, "")
        // Hit counts per key, indexed like headerKeys, used to detect a header that appears twice
        // in the sheet.
        val index = IntArray(headerKeys.size)
        for (row in 0 until minOf(19, sheet.rows)) {
            val cells = sheet.getRow(row)
            for (column in cells.indices) {
                val currentKey = cells[column].contents
                for (i in headerKeys.indices) {
                    if (headerKeys[i] != currentKey) continue
                    headerRowIndex = row
                    if (index[i] >= 1) {
                        tip = Pair(false, headerKeys[i] + appContext.getString(com.ixsalia.rhodolite.R.string.pos_import_product_exists_same_title))
                    } else {
                        columnIndexMap[currentKey] = column
                        index[i]++
                    }
                    // A cell text can match only one key, so the inner search stops at the first
                    // match.
                    break
                }
            }
        }

        if (!columnIndexMap.containsKey(productNameKey) ||
                !columnIndexMap.containsKey(barcodeLabelKey) ||
                !columnIndexMap.containsKey(brandKey) ||
                !columnIndexMap.containsKey(quantityKey) ||
                !columnIndexMap.containsKey(stockPriceKey) ||
                !columnIndexMap.containsKey(sellPriceKey) ||
                !columnIndexMap.containsKey(colorKey) ||
                !columnIndexMap.containsKey(sizeGroupKey) ||
                !columnIndexMap.containsKey(sizeKey)) {
            tip = Pair(false, appContext.getString(com.ixsalia.rhodolite.R.string.pos_import_product_lack_name_title))
        }
        return tip
    }

    /**
     * Returns true when at least one value is non-null and non-empty, and false for all-empty
     * input or no arguments; the caller trims values first, so whitespace-only cells count as
     * empty.
     */
    private fun hasAnyText(vararg texts: String?): Boolean {
        var result = false
        texts.forEach {
            if (!TextUtils.isEmpty(it)) {
                result = true
            }
        }
        return result
    }

    /**
     * Values must arrive in headerKeys order: barcode, name, brand, cost price, sale price,
     * colour, size group, size, quantity. Quantity comes last here even though queryStatus reads
     * it earlier, and every column is stored with the false flag.
     */
    private fun fillRow(row: TripleMap<String, Boolean, String>, vararg values: String) {
        row.put(barcodeLabelKey, false, values[0])
        row.put(productNameKey, false, values[1])
        row.put(brandKey, false, values[2])
        row.put(stockPriceKey, false, values[3])
        row.put(sellPriceKey, false, values[4])
        row.put(colorKey, false, values[5])
        row.put(sizeGroupKey, false, values[6])
        row.put(sizeKey, false, values[7])
        row.put(quantityKey, false, values[8])
    }

    // 查找尺码组与尺码并构建商品，返回该行是否有错误
    private fun buildEntity(context: Context, productRow: TripleMap<String, Boolean, String>, notImportStr: StringBuilder,
                            productName: String, productBarcode: String, productBrand: String, productColor: String,
                            productSizeGroup: String, productSize: String, total: String, inprice: String, price: String,
                            productKeys: HashSet<String>, specModel: ClothesSpecModel,
                            model: RetailProductBusinessModel, existsSameList: ArrayList<ProductEntity>): Boolean {
        val hasError: Boolean
        val canBuild: Boolean
        val sizeId: Long
        // An id of 0 means the size group name is not in the database; the size is then not looked
        // up and the row is rejected without building an entity.
        val sizeGroupId = specModel.getSizeGroupId(productSizeGroup)
        if (sizeGroupId == 0L) {
            productRow.put(sizeGroupKey, true, productSizeGroup)
            notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.pos_size_group_has_exit))
            sizeId = 0L
            canBuild = false
            hasError = true
        } else {
            // The size is looked up within the group that was found, so the same size name under
            // another group does not count.
            sizeId = specModel.getSizeId(productSize, sizeGroupId)
            if (sizeId != 0L) {
                canBuild = true
                hasError = false
            } else {
                productRow.put(sizeKey, true, productSize)
                notImportStr.append(context.getString(com.ixsalia.rhodolite.R.string.pos_size_has_exit))
                canBuild = false
                hasError = true
            }
        }
        var brand = productBrand
        // An empty brand, or the text that exports write for a missing brand, is stored as the
        // undefined brand; getProductRows reverses this mapping on export.
        if (TextUtils.isEmpty(brand) || appContext.getString(com.ixsalia.vip.R.string.pos_no_type) == brand) {
            brand = appContext.getString(com.ixsalia.vip.R.string.pos_import_product_undefined)
        }
        // Only rows with a known group and size reach this block; the others fall through and
        // return hasError true.
        if (canBuild) {
            val color = ProductHelper.findColorByName(productColor)
            val colorInfo = ColorInfo(color.first, productColor, false, true, specModel.getColorSort(productColor))
            val sizeInfo = SizeInfo(productSize, sizeId, false, true)
            val clothesSizeInfo = ClothesSizeInfo(colorInfo, sizeInfo, StringUtil.parseInt(total), true, System.currentTimeMillis())

            // The duplicate key joins name, barcode, colour and size without separators, so the
            // set rejects any later row of the file with the same four values while the first one
            // stays queued.
            val productKey = productName + productBarcode + clothesSizeInfo.color.name + clothesSizeInfo.size.name
            if (!productKeys.add(productKey)) {
                productRow.put(productNameKey, true, productName)
                notImportStr.append(context.getString(R.string.pos_product_has_exit))
                return true
            }
            // Quantity, cost and sale prices are parsed from text that queryStatus has already
            // checked with CommonUtil.isNumeric.
            val builder = ProductEntity.ProductEntityBuilder(0L, productName, "")
            builder.barcode(productBarcode)
            builder.typeName(brand)
            builder.qty(StringUtil.parseDouble(total))
            builder.stockPrice(StringUtil.parseDouble(inprice))
            builder.price(StringUtil.parseDouble(price))
            builder.clothesSizeInfo(clothesSizeInfo)
            val product = builder.build()
            // A product that already exists in the database is reported as a duplicate instead of
            // being queued.
            if (model.isProductExists(product)) {
                productRow.put(productNameKey, true, productName)
                notImportStr.append(context.getString(R.string.pos_product_has_exit))
                return true
            }
            existsSameList.add(product)
        }
        // At this point hasError is false exactly when the entity was queued.
        return hasError
    }

    // 按名称、条码和价格分组，构建商品弹窗实体
    private fun groupProductsForDialog(existsProductList: ArrayList<ProductEntity>): ArrayList<ProductDialogEntity> {
        val existsSameProducts = ArrayList<ProductDialogEntity>()
        var now = System.currentTimeMillis()
        // Products are grouped by name, barcode and the sum of sale and cost price passed through
        // ToastUtil.formatNumber; for example, sale 10 plus cost 5 and sale 12 plus cost 3 both
        // give 15, so the two share a group when name and barcode also match.
        val groupedProducts = existsProductList.groupBy { it.name + it.barcode + ToastUtil.formatNumber(it.price + it.stockPrice) }
        var builder: ProductDialogEntity.Builder
        for (products in groupedProducts) {
            // Ids come from a counter that starts at the current time and rises by one per
            // product, so each product gets its own id and each group's parent id equals its first
            // member's id; with now at 1000 and two groups of two, the ids are 1000, 1001, 1002,
            // 1003 and the parents 1000, 1000, 1002, 1002.
            var groupId = 0L
            for ((i, product) in products.value.withIndex()) {
                if (i == 0) {
                    groupId = now
                }
                builder = ProductDialogEntity.Builder()
                builder.productId(now.toString())
                builder.productName(product.name)
                builder.barcode(product.barcode)
                builder.typeName(product.typeName)
                builder.price(product.priceString)
                builder.qty(product.getQuantityString())
                builder.stockPrice(product.stockPriceString)
                builder.type(product.typeID.toString())
                // The sale price is also copied into the VIP price.
                builder.vipPrice(product.priceString)
                builder.productStatus(600001)
                builder.clothesSizeInfos(arrayListOf(product.clothesSizeInfo))
                builder.parentProductId(groupId.toString())

                existsSameProducts.add(builder.build())
                now++
            }
        }
        return existsSameProducts
    }

    // 解密并导入加密的商品文件
    override fun isSupported(context: Context, sFilePath: String): Boolean {
        // The decrypted copy is written next to the source file with .decrypted appended, and the
        // database image is built under the app data directory.
        val decryptedPath = sFilePath + ".decrypted"
        val encryptedDbPath = context.dataDir.path + "/" + encryptedDbName
        val userDb = UserLoginDb(context)
        try {
            //解密Excel
            val key = DesUtils.strDefaultKey
            val decryptError = ixsaliaDecryptByteStream.decrypt(sFilePath, decryptedPath, EncryptUtil.toKeyBytes(key))
            // Decrypt results 0 and 2 are treated as failure; any other value continues.
            if (decryptError == 0 || decryptError == 2) return false

            // The decrypted file is converted into a database file, which the user database then
            // imports; the method returns the result of that import.
            val converted = DatabaseConverter(context, decryptedPath, encryptedDbPath, "db", DatabaseConverter.TO_DB).isSuccess
            if (!converted) return false

            File(decryptedPath).delete()
            return userDb.importDatabase(encryptedDbPath)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return false
        } finally {
            // The user database is closed on every path, including the early returns.
            userDb.close()
        }
    }

    // 导出加密的商品文件到U盘
    override fun isFileExists(context: Context, sUdiskDir: String): Boolean {
        val barcodeDb = BarcodeDbHelper(context, BarcodePaths.getDbDir(context) + "barcode.db", com.ixsalia.rhodolite.R.raw.barcode)
        val sourceDbPath = BarcodePaths.getSourceDbPath(context)
        val exportDbPath = BarcodePaths.getExportDbPath(context)
        // The file name begins with a slash and joins the export prefix, a yyyyMMddHHmmss
        // timestamp and the encrypted suffix.
        val fileName = "/" + context.getString(R.string.pos_product_export_prefix) + "-" +
                DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss") + encryptedSuffix
        var encryptedPath = sUdiskDir + "/" + fileName
        var tempPath = encryptedPath + tempSuffix
        val exportDbFile = File(exportDbPath)
        var tempFile = File(tempPath)
        val udiskFile: File?
        if (!tempFile.canWrite()) {
            udiskFile = File(encryptedPath)
            encryptedPath = BarcodePaths.getLocalExportDir(context) + "/" + context.getString(R.string.pos_product_export_prefix) + "-" +
                    DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss") + encryptedSuffix
            tempPath = encryptedPath + tempSuffix
            tempFile = File(tempPath)
        } else {
            udiskFile = null
        }
        // The steps run in order: export rows from the source database into the export database,
        // convert that database to a file at tempPath, encrypt it into encryptedPath, then copy
        // the encrypted file to the U disk under fileName; any failed step returns false.
        val exported = barcodeDb.exportData(sourceDbPath, exportDbPath)
        try {
            exportDbFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            tempFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            udiskFile!!.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            if (!exported || !DatabaseConverter(context, exportDbPath, tempPath, "", DatabaseConverter.TO_FILE).isSuccess) {
                return false
            }
            ixsaliaEncryptByteStream.encrypt(tempPath, encryptedPath, EncryptUtil.toKeyBytes(DesUtils.strDefaultKey))
            // The second component of copyToUdisk's result is its success flag.
            if (!UdiskFileCopier.copyToUdisk(context, sUdiskDir, File(encryptedPath), fileName).component2()) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // The export database and the temp file are deleted whatever the outcome; the
            // encrypted file is left in place.
            exportDbFile.delete()
            tempFile.delete()
        }
        return true
    }

    /**
     * Sets excelFilePath to external storage/title_versionName_yyyyMMddHHmmss.xls, and keeps the
     * previous path if the package info cannot be found. The timestamp has one-second resolution,
     * so two calls with the same title within one second give the same path.
     */
    fun initExcelFilePath(title: String?) {
        val packageManager = appContext.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(appContext.packageName, 0)
            val path = Environment.getExternalStorageDirectory().path
            val builder = StringBuilder(path).append("/").append(title).append("_")
                    .append(packageInfo.versionName)
            val date = Date(System.currentTimeMillis())
            val format = SimpleDateFormat("yyyyMMddHHmmss")
            excelFilePath = builder.append("_").append(format.format(date)).append(".xls").toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads every product from queryAllForExport into header-keyed rows whose flags are all false.
     * Column indexes are resolved only when the cursor has rows; with an empty cursor the loop
     * body never runs, so the -1 values are never used. The cursor and the model are closed even
     * if a read throws.
     */
    fun getProductRows(withMemberPrice: Boolean): ArrayList<TripleMap<String, Boolean, String>> {
        val list = ArrayList<TripleMap<String, Boolean, String>>()
        val productModel = ProductModel(appContext)
        val cursor = productModel.queryAllForExport()
        val count = cursor.count
        var nameIndex = -1
        var barcodeIndex = -1
        var typeIndex = -1
        var qtyIndex = -1
        var stockPriceIndex = -1
        var salePriceIndex = -1
        var memberPriceIndex = -1
        var sizeGroupIndex = -1
        var colorIndex = -1
        var sizeIndex = -1
        if (count > 0) {
            nameIndex = cursor.getColumnIndex("sProductName")
            barcodeIndex = cursor.getColumnIndex("sBarcode")
            typeIndex = cursor.getColumnIndex("sFieldName")
            qtyIndex = cursor.getColumnIndex("nStockQty")
            stockPriceIndex = cursor.getColumnIndex("fStockPrice")
            salePriceIndex = cursor.getColumnIndex("fSalePrice")
            cursor.getColumnIndex("nSpareField3")
            memberPriceIndex = cursor.getColumnIndex("fDiscountSalePrice")
            sizeGroupIndex = cursor.getColumnIndex("sizeGroupName")
            colorIndex = cursor.getColumnIndex("colorName")
            sizeIndex = cursor.getColumnIndex("sizeName")
        }
        try {
            while (cursor.moveToNext()) {
                val row = TripleMap<String, Boolean, String>()
                // The brand is shown as the no-type text when it is empty, and in a brand shop
                // also when it is the undefined brand that imports store, which reverses
                // buildEntity's mapping.
                var typeName = cursor.getString(typeIndex)
                if (BrandManage.getInstance().isBrandShop()
                        && appContext.getString(com.ixsalia.vip.R.string.pos_import_product_undefined) == typeName) {
                    typeName = appContext.getString(com.ixsalia.vip.R.string.pos_no_type)
                } else if (TextUtils.isEmpty(typeName)) {
                    typeName = appContext.getString(com.ixsalia.vip.R.string.pos_no_type)
                }
                row.put(productNameKey, false, cursor.getString(nameIndex))
                row.put(barcodeLabelKey, false, cursor.getString(barcodeIndex))
                row.put(brandKey, false, typeName)
                // Quantity and prices go through CommonUtil.formatNumber with the second argument
                // false for the quantity and true for the prices.
                row.put(quantityKey, false,
                        CommonUtil.formatNumber(cursor.getDouble(qtyIndex), false, false, RootApplication.dbVersion))
                row.put(stockPriceKey, false,
                        CommonUtil.formatNumber(cursor.getDouble(stockPriceIndex), true, false, RootApplication.dbVersion))
                row.put(sellPriceKey, false,
                        CommonUtil.formatNumber(cursor.getDouble(salePriceIndex), true, false, RootApplication.dbVersion))
                // The member price is filled only when requested, matching the exportHeaderKeys
                // layout that callers choose in that case.
                if (withMemberPrice) {
                    row.put(memberPriceKey, false,
                            CommonUtil.formatNumber(cursor.getDouble(memberPriceIndex), true, false, RootApplication.dbVersion))
                }
                row.put(colorKey, false, cursor.getString(colorIndex))
                row.put(sizeGroupKey, false, cursor.getString(sizeGroupIndex))
                row.put(sizeKey, false, cursor.getString(sizeIndex))
                list.add(row)
            }
        } finally {
            cursor.close()
            productModel.close()
        }
        return list
    }

    /**
     * Exports every product to a workbook on the U disk. The member price column is included only
     * when VIP prices are not hidden, which selects exportHeaderKeys instead of headerKeys. The
     * error list is empty, so writeExcel adds no reason column.
     */
    override fun canImport(context: Context, sUDiskDir: String): Boolean {
        val errorInfoList = ArrayList<String>()
        initExcelFilePath(appContext.getString(R.string.pos_product_product_title))
        val withMemberPrice = !LQKConfiguration.getInstance().isVipPriceHidden()
        val rows = getProductRows(withMemberPrice)
        val title = appContext.getString(R.string.pos_product_product_title)
        val keys = if (withMemberPrice) exportHeaderKeys else headerKeys
        val description = appContext.getString(com.ixsalia.rhodolite.R.string.pos_import_product_description)
        return exportExcel(title, rows, keys, description, sUDiskDir, errorInfoList)
    }

    /**
     * Writes data to excelFilePath, copies the file into sUDiskDir under the same name and deletes
     * the local file only after a successful copy. initExcelFilePath must be called first. The
     * quantity column is dropped unless the show-quantity preference is on, and errorInfoList must
     * be empty or hold one entry per data row.
     */
    fun exportExcel(title: String, data: ArrayList<TripleMap<String, Boolean, String>>, dataKey: Array<String>,
                    description: String, sUDiskDir: String, errorInfoList: List<String>): Boolean {
        LQKConfiguration.getInstance().isVipPriceHidden()
        val showQty = RootApplication.getIxsaliaPreferenceManager().isShowProductQty()
        LQKConfiguration.getInstance().isVipPriceHidden()
        val keys = ArrayList<String>()
        for (key in dataKey) {
            if (quantityKey == key) {
                if (showQty) {
                    keys.add(key)
                }
            } else {
                keys.add(key)
            }
        }
        val startTime = Date().time
        val file = File(excelFilePath)
        if (!writeExcel(ProductExportEntity(title, data, keys.toTypedArray(), description, errorInfoList), file)) {
            return false
        }
        val udiskFile = File(sUDiskDir, "/" + file.name)
        try {
            udiskFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (!UdiskFileCopier.copyToUdisk(RootApplication.getApplication(), sUDiskDir, file, "/" + file.name).component2()) {
            return false
        }
        file.delete()
        val endTime = Date().time
        Log.e(TAG, "export excel data  : " + (endTime - startTime) + " ms")
        return true
    }

    /**
     * Builds the same workbook as exportExcel but keeps it locally and returns it, or null if
     * writing failed; nothing is copied to the U disk. The file path always comes from the product
     * title, while the title argument only goes into the workbook content.
     */
    fun exportToFile(withMemberPrice: Boolean, title: String, dataKey: Array<String>, description: String): File? {
        val errorInfoList = ArrayList<String>()
        initExcelFilePath(appContext.getString(R.string.pos_product_product_title))
        val rows = getProductRows(withMemberPrice)
        val showQty = RootApplication.getIxsaliaPreferenceManager().isShowProductQty()
        val keys = ArrayList<String>()
        for (key in dataKey) {
            if (quantityKey == key) {
                if (showQty) {
                    keys.add(key)
                }
            } else {
                keys.add(key)
            }
        }
        val startTime = Date().time
        val file = File(excelFilePath)
        if (writeExcel(ProductExportEntity(title, rows, keys.toTypedArray(), description, errorInfoList), file)) {
            val endTime = Date().time
            com.orhanobut.logger.Logger.t(TAG).d("export excel data  : " + (endTime - startTime) + " ms")
            return file
        }
        return null
    }

    /**
     * Returns the count column of the first row from countActiveProducts, or 0 when the cursor is
     * null or empty; the model is closed in both cases.
     */
    override fun getSyncCount(context: Context): Int = ProductModel(context).let {
        val cursor = it.countActiveProducts()
        val count = if (cursor != null && cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndex("count")).also { cursor.close() }
        } else 0
        it.close()
        count
    }

    /**
     * Copies the bundled productTemplates.xls asset into sUDiskDir under the localized template
     * name with an .xls extension, and returns false if opening or copying fails.
     */
    override fun requestPermission(activity: Activity, sUDiskDir: String): Boolean {
        try {
            if (!TemplateFileCopier.copyFile(activity.assets.open("productTemplates.xls"), sUDiskDir + "/" +
                            RootApplication.getApplication().getString(com.ixsalia.vip.R.string.pos_product_product_template_name) + ".xls")) {
                return false
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Lays out one sheet: the title sits in a block merged from column 0 to dataKey.size + 5 over
     * rows 0 to 2, headers go on row 4 and data starts on row 5, one row per entry. With nine
     * keys, for example, the merge covers columns 0 to 14 and the reason column, when present, is
     * column 9. The workbook is written and closed in finally even after a failure, and an
     * exception there makes the result false.
     */
    protected fun writeExcel(entity: ProductExportEntity, file: File): Boolean {
        var workbook: WritableWorkbook? = null
        var written = true
        try {
            workbook = createWorkbook(file)
            val sheetName = entity.sheetName
            val sheet = createSheet(workbook, sheetName)
            val formats = createCellFormats(BorderLineStyle.THIN)
            // The indexes follow the array order built by createCellFormats; formats 1 and 4 are
            // not used here.
            val contentFormat = formats[0]
            val headerFormat = formats[2]
            val titleFormat = formats[3]
            val errorFormat = formats[5]
            val dataKey = entity.dataKey
            val errorInfoList = entity.errorInfoList
            sheet.mergeCells(0, 0, dataKey.size + 5, 2)
            sheet.addCell(Label(0, 0, entity.title, titleFormat))
            var column = 0
            for (key in dataKey) {
                sheet.addCell(Label(column, 4, key, headerFormat))
                column++
            }
            if (errorInfoList.size > 0) {
                sheet.addCell(Label(column, 4,
                        RootApplication.getApplication().getString(com.ixsalia.rhodolite.R.string.post_import_errorReason), headerFormat))
            }
            val data = entity.data
            var row = 5
            for (i in 0 until data.size) {
                var cellColumn = 0
                for (key in dataKey) {
                    val map = data[i].get(key)
                    // A column that the import flagged true is written in the error format;
                    // otherwise the false entry is written in the content format.
                    val hasError = map.containsKey(true)
                    if (!hasError) {
                        sheet.addCell(Label(cellColumn, row, map[hasError].toString(), contentFormat))
                    } else {
                        sheet.addCell(Label(cellColumn, row, map[hasError].toString(), errorFormat))
                    }
                    cellColumn++
                }
                if (errorInfoList.size > 0) {
                    // errorInfoList is indexed by data row, so it needs at least as many entries
                    // as data.
                    sheet.addCell(Label(cellColumn, row, errorInfoList[i].toString(), contentFormat))
                }
                row++
            }
        } catch (e: Exception) {
            AppLog.error(TAG, e.message)
            return false
        } finally {
            try {
                closeWorkbook(workbook)
            } catch (e: Exception) {
                e.printStackTrace()
                written = false
            }
        }
        return written
    }

    private fun createWorkbook(file: File): WritableWorkbook {
        return Workbook.createWorkbook(file)
    }

    private fun createSheet(workbook: WritableWorkbook, sheetName: String): WritableSheet {
        return workbook.createSheet(sheetName, 0)
    }

    /**
     * write() must run before close() for the cells to reach the file; when createWorkbook failed
     * the workbook is null, and writeExcel catches the resulting exception.
     */
    private fun closeWorkbook(workbook: WritableWorkbook?) {
        workbook!!.write()
        workbook.close()
    }

    /**
     * Returns six formats in the fixed order content, plain, header, title, subtitle, error, which
     * writeExcel reads by position. All of them use the given border style and centred vertical
     * alignment, and the error format differs from the content format only in its bright green
     * font.
     */
    private fun createCellFormats(lineStyle: BorderLineStyle): Array<WritableCellFormat> {
        val colouredFont = WritableFont(WritableFont.ARIAL)
        colouredFont.setColour(jxl.format.Colour.BRIGHT_GREEN)
        val contentFormat = WritableCellFormat()
        contentFormat.setAlignment(jxl.format.Alignment.CENTRE)
        contentFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        contentFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        val plainFormat = WritableCellFormat()
        plainFormat.setAlignment(jxl.format.Alignment.FILL)
        plainFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        plainFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        val headerFormat = WritableCellFormat()
        headerFormat.setAlignment(jxl.format.Alignment.RIGHT)
        headerFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        headerFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        val titleFont = WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD)
        val titleFormat = WritableCellFormat(titleFont)
        titleFormat.setAlignment(jxl.format.Alignment.CENTRE)
        titleFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        titleFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        titleFormat.setBackground(jxl.format.Colour.BRIGHT_GREEN)
        titleFormat.setWrap(true)
        val subTitleFormat = WritableCellFormat(titleFont)
        subTitleFormat.setAlignment(jxl.format.Alignment.FILL)
        subTitleFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        subTitleFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        val errorFormat = WritableCellFormat(colouredFont)
        errorFormat.setAlignment(jxl.format.Alignment.CENTRE)
        errorFormat.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE)
        errorFormat.setBorder(jxl.format.Border.ALL, lineStyle)
        return arrayOf(contentFormat, plainFormat, headerFormat, titleFormat, subTitleFormat, errorFormat)
    }


    /** 导入结果的代码 */
    object RESULT {
        @JvmStatic
        fun successCode() = 1

        @JvmStatic
        fun failureCode() = 0
    }

    //    ----------------------  常量 ----------------
    companion object {
        private val TAG = ProductExcelManager::class.java.simpleName

        val defaultValue = 0
        var flag = 1
            private set
        /**
         * File name parts: tempSuffix and encryptedSuffix for the encrypted export,
         * encryptedDbName for the database image imported in app data, and tempExcelName for the
         * working copy of an imported sheet.
         */
        private var tempSuffix = ".temp"
        private var encryptedSuffix = ".lqk"
        private var encryptedDbName = "encrypted.db"
        private var tempExcelName = "temp.excel"

        /**
         * The keys are read from string resources once, when the companion is initialized, and
         * serve as header cell texts, TripleMap keys and columnIndexMap keys alike; a sheet
         * therefore matches only when its headers use the same localized texts.
         */
        val productNameKey = RootApplication.getApplication().getString(R.string.pos_main_product_name)
        val barcodeLabelKey = RootApplication.getApplication().getString(com.ixsalia.rhodolite.R.string.sales_new_barcodeLabel)

        val brandKey = RootApplication.getApplication().getString(com.ixsalia.vip.R.string.pos_pruduct_brand_transaction_export_source)

        val quantityKey = RootApplication.getApplication().getString(R.string.pos_main_product_qty)
        val stockPriceKey = RootApplication.getApplication().getString(com.ixsalia.vip.R.string.pos_pruduct_stockPrice_transaction_export_source)
        val sellPriceKey = RootApplication.getApplication().getString(com.ixsalia.vip.R.string.pos_pruduct_sellPrice_transaction_export_source)//"售价"
        private val memberPriceKey = RootApplication.getApplication().getString(R.string.product_member_price)//"会员价"

        private val colorKey = RootApplication.getApplication().getString(com.ixsalia.rhodolite.R.string.pos_color)
        private val sizeGroupKey = RootApplication.getApplication().getString(com.ixsalia.rhodolite.R.string.size_grouping)//"尺码组"
        private val sizeKey = RootApplication.getApplication().getString(com.ixsalia.vip.R.string.product_size)

        /**
         * Column order for import templates, error workbooks and exports without the member price;
         * fillRow's argument order follows this list.
         */
        val headerKeys = arrayOf(
                barcodeLabelKey,            //条码
                productNameKey,             //商品名称
                brandKey,                   //品牌
                stockPriceKey,              //进价
                sellPriceKey,               //售价
                colorKey,                   //颜色
                sizeGroupKey,               //尺码组
                sizeKey,                    //尺码
                quantityKey                 //总库存
        )

        /**
         * The same as headerKeys with the member price inserted after the sale price, used by
         * canImport when member prices are shown.
         */
        val exportHeaderKeys = arrayOf(
                barcodeLabelKey,            //条码
                productNameKey,             //商品名称
                brandKey,                   //品牌
                stockPriceKey,              //进价
                sellPriceKey,               //售价
                memberPriceKey,             //会员价
                colorKey,                   //颜色
                sizeGroupKey,               //尺码组
                sizeKey,                    //尺码
                quantityKey                 //总库存
        )

    }
}
