package com.ixsalia.util;

import java.lang.reflect.Method;

/**
 * 读取系统属性（android.os.SystemProperties，例如固件版本 ro.sw.version）。
 */
public class SystemPropertiesUtil {

    private SystemPropertiesUtil() {
    }

    /**
     * @return 属性值；属性不存在、为空或读取失败时返回 defaultValue
     */
    public static String get(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, defaultValue);
            return value == null || value.isEmpty() ? defaultValue : value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defaultValue;
        }
    }
}
