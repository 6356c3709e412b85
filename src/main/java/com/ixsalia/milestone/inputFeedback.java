/*
 * Collects feedback text and an optional contact, and rejects blank text. The entry is recorded as
 * a "Feedback" event through TrackManager together with the shop id. The screen then thanks the
 * user and closes.
 */
package com.ixsalia.milestone;

import android.os.Bundle;
import android.widget.EditText;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.DebugUtil;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈（不支持在线反馈的版本用）：填写意见和联系方式，提交后记为 "Feedback" 埋点，随操作日志上传。
 */
public class inputFeedback extends ActivityRoot {

    private EditText contentEdit;
    private EditText contactEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.ui_input_feedback);
        setTitleTextView(R.string.ui_feedback_title);
        contentEdit = findViewById(R.id.ui_feedback_content);
        contactEdit = findViewById(R.id.ui_feedback_contact);
        findViewById(R.id.ui_feedback_submit).setOnClickListener(v -> {
            // The click is tracked before submit runs, so it is recorded even when validation
            // fails.
            TrackViewHelper.trackViewOnClick(v);
            submit();
        });
    }

    private void submit() {
        // The text is trimmed, so whitespace-only input counts as empty.
        String content = contentEdit.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtil.INSTANCE.showToast(R.string.ui_feedback_empty);
            contentEdit.requestFocus();
            return;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("content", content);
            param.put("contact", contactEdit.getText().toString().trim());
            param.put("shopId", RootApplication.getDbHelper().getShopId());
            TrackManager.INSTANCE.track("Feedback", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
            return;
        }
        // Reached only after track returned without a JSONException.
        ToastUtil.INSTANCE.showToast(R.string.ui_feedback_thanks);
        finish();
    }
}
