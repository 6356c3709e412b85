/*
 * Holds three values of any types as one immutable value, with equality, hashing and text form
 * combining all three, and nulls hashing as 0.
 */
package com.ixsalia.util

data class TripleTuple<A, B, C>(
    val first: A,
    val second: B,
    val third: C
) {
    override fun toString(): String = "($first, $second, $third)"

    override fun equals(other: Any?): Boolean {
        return this === other || (other is TripleTuple<*, *, *>
                && first == other.first
                && second == other.second
                && third == other.third)
    }

    /**
     * Each step computes 31 times the running hash plus the next hash, so (null, null, null)
     * hashes to 0.
     */
    override fun hashCode(): Int {
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        result = 31 * result + (third?.hashCode() ?: 0)
        return result
    }
}
