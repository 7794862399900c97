/*
 * Splits a block of worked time on a work order into regular, overtime and doubletime labor rows
 * and writes them to the local SQLite database. createAutoLaborEntry reads the technician's
 * country, pay types and labor type, config values from TechAnywhereDroid.configs, and the hours
 * already recorded for the day and the pay week. It then applies weekly, daily, Canadian 12-hour
 * and rest-day rules to decide how many of the new hours fall into each pay type. It depends on
 * the activity fields currentWOId, currentWOCOD, currentWOTechRn and techOverriden being set
 * before it runs. The rows are inserted in one transaction, together with an update to the
 * status-change record that lists the ids of the new entries.
 */
package com.lorrilia.techanywhere;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;

public class OpenMain extends BaseListActivity {

	/**
	 * currentWOId is the loaded work order, used when the caller passes no id; currentWOTechRn is
	 * handed to the requirement-table update for each new row; techOverriden is copied as-is into
	 * every labor row.
	 */
	private String currentWOId, currentWOTechRn, techOverriden;
	/**
	 * Decides whether the labor type's unit price is charged; it is unboxed when the price is
	 * read, so it must be non-null before an entry is created.
	 */
	private Boolean currentWOCOD;
	public String time;



	/**
	 * Returns false after showing a dialog when the entry is refused: negative hours, no
	 * equipment, an unknown overtime rule, or a missing labor or pay type. It returns true
	 * otherwise, including when a JSONException or ParseException is caught and printed before
	 * anything is inserted. A payCode of "travel" selects the travel pay and labor types, and the
	 * distance-based hours when configured. startTime and endTime may be null; the rows then get
	 * empty time strings. RN selects the wo_status_change_list row that records the new entry ids.
	 */
	private boolean createAutoLaborEntry(double totalTime, double totalBillable, String payCode, String currentWOId, String currentWOEquipRn, double totalMileage, Calendar recDate, final Date startTime, final Date endTime, String RN) {

		try {
			TechAnywhereDroid.logMessage("timestamping.txt", "Start of createAutoLaborEntry()...");
			TechAnywhereDroid.logMessage("timestamping.txt", "Start time: " + startTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "End time: " + endTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "Hours: " + totalTime + ".");
			TechAnywhereDroid.logMessage("timestamping.txt", "Billable hours: " + totalBillable + ".");

			// Formats the start and stop times that are written into each labor row.
			SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			Date startTimeToUse = startTime, endTimeToUse = endTime;

			// if start or end time falls on another day, clamp it to the start or end of the record date
			if (startTimeToUse != null) {
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(startTimeToUse);
				// Only the day of month (Calendar.DATE) is compared; when it differs, the hour,
				// minute and second are replaced and the calendar's own date is left as it is.
				if (recDate.get(Calendar.DATE) != calStart.get(Calendar.DATE)) {
					calStart.set(Calendar.HOUR_OF_DAY,0);
					calStart.set(Calendar.MINUTE, 0);
					calStart.set(Calendar.SECOND, 1);
					startTimeToUse = calStart.getTime();
				}
			}
			if (endTime != null) {
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(endTime);
				if (recDate.get(Calendar.DATE) != calEnd.get(Calendar.DATE)) {
					// The end time becomes 23:59:59 on its own date, the latest second of that
					// day.
					calEnd.set(Calendar.HOUR_OF_DAY,23);
					calEnd.set(Calendar.MINUTE, 59);
					calEnd.set(Calendar.SECOND, 59);
					endTimeToUse = calEnd.getTime();
				}
			}

			// check if hours are negative
			if ((totalTime < 0) || (totalBillable < 0)) {
				// runOnUiThread lets the dialog show even when this method runs on a worker
				// thread; the method returns without waiting for the user to press OK.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(OpenMain.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("Error in calculated time difference - found stop time to be before start time. This may happen when moving between time zones or when manually setting the device's date and time. A time entry will NOT be created.")
								.setNeutralButton("OK", null)
								.setCancelable(false)
								.show();
					}
				});
				TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: Returning out of " +
						"createAutoLaborEntry() since hours or billable hours are less than zero. " +
						"(hours: " + totalTime + ", billable hours: " + totalBillable);
				return false;
			}

			// determine whether tech is Canadian or American
			Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT * FROM tech_info_list WHERE tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			boolean isCanadian;
			// Column 12 of tech_info_list holds the country code, compared case-insensitively with
			// "ca"; when no technician row exists, the technician is treated as not Canadian.
			isCanadian = cursor.moveToFirst() && cursor.getString(12).toLowerCase(Locale.getDefault()).equals("ca");

			// get config value for miles per hour, used to calculate travel time from distance
			double configAutoTravelMiles;
			try {
				// -1 is the sentinel for a missing config and turns off the distance-based travel
				// hours further down.
				configAutoTravelMiles = TechAnywhereDroid.configs.getDouble("configAutoTravelMiles");
			} catch (JSONException ex) {
				ex.printStackTrace();
				configAutoTravelMiles = -1;
			}

			// fall back to the loaded work order when no id is passed
			if (currentWOId == null) {
				// The parameter shadows the field, so this replaces only the local id with the
				// activity's loaded work order.
				currentWOId = this.currentWOId;
			}

			TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create an automatic " +
					"labor entry for work order " + currentWOId + ".");

			// Lists the active, specified equipment on the work order, sorted by lowercase id;
			// only the first row is used, and only when the caller passed no equipment.
			Cursor cursor3 = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
					"SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])",
					new String[]{currentWOId});

			// fall back to the first specified equipment when none is passed
			if (currentWOEquipRn == null) {
				if (cursor3.moveToFirst()) {
					// Column 0 is the [Equip/Service Id] alias, and that value is what the labor
					// rows store as the equipment.
					currentWOEquipRn = cursor3.getString(0);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(OpenMain.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage("Could not find any equipment to put time against - a labor entry will NOT be generated. Please inform the back office of this error.")
									.setNeutralButton("OK", null)
									.setCancelable(false)
									.show();
						}
					});
					TechAnywhereDroid.logMessage("timestamping.txt", "ERROR: Returning out of " +
							"createAutoLaborEntry() since no equipment was found.");
					return false;
				}
			}

			// get pay period id that appropriately applies to this labor entry
			Cursor cursor2 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT * FROM static_labor_date_list", null);
			String periodId = "";
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date currentDate = recDate.getTime();
			// Both period bounds are exclusive, so a record date equal to a period's start or end
			// date does not match it. A matching period flagged 'y' in column 4 wins and stops the
			// loop. Otherwise the last matching period found is kept, and periodId stays empty
			// when none match.
			if (cursor2.moveToFirst()) {
				while (!cursor2.isAfterLast()) {
					Date periodStartDate = sdf2.parse(cursor2.getString(0));
					Date periodEndDate = sdf2.parse(cursor2.getString(1));

					boolean isInPeriod;
					isInPeriod = (currentDate.after(periodStartDate) && currentDate.before(periodEndDate));

					if (isInPeriod && (cursor2.getString(4).toLowerCase(Locale.getDefault()).equals("y"))) {
						periodId = cursor2.getString(3);
						break;
					} else if (isInPeriod) {
						periodId = cursor2.getString(3);
					}

					cursor2.moveToNext();
				}
			} else {
				// Execution continues after this dialog, so the entry is still built with an empty
				// periodId.
				new AlertDialog.Builder(OpenMain.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Error")
						.setMessage("There are currently no active payroll periods, please contact your company dispatcher.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setCancelable(false)
						.show();
			}

			// JSONObject.getString throws JSONException when a key is absent; the outer handler
			// catches it, nothing is inserted, and the method still returns true.
			String travelOvertimePayCode = TechAnywhereDroid.configs.getString("configOvertimePayTypeForTravel"),
					travelDoubletimePayCode = TechAnywhereDroid.configs.getString("configDoubletimePayTypeForTravel");
			String overtimePayCode = "", doubletimePayCode = "";
			// Loads the technician's own overtime and doubletime pay type ids through
			// tech_pay_type_ot_rn and tech_pay_type_dt_rn. They stay empty strings when no row
			// joins, and they are used to classify hours already on file.
			Cursor cursor8 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			if (cursor8.moveToFirst()) {
				String overtimePayCode2 = cursor8.getString(0);
				overtimePayCode = overtimePayCode2;
			}
			Cursor cursor9 = TechAnywhereDroid.getDatabase(this).rawQuery(
					"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_dt_rn AND tech_id = ?",
					new String[]{TechAnywhereDroid.TechnicianId});
			if (cursor9.moveToFirst()) {
				String doubletimePayCode2 = cursor9.getString(0);
				doubletimePayCode = doubletimePayCode2;
			}
			cursor9.close();

			// get start week day, -1 if not configured
			int startWeekDay;
			try {
				// Compared with Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday; -1
				// means per-period totals are used instead of a pay week.
				startWeekDay = TechAnywhereDroid.configs.getInt("configPayWeekStartDate");
			} catch (JSONException ex) {
				ex.printStackTrace();
				startWeekDay = -1;
			}

			SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);

			try {
				Cursor cursor7 = db.rawQuery(
						"SELECT * FROM tech_info_list WHERE tech_id = ?",
						new String[]{TechAnywhereDroid.TechnicianId});
				String defaultPayCode = "";
				if (cursor7.moveToFirst()) {
					// Column 4 of tech_info_list is the technician's regular pay type, used for
					// non-travel regular hours.
					defaultPayCode = cursor7.getString(4);
				}
				cursor7.close();

				// for travel, calculate the hours from the distance
				if (configAutoTravelMiles != -1 && payCode.equals("travel")) {
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Calculating distance with ratio.");
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Distance: " + totalMileage + ".");
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Miles per hour: " + configAutoTravelMiles + ".");
					double miles = totalMileage;
					double hours;
					double ratio = (double)configAutoTravelMiles;
					hours = miles / ratio;
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Result: " + hours + ".");

					// adjust the entry based on config values
					double[] results;
					results = roundHoursAndBillable("TravelToOnsite", hours);
					totalBillable = results[0];
					totalTime = results[1];
					TechAnywhereDroid.logMessage("timestamping.txt",
							"Rounded results {hours = "+totalTime+", " +
									"billableHours = "+totalBillable+"}");
				}

				// hours already entered on the record date, split by pay type
				Calendar laborDateCal = Calendar.getInstance();
				laborDateCal.setTime(recDate.getTime());
				double dayDtTotal = 0, dayRegTotal = 0, dayOtTotal = 0;
				String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(laborDateCal.getTime());
				// Sums the hours already logged on the record date for each pay type. Each sum is
				// sorted into overtime, doubletime or regular by matching against both the
				// technician's codes and the travel codes.
				Cursor cursor11 = TechAnywhereDroid.getDatabase(this).rawQuery(
						"SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]",
						new String[]{dateString});
				if (cursor11.moveToFirst()) {
					while (!cursor11.isAfterLast()) {
						if (cursor11.getString(0) != null) {
							if (cursor11.getString(1).equals(overtimePayCode) || cursor11.getString(1).equals(travelOvertimePayCode)) {
								dayOtTotal += Double.parseDouble(cursor11.getString(0));
							} else if (cursor11.getString(1).equals(doubletimePayCode) || cursor11.getString(1).equals(travelDoubletimePayCode)) {
								dayDtTotal += Double.parseDouble(cursor11.getString(0));
							} else {
								dayRegTotal += Double.parseDouble(cursor11.getString(0));
							}
						}

						cursor11.moveToNext();
					}
				}

				// hours entered in the pay week so far, or in the pay period when no week start is set
				double weekDtTotal = dayDtTotal, weekRegTotal = dayRegTotal, weekOtTotal = dayOtTotal;
				// Counts back from the record date to the configured week start day. For example,
				// a Wednesday (4) with a Monday (2) start gives count 2, so Tuesday and Monday are
				// added to the day totals already held. The loop ends only when DAY_OF_WEEK equals
				// startWeekDay, so the config must be in 1 to 7.
				if (startWeekDay != -1) {
					Calendar cal = Calendar.getInstance(Locale.getDefault());
					cal.setTime(laborDateCal.getTime());
					int count = 0;
					while (cal.get(Calendar.DAY_OF_WEEK) != startWeekDay) {
						count++;
						cal.set(Calendar.DATE, cal.get(Calendar.DATE)-1);
					}
					// Resets the calendar to the record date, because the day totals already cover
					// it and the summing loop starts from the day before.
					laborDateCal.setTime(recDate.getTime());
					for (int z = 0; z < count; z++) {
						laborDateCal.set(Calendar.DATE, laborDateCal.get(Calendar.DATE) - 1);
						String dateString2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(laborDateCal.getTime());
						Cursor cursorA = TechAnywhereDroid.getDatabase(OpenMain.this).rawQuery(
								"SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]",
								new String[]{dateString2});
						if (cursorA.moveToFirst()) {
							while (!cursorA.isAfterLast()) {
								if (cursorA.getString(0) != null) {
									if (cursorA.getString(1).equals(overtimePayCode) || cursorA.getString(1).equals(travelOvertimePayCode)) {
										weekOtTotal += cursorA.getDouble(0);
									} else if (cursorA.getString(1).equals(doubletimePayCode) || cursorA.getString(1).equals(travelDoubletimePayCode)) {
										weekDtTotal += cursorA.getDouble(0);
									} else {
										weekRegTotal += cursorA.getDouble(0);
									}
								}
								cursorA.moveToNext();
							}
						}
						cursorA.close();
					}
				} else {
					// Without a week start, the whole pay period's hours of every pay type go into
					// weekRegTotal, and the overtime and doubletime week totals keep their day
					// values.
					Cursor cursor12 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT SUM(Hours) FROM wo_labor_list WHERE [Period Id] = ?",
							new String[]{periodId});
					if (cursor12.moveToFirst()) {
						if (cursor12.getString(0) != null) {
							weekRegTotal = cursor12.getDouble(0);
						}
					}
					cursor12.close();
				}

				// overtime and doubletime hours of the new entry
				double otTotal, dtTotal;
				// The "week" rule, used only for non-Canadian technicians, is a plain 40-hour
				// weekly threshold. For example, with 36 regular hours in the week and a 6-hour
				// entry, 2 hours become overtime and 4 stay regular; at 40 or more, the whole
				// entry is overtime. No doubletime applies under this rule.
				if (!(TechAnywhereDroid.configs.getString("configOvertimeRule").equals("day")) && !isCanadian) {
					if (TechAnywhereDroid.configs.getString("configOvertimeRule").equals("week")) {
						if (weekRegTotal >= 40) {
							otTotal = totalTime;
							totalTime = 0;
						} else {
							otTotal = weekRegTotal + totalTime - 40;
							if (otTotal < 0)
								otTotal = 0;
							totalTime = totalTime - otTotal;
						}
						dtTotal = 0;
					} else {
						// Any configOvertimeRule other than "day" or "week" (for non-Canadian
						// technicians) refuses the entry.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(OpenMain.this)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle("Error")
										.setMessage("Error in configs - configOvertimeRule not properly set. A labor entry will NOT generated. Please contact technical support.")
										.setNeutralButton("OK", null)
										.setCancelable(false)
										.show();
							}
						});
						TechAnywhereDroid.logMessage("timestamping.txt",
								"ERROR: configOvertimeRule not properly set");
						return false;
					}
				} else {
					boolean isRestDay = false;
					// if it's Canadian time, also check this for double time
					if (isCanadian) {
						Calendar recDate2 = Calendar.getInstance();
						recDate2.setTime(recDate.getTime());
						// Tests whether the record date is the last day of the pay week: the day
						// before startWeekDay, with a Sunday (1) start wrapping to Saturday (7).
						// For example, a Monday (2) start makes Sunday (1) the last day.
						if (((startWeekDay == 1) && (recDate2.get(Calendar.DAY_OF_WEEK) == 7)) || (startWeekDay-1 == recDate2.get(Calendar.DAY_OF_WEEK))) {
							// last day of the pay week is a rest day unless one of the six days before has no hours
							Cursor cursorMon = null;
							boolean foundEmptyDay = false;
							// Walks back through the six days before the record date. A day with
							// no labor rows makes SUM return null, and finding one such day means
							// the date is not a rest day.
							for (int z = 0; z < 6; z++) {
								recDate2.set(Calendar.DATE, recDate2.get(Calendar.DATE) - 1);
								String dateString3 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(recDate2.getTime());
								cursorMon = TechAnywhereDroid.getDatabase(this).rawQuery(
										"SELECT SUM(Hours) FROM wo_labor_list WHERE Date = ?",
										new String[]{dateString3});
								if (cursorMon.moveToFirst() && cursorMon.getString(0) == null && cursorMon.getDouble(0) == 0) {
									foundEmptyDay = true;
									break;
								}
							}
							if (cursorMon != null) {
								cursorMon.close();
							}
							isRestDay = !foundEmptyDay;
						}
					}
					// On a rest day, the first 8 hours of the day (counting hours already logged)
					// are overtime and the rest is doubletime. For example, 5 hours logged plus a
					// 6-hour entry gives 3 overtime and 3 doubletime hours. When more than 8 hours
					// are already logged, the whole entry is doubletime.
					if (isRestDay) {
						double total = dayRegTotal + dayOtTotal + dayDtTotal;
						if (total > 8) {
							otTotal = 0;
						} else {
							if (total + totalTime > 8) {
								totalTime = total + totalTime - 8;
								otTotal = 8 - total;
							} else {
								otTotal = totalTime;
								totalTime = 0;
							}
						}
						dtTotal = totalTime;
						totalTime = 0;
					} else {
						if (isCanadian) {
							// A Canadian daily cap: hours past 12 in the day are doubletime. For
							// example, 10 hours logged plus a 4-hour entry gives 2 doubletime
							// hours and leaves 2 hours for the overtime check.
							double total = dayRegTotal + dayDtTotal + dayOtTotal;

							if ((total + totalTime) > 12) {
								if (total < 12) {
									dtTotal = total + totalTime - 12;
									totalTime = totalTime - dtTotal;
								} else {
									dtTotal = totalTime;
									totalTime = 0;
								}
							} else {
								dtTotal = 0;
							}
						} else {
							dtTotal = 0;
						}
						if (totalTime > 0) {
							double weeklyOt;
							// When the week's regular hours, net of its overtime and doubletime,
							// already reach 40, weekly overtime is the entry minus the day's
							// logged overtime and doubletime. Otherwise it is the part of the
							// entry that pushes the week past 40.
							if ((weekRegTotal - weekOtTotal - weekDtTotal) >= 40) {
								weeklyOt = totalTime - dayOtTotal - dayDtTotal;
							} else {
								weeklyOt = weekRegTotal + totalTime - 40;
							}

							double dailyOt;
							if (dayRegTotal >= 8) {
								dailyOt = totalTime;
							} else {
								dailyOt = dayRegTotal + totalTime - 8;
							}

							// the larger of weekly and daily overtime applies
							otTotal = (weeklyOt > dailyOt) ? weeklyOt : dailyOt;
							if (otTotal < 0)
								otTotal = 0;
							totalTime = totalTime - otTotal;
						} else
							otTotal = 0;
					}
				}


				// Travel entries take all three pay types from configs. Each missing pay type
				// refuses the entry only when its share of the hours would round above 0.00.
				if (payCode.equals("travel")) {
					defaultPayCode = TechAnywhereDroid.configs.getString("configPayTypeForTravel");
					overtimePayCode = TechAnywhereDroid.configs.getString("configOvertimePayTypeForTravel");
					doubletimePayCode = TechAnywhereDroid.configs.getString("configDoubletimePayTypeForTravel");

					if (defaultPayCode.trim().equals("")) {
						if (totalTime>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (overtimePayCode.trim().equals("")) {
						if (otTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (doubletimePayCode.trim().equals("")) {
						if (dtTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}
				} else {
					// Non-travel entries re-read the technician's overtime and doubletime pay
					// types, since the travel configs are not used here.
					Cursor cursor8b = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor8b.moveToFirst()) {
						String overtimePayCode2 = cursor8b.getString(0);
						overtimePayCode = overtimePayCode2;
					}
					Cursor cursor9b = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_dt_rn AND tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor9b.moveToFirst()) {
						String doubletimePayCode2 = cursor9b.getString(0);
						doubletimePayCode = doubletimePayCode2;
					}

					if (defaultPayCode.trim().equals("")) {
						if (totalTime>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (overtimePayCode.trim().equals("")) {
						if (otTotal>0.0049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}

					if (doubletimePayCode.trim().equals("")) {
						if (dtTotal>0.049) {
							buildMissingLaborOrPayTypeError();
							TechAnywhereDroid.logMessage("timestamping.txt",
									"ERROR: Missing labor or pay type in static data list.");
							return false;
						}
					}
					cursor9b.close();
				}


				// get labor type according to pay code
				String laborType = "";
				// Travel uses the travel labor type config; otherwise column 3 of the technician
				// row supplies the labor type. A labor type not found in static_labor_type_list
				// refuses the entry.
				if (payCode.toLowerCase(Locale.getDefault()).equals("travel")) {
					laborType = TechAnywhereDroid.configs.getString("configLaborTypeForTravel");
				} else {
					Cursor cursor24 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT * FROM tech_info_list WHERE tech_id = ?",
							new String[]{TechAnywhereDroid.TechnicianId});
					if (cursor24.moveToFirst()) {
						laborType = cursor24.getString(3);
					}
				}

				// get labor type description and price
				Cursor cursor19 = TechAnywhereDroid.getDatabase(this).rawQuery(
						"SELECT Description, [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?",
						new String[]{laborType});

				String laborTypeDesc = "";
				String unitPrice = "0.00";
				if (cursor19.moveToFirst()) {
					laborTypeDesc = cursor19.getString(0);
					// Without the flag, unitPrice stays "0.00", so every row's total cost is zero.
					if (currentWOCOD) {
						unitPrice = cursor19.getString(1);
					}
				} else {
					buildMissingLaborOrPayTypeError();
					TechAnywhereDroid.logMessage("timestamping.txt",
							"ERROR: Missing labor or pay type in static data list.");
					return false;
				}

				SQLiteDatabase db67890 = TechAnywhereDroid.getDatabase(this);
				// Gives 'N' when the work order is not taxable, otherwise the tax group's TaxLabor
				// flag; it stays empty when the work order has no matching tax group.
				Cursor cursor2345611 = db67890.rawQuery(
						"SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?",
						new String[]{currentWOId});
				String taxable = "";
				if (cursor2345611.moveToFirst()) {
					taxable = cursor2345611.getString(0);
				}

				// Calculate total cost
				BigDecimal priceBD = new BigDecimal(unitPrice);
				// Cost is unit price times billable hours, rounded half-up to cents; for example,
				// 85.00 times 1.5 gives 127.50. The same total is written on every row created for
				// this entry.
				BigDecimal totalCostBD = priceBD.multiply(new BigDecimal(totalBillable));
				totalCostBD = totalCostBD.setScale(2, BigDecimal.ROUND_HALF_UP);

				ArrayList<ArrayList<String>> rows = new ArrayList<>();
				ArrayList<String> entryIds = new ArrayList<>();

				String dateString2, timeString, time2String;

				TechAnywhereDroid.logMessage("timestamping.txt", "Calculated " +
						"totals: hours = " + totalTime+", ot hours = " +
						otTotal + ", dt hours = "+dtTotal);

				// insert regular time
				if (totalTime > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create regular " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", hours = " + totalTime + ", billable hours = " + totalBillable + ", labor " +
							"type = " + laborType + ", pay type = " + defaultPayCode + "}");

					// Advances the running start time by this row's hours to find its stop time;
					// for example, 2.75 hours adds 2 hours and 45 minutes. When overtime or
					// doubletime follows, that stop time becomes the next row's start; otherwise
					// the row ends at the clamped end time.
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						int timeToMove = (int) Math.floor(totalTime);
						double min = (totalTime-(double)timeToMove)*60;
						int minToMove = (int) Math.round(min);
						Calendar calStart = Calendar.getInstance();
						calStart.setTime(startTimeToUse);
						calStart.set(Calendar.HOUR, calStart.get(Calendar.HOUR)+timeToMove);
						calStart.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE)+minToMove);
						startTimeToUse = calStart.getTime();
						if ((otTotal > 0.049) || (dtTotal > 0.049)) {
							time2String = sdf3.format(startTimeToUse);
						} else {
							time2String = sdf3.format(endTimeToUse);
						}
					} else {
						timeString = "";
						time2String = "";
					}

					// The entry id is System.nanoTime() as text; it is also collected so the
					// status-change record can list the new entries.
					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(totalTime).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(defaultPayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					row.add(new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					// "n" is stored when configAutoEntriesEditable is true, and "y" otherwise.
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				// insert overtime
				if (otTotal > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create overtime " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", ot hours = "+otTotal+", labor type = " + laborType + ", pay type = " +
							overtimePayCode + "}");
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						int timeToMove = (int) Math.floor(otTotal);
						double min = (otTotal-(double)timeToMove)*60;
						int minToMove = (int) Math.round(min);
						Calendar calStart = Calendar.getInstance();
						calStart.setTime(startTimeToUse);
						calStart.set(Calendar.HOUR, calStart.get(Calendar.HOUR)+timeToMove);
						calStart.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE)+minToMove);
						startTimeToUse = calStart.getTime();
						if (dtTotal > 0.0049) {
							time2String = sdf3.format(startTimeToUse);
						} else {
							time2String = sdf3.format(endTimeToUse);
						}
					} else {
						timeString = "";
						time2String = "";
					}

					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(otTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(overtimePayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					// Billable hours are carried by only the first row created: the overtime row
					// gets 0.00 when a regular row was made, and the full billable hours
					// otherwise.
					row.add(totalTime > 0.049 ? "0.00" : new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				// insert doubletime
				if (dtTotal > 0.0049) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					dateString2 = sdf.format(recDate.getTime());
					TechAnywhereDroid.logMessage("timestamping.txt", "Attempting to create doubletime " +
							"labor entry with {workOrderId = " + currentWOId + ", date = " + dateString2 +
							", dt hours = "+dtTotal+", labor type = " + laborType + ", pay type = " +
							doubletimePayCode + "}");
					// Doubletime is always the last row, so it runs from the advanced start time
					// to the clamped end time.
					if (startTimeToUse != null) {
						timeString = sdf3.format(startTimeToUse);
						time2String = sdf3.format(endTimeToUse);
					} else {
						timeString = "";
						time2String = "";
					}

					String entryRN = System.nanoTime()+"";
					entryIds.add(entryRN);
					ArrayList<String> row = new ArrayList<>();
					row.add(currentWOId);
					row.add(TechAnywhereDroid.TechnicianId);
					row.add(currentWOEquipRn);
					row.add(new BigDecimal(dtTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(laborType);
					row.add(doubletimePayCode);
					row.add(laborTypeDesc);
					row.add(periodId);
					row.add(dateString2);
					row.add("n");
					row.add(entryRN);
					row.add(unitPrice);
					row.add(totalCostBD.toPlainString());
					row.add(taxable);
					// Likewise, the doubletime row gets billable hours only when neither a regular
					// nor an overtime row was made.
					row.add((totalTime > 0.049 || otTotal > 0.049) ? "0.00" : new BigDecimal(totalBillable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
					row.add(TechAnywhereDroid.configs.getBoolean("configAutoEntriesEditable") ? "n" : "y");
					row.add(techOverriden);
					row.add(timeString);
					row.add(time2String);
					row.add("");
					row.add("n");
					rows.add(row);
				}

				try {
					// The status update, the inserts and the requirement-table updates share one
					// transaction. setTransactionSuccessful is reached only when none of them
					// throws, so endTransaction otherwise rolls all of them back while the
					// exception is just printed.
					db.beginTransaction();
					String excludeRNs = "-1";

					Cursor cursor13 = TechAnywhereDroid.getDatabase(this).rawQuery(
							"SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?",
							new String[]{RN});
					if (cursor13.moveToFirst()) {
						excludeRNs = cursor13.getString(0);
					}
					// "-1" in AutoLabor means no entries are recorded yet. ArrayList.toString
					// gives the "[id1, id2]" form, which replaces the sentinel or is appended
					// after a comma, and AutoLaborSent is reset to 'n'.
					if (excludeRNs.equals("-1")) {
						excludeRNs = entryIds.toString();
					} else {
						excludeRNs += ","+entryIds.toString();
					}
					TechAnywhereDroid.getDatabase(this).execSQL(
							"UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?",
							new String[]{excludeRNs, RN});

					String insertQueries[] = SQLiteConnection.buildInsertSQL("wo_labor_list", rows);
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this), insertQueries);

					// add each new entry to the requirement table by its RN
					for(int i = 0; i < rows.size(); i++) {
						// Index 10 of each row is its entry id, linking the requirement table to
						// the inserted labor row.
						TechAnywhereDroid.updateRequirementTableWithInsertion(OpenMain.this, currentWOTechRn, rows.get(i).get(10), 0);
					}
					TechAnywhereDroid.getDatabase(this).setTransactionSuccessful();
				} catch(Exception ex){
					ex.printStackTrace();
				}
				finally{
					TechAnywhereDroid.getDatabase(this).endTransaction();
				}

				cursor2345611.close();


			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached after the rows are written, and also after a config lookup failed inside
			// this block.
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
}
