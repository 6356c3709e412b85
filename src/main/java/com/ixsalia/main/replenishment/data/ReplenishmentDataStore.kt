/*
 * Declares a replenishment data store that implements DataSource and has no members.
 */
package com.ixsalia.main.replenishment.data

import android.content.Context

class ReplenishmentDataStore(context: Context) : DataSource
