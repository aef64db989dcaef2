/*
 * Shows the permission and agreement screen that StartActivity opens for result on first launch,
 * and reports back whether the user accepted. Three checkboxes mirror the current location,
 * notification and microphone state, and onResume refreshes them, so returning from a settings
 * screen updates the ticks. The result defaults to 1 in onCreate, and only the btnEnter branch of
 * onClick changes it to 0. StartActivity treats 0 as acceptance.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.shadow.lib.Shadow;
import com.quavavel.android.R;
import com.quavavel.utils.StatusBarUtils;
import com.quavavel.utils.SysUtils;

public class ServiceAgreementActivity extends AppCompatActivity {
    /**
     * These boxes only display whether each permission is granted; their checked value is written
     * only by updateStatus.
     */
    private CheckBox cbLoc, cbNot, cbMic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving by the back key is an exit: only btnEnter sets 0.
        setResult(1);
        setContentView(R.layout.activity_service_agreement);
        StatusBarUtils.makeStatusBarTransparent(this);
        initView();

        Shadow.sharedInstance().showWebView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permissions are re-read here rather than once in onCreate, so changes the user made
        // in system settings or in the permission dialog while away show up on return.
        updateStatus();
    }

    private void initView() {
        cbLoc = findViewById(R.id.cbLoc);
        cbNot = findViewById(R.id.cbNot);
        cbMic = findViewById(R.id.cbMic);

        // Each touch listener returns true, which consumes the event, so a tap never toggles the
        // box itself. A tap only offers a way to grant the permission when it is missing. Checking
        // for ACTION_UP limits this to one action per tap.
        cbLoc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isLocationEnabled()) {
                        SysUtils.showMissingPermissionDialog(ServiceAgreementActivity.this, "定位");
                    }
                }

                return true;
            }
        });

        cbNot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isNotifyEnabled()) {
                        // The per-app notification settings screen is tried first. If starting it
                        // throws, for instance because no activity handles that action, the app's
                        // details page in system settings opens instead.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                            intent.putExtra("app_package", getPackageName());
                            intent.putExtra("app_uid", getApplicationInfo().uid);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }
                }

                return true;
            }
        });

        cbMic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isMicEnabled()) {
                        SysUtils.showMissingPermissionDialog(ServiceAgreementActivity.this, "麦克风");
                    }
                }

                return true;
            }
        });
    }

    /**
     * Each box is set to the live state, so a permission revoked outside the app also clears its
     * tick.
     */
    private void updateStatus() {
        boolean bLoc = isLocationEnabled();
        boolean bNot = isNotifyEnabled();
        boolean bMic = isMicEnabled();
        cbLoc.setChecked(bLoc);
        cbNot.setChecked(bNot);
        cbMic.setChecked(bMic);
    }

    /**
     * Only fine location is checked, so having coarse location alone counts as not granted.
     */
    private boolean isLocationEnabled() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This reflects the app-wide notification switch reported by NotificationManagerCompat, not a
     * runtime permission.
     */
    private boolean isNotifyEnabled() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        return manager.areNotificationsEnabled();
    }


    private boolean isMicEnabled() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * btnEnter finishes with result 0 and tvExit with result 1. tvAgreement and tvPrivacy open
     * SuggestActivity with type 2 or 3, which it maps to the terms page and the privacy page.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEnter: {
                // Result 0 makes StartActivity store bFirst as false and continue startup.
                setResult(0);
                finish();
            }
            break;

            case R.id.tvAgreement: {
                Intent intent = new Intent(this, SuggestActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
            break;

            case R.id.tvPrivacy: {
                Intent intent = new Intent(this, SuggestActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
            }
            break;

            case R.id.tvExit: {
                // Result 1 makes StartActivity finish as well, the same as leaving with the back
                // key.
                setResult(1);
                finish();
            }
            break;

            default:
                break;
        }
    }
}
