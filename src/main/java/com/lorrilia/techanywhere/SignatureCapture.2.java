package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class SignatureCapture extends BaseActivity {
	/**
	 * Every static method here reads this field, so it must point at the current screen first; the
	 * NON_COD paths cast it to Summary and the COD path to Payment, and a mismatch throws
	 * ClassCastException.
	 */
	private static BaseActivity activity;
	public enum PATHS {NON_COD_WORK_ORDER, COD_WORK_ORDER, COMPLETE_NON_COD_WORK_ORDER};
	
	/**
	 * Without a usable fix, latitude and longitude are cleared before completing, so stale
	 * coordinates are never saved.
	 */
	private static void finishCompletingNonCODWorkOrder(String status)
	{
		String gmaps = activity.gMapsURL;
		if(gmaps != null && !gmaps.equals("") && !gmaps.equals("gpsnotenabled"))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Summary)activity).latitude = latLong[0];
			((Summary)activity).longitude = latLong[1];
		}
		else
		{
			((Summary)activity).latitude = "";
			((Summary)activity).longitude = "";
		}
		((Summary)activity).completeWO(status);
	    activity.setResult(1);
	    activity.finish();
	}

	private static void startLocationRequestForSummaryStatusChange() 
	{ 	
		// gMapsURL is "" when no fix was found, "gpsnotenabled" when GPS is off, and otherwise
		// "latitude,longitude".
		if(!activity.gMapsURL.equals("") && !activity.gMapsURL.equals("gpsnotenabled"))
		{
			buildStatusChangeForSummary();
		}
		else if(activity.gMapsURL.equals(""))
		{
			android.app.AlertDialog.Builder ab1 = new android.app.AlertDialog.Builder(activity);
			ab1.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
            .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Retry starts a new lookup on the same path, so the user can loop here until
					// a fix is found or OK is chosen.
					requestLocation(PATHS.NON_COD_WORK_ORDER, null);
				}
			})
			.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForSummary();
				}
			})
			.setCancelable(false)
			.show();
		}
		else
		{
			android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(activity);
			ab.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.DisabledGpsStatusChangeMessage)
            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent gpsOptionsIntent = new Intent(  
		                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                // Request code 2 is what the activity's result callback receives when the user
	                // returns from location settings.
	                activity.startActivityForResult(gpsOptionsIntent, 2);  
				}
			})
			.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForSummary();
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
	private static void startLocationRequestForPaymentStatusChange() 
	{ 		
		if(!activity.gMapsURL.equals("") && !activity.gMapsURL.equals("gpsnotenabled"))
		{
			buildStatusChangeForPayment();
		}
		else if(activity.gMapsURL.equals(""))
		{
			android.app.AlertDialog.Builder ab1 = new android.app.AlertDialog.Builder(activity);
			ab1.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
            .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					requestLocation(PATHS.COD_WORK_ORDER, null);
				}
			})
			.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForPayment();
				}
			})
			.setCancelable(false)
			.show();
		}
		else
		{
			android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(activity);
			ab.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Warning)
			.setMessage(R.string.DisabledGpsStatusChangeMessage)
            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Intent gpsOptionsIntent = new Intent(  
		                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	                activity.startActivityForResult(gpsOptionsIntent, 2);  
				}
			})
			.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					buildStatusChangeForPayment();
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
    /**
     * Runs the location lookup off the UI thread, then routes to the step for the given path.
     * Status is used only by COMPLETE_NON_COD_WORK_ORDER and may be null otherwise.
     */
    public static void requestLocation(final PATHS path, final String status)
	{
    	
		//show a progress bar
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.DeterminingLocation));
		
		//only wait maximum the time specified for the location flag to be negotiated
		Thread t = new Thread(){
			public void run()
			{
				try
				{
					//pull from the configs the location wait flags
					long configRefreshTime = 300000;
					long timeout = 30000;
					boolean requireGps = false;
					boolean anyInstant = true;
					boolean allowedPassiveLocation = true;
					try
					{
						// Keys are read in order; the first missing key throws, leaving it and all
						// later values at their defaults.
						configRefreshTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
						timeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
						requireGps = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
						anyInstant = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
						allowedPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					//go negotiate the correct value
					activity.gMapsURL = GpsService.getCurrentLocation(activity, configRefreshTime, requireGps, anyInstant, allowedPassiveLocation, timeout);
					
					// The follow-up step is posted before the finally block posts the dismissal,
					// so on the UI thread the next prompt appears before the progress dialog
					// closes.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							if(path == PATHS.COD_WORK_ORDER)
							{
								startLocationRequestForPaymentStatusChange();
							}
							else if(path == PATHS.NON_COD_WORK_ORDER)
							{
								startLocationRequestForSummaryStatusChange();
							}
							else if(path == PATHS.COMPLETE_NON_COD_WORK_ORDER)
							{
								startLocationRequestForCompletingNonCOD(status);
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// On failure no follow-up step is posted; gMapsURL is left empty and only the
					// progress dialog is closed.
					activity.gMapsURL = "";
				}
				finally
				{
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							//one way or another we have an answer. We should close the dialog now so the user can continue
							if(activity != null && dialog != null && !activity.isFinishing())
								dialog.cancel();
						}
					});
				}
			}
		};
		t.start();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
    	// Configs are saved as JSON text alongside the technician ID.
    	savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

	
	private static void buildStatusChangeForSummary()
	{
		//get current status
		String oldStatus = "";
		
		//note: this is the first condition check this split was created to make sure you pass in gpsnotenabled correctly
		if(activity.gMapsURL.equals("gpsnotenabled"))
		{
			activity.gMapsURL = "";
		}
		else if(!activity.gMapsURL.trim().equals(""))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Summary)activity).latitude = latLong[0];
			((Summary)activity).longitude = latLong[1];
		}
		
		Cursor statusCheckCurs = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{((Summary)activity).currentWOId, ((Summary)activity).currentWODateScheduled});
		// Only the first matching row is used; with no row the old status stays "" and the dialog
		// is still shown.
		boolean okDuhNothingSaysItIsEqual = statusCheckCurs.moveToFirst();
		if(okDuhNothingSaysItIsEqual)
		{
			oldStatus = statusCheckCurs.getString(0);
		}
		statusCheckCurs.close();
		
		//nothing to choose after end day travel, just close
		if(oldStatus.equals("end day travel"))
		{
			activity.setResult(1);
			activity.finish();
			return;
		}
		
		//build a list of statuses the user is allowed to choose from
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		View view = View.inflate(activity,R.layout.statusselect, null);
		alertBuilder.setView(view);
		alertBuilder.setTitle(R.string.SelectNextStatus);
		alertBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				// Guards against the OK button being handled twice, which would save the status
				// twice.
				if(!((Summary)activity).hasClicked)
				{
					((Summary)activity).hasClicked = true;

					//gather the selected status
					Spinner spinner = (Spinner)((Summary)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
					String selectedStatus = (String) spinner.getSelectedItem();

					//check to see if this status is a complete status
					boolean treatStatusAsComplete = false;
					try 
					{		
						// The config list is comma-separated and entries are trimmed, so "done,
						// closed" matches "closed"; comparison is case-sensitive. A missing key
						// counts as not complete.
						String[] completeStatusList = TechAnywhereDroid.configs.getString("configStatusTreatAsComplete").split(",");
						for(int i = 0; i < completeStatusList.length; i++)
						{
							if(selectedStatus.equals(completeStatusList[i].trim()))
							{
								treatStatusAsComplete = true;
							}
						}
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					//check to see if this is a reschedule status
					boolean treatStatusAsReschedule = TechAnywhereDroid.treatStatusAsReschedule(selectedStatus);

					//determine if this is a complete status
					int workOrderStatus = 2;
					if(selectedStatus.equals("completed") || treatStatusAsComplete)
						workOrderStatus = 1;

					//if it is reschedule status, prompt for a time
					if(treatStatusAsReschedule)
					{
						TechAnywhereDroid.buildRescheduleDialog(activity, ((Summary)activity).currentWOId, workOrderStatus, selectedStatus);
					}
					//else just save the status
					else
					{
						//is this a complete?
						if(workOrderStatus == 1)
							((Summary)activity).completeWO(selectedStatus);
						//else just change the status
						else
							((Summary)activity).changeStatus(selectedStatus);			

						activity.setResult(1);
						activity.finish();
					}
				}
			}
		});
		((Summary)activity).alertDialog = alertBuilder.create();
		((Summary)activity).alertDialog.setCancelable(false);
		((Summary)activity).alertDialog.show();		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner is looked up only after show(), because the dialog's content view is set up
		// by then.
		Spinner spinner = (Spinner)((Summary)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
		spinner.setAdapter(adapter);

		//grab the status list from the packages
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"static_status_list"});
		boolean isFirst = cursor.moveToFirst();
		JSONArray data = null;
		if(isFirst) 
		{
			try 
			{
				data = new JSONArray(cursor.getString(0));
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setTitle(R.string.CannotCompleteWorkOrder)
				.setMessage(R.string.StatusesCannotBeBuiltErrorMessage)
				.setNeutralButton(R.string.OK, null)
				.show();		
			}
		}
		cursor.close();

		//parse the json array you just pulled from the database
		try 
		{
			// If the stored list is missing or unparsable, data stays null and the spinner is left
			// empty.
			for(int j=0; data != null && j<data.length(); j++) 
			{
				//if this is not on site or travel, we can show it to the user to select
				if(!data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("onsite") && !data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("travel"))
				{
					adapter.add(data.getString(j));
				}
			}
		} 
		catch(JSONException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			ab.setTitle(R.string.CannotCompleteWorkOrder)
			.setMessage(R.string.StatusesCannotBeBuilt)
			.setNeutralButton(R.string.OK, null)
			.show();			
		}	
	}
	
	private static void buildStatusChangeForPayment()
	{
		//get current status

		String oldStatus = "";		
		//note: this is the first condition check this split was created to make sure you pass in gpsnotenabled correctly
		if(activity.gMapsURL.equals("gpsnotenabled"))
		{
			activity.gMapsURL = "";
		}
		else if(!activity.gMapsURL.trim().equals(""))
		{
			String[] latLong = activity.gMapsURL.split(",");
			((Payment)activity).latitude = latLong[0];
			((Payment)activity).longitude = latLong[1];
		}
		
		Cursor statusCheckCurs = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{((Payment)activity).currentWOId, ((Payment)activity).currentWODateScheduled});
		boolean okDuhNothingSaysItIsEqual = statusCheckCurs.moveToFirst();
		if(okDuhNothingSaysItIsEqual)
		{
			oldStatus = statusCheckCurs.getString(0);
		}
		statusCheckCurs.close();
		
		//nothing to choose after end day travel, just close
		if(oldStatus.equals("end day travel"))
		{
			activity.setResult(1);
			activity.finish();
			return;
		}
		
		//build a list of statuses the user is allowed to choose from
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		View view = View.inflate(activity,R.layout.statusselect, null);
		alertBuilder.setView(view);
		alertBuilder.setTitle(R.string.SelectNextStatus);
		alertBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				if(!((Payment)activity).hasClicked)
				{
					((Payment)activity).hasClicked = true;

					//gather the selected status
					Spinner spinner = (Spinner)((Payment)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
					String selectedStatus = (String) spinner.getSelectedItem();

					//check to see if this status is a complete status
					boolean treatStatusAsComplete = false;
					try 
					{		
						String[] completeStatusList = TechAnywhereDroid.configs.getString("configStatusTreatAsComplete").split(",");
						for(int i = 0; i < completeStatusList.length; i++)
						{
							if(selectedStatus.equals(completeStatusList[i].trim()))
							{
								treatStatusAsComplete = true;
							}
						}
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					//check to see if this is a reschedule status
					boolean treatStatusAsReschedule = TechAnywhereDroid.treatStatusAsReschedule(selectedStatus);

					//determine if this is a complete status
					int workOrderStatus = 2;
					if(selectedStatus.equals("completed") || treatStatusAsComplete)
						workOrderStatus = 1;

					//if it is reschedule status, prompt for a time
					if(treatStatusAsReschedule)
					{
						//the payment path passes its own reschedule codes
						if(workOrderStatus == 1)
							workOrderStatus = 4;
						else
							workOrderStatus = 5;
						
						TechAnywhereDroid.buildRescheduleDialog(activity, ((Payment)activity).currentWOId, workOrderStatus, selectedStatus);
					}
					//else just save the status
					else
					{
						//is this a complete?
						if(workOrderStatus == 1)
							((Payment)activity).completeWO(selectedStatus);
						//else just change the status
						else
							((Payment)activity).changeStatus(selectedStatus);			
						
						// The payment screen reports result 55, while the summary screen reports
						// 1.
						activity.setResult(55);
						activity.finish();
					}
				}
			}
		});
		((Payment)activity).alertDialog = alertBuilder.create();
		((Payment)activity).alertDialog.setCancelable(false);
		((Payment)activity).alertDialog.show();		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)((Payment)activity).alertDialog.findViewById(R.id.statusSelectSpinner);
		spinner.setAdapter(adapter);

		//grab the status list from the packages
		Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"static_status_list"});
		boolean isFirst = cursor.moveToFirst();
		JSONArray data = null;
		if(isFirst) 
		{
			try 
			{
				data = new JSONArray(cursor.getString(0));
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setTitle(R.string.CannotCompleteWorkOrder)
				.setMessage(R.string.StatusesCannotBeBuiltErrorMessage)
				.setNeutralButton(R.string.OK, null)
				.show();		
			}
		}
		cursor.close();

		//parse the json array you just pulled from the database
		try 
		{
			for(int j=0; data != null && j<data.length(); j++) 
			{
				//if this is not on site or travel, we can show it to the user to select
				if(!data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("onsite") && !data.getString(j).toLowerCase(Locale.getDefault()).trim().equals("travel"))
				{
					adapter.add(data.getString(j));
				}
			}
		} 
		catch(JSONException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			ab.setTitle(R.string.CannotCompleteWorkOrder)
			.setMessage(R.string.StatusesCannotBeBuilt)
			.setNeutralButton(R.string.OK, null)
			.show();			
		}	
	}
	
	private static void completeWO(Context context, String currentWOId, String currentWODateScheduled, String currentWOTimeScheduled){
		Calendar rightNow = Calendar.getInstance();
		String currentDate = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(rightNow.getTime());
		String currentTime = new SimpleDateFormat("HH:mm:ss:SSS",Locale.getDefault()).format(rightNow.getTime());
		// ZONE_OFFSET is in milliseconds and excludes daylight saving; integer division by 1000
		// runs before the double conversion, so "millis" actually holds seconds. Example:
		// -18000000 ms gives -18000, then -300, then -5.0, formatted "-5.00"; 19800000 ms gives
		// "5.50".
		double millis = (rightNow.get(Calendar.ZONE_OFFSET))/1000;
		double seconds = (millis/60);
		double hours = (seconds/60);
		String gmtOffSet = new BigDecimal(hours).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		// DST_OFFSET is kept separately; for example 3600000 ms while daylight saving is active
		// gives "1.00", and 0 gives "0.00".
		double millis2 = (rightNow.get(Calendar.DST_OFFSET))/1000;
		double seconds2 = (millis2/60);
		double hours2 = (seconds2/60);
		String dstOffSet = new BigDecimal(hours2).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String timeZone = rightNow.getTimeZone().getID();

		//read the current status and WOTechRn before the work order is updated
		String wotechrn = "";
		String junkStatus = "";
		// Old status and WOTechRn must be read before the status update below, or the history
		// record would show "completed" as the old status. If no row matches, both stay empty
		// strings.
		Cursor getWoTechRnCurs = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{ currentWOId, currentWODateScheduled, currentWOTimeScheduled });
		boolean goodCall = getWoTechRnCurs.moveToFirst();
		if(goodCall)
		{
			junkStatus = getWoTechRnCurs.getString(0);
			wotechrn = getWoTechRnCurs.getString(1);
		}
		getWoTechRnCurs.close();

		//update the work order date time completed
		String[] WODateTimeCompleted = new String[]{ currentDate, currentTime, currentWOId, currentWODateScheduled};
		// Matches on work order and date only, so every time slot on that date gets the completion
		// date and time, while the status update below also matches the scheduled time.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", WODateTimeCompleted);

		//change the work order status
		String[] WOStatus = new String[]{ "completed" , currentWOId, currentWODateScheduled, currentWOTimeScheduled};
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", WOStatus);

		// Close any of the current work order's requirements
		String[] setWORequirementsClosed = new String[]{"Completed", currentWOId};
		// Closes only requirements still exactly 'Open', for every WOTechRn of this work order
		// across all scheduled dates.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'", setWORequirementsClosed);
		
		// reset the transmitted flag.
		String[] sentState = new String[]{ currentWOId, currentWODateScheduled};
		// Setting Transmitted back to 'n' marks the row as not yet sent after this local change.
		TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", sentState);

		//pull out the lat long from the stored gMapsURL
		String latitude = "";
		String longitude = "";
		if(activity.gMapsURL != null && activity.gMapsURL != "" && activity.gMapsURL.contains(","))
		{
			latitude = activity.gMapsURL.split(",")[0];
			longitude = activity.gMapsURL.split(",")[1];
		}
		//insert a record into the status change table
		String[] insertValues = new String[]{ currentWOId, TechAnywhereDroid.TechnicianId, currentWODateScheduled, junkStatus, "completed", "n", currentDate + " " + currentTime, wotechrn, latitude, longitude, "n", gmtOffSet, dstOffSet, timeZone, "", "n/a", "y"} ;
		// Aggregate SELECT with no GROUP BY always yields exactly one row, so this inserts one
		// record even into an empty table, where RN starts at 1; otherwise RN is the highest
		// existing RN plus 1. The 17 values fill columns in order, so TimeZone gets the GMT
		// offset, DST the DST offset and TimeZoneName the zone ID.
		TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list", insertValues);

	}

}
