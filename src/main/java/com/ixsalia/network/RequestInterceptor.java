package com.ixsalia.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.util.network.NetworkConfigurator;
import com.ixsalia.util.network.response.InterceptResult;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * 给每个接口请求补充公共信息: 请求头 X-Shop-Id (当前店铺)、X-Device-Id (本设备),
 * 以及线路列表标记 (当前线路网络异常时按顺序换线路重试, 见 NetworkConfigurator)。
 */
public class RequestInterceptor {

    public static final RequestInterceptor instance = new RequestInterceptor();

    /**
     * @param hosts  三条线路, 顺序即重试顺序
     * @param shopId 当前店铺
     * @return 只补充请求, 不替代网络请求, 所以返回 null
     */
    @Nullable
    public InterceptResult intercept(@NonNull Request.Builder builder, @NonNull List<String> hosts, String shopId) {
        builder.header("X-Shop-Id", shopId == null ? "" : shopId);
        builder.header("X-Device-Id", DeviceIdHelper.getDeviceId());
        builder.tag(NetworkConfigurator.HostList.class, new NetworkConfigurator.HostList(new ArrayList<>(hosts)));
        return null;
    }
}
