/*
 * Edits a followed ship's custom name, remark and group. The caller must set the static modofyItem
 * before starting this screen; onCreate takes its UserShipID and current group from it. On submit,
 * the chosen group name is turned into an index into Cache.getCustomIdArray(), and editShip sends
 * the request on a worker thread. The JSON status comes back through SafeHandler on the main
 * thread, which hides the progress dialog, shows a message and finishes the screen only on status
 * 0.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改自定义页面activity
 *
 */
public class ModifyCustomActivity extends BaseActivity implements
		View.OnClickListener {
	public static int T = 0;
	private static boolean DEBUG;
	private static String TAG = ModifyCustomActivity.class.getSimpleName();

	/**
	 * Static input from the caller; it must be non-null, since onCreate and initView read it
	 * without a check.
	 */
	public static ShipGroupBean.Ship modofyItem;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		// The assignment inside the argument stores UserShipID in id, which editShip sends later;
		// a null group is handled in initView.
		this.shipGroup = Cache.getGroupByUserShipId(id = modofyItem.UserShipID);
		// Must come before setContentView, because Android rejects window feature requests after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_custom);

		initView();
		// 点击背景隐藏键盘
		MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
	}

	String[] customIdArray;

	public void initView() {
		TextView tv = (TextView) this.findViewById(R.id.tv_title);
		tv.setText("修改关注");
		tv.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		
		et_groupName = (TextView)this.findViewById(R.id.et_groupName);
		et_customShipName = (EditText)this.findViewById(R.id.et_customShipName);
		et_comment = (EditText)this.findViewById(R.id.et_comment);
		
		et_groupName.setOnClickListener(this);
		et_customShipName.setText(modofyItem.CustomName);
		// Puts the cursor at the end of the prefilled name.
		et_customShipName.setSelection(modofyItem.CustomName.length()); //设置光标位置
		et_comment.setText(modofyItem.Remark);
		// With no group or an empty group name, the label keeps its layout text.
		if (shipGroup != null && !"".equals(shipGroup.GroupName)) {
			et_groupName.setText(shipGroup.GroupName);
		}
	}

	/**
	 * Index into customIdArray sent as the group id. The picker sets it to the chosen position; on
	 * submit, a name found at position i sets it to i+1, so a match at 0 sends customIdArray[1].
	 * With no match, the last value stays.
	 */
	private int GroupIdIndex = 0;
	@Override
	public void onClick(View v) {
		String groupName, customName, remark;
		switch (v.getId()) {
		case R.id.et_groupName:
			// Names are read from Cache again each time the picker opens.
			customNameArray = Cache.getCustomNameArray();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("选择关注分组").setItems(customNameArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_groupName.setText(customNameArray[which]);
						GroupIdIndex = which;
						dialog.dismiss();
					}
				});
			builder.show();
			break;

		case R.id.iv_leftTop:
			this.onBackPressed();
			break;

		case R.id.btn_submit:
			groupName = et_groupName.getText().toString().trim();
			// The default group label is submitted as an empty name.
			if (Cache.Defalt_Group_Name.equals(groupName)) {
				groupName = "";
			}
			customName = et_customShipName.getText().toString().trim();
			remark = et_comment.getText().toString().trim();
			customIdArray = Cache.getCustomIdArray();
			customNameArray = Cache.getCustomNameArray();
			for (int i = 0; i < customNameArray.length; i++) {
				if (customNameArray[i].equals(groupName)) {
					GroupIdIndex = i+1;
					break;
				}
			}
			// Only the custom name is required; the remark may be empty.
			if ("".equals(customName)) {
				MyUtil.show(this, "请输入自定义船名");
			} else {
				editShip(id, modofyItem.MMSI, customIdArray[GroupIdIndex],customName, remark);
				// The progress dialog from BaseActivity is dismissed by the handler whatever the
				// outcome.
				mProgressBar.show();
			}
			break;
		}
	}

	/** 关注ID */
	String shipId = "";
	private String id = "";

	/** 关注分组名称 */
	String[] customNameArray;

	/** 修改关注 */
	public void editShip(final String id, final String mmsi, final String groupid, final String myshipname, final String remark) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; every outcome, including a null or empty response
				// (TextUtils.isEmpty covers both), ends in exactly one handler message.
				String response = RequestUtils.editShip(id, mmsi, groupid, myshipname, remark);
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jObj = new JSONObject(response);
						int status = jObj.getInt("status");
						// Status 0 is sent without text. Any other status carries the server's msg
						// (or, without one, 修改关注失败) as obj, which the handler shows.
						if (status == 0) {
							handler.sendEmptyMessage(status);
						}else {
							String msg = jObj.optString("msg", "修改关注失败");
							Message message = handler.obtainMessage();
							message.what = status;
							message.obj = msg;
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
						// Covers both malformed JSON and a missing status field, because getInt
						// throws when the key is absent.
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(1, "修改关注失败"));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(1, "修改关注失败"));
				}
			}
		}).start();
	}

	/**
	 * Holds the activity only weakly, so a reply that arrives after the activity is collected is
	 * dropped. Created during field initialization on the main thread, it posts to the main
	 * looper.
	 */
	private static class SafeHandler extends Handler {
	        private final WeakReference<ModifyCustomActivity> activityWeakReference;

	        private SafeHandler(ModifyCustomActivity activity) {
	            activityWeakReference = new WeakReference<>(activity);
	        }

	        @Override public void handleMessage(Message msg) {
				ModifyCustomActivity activity = activityWeakReference.get();
				if(activity != null){
					activity.mProgressBar.dismiss();
					// Every non-zero message sent by editShip carries a String in obj, so the cast
					// holds.
					if (msg.what != 0) {
						MyUtil.show(activity, (String)msg.obj);
					} else {
						MyUtil.show(activity, "修改关注成功");
						activity.finish();
					}
				}
				super.handleMessage(msg);
			}
	 }
	 private final SafeHandler handler = new SafeHandler(this);

	EditText et_customShipName;
	EditText et_comment;
	TextView et_groupName;

	private ShipGroupBean.Data shipGroup;

	@Override
	protected void onStart() {
		super.onStart();
	}

	public final class ViewHolder {

		public TextView content;
	}
}
