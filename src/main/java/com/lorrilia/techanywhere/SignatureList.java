/*
 * Lists the signatures captured for one work order and lets the technician view or email the
 * signature file behind each row. onCreate only reads the work order id, date and time from the
 * intent and sets the title. The table is built in getData each time the window gains focus, and
 * getData keeps each row's RN in uid by position. A row tap looks that RN up in wo_collateral_list
 * to find a file name, which maps to a path under external storage. Viewing passes the file to
 * TechAnywhereDroid.viewPDF. Emailing gathers recipients, a copy address, a subject and that file,
 * and hands them to email(), which opens a chooser.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class SignatureList extends BaseListActivity {
	
	private ListActivity signatureListActivity;
	
	/**
	 * The final uid field is declared at the bottom of the class and must be assigned here.
	 */
	public SignatureList() {
		uid = new ArrayList<String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		signatureListActivity = this;
		setContentView(R.layout.listview_equip);

		// Requires the extras "wo_id", "wo_date" and "wo_time"; the date and time are used only
		// for the email subject.
		Bundle bundle = this.getIntent().getExtras();
		currentWOId = bundle.getString("wo_id");
		currentWODateScheduled = bundle.getString("wo_date");
		currentWOTimeScheduled = bundle.getString("wo_time");

		setTitle(getString(R.string.signatureListTitle, currentWOId));
		//hide the topbar
		findViewById(R.id.topbar).setVisibility(View.GONE);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reloads on every focus gain, so the table is rebuilt after returning from the viewer,
		// the mail chooser or another screen, and whenever one of this activity's dialogs closes.
		if (hasFocus) {
			getData();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Static TechAnywhereDroid state is saved here and restored below so that a restarted
		// process gets it back.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.signature_list_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		case R.id.menu_site_history:
			TechAnywhereDroid.startSiteHistoryListActivity(this, currentWOId);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only homeResult is acted on, by finishing with it as well so it reaches this activity's
    	// own caller; the mail chooser's result and any other result are ignored.
    	if (resultCode == TechAnywhereDroid.homeResult) {
    		setResult(TechAnywhereDroid.homeResult);
    		finish();
    	}
    }
    
	private void getData() {
		String[] sort = new String[] {currentWOId};
		//the last column (RN) identifies the signature's file and is kept out of the displayed row
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [First Name], [Date and Time], RN FROM wo_signature_list WHERE [Work Order Id] = ?", sort);
		List<String[]> scores = new LinkedList<String[]>();

		String[] headers = new String[] {
			getString(R.string.Name),
			getString(R.string.DateandTime),
		};
		// Sized from the three query columns, one more than the headers and row cells; only the
		// first width is set.
		int[] widths = new int[cursor.getColumnCount()];
		widths[0] = 16;
		
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				// Drops the last column, RN, from the displayed cells.
				String[] row = new String[cursor.getColumnCount() - 1];
				for (int i = 0; i < cursor.getColumnCount() - 1; i++) {
					row[i] = cursor.getString(i);
				}

				// Adding at the cursor position inserts rather than replaces. On a reload with n
				// rows the new RNs take indices 0 to n-1 and the older entries shift behind them,
				// so uid.get(position) still matches the current table.
				uid.add(cursor.getPosition(), cursor.getString(cursor.getColumnCount() - 1));

				scores.add(row);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		ListTableAdapter docView = new ListTableAdapter(this, headers, scores, widths);
		this.setListAdapter(docView);
		
		ListView lv = getListView();
		int colorTop = TechAnywhereDroid.getTopBarColor(this);
		int[] colors = {colorTop, colorTop, colorTop};
		GradientDrawable colorGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		lv.setDivider(colorGradient);
		lv.setDividerHeight(1);
    	lv.setTextFilterEnabled(true);
    	lv.setScrollingCacheEnabled(false);		

    	// Set again on each reload, replacing the previous listener.
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			
    		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
    			AlertDialog helpDialog; 
    			// The dialog offers only VIEW and EMAIL and cannot be dismissed with back, so one
    			// of the two must be picked.
    			helpDialog = new AlertDialog.Builder(signatureListActivity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.FileOption).setMessage(R.string.PleaseActionForFile).setPositiveButton(R.string.VIEW, new android.content.DialogInterface.OnClickListener() {
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			// A row without an RN has nothing to look up, and VIEW then does nothing;
    	    			// the same happens when no collateral row matches.
    	    			if(uid.get(position) != null){
	    	    			String[] sort = new String[] {uid.get(position)};
	    	    			Cursor cursor = TechAnywhereDroid.getDatabase(SignatureList.this).rawQuery("SELECT File FROM wo_collateral_list WHERE RN = ?", sort);
	    	    			if (!cursor.moveToFirst()) {
	    	    				cursor.close();
	    	    				return;
	    	    			}
	    	    			// The folder is the file name up to its first dot: "abc.pdf" resolves
	    	    			// to the external storage path followed by
	    	    			// /lorrilia/TechAnywhere/Collateral/abc/abc.pdf.
	    	    			File sig = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + cursor.getString(0).split("\\.")[0] + "/" + cursor.getString(0));
	    	    			cursor.close();
	    	    			TechAnywhereDroid.viewPDF(SignatureList.this, sig, false);
    	    			}
    	    		}
    			}).setNegativeButton(R.string.EMAIL, new android.content.DialogInterface.OnClickListener() {
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			String[] sort = new String[] {currentWOId};
    					Cursor cursorCompanyName = TechAnywhereDroid.getDatabase(SignatureList.this).rawQuery("SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?", sort);

					    String companyName = "";
					    if (cursorCompanyName.moveToFirst()) {
					        companyName = cursorCompanyName.getString(0);
					    }
					    cursorCompanyName.close();
					    
					    
					    
					    Cursor cursorTo = TechAnywhereDroid.getDatabase(SignatureList.this).rawQuery("SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?", sort);

					    String emailTo = "";
					    // A missing work order row or a null ReceiptEmailTo leaves the To list
					    // empty.
					    if (cursorTo.moveToFirst() && !cursorTo.isNull(0)) {
					        emailTo = cursorTo.getString(0);
					    }
					    cursorTo.close();
					    String emailCC = "";
					    // A missing configCopyReceiptEmailTo key throws JSONException and leaves
					    // the copy address empty.
					    try {
							emailCC = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					    
					    

        	    		// Uses the same lookup and path rule as VIEW. Without a match the single
        	    		// attachment stays an empty string, which email() skips, so the mail
        	    		// carries no file.
        	    		String[] sort2 = new String[] {uid.get(position)};
        	    		Cursor cursor = TechAnywhereDroid.getDatabase(SignatureList.this).rawQuery("SELECT File FROM wo_collateral_list WHERE RN = ?", sort2);
        	    		String companyAttachments[] = new String[1]; 
					    companyAttachments[0] = "";
        	    		if (cursor.moveToFirst()) {
	        				companyAttachments[0] = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + cursor.getString(0).split("\\.")[0] + "/" + cursor.getString(0);
	        			}

        	    		// The subject comes from TechAnywhereDroid, built from the work order id,
        	    		// date, time and the "DOCUMENTS" argument.
        	    		String emailSubject = TechAnywhereDroid.getEmailSubjectFromConfig(SignatureList.this, currentWOId, currentWODateScheduled, currentWOTimeScheduled, "DOCUMENTS");
    	    			email(emailTo, emailCC, emailSubject, "", companyAttachments);
    	    			cursor.close();
    	    		}
    			}).setCancelable(false).show();
    		}
    	});
		
	}

	/**
	 * Builds a multi-attachment send intent and shows a chooser for it, started for a result with
	 * request code 0.
	 */
	public void email(String to, String emailCC, String subject, String emailText, String[] files) {
		Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		email.setType("application/octet-stream");
		email.putExtra(android.content.Intent.EXTRA_EMAIL, to.split(",|;"));
		email.putExtra(android.content.Intent.EXTRA_CC, emailCC.split(",|;"));
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		for(int i = 0; i < files.length; i++){
			// Empty paths are skipped, so an empty array or all-empty entries give a mail with no
			// attachments.
			if (files[i].length() == 0) {
				continue;
			}
			File requestFile = new File(files[i]);
			Uri u;
			// Up to KitKat a plain file URI is attached. Newer versions get a content URI from the
			// FileProvider whose authority is the package name plus ".provider", and getUriForFile
			// throws if that provider is not configured for the path.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				u = Uri.fromFile(requestFile);
			}
			else {
				u = FileProvider.getUriForFile(this, getPackageName() + ".provider", requestFile);
			}
			
			fileUris.add(u);
		}
		email.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, fileUris);  

		startActivityForResult(android.content.Intent.createChooser(email, getString(R.string.SendingMailDotDotDot)), 0);
	}
	
	/**
	 * Filled from the intent in onCreate and empty until then.
	 */
	private String currentWOId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	/**
	 * RN of each displayed row, indexed by list position.
	 */
	private final ArrayList<String> uid;
}
