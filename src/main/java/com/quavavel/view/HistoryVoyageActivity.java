/*
 * Shows a ship's past voyages, which arrive as a ship id and a parcelable voyage list in the
 * starting intent. They appear in one fragment container that switches between a card fragment and
 * a text fragment. The corner text view toggles the mode, and each toggle builds a fresh fragment
 * from the same id and list.
 */
package com.quavavel.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.HistoryVoyage;

import java.util.ArrayList;

/**
 * 历史航次界面，卡片模式与文字模式切换。
 * 卡片的点击由HistoryTrackCardFragment自己setResult(10)并关闭本界面。
 */
public class HistoryVoyageActivity extends BaseActivity implements View.OnClickListener {
    private String shipId;
    private ArrayList<HistoryVoyage.DataBean> list;
    private TextView tv_corner;
    private boolean cardMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_voyage);
        shipId = getIntent().getStringExtra("shipId");
        list = getIntent().getParcelableArrayListExtra("list");
        tv_title.setText("历史航次");
        tv_title.setVisibility(View.VISIBLE);
        tv_corner = (TextView) findViewById(R.id.tv_corner);
        tv_corner.setVisibility(View.VISIBLE);
        tv_corner.setOnClickListener(this);
        showList();
    }

    private void showList() {
        // The corner label names the mode a tap will switch to, not the mode currently shown.
        tv_corner.setText(cardMode ? "文字" : "卡片");
        // replace swaps out whatever fl_voyage holds, so repeated toggles never stack fragments.
        // No back-stack entry is added.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_voyage, cardMode ? HistoryTrackCardFragment.newInstance(shipId, list)
                        : HistoryTrackTextFragment.newInstance(shipId, list))
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_leftTop:
                finish();
                break;
            case R.id.tv_corner:
                // Flipping the flag before showList makes both the label and the fragment follow
                // the new mode.
                cardMode = !cardMode;
                showList();
                break;
        }
    }
}
