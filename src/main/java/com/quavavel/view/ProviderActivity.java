/*
 * Shows a web page in a WebView, with the URL and title taken from the launching intent, and lets
 * the page's script ask the app to dial a number or go back through a bridge object named
 * "native". Bridge methods run on a WebView background thread, so each one posts its work to the
 * activity's handler, which runs it on the main thread where dialogs and navigation are allowed. A
 * dial request is cut down to its first "/"-separated number and checked against the call
 * permission. The number is then shown in a confirm dialog before an ACTION_CALL intent is
 * started.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.utils.SysUtils;

public class ProviderActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ProviderActivity.class.getSimpleName();
    private WebView webView;
    /**
     * Created during construction on the main thread, so it is bound to the main looper; the
     * bridge uses it to get off the JavaScript thread.
     */
    private Handler handler = new Handler();
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.webView);

        // tv_title is not declared in this class, so the field comes from BaseActivity.
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(title);

        // Registered before the first load so the page's script can see the object from the start;
        // only methods marked @JavascriptInterface are reachable from script.
        webView.addJavascriptInterface(new InJavaScript(), "native");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.requestFocus();
        navigationTo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_leftTop:
                onBackPressed();
                break;
        }

    }

    // Keeps only the first number when several are separated by "/"
    private static String getPhoneNumber(String phoneNumber) {
        // Null or "" gives null. For example, "123/456" gives "123", "/" splits to an empty array
        // and gives null, and a number without "/" comes back unchanged.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        if (phoneNumber.contains("/")) {
            String[] numbers = phoneNumber.split("/");
            if (numbers.length > 0) {
                phoneNumber = numbers[0];
            } else {
                phoneNumber = null;
            }
        }
        return phoneNumber;
    }

    private void navigationTo() {
        Log.e(TAG, url);
        webView.loadUrl(url);
    }

    /**
     * Non-static inner class so its methods can reach the owning activity's handler,
     * getPhoneNumber and onBackPressed.
     */
    final class InJavaScript {

        @JavascriptInterface
        public void call(String phoneNumber) {
            Log.e(TAG, "phoneNumber:" + phoneNumber);
            // Parsed on the bridge thread and held as final so the posted Runnable can capture it.
            final String phoneStr = getPhoneNumber(phoneNumber);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // When SysUtils.checkPermission reports false, no dialog is shown and nothing
                    // is dialled.
                    if (!SysUtils.checkPermission(ProviderActivity.this, "电话",
                            Manifest.permission.CALL_PHONE))
                        return;
                    new AlertDialog.Builder(ProviderActivity.this).setTitle("提示")
                            .setMessage(phoneStr)
                            .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // ACTION_CALL places the call directly, without a dialer
                                    // screen, which is why the permission check and the confirm
                                    // dialog come first.
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:" + phoneStr));
                                    startActivity(intent);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });

        }

        @JavascriptInterface
        public void back() {
            // onBackPressed has to run on the main thread, so it is posted rather than called from
            // the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "back");
                    onBackPressed();
                }
            });

        }
    }
}
