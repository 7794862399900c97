package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorrilia.helpers.XOi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync screen. Without a held password it hands over to Login first; a fleet-only login (5000)
 * or a cancelled one is passed back to the caller. mainSync then sends the queued messages and
 * collateral, downloads the configs, work orders, static lists, documents and company files, and
 * closes with result 1 once no FTP error dialog is open.
 */
public class Sync extends BaseActivity {

	private static final int LOGIN_REQUEST = 1;
	private boolean ftpError = false;
	private boolean finished = false;
	private boolean retrieveInventory = false;
	private boolean retrieveFlatRates = false;
	private boolean retrieveCompanyFiles = false;
	private TextView statusText;
	private TextView ftpText;
	/** Row count of the list named by the last download's pageKey. */
	private int pageSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync);
		setTitle("Sync");
		statusText = (TextView) findViewById(R.id.syncStatus);
		ftpText = (TextView) findViewById(R.id.syncFtpInformation);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A new database has no parts or flat rates yet, so its first sync fetches them. Company
			// files are fetched whenever none are on the device.
			boolean justCreatedDatabase = extras.getBoolean("justCreatedDatabase");
			retrieveInventory = justCreatedDatabase || extras.getBoolean("retrieveInventory");
			retrieveFlatRates = justCreatedDatabase || extras.getBoolean("retrieveFlatRates");
			retrieveCompanyFiles = extras.getBoolean("retrieveCompanyFiles");
		}

		if (TechAnywhereDroid.TechnicianPassword == null) {
			// Login reads showLaunchMessage from the same extras.
			Intent login = new Intent(this, Login.class);
			if (extras != null)
				login.putExtras(extras);
			startActivityForResult(login, LOGIN_REQUEST);
		} else {
			mainSync();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST)
			return;
		if (resultCode == 1) {
			mainSync();
		} else {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Starts the full sync on a worker thread. Called on the UI thread, also by AdvancedOptions to
	 * restart the sync after a database restore.
	 */
	public void mainSync() {
		finished = false;
		new Thread() {
			public void run() {
				String message;
				try {
					message = runSync();
				} catch (Exception e) {
					e.printStackTrace();
					message = "An error occurred during the sync. Please try again, or, if the problem persists, then please contact technical support.";
				}
				final String finalMessage = message;
				runOnUiThread(new Runnable() {
					public void run() {
						endSync(finalMessage);
					}
				});
			}
		}.start();
	}

	/**
	 * Returns null when the sync worked, the message to show when it stopped, or the warnings of
	 * the file steps that failed while the rest went on.
	 */
	private String runSync() throws Exception {
		dbxchangeRequests requests = new dbxchangeRequests(this);
		String url = TechAnywhereDroid.getDBXchangePath(this);
		String warnings = "";

		showStatus("Sending messages...");
		requests.buildRequiredResourceMessages(this, TechAnywhereDroid.getDatabase(this));
		new MessageBuilder().build(1, this);
		if (!requests.processMessagesTables(null))
			return "Could not send the queued messages to the server. They will be sent during the next sync.";

		showStatus("Uploading files...");
		try {
			if (!requests.processCollateralFolder(this, null))
				warnings += ftpWarning(requests);
		} catch (Exception e) {
			e.printStackTrace();
			warnings += "Files could not be uploaded: " + e.getMessage() + "\n";
		}

		showStatus("Retrieving configuration...");
		String raq = DroidHttpRequest.sendHttpRequest(url, "payload=" + requests.RAQTableRequest(), "");
		if (!requests.processRAQTableRequest(raq))
			return requests.lastErrorMessage;
		TechAnywhereDroid.setDefaultConfigs();
		requests.getConfigForTech();

		if (!requests.getRevisionLevelInformation())
			return "The server does not match this version of TechAnywhere. Please contact technical support.";

		showStatus("Downloading work orders...");
		String error = download(requests, url, requests.DownloadRequest(), null);
		if (error != null)
			return error;

		// With a reduce flag set, the main request leaves the list out and it is fetched here page
		// by page, each page starting where the rows received so far end.
		if (TechAnywhereDroid.configs.getBoolean("configReduceMetricListForSync")) {
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM static_metrics_list");
			for (int start = 0; (error = download(requests, url, requests.DownloadMetricsRequest(start), "static_metrics_list_2")) == null && pageSize > 0; start += pageSize);
		}
		if (error == null && TechAnywhereDroid.configs.getBoolean("configReduceEquipmentListForSync"))
			for (int start = 0; (error = download(requests, url, requests.DownloadEquipmentRequest(start), "wo_equipment_list_21")) == null && pageSize > 0; start += pageSize);
		if (error == null && retrieveFlatRates) {
			showStatus("Downloading flat rates...");
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM static_flat_rate_list");
			for (int start = 0; (error = download(requests, url, requests.DownloadFlatRatesRequest(start), "static_flat_rate_list_2")) == null && pageSize > 0; start += pageSize);
		}
		if (error == null && retrieveInventory) {
			showStatus("Downloading inventory...");
			if (TechAnywhereDroid.configs.getBoolean("configReduceInventoryListForSync")) {
				if (!requests.retrieveTechParts())
					error = "The technician's parts could not be downloaded.";
			} else {
				error = download(requests, url, requests.DownloadOptionDataRequest(), null);
			}
		}
		if (error != null)
			return error;

		showStatus("Downloading documents...");
		try {
			if (!requests.downloadDocuments(this, ftpText))
				warnings += ftpWarning(requests);
		} catch (Exception e) {
			e.printStackTrace();
			warnings += "Documents could not be downloaded: " + e.getMessage() + "\n";
		}

		showStatus("Downloading company files...");
		if (!requests.downloadCustomFiles(retrieveCompanyFiles) && retrieveCompanyFiles)
			warnings += (requests.lastErrorMessage == null ? "The company files could not be downloaded." : requests.lastErrorMessage) + "\n";

		showStatus("Finishing...");
		requests.buildWorkOrderMetrics();
		requests.removeOldCompletedWorkOrders();

		return warnings.equals("") ? null : warnings;
	}

	/**
	 * Sends one download request and stores its rows. Returns null when it worked, otherwise the
	 * message to show. pageSize gets the row count of pageKey in the reply.
	 */
	private String download(dbxchangeRequests requests, String url, String request, String pageKey) throws Exception {
		pageSize = 0;
		if (request == null)
			return requests.lastErrorMessage;
		JSONObject response = new JSONObject(DroidHttpRequest.sendHttpRequest(url, "payload=" + request, ""));
		// An error reply carries the server's message in with[0].
		if (response.getJSONArray("call").getString(0).equals("error"))
			return response.getJSONArray("with").getString(0);
		if (!requests.processResponse(response, this, new Runnable() {
			public void run() {
				statusText.setText("Storing downloaded data...");
			}
		}, null))
			return requests.lastErrorMessage;
		if (pageKey != null) {
			JSONArray rows = response.getJSONObject("with").getJSONObject("run_queries").optJSONArray(pageKey);
			pageSize = rows == null ? 0 : rows.length();
		}
		return null;
	}

	/**
	 * The FTP steps show their own dialog when lastErrorMessage is "no-show"; that dialog then
	 * holds the screen open like the other FTP error dialogs.
	 */
	private String ftpWarning(dbxchangeRequests requests) {
		if ("no-show".equals(requests.lastErrorMessage)) {
			ftpError = true;
			return "";
		}
		return requests.lastErrorMessage == null ? "" : requests.lastErrorMessage + "\n";
	}

	private void showStatus(final String status) {
		runOnUiThread(new Runnable() {
			public void run() {
				statusText.setText(status);
			}
		});
	}

	private void endSync(String message) {
		finished = true;
		if (message == null || isFinishing()) {
			close();
		} else {
			new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Sync")
				.setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						close();
					}
				})
				.setCancelable(false)
				.show();
		}
	}

	/** The screen stays while an FTP error dialog is open; that dialog's OK closes it. */
	private void close() {
		if (!ftpError) {
			setResult(1);
			finish();
		}
	}

	public void updateFTPTransferInformation(String message) {
		ftpText.setText(message);
		ftpText.setVisibility(View.VISIBLE);
	}

	/** Called when the collateral upload ended with FTP errors; the sync goes on meanwhile. */
	public void handleFTPError(String message) {
		ftpText.setVisibility(View.GONE);
		buildFTPErrorAlert(message);
	}

	public void buildFTPErrorAlert(String message) {
		ftpError = true;
		new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error")
			.setMessage(message)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ftpError = false;
					if (finished)
						close();
				}
			})
			.setCancelable(false)
			.show();
	}

	public boolean getFTPError() {
		return ftpError;
	}

	public void setFTPError(boolean ftpError) {
		this.ftpError = ftpError;
	}

	public boolean getFinished() {
		return finished;
	}

	/**
	 * Builds the messages of the given MessageBuilder types and sends them; runs on the caller's
	 * worker thread. Without a password the messages stay queued and Login is started with request
	 * code 2, which the caller answers (Breaks sends its queue on result 1). For path 1, the
	 * Information acknowledgement, args holds workOrderId and woTechRn for a vision job that then
	 * waits for the login.
	 */
	public static void quickSync(final Activity activity, int[] messageTypes, int callerPath, final Button reEnable, Bundle args) {
		MessageBuilder builder = new MessageBuilder();
		for (int type : messageTypes)
			builder.build(type, activity);

		boolean sent = false;
		if (TechAnywhereDroid.TechnicianPassword == null) {
			if (callerPath == 1 && args != null && XOi.isDeeplinkIntegrationOn())
				buildCreateVisionNotificationWhenNotLoggedIn(activity, args);
			activity.startActivityForResult(new Intent(activity, Login.class), 2);
		} else if (messageTypes.length > 0) {
			try {
				sent = new dbxchangeRequests(activity).processMessagesTables(messageTypes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final boolean finalSent = sent;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (finalSent) {
						Toast.makeText(activity, "Message successfully sent.", Toast.LENGTH_SHORT).show();
					} else {
						new AlertDialog.Builder(activity)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("An error occurred while attempting to send message. During the next sync, the message submission will be attempted again.")
							.setNeutralButton("OK", null)
							.setCancelable(false)
							.show();
					}
				}
			});
		}
		if (reEnable != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					reEnable.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Stores this device's Firebase token, which the fleet upload sends along. sendNow also sends
	 * the fleet data at once. The fleet screen is told the outcome.
	 */
	public static void sendFirebaseToken(final Context context, final boolean sendNow) {
		final Activity activity = (Activity) context;
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String token = instanceIdResult.getToken();
				TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"FirebaseToken"});
				TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"FirebaseToken", token});
				if (sendNow)
					FleetIntegration.sendDBFleetData(context, null);
				if (activity instanceof FleetIntegration)
					((FleetIntegration) activity).updateAfterSuccessfullyGeneratedFirebaseToken(token);
			}
		}).addOnFailureListener(activity, new OnFailureListener() {
			public void onFailure(Exception e) {
				if (activity instanceof FleetIntegration)
					((FleetIntegration) activity).updateAfterFailedGeneratedFirebaseToken();
			}
		});
	}

	/**
	 * Posts a notification that the vision job waits for a login. Tapping it goes through
	 * CreateVisionJobReceiver, which opens the login and then creates the job. A notificationId of
	 * -1 or none in args takes a new id.
	 */
	public static void buildCreateVisionNotificationWhenNotLoggedIn(Context context, Bundle args) {
		int notificationId = args.getInt("notificationId", -1);
		if (notificationId == -1)
			notificationId = TechAnywhereDroid.getNextNotificationId();
		String workOrderId = args.getString("workOrderId");
		Intent intent = Information.buildCreateVisionJobIntent(context, workOrderId, args.getString("woTechRn"), notificationId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "techanywhere_default_channel")
			.setSmallIcon(R.drawable.tech_notification)
			.setColor(context.getResources().getColor(R.color.LORRILIA_BLUE))
			.setContentTitle("Vision Job Not Created")
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText("You must be logged in to create the vision job for work order " + workOrderId + ". Tap here to log in."))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
	}

	/**
	 * Copies the local database to the databases folder on external storage, so that a restore
	 * does not lose it. Returns false when the copy fails.
	 */
	public static boolean backupLocalDatabase(Activity activity) {
		try {
			return new AndroidFileImpl().copyFile(TechAnywhereDroid.getDatabase(activity).getPath(),
					Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases/backup_techanywhere.db", true);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Could not back up the local database");
			return false;
		}
	}
}
