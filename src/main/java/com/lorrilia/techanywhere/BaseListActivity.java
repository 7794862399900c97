/*
 * List activity base that picks its theme by permission. It uses the fixed style four when
 * external storage write access is not granted, and otherwise the theme from TechAnywhereDroid.
 * The chosen id is kept in theme for subclasses.
 */
package com.lorrilia.techanywhere;

import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class BaseListActivity extends ListActivity{
	public int theme;
	
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       String[] LORRILIA_APP_PERMISSIONS = { 
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE
       };
       
       boolean hasPermission = true;
       // Stops at the first permission not granted, since one missing permission is enough to
       // switch to the fixed theme.
       for(String permission: LORRILIA_APP_PERMISSIONS) {
    	   if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
    		   hasPermission = false;
    		   break;
    	   }
       }

       if(!hasPermission) {
    	   theme = R.style.four;
           setTheme(R.style.four);
       }
       
       else {
    	   theme = TechAnywhereDroid.getTheme(this);
    	   setTheme(theme);
       }
    }
}
