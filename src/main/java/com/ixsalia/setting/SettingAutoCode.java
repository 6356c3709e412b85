/*
 * Shows and changes the starting number for automatically generated barcodes, as served by
 * BarcodeFetcher. onCreate builds the title bar with a save action, sets up the digit-only input,
 * then loads the current value from the server, with the request on an IO thread and the result on
 * the main thread. save() rejects empty input or values below the loaded value, submits the new
 * value, and closes the screen on success. The shared flag mIsSyncing blocks save while either
 * request is running. Both subscriptions go into one CompositeDisposable, which is disposed in
 * onDestroy.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.product.BarcodeFetcher;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.LoadingDialog;
import com.ixsalia.util.ToastUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SettingAutoCode extends ActivityRoot {
  /**
   * Row container for the setting; mTvLeft is its label and mEdtRight the editable number inside
   * it.
   */
  private View layoutAutoCode;
  private EditText mEdtRight;
  private TextView mTvLeft;
  private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
  /**
   * Last value loaded from or saved to the server; save() uses it as the lower bound for new
   * input.
   */
  private long mAutoCode;

  private void initView() {
    layoutAutoCode = findViewById(R.id.layout_auto_code);
    mTvLeft = (TextView)findViewById(com.ixsalia.db.R.id.item_layout_tv_left);
    mEdtRight = (EditText)findViewById(com.ixsalia.db.R.id.item_layout_et_right);

    mTvLeft.setText(R.string.pos_auto_code_begin);
    layoutAutoCode.setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);

    // Accepts only ASCII digits and reports a number input type, so signs, decimal points and
    // spaces cannot be typed.
    mEdtRight.setKeyListener(new DigitsKeyListener() {
      @Override
      protected char[] getAcceptedChars() {
        return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',};
      }

      @Override
      public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
      }
    });
    // Caps input at 13 digits (at most 9999999999999), which stays far inside the range of a long.
    mEdtRight.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
    mEdtRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Hides the soft keyboard as soon as the field loses focus.
        if (!hasFocus) {
          ToastUtil.hideSoftInput(SettingAutoCode.this, mEdtRight);
        }
      }
    });
  }

  private void loadAutoCodeFromServer() {
    // Set before the request starts, so save() ignores taps until a response or an error arrives.
    mIsSyncing = true;
    LoadingDialog.show(this);

    mCompositeDisposable.add(BarcodeFetcher.viewBarcode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(barCodeResult -> {
              LoadingDialog.dismiss(this);
              mIsSyncing = false;
              // Taken before the success check, so a failed result still sets mAutoCode and the
              // field from getValue().
              mAutoCode = barCodeResult.getValue();
              mEdtRight.setText(String.valueOf(mAutoCode));
              if (!barCodeResult.isSuccess()) {
                // An empty server message falls back to the generic network-failure text.
                ToastUtil.showToast(TextUtils.isEmpty(barCodeResult.getMessage()) ?
                    getString(R.string.sync_fail_by_net_error) :
                    barCodeResult.getMessage());
              }
            }, throwable -> {
              // On error mAutoCode keeps its previous value; on the first load that is 0, so any
              // non-empty input passes the lower-bound check.
              LoadingDialog.dismiss(this);
              mIsSyncing = false;
              ToastUtil.showToast(TextUtils.isEmpty(throwable.getMessage()) ?
                  getString(R.string.sync_fail_by_net_error) :
                  throwable.getMessage());
            }));
  }

  /**
   * True while a request is in flight; it is only read and written on the main thread.
   */
  private boolean mIsSyncing;
  private void save() {
    // Ignores taps while a request is running, so no overlapping request or second loading dialog
    // starts.
    if (mIsSyncing) {
      return;
    }
    String saveCodeStr = mEdtRight.getText().toString();
    long saveCode = ToastUtil.parseLong(saveCodeStr);
    if (TextUtils.isEmpty(saveCodeStr)) {
      ToastUtil.showToastRes(R.string.pos_auto_code_not_empty);
      return;
    }
    // Equal values are allowed: if 1000 was loaded, input 999 shows a toast with 1000 and stops,
    // while 1000 is submitted.
    if (saveCode < mAutoCode) {
      ToastUtil.showToast(String.format(getString(R.string.pos_auto_code_not_less_now), mAutoCode));
      return;
    }

    mIsSyncing = true;
    LoadingDialog.show(this);

    mCompositeDisposable.add(BarcodeFetcher.fetchBarcodeFrom(saveCode)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(barCodeResult -> {
        LoadingDialog.dismiss(this);
        mIsSyncing = false;
        if (barCodeResult.isSuccess()) {
          // Records the accepted value before closing the screen.
          mAutoCode = saveCode;
          finish();
        } else {
          // An empty server message falls back to the generic save-failed text.
          ToastUtil.showToast(TextUtils.isEmpty(barCodeResult.getMessage()) ?
              getString(com.ixsalia.db.R.string.save_settings_failed) :
              barCodeResult.getMessage());
        }
      }, throwable -> {
        LoadingDialog.dismiss(this);
        mIsSyncing = false;
        ToastUtil.showToast(TextUtils.isEmpty(throwable.getMessage()) ?
            getString(com.ixsalia.db.R.string.save_settings_failed) :
            throwable.getMessage());
      }));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentViewSetCustomTitle(R.layout.activity_setting_auto_code);
    setTitleTextView(R.string.pos_setting_auto_code);
    setTitleTextViewRight(com.ixsalia.db.R.string.save, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        save();
      }
    });

    // Must run before loadAutoCodeFromServer, because its callback writes into mEdtRight.
    initView();

    loadAutoCodeFromServer();
  }

  @Override
  protected void onDestroy() {
    // Cancels pending requests so their callbacks never touch views or dialogs of a destroyed
    // activity.
    mCompositeDisposable.dispose();
    super.onDestroy();
  }
}
