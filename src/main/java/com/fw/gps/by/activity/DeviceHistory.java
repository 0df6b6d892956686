/*
 * Lets the user choose a time window for one device's track and opens the track view with it. The
 * radio group drives choose(), which either rebuilds the two Calendar fields or keeps them. It
 * enables the four fields only for the custom and 5 km choices. The date and time pickers change
 * those same Calendar objects in place, and showRange() redraws the fields after each change. The
 * search button checks the window before starting DeviceHistoryView for a result, and a 1001
 * result travels back through onActivityResult.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Device's tab "历史轨迹": picks today, yesterday, a custom range or the last 5 km and opens
 * DeviceHistoryView with DeviceId, start, end ("yyyy/MM/dd HH:mm:ss", the web service's form)
 * and isLastFiveKilometers. The 5 km choice sends the range shown along with it.
 */
public class DeviceHistory extends Activity implements OnClickListener {

	private int deviceId;
	private boolean isLastFiveKilometers = false;
	/**
	 * The range that is sent. choose() replaces both objects for today and yesterday, while the
	 * pickers change them in place, so a picker edits the object that was current when it opened.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	private EditText editText_startdate, editText_starttime, editText_enddate, editText_endtime;

	/**
	 * sdfdate and sdftime only fill the four fields; sdf gives the strings put in the extras.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy年MM月dd日");
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);
		deviceId = getIntent().getIntExtra("DeviceId", 0);

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_starttime = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		editText_endtime = (EditText) findViewById(R.id.mychildhistory_editText_endtime);
		editText_startdate.setOnClickListener(this);
		editText_starttime.setOnClickListener(this);
		editText_enddate.setOnClickListener(this);
		editText_endtime.setOnClickListener(this);

		((RadioGroup) findViewById(R.id.radioGroup_history))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Also runs for the check of today just below, which is how the fields get
						// their first range.
						choose(checkedId);
					}
				});
		((RadioGroup) findViewById(R.id.radioGroup_history)).check(R.id.radioButton_today);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// As the other tabs: after a first login back opens Main once.
				if (AppData.GetInstance(DeviceHistory.this).getFirstLogin().equals("1")) {
					Intent intent = new Intent();
					intent.setClass(DeviceHistory.this, Main.class);
					startActivity(intent);
					// Cleared once Main is opened, so a later back press here only finishes.
					AppData.GetInstance(DeviceHistory.this).setFirstLogin("0");
				}
				finish();
			}
		});
		findViewById(R.id.mychildhistory_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start after end is refused first. Then the span in days is compared as a double,
				// so exactly 7 days passes: 1st 00:00 to 8th 00:00 gives 7.0 and is sent, while
				// 1st 00:00 to 8th 00:01 gives about 7.0007 and is refused.
				if (startCalendar.after(endCalendar)) {
					Toast.makeText(DeviceHistory.this, "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
				} else if ((endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())
						/ (1000.0 * 60 * 60 * 24) > 7) {
					Toast.makeText(DeviceHistory.this, "历史轨迹搜索间隔不能大于7天", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
					intent.putExtra("DeviceId", deviceId);
					intent.putExtra("start", sdf.format(startCalendar.getTime()));
					intent.putExtra("end", sdf.format(endCalendar.getTime()));
					intent.putExtra("isLastFiveKilometers", isLastFiveKilometers);
					// Started for a result so that a 1001 from the track view reaches
					// onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	/**
	 * Today runs from 00:00:00 to now, yesterday from 00:00:00 to 23:59:59; the custom and 5 km
	 * choices keep the range shown and let the user change it.
	 */
	private void choose(int checkedId) {
		// edit is true only for the custom and 5 km choices; every other choice locks the fields.
		boolean edit = checkedId == R.id.radioButton_customer
				|| checkedId == R.id.radioButton_lastfivekilometers;
		isLastFiveKilometers = checkedId == R.id.radioButton_lastfivekilometers;
		if (checkedId == R.id.radioButton_today || checkedId == R.id.radioButton_yesterday) {
			// Fresh instances, so an earlier picker edit is dropped: start is 00:00:00 today and
			// end is now with its seconds set to 59.
			startCalendar = Calendar.getInstance();
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			endCalendar = Calendar.getInstance();
			endCalendar.set(Calendar.SECOND, 59);
			// For yesterday, end becomes 23:59:59 and both move back one day, with add() rolling
			// the month and year over. Example: on 1 March at 10:15, today gives 1 March 00:00:00
			// to 10:15:59, and yesterday gives the last day of February 00:00:00 to 23:59:59.
			if (checkedId == R.id.radioButton_yesterday) {
				endCalendar.set(Calendar.HOUR_OF_DAY, 23);
				endCalendar.set(Calendar.MINUTE, 59);
				startCalendar.add(Calendar.DAY_OF_YEAR, -1);
				endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			}
		}
		editText_startdate.setEnabled(edit);
		editText_starttime.setEnabled(edit);
		editText_enddate.setEnabled(edit);
		editText_endtime.setEnabled(edit);
		showRange();
	}

	private void showRange() {
		editText_startdate.setText(sdfdate.format(startCalendar.getTime()));
		editText_starttime.setText(sdftime.format(startCalendar.getTime()));
		editText_enddate.setText(sdfdate.format(endCalendar.getTime()));
		editText_endtime.setText(sdftime.format(endCalendar.getTime()));
	}

	/** The four fields open a date or time picker on the start or end of the range. */
	@Override
	public void onClick(View v) {
		// Start fields edit startCalendar and end fields edit endCalendar; the final c is what the
		// dialog callbacks change.
		final Calendar c = (v == editText_startdate || v == editText_starttime) ? startCalendar
				: endCalendar;
		if (v == editText_startdate || v == editText_enddate) {
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// Keeps the hour, minute and second already set; the month is zero-based both
					// in the picker and in Calendar.
					c.set(year, month, dayOfMonth);
					showRange();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		} else {
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Seconds stay as they were, e.g. 59 after a today or yesterday choice.
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					showRange();
				}
			}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 (session no longer valid) goes up: a tab's own result is dropped when its
		// TabActivity finishes, so inside Device the parent carries it.
		if (resultCode == 1001) {
			(getParent() != null ? getParent() : this).setResult(1001);
			finish();
		}
	}
}
