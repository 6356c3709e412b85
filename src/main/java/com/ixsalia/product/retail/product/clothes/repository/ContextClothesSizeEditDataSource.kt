/*
 * Declares a subclass that adds no behaviour of its own. It re-declares context and message as
 * overrides and hands both to ClothesSizeEditRootDataSource.
 */
package com.ixsalia.product.retail.product.clothes.repository

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.db.entity.HandlerMessage

class ContextClothesSizeEditDataSource constructor(override val context: Context, override val message: PublishRelay<HandlerMessage>) : ClothesSizeEditRootDataSource(context, message)
