/*
 * Collects byte arrays end to end in one backing array that grows on demand, and returns a trimmed
 * copy of what was appended.
 */
package com.ixsalia.print.util;

import java.util.Arrays;

/**
 * 可增长的字节缓冲，用来拼接打印指令。
 */
public class ByteArrayBuffer {
    private byte[] buffer;
    private int length;

    public ByteArrayBuffer(int capacity) {
        buffer = new byte[Math.max(16, capacity)];
    }

    public void append(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int required = length + bytes.length;
        // Example: capacity 16 holding 10 bytes, appending 20 needs 30, so the array grows to
        // max(30, 32) = 32.
        if (required > buffer.length) {
            // 至少翻倍扩容，避免逐次拷贝
            buffer = Arrays.copyOf(buffer, Math.max(required, buffer.length * 2));
        }
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length = required;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }
}
