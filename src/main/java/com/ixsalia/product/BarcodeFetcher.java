/*
 * Asks the server for a barcode and wraps each request in an Observable that runs it when
 * subscribed. Every request posts an optional start barcode and an only_view flag, then reads a
 * "barcode" field from the JSON text in the response message. Any failure, whether a null
 * response, an unsuccessful status, an unparseable body or an exception, yields a failed result
 * that carries the locally stored barcode and, where one exists, a message.
 */
package com.ixsalia.product;

import android.text.TextUtils;

import com.ixsalia.db.AppConfiguration;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BarcodeFetcher {

    /**
     * Requests with no start and only_view false; a successful result is rebuilt as a new success
     * with the same value, and a failure is returned as it is.
     */
    public static Observable<BarcodeResult> fetchNextBarcode() {
        return Observable.fromCallable(() -> {
            BarcodeResult lastBarcode = requestBarcode(null, false);
            if (!lastBarcode.isSuccess()) {
                return lastBarcode;
            }
            return successResult(lastBarcode.getValue());
        });
    }

    /**
     * Same request with only_view true.
     */
    public static Observable<BarcodeResult> viewBarcode() {
        return Observable.fromCallable(() -> requestBarcode(null, true));
    }

    /**
     * The primitive is boxed, so startBarcode is always sent on this path.
     */
    public static Observable<BarcodeResult> fetchBarcodeFrom(long lastBarcode) {
        return Observable.fromCallable(() -> requestBarcode(lastBarcode, false));
    }

    private static BarcodeResult successResult(long value) {
        return new BarcodeResult(true, value, null);
    }

    private static BarcodeResult requestBarcode(Long lastBarcode, boolean onlyView) {
        // Read before the request so that every failure path can return it as the value.
        long localBarcode = AppConfiguration.getInstance().getLocalBarcode();

        try {
            HashMap<String, Object> info = new HashMap<>();
            if (lastBarcode != null) {
                info.put("startBarcode", String.valueOf(lastBarcode));
            }
            info.put("only_view", onlyView);
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.post(requester.packParams((Map) info), ServerConfig.instance.getBarcodeUrl(), 1);
            if (response == null) {
                return failureResult(localBarcode, null);
            }
            if (!response.isSuccess()) {
                return failureResult(localBarcode, response.getMessage());
            }
            // On success the response message holds the JSON body; a body without a usable
            // "barcode" counts as a failure.
            Long barcode = parseBarcode(response.getMessage());
            if (barcode == null) {
                return failureResult(localBarcode, response.getMessage());
            }
            return successResult(barcode);
        } catch (Exception e) {
            return failureResult(localBarcode, e.getMessage());
        }
    }

    private static Long parseBarcode(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            return toLong(json.opt("barcode"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A Number is truncated with longValue. Text is trimmed, and empty text or the word null gives
     * null. Otherwise the text is parsed as a long, and then as a double that is truncated: for
     * example, "12.9" fails parseLong, parses as 12.9 and returns 12.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * An empty message is stored as null, so callers can test for null alone.
     */
    private static BarcodeResult failureResult(long value, String errMsg) {
        return new BarcodeResult(false, value, TextUtils.isEmpty(errMsg) ? null : errMsg);
    }

    /**
     * value is the server's barcode when isSuccess is true, and the local barcode when it is
     * false.
     */
    public static final class BarcodeResult {
        private final boolean isSuccess;
        private final long value;
        private final String message;

        private BarcodeResult(boolean isSuccess, long value, String message) {
            this.isSuccess = isSuccess;
            this.value = value;
            this.message = message;
        }

        public long getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }
}
