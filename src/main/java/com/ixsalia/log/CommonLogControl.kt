/*
 * Reads the default display's metrics and returns them as a JSON string, which
 * TrackLogger.trackLoginInfo attaches to its login event.
 */
package com.ixsalia.log

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import com.ixsalia.basic.RootApplication
import org.json.JSONObject

object CommonLogControl {
    private val mActivityManager by lazy {
        RootApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    /**
     * 屏幕信息
     */
    @RequiresApi(Build.VERSION_CODES.DONUT)
    fun getScreenInfo(context: Context) : String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // getMetrics fills the passed DisplayMetrics in place with the default display's current
        // values.
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        val density = metrics.density
        val densityDPI = metrics.densityDpi
        // dp is pixels divided by density, truncated by toInt: 1080 px at density 2.625 gives
        // 411.43, stored as 411.
        val widthDPI = (widthPixels / density).toInt()
        val heightDPI = (heightPixels / density).toInt()
        val json = JSONObject()
        // The keys are Chinese labels for pixel width and height, density, density dpi, and dp
        // width and height; a failed put is printed and whatever JSON was built so far is still
        // returned.
        try {
            json.put("屏幕宽度（像素）",widthPixels)
            json.put("屏幕高度（像素）",heightPixels)
            json.put("屏幕密度（0.75 / 1.0 / 1.5）",density)
            json.put("屏幕密度dpi（120 / 160 / 240）",densityDPI)
            json.put("屏幕宽度（dp）",widthDPI)
            json.put("屏幕高度（dp）",heightDPI)
        }catch (e :Exception) {
            e.printStackTrace()
        }
        return json.toString()
    }
}
