/*
 * Requests an SMS verification code for a password reset and, once the server accepts, opens
 * FindPwdActivity with the phone number. The send button checks the number with MyUtil.isCellphone
 * and refuses a repeat request for the same number within 3 minutes, using the "number" and "time"
 * keys of the judgeTime preferences. The getData runnable runs on a new thread, signs the request
 * and posts the status and server message to SafeHandler. The handler records the send time and
 * number only after a successful reply, so a failed attempt does not start the 3-minute wait.
 */
package com.quavavel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.consts.Consts;
import com.quavavel.model.ResponeBean;
import com.quavavel.utils.DesUtils;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * 忘记密码
 */
public class ForgetActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = ForgetActivity.class.getSimpleName();
    private static boolean DEBUG;
    EditText et_phoneNumEditText;

    private final SafeHandler handler = new SafeHandler(this);
    //发送验证码的次数
    int sendMessageTime = 0;
    /**
     * Holds the last successfully requested number and its send time; read by the send button and
     * written by SafeHandler.
     */
    SharedPreferences judgeTime;

    Runnable getData = new Runnable() {

        @Override
        public void run() {
            try {
                // 生成请求签名
                JSONObject json = new JSONObject();
                // The same time string goes into the signed JSON and the timestamp parameter, so
                // the two always match.
                String time = System.currentTimeMillis() + "";
                json.put("mobile", et_phoneNumEditText.getText().toString().trim());
                json.put("timestamp", time);

                // The sign is computed by DesUtils.Json2Sign from the mobile/timestamp JSON and
                // Consts.TRACE_KEY; the phone text is read again from the EditText on this worker
                // thread.
                String page = NetUtils.doGet("http://open3.fleetmap.example/regist/SendPwdCode?sign=" + DesUtils.Json2Sign(json, Consts.TRACE_KEY) + "&timestamp=" + time 
                    + "&mobile=" + URLEncoder.encode(et_phoneNumEditText.getText().toString().trim()));
                // 利用fastjson解析数据
                ResponeBean jsonData = JSON.parseObject(page, ResponeBean.class);

                // what stays 0, marking a server reply; arg1 carries the status and obj the
                // server's message, which becomes the toast when the status is not 0.
                Message message = new Message();
                message.obj = jsonData.msg;
                message.arg1 = jsonData.getStatus();
                handler.sendMessage(message);
            } catch (Exception e) {
                // Any exception, from the request, the parse or a null result, becomes what 1 with
                // a fixed failure toast.
                handler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget);
        initViews();
        initVars();
    }

    private void initVars() {
        judgeTime = getSharedPreferences("judgeTime", MODE_PRIVATE);
        SharedPreferences userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
        sendMessageTime = userSetting.getInt("sendMessageTime", 0);
        // Warns when the field loses focus with an invalid number but blocks nothing; the click
        // handler repeats the check.
        et_phoneNumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!MyUtil.isCellphone(et_phoneNumEditText.getText().toString().trim())) {
                        MyUtil.show(ForgetActivity.this, "请输入您的真实的11位手机号");
                    }
                }
            }
        });

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!MyUtil.isCellphone(et_phoneNumEditText.getText().toString().trim())) {
                    MyUtil.show(ForgetActivity.this, "请输入您的真实的11位手机号");
                    return;
                }
                // The defaults "0" and 0 mean no earlier send, so the first request always passes.
                String toJudgeNum = judgeTime.getString("number", "0");

                long time = judgeTime.getLong("time", 0);
                long elapsed = System.currentTimeMillis() - time;

                // Blocks only when the same number was sent less than 180000 ms ago; sent at t and
                // clicked again at t+120000 gives elapsed 120000 and the toast, while a different
                // number passes at once.
                if (toJudgeNum.equals(et_phoneNumEditText.getText().toString().trim()) && elapsed < 180 * 1000) {
                    MyUtil.show(ForgetActivity.this, "请3分钟后重试");
                    return;
                }

                mProgressBar.show();

                // Runs on a fresh thread for each click rather than on ThreadPool.
                new Thread(getData).start();
            }
        });

        MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
    }

    private void initViews() {
        et_phoneNumEditText = (EditText) findViewById(R.id.etPhone);
        TextView tv_setting_title = (TextView) findViewById(R.id.tv_title);
        tv_setting_title.setText("忘记密码");
         tv_setting_title.setVisibility(View.VISIBLE);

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
        private final WeakReference<ForgetActivity> mActivity;

        private SafeHandler(ForgetActivity activity) {
            mActivity = new WeakReference<ForgetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
             ForgetActivity parent = mActivity.get();
            if (parent != null) {
                // The progress bar shown by the click handler is hidden before any outcome is
                // handled.
                parent.mProgressBar.dismiss();
                switch (msg.what) {

                case 0:
                    if (msg.arg1 == 0) {
                        
                        MyUtil.show(parent, "已经成功发出短信验证码，请注意查收");
                        // The number recorded here is read from the field when the reply arrives,
                        // not when the request was sent.
                        SharedPreferences.Editor editor1 = parent.judgeTime.edit();
                        editor1.putLong("time", System.currentTimeMillis());
                        editor1.putString("number", parent.et_phoneNumEditText.getText().toString().trim());
                        editor1.apply();
                        // FindPwdActivity reads the "phoneNum" extra in onStart; this screen
                        // finishes so that back does not return to it.
                        Intent intent = new Intent(parent, FindPwdActivity.class);
                        intent.putExtra("phoneNum", parent.et_phoneNumEditText.getText().toString().trim());// 把账号传过到下一个界面
                        parent.startActivity(intent);
                        parent.finish();
                    } else {
                        MyUtil.show(parent, msg.obj.toString());
                
                    }
                    break;

                case 1:
                    MyUtil.show(parent, "发送短信验证码发送失败");
                    break;

                }
            }
            
            super.handleMessage(msg);
        }
    }

}
