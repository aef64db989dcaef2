/*
 * Port search screen that lists recently chosen ports. While the user types, it instead lists
 * ports from PortCache.ports whose English name starts with the typed text after pinyin
 * conversion. results is the one list the adapter shows: the history path (getSearchedPort,
 * setHistoryPort) and the search path (afterTextChanged) both fill it and post to handler, and
 * isSearch decides how rows are drawn. The history is kept in PortCache.searchPorts and stored by
 * savePort in the cache preferences under "port" as comma-joined port ids. Tapping a row puts that
 * port first in the history, opens MapActivity and broadcasts the port's position.
 */
package com.quavavel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.Port;
import com.quavavel.storage.PortCache;
import com.quavavel.utils.ThreadPool;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class SearchPortActivity extends BaseActivity {
    private EditText tv_port;
    private TextView clear;
    private RecyclerView rv;
    /**
     * Caps both the search scan and the history length; the scan loop and the row tap handler show
     * the exact counts.
     */
    private int resultCount = 10;
    /**
     * Rows the adapter shows: either a copy of the history or the latest search hits.
     */
    private ArrayList<Port> results;
    private SharedPreferences sp;
    private PortAdapter adapter;
    /**
     * False draws history rows with delete buttons and the clear link; true draws search hits with
     * country codes.
     */
    private boolean isSearch = false;
    /**
     * Lists change on the main thread and post here, so the adapter is refreshed after them on the
     * main thread, where this handler was created.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Buffer reused by getPinYin and reset on each call; afterTextChanged calls it on the main
     * thread.
     */
    private StringBuffer sb = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_port);
        results = new ArrayList<>();
        sp = getSharedPreferences("cache", MODE_PRIVATE);
        // Runs before the adapter is built. When history is already cached it reaches
        // setHistoryPort at once, but the handler message is handled only after onCreate returns,
        // by which time adapter is set.
        getSearchedPort();
        adapter = new PortAdapter();
        tv_port = (EditText) this.findViewById(R.id.tv_port);
        clear = (TextView) this.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the shared history, stores the empty list and redraws with no rows.
                PortCache.searchPorts.clear();
                savePort();
                setHistoryPort();
            }
        });
        rv = (RecyclerView) this.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);

        tv_port.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            public void afterTextChanged(Editable arg0) {
                // Empty text returns the screen to the history view.
                if (arg0.length() == 0) {
                    isSearch = false;
                    setHistoryPort();
                } else {
                    try {
                        // Spaces are removed and the text converted to pinyin, then lowercased to
                        // match the lowercased English names; e.g. "Shang Hai" becomes "shanghai".
                        final String portName = getPinYin(arg0.toString().replace(" ", "")).toLowerCase();
                        isSearch = true;
                        ThreadPool.execute(new Runnable() {
                            public void run() {
                                final ArrayList<Port> found = new ArrayList<>();
                                int portCount = PortCache.ports.size();
                                for (int i = 0; i < portCount; i++) {
                                    // The size check comes before each add, so up to resultCount +
                                    // 1 hits are kept: with 10, the loop stops only after an 11th
                                    // hit.
                                    if (found.size() > resultCount) {
                                        break;
                                    }
                                    Port item = PortCache.ports.get(i);

                                    // Prefix match only, in PortCache.ports order.
                                    if (item.nameEN.toLowerCase().startsWith(portName)) {
                                        found.add(item);
                                    }
                                }

                                // The list the adapter reads changes on the main thread only.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        results.clear();
                                        results.addAll(found);
                                        handler.sendEmptyMessage(1);
                                    }
                                });
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Restores the history from preferences only when PortCache.searchPorts is null or empty; a
     * non-empty one is reused as is.
     */
    void getSearchedPort() {
        if (PortCache.searchPorts == null || PortCache.searchPorts.size() == 0) {
            ThreadPool.execute(new Runnable() {
                public void run() {
                    final ArrayList<Port> searchPorts = new ArrayList<Port>();
                    String pids = sp.getString("port", "");
                    String[] pid = pids.split(",");

                    if (pid.length != 0) {
                        int portCount = PortCache.ports.size();
                        int idCount = pid.length;


                        // Scans the ports in cache order and stops once as many ports as ids are
                        // collected, so the restored history follows PortCache.ports order, not
                        // the stored order.
                        for (int i = 0; i < portCount; i++) {
                            if (searchPorts.size() == idCount) {
                                break;
                            }
                            for (int j = 0; j < idCount; j++) {
                                if (pid[j].equals(PortCache.ports.get(i).portId)) {
                                    searchPorts.add(PortCache.ports.get(i));
                                }
                            }

                        }
                    }
                    // The history and the list the adapter reads change on the main thread only.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            PortCache.searchPorts = searchPorts;
                            setHistoryPort();
                        }
                    });
                }
            });

        } else {
            setHistoryPort();
        }

    }


    /**
     * Draws results, and each row's listeners read results at the position the row was bound with.
     */
    class PortAdapter extends RecyclerView.Adapter<PortAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView country;
            public TextView port;
            public ImageView del;

            public ViewHolder(View v) {
                super(v);
                del = (ImageView) v.findViewById(R.id.del);
                port = (TextView) v.findViewById(R.id.port);
                country = (TextView) v.findViewById(R.id.country);
            }
        }

        public PortAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(SearchPortActivity.this).
                    inflate(R.layout.item_search_port, parent, false);
            PortAdapter.ViewHolder vh = new PortAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final PortAdapter.ViewHolder holder, final int position) {

            // History mode: rows get a delete button, and the clear link shows only when there is
            // at least one row.
            if (!isSearch) {
                holder.del.setVisibility(View.VISIBLE);
                holder.country.setVisibility(View.GONE);
                holder.del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes this port from the history, stores the shorter list and redraws
                        // from the history.
                        PortCache.searchPorts.remove(results.get(position));
                        savePort();
                        setHistoryPort();
                    }
                });
                if (results.size() == 0) {
                    clear.setVisibility(View.GONE);
                } else {
                    clear.setVisibility(View.VISIBLE);
                }
            } else {
                holder.del.setVisibility(View.GONE);
                holder.country.setVisibility(View.VISIBLE);
                clear.setVisibility(View.GONE);
                holder.country.setText(results.get(position).countryCode);
            }
            if (results.size() > 0) {
                Port p = results.get(position);
                holder.port.setText(p.name);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // A port already in the history keeps its place. A new one goes first, and if
                    // the list then exceeds resultCount the last entry is dropped; e.g. with 10
                    // stored, adding one makes 11 and index 10 is removed.
                    if (!PortCache.searchPorts.contains(results.get(position))) {
                        PortCache.searchPorts.add(0, results.get(position));
                        if (PortCache.searchPorts.size() > resultCount) {
                            PortCache.searchPorts.remove(resultCount);
                        }
                        savePort();
                    }

                    // MapActivity is started, and the "portLocation" broadcast then carries the
                    // port's lat/lon pair and zoom level 11.
                    Intent intent = new Intent(SearchPortActivity.this, MapActivity.class);
                    startActivity(intent);

                    Intent it = new Intent();
                    it.setAction("portLocation");
                    it.putExtra("latlng", new double[]{results.get(position).lat, results.get(position).lon});
                    it.putExtra("level", 11);
                    sendBroadcast(it);

                }
            });


        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }


    /**
     * Turns each char above 128 into its first lowercase, toneless pinyin reading and copies other
     * chars unchanged. If a conversion throws, that char is left out of the result.
     */
    public String getPinYin(String input) {
        sb.setLength(0);
        char[] chararray = input.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < chararray.length; i++) {
            // 判断是否为汉字字符
            if (chararray[i] > 128) {
                try {
                    // Index 0 picks the first reading when a character has several.
                    sb.append(PinyinHelper.toHanyuPinyinStringArray(chararray[i], defaultFormat)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                sb.append(chararray[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the history as port ids joined by commas in list order; e.g. ids A, B, C become
     * "A,B,C". commit writes synchronously. An empty history stores an empty string and hides the
     * clear link in history mode.
     */
    private void savePort() {

        int portCount = PortCache.searchPorts.size();
        if (portCount == 0) {

            sp.edit().putString("port", "").commit();
            if (!isSearch) {
                clear.setVisibility(View.GONE);
            }

        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < portCount; i++) {
                if (i == portCount - 1) {
                    sb.append(PortCache.searchPorts.get(i).portId);
                } else {
                    sb.append(PortCache.searchPorts.get(i).portId + (","));
                }
            }
            sp.edit().putString("port", sb.toString()).commit();
        }
    }

    /**
     * Copies the history into results, so later removals from the history do not change the shown
     * rows until this runs again; then posts a refresh.
     */
    private void setHistoryPort() {
        results.clear();
        results.addAll(PortCache.searchPorts);
        handler.sendEmptyMessage(1);
    }

}
