/*
 * Builds the list once, in onCreate, from the local member table, keeping only members with a card
 * number. Three lists fill in step: cards and states as fields and rows for the adapter. A tapped
 * position therefore picks the same member and state from each list. A tap either shows the
 * returned-card message or hands the member to the card activator.
 */
package com.ixsalia.member.setting;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.member.card.MemberCardHelper;
import com.ixsalia.member.select.VipCardActivator;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员卡设置：本店有卡号的会员及卡的状态（T_BPARTNER.nSpareField1：380001 使用中、380003 锁定、380004 已退卡），
 * 点一张卡向服务器提交激活；已退卡的不能激活
 */
public class VipCardsSettingsActivity extends ActivityRoot {
    private final List<VipEntity> cards = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_vip_cards_settings);
        setTitleTextViewHideRightView(R.string.vip_cards_title);
        List<String> rows = new ArrayList<>();
        VipDao dao = new VipDao(this);
        Cursor cursor = dao.queryByCard("%", Integer.MAX_VALUE, 1);
        try {
            while (cursor.moveToNext()) {
                VipEntity vip = VipDao.toVipEntity(cursor);
                // Members without a card are skipped before anything is added, which keeps the
                // three lists the same length.
                if (TextUtils.isEmpty(vip.card)) {
                    continue;
                }
                int state = cursor.getInt(cursor.getColumnIndex("nSpareField1"));
                // An empty message means the state needs no warning, so the row shows the
                // normal-state label instead.
                String stateText = MemberCardHelper.getErrorMessage(state);
                cards.add(vip);
                states.add(state);
                rows.add(getString(R.string.vip_cards_item, vip.card, vip.name == null ? "" : vip.name,
                        stateText.isEmpty() ? getString(R.string.vip_cards_state_normal) : stateText));
            }
        } finally {
            // Closed in finally, so the cursor and helper are released even if a row fails to
            // read.
            cursor.close();
            dao.close();
        }
        ListView list = findViewById(R.id.vip_cards_list);
        list.setEmptyView(findViewById(R.id.vip_cards_empty));
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_member_list, R.id.member_list_item_text, rows));
        VipCardActivator activator = new VipCardActivator(this);
        list.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            // Uses the state read at load time; the list is not reloaded after an activation.
            if (MemberCardHelper.isCardReturned(states.get(position))) {
                ToastUtil.INSTANCE.showToast(this, MemberCardHelper.getErrorMessage(states.get(position)));
                return;
            }
            activator.submitVipActivate(cards.get(position));
        });
    }
}
