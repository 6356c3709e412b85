/*
 * Converts text into lowercase pinyin forms for product-name search. A lazily created ICU
 * transliterator, available only from API 29 up, turns Han characters into Latin ASCII. convert
 * walks the source one char at a time and builds the full-pinyin string and the initials string
 * side by side. Han chars that cannot be transliterated stay unchanged in both outputs.
 */
package com.ixsalia.db.pinyin

import android.icu.text.Transliterator
import android.os.Build
import java.util.Locale

/**
 * 汉字转拼音，用于商品名的拼音检索
 */
class HanZiToPinYinUtil private constructor() {

    /**
     * @param text       原文（字母转小写）
     * @param initials   每个汉字拼音的首字母和其它字母、数字
     * @param fullPinYin 每个汉字的拼音（不带声调）连在一起，其它字符原样保留
     */
    class PinYinResult(val text: String, val initials: String, val fullPinYin: String)

    companion object {
        /**
         * Created on first use and shared by every convert call. It is null below API 29, which
         * sends each Han char down the unchanged branch.
         */
        private val hanToLatin: Transliterator? by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Transliterator.getInstance("Han-Latin; Latin-ASCII")
            } else {
                null
            }
        }

        /**
         * 转换一段文字。系统不支持转写时（Android 10 以下）汉字原样保留。
         */
        @JvmStatic
        fun convert(source: String?): PinYinResult {
            // Null and empty input both give three empty strings.
            if (source.isNullOrEmpty()) {
                return PinYinResult("", "", "")
            }
            val full = StringBuilder()
            val initials = StringBuilder()
            for (ch in source) {
                if (isHan(ch)) {
                    // Each Han char is transliterated on its own, so syllables come out joined
                    // with no separator. A char read as "zhong" adds "zhong" to full and 'z' to
                    // initials.
                    val pinyin = hanToLatin?.transliterate(ch.toString())?.trim()?.lowercase(Locale.ROOT)
                    if (pinyin.isNullOrEmpty()) {
                        full.append(ch)
                        initials.append(ch)
                    } else {
                        full.append(pinyin)
                        initials.append(pinyin[0])
                    }
                } else {
                    full.append(ch.lowercaseChar())
                    // Spaces and punctuation are kept in the full form but left out of the
                    // initials.
                    if (ch.isLetterOrDigit()) {
                        initials.append(ch.lowercaseChar())
                    }
                }
            }
            // text lowercases the whole source and keeps Han chars as they are, so all three
            // fields can be compared in lowercase.
            return PinYinResult(source.lowercase(Locale.ROOT), initials.toString(), full.toString())
        }

        /**
         * Works on a single UTF-16 char. A Han character outside the BMP arrives as two
         * surrogates, and neither is classed as Han.
         */
        private fun isHan(ch: Char): Boolean = Character.UnicodeScript.of(ch.code) == Character.UnicodeScript.HAN
    }
}
