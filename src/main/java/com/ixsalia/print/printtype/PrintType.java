package com.ixsalia.print.printtype;

/**
 * 有图片类型（不打印、店铺、自定义）和字号的打印内容。
 */
public interface PrintType {
}
