/*
 * Packs a remote log entry into a JSON object with project, log store, topic, source and content,
 * and hands it to TrackManager as a RemoteLog event. init builds the source string once from the
 * shop ID, user name and device ID. Every later sendLog call reuses that string.
 */
package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.DebugUtil;
import com.ixsalia.util.logger.AliLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程日志。每条日志带上来源（店铺、账号、设备），记入埋点日志目录，随操作日志一起上传。
 */
public class AliLogUtils {

    /** 日志主题 */
    public static final class TOPICS {
        /** 收银端异常 */
        public static final String POS_ABNORMAL_LOG = "pos_abnormal_log";

        private TOPICS() {
        }
    }

    /**
     * volatile, so a source written by init on one thread is seen by sendLog on others. Entries
     * sent before init carry the initial value.
     */
    private static volatile String source = "";

    private AliLogUtils() {
    }

    /**
     * 登录后调用：记下当前店铺、账号和设备，作为之后每条日志的来源。
     */
    public static void init() {
        // Joined with underscores in the order shop ID, user name, device ID.
        source = RootApplication.getDbHelper().getShopId() + "_"
                + RootApplication.getDbHelper().getUserName() + "_"
                + DeviceIdHelper.getDeviceId();
    }

    public static void sendLog(AliLog.Project2LogStore store, String topic, String content) {
        try {
            JSONObject param = new JSONObject();
            param.put("project", store.project);
            param.put("logstore", store.logStore);
            param.put("topic", topic);
            param.put("source", source);
            param.put("content", content);
            TrackManager.INSTANCE.track("RemoteLog", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }
}
