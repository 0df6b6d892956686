/*
 * Part of the stand-in for the picker library com.example.liangmutian.mypicker: the 取消 and 确定
 * row that both picker dialogs end with, written from the app's caller (AlarmFilterActivity).
 */
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class PickerButtons {
	private PickerButtons() {
	}

	/**
	 * Ends root with the 取消 and 确定 buttons and makes it the dialog's content. 确定 dismisses the
	 * dialog and runs onOk; 取消 or cancelling the dialog runs onCancel. Returns the 确定 button.
	 */
	static Button add(Context context, final Dialog dialog, LinearLayout root, final Runnable onCancel,
			final Runnable onOk) {
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText("取消");
		Button ok = new Button(context);
		ok.setText("确定");
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(cancel, half);
		buttons.addView(ok, new LinearLayout.LayoutParams(half));
		root.addView(buttons);

		dialog.setContentView(root);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				onCancel.run();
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
				dialog.dismiss();
				onOk.run();
			}
		});
		return ok;
	}
}
