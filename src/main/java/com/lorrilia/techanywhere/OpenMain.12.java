/*
 * Ends the current work order. It asks whether the technician is checking out for the day, moving
 * on to a next work order, or just stopping the clock, then records location, labor and status and
 * syncs. Most choices look up the latest onsite status-change RN for currentWOId and pass it, with
 * a path, to a GpsServiceOpenMainHelper handed to requestLocation; the hotel choice instead
 * records labor directly. Worker threads compute travel home and send quick syncs, posting every
 * dialog change back through runOnUiThread. The lvOptionSelected flags keep a checkout choice from
 * being handled twice, and currentWOId, currentWOCOD, newStatus and gMapsURL must be set before
 * these methods run.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.lorrilia.adapters.GpsLocation;
import com.lorrilia.adapters.GpsServiceOpenMainHelper;
import java.util.Calendar;
import org.json.JSONException;

/**
 * Holds the current work order's state in fields shared by the dialog listeners and worker threads
 * below; the listeners run later on the UI thread and read whatever values the fields hold at that
 * moment.
 */
public class OpenMain extends BaseListActivity
{
	/**
	 * The status of the current work order.
	 */
	private String currentStatus;

	/**
	 * The id of the current work order.
	 */
	private String currentWOId;

	/**
	 * The scheduled time of the current work order.
	 */
	private String currentWOTimeScheduled;

	/**
	 * The scheduled date of the current work order.
	 */
	private String currentWODateScheduled;

	/**
	 * Whether the current work order is a COD ticket.
	 */
	private Boolean currentWOCOD;

	/**
	 * The status the work order will have after it is determined whether the
	 * user was going home or not.
	 */
	private String newStatus;

	/**
	 * <pre>
	 * Stores which document,labor timestamping change is occuring:
	 * 0 = going home
	 * 2 = not ending day
	 * </pre>
	 */
	private int whichDocumentTimestampingChange;

	/**
	 * The pages in the view pager swiper.
	 */
	private final Class<?>[] pages;

	/**
	 * The pages in the view pager swiper if the work order is a COD ticket.
	 */
	private final Class<?>[] pagesCOD;

	/**
	 * Helper passed along when requesting the location.
	 */
	private GpsServiceOpenMainHelper helper;

	/**
	 * Whether an option of the checking out dialog has already been handled.
	 */
	private boolean lvOptionSelected;

	/**
	 * Whether the checking out action has already been started.
	 */
	private boolean lvOptionSelected2;

	/**
	 * Location whose URL holds the latitude and longitude, separated by a
	 * comma.
	 */
	private GpsLocation gMapsURL;

	/**
	 * Runs at most once per instance because of lvOptionSelected2. When configAutoTravelMiles can
	 * be read, it asks whether the user is checking out; when the key is missing, it goes straight
	 * to the STOPPING_CLOCK location path.
	 */
	private void performNoNextWorkOrderSelectedActionLV()
	{
		if (!lvOptionSelected2)
		{
			// Set before anything else, so a second call, such as from a repeated tap, does
			// nothing.
			lvOptionSelected2 = true;

			double travelMiles;

			try
			{
				travelMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// -1 marks the setting as absent; a configured value of exactly -1 takes the same
				// branch as a missing key.
				travelMiles = -1;
			}

			if (travelMiles != -1)
			{
				TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they are checking out for the day.");

				// create Yes No dialog and onclick listener
				AlertDialog.Builder checkingOutDialog = new AlertDialog.Builder(OpenMain.this).setTitle("Please Confirm")
						.setMessage("Are you checking out for the day?")
						// Yes going home
						.setPositiveButton("Yes, going home.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 0 marks the going-home change; it is written even when
								// lvOptionSelected is already true.
								whichDocumentTimestampingChange = 0;

								TechAnywhereDroid.logMessage("timestamping.txt", "User selected going home for the day.");
								Cursor get;

								String statusChangeRN = "-1";

								// CAST makes MAX compare RNs as numbers, so rows "2" and "10" give
								// 10 rather than the text maximum "2"; the result is the latest
								// onsite change for this work order.
								get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
										"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
										new String[] { "onsite", currentWOId });

								if (get.moveToFirst())
								{
									statusChangeRN = get.getString(0);
								}

								get.close();

								// if the option hasn't been selected
								if (!lvOptionSelected)
								{
									// Unlike the other two buttons, this branch leaves
									// lvOptionSelected unchanged here; the helper carries the
									// GOING_HOME path and RN into requestLocation.
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.GOING_HOME);
									helper.setStatusChangeRN(statusChangeRN);
									requestLocation(true, helper);
								}
							}
						})
						// Yes going somewhere else
						.setNeutralButton("Yes, going to hotel, etc.", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								TechAnywhereDroid.logMessage("timestamping.txt", "User selected going elsewhere for the day.");

								// if the option hasn't been selected
								if (!lvOptionSelected)
								{
									Cursor get;

									String statusChangeRN = "-1";

									get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
											new String[] { "onsite", currentWOId });

									if (get.moveToFirst())
									{
										statusChangeRN = get.getString(0);
									}

									get.close();

									// Set before any writes, so pressing a button again skips this
									// whole block.
									lvOptionSelected = true;
									currentStatus = "end day travel";
									// currentStatus is updated first so
									// changeStatusToEndDayTraveling sees "end day travel".
									changeStatusToEndDayTraveling(false);

									// Index of the last swiper page: with five pages this is 4.
									// The COD page list is used instead when currentWOCOD is true.
									int pageBeingAppended = pages.length - 1;
									if (currentWOCOD)
									{
										pageBeingAppended = pagesCOD.length - 1;
									}

									String latitudeBeingAppended = "";
									String longitudeBeingAppended = "";

									// if the url is not empty
									if (!gMapsURL.getgMapsURL().equals(""))
									{
										String[] latLongSplit = gMapsURL.getgMapsURL().split(",");
										latitudeBeingAppended = latLongSplit[0];
										longitudeBeingAppended = latLongSplit[1];
									}

									// create onsite labor
									createOnsiteLabor(TechAnywhereDroid.getDatabase(OpenMain.this), currentWOId, currentWODateScheduled,
											currentWOTimeScheduled, latitudeBeingAppended, longitudeBeingAppended, "-1", false, true,
											statusChangeRN, Calendar.getInstance());

									boolean hasEquipmentSpecified = false;

									// Same count as hasSinglePieceOfEquipment: active, specified
									// equipment, compared case-insensitively.
									Cursor getEquipment = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'",
											new String[] { currentWOId });

									if (getEquipment.moveToFirst())
									{
										if (getEquipment.getInt(0) == 1)
										{
											// exactly one piece of equipment
											// is specified
											hasEquipmentSpecified = true;

										}
									}

									getEquipment.close();

									if (hasEquipmentSpecified)
									{
										// Opens the missing-requirement screen on the last page,
										// but only when exactly one piece of equipment matched.
										startMissingRequirementActivity(OpenMain.this, pageBeingAppended);
									}
								}
								
							}
						})
						// No, don't need to keep the clock going
						.setNegativeButton("NO", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 2 marks the not-ending-day change.
								whichDocumentTimestampingChange = 2;
								TechAnywhereDroid.logMessage("timestamping.txt", "User selected no when asked if checking out for the day.");

								if (!lvOptionSelected)
								{
									Cursor get;

									String statusChangeRN = "-1";

									get = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
											"SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?",
											new String[] { "onsite", currentWOId });

									if (get.moveToFirst())
									{
										statusChangeRN = get.getString(0);
									}

									get.close();

									lvOptionSelected = true;
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.NOT_CHECKING_OUT);
									helper.setStatusChangeRN(statusChangeRN);
									requestLocation(true, helper);
								}

							}
						}).setCancelable(false);

				// Not cancelable, so back cannot dismiss it; one of the three buttons must be
				// chosen.
				checkingOutDialog.show();
			}
			else
			{
				// No RN is set on this helper, unlike the dialog paths.
				helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.STOPPING_CLOCK);
				requestLocation(true, helper);
			}
		}
	}

	/**
	 * True only when the count is exactly 1. A count of 0 or 2 gives false, as does an empty
	 * cursor.
	 */
	private boolean hasSinglePieceOfEquipment()
	{
		boolean hasEquipmentSpecified = false;

		Cursor getEquipment = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
				"SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'",
				new String[] { currentWOId });

		if (getEquipment.moveToFirst())
		{
			if (getEquipment.getInt(0) == 1)
			{
				// exactly one piece of equipment is specified
				hasEquipmentSpecified = true;

			}
		}

		getEquipment.close();

		return hasEquipmentSpecified;
	}

	/**
	 * Must be called on the UI thread, since it shows the progress dialog before starting the
	 * worker. The statusChangeRN is passed unchanged to calculateTravelTimeHome and to any retry.
	 */
	private void buildTravelTimeHomeCalculationThread(final String statusChangeRN)
	{
		final ProgressDialog dialog = ProgressDialog.show(OpenMain.this, "Please Wait",
				"Calculating travel distance to home...");

		Thread t = new Thread()
		{
			public void run()
			{
				// index of the last page
				int lastPagePosition;

				// Index of the last page of whichever page set is in use; it is final-effectively
				// so the error listeners can read it.
				if (currentWOCOD)
				{
					lastPagePosition = pagesCOD.length - 1;
				}
				else
				{
					lastPagePosition = pages.length - 1;
				}

				try
				{
					// Runs off the UI thread; any exception from the calculation or the equipment
					// query lands in the catch below.
					calculateTravelTimeHome(true, true, statusChangeRN);

					// check for number of equipment pieces
					if (hasSinglePieceOfEquipment())
					{
						startMissingRequirementActivity(OpenMain.this, lastPagePosition);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					TechAnywhereDroid.logMessage("timestamping.txt", "General exception thrown: " + e.toString());

					// The worker thread cannot build views, so the retry dialog is posted to the
					// UI thread.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(OpenMain.this)
									.setTitle("Error")
									.setMessage(
											"An error occurred while attempting to calculate travel distance to home. Would you like to retry?")
									.setPositiveButton("YES", new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{

											// Retry shows a new progress dialog and starts a new
											// thread with the same RN; this listener already runs
											// on the UI thread, as that requires.
											buildTravelTimeHomeCalculationThread(statusChangeRN);

										}
									}).setNeutralButton("NO", new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Declining a retry opens the last page whatever the
											// equipment count, whereas success opens it only for
											// exactly one piece.
											startMissingRequirementActivity(OpenMain.this, lastPagePosition);
										}
									}).setCancelable(false).show();
						}
					});
				}
				finally
				{
					// Dismisses the progress dialog on both success and failure; on failure this
					// runs after the error dialog has been posted.
					OpenMain.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							dialog.cancel();
						}

					});
				}
			}
		};

		t.start();
	}

	/**
	 * The database check runs on the calling thread; only the dialog work is posted to the UI
	 * thread.
	 */
	private void buildNextWorkOrderConfirmationDialog()
	{
		final boolean isThereAWOInTheDatabase = doesDatabaseContainPossibleNextWorkOrder();

		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A newStatus of "travel" (after trimming) does nothing. Otherwise, with no
				// candidate work order, it goes straight to performNoNextWorkOrderSelectedAction,
				// and with one it asks the user. newStatus must be non-null.
				if (!isThereAWOInTheDatabase || newStatus.trim().equals("travel"))
				{
					if (!newStatus.trim().equals("travel"))
					{
						performNoNextWorkOrderSelectedAction();
					}
				}
				else
				{
					TechAnywhereDroid.logMessage("timestamping.txt", "Asking user if they want to begin clock for next work order.");
					new AlertDialog.Builder(OpenMain.this)
							.setTitle("Please Select Next Work Order")
							.setMessage(
									"You are about to be clocked out of this work order.  Would you like to select your next work order at this time and begin the clock for that work order?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									TechAnywhereDroid.logMessage("timestamping.txt", "User decided to pick next work order.");

									TechAnywhereDroid
											.logMessage("timestamping.txt", "Starting intent for Search Work Orders (request code = 8).");
									// get the select next work order
									helper = new GpsServiceOpenMainHelper(GpsServiceOpenMainHelper.PATHS.SELECTING_NEXT_WORK_ORDER);
									// Choosing a next work order goes through requestLocation with
									// the SELECTING_NEXT_WORK_ORDER path.
									requestLocation(true, helper);

								}
							}).setNegativeButton("NO", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									TechAnywhereDroid.logMessage("timestamping.txt", "User did not pick next work order.");
									performNoNextWorkOrderSelectedAction();
								}
							}).setCancelable(false).show();
				}
			}
		});
	}

	/**
	 * Posts to the UI thread, so it can be called from worker threads; the null listener on OK
	 * only dismisses.
	 */
	private void buildNoInternetErrorDialog()
	{
		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
						.setMessage("Could not retrieve address information from Google due to lack of Internet access.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * Posts to the UI thread like the internet error; OK only dismisses.
	 */
	private void buildAddressErrorDialog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage(
								"The address supplied in the next work order could not be found by Google Maps. Please inform the back office of the address error.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * configSendLaborOnStatusChange defaults to true when it cannot be read. It selects the
	 * message list {5, 3, 0} or just {0}, and sync errors are only printed.
	 */
	private void sendQuickSync(final ProgressDialog dialog)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					boolean configSendLaborOnStatusChange = true;

					try
					{
						configSendLaborOnStatusChange = TechAnywhereDroid.configs.getBoolean("configSendLaborOnStatusChange");

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// message types of MessageBuilder
					if (configSendLaborOnStatusChange)
					{
						Sync.quickSync(OpenMain.this, new int[] { 5, 3, 0 }, 0, null, null);
					}
					else
					{
						Sync.quickSync(OpenMain.this, new int[] { 0 }, 0, null, null);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Always dismisses the caller's progress dialog, even after a failed sync.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							dialog.cancel();
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Same config switch as sendQuickSync, but with lists {3, 5, 0} or {0} and second argument 4.
	 * On failure it sets result 1 and finishes the activity, while on success the activity stays
	 * open.
	 */
	private void sendCompleteWO(final ProgressDialog dialog)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					boolean configSendLaborOnStatusChange = true;

					try
					{
						configSendLaborOnStatusChange = TechAnywhereDroid.configs.getBoolean("configSendLaborOnStatusChange");

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// message types of MessageBuilder
					if (configSendLaborOnStatusChange)
					{
						Sync.quickSync(OpenMain.this, new int[] { 3, 5, 0 }, 4, null, null);
					}
					else
					{
						Sync.quickSync(OpenMain.this, new int[] { 0 }, 4, null, null);
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();

					// Posted before the finally runnable, so it runs first. By the time the
					// finally runnable runs, isFinishing() is true and the second cancel is
					// skipped.
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (dialog != null)
							{
								dialog.cancel();
							}

							setResult(1);
							finish();
						}
					});
				}
				finally
				{
					OpenMain.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The dialog is not null-checked here; on success it must be non-null.
							if (!isFinishing())
							{
								dialog.cancel();
							}
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Posts the error to the UI thread; OK only dismisses it.
	 */
	private void buildMissingLaborOrPayTypeError()
	{
		OpenMain.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage(
								"Missing labor type or pay type in static data list. Please perform a sync as soon as possible, or, if this message persists, then please contact technical support.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

	/**
	 * First back press hides a visible overlay and restores the main layout's full opacity; only
	 * when no overlay is showing does back get its normal behavior.
	 */
	@Override
	public void onBackPressed()
	{
		if (findViewById(R.id.overlay).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.overlay).setVisibility(View.GONE);
			findViewById(R.id.mainLayout).setAlpha(1.0f);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Empty body without a super call, so the inherited focus handling never runs for this screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
}
