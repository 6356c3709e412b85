package com.ixsalia.main;

/**
 * 登录页使用的x5内核加载回调, 与 X5InitCallback 相同
 */
public interface X5LoadCallback extends X5InitCallback {
}
