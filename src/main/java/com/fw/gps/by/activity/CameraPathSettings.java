/*
 * Lets the user browse directories starting at the filesystem root and hands the chosen one back
 * to the caller. getFileDir rebuilds the paired items/paths lists for one directory and gives them
 * to MyAdapter. onListItemClick moves curPath into the tapped directory and calls getFileDir
 * again. The confirm button probes a bykjtemp subfolder under curPath, then returns curPath under
 * CAMERA_PATH_SETTINGS with result code 0.
 */
package com.fw.gps.by.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraPathSettings extends ListActivity {
	private static final String TAG = "CameraPathSettings";
    private TextView mPath;
    /**
     * items holds row labels and paths the matching paths; entry i of one pairs with entry i of
     * the other, which onListItemClick relies on when it indexes paths by list position.
     */
    private List<String> items = null;
    private List<String> paths = null;
    private String rootPath = "/";
    /**
     * Only a list click changes curPath, so it stays at the root until the user enters a
     * directory, and confirm rejects that state.
     */
    private String curPath = "/";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_path_settings);

        mPath = (TextView) findViewById(R.id.mPath);
        Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// With rootPath set to "/", both checks reject the root: curPath "/sdcard" passes,
            	// while "/" shows the invalid-path toast.
            	if (!curPath.equals(rootPath) && !curPath.equals("/")){
            		if (!isFolderExists(curPath + "/bykjtemp")) {
            			Toast.makeText(CameraPathSettings.this, "文件路径不可用，请选择其它的路径！", Toast.LENGTH_SHORT).show();
            			return ;
            		}
            		
	            	Intent mIntent =new Intent(CameraPathSettings.this, Main.class);
	            	Bundle mBundle = new Bundle();
	            	mBundle.putString("CAMERA_PATH_SETTINGS", curPath);
	            	mIntent.putExtras(mBundle);
	                setResult(0, mIntent);
	            	finish();
            	}else
            		Toast.makeText(CameraPathSettings.this, "文件路径不合法，请选择正确的路径！", Toast.LENGTH_SHORT).show();
            }
        });
        Button buttonCancle = (Button) findViewById(R.id.buttonCancle);
        buttonCancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    		finish();
            }
        });
        
        getFileDir(rootPath);
    }
    
    private void getFileDir(String filePath) {
        mPath.setText(filePath);

        items = new ArrayList<String>();
        paths = new ArrayList<String>();
        File f = new File(filePath);

        // Below the root, two navigation rows come first, so positions 0 and 1 are "b1" for
        // rootPath and "b2" for the parent; for "/sdcard" the parent is "/".
        if (!filePath.equals(rootPath)){
        	items.add("b1");
        	paths.add(rootPath);
        	
        	items.add("b2");
        	paths.add(f.getParent());
        }
        
        // listFiles returns null for an unreadable directory, leaving only the navigation rows;
        // plain files are skipped and only directories are listed.
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                File file2 = new File(file.getPath());
                if (file2.isDirectory()){
                	items.add(file.getName());
                	paths.add(file.getPath());
                }
            }
        }

        setListAdapter(new MyAdapter(this, items, paths));
    }
    
    // Checks that a folder can be created at the path by creating and removing it
	private boolean isFolderExists(String strFolder) { 
		boolean flag = false;

		File file = new File(strFolder);  

		// An absent folder is created and removed, and the result is whether mkdir succeeded; if
		// something already exists there, delete is tried and true is returned whatever delete
		// did.
		if (!file.exists()) {  
			if (file.mkdir()) {  
				file.delete();
				flag = true;
			}
			else flag = false;
		} else {
			file.delete();
			flag = true;
		}
		return flag;  
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = new File(paths.get(position));
        // A path that no longer exists is not a directory, so tapping it leaves curPath and the
        // list unchanged.
        if (file.isDirectory()){
        	curPath = paths.get(position);
        	getFileDir(paths.get(position));
        }
	}

}
