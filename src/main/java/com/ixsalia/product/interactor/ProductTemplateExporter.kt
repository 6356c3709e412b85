/*
 * Copies a product import template, chosen by locale, from the app assets into the directory given
 * as udiskPath, and reports through ResponseValue whether the copy succeeded.
 */
package com.ixsalia.product.interactor

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.base.BaseUseCase
import com.ixsalia.infrastructure.R
import com.ixsalia.util.TemplateFileCopier
import com.ixsalia.util.ToastUtil

/**
 * 导出商品导入模板
 */
class ProductTemplateExporter
    : BaseUseCase<ProductTemplateExporter.RequestValues, ProductTemplateExporter.ResponseValue>() {
    override fun execute(requestValues: RequestValues): ResponseValue {
        requestValues.run {
            with(RootApplication.getApplication().assets) {
                // A Chinese locale picks the _zh asset and every other locale the _en one; a
                // missing asset makes open throw instead of returning a failed response.
                open(when {
                    ToastUtil.isChineseLocale(RootApplication.getApplication()) -> "productTemplates_zh.xls"
                    else -> "productTemplates_en.xls"
                }).use {
                    // The target is udiskPath, a "/", the localized template name string and
                    // ".xls"; returning from inside `use` still closes the asset stream, as it
                    // does on an exception.
                    val ret = TemplateFileCopier.copyFile(it,
                            udiskPath + "/" + RootApplication.getApplication()
                                    .getString(R.string.pos_product_product_template_name) + ".xls")
                    return ResponseValue(ret)
                }
            }
        }
    }

    class RequestValues(val udiskPath: String) : Request

    class ResponseValue(val success: Boolean) : Response

    companion object
}
