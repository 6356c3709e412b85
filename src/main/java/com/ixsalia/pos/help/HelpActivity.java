/*
 * Shows a help-center button and a list of news items published by the server, and each one opens
 * in HelpWebViewActivity. onCreate wires the views and starts load. load fetches the list on an io
 * thread, parses the data array and hands the items to the main thread. The same list backs both
 * the adapter rows and the click lookup, so positions match. Disposables are cleared in onDestroy
 * so that a late response does not touch a finished activity.
 */
package com.ixsalia.pos.help;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.webview.SimpleWebViewActivity;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 帮助与消息: 帮助中心入口和服务器发布的消息 (公告、活动) 列表, 点击在网页中打开
 * <p>
 * 消息列表: 表单 POST {@link ApiUrls#getNewsListUrl()} (公共参数), 返回 {"result": true,
 * "data": [{"id", "title", "time", "url"}]}。
 */
public class HelpActivity extends ActivityRoot {

    private ListView lvNews;
    private TextView tvMessage;
    /**
     * Kept in the same order as the adapter rows, so a clicked position indexes the matching item.
     */
    private final List<JSONObject> news = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_help);
        setTitleTextView(R.string.help_title);

        lvNews = findViewById(R.id.lv_help_news);
        tvMessage = findViewById(R.id.tv_help_message);
        lvNews.setEmptyView(findViewById(R.id.tv_help_empty));
        findViewById(R.id.btn_help_center).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            open(ApiUrls.getHelpPageUrl(), getString(R.string.help_center));
        });
        lvNews.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = news.get(position);
            // optString avoids an exception when url or title is missing from an item.
            open(item.optString("url"), item.optString("title"));
        });
        load();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops the subscribe callbacks from touching views after
        // the activity is gone.
        disposables.dispose();
        super.onDestroy();
    }

    private void load() {
        tvMessage.setText(R.string.feedback_loading);
        disposables.add(Observable.fromCallable(() -> {
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.send(requester.buildParams(new HashMap<>()), ApiUrls.getNewsListUrl(), 1);
            if (!response.isSuccess()) {
                // A failed response becomes an error, so the subscriber's error branch shows its
                // message instead of an empty list.
                throw new IllegalStateException(response.getMessage());
            }
            JSONArray data = new JSONObject(response.getBody()).optJSONArray("data");
            List<JSONObject> items = new ArrayList<>();
            // A data field that is missing or is not an array gives an empty list, and the
            // ListView then shows its empty view.
            for (int i = 0; data != null && i < data.length(); i++) {
                items.add(data.getJSONObject(i));
            }
            return items;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    tvMessage.setText("");
                    // The list is replaced, not appended to, so news stays aligned with the rows
                    // built below.
                    news.clear();
                    news.addAll(items);
                    List<String> rows = new ArrayList<>();
                    for (JSONObject item : items) {
                        rows.add(getString(R.string.help_news_item, item.optString("time"), item.optString("title")));
                    }
                    lvNews.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                }, e -> tvMessage.setText(getString(R.string.feedback_load_failed, String.valueOf(e.getMessage())))));
    }

    private void open(String url, String title) {
        Intent intent = new Intent(this, HelpWebViewActivity.class);
        intent.putExtra(SimpleWebViewActivity.EXTRA_URL, url);
        intent.putExtra(SimpleWebViewActivity.EXTRA_TITLE, title);
        startActivity(intent);
    }
}
