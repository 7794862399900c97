/*
 * Prices work-order lines and totals invoices and quotes from the local SQLite tables, using
 * BigDecimal throughout. Part and other-rate prices fall back to calculateMaterialMarkup, which
 * finds the work order's material table through findRateScheduleForWorkOrder and walks its cost
 * tiers. invoiceSummary and quoteSummary add labor, material, other and flat-rate lines into a
 * subtotal and a taxable amount. They apply discounts through DiscountEdit in row order, reduce
 * the taxable amount by the taxable share of the discount, and add tax from the work order's tax
 * group. The class holds no fields, so nothing is shared between calls.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class Calculations {
	
	/**
	 * Returns the stored unit price unless it is zero and the part is flagged for markup. In that
	 * case it returns the unit cost run through the material markup tiers.
	 */
	public static String calculateUnitPriceForPartNumber(
			BigDecimal unitPrice,
			BigDecimal unitCost,
			String markup,
			Context context,
			SQLiteDatabase database,
			String workOrderId,
			String currentDate	)
	{
		// compareTo ignores scale, so "0", "0.00" and "0.0000" all count as zero here. The markup
		// flag matches "y" or "Y".
		if (unitPrice.compareTo(new BigDecimal("0.00")) != 0
				|| !markup.toLowerCase(Locale.getDefault()).equals("y"))
		{
			return unitPrice.toString();
		}
		else {
			return calculateMaterialMarkup(unitCost, context, database, workOrderId, currentDate).toString();
		}
	}
	
	/**
	 * Follows work order to job, job to rate schedule, then picks the schedule row whose
	 * StartDate..EndDate covers currentDate. Returns {labor, material, other} table ids from the
	 * first matching row. Returns null if any of the three lookups finds nothing.
	 */
	private static String[] findRateScheduleForWorkOrder(
			String workOrderId, 
			String currentDate, 
			SQLiteDatabase database) {
		String[] ids = new String[3];
		
		String sql = "SELECT JobRN FROM wo_list WHERE [Work Order Id] = ?";
		String[] args = {workOrderId};
		String jobId = "";
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			jobId = cursor.getString(0);
		}
		cursor.close();
		
		// A missing work order row leaves jobId as "", so the chain stops here rather than
		// querying with an empty key.
		if (jobId.trim().equals("")) {
			return null;
		}
		
		sql = "SELECT RateScheduleRN FROM static_job_list WHERE JobRn = ?";
		args = new String[]{jobId};
		String rateScheduleId = "";
		cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			rateScheduleId = cursor.getString(0);
		}
		cursor.close();
		
		if (rateScheduleId.trim().equals("")) {
			return null;
		}
		
		// currentDate is bound twice, once for each bound of the date range.
		sql = "SELECT LaborTableRN, MaterialTableRN, OtherTableRN " +
			  "FROM static_rate_schedule_list " +
			  "WHERE RateScheduleRN = ? " +
			  "AND StartDate <= ? AND EndDate >= ?";
		args = new String[]{rateScheduleId, currentDate, currentDate};
		cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			ids[0] = cursor.getString(0);
			ids[1] = cursor.getString(1);
			ids[2] = cursor.getString(2);
		}
		else {
			ids = null;
		}
		cursor.close();
		
		return ids;
		
	}
	
	private static BigDecimal calculateMaterialMarkup(
			BigDecimal unitCost,
			Context context,
			SQLiteDatabase database, 
			String workOrderId, 
			String currentDate)
	{
		// Only element 1, the material table id, is used below.
		String[] rateSchedules = findRateScheduleForWorkOrder(workOrderId, currentDate, database);
		
		if (rateSchedules == null) {
			// Without a rate schedule the cost is returned as the price, unrounded and without
			// markup.
			return unitCost;
		}
		
		// Find markup type for table
		String sql = "SELECT * FROM static_rate_material_list " +
				 "WHERE MaterialTableRN = ?";
		String[] args = { rateSchedules[1] };
		// Used when the material table has no row, which selects the flat "old" pricing below.
		String markupType = "Old Markup";
		Cursor cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			// SELECT * is read by position, so column 1 must stay the markup type column.
			markupType = cursor.getString(1);
		}
		cursor.close();
		
		// Calculate Price
		BigDecimal hundred = new BigDecimal(100);
		BigDecimal one = new BigDecimal(1);
		BigDecimal rate = new BigDecimal(0);
		// priceSoFar holds the priced total of tiers the cost has fully passed. lastUpperLev is
		// the upper bound of the last such tier, so the remainder is measured from it.
		BigDecimal priceSoFar = new BigDecimal(0);
		BigDecimal lastUpperLev = new BigDecimal(0);
		
		// Column 0 is a tier's upper cost bound and column 1 its rate. There is no ORDER BY, so
		// the tier walk only prices correctly if rows come back in ascending upper-bound order.
		sql = "SELECT * FROM static_material_markup_list " +
				 "WHERE MaterialTableRN = ?";
		args = new String[]{ rateSchedules[1] };
		
		cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				BigDecimal upper = new BigDecimal(cursor.getString(0));
				BigDecimal tempRate = new BigDecimal(cursor.getString(1));
							
				// BigDecimal.compareTo returns -1, 0 or 1, so this tier is final when the cost is
				// at or below its upper bound.
				if (unitCost.compareTo(upper) != 1) {
					rate = tempRate;
					break;
				}
				else {
					// For "old" types, passed tiers add nothing and lastUpperLev stays 0. The rate
					// of the matching tier is then applied to the whole cost.
					if (!markupType.toLowerCase(Locale.getDefault()).trim().startsWith("old")) {
						BigDecimal diff = upper.subtract(lastUpperLev);
						
						if (markupType.toLowerCase(Locale.getDefault()).trim().equals("markup")) {
							// Markup prices a slice at diff * (1 + rate/100). For example, tier
							// 0..10 at 50 gives 10 + 5 = 15.
							BigDecimal percent = tempRate.divide(hundred);
							percent = diff.multiply(percent);
							percent = percent.add(diff);
							priceSoFar = priceSoFar.add(percent);
						} else if (markupType.toLowerCase(Locale.getDefault()).trim().equals("margin")) {
							// Margin prices a slice at diff / (1 - rate/100), kept to 4 places.
							// For example, diff 10 at 20 gives 10 / 0.8 = 12.5000.
							BigDecimal a = tempRate.divide(hundred);
							a = one.subtract(a);
							a = diff.divide(a, 4, BigDecimal.ROUND_HALF_UP);
							priceSoFar = priceSoFar.add(a);
						} else if (markupType.toLowerCase(Locale.getDefault()).trim().equals("multiplier")) {
							// Multiplier prices a slice at rate * diff.
							BigDecimal result = tempRate.multiply(diff);
							priceSoFar = priceSoFar.add(result);
						}
						
						lastUpperLev = upper;
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
			
			// Prices the part of the cost above the last passed tier with the matching tier's
			// rate. For tiers (10, 50) and (100, 20), markup and cost 30: priceSoFar 15, diff 20,
			// 20 + 4 = 24, total 39.00. "Old Markup" gives 30 + 6 = 36.00. If the cost exceeds
			// every tier, rate stays 0.
			BigDecimal diff = unitCost.subtract(lastUpperLev);
			BigDecimal result = new BigDecimal(0);
			
			// Unlike the loop, these checks do not trim the type. A type matching none of the six
			// names leaves result at 0, which is returned as 0.00.
			if (markupType.toLowerCase(Locale.getDefault()).equals("markup")
					|| markupType.toLowerCase(Locale.getDefault()).equals("old markup"))
			{
				BigDecimal a = diff.multiply(rate.divide(hundred));
				a = diff.add(a);
				result = priceSoFar.add(a);
			} else if (markupType.toLowerCase(Locale.getDefault()).equals("margin")
					|| markupType.toLowerCase(Locale.getDefault()).equals("old margin"))
			{
				// Rate 100 would make this divisor zero and throw ArithmeticException.
				BigDecimal a = one.subtract(rate.divide(hundred));
				a = diff.divide(a, 4, BigDecimal.ROUND_HALF_UP);
				result = priceSoFar.add(a);
			} else if (markupType.toLowerCase(Locale.getDefault()).equals("multiplier")
					|| markupType.toLowerCase(Locale.getDefault()).equals("old multiplier"))
			{
				BigDecimal result2 = rate.multiply(diff);
				result = priceSoFar.add(result2);
			}
			
			return result.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		cursor.close();
		// An empty tier table prices the part at 0.00, not at its cost.
		return (new BigDecimal(0)).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * A null or zero unitCost is replaced by the other-rate row's [Unit Cost]. Markup is applied
	 * when the cost type is "material" or Markup is "y", provided the cost is nonzero. Otherwise
	 * the row's [Unit Price] is returned, or "0.00" if no row exists.
	 */
	public static String calculateUnitPriceForOtherRate(
			String otherRateId, 
			Context context, 
			String workOrderId, 
			String currentDate, String unitCost) 
	{
		BigDecimal price = new BigDecimal("0.00");
		BigDecimal oldPrice = new BigDecimal("0.00");
		// oldPrice is only a zero constant for the comparison below.
		BigDecimal cost = unitCost == null ? new BigDecimal("0.00") : new BigDecimal(unitCost);
		
		String sql = "SELECT [Unit Price], [Unit Cost], [Cost Type], Markup FROM static_other_rate_list WHERE [Other Rate Id] = ?";
		String[] args = new String[]{otherRateId};
		Cursor cursor = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(sql, args);
		
		String costType = "";
		String markup = "n";
		
		if (cursor.moveToFirst()) {
			price = new BigDecimal(cursor.getString(0));
			// Reads column 1 only when the caller gave no usable cost.
			if (cost.compareTo(new BigDecimal(0)) == 0)
				cost = new BigDecimal(cursor.getString(1));
			costType = cursor.getString(2);
			markup = cursor.getString(3);
		}
		
		cursor.close();
		
		String result = price.toString();
		
		// Cost type is trimmed before comparing, but the Markup flag is not.
		if ((costType.trim().toLowerCase(Locale.getDefault()).equals("material")
					|| markup.toLowerCase(Locale.getDefault()).equals("y"))
								&& cost.compareTo(oldPrice) != 0)
		{
			result = calculateMaterialMarkup(
					cost, 
					context, 
					TechAnywhereDroid.getDatabase(context), 
					workOrderId, 
					currentDate
			).toString();
		}
		
		return result;
		
	}

	/**
	 * Same as the other overload, but the caller's unitCost is always used as the cost. It must be
	 * a parseable number, because new BigDecimal throws on null or on text that is not a number.
	 */
	public static String calculateUnitPriceForOtherRate(String otherRateId,
			String unitCost, Context context, String workOrderId,
			String currentDate) {
		
		BigDecimal price = new BigDecimal("0.00");
		BigDecimal oldPrice = new BigDecimal("0.00");
		BigDecimal cost = new BigDecimal(unitCost);
		
		String sql = "SELECT [Unit Price], [Unit Cost], [Cost Type], Markup FROM static_other_rate_list WHERE [Other Rate Id] = ?";
		String[] args = new String[]{otherRateId};
		Cursor cursor = TechAnywhereDroid
				.getDatabase(context)
				.rawQuery(sql, args);
		
		String costType = "";
		String markup = "n";
		
		if (cursor.moveToFirst()) {
			price = new BigDecimal(cursor.getString(0));
			costType = cursor.getString(2);
			markup = cursor.getString(3);
		}
		
		cursor.close();
		
		String result = price.toString();
		
		if ((costType.trim().toLowerCase(Locale.getDefault()).equals("material")
					|| markup.toLowerCase(Locale.getDefault()).equals("y"))
								&& cost.compareTo(oldPrice) != 0)
		{
			result = calculateMaterialMarkup(
					cost, 
					context, 
					TechAnywhereDroid.getDatabase(context), 
					workOrderId, 
					currentDate
			).toString();
		}
		
		return result;
		
	}

	/**
	 * Returns {total, taxable amount after discounts, tax rate, tax} for the work order. Only
	 * equipment marked Specified is counted. Amounts are rounded to 2 places. The tax rate is
	 * rounded up to 4 places with trailing zeros stripped.
	 */
	public static BigDecimal[] invoiceSummary(String workOrderId, Context context) {
		BigDecimal subtotal = new BigDecimal("0.00");
		BigDecimal totalTaxable = new BigDecimal("0.00");
		BigDecimal discountTaxable = new BigDecimal("0.00");
		BigDecimal taxRate = new BigDecimal("0.00");
		
		ArrayList<String> equipIds = new ArrayList<String>();
		
		String sql = "SELECT [Equipment Id] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y'";
		String[] args = new String[]{workOrderId};
		Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql, args);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast()) {
				// The list starts empty and gains one entry per row, so the cursor position always
				// equals the list size and this appends.
				equipIds.add(cursor.getPosition(), cursor.getString(0));
				cursor.moveToNext();
			}
		
		cursor.close();
		
		sql = "SELECT TaxRate FROM static_tax_group_list "
				+ "INNER JOIN wo_list ON "
				+ "wo_list.TaxGroupRN = "
				+ "static_tax_group_list.TaxGroupRN "
				+ "WHERE [Work Order Id] = ?";
		
		// Reuses args, which still holds only workOrderId. With no tax group row the rate stays
		// 0.00.
		cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql,  args);
		
		if (cursor.moveToFirst())
			taxRate = new BigDecimal(cursor.getString(0));
		
		cursor.close();
		
		boolean fullReceiptFlag = true;
		
		try {
			// When the key is missing the full receipt is used. A false value limits lines to
			// SignedOff = 'n' and discounts to Transmitted = 'n'.
			fullReceiptFlag = TechAnywhereDroid.configs.getBoolean("configFullReceipt");
		} catch (JSONException e) {
			Log.d("TA: Errros", "No configFullReceipt found.");
			fullReceiptFlag = true;
		}
		
		// The same four tables are summed for each equipment id. Rows with an empty Price are
		// excluded from the first three tables.
		for (int i = 0; i < equipIds.size(); ++i) {
			BigDecimal price;
			String taxable;
			
			// Calculate the wo_labor_list table
			if (fullReceiptFlag) {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_labor_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND Price != ''";
			} else {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_labor_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND SignedOff = 'n' "
						+ "AND Price != ''";
			}
			args = new String[]{workOrderId, equipIds.get(i)};
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql, args);
			
			if (cursor.moveToFirst())
				while (!cursor.isAfterLast()) {
					price = new BigDecimal(cursor.getString(0));
					taxable = cursor.getString(1);
					
					subtotal = subtotal.add(price);
					if (taxable.toLowerCase(Locale.getDefault()).equals("y"))
						totalTaxable = totalTaxable.add(price);
					
					cursor.moveToNext();
				}
			
			cursor.close();
			
			// Calculate the wo_material_list table
			if (fullReceiptFlag) {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_material_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND Price != ''";
			} else {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_material_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND SignedOff = 'n' "
						+ "AND Price != ''";
			}
			args = new String[]{workOrderId, equipIds.get(i)};
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql, args);
			
			if (cursor.moveToFirst())
				while (!cursor.isAfterLast()) {
					price = new BigDecimal(cursor.getString(0));
					taxable = cursor.getString(1);
					
					subtotal = subtotal.add(price);
					if (taxable.toLowerCase(Locale.getDefault()).equals("y"))
						totalTaxable = totalTaxable.add(price);
					
					cursor.moveToNext();
				}
			
			cursor.close();
			
			// Calculate the wo_other_list table
			if (fullReceiptFlag) {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_other_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND Price != ''";
			} else {
				sql = "SELECT Price, Taxable "
						+ "FROM wo_other_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND SignedOff = 'n' "
						+ "AND Price != ''";
			}
			args = new String[]{workOrderId, equipIds.get(i)};
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql, args);
			
			if (cursor.moveToFirst())
				while (!cursor.isAfterLast()) {
					price = new BigDecimal(cursor.getString(0));
					taxable = cursor.getString(1);
					
					subtotal = subtotal.add(price);
					if (taxable.toLowerCase(Locale.getDefault()).equals("y"))
						totalTaxable = totalTaxable.add(price);
					
					cursor.moveToNext();
				}
			cursor.close();
			
			// Calculate the wo_flat_rate_list table
			if (fullReceiptFlag) {
				sql = "SELECT [Tax Base], Taxable, Quantity, Price "
						+ "FROM wo_flat_rate_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ?";
			} else {
				sql = "SELECT [Tax Base], Taxable, Quantity, Price "
						+ "FROM wo_flat_rate_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND [Equipment Id] = ? "
						+ "AND SignedOff = 'n'";
			}
			args = new String[]{workOrderId, equipIds.get(i)};
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql, args);
			
			if (cursor.moveToFirst())
				while (!cursor.isAfterLast()) {
					// Empty flat-rate fields count as zero, so a blank row adds nothing.
					BigDecimal taxBase = cursor.getString(0).equals("") ? 
								new BigDecimal(0) : new BigDecimal(cursor.getString(0));
					price = cursor.getString(3).equals("") ? 
								new BigDecimal(0) : new BigDecimal(cursor.getString(3));
					BigDecimal quantity = cursor.getString(2).equals("") ? 
								new BigDecimal(0) : new BigDecimal(cursor.getString(2));
					taxable = cursor.getString(1);
					
					subtotal = subtotal.add(price);
					if (taxable.toLowerCase(Locale.getDefault()).equals("y")) {
						// A taxable flat rate adds Tax Base * Quantity to the taxable amount, not
						// its Price.
						taxBase = taxBase.multiply(quantity);
						totalTaxable = totalTaxable.add(taxBase);
					}
					
					cursor.moveToNext();
				}
			cursor.close();
			
		}
		
		// The taxable share of the subtotal, to 4 places. For example, taxable 50 of subtotal 200
		// gives 0.2500. A zero subtotal gives 0 to avoid dividing by zero.
		BigDecimal discountPercent = 
			subtotal.compareTo(new BigDecimal(0)) == 0 ? new BigDecimal(0)
					: totalTaxable.divide(subtotal, 4, BigDecimal.ROUND_HALF_UP);
		// Keeps the subtotal before discounts for the discount-share step below.
		BigDecimal discountCombined = new BigDecimal(subtotal.toString());
			
		if (fullReceiptFlag) {
			sql = "SELECT * FROM wo_discount_list "
					+ "WHERE [Work Order Id] = ? "
					+ "ORDER BY RN";
		} else {
			sql = "SELECT * FROM wo_discount_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND Transmitted = 'n' "
					+ "ORDER BY RN";
		}
		args = new String[]{workOrderId};
		
		cursor = TechAnywhereDroid.getDatabase(context).rawQuery(sql,args);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast()) {
				// Each discount, in RN order, receives the running subtotal rounded to 2 places
				// and the row's column 7. Its result becomes the new subtotal, so discounts
				// compound in row order.
				subtotal = DiscountEdit.setTotalBeforeForRN(
						TechAnywhereDroid.getDatabase(context), 
						subtotal.setScale(2,  BigDecimal.ROUND_HALF_UP).toString(), 
						cursor.getString(7),
						discountPercent);
				
				cursor.moveToNext();
			}
					
		cursor.close();
		
		if (subtotal.compareTo(new BigDecimal(0)) == 0) {
			discountCombined = new BigDecimal(0);
		} else {
			// The taxable amount loses the taxable share of the discount. For example, 200 reduced
			// to 180 at 0.25 gives 50 - 5 = 45.
			discountCombined = (discountCombined.subtract(subtotal)).multiply(discountPercent);
			discountCombined = totalTaxable.subtract(discountCombined);
		}
		discountTaxable = discountCombined;
		
		// Continuing the example, rate 8 gives 45 * 0.08 = 3.60 tax and a total of 180 + 3.60 =
		// 183.60.
		BigDecimal taxes = taxRate.divide(new BigDecimal(100));
		taxes = discountTaxable.multiply(taxes);
		BigDecimal total = subtotal.add(taxes);
		
		return new BigDecimal[]{
				total.setScale(2, BigDecimal.ROUND_HALF_UP),
				discountTaxable.setScale(2, BigDecimal.ROUND_HALF_UP),
				taxRate.setScale(4, BigDecimal.ROUND_CEILING).stripTrailingZeros(),
				taxes.setScale(2, BigDecimal.ROUND_HALF_UP)
				};
	}

	/**
	 * Totals one quote scope of the work order using the given database. Returns nine values:
	 * total, taxable after discounts, tax rate, tax, first discount amount, header-taxable flag (1
	 * or -1), subtotal before discounts, taxable discount sum, and the sum of discount column 1
	 * for rows after the first.
	 */
	public static BigDecimal[] quoteSummary(
			SQLiteDatabase database, 
			String workOrderId, 
			String quoteId) 
	{
		BigDecimal subtotal = new BigDecimal("0.00");
		BigDecimal totalTaxable = new BigDecimal("0.00");
		BigDecimal discountTaxable = new BigDecimal("0.00");
		BigDecimal taxRate = new BigDecimal("0.00");
		
		String sql = "SELECT TaxRate FROM static_tax_group_list "
				+ "INNER JOIN wo_list ON "
				+ "wo_list.TaxGroupRN = "
				+ "static_tax_group_list.TaxGroupRN "
				+ "WHERE [Work Order Id] = ?";
		
		Cursor cursor = database.rawQuery(sql, new String[]{workOrderId});
		
		if (cursor.moveToFirst())
			taxRate = new BigDecimal(cursor.getString(0));
		cursor.close();
		
		String[] args = new String[]{workOrderId, quoteId};
		
		// Runs the same summing over the quote labor, material and other tables in turn, each with
		// the same {workOrderId, quoteId} arguments.
		for (int i = 0 ; i < 3; ++i) {
			if (i == 0) {
				sql = "SELECT Price, Taxable FROM wo_quote_labor_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND QuoteScopeRN = ?";
				cursor = database.rawQuery(sql, args);
			} else if (i == 1) {
				sql = "SELECT Price, Taxable FROM wo_quote_material_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND QuoteScopeRN = ?";
				cursor = database.rawQuery(sql, args);
			} else {
				sql = "SELECT Price, Taxable FROM wo_quote_other_list "
						+ "WHERE [Work Order Id] = ? "
						+ "AND QuoteScopeRN = ?";
				cursor = database.rawQuery(sql, args);
			}
			
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Blank prices are skipped so BigDecimal parsing only sees non-blank text.
					if (!cursor.getString(0).trim().equals("")) {
						BigDecimal price = new BigDecimal(cursor.getString(0));
						String taxable = cursor.getString(1);
	
						subtotal = subtotal.add(price);
						if (taxable.toLowerCase(Locale.getDefault()).equals("y")) {
							totalTaxable = totalTaxable.add(price);
						}
					}
	
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		sql = "SELECT TaxBase, Taxable, Quantity, Price FROM wo_quote_flat_rate_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
		cursor = database.rawQuery(sql, args);
		
		// On a new cursor, moveToNext lands on the first row, just as moveToFirst would.
		if (cursor.moveToNext())
			while (!cursor.isAfterLast()) {
				BigDecimal taxBase = new BigDecimal(cursor.getString(0));
				BigDecimal price = new BigDecimal(cursor.getString(3));
				BigDecimal quantity = new BigDecimal(cursor.getString(2));
				String taxable = cursor.getString(1);
	
				subtotal = subtotal.add(price);
				if (taxable.toLowerCase(Locale.getDefault()).equals("y")) {
					taxBase = taxBase.multiply(quantity);
					totalTaxable = totalTaxable.add(taxBase);
				}
	
				cursor.moveToNext();
			}
		cursor.close();
		
		// Holds rate/100 until it is multiplied by the taxable amount at the end.
		BigDecimal taxes = taxRate.divide(new BigDecimal(100));
		BigDecimal discountAmt = new BigDecimal(0);
		BigDecimal discountPercent = null;
		
		if (subtotal.compareTo(new BigDecimal(0)) == 0) {
			discountPercent = new BigDecimal(0);
		} else {
			discountPercent = totalTaxable.divide(subtotal, 4, BigDecimal.ROUND_HALF_UP);
		}
		
		sql = "SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?";
		args = new String[]{quoteId};
		cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			if (!cursor.getString(0).trim().equals("")) {
				// A stored quote Total overrides the summed subtotal. The taxable amount is then
				// rebuilt from the taxable share computed before the override.
				subtotal = new BigDecimal(cursor.getString(0));
				totalTaxable = subtotal.multiply(discountPercent);
			}
		}
		cursor.close();

		// The subtotal before discounts, returned as element 6 and used for the discount-share
		// step.
		BigDecimal total2 = new BigDecimal(subtotal.toString());

		BigDecimal subtotal2 = new BigDecimal(0);
		BigDecimal totalTaxable2 = new BigDecimal(0);
		
		boolean discountHeaderP = false;
		
		sql = "SELECT * FROM wo_quote_discount_list WHERE QuoteScopeRN = ? ORDER BY CAST(LN AS INTEGER)";
		// Relies on args having been reset to {quoteId} for the Total query above.
		cursor = database.rawQuery(sql, args);
		if (cursor.moveToFirst())
			while (!cursor.isAfterLast()) {
				// The first discount row is priced once with false to capture its amount and
				// header flag. Later rows instead add column 1 to subtotal2.
				if (cursor.getPosition() == 0) {
					BigDecimal[] result = 
						DiscountEdit.setDiscountForQuote(
								database, 
								cursor.getString(5), 
								subtotal, 
								discountPercent, 
								false);
					
					discountAmt = result[0];
					discountHeaderP = cursor.getString(7).trim().equals("y");
				} else {
					subtotal2 = subtotal2.add(new BigDecimal(cursor.getString(1)));
				}
				
				// Every row, the first included, is applied to the running subtotal with true.
				// Result[1] is added to totalTaxable2 when column 7 is "y".
				BigDecimal[] result = 
						DiscountEdit.setDiscountForQuote(
								database, 
								cursor.getString(5), 
								subtotal, 
								discountPercent, 
								true);
				
				if (cursor.getString(7).trim().equals("y"))
					totalTaxable2 = totalTaxable2.add(result[1]);
				
				subtotal = result[0];
				
				cursor.moveToNext();
			}
		
		cursor.close();
		
		if (subtotal.compareTo(new BigDecimal(0)) == 0) {
			discountTaxable = new BigDecimal(0);
		} else {
			// As in invoiceSummary, the taxable amount loses discountPercent times the total
			// discount.
			discountTaxable = total2.subtract(subtotal);
			discountTaxable = discountTaxable.multiply(discountPercent);
			discountTaxable = totalTaxable.subtract(discountTaxable);
		}
		
		taxes = discountTaxable.multiply(taxes);
		BigDecimal total = subtotal.add(taxes);
		
		// total2 is returned at its own scale, while the other amounts are rounded.
		return new BigDecimal[]{
					total.setScale(2, BigDecimal.ROUND_HALF_UP),
					discountTaxable.setScale(2, BigDecimal.ROUND_HALF_UP),
					taxRate.setScale(4, BigDecimal.ROUND_CEILING).stripTrailingZeros(),
					taxes.setScale(2, BigDecimal.ROUND_HALF_UP),
					discountAmt.setScale(2, BigDecimal.ROUND_HALF_UP),
					discountHeaderP ? new BigDecimal(1) : new BigDecimal(-1),
					total2,
					totalTaxable2.setScale(2, BigDecimal.ROUND_HALF_UP),
					subtotal2.setScale(2, BigDecimal.ROUND_HALF_UP)
				};
	}

}
