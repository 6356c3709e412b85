package com.ixsalia.ui;

import java.util.HashMap;

/**
 * 页面持有的键值数据。
 */
public class ActivityValues extends HashMap<String, Object> {
}
