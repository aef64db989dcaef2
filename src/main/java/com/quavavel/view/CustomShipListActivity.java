/*
 * Shows the user's followed ships in an expandable list, one group per ship group and one row per
 * ship, and lets the user open a ship on the map, edit it or delete it. Each resume starts a
 * worker thread that calls RequestUtils.getGroup. Workers never touch views: they send Message
 * codes to SafeHandler, which updates Cache and rebuilds the adapter on the main thread through
 * initData. A static MMSI-prefix-to-flag map is loaded once from a CSV resource on a background
 * thread and read by getChildView to pick each row's flag icon.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.model.ShipGroupBean.Data;
import com.quavavel.model.ShipGroupBean.Ship;
import com.quavavel.storage.Cache;
import com.quavavel.utils.CsvUtils;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomShipListActivity extends BaseActivity implements
		OnClickListener {
	private final SafeHandler handler = new SafeHandler(this);

	/**
	 * Holds the activity only through a weak reference, so a pending worker message does not keep
	 * a finished activity alive. Messages that arrive after the activity has been collected are
	 * dropped.
	 */
	private static class SafeHandler extends Handler {
		private final WeakReference<CustomShipListActivity> activityWeakReference;

		private SafeHandler(CustomShipListActivity activity) {
			activityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CustomShipListActivity activity = activityWeakReference.get();
			if (activity != null) {
				switch (msg.what) {
				case 0:
					// The list is stored in Cache first, and the adapter is then built from
					// Cache.customList, so later deletes through Cache.deleteCustom change the
					// same list that is displayed.
					Cache.setCustomList((List<Data>) msg.obj);
					activity.initData(Cache.customList);
					break;
				case 1:
					MyUtil.show(activity, "获取关注列表失败");
					break;
				case DELESHIP:
						// arg1 carries the code from RequestUtils.deleteShip, and 0 means success.
						// The cached entry removed is the one saved in delShipItem when the
						// confirm dialog was opened.
						if (msg.arg1 == 0) {
							Cache.deleteCustom(activity.delShipItem.UserShipID);
							activity.initData(Cache.customList);
							MyUtil.show(activity, "删除成功！");
						} else {
							MyUtil.show(activity, "删除失败，请重试！");
						}
					break;
				// On success the whole group list is fetched again instead of being edited
				// locally.
				case DELGROUP:
					if (msg.arg1 == 0) {
						activity.getGroup();
						MyUtil.show(activity, "删除成功！");
					} else {
						MyUtil.show(activity, "删除失败，请重试！");
					}
					break;
				case 100:
					// Sent by getGroup when the response status is 100, and it carries the
					// response's msg text.
					activity.showLoginDialog((String)msg.obj);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	private ExpandableListView elv_showships;

	private TextView tv_corner;
	private Activity act;
	private Context mContext;
	
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private List<Data> shipList;

		/**
		 * Keeps the given list without copying it, so changes made to that list through Cache show
		 * up the next time a view is built.
		 */
		public MyExpandableListAdapter(List shipList) {
			this.shipList = shipList;
		}

		@Override
		public int getGroupCount() {
			return shipList.size();
		}

		@Override
		public Data getGroup(int groupPosition) {
			return shipList.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Returns the same element as getGroup.
		 */
		public Data getSelectGroup(int groupPosition) {
			return shipList.get(groupPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return shipList.get(groupPosition).UserShips.size();
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			return shipList.get(groupPosition).UserShips.get(childPosition).CustomName;
		}

		public Ship getItem(int groupPosition, int childPosition) {
			return shipList.get(groupPosition).UserShips.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 取MMSI
		public String getShipMMSI(int groupPosition, int childPosition) {
			return shipList.get(groupPosition).UserShips.get(childPosition).MMSI;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the plain group and child positions from getGroupId and getChildId.
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_shipslist, null);
				holder.tv_groupName = (TextView) convertView
						.findViewById(R.id.tv_groupName);
				holder.tv_groupNum = (TextView) convertView
						.findViewById(R.id.tv_groupNum);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 判断isExpanded就可以控制是按下还是关闭
			if (isExpanded) {
				if (getChildrenCount(groupPosition) > 0) {
					setTextImage(holder.tv_groupName,
							R.drawable.icon_list_expanded);
				}

			} else {
				setTextImage(holder.tv_groupName,
						R.drawable.icon_list_unexpanded);
			}
			holder.tv_groupName.setText(getGroup(groupPosition).getName());
			holder.tv_groupNum.setText(shipList.get(groupPosition).UserShips
					.size() + "");
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			ViewHolder_1 childHolder;
			if (convertView == null) {
				childHolder = new ViewHolder_1();
				convertView = getLayoutInflater().inflate(
						R.layout.item_custom_ships, null);
				childHolder.tv_shipName = (TextView) convertView
						.findViewById(R.id.tv_shipName);
				childHolder.tv_edit = (TextView) convertView
						.findViewById(R.id.tv_edit);
				childHolder.tv_delete = (TextView) convertView
						.findViewById(R.id.tv_delete);
				childHolder.view = convertView.findViewById(R.id.view_line);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ViewHolder_1) convertView.getTag();
			}

			// Rows are recycled, so every per-row setting, including the click listeners, is
			// applied again on each call.
			childHolder.tv_delete.setVisibility(View.VISIBLE);
			final String shipMMSI = getShipMMSI(groupPosition, childPosition);
			childHolder.tv_shipName
					.setText(shipList.get(groupPosition).UserShips
							.get(childPosition).CustomName);
			childHolder.tv_shipName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the ship on the map by its MMSI and then closes this list.
					MapManager.showOneShip(getShipMMSI(groupPosition,
							childPosition));
					act.finish();
				}
			});
			childHolder.tv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteCustomShip(getItem(groupPosition, childPosition));
				}
			});
			childHolder.tv_edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the collected group names to ModifyGroupActivity through its static
					// field, then gives this class a new empty list so the two no longer share
					// one.
					ModifyGroupActivity.groupNames = mGroupNames;
					mGroupNames = new ArrayList<String>();
					Intent intent = new Intent(act, ModifyCustomActivity.class);
					// The ship is handed over through a static field, which must be set before
					// startActivity so the next activity can read it.
					ModifyCustomActivity.modofyItem = getItem(groupPosition,
							childPosition);
					startActivity(intent);
				}
			});
			// Hides the divider under the last ship of a group. For example, with 3 ships,
			// childPosition 2 gives 2 + 1 == 3, so its line is hidden.
			if (getChildrenCount(groupPosition) == childPosition + 1) {
				childHolder.view.setVisibility(View.INVISIBLE);
			} else {
				childHolder.view.setVisibility(View.VISIBLE);
			}
			// Only a 9-character MMSI is looked up, using its first three characters as the key.
			// For example, "123456789" looks up "123". The lowercased value is then used as a
			// drawable name. A null flagMap, meaning not loaded yet or failed to load, a missing
			// key or an MMSI of another length all fall back to R.drawable.qita.
			if (shipMMSI.length() == 9 && flagMap != null) {
				String country = flagMap.get(shipMMSI.substring(0, 3));
				if (!TextUtils.isEmpty(country)) {
					String flag = country.toLowerCase();
					// The value "twn" is given the same drawable name as the fallback icon.
					if ("twn".equals(flag)) {
						flag = "qita";
					}
					int resid = getResources().getIdentifier(flag, "drawable",
							getPackageName());
					setTextImage(childHolder.tv_shipName, resid, 44, 29);
				} else {
					setTextImage(childHolder.tv_shipName, R.drawable.qita, 44,
							29);
				}
			} else {
				setTextImage(childHolder.tv_shipName, R.drawable.qita, 44, 29);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	public class ViewHolder {
		TextView tv_groupName;
		TextView tv_groupNum;
	}

	public class ViewHolder_1 {
		TextView tv_shipName;
		TextView tv_edit;
		TextView tv_delete;
		View view;
	}

	private static boolean DEBUG = false;
	private static String TAG = CustomShipListActivity.class.getSimpleName();
	/**
	 * Static, so the parsed table is shared by every instance and survives until the process ends.
	 * It is null until init's worker assigns it and is set back to null if reading the CSV fails.
	 */
	private static HashMap<String, String> flagMap = null;
	private static final int DELESHIP = 2;
	private static final int DELGROUP = 5;

	/**
	 * Passed to ModifyGroupActivity when a ship is edited. It is static, so all instances share
	 * it.
	 */
	private static List<String> mGroupNames = new ArrayList<String>();
	private MyExpandableListAdapter elaAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customshiplist);
		act = this;
		mContext = this;
		initView();
		// The CSV is parsed only when no earlier instance has filled the static map.
		if (flagMap == null || flagMap.isEmpty()) {
			init();
		}
		// 判断第一次使用
		SharedPreferences spf = getSharedPreferences("userSetting", MODE_PRIVATE);
		boolean tip = spf.getBoolean("customTip", false);
		if (!tip) {// 第一次显示
			// The flag is saved before the dialog is shown, so the tip appears only on the first
			// launch even if the dialog is never confirmed.
			spf.edit().putBoolean("customTip", true).commit();
			// 弹框说明
			showTip();
		}
	}

	private void showTip() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("向左滑动船舶可以删除/编辑")
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 初始化View
	 */
	public void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的关注");

		tv_corner = (TextView) findViewById(R.id.tv_corner);
		tv_corner.setVisibility(View.VISIBLE);
		tv_corner.setText("分组管理");
		tv_corner.setOnClickListener(this);

		findViewById(R.id.view).setVisibility(View.VISIBLE);
		elv_showships = (ExpandableListView) findViewById(R.id.elv_showships);
	}

	/**
	 * Builds flagMap from the raw resource mmsi_country on a background thread, using column 0 of
	 * each row as the key and column 1 as the value. The onCreate that starts it does not wait for
	 * it to finish.
	 */
	private void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<List<String>> list = CsvUtils.readCSVFile(
							CustomShipListActivity.this, R.raw.mmsi_country);
					// 生成船旗映射表
					CustomShipListActivity.flagMap = new HashMap<String, String>();
					for (int i = 0; i < list.size(); i++) {
						try {
							List<String> item = list.get(i);
							CustomShipListActivity.flagMap.put(item.get(0), item.get(1));
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					CustomShipListActivity.flagMap = null;
				}
			}
		}).start();
	}

	/**
	 * Builds a new adapter for each list it receives.
	 */
	public void initData(List customlist) {
		elaAdapter = new MyExpandableListAdapter(customlist);
		elv_showships.setAdapter(elaAdapter);
		elv_showships
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// Collapses every other group whenever one group expands, so at most one
						// group is open at a time.
						for (int i = 0; i < elaAdapter.getGroupCount(); i++) {
							if (groupPosition != i) {
								elv_showships.collapseGroup(i);
							}
						}
					}
				});
	}

	/**
	 * 给textview上显示的图片设置大小
	 * 
	 * @param textView
	 *            图片要设置的textview
	 * @param resId
	 *            图片resourse id
	 */
	public void setTextImage(TextView textView, int resId) {
		Drawable image = getResources().getDrawable(resId);
		// setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized from
		// its minimum width and height and shown on the left side of the text.
		image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
		textView.setCompoundDrawables(image, null, null, null);
	}

	/**
	 * 给textview上显示的图片设置大小
	 * 
	 * @param textView
	 *            图片要设置的textview
	 * @param resId
	 *            图片resourse id
	 * @param width
	 *            设置图片宽
	 * @param height
	 *            设置图片高
	 */
	public void setTextImage(TextView textView, int resId, int width, int height) {
		Drawable image = getResources().getDrawable(resId);
		// The size is given in dp. For example, at density 1.5, 44 × 29 dp becomes 66 × 44 px.
		image.setBounds(0, 0, dip2px(width), dip2px(height));
		textView.setCompoundDrawables(image, null, null, null);
	}

	/**
	 * dip转换为px
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 29 dp at
		// density 1.5 is 43.5 + 0.5 = 44.0, which gives 44.
		return (int) (dpValue * scale + 0.5f);
	}

	public void getGroup() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each outcome reaches the main thread as a message: what 100 for status 100, what
				// 0 with the list, or what 1 when the data is null. A null bean sends nothing, so
				// the list keeps its current content.
				ShipGroupBean bean = RequestUtils.getGroup();
				if (bean != null) {
					if (bean.status == 100) {
						Message msg =  new Message();
						msg.what = 100;
						msg.obj = bean.msg;
						handler.sendMessage(msg);
						return;
					}
					List<Data> list = bean.data;
					if (list != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 0;
						msg.obj = list;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_leftTop:
			onBackPressed();
			break;
		case R.id.tv_corner:
			Intent intent = new Intent(this, GroupManagerActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * The worker and the DELESHIP case read this field later, so opening a second confirm dialog
	 * before the first delete finishes replaces the ship they will use.
	 */
	private ShipGroupBean.Ship delShipItem;
	/**
	 * The chosen ship is kept in delShipItem, because both the worker and the result handler read
	 * it from there.
	 */
	private void deleteCustomShip(Ship item) {
		String title = item.CustomName;
		delShipItem = item;
		new AlertDialog.Builder(mContext)
		 			.setTitle(title)
					.setMessage("\n确认删除关注？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteCustomShip();
									dialog.dismiss();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
	}
	
		/**
		 * Sends DELESHIP with the code returned by RequestUtils.deleteShip in arg1. obtainMessage
		 * takes the Message from the handler's pool.
		 */
		private void deleteCustomShip() {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					int error = RequestUtils.deleteShip(delShipItem.UserShipID);
					Message msg = handler.obtainMessage();
					msg.what = DELESHIP;
					msg.arg1 = error;
					handler.sendMessage(msg);
				}
			}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is refetched on every resume, so changes made in ModifyCustomActivity or
		// GroupManagerActivity appear when the user returns.
		getGroup();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger lift, any row that SwipeItemLayout.getViewCache returns is smoothly
		// closed before the event is dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			SwipeItemLayout cacheItem = SwipeItemLayout.getViewCache();
			if (cacheItem != null) {
				cacheItem.smoothClose();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
