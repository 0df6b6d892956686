/*
 * Collects vehicle, service and wiring details for installing one tracking device, attaches up to
 * five photos stored on a FastDFS server, and submits everything to the DeviceInstallation web
 * service. initViews reads the intent extras, wires the form and starts a thread that connects the
 * FastDFS client. A photo slot goes either camera → resizeImage → upload thread, or gallery pick →
 * local broadcast → mReceiver → upload thread. Each upload thread stores the returned file id and
 * posts a signed slot code to handleMessage, which updates button labels, the progress dialog and
 * local files. Saving validates the form, joins the stored file ids into ImagesPath and sends the
 * request, whose reply onWebServiceReceive handles.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.widget.CommonPopupWindow;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: 安装设备
 */
public class DeviceInstallActivity extends BaseActivity implements WebService.WebServiceListener, View.OnClickListener {

    /**
     * deviceId is sent as the deviceId request parameter. deviceSN is only shown on screen and
     * used as the prefix of every camera file name built by createPictureName; it is never sent as
     * a parameter.
     */
    private int deviceId;
    private String deviceSN;
    /**
     * Form inputs bound in initViews. The save handler reads each one trimmed. Owner, brand,
     * model, colour and install place are always required, the eight wiring fields only when
     * isDisappear is false, and the salesman and place remark are sent with no check at all.
     */
    private EditText editText_car;
    private EditText editText_carowner;
    private EditText editText_carbrand;
    private EditText editText_carmodel;
    private EditText editText_carcolor;
    private EditText editText_saleman;
    /**
     * Its row is hidden in initViews, yet the selected position (0 or 1) is still sent as
     * serviceType, so the preset from the intent extra decides the value.
     */
    private Spinner spinner_servicetype;
    private EditText editText_servicestart;
    private EditText editText_serviceend;
    private EditText editText_installdate;
    private EditText editText_installAcc;
    private EditText editText_installPump;
    private EditText editText_installAnode;
    private EditText editText_installCathode;
    private EditText editText_installAccLocation;
    private EditText editText_installPumpLocation;
    private EditText editText_installAnodeLocation;
    private EditText editText_installCathodeLocation;
    private EditText editText_installPlace;
    private EditText editText_installPlaceMark;
    private LinearLayout linearLayout_servicetype;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_install);
        initTitle();

        // One dialog is shared by all five camera slots. onActivityResult shows it before
        // resizing, and handleMessage dismisses it only when uploadType marks a camera upload,
        // because gallery uploads never show it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在保存图片");
        //设置为不确定模式
        mProgressDialog.setIndeterminate(true);
        //设置是否可以取消
        mProgressDialog.setCancelable(true);  //只有设置为可取消后才可以返回键取消dialog显示

        // Missing extras leave deviceId at 0 and deviceSN at null. A null deviceSN becomes the
        // text "null" when createPictureName concatenates it into a file name.
        deviceId = getIntent().getIntExtra("DeviceId", 0);
        deviceSN = getIntent().getStringExtra("DeviceSN");

        // Registered before any picker can return, so the broadcast sent from onActivityResult
        // after a gallery pick reaches mReceiver; onDestroy unregisters it.
        registerBroadcast();

        // Opening the tracker connection is network I/O, which Android does not allow on the main
        // thread. Until initClient assigns mClient, upLoadFile returns null and any upload started
        // that early reports failure.
        new Thread(initClientRunnable).start();

        linearLayout_onlineupdate = (LinearLayout) this.findViewById(R.id.linearLayout_onlineupdate);
        // The default is true when the extra is absent. True hides the onlineupdate row and sends
        // fixed wiring values. False shows the row and makes the eight wiring fields mandatory.
        isDisappear = getIntent().getBooleanExtra("isDisappear", true);
        if (isDisappear) {
            linearLayout_onlineupdate.setVisibility(View.GONE);
        } else {
            linearLayout_onlineupdate.setVisibility(View.VISIBLE);
        }
        // Checks run in a fixed order and return at the first problem, so the user sees one toast
        // naming the earliest missing or malformed field and no request is sent.
        this.findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //车牌号码
                if (editText_car.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入车牌号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The plate is the province label, then the letter label, then the typed text.
                // With one character in each label the typed part must be exactly five characters
                // to reach seven in total; for example a province character + "A" + "12345"
                // passes, while "1234" or "123456" does not.
                String carCode = mTvCarProvice.getText().toString() + mTvCarLeter.getText().toString() + editText_car.getText().toString().trim();

                if (carCode.trim().length() != 0 && !isPlateNumber(carCode.trim())) {
                    Toast.makeText(DeviceInstallActivity.this, "您输入的车牌号码有错，请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }

                //车主姓名
                if (editText_carowner.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入车主姓名", Toast.LENGTH_SHORT).show();
                    return;
                }

                // isName accepts only 2 to 7 CJK ideographs, so an owner name with Latin letters,
                // digits or spaces cannot be saved.
                if (editText_carowner.getText().toString().trim().length() != 0 && !isName(editText_carowner.getText().toString().trim())) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入正确的姓名", Toast.LENGTH_SHORT).show();
                    return;
                }

                //车辆品牌
                if (editText_carbrand.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入车辆品牌", Toast.LENGTH_SHORT).show();
                    return;
                }

                //车辆型号
                if (editText_carmodel.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入车辆型号", Toast.LENGTH_SHORT).show();
                    return;
                }

                //车辆颜色
                if (editText_carcolor.getText().toString().trim().length() == 0) {
                    Toast.makeText(DeviceInstallActivity.this, "请输入车辆颜色", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Wiring fields are mandatory only when the onlineupdate row is visible
                // (isDisappear false). Otherwise they are skipped here and fixed values are sent
                // in their place further down.
                if (!isDisappear) {
                    //ACC线颜色
                    if (editText_installAcc.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入Acc线颜色", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //ACC线位置
                    if (editText_installAccLocation.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入Acc线位置", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //油泵颜色
                    if (editText_installPump.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入油泵线颜色", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //油泵位置
                    if (editText_installPumpLocation.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入油泵线位置", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //电源正极颜色
                    if (editText_installAnode.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入电源正极颜色", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //电源正极位置
                    if (editText_installAnodeLocation.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入电源正极位置", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //电源负极颜色
                    if (editText_installCathode.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入电源负极颜色", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //电源负极位置
                    if (editText_installCathodeLocation.getText().toString().trim().length() == 0) {
                        Toast.makeText(DeviceInstallActivity.this, "请输入电源负极位置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                //安装位置
                if (editText_installPlace.getText().toString().trim().length() == 0) {
                    // The install place is required in both modes, unlike the place remark, which
                    // is sent even when empty.
                    Toast.makeText(DeviceInstallActivity.this, "请输入主机安装位置", Toast.LENGTH_SHORT).show();
                    return;
                }

                // userId and loginId come from the app-wide AppData store. Every other value is
                // read from the form at the moment of the tap, so the request reflects the fields
                // as they stand when saving.
                WebService service = new WebService(DeviceInstallActivity.this, 0, true, "DeviceInstallation");
                HashMap<String, Object> parameter = new HashMap<String, Object>();
                parameter.put("userId", AppData.GetInstance(DeviceInstallActivity.this).getUserId());
                parameter.put("loginId", AppData.GetInstance(DeviceInstallActivity.this).getLoginId());
                parameter.put("deviceId", deviceId);
                parameter.put("carName", carCode);
                parameter.put("brand", editText_carbrand.getText().toString().trim());
                parameter.put("model", editText_carmodel.getText().toString().trim());
                parameter.put("color", editText_carcolor.getText().toString().trim());
                parameter.put("owner", editText_carowner.getText().toString().trim());
                parameter.put("salesmanName", editText_saleman.getText().toString().trim());
                // The spinner position is sent, not its text: 0 for the first option and 1 for the
                // second. The three dates go as the yyyy/MM/dd text shown in their fields.
                parameter.put("serviceType", spinner_servicetype.getSelectedItemPosition());
                parameter.put("startDate", editText_servicestart.getText().toString().trim());
                parameter.put("endDate", editText_serviceend.getText().toString().trim());
                parameter.put("installDate", editText_installdate.getText().toString().trim());
                // Reads the same extra with the same default as initViews, so this branch matches
                // the set of fields validated above.
                isDisappear = getIntent().getBooleanExtra("isDisappear", true);
                if (!isDisappear) {
                    // Each wiring value is colour and location joined by one comma; for example
                    // "red" and "fuse box" become "red,fuse box".
                    parameter.put("installAcc", editText_installAcc.getText().toString().trim() + "," + editText_installAccLocation.getText().toString().trim());
                    parameter.put("installPump", editText_installPump.getText().toString().trim() + "," + editText_installPumpLocation.getText().toString().trim());
                    parameter.put("installAnode", editText_installAnode.getText().toString().trim() + "," + editText_installAnodeLocation.getText().toString().trim());
                    parameter.put("installCathode", editText_installCathode.getText().toString().trim() + "," + editText_installCathodeLocation.getText().toString().trim());
                } else {
                    // With the row hidden, all four wiring parameters get the same fixed
                    // colour-and-default pair, in the same comma format as the typed values.
                    parameter.put("installAcc", "黑色,默认");
                    parameter.put("installPump", "黑色,默认");
                    parameter.put("installAnode", "黑色,默认");
                    parameter.put("installCathode", "黑色,默认");
                }
                parameter.put("installPlace", editText_installPlace.getText().toString().trim());
                parameter.put("installPlaceMark", editText_installPlaceMark.getText().toString().trim());
                // ImagesPath lists only the slots holding a file id, in the fixed order Devic,
                // VeNumber, Place, TableId, Other, each written as label:id followed by a comma.
                // With the device and place photos uploaded it reads "Devic:<id>,Place:<id>,";
                // with none uploaded it stays the empty string.
                String imagesPath = "";
                if (deviceSNImgFileId != null) {
                    imagesPath = "Devic:" + deviceSNImgFileId + ",";
                }

                if (carNameImgFileId != null) {
                    imagesPath += "VeNumber:" + carNameImgFileId + ",";
                }

                if (carInstallPlaceImgFileId != null) {
                    imagesPath += "Place:" + carInstallPlaceImgFileId + ",";
                }

                if (carNetworkNumImgFileId != null) {
                    imagesPath += "TableId:" + carNetworkNumImgFileId + ",";
                }

                if (carOtherImgFileId != null) {
                    imagesPath += "Other:" + carOtherImgFileId + ",";
                }

                if (imagesPath != null) {
                    parameter.put("ImagesPath", imagesPath);
                }

                // The listener is added before the call; the reply arrives in onWebServiceReceive.
                service.addWebServiceListener(DeviceInstallActivity.this);
                service.SyncGet(parameter);
            }
        });

        // The serial number field is display-only here.
        textView_deviceSN = (TextView) this.findViewById(R.id.editText_deviceSN);
        textView_deviceSN.setText(deviceSN);

        editText_car = (EditText) this.findViewById(R.id.editText_car);
        editText_carowner = (EditText) this.findViewById(R.id.editText_carowner);
        editText_carbrand = (EditText) this.findViewById(R.id.editText_carbrand);
        editText_carmodel = (EditText) this.findViewById(R.id.editText_carmodel);
        editText_carcolor = (EditText) this.findViewById(R.id.editText_carcolor);
        editText_saleman = (EditText) this.findViewById(R.id.editText_saleman);
        spinner_servicetype = (Spinner) this.findViewById(R.id.spinner_servicetype);
        editText_servicestart = (EditText) this.findViewById(R.id.editText_servicestart);
        editText_serviceend = (EditText) this.findViewById(R.id.editText_serviceend);
        editText_installdate = (EditText) this.findViewById(R.id.editText_installdate);
        editText_installAcc = (EditText) this.findViewById(R.id.editText_installAcc);
        editText_installAnode = (EditText) this.findViewById(R.id.editText_installAnode);
        editText_installCathode = (EditText) this.findViewById(R.id.editText_installCathode);
        editText_installPump = (EditText) this.findViewById(R.id.editText_installPump);
        editText_installAccLocation = (EditText) this.findViewById(R.id.editText_installAccLocation);
        editText_installAnodeLocation = (EditText) this.findViewById(R.id.editText_installAnodeLocation);
        editText_installCathodeLocation = (EditText) this.findViewById(R.id.editText_installCathodeLocation);
        editText_installPumpLocation = (EditText) this.findViewById(R.id.editText_installPumpLocation);
        editText_installPlace = (EditText) this.findViewById(R.id.editText_installPlace);
        editText_installPlaceMark = (EditText) this.findViewById(R.id.editText_installPlaceMark);

        // Order matters: the save handler sends the spinner position, so 0 and 1 mean these two
        // options in exactly this order.
        String[] servicetypearray = {"租用", "买断"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, servicetypearray);

        spinner_servicetype.setAdapter(adapter);
        // A serviceType extra equal to the first option's text selects position 0, and any other
        // non-empty value selects position 1. When the extra is absent or empty the spinner keeps
        // its default first item.
        if (getIntent().getStringExtra("serviceType") != null && getIntent().getStringExtra("serviceType").length() > 0) {
            if (getIntent().getStringExtra("serviceType").equals("租用")) {
                spinner_servicetype.setSelection(0);
            } else {
                spinner_servicetype.setSelection(1);
            }
        }
        this.linearLayout_servicetype = (LinearLayout) this.findViewById(R.id.linearLayout_servicetype);
        this.linearLayout_servicetype.setVisibility(View.GONE);

        // A preset start date is parsed with sdfdate (yyyy/MM/dd) and, once parsed, locks the
        // field. Without one, today is used and the field stays editable. A string that fails to
        // parse is only printed.
        if (getIntent().getStringExtra("serviceStart") != null && getIntent().getStringExtra("serviceStart").length() > 0) {
            try {
                startTime = sdfdate.parse(getIntent().getStringExtra("serviceStart"));
                editText_servicestart.setEnabled(false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            startTime = new Date();
            editText_servicestart.setEnabled(true);
        }

        if (getIntent().getStringExtra("serviceEnd") != null && getIntent().getStringExtra("serviceEnd").length() > 0) {
            try {
                endTime = sdfdate.parse(getIntent().getStringExtra("serviceEnd"));
                endCalendar.setTime(endTime);
                editText_serviceend.setEnabled(false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Default end date: one year and one month ahead, then day 1, then back one day, which
            // lands on the last day of the current month one year later. For day 15 of month M in
            // year Y this goes to day 1 of month M+1 in year Y+1, then one day back to the last
            // day of month M in Y+1.
            endTime = new Date();
            endCalendar.setTime(endTime);
            endCalendar.add(Calendar.YEAR, 1);//add(field,value);field表示那一个字段，value表示为该字段添加的值  
            endCalendar.add(Calendar.MONTH, 1);
            endCalendar.set(Calendar.DAY_OF_MONTH, 1);
            endCalendar.add(Calendar.DAY_OF_MONTH, -1);
            endTime = endCalendar.getTime();
            editText_serviceend.setEnabled(true);
        }

        // The install date is today, and its field below is display-only: not focusable and not
        // clickable.
        installTime = new Date();

        // The date fields are made non-focusable so a tap opens a DatePickerDialog instead of the
        // keyboard. The picker writes the chosen day into the calendar, then the Date field, then
        // the text.
        editText_servicestart.setText(sdfdate.format(startTime));
        editText_servicestart.setCursorVisible(false);
        editText_servicestart.setFocusable(false);
        editText_servicestart.setFocusableInTouchMode(false);
        editText_servicestart.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new DatePickerDialog(DeviceInstallActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, monthOfYear);
                        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startTime = startCalendar.getTime();
                        editText_servicestart.setText(sdfdate.format(startTime));
                    }

                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Synced after the listener is set but before any tap can happen, so the start picker
        // opens on startTime; endCalendar was already set in both branches above.
        startCalendar.setTime(startTime);

        editText_serviceend.setText(sdfdate.format(endTime));
        editText_serviceend.setCursorVisible(false);
        editText_serviceend.setFocusable(false);
        editText_serviceend.setFocusableInTouchMode(false);
        editText_serviceend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new DatePickerDialog(DeviceInstallActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, monthOfYear);
                        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endTime = endCalendar.getTime();
                        editText_serviceend.setText(sdfdate.format(endTime));
                    }

                }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        editText_installdate.setText(sdfdate.format(installTime));
        editText_installdate.setCursorVisible(false);
        editText_installdate.setFocusable(false);
        editText_installdate.setFocusableInTouchMode(false);
        editText_installdate.setClickable(false);
        installCalendar.setTime(installTime);

        // The five camera buttons share one pattern. Each requires usable storage and a configured
        // camera path, builds a new file path, stores it in the slot's file-name field, and
        // launches the camera with EXTRA_OUTPUT pointing at that file. onActivityResult then reads
        // the field under the matching request code.
        deviceIdCamera = (Button) this.findViewById(R.id.device_id_camera);
        carNameCamera = (Button) this.findViewById(R.id.car_name_camera);
        carInstallPlaceCamera = (Button) this.findViewById(R.id.car_install_place_camera);
        carNetworkNumCamera = (Button) this.findViewById(R.id.car_network_num_camera);
        carOtherPicCamera = (Button) this.findViewById(R.id.car_other_photo_camera);
        deviceIdCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSDstate shows its own toast for low space but returns false silently when
                // storage is not mounted, in which case a tap does nothing visible.
                if (getSDstate()) {
                    if (TextUtils.isEmpty(AppData.GetInstance(mContext).getCameraPath())) {
                        Toast.makeText(DeviceInstallActivity.this, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The path must be stored before launching, because onActivityResult takes the
                    // photo location from this field, not from the returned intent.
                    deviceSNImgFileName = createPictureName();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(createPictureFile(deviceSNImgFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, TAKE_PHOTO_DEVICE_SN_RESULT);
                }
            }
        });

        carNameCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSDstate()) {
                    if (TextUtils.isEmpty(AppData.GetInstance(mContext).getCameraPath())) {
                        Toast.makeText(DeviceInstallActivity.this, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    carNameImgFileName = createPictureName();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(createPictureFile(carNameImgFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, TAKE_PHOTO_CAR_NAME_RESULT);
                }
            }
        });

        carInstallPlaceCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSDstate()) {
                    if (TextUtils.isEmpty(AppData.GetInstance(mContext).getCameraPath())) {
                        Toast.makeText(DeviceInstallActivity.this, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    carInstallPlaceImgFileName = createPictureName();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(createPictureFile(carInstallPlaceImgFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, TAKE_PHOTO_INSTALL_PLACE_RESULT);
                }
            }
        });

        carNetworkNumCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSDstate()) {
                    if (TextUtils.isEmpty(AppData.GetInstance(mContext).getCameraPath())) {
                        Toast.makeText(DeviceInstallActivity.this, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    carNetworkNumImgFileName = createPictureName();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(createPictureFile(carNetworkNumImgFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, TAKE_PHOTO_NETWORK_NUM_RESULT);
                }
            }
        });

        carOtherPicCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSDstate()) {
                    if (TextUtils.isEmpty(AppData.GetInstance(mContext).getCameraPath())) {
                        Toast.makeText(DeviceInstallActivity.this, "拍照路径设置为空，请先设置拍照路径。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    carOtherImgFileName = createPictureName();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(createPictureFile(carOtherImgFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, TAKE_PHOTO_OTHER_PIC_RESULT);
                }
            }
        });

        // The pick buttons open the gallery with the slot number 1 to 5 as the request code. The
        // same number travels through the local broadcast to mReceiver and comes back, positive or
        // negative, as the handler code.
        deviceIdViewImg = (Button) this.findViewById(R.id.device_id_viewimg);
        carNameViewImg = (Button) this.findViewById(R.id.car_name_viewimg);
        carInstallPlaceViewImg = (Button) this.findViewById(R.id.car_install_place_viewimg);
        carNetworkNumViewImg = (Button) this.findViewById(R.id.car_network_num_viewimg);
        carOtherPicViewImg = (Button) this.findViewById(R.id.car_other_photo_viewimg);
        deviceIdViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(UPLOAD_TYPE_DEVICE_ID_RESULT);
            }
        });

        carNameViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(UPLOAD_TYPE_CAR_NAME_RESULT);
            }
        });

        carInstallPlaceViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(UPLOAD_TYPE_INSTALL_PLACE_RESULT);
            }
        });

        carNetworkNumViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(UPLOAD_TYPE_NETWORK_NUM_RESULT);
            }
        });

        carOtherPicViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(UPLOAD_TYPE_OTHER_PIC_RESULT);
            }
        });

        // The province and letter labels form the first two characters of the plate; tapping
        // either opens a grid selector through onClick.
        mTvCarProvice = (TextView) findViewById(R.id.tv_car_provice);
        mTvCarLeter = (TextView) findViewById(R.id.tv_car_leter);
        mTvCarProvice.setOnClickListener(this);
        mTvCarLeter.setOnClickListener(this);
    }

    private TextView mTvCarProvice, mTvCarLeter;

    /**
     * Matches exactly seven characters: one CJK ideograph, one Latin letter, four letters, digits
     * or underscores, and a last letter, digit, underscore or CJK ideograph. matches() requires
     * the whole string to fit, so a six- or eight-character plate fails.
     */
    private final boolean isPlateNumber(String carcode) {
        Pattern carPattern = Pattern.compile("^[\\u4e00-\\u9fa5]{1}[a-zA-Z]{1}[a-zA-Z_0-9]{4}[a-zA-Z_0-9_\\u4e00-\\u9fa5]$");
        Matcher carMatcher = carPattern.matcher(carcode);
        return carMatcher.matches();
    }

    /**
     * Accepts 2 to 7 characters, all in the CJK range U+4E00 to U+9FA5. A single character, any
     * Latin letter or a space makes the whole check fail.
     */
    private final boolean isName(String username) {
        Pattern uerPattern = Pattern.compile("[\u4e00-\u9fa5]{2,7}");
        Matcher uerMatcher = uerPattern.matcher(username);
        return uerMatcher.matches();
    }

    private Button deviceIdCamera;
    private Button carNameCamera;
    private Button carInstallPlaceCamera;
    private Button carNetworkNumCamera;
    private Button carOtherPicCamera;

    private Button deviceIdViewImg;
    private Button carNameViewImg;
    private Button carInstallPlaceViewImg;
    private Button carNetworkNumViewImg;
    private Button carOtherPicViewImg;

    /**
     * Shared by every date field and by the parsing of the serviceStart and serviceEnd extras, so
     * preset dates must use the same yyyy/MM/dd pattern to parse.
     */
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
    private Date startTime;
    private Date endTime;
    private Date installTime;

    /**
     * Each calendar backs one date field. The pickers open on the day held in startCalendar or
     * endCalendar and write the chosen day back into it; installCalendar is only set.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    private Calendar installCalendar = Calendar.getInstance();
    private TextView textView_deviceSN;
    /**
     * Camera request codes: 10001 to 10005 tell onActivityResult which slot the captured photo
     * belongs to.
     */
    private final static int TAKE_PHOTO_DEVICE_SN_RESULT = 10001;
    private final static int TAKE_PHOTO_CAR_NAME_RESULT = 10002;
    private final static int TAKE_PHOTO_INSTALL_PLACE_RESULT = 10003;
    private final static int TAKE_PHOTO_NETWORK_NUM_RESULT = 10004;
    private final static int TAKE_PHOTO_OTHER_PIC_RESULT = 10005;

    private final static int SELECT_IMG_DEVICE_ID_RESULT = 20001;
    private final static int SELECT_IMG_CAR_NAME_RESULT = 20002;
    private final static int SELECT_IMG_INSTALL_PLACE_RESULT = 20003;
    private final static int SELECT_IMG_NETWORK_NUM_RESULT = 20004;
    private final static int SELECT_IMG_OTHER_PIC_RESULT = 20005;

    /**
     * Slot numbers 1 to 5 act as gallery request codes, as the BYKJ_IMAGE_UPLOAD_TYPE value
     * handled by mReceiver, and, signed, as the success or failure codes handled by handleMessage.
     */
    private final static int UPLOAD_TYPE_DEVICE_ID_RESULT = 1;
    private final static int UPLOAD_TYPE_CAR_NAME_RESULT = 2;
    private final static int UPLOAD_TYPE_INSTALL_PLACE_RESULT = 3;
    private final static int UPLOAD_TYPE_NETWORK_NUM_RESULT = 4;
    private final static int UPLOAD_TYPE_OTHER_PIC_RESULT = 5;
    private String carInstallPlaceImgFileName;
    private ProgressDialog mProgressDialog;
    private boolean isDisappear;
    /**
     * Holds resizeImage's result for the camera branch in progress; when it is not null it
     * replaces that slot's file-name field.
     */
    private String tempImgFileName;
    private LinearLayout linearLayout_onlineupdate;
    private String deviceSNImgFileName;
    private final static String TAKE_PHOTO_PATH = "/DCIM/Camera";
    /**
     * Requires mounted external storage and measures its free space in units of 10 MiB (free bytes
     * / 1024 / 1024 / 10, rounded down). Under 10 MiB gives 0 and the insert-card toast; 10 to
     * under 20 MiB gives 1 and the low-space toast; both return false. For example 25 MiB free
     * gives 2 and returns true. Unmounted storage returns false with no toast.
     */
    private boolean getSDstate() {
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
            StatFs sf = new StatFs(sdDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getAvailableBlocks();
            long leftFreeSpace = (blockCount * blockSize) / 1024 / 1024 / 10;
            if (leftFreeSpace < 1) {
                Toast.makeText(DeviceInstallActivity.this, "请插入外部存储卡！", Toast.LENGTH_SHORT).show();
                return false;
            } else if (leftFreeSpace == 1) {
                Toast.makeText(DeviceInstallActivity.this, "外部存储空间不足！", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns a File for the path, first deleting any file already there so the camera writes into
     * a fresh one; a null path gives null. Two shots in the same second get the same name from
     * createPictureName, so the later one replaces the earlier.
     */
    private File createPictureFile(String pictureFileFullPath) {
        if (pictureFileFullPath == null) {
            return null;
        }
        File f = new File(pictureFileFullPath);
        if (f.exists()) {
            f.delete();
            f = new File(pictureFileFullPath);
        }
        return f;
    }

    @SuppressLint("SimpleDateFormat")
    private String createPictureName() {
        long dataTake = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(dataTake);
        String jpegName = deviceSN + "_" + format.format(date) + ".jpg";
        String photoPath = AppData.GetInstance(mContext).getCameraPath();
        if (!TextUtils.isEmpty(photoPath)) {
            File file = new File(photoPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            return photoPath + "/" + jpegName;
        }
        return "";
    }

    Runnable initClientRunnable = new Runnable() {
        public void run() {
            initClient();
        }
    };

    /**
     * Run from onDestroy on its own thread because closing the tracker connection is network I/O;
     * nothing happens when no connection was made.
     */
    Runnable stopTrackRunnable = new Runnable() {
        public void run() {
            if (mTrackerServer != null) {
                try {
                    mTrackerServer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Loads client settings from conf_filename, opens a tracker connection, checks it with an
     * active test, then builds the StorageClient1 that upLoadFile uses. Each failure is only
     * printed and the method carries on, so mClient is still assigned; mTrackerServer stays null
     * if getConnection threw.
     */
    private void initClient() {
        try {
            ClientGlobal.init(conf_filename);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (MyException e) {
            e.printStackTrace();
        }

        TrackerClient tracker = new TrackerClient();
        try {
            mTrackerServer = tracker.getConnection();
            ProtoCommon.activeTest(mTrackerServer.getSocket());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        mClient = new StorageClient1(mTrackerServer, null);
    }

    /**
     * mClient stays null until initClient finishes on its thread, and upLoadFile treats null as
     * not ready yet.
     */
    private StorageClient1 mClient;
    private TrackerServer mTrackerServer;
    private final static String conf_filename = "bykj_fdfs_client.conf";
    /**
     * Storage file ids per slot; null means no successful upload, which leaves that slot out of
     * ImagesPath. Each upload runnable assigns upLoadFile's result directly, so a failed retry
     * also clears an id from an earlier successful upload of the same slot.
     */
    private String deviceSNImgFileId;
    private String carNameImgFileId;
    private String carInstallPlaceImgFileId;
    private String carNetworkNumImgFileId;
    private String carOtherImgFileId;

    /**
     * Local file paths per slot, set by the camera handlers, replaced by the resized copy after a
     * photo, or set to the picked path by mReceiver. Both the upload and the cleanup in
     * handleMessage read them.
     */
    private String carNameImgFileName;
    private String carNetworkNumImgFileName;
    private String carOtherImgFileName;
    /**
     * A single flag for the most recently started upload, true for camera and false for gallery,
     * not kept per slot. handleMessage reads it to choose between deleting the file with a toast
     * and broadcasting the result.
     */
    private boolean uploadType = false;
    /**
     * This runs off the main thread. It reports the device-id slot as 1 on success or -1 on
     * failure, and handleMessage deletes a camera copy either way. The other four runnables do
     * the same with 2 to 5.
     */
    Runnable uploadDeviceIdRunnable = new Runnable() {
        public void run() {
            deviceSNImgFileId = upLoadFile(deviceSNImgFileName);
            Message msg = new Message();
            if (deviceSNImgFileId == null) {
                msg.what = -1;
            } else {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    };


    Runnable uploadCarNameRunnable = new Runnable() {
        public void run() {
            carNameImgFileId = upLoadFile(carNameImgFileName);
            Message msg = new Message();
            if (carNameImgFileId == null) {
                msg.what = -2;
            } else {
                msg.what = 2;
            }
            mHandler.sendMessage(msg);
        }
    };


    Runnable uploadInstallPlaceRunnable = new Runnable() {
        public void run() {
            carInstallPlaceImgFileId = upLoadFile(carInstallPlaceImgFileName);
            Message msg = new Message();
            if (carInstallPlaceImgFileId == null) {
                msg.what = -3;
            } else {
                msg.what = 3;
            }
            mHandler.sendMessage(msg);
        }
    };


    Runnable uploadNetworkNumRunnable = new Runnable() {
        public void run() {
            carNetworkNumImgFileId = upLoadFile(carNetworkNumImgFileName);
            Message msg = new Message();
            if (carNetworkNumImgFileId == null) {
                msg.what = -4;
            } else {
                msg.what = 4;
            }
            mHandler.sendMessage(msg);
        }
    };


    Runnable uploadOtherPicRunnable = new Runnable() {
        public void run() {
            carOtherImgFileId = upLoadFile(carOtherImgFileName);
            Message msg = new Message();
            if (carOtherImgFileId == null) {
                msg.what = -5;
            } else {
                msg.what = 5;
            }
            mHandler.sendMessage(msg);
        }
    };


    /**
     * Returns the storage file id or null. Null comes back without uploading when the client is
     * not ready, the path is null or no file exists there. The image is decoded in full only to
     * record its width and height in the metadata, under the keys "width", "heigth", "bgcolor" and
     * "title". An IOException or MyException during the upload also yields null.
     */
    private String upLoadFile(String uploadImgFileName) {
        if (mClient == null) {
            return null;
        }
        if (uploadImgFileName == null) {
            return null;
        }
        File file = new File(uploadImgFileName);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uploadImgFileName);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        NameValuePair[] meta_list = new NameValuePair[]{new NameValuePair("width", "" + w), new NameValuePair("heigth", "" + h), new NameValuePair("bgcolor", "#000000"), new NameValuePair("title", "Untitle")};
        String file_id = null;
        try {
            file_id = mClient.upload_file1(uploadImgFileName, "jpg", meta_list);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MyException e) {
            Log.e("aaaa", Log.getStackTraceString(e));
        }
        // The decoded bitmap is freed once the upload attempt ends, whether or not it produced a
        // file id.
        bitmap.recycle();
        return file_id;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void initTitle() {
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.device_install_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
    }


    @Override
    protected int setStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.color_blue_00a0aa);
    }

    /**
     * Any child returning 1001 closes this screen with the same code, whatever the request, before
     * anything else runs. Other non-OK results, such as a cancelled camera or picker, are ignored
     * and leave the slot's file id as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1001) {
            setResult(1001);
            finish();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Camera branches mark the upload as a camera one, show the progress dialog, shrink the
        // photo with resizeImage, then upload the resized copy on a new thread. If resizing fails,
        // the negative slot code goes straight to handleMessage, which closes the dialog and shows
        // the failure toast.
        if (requestCode == TAKE_PHOTO_DEVICE_SN_RESULT) {
            uploadType = true;//上传类型为拍照
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.show();
            // resizeImage runs here on the main thread while the dialog is showing; only the
            // upload is moved to a worker thread.
            tempImgFileName = resizeImage(deviceSNImgFileName);
            if (tempImgFileName != null) {
                // From here the slot refers to the resized copy, so both the upload and the later
                // deletion in handleMessage act on that copy.
                deviceSNImgFileName = tempImgFileName;
                (new Thread(uploadDeviceIdRunnable)).start();
            } else {
                Message msg = new Message();
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == TAKE_PHOTO_CAR_NAME_RESULT) {
            uploadType = true;//上传类型为拍照
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            tempImgFileName = resizeImage(carNameImgFileName);
            if (tempImgFileName != null) {
                carNameImgFileName = tempImgFileName;
                (new Thread(uploadCarNameRunnable)).start();
            } else {
                Message msg = new Message();
                msg.what = -2;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == TAKE_PHOTO_INSTALL_PLACE_RESULT) {
            uploadType = true;//上传类型为拍照
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.show();
            tempImgFileName = resizeImage(carInstallPlaceImgFileName);
            if (tempImgFileName != null) {
                carInstallPlaceImgFileName = tempImgFileName;
                (new Thread(uploadInstallPlaceRunnable)).start();
            } else {
                Message msg = new Message();
                msg.what = -3;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == TAKE_PHOTO_NETWORK_NUM_RESULT) {
            uploadType = true;//上传类型为拍照
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.show();
            tempImgFileName = resizeImage(carNetworkNumImgFileName);
            if (tempImgFileName != null) {
                carNetworkNumImgFileName = tempImgFileName;
                (new Thread(uploadNetworkNumRunnable)).start();
            } else {
                Message msg = new Message();
                msg.what = -4;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == TAKE_PHOTO_OTHER_PIC_RESULT) {
            uploadType = true;//上传类型为拍照
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog.show();
            tempImgFileName = resizeImage(carOtherImgFileName);
            if (tempImgFileName != null) {
                carOtherImgFileName = tempImgFileName;
                (new Thread(uploadOtherPicRunnable)).start();
            } else {
                Message msg = new Message();
                msg.what = -5;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == UPLOAD_TYPE_DEVICE_ID_RESULT || requestCode == UPLOAD_TYPE_CAR_NAME_RESULT || requestCode == UPLOAD_TYPE_INSTALL_PLACE_RESULT || requestCode == UPLOAD_TYPE_NETWORK_NUM_RESULT || requestCode == UPLOAD_TYPE_OTHER_PIC_RESULT) {
            Cursor cursor = null;
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);

                Intent intent = new Intent("ACTION_BYKJ_IMAGE_UPLOAD");
                intent.putExtra("BYKJ_IMAGE_UPLOAD_TYPE", requestCode);
                intent.putExtra("BYKJ_IMAGE_UPLOAD_FILENAME", picturePath);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    /**
     * Opens the system picker on external images; the pick returns to onActivityResult with the
     * slot number as its request code.
     */
    private void selectImage(int requestCode) {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, requestCode);
    }

    /**
     * Positive codes 1 to 5 mean the slot's upload succeeded, and negative codes mean it failed.
     * After a camera photo, each branch first removes the local file at the slot's current path;
     * a picked gallery photo is the user's and stays.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            if (uploadType && deviceSNImgFileName != null) {
                File imgFile = new File(deviceSNImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            // Camera success marks the camera button as done and resets the pick button; gallery
            // success does the opposite and also broadcasts the result with the slot number.
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                deviceIdCamera.setText("已拍照");
                deviceIdViewImg.setText("选择图片");
            } else {
                deviceIdCamera.setText("拍    照");
                deviceIdViewImg.setText("已选图片");
                // This result goes out through Context.sendBroadcast, not LocalBroadcastManager,
                // so only receivers registered with the system for this action get it.
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", true);
                uploadIntent.putExtra("UPLOAD_TYPE", 1);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == -1) {
            if (uploadType && deviceSNImgFileName != null) {
                File imgFile = new File(deviceSNImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            // Failure resets both button labels whichever way the photo came, so the slot reads as
            // empty again.
            deviceIdCamera.setText("拍    照");
            deviceIdViewImg.setText("选择图片");
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT).show();
            } else {
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", false);
                uploadIntent.putExtra("UPLOAD_TYPE", 1);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == 2) {
            // Slots 2 to 5 repeat slot 1's handling with their own buttons, file-name fields and
            // UPLOAD_TYPE values.
            if (uploadType && carNameImgFileName != null) {
                File imgFile = new File(carNameImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                carNameCamera.setText("已拍照");
                carNameViewImg.setText("选择图片");
            } else {
                carNameCamera.setText("拍    照");
                carNameViewImg.setText("已选图片");
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", true);
                uploadIntent.putExtra("UPLOAD_TYPE", 2);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == -2) {
            if (uploadType && carNameImgFileName != null) {
                File imgFile = new File(carNameImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            carNameCamera.setText("拍    照");
            carNameViewImg.setText("选择图片");
            if (uploadType) {//上传类型为拍照
                try {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(DeviceInstallActivity.this, "保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT).show();
            } else {
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", false);
                uploadIntent.putExtra("UPLOAD_TYPE", 2);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == 3) {
            if (uploadType && carInstallPlaceImgFileName != null) {
                File imgFile = new File(carInstallPlaceImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                carInstallPlaceCamera.setText("已拍照");
                carInstallPlaceViewImg.setText("选择图片");
            } else {
                carInstallPlaceCamera.setText("拍    照");
                carInstallPlaceViewImg.setText("已选图片");
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", true);
                uploadIntent.putExtra("UPLOAD_TYPE", 3);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == -3) {
            if (uploadType && carInstallPlaceImgFileName != null) {
                File imgFile = new File(carInstallPlaceImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            carInstallPlaceCamera.setText("拍    照");
            carInstallPlaceViewImg.setText("选择图片");
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT).show();
            } else {
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", false);
                uploadIntent.putExtra("UPLOAD_TYPE", 3);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == 4) {
            if (uploadType && carNetworkNumImgFileName != null) {
                File imgFile = new File(carNetworkNumImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                carNetworkNumCamera.setText("已拍照");
                carNetworkNumViewImg.setText("选择图片");
            } else {
                carNetworkNumCamera.setText("拍    照");
                carNetworkNumViewImg.setText("已选图片");
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", true);
                uploadIntent.putExtra("UPLOAD_TYPE", 4);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == -4) {
            if (uploadType && carNetworkNumImgFileName != null) {
                File imgFile = new File(carNetworkNumImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            carNetworkNumCamera.setText("拍    照");
            carNetworkNumViewImg.setText("选择图片");
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT).show();
            } else {
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", false);
                uploadIntent.putExtra("UPLOAD_TYPE", 4);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == 5) {
            if (uploadType && carOtherImgFileName != null) {
                File imgFile = new File(carOtherImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                carOtherPicCamera.setText("已拍照");
                carOtherPicViewImg.setText("选择图片");
            } else {
                carOtherPicCamera.setText("拍    照");
                carOtherPicViewImg.setText("已选图片");
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", true);
                uploadIntent.putExtra("UPLOAD_TYPE", 5);
                sendBroadcast(uploadIntent);
            }
        } else if (msg.what == -5) {
            if (uploadType && carOtherImgFileName != null) {
                File imgFile = new File(carOtherImgFileName);
                if (imgFile.exists() && imgFile.isFile()) {
                    imgFile.delete();
                }
            }
            carOtherPicCamera.setText("拍    照");
            carOtherPicViewImg.setText("选择图片");
            if (uploadType) {//上传类型为拍照
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(DeviceInstallActivity.this, "保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT).show();
            } else {
                Intent uploadIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
                uploadIntent.putExtra("UPLOAD_RESULT", false);
                uploadIntent.putExtra("UPLOAD_TYPE", 5);
                sendBroadcast(uploadIntent);
            }
        }
    }

    /**
     * An empty reply shows the no-data toast. Otherwise Result decides: 1 opens CommitDesActivity
     * with the success text, returns 1003 and closes; 1001 shows Message, returns 1001 and closes,
     * matching how onActivityResult passes a child's 1001 upward; any other value only shows
     * Message and keeps the form open for another try. Malformed JSON or a missing key is only
     * printed.
     */
    @Override
    public void onWebServiceReceive(String methodName, int state, String result) {

        if (TextUtils.isEmpty(result)) {
            //提示没有获取到数据 或者提示服务器出错
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject response = new JSONObject(result);
            int resul = response.getInt("Result");
            if (resul == 1) {
                //安装成功
                String message = response.getString("Message");
                Toast.makeText(DeviceInstallActivity.this, message, Toast.LENGTH_SHORT).show();
                Intent commitIntent = new Intent(this, CommitDesActivity.class);
                commitIntent.putExtra("msg", getString(R.string.install_success));
                commitIntent.putExtra("isSuccess", true);
                startActivity(commitIntent);
                DeviceInstallActivity.this.setResult(1003);
                DeviceInstallActivity.this.finish();
            } else if (resul == 1001) {
                String message = response.getString("Message");
                Toast.makeText(DeviceInstallActivity.this, message, Toast.LENGTH_SHORT).show();
                DeviceInstallActivity.this.setResult(1001);
                DeviceInstallActivity.this.finish();
            } else {
                String message = response.getString("Message");
                Toast.makeText(DeviceInstallActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Previews an image centred on screen at about half the screen size. The first full decode
     * only measures it, the bitmap is freed, and the picture is decoded again with a sample factor
     * picked from the ratios below.
     */
    private void showPopupWindows(View anchor, String imgPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int w = width / 2;
        int h = height / 2;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        bitmap.recycle();
        // Integer ratios of image size to half-screen size, and the smaller one becomes the sample
        // factor. With a 1080×1920 screen (half 540×960) a 3264×2448 photo gives 6 and 2, so it is
        // sampled by 2 to 1632×1224. A photo smaller than half the screen gives 0, which the
        // decoder treats as 1.
        int sw = bw / w;
        int sh = bh / h;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        if (sw > sh) {
            opts.inSampleSize = sh;
        } else {
            opts.inSampleSize = sw;
        }
        // bw and bh now hold the sampled size, which sets both the layout params and the popup
        // size.
        bitmap = BitmapFactory.decodeFile(imgPath, opts);
        bw = bitmap.getWidth();
        bh = bitmap.getHeight();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.previewimage, null);

        LayoutParams wlp = new LayoutParams();
        wlp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        // These coordinates would centre the bitmap from the top-left corner, while the popup
        // itself is placed with Gravity.CENTER at offset 0,0, where the anchor only supplies the
        // window token.
        wlp.x = (width - bw) / 2;
        wlp.y = (height - bh) / 2;
        wlp.width = bw;
        wlp.height = bh;
        content.setLayoutParams(wlp);

        ImageView view = (ImageView) content.findViewById(R.id.view_image);
        view.setImageBitmap(bitmap);
        PopupWindow popWindow = new PopupWindow(content, bw, bh, true);
        popWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_bg_off));
        popWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Every resize writes to this one file name inside the source photo's directory, replacing the
     * previous copy.
     */
    public static final String RESIZE_IMAGE_FILENAME = "tempBykjload.jpg";
    public final static int RESIZE_IMAGE_WIDTH = 320;
    public final static int RESIZE_IMAGE_HEIGHT = 480;

    /**
     * Writes a downsampled JPEG copy next to the source and returns its path, or null when the
     * source is null, missing or not a file, the copy cannot be created, or decoding fails. The
     * bounds-only decode gives the size, and the sample factor is the larger of width / 320 and
     * height / 320, both divided by RESIZE_IMAGE_WIDTH. A 3264×2448 photo gives max(10, 7) = 10,
     * which the decoder rounds down to a power of two, 8, for 408×306.
     */
    public static String resizeImage(String fileName) {
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        // A stale copy from an earlier slot is removed first, so the file holds only this photo.
        String fullPath = file.getParent() + "/" + RESIZE_IMAGE_FILENAME;
        File deleteFile = new File(fullPath);
        if (deleteFile.exists() && deleteFile.isFile()) {
            deleteFile.delete();
        }
        File f = new File(fullPath);
        try {
            f.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        Options options = new Options();
        options.inJustDecodeBounds = true;//为true时仅解析图片尺寸等信息，不分配内存空间，为false时将解码分配空间，返回Bitmap
        BitmapFactory.decodeFile(fileName, options);//获取图片大小
        Options decodeOptions = new Options();
        decodeOptions.inJustDecodeBounds = false;//为ture时候仅返回bitmap尺寸信息，为false时真正解析出位图
        decodeOptions.inSampleSize = Math.max(options.outWidth / RESIZE_IMAGE_WIDTH, options.outHeight / RESIZE_IMAGE_WIDTH);//设置“路径下的图片”需要压缩的比例(宽/widthRatio)*(高/powerHeightRatio) = 压缩后的bitmap大小
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, decodeOptions);
        if (bitmap == null) {
            return null;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(f);
            // Quality 100 keeps re-encoding loss low; the size drop comes from the sampling, not
            // from the JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            // The return inside try still runs the finally block, which recycles the bitmap and
            // closes the stream; if closing throws, finally's return null replaces fullPath as the
            // result.
            return fullPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bitmap.recycle();
                outputStream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Closes the tracker connection on a background thread and unregisters mReceiver, pairing with
     * registerBroadcast in initViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        new Thread(stopTrackRunnable).start();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();

        // Only the gallery-pick action is registered, and on the local manager, matching the
        // LocalBroadcastManager send in onActivityResult.
        intentFilter.addAction("ACTION_BYKJ_IMAGE_UPLOAD");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Receives the local broadcast sent by onActivityResult after a gallery pick. It marks the
     * pending upload as a gallery one, stores the picked path in the slot's file-name field and
     * starts that slot's upload thread. A missing type extra defaults to slot 1, and an unknown
     * type does nothing.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals("ACTION_BYKJ_IMAGE_UPLOAD")) {
                int uploadType = intent.getIntExtra("BYKJ_IMAGE_UPLOAD_TYPE", UPLOAD_TYPE_DEVICE_ID_RESULT);
                String fileName = intent.getStringExtra("BYKJ_IMAGE_UPLOAD_FILENAME");
                // The local int uploadType shadows the boolean field, so the field has to be set
                // through DeviceInstallActivity.this.
                DeviceInstallActivity.this.uploadType = false;
                switch (uploadType) {
                    case UPLOAD_TYPE_DEVICE_ID_RESULT:
                        deviceSNImgFileName = fileName;
                        (new Thread(uploadDeviceIdRunnable)).start();
                        break;
                    case UPLOAD_TYPE_CAR_NAME_RESULT:
                        carNameImgFileName = fileName;
                        (new Thread(uploadCarNameRunnable)).start();
                        break;
                    case UPLOAD_TYPE_INSTALL_PLACE_RESULT:
                        carInstallPlaceImgFileName = fileName;
                        (new Thread(uploadInstallPlaceRunnable)).start();
                        break;
                    case UPLOAD_TYPE_NETWORK_NUM_RESULT:
                        carNetworkNumImgFileName = fileName;
                        (new Thread(uploadNetworkNumRunnable)).start();
                        break;
                    case UPLOAD_TYPE_OTHER_PIC_RESULT:
                        carOtherImgFileName = fileName;
                        (new Thread(uploadOtherPicRunnable)).start();
                        break;
                    default:
                        break;
                }
            }

        }
    };

    /**
     * Handles the title bar's back icon and the two plate-prefix labels; the save button and the
     * photo buttons have their own listeners set in initViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_car_provice:
                showProviceSelector();
                break;
            case R.id.tv_car_leter:
                showLeterSelector();
                break;
        }
    }

    /**
     * Shows a four-column grid of the province string array in a centred popup and dims the
     * activity to alpha 0.3 while it is open. Tapping a cell copies its text to the province label
     * and dismisses the popup. The dismiss listener restores full alpha and clears the dim flag,
     * so the dimming ends on every dismiss.
     */
    private void showProviceSelector() {
        CommonPopupWindow provicePop = new CommonPopupWindow(mContext, R.layout.layout_grid_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
            @Override
            protected void initView() {
                View layoutView = getContentView();
                GridView view = (GridView) layoutView.findViewById(R.id.grid);
                view.setNumColumns(4);
                String[] provices = mContext.getResources().getStringArray(R.array.province);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (int i = 0; i < provices.length; i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    // index is stored in each map, but only text is bound to the cell view through
                    // from and to.
                    map.put("index", String.valueOf(i));
                    map.put("text", provices[i]);
                    list.add(map);
                }

                String[] from = {"text"};
                int[] to = {R.id.tv_item_txt};
                SimpleAdapter adapter = new SimpleAdapter(mContext, list, R.layout.layout_item_view, from, to);
                view.setAdapter(adapter);
            }

            @Override
            protected void initEvent() {
                GridView view = (GridView) getContentView().findViewById(R.id.grid);
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each adapter item is one of the maps built in initView, so the cast
                        // holds and text is the label shown in the cell.
                        Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
                        String provice = map.get("text");
                        mTvCarProvice.setText(provice);
                        getPopupWindow().dismiss();
                    }
                });
            }
        };
        provicePop.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        provicePop.getPopupWindow().showAtLocation(mTvCarProvice, Gravity.CENTER, 0, 0);

        // Dimming is applied only after the popup is shown; the dismiss listener above undoes it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * Works like showProviceSelector but fills the grid from the letter array and writes to the
     * letter label. It is shown with the province label as anchor, which with Gravity.CENTER only
     * supplies the window token.
     */
    private void showLeterSelector() {
        CommonPopupWindow leterPop = new CommonPopupWindow(mContext, R.layout.layout_grid_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
            @Override
            protected void initView() {
                View layoutView = getContentView();
                GridView view = (GridView) layoutView.findViewById(R.id.grid);
                view.setNumColumns(4);
                String[] leters = mContext.getResources().getStringArray(R.array.leter);
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (int i = 0; i < leters.length; i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("index", String.valueOf(i));
                    map.put("text", leters[i]);
                    list.add(map);
                }

                String[] from = {"text"};
                int[] to = {R.id.tv_item_txt};
                SimpleAdapter adapter = new SimpleAdapter(mContext, list, R.layout.layout_item_view, from, to);
                view.setAdapter(adapter);
            }

            @Override
            protected void initEvent() {
                GridView view = (GridView) getContentView().findViewById(R.id.grid);
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
                        String leter = map.get("text");
                        mTvCarLeter.setText(leter);
                        getPopupWindow().dismiss();
                    }
                });
            }
        };
        leterPop.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        leterPop.getPopupWindow().showAtLocation(mTvCarProvice, Gravity.CENTER, 0, 0);

        // As in the province selector, the activity is dimmed after the popup appears and restored
        // by the dismiss listener.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }
}
