/*
 * Voice search screen. onCreate binds a SpeechRecognizer to VoiceRecognitionService, registers
 * this activity as its listener, wires up the views and asks for the microphone permission.
 * Pressing the VoiceSearchView starts listening and releasing it stops. The recognizer then
 * reports back through the RecognitionListener callbacks, which write either an error message or
 * the best match into tv_result. The trimmed match is kept in result, which the search and delete
 * buttons share: search forwards it to FindShipActivity, while delete clears it and brings back
 * the close button.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.speech.VoiceRecognitionService;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.widget.VoiceSearchView;
import com.quavavel.widget.onSearchViewClick;

import java.util.ArrayList;

public class VoiceInputActivity extends BaseActivity implements RecognitionListener {
    private final static int EVENT_ERROR = 11;
    private final static int EVENT_ENGINE_SWITCH = 12;
    private VoiceSearchView voiceSearchView;
    private TextView tv_result, tv_search, tv_remind, tv_delete;
    private ImageView img_finish;
    private SpeechRecognizer speechRecognizer;
    boolean isSearch = true;
    private String result = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_input);
        // Naming the service component makes the recognizer use that service instead of the system
        // default recognizer.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
        speechRecognizer.setRecognitionListener(this);
        // initViews must run before initVars, because the listeners set up there dereference the
        // view fields.
        initViews();
        initVars();
        initPermission();
    }


    // 检查麦克风权限
    private void initPermission() {
        // Starting from denied means that a check which throws is treated as no permission.
        int checkRecordPermission = PackageManager.PERMISSION_DENIED;
        try {
            checkRecordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 提示没有权限，并进行权限请求
        if (checkRecordPermission != PackageManager.PERMISSION_GRANTED) {
            // When the rationale dialog is shown, its confirm button makes the request; otherwise
            // the request is made immediately.
            if (shouldRequest()) {
                // 已显示权限说明弹框
            } else {
                String[] perm = {Manifest.permission.RECORD_AUDIO};
                ActivityCompat.requestPermissions(this, perm, 1);// 1  是请求码，返回的结果会带回这个 requestCode
            }
        }
    }


    // 需要说明权限用途时弹出说明框并返回true
    private boolean shouldRequest() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            // 解释权限用途的弹框，一般是提示用户然后这里在 触发权限获取
            explainDialog();
            return true;
        } else {
            return false;
        }
    }

    // 解释权限用途的弹框，一般是提示用户然后这里在 触发权限获取
    private void explainDialog() {
        new AlertDialog.Builder(this)
                .setMessage("应用需要获取您的麦克风权限,是否授权？")
                .setPositiveButton("确定", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface
                                                dialog, int which) {

                        String[] perm = {Manifest.permission.RECORD_AUDIO};
                        ActivityCompat.requestPermissions(VoiceInputActivity.this, perm, 1);// 1  是请求码，返回的结果会带回这个 requestCode
                    }
                }).setNegativeButton("取消", null).create().show();
    }


    /**
     * Opens this app's system settings page in a new task that is kept out of history and recents,
     * so the user can grant the permission by hand.
     */
    private void openAppDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("语音搜索需要麦克风权限，请到 “应用信息 -> 权限” 中授予！");
        builder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    private void initViews() {
        tv_remind = findViewById(R.id.tv_voice_remind);
        voiceSearchView = findViewById(R.id.voice_search);
        tv_result = findViewById(R.id.tv_search_result);
        tv_search = findViewById(R.id.tv_search);
        img_finish = findViewById(R.id.img_finish);
        tv_delete = findViewById(R.id.tv_delete);
    }

    private void initVars() {

        voiceSearchView.setOnSearchViewClick(new onSearchViewClick() {
            @Override
            public void onViewStart() {

                // The permission is checked again on every press, because it can change while this
                // screen is open.
                int checkRecordPermission = PackageManager.PERMISSION_DENIED;
                try {
                    checkRecordPermission = ContextCompat.checkSelfPermission(VoiceInputActivity.this, Manifest.permission.RECORD_AUDIO);
                } catch (Exception e) {

                }
                // 没有麦克风权限，进行提示
                if (checkRecordPermission != PackageManager.PERMISSION_GRANTED) {
                    openAppDetails();
                }
                // Listening starts whether or not the check passed. The previous text is cleared
                // and search and delete are hidden, so each attempt begins from a blank state.
                start();
                tv_remind.setVisibility(View.INVISIBLE);
                tv_search.setVisibility(View.GONE);
                tv_result.setText("");
                tv_delete.setVisibility(View.GONE);
            }

            @Override
            public void onViewStop() {
                stop();
                tv_remind.setVisibility(View.VISIBLE);
            }
        });


        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while no recognized text is stored; otherwise the text goes to
                // FindShipActivity under the extra key "result" and this screen closes.
                if (!result.equals("")) {
                    Intent intent = new Intent(VoiceInputActivity.this, FindShipActivity.class);
                    intent.putExtra("result", result);
                    startActivity(intent);
                    finish();
                }
            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to its starting state: empty text, search and delete hidden,
                // and the close button shown.
                if(!result.equals("")){
                    result = "";
                    tv_result.setText(result);
                    tv_search.setVisibility(View.GONE);
                    tv_delete.setVisibility(View.GONE);
                    img_finish.setVisibility(View.VISIBLE);
                }
            }
        });

        img_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i("asd", "准备就绪");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i("asd", "检测到用户开始说话");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Log.i("asd", "检测到用户已停止说话");
    }

    @Override
    public void onError(int error) {
        // Codes not listed leave the builder empty, so only the retry suffix is shown.
        StringBuilder sb = new StringBuilder();
        switch (error) {
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append("没有语音输入");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append("网络问题");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sb.append("没有匹配的识别结果");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                break;
            default:
                break;
        }
        isSearch = false;
        tv_result.setText(sb.toString() + "  请重试");
    }

    @Override
    public void onResults(Bundle results) {
        // "results_recognition" is the value of SpeechRecognizer.RESULTS_RECOGNITION, and the
        // first entry is the top candidate. The label shows the raw text, while result keeps a
        // trimmed copy. The search and delete buttons then replace the close button.
        ArrayList<String> nbest = results.getStringArrayList("results_recognition");
        tv_result.setText(nbest.get(0));
        result = nbest.get(0).trim();
        tv_search.setVisibility(View.VISIBLE);
        tv_delete.setVisibility(View.VISIBLE);
        img_finish.setVisibility(View.GONE);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    /**
     * Event types 11 and 12 are codes defined by the service, not SpeechRecognizer constants. Type
     * 11 carries a "reason", and type 12 carries an "engine_type" where 0 means online and any
     * other value means offline.
     */
    @Override
    public void onEvent(int eventType, Bundle params) {
        switch (eventType) {
            case EVENT_ERROR:
                // Concatenating with "" turns a missing reason into the text "null" instead of
                // throwing.
                String reason = params.get("reason") + "";
                Log.i("asd", "" + reason);
                break;
            case EVENT_ENGINE_SWITCH:
                int type = params.getInt("engine_type");
                Log.i("asd", "切换至" + (type == 0 ? "在线" : "离线"));
                break;
        }
    }

    public void start() {
        Log.i("asd", "1.1");
        // An empty intent leaves every recognition setting to the service defaults.
        Intent intent = new Intent();
        speechRecognizer.startListening(intent);
    }

    public void stop() {

        speechRecognizer.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the recognizer's service connection; the recognizer must not be used after
        // this.
        speechRecognizer.destroy();
    }
}
