/*
 * Lets the user pick a start and end day for a history query and returns them to the caller as
 * epoch seconds. initView fills both labels and opens a date picker from each, keeping the picked
 * days in two Calendar fields. searchHistory then reparses the label texts rather than the
 * Calendars. It checks the range against the current time, the TrackTime day limit and a one-year
 * span, and finishes with result code 4. getResources swaps in a wrapper on Samsung API 21–22
 * devices, so formatted strings fall back to %s when an argument does not match its specifier.
 */
package com.quavavel.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;

public class SearchHistoryActivity extends BaseActivity {

    private TextView tvStart;
    private TextView tvEnd;
    /**
     * Hold the picker selections; each dialog opens on its calendar's current day and writes the
     * picked day back into it.
     */
    private Calendar calendarStart;
    private Calendar calendarEnd;
    /**
     * Set by searchHistory: dateEnd is the current moment when the end label shows today,
     * otherwise midnight of the picked day.
     */
    private Date dateStart;
    private Date dateEnd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        this.setContentView(R.layout.activity_search_history);
        initView();
    }

    private void initView() {
        tvStart = (TextView) this.findViewById(R.id.tv_search_start_time);
        tvEnd = (TextView) this.findViewById(R.id.tv_search_end_time);
        calendarStart = Calendar.getInstance();
        calendarEnd = Calendar.getInstance();

        // searchHistory parses both texts as yyyy-MM-dd, so TimeUtils.getPastDate must return that
        // form; otherwise parsing throws and the search does nothing.
        tvStart.setText(TimeUtils.getPastDate(calendarStart,1));
        tvEnd.setText(TimeUtils.getPastDate(calendarEnd,0));
        tvStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(SearchHistoryActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int y, int m,
                                                  int d) {
                                // DatePicker reports a zero-based month, as Calendar expects, so
                                // the values pass straight through; the calendar's time-of-day
                                // fields are left as they were.
                                calendarStart.set(y,m,d);
                                tvStart.setText(DateFormat.format("yyyy-MM-dd", calendarStart));
                            }
                        }, calendarStart.get(Calendar.YEAR),
                        calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH));
                dp.show();
            }
        });

        tvEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatePickerDialog dp = new DatePickerDialog(SearchHistoryActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int y, int m,
                                                  int d) {
                                calendarEnd.set(y,m,d);
                                tvEnd.setText(DateFormat.format("yyyy-MM-dd", calendarEnd));
                            }
                        }, calendarEnd.get(Calendar.YEAR),
                        calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH));
                dp.show();
            }
        });
        this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Any failed check shows a toast and keeps the screen open; a ParseException is only printed,
     * so no result is set then.
     */
    public void searchHistory(View v) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            dateStart = sdf.parse(tvStart.getText().toString());
            dateEnd = new Date();


            // When the end label equals today's date the end stays at the current moment, not
            // midnight, so a range ending today also covers today's hours; e.g. at 15:30 dateEnd
            // is 15:30, not 00:00.
            if(!tvEnd.getText().toString().equals(sdf.format(dateEnd))) {
                dateEnd = sdf.parse(tvEnd.getText().toString());
            }

            // The same day for both ends is rejected unless it is today, where the end is the
            // current moment and so later than midnight.
            if (dateStart.getTime() >= dateEnd.getTime()) {
                Toast.makeText(SearchHistoryActivity.this, "开始时间需小于结束时间", Toast.LENGTH_SHORT).show();
                return;
            }

            if (dateStart.getTime() > System.currentTimeMillis()) {
                Toast.makeText(SearchHistoryActivity.this, "开始时间需小于当前时间", Toast.LENGTH_SHORT).show();
                return;
            }

            // The earliest allowed start is TrackTime whole days before now; e.g. TrackTime 7
            // gives now minus 604,800,000 ms.
            long earliestStart = System.currentTimeMillis() - UserService.getInstance().TrackTime * 24 * 60 * 60 * 1000L;
            if (dateStart.getTime() <earliestStart ) {

                Toast.makeText(SearchHistoryActivity.this, "只能查询最近" + (UserService.getInstance().TrackTime) + "天的历史航次", Toast.LENGTH_SHORT).show();
                return;
            }
            // The span limit is 365 days, 31,536,000,000 ms, kept in long arithmetic by the cast.
            if (dateEnd.getTime() - dateStart.getTime() > (long)365 * 24 * 60 * 60 * 1000) {
                Toast.makeText(SearchHistoryActivity.this, "查询时间不能大于一年", Toast.LENGTH_SHORT).show();
                return;
            }
            // A future end is capped at now only after the checks, so the order and span checks
            // above used the uncapped value.
            if (dateEnd.getTime() > System.currentTimeMillis()) {
                dateEnd = new Date();
            }

            Intent it = new Intent();
            // Both times are sent in whole seconds; e.g. 86,400,500 ms becomes 86,400.
            it.putExtra("btime", dateStart.getTime() / 1000);
            it.putExtra("etime", dateEnd.getTime() / 1000);
            setResult(4, it);
            finish();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private Resources wrappedResources;

    @Override
    public Resources getResources() {
        // The device check runs once per instance and its result is cached, so every later call
        // returns the same Resources object.
        if (wrappedResources == null) {
            if (isBrokenSamsungDevice()) {
                wrappedResources = wrapResourcesFixDateDialogCrash(super.getResources());
            } else {
                wrappedResources = super.getResources();
            }
        }
        return wrappedResources;
    }

    /**
     * The returned Resources share the real assets, metrics and configuration. If a formatted
     * getString throws IllegalFormatConversionException, each occurrence of the failing conversion
     * is replaced with %s and the string is formatted again in the configuration's locale. E.g.
     * "%d items" given a String argument fails on 'd', becomes "%s items" and formats normally.
     */
    public Resources wrapResourcesFixDateDialogCrash(Resources realResources) {
        return new Resources(realResources.getAssets(),realResources.getDisplayMetrics(),
                realResources.getConfiguration()) {
            @Override
            public String getString(int id, Object... formatArgs) throws NotFoundException {
                try {
                    return super.getString(id, formatArgs);
                } catch (IllegalFormatConversionException e) {
                    Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                    String resourceForEntry = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
                    return String.format(getConfiguration().locale, resourceForEntry, formatArgs);
                }
            }
        };
    }

    /**
     * True only for devices whose manufacturer is samsung, ignoring case, on API levels 21 or 22.
     */
    private static boolean isBrokenSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                isBetweenAndroidVersions(
                        Build.VERSION_CODES.LOLLIPOP,
                        Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Inclusive at both ends.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

}
