/*
 * Shows a home dashboard of device counts (online, offline, alarm, all and power alarms) fetched
 * by the "GetTongjiInfo" web service call, plus four menu tiles that open other screens. initViews
 * builds the views and the WebService, registers this fragment as its listener and fetches once
 * right away. A weakly held handler then refetches every 15 seconds while the fragment is resumed.
 * Replies arrive in onWebServiceReceive, which fills the counters or, on result 1001, sends the
 * user to login. onPause and onDestroyView stop the polling, and onDestroyView also detaches the
 * listener.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.AlarmListActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceListActivity;
import com.fw.gps.chezaixian.ui.activity.DeviceSNActivity;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.chezaixian.ui.activity.ScanActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends BaseFragment implements View.OnClickListener, WebService.WebServiceListener
{
    /**
     * Message code for a refresh tick; handleMessage re-posts it after each fetch, so one pending
     * message keeps the polling chain alive.
     */
    private final static int MSG_GET_DATA = 1;
    /**
     * Delay between refreshes in milliseconds: 15 * 1000 = 15000, which is 15 seconds.
     */
    private final static int GET_DATA_INTERVAL = 15 * 1000;

    private Context mContext;
    WebService ws;
    private TextView mTvDeviceTypeOnline,mTvDeviceTypeOffline,mTvDeviceTypeAlarm,mTvDeviceTypeAll,mPowerOff;
    private MyHandler mHandler;

    /**
     * Because the class is static and holds the fragment only through a WeakReference, pending
     * delayed messages do not keep a discarded fragment reachable.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<FragmentHome> mView;
        private MyHandler(FragmentHome mWeakView)
        {
            mView = new WeakReference<FragmentHome>(mWeakView);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // If the fragment has been collected, the message is dropped and nothing is re-posted,
            // so the polling chain ends.
            FragmentHome view = mView.get();

            if (view != null)
            {
                if (msg.what == MSG_GET_DATA)
                {
                    view.GetTongjiData();
                    // Each tick schedules the next one, so normally at most one refresh is
                    // pending; removing MSG_GET_DATA breaks the chain.
                    sendEmptyMessageDelayed(MSG_GET_DATA, GET_DATA_INTERVAL);
                }
            }
        }
    }

    @Override
    protected void initViews()
    {
        setContentView(R.layout.fragment_home);
        mContext = getActivity();
        // The handler must exist before onResume posts to it.
        mHandler = new MyHandler(this);
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(AppData.GetInstance(getContext()).getTitle());
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.GONE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setOnClickListener(this);
        mTvDeviceTypeOnline = (TextView)findViewById(R.id.tv_home_device_type_online);
        mTvDeviceTypeOffline= (TextView)findViewById(R.id.tv_home_device_type_offline);
        mTvDeviceTypeAlarm = (TextView)findViewById(R.id.tv_home_device_type_alarm);
        mTvDeviceTypeAll = (TextView)findViewById(R.id.tv_home_device_type_all);
        mPowerOff = (TextView)findViewById(R.id.tv_poweroff);

        findViewById(R.id.ll_home_top_menu_device).setOnClickListener(this);
        findViewById(R.id.ll_home_top_menu_scan).setOnClickListener(this);
        findViewById(R.id.ll_home_top_menu_install).setOnClickListener(this);
        findViewById(R.id.ll_home_top_menu_alarm).setOnClickListener(this);
        // The request code 2 given here is the what value that onWebServiceReceive switches on, so
        // both must change together.
        ws = new WebService(mContext,2,false,"GetTongjiInfo");
        ws.addWebServiceListener(this);

        // The first fetch happens immediately; onResume only schedules later ones, each a full
        // interval away.
        GetTongjiData();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_home_top_menu_device:
            {
                Intent i = new Intent();
                i.setClass(mContext,DeviceListActivity.class);
                startActivityForResult(i, 0);
            }break;

            case R.id.ll_home_top_menu_scan:
            {
                Intent i = new Intent();
                i.setClass(mContext,ScanActivity.class);
                startActivityForResult(i,0);
            }break;
            case R.id.ll_home_top_menu_install:
            {
                Intent i = new Intent();
                i.setClass(mContext,DeviceSNActivity.class);
                startActivityForResult(i,0);
            }break;
            case R.id.ll_home_top_menu_alarm:
            {
                Intent i = new Intent();
                i.setClass(mContext,AlarmListActivity.class);
                startActivityForResult(i,0);
            }break;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // After a pause, the next refresh comes 15 seconds after resuming, not at once.
        mHandler.sendEmptyMessageDelayed(MSG_GET_DATA, GET_DATA_INTERVAL);
    }

    /**
     * stop the periodic refresh
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Without this, the re-posting in handleMessage would keep calling the web service while
        // the page is not visible.
        mHandler.removeMessages(MSG_GET_DATA);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (ws != null)
        {
            // Detaching the listener keeps replies that arrive after the view is gone from
            // reaching this fragment.
            ws.removeWebServiceListener(this);

        }
        if(mHandler!=null){
            // Passing null clears every pending message and callback on this handler, not just
            // refresh ticks.
            mHandler.removeCallbacksAndMessages(null);

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onWebServiceReceive(String action, int what, String resultStr)
    {
        // A reply can arrive after the fragment has left its activity, so return before touching
        // views or the context.
        if(!isAdded()) {
            return;
        }
        if (TextUtils.isEmpty(resultStr))
        {
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
        } else{
            // Only what 2, the code given to ws in initViews, is handled; other codes are ignored.
            switch (what)
            {
                case 2:
                {
                    try
                    {
                        int ok=0;
                        JSONObject json = new JSONObject(resultStr);
                        // getInt throws JSONException when a key is absent, so a reply missing any
                        // expected field lands in the catch below and leaves the counters
                        // unchanged.
                        ok = json.getInt("Result");
                        if(ok==1){
                            int all = json.getInt("All");
                            int online= json.getInt("OnLine");
                            int offline=json.getInt("OffLine");
                            int alarms= json.getInt("Alarms");
                            int powerAlarms= json.getInt("PowerAlarms");
                            // Appending "" turns each count into a String; passing the int itself
                            // to setText would make it be read as a string resource ID.
                            mTvDeviceTypeOnline.setText(online+"");
                            mTvDeviceTypeOffline.setText(offline+"");
                            mTvDeviceTypeAlarm.setText(alarms+"");
                            mTvDeviceTypeAll.setText(all+"");
                            // The power alarm count is wrapped in brackets, so 3 is shown as
                            // "(3)".
                            mPowerOff.setText("("+powerAlarms+")");
                        }else if (ok == 1001)
                        {
                            // Result 1001 shows the server message and then asks the host to open
                            // login; the cast requires the host to be MainActivity.
                            String msgStr = json.getString("Message");
                            Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
                            if (getActivity() != null)
                            {
                                if (getActivity()!=null)
                                {
                                    ((MainActivity)getActivity()).startLogin();
                                }
                            }
                        } else{
                            String msgStr = json.getString("Message");
                            Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e)
                    {
                        // Malformed JSON and missing fields are only logged; nothing is shown to
                        // the user.
                        e.printStackTrace();
                    }
                }
                break;

            }

        }

    }

    @Override
    public void handMessage(Message msg)
    {

    }

    /**
     * Sends the current user and login IDs from AppData; the reply is handled in
     * onWebServiceReceive under what 2.
     */
    private void GetTongjiData()
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", AppData.GetInstance(mContext).getUserId());
        params.put("loginId", AppData.GetInstance(mContext).getLoginId());
        ws.SyncGet(params);
    }


}
