/*
 * Paged list of SMS notices. The phone number and send date come from the launching intent and go
 * unchanged to every presenter load. The first page replaces the records through setData, and
 * later pages append through addData. A footer row loads the next page and shows only while the
 * presenter reports more. The adapter reads the records list directly, so each change is followed
 * by notifyDataSetChanged.
 */
package com.ixsalia.member.setting.notice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员的短信通知记录：某个手机号在消费当天收到的通知短信（从服务器分页读取，NoticeSmsDetailPresenter），
 * 还有下一页时列表末尾可以加载更多；发送失败的短信可以重发。
 */
public class NoticeSmsDetailActivity extends ActivityRoot implements NoticeSmsDetailView {
    private final List<NoticeSmsDetailEntity> records = new ArrayList<>();
    private NoticeSmsDetailPresenter presenter;
    private RecordAdapter adapter;
    private TextView empty;
    private TextView loadMore;
    private WaitingDialog waitingDialog;
    private String phone;
    private long sendDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_notice_sms_detail);
        setTitleTextViewHideRightView(R.string.report4_notice_sms_title);
        phone = getIntent().getStringExtra("extra_member_phone");
        // Uses the current time when the intent carries no date.
        sendDate = getIntent().getLongExtra("extra_send_date", System.currentTimeMillis());
        empty = findViewById(R.id.notice_sms_empty);
        ListView list = findViewById(R.id.notice_sms_list);
        loadMore = (TextView) LayoutInflater.from(this).inflate(R.layout.item_notice_sms_more, list, false);
        loadMore.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.loadDetailPage(true, phone, sendDate);
        });
        // The footer is added before setAdapter, which ListView on older Android requires.
        list.addFooterView(loadMore);
        adapter = new RecordAdapter();
        list.setAdapter(adapter);
        list.setEmptyView(empty);
        // Hidden until a page reports more records, so the footer cannot be tapped before the
        // presenter exists.
        loadMore.setVisibility(View.GONE);
        // Without a phone number no presenter is created and nothing loads; the page shows only
        // the no-member text.
        if (phone == null || phone.isEmpty()) {
            empty.setText(R.string.report4_notice_sms_no_member);
            return;
        }
        presenter = new NoticeSmsDetailPresenter(this, this);
        presenter.loadDetailPage(false, phone, sendDate);
    }

    @Override
    public void showWaitLoading() {
        // Created once on first use and reused for later loads.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(this);
        }
        waitingDialog.show();
    }

    @Override
    public void hideWaitLoading() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    @Override
    public void setData(List<NoticeSmsDetailEntity> list, String message, boolean hasMore) {
        records.clear();
        records.addAll(list);
        // A null message clears the text instead of leaving the previous one.
        empty.setText(message == null ? "" : message);
        showRecords(hasMore);
    }

    @Override
    public void addData(List<NoticeSmsDetailEntity> list, boolean hasMore) {
        records.addAll(list);
        showRecords(hasMore);
    }

    @Override
    public void onLoadMoreError(String message) {
        ToastUtil.INSTANCE.showToast(this, message);
    }

    private void showRecords(boolean hasMore) {
        loadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** 一条短信：类型、发送时间、状态（失败时带原因和重发按钮）、内容 */
    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public NoticeSmsDetailEntity getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every text and the button visibility are set again for
            // each position.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice_sms_detail, parent, false);
            NoticeSmsDetailEntity record = getItem(position);
            // A status of 1 counts as sent. Any other value shows as failed, with its error
            // description and the resend button.
            boolean sent = record.getSendStatus() == 1;
            ((TextView) view.findViewById(R.id.notice_sms_item_title)).setText(getString(R.string.notice_sms_detail_item,
                    record.getTypeText(), record.getSendDate(), sent ? getString(R.string.report4_sms_sent)
                            : getString(R.string.report4_sms_failed) + " " + record.getErrorDesc()));
            ((TextView) view.findViewById(R.id.notice_sms_item_content)).setText(record.getContent());
            View resend = view.findViewById(R.id.notice_sms_item_resend);
            resend.setVisibility(sent ? View.GONE : View.VISIBLE);
            // The listener is set on each bind, so a recycled row resends its current record and
            // not the one it showed before.
            resend.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                presenter.resendSms(record, (success, message) -> {
                    ToastUtil.INSTANCE.showToast(NoticeSmsDetailActivity.this, message);
                    if (success) {
                        // After a successful resend the first page is reloaded, replacing the list
                        // and dropping any later pages already loaded.
                        presenter.loadDetailPage(false, phone, sendDate);
                    }
                    // The callback is a Kotlin function that returns Unit, so the Java lambda must
                    // return Unit.INSTANCE.
                    return kotlin.Unit.INSTANCE;
                });
            });
            return view;
        }
    }
}
