/*
 * Builds the mall settings screen from one layout, where only the inner pos_mall view is wired to
 * open the Mall activity.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.product.Mall;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.FragmentRoot;

public class SettingMallFragment extends FragmentRoot {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is inflated with a null parent and the container argument is not used, so the
        // layout_ attributes on the layout's root are not applied.
        View view = inflater.inflate(R.layout.pos_setting_mall, null);

        //商城管理
        view.findViewById(R.id.pos_mall_l).findViewById(R.id.pos_mall).setOnClickListener(new ActivityLauncherListener(getActivity(), Mall.class, ""));

        //商城管理功能说明悬浮窗
        TextView tvFeatureDescriptionPosMall = view.findViewById(R.id.function_hint_category_pos_mall);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
