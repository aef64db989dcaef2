/*
 * Shows the recent message history for one ship, whose id and name come from the intent extras
 * SHIPID and SHIPNAME. While the activity is resumed, mRefreshShipHandler fetches
 * RequestUtils.getDplusRecentMsg every 15 seconds when UserService.isLogin is true. Results come
 * back to the main thread through SafeHandler, which dismisses the progress dialog and rebuilds
 * the list. The send button opens DPlusSendMsgActivity for the same ship, and the call button
 * requests a position and then reloads the messages.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.DplusRecentMsgBean;
import com.quavavel.utils.RequestUtils;
import com.quavavel.utils.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class DPlusInfosActivity extends BaseActivity implements
		OnClickListener {
	private final SafeHandler handler = new SafeHandler(this);

	private static class SafeHandler extends Handler {
		private final WeakReference<DPlusInfosActivity> weakReference;

		private SafeHandler(DPlusInfosActivity activity) {
			weakReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DPlusInfosActivity activity = weakReference.get();
			if (activity != null) {
				// Every result, including an empty one, closes the progress dialog opened by
				// getDplusRecentMsg.
				if (activity.mProgressBar.isShowing()) {
					activity.mProgressBar.dismiss();
				}
				
				switch (msg.what) {
				case GETDPUSMSGS:
					ArrayList<DplusRecentMsgBean.DplusRecentMsg> obj = (ArrayList<DplusRecentMsgBean.DplusRecentMsg>) msg.obj;
					activity.adapter = new MyAdapter(obj, activity);
					activity.lvMsg.setAdapter(activity.adapter);
					// Selecting position size(), one past the last row, scrolls the list to its
					// bottom.
					activity.lvMsg.setSelection(obj.size());
					break;
				case NODPLUSMSGS:
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}

	private ListView lvMsg;
	private Button btnSendMsg;
	private Button btnCallPos;
	private MyAdapter adapter;
	private String shipId;
	private String shipName;
	private static final int GETDPUSMSGS = 3;
	private static final int NODPLUSMSGS = 4;
	/**
	 * A polling loop on the main thread: each run asks for messages only when logged in, but
	 * always schedules the next run 15000 ms later. onResume clears any pending run and starts at
	 * once, and onPause removes the pending run, which ends the loop.
	 */
	private Handler mRefreshShipHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (UserService.isLogin) {
				getDplusRecentMsg(shipId);
			}
			mRefreshShipHandler.sendEmptyMessageDelayed(0, 15000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dplusinfos);
		shipId = getIntent().getStringExtra("SHIPID");
		shipName = getIntent().getStringExtra("SHIPNAME");
		initView();
	}

	private void initView() {
		lvMsg = (ListView) findViewById(R.id.lvMsg);
		lvMsg.setDividerHeight(0);
		btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
		btnCallPos = (Button) findViewById(R.id.btnCallPos);
		btnSendMsg.setOnClickListener(this);
		btnCallPos.setOnClickListener(this);
		TextView tvShipName = (TextView) findViewById(R.id.tv_title);
		tvShipName.setVisibility(View.VISIBLE);
		tvShipName.setText(shipName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_leftTop:
			onBackPressed();
			break;
		case R.id.btnSendMsg:
			Intent intent = new Intent(mContext, DPlusSendMsgActivity.class);
			intent.putExtra("SHIPID", shipId);
			startActivity(intent);
			break;
		case R.id.btnCallPos:
			callPos(shipId);
			break;
		default:
			break;
		}
	}

	public void getDplusRecentMsg(final String shipId) {
		mProgressBar.show();
		ThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<DplusRecentMsgBean.DplusRecentMsg> list = RequestUtils
						.getDplusRecentMsg(shipId);
				// An empty result sends NODPLUSMSGS, which only closes the progress dialog and
				// leaves the current list on screen.
				if (list.size() != 0) {
					Message msg = handler.obtainMessage();
					msg.what = GETDPUSMSGS;
					msg.obj = list;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(NODPLUSMSGS);
				}
			}
		});
	}

	private static class Viewholder {
		TextView tvFromMsg;
		TextView tvToMsg;
		TextView tvMsgTime;
	}

	private static class MyAdapter extends BaseAdapter {
		ArrayList<DplusRecentMsgBean.DplusRecentMsg> dps;

		DPlusInfosActivity activity;

		MyAdapter(ArrayList<DplusRecentMsgBean.DplusRecentMsg> dps,
				Context context) {
			// Reverses the caller's list in place before keeping it, so the list in the handler's
			// message is reordered as well.
			Collections.reverse(dps);
			this.dps = dps;
			activity = (DPlusInfosActivity) context;
		}

		@Override
		public int getCount() {
			return dps.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so a view hidden
			// with GONE for one message type is never reused for a row of the other type.
			Viewholder holder = new Viewholder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_dplus_infos, null);
			holder.tvFromMsg = (TextView) convertView
					.findViewById(R.id.tvFromMsg);
			holder.tvToMsg = (TextView) convertView.findViewById(R.id.tvToMsg);
			holder.tvMsgTime = (TextView) convertView
					.findViewById(R.id.tvMsgTime);
			convertView.setTag(holder);

			holder.tvMsgTime.setText(dps.get(position).Time);
			int type = dps.get(position).Type;
			// Type 2 or 4 fills the white tvToMsg and hides tvFromMsg. Any other type, for example
			// 1, fills the black tvFromMsg and hides tvToMsg.
			if (type == 2 || type == 4) {
				holder.tvFromMsg.setVisibility(View.GONE);
				holder.tvToMsg.setText(dps.get(position).Msg);
				holder.tvToMsg.setTextColor(Color.WHITE);
			} else {
				holder.tvToMsg.setVisibility(View.GONE);
				holder.tvFromMsg.setText(dps.get(position).Msg);
				holder.tvFromMsg.setTextColor(Color.BLACK);
			}

			return convertView;
		}
	}

	private void callPos(final String shipId) {
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int result = RequestUtils.callDplusPos(shipId);
				final String[] tips = new String[1];
				// Only a result of 0 counts as success.
				if (result == 0) {
					tips[0] = "呼叫成功，请稍候";
				} else
					tips[0] = "呼叫失败，请稍后再试";
				// SafeHandler belongs to the main thread, so the toast and the reload run there
				// after the request finishes on the pool thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, tips[0], Toast.LENGTH_SHORT).show();
						getDplusRecentMsg(shipId);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRefreshShipHandler.removeMessages(0);
		mRefreshShipHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRefreshShipHandler.removeMessages(0);
	}
}
