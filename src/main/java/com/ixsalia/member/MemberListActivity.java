/*
 * Lists the shop's members from VipDao in a ListView, refreshed by search and after a new member
 * is created. Tapping a row calls setupView, which stores the member in shown and fills the detail
 * panel; the bill button opens MemberBillActivity for shown. Each search hides the detail panel
 * again.
 */
package com.ixsalia.member;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.member.bill.MemberBillActivity;
import com.ixsalia.member.create.VipCreateDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员查询：本店会员（会员表），按姓名或手机号查找；点一个会员在右边显示其资料，可查看会员账单；右上角新增会员
 */
public class MemberListActivity extends ActivityRoot implements VipView {
    /**
     * The adapter was built on this same list, so search edits it in place and then calls
     * notifyDataSetChanged.
     */
    private final List<VipEntity> members = new ArrayList<>();
    private ArrayAdapter<VipEntity> adapter;
    private EditText searchInput;
    private VipEntity shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_member_list);
        setTitleTextViewRight(getString(R.string.vip_create_title), v -> {
            TrackViewHelper.trackViewOnClick(v);
            // After a member is created, the search box is cleared and the list reloaded so the
            // new member shows up.
            new VipCreateDialog(this, id -> {
                searchInput.setText("");
                search();
            }).show();
        });
        setTitleTextView(R.string.member_list_title);
        searchInput = findViewById(R.id.member_list_search_input);
        ListView list = findViewById(R.id.member_list_view);
        list.setEmptyView(findViewById(R.id.member_list_empty));
        adapter = new ArrayAdapter<VipEntity>(this, R.layout.item_member_list, R.id.member_list_item_text, members) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Null fields print as empty text, and trim drops spaces left at the edges when
                // the first or last field is empty.
                VipEntity vip = getItem(position);
                ((TextView) view.findViewById(R.id.member_list_item_text)).setText(getString(R.string.member_list_item,
                        vip.name == null ? "" : vip.name, vip.phone == null ? "" : vip.phone, vip.levelName == null ? "" : vip.levelName).trim());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            // Rows map to members by position because the adapter shows this list in order.
            setupView(members.get(position));
        });
        findViewById(R.id.member_list_search).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            search();
        });
        findViewById(R.id.member_detail_bill).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            MemberBillActivity.start(this, String.valueOf(shown.ID));
        });
        search();
    }

    /** 按输入的姓名或手机号（部分）查找，没有输入时列出全部会员 */
    private void search() {
        members.clear();
        VipDao dao = new VipDao(this);
        // The trimmed input is wrapped in percent signs, so "138" becomes "%138%".
        Cursor cursor = dao.queryByNameOrPhone("%" + searchInput.getText().toString().trim() + "%");
        try {
            while (cursor.moveToNext()) {
                VipEntity vip = VipDao.toVipEntity(cursor);
                // The level name comes from the sRankName column of the same row.
                vip.levelName = cursor.getString(cursor.getColumnIndex("sRankName"));
                members.add(vip);
            }
        } finally {
            // The cursor and the DAO are closed even if reading a row throws.
            cursor.close();
            dao.close();
        }
        adapter.notifyDataSetChanged();
        // The detail panel is hidden because the member it shows may no longer be in the results.
        findViewById(R.id.member_detail).setVisibility(View.GONE);
    }

    @Override
    public void setupView(VipEntity vip) {
        shown = vip;
        findViewById(R.id.member_detail).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.member_detail_text)).setText(getString(R.string.member_detail,
                vip.name == null ? "" : vip.name, vip.phone == null ? "" : vip.phone, vip.card == null ? "" : vip.card,
                vip.levelName == null ? "" : vip.levelName, ToastUtil.formatAmount(vip.balance), vip.point));
    }
}
