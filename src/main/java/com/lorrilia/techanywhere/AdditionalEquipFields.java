package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AdditionalEquipFields:  Allows user to enter/edit the equipment user defined fields in a list format
 */

public class AdditionalEquipFields extends BaseActivity {

	private String[] fieldIds; //xml view tag to access the user defined fields
	private int[] fieldTypes; //2 = edittext box, 3 = spinner
	private HashMap<Integer,ArrayList<String>> customValueMap;
	private ArrayList<Integer> errorIndexs;
	private View mainView;
	private String equipmentRN = "-1"; //RN of the equipment on the work order. Default -1 (new equipment)
	private String workOrderId; //Used with the equipment id to look up the RN
	private String equipmentId;
	private String equipmentIdNew;
	private String siteId;
	private String url;
	private JSONArray serverResult;
	private boolean hasClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = TechAnywhereDroid.getDBXchangePath(AdditionalEquipFields.this);

		Bundle extras = getIntent().getExtras();
		equipmentId = extras.getString("equip_id");
		workOrderId = extras.getString("workorder_id");
		equipmentIdNew = extras.getString("equip_id_new");
		siteId = extras.getString("site_id");

		// An equip_id of "-1" marks new equipment. The same value also skips the RN lookup in
		// buildFieldRequest.
		if (equipmentId.equals("-1")){
			setTitle("Additional Fields For New Equipment");
		} else {
			setTitle("Additional Fields For Equipment " + equipmentId);
		}

		buildFieldRequest();

	}

	private void buildFieldRequest(){

		// Lookup and network work run on a background thread. All dialogs and view changes are
		// posted back with runOnUiThread.
		final ProgressDialog dialog = ProgressDialog.show(AdditionalEquipFields.this, "Please Wait", "Retrieving equipment fields...");
		Thread sendMessageThread = new Thread() {
			@Override
			public void run() {
				try
				{
					// New equipment has no stored values to fetch, so the screen is built straight
					// away.
					if (equipmentId.equals("-1")){
						runOnUiThread(new Runnable() {
							public void run() {
								buildScreen();
							}
						});
					}else{
						//Select equipment query to get the RN in order to query for the fields (unless this is a new piece of equipment)
						Cursor myCursor = TechAnywhereDroid.getDatabase(AdditionalEquipFields.this).rawQuery("SELECT RN FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?", new String[] {equipmentId, workOrderId});
						// With no matching row, equipmentRN stays "-1". Its length is 2, so the
						// RN-based request below is sent with "-1".
						if (myCursor.moveToFirst()){
							equipmentRN = myCursor.getString(0);
						}
						myCursor.close();
						String result = "";
						String responseKey = "";
						if (equipmentRN.length() > 10){
							responseKey = "retrieve_equipment_user_defined_fields_by_id";
							JSONObject request = new JSONObject();
							try {
								request.put("equipmentId", equipmentId);
								request.put("siteId", siteId);
							} catch (JSONException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							}
							JSONObject[] requests = {request};
							try {
								result = dbxchangeRequests.sendMultipleRunQueriesRequest(new String[] {"retrieve_equipment_user_defined_fields_by_id"}, requests, false, url);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							} catch (Exception e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							}
						} else {
							responseKey = "retrieve_equipment_user_defined_fields";
							JSONObject request = new JSONObject();
							try {
								request.put("equipment_rn", equipmentRN);
							} catch (JSONException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							}
							JSONObject[] requests = {request};
							try {
								result = dbxchangeRequests.sendMultipleRunQueriesRequest(new String[] {"retrieve_equipment_user_defined_fields"}, requests, false, url);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							} catch (Exception e) {
								e.printStackTrace();
								buildSendErrorAlert();
								return;
							}
						}
						try {
							//Pull out the values
							JSONArray queryResultsArray = serverResult = new JSONObject(result).getJSONObject("with").getJSONObject("run_queries").getJSONArray(responseKey);
							// An empty result means there are no local values for this equipment.
							// A type 1 message is built that includes this RN and processed
							// immediately. Existing equipment then requests its values again; new
							// equipment (an RN over 10 characters) starts blank, so its screen is
							// built.
							if (queryResultsArray.length() == 0){
								//Empty result, trigger a pull of the equipment fields
								MessageBuilder messageHandler = new MessageBuilder();
								messageHandler.setExtraEquipment(equipmentRN);//Add this equipment RN to the pull 
								messageHandler.build(1, AdditionalEquipFields.this);
								dbxchangeRequests messageSender = new dbxchangeRequests(AdditionalEquipFields.this);
								messageSender.processMessagesTables(new int[]{1});
								// The extra equipment is cleared after processing, so later type 1
								// builds do not carry this RN.
								messageHandler.setExtraEquipment(null); //Reset extra info

								//Request the values again since the data has potentially changed
								runOnUiThread(new Runnable() {
									public void run() {
										if (equipmentRN.length() > 10)
											buildScreen();
										else
											buildFieldRequest();
									}
								});

								return;
							}else{
								// Later code reads this row positionally, with getString(i - 1)
								// for field i.
								queryResultsArray = queryResultsArray.getJSONArray(0);
							}
							//Set the server result
							serverResult = queryResultsArray;
						} catch (Exception e){
							//ERROR
							e.printStackTrace();
							// Parse failures offer a retry of the full request. Declining closes
							// the screen.
							runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(AdditionalEquipFields.this)
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle("Error")
									.setMessage("An error occurred while attempting to process request for existing equipment values. Would you like to retry?")
									.setPositiveButton("YES", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											buildFieldRequest();
										}
									})
									.setNegativeButton("NO", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											finish();
										}
									})
									.setCancelable(false)
									.show();
								}
							});

							return;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								buildScreen();
							}
						});
					}
				}catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(AdditionalEquipFields.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("A unknown error occurred while attempting to process request for existing equipment values. Would you like to retry?")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									buildFieldRequest();
								}
							})
							.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							})
							.setCancelable(false)
							.show();
						}
					});
					return;
				} finally {
					// Runs on every exit from the thread, including the early returns, so the
					// progress dialog is always closed.
					runOnUiThread(new Runnable() {
						public void run() {
							if (dialog != null && dialog.isShowing())
								dialog.cancel();
						}
					});
				}
			}
		};
		sendMessageThread.start();
	}

	/**
	 * Retrying here restarts the whole request, including the RN lookup.
	 */
	private void buildSendErrorAlert(){
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(AdditionalEquipFields.this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("An error occurred while attempting to send request for existing equipment values. Would you like to retry?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						buildFieldRequest();
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void buildScreen(){

		//labels = Labels of the fields
		String[] labels = new String[20];
		// Every array is sized for the fixed 20 user fields, and index i - 1 holds field i.
		fieldIds  = new String[20];
		fieldTypes = new int[20];
		//serverValues = The current values of the user defined fields
		String[] serverValues = new String[20];
		int[] maxTypeLengths = new int[20];
		ArrayList<Object> fieldValues = new ArrayList<Object>();

		String query = "SELECT * FROM static_custom_field_list WHERE Field IN (";

		//List of 20 custom fields for the equipment
		for (int i = 1; i < 21; i++){
			query += "'clntsteeqpmnt.usr" + i + "'";
			if (i < 20){
				query += ",";
			}
			labels[i - 1] = "User Field " + i;
			fieldIds[i - 1] = "clientEquipUserDefined" + i;
			fieldTypes[i - 1] = AddEditAdapter.edit; //Default option for the user defined field is a editbox
			maxTypeLengths[i - 1] = 30; //Default option for editext box

			//Add the value
			if (equipmentRN.equals("-1") || equipmentRN.length() > 10){
				//Create a new piece of equipment. Default to blank
				fieldValues.add("");
			} else {
				//Important: Make sure to maintain correct indexing for the server values array

				//Pull from server for the equipment
				try {
					fieldValues.add(serverResult.getString(i - 1));
					serverValues[i - 1] = serverResult.getString(i - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		//Replace with the labels for custom field list
		query += ")";

		Cursor myCursor = TechAnywhereDroid.getDatabase(AdditionalEquipFields.this).rawQuery(query, null);
		if(myCursor.moveToFirst()){
			while(!myCursor.isAfterLast()){
				//Parse the col name into an int (Ex. clntsteeqpmnt.usr1)
				int colVal = Integer.parseInt((myCursor.getString(0)).split("clntsteeqpmnt.usr")[1]) - 1;
				labels[colVal] = myCursor.getString(1);

				//Use the default value from the field list
				if (equipmentRN.equals("-1") || equipmentRN.length() > 10){
					//Create a new piece of equipment
					fieldValues.add(colVal, myCursor.getString(2));
					fieldValues.remove(colVal + 1);

					serverValues[colVal] = myCursor.getString(2);

				} 
				myCursor.moveToNext();
			}
		}

		myCursor.close();

		String newQuery = "SELECT * FROM static_custom_field_value_list WHERE Field IN (";

		//Select all values of the custom fields from static_custom_field_value_list
		for (int i = 1; i < 21; i++){
			newQuery += "'clntsteeqpmnt.usr" + i + "'";
			if (i < 20){
				newQuery += ",";
			}
		}

		//Replace with the std values of the custom fields
		newQuery += ")";

		//Saves all the values of the user defined field dropdowns
		customValueMap = new HashMap<Integer,ArrayList<String>>();
		HashMap<Integer,ArrayList<String>> customValueDescMap = new HashMap<Integer,ArrayList<String>>();

		Cursor myCursor2 = TechAnywhereDroid.getDatabase(AdditionalEquipFields.this).rawQuery(newQuery, null);

		if(myCursor2.moveToFirst()){
			while(!myCursor2.isAfterLast()){
				//Parse the col name into an int (Ex. clntsteeqpmnt.usr1)
				int colVal = Integer.parseInt((myCursor2.getString(0).split("clntsteeqpmnt.usr"))[1]) - 1;
				//Set this field type to dropdown (3)
				fieldTypes[colVal] = AddEditAdapter.spinner;
				String value = myCursor2.getString(1);
				String valueDesc = myCursor2.getString(2);
				// Rows for the same field are appended in cursor order. A field with any listed
				// values becomes a dropdown.
				if (customValueMap.containsKey(colVal)){
					//Add current value
					customValueMap.get(colVal).add(value);
					customValueDescMap.get(colVal).add(valueDesc);
				} else {
					ArrayList<String> newValues = new ArrayList<String>();
					// For existing equipment, or when a current or default value exists, that
					// value goes in as the first option with a blank description. The spinner then
					// opens on it, and its position still indexes the same list used when saving.
					if (!equipmentRN.equals("-1") || (serverValues[colVal] != null && !serverValues[colVal].equals(""))){
						newValues.add(serverValues[colVal]);
					}
					newValues.add(value);
					//Create new value entry
					ArrayList<String> newValueDesc = new ArrayList<String>();
					if (!equipmentRN.equals("-1") || (serverValues[colVal] != null && !serverValues[colVal].equals(""))){
						newValueDesc.add("");
					}
					newValueDesc.add(valueDesc);
					customValueMap.put(colVal, newValues);
					customValueDescMap.put(colVal, newValueDesc);
				}

				myCursor2.moveToNext();
			}
		}
		myCursor2.close();

		//Replace with the values for custom fields
		for (Integer value : customValueMap.keySet()) {
			// The remove is paired with the add below at the same index, so the list stays aligned
			// by field. A dropdown slot then holds a String[] instead of a String.
			fieldValues.remove(value.intValue());
			String[] valueArray = new String[customValueMap.get(value).size()];
			for (int j = 0; j < valueArray.length; j++){
				// Options with no description show only the value. Others show "value -
				// description".
				if (customValueDescMap.get(value).get(j).equals("")){
					valueArray[j] = customValueMap.get(value).get(j);
				} else {
					valueArray[j] = customValueMap.get(value).get(j) + " - " + customValueDescMap.get(value).get(j);
				}
			}
			fieldValues.add(value, valueArray);
		}

		AddEditAdapter addEditAdapter;
		addEditAdapter = new AddEditAdapter(labels, fieldIds, fieldTypes, fieldValues, serverValues, AddEditAdapter.editMode, maxTypeLengths);
		//Return data is the actual layout view of the screen
		mainView = addEditAdapter.buildView(AdditionalEquipFields.this);
		setContentView(mainView);

		// The screen has a single save action on the left button.
		mainView.findViewWithTag("btnRight").setVisibility(View.GONE); //Hide the right button since one button only

		mainView.findViewWithTag("btnLeft").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				final ProgressDialog dialog = ProgressDialog.show(AdditionalEquipFields.this, "Please Wait", "Sending message...");
				Thread sendMessageThread = new Thread() {
					@Override
					public void run() {
						// Prevents a second submit while one is running. The flag is reset only by
						// the validation OK button and by the NO choice when building fails.
						if (!hasClicked){
							hasClicked = true;

							ArrayList<String> errors = new ArrayList<String>();
							errorIndexs = new ArrayList<Integer>();
							boolean setIndexMsg = false;
							for (int i = 0; i < 20; i++){
								if (fieldTypes[i] == AddEditAdapter.edit){
									// Pipes are checked only in text boxes. The message is added
									// once, but every offending index is recorded so each box can
									// be marked.
									if (((EditText) mainView.findViewWithTag(fieldIds[i])).getText().toString().contains("|")){
										if (!setIndexMsg){
											setIndexMsg = true;
											errors.add("Pipes (|) are not allowed. Please remove.");
										}
										errorIndexs.add(i);
									}
								}
							}

							if (errors.size() == 0){
								//Build the message and send out the data
								buildMessage(dialog);
							}else{
								final String errorMessage = TechAnywhereDroid.prepareErrorMessage(errors);

								runOnUiThread(new Runnable() {
									public void run() {
										dialog.cancel();
										for (int i = 0; i < errorIndexs.size(); i++){
											((EditText)mainView.findViewWithTag(fieldIds[errorIndexs.get(i)])).setError("Pipes not allowed.");
										}
										new AlertDialog.Builder(AdditionalEquipFields.this)
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle("Error")
										.setMessage(errorMessage)
										.setNeutralButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												hasClicked = false;
											}
										})
										.setCancelable(false)
										.show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									dialog.cancel();
								}
							});
						}
					}
				};
				sendMessageThread.start();

			}
		});

		//see if any fields need to be non-editable
		String nonEditFields = "";

		try{
			// Accepted forms are a comma list of 1-based field numbers, "*" to lock all 20, a
			// single number, or empty. A bad entry in the list is skipped without stopping the
			// others.
			nonEditFields = TechAnywhereDroid.configs.getString("configNoneditableUserDefinedEquipFields");
		}catch (JSONException e){
			e.printStackTrace();
			nonEditFields = "";
		}

		// A single number without a comma is handled by the last branch.
		if (nonEditFields.contains(",")){
			String[] splitVals = nonEditFields.split(",");
			for (int i = 0; i < splitVals.length; i++){
				try{
					//Disable the editbox here
					int fieldVal = Integer.parseInt(splitVals[i]) - 1;
					mainView.findViewWithTag(fieldIds[fieldVal]).setEnabled(false);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}else if (nonEditFields.equals("*")){
			//Lock everything
			for (int i = 0; i < fieldIds.length; i++){
				mainView.findViewWithTag(fieldIds[i]).setEnabled(false);
			}
		}else if (!nonEditFields.equals("")){
			try{
				//Disable the editbox here
				int fieldVal = Integer.parseInt(nonEditFields) - 1;
				mainView.findViewWithTag(fieldIds[fieldVal]).setEnabled(false);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void buildMessage(final ProgressDialog dialog){

		//clntsteeqpmnt_rn, clntsteeqpmnt_id, clntste_id, and then values (String always). Ex. clntsteeqpmnt.usr1
		JSONArray values = new JSONArray();

		//For the values, add the rn
		//If this is an existing piece of equipment, the rn will have a value. If not, just send a blank
		if (equipmentRN.trim().equals("-1") || equipmentRN.length() > 10){
			values.put("");
		}else{
			values.put(equipmentRN);
		}

		//Add the equipment id
		values.put(equipmentIdNew);

		//Add the site id
		values.put(siteId);

		//Look through the add/edit adapter for each field
		for (int i = 0; i < 20; i++){
			// Field types are only ever 2 or 3, so exactly 20 values are added and the row length
			// matches the 23 headings.
			if (fieldTypes[i] == AddEditAdapter.spinner){
				//Pull the value of the dropdown field from the position
				Spinner customFieldSpinner = (Spinner) mainView.findViewWithTag(fieldIds[i]);
				// The spinner position indexes customValueMap directly. This only works because
				// the displayed array was built from that list in the same order.
				values.put(customValueMap.get(i).get(customFieldSpinner.getSelectedItemPosition()));
			}else if (fieldTypes[i] == AddEditAdapter.edit){
				values.put(((EditText) mainView.findViewWithTag(fieldIds[i])).getText().toString());
			}
		}

		JSONArray messageArray = new JSONArray();

		try {
			JSONArray headings = new JSONArray();
			headings.put("clntsteeqpmnt_rn");
			headings.put("clntsteeqpmnt_id");
			headings.put("clntste_id");

			for (int i = 0; i < 20; i++){
				headings.put("clntsteeqpmnt_usr" + (i + 1));
			}

			//Build the values array
			JSONArray finalValues = new JSONArray();
			finalValues.put(values);

			JSONObject newProblemMessage = new JSONObject();
			newProblemMessage.put("heading_key", "update_wo_equipment_headings");
			newProblemMessage.put("value_key", "update_wo_equipment_list");
			newProblemMessage.put("headings", headings);
			newProblemMessage.put("values", finalValues);


			messageArray.put(newProblemMessage);
		} catch (JSONException e) {}
		//Now that the message array is built up, pass it into the MessageBuilder
		MessageBuilder messageBuilder = new MessageBuilder();
		messageBuilder.setMemoryData(messageArray);
		messageBuilder.build(8, AdditionalEquipFields.this);

		// A non-null memory data after build is treated as a failed build. Choosing NO re-enables
		// the save button.
		if (messageBuilder.getMemoryData() != null){
			//Error occurred
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(AdditionalEquipFields.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("An error occurred while attempting to build update message for SAMPro. Would you like to retry?")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							new Thread() {
								@Override
								public void run() {
									buildMessage(dialog);
								}
							}.start();
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							hasClicked = false;
						}
					})
					.setCancelable(false)
					.show();
				}
			});
		}else{
			sendMessage(dialog);
		}
	}

	private void sendMessage(final ProgressDialog dialog){
		MessageBuilder messageHandler = new MessageBuilder();
		dbxchangeRequests dbxChangeReq = new dbxchangeRequests(AdditionalEquipFields.this);

		try {
			// Processes the message tables for type 8, which holds this update, and type 1
			// together in one exchange.
			dbxChangeReq.processMessagesTables(new int[] {1, 8});
		}catch (Exception e1){
			e1.printStackTrace();

			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(AdditionalEquipFields.this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Error")
					.setMessage("An error occurred while attempting to send update message for SAMPro. Would you like to retry? If not, the message will be sent during your next sync.")
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							new Thread() {
								@Override
								public void run() {
									sendMessage(dialog);
								}
							}.start();
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
					dialog.cancel();
				}
			});
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AdditionalEquipFields.this, "Save successful.", Toast.LENGTH_SHORT).show();
			}
		});
		// A result of 1 tells the caller the save went through. The home menu uses a different
		// code.
		setResult(1);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Static fields on TechAnywhereDroid are lost if the process is recreated, so the
		// technician id and configs are carried in the saved state.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the statics saved in onSaveInstanceState before any screen code reads them.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult,null);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
