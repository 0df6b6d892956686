/*
 * Collects alarm search filters and hands them to AlarmList through an Intent: free text, alarm
 * type, status, and a start and end date. The date fields cannot be typed into. Tapping one opens
 * a DatePickerDialog seeded from startCalendar or endCalendar, and the picked date is written back
 * to the calendar and to the field as yyyy/MM/dd. Start defaults to seven days before now and end
 * to now. The clear buttons empty the text but reset the calendars to those defaults, so the next
 * picker opens there. A result code 1001 from AlarmList is passed up and closes this screen too.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.chezaixian.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alarm extends Activity {
	private EditText editText_search;
	private Spinner spinner_alarmtype;
	private Spinner spinner_alarmstatus;
	private EditText editText_start;
	private EditText editText_end;
	/**
	 * Both date fields are filled with this pattern, and the strings sent to AlarmList are the
	 * field texts, so each one is either empty or in this format.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	private Date startTime;
	/**
	 * Holds the date the start picker opens on and is kept in step with startTime.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Date endTime;
	private Calendar endCalendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("search", editText_search.getText()
								.toString());
						// The spinner position itself is sent as the alarmType code. Position 0
						// means no filter and is sent as an empty string, and for example index 3
						// is sent as "3".
						if (spinner_alarmtype.getSelectedItemPosition() == 0)
							intent.putExtra("alarmType", "");
						else
							intent.putExtra("alarmType", String
									.valueOf(spinner_alarmtype
											.getSelectedItemPosition()));
						// Status codes are shifted down by one because position 0 is the
						// catch-all. Position 1 sends "0" and position 4 sends "3".
						if (spinner_alarmstatus.getSelectedItemPosition() == 0)
							intent.putExtra("status", "");
						else
							intent.putExtra("status", String
									.valueOf(spinner_alarmstatus
											.getSelectedItemPosition() - 1));
						intent.putExtra("start", editText_start.getText()
								.toString());
						intent.putExtra("end", editText_end.getText()
								.toString());
						intent.setClass(Alarm.this, AlarmList.class);
						// Started for a result so that code 1001 from AlarmList reaches
						// onActivityResult.
						startActivityForResult(intent, 0);
					}

				});
		// The save listener above reads these fields only when clicked, and by then they have been
		// assigned here.
		editText_search = (EditText) findViewById(R.id.editText_search);
		spinner_alarmtype = (Spinner) findViewById(R.id.spinner_alarmtype);
		spinner_alarmstatus = (Spinner) findViewById(R.id.spinner_alarmstatus);
		editText_start = (EditText) findViewById(R.id.editText_start);
		editText_end = (EditText) findViewById(R.id.editText_end);
		String alarmTypes[] = { "所有", "应急报警", "低电报警", "断电报警", "震动报警", "超速报警", "离省报警", "电子围栏",
				"上线报警", "行驶报警", "停车报警", "开盖报警", "拆除报警" };
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(Alarm.this,
				android.R.layout.simple_spinner_item, alarmTypes);
		spinner_alarmtype.setAdapter(typeAdapter);
		String statuses[] = { "所有", "待处理", "处理中", "已处理", "已恢复" };
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(Alarm.this,
				android.R.layout.simple_spinner_item, statuses);
		spinner_alarmstatus.setAdapter(statusAdapter);
		// Index 1 preselects the first real status, which is sent as "0".
		spinner_alarmstatus.setSelection(1);
		startTime = new Date();
		startCalendar.setTime(startTime);
		// The default start is seven days back, and Calendar.add carries the change across month
		// and year boundaries.
		startCalendar.add(Calendar.DAY_OF_YEAR, -7);
		startTime = startCalendar.getTime();
		endTime = new Date();
		endCalendar.setTime(endTime);
		editText_start.setText(sdfdate.format(startTime));
		// With focus and cursor off no keyboard opens, so the text can only change through the
		// date picker or the clear button.
		editText_start.setCursorVisible(false);
		editText_start.setFocusable(false);
		editText_start.setFocusableInTouchMode(false);
		editText_start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 生成一个日期对话框

				new DatePickerDialog(Alarm.this,/* 环境 */
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int dayOfMonth) {
						// 修改日历控件的年，月，日
						// 这里的年，月，日都是通过该方法的参数值指定的
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, month);
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// Only year, month and day are replaced; the time of day left in the
						// calendar does not show in the yyyy/MM/dd text.
						startTime = startCalendar.getTime();
						editText_start.setText(sdfdate.format(startTime));
					}
				}
				, startCalendar.get(Calendar.YEAR)/* 年 */
				, startCalendar.get(Calendar.MONTH)/* 月，GregorianCalendar的月是从0开始的，不再加1了 */
				, startCalendar.get(Calendar.DAY_OF_MONTH)/* 日 */
				).show();
			}
		});
		// Unlike the start field, the end field is never given initial text, so by default no end
		// date is sent, while endCalendar still opens the picker on today.
		editText_end.setCursorVisible(false);
		editText_end.setFocusable(false);
		editText_end.setFocusableInTouchMode(false);
		editText_end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 生成一个日期对话框

				new DatePickerDialog(Alarm.this,/* 环境 */
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int dayOfMonth) {
						// 修改日历控件的年，月，日
						// 这里的年，月，日都是通过该方法的参数值指定的
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, month);
						endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						endTime = endCalendar.getTime();
						editText_end.setText(sdfdate.format(endTime));
					}
				}
				, endCalendar.get(Calendar.YEAR)/* 年 */
				, endCalendar.get(Calendar.MONTH)/* 月，GregorianCalendar的月是从0开始的，不再加1了 */
				, endCalendar.get(Calendar.DAY_OF_MONTH)/* 日 */
				).show();
			}
		});
		findViewById(R.id.button_start_clear).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The text is emptied so no start filter is sent, and the calendar goes
						// back to the seven-day default for the next picker.
						editText_start.setText("");
						startTime = new Date();
						startCalendar.setTime(startTime);
						startCalendar.add(Calendar.DAY_OF_YEAR, -7);
						startTime = startCalendar.getTime();
					}

				});
		findViewById(R.id.button_end_clear).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The end field is emptied, and its calendar returns to now.
						editText_end.setText("");
						endTime = new Date();
						endCalendar.setTime(endTime);
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is handed on as this screen's own result before closing, so the same code travels
		// back to whatever started Alarm.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}

}
