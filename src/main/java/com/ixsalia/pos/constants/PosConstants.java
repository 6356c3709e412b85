package com.ixsalia.pos.constants;

/**
 * 开放平台的应用标识。正式的 key 和 secret 不放在代码里, 发布时替换。
 */
public final class PosConstants {
    public static final String APP_ID = "100114";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    private PosConstants() {
    }
}
