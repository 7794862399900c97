package com.lorrilia.techanywhere;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Shows a page from the app's folder on external storage with JavaScript on. The "file" extra is
 * the path under that folder and must be present; a path leading outside it is not opened.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewOpener extends BaseActivity 
{	
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    String webPage = getIntent().getExtras().getString("file");
	    File folder = new File("/sdcard/lorrilia/TechAnywhere");
	    try {
	        if (!new File(folder, webPage).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
	            finish();
	            return;
	        }
	    } catch (IOException e) {
	        finish();
	        return;
	    }
       
        setContentView(R.layout.open_webview);

        WebView html = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = html.getSettings();
        // The WebView stores neither passwords nor form data.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);

        html.loadUrl("file:///sdcard/lorrilia/TechAnywhere/" + webPage);
	}
	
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
}
