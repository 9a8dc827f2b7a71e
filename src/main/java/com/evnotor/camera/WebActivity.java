/*
 * Reports the page view, then loads one URL into the WebView.
 */
package com.evnotor.camera;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnotor.camera.base.BaseActivity;

/**
 * Shows the web page given as the "url" extra. Links on the page open in the same view.
 */
public class WebActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("WebActivity");
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no "url" extra the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
