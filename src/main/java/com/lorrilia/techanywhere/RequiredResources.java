/*
 * Hosts two tabs, Submit and Received, for a work order's required resources, and passes the
 * activity's intent extras to both. Activity results are forwarded to the Submit tab's fragment.
 * On back, if the configShowRequiredResourcesWarning setting is on and any material or misc rows
 * for this work order and equipment still have Transmitted 'n', the user is asked whether to send
 * them. Otherwise back behaves normally. An equipmentSent flag is kept for other code to get and
 * set.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.FragmentTabHost;

public class RequiredResources extends BaseFragmentActivity
{	
	/**
	 * Starts false and changes only through setEquipmentSent; this class never reads it itself.
	 */
	private boolean equipmentSent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_tab_host);
		
		Bundle extras = getIntent().getExtras();
		
		// _____________________________________________________________
        // Load tabbed browsing
        FragmentTabHost mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab fragments are placed into realtabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        // The Submit tag doubles as the fragment tag that onActivityResult looks up, so the two
        // must match.
        mTabHost.addTab(mTabHost.newTabSpec("Submit").setIndicator(getString(R.string.Submit)),
        		RequiredResourcesSubmit.class, extras);
	
        mTabHost.addTab(mTabHost.newTabSpec("Received").setIndicator(getString(R.string.Received)),
        		RequiredResourcesReceived.class, extras);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	    super.onSaveInstanceState(savedInstanceState);  
	    savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
	    savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		
	    super.onRestoreInstanceState(savedInstanceState);
	    TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
	    TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Results for activities started from the Submit tab arrive at this activity and are
        // handed to that fragment.
        RequiredResourcesSubmit f1 = (RequiredResourcesSubmit) 
        		getSupportFragmentManager().findFragmentByTag("Submit");
        f1.handleActivityResult(requestCode, resultCode, data);    
    }
	
	@Override
	public void onBackPressed()
	{
		// First ensure that the warning is enabled
		boolean enabled = false;
		try 
		{
			// Any failure reading the setting leaves enabled false, so back proceeds without the
			// check.
			enabled = TechAnywhereDroid.configs.getBoolean("configShowRequiredResourcesWarning");
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		
		if (enabled)
		{
			// Get extras
			Bundle extras = getIntent().getExtras();
		
			final String woId = extras.getString("wo_id");
			final String equipId = extras.getString("equip_id");
			final String woDate =  extras.getString("wo_date");
			final String woTime = extras.getString("wo_time");
			final String woTechRn = extras.getString("woTechRn");
			
			boolean unsubmitted = false;
			
			// Open the database
			SQLiteDatabase db = TechAnywhereDroid.getDatabase( this );
					
			// Get the material and misc entries that haven't been submitted
			String sql = "SELECT 'Material' as Type, Quantity, [Part Number] as Item, Description, RN FROM wo_rr_material_list "
					+ "WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND Transmitted = 'n' "
					+ "UNION "
					+ "SELECT 'Misc' as Type, Quantity, [Other Rate Id] as Item, [Other Rate Description] as Description, RN "
					+ "FROM wo_rr_other_list  "
					+ "WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND  Transmitted = 'n' "
					+ "ORDER BY Type";
			// Four values fill both halves of the UNION in order: work order id and equipment id
			// for materials, then the same pair for misc. Only the row count is used, so a single
			// unsent row triggers the prompt.
			String[] selectionArgs = {woId, equipId, woId, equipId};
			
			Cursor c = db.rawQuery(sql, selectionArgs);
			if ( c.getCount() > 0 )
			{
				unsubmitted = true;
			}
			
			c.close();
			
			if (unsubmitted)
			{
				new AlertDialog.Builder(this)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setTitle(R.string.Warning)
		        .setMessage(R.string.UnsubmittedRequiredResourcesQuestion)
		        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                // Yes sends the pending resources and does not close this screen here.
		                RequiredResourcesSubmit.sendRequiredResources(RequiredResources.this, woId, woDate, woTime,
		    					woTechRn, equipId, null, null, null);
		            }
		        })
		        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		                // No closes the screen without sending anything.
		                finish();
		            }
		        })
		        .setCancelable(false)
		        .show();
			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	public boolean getEquipmentSent()
	{
		return equipmentSent;
	}
	
	public void setEquipmentSent(boolean equipmentSent)
	{
		this.equipmentSent = equipmentSent;
	}
}
