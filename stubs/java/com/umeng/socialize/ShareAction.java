// Stand-in for the Umeng share SDK's ShareAction, with no platform SDKs and no network: open() lists the
// platforms in a plain dialog and reports the one picked to the board listener; share() hands the text
// to Android's send intent.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {

	private final Activity mActivity;
	private SHARE_MEDIA[] mDisplayList = SHARE_MEDIA.values();
	private SHARE_MEDIA mPlatform;
	private String mText;
	private ShareBoardlistener mBoardListener;

	public ShareAction(Activity activity) {
		mActivity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		mDisplayList = list;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		mPlatform = platform;
		return this;
	}

	public ShareAction withText(String text) {
		mText = text;
		return this;
	}

	public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
		mBoardListener = listener;
		return this;
	}

	public void open() {
		String[] names = new String[mDisplayList.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = mDisplayList[i].toSnsPlatform().mShowWord;
		}
		new AlertDialog.Builder(mActivity).setTitle("分享到").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SHARE_MEDIA media = mDisplayList[which];
				if (mBoardListener != null) {
					mBoardListener.onclick(media.toSnsPlatform(), media);
				}
			}
		}).show();
	}

	public void share() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, mText);
		mActivity.startActivity(Intent.createChooser(send, "分享到" + mPlatform.toSnsPlatform().mShowWord));
	}
}
