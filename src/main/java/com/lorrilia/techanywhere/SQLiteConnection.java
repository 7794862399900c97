/*
 * Builds and migrates the app's SQLite schema and supplies helpers that turn row data into INSERT
 * statements. When the helper first creates its database, onCreate builds every table and then, if
 * a legacy file sits at DBPATH, copies each of its tables into the same-named new table inside one
 * transaction and renames the legacy file. buildInsertSQL, buildSpecialInsertSQL and execBatch
 * turn JSON arrays or string lists into inserts, and execBatch commits a statement array as one
 * unit. updateDatabase copies the DBPATH file aside, deletes it and reconnects, then refills every
 * table from the copy through updateTable or batched inserts. When a step fails, recoverDatabase
 * restores the copy; it may also reassign the static DBPATH that all file operations share.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper bound to the file named by DBNAME at schema version 10; the static members work on any
 * SQLiteDatabase passed in, while open, recoverDatabase and updateDatabase belong to an instance.
 */
public class SQLiteConnection extends SQLiteOpenHelper {
	
	/**
	 * Kept so that open() can build a second helper on the same context.
	 */
	private final Context myContext;

	/**
	 * Set only by open(), and always to a new instance rather than to this one.
	 */
	private SQLiteConnection myDBHelper;
	public static final String DBNAME = "techanywhere.db";
	/**
	 * Name of the legacy file, without an extension, looked up under DBPATH and not in the app's
	 * own database directory.
	 */
	private static final String OLD_DBNAME = "techanywhere";
	/**
	 * Not final: recoverDatabase can replace it on one SDK level, and that change then holds for
	 * every later static use in the process.
	 */
	private static String DBPATH = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases/"; 
	
	public SQLiteConnection(Context context) 
	{
		// SQLiteOpenHelper calls onCreate when no file exists and onUpgrade when the stored
		// version is lower than 10.
		super(context, DBNAME, null, 10);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase datastore) {
		
		// Errors while creating tables are printed and swallowed. Tables created before the
		// failing statement remain, and the legacy migration below still runs.
		try {
			createTechAnywhereTables(datastore);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Runs after the tables exist because the migration copies only into tables that it finds
		// in the new file's sqlite_master.
		moveDataFromOldDatabaseToNewDatabase(datastore);

	}
	
	/**
	 * Each CREATE runs in order, and execSQL throws on the first name that already exists, so no
	 * statement after it runs. The AUTOINCREMENT keys used by several tables make SQLite keep an
	 * internal sqlite_sequence table, which dropTables and updateDatabase treat specially.
	 */
	static public void createTechAnywhereTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cached_file_list (File TEXT, LastModified TEXT, LastRequested TEXT)");
		db.execSQL("CREATE TABLE collateral_uploads (WorkOrderId TEXT, File TEXT)");
		db.execSQL("CREATE TABLE [default_values] ([default_values_frame] TEXT ,[table_name] TEXT)");
		db.execSQL("CREATE TABLE [log_files_sent] ([log_files_sent_filename] TEXT)");
		db.execSQL("CREATE TABLE message_queue (MessageString TEXT, TimeStamp TEXT, QueueName TEXT, RN TEXT)");
		db.execSQL("CREATE TABLE persistent_dictionary (key TEXT, value TEXT)");
		db.execSQL("CREATE TABLE rmteaccssqry " +
				"(rmteaccssqry_applctn TEXT," +
				" rmteaccssqry_dte TEXT," +
				" rmteaccssqry_dtst_nme TEXT," +
				" rmteaccssqry_dtst_qry TEXT," +
				" rmteaccssqry_frmt TEXT," +
				" rmteaccssqry_id TEXT," +
				" rmteaccssqry_nte TEXT," +
				" rmteaccssqry_prtctd TEXT," +
				" rmteaccssqry_rn TEXT," +
				" rmteaccssqry_vrsn TEXT," +
				" scrty_rn NUMERIC)");
		db.execSQL("CREATE TABLE site_info_temp (SiteName TEXT, SiteId TEXT, StreetAddress TEXT, City TEXT, State TEXT, VoicePhone TEXT, FaxPhone TEXT, DispatchNote TEXT, Directions TEXT, BillingComments TEXT, RequiresPO TEXT, DefaultTech TEXT)");
		db.execSQL("CREATE TABLE static_cause_code_list ( CauseCodeRN TEXT, CauseCodeId TEXT, CauseCodeName TEXT)");
		db.execSQL("CREATE TABLE [static_common_phrase_list] ([Id] TEXT ,[Description] TEXT ,[Text] TEXT, Sections TEXT)");
		db.execSQL("CREATE TABLE [static_cost_category_list] ([CostCategoryId] TEXT ,[CostCategoryName] TEXT)");
		db.execSQL("CREATE TABLE [static_cost_code_list] ([JobId] TEXT ,[CostCodeId] TEXT ,[CostCodeName] TEXT)");
		db.execSQL("CREATE TABLE static_custom_field_list (Field TEXT, Label TEXT, DefaultValue TEXT)");
		db.execSQL("CREATE TABLE static_custom_field_value_list (Field TEXT, Value TEXT, Description TEXT)");
		db.execSQL("CREATE TABLE [static_document_list] ([SiteId] TEXT ,[ReferenceId] TEXT ,[ReferenceType] TEXT ,[Category] TEXT ,[Description] TEXT ,[DocumentId] TEXT ,[FileLocation] TEXT ,[FileType] TEXT ,[DBTableName] TEXT ,[ReferenceRn] TEXT ,[DateLogged] TEXT ,[TimeLogged] TEXT ,[KeyWords] TEXT)");
		db.execSQL("CREATE TABLE [static_employee_list] ([EmployeeId] TEXT ,[EmployeeName] TEXT)");
		db.execSQL("CREATE TABLE [static_flat_rate_group_list] ([Flat Rate Group] TEXT, [Group Id] TEXT  DEFAULT '', [Group Name] TEXT  DEFAULT '')");
		db.execSQL("CREATE TABLE [static_flat_rate_list] ([Flat Rate Id] TEXT ,[Description] TEXT ,[Flat Rate Group] TEXT ,[Manufacturer] TEXT ,[Estimated Hours] TEXT ,[PreTaxPrice1] TEXT ,[PreTaxPrice2] TEXT ,[PreTaxPrice3] TEXT ,[PreTaxPrice4] TEXT ,[PreTaxPrice5] TEXT ,[PreTaxPrice6] TEXT ,[PreTaxPrice7] TEXT ,[PreTaxPrice8] TEXT ,[PreTaxPrice9] TEXT ,[TaxBase1] TEXT ,[TaxBase2] TEXT ,[TaxBase3] TEXT ,[TaxBase4] TEXT ,[TaxBase5] TEXT ,[TaxBase6] TEXT ,[TaxBase7] TEXT ,[TaxBase8] TEXT ,[TaxBase9] TEXT, [Scope of Services] TEXT, [Group Id] TEXT  DEFAULT '')");
		db.execSQL("CREATE TABLE [static_flat_rate_mfg_list] ([Manufacturer] TEXT)");
		db.execSQL("CREATE TABLE [static_job_list] ([JobId] TEXT ,[JobName] TEXT, [JobInvoiceName] TEXT, [JobInvoiceStreet] TEXT, [JobInvoiceCity] TEXT, [JobInvoiceState] TEXT, [JobInvoiceZip] TEXT, [JobRn] TEXT, RateScheduleRN TEXT)");
		db.execSQL("CREATE TABLE [static_labor_date_list] ([Start Date] TEXT ,[End Date] TEXT ,[Days in Period] TEXT ,[Period Id] TEXT ,[Default Period] TEXT)");
		db.execSQL("CREATE TABLE [static_labor_type_list] ([Labor Type Id] TEXT ,[Description] TEXT ,[Unit Price] TEXT, RN TEXT, JobUse TEXT)");
		db.execSQL("CREATE TABLE static_leak_action_list (LeakActionRN TEXT, LeakActionId TEXT, LeakActionDescription TEXT)");
		db.execSQL("CREATE TABLE static_leak_fault_list (LeakFaultRN TEXT, LeakFaultId TEXT, LeakFaultDescription TEXT)");
		db.execSQL("CREATE TABLE static_leak_location_list (LeakLocationRN TEXT, LeakLocationId TEXT, LeakLocationDescription TEXT)");
		db.execSQL("CREATE TABLE [static_location_list] ([Location Id] TEXT ,[Location Description] TEXT)");
		db.execSQL("CREATE TABLE [static_material_markup_list] ([UnitCostLevel] TEXT ,[MarkupRate] TEXT, MaterialTableRN TEXT)");
		db.execSQL("CREATE TABLE static_metrics_list (MetricsId TEXT, Description TEXT, DescCategory TEXT, DescDetail TEXT, Rn TEXT, MetricsLineNumber TEXT, CycleCode TEXT)");
		db.execSQL("CREATE TABLE static_other_rate_list ([Other Rate Id] TEXT, [Other Rate Description] TEXT, [Unit Price] TEXT, [Cost Type] TEXT, [Unit Cost] TEXT, UnitOfMeasurement TEXT, Reimbursable TEXT, Markup TEXT)");
		db.execSQL("CREATE TABLE [static_part_group_list] ([Group Id] TEXT ,[Group Name] TEXT)");
		db.execSQL("CREATE TABLE static_part_list ([Part Number] TEXT, Description TEXT, [Group Id] TEXT, [Unit Price] TEXT, [Unit Cost] TEXT, PartNumberRN TEXT, UnitofMeasurement TEXT, ExtdDescription TEXT, Markup TEXT, SerializedFlag TEXT, Inactive TEXT, SupersedingRN TEXT, BarCodeId TEXT, RefReq TEXT DEFAULT 'N')");
		db.execSQL("CREATE TABLE static_part_location_list (PartNumberRN TEXT)");
		db.execSQL("CREATE TABLE static_part_serial_list (SerialNumber TEXT, InventoryRN TEXT, InventoryName TEXT, LocationId TEXT)");
		db.execSQL("CREATE TABLE [static_pay_type_list] ([Pay Type Id] TEXT ,[Description] TEXT, RN TEXT, JobUse TEXT)");
		db.execSQL("CREATE TABLE [static_payment_type_list] ([PaymentTypeId] TEXT)");
		db.execSQL("CREATE TABLE static_pcr_cause_resolution_list ( pcr_rn TEXT, pcr_cause_resolution_rn TEXT, pcr_cause_resolution_ln TEXT, causeCodeRN TEXT, resolutionCodeRN TEXT)");
		db.execSQL("CREATE TABLE static_pcr_list ( pcr_rn TEXT, pcr_id TEXT, pcr_name TEXT)");
		db.execSQL("CREATE TABLE static_pcr_problem_cause_list ( pcr_rn TEXT, pcr_problem_cause_rn TEXT, pcr_problem_cause_ln TEXT, workCodeRN TEXT, causeCodeRN TEXT)");
		db.execSQL("CREATE TABLE static_pcr_work_code_list (WorkCodeId TEXT, WorkCodeDescription TEXT, WorkCodeRN TEXT)");
		db.execSQL("CREATE TABLE static_rate_labor_list (LaborTableRN TEXT, LaborRateRN TEXT, Rate TEXT, Type TEXT)");
		db.execSQL("CREATE TABLE static_rate_material_list (MaterialTableRN TEXT, Type TEXT)");
		db.execSQL("CREATE TABLE static_rate_other_list (OtherTableRN TEXT, OtherRateId TEXT, Level TEXT, Rate TEXT, Type TEXT)");
		db.execSQL("CREATE TABLE static_rate_schedule_list (RateScheduleRN TEXT, StartDate TEXT, EndDate TEXT, LaborTableRN TEXT, MaterialTableRN TEXT, OtherTableRN TEXT)");
		db.execSQL("CREATE TABLE [static_reserved_equipment_list] ([Site Id] TEXT ,[Equipment Id] TEXT ,[Equipment Name] TEXT)");
		db.execSQL("CREATE TABLE [static_resolution_code_list] ([Resolution Code Id] TEXT ,[Description] TEXT ,[Description Bill] TEXT, ResolutionCodeRN TEXT)");
		db.execSQL("CREATE TABLE [static_service_category_list] ([ServiceCategoryId] TEXT)");
		db.execSQL("CREATE TABLE [static_tax_group_list] ([TaxGroupRn] TEXT ,[TaxGroupId] TEXT ,[TaxRate] TEXT ,[TaxLabor] TEXT ,[TaxMaterial] TEXT ,[TaxOther] TEXT ,[TaxSubcontract] TEXT)");
		db.execSQL("CREATE TABLE static_technician_list ([Tech Id] TEXT, [Tech Name] TEXT, LaborRate TEXT, PayType TEXT, LaborRateOT TEXT DEFAULT '', PayTypeOT TEXT DEFAULT '', LaborRateDT TEXT DEFAULT '', PayTypeDT TEXT DEFAULT '')");
		db.execSQL("CREATE TABLE [static_vendor_list] ([Vendor Id] TEXT ,[Vendor Name] TEXT ,[Vendor Lookup] TEXT, NoInventory TEXT)");
		db.execSQL("CREATE TABLE static_work_code_list (WorkCodeId TEXT, ServiceCategoryId TEXT, WorkCodeDescription TEXT, CycleCodeFilter TEXT, NewWODisplayable TEXT)");
		db.execSQL("CREATE TABLE [tech_info_list] ([tech_rn] TEXT ,[tech_name] TEXT ,[tech_prefix] TEXT ,[tech_labor_type_id] TEXT ,[tech_pay_type_id] TEXT ,[tech_location_id] TEXT ,[tech_id] TEXT, tech_labor_type_ot_rn TEXT, tech_labor_type_dt_rn TEXT, tech_pay_type_ot_rn TEXT, tech_pay_type_dt_rn TEXT, travelReimbursed TEXT, techState TEXT, techAddress TEXT, tech_overhead_pay_type_rn TEXT)");
		db.execSQL("CREATE TABLE wo_break_list (TechnicianId TEXT, PeriodId TEXT, Date TEXT, StartTime TEXT, StopTime TEXT, Description TEXT, Transmitted TEXT, RN TEXT)");
		db.execSQL("CREATE TABLE [wo_call_script_list] ([Work Order Id] TEXT ,[Question] TEXT ,[Response] TEXT ,[Ln] TEXT)");
		db.execSQL("CREATE TABLE [wo_closing_script_list] ([Work Order Id] TEXT ,[Question] TEXT ,[Response] TEXT ,[RN] TEXT ,[Transmitted] TEXT)");
		db.execSQL("CREATE TABLE [wo_collateral_list] ([Work Order Id] TEXT ,[Equipment Id] TEXT ,[Category] TEXT ,[Collateral Description] TEXT ,[File] TEXT ,[RN] TEXT ,[Transmitted] TEXT, FMViewable TEXT, ReceiptViewable TEXT DEFAULT 'n')");
		db.execSQL("CREATE TABLE wo_discount_list ([Work Order Id] TEXT, TotalBefore TEXT, Discount TEXT, TotalAfter TEXT, Description TEXT, DiscountPercentage TEXT, Transmitted TEXT, RN TEXT, SignedOff TEXT, Taxable TEXT)");
		db.execSQL("CREATE TABLE wo_equipment_list ([Equipment Id] TEXT, Manufacturer TEXT, Model TEXT, [Serial Number] TEXT, [PM Agreement Type] TEXT, [Warranty Expires] TEXT, [Work Performed] TEXT, [Work Order Id] TEXT, Specified TEXT, RN TEXT, [Metrics Id] TEXT, Transmitted TEXT, [Equipment Name] TEXT, SpecifiedOnWO TEXT, ServiceCategoryId TEXT, Metrics TEXT, [Task List] TEXT, [Parts List] TEXT, UnderContract TEXT, WarrantyEnd TEXT, ExistingWorkPerformed TEXT, Inactive TEXT, SignedOffWP TEXT, LocationAtSite TEXT, CycleCodeFilter TEXT, ManufacturerYear TEXT, Installed TEXT, StartupDate TEXT, Size TEXT, UnitofMeasure TEXT, WorkCodeRN TEXT, CauseCodeRN TEXT, ResolutionCodeRN TEXT, PCRTableRN TEXT, SystemId TEXT, SystemName TEXT, SystemCapacity TEXT, WorkRequested TEXT, DefaultPartList TEXT, DefaultTaskList TEXT, EstHours TEXT, BarCodeId TEXT, DenyEditFlag TEXT, ReplacedWith TEXT, EquipmentType TEXT DEFAULT '0')");
		db.execSQL("CREATE TABLE wo_flat_rate_list ([Work Order Id] TEXT, [Equipment Id] TEXT, [Flat Rate Id] TEXT, Description TEXT, Quantity TEXT, [Price Level] TEXT, [Unit Price] TEXT, Price TEXT, Taxable TEXT, Date TEXT, Transmitted TEXT, RN TEXT, [Tax Base] TEXT, ScopeOfServices TEXT, SignedOff TEXT, QuoteRN TEXT)");
		db.execSQL("CREATE TABLE wo_labor_list ([Work Order Id] TEXT, [Technician Id] TEXT, [Equipment Id] TEXT, Hours TEXT, [Labor Type Id] TEXT, [Pay Type Id] TEXT, Description TEXT, [Period Id] TEXT, Date TEXT, Transmitted TEXT, RN TEXT, [Unit Price] TEXT, Price TEXT, Taxable TEXT, BillHours TEXT, SignedOff TEXT, TechOverriden TEXT, StartTime TEXT, StopTime TEXT, QuoteRN TEXT, FromSAMPro TEXT DEFAULT 'n')");
		db.execSQL("CREATE TABLE wo_list ([Work Order Id] TEXT, [Customer Name] TEXT, [Site Name] TEXT, [Work Code] TEXT, [Date Scheduled] TEXT, Status TEXT, Contact TEXT, Phone TEXT, [Work Requested] TEXT, Directions TEXT, Street TEXT, City TEXT, State TEXT, Zip TEXT, Pending TEXT, Transmitted TEXT, [Time Scheduled] TEXT, [Call Seq] TEXT, [Est Hours] TEXT, Overhead TEXT, SiteId TEXT, DateCompleted TEXT, ServerStatus TEXT, ServiceCategoryId TEXT, [Tax Group] TEXT, TimeCompleted TEXT, [Price Level] TEXT, TaxGroupRn TEXT, COD TEXT, Taxable TEXT, ReceiptEmailTo TEXT, WOTechRn TEXT, PONumber TEXT, JobRn TEXT, ClientNTE TEXT, CallType TEXT, DateCreated TEXT, DispatchNote TEXT, WOComments TEXT, Company TEXT, BillingComments TEXT, WorkOrderName TEXT, Fax TEXT, PCRFlag TEXT, AccountManager TEXT, SalesRep TEXT, Dispatcher TEXT, SubNTE TEXT, ARTerms TEXT, FixedFee TEXT, DispatcherComments TEXT, DefaultTech TEXT, StoreNumber TEXT DEFAULT '', IVRInstructions TEXT DEFAULT '')");
		db.execSQL("CREATE TABLE wo_material_list (Quantity TEXT, [Unit Cost] TEXT, [Part Number] TEXT, Description TEXT, [Equipment Id] TEXT, [PO#] TEXT, [Work Order Id] TEXT, Transmitted TEXT, RN TEXT, Date TEXT, [Location Id] TEXT, [Unit Price] TEXT, Price TEXT, Taxable TEXT, BillQty TEXT, POQty TEXT, ServerPO TEXT, [-] TEXT, PartNumberRN TEXT, SignedOff TEXT, PartSerialNumber TEXT, FlatRateRN TEXT, QuoteRN TEXT, FromSAMPro TEXT DEFAULT 'n')");
		db.execSQL("CREATE TABLE wo_metrics_list (WOTechRn TEXT, EquipmentId TEXT, Description TEXT, MetricsDate TEXT, MetricsMeasurement TEXT, DescCategory TEXT, DescDetail TEXT, StaticMetricsRN TEXT, RN TEXT, MetricsLineNumber TEXT, Transmitted TEXT)");
		db.execSQL("CREATE TABLE wo_new_call (RN TEXT, WorkRequested TEXT, PO TEXT, Caller TEXT, ServiceCategory TEXT, WorkCode TEXT, DateScheduled TEXT, TimeScheduled TEXT, EquipmentId TEXT, TechId TEXT, WebLogId TEXT)");
		db.execSQL("CREATE TABLE wo_note_list  (Summary TEXT, Note TEXT, [Work Order Id] TEXT, [Technician Id] TEXT, Date TEXT, Time TEXT, Transmitted TEXT, Type TEXT, TechCreated TEXT, RN TEXT)");
		db.execSQL("CREATE TABLE wo_other_list (Quantity TEXT, [Unit Cost] TEXT, [Other Rate Id] TEXT, [Other Rate Description] TEXT, [Equipment Id] TEXT, [PO#] TEXT, [Work Order Id] TEXT, [Transmitted] TEXT, RN TEXT, Date TEXT, [Unit Price] TEXT, Price TEXT, Taxable TEXT, BillQty TEXT, POQty TEXT, ServerPO TEXT, SignedOff TEXT, QuoteRN TEXT, FromSAMPro TEXT DEFAULT 'n')");
		// RN is an INTEGER PRIMARY KEY AUTOINCREMENT here, so SQLite assigns it when an insert
		// leaves it null, unlike the TEXT RN columns of most other tables.
		db.execSQL("CREATE TABLE wo_parent_quote_list ([Work Order Id] TEXT, Status TEXT, SignedOff TEXT, Transmitted TEXT, ServerRN INTEGER, ServerId TEXT, QuoteDescription TEXT, OpenDate TEXT, RN INTEGER PRIMARY KEY AUTOINCREMENT, SiteId TEXT"
				+ ")");
		db.execSQL("CREATE TABLE [wo_pm_parts_list] ([Work Order id] TEXT ,[Equipment Id] TEXT ,[Quantity] TEXT ,[Part Number] TEXT ,[Part Description] TEXT ,[Ln] TEXT, ServerPM TEXT)");
		db.execSQL("CREATE TABLE wo_pm_parts_tech_list ([Work Order Id] TEXT, [Equipment Id] TEXT, Quantity TEXT, [Part Number] TEXT, [Part Description] TEXT, Ln TEXT)");
		db.execSQL("CREATE TABLE wo_pm_tasks_list ([Work Order Id] TEXT, [Equipment Id] TEXT, [Task Description] TEXT, LineNumber integer, ServerPM TEXT)");
		db.execSQL("CREATE TABLE [wo_po_list] ([Work Order Id] TEXT ,[PO#] TEXT ,[Vendor Id] TEXT ,[Date] TEXT ,[RN] TEXT ,[Transmitted] TEXT ,[Location Id] TEXT, MailTo TEXT DEFAULT '')");
		db.execSQL("CREATE TABLE [wo_po_material_list] ([Quantity] TEXT ,[Unit Cost] TEXT ,[Part Number] TEXT ,[Description] TEXT ,[Equipment Id] TEXT ,[PO#] TEXT ,[Work Order Id] TEXT ,[Transmitted] TEXT ,[RN] TEXT ,[Date] TEXT ,[Location Id] TEXT ,[Unit Price] TEXT ,[Price] TEXT ,[Taxable] TEXT ,[BillQty] TEXT ,[POQty] TEXT ,[ServerPO] TEXT)");
		db.execSQL("CREATE TABLE [wo_po_other_list] ([Quantity] TEXT ,[Unit Cost] TEXT ,[Other Rate Id] TEXT ,[Other Rate Description] TEXT ,[Equipment Id] TEXT ,[PO#] TEXT ,[Work Order Id] TEXT ,[Transmitted] TEXT ,[RN] TEXT ,[Date] TEXT ,[Unit Price] TEXT ,[Price] TEXT ,[Taxable] TEXT ,[BillQty] TEXT ,[POQty] TEXT ,[ServerPO] TEXT)");
		db.execSQL("CREATE TABLE [wo_quote_collateral_list] ([Work Order Id] TEXT ,[Equipment Id] TEXT ,[Category] TEXT ,[Collateral Description] TEXT ,[File] TEXT ,[RN] TEXT ,[Transmitted] TEXT, FMViewable TEXT, ReceiptViewable TEXT DEFAULT 'n')");
		db.execSQL("CREATE TABLE wo_quote_flat_rate_list ([Work Order Id] TEXT, EquipmentId TEXT, FlatRateId TEXT, Quantity TEXT, Description TEXT, PriceLevel TEXT, UnitPrice TEXT, Price TEXT, Taxable TEXT, RN TEXT, TaxBase TEXT, ScopeOfServices TEXT, QuoteScopeRN TEXT, Transmitted TEXT)");
		db.execSQL("CREATE TABLE wo_quote_labor_list ([Work Order Id] TEXT, EquipmentId TEXT, Hours TEXT, LaborTypeId TEXT, Description TEXT, Transmitted TEXT, RN TEXT, UnitPrice TEXT, Price TEXT, Taxable TEXT,  FlatRateRN TEXT, QuoteScopeRN TEXT)");
		db.execSQL("CREATE TABLE wo_quote_list ([Work Order Id] TEXT, EquipmentId TEXT, Scope TEXT, QuoteScopeRN INTEGER PRIMARY KEY AUTOINCREMENT, QuoteStatus TEXT, Transmitted TEXT, Total TEXT, [Unit Down] TEXT, ParentRN TEXT, ServerRN TEXT, QuoteId TEXT)");
		db.execSQL("CREATE TABLE wo_quote_material_list ([Work Order Id] TEXT, EquipmentId TEXT, Quantity TEXT, PartNumber TEXT, Description TEXT, UnitPrice TEXT, Price TEXT, Taxable TEXT, Transmitted TEXT, QuoteScopeRN TEXT, FlatRateRN TEXT, RN TEXT)");
		db.execSQL("CREATE TABLE wo_quote_other_list ([Work Order Id] TEXT, EquipmentId TEXT, Quantity TEXT, OtherRateId TEXT, Description TEXT, UnitPrice TEXT, Price TEXT, Taxable TEXT, Transmitted TEXT, QuoteScopeRN TEXT, FlatRateRN TEXT, RN TEXT, UnitCost TEXT)");
		db.execSQL("CREATE TABLE wo_recommendation_list ([Work Order Id] TEXT, Recommendation TEXT, Transmitted TEXT, RN TEXT, [Equipment Id] TEXT)");
		db.execSQL("CREATE TABLE wo_refrigerant_tracking_list ([Work Order Id] TEXT, EquipmentId TEXT, Date TEXT, RefrigerantType TEXT, AmountAdded TEXT, AmountRecovered TEXT, LeakRepaired TEXT, LeakLocationRN TEXT, LeakFaultRN TEXT, LeakActionRN TEXT, LeakCheckMethod1 TEXT, LeakCheckMethod2 TEXT, Comments TEXT, SystemId TEXT, SystemName TEXT, SystemCapacity TEXT, Manufacturer TEXT, Model TEXT, SerialNumber TEXT, LocationAtSite TEXT, Transmitted TEXT, RN TEXT)");
		db.execSQL("CREATE TABLE wo_requirement_list (WOTechRn TEXT, Labor TEXT, Material TEXT, Miscellaneous TEXT, FlatRate TEXT, WorkOrderStatus TEXT)");
		db.execSQL("CREATE TABLE [wo_requisitioning_parts_list] ([Work Order Id] TEXT ,[Equipment Id] TEXT ,[Quantity] TEXT ,[Part Number] TEXT ,[Part Description] TEXT ,[RN] TEXT)");
		db.execSQL("CREATE TABLE [wo_rr_material_list] ([Quantity] TEXT ,[Part Number] TEXT ,[Description] TEXT ,[Equipment Id] TEXT ,[Work Order Id] TEXT ,[Transmitted] TEXT ,[RN] TEXT, [PartNumberRN] TEXT  DEFAULT '')");
		db.execSQL("CREATE TABLE [wo_rr_other_list] ([Quantity] TEXT ,[Other Rate Id] TEXT ,[Other Rate Description] TEXT ,[Equipment Id] TEXT ,[Work Order Id] TEXT ,[Transmitted] TEXT ,[RN] TEXT)");
		db.execSQL("CREATE TABLE [wo_signature_list] ([Work Order Id] TEXT ,[Date and Time] TEXT ,[Signature] TEXT ,[First Name] TEXT ,[Last Name] TEXT ,[Transmitted] TEXT, [RN] TEXT  DEFAULT '')");
		db.execSQL("CREATE TABLE wo_status_change_list ([Work Order Id] TEXT, [Technician Id] TEXT, [Date Scheduled] TEXT, [Old Status] TEXT, Status TEXT, Transmitted TEXT, DateTimeChanged TEXT, WOTechRn TEXT, RN TEXT, Latitude TEXT, Longitude TEXT, TechOverriden TEXT, TimeZone TEXT, DST TEXT, TimeZoneName TEXT, Description TEXT, AutoLabor TEXT, AutoLaborSent TEXT)");
		db.execSQL("CREATE TABLE [wo_technician_list] ([Work Order Id] TEXT ,[Tech Id] TEXT ,[Tech Email] TEXT)");
		db.execSQL("CREATE TABLE [wo_transaction_error_list] ([Work Order Id] TEXT ,[Date/Time Stamp] TEXT ,[Returned Code] TEXT ,[Returned Code Text] TEXT ,[Extra Information] TEXT ,[Transmitted] TEXT ,[RN] TEXT)");
		db.execSQL("CREATE TABLE wo_transaction_line_list (Amount TEXT, PaymentMethod TEXT, CheckNumber TEXT, wo_transaction_list_RN TEXT, RN TEXT, [Work Order Id] TEXT, Processed TEXT, Transmitted TEXT, SignedOff TEXT, MaskedCreditCard TEXT)");
		db.execSQL("CREATE TABLE [wo_transaction_list] ([Sales Tax] TEXT ,[Payment Method] TEXT ,[Check Number] TEXT ,[CC Approval] TEXT ,[Work Order Id] TEXT ,[Date and Time] TEXT ,[Transmitted] TEXT ,[RN] TEXT, [Sales Tax Rate] TEXT DEFAULT '0', [Tax Base] TEXT DEFAULT '0', [Invoice Total] TEXT DEFAULT '0', [Invoice Number] TEXT DEFAULT '', SignedOff TEXT)");
		db.execSQL("CREATE TABLE [work_performed_list] ([Equipment Id] TEXT ,[Work Performed] TEXT ,[RN] TEXT ,[Work Order Id] TEXT)");
		db.execSQL("CREATE TABLE wo_quote_discount_list (QuoteScopeRN TEXT, Discount TEXT, DiscountPercentage TEXT, Description TEXT, Transmitted TEXT, RN TEXT, LN TEXT, Applied TEXT, SignedOff TEXT, Taxable TEXT)");
		db.execSQL("CREATE TABLE wo_quote_email_list (RN INTEGER PRIMARY KEY AUTOINCREMENT, ParentRN TEXT, Email TEXT, Transmitted TEXT)");
		db.execSQL("CREATE TABLE temp_document_tracking_list (Date TEXT, File TEXT, [Work Order Id] TEXT)");
		db.execSQL("CREATE TABLE static_equipment_type_list (EquipmentTypeRN TEXT, EquipmentTypeId TEXT, EquipmentTypeName TEXT)");
		db.execSQL("CREATE TABLE static_metric_group_list (MetricGroupRN TEXT, MetricGroupId TEXT, MetricGroupName TEXT)");
		db.execSQL("CREATE TABLE static_pm_part_list (StaticPMPartRN TEXT, StaticPMPartId TEXT, StaticPMPartName TEXT)");
		db.execSQL("CREATE TABLE static_pm_task_list (StaticPMTaskRN TEXT, StaticPMTaskId TEXT, StaticPMTaskName TEXT)");
		db.execSQL("CREATE TABLE work_performed_links (RN INTEGER PRIMARY KEY AUTOINCREMENT, EquipmentRN TEXT, [Work Order Id] TEXT, Link TEXT, SignedOff TEXT)");
		// This is one of the few tables with REAL-like and INTEGER columns; the copy routines in
		// this class still read and bind every value as text, and column affinity converts it
		// back.
		db.execSQL("CREATE TABLE dbfleet_location_history (LocationHistoryRN INTEGER PRIMARY KEY AUTOINCREMENT, ActivityType INTEGER, ActivityConfidence INTEGER, Latitude DOUBLE, Longitude DOUBLE, Heading INTEGER, Speed DOUBLE, TechRN INTEGER, Timestamp TEXT, Sent BOOLEAN, Battery INTEGER)");
		db.execSQL("CREATE TABLE target_visit_list (TargetVisitRN INTEGER PRIMARY KEY AUTOINCREMENT, VisitId INTEGER, [Work Order Id] TEXT, Status TEXT)");
		// The version row goes into persistent_dictionary last, after every table exists, so a
		// failure in any CREATE leaves no version row.
		db.execSQL("CREATE TABLE vision_job_list ([Work Order Id] TEXT, VisionJobId TEXT)");
		// set database version to current version
		db.execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] { "current_datastore_version", "064" });
		
	}
	
	/**
	 * Checks for the legacy file under external storage; a true result is what makes
	 * moveDataFromOldDatabaseToNewDatabase do any work.
	 */
	public static boolean oldDatabaseExists() {
		AndroidFile file = new AndroidFileImpl();
		return file.fileExists(DBPATH + OLD_DBNAME);
	}

	/**
	 * Unlike oldDatabaseExists, this resolves the current file through the app's own database
	 * directory via getDatabasePath.
	 */
	public static boolean newDatabaseExists(Context context) {
		AndroidFile file = new AndroidFileImpl();
		File newDatabase = context.getDatabasePath(DBNAME);
		return file.fileExists(newDatabase.getPath());
	}
	
	/**
	 * Does nothing when the legacy file is absent. Otherwise the target database must already hold
	 * the current tables, since only tables present in both files are copied.
	 */
	public static void moveDataFromOldDatabaseToNewDatabase(SQLiteDatabase targetDB) {
		if (oldDatabaseExists()) {
		
		/* migrate data from old database to new one. */
		
		SQLiteDatabase sourceDB = null;
		Cursor allTableNames = null;
		boolean migrationTransactionStarted = false;
		try {
			
			// Opened read-write because the schema changes applied next alter the legacy file
			// itself before any rows are read.
			sourceDB = SQLiteDatabase.openDatabase(DBPATH + OLD_DBNAME, null, SQLiteDatabase.OPEN_READWRITE);
			
			// The map from MainMenu is applied only when it has entries, so the legacy tables are
			// altered first and their column layout can then be copied positionally.
			HashMap<String, Integer> dbChangeList = MainMenu.reallyCheckForDatabaseUpdate(sourceDB);
			if (dbChangeList.size() > 0) {
				MainMenu.alterDatabase(sourceDB, dbChangeList);
			}			
			
			// Lists every table in the legacy file, internal ones included; each is copied only
			// when the target has a table of the same name.
			allTableNames = sourceDB.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
			// All tables copy inside a single transaction, so either every table is replaced or,
			// after an exception, none is.
			targetDB.beginTransaction();
			migrationTransactionStarted = true;
			if (allTableNames.moveToFirst()) {
				while (!allTableNames.isAfterLast()) {		
					boolean tableExists = true;
					String tableName = allTableNames.getString(0);
					// A table that exists only in the legacy file gives a count of 0 here and is
					// skipped without error.
					Cursor checkTableExists = targetDB.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {tableName});
					if (checkTableExists.getCount() < 1) {
						tableExists = false;
					}
					checkTableExists.close();
					if (tableExists) {
						Cursor allData = sourceDB.rawQuery("SELECT * FROM " + tableName, null);
						// create an insert string with the appropriate number of question marks
						String execString = "INSERT INTO " + tableName + " VALUES (";
						for (int i = 0; i < allData.getColumnCount(); i++) {
							if (i == allData.getColumnCount() - 1) {
								execString += "?)";
							}
							else {
								execString += "?,";
							}
						}
						// The target table is emptied first, so legacy rows replace rather than
						// join existing ones; for persistent_dictionary the version row written by
						// createTechAnywhereTables is replaced by whatever the legacy table holds.
						targetDB.execSQL("DELETE FROM " + tableName);
						if (allData.moveToFirst()) {
							while (!allData.isAfterLast()) {
								String[] execArgs = new String[allData.getColumnCount()];
								for (int i = 0; i < allData.getColumnCount(); i++) {
									// Every value is read with getString and bound as text; a SQL
									// NULL comes back as null and is bound as NULL.
									execArgs[i] = allData.getString(i);
								}
								targetDB.execSQL(execString, execArgs);
								allData.moveToNext();
							}
						}
						allData.close();
					}					
					allTableNames.moveToNext();
				}
			}
			allTableNames.close();
			sourceDB.close();
			// Reached only after every table has copied; any exception earlier skips it, and the
			// endTransaction in finally then rolls the whole copy back.
			targetDB.setTransactionSuccessful();
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmss");
			File oldDatabaseFile = new File(sourceDB.getPath());
			// The suffix is "_migrated_" plus a MMddyyyy_HHmmss timestamp. Once the file is
			// renamed, oldDatabaseExists returns false, so later creations do not migrate again.
			oldDatabaseFile.renameTo(new File(sourceDB.getPath() + "_migrated_" + sdf.format(calendar.getTime())));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Guarded because an exception while opening or altering the legacy file happens
			// before beginTransaction; endTransaction commits only when setTransactionSuccessful
			// ran.
			if (migrationTransactionStarted) {
				targetDB.endTransaction();
			}
			// Covers exception paths where the cursor was opened but the close in the try block
			// was not reached.
			if (allTableNames != null) {
				allTableNames.close();
			}
			if (sourceDB != null && sourceDB.isOpen()) {
				sourceDB.close();
			}
		}
		
		}
	}

	/**
	 * Re-runs the full create on an existing file: CREATE statements run until one hits a table
	 * that already exists, onCreate catches that exception, and the legacy migration check still
	 * runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		onCreate(database);

	}
	
	/**
	 * Builds a separate helper and calls getWritableDatabase on it, which creates or upgrades the
	 * file through onCreate or onUpgrade. It returns this instance, not the new helper.
	 */
	public SQLiteConnection open() throws SQLException 
    {
        myDBHelper = new SQLiteConnection(myContext);
        myDBHelper.getWritableDatabase();
 
        return this;
    }
	
	/**
	 * Drops every table listed in sqlite_master, including android_metadata, except
	 * sqlite_sequence, which SQLite maintains itself and does not allow to be dropped.
	 */
	public static void dropTables(SQLiteDatabase database) {
		Cursor tableNamesToDelete = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		if (tableNamesToDelete.moveToFirst()) {
			while (!tableNamesToDelete.isAfterLast()) {
				if (!tableNamesToDelete.getString(0).equals("sqlite_sequence")) {
					database.execSQL("DROP TABLE " + tableNamesToDelete.getString(0));
				}
				tableNamesToDelete.moveToNext();								
			}
		}
		tableNamesToDelete.close();		
	}
	
	/**
	 * Returns one statement per row of data, with values inlined as quoted literals. For example,
	 * table t, columns ["a","b"] and row ["x", null] give "INSERT INTO t( a, b) VALUES ( 'x',
	 * '')". An empty data array gives an empty result.
	 */
	public static String[] buildInsertSQL(String tablename, JSONArray columnNames, JSONArray data) throws JSONException {
    	String[] insertSQLs = new String[data.length()];
    	for (int i = 0; i < data.length(); i++) {
    		String sql = "INSERT INTO " + tablename + "(";
    		if (columnNames != null) {
	    		for (int j = 0; j < columnNames.length(); j++) {
	    			sql += " " + columnNames.getString(j) + ",";    			
	    		}
	    		// Cuts the comma left after the last column name before closing the column list.
	    		sql = sql.substring(0, sql.length() - 1) + ") VALUES (";
    		}
    		else {
    			// With no column list, the trailing "(" of "INSERT INTO t(" is cut, giving "INSERT
    			// INTO t VALUES (", a positional insert that must supply every column in table
    			// order.
    			sql = sql.substring(0, sql.length() - 1) + " VALUES (";
    		}
    		JSONArray rowData = data.getJSONArray(i);
    		for (int j = 0; j < rowData.length(); j++) {
    			// JSON null, or an index past the row's end, is written as the empty string, not
    			// as SQL NULL.
    			if (rowData.isNull(j)) {
    				sql += " '',";    				
    			}
    			else {
    				// Single quotes are doubled so the value stays inside its literal, e.g.
    				// O'Brien becomes 'O''Brien'.
    				sql += " '" + rowData.getString(j).replace("'", "''") + "',";
    			}
    		}
    		sql = sql.substring(0, sql.length() - 1) + ")";
    		insertSQLs[i] = sql;
    	}
    	return insertSQLs;
    }
	
	/**
	 * Inserts all rows with bound parameters inside one transaction and returns whether they
	 * committed. An empty data array returns true without touching the database. The column count
	 * comes from the first row: a shorter later row makes getString throw and the whole batch
	 * rolls back, while extra values in a longer row are ignored.
	 */
	public static boolean buildSpecialInsertSQL(SQLiteDatabase targetDB, String tablename, JSONArray columnNames, JSONArray data) throws JSONException {
		try {
			if (data.length() == 0) {
				return true;
			}
			targetDB.beginTransaction();
			JSONArray firstRow = data.getJSONArray(0);
			// One array is reused for every row; this works because execSQL binds the values at
			// each call.
			String[] valuesToInsert = new String[firstRow.length()];
			String execString = "INSERT INTO " + tablename + "(";
			if (columnNames != null) {
	    		for (int i = 0; i < columnNames.length(); i++) {
	    			execString += " " + columnNames.getString(i) + ",";    			
	    		}
	    		execString = execString.substring(0, execString.length() - 1) + ") VALUES (";
    		}
    		else {
    			execString = execString.substring(0, execString.length() - 1) + " VALUES (";
    		}
			for (int i = 0; i < valuesToInsert.length; i++) {
				execString += " ?, ";
			}
			// Cuts the final ", " and closes the list, e.g. two columns give "VALUES ( ?,  ?)".
			execString = execString.substring(0, execString.length() - 2) + ")";
			for (int i = 0; i < data.length(); i++) {
				JSONArray row = data.getJSONArray(i);
				for (int j = 0; j < valuesToInsert.length; j++) {
					// getString turns a JSON null into the text "null", so here null values are
					// stored as that text, unlike the empty string used by buildInsertSQL.
					valuesToInsert[j] = row.getString(j);
				}
				targetDB.execSQL(execString, valuesToInsert);
			}
			targetDB.setTransactionSuccessful();
			targetDB.endTransaction();
			return true;
		}
		catch(Exception e) {
			// endTransaction without setTransactionSuccessful rolls back every row of this call;
			// JSON and SQL errors both end here, so the declared JSONException does not reach
			// callers from the body.
			targetDB.endTransaction();
			Log.d("TA: Errors", "Caught error in Special Insert SQL for table " + tablename);
			return false;
		}
	}
	
	/**
	 * All statements commit together or not at all. A failure is printed and returns false, so
	 * callers can tell a rolled-back batch from a committed one.
	 */
	public static boolean execBatch(SQLiteDatabase targetDB, String[] statements) {
		// Begun outside the try, so if beginTransaction itself throws there is no transaction to
		// end. An empty statements array commits nothing and returns true.
		targetDB.beginTransaction();
		try {
			for (int i = 0; i < statements.length; i++) {
				targetDB.execSQL(statements[i]);
			}
			targetDB.setTransactionSuccessful();
			targetDB.endTransaction();
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			targetDB.endTransaction();
			return false;
		}
	}
	
	/**
	 * Copies the saved snapshot back over the live file; updateDatabase calls it after a failed
	 * step. On ECLAIR_MR1 the shared DBPATH is first switched to the app's data directory, and
	 * that change stays for every later use of DBPATH.
	 */
	private boolean recoverDatabase() {
		AndroidFile file = new AndroidFileImpl();
		try {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
				DBPATH = "data/data/com.lorrilia.techanywhere/databases/";
			}
			file.copyFile(DBPATH + "techanywhere_old" , DBPATH + "techanywhere", true);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Could not copy current database while attempting update of database.");
			return false;
		}
	}
	
	/**
	 * Builds positional inserts with every value quoted and single quotes doubled, e.g. row
	 * ["a","b'c"] gives "INSERT INTO t VALUES ( 'a', 'b''c')". A null value makes replace throw
	 * NullPointerException.
	 */
	public static String[] buildInsertSQL(String tablename, ArrayList <ArrayList <String>> data) {
		String[] sqlStatements = new String[data.size()];
		for (int i = 0; i < sqlStatements.length; i++) {
			sqlStatements[i] = "INSERT INTO " + tablename + " VALUES ( ";
			ArrayList<String> row = data.get(i);
			for (int j = 0; j < row.size(); j++) {
				sqlStatements[i] += "'" + row.get(j).replace("'", "''") + "'";
				if (j == row.size() - 1) {
					sqlStatements[i] += ")";
				}
				else {
					sqlStatements[i] += ", ";
				}
			}			
		}
		return sqlStatements;
	}
	
	/**
	 * Rebuilds the live file at DBPATH from a snapshot of itself while showing progress in dialog.
	 * It returns true only when every table has been refilled and the snapshot deleted; on a
	 * failed step it restores the snapshot through recoverDatabase and returns false.
	 */
	public boolean updateDatabase(Activity activity, final ProgressDialog dialog) {
		
		AndroidFile file = new AndroidFileImpl();
		
		try {
			// The snapshot is taken first, and if copying fails the method returns before anything
			// is deleted.
			file.copyFile(DBPATH + "techanywhere" , DBPATH + "techanywhere_old", true);
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Could not copy current database while attempting update of database.");
			return false;
		}

		// The live file is deleted and TechAnywhereDroid.connectToDatabase is called before both
		// files are opened directly by path.
		file.deleteFile(DBPATH + "techanywhere");
		TechAnywhereDroid.connectToDatabase(activity);
		final SQLiteDatabase oldDB = SQLiteDatabase.openDatabase(DBPATH + "techanywhere_old", null, SQLiteDatabase.OPEN_READWRITE);
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(DBPATH + "techanywhere", null, SQLiteDatabase.OPEN_READWRITE);
		// Iterates the tables of the new file, so a table present only in the snapshot is never
		// copied back.
		final Cursor tableNames = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		if (tableNames.moveToFirst()) {
			long startTime = 0;
			while(!tableNames.isAfterLast()) {
				
				// this loop updates the progress dialog with an update number every half second.
				
				final Runnable r = new Runnable() {
				    public void run() {
				    	if (!dialog.isShowing()) {
				    		dialog.show();
				    	}
				    	if (!tableNames.isAfterLast()) {
				    		dialog.setMessage("Performing database update...\n\nUpdating table " + tableNames.getString(0) + "\n\nTable " + tableNames.getPosition() + " of " + tableNames.getCount());
				    	}
				    }
				};
				// startTime starts at 0, so the first table always posts an update; after that, at
				// most one post goes out per 500 ms.
				if (System.currentTimeMillis() - startTime > 500) {
					startTime = System.currentTimeMillis();
					activity.runOnUiThread(r);
				}
				
				// android_metadata is skipped and keeps the content of the new file.
				if (tableNames.getString(0).equals("android_metadata")) {				
					tableNames.moveToNext();
					continue;					
				}
				
				Cursor newDBData = db.rawQuery("SELECT * FROM " + tableNames.getString(0), null);
				ArrayList<String> singleRowData = new ArrayList<String>();
				// A new table that already holds a row, other than persistent_dictionary, passes
				// that first row to updateTable as the column map. Empty tables, and
				// persistent_dictionary always, take the positional copy in the else branch.
				if (newDBData.moveToFirst() && !tableNames.getString(0).equals("persistent_dictionary")) {
					for (int i = 0; i < newDBData.getColumnCount(); i++) {
						singleRowData.add(newDBData.getString(i));
					}
					// A non-empty sqlite_sequence is left exactly as the new file has it.
					if (!tableNames.getString(0).equals("sqlite_sequence")) {
						boolean update = updateTable(tableNames.getString(0), singleRowData, oldDB, db);
						if (!update) {
							recoverDatabase();
							oldDB.close();
							db.close();
							return false;
						}
					}
				}
				else {
					// Old dictionary entries replace the new ones wholesale; the version row is
					// written again after the copy.
					if (tableNames.getString(0).equals("persistent_dictionary")) {
						db.execSQL("DELETE FROM persistent_dictionary");
					}
					JSONArray jsonData = new JSONArray();
					// Only tables that exist in the snapshot are copied; the name is matched
					// against sqlite_master of the old file.
					Cursor tableInOldDatabase = oldDB.rawQuery("SELECT name FROM sqlite_master WHERE name = '" + tableNames.getString(0) + "'", null);
					boolean foundInOldDatabase = tableInOldDatabase.moveToFirst();
					tableInOldDatabase.close();
					if (foundInOldDatabase) {
						Cursor currentTableData = oldDB.rawQuery("SELECT * FROM " + tableNames.getString(0), null);
						// Large tables go in batches of 3000 rows, each committed by its own
						// execBatch call. For example, 7500 rows give batches of 3000, 3000 and
						// 1500, and exactly 6000 rows leave a final empty batch that execBatch
						// commits as a no-op.
						if (currentTableData.getCount() > 3000) {
							if (currentTableData.moveToFirst()) {
								while(!currentTableData.isAfterLast()) {
									JSONArray rowJson = new JSONArray();
									for (int i = 0; i < currentTableData.getColumnCount(); i++) {
										rowJson.put(currentTableData.getString(i));
									}
									jsonData.put(rowJson);
									currentTableData.moveToNext();
									if (jsonData.length() == 3000) {
										String[] sqlStatements;
										try {
											// A null column list makes positional inserts, so the
											// snapshot's column count and order must match the new
											// table.
											sqlStatements = buildInsertSQL(tableNames.getString(0), null, jsonData);
										} catch (JSONException e) {
											recoverDatabase();
											e.printStackTrace();
							    			Log.d("TA: Errors", "Could not produce sql batch for updating database");
										return false;
									}
									if (!SQLiteConnection.execBatch(db, sqlStatements)) {
										recoverDatabase();
										oldDB.close();
										db.close();
										return false;
									}
										// A fresh array starts the next batch, so no row is
										// inserted twice.
										jsonData = new JSONArray();
							    	}
							    }
								String[] sqlStatements;
								try {
									sqlStatements = buildInsertSQL(tableNames.getString(0), null, jsonData);
								} catch (JSONException e) {
									recoverDatabase();
									e.printStackTrace();
					    			Log.d("TA: Errors", "Could not produce sql batch for updating database");
								return false;
								}
								if (!SQLiteConnection.execBatch(db, sqlStatements)) {
									recoverDatabase();
									oldDB.close();
									db.close();
									return false;
								}
								jsonData = new JSONArray();
							}
						}
						else {
							// Tables of up to 3000 rows go in one batch; a table with no rows
							// builds an empty statement array, which execBatch accepts as success.
							if (currentTableData.moveToFirst()) {
								while(!currentTableData.isAfterLast()) {
									JSONArray rowJson = new JSONArray();
									for (int i = 0; i < currentTableData.getColumnCount(); i++) {
										rowJson.put(currentTableData.getString(i));
									}
									jsonData.put(rowJson);
									currentTableData.moveToNext();
								}
							}
							String[] sqlStatements;
							try {
								sqlStatements = buildInsertSQL(tableNames.getString(0), null, jsonData);
							} catch (JSONException e) {
								recoverDatabase();
								e.printStackTrace();
								Log.d("TA: Errors", "Could not produce sql batch for updating database");
								oldDB.close();
								db.close();
								return false;
							}
							if (!SQLiteConnection.execBatch(db, sqlStatements)) {
								recoverDatabase();
								oldDB.close();
								db.close();
								return false;
							}
						}
						currentTableData.close();
					}
					else {
						// A table missing from the snapshot keeps what the new file already holds
						// and skips the version rewrite below.
						newDBData.close();
						tableNames.moveToNext();
						continue;
					}
					// forcibly update the datastore version to our current version
					db.execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[] {"current_datastore_version"});
					// Runs after every table copied through this branch, not only
					// persistent_dictionary; deleting first keeps a single version row.
					db.execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] { "current_datastore_version", "064" });
				}
				newDBData.close();				
				tableNames.moveToNext();				
			}
			tableNames.close();
			oldDB.close();
			// The snapshot is deleted only on full success, so every failure path can still
			// restore it.
			file.deleteFile(DBPATH + "techanywhere_old");
			db.close();
			return true;
		}
		// Reached only when the new file lists no tables at all, which counts as a failure and
		// restores the snapshot.
		recoverDatabase();
		oldDB.close();
		db.close();
		return false;
	}
	
	/**
	 * Rebuilds one table from the old file, using the descriptor row that updateDatabase read from
	 * the new file. The DELETE also removes that descriptor row, so an old table with no rows
	 * leaves the new table empty. Values are spliced into the SQL text rather than bound. The
	 * method returns false when the batch of inserts fails and is rolled back, and true on every
	 * other path that does not throw.
	 */
	private boolean updateTable(String tablename, ArrayList<String> data, SQLiteDatabase oldDB, SQLiteDatabase newDB) {
		newDB.execSQL("DELETE FROM " + tablename);
		String sql = "INSERT INTO " + tablename + " VALUES (";
		// The old column count is taken only when the old table has a row; an empty old table
		// counts as 0 columns and produces no inserts.
		Cursor oldData = oldDB.rawQuery("SELECT * FROM " + tablename, null);
		int oldColumnCount;
		if (oldData.moveToFirst()) {			
			oldColumnCount = oldData.getColumnCount();
		}
		else {
			oldColumnCount = 0;
		}
		// One entry per "|?|" placeholder, in the same left-to-right order, giving which old
		// column fills it.
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		
		/*
		 * When the old table has a different number of columns than the new one, an entry of
		 * data containing "Added" marks a column that is new in the current database; past the
		 * old column count its default is the text after the ':'. Any other entry of the form
		 * "name:index" gives the index of the matching column in the old database.
		 * Every other column is read from the same index in the old database.
		 */
		
		for (int i = 0; i < data.size(); i++) {
			// With 3 old columns and the map ["A","B:2","C","Added:0"], the entries give old
			// columns 0, 2 and 2 and the literal '0', so the template is "INSERT INTO t VALUES
			// (|?|, |?|, |?|, '0')". When the counts match, every column is positional even if its
			// entry contains ':'.
			String element = data.get(i);
			if (element == null || element.equals("")) {
				sql += "|?|, ";
				indexes.add(i);
			}
			else if (element.contains("Added") && oldColumnCount != data.size()) {				
				if (i + 1 > oldColumnCount) {					
					if (element.split(":").length > 1) {
						sql += "'" + element.split(":")[1] + "', ";
					}
					else {
						sql += "'', ";
					}
				}
				else {
					sql += "|?|, ";
					indexes.add(i);
				}
			}
			else {
				sql += "|?|, ";
				if (oldColumnCount != data.size() && element.contains(":")) {
					// Text after the ':' that is not a number makes parseInt throw
					// NumberFormatException, which this method does not catch.
					indexes.add(Integer.parseInt(element.split(":")[1]));
				}
				else {
					indexes.add(i);
				}
			}
		}
		// Cuts the final ", " before closing the value list.
		sql = sql.substring(0, sql.length() - 2) + ")";
		String[] sqlStatements = new String[oldData.getCount()];
		if (oldData.moveToFirst()) {
			for (int i = 0; i < oldData.getCount(); i++) {
				sqlStatements[i] = sql;
				int counter = 0;
				// Placeholders are filled left to right and counter walks indexes in step, so each
				// "|?|" gets the old column recorded for it.
				while(sqlStatements[i].indexOf("|?|") != -1) {
					String str = oldData.getString(indexes.get(counter));
					if (str == null) {
						str = "";
					}
					// Quotes are doubled for SQL, and backslashes are doubled because replaceFirst
					// reads them as escapes, so a value a\b still ends up as a\b in the statement.
					str = str.replaceAll("'", "''");
					str = str.replace("\\", "\\\\");
					
					/*
					 * replaceFirst treats $ in the replacement text as a group reference,
					 * so each $ is escaped before the value replaces the "|?|" place holder.
					 */
					
					if (str.contains("$")) {
						// The limit of -1 keeps trailing empty pieces, so a trailing $ survives;
						// for example, "$5" splits into "" and "5" and is rebuilt as '\$5', which
						// replaceFirst writes as '$5'.
						String[] strSplitByDollarSign = str.split("\\$", -1);
						String replacementStr = "'";
						for (int j = 0; j < strSplitByDollarSign.length; j++) {
							if (j == 0) {
								replacementStr += strSplitByDollarSign[j];
							}
							else {
								replacementStr += "\\$" + strSplitByDollarSign[j];
							}
						}
						replacementStr += "'";
						sqlStatements[i] = sqlStatements[i].replaceFirst("\\|\\?\\|", replacementStr);
					}
					else {
						sqlStatements[i] = sqlStatements[i].replaceFirst("\\|\\?\\|", "'" + str + "'");
					}
					counter++;
				}
				oldData.moveToNext();
			}
			// All rows of the table commit together; a failed batch leaves the table empty from
			// the DELETE above and returns false.
			if (!SQLiteConnection.execBatch(newDB, sqlStatements)) {
				oldData.close();
				return false;
			}
			
		}
		oldData.close();
		return true;
	}
}
