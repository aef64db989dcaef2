/*
 * Second registration step: collects the password twice, the SMS code and the business types for
 * the phone number handed over by the previous screen, then submits them in a GET request on a new
 * thread. Types are picked in RegisterTypeActivity, come back as a boolean array aligned with
 * mTypeArray, and setType turns them into the comma-separated chooseTypes. The worker parses the
 * JSON reply into ResponeBean and reports through SafeHandler. On the main thread, SafeHandler
 * dismisses the progress dialog, shows the outcome and finishes the activity on success.
 * Validation runs in check and then in register, before the progress dialog appears.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ResponeBean;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static boolean DEBUG = false;
	private static String TAG = RegisterActivity.class.getSimpleName();
	private TextView tv_type;

	/**
	 * Stays "-1" until onStart reads the "phoneNum" extra; the value is sent as both mobile and
	 * username.
	 */
	private String phoneNum = "-1";
	/**
	 * Parallel to mTypeBoolean: flag i marks whether label i is chosen. The order and length must
	 * match RegisterTypeActivity, whose result replaces mTypeBoolean.
	 */
	private String[] mTypeArray = { "船东", "船代", "货主", "货代", "船舶管理",
			"船舶服务", "港航单位", "其他" };
	private boolean[] mTypeBoolean = { false, false, false, false, false, false,
			false, false };
	/**
	 * Scratch buffer reused across setType calls, which empties it after each use.
	 */
	private StringBuffer typeBuf = new StringBuffer();
	private String chooseTypes = "";

	private final RegisterActivity.SafeHandler handler = new SafeHandler(this);

	/**
	 * Static and holding the activity weakly, so queued messages do not keep it alive; messages
	 * that arrive after it has been collected are dropped.
	 */
	private static class SafeHandler extends Handler {
		private final WeakReference<RegisterActivity> weakReference;

		private SafeHandler(RegisterActivity activity) {
			this.weakReference = new WeakReference<RegisterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterActivity activity = weakReference.get();
			if (activity != null) {
				// Every message marks the end of a request, so the progress dialog shown in
				// register is dismissed first.
				activity.mProgressBar.dismiss();
				switch (msg.what) {
				case 2:
					MyUtil.show(activity,
							"该手机号已经注册过，如果忘记了密码，请使用找回密码功能");
					break;
				case 5:
					MyUtil.show(activity, "该用户已经被注册，请换一个用户名");
					break;
				case 6:
					MyUtil.show(activity, "已经注册成功");
					activity.finish();
					break;
				case 7:
					MyUtil.show(activity, "注册失败");
					break;
				case 8:
					MyUtil.show(activity, "验证码填写错误或验证码已经失效");
					break;
				case 9:
					MyUtil.show(activity, "网络异常，请查看网络情况");
					break;
				// Codes without their own case, such as 100 for a non-zero status, show the
				// server's message carried in msg.obj.
				default:
					MyUtil.show(activity, (String) msg.obj);
					break;
				}

			}

			super.handleMessage(msg);
		}

	}

	EditText et_password;
	EditText et_password1;
	EditText et_key;
	TextView tv_phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activiey_register);

		// initViews must run first, because initVars attaches a listener to tv_type.
		initViews();
		initVars();
	}

	private void initVars() {
		tv_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						RegisterTypeActivity.class);
				// Request code 11 is the one onActivityResult matches.
				startActivityForResult(intent, 11);
			}
		});
		findViewById(R.id.btn_register).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!check())
							return;
						register();
					}
				});

		MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
	}

	private void initViews() {
		findViewById(R.id.view).setVisibility(View.INVISIBLE);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password1 = (EditText) findViewById(R.id.et_password1);
		et_key = (EditText) findViewById(R.id.et_key);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_phoneNumber=(TextView)findViewById(R.id.tv_phoneNumber);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	

	private boolean check() {
		// Both lengths are counted after trimming, so "  abc123  " counts as 6 characters.
		String pass1 = et_password.getText().toString().trim();
		String pass2 = et_password1.getText().toString().trim();
		if (pass1.length() < 6 || pass1.length() > 20) {
			MyUtil.show(this, "密码请输入6-20位数字或者字母");
			return false;
		}
		if (!pass1.equals(pass2)) {
			MyUtil.show(this, "两次密码不一致");
			return false;
		}

		return true;
	}

	private void register() {
		// Only a minimum of six characters is checked; longer codes pass.
		if (et_key.getText().toString().trim().length() < 6) {
			MyUtil.show(this, "请输入6位手机验证码");
			return;
		}
		// Rejects an empty label and the placeholder label that setType writes back when the
		// selection is invalid.
		if (TextUtils.isEmpty(tv_type.getText().toString().trim())
				|| tv_type.getText().toString().trim().equals("业务类型")) {
			MyUtil.show(this, "请至少选择一项业务类型");
			return;
		}
		mProgressBar.show();
		// The worker reads the password and code fields itself when it runs.
		new Thread(registerRunnableNew).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			Bundle bundle = getIntent().getExtras();
			// With no extras, getExtras returns null and the resulting exception is caught, so
			// phoneNum keeps its previous value.
			phoneNum = bundle.getString("phoneNum");
			tv_phoneNumber.setText("短信验证码已发送至 "+phoneNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. If the picker is left with back, data is null, the exception
		// is caught and the previous selection stays.
		if (requestCode == 11) {
			try {
				mTypeBoolean = data.getBooleanArrayExtra("type");
				setType();
			} catch (Exception e) {
				e.printStackTrace();
			}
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

	// Builds the comma-separated business types; at most 3 may be chosen
	private void setType() {
		// Example: flags at indices 0 and 3 give mTypeArray[0] + "," + mTypeArray[3]. Four flags
		// reset the label and show a toast, while chooseTypes keeps its earlier value.
		int checkedCount = 0;
		int typeCount = mTypeBoolean.length;
		for (int i = 0; i < typeCount; i++) {
			if (mTypeBoolean[i])
				checkedCount++;
		}
		if (checkedCount > 3) {
			tv_type.setText("业务类型");
			Toast.makeText(RegisterActivity.this, "类型不能超过3个,请重选！",
					Toast.LENGTH_SHORT).show();
		}

		else if (checkedCount > 0) {
			for (int i = 0; i < typeCount; i++) {
				if (mTypeBoolean[i]) {
					typeBuf.append(mTypeArray[i]);
					typeBuf.append(",");
				}
			}
			// Drops the trailing comma; this branch always appended at least one type, so the
			// buffer is not empty.
			if (typeBuf.length() > 1)
				typeBuf.delete(typeBuf.length() - 1, typeBuf.length());
			chooseTypes = typeBuf.toString();
			// Cleared so the next call starts building from empty.
			typeBuf.delete(0, typeBuf.length());
			tv_type.setText(chooseTypes);

		} else {
			tv_type.setText("业务类型");
			Toast.makeText(RegisterActivity.this, "请至少选择一个！",
					Toast.LENGTH_SHORT).show();
		}
	}

	Runnable registerRunnableNew = new Runnable() {
		@Override
		public void run() {
			try {
				// Every value is URL-encoded with the one-argument URLEncoder.encode, which uses
				// the platform default charset.
				String tmp = NetUtils
						.doGet("http://open3.portal.example/regist/RegMobile?mobile="
								+ URLEncoder.encode(phoneNum)
								+ "&username="
								+ URLEncoder.encode(phoneNum)
								+ "&password="
								+ URLEncoder.encode(et_password.getText()
										.toString().trim())
								+ "&code="
								+ URLEncoder.encode(et_key.getText().toString().trim())
								+ "&source=1"
								+ "&biztype="
								+ URLEncoder.encode(chooseTypes));

				// Any exception, including one from an empty or malformed reply, ends in the catch
				// and message 9.
				ResponeBean bean = JSON.parseObject(tmp, ResponeBean.class);

				// Status 0 sends code 6 (success). Any other status sends code 100, which has no
				// case of its own, so the server's message is shown.
				if (bean.getStatus() != 0) {
					Message message = handler.obtainMessage();
					message.obj = bean.getMsg();
					message.what = 100;
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage();
					message.obj = bean.getMsg();
					message.what = 6;
					handler.sendMessage(message);
				}

			} catch (Exception e) {
				handler.sendEmptyMessage(9);
			}

		}
	};

}
