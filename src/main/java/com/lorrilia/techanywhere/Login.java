/*
 * Runs the technician login screen and uses values kept in the local persistent_dictionary table
 * to decide whether a sync must come first. When a sync is due, it locks the Cancel button, the
 * Back key and the host field, and offers a menu to upload or wipe the database. onCreate also
 * prefills the user and host, may warn that a newer app version is recommended, and swaps the
 * mascot image and greeting on holidays. A Login tap authenticates on a worker thread through
 * authenticateUser, which stores the credentials in TechAnywhereDroid statics and leaves failure
 * text in lastError for the error dialog. A full login goes through successfulLogin, which may
 * offer to send unsubmitted labor through processLabor; other logins go through
 * successfulDbFleetLogin.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilia.helpers.LoginHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Returns result 1 to its caller after a full login or after onResume finds a stored password, and
 * DBFLEET_LOGIN_RESULT after a non-full login.
 */
public class Login extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Progress dialog for the database upload menu item; it is shown and cancelled from runnables
	 * posted to the UI thread.
	 */
	private ProgressDialog dialog;
	/**
	 * Counts taps on the mascot image; from the tenth tap on, each tap fills in demo credentials.
	 */
	private int image_count = 0;
	/**
	 * Taken from the launching intent; when true, successfulLogin skips the unsubmitted-labor
	 * payroll warning.
	 */
	private boolean ignoreOutstandingLabor = false;
	/**
	 * Set in onCreate when the saved forced-sync version is older than the threshold or missing;
	 * it disables Cancel and Back, keeps the host row visible, adds the sync menu and makes
	 * successfulLogin record the new version.
	 */
	private boolean mustPerformSync = false;
	/**
	 * True when the dictionary holds the non-full-login key with value "true"; it locks the screen
	 * much like mustPerformSync, but hides the must-sync text.
	 */
	private boolean dbFleetUserLastLoggedIn = false;
	/**
	 * True when no last_forced_sync_version row exists, so successfulLogin must INSERT the row
	 * rather than UPDATE it.
	 */
	private boolean noSyncKey = false;
	private boolean showLaunchMessage = false;
	/**
	 * Written by authenticateUser on the worker thread and read by the error dialog, which is
	 * posted to the UI thread after authentication returns.
	 */
	private String lastError;
	/**
	 * Result code handed to setResult after a non-full login, so the calling activity can tell the
	 * two login kinds apart.
	 */
	public static final int DBFLEET_LOGIN_RESULT = 5000;
	/**
	 * Dictionary key whose "true" value marks that the last login was non-full; a full login
	 * deletes it.
	 */
	public final static String DBFLEET_ONLY_PERSISTENT_KEY = "dbfleet_only_login";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any exception in this block is only printed, so a failure partway through leaves the
		// remaining flags at their defaults and the rest of onCreate still runs.
		try {
			setContentView(R.layout.login);
			TextView versionNumber = (TextView)findViewById(R.id.loginVersionNumber);	
			String versionText = "v" + Toolbox.getTechAnywhereVersion();
			versionNumber.setText(versionText);
			
			View login = findViewById(R.id.btnLogin);
			login.setOnClickListener(this);
			
			View cancel = findViewById(R.id.btnCancel);
			cancel.setOnClickListener(this);
			
			// A saved sync version older than this one forces a sync before login.
			String forceSyncThroughVersion = "3.5.053.002";
			
			// Versions are dotted four-part strings; the first two parts are parsed together as a
			// double and the last two as integers, then compared in that order.
			Cursor check_version_cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] {"last_forced_sync_version"});
			if(check_version_cursor.moveToFirst()) {				
				try {
					String[] vMajor = check_version_cursor.getString(0).split("\\.");
					String vMajorStr = vMajor[0] + "." + vMajor[1];
					
					double savedVersionMajor = Double.parseDouble(vMajorStr);
					int savedVersionFirst = Integer.parseInt(vMajor[2]);
					int savedVersionSecond = Integer.parseInt(vMajor[3]);
					
					String[] vLastForced = forceSyncThroughVersion.split("\\.");
					String vLastForcedStr = vLastForced[0] + "." + vLastForced[1];
					
					double forcedSyncMajor = Double.parseDouble(vLastForcedStr);
					int forcedSyncFirst = Integer.parseInt(vLastForced[2]);
					int forcedSyncSecond = Integer.parseInt(vLastForced[3]);
					
					if(savedVersionMajor < forcedSyncMajor) {
						mustPerformSync = true;
					} else if(forcedSyncMajor == savedVersionMajor) {
						if(savedVersionFirst < forcedSyncFirst) {
							mustPerformSync = true;
						} else if(forcedSyncFirst == savedVersionFirst) {
							if(savedVersionSecond < forcedSyncSecond) {
								mustPerformSync = true;
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			} else {
				// No recorded version at all is treated as older than the threshold.
				mustPerformSync = true;
				noSyncKey = true;
			}
			
			check_version_cursor.close();
			
			// Training mode only adds a notice, and only when no sync is required and the last
			// login was full.
			Cursor training_mode_cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] {"trainingMode"});
			boolean inTrainingMode = false;
			if(training_mode_cursor.moveToFirst() && training_mode_cursor.getString(0).equals("true")) {
				inTrainingMode = true;
			}
			training_mode_cursor.close();
			
			Cursor db_fleet_only_login_cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[] {DBFLEET_ONLY_PERSISTENT_KEY});
			if(db_fleet_only_login_cursor.moveToFirst()) {
				if(db_fleet_only_login_cursor.getString(0).equals("true")) {
					dbFleetUserLastLoggedIn = true;
				}
			}
			db_fleet_only_login_cursor.close();
			
			// showLaunchMessage defaults to false when the extra is absent, and
			// ignoreOutstandingLabor is false whenever its extra is missing.
			Bundle extras = getIntent().getExtras();
			if (extras != null){
				ignoreOutstandingLabor = extras.getBoolean("ignoreOutstandingLabor");
				if (extras.containsKey("showLaunchMessage"))
					showLaunchMessage = extras.getBoolean("showLaunchMessage");
				else
					showLaunchMessage = false;
			}
			
			// checkHostSet must run after the flags above are set, because it keeps the host row
			// visible when a sync is required or the last login was non-full.
			getDefaultUser(TechAnywhereDroid.getDatabase(this));
			checkHostSet();
			
			setTitle("TechAnywhere Login");
			
			if(mustPerformSync || dbFleetUserLastLoggedIn) {
				TextView tv = (TextView)findViewById(R.id.mustSyncTextView);
				
				if(dbFleetUserLastLoggedIn) {
					tv.setVisibility(View.GONE);
				} else {
					String mustSyncMessage = getString(R.string.mustSyncText);
					tv.setText(mustSyncMessage);
					tv.setVisibility(View.VISIBLE);
				}
				
				// Disabling Cancel, together with onBackPressed, keeps the user on this screen
				// until a login succeeds.
				cancel.setEnabled(false);
			} else if(inTrainingMode){
				TextView tv = (TextView)findViewById(R.id.mustSyncTextView);
				String message = "You are currently in training mode - please note that in this mode, no data is submitted to SAMPro.";

				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			}
			
			// The recommended version is the first element of a JSON array stored in the row named
			// recommended_techanywhere_android_version; when no row exists, no check is made.
			Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] {"recommended_techanywhere_android_version"});
			if (cursor.moveToFirst()) {
				String curVersion = "4.4.064.013";
				String jarrayString = cursor.getString(0);
				JSONArray myArray;
				try {
					myArray = new JSONArray(jarrayString);
					String recommendedVersion = myArray.getString(0);
					String[] curMajor = curVersion.split("\\.");
					String[] recMajor = recommendedVersion.split("\\.");
					String curMajorStr = curMajor[0] + "." + curMajor[1];
					String recMajorStr = recMajor[0] + "." + recMajor[1];
					
					try {
						double curDouble = Double.parseDouble(curMajorStr);
						int curFirstNum = Integer.parseInt(curMajor[2]);
						int curSecondNum = Integer.parseInt(curMajor[3]);
						double recDouble = Double.parseDouble(recMajorStr);
						int recFirstNum = Integer.parseInt(recMajor[2]);
						int recSecondNum = Integer.parseInt(recMajor[3]);
						
						if (curDouble < recDouble) {
							displayRecommendMessage();
						} else if (curDouble == recDouble) {
							if (curFirstNum < recFirstNum) {
								displayRecommendMessage();
							} else if (curFirstNum == recFirstNum) {
								if (curSecondNum < recSecondNum) {
									displayRecommendMessage();							
								}
							}
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						// A bad recommended version only skips the recommendation message.
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();	
		} catch(Exception e) {
			// Errors here are swallowed, so the holiday and launch-message code below still runs.
			e.printStackTrace();
		}
		
		int yr2017 = 2017;
		int yr2018 = 2018;
		int yr2019 = 2019;
		int yr2020 = 2020;
		int yr2021 = 2021;
		int yr2022 = 2022;
		// Maps each listed year to a two-element array with the first and last Easter-display day,
		// stored as yyyy-MM-dd strings.
		Map<Integer, JSONArray> holiday_map = new HashMap<Integer, JSONArray>();
		JSONArray easter2017 = new JSONArray();
		JSONArray easter2018 = new JSONArray();
		JSONArray easter2019 = new JSONArray();
		JSONArray easter2020 = new JSONArray();
		JSONArray easter2021 = new JSONArray();
		JSONArray easter2022 = new JSONArray();
		
		easter2017.put("2017-04-16");
		easter2017.put("2017-04-19");
		easter2018.put("2018-04-01");
		easter2018.put("2018-04-03");
		easter2019.put("2019-04-21");
		easter2019.put("2019-04-23");
		easter2020.put("2020-04-12");
		easter2020.put("2020-04-14");
		easter2021.put("2021-04-04");
		easter2021.put("2021-04-06");
		easter2022.put("2022-04-17");
		easter2022.put("2022-04-19");
		
		holiday_map.put(yr2017, easter2017);
		holiday_map.put(yr2018, easter2018);
		holiday_map.put(yr2019, easter2019);
		holiday_map.put(yr2020, easter2020);
		holiday_map.put(yr2021, easter2021);
		holiday_map.put(yr2022, easter2022);
		
		Calendar cal = Calendar.getInstance();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date current_date = cal.getTime();
		Date easter_start = null, easter_end = null;
		// The range runs from midnight of the first day to the last second of the second day,
		// parsed with the same pattern used for both ends.
		try {
			// Fallback range for years without a listed Easter date
			String[] easter_dates = new String[2];
			easter_dates[0] = "2016-03-27 00:00:00";
			easter_dates[1] = "2016-03-29 23:59:59";
			
			// Assign proper values based on year
			int year = cal.get(Calendar.YEAR);
			// Only years that have an entry in holiday_map are looked up; any other year uses the
			// fallback range, which lies before every listed year.
			if (year > 2016 && year < 2023) {
				JSONArray easter;
				easter = holiday_map.get(year);
				easter_start = sdf.parse(easter.getString(0) + " 00:00:00");
				easter_end = sdf.parse(easter.getString(1) + " 23:59:59");
			} else {
				easter_start = sdf.parse(easter_dates[0]);
				easter_end = sdf.parse(easter_dates[1]);
			}

		} catch (Exception e){
			e.printStackTrace();
			// A parse failure ends onCreate here, so the tap listener, the holiday image and the
			// launch message are all skipped.
			return;
		}
		
		ImageView iv = (ImageView) findViewById(R.id.imgTech);
		// Hidden shortcut: from the tenth tap, every tap alternates between two demo usernames by
		// parity, moves focus to the password, and fills the host only when its row is visible.
		iv.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				image_count++;
				if (image_count >= 10) {
					EditText username = (EditText) findViewById(R.id.edtUser);
					EditText password = (EditText) findViewById(R.id.edtPass);
					EditText host = (EditText) findViewById(R.id.edtHost);
					
					if (image_count % 2 == 0) {
						username.setText("DemoTech1");
					} else {
						username.setText("DemoTech2");
					}
					password.requestFocus();
					
					if (host.getVisibility() == View.VISIBLE) {
						String localhost = "demo.example";
						host.setText(localhost);
					}
				}
			}
		});
				
		TextView txtTa = (TextView) findViewById(R.id.txtTA);
		TextView holidayText = (TextView) findViewById(R.id.holidayText);
		// Holidays are tested as one else-if chain, so only the first match applies; for example,
		// July 1 takes the Canada branch and never reaches the July 3–5 check.
		if (current_date.after(easter_start) && current_date.before(easter_end)) {
			//Easter Sunday
			iv.setImageResource(R.drawable.easter_tech);
		} else if(cal.get(Calendar.MONTH) == Calendar.MARCH && cal.get(Calendar.DAY_OF_MONTH) == 17) {
			//St. Patrick's Day
			iv.setImageResource(R.drawable.patrick_tech);
			txtTa.setText("Happy St. Patrick's Day!");
			txtTa.setVisibility(View.VISIBLE);
		} else if(cal.get(cal.MONTH)==cal.APRIL&&cal.get(cal.DAY_OF_MONTH)==22) {
			// Earth Day
			iv.setImageResource(R.drawable.earth_tech);
			txtTa.setText("Happy Earth Day!");
			txtTa.setVisibility(View.VISIBLE);
		} else if(cal.get(Calendar.MONTH) == Calendar.MAY && cal.get(Calendar.DAY_OF_MONTH) == 4) {
			//MAY THE FOURTH BE WITH YOU
			iv.setImageResource(R.drawable.star_war_tech);
			txtTa.setText("May the Force be with you!");
			txtTa.setVisibility(View.VISIBLE);
		} else if(cal.get(Calendar.MONTH) == Calendar.MAY && cal.get(Calendar.DAY_OF_MONTH) == 5) {
			//CINCO DE MAYO
			iv.setImageResource(R.drawable.cinco);
			txtTa.setText("Happy Cinco de Mayo!");
			txtTa.setVisibility(View.VISIBLE);
		} else if(cal.get(Calendar.MONTH) == Calendar.MAY && cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			//Memorial Day is Last Monday in May
			Calendar temp_cal = Calendar.getInstance(Locale.getDefault());
			// Memorial Day is the last Monday of May: adding seven days to a May Monday that rolls
			// into June, such as day 29 becoming June 5, proves no later Monday exists.
			temp_cal.setTime(cal.getTime());
			temp_cal.set(Calendar.DAY_OF_MONTH, temp_cal.get(Calendar.DAY_OF_MONTH)+7);
			if(temp_cal.get(Calendar.MONTH) != Calendar.MAY ) {
				iv.setImageResource(R.drawable.memorial_tech);
				txtTa.setText("In Honor of Memorial Day");
				txtTa.setVisibility(View.VISIBLE);
			}
		} 
		else if(cal.get(Calendar.MONTH) == Calendar.JULY && cal.get(Calendar.DAY_OF_MONTH) == 1) {
			//CANADA DAY
			iv.setImageResource(R.drawable.canada_tech);
			txtTa.setText("Happy Canada Day!");
			txtTa.setVisibility(View.VISIBLE);
		} 
		else if(cal.get(Calendar.MONTH)==cal.JULY) {
			//INDEPENDENCE DAY
			if (cal.get(Calendar.DAY_OF_MONTH) >= 3 && cal.get(Calendar.DAY_OF_MONTH) <= 5) {
				iv.setImageResource(R.drawable.fourth_tech);
				txtTa.setText("Happy Fourth of July!");
				txtTa.setVisibility(View.VISIBLE);
			}
		}
		else if(cal.get(Calendar.MONTH) == Calendar.SEPTEMBER && cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			//Labor Day is first Monday in Sept
			Calendar temp_day = Calendar.getInstance(Locale.getDefault());
			temp_day.setTime(cal.getTime());
			// Labor Day is the first Monday: subtracting seven days lands in August only for the
			// first September Monday.
			temp_day.set(Calendar.DAY_OF_MONTH, temp_day.get(Calendar.DAY_OF_MONTH)-7);
			if(temp_day.get(Calendar.MONTH) != Calendar.SEPTEMBER) {
				iv.setImageResource(R.drawable.labor_tech);
				txtTa.setText("Happy Labor Day!");
				txtTa.setVisibility(View.VISIBLE);
			}
		}
		else if(cal.get(Calendar.MONTH) == Calendar.NOVEMBER && cal.get(Calendar.DAY_OF_MONTH) == 11) {
			//VETERAN DAY
			iv.setImageResource(R.drawable.vetern_tech);
			txtTa.setText("In Honor of Veteran's Day");
			txtTa.setVisibility(View.VISIBLE);
		} 
		else if(cal.get(Calendar.MONTH)==Calendar.NOVEMBER&&cal.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY) {
			//Thanksgiving is the fourth Thursday in November
			Calendar temp_day1 = Calendar.getInstance();
			temp_day1.setTime(cal.getTime());
			// Fourth Thursday test: for a Thursday on day 22, day minus 21 is still November (day
			// 1) while day minus 28 falls in October, so exactly three earlier Thursdays exist.
			temp_day1.set(Calendar.DAY_OF_MONTH, temp_day1.get(Calendar.DAY_OF_MONTH)-21);
			Calendar temp_day2 = Calendar.getInstance();
			temp_day2.setTime(cal.getTime());
			temp_day2.set(Calendar.DAY_OF_MONTH, temp_day2.get(Calendar.DAY_OF_MONTH)-28);
			
			if(temp_day1.get(Calendar.MONTH) == Calendar.NOVEMBER && temp_day2.get(Calendar.MONTH) != Calendar.NOVEMBER) {
				iv.setImageResource(R.drawable.thanks_tech);
				txtTa.setText("Happy Thanksgiving Day!");
				txtTa.setVisibility(View.VISIBLE);
			}
		}
		else if(cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) >= 20 && cal.get(Calendar.DAY_OF_MONTH) <= 28) {
			// The Christmas range uses holidayText instead of txtTa and adds top padding to the
			// image.
			iv.setImageResource(R.drawable.christmas);
			iv.setPadding(0, 10, 0, 0);
			holidayText.setText("\t  Merry Christmas and Happy Holidays!");
			holidayText.setTextColor(0xFF009900);
			holidayText.setVisibility(View.VISIBLE);
		}

		// A launch message is shown only when the intent asked for it and the config holds a
		// non-empty configLaunchMessage; a missing key leaves msg empty, so nothing is shown.
		if (showLaunchMessage) {
			String msg = "";
			try {
				msg = TechAnywhereDroid.configs.getString("configLaunchMessage");
			} catch(JSONException e) {
				e.printStackTrace();
			}

			if(!msg.equals("")) {
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Please Acknowledge")
				.setMessage(msg)
				.setNeutralButton("ACCEPT", null)
				.setCancelable(false)
				.show();
			}
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Before coming back to activity, check to see if tech password has saved and if so, re logging in is unnecessary
		//Finish out login activity
		if (TechAnywhereDroid.TechnicianPassword != null) {
			// authenticateUser sets the password static on success, so returning here after a
			// login finishes this screen with the same result 1.
			setResult(1);
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Save UI state changes to the savedInstanceState. This bundle will be passed to onCreate if the process is killed and restarted.
		savedState.putString("TechId", TechAnywhereDroid.TechnicianId);
		// The configs JSON is saved as a string and rebuilt by restoreConfigsFromString in
		// onRestoreInstanceState.
		savedState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Restore UI state from the savedInstanceState. This bundle has also been passed to onCreate.
		TechAnywhereDroid.TechnicianId = savedState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sync menu exists only on the locked screen; otherwise the options menu stays empty.
		if(mustPerformSync || dbFleetUserLastLoggedIn) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mustsyncmenu, menu);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.sendDatabase:
				// The upload runs off the UI thread, and the progress dialog is shown and
				// cancelled through runOnUiThread around it.
				Thread t = new Thread() {
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog = ProgressDialog.show(Login.this, "", 
								"Sending Database. This may take a few minutes.", true);
							}
						});
						
						// Sends the database file found at the open database's path.
						AdvancedOptions.ftpFileToLorriLia(Login.this, TechAnywhereDroid.getDatabase(Login.this).getPath(), "db", "Database", null);
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.cancel();
							}
						});
					}
				};
				t.start();
				return true;
			case R.id.clearDatabase:
				new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Please Confirm")
				.setMessage("Are you sure you want to delete your database? This action CANNOT be undone.")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						// The rows are read before the wipe so deleteTechAnywhereDatabase can use
						// them once the database is gone.
						ArrayList<ArrayList<String>> raqRows = AdvancedOptions.getRAQRows(Login.this);
						boolean stripFleet = true;
						
						AndroidFile lib = new AndroidFileImpl();
						try {
							// A failure to delete the external databases folder is only printed,
							// and the database deletion still proceeds.
							String folderPath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases";
							lib.deleteFolderWithFilesInside2(folderPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// After the wipe, the user, password and host fields are cleared so the
						// next login starts blank with focus on the user field.
						AdvancedOptions.deleteTechAnywhereDatabase(Login.this, raqRows, stripFleet);
						EditText username = (EditText) findViewById(R.id.edtUser);
						username.setText("");
						EditText password = (EditText) findViewById(R.id.edtPass);
						password.setText("");
						EditText host = (EditText) findViewById(R.id.edtHost);
						host.setText("");
						username.requestFocus();
						// Fleet services are stopped only on API levels above KITKAT_WATCH.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
							MainMenu.stopFleetServices(Login.this);
						}
					}
				})
				.setNegativeButton("NO", null)
				.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Prefills the user field from the first tech_id row and moves focus to the password; an empty
	 * id or an empty table leaves the field as is.
	 */
	private void getDefaultUser(SQLiteDatabase goatDB) {
		EditText edtUser = (EditText)findViewById(R.id.edtUser);
		String query = "SELECT tech_id FROM tech_info_list";
		Cursor c1 = goatDB.rawQuery(query, new String[] {});
		if (c1.moveToFirst()) {
			if(!c1.getString(0).equals("")) {
				edtUser.setText(c1.getString(0));
				((EditText)findViewById(R.id.edtPass)).requestFocus();
			}
		}
		c1.close();	
	}
	
	private void displayRecommendMessage() {
		new AlertDialog.Builder(Login.this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle("Warning")
		.setMessage("Your version of TechAnywhere has been replaced by a newer version.  Please update from the Google Play Store at your earliest convenience.")
		.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("market://details?id=com.lorrilia.techanywhere"));
		        startActivity(intent);
			}
		})
		.setNegativeButton("Not Now", null)
		.show();
	}
	
	/**
	 * Login runs authentication on a new thread while a progress dialog is shown; Cancel returns
	 * RESULT_CANCELED.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnLogin:
			final ProgressDialog dialog = ProgressDialog.show(Login.this, "Please Wait", "Attempting login...");
			
			Thread t = new Thread() {
				public void run() {
					try {
						// Both branches authenticate the same way; the first-login branch also
						// refuses an empty host, and its failure dialog can be dismissed by Back.
						EditText hostedit = (EditText) Login.this.findViewById(R.id.edtHost);
						// The host must be stored before getDBXchangePathForViewing is read. An empty path
						// means no host has been saved before, so this is a first login.
						TechAnywhereDroid.setHost(hostedit.getText().toString(), Login.this);
						
						//If this is the first time logging in, need the host to be set 
						boolean notFirstLogin = !TechAnywhereDroid.getDBXchangePathForViewing(Login.this).equals(""); 
						
						if(notFirstLogin) {
							EditText username = (EditText) Login.this.findViewById(R.id.edtUser);
							EditText password = (EditText) Login.this.findViewById(R.id.edtPass);
							LoginHelper helper = authenticateUser(username.getText().toString(), password.getText().toString());
							if (helper.getSuccessfulLogin()) {
								if(helper.getLoginType() == LoginHelper.LoginType.FULL) {
									successfulLogin();
								} else {
									successfulDbFleetLogin();
								}
							} else {
								Login.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(Login.this)
											.setTitle("Login Error")
											.setMessage(lastError)
											.setNeutralButton("OK", null)
											.setCancelable(false)
											.show();
									}
								});
							}
						} else {
							// On a first login, an empty host field means there is nowhere to
							// connect, so the host error is shown instead of trying to
							// authenticate.
							if (!hostedit.getText().toString().equals("")){
								EditText username = (EditText) Login.this.findViewById(R.id.edtUser);
								EditText password = (EditText) Login.this.findViewById(R.id.edtPass);
								LoginHelper helper = authenticateUser(username.getText().toString(), password.getText().toString());
								if (helper.getSuccessfulLogin()) {
									if(helper.getLoginType() == LoginHelper.LoginType.FULL) {
										successfulLogin();
									} else {
										successfulDbFleetLogin();
									}
								} else {
									Login.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(Login.this)
												.setTitle("Login Error")
												.setMessage(lastError)
												.setNeutralButton("OK", null)
												.show();
										}
									});
								}
							} else {
								Login.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(Login.this)
											.setTitle("Host Error")
											.setMessage("The hostname must be filled in for connecting to the server.")
											.setNeutralButton("OK", null)
											.show();
									}
								});
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
						Login.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(Login.this)
									.setTitle("Login Error")
									.setMessage("An error occurred while completing login.")
									.setNeutralButton("OK", null)
									.show();
							}
						});
					} finally {
						// Runs on every outcome, so the progress dialog closes after success,
						// failure or an exception.
						dialog.cancel();
					}
				}
			};
			
			t.start();
			break;
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	/**
	 * Runs on the login worker thread, which is why the payroll dialog below is posted with
	 * runOnUiThread.
	 */
	private void successfulLogin() {
		// A full login clears the non-full flag, so the next onCreate no longer locks the screen
		// for that reason.
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[] {DBFLEET_ONLY_PERSISTENT_KEY});
		
		// Records the current version as the last forced sync, so the threshold check in onCreate
		// passes next time.
		if(mustPerformSync) {
			if(noSyncKey) {
				TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] {"last_forced_sync_version", "4.4.064.013"});
			} else {
				TechAnywhereDroid.getDatabase(this).execSQL("UPDATE persistent_dictionary SET value = ? WHERE key = ?", new String[] {"4.4.064.013", "last_forced_sync_version"});
			}
		}
		
		int warningDays = 3;
		boolean warningsEnabled = true;

		// Defaults are three days and enabled; if reading the enable flag throws, the day count is
		// never read and stays at three.
		try {
			warningsEnabled = TechAnywhereDroid.configs.getBoolean("configEnablePayrollWarnings");
			warningDays = TechAnywhereDroid.configs.getInt("configPayrollWarningDays");
		} catch (JSONException e) {}

		String msg = "";
		
		if(warningsEnabled) {
			//Query for unsynced labor 
			boolean hasUnsyncedTimeEntry = false;
			// Labor counts as unsynced when any wo_labor_list row has Transmitted 'n' or any
			// message_queue row is in the 'time' queue.
			Cursor c1 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'n'", null);
			if (c1.moveToFirst() && c1.getInt(0) > 0) {
				hasUnsyncedTimeEntry = true;
			}
			
			Cursor c2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM message_queue WHERE QueueName = 'time'", null);
			if (c2.moveToFirst() && c2.getInt(0) > 0) {
				hasUnsyncedTimeEntry = true;
			}
			
			if (hasUnsyncedTimeEntry && !ignoreOutstandingLabor){					
				Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [End Date] FROM static_labor_date_list", null);
				String payrollMessage = "";
				if (cursor.moveToFirst()) {
					// Scans the stored period end dates and stops at the first one that ends today
					// or later and falls within warningDays of now.
					while (!cursor.isAfterLast()) {
						String sql_end_date = cursor.getString(0);
						String[] raw_date = sql_end_date.split("-");
						Calendar payrollEnd = Calendar.getInstance();
						// Dates are split as yyyy-MM-dd, with the month shifted to zero-based for
						// Calendar, and set to midnight of that day.
						payrollEnd.set(Integer.parseInt(raw_date[0]), Integer.parseInt(raw_date[1])-1, Integer.parseInt(raw_date[2]), 0, 0);
						java.util.Date payroll_date = payrollEnd.getTime();
						Calendar currentTime = Calendar.getInstance();
						// Because the end is midnight, a period ending today fails the before
						// test, so checkSameDate lets it through.
						if((currentTime.getTime().before(payroll_date) || checkSameDate(payrollEnd, currentTime))) {
							String endString;
							int curtime, warningNumDays;
							// Turns both dates into day counts and subtracts them; for example,
							// today at day 100 and an end at day 102 gives 2.
							curtime = currentTime.get(Calendar.DAY_OF_YEAR) + (currentTime.get(Calendar.YEAR) - currentTime.get(Calendar.YEAR)) * 365;
							warningNumDays = payrollEnd.get(Calendar.DAY_OF_YEAR) + (payrollEnd.get(Calendar.YEAR) - currentTime.get(Calendar.YEAR)) * 365;
							warningNumDays -= curtime;
							
							// Moves now forward by warningDays; with three days and an end two
							// days ahead, the shifted time passes the end, giving "will end in 2
							// days."
							currentTime.set(Calendar.DAY_OF_YEAR, currentTime.get(Calendar.DAY_OF_YEAR) + warningDays);
							if(currentTime.getTime().after(payroll_date)) {
								if (warningNumDays == 0) {
									endString = "ends today.";
								} else {
									endString = "will end in " + warningNumDays + " days.";
								}
								payrollMessage = "You have unsubmitted labor and the payroll period " + endString;
								break;
							}
						}
						cursor.moveToNext();
					}
				}
	
				cursor.close();
				if (!payrollMessage.equals("")){
					msg = payrollMessage;
				}
			}
			c1.close();
			c2.close();
		}
		// With no warning, the login finishes at once; otherwise the user chooses to send labor
		// now or to finish without sending.
		if (msg.equals("")) {
			setResult(1);
			finish();
		} else {
			final String finalMsg = msg;
			Login.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(Login.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Warning")
					.setMessage(finalMsg + " Would you like to submit your labor now?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							processLabor();
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						    setResult(1);
						    finish();
						}
					})
					.setCancelable(false)
					.show();				
				}
			});
		}
	}
	
	/**
	 * Deleting before inserting keeps a single row for the key, even when repeated non-full logins
	 * occur.
	 */
	private void successfulDbFleetLogin() {
		// Clear any previous entry for this key
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[] {DBFLEET_ONLY_PERSISTENT_KEY});
		// Add key allowing future login recognition
		TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] {DBFLEET_ONLY_PERSISTENT_KEY, "true"});
		setResult(DBFLEET_LOGIN_RESULT);
		finish();
	}
	
	/**
	 * Builds and sends the labor message on a worker thread, with the progress text updated on the
	 * UI thread between the two stages.
	 */
	private void processLabor() {
		final ProgressDialog dialog2 = ProgressDialog.show(this, "Please Wait", "Building message...", true);
		Thread t = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				
				MessageBuilder pushTime = new MessageBuilder();
				pushTime.build(3, Login.this);
								
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog2.setMessage("Sending message...");
					}
				});
				
				dbxchangeRequests dbxchange;
				int queueToProcess = 3;
				dbxchange = new dbxchangeRequests(Login.this);
					
				try {
					// Processes the message queues listed in the array; any exception leads to the
					// retry dialog below.
					dbxchange.processMessagesTables(new int[] {1, queueToProcess});
					
					String timeEntry = "";
					try {
						timeEntry = TechAnywhereDroid.configs.getString("configTimeEntryMessage");
					} catch(JSONException e) {
						e.printStackTrace();
					}
					
					// A non-blank configTimeEntryMessage must be acknowledged before finishing; a
					// blank or missing one finishes immediately.
					if(!timeEntry.trim().equals("")) {
						final String finalTimeEntryMessage = timeEntry;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(Login.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Please Acknowledge")
								.setMessage(finalTimeEntryMessage)
								.setNeutralButton("ACCEPT", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									    setResult(1);
									    finish();
									}
								})
								.setCancelable(false)
								.show();	
							}
						});
					} else {
						setResult(1);
						finish();
					}					
				} catch (Exception e) {
					// YES calls processLabor again, which builds a fresh message and starts a new
					// thread; NO finishes with result 1.
					e.printStackTrace();					
					Login.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(Login.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("An error occurred while attempting to send labor. Would you like to retry?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which){
									processLabor();
								}
							})
							.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								    setResult(1);
								    finish();
								}
							})
							.setCancelable(false)
							.show();
						}
					});
				}
				finally
				{
					// The progress dialog is closed on success and on failure alike.
					Login.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog2.cancel();
						}
					});
				}
			}
		};
		
		t.start();
	}

	/**
	 * Compares day of year and year only, so times on the same calendar day match.
	 */
	private boolean checkSameDate(Calendar end, Calendar today){
		return end.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && end.get(Calendar.YEAR) == today.get(Calendar.YEAR); 
	}
	
	private void checkHostSet()
	{
		// A saved host is copied into the host field; on an unlocked screen the host row is also
		// hidden, so a returning user sees only user and password.
		String inputHost = TechAnywhereDroid.getDBXchangePathForViewing(this);
		if (!inputHost.equals("")){
			((EditText)findViewById(R.id.edtHost)).setText(inputHost);
			if(!mustPerformSync && !dbFleetUserLastLoggedIn) {
				((TableRow) findViewById(R.id.TableRowURL)).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns an unsuccessful helper on any connection exception and sets lastError for each
	 * failure; on success it stores the id and password in the shared statics that onResume
	 * checks.
	 */
	private LoginHelper authenticateUser(String username, String password) {
		dbxchangeRequests dbxchange = new dbxchangeRequests(this);
		// Preset to a failed result.
		LoginHelper loginHelper = new LoginHelper(false, null);
		try {
			loginHelper = dbxchange.authenticateTech(username, password);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TA Errors", "Error in attemtping to authenticate user");
			// Any exception from authenticateTech is reported with this fixed text, not the
			// underlying message.
			lastError = "Could not connect to the given host";
			return new LoginHelper(false, null);
		}
		// A refused login carries the server's error text from lastErrorMessage.
		if (!loginHelper.getSuccessfulLogin()) {
			lastError = dbxchange.lastErrorMessage;
			return loginHelper;
		} else {
			TechAnywhereDroid.TechnicianId = username;
			TechAnywhereDroid.TechnicianPassword = password;
			
			return loginHelper;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored on a locked screen, matching the disabled Cancel button.
		if(!mustPerformSync && !dbFleetUserLastLoggedIn) {
			super.onBackPressed();
		}
	}
}
