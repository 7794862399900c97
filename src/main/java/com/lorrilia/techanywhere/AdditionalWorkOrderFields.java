/*
 * Shows and edits five user-defined fields of one work order and queues the edits for upload. Once
 * login is confirmed, a background thread fetches the current values from the server. It then
 * reads local label, default and choice tables to decide which fields are text boxes and which are
 * spinners, and hands the result to an AddEditAdapter on the UI thread. Pressing OK rejects pipes
 * in text, packs the values into a type-8 message through MessageBuilder, and processes that
 * message table on another thread. Each failing step offers a retry dialog; if the activity is
 * already finishing, a notification with retry and cancel actions is posted instead.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.services.RetryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalWorkOrderFields extends BaseActivity {

	/**
	 * Work order id from the "wo_id" extra; it is sent with the fetch and becomes the first value
	 * of the update message.
	 */
	private String workOrderId;
	/**
	 * Blocks repeated OK presses. It is set on the first press and cleared only when the
	 * pipe-error dialog or the build-error dialog's NO is dismissed, so it stays set while a send
	 * runs or is retried.
	 */
	private boolean hasClicked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Extras are not null-checked, so the starting intent must carry "wo_id" and "siteName".
		Bundle extras = getIntent().getExtras();
		workOrderId = extras.getString("wo_id");
		String siteName = extras.getString("siteName");
		this.setTitle("Additional Work Order Information\nWO: " + workOrderId + " (" + siteName + ")");
		TechAnywhereDroid.setupCustomActionBarForActivity(this, workOrderId, new CustomBarParams(false, null));
		// With no stored technician password, the fields are not fetched until Login returns;
		// request code 1 is matched in onActivityResult.
		if(TechAnywhereDroid.TechnicianPassword == null){
			startActivityForResult(new Intent(this, Login.class), 1);
		}else{
			requestWorkOrderFields();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
	         // Login reports success with result code 1; any other result, including backing out,
	         // closes this screen.
	         if(resultCode == 1){
               requestWorkOrderFields();  
	         }else{
	        	 finish();
	         }
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case R.id.aedhome:
				// Hands TechAnywhereDroid.homeResult back to the starting activity before closing.
				setResult(TechAnywhereDroid.homeResult);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Replaces the screen with a wait layout and does all network and database work off the UI
	 * thread, posting every view change back through runOnUiThread. Any exception during the fetch
	 * or table parsing ends in a dialog that either reruns this method or closes the activity.
	 */
	private void requestWorkOrderFields(){
		setContentView(R.layout.please_wait);
		new Thread(){
			public void run(){
				try{
					JSONObject qMap = new JSONObject();
					qMap.put("wrkordr_id", workOrderId);
					String response = dbxchangeRequests.sendRunQueriesRequest("retrieve_work_order_user_defined_fields", qMap,
							TechAnywhereDroid.getDBXchangePath(AdditionalWorkOrderFields.this));
					JSONObject jobj = new JSONObject(response);
					// The inner array must hold at least five strings, one per user field in
					// order. Otherwise getString throws and the retry dialog appears.
					JSONArray innerJSON = jobj.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_work_order_user_defined_fields").getJSONArray(0);
					// holds either a String value or a String[] of choices per field
					final ArrayList rowData = new ArrayList();
					// field type 2 = text field, 3 = spinner
					final int[] fieldTypes = {AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit,AddEditAdapter.edit};
					// Every text field is capped at 30 characters.
					final int[] characterLimits = {30,30,30,30,30};
					final String[] fieldIds = new String[5];
					final String[] defaults = new String[5];
					final String[] fieldNames = new String[5];
					// Builds an IN list of the keys 'wrkordr.usr1' through 'wrkordr.usr5'; the
					// i!=4 check keeps a comma off the last one.
					String query = "SELECT * FROM static_custom_field_list WHERE Field IN (";
					for(int i=0;i<5;i++){
						query += "'wrkordr.usr" + (i+1) + "'";
						if(i!=4){
							query += ",";
						}
						rowData.add(innerJSON.getString(i));
						defaults[i] = innerJSON.getString(i);
						// These are placeholder labels. fieldIds are 0-based
						// (clientWorkOrderUserDefined0..4) while the keys are 1-based, and the ids
						// double as the view tags looked up later.
						fieldNames[i] = "User Field " + (i+1);
						fieldIds[i] = "clientWorkOrderUserDefined" + i;
					}
					query += ")";
					Cursor cursor = TechAnywhereDroid.getDatabase(AdditionalWorkOrderFields.this).rawQuery(query, null);
					if(cursor.moveToFirst()){
						while(!cursor.isAfterLast()){
							// Column 0 holds a key such as "wrkordr.usr3"; split leaves "3" in
							// parts[1], giving index 2. Column 1 becomes the label, and column 2
							// fills the row value only when the server sent an empty string.
							String fieldAssignment = cursor.getString(0);
							String[] parts = fieldAssignment.split("wrkordr.usr");
							int index = Integer.parseInt(parts[1]) - 1 ;
							fieldNames[index] = cursor.getString(1);
							if(rowData.get(index).equals("")){
								rowData.set(index, cursor.getString(2));
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
					query = "SELECT * FROM static_custom_field_value_list WHERE Field IN (";
					for(int i=0;i<5;i++){
						query += "'wrkordr.usr" + (i+1) + "'";
						if(i!=4){
							query += ",";
						}
					}
					query += ")";
					// Both maps are keyed by 0-based field index and kept in step, so position x
					// in the code list and in the label list describe the same choice.
					final HashMap<Integer,ArrayList<String>> customValueMap = new HashMap<Integer,ArrayList<String>>();
					final HashMap<Integer,ArrayList<String>> labelMap = new HashMap<Integer,ArrayList<String>>();
					cursor = TechAnywhereDroid.getDatabase(AdditionalWorkOrderFields.this).rawQuery(query, null);
					if(cursor.moveToFirst()){
						while(!cursor.isAfterLast()){
							String fieldAssignment = cursor.getString(0);
							String[] parts = fieldAssignment.split("wrkordr.usr");
							int index = Integer.parseInt(parts[1]) - 1 ;
							String code = cursor.getString(1);
							String name = cursor.getString(2);
							// The first choice seen for a field creates its lists and switches
							// that field to a spinner. Fields with no rows in this table stay text
							// fields.
							if(customValueMap.containsKey(index)){
								customValueMap.get(index).add(code);
								labelMap.get(index).add(name);
							}else{
								ArrayList<String> codes = new ArrayList<String>();
								codes.add(code);
								ArrayList<String> labels = new ArrayList<String>();
								labels.add(name);
								customValueMap.put(index, codes);
								labelMap.put(index, labels);
								fieldTypes[index] = AddEditAdapter.spinner;
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
					// Each spinner field's String value in rowData is replaced by its array of
					// display choices. Removing and re-adding at the same index keeps its
					// position; index is an int, so remove works by position, not by value.
					Iterator<Integer> it = customValueMap.keySet().iterator();
					while(it.hasNext()){
						int index = it.next();
						String value = (String) rowData.get(index);
						rowData.remove(index);
						int size = customValueMap.get(index).size();
						String[] displayValues = new String[size];
						boolean matched = false;
						// A display string is "code - label", or just the code when the label is
						// empty. The choice whose code equals the stored value becomes the
						// default.
						for(int x=0;x<size;x++){
							String label = labelMap.get(index).get(x);
							if(label.equals("")){
								displayValues[x] = customValueMap.get(index).get(x);
							}else{
								displayValues[x] = customValueMap.get(index).get(x) + " - " + labelMap.get(index).get(x);
							}
							if(value.equals(customValueMap.get(index).get(x))){
								defaults[index] = displayValues[x];
								matched = true;
							}
						}
						// With no match, a blank first choice is added to both the display array
						// and the code list, so spinner positions still map to codes in
						// buildMessage. Example: codes A and B with labels Alpha and empty, and
						// stored value C, give choices "", "A - Alpha", "B" and codes "", A, B.
						if(!matched){
							String[] referenceValues = new String[displayValues.length+1];
							referenceValues[0] = "";
							for(int y=0;y<displayValues.length;y++){
								referenceValues[y+1] = displayValues[y];
							}
							customValueMap.get(index).add(0,"");
							displayValues = referenceValues;
						}
						rowData.add(index,displayValues);
					}
					AdditionalWorkOrderFields.this.runOnUiThread(new Runnable(){
						public void run(){
							final AddEditAdapter adapter = new AddEditAdapter(fieldNames,fieldIds,fieldTypes,rowData,defaults,AddEditAdapter.editMode,characterLimits);
							final View mainView = adapter.buildView(AdditionalWorkOrderFields.this);
							setContentView(mainView);
							// Pipes are filtered as each text field is typed in, and OK checks for
							// them again before building the message.
							final ArrayList<String> blockedChars = new ArrayList<String>();
							blockedChars.add("|");
							for(int i=0;i<fieldTypes.length;i++){
								if(fieldTypes[i] == AddEditAdapter.edit) {
									EditText et = mainView.findViewWithTag(fieldIds[i]);
									et.addTextChangedListener(TechAnywhereDroid.getBlockingTextWatcher(et, blockedChars));
								}
							}
							// Only the adapter's left button is used, acting as OK.
							mainView.findViewWithTag("btnRight").setVisibility(View.GONE);
							final Button btn_ok = mainView.findViewWithTag("btnLeft");
							btn_ok.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									if(!hasClicked) {	
										hasClicked = true;															
										ArrayList<String> errors = new ArrayList<String>(); 
										ArrayList<Integer> errorIndexes = new ArrayList<Integer>();
										// Every text field containing a pipe gets its own inline
										// error, but the dialog shows a single message.
										for(int i=0; i < fieldIds.length; i++) {
											if(fieldTypes[i] == AddEditAdapter.edit) {									
												EditText et = mainView.findViewWithTag(fieldIds[i]);
												if(et.getText().toString().contains("|")) {
													if(errors.isEmpty()) {
														errors.add("Pipes (|) are not allowed. Please remove.");
													} 
													errorIndexes.add(i);
												}
											}
										}
										if(errors.isEmpty()) {
											// With no pipes the update is built and queued.
											// hasClicked stays set, so further presses are ignored
											// unless a build error's NO clears it.
											buildMessage(mainView, fieldIds, fieldTypes, customValueMap);
										} else {
											String errorMessage = TechAnywhereDroid.prepareErrorMessage(errors);
											for(int i=0; i < errorIndexes.size(); i++) {														
												EditText et = mainView.findViewWithTag(fieldIds[errorIndexes.get(i)]);	
												et.setError("Pipes not allowed.");															
											}
											new AlertDialog.Builder(AdditionalWorkOrderFields.this)
											.setIconAttribute(android.R.attr.alertDialogIcon)
											.setTitle("Error")
											.setMessage(errorMessage)
											.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				                            	public void onClick(DialogInterface dialog, int whichButton){						                            		
													// Dismissing the error re-enables OK.
													hasClicked = false;
				                            	}
											})
											.setCancelable(false)
											.show();
										}										
									}								
								}
							});
							// The config value lists 1-based field numbers to lock. "2,5" disables
							// fieldIds[1] and fieldIds[4], "*" disables all five, a single number
							// disables one, and an empty string disables none. A missing key only
							// logs and leaves every field editable, and a bad or out-of-range
							// number inside a list is skipped on its own.
							final String noneditable;
							JSONObject configFile = TechAnywhereDroid.configs;
							try {							
								noneditable = configFile.getString("configNoneditableUserDefinedWOFields");							
							} catch (Exception e) {
								e.printStackTrace();
								// This return only ends the UI runnable; the form is already shown
								// and its OK button wired.
								return;
							}
							
							if(noneditable.contains(",")){
								String[] fields = noneditable.split(",");
								for(int i=0; i <fields.length; i++) {
									try {
										int tag = Integer.parseInt(fields[i]) - 1;
										View findViewWithTag = mainView.findViewWithTag(fieldIds[tag]);
										findViewWithTag.setEnabled(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}else if(noneditable.equals("*")){
								for(int i = 0; i < fieldIds.length; i++) {									
									View findViewWithTag = mainView.findViewWithTag(fieldIds[i]);
									findViewWithTag.setEnabled(false);
								}
							}else if(!noneditable.equals("")){
								try {
									int tag = Integer.parseInt(noneditable) - 1;
									View findViewWithTag = mainView.findViewWithTag(fieldIds[tag]);
									findViewWithTag.setEnabled(false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}				
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					AdditionalWorkOrderFields.this.runOnUiThread(new Runnable(){
						public void run(){
							new AlertDialog.Builder(AdditionalWorkOrderFields.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("An error occurred while attempting to retrieve data. Would you like to retry?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener(){
                            	public void onClick(DialogInterface dialog, int whichButton){
                            		// YES reruns the whole fetch, starting again from the wait
                            		// screen.
                            		requestWorkOrderFields();
                            	}
							})
							.setNegativeButton("NO", new DialogInterface.OnClickListener(){
                            	public void onClick(DialogInterface dialog, int whichButton){
                            		AdditionalWorkOrderFields.this.finish();
                            	}
							})
							.setCancelable(false)
							.show();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Builds one row with headings wrkordr_id and wrkordr_usr1..wrkordr_usr5 plus matching values.
	 * A spinner contributes the code at its selected position (the blank code if the added empty
	 * choice is picked), and a text field contributes its text. The row is wrapped with heading
	 * and value keys and passed to MessageBuilder as memory data for message type 8. Memory data
	 * still present after build is treated as failure and offers a retry; otherwise the message is
	 * sent.
	 */
	private void buildMessage(View mainView, String[] fieldIds, int[] fieldTypes, HashMap<Integer,ArrayList<String>> valueMap){
		try{
			JSONArray headings = new JSONArray();
			headings.put("wrkordr_id");
			JSONArray values = new JSONArray();
			values.put(workOrderId);
			for(int i=0;i<fieldTypes.length;i++){
				if(fieldTypes[i] == AddEditAdapter.spinner) {
					Spinner spinner = mainView.findViewWithTag(fieldIds[i]);
					values.put(valueMap.get(i).get(spinner.getSelectedItemPosition()));
				} else {
					EditText et = mainView.findViewWithTag(fieldIds[i]);
					values.put(et.getText().toString());
				}
				headings.put("wrkordr_usr" + (i+1));
			}
			JSONArray finalValues = new JSONArray();
			finalValues.put(values);
			JSONObject outer = new JSONObject();
			outer.put("heading_key", "update_wo_usr_headings");
			outer.put("value_key", "update_wo_usr_list");
			outer.put("headings", headings);
			outer.put("values", finalValues);
			JSONArray memData = new JSONArray();
			memData.put(outer);
			MessageBuilder build2 = new MessageBuilder();
			build2.setMemoryData(memData);
			build2.build(8, this);
			if(build2.getMemoryData()!=null){
				buildMessageError(mainView, fieldIds, fieldTypes, valueMap);
			}else{
				sendMessage();
			}
		}catch(Exception e){
			e.printStackTrace();
			buildMessageError(mainView, fieldIds, fieldTypes, valueMap);
		}
	}
	
	/**
	 * YES rebuilds from the same view, which is still displayed; NO only re-enables OK so the user
	 * can edit and try again.
	 */
	private void buildMessageError(final View mainView, final String[] fieldIds, final int[] fieldTypes, final HashMap<Integer,ArrayList<String>> valueMap){
		new AlertDialog.Builder(this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle("Error")
		.setMessage("An error occurred while attempting to build update message for SAMPro. Would you like to retry?")
		.setPositiveButton("YES", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
            	buildMessage(mainView, fieldIds, fieldTypes, valueMap);
            }
		})
		.setNegativeButton("NO", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
            	hasClicked = false;
            }
		})
		.setCancelable(false)
		.show();
	}

	
	/**
	 * Shows the wait screen and, on a new thread, asks dbxchangeRequests to process the type-8
	 * table, the same type buildMessage stored. A false return is turned into an exception so both
	 * failure paths reach buildSendError. On success it toasts, returns result 1 to the caller and
	 * closes.
	 */
	private void sendMessage(){
		setContentView(R.layout.please_wait);
		((TextView)findViewById(R.id.pleaseWaitText)).setText("Sending data. Please wait...");
		new Thread(){
			public void run(){
				try{
					MessageBuilder build = new MessageBuilder();
					dbxchangeRequests requests = new dbxchangeRequests(AdditionalWorkOrderFields.this);
					if (!requests.processMessagesTables(new int[]{8})) throw new Exception("Additional work order data not sent.");
					AdditionalWorkOrderFields.this.runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(AdditionalWorkOrderFields.this, "Save successful.", Toast.LENGTH_SHORT).show();
							setResult(1);
							finish();
						}
					});
				}catch(Exception e){
					e.printStackTrace();
					buildSendError();
				}
			}
		}.start();
	}
	
	private void buildSendError(){
		// This runs on the worker thread, so the dialog is posted with runOnUiThread. Once the
		// activity is finishing there is no screen to show a dialog on, so a notification is
		// posted instead.
		if(!isFinishing()){
			runOnUiThread(new Runnable(){
				public void run(){
					new AlertDialog.Builder(AdditionalWorkOrderFields.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("An error occurred while attempting to send update message for SAMPro. Would you like to retry? If not, the message will be sent during your next sync.")
					.setPositiveButton("YES", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton){
		                	sendMessage();
		                }
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton){
		                	// NO closes without sending here; the dialog text tells the user the
		                	// message goes out at the next sync.
		                	AdditionalWorkOrderFields.this.finish();
		                }
					})
					.setCancelable(false)
					.show();
				}
			});
		}else{
			buildFailedNotification(this, TechAnywhereDroid.getNextNotificationId());
		}
	}
	
	/**
	 * Posts an error notification whose CANCEL and RETRY buttons start RetryService with actions
	 * CANCEL_NOTIFICATION and SEND_MEMORY_MESSAGES, both carrying the notification id as
	 * "db_notification_id". The two PendingIntents share request code 0 but differ in action, so
	 * they stay separate. FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier one. The
	 * method is static, so it needs only a Context.
	 */
	public static void buildFailedNotification(Context context, int nextNotificationId){
		Intent cancel = new Intent(context,RetryService.class);
		cancel.setAction("CANCEL_NOTIFICATION");
		cancel.putExtra("db_notification_id", nextNotificationId);
		PendingIntent cancelPendingIntent = PendingIntent.getService(context, 0, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent retry = new Intent(context,RetryService.class);
		retry.setAction("SEND_MEMORY_MESSAGES");
		retry.putExtra("db_notification_id", nextNotificationId);
		PendingIntent retryPendingintent=PendingIntent.getService(context, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context,"techanywhere_default_channel")
			.setSmallIcon(R.drawable.tech_notification)
			.setColor(context.getResources().getColor(R.color.LORRILIA_BLUE))
			.setContentTitle("Error saving additional work order data.")
			.addAction(-1, "CANCEL", cancelPendingIntent)
			.addAction(-1, "RETRY", retryPendingintent)
			.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nextNotificationId, notification);
	}
	
}
