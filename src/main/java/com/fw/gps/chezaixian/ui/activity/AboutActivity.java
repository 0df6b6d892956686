/*
 * Shows the about screen: a title bar with a back icon, the app version name, and rows that open
 * the phone dialer or a web page. initViews sets the layout and then wires up the title and menu
 * rows, and onClick routes taps by view id. The hardware back key is ignored, so the title's back
 * icon is what closes the screen.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.chezaixian.BuildConfig;
import com.fw.gps.chezaixian.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AboutActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message msg) {
	}

	/**
	 * Looks up the title text and back icon inside rl_title_bar, which needs setContentView to
	 * have run first.
	 */
	private void initTitle() {

		((TextView) (findViewById(R.id.rl_title_bar).findViewById(
				R.id.tv_titile))).setText(R.string.about_title);

		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);

	}
	

	@Override
	protected void initViews() {
		// The layout must be set before initTitle and initMenu look up their views.
		setContentView(R.layout.activity_about);

		initTitle();

		initMenu();

	}

	@Override
	protected int setStatusBarColor() {
		return ContextCompat.getColor(getApplicationContext(),R.color.color_blue_00a0aa);
	}


	private void initMenu() {
		// Registers this activity as the click handler for the four rows; the version label shows
		// BuildConfig.VERSION_NAME.
		findViewById(R.id.ll_about_tel).setOnClickListener(this);
		findViewById(R.id.ll_about_website).setOnClickListener(this);
		findViewById(R.id.ll_about_mail).setOnClickListener(this);
		findViewById(R.id.ll_about_wechat).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_about_version))
				.setText(BuildConfig.VERSION_NAME);

	}

	@Override
	public void onBackPressed() {
		// 拦截返回键
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_about_tel:
			try {
				// Opens the dialer with the number from about_tel_value filled in; it does not
				// place the call. Any exception, such as no app to handle the intent, is
				// swallowed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + getString(R.string.about_tel_value)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// ignored
			}
			break;
		case R.id.ll_about_website:
			try {
				// Sends a VIEW intent for the URL in about_website_value; errors are swallowed in
				// the same way.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri
						.parse(getString(R.string.about_website_value));
				intent.setData(content_url);
				startActivity(intent);
			} catch (Exception e) {
				// ignored
			}
			break;
		default:
			break;
		}
	}
}
