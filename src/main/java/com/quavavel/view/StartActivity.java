/*
 * Runs the launch screen. On the first run it opens ServiceAgreementActivity for result and
 * continues only if the user accepts; on later runs it starts right away. Startup work hops from a
 * Timer thread to SafeHandler on the main thread. There it shows a splash ad or a hidden countdown
 * of duration 1, and checks any stored session with UserService. When the countdown stops,
 * MapActivity opens unless the user has already clicked through to AdvertActivity. Ad shows and
 * clicks set type and adid and start location, and each location fix stores an AdInfoModel record.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.prilatec.common.location.elLocation;
import com.prilatec.common.location.elLocationListener;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.AdInfoModel;
import com.quavavel.model.AdSplashModel;
import com.quavavel.widget.AdCountdown;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity implements elLocationListener {
    private static String TAG = StartActivity.class.getSimpleName();
    private static boolean DEBUG = false;
    private Context context;
    /**
     * Set by message 1 and by unknown codes. Once it is true, a later message 0 no longer copies
     * the stored credentials into UserService.
     */
    private boolean autoLoginFaile = false;
    private elLocation mQuavavelLocation;
    private ImageView ad;
    /**
     * Tags the ad event saved with the next location fix: 0 for shown, 1 for clicked through to
     * its page, 2 for clicked on the countdown.
     */
    private int type = 0;
    private String adid = "";
    private AdCountdown adt;
    /**
     * Set true by messages 0 and 1, by unknown codes, and at the end of message 10 right after the
     * session check is sent. The ad countdown's stop callback polls this flag before opening
     * MapActivity.
     */
    private boolean isLogin = false;
    private boolean bFirst = false;
    private Timer tMain;

    /**
     * Handles message 10 posted by delayTask and the replies to the handler passed to
     * UserService.login and checkSession, all on the main thread where the activity built it. The
     * weak reference skips handling once the activity has been collected.
     */
    private class SafeHandler extends Handler {
        private final WeakReference<StartActivity> activityWeakReference;

        private SafeHandler(StartActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StartActivity activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0: {
                        // Message 0 takes effect only once. It is skipped if a failure was already
                        // recorded or if UserService already marks the user as logged in.
                        if (activity.autoLoginFaile) break;
                        if (UserService.isLogin)
                            break;
                        UserService.isLogin = true;
                        // Copies the saved account from the userSetting preferences into
                        // UserService. Missing keys give empty strings and a client code of 0.
                        SharedPreferences sp = activity.getSharedPreferences("userSetting", MODE_PRIVATE);
                        UserService.getInstance().uniqueName = sp.getString("uniqueName", "");
                        UserService.getInstance().userName = sp.getString("userName", "");
                        UserService.getInstance().password = sp.getString("password", "");
                        UserService.getInstance().clientCode = sp.getInt("clientCode", 0);

                        {
                            isLogin = true;
                        }
                        break;
                    }
                    case 1:
                        // A failure still sets isLogin, so the splash does not wait on login
                        // forever.
                        activity.autoLoginFaile = true;
                        isLogin = true;
                        break;
                    case 6:
                        break;
                    case 7: {
                        // Clears sid and uid, then logs in again with the stored user name and
                        // password. With no saved user name it reports failure through message 1
                        // instead of calling login.
                        SharedPreferences sp = activity.getSharedPreferences("userSetting", MODE_PRIVATE);
                        String userName = sp.getString("userName", "");
                        String password = sp.getString("password", "");
                        UserService.getInstance().clientCode = sp.getInt("clientCode", 0);
                        UserService.getInstance().sid = "";
                        UserService.getInstance().uid = "";
                        if ("".equals(userName)) {
                            activity.handler.sendEmptyMessage(1);
                        } else {
                            UserService.getInstance().login(activity.handler, userName, password);
                        }
                    }
                    break;
                    case 10: {
                        // showAd runs first, so the countdown has already started when the session
                        // check begins.
                        showAd();

                        SharedPreferences sp = activity.getSharedPreferences("userSetting", MODE_PRIVATE);

                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = null;
                        // If the package lookup fails, vCode stays 0 and is compared like any
                        // other version code.
                        int vCode = 0;
                        try {
                            pi = pm.getPackageInfo(context.getPackageName(), 0);
                            vCode = pi.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // a stored session is only reused by the same app version
                        String sid = "";
                        String uid = "";
                        // Example: with a saved versionCode of 12 and installed version 12, sid
                        // and uid are reused. With installed version 13, both stay empty and 13 is
                        // stored, so the empty sid below reports failure through message 1.
                        if (vCode == sp.getInt("versionCode", 0)) {
                            sid = sp.getString("sid", "");
                            uid = sp.getString("uid", "");
                        } else {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("versionCode", vCode);
                            editor.apply();
                        }
                        UserService.getInstance().clientCode = sp.getInt("clientCode", 0);
                        UserService.getInstance().sid = "";
                        // UserService.sid is cleared and only uid is restored here; the saved sid
                        // is handed to checkSession instead.
                        UserService.getInstance().uid = uid;
                        if ("".equals(sid)) {
                            activity.handler.sendEmptyMessage(1);
                        } else {
                            UserService.getInstance().checkSession(activity.handler, sid);
                        }

                        {
                            // isLogin is set as soon as the check is sent, not when its reply
                            // arrives.
                            isLogin = true;
                        }
                    }
                    break;
                    default:
                        activity.autoLoginFaile = true;
                        isLogin = true;
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    private final SafeHandler handler = new SafeHandler(this);

    /**
     * Runs on the Timer's own thread, so it only posts message 10 and leaves all view and
     * preference work to the handler. A TimerTask instance can be scheduled only once.
     */
    TimerTask delayTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 10;
            handler.sendMessage(msg);
        }
    };

    private boolean isGoAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app's task already exists and the launcher sends MAIN/LAUNCHER again, this copy
        // closes, so the user returns to the running task instead of restarting startup.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_start);

        context = this;

        SharedPreferences sp = getSharedPreferences("userSetting", MODE_PRIVATE);
        // A missing key counts as a first run, which shows the agreement screen before anything
        // else.
        bFirst = sp.getBoolean("bFirst", true);
        if (bFirst) {
            Intent intent = new Intent(this, ServiceAgreementActivity.class);
            // The reply arrives in onActivityResult, which either continues with doTask or
            // finishes.
            this.startActivityForResult(intent, 0, null);
        } else {
            doTask();
        }
    }

    private void doTask() {
        // This activity receives the fixes in onLocationChanged. showAd calls start() each time it
        // records an ad event.
        mQuavavelLocation = new elLocation(this, this);
        tMain = new Timer();
        // A delay of 0 runs delayTask as soon as the timer thread picks it up.
        tMain.schedule(delayTask, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null when doTask never ran, for example when the agreement was declined.
        if (mQuavavelLocation != null) {
            mQuavavelLocation.stop();
        }
        if (tMain != null) {
            tMain.cancel();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void showAd() {
        adt = (AdCountdown) findViewById(R.id.adt);
        adt.setVisibility(View.VISIBLE);
        ArrayList<AdSplashModel.DataBean> adSplashModels = AdSplashModel.get(StartActivity.this);

        boolean bShown = false;

        // An ad whose times do not parse is skipped, so the fallback countdown still runs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            // An ad is kept only if now lies strictly between btime and etime and the current hour
            // is in [bhour, ehour). For bhour 8 and ehour 20, 19:59 qualifies and 20:00 does not.
            if (adSplashModels != null && adSplashModels.size() > 0) {
                final ArrayList<AdSplashModel.DataBean> availAds = new ArrayList<>();
                for (AdSplashModel.DataBean item : adSplashModels) {
                    Long e, b;
                    try {
                        e = sdf.parse(item.etime).getTime();
                        b = sdf.parse(item.btime).getTime();
                    } catch (Exception ex) {
                        continue;
                    }
                    Date now = new Date();
                    Long nowl = now.getTime();
                    int nowh = now.getHours();
                    if (nowl > b && nowl < e && (nowh >= item.bhour) && (nowh < item.ehour)) {
                        availAds.add(item);
                    }
                }
                if (availAds.size() > 0) {
                    // One qualifying ad is picked by the clock. For three ads and a
                    // currentTimeMillis of 1234, the index is 1234 % 3 = 1, which is the second
                    // ad.
                    long pos = System.currentTimeMillis() % availAds.size();
                    final AdSplashModel.DataBean adb = availAds.get((int) pos);
                    ad = (ImageView) findViewById(R.id.ad);
                    ad.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only an ad with an h5 page reacts to clicks. isGoAd stops the
                            // countdown's stop callback from also opening MapActivity, and finish
                            // closes the splash.
                            if (!adb.h5url.isEmpty()) {
                                type = 1;
                                adid = adb.id;
                                mQuavavelLocation.start();
                                isGoAd = true;
                                Intent it = new Intent(StartActivity.this, AdvertActivity.class);
                                it.putExtra("url", adb.h5url);
                                it.putExtra("type", 1);
                                startActivity(it);
                                finish();
                            }
                        }
                    });
                    // The countdown lasts countDown units, and the user can cancel it only when
                    // userCancel is 1.
                    adt.setDuration(adb.countDown).setCancel(adb.userCancel == 1).setOnStopListener(new AdCountdown.OnStopListener() {
                        @Override
                        public void stop() {
                            if (!isGoAd) {
                                // wait until the login check has finished
                                while (!isLogin) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                startActivity(new Intent(StartActivity.this, MapActivity.class));
                                finish();
                            }
                        }

                        @Override
                        public void click() {
                            // saveShowAd is called with this ad's id, and type 2 tags the next
                            // location record as this click.
                            AdSplashModel.saveShowAd(StartActivity.this, adb.id);
                            type = 2;
                            adid = adb.id;
                            mQuavavelLocation.start();
                        }
                    }).start();

                    // imgurl carries the picture itself as Base64, not an address. An empty value
                    // leaves the ImageView without an image while the countdown still runs.
                    if (!adb.imgurl.isEmpty()) {
                        byte[] bs = Base64.decode(adb.imgurl.getBytes(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                        ad.setImageBitmap(bitmap);
                        type = 0;
                        adid = adb.id;
                        mQuavavelLocation.start();
                    }
                    bShown = true;
                }
            }

            // Without a qualifying ad, a hidden countdown of duration 1 moves on to MapActivity
            // without waiting for isLogin.
            if (!bShown) {
                adt.setVisibility(View.GONE);
                adt.setDuration(1).setCancel(false).setOnStopListener(new AdCountdown.OnStopListener() {
                    @Override
                    public void stop() {
                        if (!isGoAd) {
                            startActivity(new Intent(StartActivity.this, MapActivity.class));
                            finish();
                        }
                    }

                    @Override
                    public void click() {

                    }
                }).start();
            }
        } catch (Exception e) {
            // Any exception inside the block is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(double dLatitude, double dLongitude, Object objLocation) {
        // The latest ad event's type chooses the action label; any other value leaves the label
        // empty.
        String ads = "";
        switch (type) {
            case 0:
                ads = "显示广告";
                break;
            case 1:
                ads = "点击广告";
                break;
            case 2:
                ads = "跳转广告";
                break;
            default:
                break;
        }
        // Longitude is passed before latitude, together with the splash-ad label and the current
        // adid.
        AdInfoModel ai = new AdInfoModel("" + dLongitude, "" + dLatitude, "开屏广告", ads, adid);
        ai.save2Sp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 0, sent by the agreement screen's enter button, counts as acceptance, and
        // requestCode is not checked. The back key, the exit button or any other result code
        // closes this activity.
        if (resultCode == 0) {
            SharedPreferences sp = getSharedPreferences("userSetting", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Storing bFirst as false keeps the agreement screen from opening on later launches.
            editor.putBoolean("bFirst", false);
            editor.apply();
            doTask();
        } else {
            finish();
        }
    }
}
