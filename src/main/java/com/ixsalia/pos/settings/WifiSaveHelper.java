/*
 * Saves a WifiConfiguration through the wrapped WifiManager by looking up, via reflection, a
 * method named "save" that takes a WifiConfiguration and WifiManager's nested ActionListener type.
 * It then invokes that method with a null listener.
 */
package com.ixsalia.pos.settings;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiSaveHelper {
    private WifiManager wifiManager;

    public WifiSaveHelper(WifiManager pWifiManager) {
        wifiManager = pWifiManager;
    }

    /**
     * Matches nested classes of WifiManager by simple name and returns null when none is called
     * ActionListener.
     */
    private Class<?> getActionListenerClass() {
        for (Class<?> wifiManagerClass : WifiManager.class.getDeclaredClasses()) {
            if (wifiManagerClass.getSimpleName().equals("ActionListener")) {
                return wifiManagerClass;
            }
        }
        return null;
    }

    // 通过反射调用隐藏的 WifiManager.save(WifiConfiguration, ActionListener)
    public void saveConfiguration(WifiConfiguration pWifiConfiguration) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // getDeclaredMethod searches only the runtime class of wifiManager, not its superclasses,
        // and throws NoSuchMethodException when no matching method is declared there.
        Method method = wifiManager.getClass().getDeclaredMethod("save", WifiConfiguration.class, getActionListenerClass());
        // A null listener is passed, so the caller gets no success or failure callback; only
        // exceptions raised by the call reach it.
        method.invoke(wifiManager, pWifiConfiguration, null);
    }
}
