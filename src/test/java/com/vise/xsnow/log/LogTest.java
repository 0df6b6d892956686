/*
 * Checks MGLogger's hourly log files and LogClearManager's size-triggered cleanup, with
 * QuickShPref holding the boot time set around the cleanup calls. The first test logs one line and
 * polls the file named for the current hour. The second writes 800-byte files with chosen
 * modification times and calls deleteFiles with different size limits.
 */
package com.vise.xsnow.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.vise.xsnow.cache.QuickShPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logsToTheHourlyFileUnderItsFolder() throws Exception {
        MGLogger.init(context, true);
        MGLogger.d("LogTest", "hello log file");
        // The file name carries the hour as yyyy-MM-dd_HH. It is computed right after logging so
        // that it matches the file just written.
        String hour = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US).format(new Date());
        File dir = new File(MGLogger.getLogDir(context));
        assertTrue(dir.getPath().endsWith("chezaixian" + File.separator + "logcat"));
        File file = new File(dir, "car-log-main-" + hour + ".log");
        // The file is polled for up to 5 seconds, because the line may reach it only after d
        // returns.
        long end = System.currentTimeMillis() + 5000;
        while (!(file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("hello log file"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("D/LogTest: hello log file"));
        assertTrue(MGLogger.getLogs(context).contains(file));
    }

    @Test
    public void clearsOldLogsOnceTheFolderIsFull() throws Exception {
        QuickShPref.init(context, true);
        QuickShPref.getInstance().putValueObject(QuickShPref.BOOT_TIME, 0L);
        QuickShPref.getInstance().setObject("kept", new java.util.ArrayList<>(java.util.Arrays.asList("a", "b")));
        assertEquals(java.util.Arrays.asList("a", "b"), QuickShPref.getInstance().getObject("kept", java.util.ArrayList.class));
        assertEquals(Long.valueOf(0L), QuickShPref.getInstance().getLong(QuickShPref.BOOT_TIME));

        File dir = new File(context.getFilesDir(), "old-logs");
        dir.mkdirs();
        // Each file is 800 bytes, so old and fresh total 1600, above the 1000-byte limit. The file
        // modified 3 days (259,200,000 ms) ago is deleted and the fresh one is kept.
        File old = write(new File(dir, "old.log"), System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        File fresh = write(new File(dir, "fresh.log"), System.currentTimeMillis());
        LogClearManager.deleteFiles(dir, 1000);
        assertTrue(fresh.exists());
        assertFalse(old.exists());

        File small = write(new File(dir, "old2.log"), System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // fresh plus old2 make 1600 bytes, far below 10 MiB, so even the 3-day-old file stays.
        LogClearManager.deleteFiles(dir, 10 * 1024 * 1024);
        assertTrue("below the size limit nothing is deleted", small.exists());

        // With the boot time set to now, each pass holds one current file and one 3-day-old file,
        // 1600 bytes in all. Pass 0 makes a.log current and pass 1 makes b.log current, so which
        // file stays follows the times, not the names.
        QuickShPref.getInstance().putValueObject(QuickShPref.BOOT_TIME, System.currentTimeMillis());
        for (int k = 0; k < 2; k++) {
            File pass = new File(dir, "pass" + k);
            pass.mkdirs();
            write(new File(pass, "a.log"), System.currentTimeMillis() - k * 3 * 24 * 3600 * 1000L);
            write(new File(pass, "b.log"), System.currentTimeMillis() - (1 - k) * 3 * 24 * 3600 * 1000L);
            LogClearManager.deleteFiles(pass, 1000);
            assertEquals("the file of the boot time stays, the expired one goes", 1, pass.list().length);
        }
    }

    private static File write(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[800]);
        }
        // The time is set after the stream closes, so the write cannot reset it.
        file.setLastModified(modified);
        return file;
    }
}
