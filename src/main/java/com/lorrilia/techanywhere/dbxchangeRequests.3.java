package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests{
	public Context context;
	
	public void buildRequiredResourceMessages(Activity activity, SQLiteDatabase db){
		HashMap<String,ArrayList<String>> resourceSubmittingMap = new HashMap<String,ArrayList<String>>();
		
		String sqlRequiredResourceMessages  = "SELECT t.[Work Order Id], t2.[Equipment Id] " +
		"FROM (" +
					"SELECT [Work Order Id], [Date Scheduled], [Time Scheduled], WOTechRn " +
					"FROM wo_list " +
					"WHERE [Work Order Id] IN (" +
											"SELECT DISTINCT [Work Order Id] " +
											"FROM wo_rr_material_list " +
											"WHERE Transmitted = 'n' " +
											"UNION " +
											"SELECT DISTINCT [Work Order Id] " +
											"FROM wo_rr_other_list " +
											"WHERE Transmitted = 'n') " +
					"AND [Work Order Id] NOT IN (" +
												"SELECT DISTINCT [Work Order Id] " +
												"FROM wo_list " +
												"WHERE LOWER(Status) NOT IN ('canceled', 'cancelled', 'completed'))) AS t " +
		"JOIN (" +
			"SELECT * " +
			"FROM (" +
			"SELECT DISTINCT [Equipment Id], [Work Order Id] " +
			"FROM wo_rr_material_list " +
			"WHERE Transmitted = 'n' " +
			"UNION " +
			"SELECT DISTINCT [Equipment Id], [Work Order Id] " +
			"FROM wo_rr_other_list " +
			"WHERE Transmitted = 'n')) AS t2 " +
		"ON t.[Work Order Id] = t2.[Work Order Id]";
		

		Cursor cursorReqResourcePositive = db.rawQuery(sqlRequiredResourceMessages, null);
		if(cursorReqResourcePositive.moveToFirst()){
			while(!cursorReqResourcePositive.isAfterLast()){
				String curWorkOrderID = cursorReqResourcePositive.getString(0);
				String curEquipmentID = cursorReqResourcePositive.getString(1);
				
				if(!resourceSubmittingMap.containsKey(curWorkOrderID))
					resourceSubmittingMap.put(curWorkOrderID, new ArrayList<String>());
				resourceSubmittingMap.get(curWorkOrderID).add(curEquipmentID);
				
				cursorReqResourcePositive.moveToNext();
			}
		}
		cursorReqResourcePositive.close();
		
		// No message is built when nothing is pending. Type 4 gets the work order to equipment id
		// map.
		if(resourceSubmittingMap.size() > 0){
			MessageBuilder builder = new MessageBuilder();
			builder.setResourceSubmittingMap(resourceSubmittingMap);
			builder.build(4, activity);
		}
	}
	
	public boolean buildWorkOrderMetrics() throws JSONException{
		String sqlWorkOrderMetricsQuery = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id], wo_equipment_list.[CycleCodeFilter] " +
											"FROM wo_list, wo_equipment_list " +
											"WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] " +
											"AND wo_equipment_list.Specified = 'y' " +
											"AND wo_equipment_list.Inactive != 'Y' " +
											"AND wo_list.Status != 'completed' " +
											"AND wo_list.Status != 'cancelled'";
		Cursor cursorWorkOrderMetricsQuery = TechAnywhereDroid.getDatabase(context).rawQuery(sqlWorkOrderMetricsQuery, null);
		if(cursorWorkOrderMetricsQuery.moveToFirst()){
			JSONArray workOrderMetricsInsertArray = new JSONArray();
			JSONArray workOrderMetricsSelectArray = new JSONArray();
			while(!cursorWorkOrderMetricsQuery.isAfterLast()){
				if(!cursorWorkOrderMetricsQuery.getString(2).equals("")){
					ArrayList<String> staticMetricsArgs = new ArrayList<String>();
					String staticMetricsQuery = "SELECT * FROM static_metrics_list WHERE MetricsId = ? " +
												"AND (CycleCode = '' OR CycleCode IN (";
					staticMetricsArgs.add(cursorWorkOrderMetricsQuery.getString(2));
					if(cursorWorkOrderMetricsQuery.getString(3) != null && !cursorWorkOrderMetricsQuery.getString(3).trim().equals("")){
						String[] cycleCodeCSV = cursorWorkOrderMetricsQuery.getString(3).split(",");
						for(int i = 0; i < cycleCodeCSV.length; i++){
							if(i != 0){
								staticMetricsQuery += ",";
							}
							staticMetricsQuery += "?";
							staticMetricsArgs.add(cycleCodeCSV[i]);
						}
					} else {
						// With no cycle filter, the subquery takes every cycle code of the same
						// metrics id, so all of its rows match. The metrics id is bound a second
						// time for the inner placeholder.
						staticMetricsQuery += "SELECT CycleCode FROM static_metrics_list WHERE MetricsId = ?";
						staticMetricsArgs.add(cursorWorkOrderMetricsQuery.getString(2));
					}
					staticMetricsQuery += "))";
					Cursor cursorStaticMetricsQuery = TechAnywhereDroid.getDatabase(context).rawQuery(staticMetricsQuery, staticMetricsArgs.toArray(new String[0]));
					if(cursorStaticMetricsQuery.moveToFirst()){
						while(!cursorStaticMetricsQuery.isAfterLast()){
							
							// nanoTime makes the RN differ between rows of one run, but a new
							// value is made on every call.
							String staticMetricsRN = String.valueOf(System.nanoTime()); 
							
							// There are 11 values in table column order. Positions 3 and 4 stay
							// empty and the last value marks the row as not transmitted.
							JSONArray metricsItemRecord = new JSONArray();
							metricsItemRecord.put(cursorWorkOrderMetricsQuery.getString(0));
							metricsItemRecord.put(cursorWorkOrderMetricsQuery.getString(1));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(1));
							metricsItemRecord.put("");
							metricsItemRecord.put("");
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(2));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(3));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(4));
							metricsItemRecord.put(staticMetricsRN);
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(5));
							metricsItemRecord.put("n");
							workOrderMetricsInsertArray.put(metricsItemRecord);
							
							cursorStaticMetricsQuery.moveToNext();
						}
						
					}
					cursorStaticMetricsQuery.close();
				}
				cursorWorkOrderMetricsQuery.moveToNext();
			}
			//if already exist
			String existChecker = "SELECT WOTechRn, EquipmentId, StaticMetricsRN FROM wo_metrics_list";
			Cursor cursorChecker = TechAnywhereDroid.getDatabase(context).rawQuery(existChecker, null);
			if(cursorChecker.moveToFirst()){
				while(!cursorChecker.isAfterLast()){
					
					JSONArray cursorRecord = new JSONArray();
					for(int j=0;j<cursorChecker.getColumnCount();j++){
						cursorRecord.put(cursorChecker.getString(j));
					}
					workOrderMetricsSelectArray.put(cursorRecord);
					cursorChecker.moveToNext();
				}
			// These index into the 11-value insert records: 0 is WOTechRn, 1 the equipment id, 7
			// the fifth static_metrics_list column.
			int[] serverComparisonArray = {0, 1, 7};
			String[] diffQueries = SQLiteConnection.buildInsertSQL("wo_metrics_list", 
																									null, 
																									LocalServerComparsion(TechAnywhereDroid.getDatabase(context), "wo_metrics_list", workOrderMetricsSelectArray, workOrderMetricsInsertArray, serverComparisonArray, null, null));
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), diffQueries);
			}
			
			
			else{
			String[] workOrderMetricQueryArray = SQLiteConnection.buildInsertSQL("wo_metrics_list", null, workOrderMetricsInsertArray);
			
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), workOrderMetricQueryArray);
			}
			cursorChecker.close();
		}
		cursorWorkOrderMetricsQuery.close();
		// Every path that returns here returns true.
		return true;
	}
	private JSONArray getClosingScriptInserts(JSONArray open_wo, JSONArray closeWo) throws NumberFormatException, JSONException{
		JSONArray closingScriptInserts = new JSONArray();
		
		// This returns the open_wo records whose WOTechRn (index 3) is absent from closeWo. An
		// empty closeWo returns every record.
		for(int i = 0; i < open_wo.length(); i++){
			String curWOTechRn = open_wo.getJSONArray(i).getString(3);
			boolean isClosing = false;
			for(int j = 0; j < closeWo.length(); j++){
				if(curWOTechRn.equals(closeWo.getString(j))){
					isClosing = true;
					break;
				}
			}
			if(isClosing == false){
				closingScriptInserts.put(open_wo.get(i));
			}
		}
		
		return closingScriptInserts;
	}
	private void getCancelOrders(String responseString) throws JSONException{
		JSONObject responseJSON = new JSONObject(responseString);
		JSONArray cancelledOrders = responseJSON.getJSONObject("with")
						.getJSONObject("run_queries")
						.getJSONArray("wo_current_server_status");
		
		String[] args2 = new String[4];
		String[] args3 = new String[2];
		String[] args4 = new String[1];
		String rescheduledCheck = "rescheduled";
		// When treatStatusAsReschedule is true the comparison string becomes empty, so a
		// "rescheduled" status goes to the else branch and only an empty ServerStatus takes the
		// closing path.
		if(TechAnywhereDroid.treatStatusAsReschedule(rescheduledCheck))
			rescheduledCheck = "";
			
		for(int i = 0; i < cancelledOrders.length(); i++){
		
			// The status is lowercased, so the comparisons below are case-insensitive and the else
			// branch stores it lowercased.
			String statusCheck = cancelledOrders.getJSONObject(i).get("ServerStatus").toString().toLowerCase(Locale.getDefault());
			String workOrderId = cancelledOrders.getJSONObject(i).getString("Work Order Id");
			String dateScheduled = cancelledOrders.getJSONObject(i).getString("Date Scheduled");			
			String timeScheduled = cancelledOrders.getJSONObject(i).getString("Time Scheduled");
			
			if(statusCheck.equals("cancelled") || statusCheck.equals("completed") || statusCheck.equals("invoice ready") || 
					statusCheck.equals("billed") || statusCheck.equals("no bill") || statusCheck.equals(rescheduledCheck)){
				
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				args2[0] = sdf.format(cal.getTime());
				args2[1] = workOrderId;
				args4[0] = workOrderId;
				args2[2] = dateScheduled;
				args2[3] = timeScheduled;
				// The closing update touches only the one schedule (id, date, time) and leaves a
				// completed row's status unchanged. DateCompleted is today as yyyy-MM-dd.
				TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'cancelled', " +
								"DateCompleted = ? " +
								"WHERE [Work Order Id] = ? " +
								"AND [Date Scheduled] = ? " +
								"AND [Time Scheduled] = ? " +
								"AND Status != 'completed'", args2);
				
				Cursor cursorRemoveFromHistory = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT COUNT(*) FROM wo_list WHERE [Work Order Id] = ? AND Status != 'cancelled' AND Status != 'rescheduled'", args4);
				if(cursorRemoveFromHistory.moveToFirst()){
					// A count of "0" means no schedule of this work order is still active, so the
					// whole order is signed off. Otherwise only this date's rows are marked
					// transmitted.
					if(cursorRemoveFromHistory.getString(0).equals("0")){
						
						//Assigning workperformed to signedoffWP
						String[] workOrderStringArray = {workOrderId};
						String workPerformedCheck = "SELECT [Work Performed], SignedOffWP, wo_equipment_list.[Equipment Id] FROM wo_equipment_list, wo_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_list.[Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N'";
						
						
						Cursor cursorWorkPerformed = TechAnywhereDroid.getDatabase(context).rawQuery(workPerformedCheck, workOrderStringArray);
						
						if(cursorWorkPerformed.moveToFirst()){
							while(!cursorWorkPerformed.isAfterLast()){
								String lastEntry = "";
								// New work-performed text goes before the earlier SignedOffWP with
								// a newline. It must be copied before the next statement clears
								// it.
								if(cursorWorkPerformed.getString(0).equals(""))
								
									lastEntry = cursorWorkPerformed.getString(1);
								else
									lastEntry = cursorWorkPerformed.getString(0) + "\n" + cursorWorkPerformed.getString(1);
								String[] workPerformedArray = {lastEntry, workOrderId, cursorWorkPerformed.getString(2)};
								TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", workPerformedArray);
								String[] workPerformedError = {"", workOrderId, cursorWorkPerformed.getString(2)};
								//Setting workperformed to an empty string
								TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", workPerformedError);
								cursorWorkPerformed.moveToNext();
							}
						}
						cursorWorkPerformed.close();
						
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_transaction_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_transaction_line_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_discount_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'", new String[]{"Cancelled", workOrderId});
						MessageBuilder builder = new MessageBuilder();
						// Type 1 is built once for each fully closed work order.
						builder.build(1, context);
						
						//If work order is a Target Work Order
						boolean targetIntegrationEnabled = false;
						boolean target_intergration_live = true;
						// If reading either flag throws, the defaults (disabled, live) remain. A
						// failure on the first flag leaves the second unread.
						try {
							targetIntegrationEnabled = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegration");
							target_intergration_live = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegrationLive");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(targetIntegrationEnabled && TargetIntegration.isTargetWorkOrder(context, workOrderId)){
							TargetIntegration.setCancelled(context, workOrderId, dateScheduled, timeScheduled, target_intergration_live);
						}
					} else {
						// This is the work order id and the scheduled date, without the time, so
						// every schedule on that date is marked.
						args3[0] = args2[1];
						args3[1] = args2[2];
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", args3);
					}
				}
				cursorRemoveFromHistory.close();
			} else {
				String updateStatusSQL = "UPDATE wo_list SET ServerStatus = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
				
				String[] args1 = new String[] {statusCheck, workOrderId, dateScheduled, timeScheduled };
				TechAnywhereDroid.getDatabase(context).execSQL(updateStatusSQL, args1);
			}
		}
	}
	
	private void removeWorkOrderFromHistory(String workOrderId){
		String[] workOrderStringArray = {workOrderId};
		// Every listed table is purged of this work order's rows through Query.deleteWorkOrder
		// with the id as the only argument.
		ArrayList<String> listOfTables = TechAnywhereDroid.getListOfTablesForPurging();
		
		String sqlGetWOTechRnFromWOMetrics = "SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?";
		Cursor cursorWOTechRn = TechAnywhereDroid.getDatabase(context).rawQuery(sqlGetWOTechRnFromWOMetrics, workOrderStringArray);
		if(cursorWOTechRn.moveToFirst()){
			String[] arrArgsWOTechRn = new String[1];
			while(!cursorWOTechRn.isAfterLast()){
				arrArgsWOTechRn[0] = cursorWOTechRn.getString(0);
				TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?", arrArgsWOTechRn);
				cursorWOTechRn.moveToNext();
			}
		}
		
		for(int i = 0; i < listOfTables.size(); i++){
			String deletionSQL = Query.deleteWorkOrder(listOfTables.get(i));
			
			TechAnywhereDroid.getDatabase(context).execSQL(deletionSQL, workOrderStringArray);
		}
		
		// These cleanups run after the per-table deletes, so they see wo_list as those deletes
		// left it.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_metrics_list WHERE WOTechRn NOT IN (SELECT WOTechRn FROM wo_list)");
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_break_list WHERE Transmitted = 'y' AND PeriodId NOT IN (SELECT [Period Id] FROM static_labor_date_list)");
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM target_visit_list WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)");
		
		cursorWOTechRn.close();
	}
	private JSONArray checkForDuplicatesFromServer(JSONArray currentlyValidWorkOrders) throws JSONException {
		JSONArray duplicateFreeWorkOrders = new JSONArray();
		int duplicateFreeWorkOrdersIndex = 0;
		for(int i = 0; i < currentlyValidWorkOrders.length(); i++){
			// Server records are positional: 0 is the work order id, 4 the date scheduled, 16 the
			// time scheduled, 31 WOTechRn.
			String workOrderId = currentlyValidWorkOrders.getJSONArray(i).getString(0);
			String dateScheduled = currentlyValidWorkOrders.getJSONArray(i).getString(4);
			String timeScheduled = currentlyValidWorkOrders.getJSONArray(i).getString(16);
			String wotechRn = currentlyValidWorkOrders.getJSONArray(i).getString(31);
			boolean processed = false;
			
			// Only the first later record with the same id, date and time is considered.
			for(int j = i + 1; j < currentlyValidWorkOrders.length(); j++){
				if(workOrderId.equals(currentlyValidWorkOrders.getJSONArray(j).getString(0)) && 
						dateScheduled.equals(currentlyValidWorkOrders.getJSONArray(j).getString(4)) && 
						timeScheduled.equals(currentlyValidWorkOrders.getJSONArray(j).getString(16))){
					processed = true;
					
					// The record with the larger WOTechRn fills this slot. On equal values record
					// i is kept. A non-numeric value throws NumberFormatException.
					if(Integer.parseInt(wotechRn) < Integer.parseInt(currentlyValidWorkOrders.getJSONArray(j).getString(31))){
						duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(j));
					} else {
						duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(i));
					}
					duplicateFreeWorkOrdersIndex++;
					break;
				}
			}
			if(!processed){
				duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(i));
				duplicateFreeWorkOrdersIndex++;
			}
		}
		return duplicateFreeWorkOrders;
	}
	private JSONArray compareLocalandServer(JSONArray duplicateFreeWorkOrders, JSONArray localWorkOrders) throws JSONException{
		
		JSONArray newWorkOrdersToInsert = new JSONArray();
		int newWorkOrdersIndex = 0;
		for(int i = 0; i < duplicateFreeWorkOrders.length(); i++){
			boolean alreadyExisting = false;
			String workOrderId = duplicateFreeWorkOrders.getJSONArray(i).getString(0);
			String dateScheduled = duplicateFreeWorkOrders.getJSONArray(i).getString(4);
			String workRequested = duplicateFreeWorkOrders.getJSONArray(i).getString(8);
			String wotechRn = duplicateFreeWorkOrders.getJSONArray(i).getString(31);
			String timeScheduled = duplicateFreeWorkOrders.getJSONArray(i).getString(16);
			
			String callSequence = duplicateFreeWorkOrders.getJSONArray(i).getString(17);
			String jobRN = duplicateFreeWorkOrders.getJSONArray(i).getString(33);
			
			String clientNTE = duplicateFreeWorkOrders.getJSONArray(i).getString(34);
			String dispatcher = duplicateFreeWorkOrders.getJSONArray(i).getString(46);
			String subNTE = duplicateFreeWorkOrders.getJSONArray(i).getString(47);
			String COD = duplicateFreeWorkOrders.getJSONArray(i).getString(28);
			String callType = duplicateFreeWorkOrders.getJSONArray(i).getString(35);
			
			String dispatcherComments = duplicateFreeWorkOrders.getJSONArray(i).getString(50);
			
			
			for(int j = 0; j < localWorkOrders.length(); j++){
				JSONObject curLocalWorkOrderRecord = localWorkOrders.getJSONObject(j);
				if(curLocalWorkOrderRecord.getString("Work Order Id").equals(workOrderId) && 
						curLocalWorkOrderRecord.getString("Date Scheduled").equals(dateScheduled) && 
						curLocalWorkOrderRecord.getString("Time Scheduled").equals(timeScheduled)){
					
					// The local WOTechRn is only ever raised, never lowered, to the server value.
					if(Integer.parseInt(curLocalWorkOrderRecord.getString("WOTechRn")) < Integer.parseInt(wotechRn)){
						String updateWOTechRnSQL = Query.updateWOTechRnForWOList();
						String[] updateWOTechRnArgs = {wotechRn, workOrderId};
						TechAnywhereDroid.getDatabase(context).execSQL(updateWOTechRnSQL, updateWOTechRnArgs);
					}
					
					// Any differing call detail rewrites all nine fields for that schedule at
					// once.
					if(!curLocalWorkOrderRecord.getString("JobRN").equals(jobRN) ||
							!curLocalWorkOrderRecord.getString("Dispatcher").equals(dispatcher) ||
							!curLocalWorkOrderRecord.getString("Call Sequence").equals(callSequence) ||
							!curLocalWorkOrderRecord.getString("Client NTE").equals(clientNTE) ||
							!curLocalWorkOrderRecord.getString("Sub NTE").equals(subNTE) ||
							!curLocalWorkOrderRecord.getString("COD").equals(COD) ||
							!curLocalWorkOrderRecord.getString("CallType").equals(callType) ||
							!curLocalWorkOrderRecord.getString("Work Requested").equals(workRequested) ||
							!curLocalWorkOrderRecord.getString("Dispatcher Comments").equals(dispatcherComments)){
						String updateCallDetailsSQL = "UPDATE wo_list SET JobRn = ?, Dispatcher = ?, [Call Seq] = ?, ClientNTE = ?, SubNTE = ?, COD = ?, CallType = ?, [Work Requested] = ?, DispatcherComments = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
						String[] updateCallDetailsArgs = {jobRN, dispatcher, callSequence, clientNTE, subNTE, COD, callType, workRequested, dispatcherComments, workOrderId, dateScheduled, timeScheduled};
						
						TechAnywhereDroid.getDatabase(context).execSQL(updateCallDetailsSQL, updateCallDetailsArgs);
					}
					alreadyExisting = true;
					break;
				}
			}
			// A server record with no local match by id, date and time is returned for insertion.
			// Matched ones were updated in place above.
			if(!alreadyExisting){
				newWorkOrdersToInsert.put(newWorkOrdersIndex, duplicateFreeWorkOrders.getJSONArray(i));
				newWorkOrdersIndex++;
			}
		}
		return newWorkOrdersToInsert;
	}
	
	private String prepareOpenWorkOrderStatusValuesRequests(JSONArray openWorkOrderRequests) throws JSONException, UnsupportedEncodingException{
		JSONObject encodedLevel = new JSONObject();
		JSONObject conditionalLevel = new JSONObject();
		JSONArray queryList = new JSONArray();
		JSONArray encodedCommand = new JSONArray(); 
		JSONObject mainAttributes = new JSONObject();
		
		queryList.put("wo_current_server_status");
		encodedCommand.put("run_queries");
		
		mainAttributes.put("tchncn_id", TechAnywhereDroid.TechnicianId); mainAttributes.put("applicationName", "TechAndroid");
		mainAttributes.put("majorVersionNumber", "4.4"); mainAttributes.put("expectedDatastoreVersion" , "064");
		mainAttributes.put("buildNumber", "013");
		mainAttributes.put("expectedServerDatabaseRevisionLevel", "436");
		mainAttributes.put("query_list", queryList);
		mainAttributes.put("open_wo_list", openWorkOrderRequests);
		conditionalLevel.put("call", encodedCommand);
		conditionalLevel.put("with", mainAttributes);
		Log.d("TA: Notifications", conditionalLevel.toString());
		// The password is added only after the log line, so the logged request never holds it.
		// mainAttributes is the same object under both "with" keys, so moving this put above the
		// Log.d call would put the password in the log.
		mainAttributes.put("password", TechAnywhereDroid.TechnicianPassword);
		encodedLevel.put("call", encodedCommand);
		encodedLevel.put("with", mainAttributes);
		
		// The whole JSON request is URL-encoded as UTF-8 for sending.
		return URLEncoder.encode(encodedLevel.toString(), "UTF-8");
	}	
	
	
}
