package com.prilatec.common.share.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * 友盟微信回调 activity，继承自WXCallbackActivity
 */
public class WXEntryActivity extends WXCallbackActivity {
}
