/*
 * Pairs an Int code with an optional payload; type defaults to -1.
 */
package com.ixsalia.db.entity

data class Message constructor(val what: Int, val obj: Any?, val type: Int = -1)
