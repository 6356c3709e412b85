/*
 * Dialog that adds a member to the local member table from three input rows: name, phone and card
 * number. Each row reports its validity to handleRowChanged, which keeps the set of invalid rows
 * and enables the confirm button only while that set is empty. Confirm writes one row through
 * VipDao with the shop's default member rank, then dismisses and passes the new id to the
 * listener.
 */
package com.ixsalia.member.create;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.view.RowLayoutView;
import com.ixsalia.util.common.ToastUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 新增会员：姓名、手机号（必填）、会员卡号；有无效的行时不能保存。保存为本店默认等级的会员
 */
public class VipCreateDialog extends BaseDialog {

    public interface OnVipCreatedListener {
        void onVipCreated(long vipId);
    }

    private final RowLayoutView nameRow;
    private final RowLayoutView phoneRow;
    private final RowLayoutView cardRow;
    private final TextView confirmButton;
    /**
     * Starts empty, so confirm stays enabled until some row first reports itself invalid.
     */
    private final Set<RowLayoutView> invalidRows = new HashSet<>();
    private final OnVipCreatedListener listener;

    public VipCreateDialog(Context context, OnVipCreatedListener listener) {
        super(context, R.layout.dialog_vip_create);
        this.listener = listener;
        initView();
        ViewGroup rows = contentView.findViewById(R.id.vip_create_rows);
        nameRow = new RowLayoutView(context, context.getString(R.string.vip_create_name), false, 0);
        phoneRow = new RowLayoutView(context, context.getString(R.string.vip_create_phone), true, InputType.TYPE_CLASS_PHONE);
        cardRow = new RowLayoutView(context, context.getString(R.string.vip_create_card), false, InputType.TYPE_CLASS_NUMBER);
        confirmButton = contentView.findViewById(R.id.vip_create_confirm);
        for (RowLayoutView row : new RowLayoutView[]{nameRow, phoneRow, cardRow}) {
            rows.addView(row);
            // Every row gets its own callback object, all bound to this dialog.
            row.setOnRowChangeListener(new DialogRowCallback(this));
        }
        contentView.findViewById(R.id.vip_create_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
        confirmButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
    }

    /**
     * 行的内容改变：记下无效的行，全部有效时才能保存
     */
    void handleRowChanged(RowLayoutView view, boolean isValidRow) {
        if (isValidRow) {
            invalidRows.remove(view);
        } else {
            invalidRows.add(view);
        }
        // A row that turns valid again is removed from the set, so the button re-enables once the
        // last invalid row is fixed.
        confirmButton.setEnabled(invalidRows.isEmpty());
    }

    private void save() {
        // Repeats the button rule in case save is reached while a row is still invalid.
        if (!invalidRows.isEmpty()) {
            return;
        }
        // The current time in milliseconds serves as both the primary key and nDateTime, so the
        // two values are always equal.
        long id = System.currentTimeMillis();
        VipDao dao = new VipDao(getContext());
        dao.putValue("_id", String.valueOf(id));
        dao.putValue("nShopID", dao.getShopId());
        dao.putValue("nUserID", dao.getUserId());
        dao.putValue("sName", nameRow.getText());
        dao.putValue("sContactMobilePhone", phoneRow.getText());
        dao.putValue("sNumber", cardRow.getText());
        dao.putValue("nRankID", String.valueOf(new IxsaliaPreferenceManager(getContext()).getDefaultMemberRankId()));
        dao.putValue("nDateTime", String.valueOf(id));
        boolean saved = dao.save();
        // Closed before the result is checked, so the DAO is released on both the failure and the
        // success path.
        dao.close();
        if (!saved) {
            ToastUtil.INSTANCE.showToast(getContext(), R.string.save_settings_failed);
            return;
        }
        ToastUtil.INSTANCE.showToast(getContext(), R.string.pos_save_success);
        dismiss();
        // Runs only after a successful save, after the dialog has been dismissed.
        listener.onVipCreated(id);
    }
}
