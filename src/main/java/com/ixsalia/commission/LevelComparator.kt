/*
 * Orders SpecificRatio values by ascending level, with the lowest level first.
 */
package com.ixsalia.commission

internal class LevelComparator : Comparator<SpecificRatio> {
    override fun compare(o: SpecificRatio, o1: SpecificRatio): Int {
        return compareValues(o.level, o1.level)
    }
}
