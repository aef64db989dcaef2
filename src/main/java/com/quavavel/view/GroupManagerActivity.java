/*
 * Lists the user's custom ship groups from Cache.customList and offers adding, editing and
 * deleting a group. Add and edit open ModifyGroupActivity after setting its static fields
 * groupNames, title, type and, for edit, groupName, instead of passing intent extras. Deletion
 * asks for confirmation, calls RequestUtils.deleteGroup on a worker thread, and on success
 * getFollowShips fetches the groups again. SafeHandler stores the new list in Cache, rebuilds the
 * names and refreshes the adapter. Rows are SwipeItemLayout items, and any open row is closed on
 * resume and whenever a finger lifts; a one-time tip about swiping is tracked by the groupTip flag
 * in userSetting.
 */
package com.quavavel.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 分组管理
 * 
 */
public class GroupManagerActivity extends BaseActivity implements View.OnClickListener {
    
    private ListView listView;

    BaseAdapter adapter;
    
    private TextView tv_title;
    /**
     * After changeList this is the same list object as Cache.customList, not a copy, and the
     * adapter reads it directly.
     */
    private List<ShipGroupBean.Data> shipList;

    /**
     * Message codes handled by SafeHandler, alongside 0 for a fetched list and 100 for a reply
     * that requires logging in again.
     */
    private static final int NOTGETDATA = 1;
    private final SafeHandler handler = new SafeHandler(this);
    private static final int DELESHIP = 2;
    private static final int DELGROUP = 5;
    /**
     * Group names in list order, rebuilt in place by changeList; because the same instance is
     * handed to ModifyGroupActivity, each rebuild also changes what that static field refers to.
     */
    List<String> mGroupNames=new ArrayList<String>();
    /**
     * Static and only copied into ModifyGroupActivity.type; nothing here assigns it.
     */
    public static int groupType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manager);
        initView();
        // changeList runs before the ListView is looked up because it needs only tv_title, which
        // initView has already set.
        changeList();
        listView = (ListView) findViewById(R.id.lv_group_manager);
     
        // The adapter is attached in onResume, which always runs after onCreate.
        adapter = new ListAdapter();
       
        SharedPreferences sharedPreferences = getSharedPreferences("userSetting", MODE_PRIVATE);
        // The tip appears only once, because the flag is saved before the dialog is shown.
        if (!sharedPreferences.getBoolean("groupTip", false)) {
            sharedPreferences.edit().putBoolean("groupTip", true).apply();
            showTip();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cache.customList is read again on every return, so groups changed in ModifyGroupActivity
        // appear; setting the adapter again redraws all rows.
        changeList();
        clooseView();
        listView.setAdapter(adapter);
    }

   
    public void changeList(){
        shipList = Cache.customList;
        mGroupNames.clear();
        // Requires Cache.customList to be non-null; an empty list just gives no rows.
        for (ShipGroupBean.Data group : shipList) mGroupNames.add(group.getName());
        tv_title.setText("分组管理");
       
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        TextView tv_corner = (TextView) findViewById(R.id.tv_corner);
        tv_corner.setVisibility(View.VISIBLE);
        tv_corner.setText("添加分组");
        // 跳转到添加分组；
        tv_corner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(GroupManagerActivity.this, ModifyGroupActivity.class);
                ModifyGroupActivity.groupNames = mGroupNames;
                ModifyGroupActivity.title = "添加分组";
                ModifyGroupActivity.type = groupType;
                startActivity(i);
            }
        });

    }

    /**
     * 确认后删除分组
     */

    private void deleteGroup(final String id, String groupName) {
        // This two-argument overload only asks for confirmation; the positive button calls the
        // one-argument overload that sends the request.
        new AlertDialog.Builder(this).setTitle(groupName).setMessage("确认要将该分组下的船舶移到未分组吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteGroup(id);
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showTip() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("向左滑动分组可以删除/编辑").setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void deleteGroup(final String  id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //删除分组
                int i = RequestUtils.deleteGroup(id);

                Message message = handler.obtainMessage();
                message.what = DELGROUP;
                message.arg1 = i;
                handler.sendMessage(message);
            }
        }).start();

    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shipList.size();
        }

        public ShipGroupBean.Data getSelectGroup(int position){
            return shipList.get(position);
        }

        @Override
        public String getItem(int position) {
            return shipList.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView   = getLayoutInflater().inflate(R.layout.item_group_manager, null);
                holder = new ViewHolder();
                holder.tv_groupName = (TextView) convertView.findViewById(R.id.tv_groupName);

                holder.tv_edit = (TextView) convertView.findViewById(R.id.tv_edit);
                holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
                holder.swipeView = (SwipeItemLayout) convertView.findViewById(R.id.swipe_view);
                holder.view = convertView.findViewById(R.id.view_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The divider under the last row is hidden: with 3 groups, position 2 gives getCount()
            // 3 == 2+1, so only that row hides it. Rows are recycled, so both branches set the
            // visibility explicitly.
            if(getCount()==position+1){
                holder.view.setVisibility(View.INVISIBLE);
            }else{
                
                holder.view.setVisibility(View.VISIBLE);
            }
            // 第一个分组不可滑动
            if(position==0){
                holder.swipeView.setAgreeSwipe(false);
                
            }else {
                holder.swipeView.setAgreeSwipe(true);
                
            }
            holder.swipeView.quickClose();
            // Listeners are replaced on every bind so they capture the current position.
            holder.tv_edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GroupManagerActivity.this, ModifyGroupActivity.class);
                    // Edit passes the name, while delete below uses the GroupID and GroupName at
                    // the same position.
                    ModifyGroupActivity.groupName = getItem(position);
                    ModifyGroupActivity.title = "编辑分组";
                    ModifyGroupActivity.groupNames = mGroupNames;
                    ModifyGroupActivity.type = groupType;
                    startActivity(i);

                }
            });

            holder.tv_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteGroup(getSelectGroup(position).GroupID, getSelectGroup(position).GroupName);
                }
            });

            holder.tv_groupName.setText(getItem(position));
            return convertView;
        }

    }

    /**
     * 这里的holder用来保存Item子组件
     */
    public class ViewHolder {
        TextView tv_groupName;
        TextView tv_edit;
        TextView tv_delete;
        SwipeItemLayout swipeView;
        View view;
    }

    public void getFollowShips() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取分组
                ShipGroupBean shipGroupBean = RequestUtils.getGroup();

                // A null result sends no message, so the list is simply not refreshed.
                if (shipGroupBean != null) {
                    // Status 100 takes precedence over any data; obj carries the server message
                    // for the login dialog.
                    if (shipGroupBean.status == 100) {
                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = shipGroupBean.msg;
                        handler.sendMessage(msg);
                    } else {
                        List<ShipGroupBean.Data> shipList = shipGroupBean.data;

                        // Missing or empty data is reported as a fetch failure and leaves the
                        // current list in place.
                        if (shipList != null && shipList.size() > 0) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 0;
                            msg.obj = shipList;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(NOTGETDATA);
                        }
                    }

                }
            }
        }).start();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // clooseView runs before super.dispatchTouchEvent, so an open row starts closing whenever
        // a finger lifts anywhere in the activity.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            clooseView();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void clooseView() {
        SwipeItemLayout swipeItemLayout = SwipeItemLayout.getViewCache();
        // Does nothing when getViewCache returns null.
        if (swipeItemLayout != null) {
           
            swipeItemLayout.smoothClose();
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

    //=========================================================================================
    // 使用弱引用持有Activity的Handler
    private static class SafeHandler extends Handler {
        private final WeakReference<GroupManagerActivity> activityWeakReference;

        private SafeHandler(GroupManagerActivity activity) {
            activityWeakReference = new WeakReference<GroupManagerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupManagerActivity activity = activityWeakReference.get();
            if (activity != null) {
               
                
                switch (msg.what) {
                case 0:
                    
                    // Only getFollowShips sends what 0, always with a List of groups. changeList
                    // then reads back from Cache.customList, and notifyDataSetChanged redraws the
                    // rows.
                    List<ShipGroupBean.Data> newList = (List<ShipGroupBean.Data>) msg.obj;
                    Cache.setCustomList(newList);
                    activity.changeList();
                    
                    activity.adapter.notifyDataSetChanged();

                    
                    break;

                case NOTGETDATA:
                    MyUtil.show(activity, "获取关注列表失败");
                    break;

                case DELGROUP:
                    //删除分组
                    if (msg.arg1 == 0) {

                        // On success the list is fetched again instead of being edited locally, so
                        // the deleted group disappears only when that fetch's reply arrives.
                        activity.getFollowShips();
                        MyUtil.show(activity, "删除成功！");
                    } else {
                        MyUtil.show(activity, "删除失败，请重试！");
                    }

                    break;

                case 100:
                    // showLoginDialog comes from BaseActivity and receives the server message.
                    activity.showLoginDialog((String) msg.obj);
                    break;

                }
            }
            super.handleMessage(msg);
        }

    }

  
}
