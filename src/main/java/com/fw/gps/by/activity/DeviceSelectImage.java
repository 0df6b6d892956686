/*
 * Lists the files of the folder in Main.cameraPath, decodes those whose path contains "jpg" or
 * "JPG" into 160x160 thumbnails for a grid, and lets the user pick one to send for upload. The
 * thumbnails are decoded on the main thread in batches: FindImage resets the lists and posts
 * message 0, and each batch posts the next one until 200 images are loaded or the list runs out.
 * mImageList and mBitmapList grow together, so a grid position indexes both. Tapping a thumbnail
 * opens a preview popup. Confirming it resizes the file and sends a local broadcast. The result
 * broadcast deletes the resized file and, on success, closes the activity.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceSelectImage extends Activity implements AdapterView.OnItemClickListener{

	private MyImageAdapter imageAdapter;
	private GridView mGridView;
	/**
	 * Source paths of the decoded thumbnails, in the same order as mBitmapList, so onItemClick can
	 * map a grid position back to a file.
	 */
	private List<String> mImageList = new ArrayList<String>();
	private List<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	/**
	 * Absolute paths of every entry in the folder, sorted case-insensitively and then reversed by
	 * FindImage; the batch loop indexes it with positions derived from mFiles.length.
	 */
	private ArrayList<String> mArrayItem=new ArrayList<String>();
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * Static, so it outlives the instance; onCreate clears it and onResume sets it, so the folder
	 * is scanned once per creation rather than on every resume.
	 */
	private static boolean loadedImage;
	private File mFile;
	private File []mFiles;
	private int mPosition;
	private PopupWindow mPopupWindow;
	private Bitmap mPopupBitmap;
	private Uri mUri;
	/**
	 * Path of the resized copy made on confirm; the result receiver deletes that file.
	 */
	private static String mFilePath;
	/**
	 * Taken from the starting intent (default 1) and passed back unchanged in the upload
	 * broadcast.
	 */
	private static int mImageUploadType;
	/**
	 * Upper bound on thumbnails decoded in one scan.
	 */
	private static int IMAGE_LOAD_MAX = 200;
	/**
	 * Number of thumbnails decoded per handler batch before the next batch is scheduled.
	 */
	private static int IMAGE_LOAD_GAP = 4;
	/**
	 * The progress dialog is shown only when the folder holds more than this many entries.
	 */
	private static int IMAGE_LOAD_DIALOG_MIN = 10;
	private String FOLDER_NAME="/DCIM/Camera/";
	private String PATH_NAME=Main.cameraPath;

	 private int selete_index=-1;
	/**
	 * Thumbnails decoded so far; both the batch cap and the check in FindImage read it.
	 */
	private int load_image_count=0;
	/**
	 * How many entries from the end of mArrayItem have already been walked; the next batch starts
	 * at index mFiles.length-1-load_image_scan.
	 */
	private int load_image_scan=0;
	 
	Runnable findImageRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			// Posts -1 when FindImage finds no readable, non-empty folder and -2 otherwise; the
			// handler shows a toast for each and finishes on -1.
			if(!FindImage(PATH_NAME))
			{
				Message message=new Message();
				message.what=-1;
				mHandler.sendMessage(message);
			}
			else
			{
				Message message=new Message();
				message.what=-2;
				mHandler.sendMessage(message);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =inflater.inflate(R.layout.deviceselectimage, null);
		setContentView(view);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在加载图片，请稍候...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mImageUploadType = this.getIntent().getIntExtra("BYKJ_IMAGE_UPLOAD_TYPE", 1);
		mGridView=(GridView)view.findViewById(R.id.imageGridView);
		imageAdapter = new MyImageAdapter(this);
		mGridView.setAdapter(imageAdapter);
		mGridView.setOnItemClickListener(this);
		
		registerBroadcast();
		
		load_image_count=0;

		 // what 0 decodes one batch, resuming after the load_image_scan files already scanned. Each
		 // batch posts the next, so the main thread is freed between batches.
		 mHandler = new Handler() {
		        public void handleMessage(Message msg) {
		        	if(msg.what==-1)
					{
						Toast.makeText(DeviceSelectImage.this, "无图片", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
		        	else if(msg.what==-2)
		        	{
		        		Toast.makeText(DeviceSelectImage.this, "图片加载完成", Toast.LENGTH_SHORT).show();
		        		
		        		return;
		        	}
		        	// i is declared outside the loop because the check after the loop reads where
		        	// it stopped: below 0 means every entry was walked.
		        	int i=0;
		        	int j=0;
		        	j=load_image_scan;
					    
					   // Decode the next batch of images, newest first, rescheduling after every IMAGE_LOAD_GAP images
					   for(i=mFiles.length-1-j; i>=0&&load_image_count<IMAGE_LOAD_MAX; i--)
					   {
						   // The test matches "jpg" anywhere in the absolute path, not only in the
						   // extension.
						   if(mArrayItem.get(i).contains("jpg")|mArrayItem.get(i).contains("JPG"))
							{									
								Bitmap bitmap_tmp= BitmapFactory.decodeFile(mArrayItem.get(i));
								// Files that fail to decode, or are under 5 pixels on a side, are
								// skipped without being counted.
								if(bitmap_tmp!=null&&bitmap_tmp.getWidth()>=5&&bitmap_tmp.getHeight()>=5)
								{
									mImageList.add(mArrayItem.get(i));
		
									// Scaled to a fixed 160x160 square regardless of aspect ratio;
									// the full-size decode is recycled at once to free its memory.
									Bitmap bitmap= Bitmap.createScaledBitmap(bitmap_tmp, 160 ,160, true);
									mBitmapList.add(bitmap);
									bitmap_tmp.recycle();
									 load_image_count++;
									 
									 // After every 4th thumbnail, the resume point is saved and
									 // the next batch is posted 200 ms later. Example: with 50
									 // entries, if the 4th image is found at i=44, load_image_scan
									 // becomes 6 and the next batch starts at 50-1-6=43.
									 if(i>0&&(load_image_count%IMAGE_LOAD_GAP)==0)
									 {
										 load_image_scan=mFiles.length-i;
										 mGridView.invalidateViews();
										 Message message=new Message();								
										 message.what=0;
										 mHandler.sendMessageDelayed(message, 200);
										 break;
									 }
								}
								else
								{
									if(bitmap_tmp!=null)	bitmap_tmp.recycle();
								}
								
							}
						   // Refreshes the grid once the walk reaches index 0, so the last partial
						   // batch shows up.
						   if(i<=0)
						   {
							   mGridView.invalidateViews();
						   }
					   }
		
					    // Runs when the cap is reached or the walk is complete; after a break for
					    // the next batch, i is still above 0, so the dialog stays up.
					    if(load_image_count>=IMAGE_LOAD_MAX||i<0)
					    {
							 mGridView.invalidateViews();
							 if(mProgressDialog.isShowing())
					        {
					        	mProgressDialog.dismiss();
					        }
					    }
			            
		        }
		    };
				loadedImage=false;
		
	}
	@Override
	protected void onResume() {
		if(loadedImage==false)
		{
			loadedImage=true;
			// Drops any batch still queued before FindImage starts a new scan, so two scans never
			// fill the lists at once.
			mHandler.removeMessages(0);
			if(!FindImage(PATH_NAME))
			{
				if(mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				Toast.makeText(DeviceSelectImage.this, "无图片", Toast.LENGTH_SHORT).show();
			}
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		if(mProgressDialog.isShowing())
		mProgressDialog.dismiss();
		// Pending batches are removed before the thumbnails are recycled, so no batch runs against
		// recycled bitmaps.
		mHandler.removeMessages(0);
		 for (Bitmap bitmap : mBitmapList) {
		   bitmap.recycle();
			}
		 mImageList.clear();
		 mBitmapList.clear();
		 System.gc();
		// Pairs with registerBroadcast in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item; only the home button does anything.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mPosition=position;
		// position is valid for mImageList because the adapter counts mBitmapList, which grows in
		// step with it.
		showPopupWindows(view, mImageList.get(position));
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	/**
	 * Returns false when the folder is missing, unreadable or empty; otherwise returns true,
	 * starting a fresh batched load unless load_image_count already equals the cap or the entry
	 * count.
	 */
	private boolean FindImage(String path)
	{
		mFile=new File(path);
		if(mFile!=null&&mFile.exists()&&mFile.canRead()) 
		{
			mFiles=new File[0];
			mFiles=mFile.listFiles();
			mArrayItem.clear();
		    int i=0;
		    for (i = 0; mFiles!=null&&i<mFiles.length; i++)
		    {
		    	mArrayItem.add(mFiles[i].getAbsolutePath());
			}

		    Collections.sort(mArrayItem, String.CASE_INSENSITIVE_ORDER);
		    Collections.reverse(mArrayItem);
		    
		    
			if(mFiles!=null&&mFiles.length==0)
			{
				return false;
			}
			// Example: with 30 entries and 0 loaded, the old thumbnails are recycled and cleared,
			// the dialog is shown because 30 > 10, and batch 0 is posted after 300 ms.
			if(load_image_count<IMAGE_LOAD_MAX&&load_image_count!=mFiles.length)
			{
				for (Bitmap bitmap : mBitmapList) {
				   bitmap.recycle();
				}
				System.gc();
				
				mBitmapList.clear();
				 mImageList.clear();
				
				if(mFiles!=null&&mFiles.length>IMAGE_LOAD_DIALOG_MIN)
				{
					mProgressDialog.setMessage("正在加载图片，请稍候...");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
				System.gc();
				Message message=new Message();
				message.what=0;
				mHandler.sendMessageDelayed(message, 300);
			
			}
			else
			{
				return true;
			}
			return true;
		}
		return false;
	}
	/**
	 * 注册广播
	 */
	private void registerBroadcast()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("BYKJ_IMAGE_UPLOAD_RESULT");
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Builds a new ImageView on every getView call instead of reusing convertView, showing the
	 * thumbnail at that position.
	 */
	class MyImageAdapter extends BaseAdapter {

		private ImageView imageView;
		private Context context;

		public MyImageAdapter(Context context) {
			this.context = context;
		}

		// 获得图片集大小
		@Override
		public int getCount() {
			return mBitmapList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		// 获得图片id
		@Override
		public long getItemId(int position) {
			// Returns -1 for any position outside 0..getCount()-1.
			if(position<getCount() && position>=0)
				return position;
	        else
	            return -1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			imageView = new ImageView(context);
			imageView.setImageBitmap(mBitmapList.get(position));
			imageView.setAdjustViewBounds(true);
			
			return imageView;
		}
	}

	/**
	 * 显示PopupWindows
	 * 
	 * @param parent
	 * @param path
	 */
	@SuppressWarnings("deprecation")
	private void showPopupWindows(View parent, String path) {
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		        
		int width=dm.widthPixels;  
		int height=dm.heightPixels;		
		
		// The full image is decoded here only to read its size for the sample ratio and is then
		// recycled.
		Bitmap bitmap_tmp=BitmapFactory.decodeFile(path);
		// Each ratio is the image size divided by half the screen size, using integer division.
		// Example: a 4000x3000 photo on a 1080x1920 screen gives 4000/540=7 and 3000/960=3, and
		// the larger value, 7, becomes inSampleSize. An image smaller than half the screen gives
		// 0, which BitmapFactory treats as 1, a full-size decode.
		int widthRatio=(bitmap_tmp.getWidth()/(width/2));
		int heightRatio=(bitmap_tmp.getHeight()/(height/2));	
		bitmap_tmp.recycle();
		BitmapFactory.Options options =new BitmapFactory.Options();
		options.inPurgeable = true;
		if(widthRatio <heightRatio)
		{
			options.inSampleSize = heightRatio;
		}
		else
		{
			options.inSampleSize = widthRatio;
		}
		// Only one preview bitmap is kept; the previous one is recycled before the new decode.
		if(mPopupBitmap!=null)
		{
			mPopupBitmap.recycle();
			mPopupBitmap=null;			
		}
		mPopupBitmap = BitmapFactory.decodeFile(path,options);
		
		final int popupWidth=mPopupBitmap .getWidth();
		final int popupHeight=mPopupBitmap .getHeight();
		
		int screenWidth=width;
		int screenHeight=height;

		LayoutInflater inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView =inflater.inflate(R.layout.previewimage, null);
		
		 WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
      	 layout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      	layout.gravity=Gravity.LEFT| Gravity.TOP;   
      	// Centers the popup by offsetting it half the leftover screen space on each axis.
      	layout.x = ((screenWidth )-(popupWidth ) )/2;   
      	layout.y= ((screenHeight )-(popupHeight) )/2;     
      	layout.width=(popupWidth );    
      	layout.height=(popupHeight );  
      	popupView.setLayoutParams(layout);
		
		ImageView previewImageView= (ImageView)popupView.findViewById(R.id.view_image);
		previewImageView.setImageBitmap(mPopupBitmap);
		Button okButton=(Button)popupView.findViewById(R.id.view_imageOkBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is shown again with the saving text and stays up until the result
				// broadcast arrives.
				if(mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				mProgressDialog.setMessage("正在保存图片，请稍候...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				
				// Uses the path saved by onItemClick in mPosition, not the popup's path argument;
				// a null return means resizing failed.
				mFilePath=DeviceInstallation.resizeImage(
						mImageList.get(mPosition));
				
				
				if(mFilePath==null)
				{					
					Toast.makeText(DeviceSelectImage.this, 
							"压缩图片失败，请重试！", 
							Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
				else
				{					
					// Sent through LocalBroadcastManager with the upload type and the resized file
					// path; the answer is expected on the action registered in registerBroadcast.
					Intent intent = new Intent("ACTION_BYKJ_IMAGE_UPLOAD");
					intent.putExtra("BYKJ_IMAGE_UPLOAD_TYPE", 
							mImageUploadType);
					intent.putExtra("BYKJ_IMAGE_UPLOAD_FILENAME", 
							mFilePath);
					LocalBroadcastManager.getInstance(DeviceSelectImage.this).sendBroadcast(intent);
				}
			}
		});
		 Button cancelButton=(Button)popupView.findViewById(R.id.view_imageCancelBtn);
		 cancelButton.setOnClickListener(new View.OnClickListener() {
			
			 @Override
			public void onClick(View v) {

				 mPopupWindow.dismiss();
				 if(mPopupBitmap!=null)
					{
					 	mPopupBitmap.recycle();
					 	mPopupBitmap=null;
					}
				
			}
		});
		
		mPopupWindow=new PopupWindow(popupView, 
				popupWidth, 
				popupHeight, 
				true);
		 mPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_bg_off));
		mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
		
	/**
	 * Handles the upload result. The resized file is deleted whether or not the upload worked. On
	 * success the popup is closed, its bitmap recycled and the activity finished. On failure the
	 * popup stays open so the user can confirm again.
	 */
	BroadcastReceiver mReceiver =new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("BYKJ_IMAGE_UPLOAD_RESULT"))
				{				
					if(mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					boolean result=intent.getBooleanExtra("UPLOAD_RESULT", false);
					if(mFilePath!=null)
					{
						File tmpFile = new File(mFilePath);
						if(tmpFile.exists()&&tmpFile.isFile()) 
						{
							tmpFile.delete();
						}
					}
					
					if(result)
					{
						mPopupWindow.dismiss();
						if(mPopupBitmap!=null)
						{
							mPopupBitmap.recycle();
							mPopupBitmap=null;
						}
						Toast.makeText(DeviceSelectImage.this, "图片保存成功", Toast.LENGTH_SHORT).show();
						DeviceSelectImage.this.finish();

					}
					else
					{
						Toast.makeText(DeviceSelectImage.this, "保存失败，请重新保存！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

}
