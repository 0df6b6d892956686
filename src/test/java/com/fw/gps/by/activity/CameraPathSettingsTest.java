/*
 * Drives CameraPathSettings' folder list on Robolectric's file system. It finds /tmp among the
 * entries of the first listing, opens it and climbs back, checking the path label and the two rows
 * that head the listing inside /tmp.
 */
package com.fw.gps.by.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.chezaixian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPathSettingsTest {

    /**
     * Renders one row into a fresh view and reads its text, so each row view must be a plain
     * TextView.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Matches the full path the adapter holds as its item, while the row shows only the folder
     * name, e.g. item "/tmp" with row "tmp". It throws AssertionError rather than returning -1, so
     * a missing folder never becomes a click on a wrong index.
     */
    private static int find(ListAdapter adapter, String path) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (path.equals(adapter.getItem(i))) return i;
        }
        throw new AssertionError(path + " not listed");
    }

    @Test
    public void foldersListWithBackToRootAndUpOneLevel() {
        CameraPathSettings screen = Robolectric.buildActivity(CameraPathSettings.class).setup().get();
        ListView list = screen.getListView();
        int tmp = find(list.getAdapter(), "/tmp");
        assertEquals("tmp", row(list, tmp));

        // Opening /tmp puts the root row at position 0 and the up-one-level row at position 1,
        // ahead of its folders.
        shadowOf(list).performItemClick(tmp);
        assertEquals("/tmp", ((TextView) screen.findViewById(R.id.mPath)).getText().toString());
        assertTrue(row(list, 0).contains("根目录"));
        assertTrue(row(list, 1).contains("上一级"));

        // Position 1 is the up row, so from /tmp it climbs to "/", where /tmp must be listed
        // again.
        shadowOf(list).performItemClick(1);
        assertEquals("/", ((TextView) screen.findViewById(R.id.mPath)).getText().toString());
        find(list.getAdapter(), "/tmp");
    }
}
