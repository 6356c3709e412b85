/*
 * Turns a stream of serial text into kilogram readings. Each call appends to a buffer, cuts
 * complete frames at separators, parses each one with a regular expression and keeps the
 * unfinished tail for the next call. decode() is synchronized because the buffer persists across
 * calls.
 */
package com.ixsalia.scales.decoder;

import com.ixsalia.scales.data.ScaleReading;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常见电子秤的连续输出格式：每帧以回车、换行或 '=' 分隔，帧里有带符号的重量和单位，
 * 如 "ST,GS,+  1.234kg"、"US,NT,-0.050 kg"、"0.560"（没有单位时按千克）、"560g"。
 * 以 US 开头的帧为未稳定读数。
 */
public class DefaultScaleDecoder implements ScaleDecoder {
    /**
     * find() takes the first sign-and-number match: in "ST,GS,+  1.234kg" it matches "+  1.234kg",
     * giving 1.234 kg, and "560g" gives 0.56.
     */
    private static final Pattern WEIGHT = Pattern.compile("([-+]?)\\s*(\\d+(?:\\.\\d+)?)\\s*(kg|g|lb)?", Pattern.CASE_INSENSITIVE);
    // 一帧太长说明收到的不是秤的数据
    private static final int MAX_FRAME = 64;

    private final StringBuilder pending = new StringBuilder();

    @Override
    public synchronized ArrayList<ScaleReading> decode(String data) throws DecodeException {
        ArrayList<ScaleReading> readings = new ArrayList<>();
        if (data == null) {
            return readings;
        }
        pending.append(data);
        int start = 0;
        for (int i = 0; i < pending.length(); i++) {
            char c = pending.charAt(i);
            if (c == '\r' || c == '\n' || c == '=') {
                String frame = pending.substring(start, i).trim();
                start = i + 1;
                if (!frame.isEmpty()) {
                    try {
                        readings.add(parse(frame));
                    } catch (DecodeException e) {
                        // On a bad frame, text up to and including its separator is dropped before
                        // rethrowing, so the next call does not hit it again. Readings parsed
                        // earlier in this call are not returned.
                        pending.delete(0, start);
                        throw e;
                    }
                }
            }
        }
        pending.delete(0, start);
        // Only text after the last separator remains here; more than 64 characters without a
        // separator is discarded and reported.
        if (pending.length() > MAX_FRAME) {
            String garbage = pending.toString();
            pending.setLength(0);
            throw new DecodeException("not scale data: " + garbage);
        }
        return readings;
    }

    private static ScaleReading parse(String frame) throws DecodeException {
        Matcher matcher = WEIGHT.matcher(frame);
        if (!matcher.find()) {
            throw new DecodeException("no weight in frame: " + frame);
        }
        double value = Double.parseDouble(matcher.group(2));
        if ("-".equals(matcher.group(1))) {
            value = -value;
        }
        String unit = matcher.group(3) == null ? "kg" : matcher.group(3).toLowerCase(Locale.US);
        if ("g".equals(unit)) {
            value = value / 1000;
        } else if ("lb".equals(unit)) {
            value = value * 0.45359237;
        }
        boolean stable = !frame.toUpperCase(Locale.US).startsWith("US");
        return new ScaleReading(frame, value, stable);
    }
}
