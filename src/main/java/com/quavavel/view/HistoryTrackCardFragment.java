/*
 * Shows a ship's past voyages as tappable cards and, when one is tapped, requests that voyage's
 * track and returns the result to the hosting activity. The ship id and voyage list come from the
 * argument bundle and feed TrackAdapter. A row's click stores the tapped voyage and row in fields,
 * sets requestType to 1 and calls requestTrack with begin and end times in seconds, passing the
 * fragment's MyHandler. MyHandler switches on message codes. A 1000 message while requestType is 1
 * resets it, packs the stored voyage, position and ids into a result intent with code 10 and
 * finishes the activity. Other codes show a toast and refresh the list.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.model.TrackItem;
import com.quavavel.storage.Cache;
import com.quavavel.utils.Distance;
import com.quavavel.utils.TimeUtils;
import com.quavavel.widget.Direction;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 历史轨迹卡片模式界面
 */
public class HistoryTrackCardFragment extends Fragment {
    private String color = "#747474";//轨迹颜色

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String SHIPID = "shipId";
    private static final String TRACK = "TRACK";
    /**
     * 0 means a 1000 message only refreshes the list; a row tap sets it to 1 so the next 1000
     * message returns a result and closes the activity, and that message sets it back to 0.
     */
    private int requestType = 0;
    /**
     * Set in onViewCreated; the adapter inflates rows with it and every toast and the result call
     * go through it.
     */
    private Activity act;
    private TrackAdapter adapter;
    private String shipId;

    /**
     * Replaced by the object of each 1000 message, whether or not the list is empty.
     */
    private List<TrackItem> trackList;
    private RecyclerView rcv;//航次列表
    /**
     * Voyages from the arguments; these are the adapter's rows, and they stay null when no
     * arguments were given.
     */
    private List<HistoryVoyage.DataBean> tracks;
    /**
     * start and position hold the last tapped voyage and its row index, written in the click
     * handler before the request and read back when the result intent is built.
     */
    private HistoryVoyage.DataBean start;
    private HistoryVoyage.DataBean end;
    private int position;

    private OnFragmentInteractionListener mListener;

    /**
     * Created with the fragment, so the same handler receives every reply for its whole life.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * Ship id and voyages go into the argument bundle rather than fields, so onCreate can read
     * them again when the system recreates the fragment.
     */
    public static HistoryTrackCardFragment newInstance(String shipId, ArrayList<HistoryVoyage.DataBean> list) {
        HistoryTrackCardFragment fragment = new HistoryTrackCardFragment();
        Bundle args = new Bundle();
        args.putString(SHIPID, shipId);
        args.putParcelableArrayList(TRACK, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments shipId and tracks stay null, and getItemCount then reports zero rows.
        if (getArguments() != null) {
            shipId = getArguments().getString(SHIPID);
            tracks = getArguments().getParcelableArrayList(TRACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_track_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        act = getActivity();

        rcv = (RecyclerView) view.findViewById(R.id.rcv);
        rcv.setLayoutManager(new LinearLayoutManager(act));
        rcv.setHasFixedSize(true);
        adapter = new TrackAdapter();
        rcv.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements the interface; otherwise it stays
        // null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Interface that a host activity can implement to receive interactions
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 接受消息处理消息
     *
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets a queued message arrive after the fragment is gone without keeping
         * it in memory; such a message skips the switch.
         */
        private final WeakReference<HistoryTrackCardFragment> fragmentWeakReference;

        private MyHandler(HistoryTrackCardFragment fragment) {
            fragmentWeakReference = new WeakReference<HistoryTrackCardFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HistoryTrackCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {

                switch (msg.what) {

                    case 1000://接到主消息，说明获取数据完成
                        // Unchecked cast: the message object is taken to be a list of TrackItem or
                        // null.
                        fragment.trackList = ((List<TrackItem>) msg.obj);
                        if (fragment.requestType == 0) {
                            if (fragment.trackList == null || fragment.trackList.isEmpty()) {
                                Toast.makeText(fragment.act, "获取轨迹数据为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //计算航次长度
                            int size = fragment.trackList.size();
                            // Walks each neighbouring pair of points and stops one short of the
                            // end, because i + 1 must be a valid index; with 3 points the pairs
                            // are (0,1) and (1,2).
                            for (int i = 0; i < size; i++) {
                                if (i != (size - 1)) {
                                    Distance.getDistance(fragment.trackList.get(i).getLatLng(), fragment.trackList.get(i + 1).getLatLng());

                                }
                            }
                            fragment.adapter.notifyDataSetChanged();
                        } else {
                            // Reset comes before the empty check, so even when this reply is empty
                            // and returns early, the next 1000 message is treated as a plain
                            // refresh.
                            fragment.requestType = 0;
                            if (fragment.trackList == null || fragment.trackList.isEmpty()) {
                                Toast.makeText(fragment.act, "无航次轨迹", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The result carries the ship id, the terminal id looked up in Cache,
                            // the tapped voyage and its row, sent with result code 10 before the
                            // activity closes.
                            Intent intent = new Intent();
                            intent.putExtra("shipId", fragment.shipId);
                            intent.putExtra("TerminalID", Cache.getDPlusShipCommId(fragment.shipId));
                            intent.putExtra("track1", fragment.start);
                            intent.putExtra("position", fragment.position);
                            fragment.act.setResult(10, intent);
                            fragment.act.finish();
                        }
                        break;
                    // Codes 100 and 1001 give the same toast; 1001 is also sent locally when a
                    // tapped voyage has no start time. Neither branch changes requestType.
                    case 100://没有获取到历史轨迹数据
                        Toast.makeText(fragment.act, "无航次轨迹", Toast.LENGTH_SHORT).show();
                        fragment.adapter.notifyDataSetChanged();
                        break;
                    case 1001://没有航次数据
                        Toast.makeText(fragment.act, "无航次轨迹", Toast.LENGTH_SHORT).show();
                        fragment.adapter.notifyDataSetChanged();
                        break;
                    default:
                        Toast.makeText(fragment.act, "暂无航次信息", Toast.LENGTH_SHORT).show();
                        fragment.adapter.notifyDataSetChanged();
                        break;
                }
            }
            // The base handler runs for every message, including ones that arrive after the
            // fragment was collected.
            super.handleMessage(msg);
        }

    }

    /**
     * 发请求获取历史航次轨迹
     *
     * @param ShipID
     * @param TerminalID
     * @param BeginTime
     * @param EndTime
     */
    private void requestTrack(String ShipID, String TerminalID, long BeginTime, long EndTime) {
        // The terminal id is moved to the last argument to match the order requestTrack on
        // RequestData takes.
        RequestData.getInstance().requestTrack(ShipID, BeginTime, EndTime, handler, TerminalID);
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(act).inflate(R.layout.item_voyage, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The row's voyage is captured as final so the click listener below uses this row's
            // data even after the holder is reused.
            final HistoryVoyage.DataBean start = tracks.get(position);
            holder.cd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Stored before any branch, so the tapped row is recorded even when the
                        // request is skipped.
                        HistoryTrackCardFragment.this.position = position;
                        HistoryTrackCardFragment.this.start = start;
                        // An empty start time sends 1001 instead of a request and leaves
                        // requestType unchanged.
                        if (TextUtils.isEmpty(start.StartTime)) {
                            handler.sendEmptyMessage(1001);
                        } else {
                            requestType = 1;
                            // Times are sent in seconds, e.g. 1,500,000,000,000 ms becomes
                            // 1,500,000,000.
                            long BeginTime = TimeUtils.getTime(start.StartTime) / 1000;
                            long EndTime;
                            // End time comes from ATB when present; otherwise from ATA unless it
                            // falls before the start, then the current time. Example: begin
                            // 1,500,000,000 s and ATA 1,499,000,000 s gives an ATA earlier than
                            // the start, so the current time is used.
                            if (TextUtils.isEmpty(start.ATB)) {
                                if (TextUtils.isEmpty(start.ATA)) {
                                    EndTime = System.currentTimeMillis() / 1000;
                                } else {
                                    long time = TimeUtils.getTime(start.ATA) / 1000;
                                    if (time < BeginTime) {
                                        EndTime = System.currentTimeMillis() / 1000;
                                    } else {
                                        EndTime = time;
                                    }
                                }

                            } else {
                                EndTime = TimeUtils.getTime(start.ATB) / 1000;
                            }
                            requestTrack(shipId, Cache.getDPlusShipCommId(shipId), BeginTime, EndTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                holder.tv_port_start.setText(start.getDepartPortName());
                holder.tv_port_end.setText(start.getDestPortName());
                // Empty start and arrival times show a placeholder; the end-time view shows ATA,
                // not ATB.
                if (TextUtils.isEmpty(start.StartTime)) {
                    holder.tv_start_time.setText("未知");

                } else {
                    holder.tv_start_time.setText(start.StartTime);
                }
                if (TextUtils.isEmpty(start.ATA)) {
                    holder.tv_end_time.setText("未知");
                } else {
                    holder.tv_end_time.setText(start.ATA);
                }
                if (!TextUtils.isEmpty(start.SailingHours)) {
                    // a malformed value aborts the rest of the binding
                    Double.parseDouble(start.SailingHours);
                }
                // Distance text is cleared on every bind, so a recycled holder never shows an old
                // value.
                holder.tv_distance.setText("");
                holder.tv_stayinport1.setText(Html.fromHtml(start.SailingHours + "h"));
                holder.tv_stayinport2.setText(Html.fromHtml(start.SailingSpeed + "kn"));
                holder.tv_stayinterminal1.setText(Html.fromHtml(start.SailingDistance + "nm"));
                // Hours, speed and distance are set first and then overwritten with the
                // placeholder when ATD is empty, so this check must stay after those three lines.
                if (TextUtils.isEmpty(start.ATD)) {
                    holder.tv_stayinport2.setText("未知");
                    holder.tv_stayinport1.setText("未知");
                    holder.tv_stayinterminal1.setText("未知");
                }
            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        @Override
        public int getItemCount() {
            // Null-safe, so a fragment created without arguments shows an empty list.
            return tracks == null ? 0 : tracks.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tv_port_start;
            TextView tv_port_end;
            TextView tv_start_time;
            TextView tv_end_time;
            Direction line1;
            TextView tv_time;
            TextView tv_distance;
            TextView tv_stayinport2;
            TextView tv_stayinport1;
            TextView tv_stayinterminal1;
            TextView tv_stayinterminal2;
            RelativeLayout cd;

            /**
             * The field names do not match the view ids: tv_stayinport1 is tv_time1 (hours),
             * tv_stayinport2 is tv_velocity (speed) and tv_stayinterminal1 is tv_dis (distance).
             * line1 comes from the map module's resources.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                tv_stayinport2 = (TextView) itemView.findViewById(R.id.tv_velocity);
                tv_stayinport1 = (TextView) itemView.findViewById(R.id.tv_time1);
                tv_stayinterminal1 = (TextView) itemView.findViewById(R.id.tv_dis);
                tv_start_time = (TextView) itemView.findViewById(R.id.tv_start_time);
                tv_end_time = (TextView) itemView.findViewById(R.id.tv_end_time);
                tv_port_end = (TextView) itemView.findViewById(R.id.tv_port_end);
                tv_port_start = (TextView) itemView.findViewById(R.id.tv_port_start);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_distance = (TextView) itemView.findViewById(R.id.tv_distance);
                line1 = (Direction) itemView.findViewById(com.quavavel.mapsdk.R.id.line1);
                cd = (RelativeLayout) itemView.findViewById(R.id.cd);
            }
        }
    }


    /**
     * Pattern 0.0 gives one decimal place, e.g. 12.34 becomes 12.3.
     */
    private DecimalFormat df = new DecimalFormat("0.0");//格式化小数

    public String format(double num) {
        // Values in [0, 1) become the text for less than 1, e.g. 0.5; negatives and values of 1 or
        // more are formatted, e.g. -0.5 stays -0.5.
        if (num < 1 && num >= 0) {
            return "小于1";
        } else {
            return df.format(num);
        }
    }

    /**
     * Formats with one decimal place and has no special case below 1, so 0.5 gives 0.5.
     */
    public String format1(double num) {

        return df.format(num);

    }

}
