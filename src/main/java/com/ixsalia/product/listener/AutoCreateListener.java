/*
 * Receives the counts produced by automatic PLU, scale-code and hot-key creation, and a notice
 * that a product type exists.
 */
package com.ixsalia.product.listener;

/**
 * Description: 自动创建任务的执行结果
 */
public interface AutoCreateListener {
    void autoCreatePluResult(int count);

    void autoCreateScaleCodeResult(int count);

    void autoCreateHotKeyResult(int count);

    void hasCreateProductType();
}
