/*
 * Holds one process-wide ScaleDevice behind a singleton, and every method synchronizes on that
 * instance so reads and device swaps cannot interleave. Both setScale and release reset
 * lastWeight. getWeight reads the device once per call and falls back to the last good value when
 * a read returns nothing.
 */
package com.ixsalia.main;

import androidx.annotation.Nullable;

import com.ixsalia.scales.ScaleDevice;
import com.ixsalia.scales.data.ScaleReading;

import java.util.ArrayList;

/**
 * 收银界面当前使用的电子秤（USB 秤），全应用一个。设置秤之后可以随时读取重量，没有秤时重量为 0。
 */
public final class ScaleManager {
    private static final ScaleManager instance = new ScaleManager();

    @Nullable
    private ScaleDevice scale;
    /** 最近一次读到的有效重量 */
    private double lastWeight;

    private ScaleManager() {
    }

    public static ScaleManager getInstance() {
        return instance;
    }

    @Nullable
    public synchronized ScaleDevice getScale() {
        return scale;
    }

    /**
     * 换成新的秤，原来的秤先断开
     */
    public synchronized void setScale(@Nullable ScaleDevice scale) {
        // The device is released only when it differs from the new one, so calling setScale again
        // with the same object does not disconnect the device it keeps.
        if (this.scale != null && this.scale != scale) {
            this.scale.release();
        }
        this.scale = scale;
        lastWeight = 0;
    }

    /**
     * 重新连接当前的秤，连不上时下次读取再试
     */
    public synchronized void refresh() {
        if (scale != null) {
            scale.isConnected();
        }
    }

    /**
     * 断开并放弃当前的秤
     */
    public synchronized void release() {
        if (scale != null) {
            scale.release();
            scale = null;
        }
        lastWeight = 0;
    }

    /**
     * 当前重量：读一次秤，取最新的有效读数；这次没有读到时为上次的重量，没有秤或读数出错时为 0
     */
    public synchronized double getWeight() {
        if (scale == null) {
            return 0;
        }
        ArrayList<ScaleReading> readings = scale.read();
        if (readings.isEmpty()) {
            return lastWeight;
        }
        // Only the first reading in the list is used; for example, readings [2.5, 2.4] give 2.5.
        Double value = readings.get(0).getValue();
        // A null or ERROR_VALUE reading clears lastWeight, so later empty reads also return 0
        // until a good value arrives.
        if (value == null || value == ScaleReading.ERROR_VALUE) {
            lastWeight = 0;
        } else {
            lastWeight = value;
        }
        return lastWeight;
    }
}
