/*
 * Tracks one batch of file uploads for a work order: a queue of UploadFile entries, byte counts
 * for a progress percent, success and failure tallies, and notification ids. The constructor picks
 * up earlier state. Above SDK M it parses counts and an id from an active notification whose title
 * holds "#" plus the work order id. At M and below it reuses an id kept per work order in a static
 * map. Callers queue files with addFile, then read getNextFileToUpload and call
 * removeFirstFileToUpload until hasPendingFilesStill is false.
 */
package com.lorrilia.adapters;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.service.notification.StatusBarNotification;

import com.lorrilia.techanywhere.TechAnywhereDroid;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple class that coordinates monitoring on an ongoing FTP operation
 */
public class FtpWatcher {

    /**
     * The constructor parses the integer before each suffix, e.g. the big text "3 file(s)
     * successfully uploaded.\n1 failed attempt(s)." gives 3 successes and 1 failure.
     */
    public final static String successText = " file(s) successfully uploaded.";
    public final static String failedText = " failed attempt(s).";

    /**
     * Static, so at SDK M and below a work order keeps one finished id across every watcher built
     * while this class stays loaded.
     */
    private static HashMap<String, Integer> notificationMapping = new HashMap<>();

    private long bytesRead = 0;

    private long totalBytes = 0;

    private final String workOrderId;

    private int failedCount = 0;

    private int successCount = 0;

    private int inProgressNotificationId = -1;

    /**
     * Above SDK M this stays -1 when no matching notification has a big text.
     */
    private int finishedNotificationId = -1;

    private final ArrayList<UploadFile> uploadingFiles = new ArrayList<UploadFile>();

    /**
     * Construct a new {@code FtpWatcher}
     *
     * @param context {@link Context}
     * @param workOrderId {@link String}
     */
    @SuppressWarnings("ConstantConditions")
    public FtpWatcher(Context context, String workOrderId) {
        this.workOrderId = workOrderId;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] statusBarNotifications = notificationManager
                    .getActiveNotifications();
            for (int i = 0; i < statusBarNotifications.length; i++) {
                String title = statusBarNotifications[i].getNotification().extras.getString
                        (Notification.EXTRA_TITLE);
                if (title != null && title.contains("#" + workOrderId)) {
                    String text = statusBarNotifications[i].getNotification()
                            .extras.getString(Notification.EXTRA_BIG_TEXT);
                    if (text != null) {
                        if (text.contains(successText)) {
                            // A non-numeric prefix makes parseInt throw NumberFormatException out
                            // of the constructor.
                            successCount = Integer.parseInt(text.substring(0, text.indexOf
                                    (successText))
                                    .trim());
                        }

                        if (text.contains(failedText)) {
                            // Parsing starts after the first newline, or at index 0 for
                            // single-line text.
                            failedCount = Integer.parseInt(
                                    text.substring(text.contains("\n") ? text.indexOf("\n") + 1 : 0,
                                            text.indexOf(failedText)).trim());
                        }
                        // Only the first matching notification with a big text is adopted.
                        setFinishedNotificationId(statusBarNotifications[i].getId());
                        break;
                    }
                }
            }
        } else {
            if (notificationMapping == null) {
                notificationMapping = new HashMap<>();
            }

            if (notificationMapping.containsKey(workOrderId)) {
                setFinishedNotificationId(notificationMapping.get(workOrderId));
            } else {
                int id = TechAnywhereDroid.getNextNotificationId();
                notificationMapping.put(workOrderId, id);
                setFinishedNotificationId(notificationMapping.get(workOrderId));
            }
        }
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void addToBytesRead(long bytesRead) {
        this.bytesRead += bytesRead;
    }

    public void addToTotalBytes(long totalBytesAdd) {
        this.totalBytes += totalBytesAdd;
    }

    /**
     * Truncates, so 250 of 1000 bytes gives 25. With totalBytes at 0 the division yields NaN,
     * which casts to 0, or Infinity once bytes are read, which casts to Integer.MAX_VALUE.
     */
    public int getProgress() {
        return (int)(((double) bytesRead / (double) totalBytes) * 100);
    }

    public void incrementFailedCount() {
        failedCount ++;
    }

    public void incrementSuccessCount() {
        successCount ++;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public int getInProgressNotificationId() {
        return inProgressNotificationId;
    }

    public void setInProgressNotificationId(int inProgressNotificationId) {
        this.inProgressNotificationId = inProgressNotificationId;
    }

    public int getFinishedNotificationId() {
        return finishedNotificationId;
    }

    public void setFinishedNotificationId(int finishedNotificationId) {
        this.finishedNotificationId = finishedNotificationId;
    }

    public void addFile(String file, String rnBase) {
        uploadingFiles.add(new UploadFile(file, rnBase));
        // File.length returns 0 for a missing file, so such a file is queued but adds nothing to
        // totalBytes.
        addToTotalBytes(new File(Environment.getExternalStorageDirectory()
                .getPath() + "/lorrilia/TechAnywhere/Collateral/" + file).length());
    }

    public int getPendingFileCount() {
        return uploadingFiles.size();
    }

    public boolean hasPendingFilesStill() {
        return !uploadingFiles.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty queue; check hasPendingFilesStill first.
     */
    public void removeFirstFileToUpload() {
        uploadingFiles.remove(0);
    }

    public ArrayList<UploadFile> getUploadingFiles() {
        return uploadingFiles;
    }

    /**
     * Peeks without removing; returns null when the queue is empty.
     */
    public UploadFile getNextFileToUpload() {
        if (uploadingFiles.isEmpty()) {
            return null;
        }

        return uploadingFiles.get(0);
    }

    /**
     * Each queued file counts as one failure, then the queue is emptied; totalBytes is not
     * reduced.
     */
    public void failRemainingFiles() {
        this.failedCount += uploadingFiles.size();
        uploadingFiles.removeAll(uploadingFiles);
    }
}
