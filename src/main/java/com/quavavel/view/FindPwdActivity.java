/*
 * Completes a password reset for a phone number handed over by the previous screen. The user types
 * a new password twice and an SMS code, the click listener checks them on the device, and
 * resetPwdRunnable sends them on a pool thread. The runnable reports back through SafeHandler on
 * the main thread, which hides the progress bar and shows a result toast. On a status of "0" it
 * stores the phone number in the userSetting preferences and closes the screen. phoneNum is filled
 * in onStart and read by both the runnable and the handler.
 */
package com.quavavel.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ResponeBean;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ThreadPool;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * 重置密码
 */
public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = FindPwdActivity.class.getSimpleName();
    private static boolean DEBUG;
	TextView tv_phoneNumber;// 手机号码
    EditText et_password;// 密码
    EditText et_password1;// 再次输入密码
    private final SafeHandler handler = new SafeHandler(this);
    EditText et_key;// 验证码
    /**
     * Stays "-1" if onStart cannot read the extra, and in that case "-1" is what gets sent as the
     * mobile parameter.
     */
    private String phoneNum = "-1";
    Runnable resetPwdRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Each value is URL-encoded so characters such as & or + in the password or code
                // cannot break the query string.
                String url = "https://open3.fleetmap.example/regist/ResetPwd?mobile=" + URLEncoder.encode(phoneNum) + "&password="
                        + URLEncoder.encode(et_password.getText().toString().trim()) + "&code="
                        + URLEncoder.encode(et_key.getText().toString().trim());
                // Any exception from the request, the fastjson parse or the getStatus call lands
                // in the catch and is reported as message what 1.
                String page = NetUtils.doGet(url);
                // 利用fastjson解析数据
                ResponeBean jsonData = JSON.parseObject(page, ResponeBean.class);

                // what is left at 0, so the handler treats this as a server reply and compares the
                // status text in obj; status 2, for example, becomes "2" and selects the
                // code-error toast.
                Message message = new Message();
                message.obj = String.valueOf(jsonData.getStatus());
                handler.sendMessage(message);
            } catch (Exception e) {
                handler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_findpwd);
        initViews();
        initVars();

    }

    // 初始化控件
    public void initViews() {
        tv_phoneNumber = (TextView) findViewById(R.id.tv_phoneNumber);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password1 = (EditText) findViewById(R.id.et_password1);
        et_key = (EditText) findViewById(R.id.et_key);
        findViewById(R.id.view).setVisibility(View.INVISIBLE);
    }

    // 初始化变量及其他
    public void initVars() {
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String password = et_password.getText().toString().trim();
                String password1 = et_password1.getText().toString().trim();
                // Length is checked after trimming, so "  abc123  " counts as 6 characters and
                // passes; only the length is enforced here, not the character set the message
                // mentions.
                if (password.length() < 6 || password.length() > 20) {
                    MyUtil.show(FindPwdActivity.this, "密码为6-20位数字或者字母");
                    return;
                }
                // Only a minimum of 6 is enforced; a longer code is sent as typed.
                if (et_key.getText().toString().trim().length() < 6) {
                    MyUtil.show(FindPwdActivity.this, "请输入6位手机验证码");
                    return;
                }

                // Both fields are trimmed before comparing, so trailing spaces in only one of them
                // do not cause a mismatch.
                if (!password.equals(password1)) {
                    MyUtil.show(FindPwdActivity.this, "两次密码不一致");
                    return;
                }
                // The progress bar stays up until SafeHandler dismisses it on either outcome.
                mProgressBar.show();
                ThreadPool.execute(resetPwdRunnable);
            }
        });

        MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Bundle data = getIntent().getExtras();
            // If the activity was started without extras, getExtras returns null and the resulting
            // NullPointerException is caught and printed, leaving phoneNum and the label
            // unchanged.
            phoneNum = data.getString("phoneNum");// 得到传过来的数据
            tv_phoneNumber.setText("短信验证码已发送至 " + phoneNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.iv_leftTop:
            onBackPressed();
            break;

        }
    }

    // ==========================================================================================
    // 使用弱引用持有Activity的Handler
    private static class SafeHandler extends Handler {
        private final WeakReference<FindPwdActivity> mActivity;

        private SafeHandler(FindPwdActivity activity) {
            mActivity = new WeakReference<FindPwdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
             // The weak reference lets the activity be collected if it is destroyed while a
             // request is running; a reply arriving after that is dropped.
             FindPwdActivity parent = mActivity.get();
            if (parent != null) {
                parent.mProgressBar.dismiss();
                switch (msg.what) {
                
               
                case 0:
                    String rs = msg.obj.toString();

                    // Status "0" means success, "2" is shown as a wrong or expired code, and any
                    // other status gets the generic failure toast.
                    if ("0".equals(rs)) {
                    	MyUtil.show(parent, "修改密码成功");
                        parent.finish();
                        // 保存账号
                        SharedPreferences userInfo = parent.getSharedPreferences("userSetting", MODE_PRIVATE);
                        SharedPreferences.Editor editor = userInfo.edit();
                        // In this branch msg.obj is "0", so "0" is saved as userId, with the phone
                        // number as userName and an empty password; apply writes asynchronously.
                        editor.putString("userId", msg.obj.toString());
                        editor.putString("userName", parent.phoneNum);
                        editor.putString("password", "");
                        editor.apply();
                        parent.finish();

                    } else if ("2".equals(rs)) {
                        MyUtil.show(parent, "验证码错误或失效");
                    }else {
                        MyUtil.show(parent, "修改密码失败");
                    }
                   
                    break;
                    
                // Sent by the runnable's catch block.
                case 1:
                    MyUtil.show(parent, "修改密码失败");
                    break;
               
                }
            }

            super.handleMessage(msg);
        }
    }

}
