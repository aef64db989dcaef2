/*
 * Shows the account screen, where each row's click goes through one onClick switch and most rows
 * depend on UserService.isLogin. onResume shows either the username row or the login row, so the
 * screen reflects the current state each time it comes back to the front. Logging out takes three
 * steps: a confirmation dialog, then startExit hands the handler to RequestData, then the
 * handler's reply triggers exit(). exit() clears the stored session, the user fields, Cache and
 * the map, then restarts this screen.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.storage.Cache;
import com.quavavel.utils.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 我的
 */
public class MeActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Set in initVars; the logout dialog is built with it.
	 */
	private Context context;
	
	private TextView tv_login,tv_username,tv_imageManager,tv_changePhone,tv_exitAccount,tv_suggest,tv_support,tv_about;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar navigation listener and the home case in onOptionsItemSelected both just
        // finish this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run first, because initVars attaches listeners to the fields it fills;
		// reversing them would throw a NullPointerException.
		initViews();
		initVars();
	}
	
	private void initViews() {
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_imageManager = (TextView) findViewById(R.id.tv_imageManager);
		tv_changePhone = (TextView) findViewById(R.id.tv_changePhone);
		tv_exitAccount = (TextView) findViewById(R.id.tv_exitAccount);
		tv_suggest = (TextView) findViewById(R.id.tv_suggest);
		tv_support = (TextView) findViewById(R.id.tv_support);
		tv_about = (TextView) findViewById(R.id.tv_about);
	}
	
	private void initVars() {
		context = this;
		tv_login.setOnClickListener(this);
		tv_username.setOnClickListener(this);
		tv_imageManager.setOnClickListener(this);
		tv_changePhone.setOnClickListener(this);
		tv_exitAccount.setOnClickListener(this);
		tv_suggest.setOnClickListener(this);
		tv_support.setOnClickListener(this);
		tv_about.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked here rather than in onCreate, so returning from LoginActivity or a restart after
		// exit() shows the right row.
		if(UserService.isLogin){
			tv_username.setText(UserService.getInstance().userName);
			tv_username.setVisibility(View.VISIBLE);
			tv_login.setVisibility(View.GONE);
		}else{
			tv_login.setVisibility(View.VISIBLE);
			tv_username.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:
			// When already logged in this row does nothing. tv_username has a listener but no
			// case, so its clicks fall through the switch.
			if(!UserService.isLogin){
				startActivity(new Intent(this,LoginActivity.class));
			}
			break;
		// Image management and phone change both require login; otherwise the user is sent to the
		// login screen.
		case R.id.tv_imageManager:
			if(UserService.isLogin){
				startActivity(new Intent(this,PhotoActivity.class));
			}else{
				showLoginTip();
			}
			break;
		case R.id.tv_changePhone:
			if(UserService.isLogin){
				startActivity(new Intent(this,ChangePhoneActivity.class));
			}else{
				showLoginTip();
			}
			break;
		case R.id.tv_exitAccount:
			// The confirmation is shown only when logged in; logged out, the click has no effect.
			if(UserService.isLogin){
				new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("\n你确定退出账号吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only sends the logout request; local state is cleared later, when the
						// handler gets what 0.
						startExit();
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			break;
		case R.id.tv_suggest:
			Intent intent = new Intent(this, SuggestActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.tv_support:
			callPhone();
			break;
		case R.id.tv_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
	}
	
	private void callPhone() {
		// No dialog appears when SysUtils.checkPermission returns false; the check comes first
		// because ACTION_CALL below places the call directly and needs CALL_PHONE.
		if(!SysUtils.checkPermission(this, "电话", Manifest.permission.CALL_PHONE)){
            return;
        }
		new AlertDialog.Builder(this).setTitle("提示").// 设置对话框标题
		setMessage("010-55501234").// 设置显示的内容
		setPositiveButton("拨打", new DialogInterface.OnClickListener() {// 添加确定按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {// 确定按钮的响应事件
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_CALL);   
						Uri data = Uri.parse("tel:" + "010-55501234");   
						intent.setData(data);   
						MeActivity.this.startActivity(intent); 
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 添加返回按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {// 响应事件
						dialog.dismiss();
					}
				}).show();// 在按键响应事件中显示此对话框
	}

	/**
	 * Opens LoginActivity directly; no message is shown.
	 */
	private void showLoginTip() {
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void startExit(){
		RequestData.getInstance().exit(handler);
    }
	
	
	/**
	 * Receives the result of RequestData's exit call on the main thread: what 0 means success and
	 * runs exit(); any other value shows a failure toast and leaves the session untouched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			
			switch (msg.what) {
			case 0:
				exit();
				break;

			default:
				Toast.makeText(MeActivity.this, "注销账号失败，请重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void exit() {
    	// 销毁Sid
    	SharedPreferences userCookie = getSharedPreferences("userSetting",
				MODE_PRIVATE);
    	SharedPreferences.Editor userCookieEd = userCookie.edit();
    	// The keys are blanked, not removed; apply() writes them in the background.
    	userCookieEd.putString("sid", "");
    	userCookieEd.putString("uid", "");
    	userCookieEd.putString("hostoryListDataStr", "");
    	userCookieEd.apply();
    	// Resets the in-memory session so every isLogin check now takes the logged-out branch.
    	UserService.isLogin = false;
    	UserService.getInstance().satellitePower = 0;
		UserService.getInstance().orbexServiceTime = 0;
		UserService.getInstance().sid = "";
		UserService.getInstance().exitUserAuth();
		// Fresh empty collections replace the cached ones, so code still holding the old objects
		// keeps their old contents.
		Cache.customList = new ArrayList<>();
		Cache.allShip = new HashMap<>();
		Cache.allShipIdList = new ArrayList<String>();
		Cache.selectShipId = "-1";
		Cache.Defalt_Group_Name = "未分组";
		MapManager.clearMap();
		// Starting a new MeActivity and finishing this one makes onResume run again with isLogin
		// false, so the login row is shown.
		startActivity(new Intent(this, MeActivity.class));
		finish();
	}
}
