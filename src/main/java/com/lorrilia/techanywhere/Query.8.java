package com.lorrilia.techanywhere;

/**
 * Holds the SQL text of every UPDATE as a constant. Each ? is positional, so callers must bind
 * values in the order the placeholders appear, with the WHERE key last. Names that contain spaces
 * are bracketed. Quote tables use unbracketed camel-case column names, so a column name cannot be
 * copied between the two families.
 */
public class Query {
    /**
     * Setting Transmitted to 'n' queues the edited note to be sent again. The same pattern is used
     * for closing scripts and recommendations.
     */
    public final static String updateNote = "UPDATE wo_note_list"
            + " SET Summary = ?, Note = ?, Transmitted = 'n'"
            + " WHERE RN = ?";

    /**
     * Takes 12 values with RN last. TechOverriden is always forced to 'y' rather than bound.
     */
    public final static String updateLabor = "UPDATE wo_labor_list"
            + " SET [Technician Id] = ? ,"
            + " [Equipment Id] = ? ,"
            + " Hours = ? ,"
            + " [Labor Type Id] = ? ,"
            + " [Pay Type Id] = ? ,"
            + " [Period Id] = ? ,"
            + " Date = ?,"
            + " BillHours = ?,"
            + " TechOverriden = 'y',"
            + " StartTime = ?,"
            + " StopTime = ?,"
            + " Description = ?"
            + " WHERE RN = ?";

    /**
     * The COD variant also writes Unit Price, Price and Taxable, giving 15 values. Unit Price
     * comes before BillHours, so its binding order differs from updateLabor after Date.
     */
    public final static String updateLaborCOD = "UPDATE wo_labor_list"
            + " SET [Technician Id] = ? ,"
            + " [Equipment Id] = ? ,"
            + " Hours = ? ,"
            + " [Labor Type Id] = ? ,"
            + " [Pay Type Id] = ? ,"
            + " [Period Id] = ? ,"
            + " Date = ?,"
            + " [Unit Price] = ?,"
            + " BillHours = ?,"
            + " Price = ?,"
            + " Taxable = ?,"
            + " TechOverriden = 'y',"
            + " StartTime = ?,"
            + " StopTime = ?,"
            + " Description = ?"
            + " WHERE RN = ?";

    public final static String updateLaborHours = "UPDATE wo_quote_labor_list SET Hours = ? WHERE RN = ?";

    public final static String updateLaborQuote = "UPDATE wo_quote_labor_list"
            + " SET Hours = ?, LaborTypeId = ?, UnitPrice = ?, Price = ?, Taxable = ?, Description = ?"
            + " WHERE RN = ?";

    public final static String updateMetricsForWO = "UPDATE wo_metrics_list"
            + " SET MetricsMeasurement = ?,"
            + " MetricsDate = ?"
            + " WHERE RN = ?";

    public final static String updateEquipmentRecord = "UPDATE wo_equipment_list SET"
            + " [Equipment Id] = ?,"
            + " [PM Agreement Type] = ?,"
            + " [Warranty Expires] = ?,"
            + " [Metrics Id] = ?,"
            + " ServiceCategoryId = ?,"
            + " Metrics = ?,"
            + " [Task List] = ?,"
            + " [Parts List] = ?,"
            + " UnderContract = ?,"
            + " WarrantyEnd = ?,"
            + " Inactive = ?,"
            + " PCRTableRN = ?,"
            + " DefaultPartList = ?,"
            + " DefaultTaskList = ?,"
            + " DenyEditFlag = ?"
            + " WHERE RN = ?";

    public final static String updateEquipmentDetail = "UPDATE wo_equipment_list SET"
            + " [Equipment Name] = ?,"
            + " Manufacturer = ?,"
            + " Model = ?,"
            + " [Serial Number] = ?,"
            + " LocationAtSite = ?,"
            + " ManufacturerYear = ?,"
            + " Installed = ?,"
            + " StartupDate = ?,"
            + " Size = ?,"
            + " UnitofMeasure = ?,"
            + " BarCodeId = ?"
            + " WHERE RN = ?";

    public final static String updateMaterials = "UPDATE wo_material_list SET"
            + " Quantity = ? ,"
            + " [Part Number] = ? ,"
            + " Description = ? ,"
            + " Date = ? ,"
            + " [Location Id] = ? ,"
            + " PartNumberRN = ?,"
            + " BillQty = ?,"
            + " PartSerialNumber = ?"
            + " WHERE RN = ?";

    /**
     * Unlike updateMaterials, Date is not written, so the bind positions after Description shift.
     */
    public final static String updateMaterialsCOD = "UPDATE wo_material_list SET"
            + " Quantity = ?,"
            + " [Part Number] = ?,"
            + " Description = ?,"
            + " [Location Id] = ?,"
            + " PartNumberRN = ?,"
            + " [Unit Price] = ?,"
            + " Price = ?,"
            + " BillQty = ?,"
            + " Taxable = ?,"
            + " PartSerialNumber = ?"
            + " WHERE RN = ?";

    public final static String updateMaterialQty = "UPDATE wo_quote_material_list SET Quantity = ? WHERE RN = ?";
    public final static String updateMaterialQuote = "UPDATE wo_quote_material_list SET Quantity = ?, PartNumber = ?, Description = ?, UnitPrice = ?, Price = ?, Taxable = ? WHERE RN = ?";
    public final static String updateMiscQty = "UPDATE wo_quote_other_list SET Quantity = ? WHERE RN = ?";
    public final static String updateMiscQuote = "UPDATE wo_quote_other_list SET Quantity = ?, OtherRateId = ?, Description = ?, UnitPrice = ?, Price = ?, Taxable = ?, UnitCost = ? WHERE RN = ?";

    public final static String updateMisc = "UPDATE wo_other_list SET"
            + " Quantity = ? ,"
            + " [Other Rate Id] = ? ,"
            + " [Other Rate Description] = ? ,"
            + " Date = ?,"
            + " BillQty = ?,"
            + " [Unit Cost] = ?"
            + " WHERE RN = ?";

    /**
     * Unlike updateMisc, Date is not written, so the bind positions shift accordingly.
     */
    public final static String updateMiscCOD = "UPDATE wo_other_list SET"
            + " Quantity = ?,"
            + " [Other Rate Id] = ?,"
            + " [Other Rate Description] = ?,"
            + " [Unit Price] = ?,"
            + " Price = ?,"
            + " BillQty = ?,"
            + " Taxable = ?,"
            + " [Unit Cost] = ?"
            + " WHERE RN = ?";

    public final static String updateFlatRate = "UPDATE wo_flat_rate_list SET"
            + " Quantity = ? ,"
            + " [Flat Rate Id] = ? ,"
            + " Description = ? ,"
            + " Date = ? ,"
            + " [Price Level] = ?,"
            + " [Unit Price] = ?,"
            + " Price = ?,"
            + " Taxable = ?,"
            + " [Tax Base] = ?,"
            + " ScopeOfServices = ?"
            + " WHERE RN = ?";

    /**
     * Matches on RN and work order id only, with no equipment id check.
     */
    public final static String updateEquipmentCycleCodeFilter = "UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Work Order Id] = ?";

    public final static String updateDiscount = "UPDATE wo_discount_list SET"
            + " Discount = ?,"
            + " TotalAfter = ?,"
            + " Description = ?,"
            + " DiscountPercentage = ?"
            + " WHERE RN = ?";

    public final static String updateQuoteDiscount = "UPDATE wo_quote_discount_list SET"
            + " Discount = ?,"
            + " DiscountPercentage = ?,"
            + " Description = ?,"
            + " Applied = ?"
            + " WHERE RN = ?";

    public final static String updateQuoteDiscountTotals = "UPDATE wo_quote_discount_list SET"
            + " Discount = ?,"
            + " Taxable = ?"
            + " WHERE RN = ?";

    public final static String updateDiscountTotals = "UPDATE wo_discount_list SET"
            + " TotalBefore = ?,"
            + " Discount = ?,"
            + " TotalAfter = ?,"
            + " Taxable = ?"
            + " WHERE RN = ?";

    public final static String updateTransaction = "UPDATE wo_transaction_list SET"
            + " [Sales Tax] = ?,"
            + " [Date and Time] = ?,"
            + " [Sales Tax Rate] = ?,"
            + " [Tax Base] = ?,"
            + " [Invoice Total] = ?"
            + " WHERE RN = ?";

    public final static String updatePayment = "UPDATE wo_transaction_line_list SET Amount = ? , PaymentMethod = ? , CheckNumber = ? WHERE RN = ?";

    public final static String updateRRMaterials = "UPDATE wo_rr_material_list SET Quantity = ? , [Part Number] = ? , Description = ?, PartNumberRN = ? WHERE RN = ?";

    public final static String updateRRMisc = "UPDATE wo_rr_other_list SET Quantity = ? , [Other Rate Id] = ? , [Other Rate Description] = ? WHERE RN = ?";

    /**
     * Matches on Ln, not RN.
     */
    public final static String updateCallScriptForNewWO = "UPDATE wo_call_script_list SET Response = ? WHERE Ln = ?";

    public final static String updateClosingCallScriptForWO = "UPDATE wo_closing_script_list SET Response = ?, Transmitted = 'n' WHERE RN = ?";

    public final static String updateSignedOffWP = "UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Same as updateSignedOffWP, but also sets Transmitted to 'y'.
     */
    public final static String updateSignedOffWPForMessage = "UPDATE wo_equipment_list SET SignedOffWP = ?, Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateEquipmentTransmittedFlag = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE RN = ? AND [Work Order Id] = ?";
    /**
     * Only equipment rows with an empty Work Performed are marked transmitted.
     */
    public final static String updateEquipmentTransmittedFlagY = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND [Work Performed] = ''";
    public final static String updateExistingWorkPerformed = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateCollateralNameByRN = "UPDATE wo_collateral_list SET [Collateral Description] = ? WHERE RN = ?";

    public final static String updatePersistentDirectoryValue = "UPDATE persistent_dictionary SET value = ? WHERE key = ?";

    /**
     * Opening call script rows are addressed by the literal work order id 'NEW WO' and the
     * question text, not by RN.
     */
    public final static String updateOpeningCallScriptResponse = "UPDATE wo_call_script_list SET Response = ? WHERE [Work Order Id] = 'NEW WO' AND Question = ?";

    public final static String updateFlatRateQuote = "UPDATE wo_quote_flat_rate_list"
            + " SET Quantity = ?, FlatRateId = ?, Description = ?, PriceLevel = ?, UnitPrice = ?, Price = ?, TaxBase = ?, Taxable = ?"
            + " WHERE RN = ?";

    public final static String updateQuoteScopeStatus = "UPDATE wo_quote_list SET QuoteStatus = ? WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteScopeRN = ?";
    public final static String updateNewWO = "UPDATE wo_new_call SET PO = ?, Caller = ?, ServiceCategory = ?, WorkCode = ?, DateScheduled = ?, TimeScheduled = ?, EquipmentId = ?, TechId = ? WHERE RN = ?";

    /**
     * Signs off every row of the work order. The ForEquipment statements further down restrict
     * this to one piece of equipment.
     */
    public final static String updateMiscSignedOff = "UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateTargetVisitListStatus = "UPDATE target_visit_list SET Status = ? WHERE VisitId = ?";
    public final static String updateEquipWorkRequested = "UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?";

    public final static String updateRecommendations = "UPDATE wo_recommendation_list SET Recommendation = ?, Transmitted = 'n' WHERE RN = ?";
    public final static String updateLaborSignedOff = "UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateTransactionLineSignedOff = "UPDATE wo_transaction_line_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateTransactionSignedOff = "UPDATE wo_transaction_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateMaterialSignedOff = "UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateDiscountSignedOff = "UPDATE wo_discount_list SET SignedOff = 'y' WHERE [Work Order Id] = ?";
    public final static String updateReceiptViewable = "UPDATE wo_collateral_list SET ReceiptViewable = ? WHERE RN = ?";

    public final static String updateRefrigerantTracking = "UPDATE wo_refrigerant_tracking_list SET"
            + " Date = ?, RefrigerantType = ?, AmountAdded = ?, AmountRecovered = ?, LeakRepaired = ?,"
            + " LeakLocationRN = ?, LeakFaultRN = ?, LeakActionRN = ?, LeakCheckMethod1 = ?, LeakCheckMethod2 = ?,"
            + " Comments = ?,"
            + " SystemId = ?, SystemName = ?, SystemCapacity = ?, Manufacturer = ?, Model = ?, SerialNumber = ?, LocationAtSite = ?"
            + " WHERE RN = ?";

    public final static String updateQuoteScope = "UPDATE wo_quote_list SET Scope = ? WHERE QuoteScopeRN = ?";
    public final static String updateQuoteTotal = "UPDATE wo_quote_list SET Total = ? WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";

    public final static String updateTransmittedParentQuoteRN = "UPDATE wo_parent_quote_list SET Transmitted = 'n' WHERE RN = ?";
    public final static String updatePOMaterial = "UPDATE wo_po_material_list SET Quantity = ?, [Equipment Id] = ?, [Part Number] = ?, Description = ?, [Unit Cost] = ?, BillQty = ?, POQty = ?, [Unit Price] = ?, Price = ? WHERE RN = ?";
    /**
     * Rows tagged 'FROM SERVER' in Transmitted are switched to 'n', which queues them for sending.
     */
    public final static String updatePOMiscTransmitted = "UPDATE wo_other_list SET Transmitted = 'n' WHERE Transmitted = 'FROM SERVER'";
    /**
     * Clears the 'FROM SERVER' marker held in the column literally named [-].
     */
    public final static String updatePOMaterialDash = "UPDATE wo_material_list SET [-] = '' WHERE [-] = 'FROM SERVER'";
    public final static String updatePOMisc = "UPDATE wo_po_other_list SET Quantity = ?, [Equipment Id] = ?, [Other Rate Id] = ?, [Other Rate Description] = ?, [Unit Cost] = ?, BillQty = ?, POQty = ?, [Unit Price] = ?, Price = ? WHERE RN = ?";

    /**
     * Status is bound twice: the fifth value is the new status and the seventh is the status the
     * row must currently have. Rows with the right ServerRN but a different status are left alone.
     */
    public final static String updateParentQuoteFromServer = "UPDATE wo_parent_quote_list SET [Work Order Id] = ?, Status = ?, QuoteDescription = ?, OpenDate = ?, SiteId = ?"
            + " WHERE ServerRN = ? AND Status = ?";

    public final static String updateParentQuoteSignedOffFlag = "UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE RN = ?";

    public final static String updateQuoteScopeStatusByRN = "UPDATE wo_quote_list SET QuoteStatus = ? WHERE QuoteScopeRN = ?";
    public final static String updateUnitDown = "UPDATE wo_quote_list SET [Unit Down] = ? WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteScopeRN = ?";
    /**
     * Appends each bound value to the end of the current column text and does not overwrite it.
     * Only rows of the given WOTechRn whose WorkOrderStatus is 'Open' change. In SQL a NULL column
     * concatenated with text stays NULL.
     */
    public final static String updateRequirementsWithInsertion = "UPDATE wo_requirement_list SET Labor = Labor || ?, Material = Material || ?, Miscellaneous = Miscellaneous || ?, FlatRate = FlatRate || ? WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
    /**
     * replace removes every occurrence of the bound text, not just the first one. The rows hit are
     * all open rows of every WOTechRn that shares a work order with the given WOTechRn. If
     * WOTechRn 5 and 6 both belong to work order A, binding 5 edits both.
     */
    public final static String updateRequirementWithDeletion = "UPDATE wo_requirement_list SET Labor = replace(Labor, ?, ''), Material = replace(Material, ?, ''), Miscellaneous = replace(Miscellaneous, ?, ''), FlatRate = replace(FlatRate, ?, '') WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
    /**
     * Once a row's status is no longer 'Open', the insertion and deletion statements above stop
     * touching it.
     */
    public final static String updateRequirementListWithWorkOrderStatus = "UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'";

    /**
     * Targets the row with the highest RN compared as an integer. With RN values '9' and '10', a
     * text MAX would pick '9' and the CAST picks '10'. AutoLaborSent is reset to 'n' so
     * updateUnsentAutoLaborStatuses picks the row up again.
     */
    public final static String updateLatestStatusChangeAutoLabor = "UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)";

    /**
     * Adds the new text after a newline only when Description already has text. For example, ''
     * plus 'x' gives 'x', and 'a' plus 'x' gives 'a', a newline, then 'x'. The Java '\n' puts a
     * real newline character into the SQL string literal.
     */
    public final static String updateLatestStatusChangeDescription = "UPDATE wo_status_change_list SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)";

    /**
     * Unlike updateEquipmentCycleCodeFilter, the Equipment Id must also match, which adds one more
     * bound value before the work order id.
     */
    public final static String updateCycleCodeFilterForEquipmentRecord = "UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Equipment Id] = ? AND [Work Order Id] = ?";
    public final static String updateDBFleetLocationHistorySentFlag = "UPDATE dbfleet_location_history SET Sent = ? WHERE LocationHistoryRN = ?";
    /**
     * RN is changed only when ReplacedWith differs from the third bound value.
     */
    public final static String updateEquipmentRN = "UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?";

    // Renames the replaced equipment to "<id>-R" (or "<id>-R<n>" when earlier replacements exist) and marks it inactive
    public final static String updateEquipmentReplaced = "UPDATE wo_equipment_list SET [Equipment Id] = [Equipment Id] || '-R' || (SELECT CASE WHEN COUNT(*) = 0 THEN '' ELSE COUNT(*)+1 END FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] LIKE ? || '-R%'), Inactive = 'Y', Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    /**
     * Replacement statements take the equipment id twice and then the site id. The subquery limits
     * changes to work orders at that site that contain the equipment. LOWER matches both 'n' and
     * 'N'.
     */
    public final static String updateReplacedEquipmentEquipment = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    /**
     * Appends SignedOffWP to ExistingWorkPerformed, with a newline only when the existing text is
     * not blank. This must run before updateReplacedEquipmentSignedOffWorkPerformedToBlank, or the
     * appended text is empty.
     */
    public final static String updateReplacedEquipmentExistingWorkPerformed = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ExistingWorkPerformed || CASE WHEN TRIM(ExistingWorkPerformed) = '' THEN '' ELSE '\n' END || SignedOffWP WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    /**
     * Metrics are matched through WOTechRn rather than work order id, so the subquery returns
     * WOTechRn values.
     */
    public final static String updateReplacedEquipmentMetrics = "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND EquipmentId = ? AND WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentRecommendations = "UPDATE wo_recommendation_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentSignedOffWorkPerformedToBlank = "UPDATE wo_equipment_list SET SignedOffWP = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentWorkPerformed = "UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";

    public final static String updateSignedOffForWorkOrderForEquipmentForFlatRate = "UPDATE wo_flat_rate_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForLabor = "UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForMaterial = "UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForMiscellaneous = "UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    /**
     * == is equality in SQLite. Like the line above, rows with work performed text are not marked.
     */
    public final static String updateTransmittedFlagForEquipment = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND [Work Performed] == ''";
    public final static String updateTransmittedStatusChanges = "UPDATE wo_status_change_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    /**
     * Transmitted is set to 'y'. The work order subqueries compare Status against lowercase
     * 'completed' and 'cancelled'.
     */
    public final static String updateTransmittedValuesForCollateralTable = "UPDATE wo_collateral_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND ([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice'))";
    /**
     * Marks metrics only for completed or cancelled work orders, and only where a measurement was
     * entered.
     */
    public final static String updateTransmittedValuesForMetrics = "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) AND MetricsMeasurement != ''";
    public final static String updateTransmittedWorkOrders = "UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    /**
     * Only rows with something to report are marked sent, meaning AutoLabor is not 'n/a' or
     * Description is not blank. Other unsent rows stay 'n'.
     */
    public final static String updateUnsentAutoLaborStatuses = "UPDATE wo_status_change_list SET AutoLaborSent = 'y' WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')";
    public final static String updateUntransmittedClosingCallScriptsForWorkOrder = "UPDATE wo_closing_script_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND Response != '' AND Transmitted = 'n'";
    public final static String updateUntransmittedLaborForTimeSheet = "UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n'";
}
