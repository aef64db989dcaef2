/*
 * Keeps the signed-in user's session and permission state in one process-wide instance, and runs
 * login and session checks on background threads that report back through a caller's Handler.
 * login and checkSession first store the handler and their inputs in fields, then start a thread
 * whose runnable reads those fields. The runnable calls the auth service with retries and, if
 * accepted, fetches the permission record into mUserAuth, sets TrackTime and the Dplus flag, and
 * starts another thread to cache Dplus ships. Handler codes: 0 success, 2 no response, 7 session
 * rejected (check only), 100 failure with the server message in obj when there is one.
 */
package com.quavavel.view;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quavavel.base.App;
import com.quavavel.model.BaseResultBean;
import com.quavavel.model.DplusShipBean;
import com.quavavel.model.LoginBean;
import com.quavavel.model.UserAuth;
import com.quavavel.storage.Cache;
import com.quavavel.utils.InstallIdUtils;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.RequestUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class UserService {

    private static String TAG = UserService.class.getSimpleName();
    private static boolean DEBUG = true;

    public int satellitePower = 0;
    public long orbexServiceTime = 0;

    /**
     * Set to true only when a fetched permission record reports haveDplus. Nothing here sets it
     * back to false.
     */
    public boolean hasDPlusShip = false;

    public int clientCode;
    /**
     * Filled from the permission record's trackdays on each successful permission fetch.
     */
    public int TrackTime;
    public String password;
    public static boolean isLogin;
    public String userName;
    /**
     * Set directly by checkSession or from the login response, and read by TileProvider to build
     * the month chart URL.
     */
    public String sid;
    public String uniqueName;
    public String uid;

    /**
     * Replaced only when a permission fetch returns status 0. The has* accessors and exitUserAuth
     * all work on whichever record is current.
     */
    private UserAuth mUserAuth = new UserAuth();//权限实体类

    public String did = "";

    /**
     * Computes the install id once, on the first call that finds did empty, and returns the cached
     * value after that.
     */
    public String getDid () {
        if (did.isEmpty()) {
            did = InstallIdUtils.getId(App.getInstance());
            getInstance().did = did;
        }
        return did;
    }


    private static volatile UserService instance;
    /**
     * Shared by both runnables and overwritten by every login or checkSession call, so results go
     * to the handler of the most recent call.
     */
    private Handler getTokenHandler  ;


    private UserService() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static UserService getInstance() {
        if (instance == null) {
            instance = new UserService();
        }

        return instance;
    }

    //登录
    public void login(Handler handler, String userName, String password) {
        // These fields must be set before the thread starts, because getTokenRunnable reads them
        // when it runs instead of taking them as arguments.
        this.getTokenHandler = handler;
        this.userName = userName;
        this.password = password;
        new Thread(getTokenRunnable).start();
    }

    public void checkSession(Handler handler,String sid) {
        this.getTokenHandler = handler;
        this.sid = sid;
        new Thread(checkSessionRunnable).start();
    }


    private Runnable getTokenRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Login reads the install id fresh rather than going through getDid, and stores it
                // for later use.
                String did = InstallIdUtils.getId(App.getInstance());
                UserService.this.did = did;

                String address = "http://open3.chartsite.example/auth/login?user=" +
                        URLEncoder.encode(userName) +
                        "&pwd=" + URLEncoder.encode(password) +
                        "&src=" + 1 +
                        "&did=" + did;

                String result = "";
                // Up to three attempts, stopping at the first non-empty body. For example, an
                // empty reply and then a body means two requests.
                for (int i = 0; i < 3; i++) {
                    result = NetUtils.doGet(address);//重复请求3次
                    if (!TextUtils.isEmpty(result)) {
                        break;
                    }
                }

                if (TextUtils.isEmpty(result)) {//网络异常情况
                    getTokenHandler.sendEmptyMessage(2);
                    return;
                }

                // A status of 0 means the server accepted the credentials. Any other status is
                // reported as code 100 with the server's msg.
                LoginBean data = JSON.parseObject(result,LoginBean.class);
                if (data.getStatus() == 0) {
                    sid =data.getSid();
                    uid = data.getUid();
                    uniqueName = data.getUsername();//获取username


                    // In this case the runnable stops before the permission fetch and reports code
                    // 100 with the server's message.
                    if ("".equals(sid)) {//多设备「登录」不能给 sid，不能拿去请求任何接口。
                        Message message = getTokenHandler.obtainMessage();
                        message.what = 100;
                        message.obj = data.msg;
                        getTokenHandler.sendMessage(message);
                        return;
                    }

                    String url = "http://open3.chartsite.example/auth/GetAuthSpecify?sid=" + sid;
                    result = "";
                    // The permission record gets two attempts rather than three.
                    for (int i = 0; i < 2; i++) {
                        result = NetUtils.doGet(url);
                        if (!TextUtils.isEmpty(result)) {
                            break;
                        }
                    }

                    UserAuth userAuth = JSON.parseObject(result, UserAuth.class);
                    if (userAuth.getStatus() == 0) {
                        mUserAuth = userAuth;

                        TrackTime = mUserAuth.getTrackdays();//获取航迹时长

                        if (mUserAuth.haveDplus()) {

                            hasDPlusShip = true;

                            // Ships are fetched on their own thread so the success message is not
                            // delayed by this request. The cache is written only when the list is
                            // non-empty.
                            new Thread(new Runnable() {//获取DP+船舶并缓存
                                @Override
                                public void run() {
                                    ArrayList<DplusShipBean.DplusShip> dplusShips = RequestUtils.getDplusShips();
                                    if (dplusShips.size() != 0) {
                                        Cache.addDplusShips(dplusShips);
                                    }
                                }
                            }).start();
                        }

                        // Sent right after the ship thread starts, so the handler may receive it
                        // before the ship cache is filled.
                        getTokenHandler.sendEmptyMessage(0);

                    } else {

                        Message message = getTokenHandler.obtainMessage();
                        message.what = 100;
                        message.obj = userAuth.msg;
                        getTokenHandler.sendMessage(message);
                    }
                } else {
                    Message message = getTokenHandler.obtainMessage();
                    message.what = 100;
                    message.obj = data.msg;
                    getTokenHandler.sendMessage(message);
                }

            } catch (Exception e) {
                // Any exception, such as a parse or network failure, gives code 100 with no obj,
                // so the handler must allow obj to be null.
                getTokenHandler.sendEmptyMessage(100);
            }
        }
    };


    private Runnable checkSessionRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // Uses the sid that checkSession stored just before starting this thread.
                String url = "http://open3.chartsite.example/auth/CheckSession?sid=" +  sid ;

                String result = "";

                for (int i = 0; i < 3; i++) {
                    result = NetUtils.doGet(url);
                    if (!TextUtils.isEmpty(result)) {
                        break;
                    }
                }

                if (TextUtils.isEmpty(result)) {//网络异常情况
                    getTokenHandler.sendEmptyMessage(2);
                    return;
                }


                BaseResultBean baseResultBean = JSON.parseObject(result, BaseResultBean.class);

                // Code 7 is sent only from the session check, and the permission record is left
                // untouched.
                if (baseResultBean.getStatus() != 0) {//sid过期
                    getTokenHandler.sendEmptyMessage(7);
                    return;

                } else {

                    // From here the steps match login: fetch permissions with two attempts, store
                    // them, then report the outcome.
                    String urlSpec = "http://open3.chartsite.example/auth/GetAuthSpecify?sid=" +  sid ;

                    String resultSpec = "";
                    for (int i = 0; i < 2; i++) {
                        resultSpec = NetUtils.doGet(urlSpec);
                        if (!TextUtils.isEmpty(resultSpec)) {
                            break;
                        }
                    }

                    UserAuth userAuth = JSON.parseObject(resultSpec, UserAuth.class);
                    if (userAuth.getStatus() == 0) {
                        mUserAuth = userAuth;

                        TrackTime = mUserAuth.getTrackdays();

                        if (mUserAuth.haveDplus()) {

                            hasDPlusShip = true;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<DplusShipBean.DplusShip> dplusShips = RequestUtils.getDplusShips();
                                    if (dplusShips.size() != 0) {
                                        Cache.addDplusShips(dplusShips);
                                    }
                                }
                            }).start();
                        }

                        getTokenHandler.sendEmptyMessage(0);

                    } else {
                        Message message = getTokenHandler.obtainMessage();
                        message.what = 100;
                        message.obj = userAuth.msg;
                        getTokenHandler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                getTokenHandler.sendEmptyMessage(100);
            }
        }
    };

    public boolean hasOBCPower(){
        return mUserAuth.haveSatellite();
    }

    public boolean hasSeaMonth(){
        // True only when the chart field is exactly 1.
        return mUserAuth.data.chart == 1;
    }

    public boolean hasGovernmentOBCPower(){
        return mUserAuth.haveGovernmentSatellite();
    }

    /**
     * Resets the fields of the current record in place rather than replacing it: chart, satellite
     * and dplusV3 go to 0 and trackdays goes to 30, so hasSeaMonth returns false afterwards.
     */
    public void exitUserAuth(){//重置权限信息
        mUserAuth.data.satellite = 0;
        mUserAuth.data.dplusV3 = 0;
        mUserAuth.data.trackdays = 30;
        mUserAuth.data.chart = 0;
    }
}
