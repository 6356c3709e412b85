/*
 * Edits two bill-number settings: a terminal number stored through TerminalNoUtil and a mode flag
 * stored in LQKConfiguration. onCreate loads both values into the views and keeps copies in
 * lastTerminalNo and lastModeCode. The current mode index sits in the mode text view's tag, and
 * isChange and save read it from there. save writes only the values that differ and then finishes.
 * beforeCloseActivity asks whether to save first whenever isChange reports an edit.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;

public class SettingBillNumber extends ActivityRoot {
    TextView modeTextView;
    EditText terminalNoTextView;
    /**
     * Values as loaded in onCreate; they are the baseline for isChange and save.
     */
    String lastTerminalNo;
    int lastModeCode;
    SingleChoiceDialog billNumberModeDialog;

    private boolean isChange() {
        // Input is trimmed, so trailing spaces alone do not count as a change; a null stored
        // number was turned into "" in onCreate.
        if (!terminalNoTextView.getText().toString().trim().equals(lastTerminalNo)) {
            return true;
        }
        // The tag holds an Integer set in onCreate and is unboxed for comparison with the saved
        // int.
        if (((Integer) modeTextView.getTag()) != lastModeCode) {
            return true;
        }
        return false;
    }

    private void save() {
        String terminalNo = terminalNoTextView.getText().toString().trim();
        if (!terminalNo.equals(lastTerminalNo)) {
            // Only changed values are written, so saving with no edits just closes the screen.
            TerminalNoUtil.saveTerminalNo(terminalNo);
        }
        int modeCode = ((Integer) modeTextView.getTag()).intValue();
        if (modeCode != lastModeCode) {
            // Index 1 means enabled and 0 disabled, matching both onCreate's mapping and the order
            // of the mode string array.
            LQKConfiguration.getInstance().setBillNumberModeEnabled(modeCode==1);
            // Called only when the mode index really changed, after the new flag is stored.
            TerminalNoUtil.onBillNumberModeChanged();
        }
        finish();
    }

    @Override
    public boolean beforeCloseActivity() {
        // Returns true when a dialog has been shown; that dialog then ends the screen by
        // discarding (cancel finishes) or by saving (save finishes). It returns false when there
        // is nothing to ask.
        if (isChange()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(SettingBillNumber.this,
                    1,
                    new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onCancelClick() {
                            finish();
                        }

                        @Override
                        public void onConfirmClick() {
                            save();
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
            confirmDialog.setTitleText(getString(R.string.pos_quit_save_hint_dialog_title));
            confirmDialog.setMessageText(getString(R.string.pos_quit_save_hint_dialog_msg));
            confirmDialog.setConfirmText(getString(R.string.pos_quit_save_hint_dialog_sure));
            confirmDialog.setCancelText(getString(R.string.pos_quit_save_hint_dialog_cancel));
            confirmDialog.show();
            return true;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewSetCustomTitle(com.ixsalia.rhodolite.R.layout.pos_setting_bill_number);

        setTitleTextView(R.string.pos_bill_number_setting);
        setTitleTextViewRight(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                save();
            }
        });

        View modeLayout = findViewById(com.ixsalia.rhodolite.R.id.mode_l);
        modeTextView = (TextView) modeLayout.findViewById(com.ixsalia.rhodolite.R.id.mode_value);
        lastModeCode = LQKConfiguration.getInstance().isBillNumberModeEnabled() ? 1 : 0;
        // lastModeCode indexes the mode array: 0 selects the first entry and 1 the second.
        modeTextView.setText(getResources().getStringArray(R.array.pos_bill_number_setting_mode)[lastModeCode]);
        modeTextView.setTag(lastModeCode);
        // The layout's tag carries the text view, so the click handler can reach it through
        // v.getTag().
        modeLayout.setTag(modeTextView);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Created once on first click with its selection from the current configuration;
                // later clicks reuse the same dialog.
                if (billNumberModeDialog == null) {
                    billNumberModeDialog = new SingleChoiceDialog(getActivity(), R.array.pos_bill_number_setting_mode, null);
                    billNumberModeDialog.bindTextView((TextView) v.getTag(), LQKConfiguration.getInstance().isBillNumberModeEnabled() ? 1 : 0);
                }
                billNumberModeDialog.show();
            }
        });

        terminalNoTextView = (EditText) findViewById(com.ixsalia.rhodolite.R.id.terminal_no_l)
                .findViewById(com.ixsalia.rhodolite.R.id.terminal_no);
        String terminalNo = TerminalNoUtil.getTerminalNo();
        // Null becomes "" so the equals comparisons in isChange and save always have a string.
        if (terminalNo == null) {
            terminalNo = "";
        }
        terminalNoTextView.setText(terminalNo);
        lastTerminalNo = terminalNo;
    }
}
