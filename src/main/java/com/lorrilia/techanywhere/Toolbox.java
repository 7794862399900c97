package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Toolbox screen where the technician edits the data exchange host path, starts a full sync with
 * optional inventory, flat rate and company file downloads, and opens the store listing or
 * advanced options. It also shows how many entries wait in each message_queue queue. The
 * technician id and JSON configs live in static TechAnywhereDroid fields, so the activity saves
 * them to its instance state and restores them from it. Child activities are started with request
 * code 0, and onActivityResult then finishes, recreates or refreshes the screen depending on the
 * result.
 */
public class Toolbox extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to true while the host update or sync branch of onClick runs, and cleared again before
	 * onClick returns.
	 */
	private boolean hasClicked = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 
        setupScreen();
	}
	
	private void setupScreen() {

        setContentView(R.layout.toolbox);

        setTitle(R.string.toolboxTitle);
        // Fills the host field and version text before the click listeners are attached.
        this.getInfo();
        this.getMessages();
        
        View btnUpdateHost = this.findViewById(R.id.btnUpdateHost);
        btnUpdateHost.setOnClickListener(this);
        
        View btnSync = this.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(this);
        
        View btnUpdate = this.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        
        View btnAdvancedOptions = this.findViewById(R.id.btnAdvancedOptions);
        btnAdvancedOptions.setOnClickListener(this);
        
        // View stealing focus fix
        View scrollStealer = this.findViewById(R.id.tvVersion);
        // The version label becomes focusable in touch mode, so requestFocus can take the first
        // focus from the editable host field.
        scrollStealer.setFocusableInTouchMode(true);
        scrollStealer.requestFocus();        
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    	super.onSaveInstanceState(savedInstanceState);

    	// These statics would otherwise be lost when the process is recreated; configs is stored
    	// as its JSON text.
    	savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);

    	savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    } 

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    	super.onRestoreInstanceState(savedInstanceState);

    	TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");

    	// Rebuilds the static configs from the JSON text saved in onSaveInstanceState.
    	TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Falls back to the menu without the fleet entry if reading the flag throws.
        boolean configEnableDBFleet = false;
        try {
        	configEnableDBFleet = TechAnywhereDroid.configs.getBoolean("configEnableDBFleet");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(configEnableDBFleet? R.menu.toolboxmenu_with_dbfleet : R.menu.toolboxmenu_without_dbfleet, menu);
        return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Handle item selection
        switch (item.getItemId()) { 
        	case R.id.menuToolboxSettings:
        		Intent advancedIntent = new Intent(this, AdvancedOptions.class);
        		// Request code 0 brings the child's result back to onActivityResult, where a theme
        		// change or home result is handled.
        		startActivityForResult(advancedIntent, 0);
        		return true;
            case R.id.menuDBFleet:
                Intent dbFleetIntent = new Intent(this, FleetIntegration.class);
                startActivityForResult(dbFleetIntent, 0);
                return true;
        	case R.id.menuToolboxPrivacyPolicy:
				// Opens the privacy policy page in whatever app handles ACTION_VIEW for web URIs.
				Intent openWebPage = new Intent(Intent.ACTION_VIEW);
				openWebPage.setData(Uri.parse("https://www.company.example/privacy-policy/"));
				startActivity(openWebPage);
				return true;
            default: 
                    return super.onOptionsItemSelected(item); 
        } 
    }
    
    @Override
	public void onClick(View v) {
    	Intent i;
    	Bundle b;

    	switch(v.getId()) {

        	case R.id.btnUpdateHost:
        		if (hasClicked == false) {
        			hasClicked = true;

        			EditText edt = (EditText) this.findViewById(R.id.edtHost);

        			// The host text is passed as typed, and the confirmation dialog is shown after
        			// setHost returns.
        			TechAnywhereDroid.setHost(edt.getText().toString(), this);
        			
        			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.Update)
        				.setMessage(R.string.HostSuccessfullyUpdated)
        				.setNeutralButton(R.string.OK, null).show();
        		}
        		hasClicked = false;
        		break;
        		
        	case R.id.btnSync:
        		// if the Sync button has not been clicked yet
        		if(!hasClicked) {
        			hasClicked = true;

        			// Retrieve check-boxes to determine what needs synced
        			CheckBox cbInventory = (CheckBox) this.findViewById(R.id.cbInventory);
        			CheckBox cbFlatRate = (CheckBox) this.findViewById(R.id.cbFlatRate);
        			CheckBox cbCompany = (CheckBox) this.findViewById(R.id.cbCompany);
        			
        			b = new Bundle();
        			
        			i = new Intent(this, Sync.class);

        			// Sync reads these extras; "full" selects a full sync and each flag mirrors
        			// its checkbox.
        			b.putString("type", "full");
        			b.putBoolean("retrieveInventory", cbInventory.isChecked());
        			b.putBoolean("retrieveFlatRates", cbFlatRate.isChecked());
        			b.putBoolean("retrieveCompanyFiles", cbCompany.isChecked());

        			i.putExtras(b);

        			// start the Sync activity
        			this.startActivityForResult(i, 0);
        			// Counts are refreshed right after launch and again in onActivityResult when
        			// Sync returns anything but RESULT_CANCELED.
        			this.getMessages();
        		}
        		
        		hasClicked = false;
        		break;
        		
        	case R.id.btnUpdate:
        		// launch market
        		i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=YOUR_PLAY_STORE_APP_ID"));

        		// open the store listing
        		this.startActivity(i);
        		break;
        	case R.id.btnAdvancedOptions:
        		i = new Intent(this, AdvancedOptions.class);
           	    this.startActivityForResult(i, 0);
        		break;
    	}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 23121) {
    		Log.d("Doe Testing", "Reaching here");
    	}
		// Order matters: a home result closes the screen first, then a theme change recreates it
		// whatever the result code, and only then is the migration result checked.
		if (resultCode == TechAnywhereDroid.homeResult) {
			finish();
		} else if (theme != TechAnywhereDroid.getTheme(this)) {
			startActivity(new Intent(this, Toolbox.class));
			finish();
		} else if (resultCode == TechAnywhereDroid.migrated_database_result) {
			EditText edt = (EditText) findViewById(R.id.edtHost);
			
			// After a database migration the host field is refilled from the stored data exchange
			// path.
			edt.setText(TechAnywhereDroid.getDBXchangePathForViewing(this));
		} else if (resultCode != RESULT_CANCELED) {
			this.getMessages();
		}
    }

    public void getInfo() { 	
		EditText edt = (EditText) this.findViewById(R.id.edtHost);
	
		edt.setText(TechAnywhereDroid.getDBXchangePathForViewing(this));
	       
       	TextView txt = (TextView) this.findViewById(R.id.tvVersion);

       	txt.setText(getTechAnywhereVersion());
	}
    
    /**
     * Runs six count(*) queries on message_queue, one per queue name, and writes each count to its
     * TextView. An aggregate without GROUP BY always yields one row, so moveToFirst succeeds
     * whenever a query runs. Each cursor is closed before the variable is reused.
     */
    public void getMessages() {
    	TextView txt;
    	Cursor c;

    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'completed'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvCompletedCount);

    		txt.setText(c.getString(0));
    	}
    	
    	c.close();
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'new'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvNewWoCount);

    		txt.setText(c.getString(0));
    	}    	
    	
    	c.close();
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'status'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvStatusCount);

    		txt.setText(c.getString(0));
    	}    	

    	c.close();
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'time'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvTimeSheetCount);

    		txt.setText(c.getString(0));
    	}    	
    	
    	c.close();
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'required_resources'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvReqResourceCount);

    		txt.setText(c.getString(0));
    	}    		
    	
    	c.close();
    	c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT count(*) FROM message_queue WHERE QueueName = 'reschedule_wo'", null);
    	if (c.moveToFirst()) {
    		txt = (TextView) this.findViewById(R.id.tvRescheduledWorkOrderCount);

    		txt.setText(c.getString(0));
    	}       	
    	c.close();
    } 
    
	/**
	 * Constant shown in the tvVersion label by getInfo.
	 */
	public static String getTechAnywhereVersion() {
		return "4.4.064.013";
	}
}
