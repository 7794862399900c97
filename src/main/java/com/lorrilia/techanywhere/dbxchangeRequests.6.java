package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorrilia.helpers.LoginHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests {

	public Context context;
	public String lastErrorMessage;
	private boolean downloadingFiles;
	private final String url;

	/**
	 * Handles the mass download of documents with a batch download and an
	 * FTP transfer when checking if the documents needs to be updated or not.
	 */
	public boolean downloadDocuments(final Activity activity, final TextView errorText) throws JSONException{
		// DOWNLOAD DOCUMENTS
		JSONArray queryList = new JSONArray();
		JSONArray fileLocations = new JSONArray();
		if (TechAnywhereDroid.configs.isNull("configAttachmentsDirectory")) {
			Log.d("TA: Errors", "Config for Attachments Directory not properly set");
			lastErrorMessage = "Config for Attachments Directory not properly set";
			return false;
		}
		String attachDir = TechAnywhereDroid.configs.getString("configAttachmentsDirectory");

		Cursor cursor;
		cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT FileLocation FROM static_document_list", null);
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false){
				fileLocations.put(cursor.getString(0));
				// Server-side paths are joined with a backslash, and each query entry carries the
				// "file_attachment@" prefix.
				String fileLoc = attachDir + "\\" + cursor.getString(0);
				queryList.put("file_attachment@" + fileLoc);
				cursor.moveToNext();
			}
			cursor.close();
			String downloadRequest = "";
			try {
				downloadRequest = "payload=" + getDownloadRequest(queryList);;
			} catch (Exception e) {
				Log.d("TA: Errors", "Error in constructing download request");
				lastErrorMessage = "Error in constructing download request";
				return false;
			}
			String response = "";
			try {
				response = DroidHttpRequest.sendHttpRequest(url, downloadRequest, "");
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.d("TA: Errors", "Error in sending http request for download document request");
				lastErrorMessage = "Error in sending http request for download document request";
				return false;
			}
			JSONObject responseObj = new JSONObject(response);
			// A server-side error here ends the method with true, so callers do not treat it as a
			// failure. Only lastErrorMessage records it.
			if (responseObj.getJSONArray("call").getString(0).equals("error")) {
				Log.d("TA: Errors", "Files not moved to FTP location");
				lastErrorMessage = "No files moved to the FTP location";
				return true;
			}
			
			// mkdir creates only the last level, so the parent directories must already exist.
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache");
			if(!f.exists()) {
				f.mkdir();
			}
			
			// A .nomedia file keeps Android's media scanner from indexing cached documents. If it
			// cannot be created, the error is only logged.
			File noMedia = new File(Environment.getExternalStorageDirectory().getPath() + 
					"/lorrilia/TechAnywhere/Cache/.nomedia");
			try{
				if(!noMedia.exists()){
					noMedia.createNewFile();
				}
			}catch (IOException e){
				e.printStackTrace();
			}
			
			f.list();
			Long maxLastModified = (long) 0;
			String files[] = null;
			JSONArray filesNeedingDownload = new JSONArray();
			files = f.list();
			String pathName = f.toString();
			for (int y = 0; y < fileLocations.length(); y++) {
				String fileName = fileLocations.getString(y);
				// Only names with exactly one dot are handled. "a.b.pdf" and "readme" are skipped.
				String experimentStringArray[] = fileName.split("\\.");
				if (experimentStringArray.length != 2) {
					continue;
				}
				String newString = experimentStringArray[0];
				String newArray[]= new String[1];
				newArray[0] = fileLocations.getString(y);
				maxLastModified = (long) 0;
				Cursor lastModifiedCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT DateLogged, TimeLogged FROM static_document_list WHERE FileLocation = ?", newArray);
				if (lastModifiedCursor.moveToFirst()) {
					
					String date = lastModifiedCursor.getString(0);
					String time = lastModifiedCursor.getString(1);
					// DateLogged and TimeLogged with dashes and colons stripped are joined into
					// one long. This orders by time only while both fields keep fixed-width,
					// zero-padded digits.
					String number = date.replaceAll("-", "") + time.replace(":", "");
					maxLastModified = Long.parseLong(number);
					// The loop re-reads the first row and keeps the latest DateLogged/TimeLogged
					// pair.
					while (lastModifiedCursor.isAfterLast() == false) {
						number = lastModifiedCursor.getString(0).replaceAll("-", "") + lastModifiedCursor.getString(1).replace(":", "");
						if(Long.parseLong(number) > maxLastModified){
							date = lastModifiedCursor.getString(0);
							time = lastModifiedCursor.getString(1);
							maxLastModified = Long.parseLong(number);
						}
						lastModifiedCursor.moveToNext();
					}
					maxLastModified = Long.parseLong(date.replaceAll("-", "") + time.replace(":", ""));

					// A cached copy older than the newest logged version is deleted and downloaded again
					boolean download = true;
					// Cache files are named base_date_time.ext. The first stale match is deleted
					// and forces a download. Equal or newer matches clear the flag, and no match
					// at all leaves it true.
					for (int r = 0; r < files.length; r++){
						if (files[r].startsWith(newString)) {
							String stringArray[] = files[r].split("\\.");
							String[] dateModifiedArray = stringArray[0].split("_");
							// The cache name's date part loses its dashes and its time part
							// already has no colons, giving the same yyyyMMddHHmmss digits as
							// maxLastModified. The two longs therefore compare in time order.
							long dateModified = Long.parseLong(dateModifiedArray[1].replaceAll("-", "") + dateModifiedArray[2]);
							if (dateModified < maxLastModified) {
								File toDelete = new File(pathName + "/" + files[r]);
								toDelete.delete();
								download = true;
								break;
							} else {
								download = false;
							}
						}
					}

					if (download == true) {
						JSONObject json = new JSONObject();
						json.put("FileName", fileName);
						json.put("DateLogged", date);
						json.put("TimeLogged", time);
						filesNeedingDownload.put(json);
					}
				}
				lastModifiedCursor.close();
			}

			FTPClient ftp;
			// Missing FTP config keys throw JSONException out of this method instead of returning
			// false.
			String server = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
			String username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
			String password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
			boolean secureFTP = TechAnywhereDroid.configs.getBoolean("configFTPSecure");
			if(secureFTP){
				ftp = new FTPSClient();
			}else{
				ftp = new FTPClient();
			}
			ftp.setDefaultTimeout(15000);
			ftp.setDataTimeout(15000);
			int port = 21;
			// The host may carry ":port". Without it the port stays 21.
			if (server.contains(":")) {
				port = Integer.parseInt(server.split(":")[1]);
				server = server.split(":")[0];
			}
			
			try {
			    ftp.connect(server, port);
			    ftp.login(username, password);
			    ftp.setFileType(FTP.BINARY_FILE_TYPE);
			    ftp.setBufferSize(2048);
			    // PBSZ 0 then PROT P are the FTPS (RFC 4217) commands for an encrypted data
			    // channel, and they must follow login.
			    if(secureFTP){
			    	((FTPSClient) ftp).execPBSZ(0);
			    	((FTPSClient) ftp).execPROT("P");
			    }
			}catch(IOException ie){
				buildFTPSSLExpiredError(ie, activity);
				ie.printStackTrace();
				return false;
			}

			ftp.enterLocalPassiveMode();
			downloadingFiles = true;
			
			// Shows the transfer rate by measuring the growth of the cache directory every second
			Thread thread1 = new Thread(){
				// -1 marks the first sample, which only sets the baseline and shows nothing.
				private long oldDirectorySize = -1;
				public void run(){
					while(downloadingFiles){
						File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + 
								"/lorrilia/TechAnywhere/Cache");
						Long currentDirectorySize = new AndroidFileImpl().getDirectorySize(cacheDir);
						if(oldDirectorySize == -1){
							oldDirectorySize = currentDirectorySize;
						}else{
							// Growth over roughly one second is taken as a rate. For example,
							// 3145728 bytes gives 3145728 / 1024 = 3072 kB/s.
							Long kiloBytes = (currentDirectorySize - oldDirectorySize) / 1024;
							final BigDecimal finalKiloBytes = new BigDecimal(kiloBytes).setScale(0);
							activity.runOnUiThread(new Runnable(){
								public void run(){
									// The last line of errorText is reserved for the rate. All
									// earlier lines are kept and the last is replaced.
									String[] split = errorText.getText().toString().split("\n");
									String finalErrorString = "";
									for(int z=0;z<split.length-1;z++){
										finalErrorString += split[z] + "\n";
									}
									finalErrorString+="Transfer Rate: " + String.valueOf(finalKiloBytes) + " kB/s";
									errorText.setText(finalErrorString);
									errorText.setVisibility(View.VISIBLE);
								}
							});
							oldDirectorySize = currentDirectorySize;
						}
						
						try {
							sleep(975);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			ArrayList<Integer> errorCodes = new ArrayList<Integer>();
			boolean anyErrors = false;
			thread1.start();
			for(int b=0;b<filesNeedingDownload.length();b++){
				JSONObject json = filesNeedingDownload.getJSONObject(b);
				final String fileName = json.getString("FileName");
				String splitArray[] = fileName.split("\\.");
				if(splitArray.length == 2){
					// This builds the same base_DateLogged_TimeLogged.ext name that the staleness
					// check splits on '_' and '.'.
					File oF = new File(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
							json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
					// Canonical paths reject names that resolve outside the cache directory, for
					// example through "..".
					if (!isInsideDirectory(f, oF)) {
						Log.d("TA: Errors", "Document path outside of the cache directory: " + fileName);
						continue;
					}
					FileOutputStream fos = null;
					
					// The values are copied into finals for the UI runnable. Remaining includes
					// the current file, so size 5 at j 0 shows 5.
					final int j = b;
					final int size = filesNeedingDownload.length();
					activity.runOnUiThread(new Runnable(){
						public void run(){
							String[] split = errorText.getText().toString().split("\n");
							String finalErrorString = "Remaining Files to be Downloaded: " + (size-j) + "\n" +
									"Downloading File: " + fileName + "\n" +
									split[split.length-1];
							errorText.setText(finalErrorString);
							errorText.setVisibility(View.VISIBLE);
						}
					});
					try {
						String remoteFileName = fileName;
						ftp.mlistFile(fileName).getTimestamp().getTime().getTime();
						fos = new FileOutputStream(oF);
						ftp.retrieveFile(remoteFileName, fos);
					} catch (IOException e1) {
						// The partial file is removed because its name already carries the logged
						// date and time, so a later run would treat it as a current copy and never
						// fetch it again.
						new AndroidFileImpl().deleteFile(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
					json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
						// Only an exception whose toString is exactly the class name, meaning it
						// has no message, stops the remaining downloads.
						if(e1.toString().equals("java.net.SocketTimeoutException")){
							break;
						}
						boolean addToArray = true;
						try {
							// Each distinct reply code is kept once, in first-seen order, for the
							// error dialog.
							for(int y=0;y<errorCodes.size();y++){
								if(ftp.getReply() == errorCodes.get(y)){
									addToArray = false;
									break;
								}
							}
							if(addToArray){
								errorCodes.add(ftp.getReply());
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
						anyErrors = true;
					}catch (Exception e){
						new AndroidFileImpl().deleteFile(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
								json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
						if(e.toString().equals("java.net.SocketTimeoutException")){
							break;
						}
						boolean addToArray = true;
						try {
							for(int y=0;y<errorCodes.size();y++){
								if(ftp.getReply() == errorCodes.get(y)){
									addToArray = false;
									break;
								}
							}
							if(addToArray){
								errorCodes.add(ftp.getReply());
							}
						} catch (IOException e2) {
							e2.printStackTrace();
							break;
						}
						anyErrors = true;
					}
				}
			}
			// This ends the rate thread's loop after its current sleep.
			downloadingFiles = false;

			try {
				ftp.logout();
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The dialog casts the activity to Sync, so callers passing another Activity must not
			// reach here with errors.
			if(anyErrors){
				String errorMessage = "An error occurred during the FTP transfer - please contact technical support with the following FTP error codes:\n\n";
				for(int b=0;b<errorCodes.size();b++){
					if(b==0){
						errorMessage+= "[" + errorCodes.get(b) + "]";
					}else{
						errorMessage+= ", [" + errorCodes.get(b) + "]";
					}
				}
				errorMessage+= "\n\nThe sync will continue in the background.";
				final String finalMessage = errorMessage;
				activity.runOnUiThread(new Runnable(){
					public void run() {
						if(!activity.isFinishing()){
							((Sync) activity).buildFTPErrorAlert(finalMessage);
						}
					}
				});
			}
		}
		// An empty document list reaches here with no request sent and still returns true.
		cursor.close();
		return true;
	}
	
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as "Cache2" from passing as inside
			// "Cache". An I/O error counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void buildFTPSSLExpiredError(final IOException e, final Activity activity){
		// Only the exact SSLHandshakeException class shows the dialog. Subclasses and other I/O
		// errors only set lastErrorMessage.
		if(e.getClass() == SSLHandshakeException.class){
			// If the Sync activity already has its FTP error flag set, no second dialog is shown.
			if(activity.getClass() == Sync.class && ((Sync)activity).getFTPError()){
				return;
			}
			// "no-show" is a marker value in lastErrorMessage, distinct from a message meant for
			// display.
			lastErrorMessage = "no-show";
			activity.runOnUiThread(new Runnable(){
				public void run() {
					String addendum = "";
					if(activity.getClass() == Sync.class){
						addendum = "The sync will continue in the background.";
					}
					AlertDialog builder2 = new AlertDialog.Builder(activity)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("FTP SSL certificate has expired. Please contact technical support with this error message. "+addendum)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// OK clears Sync's FTP error flag. If the sync has already
									// finished, it closes the activity with result 1.
									if(activity.getClass() == Sync.class){
										((Sync) activity).setFTPError(false);
										if(((Sync) activity).getFinished()){
											activity.setResult(1);
											activity.finish();
										}
									}
								}
							})
							.setCancelable(false)
							.show();
				}
			});
		}else{
			lastErrorMessage = "FTP error happened that's what";
		}
	}

	/**
	 * Returns the MD5 hash of the given file as a 32 digit hex string, or null on error.
	 */
	public static String getMDHash(String fileName){
		MessageDigest input = null;
		String filePath = fileName;
		AndroidFile androidFile = new AndroidFileImpl();
		try {
			//If this throws an exception, no such algorithm        
			input = MessageDigest.getInstance("MD5");        
			//Resets the Digest so we can re-use it with other bytes.
			input.reset(); 
			// The whole file is read into memory before hashing.
			byte bytes[] = androidFile.getBytesFromFile(filePath);
			input.update(bytes);
			byte[] resultByte = input.digest();


			// Signum 1 reads the digest as unsigned, so a leading byte of 0x80 or more gives no
			// minus sign.
			BigInteger bi = new BigInteger(1, resultByte);       
			String finalResult = bi.toString(16);
			
			// toString drops leading zeros. A digest starting with byte 0x0a yields 31 hex digits,
			// which this pads back to 32.
			while (finalResult.length() < 32) {
				finalResult = "0" + finalResult;
			}
			return finalResult;
		} catch (NoSuchAlgorithmException e) {        
			e.printStackTrace();
			Log.d("TA: Errors", "NoSuchAlgorithmException thrown.");
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Exception thrown when creating md hash.");
			return null;
		}
	}

	/**
	 * This builds the same payload as getDownloadRequest plus the given hash. The result is
	 * URL-encoded, and callers prefix "payload=".
	 */
	public static String getMDHashRequest(JSONArray queryList, String hash) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONObject withObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		holderObj.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		holderObj.put("query_list", queryList);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		holderObj.put("hash", hash);
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);

		// This is logged before the password is added to holderObj, so the log line never contains
		// it; withObj shares the same holderObj and does carry it.
		Log.d("TA: Downloads Request", "Download Request:" + mainObj.toString());
		holderObj.put("password", TechAnywhereDroid.TechnicianPassword);
		withObj.put("with", holderObj);
		withObj.put("call", callArray);

		return URLEncoder.encode(withObj.toString(), "UTF-8");
	}

	/**
	 * Builds the URL-encoded run_queries request for the given query list.
	 */
	public String getDownloadRequest(JSONArray queryList) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONObject withObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		holderObj.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		holderObj.put("query_list", queryList);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);

		Log.d("TA: Downloads Request", "Download Request:" + mainObj.toString());
		holderObj.put("password", TechAnywhereDroid.TechnicianPassword);
		withObj.put("with", holderObj);
		withObj.put("call", callArray);

		return URLEncoder.encode(withObj.toString(), "UTF-8");
	}

	/**
	 * Authenticates the technician by sending a run_queries call to the server.  If
	 * successful the tech_info_list will be populated.
	 */
	public LoginHelper authenticateTech(String techId, String password) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONArray queryList = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		queryList.put("tech_info_list_3");
		holderObj.put("tchncn_id", techId);
		holderObj.put("password", password);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		holderObj.put("androidVersion", Build.VERSION.SDK_INT);
		holderObj.put("androidDevice", Build.MANUFACTURER + " " + Build.MODEL);
		holderObj.put("query_list", queryList);
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);
		String tempRequest = URLEncoder.encode(mainObj.toString(), "UTF-8");

		String request = "payload=" + tempRequest;
		String response = "";
		try {
			response = DroidHttpRequest.sendHttpRequest(url, request, "");
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.d("TA: Errors", "Error in atttempting to send request for authentication");
			lastErrorMessage = "Could not connect to the host.  Please make sure you have entered the correct host and that you have Internet connectivity.";
			return new LoginHelper(false, null);
		}
		JSONObject responseJSON = new JSONObject(response);
		if(responseJSON.getJSONArray("call").getString(0).equals("error")){
			// On an error call, the first element of "with" is the server's message.
			lastErrorMessage = responseJSON.getJSONArray("with").getString(0);
			return new LoginHelper(false, null);
		}
		String[] sql;
		JSONArray qResults = new JSONArray();
		// The response has two shapes. tech_info_list_3 means a full login, and dbfleet_data means
		// a DBFLEET_ONLY login read from with.tech_info.
		if(!responseJSON.getJSONObject("with").getJSONObject("run_queries").isNull("tech_info_list_3")){
			// tech_info_list is replaced wholesale by the server rows.
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM tech_info_list");
			sql = SQLiteConnection.buildInsertSQL("tech_info_list", null,
					responseJSON.getJSONObject("with").getJSONObject("run_queries").getJSONArray("tech_info_list_3"));
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
			String[] bindings2 = {"tech_id"};
			// persistent_dictionary keeps a single tech_id entry: any old one is deleted before
			// inserting.
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", bindings2);
			Cursor cursor;
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT tech_id FROM tech_info_list", null);
			if (cursor.moveToFirst()) {
				TechAnywhereDroid.TechnicianId = cursor.getString(0);
				JSONArray dataArray3 = new JSONArray();
				JSONArray innerDataArray2 = new JSONArray();
				innerDataArray2.put("tech_id");
				innerDataArray2.put(TechAnywhereDroid.TechnicianId);
				dataArray3.put(innerDataArray2);
				sql = SQLiteConnection.buildInsertSQL("persistent_dictionary", null, dataArray3);
				SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
				cursor.close();
			}else{
				cursor.close();
				lastErrorMessage = "Error in response from server - Please contact technical support.";
				return new LoginHelper(false, null);
			}
			return new LoginHelper(true, LoginHelper.LoginType.FULL);
		}else if(!responseJSON.getJSONObject("with").getJSONObject("run_queries").isNull("dbfleet_data")){
			JSONObject withResponseJSON = responseJSON.getJSONObject("with");
			JSONArray tempJSONArray = withResponseJSON.getJSONArray("tech_info");
			String raqs = withResponseJSON.getString("raqs");
			processRAQTableRequest(raqs);
			getConfigForTech();
			String[] techIdBinding = {"tech_id"};
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", techIdBinding);
			// Column 6 of the first tech_info row is stored as tech_id.
			String[] insertParams = {"tech_id", tempJSONArray.getJSONArray(0).getString(6)};
			TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", insertParams);
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM tech_info_list");
			sql = SQLiteConnection.buildInsertSQL("tech_info_list", null, tempJSONArray);
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
			return new LoginHelper(true, LoginHelper.LoginType.DBFLEET_ONLY);
		}
		Log.d("TA: Errors", "No tech info list could be found");
		lastErrorMessage = "No tech info list could be found";
		return new LoginHelper(false, null);
	}
}
