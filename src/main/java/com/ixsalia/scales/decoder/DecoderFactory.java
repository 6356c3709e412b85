/*
 * Each create() call returns a new DefaultScaleDecoder, so decoders never share buffered text.
 */
package com.ixsalia.scales.decoder;

/**
 * 按秤的输出格式给出解码器；现在支持的格式都由 DefaultScaleDecoder 解。
 */
public final class DecoderFactory {
    private DecoderFactory() {
    }

    public static ScaleDecoder create() {
        return new DefaultScaleDecoder();
    }
}
