package com.ixsalia.member.setting.notice;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 会员的短信通知记录：某个手机号在消费当天收到的通知短信（从服务器读取）。
 * <p>
 * 接口 api/sms/notice-records，参数 phone、date（毫秒）；data 为 {"records":[{"content","send_time","status"}]}，
 * status 为 1 表示发送成功。
 */
public class NoticeSmsDetailActivity extends ActivityRoot {
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_notice_sms_detail);
        setTitleTextViewHideRightView(R.string.report4_notice_sms_title);
        String phone = getIntent().getStringExtra("extra_member_phone");
        long sendDate = getIntent().getLongExtra("extra_send_date", System.currentTimeMillis());
        TextView empty = findViewById(R.id.notice_sms_empty);
        ListView list = findViewById(R.id.notice_sms_list);
        list.setEmptyView(empty);
        if (phone == null || phone.isEmpty()) {
            empty.setText(R.string.report4_notice_sms_no_member);
            return;
        }
        empty.setText(R.string.report4_loading);
        disposables.add(Observable.fromCallable(() -> loadRecords(phone, sendDate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(records -> {
                    empty.setText(R.string.report4_notice_sms_empty);
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, records));
                }, e -> empty.setText(R.string.report4_network_error)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    private List<String> loadRecords(String phone, long sendDate) throws Exception {
        JSONObject request = new JSONObject();
        request.put("shop_id", RootApplication.getDbHelper().getShopId());
        request.put("username", RootApplication.getDbHelper().getUserName());
        request.put("password", RootApplication.getDbHelper().getPassword());
        request.put("version", "1");
        request.put("phone", phone);
        request.put("date", sendDate);
        NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(request.toString(),
                AppPaths.instance.getNetworkBaseUrl() + "api/sms/notice-records");
        if (!response.getResponse().isSuccess()) {
            throw new IllegalStateException(response.getResponse().getMessage());
        }
        JSONArray array = new JSONObject(response.getData()).optJSONArray("records");
        List<String> records = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String status = getString(item.optInt("status") == 1 ? R.string.report4_sms_sent : R.string.report4_sms_failed);
            records.add(format.format(new Date(item.optLong("send_time"))) + "  " + status + "\n" + item.optString("content"));
        }
        return records;
    }
}
