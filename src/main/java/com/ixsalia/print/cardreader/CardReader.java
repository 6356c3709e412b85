/*
 * Serializable description of one reader: name, type, address and a baud rate. The baud rate stays
 * 9600 because nothing shown here changes it. getIdentifier turns type and address into the key
 * CardReaderHelper uses to track one connection per reader.
 */
package com.ixsalia.print.cardreader;

import java.io.Serializable;

/**
 * 一台会员卡读卡器：USB 串口读卡器（地址为十进制的 "厂商ID:产品ID"）或蓝牙读卡器（地址为 MAC）。
 * 读到卡后发出卡号文本，以回车或换行结束。
 */
public class CardReader implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_USB = 1;
    public static final int TYPE_BLUETOOTH = 2;

    private String name;
    /**
     * The no-argument constructor leaves a USB reader. Any type other than TYPE_BLUETOOTH is
     * treated as USB by getIdentifier and by CardReaderHelper.
     */
    private int type = TYPE_USB;
    private String address;
    /**
     * USB 串口读卡器的波特率。
     */
    private int baudRate = 9600;

    public CardReader() {
    }

    public CardReader(String name, int type, String address) {
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * 同一设备总是同一个标识，如 "USB:6790:29987"。
     */
    public String getIdentifier() {
        // For example, USB address "1234:5678" gives "USB:1234:5678". Two readers with the same
        // type and address share an identifier, and a null address gives "USB:null".
        return (type == TYPE_BLUETOOTH ? "BT:" : "USB:") + address;
    }

    @Override
    public String toString() {
        // For example, name "Front" on USB "1234:5678" prints "Front(USB:1234:5678)". A null name
        // prints just the parenthesised identifier.
        return (name == null ? "" : name) + "(" + getIdentifier() + ")";
    }
}
