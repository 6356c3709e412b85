/*
 * Screen for sending feedback about one version, whose id comes from the "version_id" intent
 * extra. Submit trims both fields and refuses empty content locally. It then posts through
 * Inputfeedback and disables the button until a callback runs. The submission succeeds only when
 * the body parses as JSON with "result" true; success shows a toast and closes the screen. Any
 * other outcome writes a failure line with a reason into the result text.
 */
package com.ixsalia.version.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.network.ResponseData;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.version.feedback.Inputfeedback;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 发表意见反馈 (参数 version_id: 反馈针对的版本)
 */
public class DoEvaluateActivity extends ActivityRoot {

    private EditText etContent;
    private EditText etContact;
    private Button btnSubmit;
    private TextView tvResult;
    private String versionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_do_evaluate);
        setTitleTextView(R.string.feedback_title);

        // getStringExtra gives null when the caller passed no version, and that value is sent as
        // is.
        versionId = getIntent().getStringExtra("version_id");
        etContent = findViewById(R.id.et_feedback_content);
        etContact = findViewById(R.id.et_feedback_contact);
        btnSubmit = findViewById(R.id.btn_feedback_submit);
        tvResult = findViewById(R.id.tv_feedback_result);
        btnSubmit.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            submit();
        });
    }

    private void submit() {
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            tvResult.setText(R.string.feedback_content_empty);
            return;
        }
        // Disabling the button keeps repeated taps from sending the same feedback twice while the
        // request is pending; both callbacks enable it again.
        btnSubmit.setEnabled(false);
        tvResult.setText(R.string.feedback_submitting);
        new Inputfeedback().submitFeedback(new Callback<ResponseData>() {
            @Override
            public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                btnSubmit.setEnabled(true);
                ResponseData body = response.body();
                boolean success = false;
                String message = "";
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body.getContent());
                        success = json.optBoolean("result", false);
                        message = json.optString("message", "");
                    } catch (Exception e) {
                        // Content that is not JSON is shown raw as the reason.
                        message = body.getContent();
                    }
                } else {
                    // Retrofit gives no body for an unsuccessful HTTP reply, so the status code,
                    // such as 500, becomes the reason.
                    message = String.valueOf(response.code());
                }
                if (success) {
                    ToastUtil.INSTANCE.showToast(R.string.feedback_submitted);
                    finish();
                } else {
                    tvResult.setText(getString(R.string.feedback_submit_failed, message));
                }
            }

            @Override
            public void onFailure(Call<ResponseData> call, Throwable t) {
                btnSubmit.setEnabled(true);
                // A throwable without a message shows as "null" through String.valueOf.
                tvResult.setText(getString(R.string.feedback_submit_failed, String.valueOf(t.getMessage())));
            }
        }, versionId, content, etContact.getText().toString().trim());
    }
}
