/*
 * Settings screen with one checkbox that turns online network mode on, backed by
 * LQKConfiguration.getNetworkMode(), where 1 means online. Checking the box opens a confirm
 * dialog. Confirming with a network connection stores mode 1, flags the config for upload and runs
 * a background server check. On success it opens the Sync screen and finishes; on failure it
 * stores mode 0 and unchecks the box. While the stored mode is 1, unchecking is undone and an
 * offline-mode notice is shown instead, so this screen never switches online mode off. onCreate
 * must request the custom title before NetworkModeContent.create sets the content view.
 */
package com.ixsalia.pos.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;

public class NetworkModeActivity extends ActivityRoot {

    TitleBar titleBar;
    NetworkModeContent content;
    ConfirmDialog openOnlineModeDialog;
    ConfirmDialog openOfflineModeDialog;
    private WaitingDialog mWaitingDialog;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before NetworkModeContent.create, which calls setContentView.
        super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        content = NetworkModeContent.create(this);
        titleBar = TitleBar.create(this);

        initView();
        setListeners();
    }

    public void initView() {
        mWaitingDialog = new WaitingDialog(getActivity());
        // Not cancelable, so the waiting dialog stays up until the server check finishes and
        // onPostExecute dismisses it.
        mWaitingDialog.setCancelable(false);
        titleBar.titleText.setText(getString(R.string.pos_network_mode));
        titleBar.rightButton.setVisibility(View.GONE);
        content.networkModeLayout.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);
        content.networkModeLayout.label.getView().setText(R.string.online_mode_title);
        // The box starts checked only when the stored mode is 1.
        content.networkModeLayout.checkBox.getView().setChecked(LQKConfiguration.getInstance().getNetworkMode() == 1);

        openOnlineModeDialog = new ConfirmDialog(getActivity(), 1, null);
        openOnlineModeDialog.setCancelText(getString(R.string.cancelButton));
        openOnlineModeDialog.setConfirmText(getString(R.string.confirm_to_open));
        openOnlineModeDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        openOnlineModeDialog.setMessageText(getString(R.string.open_online_mode_warning));
        openOnlineModeDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Without a connection the box is unchecked again. The stored mode is not 1 at
                // this point, so the listener does not show the offline notice.
                if (NetworkUtil.isNetworkConnected(NetworkModeActivity.this)) {
                    uploadConfigData();
                } else {
                    content.networkModeLayout.checkBox.getView().setChecked(false);
                    ToastUtil.showToast(getString(com.ixsalia.db.R.string.open_fail_to_check_network));
                }
            }

            @Override
            public void onCancel() {
                // Cancelling reverts the box; with the stored mode not 1, the listener takes no
                // further action.
                content.networkModeLayout.checkBox.getView().setChecked(false);
            }

            @Override
            public void onDismiss() {
            }
        });

        // Only an acknowledge button text is set; this dialog has no callback and changes nothing.
        openOfflineModeDialog = new ConfirmDialog(getActivity(), 3, null);

        openOfflineModeDialog.setButtonText(getString(com.ixsalia.vip.R.string.button_got_it));
        openOfflineModeDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        openOfflineModeDialog.setMessageText(getString(R.string.open_offline_mode_warning));
    }

    public void setListeners() {
        // Tapping anywhere on the row forwards to the checkbox, which toggles it and fires the
        // listener below.
        content.networkModeLayout.getView().setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            content.networkModeLayout.checkBox.getView().performClick();
        });
        content.networkModeLayout.checkBox.getView().setOnCheckedChangeListener((compoundButton, check) -> {
            TrackViewHelper.trackViewOnCheckedChanged(compoundButton, check);
            if (compoundButton.isChecked()) {
                openOnlineModeDialog.show();
            } else if (LQKConfiguration.getInstance().getNetworkMode() == 1) {
                // Unchecking is undone at once while the stored mode is online. CompoundButton does
                // not call the listener again for a setChecked made from inside it, so only the
                // offline notice appears.
                content.networkModeLayout.checkBox.getView().setChecked(true);
                openOfflineModeDialog.show();
            }
        });
    }

    private void uploadConfigData() {
        // Mode 1 and the upload flag are stored before the server check. onPostExecute then keeps
        // mode 1 on success or resets it to 0 on failure.
        LQKConfiguration.getInstance().setNetworkMode(1);
        LQKConfiguration.getInstance().setNeedUploadConfig(true);
        new NetworkCheckTask().execute();
    }

    /**
     * Takes no parameters and yields the server check result as a Boolean.
     */
    private class NetworkCheckTask extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, between showing and dismissing the waiting dialog.
            return ToastUtil.checkServerConnection();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWaitingDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mWaitingDialog.dismiss();
            super.onPostExecute(aBoolean);
            // On success the box stays checked; setChecked(true) on a box that is already checked
            // does not fire the listener.
            if (aBoolean) {
                content.networkModeLayout.checkBox.getView().setChecked(true);
                LQKConfiguration.getInstance().setNetworkMode(1);
                ToastUtil.showToast(com.ixsalia.db.R.string.open_success_to_sync);

                Intent intent = new Intent(NetworkModeActivity.this, Sync.class);
                NetworkModeActivity.this.startActivity(intent);
                finish();
            } else {
                // The mode is reset before unchecking. With mode still 1, the listener would
                // re-check the box and show the offline notice.
                LQKConfiguration.getInstance().setNetworkMode(0);
                content.networkModeLayout.checkBox.getView().setChecked(false);
                ToastUtil.showToast(getString(com.ixsalia.db.R.string.open_fail_to_check_network));
            }
        }
    }

    /**
     * Wraps the activity's content view; networkModeLayout is the one checkable row on this
     * screen.
     */
    public static class NetworkModeContent extends ViewContainer<ViewGroup> {
        public CheckContainer networkModeLayout;

        public NetworkModeContent(int id, View view) {
            super(id);
            networkModeLayout = new CheckContainer(R.id.layoutNetworkMode);
        }

        /**
         * Inflates the layout and makes it the activity's content, then binds this container under
         * android.R.id.content so networkModeLayout finds its views in it.
         */
        public static NetworkModeContent create(Activity activity) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View view = layoutInflater.inflate(R.layout.activity_network_mode, null);
            activity.setContentView(view);
            NetworkModeContent content = new NetworkModeContent(android.R.id.content, view);
            content.bindView(view);
            return content;
        }
    }
}
