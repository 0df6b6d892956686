/*
 * Shows five device counts for the logged-in account and keeps them fresh while the tab is
 * visible. onResume asks at once and queues MSG_GET_DATA; each handled message asks again and
 * queues the next. onPause removes the queued message, so the chain runs only between resume and
 * pause. Replies come to onWebServiceReceive through the single WebService made in initViews,
 * whose listener is removed along with the view.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "数据" tab: the account's device figures from GetTongjiInfo, as the older Main's statistics
 * panel shows them. They are loaded on every resume and then every GET_DATA_INTERVAL.
 */
public class FragmentData extends BaseFragment implements WebService.WebServiceListener
{
    private final static int MSG_GET_DATA = 1;
    /**
     * In milliseconds: one request every 15 seconds while the tab is resumed.
     */
    private final static int GET_DATA_INTERVAL = 15 * 1000;

    private WebService ws;
    private TextView mTvOnline, mTvOffline, mTvAlarm, mTvAll, mTvPowerOff;

    @Override
    protected void initViews()
    {
        setContentView(R.layout.fragment_data);
        ((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile)).setText(R.string.data_title);
        mTvOnline = (TextView) findViewById(R.id.textView_Online);
        mTvOffline = (TextView) findViewById(R.id.textView_Offline);
        mTvAlarm = (TextView) findViewById(R.id.textView_Alarm);
        mTvAll = (TextView) findViewById(R.id.textView_All);
        mTvPowerOff = (TextView) findViewById(R.id.tv_poweroff);
        // One WebService serves every request this fragment makes.
        ws = new WebService(mContext, 2, false, "GetTongjiInfo");
        ws.addWebServiceListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads at once on each resume; the queued message then repeats the load every interval.
        GetTongjiData();
        mHandler.sendEmptyMessageDelayed(MSG_GET_DATA, GET_DATA_INTERVAL);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Without this the message chain would keep polling after the tab is left.
        mHandler.removeMessages(MSG_GET_DATA);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (ws != null)
        {
            ws.removeWebServiceListener(this);
        }
    }

    @Override
    public void handMessage(Message msg)
    {
        if (msg.what == MSG_GET_DATA)
        {
            GetTongjiData();
            mHandler.sendEmptyMessageDelayed(MSG_GET_DATA, GET_DATA_INTERVAL);
        }
    }

    private void GetTongjiData()
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", AppData.GetInstance(mContext).getUserId());
        params.put("loginId", AppData.GetInstance(mContext).getLoginId());
        ws.SyncGet(params);
    }

    @Override
    public void onWebServiceReceive(String action, int what, String resultStr)
    {
        // A reply that arrives after the fragment has been detached is ignored.
        if (!isAdded())
        {
            return;
        }
        if (TextUtils.isEmpty(resultStr))
        {
            Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            JSONObject json = new JSONObject(resultStr);
            // Result 1 carries the figures, 1001 means the login is no longer valid, and any other
            // value comes with a Message to show. A missing Result lands in the catch and changes
            // nothing.
            int ok = json.getInt("Result");
            if (ok == 1)
            {
                // Read before any setText, so a missing figure leaves all of them unchanged.
                String all = json.getString("All");
                String online = json.getString("OnLine");
                String offline = json.getString("OffLine");
                String alarms = json.getString("Alarms");
                String powerAlarms = json.getString("PowerAlarms");
                mTvOnline.setText("在线[" + online + "]");
                mTvOffline.setText("离线[" + offline + "]");
                mTvAlarm.setText("报警[" + alarms + "]");
                mTvAll.setText("所有[" + all + "]");
                mTvPowerOff.setText("断电报警[" + powerAlarms + "]");
            } else if (ok == 1001)
            {
                Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
                // Only MainActivity can restart the login; under another activity only the toast
                // is shown.
                if (getActivity() instanceof MainActivity)
                {
                    ((MainActivity) getActivity()).startLogin();
                }
            } else
            {
                Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e)
        {
            // Malformed JSON or a missing field is only logged, and the figures stay as they were.
            e.printStackTrace();
        }
    }
}
