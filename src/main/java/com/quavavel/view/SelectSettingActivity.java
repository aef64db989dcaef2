/*
 * Ship filter settings screen: a master switch enables seventeen check boxes covering ship type,
 * length band, status and flag, and pressing back stores them all. The boxes start from
 * SelectSettingModel, while the switch starts from the SELECTSET preferences under OPEN. The group
 * setters change the boxes and the matching model fields together, but onBackPressed saves only
 * the boxes. Leaving also sets MapActivity.isUpdateFilterShip and finishes a running MeActivity
 * before this screen closes.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.App;
import com.quavavel.base.BaseActivity;
import com.quavavel.model.SelectSettingModel;

public class SelectSettingActivity extends BaseActivity{
	private ImageView back;
	private CheckBox china;
	private CheckBox foreign;
	private TextView tvClean;
	private TextView tvAll;
	private CheckBox BulkCargoShip;
	private CheckBox tanker;
	private CheckBox ContainerShip;
	private CheckBox pilotShip;
	private CheckBox FishingShip;
	private CheckBox PassengerShip;
	private CheckBox otherShip;

	private CheckBox L0to40;
	private CheckBox L40to80;
	private CheckBox L80to160;
	private CheckBox L160to240;
	private CheckBox L240to320;
	private CheckBox L320to;
	private CheckBox underway;
	private CheckBox rest;
	private SwitchCompat Open;

	/**
	 * SELECTSET preferences; onBackPressed writes one boolean per box plus OPEN.
	 */
	private SharedPreferences sp;

	private SelectSettingModel settingModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_setting);
		sp = getSharedPreferences("SELECTSET",MODE_PRIVATE);
		settingModel=new SelectSettingModel(SelectSettingActivity.this);
		initView();

		// The switch is restored before its listener is attached, so restoring it does not trigger
		// the default checking below.
		Open.setChecked(sp.getBoolean("OPEN",false));
		setCheckEnable(sp.getBoolean("OPEN",false));
		setSet();

		Open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCheckEnable(isChecked);
				// A missing BulkCargoShip key means the boxes were never saved, and then any
				// toggle, on or off, checks every group. Leaving the screen always writes that
				// key, so afterwards this branch no longer runs.
				if(!sp.contains("BulkCargoShip")){
					setShipTypeChecked(true);
					setShipLengthChecked(true);
					setShipStatusChecked(true);
					setShipCountryChecked(true);
				}
			}
		});

		tvClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear and select-all touch only the seven ship-type boxes and do nothing while
				// the switch is off.
				if (Open.isChecked()) {
					setShipTypeChecked(false);
				}
			}
		});

		tvAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Open.isChecked()) {
					setShipTypeChecked(true);
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 初始化设置
	 */
	private void setSet() {
		BulkCargoShip.setChecked(settingModel.BulkCargoShip);
		tanker.setChecked(settingModel.tanker);
		ContainerShip.setChecked(settingModel.ContainerShip);
		pilotShip.setChecked(settingModel.pilotShip);
		FishingShip.setChecked(settingModel.FishingShip);
		PassengerShip.setChecked(settingModel.PassengerShip);
		otherShip.setChecked(settingModel.otherShip);

		L0to40.setChecked(settingModel.L0to40);
		L40to80.setChecked(settingModel.L40to80);
		L80to160.setChecked(settingModel.L80to160);
		L160to240.setChecked(settingModel.L160to240);
		L240to320.setChecked(settingModel.L240to320);
		L320to.setChecked(settingModel.L320to);
		underway.setChecked(settingModel.underway);
		rest.setChecked(settingModel.rest);
		china.setChecked(settingModel.china);
		foreign.setChecked(settingModel.foreign);
	}

	/**
	 * Enables or greys out all seventeen boxes; their checked states are left unchanged.
	 */
	private void setCheckEnable(boolean flag) {
		BulkCargoShip.setEnabled(flag);
		tanker.setEnabled(flag);
		ContainerShip.setEnabled(flag);
		pilotShip.setEnabled(flag);
		FishingShip.setEnabled(flag);
		PassengerShip.setEnabled(flag);
		otherShip.setEnabled(flag);

		L0to40.setEnabled(flag);
		L40to80.setEnabled(flag);
		L80to160.setEnabled(flag);
		L160to240.setEnabled(flag);
		L240to320.setEnabled(flag);
		L320to.setEnabled(flag);
		underway.setEnabled(flag);
		rest.setEnabled(flag);
		china.setEnabled(flag);
		foreign.setEnabled(flag);
	}

	/**
	 * Each group setter sets both the boxes and the matching model fields, so the two stay in
	 * step.
	 */
	private void setShipTypeChecked(boolean flag) {
		BulkCargoShip.setChecked(flag);
		tanker.setChecked(flag);
		ContainerShip.setChecked(flag);
		pilotShip.setChecked(flag);
		FishingShip.setChecked(flag);
		PassengerShip.setChecked(flag);
		otherShip.setChecked(flag);
        settingModel.BulkCargoShip=flag;
		settingModel.tanker=flag;
		settingModel.ContainerShip=flag;
		settingModel.pilotShip=flag;
		settingModel.FishingShip=flag;
		settingModel.PassengerShip=flag;
		settingModel.otherShip=flag;
	}

	private void setShipLengthChecked(boolean flag) {
		L0to40.setChecked(flag);
		L40to80.setChecked(flag);
		L80to160.setChecked(flag);
		L160to240.setChecked(flag);
		L240to320.setChecked(flag);
		L320to.setChecked(flag);
		settingModel.L0to40=flag;
		settingModel.L40to80=flag;
		settingModel.L80to160=flag;
		settingModel.L160to240=flag;
		settingModel.L240to320=flag;
		settingModel.L320to=flag;
	}

	private void setShipStatusChecked(boolean flag) {
		underway.setChecked(flag);
		rest.setChecked(flag);
		settingModel.underway=flag;
		settingModel.rest=flag;
	}

	private void setShipCountryChecked(boolean flag) {
		china.setChecked(flag);
		foreign.setChecked(flag);
		settingModel.china=flag;
		settingModel.foreign=flag;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tvAll = (TextView) findViewById(R.id.tv_all);
		tvClean = (TextView) findViewById(R.id.tv_clean);
		Open=(SwitchCompat)findViewById(R.id.Open);
		back=(ImageView)findViewById(R.id.back);
		BulkCargoShip=(CheckBox)findViewById(R.id.BulkCargoShip);
		tanker=(CheckBox)findViewById(R.id.tanker);
		ContainerShip=(CheckBox)findViewById(R.id.ContainerShip);
		pilotShip=(CheckBox)findViewById(R.id.pilotShip);
		FishingShip=(CheckBox)findViewById(R.id.FishingShip);
		PassengerShip=(CheckBox)findViewById(R.id.PassengerShip);
		otherShip=(CheckBox)findViewById(R.id.otherShip);

		L0to40=(CheckBox)findViewById(R.id.L0to40);
		L40to80=(CheckBox)findViewById(R.id.L40to80);
		L80to160=(CheckBox)findViewById(R.id.L80to160);
		L160to240=(CheckBox)findViewById(R.id.L160to240);
		L240to320=(CheckBox)findViewById(R.id.L240to320);
		L320to=(CheckBox)findViewById(R.id.L320to);
		underway=(CheckBox)findViewById(R.id.underway);
		rest=(CheckBox)findViewById(R.id.rest);
		china=(CheckBox)findViewById(R.id.china);
		foreign=(CheckBox)findViewById(R.id.foreign);
	}

	@Override
	public void onBackPressed() {
		// Every box is saved from its on-screen state, together with the switch; commit writes
		// synchronously before the screen closes.
		sp.edit()
				.putBoolean("BulkCargoShip",BulkCargoShip.isChecked())
				.putBoolean("tanker",tanker.isChecked())
				.putBoolean("ContainerShip",ContainerShip.isChecked())
				.putBoolean("pilotShip",pilotShip.isChecked())
				.putBoolean("FishingShip",FishingShip.isChecked())
				.putBoolean("PassengerShip",PassengerShip.isChecked())
				.putBoolean("otherShip",otherShip.isChecked())
				.putBoolean("L0to40",L0to40.isChecked())
				.putBoolean("L40to80",L40to80.isChecked())
				.putBoolean("L80to160",L80to160.isChecked())
				.putBoolean("L160to240",L160to240.isChecked())
				.putBoolean("L240to320",L240to320.isChecked())
				.putBoolean("L320to",L320to.isChecked())
				.putBoolean("rest",rest.isChecked())
				.putBoolean("underway",underway.isChecked())
				.putBoolean("china",china.isChecked())
				.putBoolean("foreign",foreign.isChecked())
				.putBoolean("OPEN",Open.isChecked())
				.commit();
		MapActivity.isUpdateFilterShip = true;
		// When App reports a MeActivity instance, that activity is finished as well as this one.
		Activity meActivity = App.getInstance().hasActivity(MeActivity.class);
		if (meActivity != null) {
			meActivity.finish();
		}
		this.finish();
		super.onBackPressed();
	}

}
