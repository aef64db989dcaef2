/*
 * Login screen: it checks the typed account and password, starts the login through UserService
 * with its handler, and acts on the result code that comes back. On code 0 it marks the user as
 * logged in and saves the account data to the "userSetting" preferences. The password is saved
 * only when the save box is ticked; otherwise an empty string is saved. It then clears the map,
 * closes MeActivity if it is open, and finishes. Any other code just shows a toast. The fields are
 * filled from the same preferences on create and on every resume.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.base.App;
import com.quavavel.base.BaseActivity;
import com.quavavel.utils.MyUtil;

import java.lang.ref.WeakReference;

public class LoginActivity  extends BaseActivity implements View.OnClickListener{
    private static String TAG = LoginActivity.class.getSimpleName();
    private EditText etUserName;
    private EditText etPassword;
    private Button btnLogin;
    private TextView tvForgetPwd,tv_register;
    private CheckBox cbSave;
    private SharedPreferences userSetting;
    private String userName,password;
    /**
     * Holds the activity only weakly, so a pending login result does not keep a closed screen
     * alive. It is built with the activity, so its messages run on the thread that created the
     * activity.
     */
    private final SafeHandler handler = new SafeHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activiey_login);
        initViews();
        // Must run after initViews, because it attaches listeners to the views found there.
        initVars();
    }

    private static class SafeHandler extends Handler{
        private final WeakReference<LoginActivity> weakReference;
        private SafeHandler(LoginActivity activity){
            weakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            LoginActivity owner = weakReference.get();
            // If the activity is gone, the result is dropped: nothing is saved and no toast is
            // shown.
            if(owner == null) {
                super.handleMessage(msg);
                return;
            }
            // The progress dialog shown before the login request is closed for every result code.
            owner.mProgressBar.dismiss();
            switch (msg.what) {
                case 0://登录成功
                    // Guards against a repeated success message. Once the flag is set, a later
                    // code 0 only closes the dialog.
                    if(UserService.isLogin)return;
                    UserService.isLogin = true;
                    Toast.makeText(owner, "登录成功", Toast.LENGTH_SHORT).show();
                    // This is the same preferences file that initVars and onResume read, so these
                    // values fill the fields next time.
                    SharedPreferences.Editor editor = owner.getSharedPreferences("userSetting",  MODE_PRIVATE).edit();
                    editor.putString("userName", UserService.getInstance().userName);
                    editor.putString("uniqueName", UserService.getInstance().uniqueName);
                    if(owner.cbSave.isChecked()){
                        editor.putString("password", UserService.getInstance().password);
                    }else{
                        editor.putString("password", "");
                    }
                    editor.putInt("clientCode", UserService.getInstance().clientCode);
                    editor.putString("sid", UserService.getInstance().sid);
                    editor.putString("uid", UserService.getInstance().uid);
                    editor.putString("isLogin", "true");
                    editor.apply();
                    editor.commit();
                    MapManager.clearMap();
                    // Closes MeActivity if the app still tracks it, before this screen finishes.
                    Activity meActivity = App.getInstance().hasActivity(MeActivity.class);
                    if(meActivity != null){
                        meActivity.finish();
                    }
                    owner.finish();
                    break;
                case 1:
                    Toast.makeText(owner, "账号或密码错误！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(owner, "手机登录人数超过最大限制", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    // msg.obj is cast to String, so senders must put a String or null there. The
                    // default branch below has the same rule.
                    if(msg.obj != null && !TextUtils.isEmpty((String)msg.obj)) {
                        Toast.makeText(owner, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(owner, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(owner, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    if(msg.obj != null && !TextUtils.isEmpty((String)msg.obj)) {
                        Toast.makeText(owner, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(owner, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }




    private void initViews() {
        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        findViewById(R.id.view).setVisibility(View.INVISIBLE);
        tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
        tv_register = (TextView) findViewById(R.id.tv_corner);
        tv_register.setText("注册");
        tv_register.setVisibility(View.VISIBLE);
    }

    /**
     * The save checkbox is looked up here. It must exist before any result reaches the handler,
     * which holds because login only starts from a click.
     */
    private void initVars() {
        btnLogin.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
        userName = userSetting.getString("userName", "");
        password = userSetting.getString("password", "");
        etUserName.setText(userName);
        etPassword.setText(password);
        cbSave = (CheckBox) findViewById(R.id.cbSave);
        MyUtil.addEventHideKeyboard(this,R.id.mainLinearLayout);
    }


    /**
     * Checks run in order and stop at the first failure: empty account, empty password, then
     * password over 20 characters. Both values are trimmed first, so input of only spaces counts
     * as empty. Only when all checks pass is the dialog shown and the login started. The result
     * arrives later through the handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                userName = etUserName.getText().toString().trim();
                password = etPassword.getText().toString().trim();

                if(TextUtils.isEmpty(userName)){
                    Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(TextUtils.isEmpty(password)){
                    Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(password.length() > 20){
                    Toast.makeText(this, "密码不能超过20位！", Toast.LENGTH_SHORT).show();
                    return;
                }

                mProgressBar.show();
                UserService.getInstance().login(handler, userName, password);
                break;
            case R.id.iv_leftTop:
                onBackPressed();
                break;
            case R.id.tvForgetPwd:
                Intent intent1 = new Intent(this, ForgetActivity.class);

                startActivity(intent1);
                break;
            case R.id.tv_corner:
                Intent intent2 = new Intent(this, RegisterSmsActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads saved values, overwriting whatever was typed before leaving the screen. It uses
     * locals, so the userName and password fields keep the values from the last login click.
     */
    @Override
    public void onResume() {
        super.onResume();
        String userName = userSetting.getString("userName", "");
        String password = userSetting.getString("password", "");
        etUserName.setText(userName);
        etPassword.setText(password);
    }

    /**
     * Enter is consumed for both key down and key up, so it never reaches the text fields or the
     * login button. It only hides the keyboard when the input method is active.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            // 回车键只收起软键盘
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
