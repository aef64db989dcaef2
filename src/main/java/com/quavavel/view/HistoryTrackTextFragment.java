/*
 * Shows a ship's voyage records as a vertical timeline in a ListView, one row per port call, built
 * from the ship id and list passed in the argument bundle. Each row shows the port name with its
 * country, the arrival, berthing and departure times with their first five characters removed by
 * subTime, and the year taken from the arrival time. The row's position picks the marker icon and
 * which connecting lines are visible. MyAdapter keeps one ViewHolder per row view in its tag so
 * recycled views skip the view lookups.
 */
package com.quavavel.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史轨迹文本模式界面
 */
public class HistoryTrackTextFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String SHIPID = "shipId";
    private static final String TRACK = "TRACK";
    /**
     * The adapter reads this list without a null check, so the fragment must be created with a
     * list argument.
     */
    private List<HistoryVoyage.DataBean> tracks;
    private ListView listView;

    private String shipId;

    private OnFragmentInteractionListener mListener;

    /**
     * Stores the ship id and voyages in the argument bundle so onCreate can read them back after
     * the system recreates the fragment.
     */
    public static HistoryTrackTextFragment newInstance(String shipId, ArrayList<HistoryVoyage.DataBean> list) {
        HistoryTrackTextFragment fragment = new HistoryTrackTextFragment();
        Bundle args = new Bundle();
        args.putString(SHIPID, shipId);
        args.putParcelableArrayList(TRACK, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shipId = getArguments().getString(SHIPID);
            tracks = getArguments().getParcelableArrayList(TRACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_track_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.lv_history_text);
        listView.setAdapter(new MyAdapter());
    }

    /**
     * Forwards the uri only while a host that implements the listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no call reaches a host that is no longer attached.
        mListener = null;
    }

    /**
     * Interface that a host activity can implement to receive interactions
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            View itemView = convertView;

            // A new row view gets its views looked up once and stored in its tag; a recycled view
            // takes its holder back from the tag.
            if (itemView == null) {
                viewHolder = new ViewHolder();
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_history_voyage_text, parent, false);
                //查找组件
                viewHolder.tv_portname = (TextView) itemView.findViewById(R.id.tv_port_name);
                viewHolder.tv_ata = (TextView) itemView.findViewById(R.id.tv_arrive_port1);
                viewHolder.tv_atb = (TextView) itemView.findViewById(R.id.tv_berth_port1);
                viewHolder.tv_atd = (TextView) itemView.findViewById(R.id.tv_leave_port1);
                viewHolder.tv_year = (TextView) itemView.findViewById(R.id.tv_year);
                viewHolder.iv_state = (ImageView) itemView.findViewById(R.id.iv_state);
                viewHolder.line1 = itemView.findViewById(com.quavavel.mapsdk.R.id.line1);
                viewHolder.line2 = itemView.findViewById(R.id.line2);


                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }
            String content = "";

            // Ports outside China show the English name; Chinese ports show Port. PortEn, Port and
            // PortCountry must not be null here.
            if (!"中国".equals(tracks.get(position).PortCountry)) {
                viewHolder.tv_portname.setText(tracks.get(position).PortEn.toUpperCase() + " / " + tracks.get(position).PortCountry.toUpperCase());
            } else {
                viewHolder.tv_portname.setText(tracks.get(position).Port.toUpperCase() + " / " + tracks.get(position).PortCountry.toUpperCase());
            }
            content = tracks.get(position).ATA;
            // ATA, ATB and ATD must be non-null strings; an empty one clears its text view so a
            // recycled row shows no stale value.
            if (content.isEmpty()) {
                viewHolder.tv_ata.setText("");
            } else {
                content = subTime(content);
                viewHolder.tv_ata.setText("ATA:" + content);

            }
            // The year is read from ATA even when ATA is empty.
            String year = TimeUtils.getYear(tracks.get(position).ATA);
            viewHolder.tv_year.setText(year);
            content = tracks.get(position).ATB;
            if (content.isEmpty()) {
                viewHolder.tv_atb.setText("");
            } else {
                content = subTime(content);
                viewHolder.tv_atb.setText("ATB:" + content);
            }
            content = tracks.get(position).ATD;
            if (content.isEmpty()) {
                viewHolder.tv_atd.setText("");
            } else {
                content = subTime(content);
                viewHolder.tv_atd.setText("ATD:" + content);
            }
            // First row: end marker with only the lower line. Last row: start marker with only the
            // upper line. Others: event marker with both lines.
            if (position == 0) {
                viewHolder.line1.setVisibility(View.INVISIBLE);
                viewHolder.line2.setVisibility(View.VISIBLE);
                viewHolder.iv_state.setImageResource(R.drawable.history_track_end);
            } else if (position == tracks.size() - 1) {
                viewHolder.line1.setVisibility(View.VISIBLE);
                viewHolder.line2.setVisibility(View.INVISIBLE);
                viewHolder.iv_state.setImageResource(R.drawable.history_track_start);
            } else {
                viewHolder.line1.setVisibility(View.VISIBLE);
                viewHolder.line2.setVisibility(View.VISIBLE);
                viewHolder.iv_state.setImageResource(R.drawable.history_track_event);
            }

            // With one row, position 0 takes the first branch, and both lines are then hidden
            // because there is nothing to connect.
            if (tracks.size() == 1) {
                viewHolder.line1.setVisibility(View.INVISIBLE);
                viewHolder.line2.setVisibility(View.INVISIBLE);
            }
            return itemView;
        }
    }

    /**
     * 截取时间，去掉前5个字符
     *
     * @param str
     * @return
     */
    public String subTime(String str) {
        // Drops the first five characters, so an 11-character string keeps its last 6; a string
        // shorter than five characters makes substring throw.
        return str.substring(5);
    }

    /**
     * 优化列表
     */
    public class ViewHolder {
        /**
         * Views of one row, looked up once in getView and reused when the row view is recycled.
         */
        TextView tv_portname;
        TextView tv_ata;
        TextView tv_atb;
        TextView tv_atd;
        TextView tv_year;
        ImageView iv_state;
        View line1;
        View line2;
    }

}
