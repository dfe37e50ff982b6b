/*
 * Fills the screen with a WebView built in code and loads the address from the "URL" extra in it.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the page of the "URL" extra.
 */
public class WebBrowserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
