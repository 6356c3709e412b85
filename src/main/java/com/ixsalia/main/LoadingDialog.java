/*
 * Shows a dialog from a fixed layout whose text view reports progress; setPrecent writes the
 * number followed by a percent sign, so 45 shows as "45%".
 */
package com.ixsalia.main;

import android.content.Context;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.BaseDialog;

public class LoadingDialog extends BaseDialog {

    private TextView percentText;

    public LoadingDialog(Context context) {
        super(context, R.layout.pos_x5_load_dialog);
        initViews();
    }

    private void initViews() {
        percentText = (TextView) contentView.findViewById(R.id.tv_show_state);
    }
    public void setPrecent(int precent){
        percentText.setText(precent+"%");
    }

    @Override
    public void show() {
        super.show();
    }
}
