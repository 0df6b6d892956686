/*
 * Lets the user type or scan a device serial number (SN), looks it up through the
 * "SearchTheDevice" web call, shows the device's group, type, state and location time, and decides
 * whether the install screen may open. A lookup starts from four places: an "sn" extra, a scan
 * result, the soft keyboard closing, or the IME "next" action. Each of them requires at least 11
 * characters. onWebServiceReceive sets the shared fields mDeviceId, isSupportInstall, error and
 * isOffLineDevice. The Next button reads those fields. Every edit of the SN field sets mDeviceId
 * back to 0, so Next works only after a lookup has answered for the current text.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.SoftKeyboardStateHelper;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSNActivity extends BaseActivity implements WebService.WebServiceListener, View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener {

    private EditText mEtSn;
    private TextView mTvGroup, mTvType, mTvState, mTvLocTime;

    /**
     * Device id from the last successful lookup. A value of 0 means there is no usable device, and
     * the Next button then only shows a hint.
     */
    private int mDeviceId;
    /**
     * True only after a lookup has accepted the device for installation. It gates the jump to
     * DeviceInstallActivity.
     */
    private boolean isSupportInstall = false;
    /**
     * Message shown by Next when installation is refused. When it is null, Next does nothing
     * visible.
     */
    private String error;
    /**
     * Passed to DeviceInstallActivity as the "isDisappear" extra. It is set from the device type
     * id in onWebServiceReceive.
     */
    private boolean isOffLineDevice = false; //是否为离线设备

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

    private void initTitle() {
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.device_sn_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_sn_input);
        initTitle();
        findViewById(R.id.iv_scan).setOnClickListener(this);
        findViewById(R.id.bt_next).setOnClickListener(this);
        mEtSn = (EditText) findViewById(R.id.et_sn);
        mEtSn.addTextChangedListener(mTextWatcher);
        mEtSn.setOnEditorActionListener(this);
        new SoftKeyboardStateHelper(findViewById(R.id.root)).addSoftKeyboardStateListener(this);
        mTvGroup = (TextView) findViewById(R.id.tv_device_group);
        mTvType = (TextView) findViewById(R.id.tv_device_type);
        mTvState = (TextView) findViewById(R.id.tv_device_state);
        mTvLocTime = (TextView) findViewById(R.id.tv_device_loctime);
        // Calling setText fires mTextWatcher, which zeroes mDeviceId before the lookup runs. The
        // response then sets it again.
        String sn = getIntent().getStringExtra("sn");
        if (!TextUtils.isEmpty(sn) && sn.length() >= 11) {
            mEtSn.setText(sn);
            loadData(sn);
        }
    }

    @Override
    protected int setStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.color_blue_00a0aa);
    }

    /**
     * Sends the lookup with the stored user and login ids, using connect id 0. The response comes
     * back to onWebServiceReceive because this activity registers itself as the listener.
     */
    private void loadData(String sn) {
        String userID = AppData.GetInstance(mContext).getUserId();
        String LoginID = AppData.GetInstance(mContext).getLoginId();
        WebService webService = new WebService(mContext, 0, true, "SearchTheDevice");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("userId", AppData.GetInstance(mContext).getUserId());
        parameters.put("loginId", AppData.GetInstance(mContext).getLoginId());
        parameters.put("selectedDevice",sn);
        webService.addWebServiceListener(this);
        webService.SyncGet(parameters);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scan:
                Intent intent = new Intent(DeviceSNActivity.this, ScanActivity.class);
                intent.putExtra("scan", 1);
                startActivityForResult(intent, 1002);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_next:
                // Next needs three things in order: a device id from a lookup, an SN of at least
                // 11 characters, and isSupportInstall. If install is refused and error is null,
                // nothing is shown.
                if (mDeviceId != 0) {
                    if (!TextUtils.isEmpty(mEtSn.getText().toString()) && mEtSn.getText().toString().length() >= 11) {
                        if (isSupportInstall) {
                            Intent installIntent = new Intent(DeviceSNActivity.this, DeviceInstallActivity.class);
                            installIntent.putExtra("DeviceId", mDeviceId);
                            // The SN is trimmed here, but it is not trimmed for the length check
                            // above.
                            installIntent.putExtra("DeviceSN", mEtSn.getText().toString().trim());
                            installIntent.putExtra("isDisappear", isOffLineDevice);
                            startActivityForResult(installIntent, 1003);
                        } else if (!TextUtils.isEmpty(error)) {
                            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.device_sn_hint, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.device_sn_hint, Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // 这里不再调用 super 方法即可禁用返回键
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1001 from a child screen is passed on to this screen's caller before it
        // closes. Code 1003 closes this screen without setting a result.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        } else if (resultCode == 1003) {
            finish();// 调用 finish 来结束当前页面
        }

        if (resultCode == Activity.RESULT_OK) {
            // Request 1002 is the scan started from iv_scan. Its "sn" extra follows the same
            // 11-character rule as typed input.
            if (requestCode == 1002) {
                //扫描结果
                String sn = data.getStringExtra("sn");
                if (!TextUtils.isEmpty(sn) && sn.length() >= 11) {
                    mEtSn.setText(sn);
                    loadData(sn);
                } else {
                    Toast.makeText(mContext, R.string.device_sn_hint, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onWebServiceReceive(String action, int connectID, String result) {

        // An empty response clears every displayed field and the install state, but it leaves
        // mDeviceId as it was.
        if (TextUtils.isEmpty(result)) {
            isSupportInstall = false;
            error = null;
            mTvGroup.setText("");
            mTvType.setText("");
            mTvState.setText("");
            mTvLocTime.setText("");
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int resu = jsonObject.getInt("Result");
            if (resu == 1) {
                // Each field is overwritten only when the response has a non-empty value. A
                // missing key therefore leaves the previous device's text on screen.
                if (!TextUtils.isEmpty(jsonObject.optString("DeviceId"))) {
                    mDeviceId = Integer.parseInt(jsonObject.getString("DeviceId"));
                }
                if (!TextUtils.isEmpty(jsonObject.optString("Group"))) {
                    mTvGroup.setText(jsonObject.optString("Group"));
                }
                if (!TextUtils.isEmpty(jsonObject.optString("DeviceType"))) {
                    mTvType.setText(jsonObject.optString("DeviceType"));
                }
                if (!TextUtils.isEmpty(jsonObject.optString("StateStatus"))) {
                    mTvState.setText(jsonObject.optString("StateStatus"));
                }
                if (!TextUtils.isEmpty(jsonObject.optString("StateTime"))) {
                    mTvLocTime.setText(jsonObject.optString("StateTime"));
                }


                // getString throws when DeviceTypeId or CarId is missing. The catch at the end
                // then leaves isSupportInstall false.
                String DeviceTypeId = jsonObject.getString("DeviceTypeId");
                // A non-empty CarId always refuses installation with hint 4, whatever the device
                // type.
                if (jsonObject.getString("CarId") != null
                        && jsonObject.getString("CarId").length() != 0) {
                    error = getString(R.string.install_error_hint4);
                    Toast.makeText(getApplicationContext(),error, Toast.LENGTH_SHORT).show();
                    isSupportInstall = false;
                } else {
                    String CarId = jsonObject.getString("CarId");
                    String DeviceType = jsonObject.getString("DeviceType");
                    AppData.GetInstance(this).setDeviceTypeId(DeviceTypeId);
                    if (DeviceType != null) {
                        String type = DeviceType.substring(0, Math.min(3, DeviceType.length()));
                        isOffLineDevice = false;
                        // Type ids 12, 13, 14, 26, 27 and 30 mark the device as offline for the
                        // install screen.
                        if (DeviceTypeId.equals("12") || DeviceTypeId.equals("13")
                                || DeviceTypeId.equals("14") || DeviceTypeId.equals("26") || DeviceTypeId.equals("27") || DeviceTypeId.equals("30")) {

                            isOffLineDevice = true;
                        }
                        // Type ids 12, 13, 26 and 27 are accepted whatever their state, and they
                        // also reset LoginActivity.mCheckAcc. For example, id "14" is flagged
                        // offline above but still goes through the state checks below.
                        if (DeviceTypeId.equals("12") || DeviceTypeId.equals("13")
                                || DeviceTypeId.equals("26") || DeviceTypeId.equals("27")) {
                            LoginActivity.mCheckAcc = 0;
                            error = null;
                            isSupportInstall = true;
                        } else {

                            // For the other types, a state text that contains the localized
                            // offline string refuses with hint 1. A non-empty state is accepted.
                            // An empty state refuses with hint 2.
                            if (jsonObject.getString("StateStatus").contains(getString(R.string.offline))) {
                                // 离线弹框
                                isSupportInstall = false;
                                error = getString(R.string.install_error_hint1);
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else {
                                if ((jsonObject.getString("StateStatus") != null) && jsonObject.getString("StateStatus").length() > 0) {
                                    isSupportInstall = true;
                                } else {
                                    isSupportInstall = false;
                                    error = getString(R.string.install_error_hint2);
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        isSupportInstall = false;
                        error = getString(R.string.install_error_hint3);
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (resu == 1001) {
                Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                setResult(1001);
                finish();
            } else {
                // Any other result code clears the display and shows the server's Message.
                isSupportInstall = false;
                error = null;
                mTvGroup.setText("");
                mTvType.setText("");
                mTvState.setText("");
                mTvLocTime.setText("");
                Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed response only blocks installation. The displayed fields and mDeviceId
            // keep their earlier values.
            e.printStackTrace();
            isSupportInstall = false;
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {

    }

    @Override
    public void onSoftKeyboardClosed() {

        // Every time the keyboard closes, a lookup runs again, or a hint is shown when the text is
        // shorter than 11 characters.
        if (!TextUtils.isEmpty(mEtSn.getText().toString()) && mEtSn.getText().toString().length() >= 11) {
            loadData(mEtSn.getText().toString().trim());
        } else {
            Toast.makeText(mContext, R.string.device_sn_hint, Toast.LENGTH_SHORT).show();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int steps = s.length();
            // Invalidates the last lookup on any edit, so Next cannot pair a new SN with an old
            // device id.
            mDeviceId = 0;
        }
    };

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Returning false lets the default IME handling run after the lookup.
        if (view.getId() == mEtSn.getId() && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!TextUtils.isEmpty(mEtSn.getText().toString()) && mEtSn.getText().toString().length() >= 11) {
                loadData(mEtSn.getText().toString().trim());
                hideKeyboard(view);
            } else {
                Toast.makeText(mContext, R.string.device_sn_hint, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    private void hideKeyboard(View view) {
        // Hides the keyboard only when the input method is active.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }
}
