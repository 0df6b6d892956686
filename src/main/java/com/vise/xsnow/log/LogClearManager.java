/*
 * Periodically trims the app's log folders. startClear posts a Runnable to a Handler; it first
 * runs five minutes later and then reschedules itself every 24 hours until release removes it. A
 * folder is only trimmed once its total size reaches MGLogger's size limit. Files are then deleted
 * if they are older than the retention age or dated in the future, except small files written near
 * the boot time that setBootTime stores in QuickShPref.
 */
package com.vise.xsnow.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.vise.xsnow.cache.QuickShPref;

import java.io.File;

public class LogClearManager {
	private Context mContext;
	private static LogClearManager instance;
	private Handler mHandler;
	
	public LogClearManager(Context context) {
		super();
		mContext=context;
		// The Handler binds to the Looper of the constructing thread, so the first getInstance
		// call must come from a thread with a Looper, and the clearing runs on that thread.
		mHandler=new Handler();
	}

	/**
	 * Only the first context passed is kept; later ones are ignored.
	 */
	public static LogClearManager getInstance(Context context) {
		if (instance == null) {
			synchronized (LogClearManager.class) {
				if (instance == null) {
					instance = new LogClearManager(context);
				}
			}
		}
		return instance;
	}


	
	private Runnable clearLogRunable = new Runnable() {
		@Override
		public void run() {
			clearOldLogs(mContext);
			clearOldLogs(mContext);
			// Reposting from inside run with 86,400,000 ms keeps the daily cycle going until
			// release.
			mHandler.postDelayed(clearLogRunable, 24*60*60*1000);//一天执行一次
		}
	};
	
	public void startClear()
	{
		// The first pass runs after 300,000 ms.
		mHandler.postDelayed(clearLogRunable,5*60*1000);
	}
	
	public void release()
	{
		// Removes the pending post, which stops the cycle; a later startClear starts it again.
		mHandler.removeCallbacks(clearLogRunable);
	}
	
	/**
	 * 清除过期的日志文件
	 */
	public static void clearOldLogs(Context context) {
		// Each folder is checked separately against the 84 MB limit as MGLogger initializes it.
		deleteFiles(new File(getExternalPath()),MGLogger.MAX_SAVE_SIZE_LOG);
		deleteFiles(new File(getInternalPath(context)),MGLogger.MAX_SAVE_SIZE_LOG);
	}
	
	/**
	 * 内部存储目录
	 * @param context
	 * @return
	 */
	private static String getInternalPath(Context context)
	{
		return new File(context.getFilesDir(), MGLogger.FOLDER_PATH + File.separator + "logcat")
				.getPath();
	}
	
	/**
	 * 外部存储路径
	 * @return
	 */
	private static String getExternalPath()
	{
		return new File(Environment.getExternalStorageDirectory(),  MGLogger.FOLDER_PATH+ File.separator + "logcat")
				.getPath();
	}
	

    

    /**
     * Sums File.length over the folder's direct entries; if listFiles returns null, nothing is
     * done.
     */
    public static void deleteFiles(File pathFile,long maxsize) {
    	if(pathFile.exists()){
    		File[] files=pathFile.listFiles();
            if (files != null) {
                long length = 0;
                int i;
                for (i = 0; i < files.length; i++) {
                    length = length + files[i].length();
                }
                // Example: a folder holding 80 MB is under 88,080,384 bytes and is left alone,
                // while one holding 90 MB has every file examined. Deletion is by age and does not
                // stop once the total drops under the limit.
                if (length < (maxsize)) {
                    return;
                }

                long currentTime = System.currentTimeMillis();
                i = 0;
                while (i < files.length) {
                    File fil = files[i];
                    long lastModifiedTime = fil.lastModified();
                    // A file modified within 3 h before or after BOOT_TIME and smaller than 3 MB
                    // is kept; the pass goes on with the next file. With BOOT_TIME unset (0) this
                    // check practically never matches.
                    if (Math.abs( QuickShPref.getInstance().getLong(QuickShPref.BOOT_TIME)-lastModifiedTime) < MGLogger.MAX_SAVE_TIME_WHEN_BOOT
                            && fil.length() < MGLogger.MAX_SAVE_FILE_SIZE_WHEN_BOOT) {
                        i++;
                        continue;
                    }
                    // With MAX_SAVE_DAYS at 172,800,000 ms (48 h), a file modified 50 h ago is
                    // deleted and one modified 10 h ago stays; a modification time ahead of the
                    // current clock also counts as stale.
                    if ((currentTime < lastModifiedTime || (currentTime - lastModifiedTime) > MGLogger.MAX_SAVE_DAYS) && fil.exists()) {
                        fil.delete();
                    }
                    i++;
                }
            }
    	}
    }
    
    /**
     * 设置boot启动时间
     */
    public static void setBootTime(Context context)
    {
        // Stored as a Long through putValueObject, matching the getLong read in deleteFiles;
        // QuickShPref.init must have run first.
        QuickShPref.getInstance().putValueObject(QuickShPref.BOOT_TIME, System.currentTimeMillis());
    }
	
}
