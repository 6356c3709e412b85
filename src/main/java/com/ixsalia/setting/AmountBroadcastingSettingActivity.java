/*
 * Turns the online-payment arrival voice broadcast and an account-voice option on or off, and lets
 * the user preview the voice. Each switch view uses its selected state as its pending value.
 * initAmountBroadcastSwitch loads both values from LQKConfiguration, and ClickEditTextListener
 * toggles them on row taps. Nothing is stored until save runs. beforeCloseActivity compares the
 * selected states with the stored values and offers to save before leaving.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.View;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.voice.PayVoicePlayer;

public class AmountBroadcastingSettingActivity extends ActivityRoot {
    /**
     * Selected state is the unsaved on/off value that isChanged and save read.
     */
    private View mSwitchAmountBroadcast;
    private View mSwitchAccountVoice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_amount_broadcast_setting);
        setTitleTextView(R.string.online_payment_arrival_reminder);
        setTitleTextViewRight(com.ixsalia.db.R.string.save, (v) -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
        initAmountBroadcastSwitch();
        initVoicePreview();
    }

    private void initAmountBroadcastSwitch() {
        View llVoicePreview = findViewById(R.id.ll_voice_preview);

        View mLLAmountBroadcast =findViewById(R.id.ll_amount_broadcast_switch);
        mSwitchAmountBroadcast = mLLAmountBroadcast.findViewById(R.id.switch_amount_broadcast);
        // The stored broadcast flag seeds both the switch and the visibility of the dependent rows
        // below.
        boolean amountBroadcastEnabled = LQKConfiguration.getInstance().isVoiceBroadcastEnabled();
        mSwitchAmountBroadcast.setSelected(amountBroadcastEnabled);
        View llAccountVoiceSwitch = findViewById(R.id.ll_account_voice_switch);
        mSwitchAccountVoice = llAccountVoiceSwitch.findViewById(R.id.ll_account_voice_switch);
        boolean accountVoiceEnabled = LQKConfiguration.getInstance().getAccountVoiceEnabled();
        mSwitchAccountVoice.setSelected(accountVoiceEnabled);
        //默认不显示声音设置
        if (!amountBroadcastEnabled){
            // With broadcast off, the preview and account-voice rows start hidden, and only on
            // this path is the account-voice row given the rounded bottom background.
            llVoicePreview.setVisibility(View.GONE);
            llAccountVoiceSwitch.setVisibility(View.GONE);
            llAccountVoiceSwitch.setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down_click);
        }
        // Tapping the broadcast row toggles its switch. The checked callback shows or hides the
        // dependent rows at once, without saving.
        ClickEditTextListener clickEditTextListener = new ClickEditTextListener(this,mSwitchAmountBroadcast);
        mLLAmountBroadcast.setOnClickListener(clickEditTextListener);
        clickEditTextListener.setOnCheckedListener((buttonView, isChecked) -> {
            if (isChecked){
                llVoicePreview.setVisibility(View.VISIBLE);
                llAccountVoiceSwitch.setVisibility(View.VISIBLE);
            }else {
                llVoicePreview.setVisibility(View.GONE);
                llAccountVoiceSwitch.setVisibility(View.GONE);
            }
        });

        // Tapping the account-voice row toggles its own switch. No visibility depends on it, so
        // its callback does nothing.
        ClickEditTextListener accountVoiceClickListener = new ClickEditTextListener(this,mSwitchAccountVoice);
        llAccountVoiceSwitch.setOnClickListener(accountVoiceClickListener);
        accountVoiceClickListener.setOnCheckedListener((buttonView, isChecked) -> {

        });
    }

    /**
     * Plays a fixed sample amount, "88.88", so the user hears how an arrival is announced before
     * saving.
     */
    private void initVoicePreview() {
        findViewById(R.id.ll_voice_preview).setOnClickListener((v) -> {
            TrackViewHelper.trackViewOnClick(v);
            PayVoicePlayer.getInstance(this).play(true, "88.88");
        });
    }

    /**
     * True when either switch differs from its stored value, which is what triggers the leave
     * prompt.
     */
    private boolean isChanged() {
        return (mSwitchAmountBroadcast.isSelected() != LQKConfiguration.getInstance().isVoiceBroadcastEnabled())
                ||(mSwitchAccountVoice.isSelected() != LQKConfiguration.getInstance().getAccountVoiceEnabled());
    }

    /**
     * Writes both flags and confirms with a toast but leaves the screen open. Afterwards isChanged
     * returns false, so leaving raises no prompt.
     */
    private void save() {
        LQKConfiguration.getInstance().setAmountBroadcastEnabled(mSwitchAmountBroadcast.isSelected());
        LQKConfiguration.getInstance().setAmountBroadcastVoiceEnabled(mSwitchAccountVoice.isSelected());
        ToastUtil.showToast(com.ixsalia.db.R.string.pos_save_success);
    }

    /**
     * With a pending change it shows the dialog and returns true; the dialog's callbacks then call
     * finish themselves. Otherwise it defers to the base implementation.
     */
    @Override
    public boolean beforeCloseActivity() {
        if (isChanged()) {
            ConfirmDialog dialog = new ConfirmDialog(this, 1, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onDiscard() {
                    finish();
                }

                @Override
                public void onSave() {
                    save();
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });

            dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
            dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
            dialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
            dialog.setCancelText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
            dialog.show();
            return true;
        } else {
            return super.beforeCloseActivity();
        }
    }
}
