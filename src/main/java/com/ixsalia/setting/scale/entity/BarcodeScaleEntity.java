package com.ixsalia.setting.scale.entity;

/**
 * 一台条码秤：名称和网络地址（IP、端口）。connected 只在内存里记录最近一次连接的结果。
 */
public class BarcodeScaleEntity {
    /**
     * 条码秤接收商品数据的默认端口。
     */
    public static final int DEFAULT_PORT = 4001;

    private String name;
    private String ip;
    private int port = DEFAULT_PORT;
    private transient boolean connected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public static class Builder {
        private final BarcodeScaleEntity entity = new BarcodeScaleEntity();

        public Builder setName(String name) {
            entity.name = name;
            return this;
        }

        public Builder setIp(String ip) {
            entity.ip = ip;
            return this;
        }

        public BarcodeScaleEntity build() {
            return entity;
        }
    }
}
