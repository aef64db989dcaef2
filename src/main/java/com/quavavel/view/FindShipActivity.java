/*
 * Runs a full-screen search for ships and ports, and shows the recent picks when the box is empty.
 * Each edit that changes the trimmed keyword queues a prompt request on ThreadPool, and the
 * keyboard's search key queues a full search. Both use promptRunnable, which posts its outcome to
 * SafeHandler so the list is rebuilt on the main thread. The history lives in the static
 * hostoryListData and is saved as two SharedPreferences strings. Tapping a row moves it to the end
 * of that history, saves both strings, sets the Consts ids, asks MapManager to show the ship or
 * port and closes the screen.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.consts.Consts;
import com.quavavel.model.SearchBean;
import com.quavavel.model.Ship;
import com.quavavel.storage.Cache;
import com.quavavel.utils.ImmersedStatusbarUtils;
import com.quavavel.utils.MmsiCountryUtil;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ThreadPool;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static nested adapter and handler reach back into this activity's fields, and they share the
 * static isShowDel, hostoryListData and userSetting with it.
 */
public class FindShipActivity extends BaseActivity implements AbsListView.OnScrollListener {


    /**
     * Used as the log tag when promptRunnable logs the raw response body.
     */
    private static String TAG = FindShipActivity.class.getSimpleName();
    private static boolean DEBUG;
    /**
     * Holds the last trimmed keyword of this screen.
     */
    private String beforeChangeS = "";
    /**
     * Inflated once and returned by EfficientAdapter.getView as the extra last row while isShowDel
     * is true; clicking it clears all history through delHostory.
     */
    private LinearLayout ll_del_history;
    /**
     * Read by EfficientAdapter.getCount and getView to decide whether the footer row exists.
     * showHistorySearchData sets it to whether there is history; search results and delHostory set
     * it to false.
     */
    private static Boolean isShowDel = false;
    /**
     * In-memory history of chosen ships and ports. It is created empty in initVars, refilled from
     * preferences by getHistorySearchData, and saved back after every pick or delete.
     */
    public static SearchBean.Data hostoryListData;
    /**
     * Preferences file "userSetting", holding the keys hostoryListDataShipStr and
     * hostoryListDataPortStr.
     */
    private static SharedPreferences userSetting;
    private Context mContext;
    private EditText et_keyEditText;
    private CardView cv;
    private ListView lv_ship_listView;
    private TextView tv_cancle;
    private ImageView deleteImageView;
    /**
     * Selects the endpoint in promptRunnable: doPrompt sets it to true and doSearch sets it to
     * false. It is read later on a pool thread.
     */
    private Boolean isAuto = true;
    private boolean buttonSearch = false;
    /**
     * Created with the activity on the main thread, so handleMessage runs there even though
     * promptRunnable posts from a pool thread.
     */
    private final SafeHandler handler = new SafeHandler(this);
    /**
     * Rows currently listed: either the same object as hostoryListData or the data of the last
     * successful response.
     */
    private SearchBean.Data searchData;
    private String searchKey = "";//仅在搜索按钮点击时修改和使用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the keyboard hidden while the screen opens; onStart forces it open 500 ms later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activiey_findship);
        setWindowAlpha(0.85f);

        // Views must be looked up first, because initVars attaches listeners to them.
        initViews();
        initVars();
    }

    /**
     * 设置透明度
     *
     * @param alpha 0.0至1.0
     */
    private void setWindowAlpha(float alpha) {
        // alpha applies to the whole window, so at 0.85 the screen behind shows through faintly.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A blank box on start means history should be listed rather than stale results.
        if ("".equals(et_keyEditText.getText().toString().trim())) {
            resetSearch();
        }
        // init also runs once from initVars, so the country table load and the status-bar setup
        // are started on first launch and again on every later start.
        init();
        // The one-shot task runs on the Timer's own thread after 500 ms; cancelling the timer
        // inside it ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                timer.cancel();

            }
        }, 500);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another screen with a blank box refreshes the history, which may have
        // changed meanwhile.
        if ("".equals(et_keyEditText.getText().toString().trim())) {
            resetSearch();
        }
    }

    private void init() {
        // The MMSI country table is loaded off the main thread; getView later asks
        // MmsiCountryUtil.getFlag for row flags.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                MmsiCountryUtil.init(FindShipActivity.this);
            }
        });
        ImmersedStatusbarUtils.initAfterSetContentView(this);
        ImmersedStatusbarUtils.setStatusBarHeight(this, findViewById(R.id.statusbar_search));
    }

    private void initViews() {
        lv_ship_listView = (ListView) findViewById(R.id.lv_ship_listView);
        et_keyEditText = (EditText) findViewById(R.id.etSearch);
        deleteImageView = (ImageView) findViewById(R.id.deleteImageView);
        // Inflated with no parent, so the view stands alone and can be handed to any adapter as a
        // footer row.
        ll_del_history = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_findship_delete, null);
        tv_cancle = (TextView) findViewById(R.id.tv_cancle);
        tv_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide animation is set right after finish so that it applies to this exit;
                // onBackPressed does the same.
                FindShipActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });
        cv = (CardView) findViewById(R.id.cv);
    }

    private void initVars() {
        Intent intent = getIntent();
        // An optional keyword passed in by the caller; it is placed in the box below.
        String result = intent.getStringExtra("result");

        mContext = this;
        init();
        // Assigned before the watcher is attached and before any setText, because the watcher may
        // call getHistorySearchData, which reads it.
        userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
        //列表滚动监听
        lv_ship_listView.setOnScrollListener(this);
        ll_del_history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delHostory();
            }
        });

        //初始化
        hostoryListData = new SearchBean.Data();
        // The lists must exist before the watcher can fire, because getHistorySearchData writes
        // into this object.
        hostoryListData.ship = new ArrayList<>();
        hostoryListData.port = new ArrayList<>();
        //搜索框文本变化监听（控制显示暂无结果和历史记录）
        et_keyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops the previous rows' data on each edit; a later response or the history
                // reload replaces it.
                searchData = new SearchBean.Data();
                String nowS = et_keyEditText.getText().toString().trim();
                // The clear icon is shown for text, but only resetSearch hides it again, so
                // deleting the text by typing leaves it visible.
                if (!"".equals(nowS)) {
                    deleteImageView.setVisibility(View.VISIBLE);
                }
                // Comparison is on trimmed text, so a change that only adds spaces sends nothing.
                // Example: "ab" becoming "ab " trims to "ab", equals beforeChangeS, and no prompt
                // is queued.
                if (!nowS.equals(beforeChangeS)) {
                    doPrompt();
                }
                beforeChangeS = nowS;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whenever the trimmed text is empty, the list switches back to history.
                if ("".equals(et_keyEditText.getText().toString().trim())) {
                    getHistorySearchData();
                    showHistorySearchData();

                }
            }
        });
        et_keyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed: the keyboard is hidden first, then doSearch
                // runs. Returning false for other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //隐藏输入法键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // setText fires the watcher. Example: result "ABC" differs from beforeChangeS "", so the
        // clear icon shows and a prompt request is queued. The selection puts the cursor after the
        // last character.
        if (result != null) {
            et_keyEditText.setText(result);
            et_keyEditText.setSelection(result.length());
        }

        //焦点在搜索框
        et_keyEditText.requestFocus();

        // beforeChangeS is set to "" first, so the empty text set by resetSearch equals it and no
        // prompt request is sent.
        deleteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                beforeChangeS = "";
                resetSearch();
            }
        });
        MyUtil.addEventHideKeyboard(this, R.id.mainLinearLayout);
    }

    /**
     * 重置搜索栏
     */
    private void resetSearch() {
        // setText("") also fires the watcher, whose afterTextChanged already lists history; the
        // next two calls then load and list it again.
        et_keyEditText.setText("");
        deleteImageView.setVisibility(View.GONE);
        getHistorySearchData();
        showHistorySearchData();
    }

    /**
     * 获取历史数据
     */
    public void getHistorySearchData() {
        // Each list is parsed from its own preference string, with "" used when the key was never
        // written.
        hostoryListData.ship = SearchBean.toShips(userSetting.getString("hostoryListDataShipStr", ""));
        hostoryListData.port = SearchBean.toPorts(userSetting.getString("hostoryListDataPortStr", ""));
        // searchData becomes the very object hostoryListData, so the history adapter and the
        // stored history share one Data.
        searchData = hostoryListData;
    }

    /**
     * 显示历史数据
     */
    public void showHistorySearchData() {
        // The footer row is shown only when there is history; getCount reads the flag, so it is
        // set before the list takes the adapter.
        isShowDel = searchData.size() > 0;
        // The two-argument constructor selects type 1, the history row layout with a delete icon.
        EfficientAdapter adapter = new EfficientAdapter(this, searchData);
        lv_ship_listView.setAdapter(adapter);
        // The card is hidden when there are no rows.
        setCVEmpty(searchData.size() == 0);
    }

    /**
     * 搜索提示
     */
    private void doPrompt() {
        // The mode is set before the empty check, so an empty box still leaves the prompt mode
        // selected.
        isAuto = true;
        String str = et_keyEditText.getText().toString().trim();
        if (TextUtils.isEmpty(str)) {
            return;
        }
        // The request reads the box again on the pool thread, so it uses whatever text is there
        // when it runs.
        ThreadPool.execute(promptRunnable);
    }

    /**
     * 搜索按钮
     */
    private void doSearch() {
        // Empty or all-space input does nothing and shows no progress bar.
        searchKey = et_keyEditText.getText().toString().trim();
        if (TextUtils.isEmpty(searchKey)) {
            return;
        }

        isAuto = false;
        ThreadPool.execute(promptRunnable);
        // The progress bar is dismissed by SafeHandler on whatever message arrives next.
        this.mProgressBar.show();
    }

    /**
     * One shared runnable serves both prompt and search requests; isAuto decides which one, and it
     * is read when the runnable runs.
     */
    private Runnable promptRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Drops the delayed what=10 message queued after the last success. handleMessage
                // has no branch for 10, so that message only dismisses the progress bar.
                handler.removeMessages(10);
                // Message 1 shows "搜索失败" only while this is true: every request sets it, true for
                // the search button and false for prompts.
                buttonSearch = !isAuto;

                // The prompt endpoint is used for typing and the search endpoint for the search
                // key.
                String url = isAuto ? "http://open3.vessel-search.example/search/auto?kw="
                        : "http://open3.vessel-search.example/search/search?kw=";

                String kw = et_keyEditText.getText().toString().trim();
                // All spaces are removed before encoding, so "ocean star" is sent as "oceanstar".
                // The one-argument encode uses the platform's default charset.
                kw = URLEncoder.encode(kw.replaceAll(" ", ""));
                String urlEd = url + kw;

                // Any exception from here on, in the request, the logging or the parsing, lands in
                // the catch block and becomes message 1.
                String json = NetUtils.doGet(urlEd);
                Log.e(TAG, json);
                SearchBean bean = JSON.parseObject(json, SearchBean.class);
                // Status 0 sends the whole bean as message 0 so the handler can show its data; any
                // other status sends the server's msg text as message 100 to be shown as a toast.
                if (bean.status == 0) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bean;
                    handler.sendMessage(msg);
                } else {
                    Message msg= handler.obtainMessage();
                    msg.what= 100;
                    msg.obj = bean.msg;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(1);
            }
        }
    };


    /**
     * 显示未登录或者在其他客户端登录时对话框
     */
    private void showToLogin() {
        // Confirming clears the login flag and Cache.customList, then opens LoginActivity; this
        // screen stays open under it.
        new AlertDialog.Builder(mContext)
                .setTitle("提醒")
                .setMessage("同时在线人数已超限，请重新登录")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserService.isLogin = false;

                        Cache.customList = new ArrayList<>();
                        startActivity(new Intent(FindShipActivity.this, LoginActivity.class));
                        dialog.dismiss();
                    }
                })
                .show();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    static class LineListener implements OnClickListener {

        private SearchBean.Data list;
        private int position;
        private FindShipActivity activity;

        LineListener(int position, SearchBean.Data list, Context context) {
            this.position = position;
            this.list = list;
            this.activity = (FindShipActivity) context;
        }

        @Override
        public void onClick(View arg0) {
            if (list == null || list.size() < (position + 1))
                return;
            if (position < list.ship.size()) {
                SearchBean.Ship shipT = list.ship.get(position);
                if (shipT == null || TextUtils.isEmpty(shipT.mmsi()))
                    return;
                Consts.shipId = shipT.mmsi();
                Consts.shipName = shipT.name;

                //移除记录
                if (hostoryListData.ship.size() > 0)
                    hostoryListData.deleteShip(shipT.mmsi());

                shipT.position = hostoryListData.size();
                hostoryListData.ship.add(shipT);
                if (hostoryListData.size() == 11) {
                    hostoryListData.remove(0);
                }

                SharedPreferences.Editor editor = userSetting.edit();
                editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                editor.apply();

                MapManager.showOneShip(shipT.mmsi());
                activity.finish();
            } else {
                SearchBean.Port portT = list.port.get(position - list.ship.size());
                if (portT == null || TextUtils.isEmpty(portT.portid()))
                    return;
                Consts.portId = portT.portid();
                Consts.portName = portT.name;

                //移除记录
                if (hostoryListData.port.size() > 0)
                    hostoryListData.deletePort(portT.portid());

                portT.position = hostoryListData.size();
                hostoryListData.port.add(portT);
                if (hostoryListData.size() == 11) {
                    hostoryListData.remove(0);
                }

                SharedPreferences.Editor editor = userSetting.edit();
                editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                editor.apply();

                MapManager.showOnePort(portT);
                activity.finish();
            }
        }
    }

    /**
     * Type 0 lists search results, ships first and then ports, each group under a title. Type 1
     * lists history rows with a delete icon and a long-press delete.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private SearchBean.Data list;
        private int type; //0：输入框输完后的搜索结果 1：输入框没输入的历史搜索结果
        private FindShipActivity activity;

        public EfficientAdapter(Context context, SearchBean.Data list) {
            this(context, list, 1);
        }

        public EfficientAdapter(Context context, SearchBean.Data list, int type) {
            this.mInflater = LayoutInflater.from(context);
            this.list = list;
            this.type = type;
            activity = (FindShipActivity) context;
            res = activity.getResources();
        }

        public int getCount() {
            // The footer row is counted on top of the data while the static isShowDel is true.
            return isShowDel ? list.size() + 1 : list.size();
        }

        public Ship getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Scratch fields, overwritten on each getView for the flag lookup.
         */
        private Resources res;
        private int resId = -1;
        private String flg;

        public View getView(final int position, View convertView, ViewGroup parent) {
            // The position just past the data is the footer, which clears the history.
            if (isShowDel && position == list.size()) {
                return activity.ll_del_history;
            }
            View view;
            // convertView is ignored: a fresh row is inflated on every call, so the holder is
            // filled and used only within this call.
            ViewHolder holder = new ViewHolder();

            // tvTitle exists only in the result layout and ivDelete only in the history layout, so
            // each is bound only for its own type.
            if (type == 0) {
                view = mInflater.inflate(R.layout.item_find_ship, null);
                holder.ivCountry = (ImageView) view.findViewById(R.id.ivCountry);
                holder.tvShipType = (TextView) view.findViewById(R.id.tvShipType);
                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            } else {
                view = mInflater.inflate(R.layout.item_history_ship, null);
                holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
                holder.ivCountry = (ImageView) view.findViewById(R.id.ivCountry);
                holder.tvShipType = (TextView) view.findViewById(R.id.tvShipType);
            }
            holder.tvShipName = (TextView) view.findViewById(R.id.tvShipName);
            holder.itemView = view.findViewById(R.id.itemView);
            view.setTag(holder);
            final Object tempObj = list.get(position);
            // Results decide by index: with 3 ships and 2 ports, positions 0 to 2 are ships and 3
            // to 4 are ports, with port index position minus 3. History rows decide by the class
            // of the object list.get returns.
            if ((type == 0 && position < list.ship.size()) || (type == 1 && tempObj instanceof SearchBean.Ship)) {
                final SearchBean.Ship shipT;
                if (type == 0)
                    shipT = list.ship.get(position);
                else
                    shipT = (SearchBean.Ship) tempObj;
                final String shipId = shipT.mmsi();
                String shipIdS;

                // The first letter of type picks the name colour: "m" gives getTypeColor(3), "i"
                // gives 5, "s" gives 1, "c" gives 2, and anything else gives 1. Example: "cargo"
                // maps to 3, then to getTypeColor(2). tyC is reused, first as the letter's index
                // and then as the colour.
                String tS = shipT.type.substring(0, 1);
                int tyC = -1;
                switch (tS) {
                    case "m":
                        tyC = 0;
                        break;
                    case "i":
                        tyC = 1;
                        break;
                    case "s":
                        tyC = 2;
                        break;
                    case "c":
                        tyC = 3;
                        break;
                }
                switch (tyC) {
                    case 0:
                        tyC = Ship.getTypeColor(3);
                        break;
                    case 1:
                        tyC = Ship.getTypeColor(5);
                        break;
                    case 2:
                        tyC = Ship.getTypeColor(1);
                        break;
                    case 3:
                        tyC = Ship.getTypeColor(2);
                        break;
                    default:
                        tyC = Ship.getTypeColor(1);
                        break;
                }
                holder.tvShipName.setTextColor(tyC);
                holder.tvShipName.setText(shipT.name);
                // A flag is looked up only for a nine-character MMSI. INVISIBLE keeps the icon's
                // space, so names stay aligned.
                if (9 == shipT.mmsi().length()) {
                    flg = MmsiCountryUtil.getFlag(shipT.mmsi());
                    if (!TextUtils.isEmpty(flg)) {
                        holder.ivCountry.setVisibility(View.VISIBLE);
                        // "twn" uses the "qita" drawable; other flags use the drawable named after
                        // the lowercase flag. getIdentifier returns 0 when no such drawable
                        // exists, and a background of 0 removes the image.
                        if (flg.toLowerCase().equals("twn")) {
                            resId = res.getIdentifier("qita", "drawable", activity.getPackageName());
                        } else {
                            resId = res.getIdentifier(flg.toLowerCase(), "drawable", activity.getPackageName());
                        }
                        holder.ivCountry.setBackgroundResource(resId);
                    } else {
                        holder.ivCountry.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.ivCountry.setVisibility(View.INVISIBLE);
                }

                // Only a seven-digit IMO, from 1000001 to 9999999, is shown; otherwise the MMSI is
                // shown. Example: imo 9000001 gives "IMO:9000001".
                if (shipT.imo > 1000000 && shipT.imo < 10000000) {
                    shipIdS = "IMO:" + shipT.imo;
                } else {
                    shipIdS = "MMSI:" + shipT.mmsi;
                }
                String shipType = Ship.getShipType(shipT.shiptype);
                // The ship type follows after four spaces when getShipType returns text for
                // shiptype.
                if (!shipType.isEmpty()) {
                    shipIdS += "    " + shipType;
                }
                holder.tvShipType.setText(shipIdS);
                holder.tvShipType.setVisibility(View.VISIBLE);
                //显示列表头
                if (type == 0) {
                    // The "船舶" title sits above the first row only, since ships always come first
                    // in results.
                    if (position == 0) {
                        holder.tvTitle.setText("船舶");
                        holder.tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvTitle.setVisibility(View.GONE);
                    }
                } else {
                    if (list != null && list.size() > 0) { //这个判断支持历史搜索结果的清除
                        holder.ivDelete.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The ship is removed from the stored history and from the shown
                                // list, and only the ship key is rewritten. When nothing remains,
                                // the history is shown again, which drops the footer and hides the
                                // card.
                                hostoryListData.deleteShip(shipId);
                                list.deleteShip(shipId);
                                SharedPreferences.Editor editor = userSetting.edit();
                                editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                                editor.apply();
                                notifyDataSetChanged();
                                if (list.size() == 0) { //如果更新之后历史数据清空
                                    activity.searchData = hostoryListData;
                                    activity.showHistorySearchData();
                                }
                            }
                        });
                        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // A long press asks for confirmation before deleting, unlike the
                                // delete icon, which deletes at once.
                                activity.showDelDialog(shipId);
                                return true;
                            }
                        });
                    }
                }
                if (list != null && list.size() > 0) { //这个判断支持历史搜索结果的清除
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The pick first removes any entry with the same MMSI, then appends
                            // the ship at the end with position set to the count before the
                            // append. If the combined count reaches 11, remove(0) trims it;
                            // example: 10 entries plus a new ship gives 11, then remove(0).
                            Consts.shipId = shipT.mmsi();
                            Consts.shipName = shipT.name;

                            //移除记录
                            if (hostoryListData.ship.size() > 0)
                                hostoryListData.deleteShip(shipT.mmsi());

                            shipT.position = hostoryListData.size();
                            hostoryListData.ship.add(shipT);
                            if (hostoryListData.size() == 11) {
                                hostoryListData.remove(0);
                            }

                            // Both keys are written so the saved strings match the in-memory
                            // history after the trim.
                            SharedPreferences.Editor editor = userSetting.edit();
                            editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                            editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                            editor.apply();
                            MapManager.showOneShip(shipT.mmsi());
                            activity.finish();
                        }
                    });
                }
            } else {
                // Port rows have no type line or flag; the icon stays INVISIBLE so names line up
                // with ship rows.
                holder.tvShipType.setVisibility(View.GONE);
                holder.ivCountry.setVisibility(View.INVISIBLE);
                final SearchBean.Port portT;
                if (type == 0)
                    portT = list.port.get(position - list.ship.size());
                else
                    portT = (SearchBean.Port) tempObj;

                final String portId = portT.portid();
                // Shown as name then code in brackets, for example "Port X [PX]".
                holder.tvShipName.setText(portT.name + " [" + portT.code + "]");
                //显示列表头
                if (type == 0) {
                    // The "港口" title goes on the first port row, whose position equals the number
                    // of ships.
                    if (position == list.ship.size()) {
                        holder.tvTitle.setText("港口");
                        holder.tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvTitle.setVisibility(View.GONE);
                    }
                } else {
                    if (list != null && list.size() > 0) { //这个判断支持历史搜索结果的清除
                        holder.ivDelete.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the port key is rewritten here, since the ship history is
                                // unchanged.
                                hostoryListData.deletePort(portId);
                                list.deletePort(portId);
                                SharedPreferences.Editor editor = userSetting.edit();
                                editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                                editor.apply();
                                notifyDataSetChanged();
                                if (list.size() == 0) { //如果更新之后历史数据清空
                                    activity.searchData = hostoryListData;
                                    activity.showHistorySearchData();
                                }
                            }
                        });
                        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                activity.showDelDialog(portId);
                                return true;
                            }
                        });
                    }
                }
                if (list != null && list.size() > 0) { //这个判断支持历史搜索结果的清除
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same move-to-end, trim and save as a ship pick, keyed by portid.
                            // MapManager receives the whole Port rather than just its id.
                            Consts.portId = portT.portid();
                            Consts.portName = portT.name;

                            //移除记录
                            if (hostoryListData.port.size() > 0)
                                hostoryListData.deletePort(portT.portid());

                            portT.position = hostoryListData.size();
                            hostoryListData.port.add(portT);
                            if (hostoryListData.size() == 11) {
                                hostoryListData.remove(0);
                            }

                            SharedPreferences.Editor editor = userSetting.edit();
                            editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                            editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                            editor.apply();

                            MapManager.showOnePort(portT);
                            activity.finish();
                        }
                    });
                }
            }

            return view;
        }
    }

    static class ViewHolder {
        ImageView ivCountry;
        ImageView ivDelete;
        TextView tvShipName;
        TextView tvShipType;
        TextView tvTitle;
        View itemView;
    }

    /**
     * The activity is held weakly, so messages still queued after it is gone are ignored rather
     * than keeping it in memory.
     */
    private static class SafeHandler extends Handler {

        private final WeakReference<FindShipActivity> activityWeakReference;

        public SafeHandler(FindShipActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FindShipActivity activity = activityWeakReference.get();
            if (activity != null) {
                // Any message, including the bare what=10, dismisses the progress bar first.
                if (activity.mProgressBar.isShowing())
                    activity.mProgressBar.dismiss();
                switch (msg.what) {
                    case 0:
                        // Queues what=10 in one second; it carries no branch and only dismisses
                        // the progress bar.
                        this.sendEmptyMessageDelayed(10, 1000);
                        activity.searchData = ((SearchBean) msg.obj).data;
                        if (activity.searchData != null) {
                            if (activity.searchData.size() == 0) {
                                //如果列表没有数据
                                MyUtil.show(activity, "暂无搜索结果");
                            }
                            // Results never get the footer row; type 0 adds the group titles, and
                            // the card is hidden when the result is empty. With null data only a
                            // toast appears and the list keeps its old adapter.
                            isShowDel = false;
                            EfficientAdapter adapter = new EfficientAdapter(activity, activity.searchData, 0);
                            activity.lv_ship_listView.setAdapter(adapter);

                            activity.setCVEmpty(activity.searchData.size() == 0);
                        } else {
                            MyUtil.show(activity, "暂无搜索结果");
                        }
                        break;
                    case 1:
                        // Failures are reported only for search-key requests; failed prompts while
                        // typing stay silent.
                        if (activity.buttonSearch)
                            MyUtil.show(activity, "搜索失败");
                        break;
                    case 2:
                        //未登陆或在其他客户端登陆 跳转到登陆页面
                        activity.showToLogin();
                        break;
                    case 9:
                        // 暂无搜索结果
                        MyUtil.show(activity, "暂无搜索结果");
                        break;
                    case 100:
                        // Shows the msg text that promptRunnable got with a nonzero status.
                        MyUtil.show(activity, msg.obj.toString());
                        break;
                }
            }
        }
    }

    /**
     * 弹出删除框
     */
    private void showDelDialog(final String id) {
        // An id is treated as a port if it matches any port id in the history, otherwise as a
        // ship. An id shared by a ship and a port is therefore removed from the ports.
        new AlertDialog.Builder(this)
                .setTitle("确认删除这条记录")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = userSetting.edit();
                        boolean isPort = false;
                        for (SearchBean.Port port : hostoryListData.port) isPort |= port.portid().equals(id);
                        if (isPort) {
                            hostoryListData.deletePort(id);
                            editor.putString("hostoryListDataPortStr", SearchBean.portsToString(hostoryListData.port));
                        } else {
                            hostoryListData.deleteShip(id);
                            editor.putString("hostoryListDataShipStr", SearchBean.shipsToString(hostoryListData.ship));
                        }
                        editor.apply();
                        // The list is redrawn from the whole history, which recomputes the footer
                        // and the card visibility.
                        searchData = hostoryListData;
                        showHistorySearchData();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 删除所有历史记录
     */
    private void delHostory() {
        SharedPreferences.Editor editor = userSetting.edit();
        // Stores empty strings, the same default that getHistorySearchData reads when a key is
        // missing, so the next load finds nothing.
        editor.putString("hostoryListDataShipStr", "");
        editor.putString("hostoryListDataPortStr", "");
        editor.apply();
        hostoryListData.ship = new ArrayList<>();
        hostoryListData.port = new ArrayList<>();
        searchData = hostoryListData;
        // Set before the adapter is made, because getCount reads it; with no history the footer
        // row disappears.
        isShowDel = false;
        EfficientAdapter adapter = new EfficientAdapter(this, searchData);
        lv_ship_listView.setAdapter(adapter);
        setCVEmpty(searchData.size() == 0);
    }

    /**
     * GONE takes the card out of the layout entirely instead of leaving an empty space.
     */
    private void setCVEmpty(boolean isEmpty) {
        if (isEmpty) {
            //如果列表没有数据
            cv.setVisibility(View.GONE);
        } else {
            cv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation as the cancel text.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
}
