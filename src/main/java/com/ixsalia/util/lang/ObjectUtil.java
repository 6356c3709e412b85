package com.ixsalia.util.lang;

/**
 * 对象比较。
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    /** 两个都为 null 或 a.equals(b) 时相等 */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
