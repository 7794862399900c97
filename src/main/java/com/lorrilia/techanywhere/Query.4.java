package com.lorrilia.techanywhere;

/**
 * Holds SQL statements whose ? placeholders are bound by position, so the order of the arguments
 * must match the order of the placeholders in each string. Column names that contain spaces are
 * written in square brackets.
 */
public class Query
{
	/*
	 * REFRIGERANT_TRACKING
	 */
	public static final String getRefrigerantTrackingCount = "SELECT COUNT(*) FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	public static final String getRefrigerantTrackingList = "SELECT Date, RefrigerantType, LeakRepaired, SystemName, Transmitted, RN FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	public static final String getRefrigerantTrackingForRN = "SELECT Date, RefrigerantType, AmountAdded, AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN, LeakCheckMethod1, LeakCheckMethod2, Comments, SystemId, SystemName, SystemCapacity, Manufacturer, Model, SerialNumber, LocationAtSite FROM wo_refrigerant_tracking_list WHERE RN = ?";
	
	/*
	 * RT
	 */
	public static final String getRTDetailsForEquipment = "SELECT SystemId, SystemName, SystemCapacity, Manufacturer, Model, [Serial Number], LocationAtSite, [Equipment Name] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	
	
	/*
	 * Recommendations
	 */
	public static final String getRecommendationCount = "SELECT COUNT(*) FROM wo_recommendation_list";
	public static final String getRecommendationCountForEquip = "SELECT COUNT(*) FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	/*
	 * Payroll
	 */
	public static final String getPayrollInfo = "SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list";
	public static final String getPayrollPeriodInfo = "SELECT * FROM static_labor_date_list";
	public static final String getPayrollPeriods = "SELECT [Period Id], [Default Period] FROM static_labor_date_list";
	public static final String getPayrollGroups = "SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?";
	
	
	/**
	 * Sorted by date and then by time, so entries on the same day appear in time order.
	 */
	public static final String getPendingTabWOs = "SELECT [Work Order Id], [Site Name], [Date Scheduled], [Time Scheduled], lower(COD) FROM wo_list WHERE Status =? ORDER BY [Date Scheduled], [Time Scheduled]";
	/**
	 * If any address part is NULL, the concatenation yields NULL for the whole address. This query
	 * has no ORDER BY, so row order is not fixed.
	 */
	public static final String getPendingTabWOsWithWOName = "SELECT [Work Order Id],  WorkOrderName AS [WO Name], [Site Name], [Date Scheduled], [Time Scheduled], lower(COD), Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code] FROM wo_list WHERE Status = ?";
	
	// Other
	public static final String getRAQ = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
	/**
	 * Only the column is lowercased, so the caller must pass the name already in lowercase.
	 */
	public static final String getRAQLower = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = ?";
	public static final String getRAQRow = "SELECT * FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
	public static final String getPersistentDirectoryValue = "SELECT value FROM persistent_dictionary WHERE key = ?";
	public static final String getRateScheduleRNForJob = "SELECT RateScheduleRN FROM static_job_list WHERE JobRn = ?";
	/**
	 * Bind the same date to both placeholders; both ends of the range are inclusive. Overlapping
	 * schedules can return more than one row.
	 */
	public static final String getRateScheduleForJobAndDate = "SELECT LaborTableRN, MaterialTableRN, OtherTableRN FROM static_rate_schedule_list WHERE RateScheduleRN = ? AND StartDate <= ? AND EndDate >= ?";
	/**
	 * Returns one row per equipment id, with the total quantity of the part for that equipment.
	 */
	public static final String getQtyCountForPart = "SELECT SUM(Quantity), [Equipment Id] FROM wo_material_list WHERE [Part Number] = ? AND [Work Order Id] = ? GROUP BY [Equipment Id]";
	/**
	 * Counts pending percentage discounts on the work order other than the given RN. A result of
	 * zero means no other percentage discount exists.
	 */
	public static final String getPercentCountForWO = "SELECT COUNT(*) FROM wo_discount_list WHERE [Work Order Id] = ? AND DiscountPercentage != '' AND RN != ? AND Transmitted = 'n' AND SignedOff = 'n'";
	/**
	 * Same as the count above but by quote scope, and without the transmitted or signed-off
	 * filters.
	 */
	public static final String getPercentCountForQuote = "SELECT COUNT(*) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND DiscountPercentage != '' AND RN != ?";
	public static final String getRequiredPOStatus = "SELECT RequiresPO FROM site_info_temp";
	/**
	 * Parameters in order: InventoryRN, LocationId, the material RN being edited, PartNumberRN.
	 * Leaving out the edited row means its own serial number stays selectable while serials used
	 * on other material rows are hidden.
	 */
	public static final String getSerialPartNumbers = "SELECT s.SerialNumber FROM static_part_serial_list as s WHERE s.InventoryRN = ? AND s.LocationId = ? AND s.SerialNumber NOT IN (SELECT PartSerialNumber FROM wo_material_list WHERE RN != ? AND PartNumberRN = ?)";
	public static final String getQuoteDocuments = "SELECT [Collateral Description], File, Category, RN FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category = 'Quote'";
	public static final String getQuoteCollateral = "SELECT * FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String getServiceCategories = "SELECT * FROM static_service_category_list";
	public static final String getServiceCategoryIdForWO = "SELECT ServiceCategoryId FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	/**
	 * SUM returns NULL, not 0, when no discount row matches.
	 */
	public static final String getShortDiscountTotalForWO = "SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOLaborListForWOCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOMaterialListForWOCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOMiscListForWOCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(Specified) = 'y' AND TRIM([Work Performed]) != '' AND Inactive = 'N'";
	/**
	 * All four placeholders take the work order id. Unlike the summarized equipment query, this
	 * one does not require billed quantities to be non-zero.
	 */
	public static final String getShortEquipmentListForWO = "SELECT [Work Performed], [Equipment Id], SignedOffWP FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Work Performed] != '')";
	/**
	 * Entries with the same labor type, technician, equipment, unit price and date merge into one
	 * row. For example, two 1.5 hour entries give one row of 3.0 hours. The inner joins drop labor
	 * rows whose technician or labor type is not in the static lists.
	 */
	public static final String getShortCODWOLaborSummarized = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
	/**
	 * Same as the query above but without the equipment filter, so it takes only the work order
	 * id.
	 */
	public static final String getShortCODWOLaborSummarizedw = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
	
	
	
	/**
	 * The CAST makes stored text such as '0.00' count as zero, so those lines are left out.
	 */
	public static final String getShortCODWOMaterialSummarized = "SELECT [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	public static final String getShortCODWOMaterialSummarizedw = "SELECT [Equipment Id], [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	public static final String getShortCODWOMiscSummarized = "SELECT [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	public static final String getShortCODWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	/**
	 * There is no zero-quantity filter here, so flat rate lines with a quantity of 0 are still
	 * returned.
	 */
	public static final String getShortCODWOFlatRateSummarized = "SELECT [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
	public static final String getShortCODWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getPaymentTotalsShort = "SELECT Amount FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
	
	/**
	 * All five placeholders compare against [Work Order Id]. Equipment is kept only when it is
	 * specified, active, and has non-zero billed labor, material or other charges that are not
	 * signed off, or has work performed text.
	 */
	public static final String getShortWOEquipmentSummarized = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN IN (SELECT RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Work Performed] != ''))";
	/**
	 * Takes six parameters in this order: the work order id five times, then a WOTechRn for the
	 * metrics subquery. The last column joins existing, signed-off and current work performed, and
	 * adds a newline only after a part that is not empty. For example, 'A', '' and 'C' give
	 * "A\nC".
	 */
	public static final String getShortWOEquipmentSummarizedw = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ? AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Work Performed] != '')";
	public static final String getShortWOFlatRateSummarized = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
	public static final String getShortWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	
	public static final String getQuoteEmailsForParent = "SELECT RN FROM wo_quote_email_list WHERE ParentRN = ?";
	public static final String getQuoteScope = "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteScopeWithoutEquip = "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteMaterialTaxTotals = "SELECT Price, Taxable FROM wo_quote_material_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	public static final String getQuoteMiscTaxTotals = "SELECT Price, Taxable FROM wo_quote_other_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	/**
	 * Returns the raw rows; the tax totals are worked out from TaxBase, Quantity and Price by the
	 * caller.
	 */
	public static final String getQuoteFlatRateTaxTotals = "SELECT TaxBase, Taxable, Quantity, Price FROM wo_quote_flat_rate_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	public static final String getQuoteLaborTaxTotals = "SELECT Price, Taxable FROM wo_quote_labor_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	/**
	 * Only discounts applied in either case are counted, and rows with LN 0 are left out. The
	 * result is NULL when nothing matches.
	 */
	public static final String getQuoteDiscountTotal = "SELECT SUM(Discount) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND LOWER(Applied) = 'y' AND LN != 0";
	/**
	 * Finds quotes that have an applied discount, whose scope is transmitted, and whose parent
	 * quote is signed off but not yet transmitted.
	 */
	public static final String getQuoteDiscountWorkOrders = "SELECT [Work Order Id], QuoteScopeRN FROM wo_quote_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_discount_list WHERE Applied = 'y' AND QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y')))";
	public static final String getQuoteScopeRNsForWO = "SELECT QuoteScopeRN FROM wo_quote_list WHERE [Work Order Id] = ?";
	public static final String getQuoteInformation = "SELECT EquipmentId, lower(Transmitted), QuoteId FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteMaterialCount = "SELECT COUNT(*) FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteLaborCount = "SELECT COUNT(*) FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteMiscCount = "SELECT COUNT(*) FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteFlatRateCount = "SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
	public static final String getScopeAndUnitDownForQuote = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteTotal = "SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteOption = "SELECT * FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteTransmitted = "SELECT Transmitted FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteList = "SELECT QuoteScopeRN AS Option, QuoteStatus AS [Quote Status], Total AS [Quote Total], EquipmentId, Scope, ServerRN, QuoteId FROM wo_quote_list WHERE ParentRN = ?";
	
	public static final String getScopeListForParentQuote = "SELECT QuoteScopeRN AS Option, EquipmentId AS [Equip Id], QuoteStatus AS [Quote Status], Total AS [Quote Total], Scope, QuoteId, Transmitted FROM wo_quote_list WHERE ParentRN = ?";
	public static final String getQuoteDiscountRecord = "SELECT * FROM wo_quote_discount_list WHERE RN = ?";
	public static final String getSerialInformation = "SELECT SerialNumber, LocationId FROM static_part_serial_list WHERE InventoryRN = ?";
	public static final String getSerialInfoForMaterialRN = "SELECT PartNumberRN, [Location Id] FROM wo_material_list WHERE RN = ?";
	
	public static final String getRequirementForWOTechRn = "SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
	/**
	 * Widens the given WOTechRn to every WOTechRn that shares a work order with it, then keeps
	 * only open requirements.
	 */
	public static final String getRequirementForWOTechRnByWorkOrder = "SELECT * FROM wo_requirement_list WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
	public static final String getReplacedEquipmentRNs = "SELECT ReplacedWith FROM wo_equipment_list WHERE ReplacedWith != ''";
	/**
	 * SignedOffWP is selected twice and the second copy is always an empty string, so read this
	 * column by position rather than by name. Parameters: equipment id, equipment id, site id.
	 */
	public static final String getReplacedEquipmentEquipment = "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], SignedOffWP, [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, '' AS SignedOffWP, LocationAtSite, CycleCodeFilter, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId FROM wo_equipment_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	public static final String getReplacedEquipmentWorkOrders = "SELECT * FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	public static final String getReplacedEquipmentRecommendations = "SELECT * FROM wo_recommendation_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	/**
	 * Parameters: equipment id, equipment id, site id. Metrics with an empty measurement are left
	 * out.
	 */
	public static final String getReplacedEquipmentMetrics = "SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn AND MetricsMeasurement != '' AND EquipmentId = ? AND wo_list.WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";

	public static final String getRescheduledMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'reschedule_wo'";
	public static final String getReqResourceMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'required_resources'";

}
