package com.quavavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;
import com.quavavel.utils.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * 发送dplus消息
 *
 */
public class DPlusSendMsgActivity extends BaseActivity implements View.OnClickListener {
	private Button btnSend;
	private EditText etMsg;
	private final SafeHandler handler=new SafeHandler(this);
	private String shipId;
	private static final int SENDMSGSUCCESS=3;      //发送消息成功
	private static final int SENDMSGFAIL=4; 		//发送消息失败
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senddplusmsg);
		initView();
		
		//得到shipid
		shipId=getIntent().getStringExtra("SHIPID");
		
		btnSend.setOnClickListener(this);
	};
	/**
	 * 初始化布局
	 */
	private void initView() {
		btnSend=(Button)this.findViewById(R.id.btnSend);
		etMsg=(EditText)this.findViewById(R.id.etMsg);
		//titlebar
		TextView tv_title=(TextView)this.findViewById(R.id.tv_title);
		tv_title.setText("发送消息");
		tv_title.setVisibility(View.VISIBLE);
	}
	/**
	 * 
	 * @param shipid  船的id
	 * @param msg    发送的消息
	 */
	public void sendDplusMsg(final String shipid,final String msg){
		mProgressBar.show();
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int type=RequestUtils.sendDplusMsg(shipid, msg);
				if(type!=0){
					handler.sendEmptyMessage(SENDMSGFAIL);
				}else{
					handler.sendEmptyMessage(SENDMSGSUCCESS);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			String msg=etMsg.getText().toString().trim();
			if(TextUtils.isEmpty(msg)){
				MyUtil.show(mContext, "信息不能为空！");
				return;
			}
			if(msg.length()>70){
				MyUtil.show(mContext, "发送文字不能超过70字符！");
				return;
			}
			try {
				msg=URLEncoder.encode(msg, "utf-8");
				sendDplusMsg(shipId, msg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_leftTop:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	private static class SafeHandler extends  Handler{
		private final WeakReference<DPlusSendMsgActivity> weakReference;  
		private SafeHandler(DPlusSendMsgActivity activity) {  
          weakReference = new WeakReference<DPlusSendMsgActivity>(activity);  
      }  
		@Override
		public void handleMessage(Message msg) {
			DPlusSendMsgActivity act=weakReference.get();
			if(act!=null){
				if(act.mProgressBar.isShowing())
					act.mProgressBar.dismiss();
			switch (msg.what) {
				case SENDMSGSUCCESS:             //发送成功
					MyUtil.show(act, "发送消息成功！");
					act.onBackPressed();
					break;
				case SENDMSGFAIL:			//发送失败
					MyUtil.show(act, "发送消息失败！");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}
 }
