/*
 * Holds the SQL text the app runs against its local SQLite store of work orders, equipment, time,
 * parts, charges, quotes, payments, call scripts, metrics and queued messages, plus a few static
 * builders that splice a table name, a column suffix or a run of placeholders into fixed SQL.
 * Nothing here opens a connection or keeps mutable state; callers bind each ? in order and execute
 * the text. Many selects that gather unsent rows pair with an update that flags the same rows 'y',
 * so running the update first would hide those rows from the select. wo_list rows are keyed by
 * Work Order Id plus Date and Time Scheduled, so one id can span several rows.
 */
package com.lorrilia.techanywhere;

import java.util.ArrayList;

/**
 * SQL statement constants for work order, equipment, labor, material, quote and call script tables.
 */
public class Query {
	
	//region Building Questions Before Opening WO
	public static final String checkOpeningCallScript = "SELECT * FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO' AND Question = ?";
	//endregion
	
	//region New WO Calls
	public static final String deleteNewWOCallScripts = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE' OR [Work Order Id] = 'NEW WO'";
	/**
	 * Clears only the equipment-keyed opening questions; the 'NEW WO' and 'NEW WO - WORK CODE'
	 * rows stay, whereas deleteNewWOCallScripts clears all three keys at once. No value is bound.
	 */
	public static final String deleteNewWOCallScriptsEquipment = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT'";
	/**
	 * The work-code counterpart of the delete above, so one question set can be cleared and
	 * reinserted without touching the other set.
	 */
	public static final String deleteNewWOCallScriptsWorkCode = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - WORK CODE'";
	/**
	 * A question stored under both new-work-order keys is kept once, under the equipment key.
	 * Example: if the same question text exists under 'NEW WO - EQUIPMENT' and 'NEW WO - WORK
	 * CODE', only the work-code copy is deleted, and a question found only under the work-code key
	 * stays. The subquery reads the equipment rows, so this has to run while they still exist,
	 * before deleteNewWOCallScriptsEquipment.
	 */
	public static final String deleteNewWOCallScriptsDuplicates = "DELETE FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - WORK CODE' AND Question IN (SELECT Question FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT')";
	/**
	 * Has no WHERE clause, so every draft row in wo_new_call goes whatever its RN; getNewWOCount
	 * then returns 0 for any RN until insertBlankNewWO, insertFullNewWO or insertNewWO adds a row
	 * back.
	 */
	public static final String deleteNewWOInfo = "DELETE FROM wo_new_call";
	/**
	 * Removes the rows that insertNewWOEquip files under the literal work order id 'NEW'; rows
	 * under any other work order id are not matched.
	 */
	public static final String deleteNewWOEquip = "DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'";
	//endregion

	//region Site Info
	public static final String deleteSiteInfoForNewWO = "DELETE FROM site_info_temp";
	//endregion

	//region Equipment Info
	public static final String checkEquipmentLaborCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	/**
	 * Each of these counts binds the work order id first and the equipment id second. COUNT(*)
	 * without GROUP BY returns one row every time, so a result of 0, not an empty cursor, means
	 * the equipment has no lines in that table.
	 */
	public static final String checkEquipmentMaterialCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String checkEquipmentOtherCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String checkEquipmentFlatRateCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	/**
	 * wo_quote_list names its equipment column EquipmentId, without brackets or a space, unlike
	 * the work-line tables above, so this count cannot share their text; the bind order is still
	 * work order id, then equipment id.
	 */
	public static final String checkEquipmentQuoteCount = "SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	/**
	 * Returns the SpecifiedOnWO value, which specifyEquipmentOnWO sets and insertNewEquipment
	 * starts at 'n'; no row at all means the equipment id is not on that work order.
	 */
	public static final String checkEquipmentOriginallySpecified = "SELECT SpecifiedOnWO FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ";
	/**
	 * These six deletes clear the material, labor and misc quote lines of one option
	 * (QuoteScopeRN) or of one quote flat rate (FlatRateRN). Each reads only its own table, so
	 * their relative order does not matter, and they work before or after the option row itself is
	 * removed.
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
	/**
	 * Reads the raw SignedOff text, so the caller gets 'y', 'n', or no row when the RN is unknown;
	 * the COUNT checks below return a number instead and give 0 for an unknown RN.
	 */
	public static final String checkLaborSignedOff = "SELECT SignedOff FROM wo_labor_list WHERE RN = ?";
	/**
	 * Gives 1 only when the labor line has Transmitted exactly 'y'; an unsent line and an unknown
	 * RN both give 0.
	 */
	public static final String checkLaborTransmitted = "SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * A nonzero count means the line is locked by either flag; for example Transmitted 'n' with
	 * SignedOff 'y' still counts as 1. Both flags are compared against lowercase 'y' exactly.
	 */
	public static final String checkLaborTransmittedOrSignedOff = "SELECT COUNT(*) FROM wo_labor_list WHERE (Transmitted = 'y' OR SignedOff = 'y') and RN = ?";
	/**
	 * Quote labor lines are checked only on their Transmitted flag; the value comes back as
	 * stored, or no row when the quote line is gone.
	 */
	public static final String checkLaborQuote = "SELECT Transmitted FROM wo_quote_labor_list WHERE RN = ?";
	public static final String deleteLaborQuote = "DELETE FROM wo_quote_labor_list WHERE RN = ?";
	/**
	 * Returns rows rather than a count: bind work order id, labor type, pay type and date in that
	 * order, and each matching labor line comes back with its equipment id and RN, so the caller
	 * can count them or act on a particular line.
	 */
	public static final String findLaborListCount = "SELECT [Work Order Id], [Equipment Id], RN FROM wo_labor_list WHERE [Work Order Id] = ? AND [Labor Type Id] = ? AND [Pay Type Id] = ? AND Date = ?";
	/**
	 * Reads the AutoLabor value stored on one status-change row; updateAutoLaborStatusChange and
	 * updateLatestStatusChangeAutoLabor are the statements that write it.
	 */
	public static final String getAutoLaborForStatusChangeRN = "SELECT AutoLabor FROM wo_status_change_list WHERE RN = ?";
	//endregion

	//region Flat Rate
	public static final String checkFlatRateSignedOff = "SELECT SignedOff FROM wo_flat_rate_list WHERE RN = ?";
	/**
	 * Counts 1 only when the flat-rate line with this RN has Transmitted exactly 'y'; an unsent
	 * line or an unknown RN gives 0.
	 */
	public static final String checkFlatRateTransmitted = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE Transmitted = 'y' and RN = ?";
	public static final String deleteFlatRate = "DELETE FROM wo_flat_rate_list WHERE RN = ?";
	/**
	 * Checks the quote copy of a flat rate in wo_quote_flat_rate_list, a separate table from the
	 * work-order flat-rate lines checked just above.
	 */
	public static final String checkFlatRateQuote = "SELECT Transmitted FROM wo_quote_flat_rate_list WHERE RN = ?";
	public static final String deleteFlatRateQuote = "DELETE FROM wo_quote_flat_rate_list WHERE RN = ?";
	//endregion

	//region Material
	public static final String checkMaterialSignedOff = "SELECT SignedOff FROM wo_material_list WHERE RN = ?";
	public static final String checkMaterialTransmitted = "SELECT COUNT(*) FROM wo_material_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * Returns the POQty text of one material line; insertMaterials writes POQty as '', so a blank
	 * here means no purchase-order quantity was set on that line.
	 */
	public static final String checkPOQuantity = "SELECT POQty FROM wo_material_list WHERE RN = ?";
	/**
	 * Checks the required-resource material table, not wo_material_list; its rows are written by
	 * insertRRMaterials with Transmitted 'n'.
	 */
	public static final String checkMaterialRRTransmitted = "SELECT COUNT(*) FROM wo_rr_material_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * Gives 1 when the material line carries a PO number; insertMaterials writes PO# as '', so a
	 * line entered through it counts 0 until a PO# is set by another statement.
	 */
	public static final String checkMaterialPO = "SELECT COUNT(*) FROM wo_material_list WHERE [PO#] != '' and RN = ?";
	public static final String deleteMaterial = "DELETE FROM wo_material_list WHERE RN = ?";
	public static final String deleteRRMaterial = "DELETE FROM wo_rr_material_list WHERE RN = ?";
	public static final String checkMaterialQuote = "SELECT Transmitted FROM wo_quote_material_list WHERE RN = ?";
	public static final String deleteMaterialQuote = "DELETE FROM wo_quote_material_list WHERE RN = ?";
	/**
	 * Drops local, unsent purchase-order material lines that clash with another unsent line on the
	 * same PO and part. The self-join pairs rows m1 and m2 with equal PO# and PartNumberRN but a
	 * different POQty or Equipment Id, so a row cannot pair with itself. Example: PO 55, part 9,
	 * qty 2 locally and qty 3 from the server, both 'n': both RNs enter the subquery, and the
	 * outer [-] test deletes only the local one.
	 */
	public static final String deleteLocalPOMaterials = "DELETE FROM wo_material_list WHERE [-] != 'FROM SERVER' " +
					"AND RN IN (SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] " +
					"AND m1.[PartNumberRN] = m2.[PartNumberRN] " +
					"AND (m1.[POQty] != m2.[POQty] OR m1.[Equipment Id] != m2.[Equipment Id]) " +
					"AND m1.[Transmitted] = 'n' AND m2.[Transmitted] = 'n' " +
					"AND m1.[PO#] != '' AND m2.[PO#] != '')";
	/**
	 * Drops the server copy of a PO material line when a local line ([-] '') for the same PO# and
	 * part exists and either the quantities match or one side already has Transmitted 'y'.
	 * Example: server and local both PO 55, part 9, qty 2, so the server copy is deleted; with qty
	 * 2 against 3 and both 'n' the server copy is kept, and deleteLocalPOMaterials removes the
	 * local one instead.
	 */
	public static final String deleteServerPOMaterials = "DELETE FROM wo_material_list WHERE [-] = 'FROM SERVER' " +
					"AND RN IN (SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] " +
					"AND m1.[PartNumberRN] = m2.[PartNumberRN] " +
					" AND m1.[-] = 'FROM SERVER' AND m2.[-] = '' " +
					"AND ((m1.[POQty] = m2.[POQty]) OR (m1.Transmitted = 'y' OR m2.Transmitted = 'y')))";
	/**
	 * Removes only the unlocked materials attached to one flat-rate line; its WHERE clause is the
	 * same as getFlatRateMaterials, so reading with that query first returns exactly the rows this
	 * deletes, provided nothing changes in between.
	 */
	public static final String deleteFlatRateMaterials = "DELETE FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'";
	//endregion

	//region Misc
	public static final String checkMiscSignedOff = "SELECT SignedOff FROM wo_other_list WHERE RN = ?";
	/**
	 * The same COUNT form as the labor and material checks, applied to wo_other_list: 1 when the
	 * misc line is sent, 0 when it is unsent or missing.
	 */
	public static final String checkMiscTransmitted = "SELECT COUNT(*) FROM wo_other_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * Checks the required-resource misc table, whose rows insertRRMisc writes with Transmitted
	 * 'n'.
	 */
	public static final String checkMiscRRTransmitted = "SELECT COUNT(*) FROM wo_rr_other_list WHERE Transmitted = 'y' and RN = ?";
	/**
	 * Like checkMaterialPO: counts 1 when the misc line has a non-empty PO#; insertMisc writes PO#
	 * as '', so charges added through it start at 0.
	 */
	public static final String checkMiscPO = "SELECT COUNT(*) FROM wo_other_list WHERE [PO#] != '' and RN = ?";
	public static final String deleteMisc = "DELETE FROM wo_other_list WHERE RN = ?";
	public static final String deleteRRMisc = "DELETE FROM wo_rr_other_list WHERE RN = ?";
	public static final String checkMiscQuote = "SELECT Transmitted FROM wo_quote_other_list WHERE RN = ?";
	public static final String deleteMiscQuote = "DELETE FROM wo_quote_other_list WHERE RN = ?";
	/**
	 * For misc charges the server marker lives in Transmitted ('FROM SERVER') rather than in a [-]
	 * column. The subquery pairs an unsent local row o1 with a server row o2 on the same PO# and
	 * Other Rate Description when POQty or Equipment Id differ, and the outer filter deletes only
	 * non-server rows. Example: local qty 1 and server qty 4 for the same PO and description, so
	 * the local row is removed and the server row stays.
	 */
	public static final String deleteLocalPOMisc = "DELETE FROM wo_other_list WHERE Transmitted != 'FROM SERVER' " +
					"AND RN IN (SELECT o1.RN FROM wo_other_list AS o1, " +
					"wo_other_list AS o2 WHERE o1.[PO#] = o2.[PO#] " +
					"AND o1.[Other Rate Description] = o2.[Other Rate Description] " +
					"AND (o1.[POQty] != o2.[POQty] OR o1.[Equipment Id] != o2.[Equipment Id]) " +
					"AND o1.[Transmitted] = 'n' AND o2.[Transmitted] = 'FROM SERVER' " +
					"AND o1.[PO#] != '' AND o2.[PO#] != '')";
	/**
	 * Deletes the server copy of a PO misc charge that has a local counterpart with the same PO#
	 * and description, when the quantities are equal or the local one has Transmitted 'y'. A
	 * server row with a different quantity and an unsent local partner stays, and
	 * deleteLocalPOMisc handles that pair. DISTINCT only trims repeated RNs from the IN list.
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
	/**
	 * Returns every PO misc line for one PO number; together with getAllPOMaterials it gives the
	 * full contents of a purchase order.
	 */
	public static final String getAllPOMisc = "SELECT * FROM wo_po_other_list WHERE [PO#] = ?";
	/**
	 * Clears all material lines under one PO# in a single statement, where deletePOMaterial
	 * removes one line by RN.
	 */
	public static final String deleteAllPurchaseOrderMaterialForPurchaseOrder = "DELETE FROM wo_po_material_list WHERE [PO#] = ?";
	public static final String deletePOMaterial = "DELETE FROM wo_po_material_list WHERE RN = ?";
	public static final String deletePOMisc = "DELETE FROM wo_po_other_list WHERE RN = ?";
	//endregion

	//region Payments
	public static final String checkPaymentProcessed = "SELECT Processed FROM wo_transaction_line_list WHERE RN = ?";
	/**
	 * Finds earlier card payments for the same work order and amount. Amount is cast to REAL, so
	 * stored text such as '25.00' matches a bound 25.0; bind the amount as a number first and the
	 * work order id second. Rows with a blank MaskedCreditCard are left out.
	 */
	public static final String checkDuplicateTransaction = "SELECT * FROM wo_transaction_line_list WHERE CAST(Amount AS REAL) = ? AND [Work Order Id] = ? AND MaskedCreditCard <> ''";
	/**
	 * Returns the stored SignedOff text of one payment line, or no row for an unknown RN.
	 */
	public static final String checkPaymentSignedOff = "SELECT SignedOff FROM wo_transaction_line_list WHERE RN = ?";
	/**
	 * Counts 1 for a payment line whose Transmitted is exactly 'y', and 0 for an unsent or unknown
	 * line.
	 */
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
	/**
	 * Loads one break row by RN; updateBreak writes the six editable fields back with the RN as
	 * its seventh placeholder.
	 */
	public static final String getBreakEntry = "SELECT * FROM wo_break_list WHERE RN = ?";
	/**
	 * Orders a period's breaks by date and start time; Transmitted DESC then puts 'y' rows ahead
	 * of 'n' rows sharing the same date and start time, because 'y' sorts after 'n'.
	 */
	public static final String getBreakList = "SELECT * FROM wo_break_list WHERE [PeriodId] = ? ORDER BY Date, StartTime, Transmitted DESC";
	//endregion

	//region PCR Code Information
	public static final String blankPCRColumnsForEquipment = "UPDATE wo_equipment_list SET WorkCodeRN = '', CauseCodeRN = '', ResolutionCodeRN = '' WHERE RN = ?";
	/**
	 * Only the column is lowered, so the caller must pass an already lowercase equipment id;
	 * 'AHU-1' bound as is never matches, because every lowered stored value has no capitals.
	 */
	public static final String checkUniqueIdName = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ";
	/**
	 * Bind work order id, the lowercase serial number and the RN of the record being edited; the
	 * RN != ? term keeps a record from clashing with its own serial number when it is saved again.
	 */
	public static final String checkUniqueSerialNumber = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND LOWER([Serial Number]) = ? AND RN != ?";
	/**
	 * An aggregate with a bare column: it returns exactly one row, holding the count and the RN of
	 * one matching record; when the count is 0 the RN comes back NULL.
	 */
	public static final String checkUniqueId = "SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ";
	/**
	 * Unlike the id and serial checks, this one compares [Equipment Name] without lowering either
	 * side.
	 */
	public static final String checkUniqueEquipName = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Name] = ? ";
	//endregion

	//region Vendor
	public static final String checkVendor = "SELECT COUNT(*) FROM static_vendor_list WHERE [Vendor Lookup] = ?";
	/**
	 * Returns the full static part row for one PartNumberRN, the key that material lines store in
	 * their PartNumberRN column.
	 */
	public static final String getAllPartInfoFromRN = "SELECT * FROM static_part_list WHERE PartNumberRN = ?";
	//endregion

	//region Call Script
	public static final String clearCompletedClosingCallScripts = "UPDATE wo_closing_script_list SET Response = '' WHERE Transmitted = 'y' AND RN NOT LIKE 'QA%'";
	//endregion

	//region Work Order Calls (Open/Close)
	public static final String findAnyOpenWO = "SELECT [Work Order Id], [Date Scheduled], [Time Scheduled], COD FROM wo_list WHERE [Work Order Id] = ? AND LOWER(Status) NOT IN ('completed', 'cancelled', 'canceled', 'rescheduled')";
	/**
	 * Bind the completion date, then work order id, date and time scheduled; a row already
	 * 'completed' keeps its status because of the last condition.
	 */
	public static final String changeStatusToCancelled = "UPDATE wo_list SET Status = 'cancelled', DateCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ? AND Status != 'completed'";
	/**
	 * Takes only work order id and date scheduled, so every wo_list row with that pair changes
	 * status whatever its Time Scheduled.
	 */
	public static final String changeStatusToWaitingParts = "UPDATE wo_list SET Status = 'waiting parts' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	//endregion

	//region PM Tasks/Parts
	public static final String deleteServerPMTasks = "DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'y'";
	/**
	 * Removes every server-supplied PM part line on all work orders; deleteReplacedLocalPMParts
	 * finds its pairs through these ServerPM = 'y' rows, so it has to run before this.
	 */
	public static final String deleteServerPMParts = "DELETE FROM wo_pm_parts_list WHERE ServerPM = 'y'";
	/**
	 * Deletes device-created PM tasks for any work order and equipment pair that also has server
	 * tasks, matching the two ids joined into one string. It must run before deleteServerPMTasks
	 * removes those server rows, or the IN list comes back empty and the local tasks remain.
	 */
	public static final String deleteReplacedLocalPMTasks = "DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN (SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_tasks_list WHERE ServerPM = 'y')";
	/**
	 * The PM parts counterpart of the task delete above, with the same ordering need against
	 * deleteServerPMParts.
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
	/**
	 * The three child deletes find their options through wo_quote_list.ParentRN, so they must run
	 * before deleteQuotesForParentQuote; once the options are gone the subquery is empty and their
	 * labor, misc and material lines stay behind.
	 */
	public static final String deleteQuoteOtherForParentQuote = "DELETE FROM wo_quote_other_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ?)";
	public static final String deleteQuoteMaterialForParentQuote = "DELETE FROM wo_quote_material_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ?)";
	public static final String deleteQuotesForParentQuote = "DELETE FROM wo_quote_list WHERE ParentRN = ?";
	/**
	 * Looks for a parent quote already stored from the server by ServerRN and status;
	 * updateParentQuoteFromServer uses the same ServerRN-and-Status pair as its last two
	 * placeholders.
	 */
	public static final String checkForParentQuoteFromServer = "SELECT * FROM wo_parent_quote_list WHERE ServerRN = ? AND Status = ?";
	/**
	 * Removes local parent quotes (ServerRN 0) that no option points to. It reads wo_quote_list,
	 * so running deleteQuoteOptionWithNoLines first lets a parent whose only options were empty go
	 * in the same pass.
	 */
	public static final String deleteParentQuotesWithNoOptions = "DELETE FROM wo_parent_quote_list WHERE ServerRN = 0 AND RN NOT IN (SELECT DISTINCT ParentRN FROM wo_quote_list)";
	/**
	 * An option is removed only when it has no flat-rate, labor, material or misc quote lines and
	 * its Scope is blank after trimming; an option with lines but no scope text, or with scope
	 * text but no lines, is kept.
	 */
	public static final String deleteQuoteOptionWithNoLines = "DELETE FROM wo_quote_list WHERE QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_flat_rate_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_labor_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_material_list) " +
					"AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_other_list) " +
					"AND TRIM(Scope) = ''";
	/**
	 * Deletes one option row; its flat-rate, labor, material and misc lines are keyed by the same
	 * QuoteScopeRN, so the ForQuoteOption deletes work whether they run before or after it.
	 */
	public static final String deleteQuoteOption = "DELETE FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String deleteFlatRateForQuoteOption = "DELETE FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
	//endregion

	//region Metrics
	public static final String deleteMetricsForEquipmentId = "DELETE FROM wo_metrics_list WHERE EquipmentId = ?";
	/**
	 * Scoped to one equipment within one visit (WOTechRn), whereas deleteMetricsForEquipmentId
	 * drops that equipment's metrics on every visit.
	 */
	public static final String deleteMetrics = "DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?";
	public static final String deleteMetricsForSingleEquipment = "DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?";
	/**
	 * Drops metrics whose WOTechRn no longer appears anywhere in wo_list.
	 */
	public static final String deleteOrphanMetrics = "DELETE FROM wo_metrics_list WHERE WOTechRn NOT IN (SELECT WOTechRn FROM wo_list)";
	//endregion

	//region Temporary Work Order Table for Work Order Sorting
	public static final String deleteTempWOTabTableStatement = "DROP TABLE IF EXISTS wo_sorting";
	/**
	 * Created as a TEMP table, so it exists only on the connection that creates it; the Join
	 * queries further down must run on that same connection after it is filled with JoinRank and
	 * JoinValue rows. Run deleteTempWOTabTableStatement first, since a second CREATE fails while
	 * the table still exists.
	 */
	public static final String createTempWOTabTableStatement = "CREATE TEMP TABLE wo_sorting (JoinRank INTEGER, JoinValue TEXT)";
	//endregion

	//region Configuration
	public static final String deleteDefaultConfigs = "DELETE FROM rmteaccssqry WHERE rmteaccssqry_applctn = '' AND rmteaccssqry_dtst_nme IN (SELECT rmteaccssqry_dtst_nme FROM rmteaccssqry WHERE rmteaccssqry_applctn = 'TechAndroid')";
	/**
	 * Lists every ordinary table via sqlite_master; views, indexes and triggers carry other type
	 * values and are left out.
	 */
	public static final String getAllTables = "SELECT name FROM sqlite_master WHERE type = 'table'";
	/**
	 * Removes one key from persistent_dictionary; insertPersistentDirectoryValue and
	 * updatePersistentDirectoryValue write the same key and value pairs.
	 */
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
	/**
	 * PONumber comes back under the header [PO Number], so a caller reading by column name must
	 * use the aliased name.
	 */
	public static final String getCODWOExtraInfo = "SELECT PONumber AS [PO Number], "
					+ "[Work Requested] "
					+ "FROM wo_list "
					+ "WHERE [Work Order Id] = ?";
	/**
	 * The whole-work-order form of getCODWOFlatRateSummarized below: it takes only the work order
	 * id and adds [Equipment Id] as the first column, so lines from different equipment can be
	 * told apart.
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
	/**
	 * Bind work order id, then equipment id; all flat-rate lines are included whatever their
	 * SignedOff flag.
	 */
	public static final String getCODWOFlatRateSummarized = "SELECT "
					+ "[Flat Rate Id], "
					+ "Description, "
					+ "Quantity, "
					+ "[Unit Price], "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND [Equipment Id] = ?";
	/**
	 * Returns the per-line inputs for a flat-rate tax total rather than a sum, so the caller
	 * combines [Tax Base], Taxable, Quantity and Price itself.
	 */
	public static final String getCODWOFlatTaxTotals = "SELECT "
					+ "[Tax Base], "
					+ "Taxable, "
					+ "Quantity, "
					+ "Price "
					+ "FROM wo_flat_rate_list "
					+ "WHERE [Work Order Id] = ? "
					+ "AND [Equipment Id] = ?";
	/**
	 * Same columns as getCODWOFlatTaxTotals but limited to lines not yet signed off.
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

    public static final String getEquipmentListForEquipScreenFiltered = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract]"
            +
            ", WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'"
            +
            " AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?)" +
            " ORDER BY lower([Equipment Id])";

    //Gets Equip Fields
    public static final String getEquipmentManufacturerAndModel = "SELECT Manufacturer, Model FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";

    /**
     * The '' AS Metrics and '' AS PCR columns hold empty text in every row; they give the result
     * Metrics and PCR columns with no stored data behind them. Bind work order id, then RN.
     */
    public static final String getEquipmentDetailForWO = "SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, " +
            "StartupDate, Size, UnitofMeasure, '' AS Metrics, UnderContract, [Warranty Expires], [PM Agreement Type], '' AS PCR, LocationAtSite, BarCodeId FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? AND RN = ?";

    /**
     * Filters on Specified = 'y' but not on Inactive, so inactive specified equipment is still
     * returned; it reads [Metrics Id] and PCRTableRN, which the detail query above replaces with
     * blanks.
     */
    public static final String getEquipmentDetailsForCompleteCheck = "SELECT [Equipment Id], [Equipment Name], Manufacturer, ManufacturerYear, Model, [Serial Number], Installed, " +
            "StartupDate, Size, UnitofMeasure, [Metrics Id], UnderContract, WarrantyEnd, [PM Agreement Type], [PCRTableRN], LocationAtSite FROM wo_equipment_list " +
            "WHERE Specified = 'y' AND [Work Order Id] = ?";

    /**
     * specified and inactive are lowered before comparing, so 'Y' and 'y', and 'N' and 'n', count
     * alike.
     */
    public static final String getEquipmentIdsForWO = "SELECT [Equipment Id] as [Equip/Service Id], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'";
    public static final String getEquipmentRecords = "SELECT * FROM wo_equipment_list WHERE RN = ?";
    /**
     * Adds the work order id to the RN lookup, so a row with that RN under another work order is
     * not returned.
     */
    public static final String getEquipmentRecord = "SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    /**
     * Specified is compared as exact 'y' here, unlike the lower(specified) tests nearby, so a row
     * stored with 'Y' is left out.
     */
    public static final String getEquipWorkRequestedForWO = "SELECT [Equipment Id], [Equipment Name], Model, [Serial Number], WorkRequested, EstHours FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y'";

    /**
     * Returns the raw Specified text of one equipment row on one work order, or no row when the RN
     * is not on it.
     */
    public static final String getEquipmentSpecifiedFlag = "SELECT Specified FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    /**
     * Only equipment with non-empty Work Performed is returned; when Work Performed is '' the
     * query yields no row at all, not a row with Transmitted 'n'.
     */
    public static final String getEquipmentTransmitted = "SELECT Transmitted, RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND [Work Performed] != ''";

    /**
     * Sorted by lower([Equipment Id]) so ids differing only in case sort next to each other.
     */
    public static final String getEquipmentListForWO = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, UnderContract AS [Under Contract], WarrantyEnd AS [Warranty End], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])";
    /**
     * The full list form of getEquipmentListForEquipScreenFiltered, with the same columns and
     * order but no search patterns, so only the work order id is bound.
     */
    public static final String getEquipmentListForEquipScreen = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract AS [Under Contract]"
            +
            ", WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n' ORDER BY lower([Equipment Id])";

    /**
     * Joins wo_list only to require the work order to exist there; each specified equipment id
     * comes back once per wo_list row with that id, so an order with two scheduled rows repeats
     * each id.
     */
    public static final String getEquipmentListForCompletedWorkOrder = "SELECT wo_equipment_list.[Equipment Id] FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = ? AND wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_equipment_list.Specified = 'y'";

    //Gets the RN of equipment list
    public static final String getEquipmentRN = "SELECT RN FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
    /**
     * LIMIT 1 reads at most one row, so this succeeds when the table exists, even when it is
     * empty, and fails when the table is missing; the other DBVerification selects behave the same
     * way.
     */
    public static final String getEquipmentForDBVerification = "SELECT * FROM wo_equipment_list LIMIT 1";

    public static final String getEquipmentIdForRN = "SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ?";
    /**
     * Same as getEquipmentIdForRN but also requires the work order id, the second placeholder.
     */
    public static final String getEquipmentIdForRNWithWO = "SELECT [Equipment Id] FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?";

    /**
     * Returns each specified equipment on every work order not yet completed or cancelled, with
     * its visit key, metrics id and cycle filter. Inactive is compared to uppercase 'Y', and the
     * status tests match exact lowercase text.
     */
    public static final String getEquipmentListWithRN = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id], wo_equipment_list.[CycleCodeFilter]"
            +
            " FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id]" +
            " AND wo_equipment_list.Specified = 'y' AND wo_equipment_list.Inactive != 'Y' AND wo_list.Status != 'completed' AND wo_list.Status != 'cancelled'";

    /**
     * QA rows are told apart from ordinary closing questions by an RN starting with 'QA';
     * getOpeningClosingCallScriptForWO and clearCompletedClosingCallScripts exclude the same rows
     * with NOT LIKE 'QA%'.
     */
    public static final String getExistingQA = "SELECT * FROM wo_closing_script_list WHERE [Work Order Id] = ? AND LOWER(Transmitted) = 'n' AND RN LIKE 'QA%'";

    //Flat Rate Count
    public static final String getFlatRateCount = "SELECT COUNT(*) FROM static_flat_rate_list";

    /**
     * Counts the same rows getEquipmentListForWO lists: specified and active, compared
     * case-insensitively.
     */
    public static final String getEquipmentCountForWO = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND lower(inactive) = 'n'";

    /**
     * Looks up the work order's FixedFee by visit key; no row comes back when the WOTechRN is not
     * in wo_list.
     */
    public static final String getFixedFeeForWOTechRN = "SELECT FixedFee FROM wo_list WHERE WOTechRN = ?";

    // Material Item Queries
    public static final String getMaterialItemForRN = "SELECT Quantity, [Part Number], Description, [Location Id], [PO#], BillQty, PartSerialNumber, Transmitted, SignedOff FROM wo_material_list WHERE RN = ?";
    /**
     * The CASE returns ParentRN from wo_quote_list for the option whose QuoteScopeRN equals the
     * line's QuoteRN, and '' when QuoteRN is empty. The labor, flat-rate and misc COD item queries
     * use the same CASE.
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
    /**
     * The comma join with static_technician_list drops any labor line whose [Technician Id] has no
     * matching [Tech Id], so such an RN returns no row at all.
     */
    public static final String getLaborItemForRNCOD = "SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, [Unit Price], BillHours, Price, Taxable, " +
            "CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, " +
            "Description FROM wo_labor_list, static_technician_list" +
            " WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?";

    //Equipment Detail Queries
    public static final String getEquipmentSummarizedForQuote = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    /**
     * Lists each equipment on one visit with at least one metric whose measurement is blank or
     * only spaces; DISTINCT keeps one row per equipment however many readings are missing.
     */
    public static final String getEquipIdOfUncompletedMetrics = "SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ";
    /**
     * Bind equipment id and WOTechRn twice, in that order. The CASE shows DescCategory only on the
     * lowest-RN filled row of each category, so a category header appears once. substr then drops
     * the category plus one separator character: DescCategory 'Coil' (length 4) with Description
     * 'Coil Temp' starts at position 6 and yields 'Temp'.
     */
    public static final String getFulfilledMetricsForWO = "SELECT CASE WHEN RN IN (SELECT MIN(RN) FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != '' GROUP BY DescCategory) THEN DescCategory ELSE '' END AS CATEGORY"
            +
            ", substr(Description, length(DescCategory)+2, length(Description)) as Description, MetricsMeasurement FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ? AND TRIM(MetricsMeasurement) != ''"
            +
            " ORDER BY LOWER(DescCategory), RN";

    /**
     * Has no WHERE clause, so it returns the FileLocation of every row in static_document_list.
     */
    public static final String getFileLocationFromStaticDocumentList = "SELECT FileLocation FROM static_document_list";

    //Flat Rate Queries
    public static final String getFlatRateScopeOfServices = "SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * Returns the estimated hours of a static flat rate; a flat-rate id missing from the static
     * list yields no row.
     */
    public static final String getEstHoursForFlatRate = "SELECT [Estimated Hours] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * Reads both lock flags of one flat-rate line in a single call; unlike the COUNT checks it
     * returns the raw text, or no row for an unknown RN.
     */
    public static final String getFlatRateFromRN = "SELECT Transmitted, SignedOff FROM wo_flat_rate_list WHERE RN = ?";
    public static final String getFlatRateIdFromRN = "SELECT [Flat Rate Id] FROM wo_flat_rate_list WHERE RN = ?";
    /**
     * The quote flat-rate table stores the id as FlatRateId, without brackets or a space, unlike
     * [Flat Rate Id] in wo_flat_rate_list.
     */
    public static final String getFlatRateIdForFlatRateQuote = "SELECT FlatRateId FROM wo_quote_flat_rate_list WHERE RN = ?";
    public static final String getFlatRateListCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Uses the same conditions as deleteFlatRateMaterials, so the rows read here are the ones that
     * delete would remove.
     */
    public static final String getFlatRateMaterials = "SELECT * FROM wo_material_list WHERE FlatRateRN = ? AND SignedOff = 'n' AND Transmitted = 'n'";

    public static final String getFRScopeForId = "SELECT [Scope of Services] FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * Totals Quantity times [Unit Cost] for device-side PO materials on one work order (ServerPO
     * not 'y'); SUM over no rows gives NULL rather than 0, so an empty result needs handling as
     * zero.
     */
    public static final String getExistingPOMaterialTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_material_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id] = ?";

    /**
     * The misc-charge counterpart of the material total above, also NULL when no row qualifies.
     */
    public static final String getExistingPOMiscTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_other_list WHERE [PO#] != '' AND ServerPO != 'y' AND [Work Order Id]  = ?";

    //Labor Type Queries
    public static final String getLaborTypeDescription = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE [Labor Type Id] = ?";

    /**
     * Looks up a labor type by its static RN rather than by its id.
     */
    public static final String getLaborTypeIdAndDescriptionFromRN = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE RN = ?";

    public static final String getLaborTypeList = "SELECT [Labor Type Id], Description FROM static_labor_type_list";
    /**
     * Returns labor types marked for every job use ('All') plus those whose JobUse equals the
     * bound value.
     */
    public static final String getLaborTypeListByJobUse = "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE JobUse = 'All' OR JobUse = ?";

    /**
     * Builds one display string: Street 'S', City 'C', State 'ST' and Zip 'Z' give 'S, C, ST Z'.
     * If any part is NULL the whole string is NULL, since || with NULL yields NULL.
     */
    public static final String getLocationForWorkOrderOrder = "SELECT Street || ', ' || City || ', ' || State || ' ' || Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

    /**
     * Each leak lookup takes an RN stored on a refrigerant-tracking row (LeakLocationRN,
     * LeakFaultRN or LeakActionRN) and returns the matching id with its description.
     */
    public static final String getLeakLocationIdFromRN = "SELECT LeakLocationId, LeakLocationDescription FROM static_leak_location_list WHERE LeakLocationRN = ?";

    public static final String getLeakFaultIdFromRN = "SELECT LeakFaultId, LeakFaultDescription FROM static_leak_fault_list WHERE LeakFaultRN = ?";

    public static final String getLeakActionIdFromRN = "SELECT LeakActionId, LeakActionDescription FROM static_leak_action_list WHERE LeakActionRN = ?";

    /**
     * Lowercases Status before comparing, so 'Completed' and 'CANCELLED' are left out too;
     * 'rescheduled' rows are included here, unlike in getNonCompletedNonCancelledWorkOrders.
     */
    public static final String getLocalWorkOrdersExcludingCompletedAndCancelled = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled'";


    /**
     * Adds Hours across every technician for one date; getTotalHoursForDate is the per-technician
     * form. SUM gives NULL when the date has no labor.
     */
    public static final String getLaborTotalForDate = "SELECT SUM(Hours) FROM wo_labor_list WHERE Date = ?";

    /**
     * Totals all hours logged against one payroll period, NULL when none exist.
     */
    public static final String getLaborTotalForPeriodId = "SELECT SUM(Hours) FROM wo_labor_list WHERE [Period Id] = ?";

    /**
     * One row per pay type worked on the date, each with its summed hours; a date with no labor
     * returns no rows.
     */
    public static final String getLaborTotalGroupedForDate = "SELECT SUM(Hours), [Pay Type Id] FROM wo_labor_list WHERE Date = ? GROUP BY [Pay Type Id]";

    /**
     * Cross joins the named technician with all labor types and keeps only the types listed in
     * that technician's LaborRate, LaborRateOT or LaborRateDT and usable on direct jobs; the
     * Overhead form below keeps indirect ones. A type with JobUse 'All' appears in both.
     */
    public static final String getLimitedLaborTypesForTechnician = "SELECT [Labor Type Id], Description FROM static_technician_list, static_labor_type_list WHERE [Tech Name] = ? AND static_labor_type_list.[Labor Type Id] IN (LaborRate, LaborRateOT, LaborRateDT) AND JobUse IN ('All', 'Direct')";
    public static final String getLimitedLaborTypesForTechnicianForOverhead = "SELECT [Labor Type Id], Description FROM static_technician_list, static_labor_type_list WHERE [Tech Name] = ? AND static_labor_type_list.[Labor Type Id] IN (LaborRate, LaborRateOT, LaborRateDT) AND JobUse IN ('All', 'Indirect')";

    /**
     * The pay-type counterpart of the labor-type filter above: only the technician's PayType,
     * PayTypeOT and PayTypeDT ids whose JobUse is 'All' or 'Direct'.
     */
    public static final String getLimitedPayTypesForTechnician = "SELECT [Pay Type Id] FROM static_pay_type_list, static_technician_list WHERE [Tech Name] = ? AND [Pay Type Id] IN (PayType, PayTypeOT, PayTypeDT) AND JobUse IN ('All', 'Direct') ";
    public static final String getLimitedPayTypesForTechnicianForOverhead = "SELECT [Pay Type Id] FROM static_pay_type_list, static_technician_list WHERE [Tech Name] = ? AND [Pay Type Id] IN (PayType, PayTypeOT, PayTypeDT) AND JobUse IN ('All', 'Indirect') ";

    /**
     * MIN(RN) picks the lowest RN among the work order's unsigned parent quotes; the aggregate
     * still returns one row, holding NULL, when there are none.
     */
    public static final String getLatestParentQuotesForWorkOrder = "SELECT MIN(RN) FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";

    /**
     * Casting RN to INTEGER makes MAX numeric: with RNs '9' and '10' stored as text, a plain MAX
     * picks '9' while the cast picks 10. Bind the status, then the work order id.
     */
    public static final String getLatestStatusChangeRNForWorkOrder = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?";

    /**
     * A fixed-status form of the query above with 'end day travel' written into the SQL, so only
     * the work order id is bound.
     */
    public static final String getLatestEndDayTravelStatusChangeRNForWorkOrder = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = 'end day travel' AND [Work Order Id] = ?";

    /**
     * Returns every match newest first by DateTimeChanged; the first row is the latest change of
     * that status.
     */
    public static final String getLatestFromStatusChangeList = "SELECT * FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ? ORDER BY DateTimeChanged DESC";

    public static final String getLeakActions = "SELECT * FROM static_leak_action_list";
    public static final String getLeakFaults = "SELECT * FROM static_leak_fault_list";
    /**
     * The three leak lists have no WHERE clause and return the whole static tables for selection.
     */
    public static final String getLeakLocations = "SELECT * FROM static_leak_location_list";

    /**
     * LaborTypeId comes back under the header [Labor Rate], and RN is the last column so a row can
     * be traced to its quote line.
     */
    public static final String getLaborListForQuote = "SELECT Hours, LaborTypeId AS [Labor Rate], Description, RN FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
    public static final String getLaborListStarForQuote = "SELECT * FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";

    /**
     * Returns every flat-rate group id and name, unfiltered and in no defined order.
     */
    public static final String getFlatRateGroups = "SELECT [Group Id], [Group Name] FROM static_flat_rate_group_list";

    /**
     * Joins wo_list to the temp table wo_sorting on Status, so each row takes the JoinRank set for
     * its status, and rows whose status has no wo_sorting row are dropped by the inner join. The
     * three ? are statuses to leave out, and ORDER BY JoinRank, Status follows the caller's
     * ranking.
     */
    public static final String getJoin0OpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list JOIN wo_sorting ON wo_list.Status = wo_sorting.JoinValue " +
            "WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank, Status";

    /**
     * Same join on Status as getJoin0OpenTabWOs, adding WorkOrderName and a combined address built
     * as in getLocationForWorkOrderOrder.
     */
    public static final String getJoin0OpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], " +
            "[Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip " +
            "FROM wo_list JOIN wo_sorting ON wo_list.Status = wo_sorting.JoinValue " +
            "WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank, Status";

    /**
     * The Join1 forms rank individual work orders instead of statuses: here JoinValue must hold
     * the Work Order Id, so every scheduled row of one id shares a rank.
     */
    public static final String getJoin1OpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list " +
            "JOIN wo_sorting ON wo_list.[Work Order Id] = wo_sorting.JoinValue WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank";

    /**
     * Here JoinValue is the key 'id|date|time', built from Work Order Id, Date Scheduled and Time
     * Scheduled joined by '|'; for example id W1, date D and time T match a JoinValue of 'W1|D|T'.
     * wo_sorting must hold keys in exactly that format, or the row is dropped.
     */
    public static final String getJoin1OpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip " +
            "FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] " +
            "= wo_sorting.JoinValue WHERE Status!= ? and Status!= ? and Status!= ? ORDER BY JoinRank";

    /**
     * The pending form of the keyed join above: it takes one status to include rather than three
     * to exclude, and puts [Work Code] last.
     */
    public static final String getJoin1PendingTabWOsWithWOName = "SELECT [Work Order Id], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], " +
            "ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, " +
            "Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code] " +
            "FROM wo_list JOIN wo_sorting ON wo_list.[Work Order Id] || '|' || wo_list.[Date Scheduled] || '|' || wo_list.[Time Scheduled] " +
            "= wo_sorting.JoinValue WHERE Status= ? ORDER BY JoinRank";

    /**
     * Quote flat-rate lines for one option, with FlatRateId shown under the header [Flat Rate] and
     * RN last.
     */
    public static final String getFlatRateListForQuote = "SELECT Quantity, FlatRateId AS [Flat Rate], Description, RN FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    /**
     * Bind work order id, date and time scheduled; a work order whose JobRn has no row in
     * static_job_list returns nothing.
     */
    public static final String getJobId = "SELECT JobId FROM wo_list as w, static_job_list as s WHERE s.JobRn = w.JobRn AND [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

    /**
     * Reads the start and stop times of one labor line; updateLabor and updateLaborCOD write them
     * back by the same RN.
     */
    public static final String getLaborStartStopTimes = "SELECT StartTime, StopTime FROM wo_labor_list WHERE RN = ?";

    public static final String getFRDescriptionForId = "SELECT Description FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";

    /**
     * CheckFlag is 'y' for a line that is sent or signed off and 'n' otherwise; sorting on it
     * lists the editable 'n' lines first.
     */
    public static final String getFlatRateListForWOEquip = "SELECT Quantity, [Flat Rate Id], Description, RN, CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag";
    public static final String getFlatRateListForWOCount = "SELECT COUNT(*) FROM wo_flat_rate_list WHERE [Work Order Id] = ?";

    /**
     * Each row carries a literal 'n' column right after RN, then the same CheckFlag as the other
     * work-line lists, which puts editable lines first.
     */
    public static final String getLaborListForWOEquip = "SELECT [Technician Id] AS Technician, Hours, [Labor Type Id] AS [Labor Rate], [Pay Type Id] AS [Pay Type], Date, RN, 'n', " +
            "CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag  " +
            "FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag";
    /**
     * Counts every labor line on the work order whatever its flags; getSOLaborListForWOCount
     * counts only unsigned ones.
     */
    public static final String getLaborListForWOCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ?";
    public static final String getLaborListCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    //SQL Query to populate total for quotes
    public static final String getLaborSummarizedForQuote = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
    /**
     * Returns the priced quote flat-rate lines of one option for the quote total, matching the
     * labor, material and misc summary queries by QuoteScopeRN.
     */
    public static final String getFlatRateSummarizedForQuote = "SELECT FlatRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    /**
     * Reads one quote labor line with its price fields and Taxable; updateLaborQuote writes the
     * same fields, plus Description, back by RN.
     */
    public static final String getLaborItemForRNQuote = "SELECT Hours, LaborTypeId, Description, UnitPrice, Price, Taxable FROM wo_quote_labor_list WHERE RN = ?";
    /**
     * The quote flat-rate item read has no UnitPrice or Price column; it returns PriceLevel and
     * Taxable instead.
     */
    public static final String getFlatRateItemForRNQuote = "SELECT Quantity, FlatRateId, Description, PriceLevel, Taxable FROM wo_quote_flat_rate_list WHERE RN = ?";

    //SQL Query to populate Flat Rate details for quotes
    public static final String getFlatRateListStarForQuote = "SELECT * FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";

    //SQL Query for Tax Values
    public static final String getLaborTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxLabor END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";

    /**
     * Lists the quote labor lines created under one quote flat rate, with hours and RN;
     * getMaterialQuoteLineForFlatRateRN and getMiscQuoteLineForFlatRateRN return quantity and RN
     * the same way.
     */
    public static final String getLaborQuoteLinesForFlatRateRN = "SELECT Hours, RN FROM wo_quote_labor_list WHERE FlatRateRN = ?";

	// SQL statements run against the local work order database.
	public static final String getMaterialItemForRNQuote = "SELECT Quantity, PartNumber, Description, '' AS UoM, UnitPrice, Price, Taxable FROM wo_quote_material_list WHERE RN = ?";
	
	/**
	 * Reads one required-resource material line; updateRRMaterials writes its quantity, part
	 * number and description back by RN.
	 */
	public static final String getMaterialItemRRForRN = "SELECT Quantity, [Part Number], Description FROM wo_rr_material_list WHERE RN = ?";
	
	/**
	 * Per-equipment count of material lines, binding work order id then equipment id like the
	 * labor and misc counts.
	 */
	public static final String getMaterialListCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
	
	/**
	 * Lists the material lines on one purchase order with their equipment, cost and RN.
	 */
	public static final String getMaterialListForPO = "SELECT [Equipment Id], Quantity, [Part Number], Description, [Unit Cost], RN FROM wo_po_material_list WHERE [PO#] = ?";

	/**
	 * Inner joins each quote material line to static_part_list on PartNumber = PartNumberRN, so
	 * the quote table holds the part's RN and the displayed number and description come from the
	 * static list; a line whose part RN is missing there is left out.
	 */
	public static final String getMaterialListForQuote = "SELECT Quantity, static_part_list.[Part Number], static_part_list.Description, RN FROM wo_quote_material_list, static_part_list WHERE QuoteScopeRN = ? AND wo_quote_material_list.PartNumber = static_part_list.PartNumberRN";
	
	public static final String getMaterialListForWOCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ?";
	
	/**
	 * Sorts editable lines first by CheckFlag, then by [PO#], so within each group lines with a
	 * blank PO# come before PO lines.
	 */
	public static final String getMaterialListForWOEquip = "SELECT Quantity, [Part Number], Description, Date, RN, 'n', [PO#],  CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]";
	
	public static final String getMaterialListStarForQuote = "SELECT * FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	
	public static final String getMaterialQuoteLineForFlatRateRN = "SELECT Quantity, RN FROM wo_quote_material_list WHERE FlatRateRN = ?";
	
	/**
	 * Returns the material rate rows of one rate table; getRateScheduleForJobAndDate supplies the
	 * MaterialTableRN to bind.
	 */
	public static final String getMaterialRateTable = "SELECT * FROM static_rate_material_list WHERE MaterialTableRN = ?";
	
	public static final String getMaterialSummarizedForQuote = "SELECT PartNumber, Description, Quantity, UnitPrice, Price FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	
	/**
	 * The same pattern as getLaborTaxable: a work order marked 'N' is not taxable for material,
	 * otherwise the tax group's TaxMaterial decides; a work order whose TaxGroupRn has no tax
	 * group row returns nothing.
	 */
	public static final String getMaterialTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxMaterial END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";
	
	/**
	 * The numeric maximum of an option's discount line numbers, NULL when the option has no
	 * discounts yet.
	 */
	public static final String getMaxDiscountLNForQuoteScopeRN = "SELECT MAX(CAST(LN AS INTEGER)) FROM wo_quote_discount_list WHERE QuoteScopeRN = ?";
	
	/**
	 * Returns the highest stored PO# across all purchase orders, or NULL when wo_po_list is empty.
	 */
	public static final String getMaxGeneratedPO = "SELECT MAX([PO#]) FROM wo_po_list";
	
	/**
	 * Returns the highest QuoteScopeRN among a parent's options, NULL when the parent has none.
	 */
	public static final String getMaxQuoteScopeForParent = "SELECT MAX(QuoteScopeRN) FROM wo_quote_list WHERE ParentRN = ?";
	
	/**
	 * Takes the maximum of QuoteId rather than QuoteScopeRN for the parent's options; NULL when
	 * there are no options.
	 */
	public static final String getMaxQuoteScopeIdForQuote = "SELECT MAX(QuoteId) FROM wo_quote_list WHERE ParentRN = ?";
	
	public static final String getMaxScopeRNForQuote = "SELECT MAX(QuoteScopeRN) FROM wo_quote_list WHERE ParentRN = ?";
	
	/**
	 * The highest numeric RN across every status change of every work order; insertWOStatusChange
	 * computes its new RN the same way inside its own INSERT.
	 */
	public static final String getMaxStatusChangeRN = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list";

	public static final String getMaxStatusChangeRNForWorkOrderStatus = "SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list WHERE Status = ? AND [Work Order Id] = ?";

	/**
	 * Counts queued messages by RN, so 0 means the message has left the queue, for example through
	 * removeMessageFromQueue.
	 */
	public static final String getMessageCountForMessageId = "SELECT COUNT(*) FROM message_queue WHERE RN = ?";
	
	/**
	 * The general form of the fixed-name queue counts further down: the queue name is bound
	 * instead of written into the SQL.
	 */
	public static final String getMessageCountForQueueName = "SELECT COUNT(*) FROM message_queue WHERE QueueName = ?";

	/**
	 * Counts every static metric row; an empty static table gives 0.
	 */
	public static final String getMetricCount = "SELECT COUNT(*) FROM static_metrics_list";

	/**
	 * Returns visit key, equipment id and metrics id for a specified equipment id on every work
	 * order that has it, one row per wo_list row of each such order.
	 */
	public static final String getMetricIdForEquipmentList = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id] FROM wo_list, wo_equipment_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_equipment_list.Specified = 'y' AND wo_equipment_list.[Equipment Id] = ?";
	
	/**
	 * Lists each distinct MetricsId once, however many static metric rows share it.
	 */
	public static final String getMetricIds = "SELECT DISTINCT MetricsId FROM static_metrics_list";

	/**
	 * Bind WOTechRn first, then equipment id; a count of 0 means no metrics rows exist yet for
	 * that equipment on that visit.
	 */
	public static final String getMetricsCount = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ?";

	/**
	 * Orders a visit's metric rows for one equipment by RN, with Transmitted and RN returned so
	 * each reading can be saved back through updateMetricsForWO.
	 */
	public static final String getMetricsForWO = "SELECT Description, MetricsMeasurement, Transmitted, RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? ORDER BY RN";

	/**
	 * Reads the [Metrics Id] of one equipment row, which getStaticMetricList takes as its
	 * MetricsId.
	 */
	public static final String getMetricsIdForEquipmentRN = "SELECT [Metrics Id] FROM wo_equipment_list WHERE RN = ?";
	
	/**
	 * The LEFT JOIN keeps misc lines whose [Other Rate Id] is not in static_other_rate_list; for
	 * those UnitOfMeasurement would be NULL, so the CASE turns it into ''.
	 */
	public static final String getMiscItemForRN = "SELECT Quantity, wo_other_list.[Other Rate Id], wo_other_list.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS [UnitOfMeasurement], [PO#], wo_other_list.[Unit Cost], BillQty, Transmitted, SignedOff FROM wo_other_list LEFT JOIN static_other_rate_list ON wo_other_list.[Other Rate Id] = static_other_rate_list.[Other Rate Id] WHERE RN = ?";
	
	/**
	 * The COD form of the misc item read: the same LEFT JOIN and blank-unit rule, plus prices,
	 * Taxable, Date and the QuoteRN-to-ParentRN mapping.
	 */
	public static final String getMiscItemForRNCOD = "SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], CASE WHEN UnitOfMeasurement IS NULL THEN '' ELSE UnitOfMeasurement END AS UnitOfMeasurement, [PO#], w.[Unit Cost], w.[Unit Price], BillQty, Price, Taxable, Date, CASE WHEN QuoteRN != '' THEN (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = QuoteRN) ELSE '' END AS QuoteRN, Transmitted, SignedOff FROM wo_other_list AS w LEFT JOIN static_other_rate_list AS s ON  w.[Other Rate Id] = s.[Other Rate Id] WHERE RN = ?";

	/**
	 * Uses an inner join with the static rate list, so a quote misc line whose OtherRateId is
	 * missing there returns no row, unlike the LEFT JOIN in getMiscItemForRN.
	 */
	public static final String getMiscItemForRNQuote = "SELECT Quantity, OtherRateId, Description, UnitOfMeasurement, w.UnitCost, w.UnitPrice, Price, Taxable FROM wo_quote_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.OtherRateId = s.[Other Rate Id]";

	/**
	 * Also an inner join, so a required-resource misc line with a rate id unknown to the static
	 * list returns no row.
	 */
	public static final String getMiscItemRRForRN = "SELECT Quantity, w.[Other Rate Id], w.[Other Rate Description], UnitOfMeasurement FROM wo_rr_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.[Other Rate Id] = s.[Other Rate Id]";

	/**
	 * Per-equipment count of misc lines, binding work order id then equipment id.
	 */
	public static final String getMiscListCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	/**
	 * Lists PO misc lines with the rate id shown under the header [Other Rate] and RN last.
	 */
	public static final String getMiscListForPO = "SELECT [Equipment Id], Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description], [Unit Cost], RN FROM wo_po_other_list WHERE [PO#] = ?";

	/**
	 * Quote misc lines for one option, with OtherRateId under the header [Other Rate] and RN last.
	 */
	public static final String getMiscListForQuote = "SELECT Quantity, OtherRateId AS [Other Rate], Description, RN FROM wo_quote_other_list WHERE QuoteScopeRN = ?";

	public static final String getMiscListForWOCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ?";
	
	/**
	 * Same CheckFlag and PO ordering as getMaterialListForWOEquip, so editable misc charges come
	 * first and lines without a PO# lead within each group.
	 */
	public static final String getMiscListForWOEquip = "SELECT Quantity, [Other Rate Id] AS [Other Rate], [Other Rate Description] AS Description, Date, RN, 'n', [PO#], CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY CheckFlag, [PO#]";

	public static final String getMiscListStarForQuote = "SELECT * FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	
	/**
	 * Lists the quote misc lines created under one quote flat rate, with quantity and RN.
	 */
	public static final String getMiscQuoteLineForFlatRateRN = "SELECT Quantity, RN FROM wo_quote_other_list WHERE FlatRateRN = ?";
	
	/**
	 * Returns the priced quote misc lines of one option for the quote total.
	 */
	public static final String getMiscSummarizedForQuote = "SELECT OtherRateId, Description, Quantity, UnitPrice, Price FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	
	/**
	 * Counts every closing-script row on the work order, QA rows included.
	 */
	public static final String getNecessaryClosingCallScriptsCountForWO = "SELECT COUNT(*) FROM wo_closing_script_list WHERE [Work Order Id] = ?";

	public static final String getNewWOCaller = "SELECT Caller FROM wo_new_call WHERE RN = ?";
	
	/**
	 * A count of 0 means no wo_new_call draft row exists for the RN.
	 */
	public static final String getNewWOCount = "SELECT COUNT(*) FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWODateScheduled = "SELECT DateScheduled FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOEquipment = "SELECT EquipmentId FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOInfo = "SELECT * FROM wo_new_call WHERE RN = ?";

	/**
	 * Lists WorkCode before ServiceCategory, the reverse of insertNewWO's column list, so mapping
	 * between the two must go by name rather than position.
	 */
	public static final String getNewWOInfoForMessage = "SELECT PO, Caller, WorkCode, ServiceCategory, DateScheduled, TimeScheduled, WorkRequested, EquipmentId, TechId, WebLogId FROM wo_new_call WHERE RN = ?";
	
	/**
	 * The new-work-order queue is named 'new' in the SQL, so only rows queued under exactly that
	 * name are counted.
	 */
	public static final String getNewWOMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'new'";
	
	public static final String getNewWOPONumber = "SELECT PO FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOTimeScheduled = "SELECT TimeScheduled FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOWorkCode = "SELECT WorkCode FROM wo_new_call WHERE RN = ?";
	
	public static final String getNewWOWorkRequested = "SELECT WorkRequested FROM wo_new_call WHERE RN = ?";

	/**
	 * Uses exact-case comparisons: a Status of 'Completed' with a capital letter is included here,
	 * whereas getLocalWorkOrdersExcludingCompletedAndCancelled lowers it first and leaves it out.
	 */
	public static final String getNonCompletedNonCancelledWorkOrders = "SELECT * FROM wo_list WHERE Status != 'completed' AND Status != 'cancelled' AND Status != 'rescheduled'";
	
	/**
	 * Counts specified, active equipment with text in any of the three work-performed columns;
	 * each column is trimmed, so one holding only spaces, such as the ' ' written by
	 * setExistingWPForWO, does not count.
	 */
	public static final String getNonblankWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND (TRIM([Work Performed]) != '' OR TRIM(SignedOffWP) != '' OR TRIM(ExistingWorkPerformed) != '') AND Inactive = 'N'";

	/**
	 * Counts every note on the work order, both technician-created and server notes.
	 */
	public static final String getNoteCountForWO = "SELECT COUNT(*) FROM wo_note_list WHERE [Work Order Id] = ?";
	
	/**
	 * Reads one note's summary, body and TechCreated flag; updateNote writes Summary and Note back
	 * by the same RN.
	 */
	public static final String getNoteFromRN = "SELECT Summary, Note, TechCreated FROM wo_note_list WHERE RN = ?";

	public static final String getNoteTransmittedFlag = "SELECT Transmitted FROM wo_note_list WHERE RN = ?";
	
	/**
	 * Orders a work order's notes by Date then Time, returning Transmitted and TechCreated so the
	 * list can tell sent and server notes apart.
	 */
	public static final String getNotesForWO = "SELECT Summary, Date, Time, RN, Transmitted, TechCreated, Type FROM wo_note_list WHERE [Work Order Id] = ? ORDER BY Date, Time";

	/**
	 * Finds the technician's overtime pay type: tech_info_list stores the static pay type's RN in
	 * tech_pay_type_ot_rn, and the join maps it back to the [Pay Type Id].
	 */
	public static final String getOTPayType = "SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_pay_type_ot_rn AND tech_id = ?";

	/**
	 * Returns ids, one row per matching order. The test ([Work Order Id] != ? OR [Date Scheduled]
	 * != ?) excludes only the row with that exact id and date, so the same id on another date
	 * still counts as another onsite or travel order.
	 */
	public static final String getOnsiteOrTravelWOCount = "SELECT [Work Order Id] FROM wo_list WHERE (LOWER(Status) = 'onsite' OR LOWER(Status) = 'travel' OR Lower(Status) = 'end day travel') AND ([Work Order Id] != ? OR [Date Scheduled] != ?)";
	
	/**
	 * Bind work order id then equipment id; QuoteStatus is matched exactly against 'Open' and
	 * 'Declined'.
	 */
	public static final String getOpenOrDeclinedQuoteCount = "SELECT COUNT(*) FROM wo_quote_list WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteStatus IN ('Open', 'Declined')";
	
	/**
	 * Bind the same date twice; a period is returned when it starts on or before that date and
	 * ends on or after it, so a date on a period boundary matches.
	 */
	public static final String getOpenPayrollPeriods = "SELECT [Period Id], [Default Period] FROM static_labor_date_list WHERE [Start Date] <= ? AND [End Date] >= ?";

	/**
	 * Bind three statuses to exclude; unlike the Join forms this has no ORDER BY and needs no
	 * wo_sorting table.
	 */
	public static final String getOpenTabWOs = "SELECT [Work Order Id], [Work Code], [Site Name], [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status FROM wo_list WHERE Status!= ? and Status!= ? and Status!= ?";

	/**
	 * The unsorted counterpart of getJoin0OpenTabWOsWithWOName, with the same columns and the same
	 * three excluded statuses.
	 */
	public static final String getOpenTabWOsWithWOName = "SELECT [Work Order Id], [Work Code], WorkOrderName AS [Work Order Name], [Site Name], [Date Scheduled], [Time Scheduled], ServerStatus AS [Server Status], WOTechRn, lower(COD), Status, Street || ', ' || City || ', ' || State || ' ' || Zip FROM wo_list WHERE Status!= ? and Status!= ? and Status!= ?";

	/**
	 * Counts opening call-script rows under one work order id, which includes the literal 'NEW WO'
	 * keys when one of them is bound.
	 */
	public static final String getOpeningCallScriptCountForWO = "SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = ?";

	/**
	 * Counts only the two keyed new-work-order question sets, leaving out plain 'NEW WO' rows.
	 */
	public static final String getOpeningCallScriptsCount = "SELECT COUNT(*) FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE'";

	/**
	 * Bind the work order id and a LIKE pattern for the question. ORDER BY length(RN), RN sorts
	 * digit RNs numerically: '2' (length 1) comes before '10' (length 2), where plain text order
	 * would put '10' first. QA rows are excluded.
	 */
	public static final String getOpeningClosingCallScriptForWO = "SELECT Question, Response, RN, Transmitted FROM wo_closing_script_list WHERE [Work Order Id] = ? AND RN NOT LIKE 'QA%' AND Question LIKE ? ORDER BY length(RN), RN";

	/**
	 * Returns description and unit for an other-rate id; an unknown id yields no row.
	 */
	public static final String getOtherDescriptionAndUnitOfMeasurementForId = "SELECT [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	/**
	 * Returns the default description, price and cost for an other-rate id from the static list.
	 */
	public static final String getOtherRateIdInfo = "SELECT [Other Rate Description], [Unit Price], [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	/**
	 * Returns the Reimbursable flag together with the unit cost for one other-rate id.
	 */
	public static final String getOtherRateIdReimbursable = "SELECT Reimbursable, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?"; 
	
	public static final String getOtherRateInformationForQuoteMiscellaneous = "SELECT [Other Rate Description], UnitOfMeasurement, [Unit Cost] FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	
	/**
	 * The misc-charge form of the taxable lookup: 'N' when the work order is not taxable,
	 * otherwise TaxOther from its tax group.
	 */
	public static final String getOtherTaxable = "SELECT CASE WHEN wo_list.Taxable = 'N' THEN 'N' ELSE TaxOther END FROM static_tax_group_list, wo_list WHERE static_tax_group_list.TaxGroupRn = wo_list.TaxGroupRn AND wo_list.[Work Order Id] = ?";
	
	/**
	 * The three-part form picks one scheduled row; getOverheadFlagForWorkOrder takes only the id
	 * and returns one row per scheduled row of that id.
	 */
	public static final String getOverheadFlag = "SELECT Overhead FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	
	public static final String getOverheadFlagForWorkOrder = "SELECT Overhead FROM wo_list WHERE [Work Order Id] = ?";
	
	/**
	 * Cause codes allowed for a work code within one PCR table: bind the work code RN first and
	 * the pcr_rn second, matching the order of the two placeholders.
	 */
	public static final String getPCRCauseCodesFromWorkCode = "SELECT c.CauseCodeId, c.CauseCodeName, c.CauseCodeRN FROM static_pcr_problem_cause_list as pcr, static_cause_code_list as c WHERE pcr.workCodeRN = ? AND pcr.pcr_rn = ? AND pcr.causeCodeRN = c.CauseCodeRN";
	
	/**
	 * Keyed by id and date scheduled, so a work order with two times on one date returns two rows.
	 */
	public static final String getPCRFlagForWO = "SELECT PCRFlag FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	
	/**
	 * Reads the three PCR code RNs stored on one equipment; blankPCRColumnsForEquipment resets
	 * them to ''.
	 */
	public static final String getPCRInfoForEquipment = "SELECT WorkCodeRN, CauseCodeRN, ResolutionCodeRN FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	/**
	 * Bind the cause code RN, then the pcr_rn; returns the id, description and RN of each allowed
	 * resolution.
	 */
	public static final String getPCRResolutionCodesFromCauseCode = "SELECT r.[Resolution Code Id], r.Description, r.ResolutionCodeRN FROM static_pcr_cause_resolution_list as pcr, static_resolution_code_list as r WHERE pcr.causeCodeRN = ? AND pcr.pcr_rn = ? AND pcr.ResolutionCodeRN = r.ResolutionCodeRN";
	
	/**
	 * Lists every PCR table as an RN and id pair.
	 */
	public static final String getPCRTableList = "SELECT pcr_rn, pcr_id FROM static_pcr_list";
	
	/**
	 * Returns the equipment's PCRTableRN only when that RN exists in static_pcr_list; otherwise no
	 * row.
	 */
	public static final String getPCRTableRNForEquipment = "SELECT PCRTableRN FROM wo_equipment_list, static_pcr_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND pcr_rn = PCRTableRN";
	
	/**
	 * DISTINCT collapses the many problem-cause rows one work code has in a PCR table, so each
	 * work code is listed once.
	 */
	public static final String getPCRTableWorkCodesForPCRTableRN = "SELECT DISTINCT w.WorkCodeId, w.WorkCodeDescription, w.WorkCodeRN FROM static_pcr_problem_cause_list as pcr, static_pcr_work_code_list as w WHERE pcr.WorkCodeRN = w.WorkCodeRN and pcr_rn = ?";
	
	/**
	 * Matches UnderContract exactly 'YES'; insertNewEquipment writes 'NO', so equipment added that
	 * way does not appear here until the field is changed.
	 */
	public static final String getPMAgreementForWorkOrder = "SELECT RN FROM wo_equipment_list WHERE UnderContract = 'YES' AND [Work Order Id] = ?";
	
	/**
	 * Counts material lines on one PO, 0 when the PO has none.
	 */
	public static final String getPOMaterialCount = "SELECT COUNT(*) FROM wo_po_material_list WHERE [PO#] = ?";
	
	/**
	 * '' AS UnitOfMeasurement gives the material row the same six-column shape as getPOMiscInfo,
	 * whose fifth column is a real UnitOfMeasurement.
	 */
	public static final String getPOMaterialInfo = "SELECT Quantity, [Equipment Id], [Part Number], Description, '' AS UnitOfMeasurement, [Unit Cost] FROM wo_po_material_list WHERE RN = ?";
	
	/**
	 * SUM of Quantity times [Unit Cost] over one PO's material lines; NULL when the PO has no
	 * lines.
	 */
	public static final String getPOMaterialTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_material_list WHERE [PO#] = ?";

	/**
	 * Counts misc lines on one PO, 0 when the PO has none.
	 */
	public static final String getPOMiscCount = "SELECT COUNT(*) FROM wo_po_other_list WHERE [PO#] = ?";
	
	/**
	 * The inner join with the static other-rate list supplies UnitOfMeasurement; a PO misc line
	 * whose rate id is missing there returns no row.
	 */
	public static final String getPOMiscInfo = "SELECT Quantity, [Equipment Id], w.[Other Rate Id], w.[Other Rate Description], UnitOfMeasurement, w.[Unit Cost] FROM wo_po_other_list AS w, static_other_rate_list AS s WHERE RN = ? AND w.[Other Rate Id] = s.[Other Rate Id]";

	/**
	 * The misc counterpart of getPOMaterialTotal, also NULL for a PO without misc lines.
	 */
	public static final String getPOMiscTotal = "SELECT SUM((Quantity*[Unit Cost])) FROM wo_po_other_list WHERE [PO#] = ?";

	/**
	 * Resolves an option's QuoteScopeRN to its whole parent quote row in one statement; no row
	 * comes back when the option does not exist.
	 */
	public static final String getParentQuoteFromChildOption = "SELECT * FROM wo_parent_quote_list WHERE RN = (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = ?)";
	
	/**
	 * Bind the server id, then the status; only a parent stored under both values is returned.
	 */
	public static final String getParentQuoteRNFromServerId = "SELECT RN FROM wo_parent_quote_list WHERE ServerId = ? AND Status = ?";

	/**
	 * Transmitted comes back lowercased, so the caller can compare with 'y' or 'n' whatever case
	 * was stored.
	 */
	public static final String getParentQuoteRNTransmitted = "SELECT lower(Transmitted), ServerId FROM wo_parent_quote_list WHERE RN = ?";

	/**
	 * Returns the Status of one parent quote, or no row for an unknown RN.
	 */
	public static final String getParentQuoteStatus = "SELECT Status FROM wo_parent_quote_list WHERE RN = ?";

	/**
	 * ServerRN != 0 leaves out local quotes the server has not numbered yet; bind the site id,
	 * then the status.
	 */
	public static final String getParentQuotesForSiteByWorkOrderByStatus = "SELECT [Work Order Id], ServerId AS [Quote Id], QuoteDescription AS Description, OpenDate AS [Date Opened] FROM wo_parent_quote_list WHERE ServerRN != 0 AND SiteId = ? AND Status = ?";
	
	/**
	 * The per-work-order form of the site query above, also excluding quotes with ServerRN 0.
	 */
	public static final String getParentQuotesForWorkOrderByStatus = "SELECT [Work Order Id], ServerId AS [Quote Id], QuoteDescription AS Description, OpenDate AS [Date Opened] FROM wo_parent_quote_list WHERE ServerRN != 0 AND [Work Order Id] = ? AND Status = ?";

	/**
	 * Looks up by the visible part number, unlike getPartIdForRN, which starts from the part's RN.
	 */
	public static final String getPartDescriptionForId = "SELECT Description, UnitOfMeasurement FROM static_part_list WHERE [Part Number] = ?";
	
	/**
	 * Lists only part groups that contain at least one part, ordered by group name.
	 */
	public static final String getPartGroups = "SELECT [Group Id], [Group Name] FROM static_part_group_list WHERE [Group Id] IN (SELECT [Group Id] FROM static_part_list) ORDER BY [Group Name]";

	/**
	 * Narrower than getPartGroups: a group is listed only when one of its parts appears in
	 * static_part_location_list.
	 */
	public static final String getPartGroupsForTechStock = "SELECT [Group Id], [Group Name] FROM static_part_group_list WHERE [Group Id] IN (SELECT [Group Id] FROM static_part_list WHERE PartNumberRN IN (SELECT PartNumberRN FROM static_part_location_list)) ORDER BY [Group Name]";

	/**
	 * Maps a part RN back to its visible number and unit of measurement.
	 */
	public static final String getPartIdForRN = "SELECT [Part Number], UnitOfMeasurement FROM static_part_list WHERE PartNumberRN = ?";
	
	public static final String getPartInfoFromRN = "SELECT [Part Number], Description, [Group Id] FROM static_part_list WHERE PartNumberRN = ?";

	/**
	 * Counts PM part lines for one equipment on one work order; bind work order id then equipment
	 * id.
	 */
	public static final String getPartListCount = "SELECT COUNT(*) FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

	/**
	 * Bind work order id, equipment id and line number to read one PM part line.
	 */
	public static final String getPartListDetails = "SELECT Quantity, [Part Number] FROM wo_pm_parts_list WHERE [Work Order Id] =? AND [Equipment Id] = ? AND LN = ?";

	/**
	 * Returns every PM part line for the equipment with its line number, in no defined order.
	 */
	public static final String getPartListValues = "SELECT Quantity, [Part Number], [Part Description], Ln FROM wo_pm_parts_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	/**
	 * The reverse of getPartIdForRN: finds the RN for a visible part number.
	 */
	public static final String getPartRNForId = "SELECT PartNumberRN FROM static_part_list WHERE [Part Number] = ?";

	/**
	 * Returns pay types usable for every job use plus those matching the bound JobUse value.
	 */
	public static final String getPayTypeList = "SELECT [Pay Type Id], Description FROM static_pay_type_list WHERE JobUse = 'All' OR JobUse = ?";

	/**
	 * Sums every payment on the work order; getPaymentTotalShort counts only untransmitted lines.
	 * SUM returns NULL when there are no payments.
	 */
	public static final String getPaymentTotal = "SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ?";

	public static final String getPaymentTotalShort = "SELECT SUM(Amount) FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
	
	/**
	 * Refers to the same String as getPaymentTotal, so both names run identical SQL.
	 */
	public static final String getPaymentTotals = getPaymentTotal;

	/*
	 * REFRIGERANT_TRACKING
	 */
	public static final String getRefrigerantTrackingCount = "SELECT COUNT(*) FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	/**
	 * Bind work order id then equipment id; returns the summary columns and RN of each refrigerant
	 * entry for that equipment.
	 */
	public static final String getRefrigerantTrackingList = "SELECT Date, RefrigerantType, LeakRepaired, SystemName, Transmitted, RN FROM wo_refrigerant_tracking_list WHERE [Work Order Id] = ? AND EquipmentId = ?";
	/**
	 * Reads one refrigerant entry by RN in the same field order that updateRefrigerantTracking
	 * writes, minus the RN.
	 */
	public static final String getRefrigerantTrackingForRN = "SELECT Date, RefrigerantType, AmountAdded, AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN, LeakCheckMethod1, LeakCheckMethod2, Comments, SystemId, SystemName, SystemCapacity, Manufacturer, Model, SerialNumber, LocationAtSite FROM wo_refrigerant_tracking_list WHERE RN = ?";
	
	/*
	 * RT
	 */
	public static final String getRTDetailsForEquipment = "SELECT SystemId, SystemName, SystemCapacity, Manufacturer, Model, [Serial Number], LocationAtSite, [Equipment Name] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	
	
	/*
	 * Recommendations
	 */
	public static final String getRecommendationCount = "SELECT COUNT(*) FROM wo_recommendation_list";
	/**
	 * Per-equipment form of getRecommendationCount, binding work order id then equipment id.
	 */
	public static final String getRecommendationCountForEquip = "SELECT COUNT(*) FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	
	/*
	 * Payroll
	 */
	public static final String getPayrollInfo = "SELECT [Start Date], [End Date], [Period Id], [Default Period] FROM static_labor_date_list";
	/**
	 * Returns every payroll period row; getPayrollInfo and getPayrollPeriods select fewer columns
	 * from the same unfiltered table.
	 */
	public static final String getPayrollPeriodInfo = "SELECT * FROM static_labor_date_list";
	public static final String getPayrollPeriods = "SELECT [Period Id], [Default Period] FROM static_labor_date_list";
	/**
	 * Returns the length and first day of one payroll period.
	 */
	public static final String getPayrollGroups = "SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?";
	
	
	/**
	 * Sorted by date then time scheduled; the WithWOName form below has no ORDER BY, so its row
	 * order is not defined.
	 */
	public static final String getPendingTabWOs = "SELECT [Work Order Id], [Site Name], [Date Scheduled], [Time Scheduled], lower(COD) FROM wo_list WHERE Status =? ORDER BY [Date Scheduled], [Time Scheduled]";
	public static final String getPendingTabWOsWithWOName = "SELECT [Work Order Id],  WorkOrderName AS [WO Name], [Site Name], [Date Scheduled], [Time Scheduled], lower(COD), Street || ', ' || City || ', ' || State || ' ' || Zip, [Work Code] FROM wo_list WHERE Status = ?";
	
	// Other
	public static final String getRAQ = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
	/**
	 * Only the column is lowered, so the dataset name must be bound in lowercase to match.
	 */
	public static final String getRAQLower = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = ?";
	public static final String getRAQRow = "SELECT * FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
	/**
	 * Reads one value from persistent_dictionary by key; getUrl is the fixed-key form of this
	 * lookup.
	 */
	public static final String getPersistentDirectoryValue = "SELECT value FROM persistent_dictionary WHERE key = ?";
	public static final String getRateScheduleRNForJob = "SELECT RateScheduleRN FROM static_job_list WHERE JobRn = ?";
	/**
	 * Bind the rate schedule RN, then the same date twice; a schedule row applies when the date
	 * lies between StartDate and EndDate, both ends included.
	 */
	public static final String getRateScheduleForJobAndDate = "SELECT LaborTableRN, MaterialTableRN, OtherTableRN FROM static_rate_schedule_list WHERE RateScheduleRN = ? AND StartDate <= ? AND EndDate >= ?";
	/**
	 * Sums Quantity, not BillQty, per equipment for one part on one work order; bind the part
	 * number first, then the work order id.
	 */
	public static final String getQtyCountForPart = "SELECT SUM(Quantity), [Equipment Id] FROM wo_material_list WHERE [Part Number] = ? AND [Work Order Id] = ? GROUP BY [Equipment Id]";
	/**
	 * Counts other percentage discounts on the work order that are still editable; bind the work
	 * order id and the RN of the discount being edited so it does not count itself.
	 */
	public static final String getPercentCountForWO = "SELECT COUNT(*) FROM wo_discount_list WHERE [Work Order Id] = ? AND DiscountPercentage != '' AND RN != ? AND Transmitted = 'n' AND SignedOff = 'n'";
	/**
	 * The quote form of the percentage check: bind the option's QuoteScopeRN and the RN of the
	 * discount being edited; no sent or signed-off filter applies here.
	 */
	public static final String getPercentCountForQuote = "SELECT COUNT(*) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND DiscountPercentage != '' AND RN != ?";
	/**
	 * Reads with no WHERE clause, so it returns one row per row stored in site_info_temp.
	 */
	public static final String getRequiredPOStatus = "SELECT RequiresPO FROM site_info_temp";
	/**
	 * Bind the inventory RN, location id, the current material line's RN and the part RN. Serial
	 * numbers already used on another material line for that part are excluded, while the RN != ?
	 * term keeps the current line's own serial available.
	 */
	public static final String getSerialPartNumbers = "SELECT s.SerialNumber FROM static_part_serial_list as s WHERE s.InventoryRN = ? AND s.LocationId = ? AND s.SerialNumber NOT IN (SELECT PartSerialNumber FROM wo_material_list WHERE RN != ? AND PartNumberRN = ?)";
	/**
	 * Only collateral with Category exactly 'Quote' on the work order is returned.
	 */
	public static final String getQuoteDocuments = "SELECT [Collateral Description], File, Category, RN FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category = 'Quote'";
	/**
	 * Bind work order id then equipment id; removeQuoteCollateral deletes by the same pair.
	 */
	public static final String getQuoteCollateral = "SELECT * FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String getServiceCategories = "SELECT * FROM static_service_category_list";
	public static final String getServiceCategoryIdForWO = "SELECT ServiceCategoryId FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	/**
	 * Sums discounts not yet signed off on the work order; NULL when there are none.
	 */
	public static final String getShortDiscountTotalForWO = "SELECT SUM(Discount) FROM wo_discount_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	/**
	 * Counts labor lines still unsigned; the material and misc counts below follow the same rule
	 * for their tables.
	 */
	public static final String getSOLaborListForWOCount = "SELECT COUNT(*) FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOMaterialListForWOCount = "SELECT COUNT(*) FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	public static final String getSOMiscListForWOCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	/**
	 * Counts specified, active equipment whose Work Performed is non-empty after trimming;
	 * Inactive must be exactly 'N'.
	 */
	public static final String getSOWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(Specified) = 'y' AND TRIM([Work Performed]) != '' AND Inactive = 'N'";
	/**
	 * Four placeholders, all the work order id. Returns specified, active equipment that has
	 * unsigned labor, material or misc lines, or non-empty Work Performed.
	 */
	public static final String getShortEquipmentListForWO = "SELECT [Work Performed], [Equipment Id], SignedOffWP FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n') OR [Work Performed] != '')";
	/**
	 * Groups by labor type, technician, equipment, unit price and date, so lines agreeing on all
	 * five merge: 2.0 and 1.5 billed hours at one rate give a single row of 3.5 hours with their
	 * prices summed. CAST(BillHours AS REAL) != 0 drops zero and blank billed hours, since ''
	 * casts to 0.
	 */
	public static final String getShortCODWOLaborSummarized = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
	/**
	 * The whole-work-order form of the grouping above: only the work order id is bound, and
	 * [Equipment Id] stays in both the output and the GROUP BY.
	 */
	public static final String getShortCODWOLaborSummarizedw = "SELECT [Tech Name] AS Technician, [Equipment Id] AS Equipment, wo_labor_list.[Labor Type Id], Date, SUM(BillHours) AS Hours, wo_labor_list.[Unit Price] AS Rate, SUM(Price) AS [Extd Price] FROM wo_labor_list, static_labor_type_list, static_technician_list WHERE [Work Order Id] = ? AND wo_labor_list.[Labor Type Id] = static_labor_type_list.[Labor Type Id] AND static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND SignedOff = 'n' AND CAST(BillHours AS REAL) != 0 GROUP BY wo_labor_list.[Labor Type Id], [Tech Name], [Equipment Id], wo_labor_list.[Unit Price], Date ORDER BY Date";
	
	
	
	/**
	 * Unsigned material lines for one equipment with a nonzero billed quantity; a blank BillQty
	 * casts to 0 and is left out.
	 */
	public static final String getShortCODWOMaterialSummarized = "SELECT [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	/**
	 * Whole-work-order form of the material summary above, adding [Equipment Id] as the first
	 * column.
	 */
	public static final String getShortCODWOMaterialSummarizedw = "SELECT [Equipment Id], [Part Number], Description, BillQty, [Unit Price], Price FROM wo_material_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	/**
	 * Unsigned misc charges for one equipment with a nonzero billed quantity, following the same
	 * zero rule as the material form.
	 */
	public static final String getShortCODWOMiscSummarized = "SELECT [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	public static final String getShortCODWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty, [Unit Price], Price FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";
	/**
	 * Flat-rate lines have no billed-quantity filter; every unsigned line for the equipment is
	 * returned.
	 */
	public static final String getShortCODWOFlatRateSummarized = "SELECT [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
	public static final String getShortCODWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity, [Unit Price], Price FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	/**
	 * Returns each untransmitted payment amount as its own row, rather than a total as
	 * getPaymentTotalShort does.
	 */
	public static final String getPaymentTotalsShort = "SELECT Amount FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
	
	/**
	 * Five placeholders, all the work order id. The outer query restates the work order filter and
	 * takes RNs from the inner select, so the result is specified, active equipment with unsigned
	 * nonzero labor, material or misc, or with Work Performed text.
	 */
	public static final String getShortWOEquipmentSummarized = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN IN (SELECT RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND lower(Inactive) = 'n' AND ( [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Work Performed] != ''))";
	/**
	 * Bind the work order id five times, then the WOTechRn for the metrics test. The last column
	 * joins ExistingWorkPerformed, SignedOffWP and Work Performed, adding a line break after each
	 * of the first two only when it is non-empty: 'A', '' and 'C' give 'A', a newline, then 'C'.
	 */
	public static final String getShortWOEquipmentSummarizedw = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number], ExistingWorkPerformed || CASE WHEN ExistingWorkPerformed = '' THEN '' ELSE '\n' END || SignedOffWP || CASE WHEN SignedOffWP = '' THEN '' ELSE '\n' END || [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0 AND SignedOff = 'n') OR [Equipment Id] IN (SELECT DISTINCT [Equipment Id] FROM wo_recommendation_list WHERE [Work Order Id] = ? AND Transmitted = 'n') OR [Equipment Id] IN (SELECT DISTINCT EquipmentId FROM wo_metrics_list WHERE WOTechRn = ? AND MetricsMeasurement != '' AND Transmitted = 'n') OR [Work Performed] != '')";
	/**
	 * Unsigned flat-rate lines of one equipment, quantity first, with no price columns.
	 */
	public static final String getShortWOFlatRateSummarized = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n'";
	public static final String getShortWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	
	/**
	 * Lists the email rows queued under one parent quote by RN.
	 */
	public static final String getQuoteEmailsForParent = "SELECT RN FROM wo_quote_email_list WHERE ParentRN = ?";
	/**
	 * Returns the option's Scope text; getQuoteScopeWithoutEquip below runs the same SQL.
	 */
	public static final String getQuoteScope = "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteScopeWithoutEquip = "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?";
	/**
	 * Returns the price and taxable flag of each quote material line so the caller can total tax
	 * itself; bind work order id then QuoteScopeRN.
	 */
	public static final String getQuoteMaterialTaxTotals = "SELECT Price, Taxable FROM wo_quote_material_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	public static final String getQuoteMiscTaxTotals = "SELECT Price, Taxable FROM wo_quote_other_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	/**
	 * The flat-rate form also returns TaxBase and Quantity, as its work-order counterpart
	 * getCODWOFlatTaxTotals does.
	 */
	public static final String getQuoteFlatRateTaxTotals = "SELECT TaxBase, Taxable, Quantity, Price FROM wo_quote_flat_rate_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	public static final String getQuoteLaborTaxTotals = "SELECT Price, Taxable FROM wo_quote_labor_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
	/**
	 * Discount lines numbered LN 0 are left out of the sum, along with any not marked applied;
	 * Applied is lowered, so 'Y' counts.
	 */
	public static final String getQuoteDiscountTotal = "SELECT SUM(Discount) FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND LOWER(Applied) = 'y' AND LN != 0";
	/**
	 * Returns work order and option for each applied quote discount whose option is already
	 * flagged sent under a signed, unsent parent quote.
	 */
	public static final String getQuoteDiscountWorkOrders = "SELECT [Work Order Id], QuoteScopeRN FROM wo_quote_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_discount_list WHERE Applied = 'y' AND QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y')))";
	/**
	 * Lists every option RN on the work order, across all parent quotes.
	 */
	public static final String getQuoteScopeRNsForWO = "SELECT QuoteScopeRN FROM wo_quote_list WHERE [Work Order Id] = ?";
	/**
	 * Transmitted comes back lowercased alongside the option's equipment id and QuoteId.
	 */
	public static final String getQuoteInformation = "SELECT EquipmentId, lower(Transmitted), QuoteId FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteMaterialCount = "SELECT COUNT(*) FROM wo_quote_material_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteLaborCount = "SELECT COUNT(*) FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteMiscCount = "SELECT COUNT(*) FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteFlatRateCount = "SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
	/**
	 * Reads the option's Scope and [Unit Down]; updateQuoteScope and updateUnitDown write them
	 * separately.
	 */
	public static final String getScopeAndUnitDownForQuote = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteTotal = "SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteOption = "SELECT * FROM wo_quote_list WHERE QuoteScopeRN = ?";
	public static final String getQuoteTransmitted = "SELECT Transmitted FROM wo_quote_list WHERE QuoteScopeRN = ?";
	/**
	 * QuoteScopeRN comes back under the header Option; ServerRN and QuoteId let the caller tell
	 * server quotes from local ones.
	 */
	public static final String getQuoteList = "SELECT QuoteScopeRN AS Option, QuoteStatus AS [Quote Status], Total AS [Quote Total], EquipmentId, Scope, ServerRN, QuoteId FROM wo_quote_list WHERE ParentRN = ?";
	
	/**
	 * A display form of getQuoteList with equipment id shown as [Equip Id] and the option's
	 * Transmitted flag last.
	 */
	public static final String getScopeListForParentQuote = "SELECT QuoteScopeRN AS Option, EquipmentId AS [Equip Id], QuoteStatus AS [Quote Status], Total AS [Quote Total], Scope, QuoteId, Transmitted FROM wo_quote_list WHERE ParentRN = ?";
	public static final String getQuoteDiscountRecord = "SELECT * FROM wo_quote_discount_list WHERE RN = ?";
	/**
	 * Lists serial numbers and their locations for one inventory RN, used or not;
	 * getSerialPartNumbers filters out used ones.
	 */
	public static final String getSerialInformation = "SELECT SerialNumber, LocationId FROM static_part_serial_list WHERE InventoryRN = ?";
	/**
	 * Returns the part RN and location of one material line, the values getSerialPartNumbers takes
	 * as its fourth and second placeholders.
	 */
	public static final String getSerialInfoForMaterialRN = "SELECT PartNumberRN, [Location Id] FROM wo_material_list WHERE RN = ?";
	
	/**
	 * Only requirement rows still marked 'Open' are returned;
	 * updateRequirementListWithWorkOrderStatus changes that status, after which the rows drop out.
	 */
	public static final String getRequirementForWOTechRn = "SELECT * FROM wo_requirement_list WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
	/**
	 * Widens one visit to its whole work order: the nested select finds the Work Order Id of the
	 * bound WOTechRn and then every WOTechRn under that id, so open requirements from any visit of
	 * the order are returned.
	 */
	public static final String getRequirementForWOTechRnByWorkOrder = "SELECT * FROM wo_requirement_list WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
	/**
	 * Lists every non-blank ReplacedWith value, one row per equipment row that has one.
	 */
	public static final String getReplacedEquipmentRNs = "SELECT ReplacedWith FROM wo_equipment_list WHERE ReplacedWith != ''";
	/**
	 * Returns unsent rows of one equipment id on every work order at one site; bind equipment id,
	 * equipment id again and site id. Its columns match the first 42 columns of
	 * getUntransmittedValuesForEquipment in order.
	 */
	public static final String getReplacedEquipmentEquipment = "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], SignedOffWP, [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, '' AS SignedOffWP, LocationAtSite, CycleCodeFilter, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId FROM wo_equipment_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	/**
	 * Returns the whole wo_list rows of every work order at the site that has the equipment; bind
	 * equipment id, then site id.
	 */
	public static final String getReplacedEquipmentWorkOrders = "SELECT * FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	/**
	 * Bind equipment id twice, then site id; only unsent recommendations are returned.
	 */
	public static final String getReplacedEquipmentRecommendations = "SELECT * FROM wo_recommendation_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
	/**
	 * Bind equipment id twice, then site id; DISTINCT folds identical readings across the joined
	 * rows.
	 */
	public static final String getReplacedEquipmentMetrics = "SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn AND MetricsMeasurement != '' AND EquipmentId = ? AND wo_list.WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";

	/**
	 * The queue names 'reschedule_wo' and 'required_resources' are fixed in the SQL, matching what
	 * insertMessage is given as QueueName.
	 */
	public static final String getRescheduledMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'reschedule_wo'";
	/**
	 * Counts queued required-resource messages under the exact name 'required_resources'.
	 */
	public static final String getReqResourceMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'required_resources'";

	/*
	 * SQL text for the local SQLite database, kept as constants. Each ? is a positional parameter, so
	 * callers must bind values in the order the placeholders appear.
	 */
	//wo_labor_list functions
	public static final String getTotalUnsubmittedLabor = "SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'n'";

	/**
	 * The base query for the time-sheet send; the completed-only form below appends an AND clause
	 * to this exact text, so it has to keep ending inside its WHERE clause.
	 */
	public static final String getUntransmittedLaborForTimeSheet = "SELECT * FROM wo_labor_list WHERE lower(Transmitted) = 'n'";

	//Only labor that is signed off, or whose work order is completed or cancelled and has no other open entry
	public static final String getUntransmittedLaborForTimeSheetForOnlyCompletedWorkOrders =
			getUntransmittedLaborForTimeSheet + " AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))";

	/**
	 * Bind technician id, then date; SUM gives NULL when the technician logged nothing that day.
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
    public static final String getShortWOMiscSummarized = "SELECT BillQty, [Other Rate Id], [Other Rate Description] FROM wo_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

    //Summarized misc entries for the whole work order
    public static final String getShortWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND CAST(BillQty AS REAL) != 0";

	//wo_material_list functions
	public static final String getUntransmittedMatRequiredResources = "SELECT * FROM wo_rr_material_list WHERE lower(Transmitted) = 'n'";
	/**
	 * Selects every required-resource misc row still unsent on any work order;
	 * updateUntransmittedOtherRequiredResources later flags the whole table sent.
	 */
	public static final String getUntransmittedOtherRequiredResources = "SELECT * FROM wo_rr_other_list WHERE lower(Transmitted) = 'n'";
	/**
	 * Sums BillQty for one part on one work order across all equipment; bind the work order id
	 * first, unlike getQtyCountForPart, which takes the part number first.
	 */
	public static final String getTotalForPartOnWorkOrder = "SELECT SUM(BillQty) FROM wo_material_list WHERE [Work Order Id] = ? AND [Part Number] = ?";

	/**
	 * LIMIT 1 because one Work Order Id can have several wo_list rows; SiteId and PONumber come
	 * from one of them.
	 */
	public static final String getSiteAndPONumberForWorkOrder = "SELECT SiteId, PONumber FROM wo_list WHERE [Work Order Id] = ? LIMIT 1";
	/**
	 * Counts signatures captured for the work order; getWOSignatureCount runs the same SQL.
	 */
	public static final String getSignaturesCountForWO = "SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?";
	/**
	 * Every unsent status change, on any work order; updateTransmittedStatusChanges later flags
	 * them per work order and date.
	 */
	public static final String getUntransmittedStatusChanges = "SELECT * FROM wo_status_change_list WHERE lower(Transmitted) = 'n'";

	/**
	 * Returns the default price of a labor type from the static list; getStaticLaborTypeInfo adds
	 * its description.
	 */
	public final static String getUnitPriceForLaborType = "SELECT [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?";
	public final static String getStaticLaborTypeInfo = "SELECT Description, [Unit Price] FROM static_labor_type_list WHERE [Labor Type Id] = ?";
	/**
	 * Returns every static metric row for one MetricsId, the value stored in an equipment row's
	 * [Metrics Id].
	 */
	public final static String getStaticMetricList = "SELECT * FROM static_metrics_list WHERE MetricsId = ?";
	public final static String getStaticPartDetailsForPart = "SELECT * FROM static_part_list WHERE [Part Number] = ?";
	/**
	 * Returns the part's RN and SerializedFlag, so one lookup tells the caller both the key and
	 * whether serial numbers apply.
	 */
	public final static String getStaticPartListInfoForId = "SELECT PartNumberRN, SerializedFlag FROM static_part_list WHERE [Part Number] = ?";
	/**
	 * Returns whether the part is inactive and the RN of the part that supersedes it.
	 */
	public final static String getSupersedingInfo = "SELECT Inactive, SupersedingRN FROM static_part_list WHERE [Part Number] = ?";
	/**
	 * Lists signer first name, time and RN for each signature on the work order.
	 */
	public final static String getSignatureList = "SELECT [First Name], [Date and Time], RN FROM wo_signature_list WHERE [Work Order Id] = ?";
	/**
	 * Reads site_info_temp without a WHERE clause, as getRequiredPOStatus and getSiteInfoForNewWO
	 * do, so each returns one row per stored row; deleteSiteInfoForNewWO empties the table.
	 */
	public final static String getSiteId = "SELECT SiteId FROM site_info_temp";
	/**
	 * Returns one SiteId per wo_list row of the id, so a work order with several scheduled rows
	 * yields several rows.
	 */
	public final static String getSiteIdFromWOId = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteIdForWO = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
	/**
	 * Returns site id and name together, one pair per wo_list row of the work order.
	 */
	public final static String getSiteIdAndNameForWO = "SELECT SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteNameFromWOId = "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	public final static String getSiteForWorkOrder = "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
	/**
	 * Counts messages queued under 'time'; getTimesheetMessages below runs the same count.
	 */
	public static final String getTimeMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'time'";
	public static final String getTimesheetMessages = "SELECT COUNT(*) FROM message_queue WHERE QueueName = 'time'";

    /**
     * Returns the RNs of transactions on the work order that are neither sent nor signed off.
     */
    public final static String getTransactionForWO = "SELECT RN FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n' AND SignedOff = 'n'";
    public final static String getStaticPartListForDBVerification = "SELECT * FROM static_part_list LIMIT 1";
    /**
     * Aliases written in single quotes, as in 'Payment Method', are accepted by SQLite as column
     * names, so the result headers read Payment Method and Reference Number.
     */
    public final static String getTransactionLinesForWO = "SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard as [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ?";
    /**
     * Same columns as getTransactionLinesForWO, limited to lines with Transmitted 'n'.
     */
    public final static String getTransactionLinesForWOShort = "SELECT Amount, PaymentMethod as 'Payment Method', CheckNumber as 'Reference Number', MaskedCreditCard AS [Masked Credit Card], RN FROM wo_transaction_line_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
    /**
     * Returns the full tech_info_list row for one tech_id.
     */
    public final static String getTechInfoList = "SELECT * FROM tech_info_list WHERE tech_id = ?";
    /**
     * Matches payment lines whose CheckNumber equals the bound value.
     */
    public final static String getTransactionLineWithTransactionListRN = "SELECT * FROM wo_transaction_line_list WHERE CheckNumber = ?";
    /**
     * Maps a tech_id to its tech_rn in tech_info_list.
     */
    public final static String getTechRnFromTechInfoList = "SELECT tech_rn FROM tech_info_list WHERE tech_id = ?";
    /**
     * Has no filter, so it returns one tech_id per row stored in tech_info_list.
     */
    public final static String getTechIdFromTechInfoList = "SELECT tech_id FROM tech_info_list";
    public final static String getTechPrefix = "SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?";
    public final static String getTechName = "SELECT tech_name FROM tech_info_list WHERE tech_id = ?";
    /**
     * Has no tech_id filter, so with more than one row in tech_info_list it returns one overhead
     * pay type per technician row.
     */
    public final static String getTechListOverheadPayTypeId = "SELECT [Pay Type Id] FROM static_pay_type_list, tech_info_list WHERE RN = tech_overhead_pay_type_rn";
    /**
     * Reads a technician's default labor rate and pay type by name from the static technician
     * list.
     */
    public final static String getTechLaborDefaults = "SELECT LaborRate, PayType FROM static_technician_list WHERE [Tech Name] = ?";
    /**
     * Maps a technician name to its [Tech Id], the value labor lines store in [Technician Id].
     */
    public final static String getTechnicianIdFromTechName = "SELECT [Tech Id] FROM static_technician_list WHERE [Tech Name] = ?";
    public final static String getTechnicianList = "SELECT [Tech Name] FROM static_technician_list ORDER BY [Tech Name]";
    /**
     * The same ordered list as getTechnicianList with each id added, so a chosen name maps
     * straight to its id.
     */
    public final static String getTechnicianListWithId = "SELECT [Tech Name], [Tech Id] FROM static_technician_list ORDER BY [Tech Name]";
    /**
     * The reverse of getTechnicianIdFromTechName: maps a [Tech Id] to its name.
     */
    public final static String getTechnicianNameFromTechId = "SELECT [Tech Name] FROM static_technician_list WHERE [Tech Id] = ?";
    /**
     * Lists the part RNs held in static_part_location_list; isTechPart checks one RN against the
     * same table.
     */
    public final static String getTechParts = "SELECT PartNumberRN FROM static_part_location_list";
    public final static String getTransactionSummaryForWO = "SELECT [Sales Tax], [Sales Tax Rate], [Tax Base], [Invoice Total] FROM wo_transaction_line_list";
    /**
     * Counts ordinary tables in the database; getTableInSQLiteMaster checks one table name.
     */
    public final static String getTableCount = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'";
    /**
     * Returns the name once when a table of that name is registered in sqlite_master, and no row
     * otherwise.
     */
    public final static String getTableInSQLiteMaster = "SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ?";
    public final static String getStaticTechnicianListForDBVerification = "SELECT * FROM static_technician_list LIMIT 1";
    /**
     * wo_quote_material_list.PartNumber holds the part's RN, so the subquery compares it with
     * PartNumberRN.
     */
    public final static String getStaticPartListInformationForQuoteScopeRN = "SELECT * FROM static_part_list WHERE PartNumberRN IN (SELECT PartNumber FROM wo_quote_material_list WHERE QuoteScopeRN = ?)";
	/**
	 * Returns the static rate rows for every other-rate id used on the option's quote misc lines.
	 */
	public final static String getStaticOtherRateInformationForQuoteScopeRN = "SELECT * FROM static_other_rate_list WHERE [Other Rate Id] IN (SELECT OtherRateId FROM wo_quote_other_list WHERE QuoteScopeRN = ?)";
	/**
	 * The inverse of getSOWorkPerformedListForWOCount: specified, active equipment whose Work
	 * Performed is empty after trimming.
	 */
	public final static String getUncompletedWorkPerformedForWO = "SELECT [Equipment Id] as Id, [Equipment Name] as Name FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'y' AND TRIM([Work Performed]) = '' AND Inactive = 'N'";
    /**
     * Counts a visit's metrics whose measurement is blank or only spaces, across all its
     * equipment.
     */
    public final static String getUncompletedMetrics = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND TRIM(MetricsMeasurement) = '' ";
	/**
	 * Reads Work Performed and SignedOffWP for each specified, active equipment, once per wo_list
	 * row of the work order.
	 */
	public final static String getSignedOffWPForCompletedWOs = "SELECT [Work Performed], SignedOffWP, wo_equipment_list.[Equipment Id] FROM wo_equipment_list, wo_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_list.[Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N'";
	/**
	 * Lists every payment type id, unfiltered.
	 */
	public static final String getStaticPaymentTypes = "SELECT PaymentTypeId FROM static_payment_type_list";
	/**
	 * Returns the markup rows of one material rate table.
	 */
	public static final String getStaticMaterialMarkup = "SELECT * FROM static_material_markup_list WHERE MaterialTableRN = ?";
	/**
	 * Returns each unsent transaction's invoice total and tax as its own row;
	 * getTotalDueWithSalesTax sums them for all transactions.
	 */
	public static final String getTotalDueWithSalesTaxShort = "SELECT [Invoice Total], [Sales Tax] FROM wo_transaction_list WHERE [Work Order Id] = ? AND Transmitted = 'n'";
    /**
     * Sums invoice total and sales tax across every transaction of the work order; both are NULL
     * when there are none.
     */
    public static final String getTotalDueWithSalesTax = "SELECT SUM([Invoice Total]), SUM([Sales Tax]) FROM wo_transaction_list WHERE [Work Order Id] = ?";
	/**
	 * Counts work orders in travel, with the status lowered so 'Travel' counts too.
	 */
	public static final String getTravelWOCount = "SELECT COUNT(*) FROM wo_list WHERE LOWER(Status) = 'travel'";
	/**
	 * Reads the site fields kept for a new work order from site_info_temp, which holds no work
	 * order key.
	 */
	public static final String getSiteInfoForNewWO = "SELECT SiteName, SiteId, StreetAddress, City, State, VoicePhone, FaxPhone, DefaultTech, DispatchNote, Directions, BillingComments FROM site_info_temp";
	/**
	 * Bind the work order id, then five LIKE patterns for id, name, manufacturer, model and
	 * serial; the caller supplies the wildcards, for example '%ab%' in each slot to find 'ab'
	 * anywhere.
	 */
	public static final String getUnspecifiedEquipmentListForNewWOFiltered = "SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract as [Under Contract] FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ?)";
    /**
     * The unspecified counterpart of getEquipmentListForEquipScreen, with the same column headers.
     */
    public static final String getUnspecifiedEquipmentListForWO = "SELECT [Equipment Id] as [Equip/Service Id], [Equipment Name] as Name, Manufacturer, Model, [Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n'";
    /**
     * Bind the work order id, then six LIKE patterns, the last for BarCodeId.
     */
    public static final String getUnspecifiedEquipmentListForWOFiltered = "SELECT [Equipment Id] AS [Equip/Service Id], [Equipment Name] AS Name, Manufacturer, Model, [Serial Number], UnderContract as [Under Contract], WarrantyEnd AS [Warranty End], BarCodeId AS [Bar Code], RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower(specified) = 'n' AND lower(inactive) = 'n' AND ([Equipment Id] LIKE ? OR [Equipment Name] LIKE ? OR Manufacturer LIKE ? OR Model LIKE ? OR [Serial Number] LIKE ? OR BarCodeId LIKE ?)";

	//Misc functions
	public static final String getTaskListCount = "SELECT COUNT(*) FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
	/**
	 * Ordered by LineNumber, so tasks come back in their stored sequence.
	 */
	public static final String getTaskListValues = "SELECT [Task Description] FROM wo_pm_tasks_list WHERE [Work Order Id] =? AND [Equipment Id] = ? ORDER BY LineNumber";
	public static final String getStaticLocationList = "SELECT [Location Id], [Location Description] FROM static_location_list";

	/**
	 * Bind work order id then QuoteScopeRN; returns unsent quote labor lines of that option.
	 */
	public static final String getUntransmittedLaborQuoteLines = "SELECT * FROM wo_quote_labor_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	public static final String getUntransmittedMaterialQuoteLines = "SELECT * FROM wo_quote_material_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	public static final String getUntransmittedOtherQuoteLines = "SELECT * FROM wo_quote_other_list WHERE [Work Order Id] = ? AND QuoteScopeRN = ? AND Transmitted = 'n'";
	/**
	 * Bind the parent RN, then the status; returns unsent options of the parent that have that
	 * status.
	 */
	public static final String getUntransmittedOptionsWithStatusForParentRN = "SELECT QuoteScopeRN FROM wo_quote_list WHERE ParentRN = ? AND QuoteStatus = ? AND lower(Transmitted) = 'n'";
	/**
	 * Reads the price level of one scheduled row, keyed by id, date and time.
	 */
	public final static String getSitePriceLevelForWorkOrder = "SELECT [Price Level] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	/**
	 * Returns unsent equipment whose equipment id has any unsent labor, on any work order; the
	 * subquery does not tie the labor to the same work order.
	 */
	public static final String getUntransmittedEquipmentForTimesheet = "SELECT RN, [Work Order Id] FROM wo_equipment_list WHERE Transmitted = 'n' AND [Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE lower(Transmitted) = 'n')";

	/**
	 * An inner join, so a work order whose TaxGroupRN has no tax group row returns no rate.
	 */
	public static final String getTaxRate = "SELECT TaxRate FROM static_tax_group_list INNER JOIN wo_list ON wo_list.TaxGroupRN = static_tax_group_list.TaxGroupRN WHERE [Work Order Id] = ?";

	/**
	 * Returns the technician's location id with its description; a location id missing from
	 * static_location_list yields no row.
	 */
	public static final String getTechLocationDescriptionAndID = "SELECT [Location Description], tech_location_id FROM tech_info_list, static_location_list WHERE tech_info_list.tech_location_id = static_location_list.[Location Id] AND tech_id = ?";

	/**
	 * Counts static flat rates; getFlatRateCount runs the same count.
	 */
	public static final String getStaticFlatRateListCount = "SELECT count(*) FROM static_flat_rate_list";
	public static final String getStaticPartsCount = "SELECT COUNT(*) FROM static_part_list";
	/**
	 * Counts messages queued under the exact name 'status'.
	 */
	public static final String getStatusMessagesCount = "SELECT count(*) FROM message_queue WHERE QueueName = 'status'";
	/**
	 * Returns a work order's status history in the order it was recorded, with time zone and DST
	 * for each change.
	 */
	public static final String getStatusChangeList = "SELECT Status, DateTimeChanged, TimeZone, DST FROM wo_status_change_list WHERE [Work Order Id] = ? ORDER BY DateTimeChanged";
	/**
	 * Returns the RNs of all unsigned parent quotes on the work order.
	 */
	public static final String getUnsignedParentQuoteRNForWorkOrder = "SELECT RN FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n'";
	/**
	 * Bind the work order id twice. The COUNT subquery is not tied to each outer row: it counts
	 * options under all of the work order's unsigned local parents, so every such parent is
	 * returned when that count is above 0, and none otherwise.
	 */
	public static final String getUnsubmittedWorkOrderQuotes = "SELECT * FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND ServerRN = 0 AND (SELECT COUNT(*) FROM wo_quote_list WHERE ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE [Work Order Id] = ? AND SignedOff = 'n' AND ServerRN = 0)) > 0";
	/**
	 * Returns unsent quote collateral on any work order that has a signed, unsent parent quote.
	 */
	public static final String getUntransmittedQuoteCollateral = "SELECT * FROM wo_quote_collateral_list WHERE Transmitted = 'n' AND [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')";
	/**
	 * Matches an upload when its File contains the quote collateral File anywhere, via LIKE '%' ||
	 * q.File || '%'; for example an upload path ending in 'quote1.pdf' matches a File of
	 * 'quote1.pdf'.
	 */
	public static final String getUnsentWorkOrderQuoteCollateral = "SELECT c.File FROM collateral_uploads AS c, wo_quote_collateral_list AS q WHERE c.File LIKE '%' || q.File || '%' AND q.[Work Order Id] = ?";
	/**
	 * Picks only answered questions (Response != '');
	 * updateUntransmittedClosingCallScriptsForWorkOrder flags exactly these rows as long as
	 * nothing changes between the two calls.
	 */
	public static final String getUntransmittedClosingCallScriptsForWorkOrder = "SELECT RN FROM wo_closing_script_list WHERE [Work Order Id] = ? AND Response != '' AND Transmitted = 'n'";

	/**
	 * Leaves out rows with a blank [Other Rate Id].
	 */
	public static final String getStaticOtherRateList = "SELECT [Other Rate Id], [Other Rate Description], UnitOfMeasurement FROM static_other_rate_list WHERE [Other Rate Id] != ''";

	/**
	 * Picks unsent collateral either for work orders whose every wo_list row is completed or
	 * cancelled, or in the 'Receipt' or 'Invoice' category on any work order.
	 */
	public static final String getUntransmittedValuesForCollateralTable = "SELECT * FROM wo_collateral_list WHERE lower(Transmitted) = 'n' AND (([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice')))";

	//BEGIN DBFleet functions
	public static final String getUnsentDBFleetLocationHistoryLines = "SELECT * FROM dbfleet_location_history WHERE Sent = 0 ORDER BY LocationHistoryRN LIMIT 100";
	//END DBFleet functions

	public static final String getUnsentAutoLaborStatuses = "SELECT [Work Order Id], [Technician Id], [Old Status], Status, DateTimeChanged, RN, AutoLabor, Description, Latitude, Longitude FROM wo_status_change_list WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')";
	/**
	 * Returns every option under a signed parent quote that is not yet sent, with the option's own
	 * Transmitted flag.
	 */
	public static final String getUntransmittedQuoteScopes = "SELECT wo_quote_list.[Work Order Id], EquipmentId, Scope, QuoteScopeRN, QuoteStatus, wo_quote_list.Transmitted, Total, [Unit Down], ParentRN FROM wo_quote_list, wo_parent_quote_list WHERE wo_quote_list.ParentRN = wo_parent_quote_list.RN AND lower(SignedOff) = 'y' AND lower(wo_parent_quote_list.Transmitted) = 'n'";
	/**
	 * Returns one row per unsent quote email on a signed parent; a ServerId of 0 shows as a blank
	 * [Quote Id].
	 */
	public static final String getUntransmittedQuoteScopeSectionType2 = "SELECT wo_quote_email_list.RN, ParentRN, Email, wo_quote_email_list.Transmitted, " +
			"CASE WHEN ServerId = 0 THEN '' ELSE ServerId END AS [Quote Id] FROM wo_quote_email_list JOIN wo_parent_quote_list ON " +
			"wo_quote_email_list.ParentRN = wo_parent_quote_list.RN " +
			"WHERE wo_quote_email_list.Transmitted = 'n' AND SignedOff = 'y'";
	/**
	 * Returns the stored Transmitted text of one refrigerant entry.
	 */
	public static final String getTransmittedFlagForRefrigerantTracking = "SELECT Transmitted FROM wo_refrigerant_tracking_list WHERE RN = ?";
	/**
	 * Bind the other-rate id, work order id and date; a nonzero count means that charge already
	 * exists on the work order for that day.
	 */
	public static final String getTripChargeDailyCount = "SELECT COUNT(*) FROM wo_other_list WHERE [Other Rate Id] = ? AND [Work Order Id] = ? AND Date = ?";
	/**
	 * Returns the price, cost, cost type and markup of one other rate.
	 */
	public final static String getUnitPriceCostTypeForOtherRate = "SELECT [Unit Price], [Unit Cost], [Cost Type], Markup FROM static_other_rate_list WHERE [Other Rate Id] = ?";
	/**
	 * Returns the price, cost and markup of one part by its visible number.
	 */
	public static final String getUnitPriceAndCostForPartNumber = "SELECT [Unit Price], [Unit Cost], Markup FROM static_part_list WHERE [Part Number] = ?";
	/**
	 * Reads the unit price of one PO misc line.
	 */
	public static final String getUnitPriceForPOMisc = "SELECT [Unit Price] FROM wo_po_other_list WHERE RN = ?";
	/**
	 * Matches every dataset whose name starts with 'config~'; in LIKE only % and _ are wildcards,
	 * so the tilde matches itself.
	 */
	public static final String getTechGroupRAQ = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme LIKE 'config~%'";

    /**
     * Counts metrics still awaiting a reading: unsent and blank after trimming.
     */
    public static final String getUntransmittedMetricsCount = "SELECT COUNT(*) FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND TRIM(MetricsMeasurement) = ''";
    /**
     * Picks unsent metrics that have a measurement;
     * updateUntransmittedMetricsForEquipmentForWOTechRn marks this same set with the same two
     * placeholders.
     */
    public static final String getUntransmittedMetricsForEquipmentForWOTechRn = "SELECT RN FROM wo_metrics_list WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND MetricsMeasurement != ''";

	/**
	 * Returns every tracking row for one file, newest first by Date.
	 */
	public static final String getTempDocumentTrackingForFile = "SELECT * FROM temp_document_tracking_list WHERE File = ? ORDER BY Date DESC";

    /**
     * Joins metrics to wo_list on WOTechRn and keeps unsent readings from visits whose status is
     * completed or cancelled, each with its RN and description details.
     */
    public static final String getUntransmittedValuesForMetrics_LONG = "SELECT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.Description, wo_metrics_list.MetricsDate, wo_metrics_list.MetricsMeasurement, wo_metrics_list.DescCategory, wo_metrics_list.DescDetail, wo_metrics_list.StaticMetricsRN, wo_metrics_list.RN, wo_metrics_list.Transmitted FROM wo_metrics_list, wo_list " +
            "WHERE wo_metrics_list.WOTechRN = wo_list.WOTechRN " +
            "AND lower(wo_metrics_list.Transmitted) = 'n' " +
            "AND wo_metrics_list.WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) " +
            "AND MetricsMeasurement != ''";
    /**
     * DISTINCT folds identical rows; with no RN or description in the select list, two readings
     * sharing work order, equipment, date, static metric and value appear once.
     */
    public static final String getUntransmittedValuesForMetrics_SHORT = "SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list " +
            "WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn " +
            "AND  lower(wo_metrics_list.Transmitted) = 'n' " +
            "AND wo_metrics_list.WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) " +
            "AND MetricsMeasurement != ''";
    /**
     * Bind work order id then QuoteScopeRN; returns the option row only while it has Transmitted
     * exactly 'n'.
     */
    public static final String getUntransmittedValuesForQuote = "SELECT * FROM wo_quote_list " +
            "WHERE [Work Order Id] = ? " +
            "AND QuoteScopeRN = ? " +
            "AND Transmitted = 'n'";
    /**
     * Returns completed or cancelled work orders not yet sent, ordered by id;
     * updateTransmittedWorkOrders flags each by id and date.
     */
    public static final String getUntransmittedWorkOrders = "SELECT * FROM wo_list " +
            "WHERE lower(Transmitted) = 'n' " +
            "AND (Status = 'completed' OR Status = 'cancelled') ORDER BY [Work Order Id]";
    /**
     * Returns the unit of measurement for one visible part number.
     */
    public static final String getUoMFromPartNumber = "SELECT UnitOfMeasurement FROM static_part_list " +
            "WHERE [Part Number] = ?";
    /**
     * Reads the value stored under the fixed key 'url'; insertUrl creates that row and updateUrl
     * changes it.
     */
    public static final String getUrl = "SELECT value FROM persistent_dictionary WHERE key = 'url'";
    /**
     * Pairs requisitioned parts with material lines on the same work order and part number; a part
     * used on several lines or requisitioned more than once gives one row per combination.
     */
    public static final String getUsedRequisitionedParts = "SELECT m.[Part Number], m.[Equipment Id] " +
            "FROM wo_requisitioning_parts_list AS r, wo_material_list AS m " +
            "WHERE m.[Work Order Id] = r.[Work Order Id] " +
            "AND m.[Part Number] = r.[Part Number] " +
            "AND r.[Work Order Id] = ?";
    /**
     * Maps a vendor lookup value to the vendor id; checkVendor counts the same lookup.
     */
    public static final String getVendorIdFromVendorLookup = "SELECT [Vendor Id] FROM static_vendor_list WHERE [Vendor Lookup] = ?";
    public static final String getVendorLookups = "SELECT [Vendor Lookup] FROM static_vendor_list";
    /**
     * Returns the NoInventory flag of one vendor by id.
     */
    public static final String getVendorNoInventory = "SELECT NoInventory FROM static_vendor_list WHERE [Vendor Id] = ?";
    /**
     * Keyed by id and date scheduled, so a date with two scheduled times returns two rows.
     */
    public static final String getWOAddress = "SELECT Street, City, State, Zip FROM wo_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Date Scheduled] = ?";
    public static final String getWOAddressAndZip = "SELECT Street, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    public static final String getWOCollateralListForDBVerification = "SELECT * FROM wo_collateral_list LIMIT 1";
    public static final String getWODiscountListForDBVerification = "SELECT * FROM wo_discount_list LIMIT 1";
    /**
     * Bind work order id and equipment id twice, once for each half. UNION removes duplicate rows
     * across both halves, and ORDER BY Type lists 'Material' before 'Misc'.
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
    /**
     * Returns every equipment row on every work order, unfiltered.
     */
    public static final String getWOEquipmentList = "SELECT * FROM wo_equipment_list";
    /**
     * Returns the ids of specified equipment on one work order, compared as exact 'y'.
     */
    public static final String getWOEquipmentSpecifiedRNs = "SELECT [Equipment Id] FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? " +
            "AND Specified = 'y'";
    /**
     * Four placeholders, all the work order id. Unlike the Short forms it ignores SignedOff, so
     * signed-off lines still make an equipment qualify.
     */
    public static final String getWOEquipmentSummarized = "SELECT [Equipment Id], [Equipment Name], Manufacturer, Model, [Serial Number] FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N' " +
            "AND ([Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE [Work Order Id] = ? AND CAST(BillHours AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_material_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Equipment Id] IN (SELECT [Equipment Id] FROM wo_other_list WHERE [Work Order Id] = ? AND CAST(BillQty AS REAL) != 0) " +
            "OR [Work Performed] != '' OR SignedOffWP != '' OR ExistingWorkPerformed != '')";
    /**
     * Bind the work order id five times, then the WOTechRn for the metrics test; signed-off lines
     * still count, and the last column joins the three work-performed texts as in
     * getShortWOEquipmentSummarizedw.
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
    /**
     * All flat-rate lines of one equipment, signed off or not; the Short form keeps only unsigned
     * ones.
     */
    public static final String getWOFlatRateSummarized = "SELECT Quantity, [Flat Rate Id], Description FROM wo_flat_rate_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWOFlatRateSummarizedw = "SELECT [Equipment Id], [Flat Rate Id], Description, Quantity FROM wo_flat_rate_list WHERE [Work Order Id] = ?";
    /**
     * Returns the server-fed fields of every wo_list row, in the same order that
     * updateWOInfoFromServer sets them after the key columns.
     */
    public static final String getWOIdandDateScheduledForWorkOrders = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled], JobRn, Dispatcher, [Call Seq], ClientNTE, SubNTE, COD, CallType, [Work Requested], DispatcherComments FROM wo_list";
    /**
     * Bind id, date and time scheduled. The LEFT JOIN keeps the work order when its JobRn has no
     * job row, and the CASE returns '' instead of NULL for JobName.
     */
    public static final String getWOInfo = "SELECT [Site Name],Street,City,State,Zip,Contact, Phone,Fax,[Date Scheduled],[Time Scheduled], [Est Hours], [Work Code], PONumber, ClientNTE, [Work Requested], DispatchNote, WOComments, BillingComments, Directions, ReceiptEmailTo, AccountManager, SalesRep, Dispatcher, SubNTE, ARTerms, DispatcherComments, DefaultTech, SiteId, DateCreated, StoreNumber, IVRInstructions,[Customer Name], CASE WHEN JobName IS NULL THEN '' ELSE JobName END FROM wo_list LEFT JOIN static_job_list ON wo_list.JobRn = static_job_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    /**
     * An inner join on JobRn, so a work order without a matching job row returns nothing.
     */
    public static final String getWOJobInfo = "SELECT CallType, Contact, DateCreated, PONumber, JobId FROM wo_list, static_job_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND wo_list.JobRn = static_job_list.JobRn";
    public static final String getWOLaborListForDBVerification = "SELECT * FROM wo_labor_list LIMIT 1";
    /**
     * The same grouping as getShortWOLaborSummarized but without the SignedOff filter, so
     * signed-off labor is included; bind work order id, then equipment id.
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
     * The whole-work-order form of the summary above, keeping [Equipment Id] in the output and the
     * grouping.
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
    /**
     * Returns every material line that carries a PO number, on any work order.
     */
    public static final String getWOMaterialList = "SELECT * FROM wo_material_list WHERE [PO#] != ''";
    public static final String getWOMaterialListForDBVerification = "SELECT * FROM wo_material_list LIMIT 1";
    /**
     * All material lines for one equipment with a nonzero billed quantity, signed off or not.
     */
    public static final String getWOMaterialSummarized = "SELECT BillQty, [Part Number], Description FROM wo_material_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    /**
     * The whole-work-order form of the material summary, with [Equipment Id] first.
     */
    public static final String getWOMaterialSummarizedw = "SELECT [Equipment Id], [Part Number], Description, BillQty FROM wo_material_list " +
            "WHERE [Work Order Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    /**
     * All misc lines for one equipment with a nonzero billed quantity, signed off or not.
     */
    public static final String getWOMiscSummarized = "SELECT BillQty, [Other Rate Id], [Other Rate Description] FROM wo_other_list " +
            "WHERE [Work Order Id] = ? " +
            "AND [Equipment Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    public static final String getWOMiscSummarizedw = "SELECT [Equipment Id], [Other Rate Id], [Other Rate Description], BillQty FROM wo_other_list " +
            "WHERE [Work Order Id] = ? " +
            "AND CAST(BillQty AS REAL) != 0";
    /**
     * Returns every misc line that carries a PO number, on any work order.
     */
    public static final String getWOOtherList = "SELECT * FROM wo_other_list WHERE [PO#] != ''";
    public static final String getWOOtherListForDBVerification = "SELECT * FROM wo_other_list LIMIT 1";
    public static final String getWOPOListForDBVerification = "SELECT * FROM wo_po_list LIMIT 1";
    public static final String getWOParentQuoteListForDBVerification = "SELECT * FROM wo_parent_quote_list LIMIT 1";
    public static final String getWOQuoteCollateralListForDBVerification = "SELECT * FROM wo_quote_collateral_list LIMIT 1";
    /**
     * Returns the receipt email address per wo_list row of the work order; updateWOEmail sets it
     * for a whole site.
     */
    public static final String getWOReceiptEmailAddress = "SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?";
    public static final String getWORecommendations = "SELECT Recommendation FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * The same recommendations as getWORecommendations with the RN added, so each can be updated
     * through updateRecommendations.
     */
    public static final String getWORecommendationsRN = "SELECT Recommendation, RN FROM wo_recommendation_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Returns the stored signature with the signer's names, one row per signature on the work
     * order.
     */
    public static final String getWOSignature = "SELECT Signature, [First Name], [Last Name] FROM wo_signature_list WHERE [Work Order Id] = ?";
    public static final String getWOSignatureCount = "SELECT COUNT(*) FROM wo_signature_list WHERE [Work Order Id] = ?";
    /**
     * Keyed by id and date, returning the status with its visit key.
     */
    public static final String getWOStatus = "SELECT Status, WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    public static final String getWOStatusChangeListForDBVerification = "SELECT * FROM wo_status_change_list LIMIT 1";
    public static final String getWOSummarized = "SELECT Contact, Phone, [Site Name], Street, City, State, [Work Requested] FROM wo_list " +
            "WHERE [Work Order Id] = ?";
    /**
     * Returns one WOTechRN per wo_list row of the work order.
     */
    public static final String getWOTechRNForWO = "SELECT WOTechRN FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Only visits that already have metrics rows are returned, each once.
     */
    public static final String getWOTechRnforWorkOrder = "SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?";
    public static final String getWOWorkPerformed = "SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    /**
     * Returns unsent equipment with signed-off work text, on any work order, with both keys so
     * each row can be updated.
     */
    public static final String getWPForSignedOffWP = "SELECT ExistingWorkPerformed, SignedOffWP, [Work Order Id], [Equipment Id] FROM wo_equipment_list WHERE Transmitted = 'n' " +
            "AND SignedOffWP != ''";
    /**
     * Bind work order id, then equipment RN.
     */
    public static final String getWarrantyEndDateForEquip = "SELECT WarrantyEnd FROM wo_equipment_list WHERE [Work Order Id] = ? AND RN = ?";
    /**
     * Joins the work order's [Work Code] to WorkCodeId in static_work_code_list to read the cycle
     * code filter for one visit.
     */
    public static final String getWorkCodeCycleFilterFromWOTechRn = "SELECT CycleCodeFilter FROM static_work_code_list, wo_list WHERE WorkCodeId = [Work Code] AND WOTechRn = ?";
    public static final String getWorkCodeDesc = "SELECT WorkCodeDescription FROM static_work_code_list WHERE WorkCodeId = ?";
    public static final String getWorkCodeForNewWO = "SELECT WorkCode FROM wo_new_call WHERE RN = ?";
    public static final String getWorkCodeForWO = "SELECT [Work Code] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    /**
     * Only work codes flagged with uppercase 'Y' in NewWODisplayable are listed.
     */
    public static final String getWorkCodes = "SELECT WorkCodeId, WorkCodeDescription FROM static_work_code_list " +
            "WHERE NewWODisplayable = 'Y'";
    /**
     * Bind the service category id; the same 'Y' display flag applies.
     */
    public static final String getWorkCodesForServiceCategory = "SELECT WorkCodeId, WorkCodeDescription FROM static_work_code_list " +
            "WHERE ServiceCategoryId = ? " +
            "AND NewWODisplayable = 'Y'";
    /**
     * COD comes back lowercased, one row per wo_list row of the work order.
     */
    public static final String getWorkOrderCOD = "SELECT lower(COD) FROM wo_list WHERE [Work Order Id] = ?";
    public static final String getWorkOrderForStatusChangeRN = "SELECT [Work Order Id] FROM wo_status_change_list WHERE RN = ?";
    /**
     * Lists every scheduled row in date then time order.
     */
    public static final String getWorkOrderIds = "SELECT [Work Order Id], [Date Scheduled], [Time Scheduled] FROM wo_list ORDER BY [Date Scheduled], [Time Scheduled]";
    public static final String getWorkOrderJobRN = "SELECT JobRN FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Each status value in wo_list appears once.
     */
    public static final String getWorkOrderStatuses = "SELECT DISTINCT Status FROM wo_list";
    public static final String getWorkOrderTaxable = "SELECT Taxable FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Bind the equipment RN, then the current work order id; returns other work orders where that
     * RN is specified.
     */
    public static final String getWorkOrderWithSpecifiedEquipment = "SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERe RN = ? AND Specified = 'y' AND [Work Order Id] != ?";
    /**
     * Bind technician id, then date; one row per work order, labor type and pay type combination
     * with its summed hours.
     */
    public static final String getWorkOrdersForDate = "SELECT [Work Order Id], SUM(Hours), [Labor Type Id], [Pay Type Id] FROM wo_labor_list " +
            "WHERE [Technician Id] = ? and Date = ? " +
            "GROUP BY [Work Order Id], [Labor Type Id], [Pay Type Id]";
    /**
     * Lists every work order holding an equipment row with that RN.
     */
    public static final String getWorkOrdersForEquipment = "SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?";
    /**
     * Bind the current work order id; returns every other open order, with status and server
     * status joined by ' / ' into one column.
     */
    public static final String getWorkOrdersForNextWOSearch = "SELECT [Work Order Id], [Work Code], WorkOrderName, [Site Name], [Date Scheduled], [Time Scheduled], Street || ' ' || City || ', ' || State || ' ' || Zip, Status || ' / ' || ServerStatus " +
            "FROM wo_list " +
            "WHERE [Work Order Id] != ? " +
            "AND LOWER(Status) NOT IN ('completed', 'cancelled', 'rescheduled')";
    /**
     * Reads the three work-performed texts of one equipment in a single row.
     */
    public static final String getWorkPerformed = "SELECT [Work Performed], SignedOffWP, ExistingWorkPerformed FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String getWorkPerformedForEquip = "SELECT [Work Performed] FROM wo_equipment_list WHERE [Work Order Id] =? AND [Equipment Id] = ?";
    /**
     * Counts specified, active equipment still lacking Work Performed text; 0 means every such
     * item has an entry.
     */
    public static final String getWorkPerformedListForWOCount = "SELECT COUNT(*) FROM wo_equipment_list " +
            "WHERE [Work Order Id] = ? " +
            "AND lower(specified) = 'y' " +
            "AND TRIM([Work Performed]) = '' " +
            "AND Inactive = 'N'";
    public static final String getWorkRequested = "SELECT WorkRequested FROM wo_new_call WHERE RN = ?";
    /**
     * Bind id, date and time scheduled to read the customer name of one scheduled row.
     */
    public static final String getXOEyeCustomer = "SELECT [Customer Name] FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
    public static final String getXOEyeEquipInfo = "SELECT Model, Manufacturer FROM wo_equipment_list WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
    public static final String getXOEyeWOInfo = "SELECT [Work Code], SiteId, [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
    /**
     * Returns 1 when the collateral row has Transmitted exactly 'y', otherwise 0.
     */
    public static final String hasCollateralTransmitted = "SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND Transmitted = 'y'";
    public static final String hasQuoteCollateralTransmitted = "SELECT COUNT(*) FROM wo_quote_collateral_list WHERE RN = ? AND Transmitted = 'y'";
    /**
     * A positional insert relying on wo_new_call's column order: only the first and tenth values
     * are bound, and the others start as empty text or fixed text such as 'Select Date Scheduled'.
     * updateNewWO later overwrites these by RN.
     */
    public static final String insertBlankNewWO = "INSERT INTO wo_new_call VALUES (?, '', '', '', '', '', 'Select Date Scheduled', 'Select Time Scheduled', 'Search Equipment', ?, '')";
    /**
     * A positional insert of five empty texts, so the row has no work order, equipment or RN until
     * updated.
     */
    public static final String insertBlankRecommendation = "INSERT INTO wo_recommendation_list VALUES ('', '', '', '', '')";
    /**
     * A positional insert of eight values: seven are bound and the seventh slot is the literal
     * 'n'.
     */
    public static final String insertBreak = "INSERT INTO wo_break_list VALUES (?, ?, ?, ?, ?, ?, 'n', ?)";
    /**
     * Writes a new collateral row as unsent ('n'); insertCollateralIncludingTransmitted binds that
     * flag and insertTransmittedCollateral fixes it to 'y'. Bind eight values in column order,
     * FMViewable and ReceiptViewable last.
     */
    public static final String insertCollateral = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)";
    public static final String insertCollateralIncludingTransmitted = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,?,?,?)";
    public static final String insertCollateralQuote = "INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)";
    /**
     * Records an upload by work order and file; removeCollateralUploads deletes by the same pair.
     */
    public static final String insertCollateralUploads = "INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)";
    /**
     * Seven values are bound; Transmitted and SignedOff start 'n' and Taxable starts '0'.
     */
    public static final String insertDiscount = "INSERT INTO wo_discount_list ([Work Order Id], TotalBefore, Discount, TotalAfter, Description, DiscountPercentage, Transmitted, RN, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, 'n', ?, 'n', '0')";
    /**
     * Fifteen placeholders: Transmitted is bound as the eleventh, SignedOff is fixed to 'n', and
     * QuoteRN is the last.
     */
    public static final String insertFlatRate = "INSERT INTO wo_flat_rate_list ([Work Order Id], [Equipment Id], [Flat Rate Id], Description, Quantity, [Price Level], [Unit Price], Price, Taxable, Date, Transmitted, RN, [Tax Base], ScopeOfServices, SignedOff, QuoteRN) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'n',?)";
    /**
     * Thirteen placeholders with QuoteScopeRN last; Transmitted is fixed to 'n'.
     */
    public static final String insertFlatRateQuote = "INSERT INTO wo_quote_flat_rate_list ([Work Order Id], EquipmentId, FlatRateId, Quantity, Description, PriceLevel, UnitPrice, Price, Taxable, RN, TaxBase, ScopeOfServices, QuoteScopeRN, Transmitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n')";
    /**
     * A positional insert binding all eleven columns of wo_new_call in table order.
     */
    public static final String insertFullNewWO = "INSERT INTO wo_new_call VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public static final String retrieveEquipmentDetailsForMarketplaceApp = "SELECT [Equipment Name], Manufacturer, [Serial Number], [Warranty Expires], Model FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	public static final String retrieveWorkOrderDetailsForMarketplaceApp = "SELECT SiteId, CallType, [Site Name], Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	/**
	 * Bind id, date and time scheduled; returns the JobId only when the work order's JobRn has a
	 * job row.
	 */
	public static final String retrieveJobDetailsForMarketplaceApp = "SELECT JobId FROM static_job_list JOIN wo_list ON static_job_list.JobRn = wo_list.JobRn WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";

	/**
	 * A positional insert of seven values: five bound, with '' and 'n' fixed in the fifth and
	 * sixth slots.
	 */
	public static final String insertSignature = "INSERT INTO wo_signature_list VALUES (?, ?, ?, ?, '', 'n', ?)";
	/**
	 * Creates a requirement row for one WOTechRn by position; its last value is 'Open', the status
	 * the requirement queries and updates look for.
	 */
	public static final String insertNewRequirement = "INSERT INTO wo_requirement_list VALUES (?, '', '', '', '', 'Open')";
	/**
	 * Queues a message; the QueueName bound here is what the fixed-name counts and
	 * getMessageQueueForType match.
	 */
	public static final String insertMessage = "INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)";
	/**
	 * Seventeen values are bound; Transmitted and SignedOff start 'n', and TechOverriden is fixed
	 * to 'y'. StartTime, StopTime and QuoteRN are the last three placeholders.
	 */
	public static final String insertLabor = "INSERT INTO wo_labor_list ([Work Order Id], [Technician Id], [Equipment Id], Hours, [Labor Type Id], [Pay Type Id], Description, [Period Id], Date, Transmitted, RN, [Unit Price], Price, Taxable, BillHours, SignedOff, TechOverriden, StartTime, StopTime, QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,'n',?,?,?,?,?,'n','y',?,?,?)";
	/**
	 * Eleven placeholders; Transmitted is fixed to 'n' and FlatRateRN comes before QuoteScopeRN at
	 * the end.
	 */
	public static final String insertLaborQuote = "INSERT INTO wo_quote_labor_list ([Work Order Id], EquipmentId, Hours, LaborTypeId, Description, Transmitted, RN, UnitPrice, Price, Taxable, FlatRateRN, QuoteScopeRN) VALUES (?,?,?,?,?,'n',?,?,?,?,?,?)";
	public static final String insertTransmittedCollateral = "INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'y',?, ?)";
	/**
	 * Twelve placeholders; FlatRateRN comes before RN and UnitCost is last.
	 */
	public static final String insertMiscQuote = "INSERT INTO wo_quote_other_list ([Work Order Id], EquipmentId, Quantity, OtherRateId, Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, RN, UnitCost) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'n', ?, ?, ?, ?)";
	/**
	 * Eleven placeholders, ending with QuoteScopeRN, FlatRateRN and RN; Transmitted is fixed to
	 * 'n'.
	 */
	public static final String insertMaterialQuote = "INSERT INTO wo_quote_material_list ([Work Order Id], EquipmentId, Quantity, PartNumber, Description, UnitPrice, Price, Taxable, Transmitted, QuoteScopeRN, FlatRateRN, RN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'n', ?, ?, ?)";
	/**
	 * Bind work order id, question, response and line number; updateCallScriptForNewWO later finds
	 * rows by that line number.
	 */
	public static final String insertOpeningCallScript = "INSERT INTO wo_call_script_list ([Work Order Id], Question, Response, Ln) VALUES (?, ?, ?, ?)";

	/**
	 * Sets the option's status and flags it sent in one step; the four setQuote...Transmitted
	 * updates below flag its lines by the same QuoteScopeRN.
	 */
	public static final String setQuoteStatus = "UPDATE wo_quote_list SET QuoteStatus = ?, Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteLaborTransmitted = "UPDATE wo_quote_labor_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteMaterialTransmitted = "UPDATE wo_quote_material_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteMiscTransmitted = "UPDATE wo_quote_other_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	public static final String setQuoteFlatRateTransmitted = "UPDATE wo_quote_flat_rate_list SET Transmitted = 'y' WHERE QuoteScopeRN = ?";
	/**
	 * Empties Work Performed without touching Transmitted.
	 */
	public static final String setWPEmpty = "UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
	/**
	 * Replaces NULL with a single space so later || concatenations, where NULL would make the
	 * whole result NULL, keep their other parts; TRIM-based tests still treat ' ' as empty.
	 */
	public static final String setExistingWPForWO = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ' ' WHERE ExistingWorkPerformed IS NULL AND [Work Order Id] = ?";
	/**
	 * The SignedOffWP counterpart of the NULL replacement above, scoped to one work order.
	 */
	public static final String setSignedOffWPForWO = "UPDATE wo_equipment_list SET SignedOffWP = ' ' WHERE SignedOffWP IS NULL AND [Work Order Id] = ?";
	/**
	 * Signs off every parent quote whose work order has no wo_list row still open, with both
	 * spellings of cancelled treated as closed; a parent whose work order id is absent from
	 * wo_list altogether also qualifies.
	 */
	public static final String signOffParentQuotesWithCompletedWorkOrders = "UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE [Work Order Id] NOT IN (SELECT [Work Order Id] FROM wo_list WHERE lower(Status) != 'completed' AND lower(Status) != 'cancelled' AND lower(Status) != 'canceled')";

	/**
	 * Seventeen values are bound. PO#, POQty, ServerPO and [-] start as '', so a new line is local
	 * and outside any PO; Transmitted and SignedOff start 'n'.
	 */
	public static final String insertMaterials = "INSERT INTO wo_material_list (Quantity, [Unit Cost], [Part Number], Description, [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Location Id], [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, [-], PartNumberRN, SignedOff, PartSerialNumber, FlatRateRN, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,?,'','','',?,'n',?,?,?)";
	/**
	 * Bind date, file and work order id; getTempDocumentTrackingForFile reads these rows back
	 * newest first.
	 */
	public static final String insertTempDocumentTrackingList = "INSERT INTO temp_document_tracking_list (Date, File, [Work Order Id]) VALUES (?, ?, ?)";
	/**
	 * Seven placeholders with PartNumberRN last; Transmitted is fixed to 'n'.
	 */
	public static final String insertRRMaterials = "INSERT INTO wo_rr_material_list (Quantity, [Part Number], Description, [Equipment Id], [Work Order Id], Transmitted, RN, PartNumberRN) VALUES(?,?,?,?,?,'n',?,?)";
	/**
	 * Binds all eighteen columns, including PO#, Transmitted and SignedOff, which insertMisc fixes
	 * to '', 'n' and 'n'.
	 */
	public static final String insertMiscWithAllFields = "INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate Description], [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, SignedOff,QuoteRN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * A positional insert with one placeholder per column, so values must be bound in the table's
	 * declared column order.
	 */
	public static final String insertNewEquipmentAllFields = "INSERT INTO wo_equipment_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Thirteen values are bound, ending with QuoteRN; PO#, POQty and ServerPO start '',
	 * Transmitted and SignedOff 'n'.
	 */
	public static final String insertMisc = "INSERT INTO wo_other_list (Quantity, [Unit Cost], [Other Rate Id], [Other Rate Description], [Equipment Id], [PO#], [Work Order Id], Transmitted, RN, Date, [Unit Price], Price, Taxable, BillQty, POQty, ServerPO, SignedOff, QuoteRN) VALUES(?,?,?,?,?,'',?,'n',?,?,?,?,?,?,'','','n',?)";
	/**
	 * Six placeholders with RN last; Transmitted is fixed to 'n'.
	 */
	public static final String insertRRMisc = "INSERT INTO wo_rr_other_list (Quantity, [Other Rate Id], [Other Rate Description], [Equipment Id], [Work Order Id], Transmitted, RN) VALUES(?,?,?,?,?,'n',?)";
	/**
	 * Four placeholders: work order id, text, RN and equipment id; Transmitted starts 'n'.
	 */
	public static final String insertRecommendations = "INSERT INTO wo_recommendation_list ([Work Order Id], Recommendation, Transmitted, RN, [Equipment Id]) VALUES(?,?,'n',?,?)";
	/**
	 * Twenty-one placeholders in the column order shown, RN last; Transmitted is fixed to 'n'.
	 */
	public static final String insertRefrigerantTracking = "INSERT INTO wo_refrigerant_tracking_list ([Work Order Id], EquipmentId, Date, RefrigerantType, AmountAdded, AmountRecovered, LeakRepaired, LeakLocationRN, LeakFaultRN, LeakActionRN, LeakCheckMethod1, LeakCheckMethod2, Comments, SystemId, SystemName, SystemCapacity, Manufacturer, Model, SerialNumber, LocationAtSite, Transmitted, RN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'n', ?)";
	/**
	 * Seventeen placeholders: equipment id, manufacturer, model, serial, work order id, RN,
	 * metrics id, name, service category, the six detail fields from LocationAtSite to
	 * UnitofMeasure, PCRTableRN and BarCodeId. Every other column gets a fixed default, such as
	 * Specified 'y', SpecifiedOnWO 'n', Inactive 'N' and Transmitted 'n'.
	 */
	public static final String insertNewEquipment = "INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], [Work Performed], [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, SignedOffWP, LocationAtSite, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId, DenyEditFlag, ReplacedWith, CycleCodeFilter) VALUES (?,?,?,?,'','1900-01-01','',?,'y',?,?,'n',?,'n',?,'NO','NO','NO','NO','1900-01-01','','N', '', ?, ?,?,?,?,?, '', '', '', ?, '', '', '', '', '0', '0', '', ?, 'n', 0, '')";
	/**
	 * Stages equipment for a new-call draft under the literal work order id 'NEW', unspecified and
	 * active; deleteNewWOEquip clears exactly these rows.
	 */
	public static final String insertNewWOEquip = "INSERT INTO wo_equipment_list ([Equipment Id], Manufacturer, Model, [Serial Number], [Equipment Name], [Warranty Expires], UnderContract, [Work Order Id], Specified, Inactive) VALUES (?, ?, ?, ?, ?, ?, ?, 'NEW', 'n', 'N')";
	/**
	 * A positional insert binding all eight columns of wo_po_list in table order.
	 */
	public static final String insertPO = "INSERT INTO wo_po_list VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * A positional insert of ten values with the literal 'n' in the ninth slot.
	 */
	public static final String insertPayment = "INSERT INTO wo_transaction_line_list VALUES (?,?,?,?,?,?,?,?,'n',?)";
	/**
	 * Binds all ten columns, including Transmitted, Applied and SignedOff.
	 */
	public static final String insertQuoteDiscount = "INSERT INTO wo_quote_discount_list (QuoteScopeRN, Discount, DiscountPercentage, Description, Transmitted, RN, LN, Applied, SignedOff, Taxable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * QuoteScopeRN is not in the column list, so its value comes from the table definition;
	 * Transmitted starts 'n', Total '' and [Unit Down] 'n'.
	 */
	public static final String insertQuote = "INSERT INTO wo_quote_list ([Work Order Id], EquipmentId, Scope, QuoteStatus, Transmitted, Total, [Unit Down], ParentRN) VALUES (?, ?, ?, ?, 'n', '', 'n', ?)";
	/**
	 * Binds the parent RN, the address and the Transmitted flag.
	 */
	public static final String insertQuoteEmail = "INSERT INTO wo_quote_email_list (ParentRN, Email, Transmitted) VALUES (?, ?, ?)";
	/**
	 * RN is computed inside the INSERT: the SELECT over wo_status_change_list is an aggregate, so
	 * it yields one row even on an empty table, where MAX(RN) is NULL and RN becomes 1; otherwise
	 * it is the numeric maximum plus one, so RNs '9' and '10' give 11. Bind eight values before RN
	 * and nine after.
	 */
	public static final String insertWOStatusChange = "INSERT INTO wo_status_change_list ([Work Order Id], [Technician Id], [Date Scheduled], [Old Status], Status, Transmitted, DateTimeChanged, WOTechRn, RN, Latitude, Longitude, TechOverriden, TimeZone, DST, TimeZoneName, Description, AutoLabor, AutoLaborSent) SELECT ?,?,?,?,?,?,?,?,CASE WHEN MAX(RN) IS NULL THEN 1 ELSE MAX(CAST(RN AS INTEGER))+1 END,?,?,?,?,?,?,?,?,? FROM wo_status_change_list";
	/**
	 * A positional insert binding all ten columns of wo_note_list in table order.
	 */
	public static final String insertNote = "INSERT INTO wo_note_list VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Ten named columns, TechId first and WebLogId last; WorkRequested is not set here.
	 */
	public static final String insertNewWO = "INSERT INTO wo_new_call (TechId, RN, PO, Caller, ServiceCategory, WorkCode, DateScheduled, TimeScheduled, EquipmentId, WebLogId)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Twenty-five placeholders: id, description, group, manufacturer, hours, then nine PreTaxPrice
	 * and nine TaxBase values, then scope and group id.
	 */
	public static final String insertStaticFlatRate = "INSERT INTO static_flat_rate_list ([Flat Rate Id], Description, [Flat Rate Group], Manufacturer, [Estimated Hours], PreTaxPrice1, PreTaxPrice2, PreTaxPrice3, PreTaxPrice4, PreTaxPrice5, PreTaxPrice6, PreTaxPrice7, PreTaxPrice8, PreTaxPrice9, TaxBase1, TaxBase2, TaxBase3, TaxBase4, TaxBase5, TaxBase6, TaxBase7, TaxBase8, TaxBase9, [Scope of Services], [Group Id]) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Seven values are bound; payment method, check number, approval and invoice number start '',
	 * and Transmitted and SignedOff start 'n'.
	 */
	public static final String insertTransaction = "INSERT INTO wo_transaction_list ([Sales Tax], [Payment Method], [Check Number], [CC Approval], [Work Order Id], [Date and Time], Transmitted, RN, [Sales Tax Rate], [Tax Base], [Invoice Total],[Invoice Number], SignedOff) VALUES(?,'','','',?,?,'n',?,?,?,?,'','n')";
	/**
	 * Six field values, then the RN of the break to change.
	 */
	public static final String updateBreak = "UPDATE wo_break_list SET TechnicianId = ?, PeriodId = ?, Date = ?, StartTime = ?, StopTime = ?, Description = ? WHERE RN = ?";
	/**
	 * Resets AutoLaborSent to 'n' so getUnsentAutoLaborStatuses returns the row again.
	 */
	public static final String updateAutoLaborStatusChange = "UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = ?";
	/**
	 * Fills TimeZone and DST only on rows where both are blank; rows already carrying either value
	 * are left as they are.
	 */
	public static final String update31StatusChanges = "UPDATE wo_status_change_list SET TimeZone = ?, DST = ? WHERE TimeZone = '' AND DST = ''";
	/**
	 * Resets Transmitted to 'n', which makes the row eligible again for the equipment selects that
	 * require Transmitted = 'n'.
	 */
	public static final String unspecifyEquipment = "UPDATE wo_equipment_list SET Specified = 'n', Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ? ";

	/**
	 * Sets Specified without touching Transmitted, unlike specifyEquipment below.
	 */
	public static final String specifyEquipmentWithoutTransmittedFlag = "UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?";
	/**
	 * Finds the equipment by id rather than RN, and also reactivates it by setting Inactive to
	 * 'N'.
	 */
	public static final String specifyEquipmentThroughId  = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
	/**
	 * Bind the SpecifiedOnWO value, then work order id and RN; checkEquipmentOriginallySpecified
	 * reads it back.
	 */
	public static final String specifyEquipmentOnWO  = "UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?";
	/**
	 * Marks equipment unsent when it has a material line still carrying the server marker. It
	 * reads [-] = 'FROM SERVER', so it must run before updatePOMaterialDash clears that marker.
	 */
	public static final String specifyPOMaterialEquipment = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] FROM wo_material_list WHERE [-] = 'FROM SERVER') ";
	/**
	 * The misc counterpart: it reads Transmitted = 'FROM SERVER', so it must run before
	 * updatePOMiscTransmitted turns those rows to 'n'.
	 */
	public static final String specifyPOMiscEquipment = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN (SELECT [Equipment Id] || [Work Order Id] FROM wo_other_list WHERE Transmitted = 'FROM SERVER')";
	/**
	 * Sets Specified to 'y' and Transmitted to 'n' together, so the equipment is picked up by the
	 * unsent-equipment selects.
	 */
	public static final String specifyEquipment  = "UPDATE wo_equipment_list SET Specified = 'y', Transmitted = 'n' WHERE [Work Order Id] = ? AND RN = ?";
	/**
	 * Keyed by id and date, so every time scheduled on that date is affected.
	 */
	public static final String setWOTransmittedToNo = "UPDATE wo_list SET Transmitted = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	public static final String setWOTransmittedToYes = "UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	/**
	 * Bind the new status, then id, date and time to target one scheduled row.
	 */
	public static final String setWOListStatus = "UPDATE wo_list SET Status = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
	/**
	 * Bind date and time completed, then id and date scheduled.
	 */
	public static final String setWOCompletedDateTime = "UPDATE wo_list SET DateCompleted = ?, TimeCompleted = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
	public static final String setWOPendingToNo = "UPDATE wo_list SET Pending = 'n' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";

	/**
	 * The highest TargetVisitRN wins, so the last visit recorded for the work order is returned,
	 * and LIMIT 1 gives at most one row.
	 */
	public static final String retrieveStatusOfLastVisit = "SELECT Status, VisitId FROM target_visit_list WHERE [Work Order Id] = ? ORDER BY TargetVisitRN DESC LIMIT 1";
	/**
	 * Returns the latest visit whose status is not one of the three closing values written into
	 * the SQL.
	 */
	public static final String retrieveLatestTargetVisitForWorkOrder= "SELECT VisitId FROM target_visit_list WHERE [Work Order Id] = ? AND Status NOT IN ('Check-out', 'Follow-Up', 'Cancelled') ORDER BY TargetVisitRN DESC LIMIT 1";
	/**
	 * ReceiptViewable is lowered, so 'Y' counts as viewable too.
	 */
	public static final String retrieveReceiptViewableDocumentsForWorkOrder = "SELECT * FROM wo_collateral_list WHERE [Work Order Id] = ? AND lower(ReceiptViewable) = 'y'";

	/**
	 * Returns 1 for collateral in the 'Receipt' or 'Quote' category, otherwise 0.
	 */
	public static final String isCollateralReceipt= "SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND (Category = 'Receipt' OR Category = 'Quote')";
	public static final String isDocumentReceiptViewable = "SELECT ReceiptViewable FROM wo_collateral_list WHERE RN = ?";

	/**
	 * Sums tax, tax base and invoice total of earlier transactions already sent or signed off;
	 * each SUM is NULL when none qualify.
	 */
	public static final String summedPreviousDueTotals = "SELECT SUM([Sales Tax]), SUM([Tax Base]), SUM([Invoice Total]) FROM wo_transaction_list WHERE [Work Order Id] = ? AND (Transmitted = 'y' OR SignedOff = 'y')";

    /**
     * Removes material lines that name a PO no longer in wo_po_list; lines with a blank PO# are
     * kept.
     */
    public static final String removePOsForMaterial = "DELETE FROM wo_material_list WHERE [PO#] != '' AND [PO#] NOT IN (SELECT [PO#] FROM wo_po_list)";
    /**
     * The misc-charge counterpart of the PO cleanup above, with the same blank-PO rule.
     */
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
    public static final String removeServerNotes = "DELETE FROM wo_note_list WHERE TechCreated = 'n' AND Transmitted = 'y'";
    public static final String removeDuplicateNotes = "DELETE FROM wo_note_list WHERE RN IN (SELECT RN FROM wo_note_list as w1 WHERE w1.TechCreated = 'y' AND 0 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w2.Transmitted = 'y' AND w2.TechCreated = 'n' AND w1.Date = w2.Date AND w1.Time = w2.Time AND REPLACE(REPLACE(w1.Note, x'0D', ''), x'0A', '') = REPLACE(REPLACE(w2.Note, x'0D', ''), x'0A', '')))";
	public static final String removeEdittedNotes = "DELETE FROM wo_note_list WHERE Transmitted = 'y' AND RN IN (SELECT RN FROM wo_note_list as w1 WHERE 1 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w1.RN = w2.RN))";
    public static final String removeOldBreakEntries = "DELETE FROM wo_break_list WHERE Transmitted = 'y' AND PeriodId NOT IN (SELECT [Period Id] FROM static_labor_date_list)";

    public static final String isTechPart = "SELECT * FROM static_part_location_list WHERE [PartNumberRN] = ?";

    public static final String purgeOldTargetVisits = "DELETE FROM target_visit_list WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";

    public static final String insertPersistentDirectoryValue = "INSERT INTO persistent_dictionary VALUES (?, ?)";
    public static final String insertUrl = "INSERT INTO persistent_dictionary (key,value) VALUES ('url',?)";

    public static final String purgeDBFleetHistory = "DELETE FROM dbfleet_location_history WHERE Timestamp < ? AND Sent = ?";
    public static final String moveAllLaborToEquip = "UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] = ? AND Transmitted = 'n'";

	private static final String replaceEquipmentWOTechRnList = "SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?";
	private static final String replaceEquipmentWorkOrderList = "SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?";

    public final static String updateNote = "UPDATE wo_note_list"
            + " SET Summary = ?, Note = ?, Transmitted = 'n'"
            + " WHERE RN = ?";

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

    public final static String updateCallScriptForNewWO = "UPDATE wo_call_script_list SET Response = ? WHERE Ln = ?";

    public final static String updateClosingCallScriptForWO = "UPDATE wo_closing_script_list SET Response = ?, Transmitted = 'n' WHERE RN = ?";

    public final static String updateSignedOffWP = "UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffWPForMessage = "UPDATE wo_equipment_list SET SignedOffWP = ?, Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateEquipmentTransmittedFlag = "UPDATE wo_equipment_list SET Transmitted = 'n' WHERE RN = ? AND [Work Order Id] = ?";
    public final static String updateEquipmentTransmittedFlagY = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND [Work Performed] = ''";
    public final static String updateExistingWorkPerformed = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateCollateralNameByRN = "UPDATE wo_collateral_list SET [Collateral Description] = ? WHERE RN = ?";

    public final static String updatePersistentDirectoryValue = "UPDATE persistent_dictionary SET value = ? WHERE key = ?";

    public final static String updateOpeningCallScriptResponse = "UPDATE wo_call_script_list SET Response = ? WHERE [Work Order Id] = 'NEW WO' AND Question = ?";

    public final static String updateFlatRateQuote = "UPDATE wo_quote_flat_rate_list"
            + " SET Quantity = ?, FlatRateId = ?, Description = ?, PriceLevel = ?, UnitPrice = ?, Price = ?, TaxBase = ?, Taxable = ?"
            + " WHERE RN = ?";

    public final static String updateQuoteScopeStatus = "UPDATE wo_quote_list SET QuoteStatus = ? WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteScopeRN = ?";
    public final static String updateNewWO = "UPDATE wo_new_call SET PO = ?, Caller = ?, ServiceCategory = ?, WorkCode = ?, DateScheduled = ?, TimeScheduled = ?, EquipmentId = ?, TechId = ? WHERE RN = ?";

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
    public final static String updatePOMiscTransmitted = "UPDATE wo_other_list SET Transmitted = 'n' WHERE Transmitted = 'FROM SERVER'";
    public final static String updatePOMaterialDash = "UPDATE wo_material_list SET [-] = '' WHERE [-] = 'FROM SERVER'";
    public final static String updatePOMisc = "UPDATE wo_po_other_list SET Quantity = ?, [Equipment Id] = ?, [Other Rate Id] = ?, [Other Rate Description] = ?, [Unit Cost] = ?, BillQty = ?, POQty = ?, [Unit Price] = ?, Price = ? WHERE RN = ?";

    public final static String updateParentQuoteFromServer = "UPDATE wo_parent_quote_list SET [Work Order Id] = ?, Status = ?, QuoteDescription = ?, OpenDate = ?, SiteId = ?"
            + " WHERE ServerRN = ? AND Status = ?";

    public final static String updateParentQuoteSignedOffFlag = "UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE RN = ?";

    public final static String updateQuoteScopeStatusByRN = "UPDATE wo_quote_list SET QuoteStatus = ? WHERE QuoteScopeRN = ?";
    public final static String updateUnitDown = "UPDATE wo_quote_list SET [Unit Down] = ? WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteScopeRN = ?";
    public final static String updateRequirementsWithInsertion = "UPDATE wo_requirement_list SET Labor = Labor || ?, Material = Material || ?, Miscellaneous = Miscellaneous || ?, FlatRate = FlatRate || ? WHERE WOTechRn = ? AND WorkOrderStatus = 'Open'";
    public final static String updateRequirementWithDeletion = "UPDATE wo_requirement_list SET Labor = replace(Labor, ?, ''), Material = replace(Material, ?, ''), Miscellaneous = replace(Miscellaneous, ?, ''), FlatRate = replace(FlatRate, ?, '') WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (SELECT DISTINCT [Work Order Id] FROM wo_list WHERE WOTechRn = ?)) AND WorkOrderStatus = 'Open'";
    public final static String updateRequirementListWithWorkOrderStatus = "UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'";

    public final static String updateLatestStatusChangeAutoLabor = "UPDATE wo_status_change_list SET AutoLabor = ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)";

    public final static String updateLatestStatusChangeDescription = "UPDATE wo_status_change_list SET Description = Description || CASE WHEN Description != '' THEN '\n' ELSE '' END || ?, AutoLaborSent = 'n' WHERE RN = (SELECT MAX(CAST(RN AS INTEGER)) FROM wo_status_change_list)";

    public final static String updateCycleCodeFilterForEquipmentRecord = "UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Equipment Id] = ? AND [Work Order Id] = ?";
    public final static String updateDBFleetLocationHistorySentFlag = "UPDATE dbfleet_location_history SET Sent = ? WHERE LocationHistoryRN = ?";
    public final static String updateEquipmentRN = "UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?";

    // Renames the replaced equipment to "<id>-R" (or "<id>-R<n>" when earlier replacements exist) and marks it inactive
    public final static String updateEquipmentReplaced = "UPDATE wo_equipment_list SET [Equipment Id] = [Equipment Id] || '-R' || (SELECT CASE WHEN COUNT(*) = 0 THEN '' ELSE COUNT(*)+1 END FROM wo_equipment_list WHERE [Work Order Id] = ? AND [Equipment Id] LIKE ? || '-R%'), Inactive = 'Y', Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    public final static String updateReplacedEquipmentEquipment = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentExistingWorkPerformed = "UPDATE wo_equipment_list SET ExistingWorkPerformed = ExistingWorkPerformed || CASE WHEN TRIM(ExistingWorkPerformed) = '' THEN '' ELSE '\n' END || SignedOffWP WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentMetrics = "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND EquipmentId = ? AND WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentRecommendations = "UPDATE wo_recommendation_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentSignedOffWorkPerformedToBlank = "UPDATE wo_equipment_list SET SignedOffWP = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
    public final static String updateReplacedEquipmentWorkPerformed = "UPDATE wo_equipment_list SET [Work Performed] = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";

    public final static String updateSignedOffForWorkOrderForEquipmentForFlatRate = "UPDATE wo_flat_rate_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForLabor = "UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForMaterial = "UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public final static String updateSignedOffForWorkOrderForEquipmentForMiscellaneous = "UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";

    public final static String updateTransmittedFlagForEquipment = "UPDATE wo_equipment_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND [Work Performed] == ''";
    public final static String updateTransmittedStatusChanges = "UPDATE wo_status_change_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    public final static String updateTransmittedValuesForCollateralTable = "UPDATE wo_collateral_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND ([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice'))";
    public final static String updateTransmittedValuesForMetrics = "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) AND MetricsMeasurement != ''";
    public final static String updateTransmittedWorkOrders = "UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?";
    public final static String updateUnsentAutoLaborStatuses = "UPDATE wo_status_change_list SET AutoLaborSent = 'y' WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')";
    public final static String updateUntransmittedClosingCallScriptsForWorkOrder = "UPDATE wo_closing_script_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND Response != '' AND Transmitted = 'n'";
    public final static String updateUntransmittedLaborForTimeSheet = "UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n'";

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
    public static final String updateWorkPerformed = "UPDATE wo_equipment_list SET [Work Performed] = ?, Transmitted = 'n' WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String updateWorkPerformedAlone = "UPDATE wo_equipment_list SET [Work Performed] = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
    public static final String updateWorkPerformedForMessage = "UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?";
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

        String getChildTableRecordQuery = "SELECT * FROM " + tableName
                + " WHERE LOWER(SignedOff) = 'y' AND LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON "
                + "wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return getChildTableRecordQuery;

    }

    public static final String updateSignedOffEquipmentChildTable(String tableName) {

        String updateChildTableRecordQuery = "UPDATE " + tableName + " SET SignedOff = 'y' WHERE [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list "
                + "ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return updateChildTableRecordQuery;

    }

    public static final String updateTransmittedEquipmentChildTable(String tableName) {

        String updateChildTableRecordQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE [Equipment Id] = ? AND [Work Order Id] IN "
                + "(SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list "
                + "ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)";
        return updateChildTableRecordQuery;

    }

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

        String getFlatRateTaxBase = "SELECT TaxBase" +
                siteId +
                " FROM static_flat_rate_list WHERE [Flat Rate Id] = ?";
        return getFlatRateTaxBase;

    }

    public static final String getFlatRatePretax(String siteId) {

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

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(" + tableName + ".Transmitted) = 'n'"
                + " AND " + tableName + ".[PO#] IN (SELECT [PO#] FROM wo_po_list)";
        return getUntransmittedValuesQuery;

    }

    public static String updateTransmittedValuesForAnyUntransmitted(String tableName) {

        String updateTransmittedValuesQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE Transmitted = 'n'";
        return updateTransmittedValuesQuery;

    }

    public static String updateTransmittedValuesForAnyUntransmittedPO(String tableName) {

        String updateTransmittedValuesQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE Transmitted = 'n'" +
                " AND " + tableName + ".[PO#] IN (SELECT [PO#] FROM wo_po_list)";
        return updateTransmittedValuesQuery;

    }

    //endregion

    //region NORMAL DATA

    public static String getUntransmittedValuesForTable(String tableName) {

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

        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "Transmitted = 'n' AND [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled'))"
                + " AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')" + ")";
        return updateTransmittedValuesForTableQuery;

    }

    public static String getSpecialUntransmittedValuesForTable(String tableName) {

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE lower(Transmitted) = 'n' AND SignedOff = 'y'";
        return getUntransmittedValuesQuery;

    }

    public static String updateSpecialTransmittedValuesForTable(String tableName) {

        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "SignedOff = 'y' AND Transmitted = 'n'";
        return updateTransmittedValuesForTableQuery;

    }

    public static String updateSignedOffValuesForTable(String tableName) {

        String updateSignedOffValuesForTableQuery = "UPDATE " + tableName + " SET SignedOff = 'y' WHERE "
                + "SignedOff = 'n' AND [Work Order Id] = ?";
        return updateSignedOffValuesForTableQuery;

    }

    public static final String updateUntransmittedQuoteCollateral =
            "UPDATE wo_quote_collateral_list SET Transmitted = 'y' WHERE [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')";

    public static final String updateUntransmittedQuoteScopes = "UPDATE wo_quote_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND "
            + "ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(SignedOff) = 'y' AND lower(Transmitted) = 'n')";

    public static String updateUntransmittedQuoteScopeSection(String tableName) {

        String updateTransmittedValuesForTableQuery = "UPDATE " + tableName + " SET Transmitted = 'y' WHERE "
                + "QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN "
                + "IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y'))";
        return updateTransmittedValuesForTableQuery;

    }

    public static final String getUntransmittedQuoteScopeSectionType3(String tableName) {

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE Applied = 'y' AND "
                + "QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN "
                + "IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y'))"
                + " ORDER BY CAST(QuoteScopeRN AS INTEGER), CAST(LN AS INTEGER)";
        return getUntransmittedValuesQuery;

    }

    public static final String getUntransmittedQuoteScopeSection(String tableName) {

        String getUntransmittedValuesQuery = "SELECT * FROM " + tableName + " WHERE QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE " +
                "lower(Transmitted) = 'y' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' " +
                "AND lower(SignedOff) = 'y'))";
        return getUntransmittedValuesQuery;

    }

    public static final String updateUntransmittedMetricsForEquipmentForWOTechRn =
            "UPDATE wo_metrics_list SET Transmitted = 'y' WHERE WOTechRn = ? AND EquipmentId = ? AND lower(Transmitted) = 'n' AND MetricsMeasurement != ''";

    public static final String updateUntransmittedMatRequiredResources =
            "UPDATE wo_rr_material_list SET Transmitted = 'y'";

    public static final String updateUntransmittedLaborForTimeSheetForOnlyCompletedWorkOrders =
            "UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] " +
                    "FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))";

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
        return "DELETE FROM wo_list WHERE status = 'unacknowledged'";
    }

    public static String deleteWorkOrder(String tableName) {

        String deleteWorkOrder = "DELETE FROM " + tableName + " WHERE [Work Order Id] = ?";
        return deleteWorkOrder;

    }

    public static String deleteOrphanRecordsByWOTechRn(String tableName) {

        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE WOTechRn NOT IN (SELECT DISTINCT WOTechRn FROM wo_list)";
        return deleteOrphanRecords;

    }


    public static String deleteSpecialOrphanRecords(String tableName) {

        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";
        return deleteOrphanRecords;

    }

    public static String deleteOrphanRecords(String tableName) {

        String deleteOrphanRecords = "DELETE FROM " + tableName + " WHERE lower(Transmitted) = 'y'" + " AND [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)";
        return deleteOrphanRecords;

    }

    public static String getClosingScriptRn() {
        String query = "SELECT RN FROM wo_closing_script_list";
        return query;
    }

    public static String getTechIdForTechRn() {
        return "SELECT tech_rn FROM tech_info_list WHERE tech_id = ?";
    }

    public static String updateWOTechRnForWOList() {
        return "UPDATE wo_list SET WOTechRn = ? WHERE [Work Order Id] = ?";
    }


    //endregion

    //region REQUIRED RESOURCES

    public static final String getUntransmittedMatRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

        return "SELECT * FROM wo_rr_material_list WHERE lower(Transmitted) = 'n' AND [Work Order Id] = ?" +
                " AND [Equipment Id] IN (" + buildInClause(workOrdersAndEquipIdList) + ")";

    }

    public static final String updateUntransmittedMatRequiredResourcesForWorkOrderForEquipment(ArrayList<String> workOrdersAndEquipIdList) {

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
        return "SELECT DISTINCT [Work Order Id], w.File, [Collateral Description], RN, c.File FROM wo_collateral_list " +
                "AS w LEFT JOIN collateral_uploads AS c " +
                "ON WorkOrderId = [Work Order Id] AND w.File = c.File WHERE RN IN (" + buildInClause(collateralRnList) + ")";
    }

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
