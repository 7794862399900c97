/*
 * Works out onsite labor for one work order status change and then flags that status change as
 * auto-labored. It reads the technician id and config values from the static TechAnywhereDroid
 * state, and looks up the technician's rows in the local SQLite tables. It parses the onsite start
 * and end timestamps and, when both fall on the same calendar day, turns the gap into rounded
 * hours. For each counted day it tallies that date's wo_labor_list hours by pay rate and sums
 * regular hours over the surrounding seven-day pay week. It ends by setting AutoLabor to 'y' and
 * AutoLaborSent to 'n' on the status change row, unless an earlier step threw.
 */
package com.lorrilia.techanywhere;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class Timestamping {
	
	public static void calculateOnsiteLaborTime(SQLiteDatabase database, String RN, String onsiteStartStr, String onsiteEndStr) {
		// Date-only format; the day strings it builds are matched against the Date column of
		// wo_labor_list.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String[] techIdParam = new String[1];
		techIdParam[0] = TechAnywhereDroid.TechnicianId;
		String configOvertimePayTypeForTravel = "";
		String configDoubletimePayTypeForTravel = "";
		
		
		try {
			// Travel pay type ids from the JSON configs count as overtime or doubletime alongside
			// the technician's own pay types; if a key is missing the stack trace is printed and
			// the default is kept.
			configOvertimePayTypeForTravel = TechAnywhereDroid.configs.getString("configOvertimePayTypeForTravel");
			configDoubletimePayTypeForTravel = TechAnywhereDroid.configs.getString("configDoubletimePayTypeForTravel");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		// Load technician information
		Cursor c = database.rawQuery("SELECT * FROM tech_info_list WHERE tech_id = ?", techIdParam);
		boolean useCAOTRules = false;
		if (c.moveToFirst()) {
			// Check if the tech uses CA OT rules
			String overtimeRules = c.getString(12);
			overtimeRules = overtimeRules.toLowerCase(Locale.getDefault());
			useCAOTRules = overtimeRules.equals("ca") ? true : false;
		}
		c.close();

		// Find the work order of this status change
		c = database.rawQuery("SELECT [Work Order Id] FROM wo_status_change_list WHERE RN = ?", new String[] {RN});
		// With no matching status change row the equipment query below runs with an empty work
		// order id.
		String workOrderId = c.moveToFirst() ? c.getString(0) : "";
		c.close();

		// Look up the specified equipment of the work order
		c = database.rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", new String[] {workOrderId});
		if (c.moveToFirst()) {
			c.getString(0);
		}
		c.close();

		ArrayList<Float> labors = new ArrayList<Float>();

		// The colon before the milliseconds is required, so input must look like "HH:mm:ss:SSS"
		// and not "HH:mm:ss.SSS".
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		try {
			cal1.setTime(timestampFormat.parse(onsiteStartStr));
			cal2.setTime(timestampFormat.parse(onsiteEndStr));

			// Only onsite time that starts and ends on the same day is counted
			if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
				// Milliseconds are converted to hours, e.g. 08:00:00:000 to 10:30:00:000 gives
				// 9,000,000 ms / 1000 / 60 / 60 = 2.5.
				double time = (double)(cal2.getTime().getTime() - cal1.getTime().getTime())/1000/60/60;

				// Element 1 of the array returned by roundHoursAndBillable is kept as the labor
				// figure for this day.
				labors.add((float) OpenMain.roundHoursAndBillable("onsite", (float) time)[1]);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			// Get the pay type ids to use going forth
			c = database.rawQuery("SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?", techIdParam);
			String payTypeIdOT = "";
			String payTypeIdDT = "";
			if (c.moveToFirst()) {
				payTypeIdOT = c.getString(0);
			}
			c.close();
			c = database.rawQuery("SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_dt_rn AND tech_id = ?", techIdParam);
			if (c.moveToFirst()) {
				payTypeIdDT = c.getString(0);
			}
			c.close();

			
			int payWeekStartDate;
			try {
				payWeekStartDate = TechAnywhereDroid.configs.getInt("configPayWeekStartDate");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// labors gets at most one entry above, so this loop runs zero or one times, with k as
			// the day offset from the onsite start.
			for (int k = 0; k < labors.size(); k++) {
				Calendar day = Calendar.getInstance();
				day.setTime(cal1.getTime());
				// Calendar is lenient by default, so a day-of-month past the month's end rolls
				// into the next month.
				day.set(day.DAY_OF_MONTH, day.get(day.DAY_OF_MONTH) + k);

				// Get the current day's labor breakdown by pay rate
				double[] laborBreakDown = findLaborBreakdownForDay(database, sdf.format(day.getTime()), payTypeIdOT, configOvertimePayTypeForTravel, payTypeIdDT, configDoubletimePayTypeForTravel);
				double totalRegularHoursAllotted = laborBreakDown[0];
				double totalOvertimeHoursAllotted = laborBreakDown[1];
				double totalDoubletimeHoursAllotted = laborBreakDown[2];

				findRegularHoursForPayWeek(database, day, payTypeIdOT, configOvertimePayTypeForTravel, payTypeIdDT, configDoubletimePayTypeForTravel);
			}

			// Runs even when labors is empty, for example when onsite time spans two days.
			database.execSQL("UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?", new String[] {"y", RN});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



    /**
     * Returns {regular, overtime, doubletime} hours for one yyyy-MM-dd date, summed per pay type
     * across all labor rows on that date. For example, grouped rows (4.0, some other id) and (2.0,
     * payTypeIdOT) give {4.0, 2.0, 0.0}.
     */
    private static double[] findLaborBreakdownForDay(SQLiteDatabase database, String date, String payTypeIdOT, String configOvertimePayTypeForTravel, String payTypeIdDT, String configDoubletimePayTypeForTravel) {
        double[] rtn = {0d, 0d, 0d};

        Cursor c = database.rawQuery("SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]", new String[] {date});
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String payTypeId = c.getString(1);
                // Overtime is tested before doubletime, so an id that matches both lists is
                // counted as overtime.
                if (payTypeId.equals(payTypeIdOT) || payTypeId.equals(configOvertimePayTypeForTravel)) {

                    rtn[1] += c.getDouble(0);
                } else if (payTypeId.equals(payTypeIdDT) || payTypeId.equals(configDoubletimePayTypeForTravel)) {
                    rtn[2] += c.getDouble(0);
                } else {
                    rtn[0] += c.getDouble(0);
                }
                
                c.moveToNext();
            }
        }
        
        c.close();
        return rtn;
    }
	
    /**
     * Adds regular hours over the seven days of the pay week that contains cal. The week starts on
     * the Calendar.DAY_OF_WEEK value in configPayWeekStartDate. With a start of 1 and a Wednesday
     * (4), it counts 3 days before, the day itself and 3 after. With a start of 2 and a Sunday
     * (1), 1 - 2 = -1 becomes 7 - (2 - 1) = 6 days before and 0 after.
     */
    private static double findRegularHoursForPayWeek(SQLiteDatabase database, Calendar cal, String payTypeIdOT, String configOvertimePayTypeForTravel, String payTypeIdDT, String configDoubletimePayTypeForTravel) {

        // 1 is Calendar.SUNDAY, used when the config key is missing.
        int configPayWeekStartDate = 1;
        try {
            configPayWeekStartDate = TechAnywhereDroid.configs.getInt("configPayWeekStartDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        double totalHours = 0d;
        Calendar oldDate = Calendar.getInstance();
        
        // Get number of days before
        oldDate.setTime(cal.getTime());
        int numDaysBefore = oldDate.get(oldDate.DAY_OF_WEEK) - configPayWeekStartDate;
        if (numDaysBefore < 0) {
            numDaysBefore = 7 - (configPayWeekStartDate - oldDate.get(Calendar.DAY_OF_WEEK));
        }

        // Get number of days after
        int numDaysAfter = 6 - numDaysBefore;


        // Add up hours for dates before the daysOffset provided
        for (int i = 0; i < numDaysBefore; i ++) {
            // oldDate is stepped back one day per pass, so it is reset to cal below before the
            // forward loop.
            oldDate.set(oldDate.DAY_OF_MONTH, oldDate.get(oldDate.DAY_OF_MONTH) - 1);
            totalHours += getRegularHoursForDate(database, oldDate, payTypeIdOT, configOvertimePayTypeForTravel, payTypeIdDT, configDoubletimePayTypeForTravel);
        }
        
        // Add up hours for day provided
        oldDate.setTime(cal.getTime());
        totalHours += getRegularHoursForDate(database, oldDate, payTypeIdOT, configOvertimePayTypeForTravel, payTypeIdDT, configDoubletimePayTypeForTravel);
        
        // Add up hours for dates after the daysOffset provided
        for (int i = 0; i < numDaysAfter; i ++) {
            oldDate.set(oldDate.DAY_OF_MONTH, oldDate.get(oldDate.DAY_OF_MONTH) + 1);
            totalHours += getRegularHoursForDate(database, oldDate, payTypeIdOT, configOvertimePayTypeForTravel, payTypeIdDT, configDoubletimePayTypeForTravel);
        }
        
        return totalHours;
    }
    
    /**
     * Regular hours for one date: the labor rows are grouped by pay type and only the first
     * grouped row the cursor returns is read. Its hours count unless its pay type is one of the
     * overtime or doubletime ids passed in.
     */
    private static  double getRegularHoursForDate(SQLiteDatabase database, Calendar date, String payTypeIdOT, String configOvertimePayTypeForTravel, String payTypeIdDT, String configDoubletimePayTypeForTravel) {
        double totalHours = 0d;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Cursor c = database.rawQuery("SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]", new String[] {sdf.format(date.getTime())});
        if (c.moveToFirst()) {
            String payTypeId = c.getString(1);
            if (payTypeId.equals(payTypeIdOT) || payTypeId.equals(configOvertimePayTypeForTravel) || payTypeId.equals(payTypeIdDT) || payTypeId.equals(configDoubletimePayTypeForTravel)) {
                // Overtime isn't included in the regular hours for the week
            } else {
                totalHours += c.getDouble(0);
            }
        }
        c.close();

        return totalHours;
    }
}
