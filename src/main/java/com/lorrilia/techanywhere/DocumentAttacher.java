/*
 * Pop-up screen that attaches a file already copied into the Collateral folder to a work order.
 * Document starts it with fileName, workOrderId and techCompletedPDF extras; an empty fileName
 * closes it at once. The user picks a work order from the open-tab query, enters a description and
 * sets the FM-viewable and upload-now checkboxes. Attach checks the description and renames the
 * file to workOrderId_description_rn.ext. It then inserts rows into collateral_uploads and
 * wo_collateral_list, can send the file at once, and broadcasts documentAttachedFilter so an open
 * Document recounts. Cancel and back both go through a confirmation dialog.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.adapters.WorkOrderAdapter;
import com.lorrilia.adapters.WorkOrderSearch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class DocumentAttacher extends BaseActivity
{
	/**
	 * fileName is relative to the Collateral folder; passedWorkOrderId only chooses the spinner's
	 * initial selection.
	 */
	private String fileName, passedWorkOrderId;

    private boolean techCompletedPDF;
	
	/**
	 * Error styling for savingText; the three colours are resolved at the end of onCreate.
	 */
	private int red;
	private int white;
    private int primaryTextColor;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	Bundle extras = getIntent().getExtras();

		// Missing extras fall back to an empty string or false, so an empty fileName triggers the
		// early finish below.
		passedWorkOrderId = (extras.containsKey("workOrderId") ? getIntent().getStringExtra("workOrderId") : "");
    	fileName = (extras.containsKey("fileName") ? getIntent().getStringExtra("fileName") : "");
        techCompletedPDF = (extras.containsKey("techCompletedPDF") ? getIntent().getBooleanExtra("techCompletedPDF", false) : false);

		if(fileName.equals(""))
    	{
    		Toast.makeText(this, "No file found to attach.", Toast.LENGTH_SHORT).show();
    		finish();
    	} else {
            this.setTitle("Attach File");

        	setupScreen();
        	// The same popup call runs again in onConfigurationChanged, using 0.8 on phones and
        	// 0.5 otherwise.
        	FtpUploadResults.showAsPopup(DocumentAttacher.this, TechAnywhereDroid.isPhone(this) ? 0.8f : 0.5f);
    	}

        // Only API levels above M use Context.getColor; M and below use the Resources method.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            red = getColor(R.color.FOUR_THEME_RED);
            white = getColor(android.R.color.white);
        } else {
            red = getResources().getColor(R.color.FOUR_THEME_RED);
            white = getResources().getColor(android.R.color.white);
        }

        // textColorPrimary is resolved to a style id and then read as a colour. That colour resets
        // savingText after an earlier validation error made it white on red.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        int textColorPrimaryResId = tv.data;

        TypedArray a = this.obtainStyledAttributes(textColorPrimaryResId, new int[] {android.R.attr.textColorPrimary});
        primaryTextColor = a.getColor(0, -1);
        a.recycle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FtpUploadResults.showAsPopup(DocumentAttacher.this, TechAnywhereDroid.isPhone(this) ? 0.8f : 0.5f);
    }
	
	private void setupScreen()
	{
		setContentView(R.layout.document_attacher);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Row width defaults to 150dp, becomes 500dp on screens wider than 500dp and 250dp on
        // screens wider than 250dp; a 360dp-wide screen gets 250dp.
        int adapterWidth = (int)TechAnywhereDroid.dipToPixels(this, 150f);

        int divider250 = (int)TechAnywhereDroid.dipToPixels(this, 250f);
        int divider500 = (int)TechAnywhereDroid.dipToPixels(this, 500f);
        if(width > divider500) {
            adapterWidth = divider500;
        } else if(width > divider250) {
            adapterWidth = divider250;
        }
	    
	    final Spinner workOrderSpinner = (Spinner)findViewById(R.id.workOrderSpinner);
	    final WorkOrderAdapter workOrderAdapter = new WorkOrderAdapter(this, R.layout.work_order_adapter_row, adapterWidth);
        int selectedPosition = 0;
        SQLiteDatabase database = TechAnywhereDroid.getDatabase(DocumentAttacher.this);
        int SORT_OPTION = OpenTab.getSortOption(this);
        String STATIC_VIEW = OpenTab.getOpenTabSQL(this, SORT_OPTION);
        // Three status strings fill the placeholders of the open-tab SQL.
        String[] params = new String[]{"unacknowledged", "completed", "cancelled"};
        Cursor cursor = database.rawQuery(STATIC_VIEW, params);
        if(cursor.moveToFirst())
        {
            while (cursor.isAfterLast() == false)
            {
                String woId = cursor.getString(0);
                // Rows are added in cursor order, so the cursor position equals the adapter
                // position; with no match the first work order is selected.
                if(woId.equals(passedWorkOrderId)) {
                    selectedPosition = cursor.getPosition();
                }
                workOrderAdapter.add(new WorkOrderSearch(woId, cursor.getString(2), cursor.getString(3), cursor.getString(10)));
                cursor.moveToNext();
            }
        }
	    
        cursor.close();
        workOrderSpinner.setAdapter(workOrderAdapter);
        workOrderSpinner.setSelection(selectedPosition);
		
		final EditText descriptionField = (EditText)findViewById(R.id.descriptionField);
		// The extension is the text after the last dot and is reused in the new file name; a name
		// with no dot yields the whole name.
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        final CheckBox fmAnywhere = (CheckBox)findViewById(R.id.fmAnywhereCheckbox);
		// -1 hides the checkbox and 1 pre-checks it; any other value leaves it unchecked.
		switch(DocumentUploads.fmViewableDocument(extension))
        {
	        case -1:
	        	fmAnywhere.setVisibility(View.GONE);
	        break;
	        case 1:
	        	fmAnywhere.setChecked(true);
	        break;
	        default:
	        	fmAnywhere.setChecked(false);
	        break;
        }
		
		boolean autoUpload = false;
		try
		{
			// If the config key is missing, autoUpload stays false and upload-now starts
			// unchecked.
			autoUpload = TechAnywhereDroid.configs.getBoolean("configEnableAutoDocumentUploads");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		final CheckBox uploadNow = (CheckBox)findViewById(R.id.uploadNowCheckbox);
		uploadNow.setChecked(autoUpload);
		
		
		final Button attachButton = (Button)findViewById(R.id.btnAttach);
		final Button cancelButton = (Button)findViewById(R.id.btnCancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled while the dialog is open; choosing NO re-enables
				// them.
				attachButton.setEnabled(false);
				cancelButton.setEnabled(false);
				confirmExit(cancelButton, attachButton);
			}
		});
		
		attachButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				final String description = descriptionField.getText().toString();
				
				final ProgressBar savingProgressBar = (ProgressBar)findViewById(R.id.savingProgressBar);
				final TextView savingText = (TextView)findViewById(R.id.savingText);
                savingText.setBackground(null);
                savingText.setTextColor(primaryTextColor);

				findViewById(R.id.savingLayout).setVisibility(View.VISIBLE);
				
				// The description becomes part of the file name, so characters not allowed in file
				// names are rejected, and so is a blank description.
				if(description.contains("|") || description.contains("<") || description.contains(">") || description.contains(":") || description.contains("\"") || description.contains("?") || description.contains("\\") || description.contains("/") || description.contains("*") || description.trim().equals(""))
				{
					runOnUiThread(new Runnable()
		            {
		                public void run()
		                {
		                	savingProgressBar.setVisibility(View.GONE);
                            savingText.setBackgroundColor(red);
		                	savingText.setTextColor(white);
		                	if(description.trim().equals(""))
		                	{
		                		savingText.setText("Please enter a description.");
		                	}
		                	else
		                	{
		                		savingText.setText("Please remove the invalid character from the description. (Invalid characters: |, <, >, :, \", ?, \\, /, *)");
		                	}
		                	savingText.requestFocus();
		                }
		            });
					return;
				}
				
				// Every input is locked during the attach and unlocked again in the catch, so a
				// failure leaves the form editable.
				final View[] attacherViews = new View[] { workOrderSpinner, uploadNow, fmAnywhere, descriptionField, cancelButton, attachButton };
				try
				{
					for(int i = 0; i < attacherViews.length; i++)
					{
						attacherViews[i].setEnabled(false);
					}
					
					savingText.setText("Attaching to work order. Please wait...");
					savingProgressBar.setVisibility(View.VISIBLE);
					savingText.requestFocus();
					
					final String workOrderId = workOrderAdapter.getItem(workOrderSpinner.getSelectedItemPosition()).getWorkOrderId();
					Calendar currentDate = Calendar.getInstance();
					SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
					// The timestamp runs from the two-digit year to seconds, followed by the
					// milliseconds. It serves as RN and as a name suffix, so workOrderId 1234 with
					// the description "Pump" gives 1234_Pump_<rn>.jpg.
					final String rn = formatter.format(currentDate.getTime());
					final String newFile = workOrderId + "_" + description + "_" + rn + "." + extension;
					String collateralsPath = Environment.getExternalStorageDirectory() + "/lorrilia/TechAnywhere/Collateral/";
					File oldFile = new File(collateralsPath + fileName);
					File newFileFile = new File(collateralsPath + newFile);
					// If the rename fails, the exception skips both inserts, and the catch
					// restores the form.
					if(!oldFile.renameTo(newFileFile))
					{
						throw new Exception("Could not rename the file.");
					}
					
					final String fmViewable = fmAnywhere.isChecked() ? "y" : "n";
					
					String[] params = new String[]{workOrderId, newFile};
					// Queues the file for upload under its new name.
					TechAnywhereDroid.getDatabase(DocumentAttacher.this).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", params);
					
					// Values follow the column order of the insert; Equipment Id is empty, the
					// category depends on techCompletedPDF, and ReceiptViewable is "n", while
					// Transmitted is the literal 'n' in the SQL.
					params = new String[]{workOrderId, "", techCompletedPDF ? "Tech Completed PDF" : "TA Attachments", description, newFile, rn, fmViewable, "n"};
					TechAnywhereDroid.getDatabase(DocumentAttacher.this).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", params);
					
					DocumentAttacher.this.runOnUiThread(new Runnable()
			        {
			            public void run()
			            {
			            	// The immediate send runs only after both rows exist, because
			            	// sendFileNow gets the same work order, file name and RN.
			            	if(uploadNow.isChecked())
		                	{
			            		DocumentUploads.sendFileNow(DocumentAttacher.this, workOrderId, newFile, rn);
			            	}
			            	
			            	Toast.makeText(DocumentAttacher.this, "File successfully attached in TechAnywhere.", Toast.LENGTH_SHORT).show();
			            }
			        });
					
					// An open Document activity picks this up and refreshes its counts and its
					// upload list.
					Intent I = new Intent(Document.documentAttachedFilter);
					DocumentAttacher.this.sendBroadcast(I);
					
					finish();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					savingProgressBar.setVisibility(View.GONE);
					savingText.setTextColor(red);
					savingText.setText("An error occurred while attaching document to work order.");
					
					for(int i = 0; i < attacherViews.length; i++)
					{
						attacherViews[i].setEnabled(true);
					}
					savingText.requestFocus();
				}
			}
		});
	}
	
	@Override
    public void onBackPressed()
    {
    	// Back uses the same confirmation with null buttons, because nothing was disabled and
    	// nothing needs re-enabling.
    	confirmExit(null, null);
	}
	
	/**
	 * Not cancelable, so the user must pick YES, which finishes, or NO, which re-enables whichever
	 * buttons were passed in.
	 */
	private void confirmExit(final Button cancelButton, final Button attachButton)
    {
    	AlertDialog.Builder alertBox = new AlertDialog.Builder(DocumentAttacher.this)
    	.setIconAttribute(android.R.attr.alertDialogIcon)
    	.setTitle("Please Confirm")
    	.setMessage("Are you sure you want to cancel attaching file to work order in TechAnywhere?")
    	.setPositiveButton("YES", new DialogInterface.OnClickListener()
		{
    		public void onClick(DialogInterface dialog, int whichButton)
			{
    			finish();
    		}
    	})
    	.setNegativeButton("NO", new DialogInterface.OnClickListener()
		{
			@Override
        	public void onClick(DialogInterface dialog, int whichButton)
			{
				if(cancelButton != null) { cancelButton.setEnabled(true); }
				if(attachButton != null) { attachButton.setEnabled(true); }
			}
    	})
    	.setCancelable(false);
    	alertBox.show();
    }

}
