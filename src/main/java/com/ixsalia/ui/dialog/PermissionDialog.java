/*
 * Two-button confirm dialog whose positive button opens the system wireless settings. The cancel
 * and neutral actions do nothing. The title, message and button text come from string resources.
 */
package com.ixsalia.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ixsalia.infrastructure.R;

/**
 * 需要联网才能继续时的提示，确认按钮打开系统的无线网络设置。
 */
public class PermissionDialog extends ConfirmDialog {

    public PermissionDialog(final Context context) {
        super(context, TYPE_TWO_BUTTONS, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Starting an Activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no screen handles the wireless settings action, falls back to the general
                    // settings screen with the same flags; a second failure is not caught.
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS)
                            .addFlags(intent.getFlags()));
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onNeutral() {
            }
        });
        setTitle(context.getString(R.string.ui_dialog_title_tip));
        setMessage(context.getString(R.string.ui_permission_dialog_message));
        setPositiveText(context.getString(R.string.ui_permission_dialog_settings));
    }
}
