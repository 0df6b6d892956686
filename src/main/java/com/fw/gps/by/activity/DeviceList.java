/*
 * Shows the user's groups and devices as a tree flattened into one ListView, loaded from the
 * "GetALlDeviceListByGroupId" web service, and lets the user expand or collapse groups, tick up to
 * ten devices, search, and open a device's detail screen. The static `list` holds the visible rows
 * in display order. `app.listGroup` and `app.listDevice` hold every known group and device node,
 * keyed by GroupId and DeviceId. A caller of GetList first sets `pGroupIndex`, and
 * onWebServiceReceive then inserts each new row just after that cursor, moving it forward. The
 * ticked devices are kept as a comma-separated DeviceId string that is written back to AppData.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.model.TreeNode;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceListener so that replies to requests started in GetList arrive in
 * onWebServiceReceive.
 */
public class DeviceList extends  Activity implements WebService.WebServiceListener
{
	private ListView listView;
	/**
	 * Visible rows in order, static so a later instance of this activity starts from the rows
	 * already built; rows with a non-null ChildList are treated as groups, all others as devices.
	 */
	static List<TreeNode> list;
	private MyListAdapter myListAdapter;
	
	/**
	 * Comma-separated DeviceIds of ticked devices, such as "5,9,12"; it is empty when none are
	 * ticked.
	 */
	private String selectedDevice;
	/**
	 * Insertion cursor into `list`: each row inserted from a reply goes at pGroupIndex + 1, and
	 * the cursor then moves onto it.
	 */
	private int pGroupIndex ;   //  父级分组的索引
	MyApplication app;
	
	 private EditText editText_Search;
	    private Button button_search;
	    /**
	     * Set to true before every GetList; onWebServiceReceive clears it at the first new child
	     * group of a reply so that only that branch and root groups seen before it get rows.
	     */
	    boolean FirstSbow = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FirstSbow  = true;
		super.onCreate(savedInstanceState);		
	  	// Android requires window features to be requested before setContentView adds the content.
	  	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		app = MyApplication.getInstance();		
		  editText_Search = (EditText) this.findViewById(R.id.editText_Search);
	        button_search = (Button) this.findViewById(R.id.button_search);
	        
	        button_search.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                // The search screen opens only for two or more characters, with request code
	                // 0, so its result code reaches onActivityResult.
	                if(editText_Search.getText().toString().length()>=2){
	                    Intent intent = new Intent();
	                    intent.putExtra("Search", editText_Search.getText().toString());
	                    intent.setClass(DeviceList.this,DeviceSearch.class);
	                    startActivityForResult(intent, 0);
	                    editText_Search.setText("");
	                }else if(editText_Search.getText().toString().length()<2){	                  	               	              
	                    Toast.makeText(DeviceList.this, "请至少输入两个字符进行搜索", 3000).show();
	                    return;
	                }
	            }
	        });
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {       			
			@Override
			public void onClick(View arg0) {
		 			finish();
		 }
	});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// An empty groupId makes GetList drop all rows and both maps and reload the whole
				// tree.
				FirstSbow  = true;
				GetList("");		
				
			}
		});
        // Reuses the rows kept from a previous instance; the adapter below reads this same list.
        if(list==null){
			list = new LinkedList<TreeNode>();
			}
        listView = (ListView)findViewById(R.id.listView);   
        myListAdapter =  new MyListAdapter(this);
        // Read before the click handlers run, because ticking edits this string in place.
        selectedDevice=AppData.GetInstance(this).getSelectedDevice();
		listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT); 
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {   
				// A row with a ChildList is a group and toggles expand or collapse; any other row
				// is a device and toggles its tick.
				if (list.get(position).ChildList != null)
				{		
	 
					List<TreeNode> ListNode = list.get(position).ChildList ;
				      if(ListNode != null){
				         //点击了文件夹，则要看这个文件夹的状态：是展开还是折叠       	           	                
				    if(list.get(position).IsExpand){ //表示是展开状态, 点击后更改状态为折叠
				                list.get(position).IsExpand = false;
				        // 再把这个文件夹里面的树形结构收起来
				                while(true){
				            // True only when a row exists at position + 1, so the loop ends at the
				            // list's end.
				            if(list.size()>=position+2){
				            	 if(list.get(position + 1).Level <= list.get(position).Level){
				                    break;
				                   }  
					                else{
					                	// A nested group removed while open is marked collapsed,
					                	// so it is drawn folded when it is shown again.
					                	list.get(position + 1).IsExpand = false;
					                    list.remove(position + 1); //移除子项
					                     continue;
					                }			                    
				               
				            }else{
				                break;
				            }        			            
				        }
					                myListAdapter.notifyDataSetChanged(); // 使ListView 更新显示
				            } else{          // 第2种情况：点击了折叠的文件夹，则把它的内容添加到这个文件夹的下方。
				                // Expanding first runs the same removal loop to drop any
				                // descendants still shown, then puts the cursor on the group so
				                // that new rows land directly under it.
				                try {
					                while(true){
					                    if(list.size()>=position+2){
					                       if(list.get(position + 1).Level <= list.get(position).Level){
					                            break;//跳出循环
					                        }  
					                        else{
					                          	list.get(position + 1).IsExpand = false;
					                            list.remove(position + 1); //移除子项
					                             continue;
					                        }		    
					                    }else{
					                        break;
					                    }        			            
					                }
					                // 更新当前项文件夹的索引
					                pGroupIndex = position;
					                // 当前项改为展开状态
					                list.get(position).IsExpand = true;
					                // 把这个组里的子项添加到它的下方
					                FirstSbow = true;
					                // Requests this group's contents by its GroupId; rows from the
					                // reply are inserted from pGroupIndex + 1.
					                GetList(list.get(position).Item.getString("GroupId")); // 获取二级节点
						                      // Then copies each node of the group's ChildList in
						                      // after the cursor, in order. Example: a group at 2
						                      // with three children fills positions 3, 4 and 5.
						                      int index = 0;
					
					                while(index < list.get(position).ChildList.size()){
					                pGroupIndex++;
					                // 在原列表中插入当前项（文件夹）下面的所有子项
					                list.add(pGroupIndex, list.get(position).ChildList.get(index));
					                index++;
					                }
					                myListAdapter.notifyDataSetChanged(); // 使ListView 更新显示
				                } catch (JSONException e) {
				                e.printStackTrace();
				                }
		            }
				}
				}else{ // 表示点击的是设备，则切换它的选中状态
						try {
							// Selected is 0 for unticked, 2 for a ticked device and 1 for a group
							// with some ticked content; a device at 2 is unticked here.
							if(list.get(position).Selected == 2)
							{
								list.get(position).Selected = 0;						
								// Rebuilds the string without this DeviceId, so "5,9,12" becomes
								// "5,12" when device 9 is unticked; each entry must parse as an
								// int.
								String[] s = selectedDevice.split(",");
								selectedDevice="";
								int deviceId = list.get(position).Item.getInt("DeviceId");
								for(int i=0;i<s.length;i++)
								{
									if(Integer.parseInt(s[i])!=deviceId)
									{
										if(selectedDevice.length()==0)
											selectedDevice=s[i];
										else
											selectedDevice+=","+s[i];
									}
								}
								// Walks up through ParentId keys in app.listGroup until a ParentId
								// is not a key, marking each ancestor 1 if any of its children is
								// still above 0 and 0 otherwise.
								TreeNode rootNode = null;
					            rootNode = app.listGroup.get(list.get(position).Item.getString("ParentId"));
					            while(rootNode!=null){
				                    rootNode.Selected = 0;
				                    for(int j=0;j<rootNode.ChildList.size();j++){
				                    	if(rootNode.ChildList.get(j).Selected>0){
				                        	rootNode.Selected=1;
				                        	break;
				                    	}
				                    }
				                    rootNode = app.listGroup.get(rootNode.Item.getString("ParentId"));
				                }
							}
							else if(list.get(position).Selected == 0)
							{
								String[] ss = selectedDevice.split(",");
								// Ten ids in the string give eleven or more parts only after
								// another tick, so a split length above 9 means ten are already
								// chosen. An empty string splits into one part, so the first tick
								// passes.
								if(ss.length>9)
								{
									  Toast.makeText(DeviceList.this,  "最多可同时选择10台设备进行监控", 3000).show();
									 return ;
								}		
								list.get(position).Selected = 2;
								if(selectedDevice.length()==0)
									selectedDevice=list.get(position).Item.getString("DeviceId");
								else
									selectedDevice+=","+list.get(position).Item.getString("DeviceId");
								
								
								// Ticking a device marks every ancestor group found through
								// ParentId as partly selected.
								TreeNode rootNode = null;
					            rootNode = app.listGroup.get(list.get(position).Item.getString("ParentId"));
					            while(rootNode!=null){
				                    rootNode.Selected = 1;					                  
				                    rootNode = app.listGroup.get(rootNode.Item.getString("ParentId"));
				                }
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Written back after either branch, and the list is redrawn with the new
						// icons.
						AppData.GetInstance(DeviceList.this).setSelectedDevice(selectedDevice);
						myListAdapter.notifyDataSetChanged(); // 使ListView 更新显示
				}
			}
		});
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				// A long press on a group offers a single action that reloads that group; a long
				// press on a device opens its detail screen.
				if(list.get(position).ChildList != null){
				
					final String[] items = { "刷新本分组" };
					new AlertDialog.Builder(DeviceList.this)
					.setTitle("请选择")
					.setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (which == 0) {
										 // Moves the cursor past the group's visible descendants,
										 // so rows from the reply follow them. Example: a group at
										 // 2 with Level-deeper rows at 3 and 4 leaves the cursor
										 // at 4.
										 pGroupIndex = position;
 								         list.get(position).IsExpand = true;
									        // 把这个组里的子项添加到它的下方
									        while(true){
									            if(list.size()>=pGroupIndex+2){
									                if(list.get(pGroupIndex + 1).Level > list.get(pGroupIndex).Level){
									                    pGroupIndex++;
									                }  else{
									                    break;
									                }								         
									            }else{
									                break;
									            }
									        } 
									        try {
									        	FirstSbow = true;
												GetList(list.get(position).Item.getString("GroupId"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
									    
									}
								}
					}).setNegativeButton("取消", null).create().show();			
					
				}else{
					Intent it=new Intent();
	                 try {
						// The DeviceId text must parse as an int; if it does not, or the key is
						// missing, the extra is not set and Device still starts.
						it.putExtra("DeviceId", Integer.parseInt(list.get(position).Item.getString("DeviceId")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	                 it.setClass(DeviceList .this, Device.class);
	                 startActivityForResult(it, 0);
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}		
         });
				
		 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();     	
		// A full load runs when the maps do not exist yet or are empty. Otherwise it runs only if
		// the selection stored in AppData differs from this activity's copy, which is then
		// refreshed.
		if(app.listGroup==null)
		{	
			//获取分组和所有设备
			app.listGroup=new HashMap<String,com.fw.gps.model.TreeNode>();
			app.listDevice=new HashMap<String,com.fw.gps.model.TreeNode>();
			FirstSbow = true;
	        GetList("");
		}
		else
		{
			if(app.listGroup.size()==0)
			{
				FirstSbow = true;
		        GetList("");
			}
			else
			{
				if(!selectedDevice.equals(AppData.GetInstance(this).getSelectedDevice()))
				{
					selectedDevice=AppData.GetInstance(this).getSelectedDevice();
					FirstSbow = true;
					GetList("");
				}
			}
		}
	}
	/**
	 * Current local time in the same "yyyy-MM-dd HH:mm:ss" form that compare_date parses.
	 */
	public static String getCurrentTime() {
 	    Date now = new Date();
 	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 	    return dateFormat.format(now);
 	}
    /**
     * Returns 1, -1 or 0 as DATE1 is later than, earlier than or equal to DATE2. A string that
     * fails to parse also gives 0, the same as equal.
     */
    public static int compare_date(String DATE1, String DATE2) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
            
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
             
                return -1;
            } else {
              
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }
		  /**
		   * endTime is read as "yyyy/MM/dd", which means midnight of that day, and startTime as
		   * "yyyy-MM-dd HH:mm:ss". A failed parse leaves that Calendar at the current time before
		   * compareTo gives -1, 0 or 1.
		   */
		  public static int CompareTime(String    startTime,String    endTime){   
		         SimpleDateFormat  sf=new SimpleDateFormat("yyyy/MM/dd");   
		         Calendar c1= Calendar.getInstance(); //开始时间    
		         Calendar c2 = Calendar.getInstance(); //结束时间   
		          //将获取的时间转成Calendar类型 
		         try{
		         c2.setTime(sf.parse(endTime));//结束时间   
		         SimpleDateFormat  sfn=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		         c1.setTime(sfn.parse(startTime)); //开始时间 
		         }catch(ParseException e){   
		                  e.printStackTrace();   
		         }   
		         
		         
		          //开始时间小于结束时间返回-1，反之返回1，相等返回0.   
		          return c1.compareTo(c2);   
	}
		
	
	private  void GetList(String groupId) {   
	// A null or empty groupId is a full reload: both maps, all rows and the cursor are reset
	// before the request. A non-empty id keeps them, using the cursor the caller set.
	if (null == groupId || groupId == "")
    {
		 app.listDevice.clear();
		 app.listGroup.clear();
		 list.clear();
        pGroupIndex = 0;
		myListAdapter.notifyDataSetChanged();
    }
        	
		WebService webService = new WebService(this, 0, true,"GetALlDeviceListByGroupId"); 
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The server receives the selection stored in AppData, so the Selected values it returns
		// reflect the ticks saved so far.
		params.put("userId", AppData.GetInstance(this).getUserId());
		params.put("loginId", AppData.GetInstance(this).getLoginId());
		params.put("groupId", groupId);	
		params.put("selectedDevice", AppData.GetInstance(this).getSelectedDevice());
		// The listener is registered before the call so that the reply reaches
		// onWebServiceReceive.
		webService.addWebServiceListener(this);	
		webService.SyncGet(params);
	}
	/**
	 * Converts dp to pixels with rounding. Example: density 2.0 and 10 dp give 20 + 0.5, which
	 * truncates to 20.
	 */
	static public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	@Override
	public void onWebServiceReceive(String webServiceName, int flag,
			String resultMessage) {
		try {
	 			String newGroupId = "";
				String firstParentId = "";			 
				// The reply has a Result code, a List of nodes when Result is 1, and otherwise a
				// Message; 1001 ends this screen with result 1001.
				JSONObject root = new JSONObject(resultMessage);
				int result = root.getInt("Result");
				if (result==1) {
					JSONArray listArray = root.getJSONArray("List");					
					for(int i=0;i< listArray.length();i++) {
						JSONObject object = listArray.getJSONObject(i);						
						// For a group already known, Item and Selected are refreshed. It gets a
						// row after the cursor only when its parent is expanded and it is not
						// already shown.
						if(object.getBoolean("IsParent")){
							if(app.listGroup.containsKey(object.getString("GroupId"))){
									app.listGroup.get(object.getString("GroupId")).Item = object;
									app.listGroup.get(object.getString("GroupId")).Selected = object.getInt("Selected");
							       																																	
									if(app.listGroup.containsKey(object.getString("ParentId"))){
										if(app.listGroup.get(object.getString("ParentId")).IsExpand){											
											 if(! list.contains( app.listGroup.get(object.getString("GroupId")))){
											        pGroupIndex = pGroupIndex + 1;										  
													list.add(pGroupIndex, app.listGroup.get(object.getString("GroupId")));											
												} 										 
										}
									}
							}else{                          
								// A new group node always gets an empty ChildList, which is what
								// marks its row as a group.
								TreeNode treeNode = new TreeNode();
		      				     treeNode.Item = object;
		                         //把新的Node添加到Map中，以便后面的Node往里添加
								 treeNode.Selected = object.getInt("Selected");
						         treeNode.ChildList = new  LinkedList<TreeNode>();
						         
								 // The first new group in the reply that has a known parent fixes
								 // firstParentId for the rest of the reply.
								 if(app.listGroup.containsKey(object.getString("ParentId"))){ 
									 // FirstSbow is true only until the first new child group of
									 // this response is seen. Its ParentId is stored in firstParentId, and
									 // only new groups under that same parent are inserted, so one
									 // response expands one branch.
									 if(FirstSbow){
							 			firstParentId=object.getString("ParentId").toString();
							 		    FirstSbow = false;
				
							 		} 
								// A new group whose parent is not firstParentId gets no row, no Level, no
								// entry in its parent's ChildList and no key in listGroup.
								if(firstParentId.equals(object.getString("ParentId").toString())){
								   // Its row goes after the cursor, one level deeper than its
								   // parent, and it is added to the parent's ChildList and to
								   // listGroup.
								   pGroupIndex = pGroupIndex + 1;		            
								   list.add(pGroupIndex, treeNode);
								   treeNode.Level = app.listGroup.get(object.getString("ParentId")).Level + 1;												
		                           app.listGroup.get(object.getString("ParentId")).ChildList.add(treeNode);							   								                      
		                           newGroupId=object.getString("GroupId").toString();
		                           app.listGroup.put(object.getString("GroupId"), treeNode);						                
								}
								}else{ 							    
								// A group whose parent is not in listGroup is a root at Level 0.
								// It is appended to the end and stored only while FirstSbow is
								// still true.
								treeNode.Level = 0;

		                        // getInt throws JSONException if ParentId is not numeric, which
		                        // ends processing of the rest of the reply.
		                        Integer  .valueOf(object.getInt("ParentId"));																	
								
								if(FirstSbow){										
									app.listGroup.put(object.getString("GroupId"), treeNode);							 
							         list.add(treeNode);	
								}								
						     }																				
							}
						}else{
 			                // Each device has an EndDate string that is either empty or in
 			                // "yyyy/MM/dd" form.
 			                String endDate= object.getString("EndDate");
									
		                if(endDate.length()>0){
		                    String userType = AppData.GetInstance(DeviceList.this).getIsSupervisor();                              
		                       // A device is current while the present time is before 23:59:59 on
		                       // its EndDate; the slashes are changed to dashes to match
		                       // compare_date's pattern.
		                       if(compare_date(getCurrentTime(), endDate.replaceAll("/", "-") + " 23:59:59")==-1){
									// A known device gets fresh data and is shown after the cursor
									// only if its parent group is expanded and it is not already
									// shown.
									if(app.listDevice.containsKey(object.getString("DeviceId"))){							 
										app.listDevice.get(object.getString("DeviceId")).Item = object;
										app.listDevice.get(object.getString("DeviceId")).Selected = object.getInt("Selected");
										// 判断该结点的父结点的Expand状态，如果为False 则不显示这个子结点
										 if(app.listGroup.containsKey(object.getString("ParentId"))){
											 if(app.listGroup.get(object.getString("ParentId")).IsExpand){
												 if(!list.contains(app.listDevice.get(object.getString("DeviceId")))){
												        pGroupIndex = pGroupIndex + 1;		            
														 list.add(pGroupIndex, app.listDevice.get(object.getString("DeviceId")));		
													}
								
											 }		 
											}
										}else{

											 // A new device always goes into listDevice. It gets a
											 // row, a Level and a place in its parent's ChildList
											 // only if the parent group is known.
											 TreeNode treeNode = new TreeNode();
							      		     treeNode.Item = object;
							                 treeNode.Selected = object.getInt("Selected");
							                 if(app.listGroup.containsKey(object.getString("ParentId"))){
							                   pGroupIndex = pGroupIndex + 1;		            
											   list.add(pGroupIndex, treeNode);		
											   treeNode.Level = app.listGroup.get(object.getString("ParentId")).Level + 1;
											   app.listGroup.get(object.getString("ParentId")).ChildList.add(treeNode);	
											 }
								             app.listDevice.put(object.getString("DeviceId"), treeNode);							 
								           }
									 
									}else{
			                            // An expired device is kept only when AppData's supervisor
			                            // flag is "1". Otherwise it is skipped and never added to
			                            // either map.
			                            if(userType.equals("1")){  
										    if(app.listDevice.containsKey(object.getString("DeviceId"))){							 
												app.listDevice.get(object.getString("DeviceId")).Item = object;
												app.listDevice.get(object.getString("DeviceId")).Selected = object.getInt("Selected");
												// 判断该结点的父结点的Expand状态，如果为False 则不显示这个子结点
												 if(app.listGroup.containsKey(object.getString("ParentId"))){
													 if(app.listGroup.get(object.getString("ParentId")).IsExpand){
														 if(!list.contains(app.listDevice.get(object.getString("DeviceId")))){
														        pGroupIndex = pGroupIndex + 1;		            
																 list.add(pGroupIndex, app.listDevice.get(object.getString("DeviceId")));		
															}
										
													 }
												 }
											 }else{
                                                 TreeNode treeNode = new TreeNode();
									      		 treeNode.Item = object;
									             treeNode.Selected = object.getInt("Selected");
									             if(app.listGroup.containsKey(object.getString("ParentId"))){	
											          pGroupIndex = pGroupIndex + 1; 										          
		                                              list.add(pGroupIndex, treeNode);	
														treeNode.Level = app.listGroup.get(object.getString("ParentId")).Level + 1;
														app.listGroup.get(object.getString("ParentId")).ChildList.add(treeNode);
														
												        }
									             app.listDevice.put(object.getString("DeviceId"), treeNode);	
	 

											 }
										}
			                          
								 	}
 		 
		                }else{ 
		                	  // A device with an empty EndDate is handled like a current one, with
		                	  // no date check.
		                	  if(app.listDevice.containsKey(object.getString("DeviceId"))){							 
							 	app.listDevice.get(object.getString("DeviceId")).Item = object;
							 	app.listDevice.get(object.getString("DeviceId")).Selected = object.getInt("Selected");
								// 判断该结点的父结点的Expand状态，如果为False 则不显示这个子结点
								 if(app.listGroup.containsKey(object.getString("ParentId"))){
									 if(app.listGroup.get(object.getString("ParentId")).IsExpand){
										 if(!list.contains(app.listDevice.get(object.getString("DeviceId")))){
										        pGroupIndex = pGroupIndex + 1;		            
												 list.add(pGroupIndex, app.listDevice.get(object.getString("DeviceId")));		
											}
									 
									 }
								 }
							 }else{

								 TreeNode treeNode = new TreeNode();
				      		     treeNode.Item = object;
				                 treeNode.Selected = object.getInt("Selected");
				                 if(app.listGroup.containsKey(object.getString("ParentId"))){	
						          pGroupIndex = pGroupIndex + 1; 							          
		                          list.add(pGroupIndex, treeNode);	
		                          treeNode.Level = app.listGroup.get(object.getString("ParentId")).Level + 1;
		                          app.listGroup.get(object.getString("ParentId")).ChildList.add(treeNode);
									} 								
				                app.listDevice.put(object.getString("DeviceId"), treeNode);	
	 
								 }
		                }	                
						}
					} 
					// One redraw after the whole reply has been merged.
					myListAdapter.notifyDataSetChanged();
				}
				else if(result == 1001)
 				{
 					// For 1001 the Message is shown and this screen closes with result 1001, which
 					// a caller can check for.
 					Toast.makeText(this, root.getString("Message"), 3000).show();
 					this.setResult(1001);
 					this.finish();
 				}
				else
				{
 					Toast.makeText(this, root.getString("Message"), 3000).show();
				}
 		} catch (JSONException e) {
 			e.printStackTrace();
 		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 		
		// Passes a 1001 result from the search or device screen up to this screen's caller and
		// closes this screen.
		if(resultCode==1001)
		{
			this.setResult(1001);
			this.finish();
		}
	}
	
	/**
	 * Draws the rows of the static list; indentation, icon and label come from each node's Level,
	 * Selected, IsExpand and Item.
	 */
	private class MyListAdapter extends BaseAdapter{
		private Context mContext; 
		public MyListAdapter(Context context)  
		{  
			mContext=context;  
		}  		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the node; the click handlers index `list`
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view = null;
			// Inflates a row only when no recycled view is offered; a recycled row keeps any image
			// that the cases below leave unset.
			if(convertView == null){
				view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent, false);
			}else{
				view = (RelativeLayout) convertView;
			}
			ImageView imageView = (ImageView)view.findViewById(R.id.devicelist_item_imageView);  
			ImageView CheckBox_Selected = (ImageView)view.findViewById(R.id.checkBox_Selected);
				// Selected 0, 1 or 2 picks the checkbox image; any other value leaves the previous
				// image.
				switch(list.get(position).Selected){
				case 0:
					CheckBox_Selected.setImageResource(R.drawable.device_selected_0);
					break;
				case 1:
					CheckBox_Selected.setImageResource(R.drawable.device_selected_1);
					break;
				case 2:
					CheckBox_Selected.setImageResource(R.drawable.device_selected_2);
					break;
				}
			
			if(list.get(position).ChildList != null){
				try {
					((RelativeLayout.LayoutParams)CheckBox_Selected.getLayoutParams()).leftMargin = dip2px(DeviceList.this,10*(list.get(position).Level+1));
					((RelativeLayout.LayoutParams)imageView.getLayoutParams()).leftMargin = dip2px(DeviceList.this,5);
					// The folder image shows whether the group is expanded, and the label is the
					// group's Name.
					if(list.get(position).IsExpand)
						imageView.setImageResource(R.drawable.wjj_expand);
					else 
						imageView.setImageResource(R.drawable.wjj);
					TextView textView = (TextView)view.findViewById(R.id.devicelist_item_textView_name); 					
					textView.setText(list.get(position).Item.getString("Name"));
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}else{
				try {
					((RelativeLayout.LayoutParams)CheckBox_Selected.getLayoutParams()).leftMargin = dip2px(DeviceList.this,10*(list.get(position).Level+1));
					((RelativeLayout.LayoutParams)imageView.getLayoutParams()).leftMargin = dip2px(DeviceList.this,5);

					
					// Status 0 to 3 picks the car image; any other value keeps the image of a
					// recycled row.
					switch (list.get(position).Item.getInt("Status")) {
					case 0:
						
						imageView.setImageResource(R.drawable.car0);						
						break;
					case 1:
						
						imageView.setImageResource(R.drawable.car1);						
						break;

					case 2:
						
						imageView.setImageResource(R.drawable.car2);						
						break;

					case 3:
						
						imageView.setImageResource(R.drawable.car3);						
						break;
	
					}
					
					TextView textView = (TextView)view.findViewById(R.id.devicelist_item_textView_name); 
					// The label defaults to the trimmed SN. When Car is non-empty it becomes
					// Car[Owner,Model,SN], and an empty owner or model is dropped with its comma.
					// Example: Car "A1", empty owner and model "X" give "A1[X,SN]".
					textView.setText(list.get(position).Item.getString("SN").trim());
					if(list.get(position).Item.getString("Car")!=null&&list.get(position).Item.getString("Car").length()>0)
					{
						textView.setText(list.get(position).Item.getString("Car").trim()+"["+
							(list.get(position).Item.getString("CarOwner").length()>0?(list.get(position).Item.getString("CarOwner").trim()+","):"")+
							(list.get(position).Item.getString("CarModel").length()>0?(list.get(position).Item.getString("CarModel").trim()+","):"")
							+list.get(position).Item.getString("SN").trim()+"]");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
	
			return view;
		}
		
	}
	
}
