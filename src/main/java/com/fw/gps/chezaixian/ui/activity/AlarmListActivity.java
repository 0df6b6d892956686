/*
 * Shows a paged list of alarm records fetched from the "GetAlarmList" web service, with
 * pull-to-refresh, pull-to-load-more and a filter screen. BaseActivity.onCreate calls initViews,
 * which builds the title bar and list and then calls loadData; loadData sends the current filter
 * fields and page index. Replies arrive in onWebServiceReceive, which appends rows to the shared
 * list, recomputes pageCount and turns load-more on or off. Refresh and an applied filter both
 * clear the list and restart at page 1, while onLoadMore moves to the next page only when no
 * request is pending. A 1001 result, whether from the server or from a child screen, finishes this
 * screen with 1001 as well.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.vise.xsnow.utils.TimeUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends BaseActivity implements WebService.WebServiceListener, View.OnClickListener, XListView.IXListViewListener {

    private XListView listView;
    /**
     * Rows exactly as the server returned them, appended page after page; the adapter and the item
     * click handler both index into it by list position.
     */
    private List<JSONObject> list;
    /**
     * Total pages, derived from the server's Total. It stays 0 until the first successful reply,
     * so onLoadMore cannot advance before then.
     */
    private int pageCount = 0;
    private int pageSize = 20;
    /**
     * One-based page number sent as "pageindex".
     */
    private int pageIndex = 1;
    private MyListAdapter myListAdapter;

    private int selectItem = -1;
    private int lastVisibleIndex;
    /**
     * Set when a request is sent and cleared when a non-empty reply arrives; onLoadMore checks it
     * so only one page request runs at a time.
     */
    private boolean load = false;

    /**
     * Filter values returned by AlarmFilterActivity; they are null until a filter is applied and
     * are sent to the server unchanged.
     */
    private String search;
    private String alarmType;
    private String status;
    private String start;
    private String end;

    /**
     * Only delegates: the base onCreate runs initViews, which does all setup and the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.alarm_list_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(AlarmListActivity.this);
        findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right).setOnClickListener(AlarmListActivity.this);
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)).setText(R.string.alarm_filter_title);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_alarm_list);
        initTitle();
        list = new LinkedList<>();
        listView = (XListView) findViewById(R.id.listView);
        // Load-more stays off until a reply shows that there are more pages.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        myListAdapter = new MyListAdapter(mContext);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                try {
                    // A non-numeric or missing DeviceId is only logged, so DeviceActivity still
                    // opens, just without that extra.
                    i.putExtra("DeviceId", Integer.parseInt(list.get(position).getString("DeviceId")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObject = list.get(position);
                i.putExtra("navi_title", getNaviTitle(jsonObject));
                i.setClass(mContext, DeviceActivity.class);
                // Request code 0; onActivityResult reacts here only when the result code is 1001.
                startActivityForResult(i, 0);
            }
        });
        loadData();
    }

    /**
     * Uses Car when it is non-empty and falls back to SN otherwise. If a key is missing, the
     * JSONException leaves the default label in place.
     */
    private String getNaviTitle(JSONObject jsonObject) {
        String naviTitle = "目标车辆";
        try {
            if (jsonObject.getString("Car").length() > 0) {
                naviTitle = jsonObject.getString("Car");
            } else {
                naviTitle = jsonObject.getString("SN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return naviTitle;
    }

    /**
     * Does not clear the list; onRefresh and the filter result do that first, so a load-more call
     * simply appends the next page.
     */
    private void loadData() {
        // Ends any running header or footer animation before the new request, and stamps the
        // header with the current time.
        listView.stopRefresh();
        listView.stopLoadMore();
        String time = TimeUtils.longToStr(System.currentTimeMillis(), "MM-dd HH:mm");
        listView.setRefreshTime(time);


        load = true;
        // This activity registers as the listener, so the reply is handled by onWebServiceReceive.
        WebService mWebService = new WebService(mContext, 0, true, "GetAlarmList");
        HashMap<String, Object> parmes = new HashMap<>();
        parmes.put("userId", AppData.GetInstance(mContext).getUserId());
        parmes.put("loginId", AppData.GetInstance(mContext).getLoginId());
        parmes.put("search", search);
        parmes.put("alarmType", alarmType);
        parmes.put("status", status);
        parmes.put("start", start);
        parmes.put("search", search);
        parmes.put("end", end);
        parmes.put("pageindex", pageIndex);
        parmes.put("pagesize", pageSize);
        mWebService.addWebServiceListener(this);
        mWebService.SyncGet(parmes);
    }

    @Override
    public void onWebServiceReceive(String name, int code, String value) {
        // An empty reply only shows a toast and leaves the list unchanged.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        load = false;
        if (code == 0) {
            try {
                JSONObject jsonOBJ = new JSONObject(value);
                int result = jsonOBJ.getInt("Result");
                if (result == 1) {
                    JSONArray jsonArray = jsonOBJ.getJSONArray("List");
                    // Ceiling division: for a Total of 45 with pageSize 20, (45 + 19) / 20 = 3
                    // pages. A Total of 0 gives 0 pages.
                    pageCount = (jsonOBJ.getInt("Total") + (pageSize - 1)) / pageSize;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getJSONObject(i));
                    }
                    myListAdapter.notifyDataSetChanged();
                    // On page 3 of 3, for example, 3 >= 3 hides the load-more footer.
                    if (pageIndex >= pageCount) {
                        // 加载全部
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                } else if (result == 1001) {
                    Toast.makeText(mContext, jsonOBJ.getString("Message"), Toast.LENGTH_SHORT).show();
                    setResult(1001);
                    finish();
                } else {
                    Toast.makeText(mContext, jsonOBJ.getString("Message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            list.remove(selectItem);
            selectItem = -1;
            myListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the outer activity's list directly, so notifyDataSetChanged must follow every change
     * to it.
     */
    private class MyListAdapter extends BaseAdapter {

        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row, so callers fetch the JSON through
            // list.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout mView;
            // Inflates a row only when there is no recycled view, and rebinds every field either
            // way.
            if (convertView == null) {
                mView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_alarm_item, parent, false);
            } else {
                mView = (RelativeLayout) convertView;
            }
            TextView textView_name = (TextView) mView.findViewById(R.id.textView_name);
            TextView textView_group = (TextView) mView.findViewById(R.id.textView_group);
            TextView textView_alarmType = (TextView) mView.findViewById(R.id.textView_alarmType);
            TextView textView_status = (TextView) mView.findViewById(R.id.textView_status);
            TextView textView_start = (TextView) mView.findViewById(R.id.textView_start);
            TextView textView_end = (TextView) mView.findViewById(R.id.textView_end);
            // A missing key throws at the first absent field, and the remaining text views are not
            // set for that row.
            try {
                // The name starts as SN and becomes "Car[Owner,Model,SN]" when Car is non-empty,
                // with empty owner or model parts left out. For example, Car "A1", empty owner,
                // model "X" and SN "123" give "A1[X,123]".
                textView_name.setText(list.get(position).getString("SN").trim());
                if (list.get(position).getString("Car") != null && list.get(position).getString("Car").length() > 0) {
                    textView_name.setText(list.get(position).getString("Car").trim()
                            + "["
                            + (list.get(position).getString("CarOwner").length() > 0 ? list.get(position).getString("CarOwner").trim() + "," : "")
                            + (list.get(position).getString("CarModel").length() > 0 ? list.get(position).getString("CarModel").trim() + "," : "")
                            + list.get(position).getString("SN").trim()
                            + "]");
                }
                textView_group.setText(list.get(position).getString("Group").trim());
                textView_alarmType.setText(list.get(position).getString("AlarmType").trim());
                textView_status.setText(list.get(position).getString("StatusStr").trim());
                // The status text is compared with the pending label: a match is coloured red,
                // anything else dark.
                if (textView_status.getText().equals("待处理")) {
                    textView_status.setTextColor(mContext.getResources().getColor(R.color.color_red_f26c6c));
                } else {
                    textView_status.setTextColor(mContext.getResources().getColor(R.color.color_black_262626));
                }
                textView_start.setText("开始:" + list.get(position).getString("STime").trim());
                // An empty ETime means the alarm has not recovered, so a fixed label replaces the
                // recovery time.
                if (list.get(position).getString("ETime").length() == 0) {
                    textView_end.setText("未恢复");
                } else {
                    textView_end.setText("恢复:" + list.get(position).getString("ETime").trim());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mView;
        }

    }

    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * The back arrow closes the screen; the right-hand text opens the filter screen with request
     * code 2001.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
            case R.id.tv_right: {
                startActivityForResult(new Intent(this, AlarmFilterActivity.class), 2001);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is no return here, so the 2001 check below still runs, although the screen is
        // already finishing.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
        // Both the request code and the result code must be 2001. Every filter field is
        // overwritten, and an extra that is absent becomes null, which clears that filter.
        if (requestCode == 2001 && resultCode == 2001) {
            search = data.getStringExtra("search");
            alarmType = data.getStringExtra("alarmType");
            status = data.getStringExtra("status");
            start = data.getStringExtra("start");
            end = data.getStringExtra("end");
            list.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * Pull-to-refresh discards all loaded rows and reloads from the first page with the same
     * filters.
     */
    @Override
    public void onRefresh() {
        list.clear();
        pageIndex = 1;
        loadData();
    }


    @Override
    public void onLoadMore() {
        // Advances the page only while pages remain and no request is pending; otherwise the pull
        // is ignored.
        if (pageIndex < pageCount && !load) {
            pageIndex++;
            loadData();
        }
        // Recomputes footer visibility after the possible increment, for example hiding it when
        // page 3 of 3 has just been requested.
        if (pageIndex >= pageCount) {
            // 加载全部
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
        }
    }

}
