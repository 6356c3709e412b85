package com.ixsalia.opentable.common;

/**
 * 开台 (桌台点单) 的资源
 * <p>
 * 收银机之间通过局域网同步开台的连接 (opentable.common.connect) 不在本版本中, 收银机不持有开台连接,
 * 退出登录时 release 没有要关闭的连接。
 */
public class OpenTableHelper {

    private OpenTableHelper() {
    }

    /**
     * 退出登录时释放开台资源
     */
    public static void release() {
        // 本版本不建立开台连接, 没有资源需要释放
    }
}
