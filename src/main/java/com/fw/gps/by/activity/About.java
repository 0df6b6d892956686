/*
 * Shows an about screen. onCreate asks the "About" web service for text, sending the stored user
 * and login ids, and registers this activity as the listener for the reply. onWebServiceReceive
 * parses the JSON reply. On Result 1 it shows the server message with the installed version name
 * appended. Result 1001 shows the message, sets result code 1001 and closes, so the caller can
 * react. Any other code only shows the message.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class About extends Activity implements WebService.WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		WebService webservice = new WebService(About.this,
				0, true, "About");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(About.this).getUserId());
		params.put("loginId", AppData.GetInstance(About.this).getLoginId());
		// The listener is added before SyncGet so that the reply is delivered to
		// onWebServiceReceive.
		webservice.addWebServiceListener(this);
		webservice.SyncGet(params);
	}

	/**
	 * 获取当前客户端版本信息
	 */
	public String getCurrAppVersion() {
		// Stays null if the package lookup throws, and string concatenation then shows the version
		// as the text "null".
		String currVersion = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			currVersion = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return currVersion;
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String retVal) {
		try {
			JSONObject res = new JSONObject(retVal);
			int result = res.getInt("Result");
			if (result == 1) {
				String aboutMessage = res.getString("Message");
				// The version is read when the reply arrives, not in onCreate.
				aboutMessage += "\n版本号：" + getCurrAppVersion();
				TextView textView_Content = (TextView) findViewById(R.id.textView_Content);
				textView_Content.setText(aboutMessage);
			} else if (result == 1001) {
				Toast.makeText(About.this, res.getString("Message"),
						3000).show();
				setResult(1001);
				finish();
			} else {
				Toast.makeText(About.this, res.getString("Message"),
						3000).show();
			}
		} catch (JSONException e) {
			// If the reply is malformed or lacks Result or Message, the screen stays as it was and
			// only the stack trace is printed.
			e.printStackTrace();
		}
	}
}
