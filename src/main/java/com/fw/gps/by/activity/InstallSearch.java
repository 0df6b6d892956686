/*
 * Searches install records on the server and lists them. The search and refresh buttons both
 * require at least two characters before GetList sends an "InstallSearch" request with the user
 * id, login id and search text. onWebServiceReceive parses the JSON reply: Result 1 replaces the
 * rows and refreshes the adapter, 1001 shows the server message and finishes with result 1001, and
 * any other value just shows the message. Each row shows brand and model, a times count, and the
 * non-empty install fields joined into one line.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallSearch extends Activity implements WebService.WebServiceListener
{

	MyApplication app;
	private ListView listView;	
	private Button button_search;
	private EditText editText_Search;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.installsearch);
		
		app = (MyApplication) getApplication();
		
		editText_Search = (EditText) findViewById(R.id.editText_Search);
		button_search = (Button) findViewById(R.id.button_search);
		button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(editText_Search.getText().toString().length()<2)
				{
					Toast.makeText(InstallSearch.this, "请至少输入两个字符进行搜索", 3000).show();
					return;
				}
				GetList();
			}
		});
		
		// Prefills the box from the "Search" extra; no search is sent until a button is pressed.
		editText_Search.setText(this.getIntent().getStringExtra("Search"));
		
		this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		

		this.findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(editText_Search.getText().toString().length()<2)
				{
					Toast.makeText(InstallSearch.this, "请至少输入两个字符进行搜索", 3000).show();
					return;
				}
				GetList();
			}
		});
		
       // Assigns the static list, so every instance of this activity shares the same rows.
       list = new LinkedList<JSONObject>();
		
       listView = (ListView) findViewById(R.id.listView);          
       myListAdapter = new MyListAdapter(this);
      
       listView.setAdapter(myListAdapter);        
       listView.setCacheColorHint(Color.TRANSPARENT);
       listView.setTextFilterEnabled(true);
       // The second call overrides the transparent hint set above, so WHITE is the value in
       // effect.
       listView.setCacheColorHint(Color.WHITE);
	}

    @Override
    protected void onPause() {    	
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    }

    private void GetList()
	{
	    // Listener is attached before SyncGet so the reply reaches onWebServiceReceive; the flag 0
	    // and method name are passed to the WebService constructor.
	    WebService service = new WebService(this, 0, true, "InstallSearch");    
    	HashMap<String, Object> map = new HashMap<String, Object>(); 		
    	map.put("userId", AppData.GetInstance(this).getUserId());
    	map.put("loginId", AppData.GetInstance(this).getLoginId());
    	map.put("search", editText_Search.getText().toString());       
    	service.addWebServiceListener(this);
    	service.SyncGet(map);    	
	}

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes result 1001 from a child activity up to this activity's caller and closes, the
		// same as a 1001 reply from the server.
		if(resultCode==1001)
		{
			this.setResult(1001);
			this.finish();
		}	
    }

	@Override
	public void onWebServiceReceive(String methodName, int flag, String data) {
		try
		{
			JSONObject jsonobject = new JSONObject(data);
			int result = jsonobject.getInt("Result");
			if(result==1)
			{
				JSONArray jsonArray = jsonobject.getJSONArray("List");
				// Rows are cleared only on a successful reply, so a failure or parse error leaves
				// the previous results on screen.
				list.clear();
				for(int i=0;i<jsonArray.length();i++)
				{
					JSONObject obj = jsonArray.getJSONObject(i);
					list.add(obj);
				}
									
				myListAdapter.notifyDataSetChanged();
				
				if(jsonArray.length()==0)
				{
					Toast.makeText(this, "未搜索到任何安装记录", 3000).show();
				}					
			}
			else if(result == 1001)
			{ 
				Toast.makeText(this, jsonobject.getString("Message"), 3000).show();
				 this.setResult(1001);
				 this.finish();
			}
			else
			{ 
				Toast.makeText(this, jsonobject.getString("Message"), 3000).show();
			}
		}
		catch (JSONException e)
		{
			// A malformed reply is only logged; no toast is shown and the list is unchanged.
			e.printStackTrace();
		}

	}
	
	private class MyListAdapter extends BaseAdapter
	{

		private Context mContext;

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout view = null;

			if (convertView == null)
			{
				view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.installsearch_item, parent, false);
			}
			else
			{
				view = (RelativeLayout) convertView;
			}
			
			TextView textView_model = (TextView)view.findViewById(R.id.installsearch_item_textView_model);
			TextView textView_times = (TextView)view.findViewById(R.id.installsearch_item_textView_times);
			TextView textView_content = (TextView)view.findViewById(R.id.installsearch_item_textView_content);
			// Recycled rows are blanked first, because getString throws on a missing key and would
			// otherwise leave an earlier row's text in the fields not yet set.
			textView_model.setText("");
			textView_times.setText("");
			textView_content.setText("");
			
			try {
				textView_model.setText(list.get(position).getString("Brand")+list.get(position).getString("Model"));
				textView_times.setText(list.get(position).getString("Times")+"次");	
				String content = "";
				// The two-space separator is added only when content already has text, so the line
				// never starts with spaces. Example: only the ACC and place fields filled gives
				// the ACC part, two spaces, then the place part.
				if(list.get(position).getString("InstallAcc").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="ACC线:"+list.get(position).getString("InstallAcc");
				}
				if(list.get(position).getString("InstallPump").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="油泵线:"+list.get(position).getString("InstallPump");
				}
				if(list.get(position).getString("InstallAnode").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="电源正极:"+list.get(position).getString("InstallAnode");
				}
				if(list.get(position).getString("InstallCathode").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="电源负极:"+list.get(position).getString("InstallCathode");
				}
				if(list.get(position).getString("InstallPlace").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="安装位置:"+list.get(position).getString("InstallPlace");
				}
				if(list.get(position).getString("InstallPlaceMark").length()>0)
				{
					if(content.length()>0) content+="  ";
					content+="安装备注:"+list.get(position).getString("InstallPlaceMark");
				}
				textView_content.setText(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	static List<JSONObject> list;
	private MyListAdapter myListAdapter;
}
