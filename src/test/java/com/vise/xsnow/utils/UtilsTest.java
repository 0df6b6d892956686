/*
 * Checks standalone helpers with known inputs against fixed expected values: MD5 hex encoding and
 * the video path named by it, IMEI trimming and validation, conversions between WGS-84, GCJ-02 and
 * BD-09 coordinates, and millisecond-to-text formatting in a pinned time zone.
 */
package com.vise.xsnow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void namesAVideoByTheHexMd5() {
        // This is the well-known MD5 digest of abc, as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.MD5Encode("abc"));
        String path = FileUtils.getPathForUserEventVideo(RuntimeEnvironment.getApplication());
        assertTrue(path, path.matches(".*/video/[0-9a-f]{32}\\.mp4"));
    }

    @Test
    public void checksImeis() {
        // A 21-digit input comes back as 19 digits with its first and last dropped, while an
        // 11-digit one comes back unchanged.
        assertEquals("2345678901234567890", ImeiUtils.getAvailImei("123456789012345678901"));
        assertEquals("86123456789", ImeiUtils.getAvailImei("86123456789"));
        assertTrue(ImeiUtils.isValidImei("861234567890123"));
        assertFalse(ImeiUtils.isValidImei("0000000"));
        assertFalse(ImeiUtils.isValidImei("12345"));
    }

    @Test
    public void convertsBetweenCoordinateSystems() {
        PositionUtilSDK.Gps gcj = PositionUtilSDK.gps84_To_Gcj02(39.9, 116.4);
        // Near Beijing the latitude shifts by more than 0.0005 degrees, and converting back lands
        // within 0.0001 of the start.
        assertTrue(Math.abs(gcj.getWgLat() - 39.9) > 0.0005);
        PositionUtilSDK.Gps back = PositionUtilSDK.gcj_To_Gps84(gcj.getWgLat(), gcj.getWgLon());
        assertEquals(39.9, back.getWgLat(), 0.0001);
        assertEquals(116.4, back.getWgLon(), 0.0001);
        PositionUtilSDK.Gps abroad = PositionUtilSDK.gps84_To_Gcj02(48.85, 2.35);
        // For a point outside China, the latitude is expected back exactly, with a tolerance of 0.
        assertEquals(48.85, abroad.getWgLat(), 0);
        PositionUtilSDK.Gps bd = PositionUtilSDK.gcj02_To_Bd09(39.9, 116.4);
        assertEquals(39.906349, bd.getWgLat(), 0.00001);
        assertEquals(116.406380, bd.getWgLon(), 0.00001);
        PositionUtilSDK.Gps gcjKnown = PositionUtilSDK.bd09_To_Gcj02(39.906, 116.4065);
        assertEquals(39.899651, gcjKnown.getWgLat(), 0.00001);
        assertEquals(116.400120, gcjKnown.getWgLon(), 0.00001);
        // bd09_To_Gcj02 undoes gcj02_To_Bd09 to within 0.0001 degrees.
        PositionUtilSDK.Gps gcjAgain = PositionUtilSDK.bd09_To_Gcj02(bd.getWgLat(), bd.getWgLon());
        assertEquals(39.9, gcjAgain.getWgLat(), 0.0001);
        assertEquals(116.4, gcjAgain.getWgLon(), 0.0001);
    }

    @Test
    public void formatsMillisWithAPattern() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned to GMT+8 and restored in finally. The second instant is
        // 43,200,000 ms (12 hours) after the first, so hh prints 03 where HH prints 15.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            assertEquals("01-02 03:04", TimeUtils.longToStr(1704135840000L, "MM-dd hh:mm"));
            assertEquals("2024-01-02 15:04", TimeUtils.longToStr(1704179040000L, "yyyy-MM-dd HH:mm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
