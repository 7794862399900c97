/*
 * Static helpers shared across the app: one lazily opened SQLite connection, a process-wide JSON
 * config object, the signed-in technician id and the theme drawables, all held in static fields
 * that any screen may read or replace. Completion checks combine config flags with COUNT queries
 * on the local work-order tables. They return either the first failure as a boolean or every
 * failure as a message list. Other methods format dates, times and numbers, resolve theme colors,
 * and build dialogs for status history, new features and rescheduling. Most config reads throw or
 * fall back when a key is missing, so setDefaultConfigs or restoreConfigsFromString should run
 * first.
 */
package com.lorrilia.techanywhere;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.FileProvider;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.XOi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the fields act as process-wide state and no instance is needed to use
 * any method; a change made by one screen, such as a new config object or a new theme, is seen by
 * every other caller.
 */
public class TechAnywhereDroid {
	
	/**
	 * The shared connection, set by connectToDatabase; getDatabase opens it on first use and every
	 * query in this class goes through that accessor, so it stays null until an open succeeds.
	 */
	public static SQLiteDatabase database;
	public static final String applicationName = "TechAndroid";
	public static final String majorVersionNumber = "4.4";
	public static final String buildNumber = "013";
	public static final String expectedServerDatabaseRevisionLevel = "436";
	public static final String expectedDatastoreVersion = "064";
	public static final String syncMajorVersionNumber = "3.5";
	public static final String syncBuildNumber = "002";
	public static final String syncExpectedDatastoreVersion = "053";
	
	public static final int FTP_NOTIFICATION_GROUP = 8001;
	public static final int notificationGps = 9000;
	
	/**
	 * Filled key by key by setDefaultConfigs and replaced as a whole by restoreConfigsFromString;
	 * getBoolean and getString throw JSONException for an absent key, which is why readers below
	 * either catch it or declare it.
	 */
	public static JSONObject configs = new JSONObject();
	/**
	 * Set by setTechId from the persistent_dictionary row keyed tech_id, and only while still
	 * null; buildRescheduleDialog calls toLowerCase on it, so a null id there ends in the caught
	 * exception and no dialog.
	 */
	public static String TechnicianId;
	public static String TechnicianPassword;
	
	//the following is of the format: JSONArray("theme resource", "drawable color ({whatever theme} listselector)", "drawable color (list error theme)")
	public static final JSONArray themes = new JSONArray();
	/**
	 * Start values only; setTheme overwrites both with the drawables stored at positions 2 and 1
	 * of the chosen themes entry, and leaves them as they are when the index is out of range.
	 */
	public static int listDrawableErrorTheme = R.drawable.default_theme_listview_error_color;
	public static int listSelectorDrawableTheme = R.drawable.dark_theme_listview_select_color;
	
	//default location settings
	public static final boolean DEFAULT_LOCATION_ONLY_GPS = false;
    public static final long DEFAULT_LOCATION_LAST_LOCATION_TIME = 300000; //5 minutes in milliseconds
    public static final long DEFAULT_LOCATION_WAIT = 30000; //30 seconds in milliseconds
    public static final boolean DEFAULT_LOCATION_USE_ANY_IMMEDIATELY = true;
    public static final boolean DEFAULT_LOCATION_USE_PASSIVE = true;
    
    public static final int LORRILIA_BAR_CODE_REQUEST_CODE = 2019;
    /**
     * These four values are the column arguments taken by missingTripleRequirement and the two
     * updateRequirementTable methods; wo_requirement_list stores each one a column further right,
     * because its first column is WOTechRn.
     */
    public static final int REQUIREMENT_TABLE_LABOR = 0;
    public static final int REQUIREMENT_TABLE_MATERIAL = 1;
    public static final int REQUIREMENT_TABLE_MISCELLANEOUS = 2;
    public static final int REQUIREMENT_TABLE_FLAT_RATE = 3;

    //activity result codes
    public static final int homeResult = 18097;
    public static final int changed_theme_result = 98252;
    public static final int migrated_database_result = 98251;
    
    public static String lastErrorMessage;
    
    public static final String timestampingLogFile = "timestamping.txt";
    public static final String targetLogFile = "target.txt";
    
    /**
     * Holds -1 until getNextNotificationId seeds it with a random start; after that each call
     * raises it by one.
     */
    private static int notificationId = -1;
	
	/**
	 * Opens the helper's writable database into the shared field and reports the outcome as the
	 * string form of a two-element array, [true,""] on success or [false, message] on failure; on
	 * failure the field keeps its previous value, which is null before the first successful open.
	 */
	public static String connectToDatabase(Context aContext){
		try{
			database = new SQLiteConnection(aContext).getWritableDatabase();
			return TechAnywhereDroid.getJSONReturnArray(true, "").toString();			
		}
		catch (Exception e){
			e.printStackTrace();
			Log.e("TA: Android Errors", e.getMessage());
			return TechAnywhereDroid.getJSONReturnArray(false, e.getMessage()).toString();
		}
	}
	
	public static void logoff(){
		// Only the password is cleared; TechnicianId and the open database stay as they are.
		TechnicianPassword = null;
	}
	
	public static void setHost(String ip, Context aContext){
		if(!ip.contains("http:") && !ip.contains("https:")){ //the protocol is filled in when the path is read back in getDBXchangePathForViewing()
			ip.contains(":8181");
		}
		
		if(ip.contains(":"))
			ip = ip.trim();
		else
			ip = ip.trim();
		
		// The SELECT decides between UPDATE and INSERT, so calling this again replaces the
		// existing 'url' value instead of adding a second row, and the reader's moveToFirst finds
		// the latest host.
		String[] params = {ip.trim()};
		Boolean exists = false;
		Cursor c = getDatabase(aContext).rawQuery("SELECT value FROM persistent_dictionary WHERE key = 'url'", null);
		if(c.moveToFirst()){
			exists = true;
		}
		c.close();
		if(exists){
			getDatabase(aContext).execSQL("UPDATE persistent_dictionary SET value = ? WHERE key = 'url'", params);
		}
		else{
			getDatabase(aContext).execSQL("INSERT INTO persistent_dictionary (key,value) VALUES ('url',?)", params);
		}
	}
	
	//returns the stored host with its protocol and port filled in
	public static String getDBXchangePathForViewing(Context aContext){
		String path = "";
		String[] test = {};
		try {
			Cursor c = getDatabase(aContext).rawQuery("SELECT value FROM persistent_dictionary WHERE key = 'url'",test);
			if(c.moveToFirst()){
				path = c.getString(0); 			
			}
			c.close();
		} catch (Exception e) {
			// A failed read leaves path empty, and an empty path skips both fix-ups below and
			// comes back as "".
			e.printStackTrace();
		}
		
		if(!path.equals("") && !path.contains("http:") && !path.contains("https:")){
			if(path.contains(":8181")){
				path = "https://"+path;
			}
			else
				path = "http://"+path;
		}
				
		if(path.split(":").length < 3 && !path.equals("")){
			if(path.startsWith("https://"))
				path = path + ":443";
			else
				path = path + ":8080";			
		}

		return path;
	}
	
	//returns path to DBXchange/TechAnywhere folder
	public static String getDBXchangePath(Context aContext){
		// With no stored host this returns only the suffix "/dbxchange/TechAnywhere", because the
		// viewing path is then empty.
		return getDBXchangePathForViewing(aContext) + "/dbxchange/TechAnywhere";
	}
	
	//returns the list of error messages that keep the work order from being completed (empty if there are none)
	public static String[] canWOBeComplete(String workOrderId, String jobRn, String techRn, boolean isQuote, boolean isInventory, Context ctx) throws JSONException{
		// The checks run in a fixed order and each one adds its own message, so the array lists
		// every failure rather than stopping at the first; a missing config key raises
		// JSONException to the caller.
		ArrayList<String> errorMessages = new ArrayList<String>();
		
		Cursor c;
		
		// Metrics are matched by the technician assignment (WOTechRn), unlike the other checks
		// here, which match on the work order id.
		if(configs.getBoolean("configRequireMetrics")){
			String[] params0 = {techRn};
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ",params0);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0"))
					errorMessages.add(ctx.getString(R.string.MetricsMustBeFilledOutForAllEquipment));
			}
			c.close();
		}
		
		String[] params1 = {workOrderId};
		
		// Closing script rows whose RN begins with QA are left out, so only non-QA scripts with an
		// empty Response produce the message.
		c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ? AND Response = '' AND RN NOT LIKE 'QA%'", params1);
		if(c.moveToFirst()){
			if(!c.getString(0).equals("0"))
				errorMessages.add(ctx.getString(R.string.ClosingCallScriptsMustBeFilledOut));
		}
		c.close();
		
		// One message is added per offending equipment row: specified with 'y' in any case,
		// active, and with blank Work Performed after trimming. Three such rows give three
		// messages naming each id and name.
		c = getDatabase(ctx).rawQuery("SELECT [Equipment Id] as Id, [Equipment Name] as Name FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND TRIM([Work Performed]) = '' AND Inactive = 'N'", params1);
		if(c.moveToFirst()){
			while(!c.isAfterLast()){
				errorMessages.add("Work Performed must be filled out for Equipment Id: " + c.getString(0) + " Name: " + c.getString(1));
				c.moveToNext();
			}
		}
		c.close();
		
		// A signature is only demanded for ordinary work orders, so quotes and inventory orders
		// skip this check even when the config asks for signatures.
		if(!isQuote && !isInventory && configs.getBoolean("configRequireSignatureToClose")){
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0"))
					errorMessages.add(ctx.getString(R.string.SignatureRequiredForWorkOrder));
			}
			c.close();
		}
		
		// This and the two line-item checks below add a message only when the table holds no row
		// at all for the work order.
		if(configs.getBoolean("configRequireMaterialToClose")){
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0"))
					errorMessages.add(ctx.getString(R.string.AtLeastOneMaterialEntryRequiredForWorkOrder));
			}
			c.close();
		}
		
		if(configs.getBoolean("configRequireLaborToClose")){
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0"))
					errorMessages.add("At least one labor entry is required for this Work Order.");
			}
			c.close();
		}
		
		if(configs.getBoolean("configRequireMiscToClose")){
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0"))
					errorMessages.add("At least one miscellaneous entry is required for this Work Order.");
			}
			c.close();
		}
		
		String[] array = new String[errorMessages.size()];
		errorMessages.toArray(array);
		return array;
	}

	/**
	 * Returns false at the first unmet requirement and true when all pass. The check helpers
	 * return true when something is missing, so a true result from any of them blocks completion.
	 */
	public static boolean canWOComplete(String woID, Context aContext, String techRn){
		try{
			if(configs.getBoolean("configRequireLaborToClose")){
				if(checkLaborForWO(aContext, woID)){
					return false;
				}
			}
			
			if(configs.getBoolean("configRequireMaterialToClose")){
				if(checkMaterialForWO(aContext, woID)){
					return false;
				}
			}
			
			if(configs.getBoolean("configRequireMiscToClose")){
				if(checkMiscForWO(aContext, woID)){
					return false;
				}
			}
			
			if(configs.getBoolean("configRequireFlatRateToClose")){
				if(checkFlatRateForWO(aContext, woID)){
					return false;
				}
			}
			
			// Unlike the line-item checks, blank work performed is always checked, with no config
			// flag.
			if(checkWOPerformed(aContext, woID)){
				return false;
			}
			
			// Only the first open requirement row of the technician is read; columns 1 to 4 hold
			// labor, material, miscellaneous and flat rate. With no row all four stay empty, so
			// every enabled triple-require flag then fails.
			Cursor c = getDatabase(aContext).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", new String[]{techRn});
			String requiredLabor = "";
			String requiredMaterial = "";
			String requiredMisc = "";
			String requiredFlatRate = "";
			
			if(c.moveToFirst()){
				requiredLabor = c.getString(1).trim();
				requiredMaterial = c.getString(2).trim();
				requiredMisc = c.getString(3).trim();
				requiredFlatRate = c.getString(4).trim();
			}
			c.close();
			
			//actual requirement table checks
			if(configs.getBoolean("configTripleRequireLabor")){
				if(requiredLabor.equals("")){
					return false;
				}
			}
			
			if(configs.getBoolean("configTripleRequireMaterial")){
				if(requiredMaterial.equals("")){
					return false;
				}
			}
			
			if(configs.getBoolean("configTripleRequireMisc")){
				if(requiredMisc.equals("")){
					return false;
				}
			}
			
			if(configs.getBoolean("configTripleRequireFlatRate")){
				if(requiredFlatRate.equals("")){
					return false;
				}
			}
		}
		catch(JSONException e){
			// A missing config key is reported with a toast, and the method then returns true, the
			// same result as when every check passes.
			e.printStackTrace();
			Log.d("TA: Errors", "Error in checking to see if the WO can be completed or not.");
			Toast.makeText(aContext, "Error in checking to see if the WO can be completed or not.", Toast.LENGTH_SHORT).show();
			return true;
		}
		
		return true;
	}
	
	//aColumn is so the calling function can specify what is to be checked: 0 is labor, 1 is material, 2 is misc, 3 is flat rate
	public static boolean missingTripleRequirement(Context aContext, String techRn, int aColumn){
		// A technician with no open requirement row counts as missing, as does a row whose chosen
		// column is blank after trimming; for aColumn 1 the cursor reads index 2, the Material
		// column.
		Cursor c = getDatabase(aContext).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", new String[]{techRn});
		
		if(c.moveToFirst()){
			if(c.getString(aColumn + 1).trim().equals("")){ //add one to get the right index because the 0 index is the WOTechRn
				c.close();
				return true;
			}
		}
		else{
			c.close();
			return true;
		}
		c.close();
		
		return false;
	}
	
	/**
	 * Returns true when the work order has no labor line, despite the name; canWOComplete treats
	 * true as a failure. COUNT(*) always yields exactly one row, so the result of moveToFirst is
	 * not checked.
	 */
	public static boolean checkLaborForWO(Context aContext, String woID){
		Cursor laborQuery = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ?", new String[]{woID});
		laborQuery.moveToFirst();
		if(laborQuery.getString(0).equals("0")){
			laborQuery.close();
			return true;
		}
		else{
			laborQuery.close();
			return false;
		}
	}
	
	/**
	 * Same pattern as checkLaborForWO for wo_material_list: true means the work order has no
	 * material line.
	 */
	public static boolean checkMaterialForWO(Context aContext, String woID){
		Cursor materialQuery = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ?", new String[]{woID});
		materialQuery.moveToFirst();
		if(materialQuery.getString(0).equals("0")){
			materialQuery.close();
			return true;
		}
		else{
			materialQuery.close();
			return false;
		}
	}
	
	/**
	 * Same pattern for wo_other_list, the miscellaneous lines: true means none exist for the work
	 * order.
	 */
	public static boolean checkMiscForWO(Context aContext, String woID){
		Cursor miscQuery = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ?", new String[]{woID});
		miscQuery.moveToFirst();
		if(miscQuery.getString(0).equals("0")){
			miscQuery.close();
			return true;
		}
		else{
			miscQuery.close();
			return false;
		}
	}
	
	/**
	 * Same pattern for wo_flat_rate_list: true means the work order has no flat rate line.
	 */
	public static boolean checkFlatRateForWO(Context aContext, String woID){
		Cursor flatRateQuery = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ?", new String[]{woID});
		flatRateQuery.moveToFirst();
		if(flatRateQuery.getString(0).equals("0")){
			flatRateQuery.close();
			return true;
		}
		else{
			flatRateQuery.close();
			return false;
		}
	}
	
	/**
	 * Returns true when at least one specified, active equipment row still has blank Work
	 * Performed, so true again means something is missing, in line with the checks above.
	 */
	public static boolean checkWOPerformed(Context aContext, String workOrderId){
		Cursor c = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND TRIM([Work Performed]) = '' AND Inactive = 'N'", new String[]{workOrderId});
		c.moveToFirst();
		if(c.getString(0).equals("0")){
			c.close();
			return false;
		}
		else{
			c.close();
			return true;
		}
	}
	
	/**
	 * Builds one message per specified equipment row, listing the required fields that are blank.
	 * The sixteen selected columns line up by index with columnNames below, so the SELECT list and
	 * that array must change together.
	 */
	public static ArrayList<String> checkEquipmentDetailsForWO(String workOrderId, Context ctx){
		ArrayList<String> errorMessages = new ArrayList<String>();
		Cursor c = getDatabase(ctx).rawQuery("SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, StartupDate, Size, UnitofMeasure, [Metrics Id], UnderContract, WarrantyEnd, [PM Agreement Type], [PCRTableRN], LocationAtSite FROM wo_equipment_list WHERE Specified = 'y' AND [Work Order Id] = ?", new String[]{workOrderId});
		
		if(c.moveToFirst()){
			// Column 0, the id, and columns 10 to 14 are never reported whatever the required list
			// says, and configNonEditableEquipFields can add more indexes.
			ArrayList<Integer> nonEditableColumns = new ArrayList<Integer>(); //columns that are not editable by the tech
			nonEditableColumns.add(0);
			nonEditableColumns.add(10);
			nonEditableColumns.add(11);
			nonEditableColumns.add(12);
			nonEditableColumns.add(13);
			nonEditableColumns.add(14);
			
			String configNonEditableEquipFields = "";
			try {
				configNonEditableEquipFields = configs.getString("configNonEditableEquipFields");
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.d("TA: Errors", "Error in configNonEditableEquipFields");
			}
			
			// Both config values are comma-separated column indexes. A non-numeric entry stops
			// parsing at that point but keeps the indexes already added, and indexes outside 0 to
			// 15 match no column, so they have no effect.
			if(!configNonEditableEquipFields.equals("")){
				try{
					String[] temp = configNonEditableEquipFields.split(",");
					for(int i = 0; i < temp.length; i++){
						nonEditableColumns.add(Integer.parseInt(temp[i].trim()));
					}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.d("TA: Errors", "Error in configNonEditableEquipFields");
				}	
			}
			
			ArrayList<Integer> checkEquipmentColumns = new ArrayList<Integer>(); //if a column number is in this list, then check for the presence of data in that column
			String requiredEquipmentDetails = "";
			try {
				requiredEquipmentDetails = configs.getString("configRequiredEquipmentDetails");
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.d("TA: Errors", "Error in configRequiredEquipmentDetails");
			}
			
			if(!requiredEquipmentDetails.equals("")){
				try{
					String[] temp = requiredEquipmentDetails.split(",");
					for(int i = 0; i < temp.length; i++){
						checkEquipmentColumns.add(Integer.parseInt(temp[i].trim()));
					}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.d("TA: Errors", "Error in configRequiredEquipmentDetails");
				}	
			}
			
			String[] columnNames = {"Equip/Service Id",
									"Name",
									"Manufacturer",
									"Manufacturer Yr.",
									"Model",
									"Serial Number",
									"Installed",
									"Startup Date",
									"Size",
									"Unit of Measure",
									"Metrics Id",
									"Under Contract",
									"Warranty End",
									"PM Agreement Type",
									"PCR Table",
									"Location"};
			
			while(!c.isAfterLast()){
				String equipmentString = "Equipment " + c.getString(0) + " - " + c.getString(1) + " is missing the following required fields:\n\n";
				
				boolean missedAnItem = false;
				for(int i = 0; i < c.getColumnCount(); i++){
					if(checkEquipmentColumns.contains(i)){
						// A field is reported only when it is required, blank after trimming and
						// editable. With configRequiredEquipmentDetails "2,5" and a blank
						// Manufacturer, equipment E1 named Pump gives "Equipment E1 - Pump is
						// missing the following required fields:", a blank line, then
						// "Manufacturer".
						if((c.getString(i).trim().equals("") && !nonEditableColumns.contains(i))){
							equipmentString += columnNames[i] + "\n";
							missedAnItem = true;
						}
					}
				}
				// Rows with nothing missing add no message, so an empty list means every specified
				// equipment row passed.
				if(missedAnItem) errorMessages.add(equipmentString);
				c.moveToNext();
			}
		}
		c.close();
		return errorMessages;
	}
	
	/**
	 * Here the sense is direct: true when at least one signature row exists for the work order,
	 * false when there is none.
	 */
	public static boolean checkReceiptForWO(Context aContext, String workOrderId){
		Cursor signatureQuery = getDatabase(aContext).rawQuery("SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?", new String[]{workOrderId});
		signatureQuery.moveToFirst();
		if(signatureQuery.getString(0).equals("0")){
			signatureQuery.close();
			return false;
		}
		else{
			signatureQuery.close();
			return true;
		}
	}
	
	//returns the list of missing metrics, closing call scripts, lines and receipt changes as error messages (empty if there are none)
	public static String[] checkMetricsAndClosingCallScripts(String workOrderId, String jobRn, String techRn, Context ctx, boolean checkSignature) throws JSONException{
		ArrayList<String> errorMessages = new ArrayList<String>();
		
		String[] params1 = {workOrderId};
		String[] params2 = {techRn};
		
		// COD is compared after lowering, so 'Y' and 'y' both mark a COD work order; that flag
		// later decides whether the flat rate checks run.
		boolean isCOD = false;
		Cursor isCODQuery = getDatabase(ctx).rawQuery("SELECT lower(COD) FROM wo_list WHERE [Work Order Id] = ?", params1);
		if(isCODQuery.moveToFirst()){
			if(isCODQuery.getString(0).equals("y")){
				isCOD = true;
			}
		}
		isCODQuery.close();
		
		if(configs.getBoolean("configRequireMetrics")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ", params2);
			if(c.moveToFirst()){
				// When blanks exist a second query lists the distinct equipment ids, one per
				// tab-indented line, so a single message covers them all. The cursor variable then
				// holds that second query, and that is the cursor closed below.
				if(!c.getString(0).equals("0")){
					c.close();
					c = getDatabase(ctx).rawQuery("SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ", params2);
					c.moveToFirst();
					String equipmentIds = "Metrics must be filled out for the following pieces of equipment:";
					while(!c.isAfterLast()){
						equipmentIds += "\n\t" + c.getString(0);
						c.moveToNext();
					}
					errorMessages.add(equipmentIds + "\n");
				}
			}
			c.close();
		}
		
		if(configs.getBoolean("configEnforceClosingCallScriptCheck")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ? AND Response = '' AND RN NOT LIKE 'QA%'", params1);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0")){
					errorMessages.add("Closing Call Scipts must be filled out.");
				}
			}
			c.close();
		}
		
		// Each double-require check adds its message when the line table has no row for the work
		// order; the else branch covers a cursor that returns no row.
		if(configs.getBoolean("configDoubleRequireLabor")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0")){
					errorMessages.add("At least one labor line must be added to the work order.");
				}
			}
			else{
				errorMessages.add("At least one labor line must be added to the work order.");
			}
			c.close();
		}
		
		// The triple check for each kind runs only when its double check is on too, and reads that
		// kind's column of the first open requirement row: 1 labor, 2 material, 3 miscellaneous, 4
		// flat rate. A technician with no open row fails it as well.
		if(configs.getBoolean("configDoubleRequireLabor") && configs.getBoolean("configTripleRequireLabor")){
			Cursor requirementQuery = getDatabase(ctx).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", params2);
			if(requirementQuery.moveToFirst()){
				if(requirementQuery.getString(1).trim().equals("")){
					errorMessages.add("At least one labor line must be added to the work order for the scheduled date.");
				}
			}
			else{
				errorMessages.add("At least one labor line must be added to the work order for the scheduled date.");
			}
			requirementQuery.close();
		}
		
		if(configs.getBoolean("configDoubleRequireMaterial")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0")){
					errorMessages.add("At least one material line must be added to the work order.");
				}
			}
			else{
				errorMessages.add("At least one material line must be added to the work order.");
			}
			c.close();
		}
		
		if(configs.getBoolean("configDoubleRequireMaterial") && configs.getBoolean("configTripleRequireMaterial")){
			Cursor requirementQuery = getDatabase(ctx).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", params2);
			if(requirementQuery.moveToFirst()){
				if(requirementQuery.getString(2).trim().equals("")){
					errorMessages.add("At least one material line must be added to the work order for the scheduled date.");
				}
			}
			else{
				errorMessages.add("At least one material line must be added to the work order for the scheduled date.");
			}
			requirementQuery.close();
		}
		
		if(configs.getBoolean("configDoubleRequireMisc")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ?", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0")){
					errorMessages.add("At least one miscellaneous line must be added to the work order.");
				}
			}
			else{
				errorMessages.add("At least one miscellaneous line must be added to the work order.");
			}
			c.close();
		}
		
		if(configs.getBoolean("configDoubleRequireMisc") && configs.getBoolean("configTripleRequireMisc")){
			Cursor requirementQuery = getDatabase(ctx).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", params2);
			if(requirementQuery.moveToFirst()){
				if(requirementQuery.getString(3).trim().equals("")){
					errorMessages.add("At least one miscellaneous line must be added to the work order for the scheduled date.");
				}
			}
			else{
				errorMessages.add("At least one miscellaneous line must be added to the work order for the scheduled date.");
			}
			requirementQuery.close();
		}
		
		//flat rate lines are only checked on COD work orders unless flat rate is enabled for non-COD work orders
		if(configs.getBoolean("configEnableFlatRateNonCOD") || isCOD){
			if(configs.getBoolean("configDoubleRequireFlatRate")){
				Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ?", params1);
				if(c.moveToFirst()){
					if(c.getString(0).equals("0")){
						errorMessages.add("At least one flat rate line must be added to the work order.");
					}
				}
				else{
					errorMessages.add("At least one flat rate line must be added to the work order.");
				}
				c.close();
			}
		}
		
		// The same COD gate guards the flat rate requirement-row check, so on a non-COD work order
		// with configEnableFlatRateNonCOD off neither flat rate message can appear.
		if(configs.getBoolean("configEnableFlatRateNonCOD") || isCOD){
			if(configs.getBoolean("configDoubleRequireFlatRate") && configs.getBoolean("configTripleRequireFlatRate")){
				Cursor requirementQuery = getDatabase(ctx).rawQuery("SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'", params2);
				if(requirementQuery.moveToFirst()){
					if(requirementQuery.getString(4).trim().equals("")){
						errorMessages.add("At least one flat rate line must be added to the work order for the schedule date.");
					}
				}
				else{
					errorMessages.add("At least one flat rate line must be added to the work order for the schedule date.");
				}
				requirementQuery.close();
			}
		}
		
		// Passes when any specified, active equipment has text in Work Performed, SignedOffWP or
		// ExistingWorkPerformed, so work that was signed off earlier also counts.
		if(configs.getBoolean("configDoubleRequireWorkPerformed")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND (TRIM([Work Performed]) != '' OR TRIM(SignedOffWP) != '' OR TRIM(ExistingWorkPerformed) != '') AND Inactive = 'N'", params1);
			if(c.moveToFirst()){
				if(c.getString(0).equals("0")){
					errorMessages.add("At least one equipment must have work performed.");
				}
			}
			else{
				errorMessages.add("At least one equipment must have work peformed.");
			}
			c.close();
		}
		
		// With signatures required, lines still marked SignedOff = 'n' are reported as added since
		// the last receipt, and so is any non-blank current Work Performed; checkSignature lets
		// the caller skip this whole group.
		if(checkSignature && configs.getBoolean("configRequireSignatureToClose")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n'",params1);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0")){
					errorMessages.add("New Labor lines have been added since the last generated receipt.\n");
				}
			}
			c.close();
			
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n'",params1);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0")){
					errorMessages.add("New Material lines have been added since the last generated receipt.\n");
				}
			}
			c.close();
			
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n'",params1);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0")){
					errorMessages.add("New Misc lines have been added since the last generated receipt.\n");
				}
			}
			c.close();
			
			c = getDatabase(ctx).rawQuery("SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(Specified) = 'y' AND TRIM([Work Performed]) != '' AND Inactive = 'N'",params1);
			if(c.moveToFirst()){
				if(!c.getString(0).equals("0")){
					errorMessages.add("New Work Performed has been added since the last generated receipt.\n");
				}
			}
			c.close();
		}
		
		//check equipment details if the config is true
		boolean requireEquipmentDetailsToComplete = false;
		// Only this key is read inside a catch, so a missing value switches the equipment detail
		// check off instead of raising JSONException like the keys above.
		try{
			requireEquipmentDetailsToComplete = configs.getBoolean("configRequireEquipmentDetailsToComplete");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if(requireEquipmentDetailsToComplete){
			errorMessages.addAll(checkEquipmentDetailsForWO(workOrderId, ctx));
		}
		
		String[] array = new String[errorMessages.size()];
		errorMessages.toArray(array);
		return array;
	}
	
	/**
	 * Joins the strings with glue between neighbours: {"a","b","c"} with ", " gives "a, b, c". A
	 * single element comes back alone, and an empty array returns null rather than "".
	 */
	public static String combine(String[] s, String glue ) {
	    int k = s.length;
	    if(k==0)
	        return null;
	    StringBuilder out = new StringBuilder();
	    out.append( s[0] );
	    for (int x=1;x < k;++x){
	        out.append(glue).append(s[x]);
	    }
	    return out.toString();
	}
	
	/**
	 * Element 0 is the success flag and element 1 the message; connectToDatabase returns this
	 * array as a string.
	 */
	private static JSONArray getJSONReturnArray(boolean status, Object message){
		JSONArray returnArray = new JSONArray();
		returnArray.put(status);
		returnArray.put(message);
		
		return returnArray;
	}
	
	/**
	 * Each entry is [style, list selector drawable, list error drawable]. The order four, dark,
	 * classic matches the 0, 1, 2 values that getTheme maps and the index setTheme reads; a second
	 * call appends another set after the first three.
	 */
	public static void setupThemes() throws JSONException{
		JSONArray four = new JSONArray();
		four.put(R.style.four);
		four.put(R.drawable.default_theme_listview_select_color);
		four.put(R.drawable.default_theme_listview_error_color);
		
		JSONArray dark = new JSONArray();
		dark.put(R.style.dark);
		dark.put(R.drawable.default_theme_listview_select_color);
		dark.put(R.drawable.default_theme_listview_error_color);
		
		JSONArray classic = new JSONArray();
		classic.put(R.style.classic);
		classic.put(R.drawable.default_theme_listview_select_color);
		classic.put(R.drawable.default_theme_listview_error_color);
		
		themes.put(four);
		themes.put(dark);
		themes.put(classic);
	}
	
	/**
	 * Putting a null value removes the key in org.json, so configAttachmentsDirectory and
	 * configDBExchangeFTPHost are absent afterwards and getString on them throws. Keys listed here
	 * are overwritten, and keys already present but not listed are kept.
	 */
	public static void setDefaultConfigs() throws JSONException{
		//restore defaults to this list
		configs.put("configAttachmentsDirectory", null);
		configs.put("configRequireSignatureToClose", true); //allows signature to be bypassed if not required
		configs.put("configRequireLaborToClose", true); //throws error to user if no labor entries are found
		configs.put("configRequireMaterialToClose", true); //throws error to user if no material entries are found
		configs.put("configRequireMiscToClose", true); //throws error to user if no misc entries are found
		configs.put("configRequireWorkPerformedToClose", true);
		configs.put("configRequireMetrics", true);
		configs.put("configDoubleRequireLabor", false); //throws error to user if there are no labor entries
		configs.put("configConfirmStatusChanges", false); //displays a confirmation dialog every time a status has been changed
		configs.put("configEnforceClosingCallScriptCheck", true);
		configs.put("configEnablePurchaseOrders", false); //enables or disables purchase order screen
		configs.put("configEnableNewWO", true);
		configs.put("configEnableNewEquip", true);
		configs.put("configEnableMagTek", false);
		configs.put("configEnableBreaks", false);
		configs.put("configEnableNotes", true);
		configs.put("configEnableEditWOComments", true);
		configs.put("configEnableRefrigerantTracking", false);
		configs.put("configEnableReceivePOs", false);
		configs.put("configPartRunner", false);
		configs.put("displayPayPeriod", false);
		configs.put("configLaborDays", "7");
		configs.put("configEnforceWorkPerformedLimit", false);
		configs.put("configMaxWorkPerformedLength", "1200");
		configs.put("configDaysToRetainCompletedWOs", "14");
		configs.put("configEnableRequiredResources", false);
		configs.put("configEnableQuotes", false);
		configs.put("configSignatureUploads", false);
		configs.put("configDBExchangeFTPHost", null);
		configs.put("configDBExchangeFTPUsername", "tech");
		configs.put("configDBExchangeFTPPassword", "tech");
		configs.put("configSignature", "");
		configs.put("configEnableGPSAlways", true);
		configs.put("configFullReceipt", true);
		configs.put("configCopyReceiptEmailTo", "");
		configs.put("configReceiptEmailSubject", "empty");
		configs.put("configReceiptEmailBody", "TechAnywhere Documents");
		configs.put("configEnforceOriginalCallerCheck", true);
		configs.put("configEnforceOpeningCallScriptCheck", true);
		configs.put("configLaborBillableAlways", false);
		configs.put("configMaterialBillableAlways", false);
		
			// The default SQL entries are query templates. Pipe-delimited tokens such as
			// |workOrderId|, |dateScheduled|, |timeScheduled|, |woTechRn| and |datestamp| mark
			// where a work order's values go, and the metrics templates also carry caret-delimited
			// tokens.
			configs.put("defaultGeneralInvoiceWOInfoSQL", "SELECT 'Invoice for Work Order # |workOrderId| Details', CallType AS [Call Type], Contact AS [Caller], DateCreated AS [Date Created], PONumber AS [Purchase Order], JobId AS [Job #], '|datestamp|' AS [Date Completed] FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultGeneralReceiptWOInfoSQL", "SELECT 'Work Order # |workOrderId| Details', CallType AS [Call Type], Contact AS [Caller], DateCreated AS [Date Created], PONumber AS [Purchase Order], JobId AS [Job #], '|datestamp|' AS [Date Completed] FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultReceiptLeftHeadingSQL", "SELECT 'Site Information', [Site Name], Street, City || ', ' || State || ' ' || Zip, 'Phone: ' || Phone FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultReceiptRightHeadingSQL", "SELECT 'Billing Information', JobInvoiceName, JobInvoiceStreet, CASE WHEN JobInvoiceState != '' THEN JobInvoiceCity || ', ' || JobInvoiceState ELSE '' END || ' ' || JobInvoiceZip FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultInvoiceLeftHeadingSQL", "SELECT 'Site Information', [Site Name], Street, City || ', ' || State || ' ' || Zip, 'Phone: ' || Phone FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultInvoiceRightHeadingSQL", "SELECT 'Billing Information', JobInvoiceName, JobInvoiceStreet, CASE WHEN JobInvoiceState != '' THEN JobInvoiceCity || ', ' || JobInvoiceState ELSE '' END || ' ' || JobInvoiceZip FROM wo_list, static_job_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|' AND wo_list.JobRn = static_job_list.JobRn LIMIT 1");
			configs.put("defaultRecommendSQL", "SELECT [Equipment Name], Recommendation, e.[Equipment Id] FROM wo_recommendation_list AS r, wo_equipment_list AS e WHERE r.[Work Order Id] = '|workOrderId|' AND e.[Work Order Id] = r.[Work Order Id] AND e.[Equipment Id] = r.[Equipment Id] AND Specified = 'y' AND lower(Inactive) = 'n'");
			// The Short variants repeat the full queries with an extra SignedOff = 'n' or
			// Transmitted = 'n' filter, so they cover only lines not yet signed off or
			// transmitted.
			configs.put("defaultShortRecommendSQL", "SELECT [Equipment Name], Recommendation, e.[Equipment Id] FROM wo_recommendation_list AS r, wo_equipment_list AS e WHERE r.[Work Order Id] = '|workOrderId|' AND e.[Work Order Id] = r.[Work Order Id] AND e.[Equipment Id] = r.[Equipment Id] AND Specified = 'y' AND lower(Inactive) = 'n' AND r.Transmitted = 'n'");
			configs.put("defaultRecommendCountSQL", "SELECT MAX(Recommendation) FROM wo_recommendation_list AS r, wo_equipment_list AS e WHERE r.[Work Order Id] = '|workOrderId|' AND r.[Work Order Id] = e.[Work Order Id] AND r.[Equipment Id] = e.[Equipment Id] AND Specified = 'y' AND lower(Inactive) = 'n'");
			configs.put("defaultShortRecommendCountSQL", "SELECT MAX(Recommendation) FROM wo_recommendation_list AS r, wo_equipment_list AS e WHERE r.[Work Order Id] = '|workOrderId|' AND r.[Work Order Id] = e.[Work Order Id] AND r.[Equipment Id] = e.[Equipment Id] AND Specified = 'y' AND lower(Inactive) = 'n' AND r.[Transmitted] = 'n'");
			configs.put("defaultWorkRequestedSQL", "SELECT [Work Requested] FROM wo_list WHERE [Work Order Id] = '|workOrderId|' AND [Date Scheduled] = '|dateScheduled|' AND [Time Scheduled] = '|timeScheduled|'");
			configs.put("defaultAppendixEquipSQL", "SELECT [Equipment Name] || ' (' || [Equipment Id] || ')', Model, Manufacturer, [Serial Number], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND [Equipment Id] IN (SELECT EquipmentId FROM wo_metrics_list WHERE WOTechRN = '|woTechRn|' AND TRIM(MetricsMeasurement) != '')");
			configs.put("defaultEquipSQL", "SELECT [Equipment Name] || ' (' || [Equipment Id] || ')', Model, Manufacturer, [Serial Number], CASE WHEN WorkRequested = '' THEN '' ELSE '<b>Work Requested</b>\n' || WorkRequested || '\n\n' END || '<b>Work Performed</b>\n' || ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND Specified = 'y' AND lower(Inactive) = 'n' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = '|woTechRn|' AND MetricsMeasurement != '') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = '|workOrderId|') OR [Work Performed] != '' OR SignedOffWP != '' OR ExistingWorkPerformed != '')");
			configs.put("defaultAppendixShortEquipSQL", "SELECT [Equipment Name] || ' (' || [Equipment Id] || ')', Model, Manufacturer, [Serial Number], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND [Equipment Id] IN (SELECT EquipmentId FROM wo_metrics_list WHERE WOTechRN = '|woTechRn|' AND TRIM(MetricsMeasurement) != '' AND Transmitted = 'n')");
			configs.put("defaultShortEquipSQL", "SELECT [Equipment Name] || ' (' || [Equipment Id] || ')', Model, Manufacturer, [Serial Number], CASE WHEN WorkRequested = '' THEN '' ELSE '<b>Work Requested</b>\n' || WorkRequested || '\n\n' END || '<b>Work Performed</b>\n' || [Work Performed], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND Specified = 'y' AND lower(Inactive) = 'n' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND BillQty != '0') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = '|woTechRn|' AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = '|workOrderId|' AND Transmitted = 'n') OR [Work Performed] != '')");
			// A WHERE 1=2 template returns no rows but still reports the table's columns.
			configs.put("defaultBlankAppendixEquipCountSQL", "SELECT * FROM wo_equipment_list WHERE 1=2");
			configs.put("defaultAppendixEquipCountSQL", "SELECT [Equipment Name], Model, Manufacturer, [Serial Number], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND [Equipment Id] IN (SELECT EquipmentId FROM wo_metrics_list WHERE WOTechRN = '|woTechRn|' AND TRIM(MetricsMeasurement) != '')");
			configs.put("defaultAppendixShortEquipCountSQL", "SELECT [Equipment Name], Model, Manufacturer, [Serial Number], [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = '|workOrderId|' AND [Equipment Id] IN (SELECT EquipmentId FROM wo_metrics_list WHERE WOTechRN = '|woTechRn|' AND TRIM(MetricsMeasurement) != '' AND Transmitted = 'n')");
			configs.put("defaultInvoiceLaborSQL", "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, CASE WHEN substr(ROUND(SUM(Price)), length(ROUND(SUM(Price),2))-2, 1) = '.' THEN ROUND(SUM(Price),2) ELSE ROUND(SUM(Price),2) || '0' END AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = '|workOrderId|' AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date");
			configs.put("defaultInvoiceLaborTotalSQL", "SELECT SUM(BillHours) FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillHours AS REAL) != 0");
			configs.put("defaultInvoiceMaterialSQL", "SELECT [Equipment Id] AS Equipment, [Part Number] AS Item, Description, BillQty AS Quantity, [Unit Price] AS Price, Price AS [Extd Price] FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != 0");
			configs.put("defaultInvoiceMiscSQL", "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, wo_other_list.[Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != 0"); 
			configs.put("defaultInvoiceFlatRateSQL", "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = '|workOrderId|'"); 
			configs.put("defaultPayListSQL", "SELECT [Sales Tax Rate], CASE WHEN SUBSTR(SUM([Sales Tax]), LENGTH(SUM([Sales Tax]))-1, 2) LIKE '%.%' THEN SUM([Sales Tax]) || '0' ELSE SUM([Sales Tax]) END, CASE WHEN SUBSTR(SUM([Invoice Total]), LENGTH(SUM([Invoice Total])) - 1, 2) LIKE '%.%' THEN SUM([Invoice Total]) || '0' ELSE SUM([Invoice Total]) END FROM wo_transaction_list WHERE [Work Order Id] = '|workOrderId|'");
			configs.put("defaultPaymentSQL", "SELECT PaymentMethod, CASE WHEN MaskedCreditCard != '' THEN MaskedCreditCard ELSE CheckNumber END, Amount FROM wo_transaction_line_list WHERE [Work Order Id] = '|workOrderId|'");
			configs.put("defaultDiscountTotalSQL", "SELECT MAX(Discount) FROM wo_discount_list WHERE [Work Order Id] = '|workOrderId|'");
			configs.put("defaultShortDiscountTotalSQL", "SELECT MAX(Discount) FROM wo_discount_list WHERE [Work Order Id] = '|workOrderId|' AND Transmitted = 'n'");
			configs.put("defaultDiscountsSQL", "SELECT CASE WHEN DiscountPercentage != '' THEN Description || ' (' || DiscountPercentage || '%)' ELSE Description END as Description, Discount FROM wo_discount_list WHERE [Work Order Id] = '|workOrderId|'");
			configs.put("defaultShortDiscountsSQL", "SELECT CASE WHEN DiscountPercentage != '' THEN Description || ' (' || DiscountPercentage || '%)' ELSE Description END as Description, Discount FROM wo_discount_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff= 'n'");
			configs.put("defaultReceiptLaborSQL", "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = '|workOrderId|' AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date");
			configs.put("defaultReceiptLaborTotalSQL", "SELECT SUM(BillHours) FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillHours AS REAL) != 0");
			configs.put("defaultReceiptMaterialSQL", "SELECT [Equipment Id] AS Equipment, [Part Number] AS Item, Description, BillQty AS Quantity FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != 0");
			configs.put("defaultReceiptMiscSQL", "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND CAST(BillQty AS REAL) != '0'");
			configs.put("defaultReceiptFlatRateSQL", "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = '|workOrderId|'"); 
			configs.put("defaultShortInvoiceLaborSQL", "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, CASE WHEN substr(ROUND(SUM(Price)), length(ROUND(SUM(Price),2))-2, 1) = '.' THEN ROUND(SUM(Price),2) ELSE ROUND(SUM(Price),2) || '0' END AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = '|workOrderId|' AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date");
			configs.put("defaultShortInvoiceLaborTotalSQL", "SELECT SUM(BillHours) FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0");
			configs.put("defaultShortInvoiceMaterialSQL", "SELECT [Equipment Id] AS Equipment, [Part Number] AS Item, Description, BillQty AS Quantity, [Unit Price] AS Price, Price AS [Extd Price] FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0");
			configs.put("defaultShortInvoiceMiscSQL", "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0"); 
			configs.put("defaultShortInvoiceFlatRateSQL", "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n'"); 
			configs.put("defaultShortPayListSQL", "SELECT [Sales Tax Rate], CASE WHEN SUBSTR(SUM([Sales Tax]), LENGTH(SUM([Sales Tax]))-1, 2) LIKE '%.%' THEN SUM([Sales Tax]) || '0' ELSE SUM([Sales Tax]) END, CASE WHEN SUBSTR(SUM([Invoice Total]), LENGTH(SUM([Invoice Total])) - 1, 2) LIKE '%.%' THEN SUM([Invoice Total]) || '0' ELSE SUM([Invoice Total]) END FROM wo_transaction_list WHERE [Work Order Id] = '|workOrderId|' AND Transmitted = 'n'");
			configs.put("defaultShortPaymentSQL", "SELECT PaymentMethod, CheckNumber, Amount FROM wo_transaction_line_list WHERE [Work Order Id] = '|workOrderId|' AND Transmitted = 'n'");
			configs.put("defaultShortReceiptLaborSQL", "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = '|workOrderId|' AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date");
			configs.put("defaultShortReceiptLaborTotalSQL", "SELECT SUM(BillHours) FROM wo_labor_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0");
			configs.put("defaultShortReceiptMaterialSQL", "SELECT [Equipment Id] AS Equipment, [Part Number] AS Item, Description, BillQty AS Quantity FROM wo_material_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0");
			configs.put("defaultShortReceiptMiscSQL", "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n' AND CAST(BillQty AS REAL) != '0'");
			configs.put("defaultShortReceiptFlatRateSQL", "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = '|workOrderId|' AND SignedOff = 'n'"); 
			// Each width list holds one fraction of the table width per column, and each list sums
			// to 1. The receipt list is 0.15 + 0.20 + 0.55 + 0.10 for four columns, and the
			// invoice list is 0.10 + 0.10 + 0.40 + 0.15 + 0.15 + 0.10 for six.
			configs.put("defaultReceiptAdditionalChargesColumnWidths", "0.15,0.20,0.55,0.10");
			configs.put("defaultInvoiceAdditionalChargesColumnWidths", "0.10,0.10,0.40,0.15,0.15,0.10");
			configs.put("defaultLaborTotalColumnWidths", "0.8,0.2");
			configs.put("defaultMetricColumnWidths", "0.25,0.25,0.25,0.25");
			configs.put("defaultQuoteHeadingSQL", "SELECT 'Quote for Work Order # |workOrderId| Details', '|datestamp|' AS Date, '|tech_name|' AS [Submitted By], '|process|' AS Status FROM wo_list LIMIT 1");
			configs.put("defaultQuoteEquipSQL", "SELECT DISTINCT [Equipment Name], Model, Manufacturer, [Serial Number], [Equipment Id] FROM wo_equipment_list, wo_quote_list WHERE wo_equipment_list.[Work Order Id] = wo_quote_list.[Work Order Id] AND wo_equipment_list.[Equipment Id] = wo_quote_list.EquipmentId AND wo_quote_list.EquipmentId IN (SELECT EquipmentId FROM wo_quote_list WHERE QuoteScopeRN IN (|quoteRNList|))");
			configs.put("configDisplayMetricsOnReceipts", false);
			configs.put("defaultMetricsSQL", "SELECT CASE WHEN RN IN (SELECT MIN(RN) FROM wo_metrics_list WHERE EquipmentId = '^0,0,4^' AND WOTechRn = '|woTechRn|' AND TRIM(MetricsMeasurement) != '' GROUP BY DescCategory) THEN DescCategory ELSE '' END AS CATEGORY, substr(Description, length(DescCategory)+2, length(Description)) as Description, MetricsMeasurement FROM wo_metrics_list WHERE EquipmentId = '^0,0,4^' AND WOTechRn = '|woTechRn|' AND TRIM(MetricsMeasurement) != '' ORDER BY LOWER(DescCategory), RN");
			configs.put("defaultMetricsHeadingSQL", "SELECT * FROM wo_metrics_list WHERE EquipmentId = '^0,0,5^' AND WOTechRn = '|woTechRn|' AND TRIM(MetricsMeasurement) != ''");
			configs.put("defaultBlankMetricsSQL", "SELECT 0,0,0 FROM wo_metrics_list WHERE 1 = 2");
			configs.put("configHideWOInformation", ""); //comma-separated X,Y,Z list, where 1 = Work Request, 2 = Description, 3 = Users, 4 = Wait Time
			configs.put("configDisplayWOName", true);
			configs.put("configReduceMetricListForSync", false);
			configs.put("configReduceEquipmentListForSync", false);
			configs.put("configCheckOnsiteChanges", false);
			configs.put("configGPSRangeForAcceptableStatusChanges", 500); //in meters
			configs.put("configAutoGenerateTravelToOnsite", false); //auto generates travel and onsite time on status changes
			configs.put("configUseGoogleForTravelToOnsite", true);
			configs.put("configRoundingVariableTravelToOnsite", 60);
			configs.put("configRoundingVariableOnsite", 60);
			configs.put("configRoundUpTravelToOnsite", true); //true = round up, false = round down
			configs.put("configRoundUpOnsite", true); //true = round up, false = round down
			configs.put("configRoundingVariableTravelToOnsiteForBillable", 4); //15 min
			configs.put("configRoundingVariableOnsiteForBillable", 4); //15 min
			configs.put("configRoundUpTravelToOnsiteForBillable", true); //true = round up, false = round down
			configs.put("configRoundUpOnsiteForBillable", true); //true = round up, false = round down
			configs.put("configLaborTypeForTravel", "");
			configs.put("configOvertimeRule", "none");
			configs.put("configOtherRateIdForReimbursableTravel", "");
			configs.put("configCompleteNonCODWOsAfterReceipt", false);
			configs.put("configSelectStatusAfterReceipt", false); //allow user to select status after receipt is e-mailed
			configs.put("configSummaryScreenStyle", "wide"); //can also be "tall" to place equipment/labor/material/misc buttons in a vertical list on the left side
			configs.put("configAllowEmailEdit", false); //true means don't hide configReceiptEmailTo, false means hide it
			configs.put("configStatusTreatAsComplete", ""); //comma-separated list of statuses that are considered complete and should be considered along with completed WOs
			configs.put("configNonEditableEquipFields", ""); //comma-separated list of equipment column numbers to make non-editable by the tech
			configs.put("configAddLaborForFlatRate", false); //false means don't add labor lines
			configs.put("configShowEquipWorkRequested", true); //false means don't show work requested in summary screen as part of equipment
			configs.put("configSelectTechNewWO", false); //false means the new WO is automatically assigned to the current technician, true means the current tech can select a different tech to assign the WO to
			configs.put("configEnableDiscounts", false);
			configs.put("configEnableFlatRateBilling", false);
			configs.put("configTimestampFormat", "MMM dd, yyyy - h:mm:ss a");
			configs.put("configEnableStatusWarning", false);
			configs.put("configNewWOWebLogs", false);
			configs.put("configAutoCompleteCOD", true);
			configs.put("configRequiredEquipmentDetails", ""); //comma-separated list of equipment detail column numbers that must be filled out
			configs.put("configRequireEquipmentDetailsToComplete", false); //throws error to user if required equipment details are missing when completing the WO
			configs.put("configReceiptEmailSelection", "manual"); //can be manual or automatic
			configs.put("configEnableMagTekLive", true);
			configs.put("configEnablePMsFromExistingEquipment", true); //true means that existing equipment is used to generate PMs
			configs.put("configExcludedFMViewableExtensions", "");
			configs.put("configOverheadPO", true); 
			configs.put("configEnablePayrollWarnings", true); 
			configs.put("configPayrollWarningDays", 3); //number of days before pay date to start showing payroll warnings
			configs.put("configEnableFMViewableFlag", false);
			configs.put("configEnableEquipUserFields", true);
			configs.put("configNoneditableUserDefinedEquipFields", "");
			configs.put("configLimitToTruckStock", false);
			configs.put("configDisplaySeverityDialog", false); //determines if to display confirmation dialog for severity selection
			configs.put("configDoubleRequireMaterial", false);
			configs.put("configDoubleRequireMisc", false);
			configs.put("configDoubleRequireWorkPerformed", false);
			configs.put("configEnableLaborTimepicker", false);
			configs.put("configTimepickerRoundingRule", "off");
			configs.put("configShowEquipEstHrs", true); //determine whether to show or hide the equipment estimated hours on the summary screen
			configs.put("configReceiptHideLocation", false); //determine whether to show or hide the location coordinates on the receipt screen
			configs.put("configDefaultRefrigerantSystemID", true);
			configs.put("configTimepickerOnly", false);
			configs.put("configRequireQA", false);
			configs.put("configEnableWPDate", true); //true means to display the date on work performed
			configs.put("configNoteEmailTo", ""); //the e-mail address to send notes to. blank means don't enable the send to e-mail functionality
			configs.put("configAllowZeroDollarFlatRates", false);
			configs.put("configRRStatusChange", true);
			configs.put("configAutoCheckMissingPOItems", false);
			configs.put("configReduceInventoryListForSync", false);
			configs.put("configEnableRecommendations", true);
			configs.put("configFTPSecure", false);
			configs.put("configEnableFlatRateNonCOD", false);
			configs.put("configAddMaterialForFlatRate", false);
			configs.put("configPayWeekStartDate", -1);
			configs.put("configAutoTravelMiles", -1);
			configs.put("configUnpaidMilesFromToHome", 0);
			
			configs.put("hour_list_step_size", -1);
			configs.put("hour_list_min", -1);
			configs.put("hour_list_max", -1);
			configs.put("wo_status_sort", "travel,onsite");
			
			configs.put("log_timestamping", false);
			
			configs.put("configEnableExistingEquip", true);
			configs.put("configAddTripCharge", false);
			configs.put("configAutoEntriesEditable", true);
			configs.put("configSendLaborOnStatusChange", true); //send labor line on status change
			configs.put("configOverheadLaborRate", -1);
			configs.put("configQuoteMethod", "original");
			configs.put("configEnableExistingQuoteTab", true);
			configs.put("configEnableApprovedQuoteTab", true);
			
			configs.put("configRescheduleSelectTech", false);
			configs.put("configStatusTreatAsRescheduled", "");
			configs.put("configRescheduleSelectStatus", "unacknowledged");
			configs.put("configCapitalizeEquipFields", false);
			
			configs.put("configAddEquipmentWorkOrderWarning", false);
			
			// The triple-require flags are checked against wo_requirement_list by canWOComplete
			// and checkMetricsAndClosingCallScripts, while the double-require flags count rows in
			// the line tables themselves.
			configs.put("configTripleRequireLabor", false);
			configs.put("configTripleRequireMaterial", false);
			configs.put("configTripleRequireMisc", false);
			configs.put("configRequireFlatRateToClose", false);
			configs.put("configDoubleRequireFlatRate", false);
			configs.put("configTripleRequireFlatRate", false);
			
			configs.put("configEnableWPTechId", false);
			configs.put("configWPDateFormat", ""); //SimpleDateFormat pattern; blank uses the device date format
			configs.put("configApprovedQuoteOtherRateId", "|none|");
			
			configs.put("configEnableAddPOButton", false);
			configs.put("configOnlyServiceComputePO", false);
			configs.put("configQuotesForSites", true);
			configs.put("configXOEyePartner", "");
			configs.put("configXOEyeSecret", "");
			configs.put("configAllowLaborDescriptionEdits", false);
			configs.put("billable_hour_list_step_size", -1);
			configs.put("billable_hour_list_min", -1);
			configs.put("billable_hour_list_max", -1);
			configs.put("configEnableReplaceEquipment", false);
			configs.put("configAutoDatabaseBackups", false);
			configs.put("configNewBackupDatabasePerHour", 4);
			configs.put("configRetainBackupDatabaseDays", 14);
			configs.put("configDefaultTheme", 0);
			configs.put("configDisableBreakDescription", false);
			configs.put("configLaunchMessage", "");
			configs.put("configTimeEntryMessage", "");
			configs.put("configClockInDescription", "");
			configs.put("configClockOutDescription", "");
			configs.put("configEmailSubjectDateFormat", "yyyy-MM-dd"); //SimpleDateFormat pattern
			configs.put("configShowSiteHistoryPricing", false);
			configs.put("configShowRefTrackingSubmitDialog", false); //displays a confirmation dialog every time on submit for RefTracking data before sending it.
			configs.put("configOnsiteMessage", "");
			configs.put("configDisplayRefTrackingOnReceipts", false);
			configs.put("configStartOpeningScriptsWith", "|"); //default is pipe: put intended character inside quotes
			configs.put("configEnableQuoteDiscounts", false);
			configs.put("configSkipFTPDownloads", true);
			configs.put("configCompressJPEGPercentage", 80);
			configs.put("configOnlyJPEGUploads", false);
			configs.put("configShowRequiredResourcesWarning", true);
			configs.put("configRecordRefTracking", false);
			configs.put("configDiscountMemberText", "");
			configs.put("configDiscountNonmemberText", "");
			configs.put("configAutoQuoteDiscountPercentage", -1);
			configs.put("configAllowQuoteEmails", false);
			configs.put("configQuoteEmailToServiceManager", false);
			configs.put("configEnableTimeReview", true);
			configs.put("configUseAnyLocationImmediately", true);
			configs.put("configRequireGPS", false);
			configs.put("configAllowPassiveLocation", true);
			configs.put("configLastLocationTime", 300000); //5 minutes in milliseconds
			configs.put("configLocationWaitTimeout", 30000); //30 seconds in milliseconds
			configs.put("configEnableAutoDocumentUploads", false);
			configs.put("configEnableWOUserFields", false);
			configs.put("configNoneditableUserDefinedWOFields", "");
			configs.put("configAlwaysUseLorriLiaBarCodeScanner", false);
			configs.put("configEnableEP", false);
			configs.put("configEnableEPLive", false);
			configs.put("configEnableMarketplace", false);
			configs.put("configDisplayPicsOnReceipts", false);
			configs.put("configFlatRateLevelFromPriceLevel", true);
			configs.put("configEnableDBFleet", false);
			configs.put("configEnableTargetIntegration", false);
			configs.put("configEnableTargetIntegrationLive", true);
			configs.put("configTargetCompanyName", "");
			configs.put("configTargetCompanyId", -1);
			configs.put("log_target", true);
			configs.put("configEnableSpecialBarCodeParsing", false);
			configs.put("configHideOverheadHistory", false);
			configs.put("configEnableEPRecurring", true);
			configs.put("configDisplayHeaderOnAllPages", true);
			configs.put("configDefaultTechNameForSigneeField", false);
			configs.put("configRequireXOiVisionJobToClose", true);
			configs.put("defaultXOiSQL", "SELECT 'Work Order Photos/Videos','<a href=''|xoiLink|''>Click here to view the photos/videos of your service today.</a>'");
			configs.put("configEnableDeeplinkXOiIntegration", false);
			configs.put("limitedReleaseTesting", false);
	}
	
	/* Check to see if any children (material or misc) are attaching to a PO line
	 * isMaterial checks wo_material_list, otherwise wo_other_list is checked
	 */
	public static boolean materialFromPO(String rnToCheck, boolean isMaterial, Context aContext){
		String query = "";
		if(isMaterial)
			query = "SELECT COUNT(*) FROM wo_material_list WHERE [PO#] != '' and RN = ?";
		else
			query = "SELECT COUNT(*) FROM wo_other_list WHERE [PO#] != '' and RN = ?";
		
		String[] params = {rnToCheck};
		
		Cursor c = getDatabase(aContext).rawQuery(query, params);
		// True when the row with that RN has a non-empty PO# column; an RN that matches no row
		// counts zero and returns false.
		if(c.moveToFirst()){
			if(c.getString(0).equals("0")){
				c.close();
				return false;
			}
			else{
				c.close();
				return true;
			}
		}
		
		c.close();
		return true;
	}
	
	/**
	 * Both the IMPORTED and the PO label map to the theme's accent color in the hex form produced
	 * by getThemeColor.
	 */
	public static HashMap<String, String> buildRightTextMapForImportedText(Activity activity, int theme){
		HashMap<String, String> rightText = new HashMap<String, String>();
		String color = getThemeColor(activity, theme);
		rightText.put("IMPORTED", color);
		rightText.put("PO", color);
		return rightText;
	}
	
	/**
	 * Masks off the alpha byte so the color prints as six hex digits: 0xFF1E88E5 gives "#1E88E5".
	 * The classic and dark styles each get their own color, and any other theme value falls back
	 * to the third.
	 */
	public static String getThemeColor(Activity activity, int theme){
		String color = "";
		if(theme == R.style.classic){
			color = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.CLASSIC_GREEN)));
		}
		else if(theme == R.style.dark){
			color = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.DARK_THEME_BLUE)));
		}
		else{
			color = String.format("#%06X", (0xFFFFFF & activity.getResources().getColor(R.color.LORRILIA_BLUE)));
		}
		return color;
	}
	
	/**
	 * Replaces the whole config object, so keys missing from the string are gone afterwards; text
	 * that doesn't parse leaves the current configs in place.
	 */
	public static void restoreConfigsFromString(String configs){
		try {
			TechAnywhereDroid.configs = new JSONObject(configs);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Error in attempting to restore configs");
		}
	}
	
	/**
	 * month is zero-based as in Calendar, so one is added before padding: month 8 and day 3 give
	 * "-09-03", and month 9 gives "10" with no padding.
	 */
	public static String formatDateString(int year, int month, int day){
		String monthString = month < 9 ? "0" + String.valueOf(month+1) : String.valueOf(month+1);
		String dayString = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
		return year + "-" + monthString + "-" + dayString;
	}
	
	/**
	 * Validates partial numeric input. Blank text fails, a lone "." passes only when negatives are
	 * allowed, a value not below max fails, more fraction digits than maxDecimals fail, and zero
	 * fails unless negatives are allowed. Text BigDecimal can't parse, such as "-", throws
	 * NumberFormatException, which returnTextForBigDecimalConversion is there to avoid.
	 */
	public static boolean checkNumbericField(String text, BigDecimal max, int maxDecimals, boolean allowNegative){
		if(text.equals("")){
			return false;
		}
		else if(allowNegative && text.equals(".")){
			return true;
		}
		else if(!allowNegative && text.equals(".")) {
			return false;
		}
		
		BigDecimal value = new BigDecimal(text);
		
		// compareTo gives -1 only when value is below max, so a value equal to max already fails.
		// With max 100 and 2 decimals, "99.99" passes and "12.345" fails on its three fraction
		// digits.
		if(value.compareTo(max) != -1){
			return false;
		}
		else if(text.contains(".") && !text.endsWith(".")){
			String[] temp = text.split("\\.");
			int length = temp[1].length();
			if(length > maxDecimals){
				return false;
			}
		}
		if(value.equals(new BigDecimal("0")) && !allowNegative){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Turns "HH:mm" into 12-hour text: "13:05" gives "1:05 PM", "00:30" gives "12:30 AM" and
	 * "12:00" gives "12:00 PM". The hour isn't padded, and the minutes are copied as given.
	 */
	public static String convertTime(String time){
		String[] split = time.split(":");
		int hours = Integer.parseInt(split[0]);
		boolean isAM = true;
		if(hours > 11){
			isAM = false;
			hours -= 12;
		}
		
		if(hours == 0){ //12 AM or 12 PM
			hours = 12;
		}
		
		return isAM ? hours + ":" + split[1] + " AM" : hours + ":" + split[1] + " PM";
	}
	
	/**
	 * Each entry is appended after a blank line and a dash, so two errors give the heading, then
	 * "\n\n-first" and "\n\n-second".
	 */
	public static String prepareErrorMessage(ArrayList<String> errorList){
		String message = "Please correct the following errors before saving:";
		for(int i = 0; i < errorList.size(); i++){
			message += "\n\n-" + errorList.get(i);
		}
		return message;
	}
	
	/**
	 * Same layout as the overload above, with the caller's own heading.
	 */
	public static String prepareErrorMessage(String message, ArrayList<String> errorList){
		for(int i = 0; i < errorList.size(); i++){
			message += "\n\n-" + errorList.get(i);
		}
		return message;
	}
	
	/**
	 * Starts with no heading, so the result opens with a blank line before the first dash.
	 */
	public static String prepareErrorMessage(String[] errorList){
		String message = "";
		for(int i = 0; i < errorList.length; i++){
			message += "\n\n-" + errorList[i];
		}
		return message;
	}
	
	/**
	 * The span covers the whole text, from 0 to its length, with no span flags.
	 */
	public static CharSequence setTextStyleItalic(CharSequence text) {
		StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
	    SpannableString ss = new SpannableString(text);         
	    ss.setSpan(styleSpan, 0, text.length(), 0);                       
	    return ss;          
	}
	
	
	/**
	 * Hours are copied as typed, while minutes are rounded half up to a whole number: "1.5" gives
	 * "1 hr 30 mins (1.5 hrs)", and "0.333" gives 19.98 minutes, shown as 20.
	 */
	public static String convertDecimalTime(String time){
        String hours = "0";
        String minutes = "0";
        if(time.contains(".")){
            BigDecimal hourConverstion = new BigDecimal(60);
            BigDecimal minuteConverstion = new BigDecimal(100);
            String[] split = time.split("\\.", -1);
            hours = split[0];
            // The digits after the point are read as the decimal fraction of an hour. For example, "2.25"
            // gives 25 / 100 * 60 = 15, which displays as "2 hr 15 mins (2.25 hrs)". Input with no
            // point shows 0 hr 0 mins.
            minutes = new BigDecimal("0." + split[1]).multiply(hourConverstion).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
        }

        return hours + " hr " + minutes + " mins (" + time + " hrs)";
    }
	
	/**
	 * Relies on setupThemes having filled themes; an index outside it is swallowed, and both
	 * drawables keep their values.
	 */
	public static void setTheme(int index){
		try {
			JSONArray theme = themes.getJSONArray(index);
			listSelectorDrawableTheme = theme.getInt(1);
			listDrawableErrorTheme = theme.getInt(2);
		} catch (JSONException e) {}
	}
	
	//returns the theme colors in the order of: green, yellow, red, grey
	public static int[] getGYRG(Activity activity){
		// The TypedValue is reused for all four lookups, and each data value is copied out before
		// the next resolveAttribute overwrites it.
		final TypedValue value = new TypedValue();
		final Resources.Theme theme = activity.getTheme();
		
		theme.resolveAttribute(R.attr.green, value, true);
		int green = value.data;
		theme.resolveAttribute(R.attr.yellow, value, true);
		int yellow = value.data;
		theme.resolveAttribute(R.attr.red, value, true);
		int red = value.data;
		theme.resolveAttribute(R.attr.grey, value, true);
		int grey = value.data;
		
		return new int[]{green,yellow,red,grey};
	}
	
	/**
	 * Returns the data of the theme's topBarColor attribute after resolving references; a color
	 * attribute gives its ARGB int.
	 */
	public static int getTopBarColor(Context context){
		final TypedValue value = new TypedValue();
	    context.getTheme().resolveAttribute(R.attr.topBarColor, value, true);
	    return value.data;
	}
	
	/**
	 * True as soon as any element equals value; an empty array gives false.
	 */
	public static boolean arrayContainsValue(boolean[] array, boolean value){
		for(int i = 0; i < array.length; i++){
			if(array[i] == value){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pads to at least two fraction digits: "5" gives "5.00", "5." gives "5.00", "5.1" gives
	 * "5.10", and "5.123" comes back unchanged with no rounding. The -1 limit keeps the empty part
	 * after a trailing point, so "5." counts zero decimals.
	 */
	public static String convertToTwoDecimalPlaces(String value){
		if(value.contains(".")){
			String[] temp = value.split("\\.", -1);
			int decimalPlaces = temp[1].length();
			if(decimalPlaces == 0){
				value += "00";
			}
			else if(decimalPlaces == 1){
				value += "0";
			}
		}
		else{
			value += ".00";
		}
		
		return value;
	}
	
	/**
	 * Only the less-than-ten test decides, so 7 gives "07", 12 gives "12", and negative numbers
	 * also get a zero in front.
	 */
	public static String addLeadingZero(int number){
		if(number < 10) return "0" + number;
		return number+"";
	}
	
	/**
	 * Matches the offset and daylight flag exactly as doubles, for -3, -3.5 and each whole offset
	 * from -4 to -10. Any other pair falls through to a UTC label: zone -4.5 with daylight 0 gives
	 * "UTC-4.5", and any non-zero daylight adds the daylight savings suffix.
	 */
	public static String getTimeZoneAbbreviation(double zone, double daylight){
		if(zone == -3.0 && daylight == 0)
			return "WGT"; //West Greenland Time
		if(zone == -3.0 && daylight == 1)
			return "WGST"; //West Greenland Summer Time
		if(zone == -3.5 && daylight == 0)
			return "NST"; //Newfoundland Standard Time
		if(zone == -3.5 && daylight == 1)
			return "NDT"; //Newfoundland Daylight Time
		if(zone == -4.0 && daylight == 0)
			return "AST"; //Atlantic Standard Time
		if(zone == -4.0 && daylight == 1)
			return "ADT"; //Atlantic Daylight Time
		if(zone == -5.0 && daylight == 0)
			return "EST"; //Eastern Standard Time
		if(zone == -5.0 && daylight == 1)
			return "EDT"; //Eastern Daylight Time
		if(zone == -6.0 && daylight == 0)
			return "CST"; //Central Standard Time
		if(zone == -6.0 && daylight == 1)
			return "CDT"; //Central Daylight Time
		if(zone == -7.0 && daylight == 0)
			return "MST"; //Mountain Standard Time
		if(zone == -7.0 && daylight == 1)
			return "MDT"; //Mountain Daylight Time
		if(zone == -8.0 && daylight == 0)
			return "PST"; //Pacific Standard Time
		if(zone == -8.0 && daylight == 1)
			return "PDT"; //Pacific Daylight Time
		if(zone == -9.0 && daylight == 0)
			return "AKST"; //Alaska Standard Time
		if(zone == -9.0 && daylight == 1)
			return "AKDT"; //Alaska Daylight Time
		if(zone == -10.0 && daylight == 0)
			return "HAST"; //Hawaii-Aleutian Standard Time
		if(zone == -10.0 && daylight == 1)
			return "HADT"; //Hawaii-Aleutian Daylight Time
		
		if(daylight == 0)
			return "UTC" + zone;
		else
			return "UTC"+ zone +" with daylight savings time on";
	}

	/**
	 * Tries configWPDateFormat first. A missing key or a pattern SimpleDateFormat rejects falls
	 * back to the device's date format setting, and a blank setting falls back to the locale's
	 * medium date format.
	 */
	public static String getCurrentDateInDeviceFormat(Activity activity){
		String dateFormatPattern = "";
		try {
			dateFormatPattern = configs.getString("configWPDateFormat");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(!dateFormatPattern.trim().equals("")) {
			try {
				return new SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(Calendar.getInstance().getTime());
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		String pattern = android.provider.Settings.System.getString(activity.getContentResolver(), Settings.System.DATE_FORMAT);
		java.text.DateFormat dateFormat;
		
		if (TextUtils.isEmpty(pattern)) {
		    // Medium format of the device's locale
		    dateFormat = DateFormat.getMediumDateFormat(activity); 
		}   
		else {
		    dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		}
		
		return dateFormat.format(Calendar.getInstance().getTime()).toString();	
	}
	
	/**
	 * Shows every status change of the work order in time order, each with its local time, zone
	 * label and the gap since the previous change, then the time since the last change. With no
	 * history, a single italic row is shown and the summary line is hidden.
	 */
	public static void buildStatusLogDialog(Context ctx, String workOrderId){
		ScrollView logScrollView = (ScrollView)View.inflate(ctx, R.layout.status_change_table, null);
		TableLayout table = (TableLayout)logScrollView.findViewById(R.id.statusChangeTable);
		BigDecimal hourConverstion = new BigDecimal("60");
		Cursor c = getDatabase(ctx).rawQuery("SELECT Status, DateTimeChanged, TimeZone, DST FROM wo_status_change_list WHERE [Work Order Id] = ? ORDER BY DateTimeChanged", new String[]{workOrderId});
		long previousTimeMillis = -1;
		if(c.moveToFirst()){
			while(!c.isAfterLast()){
				TableRow row = (TableRow)View.inflate(ctx, R.layout.status_change_table_row, null);
				TextView status = (TextView)row.findViewWithTag("statusChangeRowStatus");
				TextView time = (TextView)row.findViewWithTag("statusChangeRowTime");
				// Every row comes from the same layout, so the cursor position is appended to the
				// tags after the views are found by the shared tag, which keeps each row's views
				// distinct.
				status.setTag("statusChangeRowStatus" + c.getPosition());
				time.setTag("statusChangeRowTime" + c.getPosition());
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				SimpleDateFormat converter = new SimpleDateFormat("MMM dd h:mm a", Locale.getDefault());
				Date dateTable;
				double zone;
				double daylight;
				try {
					// A parse failure shows an error dialog and returns, so no log dialog appears
					// at all.
					dateTable = sdf.parse(c.getString(1));
					zone = c.getDouble(2);
					daylight = c.getDouble(3);
				} catch (ParseException e) {
					e.printStackTrace();
					new AlertDialog.Builder(ctx)
			        .setIconAttribute(android.R.attr.alertDialogIcon)
			        .setTitle("Error")
			        .setMessage("An error occurred while attempting to parse the time a status change was made.")
			        .setPositiveButton("OK", null)
			        .show();
					return;
				}
				String converted = converter.format(dateTable);
				// Stored times are local to the recorded zone, given in hours, and subtracting
				// that offset puts them on a GMT scale. Zone -5 adds 1000 x 60 x 5 x 60 =
				// 18,000,000 ms, five hours, so gaps between changes recorded in different zones
				// are measured on one scale.
				long timeMillis = dateTable.getTime() + (long)(1000.0f * -60.0d * zone * 60d); //convert time zone to GMT
				
				String diff = "( - )";
				if(previousTimeMillis != -1){
					long diffMillis = timeMillis - previousTimeMillis;
					
					// Integer division truncates to whole minutes, and the hour fraction is
					// rounded to two places. A gap of 95 minutes gives 1 hr 35 min, and 35 / 60 =
					// 0.58, shown as "(1 hr 35 min - 1.58 hrs)"; the first row shows "( - )"
					// instead.
					long diffSeconds = diffMillis / 1000;
					long diffMinutes = diffSeconds / 60;
					int hours = (int)diffMinutes / 60;
					int minutes = (int) diffMinutes % 60;
					
					BigDecimal minutesDecimal = new BigDecimal(minutes);
					BigDecimal minutesConverted = minutesDecimal.divide(hourConverstion,2,BigDecimal.ROUND_HALF_UP);
					BigDecimal hoursDecimal = new BigDecimal(hours);
					BigDecimal hoursConverted = minutesConverted.add(hoursDecimal);
					diff = "(" + hours + " hr " + minutes + " min - " + hoursConverted + " hrs)";
				}
				status.setText(c.getString(0));
				time.setText(converted + " " + getTimeZoneAbbreviation(zone, daylight) + " " + diff);
				table.addView(row);
				c.moveToNext();
				
				previousTimeMillis = timeMillis;
			}	
			
			//we need to get the time since previous text
			Calendar date = Calendar.getInstance(); 
			// The device's zone offset is subtracted from now to put it on the same GMT scale as
			// the last change, and the difference is split into hours and minutes the same way as
			// the row gaps.
			long offset = (long)date.get(Calendar.ZONE_OFFSET);
			long nowMillis =  date.getTime().getTime() - offset; //now with no time zone offset (i.e. GMT)
			long diffInMillies = nowMillis - previousTimeMillis;
		    
		    long seconds = diffInMillies / 1000;
		    long minutes = seconds / 60;
		    BigDecimal minutesDecimal = new BigDecimal((int) minutes % 60);
		    BigDecimal minutesConverted = minutesDecimal.divide(hourConverstion,2,BigDecimal.ROUND_HALF_UP);
		    
		    int numHoursToAdd = (int)minutes / 60;
		    BigDecimal hoursDecimal = new BigDecimal(numHoursToAdd);
		    BigDecimal hoursConverted = minutesConverted.add(hoursDecimal);
		    
		    TextView timeSinceTV = (TextView)logScrollView.findViewById(R.id.timeSinceTV);
			timeSinceTV.setText(setTextStyleItalic("Time since last status change: " + ((int) minutes / 60) + " hr "+ ((int) minutes % 60) + " min - " + hoursConverted + " hrs"));
		}
		else{
			TableRow row = (TableRow)View.inflate(ctx, R.layout.status_change_table_row, null);
			TextView status = (TextView)row.findViewWithTag("statusChangeRowStatus");
			TextView time = (TextView)row.findViewWithTag("statusChangeRowTime");
			
			status.setText(setTextStyleItalic("No status change history found."));
			time.setText("");
			table.addView(row);
			
			TextView timeSinceTV = (TextView)logScrollView.findViewById(R.id.timeSinceTV);
			timeSinceTV.setVisibility(View.GONE);
		}
		c.close();
		
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle("Status Change Log");			
    	b.setView(logScrollView);
    	b.setPositiveButton("OK", null);
    	b.create().show();	
	}
	
	/**
	 * A new list is built on each call, so a caller may change its copy without touching later
	 * results; it names the work-order and quote tables plus temp_document_tracking_list.
	 */
	public static ArrayList<String> getListOfTablesForPurging(){
		ArrayList<String> tables = new ArrayList<String>();
		tables.add("wo_call_script_list");
		tables.add("wo_closing_script_list");
		tables.add("wo_collateral_list");
		tables.add("wo_discount_list");
		tables.add("wo_equipment_list");
		tables.add("wo_flat_rate_list");
		tables.add("wo_labor_list");
		tables.add("wo_list");
		tables.add("wo_material_list");
		tables.add("wo_other_list");
		tables.add("wo_pm_parts_list");
		tables.add("wo_pm_tasks_list");
		tables.add("wo_po_list");
		tables.add("wo_po_material_list");
		tables.add("wo_po_other_list");
		tables.add("wo_recommendation_list");
		tables.add("wo_requisitioning_parts_list");
		tables.add("wo_rr_material_list");
		tables.add("wo_rr_other_list");
		tables.add("wo_signature_list");
		tables.add("wo_status_change_list");
		tables.add("wo_technician_list");
		tables.add("wo_transaction_error_list");
		tables.add("wo_transaction_line_list");
		tables.add("wo_transaction_list");
		tables.add("work_performed_list");
		tables.add("wo_quote_list");
		tables.add("wo_quote_labor_list");
		tables.add("wo_quote_material_list");
		tables.add("wo_quote_other_list");
		tables.add("wo_quote_flat_rate_list");
		tables.add("wo_quote_collateral_list");
		tables.add("wo_parent_quote_list");
		tables.add("temp_document_tracking_list");
		return tables;
	}
	
	//shows the new feature dialog unless the user has already acknowledged it
	public static void buildNewFeatureDialogIfNecessary(Activity activity, int caseNumber){
		// The key is "feature" followed by the case number, such as feature6470, written by
		// showFeatureDialog once the user ticks the acknowledge box; any row under that key
		// suppresses the dialog.
		Cursor c = getDatabase(activity).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"feature" + caseNumber});
		if(!c.moveToFirst()){
			showFeatureDialog(activity, caseNumber);
		}
		c.close();
	}
	
	/**
	 * Only cases 4927 and 6470 set their own text, and 6470 also hides hsvLayout; other numbers
	 * show whatever the layout already holds. The dialog can't be cancelled and is not shown when
	 * the activity is finishing.
	 */
	public static void showFeatureDialog(final Activity activity, final int caseNumber){
		View featureView = View.inflate(activity, R.layout.new_feature_dialog, null);
		TextView featureText = (TextView)featureView.findViewById(R.id.newFeatureText);
		LinearLayout hsvLayout = (LinearLayout)featureView.findViewById(R.id.hsvLayout);
		final CheckBox acknowledgeBox = (CheckBox)featureView.findViewById(R.id.newFeatureCB);
		
		if(caseNumber == 4927){
			featureText.setText("New color themes are available in the Advanced Options menu in the Toolbox.");
		}
		else if(caseNumber == 6470){
			featureText.setText("Four dots were added to the right of each equipment id. They represent, in order: labor, material, miscellaneous, and work performed.\n\nA green dot means that the requirement is met and there exists at least one line for that piece of equipment.\n\nA yellow dot means that the requirement is met but there are no lines for that piece of equipment.\n\nA red dot means that the requirement is not met and there are no lines for that piece of equipment.\n\nThis will allow you to know which requirements have not yet been met on this screen.");
			hsvLayout.setVisibility(View.GONE);
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle("New Feature");
		b.setIconAttribute(android.R.attr.alertDialogIcon);
		b.setCancelable(false);
		b.setView(featureView);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(acknowledgeBox.isChecked()){
					// The two-value INSERT relies on persistent_dictionary having exactly two
					// columns, key then value; an unticked box stores nothing, so the dialog
					// appears again next time.
					getDatabase(activity).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"feature" + caseNumber, "acknowledged"});
				}
			}
		});
		AlertDialog featureDialog = b.create();
		if(!activity.isFinishing()){
			featureDialog.show();
		}
	}
	
	/**
	 * Opens any existing file with a system-chosen viewer, using the MIME type of its extension.
	 * Up to KitKat a file Uri is used, with the extension itself as the type when none is known;
	 * later versions need a FileProvider registered under the package name plus ".provider".
	 * isPausing swaps the dialogs for toasts.
	 */
	public static void viewPDF(Activity activity, File toOpen, boolean isPausing){
		try{
			if(toOpen.exists()){
				String url = toOpen.getAbsolutePath();
				String extension = url.substring(url.lastIndexOf(".")+1);
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
					intent.setDataAndType(Uri.fromFile(toOpen), mimeType == null ? MimeTypeMap.getFileExtensionFromUrl(new File(url).getName()) : mimeType);
				}
				else{
					Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", toOpen);
					intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
				}
				
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent); 
			}
			else{
				if(isPausing){
					Toast.makeText(activity, "File not found.", Toast.LENGTH_LONG).show();
					return;
				}
				new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Error")
				.setMessage("File not found.")
				.setNeutralButton("OK", null)
				.setCancelable(false)
				.show();
			}
		}
		catch(ActivityNotFoundException e){
			e.printStackTrace(); //if it can't find the activity then it says that it can't do it
			if(isPausing){
				Toast.makeText(activity, "No application found on your device that can open PDFs - please install a PDF reader to view file.", Toast.LENGTH_LONG).show();
				return;
			}
			new AlertDialog.Builder(activity)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle("Error")
			.setMessage("No application found on your device that can open PDFs - please install a PDF reader to view file.")
			.setNeutralButton("OK", null)
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Only timestamping.txt and target.txt are recognised; any other name looks up the empty key,
	 * that lookup throws and is caught, and nothing is written. Each of the two files is also
	 * gated by its own log_ config flag.
	 */
	public static void logMessage(String log, String message){
		String configLog = "";
		if(log.equals(timestampingLogFile))
			configLog = "log_timestamping";
		else if(log.equals(targetLogFile))
			configLog = "log_target";
		
		boolean isLog = false;
		try {
			isLog = configs.getBoolean(configLog);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(!isLog)
			return;
			
		// The directory and the file are created on demand under external storage, and a file that
		// cannot be created ends the call quietly.
		String directoryPath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/logs";
		final String oldLogPath = directoryPath + "/old_" + log;
		final String logPath = directoryPath + "/" + log;
		
		// Create the directory if it doesn't exist
		File direct = new File(directoryPath);
		if(!direct.exists())
		    direct.mkdirs();
		
		File f = new File(logPath);
		//does file exist?
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
		}
		
		AndroidFile aFile = new AndroidFileImpl();
		
		try {
			//if file is larger than 10 MB, then move the file and start a new one
			if(f.length() > 10 * 1000 * 1000){
				aFile.copyFile(logPath, oldLogPath, true);
				aFile.deleteFile(logPath);
				f.createNewFile();
			}
			
			Calendar date = Calendar.getInstance(Locale.getDefault());
			SimpleDateFormat dfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			// Each entry starts after a blank line with the local time in brackets, formatted
			// yyyy-MM-dd HH:mm:ss.
			message = "\n\n[" + dfTime.format(date.getTime()) + "] " + message;
			
			aFile.appendToFile(f.getPath(), message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the yyyy-MM-dd form that the date button listener in buildRescheduleDialog splits
	 * back on "-", taking one off the month; aMonth is zero-based like Calendar months.
	 */
	public static void updateDateScheduled(Button btn, int aYear, int aMonth, int aDay){
		String month = aMonth < 9 ? "0" + String.valueOf(aMonth+1) : String.valueOf(aMonth+1);
		String day = aDay < 10 ? "0" + String.valueOf(aDay) : String.valueOf(aDay);
		String formattedDate = aYear  + "-" + month + "-" + day;
		btn.setText(formattedDate);
	}
	
	public static void updateTimeScheduled(Button btn, int hourOfDay, int minuteOfHour){
		// Both parts are zero-padded, so 7 and 5 give "07:05".
		String hour = hourOfDay > 9 ? String.valueOf(hourOfDay) : "0" + String.valueOf(hourOfDay);
		String minute = minuteOfHour > 9 ? String.valueOf(minuteOfHour) : "0" + String.valueOf(minuteOfHour);
		
		btn.setText(hour + ":" + minute);
	}

	/**
	 * Matches the status, ignoring case and outer spaces, against the comma list in
	 * configStatusTreatAsRescheduled. An empty config splits into one empty entry, so then only a
	 * blank status returns true, and a missing key behaves like an empty config.
	 */
	public static boolean treatStatusAsReschedule(String status){
		String configStatusTreatAsRescheduled = "";
		try{
			configStatusTreatAsRescheduled = configs.getString("configStatusTreatAsRescheduled");
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		String[] arrayStatuses = configStatusTreatAsRescheduled.split(",");
		
		for(int i = 0; i < arrayStatuses.length; i++){
			if(arrayStatuses[i].toLowerCase(Locale.getDefault()).trim().equals(status.toLowerCase(Locale.getDefault()).trim())){ //this is the status that we need to reschedule
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Loads the technician list on the calling thread, then builds the view on the UI thread; the
	 * date, time, optional technician and status choices are validated on submit and passed on
	 * with path, which decides what the calling screen does after sending.
	 */
	public static void buildRescheduleDialog(final Activity activity, final String currentWOId, final int path, final String newStatus){
		// techIds runs parallel to the adapter, since the same cursor row adds the name to one and
		// the id to the other, so one spinner position indexes both.
		final ArrayList<String> techIds = new ArrayList<String>();
		final ArrayAdapter<String> techAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		techAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int spinnerPosition = 0;
		
		try {
			Cursor c = getDatabase(activity).rawQuery("SELECT [Tech Name], [Tech Id] FROM static_technician_list ORDER BY [Tech Name]", null);
			if(c.moveToFirst()){
				while(!c.isAfterLast()){
					//the logged in user is selected by default
					if(c.getString(1).toLowerCase(Locale.getDefault()).trim().equals(TechnicianId.toLowerCase(Locale.getDefault()).trim())){
						spinnerPosition = c.getPosition();
					}
					techAdapter.add(c.getString(0));
					techIds.add(c.getString(1));
					c.moveToNext();
				}
			}
			c.close();
		} catch (Exception e) {
			// Any failure while loading, including a null TechnicianId, returns before the dialog
			// is built.
			e.printStackTrace();
			return;
		}
		
		final int defaultTechSpinnerPosition = spinnerPosition;
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final ScrollView rescheduleView = (ScrollView) View.inflate(activity, R.layout.reschedule_work_order, null);
				final Spinner techSpinner = (Spinner)rescheduleView.findViewById(R.id.spinnerTech);
				final Spinner statusSpinner = (Spinner)rescheduleView.findViewById(R.id.spinnerStatus);
				final Button dateButton = (Button)rescheduleView.findViewById(R.id.btnDate);
				final Button timeButton = (Button)rescheduleView.findViewById(R.id.btnTime);
				final TextView error = (TextView)rescheduleView.findViewById(R.id.error);
				
				techSpinner.setAdapter(techAdapter);
				techSpinner.setSelection(defaultTechSpinnerPosition);
				
				boolean selectTech = false;
				try{
					selectTech = configs.getBoolean("configRescheduleSelectTech");
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				
				// With configRescheduleSelectTech off the row is hidden, but the spinner keeps the
				// logged-in technician selected, so that id is still sent.
				if(!selectTech){
					rescheduleView.findViewById(R.id.techRow).setVisibility(View.GONE);
				}
				
				//status spinner
				ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
				statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				String selectStatus = "";
				try {
					selectStatus = configs.getString("configRescheduleSelectStatus");
				} catch (JSONException e) {
					e.printStackTrace();
					selectStatus = "unacknowledged";
				}
				
				// The config holds a comma list of statuses, lowered and trimmed for display; with
				// one entry, such as the default unacknowledged, the spinner is disabled and that
				// status is always sent.
				String[] selectStatusArray = selectStatus.split(",");
				for(int i = 0; i < selectStatusArray.length; i++){
					statusAdapter.add(selectStatusArray[i].toLowerCase(Locale.getDefault()).trim());
				}
				
				statusSpinner.setAdapter(statusAdapter);
				if(selectStatusArray.length < 2)
					statusSpinner.setEnabled(false);
				
            	dateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String buttonText = dateButton.getText().toString();
                        
                        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                        	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        		updateDateScheduled(dateButton, year, monthOfYear, dayOfMonth);
                            }
                        };
                        
                        
                        // The button reads "Select Date" until a date is picked, so the picker
                        // opens on today the first time and on the chosen date later. The minimum
                        // date is now minus one second, which keeps today selectable and blocks
                        // earlier days.
                        if (buttonText.equals("Select Date")) {
                            Calendar calendar = Calendar.getInstance();
                            DatePickerDialog dialog = new DatePickerDialog(activity, mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            DatePicker dp = dialog.getDatePicker();
                            dp.setMinDate(Calendar.getInstance().getTime().getTime() - 1000);
                            dialog.show();
                        } 
                        else {
                            String[] dates = buttonText.split("-");
                            int year = Integer.parseInt(dates[0]);
                            int month = Integer.parseInt(dates[1]) -1;
                            int day = Integer.parseInt(dates[2]);
                            
                            DatePickerDialog dialog = new DatePickerDialog(activity, mDateSetListener, year, month, day); 
                            DatePicker dp = dialog.getDatePicker();
                            dp.setMinDate(Calendar.getInstance().getTime().getTime() - 1000);
                            dialog.show();    
                        }            	
                    }
                });
				
            	timeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String buttonText = timeButton.getText().toString();
                        
                        TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        		updateTimeScheduled(timeButton, hourOfDay, minute);
                            }
                        };
                        
                        int hour = 0;
                        int minute = 0;
                        
                        if (buttonText.equals("Select Time")) {
                            Calendar calendar = Calendar.getInstance();
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        } 
                        else {
                            // A chosen time is the "HH:mm" text written by updateTimeScheduled, so
                            // splitting on ":" gives back the hour and minute.
                            String[] scheduledTime = buttonText.split(":");
                            
                            hour = Integer.parseInt(scheduledTime[0]);
                            minute = Integer.parseInt(scheduledTime[1]);
                        }
                        
                        //the last parameter true makes the picker use the 24 hour format
                        new TimePickerDialog(activity, mTimeSetListener, hour, minute, true).show();
                    }
                });
				
					AlertDialog.Builder notifyByDialog = new AlertDialog.Builder(activity);
					notifyByDialog.setTitle("Reschedule Work Order");
					notifyByDialog.setView(rescheduleView);
					notifyByDialog.setCancelable(false);
					notifyByDialog.setPositiveButton("Reschedule", new DialogInterface.OnClickListener() {
						// The builder's handler is left empty because the real one is attached to
						// the button after show(); replacing it there keeps the dialog open when
						// validation fails, instead of letting the button dismiss it.
						public void onClick(DialogInterface dialog, int which) {
							}
					});
					final AlertDialog alertDialog = notifyByDialog.create();
					alertDialog.show();
					alertDialog.setCancelable(false);
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
						private boolean hasClicked = false; //blocks multiple submissions
						public void onClick(View v) {
							if(!hasClicked){
								hasClicked = true;
								
								String date = dateButton.getText().toString();
	                            String time = timeButton.getText().toString();
	                            
	                            boolean hasDate = true;
	                            boolean hasTime = true;
	                            String errors = "Please correct the following errors:";
	                            if (date.equals("Select Date")) {
	                                errors += "\n\t-Please select a date.";
	                                hasDate = false;
	                            }
	                            if (time.equals("Select Time")) {
	                                errors += "\n\t-Please select a time.";
	                                hasTime = false;
	                            }
								
								if(hasDate && hasTime){
									rescheduleWorkOrder(techSpinner, techIds, statusSpinner, alertDialog, date, time, currentWOId, activity, path, newStatus); //alertDialog to cancel out of the box upon success
								}
								else{
									error.setVisibility(View.VISIBLE);
									error.setText(errors);
									// Resetting the flag after failed validation lets the user fix
									// the form and submit again; after a valid submit it stays
									// set.
									hasClicked = false;
								}
							}
						}
					});
			}
        });	
	}
	
	/**
	 * Sends the reschedule as a message with one row of work order, tech, date, time and status
	 * under the reschedule_wo keys. A background thread then submits the message tables, and the
	 * UI thread closes the dialogs and runs the action chosen by path.
	 */
	private static void rescheduleWorkOrder(final Spinner techSpinner, final ArrayList<String> ids, final Spinner statusSpinner, final AlertDialog alertDialog, final String date, final String time, final String currentWOId, final Activity activity, final int path, final String newStatus){
		int position = techSpinner.getSelectedItemPosition();
		// ids must be the list filled alongside the spinner adapter, so the selected position
		// gives the matching tech id.
		final String selectedTechId = ids.get(position);
		final String status = (String)statusSpinner.getSelectedItem();
		
		JSONArray message = new JSONArray();
		final MessageBuilder mb = new MessageBuilder();
		
		JSONArray headings = new JSONArray();
		headings.put("Work Order Id");
		headings.put("Tech Id");
		headings.put("New Schedule Date");
		headings.put("New Schedule Time");
		headings.put("Status");
		JSONArray row = new JSONArray();
		row.put(currentWOId);
		row.put(selectedTechId);
		row.put(date);
		row.put(time);
		row.put(status);
		JSONArray values = new JSONArray();
		values.put(row);
		
		try {
			JSONObject toAdd = new JSONObject();
			toAdd.put("heading_key", "reschedule_wo_headings");
			toAdd.put("value_key", "reschedule_wo_list");
			toAdd.put("headings", headings);
			toAdd.put("values", values);
			message.put(toAdd);
		} catch (JSONException e) {}
		
		mb.setMemoryData(message);
		mb.build(9, activity); //reschedule work order message type
		final ProgressDialog dialog = new ProgressDialog(activity);
		
		new Thread() {
			public void run(){
				// Memory data still present after build is treated as a failed build. The user can
				// retry, which calls this method again with the same arguments, or cancel the
				// reschedule dialog.
				if(mb.getMemoryData() != null){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							 new AlertDialog.Builder(activity)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("An error occurred while attempting to build request for rescheduling work order. Would you like to " +
							"retry? If not, then the work order will not be rescheduled.")
							.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									rescheduleWorkOrder(techSpinner, ids, statusSpinner, alertDialog, date, time, currentWOId, activity, path, newStatus); 
								}
							})
							.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.cancel();
								}
							})
							.setCancelable(false)
							.show();
						}
					});
					return;
				}
				else{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.setMessage("Submitting data. Please wait...");
						}
					});
					try {
						dbxchangeRequests requests = new dbxchangeRequests(activity);
						// Processes message tables 0 and 9, 9 being the type built above; a
						// failure is reported to the user as left for the next sync.
						requests.processMessagesTables(new int[]{0, 9});
					} catch (Exception e) {
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								 new AlertDialog.Builder(activity)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle("Error")
								.setMessage("An error occurred while attempting to send message. During the next sync, the message submission will be attempted again.")
								.setNeutralButton("OK", null)
								.setCancelable(false)
								.show();
							}
						});
					}
				}
					
				activity.runOnUiThread(new Runnable() {
					public void run() {
						alertDialog.cancel();
						dialog.cancel();
						Toast.makeText(activity, "Reschedule message successfully sent.", Toast.LENGTH_LONG).show();
						
						// The activity must match its path or the cast throws: 1 and 2 expect
						// Summary and set result 1, while 4 and 5 expect Payment and set result
						// 55. 1 and 4 complete the work order, 2 and 5 change its status, 3 only
						// finishes, and any other value leaves the screen open.
						if (path == 1) { //Summary.java
							((Summary)activity).completeWO(newStatus);
							activity.setResult(1);
							activity.finish();
						}
						else if(path == 2){
							((Summary)activity).changeStatus(newStatus);
							activity.setResult(1);
							activity.finish();
						}
						else if(path == 3){
							activity.finish();
						}
						else if(path == 4){ //Payment.java
							((Payment)activity).completeWO(newStatus);
							activity.setResult(55);
							activity.finish();
						}
						else if(path == 5){
							((Payment)activity).changeStatus(newStatus);
							activity.setResult(55);
							activity.finish();
						}
					}
				});
			}
		}.start();
	}
	
	//we use this function to get a best guess for period id. we return the empty string if the Period Id list is empty which would mean it hasn't been set up yet.
	public static String findBestPeriodId(Context ctx){
		String currentId = "";
		Cursor c = getDatabase(ctx).rawQuery("SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list", null);
		if(c.moveToFirst()){
			while(!c.isAfterLast()){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); // 2012-03-08 20:01:00
				Date startDateCurrent = null;
				Date endDateCurrent = null;
				Date today = null;
				try {
					// Period bounds are whole days, from 00:00:00 on the start date to 23:59:59 on
					// the end date, both included by the before/after tests; a row that fails to
					// parse makes the whole method return "".
					startDateCurrent = sdf.parse(c.getString(0) + " 00:00:00");
					endDateCurrent = sdf.parse(c.getString(1) + " 23:59:59");
					today = new Date();
				} 
				catch (ParseException e) {
					e.printStackTrace();
					return "";
				}
				 
				if(!today.before(startDateCurrent) && !today.after(endDateCurrent)){ //today falls within this pay period
					// A later matching period replaces an earlier one, so with overlaps the last
					// match wins unless a default period matches, which ends the scan.
					currentId = c.getString(2);
					if(c.getString(3).toLowerCase(Locale.getDefault()).equals("y")){
						break; //the default period wins over any other matching period
					}
				}
				
				c.moveToNext();
			}
		}
		c.close();
		
		return currentId;
	}
	
	/*column is so the calling function can specify what is to be updated: 0 is labor, 1 is material, 2 is misc, 3 is flat rate
	 *the rn is appended to that column of the open requirement row for the techRn (the row is created if it doesn't exist)
	 */
	public static void updateRequirementTableWithInsertion(Context ctx, String techRn, String rn, int column){
		String[] params1 = {techRn};
		// params2 fills slots 0 to 3 for the four columns and slot 4 for the WHERE clause. For
		// column 1 and rn R7 it is ["", "R7|", "", "", techRn], so only Material gains "R7|" while
		// the other columns append "" and stay as they were.
		String[] params2 = new String[5];
		
		for(int i = 0; i < 5; i++){
			if(i == column){
				params2[i] = rn + "|";
			}
			else{
				if(i == 4)
					params2[i] = techRn;
				else
					params2[i] = "";
			}
		}
		String query1 = "SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
		Cursor c = getDatabase(ctx).rawQuery(query1, params1);
		
		if(c.getCount() == 0){
			// New rows hold WOTechRn, four empty requirement columns and 'Open', the order
			// missingTripleRequirement relies on when it reads indexes 1 to 4.
			String insertQuery = "INSERT INTO wo_requirement_list VALUES (?, '', '', '', '', 'Open')";
			getDatabase(ctx).execSQL(insertQuery, params1);
		}
		
		String updateQuery = "UPDATE wo_requirement_list SET Labor = Labor || ?, Material = Material || ?, Miscellaneous = Miscellaneous || ?, FlatRate = FlatRate || ? " +
							 "WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
		
		getDatabase(ctx).execSQL(updateQuery, params2);
		c.close();
	}
	
	//removes the rn from the open requirement rows of all techs on the same work order
	public static void updateRequirementTableWithDeletion(Context ctx, String techRn, String rn, int column){
		String[] params1 = {techRn};
		// The parameters are laid out as in the insertion method. replace drops every copy of
		// "rn|", so with Labor "R1|R7|" and rn R7 the column becomes "R1|".
		String[] params2 = new String[5];
		
		for(int i = 0; i < 5; i++){
			if(i == column){
				params2[i] = rn + "|";
			}
			else{
				if(i == 4)
					params2[i] = techRn;
				else
					params2[i] = "";
			}
		}
		
		String query1 = "SELECT * FROM wo_requirement_list WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
		Cursor c = getDatabase(ctx).rawQuery(query1, params1);
		
		// The SELECT only checks that some matching row exists; the update repeats the same
		// filter.
		if(c.getCount() > 0){
			String updateQuery = "UPDATE wo_requirement_list SET Labor = replace(Labor, ?, ''), Material = replace(Material, ?, ''), Miscellaneous = replace(Miscellaneous, ?, ''), FlatRate = replace(FlatRate, ?, '') " +
					 "WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
			getDatabase(ctx).execSQL(updateQuery, params2);
		}
		
		c.close();
	}
	
	/**
	 * Consumes key events whose key code is listed, both presses and releases, so the view never
	 * sees them; other keys pass through.
	 */
	public static View.OnKeyListener getBlockingKeyListener(final ArrayList<Integer> aBlockedChars){
		return new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(aBlockedChars.contains(keyCode)){
					return true;
				}		        
		        return false;
		    }
		};
	}
	
	/**
	 * Removes every listed substring after each change. setText fires this watcher again, but the
	 * cleaned text then has nothing left to remove, so nothing is reset and the cycle ends; the
	 * cursor is then placed at the end.
	 */
	public static TextWatcher getBlockingTextWatcher(final EditText aET, final ArrayList<String> aBlockedChars){
		return new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			public void afterTextChanged(Editable s) {
				String previous = s.toString();
				String fixed = s.toString();
				
                for(int i = 0; i < aBlockedChars.size(); i++){
                	fixed = fixed.replace(aBlockedChars.get(i), "");	
                }
                
                if(!previous.equals(fixed)){ //if the value has changed then reset the text and keep the cursor at the end
	                aET.setText(fixed);
	                aET.setSelection(fixed.length()); 
                }
			}
		};
	}
	
	/**
	 * Creates a share id, records it as an attachment through copyFromAssests, and opens a browser
	 * page on the sync server with the customer, location, share id and tags as query parameters.
	 * In the WorkPerformed screen the link is also appended to the newWork text and the attachment
	 * is marked for the customer; elsewhere it is internal.
	 */
	public static void startXOEye(JSONArray tags, Activity activity, String workOrderId, String dateScheduled, String timeScheduled, String equipmentId, String path) throws UnsupportedEncodingException, NoSuchAlgorithmException{
		String partner = "";
		try {
			partner = configs.getString("configXOEyePartner");
			configs.getString("configXOEyeSecret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Cursor c = getDatabase(activity).rawQuery("SELECT Street || ', ' || City || ', ' || State || ' ' || Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{workOrderId,dateScheduled,timeScheduled});
		String street = "";
		if(c.moveToFirst())
			street = c.getString(0);
		c.close();
		
		String customer = "";
		c = getDatabase(activity).rawQuery("SELECT [Customer Name] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{workOrderId,dateScheduled,timeScheduled});
		if(c.moveToFirst())
			customer = c.getString(0);
		c.close();
		
		// The share id hashes the technician id plus the current millis, is URL-encoded once, and
		// the same encoded value goes into both the link and the shareId parameter.
		String share = TechnicianId + System.currentTimeMillis();
		share = encrypt(share); //goes into the share id of the activity link
		String shareId = URLEncoder.encode(share, "UTF-8");
		String link = "https://vision.xoeye.io/partners/" + partner + "/activity/" + shareId;
		
		// getClass() is compared exactly, so a subclass of WorkPerformed takes the internal
		// branch.
		if(activity.getClass() == WorkPerformed.class){
			activity.runOnUiThread(new Runnable() {
		        public void run() {
		        	final EditText newWork = (EditText)activity.findViewById(R.id.newWork);
		        	newWork.setText(newWork.getText().toString().trim() + "\n<a href='" + link + "' style='color:red'>CLICK HERE TO VIEW THE PHOTOS / VIDEOS OF YOUR SERVICE TODAY.</a>");
		            
		        }
		    });
			copyFromAssests(activity, link, workOrderId, equipmentId, false);
		}
		else{
			copyFromAssests(activity, link, workOrderId, equipmentId, true);
		}
		
		// Keeps the text before the first "/TechAnywhere", so a path from getDBXchangePath loses
		// that last segment and the page is requested from its parent folder.
		path = path.split("/TechAnywhere")[0];
		String baseUrl = path + "/xo.html?";
		baseUrl += "partner=" + partner + "&" + "serviceTicket=" + workOrderId + "&" + "customer=" + URLEncoder.encode(customer, "UTF-8") + "&" + "location=" + URLEncoder.encode(street, "UTF-8") + "&" + "shareId=" + shareId + "&" + "tags=" + URLEncoder.encode(tags.toString(), "UTF-8");
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(baseUrl));
		activity.startActivity(intent);
	}
	
	/**
	 * Hashes the token with SHA-1 and renders the digest bytes as one signed BigInteger in base
	 * 16.
	 */
	private static String encrypt(String toEncrypt) throws NoSuchAlgorithmException{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			String token = md + "SALT_PLACEHOLDER" + toEncrypt;
			md.update(token.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		BigInteger bi = new BigInteger(md.digest());
		return bi.toString(16);
	}
	
	/**
	 * Copies the template.html asset from the assets root into the Collateral folder under a
	 * millisecond-stamped name, replaces each |link| token with the link, and records the file in
	 * collateral_uploads and wo_collateral_list. It returns false on any failure, and true also
	 * when no such asset exists.
	 */
	public static boolean copyFromAssests(Activity activity, String link, String workOrderId, String equipmentId, boolean internal){
		AssetManager mngr = activity.getAssets();
		String fileName = "";
		try {
		    String[] list = mngr.list("");
		    for ( int i =0; i<list.length;i++){        
		        if(list[i].equals("template.html")){
		        	fileName = "xoi_" + System.currentTimeMillis() + ".html";
		            InputStream in = null;
		    		OutputStream out = null;
		    		
		            try {
		                in = mngr.open(list[i]);

		                // Path to the output file in the collateral folder
		                String outFileName = Environment.getExternalStorageDirectory() + "/lorrilia/TechAnywhere/Collateral/" + fileName;

		                // Open the output file as the output stream
		                File file = new File(outFileName);
		                out = new FileOutputStream(file);

		                // transfer bytes from the template to the output file
		                byte[] buffer = new byte[1024];
		                int length;
		                while ((length = in.read(buffer)) != -1) {
		                    out.write(buffer, 0, length);
		                }
		                
		                AndroidFile aFile = new AndroidFileImpl();
		                String text = new String(aFile.getBytesFromFile(outFileName));
		                
		                while(text.contains("|link|"))
		                	text = text.replace("|link|", link);
		                
		                aFile.writeToFile(outFileName, text);
		                
		                Calendar date = Calendar.getInstance(Locale.getDefault());
		        		SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		        		
		        		getDatabase(activity).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", new String[]{workOrderId,fileName});
		        		// The collateral row is marked FMViewable 'y' and ReceiptViewable 'n', and
		        		// its RN is the current time to the millisecond.
		        		getDatabase(activity).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", new String[]{workOrderId, equipmentId, "XOi Link", internal ? "Internal Attachment" : ("Customer Attachment for Equipment " + equipmentId), fileName, dfTime.format(date.getTime()), "y", "n"});
		        		
		            } 
		            catch (Exception e) {
		            	e.printStackTrace();
		            	return false;
		            }finally {
		                // The finally block closes both streams whether or not the copy succeeded;
		                // an error while closing is only printed.
		                try{
		                	if(in != null)
		                		in.close();
		                	if(out != null)
		                		out.close();
		                }
		                catch(IOException e){
		                	e.printStackTrace();
		                }
		            }
		            
		            return true;
		        }
		    }
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Maps the current rotation to an ActivityInfo orientation constant, allowing for the device's
	 * natural orientation. A phone held upright and turned 90 degrees gives LANDSCAPE, while a
	 * tablet whose natural orientation is landscape gives PORTRAIT at that same rotation.
	 */
	public static int getScreenOrientation(Activity activity)
	{
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    int orientation;
	    // if the device's natural orientation is portrait:
	    if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;                
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;
	            default:
	                Log.e("TechAnywhere Android", "Unknown screen orientation. Defaulting to " + "portrait.");
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;              
	                break;                
	        }
	    }
	    // if the device's natural orientation is landscape or if the device
	    // is square:
	    else {
	        switch(rotation) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;                
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;
	            default:
	                Log.e("TechAnywhere Android", "Unknown screen orientation. Defaulting to " + "landscape.");
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                
	                break;                
	        }
	    }
	    return orientation;
	}

	public static int getSecondaryColor(Context context){
		final TypedValue value = new TypedValue();
	    // Resolves the theme's secondary text color attribute and returns the data of the result;
	    // the tertiary variant below works the same way.
	    context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
	    return value.data;
	}
	
	public static int getTertiaryColor(Context context){
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorTertiary, value, true);
		return value.data;
	}
	
	public static int getTopBarTextColor(Context context){
		final TypedValue value = new TypedValue();
	    context.getTheme().resolveAttribute(R.attr.topBarTextColor, value, true);
	    return value.data;
	}
	
	/**
	 * Converts density-independent pixels to physical pixels, so 16 dp at density 2.0 gives 32.0.
	 */
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
	public static String getSiteIdForWorkOrder(Context ctx, String workOrderId){
		String siteId = "";
		// An unknown work order gives "".
		Cursor c = getDatabase(ctx).rawQuery("SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?", new String[]{workOrderId});
		if(c.moveToFirst()){
			siteId = c.getString(0);
		}
		c.close();
		
		return siteId;
	}
	
	//a device counts as a phone if its diagonal is under 6 inches or its smallest width is under 600dp
	public static boolean isPhone(Activity activity){
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // The diagonal comes from pixel counts over dots per inch: 1080 x 1920 at 480 dpi is 2.25
	    // by 4 inches, about 4.59 inches. The smallest width in dp at density 3.0 is 1080 / 3 =
	    // 360, well under 600, so this device is a phone on both tests.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y); 
	    
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    float density  = activity.getResources().getDisplayMetrics().density;
	    float dpHeight = outMetrics.heightPixels / density;
	    float dpWidth  = outMetrics.widthPixels / density;
	    
	    float smallestWidth = Math.min(dpHeight, dpWidth);
	    
	    return screenInches < 6.0 || smallestWidth < 600.0f;
	}
	
	public static String getEmailSubjectFromConfig(Context ctx, String WorkOrderId, String dateScheduled, String timeScheduled, String siteCode){
		String subject = "";
		try {
			subject = configs.getString("configReceiptEmailSubject");
		} catch (JSONException e) {
			e.printStackTrace();
			subject = "empty";
		}
		
		// The literal subject "empty", also used when the key is missing, selects the built-in
		// "[siteCode][Client Site: name][Work Order Id: id]" form; if no wo_list row matches, the
		// word empty itself is returned. Any other subject goes through replaceEmailSubjectTokens.
		if(subject.equals("empty")){
			Cursor c = getDatabase(ctx).rawQuery("SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?", new String[]{WorkOrderId});
			if(c.moveToFirst()){
				subject = "[" + siteCode + "][Client Site: " + c.getString(0) + "][Work Order Id: " + WorkOrderId + "]";
			}
			c.close();
		}
		else{
			subject = TechAnywhereDroid.replaceEmailSubjectTokens(ctx, subject, new String[]{WorkOrderId, dateScheduled, timeScheduled});
		}
		
		return subject;
	}
	
	//WorkOrderId, dateScheduled, timeScheduled
	public static String replaceEmailSubjectTokens(Context ctx, String subject, String[] aTokens){
		// Tokens are column names between carets, such as ^Site Name^. The work order row with its
		// work code is applied first, then the technician row, then the job columns, so a name
		// shared by two queries takes the first value; Matcher.quoteReplacement keeps $ and \ in
		// values literal.
		Cursor workOrderInfo = getDatabase(ctx).rawQuery("SELECT * FROM wo_list LEFT JOIN static_work_code_list ON static_work_code_list.WorkCodeId = wo_list.[Work Code] WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", aTokens);
		if(workOrderInfo.moveToFirst()){
			for(int i = 0; i < workOrderInfo.getColumnCount(); i++){
				String replacement = workOrderInfo.getString(i) == null ? "" : workOrderInfo.getString(i);
				subject = subject.replaceAll("\\^" + workOrderInfo.getColumnName(i) + "\\^", Matcher.quoteReplacement(replacement));
			}
		}
		workOrderInfo.close();
		
		workOrderInfo = getDatabase(ctx).rawQuery("SELECT * FROM static_technician_list WHERE [Tech Id] = ?", new String[]{TechnicianId});
		if(workOrderInfo.moveToFirst()){
			for(int i = 0; i < workOrderInfo.getColumnCount(); i++){
				String replacement = workOrderInfo.getString(i) == null ? "" : workOrderInfo.getString(i);
				subject = subject.replaceAll("\\^" + workOrderInfo.getColumnName(i) + "\\^", Matcher.quoteReplacement(replacement));
			}
		}
		else{
			// With no technician row, the token of every technician column is removed, since the
			// empty cursor still reports its column names; missing work order or job rows leave
			// their tokens in place.
			for(int i = 0; i < workOrderInfo.getColumnCount(); i++){
				subject = subject.replaceAll("\\^" + workOrderInfo.getColumnName(i) + "\\^", "");
			}
		}
		workOrderInfo.close();

		workOrderInfo = getDatabase(ctx).rawQuery("SELECT JobId, JobName, JobInvoiceName, JobInvoiceStreet, JobInvoiceCity, JobInvoiceState, JobInvoiceZip, static_job_list.JobRn, RateScheduleRN FROM wo_list JOIN static_job_list ON wo_list.JobRn = static_job_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", aTokens);
		if(workOrderInfo.moveToFirst()){
			for(int i = 0; i < workOrderInfo.getColumnCount(); i++){
				String replacement = workOrderInfo.getString(i) == null ? "" : workOrderInfo.getString(i);
				subject = subject.replaceAll("\\^" + workOrderInfo.getColumnName(i) + "\\^", Matcher.quoteReplacement(replacement));
			}
		}
		workOrderInfo.close();
		
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat(configs.getString("configEmailSubjectDateFormat"), Locale.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		}
		
		// ^currentDate^ uses configEmailSubjectDateFormat, and falls back to yyyy-MM-dd when that
		// key is missing or the pattern is rejected.
		String currentDate = sdf.format(Calendar.getInstance(Locale.getDefault()).getTime());	
		subject = subject.replaceAll("\\^currentDate\\^",currentDate);
		
		return subject;
	}
	
	/**
	 * Takes the stored theme key first, then configDefaultTheme, calling getConfigForTech
	 * beforehand when configs is empty. 0 or any unknown value maps to four, 1 to dark and 2 to
	 * classic, and without a database file it returns four without querying.
	 */
	public static int getTheme(Context ctx){
		int changedTheme = 0;
		
		if(ctx.getDatabasePath("techanywhere.db").exists()){
			try {
	        	String[] params2 = {"theme"};
	        	Cursor c = getDatabase(ctx).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?",params2);
	        	if(c.moveToFirst()){ //key exists
	        		changedTheme = c.getInt(0);
	        	}
	        	else{ //key doesn't exist, so we're using the default configDefaultTheme
	        		if(configs.length() == 0){
		        		//get configs
		        		dbxchangeRequests requests = new dbxchangeRequests(ctx);
		        		requests.getConfigForTech();
	        		}
	        		
	        		try {
	        			changedTheme =  TechAnywhereDroid.configs.getInt("configDefaultTheme");
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        		}
	        		
	        	}
	        	
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		
		if(changedTheme == 0){
			return R.style.four;
		}
		else if(changedTheme == 1){
			return R.style.dark;
		}
		else if(changedTheme == 2){
			return R.style.classic;
		}
		else{
			return R.style.four;
		}
	}
	
	public static Spanned buildHtmlSpan(String html){
		Spanned span = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			// Newlines become <br> because HTML ignores raw line breaks, so a "\r\n" pair yields
			// two breaks; flag 0 on API 24 and later is the legacy parse mode, matching the older
			// call.
			html = html.replace("\n", "<br>");
			html = html.replace("\r", "<br>");
			span = Html.fromHtml(html, 0); // for 24 api and more
		}else{
			html = html.replace("\n", "<br>");
			html = html.replace("\r", "<br>");
			span = Html.fromHtml(html); // or for older api
		}
		
		return span;
	}
	
	public static String getTechName(Context ctx){
		String name = "";
		// A TechnicianId with no tech_info_list row gives "".
		Cursor c = getDatabase(ctx).rawQuery("SELECT tech_name FROM tech_info_list WHERE tech_id = ?", new String[]{TechnicianId});
		if(c.moveToFirst()){
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	public static void setTechId(Context ctx){
		// The id is loaded only while none is set, so a value already in the field is never
		// overwritten here.
		if(TechAnywhereDroid.TechnicianId == null){
			Cursor c = getDatabase(ctx).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"tech_id"});
			if(c.moveToFirst()){
				TechAnywhereDroid.TechnicianId = c.getString(0);
			}
			c.close();
		}
	}
	
	public static boolean doesTableExist(Context ctx, String tableName){
		// Counts sqlite_master rows whose tbl_name equals the given name, a case-sensitive text
		// comparison in SQLite by default.
		Cursor c = getDatabase(ctx).rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ?",new String[]{tableName});
		boolean exists = c.getCount() > 0;
		c.close();
		
		return exists;
	}
	
	public static boolean doesTableExist(SQLiteDatabase database, String tableName){
		// Same check against the passed database rather than the shared connection.
		Cursor c = database.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ?",new String[]{tableName});
		boolean exists = c.getCount() > 0;
		c.close();
		
		return exists;
	}
	
	public static String getReceiptEmailToForWorkOrder(Context ctx, String workOrderId){
		String email = "";

		Cursor c = getDatabase(ctx).rawQuery("SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?", new String[]{workOrderId});
		// A NULL column gives "", the same result as a work order that isn't found.
		if(c.moveToFirst() && !c.isNull(0)){
			email = c.getString(0);
		}
		c.close();

		return email;
	}
	
	/**
	 * Opens the site history list for the work order's site with equipment filtering off; an
	 * unknown work order sends an empty id and name, and request code 0 comes back to the caller's
	 * onActivityResult.
	 */
	public static void startSiteHistoryListActivity(Activity activity, String workOrderId){
		Bundle extras = new Bundle();
		Cursor c = getDatabase(activity).rawQuery("SELECT SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?", new String[]{workOrderId});
		String id = "";
		String name = "";
		if(c.moveToFirst()){
			id = c.getString(0);
			name = c.getString(1);
		}
		c.close();
		Intent siteHistory = new Intent(activity, SiteHistoryList.class);
		extras.putString("siteId", id);
		extras.putBoolean("useEquipment", false);
		extras.putString("siteName", name);
		siteHistory.putExtras(extras);
		activity.startActivityForResult(siteHistory, 0);
	}
	
	/**
	 * Reads the work_code_custom_colors JSON, where each key maps to an object of theme names. The
	 * current theme's color wins over "default", and keys with neither are left out: {"PM":
	 * {"dark": "#112233", "default": "#445566"}} maps PM to #112233 under dark and to #445566
	 * otherwise. Any parse error yields an empty map.
	 */
	public static HashMap<String, String> buildRightTextMap(Context ctx, int theme){
		HashMap<String, String> rightText = new HashMap<String, String>();
		String themeName = "4.0";
		
		if(R.style.dark == theme){
			themeName = "dark";
		}
		else if(R.style.classic == theme){
			themeName = "high contrast";
		}
		
		Cursor c = getDatabase(ctx).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[]{"work_code_custom_colors"});
		
		try{
			if(c.moveToFirst()){
				JSONObject jo = new JSONObject(c.getString(0));
				Iterator<String> keys = jo.keys();
				while(keys.hasNext()){
					String key = keys.next();
					JSONObject themes = jo.getJSONObject(key);
					if(themes.has(themeName)){
						String color = themes.getString(themeName);
						rightText.put(key, color);
					}
					else if(themes.has("default")){
						rightText.put(key, themes.getString("default"));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			rightText = new HashMap<String, String>();
		}
		
		c.close();
		
		return rightText;
	}
	
	/**
	 * Rejects an edit only when its whole inserted text appears inside aCharacterSet: with the set
	 * "|^", typing "|" is blocked, but pasting "a|" is kept because "a|" is not a substring of the
	 * set. Returning null accepts the source unchanged.
	 */
	public static InputFilter buildBlockingInputFilter(final String aCharacterSet){
		return new InputFilter() {
			public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
		        if(source != null && aCharacterSet.contains("" + source))
		            return "";
		
		        return null;
		    }
		};
	}
	
	//blank return means no member discount text is configured
	public static String getQuoteMemberText(Context ctx, String quoteRN, String scopeRN, BigDecimal listTotal, BigDecimal netTotal){
		String memberDiscountText = "", nonMemberDiscountText = "";
		double autoDiscountPercentage = -1;
		try {
			memberDiscountText = configs.getString("configDiscountMemberText");
			nonMemberDiscountText = configs.getString("configDiscountNonmemberText");
			autoDiscountPercentage = configs.getDouble("configAutoQuoteDiscountPercentage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// All three settings must be present: blank member or non-member text, or a percentage of
		// -1, returns "".
		if(memberDiscountText.trim().equals("") || nonMemberDiscountText.trim().equals("") || autoDiscountPercentage == -1){ //no member text at all
			return "";
		}
		else{
			// Calculations.quoteSummary supplies the totals the caller didn't pass: entry 6
			// rounded to cents as the list total and entry 4 as the net total, while a positive
			// entry 5 picks the member text. With list 250.00 and net 212.50, ^memberDiscount^
			// becomes "37.50".
			BigDecimal[] quoteSummary = Calculations.quoteSummary(getDatabase(ctx), quoteRN, scopeRN);
			
			if(listTotal == null) listTotal = quoteSummary[6].setScale(2, BigDecimal.ROUND_HALF_UP);
			if(netTotal == null) netTotal = quoteSummary[4];
			
			boolean isMember = quoteSummary[5].compareTo(new BigDecimal(0)) > 0;
			String text = isMember ? memberDiscountText : nonMemberDiscountText;
			
			text = text.replace("^memberDiscount^", listTotal.subtract(netTotal).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
			
			return text;
		}
	}
	
	//so we can send in values like "-" and "."
	public static String returnTextForBigDecimalConversion(String text){
		// "-" and "-." become "-1.0" and "." becomes "0.0"; any other text, including "", is
		// returned unchanged.
		if(text.equals(".") || text.equals("-") || text.equals("-.")){
			if(text.startsWith("-")){
				return "-1.0";
			}
			return "0.0";
		}
			
		return text;
	}
	
	public static SQLiteDatabase getDatabase(Context ctx){
		// Opens the connection on first use; if that open fails, the field stays null and null is
		// returned.
		if(TechAnywhereDroid.database == null)
			TechAnywhereDroid.connectToDatabase(ctx);
		return TechAnywhereDroid.database;
	}
	
	/**
	 * The first id is random in 0 to 7999, and each later call adds one, so the ids handed out in
	 * one process are consecutive.
	 */
	public static int getNextNotificationId(){
		if(notificationId == -1){
			notificationId = (int) (Math.random() * 8000);
			return notificationId;
		}
		else{
			notificationId++;
			return notificationId;
		}
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
		// the ones a plain startActivity with this action can launch.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Reads the stored config JSON from the rmteaccssqry row named config in any case, not the
	 * in-memory configs; optString returns defaultValue for an absent key, and a missing row or
	 * bad JSON also leaves the default.
	 */
	public static String getStringConfig(Context context, String key, String defaultValue){
		try{
			Cursor c = getDatabase(context).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = ?", new String[]{"config"});
			if(c.moveToFirst()){
				JSONObject toGet = new JSONObject(c.getString(0));
				defaultValue = toGet.optString(key, defaultValue);
			}
			c.close();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	/**
	 * A missing key, or a value getBoolean can't read as a boolean, returns defaultValue; org.json
	 * also accepts the strings "true" and "false".
	 */
	public static boolean returnBooleanConfig(String config, boolean defaultValue){
		try {
			return configs.getBoolean(config);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}
	
	//returns the value after the last "sn=" up to the next "&" or ";"
	public static String doSpecialBarCodeParsing(String barCode){
		// "x?id=4&sn=AB12&t=9" gives "AB12". When both separators remain, "&" is used even if ";"
		// comes first, so "sn=AB;c&d" gives "AB;c"; text without "sn=" is returned as it is.
		if(barCode.contains("sn=")){
			barCode = barCode.substring(barCode.lastIndexOf("sn=") + 3);
			
			if(barCode.contains("&") || barCode.contains(";")){
				if(barCode.contains("&"))
					barCode = barCode.substring(0, barCode.indexOf("&"));
				else
					barCode = barCode.substring(0, barCode.indexOf(";"));
			}
		}
		
		return barCode;
	}
	
	/**
	 * Overhead matches 'y' in any case; no row, or any other value, means not overhead.
	 */
	public static boolean isWorkOrderOverhead(Context ctx, String workOrderId){
		Cursor c = TechAnywhereDroid.getDatabase(ctx).rawQuery("SELECT Overhead FROM wo_list WHERE [Work Order Id] = ?", new String[]{workOrderId});
		boolean isOverhead = false;
		if(c.moveToFirst()){
			String value = c.getString(0);
			if(value.toLowerCase(Locale.getDefault()).equals("y"))
				isOverhead = true;
		}
		c.close();
		
		return isOverhead;
	}
	
	/**
	 * Replaces the action bar with a custom view holding the title and a link button. The button
	 * carries the vision job id as its tag and runs the given listener, or one that opens that
	 * job; it is hidden unless it must show, or may show and has a job id. Nothing happens when
	 * the activity has no action bar.
	 */
	public static void setupCustomActionBarForActivity(final Activity activity, final String workOrderId, CustomBarParams params){
		final ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			boolean canDeeplink = XOi.isDeeplinkIntegrationOn();
			boolean canShowXOiButton = canDeeplink && params.getShowXOiButton();
			boolean mustShowXOiButton = canDeeplink && params.getMustShowXOiButton();
			View.OnClickListener xoiClickListener = params.getXoiClickListener();
			
			RelativeLayout customBar = (RelativeLayout) View.inflate(activity, R.layout.actionbar_custom, null);
			
			TextView title = (TextView) customBar.findViewById(R.id.title);
					
			title.setText(activity.getTitle());
			
			final String visionJobId = XOi.getVisionJobIdForWorkOrderId(activity, workOrderId);
					
			if (xoiClickListener == null) {
				xoiClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						XOi.openVisionJob(activity, visionJobId, workOrderId);
					}
				};
			}
			
			ImageButton xoiBtn = (ImageButton) customBar.findViewById(R.id.btnXOiLink);
			xoiBtn.setTag(visionJobId);
			xoiBtn.setOnClickListener(xoiClickListener);
			
			if ( !mustShowXOiButton && (!canShowXOiButton || visionJobId == null) ) {
				xoiBtn.setVisibility(View.GONE);
			}
			
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			
			actionBar.setCustomView(customBar);
			
			// From Lollipop on, the custom view sits inside a Toolbar, and zeroing that Toolbar's
			// content insets lets the view span the full bar width.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				Toolbar parent = (Toolbar)customBar.getParent();
				parent.setContentInsetsAbsolute(0, 0);
			}
		}
	}
	
	//only shows the XOi button, and only when a vision job id is set on it
	public static void toggleXOiActionBarButtonVisibility(Activity activity, int visibility){
		final ActionBar actionBar = activity.getActionBar();
		if(actionBar != null){
			ImageButton btn = (ImageButton)actionBar.getCustomView().findViewById(R.id.btnXOiLink);
			// Any visibility other than VISIBLE is ignored, so this never hides the button; the
			// tag it checks is the job id set by setupCustomActionBarForActivity.
			if(visibility == View.VISIBLE && btn.getTag() != null){
				btn.setVisibility(visibility);
			}
		}
	}
	
	public static String getTechnicianUserName(Context ctx){
		String userName = "";
		// Takes tech_id from the first tech_info_list row only, and a blank value returns "".
		Cursor c = getDatabase(ctx).rawQuery("SELECT tech_id FROM tech_info_list", null);
		if(c.moveToFirst()){
			if(!c.getString(0).equals("")){
				userName = c.getString(0);
			}
		}
		c.close();
		return userName;
	}
	
	public static String getTechEmail(Context ctx){
		String email = "";
		// Reads the email from the first wo_technician_list row, with no filter on technician.
		Cursor c = getDatabase(ctx).rawQuery("SELECT [Tech Email] FROM wo_technician_list",null);
		if(c.moveToFirst()){
			email = c.getString(0);
		}
		c.close();
		return email;
	}
	
	public static String getCompanyForWorkOrder(Context ctx, String workOrderId, String dateScheduled){
		String company = "";
		// Both the work order id and the scheduled date must match; the first matching row's
		// Company is returned, or "" when none matches.
		Cursor c = getDatabase(ctx).rawQuery("SELECT Company FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{workOrderId,dateScheduled});
		if(c.moveToFirst()){
			company = c.getString(0);
		}
		c.close();
		
		return company;
	}
	
	public static int getOkDrawable(int theme){
		// Dark and classic themes get the white icons and any other theme the default ones; the
		// two methods below follow the same rule.
		if(theme == R.style.dark || theme == R.style.classic){
			return R.drawable.white_ok;
		}
		else{
			return R.drawable.ok2;
		}
	}
	
	public static int getReceiptPrintable(int theme){
		if(theme == R.style.dark || theme == R.style.classic){
			return R.drawable.white_receipt_printable;
		}
		else{
			return R.drawable.receipt_printable;
		}
	}
	
	public static int getXDrawable(int theme){
		if(theme == R.style.dark || theme == R.style.classic){
			return R.drawable.white_x;
		}
		else{
			return R.drawable.x2;
		}
	}
	
	//maps a UTC offset in hours to a time zone id; returns the empty string for other offsets
	public static String xgetTimeZoneNameForOffset(double offset){
		if(offset == -3) //Argentina
			return "America/Argentina/Buenos_Aires";
		if(offset == -3.5) //Newfoundland
			return "Canada/Newfoundland";
		if(offset == -4) //Atlantic
			return "Canada/Atlantic";
		if(offset == -5) //Eastern
			return "US/Eastern";
		if(offset == -6) //Central
			return "US/Central";
		if(offset == -7) //Mountain
			return "US/Mountain";
		if(offset == -8) //Pacific
			return "US/Pacific";
		if(offset == -9) //Alaska
			return "US/Alaska";
		if(offset == -10) //Hawaii
			return "US/Hawaii";
		
		 return "";
	}
}
