/*
 * Stand-in for the picker library com.example.liangmutian.mypicker (DataPickerDialog), which no
 * registry here serves, written from the app's caller (AlarmFilterActivity). A dialog with a title,
 * a wheel (NumberPicker) over the given texts and the buttons 取消 and 确定: 确定 hands the chosen
 * text and its position in the list to the listener, 取消 or cancelling the dialog calls onCancel.
 */
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DataPickerDialog extends Dialog {

	/** Told which item was picked, or that the dialog was cancelled. */
	public interface OnDataSelectedListener {
		void onDataSelected(String data, int position);

		void onCancel();
	}

	private DataPickerDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private final List<String> data = new ArrayList<String>();
		private String title;
		private OnDataSelectedListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setData(List<String> items) {
			data.clear();
			if (items != null) {
				data.addAll(items);
			}
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setOnDataSelectedListener(OnDataSelectedListener l) {
			this.listener = l;
			return this;
		}

		public DataPickerDialog create() {
			final DataPickerDialog dialog = new DataPickerDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final List<String> items = new ArrayList<String>(data);
			final OnDataSelectedListener l = listener;

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			root.setPadding(pad, pad, pad, pad);

			if (title != null) {
				TextView t = new TextView(context);
				t.setText(title);
				t.setTextSize(18);
				t.setGravity(Gravity.CENTER);
				root.addView(t);
			}

			final NumberPicker wheel = new NumberPicker(context);
			wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (items.isEmpty()) {
				wheel.setVisibility(View.GONE);
			} else {
				wheel.setMinValue(0);
				wheel.setMaxValue(items.size() - 1);
				wheel.setDisplayedValues(items.toArray(new String[0]));
				wheel.setWrapSelectorWheel(false);
				wheel.setValue(0);
			}
			root.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			Runnable cancelled = new Runnable() {
				@Override
				public void run() {
					if (l != null) {
						l.onCancel();
					}
				}
			};
			Button ok = PickerButtons.add(context, dialog, root, cancelled, new Runnable() {
				@Override
				public void run() {
					int position = wheel.getValue();
					if (l != null) {
						l.onDataSelected(items.get(position), position);
					}
				}
			});
			ok.setEnabled(!items.isEmpty());
			return dialog;
		}
	}
}
