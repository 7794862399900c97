/*
 * Shows one scheduled work order from the local wo_list table and lets the technician acknowledge
 * it, edit its WO comments and receipt email, dial its phone or fax, get directions, and open or
 * create its vision job. onCreate reads the order's id, scheduled date and time from the intent,
 * fills the views through getData, then starts requestLocation on a background thread; that
 * thread's result in gMapsURL and the locationRequestFinished flag decide when
 * acknowledgedWorkOrder may run. Acknowledging leads to finishChangingWorkOrderStatus, which
 * updates wo_list, inserts a status-change row and syncs on a worker thread. Edits first fetch
 * live site data through sendRequest (after Login when no password is held), cache it in the
 * static commentsString and emailString, then show a dialog made by the build methods. Vision job
 * creation runs on its own thread and reports through notifications whose retry action broadcasts
 * to CreateVisionJobReceiver.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;
import com.lorrilia.services.CreateVisionJobReceiver;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnClickListener, so GPSButton, btnEditWOComments, btnEditEmail and
 * btnWorkOrderHistory all route through the one onClick switch; other buttons get anonymous
 * listeners.
 */
public class Information extends BaseActivity implements OnClickListener{
	private GestureDetector gestureDetector;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Comments dialog builder. buildCommentEditDialog sets it and buildCommentsDialog turns it
	 * into alertDialog, so it must be set before buildCommentsDialog runs.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Email dialog builder. buildEmailEditDialog sets it and builEmailDialog turns it into
	 * alertDialog2.
	 */
	private AlertDialog.Builder emailBuilder;
	/**
	 * Stays null until the first comments dialog is created; onClick uses null to choose between
	 * building the dialog and showing the existing one again.
	 */
	private AlertDialog alertDialog;
	/**
	 * Same role as alertDialog, but for the email edit dialog.
	 */
	private AlertDialog alertDialog2;
	/**
	 * Remembers which edit was asked for (0 comments, 1 email) while Login runs, so
	 * onActivityResult can pass it to sendRequest on request code 1.
	 */
	private int which;
	/**
	 * Together with the scheduled date and time, this id picks the single wo_list row; some
	 * updates match only id and date.
	 */
	private String currentWOId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	private String siteName = "";
	/**
	 * Built once in getData as "street city, state zip" for the directions link; it grows with +=,
	 * so getData must run only once per instance.
	 */
	private String destAddress = "";
	/**
	 * Guard against a double tap on acknowledge or Save. It is reset by the dialogs' NO or error
	 * paths and each time an edit dialog is shown.
	 */
	private boolean hasClicked = false;
	private boolean unacknowledgedWorkOrder = false;
	/**
	 * Set on the UI thread when the location thread ends on any path; the acknowledge button waits
	 * for it before acknowledging.
	 */
	private boolean locationRequestFinished = false;
	private float mScale = 1;
	/**
	 * Records that acknowledge was pressed, so location callbacks that finish later go on to
	 * acknowledgedWorkOrder themselves.
	 */
	private boolean acknowledgeButtonClicked = false;
	
	/**
	 * Live site values from sendRequest. Null means not fetched yet. They are static, so onCreate
	 * clears them to force a new fetch for each opened order.
	 */
	private static String commentsString;
	private static String emailString;
	//testing only
	private static boolean testing;


	/**
	 * Dereferences getExtras directly, so the launching intent must carry the extras
	 * unacknowledged, wo_id, wo_date, wo_time and siteName. Clearing the static caches and dialog
	 * fields here stops values from a previous order from being reused.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentsString = null;
		emailString = null;
		alertDialog = null;
		alertDialog2 = null;

		// Phone and tablet layouts must both define every view id looked up below, or findViewById
		// returns null.
		if(TechAnywhereDroid.isPhone(this)) {
			setContentView(View.inflate(this, R.layout.info_4p, null));
		} else {
			setContentView(View.inflate(this, R.layout.info_4t, null));
		}
		Bundle extras = getIntent().getExtras();
		unacknowledgedWorkOrder = extras.getBoolean("unacknowledged");
		currentWOId = extras.getString("wo_id");
		currentWODateScheduled = extras.getString("wo_date");
		currentWOTimeScheduled = extras.getString("wo_time");
		siteName = extras.getString("siteName");

		setTitle("Work Order Information\nWO: " + currentWOId + " (" + siteName + ")");

		// Action bar handler: opens the order's existing vision job, or asks whether to create one
		// when no vision job id is stored for it.
		OnClickListener defaultListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String visionJobId = XOi.getVisionJobIdForWorkOrderId(Information.this, currentWOId);

				if (visionJobId == null) {
					new AlertDialog.Builder(Information.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(R.string.NoVisionJobCreateOneQuestion)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String woTechRn = "";
									// WOTechRN stays an empty string when no wo_list row matches.
									Cursor woTechRnCursor = TechAnywhereDroid.getDatabase(Information.this).rawQuery("SELECT WOTechRN FROM wo_list WHERE [Work Order Id] = ?", new String[] {currentWOId});

									if (woTechRnCursor.moveToFirst()) {
										woTechRn = woTechRnCursor.getString(0);
									}

									woTechRnCursor.close();

									// With no password held the server cannot be called now, so
									// the work order id and WOTechRN are handed to Sync to post a
									// notification that finishes the creation later.
									if (TechAnywhereDroid.TechnicianPassword == null){
										Bundle args = new Bundle();
										args.putString("workOrderId", currentWOId);
										args.putString("woTechRn", woTechRn);

										Sync.buildCreateVisionNotificationWhenNotLoggedIn(Information.this, args);
									} else {
									    // Posts the processing notification under a new id first,
									    // then passes that id with showProcessingNotification
									    // false so createVisionJob does not post it a second time;
									    // its success or error notification later replaces it.
									    int notificationId = buildCreatingVisionJobNotification(Information.this, -1);
										createVisionJob(Information.this, currentWOId, woTechRn, notificationId, false);
									}
								}
							})
							.setNegativeButton(R.string.NO, null)
							.setCancelable(false)
							.show();
				} else {
					XOi.openVisionJob(Information.this, visionJobId, currentWOId);
				}
			}
		};

		// Unacknowledged orders get an action bar without the vision job listener.
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, unacknowledgedWorkOrder ? new CustomBarParams(false, null) : new CustomBarParams(true, true, defaultListener));

		// getData also wires the edit buttons from config; the unacknowledged branch below runs
		// after it, so it hides those buttons whatever the config says.
		getData();
		
		boolean configHideOverheadHistory = false;
		
		// Until acknowledged, the order cannot be edited; the acknowledge button is shown instead.
		if(unacknowledgedWorkOrder) {
			findViewById(R.id.btnEditEmail).setVisibility(View.GONE);
			findViewById(R.id.btnEditWOComments).setVisibility(View.GONE);
			Button v = (Button) findViewById(R.id.btnAcknowledge);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set on every tap, even when hasClicked blocks a repeat, so a location
					// callback that finishes later still acknowledges.
					acknowledgeButtonClicked = true;
					if(!hasClicked){
						hasClicked = true;
					
						// If the location thread is still running, a progress dialog is shown and
						// a thread polls locationRequestFinished every 500 ms only to close it.
						// The acknowledgment itself comes from requestLocation's callbacks, which
						// check acknowledgeButtonClicked.
						if(!locationRequestFinished) {
							final ProgressDialog dialog = ProgressDialog.show(Information.this, "Please Wait", getString(R.string.DeterminingLocation));
							Thread thread = new Thread() {
								public void run() {
									try{
										while(!locationRequestFinished) {
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}	catch(Exception e) {
										e.printStackTrace();
									}finally{
										if(dialog != null){
											if(!isFinishing()) {
												dialog.cancel();
											}
										}
									}
								}
							};
							thread.start();
						} else {
							acknowledgedWorkOrder();
						}
					}
				}
			});
		} else {
			// For acknowledged orders, the XOi site history button appears only while deeplink
			// integration is on, and searches with the list [siteId, siteName].
			Button button = (Button) findViewById(R.id.btnXOiSiteHistory);
			if (XOi.isDeeplinkIntegrationOn()) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String siteId = TechAnywhereDroid.getSiteIdForWorkOrder(Information.this, currentWOId);
						ArrayList<String> otIdList = new ArrayList<String>();
						otIdList.add(siteId);
						otIdList.add(siteName);

						XOi.doSearch(Information.this, otIdList);
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		// hide site history button for overhead work orders
		try {
			// A missing key leaves the flag false, so site history stays visible.
			configHideOverheadHistory = TechAnywhereDroid.configs.getBoolean("configHideOverheadHistory");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The site history button is hidden only when the config asks for it and the order is an
		// overhead one.
		if (configHideOverheadHistory && TechAnywhereDroid.isWorkOrderOverhead(this, currentWOId)) {
			findViewById(R.id.btnSiteHistory).setVisibility(View.GONE);
		}

		// Starts the lookup without a progress dialog on every create, so by the time acknowledge
		// is tapped the location may already be known.
		requestLocation(false);
	}

	/**
	 * Looks up the current location on a new thread. A progress dialog appears only when
	 * showProgress is true, which is used for RETRY and for coming back from location settings.
	 * GpsService returns "" when no fix is found, "gpsnotenabled" when GPS is off, or otherwise a
	 * value that finishChangingWorkOrderStatus splits on a comma into latitude and longitude.
	 */
	private void requestLocation(final boolean showProgress) {

		final ProgressDialog dialog =  showProgress ? ProgressDialog.show(this, "Please Wait", getString(R.string.DeterminingLocation)) : null;
		Thread racer = new Thread(){
			public void run(){
		        try{
					boolean configRequireGPS = false;
					long configLastLocationTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
					long configTimeoutTime = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
					boolean configUseAnyLocationImmediately = true;
					boolean configAllowPassiveLocation = true;

					// The reads stop at the first missing key: if configLocationWaitTimeout is
					// absent, configRequireGPS and the keys after it keep their defaults.
					try {
						configLastLocationTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
						configTimeoutTime = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
						configRequireGPS = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
						configUseAnyLocationImmediately = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
						configAllowPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
		        	String location = GpsService.getCurrentLocation(Information.this, configLastLocationTime, configRequireGPS, configUseAnyLocationImmediately, configAllowPassiveLocation, configTimeoutTime);
					// The result is kept in gMapsURL, where finishChangingWorkOrderStatus reads it
					// when it writes the status record.
					gMapsURL = location;

		        	// No fix: only unacknowledged orders warn. RETRY runs again with progress; OK
		        	// acknowledges, without a location, only if acknowledge was already tapped.
		        	// The finally block still marks the request finished, so a later tap
		        	// acknowledges without a location.
		        	if(gMapsURL.equals("")){
		        		// no location could be determined
						if (unacknowledgedWorkOrder) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (!isFinishing()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(Information.this);
										builder.setIconAttribute(android.R.attr.alertDialogIcon);
										builder.setTitle("Warning");
										builder.setMessage("Current location could not be determined.  If you acknowledge this work order, your status message will NOT contain the location.");
										builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												requestLocation(true);
											}
										});
										builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												if (acknowledgeButtonClicked) {
													acknowledgedWorkOrder();
												}
											}
										});
										builder.setCancelable(false);
										builder.show();
									}
								}
							});
						}
		        	}else if (gMapsURL.equals("gpsnotenabled")){
		        		// Cleared so the status record gets blank latitude and longitude; the
		        		// prompt lets the user open settings first.
		        		gMapsURL = "";

						if (unacknowledgedWorkOrder) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showGPSDisabledMessage();
								}
							});
						}
					}else {
						// A usable location: mark finished and continue a pending acknowledgment.
						// The finally block sets the flag again, which does no harm.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								locationRequestFinished = true;
								if (acknowledgeButtonClicked) {
									acknowledgedWorkOrder();
								}
							}
						});
					}
		        }catch(Exception e) {
		        	e.printStackTrace();
		        	// Any failure in the lookup shows an error and clears hasClicked, so
		        	// acknowledge can be tapped again.
		        	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(Information.this);
							builder.setIconAttribute(android.R.attr.alertDialogIcon);
							builder.setTitle("Error");
							builder.setMessage("An error occurred while attempting to find GPS coordinates.");
							builder.setNegativeButton("NO", null);
							hasClicked = false;
							builder.show();
		        	}
		        });
		        }finally{
					// Runs on every path, so the polling thread in onCreate always ends and any
					// progress dialog is closed.
					runOnUiThread(new Runnable() {
						public void run() {
							locationRequestFinished = true;
							if(dialog != null){
								if(!isFinishing()) {
									dialog.cancel();
								}
							}
						}
					});
		        }
		    }
		};
		racer.start();
	}

	/**
	 * TechnicianId and configs are static fields on TechAnywhereDroid; saving them lets
	 * onRestoreInstanceState rebuild them when the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putString("TechId", TechAnywhereDroid.TechnicianId);
		icicle.putString("configs", TechAnywhereDroid.configs.toString());
	}

	/**
	 * Restores the tech id and rebuilds configs from the JSON string saved in onSaveInstanceState.
	 */
	public void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		TechAnywhereDroid.TechnicianId = icicle.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(icicle.getString("configs"));
	}
		
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	/**
	 * Home returns homeResult to the caller and finishes; onActivityResult does the same when a
	 * child activity returns homeResult, so the result passes up the stack.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fills the screen from one wo_list row matched by id, scheduled date and time, left-joined to
	 * static_job_list so a missing job still gives JobName ''. Cursor columns 0 to 32 are read by
	 * position, so the SELECT order and the getString indexes must change together. It then loads
	 * the job id, applies the hidden-field config and wires the edit, site history and work order
	 * history buttons.
	 */
	private void getData() {
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		String[] args = new String[] {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		Cursor cursor = db.rawQuery("SELECT [Site Name],Street,City,State,Zip,Contact, Phone,Fax,[Date Scheduled],[Time Scheduled], [Est Hours], [Work Code], PONumber, ClientNTE, [Work Requested], DispatchNote, WOComments, BillingComments, Directions, ReceiptEmailTo, AccountManager, SalesRep, Dispatcher, SubNTE, ARTerms, DispatcherComments, DefaultTech, SiteId, DateCreated, StoreNumber, IVRInstructions,[Customer Name]," +
															" CASE WHEN JobName IS NULL THEN '' ELSE JobName END" +
															" FROM wo_list LEFT JOIN static_job_list ON wo_list.JobRn = static_job_list.JobRn" +
															" WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", args);
		
		// Indexed by the numbers in configHideWOInformation, not by cursor column: 15 is
		// woComments and 18 is email, which match the special cases below.
		final int[] viewIds = {R.id.name, R.id.street, R.id.city, R.id.state, R.id.zip, R.id.contact, R.id.phone, R.id.date, R.id.time, R.id.estHours,
		R.id.work_code, R.id.poNumber, R.id.clientNTE, R.id.work_requested, R.id.dispatchNote, R.id.woComments, R.id.billComments, R.id.directions,
		R.id.email, R.id.fax, R.id.accountManager, R.id.salesRep, R.id.dispatcher, R.id.job_id, R.id.subNTE, R.id.ar_terms, R.id.dispatcherComments,
		R.id.defaultTech, R.id.site_id, R.id.dateOpened, R.id.store_number, R.id.ivrInstructions, R.id.job_name, R.id.client_name};
		
		// Parallel to viewIds, giving each field's label. The first five entries share
		// customer_label, so hiding any of name, street, city, state or zip hides the whole
		// customer label.
		final int[] displayViewIds = {R.id.customer_label, R.id.customer_label, R.id.customer_label, R.id.customer_label, R.id.customer_label,
				R.id.contact_label, R.id.phone_label, R.id.dateScheduled_label, R.id.timeScheduled_label, R.id.estHours_label, R.id.workCode_label, R.id.po_label,
				R.id.clientNTE_label, R.id.workRequested_label, R.id.dispatchNote_label, R.id.woComments_label, R.id.billingComments_id, R.id.directions_label,
				R.id.email_label, R.id.fax_label, R.id.accountManager_label, R.id.salesRep_label, R.id.dispatcher_label, R.id.job_id_label,
				R.id.subNTE_label, R.id.ar_terms_label, R.id.dispatcherComments_label,
				R.id.defaultTech_label, R.id.site_id_label, R.id.dateOpened_label, R.id.store_number_label, R.id.ivrInstructions_label, R.id.job_name_label, R.id.client_name_label};
		
		// With no matching row, the fields keep their layout text and GPSButton gets no listener.
		if(cursor.moveToFirst()) {
			
			
			((TextView)findViewById(R.id.name)).setText(cursor.getString(0));
			((TextView)findViewById(R.id.street)).setText(cursor.getString(1));
			// The address is built alongside the views; a street S, city C, state ST and zip Z
			// give "S C, ST Z".
			destAddress += cursor.getString(1) + " ";
			((TextView)findViewById(R.id.city)).setText(cursor.getString(2));
			destAddress += cursor.getString(2) + ", ";
			((TextView)findViewById(R.id.state)).setText(", " + cursor.getString(3));
			destAddress += cursor.getString(3) + " ";
			((TextView)findViewById(R.id.zip)).setText(" " + cursor.getString(4));
			destAddress += cursor.getString(4);
			((TextView)findViewById(R.id.contact)).setText(cursor.getString(5));
			TextView tv = (TextView)findViewById(R.id.phone);
			// The number is wrapped in an anchor only so it looks like a link; the tap itself is
			// handled by the listener, which opens the dialer with a tel: URI.
			tv.setText(Html.fromHtml("<a href>" + cursor.getString(6) + "</a>"));
			final String phoneNumber = cursor.getString(6);
			tv.setOnClickListener(new OnClickListener(){
				public void onClick(View view) {
					if (TechAnywhereDroid.isIntentAvailable(Information.this, Intent.ACTION_DIAL)) {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
					} else {
						Toast.makeText(Information.this, "No Dialer Application Found", Toast.LENGTH_SHORT).show();
					}
				}
			});
			tv = (TextView)findViewById(R.id.fax);
			tv.setText(Html.fromHtml("<a href>" + cursor.getString(7) + "</a>"));
			final String faxNumber = cursor.getString(7);
			tv.setOnClickListener(new OnClickListener(){
				public void onClick(View view) {
					if (TechAnywhereDroid.isIntentAvailable(Information.this, Intent.ACTION_DIAL)) {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + faxNumber)));
					} else {
						Toast.makeText(Information.this, "No Dialer Application Found", Toast.LENGTH_SHORT).show();
					}
				}
			});
			((TextView)findViewById(R.id.date)).setText(cursor.getString(8));
			((TextView)findViewById(R.id.time)).setText(cursor.getString(9));
			((TextView)findViewById(R.id.estHours)).setText(cursor.getString(10));
			((TextView)findViewById(R.id.work_code)).setText(cursor.getString(11));
			((TextView)findViewById(R.id.poNumber)).setText(cursor.getString(12));
			tv = (TextView)findViewById(R.id.clientNTE);
			// A not-to-exceed of 0 shows "-"; any other value shows the raw column text after "$",
			// so 150 shows "$150".
			if (cursor.getDouble(13) == 0) {
				tv.setText("-");
			}
			else {
				tv.setText("$" + cursor.getString(13));
			}
			tv = (TextView)findViewById(R.id.work_requested);
			// The work requested text is held here and shown only at the end of the equipment
			// block below.
			SpannableStringBuilder ssb = new SpannableStringBuilder(cursor.getString(14));
			
			// config to see if equip est hrs are shown
			boolean configShowEquipEstHrs = true;
			
			try {
				// A missing key leaves equipment estimated hours shown.
				configShowEquipEstHrs = TechAnywhereDroid.configs.getBoolean("configShowEquipEstHrs");
			} catch (JSONException e) {
			}
			
			// start, we'll see if we need to handle equipment
			try {
				// getBoolean throws when configShowEquipWorkRequested is missing, and the catch
				// then skips the whole equipment section.
				if(TechAnywhereDroid.configs.getBoolean("configShowEquipWorkRequested")) {
					LinearLayout equipWRLayout = (LinearLayout)findViewById(R.id.workRequestedEquipmentLayout);
					// Only equipment rows marked Specified = 'y' for this order are listed.
					Cursor equipCursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id], [Equipment Name], Model, [Serial Number], WorkRequested, EstHours FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y'", new String[]{currentWOId});
					
					if(equipCursor.moveToFirst()) {
						while(!equipCursor.isAfterLast()) {
							String equipLabel = equipCursor.getString(0) + " - " + equipCursor.getString(1);
							SpannableStringBuilder equipWR = new SpannableStringBuilder("");
						    
						    // Blank work requested shows an italic placeholder; the <i> tags turn
						    // into italics when Html.fromHtml parses the text below.
						    if(equipCursor.getString(4).trim().equals("")) {
								equipWR.append("<i>" + "No specified work requested for equipment." + "</i>");
							} else {
								equipWR.append(new SpannableStringBuilder(equipCursor.getString(4).replace("\r", "\n")));
							}
						    
						    LinearLayout thisEquipmentWorkRequestedView = (LinearLayout)  LinearLayout.inflate(this, R.layout.info_equipment_work_requested, null);
						    TextView eqiupTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.equipmentLabel);
						    TextView equipModelTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.equipmentModel);
						    TextView equipSNTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.equipmentSerialNumber);
						    TextView equipWRTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.equipmentWorkRequested);
						    TextView estHoursLabelTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.estHours_label);
						    TextView estHoursTV = (TextView)thisEquipmentWorkRequestedView.findViewById(R.id.estHours);
						    
						    eqiupTV.setText(equipLabel);
						    
						    // estimated hours
						    if (configShowEquipEstHrs) {
						    	// Blank hours show "0.00" rather than an empty field.
						    	if (!equipCursor.getString(5).trim().equals("")) {
							    	estHoursTV.setText(equipCursor.getString(5));
							    } else {
							    	estHoursTV.setText("0.00");
							    }
						    } else {
						    	estHoursTV.setVisibility(View.GONE);
								estHoursLabelTV.setVisibility(View.GONE);
						    }

						    // Blank model and serial number hide their views instead of leaving
						    // empty rows.
						    if(equipCursor.getString(2).trim().equals("")) {
								equipModelTV.setVisibility(View.GONE);
							} else {
								equipModelTV.setText(equipCursor.getString(2));
							}
						    
						    if(equipCursor.getString(3).trim().equals("")) {
								equipSNTV.setVisibility(View.GONE);
							} else {
								equipSNTV.setText(equipCursor.getString(3));
							}
						    

	                		equipWRTV.setMovementMethod(LinkMovementMethod.getInstance());
	                		// Raw line breaks would be folded into spaces by HTML parsing, so each
	                		// \r and \n becomes <br>; "a\r\nb" gives "a<br><br>b", which is two
	                		// breaks.
	                		equipWRTV.setText(Html.fromHtml(equipWR.toString().replace("\r", "<br>").replace("\n","<br>")));

	                		// Each equipment row inflates its own view and is added to the layout
	                		// in cursor order.
	                		equipWRLayout.addView(thisEquipmentWorkRequestedView);
	                		equipCursor.moveToNext();
						}
					}
					equipCursor.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// LinkMovementMethod makes any links in the parsed HTML clickable.
			tv.setText(Html.fromHtml(ssb.toString().replace("\r", "<br>").replace("\n","<br>")));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv = (TextView)findViewById(R.id.dispatchNote);
            tv.setText(Html.fromHtml(cursor.getString(15).replace("\r", "<br>").replace("\n", "<br>")));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv = (TextView)findViewById(R.id.woComments);
            tv.setText(Html.fromHtml(cursor.getString(16).replace("\r", "<br>").replace("\n", "<br>")));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv = (TextView)findViewById(R.id.billComments);
            // \r is first turned into \n, so here too "\r\n" ends up as two <br> tags.
            tv.setText(Html.fromHtml(cursor.getString(17).replaceAll("\\r", "\n").replace("\n", "<br>")));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv = (TextView)findViewById(R.id.directions);
            tv.setText(Html.fromHtml(cursor.getString(18).replace("\r", "<br>").replace("\n", "<br>")));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView)findViewById(R.id.email)).setText(cursor.getString(19));
            ((TextView)findViewById(R.id.accountManager)).setText(cursor.getString(20));
			((TextView)findViewById(R.id.salesRep)).setText(cursor.getString(21));
			((TextView)findViewById(R.id.dispatcher)).setText(cursor.getString(22));
			// The sub not-to-exceed follows the same rule as the client one: 0 shows "-", anything
			// else shows "$" plus the text.
			tv = (TextView)findViewById(R.id.subNTE);
			if (cursor.getDouble(23) == 0) {
				tv.setText("-");
			}
			else {
				tv.setText("$" + cursor.getString(23));
			}
			((TextView)findViewById(R.id.ar_terms)).setText(cursor.getString(24));
			String dispatcherComments = cursor.getString(25);
			tv = (TextView)findViewById(R.id.dispatcherComments);
			tv.setText(Html.fromHtml(dispatcherComments.toString().replace("\r", "<br>").replace("\n","<br>")));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			((TextView)findViewById(R.id.defaultTech)).setText(cursor.getString(26));
			((TextView)findViewById(R.id.site_id)).setText(cursor.getString(27));
			((TextView)findViewById(R.id.dateOpened)).setText(cursor.getString(28));
			((TextView)findViewById(R.id.store_number)).setText(cursor.getString(29));
			tv = (TextView)findViewById(R.id.ivrInstructions);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(Html.fromHtml(cursor.getString(30).replace("\r", "<br>").replace("\n", "<br>")));
			((TextView)findViewById(R.id.client_name)).setText(cursor.getString(31));
		    ((TextView)findViewById(R.id.job_name)).setText(cursor.getString(32));
			
			// Directions are only wired when a row was found, since destAddress is empty
			// otherwise.
			findViewById(R.id.GPSButton).setOnClickListener(this);
		}
		
		//get JobId
		TextView tv = (TextView)findViewById(R.id.job_id);
		// Cleared first so the field stays empty when the inner join below finds no job.
		tv.setText("");
		cursor.close();
		// An inner join, unlike the left join above, so an order with no static_job_list row
		// returns nothing here.
		cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT JobId FROM wo_list as w, static_job_list as s WHERE s.JobRn = w.JobRn AND [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",new String[] {currentWOId,currentWODateScheduled,currentWOTimeScheduled});
		if(cursor.moveToFirst()) {
			tv.setText(cursor.getString(0));
		}
		
		cursor.close();
		

		//hide columns
		String fieldsToBeHidden = "";
		
		try {
			// A comma list of viewIds indexes; "15, 18" hides WO comments and email, their labels
			// and both edit buttons.
			fieldsToBeHidden = TechAnywhereDroid.configs.getString("configHideWOInformation");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A missing key leaves the list empty, so nothing is hidden.
		if(!fieldsToBeHidden.equals("")) {
			try {
				String[] values = fieldsToBeHidden.split(",");
				for(int i=0; i<values.length; i++) {
					// A non-numeric entry or one past the array ends the loop in the catch, so the
					// entries after it are not hidden.
					int fieldIndex = Integer.parseInt(values[i].trim());
					((TextView)findViewById(viewIds[fieldIndex])).setVisibility(View.GONE);
					((TextView)findViewById(displayViewIds[fieldIndex])).setVisibility(View.GONE);
					// Hiding comments or email also hides their edit button, so a hidden field
					// cannot be edited.
					if(fieldIndex == 15) {
						findViewById(R.id.btnEditWOComments).setVisibility(View.GONE);
					} else if (fieldIndex == 18) {
						findViewById(R.id.btnEditEmail).setVisibility(View.GONE);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				Log.d("TA: Errors", "Error occurred while trying to hide columns");
			}
		}

		boolean configEnableEditWOComments = false;
		try {
			configEnableEditWOComments = TechAnywhereDroid.configs.getBoolean("configEnableEditWOComments");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ImageView editCommentsButton = (ImageView) findViewById(R.id.btnEditWOComments);
		// Comments editing is offered only when the config enables it; onCreate still hides the
		// button afterwards for unacknowledged orders.
		if(configEnableEditWOComments) {
			editCommentsButton.setOnClickListener(this);
		} else {
			editCommentsButton.setVisibility(View.GONE);
		}
		
		//check if Email is allowed to be changed
		boolean configAllowEmailEdit = false;

		try {
			configAllowEmailEdit = TechAnywhereDroid.configs.getBoolean("configAllowEmailEdit");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Email editing follows the same config-driven rule as comments.
		if(configAllowEmailEdit) {
			((ImageView) findViewById(R.id.btnEditEmail)).setOnClickListener(this);
		} else {
			findViewById(R.id.btnEditEmail).setVisibility(View.GONE);
		}
		
		Button sitehistoryButton = (Button) findViewById(R.id.btnSiteHistory);
		sitehistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                TechAnywhereDroid.startSiteHistoryListActivity(Information.this, currentWOId);
			}
		});
		Button workOrderHistoryButton = (Button) findViewById(R.id.btnWorkOrderHistory);
		workOrderHistoryButton.setOnClickListener(this);
	}


	/**
	 * Handles the four buttons wired to this activity in getData.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.GPSButton:
			String uri;
			try {
				// A web maps URL with an empty start address and the URL-encoded destination,
				// opened with ACTION_VIEW so any app that handles it can show directions from the
				// current position.
				uri = "http://maps.google.com/maps?saddr=&daddr=" + URLEncoder.encode(destAddress,"UTF-8");
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (UnsupportedEncodingException e) {
				AlertDialog.Builder descBuilder = new AlertDialog.Builder(this);
				descBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
				descBuilder.setTitle("Error");
				descBuilder.setMessage("An error occurred while attempting to parse address. Please try again, or, if the problem persists, then please contact technical support.");
				descBuilder.setNeutralButton("OK", null);
				descBuilder.show();
			}
			break;
		case R.id.btnEditWOComments:
			// Once live values are cached, the dialog is built the first time and shown again on
			// later taps; the reused dialog keeps its last text rather than reloading
			// commentsString.
			if(commentsString != null) {
				if(alertDialog == null) {
					buildCommentEditDialog();
					buildCommentsDialog();
				} else {
					runOnUiThread(new Runnable(){
						public void run() {
							hasClicked = false;
							alertDialog.show();
						}
					});
				}
			} else {
				// With no password held, Login runs first with request code 1 and which = 0;
				// onActivityResult then continues with sendRequest(0).
				if(TechAnywhereDroid.TechnicianPassword == null){
					this.which = 0;
					startActivityForResult(new Intent(Information.this, Login.class), 1);
				}else{
					sendRequest(0);
				}
			}
			break;
		case R.id.btnEditEmail:
			// Same flow as comments, with alertDialog2 and which = 1.
			if(emailString != null) {
				if(alertDialog2 == null) {
					buildEmailEditDialog();
					builEmailDialog();
				} else {
					runOnUiThread(new Runnable(){
						public void run() {
							hasClicked = false;
							alertDialog2.show();
						}
					});
				}
			}else{
				if(TechAnywhereDroid.TechnicianPassword == null){
					this.which = 1;
					startActivityForResult(new Intent(Information.this, Login.class), 1);
				}else{
					sendRequest(1);
				}
			}
			break;
		case R.id.btnWorkOrderHistory:
			// Shows the order's status history dialog.
			TechAnywhereDroid.buildStatusLogDialog(this, currentWOId);
			break;
		}
	}

	/**
	 * YES opens location settings with request code 2, and onActivityResult retries the lookup
	 * with a progress dialog; NO goes on to acknowledge without a location if acknowledge was
	 * tapped.
	 */
	private void showGPSDisabledMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle("Warning");
		builder.setMessage("GPS is disabled.  If you acknowledge this work order, your status message will NOT contain the location.  Would you like to enable it in your settings now?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(callGPSSettingIntent, 2);
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	if (acknowledgeButtonClicked) {
					acknowledgedWorkOrder();
				}
		    }
		});
		builder.setCancelable(false);
		AlertDialog ad = builder.create();
		ad.show();
	}


	/**
	 * Reads the row's current Status and WOTechRn (both empty when no row matches) and always
	 * moves the order to "waiting service", asking first only when configConfirmStatusChanges is
	 * true.
	 */
	private void acknowledgedWorkOrder() {
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
		String oldStatus = "";
		String woTechRn = "";
		String[] statusWhereArgs = new String[] {currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		Cursor cursor = db.rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", statusWhereArgs);
		if(cursor.moveToFirst() == true) {
			oldStatus = cursor.getString(0);
			woTechRn = cursor.getString(1);
		}
		cursor.close();
		
		boolean configConfirmStatusChanges = false;
		
		try {
			configConfirmStatusChanges = TechAnywhereDroid.configs.getBoolean("configConfirmStatusChanges");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(configConfirmStatusChanges) {
			confirmStatusChanges(oldStatus, "waiting service", woTechRn);
		} else {
			finishChangingWorkOrderStatus(oldStatus, "waiting service", woTechRn);
		}
		
	}
	
	
	/**
	 * YES applies the change; NO only clears hasClicked so acknowledge can be tapped again. The
	 * dialog cannot be dismissed without choosing one of them.
	 */
	private void confirmStatusChanges(final String oldStatus, final String newStatus, final String woTechRn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle("Status Change");
		builder.setMessage("Change status change from " + oldStatus + " to " + newStatus + "?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishChangingWorkOrderStatus(oldStatus, newStatus, woTechRn);
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	hasClicked = false;
		    }
		});
		builder.setCancelable(false);
		AlertDialog ad = builder.create();
		ad.show();
	}


	/**
	 * Applies the status change locally and queues it for sync. The status-change record stores
	 * the local date and time, the time zone offsets in hours, the zone id, and the coordinates
	 * from gMapsURL. Sync and the TargetIntegration visit run on a worker thread, while a vision
	 * job is requested only when deeplink is on and a password is held.
	 */
	public void finishChangingWorkOrderStatus(String oldStatus, String newStatus, final String woTechRn) {
		final Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String date = format.format(cal.getTime());
		
		// The time keeps two digits of the milliseconds after a colon, so the stored
		// DateTimeChanged has the form "yyyy-MM-dd HH:mm:ss:SS".
		format = new SimpleDateFormat("HH:mm:ss:SS", Locale.getDefault());
		String time = format.format(cal.getTime());

		// time zone and DST offsets in hours
		String timeZoneOffset = new BigDecimal((cal.get(Calendar.ZONE_OFFSET)/1000)/60.00/60.00).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		// Both offsets are milliseconds turned into whole seconds with integer division, then into
		// hours rounded half up to two places: -18000000 gives "-5.00", 19800000 gives "5.50", and
		// a DST offset of 3600000 gives "1.00".
		String dstOffset = new BigDecimal((cal.get(Calendar.DST_OFFSET)/1000)/60.00/60.00).setScale(2, BigDecimal.ROUND_HALF_UP).toString(); 
		String timeZoneName = cal.getTimeZone().getID();
		
		// Pending is cleared for every time slot of this id and date, but only when the old status
		// was unacknowledged.
		if(oldStatus.equals("unacknowledged")) {
			String[] acknowledgedArgs = new String[] {currentWOId, currentWODateScheduled};
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_list SET Pending = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", acknowledgedArgs);
		}
		
		String[] statusWhereArgs = new String[] {newStatus, currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		// The new status touches only the exact scheduled slot.
		TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", statusWhereArgs);
		
		String[] transmittedArgs = new String[] {currentWOId, currentWODateScheduled};
		// Transmitted 'n' on all slots of this id and date marks them for the next sync.
		TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", transmittedArgs);
		
		String latitudeStr = "";
		String longitudeStr = "";
		
		// "lat,lon" is split on the comma; an empty gMapsURL leaves both coordinates blank.
		if(!gMapsURL.equals("")) {
			String[] latLon = gMapsURL.split(",");
			latitudeStr = latLon[0];
			longitudeStr = latLon[1];
		}
		
		// Seventeen values for eighteen columns, because RN comes from the subquery; the order is
		// Transmitted 'n', TechOverriden 'n', Description '', AutoLabor 'n/a', AutoLaborSent 'y'.
		String[] vals = {currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled,
				oldStatus, newStatus, "n", (date + " " + time), woTechRn, latitudeStr, longitudeStr, "n",
				timeZoneOffset, dstOffset, timeZoneName, "", "n/a", "y"};
		
		// RN is one more than the largest RN read as an integer, or 1 when the table is empty;
		// with rows up to RN 41, the new row gets 42.
		String statusChangeQuery = "INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], " +
		"[Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, " +
		"Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, " +
		"AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?," +
		"CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list";
		
		TechAnywhereDroid.getDatabase(this).execSQL(statusChangeQuery, vals);
		
		//send message in sync
		new Thread() {
			// Runs off the UI thread so the quick sync and the TargetIntegration call do not block
			// the screen; the work order id and WOTechRn travel to Sync in args.
			public void run()
			{
				Bundle args = new Bundle();
				args.putString("workOrderId", currentWOId);
				args.putString("woTechRn", woTechRn);
				MessageBuilder msgBuilder = new MessageBuilder();
				Sync.quickSync(Information.this, new int[] {0}, 1, null, args);

				boolean configEnableTargetIntegration = false;
				boolean configEnableTargetIntegrationLive = false;

				try {
					// If configEnableTargetIntegration is missing, the live flag is not read
					// either, and both stay false.
					configEnableTargetIntegration = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegration");
					configEnableTargetIntegrationLive = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegrationLive");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A TargetIntegration visit is created only when that integration is enabled and
				// this order qualifies; it is sent in live mode only when the live flag is set.
				if (configEnableTargetIntegration && TargetIntegration.isTargetWorkOrder(Information.this, currentWOId)) {
					try {
						String companyId = TechAnywhereDroid.configs.getString("configTargetCompanyId");
						String companyName = TechAnywhereDroid.configs.getString("configTargetCompanyName");
						TargetIntegration.createVisit(Information.this, currentWOId, currentWODateScheduled, currentWOTimeScheduled, companyName, companyId, configEnableTargetIntegrationLive);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
		// notificationId -1 means no processing or success notification is shown here; the user
		// sees a notification only if the creation fails.
		if (XOi.isDeeplinkIntegrationOn() && TechAnywhereDroid.TechnicianPassword != null) {
			createVisionJob(Information.this, currentWOId, woTechRn, -1, true);
		}
	}
	
	/**
	 * Asks the server to create a vision job for woTechRn on a new thread. A "call" array starting
	 * with "error" reports with[0]; otherwise result.result true stores visionJobId for the work
	 * order, and false reports result.data. Any exception posts a notification with a RETRY
	 * action. When notificationId is -1, success is silent and each failure gets a fresh id.
	 */
	public static void createVisionJob(final Context context, final String workOrderId, final String woTechRn, final int notificationId, final boolean showProcessingNotification) {
		final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The processing notification is posted here only when a real id is given and the caller
		// asks for it; the onCreate path already posted it and passes false.
		if (notificationId != -1 && showProcessingNotification) {
			buildCreatingVisionJobNotification(context, notificationId);
		}
		
		new Thread() {
			public void run() {
				try {
					//testing only
					if(testing) {
						testing = false;
						throw new Exception("testing");
						
					}
					
					String dbXchangePath = TechAnywhereDroid.getDBXchangePath(context);
					JSONObject call = new JSONObject();
					call.put("workOrderTechRN", woTechRn);
					
					String response = dbxchangeRequests.sendSpecialCallRequest(context, dbXchangePath, "create_vision_job", call);

					JSONObject masterResponse = new JSONObject(response);
					// The class check tells the array form of "call", used for errors, from any
					// other form before reading its first element.
					if(masterResponse.get("call").getClass() == JSONArray.class && masterResponse.getJSONArray("call").getString(0).equals("error"))
					{
						buildVisionServerErrorNotification(context,
								masterResponse.getJSONArray("with").getString(0), notificationId);
						return;
					}
					
					JSONObject responseObj = masterResponse.getJSONObject("result");
					
					if(responseObj.getBoolean("result")) {
						String visionJobId = responseObj.getString("visionJobId");

						SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
						// Records which vision job belongs to this work order in vision_job_list.
						db.execSQL("INSERT INTO vision_job_list ([Work Order Id], VisionJobId) VALUES (?, ?)",
								new String[] {workOrderId, visionJobId});
						
						// The success notification uses the caller's id, so it replaces that id's
						// processing notification.
						if (notificationId != -1) {
							// getColor with a theme exists from API 23; this picks it only above
							// M, and API 23 and lower use the single-argument form.
							int color = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? context.getResources().getColor(R.color.LORRILIA_BLUE, context.getTheme()) : context.getResources().getColor(R.color.LORRILIA_BLUE);
							NotificationCompat.Builder mBuilder =
							        new NotificationCompat.Builder(context, "techanywhere_default_channel")
							        .setSmallIcon(R.drawable.tech_notification)
							        .setColor(color)
							    	.setContentTitle(context.getString(R.string.CreateVisionNotificationSuccessTitle))
							    	.setStyle(new NotificationCompat.BigTextStyle()
							                .bigText(context.getString(R.string.CreateVisionNotificationSuccessMessage)));
							mNotifyMgr.notify(notificationId, mBuilder.build());
						}
					} else {
						buildVisionServerErrorNotification(context, responseObj.getString("data"), notificationId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					// Reusing the caller's id lets the retry notification replace the processing
					// one. The notification id is used as the request code, so each retry
					// notification keeps its own PendingIntent and extras.
					int retryNotificationId = notificationId == -1 ? TechAnywhereDroid.getNextNotificationId() : notificationId;
					// The retry intent carries the same work order, WOTechRn and id, so the
					// receiver's attempt can reuse and replace this notification.
					Intent retry = buildCreateVisionJobIntent(context, workOrderId, woTechRn, retryNotificationId);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, retryNotificationId, retry, PendingIntent.FLAG_UPDATE_CURRENT);

					int color = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? context.getResources().getColor(R.color.LORRILIA_BLUE, context.getTheme()) : context.getResources().getColor(R.color.LORRILIA_BLUE);
				    NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(context, "techanywhere_default_channel")
					        .setSmallIcon(R.drawable.tech_notification)
					        .setColor(color)
					    	.setContentTitle(context.getString(R.string.CreateVisionNotificationErrorTitle))
					    	.setStyle(new NotificationCompat.BigTextStyle()
					                .bigText(context.getString(R.string.CreateVisionNotificationErrorForRetry)))
					        .addAction(-1, context.getString(R.string.RETRY), pendingIntent);
					mNotifyMgr.notify(retryNotificationId, mBuilder.build());
				}
			}
		}.start();
	}

	/**
	 * Formats the server's message into the error text. Passing -1 allocates a new id; any other
	 * id replaces that notification, such as a processing one.
	 */
	private static void buildVisionServerErrorNotification(Context context, String message, int notificationId_){
		int color = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? context.getResources().getColor(R.color.LORRILIA_BLUE, context.getTheme()) : context.getResources().getColor(R.color.LORRILIA_BLUE);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "techanywhere_default_channel")
						.setSmallIcon(R.drawable.tech_notification)
						.setColor(color)
						.setContentTitle(context.getString(R.string.CreateVisionNotificationErrorTitle))
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(context.getString(R.string.CreateVisionNotificationErrorWithMessage, message)));
		NotificationManager mNotifyMgr =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationId = notificationId_ == -1 ? TechAnywhereDroid.getNextNotificationId() : notificationId_;
		mNotifyMgr.notify(notificationId, mBuilder.build());
	}
	
	/**
	 * An explicit broadcast intent to CreateVisionJobReceiver that carries the three values
	 * createVisionJob needs for another attempt.
	 */
	public static Intent buildCreateVisionJobIntent(Context context, String workOrderId, String woTechRn, int notificationId) {
		Intent intent = new Intent(context, CreateVisionJobReceiver.class);
		intent.putExtra("workOrderId", workOrderId);
		intent.putExtra("woTechRn", woTechRn);
		intent.putExtra("notificationId", notificationId);
		return intent;
	}
	
	/**
	 * Returns the id it posted under (a new one when -1 is passed), so the caller can give it to
	 * createVisionJob and have that method's result replace this notification.
	 */
	public static int buildCreatingVisionJobNotification(Context context, int notificationId_) {
		int notificationId = notificationId_ == -1 ? TechAnywhereDroid.getNextNotificationId() : notificationId_;

		int color = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? context.getResources().getColor(R.color.LORRILIA_BLUE, context.getTheme()) : context.getResources().getColor(R.color.LORRILIA_BLUE);
	    NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context, "techanywhere_default_channel")
		        .setSmallIcon(R.drawable.tech_notification);
	    mBuilder.setColor(color)
		    .setContentTitle(context.getString(R.string.CreateVisionNotificationProcessingTitle))  
		    .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(context.getString(R.string.CreateVisionNotificationProcessingMessage)));
		
		NotificationManager mNotifyMgr =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notificationId, mBuilder.build());
		
		return notificationId;
	}
	
	/**
	 * Posted to the UI thread because sendRequest calls it from a worker thread. Needs builder
	 * from buildCommentEditDialog; findViewById on the dialog works only after show(), which is
	 * why show comes first. Comments are capped at 400 characters, with \r turned into \n.
	 */
	private void buildCommentsDialog() {
		runOnUiThread(new Runnable(){
			public void run() {
				hasClicked = false;
				alertDialog = builder.create();
				alertDialog.show();
				EditText editDialogField = (EditText)alertDialog.findViewById(R.id.editDialogField);
				editDialogField.setText(commentsString.replaceAll("\\r", "\n"));
				editDialogField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
				editDialogField.requestFocus();
			}
		});
	}
	
	/**
	 * Same pattern as buildCommentsDialog, using emailBuilder; it also hides the dialog title view
	 * and caps the email at 128 characters.
	 */
	private void builEmailDialog() {
		runOnUiThread(new Runnable(){
			public void run() {
				hasClicked = false;
				alertDialog2 = emailBuilder.create();
				alertDialog2.show();
				((TextView)alertDialog2.findViewById(R.id.editDialogTitle)).setVisibility(View.GONE);
				EditText editDialogField = (EditText)alertDialog2.findViewById(R.id.editDialogField);
				editDialogField.setText(emailString);
				editDialogField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
				editDialogField.requestFocus();
			}
		});
	}
	
	
	/**
	 * Builds the matching dialog builder on the calling UI thread, then on a worker thread reads
	 * the order's SiteId, fetches live site info, and caches comments and email (both, whatever
	 * which is) before showing the edit dialog. Any failure closes the progress dialog, shows an
	 * error and leaves the caches null, so the next tap fetches again.
	 */
	private void sendRequest(final int which) {
		switch(which){
			case 0:
				// The builder is made here, before the thread starts, so it exists when
				// buildCommentsDialog or builEmailDialog uses it.
				buildCommentEditDialog();
				break;
			case 1:
				buildEmailEditDialog();
				break;
		}
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Retrieving site information...",true);
		Thread thread = new Thread(){
			public void run(){
				String[] args = new String[] {currentWOId};
				SQLiteDatabase db = TechAnywhereDroid.getDatabase(Information.this);
				String siteId = "";
				Cursor cursor = db.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", args);
				if(cursor.moveToFirst()){
					siteId = cursor.getString(0);
				}
				cursor.close();
				JSONObject response;
				dbxchangeRequests	dbXchangeRequests = new dbxchangeRequests(Information.this);
				try {
					response = new JSONObject(dbXchangeRequests.retrieveLiveSiteInformation(siteId));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					buildErrorDialog(dialog);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					buildErrorDialog(dialog);
					return;
				}catch (Exception e) {
					e.printStackTrace();
					buildErrorDialog(dialog);
					return;
				}
				try {
					// Comments come from with.run_queries.retrieve_live_site_info[0][0] and the
					// email from [0][1] of the same row.
					commentsString = response.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_live_site_info").getJSONArray(0).getString(0);
					emailString = response.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_live_site_info").getJSONArray(0).getString(1);
				} catch (JSONException e) {
					e.printStackTrace();
					buildErrorDialog(dialog);
					return;
				}
				// The progress close and the dialog show are both posted to the UI thread, in that
				// order.
				runOnUiThread(new Runnable(){
					public void run(){
						dialog.cancel();
					}
				});
				switch(which){
					case 0:
						buildCommentsDialog();
						break;
					case 1:
						builEmailDialog();
				}
			}
		};
		thread.start();	
	}//end sendRequest
	
	/**
	 * Closes the progress dialog and shows a generic error on the UI thread; callers return right
	 * after calling it.
	 */
	private void buildErrorDialog(final ProgressDialog dialog) {
		runOnUiThread(new Runnable(){
			public void run(){
				dialog.cancel();
				AlertDialog.Builder error = new AlertDialog.Builder(Information.this);
				error.setTitle("Error");
				error.setIconAttribute(android.R.attr.alertDialogIcon);				
				error.setMessage("There was an error while processing the response. Please try again or, if the problem persists, contact technical support.");
				error.setNeutralButton("OK", null);
				error.show();
			}
		});
	}
	
	
	/**
	 * Save reads the dialog text, writes WOComments to every wo_list row that shares this order's
	 * SiteId, updates the on-screen comments (hidden when blank), then builds and sends an edit
	 * request on a worker thread. hasClicked blocks a second save until the dialog is shown again.
	 */
	private void buildCommentEditDialog() {
		builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.editdialog, null);
		builder.setView(view);
		builder.setTitle("Edit WO Comments");
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if(!hasClicked){
					hasClicked = true;
					// Reads from alertDialog, the dialog made from this builder, and updates the
					// cache so a later reopen starts from the saved text.
					commentsString = ((EditText)alertDialog.findViewById(R.id.editDialogField)).getText().toString();
					String[] args = new String[] {currentWOId};
					SQLiteDatabase db = TechAnywhereDroid.getDatabase(Information.this);
					Cursor cursor = db.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", args);
					String siteId = "";
					if(cursor.moveToFirst()){
						siteId = cursor.getString(0);
					}
					String[] dbArgs = new String[] {commentsString, siteId}; 
					// Matching SiteId makes this a site-wide change: every order at the same site
					// gets the new comments. An empty SiteId matches only rows with an empty
					// SiteId.
					TechAnywhereDroid.getDatabase(Information.this).execSQL("UPDATE wo_list SET WOComments = ? WHERE SiteId = ?", dbArgs);
					TextView wocomments = (TextView)findViewById(R.id.woComments);
					// The same \r and newline to <br> conversion used in getData, so saved text
					// looks like loaded text.
					wocomments.setText(Html.fromHtml(commentsString.replaceAll("\\r", "\n").replace("\n", "<br>")));
					if (commentsString.trim().equals("")) {
						wocomments.setVisibility(View.GONE);
					}
					else {
						wocomments.setVisibility(View.VISIBLE);
					}
					
					cursor.close();
					final ProgressDialog dialog = ProgressDialog.show(Information.this, "Please Wait", "Building and sending update message...", true);
					Thread thread = new Thread(){
						public void run() {
							MessageBuilder msgBuilder = new MessageBuilder();
							try {
								// Field names pair by position with values; ReceiptEmailTo is sent
								// blank because only comments changed.
								msgBuilder.buildEditWORequest(Information.this, new String[] {"WorkOrderId", "WOComments", "ReceiptEmailTo"},
										new String[] {currentWOId, commentsString, ""});
							} catch (UnsupportedEncodingException e) {
								runOnUiThread(new Runnable(){
									public void run() {
										AlertDialog.Builder error = new AlertDialog.Builder(Information.this);
										error.setTitle("Error");
										error.setIconAttribute(android.R.attr.alertDialogIcon);
										error.setMessage("There was an error while building message. Please try again or, if the problem persists, contact technical support.");
										error.setNeutralButton("OK", null);
										error.show();
									}
								});
								e.printStackTrace();
							} catch (JSONException e) {
								runOnUiThread(new Runnable(){
									public void run() {
										AlertDialog.Builder error = new AlertDialog.Builder(Information.this);
										error.setTitle("Error");
										error.setIconAttribute(android.R.attr.alertDialogIcon);
										error.setMessage("There was an error while building message. Please try again or, if the problem persists, contact technical support.");
										error.setNeutralButton("OK", null);
										error.show();
									}
								});
								e.printStackTrace();
							}
							dbxchangeRequests dbXchangeRequests = new dbxchangeRequests(Information.this);
							try {
								// Runs right after the request is built; a failure here is only
								// logged, and the progress dialog still closes.
								dbXchangeRequests.processMessagesTables(new int[] {6});
							} catch (Exception e) {
								Log.d("TA Error", "Failed to process message tables");
								e.printStackTrace();
							}
							runOnUiThread(new Runnable(){
								public void run() {
									dialog.cancel();
								}
							});
						}
					};
					thread.start();
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
	}
	
	
	/**
	 * The field is set to email input. Save updates the on-screen email (hidden when blank) and
	 * passes the work of storing and sending to updateWorkOrderEmailTo.
	 */
	private void buildEmailEditDialog() {
		View view = View.inflate(this, R.layout.editdialog, null);
		EditText text = (EditText)view.findViewById(R.id.editDialogField);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailBuilder = new AlertDialog.Builder(this);
		emailBuilder.setView(view);
		emailBuilder.setTitle("Edit Email");
		emailBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!hasClicked){
					hasClicked = true;
					emailString = ((EditText)alertDialog2.findViewById(R.id.editDialogField)).getText().toString();
					final TextView emails = (TextView)findViewById(R.id.email);
					emails.setText(emailString);
					if (emailString.trim().equals("")) {
						emails.setVisibility(View.GONE);
					} else {
						emails.setVisibility(View.VISIBLE);
					}
					updateWorkOrderEmailTo(Information.this, currentWOId, emailString);
				}
			}
		});
		emailBuilder.setNegativeButton("Cancel", null);
	}
	
	
	/**
	 * homeResult from any child ends this activity too. Request 1 is Login: result 1 resumes the
	 * pending edit stored in which. Request 2 is location settings: the lookup runs again with
	 * progress.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		} else {
			if(requestCode == 1) {
				if(resultCode == 1) {
					sendRequest(which);
				}
			} else if(requestCode == 2){
				requestLocation(true);
			}
		}
	}


	/**
	 * Static, so any activity can use it. It writes ReceiptEmailTo to every wo_list row sharing
	 * the order's SiteId, shows progress, then on a worker thread builds an edit request with
	 * blank WOComments and processes message table 6, reporting build errors through dialogs on
	 * the given activity.
	 */
	public static void updateWorkOrderEmailTo(final Activity activity, final String workOrderId, final String emailString) {
		String[] args = new String[] {workOrderId};
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(activity);
		Cursor cursor = db.rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", args);
		String siteId = "";
		if(cursor.moveToFirst()){
			siteId = cursor.getString(0);
		}
		String[] dbArgs = new String[] {emailString, siteId}; 
		// The cursor is closed only after the update; an order with no row uses an empty SiteId.
		TechAnywhereDroid.getDatabase(activity).execSQL("UPDATE wo_list SET ReceiptEmailTo = ? WHERE SiteId = ?", dbArgs);
		cursor.close();
		final ProgressDialog dialog = ProgressDialog.show(activity, "Please Wait", "Building and sending update message...", true);
		Thread thread = new Thread(){
			public void run() {
				MessageBuilder msgBuilder = new MessageBuilder();
				try {
					msgBuilder.buildEditWORequest(activity, new String[] {"WorkOrderId", "WOComments", "ReceiptEmailTo"},
							new String[] {workOrderId, "", emailString});
				} catch (UnsupportedEncodingException e) {
					activity.runOnUiThread(new Runnable(){
						public void run() {
							AlertDialog.Builder error = new AlertDialog.Builder(activity);
							error.setTitle("Error");
							error.setIconAttribute(android.R.attr.alertDialogIcon);
							error.setMessage("There was an error while building message. Please try again or, if the problem persists, contact technical support.");
							error.setNeutralButton("OK", null);
							error.show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					activity.runOnUiThread(new Runnable(){
						public void run() {
							AlertDialog.Builder error = new AlertDialog.Builder(activity);
							error.setTitle("Error");
							error.setIconAttribute(android.R.attr.alertDialogIcon);
							error.setMessage("There was an error while building message. Please try again or, if the problem persists, contact technical support.");
							error.setNeutralButton("OK", null);
							error.show();
						}
					});
					e.printStackTrace();
				}
				dbxchangeRequests dbXchangeRequests = new dbxchangeRequests(activity);
				try {
					dbXchangeRequests.processMessagesTables(new int[] {6});
				} catch (Exception e) {
					Log.d("TA Error", "Failed to process message tables");
					e.printStackTrace();
				}
				// Always runs, even after a build or processing error, so the progress dialog
				// never stays open.
				activity.runOnUiThread(new Runnable(){
					public void run() {
						dialog.cancel();
					}
				});
			}
		};
		thread.start();
	}
}
