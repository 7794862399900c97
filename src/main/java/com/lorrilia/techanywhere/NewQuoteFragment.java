/*
 * Lists the quote options under a work order's open parent quote and handles creating, editing,
 * copying, deleting and submitting them. buildScreen reads the oldest unsigned
 * wo_parent_quote_list row into parentQuoteRN and fills the list. It also records each row's
 * QuoteScopeRN in quoteScopeRNs, so the click, delete and copy handlers can map list positions
 * back to database rows. Submission runs as a chain: beginSubmissionProcess groups untransmitted
 * options by status, finishSubmissionProcess launches SummaryQuote for one group at a time, and
 * onActivityResult re-enters the chain or calls submitQuote. submitQuote signs off the parent,
 * then uploads collateral files and syncs on a background thread, showing progress through the
 * shared dialog field. The regularScreen flag chooses between the editable list and a checkbox
 * list used to remove several options at once.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuoteFragment extends Fragment {
	
	/**
	 * Set from the fragment arguments in onCreateView and used as the key for the work order
	 * queries, inserts and bundles in this class.
	 */
	private String workOrderId = "";
	private String workOrderDateScheduled = "";
	private String workOrderTimeScheduled = "";
	private String workOrderTechRn = "";
	/**
	 * RN of the oldest unsigned wo_parent_quote_list row for this work order, kept as a string;
	 * buildScreen sets it to an empty string when no such row exists, and the Add button inserts a
	 * parent row when needed.
	 */
	private String parentQuoteRN = "";
	private String siteName;
	/**
	 * Shared progress dialog: uploadCollateralFiles and updateProgressDialog reuse it when it is
	 * set, and the final UI step of submitQuote cancels it and sets it back to null.
	 */
	private ProgressDialog dialog;
	/**
	 * True shows the editable list with status menus and click handlers; false shows the checkbox
	 * list held in cbAdapter for removing several options.
	 */
	private boolean regularScreen = true;
	/**
	 * When true, the status menu offered for each option includes Approved alongside Open,
	 * Accepted and Declined.
	 */
	private boolean isCOD = false;
	/**
	 * Only assigned when buildScreen runs with regularScreen false, so the select-all checkbox and
	 * the remove-multiple button depend on that screen having been built.
	 */
	private CBTableAdapter cbAdapter; //when remove multiple quotes is selected
	/**
	 * Replaced on every buildScreen call; handlers read it when they fire, so they always see the
	 * positions of the most recent build.
	 */
	private int[] quoteScopeRNs; //contains the QuoteScopeRN value for each quote option in the list, in list order
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
	
	/**
	 * Registers the fragment as contributing items to the options menu.
	 */
	public NewQuoteFragment(){
		setHasOptionsMenu(true);
	}
	
	/**
	 * Switches to the checkbox removal list; buildScreen(null) looks views up through getView(),
	 * so this must be called only after the view exists.
	 */
	public void buildMultipleRemoveScreen(){
		regularScreen = false;
		buildScreen(null);
	}
	
	/**
	 * Returns to the editable list; like the removal switch, it needs the view to exist already.
	 */
	public void buildRegularScreen(){
		regularScreen = true;
		buildScreen(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle extras = getArguments();
		// Reads the work order context that the host passed as arguments before anything else
		// queries the database.
		workOrderId = extras.getString("workOrderId");
		workOrderDateScheduled = extras.getString("workOrderDateScheduled");
		workOrderTimeScheduled = extras.getString("workOrderTimeScheduled");
		workOrderTechRn = extras.getString("woTechRn");
		isCOD = extras.getBoolean("isCOD");
		siteName = extras.getString("siteName");
		
		View view = inflater.inflate(R.layout.fragment_new_quote, container, false);
		// The freshly inflated view is passed in because getView() still returns null until
		// onCreateView returns.
		buildScreen(view);

		((Button) view.findViewById(R.id.btnDocumentManager))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Opens the document screen for the whole work order, with a blank equip_id and
				 // the fromQuote flag; request code 1 has no branch of its own in
				 // onActivityResult, where only the home result is acted on for it.
				 Bundle documentBundle = new Bundle();
				 documentBundle.putBoolean("fromQuote",true);
				 documentBundle.putString("wo_id", workOrderId);
				 documentBundle.putString("equip_id", "");
				 documentBundle.putString("siteName", siteName);
							
				 Intent intent = new Intent(getActivity(),Document.class);
				 intent.putExtras(documentBundle);
				 startActivityForResult(intent, 1);
			}
	    });
		
		((Button) view.findViewById(R.id.btnSubmitQuote)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView list = (ListView) getView().findViewById(R.id.list);
				// Counts this parent's untransmitted Approved options; the approval permission
				// check below can block submission only when there is at least one.
				String query = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
		        String[] whereValues = new String[2];
		        whereValues[0] = parentQuoteRN;
		        whereValues[1] = "Approved";
		        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
		        int numberApprovedQuotes = cursor.getCount();
		        cursor.close();
				// If the permission object cannot be read, the JSONException is logged and the
				// flow continues to the empty-list check.
				try {
					 JSONObject canQuotesBeApprovedObject = Quotes.canQuotesBeApproved(getContext());
					 if(numberApprovedQuotes > 0 && ! canQuotesBeApprovedObject.getBoolean("result")){
						 AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					     alert.setIconAttribute(android.R.attr.alertDialogIcon);
					     alert.setTitle(R.string.Error);
					     alert.setMessage(canQuotesBeApprovedObject.getString("message")).setNeutralButton(R.string.OK, null).setCancelable(false).show();
						 return;
					 }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty list means there is no option under the open parent, so submission is
				// refused before any confirmation.
				if (list.getCount() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			        alert.setIconAttribute(android.R.attr.alertDialogIcon);
				    alert.setTitle(R.string.Error);
				    alert.setMessage(R.string.OneOptionBeforeSubmittingError).setNeutralButton(R.string.OK, null).setCancelable(false).show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				    alert.setIconAttribute(android.R.attr.alertDialogIcon);
				    alert.setTitle(R.string.PleaseConfirm);
				    alert.setMessage(R.string.ConfirmQuoteQuestion);
				    alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	// Passing true asks beginSubmissionProcess to warn when several
				        	// summary and signature screens will follow.
				        	beginSubmissionProcess(true);
				        }
				    });
				    alert.setNegativeButton(R.string.NO, null);
				    alert.setCancelable(false).show();
				}
			}
		});
		
		((Button) view.findViewById(R.id.btnAddQuote)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				If we don't already have a record in wo_parent_quote_list, we need to insert it. Every quote
				operation depends on it because wo_quote_list is associated with each wo_parent_quote_list record.
				The RN for the record that will be added to wo_parent_quote_list will be used to set the RN of
				each wo_quote_list record added within this process.
				*/
				String query = "SELECT MIN(RN) FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
		        String[] whereValues = new String[1];
		        whereValues[0] = workOrderId;
		        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
		        // MIN(RN) returns one row even when no parent matches, with a null value, so the
		        // null test decides between reusing the oldest open parent and inserting a new
		        // one.
		        if(cursor.moveToFirst() && cursor.getString(0) != null) {
		        	parentQuoteRN = cursor.getString(0);
		        } else {
		        	ContentValues parentQuoteValues = new ContentValues();
		        	parentQuoteValues.put("[Work Order Id]", workOrderId);
		        	parentQuoteValues.put("status", "Open");
		        	parentQuoteValues.put("SignedOff", "n");
		        	parentQuoteValues.put("Transmitted", "n");
		        	parentQuoteValues.put("ServerId", 0);
		        	parentQuoteValues.put("ServerRN", 0);
		        	parentQuoteValues.put("QuoteDescription", "");
		        	// OpenDate is today's date in yyyy-MM-dd form, using the default locale and
		        	// time zone.
		        	parentQuoteValues.put("OpenDate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance(Locale.getDefault()).getTime()));
		        	parentQuoteValues.put("SiteId", TechAnywhereDroid.getSiteIdForWorkOrder(getContext(), workOrderId));
		        	
		        	// The new row id becomes parentQuoteRN as a string; SQLiteDatabase.insert
		        	// returns -1 on failure, and that value would be stored here as "-1".
		        	parentQuoteRN = TechAnywhereDroid.getDatabase(getContext()).insert("wo_parent_quote_list", null, parentQuoteValues) + "";
		        }
		        cursor.close();
		        
				//Picks equipment and sets up record in wo_quote_list. On click of each equipment in the dialog list, the quote main screen is then launched.
				Quotes.buildQuotePickEquipmentDialog(getActivity(), workOrderId, workOrderDateScheduled, workOrderTimeScheduled, parentQuoteRN, NewQuoteFragment.this, null);
			}
		});
		
		((Button) view.findViewById(R.id.btnRemoveMultipleQuotes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			    alert.setIconAttribute(android.R.attr.alertDialogIcon);
				alert.setTitle(R.string.PleaseConfirm);
				alert.setMessage(R.string.DeleteQuoteOptionQuestion);
				alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					@Override
				    public void onClick(DialogInterface dialog, int which) {
						// Collects the indexes of checked rows; they index quoteScopeRNs from the
						// latest build, which has the same order as the checkbox list.
						ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
						for(int i = 0;i < cbAdapter.checkedValues.length;i++){
							if(cbAdapter.checkedValues[i])
								selectedPositions.add(i);
						}
						// Reset before deleting because deleteQuoteOptions ends with buildScreen,
						// which then shows the regular list.
						regularScreen = true;
						deleteQuoteOptions(selectedPositions);
					}
				});
				alert.setNegativeButton(R.string.NO, null);
				alert.setCancelable(false).show();
			}
		});
		
		// Only meaningful on the removal screen, where cbAdapter has been created.
		final CheckBox cBox = (CheckBox) view.findViewById(R.id.selectAllCheckbox);
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Checking the box sets every row's value to true and relabels the box Deselect
				// All; unchecking sets every value to false and relabels it Select All.
				if(isChecked) {
					deselectAllCheckboxes();
					cBox.setText(R.string.DeselectAll);
				} else {
					selectAllCheckboxes();
					cBox.setText(R.string.SelectAll);
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Loads the untransmitted option RNs for each of the three statuses under the open parent, may
	 * warn that several summary screens will follow, and then hands the three arrays to
	 * finishSubmissionProcess. confirmToast is false when onActivityResult re-enters here, so the
	 * warning appears only at the start of a submission.
	 */
	private void beginSubmissionProcess(final boolean confirmToast) {
		String query = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
        String[] whereValues = new String[2];
        whereValues[0] = parentQuoteRN;
        whereValues[1] = "Accepted";
        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
        // Each array is sized from its row count and filled by cursor position, so index k holds
        // the k-th RN returned.
        final String[] acceptedQuotes = new String[cursor.getCount()];
        if(cursor.moveToFirst()) {
        	while(!cursor.isAfterLast()) {
        		acceptedQuotes[cursor.getPosition()] = cursor.getString(0);
        		cursor.moveToNext();
        	}
        }
        cursor.close();
        query = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
        whereValues = new String[2];
        whereValues[0] = parentQuoteRN;
        whereValues[1] = "Approved";
        cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
        final String[] approvedQuotes = new String[cursor.getCount()];
        if(cursor.moveToFirst()) {
        	while(!cursor.isAfterLast()) {
        		approvedQuotes[cursor.getPosition()] = cursor.getString(0);
        		cursor.moveToNext();
        	}
        }
        cursor.close();
        query = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
        whereValues = new String[2];
        whereValues[0] = parentQuoteRN;
        whereValues[1] = "Declined";
        cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
        final String[] declinedQuotes = new String[cursor.getCount()];
        if(cursor.moveToFirst()) {
        	while(!cursor.isAfterLast()) {
        		declinedQuotes[cursor.getPosition()] = cursor.getString(0);
        		cursor.moveToNext();
        	}
        }
        cursor.close();
        
        String message = "";
        
    	// A message is chosen only when at least two groups are non-empty; for example 2 accepted,
    	// 0 approved and 1 declined selects NeedAcceptedAndDeclinedSignatures. The three-group
    	// case is tested first so the pair cases cannot shadow it.
    	if(confirmToast) {
    		if(acceptedQuotes.length > 0 && approvedQuotes.length > 0 && declinedQuotes.length > 0) {
    			message = this.getString(R.string.NeedAllThreeSignatures);
	        } else if(acceptedQuotes.length > 0 && declinedQuotes.length > 0) {
	        	message = this.getString(R.string.NeedAcceptedAndDeclinedSignatures);
	        } else if(approvedQuotes.length > 0 && declinedQuotes.length > 0) {
	        	message = this.getString(R.string.NeedApprovedAndDeclinedSignatures);
	        } else if(approvedQuotes.length > 0 && acceptedQuotes.length > 0) {
	        	message = this.getString(R.string.NeedApprovedAndAcceptedSignatures);
	        } 
    	}
    	
    	// Cancel leaves everything unsubmitted; OK, or having no message at all, moves on to the
    	// same finishSubmissionProcess call.
    	if(!message.trim().equals("")) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		    alert.setIconAttribute(android.R.attr.alertDialogIcon);
			alert.setTitle(R.string.Info);
			alert.setMessage(message);
			alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int which) {
					finishSubmissionProcess(acceptedQuotes, approvedQuotes, declinedQuotes);
				}
			});
			alert.setNegativeButton(R.string.CANCEL, null);
			alert.setCancelable(false).show();
        } else {
        	finishSubmissionProcess(acceptedQuotes, approvedQuotes, declinedQuotes);
        }
	}
	
	/**
	 * Handles one status group per call in the order Accepted, Approved, Declined, and launches
	 * SummaryQuote for the first non-empty group; onActivityResult then re-enters the chain. The
	 * emailing and submitQuote branch runs only when all three groups are empty.
	 */
	private void finishSubmissionProcess(String[] acceptedQuotes, String[] approvedQuotes, String[] declinedQuotes) {
		Bundle wo_bundle = new Bundle();
        // The shared work order fields are filled only when a summary screen is going to be
        // launched.
        if(acceptedQuotes.length > 0 || approvedQuotes.length > 0 || declinedQuotes.length > 0) {
			wo_bundle.putString("wo_id", workOrderId);
			wo_bundle.putString("wo_date", workOrderDateScheduled);
			wo_bundle.putString("wo_time", workOrderTimeScheduled);
			wo_bundle.putString("woTechRn", workOrderTechRn);
			wo_bundle.putString("equip_id", "");
			wo_bundle.putBoolean("showMemberText", true);
        }
        if(acceptedQuotes.length > 0) {
	        wo_bundle.putStringArray("quoteArray", acceptedQuotes);
	        // On return, request code 2 leads to a rebuild and beginSubmissionProcess(false)
	        // unless the result is RESULT_OK.
	        wo_bundle.putInt("process", Quotes.ACCEPTED);
			Intent new_activity = new Intent(getActivity(), SummaryQuote.class);
			new_activity.putExtras(wo_bundle);
			startActivityForResult(new_activity, 2);
        } else if(approvedQuotes.length > 0){
        	
        	boolean result = true;
        	String message = "";
        	JSONObject canQuotesBeApprovedObject;
        	// The approval permission is checked again here; if the object lacks result or
        	// message, the exception is logged and result stays true, so the approved summary
        	// still opens.
        	canQuotesBeApprovedObject = Quotes.canQuotesBeApproved(getContext());
			try {
				result = canQuotesBeApprovedObject.getBoolean("result");
				message = canQuotesBeApprovedObject.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			if(result){
	        	wo_bundle.putStringArray("quoteArray", approvedQuotes);
	            wo_bundle.putInt("process", Quotes.APPROVED);
	    		Intent new_activity = new Intent(getActivity(), SummaryQuote.class);
	    		new_activity.putExtras(wo_bundle);
	    		startActivityForResult(new_activity, 2);
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setIconAttribute(android.R.attr.alertDialogIcon);
				alert.setTitle(R.string.Error);
				alert.setMessage(message).setNeutralButton(R.string.OK, null).setCancelable(false).show();
			}
        } else if(declinedQuotes.length > 0){
        	wo_bundle.putStringArray("quoteArray", declinedQuotes);
            wo_bundle.putInt("process", Quotes.DECLINED);
    		Intent new_activity = new Intent(this.getActivity(), SummaryQuote.class);
    		new_activity.putExtras(wo_bundle);
    		// Request code 3 lets onActivityResult go straight to submitQuote when the declined
    		// summary returns with anything but RESULT_OK.
    		startActivityForResult(new_activity, 3);
        } else {
        	// A missing or unreadable config key leaves its flag false.
        	boolean allowQuoteEmails = false;
        	try {
        		allowQuoteEmails = TechAnywhereDroid.configs.getBoolean("configAllowQuoteEmails");
			} catch (Exception e) {
				e.printStackTrace();
			}
        	boolean configQuoteEmailToServiceManager = false;
        	try {
        		configQuoteEmailToServiceManager = TechAnywhereDroid.configs.getBoolean("configQuoteEmailToServiceManager");
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// Sending to the service manager takes priority and passes a non-blank originalEmail,
        	// so emailQuote never stores that recipient on the work order. Otherwise the recap
        	// prompt appears only when quote emails are allowed, and if they are not, the quote is
        	// submitted with no email.
        	if(configQuoteEmailToServiceManager)
        		emailQuote("SvcMgr","notblank");
        	else
        		if(allowQuoteEmails)
        			buildEmailQuoteRecapAlert();
        		else
        			submitQuote("");
        }
	}
	
	/**
	 * Prompts for a recap address, prefilled with the work order's receipt email. A blank entry
	 * shows a toast and opens the prompt again, so the user must either give an address or press
	 * Skip; Skip submits without adding an email row.
	 */
	private void buildEmailQuoteRecapAlert() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.email_quote_recap,null);
		final EditText editField = (EditText) layout.findViewById(R.id.editField);
		final String originalEmail = TechAnywhereDroid.getReceiptEmailToForWorkOrder(getContext(), workOrderId);
		editField.setText(originalEmail);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	    alert.setIconAttribute(android.R.attr.alertDialogIcon);
		alert.setTitle(R.string.EmailQuoteRecap);
		alert.setView(layout);
		alert.setPositiveButton(R.string.EMAIL, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String email = editField.getText().toString();
		    	if(!email.trim().equals(""))
		    		emailQuote(email, originalEmail);
		    	else{
		    		Toast.makeText(getContext(), R.string.EnterEmailOrCanSkipMessage, Toast.LENGTH_LONG).show();
		    		buildEmailQuoteRecapAlert();
		    	}
		    			
		    }
		});
		alert.setNegativeButton(R.string.SKIP, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitQuote("");
			}
		});	
		alert.setCancelable(false).show();
	}
	
	private void emailQuote(String email, String originalEmail) {
		try {
			TechAnywhereDroid.getDatabase(getContext()).beginTransaction();
			String[] replaceValues = {parentQuoteRN, email, "n"};
			// Queues the address for the open parent with Transmitted 'n' inside its own
			// transaction; if the insert fails, the error is only logged and submission still
			// continues below.
			TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_quote_email_list (ParentRN, Email, Transmitted) VALUES (?, ?, ?)", replaceValues);
			TechAnywhereDroid.getDatabase(getContext()).setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			TechAnywhereDroid.getDatabase(getContext()).endTransaction();
		}
		//if there isn't a value set in WorkOrder_list.ReceiptEmailTo, save it.
		if(originalEmail.trim().equals(""))
			submitQuote(email);
		else
			submitQuote("");
	}
	
	/**
	 * Marks the open parent as signed off before anything else, so the rebuild at the end no
	 * longer selects it as the open parent. The upload and sync then run on a new thread, and the
	 * dialog changes are posted back to the UI thread.
	 */
	private void submitQuote(final String emailAddress) {
		TechAnywhereDroid.getDatabase(getContext()).execSQL("UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE RN = ?", new String[]{parentQuoteRN});
		/**
		 * Creates a thread to upload documents and send the My Messages records to the server. All of this
		 * has to happen off the UI thread to avoid having the activity freeze, so we do it within
		 * a single thread.
		**/
		Thread thread = new Thread() {
			@Override
			public void run() {
				//Uploads documents
				uploadCollateralFiles();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shown after uploadCollateralFiles has cancelled its own dialog; this is
						// the instance that the final UI step below cancels and clears.
						dialog = ProgressDialog.show(getActivity(), getString(R.string.PleaseWait), getString(R.string.BuildingmessageDotDotDot));
					}
				});
				//My messages are sent
				new MessageBuilder();
				Sync.quickSync(getActivity(), new int[] {1}, 0, null, null);
				//The quote is removed from the list
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rebuilding after sign-off picks up the next unsigned parent for the work
						// order if there is one, or else an empty parentQuoteRN and an empty list.
						buildScreen(null);
						dialog.cancel();
						dialog = null;
						
						// A non-empty address reaches here only when the work order had no receipt
						// email, so it is saved on the work order after the sync.
						if(!emailAddress.trim().equals(""))
							Information.updateWorkOrderEmailTo(getActivity(), workOrderId, emailAddress);
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * Shows the shared progress dialog with the given message or, if one is already set, only
	 * replaces its text.
	 */
	public void updateProgressDialog(final String message){
		if(dialog == null)
			dialog = ProgressDialog.show(getActivity(),"",message,true);
		else
			dialog.setMessage(message);
	}

	public void uploadCollateralFiles() {
		/*
		 * This method uploads all of the collateral files, if there are any, that are associated with this work order's quotes.
		 */
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reuses the current dialog if one is set, so an upload started by a retry does
				// not stack a second dialog.
				if(dialog == null)
					dialog = ProgressDialog.show(getActivity(),getString(R.string.PleaseWait),getString(R.string.SubmittingdocumentsDotDotDot));
				else
					dialog.setMessage(getString(R.string.SubmittingdocumentsDotDotDot));
			}
		});
		ArrayList<String> filesToUpload = new ArrayList<String>();
		//The next select statement joins collateral_uploads with wo_quote_collateral_list so that only rows involved in the work order id are queried.
		Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT c.File FROM collateral_uploads AS c, wo_quote_collateral_list AS q WHERE c.File LIKE '%' || q.File || '%' AND q.[Work Order Id] = ?",new String[]{workOrderId});
		// Collects every matching upload path: a collateral_uploads row is selected when its File
		// contains the File value of any quote collateral row for this work order.
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()){
				filesToUpload.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbxchangeRequests dbxchangeObject = new dbxchangeRequests(getContext());
		
		try {
			// Either failure posts a retry prompt, and this method still returns normally, so the
			// calling thread in submitQuote goes on to build messages and sync.
			dbxchangeObject.processCollateralFolder(getActivity(),filesToUpload);
		} catch (JSONException e) {
			e.printStackTrace();
			handleCollateralUploadError();
		} catch (IOException e) {
			e.printStackTrace();
			handleCollateralUploadError();
		}
		// Cancels the upload dialog but leaves the field set; submitQuote assigns a new dialog
		// immediately afterwards.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/*
		    	 * The progress dialog gets closed.
		    	 */
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Yes restarts the whole submission through submitQuote, which signs off the parent again and
	 * uploads again on a new thread; No only closes the prompt.
	 */
	private void handleCollateralUploadError(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			    alert.setIconAttribute(android.R.attr.alertDialogIcon);
				alert.setTitle(R.string.Error);
				alert.setMessage(R.string.ErrorSendingFileWithRetryQuestion);
				alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					@Override
				    public void onClick(DialogInterface dialog, int which) {
						submitQuote("");
				    }
				});
				alert.setNegativeButton(R.string.NO, null);
				alert.setCancelable(false).show();
			}
		});
	}
	
	/**
	 * Sets every row's checked value to true and redraws, so all rows appear checked.
	 */
	private void deselectAllCheckboxes(){
		for(int i = 0;i < cbAdapter.checkedValues.length;i++){
			cbAdapter.checkedValues[i] = true;
		}
		cbAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sets every row's checked value to false and redraws, clearing every check.
	 */
	private void selectAllCheckboxes(){
		for(int i = 0;i < cbAdapter.checkedValues.length;i++){
			cbAdapter.checkedValues[i] = false;
		}
		cbAdapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("deprecation")
	private void buildScreen(View view) {
		String query = "SELECT MIN(RN) FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
		String[] whereValues = new String[1];
		whereValues[0] = workOrderId;
		Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
		// MIN returns a null value rather than zero rows when nothing matches, hence the null test
		// before the empty-string fallback.
		if(cursor.moveToFirst() && cursor.getString(0) != null)
			parentQuoteRN = cursor.getString(0);
		else
			parentQuoteRN = "";
		cursor.close();
		
		final List<String[]> dataList = new LinkedList<String[]>();
		// Column order matters to the loop below: 0 QuoteScopeRN, 1 EquipmentId, 2 QuoteStatus, 3
		// Total, 4 Scope, 5 QuoteId, 6 Transmitted; only the first five positions become displayed
		// cells.
		query = "SELECT QuoteScopeRN AS Option, EquipmentId AS [Equip Id], QuoteStatus AS [Quote Status], Total AS [Quote Total], Scope, QuoteId, Transmitted FROM wo_quote_list WHERE ParentRN = ?";
		whereValues = new String[1];
		whereValues[0] = parentQuoteRN;
		cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
		String[] headerArray = {this.getString(R.string.Option),this.getString(R.string.EquipId),this.getString(R.string.QuoteStatus),this.getString(R.string.QuoteTotal),this.getString(R.string.Scope)};
		int[] columnWidthsArray = new int[5];
		quoteScopeRNs = new int[cursor.getCount()];
		final boolean[] transmittedCheckboxValues = new boolean[quoteScopeRNs.length];
		if(cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				String[] data = new String[cursor.getColumnCount()-2];
				for(int i = 0;i < cursor.getColumnCount()-2;i++) { //- 2: Don't display Transmitted and QuoteScopeRN
					// The Option cell shows the QuoteId from column 5, while the QuoteScopeRN from
					// column 0 is stored in quoteScopeRNs at the same position.
					if(i == 0) {
						quoteScopeRNs[cursor.getPosition()] = cursor.getInt(0);
						data[i] = cursor.getString(5);
					} else if(i == 3) {
						// A blank stored total is computed from the quote's lines with
						// Calculations.quoteSummary and rounded half-up to cents; for example
						// 12.345 becomes "$12.35".
						if(cursor.getString(3).equals(""))
							data[i] = "$" + Calculations.quoteSummary(TechAnywhereDroid.getDatabase(getContext()), workOrderId, cursor.getString(0))[0].setScale(2, RoundingMode.HALF_UP).toString();
						else
							data[i] = "$" + cursor.getString(3);
					} else {
						data[i] = cursor.getString(i);
					}
				}
				dataList.add(data);
				// Rows whose Transmitted is y (in any case, trimmed) are recorded as true in
				// transmittedCheckboxValues, which is passed to the list adapter.
				transmittedCheckboxValues[cursor.getPosition()] = cursor.getString(6).toLowerCase(Locale.getDefault()).trim().equals("y");
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		ListView listView;
		LinearLayout regularTopBar;
		LinearLayout removeTopBar;
		// Picks the source of the list and the two top bars: the inflated view during creation, or
		// getView() afterwards.
		if(view == null) {
			listView = (ListView) getView().findViewById(R.id.list);
			regularTopBar = (LinearLayout) getView().findViewById(R.id.regularTopBar);
			removeTopBar = (LinearLayout) getView().findViewById(R.id.removeTopBar);
		} else {
			listView = (ListView) view.findViewById(R.id.list);
			regularTopBar = (LinearLayout) view.findViewById(R.id.regularTopBar);
			removeTopBar = (LinearLayout) view.findViewById(R.id.removeTopBar);
		}
		
		// The divider is a solid gradient of one colour, the top bar colour, drawn one pixel high.
		int color = TechAnywhereDroid.getTopBarColor(getActivity());
		int colors[] = {color, color, color};
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		listView.setDivider(gd);
		listView.setDividerHeight(1);
			
		listView.setTextFilterEnabled(true);
		listView.setScrollingCacheEnabled(false);
		
		if(regularScreen) {
			ArrayList<String> statusOptionsList = new ArrayList<String>();
			String[] menuCaptionsArray;
			// The menu captions and the status labels are parallel lists of equal length; COD adds
			// an Approved entry, and its labels use the AcceptedFuture and ApprovedImmediate
			// strings.
			if(isCOD) {
				menuCaptionsArray = new String[] {this.getString(R.string.Open), this.getString(R.string.Accepted), this.getString(R.string.Approved), this.getString(R.string.Declined)};
				statusOptionsList.add(this.getString(R.string.Open));
				statusOptionsList.add(this.getString(R.string.AcceptedFuture));
				statusOptionsList.add(this.getString(R.string.ApprovedImmediate));
				statusOptionsList.add(this.getString(R.string.Declined));
			} else {
				menuCaptionsArray = new String[] {this.getString(R.string.Open), this.getString(R.string.Accepted), this.getString(R.string.Declined)};
				statusOptionsList.add(this.getString(R.string.Open));
				statusOptionsList.add(this.getString(R.string.Accepted));
				statusOptionsList.add(this.getString(R.string.Declined));
			}
			regularTopBar.setVisibility(View.VISIBLE);
			removeTopBar.setVisibility(View.GONE);
			
			listView.setAdapter(new ListTableAdapter(getActivity(), headerArray, dataList, columnWidthsArray, menuCaptionsArray, statusOptionsList, 2, 1, quoteScopeRNs, transmittedCheckboxValues));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
			    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			    	// Re-reads Transmitted when a row is clicked; a transmitted option opens
			    	// read-only, and if the row is missing the option stays editable.
			    	String query = "SELECT Transmitted FROM wo_quote_list WHERE QuoteScopeRN = ?";
			        String[] whereValues = new String[1];
			        whereValues[0] = quoteScopeRNs[position] + "";
			        Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
			        boolean editable = true;
			        if(cursor.moveToFirst())
			        	editable = !cursor.getString(0).toLowerCase(Locale.getDefault()).trim().equals("y");
			        cursor.close();
			    	
			    	String[] values = dataList.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("wo_id", workOrderId);
					bundle.putString("wo_date", workOrderDateScheduled);
					bundle.putString("wo_time", workOrderTimeScheduled);
				    // values[1] is the equipment id cell of the clicked row.
				    bundle.putString("equip_id", values[1]);
				    bundle.putString("parent_quote_rn", parentQuoteRN);
				    bundle.putString("quote", quoteScopeRNs[position] + "");
				    bundle.putBoolean("editable", editable);
				    bundle.putBoolean("originNewQuote", true);
				    // quoteNumber is the 1-based list position; for example the third row opens as
				    // quote 3.
				    bundle.putInt("quoteNumber", Integer.valueOf(position+1));
				    bundle.putBoolean("totalFirst", false);
				    Intent new_activity = new Intent(getActivity(), QuoteMain.class);
				    new_activity.putExtras(bundle);
				    // Request code 0 makes onActivityResult delete the newest option if it comes
				    // back blank, and then rebuild the list.
				    startActivityForResult(new_activity, 0);
			    }
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){				
				// Held so the Copy/Delete chooser can be closed once a choice has been handled.
				private AlertDialog alertDialog;
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView,
						final int position, long id) {
					final LinkedList<String> alertDialogTitles = new LinkedList<String>();
					alertDialogTitles.add( getString(R.string.Copy));
					alertDialogTitles.add( getString(R.string.Delete));
					final ListView optionsList = (ListView) View.inflate(NewQuoteFragment.this.getActivity(), R.layout.listview_with_divider, null);
					optionsList.setAdapter(new ListTextViewAdapter(NewQuoteFragment.this.getActivity(), R.layout.textview_list_option, alertDialogTitles));
					optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> optionsParent, View optionView, final int optionPosition, long optionId) {
							// Choices are matched by their localized caption, so the captions here
							// must match the ones added above.
							if(alertDialogTitles.get(optionPosition).equals( getString(R.string.Delete))) {
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							    alert.setIconAttribute(android.R.attr.alertDialogIcon);
								alert.setTitle(R.string.PleaseConfirm);
								alert.setMessage(R.string.DeleteQuoteOptionQuestion);
								alert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									@Override
								    public void onClick(DialogInterface dialog, int which) {
										ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
										selectedPositions.add(position);
										deleteQuoteOptions(selectedPositions);
								    }
								});
								alert.setNegativeButton(R.string.NO, null);
								alert.setCancelable(false).show();
							} else if(alertDialogTitles.get(optionPosition).equals( getString(R.string.Copy))) {
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								
								// Lists the specified, active equipment ids for the work order,
								// sorted without regard to case, as copy targets; only column 0 of
								// the query is used.
								Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])", new String[]{workOrderId});
								if(cursor.moveToFirst()){
								   while (!cursor.isAfterLast()) {
								       adapter.add(cursor.getString(0));
								       cursor.moveToNext();
								   }
								}
								cursor.close();
								LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    					View copy_layout = inflater.inflate(R.layout.copy_quote, null);		    					
								
		    					final Spinner equipmentSpinner = (Spinner) copy_layout.findViewById(R.id.equipmentSpinner);
								equipmentSpinner.setAdapter(adapter);
								
								AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
								alertbox.setView(copy_layout);
								alertbox.setTitle(R.string.CopyQuote);
								alertbox.setPositiveButton(R.string.COPY, new DialogInterface.OnClickListener() {
						        	@Override
						            public void onClick(DialogInterface dialog, int which) {
						        		// The chosen equipment id replaces column 1 of the copied
						        		// option and of its flat-rate, labor, material and other
						        		// lines; discount lines keep their own values.
						        		String equipment = (String) equipmentSpinner.getSelectedItem();
						        		
						        		//Need to copy everything about a quote to a new quote

						        		try{
						        			// Every insert shares one transaction; any exception
						        			// skips setTransactionSuccessful, so the
						        			// endTransaction in finally rolls back the whole copy
						        			// after the error dialog is shown.
						        			TechAnywhereDroid.getDatabase(getContext()).beginTransaction();
						        			//Copy quote first
						        			
						        			String[] whereValues = new String[1];
						        			whereValues[0] =  quoteScopeRNs[position] + "";
						        			
						        			Calendar calendar  = Calendar.getInstance(Locale.getDefault());
											SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
											// ts is the current time as yyMMddHHmmssS digits
											// parsed into a long, and it is incremented after each
											// copied child row. For example, with two flat-rate
											// rows and one discount row starting at T, they
											// receive T, T+1 and T+2.
											long ts = Long.parseLong(formatter.format(calendar.getTime()));
						        			
						        			// Columns are handled by position, so this copy
						        			// depends on the table's column order: 1 gets the
						        			// chosen equipment, 3 (Total) is left unset, and 10
						        			// gets the next QuoteId under the parent; names
						        			// containing spaces are bracketed.
						        			String query = "SELECT * FROM wo_quote_list WHERE QuoteScopeRN = ?";
											Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
											long quoteRN = -1L;
											if(cursor.moveToFirst()) 
											{
												ContentValues newRow = new ContentValues();
												for(int i = 0; i < cursor.getColumnCount(); i++)
												{			
													//Total is left out
													if(i==3)
														continue;
													
													if(i == 1)
													{
														newRow.put(cursor.getColumnName(i), equipment);
														continue;
													} 
													if(i==10)
													{
														newRow.put(cursor.getColumnName(i), Quotes.getNextQuoteIdForParentQuote(getContext(), parentQuoteRN));
														continue;
													}
													
													String columnName = cursor.getColumnName(i);
													
													if(columnName.contains(" "))
														columnName = "[" + columnName + "]";
													
													newRow.put(columnName, cursor.getString(i));
												}
												// The new row id is written into each copied child
												// row's link column: 12 for flat rate, 0 for
												// discount, 11 for labor, and 9 for material and
												// other. It stays -1 if the source option was not
												// found.
												quoteRN = TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_list", null, newRow);
											}
											
						        			//HashMap<Long, Long> for keeping track of link from old quote id to the new quote id
						        			HashMap<Long,Long> quoteIDMap = new HashMap<Long, Long>();
											cursor.close();
											// Flat-rate lines are copied first because their
											// old-to-new values in quoteIDMap are needed when the
											// labor, material and other lines are copied.
											query = "SELECT * FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
											cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
												
												if(cursor.moveToFirst()){
													while(!cursor.isAfterLast()) {
														ContentValues newRow = new ContentValues();

														for(int i = 0; i < cursor.getColumnCount(); i++) {
															if(i==1)
															{
																newRow.put(cursor.getColumnName(i), equipment);
																continue;
															}	    																	    
															
															if(i==9)
															{
																newRow.put(cursor.getColumnName(i), ts);
																continue;
															}
															
															if(i==12)
															{
																newRow.put(cursor.getColumnName(i), quoteRN);
																continue;
															}
															
															String columnName = cursor.getColumnName(i);
															
															if(columnName.contains(" "))
																columnName = "[" + columnName + "]";
															
															newRow.put(columnName, cursor.getString(i));
														}
														
														// Maps the old column 9 value to the new ts, for
														// example old 5 to T, so a later line whose column
														// 10 holds 5 is rewritten to T.
														quoteIDMap.put(cursor.getLong(9), ts);
														ts++;
														
														TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_flat_rate_list", null, newRow);
														
														cursor.moveToNext();
													}
													
												}
												
												cursor.close();
												// Discount lines: column 0 gets the new option's row
												// id and column 5 a fresh ts; the equipment is not
												// replaced.
												query = "SELECT * FROM wo_quote_discount_list WHERE QuoteScopeRN = ?";
												cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
												
												if(cursor.moveToFirst()){
													while(!cursor.isAfterLast()) {
														ContentValues newRow = new ContentValues();

														for(int i = 0; i < cursor.getColumnCount(); i++) {
															
															if(i==0)
															{
																newRow.put(cursor.getColumnName(i), quoteRN);
																continue;
															}
															
															if(i==5)
															{
																newRow.put(cursor.getColumnName(i), ts);
																continue;
															}
															
															String columnName = cursor.getColumnName(i);
															
															if(columnName.contains(" "))
																columnName = "[" + columnName + "]";
															
															newRow.put(columnName, cursor.getString(i));
														}
														
														ts++;
														
														TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_discount_list", null, newRow);
														
														cursor.moveToNext();
													}
												}
												
												cursor.close();
												// Labor lines: 1 gets the equipment, 6 a fresh ts
												// and 11 the new row id; a non-empty column 10 is
												// remapped through quoteIDMap, and a value absent
												// from the map becomes the string "null".
												query = "SELECT * FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
												cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
												
												if(cursor.moveToFirst()){												
													while(!cursor.isAfterLast()) {
														ContentValues newRow = new ContentValues();

														for(int i = 0; i < cursor.getColumnCount(); i++) {
															if(i==1)
															{
																newRow.put(cursor.getColumnName(i), equipment);
																continue;
															}	    																		    

															if(i==6)
															{
																newRow.put(cursor.getColumnName(i), ts);
																continue;
															}
															if(i==10)
															{
																String columnName = cursor.getColumnName(i);
																String value = cursor.getString(i);
																if(!value.equals("")){
																value = ""+quoteIDMap.get(cursor.getLong(i));
																}
																newRow.put(columnName, value);
																continue;
															
															}
															
															if(i==11)
															{
																newRow.put(cursor.getColumnName(i), quoteRN);
																continue;
															}															    															    														    
															String columnName = cursor.getColumnName(i);
															
															if(columnName.contains(" "))
																columnName = "[" + columnName + "]";
															
															newRow.put(columnName, cursor.getString(i));
														}
														
														
														ts++;
														
														TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_labor_list", null, newRow);
														
														cursor.moveToNext();
													}
												}
												
												cursor.close();
												// Material lines use different positions from labor:
												// 9 gets the new row id, 10 is remapped through
												// quoteIDMap when non-empty, and 11 gets a fresh ts.
												query = "SELECT * FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
												cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
												
												if(cursor.moveToFirst()){												
													while(!cursor.isAfterLast()) {
														ContentValues newRow = new ContentValues();

														for(int i = 0; i < cursor.getColumnCount(); i++) {
															if(i==1)
															{
																newRow.put(cursor.getColumnName(i), equipment);
																continue;
															}	    																		    
															
															if(i==10)
															{
																String columnName = cursor.getColumnName(i);
																String value = cursor.getString(i);
																if(!value.equals(""))
																	value = quoteIDMap.get(cursor.getLong(i)) + "";
																
																newRow.put(columnName, value);
																continue;
															}
															if(i==11)
															{
																newRow.put(cursor.getColumnName(i), ts);
																continue;
															}
															
															if(i==9)
															{
																newRow.put(cursor.getColumnName(i), quoteRN);
																continue;
															}
															
															String columnName = cursor.getColumnName(i);
															
															if(columnName.contains(" "))
																columnName = "[" + columnName + "]";
															
															newRow.put(columnName, cursor.getString(i));
														}
														
														ts++;
														
														TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_material_list", null, newRow);
														
														cursor.moveToNext();
													}
												}
												
												cursor.close();
												// Other lines follow the material layout: 9 gets the
												// new row id, 10 is remapped when non-empty, and 11
												// gets a fresh ts.
												query = "SELECT * FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
												cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);

												if(cursor.moveToFirst()){
													while(!cursor.isAfterLast()) {
														ContentValues newRow = new ContentValues();

														for(int i = 0; i < cursor.getColumnCount(); i++) {															    															    															    	
															if(i==1)
															{
																newRow.put(cursor.getColumnName(i), equipment);
																continue;
															}	    																		    
															
															if(i==9)
															{
																newRow.put(cursor.getColumnName(i), quoteRN);
																continue;
															}
															
															if(i==10)
															{
																String columnName = cursor.getColumnName(i);
																String value = cursor.getString(i);
																if(!value.equals(""))
																	value = quoteIDMap.get(Long.valueOf(cursor.getLong(i))) + "";
																
																newRow.put(columnName, value);
																continue;
															}
															if(i==11)
															{
																newRow.put(cursor.getColumnName(i), ts);
																continue;
															}
															
															String columnName = cursor.getColumnName(i);
															
															if(columnName.contains(" "))
																columnName = "[" + columnName + "]";
															
															newRow.put(columnName, cursor.getString(i));
														}
														
														ts++;
														
														TechAnywhereDroid.getDatabase(getContext()).insertOrThrow("wo_quote_other_list", null, newRow);
														
														cursor.moveToNext();
													}
												}

												cursor.close();
												// Reached only if every insert above succeeded,
												// which makes endTransaction commit the copy.
												TechAnywhereDroid.getDatabase(getContext()).setTransactionSuccessful();
											}
										
										
										catch(Exception e){
											e.printStackTrace();
											AlertDialog.Builder alert = new AlertDialog.Builder(NewQuoteFragment.this.getActivity());
											alert.setIconAttribute(android.R.attr.alertDialogIcon);
											alert.setTitle(R.string.Error);
											alert.setMessage(R.string.ErrorWhileCopyingOption).setNeutralButton(R.string.OK, null).setCancelable(false).show();
								    	} finally	
								    	{
								    		TechAnywhereDroid.getDatabase(getContext()).endTransaction();
								    		// Rebuilds in every case, so the list shows either the
								    		// committed copy or the unchanged data.
								    		buildScreen(null);
								    	}
										}
											       			
						        });
								AlertDialog alert = alertbox.create(); 
						        alert.show();
							}
							// Closes the chooser whatever was picked; the delete confirmation or
							// copy dialog it opened stays on screen.
							alertDialog.cancel();
						}
					});
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewQuoteFragment.this.getActivity());
					alertDialogBuilder.setView(optionsList);
					alertDialogBuilder.setTitle( getString(R.string.QuoteOptions));
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					return true;
				}
				
			});
		} else {
			regularTopBar.setVisibility(View.GONE);
			removeTopBar.setVisibility(View.VISIBLE);
			// A new CBTableAdapter is created on each removal build, so cbAdapter always refers to
			// the adapter of the latest removal build.
			listView.setAdapter(cbAdapter = new CBTableAdapter(getActivity(), headerArray, dataList, columnWidthsArray));
		}
	}
	
	/**
	 * Deletes each selected option together with its flat-rate, discount, labor, material and
	 * other lines, in its own transaction, child rows first. A failure rolls back only that option
	 * and shows an error; the loop continues with the rest and rebuilds the list once at the end.
	 */
	private void deleteQuoteOptions(ArrayList<Integer> selectedItems){
		for(int i = 0;i < selectedItems.size();i++){
			// Positions are resolved through quoteScopeRNs as it stood before this call, because
			// buildScreen runs only after the loop finishes.
			String scopeRn = quoteScopeRNs[selectedItems.get(i)] + "";
			String[] whereValues = {scopeRn};
			TechAnywhereDroid.getDatabase(getContext()).beginTransaction();
			try {
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_discount_list WHERE QuoteScopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_labor_list WHERE QuoteScopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_material_list WHERE QuoteScopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_other_list WHERE QuoteSCopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_list WHERE QuoteScopeRN = ?", whereValues);
				TechAnywhereDroid.getDatabase(getContext()).setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
			    alert.setIconAttribute(android.R.attr.alertDialogIcon);
				alert.setTitle(R.string.Error);
				alert.setMessage(R.string.ErrorDeletingQuoteOption).setNeutralButton(R.string.OK, null).show();
			} finally {
				TechAnywhereDroid.getDatabase(getContext()).endTransaction();
			}
		}
		buildScreen(null);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from opening an option; the newest option under the parent, the one
		// with the highest QuoteScopeRN, is checked for content.
		if(requestCode == 0) {
			String query = "SELECT MAX(QuoteScopeRN) FROM wo_quote_list WHERE ParentRN = ?";
			String[] whereValues = new String[1];
			whereValues[0] = parentQuoteRN;
			Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, whereValues);
			
			whereValues = new String[1];
			whereValues[0] = cursor.moveToFirst() ? cursor.getString(0) : "";
			cursor.close();
			
			String[] queries = {"SELECT COUNT(*) FROM wo_quote_labor_list WHERE QuoteScopeRN = ?", 
								"SELECT COUNT(*) FROM wo_quote_material_list WHERE QuoteScopeRN = ?",
								"SELECT COUNT(*) FROM wo_quote_other_list WHERE QuoteScopeRN = ?",
								"SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?",
								"SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?"};
			
			// Quotes.checkBlankQuote receives the four line-count queries and the Scope query for
			// that option; when it reports the option as blank, the option row is deleted.
			if(Quotes.checkBlankQuote(TechAnywhereDroid.getDatabase(getContext()), queries, whereValues, getActivity())) {
				//If there's nothing then delete the record from wo_quote_list
				TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_list WHERE QuoteScopeRN = ?", whereValues);
			}
		}
		// The home result takes priority: it is passed on to the host activity, which is then
		// finished without a rebuild.
		if(resultCode == TechAnywhereDroid.homeResult) {
			//Leave the callback app
			getActivity().setResult(TechAnywhereDroid.homeResult);
			getActivity().finish();
		} else if(requestCode == 0) {
			buildScreen(null);
		} else if(requestCode == 2 && resultCode != Activity.RESULT_OK) {
			buildScreen(null);
			beginSubmissionProcess(false);
		} else if(requestCode == 3 && resultCode != Activity.RESULT_OK) {
			//Go forward with the submission process, if quotes have been declined
			submitQuote("");
		}
	}										
}
