package com.quavavel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.DplusShipBean;
import com.quavavel.utils.RequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 我的D+列表界面
 *
 */
public class DPlusShipsActivity extends BaseActivity implements View.OnClickListener {
	private ListView lv_ships;
	private MyAdapter adapter;
	private ArrayList<String> mNewMsgs;
	private FrameLayout fl_noship;
	
	private final SafeHandler handler=new SafeHandler(this);
	private static final int GETDPLUSSHIPS=3;      //获取d＋船信息成功
	private static final int NODPLUSSHIPS=4; 			//获取d＋船信息失败
	private static final int GETISNEWMSG=5; 			//获取d＋船新消息成功
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dplusships);
		
		initView();
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		getDplusShips();
	}
	/**
	 * 初始化布局
	 */
	private void initView() {
		lv_ships=(ListView)this.findViewById(R.id.lv_ships);
		fl_noship=(FrameLayout)this.findViewById(R.id.fl_noship);
		//titlebar
		TextView tv_title=(TextView)this.findViewById(R.id.tv_title);
		tv_title.setText("我的D+船");
		tv_title.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取用户d＋船列表
	 */
	public void getDplusShips(){
		mProgressBar.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<DplusShipBean.DplusShip> values=RequestUtils.getDplusShips();
				if(values.size()!=0){
					Message msg=handler.obtainMessage();
					msg.what=GETDPLUSSHIPS;
					msg.obj=values;
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage(NODPLUSSHIPS);
				}
			}
		}).start();
	}
	/**
	 * 获取有新消息的d＋船id列表
	 */
	public void getDplusIsNewMsg(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> values=RequestUtils.getDplusIsNewMsg();
				Message msg=handler.obtainMessage();
				msg.what=GETISNEWMSG;
				msg.obj=values;
				handler.sendMessage(msg);
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_leftTop:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	private static class SafeHandler extends  Handler{
		private final WeakReference<DPlusShipsActivity> weakReference;  
		private SafeHandler(DPlusShipsActivity activity) {  
          weakReference = new WeakReference<DPlusShipsActivity>(activity);  
      }  
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			DPlusShipsActivity act=weakReference.get();
			if(act!=null){
				if(act.mProgressBar.isShowing())
					act.mProgressBar.dismiss();
			switch (msg.what) {
				case GETDPLUSSHIPS:             //获取成功
					ArrayList<DplusShipBean.DplusShip> values=(ArrayList<DplusShipBean.DplusShip>) msg.obj;
					act.fl_noship.setVisibility(View.GONE);
					act.adapter=new MyAdapter(values, act);
					act.lv_ships.setAdapter(act.adapter);
					act.getDplusIsNewMsg();
					break;
				case NODPLUSSHIPS:			//获取失败
					act.fl_noship.setVisibility(View.VISIBLE);
					break;
				case GETISNEWMSG:			//获取新消息成功
					act.mNewMsgs=(ArrayList<String>) msg.obj;
					if(act.adapter!=null)
					act.adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * 所有d+船
	 *
	 */
	private static class MyAdapter extends  BaseAdapter{
		ArrayList<DplusShipBean.DplusShip> dps;
		DPlusShipsActivity activity;
		public MyAdapter(ArrayList<DplusShipBean.DplusShip> dps,Context context){
			this.dps=dps;
			this.activity=(DPlusShipsActivity) context;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.item_dplus_ships, null);
			}
			TextView tv_ship_name=(TextView) convertView.findViewById(R.id.tv_shipName);
			View view=convertView.findViewById(R.id.view);
			tv_ship_name.setText(dps.get(position).shipName);
			if(position+1==getCount()){
				view.setVisibility(View.INVISIBLE);
			}else{
				view.setVisibility(View.VISIBLE);
			}
			if(activity.mNewMsgs!=null){
				if(activity.mNewMsgs.contains(dps.get(position).shipId+"")){
					Drawable drawableMail = activity.getResources().getDrawable(R.drawable.ic_mail_unread);
					drawableMail.setBounds(0, 0, drawableMail.getMinimumWidth(), drawableMail.getMinimumHeight());
					tv_ship_name.setCompoundDrawables(drawableMail,null,null,null);
				}else {
					Drawable drawableMail = activity.getResources().getDrawable(R.drawable.ic_mail_read);
					drawableMail.setBounds(0, 0, drawableMail.getMinimumWidth(), drawableMail.getMinimumHeight());
					tv_ship_name.setCompoundDrawables(drawableMail,null,null,null);
				}
			}else{
				Drawable drawableMail = activity.getResources().getDrawable(R.drawable.ic_mail_read);
				drawableMail.setBounds(0, 0, drawableMail.getMinimumWidth(), drawableMail.getMinimumHeight());
				tv_ship_name.setCompoundDrawables(drawableMail,null,null,null);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity, DPlusInfosActivity.class);
					intent.putExtra("SHIPID", dps.get(position).shipId+"");
					intent.putExtra("SHIPNAME", dps.get(position).shipName+"");
					Log.i("asdw",dps.get(position).shipName+"sdf"+dps.get(position).shipId);
					activity.startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
}
