package com.fw.gps.chezaixian;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission name from this app's manifest, kept as a constant for checks.
     */
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
