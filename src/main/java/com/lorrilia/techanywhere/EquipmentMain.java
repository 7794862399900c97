/*
 * Shows the menu of sections for one piece of equipment on a work order, built from intent extras
 * (wo_id, wo_cod, equip_id, woTechRn, siteName). Whenever the window gains focus and no PM fetch
 * is running, setupEnabled reads the local SQLite tables and config flags to fill the parallel
 * enabled and required arrays, and a fresh ImageListAdapter is built from the COD or non-COD
 * option set. A click opens the activity at the same index with the same extras, while a click on
 * disabled PM Tasks or PM Parts offers to fetch the default PM lists, which createPMData does on a
 * background thread (after Login if no password is held) before opening the page. The submit menu
 * item marks this equipment's charge rows as signed off and sends queued messages on a background
 * thread.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrilia.helpers.CustomBarParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentMain extends BaseListActivity 
{
	/**
	 * Intent extras, forwarded whole to every child activity that is started from this screen.
	 */
	private Bundle currentBundle;
	private String currentWOId;
	private String currentEquipId;
	private String currentWOTechRn;
	/**
	 * Row (1 or 2) that started a PM fetch; createPMData reads it to pick the page to open or the
	 * "not found" message to show.
	 */
	private int currentPosition;
	/**
	 * Boxed value from getBoolean, unboxed wherever it is tested.
	 */
	private Boolean currentWOCOD;
	/**
	 * When true, non-COD work orders also get the COD option set, which adds the Flat Rate row at
	 * index 10.
	 */
	private boolean nonCODFlatRateEnabled = false;
	private ListView lv;
	/**
	 * optionsCOD, imagesCOD and pagesCOD are parallel: one index gives a row's label, icon and
	 * activity. The non-COD arrays are the same without Flat Rate, so they have 10 entries instead
	 * of 11.
	 */
	private final String[] optionsCOD = {"Equip/Service Details", "PM Tasks", "PM Parts", "Metrics", "Labor", "Material", "Miscellaneous", "Work Performed", "Recommendations", "Required Resources", "Flat Rate"};
	private final Integer [] imagesCOD = {
										R.drawable.info,
										R.drawable.taskslist,
										R.drawable.partslist,										
										R.drawable.metrics,
										R.drawable.labor,
										R.drawable.material,
										R.drawable.misc,
										R.drawable.purchaseorder,
										R.drawable.recommendations,
										R.drawable.requiredresources,
										R.drawable.flatrate,
										};
	private final String[] optionsNonCOD = {"Equip/Service Details", "PM Tasks", "PM Parts", "Metrics", "Labor", "Material", "Miscellaneous", "Work Performed", "Recommendations", "Required Resources"};
	private final Integer [] imagesNonCOD = {
											R.drawable.info,
											R.drawable.taskslist,
											R.drawable.partslist,										
											R.drawable.metrics,
											R.drawable.labor,
											R.drawable.material,
											R.drawable.misc,
											R.drawable.purchaseorder,
											R.drawable.recommendations,
											R.drawable.requiredresources,
											};
	private final Class<?>[] pagesCOD = {
										EquipmentDetails.class, 
										PMTasks.class, 
										PMParts.class, 
										Metrics.class,
										Labor.class, 
										Material.class, 
										Miscellaneous.class,
										WorkPerformed.class,
										Recommendations.class,
										RequiredResources.class,
										FlatRate.class
										};
	private final Class<?>[] pagesNonCOD = {
											EquipmentDetails.class, 
											PMTasks.class, 
											PMParts.class, 
											Metrics.class,
											Labor.class, 
											Material.class, 
											Miscellaneous.class,
											WorkPerformed.class,
											Recommendations.class,
											RequiredResources.class
											};
	/**
	 * Indexed by row position. The 12 slots cover the 11 COD rows plus index 11, which onCreate
	 * may clear.
	 */
	private final boolean[] enabled = { true, true, true, true, true, true, true, true, true, true, true, true };
	/**
	 * listViewClicked opens a row when either its enabled or its required slot is true, so a row
	 * marked required still opens while it is disabled.
	 */
	private final boolean[] required = { false, false, false, false, false, false, false, false, false, false, false, false };
	/**
	 * RN saved when the user agrees to fetch default PM lists; it is reused after the Login result
	 * (request 9) and by the retry buttons.
	 */
	private String currentEquipRn = "";
	private String url = "";
	/**
	 * True while createPMData runs. onWindowFocusChanged skips rebuilding the list while it is
	 * set, and it is cleared at the end of the fetch or by the NO button of an error alert.
	 */
	private boolean creatingPM = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		// Read before anything else, because createPMData later sends its request to this path.
		url = TechAnywhereDroid.getDBXchangePath(this);
		currentBundle = getIntent().getExtras();
		// The intent must carry extras; currentBundle is dereferenced without a check.
		currentWOId = currentBundle.getString("wo_id");
		currentWOCOD = currentBundle.getBoolean("wo_cod");
		currentEquipId = currentBundle.getString("equip_id");
		currentWOTechRn = currentBundle.getString("woTechRn");
		final String siteName = currentBundle.getString("siteName");
		setTitle("Equip/Service: " + currentEquipId + "\nWO: " + currentWOId + " (" + siteName + ")");
        TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null));
        try
        {
			// A missing key throws and is caught, which leaves the flag false.
			if(TechAnywhereDroid.configs.getBoolean("configEnableFlatRateNonCOD"))
				nonCODFlatRateEnabled = true;
		}
        catch (Exception e) { e.printStackTrace(); }
        
		try 
        {
			// Sets the Required Resources slot from config. When the config is true, setupEnabled
			// computes enabled[9] again from the requisition rows.
			if (!TechAnywhereDroid.configs.getBoolean("configEnableRequiredResources"))
				enabled[9] = false;
			else
				enabled[9] = true;
		} 
        catch (JSONException e2) { e2.printStackTrace(); }
        
        boolean configEnableQuotes = false;
        try 
        {
            configEnableQuotes = TechAnywhereDroid.configs.getBoolean("configEnableQuotes");
        } 
        catch (JSONException e1) { e1.printStackTrace(); }
                
		// With quotes disabled, the slot just past the visible list is cleared: index 10 for the
		// 10-row non-COD list, and index 11 for the 11-row COD list.
		if(!configEnableQuotes)
		{
			if(!currentWOCOD && !nonCODFlatRateEnabled)
			{
				enabled[10] = false;
			}
			else
			{
				enabled[11] = false;
			}
		}
		
		// Path 1001 opens the first row at once. enabled[0] is never cleared, so listViewClicked
		// takes its start-activity branch, which does not touch lv (still null here). The key is
		// removed so the bundle handed on no longer carries it.
		if(currentBundle.containsKey("path") && currentBundle.getInt("path") == 1001)
		{
			currentBundle.remove("path");
			listViewClicked(0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The static technician id and configs are stored so they can be put back in
		// onRestoreInstanceState after the process is recreated.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	    	
	    switch (item.getItemId()) 
	    {
	    	case R.id.aedhome:
	    		// Passing homeResult back makes each parent activity that handles it the same way
	    		// also finish, which unwinds the stack to home.
	    		setResult(TechAnywhereDroid.homeResult);
	    		finish();
	    		return true;		    	
	    	
	    	case R.id.aedsubmit:
	    		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
				confirm.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Please Confirm").setMessage("Are you sure you want to submit all data for this piece of equipment? Once submitted, the data CANNOT be modified.")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialogInterface, int whichButton) 
					{
						String[] args = {currentWOId, currentEquipId};
						// Sign-off runs on the UI thread, before the progress dialog opens, for
						// the labor, material, other and flat-rate rows of this work order and
						// equipment.
						TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);					
						TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);	
						TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);	
						TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("UPDATE wo_flat_rate_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args);
						
						final ProgressDialog dialog = ProgressDialog.show(EquipmentMain.this, "Please Wait", "Submitting data...");
						new Thread() 
						{
							public void run() 
							{
								try 
								{
									// build runs while the equipment and work order are set on the
									// builder, and both are reset to null afterwards.
									MessageBuilder builder = new MessageBuilder();
									builder.setSubmittingEquipment(currentEquipId);
									builder.setSubmittingWorkOrder(currentWOId);
									builder.build(1, EquipmentMain.this);
									builder.setSubmittingEquipment(null);
									builder.setSubmittingWorkOrder(null);
									
									dbxchangeRequests dbq = new dbxchangeRequests(EquipmentMain.this);
									int [] orderBy = { 1, 3 };
									dbq.processMessagesTables(orderBy);
								}
								catch(Exception e) 
								{ 
									e.printStackTrace(); 
								}
								finally 
								{ 
									// Placed in finally so the progress dialog closes whether
									// sending succeeds or throws.
									dialog.cancel(); 
								}
							}			
						}.start();						
					}
				}).setNegativeButton("NO", null).show();
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
	    		
	    }
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Runs each time focus returns, for example after a child page closes, so the row states
    	// show that page's edits.
    	if(hasFocus && !creatingPM)
    	{
    		setupEnabled();
    		
    		// The same COD/non-COD test is used in listViewClicked and createPMData, so the
    		// positions always index arrays of the same option set.
    		if(!currentWOCOD && !nonCODFlatRateEnabled)
    			setListAdapter(new ImageListAdapter(this, optionsNonCOD, imagesNonCOD, enabled, required, true));
    		else
    			setListAdapter(new ImageListAdapter(this, optionsCOD, imagesCOD, enabled, required, true));
    		
    		setupList();
    	}
    	
    }
    
	private void setupList() 
	{		
		lv = getListView();
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// All three gradient stops have the same color, so the divider is a solid one-pixel line
		// in the top bar color.
		int color[] = {topBarColor, topBarColor, topBarColor};
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);  
		lv.setDivider(grad);
	    lv.setDividerHeight(1);
		
		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				listViewClicked(position);
			}
		});
	}
	
	private void listViewClicked(int position)
	{
		// Example: labor that is not required to close and has no rows gets enabled false and
		// required true, so it still opens here.
		if(enabled[position] || required[position])
		{
			Intent intent;
			
			if(!currentWOCOD && !nonCODFlatRateEnabled)
				intent = new Intent(this, pagesNonCOD[position]);
			else
				intent = new Intent(this, pagesCOD[position]);
			
			// Request code 0; onActivityResult handles these results by resultCode alone.
			intent.putExtras(currentBundle);
			startActivityForResult(intent, 0);
		}
		else if(position == 1 || position == 2)
		{
			// Disabled PM tasks/parts: offer to load the equipment's default PM lists
			currentPosition = position;
			// Reached only for a PM row with both flags false, which setupEnabled sets when the PM
			// table has no rows. If no equipment row matches, equipRN stays "" and the next query
			// finds nothing, so no prompt is shown.
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT RN FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?", new String[]{currentEquipId, currentWOId});
			String equipRN = "";
			if(c.moveToFirst())
				equipRN = c.getString(0);
			c.close();
			Cursor c1 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT DefaultTaskList, DefaultPartList FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?", new String[]{currentWOId, equipRN});
			if (c1.moveToFirst())
			{
				String tsk = c1.getString(0);
				String prt = c1.getString(1);
				// "0" in a default list column means there is no default list. The prompt appears
				// if at least one of the two columns is not "0", for example tsk "0" and prt "17".
				if (!tsk.equals("0") || !prt.equals("0"))
				{	
					final String equipRN1 = equipRN;
					AlertDialog.Builder getDefaults = new AlertDialog.Builder(lv.getContext());
					getDefaults.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Please Confirm").setMessage("Would you like to add the default PM tasks and PM parts for this equipment now?").setPositiveButton("YES", new DialogInterface.OnClickListener() 
					{		
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							currentEquipRn = equipRN1;
							// Without a stored password, Login runs first with request code 9, and
							// onActivityResult calls createPMData when that login returns 1.
							if(TechAnywhereDroid.TechnicianPassword == null)
							{
								Intent loginIntent = new Intent(lv.getContext(), Login.class);
								startActivityForResult(loginIntent, 9);
							}
							else
							{
								creatingPM = true;
								createPMData(equipRN1);
							}
						}
					}).setNegativeButton("NO", null).setCancelable(false).show();
				}				
			}
			c1.close();
		}				
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Checks go in order: home unwinds the stack, 5 finishes only this screen, and a login
    	// result resumes the PM fetch.
    	if(resultCode == TechAnywhereDroid.homeResult)
    	{
    		setResult(TechAnywhereDroid.homeResult);
    		finish();
    	}
    	else if(resultCode == 5)
    	{
    		finish();
    	}
    	else if(requestCode == 9 && resultCode == 1)
    	{
    		creatingPM = true;
    		createPMData(currentEquipRn);
    	}
    	else if(resultCode == Equipment.REPLACE_EQUIPMENT_BACK_REQUEST_CODE)
    	{
    		// Forwards the child's extras to the parent unchanged. data and its extras must be
    		// non-null here.
    		Intent intent = new Intent();
    		intent.putExtras(data.getExtras());
    		setResult(Equipment.REPLACE_EQUIPMENT_BACK_REQUEST_CODE, intent);
    		finish();
    	}
    }
	
    public static int getIdentifier(Context context, String name)
	{
	   // Drops the text after the last dot and looks the rest up as a drawable, so "labor.png"
	   // looks up "labor". A name without a dot gives substring(0, -1), which throws.
	   return context.getResources().getIdentifier(name.substring(0, name.lastIndexOf(".")), "drawable", context.getPackageName());
	}
    
    private void createPMData(final String equipRN)
    {
    	// All work below runs on a new thread. UI changes go through runOnUiThread, and the
    	// indeterminate dialog is cancelled on every exit path.
    	final ProgressDialog dialog = ProgressDialog.show(EquipmentMain.this, "Please Wait", "Retrieving PM tasks and PM parts...", true);
		new Thread() 
		{
			public void run() 
			{	
				Cursor c1 = TechAnywhereDroid.getDatabase(EquipmentMain.this).rawQuery("SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?", new String[]{equipRN});
				String eId = "";
				if (c1.moveToFirst())
					eId = c1.getString(0);
				c1.close();
    			String[] pmArgs = {currentWOId, eId};
    			// Rows with ServerPM = 'n' are removed first, and the counts taken next decide
    			// which lists still need fetching.
    			TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("DELETE FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'", pmArgs);
    			TechAnywhereDroid.getDatabase(EquipmentMain.this).execSQL("DELETE FROM wo_pm_tasks_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'", pmArgs);
    			
    			Cursor c = TechAnywhereDroid.getDatabase(EquipmentMain.this).rawQuery("SELECT Quantity, [Part Number], [Part Description], Ln FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", pmArgs);
    			int hasPMParts = c.getCount(); 
    			c.close();
				c = TechAnywhereDroid.getDatabase(EquipmentMain.this).rawQuery("SELECT [Task Description] FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ? ORDER BY LineNumber", pmArgs);
    			int hasPMTasks = c.getCount();
    			c.close();

    			String equipId = "", pmPartsRN = "", pmTasksRN = "";
    			String[] args = {currentWOId, equipRN};
    			boolean pmRNFound = false;
    			// If no row matches, pmRNFound stays false, nothing is sent, checkNull stays
    			// false, and the "No PM ... found" message for the clicked row is shown.
    			Cursor cc = TechAnywhereDroid.getDatabase(EquipmentMain.this).rawQuery("SELECT DefaultTaskList, DefaultPartList FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?", args);
    			if (cc.moveToFirst())
    			{
    				pmTasksRN = cc.getString(0);
    				pmPartsRN = cc.getString(1);
    				pmRNFound = true;
    			}
    			
    			String result = "{}";
    			boolean checkNull = false;
    			if(pmRNFound)
    			{
    				try
    				{	
    					JSONObject params1 = new JSONObject();
        				params1.put("pm_task_rn", pmTasksRN);
        				JSONObject params2 = new JSONObject();
        				params2.put("pm_part_rn", pmPartsRN);
        				
        				String[] captions;
    					JSONObject[] params;
    					// Only a part list exists. The part query is sent only if no part rows
    					// remain, and the page opens only if PM Parts was the clicked row.
    					// Example: clicking PM Tasks with tasks "0" and parts "42" ends in "No PM
    					// tasks found".
    					if(pmTasksRN.equals("0")) //PM Parts
        				{
        					checkNull = (currentPosition == 2);
	        				if(hasPMParts == 0)
	        				{
	        					captions = new String[]{"retrieve_equipment_pm_part"};
	        				}
	        				else
	        				{
	        					captions = new String[]{};
	        				}
	        				params = new JSONObject[]{params2};
        				}
        				else if(pmPartsRN.equals("0")) //PM Tasks
        				{
        					checkNull = (currentPosition == 1);
        					if(hasPMTasks == 0)
	        				{
	        					captions = new String[]{"retrieve_equipment_pm_task"};
	        				}
	        				else
	        				{
	        					captions = new String[]{};
	        				}
	        				params = new JSONObject[]{params1};
        				}
        				else
        				{
        					// Both lists exist, so the clicked page always opens. Part and task
        					// queries are both sent when both tables are empty; otherwise only the
        					// query for the list that is still empty is sent.
        					checkNull = true;
        					if((hasPMTasks == 0) && (hasPMParts == 0))     //Both Blank
        					{
        						captions = new String[]{"retrieve_equipment_pm_part", "retrieve_equipment_pm_task"};
        					}
        					else if(hasPMTasks != 0)
        					{
        						captions = new String[]{"retrieve_equipment_pm_part"};
        					}
        					else if(hasPMParts != 0)
        					{
        						captions = new String[]{"retrieve_equipment_pm_task"};
        					}
        					else
        					{
        						captions = new String[]{};
        					}
        					// Parameters follow the part-then-task order of the two-caption case;
        					// when only the task query is sent, the array holds only the task
        					// parameter.
        					params = (hasPMTasks == 0 && hasPMParts != 0) ? new JSONObject[]{params1} : new JSONObject[]{params2, params1};
        				}
	        				    				
    					if(captions.length > 0)
    						result = dbxchangeRequests.sendMultipleRunQueriesRequest(captions, params, false, url);
    					else
    						result = "{with:{run_queries:{}}}";
    				}
    				catch(JSONException e1)
    				{
    					// Each send failure shows the retry alert, closes the cursor and returns
    					// with creatingPM still true; it is cleared only by the alert's NO button
    					// or by a later run that finishes.
    					e1.printStackTrace();
						buildSendErrorAlert(dialog);
						cc.close();
						return;
    				}
    				catch (UnsupportedEncodingException e1) 
	    			{ 
						e1.printStackTrace();
						buildSendErrorAlert(dialog);
						cc.close();
						return;
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
						buildSendErrorAlert(dialog);
						cc.close();
						return;
					}
	        				        				
        			runOnUiThread(new Runnable()
    				{
    					public void run()
    					{
    						dialog.setMessage("Processing PM tasks and PM parts...");
    					}
    				});
    				
    				try
    				{
    					// The response is expected as {"with":{"run_queries":{caption: rows}}},
    					// with each caption's rows as an array of arrays.
    					JSONObject mainJSONObject = new JSONObject(result).getJSONObject("with").getJSONObject("run_queries");
    					cc.close();
    					cc = TechAnywhereDroid.getDatabase(EquipmentMain.this).rawQuery("SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?", new String[]{equipRN});
		    			if (cc.moveToFirst())
		    				equipId = cc.getString(0);
    					// isNull is also true for absent keys, so captions that were not sent are
    					// skipped.
    					if(!mainJSONObject.isNull("retrieve_equipment_pm_part"))
    					{
    						JSONArray partsJSONArray = mainJSONObject.getJSONArray("retrieve_equipment_pm_part"), newPartsJSONArray = new JSONArray();
    						for(int i = 0; i < partsJSONArray.length(); i++)
    						{
    							JSONArray partJSONArray = partsJSONArray.getJSONArray(i), newPartJSONArray = new JSONArray();
    							// Each stored part row holds the work order id, the equipment id,
    							// server columns 1, 0, 2 and 3 in that order, then "n".
    							newPartJSONArray.put(currentWOId);
    							newPartJSONArray.put(equipId);
    							newPartJSONArray.put(partJSONArray.getString(1));
    							newPartJSONArray.put(partJSONArray.getString(0));
    							newPartJSONArray.put(partJSONArray.getString(2));
    							newPartJSONArray.put(partJSONArray.getString(3));
    							newPartJSONArray.put("n");
    							newPartsJSONArray.put(newPartJSONArray);
    						}
    						// The column list is null, so the values of each inner array must
    						// follow the table's own column order.
    						SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(EquipmentMain.this), "wo_pm_parts_list", null, newPartsJSONArray);
    					}
    					if(!mainJSONObject.isNull("retrieve_equipment_pm_task"))
    					{
    						JSONArray tasksJSONArray = mainJSONObject.getJSONArray("retrieve_equipment_pm_task"), newTasksJSONArray = new JSONArray();
    						for(int i = 0; i < tasksJSONArray.length(); i++)
    						{
    							JSONArray taskJSONArray = tasksJSONArray.getJSONArray(i), newTaskJSONArray = new JSONArray();
    							newTaskJSONArray.put(currentWOId);
    							newTaskJSONArray.put(equipId);
    							// Task rows hold the work order id, the equipment id, server
    							// columns 0 and 1, then "n".
    							newTaskJSONArray.put(taskJSONArray.getString(0));
    							newTaskJSONArray.put(taskJSONArray.getString(1));
    							newTaskJSONArray.put("n");   							
    							newTasksJSONArray.put(newTaskJSONArray);
    						}
    						SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(EquipmentMain.this), "wo_pm_tasks_list", null, newTasksJSONArray);  						
    					}
    				}
    				catch(JSONException e)
    				{
    					e.printStackTrace();
    					// Parse failures offer the same retry as send failures, but the message
    					// names processing instead of sending.
    					runOnUiThread(new Runnable()
    					{
    						public void run()
    						{
    							AlertDialog.Builder ask = new AlertDialog.Builder(EquipmentMain.this);
                        		ask.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred while processing request for PM parts and tasks. Would you like to retry?")
                        		.setPositiveButton("YES", new DialogInterface.OnClickListener() 
                        		{
                                    public void onClick(DialogInterface dialog, int whichButton) 
                                    {
                                    	createPMData(currentEquipRn);
                                    }
                            	}).setNegativeButton("NO", new DialogInterface.OnClickListener() 
                                {
                                    public void onClick(DialogInterface dialog, int whichButton) 
                                    {
                                       creatingPM = false;
                                    }
                                }).setCancelable(false).show();
                        		dialog.cancel();
    						}
    					});  					
    					cc.close();
						return;
    				}
    			}
    			cc.close();

    			runOnUiThread(new Runnable()
    			{
    				public void run()
    				{
    					dialog.cancel();
    				}
    			});

    			// Opens the page even when the fetch returned no rows. Context comes from lv,
    			// which setupList has set before any row can be clicked.
    			if(checkNull)
    			{
    				Intent intent;
        			if(!currentWOCOD && !nonCODFlatRateEnabled)
        				intent = new Intent(EquipmentMain.this.lv.getContext(), pagesNonCOD[currentPosition]);
        			else
        				intent = new Intent(EquipmentMain.this.lv.getContext(), pagesCOD[currentPosition]);
        			intent.putExtras(currentBundle);
        			startActivityForResult(intent, 0);
    			}
    			else
    			{
    				// Without checkNull, currentPosition picks the message: 2 means PM Parts and
    				// any other value means PM Tasks.
    				if(currentPosition == 2)
    				{
	    				runOnUiThread(new Runnable()
	        			{
	        				public void run()
	        				{
	        					new AlertDialog.Builder(EquipmentMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info").setMessage("No PM parts found for equipment.").setNeutralButton("OK", null).setCancelable(false).show();
	        				}
	        			});
    				}
    				else
    				{
    					runOnUiThread(new Runnable()
	        			{
	        				public void run()
	        				{
	        					new AlertDialog.Builder(EquipmentMain.this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info").setMessage("No PM tasks found for equipment.").setNeutralButton("OK", null).setCancelable(false).show();
	        				}
	        			});
    				}
    			}
    			
    			// Cleared only on this success path, so the next focus gain rebuilds the list with
    			// the new PM rows.
    			creatingPM = false;
    		}
		}.start();    	
    }
    
    private void buildSendErrorAlert(final ProgressDialog dialog)
	{
		// Built on the UI thread. YES restarts createPMData with currentEquipRn, NO clears
		// creatingPM, and the progress dialog is cancelled once the alert is shown.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder ask = new AlertDialog.Builder(EquipmentMain.this);
        		ask.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred while sending request for PM parts and tasks. Would you like to retry?")
        		.setPositiveButton("YES", new DialogInterface.OnClickListener() 
        		{
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	createPMData(currentEquipRn);
                    }
            	}).setNegativeButton("NO", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                       creatingPM = false;
                    }
                }).setCancelable(false).show();
        		dialog.cancel();
			}
		});
	}
    
    private void setupEnabled()
    {
    	// Most tables are keyed by work order and equipment id; the metrics table is keyed by the
    	// technician RN instead, through data.
    	String[] obj_Ids = new String[] { currentWOId, currentEquipId };
    	String[] data = new String[]{currentWOTechRn, currentEquipId};
    	Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", obj_Ids);
		if(c.moveToFirst())
    	{
			// COUNT(*) is read as a string and compared with "0". A PM row with no rows becomes
			// disabled and not required, so a click takes the default-fetch path.
			if(c.getString(0).equals("0"))
			{
				enabled[1] = false;
				required[1] = false;
			}
			else
			{
				enabled[1] = true;
			}
    	}
		c.close();
		
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", obj_Ids);
		if(c.moveToFirst())
    	{
			if(c.getString(0).equals("0"))
			{
				enabled[2] = false;
				required[2] = false;
			}
			else
			{
				enabled[2] = true;
			}
    	}
		c.close();
		
		boolean requireLaborToClose = false;
		boolean requireMaterialToClose = false;
		boolean requireMiscToClose = false;
		boolean requireMetricsToClose = false;
		boolean requireFlatRateToClose = false;
		boolean requireTripleLabor = false;
		boolean requireTripleMaterial = false;
		boolean requireTripleMisc = false;
		boolean requireTripleFlatRate = false;
		// The reads are in sequence, so a missing key throws and leaves that flag and every later
		// flag in this block false.
		try 
		{ 
			requireLaborToClose = TechAnywhereDroid.configs.getBoolean("configRequireLaborToClose");
			requireMaterialToClose = TechAnywhereDroid.configs.getBoolean("configRequireMaterialToClose");
			requireMiscToClose = TechAnywhereDroid.configs.getBoolean("configRequireMiscToClose");
			requireMetricsToClose = TechAnywhereDroid.configs.getBoolean("configRequireMetrics");
			requireFlatRateToClose = TechAnywhereDroid.configs.getBoolean("configRequireFlatRateToClose");
			requireTripleLabor = TechAnywhereDroid.configs.getBoolean("configTripleRequireLabor");
			requireTripleMaterial = TechAnywhereDroid.configs.getBoolean("configTripleRequireMaterial");
			requireTripleMisc = TechAnywhereDroid.configs.getBoolean("configTripleRequireMisc");
			requireTripleFlatRate = TechAnywhereDroid.configs.getBoolean("configTripleRequireFlatRate");
		} 
		catch (JSONException e) 
		{ 
			e.printStackTrace();
		}
		
		// Each triple flag decides which helper is used, and the helper's result replaces the
		// config value in the matching ...ToClose flag.
		if(requireTripleLabor)
		{
			requireLaborToClose = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_LABOR);
		}
		else if(requireLaborToClose)
		{
			requireLaborToClose = TechAnywhereDroid.checkLaborForWO(this, currentWOId);
		}
		
		if(requireTripleMaterial)
		{
			requireMaterialToClose = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MATERIAL);
		}
		else if(requireMaterialToClose)
		{
			requireMaterialToClose = TechAnywhereDroid.checkMaterialForWO(this, currentWOId);
		}
		
		if(requireTripleMisc)
		{
			requireMiscToClose = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_MISCELLANEOUS);
		}
		else if(requireMiscToClose)
		{
			requireMiscToClose = TechAnywhereDroid.checkMiscForWO(this, currentWOId);
		}
		
		if(requireTripleFlatRate)
		{
			requireFlatRateToClose = TechAnywhereDroid.missingTripleRequirement(this, currentWOTechRn, TechAnywhereDroid.REQUIREMENT_TABLE_FLAT_RATE);
		}
		else if(requireFlatRateToClose)
		{
			requireFlatRateToClose = TechAnywhereDroid.checkFlatRateForWO(this, currentWOId);
		}

		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", obj_Ids);
	    c.moveToFirst();
	    // Labor row 4 has four cases: triple and flag give enabled and required; flag with zero
	    // rows gives enabled and required; no flag with zero rows gives disabled but required
	    // (still openable); otherwise enabled and not required. Rows 5, 6 and 10 repeat this
	    // pattern.
	    if(requireTripleLabor && requireLaborToClose)
	    {
	    	enabled[4] = true;
	    	required[4] = true;
	    }
	    else if(requireLaborToClose && c.getString(0).equals("0"))
		{
			enabled[4] = true;
			required[4] = true;
		}
		else if(!requireLaborToClose && c.getString(0).equals("0"))
		{
			enabled[4] = false;
			required[4] = true;
		}
		else
		{
			enabled[4] = true;
			required[4] = false;
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", obj_Ids);
	    c.moveToFirst(); 
	    if(requireTripleMaterial && requireMaterialToClose)
	    {
	    	enabled[5] = true;
	    	required[5] = true;
	    }
	    else if(requireMaterialToClose && c.getString(0).equals("0"))
		{
			enabled[5] = true;
			required[5] = true;
		}
		else if(!requireMaterialToClose && c.getString(0).equals("0"))
		{
			enabled[5] = false;
			required[5] = true;
		}
		else
		{
			enabled[5] = true;
			required[5] = false;
		}
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", obj_Ids);
	    c.moveToFirst();
	    if(requireTripleMisc && requireMiscToClose)
	    {
	    	enabled[6] = true;
	    	required[6] = true;
	    }
	    else if(requireMiscToClose && c.getString(0).equals("0"))
		{
			enabled[6] = true;
			required[6] = true;
		}
		else if(!requireMiscToClose && c.getString(0).equals("0"))
		{
			enabled[6] = false;
			required[6] = true;
		}
		else
		{
			enabled[6] = true;
			required[6] = false;
		}
	    
	    c.close();
	    c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", obj_Ids);
	    c.moveToFirst();
	    // Row 10 exists only in the COD list, so it is computed only when that list is shown.
	    if(currentWOCOD || nonCODFlatRateEnabled)
	    {
		    if(requireTripleFlatRate && requireFlatRateToClose)
		    {
		    	enabled[10] = true;
		    	required[10] = true;
		    }
		    else if(requireFlatRateToClose && c.getString(0).equals("0"))
			{
				enabled[10] = true;
				required[10] = true;
			}
			else if(!requireFlatRateToClose && c.getString(0).equals("0"))
			{
				enabled[10] = false;
				required[10] = true;
			}
			else
			{
				enabled[10] = true;
				required[10] = false;
			}
	    }
		
		c.close();
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?", obj_Ids);
    	if(c.moveToFirst())
    	{
    		// Work Performed stays enabled and is marked required only while its text is blank
    		// after trimming.
    		if(c.getString(0).trim().equals(""))
    		{
    			required[7] = true;
    		}
    		else
    		{
    			required[7] = false;
    		}
    	}
    	c.close();
		
    	// Metrics row 3 is enabled only when metric rows exist for this technician RN and
    	// equipment.
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ?", data);
		if(c.moveToFirst())
    	{
			if(c.getString(0).equals("0"))
			{
				enabled[3] = false;	
			}
			else
			{
				enabled[3] = true;	
			}   		
    	}
		c.close();
		
		// Counts untransmitted metrics with a blank measurement. If there are any, the row is
		// required. Without configRequireMetrics it is also disabled, but the required flag keeps
		// it openable.
		c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND TRIM(MetricsMeasurement) = ''", data);
    	if(c.moveToFirst())
    	{
			if (c.getString(0).equals("0"))
			{
				required[3] = false;					
			}
			else
			{
				if (requireMetricsToClose)
				{
					required[3] = true;				
				}
				else
				{
					enabled[3] = false;
					required[3] = true;						
				}
			}
		}
    	c.close();
		
		// Defaults to true, so a missing key leaves recommendations on. With rows the row is
		// enabled and not required; with none it is disabled but required.
		boolean recs = true;
		try {recs = TechAnywhereDroid.configs.getBoolean("configEnableRecommendations");} 
		catch (JSONException e) {e.printStackTrace();}
		if(!recs)
		{
			enabled[8] = false;
		}
		else
		{
			c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", obj_Ids);
			if(c.moveToFirst())
	    	{
				if(c.getInt(0) > 0)
				{
					enabled[8] = true;
					required[8] = false;						
				}
				else
				{
					enabled[8] = false;
					required[8] = true;						
				}
			}
		}
		
		boolean reqResourcesEnabled = false;
		try 
		{ 
			reqResourcesEnabled = TechAnywhereDroid.configs.getBoolean("configEnableRequiredResources");
		} 
		catch (JSONException e) {}
		// The requisition query filters on the work order only, not the equipment. When the config
		// is false or its key is missing, enabled[9] keeps the value set in onCreate.
		if (reqResourcesEnabled)
		{
		    enabled[9] = false;
		    required[9] = true;
		    // Closes the previous cursor before c is reassigned; the cursor last assigned is
		    // closed at the end of the method.
		    c.close();
		    c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Equipment Id] as [For Equipment], Quantity, [Part Number], [Part Description] FROM wo_requisitioning_parts_list WHERE [Work Order Id] = ?", new String[]{ currentWOId });
			if(c.moveToFirst() && c.getCount() > 0)
			{
		    	enabled[9] = true;								
		    	required[9] = false;
			}
		}
		c.close();    	
    }  
}
