/*
 * Runs the login screen: it collects a server address, user name and password, and sends a
 * "LoginByUserNamew" request through WebService. The activity listens for its own WebService
 * replies, and getdate_type records which request was sent, so onWebServiceReceive can tell a
 * login reply from a device-list reply. If the server reports a higher version than the installed
 * one, an update dialog is shown. Otherwise the account ids are stored in AppData and the
 * remembered credentials are kept or cleared. Then Main opens directly, or, for "Car" and "Device"
 * accounts, device lists are fetched group by group and Device opens with the first device id. A
 * drop-down next to the server field offers the built-in addresses and up to three saved ones.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener,
		WebService.WebServiceListener {
	private EditText editText_UserName;
	private EditText editText_Password;
	private AutoCompleteTextView editText_Server;
	private CheckBox checkBox_Remember;
	private Button button_login;
	private ImageView imageViewServer;
	/**
	 * Candidate server addresses for the drop-down, rebuilt from the current field text each time
	 * the list is opened.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starts at 0.
	 */
	private long exitTime;
	/**
	 * Whether the server drop-down is treated as open; toggled by the arrow icon and reset when an
	 * item is picked.
	 */
	private boolean isShow = false;
	/**
	 * Built-in addresses; a typed server equal to either is not stored as the user's server in
	 * onWebServiceReceive. SERVER1 is assigned only when no saved server exists.
	 */
	private String SERVER1 = "";
	private String SERVER2 = "";

	public static int mCheckAcc;
	/**
	 * Either "GETLOGIN" or "GETUSERCAR", set just before each request; it picks the branch in
	 * onWebServiceReceive.
	 */
	private String getdate_type = null;
	private int currVersion;
	private int lastVersion;
	/**
	 * Comma-joined device ids collected across all device-list replies, without duplicates.
	 */
	private String selectedDevice = "";
	/**
	 * Parent group ids already requested, so each group is fetched at most once even if several
	 * replies list it.
	 */
	private ArrayList<String> GroupIdList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	/**
	 * Set false before the first device-list request and true once Device is started, so later
	 * replies do not start it again.
	 */
	private boolean Tiaozhuan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		editText_Server = (AutoCompleteTextView) this
				.findViewById(R.id.editText_Server);
		editText_UserName = (EditText) this
				.findViewById(R.id.editText_UserName);
		editText_Password = (EditText) this
				.findViewById(R.id.editText_Password);
		checkBox_Remember = (CheckBox) this.findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setChecked(AppData.GetInstance(this)
				.getLoginRemember());
		button_login = (Button) this.findViewById(R.id.button_Login);
		button_login.setOnClickListener(this);
		imageViewServer = (ImageView) this.findViewById(R.id.imageViewServer);
		imageViewServer.setOnClickListener(this);
		imageViewServer.setImageResource(R.drawable.group_indicator_expand);
		if (AppData.GetInstance(this).getServer() != null
				&& AppData.GetInstance(this).getServer().length() > 0) {
			editText_Server.setText(AppData.GetInstance(this).getServer());
			editText_Server.setSelection(AppData.GetInstance(this).getServer()
					.length());
			mList.clear();
			GroupIdList.clear();
			String server = editText_Server.getText().toString().trim();
			// Offers whichever built-in address is not already in the field, or both when the
			// field holds neither.
			if (server.equals(SERVER1)) {
				mList.add(SERVER2);
			} else if (server.equals(SERVER2)) {
				mList.add(SERVER1);
			} else {
				mList.add(SERVER1);
				mList.add(SERVER2);
			}

			// Saved addresses are added only when they differ from the field text, so the list
			// never offers what is already typed.
			if (!server.equals(AppData.GetInstance(this).getServer())) {
				mList.add(AppData.GetInstance(this).getServer());
			}
			if (AppData.GetInstance(this).getServer2() != null
					&& AppData.GetInstance(this).getServer2().length() > 0) {
				if (!server.equals(AppData.GetInstance(this).getServer2())) {
					mList.add(AppData.GetInstance(this).getServer2());
				}
			}
			if (AppData.GetInstance(this).getServer3() != null
					&& AppData.GetInstance(this).getServer3().length() > 0) {
				if (!server.equals(AppData.GetInstance(this).getServer3())) {
					mList.add(AppData.GetInstance(this).getServer3());
				}
			}
		} else {

			SERVER1 = "203.0.113.45:8080";
			editText_Server.setText(SERVER1);
			editText_Server.setSelection(SERVER1.length());
		}

		// Runs after the branch above, so a remembered server overrides the default address.
		if (AppData.GetInstance(this).getLoginRemember()) {
			// 把保存的服务器、用户名，密码取出显示
			editText_Server.setText(AppData.GetInstance(this).getServer());
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}

		// Picking an entry fills the field and resets the icon and isShow, so the next icon tap
		// opens a fresh list.
		editText_Server.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String item = (String) parent.getItemAtPosition(position);
				imageViewServer
						.setImageResource(R.drawable.group_indicator_expand);
				editText_Server.setText(item);
				isShow = false;
			}
		});

	}

	@Override
	public void onClick(View view) {
		// The arrow icon toggles the drop-down; any other click registered here, which is the
		// login button, attempts a login.
		if (view.getId() == R.id.imageViewServer) {
			isShow = !isShow;
			if (!isShow) {
				imageViewServer
						.setImageResource(R.drawable.group_indicator_expand);
				editText_Server.dismissDropDown();
			} else {
				// Example: field holds SERVER1 and the saved server is "x:80", so the list becomes
				// [SERVER2, "x:80"] plus any non-empty server2 and server3.
				mList.clear();
				String server = editText_Server.getText().toString().trim();
				if (server.equals(SERVER1)) {
					mList.add(SERVER2);
				} else if (server.equals(SERVER2)) {
					mList.add(SERVER1);
				} else {
					mList.add(SERVER1);
					mList.add(SERVER2);
				}
				if (!server.equals(AppData.GetInstance(this).getServer())) {
					mList.add(AppData.GetInstance(this).getServer());
				}

				if (AppData.GetInstance(this).getServer2() != null
						&& AppData.GetInstance(this).getServer2().length() > 0) {
					if (!server.equals(AppData.GetInstance(this).getServer2())) {
						mList.add(AppData.GetInstance(this).getServer2());
					}
				}
				if (AppData.GetInstance(this).getServer3() != null
						&& AppData.GetInstance(this).getServer3().length() > 0) {
					if (!server.equals(AppData.GetInstance(this).getServer3())) {
						mList.add(AppData.GetInstance(this).getServer3());
					}
				}
				mAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, mList);
				mAdapter.notifyDataSetChanged();

				editText_Server.setAdapter(mAdapter);
				imageViewServer
						.setImageResource(R.drawable.group_indicator_collapse);
				editText_Server.showDropDown();
			}
		} else {
			// The checkbox state is saved before validation, so it is stored even when the form is
			// rejected.
			AppData.GetInstance(this)
					.setLoginRemember(checkBox_Remember.isChecked());

			String server = editText_Server.getText().toString().trim();
			String userName = editText_UserName.getText().toString().trim();
			String password = editText_Password.getText().toString().trim();
			// Fields are checked in order: server, then user name, then password; the first empty
			// one shows a toast and no request is sent.
			if (server == null || server.length() == 0) {
				Toast.makeText(this, R.string.server_cannot_be_null, 3000)
						.show();
			} else if (userName == null || userName.length() == 0) {
				Toast.makeText(this, R.string.username_cannot_be_null, 3000)
						.show();
			} else if (password == null || password.length() == 0) {
				Toast.makeText(this, R.string.password_cannot_be_null, 3000)
						.show();
			} else {
				// The static server address applies to this request and to the later device-list
				// requests.
				WebService.Server = server;
				getdate_type = "GETLOGIN";
				WebService webService = new WebService(this, 0,
						(String) getResources().getText(R.string.loging),
						"LoginByUserNamew");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userName", userName);
				params.put("passWord", password);
				webService.addWebServiceListener(this);
				webService.SyncGet(params);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeat from a held key is ignored. Example: presses at t and t+1500 ms exit; a
		// second press at t+2500 only shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if ((System.currentTimeMillis() - exitTime) > 2000)  // System.currentTimeMillis()无论何时调用，肯定大于2000  
			{
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();                                
				exitTime = System.currentTimeMillis();   
			} else {
				finish();
				System.exit(0); 
			}
			// Consuming the event stops the default back handling from closing the activity on the
			// first press.
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					// Confirming kills this app's own process; cancelling only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Returns the installed versionCode, or 0 if the lookup throws; a 0 makes any positive server
	 * version count as newer.
	 */
	public int getCurrAppVersion() {
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			return pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;

	}

	/**
	 * An empty GroupId requests the top-level list. The reply comes back under "GETUSERCAR" and
	 * uses the userId and loginId stored after login.
	 */
	private void GetListByLogin(String GroupId) {
		getdate_type = "GETUSERCAR";
		WebService.Server = editText_Server.getText().toString();
		WebService webService = new WebService(this, 1, true,
				"GetALlDeviceListByGroupId");
		HashMap<String, Object> params = new HashMap<String, Object>();
		String userId = AppData.GetInstance(this).getUserId();
		String LoginId = AppData.GetInstance(this).getLoginId();
		params.put("userId", userId);
		params.put("loginId", LoginId);
		params.put("groupId", GroupId);
		params.put("selectedDevice", "");
		webService.addWebServiceListener(this);
		webService.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String msg) {
		if (getdate_type == "GETLOGIN") {
			try {
				// The typed server is stored before the reply is parsed, unless it matches a
				// built-in address. A successful login later overwrites it, or clears it when
				// remember is off.
				if (!SERVER1.equals(editText_Server.getText().toString())
						&& !SERVER2.equals(editText_Server.getText().toString())) {
					AppData.GetInstance(this).setServer(
							editText_Server.getText().toString().trim());
				}
				JSONObject jsonObject = new JSONObject(msg);
				if (jsonObject.getInt("Result") == 1) {
					lastVersion = jsonObject.getInt("Version");
					try {
						// CheckAcc is optional; getInt throws JSONException when it is missing or
						// not numeric, and the value falls back to 0.
						mCheckAcc = jsonObject.getInt("CheckAcc");
					} catch (JSONException e) {
						e.printStackTrace();
						mCheckAcc = 0;
					}
					currVersion = getCurrAppVersion();
					// With a newer version available, only the update dialog appears; no ids are
					// stored and no screen is opened.
					if (lastVersion > currVersion) {
						UpdateManager updateManager = new UpdateManager(this);
						Log.i("jsonObject.getString",
								jsonObject.getString("Path"));
						updateManager.showNoticeDialog(jsonObject
								.getString("Path"));
					} else {
						// save userId and loginId
						AppData.GetInstance(this).setUserId(
								jsonObject.getString("UserId"));
						AppData.GetInstance(this).getUserId();
						AppData.GetInstance(this).setLoginId(
								jsonObject.getString("LoginId"));
						AppData.GetInstance(this).setIsSupervisor(
								jsonObject.getString("IsSupervisor"));
						if (checkBox_Remember.isChecked()) {
							AppData.GetInstance(this).setServer(
									editText_Server.getText().toString()
											.trim());
							AppData.GetInstance(this).setUserName(
									editText_UserName.getText().toString()
											.trim());
							AppData.GetInstance(this).setUserPass(
									editText_Password.getText().toString()
											.trim());
						} else {
							AppData.GetInstance(this).setServer("");
							AppData.GetInstance(this).setUserName("");
							AppData.GetInstance(this).setUserPass("");
						}

						// Drops the cached device and group lists and the selection, so data from
						// the previous account is not reused.
						MyApplication.getInstance().listDevice = null;
						MyApplication.getInstance().listGroup = null;
						AppData.GetInstance(this).setSelectedDevice("");

						String Type = jsonObject.getString("Type");
						Tiaozhuan = false;
						// Accounts of type "Car" or "Device" load the device list starting from
						// the top level; any other type goes straight to Main.
						if (Type.equals("Car")) {
							GetListByLogin("");
						} else if (Type.equals("Device")) {
							GetListByLogin("");
						} else {
							Intent intent = new Intent();
							intent.putExtra("LAST_VERSION", lastVersion);
							intent.setClass(this, Main.class);
							this.startActivity(intent);
							this.finish();
						}
					}
				} else {
					Toast.makeText(this, jsonObject.getString("Message"), 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (getdate_type == "GETUSERCAR") {
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if (jsonObject.getInt("Result") == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("List");
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						// A parent entry triggers one request for that group; its own reply comes
						// back into this branch and adds its devices.
						if (jsonObject.getBoolean("IsParent")) {
							// 子集团：再取该集团下的设备
							if (!GroupIdList.contains(jsonObject
									.getString("GroupId"))) {
								GroupIdList.add(jsonObject.getString("GroupId"));
								GetListByLogin(jsonObject.getString("GroupId"));
							}
						} else {
							if (selectedDevice.length() == 0) {
								selectedDevice = jsonObject
										.getString("DeviceId");
							} else {
								// Wrapping in commas matches whole ids only. Example: list
								// "12,345" and id "34" gives ",12,345," with no ",34,", so 34 is
								// appended.
								if (("," + selectedDevice + ",").indexOf("," + jsonObject
										.getString("DeviceId") + ",") < 0) {
									selectedDevice = selectedDevice
											+ ","
											+ jsonObject.getString("DeviceId");
								}
							}
							AppData.GetInstance(this).setSelectedDevice(
									selectedDevice);
							// Stops the loop once more than 10 ids are held, that is, at 11.
							if (selectedDevice.split(",").length > 10) {
								break;
							}
						}
					}
					if (!Tiaozhuan) {
						String[] deviceArr = selectedDevice.split(",");
						int DeviceId = 0;
						// With no devices, "".split(",") gives [""], whose only element is empty,
						// so DeviceId stays 0.
						if (deviceArr.length > 0 && deviceArr[0].length() > 0) {
							DeviceId = Integer.parseInt(deviceArr[0]);

						}
						Intent intent = new Intent();
						intent.putExtra("LAST_VERSION", lastVersion);
						AppData.GetInstance(this).setFirstLogin("1");
						intent.putExtra("DeviceId", DeviceId);
						intent.setClass(this, Device.class);
						this.startActivity(intent);
						this.finish();
						Tiaozhuan = true;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
