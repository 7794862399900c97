package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests
{
	private final String url;
	public Context context;
    public String lastErrorMessage;
	
	/***
	 * Function for processing the response received from the WPModServer
	 * @param responseJSON	The response from the server parsed into a JSONObject
	 * @param act			The activity whose UI thread runs the runnables
	 * @param loadThread	The runnable run on the UI thread when the queries start to be processed
	 * @param uiThread		The runnable run on the UI thread to notify that the transactional tables have been processed
	 * @return true if the response was processed, false if an error occurred
	 * @throws JSONException
	 */
	public boolean processResponse(JSONObject responseJSON, Activity act, Runnable loadThread, Runnable uiThread ) throws JSONException
	{
		JSONArray callList = responseJSON.getJSONArray("call");
		if (callList.get(0).toString().equals("error"))
		{
            Log.d("TA: Error", responseJSON.toString());
            lastErrorMessage = responseJSON.toString();
			return false;
		}

	  //What to do with a response is determined by the event call that the server sends back
	  //Based on the call event we reach in and grab the data that we want and store it to the disk
	  JSONObject with = responseJSON.getJSONObject("with");
	  String[] statements;

      //Check the various types of calls we have received, the types should match the first element of the outgoing events
	if (callList.get(0).toString().equals("dynamic_return_list"))
	{
	}
	else if (callList.get(0).toString().equals("run_queries"))
	{
		JSONObject run_queries;
		
		try
		{
			run_queries = with.getJSONObject("run_queries");
		}
		catch (Exception e)
		{
            lastErrorMessage = with.toString();
			return false;
		}
		
		//Run the loading runnable on the UI thread
		act.runOnUiThread(loadThread);
        long start_time = System.nanoTime();

        Cursor cursor = null;
		if (!run_queries.isNull("wo_list_11"))
		{
			JSONArray wo_list_inserts = run_queries.getJSONArray("wo_list_11");
			
			//This array will hold the local work orders (rows) to compare with the ones from the server
			JSONArray wo_list_changed = new JSONArray();
			
			//This array will hold the work orders we are about to overwrite with data from the server
			JSONArray wo_list_unchanged = new JSONArray();
			
			//Delete the pending work orders
			String delete_sql = Query.deletePendingWorkOrders();
			TechAnywhereDroid.getDatabase(this.context).execSQL(delete_sql);
			
			
			String select_cols = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled], JobRn, Dispatcher, [Call Seq], ClientNTE, SubNTE, COD, CallType, [Work Requested], DispatcherComments FROM wo_list";
			
			//Build a JSONArray out of all the records in the wo_list and can compare that array with what the server sent us
			Cursor pendingCursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			pendingCursor.moveToFirst();
			while (!pendingCursor.isAfterLast())
			{
				JSONObject changed_row = new JSONObject();
				changed_row.put("Work Order Id", pendingCursor.getString(0));
				changed_row.put("Date Scheduled", pendingCursor.getString(1));
				changed_row.put("WOTechRn", pendingCursor.getString(2));
				changed_row.put("Time Scheduled", pendingCursor.getString(3));
				changed_row.put("JobRN", pendingCursor.getString(4));
				changed_row.put("Dispatcher", pendingCursor.getString(5));
				changed_row.put("Call Sequence", pendingCursor.getString(6));
				changed_row.put("Client NTE", pendingCursor.getString(7));
				changed_row.put("Sub NTE", pendingCursor.getString(8));
				changed_row.put("COD", pendingCursor.getString(9));
				changed_row.put("CallType", pendingCursor.getString(10));
				changed_row.put("Work Requested", pendingCursor.getString(11));
				changed_row.put("Dispatcher Comments", pendingCursor.getString(12));
				
				wo_list_changed.put(changed_row);
				
				pendingCursor.moveToNext();
			}
			pendingCursor.close();
			
			JSONArray wo_list_adjustment = null;
			try 
			{			
				wo_list_adjustment = this.checkForDuplicatesFromServer(wo_list_inserts);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.d("TA Errors","Error in checking for duplicates");
                lastErrorMessage = "Error in checking for duplicate work orders";
				return false;				
			}
			
			//Compare the arrays of checked out work orders and work orders from server to avoid overwriting
			wo_list_unchanged = compareLocalandServer(wo_list_adjustment, wo_list_changed);
			
			
			//Insert the resulting work orders into the local database
			SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_list", null, wo_list_unchanged);

        
			
			//The work order list handled, check each local work order for an Open status on the server, change if they are Cancelled
            String query = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled'";
			cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(query, null);
			JSONArray localWorkOrdersJSON = new JSONArray();
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					JSONObject workorderToCheck = new JSONObject();
					workorderToCheck.put("Work Order Id", cursor.getString(0));
					workorderToCheck.put("Date Scheduled", cursor.getString(1));
					workorderToCheck.put("WOTechRn", cursor.getString(2));
					workorderToCheck.put("Time Scheduled", cursor.getString(3));
					
					localWorkOrdersJSON.put(workorderToCheck);
					
					cursor.moveToNext();
				}
			}
			
			//Send the work orders to the server for an update on the status
  			try 
  			{
				String open_list = prepareOpenWorkOrderStatusValuesRequests(localWorkOrdersJSON);
				String postData = "payload=" + open_list;
				String responseString = null;
				try
				{					
					//Send the WebForm URL its post data and the header we want
					responseString = DroidHttpRequest.sendHttpRequest(this.url, postData, "");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.d("TA Errors","Error in sending http request to get open work server statuses");
                    lastErrorMessage = "Error in sending http request to get open work server statuses";
					return false;
				}
				
				try
				{
					getCancelOrders(responseString);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					Log.d("TA Errors","Error in attempting to find the cancelled work orders");
                    lastErrorMessage = "Error in attempting to find the cancelled work orders";
					return false;	
				}					
			}
			catch (UnsupportedEncodingException e1)
			{				
				e1.printStackTrace();
				Log.d("TA Errors","Error in attempting to get open work server statuses");	
                lastErrorMessage = "Error in attempting to get open work server statuses";
				return false;
			}
				
		}
    //End work order list handling
		
		if (!run_queries.isNull("wo_closing_script_list"))
		{
			JSONArray closing_script_inserts = run_queries.getJSONArray("wo_closing_script_list");
			
			//Since the closing script is a newer table than the work order list, sometimes this
			//list will contain closing scripts that exist even though they are not specified or
			//inactive on the work order, to combat that, we will only pull the closing scripts that have a Work Order Id value
			//that is found on the device (with the workorder_rn, have to check with work order id or have rn)
			JSONArray wo_list = new JSONArray();
			String select_cols = Query.getClosingScriptRn();
			cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			if (!cursor.moveToFirst())
			{
				//Start the inserts from scratch, just build the insert statements with the closing_script_inserts array
				statements = SQLiteConnection.buildInsertSQL("wo_closing_script_list", null, closing_script_inserts);
			}
			else
			{			
				//Go through each row
				while (!cursor.isAfterLast())
				{
					wo_list.put(cursor.getString(0));
					cursor.moveToNext();
				}
				
				closing_script_inserts = getClosingScriptInserts(closing_script_inserts, wo_list);
				statements = SQLiteConnection.buildInsertSQL("wo_closing_script_list", null, closing_script_inserts);
			}
			
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		}
		
		
		if (!run_queries.isNull("file_attachment"))
		{
		}
		
		//Clear the equipment saved for the NEW work order
		TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'");
		
		
		//Pull all the equipment that has been replaced
        Cursor replacementEquipmentList = TechAnywhereDroid.getDatabase(this.context).rawQuery("SELECT ReplacedWith FROM wo_equipment_list WHERE ReplacedWith != ''", null);
		ArrayList<String> replacementEquipment = new ArrayList<String>();
		//Go through each row
		if (replacementEquipmentList.moveToFirst())
		{
			while (!replacementEquipmentList.isAfterLast())
			{
				replacementEquipment.add(replacementEquipmentList.getString(0));
				replacementEquipmentList.moveToNext();
			}
		}
		replacementEquipmentList.close();
		
		if (!run_queries.isNull("wo_equipment_list_20"))
		{
			JSONArray workorder_list_inserts = run_queries.getJSONArray("wo_equipment_list_20");
			JSONArray wo_equipment_list = new JSONArray();
			
			String select_cols = "SELECT * FROM wo_equipment_list";
			
			//Build a JSONArray out of all the records in the wo_equipment_list and can compare that array with what the server sent us
            cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			
			if (!cursor.moveToFirst())
			{
				//Add the new work orders and then execute the batch of statement
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, workorder_list_inserts);
			}
			else
			{			
				//Go through each row
				while (!cursor.isAfterLast())
				{
					JSONArray pendingRecord = new JSONArray();
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						pendingRecord.put(cursor.getString(i));
					}
					wo_equipment_list.put(pendingRecord);
					cursor.moveToNext();
				}
				
				//Values that are important to keep the same between local and server versions of wo_equipment_list
				int[] valuesToKeep = { 0, 4, 5, 8, 10, 13, 14, 15, 16, 17, 18, 19, 21, 24, 33, 37, 38, 39, 42 };
								
				//Adjust the records from the server if there are local versions that are more recent
				try
				{
					workorder_list_inserts = this.EquipmentLocalServerComparsion(TechAnywhereDroid.getDatabase(this.context), wo_equipment_list, workorder_list_inserts, valuesToKeep, replacementEquipment);
				}
				catch(Exception e)
				{
					Log.d("TA: Errors", e.toString());
					Log.d("TA: Errors", "Could not make the comparsion between local and server versions of the wo_equipment_list");
                    lastErrorMessage = "Error in comparing local and server versions of wo_equipment_list";
					return false;
				}
				
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, workorder_list_inserts);
			}

			//Batch run all the insert statements into the local database
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		}
		
		if (!run_queries.isNull("wo_equipment_list_21"))
		{
			JSONArray workorder_list_inserts = run_queries.getJSONArray("wo_equipment_list_21");

			//Values that are important to keep the same between local and server versions of wo_equipment_list
			int[] valuesToKeep = { 0, 4, 5, 8, 10, 13, 14, 15, 16, 17, 18, 19, 21, 24, 33, 37, 38, 39, 42 };
			
			try
			{
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, this.EquipmentLocalServerComparsion2(TechAnywhereDroid.getDatabase(this.context), workorder_list_inserts, valuesToKeep, 0, replacementEquipment));
				SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);

				if (workorder_list_inserts.length() > 500)
				{
					statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, this.EquipmentLocalServerComparsion2(TechAnywhereDroid.getDatabase(this.context), workorder_list_inserts, valuesToKeep, 500, replacementEquipment));
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
				}
			}
			catch(Exception e)
			{
				Log.d("TA: Errors", e.toString());
				Log.d("TA: Errors", "Could not make the comparsion between local and server versions of the wo_equipment_list");
                lastErrorMessage = "Error in comparing local and server versions of wo_equipment_list";
				return false;
			}
			
		}
		
		if (!run_queries.isNull("wo_note_list"))
		{
			//First put the notes into the database
			JSONArray note_list_inserts = run_queries.getJSONArray("wo_note_list");
            statements = SQLiteConnection.buildInsertSQL("wo_note_list", null, note_list_inserts);
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE TechCreated = 'n' AND Transmitted = 'y'");
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		
						
			//Now if both the WPModServer and Sync have supplied that we have a note with the same datetime and same note, delete it
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE RN IN (SELECT RN FROM wo_note_list as w1 WHERE w1.TechCreated = 'y' AND 0 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w2.Transmitted = 'y' AND w2.TechCreated = 'n' AND w1.Date = w2.Date AND w1.Time = w2.Time AND REPLACE(REPLACE(w1.Note, x'0D', ''), x'0A', '') = REPLACE(REPLACE(w2.Note, x'0D', ''), x'0A', '')))");
				
			//If the statement already exists in the database, delete it
			TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE Transmitted = 'y' AND RN IN (SELECT RN FROM wo_note_list as w1 WHERE 1 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w1.RN = w2.RN))");
        
		}
		
		if (!run_queries.isNull("wo_serverpo_material_list_6"))
		{
			JSONArray material_list = run_queries.getJSONArray("wo_serverpo_material_list_6");
			
			for (int k = 0; k < material_list.length(); k++)
			{
				//If there is an "x" in the open fields of sync's data, then add a y into the open field for SQLite
				if(material_list.getJSONArray(k).length() == 23 )
				{
					material_list.getJSONArray(k).put("y");
				}
				String equip_rn = material_list.getJSONArray(k).getString(4);
				String work_order_id = material_list.getJSONArray(k).getString(6);
				String sql = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
				String[] bind = {equip_rn, work_order_id};
	            TechAnywhereDroid.getDatabase(this.context).execSQL(sql, bind);			
			}
			
			statements = SQLiteConnection.buildInsertSQL("wo_material_list", null, material_list);
            
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
			
			
			
			//Now if both the WPModServer and Sync have supplied that we have a material with the same part rn and po#, delete it
			String delete_statement = "DELETE FROM wo_material_list WHERE [-] != 'FROM SERVER' AND RN IN " +
					"(SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] AND m1.[PartNumberRN] = m2.[PartNumberRN] AND (m1.[POQty] != m2.[POQty] OR m1.[Equipment Id] != m2.[Equipment Id]) AND m1.[Transmitted] = 'n' AND m2.[Transmitted] = 'n' AND m1.[PO#] != '' AND m2.[PO#] != '')";
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement);
			
			//Delete any Material records on the local database that have the same PO number and Part Number value as the ones from the Server Sync
			String delete_statement2 = "DELETE FROM wo_material_list WHERE [-] = 'FROM SERVER' AND RN IN " +
			      "(SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
			      "WHERE m1.[PO#] = m2.[PO#] AND m1.[PartNumberRN] = m2.[PartNumberRN]  AND m1.[-] = 'FROM SERVER' AND m2.[-] = '' AND ((m1.[POQty] = m2.[POQty]) OR (m1.Transmitted = 'y' OR m2.Transmitted = 'y')))";
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement2);
			
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN " +
            											  "(SELECT [Equipment Id] || [Work Order Id] FROM wo_material_list WHERE [-] = 'FROM SERVER') ");
			//Now set the rest of the materials to be a normal sync made material, so they are updated (get the X if they have been changed)
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_material_list SET [-] = '' WHERE [-] = 'FROM SERVER'");
			
            
		}
		if (!run_queries.isNull("wo_serverpo_other_list_4"))
		{
			JSONArray other_list = run_queries.getJSONArray("wo_serverpo_other_list_4");
			
			for (int j = 0 ; j < other_list.length(); j++)
			{
				//If there is an "x" in the open fields of sync's data, then add a y into the open field for SQLite
				if(other_list.getJSONArray(j).length() == 18)
				{
					other_list.getJSONArray(j).put("y");
				}
				String equip_rn = other_list.getJSONArray(j).getString(4);
				String work_order_id = other_list.getJSONArray(j).getString(6);
				String sql = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
				String[] bind = {equip_rn, work_order_id};
                TechAnywhereDroid.getDatabase(this.context).execSQL(sql, bind);
			}
			statements = SQLiteConnection.buildInsertSQL("wo_other_list", null, other_list);
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context),statements);

			//Now if both the WPModServer and Sync have supplied that we have an other with the same part rn and po#, delete it
			String delete_statement = "DELETE FROM wo_other_list WHERE Transmitted != 'FROM SERVER' AND RN IN " +
					"(SELECT o1.RN FROM wo_other_list AS o1, wo_other_list AS o2 " +
					"WHERE o1.[PO#] = o2.[PO#] AND o1.[Other Rate Description] = o2.[Other Rate Description] AND (o1.[POQty] != o2.[POQty] OR o1.[Equipment Id] != o2.[Equipment Id]) AND o1.[Transmitted] = 'n' AND o2.[Transmitted] = 'FROM SERVER' AND o1.[PO#] != '' AND o2.[PO#] != '')";
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement);

			String delete_statement2 = "DELETE FROM wo_other_list WHERE Transmitted = 'FROM SERVER' AND RN IN " +
					"(SELECT distinct o1.RN FROM wo_other_list AS o1, wo_other_list AS o2 " +
					"WHERE o1.[PO#] = o2.[PO#] AND o1.[Other Rate Description] = o2.[Other Rate Description] AND o1.Transmitted = 'FROM SERVER' AND o2.Transmitted != 'FROM SERVER' AND ((o1.[POQty] = o2.[POQty]) OR (o2.Transmitted = 'y')))";
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement2);

            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN " +
            											  "(SELECT [Equipment Id] || [Work Order Id] FROM wo_other_list WHERE Transmitted = 'FROM SERVER')");
			//Now set the rest of the others to be a normal sync made material, so they are updated (get the X if they have been changed)
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_other_list SET Transmitted = 'n' WHERE Transmitted = 'FROM SERVER'");
			
		}
		
		//Notify that the transactional tables have been processed
        String total_time = String.valueOf(System.nanoTime() - start_time);
		if (uiThread != null)
		{
			act.runOnUiThread(uiThread);
		}
		
        long start_time_static = System.nanoTime();
		
		if (!run_queries.isNull("wo_pm_tasks_list_2"))
		{

            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'y'");
            SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_pm_tasks_list", null, run_queries.getJSONArray("wo_pm_tasks_list_2"));
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN " +
                    "(SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_tasks_list WHERE ServerPM = 'y')");
		}
		if (!run_queries.isNull("wo_pm_parts_list_1"))
		{

            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_parts_list WHERE ServerPM = 'y'");
            SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_pm_parts_list", null, run_queries.getJSONArray("wo_pm_parts_list_1"));
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_parts_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN " +
                    "(SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_parts_list WHERE ServerPM = 'y')");
		}

        //Time to get all the static tables together
        ArrayList<String> static_tables = new ArrayList<String>();
        static_tables.add("static_common_phrase_list_2");
        static_tables.add("static_cost_category_list");
        static_tables.add("static_cost_code_list");
        static_tables.add("static_employee_list");
        static_tables.add("static_equipment_type_list");
        static_tables.add("static_flat_rate_list_2");
        static_tables.add("static_flat_rate_group_list");
        static_tables.add("static_flat_rate_mfg_list");
        static_tables.add("static_job_list_1");
        static_tables.add("static_labor_date_list");
        static_tables.add("static_labor_type_list_2");
        static_tables.add("static_location_list");
        static_tables.add("static_material_markup_list_1");
        static_tables.add("static_metric_group_list");
        static_tables.add("static_metrics_list_1");
        static_tables.add("static_metrics_list_2");
        static_tables.add("static_other_rate_list_2");
        static_tables.add("static_part_group_list");
        static_tables.add("static_part_list_5");
        static_tables.add("static_part_list_5s");
        static_tables.add("static_pay_type_list_2");
        static_tables.add("static_payment_type_list");
        static_tables.add("static_pm_part_list");
        static_tables.add("static_pm_task_list");
        static_tables.add("static_reserved_equipment_list");
        static_tables.add("static_resolution_code_list_1");
        static_tables.add("static_service_category_list");
        static_tables.add("static_tax_group_list");
        static_tables.add("static_technician_list_3");
        static_tables.add("static_vendor_list_1");
        static_tables.add("static_work_code_list_2");
        static_tables.add("wo_call_script_list");
        static_tables.add("wo_requisitioning_parts_list");
        static_tables.add("static_cause_code_list");
        static_tables.add("static_pcr_list");
		static_tables.add("static_pcr_problem_cause_list");
        static_tables.add("static_pcr_cause_resolution_list");
        static_tables.add("static_pcr_work_code_list");
        static_tables.add("static_part_serial_list");
        static_tables.add("static_leak_action_list");
        static_tables.add("static_leak_fault_list");
        static_tables.add("static_leak_location_list");
		static_tables.add("static_custom_field_list_1");
		static_tables.add("static_custom_field_value_list");
        static_tables.add("static_part_location_list");
		static_tables.add("static_rate_schedule_list");
		static_tables.add("static_rate_labor_list");
		static_tables.add("static_rate_material_list");
		static_tables.add("static_rate_other_list");
        static_tables.add("wo_technician_list_1");
        static_tables.add("vision_job_list");
        
        for (int i = 0; i < static_tables.size(); i++)
        {
            start_time_static = System.nanoTime();
            String table_source = static_tables.get(i);
            String table_name = table_source;
            if (!run_queries.isNull(table_source))
            {
                JSONArray static_table = run_queries.getJSONArray(table_source);                            

                // because any additional version (i.e. _2) does not have the table name in it
                // but still would correspond to a table, so we need to trim off the suffix, but only if it is suffixed
                if (table_name.endsWith("list") == false)
                    table_name = table_source.substring(0, table_source.lastIndexOf("_"));

                if (table_name.equals("static_flat_rate_list") || (table_name.equals("static_metrics_list") && TechAnywhereDroid.configs.getBoolean("configReduceMetricListForSync") == true) || (table_name.equals("static_part_list") && TechAnywhereDroid.configs.getBoolean("configReduceInventoryListForSync")) == true )
                {
                    //these tables are not cleared before inserting
                }
                else
                {
                    TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM " + table_name);
                }
                
                if (table_name.equals("static_flat_rate_list") || table_name.equals("static_part_list"))
                {
                    String delete_query = "DELETE FROM persistent_dictionary WHERE key = ?";
                    String[] bind = {"last_" + table_name + "_sync"};        
                    TechAnywhereDroid.getDatabase(this.context).execSQL(delete_query, bind);
                    
                    String insert_query = "INSERT INTO persistent_dictionary VALUES (?, ?)";                    
                    String[] cols = {"last_" + table_name + "_sync", String.valueOf(System.currentTimeMillis())};
                    TechAnywhereDroid.getDatabase(this.context).execSQL(insert_query, cols);
                }                

                SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), table_name, null, static_table);
            }
            Log.d("Timing Test", "Time taken for table " + table_name + ":" + String.valueOf((System.nanoTime() - start_time_static)/1000000000));
        }
        
        	
        if (!run_queries.isNull("static_document_list"))
		{
			JSONArray[] static_document = {run_queries.getJSONArray("static_document_list"), run_queries.getJSONArray("static_document_list_equipment"), run_queries.getJSONArray("static_document_list_workorder"), 
								run_queries.getJSONArray("static_document_list_common"), run_queries.getJSONArray("static_document_list_master_contract"), run_queries.getJSONArray("static_document_list_client")};
			TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM static_document_list");
			for (int i = 0; i < 6; i++)
			{
				if (static_document[i] != null)
				{
					statements = SQLiteConnection.buildInsertSQL("static_document_list", null, static_document[i]);
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
				}
			}
		}
        
        long end_time_static = System.nanoTime();
        long delta = (end_time_static - start_time_static)/1000000000;
        Log.d("Timing Test", "Static Time Elapsed: " + String.valueOf(delta));
        
        if (cursor != null)
            cursor.close();
        	

			
	    }	
		else
		{
			Log.d("TA: Error", "No way to parse response received.");
		}

      
      //Everything worked out well if we have reached this far, return true
      return true;
	}
	
}
