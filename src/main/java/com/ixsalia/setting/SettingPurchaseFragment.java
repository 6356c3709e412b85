/*
 * Builds the purchase settings screen from the pos_setting_purchase layout, where the single
 * purchase row opens the purchase activity through ActivityLauncherListener with no extra value.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.purchase.PurchaseActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.FragmentRoot;

/**
 * 设置 - 采购
 */
public class SettingPurchaseFragment extends FragmentRoot {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pos_setting_purchase, null);
        View purchaseLayout = view.findViewById(R.id.pos_purchase_l);
        // The row is looked up inside pos_purchase_l rather than from the root view.
        purchaseLayout.findViewById(R.id.pos_purchase).setOnClickListener(new ActivityLauncherListener(getActivity(), PurchaseActivity.class, null));

        TextView goodsHintTextView = view.findViewById(R.id.function_hint_category_pos_purchase);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
