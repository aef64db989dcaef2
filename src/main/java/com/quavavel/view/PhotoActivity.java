/*
 * Shows the current user's uploaded pictures in a grid and opens one full-screen on tap. The list
 * is fetched on a ThreadPool worker and handed back through SafeHandler, which runs on the main
 * thread. The handler replaces the shared pics field and refreshes the adapter, while the adapter
 * and the item click listener only read pics. Either reply, with or without pictures, dismisses
 * the progress bar shown before the fetch.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.GetShipPicsBean;
import com.quavavel.utils.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 图片管理：当前用户上传的图片
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {
    private static final int GET_PICS = 100;
    private static final int NO_PICS = 102;
    private GridView gv_photo;
    /**
     * Starts empty so the grid draws nothing until the reply; it is replaced whole, never appended
     * to.
     */
    private ArrayList<GetShipPicsBean.Pic> pics = new ArrayList<>();
    /**
     * Holds the activity only weakly; if the activity is gone when the reply arrives, the message
     * is dropped.
     */
    private final SafeHandler handler = new SafeHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        tv_title.setText("图片管理");
        tv_title.setVisibility(View.VISIBLE);
        gv_photo = (GridView) findViewById(R.id.gv_photo);
        // adapter is declared below, but field initializers run before onCreate, so it is already
        // non-null here.
        gv_photo.setAdapter(adapter);
        gv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoActivity.this, ShowPhotoActivity.class);
                // The position indexes the same pics list the adapter counted, so it stays in
                // range.
                intent.putExtra("picUrl", pics.get(position).url);
                startActivity(intent);
            }
        });
        mProgressBar.show();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // 不指定船时，服务器返回当前用户上传的图片
                ArrayList<GetShipPicsBean.Pic> result = ShipInfoActivity.getShipPictures("", "", "");
                // An empty result leaves pics as it was and shows a toast instead.
                if (result.size() > 0) {
                    // The list travels in msg.obj, so it is assigned to pics only on the main
                    // thread, where the adapter reads it.
                    handler.sendMessage(handler.obtainMessage(GET_PICS, result));
                } else {
                    handler.sendEmptyMessage(NO_PICS);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_leftTop:
                finish();
                break;
        }
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object getItem(int position) {
            return pics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only inflated when there is no recycled view; the layout's root must be an
                // ImageView because of the cast below.
                convertView = getLayoutInflater().inflate(R.layout.item_photo, parent, false);
            }
            // A recycled view is simply given the new URL, so each bind loads the picture for its
            // current position.
            Glide.with(PhotoActivity.this).load(pics.get(position).url).into((ImageView) convertView);
            return convertView;
        }
    };

    private static class SafeHandler extends Handler {
        private final WeakReference<PhotoActivity> activityWeakReference;

        private SafeHandler(PhotoActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.mProgressBar.dismiss();
                if (msg.what == GET_PICS) {
                    // Swaps in the new list before notifying, so getCount and getView see the same
                    // data.
                    activity.pics = (ArrayList<GetShipPicsBean.Pic>) msg.obj;
                    activity.adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, "暂无图片", Toast.LENGTH_SHORT).show();
                }
            }
            super.handleMessage(msg);
        }
    }
}
