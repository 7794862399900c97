package com.lorrilia.techanywhere;

/**
 * Holds SQL text as constants. Each ? is bound positionally by the caller, and bracketed names
 * quote column names that contain spaces.
 */
public class Query {

    /**
     * The join and the status subquery together keep only completed or cancelled orders. lower()
     * lets both 'n' and 'N' count as untransmitted, and empty measurements are left out.
     */
    public static final String getUntransmittedValuesForMetrics_LONG = "SELECT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.Description, wo_metrics_list.MetricsDate, wo_metrics_list.MetricsMeasurement, wo_metrics_list.DescCategory, wo_metrics_list.DescDetail, wo_metrics_list.StaticMetricsRN, wo_metrics_list.RN, wo_metrics_list.Transmitted FROM wo_metrics_list, wo_list " +
            "WHERE wo_metrics_list.WOTechRN = wo_list.WOTechRN " +
            "AND lower(wo_metrics_list.Transmitted) = 'n' " +
            "AND wo_metrics_list.WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) " +
            "AND MetricsMeasurement != ''";
    /**
     * DISTINCT over fewer columns than the long form. Readings that agree on order, equipment,
     * date, static metric and measurement collapse into one row.
     */
    public static final String getUntransmittedValuesForMetrics_SHORT = "SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list " +
            "WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn " +
            "AND  lower(wo_metrics_list.Transmitted) = 'n' " +
            "AND wo_metrics_list.WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) " +
            "AND MetricsMeasurement != ''";
    /**
     * Only a lowercase 'n' matches here, unlike the metrics queries, which apply lower().
     */
    public static final String getUntransmittedValuesForQuote = "SELECT * FROM wo_quote_list " +
            "WHERE WorkOrderId = ? " +
            "AND QuoteScopeRN = ? " +
            "AND Transmitted = 'n'";
    /**
     * lower() accepts either case of 'n', and rows come back sorted by work order id.
     */
    public static final String getUntransmittedWorkOrders = "SELECT * FROM wo_list " +
            "WHERE lower(Transmitted) = 'n' " +
            "AND (Status = 'completed' OR Status = 'cancelled') ORDER BY [Work Order Id]";
    public static final String getUoMFromPartNumber = "SELECT UnitOfMeasurement FROM static_part_list " +
            "WHERE [Part Number] = ?";
    public static final String getUrl = "SELECT value FROM persistent_dictionary WHERE key = 'url'";
    /**
     * One row per matching material line, so a part that appears on several material lines comes
     * back several times.
     */
    public static final String getUsedRequisitionedParts = "SELECT m.[Part Number], m.[Equipment Id] " +
            "FROM wo_requisitioning_parts_list AS r, wo_material_list AS m " +
            "WHERE m.[Work Order Id] = r.[Work Order Id] " +
            "AND m.[Part Number] = r.[Part Number] " +
            "AND r.[Work Order Id] = ?";
    public static final String getVendorIdFromVendorLookup = "SELECT [Vendor Id] FROM static_vendor_list WHERE [Vendor Lookup] = ?";
    public static final String getVendorLookups = "SELECT [Vendor Lookup] FROM static_vendor_list";
    public static final String getVendorNoInventory = "SELECT NoInventory FROM static_vendor_list WHERE [Vendor Id] = ?";
    public static final String getWOAddress = "SELECT Street, City, State, Zip FROM wo_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Date Scheduled] = ?";
    public static final String getWOAddressAndZip = "SELECT Street, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    /**
     * LIMIT 1 reads at most one row. Preparing the statement fails if the table does not exist.
     */
    public static final String getWOCollateralListForDBVerification = "SELECT * FROM wo_collateral_list LIMIT 1";
    public static final String getWODiscountListForDBVerification = "SELECT * FROM wo_discount_list LIMIT 1";
    /**
     * UNION needs both halves to have the same column count and order, and it drops duplicate
     * rows. Bind four values in order: order id, equipment id, order id, equipment id. ORDER BY
     * Type puts 'Material' rows before 'Misc'.
     */
    public static final String getWOEquipRR = "SELECT 'Material' as Type, Quantity, [Part Number] as Item, Description, RN " +
            "FROM wo_rr_material_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND Transmitted = 'n' " +
            "UNION " +
            "SELECT 'Misc' as Type, Quantity, [Other Rate Id] as Item, [Other Rate Description] as Description, RN " +
            "FROM wo_rr_other_list " +
            " WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND  Transmitted = 'n' " +
            "ORDER BY Type";
    public static final String getWOEquipReqParts = "" +
            "SELECT [Equipment Id] as [For Equipment], Quantity, [Part Number], [Part Description] FROM wo_requisitioning_parts_list WHERE [Work Order Id] = ?";
    public static final String getWOEquipmentList = "SELECT * FROM wo_equipment_list";
    public static final String getWOEquipmentSpecifiedRNs = "SELECT [Equipment Id] FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? " +
            "AND Specified = 'y'";
    /**
     * All four placeholders take the same work order id. Equipment qualifies when it has nonzero
     * billed labor, material or other charges, or any work-performed text.
     */
    public static final String getWOEquipmentSummarized = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' " +
            "AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Work Performed] != '' OR SignedOffWP != '' OR ExistingWorkPerformed != '')";
    /**
     * Six placeholders: the first five take the work order id, the sixth takes a WOTechRn. The
     * concatenation adds a newline only after a non-empty part, so 'A', '', 'B' gives "A\nB". A
     * NULL in any of the three makes the whole column NULL under SQL || rules.
     */
    public static final String getWOEquipmentSummarizedw = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], " +
            "ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] " +
            "FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' " +
            "AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ?) " +
            "OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '') " +
            "OR [Work Performed] != '' OR SignedOffWP != ''  " +
            "OR ExistingWorkPerformed != '')";
    public static final String getWOFlatRateListForDBVerification = "SELECT * FROM wo_flat_rate_list LIMIT 1";
    public static final String getWOFlatRateSummarized = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ?";
    public static final String getWOIdandDateScheduledForWorkOrders = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled], JobRn, Dispatcher, [Call Seq], ClientNTE, SubNTE, COD, CallType, [Work Requested], DispatcherComments FROM wo_list";
    /**
     * The LEFT JOIN keeps orders with no matching job, and the CASE returns '' instead of NULL for
     * them. Bind order id, date and time, in that order.
     */
    public static final String getWOInfo = "SELECT [Site Name],Street,City,State,Zip,Contact, Phone,Fax,[Date Scheduled],[Time Scheduled], [Est Hours], [Work Code], PONumber, ClientNTE, [Work Requested], DispatchNote, WOComments, BillingComments, Directions, ReceiptEmailTo, AccountManager, SalesRep, Dispatcher, SubNTE, ARTerms, DispatcherComments, DefaultTech, SiteId, DateCreated, StoreNumber, IVRInstructions,[Customer Name], CASE WHEN JobName IS NULL THEN '' ELSE JobName END FROM wo_list LEFT JOIN static_job_list ON wo_list.JobRn = static_job_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    /**
     * The inner join means an order whose JobRn has no job row returns nothing.
     */
    public static final String getWOJobInfo = "SELECT CallType, Contact, DateCreated, PONumber, JobId FROM wo_list, static_job_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND wo_list.JobRn = static_job_list.JobRn";
    public static final String getWOLaborListForDBVerification = "SELECT * FROM wo_labor_list LIMIT 1";
    /**
     * Zero-hour rows are dropped before summing, and hours are totalled per labor type,
     * technician, equipment and date. The inner joins drop labor rows whose type or technician is
     * absent from the static tables.
     */
    public static final String getWOLaborSummarized = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours " +
            "FROM wo_labor_list, static_labor_type_list, static_technician_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] " +
            "AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] " +
            "AND CAST(BillHours AS REAL) != 0 " +
            "GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date " +
            "ORDER BY Date";
    /**
     * Same totals as getWOLaborSummarized, but across all equipment on the order.
     */
    public static final String getWOLaborSummarizedw = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS [Hours] " +
            "FROM wo_labor_list, static_labor_type_list, static_technician_list " +
            "WHERE [Work Order Id] = ? " +
            "AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] " +
            "AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] " +
            "AND CAST(BillHours AS REAL) != 0 " +
            "GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], Date " +
            "ORDER BY Date";
    public static final String getWOListForDBVerification = "SELECT * FROM wo_list LIMIT 1";
    public static final String getWOMaterialList = "SELECT * FROM wo_material_list WHERE [PO#] != ''";
    public static final String getWOMaterialListForDBVerification = "SELECT * FROM wo_material_list LIMIT 1";
    public static final String getWOMaterialSummarized = "SELECT BillQty, [Part Number], Description FROM wo_material_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    public static final String getWOMaterialSummarizedw = "SELECT [Equipment Id], [Part Number], Description, BillQty FROM wo_material_list " +
            "WHERE [Work Order Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    public static final String getWOMiscSummarized = "SELECT BillQty, [Other Rate Id], [Other Rate Description] FROM wo_other_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    public static final String getWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list " +
            "WHERE [Work Order Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    public static final String getWOOtherList = "SELECT * FROM wo_other_list WHERE [PO#] != ''";
    public static final String getWOOtherListForDBVerification = "SELECT * FROM wo_other_list LIMIT 1";
    public static final String getWOPOListForDBVerification = "SELECT * FROM wo_po_list LIMIT 1";
    public static final String getWOParentQuoteListForDBVerification = "SELECT * FROM wo_parent_quote_list LIMIT 1";
    public static final String getWOQuoteCollateralListForDBVerification = "SELECT * FROM wo_quote_collateral_list LIMIT 1";
    public static final String getWOReceiptEmailAddress = "SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?";
    public static final String getWORecommendations = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWORecommendationsRN = "SELECT Recommendation, RN FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWOSignature = "SELECT Signature, [First Name], [Last Name] FROM wo_signature_list WHERE [Work Order Id] = ?";
    /**
     * COUNT(*) always returns exactly one row, which is 0 when nothing matches.
     */
    public static final String getWOSignatureCount = "SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?";
    public static final String getWOStatus = "SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    public static final String getWOStatusChangeListForDBVerification = "SELECT * FROM wo_status_change_list LIMIT 1";
    public static final String getWOSummarized = "SELECT Contact, Phone, [Site Name], Street, City, State, [Work Requested] FROM wo_list " +
            "WHERE [Work Order Id] = ?";
    public static final String getWOTechRNForWO = "SELECT WOTechRN FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * DISTINCT yields one row per WOTechRn even when many metrics rows share it.
     */
    public static final String getWOTechRnforWorkOrder = "SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?";
    public static final String getWOWorkPerformed = "SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWPForSignedOffWP = "SELECT ExistingWorkPerformed, SignedOffWP, [Work Order Id], [Equipment Id] FROM wo_equipment_list WHERE Transmitted = 'n' " +
            "AND SignedOffWP != ''";
    public static final String getWarrantyEndDateForEquip = "SELECT WarrantyEnd FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?";
    /**
     * Joins on WorkCodeId = [Work Code] to find the cycle filter for the order's work code.
     */
    public static final String getWorkCodeCycleFilterFromWOTechRn = "SELECT CycleCodeFilter FROM static_work_code_list, wo_list WHERE WorkCodeId = [Work Code] AND WOTechRn = ?";
    public static final String getWorkCodeDesc = "SELECT WorkCodeDescription FROM static_work_code_list WHERE WorkCodeId = ?";
    public static final String getWorkCodeForNewWO = "SELECT WorkCode FROM wo_new_call WHERE RN = ?";
    public static final String getWorkCodeForWO = "SELECT [Work Code] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    public static final String getWorkCodes = "SELECT WorkCodeId, WorkCodeDescription FROM static_work_code_list " +
            "WHERE NewWODisplayable = 'Y'";
    public static final String getWorkCodesForServiceCategory = "SELECT WorkCodeId, WorkCodeDescription FROM static_work_code_list " +
            "WHERE ServiceCategoryId = ? " +
            "AND NewWODisplayable = 'Y'";
    /**
     * The result is lowercased, so callers can compare against lowercase text.
     */
    public static final String getWorkOrderCOD = "SELECT lower(COD) FROM wo_list WHERE [Work Order Id] = ?";
    public static final String getWorkOrderForStatusChangeRN = "SELECT [Work Order Id] FROM wo_status_change_list WHERE RN = ?";
    public static final String getWorkOrderIds = "SELECT [Work Order Id], [Date Scheduled], [Time Scheduled] FROM wo_list ORDER BY [Date Scheduled], [Time Scheduled]";
    public static final String getWorkOrderJobRN = "SELECT JobRN FROM wo_list WHERE [Work Order Id] = ?";
    public static final String getWorkOrderStatuses = "SELECT DISTINCT Status FROM wo_list";
    public static final String getWorkOrderTaxable = "SELECT Taxable FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Bind the equipment RN first, then the work order id to leave out.
     */
    public static final String getWorkOrderWithSpecifiedEquipment = "SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERe RN = ? AND Specified = 'y' AND [Work Order Id] != ?";
    /**
     * Sums Hours, not BillHours, for one technician on one date, with one row per order, labor
     * type and pay type.
     */
    public static final String getWorkOrdersForDate = "SELECT [Work Order Id], SUM(Hours), [Labor Type Id], [Pay Type Id] FROM wo_labor_list " +
            "WHERE [Technician Id] = ? and Date = ? " +
            "GROUP BY [Work Order Id], [Labor Type Id], [Pay Type Id]";
    public static final String getWorkOrdersForEquipment = "SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?";
    /**
     * LOWER makes the status exclusion ignore case. The address column is built as "street city,
     * state zip", and the status column as "status / server status".
     */
    public static final String getWorkOrdersForNextWOSearch = "SELECT [Work Order Id], [Work Code], WorkOrderName, [Site Name], [Date Scheduled], [Time Scheduled], Street || ' ' || City || ', ' || State || ' ' || Zip, Status || ' / ' || ServerStatus " +
            "FROM wo_list " +
            "WHERE [Work Order Id] != ? " +
            "AND LOWER(Status) NOT IN ('completed', 'cancelled', 'rescheduled')";
    public static final String getWorkPerformed = "SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWorkPerformedForEquip = "SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
    /**
     * TRIM makes whitespace-only text count as empty. lower() accepts 'y' or 'Y' for specified,
     * while Inactive must be exactly 'N'.
     */
    public static final String getWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? " +
            "AND lower(specified) = 'y' " +
            "AND TRIM([Work Performed]) = '' " +
            "AND Inactive = 'N'";
    public static final String getWorkRequested = "SELECT WorkRequested FROM wo_new_call WHERE RN = ?";
    public static final String getXOEyeCustomer = "SELECT [Customer Name] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    public static final String getXOEyeEquipInfo = "SELECT Model, Manufacturer FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
    public static final String getXOEyeWOInfo = "SELECT [Work Code], SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Always returns one row; a nonzero count means this RN has a transmitted collateral row.
     */
    public static final String hasCollateralTransmitted = "SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND Transmitted = 'y'";
    public static final String hasQuoteCollateralTransmitted = "SELECT COUNT(*) FROM wo_quote_collateral_list WHERE RN = ? AND Transmitted = 'y'";
    /**
     * The insert has no column list, so it depends on wo_new_call having exactly eleven columns in
     * this order. The first and tenth values are bound, and the rest are fixed literals.
     */
    public static final String insertBlankNewWO = "INSERT INTO wo_new_call VALUES (?, '', '', '', '', '', 'Select Date Scheduled', 'Select Time Scheduled', 'Search Equipment', ?, '')";
    /**
     * Every one of the five columns gets an empty string.
     */
    public static final String insertBlankRecommendation = "INSERT INTO wo_recommendation_list VALUES ('', '', '', '', '')";
    /**
     * Eight columns, with the seventh fixed at 'n'.
     */
    public static final String insertBreak = "INSERT INTO wo_break_list VALUES (?, ?, ?, ?, ?, ?, 'n', ?)";
    /**
     * Transmitted is always 'n' on insert. Eight values are bound, including the two viewable
     * flags.
     */
    public static final String insertCollateral = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)";
    public static final String insertCollateralIncludingTransmitted = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,?,?)";
    public static final String insertCollateralQuote = "INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)";
    public static final String insertCollateralUploads = "INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)";
    /**
     * New discounts are always untransmitted, not signed off, with Taxable '0'. Seven values are
     * bound.
     */
    public static final String insertDiscount = "INSERT INTO wo_discount_list ([Work Order Id], TotalBefore, Discount, TotalAfter, Description, DiscountPercentage, Transmitted, RN, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, 'n', ?, 'n', '0')";
    /**
     * Sixteen columns and fifteen placeholders. The caller binds Transmitted, SignedOff is always
     * 'n', and QuoteRN is the last bound value.
     */
    public static final String insertFlatRate = "INSERT INTO wo_flat_rate_list ([Work Order Id], [Equipment Id], [Flat Rate Id], Description, Quantity, [Price Level], [Unit Price], Price, Taxable, Date, Transmitted, RN, [Tax Base], ScopeOfServices, SignedOff, QuoteRN) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'n',?)";
    /**
     * Thirteen values are bound, and Transmitted is always 'n'.
     */
    public static final String insertFlatRateQuote = "INSERT INTO wo_quote_flat_rate_list ([Work Order Id], EquipmentId, FlatRateId, Quantity, Description, PriceLevel, UnitPrice, Price, Taxable, RN, TaxBase, ScopeOfServices, QuoteScopeRN, Transmitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n')";
    /**
     * Same positional layout as insertBlankNewWO: eleven values bound in table column order.
     */
    public static final String insertFullNewWO = "INSERT INTO wo_new_call VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
}
