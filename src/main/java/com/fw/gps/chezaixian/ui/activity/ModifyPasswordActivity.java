/*
 * Lets a logged-in user change the password. onClick checks the three fields locally and, if they
 * pass, sends the old and new password with the stored user and login ids to the ChangePassword
 * web method, with this activity as listener. onWebServiceReceive parses the JSON reply, saves the
 * new password when login is remembered, and shows the server message in CommitDesActivity. Result
 * code 1001, whether it comes from the server or from a child activity, is passed back to the
 * caller before finishing.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener, WebService.WebServiceListener {
	private static final String TAG = "AboutActivity";

	private Context mContext;

	private EditText mEtPassOld;
	private EditText mEtPassNew;
	private EditText mEtPassComfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate; it is read only in click and reply handling, which happen
		// later.
		mContext = this;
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
	public void handleMessage(Message message) {
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_modify_password);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(
				R.id.tv_titile)).setText(R.string.my_password);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);

		mEtPassOld = (EditText) findViewById(R.id.et_pass_old);
		mEtPassNew = (EditText) findViewById(R.id.et_pass_new);
		mEtPassComfirm = (EditText) findViewById(R.id.et_pass_comfirm);
		findViewById(R.id.pass_ok).setOnClickListener(this);
	}

	@Override
	protected int setStatusBarColor() {
		return ContextCompat.getColor(getApplicationContext(),R.color.color_blue_00a0aa);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.pass_ok:
			// Checks run in order and stop at the first failure: old password empty, new password
			// empty, new password shorter than 6 characters after trimming, confirmation not
			// equal. Example: a new value of "  abc12 " trims to 5 characters and fails the third
			// check.
			if (mEtPassOld.getText().toString().trim().length() == 0) {
				Toast.makeText(mContext, R.string.pass_error_hint1,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mEtPassNew.getText().toString().trim().length() == 0) {
				Toast.makeText(mContext, R.string.pass_error_hint2,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mEtPassNew.getText().toString().trim().length() < 6) {
				Toast.makeText(mContext, R.string.pass_error_hint3,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!mEtPassComfirm.getText().toString().trim()
					.equals(mEtPassNew.getText().toString().trim())) {
				Toast.makeText(mContext, R.string.pass_error_hint4,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The values sent are trimmed, matching the form the checks used and the form saved on
			// success.
			WebService webService = new WebService(this, 0, true,
					"ChangePassword");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("userId", AppData.GetInstance(mContext).getUserId());
			params.put("loginId", AppData.GetInstance(mContext).getLoginId());
			params.put("oldPassword", mEtPassOld.getText().toString().trim());
			params.put("newPassword", mEtPassNew.getText().toString().trim());
			webService.addWebServiceListener(this);
			webService.SyncGet(params);
			break;
		}
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String value) {
		// An empty, null or unreadable reply shows no_data and nothing else.
		if (!TextUtils.isEmpty(value)) {
			String msg = "";
			boolean isSuccess = false;
			try {
				JSONObject jsonObject = new JSONObject(value);
				// getInt and getString throw when a key is absent, so a reply lacking Result or
				// Message also ends in the catch below.
				int result = jsonObject.getInt("Result");
				//密码修改成功后，保存密码
				if (result == 1) {
					isSuccess = true;
					// Saved only when the user chose to remember login, so the remembered password
					// matches the new one.
					if(AppData.GetInstance(this).getLoginRemember()){
						//储存修改过的密码
						AppData.GetInstance(this).setUserPass(mEtPassNew.getText().toString().trim());
					}
					msg = jsonObject.getString("Message");
				} else if (result == 1001) {
					msg = jsonObject.getString("Message");
					// The caller receives 1001 and this activity finishes, yet the lines below
					// still run and open the message screen with isSuccess false.
					setResult(1001);
					finish();
				} else {
					msg = jsonObject.getString("Message");
				}
				// Each parsed reply opens the message screen whatever its Result; other failures
				// leave this screen open so the user can retry.
				Intent  intent = new Intent(this,CommitDesActivity.class);
				intent.putExtra("msg", msg);
				intent.putExtra("isSuccess",isSuccess);
				startActivity(intent);
				if(isSuccess){
					this.finish();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hardware back is ignored; the title-bar back icon, a successful change or a 1001 result are
	 * the ways out.
	 */
	@Override
	public void onBackPressed() {
		// 屏蔽返回键
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relays 1001 from a child activity up to this activity's caller.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}

	}
}
