package com.lorrilia.techanywhere;

// SQL statements run against the local work order database.
public class Query
{
	/**
	 * The empty UoM column keeps the same column order as getMiscItemForRNQuote, where position
	 * four is the unit of measure.
	 */
	public static final String getMaterialItemForRNQuote = "SELECT Quantity, PartNumber, Description, '' AS UoM, UnitPrice, Price, Taxable FROM wo_quote_material_list WHERE RN = ?";
	
	public static final String getMaterialItemRRForRN = "SELECT Quantity, [Part Number], Description FROM wo_rr_material_list WHERE RN = ?";
	
	public static final String getMaterialListCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
	
	public static final String getMaterialListForPO = "SELECT [Equipment Id], Quantity, [Part Number], Description, [Unit Cost], RN FROM wo_po_material_list WHERE [PO#] = ?";

	/**
	 * Quote lines store the part RN in PartNumber, so the part number and description shown come
	 * from static_part_list. Lines with an unknown part are dropped.
	 */
	public static final String getMaterialListForQuote = "SELECT Quantity, static_part_list.[Part Number], static_part_list.Description, RN FROM wo_quote_material_list, static_part_list WHERE QuoteScopeRN = ? AND wo_quote_material_list.PartNumber = static_part_list.PartNumberRN";
	
	public static final String getMaterialListForWOCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ?";
	
	/**
	 * Rows not yet transmitted or signed off ('n') sort ahead of locked ones ('y'), then by PO#.
	 * The literal 'n' is a fixed sixth column, so callers reading by position must skip over it.
	 */
	public static final String getMaterialListForWOEquip = "SELECT Quantity, [Part Number], Description, Date, RN, 'n', [PO#],  CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]";
	
	public static final String getMaterialListStarForQuote = "SELECT * FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	
	public static final String getMaterialQuoteLineForFlatRateRN = "SELECT Quantity, RN FROM wo_quote_material_list WHERE FlatRateRN = ?";
	
	public static final String getMaterialRateTable = "SELECT * FROM static_rate_material_list WHERE MaterialTableRN = ?";
	
	public static final String getMaterialSummarizedForQuote = "SELECT PartNumber, Description, Quantity, UnitPrice, Price FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	
	/**
	 * A work order marked Taxable = 'N' always returns 'N'; otherwise the tax group's TaxMaterial
	 * value decides.
	 */
	public static final String getMaterialTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";
	
	/**
	 * The cast makes MAX compare numbers, so 10 ranks above 9; compared as text, "9" would win.
	 * The result is NULL when the scope has no discount lines.
	 */
	public static final String getMaxDiscountLNForQuoteScopeRN = "SELECT MAX(CAST(LN AS INTEGER)) FROM wo_quote_discount_list WHERE QuoteScopeRN = ?";
	
	/**
	 * The result is NULL when no PO exists yet.
	 */
	public static final String getMaxGeneratedPO = "SELECT MAX([PO#]) FROM wo_po_list";
	
	/**
	 * The SQL text is the same as getMaxScopeRNForQuote; each constant must be edited separately.
	 */
	public static final String getMaxQuoteScopeForParent = "SELECT MAX(QuoteScopeRN) FROM wo_quote_list WHERE ParentRN = ?";
	
	public static final String getMaxQuoteScopeIdForQuote = "SELECT MAX(QuoteId) FROM wo_quote_list WHERE ParentRN = ?";
	
	public static final String getMaxScopeRNForQuote = "SELECT MAX(QuoteScopeRN) FROM wo_quote_list WHERE ParentRN = ?";
	
	/**
	 * Cast to integer so MAX compares numbers, not text. The result is NULL on an empty table.
	 */
	public static final String getMaxStatusChangeRN = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list";

	/**
	 * Same numeric cast. The result is NULL when no change matches this status and work order.
	 */
	public static final String getMaxStatusChangeRNForWorkOrderStatus = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?";

	public static final String getMessageCountForMessageId = "SELECT COUNT(*) FROM message_queue WHERE RN = ?";
	
	public static final String getMessageCountForQueueName = "SELECT COUNT(*) FROM message_queue WHERE QueueName = ?";

	public static final String getMetricCount = "SELECT COUNT(*) FROM static_metrics_list";

	public static final String getMetricIdForEquipmentList = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id] FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_equipment_list.Specified = 'y' AND wo_equipment_list.[Equipment Id] = ?";
	
	public static final String getMetricIds = "SELECT DISTINCT MetricsId FROM static_metrics_list";

	public static final String getMetricsCount = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ?";

	public static final String getMetricsForWO = "SELECT Description, MetricsMeasurement, Transmitted, RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? ORDER BY RN";

	public static final String getMetricsIdForEquipmentRN = "SELECT [Metrics Id] FROM wo_equipment_list WHERE RN = ?";
	
	/**
	 * The LEFT JOIN keeps items whose rate id is missing from static_other_rate_list, and a
	 * missing unit of measure becomes ''.
	 */
	public static final String getMiscItemForRN = "SELECT Quantity, wo_other_list.[Other Rate Id], wo_other_list.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS [UnitOfMeasurement], [PO#], wo_other_list.[Unit Cost], BillQty, Transmitted, SignedOff FROM wo_other_list LEFT JOIN static_other_rate_list ON wo_other_list.[Other Rate Id] = static_other_rate_list.[Other Rate Id] WHERE RN = ?";
	
	/**
	 * A non-empty QuoteRN is replaced by its parent quote RN. An empty or NULL QuoteRN comes back
	 * as '', because NULL != '' is not true. A QuoteRN with no matching quote row yields NULL.
	 */
	public static final String getMiscItemForRNCOD = "SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS UnitOfMeasurement, [PO#], w.[Unit Cost], w.[Unit Price], BillQty, Price, Taxable, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_other_list AS w LEFT JOIN static_other_rate_list AS s ON  w.[Other Rate Id] = s.[Other Rate Id] WHERE RN = ?";

	/**
	 * This is an inner join, so a quote line whose rate id has no static rate returns no row.
	 */
	public static final String getMiscItemForRNQuote = "SELECT Quantity, OtherRateId, Description, UnitOfMeasurement, w.UnitCost, w.UnitPrice, Price, Taxable FROM wo_quote_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.OtherRateId = s.[Other Rate Id]";

	/**
	 * Inner join: rows with an unknown rate id are not returned.
	 */
	public static final String getMiscItemRRForRN = "SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], UnitOfMeasurement FROM wo_rr_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.[Other Rate Id] = s.[Other Rate Id]";

	public static final String getMiscListCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	public static final String getMiscListForPO = "SELECT [Equipment Id], Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description], [Unit Cost], RN FROM wo_po_other_list WHERE [PO#] = ?";

	public static final String getMiscListForQuote = "SELECT Quantity, OtherRateId AS [Other Rate], Description, RN FROM wo_quote_other_list WHERE QuoteScopeRN = ?";

	public static final String getMiscListForWOCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ?";
	
	/**
	 * Same ordering and column layout as getMaterialListForWOEquip, so one reader can handle both
	 * lists: unlocked rows first, a constant 'n' in position six.
	 */
	public static final String getMiscListForWOEquip = "SELECT Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description] AS Description, Date, RN, 'n', [PO#], CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]";

	public static final String getMiscListStarForQuote = "SELECT * FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	
	public static final String getMiscQuoteLineForFlatRateRN = "SELECT Quantity, RN FROM wo_quote_other_list WHERE FlatRateRN = ?";
	
	public static final String getMiscSummarizedForQuote = "SELECT OtherRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	
	public static final String getNecessaryClosingCallScriptsCountForWO = "SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ?";

	public static final String getNewWOCaller = "SELECT Caller FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOCount = "SELECT COUNT(*) FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWODateScheduled = "SELECT DateScheduled FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOEquipment = "SELECT EquipmentId FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOInfo = "SELECT * FROM wo_new_call WHERE RN = ?";

	public static final String getNewWOInfoForMessage = "SELECT PO, Caller, WorkCode, ServiceCategory, DateScheduled, TimeScheduled, WorkRequested, EquipmentId, TechId, WebLogId FROM wo_new_call WHERE RN = ?";
	
	/**
	 * Same count as getMessageCountForQueueName, with the queue name fixed to 'new'.
	 */
	public static final String getNewWOMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'new'";
	
	public static final String getNewWOPONumber = "SELECT PO FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOTimeScheduled = "SELECT TimeScheduled FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOWorkCode = "SELECT WorkCode FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOWorkRequested = "SELECT WorkRequested FROM wo_new_call WHERE RN = ?";

	/**
	 * Completed, cancelled and rescheduled orders are all excluded. A NULL Status is excluded too,
	 * since != NULL is never true.
	 */
	public static final String getNonCompletedNonCancelledWorkOrders = "SELECT * FROM wo_list WHERE Status != 'completed' AND Status != 'cancelled' AND Status != 'rescheduled'";
	
	/**
	 * Counts only specified, active equipment where at least one work-performed field is non-blank
	 * after trimming. NULL fields count as blank here.
	 */
	public static final String getNonblankWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND (TRIM([Work Performed]) != '' OR TRIM(SignedOffWP) != '' OR TRIM(ExistingWorkPerformed) != '') AND Inactive = 'N'";

	public static final String getNoteCountForWO = "SELECT COUNT(*) FROM wo_note_list WHERE [Work Order Id] = ?";
	
	public static final String getNoteFromRN = "SELECT Summary, Note, TechCreated FROM wo_note_list WHERE RN = ?";

	public static final String getNoteTransmittedFlag = "SELECT Transmitted FROM wo_note_list WHERE RN = ?";
	
	public static final String getNotesForWO = "SELECT Summary, Date, Time, RN, Transmitted, TechCreated, Type FROM wo_note_list WHERE [Work Order Id] = ? ORDER BY Date, Time";

	public static final String getOTPayType = "SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?";

	/**
	 * Status is compared lowercased. Only the row matching both the given work order id and date
	 * is excluded, so the same order on another date still matches.
	 */
	public static final String getOnsiteOrTravelWOCount = "SELECT [Work Order Id] FROM wo_list WHERE (LOWER(Status) = 'onsite' OR LOWER(Status) = 'travel' OR Lower(Status) = 'end day travel') AND ([Work Order Id] != ? OR [Date Scheduled] != ?)";
	
	public static final String getOpenOrDeclinedQuoteCount = "SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteStatus IN ('Open', 'Declined')";
	
	public static final String getOpenPayrollPeriods = "SELECT [Period Id], [Default Period] FROM static_labor_date_list WHERE [Start Date] <= ? AND [End Date] >= ?";

	/**
	 * The three parameters are statuses to exclude. COD is lowercased for the caller.
	 */
	public static final String getOpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list WHERE Status!= ? and Status!= ? and Status!= ?";

	/**
	 * If any address part is NULL, the joined address column is NULL as a whole.
	 */
	public static final String getOpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip FROM wo_list WHERE Status!= ? and Status!= ? and Status!= ?";

	public static final String getOpeningCallScriptCountForWO = "SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = ?";

	/**
	 * These two fixed ids hold the opening scripts for new work orders.
	 */
	public static final String getOpeningCallScriptsCount = "SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE'";

	/**
	 * Sorting by length(RN) and then RN gives numeric order for digit-only RNs, so "2" comes
	 * before "10". RNs starting with QA are left out. The caller supplies the LIKE pattern for
	 * Question.
	 */
	public static final String getOpeningClosingCallScriptForWO = "SELECT Question, Response, RN, Transmitted FROM wo_closing_script_list WHERE [Work Order Id] = ? AND RN NOT LIKE 'QA%' AND Question LIKE ? ORDER BY length(RN), RN";

	public static final String getOtherDescriptionAndUnitOfMeasurementForId = "SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	public static final String getOtherRateIdInfo = "SELECT [Other Rate Description], [Unit Price], [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	public static final String getOtherRateIdReimbursable = "SELECT Reimbursable, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?"; 
	
	public static final String getOtherRateInformationForQuoteMiscellaneous = "SELECT [Other Rate Description], UnitOfMeasurement, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	/**
	 * Same rule as getMaterialTaxable, but for TaxOther.
	 */
	public static final String getOtherTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxOther END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";
	
	public static final String getOverheadFlag = "SELECT Overhead FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	
	public static final String getOverheadFlagForWorkOrder = "SELECT Overhead FROM wo_list WHERE [Work Order Id] = ?";
	
	public static final String getPCRCauseCodesFromWorkCode = "SELECT c.CauseCodeId, c.CauseCodeName, c.CauseCodeRN FROM static_pcr_problem_cause_list as pcr, static_cause_code_list as c WHERE pcr.workCodeRN = ? AND pcr.pcr_rn = ? AND pcr.causeCodeRN = c.CauseCodeRN";
	
	public static final String getPCRFlagForWO = "SELECT PCRFlag FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	
	public static final String getPCRInfoForEquipment = "SELECT WorkCodeRN, CauseCodeRN, ResolutionCodeRN FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	public static final String getPCRResolutionCodesFromCauseCode = "SELECT r.[Resolution Code Id], r.Description, r.ResolutionCodeRN FROM static_pcr_cause_resolution_list as pcr, static_resolution_code_list as r WHERE pcr.causeCodeRN = ? AND pcr.pcr_rn = ? AND pcr.ResolutionCodeRN = r.ResolutionCodeRN";
	
	public static final String getPCRTableList = "SELECT pcr_rn, pcr_id FROM static_pcr_list";
	
	/**
	 * The join returns no row when the equipment's PCR table is not in static_pcr_list.
	 */
	public static final String getPCRTableRNForEquipment = "SELECT PCRTableRN FROM wo_equipment_list, static_pcr_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND pcr_rn = PCRTableRN";
	
	/**
	 * DISTINCT is needed because problem-cause rows repeat a work code once per cause.
	 */
	public static final String getPCRTableWorkCodesForPCRTableRN = "SELECT DISTINCT w.WorkCodeId, w.WorkCodeDescription, w.WorkCodeRN FROM static_pcr_problem_cause_list as pcr, static_pcr_work_code_list as w WHERE pcr.WorkCodeRN = w.WorkCodeRN and pcr_rn = ?";
	
	public static final String getPMAgreementForWorkOrder = "SELECT RN FROM wo_equipment_list WHERE UnderContract = 'YES' AND [Work Order Id] = ?";
	
	public static final String getPOMaterialCount = "SELECT COUNT(*) FROM wo_po_material_list WHERE [PO#] = ?";
	
	/**
	 * The empty unit-of-measure column keeps the layout in line with getPOMiscInfo.
	 */
	public static final String getPOMaterialInfo = "SELECT Quantity, [Equipment Id], [Part Number], Description, '' AS UnitOfMeasurement, [Unit Cost] FROM wo_po_material_list WHERE RN = ?";
	
	/**
	 * For example, 2 × 3.50 + 1 × 4.00 = 11.00. SUM is NULL when the PO has no material lines.
	 */
	public static final String getPOMaterialTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_material_list WHERE [PO#] = ?";

	public static final String getPOMiscCount = "SELECT COUNT(*) FROM wo_po_other_list WHERE [PO#] = ?";
	
	/**
	 * Inner join: a PO line whose rate id is not in static_other_rate_list returns no row.
	 */
	public static final String getPOMiscInfo = "SELECT Quantity, [Equipment Id], w.[Other Rate Id], w.[Other Rate Description], UnitOfMeasurement, w.[Unit Cost] FROM wo_po_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.[Other Rate Id] = s.[Other Rate Id]";

	/**
	 * SUM is NULL when the PO has no misc lines.
	 */
	public static final String getPOMiscTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_other_list WHERE [PO#] = ?";

	/**
	 * This returns nothing if the scope RN has no quote row.
	 */
	public static final String getParentQuoteFromChildOption = "SELECT * FROM wo_parent_quote_list WHERE RN = (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = ?)";
	
	public static final String getParentQuoteRNFromServerId = "SELECT RN FROM wo_parent_quote_list WHERE ServerId = ? AND Status = ?";

	public static final String getParentQuoteRNTransmitted = "SELECT lower(Transmitted), ServerId FROM wo_parent_quote_list WHERE RN = ?";

	public static final String getParentQuoteStatus = "SELECT Status FROM wo_parent_quote_list WHERE RN = ?";

	/**
	 * Quotes with ServerRN of 0 or NULL are left out.
	 */
	public static final String getParentQuotesForSiteByWorkOrderByStatus = "SELECT [Work Order Id], ServerId AS [Quote Id], QuoteDescription AS Description, OpenDate AS [Date Opened] FROM wo_parent_quote_list WHERE ServerRN != 0 AND SiteId = ? AND Status = ?";
	
	/**
	 * The same filter as above, scoped to one work order instead of a site.
	 */
	public static final String getParentQuotesForWorkOrderByStatus = "SELECT [Work Order Id], ServerId AS [Quote Id], QuoteDescription AS Description, OpenDate AS [Date Opened] FROM wo_parent_quote_list WHERE ServerRN != 0 AND [Work Order Id] = ? AND Status = ?";

	public static final String getPartDescriptionForId = "SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?";
	
	/**
	 * Groups without any parts are omitted.
	 */
	public static final String getPartGroups = "SELECT [Group Id], [Group Name] FROM static_part_group_list WHERE [Group Id] IN (SELECT [Group Id] FROM static_part_list) ORDER BY [Group Name]";

	/**
	 * Only groups that have at least one part with a location row are listed.
	 */
	public static final String getPartGroupsForTechStock = "SELECT [Group Id], [Group Name] FROM static_part_group_list WHERE [Group Id] IN (SELECT [Group Id] FROM static_part_list WHERE PartNumberRN IN (SELECT PartNumberRN FROM static_part_location_list)) ORDER BY [Group Name]";

	public static final String getPartIdForRN = "SELECT [Part Number], UnitOfMeasurement FROM static_part_list WHERE PartNumberRN = ?";
	
	public static final String getPartInfoFromRN = "SELECT [Part Number], Description, [Group Id] FROM static_part_list WHERE PartNumberRN = ?";

	public static final String getPartListCount = "SELECT COUNT(*) FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

	public static final String getPartListDetails = "SELECT Quantity, [Part Number] FROM wo_pm_parts_list WHERE [Work Order Id] =? AND [Equipment Id] = ? AND LN = ?";

	public static final String getPartListValues = "SELECT Quantity, [Part Number], [Part Description], Ln FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	public static final String getPartRNForId = "SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?";

	/**
	 * Pay types marked 'All' are always included alongside the given job use.
	 */
	public static final String getPayTypeList = "SELECT [Pay Type Id], Description FROM static_pay_type_list WHERE JobUse = 'All' OR JobUse = ?";

	/**
	 * The result is NULL, not zero, when the work order has no transactions.
	 */
	public static final String getPaymentTotal = "SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ?";

	/**
	 * Only untransmitted lines with lowercase 'n' are summed. The result is NULL when none match.
	 */
	public static final String getPaymentTotalShort = "SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
	
	/**
	 * This points to the same string, so editing getPaymentTotal changes both.
	 */
	public static final String getPaymentTotals = getPaymentTotal;
}
