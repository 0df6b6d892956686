/*
 * Converts latitude and longitude between WGS-84, GCJ-02 and BD-09 coordinates and returns each
 * result as the nested Gps value type. WGS-84 to GCJ-02 adds offsets from transformLat and
 * transformLon, measured from a fixed reference point and scaled to degrees with the ellipsoid
 * constants a and ee. GCJ-02 back to WGS-84 is approximated with one correction step through
 * transform. The BD-09 conversions perturb the GCJ-02 point in polar form with x_pi plus fixed
 * shifts, and bd09_To_Gps84 chains both steps. Points outside a rectangular box pass through the
 * GCJ-02 steps unchanged.
 */
package com.vise.xsnow.utils;

/**
 * 在 WGS-84、GCJ-02 (火星坐标系) 和 BD-09 (百度坐标系) 之间进行转换的工具类
 */
public class PositionUtilSDK {
    //WGS-84 to GCJ-02
    public static Gps gps84_To_Gcj02(double wgLat, double wgLon) {
        // Outside the box the input is returned as it is; inside it the offset below is added.
        if (outOfChina(wgLat, wgLon)) {
            return new Gps(wgLat, wgLon);
        }
        // The offsets are evaluated at longitude minus 105 and latitude minus 35. They are
        // lengths: dividing by the meridian radius a(1-ee)/magic^1.5 and by the parallel radius
        // a/sqrt(magic)·cos(lat), then multiplying by 180/pi, turns them into degrees.
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = wgLat + dLat;
        double mgLon = wgLon + dLon;
        return new Gps(mgLat, mgLon);
    }

    //GCJ-02 to WGS-84
    public static Gps gcj_To_Gps84(double lat, double lon) {
        Gps gps = transform(lat, lon);
        // Takes transform(input) minus input as the offset and subtracts it, so the result is
        // 2·input minus transform(input). The error equals how much the offset at the GCJ point
        // differs from the offset at the true WGS point.
        double lontitude = lon * 2 - gps.getWgLon();
        double latitude = lat * 2 - gps.getWgLat();
        return new Gps(latitude, lontitude);
    }

    //GCJ-02 to BD-09
    public static Gps gcj02_To_Bd09(double gg_lat, double gg_lon) {
        double x = gg_lon, y = gg_lat;
        // Polar form of the GCJ point: the radius z and the angle theta get small sine and cosine
        // terms scaled by x_pi. Then a fixed 0.0065 is added to the longitude and 0.006 to the
        // latitude.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new Gps(bd_lat, bd_lon);
    }

    //BD-09 to GCJ-02
    public static Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {
        // Reverses gcj02_To_Bd09 by removing the shifts first and then subtracting the terms.
        // Because the terms are evaluated at the shifted point, the round trip is approximate.
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new Gps(gg_lat, gg_lon);
    }

    //BD-09 to WGS-84
    public static Gps bd09_To_Gps84(double bd_lat, double bd_lon) {
        // The BD step has no box check. The box test inside transform runs on the GCJ-02 result.
        Gps tempGps = bd09_To_Gcj02(bd_lat, bd_lon);
        tempGps = gcj_To_Gps84(tempGps.getWgLat(), tempGps.getWgLon());
        return tempGps;
    }

    public static double pi = 3.14159265358979324;
    /**
     * x_pi is pi·3000/180 and is used only by the BD-09 conversions.
     */
    public static double x_pi = pi * 3000.0 / 180.0;
    //Krasovsky 1940
    //
    //a = 6378245.0, 1/f = 298.3
    //b = a * (1 - f)
    //ee = (a^2 - b^2) / a^2;
    public static double a = 6378245.0;
    /**
     * ee is the first eccentricity squared, derived from a and 1/f as shown above, and must change
     * together with a. Both feed the radii in transform and gps84_To_Gcj02.
     */
    public static double ee = 0.00669342162296594323;

    /**
     * Plain mutable holder. getWgLat and getWgLon return the stored fields whatever datum they
     * hold. There is no toString override, so printing one shows the default object text.
     */
    public static class Gps {
        public double mLat, mLon;

        public Gps(double lat, double lon) {
            this.mLat = lat;
            this.mLon = lon;
        }

        public double getWgLon() {
            return mLon;
        }

        public double getWgLat() {
            return mLat;
        }
    }

    /**
     * 百度经纬度坐标
     *
     */
    public static final String BAIDU_LBS_TYPE = "bd09ll";

    /**
     * The bounds are inclusive: a longitude of exactly 72.004 or a latitude of exactly 55.8271
     * still counts as inside.
     */
    public static boolean outOfChina(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }

    /**
     * Same computation as gps84_To_Gcj02. gcj_To_Gps84 calls it to estimate the offset.
     */
    public static Gps transform(double wgLat, double wgLon) {
        if (outOfChina(wgLat, wgLon)) {
            return new Gps(wgLat, wgLon);
        }
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = wgLat + dLat;
        double mgLon = wgLon + dLon;
        return new Gps(mgLat, mgLon);
    }

    public static double transformLat(double x, double y) {
        // One polynomial term in x = lon-105 and y = lat-35, followed by three sine-series terms,
        // each weighted by 2/3.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLon(double x, double y) {
        // Same layout as transformLat with its own coefficients. The third and fourth lines use x
        // where transformLat uses y.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }


    /**
     * Round-trip demo of WGS to GCJ to WGS and GCJ to BD to GCJ. Because Gps has no toString, each
     * printed line shows object identity, not coordinates.
     */
    public static void main(String[] args) {
        Gps gp1 = new Gps(31.426896, 119.496145);
        System.out.println("gps :" + gp1);
        Gps gp2 = PositionUtilSDK.gps84_To_Gcj02(gp1.getWgLat(), gp1.getWgLon());
        System.out.println("gcj :" + gp2);
        Gps gp3 = PositionUtilSDK.gcj_To_Gps84(gp2.getWgLat(), gp2.getWgLon());
        System.out.println("star:" + gp3);
        Gps gp4 = gcj02_To_Bd09(gp2.getWgLat(), gp2.getWgLon());
        System.out.println("bd  :" + gp4);
        gp4 = bd09_To_Gcj02(gp4.getWgLat(), gp4.getWgLon());
        System.out.println("gcj :" + gp4);
    }

    /**
     * 近似矩形经纬度验证
     */
    public static boolean isValidPosition(double lat, double lon) {
        // Accepts only latitude 0..90 and longitude 0..180, bounds included. Any southern or
        // western point, such as a latitude of -1, is rejected.
        boolean isValid = true;
        if (0.0 > lon || 180.0 < lon) {
            isValid = false;
        } else if (0.0 > lat || 90.0 < lat) {
            isValid = false;
        }
        return isValid;
    }
}
