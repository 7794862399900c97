package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RequiredResourcesEditMat  extends BaseActivity implements View.OnClickListener {
	private final int SEARCH_PARTS = 0;
	
	private String currentWOId;
	private String currentEquipId;
	private String currentMaterialRn;
	private Boolean hasClicked = false;
	private View mainView;
	
	private String[] rowDisplayFields;
	/**
	 * The order of these IDs sets the row order. getData fills its list and onCreate fills
	 * rowDisplayFields by the same indices.
	 */
	private final String[] rowIDs = new String[] {"quantity", "part_number", "description", "unit_of_measure"};
	private final int[] rowAddTypes = new int[] {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text};
	private final int[] rowEditTypes = new int[] {AddEditAdapter.edit, AddEditAdapter.button, AddEditAdapter.text, AddEditAdapter.text};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.Quantity);
		rowDisplayFields[1] = getString(R.string.PartNumber);
		rowDisplayFields[2] = getString(R.string.Description);
		rowDisplayFields[3] = getString(R.string.UnitofMeasure);
		
		//Get the work order id, material id, etc from the launching intent
		Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");
		currentEquipId = extras.getString("equip_id");
		currentMaterialRn = extras.getString("material_rn");
        
 		//Configure the action bar
 		this.setTitle(getString(R.string.requiredResourcesEditMatTitle, currentEquipId));
 		CustomBarParams customBarParams = new CustomBarParams(false, null);
 		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, customBarParams);
 		
 		//Since we can not tell if we are adding or updating a single material, we resolve that before creating the mainView.
 		if(currentMaterialRn.equals("0")){
     		//Build the view
    		ArrayList<Object> rowValues = getData();		//get data and default values
    		String[] defaultRowValues = getDefaults(); 
    		AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowAddTypes, rowValues, defaultRowValues, AddEditAdapter.addMode);
    		mainView = adapter.buildView(this);
    		setContentView(mainView);
    	} else {
     		//Build the view
    		ArrayList<Object> rowValues = getData();		//get data and default values
    		String[] defaultRowValues = getDefaults(); 
    		AddEditAdapter adapter = new AddEditAdapter(rowDisplayFields, rowIDs, rowEditTypes, rowValues, defaultRowValues, AddEditAdapter.editMode);
    		mainView = adapter.buildView(this);
    		setContentView(mainView);
    	} 		
 		
		//Add buttons
		View btnSave = mainView.findViewWithTag("btnLeft");
		btnSave.setOnClickListener(this);
		
		//Give the description focus
		View ll = mainView.findViewWithTag("description");
		// Without focusable-in-touch-mode, requestFocus is ignored while the device is in touch
		// mode.
		ll.setFocusableInTouchMode(true);
		ll.requestFocus();

		//Add listeners to the buttons
		View btnItem = mainView.findViewWithTag("part_number");
		btnItem.setOnClickListener(this);
		
		//Make the Quantity field numeric only
		TextView txtQuantity = (TextView) mainView.findViewWithTag("quantity");
		// The signed flag is not set, so the keyboard offers no minus sign.
		txtQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		//We only add the delete for editing and not adding
    	if(!currentMaterialRn.equals("0")) {
    		//Add the delete button
    		btnSave = mainView.findViewWithTag("btnRight");
    		btnSave.setOnClickListener(this);
        }	
		
    }
    
    /** Save instance state and the configurations */
 	@Override
     public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
     	
        // The technician id and configs are static state that is lost if the process is killed, so
        // they are carried in the bundle.
        outState.putString("TechId", TechAnywhereDroid.TechnicianId);
     	outState.putString("configs", TechAnywhereDroid.configs.toString());
     }

    /** Restore instance state and the configurations */
    @Override
	public void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	
    	// Restores the static values before any field that depends on them is used again.
    	TechAnywhereDroid.TechnicianId = state.getString("TechId");
 		TechAnywhereDroid.restoreConfigsFromString(state.getString("configs"));
 	
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	  MenuInflater inflater = getMenuInflater();
    	  inflater.inflate(R.menu.homemenu, menu);
    	  return true;
    	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    	// Respond to the action bar's Up/Home button
	    case R.id.aedhome:
	        setResult(TechAnywhereDroid.homeResult);
	        finish();
	        return true;
	
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
    
    @Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
    	// The same result code is passed back so that the calling activity also receives it and
    	// closes.
    	if (resultCode == TechAnywhereDroid.homeResult){
    		//Key users home button
    		setResult(TechAnywhereDroid.homeResult);
    		finish();
    	} else {
    		try {
	    		// Any result other than 18097 is treated as a part selection, whatever the request
	    		// code. If the lookup is left with Back, data is null, the exception is caught and
	    		// the fields keep their values.
	    		Bundle bundle = data.getExtras();
			    Button lblItem = (Button) mainView.findViewWithTag("part_number");
		    	TextView lblItemDescription = (TextView) mainView.findViewWithTag("description");
		    	TextView lblUoM = (TextView) mainView.findViewWithTag("unit_of_measure");
		    	//When someone selects a part, we populate the part button, the description, and the unit of measure
				String part = bundle.getString("part");
				if(part != "") {
					String[] partInformation = getPartInfo(bundle.getString("part"));
		    		lblItem.setText(bundle.getString("part"));
		    		lblItemDescription.setText(partInformation[0]);
		    		lblUoM.setText(partInformation [1]);
				}
    		} catch(Exception ex){
    			//If for some reason the bundle is no good.
    		}   		
    	}
	}
    
    private String partRNForId(String partId){
    	// Returns "" when the part number is not found, and that value is saved as PartNumberRN.
    	String result = "";
  		Cursor cur;
  		cur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?", new String[]{partId});
  		//Look up the RN for the part number
  		if(cur.moveToFirst()){
  			result = cur.getString(0);
  		}
  		cur.close();
    	
    	return result;
    }
    
  	private ArrayList<Object> getData(){
  		ArrayList<Object> datum = new ArrayList<Object>();
  		
  		Cursor cur;
  		//Handle Update Material
 		if(!currentMaterialRn.equals("0")){
 			cur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, [Part Number], Description FROM wo_rr_material_list WHERE RN = ?", new String[]{currentMaterialRn});  				
  			if(cur.moveToFirst()) {
  					datum.add(0, cur.getString(0));
  					datum.add(1, cur.getString(1));
  					datum.add(2, cur.getString(2));
  					
  					// Unit of measure is looked up by part number and falls back to "" when the
  					// part is not in static_part_list.
  					Cursor uomCur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", new String[]{cur.getString(1)});
  					if(uomCur.moveToFirst()) {
  						datum.add(3, uomCur.getString(0));
  					}else {
  						datum.add(3, "");
  					}
  					uomCur.close();
  			}
  			cur.close();		//Clean up the database calls
  		} else {	//Handle Add Material
  			datum.add(0, "");		//Quantity		
  			// In add mode the part button shows the search prompt. onClick treats that text as "no
  			// part chosen".
  			datum.add(1, getString(R.string.SearchParts));	//Parts
  			datum.add(2, "");		//description
  			datum.add(3, "");		//Unit of measure
  		}
  		return datum;
  	}
  	
  	private String[] getPartInfo(String part){
  		// Both entries stay null when the part is not found.
  		String[] partInformation = new String[2];
  		Cursor partInfo;
  		//Keep in mind, this function is only called when the part is set to a new value
  		//so we do not have to take into account the edit versus add since edit will display
  		//the part/unit of measure, etc.
  		partInfo = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?", new String[]{part});
  		//There should be a Unit of measure that comes with every part. 
  		if(partInfo.moveToFirst()) {
  			partInformation[0]= partInfo.getString(0); //description
  			partInformation[1]= partInfo.getString(1); //UoM
  		}
  		partInfo.close();
  		
  		return partInformation;
  	}
  	
  	
  	
  	private String[] getDefaults() {
  		//Default values; only the part number is filled in update mode
  		String[] result = new String[]{"", "", ""};
  		
  		//Get the drop down values for materials if this is update mode
  		Cursor cur;
  		if(!currentMaterialRn.equals("0")){
  			cur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?", new String[]{currentMaterialRn});  				
  			if(cur.moveToFirst()) {
  					result[1] = cur.getString(1);
  			} 							
  			cur.close();
  		}
		return result;
  	}
    
	@Override
	public void onClick(View v) {
		int btnID = 0;
		if(v.getTag().toString().equals("btnLeft")) 
			btnID = 1;		
		if(v.getTag().toString().equals("btnRight")) 
			btnID = 2;
		if(v.getTag().toString().equals("part_number"))
			btnID = 3;
		
		switch(btnID){
		case 1:
			// hasClicked blocks a second save while one is running or an error dialog is open.
			// Each error path and each failed write resets it. A successful save finishes the
			// activity instead.
			if(hasClicked) break;
			hasClicked = true;
			
			//We start by getting the quantity
			EditText quantityText = (EditText) mainView.findViewWithTag("quantity");
			String quantity = quantityText.getText().toString();
			// Blank and a lone "." are rejected before any parseDouble call, because both would
			// make Double.parseDouble throw NumberFormatException.
			if(quantity.length() == 0 || quantity.equals(".")){
		    	AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
		  		.setIconAttribute(android.R.attr.alertDialogIcon)
		  		.setTitle(R.string.Error)
		  		.setMessage(R.string.quantityCannotBeBlank)
		    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			hasClicked = false;
		    		}})
		    		.setCancelable(false)		
		    		.show();
				break;
			}
			
			//Zero check
			if(Double.parseDouble(quantity) == 0){
		    	AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
		  		.setIconAttribute(android.R.attr.alertDialogIcon)
		  		.setTitle(R.string.Error)
		  		.setMessage(R.string.quantityMustBeGreaterThanZero)
		    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			hasClicked = false;
		    		}})
		    		.setCancelable(false)		
		    		.show();
				break;
			}
			
			//100,000 limit check 
			if(Double.parseDouble(quantity) >= 100000){
		    	AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
		  		.setIconAttribute(android.R.attr.alertDialogIcon)
		  		.setTitle(R.string.Error)
		  		.setMessage(R.string.lessThanHundredThousandQuantityErrorMessage)
		    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			hasClicked = false;
		    		}})
		    		.setCancelable(false)		
		    		.show();
				break;
			}
			
			//3 decimal points limit check
			if(quantity.indexOf(".") > -1 ) {
				// This counts the characters after the first point. "1.234" passes and "1.2345" is
				// rejected.
				if(quantity.substring(quantity.indexOf(".") + 1).length() > 3) {
					AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
			  		.setIconAttribute(android.R.attr.alertDialogIcon)
			  		.setTitle(R.string.Error)
			  		.setMessage(R.string.decimalScaleLimitedToThreeDecimalPoints)
			    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
			    		@Override
			    		public void onClick(DialogInterface arg0, int arg1) {
			    			hasClicked = false;
			    		}})
			    		.setCancelable(false)		
			    		.show();
					break;
				}
			}
			
			//Proceed with the save
			Button itemButton = (Button) mainView.findViewWithTag("part_number");		
			String part = itemButton.getText().toString();
			String partNumberRN = partRNForId(part);
			TextView descriptionText = (TextView) mainView.findViewWithTag("description");
			String description = descriptionText.getText().toString();
			
			// The search prompt text still on the part button means no part was picked.
			if(quantity.trim().equals("") || part.trim().equals("") || part.trim().equals(getString(R.string.SearchParts))) {
				AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
		  		.setIconAttribute(android.R.attr.alertDialogIcon)
		  		.setTitle(R.string.Error)
		  		.setMessage(R.string.allFieldsRequiredErrorMessage)
		    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			hasClicked = false;
		    		}})
		    		.setCancelable(false)		
		    		.show();
				break;
			}			

			
			if(currentMaterialRn.equals("0")) {	
				// The order must match the placeholders in insertData. Transmitted is fixed to 'n'
				// in the SQL, so eight columns take only seven values.
				String[] values = new String[7];
				Calendar saveTime = Calendar.getInstance();
				//Params are in the following order(Quantity	Part Number	Description	Equipment Id 	Work Order Id	RN	PartNumberRN)
				values[0] = quantity;
				values[1] = part;
				values[2] = description;
				values[3] = currentEquipId;
				values[4] = currentWOId;
				// The RN is the save time as two-digit year through seconds plus milliseconds. "S"
				// is not padded, so 5 ms adds "5" and 123 ms adds "123", giving a key of 13 to 15
				// characters.
				values[5] = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault()).format(saveTime.getTime());		//Get the timestamp for the current RN
				values[6] = partNumberRN;
				//Insert a new row into wo_rr_material_list
				if(true)insertData(values);
			} else {	
				//We need to do a table update
				//Params are in the following order(Quantity	Part Number	Description	PartNumberRN	RN)
				String[] values = new String[5];
				values[0] = quantity;
				values[1] = part;
				values[2] = description;
				values[3] = partNumberRN;				
				values[4] = currentMaterialRn;
			
				if(true)updateData(values);
			}			
			break;
		case 2:
			// True here means the line has already been transmitted, so deletion is blocked and
			// the confirmation below is skipped.
			Boolean removeElement = false;
			Cursor cur;
			cur = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT COUNT(*) FROM wo_rr_material_list WHERE Transmitted = 'y' and RN = ?", new String[]{currentMaterialRn});
			if(cur.moveToFirst()) {
				// COUNT(*) is read as a string, so any value other than "0" counts as transmitted.
				if(!cur.getString(0).equals("0")){
					removeElement = true;
					AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
			  		.setIconAttribute(android.R.attr.alertDialogIcon)
			  		.setTitle(R.string.Error)
			  		.setMessage(R.string.TransmittedReqResourceMaterialCannotBeDeleted)
			    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
			    		@Override
			    		public void onClick(DialogInterface arg0, int arg1) {

			    		}})
			    		.setCancelable(false)		
			    		.show();	
				} else {
					removeElement = false;
				}
			}
			cur.close();
			
			//Did we get a reason to block? 
			if(!removeElement) {
				AlertDialog ad  = new AlertDialog.Builder(RequiredResourcesEditMat.this)
		    		.setIconAttribute(android.R.attr.alertDialogIcon)
		    		.setTitle(R.string.Confirm)
		    		.setMessage(getString(R.string.ConfirmMaterialLineRemoval, currentEquipId))
		    		.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			//Remove the material
		    			removeMaterial();
		    		}
		    		}).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Do nothing
						}
		    		}).setCancelable(false).show();
			}
			
			break;
		case 3:
	    	Intent add = new Intent(getBaseContext(), MaterialLookup.class);
	    	Bundle extras = new Bundle();
	    	// Asks the lookup to leave out serialised parts.
	    	extras.putBoolean("excludeSerial", true);
	    	add.putExtras(extras);
			startActivityForResult(add, SEARCH_PARTS);
			break;
		default:
		}
	}
	


	/* Query to update material */
	private void updateData(String[] values){
		try {
			TechAnywhereDroid.getDatabase(this).execSQL("UPDATE wo_rr_material_list SET Quantity = ? , [Part Number] = ? , Description = ?, PartNumberRN = ? WHERE RN = ?", values);
		} catch (Exception e) {
			// The failure is reported and the screen stays open for another try.
			Toast.makeText(RequiredResourcesEditMat.this, R.string.failureToSaveMaterialToastMessage , Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(RequiredResourcesEditMat.this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		setResult(1);
		finish();
	}
	
	//Query to insert material
	private void insertData(String[] values){
		try {
			TechAnywhereDroid.getDatabase(RequiredResourcesEditMat.this).execSQL("INSERT INTO wo_rr_material_list (Quantity, [Part Number], Description, [Equipment Id], [Work Order Id], Transmitted, RN, PartNumberRN) VALUES(?,?,?,?,?,'n',?,?)", values);
		} catch (Exception e) {
			Toast.makeText(RequiredResourcesEditMat.this, R.string.FailedToInsertMaterialToastMessage , Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
		
		Toast.makeText(RequiredResourcesEditMat.this, R.string.savedSuccessfully, Toast.LENGTH_SHORT).show();
		setResult(1);
		finish();
	}
	
	private void removeMaterial(){		
		try { 
			//Delete from working material list
			TechAnywhereDroid.getDatabase(this).execSQL("DELETE FROM wo_rr_material_list WHERE RN = ?", new String[]{currentMaterialRn});
			// Reset before finishing so the flag is clear if this instance is shown again.
			hasClicked = false;
	    	setResult(1);
	    	finish();
		} catch (Exception e) {
			Toast.makeText(RequiredResourcesEditMat.this, R.string.FailedToDeleteMaterialToastMessage, Toast.LENGTH_SHORT).show();
			hasClicked = false;
			return;
		}
	}
}
