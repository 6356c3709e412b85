package com.ixsalia.main.replenishment

/**
 * Empty marker interface that declares no members of its own.
 */
interface ReplenishmentTag {
}
