/*
 * Launcher screen that creates the notification channel, gets storage, location and (when fleet
 * tracking is configured) activity-recognition permissions, prepares the local SQLite database,
 * and then shows a menu of feature screens. Control runs onCreate → checkAppPermissions →
 * buildScreen; the permission callbacks and the app-settings screen lead back into
 * checkAppPermissions. buildScreen takes one of three database paths, usually through a worker
 * thread, and most of them end in setupScreen on the UI thread. Schema upgrades pair
 * reallyCheckForDatabaseUpdate, which maps each short or absent table to its column count, with
 * alterDatabase, which adds the columns and stores the datastore version that
 * checkForDatabaseUpdate compares. State is shared through static fields of TechAnywhereDroid
 * (configs, TechnicianId, the database) and through five parallel menu arrays that setupScreen
 * trims and the click listener indexes.
 */
package com.lorrilia.techanywhere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrilia.database.BreakList;
import com.lorrilia.database.DBFleetLocationHistory;
import com.lorrilia.services.DetectActivityService;
import com.lorrilia.services.DetectedActivitiesIntentService;
import com.lorrilia.services.ServiceStarter;
import com.lorrilia.services.TrueGpsService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * Inherits the list view plumbing and the theme field read in onActivityResult from
 * BaseListActivity; every menu row here is a list item built by ImageListAdapter from the parallel
 * arrays below.
 */
public class MainMenu extends BaseListActivity {
	/**
	 * Given a default "Performing database update..." dialog in buildScreen, then replaced by a
	 * shown ProgressDialog when an alter runs; alterDatabase cancels whichever instance it is
	 * handed.
	 */
	private ProgressDialog dialog;
	/**
	 * justCreatedDatabase is passed to Sync and forces the feature dialog; alteringDatabase
	 * suppresses that dialog; changingTheme comes from the restart intent and suppresses the logon
	 * sync.
	 */
	private boolean justCreatedDatabase = false, alteringDatabase = false, changingTheme = false;
	/**
	 * Position i in options, images, pages, enabled and required describes one menu row, so the
	 * five arrays must keep the same length and order; removeFromArray drops the same index from
	 * all of them.
	 */
	private String[] options = {"Manage Work Orders", "Time Review", "Breaks", "Receive Purchase Orders", "Toolbox", "New Work Order", "Logoff"};
	private Integer[] images = {R.drawable.wo, R.drawable.timesheet, R.drawable.coffee, R.drawable.receive, R.drawable.toolbox, R.drawable.new_wo, R.drawable.logoff};
	/**
	 * The null entry marks the Logoff row, which the click listener handles by logging off and
	 * finishing instead of launching an activity.
	 */
	private Class<?>[] pages = {WorkOrderTabs.class, TimeSheet.class, Breaks.class, ReceivePurchaseOrder.class, Toolbox.class, NewWO.class, null};
	/**
	 * Index 5 (New Work Order) is overwritten by initializeMainMenu from configEnableNewWO; clicks
	 * on a row whose flag is false are ignored.
	 */
	private boolean[] enabled = {true, true, true, true, true, true, true};
	/**
	 * Passed through to ImageListAdapter unchanged; nothing in this class sets an entry to true.
	 */
	private boolean[] required = {false, false, false, false, false, false, false};
	/**
	 * Two entries normally, three when configEnableDBFleet is true; checkAppPermissions relies on
	 * index 2 existing only in that case.
	 */
	private String[] requiredTechAnywherePermissions;
	/**
	 * Id under which createNotificationChannels registers the channel; public, so it is reachable
	 * from other classes.
	 */
	public static final String TECHANYWHERE_CHANNEL_ID = "techanywhere_default_channel";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the permission flow, so the channel exists even when setupScreen later
		// starts TrueGpsService as a foreground service.
		createNotificationChannels();

		// org.json's getBoolean throws when the key is missing or not a boolean, so such configs
		// leave this false and only the two base permissions are requested.
		boolean configEnableDBFleet = false;
		try {
			configEnableDBFleet = TechAnywhereDroid.configs.getBoolean("configEnableDBFleet");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (configEnableDBFleet) {
			requiredTechAnywherePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, "com.google.android.gms.permission.ACTIVITY_RECOGNITION"};
		} else {
			requiredTechAnywherePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
		}
		// Either prompts the user, with the answer arriving in onRequestPermissionsResult, or
		// calls buildScreen straight away when everything is already granted.
		checkAppPermissions();
    }

	/**
	 * Only on API 26 and higher, where channels exist; the channel uses low importance and a null
	 * sound, so its notifications are silent. Registering an id that already exists does not
	 * create a duplicate, so calling this on every onCreate is harmless.
	 */
	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.O) {
			// Create channel to show notifications.
			String channelName = getString(R.string.notification_channel_name);
			String channelDescription = getString(R.string.notification_channel_description);
			NotificationChannel channel =
					new NotificationChannel(TECHANYWHERE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(channelDescription);
			channel.setSound(null,null);

			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Stops at the first permission that is not granted and asks for the whole list under request
	 * code 112, so a single missing permission still re-prompts the user for all of them. With
	 * everything granted and fleet tracking on (three entries), index 2 is requested again on its
	 * own under code 113, which both result callbacks ignore, and buildScreen runs without waiting
	 * for that answer.
	 */
	private void checkAppPermissions() {
		boolean hasAllTechAnywherePermissions = true;
		for(int i = 0; i < requiredTechAnywherePermissions.length; i++) {
			if(ContextCompat.checkSelfPermission(this, requiredTechAnywherePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				hasAllTechAnywherePermissions = false;
				break;
			}
		}

		if(!hasAllTechAnywherePermissions) {
			//Ask for the permissions using the OS' requesting service
			ActivityCompat.requestPermissions(this, requiredTechAnywherePermissions, 112);
		} else {
			// Length 3 occurs only when onCreate saw configEnableDBFleet as true.
			if (requiredTechAnywherePermissions.length > 2) {
				ActivityCompat.requestPermissions(this, new String[]{requiredTechAnywherePermissions[2]}, 113);
			}
			buildScreen();
		}
	}

	/**
	 * Job id 1999 is the same id stopFleetServices cancels; scheduling an id that is already
	 * pending replaces that job instead of adding a second one. NETWORK_TYPE_ANY makes the job
	 * wait for any network connection.
	 */
	private void startFleetServices() {
		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(new JobInfo.Builder(1999,
				new ComponentName(this, DetectActivityService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build());

		// An explicit broadcast to the ServiceStarter receiver, sent in addition to the scheduled
		// job.
		sendBroadcast(new Intent(this, ServiceStarter.class));

		// From API 26 on, a service started from this path has to be started as a foreground
		// service; startForegroundService obliges TrueGpsService to call startForeground shortly
		// after it starts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(new Intent(this, TrueGpsService.class));
		} else {
			startForegroundService(new Intent(this, TrueGpsService.class));
		}
	}

	/**
	 * Static so any Context can turn fleet tracking off; it cancels job 1999 and stops the three
	 * fleet services whether or not they are running.
	 */
	public static void stopFleetServices(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(1999);

		context.stopService(new Intent(context, TrueGpsService.class));
		context.stopService(new Intent(context, DetectActivityService.class));
		context.stopService(new Intent(context, DetectedActivitiesIntentService.class));
	}

	/**
	 * An empty array passes the loop and returns true, which is why onRequestPermissionsResult
	 * checks grantResults.length first; an empty result occurs when the permission request is
	 * interrupted.
	 */
	private boolean allPermissionsGranted(int[] grantResults) {
		for(int i = 0; i < grantResults.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true if any required permission still qualifies for a rationale. A false return on
	 * API 23+ typically means the user chose not to be asked again, so only the app-settings
	 * screen can grant it. Below API 23 it always returns true.
	 */
	private boolean showRationale() {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			//This only works on API level 23 or higher
			for(int i = 0; i < requiredTechAnywherePermissions.length; i++) {
				if(shouldShowRequestPermissionRationale(requiredTechAnywherePermissions[i])){
					return true;
				}
			}
		} else {
			//If lower than API level 23, then always provide rationale
			return true;
		}

		return false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 113 is the separate activity-recognition request from checkAppPermissions; its
		// answer changes nothing here.
		if(requestCode == 113) {
			return;
		}

		// On success the check runs again instead of calling buildScreen directly; with all
		// permissions granted it reaches buildScreen, and with fleet tracking on it also issues
		// the code-113 request.
		if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
			checkAppPermissions();
		} else if (showRationale()) {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("All permissions are required for use in TechAnywhere. Would you like to accept these permissions now?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							checkAppPermissions();
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainMenu.this.finish();
						}
					})
					.setCancelable(false)
					.show();
		} else {
			// Reached when no rationale applies, so another system prompt would not be shown; the
			// user is sent to the app's settings page instead.
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("TechAnywhere cannot start without being granted permissions. Would you like to go to the app's settings to enable them now?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							// Request code 112 makes onActivityResult call checkAppPermissions
							// again when the user returns from settings, whatever they changed
							// there.
							startActivityForResult(intent, 112);
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainMenu.this.finish();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Runs only after all required permissions are granted. It chooses among three database paths:
	 * no internal database file (create it and run a full sync), a file with fewer than ten tables
	 * (treat it as incomplete and rebuild), or an existing database (upgrade the schema if needed,
	 * then maybe sync). When external storage is not mounted it shows an error and builds no menu.
	 */
	private void buildScreen() {
		// Runs on every buildScreen call; repeating the topic subscription does not add a second
		// subscription.
		FirebaseMessaging.getInstance().subscribeToTopic("lorrilia_news");

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// A theme restart from onActivityResult sets this extra; the logon sync in the
			// existing-database path is skipped when it is true.
			if (extras.containsKey("changingTheme")) {
				changingTheme = extras.getBoolean("changingTheme");
			}
		}

		// Not shown here; this instance is kept only when no alter runs, because the alter
		// branches replace the field with a dialog that is already shown.
		dialog = new ProgressDialog(this);
		dialog.setTitle("Please Wait");
		dialog.setMessage("Performing database update...");
		dialog.setCancelable(false);

		//check the SD card before continuing
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//create directory structure if it does not already exist
			AndroidFile f = new AndroidFileImpl();

			// Only the deepest path is tested; if it is missing, the directories are created one
			// level at a time, parent first.
			if(!f.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/databases")) {
				f.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia");
				f.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere");
				f.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/databases");
			}

			// getDatabasePath looks up the app's internal database location for techanywhere.db,
			// which is separate from the external-storage directory prepared above.
			if (!getDatabasePath("techanywhere.db").exists()) {
				// Indeterminate and non-cancelable from this call; the worker thread cancels it
				// through runOnUiThread.
				final ProgressDialog creatingDatabase = ProgressDialog.show(this, "Please Wait", "Creating database...", true);

				Log.d("Doe Testing", "MainMenu justCreatedDatabase=true line 185");
				// A missing internal database counts as newly created only if the external
				// TechAnywhere file is also absent; when that file exists the flag stays false.
				this.justCreatedDatabase = !f.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/databases/TechAnywhere");

				//Create a thread for the database processing
				Thread t = new Thread() {
					public void run() {
						TechAnywhereDroid.connectToDatabase(MainMenu.this);
						initializeMainMenu();

						MainMenu.this.runOnUiThread(new Runnable() {
							public void run() {
								creatingDatabase.cancel();
							}
						});

						Bundle logonSyncMessage = new Bundle();
						logonSyncMessage.putString("type", "full");
						logonSyncMessage.putBoolean("justCreatedDatabase", justCreatedDatabase);
						logonSyncMessage.putBoolean("showLaunchMessage", true);
						Intent i = new Intent(MainMenu.this, Sync.class);
						i.putExtras(logonSyncMessage);
						// Request code 0 sends Sync's result to onActivityResult, where the result
						// code and theme decide what happens next.
						startActivityForResult(i, 0);

						// If the stored theme is anything other than R.style.four, this activity
						// starts a fresh MainMenu and finishes, and setupScreen never runs on this
						// instance.
						if(TechAnywhereDroid.getTheme(MainMenu.this) != R.style.four) {
							Intent mainMenu = new Intent(MainMenu.this, MainMenu.class);
							startActivityForResult(mainMenu, 0);
							MainMenu.this.finish();
						} else {
							MainMenu.this.runOnUiThread(new Runnable() {
								public void run() {
									setupScreen();
								}
							});
						}
					}
				};
				t.start();
			} else {
				// The connection is opened synchronously on the UI thread here, because the table
				// count below needs it right away.
				TechAnywhereDroid.connectToDatabase(MainMenu.this);
				// Counts every table in the schema; fewer than ten is treated as a partial
				// database that has to be rebuilt.
				Cursor initialCheck = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'", null);
				// If the cursor has no row, control falls to the existing-database branch, which
				// also closes the cursor.
				if (initialCheck.moveToFirst() && initialCheck.getInt(0) < 10) {
					initialCheck.close();
					// The external copy is deleted before the rebuild, which is why
					// justCreatedDatabase is set to true outright here instead of testing for that
					// file.
					f.deleteFile(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/databases/TechAnywhere");

					final ProgressDialog creatingDatabase = ProgressDialog.show(this, "Please Wait", "Creating database...", true);

					Log.d("Doe Testing", "MainMenu justCreatedDatabase=true line 230");
					this.justCreatedDatabase = true;

					//Create a thread for the database processing
					Thread t = new Thread() {
						public void run() {
							TechAnywhereDroid.connectToDatabase(MainMenu.this);
							initializeMainMenu();

							Bundle logonSyncMessage = new Bundle();
							logonSyncMessage.putString("type", "full");
							logonSyncMessage.putBoolean("justCreatedDatabase", justCreatedDatabase);
							logonSyncMessage.putBoolean("showLaunchMessage", true);
							Intent i = new Intent(MainMenu.this, Sync.class);
							i.putExtras(logonSyncMessage);
							// Unlike the first path, Sync is started without a request code, so
							// its result does not reach onActivityResult.
							startActivity(i);

							// setupScreen runs before the dialog is canceled, so the menu is
							// already built when the dialog goes away.
							MainMenu.this.runOnUiThread(new Runnable() {
								public void run() {
									setupScreen();
									creatingDatabase.cancel();
								}
							});
						}
					};
					t.start();
				} else {
					// Normal start: the database exists and has enough tables.
					initialCheck.close();
					//populate the main menu form with the config data
					initializeMainMenu();

					try {
						// A JSON error here is only logged; the screen is still built with
						// whatever theme state was already set.
						TechAnywhereDroid.setupThemes();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Computed before the version check so that both upgrade branches can pass the
					// same map of short and missing tables to alterDatabase.
					final HashMap<String, Integer> badTables = reallyCheckForDatabaseUpdate(this);
					// Three outcomes: stored version differs from "064" → alter started from a
					// worker thread; version matches but some table is short → alter started from
					// the UI thread; otherwise → possible logon sync. Any branch that alters
					// leaves sync to alterDatabase.
					if (this.checkForDatabaseUpdate()) {
						this.alteringDatabase = true;
						//run the database update as an ASYNC
						this.dialog = ProgressDialog.show(this, "Please Wait", "Updating database with alter statements...");

						Thread t = new Thread() {
							public void run() {
								// alterDatabase starts its own thread and returns at once, so
								// setupScreen is posted almost immediately while the ALTER
								// statements may still be running; the progress dialog stays up
								// until that inner thread cancels it.
								alterDatabase(MainMenu.this, badTables, justCreatedDatabase, dialog);

								runOnUiThread(new Runnable() {
									public void run() {
										setupScreen();
									}
								});
							}
						};
						t.start();
					} else if(badTables.size() != 0) {
						this.alteringDatabase = true;
						this.dialog = ProgressDialog.show(this, "Please Wait", "Updating database with alter statements...");
						// The call returns immediately because alterDatabase runs its statements
						// on a thread of its own; setupScreen therefore runs on the UI thread
						// while the alter is still in progress.
						MainMenu.alterDatabase(MainMenu.this, badTables, justCreatedDatabase, dialog);
						setupScreen();
					} else {
						//check if there is a password, otherwise sync
						if(TechAnywhereDroid.TechnicianPassword == null && !changingTheme) {
							// A full sync that carries justCreatedDatabase and asks Sync to show
							// its launch message; it is only reached when TechnicianPassword is
							// null and this is not a theme restart.
							Bundle logonSyncMessage = new Bundle();
							logonSyncMessage.putString("type", "full");
							logonSyncMessage.putBoolean("justCreatedDatabase", justCreatedDatabase);
							logonSyncMessage.putBoolean("showLaunchMessage", true);
							Intent syncIntent = new Intent(this, Sync.class);
							syncIntent.putExtras(logonSyncMessage);
							startActivityForResult(syncIntent,0);
						}

						// buildScreen is already on the UI thread here, and runOnUiThread runs the
						// action immediately in that case.
						runOnUiThread(new Runnable() {
							public void run() {
								setupScreen();
							}
						});
					}
				}
			}
		} else {
			// OK only dismisses the dialog; the activity stays open with no list adapter, so the
			// user has to restart the app after mounting storage.
			new AlertDialog.Builder(MainMenu.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("Could not find the SD Card, the SD Card is required to use the software. Please insert the card and restart the software.")
				.setNeutralButton("OK", null)
				.show();
		}
	}

	/**
	 * Brings an existing database to datastore version "064" inside one transaction on a new
	 * thread. Each ALTER adds exactly one column, so the thresholds are cumulative: wo_list at 51
	 * columns passes the < 52, < 53 and < 54 tests and gains three columns, ending at 54. On
	 * success a toast is shown; on any exception the transaction rolls back and the version is not
	 * written. In both cases the dialog is canceled and the logon-sync check below still runs.
	 */
	public static void alterDatabase(final Activity activity, final HashMap<String, Integer> badTables, final boolean justCreatedDatabase, final ProgressDialog dialog) {
		Thread t = new Thread() {
			public void run() {
				try {
					TechAnywhereDroid.getDatabase(activity).beginTransaction();

					//Create any missing tables
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS wo_requirement_list (WOTechRn TEXT, Labor TEXT, Material TEXT, Miscellaneous TEXT, FlatRate TEXT, WorkOrderStatus TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS wo_quote_discount_list (QuoteScopeRN TEXT, Discount TEXT, DiscountPercentage TEXT, Description TEXT, Transmitted TEXT, RN TEXT, LN TEXT, Applied TEXT, SignedOff TEXT, Taxable TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS wo_quote_email_list (RN INTEGER PRIMARY KEY AUTOINCREMENT, ParentRN TEXT, Email TEXT, Transmitted TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS temp_document_tracking_list (Date TEXT, File TEXT, [Work Order Id] TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS static_equipment_type_list (EquipmentTypeRN TEXT, EquipmentTypeId TEXT, EquipmentTypeName TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS static_metric_group_list (MetricGroupRN TEXT, MetricGroupId TEXT, MetricGroupName TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS static_pm_part_list (StaticPMPartRN TEXT, StaticPMPartId TEXT, StaticPMPartName TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS static_pm_task_list (StaticPMTaskRN TEXT, StaticPMTaskId TEXT, StaticPMTaskName TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS work_performed_links (RN INTEGER PRIMARY KEY AUTOINCREMENT, EquipmentRN TEXT, [Work Order Id] TEXT, Link TEXT, SignedOff TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS dbfleet_location_history (LocationHistoryRN INTEGER PRIMARY KEY AUTOINCREMENT, ActivityType INTEGER, ActivityConfidence INTEGER, Latitude DOUBLE, Longitude DOUBLE, Heading INTEGER, Speed DOUBLE, TechRN INTEGER, Timestamp TEXT, Sent BOOLEAN, Battery INTEGER)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS target_visit_list (TargetVisitRN INTEGER PRIMARY KEY AUTOINCREMENT, VisitId INTEGER, [Work Order Id] TEXT, Status TEXT)");
					TechAnywhereDroid.getDatabase(activity).execSQL("CREATE TABLE IF NOT EXISTS vision_job_list ([Work Order Id] TEXT, VisionJobId TEXT)");

					// Each block needs the table to be in badTables, which
					// reallyCheckForDatabaseUpdate adds only when the column count is below its
					// target; the inner test then chooses which columns are still missing.
					if(badTables.containsKey("wo_discount_list")) {
						if(badTables.get("wo_discount_list").intValue() < 10) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_discount_list ADD COLUMN Taxable TEXT DEFAULT '-1'");
						}
					}

					// With 43 columns both columns are added; with 44 only EquipmentType is added;
					// with 45 the table is never in the map.
					if(badTables.containsKey("wo_equipment_list")) {
						int equipmentTables = badTables.get("wo_equipment_list").intValue();

						if(equipmentTables < 44) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_equipment_list ADD COLUMN ReplacedWith TEXT DEFAULT ''");
						}

						if (equipmentTables < 45) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_equipment_list ADD COLUMN EquipmentType TEXT DEFAULT '0'");
						}
					}

					if(badTables.containsKey("wo_flat_rate_list")) {
						if(badTables.get("wo_flat_rate_list").intValue() < 16) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_flat_rate_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
						}
					}

					if(badTables.containsKey("wo_labor_list")) {
						int laborTables = badTables.get("wo_labor_list").intValue();

						if(laborTables < 20) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_labor_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
						}

						if (laborTables < 21) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_labor_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
						}
					}

					// The five tests must stay in ascending order, matching the order the columns
					// were introduced, so that each ALTER adds the column the current count says
					// is next.
					if(badTables.containsKey("wo_list")) {
						int woTables = badTables.get("wo_list").intValue();

						if(woTables < 50) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_list ADD COLUMN FixedFee TEXT DEFAULT 'n'");
						}

						if(woTables < 51) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_list ADD COLUMN DispatcherComments TEXT DEFAULT ''");
						}

						if(woTables < 52) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_list ADD COLUMN DefaultTech TEXT DEFAULT ''");
						}

						if(woTables < 53) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_list ADD COLUMN StoreNumber TEXT DEFAULT ''");
						}

						if(woTables < 54) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_list ADD COLUMN IVRInstructions TEXT DEFAULT ''");
						}
					}

					if(badTables.containsKey("wo_material_list")) {
						int materialTables = badTables.get("wo_material_list").intValue();

						if(materialTables < 23) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_material_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
						}

						if(materialTables < 24) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_material_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
						}
					}

					if(badTables.containsKey("wo_other_list")) {
						int otherTables = badTables.get("wo_other_list").intValue();

						if(otherTables < 18) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_other_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
						}

						if(otherTables < 19) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_other_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
						}
					}

					if(badTables.containsKey("wo_parent_quote_list")) {
						if(badTables.get("wo_parent_quote_list").intValue() < 10) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_parent_quote_list ADD COLUMN SiteId TEXT DEFAULT ''");
						}
					}

					if(badTables.containsKey("wo_status_change_list")) {
						int statusChangeTables = badTables.get("wo_status_change_list").intValue();

						if(statusChangeTables < 16) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_status_change_list ADD COLUMN Description TEXT DEFAULT ''");
						}

						if(statusChangeTables < 17) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_status_change_list ADD COLUMN AutoLabor TEXT DEFAULT 'n/a'");
						}

						if(statusChangeTables < 18) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_status_change_list ADD COLUMN AutoLaborSent TEXT DEFAULT 'n'");
						}
					}

					if(badTables.containsKey("static_part_list")) {
						if(badTables.get("static_part_list").intValue() < 14) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE static_part_list ADD COLUMN RefReq TEXT DEFAULT 'N'");
						}
					}

					if(badTables.containsKey("wo_collateral_list")) {
						if(badTables.get("wo_collateral_list").intValue() < 9) {
							// The column declares no type, which SQLite accepts; only a default is
							// given.
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_collateral_list ADD COLUMN ReceiptViewable DEFAULT 'n'");
						}
					}

					if(badTables.containsKey("wo_po_list")) {
						if(badTables.get("wo_po_list").intValue() < 8) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_po_list ADD COLUMN MailTo DEFAULT ''");
						}
					}

					if(badTables.containsKey("static_technician_list")) {
						int staticTechnicianTables = badTables.get("static_technician_list").intValue();

						if(staticTechnicianTables < 5) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE static_technician_list ADD COLUMN LaborRateOT DEFAULT ''");
						}

						if(staticTechnicianTables < 6) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE static_technician_list ADD COLUMN PayTypeOT DEFAULT ''");
						}

						if(staticTechnicianTables < 7) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE static_technician_list ADD COLUMN LaborRateDT DEFAULT ''");
						}

						if(staticTechnicianTables < 8) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE static_technician_list ADD COLUMN PayTypeDT DEFAULT ''");
						}
					}

					if(badTables.containsKey("wo_quote_collateral_list")) {
						if(badTables.get("wo_quote_collateral_list").intValue() < 9) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE wo_quote_collateral_list ADD COLUMN ReceiptViewable DEFAULT 'n'");
						}
					}

					// Only the Context overload of reallyCheckForDatabaseUpdate records a nonzero
					// count for this table, so the ALTER runs only when that overload built the
					// map.
					if (badTables.containsKey("dbfleet_location_history")) {
						int datastoreVersion = badTables.get("dbfleet_location_history");

						//If the column count is 0, then this table was created new above because it did not already exist
						if (datastoreVersion != 0 && datastoreVersion < 11) {
							TechAnywhereDroid.getDatabase(activity).execSQL("ALTER TABLE dbfleet_location_history ADD COLUMN Battery DEFAULT '0'");
						}
					}

					//update the persistent dictionary with the new version number
					TechAnywhereDroid.getDatabase(activity).execSQL("DELETE FROM persistent_dictionary WHERE key = ?",new String[]{"current_datastore_version"});
					// Deleting before inserting keeps a single version row; "064" must match the
					// literal checkForDatabaseUpdate compares against, or the upgrade is attempted
					// on every start.
					TechAnywhereDroid.getDatabase(activity).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"current_datastore_version", "064"});

					// Reached only when every statement succeeded, so the success toast is never
					// shown after a rollback.
					TechAnywhereDroid.getDatabase(activity).setTransactionSuccessful();

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Database successfully updated.", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Commits if setTransactionSuccessful was called and rolls back otherwise; the
					// dialog is canceled either way so the UI is not stuck behind it.
					TechAnywhereDroid.getDatabase(activity).endTransaction();

					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
				}

				// getClass() equality excludes subclasses, so only a plain MainMenu caller
				// launches the logon sync, and only while TechnicianPassword is null; this check
				// also runs after a rolled-back upgrade.
				if (activity.getClass() == MainMenu.class && TechAnywhereDroid.TechnicianPassword == null) {
					Bundle logonSyncMessage = new Bundle();
					logonSyncMessage.putString("type", "full");
					logonSyncMessage.putBoolean("justCreatedDatabase", justCreatedDatabase);
					logonSyncMessage.putBoolean("showLaunchMessage", true);
					Intent i = new Intent(activity, Sync.class);
					i.putExtras(logonSyncMessage);
					activity.startActivity(i);
				}
			}
		};

		t.start();
	}

	/**
	 * Synchronous variant that runs on the caller's thread against a database the caller supplies,
	 * with no dialog, toast or sync. Compared with the Activity overload it does not create
	 * vision_job_list and does not add the dbfleet_location_history Battery column. Exceptions are
	 * printed and the transaction rolls back, so the version row is written only when every
	 * statement succeeded.
	 */
	public static void alterDatabase(SQLiteDatabase database, HashMap<String, Integer> badTables) {
		try {
			database.beginTransaction();

			//Create any missing tables
			database.execSQL("CREATE TABLE IF NOT EXISTS wo_requirement_list (WOTechRn TEXT, Labor TEXT, Material TEXT, Miscellaneous TEXT, FlatRate TEXT, WorkOrderStatus TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS wo_quote_discount_list (QuoteScopeRN TEXT, Discount TEXT, DiscountPercentage TEXT, Description TEXT, Transmitted TEXT, RN TEXT, LN TEXT, Applied TEXT, SignedOff TEXT, Taxable TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS wo_quote_email_list (RN INTEGER PRIMARY KEY AUTOINCREMENT, ParentRN TEXT, Email TEXT, Transmitted TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS temp_document_tracking_list (Date TEXT, File TEXT, [Work Order Id] TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS static_equipment_type_list (EquipmentTypeRN TEXT, EquipmentTypeId TEXT, EquipmentTypeName TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS static_metric_group_list (MetricGroupRN TEXT, MetricGroupId TEXT, MetricGroupName TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS static_pm_part_list (StaticPMPartRN TEXT, StaticPMPartId TEXT, StaticPMPartName TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS static_pm_task_list (StaticPMTaskRN TEXT, StaticPMTaskId TEXT, StaticPMTaskName TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS work_performed_links (RN INTEGER PRIMARY KEY AUTOINCREMENT, EquipmentRN TEXT, [Work Order Id] TEXT, Link TEXT, SignedOff TEXT)");
			// When newly created here, the table already has all 11 columns, Battery included.
			database.execSQL("CREATE TABLE IF NOT EXISTS dbfleet_location_history (LocationHistoryRN INTEGER PRIMARY KEY AUTOINCREMENT, ActivityType INTEGER, ActivityConfidence INTEGER, Latitude DOUBLE, Longitude DOUBLE, Heading INTEGER, Speed DOUBLE, TechRN INTEGER, Timestamp TEXT, Sent BOOLEAN, Battery INTEGER)");
			database.execSQL("CREATE TABLE IF NOT EXISTS target_visit_list (TargetVisitRN INTEGER PRIMARY KEY AUTOINCREMENT, VisitId INTEGER, [Work Order Id] TEXT, Status TEXT)");

			if(badTables.containsKey("wo_discount_list")) {
				if(badTables.get("wo_discount_list").intValue() < 10) {
					database.execSQL("ALTER TABLE wo_discount_list ADD COLUMN Taxable TEXT DEFAULT '-1'");
				}
			}

			if(badTables.containsKey("wo_equipment_list")) {
				int equipmentTables = badTables.get("wo_equipment_list").intValue();

				if(equipmentTables < 44) {
					database.execSQL("ALTER TABLE wo_equipment_list ADD COLUMN ReplacedWith TEXT DEFAULT ''");
				}

				if (equipmentTables < 45) {
					database.execSQL("ALTER TABLE wo_equipment_list ADD COLUMN EquipmentType TEXT DEFAULT '0'");
				}
			}

			if(badTables.containsKey("wo_flat_rate_list")) {
				if(badTables.get("wo_flat_rate_list").intValue() < 16) {
					database.execSQL("ALTER TABLE wo_flat_rate_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
				}
			}

			if(badTables.containsKey("wo_labor_list")) {
				int laborTables = badTables.get("wo_labor_list").intValue();

				if(laborTables < 20) {
					database.execSQL("ALTER TABLE wo_labor_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
				}

				if (laborTables < 21) {
					database.execSQL("ALTER TABLE wo_labor_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
				}
			}

			if(badTables.containsKey("wo_list")) {
				int woTables = badTables.get("wo_list").intValue();

				if(woTables < 50) {
					database.execSQL("ALTER TABLE wo_list ADD COLUMN FixedFee TEXT DEFAULT 'n'");
				}

				if(woTables < 51) {
					database.execSQL("ALTER TABLE wo_list ADD COLUMN DispatcherComments TEXT DEFAULT ''");
				}

				if(woTables < 52) {
					database.execSQL("ALTER TABLE wo_list ADD COLUMN DefaultTech TEXT DEFAULT ''");
				}

				if(woTables < 53) {
					database.execSQL("ALTER TABLE wo_list ADD COLUMN StoreNumber TEXT DEFAULT ''");
				}

				if(woTables < 54) {
					database.execSQL("ALTER TABLE wo_list ADD COLUMN IVRInstructions TEXT DEFAULT ''");
				}
			}

			if(badTables.containsKey("wo_material_list")) {
				int materialTables = badTables.get("wo_material_list").intValue();

				if(materialTables < 23) {
					database.execSQL("ALTER TABLE wo_material_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
				}

				if(materialTables < 24) {
					database.execSQL("ALTER TABLE wo_material_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
				}
			}

			if(badTables.containsKey("wo_other_list")) {
				int otherTables = badTables.get("wo_other_list").intValue();

				if(otherTables < 18) {
					database.execSQL("ALTER TABLE wo_other_list ADD COLUMN QuoteRN TEXT DEFAULT ''");
				}

				if(otherTables < 19) {
					database.execSQL("ALTER TABLE wo_other_list ADD COLUMN FromSAMPro TEXT DEFAULT 'n'");
				}
			}

			if(badTables.containsKey("wo_parent_quote_list")) {
				if(badTables.get("wo_parent_quote_list").intValue() < 10) {
					database.execSQL("ALTER TABLE wo_parent_quote_list ADD COLUMN SiteId TEXT DEFAULT ''");
				}
			}

			if(badTables.containsKey("wo_status_change_list")) {
				int statusChangeTables = badTables.get("wo_status_change_list").intValue();

				if(statusChangeTables < 16) {
					database.execSQL("ALTER TABLE wo_status_change_list ADD COLUMN Description TEXT DEFAULT ''");
				}

				if(statusChangeTables < 17) {
					database.execSQL("ALTER TABLE wo_status_change_list ADD COLUMN AutoLabor TEXT DEFAULT 'n/a'");
				}

				if(statusChangeTables < 18) {
					database.execSQL("ALTER TABLE wo_status_change_list ADD COLUMN AutoLaborSent TEXT DEFAULT 'n'");
				}
			}

			if(badTables.containsKey("static_part_list")) {
				if(badTables.get("static_part_list").intValue() < 14) {
					database.execSQL("ALTER TABLE static_part_list ADD COLUMN RefReq TEXT DEFAULT 'N'");
				}
			}

			if(badTables.containsKey("wo_collateral_list")) {
				if(badTables.get("wo_collateral_list").intValue() < 9) {
					database.execSQL("ALTER TABLE wo_collateral_list ADD COLUMN ReceiptViewable DEFAULT 'n'");
				}
			}

			if(badTables.containsKey("wo_po_list")) {
				if(badTables.get("wo_po_list").intValue() < 8) {
					database.execSQL("ALTER TABLE wo_po_list ADD COLUMN MailTo DEFAULT ''");
				}
			}

			if(badTables.containsKey("static_technician_list")) {
				int staticTechnicianTables = badTables.get("static_technician_list").intValue();

				if(staticTechnicianTables < 5) {
					database.execSQL("ALTER TABLE static_technician_list ADD COLUMN LaborRateOT DEFAULT ''");
				}

				if(staticTechnicianTables < 6) {
					database.execSQL("ALTER TABLE static_technician_list ADD COLUMN PayTypeOT DEFAULT ''");
				}

				if(staticTechnicianTables < 7) {
					database.execSQL("ALTER TABLE static_technician_list ADD COLUMN LaborRateDT DEFAULT ''");
				}

				if(staticTechnicianTables < 8) {
					database.execSQL("ALTER TABLE static_technician_list ADD COLUMN PayTypeDT DEFAULT ''");
				}
			}

			if(badTables.containsKey("wo_quote_collateral_list")) {
				if(badTables.get("wo_quote_collateral_list").intValue() < 9) {
					database.execSQL("ALTER TABLE wo_quote_collateral_list ADD COLUMN ReceiptViewable DEFAULT 'n'");
				}
			}

			//update the persistent dictionary with the new version number
			database.execSQL("DELETE FROM persistent_dictionary WHERE key = ?",new String[]{"current_datastore_version"});
			// Same version literal as the Activity overload and checkForDatabaseUpdate; all three
			// must change together.
			database.execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"current_datastore_version", "064"});

			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Commits only when setTransactionSuccessful was reached; otherwise every ALTER and
			// the version change roll back together.
			database.endTransaction();
		}
	}

	/**
	 * Trims the menu arrays according to configs, optionally adds the clock-in/clock-out button,
	 * installs the list adapter and click handling, schedules the feature dialog and finally
	 * starts or stops the fleet services. It expects initializeMainMenu to have run first, because
	 * that call loads the configs read here and sets enabled[5] using the untrimmed positions.
	 */
	private void setupScreen() {
		boolean timeSheetEnabled = true;
		try {
			timeSheetEnabled = TechAnywhereDroid.configs.getBoolean("configEnableTimeReview");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// offset adjusts the original positions of Breaks (2) and Receive Purchase Orders (3) for
		// rows already removed. Traced: both rows above kept → 1, then 0 → removes index 2 and
		// then 3; Time Review off → 0 → removes 1, then 2; Breaks off → removes 2, then 2; both
		// off → removes 1, then 1. Each case removes exactly the intended row.
		int offset = 1;

		if (!timeSheetEnabled) {
			offset--;
			removeFromArray(1);
		}

		boolean breaksEnabled = false;
		try {
			breaksEnabled = TechAnywhereDroid.configs.getBoolean("configEnableBreaks");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Missing break config.");
		}

		if (!breaksEnabled) {
			removeFromArray(1 + offset);
			offset--;
		}

		boolean receivePOsEnabled = false;
		try {
			receivePOsEnabled = TechAnywhereDroid.configs.getBoolean("configEnableReceivePOs");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Missing receive PO config.");
		}

		if (!receivePOsEnabled) {
			offset--;
			removeFromArray(3 + offset);
		}

		// Both descriptions have to be non-empty for the clock button to appear; a missing key
		// leaves both empty, so that layout is skipped.
		String clockInDescription = "", clockOutDescription = "";
		try {
			clockInDescription = TechAnywhereDroid.configs.getString("configClockInDescription").trim();
			clockOutDescription = TechAnywhereDroid.configs.getString("configClockOutDescription").trim();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!clockInDescription.equals("") && !clockOutDescription.equals("")) {
			// The custom mainmenu layout replaces the action bar, and R.id.btnActionBar in that
			// layout takes its place.
			getActionBar().hide();
			setContentView(R.layout.mainmenu);

			final Button clockButton = (Button) findViewById(R.id.btnActionBar);
			// Copied into final locals so that the anonymous click listeners can use them.
			final String inDescription = clockInDescription, outDescription = clockOutDescription;

			clockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(MainMenu.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Please Confirm")
							.setMessage("Are you sure you want to clock " + (clockButton.getText().toString().equals("CLOCK IN") ? "in" : "out") + "?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// One Calendar instance feeds the date, time and RN, so all
									// three describe the same moment.
									Calendar today = Calendar.getInstance(Locale.getDefault());
									SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
									SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
									// yyMMddHHmmss gives 12 digits and SSS adds 3 zero-padded
									// millisecond digits. That makes 15 digits, which fits
									// in a long.
									SimpleDateFormat rnFormat = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
									String currentDate = dateFormat.format(today.getTime()), currentTime = timeFormat.format(today.getTime());

									BreakList lastBreak = new BreakList();
									lastBreak.setTechId(TechAnywhereDroid.TechnicianId);
									// The payroll period comes from findBestPeriodId for this
									// activity and is stored on the break row.
									lastBreak.setPeriodId(TechAnywhereDroid.findBestPeriodId(MainMenu.this));
									lastBreak.setDate(currentDate);
									lastBreak.setStartTime(currentTime);
									// Start and stop times are equal, so a clock event is recorded
									// as a zero-length break whose description tells in from out.
									lastBreak.setStopTime(currentTime);
									// The button label decides the direction: "CLOCK IN" stores
									// the clock-in description and any other label stores the
									// clock-out description.
									lastBreak.setDescription(clockButton.getText().equals("CLOCK IN") ? inDescription : outDescription);
									lastBreak.setTransmitted(false);
									// The RN is built from the timestamp, so later clock events
									// get larger RNs, which the ORDER BY RN DESC query below
									// relies on to find the latest event.
									lastBreak.setRN(Long.parseLong(rnFormat.format(today.getTime())));

									// The label switches only when the insert succeeds, so after a
									// failure the next press tries the same direction again.
									if (lastBreak.insertIntoDatabase(TechAnywhereDroid.getDatabase(MainMenu.this))) {
										Toast.makeText(MainMenu.this, "Break successfully added.", Toast.LENGTH_SHORT).show();

										clockButton.setText(clockButton.getText().equals("CLOCK IN") ? "CLOCK OUT" : "CLOCK IN");
									} else {
										Toast.makeText(MainMenu.this, "Break insert failed.", Toast.LENGTH_SHORT).show();
									}
								}
							})
							.setNegativeButton("NO", null)
							.setCancelable(false)
							.show();
				}
			});

			// Only rows with either clock description count; the newest one sets the label: a
			// clock-out leads to "CLOCK IN", a clock-in leads to "CLOCK OUT", and no rows leads to
			// "CLOCK IN".
			Cursor lastBreakType = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Description FROM wo_break_list WHERE Description = ? OR Description = ? ORDER BY RN DESC", new String[]{clockInDescription, clockOutDescription});
			if (lastBreakType.moveToFirst()) {
				if (lastBreakType.getString(0).equals(clockOutDescription)) {
					clockButton.setText("CLOCK IN");
				} else {
					clockButton.setText("CLOCK OUT");
				}
			} else {
				clockButton.setText("CLOCK IN");
			}
			lastBreakType.close();
		}

		// Built after the trimming above, so the adapter and the click listener see the same
		// shortened arrays.
		setListAdapter(new ImageListAdapter(this, options, images, enabled, required, true));

		setTitle("TechAnywhere Android");
		setupMainMenu();

		final boolean showFeatureDialog;

		// A new database always gets the feature dialog and an upgrade run never does; otherwise
		// it shows until the key "feature4927" exists in persistent_dictionary.
		if(this.justCreatedDatabase) {
			showFeatureDialog = true;
		} else if(this.alteringDatabase) {
			showFeatureDialog = false;
		} else {
			Cursor featureCheck = TechAnywhereDroid.getDatabase(MainMenu.this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"feature4927"});
			showFeatureDialog = !featureCheck.moveToFirst();
			featureCheck.close();
		}

		// Waits 1500 ms off the UI thread and then posts the dialog, so it appears after the menu
		// has been drawn; an interruption of the sleep is only printed.
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(1500);

					if(showFeatureDialog) {
						MainMenu.this.runOnUiThread(new Runnable() {
							public void run() {
								TechAnywhereDroid.showFeatureDialog(MainMenu.this, 4927);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

		toggleFleetIntegration();
	}

	/**
	 * Reads configEnableDBFleet again on every call, so a config change is applied the next time
	 * setupScreen or a fleet login result runs this. On API 20 and lower neither branch runs; from
	 * API 21 on, services start when the flag is true and stop when it is false or missing.
	 */
	private void toggleFleetIntegration() {
		//Start or stop the fleet services as per the configs
		boolean configEnableDBFleet = false;
		try {
			configEnableDBFleet = TechAnywhereDroid.configs.getBoolean("configEnableDBFleet");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && configEnableDBFleet) {
			// Old location rows are purged before the services start adding new ones.
			DBFleetLocationHistory.purgeOldEntries(this);
			startFleetServices();
		} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !configEnableDBFleet) {
			stopFleetServices(this);
		}
	}

	/**
	 * Saves the technician id and configs with the instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// TechnicianId and configs are static fields on TechAnywhereDroid, so this Bundle is what
		// carries them across a recreation of the process; configs is stored as its JSON text.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	/**
	 * Restores the technician id and configs from the instance state
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		// Reverses onSaveInstanceState, rebuilding configs from the JSON text saved there.
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	/**
	 * The checks run in order, so request codes 112 and 113 take priority over any result code,
	 * and a fleet login result is handled before RESULT_OK is tested. Menu screens, Sync and the
	 * permission flow all return here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the app-settings page opened by the permission flow; the permissions
		// are checked again from scratch.
		if(requestCode == 112) {
			checkAppPermissions();
		} else if(requestCode == 113) {
			//Nothing to do for this request
		} else if(resultCode == Login.DBFLEET_LOGIN_RESULT) {
			//Toggle the fleet integration and reopen its screen
			this.toggleFleetIntegration();

			// After the services are toggled, this menu is replaced by the fleet integration
			// screen in its dbFleetOnly mode.
			Intent fleetIntegration = new Intent(MainMenu.this, FleetIntegration.class);
			fleetIntegration.putExtra("dbFleetOnly",true);
			MainMenu.this.startActivity(fleetIntegration);
			MainMenu.this.finish();
		} else if(resultCode == RESULT_OK) {
			// Any child started with a request code, other than those handled above, that finishes
			// with RESULT_OK produces this payroll-period error dialog.
			new AlertDialog.Builder(MainMenu.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("Breaks cannot be added because no valid payroll period were found.  Please contact the back office with this error message.")
					.setNeutralButton("OK", null)
					.show();
		} else if(TechAnywhereDroid.getTheme(this) != this.theme) {
			//the theme changed, so restart the main menu
			Bundle changingThemes = new Bundle();
			// The extra makes the restarted menu skip the logon sync; a restart happens only when
			// the stored theme differs from the one this instance was created with.
			changingThemes.putBoolean("changingTheme", true);
			Intent i = new Intent(MainMenu.this, MainMenu.class);
			i.putExtras(changingThemes);
			MainMenu.this.startActivity(i);
			MainMenu.this.finish();
		}
	}

	/**
	 * Copies each of the five parallel arrays without the entry at index, shrinking them by one
	 * while keeping the rest in order. An index outside 0..length-1 skips nothing, so the copy
	 * overruns the shorter arrays and throws ArrayIndexOutOfBoundsException.
	 */
	private void removeFromArray(int index) {
		String[] options2 = new String[options.length-1];
		Integer[] images2 = new Integer[images.length-1];
		Class<?>[] pages2 = new Class[pages.length-1];
		boolean[] enabled2 = new boolean[enabled.length-1];
		boolean[] required2 = new boolean[required.length-1];

		// i walks the old arrays and activeIndex the new ones; activeIndex falls one behind i once
		// the removed slot has been passed.
		for(int i = 0, activeIndex = 0; i < options.length; i++) {
			if(i != index) {
				options2[activeIndex] = options[i];
				images2[activeIndex] = images[i];
				pages2[activeIndex] = pages[i];
				enabled2[activeIndex] = enabled[i];
				required2[activeIndex] = required[i];
				activeIndex++;
			}
		}

		options = options2;
		images = images2;
		pages = pages2;
		enabled = enabled2;
		required = required2;
	}

	/**
	 * Public and independent of the database; it styles the list and attaches the click handler
	 * that opens the screen mapped to each row.
	 */
	public void setupMainMenu() {
		ListView lv = getListView();

		//Gradient for the divider
		int dividerColor = TechAnywhereDroid.getTopBarColor(this);
		// Three identical colors make the gradient a solid line of the top-bar color, one pixel
		// high.
		int[] dividerColors = {dividerColor, dividerColor, dividerColor};
		GradientDrawable dividerShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dividerColors);

		lv.setDivider(dividerShape);
		lv.setDividerHeight(1);

		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener reads the fields when clicked, so it always sees the arrays as
				// removeFromArray left them, in step with the adapter.
				if(enabled[position]) {
					if (pages[position] != null) {
						Intent i = new Intent(parent.getContext(), pages[position]);
						// Request code 0 routes the child's result to onActivityResult, where
						// RESULT_OK shows the payroll error and a theme change restarts this menu.
						startActivityForResult(i, 0);
					} else {
						// The Logoff row is identified by its null page, not by its label.
						TechAnywhereDroid.logoff();
						MainMenu.this.finish();
					}
				}
			}
		});
	}

	/**
	 * check whether the client database should be updated
	 * @return returns true of the two version numbers do not match and we should check for an update
	 */
	public boolean checkForDatabaseUpdate() {
		// A missing version row returns true, so an empty dictionary triggers an upgrade; any
		// exception, such as an absent persistent_dictionary table, returns false and no upgrade
		// is attempted.
		String[] params = new String[]{"current_datastore_version"};

		try {
			Cursor version = TechAnywhereDroid.getDatabase(MainMenu.this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", params);

			if(version.moveToFirst()) {
				//compare the stored version with the required version
				if("064".equals(version.getString(0))) {
					version.close();
					return false;
				} else {
					version.close();
					return true;
				}
			}

			version.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Maps each table whose column count is below its current target to that count, and each
	 * absent newer table to 0. The targets have to match the highest thresholds in alterDatabase,
	 * or a table is either never upgraded or reported on every start. A table with enough columns
	 * is simply left out of the map.
	 */
	public static HashMap<String, Integer> reallyCheckForDatabaseUpdate(Context c) {
		HashMap<String, Integer> badTables = new HashMap<String, Integer>();

		try {
			// SELECT * with LIMIT 1 yields the full column list even for an empty table, so the
			// count does not depend on any rows being present.
			Cursor discountTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_discount_list LIMIT 1", null);
			if(discountTables.getColumnCount() < 10) {
				badTables.put("wo_discount_list",discountTables.getColumnCount());
			}
			discountTables.close();

			Cursor equipmentTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_equipment_list LIMIT 1", null);
			if(equipmentTables.getColumnCount() < 45) {
				badTables.put("wo_equipment_list",equipmentTables.getColumnCount());
			}
			equipmentTables.close();

			Cursor flatRateTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_flat_rate_list LIMIT 1", null);
			if(flatRateTables.getColumnCount() < 16) {
				badTables.put("wo_flat_rate_list",flatRateTables.getColumnCount());
			}
			flatRateTables.close();

			Cursor laborTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_labor_list LIMIT 1", null);
			if(laborTables.getColumnCount() < 21) {
				badTables.put("wo_labor_list",laborTables.getColumnCount());
			}
			laborTables.close();

			Cursor woTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_list LIMIT 1", null);
			if(woTables.getColumnCount() < 54) {
				badTables.put("wo_list",woTables.getColumnCount());
			}
			woTables.close();

			Cursor materialTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_material_list LIMIT 1", null);
			if(materialTables.getColumnCount() < 24) {
				badTables.put("wo_material_list",materialTables.getColumnCount());
			}
			materialTables.close();

			Cursor otherTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_other_list LIMIT 1", null);
			if(otherTables.getColumnCount() < 19) {
				badTables.put("wo_other_list",otherTables.getColumnCount());
			}
			otherTables.close();

			Cursor parentQuoteTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_parent_quote_list LIMIT 1", null);
			if(parentQuoteTables.getColumnCount() < 10) {
				badTables.put("wo_parent_quote_list",parentQuoteTables.getColumnCount());
			}
			parentQuoteTables.close();

			Cursor statusChangeTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_status_change_list LIMIT 1", null);
			if(statusChangeTables.getColumnCount() < 18) {
				badTables.put("wo_status_change_list",statusChangeTables.getColumnCount());
			}
			statusChangeTables.close();

			Cursor staticPartTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM static_part_list LIMIT 1", null);
			if(staticPartTables.getColumnCount() < 14) {
				badTables.put("static_part_list",staticPartTables.getColumnCount());
			}
			staticPartTables.close();

			Cursor collateralTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_collateral_list LIMIT 1", null);
			if(collateralTables.getColumnCount() < 9) {
				badTables.put("wo_collateral_list",collateralTables.getColumnCount());
			}
			collateralTables.close();

			Cursor poTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_po_list LIMIT 1", null);
			if(poTables.getColumnCount() < 8) {
				badTables.put("wo_po_list",poTables.getColumnCount());
			}
			poTables.close();

			Cursor technicianTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM static_technician_list LIMIT 1", null);
			if(technicianTables.getColumnCount() < 8) {
				badTables.put("static_technician_list",technicianTables.getColumnCount());
			}
			technicianTables.close();

			Cursor quoteCollateralTables = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM wo_quote_collateral_list LIMIT 1", null);
			if(quoteCollateralTables.getColumnCount() < 9) {
				badTables.put("wo_quote_collateral_list",quoteCollateralTables.getColumnCount());
			}
			quoteCollateralTables.close();

			// 0 means the table does not exist; alterDatabase creates it through its CREATE TABLE
			// IF NOT EXISTS statements.
			if(!TechAnywhereDroid.doesTableExist(c, "wo_requirement_list")) {
				badTables.put("wo_requirement_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "wo_quote_discount_list")) {
				badTables.put("wo_quote_discount_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "wo_quote_email_list")) {
				badTables.put("wo_quote_email_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "temp_document_tracking_list")) {
				badTables.put("temp_document_tracking_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "static_equipment_type_list")) {
				badTables.put("static_equipment_type_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "static_metric_group_list")) {
				badTables.put("static_metric_group_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "static_pm_part_list")) {
				badTables.put("static_pm_part_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "static_pm_task_list")) {
				badTables.put("static_pm_task_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(c, "work_performed_links")) {
				badTables.put("work_performed_links",0);
			}

			// Unlike the other newer tables, an existing dbfleet_location_history also has its
			// column count checked, against 11, so that alterDatabase can add Battery.
			if (!TechAnywhereDroid.doesTableExist(c, "dbfleet_location_history")) {
				badTables.put("dbfleet_location_history",0);
			} else {
				Cursor dbfleetVersion = TechAnywhereDroid.getDatabase(c).rawQuery("SELECT * FROM dbfleet_location_history LIMIT 1", null);
				if (dbfleetVersion.getColumnCount() < 11) {
					badTables.put("dbfleet_location_history", dbfleetVersion.getColumnCount());
				}

				dbfleetVersion.close();
			}

			if (!TechAnywhereDroid.doesTableExist(c, "target_visit_list")) {
				badTables.put("target_visit_list",0);
			}

			if (!TechAnywhereDroid.doesTableExist(c, "vision_job_list")) {
				badTables.put("vision_job_list",0);
			}
		} catch(Exception e) {
			// The first failure, such as a query on an absent older table, ends the scan; the map
			// holds only what was found before it, so later tables go unreported.
			e.printStackTrace();
		}

		return badTables;
	}

	/**
	 * Same scan against a caller-supplied database. It does not check the dbfleet_location_history
	 * column count and does not look for vision_job_list, so it pairs with the SQLiteDatabase
	 * overload of alterDatabase, which handles neither.
	 */
	public static HashMap<String, Integer> reallyCheckForDatabaseUpdate(SQLiteDatabase database) {
		HashMap<String, Integer> badTables = new HashMap<String, Integer>();

		try {
			Cursor discountTables = database.rawQuery("SELECT * FROM wo_discount_list LIMIT 1", null);
			if(discountTables.getColumnCount() < 10) {
				badTables.put("wo_discount_list",discountTables.getColumnCount());
			}
			discountTables.close();

			Cursor equipmentTables = database.rawQuery("SELECT * FROM wo_equipment_list LIMIT 1", null);
			if(equipmentTables.getColumnCount() < 45) {
				badTables.put("wo_equipment_list",equipmentTables.getColumnCount());
			}
			equipmentTables.close();

			Cursor flatRateTables = database.rawQuery("SELECT * FROM wo_flat_rate_list LIMIT 1", null);
			if(flatRateTables.getColumnCount() < 16) {
				badTables.put("wo_flat_rate_list",flatRateTables.getColumnCount());
			}
			flatRateTables.close();

			Cursor laborTables = database.rawQuery("SELECT * FROM wo_labor_list LIMIT 1", null);
			if(laborTables.getColumnCount() < 21) {
				badTables.put("wo_labor_list",laborTables.getColumnCount());
			}
			laborTables.close();

			Cursor woTables = database.rawQuery("SELECT * FROM wo_list LIMIT 1", null);
			if(woTables.getColumnCount() < 54) {
				badTables.put("wo_list",woTables.getColumnCount());
			}
			woTables.close();

			Cursor materialTables = database.rawQuery("SELECT * FROM wo_material_list LIMIT 1", null);
			if(materialTables.getColumnCount() < 24) {
				badTables.put("wo_material_list",materialTables.getColumnCount());
			}
			materialTables.close();

			Cursor otherTables = database.rawQuery("SELECT * FROM wo_other_list LIMIT 1", null);
			if(otherTables.getColumnCount() < 19) {
				badTables.put("wo_other_list",otherTables.getColumnCount());
			}
			otherTables.close();

			Cursor parentQuoteTables = database.rawQuery("SELECT * FROM wo_parent_quote_list LIMIT 1", null);
			if(parentQuoteTables.getColumnCount() < 10) {
				badTables.put("wo_parent_quote_list",parentQuoteTables.getColumnCount());
			}
			parentQuoteTables.close();

			Cursor statusChangeTables = database.rawQuery("SELECT * FROM wo_status_change_list LIMIT 1", null);
			if(statusChangeTables.getColumnCount() < 18) {
				badTables.put("wo_status_change_list",statusChangeTables.getColumnCount());
			}
			statusChangeTables.close();

			Cursor staticPartTables = database.rawQuery("SELECT * FROM static_part_list LIMIT 1", null);
			if(staticPartTables.getColumnCount() < 14) {
				badTables.put("static_part_list",staticPartTables.getColumnCount());
			}
			staticPartTables.close();

			Cursor collateralTables = database.rawQuery("SELECT * FROM wo_collateral_list LIMIT 1", null);
			if(collateralTables.getColumnCount() < 9) {
				badTables.put("wo_collateral_list",collateralTables.getColumnCount());
			}
			collateralTables.close();

			Cursor poTables = database.rawQuery("SELECT * FROM wo_po_list LIMIT 1", null);
			if(poTables.getColumnCount() < 8) {
				badTables.put("wo_po_list",poTables.getColumnCount());
			}
			poTables.close();

			Cursor technicianTables = database.rawQuery("SELECT * FROM static_technician_list LIMIT 1", null);
			if(technicianTables.getColumnCount() < 8) {
				badTables.put("static_technician_list",technicianTables.getColumnCount());
			}
			technicianTables.close();

			Cursor quoteCollateralTables = database.rawQuery("SELECT * FROM wo_quote_collateral_list LIMIT 1", null);
			if(quoteCollateralTables.getColumnCount() < 9) {
				badTables.put("wo_quote_collateral_list",quoteCollateralTables.getColumnCount());
			}
			quoteCollateralTables.close();

			if(!TechAnywhereDroid.doesTableExist(database, "wo_requirement_list")) {
				badTables.put("wo_requirement_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "wo_quote_discount_list")) {
				badTables.put("wo_quote_discount_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "wo_quote_email_list")) {
				badTables.put("wo_quote_email_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "temp_document_tracking_list")) {
				badTables.put("temp_document_tracking_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "static_equipment_type_list")) {
				badTables.put("static_equipment_type_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "static_metric_group_list")) {
				badTables.put("static_metric_group_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "static_pm_part_list")) {
				badTables.put("static_pm_part_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "static_pm_task_list")) {
				badTables.put("static_pm_task_list",0);
			}

			if(!TechAnywhereDroid.doesTableExist(database, "work_performed_links")) {
				badTables.put("work_performed_links",0);
			}

			if (!TechAnywhereDroid.doesTableExist(database, "dbfleet_location_history")) {
				badTables.put("dbfleet_location_history",0);
			}

			if (!TechAnywhereDroid.doesTableExist(database, "target_visit_list")) {
				badTables.put("target_visit_list",0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return badTables;
	}

	/**
	 * Called on a worker thread in the two create paths and on the UI thread in the normal path.
	 * It loads the tech id, applies default configs, overlays the tech's own configs and sets the
	 * New Work Order flag; each step catches its own errors so that a failure does not stop the
	 * ones after it.
	 */
	private void initializeMainMenu() {
		String[] params = new String[]{"tech_id"};
		try {
			Cursor tech = TechAnywhereDroid.getDatabase(MainMenu.this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", params);

			if(tech.moveToFirst()) {
				// TechnicianId keeps its previous value when the dictionary has no tech_id row.
				TechAnywhereDroid.TechnicianId = tech.getString(0) ;
			}

			tech.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Defaults are set before the per-tech lookup; if that lookup throws, the error is
			// only logged and the defaults stay in effect.
			TechAnywhereDroid.setDefaultConfigs();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Could not set up default configs");
		}

		dbxchangeRequests sql = new dbxchangeRequests(this);
		try {
			sql.getConfigForTech();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "No configs were found for the tech");
		}

		try {
			// Index 5 is New Work Order's position in the untrimmed arrays; this works only
			// because setupScreen, which removes rows, runs after this method.
			if(TechAnywhereDroid.configs.getBoolean("configEnableNewWO")) {
				this.enabled[5] = true;
			} else {
				this.enabled[5] = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Missing config - configEnableNewWO");
			// A missing or non-boolean configEnableNewWO leaves the New Work Order row enabled.
			this.enabled[5] = true;
		}
	}
}
