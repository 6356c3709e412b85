/*
 * Puts the delimiter only between added texts. An unused joiner yields "", and a null text appends
 * "null".
 */
package com.ixsalia.util.compat

/**
 * 用分隔符拼接文字（同 java.util.StringJoiner，低版本系统也可用）。
 */
class TextJoiner(private val delimiter: CharSequence) {
    private val builder = StringBuilder()
    private var empty = true

    fun add(text: CharSequence?): TextJoiner {
        if (!empty) {
            builder.append(delimiter)
        }
        builder.append(text)
        empty = false
        return this
    }

    override fun toString(): String = builder.toString()
}
