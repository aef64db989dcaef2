/*
 * Shows the details screen for one ship. It loads the cached Ship named by the launching intent,
 * fills the position, voyage, archive and weather labels, and lets a logged-in user follow or
 * unfollow the ship, upload a cropped photo, or pass a share request on to the map screen. Slow
 * work (picture lookup, follow and unfollow requests) runs on ThreadPool, and results come back as
 * Message codes to a single SafeHandler, which updates views on the main thread. onCreate must
 * call start before it starts the picture thread, because start sets the mmsi, imo and shipName
 * fields that thread reads. The handler is also given to RequestData requests, and it draws
 * archive lists (4, or 5 to hide them), weather (2, or 3 on failure) and a refreshed ship (103);
 * follow state is kept in ship.isCustom, followId and the button text, which must agree.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.consts.Consts;
import com.quavavel.model.ArchivesModel;
import com.quavavel.model.GetShipPicsBean;
import com.quavavel.model.ShareBean;
import com.quavavel.model.Ship;
import com.quavavel.model.ShipGroup;
import com.quavavel.model.WeatherModel;
import com.quavavel.storage.Cache;
import com.quavavel.utils.ImmersedStatusbarUtils;
import com.quavavel.utils.MmsiCountryUtil;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.RequestUtils;
import com.quavavel.utils.SysUtils;
import com.quavavel.utils.ThreadPool;
import com.quavavel.utils.TimeUtils;
import com.quavavel.utils.UploadPhotoUtil;
import com.quavavel.view.adapter.ViewPagerAdapter;
import com.quavavel.view.lazyloader.cache.ImageLoader;
import com.quavavel.widget.ObserveScrollView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.hybridsquad.android.library.BitmapUtil;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONObject;

public class ShipInfoActivity extends BaseActivity implements CropHandler {

    private LinearLayout appbar;
    private RelativeLayout titleHeight, layout_TOP;
    private TextView tv_distance, dataProviderTextView, mmsiTextView, callsignTextView, imoTextView, latTextView, lngTextView, headingTextView, courseTextView, shipTypeTextView,
            navStatusTextView, speedTextView, lengthTextView, draughtTextView, destTextView, etaTextView, lastTimeTextView, tv_num_index_1, tv_num_index_2,
            d_name, d_country, d_callsign, d_weight, d_mmsi, d_jing, d_imo, d_deadweight, d_type, d_buildtime, d_length, d_deep, d_width, d_update,
            windSpeedTextView, windDirctionTextView, waveHeightTextView, surgeHeightTextView, surgeDirctionTextView, surgeCycleTextView, temperatureTextView,
            humidityTextView, pressureTextView;
    private ObserveScrollView sv;
    private ImageView btn_share_1, back,iv_flag;
    private Button btnn_up_pic_1;
    /**
     * Assigned the most recently created screen in onCreate and not cleared anywhere here, so it
     * still points at that screen after it finishes.
     */
    public static ShipInfoActivity Instance;
    /**
     * Handler codes for the picture lookup: GET_SHIP_PICS builds the photo pager, NO_SHIP_PICS
     * switches to the plain white title bar.
     */
    private static final int GET_SHIP_PICS = 100;
    private static final int NO_SHIP_PICS = 102;
    /**
     * Written by the picture thread in onCreate and read by the GET_SHIP_PICS case, which is
     * posted only after the write.
     */
    private ArrayList<GetShipPicsBean.Pic> shipPics;
    public ImageLoader imageLoader;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Zero-based index of the visible picture, updated by MyPageChangeListener and used to redraw
     * the counter.
     */
    private int currentItem;
    /**
     * Page count taken from the pager adapter, kept so the page listener can draw the total.
     */
    private int switchImageCount;
    /**
     * Used as parallel arrays: the index found in customNameArray selects the group id in
     * customIdArray.
     */
    private String[] customIdArray;
    private PopupWindow mShipInfoPopWindow;
    private Context mContext;
    private ListView list;
    Button customTextView;
    private TextView title;
    /**
     * Share targets offered on the share board, in display order.
     */
    private final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA};
    private String[] customNameArray;
    /**
     * Cache key of the ship. It comes from the intent extra and is used for the title, the Cache
     * lookups and the follow cache entry.
     */
    String shipId = "";
    /**
     * Id of the follow record handed to RequestUtils.deleteShip. It starts as the intent extra and
     * is replaced by the id returned after a successful follow.
     */
    String followId="";
    boolean isCustom = false;
    Ship ship;
    private LinearLayout ll_archives;

    /**
     * Copies one archive record into the d_ labels. It runs with the first record when archives
     * arrive and again with whichever record is tapped in the IMO drop-down list.
     */
    private void setArchives(ArchivesModel.DataBean bean) {
        d_name.setText(bean.ShipName);
        d_country.setText(bean.FlagCountry);
        d_callsign.setText(bean.CallSign);
        d_weight.setText(bean.GT);
        d_mmsi.setText(bean.MMSI);
        d_jing.setText(bean.NT);
        d_imo.setText(bean.IMO);
        d_deadweight.setText(bean.DWT);
        d_type.setText(bean.ShipType);
        d_buildtime.setText(bean.BuildDate);
        d_length.setText(bean.MouldLength);
        d_deep.setText(bean.Draught);
        d_width.setText(bean.MouldWidth);
        d_update.setText(bean.UpdateDate);
    }

    /**
     * Blocking network lookup, so it must run off the main thread; onCreate calls it on
     * ThreadPool. It sends the session ids from UserService plus the three ship identifiers as
     * query parameters, checks the status field with org.json, and only on status 0 parses the
     * whole body with fastjson. An empty body, a non-zero status, a missing data array or any
     * exception all yield an empty list, never null.
     */
    public static ArrayList<GetShipPicsBean.Pic> getShipPictures(final String mmsi, final String imo, final String shipname) {
        ArrayList<GetShipPicsBean.Pic> temp = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("sid", UserService.getInstance().sid);
        map.put("did", UserService.getInstance().getDid());
        map.put("shipname", shipname);
        map.put("mmsi", mmsi);
        map.put("imo", imo);
        try {
            String response = NetUtils.doGet("http://open3.pictures.example/picture/ship", map);
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") == 0) {
                    GetShipPicsBean shipPics = JSON.parseObject(response, GetShipPicsBean.class);
                    if (shipPics.data != null) {
                        temp.addAll(shipPics.data);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Builds the drop-down used to choose between archive records; the ListView inside it gets its
     * adapter later, in handler case 4. The true argument makes the popup focusable, and
     * setOutsideTouchable lets a touch outside it close the popup.
     */
    private void initPopupWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.shipinfo_actions, null);
        mShipInfoPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mShipInfoPopWindow.setAnimationStyle(R.style.popwin_anim_style);
        mShipInfoPopWindow.setOutsideTouchable(true);
        list = (ListView) view.findViewById(R.id.list);
    }

    /**
     * Measures a view that has not been laid out. UNSPECIFIED specs with size 0 let it report its
     * natural size, returned as {width, height}.
     */
    public int[] unDisplayViewSize(View view) {
        int[] result = new int[2];
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        result[0] = view.getMeasuredWidth();
        result[1] = view.getMeasuredHeight();
        return result;
    }

    /**
     * Opens the archive drop-down directly below the anchor view; initPopupWindow must have run
     * first because mShipInfoPopWindow is created there.
     */
    public void showPopupWindow(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        mShipInfoPopWindow.showAsDropDown(anchor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Instance = this;
        setContentView(R.layout.activity_shipinfo);
        // setActionBar looks up views in the inflated layout, so it has to come after
        // setContentView.
        setActionBar();
        mContext = ShipInfoActivity.this;
        imageLoader = ImageLoader.getInstance(this);
        // Created before start so that the upload dialog wired up in start finds crop settings to
        // change.
        mCropParams = new CropParams(this);
        // The popup list must exist before handler case 4 sets its adapter.
        initPopupWindow();
        windSpeedTextView = (TextView) findViewById(R.id.windSpeedTextView);
        iv_flag = (ImageView) findViewById(R.id.iv_flag);
        windDirctionTextView = (TextView) findViewById(R.id.windDirctionTextView);
        waveHeightTextView = (TextView) findViewById(R.id.waveHeightTextView);
        surgeHeightTextView = (TextView) findViewById(R.id.surgeHeightTextView);
        surgeDirctionTextView = (TextView) findViewById(R.id.surgeDirctionTextView);
        surgeCycleTextView = (TextView) findViewById(R.id.surgeCycleTextView);
        temperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
        humidityTextView = (TextView) findViewById(R.id.humidityTextView);
        pressureTextView = (TextView) findViewById(R.id.pressureTextView);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        dataProviderTextView = (TextView) findViewById(R.id.dataProviderTextView);
        mmsiTextView = (TextView) findViewById(R.id.mmsiTextView);
        callsignTextView = (TextView) findViewById(R.id.callsignTextView);
        imoTextView = (TextView) findViewById(R.id.imoTextView);
        latTextView = (TextView) findViewById(R.id.latTextView);
        lngTextView = (TextView) findViewById(R.id.lngTextView);
        headingTextView = (TextView) findViewById(R.id.headingTextView);
        courseTextView = (TextView) findViewById(R.id.courseTextView);
        shipTypeTextView = (TextView) findViewById(R.id.shipTypeTextView);
        navStatusTextView = (TextView) findViewById(R.id.navStatusTextView);
        speedTextView = (TextView) findViewById(R.id.speedTextView);
        lengthTextView = (TextView) findViewById(R.id.lengthTextView);
        draughtTextView = (TextView) findViewById(R.id.draughtTextView);
        destTextView = (TextView) findViewById(R.id.destTextView);
        etaTextView = (TextView) findViewById(R.id.etaTextView);
        lastTimeTextView = (TextView) findViewById(R.id.lastTimeTextView);
        layout_TOP = (RelativeLayout) findViewById(R.id.layout_TOP);
        sv = (ObserveScrollView) findViewById(R.id.sv);
        d_name = (TextView) findViewById(R.id.d_name);
        d_country = (TextView) findViewById(R.id.d_country);
        d_callsign = (TextView) findViewById(R.id.d_callsign);
        d_weight = (TextView) findViewById(R.id.d_weight);
        d_mmsi = (TextView) findViewById(R.id.d_mmsi);
        d_jing = (TextView) findViewById(R.id.d_jing);
        d_imo = (TextView) findViewById(R.id.d_imo);
        d_deadweight = (TextView) findViewById(R.id.d_deadweight);
        d_type = (TextView) findViewById(R.id.d_type);
        d_buildtime = (TextView) findViewById(R.id.d_buildtime);
        d_length = (TextView) findViewById(R.id.d_length);
        d_deep = (TextView) findViewById(R.id.d_deep);
        d_width = (TextView) findViewById(R.id.d_width);
        d_update = (TextView) findViewById(R.id.d_update);
        ll_archives = (LinearLayout) findViewById(R.id.ll_archives);
        customTextView = (Button) findViewById(R.id.btn_custom_1);
        btn_share_1 = (ImageView) findViewById(R.id.btn_share_1);
        // Loads the MMSI country data on a worker thread so onCreate is not held up.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                MmsiCountryUtil.init(ShipInfoActivity.this);
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        tv_num_index_1 = (TextView) findViewById(R.id.tv_num_index_1);
        tv_num_index_2 = (TextView) findViewById(R.id.tv_num_index_2);

        // start must run before the picture thread below because it fills mmsi, imo and shipName,
        // which that thread reads; if start returns early, those fields keep their empty defaults.
        start();
        // Posts GET_SHIP_PICS when at least one picture came back and NO_SHIP_PICS otherwise. Both
        // messages carry only what; the list itself reaches the handler through the shipPics
        // field.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                shipPics = getShipPictures(mmsi, imo, shipName);
                if (null != shipPics && shipPics.size() > 0) {
                    Message msg = new Message();
                    msg.what = GET_SHIP_PICS;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = NO_SHIP_PICS;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void setActionBar() {
        title = (TextView) findViewById(com.quavavel.mapsdk.R.id.title);
        titleHeight = (RelativeLayout) findViewById(R.id.titleHeight);
        back = (ImageView) findViewById(R.id.back);
        appbar = (LinearLayout) findViewById(R.id.appbar);
        ImmersedStatusbarUtils.initAfterSetContentView(this);
        ImmersedStatusbarUtils.setStatusBarHeight(this, findViewById(R.id.title_paddingtop));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * With pictures, the bar starts in the photo style (shadow background, white icons and title)
     * and a scroll listener switches it to a white bar with dark icons once the scroll offset
     * passes pager height minus title height minus status-bar height. Example: a 600 px pager, 120
     * px title and 60 px status bar give 420, so y = 421 turns the bar white and scrolling back to
     * 420 restores the photo style. Without pictures the bar is white from the start.
     */
    public void setStatusBarSataus(boolean show_photo) {
        int statusBarHeight = ImmersedStatusbarUtils.getStatusBarHeight(this);
        if (show_photo) {
            appbar.setBackgroundResource(R.drawable.img_shadow_top);
            btn_share_1.setImageResource(R.drawable.ic_share_white);
            back.setImageResource(R.drawable.ic_back_white);
            title.setTextColor(Color.WHITE);
            sv.setScrollListener(new ObserveScrollView.ScrollListener() {
                @Override
                public void scrollOritention(int x, int y, int oldx, int oldy) {
                    int distance = mViewPager.getHeight() - title.getHeight() - statusBarHeight;
                    if (y > distance) {
                        appbar.setBackgroundColor(Color.WHITE);
                        btn_share_1.setImageResource(R.drawable.ic_share);
                        title.setTextColor(Color.BLACK);
                        back.setImageResource(R.drawable.ic_back_1);
                    } else {
                        appbar.setBackgroundResource(R.drawable.img_shadow_top);
                        btn_share_1.setImageResource(R.drawable.ic_share_white);
                        title.setTextColor(Color.WHITE);
                        back.setImageResource(R.drawable.ic_back_white);
                    }
                }
            });
        } else {
            back.setImageResource(R.drawable.ic_back_1);
            appbar.setBackgroundColor(Color.WHITE);
            btn_share_1.setImageResource(R.drawable.ic_share);
            // layout_TOP is resized to title height plus status-bar height so content starts below
            // the bar. getHeight returns 0 before layout, so this relies on the title having been
            // laid out by the time the handler calls it.
            ViewGroup.LayoutParams params2 = layout_TOP.getLayoutParams();
            params2.height = titleHeight.getHeight() + statusBarHeight;
            layout_TOP.setLayoutParams(params2);
        }

    }

    /**
     * Holds the activity only weakly, so messages still queued from worker threads do not keep a
     * finished screen alive. Once the activity has been collected, a message is dropped without
     * touching any view.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<ShipInfoActivity> activityWeakReference;

        private SafeHandler(ShipInfoActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ShipInfoActivity activity = activityWeakReference.get();
            if (null != activity) {
                // Every message handled here closes the progress dialog, whichever request it
                // answers; the follow tap and deleteCustomShip are the places that show it.
                activity.mProgressBar.dismiss();
                // arg1 == 10 marks the result of addShip
                if (msg.arg1 == 10) {
                    // addShip posts what = 0 with the new follow id in obj, 11 when the server
                    // answered "11", and 1 when it answered nothing; 1 falls through to default.
                    switch (msg.what) {
                        default: {
                            MyUtil.show(activity, "关注失败");
                            break;
                        }
                        case 0: {
                            String result = (String) msg.obj;
                            MyUtil.show(activity, "关注成功");
                            // The cache entry, ship.isCustom, the button text and followId are
                            // updated together, so the next tap takes the unfollow branch with the
                            // right id.
                            Cache.addCustom(activity.shipId, "", activity.ship.shipEnName, "", result);
                            activity.ship.isCustom = true;
                            activity.customTextView.setText("取消关注");
                            activity.followId = (String) msg.obj;
                            break;
                        }
                        case 11:
                            MyUtil.show(activity, "关注船数量已达上限，关注更多请联系客服" + Consts.TelNumber);
                            break;

                    }
                } else {
                    // Messages without arg1 == 10 are handled here. Codes 2000 to 2004 come from
                    // deleteCustomShip and sendMessage, which both add 2000 to their value.
                    switch (msg.what) {
                        case 2: {
                            WeatherModel model_weather = (WeatherModel) msg.obj;
                            // Only the first weather record is shown. Any field equal to -32767 is
                            // drawn as the placeholder text instead of the number.
                            WeatherModel.DataBean bean = model_weather.data.get(0);
                            activity.windSpeedTextView.setText(bean.windspeed == -32767f ? "未知" : (bean.windspeed + ""));
                            activity.windDirctionTextView.setText(bean.winddir == -32767f ? "未知" : (bean.winddir + ""));
                            activity.waveHeightTextView.setText(bean.waveheight == -32767f ? "未知" : (bean.waveheight + ""));
                            activity.surgeHeightTextView.setText(bean.swellheight == -32767 ? "未知" : (bean.swellheight + ""));
                            activity.surgeDirctionTextView.setText(bean.swelldir == -32767 ? "未知" : (bean.swelldir + ""));
                            activity.surgeCycleTextView.setText(bean.swellperiod == -32767 ? "未知" : (bean.swellperiod + ""));
                            activity.temperatureTextView.setText(bean.temperature == -32767f ? "未知" : (bean.temperature + ""));
                            activity.humidityTextView.setText(bean.humidity == -32767 ? "未知" : (bean.humidity + "％"));
                            activity.pressureTextView.setText(bean.pressure == -32767f ? "未知" : (bean.pressure + ""));
                            break;
                        }
                        // On failure every weather label is reset to the placeholder, so values
                        // from an earlier message do not stay on screen.
                        case 3: {
                            Toast.makeText(activity, "获取天气失败", Toast.LENGTH_SHORT).show();
                            activity.windSpeedTextView.setText("未知");
                            activity.windDirctionTextView.setText("未知");
                            activity.waveHeightTextView.setText("未知");
                            activity.surgeHeightTextView.setText("未知");
                            activity.surgeDirctionTextView.setText("未知");
                            activity.surgeCycleTextView.setText("未知");
                            activity.temperatureTextView.setText("未知");
                            activity.humidityTextView.setText("未知");
                            activity.pressureTextView.setText("未知");
                            break;
                        }
                        // No archive data: the whole archive section is hidden.
                        case 5: {
                            activity.ll_archives.setVisibility(View.GONE);
                            break;
                        }
                        case 4: {
                            activity.ll_archives.setVisibility(View.VISIBLE);
                            // obj carries the archive list; index 0 is read unconditionally, so
                            // this case expects at least one record.
                            final List<ArchivesModel.DataBean> archives = (List<ArchivesModel.DataBean>) msg.obj;
                            // With more than one record, a drop-down arrow is drawn at the end of
                            // the IMO label. setBounds is needed because setCompoundDrawables uses
                            // the drawable's bounds as given.
                            if (archives.size() > 1) {
                                Drawable nav_up = activity.getResources().getDrawable(R.drawable.ic_action_drop_down);
                                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                                activity.d_imo.setCompoundDrawables(null, null, nav_up, null);
                            }
                            activity.setArchives(archives.get(0));
                            // The popup list has one row per record, labelled with that record's
                            // IMO. Only getCount and getView are used, so getItem and getItemId
                            // return placeholders. Tapping a row shows that record and closes the
                            // popup.
                            activity.list.setAdapter(new BaseAdapter() {
                                @Override
                                public int getCount() {
                                    return archives.size();
                                }

                                @Override
                                public Object getItem(int position) {
                                    return null;
                                }

                                @Override
                                public long getItemId(int position) {
                                    return 0;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    TextView view = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_shipinfo_actions, null);
                                    view.setText(archives.get(position).IMO);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.setArchives(archives.get(position));
                                            if (activity.mShipInfoPopWindow.isShowing()) {
                                                activity.mShipInfoPopWindow.dismiss();
                                            }
                                        }
                                    });
                                    return view;
                                }
                            });
                            break;
                        }
                        // The adapter's count is kept as the total for the page counter.
                        // setNumberIndex starts the counter at currentItem, which is 0 on the
                        // first load, so five pictures read "1" and "/5".
                        case GET_SHIP_PICS: {
                            activity.iv_flag.setVisibility(View.VISIBLE);
                            activity.setStatusBarSataus(true);
                            activity.mViewPagerAdapter = new ViewPagerAdapter(activity, activity.shipPics);
                            activity.switchImageCount = activity.mViewPagerAdapter.getCount();
                            activity.mViewPager.setAdapter(activity.mViewPagerAdapter);
                            activity.mViewPager.setOffscreenPageLimit(1);
                            activity.mViewPager.setOnPageChangeListener(new MyPageChangeListener(activity));
                            activity.setNumberIndex(activity.currentItem, activity.switchImageCount);
                            break;
                        }
                        // Stores the ship groups carried in obj.
                        case 1000: {
                            activity.mFleetItems = (List<ShipGroup>) msg.obj;
                            break;
                        }
                        case NO_SHIP_PICS: {
                            activity.iv_flag.setVisibility(View.INVISIBLE);
                            activity.setStatusBarSataus(false);
                            break;
                        }
                        // Refreshes the screen from Cache: it draws the same labels as start with
                        // a few formatting differences, then requests archives and weather for
                        // this ship. The message carries no payload.
                        case 103:
                            activity.ship = Cache.getShipById(activity.shipId);
                            String shipName = Cache.getShipName(activity.shipId, false);
                            activity.title.setText(TextUtils.isEmpty(shipName) ? activity.shipId : shipName);
                            // Source 0 gets an extra note when hasOBCPower() is false and
                            // satelliteutc is later than lastTime; a source not listed here leaves
                            // the label as it was.
                            switch (activity.ship.source) {
                                case 0:
                                    if (!UserService.getInstance().hasOBCPower() && activity.ship.satelliteutc > activity.ship.lastTime)
                                        activity.dataProviderTextView.setText("来自岸基AIS" + "(有最新的卫星船位)");
                                    else
                                        activity.dataProviderTextView.setText("来自岸基AIS");
                                    break;
                                case 1:
                                    activity.dataProviderTextView.setText("来自卫星AIS");
                                    break;
                                case 11:
                                    activity.dataProviderTextView.setText("来自D+卫星");
                                    break;
                            }

                            String mmsi = activity.ship.mmsi;
                            // The country suffix is looked up only for MMSIs of at least three
                            // characters; a found name turns the label into "<mmsi>(<country>)".
                            if (!TextUtils.isEmpty(mmsi) && mmsi.length() >= 3) {
                                String countryName = MmsiCountryUtil.getCountryName(mmsi);
                                if (!TextUtils.isEmpty(countryName))
                                    mmsi += "(" + countryName + ")";
                            }
                            activity.mmsiTextView.setText(mmsi);

                            activity.callsignTextView.setText(activity.ship.callsign);
                            activity.imoTextView.setText(activity.ship.imo);
                            activity.latTextView.setText(Ship.latNe(activity.ship.getLatE6()));
                            activity.lngTextView.setText(Ship.lngNe(activity.ship.getLngE6()));
                            // A heading or course of 0, below 0 or above 360 shows the
                            // placeholder; for example 0 and 511 are hidden, while 90 becomes
                            // "90°". start applies the same range rule with a different unit
                            // suffix.
                            String hdg = activity.ship.hdg < 0 || activity.ship.hdg > 360 || activity.ship.hdg == 0 ? "未知" : activity.ship.hdg + "°";
                            activity.headingTextView.setText(hdg);
                            String cog = activity.ship.cog < 0 || activity.ship.cog > 360 || activity.ship.cog == 0 ? "未知" : activity.ship.cog + "°";
                            activity.courseTextView.setText(cog);
                            activity.shipTypeTextView.setText(Ship.getShipType(activity.ship.shipType));
                            activity.navStatusTextView.setText(Ship.getNaviStatus(activity.ship.navStatus));
                            // Speed comes from getSogString here, whereas start rounds sog itself.
                            activity.speedTextView.setText(activity.ship.getSogString());

                            StringBuilder lengthsb = new StringBuilder();
                            // Length and beam are shown as "length*beam", for example 180*30, only
                            // when both are non-zero; otherwise the label is cleared.
                            if (activity.ship.length != 0 && activity.ship.beam != 0) {
                                lengthsb.append(activity.ship.length).append("*").append(activity.ship.beam);
                            }
                            activity.lengthTextView.setText(lengthsb.toString());

                            // Here the draught is hidden when it is zero or negative; start hides
                            // only zero.
                            activity.draughtTextView.setText(activity.ship.draught <= 0 ? "" : activity.ship.draught + "");
                            activity.destTextView.setText(activity.ship.dest);
                            activity.etaTextView.setText(activity.ship.eta);
                            // lastTime is treated as seconds and multiplied by 1000L into
                            // milliseconds, in long arithmetic, before formatting.
                            activity.lastTimeTextView.setText(MyUtil.UTCTimeToString(activity.ship.lastTime * 1000L));
                            // This handler is passed to both requests, so it is the reply target
                            // for archives and weather.
                            RequestData.getInstance().requestArchives(this, activity.ship.mmsi, activity.ship.imo, activity.ship.callsign, activity.ship.shipEnName);
                            // Coordinates are stored as millionths of a degree, so dividing by
                            // 1000000d gives decimal degrees; for example 31230000 becomes 31.23.
                            // Longitude is passed before latitude.
                            RequestData.getInstance().requestWeather(this, TimeUtils.getTime(), activity.ship.getLngE6() / 1000000d + "", activity.ship.getLatE6() / 1000000d + "");
                            break;
                        case 2001:
                            MyUtil.show(activity, "取消关注失败");
                            break;
                        case 2003:
                            MyUtil.show(activity, "上传图片成功");
                            break;
                        case 2004:
                            MyUtil.show(activity, "上传图片失败");
                            break;
                        // Reached through deleteCustomShip when deleteShip returns 0 (0 + 2000).
                        // It removes the cache entry and resets the button. A return of 1 (2001),
                        // a failure, only shows the failure message.
                        case 2000:
                            Cache.deleteCustom(activity.mmsi);
                            activity.customTextView.setText("关注");
                            activity.ship.isCustom = false;
                            MyUtil.show(activity, "取消关注成功");
                            break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Reads the launching intent, binds the cached Ship to every label, and wires up the follow,
     * upload and share buttons before asking for a fresh copy of the ship. If Cache holds no ship
     * for shipId, it returns before any button listener or request is set up.
     */
    protected void start() {
        Intent intent = this.getIntent();
        if (intent != null) {
            // getExtras is dereferenced directly, so the launching intent must carry extras.
            shipId = intent.getExtras().getString("shipId");
            followId = intent.getExtras().getString("followId");
            ship = Cache.getShipById(shipId);
            if (ship == null)
                return;
            this.mmsi = ship.mmsi;
            this.shipName = ship.shipEnName;
            this.imo = ship.imo;
            // Only the first call to start takes isCustom from the intent; later calls keep
            // whatever follow state the handler has set since.
            if (isFirst) {
                isCustom = intent.getExtras().getBoolean("isCustom");
                ship.isCustom = isCustom;
                isFirst = false;
            }
            // A ship marked isGrouped cannot be followed or unfollowed from this screen, so the
            // button is disabled.
            if (ship.isGrouped) {
                findViewById(R.id.btn_custom_1).setFocusable(false);
                findViewById(R.id.btn_custom_1).setEnabled(false);
            }
            if (ship.isCustom) {
                customTextView.setText("取消关注");
            } else {
                customTextView.setText("关注");
            }


            String shipName = Cache.getShipName(shipId, false);
            title.setText(TextUtils.isEmpty(shipName) ? shipId : shipName);

            switch (ship.source) {
                case 0:
                    if (!UserService.getInstance().hasOBCPower() && ship.satelliteutc > ship.lastTime)
                        dataProviderTextView.setText("来自岸基AIS" + "(有最新的卫星船位)");
                    else
                        dataProviderTextView.setText("来自岸基AIS");
                    break;
                case 1:
                    dataProviderTextView.setText("来自卫星AIS");
                    break;
                case 11:
                    dataProviderTextView.setText("来自D+卫星");
                    break;
            }
            StringBuilder sb = new StringBuilder();
            String countryName = MmsiCountryUtil.getCountryName(ship.mmsi);
            sb.append(ship.mmsi);
            if (!TextUtils.isEmpty(countryName)) {
                sb.append("(").append(countryName).append(")");
            }
            mmsiTextView.setText(sb.toString());

            // Flags are looked up only for nine-character MMSIs. The flag code, lower-cased, is
            // used as a drawable name, except "twn", which uses the qita drawable. getIdentifier
            // returns 0 for an unknown name, and setBackgroundResource(0) leaves the flag blank.
            if(9 == ship.mmsi.length()){
                String flagCode = MmsiCountryUtil.getFlag(ship.mmsi);
                Resources res = getResources();
                int id = 0;
                if(!TextUtils.isEmpty(flagCode)){
                    iv_flag.setVisibility(View.VISIBLE);
                    if(flagCode.toLowerCase().equals("twn"))
                    {
                        id = res.getIdentifier("qita", "drawable",
                                getPackageName());
                    }
                    else
                    {
                        id = res.getIdentifier(flagCode.toLowerCase(), "drawable",
                                getPackageName());
                    }
                    iv_flag.setBackgroundResource(id);
                }else {
                    iv_flag.setVisibility(View.INVISIBLE);
                }
            }else {
                iv_flag.setVisibility(View.INVISIBLE);
            }

            callsignTextView.setText(ship.callsign);
            imoTextView.setText(ship.imo);
            latTextView.setText(Ship.latNe(ship.getLatE6()));
            lngTextView.setText(Ship.lngNe(ship.getLngE6()));
            // Same range rule as case 103: 0, negative or above 360 shows the placeholder, but
            // valid values get a different unit suffix from the refresh path.
            String hdg = ship.hdg < 0 || ship.hdg > 360 || ship.hdg == 0 ? "未知" : ship.hdg + "度";
            headingTextView.setText(hdg);
            String cog = ship.cog < 0 || ship.cog > 360 || ship.cog == 0 ? "未知" : ship.cog + "度";
            courseTextView.setText(cog);
            shipTypeTextView.setText(Ship.getShipType(ship.shipType));
            navStatusTextView.setText(Ship.getNaviStatus(ship.navStatus));
            // Speed is rounded to one decimal: 12.345 becomes Math.round(123.45) / 10.0 = 12.3,
            // and zero is written directly as 0.0.
            speedTextView.setText(ship.sog == 0 ? "0.0" : Math.round(ship.sog * 10.0) / 10.0 + "");

            StringBuilder lengthsb = new StringBuilder();
            if (ship.length != 0 && ship.beam != 0) {
                lengthsb.append(ship.length).append("*").append(ship.beam);
            }
            lengthTextView.setText(lengthsb.toString());

            draughtTextView.setText(ship.draught == 0 ? "" : ship.draught + "");
            destTextView.setText(ship.dest);
            etaTextView.setText(ship.eta);
            lastTimeTextView.setText(MyUtil.UTCTimeToString(ship.lastTime * 1000L));
            // Millionths of a degree are converted to decimal degrees for the distance formula.
            double shipLat = ship.getLatE6() / 1000000d;
            double shipLng = ship.getLngE6() / 1000000d;
            // A zero in either stored user coordinate is taken to mean no location, so the label
            // becomes a link that opens the permission dialog instead of showing a distance.
            if (Consts.LON == 0 || Consts.LAT == 0) {
                tv_distance.setText("开通定位权限>");
                tv_distance.setTextColor(Color.rgb(89, 159, 238));
                tv_distance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SysUtils.showMissingPermissionDialog(ShipInfoActivity.this, "定位");
                    }
                });
            } else {
                // getDistance takes longitude before latitude for both points; its result in
                // nautical miles is rounded to a whole number.
                String distance = (Math.round(getDistance(Consts.LON, Consts.LAT, shipLng, shipLat)) + "");
                tv_distance.setText(distance);
                tv_distance.setTextColor(Color.BLACK);
            }
        }

        // Follow toggle. A logged-out user is sent to login; otherwise an unfollowed ship is added
        // to a group, and a followed one asks for confirmation before it is removed.
        findViewById(R.id.btn_custom_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserService.isLogin) {
                    if (!ship.isCustom) {
                        // The target group is the default label unless Cache.Defalt_Group_Name
                        // already equals it, in which case the name becomes empty; the loop then
                        // looks that name up among the cached group names.
                        String groupName = "未分组";
                        if (Cache.Defalt_Group_Name.equals("未分组")) groupName = "";
                        String name = "";
                        // shipCnName is used when it is non-empty, otherwise shipEnName.
                        if (!ship.shipCnName.isEmpty())
                            name = ship.shipCnName;
                        else
                            name = ship.shipEnName;

                        customIdArray = Cache.getCustomIdArray();
                        customNameArray = Cache.getCustomNameArray();
                        // If no name matches, GroupIdIndex keeps its previous value (0 on the
                        // first tap), so the ship goes to the group id at that index.
                        for (int i = 0, len = customNameArray.length; i < len; i++) {
                            if (customNameArray[i].equals(groupName)) {
                                GroupIdIndex = i;
                                break;
                            }
                        }
                        // The request runs on ThreadPool; the progress dialog shown next is closed
                        // by the handler when the arg1 == 10 reply arrives.
                        addShip(ShipInfoActivity.this.mmsi, customIdArray[GroupIdIndex], name, "", 0);
                        mProgressBar.show();
                    } else {

                        deleteCustomShipAlert(Cache.getShipName(shipId, false));
                    }
                } else {
                    showLoginTip();
                }


            }
        });

        btnn_up_pic_1 = (Button) findViewById(R.id.btnn_up_pic_1);
        btnn_up_pic_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserService.isLogin) {
                    // The click returns early if SysUtils.checkPermission returns false for either
                    // the camera or the storage permission.
                    if (!SysUtils.checkPermission(ShipInfoActivity.this, "相机", Manifest.permission.CAMERA))
                        return;
                    if (!SysUtils.checkPermission(ShipInfoActivity.this, "存储", Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        return;
                    String[] arrayOfString = new String[]{"从相册选取", "拍照", "取消"};
                    // Option 0 picks from the gallery with request code 129, and option 1 takes a
                    // photo with 128. Both switch cropping on and compression off in the shared
                    // crop settings, and the result is forwarded to CropHelper in
                    // onActivityResult.
                    new AlertDialog.Builder(mContext).setTitle("上传图片").setItems(arrayOfString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    try {
                                        mCropParams.enable = true;
                                        mCropParams.compress = false;
                                        Intent intent = CropHelper.buildGalleryIntent(mCropParams);
                                        // gallery pick request
                                        startActivityForResult(intent, 129);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case 1:
                                    try {
                                        mCropParams.enable = true;
                                        mCropParams.compress = false;
                                        Intent intent = CropHelper.buildCameraIntent(mCropParams);
                                        // camera capture request
                                        startActivityForResult(intent, 128);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show();
                } else {
                    showLoginTip();
                }


            }
        });

        // Opens the share board; a tap on a platform goes to shareBoardlistener, which forwards
        // the request instead of sharing from here.
        btn_share_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(ShipInfoActivity.this)
                        .setDisplayList(displaylist)
                        .withText("呵呵")
                        .setShareboardclickCallback(shareBoardlistener)
                        .open();
            }
        });

        // An MMSI that is empty or contains '*' is not used as the lookup key; the cached shipId
        // is used instead.
        String _shipId = ship.mmsi;
        if (_shipId.isEmpty() || _shipId.contains("*")) _shipId = ship.shipId;

        // Asks for current data on this ship, with the handler as the reply target.
        RequestData.getInstance().requestShipByShipId(_shipId, handler);
    }

    private void showLoginTip() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both the crop helper and the share API, so photo picks and
        // share callbacks come through this single entry point.
        CropHelper.handleResult(this, requestCode, resultCode, data);
        UMShareAPI.get(ShipInfoActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirmation before unfollowing: only the positive button calls deleteCustomShip, and both
     * buttons close the dialog.
     */
    private void deleteCustomShipAlert(String shipName) {
        new AlertDialog.Builder(mContext).setTitle(shipName)
                .setMessage("\n确认取消关注？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCustomShip();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Wraps shipId and the chosen platform in a ShareBean and posts it with what = 301 and arg1 =
     * 0 to MapActivity.mapContext when that is set. This screen finishes either way, so sharing
     * carries on from the map screen.
     */
    private final ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            ShareBean shareBean = new ShareBean(shipId,share_media);
            Message msg = new Message();
            // share request handled by the map screen
            msg.what = 301;
            msg.arg1 = 0;
            msg.obj = shareBean;
            if (MapActivity.mapContext!= null)
                MapActivity.mapContext.sendMessage(msg);
            finish();
        }
    };


    /**
     * Runs RequestUtils.deleteShip on ThreadPool and posts its int result plus 2000, so 0 becomes
     * 2000 and 1 becomes 2001 in the handler; that message also closes the progress dialog shown
     * here.
     */
    private void deleteCustomShip() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int flag = RequestUtils.deleteShip(followId);
                handler.sendEmptyMessage(flag + 2000);
            }
        });

        mProgressBar.show();
    }

    /**
     * Posts its reply with arg1 = 10 so the handler reads what in the follow branch. A null or
     * empty id becomes what = 1, the string "11" becomes what = 11, and any other id becomes what
     * = 0 with the id in obj.
     */
    public void addShip(final String shipid, final String groupid, final String myshipname, final String remark, final int i) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // This local shadows the followId field; the field is updated only in the handler,
                // on the main thread.
                String followId = RequestUtils.addShip(shipid, groupid, myshipname, remark);
                Message msg = new Message();
                msg.arg1 = 10;
                if (!TextUtils.isEmpty(followId)){
                    if(followId.equals("11")){
                        msg.what = 11;
                    }else {
                        msg.what = 0;
                        msg.obj = followId;
                    }
                }
                else msg.what = 1;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Deletes the crop helper's temporary files before the activity is torn down.
        CropHelper.clearCacheDir();
        super.onDestroy();
    }

    /**
     * Crop settings shared with CropHelper through getCropParams; both upload options set enable
     * and compress on this object before building their intent.
     */
    private CropParams mCropParams;

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri picPath) {
        Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(this, picPath);
        String temp = UploadPhotoUtil.bitmapToBase64(bitmap);
        RequestUtils.subPhoto("0", "0", bitmap.getWidth() + "", bitmap.getHeight() + "", "", new Date().toLocaleString(), "1", "", ship.mmsi, ship.imo, ship.shipEnName, temp);
    }

    @Override
    public void onCompressed(Uri picPath) {
        Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(this, picPath);
        String temp = UploadPhotoUtil.bitmapToBase64(bitmap);
        RequestUtils.subPhoto("0", "0", bitmap.getWidth() + "", bitmap.getHeight() + "", "", new Date().toLocaleString(), "1", "", ship.mmsi, ship.imo, ship.shipEnName, temp);
    }

    /**
     * A cancelled pick or a failed crop leaves the screen as it was and shows nothing to the user.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onFailed(String message) {

    }

    /**
     * Lets the crop library start its own intents through this activity, so their results come
     * back to onActivityResult.
     */
    @Override
    public void handleIntent(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a zero-based position as one-based: position 0 of 5 reads "1" and "/5".
     */
    private void setNumberIndex(int position, int total) {
        tv_num_index_1.setText(position + 1 + "");
        tv_num_index_2.setText("/" + total);
    }

    /**
     * Lets callers outside this class report a result code: 0, 1, 3 and 4 arrive in the handler as
     * 2000, 2001, 2003 and 2004. Calls made while the activity is finishing are ignored.
     */
    public void sendMessage(int what) {

        if (this.isFinishing())
            return;

        handler.sendEmptyMessage(what + 2000);
    }

    /**
     * Keeps the page counter and currentItem in step with swipes. It holds a strong reference to
     * the activity, and the context passed in must be a ShipInfoActivity or the cast fails.
     */
    static class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        ShipInfoActivity activity;

        private MyPageChangeListener(Context context) {
            activity = (ShipInfoActivity) context;
        }

        @Override
        public void onPageSelected(int position) {
            activity.setNumberIndex(position, activity.switchImageCount);
            activity.currentItem = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Created during field initialisation, before onCreate, with this as its target. It is built
     * on the main thread, so it handles messages on the main looper.
     */
    private final SafeHandler handler = new SafeHandler(this);
    /**
     * Ship identifiers copied from the cached Ship by start. The picture thread, the follow
     * request and handler case 2000 read them, and they stay empty if start returns early.
     */
    private String mmsi = "", imo = "", shipName = "";
    private boolean isFirst = true;
    /**
     * Index into customIdArray chosen by the last follow tap; it is not reset between taps.
     */
    private int GroupIdIndex = 0;
    List<ShipGroup> mFleetItems = new ArrayList<>();

    // great-circle distance in nautical miles
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        // Haversine formula on a sphere of radius 6378137 m, divided by 1852 m per nautical mile.
        // Example: two points on the equator one degree of longitude apart give b = sin(0.5°) ≈
        // 0.0087265, an angle d ≈ 0.0174533 rad, about 111319 m, or about 60.1 nautical miles.
        double radLat1 = lat1 * Math.PI / 180;
        double radLat2 = lat2 * Math.PI / 180;
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin((lon1 - lon2) * Math.PI / 180 / 2);
        double c = Math.cos(radLat1) * Math.cos(radLat2) * b * b;
        double d = a * a + c;
        d = 2 * Math.asin(Math.sqrt(d));
        d = 6378137 * d;
        return d / 1852;
    }
}
