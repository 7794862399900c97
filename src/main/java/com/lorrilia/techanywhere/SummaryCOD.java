/*
 * Builds a read-only invoice summary for one work order from the local SQLite tables, then hands
 * the intent extras on to a Payment activity. onCreate reads config flags and extras, loads
 * per-dataset SQL overrides (generic, then ones prefixed with the call type), and rewrites their
 * placeholders into bind parameters. It then builds either the wide layout (buildScreen, followed
 * by setScreenSize) or the older label/value layout (buildScreen_old). Each data getter also
 * stores its query's column names in a heading field as a side effect, and the builders read those
 * fields afterwards, so a getter must run before its headings are used.
 */
package com.lorrilia.techanywhere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.SummaryEquipmentData;
import com.lorrilia.views.DroidUIScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * Listens for clicks on the single sign-off button, which onCreate relabels "Payment"; onClick
 * starts the Payment activity.
 */
public class SummaryCOD extends BaseActivity implements View.OnClickListener {

	/**
	 * SQL overrides by dataset: 0 Equip, 1 Labor, 2 Material, 3 Misc, 4 FlatRate, 5
	 * Recommendation. An empty string means the getter uses its built-in query instead.
	 */
	private String[] queries;
	/**
	 * True includes every billable line on the work order; false narrows the built-in queries to
	 * rows with SignedOff = 'n' (or Transmitted = 'n').
	 */
	private boolean fullReceipt;
	/**
	 * The heading arrays hold the column names of the most recent query of each kind and are
	 * overwritten on every getter call. The builders read them right after the matching getter.
	 */
	private String[] WODataDetailHeadings;
	private String[] WOPhysicalDataHeadings;
	private String[] WOEquipDataHeadings;
	private String[] LaborDataHeadings;
	private String[] MatDataHeadings;
	private String[] MiscDataHeadings;
	private String[] FlatRateDataHeadings;
	/**
	 * Cached results for the wide layout. woData stays null until buildScreen loads all eight
	 * datasets.
	 */
	private String[] woData;
	private String[] woBillData;
	private String[] woServiceData;
	private ArrayList<SummaryEquipmentData> equipData;
	private ArrayList<String[]> laborData;
	private ArrayList<String[]> materialData;
	private ArrayList<String[]> flatRateData;
	private ArrayList<String[]> miscData;
	/**
	 * Intent extras for this work order, passed unchanged to Payment in onClick.
	 */
	private Bundle currentBundle;
	private String currentWOId = "";
	private String currentWODateScheduled;
	private String currentWOTechRN = "";
	/**
	 * Drawable resource ids resolved from the theme and alternated by row parity to stripe table
	 * rows.
	 */
	private int altBackgroundResource;
	private int standardBackgroundResource;
	private float mx = 0.0f;
	private float my = 0.0f;
	/**
	 * Theme's secondary text colour and 3/5 dip paddings in pixels, used by the old-style rows.
	 */
	private int secondaryColor;
	private int threeDip;
	private int fiveDip;
	/**
	 * Labels for the first five bill-to columns. The sixth column, Phone, gets no row in the old
	 * layout.
	 */
	private final String[] WOBillToDataHeadings = {"Name",
			"Street",
			"City",
			"State",
			"Zip"}; 
	/**
	 * True unless the configSummaryScreenStyle config exists and is not "wide"; if the config is
	 * missing, it stays true.
	 */
	private boolean wStyle;
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Defaults to a full receipt; if the config key is absent, getBoolean throws and the
		// default stays.
		fullReceipt = true;
		try {
			fullReceipt = TechAnywhereDroid.configs.getBoolean("configFullReceipt");
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("TA: Errors", "Missing Config: configFullReceipt");
		}
		// wo_id and wo_date identify the wo_list row; wo_tech_rn binds the metrics and
		// tech-specific placeholders.
		currentBundle = getIntent().getExtras();
		currentWOId = currentBundle.getString("wo_id");
		currentWODateScheduled = currentBundle.getString("wo_date");
		currentWOTechRN = currentBundle.getString("wo_tech_rn");
		setTitle("Summary\nWO: " + currentWOId + " (" + currentBundle.getString("siteName") + ")");
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId, new CustomBarParams(false, null)); 
		// Index 0 resolves to the alt drawable and index 1 to the standard one; a missing
		// attribute gives 0. The TypedArray must be recycled once read.
		TypedArray a = obtainStyledAttributes(new int[] {
    		R.attr.altBackgroundDrawable,
		    R.attr.standardBackgrondDrawable
    	});
		altBackgroundResource = a.getResourceId(0, 0);
		standardBackgroundResource = a.getResourceId(1, 0);
		a.recycle();
		// With resolveRefs set, the resolved value is in data, which is kept as the colour for
		// value text.
		TypedValue myTypedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorSecondary, myTypedValue, true);
		secondaryColor = myTypedValue.data;
		threeDip = (int) TechAnywhereDroid.dipToPixels(this, 3);
		fiveDip = (int) TechAnywhereDroid.dipToPixels(this, 5);

		// Every slot starts as "" so that later equals("") checks and replace calls work when no
		// override row exists.
		queries = new String[6];
		queries[5] = "";
		queries[4] = "";
		queries[3] = "";
		queries[2] = "";
		queries[1] = "";
		queries[0] = "";
		
		String[] selectionArgs = new String[1];
		String[] queryNames = { "Equip", "Labor", "Material", "Misc", "FlatRate", "Recommendation" };
		// Looks up "invoiceEquip", "invoiceLabor" and so on; the first matching row becomes the
		// override.
		for (int i = 0; i < queries.length; i++) { 
			selectionArgs[0] = "invoice" + queryNames[i];
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", selectionArgs);
			if (c.moveToFirst()) {
		   		queries[i] = c.getString(0);
		   	}
			c.close();                                                             
		}
		
		// If the work order has a call type, a call-type-specific override replaces the generic
		// one. For example, call type "PM" looks up "pminvoiceLabor". Slots with no such row keep
		// the generic value.
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[] { currentWOId, currentWODateScheduled });
		if (c.moveToFirst()) {
			String callType = c.getString(0).toLowerCase(Locale.getDefault());
			for (int i = 0; i < queries.length; i++) {
				Cursor c2 = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] { callType + "invoice" + queryNames[i] });
				if (c2.moveToFirst()) {
					queries[i] = c2.getString(0);
				}
				c2.close();
			}
		}
		c.close();
		
		// The quoted placeholders must be replaced before the bare "~" is turned into "|", or they
		// would become '|workOrderId|'. For example, "WHERE a = '~workOrderId~'" becomes "WHERE a
		// = ?".
		for (int i = 0; i < queries.length; i++) {
			// turn the stored placeholders into bind parameters
			queries[i] = queries[i].replace("'~workOrderId~'", "?").replace("'~woTechRn~'", "?").replace("~", "|").replaceAll("\r", "\n");
		}
		// Puts [Equipment Id] right after the first "SELECT", so column 0 of an equipment override
		// is always the id that the builders and recommendation lookup use. For example, "SELECT
		// Name FROM t" becomes "SELECT [Equipment Id], Name FROM t". Literal <b> tags are then
		// removed and escaped "\n" sequences become real newlines.
		if (!queries[0].equals("")) {
			int last = queries[0].indexOf("SELECT")+6;
			queries[0] = queries[0].substring(0, last) + " [Equipment Id]," + queries[0].substring(last, queries[0].length());
			queries[0] = queries[0].replace("<b>", "").replace("</b>", "").replace("\\n", "\n");
		}

		// Called only so that WOPhysicalDataHeadings is set; the returned values are discarded
		// here.
		getWOPhysicalData(currentWOId);
		wStyle = true;
		try {
			if (!TechAnywhereDroid.configs.getString("configSummaryScreenStyle").equals("wide")) {
				wStyle = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The wide and old layouts use different XML files and different builders. Only the wide
		// one later resizes itself in setScreenSize.
		if (wStyle) {
			setContentView(R.layout.summary);
			buildScreen();
		}
		else {
			setContentView(R.layout.summary_old);
			buildScreen_old();
		}
		
		// Both layouts must contain btnSignOff; its label is overwritten and clicks go to onClick.
		Button signOffButton = (Button) findViewById(R.id.btnSignOff);
		signOffButton.setText("Payment");
		signOffButton.setOnClickListener(this);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The technician id and configs are held in static fields, so they are saved as strings to
		// be put back when the activity is recreated.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the statics written by onSaveInstanceState; the configs are parsed back from
		// their JSON string.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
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
		case R.id.aedhome:
			// Returns homeResult so the calling activity can close in turn, as onActivityResult
			// here does for this screen's own children.
			setResult(TechAnywhereDroid.homeResult);
			finish(); 
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns Site Name, Street, City, State, Zip, Phone in that order and sets
	 * WOPhysicalDataHeadings. It matches on work order id only, so the first row is used; with no
	 * row, every element stays null.
	 */
	private String[] getWOPhysicalData(String woId) {
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Site Name], Street, City, State, Zip, Phone FROM wo_list WHERE [Work Order Id] = ?", new String[] { woId });
		WOPhysicalDataHeadings = c.getColumnNames();
		String[] data = new String[c.getColumnCount()];
	    if (c.moveToFirst()) {
		    for (int i = 0; i < WOPhysicalDataHeadings.length; i++) {
		   		data[i] = c.getString(i);
		   	}
	    }
		c.close(); 
	    return data;
	}
	
	/**
	 * Returns bill-to name, street, city, state, zip and site phone (indices 0 to 5) from the job
	 * joined to the work order. With no match, all six are null.
	 */
	private String[] getWOBillToData(String woId) {
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT JobInvoiceName, JobInvoiceStreet, JobInvoiceCity, JobInvoiceState, JobInvoiceZip, Phone FROM static_job_list, wo_list WHERE wo_list.JobRn = static_job_list.JobRn AND wo_list.[Work Order Id] = ?", new String[] { woId });
		String[] data = new String[c.getColumnCount()];
	    if (c.moveToFirst()) {
		    for (int i = 0; i < data.length; i++) {
		   		data[i] = c.getString(i);
		   	}
	    }
		c.close();
	    return data;
	}

	/**
	 * Index 0 is the PO number (aliased "PO Number") and index 1 is the work requested text. The
	 * aliases become WODataDetailHeadings.
	 */
	private String[] getWODetailsData(String woId) {
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT PONumber AS [PO Number], [Work Requested] FROM wo_list WHERE [Work Order Id] = ?", new String[] { woId });
		WODataDetailHeadings = c.getColumnNames();
		String[] data = new String[c.getColumnCount()];
	    if (c.moveToFirst()) {
		    for (int i = 0; i < WODataDetailHeadings.length; i++) {
		   		data[i] = c.getString(i);
		   	}
	    }
		c.close();
	    return data;
	}
	
	/**
	 * Returns one SummaryEquipmentData per equipment that has billable or reported work. Each
	 * row's array has one extra slot, so a work-requested text split out of a combined column can
	 * sit after the other columns.
	 */
	private ArrayList<SummaryEquipmentData> getEquipData(String woId) {
		String query;
		ArrayList<SummaryEquipmentData> equipSet = new ArrayList<SummaryEquipmentData>();
		String[] selectionArgs;
		// The built-in wide queries have six placeholders: five work order ids, then the tech RN
		// for wo_metrics_list.
		if (fullReceipt) {
			selectionArgs = new String[6];
			selectionArgs[4] = woId;
			selectionArgs[3] = woId;
			selectionArgs[2] = woId;
			selectionArgs[1] = woId;
			selectionArgs[0] = woId;
			selectionArgs[5] = currentWOTechRN;
			if (!queries[0].equals("")) {
				query = queries[0];
				// Counts the override's '?' marks: split with limit -1 keeps trailing empty
				// pieces, so arr.length-1 is the count. Every mark but the last gets the work
				// order id, and the last gets the tech RN. For example, 3 marks give {wo, wo,
				// techRn}, and a single mark gets the tech RN.
				String[] arr = queries[0].split("\\?", -1);
				selectionArgs = new String[arr.length-1];
				for (int i = 0; i < arr.length-2; i++) {
					selectionArgs[i] = woId;
				}
				if (selectionArgs.length > 0) selectionArgs[selectionArgs.length-1] = currentWOTechRN;
			}
			else if (wStyle) {
				// Wide query: column 5 joins existing, signed-off and current work-performed text
				// with newlines, leaving out the separator after an empty part.
				query = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ?) OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '') OR [Work Performed] != '' OR SignedOffWP != ''  OR ExistingWorkPerformed != '')";
			}
			else {
				// This narrow full-receipt query has four placeholders but receives six arguments.
				// The retry in the catch below passes the first four.
				query = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Work Performed] != '' OR SignedOffWP != '' OR ExistingWorkPerformed != '')";
			}
		}
		else {
			selectionArgs = new String[6];
			selectionArgs[4] = woId;
			selectionArgs[3] = woId;
			selectionArgs[2] = woId;
			selectionArgs[1] = woId;
			selectionArgs[0] = woId;
			selectionArgs[5] = currentWOTechRN;
			if (!queries[0].equals("")) {
				query = queries[0];
				String[] arr = queries[0].split("\\?", -1);
				selectionArgs = new String[arr.length-1];
				for (int i = 0; i < arr.length-2; i++) {
					selectionArgs[i] = woId;
				}
				if (selectionArgs.length > 0) selectionArgs[selectionArgs.length-1] = currentWOTechRN;
			}
			else if (wStyle) {
				// Unsigned variant: lines count only when SignedOff = 'n', recommendations and
				// metrics only when not transmitted, and work performed only from [Work
				// Performed].
				query = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ? AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Work Performed] != '')";
			}
			else {
				// This query has exactly five placeholders, one per argument, including the outer
				// RN subquery.
				selectionArgs = new String[] {woId, woId, woId, woId, woId};
				query = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN IN (SELECT RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Work Performed] != ''))";
			}
		}
		// Swaps the heading literals inside an override's SQL for marker text, so the row parser
		// below can find and remove them. Each replacement only happens if that exact literal is
		// present.
		if (query.contains("CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested\n'")) {
			query = query.replace("CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested\n'", "CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested Programming Heading\n'");
		}
		if (query.contains("|| 'Work Performed\n'")) {
			query = query.replace("|| 'Work Performed\n'", "|| 'Work Performed Programming Heading\n'");
		}
		Cursor c;
		// If the bind count does not match, the query is retried once without the last two
		// arguments. A failure on the retry is not caught.
		try {
			c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		}
		catch (Exception e) {
			// retry without the last two arguments
			String[] temp = new String[selectionArgs.length-2];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = selectionArgs[i];
			}
			c = TechAnywhereDroid.getDatabase(this).rawQuery(query, temp);
		}
		// The heading array has no slot for the extra work-requested value stored at the end of
		// each data array.
		WOEquipDataHeadings = c.getColumnNames();
	    if (c.moveToFirst()) {
	    	while (!c.isAfterLast()) {
		    	boolean hasWorkRequested = false;
				String[] data = new String[WOEquipDataHeadings.length+1];
			    for (int i = 0; i < WOEquipDataHeadings.length; i++) {
			    	// A column holding both markers is split at the Work Performed marker. The
			    	// performed text goes to slot i, and the requested text, without its marker,
			    	// goes to slot i+1; later columns shift by one. For example, "Work Requested
			    	// Programming Heading\nFix leak\nWork Performed Programming Heading\nNew
			    	// valve" in column 5 gives data[5]="New valve" and data[6]="Fix leak".
			    	if (c.getString(i).contains("Work Requested Programming Heading") && c.getString(i).contains("Work Performed Programming Heading")) {
			    		data[i+1] = c.getString(i).split("Work Performed Programming Heading")[0].replace("Work Requested Programming Heading", "").trim();
			    		data[i] = c.getString(i).split("Work Performed Programming Heading")[1].trim();
			    		hasWorkRequested = true;
			    	}
			    	else if (c.getString(i).contains("Work Performed Programming Heading")) {
			    		data[i] = c.getString(i).replace("Work Performed Programming Heading", "").trim();
			    	}
			    	else {
			    		data[i+((hasWorkRequested ? 1: 0))] = c.getString(i);
			    	}
			   	}
			    // Without both markers, the flag stays false and the last slot stays null;
			    // buildScreen then hides the work-requested views.
			    equipSet.add(new SummaryEquipmentData(data, hasWorkRequested));
				c.moveToNext();
		   	}
	    }
	    c.close();
	    return equipSet;
	}

	/**
	 * Per-equipment labor for the old layout. Rows are grouped by labor type, tech, equipment,
	 * rate and date, with hours and price summed, and ordered by date. It does not use the Labor
	 * override.
	 */
	private ArrayList<String[]> getLaborData(String woId, String equipId) {
		String query;
		ArrayList<String[]> laborSet = new ArrayList<String[]>();
		String[] selectionArgs = new String[2];
		selectionArgs[0] = woId;
		selectionArgs[1] = equipId;
		if (fullReceipt) {
			query = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND  wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
		}
		else {
			query = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		LaborDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[LaborDataHeadings.length];
				for (int i = 0; i < LaborDataHeadings.length; i++) {
					data[i] = c.getString(i);
				}
				laborSet.add(data);
				c.moveToNext();
			}	
		}	
		c.close();
		return laborSet;
	}
	
	/**
	 * Whole-work-order labor for the wide table. Only the work order id is bound, whether the
	 * query is the queries[1] override or a built-in one. The seven built-in columns match the
	 * seven labor row tags in order.
	 */
	private ArrayList<String[]> getLaborData(String woId) {
		String query;
		ArrayList<String[]> laborSet = new ArrayList<String[]>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = woId;
		if (!queries[1].equals("")) {
			query = queries[1];
		}
		else if (fullReceipt) {
			query = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
		}
		else {
			query = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		LaborDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[LaborDataHeadings.length];
				for (int i = 0; i < LaborDataHeadings.length; i++) {
			   		data[i] = c.getString(i);
			   	}
				laborSet.add(data);
				c.moveToNext();
			}	
		}	
		c.close();
		return laborSet;
	}
	
	/**
	 * Per-equipment material for the old layout, returning five columns without the equipment id.
	 * Zero-quantity lines are skipped.
	 */
	private ArrayList<String[]> getMaterialData(String woId, String equipId) {
		String query;
		ArrayList<String[]> matSet = new ArrayList<String[]>();
		String[] selectionArgs = new String[2];
		selectionArgs[0] = woId;
		selectionArgs[1] = equipId;
		if (fullReceipt) {
			query = "SELECT [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND CAST(BillQty AS REAL) != 0";
		}
		else {
			query = "SELECT [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		MatDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[MatDataHeadings.length];
			    for (int i = 0; i < MatDataHeadings.length; i++) {
			   		data[i] = c.getString(i);
			   	}
			    matSet.add(data);
				c.moveToNext();
		   	}
		}
		c.close(); 
	    return matSet;
	}
	
	/**
	 * Whole-work-order material for the wide table. Its six columns match the material row tags:
	 * equipment, item, description, qty, unit price, price.
	 */
	private ArrayList<String[]> getMaterialData(String woId) {
		String query;
		ArrayList<String[]> matSet = new ArrayList<String[]>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = woId;
		if (!queries[2].equals("")) {
			query = queries[2];  
		}
		else if (fullReceipt) {
			query = "SELECT [Equipment Id], [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0";
		}
		else {
			query = "SELECT [Equipment Id], [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		MatDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[MatDataHeadings.length];
			    for (int i = 0; i < MatDataHeadings.length; i++) {
			   		data[i] = c.getString(i);
			   	}
			    matSet.add(data);
				c.moveToNext();
		   	}
		}
		c.close(); 
	    return matSet;
	}
	
	/**
	 * Per-equipment other-rate lines for the old layout, in the same five-column shape as
	 * material.
	 */
	private ArrayList<String[]> getMiscData(String woId, String equipId) {
		String query;
		ArrayList<String[]> miscSet = new ArrayList<String[]>();
		String[] selectionArgs;
		selectionArgs = new String[2];
		selectionArgs[0] = woId;
		selectionArgs[1] = equipId;
		if (fullReceipt) {
			query = "SELECT [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND CAST(BillQty AS REAL) != 0";
		}
		else {
			query = "SELECT [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		MiscDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[MiscDataHeadings.length];
				for (int i = 0; i < MiscDataHeadings.length; i++) {
	                data[i] = c.getString(i);
				}
				miscSet.add(data);
				c.moveToNext();
			}
		}
		c.close(); 
		return miscSet;
	}
	
	/**
	 * Whole-work-order other-rate lines for the wide table. They share the material table, so the
	 * column order mirrors getMaterialData.
	 */
	private ArrayList<String[]> getMiscData(String woId) {
		String query;
		ArrayList<String[]> miscSet = new ArrayList<String[]>();
		String[] selectionArgs;
		selectionArgs = new String[1];
		selectionArgs[0] = woId;
		if (!queries[3].equals("")) {
			query = queries[3];
		}
		else if (fullReceipt) {
			query = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0";
		}
		else {
			query = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		MiscDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[MiscDataHeadings.length];
				for (int i = 0; i < MiscDataHeadings.length; i++) {
	                data[i] = c.getString(i);
				}
				miscSet.add(data);
				c.moveToNext();
			}
		}
		c.close(); 
		return miscSet;
	}
	
	/**
	 * Per-equipment flat-rate lines. Unlike the other per-equipment getters, it does use the
	 * queries[4] override, bound with the work order and equipment ids. There is no quantity
	 * filter.
	 */
	private ArrayList<String[]> getFlatRateData(String woId, String equipId) {
		String query;
		ArrayList<String[]> flatRateSet = new ArrayList<String[]>();
		String[] selectionArgs;
		selectionArgs = new String[2];
		selectionArgs[0] = woId;
		selectionArgs[1] = equipId;
		if (!queries[4].equals("")) {
			query = queries[4];
		}
		else if (fullReceipt) {
			query = "SELECT [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
		}
		else {
			query = "SELECT [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		FlatRateDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[FlatRateDataHeadings.length];
				for (int i = 0; i < FlatRateDataHeadings.length; i++) {
				 	data[i] = c.getString(i);
				}   
				flatRateSet.add(data);
				c.moveToNext(); 
			}
		}
		c.close(); 
		return flatRateSet;
	}
	
	/**
	 * Whole-work-order flat-rate lines for the wide table. They are appended after the material
	 * and misc rows in the same table.
	 */
	private ArrayList<String[]> getFlatRateData(String woId) {
		String query;
		ArrayList<String[]> flatRateSet = new ArrayList<String[]>();
		String[] selectionArgs;
		selectionArgs = new String[1];
		selectionArgs[0] = woId;
		if (!queries[4].equals("")) {
			query = queries[4];
		}
		else if (fullReceipt) {
			query = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ?";
		}
		else {
			query = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
		}
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectionArgs);
		FlatRateDataHeadings = c.getColumnNames();
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String[] data = new String[FlatRateDataHeadings.length];
				for (int i = 0; i < FlatRateDataHeadings.length; i++) {
			   		data[i] = c.getString(i);
			   	}   
				flatRateSet.add(data);
				c.moveToNext(); 
			}
		}
		c.close(); 
		return flatRateSet;
	}
	
	/**
	 * Old-layout work-performed text for one equipment. With a full receipt, it merges existing,
	 * signed-off and current text and drops blank lines, so "A", "" and "B\n\nC" become "A\nB\nC".
	 */
	private String getWorkPerformedData(String woId, String equipId) {
		String workPerfData = "";
		String[] selectionArgs = new String[2];
		selectionArgs[0] = woId;
		selectionArgs[1] = equipId;
		
		if (fullReceipt) {
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", selectionArgs);
			if (c.moveToFirst()) {
				String[] wps = (c.getString(2) + "\n" + c.getString(1) + "\n" + c.getString(0)).split("\n");
				boolean first = true;
				for (int i = 0; i < wps.length; i++) {
					if (wps[i].length() != 0) {
						if (first) {
							workPerfData += wps[i];
							first = false;
						}
						else {
							workPerfData += "\n"+wps[i];
						}
					}
				}
				
			}
			c.close();
		}
		else {
			// With a partial receipt, only the current [Work Performed] text is shown.
			Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", selectionArgs);
			if (c.moveToFirst()) {
				workPerfData = c.getString(0);
			}
			c.close();
		}
		return workPerfData;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// homeResult from a child is passed up so the whole chain returns home. Result code 55 is
		// passed up as 1, and any other result leaves this screen open.
		if (resultCode == TechAnywhereDroid.homeResult) {
            setResult(TechAnywhereDroid.homeResult);
            finish();
        }
		else if (resultCode == 55) {
            setResult(1);
            finish();
        }
	}
	
	@SuppressWarnings("deprecation")
	private void buildScreen() {
		int width;
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		DisplayMetrics displaymetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); 
		width = displaymetrics.widthPixels;
		int orientation = this.getResources().getConfiguration().orientation;
		// Phone in portrait lays content out at twice the screen width; for example, 720 pixels
		// become 1440.
		if (TechAnywhereDroid.isPhone(this) && orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = width*2;
		}
		content.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT)); 
		LinearLayout.LayoutParams wrapParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Inflating with content as root attaches the layout and returns content, so later lookups
		// search the whole content view.
		View mainSummary = View.inflate(this, R.layout.summary_cod_general, content); 
		
		//Get and set Basic Descriptors
        if (woData == null) {
			// All eight getters run together, and their heading side effects must be in place
			// before the tables below read LaborDataHeadings and MatDataHeadings.
			woData = getWODetailsData(currentWOId);
			woBillData = getWOBillToData(currentWOId);
			woServiceData = getWOPhysicalData(currentWOId);
			equipData = getEquipData(currentWOId);
			laborData = getLaborData(currentWOId);
			materialData = getMaterialData(currentWOId);
			miscData = getMiscData(currentWOId);
			flatRateData = getFlatRateData(currentWOId);
		}

        // The woData indices follow getWODetailsData: 0 is the PO and 1 is the work requested.
        TextView tv = (TextView) mainSummary.findViewById(R.id.summaryWO);
		tv.setText(currentWOId); 
        tv = (TextView) mainSummary.findViewById(R.id.summaryPO);
		tv.setText(woData[0]);
        
        //Billing Info
        tv = (TextView) mainSummary.findViewById(R.id.summaryBillName);
		// woBillData indices follow getWOBillToData's column order; the address reads
		// "Street\nCity, State Zip".
		tv.setText(woBillData[0]);
        tv = (TextView) mainSummary.findViewById(R.id.summaryBillAddress);
		tv.setText(woBillData[1] + "\n" + woBillData[2] + ", " + woBillData[3] + " " + woBillData[4]);
        tv = (TextView) mainSummary.findViewById(R.id.summaryBillPhone);
		tv.setText(woBillData[5]);
		
		//Site Info
        tv = (TextView) mainSummary.findViewById(R.id.summarySiteName);
		// woServiceData uses the same six-column order as the bill-to data, starting with the site
		// name.
		tv.setText(woServiceData[0]);
        tv = (TextView) mainSummary.findViewById(R.id.summarySiteAddress);
		tv.setText(woServiceData[1] + "\n" + woServiceData[2] + ", " + woServiceData[3] + " " + woServiceData[4]);
        tv = (TextView) mainSummary.findViewById(R.id.summarySitePhone);
		tv.setText(woServiceData[5]);
		
		//Work Requested
        tv = (TextView) mainSummary.findViewById(R.id.summaryWorkRequested);
		// Html.fromHtml ignores raw line breaks, so each CR and each LF becomes <br>; "\r\n"
		// therefore gives two. LinkMovementMethod makes any links in the text clickable.
		tv.setText(Html.fromHtml(woData[1].replace("\r", "<br>").replace("\n", "<br>")));
		tv.setMovementMethod(LinkMovementMethod.getInstance()); 
		
		String equipId;
		// queries[5] feeds the recommendation map. When the map is null, each equipment falls back
		// to getRecommendationsData.
		HashMap<String, String> recommendMap = Summary.getRecommendationMapping(this, currentWOId, queries[5]);
		// Reused for the metrics query as {equipId, techRn, equipId, techRn}; slots 0 and 2 are
		// refilled for each equipment.
		String[] selectionArgs = new String[4];
		selectionArgs[0] = "";
		selectionArgs[1] = currentWOTechRN;
		selectionArgs[2] = "";
		selectionArgs[3] = currentWOTechRN;
		for (int i = 0; i < equipData.size(); i++) {
			// Each equipment gets its own wrapper, with summary_equip inflated into it, so its
			// views can be found without clashing with other blocks.
			LinearLayout linLayout = new LinearLayout(this);
			View equip = View.inflate(this, R.layout.summary_equip, linLayout); 
			
	        TextView equipIDView = (TextView) equip.findViewById(R.id.equipId);
	        TextView equipName = (TextView) equip.findViewById(R.id.equipName);
	        TextView equipModel = (TextView) equip.findViewById(R.id.model);
	        TextView equipManu = (TextView) equip.findViewById(R.id.manufacturer);
			TextView equipSerial = (TextView) equip.findViewById(R.id.serialNumber);
			TextView equipWorkReqLbl = (TextView) equip.findViewById(R.id.workRequestedLabel);
			TextView equipWorkReq = (TextView) equip.findViewById(R.id.workRequested);
			TextView equipWork = (TextView) equip.findViewById(R.id.workPerformed);

			TextView equipRecLabel = (TextView) equip.findViewById(R.id.equipRecommendationsLabel);
			TextView equipRec = (TextView) equip.findViewById(R.id.equipRecommendations);
			
			// Indices 0 to 4 are id, name, manufacturer, model and serial, in the equipment
			// query's column order.
			equipIDView.setText(equipData.get(i).getData()[0]);
			equipName.setText(equipData.get(i).getData()[1]);
			equipManu.setText(equipData.get(i).getData()[2]);
			equipModel.setText(equipData.get(i).getData()[3]);
			equipSerial.setText(equipData.get(i).getData()[4]);
			// Index 5 is the work-performed column of the wide query; a blank value hides the
			// view. An override must supply at least six columns, counting the inserted Equipment
			// Id.
			if (equipData.get(i).getData()[5].trim().equals("")) {
				equipWork.setVisibility(View.GONE);
			}
			else {
				equipWork.setText(equipData.get(i).getData()[5]);
			}
			if (!equipData.get(i).hasWorkRequested()) {
				equipWorkReqLbl.setVisibility(View.GONE);
				equipWorkReq.setVisibility(View.GONE);
			}
			else {
				// Index 6 holds the work-requested text split out of the marked column in
				// getEquipData.
				equipWorkReq.setText(equipData.get(i).getData()[6]);
			}
			equipId = equipData.get(i).getData()[0]; 
	        String recommendationText;
			// A mapping with no entry for this equipment means no recommendation, and the label
			// and text are hidden.
			if (recommendMap != null) {
				if (recommendMap.containsKey(equipId)) {
					recommendationText = recommendMap.get(equipId);
				}
				else {
					recommendationText = "";
				}
			}
			else {
		        recommendationText = getRecommendationsData(currentWOId, equipId);
			}
			if (recommendationText.equals("")) {
				equipRecLabel.setVisibility(View.GONE);
				equipRec.setVisibility(View.GONE);
			}
			else {
				equipRec.setText(recommendationText);
			}
			// The divider under the last equipment block is hidden.
			if (i == equipData.size() - 1) {
				equip.findViewById(R.id.equipLine).setVisibility(View.GONE);
			}
			content.addView(linLayout, wrapParam);
			
			try {
				// If this config key is missing, the JSONException skips metrics for this
				// equipment only; the loop continues.
				if (TechAnywhereDroid.configs.getBoolean("configDisplayMetricsOnReceipts")) {
					selectionArgs[0] = equipData.get(i).getData()[0];
					selectionArgs[2] = equipData.get(i).getData()[0];
					// The category is shown only on the row with the smallest RN for that
					// category, which the ORDER BY puts first in its group. The description drops
					// the category prefix and one separator character. For example, category
					// "Coil" and description "Coil Temp" give "Temp".
					Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT CASE WHEN RN IN (SELECT MIN(RN) FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' GROUP BY DescCategory) THEN DescCategory ELSE '' END AS CATEGORY, substr(Description, length(DescCategory)+2, length(Description)) as Description, MetricsMeasurement FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' ORDER BY LOWER(DescCategory), RN", selectionArgs);
					linLayout = new LinearLayout(this);
					if (c.moveToFirst()) { 
						// When metrics exist, the equipment divider is hidden, since the metrics
						// table follows directly.
						equip.findViewById(R.id.equipLine).setVisibility(View.GONE);
						TableLayout equipMet = (TableLayout) ((LinearLayout) View.inflate(this, R.layout.summary_metrics, linLayout)).findViewById(R.id.summaryMetricTable);
						while (!c.isAfterLast()) { 
							// inflate returns the table, so the tag lookup searches all rows.
							// Renaming the found views with the row position leaves only the new
							// row carrying the base tags for the next lookup.
							View r1 = View.inflate(this, R.layout.summary_metrics_row, equipMet);
							TextView cat = (TextView) r1.findViewWithTag("summaryMetricRowCategory");
							TextView meas = (TextView) r1.findViewWithTag("summaryMetricRowMeasurement");
							TextView desc = (TextView) r1.findViewWithTag("summaryMetricRowValue");
							cat.setTag("summaryMetricRowCategory" + c.getPosition());
							meas.setTag("summaryMetricRowMeasurement" + c.getPosition());
							desc.setTag("summaryMetricRowValue" + c.getPosition());
							cat.setText(c.getString(0));
							meas.setText(c.getString(1));
							desc.setText(c.getString(2));
							// Even positions use the alt background and odd ones the standard,
							// giving striped rows.
							if ((c.getPosition() % 2) == 0) { 
								cat.setBackgroundResource(altBackgroundResource);
								meas.setBackgroundResource(altBackgroundResource);
								desc.setBackgroundResource(altBackgroundResource);
							} 
							else {
								cat.setBackgroundResource(standardBackgroundResource); 
								meas.setBackgroundResource(standardBackgroundResource);
								desc.setBackgroundResource(standardBackgroundResource);
							} 
							c.moveToNext();
						}
						content.addView(linLayout, wrapParam);
					}
					c.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Inflated without a parent, then added to content with the shared match-width params.
		LinearLayout linLayout = (LinearLayout) View.inflate(this, R.layout.summary_cod_labor, null);
		content.addView(linLayout, wrapParam);
		TableLayout laborTable = (TableLayout) linLayout.findViewById(R.id.summaryLaborTable);
		// The column count comes from the first labor row; it stays -1 with no rows, and then the
		// layout's headings are left as they are.
		int cols = -1;
		if (laborData.size() > 0) {
			cols = laborData.get(0).length;
		}
		// Seven heading cells, matching the seven built-in labor columns. Cells beyond the query's
		// column count are hidden.
		TextView[] laborHeadings = {
			 (TextView) laborTable.findViewById(R.id.laborTableCol0),
			 (TextView) laborTable.findViewById(R.id.laborTableCol1),
			 (TextView) laborTable.findViewById(R.id.laborTableCol2),
			 (TextView) laborTable.findViewById(R.id.laborTableCol3),
			 (TextView) laborTable.findViewById(R.id.laborTableCol4),
			 (TextView) laborTable.findViewById(R.id.laborTableCol5),
			 (TextView) laborTable.findViewById(R.id.laborTableCol6)
		};
		if (cols != -1) {
			for (int i = 0; i < laborHeadings.length; i++) {
				if (i >= cols) {
					laborHeadings[i].setVisibility(View.GONE);
				}
				else {
					if (LaborDataHeadings[i] != null) {
						laborHeadings[i].setText(LaborDataHeadings[i]); 
					}
					laborHeadings[i].setBackgroundResource(standardBackgroundResource);
					laborTable.setColumnStretchable(i, true);
				}
			}
		}
		for (int j = 0; j < laborData.size(); j++) {
			View laborRow = View.inflate(this, R.layout.summary_cod_labor_row, laborTable);
			 // Each row repeats the tag trick: find by the base tag, then append the row index so
			 // the next row's lookup finds only its own views.
			 TextView[] laborRowColumns = {
				 (TextView) laborRow.findViewWithTag("summaryLaborRowTech"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowEquip"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowLaborType"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowDate"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowHours"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowUnitPrice"),
				 (TextView) laborRow.findViewWithTag("summaryLaborRowPrice")
			 };
			 laborRowColumns[0].setTag("summaryLaborRowTech" + j);
			 laborRowColumns[1].setTag("summaryLaborRowEquip" + j);
			 laborRowColumns[2].setTag("summaryLaborRowLaborType" + j);
			 laborRowColumns[3].setTag("summaryLaborRowDate" + j);
			 laborRowColumns[4].setTag("summaryLaborRowHours" + j);
			 laborRowColumns[5].setTag("summaryLaborRowUnitPrice" + j);
			 laborRowColumns[6].setTag("summaryLaborRowPrice" + j);

			for (int i = 0; i < laborRowColumns.length; i++) { 
				if (i < cols) {
					laborRowColumns[i].setText(laborData.get(j)[i]);
				}
				else {
					laborRowColumns[i].setVisibility(View.GONE);
				}
				if ((j % 2) == 0) {
					laborRowColumns[i].setBackgroundResource(altBackgroundResource);
				}
				else {
					laborRowColumns[i].setBackgroundResource(standardBackgroundResource);
				}
			}
		}
		// With no labor rows, the column heading row is hidden entirely.
		if (laborData.size() == 0) {
			linLayout.findViewById(R.id.laborTableColumnRow).setVisibility(View.GONE);
		}
		
		linLayout = (LinearLayout) View.inflate(this, R.layout.summary_cod_material, null);
		content.addView(linLayout, wrapParam);
		TableLayout materialTable = (TableLayout) linLayout.findViewById(R.id.summaryMaterialTable);
		// Material, misc and flat-rate rows share one table. The column count is taken from the
		// first non-empty set in that order, but the headings always come from MatDataHeadings.
		cols = -1;
		if (materialData.size() > 0) {
			cols = materialData.get(0).length;
		}
		else if (miscData.size() > 0) {
			cols = miscData.get(0).length;
		}
		else if (flatRateData.size() > 0) {
			cols = flatRateData.get(0).length;
		}
		TextView[] materialHeadings = {
			 (TextView) materialTable.findViewById(R.id.materialTableCol0),
			 (TextView) materialTable.findViewById(R.id.materialTableCol1),
			 (TextView) materialTable.findViewById(R.id.materialTableCol2),
			 (TextView) materialTable.findViewById(R.id.materialTableCol3),
			 (TextView) materialTable.findViewById(R.id.materialTableCol4),
			 (TextView) materialTable.findViewById(R.id.materialTableCol5)
		};
		if (cols != -1) {
			for (int i = 0; i < materialHeadings.length; i++) {
				if (i >= cols) {
					materialHeadings[i].setVisibility(View.GONE);
				}
				else {
					if (MatDataHeadings[i] != null) {
						materialHeadings[i].setText(MatDataHeadings[i]);
					}
					materialTable.setColumnStretchable(i, true);
				} 
			}
		}
		for (int j = 0; j < materialData.size(); j++) {
			View materialRow = View.inflate(this, R.layout.summary_cod_material_row, materialTable);
			TextView[] materialRowColumns = {
				(TextView) materialRow.findViewWithTag("summaryMaterialRowEquipment"),
			 	(TextView) materialRow.findViewWithTag("summaryMaterialRowItem"),
			 	(TextView) materialRow.findViewWithTag("summaryMaterialRowDesc"),
			 	(TextView) materialRow.findViewWithTag("summaryMaterialRowQty"),
			 	(TextView) materialRow.findViewWithTag("summaryMaterialRowUnitPrice"),
			 	(TextView) materialRow.findViewWithTag("summaryMaterialRowPrice") 
			}; 
			materialRowColumns[0].setTag("summaryMaterialRowEquipment" + j);
			materialRowColumns[1].setTag("summaryMaterialRowItem" + j);
			materialRowColumns[2].setTag("summaryMaterialRowDesc" + j);
			materialRowColumns[3].setTag("summaryMaterialRowQty" + j);
			materialRowColumns[4].setTag("summaryMaterialRowUnitPrice" + j);
			materialRowColumns[5].setTag("summaryMaterialRowPrice" + j);

			for (int i = 0; i < materialRowColumns.length; i++) {
				if (i < cols) {
					materialRowColumns[i].setText(materialData.get(j)[i]);
				}
				else {
					materialRowColumns[i].setVisibility(View.GONE);
				}
				if ((j % 2) == 0) {
					materialRowColumns[i].setBackgroundResource(altBackgroundResource);
				}
				else {
					materialRowColumns[i].setBackgroundResource(standardBackgroundResource);
				}
			}
		}
		for (int j = 0; j < miscData.size(); j++) {
			View miscRow = View.inflate(this, R.layout.summary_cod_material_row, materialTable);
			TextView[] miscRowColumns = {
				(TextView) miscRow.findViewWithTag("summaryMaterialRowEquipment"),
				 (TextView) miscRow.findViewWithTag("summaryMaterialRowItem"),
				 (TextView) miscRow.findViewWithTag("summaryMaterialRowDesc"),
				 (TextView) miscRow.findViewWithTag("summaryMaterialRowQty"),
				 (TextView) miscRow.findViewWithTag("summaryMaterialRowUnitPrice"),
				 (TextView) miscRow.findViewWithTag("summaryMaterialRowPrice")
			};
			miscRowColumns[0].setTag("summaryMaterialRowEquipment" + j);
			miscRowColumns[1].setTag("summaryMaterialRowItem" + j);
			miscRowColumns[2].setTag("summaryMaterialRowDesc" + j);
			miscRowColumns[3].setTag("summaryMaterialRowQty" + j);
			miscRowColumns[4].setTag("summaryMaterialRowUnitPrice" + j);
			miscRowColumns[5].setTag("summaryMaterialRowPrice" + j);

			for (int i = 0; i < miscRowColumns.length; i++) {
				if (i < cols) {
					miscRowColumns[i].setText(miscData.get(j)[i]); 
				}
				else {
					miscRowColumns[i].setVisibility(View.GONE);
				}
				// Striping continues after the material rows. For example, with 3 material rows
				// the first misc row has parity 3 and gets the standard background.
				if (((materialData.size() + j) % 2) == 0) {
					miscRowColumns[i].setBackgroundResource(altBackgroundResource);
				}
				else {
					miscRowColumns[i].setBackgroundResource(standardBackgroundResource);
				}
			}
		}
		for (int j = 0; j < flatRateData.size(); j++) {
			View frRow = View.inflate(this, R.layout.summary_cod_material_row, materialTable);
			TextView[] frRowColumns = {
				(TextView) frRow.findViewWithTag("summaryMaterialRowEquipment"),
				 (TextView) frRow.findViewWithTag("summaryMaterialRowItem"),
				 (TextView) frRow.findViewWithTag("summaryMaterialRowDesc"),
				 (TextView) frRow.findViewWithTag("summaryMaterialRowQty"),
				 (TextView) frRow.findViewWithTag("summaryMaterialRowUnitPrice"),
				 (TextView) frRow.findViewWithTag("summaryMaterialRowPrice")
			};
			frRowColumns[0].setTag("summaryMaterialRowEquipment" + j);
			frRowColumns[1].setTag("summaryMaterialRowItem" + j);
			frRowColumns[2].setTag("summaryMaterialRowDesc" + j);
			frRowColumns[3].setTag("summaryMaterialRowQty" + j);
			frRowColumns[4].setTag("summaryMaterialRowUnitPrice" + j);
			frRowColumns[5].setTag("summaryMaterialRowPrice" + j);

			for (int i = 0; i < frRowColumns.length; i++) {
				if (i < cols) {
					frRowColumns[i].setText(flatRateData.get(j)[i]);
				}
				else {
					frRowColumns[i].setVisibility(View.GONE);
				}
				// The flat-rate parity is offset by both the material and misc counts, so the
				// stripes run on across all three sets.
				if (((materialData.size() + j + miscData.size()) % 2) == 0) {
					frRowColumns[i].setBackgroundResource(altBackgroundResource);
				}
				else {
					frRowColumns[i].setBackgroundResource(standardBackgroundResource);
				}
			}
		}
		// The heading row is hidden only when all three sets are empty.
		if (materialData.size() == 0 && miscData.size() == 0 && flatRateData.size() == 0) {
			linLayout.findViewById(R.id.materialTableColumnRow).setVisibility(View.GONE);
		}
		
		setScreenSize();
	}
	
	@SuppressWarnings("deprecation")
	private void setScreenSize() {
		if (!wStyle) {
			return;
		}
		// The dialog stays up until the UI-thread runnable below cancels it; the finally block
		// makes sure that runnable is posted.
		final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Preparing screen...");
		// The width and height fields live on the thread object so the posted Runnable can read
		// what run() computed.
		Thread t = new Thread() {
			private int width = 0;
			private int height = 0;
			
			public void run() {
				final LinearLayout content = (LinearLayout) findViewById(R.id.content);
				try {
					DisplayMetrics displaymetrics = new DisplayMetrics(); 
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); 
					// The width is recomputed from the current display, so after a rotation the
					// new orientation's width is used, doubled as in buildScreen.
					width = displaymetrics.widthPixels;
					// wait until the content has been laid out
					while (content.getWidth() <= 0) {
						try { 
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					int orientation = getResources().getConfiguration().orientation;
					if (TechAnywhereDroid.isPhone(SummaryCOD.this) && orientation == Configuration.ORIENTATION_PORTRAIT) {
						width = width*2;
					}
					// The height is read only after the polling loop sees a positive width, so it
					// reflects the laid-out content.
					height = content.getHeight();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					runOnUiThread(new Runnable() {
						public void run() {
							// Content is moved from the ScrollView into the DroidUIScrollView only
							// the first time. Later calls, such as after a configuration change,
							// just resize it.
							if (((DroidUIScrollView)findViewById(R.id.uiScrollView)).getChildCount() == 0) {
								((ScrollView)findViewById(R.id.scrollView)).removeView(content);
								((DroidUIScrollView)findViewById(R.id.uiScrollView)).addView(content);
							}
							FrameLayout.LayoutParams woParam = new FrameLayout.LayoutParams(width, height);
							content.setLayoutParams(woParam);
							dialog.cancel();
						}
					});
				}
			}
		};
		t.start();
		
	}
	
	/**
	 * Builds the old vertical layout of label/value rows, one section per topic and per equipment.
	 * It queries per equipment instead of caching whole-work-order lists.
	 */
	private void buildScreen_old() {
	
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		LinearLayout.LayoutParams wwParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TableLayout.LayoutParams rowPrams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		
		//WorkOrder Info
		content.addView(seperator(this, "Invoice for Work Order: " + currentWOId));
		// The loop bound of 1 shows only the PO Number row; the work requested text gets its own
		// section below.
		String[] data = getWODetailsData(currentWOId);
		TableLayout woDetailsTable = new TableLayout(this);
		woDetailsTable.setColumnStretchable(1, true);
	    for (int i = 0; i < 1; i++) {
			woDetailsTable.addView(getGenericTableRow(WODataDetailHeadings[i], data[i], this), rowPrams);
	    }
		content.addView(woDetailsTable, wwParam);

		content.addView(divider(this), wwParam);
		
        //Billing Info
		content.addView(seperator(this, "Bill To: "));
		// Five labelled rows; the sixth bill-to value, phone, is not shown here.
		String[] woBillToData = getWOBillToData(currentWOId);
		TableLayout woBillToTable = new TableLayout(this);
		woBillToTable.setColumnStretchable(1, true);
	    for (int i = 0; i < WOBillToDataHeadings.length; i++) {
    		woBillToTable.addView(getGenericTableRow(WOBillToDataHeadings[i], woBillToData[i], this), rowPrams);
	    }
		content.addView(woBillToTable, wwParam);
		
		content.addView(divider(this), wwParam);
		
		//Service Info
		content.addView(seperator(this, "Service Location: "));
		// Every column is shown, labelled with its database column name, using the headings this
		// call has just refreshed.
		String[] woServiceLocData = getWOPhysicalData(currentWOId);
		TableLayout woServiceLocTable = new TableLayout(this);
		woServiceLocTable.setColumnStretchable(1, true);
	    for (int i = 0; i < WOPhysicalDataHeadings.length; i++) {
    		woServiceLocTable.addView(getGenericTableRow(WOPhysicalDataHeadings[i], woServiceLocData[i], this), rowPrams);
	    }
		content.addView(woServiceLocTable, wwParam);
		
		content.addView(divider(this), wwParam);
		
		//Work Request
		content.addView(seperator(this, "Work Requested: "));
	    // Queried again for the work requested text at index 1, shown with an empty label.
	    data = getWODetailsData(currentWOId); 
		TableLayout woTable = new TableLayout(this);
		woTable.setColumnStretchable(1, true);
		woTable.addView(getGenericTableRow("", data[1], this), rowPrams);
		content.addView(woTable, wwParam);
		
		content.addView(divider(this), wwParam);
		
		
		String equipId;

		HashMap<String, String> recommendMap = Summary.getRecommendationMapping(this, currentWOId, queries[5]);
		ArrayList<SummaryEquipmentData> equipSet = getEquipData(currentWOId);
		for (int i = 0; i < equipSet.size(); i++) {
			// This local array hides the equipData field; index 0 is the equipment id.
			String[] equipData = equipSet.get(i).getData();
			equipId = equipData[0];
	        content.addView(seperator(this, "Equipment: " + equipId));
			
			//Equipment Info
	        TableLayout equipTable = new TableLayout(this);
			equipTable.setColumnStretchable(1, true);
	        // Starts at 1, since the id is already in the section title. It stops at the heading
	        // count, so the extra work-requested slot is not shown.
	        for (int j = 1; j < WOEquipDataHeadings.length; j++) {
		        equipTable.addView(getGenericTableRow(WOEquipDataHeadings[j], equipData[j], this), rowPrams);
	        }
			content.addView(equipTable, wwParam);

			//Labor Info
			ArrayList<String[]> laborSet = getLaborData(currentWOId, equipId);
			// LaborDataHeadings is read after getLaborData(woId, equipId) has refreshed it for
			// this equipment. Each record becomes one labelled row per column, followed by a blank
			// spacer row.
			content.addView(seperator(this, "     Labor"));
			TableLayout laborTable = new TableLayout(this);
			laborTable.setColumnStretchable(1, true);
			for (int j = 0; j < laborSet.size(); j++) {
				data = laborSet.get(j);
			    for (int k = 0; k < LaborDataHeadings.length; k++) {
				    laborTable.addView(getGenericTableRow("     " + LaborDataHeadings[k], data[k], this), rowPrams);
			    } 
			    laborTable.addView(getGenericTableRow("", "", this), rowPrams);
			}
			content.addView(laborTable, wwParam);

			//Material Info
			ArrayList<String[]> matSet = getMaterialData(currentWOId, equipId);
			// The same pattern is used for material, misc and flat rate, each reading the heading
			// field its getter just set.
			content.addView(seperator(this, "     Material"));
		    TableLayout matTable = new TableLayout(this);
			matTable.setColumnStretchable(1, true);
			for (int j = 0; j < matSet.size(); j++) {
				data = matSet.get(j);
			    for (int k = 0; k < MatDataHeadings.length; k++) {
			    	matTable.addView(getGenericTableRow("     " + MatDataHeadings[k], data[k], this), rowPrams);
			    }
		    	matTable.addView(getGenericTableRow("", "", this), rowPrams);
			}
			content.addView(matTable, wwParam);
		    
		    //Miscellaneous Info
			ArrayList<String[]> miscSet = getMiscData(currentWOId, equipId);
			content.addView(seperator(this, "     Miscellaneous"));
		    TableLayout miscTable = new TableLayout(this);
			miscTable.setColumnStretchable(1, true);
			for (int j = 0; j < miscSet.size(); j++) {
				data = miscSet.get(j);
			    for (int k = 0; k < MiscDataHeadings.length; k++) {
			    	miscTable.addView(getGenericTableRow("     " + MiscDataHeadings[k], data[k], this), rowPrams);
			    }
			    miscTable.addView(getGenericTableRow("", "", this), rowPrams);
			}
			content.addView(miscTable, wwParam);
		    
		    //Flat Rate Info
			ArrayList<String[]> flatRateSet = getFlatRateData(currentWOId, equipId);
			content.addView(seperator(this, "     Flat Rate"));
		    TableLayout flatRateTable = new TableLayout(this);
			flatRateTable.setColumnStretchable(1, true);
			for (int j = 0; j < flatRateSet.size(); j++) {
				data = flatRateSet.get(j);
			    for (int k = 0; k < FlatRateDataHeadings.length; k++) {
			    	flatRateTable.addView(getGenericTableRow("     " + FlatRateDataHeadings[k], data[k], this), rowPrams);
			    }
			    flatRateTable.addView(getGenericTableRow("", "", this), rowPrams);
			}
			content.addView(flatRateTable, wwParam);
			
			//Work Performed Info
			String workPerformedData = getWorkPerformedData(currentWOId, equipId);
			// Work performed is always shown, even when empty. Recommendations appear only when
			// their text is non-empty.
			content.addView(seperator(this, "     Work Performed"));
			content.addView(text(this, "     " + workPerformedData), wwParam);
			String recommendText;
			if (recommendMap != null) {
				if (recommendMap.containsKey(equipId)) {
					recommendText = recommendMap.get(equipId);
				}
				else {
					recommendText = "";
				}
			}
			else {
		        recommendText = getRecommendationsData(currentWOId, equipId);
			}
			if (!recommendText.equals("")) {
		        content.addView(seperator(this, "     Recommendations"));
				content.addView(text(this, "     " + recommendText), wwParam);
			}
		}
	}

	/**
	 * A full-width gradient image wrapped in a LinearLayout, used between old-layout sections.
	 */
	private LinearLayout divider(Context context) {
		LinearLayout line = new LinearLayout(context);
		ImageView divider = new ImageView(context);
		divider.setImageDrawable(context.getResources().getDrawable(R.drawable.gradient_view));
		line.addView(divider);
		return line;
	}
	
	/**
	 * Body text at 12sp in the theme's secondary colour, with the same dip padding as table
	 * values.
	 */
	private LinearLayout text(Context context, String text) {
		LinearLayout line = new LinearLayout(context);
		LinearLayout.LayoutParams wwParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView texter = new TextView(context);
		texter.setPadding(fiveDip, threeDip, fiveDip, threeDip);
		texter.setTextSize(12);
		texter.setTextColor(secondaryColor);
		texter.setText(text);
		line.addView(texter, wwParam);
		return line;
	}
	
	/**
	 * Section heading at 16sp in the tertiary colour. Its padding of 3 is in raw pixels, not the
	 * dip values used elsewhere.
	 */
	private LinearLayout seperator(Context context, String text) {
		LinearLayout line = new LinearLayout(context);
		LinearLayout.LayoutParams wwParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView texter = new TextView(context);
		texter.setPadding(3, 3, 3, 3);
		texter.setTextSize(16);
		texter.setTextColor(TechAnywhereDroid.getTertiaryColor(this));
		texter.setText(text);
		line.addView(texter, wwParam);
		return line;
	}
	
	/**
	 * A two-cell row: a plain label and a value in the secondary colour. The callers make column 1
	 * stretchable so the value takes the remaining width.
	 */
	private TableRow getGenericTableRow(String title, String value, Context context) {
		TableRow tr = new TableRow(context);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView labelTV = new TextView(context);
		labelTV.setPadding(fiveDip, threeDip, fiveDip, threeDip);
		labelTV.setTextSize(12);
		labelTV.setText(title);
		
		TextView valueTV = new TextView(context);
		valueTV.setPadding(fiveDip, threeDip, fiveDip, threeDip); 
		valueTV.setTextSize(12);
		valueTV.setTextColor(secondaryColor);
		valueTV.setText(value);
		
		tr.addView(labelTV, params);
		tr.addView(valueTV, params);
		return tr;
	}

	@Override
	public void onClick(View arg0) {
		// The request code is 1; the child's result comes back through onActivityResult, which
		// decides whether this screen closes.
		Intent i = new Intent(this, Payment.class);
		i.putExtras(currentBundle);
		startActivityForResult(i, 1);
	}
	
	/**
	 * Returns the first recommendation row for the equipment, or "" when there is none. Used only
	 * when the recommendation map is null.
	 */
	private String getRecommendationsData(String woId, String equipId) {
		String data = "";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[] { woId, equipId });
        if (c.moveToFirst()) {
        	data = c.getString(0);
       	}
		c.close();
		return data;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setScreenSize();
	}
}
