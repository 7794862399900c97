package com.lorrilia.techanywhere;

/**
 * SQL text for the local SQLite database, kept as constants. Each ? is a positional parameter, so
 * callers must bind values in the order the placeholders appear.
 */
public class Query {
	//wo_labor_list functions
	public static final String getTotalUnsubmittedLabor = "SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'n'";

	/**
	 * lower() lets both 'n' and 'N' count as untransmitted. The count query above matches only
	 * lowercase 'n'.
	 */
	public static final String getUntransmittedLaborForTimeSheet = "SELECT * FROM wo_labor_list WHERE lower(Transmitted) = 'n'";

	//Only labor that is signed off, or whose work order is completed or cancelled and has no other open entry
	public static final String getUntransmittedLaborForTimeSheetForOnlyCompletedWorkOrders =
			getUntransmittedLaborForTimeSheet + " AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))";

	/**
	 * SUM returns NULL rather than 0 when the technician has no rows for that date, so callers
	 * must handle a null result.
	 */
	public static final String getTotalHoursForDate = "SELECT SUM(Hours) FROM wo_labor_list WHERE [Technician Id] = ? and Date = ?";

	//Summarized time entries for one piece of equipment on a work order
	//note - if you adjust anything, you will need to do the same in both of these versions (getShortWOLaborSummarized and getShortWOLaborSummarizedw)
	public static final String getShortWOLaborSummarized = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";

	//Summarized time entries for the whole work order
	//note - if you adjust anything, you will need to do the same in both of these versions (getShortWOLaborSummarized and getShortWOLaborSummarizedw)
	public static final String getShortWOLaborSummarizedw = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date ORDER BY Date";

    //Summarized material entries for one piece of equipment on a work order
    public static final String getShortWOMaterialSummarized = "SELECT BillQty, [Part Number], Description FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

    //Summarized material entries for the whole work order
    public static final String getShortWOMaterialSummarizedw = "SELECT [Equipment Id], [Part Number], Description, BillQty FROM wo_material_list WHERE [Work Order Id] = ?  AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

    //Summarized misc entries for one piece of equipment on a work order
    public static final String getShortWOMiscSummarized = "SELECT Quantity, [Other Rate Id], [Other Rate Description] FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

    //Summarized misc entries for the whole work order
    public static final String getShortWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

	//wo_material_list functions
	public static final String getUntransmittedMatRequiredResources = "SELECT * FROM wo_rr_material_list WHERE lower(Transmitted) = 'n'";
	public static final String getUntransmittedOtherRequiredResources = "SELECT * FROM wo_rr_other_list WHERE lower(Transmitted) = 'n'";
	/**
	 * NULL when the part has no rows on the work order.
	 */
	public static final String getTotalForPartOnWorkOrder = "SELECT SUM(BillQty) FROM wo_material_list WHERE [Work Order Id] = ? AND [Part Number] = ?";

	/**
	 * LIMIT 1 caps the result at a single row even if the id appears more than once.
	 */
	public static final String getSiteAndPONumberForWorkOrder = "SELECT SiteId, PONumber FROM wo_list WHERE [Work Order Id] = ? LIMIT 1";
	public static final String getSignaturesCountForWO = "SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?";
	public static final String getUntransmittedStatusChanges = "SELECT * FROM wo_status_change_list WHERE lower(Transmitted) = 'n'";

	public final static String getUnitPriceForLaborType = "SELECT [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?";
	public final static String getStaticLaborTypeInfo = "SELECT Description, [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?";
	public final static String getStaticMetricList = "SELECT * FROM static_metrics_list WHERE MetricsId = ?";
	public final static String getStaticPartDetailsForPart = "SELECT * FROM static_part_list WHERE [Part Number] = ?";
	public final static String getStaticPartListInfoForId = "SELECT PartNumberRN, SerializedFlag FROM static_part_list WHERE [Part Number] = ?";
	public final static String getSupersedingInfo = "SELECT Inactive, SupersedingRN FROM static_part_list WHERE [Part Number] = ?";
	public final static String getSignatureList = "SELECT [First Name], [Date and Time], RN FROM wo_signature_list WHERE [Work Order Id] = ?";
	/**
	 * This query has no filter, so every row of site_info_temp is returned.
	 */
	public final static String getSiteId = "SELECT SiteId FROM site_info_temp";
	public final static String getSiteIdFromWOId = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteIdForWO = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteIdAndNameForWO = "SELECT SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteNameFromWOId = "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteForWorkOrder = "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	public static final String getTimeMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'time'";
	public static final String getTimesheetMessages = "SELECT COUNT(*) FROM message_queue WHERE QueueName = 'time'";

    /**
     * A transaction must be both untransmitted and not signed off to be returned.
     */
    public final static String getTransactionForWO = "SELECT RN FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n' AND SignedOff = 'n'";
    /**
     * LIMIT 1 checks that the table can be read without pulling every row.
     */
    public final static String getStaticPartListForDBVerification = "SELECT * FROM static_part_list LIMIT 1";
    /**
     * The aliases become the result column names, so renaming one changes what callers read by
     * name.
     */
    public final static String getTransactionLinesForWO = "SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard as [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ?";
    public final static String getTransactionLinesForWOShort = "SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard AS [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
    public final static String getTechInfoList = "SELECT * FROM tech_info_list WHERE tech_id = ?";
    public final static String getTransactionLineWithTransactionListRN = "SELECT * FROM wo_transaction_line_list WHERE CheckNumber = ?";
    public final static String getTechRnFromTechInfoList = "SELECT tech_rn FROM tech_info_list WHERE tech_id = ?";
    public final static String getTechIdFromTechInfoList = "SELECT tech_id FROM tech_info_list";
    public final static String getTechPrefix = "SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?";
    public final static String getTechName = "SELECT tech_name FROM tech_info_list WHERE tech_id = ?";
    /**
     * There is no tech_id filter, so every tech_info_list row whose overhead pay type RN matches
     * contributes a row.
     */
    public final static String getTechListOverheadPayTypeId = "SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_overhead_pay_type_rn";
    public final static String getTechLaborDefaults = "SELECT LaborRate, PayType FROM static_technician_list WHERE [Tech Name] = ?";
    public final static String getTechnicianIdFromTechName = "SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?";
    public final static String getTechnicianList = "SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]";
    public final static String getTechnicianListWithId = "SELECT [Tech Name], [Tech Id] FROM static_technician_list ORDER BY [Tech Name]";
    public final static String getTechnicianNameFromTechId = "SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?";
    public final static String getTechParts = "SELECT PartNumberRN FROM static_part_location_list";
    public final static String getTransactionSummaryForWO = "SELECT [Sales Tax], [Sales Tax Rate], [Tax Base], [Invoice Total] FROM wo_transaction_line_list";
    public final static String getTableCount = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'";
    /**
     * sqlite_master also holds index and trigger rows whose tbl_name is the table they belong to.
     * DISTINCT collapses these, so any row at all means the name exists.
     */
    public final static String getTableInSQLiteMaster = "SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ?";
    public final static String getStaticTechnicianListForDBVerification = "SELECT * FROM static_technician_list LIMIT 1";
    public final static String getStaticPartListInformationForQuoteScopeRN = "SELECT * FROM static_part_list WHERE PartNumberRN IN (SELECT PartNumber FROM wo_quote_material_list WHERE QuoteScopeRN = ?)";
	public final static String getStaticOtherRateInformationForQuoteScopeRN = "SELECT * FROM static_other_rate_list WHERE [Other Rate Id] IN (SELECT OtherRateId FROM wo_quote_other_list WHERE QuoteScopeRN = ?)";
	/**
	 * TRIM makes whitespace-only Work Performed count as empty. A NULL value never matches because
	 * the comparison yields NULL. Inactive is matched as uppercase 'N' exactly, while specified is
	 * lowercased first.
	 */
	public final static String getUncompletedWorkPerformedForWO = "SELECT [Equipment Id] as Id, [Equipment Name] as Name FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND TRIM([Work Performed]) = '' AND Inactive = 'N'";
    /**
     * Blank or whitespace-only measurements are counted, but NULL measurements are not.
     */
    public final static String getUncompletedMetrics = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ";
	/**
	 * Specified and Inactive are compared case-sensitively here.
	 */
	public final static String getSignedOffWPForCompletedWOs = "SELECT [Work Performed], SignedOffWP, wo_equipment_list.[Equipment Id] FROM wo_equipment_list, wo_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_list.[Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N'";
	public static final String getStaticPaymentTypes = "SELECT PaymentTypeId FROM static_payment_type_list";
	public static final String getStaticMaterialMarkup = "SELECT * FROM static_material_markup_list WHERE MaterialTableRN = ?";
	public static final String getTotalDueWithSalesTaxShort = "SELECT [Invoice Total], [Sales Tax] FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
    /**
     * Sums every transaction for the work order, transmitted or not. Both columns are NULL when
     * there are none. The short variant above returns only untransmitted rows, one row each.
     */
    public static final String getTotalDueWithSalesTax = "SELECT SUM([Invoice Total]), SUM([Sales Tax]) FROM wo_transaction_list WHERE [Work Order Id] = ?";
	public static final String getTravelWOCount = "SELECT COUNT(*) FROM wo_list WHERE LOWER(Status) = 'travel'";
	public static final String getSiteInfoForNewWO = "SELECT SiteName, SiteId, StreetAddress, City, State, VoicePhone, FaxPhone, DefaultTech, DispatchNote, Directions, BillingComments FROM site_info_temp";
	/**
	 * Takes six parameters: the work order id, then five LIKE patterns. Callers supply their own
	 * wildcards, e.g. '%abc%' bound five times. SQLite LIKE ignores case only for ASCII letters.
	 */
	public static final String getUnspecifiedEquipmentListForNewWOFiltered = "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract as [Under Contract] FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ?)";
    public static final String getUnspecifiedEquipmentListForWO = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n'";
    /**
     * Takes seven parameters: the work order id plus six LIKE patterns, the last one for
     * BarCodeId.
     */
    public static final String getUnspecifiedEquipmentListForWOFiltered = "SELECT [Equipment Id] AS [Equip/Service Id], [Equipment Name] AS Name, Manufacturer, Model, [Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?)";

	//Misc functions
	public static final String getTaskListCount = "SELECT COUNT(*) FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
	/**
	 * LineNumber fixes the order the tasks are shown in.
	 */
	public static final String getTaskListValues = "SELECT [Task Description] FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ? ORDER BY LineNumber";
	public static final String getStaticLocationList = "SELECT [Location Id], [Location Description] FROM static_location_list";

	public static final String getUntransmittedLaborQuoteLines = "SELECT * FROM wo_quote_labor_list WHERE WorkOrderId = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	public static final String getUntransmittedMaterialQuoteLines = "SELECT * FROM wo_quote_material_list WHERE WorkOrderId = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	public static final String getUntransmittedOtherQuoteLines = "SELECT * FROM wo_quote_other_list WHERE WorkOrderId = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	/**
	 * Takes the parent RN first, then the quote status.
	 */
	public static final String getUntransmittedOptionsWithStatusForParentRN = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
	/**
	 * Takes the work order id, scheduled date and scheduled time, in that order. All three must
	 * match exactly.
	 */
	public final static String getSitePriceLevelForWorkOrder = "SELECT [Price Level] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	/**
	 * The labor subquery does not filter by work order. An equipment row qualifies if any
	 * untransmitted labor row anywhere shares its Equipment Id.
	 */
	public static final String getUntransmittedEquipmentForTimesheet = "SELECT RN, [Work Order Id] FROM wo_equipment_list WHERE Transmitted = 'n' AND [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE lower(Transmitted) = 'n')";

	/**
	 * Because this is an inner join, no row is returned when the work order's TaxGroupRN has no
	 * match in static_tax_group_list.
	 */
	public static final String getTaxRate = "SELECT TaxRate FROM static_tax_group_list INNER JOIN wo_list ON wo_list.TaxGroupRN = static_tax_group_list.TaxGroupRN WHERE [Work Order Id] = ?";

	public static final String getTechLocationDescriptionAndID = "SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?";

	public static final String getStaticFlatRateListCount = "SELECT count(*) FROM static_flat_rate_list";
	public static final String getStaticPartsCount = "SELECT COUNT(*) FROM static_part_list";
	public static final String getStatusMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'status'";
	public static final String getStatusChangeList = "SELECT Status, DateTimeChanged, TimeZone, DST FROM wo_status_change_list WHERE [Work Order Id] = ? ORDER BY DateTimeChanged";
	public static final String getUnsignedParentQuoteRNForWorkOrder = "SELECT RN FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	/**
	 * Both placeholders take the same work order id. The COUNT subquery empties the whole result
	 * unless at least one wo_quote_list row hangs off an unsubmitted parent of that work order. A
	 * work order whose open parents have no scopes yet returns no rows.
	 */
	public static final String getUnsubmittedWorkOrderQuotes = "SELECT * FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND ServerRN = 0 AND (SELECT COUNT(*) FROM wo_quote_list WHERE ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND ServerRN = 0)) > 0";
	public static final String getUntransmittedQuoteCollateral = "SELECT * FROM wo_quote_collateral_list WHERE Transmitted = 'n' AND [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')";
	/**
	 * Matching is by substring. A quote file 'a.pdf' matches an upload stored as '/x/a.pdf'. Any %
	 * or _ inside q.File also acts as a LIKE wildcard.
	 */
	public static final String getUnsentWorkOrderQuoteCollateral = "SELECT c.File FROM collateral_uploads AS c, wo_quote_collateral_list AS q WHERE c.File LIKE '%' || q.File || '%' AND q.[Work Order Id] = ?";
	/**
	 * Empty responses are left out, and so are NULL responses, since != '' is not true for NULL.
	 */
	public static final String getUntransmittedClosingCallScriptsForWorkOrder = "SELECT RN FROM wo_closing_script_list WHERE [Work Order Id] = ? AND Response != '' AND Transmitted = 'n'";

	/**
	 * Excludes rows with an empty Other Rate Id.
	 */
	public static final String getStaticOtherRateList = "SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] != ''";

	/**
	 * Uses the same finished-work-order test as the completed-labor timesheet query. Receipt and
	 * Invoice collateral goes out whatever the work order status is. Status values are compared
	 * case-sensitively.
	 */
	public static final String getUntransmittedValuesForCollateralTable = "SELECT * FROM wo_collateral_list WHERE lower(Transmitted) = 'n' AND (([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice')))";

	//BEGIN DBFleet functions
	public static final String getUnsentDBFleetLocationHistoryLines = "SELECT * FROM dbfleet_location_history WHERE Sent = 0 ORDER BY LocationHistoryRN LIMIT 100";
	//END DBFleet functions

	public static final String getUnsentAutoLaborStatuses = "SELECT [Work Order Id], [Technician Id], [Old Status], Status, DateTimeChanged, RN, AutoLabor, Description, Latitude, Longitude FROM wo_status_change_list WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')";
	/**
	 * The Transmitted filter applies to the parent quote, not to the scope row. Both tables carry
	 * the column, so it must stay qualified.
	 */
	public static final String getUntransmittedQuoteScopes = "SELECT wo_quote_list.[Work Order Id], EquipmentId, Scope, QuoteScopeRN, QuoteStatus, wo_quote_list.Transmitted, Total, [Unit Down], ParentRN FROM wo_quote_list, wo_parent_quote_list WHERE wo_quote_list.ParentRN = wo_parent_quote_list.RN AND lower(SignedOff) = 'y' AND lower(wo_parent_quote_list.Transmitted) = 'n'";
	/**
	 * A ServerId of 0 is shown as an empty Quote Id. The trailing spaces in each string piece keep
	 * the joined SQL tokens apart.
	 */
	public static final String getUntransmittedQuoteScopeSectionType2 = "SELECT wo_quote_email_list.RN, ParentRN, Email, wo_quote_email_list.Transmitted, " +
			"CASE WHEN ServerId = 0 THEN '' ELSE ServerId END AS [Quote Id] FROM wo_quote_email_list JOIN wo_parent_quote_list ON " +
			"wo_quote_email_list.ParentRN = wo_parent_quote_list.RN " +
			"WHERE wo_quote_email_list.Transmitted = 'n' AND SignedOff = 'y'";
	public static final String getTransmittedFlagForRefrigerantTracking = "SELECT Transmitted FROM wo_refrigerant_tracking_list WHERE RN = ?";
	/**
	 * Takes the other rate id, work order id and date, in that order. The result is the number of
	 * rows for that rate on that day.
	 */
	public static final String getTripChargeDailyCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Other Rate Id] = ? AND [Work Order Id] = ? AND Date = ?";
	public final static String getUnitPriceCostTypeForOtherRate = "SELECT [Unit Price], [Unit Cost], [Cost Type], Markup FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	public static final String getUnitPriceAndCostForPartNumber = "SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?";
	public static final String getUnitPriceForPOMisc = "SELECT [Unit Price] FROM wo_po_other_list WHERE RN = ?";
	/**
	 * Matches dataset names that begin with 'config~'.
	 */
	public static final String getTechGroupRAQ = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme LIKE 'config~%'";

    /**
     * This counts blank measurements, while the query below selects non-blank ones. A NULL
     * measurement appears in neither.
     */
    public static final String getUntransmittedMetricsCount = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND TRIM(MetricsMeasurement) = ''";
    public static final String getUntransmittedMetricsForEquipmentForWOTechRn = "SELECT RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND MetricsMeasurement != ''";

	/**
	 * Newest tracking row first.
	 */
	public static final String getTempDocumentTrackingForFile = "SELECT * FROM temp_document_tracking_list WHERE File = ? ORDER BY Date DESC";

}
