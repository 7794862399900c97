/*
 * Lets a technician change a work order's status from a spinner, checking a chain of conditions on
 * a background thread before the change is made. changeStatus reads the chosen item and shows a
 * progress dialog. A worker thread then checks specified equipment and open payroll periods, the
 * completion rules (COD, metrics and closing call scripts, signature or receipt), the rule that
 * only one work order may be onsite or travelling, and the GPS distance from the site. Each
 * refusal posts an alert to the UI thread, puts the spinner back on the current status and returns
 * early; a change that passes every check ends in changeWorkOrderStatus. The worker thread and its
 * dialogs share state through fields such as currentStatus, newStatus, currentWOId and
 * techOverriden, and a finally block always dismisses the progress dialog.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorrilia.adapters.GpsLocation;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

	/**
	 * Adapter behind the status spinner; its positions are used to reselect the current status
	 * when a change is refused, and to find it for removal when the chosen position lies past the
	 * end of statuses.
	 */
	public ArrayAdapter<String> adapterForSpinner;
	/**
	 * Only its length is read here: a spinner position beyond its last index removes currentStatus
	 * from the adapter.
	 */
	public JSONArray statuses;
	/**
	 * Holds the location passed into changeStatus for the onsite check; getgMapsURL is either "",
	 * "gpsnotenabled" or a "latitude,longitude" pair that is split on the comma.
	 */
	private GpsLocation gMapsURL;
	/**
	 * currentWOId together with currentWODateScheduled selects this work order's row in wo_list;
	 * currentWOTechRn is passed to the completion checks and forwarded as woTechRn.
	 */
	private String currentWOId, currentWODateScheduled,currentWOTechRn;
	/**
	 * Unboxed when completing; true blocks completion unless configAutoCompleteCOD is explicitly
	 * false.
	 */
	private Boolean currentWOCOD;
	/**
	 * Set to "y" when the user confirms a change outside the allowed GPS range and to "n" when
	 * inside it, always before changeWorkOrderStatus runs on that path.
	 */
	private String techOverriden;
	/**
	 * Extras forwarded to MissingRequirements, with woTechRn added just before the forward.
	 */
	private Bundle currentBundle;

	/**
	 * newStatus is a field rather than a local so that the worker thread and the dialog listeners
	 * created later can all read the chosen value.
	 */
	private String currentStatus, newStatus;

	private void changeStatus(AdapterView<?> spinnerParent, final int position,
			final GpsLocation gMapsURL) {
		// The spinner item is turned into a plain string; every later comparison uses this text,
		// some of them trimmed or lower-cased and some exact.
		newStatus = spinnerParent.getItemAtPosition(position).toString();

		// Choosing the status that is already set does nothing: no dialog and no thread.
		// currentStatus must not be null here.
		if (!currentStatus.equals(newStatus)) {
			// Shown on the calling UI thread and declared final so the anonymous classes can
			// cancel it; every early exit cancels it, and the finally block checks it again.
			final ProgressDialog dialog = ProgressDialog.show(OpenMain.this,
					"Please Wait", "Completing status change...");
			// Database queries, geocoding and the final status change run here, off the UI thread;
			// all dialogs and spinner changes are posted back through runOnUiThread.
			new Thread() {
				public void run() {
					try {
						TechAnywhereDroid.logMessage(
								"timestamping.txt",
								"Changing status to " + newStatus + ".");
						try {
							// Applies only when configCheckOnsiteChanges is true and either the
							// old or the new status, trimmed, is onsite or travel, e.g. travel to
							// completed. A missing key throws JSONException, which is caught below
							// and skips this whole block.
							if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")
									&& (currentStatus.trim().equals("onsite")
											|| currentStatus.trim().equals("travel") 
											|| newStatus.trim().equals("onsite")
											|| newStatus.trim().equals("travel"))) {
								Cursor cursor;
								// changing to or from onsite/travel needs specified equipment on the work order
								String[] equipmentArgs = { currentWOId };
								// Counts only equipment flagged as specified and not inactive,
								// compared in lower case, so 'Y' and 'N' match as well.
								cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN "
														+ "FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' "
														+ "ORDER BY lower([Equipment Id])",
												equipmentArgs);

								// error message if there is no equipment since that is necessary to change from onsite
								if (!cursor.moveToFirst()) {
									// Alerts have to be built on the UI thread, so each refusal
									// posts a Runnable and the worker thread returns.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(
													OpenMain.this)
													.setTitle("Error")
													.setIconAttribute(
															android.R.attr.alertDialogIcon)
													.setMessage(
															"Status change could not be made since there is no specified equipment for the work order. Specified equipment is necessary for either changing to or from the onsite and travel statuses.")
													.setNeutralButton(
															"OK",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// OK hands control to updateStatusSpinner, the same
																	// callback used by the other refusal dialogs.
																	updateStatusSpinner();
																}
															})
													.setCancelable(false).show();
											// Closes the progress dialog once the alert is up, so
											// the alert does not sit behind it.
											dialog.cancel();
										}
									});
									// Closed before returning, because this early exit never
									// reaches the close call below.
									cursor.close();
									return;
								}
								cursor.close();
								// Today's date as yyyy-MM-dd, bound twice below to find a payroll
								// period whose Start Date is on or before it and whose End Date is
								// on or after it.
								Calendar c = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.getDefault());
								String strDate = sdf.format(c.getTime());

								String[] args = { strDate, strDate };
								cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Period Id], [Default Period] FROM static_labor_date_list WHERE [Start Date] <= ? AND [End Date] >= ?",
												args);
								// Opened before the try so that the finally block can close both
								// cursors whichever way the block exits.
								Cursor specifiedEquipment = TechAnywhereDroid.getDatabase(OpenMain.this)
										.rawQuery(
												"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], "
														+ "BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' "
														+ "AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
												equipmentArgs);
								// The finally below closes both cursors on every return taken
								// inside this block.
								try {
									// With no payroll period covering today, no status change is
									// allowed at all.
									if (cursor.getCount() == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setTitle("Error")
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setMessage(
																"Status change could not be made since there are no open payroll periods. Please perform a sync and, if the problem persists, then please contact the back office with this error message.")
														.setNeutralButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		updateStatusSpinner();
																	}
																})
														.setCancelable(false)
														.show();
												dialog.cancel();
											}
										});
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"ERROR - no payroll periods found. Warning shown and no status change made.");
										return;
									} else if (specifiedEquipment.getCount() == 0) {
										// This equipment refusal applies only when leaving onsite
										// or travel, and it compares currentStatus exactly,
										// without trimming.
										if (currentStatus.equals("onsite")
												|| currentStatus.equals("travel")) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new AlertDialog.Builder(
															OpenMain.this)
															.setTitle("Error")
															.setIconAttribute(
																	android.R.attr.alertDialogIcon)
															.setMessage(
																	"Status change could not be made since there is no specified piece of equipment for work order. Please specify at least one piece of equipment before making this status change.")
															.setNeutralButton(
																	"OK",
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			updateStatusSpinner();
																		}
																	})
															.setCancelable(false)
															.show();
													dialog.cancel();
												}
											});
											TechAnywhereDroid.logMessage(
													"timestamping.txt",
													"ERROR - no specified equipment found. Warning shown and no status change made.");
											return;
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
									return;
								} finally {
									cursor.close();
									specifiedEquipment.close();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// A position past the last index of statuses means the spinner holds more
						// entries than statuses; for example, with 5 statuses, position 5 gives 5
						// > 4, and currentStatus is removed from the adapter.
						if (position > statuses.length() - 1) {
							adapterForSpinner.remove(currentStatus);
						}

						// configStatusTreatAsComplete is a comma-separated list; each trimmed
						// entry is compared exactly, with case, against newStatus, so "closed,
						// done" makes "done" count as completed.
						boolean statusLinkedToCompleted = false;
						try {
							String[] completeStatusesConfig = TechAnywhereDroid.configs
									.getString("configStatusTreatAsComplete")
									.split(",");

							for (int i = 0; i < completeStatusesConfig.length; i++) {
								if (newStatus
										.equals(completeStatusesConfig[i]
												.trim())) {
									statusLinkedToCompleted = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (newStatus.equals("completed")
								|| statusLinkedToCompleted) {
							// Defaults to true, so a missing configAutoCompleteCOD keeps the COD
							// block in force; only an explicit false lets COD work orders be
							// completed here.
							boolean CODConfigNotSet = true;
							try {
								CODConfigNotSet = TechAnywhereDroid.configs.getBoolean("configAutoCompleteCOD");
							} catch (JSONException e1) {
							}
							if (currentWOCOD == true && CODConfigNotSet) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed because it is a COD work order and is only completed after an invoice is generated.")
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
							// An empty array means nothing is outstanding; otherwise every issue
							// is shown on its own line, joined by combine.
							final String[] issues;
							try {
								issues = TechAnywhereDroid
										.checkMetricsAndClosingCallScripts(
												currentWOId,
												currentWODateScheduled,
												currentWOTechRn, OpenMain.this,
												true);
							} catch (JSONException e) {
								Log.d("Error",
										"Failed to test canWOBeCompleted JSON Object");
								e.printStackTrace();
								// A JSON failure ends the change with no alert; only the progress
								// dialog is dismissed, by the finally block.
								return;
							}
							if (issues.length > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed until the following issues have been resolved: \n\n"
																+ TechAnywhereDroid
																		.combine(
																				issues,
																				"\n"))
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(
														false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
							boolean requireSignatureToClose;

							// A missing configRequireSignatureToClose aborts the change after a
							// toast rather than falling back to a default.
							try {
								requireSignatureToClose = TechAnywhereDroid.configs
										.getBoolean("configRequireSignatureToClose");
							} catch (JSONException e) {
								Log.d("TA: Errors",
										"Error in getting configRequireSignatureToClose");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												OpenMain.this,
												"Missing config.  Please contact technical support.",
												Toast.LENGTH_SHORT)
												.show();
									}
								});
								// we exit on a missing config
								return;
							}

							// When no signature is required, completion moves to the
							// MissingRequirements activity with request code 99, sent both as an
							// extra and as the request code; this method returns without calling
							// changeWorkOrderStatus.
							if (!requireSignatureToClose) {
								Intent intent = new Intent(
										OpenMain.this,
										MissingRequirements.class);
								currentBundle.putString("woTechRn",
										currentWOTechRn);
								intent.putExtra("requestCode",
										99);
								intent.putExtras(currentBundle);
								startActivityForResult(intent,
										99);
								runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												dialog.cancel();
											}
										});
								return;
							} else if (!TechAnywhereDroid
									.checkReceiptForWO(
											OpenMain.this,
											currentWOId) && !TechAnywhereDroid
									.canWOComplete(
											currentWOId, OpenMain.this,
											currentWOTechRn)) {
								// without a receipt or a completable work order the status cannot change
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												OpenMain.this)
												.setTitle(
														"Cannot Complete Work Order")
												.setMessage(
														"Work Order "
																+ currentWOId
																+ " cannot be completed until a receipt is generated.")
												.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																updateStatusSpinner();
															}
														})
												.setCancelable(
														false)
												.show();
										dialog.cancel();
									}
								});
								return;
							}
						} else if (newStatus.toLowerCase(Locale.getDefault())
										.equals("onsite") || newStatus.toLowerCase(Locale.getDefault())
										.equals("travel")) {
							TechAnywhereDroid.logMessage(
									"timestamping.txt",
									"Status is onsite or travel - entering timestamping mod section.");

							try {
								if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")) {
									// Looks for any other wo_list row at onsite, travel or end day
									// travel; a row is excluded only when both id and date match,
									// so the same work order scheduled on another date still
									// blocks.
									String[] onsiteQueryArgs = {
											currentWOId,
											currentWODateScheduled };
									Cursor cursor = TechAnywhereDroid.getDatabase(
											OpenMain.this)
											.rawQuery(
													"SELECT [Work Order Id] FROM wo_list WHERE (LOWER(Status) = 'onsite' OR LOWER(Status) = 'travel' OR Lower(Status) = 'end day travel')"
															+ " AND ([Work Order Id] != ? OR [Date Scheduled] != ?)",
													onsiteQueryArgs);
									if (cursor.getCount() != 0) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Couldn't make status change since another work order is at travel or onsite - exiting timestamping mod section.");
										// Only the first blocking work order id is named in the
										// message.
										cursor.moveToFirst();
										final String workOrderToBeCompleted = cursor
												.getString(0);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														OpenMain.this);
												builder.setIconAttribute(
														android.R.attr.alertDialogIcon)
														.setTitle(
																"Cannot Change Status")
														.setMessage(
																"Only one work order is allowed to have the status of travel, end day travel, or onsite at a time. Please complete Work Order #"
																		+ workOrderToBeCompleted
																		+ " before changing any other work order's status to onsite or travel.")
														.setNeutralButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface arg0,
																			int arg1) {
																		updateStatusSpinner();
																	}
																})
														.setCancelable(
																false)
														.show();
												dialog.cancel();
											}
										});
										cursor.close();
										return;
									}
									cursor.close();
								}
							} catch (JSONException e) {
								// A missing configCheckOnsiteChanges key aborts the change here
								// instead of skipping the check.
								e.printStackTrace();
								return;
							}
						}

						// Passed to changeWorkOrderStatus at the end; it stays true for every
						// status other than onsite, and for onsite it ends as the result of the
						// site geocoding.
						boolean checkLocation = true;
						// Copied into the field so the GPS checks below read the location given to
						// this call.
						OpenMain.this.gMapsURL = gMapsURL;
						// The distance check runs only for onsite, not for travel.
						if (newStatus
								.toLowerCase(Locale.getDefault())
								.equals("onsite")) {
							try {
								if (TechAnywhereDroid.configs.getBoolean("configCheckOnsiteChanges")) {
									// "" and "gpsnotenabled" mean there is no usable fix, so the
									// user is asked whether to override instead of having a
									// distance measured.
									if (OpenMain.this.gMapsURL
											.getgMapsURL().equals(
													"")
											|| OpenMain.this.gMapsURL
											.getgMapsURL()
											.equals("gpsnotenabled")) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Found user was not within the approved distance from the site.");
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setTitle(
																"Error")
														.setMessage(
																"According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
														.setPositiveButton(
																"YES",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
																		// YES starts its own progress dialog and thread and
																		// calls changeWorkOrderStatus with checkLocation
																		// false and techOverriden "y"; the outer thread has
																		// already returned by then.
																		final ProgressDialog d2 = ProgressDialog
																				.show(OpenMain.this, "Please Wait", "Syncing data...", true);
																		new Thread() {

																			public void run() {
																				techOverriden = "y";
																				changeWorkOrderStatus(
																						newStatus,
																						d2,
																						false);
																			};
																		}.start();
																	}
																})
														.setNegativeButton(
																"NO",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided not to change status since they are not in approved distance of site.");
																		// NO leaves the status unchanged and calls
																		// updateStatusSpinner.
																		updateStatusSpinner();
																	}
																})
														.setCancelable(
																false)
												.show();
												dialog.cancel();
											}
										});
										return;
									}

									// Reads the site address of this exact work order and date so
									// it can be geocoded.
									String[] args6 = {
											currentWOId,
											currentWODateScheduled };
									Cursor cursor = TechAnywhereDroid.getDatabase(OpenMain.this)
											.rawQuery(
													"SELECT Street, City, State, Zip FROM wo_list "
															+ "WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
													args6);

									// Stays empty when no row matches; the address is then
									// "Street,City,State Zip" built from the four columns.
									String addr = "";
									if (cursor.moveToFirst()) {
										addr = cursor.getString(0) + ","
												+ cursor.getString(1) + ","
												+ cursor.getString(2) + " "
												+ cursor.getString(3);
									}
									cursor.close();

									Location currentLocation = new Location(
											"");
									// The fix must be "latitude,longitude", e.g. "12.5,-3.25"
									// gives latitude 12.5 and longitude -3.25; a value without a
									// comma or with bad numbers throws, and the outer catch shows
									// the general error.
									String[] strings = OpenMain.this.gMapsURL
											.getgMapsURL().split(",");
									String parsedLatitudeToDouble = strings[0];
									String parsedLongitudeToDouble = strings[1];

									currentLocation
											.setLatitude((Double
													.parseDouble(parsedLatitudeToDouble)));
									currentLocation
											.setLongitude((Double
													.parseDouble(parsedLongitudeToDouble)));

									final String address = addr;
									// Geocodes the site address; null means the address could not
									// be resolved into a location.
									Location loc = GpsService
											.getLocationInfo(
													OpenMain.this,
													address);

									boolean locationFound = false;
									if (loc == null) {
										// -1 stands for "not configured": it remains when the key
										// is missing or is set to -1, and then the change goes on
										// with checkLocation false.
										double autoTravelMiles = -1;
										try {
											autoTravelMiles = TechAnywhereDroid.configs
													.getDouble("configAutoTravelMiles");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (autoTravelMiles == -1) {
											checkLocation = false;
										}
										// Copied into a final local for the Runnable; true resets
										// the spinner and shows noRouteDueToWorkLocation, false
										// shows noRouteDueToWorkLocationButContinue while the
										// change goes on.
										final boolean ncrcMod = checkLocation;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (ncrcMod) {
													int currentPosition = adapterForSpinner
															.getPosition(currentStatus);
													Spinner spinner = (Spinner) findViewById(R.id.statusSpinner);
													spinner.setSelection(currentPosition);
													noRouteDueToWorkLocation(OpenMain.this);
												} else {
													noRouteDueToWorkLocationButContinue(
															OpenMain.this,
															address, null);
												}
											}
										});
										// Only the blocking case returns; in the continue case the
										// dialog is shown while the worker thread keeps going.
										if (ncrcMod) {
											return;
										}
									} else {
										locationFound = true;
									}

									// A missing key throws JSONException, which is caught below
									// and aborts the change.
									final double gpsDistanceSetting = TechAnywhereDroid.configs
											.getDouble("configGPSRangeForAcceptableStatusChanges");

									// locationFound short-circuits first so that a null loc is
									// never dereferenced. distanceTo returns metres, so the
									// setting is taken in metres: with a setting of 500 and a
									// distance of 812.4 the user is out of range.
									if (locationFound 
											&& loc.distanceTo(currentLocation) > gpsDistanceSetting) {
										TechAnywhereDroid.logMessage(
												"timestamping.txt",
												"Found user was not within the approved distance from the site.");
										// display dialog if they are in not in approved distance
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														OpenMain.this)
														.setIconAttribute(
																android.R.attr.alertDialogIcon)
														.setTitle(
																"Error")
														.setMessage(
																"According to GPS, your current location is not within the approved distance from the site.  Would you still like to make this status change?  If you do, then the status change will be flagged for the back office.")
														.setPositiveButton(
																"YES",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided to change status anyway even though not in approved distance of site (overriden flag = 'y').");
																		// The same override as the earlier YES path, except
																		// that this thread catches its own exceptions and
																		// shows the general error alert.
																		final ProgressDialog d2 = ProgressDialog
																				.show(OpenMain.this,
																						"Please Wait",
																						"Syncing data...",
																						true);
																		new Thread() {
																			public void run() {
																				try {
																					techOverriden = "y";
																					changeWorkOrderStatus(
																							newStatus,
																							d2,
																							false);
																				} catch (Exception e) {
																					e.printStackTrace();
																					TechAnywhereDroid
																							.logMessage(
																									"timestamping.txt",
																									"General exception thrown: "
																											+ e.toString());

																					runOnUiThread(new Runnable() {
																						@Override
																						public void run() {
																							new AlertDialog.Builder(
																									OpenMain.this)
																									.setTitle(
																											"Error")
																									.setMessage(
																											"An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
																									.setNeutralButton(
																											"OK",
																											null)
																									.setCancelable(
																											false)
																									.show();
																						}
																					});
																				}
																			};
																		}
																				.start();
																	}
																})
														.setNegativeButton(
																"NO",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		TechAnywhereDroid.logMessage(
																				"timestamping.txt",
																				"User decided not to change status since they are not in approved distance of site.");
																		// NO here reselects the current status directly
																		// instead of calling updateStatusSpinner.
																		int currentPosition = adapterForSpinner
																				.getPosition(currentStatus);
																		Spinner spinner = (Spinner) findViewById(R.id.statusSpinner);
																		spinner.setSelection(currentPosition);
																	}
																})
														.setCancelable(false)
														.show();
												dialog.cancel();
											}
										});
										return;
									}
									// user passes if they are within approved range to
									// move on timestamping mod action
									techOverriden = "n";
									// True when the site was geocoded; false only on the path
									// where geocoding failed and the change was allowed to
									// continue.
									checkLocation = locationFound;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
						}
						// The same progress dialog stays open through the final status change,
						// with only its message updated.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.setMessage("Syncing data...");
							}
						});
						// Runs on the worker thread; reached only when no check above returned
						// early.
						changeWorkOrderStatus(
								newStatus, dialog,
								checkLocation);
					} catch (Exception e) {
						e.printStackTrace();
						TechAnywhereDroid.logMessage(
								"timestamping.txt",
								"General exception thrown: "
										+ e.toString());

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(OpenMain.this)
										.setTitle("Error")
										.setMessage(
												"An error occurred while attempting to make status change. It is recommended you exit this screen and retry.")
										.setNeutralButton("OK", null)
										.setCancelable(false).show();
							}
						});

					} finally {
						// Runs on every exit path, including the early returns that have already
						// cancelled the dialog, so the guard below is needed.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// make sure to dismiss our progress dialog
								try {
									// Skips the cancel when the dialog is already gone or the
									// activity is finishing; the catch absorbs any error from
									// touching a window that is being torn down.
									if (dialog != null && !isFinishing()
											&& dialog.isShowing()) {
										dialog.cancel();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});

					}
				};
			}.start();
		}
	}
}
