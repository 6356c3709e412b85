/*
 * Orders SpecificRatio values by ascending level, the same as LevelComparator.
 */
package com.ixsalia.commission

internal class LevelComparatorAlt : Comparator<SpecificRatio> {
    override fun compare(o: SpecificRatio, o1: SpecificRatio): Int {
        return compareValues(o.level, o1.level)
    }
}
