/*
 * Sends on-screen keypad presses into a fixed set of EditTexts. Each press plays the tone if a
 * SoundPlayer was given, picks the focused field (or else the first one) and edits its text at the
 * current selection.
 */
package com.ixsalia.ui.keybord;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;

import com.ixsalia.util.SoundPlayer;

/**
 * 把屏幕数字键盘接到一组输入框：按键写入当前获得焦点的输入框（都没有焦点时写入第一个），
 * 每次按键播放按键音。
 */
public class KeyBoardHelper implements KeyBoardLinearlayout.OnKeyClickListener {
    private final Activity activity;
    private final EditText[] editTexts;
    private final SoundPlayer sound;

    public KeyBoardHelper(Activity activity, EditText[] editTexts, KeyBoardLinearlayout keyBoard, SoundPlayer sound) {
        this.activity = activity;
        this.editTexts = editTexts;
        this.sound = sound;
        keyBoard.setOnKeyClickListener(this);
    }

    @Override
    public void onKeyClick(String key) {
        if (sound != null) {
            sound.playKeyTone();
        }
        EditText target = currentTarget();
        if (target == null) {
            return;
        }
        Editable text = target.getText();
        // The selection ends can be reversed, or -1 when unset, so they are put in order and
        // clamped to 0. For example, start 5 and end 2 give the range 2..5.
        int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
        int end = Math.max(0, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
        if (KeyBoardLinearlayout.KEY_CLEAR.equals(key)) {
            text.clear();
        } else if (KeyBoardLinearlayout.KEY_DELETE.equals(key)) {
            // Delete removes the selected range, or else one character before the cursor; at
            // position 0 it does nothing.
            if (start != end) {
                text.delete(start, end);
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else {
            // Any other key replaces the selection with its text, or inserts it at the cursor when
            // nothing is selected.
            text.replace(start, end, key);
        }
    }

    private EditText currentTarget() {
        android.view.View focused = activity.getCurrentFocus();
        for (EditText editText : editTexts) {
            if (editText == focused) {
                return editText;
            }
        }
        return editTexts.length > 0 ? editTexts[0] : null;
    }
}
