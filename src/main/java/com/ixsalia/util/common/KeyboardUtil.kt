/*
 * Shows and hides the soft keyboard for a given view, and stops an EditText from raising the
 * keyboard when it gains focus. The show and hide calls get the InputMethodManager through
 * getInputMethodManager. That method caches the first manager it obtains in imm and reuses it
 * afterwards. Both showSoftInput and hideSoftInput do nothing when the view is null.
 */
package com.ixsalia.util.common

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.lang.reflect.Method

/**
 * 处理键盘 EditText等类Util
 */
object KeyboardUtil {
    /**
     * Filled on the first getInputMethodManager call from that call's context and kept for the
     * life of the object; contexts passed later are not used to fetch it again.
     */
    private var imm: InputMethodManager? = null

    /**
     * 使输入法隐藏
     */
    fun hideSoftInputFromActivity(activity: Activity) {
        // currentFocus is null when nothing in the activity has focus, and hideSoftInput then
        // returns without doing anything.
        hideSoftInput(activity, activity.currentFocus)
    }

    /**
     * 显示软键盘
     */
    fun showSoftInput(context: Context, view: View?) {
        if (view == null) return
        // SHOW_IMPLICIT marks the request as implicit rather than one the user made explicitly.
        getInputMethodManager(context)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * 隐藏软键盘
     */
    fun hideSoftInput(context: Context, view: View?) {
        if (view == null) return
        // Hiding targets the view's window token rather than the view itself; HIDE_NOT_ALWAYS
        // leaves the keyboard up if it was shown with SHOW_FORCED.
        getInputMethodManager(context)?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun disableSoftInputOnFocus(window: Window, et: EditText) {
        val currentVersion = Build.VERSION.SDK_INT
        // On API level 10 and below the input type is set to TYPE_NULL, so the field takes no
        // keyboard input at all; higher levels keep the input type and only stop the keyboard from
        // appearing.
        if (currentVersion <= 10) {
            et.setInputType(InputType.TYPE_NULL)
        } else {
            // 关闭自动弹出输入法
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

            var setShowSoftInputOnFocus: Method
            try {
                // Looked up by reflection and invoked with false so focusing the field does not
                // bring up the keyboard; any failure is printed and the method carries on.
                setShowSoftInputOnFocus = EditText::class.java.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)
                setShowSoftInputOnFocus.isAccessible = true
                setShowSoftInputOnFocus.invoke(et, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                setShowSoftInputOnFocus = EditText::class.java.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)
                setShowSoftInputOnFocus.isAccessible = true
                setShowSoftInputOnFocus.invoke(et, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getInputMethodManager(context: Context): InputMethodManager? {
        if (imm == null) {
            imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
        return imm
    }
}
