/*
 * The update runs as a chain of steps: showNoticeDialog asks, showDownloadDialog shows the
 * progress bar and starts one worker thread, download streams the file, and the result goes back
 * to the main thread through mHandler, either to dismissDialog and installApk or to a failure
 * toast. The volatile mCancelled flag is the only state the main thread and the worker both touch;
 * the cancel button sets it and the copy loop reads it. Each showDownloadDialog call replaces
 * mDownloadDialog and resets the flag, so the object expects one download at a time.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app update: asks whether to update; on yes it downloads the package at the given URL with a
 * progress dialog, saves it in the app's external files folder (the internal one when no external
 * storage is mounted) and hands it to the system installer.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Context mContext;
    /**
     * Bound to the main looper, so progress updates, dismissal and the installer launch all run on
     * the UI thread, whichever thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mDownloadDialog;
    /**
     * Written by the cancel button on the main thread and read by the worker's copy loop; volatile
     * makes that write visible to the worker without locking.
     */
    private volatile boolean mCancelled;

    public UpdateManager(Context context) {
        mContext = context;
    }

    /** Asks the user whether to update from the package at path. */
    public void showNoticeDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage("检测到新版本，是否立即下载更新？");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog(path);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showDownloadDialog(final String path) {
        mCancelled = false;
        mDownloadDialog = new ProgressDialog(mContext);
        mDownloadDialog.setTitle("正在下载更新");
        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadDialog.setMax(100);
        // The back key cannot close the dialog, so the only way to stop is the cancel button,
        // which also sets mCancelled.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCancelled = true;
                dialog.dismiss();
            }
        });
        mDownloadDialog.show();
        // The target is fixed before the worker starts; the same File is deleted on cancel or
        // failure, so no partial package is left behind.
        final File target = new File(downloadFolder(), fileName(path));
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(path, target);
            }
        }, "UpdateManager-download");
        worker.setDaemon(true);
        worker.start();
    }

    private File downloadFolder() {
        File dir = null;
        // When storage is not mounted, or getExternalFilesDir returns null, dir stays null and the
        // internal files folder is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = mContext.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /** The last path segment when it names an .apk, else "update.apk". */
    static String fileName(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        return name != null && name.toLowerCase().endsWith(".apk") ? name : "update.apk";
    }

    private void download(String path, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status other than 200 is turned into an IOException so it takes the same path as
            // a network error: partial file deleted, dialog closed, toast shown.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // getContentLength is -1 when the server sends no length; then no progress is posted
            // during the copy and the bar jumps to 100 at the end.
            long length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            long count = 0;
            int lastProgress = -1;
            try {
                byte[] buf = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect once the current
                // read returns, which can take up to the 30-second read timeout.
                while (!mCancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    count += n;
                    if (length > 0) {
                        // count is a long, so count * 100 cannot overflow for large files; with
                        // length 8192, after 4096 bytes this gives 50. lastProgress keeps posts to
                        // one per percent.
                        int progress = (int) (count * 100 / length);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(progress);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // On cancel the dialog was already dismissed by the button, so only the partial file
            // is removed and no toast is shown.
            if (mCancelled) {
                target.delete();
                return;
            }
            // The installer is another app; on internal storage the file has to be readable to it.
            target.setReadable(true, false);
            // Fills the bar even when the length was unknown and no progress was posted in the
            // loop.
            postProgress(100);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    installApk(target);
                }
            });
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "download failed: " + path + ": " + e);
            target.delete();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    // A failure after the user cancelled, such as a read broken off, shows no
                    // toast, since the user asked to stop.
                    if (!mCancelled) {
                        Toast.makeText(mContext, "下载更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null) {
                    mDownloadDialog.setProgress(progress);
                }
            }
        });
    }

    private void dismissDialog() {
        // Dismissing can throw when the dialog's window is already gone; that is logged and
        // ignored.
        try {
            if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                mDownloadDialog.dismiss();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "download dialog already gone: " + e);
        }
    }

    /** Hands the package to the system installer. */
    private void installApk(File apk) {
        // Returns without doing anything when the file is missing.
        if (!apk.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
        // Needed because mContext may not be an Activity, and starting an activity from another
        // kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
