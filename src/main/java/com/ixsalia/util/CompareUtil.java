package com.ixsalia.util;

/**
 * 比较工具。
 */
public class CompareUtil {

    private CompareUtil() {
    }

    /** 两个都为 null 或 equals 为 true 时相等 */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
