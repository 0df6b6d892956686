/*
 * Stand-in for the picker library com.example.liangmutian.mypicker (DataPickerDialog), which no
 * registry here serves, written from the app's caller (AlarmFilterActivity). A dialog with a title,
 * a wheel (NumberPicker) over the given texts and the buttons 取消 and 确定: 确定 hands the chosen
 * text and its position in the list to the listener, 取消 or cancelling the dialog calls onCancel.
 */
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			Button cancel = new Button(context);
			cancel.setText("取消");
			Button ok = new Button(context);
			ok.setText("确定");
			ok.setEnabled(!items.isEmpty());
			LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			buttons.addView(cancel, half);
			buttons.addView(ok, new LinearLayout.LayoutParams(half));
			root.addView(buttons);

			dialog.setContentView(root);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (l != null) {
						l.onCancel();
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = wheel.getValue();
					dialog.dismiss();
					if (l != null) {
						l.onDataSelected(items.get(position), position);
					}
				}
			});
			return dialog;
		}
	}
}
