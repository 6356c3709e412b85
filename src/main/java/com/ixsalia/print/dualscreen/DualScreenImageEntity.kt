/*
 * Immutable value holder for an Int id, a path and a URL string, with id kept private.
 */
package com.ixsalia.print.dualscreen

data class DualScreenImageEntity(
        private val id: Int,
        val path: String,
        val url: String
)
