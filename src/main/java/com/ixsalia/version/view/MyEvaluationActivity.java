/*
 * Lists the feedback sent for one version together with the replies, and opens the submit screen
 * with the same "version_id" extra. The list loads in onResume, so it is fetched on first show and
 * again when the user returns from submitting. Each item of the response's "data" array becomes
 * one formatted text row in a plain ArrayAdapter. With no rows, the list's empty view is
 * displayed.
 */
package com.ixsalia.version.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.network.ResponseData;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.version.feedback.Inputfeedback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的意见反馈: 本版本提交过的反馈和客服的回复 (参数 version_id), 可以继续发表反馈
 */
public class MyEvaluationActivity extends ActivityRoot {

    private ListView lvFeedback;
    private TextView tvMessage;
    private String versionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_my_evaluation);
        setTitleTextView(R.string.feedback_mine_title);

        versionId = getIntent().getStringExtra("version_id");
        lvFeedback = findViewById(R.id.lv_feedback);
        tvMessage = findViewById(R.id.tv_feedback_message);
        lvFeedback.setEmptyView(findViewById(R.id.tv_feedback_empty));
        findViewById(R.id.btn_feedback_new).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            Intent intent = new Intent(this, DoEvaluateActivity.class);
            intent.putExtra("version_id", versionId);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        tvMessage.setText(R.string.feedback_loading);
        new Inputfeedback().requestFeedbackList(new Callback<ResponseData>() {
            @Override
            public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                ResponseData body = response.body();
                List<String> rows = new ArrayList<>();
                try {
                    // A missing body becomes an exception carrying the HTTP code, so it takes the
                    // same failure path as malformed JSON.
                    if (body == null) throw new IllegalStateException(String.valueOf(response.code()));
                    JSONArray data = new JSONObject(body.getContent()).optJSONArray("data");
                    // A response without a "data" array gives no rows and a cleared message, so
                    // the empty view shows.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        String reply = item.optString("reply", "");
                        // An empty or missing reply is replaced by the no-reply string.
                        rows.add(getString(R.string.feedback_item, item.optString("time"), item.optString("content"),
                                reply.isEmpty() ? getString(R.string.feedback_no_reply) : reply));
                    }
                    tvMessage.setText("");
                } catch (Exception e) {
                    tvMessage.setText(getString(R.string.feedback_load_failed, String.valueOf(e.getMessage())));
                }
                // The adapter is set on failure too, holding the rows built before the error, so a
                // bad item still leaves the earlier items listed.
                lvFeedback.setAdapter(new ArrayAdapter<>(MyEvaluationActivity.this, android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void onFailure(Call<ResponseData> call, Throwable t) {
                // A transport failure only writes the message and keeps the previous adapter.
                tvMessage.setText(getString(R.string.feedback_load_failed, String.valueOf(t.getMessage())));
            }
        }, versionId);
    }
}
