/*
 * Writes info messages to Logcat under the tag "tag" only when constructed with enabled true.
 */
package com.ixsalia.util;

import android.util.Log;

public class LevelLogger {
    private int level = 9;
    String tag = "tag";
    public LevelLogger(boolean enabled){ //是否输出日志
        if(enabled){
            level = 0;
        }else{
            level = 9;
        }
    }

    public void info(String msg){
        if(1 >= level){
            Log.i(tag, msg);
        }
    }
}
