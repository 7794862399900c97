package com.lorrilia.techanywhere;

public class Query {
	public static final String retrieveEquipmentDetailsForMarketplaceApp = "SELECT [Equipment Name], Manufacturer, [Serial Number], [Warranty Expires], Model FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String retrieveWorkOrderDetailsForMarketplaceApp = "SELECT SiteId, CallType, [Site Name], Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	public static final String retrieveJobDetailsForMarketplaceApp = "SELECT JobId FROM static_job_list JOIN wo_list ON static_job_list.JobRn = wo_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

	/**
	 * Has no column list, so values follow table column order; the fifth and sixth are fixed to ''
	 * and 'n'.
	 */
	public static final String insertSignature = "INSERT INTO wo_signature_list VALUES (?, ?, ?, ?, '', 'n', ?)";
	public static final String insertNewRequirement = "INSERT INTO wo_requirement_list VALUES (?, '', '', '', '', 'Open')";
	public static final String insertMessage = "INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)";
	/**
	 * Transmitted is fixed to 'n' and TechOverriden to 'y'. The remaining 17 placeholders bind in
	 * column order.
	 */
	public static final String insertLabor = "INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], Description, [Period Id], Date, Transmitted, RN, [Unit Price], Price, Taxable, BillHours, SignedOff, TechOverriden, StartTime, StopTime, QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,'n',?,?,?,?,?,'n','y',?,?,?)";
	public static final String insertLaborQuote = "INSERT INTO wo_quote_labor_list ([Work Order Id], EquipmentId, Hours, LaborTypeId, Description, Transmitted, RN, UnitPrice, Price, Taxable, FlatRateRN, QuoteScopeRN) VALUES (?,?,?,?,?,'n',?,?,?,?,?,?)";
	/**
	 * Stored already marked as transmitted, unlike the other inserts here.
	 */
	public static final String insertTransmittedCollateral = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'y',?, ?)";
	public static final String insertMiscQuote = "INSERT INTO wo_quote_other_list ([Work Order Id], EquipmentId, Quantity, OtherRateId, Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, RN, UnitCost) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'n', ?, ?, ?, ?)";
	public static final String insertMaterialQuote = "INSERT INTO wo_quote_material_list ([Work Order Id], EquipmentId, Quantity, PartNumber, Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, RN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'n', ?, ?, ?)";
	public static final String insertOpeningCallScript = "INSERT INTO wo_call_script_list ([Work Order Id], Question, Response, Ln) VALUES (?, ?, ?, ?)";

	/**
	 * The quote row and, through the next four statements, its labor, material, other and
	 * flat-rate lines are all keyed by QuoteScopeRN.
	 */
	public static final String setQuoteStatus = "UPDATE wo_quote_list SET QuoteStatus = ?, Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteLaborTransmitted = "UPDATE wo_quote_labor_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteMaterialTransmitted = "UPDATE wo_quote_material_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteMiscTransmitted = "UPDATE wo_quote_other_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteFlatRateTransmitted = "UPDATE wo_quote_flat_rate_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setWPEmpty = "UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	/**
	 * Only NULL values become a single space; existing text is left alone.
	 */
	public static final String setExistingWPForWO = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ' ' WHERE ExistingWorkPerformed IS NULL AND [Work Order Id] = ?";
	public static final String setSignedOffWPForWO = "UPDATE wo_equipment_list SET SignedOffWP = ' ' WHERE SignedOffWP IS NULL AND [Work Order Id] = ?";
	/**
	 * Signs off parent quotes whose work order is either missing from wo_list or has a status of
	 * completed, cancelled or canceled. The comparison ignores case, and both spellings of
	 * cancelled count.
	 */
	public static final String signOffParentQuotesWithCompletedWorkOrders = "UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE [Work Order Id] NOT IN (SELECT [Work Order Id] FROM wo_list WHERE lower(Status) != 'completed' AND lower(Status) != 'cancelled' AND lower(Status) != 'canceled')";

	public static final String insertMaterials = "INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?,'n',?,?,?)";
	public static final String insertTempDocumentTrackingList = "INSERT INTO temp_document_tracking_list (Date, File, [Work Order Id]) VALUES (?, ?, ?)";
	public static final String insertRRMaterials = "INSERT INTO wo_rr_material_list (Quantity, [Part Number], Description, [Equipment Id], [Work Order Id], Transmitted, RN, PartNumberRN) VALUES(?,?,?,?,?,'n',?,?)";
	public static final String insertMiscWithAllFields = "INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate Description], [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, SignedOff,QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Binds one placeholder per table column in table order, so any change to the table's columns
	 * must be matched here.
	 */
	public static final String insertNewEquipmentAllFields = "INSERT INTO wo_equipment_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Unlike insertMiscWithAllFields, this fixes PO#, POQty and ServerPO to '', and Transmitted
	 * and SignedOff to 'n'. That leaves 13 placeholders.
	 */
	public static final String insertMisc = "INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate Description], [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, SignedOff, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n',?)";
	public static final String insertRRMisc = "INSERT INTO wo_rr_other_list (Quantity, [Other Rate Id], [Other Rate Description], [Equipment Id], [Work Order Id], Transmitted, RN) VALUES(?,?,?,?,?,'n',?)";
	public static final String insertRecommendations = "INSERT INTO wo_recommendation_list ([Work Order Id], Recommendation, Transmitted, RN, [Equipment Id]) VALUES(?,?,'n',?,?)";
	public static final String insertRefrigerantTracking = "INSERT INTO wo_refrigerant_tracking_list ([Work Order Id], EquipmentId, Date, RefrigerantType, AmountAdded, AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN, LeakCheckMethod1, LeakCheckMethod2, Comments, SystemId, SystemName, SystemCapacity, Manufacturer, Model, SerialNumber, LocationAtSite, Transmitted, RN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n', ?)";
	/**
	 * Fixed values fill the remaining columns, with '1900-01-01' for both warranty dates and 'NO'
	 * for the contract and list flags. The 17 placeholders bind in the order the columns are
	 * named.
	 */
	public static final String insertNewEquipment = "INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], [Work Performed], [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, SignedOffWP, LocationAtSite, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId, DenyEditFlag, ReplacedWith, CycleCodeFilter) VALUES (?,?,?,?,'','1900-01-01','',?,'y',?,?,'n',?,'n',?,'NO','NO','NO','NO','1900-01-01','','N', '', ?, ?,?,?,?,?, '', '', '', ?, '', '', '', '', '0', '0', '', ?, 'n', 0, '')";
	public static final String insertNewWOEquip = "INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract, [Work Order Id], Specified, Inactive) VALUES (?, ?, ?, ?, ?, ?, ?, 'NEW', 'n', 'N')";
	public static final String insertPO = "INSERT INTO wo_po_list VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String insertPayment = "INSERT INTO wo_transaction_line_list VALUES (?,?,?,?,?,?,?,?,'n',?)";
	public static final String insertQuoteDiscount = "INSERT INTO wo_quote_discount_list (QuoteScopeRN, Discount, DiscountPercentage, Description, Transmitted, RN, LN, Applied, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String insertQuote = "INSERT INTO wo_quote_list ([Work Order Id], EquipmentId, Scope, QuoteStatus, Transmitted, Total, [Unit Down], ParentRN) VALUES (?, ?, ?, ?, 'n', '', 'n', ?)";
	public static final String insertQuoteEmail = "INSERT INTO wo_quote_email_list (ParentRN, Email, Transmitted) VALUES (?, ?, ?)";
	/**
	 * RN is computed inside the insert as one more than the largest integer RN in the whole table,
	 * not only this work order's rows. An empty table starts at 1, and a largest RN of 41 gives
	 * 42. The other 17 placeholders bind in column order, skipping RN.
	 */
	public static final String insertWOStatusChange = "INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list";
	public static final String insertNote = "INSERT INTO wo_note_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String insertNewWO = "INSERT INTO wo_new_call (TechId, RN, PO, Caller, ServiceCategory, WorkCode, DateScheduled, TimeScheduled, EquipmentId, WebLogId)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String insertStaticFlatRate = "INSERT INTO static_flat_rate_list ([Flat Rate Id], Description, [Flat Rate Group], Manufacturer, [Estimated Hours], PreTaxPrice1, PreTaxPrice2, PreTaxPrice3, PreTaxPrice4, PreTaxPrice5, PreTaxPrice6, PreTaxPrice7, PreTaxPrice8, PreTaxPrice9, TaxBase1, TaxBase2, TaxBase3, TaxBase4, TaxBase5, TaxBase6, TaxBase7, TaxBase8, TaxBase9, [Scope of Services], [Group Id]) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	public static final String insertTransaction = "INSERT INTO wo_transaction_list ([Sales Tax], [Payment Method], [Check Number], [CC Approval], [Work Order Id], [Date and Time], Transmitted, RN, [Sales Tax Rate], [Tax Base], [Invoice Total],[Invoice Number], SignedOff) VALUES(?,'','','',?,?,'n',?,?,?,?,'','n')";
	public static final String updateBreak = "UPDATE wo_break_list SET TechnicianId = ?, PeriodId = ?, Date = ?, StartTime = ?, StopTime = ?, Description = ? WHERE RN = ?";
	public static final String updateAutoLaborStatusChange = "UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?";
	/**
	 * Touches only rows where both TimeZone and DST are empty, so running it again leaves filled
	 * rows as they are.
	 */
	public static final String update31StatusChanges = "UPDATE wo_status_change_list SET TimeZone = ?, DST = ? WHERE TimeZone = '' AND DST = ''";
	/**
	 * Clearing Specified also sets Transmitted back to 'n'. specifyEquipmentWithoutTransmittedFlag
	 * leaves Transmitted unchanged.
	 */
	public static final String unspecifyEquipment = "UPDATE wo_equipment_list SET Specified = 'n', Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ? ";

	public static final String specifyEquipmentWithoutTransmittedFlag = "UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?";
	public static final String specifyEquipmentThroughId  = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
	public static final String specifyEquipmentOnWO  = "UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?";
	/**
	 * The pair of equipment id and work order id is matched by joining the two strings. Only
	 * material rows whose [-] column holds 'FROM SERVER' select equipment.
	 */
	public static final String specifyPOMaterialEquipment = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] FROM wo_material_list WHERE [-] = 'FROM SERVER') ";
	/**
	 * Unlike the material form, this tests Transmitted for 'FROM SERVER', not [-].
	 */
	public static final String specifyPOMiscEquipment = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] FROM wo_other_list WHERE Transmitted = 'FROM SERVER')";
	public static final String specifyEquipment  = "UPDATE wo_equipment_list SET Specified = 'y', Transmitted = 'n' WHERE [Work Order Id] = ? AND RN = ?";
	/**
	 * Matches every row of the work order on that date whatever its scheduled time.
	 * setWOListStatus also matches on time.
	 */
	public static final String setWOTransmittedToNo = "UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	public static final String setWOTransmittedToYes = "UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	public static final String setWOListStatus = "UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	public static final String setWOCompletedDateTime = "UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	public static final String setWOPendingToNo = "UPDATE wo_list SET Pending = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";

	/**
	 * Returns at most one row, the one with the highest TargetVisitRN. An empty result means the
	 * work order has no visit.
	 */
	public static final String retrieveStatusOfLastVisit = "SELECT Status, VisitId FROM target_visit_list WHERE [Work Order Id] = ? ORDER BY TargetVisitRN DESC LIMIT 1";
	/**
	 * Same ordering as above, but visits that are checked out, in follow-up or cancelled are
	 * skipped.
	 */
	public static final String retrieveLatestTargetVisitForWorkOrder= "SELECT VisitId FROM target_visit_list WHERE [Work Order Id] = ? AND Status NOT IN ('Check-out', 'Follow-Up', 'Cancelled') ORDER BY TargetVisitRN DESC LIMIT 1";
	public static final String retrieveReceiptViewableDocumentsForWorkOrder = "SELECT * FROM wo_collateral_list WHERE [Work Order Id] = ? AND lower(ReceiptViewable) = 'y'";

	/**
	 * A count above zero means the collateral row is a receipt or a quote.
	 */
	public static final String isCollateralReceipt= "SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND (Category = 'Receipt' OR Category = 'Quote')";
	public static final String isDocumentReceiptViewable = "SELECT ReceiptViewable FROM wo_collateral_list WHERE RN = ?";

	/**
	 * SUM over no matching rows yields NULL in each column, not zero.
	 */
	public static final String summedPreviousDueTotals = "SELECT SUM([Sales Tax]), SUM([Tax Base]), SUM([Invoice Total]) FROM wo_transaction_list WHERE [Work Order Id] = ? AND (Transmitted = 'y' OR SignedOff = 'y')";

    /**
     * Removes material lines whose PO number no longer exists in wo_po_list. Lines with an empty
     * PO number are never removed.
     */
    public static final String removePOsForMaterial = "DELETE FROM wo_material_list WHERE [PO#] != '' AND [PO#] NOT IN (SELECT [PO#] FROM wo_po_list)";
    public static final String removePOsForMisc = "DELETE FROM wo_other_list WHERE [PO#] != '' AND [PO#] NOT IN (SELECT [PO#] FROM wo_po_list)";
    public static final String removeQuoteCollateral = "DELETE FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String removeAllPOMaterials = "DELETE FROM wo_po_material_list WHERE [PO#] = ?";
    public static final String removeAllPOMisc = "DELETE FROM wo_po_other_list WHERE [PO#] = ?";
    public static final String removeCreatedPMParts = "DELETE FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'";
    public static final String removeCreatedPMTasks = "DELETE FROM wo_pm_tasks_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND ServerPM = 'n'";

    public static final String removeCollateralList = "DELETE FROM wo_collateral_list WHERE RN = ?";
    public static final String removeCollateralUploads = "DELETE FROM collateral_uploads WHERE WorkOrderId = ? AND File = ?";
    public static final String removeMessageFromQueue = "DELETE FROM message_queue WHERE RN = ?";
    public static final String removeQuoteCollateralList = "DELETE FROM wo_quote_collateral_list WHERE RN = ?";
    /**
     * Only server-created notes already transmitted are removed; tech-created notes stay.
     */
    public static final String removeServerNotes = "DELETE FROM wo_note_list WHERE TechCreated = 'n' AND Transmitted = 'y'";
    /**
     * Deletes tech-created notes that match a transmitted server note on Date, Time and note text,
     * with carriage returns and line feeds stripped first. "a\r\nb" matches "ab". The delete is by
     * RN, so every row carrying a matched RN goes.
     */
    public static final String removeDuplicateNotes = "DELETE FROM wo_note_list WHERE RN IN (SELECT RN FROM wo_note_list as w1 WHERE w1.TechCreated = 'y' AND 0 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w2.Transmitted = 'y' AND w2.TechCreated = 'n' AND w1.Date = w2.Date AND w1.Time = w2.Time AND REPLACE(REPLACE(w1.Note, x'0D', ''), x'0A', '') = REPLACE(REPLACE(w2.Note, x'0D', ''), x'0A', '')))";
	/**
	 * Deletes transmitted rows whose RN appears on more than one row. An RN held by a single row
	 * is kept whatever its Transmitted value.
	 */
	public static final String removeEdittedNotes = "DELETE FROM wo_note_list WHERE Transmitted = 'y' AND RN IN (SELECT RN FROM wo_note_list as w1 WHERE 1 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w1.RN = w2.RN))";
    /**
     * Drops transmitted breaks whose period no longer appears in static_labor_date_list.
     */
    public static final String removeOldBreakEntries = "DELETE FROM wo_break_list WHERE Transmitted = 'y' AND PeriodId NOT IN (SELECT [Period Id] FROM static_labor_date_list)";

    public static final String isTechPart = "SELECT * FROM static_part_location_list WHERE [PartNumberRN] = ?";

    /**
     * Drops visits for work orders that no longer exist in wo_list.
     */
    public static final String purgeOldTargetVisits = "DELETE FROM target_visit_list WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";

    public static final String insertPersistentDirectoryValue = "INSERT INTO persistent_dictionary VALUES (?, ?)";
    /**
     * The key is always the literal 'url'.
     */
    public static final String insertUrl = "INSERT INTO persistent_dictionary (key,value) VALUES ('url',?)";

    public static final String purgeDBFleetHistory = "DELETE FROM dbfleet_location_history WHERE Timestamp < ? AND Sent = ?";
    /**
     * Moves only labor not yet transmitted.
     */
    public static final String moveAllLaborToEquip = "UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] = ? AND Transmitted = 'n'";

	/**
	 * Both private queries share this join and filter; they differ only in returning WOTechRn or
	 * the work order id.
	 */
	private static final String replaceEquipmentWOTechRnList = "SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?";
	private static final String replaceEquipmentWorkOrderList = "SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?";
}
