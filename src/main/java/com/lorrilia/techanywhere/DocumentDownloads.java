/*
 * Lists the documents that belong to a work order and lets the technician filter, open, download,
 * fill and email them. Rows come from the local static_document_list table, plus quote_ files in
 * the Temp/customFiles folder when the fragment was opened from a quote. updateScreen rebuilds
 * docList in step with the list rows, and every click handler maps a row position back to a file
 * through docList. A file that is missing or empty goes through handleMissingDocument, which
 * either sends the user to log in first or starts downloadFile, an FTP transfer on a worker
 * thread. PDF filling hands the file to an outside app with request code 1. handleActivityResult
 * then offers to attach the result, and buildDescriptionDialog renames it and records it in the
 * database. Email mode sets selectingMultiple and keeps checkedFiles across filter changes.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between the UI thread and the download threads. The values stored
 * before a login or an outside app is launched are read back when handleActivityResult runs.
 */
public class DocumentDownloads extends Fragment {
	/**
	 * Both ids come from the fragment arguments. currentWOId is bound into every document query
	 * and into each collateral row inserted. currentEquipId is stored only for quote collateral.
	 */
	private String currentWOId = "", currentEquipId = "";
	/**
	 * Holds one file name per list row, so position i of the adapter maps to docList.get(i).
	 * updateScreen replaces it on every refresh, and the click, long-click and email code all
	 * index it by position.
	 */
	private ArrayList<String> docList = new ArrayList<>();
	/**
	 * usingAdobe and usingAdobeFS record which picker entry was chosen, and that decides how
	 * handleActivityResult finds the filled file. error is set when launching the chosen app
	 * threw, so the returning result is ignored.
	 */
	private boolean fromQuote = false, usingAdobe = false, usingAdobeFS = false, error = false;;
	/**
	 * currentFileName is a document name without its extension and is used to name a filled
	 * result. collateralFile is the copy handed to picker entries 1 and 2. The download_ pair
	 * keeps the local target and the remote name so a download can resume after login returns.
	 */
	private String currentFileName, collateralFile = "", download_localfilename, download_remotefilename;
	/**
	 * Holds the time the first picker entry was launched. Only files modified after this moment
	 * count as new results. It is set to Long.MAX_VALUE when the launch fails, so that no file can
	 * qualify.
	 */
	private long leftTATime;
	/**
	 * The app picker dialog. It is kept in a field so the picker's item listener can cancel it.
	 */
	private Dialog alertDialog;
	/**
	 * Debounces typing in the description filter. It runs for 500 ms, its ticks every 100 ms do
	 * nothing, and every keystroke restarts it, so the refresh happens 500 ms after the last
	 * change.
	 */
	private final MyCount counter = new MyCount(500, 100);
	/**
	 * Records whether the pending download began from a long press. If it did, downloadFile hands
	 * control back to handleLongClick instead of opening the file.
	 */
	private boolean longClicked = false;

	/**
	 * When true, the list shows checkboxes and the cancel/email bar so the user can pick files to
	 * email.
	 */
	private boolean selectingMultiple = false;
	/**
	 * Names of the files checked in email mode. They are kept across filter changes and listed
	 * first by updateScreen.
	 */
	private ArrayList<String> checkedFiles = new ArrayList<>();
	/**
	 * The checkbox adapter used in email mode. Its checkedValues array is indexed like docList,
	 * and it is null outside email mode.
	 */
	private CBTableAdapter cbAdapter;
	/**
	 * The list position of the document being downloaded, used to reopen it once the transfer
	 * finishes.
	 */
	private int missingPosition = -1;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, and the home and email items
		// would not appear.
		setHasOptionsMenu(true);

		// The fragment depends on its arguments being set. wo_id and equip_id come back null if
		// absent, and fromQuote defaults to false.
		Bundle b = getArguments();
		currentWOId = b.getString("wo_id");
		currentEquipId = b.getString("equip_id");
		fromQuote = b.getBoolean("fromQuote", false);

		// getData inflates the layout, runs the first query and wires the filters before the view
		// is returned.
		return getData();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The technician id and the config JSON, serialised as text, are written into the
		// saved-state bundle together with the base state.
		bundle.putString("TechId", TechAnywhereDroid.TechnicianId);
		bundle.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.docdownmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes the host activity with homeResult. The email item switches the
		// list into checkbox selection mode. Any other item falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.aedhome:
			// The host activity must be a Document, or this cast throws.
			Document d = ((Document) getActivity());
			d.setResult(TechAnywhereDroid.homeResult);
			d.finish();
			return true;
		case R.id.aedemail:
			// Set before updateScreen runs so the refresh builds the checkbox adapter and shows
			// the document bar.
			selectingMultiple = true;
			final RadioButton rbFileType = ((RadioButton)getView().findViewById(R.id.file_type_rb)),
				rbDesc = ((RadioButton)getView().findViewById(R.id.description_rb)),
				rbCategory = ((RadioButton)getView().findViewById(R.id.category_rb));
			int currentRb;
			int spinPos = 0;
			String desc = "";

			// currentRb encodes the active filter: 1 is file type, 2 is description, 3 is category
			// and 0 is none checked.
			if(rbFileType.isChecked()) currentRb = 1;
			else if(rbDesc.isChecked()) currentRb = 2;
			else if(rbCategory.isChecked()) currentRb = 3;
			else currentRb = 0;

			// The spinner position is read for the spinner-based filters and the typed text for
			// the description filter.
			if(currentRb == 1 || currentRb == 3)
				spinPos = ((Spinner)getView().findViewById(R.id.filter_spinner)).getSelectedItemPosition();
			else if(currentRb == 2)
				desc = ((EditText)getView().findViewById(R.id.filter_edit_text)).getText().toString();

			final Spinner spinner = (Spinner)getView().findViewById(R.id.filter_spinner);
			final EditText editText = (EditText)getView().findViewById(R.id.filter_edit_text);

			// Writes the same radio choice and filter value back onto the controls before the list
			// is redrawn in selection mode.
			switch(currentRb){
				case 1:
					rbFileType.setChecked(true);
					spinner.setSelection(spinPos);
					break;
				case 2:
					rbDesc.setChecked(true);
					editText.setText(desc);
					break;
				case 3:
					rbCategory.setChecked(true);
					spinner.setSelection(spinPos);
			}

			
			// Cancelling leaves selection mode. It drops the adapter and every checked file, then
			// redraws the plain list.
			Button cancelButton = (Button)getView().findViewById(R.id.btnDocCancel);
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { selectingMultiple = false; cbAdapter = null; checkedFiles = new ArrayList<String>(); updateScreen(null); }
			});
			
			// The bar's generic button emails the checked files.
			Button mailEmailButton = (Button)getView().findViewById(R.id.btnDocGeneric);
			mailEmailButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { emailFiles(); }
			});
					
			// Redraws the current filter result with checkboxes, since selectingMultiple is now
			// true.
			updateScreen(null);
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called with results for requests started through the activity. Code 1 is a return from a PDF
	 * fill app. Code 2 is a login before downloadFile and code 3 a login before
	 * downloadCustomFiles. For both logins a resultCode of 1 resumes the download using the names
	 * stored in the download_ fields.
	 */
	protected void handleActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// error means the fill app never started, so there is nothing to attach.
			if (error) return;

			boolean show = false;
			String defaultValue = "";
			File[] sdcardFiles = null;
			long newestLastModified = 0;
			int newFile = 0;


			// Three cases. For picker entry 1 (usingAdobe), the Collateral copy named
			// collateralFile is offered as it is. For entry 0 (both flags false), the newest file
			// in the Fill_and_Sign_PDF folder is searched for. For entry 2 (usingAdobeFS), show
			// stays false and nothing is offered.
			if (usingAdobe) {
				show = true;
				defaultValue = collateralFile;
			} else if (!usingAdobeFS) {
				// listFiles returns null when the folder does not exist, and then the method
				// returns without a prompt.
				sdcardFiles = new File(Environment.getExternalStorageDirectory().getPath()
						+ "/Fill_and_Sign_PDF").listFiles();
				if (sdcardFiles == null)
					return;
				// -1 marks that no file was found. The loop keeps the index of the largest
				// lastModified, and on equal times the first index wins because the test is
				// strict.
				newFile = -1;

				/* search for the latest modified file */
				for (int i = 0; i < sdcardFiles.length; i++) {
					long time = sdcardFiles[i].lastModified();

					if (time > newestLastModified) {
						newestLastModified = time;
						newFile = i;
					}
				}
				// The proposed attachment name joins the base name and the newest modification
				// time. For example, currentFileName "quote_12" with time 5000 gives
				// "quote_12_5000.pdf".
				defaultValue = currentFileName + "_" + newestLastModified + ".pdf";
				// The file is offered only if it changed after the app was launched. An empty
				// folder leaves newFile at -1, and a failed launch leaves leftTATime at
				// Long.MAX_VALUE; either way no prompt appears.
				if (newFile != -1 && leftTATime < newestLastModified)
					show = true;
			}

			if (show) {
				// Final copies are needed so the click listener below can read these values.
				final File[] files = sdcardFiles;
				final int finalNewFile = newFile;
				final String pathName = defaultValue;

				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setMessage("Would you like to attach " + defaultValue + " to the work order?");
				alert.setTitle("Add PDF File");

				alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For entry 0 the chosen file is copied into Collateral under pathName and
						// the original is deleted. For entry 1 the file is already in Collateral,
						// so nothing is moved.
						if (!usingAdobe) {
							AndroidFile aFile = new AndroidFileImpl();

							try {
								aFile.copyFile(files[finalNewFile].getAbsolutePath(),
										Environment.getExternalStorageDirectory().getPath()
                                                + "/lorrilia/TechAnywhere/Collateral/" + pathName, false);
								aFile.deleteFile(files[finalNewFile].getAbsolutePath());
                            } catch (Exception e) {
								// A failed copy or delete only shows a toast. The description
								// dialog below still opens afterwards.
								Toast.makeText(getActivity(),
										"Error in moving and deleting file."
												+ "  Please try again, or, if the problem"
												+ " persists, please contact technical support.",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
                            }
                        }

						// The description dialog renames the Collateral file and records it in the
						// database.
						buildDescriptionDialog(pathName);
                    }
				});
				alert.setNegativeButton("NO", null);
				alert.setCancelable(false);
				alert.show();
            }
		}else if (requestCode == 2) {
			if (resultCode == 1) {
				downloadFile(download_localfilename, download_remotefilename);
            }
        } else if (requestCode == 3) {
			if (resultCode == 1)
				downloadCustomFiles(download_localfilename);
		}
    }

	/**
	 * Asks for a description of the attached PDF. On OK it validates the text, renames the
	 * Collateral file, inserts the collateral and upload rows, and optionally uploads at once.
	 * Invalid input reopens this same dialog through checkDescription.
	 */
	private void buildDescriptionDialog(final String pathName) {
		// A 10 dp margin, converted to pixels, is used around the form and above the upload
		// checkbox.
		int padding = (int)(TechAnywhereDroid.dipToPixels(getContext(), 10));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(padding, padding, padding, padding);

		LinearLayout container = new LinearLayout(getActivity());
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);

		// Used as an input filter, the listener limits typing to letters, digits, space and the
		// listed punctuation. Together with the length filter it caps the description at 80
		// characters.
		DigitsKeyListener keyListener = DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyz" +
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ,.()-#[]@$!+/_;0123456789 &");

		/* Description */
		final EditText input = new EditText(getActivity());
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(80), keyListener
		});
		input.setMinLines(3);
		input.setGravity(Gravity.TOP);

		// The client-viewable flag is checked by default, and later config checks may clear or
		// hide it.
		final CheckBox chkFM = new CheckBox(getActivity());
		chkFM.setText("Client viewable in FMAnywhere?");
		chkFM.setChecked(true);

		// The auto-upload config sets the initial state of "Upload now?". A missing key leaves it
		// unchecked.
		boolean enableAutomatic = false;
		try {
			enableAutomatic = TechAnywhereDroid.configs.getBoolean("configEnableAutoDocumentUploads");
		} catch (JSONException e) { e.printStackTrace(); }

		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		layoutParams2.setMargins(0, padding, 0, 0);

		final CheckBox chkSend = new CheckBox(getActivity());
		chkSend.setText("Upload now?");
		chkSend.setChecked(enableAutomatic);

		/* Not FM viewable if pdf is in the excluded list */

		String excludedFileTypes = "";
		try {
			excludedFileTypes = TechAnywhereDroid.configs.getString("configExcludedFMViewableExtensions");
		} catch (JSONException e) { }

		// An empty exclusion list leaves the box checked and "*" clears it. Any other value is
		// split on commas, and each trimmed piece is compared exactly with "pdf". For example,
		// "doc, pdf" clears the box, while "PDF" does not.
		if(!excludedFileTypes.trim().equals("")) {
			if(!excludedFileTypes.trim().equals("*")) {
				String[] pieces = excludedFileTypes.split(",");
				for(int i = 0; i < pieces.length; i++) {
					if("pdf".equals(pieces[i].trim())) {
						chkFM.setChecked(false);
						break;
					}
				}
			} else chkFM.setChecked(false);
		}

		container.addView(input);
		container.addView(chkFM);
		container.addView(chkSend, layoutParams2);
		

		// When the viewable-flag feature is off, the box is hidden and forced on, so every
		// attached file is stored as viewable "y".
		boolean showFMAViewable = false;
		try {
			showFMAViewable = TechAnywhereDroid.configs.getBoolean("configEnableFMViewableFlag");
		} catch (JSONException e) { }

		if(!showFMAViewable) {
			chkFM.setChecked(true);
			chkFM.setVisibility(CheckBox.GONE);
		}
		
		// The inner layout carries the margins. It is wrapped in a LinearLayout parent so those
		// margin layout params are honoured inside the dialog.
		LinearLayout container2 = new LinearLayout(getContext());
		container2.setOrientation(LinearLayout.VERTICAL);
		container2.addView(container);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setView(container2);
		alert.setTitle("Please enter a description for the file:");

		// The dialog closes on any button press, so invalid input cannot keep it open.
		// checkDescription reopens a fresh copy instead.
		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString().trim();

				if (!checkDescription(value, pathName)) return;

				// Only the file name is cut to 20 characters. The full text is still stored as the
				// collateral description.
				String name = value;

				/* Limit the name to 20 characters */
				if (name.length() > 20)
					name = name.substring(0, 20);

				File oldFile = new File(Environment.getExternalStorageDirectory().getPath()
						+ "/lorrilia/TechAnywhere/Collateral/" + pathName);

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

				// The new name is the work order id, the short name and a 14-digit local
				// timestamp. For example, id "W1" with "Pump check" gives "W1_Pump check_"
				// followed by the 14 digits and ".pdf".
				String fileName = currentWOId + "_" + name + "_" + df.format(Calendar
						.getInstance().getTime()) + ".pdf";

				// If the rename fails, an error is shown and the method returns before any
				// database row is written.
				if (!oldFile.renameTo(new File(Environment.getExternalStorageDirectory().getPath()
						+ "/lorrilia/TechAnywhere/Collateral/" + fileName))) {
					new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error")
							.setMessage("An error occurred while saving the file.").setNeutralButton("OK", null).show();
					return;
				}

				/* Generates fields */
				Calendar c = Calendar.getInstance();
				// The RN comes from the current time in yyMMddHHmmssS form, where the final S is
				// the unpadded milliseconds.
				SimpleDateFormat df2 = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());

				String FMAViewable = "n";
				if(chkFM.isChecked()) FMAViewable = "y";

				String rnNumber= df2.format(c.getTime());
				// The array order matches the placeholders: work order, equipment, category,
				// description, file, RN, viewable flag, receipt flag. Transmitted is always the
				// literal 'n'. The equipment id stays empty unless the fragment came from a quote.
				String[] params = new String[] {currentWOId, "", "Tech Completed PDF",
					value, fileName, rnNumber, FMAViewable, "n"};

                if (fromQuote) {
                    params[1] = currentEquipId;
                    TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_quote_collateral_list "
                            + "([Work Order Id], [Equipment Id], Category, [Collateral Description], "
                            + "File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,"
                            + "'n',?, ?)", params);
                } else {
                    TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_collateral_list"
                                    + " ([Work Order Id], [Equipment Id], Category, [Collateral Description], File,"
                                    + " RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,"
                                    + "'n', ?, ?)", params);
                }

				// params is reused, so params[1] below is the new fileName passed to the upload.
				params = new String[] {currentWOId, fileName};
				TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", params);

                ((Document) getActivity()).updateTabs();
				// Sends the file immediately only when "Upload now?" is checked. Otherwise the
				// collateral_uploads row is what records the pending upload.
				if(chkSend.isChecked()) {
					DocumentUploads.sendFileNow(getContext(), currentWOId, params[1], rnNumber);
				}
			}
		});
		alert.setCancelable(false);

		alert.show();
	}

	/*
	 * When verifying user input, this method will verify two things:
	 * If the value contains any illegal characters supported by the Windows family of operating
	 * systems or a string solely of whitespace.
	 * If the verification fails, the associated error will be shown to the user.
	 */
	private boolean checkDescription(String value, final String pathName) {
		// Rejects any of | < > : " ? \ / * and any text that is blank after trimming. A blank
		// value gets the "enter a description" message instead of the invalid-character one. The
		// error's OK button reopens the description dialog for the same pathName, so the file
		// stays untouched until valid text is given.
		if(value.contains("|") || value.contains("<") || value.contains(">") || value.contains(":")
				|| value.contains("\"") || value.contains("?") || value.contains("\\")
				|| value.contains("/") || value.contains("*") || value.trim().equals("")) {
			String message = "The name contains invalid characters. Please remove.";
			if(value.trim().equals("")) message = "Please enter a description.";

			new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error").setMessage(message)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							buildDescriptionDialog(pathName);
						}
					}).setCancelable(false)
					.show();
			
			return false;
		} else return true;
	}

	/*
	 * When using the list view to mark items to be sent out by email, the checked items might
	 * not show at that moment. Thus in order to avoid any data loss the state of the items is 
	 * saved every time a filter changes.
	 */
	private void saveCheckedFiles(){
		// Runs only in selection mode with a live adapter, because checkedValues lines up with
		// docList by position. updateScreen always lists checked files first, so they are still in
		// docList here and survive this rebuild unless they were unchecked. Entries equal to "0"
		// are never kept.
		if(selectingMultiple && cbAdapter != null) {
			checkedFiles = new ArrayList<String>();
			
			for(int i = 0; i < docList.size(); i++){
				if(cbAdapter.checkedValues[i]) {
					if (!docList.get(i).equals("0"))
						checkedFiles.add(docList.get(i));
				}
			}
		}
	}
	
	/**
	 * Wires the filter radio group, the spinner and the description text field to refresh the
	 * list. getData calls it after the first updateScreen.
	 */
	public void setupFiltering(final View v){
		Spinner spinner = (Spinner)v.findViewById(R.id.filter_spinner);
		((RadioGroup)v.findViewById(R.id.radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checks are saved before the filter changes, because the refresh replaces docList
				// and the adapter.
				if(selectingMultiple) saveCheckedFiles();
				
				/*
				 * The spinner is filled with values from the database that are pertinent
				 * to this particular client/WO.  The selected value is used in the
				 * query that determines which documents are shown.
				 */
				Cursor cur = null; ArrayList<String> filter = new ArrayList<String>();
				// The category and file-type choices refill the spinner from the database, and the
				// description choice only swaps which control is visible. The first argument
				// matches SiteId values containing the work order id between tildes. For example,
				// id "77" becomes "%~77~%".
				switch(checkedId){
				case R.id.category_rb: 
					v.findViewById(R.id.filter_edit_text_layout).setVisibility(View.GONE);
					v.findViewById(R.id.filter_spinner_layout).setVisibility(View.VISIBLE);
		
					// Return the distinct categories of the available documents
					cur = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT Category"
							+ " FROM static_document_list, wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' "
							+ "AND (KeyWords = 'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
							+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
							+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
							+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
							+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
							+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY ReferenceId, Category, "
							+ "Description", new String[] {"%~" + currentWOId + "~%", currentWOId, currentWOId});

					// Save the categories in the filter list
					filter.add("ALL");
					if(cur.moveToFirst()) {
						while(!cur.isAfterLast()) {
							filter.add(cur.getString(0));
							cur.moveToNext();
						}
					}
					// Quote files carry the category "Quote Form", so that choice is added when
					// quote files can appear.
					if(fromQuote) filter.add("Quote Form");
					
					//The filter ArrayList will be used to populate the spinner
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getActivity(),
		                    android.R.layout.simple_spinner_item, filter);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					adapter.notifyDataSetChanged();
					spinner.setAdapter(adapter);
					break;
				// The spinner is filled with file extensions, each taken after the last dot of
				// FileLocation. "report.PDF" gives "PDF", while a name with no dot gives the whole
				// name, because lastIndexOf returns -1. Duplicates are skipped, and the check is
				// case-sensitive.
				case R.id.file_type_rb:
					v.findViewById(R.id.filter_edit_text_layout).setVisibility(View.GONE);
					v.findViewById(R.id.filter_spinner_layout).setVisibility(View.VISIBLE);

					// Return the distinct file names of the available documents
					cur = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
							+ "FROM static_document_list, wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' "
							+ "AND (KeyWords = 'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
							+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
							+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
							+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
							+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
							+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY ReferenceId, Category, "
							+ "Description", new String[] {"%~" + currentWOId + "~%", currentWOId, currentWOId});

					filter.add("ALL");
					
					//Collect the distinct extensions
					if(cur.moveToFirst()){
						while(!cur.isAfterLast()){
							String filename = cur.getString(0);
							String splitted = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
							if(!filter.contains(splitted))
								filter.add(splitted);
							cur.moveToNext();
						}
					}

					//For quotes
					if(fromQuote) {
						String[] possible = new File(Environment.getExternalStorageDirectory().getPath()
								+ "/lorrilia/TechAnywhere/Temp/customFiles").list();
						for(int i = 0; i < possible.length; i++){
							if(possible[i].toLowerCase(Locale.getDefault()).startsWith("quote_")){
								String splitted = possible[i].substring(possible[i].lastIndexOf(".") + 1, possible[i].length());
								if(!filter.contains(splitted))
									filter.add(splitted);
							}
						}
					}
					
					//The filter ArrayList will be used to populate the spinner
					adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, filter);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					adapter.notifyDataSetChanged();
					spinner.setAdapter(adapter);
					
					break;
				// The description filter shows the text field and refreshes right away with
				// whatever text is already there.
				case R.id.description_rb:
					v.findViewById(R.id.filter_edit_text_layout).setVisibility(View.VISIBLE);
					v.findViewById(R.id.filter_spinner_layout).setVisibility(View.GONE);
		
					updateScreen(null);		
					
					break;
				}
				// Only the spinner branches open a cursor. The description branch leaves it null.
				if(cur != null) cur.close();
			}
		});

		//Make sure that when the item in the spinner has been changed
		//update filter
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				saveCheckedFiles();
				updateScreen(null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		((EditText)v.findViewById(R.id.filter_edit_text)).addTextChangedListener(filterTextWatcher);

		//Labels for large and extra large screens
		Configuration config = getResources().getConfiguration();
		// Large and extra-large screens get the longer radio labels.
		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
            || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			((RadioButton)v.findViewById(R.id.file_type_rb)).setText("File Type");
			((RadioButton)v.findViewById(R.id.description_rb)).setText("Description");
		}
	}
	
	/**
	 * Rebuilds docList, the row data and the check states in three steps. Checked database files
	 * come first, then quote files, then the filtered query. processStaticDocumentListData skips
	 * names already in docList, so a checked file appears only once. With a null view it uses
	 * getView and does nothing before the view exists.
	 */
	private void updateScreen(View v){
        if (v == null)
            v = getView();

        if (v == null)
            return;

        docList = new ArrayList<>();
		Cursor cursor = null;
		String[] data;

		//Checked files are listed first
		List<String[]> mainContent = new LinkedList<>();
		ArrayList<Boolean> cbValues = new ArrayList<>();
		// Adds one placeholder per checked file. Two files give "FileLocation = ? OR FileLocation
		// = ?". Checked quote files have no table row and are added by the quote loop instead.
		if(checkedFiles.size() > 0) {
			String sql = "SELECT DISTINCT FileLocation as 'File', Description, Category, ReferenceType"
					+ " as 'Bound To', ReferenceId, DateLogged || '   ' || TimeLogged AS [Date Modified] "
					+ "FROM static_document_list WHERE ";
			for(int i = 0; i < checkedFiles.size(); i++){
				if(i == 0) {
					sql += "FileLocation = ?";
				} else {
					sql += " OR FileLocation = ?";
				}
			}

			sql += " ORDER BY [Date Modified] DESC, [Bound To]";

			cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(sql, checkedFiles.toArray(new String[0]));
			processStaticDocumentListData(cursor, mainContent, cbValues);
			cursor.close();
		}

		//Query arguments for the work order
		String[] params = new String[] {"%~" + currentWOId + "~%", currentWOId, currentWOId};

		RadioGroup radioGroup = (RadioGroup)v.findViewById(R.id.radio_group);
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.filter_spinner_layout);
		Spinner spinner = (Spinner)v.findViewById(R.id.filter_spinner);
		EditText editText = (EditText)v.findViewById(R.id.filter_edit_text);
		// A visible spinner with nothing selected happens while its adapter is empty or not yet
		// set. In that case the unfiltered document set is shown.
		if(layout.getVisibility() == View.VISIBLE && spinner.getSelectedItem() == null) {
		    cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
					+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
					+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
					+ "wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = "
					+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
					+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
					+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
					+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
					+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
					+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]", params);

		} else {
			// Query depending on the checked filter
			switch(radioGroup.getCheckedRadioButtonId()) {
				// "ALL" runs the shared query. Any other value adds Category = ? ahead of the
				// three work order arguments.
				case R.id.category_rb:
					if (spinner.getSelectedItem().equals("ALL")) {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
								+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
								+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
								+ "wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = "
								+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
								+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
								+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
								+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
								+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
								+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]",
								params);

					} else {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
								+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
								+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
								+ "wo_list WHERE Category = ? AND FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = "
								+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
								+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
								+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
								+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
								+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
								+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]",
								new String[]{(String) spinner.getSelectedItem(), params[0], params[1], params[2]});

					}
					break;
				// The text is wrapped as %text% for LIKE. SQLite's LIKE ignores case for ASCII
				// letters. Blank text shows everything.
				case R.id.description_rb:
				String likeStatement = editText.getText().toString();

					if (likeStatement.trim().equals("")) {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT "
								+ "FileLocation as 'File', Description, Category, ReferenceType as 'Bound To', "
								+ "ReferenceId, DateLogged || '   ' || TimeLogged AS [Date Modified] FROM "
								+ "static_document_list, wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' "
								+ "AND (KeyWords = 'TechAnywhereAll' OR (ReferenceType = 'Clients' AND "
								+ "static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = wo_list.SiteId "
								+ "AND [Work Order Id] = ? AND (ReferenceType = 'ClientSite' OR "
								+ "ReferenceType = 'ClientSites' OR ReferenceType = 'ClientSiteEquipment' OR "
								+ "ReferenceType = 'MasterContract' OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?))))"
								+ " ORDER BY [Date Modified] DESC, [Bound To]", params);

					} else {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT "
								+ "FileLocation as 'File', Description, Category, ReferenceType as 'Bound To', "
								+ "ReferenceId, DateLogged || '   ' || TimeLogged AS [Date Modified] FROM "
								+ "static_document_list, wo_list WHERE Description LIKE ? "
								+ "AND FileLocation != 'TechAnywhere_Upload_Pending' "
								+ "AND (KeyWords = 'TechAnywhereAll' OR (ReferenceType = 'Clients' AND "
								+ "static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = wo_list.SiteId "
								+ "AND [Work Order Id] = ? AND (ReferenceType = 'ClientSite' OR "
								+ "ReferenceType = 'ClientSites' OR ReferenceType = 'ClientSiteEquipment' OR "
								+ "ReferenceType = 'MasterContract' OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?))))"
								+ " ORDER BY [Date Modified] DESC, [Bound To]",
								new String[]{"%" + likeStatement + "%", params[0], params[1], params[2]});

					}
					break;
				// A chosen extension becomes "%." plus the extension, so "pdf" matches names
				// ending in ".pdf". This query repeats the Clients clause, so params[0] is passed
				// twice to fill all five placeholders.
				case R.id.file_type_rb:
					if (spinner.getSelectedItem().equals("ALL")) {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
								+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
								+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
								+ "wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = "
								+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
								+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
								+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
								+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
								+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
								+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]",
								params);

					} else {
						cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
								+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
								+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
								+ "wo_list WHERE FileLocation LIKE ?"
								+ " AND FileLocation != 'TechAnywhere_Upload_Pending'"
								+ " AND (KeyWords = "
								+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
								+ " static_document_list.SiteId LIKE ?"
								+ ") OR (ReferenceType = 'Clients' AND static_document_list.SiteId LIKE ?) OR"
								+ " (static_document_list.SiteId = "
								+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
								+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
								+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
								+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]",
								new String[]{"%." + spinner.getSelectedItem(), params[0], params[0], params[1], params[2]});

					}
					break;
				// With no radio button checked, the unfiltered document set is shown.
				default:
					cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DISTINCT FileLocation "
							+ "as 'File', Description, Category, ReferenceType as 'Bound To', ReferenceId, "
							+ "DateLogged || '   ' || TimeLogged AS [Date Modified] FROM static_document_list, "
							+ "wo_list WHERE FileLocation != 'TechAnywhere_Upload_Pending' AND (KeyWords = "
							+ "'TechAnywhereAll' OR (ReferenceType = 'Clients' AND"
							+ " static_document_list.SiteId LIKE ?) OR (static_document_list.SiteId = "
							+ "wo_list.SiteId AND [Work Order Id] = ? AND ("
							+ "ReferenceType = 'ClientSite' OR ReferenceType = 'ClientSites' OR "
							+ "ReferenceType = 'ClientSiteEquipment' OR ReferenceType = 'MasterContract' "
							+ "OR (ReferenceType = 'WorkOrders' AND ReferenceId = ?)))) ORDER BY [Date Modified] DESC, [Bound To]",
							params);
			}
		}

		String headers[] = {"File", "Description", "Category", "Bound To", "Modified"};
		int[] sizes;

        sizes = new int[] {14, 0, 0, 0, 0};

        // Iterate over the quote directory and add the quote files to main content
		if(fromQuote){
			String[] possibleFiles = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles").list();
			for(int i = 0; i < possibleFiles.length; i++){
				if(possibleFiles[i].toLowerCase(Locale.getDefault()).startsWith("quote_")){
					//Rn of the quote form... 
					String rn = possibleFiles[i].split("_")[1];
					rn = rn.substring(0, rn.lastIndexOf("."));

					//Save data into string array
					data = new String[]{possibleFiles[i], rn, "Quote Form", "Quote"};

					//Get data coming from UI
                    if (!checkedFiles.contains(data[0])) {
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.category_rb: {
                                String category = (String) spinner.getSelectedItem();
                                if (!category.equals("ALL") && !category.equals("Quote Form"))
                                    continue;
                                break;
                            }
                            case R.id.description_rb: {
                                String descLikeStatement = editText.getText().toString();
                                if (!descLikeStatement.equals("")
                                        && !data[1].contains(descLikeStatement)) {
                                    continue;
                                }
                                break;
                            }
                            case R.id.file_type_rb:
                                String extension = (String) spinner.getSelectedItem();
                                if (!data[0].endsWith(extension) && !extension.equals("ALL"))
                                    continue;
                                break;
                        }
                    }

					//Save a docList list of arrays for later reference
					docList.add(possibleFiles[i]);
					mainContent.add(data);
					if(checkedFiles.contains(data[0]))
						cbValues.add(true);
					else cbValues.add(false);
				}
			}
		}

        // The filtered query rows are appended last. The helper also closes this cursor.
        processStaticDocumentListData(cursor, mainContent, cbValues);

        ListView listView = (ListView) v.findViewById(android.R.id.list);

		// With nothing checked, the plain checkbox adapter is used. Otherwise the saved check
		// states are passed with an all-false disabled array, so each row stays enabled.
		if(selectingMultiple){
            if(checkedFiles.size() == 0) {
                cbAdapter = new CBTableAdapter(getActivity(), headers, mainContent, sizes);
            } else {
                boolean[] disabledStates = new boolean[mainContent.size()];

                cbAdapter = new CBTableAdapter(getActivity(), headers, mainContent, sizes, disabledStates,
                        cbValues.toArray(new Boolean[] {}), "");
            }

			listView.setAdapter(cbAdapter);

		} else
			listView.setAdapter(new ListTableAdapter(getActivity(), headers, mainContent, sizes));

		// The cancel/email bar is visible only in selection mode.
		if(selectingMultiple){
			v.findViewById(R.id.documentBar).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.documentBar).setVisibility(View.GONE);
		}
	}

    /**
     * Builds the fragment view. Dividers use the top-bar colour, and click and long-click handlers
     * are attached. The first list is filled with updateScreen(v), which is given the view
     * explicitly because getView is still null during onCreateView.
     */
    public View getData() {
        View v = View.inflate(getActivity(), R.layout.doc_downloads, null);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        int topBarColor = TechAnywhereDroid.getTopBarColor(getActivity());

        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topBarColor, topBarColor, topBarColor}));
        listView.setDividerHeight(1);
        listView.setScrollingCacheEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows marked TechAnywhere_Upload_Pending cannot be opened. Quote files, matched
                // by a case-insensitive quote_ prefix, are read from customFiles. A non-empty PDF
                // gets the view-or-fill prompt. Anything else, including an empty PDF, goes to
                // openDocument, which handles the download.
                if (docList.get(position).equals("TechAnywhere_Upload_Pending")) {
                    Toast.makeText(getActivity(), "Sorry Document Upload Still Pending...Document Cannot be Opened", Toast.LENGTH_SHORT).show();
                } else if (docList.get(position).toLowerCase(Locale.getDefault()).startsWith("quote_")) {
                    // Choosing Fill for a quote PDF records its name without the extension in
                    // currentFileName. handleActivityResult later uses it to name the filled
                    // result.
                    if (docList.get(position).toLowerCase(Locale.getDefault()).endsWith(".pdf") && !checkForEmptyFile(true, position)) {
                        new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Option").setMessage("Would you like to view the PDF or would you like to fill out the PDF and reattach as a upload?").setPositiveButton("View", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openQuoteDocument(position);
                            }
                        }).setNegativeButton("Fill", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String fileName = docList.get(position);

                                currentFileName = fileName.substring(0, fileName.lastIndexOf("."));

                                openPDFFormForFilling(fileName, true);
                            }
                        }).show();
                    } else {
                        openQuoteDocument(position);
                    }
                } else {
                    if (docList.get(position).toLowerCase(Locale.getDefault()).endsWith(".pdf") && !checkForEmptyFile(false, position)) {
                        askForPdfDocument(position);
                    } else {
                        openDocument(position);
                    }
                }
            }
        });

        // A long press skips the prompt and goes straight to filling, downloading first if needed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                handleLongClick(docList.get(position), position);

                return true;
            }
        });

		updateScreen(v);
		setupFiltering(v);
		
		return v;
	}

	/**
	 * View opens the cached copy. Fill resolves the cache name through findFile, which returns an
	 * empty string when the lookup fails or the file is not a PDF, and then nothing happens.
	 */
	private void askForPdfDocument(final int position){
		new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Option")
				.setMessage("Would you like to view the PDF or would you like to fill out the PDF and reattach as an upload?")
				.setPositiveButton("View", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openDocument(position);
					}
				})
				.setNegativeButton("Fill", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String fileName = findFile(position);

						if (!fileName.trim().equals(""))
							openPDFFormForFilling(fileName, false);
					}
				}).show();
	}

	/**
	 * Resolves the on-device name of a PDF and opens the fill-app picker. The local fromQuote
	 * shadows the field. Here the quote_ prefix test is case-sensitive, and only the .pdf suffix
	 * is lowercased.
	 */
	private void handleLongClick(final String fileName, int position){
		boolean fromQuote = false;
		String finalFileTB = "";

		if (fileName.equals("TechAnywhere_Upload_Pending")) {
			Toast.makeText(getActivity(), "Sorry Document Upload Still Pending...Document Cannot be Opened", Toast.LENGTH_SHORT).show();

			return;
		} else if (fileName.startsWith("quote_") && fileName.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
			fromQuote = true;
			currentFileName = fileName.substring(0, fileName.lastIndexOf("."));
			finalFileTB = fileName;
		} else {
			// A cached file is named as its base, then DateLogged, then TimeLogged without colons,
			// then the extension. "manual.pdf" logged at D and "10:15:00" becomes
			// "manual_D_101500.pdf". The base is the text before the first dot and the extension
			// is the text after it up to the next dot, so "a.b.pdf" gives extension "b". A name
			// with no dot throws and shows the database error.
			String[] args = new String[] {fileName};
			Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
					"SELECT DateLogged, TimeLogged FROM static_document_list WHERE"
							+ " FileLocation = ?", args);

			try {
				currentFileName = args[0].split("\\.")[0];
				args[0] = args[0].split("\\.")[1].toLowerCase(Locale.getDefault());
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error in database. Please contact technical support",
						Toast.LENGTH_SHORT).show();
				cursor.close();
				return;
			}

			// A long press on a file that is not a PDF does nothing.
			if (!args[0].equals("pdf")) {
				cursor.close();
				return;
			}

			if (cursor.moveToFirst()) {
				finalFileTB = currentFileName + "_" + cursor.getString(0) +
						"_" + cursor.getString(1).replace(":","") + "." + args[0];
			} else {
				Toast.makeText(getActivity(), "Error in database. Please contact technical support",
						Toast.LENGTH_SHORT).show();
				cursor.close();
				return;
			}
			cursor.close();
		}

		String filePath;

		if (fromQuote) filePath = Environment.getExternalStorageDirectory().getPath()
				+ "/lorrilia/TechAnywhere/Temp/customFiles/" + finalFileTB;
		else filePath = Environment.getExternalStorageDirectory().getPath() +
				"/lorrilia/TechAnywhere/Cache/" + finalFileTB;

		File file = new File(filePath);

		// An existing, non-empty file opens the picker at once. Otherwise longClicked is set so
		// that, after the download, downloadFile calls this method again.
		if (file.exists() && file.length() != 0) {
			openPDFFormForFilling(finalFileTB, fromQuote);
		}else {
			longClicked = true;
			handleMissingDocument(filePath, fileName, position);
		}
	}

	/**
	 * Turns query rows of File, Description, Category, ReferenceType, ReferenceId and Date into
	 * table rows. ReferenceType becomes a label with its id, so "WorkOrders" with id 55 gives
	 * "WORK ORDER 55", and unknown types give "ALL". Names already in docList are skipped. The
	 * cursor is always closed here.
	 */
	private void processStaticDocumentListData(Cursor cursor, List<String[]> mainContent, ArrayList<Boolean> cbValues){
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String[] temp = new String[5];

                for (int i = 0; i < 3; i++)
                    temp[i] = cursor.getString(i);

                if (cursor.getString(3).equals("ClientSite") || cursor.getString(3).equals("ClientSites"))
                    temp[3] = "SITE " + cursor.getString(4);
                else if (cursor.getString(3).equals("ClientSiteEquipment"))
                    temp[3] = "EQUIPMENT " + cursor.getString(4);
                else if (cursor.getString(3).equals("WorkOrders"))
                    temp[3] = "WORK ORDER " + cursor.getString(4);
                else if (cursor.getString(3).equals("MasterContract"))
                    temp[3] = "MASTER CONTRACT " + cursor.getString(4);
                else if (cursor.getString(3).equals("Clients"))
                    temp[3] = "CLIENT " + cursor.getString(4);
                else
                    temp[3] = "ALL";

                temp[4] = cursor.getString(5);

                //Skip files that are already in the list
                if (docList.contains(cursor.getString(0))) {
                    cursor.moveToNext();
                    continue;
                }

                if (checkedFiles.contains(cursor.getString(0)))
                    cbValues.add(true);
                else cbValues.add(false);

                docList.add(cursor.getString(0));
                mainContent.add(temp);

                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    /**
     * Uses the same base_date_time.ext naming as handleLongClick. It returns null when the name
     * cannot be split (with a toast) or when no row matches (without one).
     */
    private String getDocumentLocation(int position) {
    	String location = null;
        String[] args = new String[] {docList.get(position)};
        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT DateLogged, TimeLogged FROM static_document_list WHERE"
                + " FileLocation = ?", args);

        String name;
        String extension;
        try {
            name = args[0].split("\\.")[0];
            extension = args[0].split("\\.")[1].toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                    Toast.LENGTH_SHORT).show();
            cursor.close();
            
            return null;
        }

        if (cursor.moveToFirst()) {
            location = name + "_" + cursor.getString(0) + "_" + cursor.getString(1).replace(":","")
                    + "." + extension;
            cursor.close();
            
            return location;
        }
        
        cursor.close();
        return null;
    }

    /**
     * Opens the cached copy of a database document. A missing file reports length 0, so both
     * missing and empty files go to handleMissingDocument with longClicked cleared. On KitKat and
     * below a file Uri is used, and on newer releases a FileProvider Uri. Any exception falls back
     * to WebViewOpener with the path relative to the app folder.
     */
    private void openDocument(int position) {
    	final String currentFileLocation = getDocumentLocation(position);
    	String filePath = Environment.getExternalStorageDirectory().getPath()
                + "/lorrilia/TechAnywhere/Cache/" + currentFileLocation;    	

    	if(currentFileLocation == null){
    		Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                    Toast.LENGTH_SHORT).show();
            
            return;
    	}
    	
    	try {
    		File file = new File(filePath);
    		if (file.length() == 0) {
                longClicked = false;
    			handleMissingDocument(filePath, docList.get(position), position);
    		} else {
    			String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
    			Intent intent = new Intent(Intent.ACTION_VIEW);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    			
    			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) intent.setDataAndType(Uri.fromFile(new File(filePath)),
                        (mimeType == null) ? MimeTypeMap.getFileExtensionFromUrl(new File(filePath).getName()) : mimeType);
                else intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(filePath)),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    			getActivity().startActivity(intent);
    		}
        } catch (Exception e) {
        	/* If ACTION_VIEW fails then try to open it in a WebView */
        	Log.d("TA: Errors", "ACTION_VIEW failed in opening file");
        	Bundle b = new Bundle();
        	b.putString("file", "Cache/" + currentFileLocation);
        	Intent intent = new Intent(getActivity(), WebViewOpener.class);
        	intent.putExtras(b);
        	getActivity().startActivity(intent);
        }
    }

    /**
     * Stores the target paths and position for downloadFile and for resuming after login. A
     * missing file is fetched at once. A file that exists but is empty needs the user's consent
     * first, and the Cache folder is recreated before retrying.
     */
    private void handleMissingDocument(String filePath, String fileName, int position) {
        download_localfilename = filePath;
        download_remotefilename = fileName;
        missingPosition = position;

		if(!new File(filePath).exists()) {
			loginOrOpenFile();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setIconAttribute(android.R.attr.alertDialogIcon);
			alert.setTitle("Error");
			alert.setMessage("The file you're attempting to open appears empty. An error may have occurred while downloading the file from the server. Would you like to retry to download the file?");

			alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* Ensure the existence of the folder, in case it was deleted */
					new File(Environment.getExternalStorageDirectory().getPath()
							+ "/lorrilia/TechAnywhere/Cache/").mkdirs();

					loginOrOpenFile();
				}
			});
			alert.setNegativeButton("NO", null);
			alert.setCancelable(false);
			alert.show();
		}
	}

    /**
     * With no password cached, login is started with request code 2, and handleActivityResult
     * resumes downloadFile from the stored names. Otherwise the download starts immediately.
     */
    private void loginOrOpenFile() {
        if (TechAnywhereDroid.TechnicianPassword == null) {
			Intent loginIntent = new Intent(getActivity(), Login.class);
			getActivity().startActivityForResult(loginIntent, 2);
        } else {
            downloadFile(download_localfilename, download_remotefilename);
        }
    }

	/**
	 * Opens a quote file from customFiles. An empty file offers a retry through
	 * downloadCustomFiles, behind a login with request code 3 when no password is cached. A
	 * missing file asks for a sync, and any exception falls back to WebViewOpener.
	 */
	private void openQuoteDocument(final int position) {
    	try {
    		File file = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/lorrilia/TechAnywhere/Temp/customFiles/" + docList.get(position));
    		if (file.exists()) {
    			if (file.length() == 0) {
    				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			    	alert.setIconAttribute(android.R.attr.alertDialogIcon);
			    	alert.setTitle("Error");
			    	alert.setMessage("The file you're attempting to open appears empty. An error may have occurred while downloading the file from the server. Would you like to retry to download the file?");

			    	alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            download_localfilename = Environment.getExternalStorageDirectory().getPath()
									+ "/lorrilia/TechAnywhere/Temp/customFiles/" + docList.get(position);
                            if (TechAnywhereDroid.TechnicianPassword == null) {
                                Intent loginIntent = new Intent(getActivity(), Login.class);
                                getActivity().startActivityForResult(loginIntent, 3);
                            } else {
                                downloadCustomFiles(download_localfilename);
                            }
                        }
					});
			    	alert.setNegativeButton("NO", null);
			    	alert.show();
    			}else {
                    String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) intent.setDataAndType(Uri.fromFile(file),
                            (mimeType == null) ? MimeTypeMap.getFileExtensionFromUrl(file.getName()) : mimeType);
                    else intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    getActivity().startActivity(intent);
                }
            } else {
                Toast.makeText(getActivity(), "Could not find file - please perform a sync or contact " +
                        "technical support.", Toast.LENGTH_SHORT).show();
            }
		} catch(Exception e) {
			Log.d("TA: Errors", "ACTION_VIEW failed in opening file");
			Bundle b = new Bundle();
			b.putString("file", "Temp/customFiles/" + docList.get(position));
			Intent intent = new Intent(getActivity(), WebViewOpener.class);
			intent.putExtras(b);
			getActivity().startActivity(intent);
		}
    }

    /**
     * Returns true when the file on disk is empty or missing, and also when its cache name cannot
     * be resolved. The click handler then skips the view-or-fill prompt and goes to the open path.
     * When the name cannot be split, the database is also closed.
     */
    private boolean checkForEmptyFile(boolean fromQuote, int position) {
    	if (fromQuote) {
    		return new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles/"
                    + docList.get(position)).length() == 0;
        } else {
            String[] args = new String[] {docList.get(position)};
            Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
                    "SELECT DateLogged, TimeLogged FROM static_document_list WHERE"
                            + " FileLocation = ?", args);

            String name;
            String extension;
            try {
                name = args[0].split("\\.")[0];
                extension = args[0].split("\\.")[1].toLowerCase(Locale.getDefault());
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                        Toast.LENGTH_SHORT).show();
                cursor.close();
                TechAnywhereDroid.getDatabase(getContext()).close();

                return true;
            }

            if (cursor.moveToFirst()) {
                String finalFile = name + "_" + cursor.getString(0) + "_" +
                        cursor.getString(1).replace(":","") + "." + extension;
                cursor.close();

                return new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache/"
                        + finalFile).length() == 0;
            } else {
                Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                        Toast.LENGTH_SHORT).show();
                cursor.close();
            }
			return true;
        }
    }

	/**
	 * Runs on a worker thread behind a progress dialog, which the finally block always cancels on
	 * the UI thread. It ensures the Cache folder exists and requires the attachments-directory
	 * config. It asks the server to stage the file, then fetches it over FTP. The result is
	 * opened, offered for filling, or handed back to handleLongClick.
	 */
	private void downloadFile(final String localfilename, final String remotefilename) {
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please Wait",
				"Downloading document...");

		new Thread() {
			public void run() {
				new AndroidFileImpl().createDirectory(Environment.getExternalStorageDirectory()
						+ "/lorrilia/TechAnywhere/Cache");

				dbxchangeRequests dbxChangeRequest = new dbxchangeRequests(getContext());

				try {
					if(TechAnywhereDroid.configs.isNull("configAttachmentsDirectory")) {
						buildDownloadFileSetupError();

						return;
					}

					String attachmentsDirectory = TechAnywhereDroid.configs.getString("configAttachmentsDirectory");

					JSONArray jArray = new JSONArray();
					// The server path is the attachments directory and the remote name joined with
					// a backslash, behind the file_attachment@ tag.
					jArray.put("file_attachment@" + attachmentsDirectory + "\\" + remotefilename);

					String requestData = dbxChangeRequest.getDownloadRequest(jArray);
					String responseData = DroidHttpRequest.sendHttpRequest(TechAnywhereDroid
							.getDBXchangePath(getContext()), "payload=" + requestData, "");

					JSONObject json = new JSONObject(responseData);
					JSONArray returnArray = json.getJSONArray("call");

					// A first "call" entry equal to "error" stops before any FTP connection is
					// made.
					if(returnArray.getString(0).equals("error")) {
						buildDownloadFileServerError();

						return;
					}

					//Parse the necessary config variables
					String hostname = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
					String username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
					String password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
					boolean ftpSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

					//Create the client
					FTPClient client;

					// FTPS is used when configFTPSecure is true, and plain FTP otherwise.
					if(ftpSecure) client = new FTPSClient();
					else client = new FTPClient();

					// Connect and data transfers give up after 15 seconds.
					client.setDefaultTimeout(15000);
					client.setDataTimeout(15000);

					// The host may carry a port after a colon. "host:2121" connects to host on
					// port 2121, while a bare host uses 21.
					int port = 21;
					if(hostname.contains(":")){
						String[] pieces = hostname.split(":");
						port = Integer.parseInt(pieces[1]);
						hostname = pieces[0];
					}

					/* Open an FTP connection and download the file */
					try {
						client.connect(hostname, port);
						if (!client.login(username, password)) {
							throw new IOException("FTP login was refused");
						}
						// Binary mode keeps the downloaded bytes exactly as stored on the server.
						client.setFileType(FTP.BINARY_FILE_TYPE);
						client.setBufferSize(2048);

						// For FTPS, PBSZ 0 followed by PROT P asks for an encrypted data channel
						// as well as an encrypted control channel.
						if(ftpSecure) {
							((FTPSClient)client).execPBSZ(0);
							((FTPSClient)client).execPROT("P");
						}
						// Passive mode makes the client open the data connection, instead of
						// waiting for the server to connect back.
						client.enterLocalPassiveMode();

						// The output stream is closed even if the transfer throws. A failed
						// retrieval deletes the partial local file and goes to the error dialog.
						FileOutputStream output = new FileOutputStream(localfilename);
						boolean retrieved = false;
						try {
							retrieved = client.retrieveFile(remotefilename, output);
						} finally {
							output.close();
						}
						if (!retrieved) {
							new File(localfilename).delete();
							throw new IOException("Could not retrieve " + remotefilename);
						}

						client.logout();
						client.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						// On failure the connection is dropped quietly before the error dialog is
						// shown.
						if (client.isConnected()) {
							try {
								client.disconnect();
							} catch (IOException ignored) {
							}
						}
						buildDownloadFileError();

						return;
					}

					//Open the file
					File file = new File(localfilename);
					
					MimeTypeMap map = MimeTypeMap.getSingleton();
					// The extension is everything after the first dot of the local name, used to
					// look up a MIME type.
					String ext = file.getName().substring(file.getName().indexOf(".") + 1);
					String type = map.getMimeTypeFromExtension(ext);

					// A download started by a long press re-enters handleLongClick on the UI
					// thread, which checks the file again and opens the picker.
					if (longClicked) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() { handleLongClick(download_remotefilename, missingPosition); }
						});
					} else if (file.exists() && file.length() != 0) {
						/* PDFs get the choice between viewing and filling */
						if (file.getName().toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() { askForPdfDocument(missingPosition); }
							});
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);

							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) intent.setDataAndType(Uri.fromFile(file),
                                    (type == null) ? MimeTypeMap.getFileExtensionFromUrl(file.getName()) : type);
                            else intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file),
                                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));

							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							getActivity().startActivity(intent);
						}
					} else {
						buildDownloadFileEmptyFileError();
					}
				} catch(UnsupportedEncodingException e) {
					e.printStackTrace();
					buildDownloadFileError();
				} catch (JSONException e) {
					e.printStackTrace();
					buildDownloadFileError();
				} catch (Exception e) {
					e.printStackTrace();
					buildDownloadFileError();
				} finally {
					// The progress dialog is cancelled on the UI thread whichever path the
					// download took.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Each of these builders posts its dialog to the UI thread, because the download threads call
	 * them.
	 */
	private void buildDownloadFileSetupError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage("Config for attachments directory not properly set."
						+ " Please contact technical support with this message.")
						.setNeutralButton("OK", null).show();
			}
		});
	}
	
	private void buildDownloadFileServerError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage("There was an error while transferring the file on server."
						+ " Please try again, or, if the problem"
						+ " persists, contact technical support.")
						.setNeutralButton("OK", null).show();
			}
		});
	}
	
	private void buildDownloadFileError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage("There was an error while processing the response."
						+ " Please try again, or, if the problem"
						+ " persists, contact technical support.")
						.setNeutralButton("OK", null).show();
			}
		});
	}
	
	/**
	 * The retry re-runs downloadCustomFiles for the local path stored in download_localfilename.
	 */
	private void buildRetryAlert() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage("There was an error while attempting to download document. Would you like to retry?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						downloadCustomFiles(download_localfilename);
					}
				}).setNegativeButton("NO", null).setCancelable(false).show();
			}
		});
	}

	private void buildDownloadFileEmptyFileError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setTitle("Error")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage("Downloaded file is still empty. If this problem"
						+ " persists, then please contact technical support.")
						.setNeutralButton("OK", null).setCancelable(false).show();
			}
		});
	}

    /**
     * Refreshes every custom file through dbxchangeRequests on a worker thread, then opens the
     * requested local file if it is now non-empty. A failed refresh offers a retry, and an empty
     * file shows the empty-file error. Exceptions are only printed.
     */
    private void downloadCustomFiles(final String localfilename){
    	final ProgressDialog progressDialog = ProgressDialog.show(
    			 getActivity(), "Please Wait", "Downloading document..."
    	);
    	
		new Thread() {
			public void run() {
                boolean downloaded;
                try {
                    dbxchangeRequests dbxchange = new dbxchangeRequests(getContext());
                    downloaded = dbxchange.downloadCustomFiles(true);

                    if(downloaded) {
                        final File file = new File(localfilename);
                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        String ext = file.getName().substring(file.getName().indexOf(".") + 1);
                        String type = map.getMimeTypeFromExtension(ext);

                        if (file.exists() && file.length() != 0) {
                            Uri path = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ? Uri.fromFile(file)
                                    : FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, type);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            getActivity().startActivity(intent);
                        } else buildDownloadFileEmptyFileError();
                    } else buildRetryAlert();
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    progressDialog.cancel();
                }
			}
		}.start();
        
    }

    /**
     * Shows a three-entry app picker for filling a PDF from Cache, or from customFiles for quotes.
     * Entry 0 launches an explicit component with the input path, and its result arrives through
     * handleActivityResult with request code 1. Entries 1 and 2 copy the file into Collateral
     * first and view that copy in a named package, also with request code 1.
     */
    private void openPDFFormForFilling(final String finalFile, final boolean fromQuote) {
        String[] appNames = new String[]{"Fill and Sign", "Adobe Reader", "Adobe Fill & Sign DC"};
        int topBarColor = TechAnywhereDroid.getTopBarColor(getActivity());
        ListView listView = new ListView(getActivity());

        listView.setAdapter(new SimpleListAdapter(getActivity(), appNames));
        listView.setFastScrollEnabled(true);
        listView.setDivider(
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topBarColor, topBarColor, topBarColor}));
        listView.setDividerHeight(1);
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
                String directory = Environment.getExternalStorageDirectory().getPath() +
                        "/lorrilia/TechAnywhere/";
                // The Collateral folder must exist before any copy or attachment lands there.
                new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/").mkdirs();
                String finalPath;

                if (fromQuote) finalPath = directory + "Temp/customFiles/";
                else finalPath = directory + "Cache/";

                // The flags are reset so handleActivityResult scans the fill app's output folder
                // for the newest file.
                if (pos == 0) {
                    usingAdobe = false;
                    usingAdobeFS = false;
                    error = false;

                    try {
                        Intent intent = new Intent("biz.binarysolutions.fasp.FILL_AND_SIGN");
                        intent.putExtra("biz.binarysolutions.fasp.InputFileName", finalPath + finalFile);
                        intent.putExtra("biz.binarysolutions.fasp.ShouldReturnToCaller", true);
                        intent.setComponent(new ComponentName("biz.binarysolutions.fasp", "biz.binarysolutions.fasp.Fill"));
                        getActivity().startActivityForResult(intent, 1);

                        /* A mark in time will be set, for comparing it later to the results */
                        leftTATime = System.currentTimeMillis();
                    } catch (Exception e) {
                        // Long.MAX_VALUE ensures no file counts as newer than the launch, so
                        // nothing is offered for attachment.
                        leftTATime = Long.MAX_VALUE;
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        alert.setIconAttribute(android.R.attr.alertDialogIcon);
                        alert.setTitle("Failed");
                        alert.setMessage("Could not start the Fill and Sign PDF "
                                + "application. Would you like to be redirected to the Market to "
                                + "download this free application?");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://market.android.com/details?id"
                                                + "=biz.binarysolutions.fasp"));
                                getActivity().startActivity(i);
                            }
                        });
                        alert.setNegativeButton("Cancel", null);
                        alert.show();
                    }
                } else if (pos == 1 || pos == 2) {
                    try {

                        if (pos == 1) {
                            usingAdobe = true;
                            usingAdobeFS = false;
                        } else {
                            usingAdobe = false;
                            usingAdobeFS = true;
                        }
                        error = false;

                        /* Copies the original file to the Collateral file */
                        AndroidFile aFile = new AndroidFileImpl();
                        // The copy gets a millisecond suffix, so "manual_X.pdf" becomes
                        // "manual_X_" followed by the current millis and ".pdf". Each attempt
                        // therefore gets its own Collateral file.
                        collateralFile = finalFile.substring(0, finalFile.lastIndexOf(".")) + "_"
                                + System.currentTimeMillis() + ".pdf";
                        aFile.copyFile(finalPath + finalFile,
                                Environment.getExternalStorageDirectory().getPath()
                                        + "/lorrilia/TechAnywhere/Collateral/" + collateralFile, true);
                        Calendar c = Calendar.getInstance();
                        // A tracking row records the time of the copy, the collateral name and the
                        // work order.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TechAnywhereDroid.getDatabase(getActivity()).execSQL(
                                "INSERT INTO temp_document_tracking_list"
                                        + " (Date, File, [Work Order Id]) VALUES (?, ?, ?)",
                                new String[]{df.format(c.getTime()), collateralFile, currentWOId});
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        new File(Environment.getExternalStorageDirectory().getPath()
                                + "/lorrilia/TechAnywhere/Collateral/" + collateralFile);
                        // Entry 1 or 2 selects which package must handle the view intent. For
                        // entry 1, handleActivityResult later offers collateralFile for
                        // attachment.
                        intent.setPackage(pos == 1 ? "com.adobe.reader" : "com.adobe.fas");
                        String path = Environment.getExternalStorageDirectory().getPath()
                                + "/lorrilia/TechAnywhere/Collateral/" + collateralFile;
                        String ext = path.substring(path.lastIndexOf(".") + 1);
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) intent.setDataAndType(Uri.fromFile(new File(path)),
                                (type == null) ? MimeTypeMap.getFileExtensionFromUrl(
                                        new File(path).getName()) : type);
                        else intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(path)),
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getActivity().startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        // error makes handleActivityResult return early when this launch never
                        // happened.
                        error = true;
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        alert.setIconAttribute(android.R.attr.alertDialogIcon);
                        alert.setTitle("Failed");
                        alert.setMessage("Could not start the Adobe Reader application. Would you like to be redirected to the Market to download this free application?");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String marketUrl = "http://market.android.com/details?id=com";
                                if (usingAdobe) {
                                    marketUrl += ".adobe.reader";
                                } else {
                                    marketUrl += ".adobe.fas";
                                }

                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

                                getActivity().startActivity(i);
                            }
                        });
                        alert.setNegativeButton("Cancel", null);
                        alert.show();
                    } catch (Exception e) {
                        error = true;
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        alert.setIconAttribute(android.R.attr.alertDialogIcon);
                        alert.setTitle("Failed");
                        alert.setMessage("Could not start the Adobe Reader application. Would you like to be redirected to the Market to download this free application?");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String marketUrl = "http://market.android.com/details?id=com";
                                if (usingAdobe) {
                                    marketUrl += ".adobe.reader";
                                } else {
                                    marketUrl += ".adobe.fasp";
                                }

                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

                                getActivity().startActivity(i);
                            }
                        });
                        alert.setNegativeButton("Cancel", null);
                        alert.setCancelable(false);
                        alert.show();
                    }
                }

                // The picker closes after any choice, including a failed launch.
                alertDialog.cancel();
            }
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The picker is a plain Dialog holding the list. The field reference lets the item
        // listener close it.
        alertDialog = new Dialog(getActivity());
        alertDialog.setTitle("Select App");
        alertDialog.setContentView(layout);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                alertDialog.hide();
            }
        });
        alertDialog.show();
    }

    /**
     * Resolves the cached name of a PDF with the same base_date_time.ext scheme, and also stores
     * the base in currentFileName for naming the filled result. It returns "" when the name cannot
     * be split, when the file is not a PDF, or when no row exists.
     */
    private String findFile(int position) {
        String[] args = new String[] {docList.get(position)};
        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
                "SELECT DateLogged, TimeLogged FROM static_document_list WHERE"
                        + " FileLocation = ?", args);

        try {
            currentFileName = args[0].split("\\.")[0];
            args[0] = args[0].split("\\.")[1].toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                    Toast.LENGTH_SHORT).show();
            cursor.close();

            return "";
        }

        if (!args[0].equals("pdf")) {
            cursor.close();

            return "";
        }

        if (cursor.moveToFirst()) {
            String finalFile = currentFileName + "_" +  cursor.getString(0)
                    + "_" + cursor.getString(1).replace(":","") + "." + args[0];
            cursor.close();

            return finalFile;
        } else {
            Toast.makeText(getActivity(), "Error in database. Please contact technical support",
                    Toast.LENGTH_SHORT).show();
            cursor.close();

            return "";
        }
    }

	/**
	 * Collects absolute paths of the checked rows. Quote files come from customFiles and the
	 * others from Cache by their resolved names, while "0" entries are skipped. It then looks up
	 * the site name and receipt recipient for the work order and hands everything to
	 * SignatureCapture.email. cbAdapter is set only in selection mode, where the email button is
	 * shown.
	 */
	private void emailFiles(){
		ArrayList<String> filesToEmail = new ArrayList<String>();
		for(int i = 0; i < docList.size(); i++){
			if(cbAdapter.checkedValues[i]){
				if(docList.get(i).toLowerCase(Locale.getDefault()).startsWith("quote_")){
					filesToEmail.add(Environment.getExternalStorageDirectory()
							+ "/lorrilia/TechAnywhere/Temp/customFiles/" + docList.get(i));
				}else if (!docList.get(i).equals("0")){
					filesToEmail.add(Environment.getExternalStorageDirectory()
                            + "/lorrilia/TechAnywhere/Cache/"
                            + getDocumentLocation(i));
				}
			}
		}
		
		if(filesToEmail.size() > 0) {
			String[] arrayTB = new String[filesToEmail.size()];
			filesToEmail.toArray(arrayTB);
			
			String siteName = "";
			Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
					"SELECT [Site Name] FROM wo_list WHERE"
							+ " [Work Order Id] = ?", new String[] {currentWOId});
			
			if (cursor.moveToFirst())
				siteName = cursor.getString(0);
			cursor.close();
			
			String recipient = "";
			cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(
					"SELECT ReceiptEmailTo FROM wo_list WHERE"
							+ " [Work Order Id] = ?", new String[] {currentWOId});
			
			if (cursor.moveToFirst() && !cursor.isNull(0))
				recipient = cursor.getString(0);
			cursor.close();
			
			// For example, site "North" and work order "77" give "[DOCUMENTS][Client Site:
			// North][Work Order Id:77]".
			String subject = "[DOCUMENTS][Client Site: " + siteName
					+ "][Work Order Id:" + currentWOId + "]";
			String copyTo = "";
			
			// A missing copy-to config only logs and leaves the copy list empty.
			try {
				copyTo = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("TA: Errors", "Configs not properly set up - no" +
						" conifg for either email subject or email body.");
			}
			
			SignatureCapture.email(recipient, copyTo, subject, "", arrayTB, getActivity());
		} else {
			Toast.makeText(getActivity(), "No documents have been selected to email.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Back first leaves selection mode, dropping all checks and redrawing. Only when not selecting
	 * does it finish the activity.
	 */
	public void handleBackPressed(){
		if(selectingMultiple) { selectingMultiple = false; cbAdapter = null; checkedFiles = new ArrayList<String>(); updateScreen(null); }
		else getActivity().finish();
	}
	
	/**
	 * Every text change cancels and restarts the 500 ms timer, so only a pause in typing triggers
	 * a refresh.
	 */
	private final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			counter.cancel();
			counter.start();
		}
	};
	
	/**
	 * The debounce timer. Its ticks are ignored, and onFinish keeps the current checks and re-runs
	 * the description query.
	 */
	public class MyCount extends CountDownTimer {
		
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			saveCheckedFiles();
			updateScreen(null);
		}		
		@Override
		public void onTick(long millisUntilFinished) {}
	}
}
