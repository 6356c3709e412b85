package com.ixsalia.ui;

import androidx.fragment.app.Fragment;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;

/**
 * 应用中 Fragment 的基类，所在的 Activity 是 {@link ActivityRoot} 时可用 getActivityRoot() 取得。
 */
public class FragmentRoot extends Fragment {

    /** 未依附到 ActivityRoot 时为 null */
    public ActivityRoot getActivityRoot() {
        return getActivity() instanceof ActivityRoot ? (ActivityRoot) getActivity() : null;
    }

    public IxsaliaPreferenceManager getIxsaliaPreferenceManager() {
        return RootApplication.getDbHelper();
    }
}
