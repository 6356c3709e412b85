/*
 * Checks on list row counts and row positions, with no state.
 */
package com.ixsalia.util;

/**
 * 列表行数的判断
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * 没有行
     */
    public static boolean isEmpty(int count) {
        return count == 0;
    }

    /**
     * 偶数行（从 0 数起），用于隔行换色
     */
    public static boolean isEven(int position) {
        // In Java, a negative odd position gives -1 for % 2, so it returns false.
        return position % 2 == 0;
    }
}
