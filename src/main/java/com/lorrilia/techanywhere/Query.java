package com.lorrilia.techanywhere;

/**
 * SQL statement constants for work order, equipment, labor, material, quote and call script tables.
 */
public class Query {
	
	//region Building Questions Before Opening WO
	public static final String checkOpeningCallScript = "SELECT * FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO' AND Question = ?";
	//endregion
	
	//region New WO Calls
	public static final String deleteNewWOCallScripts = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'";
	public static final String deleteNewWOCallScriptsEquipment = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'";
	public static final String deleteNewWOCallScriptsWorkCode = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - WORK CODE'";
	/**
	 * Keeps each question once, under the equipment script. Run this before
	 * deleteNewWOCallScriptsEquipment, since the subquery reads those equipment rows.
	 */
	public static final String deleteNewWOCallScriptsDuplicates = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - WORK CODE' AND Question IN (SELECT Question FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT')";
	/**
	 * Clears every row; wo_new_call has no work order filter.
	 */
	public static final String deleteNewWOInfo = "DELETE FROM wo_new_call";
	public static final String deleteNewWOEquip = "DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'";
	//endregion

	//region Site Info
	public static final String deleteSiteInfoForNewWO = "DELETE FROM site_info_temp";
	//endregion

	//region Equipment Info
	public static final String checkEquipmentLaborCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String checkEquipmentMaterialCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String checkEquipmentOtherCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String checkEquipmentFlatRateCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	/**
	 * The quote table names the column EquipmentId, without the space and brackets used elsewhere.
	 */
	public static final String checkEquipmentQuoteCount = "SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	public static final String checkEquipmentOriginallySpecified = "SELECT SpecifiedOnWO FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ";
	/**
	 * SQLite column names are case-insensitive, so QuoteSCopeRN is the QuoteScopeRN column.
	 */
	public static final String deleteMiscForQuoteOption = "DELETE FROM wo_quote_other_list WHERE QuoteSCopeRN = ?";
	public static final String deleteMiscForFlatRateQuote = "DELETE FROM wo_quote_other_list WHERE FlatRateRN = ?";
	public static final String deleteMaterialForFlatRateQuote = "DELETE FROM wo_quote_material_list WHERE FlatRateRN = ?";
	public static final String deleteLaborForFlatRateQuote = "DELETE FROM wo_quote_labor_list WHERE FlatRateRN = ?";
	public static final String deleteMaterialForQuoteOption = "DELETE FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	public static final String deleteLaborForQuoteOption = "DELETE FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
	//endregion

	//region Refrigerant Tracking
	public static final String deleteRefrigerantTracking = "DELETE FROM wo_refrigerant_tracking_list WHERE RN = ?";
	//endregion

	//region Collateral Attachments
	public static final String deleteCollateralUploads = "DELETE FROM collateral_uploads WHERE File = ?";
	//endregion

	//region Labor
	public static final String deleteLabor = "DELETE FROM wo_labor_list WHERE RN = ?";
	public static final String checkLaborSignedOff = "SELECT SignedOff FROM wo_labor_list WHERE RN = ?";
	public static final String checkLaborTransmitted = "SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'y' and RN = ?";
	public static final String checkLaborTransmittedOrSignedOff = "SELECT COUNT(*) FROM wo_labor_list WHERE (Transmitted = 'y' OR SignedOff = 'y') and RN = ?";
	public static final String checkLaborQuote = "SELECT Transmitted FROM wo_quote_labor_list WHERE RN = ?";
	public static final String deleteLaborQuote = "DELETE FROM wo_quote_labor_list WHERE RN = ?";
	/**
	 * Returns one row per match, not a count.
	 */
	public static final String findLaborListCount = "SELECT [Work Order Id], [Equipment Id], RN FROM wo_labor_list WHERE [Work Order Id] = ? AND [Labor Type Id] = ? AND [Pay Type Id] = ? AND Date = ?";
	public static final String getAutoLaborForStatusChangeRN = "SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?";
	//endregion

	//region Flat Rate
	public static final String checkFlatRateSignedOff = "SELECT SignedOff FROM wo_flat_rate_list WHERE RN = ?";
	public static final String checkFlatRateTransmitted = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE Transmitted = 'y' and RN = ?";
	public static final String deleteFlatRate = "DELETE FROM wo_flat_rate_list WHERE RN = ?";
	public static final String checkFlatRateQuote = "SELECT Transmitted FROM wo_quote_flat_rate_list WHERE RN = ?";
	public static final String deleteFlatRateQuote = "DELETE FROM wo_quote_flat_rate_list WHERE RN = ?";
	//endregion

	//region Material
	public static final String checkMaterialSignedOff = "SELECT SignedOff FROM wo_material_list WHERE RN = ?";
	public static final String checkMaterialTransmitted = "SELECT COUNT(*) FROM wo_material_list WHERE Transmitted = 'y' and RN = ?";
	public static final String checkPOQuantity = "SELECT POQty FROM wo_material_list WHERE RN = ?";
	public static final String checkMaterialRRTransmitted = "SELECT COUNT(*) FROM wo_rr_material_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * A NULL PO# fails the != '' test as well, so it counts like a blank one.
	 */
	public static final String checkMaterialPO = "SELECT COUNT(*) FROM wo_material_list WHERE [PO#] != '' and RN = ?";
	public static final String deleteMaterial = "DELETE FROM wo_material_list WHERE RN = ?";
	public static final String deleteRRMaterial = "DELETE FROM wo_rr_material_list WHERE RN = ?";
	public static final String checkMaterialQuote = "SELECT Transmitted FROM wo_quote_material_list WHERE RN = ?";
	public static final String deleteMaterialQuote = "DELETE FROM wo_quote_material_list WHERE RN = ?";
	/**
	 * Deletes local rows (marker [-] not 'FROM SERVER') that share a PO# and PartNumberRN with
	 * another row but differ in POQty or Equipment Id. Both rows must be untransmitted ('n') with
	 * a non-blank PO#. A row never pairs with itself, because the inequality fails, so lines with
	 * a blank PO# are never removed.
	 */
	public static final String deleteLocalPOMaterials = "DELETE FROM wo_material_list WHERE [-] != 'FROM SERVER' " +
					"AND RN IN (SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] " +
					"AND m1.[PartNumberRN] = m2.[PartNumberRN] " +
					"AND (m1.[POQty] != m2.[POQty] OR m1.[Equipment Id] != m2.[Equipment Id]) " +
					"AND m1.[Transmitted] = 'n' AND m2.[Transmitted] = 'n' " +
					"AND m1.[PO#] != '' AND m2.[PO#] != '')";
	/**
	 * Deletes server rows that have a local counterpart (marker exactly '') with the same PO# and
	 * PartNumberRN, when the quantities match or either row is transmitted. Both this and
	 * deleteLocalPOMaterials read the same table, so running one changes what the other finds.
	 */
	public static final String deleteServerPOMaterials = "DELETE FROM wo_material_list WHERE [-] = 'FROM SERVER' " +
					"AND RN IN (SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] " +
					"AND m1.[PartNumberRN] = m2.[PartNumberRN] " +
					" AND m1.[-] = 'FROM SERVER' AND m2.[-] = '' " +
					"AND ((m1.[POQty] = m2.[POQty]) OR (m1.Transmitted = 'y' OR m2.Transmitted = 'y')))";
	/**
	 * Signed-off or transmitted materials stay; only rows still 'n' on both flags go.
	 */
	public static final String deleteFlatRateMaterials = "DELETE FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'";
	//endregion

	//region Misc
	public static final String checkMiscSignedOff = "SELECT SignedOff FROM wo_other_list WHERE RN = ?";
	public static final String checkMiscTransmitted = "SELECT COUNT(*) FROM wo_other_list WHERE Transmitted = 'y' and RN = ?";
	public static final String checkMiscRRTransmitted = "SELECT COUNT(*) FROM wo_rr_other_list WHERE Transmitted = 'y' and RN = ?";
	public static final String checkMiscPO = "SELECT COUNT(*) FROM wo_other_list WHERE [PO#] != '' and RN = ?";
	public static final String deleteMisc = "DELETE FROM wo_other_list WHERE RN = ?";
	public static final String deleteRRMisc = "DELETE FROM wo_rr_other_list WHERE RN = ?";
	public static final String checkMiscQuote = "SELECT Transmitted FROM wo_quote_other_list WHERE RN = ?";
	public static final String deleteMiscQuote = "DELETE FROM wo_quote_other_list WHERE RN = ?";
	/**
	 * Here the server marker is kept in Transmitted rather than a separate column. Only local 'n'
	 * rows are compared, and only against 'FROM SERVER' rows with the same PO# and description.
	 */
	public static final String deleteLocalPOMisc = "DELETE FROM wo_other_list WHERE Transmitted != 'FROM SERVER' " +
					"AND RN IN (SELECT o1.RN FROM wo_other_list AS o1, " +
					"wo_other_list AS o2 WHERE o1.[PO#] = o2.[PO#] " +
					"AND o1.[Other Rate Description] = o2.[Other Rate Description] " +
					"AND (o1.[POQty] != o2.[POQty] OR o1.[Equipment Id] != o2.[Equipment Id]) " +
					"AND o1.[Transmitted] = 'n' AND o2.[Transmitted] = 'FROM SERVER' " +
					"AND o1.[PO#] != '' AND o2.[PO#] != '')";
	/**
	 * A server row goes when any non-server row with the same PO# and description has an equal
	 * POQty or has already been transmitted ('y').
	 */
	public static final String deleteServerPOMisc = "DELETE FROM wo_other_list WHERE Transmitted = 'FROM SERVER' " +
					"AND RN IN (SELECT distinct o1.RN FROM wo_other_list AS o1, " +
					"wo_other_list AS o2 WHERE o1.[PO#] = o2.[PO#] " +
					"AND o1.[Other Rate Description] = o2.[Other Rate Description] " +
					"AND o1.Transmitted = 'FROM SERVER' AND o2.Transmitted != 'FROM SERVER' " +
					"AND ((o1.[POQty] = o2.[POQty]) OR (o2.Transmitted = 'y')))";
	//endregion

	//region Purchase Orders
	public static final String getAllPOMaterials = "SELECT * FROM wo_po_material_list WHERE [PO#] = ?";
	public static final String getAllPOMisc = "SELECT * FROM wo_po_other_list WHERE [PO#] = ?";
	public static final String deleteAllPurchaseOrderMaterialForPurchaseOrder = "DELETE FROM wo_po_material_list WHERE [PO#] = ?";
	public static final String deletePOMaterial = "DELETE FROM wo_po_material_list WHERE RN = ?";
	public static final String deletePOMisc = "DELETE FROM wo_po_other_list WHERE RN = ?";
	//endregion

	//region Payments
	public static final String checkPaymentProcessed = "SELECT Processed FROM wo_transaction_line_list WHERE RN = ?";
	/**
	 * Amount is cast so text such as '25.00' matches a bound 25.0. Only card payments (non-empty
	 * MaskedCreditCard) are checked.
	 */
	public static final String checkDuplicateTransaction = "SELECT * FROM wo_transaction_line_list WHERE CAST(Amount AS REAL) = ? AND [Work Order Id] = ? AND MaskedCreditCard <> ''";
	public static final String checkPaymentSignedOff = "SELECT SignedOff FROM wo_transaction_line_list WHERE RN = ?";
	public static final String checkPaymentTransmitted = "SELECT COUNT(*) FROM wo_transaction_line_list WHERE Transmitted = 'y' and RN = ?";
	public static final String deletePayment = "DELETE FROM wo_transaction_line_list WHERE RN = ?";
	//endregion

	//region Discounts
	public static final String deleteDiscount = "DELETE FROM wo_discount_list WHERE RN = ?";
	public static final String deleteQuoteDiscount = "DELETE FROM wo_quote_discount_list WHERE RN = ?";
	//endregion

	//region Notes
	public static final String deleteNote = "DELETE FROM wo_note_list WHERE RN = ?";
	//endregion

	//region Equipment Signoff Information
	public static final String appendWorkPerformed = "UPDATE wo_equipment_list SET [Work Performed] = [Work Performed] || CASE WHEN '' = " +
					"(SELECT TRIM([Work Performed]) FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?) THEN '' ELSE '\n' || '\n' END || ? " +
					"WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	//endregion

	//region Break List
	public static final String deleteBreakEntry = "DELETE FROM wo_break_list WHERE RN = ?";
	public static final String getBreakEntry = "SELECT * FROM wo_break_list WHERE RN = ?";
	/**
	 * Within the same date and start time, 'y' sorts before 'n'.
	 */
	public static final String getBreakList = "SELECT * FROM wo_break_list WHERE [PeriodId] = ? ORDER BY Date, StartTime, Transmitted DESC";
	//endregion

	//region PCR Code Information
	public static final String blankPCRColumnsForEquipment = "UPDATE wo_equipment_list SET WorkCodeRN = '', CauseCodeRN = '', ResolutionCodeRN = '' WHERE RN = ?";
	/**
	 * The column is lower-cased but the parameter is not, so pass it in lower case or mixed-case
	 * input never matches.
	 */
	public static final String checkUniqueIdName = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ";
	/**
	 * Excludes the record's own RN so that re-saving an unchanged serial does not count as a
	 * duplicate.
	 */
	public static final String checkUniqueSerialNumber = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND LOWER([Serial Number]) = ? AND RN != ?";
	/**
	 * With no match COUNT is 0 and RN is NULL; with several matches SQLite returns RN from one of
	 * them.
	 */
	public static final String checkUniqueId = "SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ";
	/**
	 * Unlike the Id checks, the name comparison is case-sensitive.
	 */
	public static final String checkUniqueEquipName = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Name] = ? ";
	//endregion

	//region Vendor
	public static final String checkVendor = "SELECT COUNT(*) FROM static_vendor_list WHERE [Vendor Lookup] = ?";
	public static final String getAllPartInfoFromRN = "SELECT * FROM static_part_list WHERE PartNumberRN = ?";
	//endregion

	//region Call Script
	public static final String clearCompletedClosingCallScripts = "UPDATE wo_closing_script_list SET Response = '' WHERE Transmitted = 'y' AND RN NOT LIKE 'QA%'";
	//endregion

	//region Work Order Calls (Open/Close)
	public static final String findAnyOpenWO = "SELECT [Work Order Id], [Date Scheduled], [Time Scheduled], COD FROM wo_list WHERE [Work Order Id] = ? AND LOWER(Status) NOT IN ('completed', 'cancelled', 'canceled', 'rescheduled')";
	/**
	 * Only the one scheduled slot (date and time) is touched, and a row with Status exactly
	 * 'completed' is left alone.
	 */
	public static final String changeStatusToCancelled = "UPDATE wo_list SET Status = 'cancelled', DateCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ? AND Status != 'completed'";
	/**
	 * Matches every time slot on that date, with no status condition.
	 */
	public static final String changeStatusToWaitingParts = "UPDATE wo_list SET Status = 'waiting parts' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	//endregion

	//region PM Tasks/Parts
	public static final String deleteServerPMTasks = "DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'y'";
	public static final String deleteServerPMParts = "DELETE FROM wo_pm_parts_list WHERE ServerPM = 'y'";
	/**
	 * Rows are keyed by Work Order Id || Equipment Id. A local task is dropped once any server
	 * task exists for that pair, so this must run before deleteServerPMTasks or nothing matches.
	 */
	public static final String deleteReplacedLocalPMTasks = "DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN (SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_tasks_list WHERE ServerPM = 'y')";
	/**
	 * Same rule as deleteReplacedLocalPMTasks; run it before deleteServerPMParts for the same
	 * reason.
	 */
	public static final String deleteReplacedLocalPMParts = "DELETE FROM wo_pm_parts_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN (SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_parts_list WHERE ServerPM = 'y')";
	//endregion

	//region Recommendations
	public static final String deleteRecommendation = "DELETE FROM wo_recommendation_list WHERE RN = ?";
	//endregion

	//region Static Flat Rate
	public static final String deleteStaticFlatRateId = "DELETE FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";
	//endregion

	//region Parent Quotes
	public static final String deleteQuoteLaborForParentQuote = "DELETE FROM wo_quote_labor_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ?)";
	public static final String deleteQuoteOtherForParentQuote = "DELETE FROM wo_quote_other_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ?)";
	public static final String deleteQuoteMaterialForParentQuote = "DELETE FROM wo_quote_material_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ?)";
	/**
	 * Run the three child deletes first; their subqueries find options through wo_quote_list by
	 * ParentRN, and those rows are gone after this.
	 */
	public static final String deleteQuotesForParentQuote = "DELETE FROM wo_quote_list WHERE ParentRN = ?";
	public static final String checkForParentQuoteFromServer = "SELECT * FROM wo_parent_quote_list WHERE ServerRN = ? AND Status = ?";
	/**
	 * Only locally created parents (ServerRN = 0) are removed. Run after
	 * deleteQuoteOptionWithNoLines so that options emptied there no longer keep their parent
	 * alive.
	 */
	public static final String deleteParentQuotesWithNoOptions = "DELETE FROM wo_parent_quote_list WHERE ServerRN = 0 AND RN NOT IN (SELECT DISTINCT ParentRN FROM wo_quote_list)";
	/**
	 * An option is removed only when it has no flat rate, labor, material or other line and its
	 * Scope is blank or whitespace. A NULL Scope trims to NULL and is kept. A NULL QuoteScopeRN in
	 * any line table makes its NOT IN false for every row, and nothing is deleted.
	 */
	public static final String deleteQuoteOptionWithNoLines = "DELETE FROM wo_quote_list WHERE QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_flat_rate_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_labor_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_material_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_other_list) " +
					"AND TRIM(Scope) = ''";
	public static final String deleteQuoteOption = "DELETE FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String deleteFlatRateForQuoteOption = "DELETE FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
	//endregion

	//region Metrics
	public static final String deleteMetricsForEquipmentId = "DELETE FROM wo_metrics_list WHERE EquipmentId = ?";
	public static final String deleteMetrics = "DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?";
	public static final String deleteMetricsForSingleEquipment = "DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?";
	/**
	 * A NULL WOTechRn in wo_list makes the NOT IN false for every row, so nothing is deleted.
	 */
	public static final String deleteOrphanMetrics = "DELETE FROM wo_metrics_list WHERE WOTechRn NOT IN (SELECT WOTechRn FROM wo_list)";
	//endregion

	//region Temporary Work Order Table for Work Order Sorting
	public static final String deleteTempWOTabTableStatement = "DROP TABLE IF EXISTS wo_sorting";
	/**
	 * Run deleteTempWOTabTableStatement first: CREATE without IF NOT EXISTS fails if wo_sorting is
	 * still there from an earlier sort on this connection.
	 */
	public static final String createTempWOTabTableStatement = "CREATE TEMP TABLE wo_sorting (JoinRank INTEGER, JoinValue TEXT)";
	//endregion

	//region Configuration
	public static final String deleteDefaultConfigs = "DELETE FROM rmteaccssqry WHERE rmteaccssqry_applctn = '' AND rmteaccssqry_dtst_nme IN (SELECT rmteaccssqry_dtst_nme FROM rmteaccssqry WHERE rmteaccssqry_applctn = 'TechAndroid')";
	/**
	 * Lists permanent tables only; TEMP tables such as wo_sorting live in sqlite_temp_master and
	 * are not returned.
	 */
	public static final String getAllTables = "SELECT name FROM sqlite_master WHERE type = 'table'";
	public static final String deletePersistentDirectoryValue = "DELETE FROM persistent_dictionary WHERE key = ?";
	//endregion

	//region Work Orders
	public static final String deleteTransaction = "DELETE FROM wo_transaction_list WHERE Transmitted = 'n' AND [Work Order Id] = ?";
	//endregion

	//region Signature and CR Map Functions
	public static final String getAllWorkPerformedForWorkOrder = "SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND (TRIM([Work Performed]) != '' OR TRIM(SignedOffWP) != '' OR TRIM(ExistingWorkPerformed) != '')";
	//endregion

	//region COD Printouts
	public static final String getCODWOBillingInfo = "SELECT JobInvoiceName, JobInvoiceStreet, JobInvoiceCity, JobInvoiceState, JobInvoiceZip, Phone " +
					"FROM static_job_list, wo_list " +
					"WHERE wo_list.JobRn = static_job_list.JobRn " +
					"AND wo_list.[Work Order Id] = ?";
	public static final String getCODWOExtraInfo = "SELECT PONumber AS [PO Number], "
					+ "[Work Requested] "
					+ "FROM wo_list "
					+ "WHERE [Work Order Id] = ?";
	/**
	 * Covers every equipment on the order and returns Equipment Id for grouping;
	 * getCODWOFlatRateSummarized covers one equipment.
	 */
	public static final String getCODWOFlatRateSummarizedw = "SELECT "
					+ "[Equipment Id], "
					+ "[Flat Rate Id], "
					+ "Description, "
					+ "Quantity, "
					+ "[Unit Price], "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ?";
	public static final String getCODWOFlatRateSummarized = "SELECT "
					+ "[Flat Rate Id], "
					+ "Description, "
					+ "Quantity, "
					+ "[Unit Price], "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND [Equipment Id] = ?";
	public static final String getCODWOFlatTaxTotals = "SELECT "
					+ "[Tax Base], "
					+ "Taxable, "
					+ "Quantity, "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND [Equipment Id] = ?";
	/**
	 * Same as getCODWOFlatTaxTotals but limited to lines not yet signed off ('n').
	 */
	public static final String getCODWOFlatTaxTotalsShort = "SELECT "
					+ "[Tax Base], "
					+ "Taxable, "
					+ "Quantity, "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND [Equipment Id] = ? "
					+ "AND SignedOff = 'n'";
	//endregion
}
