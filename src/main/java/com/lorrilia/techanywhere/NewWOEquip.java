/*
 * Lists one site's equipment, passed in as JSON, so a technician can pick the item a new work
 * order is for. On creation, the rows allowed by the service category are stored in
 * wo_equipment_list under work order id NEW and shown. Each filter edit, whether typed or filled
 * in from a barcode scan, queries that table again. Picking a row fetches opening call scripts for
 * the site and equipment on a background thread, stores them under NEW WO - EQUIPMENT, and returns
 * the equipment id with result 1.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWOEquip extends BaseListActivity{
	/**
	 * Site whose call scripts are fetched when a row is picked.
	 */
	private String siteId;
	/**
	 * Category from the caller; a blank value lets every item through
	 * isEquipmentAllowedByServiceCategory.
	 */
	private String service_category;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Expects siteId, equipmentList as JSON array text, and service_category in the extras; an
		// equipment string that does not parse leaves the list unfilled and only prints the stack
		// trace.
		Bundle info = getIntent().getExtras();
		siteId = info.getString("siteId");
		String equipmentJSON = info.getString("equipmentList");
		service_category = info.getString("service_category");
		setContentView(R.layout.listview_search);
		final EditText filterValue = (EditText) findViewById(R.id.filterValue);
		// The watcher is attached before setupList but fires only on later edits, so the first
		// list comes from the JSON rather than from the query.
		filterValue.addTextChangedListener(filterTextWatcher);
		setTitle(R.string.newWOEquipTitle);
		try{
			JSONArray equipList = new JSONArray(equipmentJSON);
			setupList(equipList);
		}catch(JSONException je){
			je.printStackTrace();
		}	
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
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	private void getFilteredData(){
		// Wrapping the text in % makes each LIKE a substring match; an empty filter becomes %% and
		// matches any non-null value.
		String keyNumber = "%"+((EditText) findViewById(R.id.filterValue)).getText().toString()+"%";
		List<String[]> data = new LinkedList<String[]>();
		// Values are bound as parameters, and only rows stored by setupList (id NEW, specified and
		// inactive both n) are searched; a match on the id, name, manufacturer, model or serial is
		// enough.
		Cursor searchQuery = TechAnywhereDroid.getDatabase(NewWOEquip.this).rawQuery("SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract as [Under Contract] FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ?)", new String[]{"NEW",keyNumber,keyNumber,keyNumber,keyNumber,keyNumber});
		// Headings are the query's column names, so Under Contract comes from the alias rather
		// than from string resources as in setupList; j is a zeroed width array of the same size.
		String[] columns = searchQuery.getColumnNames();
		int[] j = new int[searchQuery.getColumnCount()]; 
		if(searchQuery.moveToFirst()){
			do{
				String[] tempData = new String[searchQuery.getColumnCount()];
				for(int k = 0; k<searchQuery.getColumnCount(); k++){
					tempData[k] = searchQuery.getString(k);
				}
				data.add(tempData);
			}while(searchQuery.moveToNext());
		}
		// The cursor is closed once every row has been copied into string arrays, since the
		// adapter holds only the copies.
		searchQuery.close();
		ArrayAdapter<String> dataAdapter = new  ListTableAdapter(NewWOEquip.this, columns, data, j);
		setListAdapter(dataAdapter);
	}
	/**
	 * Only afterTextChanged acts, running the query again on every edit, including text set from a
	 * barcode result.
	 */
	private final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			getFilteredData();
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.aedhome:
	    	setResult(TechAnywhereDroid.homeResult);
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * Index 8 of an equipment row holds its category. The item is allowed when the wanted category
	 * is blank after trimming, when the row's is blank, or when both are exactly equal; wanted "A"
	 * lets "A" and "" through but not " A", because the match itself is untrimmed.
	 */
	public static boolean isEquipmentAllowedByServiceCategory(JSONArray equip, String service_category) throws JSONException{
	  //equip index of 8 is the service_category
		return service_category.trim().equals("") || equip.getString(8).trim().equals("") || service_category.equals(equip.getString(8));
	}
	private void setupList(JSONArray equipList){
		try{
			List<String[]> data = new LinkedList<String[]>();
			// Clears earlier stored equipment through Query.deleteNewWOEquip before this site's
			// rows are inserted.
			TechAnywhereDroid.getDatabase(this).execSQL(Query.deleteNewWOEquip);
			for(int i = 0; i < equipList.length(); i++){
				JSONArray currentEquip = equipList.getJSONArray(i);
				// Three source values (indexes 4, 6 and 8) are dropped, so a 10-value row yields
				// 7, one per bind parameter of the insert below.
				String[] tempData = new String[currentEquip.length()-3];
				//Do not add the service_category to the list. column index 8, skip it.
				//Also skip indexes 4 and 6.
				boolean correctServiceCategory = isEquipmentAllowedByServiceCategory(currentEquip, service_category);
				if(correctServiceCategory){
					int entry = 0;
					for(int j=0; j < currentEquip.length(); j++){
						// For a 10-value row, indexes 0 to 3 fill slots 0 to 3, index 5 goes to
						// slot 5, 7 to slot 4 and 9 to slot 6, giving 0,1,2,3,7,5,9: indexes 5 and
						// 7 trade places to follow the heading order.
						if((j <= 3 || j >= 7 || j == 5) && j != 8){
							if(j == 5){
								//Shift this value one column to the right
								tempData[entry+1] = currentEquip.getString(j);
							}else if(j == 7){
								//Shift this value one column to the left
								tempData[entry-1] = currentEquip.getString(j);
							}else{
								tempData[entry] = currentEquip.getString(j);
							}
							entry++;
						}
					}
					data.add(tempData);
					// Each allowed row is also stored so getFilteredData can search it; Inactive
					// is stored as N, which the filter's lower() comparison still matches.
					TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract, [Work Order Id], Specified, Inactive) VALUES (?, ?, ?, ?, ?, ?, ?, 'NEW', 'n', 'N')", tempData);
				}
			}
			String[] columns = {getString(R.string.EquipmentId),getString(R.string.Manufacturer),getString(R.string.Model),getString(R.string.SerialPoundSign),getString(R.string.EquipmentName),getString(R.string.WarrantyExpires),getString(R.string.UnderContract)};
			int[] maxColumnWidths = new int[7];
			ArrayAdapter<String> dataAdapter = new  ListTableAdapter(NewWOEquip.this, columns, data, maxColumnWidths);
			setListAdapter(dataAdapter);
			int topBarColor = TechAnywhereDroid.getTopBarColor(this);
			int[] colors = {topBarColor, topBarColor, topBarColor};
			ListView lstView = getListView();
			// The empty view shows when no equipment passed the category check or when the filter
			// matches nothing.
			lstView.setEmptyView(findViewById(R.id.emptyListText));
			GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
			lstView.setDivider(gd);
			lstView.setDividerHeight(1);
			lstView.setTextFilterEnabled(true);
			lstView.setScrollingCacheEnabled(false);
			lstView.setOnItemClickListener(new OnListViewItemClick());
			ImageButton barcode_button = (ImageButton)  findViewById(R.id.barcodeButton);
			barcode_button.setOnClickListener(new OnClickListener(){
				public void onClick(View view){
					// A missing config flag leaves this false, so the IntentIntegrator scan is
					// used unless the in-app BarcodeActivity is turned on.
					boolean useLorriLiaScanner = false;
					try{
						useLorriLiaScanner = TechAnywhereDroid.configs.getBoolean("configAlwaysUseLorriLiaBarCodeScanner");
					}catch(JSONException je){
						je.printStackTrace();
					}
					if(useLorriLiaScanner){
						Intent intent = new Intent(NewWOEquip.this, BarcodeActivity.class);
						startActivityForResult(intent,TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE);
					}else{
						IntentIntegrator integrator = new IntentIntegrator(NewWOEquip.this);
						integrator.initiateScan();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private class OnListViewItemClick implements OnItemClickListener{
		public void onItemClick(AdapterView<?> listview, View v, int position, long id){			
			// The id is read from the cell tagged "Equipment Id" plus the row position, so
			// position 2 gives "Equipment Id2".
			final String equipId = ((TextView) v.findViewWithTag("Equipment Id"+position)).getText().toString();
			final ProgressDialog dialog = ProgressDialog.show(NewWOEquip.this, getString(R.string.PleaseWait), getString(R.string.RetrievingCallScriptsForWorkOrderDotDotDot), true);
			new Thread(){
				public void run(){
					dbxchangeRequests requester = new dbxchangeRequests(NewWOEquip.this);
					try{
						String response = requester.getOpeningCallScripts(siteId,equipId);
						insertOpeningCallScripts(response);
					}catch(UnsupportedEncodingException une ){
						une.printStackTrace();
						runOnUiThread(new Runnable(){
							public void run(){
								generateErrorMessage(getString(R.string.CallScriptRequestErrorMessage));
							}
						});
						// Each failure path returns early, so the screen stays open with an error
						// dialog; the finally block still cancels the progress dialog.
						return;
					}catch(JSONException je){
						je.printStackTrace();
						runOnUiThread(new Runnable(){
							public void run(){
								generateErrorMessage(getString(R.string.OpeningCallScriptServerResponseErrorMessage));
							}
						});
						return;
					}catch(Exception e){
						e.printStackTrace();
						runOnUiThread(new Runnable(){
							public void run(){
								generateErrorMessage(getString(R.string.ConstructingOpeningCallScriptRequestErrorMessage));
							}
						});
						return;
					}finally{
						runOnUiThread(new Runnable(){
							public void run(){
								dialog.cancel();
							}
						});
					}
					// Reached only when the scripts were stored; result 1 with equipId tells the
					// caller which item was picked.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("equipId", equipId);
					setResult(1, returnIntent);
					finish();
				}
			}.start();
		}
	}
	private void insertOpeningCallScripts(String response) throws JSONException{
		JSONObject json_response = new JSONObject(response);
		// Rows sit at with.run_queries.site_equipment_call_script_list; a missing key throws
		// JSONException, which the click handler turns into an error message.
		JSONArray callscripts = json_response.getJSONObject("with").getJSONObject("run_queries").getJSONArray("site_equipment_call_script_list");
		JSONArray newcallscripts = new JSONArray();
		for(int x = 0; x< callscripts.length(); x++){
			JSONArray temp = callscripts.getJSONArray(x);
			JSONArray newstuff = new JSONArray();
			// Each row gets the id NEW WO - EQUIPMENT as its first value, so [a, b] becomes [NEW
			// WO - EQUIPMENT, a, b].
			newstuff.put("NEW WO - EQUIPMENT");
			for(int i = 0; i< temp.length(); i++){
				newstuff.put(temp.get(i));
			}
			newcallscripts.put(newstuff);
		}
		// Old scripts under that id are deleted first, so a second pick replaces the earlier
		// equipment's scripts instead of adding to them.
		TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'");
		SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this), "wo_call_script_list", null, newcallscripts);
	}
	private void generateErrorMessage(String message){
		// Must run on the UI thread; the worker thread posts it through runOnUiThread.
		AlertDialog.Builder dbuild = new AlertDialog.Builder(this);
		dbuild.setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage(message).setNeutralButton("OK",null).setCancelable(false).show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// A non-null result means the IntentIntegrator scan answered; otherwise the request code
		// is checked for the in-app scanner.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(scanningResult != null){
			final EditText fV=(EditText) findViewById(R.id.filterValue);
			String scanContent = scanningResult.getContents();
			// Setting the text fires the watcher, so the list is queried again for the scanned
			// code; the cursor is then moved to the end.
			fV.setText(scanContent);
			fV.setSelection(fV.getText().length());
		}else if(requestCode == TechAnywhereDroid.LORRILIA_BAR_CODE_REQUEST_CODE){
			// Only BARCODE_FOUND fills the filter; any other result leaves it unchanged.
			if(resultCode == BarcodeActivity.BARCODE_FOUND){
				final EditText fV=(EditText) findViewById(R.id.filterValue);
				fV.setText(intent.getStringExtra("code"));
				fV.setSelection(fV.getText().length());
			}
		}
	}
}
