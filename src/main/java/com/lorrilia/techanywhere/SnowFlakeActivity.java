/*
 * Shows a full-screen SnowFlakeView animation as the only content. It also copies the static
 * technician id and configs into the saved-state bundle and back, so they survive the activity
 * being recreated.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.os.Bundle;

public class SnowFlakeActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(new SnowFlakeView(this));

    }
    
	public void onSaveInstanceState(Bundle icicle) {
    	super.onSaveInstanceState(icicle);
        icicle.putString("TechId", TechAnywhereDroid.TechnicianId);
        icicle.putString("configs", TechAnywhereDroid.configs.toString());
    }

    public void onRestoreInstanceState(Bundle icicle) {
    	super.onRestoreInstanceState(icicle);
    	TechAnywhereDroid.TechnicianId = icicle.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(icicle.getString("configs"));
    }
}
