package com.ixsalia.pos.server.config;

import com.ixsalia.pos.config.server.AppPaths;

/**
 * 商品图片服务器
 * <p>
 * 图片上传到云存储后, 保存的地址是图片服务器地址加对象名, 例如
 * http://img.vendor.example/products/dir/42/1/_160.jpg。
 * 地址经 {@link AppPaths#resolve(String)}, 随服务器设置改变。
 */
public class ImageServerConfig {

    /** 当前使用的图片服务器 */
    public static final ImageServerConfig CURRENT = new ImageServerConfig("http://img.vendor.example/");

    private final String imageHost;

    private ImageServerConfig(String imageHost) {
        this.imageHost = imageHost;
    }

    /**
     * 图片服务器地址, 以 "/" 结尾, 调用方直接拼对象名
     */
    public String getImageHost() {
        return AppPaths.resolve(imageHost);
    }
}
