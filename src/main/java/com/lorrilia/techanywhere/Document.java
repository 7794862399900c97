/*
 * Handles two ways of opening the document screen. A share intent that carries a MIME type copies
 * the shared file into the Collateral folder under a unique name and looks up a work order for it
 * in temp_document_tracking_list. It then hands off to DocumentAttacher and closes. Any other
 * launch builds a two-tab host for the work order in the extras and shows counts in the tab
 * titles. The receiver registered at the end of onCreate recounts and refreshes the upload tab
 * when DocumentAttacher broadcasts documentAttachedFilter. Activity results and back presses go to
 * the current tab's fragment, and permission results go only to the upload tab.
 */
package com.lorrilia.techanywhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTabHost;

import com.lorrilia.helpers.CustomBarParams;

import java.io.File;
import java.io.InputStream;

public class Document extends BaseFragmentActivity {

	/**
	 * Broadcast action that DocumentAttacher sends after a successful attach;
	 * documentAttachedReceiver listens for it.
	 */
	public final static String documentAttachedFilter = "ta_document_attached";
	
	/**
	 * Count shown in the To Office tab title; getCounts fills it and updateTabs displays it.
	 */
	private int cCount = 0;
	/**
	 * Count shown in the From Office tab title; getCounts fills it and updateTabs displays it.
	 */
	private int aCount = 0;
	
	/**
	 * Read from the extras in tab mode; getCounts uses it to switch to the quote tables and to
	 * count local quote_ files.
	 */
	private boolean fromQuote = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();

	    // Share mode needs both ACTION_SEND and a MIME type; anything else falls through to the
	    // tab layout, which requires extras.
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	    	try {
	    		Uri pdfUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);

	            String workOrderId = "";
	            boolean techCompletedPDF = false;

                String pdfPath = pdfUri.getPath();
                // Keeps only the last path segment, e.g. "/a/b/report.pdf" gives "report.pdf".
                String fileName = pdfPath.substring(pdfPath.lastIndexOf("/") + 1);
                // Date DESC makes moveToFirst pick the newest tracking row for this file name;
                // column 2 of that row becomes the work order to preselect, and a match marks the
                // file as a tech-completed PDF.
                Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM temp_document_tracking_list WHERE File = ? ORDER BY Date DESC", new String[]{fileName});
                if(cursor.moveToFirst()) {
                    workOrderId = cursor.getString(2);
                    techCompletedPDF = true;
                }
				cursor.close();

	            File myFile = new File(Environment.getExternalStorageDirectory() + "/lorrilia/TechAnywhere/Collateral/" + fileName);
	            int counter = 1;
	            // Collision loop: if report.pdf exists it tries report_1.pdf, then report_1_2.pdf,
	            // because each pass suffixes the already changed name. A name with no dot makes
	            // substring throw, which lands in the catch and shows the toast.
	            while(myFile.exists()) {
                    fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + counter + fileName.substring(fileName.lastIndexOf("."));
	    			myFile = new File(Environment.getExternalStorageDirectory() + "/lorrilia/TechAnywhere/Collateral/" + fileName);
	    			counter++;
	    		}

	            // The copy must finish before DocumentAttacher starts, because the attacher
	            // renames the file from the Collateral folder by fileName.
	            InputStream in = getContentResolver().openInputStream(pdfUri);
	            AndroidFileImpl fileImpl = new AndroidFileImpl();
	            fileImpl.copyFile(in, myFile.getAbsolutePath(), true);

                Intent I = new Intent(Document.this, DocumentAttacher.class);
                // Passes the possibly suffixed name, not the original one, so the attacher finds
                // the copied file.
                I.putExtra("fileName", fileName);
                I.putExtra("workOrderId", workOrderId);
                I.putExtra("techCompletedPDF", techCompletedPDF);
                startActivity(I);
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	Toast.makeText(Document.this, "TechAnywhere could not attach file.", Toast.LENGTH_SHORT).show();
	        } finally {
	        	// Runs on success and failure alike, so the share activity always closes;
	        	// DocumentAttacher carries on by itself.
	        	finish();
	        }
	    } else {
			setContentView(R.layout.new_tab_host);
			
			Bundle extras = getIntent().getExtras();
			
			fromQuote = extras.getBoolean("fromQuote");
			
			String workOrderId = extras.getString("wo_id");
			String siteName = extras.getString("siteName");
			
			this.setTitle("Documents\nWO: " + workOrderId + " (" + siteName + ")");
			
			TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, new CustomBarParams(false, null));
			
			FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
			mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		    // The tab tags double as fragment tags that findFragmentByTag uses throughout this
		    // class, so renaming one breaks those lookups. Both fragments receive the same extras.
		    mTabHost.addTab(mTabHost.newTabSpec("To Office").setIndicator("To Office"), DocumentUploads.class, extras);
		    mTabHost.addTab(mTabHost.newTabSpec("From Office").setIndicator("From Office"), DocumentDownloads.class, extras);
		    
		    // Must come after both addTab calls, because updateTabs reads tab widget children 0
		    // and 1.
		    updateTabs();
	    }
	    
	    // Registered in both modes; onDestroy removes it.
	    registerReceiver(documentAttachedReceiver, new IntentFilter(documentAttachedFilter));
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the shared technician id and configs so that onRestoreInstanceState can put them
	    // back when the activity is recreated.
	    outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped because unregisterReceiver throws if the receiver is not registered.
			unregisterReceiver(documentAttachedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		// Permission results are forwarded only while the To Office tab is current; on the other
		// tab they are dropped.
		if(mTabHost.getCurrentTab() == 0) {
			DocumentUploads duF = (DocumentUploads) getSupportFragmentManager().findFragmentByTag("To Office");
			duF.handleRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void updateTabs() {
		FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		
		getCounts();

		TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		TextView tv2 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		
		tv.setText("To Office (" + String.valueOf(cCount) + ")");
		tv2.setText("From Office (" + String.valueOf(aCount) + ")");
	}
	
	/**
	 * In quote mode, To Office counts non-signature quote collateral whose RN is not yet in
	 * wo_collateral_list, plus that table's Quote rows. Otherwise it counts every non-signature
	 * row in wo_collateral_list. COUNT(*) arrives as a string and is parsed.
	 */
	private void getCounts() {
		Bundle extras = getIntent().getExtras();
		String workOrderId = extras.getString("wo_id");
		
		String[] params = {workOrderId};
		
		Cursor cursor;
		
		if(fromQuote) {
            cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND Category != 'Signature' AND RN NOT IN (SELECT DISTINCT RN FROM wo_collateral_list WHERE [Work Order Id] = ?)", new String[]{workOrderId, workOrderId});
            if(cursor.moveToFirst()) { cCount = Integer.parseInt(cursor.getString(0)); }
            cursor.close();

            //Also get the other quote tab (To Office) files
            cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category = 'Quote'", params);
            if(cursor.moveToFirst()) { cCount += Integer.parseInt(cursor.getString(0)); }
        } else {
            cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category != 'Signature'", params);
            if(cursor.moveToFirst()) { cCount = Integer.parseInt(cursor.getString(0)); }
        }

		cursor.close();

        // Wraps the id in tildes for the LIKE on the Clients clause; id 1234 becomes "%~1234~%",
        // which matches any SiteId containing "~1234~".
        String likeWorkOrderId = "%~" + params[0] + "~%";
        // The order matches the three placeholders: the LIKE pattern, then [Work Order Id], then
        // ReferenceId.
        String[] params_3x = {likeWorkOrderId, params[0], params[0]};

        // Counts distinct file locations, leaving out pending uploads. A file counts if it is
        // tagged for everyone, belongs to the client, or is tied to this work order's site,
        // equipment or contract or to the work order itself. DISTINCT stops the join with wo_list
        // from counting one file many times.
        String sAll = "SELECT COUNT(*) FROM "
                + "("
                + "SELECT DISTINCT FileLocation as 'File' "
                + "FROM static_document_list, wo_list "
                + "WHERE FileLocation != 'TechAnywhere_Upload_Pending' "
                + "AND ("
                + "	 KeyWords = 'TechAnywhereAll' OR "
                + "	 (ReferenceType = 'Clients' AND static_document_list.SiteId LIKE ?) OR"
                + "	 (static_document_list.SiteId = wo_list.SiteId AND [Work Order Id] = ? AND (ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))"
                + ")"
                + ")";

		cursor = TechAnywhereDroid.getDatabase(this).rawQuery(sAll, params_3x);
		if(cursor.moveToFirst()) { aCount = Integer.parseInt(cursor.getString(0)); }
		cursor.close();

        if(fromQuote) {
            //Also check the local customFiles folder for quotes...
            String filepath = Environment.getExternalStorageDirectory().getPath();
            File folder = new File(filepath + "/lorrilia/TechAnywhere/Temp/customFiles");
            // list returns null when the folder is missing, so the null check means no local files
            // are added.
            String[] files = folder.list();

            if (files != null) {
                for (String file : files) {
                    if (file.startsWith("quote_")) {
                        aCount++;
                    }
                }
            }
        }
	}
	
    /**
     * Routes the result to the fragment of the tab that is showing, which is assumed to be the one
     * that started the request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		if(mTabHost.getCurrentTab() == 0) {
			DocumentUploads duF = (DocumentUploads) getSupportFragmentManager().findFragmentByTag("To Office");
			duF.handleActivityResult(requestCode, resultCode, data);
		} else {
			DocumentDownloads ddF = (DocumentDownloads) getSupportFragmentManager().findFragmentByTag("From Office");
			ddF.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
    public void onBackPressed() {
    	FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
    	if(mTabHost.getCurrentTab() == 0) {
			DocumentUploads duF = (DocumentUploads) getSupportFragmentManager().findFragmentByTag("To Office");
			duF.handleBackPressed();
		} else {
			DocumentDownloads ddF = (DocumentDownloads) getSupportFragmentManager().findFragmentByTag("From Office");
			ddF.handleBackPressed();
		}
	}
	
	public final BroadcastReceiver documentAttachedReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent) {
			updateTabs();

			//Check for its fragment to refresh the data
			DocumentUploads du = (DocumentUploads) getSupportFragmentManager().findFragmentByTag("To Office");
			// The upload fragment may not exist yet if its tab was never created, hence the null
			// check; the tab titles are refreshed regardless.
			if(du != null) {
				du.updateScreen(null);
			}
    	}
	};

}
