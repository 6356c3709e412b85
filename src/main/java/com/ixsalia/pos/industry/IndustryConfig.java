/*
 * Compile-time constants naming the app's industry, which Java copies into each caller when
 * compiling.
 */
package com.ixsalia.pos.industry;

/**
 * 本应用所属的行业，随升级检查、报表上传等请求发给云端
 */
public final class IndustryConfig {
    /** 行业：零售 */
    public static final String industry = "retail";
    /** 行业类型编码：综合零售 */
    public static final int industryCode = 160039;

    private IndustryConfig() {
    }
}
