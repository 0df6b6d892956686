/*
 * Collects alarm list filters (a search text, an alarm type, an alarm status, and a start and end
 * date) and returns them to the caller as Intent extras with result code 2001. Type and status are
 * picked from string-array resources through DataPickerDialog, and dates through DatePickerDialog.
 * The chosen indices and the formatted dates stay in fields until the OK button reads them. Only
 * the text shown in the date fields is returned, so startTime and endTime only affect what is
 * displayed.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.liangmutian.mypicker.DataPickerDialog;
import com.example.liangmutian.mypicker.DatePickerDialog;
import com.fw.gps.chezaixian.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmFilterActivity extends BaseActivity implements View.OnClickListener {

	private EditText editText_start;
	private EditText editText_end;
	private EditText editText_search;
	private EditText spinner_alarmstatus;
	private EditText spinner_alarmtype;

	/**
	 * Format for both date fields, and so for the start and end extras: four-digit year, then
	 * two-digit month and day, separated by slashes.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");

	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	private Date startTime;
	private Date endTime;

	/**
	 * Index into the alarm_type array. Position 0 is sent as an empty string, meaning no type
	 * filter; any other index is sent as its number.
	 */
	private int alarmType = 0;
	/**
	 * Index into the alarm_status array, sent as the index minus one: the default 1 gives "0" and
	 * 2 gives "1", while 0 is sent as an empty string.
	 */
	private int alarmStatus = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void handleMessage(Message msg) {
	}

	private void initTitle() {

		((TextView) (findViewById(R.id.rl_title_bar).findViewById(
				R.id.tv_titile))).setText(R.string.alarm_filter_title);

		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);

	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_alarm_filter);

		initTitle();

		// This listener is set before the EditText fields are looked up; that works because it
		// only reads them when OK is tapped.
		findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("search", editText_search.getText().toString());
				if (alarmType == 0) {
					intent.putExtra("alarmType", "");
				} else {
					intent.putExtra("alarmType", String.valueOf(alarmType));
				}
				if (alarmStatus == 0) {
					intent.putExtra("status", "");
				} else {
					intent.putExtra("status", String.valueOf(alarmStatus - 1));
				}
				intent.putExtra("start", editText_start.getText().toString());
				intent.putExtra("end", editText_end.getText().toString());
				// Returns result code 2001 with the extras search, alarmType, status, start and
				// end. The dates are whatever text the fields show, so a cleared field sends "".
				setResult(2001, intent);
				finish();
			}

		});

		editText_search = (EditText) findViewById(R.id.editText_search);
		spinner_alarmtype = (EditText) findViewById(R.id.spinner_alarmtype);
		spinner_alarmstatus = (EditText) findViewById(R.id.spinner_alarmstatus);
		editText_start = (EditText) findViewById(R.id.editText_start);
		editText_end = (EditText) findViewById(R.id.editText_end);

		// Picker positions index these lists, so position 0 of each array is the entry that OK
		// turns into an empty extra.
		final List<String> status = Arrays.asList(getResources()
				.getStringArray(R.array.alarm_status));
		final List<String> type = Arrays.asList(getResources()
				.getStringArray(R.array.alarm_type));

		// The initial labels come from the default indices: type 0 and status 1.
		spinner_alarmtype.setText(type.get(alarmType));

		spinner_alarmstatus.setText(status.get(alarmStatus));

		// With focus off, a single tap fires the click listener and opens the picker instead of
		// the keyboard; the other picker fields are set up the same way.
		spinner_alarmtype.setCursorVisible(false);
		spinner_alarmtype.setFocusable(false);
		spinner_alarmtype.setFocusableInTouchMode(false);
		spinner_alarmtype.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DataPickerDialog.Builder builder = new DataPickerDialog.Builder(mContext);
				builder.setData(type);
				builder.setTitle(getString(R.string.alarm_filter_type_hint));
				builder.setOnDataSelectedListener(new DataPickerDialog.OnDataSelectedListener() {
					@Override
					public void onDataSelected(String data, int position) {
						spinner_alarmtype.setText(data);
						// Stores the picker position, which OK later turns into the alarmType
						// extra.
						alarmType = position;
					}

					@Override
					public void onCancel() {

					}
				});

				builder.create().show();

			}
		});

		spinner_alarmstatus.setCursorVisible(false);
		spinner_alarmstatus.setFocusable(false);
		spinner_alarmstatus.setFocusableInTouchMode(false);
		spinner_alarmstatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataPickerDialog.Builder builder = new DataPickerDialog.Builder(mContext);
				builder.setData(status);
				builder.setTitle(getString(R.string.alarm_filter_status_hint));
				builder.setOnDataSelectedListener(new DataPickerDialog.OnDataSelectedListener() {
					@Override
					public void onDataSelected(String data, int position) {
						spinner_alarmstatus.setText(data);
						// Stores the position; OK subtracts one from it, so position 1 sends
						// status "0".
						alarmStatus = position;
					}

					@Override
					public void onCancel() {

					}
				});

				builder.create().show();
			
			}
		});

		// The start date defaults to seven days before now and the end date to now, but only the
		// start field gets its text filled here.
		startTime = new Date();
		startCalendar.setTime(startTime);
		startCalendar.add(Calendar.DAY_OF_YEAR, -7);
		startTime = startCalendar.getTime();
		endTime = new Date();
		endCalendar.setTime(endTime);
		editText_start.setText(sdfdate.format(startTime));
		editText_start.setCursorVisible(false);
		editText_start.setFocusable(false);
		editText_start.setFocusableInTouchMode(false);
		editText_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// 实例化日期选择器对话框

				DatePickerDialog.Builder builder = new DatePickerDialog.Builder(mContext);
				// The bounds passed are the first month and day of last year, up to today's year,
				// month (MONTH plus one) and day. The preselection uses the current year, the
				// zero-based MONTH and today's day.
				builder.setMinYear(cal.get(Calendar.YEAR) - 1);
				builder.setMinMonth(1);
				builder.setMinDay(1);
				builder.setMaxYear(cal.get(Calendar.YEAR));
				builder.setMaxMonth(cal.get(Calendar.MONTH) + 1);
				builder.setMaxDay(cal.get(Calendar.DAY_OF_MONTH));
				builder.setSelectYear(cal.get(Calendar.YEAR));
				builder.setSelectMonth(cal.get(Calendar.MONTH));
				builder.setSelectDay(cal.get(Calendar.DAY_OF_MONTH));
				builder.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {

					@Override
					public void onDateSelected(int[] date) {
						// Copies the picked values into the year, month and day of startCalendar
						// as given, keeping its time of day, then refreshes the field text.
						startCalendar.set(Calendar.YEAR,date[0]);
						startCalendar.set(Calendar.MONTH,date[1]);
						startCalendar.set(Calendar.DAY_OF_MONTH,date[2]);
						startTime = startCalendar.getTime();
						editText_start.setText(sdfdate.format(startTime));

					}

					@Override
					public void onCancel() {

					}
				});
				builder.create().show();

			}
		});
		editText_end.setCursorVisible(false);
		editText_end.setFocusable(false);
		editText_end.setFocusableInTouchMode(false);
		editText_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				// 实例化日期选择器对话框


				DatePickerDialog.Builder builder = new DatePickerDialog.Builder(mContext);
				builder.setMinYear(cal.get(Calendar.YEAR) - 1);
				builder.setMinMonth(1);
				builder.setMinDay(1);
				builder.setMaxYear(cal.get(Calendar.YEAR));
				builder.setMaxMonth(cal.get(Calendar.MONTH) + 1);
				builder.setMaxDay(cal.get(Calendar.DAY_OF_MONTH));
				builder.setSelectYear(cal.get(Calendar.YEAR));
				builder.setSelectMonth(cal.get(Calendar.MONTH));
				builder.setSelectDay(cal.get(Calendar.DAY_OF_MONTH));
				builder.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {

					@Override
					public void onDateSelected(int[] date) {
						// Same as the start picker, but writes into endCalendar and the end field.
						endCalendar.set(Calendar.YEAR,date[0]);
						endCalendar.set(Calendar.MONTH,date[1]);
						endCalendar.set(Calendar.DAY_OF_MONTH,date[2]);
						endTime = endCalendar.getTime();
						editText_end.setText(sdfdate.format(endTime));

					}

					@Override
					public void onCancel() {

					}
				});
				builder.create().show();

			}
		});

		findViewById(R.id.button_start_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empties the field, so OK sends an empty start, and resets startCalendar
						// to seven days back; the field stays blank until a new date is picked.
						editText_start.setText("");
						startTime = new Date();
						startCalendar.setTime(startTime);
						startCalendar.add(Calendar.DAY_OF_YEAR, -7);
						startTime = startCalendar.getTime();
					}

				});
		findViewById(R.id.button_end_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empties the end field, so OK sends an empty end, and resets endCalendar
						// to now.
						editText_end.setText("");
						endTime = new Date();
						endCalendar.setTime(endTime);
					}

				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back icon finishes without setResult, so the caller gets RESULT_CANCELED and no
		// filter extras.
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a child activity returns 1001, that code is passed on to this screen's caller and
		// this screen closes.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}
}
