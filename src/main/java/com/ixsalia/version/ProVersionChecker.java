package com.ixsalia.version;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;

/**
 * 专业版判断
 * 专业版为单独打包的版本, 由资源 bool edition_pro 决定
 */
public class ProVersionChecker {

    /**
     * 是否是专业版
     */
    public static boolean isPro() {
        return RootApplication.getAppResources().getBoolean(R.bool.edition_pro);
    }
}
