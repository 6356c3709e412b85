package com.ixsalia.network.receiver;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.ixsalia.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide holder for a repeating push-SDK initialisation timer. Call configure before start,
 * because the task reads context.
 */
public class PushInitScheduler {
    public static PushInitScheduler instance;

    private PushInitScheduler(){}

    public static PushInitScheduler getInstance(){
        if (instance == null){
            instance = new PushInitScheduler();
        }
        return instance;
    }


    private Context context;
    private Timer timer;
    private PushInitTask pushInitTask;
    // 初始化间隔
    private long intervalMillis = 500;

    public void configure(Context context, long intervalMillis) {
        this.context = context;
        this.intervalMillis = intervalMillis;
    }

    public void start(){
        if (timer == null){
            timer = new Timer();
        }
        if (pushInitTask != null){
            pushInitTask.cancel();
        }
        pushInitTask = new PushInitTask();
        // Runs the task at once and then every intervalMillis until the timer is cancelled. Each
        // start call replaces the previous repeating task on the same timer.
        timer.schedule(pushInitTask, 0, intervalMillis);
    }

    class PushInitTask extends TimerTask {
        @Override
        public void run() {
            // 初始化个推
            AppLog.print("登陆中");
            PushManager.getInstance().initialize(context.getApplicationContext());
        }
    }
}
