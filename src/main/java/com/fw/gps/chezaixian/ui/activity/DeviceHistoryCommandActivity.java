/*
 * Fetches the command history for one device from the "CommandList" web service and shows it as a
 * list. initViews reads DeviceId and DeviceTypeId from the launching Intent, attaches an adapter
 * over the shared list field, and then calls loadData. The reply arrives in onWebServiceReceive,
 * which refills that list and notifies the adapter, and getView turns each stored JSON record into
 * a row. The refresh button clears the list and repeats the request. A 1001 code, whether from the
 * service or from a child activity, is passed back to the caller and the screen closes.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryCommandActivity extends BaseActivity implements WebService.WebServiceListener,
        View.OnClickListener {

    /**
     * Read from the "DeviceId" extra, with 0 when the extra is absent, and sent as the deviceId
     * argument of every request.
     */
    private int deviceId;
    /**
     * Read from the "DeviceTypeId" extra; getView compares it with "14" for type 3 records to
     * choose which pair of labels to show.
     */
    private String DeviceTypeId;
    private ListView listView;
    private MyListAdapter myListAdapter;
    /**
     * Records shown by the adapter, in reverse server order; only onWebServiceReceive and onClick
     * write to it, and MyListAdapter reads it for every row.
     */
    private List<JSONObject> list;
    /**
     * Empty-state text; it stays hidden until a successful reply leaves no rows to show.
     */
    private TextView mTextEmpty;

    /**
     * Sets the title text and shows both title-bar icons, routing their clicks to onClick.
     */
    private void initTitle() {
        TextView titlebar_head = (TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
        titlebar_head.setText(R.string.cmd_history_record_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // This must run first, because initTitle and every findViewById below look up views in
        // this layout.
        setContentView(R.layout.activity_device_history_command);
        initTitle();
        deviceId = getIntent().getIntExtra("DeviceId", 0);
        DeviceTypeId = getIntent().getStringExtra("DeviceTypeId");
        mTextEmpty = (TextView) findViewById(R.id.textView_Empty);
        mTextEmpty.setVisibility(View.INVISIBLE);
        // The list is created before the adapter is attached, since getCount reads its size as
        // soon as the ListView lays itself out.
        list = new LinkedList<JSONObject>();
        listView = (ListView) findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(mContext);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.bringToFront();
        // The request is issued last, because the reply handler uses the list, the adapter and the
        // empty-state view.
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends the stored user and login ids, the device id and Sendtype "1". It registers this
     * activity so the reply reaches onWebServiceReceive, which acts only when what is 0, the value
     * passed as the constructor's second argument.
     */
    private void loadData() {
        WebService webService = new WebService(mContext,
                0, true, "CommandList");
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("userId", AppData.GetInstance(mContext).getUserId());
        args.put("loginId", AppData.GetInstance(mContext).getLoginId());
        args.put("deviceId", deviceId);
        args.put("Sendtype", "1");
        webService.addWebServiceListener(this);
        webService.SyncGet(args);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Refresh empties the list and notifies the adapter before reloading, so old rows
            // disappear while the new request is pending.
            case R.id.iv_right:
                list.clear();
                myListAdapter.notifyDataSetChanged();
                loadData();
                break;
        }
    }

    /**
     * Left empty because this screen handles no messages.
     */
    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * An empty or null result only shows a toast, and the list and empty-state text keep their
     * current state.
     */
    @Override
    public void onWebServiceReceive(String urlString, int what, String result) {
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (what) {
            case 0:
                try {
                    // Result 1 rebuilds the list. Result 1001 shows the server's Message, hands
                    // 1001 to the caller and closes the screen. Any other code only shows the
                    // Message. A JSONException is only printed, so malformed replies produce no
                    // toast.
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("Result");
                    if (code == 1) {
                        list.clear();
                        JSONArray jArray = json.getJSONArray("List");
                        // Walks the array from its last element to its first, so a List of [A, B,
                        // C] is stored and shown as C, B, A.
                        for (int i = jArray.length() - 1; i >= 0; i--) {
                            // Type arrives as a string and is parsed. Only types 1 to 8 are kept;
                            // any other type is dropped and never reaches the adapter.
                            switch (Integer.parseInt(jArray.getJSONObject(i).getString("Type"))) {
                                case 1: // 设置回传间隔
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 2: // 设置超速报警
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 3: // 断油电
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 4: // 终端复位
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 5: // 修改IP
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 6: // 设置APN
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 7: // GPS模块
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                case 8: // 监听
                                    list.add(jArray.getJSONObject(i));
                                    break;
                                default:
                                    break;
                            }
                        }
                        myListAdapter.notifyDataSetChanged();
                        // The empty-state text appears only when the reply held no record of types
                        // 1 to 8.
                        if (list.size() > 0) {
                            mTextEmpty.setVisibility(View.INVISIBLE);
                        } else {
                            mTextEmpty.setVisibility(View.VISIBLE);
                        }
                    } else if (code == 1001) {
                        Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
                        setResult(1001);
                        finish();
                    } else {
                        Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rows are drawn from the activity's list field, so every change to that list must be followed
     * by notifyDataSetChanged. The adapter keeps its own Context only to inflate rows.
     */
    private class MyListAdapter extends BaseAdapter {

        private Context mContext;

        public MyListAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON record; getView reads records directly
            // through list.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // Reuses a recycled row when one is offered. Otherwise it inflates a new row, using
            // parent for layout params without attaching to it, because the ListView adds the row
            // itself.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_command_history_item,
                        parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            TextView textView_name = (TextView) layout.findViewById(R.id.textView_name);
            TextView textView_status = (TextView) layout.findViewById(R.id.textView_status);
            TextView textView_createtime = (TextView) layout.findViewById(R.id.textView_createtime);
            TextView textView_updatetime = (TextView) layout.findViewById(R.id.textView_updatetime);

            try {
                // A missing key makes getString throw, which ends this row's setup at that point.
                // The exception is caught below and the row is still returned.
                textView_status.setText(list.get(position).getString("Status").trim());
                textView_createtime.setText(list.get(position).getString("CreateTime").trim());
                textView_updatetime.setText(list.get(position).getString("UpdateTime").trim());
                String SendType = list.get(position).getString("Sendtype").trim();
                // The name depends on Type and Sendtype: Sendtype "0" gives the "(web)" form and
                // any other value gives the "(app)" form. Types 1, 2, 4, 5, 6 and 8 have only
                // those two choices.
                switch (Integer.parseInt(list.get(position).getString("Type"))) {
                    case 1: // 设置回传间隔
                        if (SendType.equals("0")) {
                            textView_name.setText("回传间隔(web)");
                        } else {
                            textView_name.setText("回传间隔(app)");
                        }
                        break;
                    case 2: // 设置超速报警
                        if (SendType.equals("0")) {
                            textView_name.setText("超速设置(web)");
                        } else {
                            textView_name.setText("超速设置(app)");
                        }
                        break;
                    case 3: // 断油电
                        // For type 3, Content 0 and any other number choose different labels.
                        // DeviceTypeId "14" switches to another pair, giving four labels for each
                        // Sendtype. Content must parse as an integer.
                        if (Integer.parseInt(list.get(position).getString("Content")) == 0) {
                            if (DeviceTypeId.equals("14")) {
                                if (SendType.equals("0")) {
                                    textView_name.setText("停止录音(web)");
                                } else {
                                    textView_name.setText("停止录音(app)");
                                }
                            } else {
                                if (SendType.equals("0")) {
                                    textView_name.setText("恢复油电(web)");
                                } else {
                                    textView_name.setText("恢复油电(app)");
                                }
                            }
                        } else {
                            if (DeviceTypeId.equals("14")) {
                                if (SendType.equals("0")) {
                                    textView_name.setText("开始录音(web)");
                                } else {
                                    textView_name.setText("开始录音(app)");
                                }
                            } else {
                                if (SendType.equals("0")) {
                                    textView_name.setText("断油电(web)");
                                } else {
                                    textView_name.setText("断油电(app)");
                                }
                            }
                        }
                        break;
                    case 4: // 终端复位
                        if (SendType.equals("0")) {
                            textView_name.setText("终端复位(web)");
                        } else {
                            textView_name.setText("终端复位(app)");
                        }
                        break;
                    case 5: // 修改IP
                        if (SendType.equals("0")) {
                            textView_name.setText("更改IP(web)");
                        } else {
                            textView_name.setText("更改IP(app)");
                        }
                        break;
                    case 6: // 设置APN
                        if (SendType.equals("0")) {
                            textView_name.setText("设置APN(web)");

                        } else {
                            textView_name.setText("设置APN(app)");
                        }
                        break;
                    case 7: // GPS模块
                        // Type 7 likewise picks its label by whether Content parses to 0.
                        if (Integer.parseInt(list.get(position).getString("Content")) == 0) {
                            if (SendType.equals("0")) {
                                textView_name.setText("禁用GPS(web)");
                            } else {
                                textView_name.setText("禁用GPS(app)");
                            }

                        } else {
                            if (SendType.equals("0")) {
                                textView_name.setText("启用GPS(web)");
                            } else {
                                textView_name.setText("启用GPS(app)");
                            }

                        }
                        break;
                    case 8: // 监听
                        if (SendType.equals("0")) {
                            textView_name.setText("监听(web)");
                        } else {
                            textView_name.setText("监听(app)");
                        }
                        break;
                    // Other types leave the name text as it was, though onWebServiceReceive
                    // already filters them out.
                    default:
                        break;
                }

                // A non-empty Car replaces the command label. For example, Car "A1", CarOwner "",
                // CarModel "X" and SN "123" give "A1[X,123]", because an empty owner or model is
                // left out together with its comma.
                if (list.get(position).getString("Car") != null && list.get(position).getString("Car").length() > 0) {
                    textView_name
                            .setText(list.get(position).getString("Car").trim()
                                    + "["
                                    + (list.get(position).getString("CarOwner").length() > 0 ? list.get(position)
                                    .getString("CarOwner").trim() + "," : "")
                                    + (list.get(position).getString("CarModel").length() > 0 ? list.get(position)
                                    .getString("CarModel").trim() + "," : "") + list.get(position).getString("SN").trim()
                                    + "]");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return layout;
        }
    }

    /**
     * When an activity started for a result from here returns 1001, the code is passed on to this
     * screen's caller and this screen closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }
}
