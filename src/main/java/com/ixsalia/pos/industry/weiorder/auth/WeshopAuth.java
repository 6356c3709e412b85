package com.ixsalia.pos.industry.weiorder.auth;

/**
 * 微店二维码页 (WeshopQrcodeView) 显示的授权信息
 */
public class WeshopAuth {
}
