/*
 * Shows the takeout introduction. When the user taps the check button, it asks the server on an IO
 * thread whether the weshop is enabled or a takeout platform is bound. Either one opens the
 * takeout main screen and closes this page; otherwise the result text says it is not opened yet.
 * The subscription is kept in disposables, which onDestroy disposes, so a result arriving after
 * the page closes is not delivered.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.takeaway.ConcretePosMainTakeOut;
import com.ixsalia.takeaway.TakeawayAccountHelper;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 外卖功能介绍 (还没有开通微店、没有绑定外卖平台时显示)
 * <p>
 * 在手机或电脑上开通后, 点"我已开通"重新查询开通状态, 已开通则进入外卖页面。
 */
public class TakeOutGuideActivity extends ActivityRoot {

    private TextView tvResult;
    private Button btnCheck;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_take_out_guide);
        setTitleTextView(R.string.takeaway_guide_title);

        tvResult = findViewById(R.id.tv_takeout_guide_result);
        btnCheck = findViewById(R.id.btn_takeout_guide_check);
        btnCheck.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            check();
        });
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void check() {
        // The button stays disabled until a result or an error arrives, so only one check runs at
        // a time.
        btnCheck.setEnabled(false);
        tvResult.setText(R.string.feedback_loading);
        disposables.add(Observable.fromCallable(() -> {
            boolean weshopEnabled = WeshopSettingsManager.getInstance(this).refresh().isWeshopEnabled();
            // Not reached when the weshop refresh throws; the error handler then shows the failure
            // instead.
            boolean bound = TakeawayAccountHelper.refresh(this) != null;
            return weshopEnabled || bound;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(opened -> {
                    btnCheck.setEnabled(true);
                    if (opened) {
                        startActivity(new Intent(this, ConcretePosMainTakeOut.class));
                        finish();
                    } else {
                        tvResult.setText(R.string.takeaway_guide_not_opened);
                    }
                }, e -> {
                    btnCheck.setEnabled(true);
                    // String.valueOf shows "null" when the exception has no message.
                    tvResult.setText(getString(R.string.takeaway_load_failed, String.valueOf(e.getMessage())));
                }));
    }
}
