/*
 * Opens the address given in the "url" intent extra in a WebView with JavaScript and DOM storage
 * enabled, and picks the title from the "type" extra. The same type later decides where the back
 * action leads: type 1 opens MapActivity and closes this screen, and any other type uses the
 * normal back behaviour.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

/**
 * 船信通及我要借款跳转Activity
 */
public class AdvertActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field because onBackPressed reads it after onCreate; it is 0 when the extra is
     * missing, which selects the second title.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
        WebView webView = (WebView) findViewById(R.id.webView);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed inside the page are loaded into this same WebView.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        type = intent.getIntExtra("type", 0);
        if (type == 1) {
            tv_title.setText("船信通");
        } else {
            tv_title.setText("我要借款");
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (type == 1) {
            startActivity(new Intent(this, MapActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_leftTop) {
            onBackPressed();
        }
    }
}
