/*
 * Base dialog for picking a member at checkout. A search keyword is matched with wildcards on both
 * sides through VipDao.queryByCard, and the results fill an adapter whose two text lines come from
 * getTitle and the subclass's getDetail. A card number from CardReaderHelper, which is listened to
 * only between onStart and onStop, runs the same search and selects directly when there is one
 * match. Picking a member tells the optional listener and always dismisses.
 */
package com.ixsalia.member.select;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.pos.VipEntityMapper;
import com.ixsalia.pos.VipSelectListener;
import com.ixsalia.print.cardreader.CardReaderHelper;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 收银时选择会员：按卡号或手机号查本店会员，点一行选中并关闭。
 * 刷卡（读卡器、NFC）读到的卡号直接查询，只查到一个会员时直接选中。
 * 各模式的会员在列表里的显示由子类决定。
 */
public abstract class PosSelectVipDialog extends BaseDialog implements CardReaderHelper.CardReadListener {
    /**
     * Passed to every queryByCard call.
     */
    private static final int PAGE_SIZE = 50;

    private final EditText searchInput;
    private final ListView listView;
    private final TextView emptyView;
    private final TextView rechargePaymentView;
    private final ArrayAdapter<VipEntity> adapter;
    private VipSelectListener listener;

    protected PosSelectVipDialog(Context context) {
        super(context, R.layout.dialog_pos_select_vip);
        searchInput = contentView.findViewById(R.id.select_vip_input);
        listView = contentView.findViewById(R.id.select_vip_list);
        emptyView = contentView.findViewById(R.id.select_vip_empty);
        rechargePaymentView = contentView.findViewById(R.id.select_vip_recharge_payment);
        adapter = new ArrayAdapter<VipEntity>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view shows the entity's toString in text1; both lines are then
                // overwritten.
                View view = super.getView(position, convertView, parent);
                VipEntity vip = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getTitle(vip));
                ((TextView) view.findViewById(android.R.id.text2)).setText(getDetail(vip));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> select(adapter.getItem(position)));
        contentView.findViewById(R.id.select_vip_search).setOnClickListener(v -> search(searchInput.getText().toString()));
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-down half of Enter counts, so one key press runs one search.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search(searchInput.getText().toString());
                return true;
            }
            return false;
        });
        contentView.findViewById(R.id.select_vip_close).setOnClickListener(v -> dismiss());
    }

    public void setOnVipSelectListener(VipSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 打开时按这个卡号查询。
     */
    public void setSearchCard(String card) {
        // Only fills the box; the search itself runs in show when the text is not blank.
        searchInput.setText(card == null ? "" : card);
    }

    public void clearSearchCard() {
        searchInput.setText("");
        adapter.clear();
        // Shows the list, not the empty message, even though it has no rows.
        showList(true);
    }

    /**
     * 读到卡号：查询，只有一个会员时直接选中。
     */
    @Override
    public void onCardRead(String cardNo) {
        searchInput.setText(cardNo);
        List<VipEntity> found = search(cardNo);
        // One fuzzy hit is not enough: a second query with the bare number must also return a row,
        // since the wildcard search can match a card that only contains the number.
        if (found.size() == 1 && hasExactCard(cardNo)) {
            select(found.get(0));
        }
    }

    /**
     * 会员充值默认的支付方式改了，重新显示。
     */
    public void refreshDefaultOnlinePayment() {
        rechargePaymentView.setText(RootApplication.getDbHelper().isMemberRechargeDefaultOnlinePayment()
                ? R.string.select_vip_recharge_online : R.string.select_vip_recharge_cash);
    }

    @Override
    public void show() {
        refreshDefaultOnlinePayment();
        String keyword = searchInput.getText().toString();
        // Re-runs a preset keyword, such as one set by setSearchCard, before the dialog appears.
        if (!TextUtils.isEmpty(keyword.trim())) {
            search(keyword);
        }
        super.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Card reads reach this dialog only while it is started; onStop removes it again.
        CardReaderHelper.getInstance(getContext()).addListener(this);
    }

    @Override
    protected void onStop() {
        CardReaderHelper.getInstance(getContext()).removeListener(this);
        super.onStop();
    }

    /**
     * 列表第一行：会员名，没有名字时为手机号。
     */
    protected String getTitle(VipEntity vip) {
        // Falls back to the phone, and then to blank, so a row title is never null.
        return TextUtils.isEmpty(vip.name) ? (vip.phone == null ? "" : vip.phone) : vip.name;
    }

    /**
     * 列表第二行：这种会员模式要显示的资料。
     */
    protected abstract String getDetail(VipEntity vip);

    private List<VipEntity> search(String keyword) {
        List<VipEntity> found = new ArrayList<>();
        String text = keyword == null ? "" : keyword.trim();
        if (!text.isEmpty()) {
            VipDao vipDao = new VipDao(getContext());
            Cursor cursor = vipDao.queryByCard("%" + text + "%", PAGE_SIZE, 1);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    found.add(VipEntityMapper.fromCursor(cursor));
                }
                cursor.close();
            }
            vipDao.close();
        }
        adapter.clear();
        adapter.addAll(found);
        // A blank keyword clears the list but still shows it; only a non-blank keyword with no
        // match shows the empty message.
        showList(text.isEmpty() || !found.isEmpty());
        return found;
    }

    private boolean hasExactCard(String cardNo) {
        String text = cardNo == null ? "" : cardNo.trim();
        if (text.isEmpty()) {
            return false;
        }
        VipDao vipDao = new VipDao(getContext());
        Cursor cursor = vipDao.queryByCard(text, PAGE_SIZE, 1);
        // True when the bare-number query returns at least one row.
        boolean exact = cursor != null && cursor.moveToNext();
        if (cursor != null) {
            cursor.close();
        }
        vipDao.close();
        return exact;
    }

    private void showList(boolean hasResult) {
        listView.setVisibility(hasResult ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasResult ? View.GONE : View.VISIBLE);
    }

    private void select(VipEntity vip) {
        if (listener != null) {
            listener.onVipSelected(vip);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }
}
