package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests {
    //The URL of the dbXchange processing script on the servers.
    private final String url;
    private boolean uploadingFiles;
    private boolean verifying = false;
    private ProgressInputStream pis;
    private int position;
    private String filename;
    public Context context;
    public String lastErrorMessage;

    // Uploads any files in the collateral_uploads table (or the given files) to the document store. Will
    // verify that each file was uploaded with an MD5 challenge query.
    public boolean processCollateralFolder(final Activity activity, ArrayList<String> optionalFiles) throws JSONException, IOException {
        // Returns false only when the FTP setup fails or a verification request cannot be built or
        // sent. Failed or unverified uploads keep their collateral_uploads rows for a later run
        // and still return true.
        createCollaterolFolder();

        JSONArray jo = null;
        ArrayList<String> fileNamesInTable = new ArrayList<String>();
        ArrayList<String> arrayListWONumbers = new ArrayList<String>();

        Cursor cur = null;

        boolean proceed;
        if (optionalFiles == null) {
            // Picks files of work orders whose every wo_list row is completed or cancelled. It
            // also picks any file whose name contains a Receipt or Invoice collateral name,
            // whatever the order's status. DISTINCT keeps each file to a single upload per run.
            cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT DISTINCT File FROM collateral_uploads, wo_list WHERE (collateral_uploads.WorkOrderId = wo_list.[Work Order Id] AND LOWER(Status) in ('completed','cancelled') AND collateral_uploads.WorkOrderId NOT in " +
                    "(SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) " +
                    "OR (File IN (SELECT collateral_uploads.File FROM wo_collateral_list, collateral_uploads WHERE Category IN ('Receipt', 'Invoice') and collateral_uploads.File LIKE '%' || wo_collateral_list.File || '%'))", null);
            proceed = true;

            // An empty result skips FTP entirely, and the method still returns true.
            if (!cur.moveToFirst()) {
                proceed = false;
            } else {
                while (cur.isAfterLast() == false) {
                    String fileName = cur.getString(0);
                    String[] fileNameArray = fileName.split("/");

                    fileNamesInTable.add(fileName);
                    arrayListWONumbers.add(fileNameArray[fileNameArray.length - 1]);
                    cur.moveToNext();
                }
            }
        } else {
            cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            proceed = true;
            for (int i = 0; i < optionalFiles.size(); i++) {
                String fileName = optionalFiles.get(i);
                String[] fileNameArray = fileName.split("/");
                fileNamesInTable.add(fileName);
                arrayListWONumbers.add(fileNameArray[fileNameArray.length - 1]);
            }
        }

        if (proceed) {
            final String collateralFolder = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral";

            //Retrieve data from the configs table
            String hostname = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
            String username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
            String password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
            boolean ftpsSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

            int portnum = 21;
            if (hostname.contains(":")) {
                // "host:2121" gives port 2121 and host "host". Without a colon the port stays 21.
                // A non-numeric port throws NumberFormatException.
                portnum = Integer.parseInt(hostname.split(":")[1]);
                hostname = hostname.split(":")[0];
            }

            final FTPClient client;
            if (ftpsSecure) {
                client = new FTPSClient();
            } else {
                client = new FTPClient();
            }
            // Both the default socket timeout and the data timeout are 15 s.
            client.setDefaultTimeout(15000);
            client.setDataTimeout(15000);

            try {

                client.connect(hostname, portnum);
                client.login(username, password);
                client.setFileType(FTPClient.BINARY_FILE_TYPE);
                client.setBufferSize(1024 * 2);
                // PBSZ has to be sent before PROT. PROT P extends TLS from the control channel to
                // the data channel used by storeFile.
                if(ftpsSecure){
                    ((FTPSClient)client).execPBSZ(0);
                    ((FTPSClient)client).execPROT("P");
                }
            } catch (IOException e) {
                // Any IOException from connect, login or setup aborts the run before any file is
                // touched.
                buildFTPSSLExpiredError(e, activity);
                e.printStackTrace();
                return false;
            }

            // Must come after connect(), which puts the client back into active mode. Every data
            // transfer after this point uses passive mode.
            client.enterLocalPassiveMode();

            final ArrayList<Integer> uniqueReplies = new ArrayList<Integer>();
            uploadingFiles = true;
            final int size = fileNamesInTable.size();
            position = 0;

            // Polls the shared pis, position, filename and verifying fields about once a second.
            // It keeps looping until uploadingFiles is set false after the file loop.
            Thread updates = new Thread() {
                //For Transfer Rate Calculation
                private long oldBytesRead;
                private long oldBytesTotal;

                public void run() {
                    while (uploadingFiles) {
                        if(pis != null){
                            final long totalRead = pis.getTotalNumBytesRead();
                            final long totalSize = pis.getMaxNumBytes();
                            // An unchanged total means the same stream as the last tick, so the
                            // byte delta over roughly one second is the rate. For example, 512000
                            // new bytes gives 500 kB/s.
                            if (totalSize == oldBytesTotal) {
                                final long transferRate = (totalRead - oldBytesRead) / 1024;
                                final BigDecimal transferRateBD = new BigDecimal(transferRate).setScale(0);
                                float percentageFinished = 0.0f;
                                if (totalSize != 0) {
                                    percentageFinished = ((float) totalRead / totalSize) * 100;
                                }
                                // Truncates rather than rounds: 45.678 becomes 45.67.
                                BigDecimal percentageFinishedBD = new BigDecimal(percentageFinished).setScale(2, RoundingMode.DOWN);
                                final String message;
                                // While the hash check runs, the message shows no percentage or
                                // rate.
                                if (verifying) {
                                    message = "Remaining Files to be Uploaded: " + (size - position) + "\nVerifying File: " + filename;
                                } else {
                                    message = "Remaining Files to be Uploaded: " + (size - position) + "\nUploading File: " + filename + " (" + percentageFinishedBD + "%)" + "\nTransfer Rate: " + transferRateBD + " kB/s";
                                }
                                if (optionalFiles == null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((Sync) activity).updateFTPTransferInformation(message);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                                // Kept for the next tick's delta and for the same-stream check.
                                oldBytesRead = totalRead;
                                oldBytesTotal = totalSize;
                            } else {
                                final long transferRate = ((oldBytesTotal - oldBytesRead) + totalRead);
                                final BigDecimal transferRateBD = new BigDecimal(transferRate).setScale(0);
                                float percentageFinished = 0.0f;
                                if (totalSize != 0) {
                                    percentageFinished = ((float) totalRead / totalSize);
                                }
                                BigDecimal percentageFinishedBD = new BigDecimal(percentageFinished).setScale(2, RoundingMode.DOWN);
                                final Message msg = new Message();
                                msg.what = -1;
                                final String message = "Remaining Files to be Uploaded: " + (size - position) + "\nUploading File: " + filename + " (" + percentageFinishedBD + "%)" + "\nTransfer Rate: " + transferRateBD + " kB/s";
                                if (optionalFiles == null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((Sync) activity).updateFTPTransferInformation(message);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                                oldBytesRead = totalRead;
                                oldBytesTotal = totalSize;
                            }
                        }

                        try {
                            Thread.sleep(975);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            updates.start();

            boolean connected = true;
            boolean errors = false;
            // Stops early once a timeout or an unreadable reply has marked the connection lost.
            // Files not reached keep their records.
            for (int i = 0; i < fileNamesInTable.size(); i++) {
                if (!connected) {
                    break;
                }

                //Try up to 5 times per file
                for (int j = 0; j < 5; j++) {
                    AndroidFile file = new AndroidFileImpl();
                    String collateralFilePath = collateralFolder + "/" + fileNamesInTable.get(i);

                    //If the file no longer exists, drop its record from collateral_uploads
                    if (!file.fileExists(collateralFilePath)) {
                        TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM collateral_uploads WHERE File = ?", new String[]{fileNamesInTable.get(i)});
                        break;
                    }

                    verifying = false;

                    pis = new ProgressInputStream(new FileInputStream(collateralFilePath), file.getFileSize(collateralFilePath)*2);

                    String shortenedFileName = fileNamesInTable.get(i);
                    if (shortenedFileName.contains("/")) {
                        String[] fileNameArray = fileNamesInTable.get(i).split("/");
                        // Only the second path segment is kept: "123/photo.jpg" becomes
                        // "photo.jpg".
                        shortenedFileName = fileNameArray[1];
                    }

                    String md = "";

                    // The file is stored under a "PENDING." name. The verification query below
                    // asks about that same name.
                    shortenedFileName = "PENDING." + shortenedFileName;

                    filename = shortenedFileName;

                    try {
                        // A false return, meaning the server refused the store, records no reply
                        // code and just uses up one of the five attempts.
                        if (client.storeFile(shortenedFileName, pis)) {

                            verifying = true;
                            //Once the stream has been stored to the server, create an MD5 hash from the bytes in the file for the MD5 hash check
                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                //Reset the digest so only this file's bytes are hashed
                                md5.reset();
                                md5.update(file.getBytesFromFile(collateralFilePath));
                                byte[] digest = md5.digest();
                                // Signum 1 reads the digest as unsigned. toString(16) drops
                                // leading zeros, so the loop below pads to the 32 hex digits of a
                                // 128-bit hash.
                                md = new BigInteger(1, digest).toString(16);
                                //Append 0's if necessary
                                while (md.length() < 32) {
                                    md = "0" + md;
                                }
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "NoSuchAlgorithmException thrown.");
                                // Retries the upload, since no hash was produced to verify
                                // against.
                                continue;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Exception thrown when creating md hash.");
                                continue;
                            }

                            jo = new JSONArray();
                            jo.put("pendingTest@" + shortenedFileName);
                            String payload = "payload=";
                            try {
                                payload += getMDHashRequest(jo, md);
                            } catch (Exception e) {
                                Log.d("TA: Errors", "Error in constructing download request");
                                lastErrorMessage = "Error in constructing download request";
                                cur.close();
                                // This aborts the whole run, not only the current file.
                                return false;
                            }

                            String response = "";
                            try {
                                response = DroidHttpRequest.sendHttpRequest(url, payload, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Error in sending http request for download document request");
                                lastErrorMessage = "Error in sending http request for download document request";
                                cur.close();
                                return false;
                            }

                            try {
                                JSONObject responseJSON = new JSONObject(response);

                                JSONObject results = responseJSON.getJSONObject("with").getJSONObject("run_queries");

                                //If the file is uploaded and verified, we want to delete the collateral_uploads record associated with this collateral
                                //If it is not, we want to keep the record so that we can attempt to upload again at a later date.
                                if (results.getString("pendingTest").equals("success")) {
                                    TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM collateral_uploads WHERE File = ?", new String[]{fileNamesInTable.get(i)});
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unreadable response ends the attempts for this file and keeps
                                // its record.
                                break;
                            }

                            verifying = false;
                            break;
                        }
                    } catch (IOException e) {
                        // toString() is "class name: message" whenever the exception has a
                        // message, so this matches only a SocketTimeoutException with no message.
                        // Every other IOException, including a timeout that carries a message,
                        // takes the retry branch.
                        if (!e.toString().equals("java.net.SocketTimeoutException")) {
                            try {
                                boolean isUnique = true;
                                for (int k = 0; k < uniqueReplies.size(); k++) {
                                    // Each distinct reply code is kept once, so the alert lists it
                                    // a single time.
                                    if (client.getReply() == uniqueReplies.get(k)) {
                                        isUnique = false;
                                        break;
                                    }
                                }

                                if (isUnique) {
                                    uniqueReplies.add(client.getReply());
                                }

                                errors = true;
                                continue;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        //Stop uploading on a timeout or when the FTP reply can't be read
                        connected = false;
                        break;
                    }
                }
                // Advances after every file whatever its outcome, so size - position is the count
                // still to process.
                position += 1;
            }

            // Lets the progress thread leave its loop within about one sleep period.
            uploadingFiles = false;
            client.logout();
            client.disconnect();
            if (errors) {
                // Codes are listed as "[550], [421]".
                String alertMessage = "An error occurred during the FTP transfer - please contact technical support with the following FTP error codes:\n\n";
                for (int i = 0; i < uniqueReplies.size(); i++) {
                    if (i == 0) {
                        alertMessage += "[" + uniqueReplies.get(i) + "]";
                    } else {
                        alertMessage += ", [" + uniqueReplies.get(i) + "]";
                    }
                }

                // The sync screen reports the error itself. The optional-files path shows a dialog
                // instead.
                if (optionalFiles == null) {
                    alertMessage += "\n\nThe sync will continue in the background.";
                    final String messageToPass = alertMessage;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((Sync) activity).handleFTPError(messageToPass);
                        }
                    });
                } else {
                    final String messageToPass = alertMessage;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle("Error")
                                    .setMessage(messageToPass + "Would you like to retry sending the files?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                        }
                                    })
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                        }
                                    })
                                    .setCancelable(false).show();
                        }
                    });
                }
            }
        }

        cur.close();
        return true;
    }

    /**
     * Always returns true. The .nomedia file keeps the Android media scanner from indexing the
     * collateral images.
     */
    private boolean createCollaterolFolder() {
        //Create the Collateral folder at the root of the standard TA folder
        AndroidFile file = new AndroidFileImpl();
        Log.d("TA: Notifications", "Creating collaterol folder if necessary");
        if (!file.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral")) {
            file.createDirectory(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral");
        }
        Log.d("TA: Notifications", "Creating .nomedia file if necessary");
        try {
            if( !file.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/.nomedia")){
                file.writeToFile(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/.nomedia", "");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;

    }

    /**
     * Removes completed or cancelled work orders older than the retention period and
     * purges orphan records.
     *
     * @throws JSONException
     * @throws ParseException
     */
    public void removeOldCompletedWorkOrders() throws JSONException, ParseException {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // A work order id can have several rows. It qualifies only if none of its rows is in any
        // other status.
        Cursor cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT [Work Order Id], [Date Scheduled], DateCompleted  FROM wo_list WHERE (LOWER(Status) = 'completed' OR LOWER(Status) = 'cancelled') AND [Work Order Id] NOT IN (SELECT [Work Order Id] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled')", null);

        int daysBeforeDeleting = TechAnywhereDroid.configs.getInt("configDaysToRetainCompletedWOs");

        Calendar cal = Calendar.getInstance();
        // Cutoff is now minus the configured days, including the time of day. Parsed dates fall at
        // midnight, so with 30 days an order whose latest completion is 30 calendar days back
        // already qualifies.
        cal.add(Calendar.DATE, -daysBeforeDeleting);
        Date currentTimeMinusDays = cal.getTime();

        ArrayList<String> completedWOsWithNoIncompleteOccurrence = new ArrayList<String>();
        JSONObject partsObjectToOptimizeSearch = new JSONObject();

        if (cur.moveToFirst()) {

            while (cur.isAfterLast() == false) {
                // Used as a map keyed by work order id. The first row of an id records its
                // DateCompleted and adds the id to the list once.
                if (partsObjectToOptimizeSearch.isNull(cur.getString(0))) {
                    completedWOsWithNoIncompleteOccurrence.add(cur.getString(0));

                    JSONObject datePlusDateCompletedObject = new JSONObject();
                    datePlusDateCompletedObject.put("date", cur.getString(2));

                    partsObjectToOptimizeSearch.put(cur.getString(0), datePlusDateCompletedObject);


                } else {
                    // Later rows for the same id replace the stored date only when it is later, so
                    // the check below uses the latest completion. Dates must be yyyy-MM-dd, or
                    // parse throws ParseException.
                    Date completedDate = format.parse(cur.getString(2));
                    Date currentGreatestDate = format.parse(partsObjectToOptimizeSearch.getJSONObject(cur.getString(0)).getString("date"));
                    if (currentGreatestDate.before(completedDate)) {
                        partsObjectToOptimizeSearch.getJSONObject(cur.getString(0)).put("date", cur.getString(2));
                    }
                }

                cur.moveToNext();
            }

        }

        for (int i = 0; i < completedWOsWithNoIncompleteOccurrence.size(); i++) {
            Date dateToCheckAgainst = format.parse(partsObjectToOptimizeSearch.getJSONObject(completedWOsWithNoIncompleteOccurrence.get(i)).getString("date"));
            // Strictly after, so a date equal to the cutoff instant is kept.
            if (currentTimeMinusDays.after(dateToCheckAgainst)) {
                removeWorkOrderFromHistory(completedWOsWithNoIncompleteOccurrence.get(i));
            }
        }

        ArrayList<String> viableArrayList = TechAnywhereDroid.getListOfTablesForPurging();

        for (int i = 0; i < viableArrayList.size(); i++) {

            String table = viableArrayList.get(i);

            if (table.equals("wo_call_script_list") || table.equals("wo_pm_parts_list") || table.equals("wo_pm_tasks_list") || table.equals("temp_document_tracking_list") || table.equals("wo_requisitioning_parts_list") || table.equals("wo_technician_list") || table.equals("work_performed_list")) {
                TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteSpecialOrphanRecords(table));
            } else {
                TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteOrphanRecords(table));
            }
        }

        //Delete the orphan data from wo_requirement_list
        TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteOrphanRecordsByWOTechRn("wo_requirement_list"));

        cur.close();

    }
}
