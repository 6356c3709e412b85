/*
 * Screen that shows one web page in a WebView with a progress bar and a title bar. The title and
 * URL come from getTitleString and getUrlString, which subclasses can override to supply them
 * another way. Links open inside the same WebView, and back walks the WebView's history before
 * closing the screen. The WebView is destroyed with the activity.
 */
package com.ixsalia.ui.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

/**
 * 简单网页：显示 intent 中 "url" 的网页，标题为 "title"。页面内的链接在本页打开，返回键先回到上一页网页。
 */
public class SimpleWebViewActivity extends ActivityRoot {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.ui_simple_web_view);
        String title = getTitleString();
        setTitleTextView(title == null ? "" : title);

        webView = findViewById(R.id.ui_web_view);
        ProgressBar progressBar = findViewById(R.id.ui_web_progress);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes the WebView load clicked links itself instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. The bar hides at 100 and shows again when the next
                // page reports lower progress.
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        String url = getUrlString();
        // A null or empty URL loads nothing and leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /** 页面标题，默认为 intent 中的 "title" */
    protected String getTitleString() {
        return getIntent().getStringExtra(EXTRA_TITLE);
    }

    /** 打开的网页，默认为 intent 中的 "url" */
    protected String getUrlString() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous web page while history exists, and closes the screen only
        // from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so the WebView releases its resources while the
        // activity is still being torn down.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
