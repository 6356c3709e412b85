package com.ixsalia.version.feedback;

import com.ixsalia.db.util.RetrofitHolder;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.network.ResponseData;
import com.ixsalia.pos.config.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 意见反馈的接口 (表单 POST, 公共参数见 NetworkRequester.buildParams, 返回的原文在 ResponseData 里):
 * <ul>
 * <li>状态 {@link ApiUrls#getFeedbackStateUrl()}: version_id; 返回 {"msg_no": 0} 本版本已有反馈, -6 还没有</li>
 * <li>列表 {@link ApiUrls#getFeedbackListUrl()}: version_id; 返回 {"msg_no": 0, "data": [{"content", "contact",
 * "time", "reply"}]}</li>
 * <li>提交 {@link ApiUrls#getFeedbackSubmitUrl()}: version_id, content, contact; 返回 {"result": true}</li>
 * </ul>
 */
public class Inputfeedback {

    interface FeedbackService {
        @FormUrlEncoded
        @POST
        Call<ResponseData> post(@Url String url, @FieldMap Map<String, String> fields);
    }

    private final FeedbackService service = RetrofitHolder.retrofit.create(FeedbackService.class);

    /**
     * 本版本是否已有反馈
     */
    public void requestFeedbackState(Callback<ResponseData> callback, String versionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("version_id", versionId);
        post(ApiUrls.getFeedbackStateUrl(), params, callback);
    }

    /**
     * 本版本的反馈和回复
     */
    public void requestFeedbackList(Callback<ResponseData> callback, String versionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("version_id", versionId);
        post(ApiUrls.getFeedbackListUrl(), params, callback);
    }

    /**
     * 提交反馈
     *
     * @param contact 联系方式, 可以为空
     */
    public void submitFeedback(Callback<ResponseData> callback, String versionId, String content, String contact) {
        Map<String, Object> params = new HashMap<>();
        params.put("version_id", versionId);
        params.put("content", content);
        params.put("contact", contact);
        post(ApiUrls.getFeedbackSubmitUrl(), params, callback);
    }

    private void post(String url, Map<String, Object> params, Callback<ResponseData> callback) {
        service.post(url, new NetworkRequester().buildParams(params)).enqueue(callback);
    }
}
