/*
 * Converts, checks and formats strings for display. It handles null-tolerant parsing to numbers
 * and booleans, truncation with an ellipsis, dash grouping, masking, amount formatting,
 * highlighted spans and joining values with a delimiter. Most members are stateless @JvmStatic
 * functions, so Java callers reach them statically or through instance. The parse helpers share
 * one pattern: they start from a default, parse only non-null, non-empty input, and keep the
 * default when parsing throws NumberFormatException. parseInt, parseLong and parseDouble simply
 * forward to those helpers.
 */
package com.ixsalia.util.common

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import com.ixsalia.util.compat.NullCheck
import com.ixsalia.util.compat.TextJoiner
import com.ixsalia.util.log.AppLogger
import java.math.BigDecimal
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException

object StringUtil {

    /**
     * Refers to the object itself, so Java code can call members as StringUtil.instance as well as
     * statically.
     */
    @JvmField
    val instance = this

    @JvmStatic
    fun isEmpty(str: String?): Boolean = str.isNullOrEmpty()

    @JvmStatic
    fun parseInt(str: String?): Int = parseIntOrZero(str)

    /** "true"（不分大小写）或 "1" 为真 */
    @JvmStatic
    fun isTrue(str: String?): Boolean = "true".equals(str, ignoreCase = true) || "1" == str

    @JvmStatic
    fun parseLong(str: String?): Long = parseLongOrZero(str)

    @JvmStatic
    fun parseDouble(str: String?): Double = parseDoubleOrZero(str)

    /**
     * 高亮文字
     * [tipRed] 要处理的字符串
     * [subString] 要高亮的文本
     * [textSize] 字体大小 单位dp
     * [colorId] 颜色值
     */
    @JvmStatic
    fun highlightText(tipRed: String, subString: String, textSize: Int, @ColorInt colorId: Int): SpannableString {
        // 注意，下面设值的起始位置、结束位置表达的含义是前闭后开
        val startPos = tipRed.indexOf(subString)
        val text = SpannableString(tipRed)
        // When subString is absent the text comes back with no spans; an empty subString is found
        // at 0 and gets zero-length spans.
        if (startPos < 0) return text

        // 设置字体颜色
        text.setSpan(ForegroundColorSpan(colorId), startPos, startPos + subString.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // The true flag reads textSize as dp rather than pixels; unlike the colour span, this span
        // does not grow when text is inserted at its end.
        text.setSpan(AbsoluteSizeSpan(textSize, true), startPos, startPos + subString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }


    @JvmStatic
    fun formatSegmented(value: String, threshold: Int): String {
        var str = value
        // Text longer than threshold becomes its first threshold characters plus "...". Otherwise
        // text of 7 or more characters is grouped in fours with dashes: with threshold 20,
        // "12345678901" gives "1234-5678-901". Shorter text comes back unchanged.
        if (str.length > threshold) {
            val sb = StringBuffer()
            sb.append(str.substring(0, threshold)).append("...")
            return sb.toString()
        } else if (str.length >= 7) { //长度不少于7位时，每4个字符用横线分隔
            val sb = StringBuffer()
            // The remainder is appended only once four or fewer characters are left, which is
            // exactly when the loop condition next fails, so each character is written once;
            // "12345678" gives "1234-5678".
            while (str.length - 4 > 0) {
                sb.append(str.substring(0, 4))
                sb.append("-")
                str = str.substring(4, str.length)
                if (str.length <= 4) {
                    sb.append(str)
                }
            }
            str = sb.toString()
        }
        return str
    }

    @JvmStatic
    fun maskDigits(value: String, threshold: Int): String {
        var str = value
        // Text over threshold keeps its first and last four characters around four asterisks:
        // "1234567890123" with threshold 10 gives "1234****0123". Otherwise it is grouped like
        // formatSegmented.
        if (str.length > threshold) {
            val sb = StringBuffer()
            sb.append(str.substring(0, 4)).append("****").append(str.substring(str.length - 4, str.length))
            return sb.toString()
        } else if (str.length >= 7) { //长度不少于7位时，每4个字符用横线分隔
            val sb = StringBuffer()
            while (str.length - 4 > 0) {
                sb.append(str.substring(0, 4))
                sb.append("-")
                str = str.substring(4, str.length)
                if (str.length <= 4) {
                    sb.append(str)
                }
            }
            str = sb.toString()
        }
        return str
    }

    /***
     * 安全的String转Integer方法。如果为null或""，或转换发生异常，返回0。
     */
    @JvmStatic
    fun parseIntOrZero(str: String?): Int {
        var value = 0
        try {
            // Input that is not a plain integer or lies outside Int range yields 0: "12a", " 5"
            // and "3000000000" all give 0.
            if (null != str && "" != str)
                value = Integer.parseInt(str)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return value
    }

    /***
     * 安全的String转long方法。如果为null或""，或转换发生异常，返回0。
     */
    @JvmStatic
    fun parseLongOrZero(str: String?): Long {
        var value: Long = 0
        try {
            // A leading sign is accepted, but a decimal such as "1.5" throws and gives 0.
            if (null != str && "" != str) value = java.lang.Long.parseLong(str)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return value
    }

    /***
     * 安全的String转Double方法，如果为null或""，或转换发生异常，返回0。
     * @param str 包含Double值的字符串参数
     * @return Double值
     */
    fun parseDoubleOrZero(str: String?): Double {
        return parseDoubleOrDefault(str, 0.0)
    }

    @JvmStatic
    fun truncateBytes(str: String?, maxByteLen: Int): String {
        if (str == null)
            return ""
        // Any exception raised while encoding, copying or decoding is swallowed, and the input
        // string is then returned as it was.
        try {
            val b = str.toByteArray(Charset.forName(""))
            if (b.size > maxByteLen) {
                val newB = ByteArray(maxByteLen)
                for (i in newB.indices)
                    newB[i] = b[i]
                val sb = StringBuffer()
                sb.append(String(newB, Charset.forName(""))).append("...")
                return sb.toString()
            }
        } catch (ex: Exception) {
        }

        return str
    }


    @JvmStatic
    fun formatPhone(value: String?, threshold: Int): String? {
        var str = value
        if (str != null && "" != str) {
            // Exactly 11 characters are split 3-4-4 whatever threshold is, so "12345678901" gives
            // "123-4567-8901". Other text over threshold is cut to threshold characters plus
            // "...". Null and "" come back as given.
            if (str.length == 11) {
                val sb = StringBuffer()
                sb.append(str.substring(0, 3)).append("-").append(str.substring(3, 7)).append("-").append(str.substring(7, 11))
                return sb.toString()
            } else if (str.length > threshold) {
                val sb = StringBuffer()
                sb.append(str.substring(0, threshold)).append("...")
                str = sb.toString()
            }
        }
        return str
    }

    @JvmStatic
    fun maskPhone(sNumber: String, sReplaceContent: String): String {
        var result = sNumber
        // Text under 5 characters comes back unchanged. From 5 to 8 characters, the first length-4
        // characters of sReplaceContent replace the head and the last four stay, so "123456" with
        // "****" gives "**3456". That case needs sReplaceContent to hold at least length-4
        // characters.
        if (sNumber.length >= 5)
            if (sNumber.length < 9)
                result = sReplaceContent.substring(0, sNumber.length - 4) + sNumber.substring(sNumber.length - 4)
            else {
                val buffer = StringBuffer(sNumber)
                // From 9 characters up, the four middle characters (length/2-2 up to length/2+2)
                // are replaced by all of sReplaceContent: "12345678901" with "****" gives
                // "123****8901".
                buffer.replace(sNumber.length / 2 - 2, sNumber.length / 2 + 2, sReplaceContent)
                result = buffer.toString()
            }

        return result
    }

    /**
     * null-safe的字符串比较方法。
     */
    @JvmStatic
    fun equalsNullSafe(str1: String?, str2: String?): Boolean {
        // Two nulls count as equal and a single null as unequal; otherwise the result is content
        // equality.
        if (str1 == null || str2 == null) {
            if (str1 != null || str2 != null)
                return false
        } else if (str1 != str2)
            return false

        return true
    }


    /**
     * check if the given string is null, empty, or "null" once surrounding whitespace is trimmed
     */
    @JvmStatic
    fun isBlankOrNull(check: String?): Boolean {
        var str = check
        if (str != null) {
            var start = 0
            var end = str.length - 1
            var startFound = false
            // Trims every character at or below ' ' from both ends, as String.trim does. start
            // first advances past leading ones, then, once a visible character is found, end moves
            // back past trailing ones.
            while (start <= end) {
                val isSpace = str[if (startFound) end else start] <= ' '
                if (!startFound) {
                    if (!isSpace) {
                        startFound = true
                    } else {
                        start++
                    }
                } else {
                    if (!isSpace) {
                        break
                    }
                    end--
                }
            }
            str = str.subSequence(start, end + 1).toString()
            // So null, "", "   " and " null " are all blank; the comparison is case-sensitive, so
            // "NULL" is not. For all-space input start passes end and the subsequence is "".
            return "null" == str || "" == str
        }
        return true
    }

    /**
     * 安全的boolean转换
     */
    @JvmStatic
    fun parseBooleanSafe(str: String?): Boolean {
        try {
            // Kotlin's toBoolean gives true only for "true" in any letter case, so unlike isTrue,
            // "1" gives false here.
            return if (str != null && str.isNotEmpty()) str.toBoolean() else false
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return false
    }


    fun toPlainNumber(str: String?): String {
        // Writes the number with no exponent, e.g. "1E+3" gives "1000"; null or non-numeric text
        // throws.
        return BigDecimal(str).toPlainString()
    }

    /**
     * 解决Double对象toString()方法显示科学计数法的BUG
     *
     * @param d
     * Double
     * @return 字符串类型的Double值
     */
    @JvmStatic
    fun toPlainString2(d: Double?): String {
        // Strips trailing zeros before printing, so 1.0E7 gives "10000000" and 2.50 gives "2.5"; a
        // null d throws at !!.
        val number = BigDecimal.valueOf(d!!.toDouble()).stripTrailingZeros()
        return number.toPlainString()
    }

    fun formatAmount(value: String, threshold: Int, context: Context?): String? {
        var str = value
        // position is the length of the integer part: the index of the first '.', or the whole
        // length when there is none. A long integer part is cut to threshold characters plus
        // "...". Otherwise text without a comma is parsed as a double, which throws on non-numeric
        // text, and then encoded.
        var position = str.indexOf(".")
        if (position == -1)
            position = str.length

        if (position > threshold) {
            val sb = StringBuffer()
            sb.append(str.substring(0, threshold)).append("...")
            str = sb.toString()
        } else if (!str.contains(",")) {
            str = AmountFormatUtil.encode(java.lang.Double.parseDouble(str))
        }
        return str
    }

    @JvmStatic
    fun formatAmountWithSuffix(value: String, threshold: Int, context: Context?, suffix: String?): String? {
        val str: String?
        val position = value.indexOf(".").let {
            if (it == -1) value.length else it
        }
        if (position > threshold) {
            val sb = StringBuffer()
            sb.append(value.substring(0, threshold)).append("...")
            str = sb.toString()
        } else {
            str = AmountFormatUtil.encode(java.lang.Double.parseDouble(value))
        }
        return str
    }

    /**
     * 用指定的字符串[str2]替换指定字符串[str1]中的首字符
     */
    @JvmStatic
    fun replaceFirstChar(str1: String?, str2: String?): String? {
        var result = str1
        // Null, empty and single-character strings come back unchanged; otherwise the first
        // character is replaced by all of str2, so "abc" with "XY" gives "XYbc".
        if (null != result && "" != result && result.length != 1) {
            val stringBuffer = StringBuffer(result)
            stringBuffer.replace(0, 1, str2)
            result = stringBuffer.toString()
        }
        return result
    }

    /***
     * 安全的String转Double方法，如果为null或""，或转换发生异常，返回Default。
     * @param str 包含Double值的字符串参数
     * @return Double值
     */
    @JvmStatic
    fun parseDoubleOrDefault(str: String?, defaultValue: Double): Double {
        var value = defaultValue
        try {
            if (null != str && str.isNotEmpty())
                value = java.lang.Double.parseDouble(str)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return value
    }

    /**
     * 新商品数目
     */
    @JvmStatic
    fun countNewItems(oldArray: JSONArray?, newArray: JSONArray?): Int {
        // Counts elements of newArray that equal none in oldArray. With no old array every new
        // element counts, and with a missing or empty new array the result is 0.
        if (oldArray == null) {
            AppLogger.log("waimai", "arrNew:isNull")
            return if (newArray == null || newArray.length() == 0) 0 else newArray.length()
        } else if (newArray == null || newArray.length() == 0) {
            return 0
        } else {
            val len1 = newArray.length()
            val len2 = oldArray.length()
            var size = 0
            for (lc1 in 0 until len1) {
                var exist = false
                for (lc2 in 0 until len2) {
                    try {
                        // Kotlin == calls equals on the fetched values. Each duplicate in newArray
                        // is counted, so new [1,2,2] against old [1] gives 2; a get that throws
                        // JSONException counts as no match.
                        if (newArray.get(lc1) == oldArray.get(lc2)) {
                            exist = true
                            break
                        }
                    } catch (e: JSONException) {
                    }

                }
                if (!exist) {
                    size++
                }
            }

            return size

        }
    }

    /**
     * 字符串拼接： Long 列表
     */
    fun joinLongs(delimiter: CharSequence, vararg elements: Long): String {
        NullCheck.checkNotNull(delimiter)
        NullCheck.checkNotNull(elements)

        // Elements are turned into strings and added in the order given.
        val builder = TextJoiner(delimiter)
        for (number in elements) {
            builder.add(number.toString())
        }
        return builder.toString()
    }

    /**
     * 字符串拼接： collection 列表
     */
    fun joinCollection(delimiter: CharSequence, elements: Collection<*>): String {
        NullCheck.checkNotNull(delimiter)
        NullCheck.checkNotNull(elements)

        val builder = TextJoiner(delimiter)
        for (any in elements) {
            builder.add(any.toString())
        }
        return builder.toString()
    }

    /**
     * 字符串拼接： CharSequence 列表
     */
    @JvmStatic
    fun join(delimiter: CharSequence, vararg elements: CharSequence): String {
        NullCheck.checkNotNull(delimiter)
        NullCheck.checkNotNull(elements)

        val builder = TextJoiner(delimiter)
        for (charSequence in elements) {
            builder.add(charSequence)
        }
        return builder.toString()
    }

    /**
     * 数位(number + 固定长度)
     *
     * @param size
     * 位数
     * @param num
     * 数字型
     * @return String
     */
    @JvmStatic
    fun formatNumber(size: Int, num: Any): String {
        val n = StringBuffer("").append(size).append("")
        // Int and Double are formatted by absolute value, and a '-' is put back for negatives. A
        // Double first loses its '.', so 1.5 is formatted as the integer 15.
        if (num is Int) {
            val num2 = num.toInt()
            var restult = String.format(n.toString(), Math.abs(num2))
            if (num2 < 0)
                restult = "-$restult"

            return restult
        } else if (num is Double) {
            val num2 = num.toDouble()
            var restult = ("" + Math.abs(num)).replace(".", "")
            restult = String.format(n.toString(), Integer.valueOf(restult))
            if (num2 < 0)
                restult = "-$restult"

            return restult
        } else if (num is String) {
            // Strings lose their '.' and are left-padded with zeros to size characters, so size 5
            // with "1.2" gives "00012"; longer strings are not padded. Any other type falls back
            // to toString.
            val num2 = num.toString().replace(".", "")
            if (num2.length < size) {
                val sb = StringBuilder()
                for (i in 0 until size - num2.length) {
                    sb.append("0")
                }
                sb.append(num2)
                return sb.toString()
            }
            return num2
        } else {
            return num.toString()
        }
    }


}
