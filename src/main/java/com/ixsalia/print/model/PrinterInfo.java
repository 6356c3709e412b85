/*
 * Holds one configured printer: how to reach it (network address and port, USB vendor:product ids,
 * or Bluetooth MAC), which usages it serves, the label command form and the receipt paper width.
 * getIdentifier folds the connection type and address into one key, and that key indexes
 * per-printer state elsewhere, so changing the address or port gives a new key. connected is
 * transient, so it is not kept by Java serialization and comes back false.
 */
package com.ixsalia.print.model;

import java.io.Serializable;

/**
 * 一台已添加的打印机：怎么连（网络、USB、蓝牙）、打什么（小票、厨打、标签）以及纸宽等参数。
 * 由 PrintersProvider 保存为 JSON；connected 只在内存里记录最近一次连接的结果。
 */
public class PrinterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 连接方式
    public static final int CONNECTION_NET = 1;
    public static final int CONNECTION_USB = 2;
    public static final int CONNECTION_BLUETOOTH = 3;

    // 用途，可组合
    public static final int USAGE_RECEIPT = 1;
    public static final int USAGE_KITCHEN = 2;
    public static final int USAGE_TAG = 4;

    private String name;
    private int connectionType = CONNECTION_NET;
    /**
     * 网络打印机为 IP；USB 为 "厂商ID:产品ID"（十进制）；蓝牙为 MAC 地址。
     */
    private String address;
    /**
     * 网络打印机的端口，默认 9100。
     */
    private int port = 9100;
    /**
     * 标签指令形式：0 一条指令里带份数；其他值每张标签单独一条打印指令。
     */
    private int printType;
    /**
     * 小票纸宽 mm：58 或 80。
     */
    private int paperWidth = 58;
    /**
     * Bit set of USAGE_ flags; the no-arg constructor leaves it 0, which matches no usage in
     * hasUsage.
     */
    private int usages;
    private transient boolean connected;

    public PrinterInfo() {
    }

    public PrinterInfo(String name, int connectionType, String address, int port, int usages) {
        this.name = name;
        this.connectionType = connectionType;
        this.address = address;
        this.port = port;
        this.usages = usages;
    }

    /**
     * 由连接方式和地址组成，同一台设备总是得到同一个标识，如 "NET:192.168.1.87:9100"。
     */
    public String getIdentifier() {
        switch (connectionType) {
            case CONNECTION_USB:
                return "USB:" + address;
            case CONNECTION_BLUETOOTH:
                return "BT:" + address;
            // Any type other than USB or Bluetooth is treated as network, which is the same
            // fallback the connection factory uses.
            default:
                return "NET:" + address + ":" + port;
        }
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getAddress() {
        return address;
    }

    /**
     * 网络打印机改了 IP 后记下新地址（标识随之改变）。
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public int getPrintType() {
        return printType;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public String getName() {
        return name;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public boolean hasUsage(int usage) {
        // True if any bit of usage is set, so passing a combination such as 3 returns true when
        // the printer has only one of those usages.
        return (usages & usage) != 0;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return (name == null ? "" : name) + "(" + getIdentifier() + ")";
    }
}
