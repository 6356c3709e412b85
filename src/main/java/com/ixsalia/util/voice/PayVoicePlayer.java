/*
 * Announces a payment through the platform text-to-speech engine, building one sentence from the
 * payment channel and the amount. One shared instance owns the engine. play speaks at once once
 * onInit has set the language and marked the player ready; until then it keeps the text, and
 * onInit speaks it. onInit, play and getInstance are synchronized, so a play call cannot race the
 * hand-over of the pending text.
 */
package com.ixsalia.util.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 收款语音播报：用系统的文字转语音读出 "支付宝收款 12.50 元" 或 "微信收款 12.50 元"。
 * 语音引擎初始化好之前要播的那一句先存着，好了再播。
 */
public class PayVoicePlayer implements TextToSpeech.OnInitListener {
    private static final String TAG = "PayVoicePlayer";
    private static PayVoicePlayer instance;

    private final Context context;
    private final TextToSpeech textToSpeech;
    private boolean ready;
    private String pendingText;

    private PayVoicePlayer(Context context) {
        this.context = context.getApplicationContext();
        textToSpeech = new TextToSpeech(this.context, this);
    }

    public static synchronized PayVoicePlayer getInstance(Context context) {
        // The application context is compared by reference, and a different one builds a new
        // player with a new engine.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PayVoicePlayer(context);
        }
        return instance;
    }

    @Override
    public synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "text to speech not available: " + status);
            return;
        }
        textToSpeech.setLanguage(Locale.CHINA);
        ready = true;
        if (pendingText != null) {
            speak(pendingText);
            pendingText = null;
        }
    }

    /**
     * @param alipay 支付宝收款为 true，否则为微信收款
     * @param amount 收款金额（元），为空时只播收款方式
     */
    public synchronized void play(boolean alipay, String amount) {
        // For example, play(true, "12.50") builds "支付宝收款12.50元" with no space, while a null or
        // empty amount gives only the channel.
        String text = (alipay ? "支付宝收款" : "微信收款") + (TextUtils.isEmpty(amount) ? "" : amount + "元");
        if (ready) {
            speak(text);
        } else {
            // Only the latest text waits, so a second play before initialisation overwrites the
            // first. If initialisation failed, ready stays false and play only replaces this text.
            pendingText = text;
        }
    }

    private void speak(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "pay_voice_" + System.currentTimeMillis());
    }
}
