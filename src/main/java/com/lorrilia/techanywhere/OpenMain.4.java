/*
 * Runs a work-order screen built on a list. A tap on a row either goes straight to
 * doStatusSpinnerItemClick, or, for the last row when a Vision job is linked to the current order,
 * first fetches that job from the exchange server and lets the click through only when the job has
 * a completion time or skipping is allowed. The current order's id, scheduled date and time are
 * kept in fields that the database lookups and the next-order search reuse. A status change that
 * GPS places outside the configured range asks the technician first, and an accepted override sets
 * techOverriden before the change runs on a worker thread.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;
import com.lorrilia.helpers.XOi;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenMain extends BaseListActivity {
	/**
	 * Only its length is used here: a click at its last index is the one row that may be gated by
	 * a Vision job.
	 */
	private final Class<?>[] pages;
	
	/**
	 * Backs the status spinner; its getPosition is used to put the spinner back on the current
	 * status when an out-of-range change is declined.
	 */
	public ArrayAdapter<String> adapterForSpinner;
    private String currentWOId;
    private String currentWODateScheduled;
    private String currentWOTimeScheduled;
    /**
     * currentStatus is where the spinner is reset on a declined change; newStatus is what is
     * passed to changeWorkOrderStatus once the technician accepts.
     */
    private String currentStatus;
    private String newStatus;
    /**
     * Set to "y" only when the technician accepts a status change outside the GPS range.
     */
    private String techOverriden;
    private ListView lv;
    /**
     * These two hold the clicked row while the login screen runs with request code 6, because the
     * Vision request needs the technician password.
     */
    private AdapterView<?> savedParent;
	private int savedPosition;
    
    /**
     * Compares the straight-line distance in metres from the tech to the work order with the
     * configured range. With a range of 500, a distance of 620 shows the prompt and 480 does not.
     * runOnUiThread lets the dialog be built even when this is reached from a worker thread, and
     * the progress dialog is cancelled only in the out-of-range branch.
     */
    private void finishCheckingWithinRange(final ProgressDialog genericDialog, Location woLocation, Location techLocation) {
		double acceptableRange = 500d;
		// A JSONException from the config lookup leaves the 500 default in place.
		try { acceptableRange = TechAnywhereDroid.configs.getDouble("configGPSRangeForAcceptableStatusChanges"); } catch (JSONException e) { e.printStackTrace(); }
		if (techLocation.distanceTo(woLocation) > acceptableRange) {
			TechAnywhereDroid.logMessage("timestamping.txt", "Found user was not within the approved distance from the site.");
			runOnUiThread(new Runnable() {
	            public void run() {
	            	new AlertDialog.Builder(OpenMain.this)
	            	.setIconAttribute(android.R.attr.alertDialogIcon)
	            	.setTitle("Error")
	        		.setMessage("According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
	        		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				TechAnywhereDroid.logMessage("timestamping.txt", "User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
	    					// This dialog blocks the screen while the status change runs off the
	    					// UI thread.
	    					final ProgressDialog innerDialog = ProgressDialog.show(OpenMain.this, "Please Wait", "Syncing data...", true);
	    					new Thread() {
	        		        	public void run() {
	        		        		try {
	        		        			// Set before changeWorkOrderStatus is called, so the flag
	        		        			// already holds "y" for the whole change.
	        		        			techOverriden = "y";
	        		        			changeWorkOrderStatus(newStatus, innerDialog, false);
	        		        		} catch (Exception e) {
	        		        			e.printStackTrace();
	        		        			TechAnywhereDroid.logMessage("timestamping.txt", "General exception thrown: " + e.toString());
	        		        			runOnUiThread(new Runnable() {
	        		                    	public void run() {
	        		                    		new AlertDialog.Builder(OpenMain.this)
														            			.setTitle("Error")
														        				.setMessage("An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
														        				.setNeutralButton("OK",null)
														        				.setCancelable(false)
														        				.show();
	        		                    	}
	        		                    });
	        		        		}
	        		        	}
	        		        }.start();
	    				}
	        		})
	        		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				TechAnywhereDroid.logMessage("timestamping.txt", "User decided not to change status since they are not in approved distance of site.");
        					//must explicitly set spinner to proper status
    	                    int newSPos = adapterForSpinner.getPosition(currentStatus);
    	                    ((Spinner)findViewById(R.id.statusSpinner)).setSelection(newSPos);
	        			}
	        		})
	        		.setCancelable(false)
	        		.show();
	            	// Runs right after the prompt is shown, still on the UI thread, so the waiting
	            	// dialog never stays behind the prompt.
	            	genericDialog.cancel();
	            }
            });
		}
	}
    
    /**
     * Opens the work-order search with the current id and scheduled date in the extras; the result
     * comes back under the given request code.
     */
    private void startSelectNextWorkOrderActivity(int requestCode) {
        Intent i = new Intent(this, SearchWorkOrders.class);
        Bundle b = new Bundle();
        b.putString("workOrderId", currentWOId);
        b.putString("dateScheduled", currentWODateScheduled);
        i.putExtras(b);
        startActivityForResult(i, requestCode);
    }
    
    /**
     * Stops the clock with the helper's RN, then reads the highest RN in wo_status_change_list and
     * starts the travel-home calculation from it. The cast makes the comparison numeric: RNs '9'
     * and '10' give '10', where text order would give '9'. On an empty table MAX still returns one
     * row holding NULL, so recentRN becomes null.
     */
    private void goHome(GpsServiceOpenMainHelper helper) {
		String recentRN = helper.getStatusChangeRN();
		stopClockForWO(null, null, null, true, false, recentRN, true, true);
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list", null);
		if (c.moveToFirst()) {
			recentRN = c.getString(0);
		}
		buildTravelTimeHomeCalculationThread(recentRN);
	}
    
    /**
     * Same stop as goHome but with the seventh argument false and no travel calculation started.
     */
    private void notCheckingOutForDay(GpsServiceOpenMainHelper helper) {
		String recentRN = helper.getStatusChangeRN();
		stopClockForWO(null, null, null, true, false, recentRN, false, true);
	}
	
	/**
	 * Returns the status of the wo_list row matching the order's id, date and time, lower-cased
	 * with the device locale, so a stored 'Open' comes back as 'open'. Returns null when no row
	 * matches. All three fields must be set first, since they are bound as the query arguments.
	 */
	private String getCurrentStatus() {
    	String toReturn = null;
    	String[] selectionArgs = {
			this.currentWOId,		// Work Order Id
			this.currentWODateScheduled,	// Date Scheduled
			this.currentWOTimeScheduled 	// Time Scheduled
		};
    	Cursor c = TechAnywhereDroid.getDatabase(this)
    		.rawQuery("SELECT Status" +
    				" FROM wo_list" +
    				" WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
    				selectionArgs);

    	if (c.moveToFirst()) {
    		toReturn = c.getString(0).toLowerCase(Locale.getDefault());
    	}
    	c.close();
    	return toReturn;
    }
	
	private void setupList() {
		lv = getListView();
		
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three stops of the same colour give a solid divider line.
		int[] colors = {topBarColor, topBarColor, topBarColor};
        GradientDrawable dividerColors = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        lv.setDivider(dividerColors);
        lv.setDividerHeight(1);
        
        lv.setTextFilterEnabled(true);
        lv.setScrollingCacheEnabled(false);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
        		// Only the last row, with deeplink integration on and a Vision job id for this
        		// order, goes through the Vision check; every other click goes straight to
        		// doStatusSpinnerItemClick.
        		if ((position == pages.length-1) && XOi.isDeeplinkIntegrationOn() && XOi.getVisionJobIdForWorkOrderId(OpenMain.this, currentWOId)!=null) {
        			// Without a stored technician password the click is parked in savedParent and
        			// savedPosition and login starts with request code 6; the click is not handled
        			// any further here.
        			if (TechAnywhereDroid.TechnicianPassword == null) {
        				savedParent = parent;
        				savedPosition = position;
        				Intent i = new Intent(OpenMain.this, Login.class);
        				startActivityForResult(i, 6);
        				return;
        			}
        			requestVisionJob(parent, position);
        		} else {
        			doStatusSpinnerItemClick(parent, position);
        		}
            }

		});
	}
	
	/**
	 * Covers the screen with a loading overlay, dims the main layout to 5% opacity and fetches the
	 * Vision job on a worker thread. Every UI update first checks that the overlay is still
	 * visible, so results that arrive after it is hidden are dropped. The retry link calls this
	 * method again with the same row, which resets the overlay text and links.
	 */
	private void requestVisionJob(final AdapterView<?> parent, final int position) {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		final LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);
		final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		final TextView overlayText = (TextView) overlay.findViewById(R.id.loadingText);
		final TextView retryText = (TextView) overlay.findViewById(R.id.retryText);
		final TextView secondRetryText = (TextView) overlay.findViewById(R.id.secondOverlayText);
		
		retryText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestVisionJob(parent, position);
			}
		});
		
        overlayText.setText(R.string.RetrievingVisionJob);
		retryText.setVisibility(View.GONE);
		secondRetryText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		overlay.setVisibility(View.VISIBLE);
		mainLayout.setAlpha(.05f);
        
		new Thread() {
			// error keeps the overlay up in the finally block so the message and links stay
			// visible; mustCompleteXOiFirst stays true if the config key is missing.
			private boolean error = false;
			private boolean mustCompleteXOiFirst = true;
			
			public void run() {
				try { mustCompleteXOiFirst = TechAnywhereDroid.configs.getBoolean("configRequireXOiVisionJobToClose"); } catch (JSONException e) { e.printStackTrace(); }
				try {
					String dbXchangePath = TechAnywhereDroid.getDBXchangePath(OpenMain.this);
					JSONObject parameters = new JSONObject();
                    parameters.put("visionJobId", XOi.getVisionJobIdForWorkOrderId(OpenMain.this, currentWOId));
                    // A blocking network call, which is why all of this runs on the worker thread.
                    String response = dbxchangeRequests.sendSpecialCallRequest(OpenMain.this, dbXchangePath, "retrieve_vision_job", parameters);
                    if (overlay.getVisibility() == View.VISIBLE) {
                    	boolean throwError = true;
                    	JSONObject result = new JSONObject(response);
                    	// A NotFound error clears throwError, which skips the job parsing and
                    	// leaves visionJobDateCompleted as the empty string, so the click goes
                    	// ahead. Any other error type, or a response of another shape, keeps
                    	// throwError true.
                    	try {
	                    	if (result.getJSONObject("result").has("errors"))
	                    		throwError = !result.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("errorType").equals("NotFound");
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
                    		
                    	String visionJobDateCompleted = "";
                    	if (throwError) {
                    		// The job is read only when the response has a call key and its result
                    		// is not the boolean false. Otherwise the response's data string is
                    		// shown and the thread returns with error set, and finally then leaves
                    		// the overlay up.
                    		if (result.has("call") && (result.get("result").getClass() != Boolean.class || result.getBoolean("result"))) {
                    			JSONObject job = result.getJSONObject("result").getJSONObject("data").getJSONObject("getJob").getJSONObject("job");
                    			if (job.has("completedAt")) visionJobDateCompleted = job.getString("completedAt");
                    			else visionJobDateCompleted = null;
                    		} else {
                    			error = true;
                    			final String errorMessage = result.getString("data");
        						runOnUiThread(new Runnable() {
        	                        public void run() {
        	                        	loadingBar.setVisibility(View.GONE);
        	                        	overlayText.setText(getString(R.string.ErrorRetrievingVisionJobWithErrorMessage, errorMessage));
        	                        }
        	                    });
        						return;
                    		}
                    	}
                    	
                    	// getString turns a JSON null completedAt into the text "null", so both
                    	// null and "null" count as not complete, while the empty string from a
                    	// NotFound lets the click through.
                    	if (visionJobDateCompleted != null && !visionJobDateCompleted.equals("null")) {
                    		runOnUiThread(new Runnable() {
								public void run() {
									doStatusSpinnerItemClick(parent, position);
								}
							});
                    	} else {
                    		final String title;
                    		final String message;
                    		final String buttonText;
                    		final DialogInterface.OnClickListener buttonClickListener;
                    		// When completion is required the dialog offers only OK, which just
                    		// closes it, and the Vision link; otherwise the positive button skips
                    		// the check and goes on with the click.
                    		if (mustCompleteXOiFirst) {
                    			title = getString(R.string.Error);
                    			message = getString(R.string.VisionJobMustBeCompletedFirst);
                    			buttonText = getString(R.string.OK);
                    			buttonClickListener = null;
                    		} else {
                    			title = getString(R.string.Warning);
                    			message = getString(R.string.VisionJobNotYetComplete);
                    			buttonText = getString(R.string.SKIPTOCONTINUE);
                    			if (!mustCompleteXOiFirst) {
                    				buttonClickListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											doStatusSpinnerItemClick(parent, position);
										}
                    				};
                    			} else buttonClickListener = null;
                    		}
                    		
        					runOnUiThread(new Runnable() {
        						public void run() {
        							new AlertDialog.Builder(OpenMain.this)
	        			    		.setIconAttribute(android.R.attr.alertDialogIcon)
	        			    		.setTitle(title)
	        			    		.setMessage(message)
	        			    		.setNeutralButton(R.string.GOTOVISION, new DialogInterface.OnClickListener() {
	        							public void onClick(DialogInterface dialog, int which) {
	        								XOi.openVisionJob(OpenMain.this, null, currentWOId);
	        							}
	        			    		})
	        			            .setPositiveButton(buttonText, buttonClickListener)
	        			    		.setCancelable(false)
	        			    		.show();
        						}
        					});
                    	}
                    }
				} catch (Exception e) {
					error = true;
					e.printStackTrace();
                    if (overlay.getVisibility() == View.VISIBLE) {
						runOnUiThread(new Runnable() {
	                        public void run() {
	                        	loadingBar.setVisibility(View.GONE);
	                        	overlayText.setText(R.string.ErrorRetrievingVisionJob);
	                            retryText.setVisibility(View.VISIBLE);
	                            if (!mustCompleteXOiFirst) {
	                            	secondRetryText.setVisibility(View.VISIBLE);
	                            	secondRetryText.setText(R.string.SkipLink);
	                            	secondRetryText.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											doStatusSpinnerItemClick(parent, position);
										}
									});
	                            }
	                        }
	                    });
					}
				} finally {
					// Visibility is checked on the worker thread and error on the UI thread; the
					// overlay is removed and full opacity restored only when no error was set.
					if (overlay.getVisibility() == View.VISIBLE) runOnUiThread(new Runnable() {
                        public void run() {
                        	if (!error) {
		                        overlay.setVisibility(View.GONE);
		                        mainLayout.setAlpha(1f);
                        	}
                        }
                    });
				}
			}
		}.start();
	}
}
