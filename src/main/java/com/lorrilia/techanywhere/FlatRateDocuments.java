/*
 * Shows the documents attached to one flat rate, whose id arrives in the launching intent, and
 * opens the one the user taps. After a login check, a background thread fetches the document list
 * from the exchange server, and the UI thread builds a three-column table from it, marking files
 * already present in the external-storage cache folder. Tapping a row either opens the cached copy
 * in a viewer app or asks the server for the file and pulls it over FTP or FTPS into that folder
 * before opening it. The parallel arrays serverFiles and cached, indexed by list position, are
 * filled by the screen setup and read by the click handlers.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlatRateDocuments  extends BaseListActivity {

	/**
	 * Intent extras; must carry "flat_rate_id", which the title and the list request both read.
	 */
	private Bundle bundle;
	/**
	 * Whole list response, written by the background thread in requestDocumentList and read on the
	 * UI thread by setupFlatRateDocumentsScreen.
	 */
	private JSONObject flatRateDocuments;
	/**
	 * Exchange endpoint, set in onCreate before any request; used for both the list request and
	 * the download request.
	 */
	private String url;
	/**
	 * File name of each row, indexed by list position; it is both the cache file name and the name
	 * fetched over FTP.
	 */
	private String[] serverFiles;
	/**
	 * Whether each row's file was found in the cache; a tap on a false entry downloads, and a tap
	 * on a true one opens the local copy.
	 */
	private boolean[] cached;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
        bundle = intent.getExtras();

		// Resolved before the login branch, so the url is ready whichever path ends up calling
		// requestDocumentList.
		url = TechAnywhereDroid.getDBXchangePath(this);

		// set page title
		this.setTitle("Document List For Flat Rate: " + bundle.getString("flat_rate_id"));

		// With no password held, the list is requested only after onActivityResult sees a good
		// login for request code 1.
		if (TechAnywhereDroid.TechnicianPassword == null) {
			Intent iLogin = new Intent(this, Login.class);
			startActivityForResult(iLogin, 1);
		} else {
			requestDocumentList();
		}

	}
	
	private void requestDocumentList() {
		
		// The dialog is cancelled in the thread's finally block, so it closes on success and on
		// every caught error.
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Retrieving document list for flat rate...");
		
		final String flatRateIdString = bundle.getString("flat_rate_id");
		
		Thread thread = new Thread() {
			public void run() {
		 
				try {

					// Network call runs off the UI thread; the response must parse as a JSON
					// object or the JSONException path shows the error dialog.
					JSONObject response = new JSONObject(dbxchangeRequests.retrieveFlatRateDocuments(flatRateIdString, url));
					
					// Stored before the screen setup is posted, so setupFlatRateDocumentsScreen
					// always sees this response.
					flatRateDocuments = response;
					
					FlatRateDocuments.this.runOnUiThread(new Runnable() {
						public void run() {
							setupFlatRateDocumentsScreen();	
						}
					});
					
				} catch(UnsupportedEncodingException e){
					
					e.printStackTrace();
					buildProcessError();
														
				} catch (JSONException e) {
					
					e.printStackTrace();
					buildProcessError();
					
				} catch (Exception e) {
					
					e.printStackTrace();
					buildProcessError();
					
				} finally {
					
					Runnable hideProgress = new Runnable() {
						
						public void run() {
							
							dialog.cancel();
							
						}
						
					};
					
					FlatRateDocuments.this.runOnUiThread(hideProgress);
					
				}

			}
		};

		thread.start();
		
	}
	
	/**
	 * Callable from any thread, since it posts to the UI thread; confirming the alert closes the
	 * activity, because nothing can be shown without a list.
	 */
	private void buildProcessError() {
		
		FlatRateDocuments.this.runOnUiThread(new Runnable() { public void run() {

			final AlertDialog alertBox = new AlertDialog.Builder(FlatRateDocuments.this)
	        .setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
	        .setMessage("There was an error while processing the response.  Please try again or, if the problem persists, contact technical support.")
	        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	FlatRateDocuments.this.finish();
	        	
	        }
	        })
	        .show();
			
		}});
		
	}
	
	private void setupFlatRateDocumentsScreen() {

		boolean flatRateFolderExists = true;
		
		// Cache folder that isInCacheFolder, loadCachedFile and downloadFile all rebuild from the
		// same path.
		File flatRateFilesDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/FlatRateFiles/");
        if (!flatRateFilesDirectory.exists()) {
        	
        	flatRateFilesDirectory.mkdirs();
        	
        	// A folder just created cannot hold files, so the per-row existence check below is
        	// skipped and every row starts uncached.
        	flatRateFolderExists = false;
        	
        }

		String[] headings = { "File", "Category", "Description" };
		LinkedList<String[]> rows = new LinkedList<String[]>();
		
		
		int[] columnWeights = new int[3];

		// The same rows list is handed to the adapter before it is filled below.
		setListAdapter(new ListTableAdapter(this, headings, rows, columnWeights));

		try {

			// Expected shape is with.run_queries.retrieve_flat_rate_documents, an array of row
			// arrays; any missing key lands in the JSONException handler.
			JSONArray flatRateFiles = flatRateDocuments.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_flat_rate_documents");
			
			// Both arrays are reallocated on each setup, so after a download the cache state is
			// read from disk again.
			serverFiles = new String[flatRateFiles.length()];
			cached = new boolean[flatRateFiles.length()];
			
			for (int i = 0; i < flatRateFiles.length(); i++) {
				
				JSONArray file = flatRateFiles.getJSONArray(i);
				
				serverFiles[i] = file.getString(3);
				
				// Column 3 is the file name, column 1 the category and column 2 the description;
				// column 0 is not shown.
				String[] displayRow = {file.getString(3), file.getString(1), file.getString(2)};
				
				if (flatRateFolderExists) {
					File cachedFile = new File(flatRateFilesDirectory.getAbsolutePath() + "/" + serverFiles[i]);
					// A name that canonicalizes outside the cache folder is never marked cached,
					// even if such a file exists.
					if (isInCacheFolder(cachedFile) && cachedFile.exists()) {
						cached[i] = true;
						// Only the displayed text gets the suffix; serverFiles keeps the bare name
						// used for paths.
						displayRow[0] += " (Cached)";
					}
				} else {
					cached[i] = false;
				}
				
		        rows.add(displayRow);

			}
			
			// An empty list still leaves an empty table behind the dialog, and the activity closes
			// as soon as the dialog goes away.
			if (flatRateFiles.length() == 0) {
				
				final AlertDialog alertBox = new AlertDialog.Builder(FlatRateDocuments.this)
		        .setTitle("Info").setIconAttribute(android.R.attr.alertDialogIcon)
		        .setMessage("No documents found for flat rate.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	FlatRateDocuments.this.finish();
		        	
		        }
		        })
		        .show();
				
				// Also finishes when the dialog is dismissed without the OK button, such as with
				// the back key.
				alertBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
					       @Override
					       public void onDismiss(DialogInterface dialog)
					       {
					    	   FlatRateDocuments.this.finish();
					       }
					    });
				
			}

		} catch (JSONException e) {

			e.printStackTrace();
			
			AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this)
	        .setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
	        .setMessage("There was an error while processing the response.  Please try again or, if the problem persists, contact technical support.")
	        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	FlatRateDocuments.this.finish();
	        	
	        }
	        })
	        .show();
			
		}

		ListView myList = getListView();



		// gradient divider
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);

		// Three stops of the same colour give a solid one-pixel line in the top bar colour.
		int[] colors = { topBarColor, topBarColor, topBarColor };
		GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		myList.setDivider(divider);
		myList.setDividerHeight(1);

		myList.setTextFilterEnabled(true);

		myList.setScrollingCacheEnabled(false);

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Position indexes straight into cached and serverFiles, which line up with the
				// rows added above.
				if (!cached[position]) {

					downloadFile(position);

				} else {

					loadCachedFile(position);

				}

			}
		});

		myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// Long press forces a fresh copy: the cached file is removed and then downloaded
				// again.
				AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this)
		        .setTitle("Please Confirm").setIconAttribute(android.R.attr.alertDialogIcon)
		        .setMessage("Are you sure that you want to delete the cached file and redownload the file from the server?")
		        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	File fileToBeDeleted = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/FlatRateFiles/" + serverFiles[position]);
		        	// Deletion only happens for a path that canonicalizes inside the cache folder;
		        	// the download runs either way.
		        	if (isInCacheFolder(fileToBeDeleted)) {
		        		fileToBeDeleted.delete();
		        	}
		    		
		    		downloadFile(position);
		        	
		        }
		        })
		        .setNegativeButton("NO", null)
		        .show();

				// Returning true consumes the long press, so the ordinary click handler does not
				// also fire.
				return true;
			}

		});

	}

	/**
	 * Opens an already cached file in whatever app handles its type, or shows a toast if the file
	 * is missing.
	 */
	private void loadCachedFile(int position) {
		
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/FlatRateFiles/" + serverFiles[position];

		File fileToBeOpened = new File(fileName);

		if (isInCacheFolder(fileToBeOpened) && fileToBeOpened.exists()) {
			
			// Text after the last dot; "manual.pdf" gives "pdf", while a name with no dot gives
			// the whole name, since the index -1 plus 1 is 0.
			String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);

			Intent intent = new Intent(Intent.ACTION_VIEW);

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(fileExtension);

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				
				// On KitKat and older a plain file Uri is used, and when no MIME type is known the
				// extension from the name is passed as the type.
				intent.setDataAndType(Uri.fromFile(new File(fileName)), type == null ? MimeTypeMap.getFileExtensionFromUrl(new File(fileName).getName()) : type);
				
			} else {
				
				// Newer releases need a content Uri from a FileProvider declared with the package
				// name plus ".provider" as its authority.
				intent.setDataAndType(FileProvider.getUriForFile(FlatRateDocuments.this, getPackageName() + ".provider", new File(fileName)), mime.getMimeTypeFromExtension(fileExtension));
				
			}
			// Lets the receiving app read the content Uri granted above.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(intent);

		} else {

			Toast.makeText(FlatRateDocuments.this, "Could not find file - please perform a sync or contact technical support.", Toast.LENGTH_SHORT).show();

		}
		
	}

	/**
	 * Runs the two-step download on a background thread: a request to the exchange server for the
	 * file, then an FTP or FTPS fetch of the file into the cache folder, after which the file is
	 * opened and the screen is rebuilt.
	 */
	private void downloadFile(final int position) {
		
		final dbxchangeRequests dbx = new dbxchangeRequests(this);

		final ProgressDialog dialog = ProgressDialog.show(FlatRateDocuments.this, "Please Wait", "Downloading document...", true);

		Thread thread = new Thread() {
			public void run() {

				try {

					// Without the attachments directory the server path cannot be built, so the
					// user is told and the thread stops.
					if (TechAnywhereDroid.configs.isNull("configAttachmentsDirectory")) {

						FlatRateDocuments.this.runOnUiThread(new Runnable() {
							public void run() {

								AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
								.setMessage("Config for attachments directory not properly set.  Please contact technical support with this message.").setNeutralButton("OK", null).show();

								dialog.cancel();
							}
						});

						return;

					}

					String attachmentDir = TechAnywhereDroid.configs.getString("configAttachmentsDirectory");

					JSONArray docNames = new JSONArray();
					// The server-side path joins the configured directory and the file name with a
					// backslash, after a "file_attachment@" prefix.
					docNames.put("file_attachment@" + attachmentDir + "\\" + serverFiles[position]);
					
					String payload = dbx.getDownloadRequest(docNames);

					String results = DroidHttpRequest.sendHttpRequest(url, "payload=" + payload, "");
					
					JSONObject jsonResults = new JSONObject(results);

					JSONArray call = jsonResults.getJSONArray("call");
					// The first element of the "call" array is the status; only "error" is treated
					// as failure here.
					String status = call.getString(0);

					if (status.equals("error")) {

						FlatRateDocuments.this.runOnUiThread(new Runnable() {
							public void run() {

								AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
								.setMessage("There was an error while transferring the file on server.  Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();

								dialog.cancel();
							}
						});

					} else {
						
						String ftpServer = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
						String ftpUsername = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
						String ftpPassword = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
						boolean ftpSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

						FTPClient ftpClient;
						if (ftpSecure) {
							ftpClient = new FTPSClient();
						} else {
							ftpClient = new FTPClient();
						}
						// Both timeouts are 15000 ms, bounding the connect and data waits.
						ftpClient.setDefaultTimeout(15000);
						ftpClient.setDataTimeout(15000);
						
						String downloadPath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/FlatRateFiles/" + serverFiles[position];

						// Stops before any connection if the name would write outside the cache
						// folder; "../x.pdf" canonicalizes outside and fails, "manual.pdf" passes.
						if (!isInCacheFolder(new File(downloadPath))) {
							throw new IOException("Invalid file name: " + serverFiles[position]);
						}

						String fileName = serverFiles[position];

						FileOutputStream outputStream = null;
						boolean retrieved = false;

						// Default FTP port, used when the host setting carries no port.
						int ftpPort = 21;

						// host may carry an explicit port as "host:port"
						if (ftpServer.contains(":")) {

							// A setting of "host:2121" gives port 2121 and host "host"; a
							// non-numeric port throws NumberFormatException, which the outer catch
							// handles.
							ftpPort = Integer.parseInt(ftpServer.split(":")[1]);
							ftpServer = ftpServer.split(":")[0];

						}

						try {

							ftpClient.connect(ftpServer, ftpPort);
							if (!ftpClient.login(ftpUsername, ftpPassword)) {
								throw new IOException("FTP login was rejected");
							}
							// Binary mode so document bytes are not altered by ASCII line-ending
							// translation.
							ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
							ftpClient.setBufferSize(2048);
							// Passive mode makes the client open the data connection.
							ftpClient.enterLocalPassiveMode();
							
							// FTPS needs a protection buffer size of 0 and private ("P") data
							// protection before the transfer.
							if (ftpSecure) {
								((FTPSClient)ftpClient).execPBSZ(0);
								((FTPSClient)ftpClient).execPROT("P");
							}

							// Writes straight over any existing file of the same name in the cache
							// folder.
							outputStream = new FileOutputStream(downloadPath);
							boolean fileReceived = ftpClient.retrieveFile(fileName, outputStream);
							outputStream.close();
							retrieved = fileReceived;
							// A false result is turned into an IOException so the cleanup below
							// removes the partial file.
							if (!retrieved) {
								throw new IOException("File could not be retrieved: " + fileName);
							}

							ftpClient.logout();
							ftpClient.disconnect();

						} catch (IOException e) {

							// Closes the stream and deletes the partly written file, so a failed
							// download is not later listed as cached.
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException closeException) {
									closeException.printStackTrace();
								}
								if (!retrieved) {
									new File(downloadPath).delete();
								}
							}
							if (ftpClient.isConnected()) {
								try {
									ftpClient.disconnect();
								} catch (IOException disconnectException) {
									disconnectException.printStackTrace();
								}
							}

							FlatRateDocuments.this.runOnUiThread(new Runnable() {
								public void run() {

									AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
									.setMessage("There was an error while downloading the file.  Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();

								}
							});
							
							e.printStackTrace();

							FlatRateDocuments.this.runOnUiThread(new Runnable() {
								public void run() {

									dialog.cancel();

								}
							});

							return;

						}
						
						// Opens the new file the same way loadCachedFile opens a cached one.
						if ( (new File(downloadPath)).exists() ) {
							
							String fileExtension = downloadPath.substring(downloadPath.lastIndexOf(".") + 1);

							Intent intent = new Intent(Intent.ACTION_VIEW);

							MimeTypeMap mime = MimeTypeMap.getSingleton();
							String type = mime.getMimeTypeFromExtension(fileExtension);
							
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
								
								intent.setDataAndType(Uri.fromFile(new File(downloadPath)), type == null ? MimeTypeMap.getFileExtensionFromUrl(new File(downloadPath).getName()) : type);
								
							} else {
								
								intent.setDataAndType(FileProvider.getUriForFile(FlatRateDocuments.this, getPackageName() + ".provider", new File(downloadPath)), mime.getMimeTypeFromExtension(fileExtension));
								
							}
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(intent);

						} else {

							Toast.makeText(FlatRateDocuments.this, "Could not find file - please perform a sync or contact technical support.", Toast.LENGTH_SHORT).show();

						}
						
						cached[position] = true;

						FlatRateDocuments.this.runOnUiThread(new Runnable() {
							public void run() {

								dialog.cancel();
								
								// Rebuilding the screen re-reads the cache folder, so the row now
								// shows "(Cached)" and the next tap opens it locally.
								setupFlatRateDocumentsScreen();

							}
						});

					}

					// Closes the progress dialog on the error-status path as well; cancelling an
					// already cancelled dialog is harmless.
					FlatRateDocuments.this.runOnUiThread(new Runnable() {
						public void run() {

							dialog.cancel();

						}
					});

				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();

					FlatRateDocuments.this.runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage("There was an error while processing the response.  Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();

							dialog.cancel();
						}
					});

				} catch (JSONException e) {

					e.printStackTrace();

					FlatRateDocuments.this.runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage("There was an error while processing the response.  Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();

							dialog.cancel();
						}
					});

				} catch (Exception e) {

					e.printStackTrace();

					FlatRateDocuments.this.runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog alertBox2 = new AlertDialog.Builder(FlatRateDocuments.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage("There was an error while processing the response.  Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();

							dialog.cancel();
						}
					});

				}

			}
		};

		thread.start();
	}

	/**
	 * Resolves both paths canonically, so "..", "." and symbolic links are taken into account; the
	 * trailing separator keeps a sibling such as "FlatRateFilesX" from matching. Any IOException
	 * counts as outside.
	 */
	private static boolean isInCacheFolder(File file) {
		try {
			String base = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/FlatRateFiles/").getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The technician id and configs live in static fields; saving them lets
		// onRestoreInstanceState put them back if those fields were lost.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());

	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));

	}

	@Override

	public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.homemenu, menu);

		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.aedhome:
				// The home result tells the calling activity to close too, so the user returns to
				// the home screen.
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the login started in onCreate; result code 1 means the login
		// succeeded.
		if (requestCode == 1) {  // Login result

			if (resultCode == 1) {  // Good Login
				
				requestDocumentList();

			} else {  // Not a good login

				FlatRateDocuments.this.finish();

			}

		} else {  // Anything unknown

			// Passes the home result from any other child activity up to this activity's caller.
			if (resultCode == TechAnywhereDroid.homeResult) {
				
				this.setResult(TechAnywhereDroid.homeResult);
				finish();
				
			}

		}

	}

}
