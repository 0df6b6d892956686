/*
 * Declares an empty public class named test with no members.
 */
package com.fw.gps.by.activity;

public class test {
}
