/*
 * Shows a speed-analysis chart by loading a bundled HTML page into a WebView with JavaScript and
 * DOM storage enabled. The page calls the "injs" bridge when it is ready. The bridge then
 * evaluates setData with the "data" string taken from the launching intent.
 */
package com.quavavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

public class VoyageSpeedActivity extends BaseActivity implements View.OnClickListener{
    private WebView webView=null;
    /**
     * Created together with the activity on the main thread, so anything posted through it runs on
     * the UI thread that owns the WebView.
     */
    private Handler handler = new Handler();
    private String data ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voyage_speed);
        webView = (WebView) findViewById(R.id.wv_voyage_speed);
        tv_title = findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        data = getIntent().getStringExtra("data");
        WebSettings webSettings =webView.getSettings();
        //设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //启用dom存储
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webView.addJavascriptInterface(new InJavaScript(), "injs");
        Log.e("echo",data);
        tv_title.setText("航速分析");
        webView.loadUrl("file:///android_asset/charts/charts.html");
    }


    final class InJavaScript {
        @JavascriptInterface
        public void runOnAndroidJavaScript() {
            // Bridge methods are called on a background thread, so the WebView call is posted to
            // the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // data is pasted in as source text without quoting, so it must already be a
                    // valid JavaScript expression, such as a JSON object.
                    webView.loadUrl("javascript:setData("+data+")");
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.iv_leftTop) {
            onBackPressed();
        }
    }
}
