/*
 * Lets the user tick business types in a list and returns the ticks to the caller as a boolean
 * array extra named "type". mTypeArray supplies the labels and mTypeBoolean the selection, index
 * for index. The adapter binds each row from both arrays and writes row taps back into
 * mTypeBoolean. Tapping the corner view returns the array with result code 1 and finishes; leaving
 * any other way sets no result data. The selection starts all false each time, so earlier choices
 * are not shown again.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;

public class RegisterTypeActivity extends BaseActivity implements View.OnClickListener{

	private ListView listview;
	private TextView tv_success;
	/**
	 * Must keep the same order as mTypeArray in RegisterActivity, which reads the returned flags
	 * by index.
	 */
	private String[] mTypeArray = { "船东","船代","货主","货代","船舶管理","船舶服务","港航单位","其他"};
	private boolean[] mTypeBoolean = { false, false,false,false,false,false,false,false};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_type);
		initViews();
		initVars();
	}
	private void initVars() {
	
		listview.setAdapter(adapter);
		
		tv_success.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data=new Intent();
				data.putExtra("type", mTypeBoolean);
				setResult(1, data);
				finish();
				
			}
		});
	}

	private void initViews() {
		((TextView)findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tv_title)).setText("业务类型");
		tv_success=(TextView)findViewById(R.id.tv_corner);
		tv_success.setText("完成");
		tv_success.setVisibility(View.VISIBLE);
		listview=(ListView)findViewById(R.id.lv_reg_type);
		listview.setDivider(null);
	}
	
	BaseAdapter adapter=new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			// Rows are recycled, and the holder kept in the tag caches the label and checkbox
			// views.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.item_reg_type, null);
				vh=new ViewHolder();
			
				vh.tv_element1=(TextView) convertView.findViewById(R.id.tv_element1);
				vh.checkBox=(CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder) convertView.getTag();
			}
			// Tapping the row toggles the checkbox and the matching selection flag
			convertView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is replaced on every bind, so it always writes to the current
					// position even on a recycled row.
					if(vh.checkBox.isChecked()){
						vh.checkBox.setChecked(false);
						mTypeBoolean[position]=false;
					}else{
						vh.checkBox.setChecked(true);
						mTypeBoolean[position]=true;
					}
				}
			});
			vh.tv_element1.setText(mTypeArray[position]);
			// Set from the array on every bind so a recycled row shows its new position's state,
			// not the old one's.
			vh.checkBox.setChecked(mTypeBoolean[position]);
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			// The position itself serves as the id.
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mTypeArray[position];
		}
		
		@Override
		public int getCount() {
			return mTypeArray.length;
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_leftTop:
			onBackPressed();
			break;
		}
		
	}
	
	private class ViewHolder{
		public TextView tv_element1;
		public CheckBox checkBox;
	}
}
