package com.quavavel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.storage.Cache;
import com.quavavel.view.LoginActivity;
import com.quavavel.view.UserService;

import java.util.ArrayList;

/**
 * Base of the app's screens. onCreate sets no content and leaves the window alone, because
 * subclasses request FEATURE_NO_TITLE after calling it.
 */
public class BaseActivity extends AppCompatActivity {
    protected ProgressDialog mProgressBar;
    protected TextView tv_title;
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage("加载中...");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View v = findViewById(R.id.tv_title);
        if (v instanceof TextView) {
            tv_title = (TextView) v;
        }
    }

    /**
     * Screens with their own title bar override this.
     */
    public void setActionBar() {
    }

    public void exit() {
        finish();
    }

    /**
     * Shown when the server answers status 100 (session expired, or the account logged in
     * elsewhere); msg is the server's text.
     */
    public void showLoginDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("提醒")
                .setMessage(msg)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserService.isLogin = false;
                        Cache.customList = new ArrayList<>();
                        startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
