/*
 * Adds a new ship group or renames and recolors an existing one. The caller sets the static title,
 * groupName and groupNames first, and title equal to 添加分组 selects add mode. Twelve color swatches
 * share one index, colorIndex, with the parallel arrays colors and clolrs. Submit checks the name,
 * builds shipGroup and starts either addUserGroup or editGroup on a worker thread. SafeHandler
 * tells the replies apart by arg1. A successful edit updates the cached group object in place, and
 * a successful add appends the new group to Cache.customList.
 */
package com.quavavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModifyGroupActivity extends BaseActivity implements View.OnClickListener {
	public static int type = 0;
	/**
	 * In edit mode, the name of the group being changed; used for the cache lookup and as the
	 * input hint.
	 */
	public static String groupName;
	/**
	 * Existing names checked for duplicates on submit; it must be set before the 完成 button is
	 * pressed.
	 */
	public static List<String> groupNames;
	private static boolean DEBUG;
	private static String TAG = ModifyGroupActivity.class.getSimpleName();
	/**
	 * Must be non-null before launch, because initView and onClick compare it without a check.
	 */
	public static String title;
	EditText et_groupName;
	/**
	 * clolrs[i] is the hex text of colors[i]; initView uses it to match a group's stored Color
	 * string to a swatch, so #ed1b24 selects index 2.
	 */
	final String clolrs[] = { "#e539cf", "#ce95ff", "#ed1b24", "#ff7747", "#ffba8c",
            "#474bff", "#2b95f8", "#51e0ff", "#009345", "#999900","#8cc63e", "#75ffa2"};
	
	final int colors[] = { 0xffe539cf, 0xffce95ff, 0xffed1b24, 0xffff7747, 0xffffba8c,
            0xff474bff, 0xff2b95f8, 0xff51e0ff, 0xff009345, 0xff999900,0xff8cc63e, 0xff75ffa2};
	/**
	 * Position i shows colors[i]; onClick depends on this order when it sets colorIndex.
	 */
	private List<ImageView> images = new ArrayList<>(12);
	/**
	 * In edit mode, when the stored color matches no entry it stays 1, so colors[1] is submitted.
	 */
	private int colorIndex = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_group);

		initView();
		// 点击背景隐藏键盘
		MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
	}

	ImageView img1, img2, img3, img4, img5, img6, img7, img8, img9, img10,img11, img12;

	protected TextView tv_title;

	public void initView() {
		img1 = (ImageView) findViewById(R.id.text_1);
		img2 = (ImageView) findViewById(R.id.text_2);
		img3 = (ImageView) findViewById(R.id.text_3);
		img4 = (ImageView) findViewById(R.id.text_4);
		img5 = (ImageView) findViewById(R.id.text_5);
		img6 = (ImageView) findViewById(R.id.text_6);
		img7 = (ImageView) findViewById(R.id.text_7);
		img8 = (ImageView) findViewById(R.id.text_8);
		img9 = (ImageView) findViewById(R.id.text_9);
		img10 = (ImageView) findViewById(R.id.text_10);
		img11 = (ImageView) findViewById(R.id.text_11);
		img12 = (ImageView) findViewById(R.id.text_12);
		images.add(img1);
		images.add(img2);
		images.add(img3);
		images.add(img4);
		images.add(img5);
		images.add(img6);
		images.add(img7);
		images.add(img8);
		images.add(img9);
		images.add(img10);
		images.add(img11);
		images.add(img12);

		for (int i = 0; i < images.size(); i++) {
			images.get(i).setOnClickListener(this);
			images.get(i).setBackgroundColor(colors[i]);
		}

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);

		TextView et_oldGroupName = (TextView) this.findViewById(R.id.et_oldGroupName);
		et_groupName = (EditText) this.findViewById(R.id.et_groupName);
		if (title.equals("添加分组")) {
			this.findViewById(R.id.ll_startPort).setVisibility(View.GONE);
			tv_title.setText("添加分组");
			// performClick runs onClick, which marks the first swatch and sets colorIndex to 0.
			img1.performClick();
		} else {
			tv_title.setText("修改分组");
			et_oldGroupName.setText("旧组名  " + groupName);
			oldshipGroup = Cache.getShipGroup(groupName);
			oldgroupName = oldshipGroup.GroupName;
			et_groupName.setHint(groupName);
			if (oldshipGroup != null) {
				String color = oldshipGroup.Color;
				for (int i = 0; i < colors.length; i++) {
					// String.equals is case-sensitive, so only the exact text stored in clolrs
					// matches.
					if (color.equals(clolrs[i])) {
						// performClick already sets colorIndex through onClick; the next line
						// assigns the same value.
						images.get(i).performClick();
						colorIndex = i;
						break;
					}
				}
			}
		}
		TextView tv_corner = (TextView) this.findViewById(R.id.tv_corner);
		tv_corner.setText("完成");
		tv_corner.setVisibility(View.VISIBLE);
		tv_corner.setOnClickListener(this);
		// 设置一个handler在延时后自动弹出键盘
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MyUtil.showSoftInput(et_groupName);
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		// A swatch click clears all check marks, marks itself and returns before the switch.
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i) == v) {
				cleanColor();
				images.get(i).setImageDrawable(getResources().getDrawable(R.drawable.addgroup_right_1));
				colorIndex = i;
				return;
			}
		}
		String name;
		switch (v.getId()) {
		case R.id.iv_leftTop:
			this.onBackPressed();
			break;

		case R.id.tv_corner:
			name = et_groupName.getText().toString().trim();
			if (title.equals("添加分组")) {
				// In add mode, the reserved name 未分组 and any existing name are rejected before the
				// empty check.
				if (groupNames.contains(name) || ("未分组".equals(name))) {
					MyUtil.show(this, "该分组已存在");
					return;
				} else if (name.length() < 1) {
					MyUtil.show(this, "请输入分组名称");
					return;
				}
			} else {
				// In edit mode, empty input keeps the old name, so only the color changes. Keeping
				// the old name is allowed, but any other existing name is rejected: with old A and
				// names A and B, empty input passes as A, while B is refused.
				if (name.length() < 1) {
					name = oldgroupName;
				}
				if ((!oldgroupName.equals(name) && groupNames.contains(name)) || ("未分组".equals(name))) {
					MyUtil.show(this, "该分组已存在");
					return;
				}
			}
			// The 20-character limit applies in both modes, after the name is resolved.
			if (name.length() > 20) {
				MyUtil.show(this, "分组名称超过20个字符");
				return;
			}

			// Holds the pending values; the handler copies them into oldshipGroup or appends this
			// object, but only on success.
			shipGroup = new ShipGroupBean.Data();
			shipGroup.GroupName = name;
			// Stored as the string that MyUtil.getColorByI returns for the chosen int color.
			shipGroup.Color = MyUtil.getColorByI(colors[colorIndex]);
			String Color = shipGroup.Color;

			if (!title.equals("添加分组")) {
				editGroup(oldshipGroup.GroupID, shipGroup.GroupName, Color);
			} else {
				// Adding uses the session sid; editing uses the old group's GroupID.
				addUserGroup(UserService.getInstance().sid, name, Color);
			}
			mProgressBar.show();

			break;
		}
	}

	private void cleanColor() {
		for (int i = 0; i < images.size(); i++) {
			images.get(i).setImageDrawable(null);
		}
	}

	ShipGroupBean.Data shipGroup;
	private ShipGroupBean.Data oldshipGroup;
	private String oldgroupName;

	/** 添加分组 */
	public void addUserGroup(final String sid, final String name, final String color) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = RequestUtils.addUserGroup(sid, name, color);
				Message message = new Message();
				// arg1 stays 0 here, unlike editGroup's 10, which routes the reply to the add
				// branch. The response is the new GroupID, or "" when the group was not added.
				message.what = response.isEmpty() ? 1 : 0;
				message.obj = response;
				handler.sendMessage(message);
			}
		}).start();
	}

	public void editGroup(final String id, final String groupName, final String color) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = RequestUtils.editGroup(id, groupName, color);
				Message message = new Message();
				message.arg1 = 10;// 说明是修改船组
				// The int from RequestUtils.editGroup becomes what; 0 is success.
				message.what = result;
				handler.sendMessage(message);
			}
		}).start();
	}

	private static class SafeHandler extends Handler {
        private final WeakReference<ModifyGroupActivity> activityWeakReference;

        private SafeHandler(ModifyGroupActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
			ModifyGroupActivity activity = activityWeakReference.get();
			if(activity != null){
				activity.mProgressBar.dismiss();
				// Only edit replies carry arg1 10; anything else is treated as an add reply.
				if (msg.arg1 == 10) {
					if (msg.what != 0) {
						MyUtil.show(activity, "修改分组失败");
					} else {
						// Changes the object returned by Cache.getShipGroup in place, so holders
						// of that object see the new name and color.
						activity.oldshipGroup.Color = activity.shipGroup.Color;
						activity.oldshipGroup.GroupName = activity.shipGroup.GroupName;
						MyUtil.show(activity, "修改分组成功");
						activity.finish();
					}
				} else {
					if (msg.what != 0) {
						Toast.makeText(activity.getApplicationContext(), "添加分组失败", Toast.LENGTH_SHORT).show();
					} else {
						// GroupID comes from the add response and is set before the group enters
						// Cache.customList.
						activity.shipGroup.GroupID = (String) msg.obj;
						// 添加成功
						Cache.customList.add(activity.shipGroup);
						MyUtil.show(activity, "添加分组成功");
						activity.finish();
					}
				}
			}
			super.handleMessage(msg);
		}
    }
	private final SafeHandler handler = new SafeHandler(this);
}
