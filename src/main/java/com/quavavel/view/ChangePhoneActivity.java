/*
 * Lets a user change the account phone number by requesting an SMS code and then submitting the
 * number with that code. Both buttons check the input on the UI thread, show the progress dialog
 * and start a Runnable on a new thread. Each Runnable makes a GET request, parses a ResponeBean
 * and reports back to SafeHandler with a message code, and the handler updates the views. A
 * successful code request starts a once-per-second countdown, driven by message 127, that keeps
 * the send button disabled. The countdown value and the phone number are static, so they outlive
 * the activity instance.
 */
package com.quavavel.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
 * 更换手机号
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    private EditText etPhone, etCode;
    private Button btnSend;
    /**
     * Static so that a countdown survives leaving and reopening the screen; a value equal to
     * limitTime means no countdown is running.
     */
    private static int sendTime = 180;
    private static final int limitTime = 180;
    /**
     * Holds the last number that passed validation on send, and refills the field when the screen
     * is created again.
     */
    private static String phone = "";
    private int blueColor = Color.rgb(102, 160, 242);
    /**
     * The handler is bound to the thread that creates the activity, the main thread, so results
     * from the worker threads are handled where views can be touched.
     */
    private final SafeHandler handler = new SafeHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        initView();
    }

    private void initView() {
        etPhone = (EditText) findViewById(R.id.etPhone);
        etCode = (EditText) findViewById(R.id.etCode);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("更换手机号");
        findViewById(R.id.view).setVisibility(View.VISIBLE);
        btnSend = (Button) findViewById(R.id.btnSend);
        if (!phone.isEmpty()) {
            etPhone.setText(phone);
        }
        // A countdown left running by an earlier instance is resumed from the stored sendTime,
        // with the button disabled.
        if (sendTime != limitTime) {
            btnSend.setClickable(false);
            btnSend.setBackgroundColor(Color.GRAY);
            // Any pending tick is cleared first so only one 127 chain runs; two chains would
            // decrement sendTime twice a second.
            handler.removeMessages(127);
            handler.sendEmptyMessage(127);
        } else {
            btnSend.setClickable(true);
            btnSend.setBackgroundColor(blueColor);
        }
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPhone = etPhone.getText().toString().trim();
                if (!MyUtil.isCellphone(strPhone)) {
                    MyUtil.show(ChangePhoneActivity.this, "请输入您的真实的11位手机号");
                    return;
                }
                // Stored before the request is made, so a recreated screen shows this number even
                // if the request then fails.
                phone = strPhone;
                mProgressBar.show();
                new Thread(getData).start();
            }
        });
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPhone = etPhone.getText().toString().trim();
                if (!MyUtil.isCellphone(strPhone)) {
                    MyUtil.show(ChangePhoneActivity.this, "请输入您的真实的11位手机号");
                    return;
                }
                if (TextUtils.isEmpty(etCode.getText().toString().trim())) {
                    MyUtil.show(ChangePhoneActivity.this, "验证码不能为空！");
                    return;
                }
                mProgressBar.show();
                new Thread(subPhone).start();
            }
        });
        MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_leftTop) {
            onBackPressed();
        }
    }

    Runnable getData = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject param = new JSONObject();
                String timestamp = System.currentTimeMillis() + "";
                param.put("mobile", etPhone.getText().toString().trim());
                param.put("timestamp", timestamp);
                // The sign is computed with Consts.TRACE_KEY from the same mobile and timestamp
                // values that the query string sends.
                String url = "http://open3.vessel-portal.example/regist/SendModifyMobileCode?sign="
                        + DesUtils.Json2Sign(param, Consts.TRACE_KEY)
                        + "&timestamp=" + timestamp + "&mobile=" + URLEncoder.encode(etPhone.getText().toString().trim());
                ResponeBean responeBean = JSON.parseObject(NetUtils.doGet(url), ResponeBean.class);
                // A non-zero status sends the server's message under code 100, which falls into
                // the handler's default branch and is shown as-is.
                if (responeBean.getStatus() != 0) {
                    Message message = handler.obtainMessage();
                    message.obj = responeBean.getMsg();
                    message.what = 100;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                // Any exception, such as a failed request or a response that can't be parsed, is
                // reported as code 1.
                handler.sendEmptyMessage(1);
            }

        }
    };
    Runnable subPhone = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject param = new JSONObject();
                String timestamp = System.currentTimeMillis() + "";
                param.put("mobile", etPhone.getText().toString().trim());
                param.put("timestamp", timestamp);
                // Unlike getData, this request carries the session id from UserService and the
                // entered code, with no sign or timestamp.
                String url = "http://open3.vessel-portal.example/regist/ModifyMobile?sid=" + UserService.getInstance().sid + "&code=" + URLEncoder.encode(etCode.getText().toString().trim()) + "&mobile=" + URLEncoder.encode(etPhone.getText().toString().trim());
                ResponeBean responeBean = JSON.parseObject(NetUtils.doGet(url), ResponeBean.class);
                if (responeBean.getStatus() != 0) {
                    Message message = handler.obtainMessage();
                    message.obj = responeBean.getMsg();
                    message.what = 100;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(125);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(126);
            }

        }
    };

    /**
     * Holds the activity weakly so that queued or delayed messages don't keep a finished activity
     * in memory; once the activity is gone, incoming messages change nothing.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<ChangePhoneActivity> activityWeakReference;

        private SafeHandler(ChangePhoneActivity activity) {
            super();
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePhoneActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.mProgressBar.dismiss();
                switch (msg.what) {
                    case 0:
                        MyUtil.show(activity, "已经成功发出验证码，请注意查收短信。");
                        activity.btnSend.setClickable(false);
                        activity.btnSend.setBackgroundColor(Color.GRAY);
                        sendTime = limitTime;
                        sendEmptyMessage(127);
                        break;
                    case 1:
                        MyUtil.show(activity, "验证码发送失败，请尝试再次发送。");
                        break;
                    case 2:
                        MyUtil.show(activity, "该手机号已经注册过，如果忘记了密码，请使用找回密码功能");
                        break;
                    case 125:
                        MyUtil.show(activity, "修改手机号成功");
                        // After a successful change the send button is reset and the countdown is
                        // stopped.
                        activity.setSendButtonEnabled();
                        removeMessages(127);
                        break;
                    case 126:
                        MyUtil.show(activity, "修改手机号失败");
                        break;
                    case 127:
                        // countdown until the code can be sent again
                        if (sendTime == -1) {
                            activity.setSendButtonEnabled();
                        } else {
                            activity.btnSend.setText(sendTime + "");
                            sendTime--;
                            sendEmptyMessageDelayed(127, 1000);
                        }
                        break;
                    default:
                        String obj = (String) msg.obj;
                        MyUtil.show(activity, obj);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Restores the idle state; setting sendTime back to limitTime is what makes initView treat the
     * countdown as finished.
     */
    private void setSendButtonEnabled() {
        btnSend.setClickable(true);
        btnSend.setBackgroundColor(blueColor);
        btnSend.setText("发送验证码");
        sendTime = limitTime;
    }
}
