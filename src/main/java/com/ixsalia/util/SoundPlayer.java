package com.ixsalia.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import androidx.annotation.RawRes;

import com.ixsalia.track.util.DebugUtil;

/**
 * 提示音：按键音用系统音调发出短促的提示音；play 播放一段声音资源（如新订单提示）。release() 之后不再发声。
 */
public class SoundPlayer {
    private static final int KEY_TONE_MILLIS = 60;

    private ToneGenerator toneGenerator;
    private Context context;

    /** 可以播放声音资源的播放器 */
    public SoundPlayer(Context context) {
        this();
        this.context = context.getApplicationContext();
    }

    public SoundPlayer() {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 60);
        } catch (RuntimeException e) {
            // 没有可用的音频输出时不发声
            DebugUtil.logException(e);
            toneGenerator = null;
        }
    }

    /** 播放一次按键音 */
    public synchronized void playKeyTone() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, KEY_TONE_MILLIS);
        }
    }

    public synchronized void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /** 播放一段声音资源（res/raw），播完释放；没有 Context 或播放器创建失败时不发声 */
    public synchronized void play(@RawRes int soundRes) {
        if (context == null) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, soundRes);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
