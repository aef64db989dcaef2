// Stand-in for an outside SDK, com.shadow.lib, whose purpose the app's code does not show. The agreement
// screen calls showWebView(activity); the stand-in shows nothing.
package com.shadow.lib;

import android.app.Activity;

public class Shadow {

	private static final Shadow INSTANCE = new Shadow();

	public static Shadow sharedInstance() {
		return INSTANCE;
	}

	public void showWebView(Activity activity) {
	}
}
