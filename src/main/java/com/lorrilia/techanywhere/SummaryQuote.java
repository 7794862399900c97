/*
 * Shows a read-only summary of one or more quote scopes for a work order. Intent extras supply the
 * work order ids and the quote scope record numbers, and buildScreen queries the local database to
 * build the views: the work order header, an equipment block for each run of scopes on the same
 * equipment, the scope text, labor and material tables, and combined totals. setupScreen runs
 * after it on a background thread. It waits for each equipment table to get a width, then sizes
 * the tables and the content on the UI thread and moves the content into the DroidUIScrollView.
 * The sign-off button opens SignatureCaptureQuote with the same extras. A result code of 1 from it
 * closes this screen too.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorrilia.views.DroidUIScrollView;

import java.math.BigDecimal;

public class SummaryQuote extends BaseActivity {



	/**
	 * Quote scope record numbers. buildScreen reorders them in place, and each index becomes the
	 * numeric suffix of the view tags that setupScreen later looks up.
	 */
	private String[] quoteScopeArray;
	/**
	 * workOrderId is shown on screen and passed to Calculations. originalWorkOrderId is used for
	 * the wo_list and wo_equipment_list lookups, and it falls back to workOrderId.
	 */
	private String workOrderId, originalWorkOrderId;

	/**
	 * Read with Bundle.getBoolean, so a missing extra gives false and no member text is built.
	 */
	private boolean showMemberText;

	/**
	 * Kept so the anonymous click listener can use this activity as the Intent context.
	 */
	private Activity summaryQuoteActivity;
	/**
	 * Kept so the same extras can be forwarded unchanged to the signature capture screen.
	 */
	private Bundle bundle;

	private float mx, my;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		summaryQuoteActivity = SummaryQuote.this;

		super.onCreate(savedInstanceState);

		bundle = this.getIntent().getExtras(); 
		workOrderId = bundle.getString("wo_id");
		// A missing "original_wo_id" means the shown work order is also the one whose header and
		// equipment rows are read.
		if (bundle.containsKey("original_wo_id")) {
			originalWorkOrderId = bundle.getString("original_wo_id");
		} else {
			originalWorkOrderId = workOrderId;
		}

		// A null here means a single quote was passed under "quote" rather than an array of
		// scopes.
		quoteScopeArray = bundle.getStringArray("quoteArray");

		// -1 stands for "no process given", which falls through to the plain "Quote Summary"
		// title.
		int process = -1;

		if (bundle.containsKey("process")) {
			process = bundle.getInt("process");
		}

		showMemberText = bundle.getBoolean("showMemberText");

		// The layout must be set before the findViewById calls in the branch below.
		setContentView(R.layout.summary);


		// In the single-quote path the quote is wrapped in a one-element array so the rest of the
		// code handles both paths alike. The summary header is hidden, and no sign-off listener is
		// attached.
		if (quoteScopeArray == null) {
			String[] array = new String[1];
			array[0] = bundle.getString("quote");
			quoteScopeArray = array;
			findViewById(R.id.summaryHeader).setVisibility(View.GONE);
		} else {
			((Button)findViewById(R.id.btnSignOff)).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(summaryQuoteActivity, SignatureCaptureQuote.class);
							intent.putExtras(bundle);
							// Request code 0 is the case that onActivityResult handles.
							startActivityForResult(intent, 0);
						}
					});
		}

		if (process == Quotes.DECLINED) {
			setTitle("Declined Quote Summary");
		} else {
			setTitle("Quote Summary");
		}

		// buildScreen must run first, because setupScreen finds the equipment tables and scope
		// text by the tags that buildScreen assigns.
		buildScreen();	

		setupScreen();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// The static technician id and configs are stored so onRestoreInstanceState can put them
		// back if those statics were lost.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		// The configs round-trip as a string, via toString here and restoreConfigsFromString on
		// the way back.
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	//Using the top menu of home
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
			// homeResult tells the calling activity that the user asked to return home.
			setResult(TechAnywhereDroid.homeResult);
			SummaryQuote.this.finish();
			return true;  
		default:    
			return super.onOptionsItemSelected(item);  
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the sizing step is repeated after a configuration change. The widths depend on
		// orientation, while the views built by buildScreen are kept.
		this.setupScreen();
	}



	/**
	 * Builds every section into the content layout, one database query after another, and tags
	 * each repeated view with its scope index so it can be found again later.
	 */
	private void buildScreen() {
        Cursor rs;

        String[] quoteA = new String[quoteScopeArray.length];
        // The builder receives quoteA, which is then passed as the bind arguments of the ordering
        // query.
        String sql = Quotes.buildQuoteScopeSQLForEquipmentOrdering(
                quoteScopeArray, quoteA);
        rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, quoteA);
        if (rs.moveToFirst()) {
            while (!rs.isAfterLast()) {
                // Each row's value is written back at the cursor position, so the array takes on
                // the query's row order. Entries past the last returned row keep their old values.
                // The equipment loop below relies on this order, because it starts a new equipment
                // block only when the equipment id changes from one entry to the next.
                quoteScopeArray[rs.getPosition()] = rs.getString(0);
                rs.moveToNext();
            }
        }
        rs.close();


		LinearLayout.LayoutParams rowfillParams;

		LinearLayout content = (LinearLayout)findViewById(R.id.content);
	
	  	// Get Display Information
    	DisplayMetrics metrics  = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int width = metrics.widthPixels;
        
        int orientation = this.getResources().getConfiguration().orientation;
        
        // On a phone in portrait the content is made twice the screen width. For example, a width
        // of 720 px gives 1440 px, so the tables get more room than the screen shows at once.
        if (TechAnywhereDroid.isPhone(this) && orientation == Configuration.ORIENTATION_PORTRAIT) {
        	width = width * 2;
        }
		
		// FrameLayout params are used because the content sits inside a ScrollView, and later
		// inside the DroidUIScrollView.
		content.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
		

        // General Information
        View view = View.inflate(this, R.layout.summary_general, content);

        TextView summaryHeadingView = (TextView) view
                .findViewById(R.id.summaryWOHeading);
        TextView summaryWoView = (TextView) view.findViewById(R.id.summaryWO);
        TextView contactView = (TextView) view.findViewById(R.id.contact);
        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        TextView siteView = (TextView) view.findViewById(R.id.site);
        TextView addressView = (TextView) view.findViewById(R.id.address);
        TextView workRequestedView = (TextView) view
                .findViewById(R.id.workRequested);

        summaryHeadingView.setText("Quote for Work Order:");
        summaryWoView.setText(workOrderId);

        String[] s = new String[1];
        s[0] = originalWorkOrderId;
        sql = "SELECT Contact, Phone, [Site Name], Street, City, State, [Work Requested] "
                + "FROM wo_list WHERE [Work Order Id] = ?";
        rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, s);
        if (rs.moveToFirst()) {
            contactView.setText(rs.getString(0));
            phoneView.setText(rs.getString(1));
            siteView.setText(rs.getString(2));
            // The address is shown as "Street, City State".
            addressView.setText(rs.getString(3) + ", " + rs.getString(4) + " "
                    + rs.getString(5));
            // Carriage returns and line feeds both become <br>, so the text keeps its line breaks
            // when rendered as HTML. A "\r\n" pair yields two breaks. LinkMovementMethod makes any
            // links in it clickable.
            workRequestedView.setText(Html.fromHtml(rs.getString(6).replace(
                    "\r", "<br>").replace("\n", "<br>")));
            workRequestedView.setMovementMethod(LinkMovementMethod
                    .getInstance());
        }

		rowfillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		//Content layout
		View lt, lt2;
		
		/**
		 * Equipment Data
		 */
		String fullEquipmentId = "|";
		// Index of the first scope in the current equipment run. It is used as the tag suffix of
		// that run's equipment block.
		int quoteScopePosition;
		quoteScopePosition = 0;
		String sql2;
		// One pass per scope, in the order set above. Each pass may add an equipment block, then
		// always adds the option info, the labor table and the material table.
		for(int i = 0; i<quoteScopeArray.length; i++) {
			sql2 = "SELECT EquipmentId, lower(Transmitted), QuoteId FROM wo_quote_list WHERE QuoteScopeRN = ?";
			s = new String[1];
			s[0] = quoteScopeArray[i];
			rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql2, s);
			String partialEquipmentId, quoteId;
			if(rs.moveToFirst()) {
				partialEquipmentId = rs.getString(0);
				quoteId = rs.getString(2);
			}
			else {
				// A scope with no wo_quote_list row is treated as having an empty equipment id and
				// no option id.
				partialEquipmentId = "";
				quoteId = "";
			}
			rs.close();
			
			// fullEquipmentId starts as "|", so the first scope opens a block unless its id is
			// literally "|". For example, ids A, A, B give blocks at i=0 and i=2, tagged
			// summaryEquipmentTable0 and summaryEquipmentTable2. Index 1 gets no table tag.
			if(!fullEquipmentId.equals(partialEquipmentId)) {
				quoteScopePosition = i;
				fullEquipmentId = partialEquipmentId;
				String[] st = new String[2];
				st[0] = originalWorkOrderId;
				st[1] = fullEquipmentId;
				sql = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
				rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, st);
				// When no equipment row matches, the raw equipment id is shown and the other
				// fields are left blank.
				boolean foundEquipment = rs.moveToFirst();
				
				//Inflate the equipment layout 
				lt = View.inflate(this, R.layout.summary_equip, content);

				//Fetch the linear layout out of the inflated layout
				lt2 = lt.findViewWithTag("equipmentLayout");
				// View.inflate with a root returns that root, which is content, so findViewWithTag
				// searches every earlier block too. Renaming each block's base tag makes the next
				// search return the newly inflated one.
				lt2.setTag("equipmentLayout" + quoteScopePosition);
				
				TableLayout equipmentTable = (TableLayout) lt2.findViewById(R.id.summaryEquipmentTable);
				equipmentTable.setTag("summaryEquipmentTable" + quoteScopePosition); 

				TextView equipmentId = (TextView)lt2.findViewById(R.id.equipId);
				TextView equipmentName = (TextView)lt2.findViewById(R.id.equipName);
				TextView model = (TextView)lt2.findViewById(R.id.model);
				TextView manufacturer = (TextView)lt2.findViewById(R.id.manufacturer);
				TextView serialNumber = (TextView)lt2.findViewById(R.id.serialNumber);
				TextView workRequested = (TextView)lt2.findViewById(R.id.workPerformed);
				// The work requested and recommendation fields of the shared equipment layout are
				// hidden because they are not used in a quote summary.
				lt2.findViewById(R.id.workRequestedLabel).setVisibility(View.GONE);
				lt2.findViewById(R.id.workRequested).setVisibility(View.GONE);
				
				equipmentId.setText(foundEquipment ? rs.getString(0) : fullEquipmentId);
				equipmentName.setText(foundEquipment ? rs.getString(1) : "");
				manufacturer.setText(foundEquipment ? rs.getString(2) : "");
				model.setText(foundEquipment ? rs.getString(3) : "");
				serialNumber.setText(foundEquipment ? rs.getString(4) : "");

				workRequested.setText("");
				workRequested.setVisibility(View.GONE);
				
				// The divider appears above every equipment block except one that starts at the
				// first scope.
				if (i != 0) {
					lt2.findViewById(R.id.firstDivider).setVisibility(View.VISIBLE);
				}
				
				((TextView)lt2.findViewById(R.id.workPerformedTV)).setVisibility(View.GONE);
				lt2.findViewById(R.id.equipLine).setVisibility(View.GONE);
				

				lt2.findViewById(R.id.equipRecommendationsLabel).setVisibility(View.GONE);
				lt2.findViewById(R.id.equipRecommendations).setVisibility(View.GONE);


			}

			/**
			 * Quote Scope Data
			 */
			LinearLayout llQuoteOptionInfo = new LinearLayout(this);
			//Inflate the quote information layout 
			lt = View.inflate(this, R.layout.summary_quote_option_info, llQuoteOptionInfo);
			
			TextView quoteOption = (TextView)lt.findViewById(R.id.quote_option);
			TextView quoteSummaryScope = (TextView)lt.findViewById(R.id.quote_summary_scope);
			quoteSummaryScope.setTag("quoteSummaryScope" + i);
			// quoteId comes from the equipment query. It is empty when no row was found, which
			// shows just "Option ".
			quoteOption.setText("Option " + quoteId);
			
			
			String[] s2 = new String[1];
			s2[0] = quoteScopeArray[i];
			sql = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
			rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, s2);
			if(rs.moveToFirst()){
			  		// A scope of only whitespace hides the scope text instead of showing an empty
			  		// line.
			  		if(rs.getString(0).trim().equals("")){
			  			quoteSummaryScope.setVisibility(View.GONE);
			  		} else {
						quoteSummaryScope.setText(rs.getString(0));
					}
				}
			else{
				quoteSummaryScope.setVisibility(View.GONE);
			}
			rs.close();
			// Time to add it all to the quote view
			content.addView(llQuoteOptionInfo, rowfillParams);

			
			// Colors for Row View
			TypedArray a = obtainStyledAttributes(new int[] { R.attr.altBackgroundDrawable, R.attr.standardBackgrondDrawable });
			// The theme attributes are read again for each scope. A missing attribute yields
			// resource id 0.
			int altBackground = a.getResourceId(0, 0);
			int standardBackground = a.getResourceId(1, 0);
			a.recycle();			
			
			//Labor Data
			//Always display labor
			LinearLayout llLaborInfo = (LinearLayout) View.inflate(this, R.layout.summary_quote_labor, content);

			TableLayout laborTable = (TableLayout)llLaborInfo.findViewWithTag("summaryLaborTable");
			laborTable.setTag("summaryLaborTable" + i);
			
			s2 = new String[1];
			s2[0] = quoteScopeArray[i];
			sql = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
			rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, s2);

			View columnRow = llLaborInfo.findViewWithTag("laborTableColumnRow");
			// The header row is retagged for the same reason, so the next scope's search finds its
			// own header.
			columnRow.setTag("laborTableColumnRow" + i);
			
			TextView summaryLaborRowHours;
			TextView summaryLaborRowType;
			TextView summaryLaborRowDescription;
			TextView summaryLaborRowUnitPrice;
			TextView summaryLaborRowPrice;
			
			if(rs.moveToFirst()) {
				while(!rs.isAfterLast()) {
					// The root here is laborTable, so earlier rows are also searched. Renaming
					// their tags below lets each lookup find the row that was just inflated.
					lt2 = View.inflate(this, R.layout.summary_quote_labor_row, laborTable);

					summaryLaborRowHours = (TextView)lt2.findViewWithTag("summaryLaborRowHours");
					summaryLaborRowType = (TextView)lt2.findViewWithTag("summaryLaborRowLaborTypeId");
					summaryLaborRowDescription = (TextView)lt2.findViewWithTag("summaryLaborRowLaborDescription");
					summaryLaborRowUnitPrice = (TextView)lt2.findViewWithTag("summaryLaborRowLaborUnitPrice");
					summaryLaborRowPrice = (TextView)lt2.findViewWithTag("summaryLaborRowLaborPrice");

					TextView[] columns = new TextView[5];
					columns[0] = summaryLaborRowHours;
					columns[1] = summaryLaborRowType;
					columns[2] = summaryLaborRowDescription;
					columns[3] = summaryLaborRowUnitPrice;
					columns[4] = summaryLaborRowPrice;
					
					for (int j = 0; j < 5; j++) {
						// Shading follows the cursor position: rows 0, 2, 4 get the alternate
						// background and rows 1, 3 get the standard one.
						if ((rs.getPosition() % 2) == 0) {
							columns[j].setBackgroundResource(altBackground);
						} else {
							columns[j].setBackgroundResource(standardBackground);
						}
					}		
					
					// The new suffix removes the base tag from this row, so the next row's
					// findViewWithTag calls find only the newly inflated views.
					summaryLaborRowHours.setTag("summaryLaborRowHours" + rs.getCount());
					summaryLaborRowType.setTag("summaryLaborRowLaborTypeId" + rs.getCount());
					summaryLaborRowDescription.setTag("summaryLaborRowLaborDescription" + rs.getCount());
					summaryLaborRowUnitPrice.setTag("summaryLaborRowLaborUnitPrice" + rs.getCount());
					summaryLaborRowPrice.setTag("summaryLaborRowLaborPrice" + rs.getCount());
					
					summaryLaborRowHours.setText(rs.getString(0));
					summaryLaborRowType.setText(rs.getString(1));
					summaryLaborRowDescription.setText(rs.getString(2));
					summaryLaborRowUnitPrice.setText(rs.getString(3));
					summaryLaborRowPrice.setText(rs.getString(4));
					
					rs.moveToNext();
				}
			}
			else {
				//Hide labor table, material table is always displayed so it's safe to hide the header
				columnRow.setVisibility(View.GONE);
			}
			
			/*** 
			 * Materials
			 ***/
			boolean seenEmAll = true;
			// Materials, other-rate items and flat-rate items all go into this one table, which
			// shares a single header.
			LinearLayout llMatInfo = (LinearLayout) View.inflate(this, R.layout.summary_quote_material, content);

			TableLayout matTable = (TableLayout) llMatInfo
					.findViewWithTag("summaryMaterialTable");
			matTable.setTag("summaryMaterialTable" + i);

			View materialColumnRow = llMatInfo
					.findViewWithTag("materialTableColumnRow");
			materialColumnRow.setTag("materialTableColumnRow"
					+ i);

			TextView materialRowItem, materialRowDescription, materialRowQty, materialRowUnitPrice, materialRowPrice;
			// rowNum is incremented before it is used, so the first row is 2 and gets the
			// alternate shade like the first labor row. It is not reset between the three queries,
			// so the shading continues across all of them.
			int rowNum = 1;
			// Three passes, one per source table. Each source returns five columns in the same
			// order, which fill the same row layout. s2 still holds this scope's record number.
			for (int weedsLanOffset = 0; weedsLanOffset < 3; weedsLanOffset++) {

				if (weedsLanOffset == 0) {
					sql2 = "SELECT PartNumber, Description, Quantity, UnitPrice, Price FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
				} else if (weedsLanOffset == 1) {
					sql2 = "SELECT OtherRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
				} else {
					sql2 = "SELECT FlatRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
				}
				rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql2, s2);

				if (rs.moveToFirst()) {
					// A row from any of the three sources is enough to keep the header visible.
					seenEmAll = false;
					while (!rs.isAfterLast()) {

						lt2 = View.inflate(this, R.layout.summary_quote_material_row, matTable);
						
						materialRowItem = (TextView) lt2
								.findViewWithTag("summaryMaterialRowItem");
						materialRowDescription = (TextView) lt2
								.findViewWithTag("summaryMaterialRowDesc");
						materialRowQty = (TextView) lt2
								.findViewWithTag("summaryMaterialRowQty");
						materialRowUnitPrice = (TextView) lt2
								.findViewWithTag("summaryMaterialRowUnitPrice");
						materialRowPrice = (TextView) lt2
								.findViewWithTag("summaryMaterialRowPrice");

						TextView[] columns = new TextView[5];
						columns[0] = materialRowItem;
						columns[1] = materialRowDescription;
						columns[2] = materialRowQty;
						columns[3] = materialRowUnitPrice;
						columns[4] = materialRowPrice;

						// Row counter runs across all three tables so the shading alternates continuously
						rowNum++;
						for (int j = 0; j < 5; j++) {
							if ((rowNum % 2) == 0) {
								columns[j].setBackgroundResource(altBackground);
							} else {
								columns[j].setBackgroundResource(standardBackground);
							}
						}		
												
						
						materialRowItem.setTag("summaryMaterialRowItem" + rs.getCount());
						materialRowDescription.setTag("summaryMaterialRowDesc" + rs.getCount());
						materialRowQty.setTag("summaryMaterialRowQty" + rs.getCount());
						materialRowUnitPrice.setTag("summaryMaterialRowUnitPrice" + rs.getCount());
						materialRowPrice.setTag("summaryMaterialRowPrice" + rs.getCount());
												
						materialRowItem.setText(rs.getString(0));
						materialRowDescription.setText(rs.getString(1));
						materialRowQty.setText(rs.getString(2));
						materialRowUnitPrice.setText(rs.getString(3));
						materialRowPrice.setText(rs.getString(4));
						
						rs.moveToNext();
					}
				}
			}
			if(seenEmAll){
				//Hide the header row
				materialColumnRow.setVisibility(View.GONE);
			}
							
		}
		
				/**
				 * Totals Information calculate the totals 
				 */
		BigDecimal subtotal = new BigDecimal("0"), total = new BigDecimal("0");
		for(int i = 0; i < quoteScopeArray.length; i++){
			s = new String[1];
			s[0] = quoteScopeArray[i];
			sql = "SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?";
			rs = TechAnywhereDroid.getDatabase(this).rawQuery(sql, s);	
			
			if(rs.moveToFirst()){
				// A non-empty stored Total is added as is. An empty one falls back to element 0 of
				// Calculations.quoteSummary, rounded half-up to 2 places.
				if(!rs.getString(0).equals("")){
					total = total.add(new BigDecimal(rs.getString(0)));
				} else {
					subtotal = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(this), workOrderId, quoteScopeArray[i])[0];
					total = total.add(subtotal).setScale(2, BigDecimal.ROUND_HALF_UP);
				}
			}
			
		}
		// Total content
		View totalView = View.inflate(this, R.layout.summary_quote_total, content);
		

		TextView quoteSubtotal = (TextView)totalView.findViewById(R.id.quote_subtotal);
		TextView quoteDiscounts = (TextView)totalView.findViewById(R.id.quote_discounts);
		TextView quoteAdjustedSubtotal = (TextView)totalView.findViewById(R.id.quote_adjusted_subtotal);
		TextView quoteTaxbase = (TextView)totalView.findViewById(R.id.quote_taxbase);
		TextView quoteSalesTaxLabel = (TextView)totalView.findViewById(R.id.quote_sales_tax_tv);
		TextView quoteSalesTax = (TextView)totalView.findViewById(R.id.quote_sales_tax);
		
		TextView quoteTotal = (TextView)totalView.findViewById(R.id.quote_total);
		TextView memberText = (TextView)totalView.findViewById(R.id.memberText);
		
		BigDecimal quoteSubtotalAmt = new BigDecimal(0);
		BigDecimal quoteDiscountsAmt = new BigDecimal(0);
		BigDecimal quoteAdjustedSubtotalAmt = new BigDecimal(0);
		BigDecimal quoteTaxbaseAmt = new BigDecimal(0);
		BigDecimal salesTaxAmt = new BigDecimal(0);
		BigDecimal salesTaxPercent = new BigDecimal(0);
		BigDecimal quoteTotalAmt = new BigDecimal(0);

		BigDecimal memberBaseAmount = new BigDecimal(0);
		
		// Every shown amount is summed across the scopes from Calculations.quoteSummary. Element 6
		// goes to subtotal, 7 to discounts, 1 to tax base, 3 to sales tax, 4 to member base and 0
		// to total.
		for(int i = 0; i < quoteScopeArray.length; i++){
			BigDecimal[] scopeTotals = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(this), workOrderId, quoteScopeArray[i]);
			quoteSubtotalAmt = quoteSubtotalAmt.add(scopeTotals[6].setScale(2, BigDecimal.ROUND_HALF_UP));
			quoteDiscountsAmt = quoteDiscountsAmt.add(scopeTotals[7].setScale(2, BigDecimal.ROUND_HALF_UP));
			// Each scope adds element 0 minus element 3 to the adjusted subtotal. For example,
			// 108.00-8.00 and 54.00-4.00 sum to 150.00.
			quoteAdjustedSubtotalAmt = quoteAdjustedSubtotalAmt.add(scopeTotals[0]).subtract(scopeTotals[3]).setScale(2, BigDecimal.ROUND_HALF_UP);
			quoteTaxbaseAmt = quoteTaxbaseAmt.add(scopeTotals[1]);
			// The percentage is overwritten on each pass, so the label shows the last scope's
			// rate.
			salesTaxPercent = scopeTotals[2];
			salesTaxAmt = salesTaxAmt.add(scopeTotals[3]);
			memberBaseAmount = memberBaseAmount.add(scopeTotals[4]);
			quoteTotalAmt = quoteTotalAmt.add(scopeTotals[0]).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		quoteSubtotal.setText("$" + quoteSubtotalAmt.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		quoteDiscounts.setText("$" + quoteDiscountsAmt.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		quoteAdjustedSubtotal.setText("$" + quoteAdjustedSubtotalAmt.toString());
		quoteTaxbase.setText("$" + quoteTaxbaseAmt.toString());
		quoteSalesTaxLabel.setText("Sales Tax @ " + salesTaxPercent.toString()+ "% : ");
		quoteSalesTax.setText("$" + salesTaxAmt.toString());
		
		quoteTotal.setText("$" + quoteTotalAmt.toString());

		
		String memberQuoteText = "";
		if (showMemberText) {
			// The member text is computed once for the whole summary, keyed by the first scope and
			// the summed subtotal and member base.
			memberQuoteText = TechAnywhereDroid.getQuoteMemberText(this, workOrderId, quoteScopeArray[0], quoteSubtotalAmt, memberBaseAmount);
		}
		// An empty string leaves the member text view at its layout default visibility.
		if (!memberQuoteText.equals("")) {
			memberText.setVisibility(View.VISIBLE);
			memberText.setText(memberQuoteText);
		}

		rs.close();
	}

	/**
	 * Sizing needs the tables' real widths, which exist only after a layout pass. A background
	 * thread waits for them while a progress dialog shows, and then posts the view changes to the
	 * UI thread.
	 */
	private void setupScreen() {
		final ProgressDialog loading = ProgressDialog.show(SummaryQuote.this, "Please Wait", "Preparing screen...");
		
		Thread t = new Thread() {
			private int maxWidth = 0;
			public void run() {
				LinearLayout content = (LinearLayout)findViewById(R.id.content);

				DisplayMetrics metrics  = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        
		        int width = metrics.widthPixels;
		        
		        int orientation = getResources().getConfiguration().orientation;
				
		        for(int i=0; i<quoteScopeArray.length; i++){
					final int tableWidth;
					final TableLayout tableLayout = (TableLayout) content.findViewWithTag("summaryEquipmentTable" + i);
					final TextView scopeTextView = (TextView) content.findViewWithTag("quoteSummaryScope" + i);
					if (tableLayout != null) {
						// Wait until the table has been laid out
						while (tableLayout.getWidth() <= 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The same portrait-phone doubling as in buildScreen, so the table widths
						// match the content width.
						if (TechAnywhereDroid.isPhone(SummaryQuote.this) && orientation == Configuration.ORIENTATION_PORTRAIT) {
							tableWidth = width * 2;
						} else {
							tableWidth = width;
						}
						// maxWidth ends as the widest table width and becomes the content width
						// below.
						if (tableWidth > maxWidth) {
							maxWidth = tableWidth;
						}
					} else {
						// Scopes without their own equipment block get 0, and that 0 is still
						// passed to setMaxWidth below.
						tableWidth = 0;
					}
					
					// The captured final locals carry this scope's values into the runnable, which
					// runs later on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (tableLayout != null) {
								tableLayout.setLayoutParams(new TableLayout.LayoutParams(tableWidth, TableLayout.LayoutParams.WRAP_CONTENT));
							}
							scopeTextView.setMaxWidth(tableWidth);
						}
					});
					
				}
				
				final LinearLayout content2 = (LinearLayout)findViewById(R.id.content);
				runOnUiThread(new Runnable() {
					public void run() {
						// The content is moved into the DroidUIScrollView only once. The
						// child-count check stops a later call, such as after rotation, from
						// adding it again.
						if (((DroidUIScrollView)findViewById(R.id.uiScrollView)).getChildCount() == 0) {
							((ScrollView)findViewById(R.id.scrollView)).removeView(content2);
							((DroidUIScrollView)findViewById(R.id.uiScrollView)).addView(content2);
						}
						
						// The width becomes maxWidth while the current height is kept. With no
						// equipment tables, maxWidth stays 0.
						content2.setLayoutParams(new FrameLayout.LayoutParams(maxWidth, content2.getHeight()));
						// Runnables posted from one thread run in order, so the dialog closes only
						// after every table has been sized.
						loading.cancel();
					}
				});
			}
		};
		
		t.start();
	}

    // Called when another activity is done
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0, the sign-off screen, is handled. A result code of 1 closes this summary
		// as well, and any other result leaves it open.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 1:
				finish();
				break;
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK, which differs from the home menu's homeResult, so the caller can
		// tell the two exits apart.
		setResult(RESULT_OK);
		finish();
	}


}
