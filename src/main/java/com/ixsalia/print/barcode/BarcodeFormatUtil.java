/*
 * Builds the text printed as a scale barcode by filling a configured template, where runs of the
 * letters d, s, z, e and c mark the barcode mark, scale code, weight, amount and check code
 * fields. extractPlaceholder finds each run as the span from its letter's first to last
 * occurrence. buildPrintStrings reads the template, the mark and the decimal settings from
 * PosConfiguration, formats weight and price, pads each value to its run's width and substitutes
 * it. Callers receive a two-element array indexed by the two constants.
 */
package com.ixsalia.print.barcode;

import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

/**
 * 条码格式化工具类
 *
 * <p>替换条码模板 {@link com.ixsalia.db.PosConfiguration#getBarcodeTemplate()} 中的占位符。占位符有：</p>
 * <p><li><code>d</code>  条码标志 {@link com.ixsalia.db.PosConfiguration#getBarcodeMark()}</li></p>
 * <p><li><code>s</code>  生产码</li></p>
 * <p><li><code>e</code>  金额</li></p>
 * <p><li><code>z</code>  重量</li></p>
 * <p><li><code>c</code>  校验码</li></p>
 */
public class BarcodeFormatUtil {
    /**
     * 返回数组中条码内容的下标
     */
    public static final int INDEX_OF_BARCODE_CONTENTS = 0;
    /**
     * 返回数组中价格内容的下标
     */
    public static final int INDEX_OF_PRICE_CONTENTS = 1;

    /**
     * 从 <code>sourceString</code> 中取出第一个到最后一个 <code>placeholder</code> 之间的内容并返回，不包含时返回 null
     *
     * @param placeholder  占位符
     * @param sourceString 模板字符串
     */
    public static String extractPlaceholder(String placeholder, String sourceString) {
        // Stays null when the letter is absent, which buildPrintStrings treats as "skip this
        // field"; sourceString itself must be non-null because contains is called on it.
        String result = null;
        if (sourceString.contains(placeholder)) {
            int start = sourceString.indexOf(placeholder);
            // The +1 makes the end inclusive: for "ddsssszzzzzc" and "s", indexOf is 2 and
            // lastIndexOf is 5, so substring(2, 6) is "ssss", whose length is the field width. Any
            // letters lying between the first and last occurrence are kept in the span too.
            int end = sourceString.lastIndexOf(placeholder) + 1;
            result = sourceString.substring(start, end);
        }
        return result;
    }

    /**
     * 按照模板{@link PosConfiguration#getBarcodeTemplate()},
     * 得出最后的条码形式和价格显示形式。返回的打印字符串中，条码永远是[0], 价格永远是[1]
     *
     * @see #INDEX_OF_BARCODE_CONTENTS
     * @see #INDEX_OF_PRICE_CONTENTS
     */
    public static String[] buildPrintStrings(ProductEntity product, double weight, double price) {
        String[] result = new String[2];

        // The product's scale code, read from getnSpareField3, is what fills the s run.
        int scaleCode = product.getnSpareField3();
        String newBarcodeMark = PosConfiguration.getInstance().getBarcodeMark();
        // 获取 条码模板
        String barcodeFormat = PosConfiguration.getInstance().getBarcodeTemplate();
        int pricePoint = PosConfiguration.getInstance().getPriceDecimals();
        int weightPoint = PosConfiguration.getInstance().getWeightDecimals();

        // 格式化金额和重量
        String tempPriceString = ToastUtil.formatNumber(price, true, false, RootApplication.dbVersion);
        String pricePointFormatString = ToastUtil.formatNumber(tempPriceString, true, false, pricePoint);
        // The price is first formatted with RootApplication.dbVersion decimals, and the string
        // reformatted to the configured price decimals replaces it only when dbVersion is larger.
        // For example, dbVersion 4 with pricePoint 2 gives the two-decimal form, while dbVersion 2
        // with pricePoint 3 keeps the first string.
        String priceString = RootApplication.dbVersion > pricePoint ? pricePointFormatString : tempPriceString;
        // 传递给条码的重量
        String tempWeightString = ToastUtil.formatNumber(weight, true, false, weightPoint);

        // 按照条码格式化
        String placeholder_barcode_mark = extractPlaceholder("d", barcodeFormat);
        String placeholder_length_money = extractPlaceholder("e", barcodeFormat);
        String placeholder_length_serial_number = extractPlaceholder("s", barcodeFormat);
        String placeholder_length_weight = extractPlaceholder("z", barcodeFormat);
        String placeholder_length_check_code = extractPlaceholder("c", barcodeFormat);

        // Each replace acts on the partly filled string and replaces every copy of the span, so
        // the order d, s, z, e, c decides which text a later search sees.
        if (!TextUtils.isEmpty(placeholder_barcode_mark)) {
            barcodeFormat = barcodeFormat.replace(placeholder_barcode_mark, newBarcodeMark);
        }

        String scaleCodeString = "";
        if (!TextUtils.isEmpty(placeholder_length_serial_number)) {
            scaleCodeString = StringUtil.padLeft(placeholder_length_serial_number.length(), scaleCode);
            barcodeFormat = barcodeFormat.replace(placeholder_length_serial_number, scaleCodeString);
        }

        if (!TextUtils.isEmpty(placeholder_length_weight)) {
            tempWeightString = StringUtil.padLeft(placeholder_length_weight.length(), tempWeightString);
            barcodeFormat = barcodeFormat.replace(placeholder_length_weight, tempWeightString);
        }

        if (!TextUtils.isEmpty(placeholder_length_money)) {
            // The padded price is kept in priceString, so the price returned at
            // INDEX_OF_PRICE_CONTENTS has the field width whenever the template has an e run.
            priceString = StringUtil.padLeft(placeholder_length_money.length(), priceString);
            barcodeFormat = barcodeFormat.replace(placeholder_length_money, priceString);
        }

        if (!TextUtils.isEmpty(placeholder_length_check_code)) {
            // The check-code run is filled from "0" padded to its width; no check digit is
            // computed here.
            barcodeFormat = barcodeFormat.replace(placeholder_length_check_code, StringUtil.padLeft(placeholder_length_check_code.length(), "0"));
        }

        ToastUtil.logDebug(("barcodeMark" + newBarcodeMark + "---scaleCodeString:" + scaleCodeString
                + "---weightString:" + tempWeightString
                + "----printPriceString:" + priceString));

        result[INDEX_OF_BARCODE_CONTENTS] = barcodeFormat;
        result[INDEX_OF_PRICE_CONTENTS] = priceString;
        return result;
    }

}
