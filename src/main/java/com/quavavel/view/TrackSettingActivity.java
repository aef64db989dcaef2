/*
 * Lets the user choose a track length of 1, 3 or 7 days, kept as an int under "TRACKSETTING" in
 * the private "SELECTSET" preferences. On start, the stored value decides which radio button is
 * checked. Each click on a row writes its value and checks the matching button while clearing the
 * other two.
 */
package com.quavavel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

/**
 * 航迹设置类
 */

public class TrackSettingActivity extends BaseActivity implements View.OnClickListener{

    private RadioButton rb_oneday;
    private RadioButton rb_threeday;
    private RadioButton rb_oneweek;

    private LinearLayout oneday;
    private LinearLayout threeday;
    private LinearLayout oneweek;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_setting);
        init();
    }

    private void init() {
        // Must run before initCheckDay and any click, because both read from or write to sp.
        sp = getSharedPreferences("SELECTSET",Context.MODE_PRIVATE);
        oneday = (LinearLayout) findViewById(R.id.oneday);
        threeday = (LinearLayout) findViewById(R.id.threeday);
        oneweek = (LinearLayout) findViewById(R.id.oneweek);

        rb_oneday = (RadioButton) findViewById(R.id.rb_oneday);
        rb_threeday = (RadioButton) findViewById(R.id.rb_threeday);
        rb_oneweek = (RadioButton) findViewById(R.id.rb_oneweek);

        oneday.setOnClickListener(this);
        threeday.setOnClickListener(this);
        oneweek.setOnClickListener(this);

        // With nothing stored the default of 1 checks the one-day button. Any stored value other
        // than 1, 3 or 7 leaves all three buttons unchecked.
        initCheckDay(sp.getInt("TRACKSETTING",1));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Maps a day count to a radio button id. Values outside 1, 3 and 7 fall through every case and
     * do nothing.
     */
    private void initCheckDay(int day) {
        switch (day) {
            case 1:
                setRadioButton(R.id.rb_oneday);
                break;
            case 3:
                setRadioButton(R.id.rb_threeday);
                break;
            case 7:
                setRadioButton(R.id.rb_oneweek);
                break;
        }
    }

    /**
     * The rows, not the radio buttons, carry the listeners, so a click anywhere on a row selects
     * its option.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oneday:
                // apply() writes the preference in the background, so the button state changes
                // right away without waiting for storage.
                sp.edit().putInt("TRACKSETTING",1).apply();
                setRadioButton(R.id.rb_oneday);
                break;
            case R.id.threeday:
                sp.edit().putInt("TRACKSETTING",3).apply();
                setRadioButton(R.id.rb_threeday);
                break;
            case R.id.oneweek:
                sp.edit().putInt("TRACKSETTING",7).apply();
                setRadioButton(R.id.rb_oneweek);
                break;
        }
    }

    /**
     * Exactly one button ends up checked because each case clears the other two itself. An id that
     * matches no case changes nothing.
     */
    private void setRadioButton(int id) {
        switch (id) {
            case R.id.rb_oneday:
                rb_oneday.setChecked(true);
                rb_threeday.setChecked(false);
                rb_oneweek.setChecked(false);
                break;
            case R.id.rb_threeday:
                rb_threeday.setChecked(true);
                rb_oneday.setChecked(false);
                rb_oneweek.setChecked(false);
                break;
            case R.id.rb_oneweek:
                rb_oneweek.setChecked(true);
                rb_oneday.setChecked(false);
                rb_threeday.setChecked(false);
                break;
        }
    }
}
