/*
 * Works out the device location before a status change or work-order step goes on, then runs the
 * action that the helper's path names. requestLocation starts a worker thread that either waits
 * for a lookup already in flight or asks GpsService for a location and caches it in gMapsURL.
 * locationFound then shows a retry dialog for an empty result or the GPS-disabled dialog for
 * "gpsnotenabled", and otherwise runs the path's action on the UI thread. The worker and UI
 * threads share alreadyRequestingLocation, locationDialog, gMapsURL and latestGpsRequestTime.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;
import com.lorrilia.adapters.GpsServiceOpenMainHelper.PATHS;
import org.json.JSONException;

public class OpenMain extends BaseListActivity
{
	private String oldS;
	private ProgressDialog locationDialog;
	/**
	 * True while a worker thread owns a location lookup; a later request sees it and waits instead
	 * of starting a second lookup.
	 */
	private boolean alreadyRequestingLocation;
	/**
	 * Cached location result: an empty string means no location yet, "gpsnotenabled" marks GPS as
	 * disabled, and any other value is passed on to changeStatus as the location.
	 */
	private GpsLocation gMapsURL;
	/**
	 * Request time of the newest requestLocation call; dialogs for older requests are dropped by
	 * comparing against helper.getRequestTime().
	 */
	private long latestGpsRequestTime;
	private AlertDialog disabledAlertDialog;
	private String currentStatus;
	/**
	 * When set, the first STOPPING_CLOCK result is forced to "gpsnotenabled" once and the flag is
	 * then cleared.
	 */
	private boolean testing;
	
	/********************************************************* LOCATION ***************************************************************/	
	private void requestLocation(final boolean show, final GpsServiceOpenMainHelper helper)
	{
		// Recorded before the thread starts, so a newer call replaces this one even if this
		// request's thread finishes later.
		latestGpsRequestTime = helper.getRequestTime();
		
		if(show)
		{
			locationDialog = ProgressDialog.show(this, "Please Wait", (String) this.getString(R.string.DeterminingLocation));
		}
		else
		{
			// With show false, any open progress dialog is closed and the field is cleared, so the
			// worker below sees no dialog.
			if(locationDialog != null)
				locationDialog.cancel();
			
			locationDialog = null;
		}
	
		new Thread()
		{
			public void run()
			{
				// only the request that set the flag clears it again
				final boolean flipFlag = !alreadyRequestingLocation;
				
				try
				{
					// A lookup is already running, so this request shows progress and spawns a
					// poller that reuses the other request's result.
					if(alreadyRequestingLocation)
					{
						if(locationDialog == null) 
						{
							locationDialog = ProgressDialog.show(OpenMain.this, "Please Wait", (String) OpenMain.this.getString(R.string.DeterminingLocation));
						}
						else if(!locationDialog.isShowing())
						{
							locationDialog = ProgressDialog.show(OpenMain.this, "Please Wait", (String) OpenMain.this.getString(R.string.DeterminingLocation));
						}
						
						// wait for the running request to finish, then use its result
						new Thread()
						{
							public void run()
							{
								// Polls every 500 ms until the owning request's finally block
								// clears the flag on the UI thread.
								while(alreadyRequestingLocation == true)
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										locationDialog.cancel();
										// Uses whatever gMapsURL the owning request left, but
										// dispatches with this request's helper and path.
										locationFound(helper);
									}
								});
							}
						}.start();
						
						// The finally block still runs, but flipFlag is false here, so the owner's
						// flag and dialog are left alone.
						return;
					}
					
					alreadyRequestingLocation = true;
					
					// A fresh lookup happens only while the cached location is empty; otherwise
					// the cached value or the disabled marker is reused.
					if( gMapsURL.getgMapsURL().equals("") )
					{
						// Defaults apply when configs lacks a key. All four reads share one try,
						// so a missing key keeps that read and every later one at its default,
						// e.g. a missing configRequireGPS keeps the timeout read but leaves all
						// three booleans at their defaults.
						long configLocationWaitTimeout = 30000;
						
						boolean configRequireGPS = false;

						boolean configAllowPassiveLocation = true;

						boolean configUseAnyLocationImmediately = true;
						
						try
						{
							configLocationWaitTimeout = TechAnywhereDroid.configs.getLong("configLocationWaitTimeout");
							configRequireGPS = TechAnywhereDroid.configs.getBoolean("configRequireGPS");
							configUseAnyLocationImmediately = TechAnywhereDroid.configs.getBoolean("configUseAnyLocationImmediately");
							configAllowPassiveLocation = TechAnywhereDroid.configs.getBoolean("configAllowPassiveLocation");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						TechAnywhereDroid.logMessage("timestamping.txt", "Beginning request for GPS...");
						
						// The result is stamped with the current time in milliseconds.
						gMapsURL = new GpsLocation(GpsService.getCurrentLocation(OpenMain.this, helper.getMinGpsTime(), configRequireGPS, configUseAnyLocationImmediately, configAllowPassiveLocation, configLocationWaitTimeout), 
								System.currentTimeMillis());
						
						TechAnywhereDroid.logMessage("timestamping.txt", "GPS: " + gMapsURL.getgMapsURL());
						
						locationFound(helper);
					}
					else if(gMapsURL.getgMapsURL().equals("gpsnotenabled"))
					{
						showGPSNotEnabledDialog(helper);
					}
					else
					{
						locationFound(helper);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Posted after any runnable that locationFound queued, so on the UI thread it
					// runs after them; only the request that set the flag clears it and closes its
					// dialog.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(flipFlag)
							{
								if(locationDialog != null && isFinishing() == false)
									locationDialog.cancel();
	
								alreadyRequestingLocation = false;
							}
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Chooses the outcome for the cached gMapsURL: retry prompt, GPS-disabled prompt, or direct
	 * dispatch of the helper's path. Every UI step is posted to the UI thread because this is also
	 * called from worker threads.
	 */
	private void locationFound(final GpsServiceOpenMainHelper helper)
	{
		if(testing && helper.getPath() == PATHS.STOPPING_CLOCK)
		{
			testing = false;
			
			gMapsURL = new GpsLocation("gpsnotenabled", System.currentTimeMillis());
		}
		
		if(gMapsURL.getgMapsURL().equals(""))
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Results for a superseded request are dropped without showing anything.
					if(helper.getRequestTime() == latestGpsRequestTime)
					{
						String message;
						
						// The message depends on which step is waiting on the location; paths with
						// no special text get the generic status-change text.
						if(helper.getPath() == PATHS.CHANGE_STATUS)
							message = (String) "Current location could not be determined. Your status change message will NOT contain the location.  Would you like to retry for GPS signal?";
						else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.NOT_CHECKING_OUT)
							message = (String) "Current location could not be determined. The next status change message will NOT contain the location. Would you like to retry for GPS signal?";
						else if(helper.getPath() == PATHS.GOING_HOME)
							message = (String) "Current location could not be determined. Your time home will not be automatically calculated. Would you like to retry for GPS signal?";
						else
							message = (String) "Current location could not be determined. Your status change message will NOT contain the location. Would you like to retry for GPS signal?";
						
						AlertDialog.Builder builder = new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Warning")
						.setMessage(message)
						.setNegativeButton("NO", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// NO goes on without a location, running the same
										// path-to-action mapping as the success branch below.
										if(helper.getPath() == PATHS.CHANGE_STATUS)
										{
											changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
										}
										else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
										{
											startSelectNextWorkOrderActivity(9);
										}
										else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
										{
											startSelectNextWorkOrderActivity(4);
										}
										else if(helper.getPath() == PATHS.GOING_HOME)
										{
											goHome(helper);
										}
										else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
										{
											notCheckingOutForDay(helper);
										}
										else if(helper.getPath() == PATHS.STOPPING_CLOCK)
										{
											stopClockForWO(null, null, null, true, false, "-1", false, true);
										}
									}
								});
							}
						})
						.setPositiveButton("RETRY", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// RETRY starts a new request with the same helper. Its request
								// time is unchanged and becomes the latest again, and because
								// gMapsURL is still empty a fresh lookup runs.
								requestLocation(true, helper);
							}
						})
						.setCancelable(false);
						
						// These paths get a CANCEL button; only CHANGE_STATUS undoes anything, by
						// resetting oldS to currentStatus and restoring the spinner.
						if(helper.getPath() == PATHS.CHANGE_STATUS || helper.getPath() == PATHS.NOT_CHECKING_OUT || helper.getPath() == PATHS.GOING_HOME || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.STOPPING_CLOCK)
						{
							builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(helper.getPath() == PATHS.CHANGE_STATUS)
									{	
										oldS = currentStatus;
										
										restoreSpinnerStatus();
									}
								}
							});
						}
						else if(helper.getPath() != PATHS.NONE && helper.getPath() != PATHS.SELECTING_NEXT_WORK_ORDER)
						{
							builder.setNeutralButton("PROCEED", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(helper.getPath() == PATHS.CHANGE_STATUS)
									{
										changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
									}
									else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
									{
										startSelectNextWorkOrderActivity(9);
									}
								}
							});
						}
										
						// Skips the dialog when the activity is closing.
						if(!isFinishing())
							builder.show();
					}
				}
			});
		}
		else if(gMapsURL.getgMapsURL().equals("gpsnotenabled"))
		{
			showGPSNotEnabledDialog(helper);
		}
		else
		{
			// A usable location was found, so the path's action runs at once; PATHS.NONE and any
			// unlisted path do nothing.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(helper.getPath() == PATHS.CHANGE_STATUS)
					{
						changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
					}
					else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
					{
						startSelectNextWorkOrderActivity(9);
					}
					else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
					{
						startSelectNextWorkOrderActivity(4);
					}
					else if(helper.getPath() == PATHS.GOING_HOME)
					{
						goHome(helper);
					}
					else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
					{
						notCheckingOutForDay(helper);
					}
					else if(helper.getPath() == PATHS.STOPPING_CLOCK)
					{
						stopClockForWO(null, null, null, true, false, "-1", false, true);
					}
				}
			});
		}
	}
	
	/**
	 * Asks the user to turn on GPS. Declining either goes on without a location or, for
	 * CHANGE_STATUS with configCheckOnsiteChanges on, only refreshes the screen so no status
	 * change is made.
	 */
	private void showGPSNotEnabledDialog(final GpsServiceOpenMainHelper helper)
	{
		boolean configCheckOnsiteChanges = false;
		
		try
		{
			// If the key is missing the flag stays false, which lets status changes go ahead
			// without a location.
			configCheckOnsiteChanges = TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		String message;
		
		if(configCheckOnsiteChanges)
			message = "GPS is disabled. No status change can be made until enabled. Would you like to enable it in your settings now?";
		else
			message = "GPS is disabled. Your status change will NOT contain the location. Would you like to enable it in your settings now?";
		
		final boolean finalCheckOnsiteChanges = configCheckOnsiteChanges; 
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Same staleness check as in locationFound, plus no dialog once the activity is
				// finishing.
				if(!isFinishing() && helper.getRequestTime() == latestGpsRequestTime)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(OpenMain.this)
					.setTitle("Error")
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(message)
					.setPositiveButton("YES", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				        	// Opens the system location settings and waits for a result under
				        	// request code 2003.
				        	startActivityForResult(myIntent, 2003);
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							if(helper.getPath() == PATHS.CHANGE_STATUS)
							{
								// With onsite checking on, declining blocks the status change and
								// only refreshes the screen.
								if(finalCheckOnsiteChanges)
								{
									updateScreen();
								}
								else
								{
									changeStatus(helper.getParent(), helper.getPosition(), gMapsURL);
								}
							}
							else if(helper.getPath() == PATHS.SELECTING_NEXT_WORK_ORDER)
							{
								startSelectNextWorkOrderActivity(9);
							}
							else if(helper.getPath() == PATHS.CLOCKING_OUT_YES)
							{
								startSelectNextWorkOrderActivity(4);
							}
							else if(helper.getPath() == PATHS.GOING_HOME)
							{
								goHome(helper);
							}
							else if(helper.getPath() == PATHS.NOT_CHECKING_OUT)
							{
								notCheckingOutForDay(helper);
							}
							else if(helper.getPath() == PATHS.STOPPING_CLOCK)
							{
								stopClockForWO(null, null, null, true, false, "-1", false, true);
							}
						}
					});
									
					if(helper.getPath() == PATHS.CHANGE_STATUS || helper.getPath() == PATHS.NOT_CHECKING_OUT || helper.getPath() == PATHS.GOING_HOME || helper.getPath() == PATHS.CLOCKING_OUT_YES || helper.getPath() == PATHS.STOPPING_CLOCK)
					{
						builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(helper.getPath() == PATHS.CHANGE_STATUS)
								{
									// CANCEL on a status change only refreshes the screen; the
									// other paths just close the dialog.
									updateScreen();
								}
							}
						});
					}
					
					builder.setCancelable(false);
					
					// The shown dialog is kept in disabledAlertDialog.
					disabledAlertDialog = builder.show();
				}
			}
		});
	}
}
