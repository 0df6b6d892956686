/*
 * Stand-in for the picker library com.example.liangmutian.mypicker (DatePickerDialog), which no
 * registry here serves, written from the app's caller (AlarmFilterActivity). A dialog with three
 * wheels (year, month, day) kept within the minimum and maximum dates, and the buttons 取消 and
 * 确定: 确定 hands {year, month, day} to the listener, 取消 or cancelling the dialog calls onCancel.
 *
 * Months count from 0 (January) to 11 (December), as java.util.Calendar's MONTH does, in every
 * setter and in the date handed to the listener; the month wheel shows them as 1月 to 12月. The
 * caller preselects Calendar.MONTH and puts date[1] back with Calendar.set(MONTH, ...), so the date
 * picked is the date it shows. (Its bounds, setMinMonth(1) and setMaxMonth(MONTH + 1), are read in
 * the same convention: February of last year to a month ahead of today; 12 is held to 11.)
 */
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class DatePickerDialog extends Dialog {

	/** Told the picked date as {year, month (0-11), day of month}, or that it was cancelled. */
	public interface OnDateSelectedListener {
		void onDateSelected(int[] dates);

		void onCancel();
	}

	private DatePickerDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private int minYear = 1900, minMonth = 0, minDay = 1;
		private int maxYear = 2100, maxMonth = 11, maxDay = 31;
		private int selectYear, selectMonth, selectDay;
		private OnDateSelectedListener listener;

		public Builder(Context context) {
			this.context = context;
			Calendar now = Calendar.getInstance();
			selectYear = now.get(Calendar.YEAR);
			selectMonth = now.get(Calendar.MONTH);
			selectDay = now.get(Calendar.DAY_OF_MONTH);
		}

		public Builder setMinYear(int y) { minYear = y; return this; }

		public Builder setMinMonth(int m) { minMonth = m; return this; }

		public Builder setMinDay(int d) { minDay = d; return this; }

		public Builder setMaxYear(int y) { maxYear = y; return this; }

		public Builder setMaxMonth(int m) { maxMonth = m; return this; }

		public Builder setMaxDay(int d) { maxDay = d; return this; }

		public Builder setSelectYear(int y) { selectYear = y; return this; }

		public Builder setSelectMonth(int m) { selectMonth = m; return this; }

		public Builder setSelectDay(int d) { selectDay = d; return this; }

		public Builder setOnDateSelectedListener(OnDateSelectedListener l) {
			listener = l;
			return this;
		}

		public DatePickerDialog create() {
			final DatePickerDialog dialog = new DatePickerDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final OnDateSelectedListener l = listener;
			final int[] min = valid(minYear, minMonth, minDay);
			int[] max = valid(maxYear, maxMonth, maxDay);
			if (compare(max, min) < 0) {
				max = min.clone();
			}
			final int[] top = max;

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			root.setPadding(pad, pad, pad, pad);

			LinearLayout wheels = new LinearLayout(context);
			wheels.setOrientation(LinearLayout.HORIZONTAL);
			final NumberPicker year = wheel(context);
			final NumberPicker month = wheel(context);
			final NumberPicker day = wheel(context);
			year.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int v) {
					return v + "年";
				}
			});
			month.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int v) {
					return (v + 1) + "月";
				}
			});
			day.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int v) {
					return v + "日";
				}
			});
			LinearLayout.LayoutParams third = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			wheels.addView(year, third);
			wheels.addView(month, new LinearLayout.LayoutParams(third));
			wheels.addView(day, new LinearLayout.LayoutParams(third));
			root.addView(wheels);

			int[] start = clamp(valid(selectYear, selectMonth, selectDay), min, top);
			year.setMinValue(min[0]);
			year.setMaxValue(top[0]);
			year.setValue(start[0]);
			fit(year, month, day, min, top, start[1], start[2]);

			NumberPicker.OnValueChangeListener refit = new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					fit(year, month, day, min, top, month.getValue(), day.getValue());
				}
			};
			year.setOnValueChangedListener(refit);
			month.setOnValueChangedListener(refit);

			Runnable cancelled = new Runnable() {
				@Override
				public void run() {
					if (l != null) {
						l.onCancel();
					}
				}
			};
			PickerButtons.add(context, dialog, root, cancelled, new Runnable() {
				@Override
				public void run() {
					int[] date = { year.getValue(), month.getValue(), day.getValue() };
					if (l != null) {
						l.onDateSelected(date);
					}
				}
			});
			return dialog;
		}

		private static NumberPicker wheel(Context context) {
			NumberPicker p = new NumberPicker(context);
			p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			p.setWrapSelectorWheel(false);
			return p;
		}

		/** Sets the month and day wheels' ranges for the chosen year and month, keeping the values within them. */
		private static void fit(NumberPicker year, NumberPicker month, NumberPicker day, int[] min, int[] max,
				int wantMonth, int wantDay) {
			int y = year.getValue();
			int mLo = y == min[0] ? min[1] : 0;
			int mHi = y == max[0] ? max[1] : 11;
			int m = Math.max(mLo, Math.min(mHi, wantMonth));
			month.setMinValue(mLo);
			month.setMaxValue(mHi);
			month.setValue(m);
			int dLo = (y == min[0] && m == min[1]) ? min[2] : 1;
			int dHi = (y == max[0] && m == max[1]) ? max[2] : daysIn(y, m);
			day.setMinValue(dLo);
			day.setMaxValue(dHi);
			day.setValue(Math.max(dLo, Math.min(dHi, wantDay)));
		}

		private static int daysIn(int year, int month) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(year, month, 1);
			return c.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		/** The date held to a real one: month 0-11, day within that month. */
		private static int[] valid(int y, int m, int d) {
			m = Math.max(0, Math.min(11, m));
			d = Math.max(1, Math.min(daysIn(y, m), d));
			return new int[] { y, m, d };
		}

		private static int compare(int[] a, int[] b) {
			for (int i = 0; i < 3; i++) {
				if (a[i] != b[i]) {
					return a[i] < b[i] ? -1 : 1;
				}
			}
			return 0;
		}

		private static int[] clamp(int[] d, int[] min, int[] max) {
			if (compare(d, min) < 0) {
				return min.clone();
			}
			if (compare(d, max) > 0) {
				return max.clone();
			}
			return d;
		}
	}
}
