/*
 * Shows one web page chosen by the "type" extra. Type 1, which is also the default when the extra
 * is absent, loads the online feedback form tagged with the app's version name. Type 2 loads the
 * bundled terms page and type 3 the bundled privacy page. Any other value loads nothing.
 */
package com.quavavel.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

public class SuggestActivity extends BaseActivity implements View.OnClickListener{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        webView = (WebView) findViewById(R.id.wv_suggest);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled before any loadUrl call, so they apply to the
        // first page loaded.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.requestFocus();

        int type = getIntent().getIntExtra("type", 1);
        switch (type) {
            case 1:
                suggest();
                break;

            case 2:
                agreement();
                break;

            case 3:
                privacy();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_leftTop:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void suggest() {
        // If the version lookup throws, the exception is printed and url keeps this initial value
        // when it is passed to loadUrl.
        String url = "";
        try {
            // get PackageManager from the context
            PackageManager pm = getPackageManager();
            // get the package info
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // get the version name
            String version = pi.versionName;

            url = "https://open3.feedback.example/H5/suggest?from=Android_app_" + version;

        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_title.setText("意见反馈");
        webView.loadUrl(url);
    }

    private void agreement() {
        tv_title.setText("服务条款");
        webView.loadUrl("file:///android_asset/agreement.htm");
    }

    private void privacy() {
        tv_title.setText("隐私政策");
        webView.loadUrl("file:///android_asset/privacy.htm");
    }
}
