/*
 * Wraps the XLog library as a static, file-only logger. Files go under an app-chosen folder on
 * external storage when it is mounted, and under app-internal storage otherwise. init must run
 * first: it records whether the caller is the main process, builds a verbose-level configuration
 * and a FilePrinter from the nested file name generator and pattern flattener, and caches a
 * version prefix. Every logging method except w(className, method, msg) is gated by isDebug.
 * getLogs and getFiles collect log files from both storage locations, keeping only those modified
 * within MAX_SAVE_DAYS.
 */
package com.fw.commonlib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MGLogger {
    /**
     * Mutable shared state, and init replaces it with any non-empty folder. The FilePrinter fixes
     * its path when it is built, so changing this after init moves where getLogs looks but not
     * where files are written.
     */
    public static String FOLDER_PATH = "carlauncherlogcat";

    public static String LOG_FOLDER_PATH = "logcat";

    public static String GLOBAL_TAG = "XLOG";

    public static int RELEASE_LOGLEVEL = 7;
    /**
     * 存储多久的日志
     */
    public static long MAX_SAVE_DAYS = 2 * 24 * 60 * 60 * 1000;
    /**
     * 单次存储多少的日志(3M)
     */
    public static long MAX_SAVE_FILE_SIZE_WHEN_BOOT = 3 * 1024 * 1024;
    /**
     * 单次存储多久的日志(3h)
     */
    public static long MAX_SAVE_TIME_WHEN_BOOT = 3 * 60 * 60 * 1000;
    /**
     * 存储LOG的文件夹大小(84M)
     */
    public static long MAX_SAVE_SIZE_LOG = 84 * 1024 * 1024;

    /**
     * crash日志存储多大(5M)
     */
    public static long MAX_SAVE_SIZE_CRASH = 5 * 1024 * 1024;


    /**
     * Stays empty until init, so a three-argument call made earlier yields a line such as
     * "-[Home.onCreate]-started".
     */
    private static String appVersionACode = "";
    /**
     * Set true here with no setter in this class; it is the only filter on output, since the
     * configuration accepts every level.
     */
    private static boolean isDebug = true;
    /**
     * Read by MyDateFileNameGenerator each time it names a file, so it must be set by init before
     * the first log line is written.
     */
    private static boolean mIsMain;

    public static class MyClassicFlattener extends PatternFlattener {
        /**
         * {d ...} is the timestamp to milliseconds, {l} the level letter, {t} the tag and {m} the
         * message, e.g. "... D/XLOG: hello".
         */
        private static final String DEFAULT_PATTERN = "{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}";

        public MyClassicFlattener() {
            super(DEFAULT_PATTERN);
        }
    }

    public static class MyDateFileNameGenerator extends DateFileNameGenerator {
        @Override
        public String generateFileName(int logLevel, long timestamp) {
            // The hour in the pattern gives one file per clock hour. A new formatter per call
            // avoids sharing a SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            // The "main" prefix keeps files of the main process apart from other callers writing
            // to the same folder, e.g. "car-log-main-<date>_14.log" versus
            // "car-log-<date>_14.log".
            if (mIsMain) {
                return "car-log-main-" + sdf.format(new Date(timestamp)) + ".log";
            } else {
                return "car-log-" + sdf.format(new Date(timestamp)) + ".log";
            }
        }
    }

    public static void init(Context context, Boolean isMain) {
        init(context, isMain, FOLDER_PATH);
    }

    public static void init(Context context, Boolean isMain, String folder) {
        // Unboxing happens here, so a null isMain throws NullPointerException before anything else
        // is set up.
        mIsMain = isMain;

        // A null or empty folder keeps the current FOLDER_PATH.
        if (!TextUtils.isEmpty(folder)) {
            FOLDER_PATH = folder;
        }

        LogConfiguration config = new LogConfiguration.Builder().logLevel(LogLevel.VERBOSE)
                .tag(GLOBAL_TAG)
                .build();
        // The directory is chosen once. If the mount state changes later, files keep going to the
        // directory picked here.
        String path = getLogDir(context);
        appVersionACode = getAppVersionName(context);
        // 打印到文件中去
        Printer filePrinter = new FilePrinter
                .Builder(path)                                                         // 指定保存日志文件的根路径
                .fileNameGenerator(new MyDateFileNameGenerator())               // 指定日志文件名生成器
                .backupStrategy(new NeverBackupStrategy())                      // 指定日志文件备份策略
                .logFlattener(new MyClassicFlattener())                      //指定日志平铺器
                .build();
        // An IllegalStateException from XLog.init is printed and swallowed. mIsMain, FOLDER_PATH
        // and appVersionACode, already updated above, stay changed even if the printer was not
        // installed.
        try {
            // 初始化全局日志配置, 只输出到文件
            XLog.init(config,
                    filePrinter
            );

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    private static String getExternalPath() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER_PATH + File.separator + LOG_FOLDER_PATH).getPath();
    }

    private static String getInternalPath(Context context) {
        return new File(context.getFilesDir(), FOLDER_PATH + File.separator + LOG_FOLDER_PATH).getPath();
    }

    public static String getLogDir(Context context) {
        // External storage is used only when its state is exactly MEDIA_MOUNTED; any other state
        // falls back to the app's files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return getExternalPath();
        } else {
            return getInternalPath(context);
        }
    }


    /**
     * Builds the prefix used by the three-argument logging methods, e.g. versionName "1.2" and
     * code 12 give "versionName=1.2&versionCode=12".
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("versionName=%s&versionCode=%s", versionName, versionCode);
    }

    /**
     * Unlike the other methods here, this one is not gated by isDebug. It formats
     * "<prefix>-[className.method]-msg". A call such as w("a", "b", null) does not compile,
     * because it also matches w(String, String, Throwable).
     */
    public static void w(String className, String method, String msg) {
        String result = String.format("%s-[%s.%s]-%s", appVersionACode, className, method, msg);
        XLog.tag(GLOBAL_TAG).w(result);
    }

    /**
     * Same "<prefix>-[className.method]-msg" layout as the ungated w, but dropped when isDebug is
     * false.
     */
    public static void V(String className, String method, String msg) {
        if (isDebug) {
            String result = String.format("%s-[%s.%s]-%s", appVersionACode, className, method, msg);
            XLog.tag(GLOBAL_TAG).v(result);
        }
    }

    public static void D(String className, String method, String msg) {
        if (isDebug) {
            String result = String.format("%s-[%s.%s]-%s", appVersionACode, className, method, msg);
            XLog.tag(GLOBAL_TAG).d(result);
        }
    }

    public static void I(String className, String method, String msg) {
        if (isDebug) {
            String result = String.format("%s-[%s.%s]-%s", appVersionACode, className, method, msg);
            XLog.tag(GLOBAL_TAG).i(result);
        }
    }

    /**
     * These single-argument uppercase forms read GLOBAL_TAG on each call, while the lowercase
     * forms use the tag fixed in the configuration at init. The two differ only if GLOBAL_TAG is
     * reassigned after init.
     */
    public static void V(String msg) {
        if (isDebug) {
            XLog.tag(GLOBAL_TAG).v(msg);
        }
    }

    public static void I(String msg) {
        if (isDebug) {
            XLog.tag(GLOBAL_TAG).i(msg);
        }
    }

    public static void D(String msg) {
        if (isDebug) {
            XLog.tag(GLOBAL_TAG).d(msg);
        }
    }

    /**
     * The object goes to XLog as is, and XLog decides how it is rendered as text.
     */
    public static void v(Object msg) {
        if (isDebug) {
            XLog.v(msg);
        }
    }

    /**
     * The caller's tag applies to this one call only. Passing a literal null as the second
     * argument to a two-argument v does not compile, since the String, Object[] and Throwable
     * overloads all match and none is most specific.
     */
    public static void v(String tag, Object msg) {
        if (isDebug) {
            XLog.tag(tag).v(msg);
        }
    }

    public static void v(Object[] msg) {
        if (isDebug) {
            XLog.v(msg);
        }
    }

    public static void v(String tag, Object[] msg) {
        if (isDebug) {
            XLog.tag(tag).v(msg);
        }
    }

    public static void v(String msg) {
        if (isDebug) {
            XLog.v(msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            XLog.tag(tag).v(msg);
        }
    }

    /**
     * The Throwable goes to XLog with the message rather than being formatted here.
     */
    public static void v(String msg, Throwable tr) {
        if (isDebug) {
            XLog.v(msg, tr);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isDebug) {
            XLog.tag(tag).v(msg, tr);
        }
    }

    public static void d(Object msg) {
        if (isDebug) {
            XLog.d(msg);
        }
    }

    public static void d(String tag, Object msg) {
        if (isDebug) {
            XLog.tag(tag).d(msg);
        }
    }

    public static void d(Object[] msg) {
        if (isDebug) {
            XLog.d(msg);
        }
    }

    public static void d(String tag, Object[] msg) {
        if (isDebug) {
            XLog.tag(tag).d(msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            XLog.d(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            XLog.tag(tag).d(msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (isDebug) {
            XLog.d(msg, tr);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDebug) {
            XLog.tag(tag).d(msg, tr);
        }
    }

    public static void i(Object msg) {
        if (isDebug) {
            XLog.i(msg);
        }
    }

    public static void i(String tag, Object msg) {
        if (isDebug) {
            XLog.tag(tag).i(msg);
        }
    }

    public static void i(Object[] msg) {
        if (isDebug) {
            XLog.i(msg);
        }
    }

    public static void i(String tag, Object[] msg) {
        if (isDebug) {
            XLog.tag(tag).i(msg);
        }
    }

    public static void i(String msg) {
        if (isDebug) {
            XLog.i(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            XLog.tag(tag).i(msg);
        }
    }

    public static void i(String msg, Throwable tr) {
        if (isDebug) {
            XLog.i(msg, tr);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isDebug) {
            XLog.tag(tag).i(msg, tr);
        }
    }

    /**
     * Gated by isDebug, unlike w(className, method, msg) above.
     */
    public static void w(Object msg) {
        if (isDebug) {
            XLog.w(msg);
        }
    }

    public static void w(String tag, Object msg) {
        if (isDebug) {
            XLog.tag(tag).w(msg);
        }
    }

    public static void w(Object[] msg) {
        if (isDebug) {
            XLog.w(msg);
        }
    }

    public static void w(String tag, Object[] msg) {
        if (isDebug) {
            XLog.tag(tag).w(msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            XLog.w(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            XLog.tag(tag).w(msg);
        }
    }

    public static void w(String msg, Throwable tr) {
        if (isDebug) {
            XLog.w(msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isDebug) {
            XLog.tag(tag).w(msg, tr);
        }
    }

    public static void e(Object msg) {
        if (isDebug) {
            XLog.e(msg);
        }
    }

    public static void e(String tag, Object msg) {
        if (isDebug) {
            XLog.tag(tag).e(msg);
        }
    }

    public static void e(Object[] msg) {
        if (isDebug) {
            XLog.e(msg);
        }
    }

    public static void e(String tag, Object[] msg) {
        if (isDebug) {
            XLog.tag(tag).e(msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            XLog.e(msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            XLog.tag(tag).e(msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (isDebug) {
            XLog.e(msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            XLog.tag(tag).e(msg, tr);
        }
    }

    /**
     * Format the string as a json and log as debug level.
     *
     * @param json a string in json format.
     */
    public static void json(String json) {
        if (isDebug) {
            XLog.json(json);
        }
    }


    /**
     * Tagged form of json; the tag applies to this call only.
     */
    public static void json(String tag, String json) {
        if (isDebug) {
            XLog.tag(tag).json(json);
        }
    }

    /**
     * The string goes to XLog for formatting as XML; it is gated like the other methods.
     */
    public static void xml(String xml) {
        if (isDebug) {
            XLog.xml(xml);
        }
    }

    public static void xml(String tag, String xml) {
        if (isDebug) {
            XLog.tag(tag).xml(xml);
        }
    }

    /**
     * Both locations are scanned whatever the current mount state, so files written to internal
     * storage while external storage was unmounted are still returned. The external files come
     * first in the list.
     */
    public static List<File> getLogs(Context context) {
        List<File> outFiles = new ArrayList<>();

        File f = new File(getExternalPath());
        outFiles.addAll(getFiles(f));

        File f2 = new File(getInternalPath(context));
        outFiles.addAll(getFiles(f2));
        return outFiles;
    }

    public static List<File> getFiles(File file) {
        List<File> temp = new ArrayList<>();
        if (file.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read, so that
            // case yields an empty list.
            File[] fs = file.listFiles();
            if (fs != null) {
                long currentTime = System.currentTimeMillis();
                for (int i = 0; i < fs.length; i++) {
                    File tempF = fs[i];
                    // The absolute value excludes files dated more than MAX_SAVE_DAYS (172,800,000
                    // ms) in either the past or the future. For example, a file modified 30 hours
                    // ago is kept and one modified 50 hours ago is skipped. Entries are not
                    // checked for being plain files.
                    if (tempF.exists() && Math.abs(currentTime - tempF.lastModified()) < MAX_SAVE_DAYS) {
                        temp.add(tempF);
                    }
                }
            }
        }
        // Returns an empty list, never null, when the folder is missing or holds nothing recent.
        return temp;
    }

}
