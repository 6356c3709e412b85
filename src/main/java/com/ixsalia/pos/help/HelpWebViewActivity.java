package com.ixsalia.pos.help;

import com.ixsalia.ui.webview.SimpleWebViewActivity;

/**
 * 帮助、公告和活动的网页 (参数 url、title), 同 {@link SimpleWebViewActivity}
 */
public class HelpWebViewActivity extends SimpleWebViewActivity {
}
