package com.ixsalia.util;

/**
 * 商品备份文件（.lqk）加密用的 DES 密钥
 */
public class DesUtils {
    /** 默认密钥（8 个字符） */
    public static final String strDefaultKey = "ixsalia8";

    private DesUtils() {
    }
}
