package com.melnobex.com.btsuccess.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the system's part in a download: the one enqueued request completes with a small PDF at
 * its destination, and the completion broadcast goes out.
 */
class Downloads {
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] >> endobj\n"
            + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF\n";

    static long onlyId(Context context) {
        Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
            throw new AssertionError("requests: " + cursor.getCount());
        }
        return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    static DownloadManager.Request onlyRequest(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(onlyId(context));
    }

    /** The system's completion broadcast for the only download, with its id. */
    static void sendComplete(Context context) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, onlyId(context)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app's download, not one the screen started, ends. */
    static void otherEnds(Context context) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void complete(Context context) throws IOException {
        DownloadManager.Request request = onlyRequest(context);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        write(new File(shadowOf(request).getDestination().getPath()));
        sendComplete(context);
    }

    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(PDF.getBytes("ISO-8859-1"));
        out.close();
    }
}
