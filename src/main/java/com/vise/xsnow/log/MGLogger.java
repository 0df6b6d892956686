package com.vise.xsnow.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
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

/**
 * @See 备注：基于xlog实现的MGLogger
 */
public class MGLogger {
    /**
     * These limits are public and non-final. LogClearManager reads them on every pass, so changes
     * take effect at the next cleanup. 48 h = 172,800,000 ms.
     */
    public static long MAX_SAVE_DAYS = 48 * 3600 * 1000;//默认日志只保留48小时（Milliseconds)

    public static long MAX_SAVE_TIME_WHEN_BOOT = 3 * 3600 * 1000;//boot启动后日志最多保留3小时
    public static long MAX_SAVE_FILE_SIZE_WHEN_BOOT = 3 * 1024 * 1024;//boot启动后日志保留3M大小（字节）

    public static int RELEASE_LOGLEVEL = 7;
    /**
     * 84 MB = 88,080,384 bytes. This is compared against the summed size of one log folder.
     */
    public static long MAX_SAVE_SIZE_LOG = 84 * 1024 * 1024;//log最大占用空间，默认值84M
    public static long MAX_SAVE_SIZE_CRASH = 5 * 1024 * 1024;//crash保留5M

    /**
     * Private and always true here, so every isDebug-gated call below logs.
     */
    private static boolean isDebug = true;//是否为测试模式
    public static String LOG_FOLDER_PATH = "logcat";//log存放的文件夹的路径

    public static String GLOBAL_TAG = "XLOG";//默认的TAG
    public static String FOLDER_PATH = "chezaixian";//基地址


    private static String appVersionACode = "";

    private static boolean mIsMain = false;

    public static void init(Context context, Boolean isMainProcess) {
        init(context, isMainProcess, FOLDER_PATH);
    }

    /**
     * 初始化
     *
     * @param context         上下文
     * @param isMainProcess   是否为主进程
     * @param folderPathParam 存放log的地址，地址格式:${Environment.getExternalStorageDirectory}/${folderPathParam}/logcat
     */
    public static void init(Context context, Boolean isMainProcess, String folderPathParam) {
        // FOLDER_PATH and mIsMain are set before the paths and file printer are built, because
        // both read them. A null or empty folderPathParam keeps the current FOLDER_PATH.
        mIsMain = isMainProcess;
        if (!TextUtils.isEmpty(folderPathParam)) {
            FOLDER_PATH = folderPathParam;
        }

        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.VERBOSE)             // 指定日志级别，低于该级别的日志将不会被打印
                .tag(GLOBAL_TAG)                                  // 指定 TAG
                .build();


        // The external or internal folder is chosen once, at init. A later mount change does not
        // move the log file.
        String path = getLogDir(context);
        // Filled in here, so messages logged before init carry an empty prefix, e.g.
        // "-[Tag.method]-text".
        appVersionACode = getAppVersionName(context);

        Printer androidPrinter = new AndroidPrinter();             // 通过 android.util.Log 打印日志的打印器
        Printer filePrinter = new FilePrinter                      // 打印日志到文件的打印器
                .Builder(path)                                 // 指定保存日志文件的路径
                .fileNameGenerator(new MyDateFileNameGenerator())        // 指定日志文件名生成器
                .backupStrategy(new NeverBackupStrategy())   // 指定日志文件备份策略
                .logFlattener(new MyClassicFlattener())       // 指定日志平铺器
                .build();

        try {
            // Only filePrinter is passed, so output goes to files and not to logcat.
            XLog.init(                                 // 初始化 XLog
                    config,                                // 指定日志配置
                    filePrinter

            );
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static String getLogDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return getExternalPath();
        } else {
            return getInternalPath(context);
        }
    }

    /**
     * 外部存储路径
     *
     * @return
     */
    private static String getExternalPath() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER_PATH + File.separator + LOG_FOLDER_PATH)
                .getPath();
    }


    /**
     * 内部存储目录
     *
     * @param context
     * @return
     */
    private static String getInternalPath(Context context) {
        return new File(context.getFilesDir(), FOLDER_PATH + File.separator + LOG_FOLDER_PATH)
                .getPath();
    }

    private static String getAppVersionName(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gives e.g. "versionName=1.2&versionCode=12". If package lookup fails, it gives
        // "versionName=&versionCode=0".
        return String.format("versionName=%s&versionCode=%s", versionName, versionCode);
    }


    /**
     * Unlike the other helpers, this one logs whether or not isDebug is set. Output looks like
     * "versionName=1.2&versionCode=12-[Tag.method]-text".
     */
    public static void w(String tagfile, String method, String msgsss) {
        String msg = String.format("%s-[%s.%s]-%s", appVersionACode, tagfile, method, msgsss);
        XLog.tag(GLOBAL_TAG).w(msg);
    }

    public static void V(String tagfile, String method, String msgsss) {
        if (isDebug) {
            String msg = String.format("%s-[%s.%s]-%s", appVersionACode, tagfile, method, msgsss);
            XLog.tag(GLOBAL_TAG).v(msg);
        }
    }

    public static void D(String tagFile, String method, String msg) {

        if (isDebug) {
            String msgsss = String.format("%s-[%s.%s]-%s", appVersionACode, tagFile, method, msg);

            XLog.tag(GLOBAL_TAG).d(msgsss);
        }
    }

    public static void I(String tagfile, String method, String msgsss) {
        if (isDebug) {
            String msg = String.format("%s-[%s.%s]-%s", appVersionACode, tagfile, method, msgsss);
            XLog.tag(GLOBAL_TAG).i(msg);
        }
    }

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
     * Log default v with default tag
     *
     * @param object object to log
     */
    public static void v(Object object) {
        // Every overload below forwards to XLog only when isDebug is true. Calls without an
        // explicit tag use GLOBAL_TAG from the init configuration.
        if (isDebug)
            XLog.v(object);

    }

    /**
     * Log v with given tag
     *
     * @param tag    tag to use
     * @param object object to log
     */
    public static void v(String tag, Object object) {

        if (isDebug)
            XLog.tag(tag).v(object);

    }

    /**
     * Log multi-argument v with default tag
     *
     * @param objects multi-argument(array) to log
     */
    public static void v(Object[] objects) {

        if (isDebug)
            XLog.v(objects);

    }

    /**
     * Log multi-argument v with given tag
     *
     * @param tag     tag to use
     * @param objects multi-argument(array) to log
     */
    public static void v(String tag, Object[] objects) {

        if (isDebug)
            XLog.tag(tag).v(objects);

    }

    /**
     * Log v with given message with default tag
     *
     * @param msg message to log
     */
    public static void v(String msg) {

        if (isDebug)
            XLog.v(msg);

    }


    /**
     * Log v with given message with given tag
     *
     * @param tag     tag to use
     * @param message message to log
     */
    public static void v(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).v(message);

    }

    /**
     * Log message and throwable exception with default tag
     *
     * @param tag       message to log
     * @param throwable throwable exception to log
     */
    public static void v(String tag, Throwable throwable) {

        // The first argument goes to XLog as message text under the default tag; it is not used as
        // a tag. The same holds for d, i, w and e with (String, Throwable).
        if (isDebug)
            XLog.v(tag, throwable);

    }

    /**
     * Log v with given message and exception with given tag
     *
     * @param tag       tag to use
     * @param message   message to log
     * @param throwable throwable exception to log
     */
    public static void v(String tag, String message, Throwable throwable) {

        if (isDebug)
            XLog.tag(tag).v(message, throwable);

    }

    /**
     * Log default d with default tag
     *
     * @param object object to log
     */
    public static void d(Object object) {

        if (isDebug)
            XLog.d(object);

    }

    /**
     * Log d with given tag
     *
     * @param tag    tag to use
     * @param object object to log
     */
    public static void d(String tag, Object object) {

        if (isDebug)
            XLog.tag(tag).d(object);

    }

    /**
     * Log multi-argument d with default tag
     *
     * @param objects multi-argument(array) to log
     */
    public static void d(Object[] objects) {

        if (isDebug)
            XLog.d(objects);

    }

    /**
     * Log multi-argument d with given tag
     *
     * @param tag     tag to use
     * @param objects multi-argument(array) to log
     */
    public static void d(String tag, Object[] objects) {

        if (isDebug)
            XLog.tag(tag).d(objects);

    }

    /**
     * Log d with given message with default tag
     *
     * @param msg message to log
     */
    public static void d(String msg) {

        if (isDebug)
            XLog.d(msg);

    }

    /**
     * Log d with given message with given tag
     *
     * @param tag     tag to use
     * @param message message to log
     */
    public static void d(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).d(message);

    }

    /**
     * Log message and throwable exception with default tag
     *
     * @param tag       message to log
     * @param throwable throwable exception to log
     */
    public static void d(String tag, Throwable throwable) {

        if (isDebug)
            XLog.d(tag, throwable);

    }

    /**
     * Log d with given message and exception with given tag
     *
     * @param tag       tag to use
     * @param message   message to log
     * @param throwable throwable exception to log
     */
    public static void d(String tag, String message, Throwable throwable) {

        if (isDebug)
            XLog.tag(tag).d(message, throwable);

    }

    /**
     * Log default i with default tag
     *
     * @param object object to log
     */
    public static void i(Object object) {

        if (isDebug)
            XLog.i(object);

    }

    /**
     * Log i with given tag
     *
     * @param tag    tag to use
     * @param object object to log
     */
    public static void i(String tag, Object object) {

        if (isDebug)
            XLog.tag(tag).i(object);

    }

    /**
     * Log multi-argument i with default tag
     *
     * @param objects multi-argument(array) to log
     */
    public static void i(Object[] objects) {

        if (isDebug)
            XLog.i(objects);

    }

    /**
     * Log multi-argument i with given tag
     *
     * @param tag     tag to use
     * @param objects multi-argument(array) to log
     */
    public static void i(String tag, Object[] objects) {

        if (isDebug)
            XLog.tag(tag).i(objects);

    }

    /**
     * Log i with given message with default tag
     *
     * @param msg message to log
     */
    public static void i(String msg) {

        if (isDebug)
            XLog.i(msg);

    }

    /**
     * Log i with given message with given tag
     *
     * @param tag     tag to use
     * @param message message to log
     */
    public static void i(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).i(message);

    }

    /**
     * Log message and throwable exception with default tag
     *
     * @param tag       message to log
     * @param throwable throwable exception to log
     */
    public static void i(String tag, Throwable throwable) {

        if (isDebug)
            XLog.i(tag, throwable);

    }

    /**
     * Log i with given message and exception with given tag
     *
     * @param tag       tag to use
     * @param message   message to log
     * @param throwable throwable exception to log
     */
    public static void i(String tag, String message, Throwable throwable) {

        if (isDebug)
            XLog.tag(tag).i(message, throwable);

    }

    /**
     * Log default w with default tag
     *
     * @param object object to log
     */
    public static void w(Object object) {

        if (isDebug)
            XLog.w(object);

    }

    /**
     * Log w with given tag
     *
     * @param tag    tag to use
     * @param object object to log
     */
    public static void w(String tag, Object object) {

        if (isDebug)
            XLog.tag(tag).w(object);

    }

    /**
     * Log multi-argument w with default tag
     *
     * @param objects multi-argument(array) to log
     */
    public static void w(Object[] objects) {

        if (isDebug)
            XLog.w(objects);

    }

    /**
     * Log multi-argument w with given tag
     *
     * @param tag     tag to use
     * @param objects multi-argument(array) to log
     */
    public static void w(String tag, Object[] objects) {

        if (isDebug)
            XLog.tag(tag).w(objects);

    }

    /**
     * Log w with given message with default tag
     *
     * @param msg message to log
     */
    public static void w(String msg) {

        if (isDebug)
            XLog.w(msg);

    }

    /**
     * Log w with given message with given tag
     *
     * @param tag     tag to use
     * @param message message to log
     */
    public static void w(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).w(message);

    }

    /**
     * Log message and throwable exception with default tag
     *
     * @param tag       message to log
     * @param throwable throwable exception to log
     */
    public static void w(String tag, Throwable throwable) {

        if (isDebug)
            XLog.w(tag, throwable);

    }

    /**
     * Log w with given message and exception with given tag
     *
     * @param tag       tag to use
     * @param message   message to log
     * @param throwable throwable exception to log
     */
    public static void w(String tag, String message, Throwable throwable) {

        if (isDebug)
            XLog.tag(tag).w(message, throwable);

    }

    /**
     * Log default e with default tag
     *
     * @param object object to log
     */
    public static void e(Object object) {

        if (isDebug)
            XLog.e(object);

    }

    /**
     * Log e with given tag
     *
     * @param tag    tag to use
     * @param object object to log
     */
    public static void e(String tag, Object object) {

        if (isDebug)
            XLog.tag(tag).e(object);

    }

    /**
     * Log multi-argument e with default tag
     *
     * @param objects multi-argument(array) to log
     */
    public static void e(Object[] objects) {

        if (isDebug)
            XLog.e(objects);

    }

    /**
     * Log multi-argument e with given tag
     *
     * @param tag     tag to use
     * @param objects multi-argument(array) to log
     */
    public static void e(String tag, Object[] objects) {

        if (isDebug)
            XLog.tag(tag).e(objects);

    }

    /**
     * Log e with given message with default tag
     *
     * @param msg message to log
     */
    public static void e(String msg) {

        if (isDebug)
            XLog.e(msg);

    }

    /**
     * Log e with given message with given tag
     *
     * @param tag     tag to use
     * @param message message to log
     */
    public static void e(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).e(message);

    }

    /**
     * Log message and throwable exception with default tag
     *
     * @param tag       message to log
     * @param throwable throwable exception to log
     */
    public static void e(String tag, Throwable throwable) {

        if (isDebug)
            XLog.e(tag, throwable);

    }

    /**
     * Log e with given message and exception with given tag
     *
     * @param tag       tag to use
     * @param message   message to log
     * @param throwable throwable exception to log
     */
    public static void e(String tag, String message, Throwable throwable) {

        if (isDebug)
            XLog.tag(tag).e(message, throwable);

    }

    /**
     * Log json with default tag
     * You should call the method if your message is a json string, and it will print in JSON format
     * so that it's easy to read.
     *
     * @param message message to log, should be in json format.
     */
    public static void json(String message) {

        if (isDebug)
            XLog.json(message);

    }

    /**
     * Log json with given tag
     * You should call the method if your message is a json string, and it will print in JSON format
     * so that it's easy to read.
     *
     * @param tag     tag to use
     * @param message message to log, should be in json format.
     */
    public static void json(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).json(message);

    }

    /**
     * Log xml with default tag
     * You should call the method if your message is a xml string, and it will print in XML format
     * so that it's easy to read.
     *
     * @param message message to log, should be in xml format.
     */
    public static void xml(String message) {

        if (isDebug)
            XLog.xml(message);

    }

    /**
     * Log xml with given tag
     * You should call the method if your message is a xml string, and it will print in XML format
     * so that it's easy to read.
     *
     * @param tag     tag to use
     * @param message message to log, should be in xml format.
     */
    public static void xml(String tag, String message) {

        if (isDebug)
            XLog.tag(tag).xml(message);

    }

    /**
     * 获取所有的日志文件
     *
     * @param context
     * @return
     */
    public static List<File> getLogs(Context context) {
        // Both locations are scanned because the folder in use depends on the mount state at init.
        List<File> listFiles = new ArrayList<File>();
        listFiles.addAll(getFiles(new File(getExternalPath())));
        listFiles.addAll(getFiles(new File(getInternalPath(context))));
        return listFiles;
    }

    /**
     * 获取文件
     *
     * @param fileDir
     * @return
     */
    public static List<File> getFiles(File fileDir) {
        List<File> listFiles = new ArrayList<File>();

        if (fileDir.exists()) {
            File[] files = fileDir.listFiles();
            if (files != null) {
                int size = files.length, i;
                long currentTime = System.currentTimeMillis();
                for (i = 0; i < size; i++) {
                    File fil = files[i];

                    // Math.abs also admits files up to 48 h in the future, so the window is 48 h
                    // either side of now. Subdirectories are returned too if recent.
                    if (fil.exists() && Math.abs(currentTime - fil.lastModified()) < MGLogger.MAX_SAVE_DAYS) {
                        //只保留0~2天的文件
                        listFiles.add(fil);
                    }
                }
            }

        }

        return listFiles;
    }


    public static class MyClassicFlattener extends PatternFlattener {

        /**
         * Produces lines of the form "yyyy-MM-dd HH:mm:ss.SSS <level>/<tag>: <message>".
         */
        private static final String DEFAULT_PATTERN = "{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}";

        public MyClassicFlattener() {
            super(DEFAULT_PATTERN);
        }
    }


    public static class MyDateFileNameGenerator extends DateFileNameGenerator {
        @Override
        public String generateFileName(int logLevel, long timestamp) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
            // keeps the digits ASCII in file names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            // Gives one file per hour, e.g. "car-log-main-yyyy-MM-dd_HH.log". mIsMain is read on
            // every call, so the main and other processes write separate files in the same folder.
            if (mIsMain) {
                return "car-log-main-" + sdf.format(new Date(timestamp)) + ".log";
            } else {
                return "car-log-" + sdf.format(new Date(timestamp)) + ".log";
            }
        }
    }
}
