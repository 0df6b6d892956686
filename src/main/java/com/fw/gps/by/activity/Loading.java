/*
 * Shows a full-screen splash with no title bar for one second. The delayed timeOutTask then sends
 * MSG_INIT_OK to mHandler, which opens Login and finishes this activity so Back does not return to
 * the splash.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.chezaixian.R;

public class Loading extends Activity {
	protected static final int MSG_INIT_OK = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 	
		setContentView(R.layout.loading);
		
		mHandler.postDelayed(timeOutTask, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	Runnable timeOutTask = new Runnable() {
		public void run() {
			Message msg = Message.obtain();
			msg.what = MSG_INIT_OK;
			mHandler.sendMessage(msg);
		}
	};

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is not checked; any message opens Login.
			Intent intent = new Intent();
			intent.setClass(Loading.this, Login.class);
			Loading.this.startActivity(intent);

			Loading.this.finish();
		}
	};
}
