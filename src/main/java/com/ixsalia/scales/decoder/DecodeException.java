/*
 * Checked exception a decoder throws when received text cannot be read as scale data.
 */
package com.ixsalia.scales.decoder;

/**
 * 秤发来的数据读不懂。
 */
public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
