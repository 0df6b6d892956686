/*
 * Reads the current time from the Date header a web server returns, which gives a clock reading
 * that does not depend on the device. start queries six public sites one after another on a new
 * background thread and logs each result with a label. getWebsiteDatetime and getWebsiteDate share
 * the same connect, read-header and disconnect path; they differ only in returning formatted text
 * or a Date. Both return null when the URL is malformed or the connection throws an IOException.
 */
package com.vise.xsnow.utils;

import com.vise.xsnow.log.MGLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetNetworkTime {
   /**
    * These are public mutable fields, so other code can change which hosts start queries.
    */
   public static String webUrl1 = "http://www.bjtime.cn";//北京时间
   public static String webUrl2 = "http://www.baidu.com";//百度
   public static String webUrl3 = "http://www.taobao.com";//淘宝
   public static String webUrl4 = "http://www.ntsc.ac.cn";//中国科学院国家授时中心
   public static String webUrl5 = "http://www.360.cn";//360安全卫士
   public static String webUrl6 = "http://www.qq.com";//腾讯

   /**
    * 开始获取网络时间的URL
    */
   public static void start() {
      // Android does not allow network access on the main thread. The six calls run one after
      // another, so a slow host delays every query after it.
      new Thread() {
         @Override
         public void run() {
            super.run();
            // A failed fetch logs the text null followed by the label.
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl1) + " [bjtime]");
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl2) + " [百度]");
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl3) + " [淘宝]");
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl4) + " [中国科学院国家授时中心]");
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl5) + " [360安全卫士]");
            MGLogger.D(GetNetworkTime.getWebsiteDatetime(webUrl6) + " [腾讯]");
         }
      }.start();
   }

   /**
    * 获取网站时间
    *
    * @param WebUrl URl地址
    * @return
    */
   public static String getWebsiteDatetime(String WebUrl) {
      try {
         URL url = new URL(WebUrl);//取得资源对象
         URLConnection uc = url.openConnection();//生成连接对象
         uc.connect(); //发出连接
         // getDate gives milliseconds since the epoch from the Date header, or 0 when the header
         // is absent. A 0 formats as the epoch instant rather than returning null. The cast on the
         // next line throws ClassCastException for a non-HTTP URL, and no catch here handles it.
         long ld = uc.getDate(); //取得网站日期时间
         ((HttpURLConnection) uc).disconnect();
         Date date = new Date(ld); //转换为标准时间对象
         // Locale.CHINA fixes only the formatting locale. The time zone is the device default, so
         // the text shows the instant in local time.
         SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
         return formater.format(date);
      } catch (MalformedURLException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * 获取网站时间（Date）
    */
   public static Date getWebsiteDate(String WebUrl) {
      try {
         URL url = new URL(WebUrl);//取得资源对象
         URLConnection uc = url.openConnection();//生成连接对象
         uc.connect(); //发出连接
         // The same rule applies here: a server without a Date header yields the epoch Date, not
         // null.
         long ld = uc.getDate(); //取得网站日期时间
         ((HttpURLConnection) uc).disconnect();
         Date date = new Date(ld); //转换为标准时间对象
         return date;
      } catch (MalformedURLException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }
}
