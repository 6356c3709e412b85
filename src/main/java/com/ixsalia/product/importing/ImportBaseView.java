package com.ixsalia.product.importing;

/**
 * 接口定义：导入方式界面接口
 */
public interface ImportBaseView extends BaseView {

}
