/*
 * Base activity that applies the theme from TechAnywhereDroid.getTheme on creation and keeps its
 * id in theme. It also writes the static technician id and configs into the saved-instance bundle
 * so they can be read back when the activity is recreated.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class BaseActivity extends Activity{
	public int theme;
	public boolean baseHasClicked = false;
	public static JSONObject screenVariables = new JSONObject(); 
	public String gMapsURL;
	
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       theme = TechAnywhereDroid.getTheme(this);
 	   setTheme(theme);
    }
    
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the technician id and configs string that onSaveInstanceState stored under
		// the same keys, into the static fields.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	public int getThemeId(){
		return theme;
	}
	
}
