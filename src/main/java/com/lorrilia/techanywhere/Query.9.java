package com.lorrilia.techanywhere;

import java.util.ArrayList;

public class Query {

    //region METADATA QUERIES

    public static String getConfigDetailsforTech() {
        String query = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = 'config'";
        return query;
    }

    //endregion

    //region PUBLIC QUERIES

    public static final String updateUrl = "UPDATE persistent_dictionary SET value = ? WHERE key = 'url'";
    public static final String updateWorkRequested = "UPDATE wo_new_call SET WorkRequested = ? WHERE RN = ?";
    public static final String updateWOComments = "UPDATE wo_list SET WOComments = ? WHERE SiteId = ?";
    public static final String updateWOEmail = "UPDATE wo_list SET ReceiptEmailTo = ? WHERE SiteId = ?";
    /**
     * Resets Transmitted to 'n' so the edited row is sent again. Bind order: work performed, work
     * order id, equipment id.
     */
    public static final String updateWorkPerformed = "UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Leaves Transmitted unchanged, unlike updateWorkPerformed.
     */
    public static final String updateWorkPerformedAlone = "UPDATE wo_equipment_list SET [Work Performed] = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String updateWorkPerformedForMessage = "UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Bind order: work performed, work, cause and resolution code RNs, work order id, equipment
     * id.
     */
    public static final String updateWorkPerformedWithPCR = "UPDATE wo_equipment_list SET [Work Performed] = ?, WorkCodeRN = ?, CauseCodeRN = ?, ResolutionCodeRN = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    //endregion

    //region TRANSMITION QUERIES

    //region MARKDOWN DATA

    public static String getMessageQueueForType(String messageType_) {

        // Single quotes are doubled so the value stays inside the SQL string literal.
        String getMessageQueueForTypeQuery = "SELECT * FROM message_queue WHERE QueueName = '" + String.valueOf(messageType_).replace("'", "''") + "' ORDER BY TimeStamp";
        return getMessageQueueForTypeQuery;

    }

    public static final String getReplacedEquipmentChildTable(String tableName) {

        // Bind order is equipment id, equipment id, site id. The subquery limits rows to work
        // orders at that site which include the equipment.
        String getChildTableRecordQuery = "SELECT * FROM " + tableName
                + " WHERE LOWER(SignedOff) = 'y' AND LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON "
                + "wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return getChildTableRecordQuery;

    }

    public static final String updateSignedOffEquipmentChildTable(String tableName) {

        // Same bind order as getReplacedEquipmentChildTable: equipment id, equipment id, site id.
        String updateChildTableRecordQuery = "UPDATE " + tableName + " SET SignedOff = 'y' WHERE [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list "
                + "ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return updateChildTableRecordQuery;

    }

    public static final String updateTransmittedEquipmentChildTable(String tableName) {

        // Same bind order as getReplacedEquipmentChildTable: equipment id, equipment id, site id.
        String updateChildTableRecordQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list "
                + "ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return updateChildTableRecordQuery;

    }

    /**
     * Appends to SignedOffWP the existing text, a newline if that text is non-blank, then Work
     * Performed, another newline if that is non-blank, then the site line. For example, "Checked",
     * "Swapped unit" and site S1 give "Checked\nSwapped unit\nReplaced Equipment on S1". A NULL in
     * either column makes the whole result NULL under SQL concatenation. Bind order: equipment id,
     * equipment id, site id.
     */
    public static final String updateReplacedEquipmentSignedOffWorkPerformed(String siteId) {

        // Single quotes are doubled so the value stays inside the SQL string literal.
        String updateReplacedEquipmentQuery = "UPDATE wo_equipment_list SET SignedOffWP = SignedOffWP || " +
                "CASE WHEN TRIM(SignedOffWP) = '' THEN '' ELSE '\n' END || " +
                "[Work Performed] || CASE WHEN TRIM([Work Performed]) = '' THEN '' ELSE '\n' END || " +
                "'Replaced Equipment on " +
                String.valueOf(siteId).replace("'", "''") +
                "' WHERE [Equipment Id] = ? AND [Work Order Id] IN " +
                "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list " +
                "JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] " +
                "WHERE [Equipment Id] = ? AND SiteId = ?)";
        return updateReplacedEquipmentQuery;

    }

    public static final String getFlatRateTaxBase(String siteId) {

        // siteId becomes part of the column name, so site "2" reads TaxBase2. The value must match
        // an existing column suffix.
        String getFlatRateTaxBase = "SELECT TaxBase" +
                siteId +
                " FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";
        return getFlatRateTaxBase;

    }

    public static final String getFlatRatePretax(String siteId) {

        // siteId becomes part of the column name, so site "2" reads PreTaxPrice2.
        String getFlatRatePretaxQuery = "SELECT PreTaxPrice" +
                siteId +
                " FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";
        return getFlatRatePretaxQuery;

    }

    public static String sendAnyUntransmittedValuesForTable(String tableName) {

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(Transmitted) = 'n'";
        return getUntransmittedValuesQuery;

    }

    public static String sendAnyUntransmittedValuesForPOTable(String tableName) {

        // Only rows whose PO# exists in wo_po_list are returned; rows for other POs stay
        // untransmitted.
        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(" + tableName + ".Transmitted) = 'n'"
                + " AND " + tableName + ".[PO#] IN (SELECT [PO#] FROM wo_po_list)";
        return getUntransmittedValuesQuery;

    }

    public static String updateTransmittedValuesForAnyUntransmitted(String tableName) {

        // Marks every untransmitted row in the table, with no work order status filter.
        String updateTransmittedValuesQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE Transmitted = 'n'";
        return updateTransmittedValuesQuery;

    }

    public static String updateTransmittedValuesForAnyUntransmittedPO(String tableName) {

        // Mirrors the PO select, so rows for POs missing from wo_po_list keep 'n'.
        String updateTransmittedValuesQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE Transmitted = 'n'" +
                " AND " + tableName + ".[PO#] IN (SELECT [PO#] FROM wo_po_list)";
        return updateTransmittedValuesQuery;

    }

    //endregion

    //region NORMAL DATA

    public static String getUntransmittedValuesForTable(String tableName) {

        // A work order qualifies only when all its wo_list rows are completed or cancelled. For
        // example, id 100 with one completed row and one open row passes the IN test but fails the
        // NOT IN test, so it is left out.
        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(Transmitted) = 'n'"
                + " AND [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled'))"
                + " AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')" + ")";
        return getUntransmittedValuesQuery;

    }

    public static String getUntransmittedValuesForTableByEquipmentIdByWorkOrderId(String tableName) {

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?"
                + " AND [Equipment Id] = ?";
        return getUntransmittedValuesQuery;

    }

    public static String updateTransmittedValuesForTable(String tableName) {

        // This must keep the same work order filter as getUntransmittedValuesForTable. Otherwise
        // rows get sent without being marked, or marked without being sent. Transmitted is
        // compared exactly here, so only lowercase 'n' rows are marked.
        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "Transmitted = 'n' AND [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled'))"
                + " AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')" + ")";
        return updateTransmittedValuesForTableQuery;

    }

    public static String getSpecialUntransmittedValuesForTable(String tableName) {

        // Pairs with updateSpecialTransmittedValuesForTable. The select lowercases Transmitted and
        // the update compares it exactly.
        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(Transmitted) = 'n' AND SignedOff = 'y'";
        return getUntransmittedValuesQuery;

    }

    public static String updateSpecialTransmittedValuesForTable(String tableName) {

        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "SignedOff = 'y' AND Transmitted = 'n'";
        return updateTransmittedValuesForTableQuery;

    }

    public static String updateSignedOffValuesForTable(String tableName) {

        // Only 'n' becomes 'y'; other SignedOff values are left as they are.
        String updateSignedOffValuesForTableQuery = "UPDATE " + tableName + " SET SignedOff = 'y' WHERE "
                + "SignedOff = 'n' AND [Work Order Id] = ?";
        return updateSignedOffValuesForTableQuery;

    }

    /**
     * Quote collateral is picked through parent quotes that are signed off and still
     * untransmitted. Run this before the parent quote rows are marked 'y', or the subquery finds
     * nothing and the collateral stays 'n'.
     */
    public static final String updateUntransmittedQuoteCollateral =
            "UPDATE wo_quote_collateral_list SET Transmitted = 'y' WHERE [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')";

    public static final String updateUntransmittedQuoteScopes = "UPDATE wo_quote_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND "
            + "ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(SignedOff) = 'y' AND lower(Transmitted) = 'n')";

    public static String updateUntransmittedQuoteScopeSection(String tableName) {

        // This matches sections whose scope rows are already 'y' while the parent quote is still
        // 'n'. It therefore belongs after updateUntransmittedQuoteScopes and before the parent is
        // marked, and matches nothing in any other order.
        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN "
                + "IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y'))";
        return updateTransmittedValuesForTableQuery;

    }

    public static final String getUntransmittedQuoteScopeSectionType3(String tableName) {

        // Same window as the section update: scopes already marked, parent not yet. The numeric
        // casts sort "10" after "9", which a text sort would not.
        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE Applied = 'y' AND "
                + "QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN "
                + "IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y'))"
                + " ORDER BY CAST(QuoteScopeRN AS INTEGER), CAST(LN AS INTEGER)";
        return getUntransmittedValuesQuery;

    }

    public static final String getUntransmittedQuoteScopeSection(String tableName) {

        // Read this between marking the scopes and marking the parent quote. Earlier, the scope
        // rows are still 'n'; later, the parent is 'y'.
        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE " +
                "lower(Transmitted) = 'y' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' " +
                "AND lower(SignedOff) = 'y'))";
        return getUntransmittedValuesQuery;

    }

    /**
     * Rows with an empty measurement stay untransmitted, and so do rows whose measurement is NULL,
     * since the comparison is then not true.
     */
    public static final String updateUntransmittedMetricsForEquipmentForWOTechRn =
            "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND MetricsMeasurement != ''";

    /**
     * No WHERE clause, so every row in the table is marked.
     */
    public static final String updateUntransmittedMatRequiredResources =
            "UPDATE wo_rr_material_list SET Transmitted = 'y'";

    public static final String updateUntransmittedLaborForTimeSheetForOnlyCompletedWorkOrders =
            "UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] " +
                    "FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))";

    /**
     * No WHERE clause, so every row in the table is marked.
     */
    public static final String updateUntransmittedOtherRequiredResources =
            "UPDATE wo_rr_other_list SET Transmitted = 'y'";

    // The table name is not used; the query always targets wo_quote_email_list.
    public static String updateUntransmittedQuoteScopeSectionType2(String tableName) {
        return "UPDATE wo_quote_email_list SET Transmitted = 'y' WHERE RN IN " +
                "(SELECT wo_quote_email_list.RN FROM wo_quote_email_list JOIN wo_parent_quote_list ON " +
                "wo_quote_email_list.ParentRN = wo_parent_quote_list.RN WHERE " +
                "wo_quote_email_list.Transmitted = 'n' AND SignedOff = 'y')";
    }

    //endregion

    //region ANYWHERE QUERIES

    public static final String updateWOServerStatus = "UPDATE wo_list SET ServerStatus = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    /**
     * Bind the nine SET values in order, then work order id, scheduled date and scheduled time.
     * Rows are keyed by all three, so one work order id can hold several rows.
     */
    public static final String updateWOInfoFromServer = "UPDATE wo_list SET " +
            "JobRn = ?, " +
            "Dispatcher = ?, " +
            "[Call Seq] = ?, " +
            "ClientNTE = ?, " +
            "SubNTE = ?, " +
            "COD = ?, " +
            "CallType = ?, " +
            "[Work Requested] = ?, " +
            "DispatcherComments = ? " +
            "WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

    public static String deletePendingWorkOrders() {
        // Matches only the exact lowercase status.
        return "DELETE FROM wo_list WHERE status = 'unacknowledged'";
    }

    public static String deleteWorkOrder(String tableName) {

        String deleteWorkOrder = "DELETE FROM " + tableName + " WHERE [Work Order Id] = ?";
        return deleteWorkOrder;

    }

    public static String deleteOrphanRecordsByWOTechRn(String tableName) {

        // Removes rows whose WOTechRn no longer appears in wo_list. If wo_list holds a NULL
        // WOTechRn, the NOT IN is never true and nothing is deleted.
        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE WOTechRn NOT IN (SELECT DISTINCT WOTechRn FROM wo_list)";
        return deleteOrphanRecords;

    }


    public static String deleteSpecialOrphanRecords(String tableName) {

        // Same as deleteOrphanRecords but ignores Transmitted, so unsent rows are removed as well.
        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";
        return deleteOrphanRecords;

    }

    public static String deleteOrphanRecords(String tableName) {

        // Only rows already transmitted are removed, so untransmitted data for a vanished work
        // order is kept for sending. The NULL rule of NOT IN applies here too.
        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE lower(Transmitted) = 'y'" + " AND [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";
        return deleteOrphanRecords;

    }

    public static String getClosingScriptRn() {
        String query = "SELECT RN FROM wo_closing_script_list";
        return query;
    }

    public static String getTechIdForTechRn() {
        // Binds a tech_id and returns its tech_rn.
        return "SELECT tech_rn FROM tech_info_list WHERE tech_id = ?";
    }

    public static String updateWOTechRnForWOList() {
        // Bind order: WOTechRn, then work order id.
        return "UPDATE wo_list SET WOTechRn = ? WHERE [Work Order Id] = ?";
    }


    //endregion

    //region REQUIRED RESOURCES

    public static final String getUntransmittedMatRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

        // Bind the work order id first, then one value per list entry, 1 + size in all. An empty
        // list yields "IN ()".
        return "SELECT * FROM wo_rr_material_list WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?" +
                " AND [Equipment Id] IN (" + buildInClause(workOrdersAndEquipIdList) + ")";

    }

    public static final String updateUntransmittedMatRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

        // Bind order matches the select: work order id, then the list entries, so both cover the
        // same rows.
        return "UPDATE wo_rr_material_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?" +
                " AND [Equipment Id] IN (" + buildInClause(workOrdersAndEquipIdList) + ")";

    }

    public static final String getUntransmittedOtherRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

        return "SELECT * FROM wo_rr_other_list WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?" +
                " AND [Equipment Id] IN (" + buildInClause(workOrdersAndEquipIdList) + ")";

    }

    public static final String updateUntransmittedOtherRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

        return "UPDATE wo_rr_other_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?" +
                " AND [Equipment Id] IN (" + buildInClause(workOrdersAndEquipIdList) + ")";

    }

    // One "?" placeholder per list entry, separated by commas.
    public static String buildInClause(ArrayList<String> workOrdersAndEquipIdList) {

        // Only the list size matters; values are bound separately. Three entries give "?, ?, ?",
        // and an empty list gives "".
        String inClause = "";

        for (int i = 0; i < workOrdersAndEquipIdList.size(); i++) {

            if (i == workOrdersAndEquipIdList.size() - 1) {
                inClause +=  "?";
            } else {
                inClause +=  "?, ";
            }

        }

        return inClause;

    }

    //endregion

    //region EQUIPMENT AND COLLATERAL

    public static final String getMoreUntransmittedValuesForEquipment(String phone) {
        // The columns are positional and kept in the same order across the equipment queries. The
        // blank literals hold the 7th and 21st slots, which getUntransmittedValuesForEquipment
        // fills with SignedOffWP and ExistingWorkPerformed. phone is inserted as raw SQL text;
        // when it compares equal to '0', ReplacedWith comes back empty. Only rows with no work
        // performed and no signed-off text are returned.
        return "SELECT " +
                "[Equipment Id], " +
                "Manufacturer, " +
                "Model, " +
                "[Serial Number], " +
                "[PM Agreement Type], " +
                "[Warranty Expires], " +
                "'', " +
                "[Work Order Id], " +
                "Specified, " +
                "RN, " +
                "[Metrics Id], " +
                "Transmitted, " +
                "[Equipment Name], " +
                "SpecifiedOnWO, " +
                "ServiceCategoryId, " +
                "Metrics, " +
                "[Task List], " +
                "[Parts List], " +
                "UnderContract, " +
                "WarrantyEnd, " +
                "'', " +
                "Inactive, " +
                "'' AS SignedOffWP, " +
                "LocationAtSite, " +
                "CycleCodeFilter, " +
                "ManufacturerYear, " +
                "Installed, " +
                "StartupDate, " +
                "Size, " +
                "UnitofMeasure, " +
                "WorkCodeRN, " +
                "CauseCodeRN, " +
                "ResolutionCodeRN, " +
                "PCRTableRN, " +
                "SystemId, " +
                "SystemName, " +
                "SystemCapacity, " +
                "WorkRequested, " +
                "DefaultPartList, " +
                "DefaultTaskList, " +
                "EstHours, " +
                "BarCodeId, " +
                "DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE Transmitted = 'n' AND [Work Performed] = '' AND [SignedOffWP] = ''";
    }

    /**
     * Selects equipment with untransmitted PO material or PO other rows, regardless of the
     * equipment row's own Transmitted flag.
     */
    public static final String getMoreUntransmittedValuesForEquipmentPO(String phone) {
        return "SELECT " +
                "[Equipment Id], " +
                "Manufacturer, " +
                "Model, " +
                "[Serial Number], " +
                "[PM Agreement Type], " +
                "[Warranty Expires], " +
                "'', " +
                "[Work Order Id], " +
                "Specified, " +
                "RN, " +
                "[Metrics Id], " +
                "Transmitted, " +
                "[Equipment Name], " +
                "SpecifiedOnWO, " +
                "ServiceCategoryId, " +
                "Metrics, " +
                "[Task List], " +
                "[Parts List], " +
                "UnderContract, " +
                "WarrantyEnd, " +
                "'', " +
                "Inactive, " +
                "'' AS SignedOffWP, " +
                "LocationAtSite, " +
                "CycleCodeFilter, " +
                "ManufacturerYear, " +
                "Installed, " +
                "StartupDate, " +
                "Size, " +
                "UnitofMeasure, " +
                "WorkCodeRN, " +
                "CauseCodeRN, " +
                "ResolutionCodeRN, " +
                "PCRTableRN, " +
                "SystemId, " +
                "SystemName, " +
                "SystemCapacity, " +
                "WorkRequested, " +
                "DefaultPartList, " +
                "DefaultTaskList, " +
                "EstHours, " +
                "BarCodeId, " +
                "DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] " +
                "FROM wo_po_material_list WHERE Transmitted = 'n') " +
                "OR [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] FROM wo_po_other_list WHERE Transmitted = 'n')";
    }

    /**
     * Returns untransmitted, worked equipment on a signed-off quote whose parent has not been
     * transmitted yet.
     */
    public static final String getMoreUntransmittedValuesForEquipmentQuotes(String phone) {
        return "SELECT " +
                "[Equipment Id], " +
                "Manufacturer, " +
                "Model, " +
                "[Serial Number], " +
                "[PM Agreement Type], " +
                "[Warranty Expires], " +
                "'', " +
                "[Work Order Id], " +
                "Specified, " +
                "RN, " +
                "[Metrics Id], " +
                "Transmitted, " +
                "[Equipment Name], " +
                "SpecifiedOnWO, " +
                "ServiceCategoryId, " +
                "Metrics, " +
                "[Task List], " +
                "[Parts List], " +
                "UnderContract, " +
                "WarrantyEnd, " +
                "'', " +
                "Inactive, " +
                "'' AS SignedOffWP, " +
                "LocationAtSite, " +
                "CycleCodeFilter, " +
                "ManufacturerYear, " +
                "Installed, " +
                "StartupDate, " +
                "Size, " +
                "UnitofMeasure, " +
                "WorkCodeRN, " +
                "CauseCodeRN, " +
                "ResolutionCodeRN, " +
                "PCRTableRN, " +
                "SystemId, " +
                "SystemName, " +
                "SystemCapacity, " +
                "WorkRequested, " +
                "DefaultPartList, " +
                "DefaultTaskList, " +
                "EstHours, " +
                "BarCodeId, " +
                "DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE Transmitted = 'n' AND " +
                "[Work Performed] != '' AND [Equipment Id] || [Work Order Id] IN (SELECT EquipmentId || wo_quote_list.[Work Order Id] FROM " +
                "wo_quote_list, wo_parent_quote_list WHERE wo_quote_list.ParentRN = wo_parent_quote_list.RN AND " +
                "lower(SignedOff) = 'y' AND lower(wo_parent_quote_list.Transmitted) = 'n')";
    }

    public static final String getMoreUntransmittedValuesForExtraEquipment(String phone) {
        return "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], " +
                "[PM Agreement Type], [Warranty Expires], '', [Work Order Id], " +
                "Specified, RN, [Metrics Id], Transmitted, [Equipment Name], " +
                "SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], " +
                "[Parts List], UnderContract, WarrantyEnd, '', Inactive, '' AS SignedOffWP, " +
                "LocationAtSite, CycleCodeFilter, ManufacturerYear, Installed, " +
                "StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, " +
                "PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, " +
                "DefaultPartList, DefaultTaskList, EstHours, BarCodeId, DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE RN = ?";
    }

    /**
     * Bind order: RN, then work order id.
     */
    public static final String getMoreUntransmittedValuesForExtraEquipmentWithExtraWorkOrder(String phone) {
        return "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], " +
                "[PM Agreement Type], [Warranty Expires], '', [Work Order Id], " +
                "Specified, RN, [Metrics Id], Transmitted, [Equipment Name], " +
                "SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], " +
                "[Parts List], UnderContract, WarrantyEnd, '', Inactive, '' AS SignedOffWP, " +
                "LocationAtSite, CycleCodeFilter, ManufacturerYear, Installed, " +
                "StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, " +
                "PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, " +
                "DefaultPartList, DefaultTaskList, EstHours, BarCodeId, DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";
    }

    public static final String getCollateralListFromRnList(ArrayList<String> collateralRnList) {
        // Bind one RN per list entry. The left join keeps collateral with no matching upload, and
        // c.File is then NULL.
        return "SELECT DISTINCT [Work Order Id], w.File, [Collateral Description], RN, c.File FROM wo_collateral_list " +
                "AS w LEFT JOIN collateral_uploads AS c " +
                "ON WorkOrderId = [Work Order Id] AND w.File = c.File WHERE RN IN (" + buildInClause(collateralRnList) + ")";
    }

    /**
     * Unlike the other equipment queries, this fills slot 7 with SignedOffWP and slot 21 with
     * ExistingWorkPerformed. It returns only untransmitted rows that already have signed-off text.
     */
    public static final String getUntransmittedValuesForEquipment(String phone) {
        return "SELECT " +
                "[Equipment Id], " +
                "Manufacturer, " +
                "Model, " +
                "[Serial Number], " +
                "[PM Agreement Type], " +
                "[Warranty Expires], " +
                "SignedOffWP, " +
                "[Work Order Id], " +
                "Specified, " +
                "RN, " +
                "[Metrics Id], " +
                "Transmitted, " +
                "[Equipment Name], " +
                "SpecifiedOnWO, " +
                "ServiceCategoryId, " +
                "Metrics, " +
                "[Task List], " +
                "[Parts List], " +
                "UnderContract, " +
                "WarrantyEnd, " +
                "ExistingWorkPerformed, " +
                "Inactive, " +
                "'' AS SignedOffWP, " +
                "LocationAtSite, " +
                "CycleCodeFilter, " +
                "ManufacturerYear, " +
                "Installed, " +
                "StartupDate, " +
                "Size, " +
                "UnitofMeasure, " +
                "WorkCodeRN, " +
                "CauseCodeRN, " +
                "ResolutionCodeRN, " +
                "PCRTableRN, " +
                "SystemId, " +
                "SystemName, " +
                "SystemCapacity, " +
                "WorkRequested, " +
                "DefaultPartList, " +
                "DefaultTaskList, " +
                "EstHours, " +
                "BarCodeId, " +
                "DenyEditFlag, " +
                "CASE WHEN " +
                phone + " = '0' THEN '' ELSE ReplacedWith END AS [ReplacedWith] " +
                "FROM wo_equipment_list WHERE Transmitted = 'n' AND [SignedOffWP] != ''";
    }


    //endregion

}
