package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call to the tracking server's web service: HTTP GET
 * {@code http://<Server>/<method>?<key>=<value>&...} with the values URL-encoded as UTF-8 (a null
 * value is sent empty). The request runs on a background thread; the reply body (UTF-8 JSON text)
 * reaches every listener on the main thread, always after {@link #SyncGet} has returned, together
 * with the method name and the tag given to the constructor. When the server cannot be reached the
 * listeners get an empty string.
 * <p>
 * A progress dialog shows while waiting when asked for and the context is an Activity; from a
 * Service or an application context no dialog is shown.
 */
public class WebService {
    private static final String TAG = "WebService";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String DEFAULT_PROGRESS_TEXT = "正在加载，请稍候...";

    /** The server as "host:port" (the login screen's server field). */
    public static String Server;

    /** Receives the reply of a call. */
    public interface WebServiceListener {
        /**
         * @param method the method name given to the constructor
         * @param tag    the int given to the constructor
         * @param result the reply body, or "" when the server could not be reached
         */
        void onWebServiceReceive(String method, int tag, String result);
    }

    private final Context mContext;
    private final int mTag;
    private final String mMethod;
    private final boolean mShowProgress;
    private final String mProgressText;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<WebServiceListener> mListeners = new CopyOnWriteArrayList<WebServiceListener>();

    public WebService(Context context, int tag, boolean showProgress, String method) {
        this(context, tag, showProgress, null, method);
    }

    /** Shows a progress dialog with the given text while waiting. */
    public WebService(Context context, int tag, String progressText, String method) {
        this(context, tag, true, progressText, method);
    }

    private WebService(Context context, int tag, boolean showProgress, String progressText, String method) {
        mContext = context;
        mTag = tag;
        mShowProgress = showProgress;
        mProgressText = progressText == null || progressText.length() == 0 ? DEFAULT_PROGRESS_TEXT : progressText;
        mMethod = method;
    }

    public void addWebServiceListener(WebServiceListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeWebServiceListener(WebServiceListener listener) {
        mListeners.remove(listener);
    }

    /** Sends the call; the reply comes to the listeners later, on the main thread. */
    public void SyncGet(Map<String, Object> params) {
        final String url = buildUrl(Server, mMethod, params);
        final ProgressDialog dialog = showProgress();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = url == null ? "" : get(url);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(dialog);
                        for (WebServiceListener listener : mListeners) {
                            listener.onWebServiceReceive(mMethod, mTag, result);
                        }
                    }
                });
            }
        }, "WebService-" + mMethod);
        worker.setDaemon(true);
        worker.start();
    }

    /** The request URL, or null when no server is set. */
    static String buildUrl(String server, String method, Map<String, Object> params) {
        if (server == null || server.trim().length() == 0) {
            return null;
        }
        String base = server.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        StringBuilder url = new StringBuilder(base).append('/').append(encode(method));
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                url.append(sep).append(encode(e.getKey())).append('=')
                        .append(encode(e.getValue() == null ? "" : String.valueOf(e.getValue())));
                sep = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply body of a GET, whatever the HTTP status, or "" on a network error. */
    private static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Charset", "utf-8");
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + url + ": " + e);
            return "";
        } catch (RuntimeException e) {
            // a malformed server address
            Log.w(TAG, "request failed: " + url + ": " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private ProgressDialog showProgress() {
        if (!mShowProgress || !(mContext instanceof Activity)
                || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        Activity activity = (Activity) mContext;
        if (activity.isFinishing()) {
            return null;
        }
        try {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(mProgressText);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        } catch (RuntimeException e) {
            // the window is gone (the activity was closed meanwhile)
            Log.w(TAG, "no progress dialog: " + e);
            return null;
        }
    }

    private static void dismiss(ProgressDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // its activity was destroyed while waiting
            Log.w(TAG, "progress dialog already gone: " + e);
        }
    }
}
