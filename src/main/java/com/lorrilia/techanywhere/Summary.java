/*
 * Shows one work order's receipt summary before the customer signs, then runs sign-off: optional
 * customer Q&A, signature capture and the choice of the next status. onCreate picks one of two
 * layouts and six receipt queries (equipment, labor, material, misc, flat rate, recommendation),
 * lets rows in rmteaccssqry replace them, and rewrites the stored text into bindable SQL.
 * buildScreen or buildScreen_old then runs those queries through the get...Data helpers, which
 * also store each result's column names in shared heading fields that the builders read right
 * after each call. The sign-off button leads through the Q&A dialogs into buildSignatureArea.
 * Location lookups and onActivityResult lead into locationFoundForStatusChange, which records the
 * chosen status with changeStatus or completeWO.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;
import com.lorrilia.helpers.ReceiptParams;
import com.lorrilia.helpers.SummaryEquipmentData;
import com.lorrilia.helpers.XOi;
import com.lorrilia.views.DroidUIScrollView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one appointment, identified by the wo_id, wo_date, wo_time and wo_tech_rn extras
 * that onCreate reads into the currentWO fields; the screen builders, dialogs and status writers
 * all work from those values.
 */
public class Summary extends BaseActivity {

	/**
	 * Cached wide-screen rows. buildScreen only runs the queries while equipmentData is null, and
	 * onCreate's wide branch only assigns the built-in queries in that same state.
	 */
	private ArrayList<SummaryEquipmentData> equipmentData;
	/**
	 * Wide-screen row lists, each row a String[] in the column order of queries[1] to queries[4]
	 * as finally chosen in onCreate.
	 */
	private ArrayList<String[]> flatRateData, laborData, materialData, miscData;

	// SQL queries to get data for receipt.
	private final String[] queries = new String[6];
	// Items are set in the onCreate to allow access to them throughout the
	// class.

	private ReceiptParams receiptParams;
	/**
	 * True for the wide layout (summary), false for summary_old. It comes from
	 * configSummaryScreenStyle: a missing key keeps it true, and any value other than "wide"
	 * clears it.
	 */
	private boolean wStyle;
	/**
	 * Root view of the tablet signature dialog, set in buildSignatureArea and null until then;
	 * onActivityResult's request code 2 branch reads the pad, signee field and save button from
	 * it.
	 */
	private View signatureView;

	// Set when a location is found for a status change.
	public String latitude, longitude;

	/**
	 * Question kinds returned by getQuestionType; each one picks a dialog layout in
	 * buildQuestionDialog and a way of reading the answer in validateQuestionAnswer.
	 */
	private static final int QA_FREE_FORM = 0, QA_STAR_NO_HALVES = 1, QA_STAR_HALVES = 2, QA_RATING_NO_HALVES = 3, QA_RATING_HALVES = 4, QA_ARRAY = 5, QA_YN = 6;

	/**
	 * Work order id and scheduled date from the launching intent; with the scheduled time they
	 * select the wo_list row that status changes update.
	 */
	public String currentWOId = "", currentWODateScheduled = "";
	private String currentWOTechRN = "";
	private String currentWOTimeScheduled = "";
	private boolean currentWOCOD;
	/**
	 * Column names from the last query run by getWOData or a get...Data helper. Each call
	 * overwrites them, so a builder has to read them after the matching call and before the next
	 * one.
	 */
	private String[] WODataHeadings, WOEquipDataHeadings, LaborDataHeadings,
			MatDataHeadings, MiscDataHeadings, FlatRateHeadings; // Used on both
	// old and
	// new
	// summary screen.

	public static String severityPath = "";

	/**
	 * Set by the first OK tap in the status dialog so that later taps do nothing; nothing in this
	 * class clears it.
	 */
	public boolean hasClicked = false;

	/**
	 * Status selection dialog. Its OK handler finds the spinner through this field, so the field
	 * is assigned before the dialog can be tapped.
	 */
	public AlertDialog alertDialog;
	/**
	 * The question dialog currently on screen. Each buildQuestionDialog call replaces it, and
	 * validateQuestionAnswer reads the answer widgets from it.
	 */
	private AlertDialog qaAlertDialog;

	private String[] params;

	// For things we want to use in other areas of the class.
	private int altBackgroundResource, standardBackgroundResource,
			secondaryColor, threeDip, fiveDip;

	private float mx, my;
	private int minX = 0, maxX = Integer.MAX_VALUE, minY = 0, maxY = Integer.MAX_VALUE;

	/**
	 * Request code for the location settings screen opened on the status-change path;
	 * onActivityResult answers it by starting the location lookup again.
	 */
	private static final int SETTINGS_INTENT = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenVariables = new JSONObject();

		// The launching intent must carry extras; these keys identify the appointment that every
		// query and update below filters on.
		Bundle extras = getIntent().getExtras();
		currentWOId = extras.getString("wo_id");
		currentWODateScheduled = extras.getString("wo_date");
		currentWOTechRN = extras.getString("wo_tech_rn");
		currentWOTimeScheduled = extras.getString("wo_time");
		currentWOCOD = extras.getBoolean("wo_cod");
		// Used only in the title set below.
		String siteName = extras.getString("siteName");

		/*
		 * Read Configs
		 */

		// Decide which summary screen to show to user.
		boolean configFullReceipt = false;
		// A missing configFullReceipt key counts as a full receipt. Full-receipt queries also
		// include rows already signed off, while the others keep only rows with SignedOff = 'n'.
		try {
			configFullReceipt = TechAnywhereDroid.configs
					.getBoolean("configFullReceipt");
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("TA: Errors", "Missing Config: configFullReceipt");
			configFullReceipt = true;
		}

		// Default to wide screen.
		wStyle = true;
		// getString throws when the key is missing, which leaves the wide default in place.
		try {
			if (!TechAnywhereDroid.configs.getString(
					"configSummaryScreenStyle").equals("wide"))
				wStyle = false;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}


		/*
		 * Generic references.
		 */

		// Resources to layout views for striping.
		TypedArray typedArray = obtainStyledAttributes(new int[] {
				R.attr.altBackgroundDrawable, R.attr.standardBackgrondDrawable });
		// Resource ids for the alternating row backgrounds used to stripe tables; 0 if the theme
		// lacks the attribute.
		altBackgroundResource = typedArray.getResourceId(0, 0);
		standardBackgroundResource = typedArray.getResourceId(1, 0);
		typedArray.recycle();

		// Resources to layout views for theming on brand.
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.textColorSecondary,
				typedValue, true);
		// Colour for value text in the old layout's helpers text and getGenericTableRow.
		secondaryColor = typedValue.data;

		// Padding sizes in pixels.
		threeDip = (int) TechAnywhereDroid.dipToPixels(this, 3);
		// Padding in pixels, converted from 3 and 5 dp, for the text views built by text and
		// getGenericTableRow.
		fiveDip = (int) TechAnywhereDroid.dipToPixels(this, 5);

		/*
		 * Set screen and default queries. The old summary screen only looks
		 * up the recommendation query from the db.
		 */

		int start = 0;
		// Wide layout. Its built-in equipment query joins existing, signed-off and current work
		// performed into one column separated by newlines. Its labor query sums hours per labor
		// type, technician, equipment and date. Labor, material, misc and flat-rate queries bind
		// only the work order id.
		if (wStyle == true) {
			setContentView(R.layout.summary);
			// On a new instance equipmentData is still null here, so the built-in queries are
			// always assigned before the overrides below.
			if (equipmentData == null) {
				if (configFullReceipt == true) {
					params = new String[] { currentWOId, currentWOId,
							currentWOId, currentWOId, currentWOId };
					// Equipment qualifies when it has billed labor, material or misc, a
					// recommendation, a metric measurement for the tech RN, or any work performed
					// text. The tech RN condition is the sixth and last ?, which matches
					// getEquipData binding the tech RN to the last placeholder.
					queries[0] = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ?) OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '') OR [Work Performed] != '' OR SignedOffWP != ''  OR ExistingWorkPerformed != '')";
					queries[1] = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS [Hours] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";
					queries[2] = "SELECT [Equipment Id], [Part Number], Description, BillQty FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0";
					queries[3] = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0";
					queries[4] = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ?";
					queries[5] = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
				} else {
					params = new String[] { currentWOId, currentWOId,
							currentWOId, currentWOId, currentWOId };
					// Same shape as the full-receipt query, but only items not yet signed off or
					// transmitted count, and only current work performed qualifies a row by
					// itself.
					queries[0] = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ? AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Work Performed] != '')";
					queries[1] = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";
					queries[2] = "SELECT [Equipment Id], [Part Number], Description, BillQty FROM wo_material_list WHERE [Work Order Id] = ?  AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
					queries[3] = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
					queries[4] = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
					queries[5] = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
				}
				;
			}
			;
		} else {
			// Old layout. Its queries work per piece of equipment and bind the work order id and
			// equipment id, and its material, misc and flat-rate queries return the quantity
			// first.
			setContentView(R.layout.summary_old);
			// Only indices from start up to 5 are looked up in rmteaccssqry and rewritten below,
			// so the old screen keeps its built-in equipment to flat-rate queries and can only
			// have the recommendation query replaced.
			start = 5;
			if (configFullReceipt == true) {
				params = new String[] { currentWOId, currentWOId, currentWOId,
						currentWOId };
				queries[0] = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Work Performed] != '' OR SignedOffWP != '' OR ExistingWorkPerformed != '')";
				queries[1] = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";
				queries[2] = "SELECT BillQty, [Part Number], Description FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND CAST(BillQty AS REAL) != 0";
				queries[3] = "SELECT BillQty, [Other Rate Id], [Other Rate Description] FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND CAST(BillQty AS REAL) != 0";
				queries[4] = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
				queries[5] = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
			} else {
				params = new String[] { currentWOId, currentWOId, currentWOId,
						currentWOId, currentWOId };
				// This variant picks equipment rows through an RN subquery and compares Inactive
				// without regard to case.
				queries[0] = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN IN (SELECT RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Work Performed] != ''))";
				queries[1] = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";
				queries[2] = "SELECT BillQty, [Part Number], Description FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
				queries[3] = "SELECT BillQty, [Other Rate Id], [Other Rate Description] FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
				queries[4] = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
				queries[5] = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
			}
			;
		}
		;

		/*
		 * RECEIPT STYLE SQL QUERY OVERRIDE - separate SQL queries stored in
		 * rmteaccssqry decide which set of queries we use on this receipt.
		 */
		String[] receiptParamArray = { "Equip", "Labor", "Material", "Misc",
				"FlatRate", "Recommendation" };

		// Generic overrides: a row named receipt plus the section name, for example receiptLabor
		// for index 1, replaces that query; with no such row the built-in text stays.
		for (int i = start; i < 6; i++) {
			String rmteaccssqry = "receipt" + receiptParamArray[i];
			String[] queryParams = new String[] { rmteaccssqry };
			String sql = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
			Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(sql,
					queryParams);
			if (cursor.moveToFirst() == true) {
				queries[i] = cursor.getString(0);
			}
			;
			cursor.close();
		}
		;

		// Call type specific queries override the generic ones if they exist.
		String[] paramHolder = new String[] { currentWOId,
				currentWODateScheduled };
		Cursor cursor0 = TechAnywhereDroid.getDatabase(this)
				.rawQuery(
						"SELECT CallType FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						paramHolder);
		// A call type of PM, for example, is lowercased and looked up as pmreceiptLabor. This runs
		// after the generic lookup, so a call-type row wins over a generic one. With no wo_list
		// row for this id and date, no call-type overrides apply.
		if (cursor0.moveToFirst()) {
			String callType = cursor0.getString(0);
			callType = callType.toLowerCase(Locale.getDefault());

			for (int i = start; i < 6; i++) {
				String rmteaccssqry = callType + "receipt"
						+ receiptParamArray[i];
				String[] queryParams = new String[] { rmteaccssqry };
				String sql = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
				Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
						sql, queryParams);
				if (cursor.moveToFirst() == true) {
					queries[i] = cursor.getString(0);
				}
				;
				cursor.close();
			}
			;
		}
		;
		cursor0.close();

		String carriageReturn = "\r", newLine = "\n";

		// Turns stored query text into bindable SQL. The two quoted tokens become ? placeholders
		// before the remaining tildes become pipes; in the other order the tokens would be broken
		// apart first. Example: WHERE [Work Order Id] = '~workOrderId~' becomes WHERE [Work Order
		// Id] = ?.
		for (int i = start; i < queries.length; i++) {
			queries[i] = queries[i].replace("'~workOrderId~'", "?");
			queries[i] = queries[i].replace("'~woTechRn~'", "?");

			// Tildes stand for pipes in stored queries.
			queries[i] = queries[i].replace("~", "|");
			// Replace carriage returns with new lines.
			queries[i] = queries[i].replaceAll(carriageReturn, newLine);
		}
		;

		// Exact texts of the two built-in wide equipment queries; only a query that differs from
		// both is rewritten below.
		String completeEquip = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ?) OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '') OR [Work Performed] != '' OR SignedOffWP != ''  OR ExistingWorkPerformed != '')";
		String incompleteEquip = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ? AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Work Performed] != '')";
		// Any other equipment query, including a stored override and the old screen's built-in
		// ones, gets [Equipment Id] added as its first column, so getData()[0] holds the equipment
		// id that the builders use as a key.
		if (!queries[0].equals(completeEquip)
				&& !queries[0].equals(incompleteEquip)) {

			// The split falls just after the first SELECT: SELECT Name FROM t becomes SELECT
			// [Equipment Id], Name FROM t.
			int splitIndex = queries[0].indexOf("SELECT") + 6;
			queries[0] = queries[0].substring(0, splitIndex) + " [Equipment Id],"
					+ queries[0].substring(splitIndex, queries[0].length());

			// Strip bold tags.

			// note; new line replaces a double backslash n (this should not be
			// a literal backslash.)
			queries[0] = queries[0].replace("<b>", "");
			queries[0] = queries[0].replace("</b>", "");
			queries[0] = queries[0].replace("\\n", "\n");
		}
		;

		// Fills WODataHeadings; the wide builder calls getWOData again to get the values.
		getWOData(currentWOId);
		setTitle("Summary" + "\n" + "WO: " + currentWOId + " (" + siteName + ")");
		CustomBarParams customBarParams = new CustomBarParams(false, null);
		TechAnywhereDroid.setupCustomActionBarForActivity(this, currentWOId,
				customBarParams);

		// The builders run the queries prepared above, so this has to come after every override
		// and rewrite.
		if (wStyle == true) {
			buildScreen();
		} else {
			buildScreen_old();
		}
		;

		// The sign-off handler chooses full-screen or dialog signature capture, then decides
		// whether the customer Q&A runs first.
		Button signOffButton = ((Button) this.findViewById(R.id.btnSignOff));

		signOffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Use the full screen signature capture on small screens.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Diagonal in inches from pixels over dpi on each axis. Example: 1080 by 1920
				// pixels at 420 dpi gives about 2.57 and 4.57 inches, a 5.2 inch diagonal.
				double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
				double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
				double screenInches = Math.sqrt(x + y);

				// This uses dp instead.
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);

				float densityDpi = getResources().getDisplayMetrics().density;
				float dpWidth = outMetrics.widthPixels / densityDpi;
				float dpHeight = outMetrics.heightPixels / densityDpi;

				// Shorter side in dp; a 1600 by 2560 pixel screen at density 2 gives 800.
				float dp = Math.min(dpHeight, dpWidth);

				// Full screen, meaning the signature activity, when the diagonal is under 6 inches
				// or the shorter side is under 600 dp; only a screen passing both tests gets the
				// dialog. The 5.2 inch example above gets full screen.
				boolean useFullScreen = (screenInches < 6.0 || dp < 600) ? true
						: false;

				String qaQuery = "";

				String techWOStatus = "";

				// The Work Code of this exact appointment, lowercased, names the
				// work-code-specific QA query; with no row it stays empty and the lookup name
				// becomes customer_qa_.
				String[] billableIds = new String[] { currentWOId,
						currentWODateScheduled, currentWOTimeScheduled };
				Cursor cursor3 = TechAnywhereDroid
						.getDatabase(Summary.this)
						.rawQuery(
								"SELECT [Work Code] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
								billableIds);

				if (cursor3.moveToFirst()) {
					techWOStatus = cursor3.getString(0);
					techWOStatus = techWOStatus.toLowerCase(Locale.getDefault());
				}
				cursor3.close();

				// The generic customer_qa query is loaded first and a customer_qa_<work code> row
				// replaces it when present. If neither exists, qaQuery stays empty and there is no
				// Q&A.
				String sql = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
				String[] rmteaccssqry_dtst_nme = new String[] { "customer_qa" };
				Cursor cursor = TechAnywhereDroid.getDatabase(Summary.this)
						.rawQuery(sql, rmteaccssqry_dtst_nme);
				if (cursor.moveToFirst() == true) {
					qaQuery = cursor.getString(0);
				}
				;
				cursor.close();

				// Fetch work code specific customer QA query if one exists.
				rmteaccssqry_dtst_nme = new String[] { "customer_qa_"
						+ techWOStatus };
				cursor = TechAnywhereDroid.getDatabase(Summary.this).rawQuery(
						sql, rmteaccssqry_dtst_nme);
				if (cursor.moveToFirst() == true) {
					qaQuery = cursor.getString(0);
				}
				;
				cursor.close();

				// CHECK FOR OTHER QUESTIONS TO ANSWER
				if (qaQuery.equals("") == false) {
					// incomplete answers limited to QA items
					String[] selectionArgs = new String[] { currentWOId };
					// Q&A runs only when some QA query text was found. Unsent answers are rows
					// whose RN starts with QA and whose Transmitted is n in any case; finding any
					// means the questions were already answered once.
					Cursor closingCursor = TechAnywhereDroid
							.getDatabase(Summary.this)
							.rawQuery(
									"SELECT * FROM wo_closing_script_list WHERE [Work Order Id] = ? AND LOWER(Transmitted) = 'n' AND RN LIKE 'QA%'",
									selectionArgs);

					// With earlier answers present, the customer chooses between answering again
					// and going straight to the signature; the dialog cannot be dismissed without
					// a choice.
					if (closingCursor.moveToFirst() == true) {
						if (closingCursor.getCount() > 0) {
							closingCursor.close();
							int qaPrompt = R.string.AnswerQandAQuestionsAgainQuestion;

							// Copies into finals so the anonymous listeners can capture them.
							final boolean finalIsPhone = useFullScreen;
							final String finalQaQuery = qaQuery;

							// If found, launch QA dialog - says continue with
							// old questions?
							new AlertDialog.Builder(Summary.this)
									.setTitle(R.string.PleaseConfirm)
									.setIconAttribute(
											android.R.attr.alertDialogIcon)
									.setMessage(qaPrompt)
									.setPositiveButton(
											R.string.YES,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													startQuestionDialog(
															finalIsPhone, finalQaQuery);
												}
											})
									.setNegativeButton(
											R.string.NO,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													buildSignatureArea(finalIsPhone);
													;
												}
											}).setCancelable(false).show();
						} else {
							closingCursor.close();

							// "require qa" prevents user from ever skipping q/a
							boolean configRequireQA = false;
							try {
								configRequireQA = TechAnywhereDroid.configs
										.getBoolean("configRequireQA");
							} catch (JSONException e) {
							}

							// If not found and not requiring QA, launch QA
							// dialog - says fill out Q&A Questions?
							if (configRequireQA == false) {
								final boolean finalIsPhone = useFullScreen;
								final String finalQaQuery = qaQuery;
								new AlertDialog.Builder(Summary.this)
										.setTitle(R.string.QandAQuestions)
										.setIconAttribute(
												android.R.attr.alertDialogIcon)
										.setMessage(
												R.string.FillOutQandAQuestionsQuestion)
										.setPositiveButton(
												R.string.YES,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														startQuestionDialog(
																finalIsPhone, finalQaQuery);
													}
												})
										.setNegativeButton(
												R.string.NO,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														buildSignatureArea(finalIsPhone);
														;
													}
												}).setCancelable(false).show();
							} else {
								startQuestionDialog(useFullScreen, qaQuery);
							}
							;
						}
						;
					} else {
						// No earlier answers. If configRequireQA is true the questions start at
						// once; when it is false or missing, the customer may decline them and go
						// on to the signature.
						closingCursor.close();

						// "require qa" prevents user from ever skipping q/a
						boolean configRequireQA = false;
						try {
							configRequireQA = TechAnywhereDroid.configs
									.getBoolean("configRequireQA");
						} catch (JSONException e) {
						}

						// If not found and not requiring QA, launch QA dialog
						// - says fill out Q&A Questions?
						if (configRequireQA == false) {
							final boolean finalIsPhone = useFullScreen;
							final String finalQaQuery = qaQuery;
							new AlertDialog.Builder(Summary.this)
									.setTitle(R.string.QandAQuestions)
									.setIconAttribute(
											android.R.attr.alertDialogIcon)
									.setMessage(
											R.string.FillOutQandAQuestionsQuestion)
									.setPositiveButton(
											R.string.YES,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													startQuestionDialog(
															finalIsPhone, finalQaQuery);
												}
											})
									.setNegativeButton(
											R.string.NO,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													buildSignatureArea(finalIsPhone);
													;
												}
											}).setCancelable(false).show();
						} else {
							startQuestionDialog(useFullScreen, qaQuery);
						}

					}
					;
				} else {
					cursor.close();

					// No QA query at all, so signing starts straight away.
					buildSignatureArea(useFullScreen);

				}
				;
			}
		});

		// A missing configDisplaySeverityDialog key leaves the severity prompt off.
		boolean configDisplaySeverityDialog = false;
		try {
			configDisplaySeverityDialog = TechAnywhereDroid.configs
					.getBoolean("configDisplaySeverityDialog");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (configDisplaySeverityDialog == true) {
			buildSeverityDialog();
		}

		// Start building the share link for this work order in the background.
		if (XOi.isDeeplinkIntegrationOn() && !TechAnywhereDroid.isPhone(this)) {
			// The share link is only prepared on non-phone devices with deeplink integration on.
			// Otherwise receiptParams stays null and is passed on as null to the signature dialog.
			receiptParams = new ReceiptParams("", SignatureCapture.VISION_LINK_STATUS.RETRIEVING);
			SignatureCapture.startThreadForBuildingShareLink(this, currentWOId, receiptParams);
		}
	}
	;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Save off signature view size.
		if (signatureView != null) {
			try {
				// A failed JSON put is ignored; the size is simply not stored.
				View sigView = signatureView.findViewById(R.id.sigview);
				screenVariables.put("signatureWidth", sigView.getWidth());
				screenVariables.put("signatureHeight", sigView.getHeight());
			} catch (JSONException e) {
			}
			;
		}
		;

		// setScreenSize returns at once on the old layout; on the wide one it measures the content
		// again after the new configuration is laid out.
		setScreenSize();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The technician id and configs are static values on TechAnywhereDroid that this screen's
		// queries and config reads depend on; they travel with the instance state and are put back
		// in onRestoreInstanceState.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	;

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the static values before this screen's later config reads and inserts need
		// them.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState
				.getString("configs"));
	}
	;

	/*
	 * SUMMARY MENU
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes with TechAnywhereDroid.homeResult so the caller can tell this
		// exit apart; any other item goes to the base class.
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Bring up a dialog to require the user to specify the severity of the
	 * issues that are related to the WO.
	 */
	private void buildSeverityDialog() {
		// Generate the dialog and view.
		View view = View.inflate(Summary.this, R.layout.severity_dialog, null);
		// Any dialog button closes the dialog, so a missing choice is handled by a toast and a
		// fresh copy of the dialog, repeating until one radio button is set. The choice is kept
		// only as an image name in the static severityPath.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Add the view to the dialog.
		dialog.setView(view);
		// Force neutral button to be ok.
		dialog.setNeutralButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The three radio buttons map to red.jpg, yellow.jpg and green.jpg in that
						// order of checking.
						RadioButton immediateActionButton = (RadioButton) view
								.findViewById(R.id.immediateRB);
						RadioButton scheduleActionButton = (RadioButton) view
								.findViewById(R.id.actionRB);
						RadioButton noActionButton = (RadioButton) view
								.findViewById(R.id.noActionRB);
						if (immediateActionButton.isChecked()) {
							severityPath = "red.jpg";
						} else if (scheduleActionButton.isChecked()) {
							severityPath = "yellow.jpg";
						} else if (noActionButton.isChecked()) {
							severityPath = "green.jpg";
						} else {
							Toast
									.makeText(Summary.this,
											R.string.CustomerRecommendationRequired,
											Toast.LENGTH_LONG).show();
							buildSeverityDialog();
						}
						;
					}
					;
				});
		// Generate and display the dialog.
		final AlertDialog alert = dialog.create();
		// Not cancelable, so the back key cannot skip the choice.
		alert.setCancelable(false);
		alert.show();
	}
	;

	// Gets work order data from the database.
	private String[] getWOData(String currentWOId) {
		// The column order is fixed by this SELECT and buildScreen reads the result by index: 0
		// contact, 1 phone, 2 site, 3 street, 4 city, 5 state, 6 work requested. Only the first
		// matching row is used; with none the array keeps its nulls.
		String[] params = { currentWOId };
		Cursor cursor = TechAnywhereDroid
				.getDatabase(this)
				.rawQuery(
						"SELECT Contact, Phone, [Site Name], Street, City, State, [Work Requested] FROM wo_list WHERE [Work Order Id] = ?",
						params);
		WODataHeadings = cursor.getColumnNames();
		String[] WOData = new String[cursor.getColumnCount()];
		if (cursor.moveToFirst()) {
			for (int idx = 0; idx < WODataHeadings.length; idx++) {
				WOData[idx] = cursor.getString(idx);
			}
			;
		}
		;
		cursor.close();
		return WOData;
	}
	;

	// Gets equipment data for the receipt.
	private ArrayList<SummaryEquipmentData> getEquipData() {
		ArrayList<SummaryEquipmentData> equipdata = new ArrayList<SummaryEquipmentData>();

		// Counts the ? placeholders. split with limit -1 keeps a trailing empty piece, so a query
		// with six ? gives seven pieces and six parameters, even when a ? ends the text.
		String[] splitSQL = queries[0].split("\\?", -1);
		String[] params = new String[splitSQL.length - 1];
		for (int i = 0; i < params.length; i++) {
			params[i] = currentWOId;
		}
		;
		// On the wide screen the last placeholder is bound to the tech RN and every earlier one to
		// the work order id. A stored equipment query must therefore put its WOTechRn condition
		// last. The old screen's built-in query binds only work order ids.
		if (wStyle && params.length > 0) {
			params[params.length - 1] = currentWOTechRN;
		}

		Cursor cursor = null;
		try {
			// Mark the work requested heading for parsing in the returned list.
			if (queries[0]
					.contains("CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested\n'")) {
				// The search texts hold a real newline, which custom queries have after the \\n
				// replacement in onCreate. The rewrite changes the shared queries[0], and the
				// rewritten text no longer matches the search, so a later call leaves it as it is.
				queries[0] = queries[0]
						.replace(
								"CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested\n'",
								"CASE WHEN WorkRequested = '' THEN '' ELSE 'Work Requested Programming Heading\n'");
			}
			// Append programming headers for parsing in returned list.
			if (queries[0].contains("|| 'Work Performed\n'")) {
				queries[0] = queries[0].replace("|| 'Work Performed\n'",
						"|| 'Work Performed Programming Heading\n'");
			}

			// rawQuery sits inside the try, so any failure, including a mismatched parameter
			// count, leads to the retry below, which drops only the last parameter and runs the
			// same, already rewritten text.
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery(queries[0],
					params);
		} catch (Exception e) {
			// If the last parameter should not be passed to the query, remove
			// it.

			String[] paramsModify = new String[params.length - 1];
			for (int i = 0; i < paramsModify.length; i++) {
				paramsModify[i] = params[i];
			}
			;
			cursor = TechAnywhereDroid.getDatabase(this).rawQuery(queries[0],
					paramsModify);
		}
		;

		WOEquipDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// One slot longer than the column count, to hold the work requested text split out
				// of a combined column; the columns after a split shift up by one.
				String[] woEquipData = new String[WOEquipDataHeadings.length + 1];

				// Will be true if the result set contains a work requested.
				boolean newEquipmentData = false;

				for (int idx = 0; idx < WOEquipDataHeadings.length; idx++) {
					// A column holding both markers is split at the work performed marker: the
					// part before it, with the requested marker removed, goes to idx + 1 and the
					// part after it to idx.
					if ((cursor.getString(idx)
							.contains("Work Requested Programming Heading") == true)
							&& (cursor
									.getString(idx)
									.contains("Work Performed Programming Heading") == true)) {

						// Example: column 5 holding the requested marker, Fix leak, the performed
						// marker and Brazed joint stores Brazed joint in slot 5 and Fix leak in
						// slot 6, the slots buildScreen reads.
						String[] holdSameBlock = cursor.getString(idx).split(
								"Work Performed Programming Heading");
						woEquipData[idx + 1] = holdSameBlock[0].replace(
								"Work Requested Programming Heading", "")
								.trim();
						woEquipData[idx] = holdSameBlock[1].trim();
						newEquipmentData = true;

					} else if (cursor.getString(idx).contains(
							"Work Performed Programming Heading")) {
						// Only the work performed marker is present: it is removed and the text
						// stays at its own index.
						woEquipData[idx] = cursor
								.getString(idx)
								.replace("Work Performed Programming Heading",
										"").trim();
					} else {
						// Other columns go to their own index, or one further on once a split has
						// happened in this row.
						woEquipData[idx + ((newEquipmentData == true) ? 1 : 0)] = cursor
								.getString(idx);
					}
				}
				;
				// The flag tells buildScreen whether slot 6 holds work requested text.
				equipdata.add(new SummaryEquipmentData(woEquipData,
						newEquipmentData));
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return equipdata;
	}
	;

	// Gets labor data from the database associated with a given equipment
	// object.
	private ArrayList<String[]> getLaborData(String currentWOId,
			String equipmentId) {

		// Old-screen form: queries[1] there binds the work order id and equipment id.
		// LaborDataHeadings is set even when no rows come back, since the cursor has its column
		// names without rows.
		ArrayList<String[]> labordata = new ArrayList<String[]>();
		String[] params = { currentWOId, equipmentId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[1], params);

		LaborDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] WOLaborData = new String[LaborDataHeadings.length];
				for (int idx = 0; idx < LaborDataHeadings.length; idx++) {
					WOLaborData[idx] = cursor.getString(idx);
				}
				;
				labordata.add(WOLaborData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return labordata;
	}
	;

	// Gets labor data from the database associated with a given work order.
	// This signature is used by the wide summary screen.
	private ArrayList<String[]> getLaborData(String currentWOId) {

		// Wide-screen form with only the work order id bound; the built-in wide queries sum
		// BillHours per labor type, technician, equipment and date, ordered by date.
		ArrayList<String[]> labordata = new ArrayList<String[]>();
		String[] params = { currentWOId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[1], params);

		LaborDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] WOLaborData = new String[LaborDataHeadings.length];
				for (int idx = 0; idx < LaborDataHeadings.length; idx++) {
					WOLaborData[idx] = cursor.getString(idx);
				}
				;
				labordata.add(WOLaborData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return labordata;
	}
	;

	// Gets material data from the database associated with a given equipment
	// object.
	private ArrayList<String[]> getMaterialData(String currentWOId,
			String equipmentId) {
		// Old-screen form; its built-in queries return BillQty first, then part number and
		// description.
		ArrayList<String[]> materialdata = new ArrayList<String[]>();
		String[] params = { currentWOId, equipmentId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[2], params);

		MatDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] materialData = new String[MatDataHeadings.length];
				for (int idx = 0; idx < MatDataHeadings.length; idx++) {
					materialData[idx] = cursor.getString(idx);
				}
				;
				materialdata.add(materialData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return materialdata;
	}
	;

	// Gets material data from the database associated with a given work
	// order.
	// This signature is used by the wide summary screen.
	private ArrayList<String[]> getMaterialData(String currentWOId) {
		// Wide-screen form; the built-in query returns equipment id, part number, description and
		// BillQty, the four columns of the material table in buildScreen.
		ArrayList<String[]> materialdata = new ArrayList<String[]>();
		String[] params = { currentWOId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[2], params);

		MatDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] materialData = new String[MatDataHeadings.length];
				for (int idx = 0; idx < MatDataHeadings.length; idx++) {
					materialData[idx] = cursor.getString(idx);
				}
				;
				materialdata.add(materialData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return materialdata;
	}
	;

	private ArrayList<String[]> getMiscData(String currentWOId,
			String equipmentId) {
		// Old-screen misc rows from queries[3], bound to the work order and equipment ids;
		// MiscDataHeadings labels them in buildScreen_old.
		ArrayList<String[]> miscdata = new ArrayList<String[]>();
		String[] params = { currentWOId, equipmentId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[3], params);

		MiscDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] miscData = new String[MiscDataHeadings.length];
				for (int idx = 0; idx < MiscDataHeadings.length; idx++) {
					miscData[idx] = cursor.getString(idx);
				}
				;
				miscdata.add(miscData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return miscdata;
	}
	;

	private ArrayList<String[]> getMiscData(String currentWOId) {
		// Wide-screen misc rows; buildScreen shows them in the material table under the material
		// headings.
		ArrayList<String[]> miscdata = new ArrayList<String[]>();
		String[] params = { currentWOId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[3], params);

		MiscDataHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] miscData = new String[MiscDataHeadings.length];
				for (int idx = 0; idx < MiscDataHeadings.length; idx++) {
					miscData[idx] = cursor.getString(idx);
				}
				;
				miscdata.add(miscData);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return miscdata;
	}
	;

	private ArrayList<String[]> getFlatRateData(String currentWOId) {
		// Wide-screen flat-rate rows with one bound parameter; unlike material and misc, the
		// built-in flat-rate queries have no zero-quantity filter.
		ArrayList<String[]> flatRateData = new ArrayList<String[]>();
		String[] params = { currentWOId };

		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[4], params);

		FlatRateHeadings = cursor.getColumnNames();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] flatRateRow = new String[FlatRateHeadings.length];
				for (int idx = 0; idx < FlatRateHeadings.length; idx++) {
					flatRateRow[idx] = cursor.getString(idx);
				}
				;
				flatRateData.add(flatRateRow);
				cursor.moveToNext();
			}
			;
		}
		;

		cursor.close();
		return flatRateData;
	}
	;

	private ArrayList<String[]> getFlatRateData(String currentWOId,
			String equipmentId) {
		// Old-screen flat-rate rows for one piece of equipment, labelled by FlatRateHeadings.
		ArrayList<String[]> flatRateData = new ArrayList<String[]>();
		String[] params = { currentWOId, equipmentId };
	
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(
				queries[4], params);
		FlatRateHeadings = cursor.getColumnNames();
	
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] flatRateData_ = new String[FlatRateHeadings.length];
				for (int idx = 0; idx < FlatRateHeadings.length; idx++) {
					flatRateData_[idx] = cursor.getString(idx);
				}
				;
				flatRateData.add(flatRateData_);
				cursor.moveToNext();
			}
			;
		}
		;
		cursor.close();
		return flatRateData;
	}
	;

	// Gets "work performed" data from the database associated with a given
	// equipment object.
	private String getWorkPerformedData(String currentWOId, String equipmentId) {
		// Used by the old screen. configFullReceipt is read again here, and a missing key throws
		// into the catch, so the method returns an empty string.
		String WorkPerformedData = "";
		String[] rParams = { currentWOId, equipmentId };

		try {
			if (TechAnywhereDroid.configs.getBoolean("configFullReceipt")) {
				Cursor cursor0 = TechAnywhereDroid
						.getDatabase(this)
						.rawQuery(
								"SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
								rParams);
				if (cursor0.moveToFirst()) {
					// Joins existing, signed-off and current work performed in that order, then
					// drops empty lines. Example: A, an empty value and B\nC give A\n\nB\nC, which
					// splits to A, empty, B, C and comes back as A\nB\nC.
					String[] workperf = (cursor0.getString(2) + "\n"
							+ cursor0.getString(1) + "\n" + cursor0.getString(0))
							.split("\n");
					boolean first = true;
					for (int i = 0; i < workperf.length; i++) {
						if (workperf[i].length() != 0) {
							if (first == true) {
								WorkPerformedData += workperf[i];
								first = false;
							} else {
								WorkPerformedData += "\n" + workperf[i];
							}
							;
						}
						;
					}
					;
				}
				;
				cursor0.close();
			} else {
				Cursor cursor0 = TechAnywhereDroid
						.getDatabase(this)
						.rawQuery(

								"SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
								rParams);
				if (cursor0.moveToFirst()) {
					WorkPerformedData = cursor0.getString(0);
				}
				;
				cursor0.close();
			}
			;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		;

		return WorkPerformedData;
	}
	;

	// Gets "recommendations" data from the database associated with a given
	// equipment object.
	private String getRecommendationsData(String currentWOId, String equipmentId) {
		// Used when getRecommendationMapping returns null; only the first matching row is
		// returned, and an empty string when there is none.
		String RecommendationsData = "";
		String[] params = { currentWOId, equipmentId };

		Cursor cursor = TechAnywhereDroid
				.getDatabase(this)
				.rawQuery(
						"SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?",
						params);

		if (cursor.moveToFirst()) {
			RecommendationsData = cursor.getString(0);
		}
		;
		cursor.close();
		return RecommendationsData;
	}
	;

	// Warns that GPS is disabled and offers to open the location settings.
	public void showGPSDisabledMessage(final BaseActivity activityPassedThru,
			final EditText signeeField, final SignatureView view,
			final Button saveButton) {
		// Copies for the listeners. A null saveButton marks the status-change path, a non-null one
		// the signature path.
		final BaseActivity finalActivity = activityPassedThru;
		final EditText signeeField0 = signeeField;
		final SignatureView view0 = view;
		final Button button = saveButton;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIconAttribute(android.R.attr.alertDialogIcon);
		alert.setTitle(R.string.Warning);
		alert.setMessage(R.string.GpsDisabledReceiptEnableSettings);
		alert.setPositiveButton(R.string.YES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent locationOptionsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// The request code tells onActivityResult which path to resume:
						// SETTINGS_INTENT starts the status-change location lookup again, 2
						// returns to the signature dialog.
						startActivityForResult(locationOptionsIntent,
								(button == null) ? SETTINGS_INTENT : 2);
					}
				});
		alert.setNegativeButton(R.string.NO,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Declining GPS. On the signature path the receipt is built without a
						// location, but only when the save button's tag reads clicked. On the
						// status-change path the status dialog opens, and because gMapsURL is
						// gpsnotenabled there, the coordinates are empty.
						if (button != null) {
							if (button.getTag().toString().equals("clicked")) {
								SignatureCapture.buildReceipt(signeeField0,
										view0.findViewById(R.id.sigview),
										finalActivity, currentWOId,
										currentWODateScheduled,
										currentWOTimeScheduled, currentWOCOD,
										false, null);
							}
							;
						} else {
							locationFoundForStatusChange();
						}
						;
					}
				});
		alert.setCancelable(false);
		AlertDialog alertAlert = alert.create();
		alertAlert.show();
	}
	;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The e-mail check is not part of the else-if chain, so the result-code tests below still
		// run for that request too.
		if (requestCode == SignatureCapture.EMAIL_REQUEST_CODE) {
			// Handle the result of the e-mailed receipt.
			SignatureCapture.handleEmailResponseCode(this, currentWOId, currentWODateScheduled, currentWOTimeScheduled);
		}
		;

		// Back from location settings on the signature path, which needs signatureView as set on
		// tablets by buildSignatureArea. A save button tagged receiptGenerated means only the
		// non-COD location request is left; otherwise the signature dialog's location request
		// starts again with its current fields.
		if (requestCode == 2) {
			SignatureView view = (SignatureView) signatureView.findViewById(R.id.sigview);
			EditText signeeField = (EditText) signatureView
					.findViewById(R.id.signeeField);
			Button saveButton = (Button) signatureView
					.findViewById(R.id.save_button);

			if (saveButton.getTag() != null
					&& saveButton.getTag().toString().equals("receiptGenerated")) {
				SignatureCapture
						.requestLocation(
								SignatureCapture.PATHS.NON_COD_WORK_ORDER,
								null);
			} else {

				SignatureCapture.requestLocationForTrueSignatureDialog(this, true, 
						signeeField, view, currentWOId, 
						currentWODateScheduled, currentWOTimeScheduled, currentWOCOD, saveButton, null);

			}
			;
		} else if (requestCode == SignatureCapture.SETTINGS_INTENT_FOR_COMPLETION) {
			// Location settings opened for completion; the completion location request resumes,
			// passing completed.
			SignatureCapture.requestLocation(
					SignatureCapture.PATHS.COMPLETE_NON_COD_WORK_ORDER,
					"completed");
		} else if (requestCode == SETTINGS_INTENT) {
			requestLocation();
		} else if (resultCode == 1) {
			setResult(1);
			finish();
		} else if (resultCode == 3) {
			gMapsURL = data.getStringExtra("gMapsURL");
			startLocationProcessForStatusChange();
		}
		;
	}
	;

	private void requestLocation() {

		// Looks up the location off the UI thread behind a progress dialog, then continues the
		// status change on the UI thread.
		final ProgressDialog pleaseWait = ProgressDialog.show(this,
				getString(R.string.PleaseWait),
				getString(R.string.DeterminingLocation));
		new Thread() {
			public void run() {
				try {
					// get the current location
					long configLastLocationTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
					long configLocationWaitTimeout = TechAnywhereDroid.DEFAULT_LOCATION_WAIT;
					boolean configRequiresGps = false;
					boolean configUseAnyLocationImmediately = true;
					boolean configAllowPassiveLocation = true;

					// All five keys are read in one try, so the first missing key leaves it and
					// every key after it at its default.
					try {
						configLastLocationTime = TechAnywhereDroid.configs
								.getLong("configLastLocationTime");
						configLocationWaitTimeout = TechAnywhereDroid.configs
								.getLong("configLocationWaitTimeout");
						configRequiresGps = TechAnywhereDroid.configs
								.getBoolean("configRequireGPS");
						configUseAnyLocationImmediately = TechAnywhereDroid.configs
								.getBoolean("configUseAnyLocationImmediately");
						configAllowPassiveLocation = TechAnywhereDroid.configs
								.getBoolean("configAllowPassiveLocation");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					;

					gMapsURL = GpsService.getCurrentLocation
							(Summary.this,configLastLocationTime,
									configRequiresGps, configUseAnyLocationImmediately,
									configAllowPassiveLocation, configLocationWaitTimeout);


				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// In finally, so the dialog closes and the flow goes on even if the lookup
					// throws; gMapsURL then keeps its earlier value, and null is handled in
					// startLocationProcessForStatusChange.
					runOnUiThread(new Runnable() {
						public void run() {
							pleaseWait.cancel();
							startLocationProcessForStatusChange();
						};
					});
				};
			};
		}.start();
	};

	private void startLocationProcessForStatusChange() {
		// Three outcomes: empty means no fix, offering a retry or going on without a location;
		// gpsnotenabled opens the GPS prompt on its status-change path with all arguments null;
		// anything else is treated as a location.
		if (gMapsURL == null) {
			gMapsURL = "";
		}

		if (gMapsURL.equals("")) {
			new AlertDialog.Builder(this)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.Warning)
					.setMessage(R.string.WarningMessageForChangeWorkOrderStatusWithNoLocation)
					.setPositiveButton(R.string.RETRY,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									requestLocation();
								}
							})
					.setNegativeButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									locationFoundForStatusChange();
								}
							}).setCancelable(false).show();
		} else if (gMapsURL.equals("gpsnotenabled")) {
			showGPSDisabledMessage(null, null, null, null);
		} else {
			locationFoundForStatusChange();
		}
		;
	}
	;

	/*
	 * LOCATION FOUND FOR STATUS CHANGE
	 */

	private void locationFoundForStatusChange() {
		if (gMapsURL.equals("") || gMapsURL.equals("gpsnotenabled")) {
			latitude = "";
			longitude = "";
		} else {
			// Any other value is read as latitude,longitude; for example 40.1,-75.2 gives 40.1 and
			// -75.2.
			String[] parts = gMapsURL.split(",");
			latitude = parts[0];
			longitude = parts[1];
		}
		;

		String techWOStatus = "";
		// The status is matched on id and scheduled date only.
		String[] paramArray = new String[] { currentWOId, currentWODateScheduled };
		Cursor statusStatusCursor = TechAnywhereDroid
				.getDatabase(Summary.this)
				.rawQuery(
						"SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						paramArray);
		if (statusStatusCursor.moveToFirst()) {
			techWOStatus = statusStatusCursor.getString(0);
		}
		statusStatusCursor.close();

		// A work order already at end day travel closes with result 1 and no dialog.
		if (techWOStatus.equals("end day travel")) {
			setResult(1);
			finish();
		} else {
			// Bring up status selection dialog.
			AlertDialog.Builder alert = null;
			alert = new AlertDialog.Builder(Summary.this);
			// Generate view and set to dialog.
			View statusSelectView = View.inflate(Summary.this,
					R.layout.statusselect, null);
			alert.setView(statusSelectView);

			alert.setTitle(R.string.SelectNextStatus);

			alert.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (hasClicked == false) {
								hasClicked = true;

								Spinner statusSelect = (Spinner) alertDialog
										.findViewById(R.id.statusSelectSpinner);
								String selectedStatus = (String) statusSelect
										.getSelectedItem();

								// Completion test: the literal completed, or any entry of the
								// comma-separated configStatusTreatAsComplete list after trimming;
								// Done, Closed makes Closed complete. A missing key is caught,
								// leaving only completed.
								boolean isCompletedType = false;
								// See if the status completes an appointment (
								// config status for WO completion statuses ).
								try {
									String completeStatuss = TechAnywhereDroid.configs
											.getString("configStatusTreatAsComplete");

									// Entries are trimmed but compared with case, so closed would
									// not match Closed.
									String[] completeStatussArray = completeStatuss.split(",");

									for (int i = 0; i < completeStatussArray.length; i++) {
										if (selectedStatus.equals(completeStatussArray[i].trim())) {
											isCompletedType = true;
										}
									}
									;
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A reschedule status hands over to the reschedule dialog with 1
								// when it also completes and 2 otherwise, and this screen stays
								// open; any other status is written here and the screen closes
								// with result 1.
								boolean isReschedule = TechAnywhereDroid.treatStatusAsReschedule(selectedStatus);

								boolean completeWO = false;
								if (selectedStatus.equals("completed")
										|| isCompletedType == true) {
									completeWO = true;
								}
								;

								// If reschedule, bring up reschedule dialog
								if (isReschedule == true) {
									TechAnywhereDroid.buildRescheduleDialog(
											Summary.this, currentWOId,
											(completeWO == true) ? 1 : 2,
											selectedStatus);
								} else {
									if (completeWO == true) {
										completeWO(selectedStatus);
									} else {
										changeStatus(selectedStatus);
									}
									setResult(1);
									finish();
								}
								;
							}
							;
						}
						;
					});

			// Generate and display the dialog.
			alertDialog = alert.create();
			// Not cancelable, so the only way out is a status choice.
			alertDialog.setCancelable(false);
			alertDialog.show();

			// Find spinner to fill with next possible statuses
			Spinner statusSelect = (Spinner) alertDialog
					.findViewById(R.id.statusSelectSpinner);

			// Generate the SpinnerAdapter to add values to.
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					Summary.this,
					android.R.layout.simple_spinner_item);
			// Adding to the adapter after show() still updates the spinner, since ArrayAdapter
			// notifies on each add by default.
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			statusSelect.setAdapter(arrayAdapter);

			// The status list is a JSON array stored as the query text of static_status_list. A
			// parse failure shows an error and leaves the spinner empty.
			String sql = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
			String[] rmteaccssqry_dtst_nme = new String[] { "static_status_list" };
			Cursor cursor2 = TechAnywhereDroid.getDatabase(Summary.this).rawQuery(sql,
					rmteaccssqry_dtst_nme);

			JSONArray statusArray = null;

			if (cursor2.moveToFirst() == true) {
				try {
					statusArray = new JSONArray(cursor2.getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
					new AlertDialog.Builder(Summary.this)
							.setTitle(R.string.CannotCompleteWorkOrder)
							.setMessage(
									R.string.StatusesCannotBeBuiltErrorMessage)
							.setNeutralButton(R.string.OK, null).show();
				}
			}

			cursor2.close();

			try {
				if (statusArray != null) {
					for (int i = 0; i < statusArray.length(); i++) {
						// Entries equal to onsite or travel, ignoring case and surrounding spaces,
						// are left out of the choices.
						if (statusArray.getString(i).toLowerCase(Locale.getDefault()).trim()
								.equals("onsite") == false
								&& statusArray.getString(i).toLowerCase(Locale.getDefault()).trim()
										.equals("travel") == false) {
							arrayAdapter.add(statusArray.getString(i));
						}
						;
					}
					;
				}
			} catch (JSONException e) {
				new AlertDialog.Builder(Summary.this)
						.setTitle(R.string.CannotCompleteWorkOrder)
						.setMessage(
								R.string.StatusesCannotBeBuilt).setNeutralButton(
								R.string.OK, null).show();
			}
			;
		}
		;
	}
	;

	/*
	 * CHANGE STATUS - Create wo_status_change_list entry.
	 */

	public void changeStatus(String selectedStatus) {
		TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order id " + currentWOId + " to status " + selectedStatus + ".");

		// Date and time use the device zone; the time puts milliseconds after a colon, as in
		// 14:03:27:512.
		Calendar rightNow = Calendar.getInstance();
		String dateCompleted = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
				.format(rightNow.getTime());
		String timeCompleted = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())
				.format(rightNow.getTime());
		// Offsets become hours with two decimals: the milliseconds are cut to whole seconds, then
		// divided into hours. -18000000 ms gives -18000 s, -5.0 and -5.00; 19800000 ms gives 5.50;
		// a DST_OFFSET of 3600000 gives 1.00.
		String timeZoneOffset = new BigDecimal(
				((double) (rightNow.get(Calendar.ZONE_OFFSET) / 1000)) / 60 / 60)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String dstOffset = new BigDecimal(
				((double) (rightNow.get(Calendar.DST_OFFSET) / 1000)) / 60 / 60)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String timeZoneName = rightNow.getTimeZone().getID();

		String[] params = new String[] { currentWOId, currentWODateScheduled,
				currentWOTimeScheduled };
		// The prior status and WOTechRn are read before the update so the change row can record
		// both; with no row they stay empty.
		Cursor cursor = TechAnywhereDroid
				.getDatabase(this)
				.rawQuery(
						"SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
						params);

		String oldStatus = "";
		String wotechrn = "";
		if (cursor.moveToFirst()) {
			oldStatus = cursor.getString(0);
			wotechrn = cursor.getString(1);
		}
		;
		cursor.close();

		String[] params2 = new String[] { dateCompleted, timeCompleted,
				currentWOId, currentWODateScheduled };
		// Completion date and time go to every row with this id and date, while the status below
		// goes only to the row at this scheduled time.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						params2);

		// Update wo list rather than insert row into wo list.
		String[] params2_ = new String[] { selectedStatus, currentWOId,
				currentWODateScheduled, currentWOTimeScheduled };
		// The appointment's status is updated in place in wo_list; the history entry is the insert
		// below.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
						params2_);

		// Coordinates are null when no location step ran; they are stored as empty strings.
		if (latitude == null) {
			latitude = "";
		}

		if (longitude == null) {
			longitude = "";
		}

		String[] params3 = new String[] { currentWOId,
				TechAnywhereDroid.TechnicianId, currentWODateScheduled,
				oldStatus, selectedStatus, "n",
				dateCompleted + " " + timeCompleted, wotechrn, latitude,
				longitude, "n", timeZoneOffset, dstOffset, timeZoneName, "",
				"n/a", "y" };
		// RN is computed inside the insert: 1 when the table is empty, otherwise the largest RN as
		// an integer plus one, so RNs 1 to 7 give 8. The 17 bound values fill the other columns in
		// order, with Transmitted n, TechOverriden n, an empty Description, AutoLabor n/a and
		// AutoLaborSent y.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list",
						params3);
	}
	;

	/*
	 * COMPLETE WO STATUS (SAME AS CHANGE STATUS BUT COMPLETES)
	 */
	public void completeWO(String selectedStatus) {

		TechAnywhereDroid.logMessage("timestamping.txt", "Changing work order id " + currentWOId + " to status " + selectedStatus + " [which will complete work order].");

		// Same timestamps, offsets and prior-status lookup as changeStatus.
		Calendar rightNow = Calendar.getInstance();
		String dateCompleted = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
				.format(rightNow.getTime());
		String timeCompleted = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())
				.format(rightNow.getTime());
		String timeZoneOffset = new BigDecimal(
				((double) (rightNow.get(Calendar.ZONE_OFFSET) / 1000)) / 60 / 60)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String dstOffset = new BigDecimal(
				((double) (rightNow.get(Calendar.DST_OFFSET) / 1000)) / 60 / 60)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		String timeZoneName = rightNow.getTimeZone().getID();

		String[] params = new String[] { currentWOId, currentWODateScheduled,
				currentWOTimeScheduled };
		Cursor cursor = TechAnywhereDroid
				.getDatabase(this)
				.rawQuery(
						"SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
						params);

		String oldStatus = "";
		String wotechrn = "";
		if (cursor.moveToFirst()) {
			oldStatus = cursor.getString(0);
			wotechrn = cursor.getString(1);
		}
		;
		cursor.close();

		String[] params2 = new String[] { dateCompleted, timeCompleted,
				currentWOId, currentWODateScheduled };
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						params2);

		// Update wo list rather than insert row into wo list.
		String[] params2_ = new String[] { "completed", currentWOId,
				currentWODateScheduled, currentWOTimeScheduled };
		// wo_list always gets the status completed, while the change row below records the status
		// actually chosen, so a status listed in configStatusTreatAsComplete appears there under
		// its own name.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?",
						params2_);

		// Open requirements for every WOTechRn of this work order, across all its scheduled dates,
		// become Completed.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'",
						new String[] { "Completed", currentWOId });

		// Mark the work order as not yet transmitted.
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?",
						new String[] { currentWOId, currentWODateScheduled });

		if (latitude == null) {
			latitude = "";
		}

		if (longitude == null) {
			longitude = "";
		}

		String[] params3 = new String[] { currentWOId,
				TechAnywhereDroid.TechnicianId, currentWODateScheduled,
				oldStatus, selectedStatus, "n",
				dateCompleted + " " + timeCompleted, wotechrn, latitude,
				longitude, "n", timeZoneOffset, dstOffset, timeZoneName, "",
				"n/a", "y" };
		TechAnywhereDroid
				.getDatabase(this)
				.execSQL(
						"INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list",
						params3);
	}
	;

	// ====================================================================
	// Functions related to layout.
	// ====================================================================

	private void buildScreen() {
		// Builds the wide receipt: a general work order block, one block per piece of equipment
		// with optional metrics, then a labor table and one table holding material, misc and
		// flat-rate rows.
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.content);

		// Double the width on phones in portrait.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenOrientation = getResources().getConfiguration().orientation;
		// Orientation 1 is portrait; setScreenSize applies the same doubling when it sets the
		// final size.
		if (TechAnywhereDroid.isPhone(this) && screenOrientation == 1) {
			screenWidth = screenWidth * 2;
		}
		;

		// Set the width and height of the layout container.
		layout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth,
				LayoutParams.WRAP_CONTENT));

		// Full width, natural height.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Indices follow getWOData's column order; the address line reads street, then city and
		// state.
		String[] workData = getWOData(currentWOId);

		View summaryWOView = View.inflate(this, R.layout.summary_general, null);
		layout.addView(summaryWOView, params1);

		TextView summaryWO = (TextView) summaryWOView
				.findViewById(R.id.summaryWO);
		TextView contact = (TextView) summaryWOView.findViewById(R.id.contact);
		TextView phone = (TextView) summaryWOView.findViewById(R.id.phone);
		TextView site = (TextView) summaryWOView.findViewById(R.id.site);
		TextView address = (TextView) summaryWOView.findViewById(R.id.address);
		TextView workRequested = (TextView) summaryWOView
				.findViewById(R.id.workRequested);

		// Fill view with data.
		summaryWO.setText(currentWOId);
		contact.setText(workData[0]);
		phone.setText(workData[1]);
		site.setText(workData[2]);
		address.setText(workData[3] + ", " + workData[4] + " " + workData[5]);
		// Line breaks become <br> before HTML parsing, which would otherwise fold them into
		// spaces; LinkMovementMethod makes links in the text tappable.
		workRequested.setText(Html.fromHtml(workData[6].replace("\r", "<br>")
				.replace("\n", "<br>")));
		workRequested.setMovementMethod(LinkMovementMethod.getInstance());

		// The five result lists are loaded once, from the final queries[0] to queries[4].
		if (equipmentData == null) {
			equipmentData = getEquipData();
			laborData = getLaborData(currentWOId);
			materialData = getMaterialData(currentWOId);
			miscData = getMiscData(currentWOId);
			// flat rate receipt data on the bottom
			flatRateData = getFlatRateData(currentWOId);
		}

		// Recommendations from a custom query, if any.
		HashMap<String, String> recommendations = getRecommendationMapping(this,
				currentWOId, queries[5]);

		// Bound in the metrics query's order: equipment id and tech RN for the subquery, then
		// again for the outer query; slots 0 and 2 are filled per piece of equipment.
		String[] paramsMetrics = new String[] { "", currentWOTechRN, "",
				currentWOTechRN };
		for (int i = 0; i < equipmentData.size(); i++) {
			/*
			 * ==============================================================
			 * Equipment Section
			 * ==============================================================
			 */
			LinearLayout equipSummary = new LinearLayout(this);
			View equipView = View.inflate(this, R.layout.summary_equip,
					equipSummary);

			TextView equipID = (TextView) equipView.findViewById(R.id.equipId);
			TextView equipName = (TextView) equipView
					.findViewById(R.id.equipName);
			TextView model = (TextView) equipView.findViewById(R.id.model);
			TextView manufacturer = (TextView) equipView
					.findViewById(R.id.manufacturer);
			TextView serialNumber = (TextView) equipView
					.findViewById(R.id.serialNumber);
			TextView workRequestedHeading1 = (TextView) equipView
					.findViewById(R.id.workRequestedLabel);
			TextView workRequested1 = (TextView) equipView
					.findViewById(R.id.workRequested);
			TextView workPerformedHeading = (TextView) equipView
					.findViewById(R.id.workPerformed);
			TextView recommendationHeading = (TextView) equipView
					.findViewById(R.id.equipRecommendationsLabel);
			TextView recommendations1 = (TextView) equipView
					.findViewById(R.id.equipRecommendations);

			// With the built-in query, getData() slots are 0 id, 1 name, 2 manufacturer, 3 model,
			// 4 serial, 5 work performed, and 6 work requested when getEquipData split one out.
			equipID.setText(equipmentData.get(i).getData()[0]);
			equipName.setText(equipmentData.get(i).getData()[1]);
			manufacturer.setText(equipmentData.get(i).getData()[2]);
			model.setText(equipmentData.get(i).getData()[3]);
			serialNumber.setText(equipmentData.get(i).getData()[4]);
			
			if(equipmentData.get(i).getData()[5].trim().equals("")) {
				workPerformedHeading.setVisibility(View.GONE);
			} else {
				workPerformedHeading.setText(equipmentData.get(i).getData()[5]);	
			}
			

			// Slot 6 is only read when getEquipData found the work requested marker for this row.
			if (equipmentData.get(i).hasWorkRequested() == false) {
				workRequestedHeading1.setVisibility(View.GONE);
				workRequested1.setVisibility(View.GONE);
			} else {
				workRequested1.setText(equipmentData.get(i).getData()[6]);
			}
			;

			String currentEquipmentId = equipmentData.get(i).getData()[0];
			// Add equipment recommendations.
			String equipRecommendation = "";
			// A custom recommendation query gives one map for the whole work order, where a
			// missing id means no recommendation; with no custom query each piece of equipment is
			// looked up on its own.
			if (recommendations != null) {
				if (recommendations.containsKey(currentEquipmentId)) {
					equipRecommendation = recommendations
							.get(currentEquipmentId);
				}
				;
			} else {
				equipRecommendation = getRecommendationsData(currentWOId,
						currentEquipmentId);
			}
			;

			if (equipRecommendation.equals("")) {
				recommendationHeading.setVisibility(View.GONE);
				recommendations1.setVisibility(View.GONE);
			} else {
				recommendations1.setText(equipRecommendation);
			}
			;

			// If we were the last equipment to build removed the line from
			// view.
			if (i == (equipmentData.size() - 1)) {
				// The last block drops its bottom rule; a block followed by metrics drops it too,
				// further down.
				View equipLine = equipView.findViewById(R.id.equipLine);
				equipLine.setVisibility(View.GONE);
			}
			;

			// =============================================================
			// Add the equipment summary to the scrollview.
			// =============================================================
			layout.addView(equipSummary, params1);

			// =============================================================
			// Metrics Section
			// =============================================================

			// Add metrics if we are configured to show metrics.
			try {
				// A missing configDisplayMetricsOnReceipts key throws into the catch below and
				// skips metrics for this equipment.
				if (TechAnywhereDroid.configs
						.getBoolean("configDisplayMetricsOnReceipts")) {

					paramsMetrics[0] = equipmentData.get(i).getData()[0];
					paramsMetrics[2] = equipmentData.get(i).getData()[0];
					// Rows with a blank measurement are skipped. The category shows only on the
					// lowest-RN row of each category, and the description loses its category
					// prefix: substr starts at length(DescCategory) + 2, so category Refrigerant
					// with description Refrigerant Pressure gives Pressure.
					Cursor metricsCursor = TechAnywhereDroid
							.getDatabase(this)
							.rawQuery(
									"SELECT CASE WHEN RN IN (SELECT MIN(RN) FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' GROUP BY DescCategory) THEN DescCategory ELSE '' END AS CATEGORY, substr(Description, length(DescCategory)+2, length(Description)) as Description, MetricsMeasurement FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' ORDER BY LOWER(DescCategory), RN",
											paramsMetrics);

					LinearLayout metricsSummary = new LinearLayout(this);

					if (metricsCursor.moveToFirst()) {
						// Metrics follow this equipment, so its bottom rule is hidden and the
						// metrics table ends the block instead.
						View equipLine = equipView.findViewById(R.id.equipLine);
						equipLine.setVisibility(View.GONE);
						LinearLayout summaryMetricsContainer = (LinearLayout) View
								.inflate(this, R.layout.summary_metrics,
										metricsSummary);

						TableLayout summaryMetricTable = (TableLayout) summaryMetricsContainer
								.findViewById(R.id.summaryMetricTable);

						// View.inflate with a parent adds the row to the table and returns the
						// table itself, so findViewWithTag searches every row; renaming each found
						// cell's tag with the row position makes the next search find only the new
						// row's cells.
						while (!metricsCursor.isAfterLast()) {
							// Make a copy of the metrics row.
							View metricRow = View.inflate(this,
									R.layout.summary_metrics_row,
									summaryMetricTable);

							// Grab each individual text view by tag.
							TextView category = (TextView) metricRow
									.findViewWithTag("summaryMetricRowCategory");
							TextView measurement = (TextView) metricRow
									.findViewWithTag("summaryMetricRowMeasurement");
							TextView value = (TextView) metricRow
									.findViewWithTag("summaryMetricRowValue");

							// Set tags so we can address them later by their
							// position.
							category.setTag("summaryMetricRowCategory"
									+ metricsCursor.getPosition());
							measurement.setTag("summaryMetricRowMeasurement"
									+ metricsCursor.getPosition());
							value.setTag("summaryMetricRowValue"
									+ metricsCursor.getPosition());

							category.setText(metricsCursor.getString(0));
							measurement.setText(metricsCursor.getString(1));
							value.setText(metricsCursor.getString(2));

							// Stripe the rows.
							if (metricsCursor.getPosition() % 2 == 0) {
								category.setBackgroundResource(altBackgroundResource);
								measurement.setBackgroundResource(altBackgroundResource);
								value.setBackgroundResource(altBackgroundResource);
							} else {
								category.setBackgroundResource(standardBackgroundResource);
								measurement.setBackgroundResource(standardBackgroundResource);
								value.setBackgroundResource(standardBackgroundResource);
							}

							metricsCursor.moveToNext();
						}
						;
						layout.addView(metricsSummary, params1);
					}
					;

					metricsCursor.close();
				}
				;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			;

		}
		;
		/*
		 * ==============================================================
		 * Labor Section
		 * ==============================================================
		 */

		LinearLayout laborContainer = (LinearLayout) View.inflate(this,
				R.layout.summary_labor, null);
		layout.addView(laborContainer, params1);

		TableLayout summaryLaborTable = (TableLayout) laborContainer
				.findViewById(R.id.summaryLaborTable);

		// Columns shown equal the first row's length, up to the five header views; -1 means no
		// rows, in which case every header stays and only its background is set.
		int laborColumnCount = (laborData.size() > 0) ? laborData.get(0).length
				: -1;

		TextView[] labelInputs = new TextView[] {
				(TextView) summaryLaborTable.findViewById(R.id.laborTableCol0),
				(TextView) summaryLaborTable.findViewById(R.id.laborTableCol1),
				(TextView) summaryLaborTable.findViewById(R.id.laborTableCol2),
				(TextView) summaryLaborTable.findViewById(R.id.laborTableCol3),
				(TextView) summaryLaborTable.findViewById(R.id.laborTableCol4) };

		// Data columns beyond five are never shown.
		final int maxColumns = labelInputs.length;

		// Header texts come from LaborDataHeadings, set by getLaborData just above, and only the
		// columns in use are made stretchable.
		if (laborColumnCount != -1) {
			String[] colHeaders = LaborDataHeadings;

			for (int i = 0; i < maxColumns; i++) {
				if (i >= laborColumnCount) {
					labelInputs[i].setVisibility(View.GONE);
				} else {
					if (colHeaders[i] != null) {
						labelInputs[i].setText(colHeaders[i]);
					}
					;
					labelInputs[i].setBackgroundResource(standardBackgroundResource);
					summaryLaborTable.setColumnStretchable(i, true);
				}
			}
			;
		} else {
			for (int i = 0; i < maxColumns; i++) {
				labelInputs[i].setBackgroundResource(standardBackgroundResource);
			}
		}
		;

		/*
		 * SUMMARY LABOR TABLE - shows as many columns as the data has, up to
		 * five.
		 */
		for (int i = 0; i < laborData.size(); i++) {
			// Same tag renaming as the metrics rows: the inflate call returns the table, and the
			// new row's cells are found by their base tags only because earlier rows were renamed.
			View laborView = View.inflate(this, R.layout.summary_labor_row,
					summaryLaborTable);

			TextView technician = (TextView) laborView
					.findViewWithTag("summaryLaborRowTech");
			TextView equipment = (TextView) laborView
					.findViewWithTag("summaryLaborRowEquip");
			TextView laborType = (TextView) laborView
					.findViewWithTag("summaryLaborRowLaborType");
			TextView cellDate = (TextView) laborView
					.findViewWithTag("summaryLaborRowDate");
			TextView hours = (TextView) laborView
					.findViewWithTag("summaryLaborRowHours");

			// Set tags so we can address them later by their position.
			technician.setTag("summaryLaborRowTech" + i);
			equipment.setTag("summaryLaborRowEquip" + i);
			laborType.setTag("summaryLaborRowLaborType" + i);
			cellDate.setTag("summaryLaborRowDate" + i);
			hours.setTag("summaryLaborRowHours" + i);

			TextView[] inputs = new TextView[] { technician, equipment,
					laborType, cellDate, hours };

			// Each row counts from 0 and even rows get the alternate background.
			for (int j = 0; j < maxColumns; j++) {
				if (j < laborColumnCount) {
					inputs[j].setText(laborData.get(i)[j]);
				} else {
					// Hide views not in use.
					inputs[j].setVisibility(View.GONE);
				}
				;
				
				// Stripe the rows.
				if (i % 2 == 0) {
					inputs[j].setBackgroundResource(altBackgroundResource);
				} else {
					inputs[j].setBackgroundResource(standardBackgroundResource);
				}
			}
			;
		}
		;

		// With no labor rows the header row is hidden but the labor container stays.
		if (laborData.size() == 0) {
			laborContainer.findViewById(R.id.laborTableColumnRow)
					.setVisibility(View.GONE);
		}

		/*
		 * SUMMARY MATERIAL --------------------------------------------
		 */

		LinearLayout materialContainer = (LinearLayout) View
				.inflate(this, R.layout.summary_material, null);
		layout.addView(materialContainer, params1);

		TableLayout summaryMaterialTable = (TableLayout) materialContainer
				.findViewById(R.id.summaryMaterialTable);

		// One column count for material, misc and flat rate, taken from the first non-empty list
		// in that order, -1 when all three are empty. Header texts always come from
		// MatDataHeadings, which getMaterialData sets even when it returns no rows.
		int materailColumnCount = (materialData.size() > 0) ? 
			materialData.get(0).length : (miscData.size() > 0) ? miscData.get(0).length : 
				(flatRateData.size() > 0) ? flatRateData.get(0).length : -1;

		TextView[] materialLabelInputs = new TextView[] {
				// Equipment id.
				(TextView) summaryMaterialTable
						.findViewById(R.id.materialTableCol0),
				// Item Number.
				(TextView) summaryMaterialTable
						.findViewById(R.id.materialTableCol1),
				// Description of the line item.
				(TextView) summaryMaterialTable
						.findViewById(R.id.materialTableCol2),
				// Quantity of this item.
				(TextView) summaryMaterialTable
						.findViewById(R.id.materialTableCol3) };

		final int materialMaxColumns = materialLabelInputs.length;

		if (materailColumnCount != -1) {
			String[] colHeaders = MatDataHeadings;

			for (int i = 0; i < materialMaxColumns; i++) {
				if (i >= materailColumnCount) {
					materialLabelInputs[i].setVisibility(View.GONE);
				} else {
					if (colHeaders[i] != null) {
						materialLabelInputs[i].setText(colHeaders[i]);
					}
					;

					materialLabelInputs[i]
							.setBackgroundResource(standardBackgroundResource);

					summaryMaterialTable.setColumnStretchable(i, true);
				}
			}
			;
		} else {
			for (int i = 0; i < materialMaxColumns; i++) {
				materialLabelInputs[i]
						.setBackgroundResource(standardBackgroundResource);
			}
		}
		;

		/*
		 * SUMMARY MATERIAL TABLE - shows as many columns as the data has, up
		 * to four.
		 */

		for (int i = 0; i < materialData.size(); i++) {
			// Material, misc and flat-rate rows all use summary_material_row in the same table,
			// relying on the same tag renaming.
			View materialView = View.inflate(this,
					R.layout.summary_material_row, summaryMaterialTable);

			TextView equipment = (TextView) materialView
					.findViewWithTag("summaryMaterialRowEquipment");
			TextView itemNumber = (TextView) materialView
					.findViewWithTag("summaryMaterialRowItem");
			TextView description = (TextView) materialView
					.findViewWithTag("summaryMaterialRowDesc");
			TextView quantity = (TextView) materialView
					.findViewWithTag("summaryMaterialRowQty");

			// Set tags so we can address them later by their position.
			equipment.setTag("summaryMaterialRowEquipment" + i);
			itemNumber.setTag("summaryMaterialRowItem" + i);
			description.setTag("summaryMaterialRowDesc" + i);
			quantity.setTag("summaryMaterialRowQty" + i);

			TextView[] inputs = new TextView[] { equipment, itemNumber,
					description, quantity };

			// Loop through the number of columns to show given the number of
			// columns in our data.
			for (int j = 0; j < materialMaxColumns; j++) {
				if (j < materailColumnCount) {
					inputs[j].setText(materialData.get(i)[j]);
				} else {
					inputs[j].setVisibility(View.GONE);
				}
				;
				
				// Stripe the rows.
				if (i % 2 == 0) {
					inputs[j].setBackgroundResource(altBackgroundResource);
				} else {
					inputs[j].setBackgroundResource(standardBackgroundResource);
				}
			}
			;
		}
		;

		// MISCELLANEOUS
		for (int i = 0; i < miscData.size(); i++) {
			// Misc rows reuse the material columns, so the headers above label them too.
			View miscView = View.inflate(this, R.layout.summary_material_row,
					summaryMaterialTable);

			TextView equipment = (TextView) miscView
					.findViewWithTag("summaryMaterialRowEquipment");
			TextView itemNumber = (TextView) miscView
					.findViewWithTag("summaryMaterialRowItem");
			TextView description = (TextView) miscView
					.findViewWithTag("summaryMaterialRowDesc");
			TextView quantity = (TextView) miscView
					.findViewWithTag("summaryMaterialRowQty");

			// Set tags so we can address them later by their position.
			equipment.setTag("summaryMaterialRowEquipment" + i);
			itemNumber.setTag("summaryMaterialRowItem" + i);
			description.setTag("summaryMaterialRowDesc" + i);
			quantity.setTag("summaryMaterialRowQty" + i);

			TextView[] inputs = new TextView[] { equipment, itemNumber,
					description, quantity };

			// Loop through the number of columns to show given the number of
			// columns in our data.
			for (int j = 0; j < materialMaxColumns; j++) {
				if (j < materailColumnCount) {
					inputs[j].setText(miscData.get(i)[j]);
				} else {
					inputs[j].setVisibility(View.GONE);
				}
				;

				// Stripe the rows.
				if ((materialData.size() + i) % 2 == 0) {
					inputs[j].setBackgroundResource(altBackgroundResource);
				} else {
					inputs[j].setBackgroundResource(standardBackgroundResource);
				}
			}
			;
		}
		;

		// flat rate
		for (int i = 0; i < flatRateData.size(); i++) {
			View flatRateViewItem = View.inflate(this,
					R.layout.summary_material_row, summaryMaterialTable);

			TextView equipment = (TextView) flatRateViewItem
					.findViewWithTag("summaryMaterialRowEquipment");
			TextView itemNumber = (TextView) flatRateViewItem
					.findViewWithTag("summaryMaterialRowItem");
			TextView description = (TextView) flatRateViewItem
					.findViewWithTag("summaryMaterialRowDesc");
			TextView quantity = (TextView) flatRateViewItem
					.findViewWithTag("summaryMaterialRowQty");

			// Set tags so we can address them later by their position.
			equipment.setTag("summaryMaterialRowEquipment" + i);
			itemNumber.setTag("summaryMaterialRowItem" + i);
			description.setTag("summaryMaterialRowDesc" + i);
			quantity.setTag("summaryMaterialRowQty" + i);

			TextView[] inputs = new TextView[] { equipment, itemNumber,
					description, quantity };

			// Loop through the number of columns to show given the number of
			// columns in our data.
			for (int j = 0; j < materialMaxColumns; j++) {
				if (j < materailColumnCount) {
					inputs[j].setText(flatRateData.get(i)[j]);
				} else {
					inputs[j].setVisibility(View.GONE);
				}
				;

				// Stripe the rows.
				if ((materialData.size() + i + miscData.size()) % 2 == 0) {
					inputs[j].setBackgroundResource(altBackgroundResource);
				} else {
					inputs[j].setBackgroundResource(standardBackgroundResource);
				}
			}
			;
		}
		;

		// With no rows in any of the three lists the header row and the material divider are
		// hidden; the container itself stays.
		if (materialData.size() == 0 && miscData.size() == 0
				&& flatRateData.size() == 0) {
			materialContainer.findViewById(R.id.materialTableColumnRow)
					.setVisibility(View.GONE);
			layout.findViewById(R.id.materialDivider).setVisibility(View.GONE);
		}
		;

		// Sets the final size once this first layout pass has run.
		setScreenSize();
	}
	;

	private void setScreenSize() {
		// Only the wide layout is pinned and moved; the old one keeps its plain ScrollView.
		if (wStyle == false) {
			// Only the wide screen is resized.
			return;
		}
		;

		final LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.content);
		// The dialog stays up until the posted UI task below cancels it.
		final ProgressDialog dialog = ProgressDialog.show(Summary.this,
				getString(R.string.PleaseWait), getString(R.string.PreparingScreenDotDotDot));
		Thread thread = new Thread() {
			private int width = 0, height = 0;

			public void run() {
				try {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;

					// Polls every 100 ms; a width of 0 means the layout pass has not run yet.
					while (layout.getWidth() <= 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					;

					int screenOrientation = Summary.this.getResources()
							.getConfiguration().orientation;

					if (TechAnywhereDroid.isPhone(Summary.this)
							&& screenOrientation == 1) {
						// Same portrait-phone doubling as in buildScreen.
						screenWidth = screenWidth * 2;
					}
					;

					width = screenWidth;
					height = layout.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally, so the progress dialog always closes; if measuring threw, width
					// and height stay 0 and the content is pinned to that size.
					Summary.this.runOnUiThread(new Runnable() {
						public void run() {
							layout.setLayoutParams(new FrameLayout.LayoutParams(
									width, height));

							// The move only happens while the DroidUIScrollView is empty, so it
							// runs once; later calls find the content already inside it and only
							// resize.
							if (((DroidUIScrollView) Summary.this
									.findViewById(R.id.uiScrollView))
									.getChildCount() == 0) {
								((ScrollView) Summary.this
										.findViewById(R.id.scrollView))
										.removeView(layout);
								((DroidUIScrollView) Summary.this.findViewById(R.id.uiScrollView))
										.addView(layout);
							}
							
							dialog.cancel();
						}
						;
					});
				}
				;
			}
			;
		};
		thread.start();
	}

	private void buildScreen_old() {
		// Processing receipt
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.content);

		// LinearLayout contains all summary items from 0,0 to edge.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Allow table to shrink and grow with data.
		TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		/*
		 * Append General WO Data.
		 */
		layout.addView(seperator(this, "Work Order: " + currentWOId));
		// Also sets WODataHeadings, which label the rows just below.
		String[] WOData = getWOData(currentWOId);
		TableLayout generalSummary = new TableLayout(this);
		generalSummary.setColumnStretchable(1, true);
		// One table row per work order column, heading beside value.
		for (int idx = 0; idx < WODataHeadings.length; idx++) {
			generalSummary.addView(getGenericTableRow(WODataHeadings[idx],
					WOData[idx], this), params2);
		}
		;
		layout.addView(generalSummary, params1);
		layout.addView(divider(this), params1);

		// Recommendations from a custom query, if any.
		HashMap<String, String> recommendations = getRecommendationMapping(this,
				currentWOId, queries[5]);

		ArrayList<SummaryEquipmentData> WOEquipData = getEquipData();

		/*
		 * EQUIPMENT SPECIFIC
		 */
		for (int i = 0; i < WOEquipData.size(); i++) {
			// Every section query runs again for each piece of equipment with its work order id
			// and equipment id; nothing is cached on this screen.
			String[] equipData = WOEquipData.get(i).getData();
			String equipId = equipData[0];
			layout.addView(seperator(this, "Equipment: " + equipId));

			// Equipment general notes table. [header][data] (id is skipped as
			// it is in the heading).
			TableLayout equipSummary = new TableLayout(this);
			equipSummary.setColumnStretchable(1, true);
			for (int idx = 1; idx < WOEquipDataHeadings.length; idx++) {
				equipSummary.addView(getGenericTableRow(
						WOEquipDataHeadings[idx], equipData[idx], this), params2);
			}
			;
			layout.addView(equipSummary, params1);

			// =============================================================
			// Labor Section
			// =============================================================
			ArrayList<String[]> laborData = getLaborData(currentWOId, equipId);
			layout.addView(seperator(this, "     Labor"));
			TableLayout equipLabor = new TableLayout(this);
			equipLabor.setColumnStretchable(1, true);
			for (int idx = 0; idx < laborData.size(); idx++) {
				String[] laborData_ = laborData.get(idx);
				// Headings are read right after getLaborData for this equipment, so they match
				// this query's columns.
				for (int idx1 = 0; idx1 < LaborDataHeadings.length; idx1++) {
					equipLabor.addView(getGenericTableRow("     "
							+ LaborDataHeadings[idx1], laborData_[idx1], this),
							params2);
				}
				;
				// An empty row separates one labor entry from the next.
				equipLabor.addView(getGenericTableRow("", "", this), params2);
			}
			;
			layout.addView(equipLabor, params1);

			// =============================================================
			// Material Section
			// =============================================================
			ArrayList<String[]> materialData = getMaterialData(currentWOId,
					equipId);
			layout.addView(seperator(this, "     Material"));
			TableLayout equipMaterial = new TableLayout(this);
			equipMaterial.setColumnStretchable(1, true);
			for (int idx = 0; idx < materialData.size(); idx++) {
				String[] materialData_ = materialData.get(idx);
				for (int idx1 = 0; idx1 < MatDataHeadings.length; idx1++) {
					equipMaterial.addView(getGenericTableRow("     "
							+ MatDataHeadings[idx1], materialData_[idx1], this), params2);
				}
				;
				equipMaterial.addView(getGenericTableRow("", "", this), params2);
			}
			;
			layout.addView(equipMaterial, params1);

			// =============================================================
			// Misc Section
			// =============================================================
			ArrayList<String[]> miscData = getMiscData(currentWOId, equipId);
			layout.addView(seperator(this, "     Miscellaneous"));
			TableLayout equipMisc = new TableLayout(this);
			equipMisc.setColumnStretchable(1, true);
			for (int idx = 0; idx < miscData.size(); idx++) {
				String[] miscData_ = miscData.get(idx);
				for (int idx1 = 0; idx1 < MiscDataHeadings.length; idx1++) {
					equipMisc.addView(getGenericTableRow("     "
							+ MiscDataHeadings[idx1], miscData_[idx1], this), params2);
				}
				;
				equipMisc.addView(getGenericTableRow("", "", this), params2);
			}
			;
			layout.addView(equipMisc, params1);

			// =============================================================
			// Flat Rate Section
			// =============================================================
			ArrayList<String[]> flatRateData = getFlatRateData(currentWOId,
					equipId);
			layout.addView(seperator(this, "     Flat Rate"));
			TableLayout equipFlatRate = new TableLayout(this);
			equipFlatRate.setColumnStretchable(1, true);
			for (int idx = 0; idx < flatRateData.size(); idx++) {
				String[] flatRateData_ = flatRateData.get(idx);
				for (int idx1 = 0; idx1 < FlatRateHeadings.length; idx1++) {
					equipFlatRate.addView(getGenericTableRow("     "
							+ FlatRateHeadings[idx1], flatRateData_[idx1], this), params2);
				}
				;
				equipFlatRate.addView(getGenericTableRow("", "", this), params2);
			}
			;
			layout.addView(equipFlatRate, params1);

			// =============================================================
			// Work Performed (Legacy) Section
			// =============================================================
			String workPerformed = getWorkPerformedData(currentWOId, equipId);
			// Work performed gets a section even when it is empty.
			layout.addView(seperator(this, "     Work Performed"));
			layout.addView(text(this, "     " + workPerformed), params1);

			String equipRecommendation = "";
			if (recommendations != null) {
				if (recommendations.containsKey(equipId)) {
					equipRecommendation = recommendations.get(equipId);
				}
				;
			} else {
				equipRecommendation = getRecommendationsData(currentWOId,
						equipId);
			}
			;

			// Recommendations get a section only when not empty; the other sections are always
			// added, even with no rows.
			if (equipRecommendation.equals("") == false) {
				layout.addView(seperator(this, "     Recommendations"));
				layout.addView(text(this, "     " + equipRecommendation), params1);
			}
			;
		}
		;

		/* Closing */
		layout.addView(divider(this));
	}
	;

	private LinearLayout divider(Context context) {
		// A row holding the gradient_view drawable, used as a rule between sections.
		LinearLayout divLine = new LinearLayout(context);
		ImageView lineBreak = new ImageView(context);
		lineBreak.setImageDrawable(context.getResources().getDrawable(
				R.drawable.gradient_view));
		divLine.addView(lineBreak);
		return divLine;
	}
	;

	/**
	 * Wraps a padded, 12sp text view in the secondary colour in a full-width row.
	 */
	private LinearLayout text(Context context, String value) {
		LinearLayout textLayout = new LinearLayout(context);

		// Full width, full height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		TextView textBox = new TextView(context);

		textBox.setPadding(fiveDip, threeDip, fiveDip, threeDip);
		textBox.setTextSize(12);
		textBox.setTextColor(secondaryColor);

		textBox.setText(value);
		textLayout.addView(textBox, params);
		return textLayout;
	}
	;

	/**
	 * Section title: 16sp text in TechAnywhereDroid.getTertiaryColor with 3 pixel padding.
	 */
	private LinearLayout seperator(Context context, String heading) {
		LinearLayout linelayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		TextView headingTextView = new TextView(context);
		headingTextView.setPadding(3, 3, 3, 3);
		headingTextView.setTextSize(16);
		headingTextView.setTextColor(TechAnywhereDroid.getTertiaryColor(this));
		headingTextView.setText(heading);
		linelayout.addView(headingTextView, params);
		return linelayout;
	}
	;

	/**
	 * Two-cell row with the heading in the default colour and the value in the secondary colour,
	 * both 12sp with dp padding; an empty heading and value make the spacer row.
	 */
	private TableRow getGenericTableRow(String heading, String value,
			Context context) {
		TableRow tableRow = new TableRow(context);

		TableRow.LayoutParams params = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		TextView headingTextView = new TextView(context);
		headingTextView.setPadding(fiveDip, threeDip, fiveDip, threeDip);
		headingTextView.setTextSize(12);
		headingTextView.setText(heading);

		TextView valueTextView = new TextView(context);
		valueTextView.setPadding(fiveDip, threeDip, fiveDip, threeDip);
		valueTextView.setTextSize(12);
		valueTextView.setTextColor(secondaryColor);
		valueTextView.setText(value);

		tableRow.addView(headingTextView, params);
		tableRow.addView(valueTextView, params);

		return tableRow;
	}
	;

	/*
	 * QUESTION DIALOG CODE STARTS HERE.
	 */

	private void startQuestionDialog(boolean isPhone, String qaQuery) {
		// qaQuery is a JSON array of objects with question and possible_answers. Questions start
		// at index 0 with an empty answer list; if parsing fails nothing is shown and the
		// signature step is not reached from here.
		try {
			buildQuestionDialog(new JSONArray(qaQuery), 0, isPhone,
					new ArrayList<String>());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		;
	}
	;

	/**
	 * Shows question index as its own dialog. Dialog buttons always dismiss, so every move,
	 * forward, back or a failed check, builds a new dialog with the same questionAnswers list,
	 * where the answer to question i sits at index i.
	 */
	private void buildQuestionDialog(final JSONArray questionArray,
			final int index, final boolean isPhone,
			final ArrayList<String> questionAnswers) {
		String question = "";
		final ArrayList<String> possibleAnswers = new ArrayList<String>();
		final int questionType;
		JSONObject jsonObject;
		JSONArray jsonArray = null;
		int layoutId;

		try {
			jsonObject = questionArray.getJSONObject(index);
			question = jsonObject.getString("question");
			jsonArray = jsonObject.getJSONArray("possible_answers");
			for (int i = 0; i < jsonArray.length(); i++) {
				possibleAnswers.add(jsonArray.getString(i));
			}
			;
			questionType = getQuestionType(possibleAnswers);

			switch (questionType) {
			case QA_STAR_HALVES:
			case QA_STAR_NO_HALVES:
				layoutId = R.layout.qa_star_rating;
				break;
			case QA_RATING_HALVES:
			case QA_RATING_NO_HALVES:
				layoutId = R.layout.qa_rating;
				break;
			case QA_ARRAY:
				layoutId = R.layout.qa_array;
				break;
			case QA_YN:
				layoutId = R.layout.qa_yesno;
				break;
			case QA_FREE_FORM:
			default:
				layoutId = R.layout.qa_freeform;
			}
			;

		} catch (JSONException e) {
			// A malformed question ends the Q&A with no dialog and no signature step.
			return;
		}
		;

		// The forward action sits on the negative button, labelled Finish on the last question and
		// Continue otherwise.
		String button = (questionArray.length() - 1 == index) ? "Finish" : "Continue";

		AlertDialog.Builder alert = new AlertDialog.Builder(Summary.this);

		// Generate the generic view.
		View alertView = View.inflate(Summary.this, layoutId, null);

		// Add view to the dialog.
		alert.setView(alertView);
		alert.setTitle("Customer Question " + (index + 1) + " of "
				+ questionArray.length());

		alert.setNegativeButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// On a valid answer, the last question saves every answer and opens signing, and
				// earlier ones move on to the next question. On failure validateQuestionAnswer has
				// already rebuilt this dialog.
				if (validateQuestionAnswer(questionType, questionArray, index,
						isPhone, questionAnswers, possibleAnswers, true) == true) {
					if ((questionArray.length() - 1) == index) {
						insertQA(questionArray, questionAnswers);
						buildSignatureArea(isPhone);
					} else {
						buildQuestionDialog(questionArray, index + 1, isPhone,
								questionAnswers);
					}
					;
				}
			}
			;
		});

		if (index != 0) {
			// Previous stores the current answer only when it passes the checks, with no warning,
			// then shows the prior question with its stored answer restored.
			alert.setPositiveButton("Previous",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							validateQuestionAnswer(questionType, questionArray,
									index, isPhone, questionAnswers,
									possibleAnswers, false);
							buildQuestionDialog(questionArray, index - 1, isPhone,
									questionAnswers);
						}
						;
					});
		} else {
			// On the first question the other button cancels the whole Q&A: no answers are saved
			// and no signature step follows.
			alert.setPositiveButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							qaAlertDialog.cancel();
						}
						;
					});
		}
		;

		// Assigned before the widget setup below, which finds every view through qaAlertDialog.
		qaAlertDialog = alert.create();
		qaAlertDialog.setCancelable(false);
		qaAlertDialog.show();

		TextView questionTV = (TextView) qaAlertDialog
				.findViewById(R.id.question);
		questionTV.setText(question);

		if (layoutId == R.layout.qa_star_rating) {
			RatingBar ratingBar = (RatingBar) qaAlertDialog
					.findViewById(R.id.qa_stars);
			LayerDrawable stars = (LayerDrawable) ratingBar
					.getProgressDrawable();
			// Layer 2 of a rating bar's progress drawable is the filled-star layer; it is tinted
			// opaque yellow.
			stars.getDrawable(2).setColorFilter(0xFFFFFF00,
					PorterDuff.Mode.SRC_ATOP);

			// Whole-star questions step by 1; otherwise the step size from qa_star_rating applies.
			if (questionType == QA_STAR_NO_HALVES) {
				ratingBar.setStepSize(1.0f);
			}
			;

			if (questionAnswers.size() > index) {
				// A stored answer such as 3.5 is parsed back into the bar.
				ratingBar.setRating(Float.parseFloat(questionAnswers.get(index)));
			}
			;
		} else if (layoutId == R.layout.qa_rating) {
			final SeekBar seekBar = (SeekBar) qaAlertDialog
					.findViewById(R.id.qa_seekbar);
			if (questionType == QA_RATING_HALVES) {
				((TextView) qaAlertDialog.findViewById(R.id.qa_rating_text))
						.setText("1.0");
				// Half-step ratings use 19 positions, 0 to 18, shown as (progress + 2) / 2: 0
				// gives 1.0, 7 gives 4.5, 18 gives 10.0.
				seekBar.setMax(18);
			}
			;

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					TextView text = (TextView) qaAlertDialog
							.findViewById(R.id.qa_rating_text);

					if (questionType == QA_RATING_NO_HALVES) {
						text.setText(progress + 1 + "");
					} else {
						// Whole ratings show progress + 1, with the maximum left to the layout.
						text.setText(((double) (progress + 2)) / 2 + "");
					}
					;
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			if (questionAnswers.size() > index) {
				if (questionType == QA_RATING_HALVES) {
					// Reverses the mapping: 4.5 gives 4.5 * 2 - 2 = 7.
					seekBar.setProgress((int) (Double.parseDouble(questionAnswers
							.get(index)) * 2 - 2));
				} else {
					// A whole answer of 6 gives progress 5.
					seekBar.setProgress(Integer.parseInt(questionAnswers.get(index)) - 1);
				}
				;
			}
			;
		} else if (layoutId == R.layout.qa_array) {
			// An empty first entry means no choice. validateQuestionAnswer rejects position 0 and
			// reads the answer from this same list, so its indices match the spinner's.
			possibleAnswers.add(0, "");

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Summary.this,
					android.R.layout.simple_spinner_item, possibleAnswers);

			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			arrayAdapter.notifyDataSetChanged();
			Spinner spinner = (Spinner) qaAlertDialog.findViewById(R.id.qa_spinner);
			spinner.setAdapter(arrayAdapter);
			if (questionAnswers.size() > index) {
				String answer = questionAnswers.get(index);
				// A stored answer is found again by exact text; with no match the spinner stays on
				// the empty entry.
				for (int i = 0; i < possibleAnswers.size(); i++) {
					if (possibleAnswers.get(i).equals(answer)) {
						spinner.setSelection(i);
						break;
					}
					;
				}
				;
			}
			;
		} else if (layoutId == R.layout.qa_freeform) {
			final EditText answerField = (EditText) qaAlertDialog
					.findViewById(R.id.qa_freeform_field);

			final CheckBox checkBox = (CheckBox) qaAlertDialog
					.findViewById(R.id.naCheckbox);
			// A ticked N/A disables the text field, and validateQuestionAnswer then ignores
			// whatever it holds.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						answerField.setEnabled(false);
					} else {
						answerField.setEnabled(true);
					}
					;
				}
			});

			// setLayout takes pixels, so the box is 600 by 500 pixels whatever the density; phones
			// keep the default size.
			if (isPhone == false) {
				// If a tablet, adjust the size of the box.
				qaAlertDialog.getWindow().setLayout(600, 500);
			}
			;

			if (questionAnswers.size() > index) {
				String answer = questionAnswers.get(index);

				// A stored N/A comes back as the ticked checkbox rather than as text.
				if (answer.equals("N/A")) {
					checkBox.setChecked(true);
					answerField.setEnabled(false);
				} else {
					answerField.setText(answer);
				}
			}
			;
		} else if (layoutId == R.layout.qa_yesno) {
			if (questionAnswers.size() > index) {
				String answer = questionAnswers.get(index);

				// Answers are stored as yes, no and n/a, not as the Y, N and N/A entries that
				// identify the question type.
				if (answer.equals("yes")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_yes_rb))
							.setChecked(true);
				} else if (answer.equals("no")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_no_rb))
							.setChecked(true);
				} else if (answer.equals("n/a")) {
					((RadioButton) qaAlertDialog.findViewById(R.id.qa_na_rb))
							.setChecked(true);
				}
				;
			}
			;
		}
		;
	}
	;

	private boolean validateQuestionAnswer(final int questionType,
			final JSONArray questionArray, final int index,
			final boolean isPhone, final ArrayList<String> questionAnswers,
			final ArrayList<String> possibleAnswers, final boolean warnUser) {
		// Reads the answer from qaAlertDialog and stores it at questionAnswers[index], replacing
		// or appending. Returns false when no answer is given; with warnUser it also shows a toast
		// and rebuilds the same question, since the pressed button has closed the dialog.
		String response = "";

		if (questionType == QA_YN) {
			RadioButton yesRB = (RadioButton) qaAlertDialog.findViewById(R.id.qa_yes_rb);
			RadioButton noRB = (RadioButton) qaAlertDialog.findViewById(R.id.qa_no_rb);
			RadioButton naRB = (RadioButton) qaAlertDialog.findViewById(R.id.qa_na_rb);

			if (yesRB.isChecked() == false && noRB.isChecked() == false
					&& naRB.isChecked() == false) {
				if (warnUser == true) {
					Toast.makeText(Summary.this, "Please make a selection.",
							Toast.LENGTH_SHORT).show();

					buildQuestionDialog(questionArray, index, isPhone,
							questionAnswers);
				}
				;
				return false;
			}
			;

			if (yesRB.isChecked()) {
				response = "yes";
			} else if (noRB.isChecked()) {
				response = "no";
			} else if (naRB.isChecked()) {
				response = "n/a";
			}
			;
		} else if (questionType == QA_STAR_HALVES
				|| questionType == QA_STAR_NO_HALVES) {
			RatingBar bar = (RatingBar) qaAlertDialog.findViewById(R.id.qa_stars);
			// A rating of 0 means no star was picked.
			if (bar.getRating() == 0.0f) {
				if (warnUser == true) {
					Toast.makeText(Summary.this, "Please make a rating.",
							Toast.LENGTH_SHORT).show();

					buildQuestionDialog(questionArray, index, isPhone,
							questionAnswers);
				}
				;
				return false;
			}
			;
			// The float is stored as text, so 4 stars becomes 4.0.
			response = bar.getRating() + "";
		} else if (questionType == QA_RATING_HALVES
				|| questionType == QA_RATING_NO_HALVES) {
			// A slider always holds a value, so there is nothing to check; whole-rating progress 4
			// stores 5.
			SeekBar bar = (SeekBar) qaAlertDialog.findViewById(R.id.qa_seekbar);
			if (questionType == QA_RATING_NO_HALVES) {
				response = bar.getProgress() + 1 + "";
			} else {
				response = ((double) (bar.getProgress() + 2)) / 2 + "";
			}
			;
		} else if (questionType == QA_ARRAY) {
			int spinnerIndex = ((Spinner) qaAlertDialog
					.findViewById(R.id.qa_spinner)).getSelectedItemPosition();
			// Position 0 is the empty entry added in buildQuestionDialog.
			if (spinnerIndex == 0) {
				if (warnUser == true) {
					Toast.makeText(Summary.this, "Please make a selection.",
							Toast.LENGTH_SHORT).show();

					buildQuestionDialog(questionArray, index, isPhone, questionAnswers);
				}
				;
				return false;
			}
			;
			response = possibleAnswers.get(spinnerIndex);
		} else if (questionType == QA_FREE_FORM) {
			EditText answerField = (EditText) qaAlertDialog
					.findViewById(R.id.qa_freeform_field);

			CheckBox checkBox = (CheckBox) qaAlertDialog.findViewById(R.id.naCheckbox);
			// N/A wins over any typed text. A pipe is refused, but the typed text is stored first
			// so the rebuilt dialog shows it for editing.
			if (checkBox.isChecked()) {
				response = "N/A";
			} else if (answerField.getText().toString().trim().equals("")) {
				if (warnUser == true) {
					Toast.makeText(Summary.this, "Please answer the question.",
							Toast.LENGTH_SHORT).show();

					buildQuestionDialog(questionArray, index, isPhone, questionAnswers);
				}
				;
				return false;
			} else if (answerField.getText().toString().trim().contains("|")) {
				// Store off the answer so we can reload.
				if (index < questionAnswers.size()) {
					questionAnswers.set(index, answerField.getText().toString());
				} else {
					questionAnswers.add(answerField.getText().toString());
				}
				;

				if (warnUser == true) {
					Toast.makeText(Summary.this, "Please remove illegal character (|).",
							Toast.LENGTH_SHORT).show();

					buildQuestionDialog(questionArray, index, isPhone, questionAnswers);
				}
				;
				return false;
			} else {
				response = answerField.getText().toString();
			}
			;
		}
		;

		// Store off the answer so we can reload.
		if (index < questionAnswers.size()) {
			questionAnswers.set(index, response);
		} else {
			questionAnswers.add(response);
		}
		;

		return true;
	}
	;

	/**
	 * Infers the type from the answer set alone, order ignored: none is free form; exactly 1 to 5
	 * is whole stars; 1 to 5 in halves (9 values) is half stars; 1 to 10 is a whole rating and 1
	 * to 10 in halves (19) a half rating; Y, N, N/A is yes/no. Any other list, such as Good, Fair,
	 * Poor, becomes a dropdown.
	 */
	private int getQuestionType(ArrayList<String> possibleAnswers) {
		if (possibleAnswers.isEmpty()) {
			return QA_FREE_FORM;
		} else if (possibleAnswers.size() == 5) {
			if (possibleAnswers.contains("1") && possibleAnswers.contains("2")
					&& possibleAnswers.contains("3")
					&& possibleAnswers.contains("4")
					&& possibleAnswers.contains("5")) {
				return QA_STAR_NO_HALVES;
			}
			;
		} else if (possibleAnswers.size() == 9) {
			if (possibleAnswers.contains("1") && possibleAnswers.contains("1.5")
					&& possibleAnswers.contains("2")
					&& possibleAnswers.contains("2.5")
					&& possibleAnswers.contains("3")
					&& possibleAnswers.contains("3.5")
					&& possibleAnswers.contains("4")
					&& possibleAnswers.contains("4.5")
					&& possibleAnswers.contains("5")) {
				return QA_STAR_HALVES;
			}
			;
		} else if (possibleAnswers.size() == 10) {
			if (possibleAnswers.contains("1") && possibleAnswers.contains("2")
					&& possibleAnswers.contains("3")
					&& possibleAnswers.contains("4")
					&& possibleAnswers.contains("5")
					&& possibleAnswers.contains("6")
					&& possibleAnswers.contains("7")
					&& possibleAnswers.contains("8")
					&& possibleAnswers.contains("9")
					&& possibleAnswers.contains("10")) {
				return QA_RATING_NO_HALVES;
			}
			;
		} else if (possibleAnswers.size() == 19) {
			if (possibleAnswers.contains("1") && possibleAnswers.contains("1.5")
					&& possibleAnswers.contains("2")
					&& possibleAnswers.contains("2.5")
					&& possibleAnswers.contains("3")
					&& possibleAnswers.contains("3.5")
					&& possibleAnswers.contains("4")
					&& possibleAnswers.contains("4.5")
					&& possibleAnswers.contains("5")
					&& possibleAnswers.contains("5.5")
					&& possibleAnswers.contains("6")
					&& possibleAnswers.contains("6.5")
					&& possibleAnswers.contains("7")
					&& possibleAnswers.contains("7.5")
					&& possibleAnswers.contains("8")
					&& possibleAnswers.contains("8.5")
					&& possibleAnswers.contains("9")
					&& possibleAnswers.contains("9.5")
					&& possibleAnswers.contains("10")) {
				return QA_RATING_HALVES;
			}
			;
		} else if (possibleAnswers.size() == 3) {
			if (possibleAnswers.contains("Y") && possibleAnswers.contains("N")
					&& possibleAnswers.contains("N/A")) {
				return QA_YN;
			}
			;
		}
		;
		return QA_ARRAY;
	}
	;

	/*
	 * QUESTION DIALOG CODE ENDS HERE.
	 */

	private void insertQA(JSONArray questionArray, ArrayList<String> answers) {
		// One timestamp serves the whole batch.
		Calendar rightNow = Calendar.getInstance();

		try {
			JSONArray inserts = new JSONArray();
			// One row per stored answer: work order id, question text, answer, a key made of QA,
			// the 1-based question number and the timestamp in milliseconds, then n. The key
			// begins with QA, the prefix the sign-off check matches against RN.
			for (int i = 0; i < answers.size(); i++) {
				String questionName = questionArray.getJSONObject(i).getString("question");
				String answer = answers.get(i);

				JSONArray row = new JSONArray();
				row.put(currentWOId);
				row.put(questionName);
				row.put(answer);
				row.put("QA " + (i + 1) + " " + rightNow.getTime().getTime());
				row.put("n");
				inserts.put(row);
			}
			;
			SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this),
					"wo_closing_script_list", null, inserts);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(Summary.this, "Error in inserting Q&A questions.",
					Toast.LENGTH_LONG).show();
		}
		;
	}

	private void buildSignatureArea(boolean isPhone) {
		// Launch the signature screen on phones, otherwise show the signature
		// dialog.
		if (isPhone) {
			// Create intent to launch signature capture screen.
			Bundle bundle = getIntent().getExtras();
			// The signature activity gets this screen's own extras and request code 1; a result
			// code of 1 from it closes this screen in onActivityResult.
			Intent signatureScreen = new Intent(Summary.this,
					SignatureCapture.class);
			signatureScreen.putExtras(bundle);

			startActivityForResult(signatureScreen, 1);
		} else {
			// Other devices get the signature dialog; its root is kept in signatureView and the
			// pad's current size goes into screenVariables.
			signatureView = SignatureCapture.buildTrueSignatureDialog(Summary.this,
					currentWOId, currentWODateScheduled, currentWOTimeScheduled,
					currentWOCOD, receiptParams);

			try {
				View view = signatureView
						.findViewById(R.id.sigview);
				screenVariables.put("signatureWidth", view.getWidth());
				screenVariables.put("signatureHeight", view.getHeight());
			} catch (JSONException e) {
			}
		}
		;
	}
	;

	/**
	 * Root of the tablet signature dialog, or null before buildSignatureArea has shown it.
	 */
	public View getSignatureView() {
		return signatureView;
	}
	;

	
	/**
	 * Returns null when query is the built-in per-equipment text or blank, which tells callers to
	 * look up each piece of equipment separately. Otherwise the query runs once for the whole work
	 * order and each row maps an equipment id to its recommendation; a later row for the same id
	 * replaces an earlier one.
	 */
	public static HashMap<String, String> getRecommendationMapping(Context activity, 
			String mWorkOrderId, String query) {
		HashMap<String, String> mapping = null;
		if (query.equals("SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?")
				== false
				&& query.trim().equals("") == false) {
			mapping = new HashMap<String, String>();

			String params[] = null;
			// Only the work order id is ever bound, and only when the query contains a ?.
			if (query.contains("?")) {
				params = new String[] { mWorkOrderId };
			}

			Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery(
					query, params);

			// Column positions when the names are not found: recommendation at 1, equipment id at
			// 2; columns named exactly Recommendation and Equipment Id override them.
			int equipmentIdColumn = 2;
			int recommendationColumn = 1;

			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (cursor.getColumnName(i).equals("Recommendation")) {
					recommendationColumn = i;
				}
				;

				if (cursor.getColumnName(i).equals("Equipment Id")) {
					equipmentIdColumn = i;
				}
				;

			}
			;

			// Every row is mapped, including equipment that is not on the receipt; callers only
			// look up the ids they show.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					mapping.put(cursor.getString(equipmentIdColumn),
							cursor.getString(recommendationColumn));

					cursor.moveToNext();
				}
				;
			}
			;

			cursor.close();
		}
		;

		return mapping;
	}
	;
}
;
