package com.ixsalia.print.usage;

/**
 * 一种打印用途（小票、厨打）的设置，由这种用途的模型读出和保存。
 */
public interface PrintUsageSettings {
}
