/*
 * Opens a web page in the inherited web view screen and is started through jumpActivity.
 */
package com.ixsalia.pos;

import android.content.Context;
import android.content.Intent;

import com.ixsalia.ui.webview.SimpleWebViewActivity;

/**
 * 打开云端的网页（如零费率来单）
 */
public class UrlBaseActivity extends SimpleWebViewActivity {

    /**
     * @param title 标题，为空时不显示
     */
    public static void jumpActivity(Context context, String url, String title, boolean showShare, boolean withToken) {
        // The URL and title go into the intent under EXTRA_URL and EXTRA_TITLE.
        context.startActivity(new Intent(context, UrlBaseActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title));
    }
}
