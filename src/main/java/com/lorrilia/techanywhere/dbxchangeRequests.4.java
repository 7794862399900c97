package com.lorrilia.techanywhere;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests {
    public Context context;
    private final String url;

	/**
	 * With null types, messages are built first and then all types 0 to 11 are sent. Returns false
	 * when a response is empty or is not JSON, or on any other exception. Otherwise returns true,
	 * including in training mode.
	 */
	public boolean processMessagesTables(int[] types) throws Exception
	{
		try
		{
			//build and store message here later it will be fetched
			if(types == null)
			{
				MessageBuilder messageBuilder = new MessageBuilder();
				messageBuilder.build(10, context);		
			}
			//if we are in traning mode, dont process messages
			Cursor trainingCursor;
			String[] trainingArgs={"trainingMode"};
			trainingCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", trainingArgs);
			
			// In training mode nothing is sent and the queue stays as it is.
			if(trainingCursor.moveToFirst() && trainingCursor.getString(0).equals("true") )
			{
				return true;
			}
			trainingCursor.close();
			
			if(types == null){
				final int[] allTypes = {0,1,2,3,4,5,6,7,8,9,10,11};
				types = allTypes;
			}
			
			for(int x = 0; x < types.length; x++)
			{	
				//get all the messages from the message queue
				String[] args={};
				// Each type gets its own query. The message payload is expected in column 0 and
				// the RN in column 3.
				Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(Query.getMessageQueueForType(valuesForTypes(types[x])), args);
				//iterate the messages until there is no more from cursor
				String data = "";
				String messageRNvalue = "";
				if(cursor.moveToFirst())
				{
					while (!cursor.isAfterLast()) 
					{
						data = cursor.getString(0);
						// Column 3 holds the queue row's RN, which is used to delete the row once
						// the server accepts it.
						messageRNvalue = cursor.getString(3);
						// The queued text is sent as the form field payload.
						String response = DroidHttpRequest.sendHttpRequest(url, "payload=" + data, "");
						// an empty response means the request failed
						if(response.equals(""))
						{
							cursor.close();
							return false;
						}
						try
						{
							JSONObject webServiceCall;
							webServiceCall=new JSONObject(response);
							//process JSON Here
							try
					        {
								//delete message from table message_queue once the server has processed it
								if(!webServiceCall.getJSONArray("call").get(0).toString().equals("error")){
									// A reply without a "sampro" value leaves the message queued,
									// so it is sent again on a later run.
									if(webServiceCall.getJSONObject("with").isNull("sampro")){
										Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
										cursor.moveToNext();
										continue;
									}

									String[] deleteArgs = {messageRNvalue};
									
									Log.d("Dev Testing", "Removing message rn: " + messageRNvalue);

									// Rows are deleted only after the server confirms them. Failed
									// messages stay in message_queue for the next call.
									TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM message_queue WHERE RN = ?", deleteArgs);

									cursor.moveToNext();
								}
								else{
									Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
									cursor.moveToNext();									
								}
					        }
							catch(JSONException ex){
								// A reply lacking the expected "call" or "with" structure is
								// logged, and the loop moves on to the next message.
								Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
								ex.printStackTrace();
								cursor.moveToNext();
							}				
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// A reply that is not valid JSON stops the whole run. Later messages
							// and types wait for the next call.
							return false;
						}	
			        }
				}	
				cursor.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}				
		return true;
	}

 	/**
 	 * Returns the server rows to insert: those with no local row whose leading columns equal the
 	 * key values, plus those whose matched local row checkRequiredFields deleted. Local rows must
 	 * hold the key columns first, in localArrayKeysTable order, followed by the other columns.
 	 */
 	private JSONArray LocalServerComparsion(SQLiteDatabase connection, String localTableName, JSONArray localArray, JSONArray serverData, int [] localArrayKeysTable, int[] localArrayOtherTable, String[] serverDataOtherTable) throws JSONException
 	{
 		
		JSONArray newServerData = new JSONArray();
		// Reused for every server row. Each server row overwrites every slot before it is
		// compared.
		String[] localKeys = new String[localArrayKeysTable.length];
		String[] oldServerOthers = null;
		
		if(localArrayOtherTable!=null)
		{
			oldServerOthers = new String[localArrayOtherTable.length]; 
		}
		
		for(int x = 0; x < serverData.length(); x++)
		{
			for(int y = 0; y < localArrayKeysTable.length; y++)
			{
				localKeys[y] = serverData.getJSONArray(x).getString(localArrayKeysTable[y]);
			}
			if(localArrayOtherTable!=null)
			{
				for(int y = 0; y < localArrayOtherTable.length; y++)
				{
					oldServerOthers[y] = serverData.getJSONArray(x).getString(localArrayOtherTable[y]);
				}
			}
			boolean found= false;
			boolean allValsEqual = false;
			
			//Go through everything that is currently in the data base  // local tables 
			for(int y = 0; y < localArray.length(); y++)
			{
				//without any keys a row never matches
				allValsEqual = localKeys.length > 0;
				for(int z=0; z < localKeys.length; z++)
				{
					//if values are different,
					if(!localArray.getJSONArray(y).getString(z).equals(localKeys[z]))
					{
						allValsEqual = false;
						break;
					}
				}
				if(allValsEqual)
				{
					found = true;

					// Old server values come from the current server row, and the new ones from
					// serverDataOtherTable.
					boolean isDifferent = checkRequiredFields(localTableName, connection, localArray.getJSONArray(y), localArrayKeysTable, localKeys, localArrayOtherTable, oldServerOthers, serverDataOtherTable);
					if(isDifferent)
					{
						newServerData.put(serverData.getJSONArray(x));
					}
					// Only the first local row with matching keys is checked.
					break;
				}				
			}	
			if(!found){
				newServerData.put(serverData.getJSONArray(x));
			}
		}
		
		return newServerData;
 	}
 	
	/**
	 * Handles a window of at most 500 server rows starting at currentIndex. With 1200 rows and
	 * currentIndex 1000 it handles indices 1000 to 1199; with currentIndex 0 it handles 0 to 499.
	 */
	private JSONArray EquipmentLocalServerComparsion2(SQLiteDatabase db, JSONArray serverData, int [] localArrayKeysTable, int currentIndex, ArrayList<String> existingEquip) throws JSONException {
		
		JSONArray newServerData = new JSONArray();
		int x=0;
		
		//handle at most 500 rows starting at currentIndex
		if(serverData.length()-currentIndex<500){
			while(x<serverData.length()-currentIndex)
			{
				boolean found = false;
				// Server columns used here: 0 Equipment Id, 7 Work Order Id, 9 RN. A local row
				// matches only on both RN and work order.
				Cursor cursor = db.rawQuery("SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(9),
						serverData.getJSONArray(x+currentIndex).getString(7)});
				if(cursor.moveToFirst()){
					found = true;
					JSONArray jArray = new JSONArray();
					// Only the first matching local row is copied, because of the break.
					while( !cursor.isAfterLast())
					{
						for(int i=0; i<cursor.getColumnCount(); i++)
						{
							if(cursor.getString(i) == null)
							{
								// Nulls become "" so that jArray keeps the same column positions
								// as the server row and getString comparisons never meet a null.
								jArray.put("");
							}
							else
							{
								jArray.put(cursor.getString(i));
							}
						}
						break;
					}
					// Rows whose RN is in existingEquip are left untouched and are not returned
					// for insertion.
					if(existingEquip.contains(cursor.getString(9))){
						x++;
						continue;
					}					
					// At the first key column that differs, the whole row is rewritten from the
					// server and the loop breaks, so a row is updated at most once.
					for(int y = 0; y < localArrayKeysTable.length; y++)
					{
						//Check if local value and server data match
						if(!(serverData.getJSONArray(x+currentIndex).getString(localArrayKeysTable[y]).equals(jArray.getString(localArrayKeysTable[y]))))
						{	
							//handle Equipment ID's
							if(y==0){
								String oldEquipment = jArray.getString(0);
								String newEquipment = serverData.getJSONArray(x+currentIndex).getString(0);
								String oldEquipmentRN = serverData.getJSONArray(x+currentIndex).getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										// Ids are placed inline in the IN list, not bound, so
										// single quotes are doubled. O'Hara becomes 'O''Hara'.
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
								}
								// At least one row exists, because the local row was found by this
								// RN, so there is a trailing comma to drop.
								woids = woids.substring(0, woids.length()-1);
								
								//get technicianRNs and turn them into a string
								Cursor cur3;
								cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
								String technicianRN = "";
								if(cur3.moveToFirst()){
									while(!cur3.isAfterLast())
									{
										technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
										cur3.moveToNext();
									}
								}
								cur3.close();
								technicianRN = technicianRN.substring(0, technicianRN.length()-1);
								
								db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_recommendation_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								// Metrics rows carry no work order id, so they are matched through
								// the technician RNs of those work orders.
								db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
								cur2.close();
							}
							//need to delete metrics from wo_metrics_list if metrics ID changes
							
							String[] newParts = new String[16];
							newParts[0] = serverData.getJSONArray(x+currentIndex).getString(0);
							
							newParts[1] = serverData.getJSONArray(x+currentIndex).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x+currentIndex).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x+currentIndex).getString(10);
							
							// Column 10 is the Metrics Id. This delete runs after the rename
							// above, so it only reaches metric rows that still hold the old
							// equipment id.
							if(!jArray.getString(10).equals(serverData.getJSONArray(x+currentIndex).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {jArray.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x+currentIndex).getString(14);
							newParts[5] = serverData.getJSONArray(x+currentIndex).getString(15);
							
							newParts[6] = serverData.getJSONArray(x+currentIndex).getString(16);
							newParts[7] = serverData.getJSONArray(x+currentIndex).getString(17);
							newParts[8] = serverData.getJSONArray(x+currentIndex).getString(18);
							newParts[9] = serverData.getJSONArray(x+currentIndex).getString(19);
							newParts[10] =  serverData.getJSONArray(x+currentIndex).getString(21);
							
							newParts[11] = serverData.getJSONArray(x+currentIndex).getString(33);
							newParts[12] = serverData.getJSONArray(x+currentIndex).getString(38);
							newParts[13] = serverData.getJSONArray(x+currentIndex).getString(39);
							newParts[14] = serverData.getJSONArray(x+currentIndex).getString(42);
							
							newParts[15] = serverData.getJSONArray(x+currentIndex).getString(9);
							
							// WHERE RN alone updates this equipment on every work order that
							// shares the RN, not just this one.
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							// Specified only ever moves to 'y' here. Once either side has it, it
							// stays.
							if(jArray.getString(8).equals("y") || serverData.getJSONArray(x+currentIndex).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(7),
		 								serverData.getJSONArray(x+currentIndex).getString(9)});
							}
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(13),
								serverData.getJSONArray(x+currentIndex).getString(7),
								serverData.getJSONArray(x+currentIndex).getString(9)});
							
							if(!serverData.getJSONArray(x+currentIndex).getString(37).equals(jArray.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(37),
										serverData.getJSONArray(x+currentIndex).getString(9),
										serverData.getJSONArray(x+currentIndex).getString(7)});
							}
							
							break;
						}
					}
				}
				//If record wasn't found, add it to newServerData array
				if(!found){
					
					// No row with this RN and work order: look for the same equipment id, ignoring
					// case. A count of 0 makes the row new. Otherwise the local row takes the
					// server RN, unless its ReplacedWith already equals that RN.
					cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x+currentIndex).getString(7),serverData.getJSONArray(x+currentIndex).getString(0).toLowerCase(Locale.getDefault())});
					if(cursor.moveToFirst()){
						if(cursor.getInt(0) == 0){
							newServerData.put(serverData.getJSONArray(x+currentIndex));
						}
						else{
							//Replace RN of flag w/ RN from server
							db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(9),cursor.getString(1),serverData.getJSONArray(x+currentIndex).getString(9)});
						}
					}
					else{
						newServerData.put(serverData.getJSONArray(x+currentIndex));
					}
				}
				cursor.close();
				x++;
			}
		}
		else{
			// Same steps as above, for a full window of exactly 500 rows.
			while(x<500)
			{
				boolean found = false;
				Cursor cursor = db.rawQuery("SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(9),
						serverData.getJSONArray(x+currentIndex).getString(7)});
				if(cursor.moveToFirst()){
					found = true;
					JSONArray jArray = new JSONArray();
					while( !cursor.isAfterLast())
					{
						for(int i=0; i<cursor.getColumnCount(); i++)
						{
							if(cursor.getString(i) == null)
							{
								jArray.put("");
							}
							else
							{
								jArray.put(cursor.getString(i));
							}
						}
						break;
					}
					if(existingEquip.contains(cursor.getString(9))){
						x++;
						continue;
					}					
					for(int y = 0; y < localArrayKeysTable.length; y++)
					{
						//Check if local value and server data match
						if(!(serverData.getJSONArray(x+currentIndex).getString(localArrayKeysTable[y]).equals(jArray.getString(localArrayKeysTable[y]))))
						{	
							//handle Equipment ID's
							if(y==0){
								String oldEquipment = jArray.getString(0);
								String newEquipment = serverData.getJSONArray(x+currentIndex).getString(0);
								String oldEquipmentRN = serverData.getJSONArray(x+currentIndex).getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
								}
								woids = woids.substring(0, woids.length()-1);
								
								//get technicianRNs and turn them into a string
								Cursor cur3;
								cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
								String technicianRN = "";
								if(cur3.moveToFirst()){
									while(!cur3.isAfterLast())
									{
										technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
										cur3.moveToNext();
									}
								}
								cur3.close();
								technicianRN = technicianRN.substring(0, technicianRN.length()-1);
								
								db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_recommendation_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
								cur2.close();
							}
							//need to delete metrics from wo_metrics_list if metrics ID changes
							
							String[] newParts = new String[16];
							newParts[0] = serverData.getJSONArray(x+currentIndex).getString(0);
							
							newParts[1] = serverData.getJSONArray(x+currentIndex).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x+currentIndex).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x+currentIndex).getString(10);
							
							if(!jArray.getString(10).equals(serverData.getJSONArray(x+currentIndex).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {jArray.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x+currentIndex).getString(14);
							newParts[5] = serverData.getJSONArray(x+currentIndex).getString(15);
							
							newParts[6] = serverData.getJSONArray(x+currentIndex).getString(16);
							newParts[7] = serverData.getJSONArray(x+currentIndex).getString(17);
							newParts[8] = serverData.getJSONArray(x+currentIndex).getString(18);
							newParts[9] = serverData.getJSONArray(x+currentIndex).getString(19);
							newParts[10] =  serverData.getJSONArray(x+currentIndex).getString(21);
							
							newParts[11] = serverData.getJSONArray(x+currentIndex).getString(33);
							newParts[12] = serverData.getJSONArray(x+currentIndex).getString(38);
							newParts[13] = serverData.getJSONArray(x+currentIndex).getString(39);
							newParts[14] = serverData.getJSONArray(x+currentIndex).getString(42);
							
							newParts[15] = serverData.getJSONArray(x+currentIndex).getString(9);
							
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							if(jArray.getString(8).equals("y") || serverData.getJSONArray(x+currentIndex).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(7),
		 								serverData.getJSONArray(x+currentIndex).getString(9)});
							}
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(13),
								serverData.getJSONArray(x+currentIndex).getString(7),
								serverData.getJSONArray(x+currentIndex).getString(9)});
							
							if(!serverData.getJSONArray(x+currentIndex).getString(37).equals(jArray.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(37),
										serverData.getJSONArray(x+currentIndex).getString(9),
										serverData.getJSONArray(x+currentIndex).getString(7)});
							}
							
							break;
						}
					}
				}
				//If record wasn't found, add it to newServerData array
				if(!found){
					
					cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x+currentIndex).getString(7),serverData.getJSONArray(x+currentIndex).getString(0).toLowerCase(Locale.getDefault())});
					if(cursor.moveToFirst()){
						if(cursor.getInt(0) == 0){
							newServerData.put(serverData.getJSONArray(x+currentIndex));
						}
						else{
							//Replace RN of flag w/ RN from server
							db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(9),cursor.getString(1),serverData.getJSONArray(x+currentIndex).getString(9)});
						}
					}
					else{
						newServerData.put(serverData.getJSONArray(x+currentIndex));
					}
				}
				cursor.close();
				x++;
			}
		}
		
		return newServerData;
 	}
	
	/**
	 * Compares every server row against the in-memory local rows, matching on RN (9) and work
	 * order (7). Server rows with no such match go through the case-insensitive equipment id
	 * lookup below.
	 */
	private JSONArray EquipmentLocalServerComparsion(SQLiteDatabase db, JSONArray localEquipment, JSONArray serverData, int [] localArrayKeysTable, ArrayList<String> existingEquip) throws JSONException {
		
		JSONArray newServerData = new JSONArray();
		
		for(int x=0; x<serverData.length(); x++){
			// Stays true only when no local row matched. A match listed in existingEquip still
			// counts as matched, so it is neither updated nor returned.
			boolean diff = true;
			for(int y=0; y<localEquipment.length(); y++){
				JSONArray serverCur = serverData.getJSONArray(x);
				if(serverData.getJSONArray(x).getString(9).equals(localEquipment.getJSONArray(y).getString(9)) && serverData.getJSONArray(x).getString(7).equals(localEquipment.getJSONArray(y).getString(7))){
					diff = false;
					JSONArray localCur = localEquipment.getJSONArray(y);
					
					//Skip rows listed in existingEquip
					if(existingEquip.contains(localEquipment.getJSONArray(y).getString(9))){
						break;
					}
					
					for(int z = 0; z < localArrayKeysTable.length; z++)
					{	
						// A null local key value never counts as a difference.
						if((!localCur.isNull(localArrayKeysTable[z]) && !serverCur.getString(localArrayKeysTable[z]).equals(localCur.getString(localArrayKeysTable[z]))))
						{	
							//handle Equipment ID's
							if(z==0){
								String oldEquipment = localCur.getString(0);
								String newEquipment = serverCur.getString(0);
								String oldEquipmentRN = serverCur.getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
									// The trim sits inside moveToFirst, so the rename is skipped
									// when no work order has this RN.
									woids = woids.substring(0, woids.length()-1);
									
									//get technicianRNs and turn them into a string
									Cursor cur3;
									cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
									String technicianRN = "";
									if(cur3.moveToFirst()){
										while(!cur3.isAfterLast())
										{
											technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
											cur3.moveToNext();
										}
									}
									cur3.close();
									technicianRN = technicianRN.substring(0, technicianRN.length()-1);

									db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
									cur2.close();
								}
							}

							String[] newParts = new String[16];
							newParts[0] = serverData.getJSONArray(x).getString(0);
							
							newParts[1] = serverData.getJSONArray(x).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x).getString(10);
							
							if(!localCur.getString(10).equals(serverData.getJSONArray(x).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {localCur.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x).getString(14);
							newParts[5] = serverData.getJSONArray(x).getString(15);
							
							newParts[6] = serverData.getJSONArray(x).getString(16);
							newParts[7] = serverData.getJSONArray(x).getString(17);
							newParts[8] = serverData.getJSONArray(x).getString(18);
							newParts[9] = serverData.getJSONArray(x).getString(19);
							newParts[10] =  serverData.getJSONArray(x).getString(21);
							
							newParts[11] = serverData.getJSONArray(x).getString(33);
							newParts[12] = serverData.getJSONArray(x).getString(38);
							newParts[13] = serverData.getJSONArray(x).getString(39);
							newParts[14] = serverData.getJSONArray(x).getString(42);
							
							newParts[15] = serverData.getJSONArray(x).getString(9);
							
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							// Column 24 is CycleCodeFilter. It is applied only when the local
							// value is not null and the server sends a non-empty, different value.
							// Metrics are then dropped for the first matching technician RN only.
							if(!localCur.isNull(24) && !serverData.getJSONArray(x).getString(24).equals("") && !serverData.getJSONArray(x).getString(24).equals(localCur.getString(24)))
							{
								db.execSQL("UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Equipment Id] = ? AND [Work Order Id] = ?",
										new String[]{serverData.getJSONArray(x).getString(24), serverData.getJSONArray(x).getString(9), serverData.getJSONArray(x).getString(0),
									serverData.getJSONArray(x).getString(7)});
								Cursor cursor = db.rawQuery("SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?",
										new String[]{localCur.getString(7)});
								if(cursor.moveToFirst())
								{
									db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?", new String[] { localCur.getString(0), cursor.getString(0) });
								}
								
								cursor.close();
							}
							
							if(localCur.getString(8).equals("y") || serverData.getJSONArray(x).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x).getString(7),
		 								serverData.getJSONArray(x).getString(9)});
							}
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x).getString(13),
								serverData.getJSONArray(x).getString(7),
								serverData.getJSONArray(x).getString(9)});

							// Column 33 is PCRTableRN. When it changes, the work, cause and
							// resolution code RNs are cleared.
							if(!serverData.getJSONArray(x).getString(33).equals(localCur.getString(33))){
								db.execSQL("UPDATE wo_equipment_list SET WorkCodeRN = '', CauseCodeRN = '', ResolutionCodeRN = '' WHERE RN = ?", new String[]{
										serverData.getJSONArray(x).getString(9)});
							}
							if(!serverData.getJSONArray(x).getString(37).equals(localCur.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x).getString(37),
										serverData.getJSONArray(x).getString(9),
										serverData.getJSONArray(x).getString(7)});
							}
							
							// Only the key loop is left. The local loop goes on, so every local
							// row with the same RN and work order is compared.
							break;
						}
					}
				}				
			}
			if(diff){
				Cursor cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x).getString(7),serverData.getJSONArray(x).getString(0).toLowerCase(Locale.getDefault())});
				if(cursor.moveToFirst()){
					if(cursor.getInt(0) == 0){
						newServerData.put(serverData.getJSONArray(x));
					}
					else{
						//Replace RN of flag w/ RN from server
						db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x).getString(9),cursor.getString(1),serverData.getJSONArray(x).getString(9)});
					}
				}
				else{
					newServerData.put(serverData.getJSONArray(x));
				}
				cursor.close();
			}
		}
		return newServerData;
	}
	
	//Check required tables for updates. If they are different, delete existing row to allow server row to be added
	private boolean checkRequiredFields(String tableName, SQLiteDatabase db, JSONArray localRow, int[] localKeys, String[] serverKeys, int[] otherLocalKeys, String[] oldServerOthers, String[] newServerOthers) throws JSONException
	{
		if(otherLocalKeys == null)
		{
			return false;
		}
		boolean diff = false;
		for(int y=0; y<otherLocalKeys.length; y++)
		{
			
			// A local value counts as changed only when it matches neither the old nor the new
			// server value. With local "B", old "A" and new "C" the row differs; with local "A" or
			// "C" it does not.
			if(!localRow.getString(localKeys.length+y).equals(oldServerOthers[y]) && !localRow.getString(localKeys.length+y).equals(newServerOthers[y]))
			{
				diff = true;
				break;
			}
		}
		if(diff)
		{
			// localKeys are column positions in tableName. The one-row cursor maps them to column
			// names. serverKeys must be the same length and order as localKeys.
			String query = "DELETE FROM " + tableName + " WHERE";
			Cursor table = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
			// Only reached with at least one key, because the caller never matches a row when
			// there are no keys.
			for(int x=0; x<localKeys.length; x++)
			{
				if (x != localKeys.length -1)
				{
					query += "[" + table.getColumnName(localKeys[x]) + "] = ? AND";
				}
				else
				{
					query += "[" + table.getColumnName(localKeys[x]) + "] = ?";

				}
			}
			db.execSQL(query, serverKeys);
			table.close();
			return true;
		}
		else
		{
			return false;
		}
	}
}
