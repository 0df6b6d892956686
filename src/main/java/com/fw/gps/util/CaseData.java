/*
 * Chooses the map marker drawable for a vehicle from its status and heading. The status picks one
 * of four icon sets, and the heading picks one of eight 45-degree sectors within that set.
 */
package com.fw.gps.util;

import com.fw.gps.chezaixian.R;

public class CaseData {

	/**
	 * Status 0 uses the offline set, 1 the online set, 2 the driving set, and any other value the
	 * alarm set; every branch replaces the initial alarm_0.
	 */
	public static int returnIconInt(int course, int status) {
		int rId = R.drawable.alarm_0;
		if (status == 0) {
			// Sectors are centered on 0, 45, …, 315 degrees, and each upper bound belongs to its
			// sector: course 100 lies in (67.5, 112.5] and gets the 90 icon, while 350 and
			// anything above 360 exceed 337.5 and get the 0 icon.
			if (course >= 0 && course <= 22.5 || course > 337.5) {
				rId = R.drawable.offline_0;
			} else if (course > 22.5 && course <= 67.5) {
				rId = R.drawable.offline_45;
			} else if (course > 67.5 && course <= 112.5) {
				rId = R.drawable.offline_90;
			} else if (course > 112.5 && course <= 157.5) {
				rId = R.drawable.offline_135;
			} else if (course > 157.5 && course <= 202.5) {
				rId = R.drawable.offline_180;
			} else if (course > 202.5 && course <= 247.5) {
				rId = R.drawable.offline_225;
			} else if (course > 247.5 & course <= 292.5) {
				rId = R.drawable.offline_270;
			} else {
				// Any course not matched above, such as 300 or a negative value like -10, gets the
				// 315 icon.
				rId = R.drawable.offline_315;
			}
		}
		// 行驶
		else if (status == 2) {
			if (course >= 0 && course <= 22.5 || course > 337.5) {
				rId = R.drawable.driving_0;
			} else if (course > 22.5 && course <= 67.5) {
				rId = R.drawable.driving_45;
			} else if (course > 67.5 && course <= 112.5) {
				rId = R.drawable.driving_90;
			} else if (course > 112.5 && course <= 157.5) {
				rId = R.drawable.driving_135;
			} else if (course > 157.5 && course <= 202.5) {
				rId = R.drawable.driving_180;
			} else if (course > 202.5 && course <= 247.5) {
				rId = R.drawable.driving_225;
			} else if (course > 247.5 & course <= 292.5) {
				rId = R.drawable.driving_270;
			} else {
				rId = R.drawable.driving_315;
			}
			// 在线
		} else if (status == 1) {
			if (course >= 0 && course <= 22.5 || course > 337.5) {
				rId = R.drawable.online_0;
			} else if (course > 22.5 && course <= 67.5) {
				rId = R.drawable.online_45;
			} else if (course > 67.5 && course <= 112.5) {
				rId = R.drawable.online_90;
			} else if (course > 112.5 && course <= 157.5) {
				rId = R.drawable.online_135;
			} else if (course > 157.5 && course <= 202.5) {
				rId = R.drawable.online_180;
			} else if (course > 202.5 && course <= 247.5) {
				rId = R.drawable.online_225;
			} else if (course > 247.5 & course <= 292.5) {
				rId = R.drawable.online_270;
			} else {
				rId = R.drawable.online_315;
			}
			// 报警
		} else {
			// The alarm set uses the same sector bounds as the three sets above.
			if (course >= 0 && course <= 22.5 || course > 337.5) {
				rId = R.drawable.alarm_0;
			} else if (course > 22.5 && course <= 67.5) {
				rId = R.drawable.alarm_45;
			} else if (course > 67.5 && course <= 112.5) {
				rId = R.drawable.alarm_90;
			} else if (course > 112.5 && course <= 157.5) {
				rId = R.drawable.alarm_135;
			} else if (course > 157.5 && course <= 202.5) {
				rId = R.drawable.alarm_180;
			} else if (course > 202.5 && course <= 247.5) {
				rId = R.drawable.alarm_225;
			} else if (course > 247.5 & course <= 292.5) {
				rId = R.drawable.alarm_270;
			} else {
				rId = R.drawable.alarm_315;
			}

		}
		return rId;
	}

}
