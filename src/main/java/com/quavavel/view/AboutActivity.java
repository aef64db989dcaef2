/*
 * Shows version details in a WebView loaded from a bundled HTML asset, with the title bar hidden.
 * onCreate reads versionName and versionCode from the package manager, then registers InJavaScript
 * under the name "injs" so the page can ask for them. The answer goes back by calling the page's
 * getVersion function.
 */
package com.quavavel.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

/**
 * 版本信息
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private static boolean DEBUG;
    private static String TAG = AboutActivity.class.getSimpleName();
    private WebView webView = null;
    /**
     * Created along with the activity on the main thread, so work posted to it runs where WebView
     * calls are allowed.
     */
    private Handler handler = new Handler();
    private String versionName = "";
    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("版本信息");
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packInfo.versionName;
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        webView = (WebView) findViewById(R.id.webView);
        webView.addJavascriptInterface(new InJavaScript(), "injs");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/about.html");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_leftTop) {
            onBackPressed();

        }
    }

    final class InJavaScript {
        @JavascriptInterface
        public void runOnAndroidJavaScript() {
            // JavaScript interface methods are called off the UI thread, so the loadUrl call is
            // posted to the main-thread handler instead of being made here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both values are quoted, so the page gets them as strings, e.g.
                    // getVersion('1.2','5') for versionName 1.2 and versionCode 5.
                    webView.loadUrl("javascript:getVersion('" + versionName + "','" + versionCode + "')");
                }
            });
        }
    }

}
