/*
 * Shows one image that Glide loads from the intent's string extra, and a tap on the image finishes
 * the activity.
 */
package com.ixsalia.pos;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

/**
 * 商品图片预览 (参数 sImageExtraName: 图片地址或本地文件路径), 点击图片关闭
 */
public class WeChatProductPreview extends ActivityRoot {

    public static final String EXTRA_IMAGE = "sImageExtraName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetNoTitle(R.layout.activity_product_preview);
        ImageView imageView = findViewById(R.id.iv_product_preview);
        // The tap is tracked before the activity finishes.
        imageView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            finish();
        });
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        // A null or empty extra skips loading and leaves the image view as the layout sets it.
        if (!TextUtils.isEmpty(image)) {
            Glide.with(this).load(image).into(imageView);
        }
    }
}
