/*
 * Decoders keep partial frames between calls, so feed them text in arrival order.
 */
package com.ixsalia.scales.decoder;

import com.ixsalia.scales.data.ScaleFrame;

import java.util.ArrayList;

/**
 * 把电子秤串口上收到的文字解成一帧帧读数。收到的文字可能在一帧中间断开，没收完的部分留到下次。
 */
public interface ScaleDecoder {
    ArrayList<? extends ScaleFrame> decode(String data) throws DecodeException;
}
