/*
 * Page view for a ship photo pager: it inflates one layout holding a zoomable PhotoView and a
 * caption, and setData loads a picture with Glide according to the mode given at construction.
 * Modes 0 and 1 request size variants by inserting 's' or 'm' before the last four characters of
 * the URL and turn zooming off. Mode 2 loads the URL unchanged with zooming on.
 */
package com.quavavel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavavel.android.R;
import com.quavavel.model.GetShipPicsBean;
import com.quavavel.widget.PhotoView;

public class ViewPagerItemView extends FrameLayout {

	private PhotoView mAlbumImageView;
	private TextView mALbumNameTextView;
	private Bitmap mBitmap;
	private Context mContext;
	private int mode;
    private GetShipPicsBean.Pic pic;
	/**
	 * Only this constructor sets the context and mode that setData reads.
	 */
	public ViewPagerItemView(Context context, int mode) {
		super(context);
		setupViews();
		this.mContext = context;
		this.mode = mode;
	}

	public ViewPagerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		// Inflated without a parent and then added as a child, so this FrameLayout wraps the
		// layout's root view.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.viewpager_itemview, null);
		mAlbumImageView = (PhotoView) view.findViewById(R.id.album_imgview);
		mALbumNameTextView = (TextView) view.findViewById(R.id.album_name);
		mAlbumImageView.enable();
		addView(view);
	}

	public void setData(GetShipPicsBean.Pic pic) {
		this.pic = pic;
		String url = pic.url;
		// Assumes the URL ends in a four-character extension such as ".jpg". For example,
		// "p/a.jpg" splits into "p/a" and ".jpg", so mode 0 requests "p/as.jpg". A URL shorter
		// than four characters makes substring throw.
		String s_url = url.substring(0, (url.length()-4));
		String ex = url.substring((url.length()-4));
		String m_url;

		switch (mode){
			case 0:
				m_url = s_url +'s'+ex;
				mAlbumImageView.disenable();
				RequestOptions options = new RequestOptions().fitCenter();
				Glide.with(mContext)
						.load(m_url)
						.apply(options)
						.into(mAlbumImageView);
				break;
			case 1:
				m_url = s_url +'m'+ex;
				mAlbumImageView.disenable();
				RequestOptions options2 = new RequestOptions().centerCrop();
				Glide.with(mContext)
						.load(m_url)
						.apply(options2)
						.into(mAlbumImageView);
				break;
			case 2:
				mAlbumImageView.enable();
				mAlbumImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Glide.with(mContext)
						.load(url)
						.into(mAlbumImageView);
				break;
		}

	}

	/**
	 * Clears the image view so it drops its current image before the page is reused or discarded.
	 */
	public void recycle() {
        mAlbumImageView.setImageBitmap(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

	}
}
