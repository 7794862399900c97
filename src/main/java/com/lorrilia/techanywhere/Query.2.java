package com.lorrilia.techanywhere;

public class Query {

    /**
     * No % is added in SQL, so callers must put wildcards into the six patterns. Bind the work
     * order id first, then the six patterns.
     */
    public static final String getEquipmentListForEquipScreenFiltered = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract]"
            +
            ", WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'"
            +
            " AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?)" +
            " ORDER BY lower([Equipment Id])";

    //Gets Equip Fields
    public static final String getEquipmentManufacturerAndModel = "SELECT Manufacturer, Model FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";

    /**
     * Metrics and PCR always come back as empty strings from this query.
     */
    public static final String getEquipmentDetailForWO = "SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, " +
            "StartupDate, Size, UnitofMeasure, '' AS Metrics, UnderContract, [Warranty Expires], [PM Agreement Type], '' AS PCR, LocationAtSite, BarCodeId FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? AND RN = ?";

    /**
     * Specified must be exactly lowercase 'y' here, unlike the lists that use lower(specified).
     */
    public static final String getEquipmentDetailsForCompleteCheck = "SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, " +
            "StartupDate, Size, UnitofMeasure, [Metrics Id], UnderContract, WarrantyEnd, [PM Agreement Type], [PCRTableRN], LocationAtSite FROM wo_equipment_list " +
            "WHERE Specified = 'y' AND [Work Order Id] = ?";

    public static final String getEquipmentIdsForWO = "SELECT [Equipment Id] as [Equip/Service Id], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'";
    public static final String getEquipmentRecords = "SELECT * FROM wo_equipment_list WHERE RN = ?";
    public static final String getEquipmentRecord = "SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    public static final String getEquipWorkRequestedForWO = "SELECT [Equipment Id], [Equipment Name], Model, [Serial Number], WorkRequested, EstHours FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y'";

    public static final String getEquipmentSpecifiedFlag = "SELECT Specified FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    /**
     * Only rows with a non-empty, non-NULL [Work Performed] are returned.
     */
    public static final String getEquipmentTransmitted = "SELECT Transmitted, RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND [Work Performed] != ''";

    public static final String getEquipmentListForWO = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])";
    public static final String getEquipmentListForEquipScreen = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract]"
            +
            ", WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])";

    public static final String getEquipmentListForCompletedWorkOrder = "SELECT wo_equipment_list.[Equipment Id] FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = ? AND wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_equipment_list.Specified = 'y'";

    //Gets the RN of equipment list
    public static final String getEquipmentRN = "SELECT RN FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
    public static final String getEquipmentForDBVerification = "SELECT * FROM wo_equipment_list LIMIT 1";

    public static final String getEquipmentIdForRN = "SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?";
    public static final String getEquipmentIdForRNWithWO = "SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    /**
     * Takes no parameters and covers every work order not completed or cancelled. Inactive
     * excludes only uppercase 'Y', and Specified and Status compare case-sensitively.
     */
    public static final String getEquipmentListWithRN = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id], wo_equipment_list.[CycleCodeFilter]"
            +
            " FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id]" +
            " AND wo_equipment_list.Specified = 'y' AND wo_equipment_list.Inactive != 'Y' AND wo_list.Status != 'completed' AND wo_list.Status != 'cancelled'";

    /**
     * SQLite LIKE ignores ASCII case, so RN values starting with 'qa' match as well.
     */
    public static final String getExistingQA = "SELECT * FROM wo_closing_script_list WHERE [Work Order Id] = ? AND LOWER(Transmitted) = 'n' AND RN LIKE 'QA%'";

    //Flat Rate Count
    public static final String getFlatRateCount = "SELECT COUNT(*) FROM static_flat_rate_list";

    public static final String getEquipmentCountForWO = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'";

    public static final String getFixedFeeForWOTechRN = "SELECT FixedFee FROM wo_list WHERE WOTechRN = ?";

    // Material Item Queries
    public static final String getMaterialItemForRN = "SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?";
    /**
     * QuoteRN is turned into the parent quote's RN. An empty QuoteRN gives '', and a QuoteRN with
     * no matching quote scope gives NULL.
     */
    public static final String getMaterialItemForRNCOD = "SELECT Quantity, [Part Number], Description, [Location Id], [PO#], [Unit Price], BillQty, Price, Taxable, PartSerialNumber, Date, " +
            "CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " +
            "Transmitted, SignedOff FROM wo_material_list WHERE RN = ?";

    //Flat Rate Item Queries
    public static final String getFlatRateItemForRN = "SELECT Quantity, [Flat Rate Id], Description, [Price Level], [Unit Price], Price, Taxable, " +
            "CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " +
            "Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?";

    //Labor Item Queries
    public static final String getLaborItemForRN = "SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, BillHours, Description FROM wo_labor_list, static_technician_list" +
            " WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?";
    public static final String getLaborItemForRNCOD = "SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, [Unit Price], BillHours, Price, Taxable, " +
            "CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " +
            "Description FROM wo_labor_list, static_technician_list" +
            " WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?";

    //Equipment Detail Queries
    public static final String getEquipmentSummarizedForQuote = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    /**
     * Rows whose measurement is blank or only whitespace count as uncompleted. NULL measurements
     * are not returned.
     */
    public static final String getEquipIdOfUncompletedMetrics = "SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ";
    /**
     * Binds four values in this order: EquipmentId, WOTechRn for the subquery, then EquipmentId,
     * WOTechRn for the outer query. CATEGORY holds DescCategory only on the lowest-RN filled row
     * of each category and '' on the rest, so it shows once per group. The substr skips the
     * category text plus one following character, so with DescCategory 'Temp' (length 4) a
     * Description of 'Temp Supply' is read from position 6 and gives 'Supply'.
     */
    public static final String getFulfilledMetricsForWO = "SELECT CASE WHEN RN IN (SELECT MIN(RN) FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' GROUP BY DescCategory) THEN DescCategory ELSE '' END AS CATEGORY"
            +
            ", substr(Description, length(DescCategory)+2, length(Description)) as Description, MetricsMeasurement FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != ''"
            +
            " ORDER BY LOWER(DescCategory), RN";

    public static final String getFileLocationFromStaticDocumentList = "SELECT FileLocation FROM static_document_list";

    //Flat Rate Queries
    public static final String getFlatRateScopeOfServices = "SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    public static final String getEstHoursForFlatRate = "SELECT [Estimated Hours] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    public static final String getFlatRateFromRN = "SELECT Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?";
    public static final String getFlatRateIdFromRN = "SELECT [Flat Rate Id] FROM wo_flat_rate_list WHERE RN = ?";
    public static final String getFlatRateIdForFlatRateQuote = "SELECT FlatRateId FROM wo_quote_flat_rate_list WHERE RN = ?";
    public static final String getFlatRateListCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getFlatRateMaterials = "SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'";

    public static final String getFRScopeForId = "SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * SUM returns NULL, not 0, when no rows match. Rows with NULL [PO#] or NULL ServerPO are left
     * out too, because a comparison with NULL is never true.
     */
    public static final String getExistingPOMaterialTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_material_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id] = ?";

    /**
     * Same NULL rules as getExistingPOMaterialTotal, applied to wo_other_list.
     */
    public static final String getExistingPOMiscTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_other_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id]  = ?";

    //Labor Type Queries
    public static final String getLaborTypeDescription = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE [Labor Type Id] = ?";

    public static final String getLaborTypeIdAndDescriptionFromRN = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = ?";

    public static final String getLaborTypeList = "SELECT [Labor Type Id], Description FROM static_labor_type_list";
    public static final String getLaborTypeListByJobUse = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ?";

    /**
     * With SQLite concatenation, one NULL among Street, City, State or Zip makes the whole address
     * NULL. A work order is identified by id, date and time together.
     */
    public static final String getLocationForWorkOrderOrder = "SELECT Street || ', ' || City || ', ' || State || ' ' || Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

    public static final String getLeakLocationIdFromRN = "SELECT LeakLocationId, LeakLocationDescription FROM static_leak_location_list WHERE LeakLocationRN = ?";

    public static final String getLeakFaultIdFromRN = "SELECT LeakFaultId, LeakFaultDescription FROM static_leak_fault_list WHERE LeakFaultRN = ?";

    public static final String getLeakActionIdFromRN = "SELECT LeakActionId, LeakActionDescription FROM static_leak_action_list WHERE LeakActionRN = ?";

    public static final String getLocalWorkOrdersExcludingCompletedAndCancelled = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled'";


    /**
     * SUM gives NULL, not 0, when no labor matches the date.
     */
    public static final String getLaborTotalForDate = "SELECT SUM(Hours) FROM wo_labor_list WHERE Date = ?";

    public static final String getLaborTotalForPeriodId = "SELECT SUM(Hours) FROM wo_labor_list WHERE [Period Id] = ?";

    /**
     * Returns one total per pay type. A date with no labor gives no rows.
     */
    public static final String getLaborTotalGroupedForDate = "SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]";

    /**
     * Offers only the three labor types stored on the technician's row, and only those with JobUse
     * 'All' or 'Direct'.
     */
    public static final String getLimitedLaborTypesForTechnician = "SELECT [Labor Type Id], Description FROM static_technician_list, static_labor_type_list WHERE [Tech Name] = ? AND static_labor_type_list.[Labor Type Id] IN (LaborRate, LaborRateOT, LaborRateDT) AND JobUse IN ('All', 'Direct')";
    /**
     * Same as getLimitedLaborTypesForTechnician but for JobUse 'All' or 'Indirect'.
     */
    public static final String getLimitedLaborTypesForTechnicianForOverhead = "SELECT [Labor Type Id], Description FROM static_technician_list, static_labor_type_list WHERE [Tech Name] = ? AND static_labor_type_list.[Labor Type Id] IN (LaborRate, LaborRateOT, LaborRateDT) AND JobUse IN ('All', 'Indirect')";

    /**
     * Offers only the technician's three pay types that have JobUse 'All' or 'Direct'.
     */
    public static final String getLimitedPayTypesForTechnician = "SELECT [Pay Type Id] FROM static_pay_type_list, static_technician_list WHERE [Tech Name] = ? AND [Pay Type Id] IN (PayType, PayTypeOT, PayTypeDT) AND JobUse IN ('All', 'Direct') ";
    /**
     * Same as getLimitedPayTypesForTechnician but for JobUse 'All' or 'Indirect'.
     */
    public static final String getLimitedPayTypesForTechnicianForOverhead = "SELECT [Pay Type Id] FROM static_pay_type_list, static_technician_list WHERE [Tech Name] = ? AND [Pay Type Id] IN (PayType, PayTypeOT, PayTypeDT) AND JobUse IN ('All', 'Indirect') ";

    /**
     * Returns the lowest unsigned RN, or NULL when there is none.
     */
    public static final String getLatestParentQuotesForWorkOrder = "SELECT MIN(RN) FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";

    /**
     * RN is cast so MAX compares numbers. As text, '9' sorts above '10'; cast, 10 wins. The result
     * is NULL when no status change matches.
     */
    public static final String getLatestStatusChangeRNForWorkOrder = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?";

    /**
     * Same numeric MAX as getLatestStatusChangeRNForWorkOrder, with the status fixed to 'end day
     * travel'.
     */
    public static final String getLatestEndDayTravelStatusChangeRNForWorkOrder = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = 'end day travel' AND [Work Order Id] = ?";

    /**
     * The first row has the latest DateTimeChanged.
     */
    public static final String getLatestFromStatusChangeList = "SELECT * FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ? ORDER BY DateTimeChanged DESC";

    public static final String getLeakActions = "SELECT * FROM static_leak_action_list";
    public static final String getLeakFaults = "SELECT * FROM static_leak_fault_list";
    public static final String getLeakLocations = "SELECT * FROM static_leak_location_list";

    public static final String getLaborListForQuote = "SELECT Hours, LaborTypeId AS [Labor Rate], Description, RN FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
    public static final String getLaborListStarForQuote = "SELECT * FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";

    public static final String getFlatRateGroups = "SELECT [Group Id], [Group Name] FROM static_flat_rate_group_list";

    /**
     * Joins wo_sorting by status. Work orders whose status has no wo_sorting row are left out. The
     * three parameters are statuses to exclude.
     */
    public static final String getJoin0OpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list JOIN wo_sorting ON wo_list.Status = wo_sorting.JoinValue " +
            "WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank, Status";

    /**
     * The address column has the same NULL rule as getLocationForWorkOrderOrder.
     */
    public static final String getJoin0OpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], " +
            "[Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip " +
            "FROM wo_list JOIN wo_sorting ON wo_list.Status = wo_sorting.JoinValue " +
            "WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank, Status";

    /**
     * Joins on the work order id alone, so every schedule of a work order takes that id's
     * JoinRank.
     */
    public static final String getJoin1OpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list " +
            "JOIN wo_sorting ON wo_list.[Work Order Id] = wo_sorting.JoinValue WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank";

    /**
     * wo_sorting.JoinValue must be built as id|date|time in exactly this format, because one work
     * order id can appear with several schedules. A row with no matching JoinValue is dropped by
     * the inner join.
     */
    public static final String getJoin1OpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip " +
            "FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] " +
            "= wo_sorting.JoinValue WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank";

    /**
     * Same composite join key as getJoin1OpenTabWOsWithWOName. [Work Code] comes last here, not
     * second, so callers reading columns by index must allow for that.
     */
    public static final String getJoin1PendingTabWOsWithWOName = "SELECT [Work Order Id], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, " +
            "Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code] " +
            "FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] " +
            "= wo_sorting.JoinValue WHERE Status= ? ORDER BY JoinRank";

    public static final String getFlatRateListForQuote = "SELECT Quantity, FlatRateId AS [Flat Rate], Description, RN FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    /**
     * The work order is matched on id, date and time together, and joined to its job through
     * JobRn.
     */
    public static final String getJobId = "SELECT JobId FROM wo_list as w, static_job_list as s WHERE s.JobRn = w.JobRn AND [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

    public static final String getLaborStartStopTimes = "SELECT StartTime, StopTime FROM wo_labor_list WHERE RN = ?";

    public static final String getFRDescriptionForId = "SELECT Description FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * CheckFlag is 'y' once a line is transmitted or signed off. Sorting on it puts open ('n')
     * lines first.
     */
    public static final String getFlatRateListForWOEquip = "SELECT Quantity, [Flat Rate Id], Description, RN, CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag";
    public static final String getFlatRateListForWOCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ?";

    /**
     * The literal 'n' is an unnamed column at index 6, ahead of CheckFlag. Open lines sort first.
     */
    public static final String getLaborListForWOEquip = "SELECT [Technician Id] AS Technician, Hours, [Labor Type Id] AS [Labor Rate], [Pay Type Id] AS [Pay Type], Date, RN, 'n', " +
            "CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag  " +
            "FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag";
    public static final String getLaborListForWOCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ?";
    public static final String getLaborListCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    //SQL Query to populate total for quotes
    public static final String getLaborSummarizedForQuote = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
    public static final String getFlatRateSummarizedForQuote = "SELECT FlatRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    public static final String getLaborItemForRNQuote = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price, Taxable FROM wo_quote_labor_list WHERE RN = ?";
    public static final String getFlatRateItemForRNQuote = "SELECT Quantity, FlatRateId, Description, PriceLevel, Taxable FROM wo_quote_flat_rate_list WHERE RN = ?";

    //SQL Query to populate Flat Rate details for quotes
    public static final String getFlatRateListStarForQuote = "SELECT * FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    //SQL Query for Tax Values
    public static final String getLaborTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";

    public static final String getLaborQuoteLinesForFlatRateRN = "SELECT Hours, RN FROM wo_quote_labor_list WHERE FlatRateRN = ?";
}
