/*
 * Declares an empty interface that replenishment data stores implement.
 */
package com.ixsalia.main.replenishment.data

interface DataSource {
}
