/*
 * Checks the intent DeviceHistory builds for DeviceHistoryView: the device id, today's range and
 * the five-kilometre flag. It also checks that result code 1001 coming back closes the screen with
 * the same code, and DeviceHistoryView's count of minutes between two timestamps.
 */
package com.fw.gps.by.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fw.gps.chezaixian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {

    @Test
    public void todayAndFiveKmOpenHistoryViewAndSessionEndGoesUp() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DeviceHistory.class)
                .putExtra("DeviceId", 7);
        DeviceHistory screen = Robolectric.buildActivity(DeviceHistory.class, start).setup().get();
        // The same pattern the screen uses for dates. The end time is matched by pattern, since
        // its hour and minute depend on when the test runs.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        screen.findViewById(R.id.mychildhistory_button).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceHistoryView.class.getName(), view.getComponent().getClassName());
        assertEquals(7, view.getIntExtra("DeviceId", 0));
        assertEquals(today + " 00:00:00", view.getStringExtra("start"));
        assertTrue(view.getStringExtra("end"), view.getStringExtra("end").matches(today + " \\d\\d:\\d\\d:59"));
        // A default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(view.getBooleanExtra("isLastFiveKilometers", true));

        screen.findViewById(R.id.radioButton_lastfivekilometers).performClick();
        screen.findViewById(R.id.mychildhistory_button).performClick();
        view = shadowOf(screen).getNextStartedActivity();
        assertTrue(view.getBooleanExtra("isLastFiveKilometers", false));
        assertEquals(today + " 00:00:00", view.getStringExtra("start"));

        // Returns result code 1001 as if DeviceHistoryView had ended. The screen must then finish
        // and set 1001 as its own result.
        shadowOf(screen).receiveResult(view, 1001, null);
        assertTrue(screen.isFinishing());
        assertEquals(1001, shadowOf(screen).getResultCode());
    }

    @Test
    public void stopsCountTheirWholeMinutes() {
        // 10:00:00 to 11:02:00 is 60 + 2 = 62 whole minutes.
        assertEquals(62, DeviceHistoryView.compare_date("2024-05-01 10:00:00", "2024-05-01 11:02:00"));
    }
}
