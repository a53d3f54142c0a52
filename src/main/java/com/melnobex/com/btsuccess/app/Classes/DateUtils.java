/*
 * Turns a past date into short English text about how long ago it was. The difference in
 * milliseconds is bucketed into minutes, hours, days, then 30-day months, and the first bucket
 * that fits is used.
 */
package com.melnobex.com.btsuccess.app.Classes;

import java.util.Calendar;
import java.util.Date;

public class DateUtils  {
    public static String getDateDifference(Date then) {
        Calendar nowCal = Calendar.getInstance();
        Calendar thenCal = Calendar.getInstance();
        Date now = new Date();

        nowCal.setTime(now);
        thenCal.setTime(then);

        long nowMS = nowCal.getTimeInMillis();
        long thenMS = thenCal.getTimeInMillis();
        long diff = nowMS - thenMS;
        // Each unit truncates, so 59 minutes 59 seconds is "59 minutes ago" and 90 minutes is "1
        // hour ago".
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long diffDays = diff / (24 * 60 * 60 * 1000);
        // Months are fixed 30-day blocks, so 45 days gives 1, 65 days gives 2, and 360 days gives
        // 12.
        long diffMonths =  Math.abs((diff / (30L * 24 * 60 * 60 * 1000)));

        String diffResults;

        if(diffMinutes < 60) {
            if (diffMinutes == 1) {
                diffResults = diffMinutes + " minute ago";
            } else {
                diffResults = diffMinutes + " minutes ago";
            }
        } else if(diffHours < 24) {
            if(diffHours == 1) {
                diffResults = diffHours + " hour ago";
            } else {
                diffResults = diffHours + " hours ago";
            }
        } else if(diffDays < 30)  {
            if(diffDays == 1) {
                diffResults = "yesterday";
            } else {
                diffResults = diffDays + " days ago";
            }
        } else if(diffDays >= 30 && diffMonths == 1) {
            diffResults = diffMonths + " month ago";
        } else if(diffMonths < 12) {
            diffResults = diffMonths + " months ago";
        } else {
            diffResults = "a long time ago...";
        }

        return diffResults;
    }
}
