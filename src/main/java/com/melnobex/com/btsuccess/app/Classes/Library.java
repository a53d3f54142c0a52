package com.melnobex.com.btsuccess.app.Classes;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

/**
 * The app's addresses and small helpers shared by the screens.
 */
public class Library {
    /**
     * The web API's host, from the system property "btsuccess.host" (runs and tests point it at a
     * server on this machine), else the device default.
     */
    public static final String HOST = System.getProperty("btsuccess.host", "http://www.site.example");
    public static final String API_URL = HOST + "/api/";
    public static final String FEED_URL = HOST + "/feed";
    public static final String YOUTUBE_URL = HOST + "/youtube/v3/search?part=snippet&order=date&maxResults=1";
    /**
     * The app's media bucket, where AmazonS3Url finds an object by its name.
     */
    public static final String S3_URL = "https://s3.amazonaws.com/btsuccess-media/";

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String getTimeString(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The current position as a whole percentage of the total, 0 while the total is unknown.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * A percentage of the total duration, back in milliseconds.
     */
    public static int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /**
     * 1 video, 2 audio, 3 PDF, 4 anything else (null included), from the file's extension.
     */
    public static int mediaTypeFromUrl(String url) {
        if (url == null) {
            return 4;
        }
        String extension = url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (extension.equals("mp4") || extension.equals("m4v") || extension.equals("mov")
                || extension.equals("3gp") || extension.equals("webm")) {
            return 1;
        } else if (extension.equals("mp3") || extension.equals("m4a") || extension.equals("aac")
                || extension.equals("wav") || extension.equals("ogg")) {
            return 2;
        } else if (extension.equals("pdf")) {
            return 3;
        }
        return 4;
    }

    public static boolean isImageUrl(String url) {
        return (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
    }

    public static boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String AmazonS3Url(String objectName) {
        return S3_URL + objectName;
    }

    public static boolean isMediaPlayerServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.melnobex.com.btsuccess.app.Services.MediaPlayerService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
