/*
 * Shows one picture full screen under a fixed title. The image address arrives in the "picUrl"
 * extra, and ImageLoader draws it into a PhotoView fitted to the screen. initView must run before
 * initVar, because initVar uses the context and views that initView assigns.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.view.lazyloader.cache.ImageLoader;
import com.quavavel.widget.PhotoView;

public class ShowPhotoActivity extends BaseActivity implements View.OnClickListener{
    private Context mContext;
    private PhotoView iv_show_photo;
    private ImageLoader imageLoader;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo);
        initView();
        initVar();
    }

    private void initView(){
        mContext = this;
        iv_show_photo = (PhotoView) findViewById(R.id.iv_show_photo);
        iv_show_photo.enable();
        tv_title = (TextView) findViewById(R.id.tv_title);
    }

    private void initVar(){
        Intent intent = getIntent();
        String picUrl = intent.getStringExtra("picUrl");

        imageLoader = ImageLoader.getInstance(mContext);
        // The scale type is set before DisplayImage so that the loaded bitmap is fitted and
        // centred.
        iv_show_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("查看大图");
        imageLoader.DisplayImage(picUrl,iv_show_photo,false);
    }

    @Override
    public void onClick(View view) {
        // Only the top-left icon is handled here, and it behaves like the system back key.
        switch (view.getId()) {
            case R.id.iv_leftTop:
                onBackPressed();
                break;
        }
    }
}
