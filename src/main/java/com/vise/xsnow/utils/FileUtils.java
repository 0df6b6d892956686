/*
 * Static helpers for files on the device's shared storage: a daily append-only text log in a fixed
 * /sdcard directory, a small file holding one saved string, asset copying, path choice and
 * single-file deletion. The two log writers build today's file name with getMsgNowTimeLogByTag,
 * ask getAllFileName whether that name is already listed in the directory, open an appending
 * stream through createFileOutputStream if it is not, and then prefix each line with a timestamp
 * from getMsgNowTime that formatTime checks again. Several path helpers test
 * Environment.getExternalStorageState and fall back to Context.getFilesDir when external storage
 * is not mounted. Many methods catch failures and print them, so callers see null, false or an
 * empty string instead of an exception.
 */
package com.vise.xsnow.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.vise.xsnow.log.MGLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件处理工具类
 */
public class FileUtils {

    public static final boolean isMDebug = true;
    /**
     * 在 MG_Location 目录下以追加方式打开 {filename}.txt
     *
     * @param filename 文件名
     * @return 文件输出流，打开失败返回null
     */
    public static FileOutputStream createFileOutputStream(String filename) {
        // The directory is created only one level deep with mkdir, and its result is ignored. A
        // failed create shows up later as a FileNotFoundException, which makes this method return
        // null.
        File file = new File("//sdcard//MG_Location");
        if (!file.exists()) {
            file.mkdir();
        }
        // Callers pass a name without an extension, so a tag-based name such as yyyy-MM-dd_wakeup
        // becomes yyyy-MM-dd_wakeup.txt.
        String filename_log = filename + ".txt";
        File parentFile = new File(file.getAbsolutePath());
        File file_full_name = new File(parentFile, filename_log);
        FileOutputStream fileOutputStream = null;
        try {
            // Opening with append=true keeps the lines already written that day and creates the
            // file if it is absent. On failure the stack trace is printed and null is returned, so
            // every caller must check for null.
            fileOutputStream = new FileOutputStream(file_full_name, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileOutputStream;
    }

    /**
     * Deletes the entry picked by Collections.min, but only when the list holds exactly four
     * files. File ordering compares abstract path names, so with date-prefixed names for the same
     * tag the lexically smallest path, which is the earliest date, is the one removed.
     */
    private static void deleteFileBListy(ArrayList<File> listfile) {
        if (listfile != null && listfile.size() == 4) {
            String noteLastLog = Collections.min(listfile).getPath();
            FileUtils.deleteFileByPath(noteLastLog);
        }
    }

    /**
     * Returns true when some entry in the log directory has exactly the given name, compared
     * case-sensitively with its extension. A missing directory or no match gives false. A null
     * listing throws inside the try, is printed, and also ends as false.
     */
    public static boolean getAllFileName(String name) {
        boolean isSameName = false;
        try {
            File dir = new File("/sdcard/MG_Location/");
            if (!dir.isDirectory()) {
                return false;
            }
            File[] listFiles = dir.listFiles();
            for (int i = 0; i < listFiles.length; i++) {
                if (name.equals((listFiles[i].getName()))) {
                    isSameName = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSameName;
    }

    /**
     * True only when the log directory exists and lists zero entries. A missing directory, a null
     * listing or any non-empty listing gives false.
     */
    public static boolean judgeAllFileName() {
        boolean isZero = false;
        try {
            File dir = new File("/sdcard/MG_Location/");
            if (!dir.isDirectory()) {
                return false;
            }
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                if (listFiles.length == 0) {
                    isZero = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isZero;
    }

    /**
     * Uses the current date only, so the name changes at local midnight: the tag wakeup gives
     * yyyy-MM-dd_wakeup. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String getMsgNowTimeLogByTag(String tag) {
        // 文件名格式  {date}_{tag}

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date date = new Date();

        String temp = sdf.format(date);
        String filename = temp + "_" + tag;
        return filename;

    }

    /**
     * 带时间前缀写入一行日志
     *
     * @param fileOutputStream
     * @param str
     */
    public static void wiriteSendErrorLogToScard(FileOutputStream fileOutputStream, String str) {

        // Order of steps: make sure today's wakeup file exists, build the timestamp prefix, then
        // write the text followed by a single newline byte.
        try {
            //当天文件名不存在，则为重新创建
            if (!getAllFileName(FileUtils.getMsgNowTimeLogByTag("wakeup") + ".txt")) {
                // The new stream replaces only the local parameter. The caller's reference is not
                // updated, and nothing here closes the stream.
                fileOutputStream = createFileOutputStream(FileUtils.getMsgNowTimeLogByTag("wakeup"));
            }
            Long timeLong = System.currentTimeMillis();
            Date date = new Date(timeLong);
            String temp = getMsgNowTime(date);
            // getMsgNowTime already yields the zero-padded pattern, so formatTime normally returns
            // the same text. It returns null only for years before 2015, and the concatenation
            // below would then start the line with the text null.
            String timegps = FileUtils.formatTime(temp);
            str = timegps + str;
            if (fileOutputStream != null) {
                // String.getBytes uses the platform default charset. No separator is inserted
                // between the timestamp and str, so the caller supplies any leading space.
                fileOutputStream.write(str.getBytes());
                fileOutputStream.write('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as wiriteSendErrorLogToScard, but for the daily file of the broadcastreceiver tag.
     */
    public static void wiriteSendBroadLogToScard(FileOutputStream fileOutputStream, String str) {

        try {
            //当天文件名不存在，则为重新创建
            if (!getAllFileName(FileUtils.getMsgNowTimeLogByTag("broadcastreceiver") + ".txt")) {
                fileOutputStream = createFileOutputStream(FileUtils.getMsgNowTimeLogByTag("broadcastreceiver"));
            }
            Long timeLong = System.currentTimeMillis();
            Date date = new Date(timeLong);
            String temp = getMsgNowTime(date);
            String timegps = FileUtils.formatTime(temp);
            str = timegps + str;
            if (fileOutputStream != null) {
                fileOutputStream.write(str.getBytes());
                fileOutputStream.write('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    public static boolean deleteFileByPath(String filePath) {
        boolean flag = false;
        SecurityManager checker = new SecurityManager();

        File file = new File(filePath);
        checker.checkDelete(file.toString());
        // Only regular files are deleted; directories and missing paths return false. flag records
        // that delete was called, and the boolean returned by File.delete is not consulted.
        if (file.isFile()) {
            try {
                file.delete();
                flag = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 删除单个文件
     *
     * @param fileName 被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String fileName) {
        boolean flag = false;
        SecurityManager checker = new SecurityManager();

        // An empty name returns false without touching the disk. A null name throws
        // NullPointerException from equals.
        if (!fileName.equals("")) {
            File path = new File("/sdcard/MG_Location/");
            // The name is appended straight to getPath, which has no trailing slash, so fileName
            // must start with a separator. For example, /a.txt resolves to
            // /sdcard/MG_Location/a.txt.
            File file = new File(path.getPath() + fileName);
            checker.checkDelete(file.toString());
            if (file.isFile()) {
                try {
                    file.delete();
                    flag = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter is shared between threads. HH
     * gives 24-hour output, for example 20:05:09 for five past eight in the evening.
     */
    public static String getMsgNowTime(Date date) {
        SimpleDateFormat sdfMsg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String tempMsg = sdfMsg.format(date);
        return tempMsg;
    }

    /**
     * find searches for six digit groups anywhere in the text and need not match the whole string;
     * they are then printed again zero-padded, so a single-digit month 3 becomes 03. The result is
     * null when nothing matches, when a group overflows int or when the year is below 2015.
     */
    private static String formatTime(String time) {
        String s = "\\s*(\\d+)-(\\d+)-(\\d+)\\s+(\\d+):(\\d+):(\\d+)\\s*";
        Pattern pt = Pattern.compile(s);
        Matcher mt = pt.matcher(time);
        if (mt.find()) {
            int y;
            int M;
            int d;
            int h;
            int m;
            int s2;
            try {
                y = Integer.parseInt(mt.group(1));
                M = Integer.parseInt(mt.group(2));
                d = Integer.parseInt(mt.group(3));
                h = Integer.parseInt(mt.group(4));
                m = Integer.parseInt(mt.group(5));
                s2 = Integer.parseInt(mt.group(6));
            } catch (Exception ex) {
                // Reached when a digit group is too large for int, for example a run of ten or
                // more digits.
                return null;
            }
            // check time validity
            if (y < 2015) {
                return null;
            }
            return String.format("%04d-%02d-%02d %02d:%02d:%02d", y, M, d, h, m, s2);
        }
        return null;
    }

    /**
     * Copies the asset style.data to stylePath only when no file exists there yet, so an existing
     * file is never refreshed. A null context returns at once.
     */
    public static void copyMapStypeFile(String stylePath, Context context) {
        InputStream in = null;
        FileOutputStream out = null;
        if (context == null) {
            return;
        }
        try {
            in = context.getResources().getAssets().open("style.data");
            File destFile = new File(stylePath);
            if (!destFile.exists()) {
                // createNewFile needs the parent directory to exist. Otherwise an IOException is
                // printed and nothing is copied.
                destFile.createNewFile();
                out = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int count;
                // The asset is copied in 4096-byte chunks, writing only count bytes each time,
                // until read returns -1 at its end.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.flush();
                out.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases both streams when the copy throws part-way through.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 读取SD卡数据
     *
     * @return 读取的内容，失败返回空字符串
     */
    public static String readUidFSDCard() {
        // Reads the file named telphone at the external storage root, the same path saveToSDCard
        // writes. Each byte becomes one char, so ASCII content such as digits reads back exactly.
        // The result is an empty string when storage is not mounted, the file is missing or any
        // exception occurs.
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File file = new File(sdCardDir, "telphone");
                if (file.exists()) {
                    InputStream in = new FileInputStream(file.getPath());
                    int temp;
                    String phoneuid = new String();
                    while ((temp = in.read()) != -1) {
                        phoneuid += ((char) temp);
                    }
                    in.close();
                    MGLogger.d("保存手机号读取数据", "" + phoneuid);
                    return phoneuid;
                } else {
                    MGLogger.d("保存手机号读取数据", "读取数据文件不存在");
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SD卡已挂载时保存内容
     *
     * @param content
     * @return 保存成功返回true
     */
    public static boolean JudgeSdcard(String content) {
        // True only if storage is mounted and saveToSDCard completes. Any exception from the write
        // gives false.
        boolean state = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (state) {
            try {
                saveToSDCard(content);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
        return true;

    }

    /**
     * 保存在SD卡上
     *
     * @throws Exception
     */
    private static void saveToSDCard(String content) throws Exception {
        // Writes with a non-appending stream, so each save replaces the whole previous content of
        // telphone.
        File file = new File(Environment.getExternalStorageDirectory(),
                "telphone");
        MGLogger.d("保存手机号保存uid路径--", "" + file.getPath());
        // If write throws, the exception goes up to JudgeSdcard before close is reached.
        OutputStream outstream = new FileOutputStream(file);
        outstream.write(content.getBytes());
        outstream.close();
    }

    //-------进行HmacSHa1加密--------------------
    private static final String MAC_NAME = "HmacSHA1";
    /**
     * UTF-8 is used for both the key and the text, so the same strings give the same MAC on any
     * device.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * 使用 HMAC-SHA1 签名方法对对encryptText进行签名
     *
     * @param encryptText 被签名的字符串
     * @param encryptKey  密钥
     * @return
     * @throws Exception
     */
    private static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey)
            throws Exception {
        // The result is the raw 20-byte HMAC-SHA1 digest, not hex or Base64, so any caller must
        // encode it itself. Failures from getInstance or init propagate as Exception.
        byte[] data = encryptKey.getBytes(ENCODING);
        // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
        SecretKeySpec secretKey = new SecretKeySpec(data, MAC_NAME);
        // 生成一个指定 Mac 算法 的 Mac 对象
        Mac mac = Mac.getInstance(MAC_NAME);
        // 用给定密钥初始化 Mac 对象
        mac.init(secretKey);

        byte[] text = encryptText.getBytes(ENCODING);
        // 完成 Mac 操作
        return mac.doFinal(text);
    }

    /**
     * 在文件结尾追加内容
     *
     * @param SrcFileName
     * @param strAdd
     */
    public static void appendMethodB(String SrcFileName, String strAdd)
    {
        // FileWriter in append mode creates the file if it is absent and adds strAdd without a
        // newline, in the platform default charset. If write throws, close is skipped and the
        // exception is printed.
        try {
            FileWriter fw = new FileWriter(SrcFileName, true);
            fw.write(strAdd);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 取 /storage 下第一个非内置存储目录中的 DCIM/Camera 路径
     * @return
     */
    public static String getSDCardFoXinfengWeiYe() {
        // Scans /storage and takes the first subdirectory whose path does not end in emulated or
        // self. listFiles returns entries in no defined order, so with several such volumes the
        // one picked can vary.
        File file = new File("/storage");
        String newPtah = null;
        if (file.exists() && file.isDirectory()) {
            File subFiles[] = file.listFiles();
            if (subFiles != null) {
                for (File file1 : subFiles) {
                    String path = file1.getPath();
                    if (file1.isDirectory() && !path.endsWith("emulated") && !path.endsWith("self")) {
                        newPtah = path;
                        break;
                    }
                }
            }
        }
        // When nothing matched, newPtah is null and this File constructor uses the child alone.
        // The returned path is then DCIM/Camera resolved against the process working directory.
        File file1 = new File(newPtah, "DCIM/Camera");
        return file1.getAbsolutePath();
    }

    /**
     * Builds a fresh .mp4 path in a video folder, on external storage when it is mounted and in
     * the app's files directory otherwise. Both directory levels are created with mkdirs, and
     * their results are ignored.
     */
    public static String getPathForUserEventVideo(Context context) {
        String videoPath = null;
        String parentPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            parentPath = Environment.getExternalStorageDirectory() + "/mapgoocartool";
            videoPath = parentPath + "/video/";
        } else {
            parentPath = context.getFilesDir().getAbsolutePath();
            videoPath = parentPath + "/video/";
        }
        File mianPathFile = new File(parentPath);
        if (!mianPathFile.exists()) {
            mianPathFile.mkdirs();
        }

        File finalPathFile = new File(videoPath);
        if (!finalPathFile.exists()) {
            finalPathFile.mkdirs();
        }
        String pictureName = CryptoUtils.MD5Encode(String.valueOf(System.currentTimeMillis())) + ".mp4";
        return videoPath + pictureName;
    }


    /**
     * A null or empty path gives false without touching the disk. Directories count as existing.
     */
    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    /**
     * Only computes the path and does not create the directory: it uses external storage when
     * mounted, and getFilesDir otherwise.
     */
    public static String getDirPath(Context context, String dirName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(Environment.getExternalStorageDirectory(), dirName).getAbsolutePath();
        } else {
            return new File(context.getFilesDir(), dirName).getAbsolutePath();
        }
    }
}
