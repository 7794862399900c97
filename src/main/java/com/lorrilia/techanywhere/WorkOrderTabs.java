/*
 * Hosts three fragment tabs of work orders: Dispatched, Open and Completed. On devices above API
 * 23 it also warns when the app is under battery optimization or when data saver restricts
 * background data, each dialog's OK opening the matching system settings screen for this package.
 * Activity results reach this activity and are forwarded to the fragment of the current tab, found
 * by the tag it was added under. Technician id and configs are saved with the instance state and
 * restored from it.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentTabHost;

public class WorkOrderTabs extends BaseFragmentActivity 
{
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.new_tab_host);
	    
	    setTitle(R.string.workOrderTabTitle);
	    
	    FragmentTabHost mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        
        // setup must run before any addTab; tab fragments are placed in the realtabcontent
        // container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Each tab spec tag is also the fragment tag that onActivityResult looks up, so the two
        // must match.
        mTabHost.addTab(mTabHost.newTabSpec("Dispatched").setIndicator(getString(R.string.Dispatched)), 
                PendingTab.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Open").setIndicator(getString(R.string.Open)), 
                OpenTab.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Completed").setIndicator(getString(R.string.Completed)), 
                CompletedTab.class, null);
        
        // SDK_INT above M means API 24 or newer, which covers both the battery optimization and
        // restrict-background calls below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        	// Final because the dialog's click listener captures it.
        	final Intent intent = new Intent();
            String packageName = this.getPackageName();
        	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        	if (!pm.isIgnoringBatteryOptimizations(packageName)) {
	        	new AlertDialog.Builder(this)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		.setTitle(R.string.BatterySaverWarning)
	    		.setMessage(R.string.SuccessfulSyncRequiresRunInBackground)
	    		.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	    				// An intent holds a single action, so this one replaces the previous
	    				// line's and the request-ignore screen for this package is what opens.
	    				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	    				intent.setData(Uri.parse("package:" + packageName));
	    				WorkOrderTabs.this.startActivity(intent);
	    			}
	    		})
	    		.setCancelable(false)
	    		.show();
        	}
        	
        	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// Checked independently of the battery warning, so both dialogs can be shown one over
			// the other.
			if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
	        	new AlertDialog.Builder(this)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		.setTitle(R.string.WarningDataSaverIsEnabled)
	    		.setMessage(R.string.SuccessfulSyncRequiresUnrestrictedDataUsage)
	    		.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				Intent intent = new Intent();
	    				intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
	    			    Uri uri = Uri.parse("package:" + packageName);
	    			    intent.setData(uri);
	    			    startActivity(intent);
	    			}
	    		})
	    		.setCancelable(false)
	    		.show();
			}
        }
	}
	
	/**
	 * Same saving as the other screens, since the static technician id and configs are needed
	 * after recreation.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
    /**
     * Tab index 0 goes to Dispatched, 1 to Open and any other index to Completed; each fragment
     * handles the result through its own handleActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        FragmentTabHost mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        
        if (mTabHost.getCurrentTab() == 0) {
			PendingTab tab1 = (PendingTab)this.getSupportFragmentManager().findFragmentByTag("Dispatched"); 
			tab1.handleActivityResult(requestCode, resultCode, data);
		} else if (mTabHost.getCurrentTab() == 1) {
			OpenTab tab2 = (OpenTab)this.getSupportFragmentManager().findFragmentByTag("Open"); 
			tab2.handleActivityResult(requestCode, resultCode, data);
		} else {
			CompletedTab tab3 = (CompletedTab)this.getSupportFragmentManager().findFragmentByTag("Completed"); 
			tab3.handleActivityResult(requestCode, resultCode, data);
		}
    }
}
