/*
 * Uploads collateral files for work orders to an FTP or FTPS server in the background, then
 * confirms each upload with the DBXchange server. Every START intent adds its file to the
 * FtpWatcher for its work order. The first START also launches two threads that share the watcher
 * list and the isServiceRunning flag. The upload thread drains watchers in list order over one
 * connection and reports files through ta_ftp_retry broadcasts. The watch thread keeps a
 * foreground progress notification current and posts a results notification. A STOP intent or a
 * null intent clears the flag, aborts the transfer and stops the service.
 */
package com.lorrilia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorrilia.adapters.FtpWatcher;
import com.lorrilia.adapters.UploadFile;
import com.lorrilia.techanywhere.AndroidFile;
import com.lorrilia.techanywhere.AndroidFileImpl;
import com.lorrilia.techanywhere.DroidHttpRequest;
import com.lorrilia.techanywhere.FtpUploadResults;
import com.lorrilia.techanywhere.MessageBuilder;
import com.lorrilia.techanywhere.ProgressInputStream;
import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;
import com.lorrilia.techanywhere.dbxchangeRequests;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class FtpUploadService extends Service {

    public static final String START_ACTION = "START";
    public static final String STOP_ACTION = "STOP";

    /**
     * Holds one watcher per work order id in arrival order, and the upload thread works on index
     * 0. The blocks that add, read by index or remove entries lock on this list itself.
     */
    private final ArrayList<FtpWatcher> ftpWatcherList = new ArrayList<FtpWatcher>();

    /**
     * Read by both worker threads and set by the start and stop paths. Clearing it ends both
     * worker loops at their next check.
     */
    private boolean isServiceRunning = false;
    /**
     * One connection is opened by the upload thread and reused for every file. stopService aborts
     * it from another thread.
     */
    private FTPClient ftp;

    /**
     * Static list that gets every rn passed to startService, including rns for watchers added
     * while uploads run. It is sent to FtpUploadResults, and its size decides whether the
     * wo_collateral_list message is built.
     */
    public static final ArrayList<String> collateralRNs = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        // A null intent, which the system delivers when it restarts a START_STICKY service, is
        // treated as a stop.
        if (intent != null) {
            // Any action other than START stops the service. getAction must be non-null here.
            if (intent.getAction().equals(START_ACTION)) {
                startService(intent.getStringExtra("workOrderId"), intent.getStringExtra("file"), intent.getStringExtra("rn"));
            } else {
                stopService();
            }
        } else {
            stopService();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets both worker threads leave their loops.
        isServiceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent) {
        return null;
    }

    private void startService( String workOrderId,  final String filePath,  String rn) {
        collateralRNs.add(rn);
        // While uploads run, a new file joins the existing watcher for its work order, or a new
        // watcher at the end of the list. The upload thread picks it up because it loops until the
        // list is empty.
        if (isServiceRunning) {

            synchronized (ftpWatcherList) {
                int position = getPositionFromList(workOrderId);

                if (position == -1) {
                    ftpWatcherList.add(new FtpWatcher(this, workOrderId));
                    position = ftpWatcherList.size() - 1;
                }

                ftpWatcherList.get(position).addFile(filePath, rn);
            }

        } else {
            // The flag is set before the threads start, so both of their loops begin.
            isServiceRunning = true;

            try {
                final FtpWatcher ftpWatcher = new FtpWatcher(this, workOrderId);
                ftpWatcherList.add(ftpWatcher);
                ftpWatcher.addFile(filePath, rn);

                Thread watchThread = new Thread() {
                    @Override
                    public void run() {
                        String s = "";
                        // Each watcher gets a notification id once, and every progress update
                        // reuses it.
                        if(ftpWatcher.getInProgressNotificationId() == -1)
                            ftpWatcher.setInProgressNotificationId(TechAnywhereDroid.getNextNotificationId());
                        NotificationCompat.Builder notification = getUploadingNotification(FtpUploadService.this, ftpWatcher);

                        // getUploadingNotification returns null when building fails. The thread
                        // then goes straight to stopService, which clears the flag and winds down
                        // the upload thread too.
                        if(notification != null) {
                            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            startForeground(ftpWatcher.getInProgressNotificationId(), notification.build());

                            // Polls every 500 ms, and only shows the first watcher's progress,
                            // even after others are added.
                            while (ftpWatcher.hasPendingFilesStill() && isServiceRunning) {
                                int progress = ftpWatcher.getProgress();
                                int pendingFiles = ftpWatcher.getPendingFileCount();

                                // Example: 3 pending files at 42% reads "3 files left, 42%", and a
                                // single file drops the plural s.
                                notification.setContentText(pendingFiles + " file" + (pendingFiles > 1 ? "s" : "") + " left, " + progress + "%");
                                notification.setProgress(100, progress, false);

                                mNotifyManager.notify(ftpWatcher.getInProgressNotificationId(), notification.build());

                                try {
                                    Thread.sleep(500);
                                } catch ( InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Posted only when at least one file of this watcher succeeded or
                            // failed. A stored file whose server check did not return success
                            // counts as neither.
                            if (ftpWatcher.getSuccessCount() > 0 || ftpWatcher.getFailedCount() > 0) {
                                // Example: 2 successes and 1 failure give "2 file(s) successfully
                                // uploaded." and "1 failed attempt(s)." on two lines. With no
                                // successes, only the failure line appears.
                                s += ftpWatcher.getSuccessCount() > 0 ? ftpWatcher.getSuccessCount() + " file(s) successfully uploaded." : "";
                                s += ftpWatcher.getSuccessCount() > 0 ? "\n" : "";
                                s += ftpWatcher.getFailedCount() > 0 ? ftpWatcher.getFailedCount() + " failed attempt(s)." : "";
                                Intent open = new Intent(FtpUploadService.this, FtpUploadResults.class);
                                open.putExtra("workOrderId", workOrderId);
                                open.putExtra("rns", collateralRNs);
                                // Request code 0 with FLAG_UPDATE_CURRENT means a later results
                                // notification replaces these extras, so every results tap opens
                                // with the latest workOrderId and rn list.
                                PendingIntent pending = PendingIntent.getActivity(FtpUploadService.this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The summary is posted under the fixed FTP_NOTIFICATION_GROUP id,
                                // so the group keeps a single summary. Each watcher's result uses
                                // its own finished id.
                                Notification summary = new NotificationCompat.Builder(FtpUploadService.this, "techanywhere_default_channel")
                                        .setSmallIcon(R.drawable.tech_notification)
                                        .setGroup("techanywhere_ftp")
                                        .setColor(getResources().getColor(R.color.LORRILIA_BLUE))
                                        .setGroupSummary(true)
                                        .setContentIntent(pending)
                                        .build();

                                NotificationCompat.Builder done = new NotificationCompat.Builder(FtpUploadService.this, "techanywhere_default_channel")
                                        .setSmallIcon(R.drawable.tech_notification)
                                        .setGroup("techanywhere_ftp")
                                        .setColor(getResources().getColor(R.color.LORRILIA_BLUE))
                                        .setContentTitle("WO#" + ftpWatcher.getWorkOrderId() + " Upload Results")
                                        .setContentIntent(pending)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(s));
                                if(ftpWatcher.getFinishedNotificationId() == -1)    ftpWatcher.setFinishedNotificationId(TechAnywhereDroid.getNextNotificationId());
                                mNotifyManager.notify(TechAnywhereDroid.FTP_NOTIFICATION_GROUP, summary);
                                mNotifyManager.notify(ftpWatcher.getFinishedNotificationId(), done.build());
                            }

                            // Keeps the service in the foreground until no watcher in the list has
                            // pending files, including watchers added after the first one
                            // finished.
                            while (isServiceRunning && hasPendingWatchers()) {
                                try {
                                    Thread.sleep(500);
                                } catch ( InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Ends foreground state and the service once every watcher finishes or
                        // the flag is cleared.
                        stopService();
                    }
                };

                Thread uploadThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Local files are read from lorrilia/TechAnywhere/Collateral under
                            // external storage, and UploadFile.getFile gives each name relative to
                            // that directory.
                            String collateral_dir_path = Environment.getExternalStorageDirectory().getPath() + "/lorrilia" + "/TechAnywhere" + "/Collateral";
                            String server = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
                            String user = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
                            String pass = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
                            boolean ftpSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

                            // A host value with a colon carries its own port. For example, a value
                            // ending in ":2121" connects to port 2121 on the part before the
                            // colon.
                            int port = FTP.DEFAULT_PORT;
                            if (server.contains(":")) {
                                port = Integer.parseInt(server.split(":")[1]);
                                server = server.split(":")[0];
                            }
                            if (ftpSecure) {
                                ftp = new FTPSClient();
                            } else {
                                ftp = new FTPClient();
                            }
                            // Timeouts of 15000 ms limit socket and data waits, so an unresponsive
                            // server ends up in the catch below.
                            ftp.setDefaultTimeout(15000);
                            ftp.setDataTimeout(15000);
                            ftp.connect(server, port);
                            ftp.login(user, pass);
                            ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            ftp.setBufferSize(2048);

                            // For FTPS, PBSZ 0 and PROT P switch the data channel to protected
                            // mode. This has to follow login and come before any transfer.
                            if (ftpSecure) {
                                ((FTPSClient) ftp).execPBSZ(0);
                                ((FTPSClient) ftp).execPROT("P");
                            }
                            // Passive mode makes the client open the data connection to the
                            // server.
                            ftp.enterLocalPassiveMode();

                            // Only the three-argument callback feeds progress, and it always adds
                            // to the first watcher. Bytes from every file, whichever watcher holds
                            // it, count toward the progress the watch thread shows.
                            ftp.setCopyStreamListener(new CopyStreamListener() {
                                @Override
                                public void bytesTransferred( CopyStreamEvent copyStreamEvent) {
                                }

                                @Override
                                public void bytesTransferred( long total, int b, long l1) {
                                    ftpWatcher.addToBytesRead(b);
                                }
                            });

                            AndroidFile droidFile = new AndroidFileImpl();
                            ArrayList<String> successRnList = new ArrayList<>();

                            // Each pass takes the head watcher. A watcher is removed only once it
                            // has no pending files or the flag is cleared, so files added to it in
                            // the meantime are still uploaded.
                            while (!ftpWatcherList.isEmpty()) {
                                FtpWatcher watcher;
                                synchronized (ftpWatcherList) {
                                    watcher = ftpWatcherList.get(0);
                                }

                                while (watcher.hasPendingFilesStill() && isServiceRunning) {
                                    // The head of the watcher's queue is removed in the finally
                                    // below whatever the outcome, so a failing file is not retried
                                    // in this run.
                                    UploadFile toUpload = watcher.getNextFileToUpload();

                                    try {
                                        String file_path = collateral_dir_path + "/" + toUpload.getFile();
                                        // The file is stored on the server under a PENDING.
                                        // prefix, and the DBXchange request below names that file
                                        // together with the local file's hash.
                                        String rename = "PENDING." + (new File(file_path)).getName();
                                        FileInputStream fis = new FileInputStream(file_path);
                                        boolean stored;
                                        try {
                                            ProgressInputStream ps = new ProgressInputStream(fis,droidFile.getFileSize(file_path));
                                            // storeFile returns false when the server refuses the
                                            // transfer. ProgressInputStream wraps the file
                                            // together with its size.
                                            stored = ftp.storeFile(rename,ps);
                                        } finally {
                                            fis.close();
                                        }

                                        if (stored) {
                                            JSONArray attrs = new JSONArray();
                                            attrs.put("pendingTest@" + rename);
                                            // The attribute pendingTest@<stored name> asks the
                                            // server to check the upload against the hash. The
                                            // answer is read from with.run_queries.pendingTest.
                                            String message = "payload=" + dbxchangeRequests.getMDHashRequest(attrs, dbxchangeRequests.getMDHash(file_path));

                                            String response = DroidHttpRequest.sendHttpRequest(TechAnywhereDroid.getDBXchangePath(FtpUploadService.this), message, "");
                                            JSONObject jsonResponse = new JSONObject(response);

                                            // On "success", the local collateral_uploads row is
                                            // deleted, the rn is kept for the wo_collateral_list
                                            // message and a success broadcast is sent. Any other
                                            // answer leaves the row in place and sends nothing.
                                            if (jsonResponse.getJSONObject("with").getJSONObject("run_queries").getString("pendingTest").equals("success")) {
                                                TechAnywhereDroid.getDatabase(FtpUploadService.this).execSQL("DELETE FROM collateral_uploads WHERE File = ?", new String[]{
                                                        toUpload.getFile()});
                                                successRnList.add(toUpload.getRn());
                                                watcher.incrementSuccessCount();
                                                sendBroadcast(toUpload.getRn(), true);
                                            }

                                        } else {
                                            watcher.incrementFailedCount();
                                            sendBroadcast(toUpload.getRn(), false);
                                        }

                                    } catch ( Exception e) {
                                        // Any exception for one file, such as a missing local file
                                        // or an unreadable response, counts as one failure, and
                                        // the loop moves on to the next file.
                                        e.printStackTrace();
                                        watcher.incrementFailedCount();
                                        sendBroadcast(toUpload.getRn(), false);

                                    } finally {
                                        // Remove first file from the watcher's queue
                                        watcher.removeFirstFileToUpload();
                                    }
                                }

                                // Remove finished watcher
                                synchronized (ftpWatcherList) {
                                    // After a stop, the head watcher is removed even with files
                                    // left, so the outer loop empties the list and ends.
                                    if (!watcher.hasPendingFilesStill() || !isServiceRunning)
                                        ftpWatcherList.remove(0);
                                }
                            }

                            ftp.logout();
                            ftp.disconnect();

                            // Builds message 1 for wo_collateral_list, listing only the rns
                            // confirmed during this run, then has dbxchangeRequests process
                            // message 1.
                            if (collateralRNs.size() > 0) {
                                ArrayList<ArrayList<String>> transParams = new ArrayList<>();
                                transParams.add(successRnList);

                                MessageBuilder mb = new MessageBuilder();
                                mb.build(1, FtpUploadService.this, new String[]{
                                        "wo_collateral_list"}, transParams);

                                dbxchangeRequests db = new dbxchangeRequests(FtpUploadService.this);
                                db.processMessagesTables(new int[]{1});
                            }

                        } catch ( Exception e) {
                            // A connection or setup failure ends the whole run. Every file still
                            // listed in every watcher is reported as [rn, false] in one
                            // ta_ftp_retry broadcast, and each watcher's remaining files are then
                            // failed.
                            e.printStackTrace();

                            if (ftp != null && ftp.isConnected()) {
                                try {
                                    ftp.disconnect();
                                } catch ( Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            JSONArray results = new JSONArray();

                            for (int i = 0; i < ftpWatcherList.size(); i++) {
                                FtpWatcher watcher = ftpWatcherList.get(i);
                                ArrayList<UploadFile> uploadFiles = watcher.getUploadingFiles();

                                for (int j = 0; j < uploadFiles.size(); j++) {
                                    JSONArray result = new JSONArray();
                                    result.put(uploadFiles.get(j).getRn());
                                    result.put(false);
                                    results.put(result);
                                }

                                watcher.failRemainingFiles();
                            }

                            Intent intent = new Intent("ta_ftp_retry");
                            intent.putExtra("results", results.toString());
                            sendBroadcast(intent);
                        }
                    }
                };

                // Both threads start together. The watch thread calls stopService once no watcher
                // has pending files or the flag is cleared.
                watchThread.start();
                uploadThread.start();

            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one per-file result in the same shape the bulk failure path uses: the JSON text [[rn,
     * success]] under the extra "results".
     */
    private void sendBroadcast( String rn,  boolean success) {
        JSONArray results = new JSONArray();

        JSONArray result = new JSONArray();
        result.put(rn);
        result.put(success);

        results.put(result);
        Intent intent = new Intent("ta_ftp_retry");
        intent.putExtra("results", results.toString());
        sendBroadcast(intent);
    }

    /**
     * Returns true when any watcher still has pending files. It holds the list lock so a
     * concurrent add or removal cannot disturb the iteration.
     */
    private boolean hasPendingWatchers() {
        synchronized (ftpWatcherList) {
            for (FtpWatcher watcher : ftpWatcherList) {
                if (watcher.hasPendingFilesStill()) return true;
            }
        }
        return false;
    }

    /**
     * Linear search for the first watcher with an equal work order id, returning -1 if there is
     * none. The caller in startService holds the list lock.
     */
    private int getPositionFromList( String workOrderId) {
        int position = -1;

        for (int i = 0; i < ftpWatcherList.size(); i++) {
            if (ftpWatcherList.get(i).getWorkOrderId().equals(workOrderId)) {
                position = i;
                break;
            }
        }

        return position;
    }

    private static NotificationCompat.Builder getUploadingNotification( final Context context,  FtpWatcher watcher) {
        try {
            Intent stopServiceIntent = new Intent(context, FtpUploadService.class);
            stopServiceIntent.setAction(STOP_ACTION);
            // Tapping CANCEL sends STOP_ACTION to onStartCommand, which calls stopService.
            PendingIntent pStopService = PendingIntent.getService(context, 0, stopServiceIntent, 0);

            return new NotificationCompat.Builder(context, "techanywhere_default_channel")
                    .setSmallIcon(R.drawable.tech_notification)
                    .setColor(context.getResources().getColor(R.color.LORRILIA_BLUE))
                    .setContentTitle("Uploading file" + (watcher.getPendingFileCount() > 1 ? "s" : "") + " for WO#" + watcher.getWorkOrderId())
                    .setContentText((watcher.getPendingFileCount() - (watcher.getFailedCount() + watcher.getSuccessCount())) + " file(s) left, 0%")
                    .setOngoing(true)
                    .addAction(0xFFFFFFFF, "CANCEL", pStopService)
                    .setProgress(100, 0, false);
        } catch ( Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void stopService() {
        // The flag is cleared first so both worker loops exit. The abort then runs on its own
        // thread, which keeps network I/O off the caller's thread, since that may be the main
        // thread when called from onStartCommand.
        isServiceRunning = false;

        if (ftp != null && ftp.isConnected())
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (ftp != null && ftp.isConnected())
                            ftp.abort();
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        // Removes the foreground notification and ends the service. The ftp field stays set so the
        // abort thread can still use it.
        stopForeground(true);
        stopSelf();
    }

}
