/*
 * First registration step: once the agreement box is ticked and the number passes
 * MyUtil.isCellphone, requests an SMS code for it on ThreadPool. The request carries the mobile
 * and a millisecond timestamp in the query, and also inside a JSON object signed by
 * DesUtils.Json2Sign with Consts.TRACE_KEY. SafeHandler gets the outcome on the main thread. On
 * success it starts RegisterActivity with the trimmed number as "phoneNum" and finishes this
 * screen; otherwise it shows a message and leaves the form open for another try. The privacy and
 * agreement links open SuggestActivity with type 3 or 2.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.consts.Consts;
import com.quavavel.model.ResponeBean;
import com.quavavel.utils.DesUtils;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ThreadPool;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class RegisterSmsActivity extends BaseActivity implements View.OnClickListener {
    private EditText etPhone;
    private CheckBox cbAgree;

    private final SafeHandler handler = new SafeHandler(this);

    /**
     * Holds the activity weakly; a reply that arrives after the activity has been collected is
     * ignored.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<RegisterSmsActivity> activityWeakReference;

        private SafeHandler(RegisterSmsActivity activity) {
            this.activityWeakReference = new WeakReference<RegisterSmsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterSmsActivity activity = activityWeakReference.get();
            if (activity != null){
                // Each message ends the request started by the send button, so the progress dialog
                // is dismissed first.
                activity.mProgressBar.dismiss();
                switch (msg.what) {
                    case 0:
                        MyUtil.show(activity, "已经成功发出验证码，请注意查收短信。");
                        Intent intent = new Intent(activity, RegisterActivity.class);
                        // Reads the field again when the reply arrives; this is the number that
                        // was sent unless it was edited in the meantime.
                        intent.putExtra("phoneNum", activity.etPhone.getText().toString().trim());
                        activity.startActivity(intent);
                        activity.finish();
                        break;
                    case 1:
                        MyUtil.show(activity, "验证码发送失败，请尝试再次发送。");
                        break;
                    case 2:
                        MyUtil.show(activity, "该手机号已经注册过，如果忘记了密码，请使用找回密码功能");
                        break;
                    // Handles code 100 (non-zero status) by showing the server's message.
                    default:
                        MyUtil.show(activity, (String) msg.obj);
                        break;
                }
            }
            super.handleMessage(msg);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_sms);

        initViews();

        initVars();
    }

    private void initVars() {
        findViewById(R.id.btnSend).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The agreement is checked before the number, and the progress dialog is
                        // shown only when a request is actually sent.
                        if (!cbAgree.isChecked()) {
                            MyUtil.show(RegisterSmsActivity.this, "请勾选《隐私政策》和《服务条款》");
                            return;
                        }
                        String phone = etPhone.getText().toString().trim();
                        if (!MyUtil.isCellphone(phone)) {
                            MyUtil.show(RegisterSmsActivity.this, "请输入您的真实的11位手机号");
                            return;
                        }

                        mProgressBar.show();
                        sendSMS();

                    }
                }
        );
        MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
    }

    private void initViews() {
        etPhone = (EditText) findViewById(R.id.etPhone);
        cbAgree = (CheckBox)findViewById(R.id.cbAgree);
    }

    private void sendSMS(){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject bodyJson = new JSONObject();
                    // One timestamp string is used for both the signed body and the query
                    // parameter, so the two always match.
                    String timestamp = "" + System.currentTimeMillis();
                    bodyJson.put("mobile", etPhone.getText().toString().trim());
                    bodyJson.put("timestamp", timestamp);
                    // Only the mobile is URL-encoded; the signature is appended exactly as
                    // Json2Sign returns it.
                    String tmp = NetUtils.doGet("http://open3.portal.example/regist/SendRegCode?sign="
                            + DesUtils.Json2Sign(bodyJson, Consts.TRACE_KEY) + "&timestamp=" + timestamp + "&mobile="
                            + URLEncoder.encode(etPhone.getText().toString().trim()));
                    ResponeBean bean = JSON.parseObject(tmp, ResponeBean.class);
                    // A non-zero status becomes code 100 with the server's message; zero becomes
                    // code 0 (success).
                    if (bean.getStatus() != 0) {
                        Message message = handler.obtainMessage();
                        message.obj = bean.getMsg();
                        message.what = 100;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    // Any failure, from the network or from an unparsable reply, is reported as
                    // code 1.
                    handler.sendEmptyMessage(1);
                }

            }
        });
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_leftTop:
                onBackPressed();
                break;
            case R.id.tvPrivacy:
                Intent privacyIntent = new Intent(this, SuggestActivity.class);
                privacyIntent.putExtra("type", 3);
                startActivity(privacyIntent);
                break;
            case R.id.tvAgreement:
                Intent agreementIntent = new Intent(this, SuggestActivity.class);
                agreementIntent.putExtra("type", 2);
                startActivity(agreementIntent);
                break;
        }
    }

}
