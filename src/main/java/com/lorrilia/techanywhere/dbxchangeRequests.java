package com.lorrilia.techanywhere;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrilia.helpers.LoginHelper;
import com.lorrilia.zip.Zip;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import javax.net.ssl.SSLHandshakeException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the Context used to open the database and the endpoint url read when it is
 * built. The static helpers near the end take the url as a parameter instead, so they need no
 * instance.
 */
public class dbxchangeRequests {

    /**
     * status, completed, newWO, time and resources are fixed at 0 to 4 by the constructor. These
     * are the same numbers that valuesForTypes turns into the queue names status, completed, new,
     * time and required_resources.
     */
    public final int status;
    public final int completed;
    public final int newWO;
    public final int time;
    public final int resources;
    /**
     * Used for every database lookup through TechAnywhereDroid.getDatabase and for building
     * messages. The FTP methods use the Activity passed to them for UI work instead.
     */
    public Context context;
    /**
     * Loop flag for the cache-size thread started in downloadDocuments. It is set true just before
     * that thread starts and false after the last file, which lets the thread leave its loop at
     * its next check, within about a second.
     */
    private boolean downloadingFiles;
    /**
     * Remote name of the file being uploaded, including its PENDING. prefix, shown in the text
     * built by the upload progress thread.
     */
    private String filename;
    /**
     * Stream of the file currently being uploaded; the progress thread reads its byte counts.
     * While it is still null, before the first file opens, the thread only sleeps.
     */
    private ProgressInputStream pis;
    /**
     * Index of the file being uploaded in processCollateralFolder. The progress text shows size
     * minus position as the remaining count, so with 5 files and position 2 it reads 3.
     */
    private int position;
    /**
     * Loop flag for the upload progress thread. processCollateralFolder clears it at the end of a
     * run and before its early returns inside the upload loop, and the thread stops polling at its
     * next check.
     */
    private boolean uploadingFiles;
    /**
     * True while an uploaded file is being hashed and checked with the server, which switches the
     * progress text from the percentage message to the verifying message.
     */
    private boolean verifying = false;
    //The URL of the dbXchange processing script on the servers.
    private final String url;
    /**
     * Human-readable reason for the most recent failure. Methods set it before returning false or
     * null, and nothing in this class ever resets it, so after a successful call it can still hold
     * an older message.
     */
    public String lastErrorMessage;


    /**
     * The endpoint is read once here; a change to the stored path after construction is only seen
     * by a new instance.
     */
    public dbxchangeRequests(Context context){
        this.status = 0;
        this.completed = 1;
        this.newWO = 2;
        this.time = 3;
        this.resources = 4;
        this.context = context;
        this.url = TechAnywhereDroid.getDBXchangePath(context);
    }
     /**
      * Builds the rpcRAQTableRows request and returns it URL-encoded without the payload= prefix,
      * which the caller adds. The technician RN is looked up locally from TechnicianId. When no
      * row matches, the request is still built with an empty tchncn_rn and lastErrorMessage is
      * set.
      */
     public String RAQTableRequest() throws JSONException, UnsupportedEncodingException {
        // build the JSON request body
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONArray callArray = new JSONArray();
        JSONObject caller = new JSONObject();
        JSONObject filter_metadata = new JSONObject();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        String[] args = {TechAnywhereDroid.TechnicianId};
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()){
            rn = c.getString(0);
        } else {
            Log.d("TA: Errors", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQTable Request - no RN found for given id";
        }
        c.close();
        jsonRootObject.put("tchncn_rn", rn);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        // The RN filter travels nested under wo_technician_list_filters, next to the version
        // fields in the same with object.
        filter_metadata.put("wo_technician_list_filters", jsonRootObject);

        caller.put("call", callArray);
        caller.put("with", filter_metadata);

        // The call name is added after callArray was placed into caller. It still appears in the
        // log line below because org.json keeps the same array object, not a snapshot of it.
        callArray.put("rpcRAQTableRows");
        Log.d("TA: Notifications", "RAQTableRequest:"+caller.toString());
        // The password is put only after the log line, so the logged JSON holds no password. The
        // returned envelope shares the same filter_metadata object, so it does carry the password.
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", callArray);
        envelope.put("with", filter_metadata);
        // URLEncoder turns spaces into + and escapes the JSON punctuation, so the string can sit
        // inside a form-encoded POST body.
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    // variant of RAQTableRequest that sends no technician credentials
    public String RAQTableRequest_IgnoreLogin() throws JSONException, UnsupportedEncodingException {
        // build the JSON request body
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONArray callArray = new JSONArray();
        JSONObject caller = new JSONObject();
        JSONObject filter_metadata = new JSONObject();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        String[] args = {TechAnywhereDroid.TechnicianId};
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()){
            rn = c.getString(0);
        } else {
            Log.d("TA: Errors", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQTable Request - no RN found for given id";
        }
        c.close();
        jsonRootObject.put("tchncn_rn", rn);
        // The ignoreLogin flag and an empty tchncn_id replace the credentials. The RN lookup above
        // still uses the locally stored TechnicianId, and this method never adds a password field.
        filter_metadata.put("ignoreLogin", "ignoreLogin");
        filter_metadata.put("tchncn_id", "");
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        filter_metadata.put("wo_technician_list_filters", jsonRootObject);

        caller.put("call", callArray);
        caller.put("with", filter_metadata);

        callArray.put("rpcRAQTableRows");
        // Logged after the call name is in place. Nothing is added afterwards, so this log line
        // matches what is returned.
        Log.d("TA: Notifications", "RAQTableRequest:"+caller.toString());
        envelope.put("call", callArray);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Replaces the rmteaccssqry table with the rows of an rpcRAQTableRows reply and returns true.
     * It returns false with lastErrorMessage set, and the old table untouched, in these cases: an
     * empty string, a reply that does not parse, a reply without with.rpcRAQTableRows, or a reply
     * with an empty rows array.
     */
    public boolean processRAQTableRequest(String response){
        if(response.equals("")){
            lastErrorMessage = "Empty response message from server for RAQ Table Request";
            return false;
        } else {
            JSONArray columnHeadingArray;
            JSONArray rowsArray;
            JSONArray valueArray = new JSONArray();

            // Name of the local table that the reply replaces in full.
            String queryString = "rmteaccssqry";

            try {
                JSONObject jsonResponseObject = new JSONObject(response); //convert the response to json object
                jsonResponseObject = jsonResponseObject.getJSONObject("with");
                jsonResponseObject  = jsonResponseObject.getJSONObject("rpcRAQTableRows");

                // columnHeadings gives the column names, and rows holds one value array per record
                // in the same order. buildInsertSQL turns the pair into INSERT statements.
                columnHeadingArray = jsonResponseObject.getJSONArray("columnHeadings");
                rowsArray = jsonResponseObject.getJSONArray("rows");

                int i = 0;

                // Reads the first row. With an empty rows array, getJSONArray(0) throws
                // JSONException, which reaches the catch below before anything is deleted.
                for (int j = 0, length = rowsArray.getJSONArray(i).length();j<length;j++){
                    valueArray.put(rowsArray.getJSONArray(i).getString(j));
                }

                // Building the statements first means the DELETE below only runs once parsing has
                // succeeded.
                String[] SQLarray = SQLiteConnection.buildInsertSQL(queryString, columnHeadingArray, rowsArray);

                // The whole table is cleared, so any row the server no longer returns disappears
                // from the device.
                TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM " + queryString);
                SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), SQLarray);

                // Remove the default configs that have an application specific counterpart
                removeDefaultConfigs();

                // Reached only after the delete, the inserts and the removal of default configs
                // have all run without throwing.
                return true;
            } catch (JSONException e) {
                Log.d("TA: Error", "Cannot convert string into JSON object");
                lastErrorMessage = "Error with processing RAQ Table Request - cannot convert string into JSON Object";
                e.printStackTrace();
                return false;
            }

        }
    }

    /**
     * Rebuilds TechAnywhereDroid.configs in three layers from rmteaccssqry: first the row named
     * config, then the first row whose name starts with config~, then the row named config_ plus
     * the lowercased technician id. Each layer overwrites keys of the one before, so a key that is
     * false by default and true for the technician ends true. If the config row is missing,
     * nothing is merged and only lastErrorMessage is set. A row that is not valid JSON throws
     * JSONException to the caller.
     */
    public void getConfigForTech() throws JSONException{
        String query = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
        String rn = "";
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        // The default layer is read by exact name; it must exist for any of the later layers to be
        // applied.
        Cursor c = dbAdapter.rawQuery(query, new String[] {"config"});
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
            // The cursor is closed before parsing, so a JSONException here does not leave it open.
            JSONObject configJsonObject = new JSONObject(rn);

            // Put defaults into config array
            mergeConfigs(TechAnywhereDroid.configs, configJsonObject);

            // Retrieve group config
            c = dbAdapter.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme LIKE 'config~%'", null);
            // The LIKE pattern matches any name beginning with config~, ignoring ASCII case as
            // SQLite's LIKE does by default. If several group rows exist, only the one SQLite
            // returns first is merged.
            if (c.moveToFirst()) {
                rn = c.getString(0);
            } else {
                Log.d("TA: Notifications", "No tech group config found for technician logged in.");
                rn = "";
            }
            c.close();

            // Merge the group config
            if (!rn.trim().equals("")) {
                // Skipped when no group row exists or its text is blank, since an empty string
                // would not parse as a JSON object.
                configJsonObject = new JSONObject(rn);
                mergeConfigs(TechAnywhereDroid.configs, configJsonObject);
            }

            // Retrieve tech config
            if (TechAnywhereDroid.TechnicianId == null) {
                // Without a technician id, the technician layer and the topic subscription are
                // both skipped, and configs keep the default plus group values.
                return;
            }
            // The id is lowercased with the device locale, so the stored row name must be
            // lowercase: technician T42 reads config_t42.
            c = dbAdapter.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] {"config_" + TechAnywhereDroid.TechnicianId.toLowerCase(Locale.getDefault())});
            if (c.moveToFirst()) {
                rn = c.getString(0);
                configJsonObject = new JSONObject(rn);

                // Merge the tech config
                mergeConfigs(TechAnywhereDroid.configs, configJsonObject);
            } else {

                // A missing technician row is not treated as an error; configs keep the default
                // and group values.
                Log.d("TA: Notifications", "No specific config found for technician logged in.");
            }

            // subscribe tech to topic
            if (TechAnywhereDroid.configs.has("configDBClientNumber")) {
                // Subscribes this device through FirebaseMessaging to the topic named by the
                // configDBClientNumber value, so messages published to that topic reach it. The
                // subscription is skipped when the key is absent.
                FirebaseMessaging.getInstance().subscribeToTopic(TechAnywhereDroid.configs.getString("configDBClientNumber"));
            }
            c.close();
        } else {
            // The method returns nothing, so this message is the only sign to the caller that no
            // config row was found.
            lastErrorMessage = "No configs found for given tech";
            Log.d("TA: Error", "No configs found");
            c.close();
        }

    }

    /**
     * Copies every key of mergee into the shared TechAnywhereDroid.configs, replacing any value
     * stored under the same key. If a put fails, that key is logged and skipped, and the remaining
     * keys are still copied.
     */
    private void mergeConfigs(JSONObject configs, JSONObject mergee) {
        Iterator<String> mergeeKeys = mergee.keys();
        String key;

        while (mergeeKeys.hasNext()) {
            key = mergeeKeys.next();
            try {
                TechAnywhereDroid.configs.put(key, mergee.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("TA: Errors", "Error in attempting to merge the two configs");
                lastErrorMessage = "Error in attempting to merge the two configs";
            }
        }
    }

    /**
     * Deletes each generic row (one with an empty application) whose dataset name also has a row
     * for application TechAndroid. For example, rows (config, '') and (config, TechAndroid) leave
     * only the second, so later lookups by name find the application row.
     */
    private void removeDefaultConfigs() {
        SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
        String sql = "DELETE FROM rmteaccssqry WHERE rmteaccssqry_applctn = '' AND rmteaccssqry_dtst_nme IN (SELECT rmteaccssqry_dtst_nme FROM rmteaccssqry WHERE rmteaccssqry_applctn = 'TechAndroid')";
        db.execSQL(sql);
    }

    /**
     * Builds the main sync request: a run_queries call whose query_list names the tables
     * processResponse stores, with the technician RN and the PO prefix as filters. Returns null
     * with lastErrorMessage set when no RN is found. configReduceMetricListForSync and
     * configReduceEquipmentListForSync are read with getBoolean, which throws JSONException if
     * configs lacks them.
     */
    public String DownloadRequest() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONObject final_array = new JSONObject();
        JSONObject filter_array = new JSONObject();
        JSONObject filter_metadata = new JSONObject();
        JSONArray queryArray = new JSONArray();

        JSONArray caller = new JSONArray();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        String prefix = "";
        // Sent as useBillQty; it stays 1 unless flat rate billing is enabled in configs, which
        // sets it to 0.
        String useBillQty = "1";
        String[] args = {TechAnywhereDroid.TechnicianId};
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, args);
        // The prefix is looked up only once the RN is known. A technician without a tech_info_list
        // row gets an empty prefix, and the request is still built.
        if (c.moveToFirst()) {
            rn = c.getString(0);

            query = "SELECT tech_prefix FROM tech_info_list WHERE tech_id = ?";
            args = new String[1];
            args[0] = TechAnywhereDroid.TechnicianId;
            Cursor c1 = dbAdapter.rawQuery(query, args);
            if (c1.moveToFirst()) {
                prefix = c1.getString(0);
            }
            c1.close();
            c.close();

        } else {
            Log.d("TA: Error", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQ Table Request - no RN found for given id";
            c.close();
            // No request is built for a technician without an RN; the caller receives null rather
            // than a request with empty filters.
            return null;
        }

        jsonRootObject.put("tchncn_rn", rn);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("dateQualifier", "");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        // run_queries has the server run each named query and return its rows under
        // with.run_queries, keyed by the same name. That is where processResponse looks each list
        // up.
        caller.put("run_queries");

        queryArray.put("config");
        // Per-technician config row, fetched in the same reply as the default config.
        queryArray.put("config_" + TechAnywhereDroid.TechnicianId);
        // In reduced metric mode the static metrics are left out of this request. processResponse
        // also keeps the existing static_metrics_list rows in that mode instead of clearing them.
        if (!TechAnywhereDroid.configs.getBoolean("configReduceMetricListForSync") ) {
            queryArray.put("static_metrics_list_1");
        }
        // In reduced equipment mode wo_equipment_list_20 is dropped from the request;
        // processResponse only merges that list when the reply contains it.
        if (!TechAnywhereDroid.configs.getBoolean("configReduceEquipmentListForSync")) {
            queryArray.put ("wo_equipment_list_20");
        }
        // These names must match the keys processResponse looks up, including suffixes such as _11
        // and _2. For the static lists, processResponse strips the suffix to find the local table.
        queryArray.put("wo_list_11");
        queryArray.put("static_work_code_list_2");
        queryArray.put("static_service_category_list");
        queryArray.put("static_labor_hour_list");
        queryArray.put("static_labor_type_list_2");
        queryArray.put("static_other_rate_list_2");
        queryArray.put("static_resolution_code_list_1");
        queryArray.put("static_status_list");
        queryArray.put("static_vendor_list_1");
        queryArray.put("wo_technician_list_1");
        queryArray.put("wo_call_script_list");
        queryArray.put("wo_pm_tasks_list_2");
        queryArray.put("wo_pm_parts_list_1");
        queryArray.put("static_common_phrase_list_2");
        queryArray.put("static_part_group_list");
        queryArray.put("static_labor_date_list");
        queryArray.put("static_pay_type_list_2");
        queryArray.put("static_location_list");
        queryArray.put("static_scheduled_time_list");
        queryArray.put("wo_closing_script_list");
        queryArray.put("wo_serverpo_material_list_6");
        queryArray.put("wo_serverpo_other_list_4");
        queryArray.put("static_tax_group_list");
        queryArray.put("static_material_markup_list_1");
        queryArray.put("static_technician_list_3");
        queryArray.put("static_reserved_equipment_list");
        queryArray.put("static_job_list_1");
        queryArray.put("wo_requisitioning_parts_list");
        queryArray.put("static_payment_type_list");
        queryArray.put("static_document_list");
        queryArray.put("static_document_list_equipment");
        queryArray.put("static_document_list_workorder");
        queryArray.put("static_document_list_common");
        queryArray.put("static_document_list_master_contract");
        queryArray.put("static_document_list_client");
        queryArray.put("wo_note_list");
        queryArray.put("static_cause_code_list");
        queryArray.put("static_pcr_list");
        queryArray.put("static_pcr_problem_cause_list");
        queryArray.put("static_pcr_cause_resolution_list");
        queryArray.put("static_pcr_work_code_list");
        queryArray.put("static_part_serial_list");
        queryArray.put("static_leak_action_list");
        queryArray.put("static_leak_fault_list");
        queryArray.put("static_leak_location_list");
        queryArray.put("static_custom_field_list_1");
        queryArray.put("static_custom_field_value_list");
        queryArray.put("static_part_location_list");
        queryArray.put("static_rate_schedule_list");
        queryArray.put("static_rate_labor_list");
        queryArray.put("static_rate_material_list");
        queryArray.put("static_rate_other_list");
        queryArray.put("static_equipment_type_list");
        queryArray.put("static_metric_group_list");
        queryArray.put("static_pm_part_list");
        queryArray.put("static_pm_task_list");

        boolean integrate_xo = false;
        try {
            // A missing or non-boolean key is caught and logged, and the integration query is then
            // left out.
            integrate_xo = TechAnywhereDroid.configs.getBoolean("configEnableDeeplinkXOiIntegration");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (integrate_xo) {
            // vision_job_list is on processResponse's static table list, so when the server
            // returns it, its rows replace the local table.
            queryArray.put("vision_job_list");
        }

        // configEnableFlatRateBilling is optional: a JSONException leaves useBillQty at 1.
        try {
            boolean hasFlatRateBilling = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
            if (hasFlatRateBilling)
                useBillQty = "0";
        } catch (JSONException e) {
            // keep the default when the config is missing
        }
        // The same filter object is attached to both server PO queries below, so both receive
        // identical useBillQty and techPrefix values.
        filter_array.put("useBillQty", useBillQty);
        filter_array.put("techPrefix", prefix);

        filter_metadata.put("query_list", queryArray);
        // Each filter key is the query name plus _filters, the same naming that
        // sendRunQueriesRequest builds generically.
        filter_metadata.put("wo_technician_list_1_filters", jsonRootObject);
        filter_metadata.put("wo_serverpo_material_list_6_filters", filter_array);
        filter_metadata.put("wo_serverpo_other_list_4_filters", filter_array);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);

        Log.d("TA: Logging", "Main download request: " + final_array.toString());
        // Added after logging, as in the other builders, so the log line carries no password.
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");

    }

    /**
     * Requests only static_part_list_5 (the part list), with the technician RN as filter, and
     * returns null when no RN is found. processResponse strips the _5 suffix to store it in
     * static_part_list, and keeps the existing rows when configReduceInventoryListForSync is true.
     */
    public String DownloadOptionDataRequest() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONObject final_array = new JSONObject();
        JSONObject filter_metadata = new JSONObject();
        JSONArray queryArray = new JSONArray();

        JSONArray caller = new JSONArray();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQ Table Request - no RN found for given id";
            c.close();
            return null;
        }
        jsonRootObject.put("tchncn_rn", rn);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("dateQualifier", "");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        caller.put("run_queries");

        queryArray.put("static_part_list_5");

        filter_metadata.put("query_list", queryArray);
        filter_metadata.put("wo_technician_list_filters", jsonRootObject);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);
        // Logged without the password, which is added on the next line.
        Log.d("TechAnywhere Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Requests one page of static_metrics_list_2 starting at the given offset, sent as
     * static_metrics_list_2_filters.start, and returns null when no RN is found. When
     * configReduceMetricListForSync is true, processResponse keeps the existing
     * static_metrics_list rows, so pages sent in that mode add to the table instead of replacing
     * it.
     */
    public String DownloadMetricsRequest(int start) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONObject final_array = new JSONObject();
        JSONObject filter_metadata = new JSONObject();
        JSONObject start_metadata = new JSONObject();
        JSONArray queryArray = new JSONArray();

        JSONArray caller = new JSONArray();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in DownloadMetricsRequest - no RN found for given id");
            lastErrorMessage = "Error in DownloadMetricsRequest - no RN found for given id";
            c.close();
            return null;
        }
        jsonRootObject.put("tchncn_rn", rn);
        // start is sent as a JSON number, not as a string.
        start_metadata.put("start", start);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("dateQualifier", "");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        caller.put("run_queries");

        queryArray.put("static_metrics_list_2");

        filter_metadata.put("query_list", queryArray);
        // The RN filter sits under wo_technician_list_filters, while the paging offset sits under
        // the query's own filter key.
        filter_metadata.put("wo_technician_list_filters", jsonRootObject);
        filter_metadata.put("static_metrics_list_2_filters", start_metadata);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);
        Log.d("TechAnywehre Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Requests one page of wo_equipment_list_21 starting at the given offset. processResponse
     * merges that key with the local equipment rows in chunks of 500. Returns null when no RN is
     * found.
     */
    public String DownloadEquipmentRequest(int start) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONObject final_array = new JSONObject();
        JSONObject filter_metadata = new JSONObject();
        JSONObject start_metadata = new JSONObject();
        JSONArray queryArray = new JSONArray();

        JSONArray caller = new JSONArray();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in DownloadMetricsRequest - no RN found for given id");
            lastErrorMessage = "Error in DownloadMetricsRequest - no RN found for given id";
            c.close();
            return null;
        }
        jsonRootObject.put("tchncn_rn", rn);
        start_metadata.put("start", start);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("dateQualifier", "");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        caller.put("run_queries");

        queryArray.put("wo_equipment_list_21");

        filter_metadata.put("query_list", queryArray);
        filter_metadata.put("wo_technician_list_filters", jsonRootObject);
        filter_metadata.put("wo_equipment_list_21_filters", start_metadata);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);
        Log.d("TechAnywhere Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Requests one page of static_flat_rate_list_2 from the given offset, together with the whole
     * static_flat_rate_group_list. processResponse never clears static_flat_rate_list before
     * inserting, so successive pages accumulate. It also stamps last_static_flat_rate_list_sync in
     * persistent_dictionary with the current time.
     */
    public String DownloadFlatRatesRequest(int start) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonRootObject = new JSONObject();
        JSONObject envelope = new JSONObject();
        JSONObject final_array = new JSONObject();
        JSONObject filter_metadata = new JSONObject();
        JSONObject start_metadata = new JSONObject();
        JSONArray queryArray = new JSONArray();

        JSONArray caller = new JSONArray();

        String query = Query.getTechIdForTechRn();
        String rn = "";
        SQLiteDatabase dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQ Table Request - no RN found for given id";
            c.close();
            return null;
        }
        jsonRootObject.put("tchncn_rn", rn);
        start_metadata.put("start", start);
        filter_metadata.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        filter_metadata.put("applicationName", "TechAndroid");
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("dateQualifier", "");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        caller.put("run_queries");

        queryArray.put("static_flat_rate_list_2");
        queryArray.put("static_flat_rate_group_list");

        filter_metadata.put("query_list", queryArray);
        filter_metadata.put("wo_technician_list_filters", jsonRootObject);
        // Only the flat rate list is paged; the group list has no filter and comes back whole with
        // every page.
        filter_metadata.put("static_flat_rate_list_2_filters", start_metadata);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);
        Log.d("TechAnywhere Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

	/***
	 * Function for processing the response received from the WPModServer
	 * @param responseJSON	The response from the server parsed into a JSONObject
	 * @param act			The activity whose UI thread runs the runnables
	 * @param loadThread	The runnable run on the UI thread when the queries start to be processed
	 * @param uiThread		The runnable run on the UI thread to notify that the transactional tables have been processed
	 * @return true if the response was processed, false if an error occurred
	 * @throws JSONException
	 */
	public boolean processResponse(JSONObject responseJSON, Activity act, Runnable loadThread, Runnable uiThread ) throws JSONException
	{
		// Only the first call entry decides the handling. An error reply is logged and its whole
		// JSON is kept in lastErrorMessage.
		JSONArray callList = responseJSON.getJSONArray("call");
		if (callList.get(0).toString().equals("error"))
		{
            Log.d("TA: Error", responseJSON.toString());
            lastErrorMessage = responseJSON.toString();
			return false;
		}

	  //What to do with a response is determined by the event call that the server sends back
	  //Based on the call event we reach in and grab the data that we want and store it to the disk
	  JSONObject with = responseJSON.getJSONObject("with");
	  String[] statements;

      //Check the various types of calls we have received, the types should match the first element of the outgoing events
	if (callList.get(0).toString().equals("dynamic_return_list"))
	{
	}
	else if (callList.get(0).toString().equals("run_queries"))
	{
		JSONObject run_queries;
		
		try
		{
			// A reply whose with object has no run_queries object returns false, with the with
			// JSON as the message.
			run_queries = with.getJSONObject("run_queries");
		}
		catch (Exception e)
		{
            lastErrorMessage = with.toString();
			return false;
		}
		
		//Run the loading runnable on the UI thread
		act.runOnUiThread(loadThread);
        // The timing values only feed log output. This mark is taken after the loading runnable
        // has been posted to the UI thread, without waiting for it to run.
        long start_time = System.nanoTime();

        Cursor cursor = null;
		// Work order merge, in order: drop pending work orders, snapshot the remaining local rows,
		// remove server duplicates, update local rows that match a server row, and insert the
		// rest. Then the server is asked for the status of every open local work order and
		// cancellations are applied. A failure in any of these steps returns false and skips every
		// table after this block.
		if (!run_queries.isNull("wo_list_11"))
		{
			JSONArray wo_list_inserts = run_queries.getJSONArray("wo_list_11");
			
			//This array will hold the local work orders (rows) to compare with the ones from the server
			JSONArray wo_list_changed = new JSONArray();
			
			//This array will hold the work orders we are about to overwrite with data from the server
			JSONArray wo_list_unchanged = new JSONArray();
			
			//Delete the pending work orders
			String delete_sql = Query.deletePendingWorkOrders();
			// Runs before the snapshot below, so the removed rows are neither compared nor kept;
			// any server copies of them are inserted as new rows.
			TechAnywhereDroid.getDatabase(this.context).execSQL(delete_sql);
			
			
			// The column order here fixes the getString indexes 0 to 12 used below; adding a
			// column means shifting those indexes.
			String select_cols = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled], JobRn, Dispatcher, [Call Seq], ClientNTE, SubNTE, COD, CallType, [Work Requested], DispatcherComments FROM wo_list";
			
			//Build a JSONArray out of all the records in the wo_list and can compare that array with what the server sent us
			Cursor pendingCursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			// moveToFirst is not checked. On an empty table isAfterLast is true at once, so the
			// loop body never runs.
			pendingCursor.moveToFirst();
			while (!pendingCursor.isAfterLast())
			{
				JSONObject changed_row = new JSONObject();
				changed_row.put("Work Order Id", pendingCursor.getString(0));
				changed_row.put("Date Scheduled", pendingCursor.getString(1));
				changed_row.put("WOTechRn", pendingCursor.getString(2));
				changed_row.put("Time Scheduled", pendingCursor.getString(3));
				// Keys such as JobRN, Call Sequence and Client NTE must match the names
				// compareLocalandServer reads, not the database column names.
				changed_row.put("JobRN", pendingCursor.getString(4));
				changed_row.put("Dispatcher", pendingCursor.getString(5));
				changed_row.put("Call Sequence", pendingCursor.getString(6));
				changed_row.put("Client NTE", pendingCursor.getString(7));
				changed_row.put("Sub NTE", pendingCursor.getString(8));
				changed_row.put("COD", pendingCursor.getString(9));
				changed_row.put("CallType", pendingCursor.getString(10));
				changed_row.put("Work Requested", pendingCursor.getString(11));
				changed_row.put("Dispatcher Comments", pendingCursor.getString(12));
				
				wo_list_changed.put(changed_row);
				
				pendingCursor.moveToNext();
			}
			pendingCursor.close();
			
			JSONArray wo_list_adjustment = null;
			try 
			{			
				// This catch also covers the NumberFormatException thrown when a WOTechRn is not
				// numeric; that fails the whole sync step.
				wo_list_adjustment = this.checkForDuplicatesFromServer(wo_list_inserts);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.d("TA Errors","Error in checking for duplicates");
                lastErrorMessage = "Error in checking for duplicate work orders";
				return false;				
			}
			
			//Compare the arrays of checked out work orders and work orders from server to avoid overwriting
			wo_list_unchanged = compareLocalandServer(wo_list_adjustment, wo_list_changed);
			
			
			//Insert the resulting work orders into the local database
			SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_list", null, wo_list_unchanged);

        
			
			//The work order list handled, check each local work order for an Open status on the server, change if they are Cancelled
            String query = "SELECT [Work Order Id], [Date Scheduled], WOTechRn, [Time Scheduled] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled'";
			// Only work orders still open locally are checked. Id, date, time and WOTechRn are
			// sent so each scheduled occurrence is identified separately.
			cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(query, null);
			JSONArray localWorkOrdersJSON = new JSONArray();
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					JSONObject workorderToCheck = new JSONObject();
					workorderToCheck.put("Work Order Id", cursor.getString(0));
					workorderToCheck.put("Date Scheduled", cursor.getString(1));
					workorderToCheck.put("WOTechRn", cursor.getString(2));
					workorderToCheck.put("Time Scheduled", cursor.getString(3));
					
					localWorkOrdersJSON.put(workorderToCheck);
					
					cursor.moveToNext();
				}
			}
			cursor.close();
			
			//Send the work orders to the server for an update on the status
  			try 
  			{
				// The status request goes to the same endpoint, and getCancelOrders applies its
				// reply. A JSONException while building it is not caught here and leaves
				// processResponse.
				String open_list = prepareOpenWorkOrderStatusValuesRequests(localWorkOrdersJSON);
				String postData = "payload=" + open_list;
				String responseString = null;
				try
				{					
					//Send the WebForm URL its post data and the header we want
					responseString = DroidHttpRequest.sendHttpRequest(this.url, postData, "");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.d("TA Errors","Error in sending http request to get open work server statuses");
                    lastErrorMessage = "Error in sending http request to get open work server statuses";
					return false;
				}
				
				try
				{
					// Any exception while applying the statuses, including a reply that is not
					// JSON, fails the sync with the message below.
					getCancelOrders(responseString);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					Log.d("TA Errors","Error in attempting to find the cancelled work orders");
                    lastErrorMessage = "Error in attempting to find the cancelled work orders";
					return false;	
				}					
			}
			catch (UnsupportedEncodingException e1)
			{				
				e1.printStackTrace();
				Log.d("TA Errors","Error in attempting to get open work server statuses");	
                lastErrorMessage = "Error in attempting to get open work server statuses";
				return false;
			}
				
		}
    //End work order list handling
		
		if (!run_queries.isNull("wo_closing_script_list"))
		{
			// Server closing-script rows for this sync. Their column 3 is compared with the local
			// values collected below.
			JSONArray closing_script_inserts = run_queries.getJSONArray("wo_closing_script_list");
			
			//Since the closing script is a newer table than the work order list, sometimes this
			//list will contain closing scripts that exist even though they are not specified or
			//inactive on the work order, to combat that, we will only pull the closing scripts that have a Work Order Id value
			//that is found on the device (with the workorder_rn, have to check with work order id or have rn)
			JSONArray wo_list = new JSONArray();
			// Query.getClosingScriptRn supplies the local values to match. When it returns no
			// rows, every server row is inserted.
			String select_cols = Query.getClosingScriptRn();
			cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			if (!cursor.moveToFirst())
			{
				//Start the inserts from scratch, just build the insert statements with the closing_script_inserts array
				statements = SQLiteConnection.buildInsertSQL("wo_closing_script_list", null, closing_script_inserts);
			}
			else
			{			
				//Go through each row
				while (!cursor.isAfterLast())
				{
					// Collects the first column of every row into a flat list of strings.
					wo_list.put(cursor.getString(0));
					cursor.moveToNext();
				}
				
				// getClosingScriptInserts keeps only the server rows whose column 3 value is
				// absent from the collected list, so rows whose value the local query returned are
				// not inserted.
				closing_script_inserts = getClosingScriptInserts(closing_script_inserts, wo_list);
				statements = SQLiteConnection.buildInsertSQL("wo_closing_script_list", null, closing_script_inserts);
			}
			cursor.close();
			
			// The table is not cleared first; new rows are added next to the existing ones.
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		}
		
		
		if (!run_queries.isNull("file_attachment"))
		{
		}
		
		//Clear the equipment saved for the NEW work order
		TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_equipment_list WHERE [Work Order Id] = 'NEW'");
		
		
		//Pull all the equipment that has been replaced
        Cursor replacementEquipmentList = TechAnywhereDroid.getDatabase(this.context).rawQuery("SELECT ReplacedWith FROM wo_equipment_list WHERE ReplacedWith != ''", null);
		// Collects every non-empty ReplacedWith value before the equipment merge. Both comparison
		// methods skip a server row whose matching local row has its RN in this list, so replaced
		// equipment keeps its local values.
		ArrayList<String> replacementEquipment = new ArrayList<String>();
		//Go through each row
		if (replacementEquipmentList.moveToFirst())
		{
			while (!replacementEquipmentList.isAfterLast())
			{
				replacementEquipment.add(replacementEquipmentList.getString(0));
				replacementEquipmentList.moveToNext();
			}
		}
		replacementEquipmentList.close();
		
		// Full equipment list: inserted directly when the local table is empty, otherwise merged
		// row by row against a snapshot of the local table.
		if (!run_queries.isNull("wo_equipment_list_20"))
		{
			JSONArray workorder_list_inserts = run_queries.getJSONArray("wo_equipment_list_20");
			JSONArray wo_equipment_list = new JSONArray();
			
			String select_cols = "SELECT * FROM wo_equipment_list";
			
			//Build a JSONArray out of all the records in the wo_equipment_list and can compare that array with what the server sent us
            cursor = TechAnywhereDroid.getDatabase(this.context).rawQuery(select_cols, null);
			
			// An empty local table needs no comparison, so every server row becomes an insert.
			if (!cursor.moveToFirst())
			{
				//Add the new work orders and then execute the batch of statement
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, workorder_list_inserts);
			}
			else
			{			
				//Go through each row
				while (!cursor.isAfterLast())
				{
					JSONArray pendingRecord = new JSONArray();
					// Every column is copied as a string in table order, so the comparison indexes
					// point to the same positions in local and server rows. A null column goes in
					// as a JSON null, which the comparison tests with isNull.
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						pendingRecord.put(cursor.getString(i));
					}
					wo_equipment_list.put(pendingRecord);
					cursor.moveToNext();
				}
				
				//Values that are important to keep the same between local and server versions of wo_equipment_list
				int[] valuesToKeep = { 0, 4, 5, 8, 10, 13, 14, 15, 16, 17, 18, 19, 21, 24, 33, 37, 38, 39, 42 };
								
				//Adjust the records from the server if there are local versions that are more recent
				try
				{
					// Returns only the server rows with no local match on RN and work order.
					// Matched rows are updated directly in the database, so the inserts built next
					// cover new equipment only.
					workorder_list_inserts = this.EquipmentLocalServerComparsion(TechAnywhereDroid.getDatabase(this.context), wo_equipment_list, workorder_list_inserts, valuesToKeep, replacementEquipment);
				}
				catch(Exception e)
				{
					Log.d("TA: Errors", e.toString());
					Log.d("TA: Errors", "Could not make the comparsion between local and server versions of the wo_equipment_list");
                    lastErrorMessage = "Error in comparing local and server versions of wo_equipment_list";
					return false;
				}
				
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, workorder_list_inserts);
			}

			//Batch run all the insert statements into the local database
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		}
		
		// Paged equipment list, matched against the database row by row, at most 500 rows per
		// call. The first call covers rows 0 to 499. The second call, made only when more than 500
		// rows arrived, starts at 500; with 700 rows it covers 500 to 699.
		if (!run_queries.isNull("wo_equipment_list_21"))
		{
			JSONArray workorder_list_inserts = run_queries.getJSONArray("wo_equipment_list_21");

			//Values that are important to keep the same between local and server versions of wo_equipment_list
			int[] valuesToKeep = { 0, 4, 5, 8, 10, 13, 14, 15, 16, 17, 18, 19, 21, 24, 33, 37, 38, 39, 42 };
			
			try
			{
				statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, this.EquipmentLocalServerComparsion2(TechAnywhereDroid.getDatabase(this.context), workorder_list_inserts, valuesToKeep, 0, replacementEquipment));
				SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);

				// Exactly 500 rows need only the first call.
				if (workorder_list_inserts.length() > 500)
				{
					statements = SQLiteConnection.buildInsertSQL("wo_equipment_list", null, this.EquipmentLocalServerComparsion2(TechAnywhereDroid.getDatabase(this.context), workorder_list_inserts, valuesToKeep, 500, replacementEquipment));
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
				}
			}
			catch(Exception e)
			{
				Log.d("TA: Errors", e.toString());
				Log.d("TA: Errors", "Could not make the comparsion between local and server versions of the wo_equipment_list");
                lastErrorMessage = "Error in comparing local and server versions of wo_equipment_list";
				return false;
			}
			
		}
		
		if (!run_queries.isNull("wo_note_list"))
		{
			//First put the notes into the database
			JSONArray note_list_inserts = run_queries.getJSONArray("wo_note_list");
            // The insert statements are built before the delete below but run after it, so fresh
            // server notes replace the old transmitted server copies.
            statements = SQLiteConnection.buildInsertSQL("wo_note_list", null, note_list_inserts);
            // Removes notes that came from the server and were already transmitted. Notes the
            // technician created are kept.
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE TechCreated = 'n' AND Transmitted = 'y'");
			// After the insert, two cleanups follow. A technician note is dropped when a
			// transmitted server note has the same Date, Time and text once carriage returns x'0D'
			// and line feeds x'0A' are stripped. Then every transmitted note whose RN appears more
			// than once is removed.
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
		
						
			//Now if both the WPModServer and Sync have supplied that we have a note with the same datetime and same note, delete it
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE RN IN (SELECT RN FROM wo_note_list as w1 WHERE w1.TechCreated = 'y' AND 0 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w2.Transmitted = 'y' AND w2.TechCreated = 'n' AND w1.Date = w2.Date AND w1.Time = w2.Time AND REPLACE(REPLACE(w1.Note, x'0D', ''), x'0A', '') = REPLACE(REPLACE(w2.Note, x'0D', ''), x'0A', '')))");
				
			//If the statement already exists in the database, delete it
			TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_note_list WHERE Transmitted = 'y' AND RN IN (SELECT RN FROM wo_note_list as w1 WHERE 1 < (SELECT COUNT(*) FROM wo_note_list as w2 WHERE w1.RN = w2.RN))");
        
		}
		
		if (!run_queries.isNull("wo_serverpo_material_list_6"))
		{
			// Server purchase-order materials. Each row's column 4 is used as the equipment id and
			// column 6 as the work order id.
			JSONArray material_list = run_queries.getJSONArray("wo_serverpo_material_list_6");
			
			for (int k = 0; k < material_list.length(); k++)
			{
				//If there is an "x" in the open fields of sync's data, then add a y into the open field for SQLite
				if(material_list.getJSONArray(k).length() == 23 )
				{
					material_list.getJSONArray(k).put("y");
				}
				String equip_rn = material_list.getJSONArray(k).getString(4);
				String work_order_id = material_list.getJSONArray(k).getString(6);
				String sql = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
				String[] bind = {equip_rn, work_order_id};
	            // Equipment that has server PO material is made specified and active (Inactive N)
	            // on that work order, matched on equipment id and work order id.
	            TechAnywhereDroid.getDatabase(this.context).execSQL(sql, bind);			
			}
			
			statements = SQLiteConnection.buildInsertSQL("wo_material_list", null, material_list);
            
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
			
			
			
			//Now if both the WPModServer and Sync have supplied that we have a material with the same part rn and po#, delete it
			String delete_statement = "DELETE FROM wo_material_list WHERE [-] != 'FROM SERVER' AND RN IN " +
					"(SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
					"WHERE m1.[PO#] = m2.[PO#] AND m1.[PartNumberRN] = m2.[PartNumberRN] AND (m1.[POQty] != m2.[POQty] OR m1.[Equipment Id] != m2.[Equipment Id]) AND m1.[Transmitted] = 'n' AND m2.[Transmitted] = 'n' AND m1.[PO#] != '' AND m2.[PO#] != '')";
            // Deletes rows that are not marked FROM SERVER and are untransmitted, when they share
            // a non-empty PO# and PartNumberRN with another untransmitted row that differs in
            // POQty or Equipment Id.
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement);
			
			//Delete any Material records on the local database that have the same PO number and Part Number value as the ones from the Server Sync
			String delete_statement2 = "DELETE FROM wo_material_list WHERE [-] = 'FROM SERVER' AND RN IN " +
			      "(SELECT m1.RN FROM wo_material_list AS m1, wo_material_list AS m2 " +
			      "WHERE m1.[PO#] = m2.[PO#] AND m1.[PartNumberRN] = m2.[PartNumberRN]  AND m1.[-] = 'FROM SERVER' AND m2.[-] = '' AND ((m1.[POQty] = m2.[POQty]) OR (m1.Transmitted = 'y' OR m2.Transmitted = 'y')))";
            // Then drops server rows that duplicate a local row (marker empty) with the same PO#
            // and part, when the quantities agree or either side was transmitted, so the local row
            // remains.
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement2);
			
            // Equipment still holding server material is marked untransmitted. This must run
            // before the marker is cleared below, because the subquery finds those rows by the
            // marker.
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN " +
            											  "(SELECT [Equipment Id] || [Work Order Id] FROM wo_material_list WHERE [-] = 'FROM SERVER') ");
			//Now set the rest of the materials to be a normal sync made material, so they are updated (get the X if they have been changed)
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_material_list SET [-] = '' WHERE [-] = 'FROM SERVER'");
			
            
		}
		if (!run_queries.isNull("wo_serverpo_other_list_4"))
		{
			// Same steps as the material list, except that the Transmitted column carries the FROM
			// SERVER marker and rows are matched on PO# and Other Rate Description.
			JSONArray other_list = run_queries.getJSONArray("wo_serverpo_other_list_4");
			
			for (int j = 0 ; j < other_list.length(); j++)
			{
				//If there is an "x" in the open fields of sync's data, then add a y into the open field for SQLite
				if(other_list.getJSONArray(j).length() == 18)
				{
					// An 18-value row gets a trailing y; rows of other lengths pass through
					// unchanged.
					other_list.getJSONArray(j).put("y");
				}
				String equip_rn = other_list.getJSONArray(j).getString(4);
				String work_order_id = other_list.getJSONArray(j).getString(6);
				String sql = "UPDATE wo_equipment_list SET Specified = 'y', Inactive = 'N' WHERE [Equipment Id] = ? AND [Work Order Id] = ?";
				String[] bind = {equip_rn, work_order_id};
                TechAnywhereDroid.getDatabase(this.context).execSQL(sql, bind);
			}
			statements = SQLiteConnection.buildInsertSQL("wo_other_list", null, other_list);
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context),statements);

			//Now if both the WPModServer and Sync have supplied that we have an other with the same part rn and po#, delete it
			String delete_statement = "DELETE FROM wo_other_list WHERE Transmitted != 'FROM SERVER' AND RN IN " +
					"(SELECT o1.RN FROM wo_other_list AS o1, wo_other_list AS o2 " +
					"WHERE o1.[PO#] = o2.[PO#] AND o1.[Other Rate Description] = o2.[Other Rate Description] AND (o1.[POQty] != o2.[POQty] OR o1.[Equipment Id] != o2.[Equipment Id]) AND o1.[Transmitted] = 'n' AND o2.[Transmitted] = 'FROM SERVER' AND o1.[PO#] != '' AND o2.[PO#] != '')";
            // Deletes untransmitted local rows that match a FROM SERVER row on PO# and description
            // but differ in quantity or equipment; both PO numbers must be non-empty.
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement);

			String delete_statement2 = "DELETE FROM wo_other_list WHERE Transmitted = 'FROM SERVER' AND RN IN " +
					"(SELECT distinct o1.RN FROM wo_other_list AS o1, wo_other_list AS o2 " +
					"WHERE o1.[PO#] = o2.[PO#] AND o1.[Other Rate Description] = o2.[Other Rate Description] AND o1.Transmitted = 'FROM SERVER' AND o2.Transmitted != 'FROM SERVER' AND ((o1.[POQty] = o2.[POQty]) OR (o2.Transmitted = 'y')))";
            // Drops server rows that match a local row when the quantities agree or the local row
            // was transmitted.
            TechAnywhereDroid.getDatabase(this.context).execSQL(delete_statement2);

            // Must run before the marker is reset to n below, because the marker is what
            // identifies the server rows here.
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_equipment_list SET Transmitted = 'n' WHERE [Equipment Id] || [Work Order Id] IN " +
            											  "(SELECT [Equipment Id] || [Work Order Id] FROM wo_other_list WHERE Transmitted = 'FROM SERVER')");
			//Now set the rest of the others to be a normal sync made material, so they are updated (get the X if they have been changed)
            TechAnywhereDroid.getDatabase(this.context).execSQL("UPDATE wo_other_list SET Transmitted = 'n' WHERE Transmitted = 'FROM SERVER'");
			
		}
		
		//Notify that the transactional tables have been processed
        String total_time = String.valueOf(System.nanoTime() - start_time);
		// The runnable is optional. When given, it is posted once the transactional tables are
		// done; the static tables are processed after that.
		if (uiThread != null)
		{
			act.runOnUiThread(uiThread);
		}
		
        long start_time_static = System.nanoTime();
		
		// Previous server PM tasks are replaced. Then local PM rows (ServerPM n) are removed for
		// every work order and equipment pair the server now covers; each pair is matched as the
		// two ids joined into one string.
		if (!run_queries.isNull("wo_pm_tasks_list_2"))
		{

            // Only rows that came from the server (ServerPM y) are removed before the new ones are
            // inserted.
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'y'");
            SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_pm_tasks_list", null, run_queries.getJSONArray("wo_pm_tasks_list_2"));
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_tasks_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN " +
                    "(SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_tasks_list WHERE ServerPM = 'y')");
		}
		// PM parts follow the same replace-then-prune order as PM tasks.
		if (!run_queries.isNull("wo_pm_parts_list_1"))
		{

            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_parts_list WHERE ServerPM = 'y'");
            SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "wo_pm_parts_list", null, run_queries.getJSONArray("wo_pm_parts_list_1"));
            TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM wo_pm_parts_list WHERE ServerPM = 'n' AND [Work Order Id] || [Equipment Id] IN " +
                    "(SELECT [Work Order Id] || [Equipment Id] FROM wo_pm_parts_list WHERE ServerPM = 'y')");
		}

        //Time to get all the static tables together
        ArrayList<String> static_tables = new ArrayList<String>();
        // Keys missing from the reply are skipped by the isNull test in the loop, so this one list
        // serves the main, part, metric and flat rate requests alike.
        static_tables.add("static_common_phrase_list_2");
        static_tables.add("static_cost_category_list");
        static_tables.add("static_cost_code_list");
        static_tables.add("static_employee_list");
        static_tables.add("static_equipment_type_list");
        static_tables.add("static_flat_rate_list_2");
        static_tables.add("static_flat_rate_group_list");
        static_tables.add("static_flat_rate_mfg_list");
        static_tables.add("static_job_list_1");
        static_tables.add("static_labor_date_list");
        static_tables.add("static_labor_type_list_2");
        static_tables.add("static_location_list");
        static_tables.add("static_material_markup_list_1");
        static_tables.add("static_metric_group_list");
        static_tables.add("static_metrics_list_1");
        static_tables.add("static_metrics_list_2");
        static_tables.add("static_other_rate_list_2");
        static_tables.add("static_part_group_list");
        static_tables.add("static_part_list_5");
        static_tables.add("static_part_list_5s");
        static_tables.add("static_pay_type_list_2");
        static_tables.add("static_payment_type_list");
        static_tables.add("static_pm_part_list");
        static_tables.add("static_pm_task_list");
        static_tables.add("static_reserved_equipment_list");
        static_tables.add("static_resolution_code_list_1");
        static_tables.add("static_service_category_list");
        static_tables.add("static_tax_group_list");
        static_tables.add("static_technician_list_3");
        static_tables.add("static_vendor_list_1");
        static_tables.add("static_work_code_list_2");
        static_tables.add("wo_call_script_list");
        static_tables.add("wo_requisitioning_parts_list");
        static_tables.add("static_cause_code_list");
        static_tables.add("static_pcr_list");
		static_tables.add("static_pcr_problem_cause_list");
        static_tables.add("static_pcr_cause_resolution_list");
        static_tables.add("static_pcr_work_code_list");
        static_tables.add("static_part_serial_list");
        static_tables.add("static_leak_action_list");
        static_tables.add("static_leak_fault_list");
        static_tables.add("static_leak_location_list");
		static_tables.add("static_custom_field_list_1");
		static_tables.add("static_custom_field_value_list");
        static_tables.add("static_part_location_list");
		static_tables.add("static_rate_schedule_list");
		static_tables.add("static_rate_labor_list");
		static_tables.add("static_rate_material_list");
		static_tables.add("static_rate_other_list");
        static_tables.add("wo_technician_list_1");
        static_tables.add("vision_job_list");
        
        for (int i = 0; i < static_tables.size(); i++)
        {
            // Reset for each table, so each log line times only that table.
            start_time_static = System.nanoTime();
            String table_source = static_tables.get(i);
            String table_name = table_source;
            if (!run_queries.isNull(table_source))
            {
                // The key decides the local table. A key that does not end in list loses
                // everything from its last underscore: static_part_list_5 and static_part_list_5s
                // both become static_part_list, and wo_technician_list_1 becomes
                // wo_technician_list. static_pcr_list is used as it is.
                JSONArray static_table = run_queries.getJSONArray(table_source);                            

                // because any additional version (i.e. _2) does not have the table name in it
                // but still would correspond to a table, so we need to trim off the suffix, but only if it is suffixed
                if (table_name.endsWith("list") == false)
                    table_name = table_source.substring(0, table_source.lastIndexOf("_"));

                // Three tables keep their rows: static_flat_rate_list always, static_metrics_list
                // when configReduceMetricListForSync is true, and static_part_list when
                // configReduceInventoryListForSync is true. Pages then add to them; every other
                // table is emptied first. Because of short-circuit evaluation, each getBoolean
                // runs only for its own table, and it throws JSONException out of processResponse
                // if that key is missing.
                if (table_name.equals("static_flat_rate_list") || (table_name.equals("static_metrics_list") && TechAnywhereDroid.configs.getBoolean("configReduceMetricListForSync") == true) || (table_name.equals("static_part_list") && TechAnywhereDroid.configs.getBoolean("configReduceInventoryListForSync")) == true )
                {
                    //these tables are not cleared before inserting
                }
                else
                {
                    TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM " + table_name);
                }
                
                if (table_name.equals("static_flat_rate_list") || table_name.equals("static_part_list"))
                {
                    // Stores the time of this load under last_<table>_sync, for example
                    // last_static_part_list_sync. Any old entry is deleted first, so the key holds
                    // a single value.
                    String delete_query = "DELETE FROM persistent_dictionary WHERE key = ?";
                    String[] bind = {"last_" + table_name + "_sync"};        
                    TechAnywhereDroid.getDatabase(this.context).execSQL(delete_query, bind);
                    
                    String insert_query = "INSERT INTO persistent_dictionary VALUES (?, ?)";                    
                    // Stored as milliseconds since the epoch, in string form.
                    String[] cols = {"last_" + table_name + "_sync", String.valueOf(System.currentTimeMillis())};
                    TechAnywhereDroid.getDatabase(this.context).execSQL(insert_query, cols);
                }                

                // buildSpecialInsertSQL receives the database and performs the inserts itself.
                // This differs from buildInsertSQL, whose statements are run separately with
                // execBatch.
                SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), table_name, null, static_table);
            }
            // Integer division by one billion logs whole seconds, so a table that took 1.8 s logs
            // 1.
            Log.d("Timing Test", "Time taken for table " + table_name + ":" + String.valueOf((System.nanoTime() - start_time_static)/1000000000));
        }
        
        	
        if (!run_queries.isNull("static_document_list"))
		{
			// Once static_document_list is present, all six document keys are read with
			// getJSONArray. That throws JSONException out of processResponse if any of the other
			// five is missing.
			JSONArray[] static_document = {run_queries.getJSONArray("static_document_list"), run_queries.getJSONArray("static_document_list_equipment"), run_queries.getJSONArray("static_document_list_workorder"), 
								run_queries.getJSONArray("static_document_list_common"), run_queries.getJSONArray("static_document_list_master_contract"), run_queries.getJSONArray("static_document_list_client")};
			// The table is cleared once and then filled from the six lists in turn, so every
			// document kind ends up together in static_document_list.
			TechAnywhereDroid.getDatabase(this.context).execSQL("DELETE FROM static_document_list");
			for (int i = 0; i < 6; i++)
			{
				if (static_document[i] != null)
				{
					statements = SQLiteConnection.buildInsertSQL("static_document_list", null, static_document[i]);
					SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(this.context), statements);
				}
			}
		}
        
        long end_time_static = System.nanoTime();
        // start_time_static was last reset for the final table of the loop, so this figure covers
        // that table plus the document lists.
        long delta = (end_time_static - start_time_static)/1000000000;
        Log.d("Timing Test", "Static Time Elapsed: " + String.valueOf(delta));
        
        if (cursor != null)
            cursor.close();
        	

			
	    }	
		else
		{
			// A call name other than the handled ones is only logged, and the method still returns
			// true.
			Log.d("TA: Error", "No way to parse response received.");
		}

      
      //Everything worked out well if we have reached this far, return true
      return true;
	}

	/**
	 * Finds work orders whose local occurrences are all cancelled or completed but that still hold
	 * untransmitted required-resource material or other rows. It groups their equipment ids by
	 * work order id and hands the map to a MessageBuilder. Nothing is built when no such work
	 * order exists.
	 */
	public void buildRequiredResourceMessages(Activity activity, SQLiteDatabase db){
		HashMap<String,ArrayList<String>> resourceSubmittingMap = new HashMap<String,ArrayList<String>>();
		
		// Subquery t keeps the wo_list rows of work orders that have untransmitted rows in
		// wo_rr_material_list or wo_rr_other_list and no occurrence outside canceled, cancelled
		// and completed. t2 lists the distinct equipment and work order pairs with untransmitted
		// rows. t holds one row per scheduled occurrence, so a work order scheduled twice lists
		// each of its equipment ids twice.
		String sqlRequiredResourceMessages  = "SELECT t.[Work Order Id], t2.[Equipment Id] " +
		"FROM (" +
					"SELECT [Work Order Id], [Date Scheduled], [Time Scheduled], WOTechRn " +
					"FROM wo_list " +
					"WHERE [Work Order Id] IN (" +
											"SELECT DISTINCT [Work Order Id] " +
											"FROM wo_rr_material_list " +
											"WHERE Transmitted = 'n' " +
											"UNION " +
											"SELECT DISTINCT [Work Order Id] " +
											"FROM wo_rr_other_list " +
											"WHERE Transmitted = 'n') " +
					"AND [Work Order Id] NOT IN (" +
												"SELECT DISTINCT [Work Order Id] " +
												"FROM wo_list " +
												"WHERE LOWER(Status) NOT IN ('canceled', 'cancelled', 'completed'))) AS t " +
		"JOIN (" +
			"SELECT * " +
			"FROM (" +
			"SELECT DISTINCT [Equipment Id], [Work Order Id] " +
			"FROM wo_rr_material_list " +
			"WHERE Transmitted = 'n' " +
			"UNION " +
			"SELECT DISTINCT [Equipment Id], [Work Order Id] " +
			"FROM wo_rr_other_list " +
			"WHERE Transmitted = 'n')) AS t2 " +
		"ON t.[Work Order Id] = t2.[Work Order Id]";
		

		Cursor cursorReqResourcePositive = db.rawQuery(sqlRequiredResourceMessages, null);
		if(cursorReqResourcePositive.moveToFirst()){
			while(!cursorReqResourcePositive.isAfterLast()){
				String curWorkOrderID = cursorReqResourcePositive.getString(0);
				String curEquipmentID = cursorReqResourcePositive.getString(1);
				
				// The first pair for a work order creates its list and later pairs append to it,
				// so the map holds each work order once with all its equipment ids.
				if(!resourceSubmittingMap.containsKey(curWorkOrderID))
					resourceSubmittingMap.put(curWorkOrderID, new ArrayList<String>());
				resourceSubmittingMap.get(curWorkOrderID).add(curEquipmentID);
				
				cursorReqResourcePositive.moveToNext();
			}
		}
		cursorReqResourcePositive.close();
		
		if(resourceSubmittingMap.size() > 0){
			MessageBuilder builder = new MessageBuilder();
			builder.setResourceSubmittingMap(resourceSubmittingMap);
			builder.build(4, activity);
		}
	}
	
	/**
	 * Creates wo_metrics_list rows for each specified, active piece of equipment on an open work
	 * order that has a Metrics Id. It takes every static_metrics_list row of that metric whose
	 * CycleCode is empty or allowed by the equipment's CycleCodeFilter. When the table already
	 * holds rows, only records not yet present are inserted. Returns true whenever it finishes.
	 */
	public boolean buildWorkOrderMetrics() throws JSONException{
		String sqlWorkOrderMetricsQuery = "SELECT wo_list.WOTechRn, wo_equipment_list.[Equipment Id], wo_equipment_list.[Metrics Id], wo_equipment_list.[CycleCodeFilter] " +
											"FROM wo_list, wo_equipment_list " +
											"WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] " +
											"AND wo_equipment_list.Specified = 'y' " +
											"AND wo_equipment_list.Inactive != 'Y' " +
											"AND wo_list.Status != 'completed' " +
											"AND wo_list.Status != 'cancelled'";
		Cursor cursorWorkOrderMetricsQuery = TechAnywhereDroid.getDatabase(context).rawQuery(sqlWorkOrderMetricsQuery, null);
		if(cursorWorkOrderMetricsQuery.moveToFirst()){
			JSONArray workOrderMetricsInsertArray = new JSONArray();
			JSONArray workOrderMetricsSelectArray = new JSONArray();
			while(!cursorWorkOrderMetricsQuery.isAfterLast()){
				// Equipment without a Metrics Id gets no metrics rows.
				if(!cursorWorkOrderMetricsQuery.getString(2).equals("")){
					ArrayList<String> staticMetricsArgs = new ArrayList<String>();
					String staticMetricsQuery = "SELECT * FROM static_metrics_list WHERE MetricsId = ? " +
												"AND (CycleCode = '' OR CycleCode IN (";
					staticMetricsArgs.add(cursorWorkOrderMetricsQuery.getString(2));
					// A filter of A,B builds IN (?,?) and binds the metric id, A and B. Values are
					// split on commas without trimming, so a filter of A, B binds " B" with its
					// leading space.
					if(cursorWorkOrderMetricsQuery.getString(3) != null && !cursorWorkOrderMetricsQuery.getString(3).trim().equals("")){
						String[] cycleCodeCSV = cursorWorkOrderMetricsQuery.getString(3).split(",");
						for(int i = 0; i < cycleCodeCSV.length; i++){
							if(i != 0){
								staticMetricsQuery += ",";
							}
							staticMetricsQuery += "?";
							staticMetricsArgs.add(cycleCodeCSV[i]);
						}
					} else {
						// Without a filter, the IN list is every CycleCode of the same metric, so
						// every row of that metric matches.
						staticMetricsQuery += "SELECT CycleCode FROM static_metrics_list WHERE MetricsId = ?";
						staticMetricsArgs.add(cursorWorkOrderMetricsQuery.getString(2));
					}
					staticMetricsQuery += "))";
					Cursor cursorStaticMetricsQuery = TechAnywhereDroid.getDatabase(context).rawQuery(staticMetricsQuery, staticMetricsArgs.toArray(new String[0]));
					if(cursorStaticMetricsQuery.moveToFirst()){
						while(!cursorStaticMetricsQuery.isAfterLast()){
							
							// The current nanosecond clock reading, as text, becomes the new
							// record's RN.
							String staticMetricsRN = String.valueOf(System.nanoTime()); 
							
							// Record layout: WOTechRn, equipment id, static column 1, two empty
							// strings, static columns 2 to 4, the new RN, static column 5, and n.
							// Positions 0, 1 and 7 form the comparison key used below.
							JSONArray metricsItemRecord = new JSONArray();
							metricsItemRecord.put(cursorWorkOrderMetricsQuery.getString(0));
							metricsItemRecord.put(cursorWorkOrderMetricsQuery.getString(1));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(1));
							metricsItemRecord.put("");
							metricsItemRecord.put("");
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(2));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(3));
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(4));
							metricsItemRecord.put(staticMetricsRN);
							metricsItemRecord.put(cursorStaticMetricsQuery.getString(5));
							metricsItemRecord.put("n");
							workOrderMetricsInsertArray.put(metricsItemRecord);
							
							cursorStaticMetricsQuery.moveToNext();
						}
						
					}
					cursorStaticMetricsQuery.close();
				}
				cursorWorkOrderMetricsQuery.moveToNext();
			}
			//if already exist
			String existChecker = "SELECT WOTechRn, EquipmentId, StaticMetricsRN FROM wo_metrics_list";
			// Existing rows are read as WOTechRn, EquipmentId and StaticMetricsRN. This is the
			// order in which positions 0, 1 and 7 of the new records are compared against them.
			Cursor cursorChecker = TechAnywhereDroid.getDatabase(context).rawQuery(existChecker, null);
			if(cursorChecker.moveToFirst()){
				while(!cursorChecker.isAfterLast()){
					
					JSONArray cursorRecord = new JSONArray();
					for(int j=0;j<cursorChecker.getColumnCount();j++){
						cursorRecord.put(cursorChecker.getString(j));
					}
					workOrderMetricsSelectArray.put(cursorRecord);
					cursorChecker.moveToNext();
				}
			int[] serverComparisonArray = {0, 1, 7};
			// LocalServerComparsion drops every new record whose WOTechRn, equipment id and static
			// column 4 equal an existing row's three values. No other-field arrays are passed, so
			// a match never deletes the existing row.
			String[] diffQueries = SQLiteConnection.buildInsertSQL("wo_metrics_list", 
																									null, 
																									LocalServerComparsion(TechAnywhereDroid.getDatabase(context), "wo_metrics_list", workOrderMetricsSelectArray, workOrderMetricsInsertArray, serverComparisonArray, null, null));
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), diffQueries);
			}
			
			
			else{
			// An empty wo_metrics_list takes every record built above.
			String[] workOrderMetricQueryArray = SQLiteConnection.buildInsertSQL("wo_metrics_list", null, workOrderMetricsInsertArray);
			
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), workOrderMetricQueryArray);
			}
			cursorChecker.close();
		}
		cursorWorkOrderMetricsQuery.close();
		return true;
	}
	/**
	 * Returns, in their original order, the rows of open_wo whose column 3 value equals none of
	 * the strings in closeWo; with an empty closeWo every row is returned. Each row is checked
	 * against the whole list, so the work grows with the product of the two lengths.
	 */
	private JSONArray getClosingScriptInserts(JSONArray open_wo, JSONArray closeWo) throws NumberFormatException, JSONException{
		JSONArray closingScriptInserts = new JSONArray();
		
		for(int i = 0; i < open_wo.length(); i++){
			String curWOTechRn = open_wo.getJSONArray(i).getString(3);
			boolean isClosing = false;
			for(int j = 0; j < closeWo.length(); j++){
				if(curWOTechRn.equals(closeWo.getString(j))){
					isClosing = true;
					break;
				}
			}
			if(isClosing == false){
				closingScriptInserts.put(open_wo.get(i));
			}
		}
		
		return closingScriptInserts;
	}
	/**
	 * Applies the server statuses returned for the open local work orders. A status of cancelled,
	 * completed, invoice ready, billed, no bill or rescheduled closes the matching local
	 * occurrence; any other status is only stored in ServerStatus. When the closed occurrence was
	 * the last open one of its work order, the order's work is signed off across the related
	 * tables.
	 */
	private void getCancelOrders(String responseString) throws JSONException{
		JSONObject responseJSON = new JSONObject(responseString);
		JSONArray cancelledOrders = responseJSON.getJSONObject("with")
						.getJSONObject("run_queries")
						.getJSONArray("wo_current_server_status");
		
		String[] args2 = new String[4];
		String[] args3 = new String[2];
		String[] args4 = new String[1];
		// When treatStatusAsReschedule accepts rescheduled, the check value becomes empty.
		// Rescheduled then no longer closes an occurrence, and only an empty server status would
		// match this value.
		String rescheduledCheck = "rescheduled";
		if(TechAnywhereDroid.treatStatusAsReschedule(rescheduledCheck))
			rescheduledCheck = "";
			
		for(int i = 0; i < cancelledOrders.length(); i++){
		
			// Lowercased with the device locale, so Cancelled and CANCELLED compare equal to the
			// lowercase values below.
			String statusCheck = cancelledOrders.getJSONObject(i).get("ServerStatus").toString().toLowerCase(Locale.getDefault());
			String workOrderId = cancelledOrders.getJSONObject(i).getString("Work Order Id");
			String dateScheduled = cancelledOrders.getJSONObject(i).getString("Date Scheduled");			
			String timeScheduled = cancelledOrders.getJSONObject(i).getString("Time Scheduled");
			
			if(statusCheck.equals("cancelled") || statusCheck.equals("completed") || statusCheck.equals("invoice ready") || 
					statusCheck.equals("billed") || statusCheck.equals("no bill") || statusCheck.equals(rescheduledCheck)){
				
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				// Today's date in yyyy-MM-dd becomes DateCompleted. Whatever closing status the
				// server sent, the local Status is written as cancelled, and an occurrence whose
				// Status is exactly completed is left alone.
				args2[0] = sdf.format(cal.getTime());
				args2[1] = workOrderId;
				args4[0] = workOrderId;
				args2[2] = dateScheduled;
				args2[3] = timeScheduled;
				TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Status = 'cancelled', " +
								"DateCompleted = ? " +
								"WHERE [Work Order Id] = ? " +
								"AND [Date Scheduled] = ? " +
								"AND [Time Scheduled] = ? " +
								"AND Status != 'completed'", args2);
				
				// Counts the work order's occurrences that are neither cancelled nor rescheduled.
				// Zero means none is still open, and the sign-off below runs.
				Cursor cursorRemoveFromHistory = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT COUNT(*) FROM wo_list WHERE [Work Order Id] = ? AND Status != 'cancelled' AND Status != 'rescheduled'", args4);
				if(cursorRemoveFromHistory.moveToFirst()){
					if(cursorRemoveFromHistory.getString(0).equals("0")){
						
						//Assigning workperformed to signedoffWP
						String[] workOrderStringArray = {workOrderId};
						// Limited to equipment that is specified and active (Inactive N) on this
						// work order.
						String workPerformedCheck = "SELECT [Work Performed], SignedOffWP, wo_equipment_list.[Equipment Id] FROM wo_equipment_list, wo_list WHERE wo_list.[Work Order Id] = wo_equipment_list.[Work Order Id] AND wo_list.[Work Order Id] = ? AND Specified = 'y' AND Inactive = 'N'";
						
						
						Cursor cursorWorkPerformed = TechAnywhereDroid.getDatabase(context).rawQuery(workPerformedCheck, workOrderStringArray);
						
						if(cursorWorkPerformed.moveToFirst()){
							while(!cursorWorkPerformed.isAfterLast()){
								String lastEntry = "";
								// Work Performed is placed before SignedOffWP with a newline
								// between them: Replaced belt with an existing Checked filter
								// gives Replaced belt, newline, Checked filter. An empty Work
								// Performed leaves SignedOffWP as it was, and Work Performed is
								// then cleared.
								if(cursorWorkPerformed.getString(0).equals(""))
								
									lastEntry = cursorWorkPerformed.getString(1);
								else
									lastEntry = cursorWorkPerformed.getString(0) + "\n" + cursorWorkPerformed.getString(1);
								String[] workPerformedArray = {lastEntry, workOrderId, cursorWorkPerformed.getString(2)};
								TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", workPerformedArray);
								String[] workPerformedError = {"", workOrderId, cursorWorkPerformed.getString(2)};
								//Setting workperformed to an empty string
								TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_equipment_list SET [Work Performed] = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", workPerformedError);
								cursorWorkPerformed.moveToNext();
							}
						}
						cursorWorkPerformed.close();
						
						// Marks every labor, material, other, transaction, transaction line and
						// discount row of the work order as signed off, whichever occurrence it
						// belongs to.
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_labor_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_material_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_other_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_transaction_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_transaction_line_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_discount_list SET SignedOff = 'y' WHERE [Work Order Id] = ?", workOrderStringArray);
						// Only requirements still Open on any occurrence of the work order are
						// switched to Cancelled.
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_requirement_list SET WorkOrderStatus = ? WHERE WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] = ?) AND WorkOrderStatus = 'Open'", new String[]{"Cancelled", workOrderId});
						MessageBuilder builder = new MessageBuilder();
						builder.build(1, context);
						
						//If work order is a Target Work Order
						boolean targetIntegrationEnabled = false;
						boolean target_intergration_live = true;
						// If the first flag is missing, both keep their defaults (off, live). If
						// only the second is missing, the integration stays enabled as read and
						// live stays true.
						try {
							targetIntegrationEnabled = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegration");
							target_intergration_live = TechAnywhereDroid.configs.getBoolean("configEnableTargetIntegrationLive");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The integration call runs only for work orders that helper recognises,
						// and passes this occurrence's date and time.
						if(targetIntegrationEnabled && TargetIntegration.isTargetWorkOrder(context, workOrderId)){
							TargetIntegration.setCancelled(context, workOrderId, dateScheduled, timeScheduled, target_intergration_live);
						}
					} else {
						// args2 was filled above, so this marks every occurrence with the same id
						// and scheduled date as transmitted, whatever its time.
						args3[0] = args2[1];
						args3[1] = args2[2];
						TechAnywhereDroid.getDatabase(context).execSQL("UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", args3);
					}
				}
				cursorRemoveFromHistory.close();
			} else {
				// A non-closing status is stored on the matching occurrence without changing its
				// Status.
				String updateStatusSQL = "UPDATE wo_list SET ServerStatus = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
				
				String[] args1 = new String[] {statusCheck, workOrderId, dateScheduled, timeScheduled };
				TechAnywhereDroid.getDatabase(context).execSQL(updateStatusSQL, args1);
			}
		}
	}
	
	/**
	 * Removes one work order from the local history: its metrics, its rows in each table from
	 * getListOfTablesForPurging through Query.deleteWorkOrder, and then orphaned rows in
	 * wo_metrics_list, wo_break_list and target_visit_list.
	 */
	private void removeWorkOrderFromHistory(String workOrderId){
		String[] workOrderStringArray = {workOrderId};
		ArrayList<String> listOfTables = TechAnywhereDroid.getListOfTablesForPurging();
		
		// Finds the WOTechRn values of this work order that have metrics rows.
		String sqlGetWOTechRnFromWOMetrics = "SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?";
		Cursor cursorWOTechRn = TechAnywhereDroid.getDatabase(context).rawQuery(sqlGetWOTechRnFromWOMetrics, workOrderStringArray);
		if(cursorWOTechRn.moveToFirst()){
			String[] arrArgsWOTechRn = new String[1];
			while(!cursorWOTechRn.isAfterLast()){
				arrArgsWOTechRn[0] = cursorWOTechRn.getString(0);
				TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?", arrArgsWOTechRn);
				cursorWOTechRn.moveToNext();
			}
		}
		
		// Both the table list and the delete text come from other classes; each statement is bound
		// to the single work order id.
		for(int i = 0; i < listOfTables.size(); i++){
			String deletionSQL = Query.deleteWorkOrder(listOfTables.get(i));
			
			TechAnywhereDroid.getDatabase(context).execSQL(deletionSQL, workOrderStringArray);
		}
		
		// The orphan cleanup runs after the purge, so metrics and visit rows left without a work
		// order are removed, as are transmitted breaks whose period is no longer in
		// static_labor_date_list.
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_metrics_list WHERE WOTechRn NOT IN (SELECT WOTechRn FROM wo_list)");
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM wo_break_list WHERE Transmitted = 'y' AND PeriodId NOT IN (SELECT [Period Id] FROM static_labor_date_list)");
		TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM target_visit_list WHERE [Work Order Id] NOT IN (SELECT DISTINCT [Work Order Id] FROM wo_list)");
		
		cursorWOTechRn.close();
	}
	/**
	 * Collapses server work order rows that share id (column 0), date (4) and time (16) into one,
	 * keeping the row with the larger WOTechRn (column 31) in the first copy's position. For rows
	 * with WOTechRn 5, 9 and 7 on the same key, row 0 is compared only with row 1 and 9 is kept;
	 * rows 1 and 2 are then skipped because row 0 matches them, so one row with 9 remains. A
	 * non-numeric WOTechRn throws NumberFormatException.
	 */
	private JSONArray checkForDuplicatesFromServer(JSONArray currentlyValidWorkOrders) throws JSONException {
		JSONArray duplicateFreeWorkOrders = new JSONArray();
		int duplicateFreeWorkOrdersIndex = 0;
		for(int i = 0; i < currentlyValidWorkOrders.length(); i++){
			String workOrderId = currentlyValidWorkOrders.getJSONArray(i).getString(0);
			String dateScheduled = currentlyValidWorkOrders.getJSONArray(i).getString(4);
			String timeScheduled = currentlyValidWorkOrders.getJSONArray(i).getString(16);
			String wotechRn = currentlyValidWorkOrders.getJSONArray(i).getString(31);
			boolean processed = false;
			
			// A record that repeats an earlier id, date and time was already handled with it.
			for(int k = 0; k < i && !processed; k++){
				processed = workOrderId.equals(currentlyValidWorkOrders.getJSONArray(k).getString(0)) && 
						dateScheduled.equals(currentlyValidWorkOrders.getJSONArray(k).getString(4)) && 
						timeScheduled.equals(currentlyValidWorkOrders.getJSONArray(k).getString(16));
			}
			// Only the first later duplicate is compared; the scan stops as soon as one is found.
			for(int j = i + 1; !processed && j < currentlyValidWorkOrders.length(); j++){
				if(workOrderId.equals(currentlyValidWorkOrders.getJSONArray(j).getString(0)) && 
						dateScheduled.equals(currentlyValidWorkOrders.getJSONArray(j).getString(4)) && 
						timeScheduled.equals(currentlyValidWorkOrders.getJSONArray(j).getString(16))){
					processed = true;
					
					// When the two values are equal, the earlier row is kept.
					if(Integer.parseInt(wotechRn) < Integer.parseInt(currentlyValidWorkOrders.getJSONArray(j).getString(31))){
						duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(j));
					} else {
						duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(i));
					}
					duplicateFreeWorkOrdersIndex++;
					break;
				}
			}
			if(!processed){
				duplicateFreeWorkOrders.put(duplicateFreeWorkOrdersIndex, currentlyValidWorkOrders.getJSONArray(i));
				duplicateFreeWorkOrdersIndex++;
			}
		}
		return duplicateFreeWorkOrders;
	}
	/**
	 * For each deduplicated server row, looks for a local row with the same work order id, date
	 * and time. A match is updated in place: WOTechRn through Query.updateWOTechRnForWOList when
	 * the server number is larger, and the nine call-detail fields when any of them differs. Only
	 * unmatched server rows are returned, for insertion.
	 */
	private JSONArray compareLocalandServer(JSONArray duplicateFreeWorkOrders, JSONArray localWorkOrders) throws JSONException{
		
		JSONArray newWorkOrdersToInsert = new JSONArray();
		int newWorkOrdersIndex = 0;
		for(int i = 0; i < duplicateFreeWorkOrders.length(); i++){
			boolean alreadyExisting = false;
			// Server positions read: id 0, date 4, work requested 8, time 16, call sequence 17,
			// COD 28, WOTechRn 31, JobRN 33, client NTE 34, call type 35, dispatcher 46, sub NTE
			// 47 and dispatcher comments 50. A shorter row throws JSONException.
			String workOrderId = duplicateFreeWorkOrders.getJSONArray(i).getString(0);
			String dateScheduled = duplicateFreeWorkOrders.getJSONArray(i).getString(4);
			String workRequested = duplicateFreeWorkOrders.getJSONArray(i).getString(8);
			String wotechRn = duplicateFreeWorkOrders.getJSONArray(i).getString(31);
			String timeScheduled = duplicateFreeWorkOrders.getJSONArray(i).getString(16);
			
			String callSequence = duplicateFreeWorkOrders.getJSONArray(i).getString(17);
			String jobRN = duplicateFreeWorkOrders.getJSONArray(i).getString(33);
			
			String clientNTE = duplicateFreeWorkOrders.getJSONArray(i).getString(34);
			String dispatcher = duplicateFreeWorkOrders.getJSONArray(i).getString(46);
			String subNTE = duplicateFreeWorkOrders.getJSONArray(i).getString(47);
			String COD = duplicateFreeWorkOrders.getJSONArray(i).getString(28);
			String callType = duplicateFreeWorkOrders.getJSONArray(i).getString(35);
			
			String dispatcherComments = duplicateFreeWorkOrders.getJSONArray(i).getString(50);
			
			
			for(int j = 0; j < localWorkOrders.length(); j++){
				JSONObject curLocalWorkOrderRecord = localWorkOrders.getJSONObject(j);
				if(curLocalWorkOrderRecord.getString("Work Order Id").equals(workOrderId) && 
						curLocalWorkOrderRecord.getString("Date Scheduled").equals(dateScheduled) && 
						curLocalWorkOrderRecord.getString("Time Scheduled").equals(timeScheduled)){
					
					// Compared as integers, so 9 is below 10; a non-numeric value throws
					// NumberFormatException.
					if(Integer.parseInt(curLocalWorkOrderRecord.getString("WOTechRn")) < Integer.parseInt(wotechRn)){
						String updateWOTechRnSQL = Query.updateWOTechRnForWOList();
						String[] updateWOTechRnArgs = {wotechRn, workOrderId};
						TechAnywhereDroid.getDatabase(context).execSQL(updateWOTechRnSQL, updateWOTechRnArgs);
					}
					
					// A single difference in any field rewrites all nine fields from the server
					// row at once.
					if(!curLocalWorkOrderRecord.getString("JobRN").equals(jobRN) ||
							!curLocalWorkOrderRecord.getString("Dispatcher").equals(dispatcher) ||
							!curLocalWorkOrderRecord.getString("Call Sequence").equals(callSequence) ||
							!curLocalWorkOrderRecord.getString("Client NTE").equals(clientNTE) ||
							!curLocalWorkOrderRecord.getString("Sub NTE").equals(subNTE) ||
							!curLocalWorkOrderRecord.getString("COD").equals(COD) ||
							!curLocalWorkOrderRecord.getString("CallType").equals(callType) ||
							!curLocalWorkOrderRecord.getString("Work Requested").equals(workRequested) ||
							!curLocalWorkOrderRecord.getString("Dispatcher Comments").equals(dispatcherComments)){
						String updateCallDetailsSQL = "UPDATE wo_list SET JobRn = ?, Dispatcher = ?, [Call Seq] = ?, ClientNTE = ?, SubNTE = ?, COD = ?, CallType = ?, [Work Requested] = ?, DispatcherComments = ? WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?";
						String[] updateCallDetailsArgs = {jobRN, dispatcher, callSequence, clientNTE, subNTE, COD, callType, workRequested, dispatcherComments, workOrderId, dateScheduled, timeScheduled};
						
						TechAnywhereDroid.getDatabase(context).execSQL(updateCallDetailsSQL, updateCallDetailsArgs);
					}
					alreadyExisting = true;
					break;
				}
			}
			if(!alreadyExisting){
				newWorkOrdersToInsert.put(newWorkOrdersIndex, duplicateFreeWorkOrders.getJSONArray(i));
				newWorkOrdersIndex++;
			}
		}
		return newWorkOrdersToInsert;
	}
	
	/**
	 * Builds the URL-encoded wo_current_server_status request, carrying the open local work orders
	 * as open_wo_list. processResponse adds the payload= prefix and getCancelOrders reads the
	 * reply. As in the other builders, the password is added after logging.
	 */
	private String prepareOpenWorkOrderStatusValuesRequests(JSONArray openWorkOrderRequests) throws JSONException, UnsupportedEncodingException{
		JSONObject encodedLevel = new JSONObject();
		JSONObject conditionalLevel = new JSONObject();
		JSONArray queryList = new JSONArray();
		JSONArray encodedCommand = new JSONArray(); 
		JSONObject mainAttributes = new JSONObject();
		
		queryList.put("wo_current_server_status");
		encodedCommand.put("run_queries");
		
		mainAttributes.put("tchncn_id", TechAnywhereDroid.TechnicianId); mainAttributes.put("applicationName", "TechAndroid");
		mainAttributes.put("majorVersionNumber", "4.4"); mainAttributes.put("expectedDatastoreVersion" , "064");
		mainAttributes.put("buildNumber", "013");
		mainAttributes.put("expectedServerDatabaseRevisionLevel", "436");
		mainAttributes.put("query_list", queryList);
		mainAttributes.put("open_wo_list", openWorkOrderRequests);
		conditionalLevel.put("call", encodedCommand);
		conditionalLevel.put("with", mainAttributes);
		Log.d("TA: Notifications", conditionalLevel.toString());
		mainAttributes.put("password", TechAnywhereDroid.TechnicianPassword);
		encodedLevel.put("call", encodedCommand);
		encodedLevel.put("with", mainAttributes);
		
		return URLEncoder.encode(encodedLevel.toString(), "UTF-8");
	}

	/**
	 * Sends queued messages to the server one at a time and deletes each one the server accepted.
	 * With types null, it first builds one message through MessageBuilder and then drains all
	 * twelve types. In training mode (persistent_dictionary trainingMode set to true) it returns
	 * true without sending anything. It returns false as soon as a send returns empty or throws,
	 * leaving the remaining messages queued.
	 */
	public boolean processMessagesTables(int[] types) throws Exception
	{
		try
		{
			//build and store message here later it will be fetched
			if(types == null)
			{
				MessageBuilder messageBuilder = new MessageBuilder();
				messageBuilder.build(10, context);		
			}
			//if we are in traning mode, dont process messages
			Cursor trainingCursor;
			String[] trainingArgs={"trainingMode"};
			trainingCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", trainingArgs);
			
			// The training check comes after the message build, so in training mode a call with
			// null types still queues a message but sends nothing.
			if(trainingCursor.moveToFirst() && trainingCursor.getString(0).equals("true") )
			{
				trainingCursor.close();
				return true;
			}
			trainingCursor.close();
			
			if(types == null){
				// Types 1, 5 and 11 all map to completed, so one pass queries that queue three
				// times. Rows deleted in an earlier query are gone from the later ones, while rows
				// kept after a rejected reply are sent again.
				final int[] allTypes = {0,1,2,3,4,5,6,7,8,9,10,11};
				types = allTypes;
			}
			
			for(int x = 0; x < types.length; x++)
			{	
				//get all the messages from the message queue
				String[] args={};
				// Query.getMessageQueueForType builds the select. Column 0 holds the payload text
				// and column 3 the RN used for deletion.
				Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(Query.getMessageQueueForType(valuesForTypes(types[x])), args);
				//iterate the messages until there is no more from cursor
				String data = "";
				String messageRNvalue = "";
				if(cursor.moveToFirst())
				{
					while (!cursor.isAfterLast()) 
					{
						data = cursor.getString(0);
						messageRNvalue = cursor.getString(3);
						// The stored text is sent as payload= plus that text, with no further
						// encoding here.
						String response = DroidHttpRequest.sendHttpRequest(url, "payload=" + data, "");
						// an empty response means the request failed
						if(response.equals(""))
						{
							cursor.close();
							return false;
						}
						try
						{
							JSONObject webServiceCall;
							webServiceCall=new JSONObject(response);
							//process JSON Here
							try
					        {
								//delete message from table message_queue once the server has processed it
								if(!webServiceCall.getJSONArray("call").get(0).toString().equals("error")){
									// A reply that is not an error but has no sampro object under
									// with counts as not processed. The message stays queued and
									// the loop moves to the next one.
									if(webServiceCall.getJSONObject("with").isNull("sampro")){
										Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
										cursor.moveToNext();
										continue;
									}

									String[] deleteArgs = {messageRNvalue};
									
									Log.d("Dev Testing", "Removing message rn: " + messageRNvalue);

									// A message is deleted by RN only after the server's reply has
									// been checked, so a lost reply leaves it to be sent again.
									TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM message_queue WHERE RN = ?", deleteArgs);

									cursor.moveToNext();
								}
								else{
									Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
									cursor.moveToNext();									
								}
					        }
							catch(JSONException ex){
								// A reply missing call or with is logged and skipped, and the
								// message stays queued.
								Log.d("TA: Errors", "Could not process message - response: " + webServiceCall);
								ex.printStackTrace();
								cursor.moveToNext();
							}				
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// Reply text that is not JSON at all ends the whole method with false.
							return false;
						}	
			        }
				}	
				cursor.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}				
		return true;
	}

 	/**
 	 * For each server row, takes the values at the given key indexes and looks for the first local
 	 * row whose leading columns hold those values in the same order. Unmatched server rows are
 	 * returned for insertion. A matched row is returned only when checkRequiredFields found a
 	 * difference and deleted the local row. This requires the local rows to start with the key
 	 * columns, in the order localArrayKeysTable lists them.
 	 */
 	private JSONArray LocalServerComparsion(SQLiteDatabase connection, String localTableName, JSONArray localArray, JSONArray serverData, int [] localArrayKeysTable, int[] localArrayOtherTable, String[] serverDataOtherTable) throws JSONException
 	{
 		
		JSONArray newServerData = new JSONArray();
		String[] localKeys = new String[localArrayKeysTable.length];
		String[] oldServerOthers = null;
		
		// The other-field arrays are optional; without them checkRequiredFields never reports a
		// difference.
		if(localArrayOtherTable!=null)
		{
			oldServerOthers = new String[localArrayOtherTable.length]; 
		}
		
		for(int x = 0; x < serverData.length(); x++)
		{
			for(int y = 0; y < localArrayKeysTable.length; y++)
			{
				localKeys[y] = serverData.getJSONArray(x).getString(localArrayKeysTable[y]);
			}
			if(localArrayOtherTable!=null)
			{
				for(int y = 0; y < localArrayOtherTable.length; y++)
				{
					oldServerOthers[y] = serverData.getJSONArray(x).getString(localArrayOtherTable[y]);
				}
			}
			boolean found= false;
			boolean allValsEqual = false;
			
			//Go through everything that is currently in the data base  // local tables 
			for(int y = 0; y < localArray.length(); y++)
			{
				//without any keys a row never matches
				allValsEqual = localKeys.length > 0;
				for(int z=0; z < localKeys.length; z++)
				{
					//if values are different,
					if(!localArray.getJSONArray(y).getString(z).equals(localKeys[z]))
					{
						allValsEqual = false;
						break;
					}
				}
				if(allValsEqual)
				{
					// Only the first matching local row is considered.
					found = true;

					boolean isDifferent = checkRequiredFields(localTableName, connection, localArray.getJSONArray(y), localArrayKeysTable, localKeys, localArrayOtherTable, oldServerOthers, serverDataOtherTable);
					if(isDifferent)
					{
						newServerData.put(serverData.getJSONArray(x));
					}
					break;
				}				
			}	
			if(!found){
				newServerData.put(serverData.getJSONArray(x));
			}
		}
		
		return newServerData;
 	}
 	
	/**
	 * Merges one chunk of paged server equipment rows against the database, starting at
	 * currentIndex and covering at most 500 rows: 700 rows from index 500 give 200, and 1000 rows
	 * from index 500 give exactly 500. For each row it looks up the local row by RN (column 9) and
	 * work order id (column 7), updates it when a key column differs, and returns only the rows
	 * that need inserting.
	 */
	private JSONArray EquipmentLocalServerComparsion2(SQLiteDatabase db, JSONArray serverData, int [] localArrayKeysTable, int currentIndex, ArrayList<String> existingEquip) throws JSONException {
		
		JSONArray newServerData = new JSONArray();
		int x=0;
		
		//handle at most 500 rows starting at currentIndex
		if(serverData.length()-currentIndex<500){
			// Fewer than 500 rows remain, so the loop stops at the end of the array.
			while(x<serverData.length()-currentIndex)
			{
				boolean found = false;
				// Only the first local row for this RN and work order is read.
				Cursor cursor = db.rawQuery("SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(9),
						serverData.getJSONArray(x+currentIndex).getString(7)});
				if(cursor.moveToFirst()){
					found = true;
					JSONArray jArray = new JSONArray();
					while( !cursor.isAfterLast())
					{
						for(int i=0; i<cursor.getColumnCount(); i++)
						{
							// Nulls are read as empty strings, so the equals tests below compare
							// text with text.
							if(cursor.getString(i) == null)
							{
								jArray.put("");
							}
							else
							{
								jArray.put(cursor.getString(i));
							}
						}
						break;
					}
					// Column 9 of the local row is its RN. A row listed in some ReplacedWith is
					// skipped entirely: neither updated nor queued for insertion.
					if(existingEquip.contains(cursor.getString(9))){
						cursor.close();
						x++;
						continue;
					}					
					// The scan stops at the first differing key column. The updates that follow
					// rewrite every tracked column at once, so later differences are covered too.
					for(int y = 0; y < localArrayKeysTable.length; y++)
					{
						//Check if local value and server data match
						if(!(serverData.getJSONArray(x+currentIndex).getString(localArrayKeysTable[y]).equals(jArray.getString(localArrayKeysTable[y]))))
						{	
							//handle Equipment ID's
							if(y==0){
								// y is 0 for the first key, which is column 0 (the equipment id)
								// in both callers. When it changes, the old id is replaced by the
								// new one in the labor, material, other, flat rate and
								// recommendation rows of every work order that has this RN, and in
								// the metrics rows of those work orders' WOTechRn values.
								String oldEquipment = jArray.getString(0);
								String newEquipment = serverData.getJSONArray(x+currentIndex).getString(0);
								String oldEquipmentRN = serverData.getJSONArray(x+currentIndex).getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										// Ids are wrapped in single quotes, with inner quotes
										// doubled, and joined with commas into an IN list: 10 and
										// O'Neil give '10','O''Neil'. The trailing comma is cut
										// off afterwards.
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
								}
								woids = woids.substring(0, woids.length()-1);
								
								//get technicianRNs and turn them into a string
								Cursor cur3;
								cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
								String technicianRN = "";
								if(cur3.moveToFirst()){
									while(!cur3.isAfterLast())
									{
										technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
										cur3.moveToNext();
									}
								}
								cur3.close();
								technicianRN = technicianRN.substring(0, technicianRN.length()-1);
								
								db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_recommendation_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
								cur2.close();
							}
							//need to delete metrics from wo_metrics_list if metrics ID changes
							
							String[] newParts = new String[16];
							// newParts follows the SET list: server columns 0, 4, 5, 10, 14, 15,
							// 16, 17, 18, 19, 21, 33, 38, 39 and 42 fill Equipment Id through
							// DenyEditFlag, and column 9 is the RN in the WHERE clause. The update
							// therefore changes every row with this RN, on any work order.
							newParts[0] = serverData.getJSONArray(x+currentIndex).getString(0);
							
							newParts[1] = serverData.getJSONArray(x+currentIndex).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x+currentIndex).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x+currentIndex).getString(10);
							
							// A changed Metrics Id (column 10) removes all metrics rows stored
							// under the old equipment id, on any work order.
							if(!jArray.getString(10).equals(serverData.getJSONArray(x+currentIndex).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {jArray.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x+currentIndex).getString(14);
							newParts[5] = serverData.getJSONArray(x+currentIndex).getString(15);
							
							newParts[6] = serverData.getJSONArray(x+currentIndex).getString(16);
							newParts[7] = serverData.getJSONArray(x+currentIndex).getString(17);
							newParts[8] = serverData.getJSONArray(x+currentIndex).getString(18);
							newParts[9] = serverData.getJSONArray(x+currentIndex).getString(19);
							newParts[10] =  serverData.getJSONArray(x+currentIndex).getString(21);
							
							newParts[11] = serverData.getJSONArray(x+currentIndex).getString(33);
							newParts[12] = serverData.getJSONArray(x+currentIndex).getString(38);
							newParts[13] = serverData.getJSONArray(x+currentIndex).getString(39);
							newParts[14] = serverData.getJSONArray(x+currentIndex).getString(42);
							
							newParts[15] = serverData.getJSONArray(x+currentIndex).getString(9);
							
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							// Specified is only ever raised to y here; a local y stays even when
							// the server sends n.
							if(jArray.getString(8).equals("y") || serverData.getJSONArray(x+currentIndex).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(7),
		 								serverData.getJSONArray(x+currentIndex).getString(9)});
							}
							// SpecifiedOnWO always takes the server value from column 13.
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(13),
								serverData.getJSONArray(x+currentIndex).getString(7),
								serverData.getJSONArray(x+currentIndex).getString(9)});
							
							// Work Requested (column 37) is overwritten only when the server value
							// differs.
							if(!serverData.getJSONArray(x+currentIndex).getString(37).equals(jArray.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(37),
										serverData.getJSONArray(x+currentIndex).getString(9),
										serverData.getJSONArray(x+currentIndex).getString(7)});
							}
							
							break;
						}
					}
				}
				//If record wasn't found, add it to newServerData array
				if(!found){
					
					cursor.close();
					// Fallback when RN and work order did not match: counts rows on the same work
					// order with the same equipment id, ignoring case. A count of zero queues the
					// server row for insertion. Otherwise that row takes the server RN, unless its
					// ReplacedWith already equals that RN.
					cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x+currentIndex).getString(7),serverData.getJSONArray(x+currentIndex).getString(0).toLowerCase(Locale.getDefault())});
					if(cursor.moveToFirst()){
						if(cursor.getInt(0) == 0){
							newServerData.put(serverData.getJSONArray(x+currentIndex));
						}
						else{
							//Replace RN of flag w/ RN from server
							db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(9),cursor.getString(1),serverData.getJSONArray(x+currentIndex).getString(9)});
						}
					}
					else{
						newServerData.put(serverData.getJSONArray(x+currentIndex));
					}
				}
				cursor.close();
				x++;
			}
		}
		else{
			// Exactly 500 rows are processed from currentIndex; each row goes through the same
			// steps as in the branch above.
			while(x<500)
			{
				boolean found = false;
				Cursor cursor = db.rawQuery("SELECT * FROM wo_equipment_list WHERE RN = ? AND [Work Order Id] = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(9),
						serverData.getJSONArray(x+currentIndex).getString(7)});
				if(cursor.moveToFirst()){
					found = true;
					JSONArray jArray = new JSONArray();
					while( !cursor.isAfterLast())
					{
						for(int i=0; i<cursor.getColumnCount(); i++)
						{
							if(cursor.getString(i) == null)
							{
								jArray.put("");
							}
							else
							{
								jArray.put(cursor.getString(i));
							}
						}
						break;
					}
					// As above, a local row whose RN appears in a ReplacedWith value is skipped.
					if(existingEquip.contains(cursor.getString(9))){
						cursor.close();
						x++;
						continue;
					}					
					for(int y = 0; y < localArrayKeysTable.length; y++)
					{
						//Check if local value and server data match
						if(!(serverData.getJSONArray(x+currentIndex).getString(localArrayKeysTable[y]).equals(jArray.getString(localArrayKeysTable[y]))))
						{	
							//handle Equipment ID's
							if(y==0){
								String oldEquipment = jArray.getString(0);
								String newEquipment = serverData.getJSONArray(x+currentIndex).getString(0);
								String oldEquipmentRN = serverData.getJSONArray(x+currentIndex).getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										// Builds the same quoted, comma-joined IN list of work
										// order ids as the first branch.
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
								}
								woids = woids.substring(0, woids.length()-1);
								
								//get technicianRNs and turn them into a string
								Cursor cur3;
								cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
								String technicianRN = "";
								if(cur3.moveToFirst()){
									while(!cur3.isAfterLast())
									{
										technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
										cur3.moveToNext();
									}
								}
								cur3.close();
								technicianRN = technicianRN.substring(0, technicianRN.length()-1);
								
								db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_recommendation_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
								db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
								cur2.close();
							}
							//need to delete metrics from wo_metrics_list if metrics ID changes
							
							String[] newParts = new String[16];
							// Same column mapping as the first branch: server columns fill the SET
							// list, and the RN comes from column 9.
							newParts[0] = serverData.getJSONArray(x+currentIndex).getString(0);
							
							newParts[1] = serverData.getJSONArray(x+currentIndex).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x+currentIndex).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x+currentIndex).getString(10);
							
							if(!jArray.getString(10).equals(serverData.getJSONArray(x+currentIndex).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {jArray.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x+currentIndex).getString(14);
							newParts[5] = serverData.getJSONArray(x+currentIndex).getString(15);
							
							newParts[6] = serverData.getJSONArray(x+currentIndex).getString(16);
							newParts[7] = serverData.getJSONArray(x+currentIndex).getString(17);
							newParts[8] = serverData.getJSONArray(x+currentIndex).getString(18);
							newParts[9] = serverData.getJSONArray(x+currentIndex).getString(19);
							newParts[10] =  serverData.getJSONArray(x+currentIndex).getString(21);
							
							newParts[11] = serverData.getJSONArray(x+currentIndex).getString(33);
							newParts[12] = serverData.getJSONArray(x+currentIndex).getString(38);
							newParts[13] = serverData.getJSONArray(x+currentIndex).getString(39);
							newParts[14] = serverData.getJSONArray(x+currentIndex).getString(42);
							
							newParts[15] = serverData.getJSONArray(x+currentIndex).getString(9);
							
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							// Specified can only be raised to y here, never cleared.
							if(jArray.getString(8).equals("y") || serverData.getJSONArray(x+currentIndex).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(7),
		 								serverData.getJSONArray(x+currentIndex).getString(9)});
							}
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x+currentIndex).getString(13),
								serverData.getJSONArray(x+currentIndex).getString(7),
								serverData.getJSONArray(x+currentIndex).getString(9)});
							
							if(!serverData.getJSONArray(x+currentIndex).getString(37).equals(jArray.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(37),
										serverData.getJSONArray(x+currentIndex).getString(9),
										serverData.getJSONArray(x+currentIndex).getString(7)});
							}
							
							break;
						}
					}
				}
				//If record wasn't found, add it to newServerData array
				if(!found){
					
					cursor.close();
					// Same case-insensitive fallback on work order and equipment id as the first
					// branch.
					cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x+currentIndex).getString(7),serverData.getJSONArray(x+currentIndex).getString(0).toLowerCase(Locale.getDefault())});
					if(cursor.moveToFirst()){
						if(cursor.getInt(0) == 0){
							newServerData.put(serverData.getJSONArray(x+currentIndex));
						}
						else{
							//Replace RN of flag w/ RN from server
							db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x+currentIndex).getString(9),cursor.getString(1),serverData.getJSONArray(x+currentIndex).getString(9)});
						}
					}
					else{
						newServerData.put(serverData.getJSONArray(x+currentIndex));
					}
				}
				cursor.close();
				x++;
			}
		}
		
		return newServerData;
 	}
	
	/**
	 * Merges the full server equipment list against an in-memory snapshot of every local row,
	 * matching on RN (column 9) and work order id (column 7). Matched rows are updated in the
	 * database when a key column differs, and are never returned. Unmatched rows go through the
	 * same equipment-id fallback as in EquipmentLocalServerComparsion2, and are returned only when
	 * no row with that equipment id exists on the work order.
	 */
	private JSONArray EquipmentLocalServerComparsion(SQLiteDatabase db, JSONArray localEquipment, JSONArray serverData, int [] localArrayKeysTable, ArrayList<String> existingEquip) throws JSONException {
		
		JSONArray newServerData = new JSONArray();
		
		for(int x=0; x<serverData.length(); x++){
			// diff stays true only when no local row matched; that triggers the fallback lookup
			// after the loop.
			boolean diff = true;
			for(int y=0; y<localEquipment.length(); y++){
				JSONArray serverCur = serverData.getJSONArray(x);
				if(serverData.getJSONArray(x).getString(9).equals(localEquipment.getJSONArray(y).getString(9)) && serverData.getJSONArray(x).getString(7).equals(localEquipment.getJSONArray(y).getString(7))){
					diff = false;
					JSONArray localCur = localEquipment.getJSONArray(y);
					
					//Skip rows listed in existingEquip
					if(existingEquip.contains(localEquipment.getJSONArray(y).getString(9))){
						break;
					}
					
					for(int z = 0; z < localArrayKeysTable.length; z++)
					{	
						// A null local value never counts as a difference, so a column the device
						// never filled does not trigger an update.
						if((!localCur.isNull(localArrayKeysTable[z]) && !serverCur.getString(localArrayKeysTable[z]).equals(localCur.getString(localArrayKeysTable[z]))))
						{	
							//handle Equipment ID's
							if(z==0){
								String oldEquipment = localCur.getString(0);
								String newEquipment = serverCur.getString(0);
								String oldEquipmentRN = serverCur.getString(9);
								String woids = "";

								//get WorkOrderId's
								Cursor cur2=db.rawQuery("SELECT DISTINCT [Work Order Id] FROM wo_equipment_list WHERE RN = ?", new String[] {oldEquipmentRN});
								// The rename runs only when some local row carries this RN. It
								// covers the labor, material, other, flat rate and metrics rows.
								if(cur2.moveToFirst()){
									while(!cur2.isAfterLast())
									{
										woids = woids + "'" + String.valueOf(cur2.getString(0)).replace("'", "''") + "',";
										cur2.moveToNext();
									} 
									woids = woids.substring(0, woids.length()-1);
									
									//get technicianRNs and turn them into a string
									Cursor cur3;
									cur3=db.rawQuery("SELECT DISTINCT WOTechRn FROM wo_list WHERE [Work Order Id] IN (" + woids + ")", null);
									String technicianRN = "";
									if(cur3.moveToFirst()){
										while(!cur3.isAfterLast())
										{
											technicianRN = technicianRN + "'" + String.valueOf(cur3.getString(0)).replace("'", "''") + "',";
											cur3.moveToNext();
										}
									}
									cur3.close();
									technicianRN = technicianRN.substring(0, technicianRN.length()-1);

									db.execSQL("UPDATE wo_labor_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_material_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_other_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_flat_rate_list SET [Equipment Id] = ? WHERE [Work Order Id] IN (" + woids + ") AND [Equipment Id] = ?", new String[] {newEquipment, oldEquipment});
									db.execSQL("UPDATE wo_metrics_list SET EquipmentId = ? WHERE WOTechRn IN (" + technicianRN + ") AND EquipmentId = ?", new String[] {newEquipment, oldEquipment});
									cur2.close();
								}
							}

							String[] newParts = new String[16];
							newParts[0] = serverData.getJSONArray(x).getString(0);
							
							newParts[1] = serverData.getJSONArray(x).getString(4);					//PM Agreement Type
							newParts[2] = serverData.getJSONArray(x).getString(5);					//Warranty Expires
							newParts[3] = serverData.getJSONArray(x).getString(10);
							
							// A changed Metrics Id (column 10) deletes the metrics rows stored
							// under the old equipment id.
							if(!localCur.getString(10).equals(serverData.getJSONArray(x).getString(10)))
							{
								db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ?", new String[] {localCur.getString(0)});
							}
							
							newParts[4] = serverData.getJSONArray(x).getString(14);
							newParts[5] = serverData.getJSONArray(x).getString(15);
							
							newParts[6] = serverData.getJSONArray(x).getString(16);
							newParts[7] = serverData.getJSONArray(x).getString(17);
							newParts[8] = serverData.getJSONArray(x).getString(18);
							newParts[9] = serverData.getJSONArray(x).getString(19);
							newParts[10] =  serverData.getJSONArray(x).getString(21);
							
							newParts[11] = serverData.getJSONArray(x).getString(33);
							newParts[12] = serverData.getJSONArray(x).getString(38);
							newParts[13] = serverData.getJSONArray(x).getString(39);
							newParts[14] = serverData.getJSONArray(x).getString(42);
							
							newParts[15] = serverData.getJSONArray(x).getString(9);
							
							String query = "UPDATE wo_equipment_list SET " + "[Equipment Id] = ?, [PM Agreement Type] = ?, [Warranty Expires] = ?, [Metrics Id] = ?, ServiceCategoryId = ?, Metrics = ?, [Task List] = ?, [Parts List] = ?, UnderContract = ?, WarrantyEnd = ?, Inactive = ?, PCRTableRN = ?, DefaultPartList = ?, DefaultTaskList = ?, DenyEditFlag = ? WHERE RN = ?";
							db.execSQL(query, newParts);
							
							// When the server sends a non-empty CycleCodeFilter (column 24) that
							// differs from a non-null local one, the filter is updated. The
							// equipment's metrics rows are then deleted for the first WOTechRn
							// found with metrics on that work order.
							if(!localCur.isNull(24) && !serverData.getJSONArray(x).getString(24).equals("") && !serverData.getJSONArray(x).getString(24).equals(localCur.getString(24)))
							{
								db.execSQL("UPDATE wo_equipment_list SET CycleCodeFilter = ? WHERE RN = ? AND [Equipment Id] = ? AND [Work Order Id] = ?",
										new String[]{serverData.getJSONArray(x).getString(24), serverData.getJSONArray(x).getString(9), serverData.getJSONArray(x).getString(0),
									serverData.getJSONArray(x).getString(7)});
								Cursor cursor = db.rawQuery("SELECT DISTINCT wo_metrics_list.WOTechRn FROM wo_list, wo_metrics_list WHERE wo_list.WOTechRn = wo_metrics_list.WOTechRn AND wo_list.[Work Order Id] = ?",
										new String[]{localCur.getString(7)});
								if(cursor.moveToFirst())
								{
									db.execSQL("DELETE FROM wo_metrics_list WHERE EquipmentId = ? AND WOTechRn = ?", new String[] { localCur.getString(0), cursor.getString(0) });
								}
								
								cursor.close();
							}
							
							if(localCur.getString(8).equals("y") || serverData.getJSONArray(x).getString(8).equals("y"))
							{
								db.execSQL("UPDATE wo_equipment_list SET Specified = 'y' WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x).getString(7),
		 								serverData.getJSONArray(x).getString(9)});
							}
							db.execSQL("UPDATE wo_equipment_list SET SpecifiedOnWO = ? WHERE [Work Order Id] = ? AND RN = ?", new String[] {serverData.getJSONArray(x).getString(13),
								serverData.getJSONArray(x).getString(7),
								serverData.getJSONArray(x).getString(9)});

							// A changed PCRTableRN (column 33) clears WorkCodeRN, CauseCodeRN and
							// ResolutionCodeRN on every row with this RN.
							if(!serverData.getJSONArray(x).getString(33).equals(localCur.getString(33))){
								db.execSQL("UPDATE wo_equipment_list SET WorkCodeRN = '', CauseCodeRN = '', ResolutionCodeRN = '' WHERE RN = ?", new String[]{
										serverData.getJSONArray(x).getString(9)});
							}
							if(!serverData.getJSONArray(x).getString(37).equals(localCur.getString(37))){
								db.execSQL("UPDATE wo_equipment_list SET WorkRequested = ? WHERE RN = ? AND [Work Order Id] = ?", new String[]{serverData.getJSONArray(x).getString(37),
										serverData.getJSONArray(x).getString(9),
										serverData.getJSONArray(x).getString(7)});
							}
							
							break;
						}
					}
				}				
			}
			if(diff){
				// COUNT(*) alongside RN returns one row even when nothing matches, so the count
				// decides. Zero queues the server row for insertion; otherwise the matching row's
				// RN is replaced with the server RN.
				Cursor cursor = db.rawQuery("SELECT COUNT(*), RN FROM wo_equipment_list WHERE [Work Order Id] = ? AND lower([Equipment Id]) = ? ", new String[]{serverData.getJSONArray(x).getString(7),serverData.getJSONArray(x).getString(0).toLowerCase(Locale.getDefault())});
				if(cursor.moveToFirst()){
					if(cursor.getInt(0) == 0){
						newServerData.put(serverData.getJSONArray(x));
					}
					else{
						//Replace RN of flag w/ RN from server
						db.execSQL("UPDATE wo_equipment_list SET RN = ? WHERE RN = ? AND ReplacedWith != ?", new String[]{serverData.getJSONArray(x).getString(9),cursor.getString(1),serverData.getJSONArray(x).getString(9)});
					}
				}
				else{
					newServerData.put(serverData.getJSONArray(x));
				}
				cursor.close();
			}
		}
		return newServerData;
	}
	
	//Check required tables for updates. If they are different, delete existing row to allow server row to be added
	private boolean checkRequiredFields(String tableName, SQLiteDatabase db, JSONArray localRow, int[] localKeys, String[] serverKeys, int[] otherLocalKeys, String[] oldServerOthers, String[] newServerOthers) throws JSONException
	{
		// Without other fields there is nothing to compare, and no row is deleted.
		if(otherLocalKeys == null)
		{
			return false;
		}
		boolean diff = false;
		for(int y=0; y<otherLocalKeys.length; y++)
		{
			
			// The local row holds its other fields right after the key columns. A value counts as
			// different only when it equals neither the server's current value nor the new one
			// passed in. With keys a, b and other field c, a local row (a, b, c) has c at position
			// 2.
			if(!localRow.getString(localKeys.length+y).equals(oldServerOthers[y]) && !localRow.getString(localKeys.length+y).equals(newServerOthers[y]))
			{
				diff = true;
				break;
			}
		}
		if(diff)
		{
			// Column names come from the table's own column order at the key indexes. Keys {0, 2}
			// on columns RN, Name, Code give WHERE[RN] = ? AND[Code] = ?, bound to the server key
			// values.
			String query = "DELETE FROM " + tableName + " WHERE";
			Cursor table = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
			for(int x=0; x<localKeys.length; x++)
			{
				if (x != localKeys.length -1)
				{
					query += "[" + table.getColumnName(localKeys[x]) + "] = ? AND";
				}
				else
				{
					query += "[" + table.getColumnName(localKeys[x]) + "] = ?";

				}
			}
			db.execSQL(query, serverKeys);
			table.close();
			return true;
		}
		else
		{
			return false;
		}
	}

    // Uploads any files in the collateral_uploads table (or the given files) to the document store. Will
    // verify that each file was uploaded with an MD5 challenge query.
    public boolean processCollateralFolder(final Activity activity, ArrayList<String> optionalFiles) throws JSONException, IOException {
        // Makes sure the collateral folder and its .nomedia file exist before any path under it is
        // read.
        createCollaterolFolder();

        JSONArray queryList = null;
        ArrayList<String> fileNamesInTable = new ArrayList<String>();
        ArrayList<String> arrayListWONumbers = new ArrayList<String>();

        Cursor cur = null;

        boolean proceed;
        if (optionalFiles == null) {
            // Without an explicit list, selects the files of work orders whose occurrences are all
            // completed or cancelled, plus any file whose path contains the name of a Receipt or
            // Invoice collateral entry, whatever its work order status.
            cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT DISTINCT File FROM collateral_uploads, wo_list WHERE (collateral_uploads.WorkOrderId = wo_list.[Work Order Id] AND LOWER(Status) in ('completed','cancelled') AND collateral_uploads.WorkOrderId NOT in " +
                    "(SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) " +
                    "OR (File IN (SELECT collateral_uploads.File FROM wo_collateral_list, collateral_uploads WHERE Category IN ('Receipt', 'Invoice') and collateral_uploads.File LIKE '%' || wo_collateral_list.File || '%'))", null);
            proceed = true;

            // With nothing to upload, no FTP connection is made; the method still closes the
            // cursor and returns true.
            if (!cur.moveToFirst()) {
                proceed = false;
            } else {
                while (cur.isAfterLast() == false) {
                    String fileName = cur.getString(0);
                    String[] fileNameArray = fileName.split("/");

                    fileNamesInTable.add(fileName);
                    arrayListWONumbers.add(fileNameArray[fileNameArray.length - 1]);
                    cur.moveToNext();
                }
            }
        } else {
            // A cursor is opened here too, so the cur.close calls further down always have a
            // cursor to close.
            cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            proceed = true;
            for (int i = 0; i < optionalFiles.size(); i++) {
                String fileName = optionalFiles.get(i);
                String[] fileNameArray = fileName.split("/");
                fileNamesInTable.add(fileName);
                arrayListWONumbers.add(fileNameArray[fileNameArray.length - 1]);
            }
        }

        if (proceed) {
            // Stored names are relative to this folder, so a File value of 123/photo.jpg is read
            // from Collateral/123/photo.jpg.
            final String collateralFolder = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral";

            //Retrieve data from the configs table
            String hostname = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
            String username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
            String password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
            // All four keys are read with getString or getBoolean, which throw JSONException to
            // the caller when configs lacks them.
            boolean ftpsSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");

            int portnum = 21;
            // A host written as name:2121 connects to name on port 2121; without a colon, port 21
            // is used.
            if (hostname.contains(":")) {
                portnum = Integer.parseInt(hostname.split(":")[1]);
                hostname = hostname.split(":")[0];
            }

            final FTPClient client;
            if (ftpsSecure) {
                client = new FTPSClient();
            } else {
                client = new FTPClient();
            }
            // Reads on the control and data connections give up after 15 seconds.
            client.setDefaultTimeout(15000);
            client.setDataTimeout(15000);

            try {

                client.connect(hostname, portnum);
                // A refused login is turned into an IOException, so it shares the cleanup and the
                // false return below.
                if (!client.login(username, password))
                    throw new IOException("FTP login failed");
                // Binary mode transfers the bytes of images and documents unchanged.
                client.setFileType(FTPClient.BINARY_FILE_TYPE);
                client.setBufferSize(1024 * 2);
                // For FTPS, PBSZ 0 and then PROT P are sent after login, so the data connections
                // are protected as well as the control connection.
                if(ftpsSecure){
                    ((FTPSClient)client).execPBSZ(0);
                    ((FTPSClient)client).execPROT("P");
                }
            } catch (IOException e) {
                // An expired certificate gets its own dialog; any other failure only sets
                // lastErrorMessage.
                buildFTPSSLExpiredError(e, activity);
                e.printStackTrace();
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            }

            // Passive mode makes the client open each data connection to the server.
            client.enterLocalPassiveMode();

            // Each FTP reply code is collected once, for the error alert shown after the run.
            final ArrayList<Integer> uniqueReplies = new ArrayList<Integer>();
            uploadingFiles = true;
            final int size = fileNamesInTable.size();
            position = 0;

            // Polls the shared pis, position, filename and verifying fields about once a second.
            // It keeps looping until uploadingFiles is set false when the run ends.
            Thread updates = new Thread() {
                //For Transfer Rate Calculation
                private long oldBytesRead;
                // Byte counts from the previous poll. A total that differs from oldBytesTotal
                // tells the thread that a new file has started.
                private long oldBytesTotal;

                public void run() {
                    while (uploadingFiles) {
                        if(pis != null){
                            final long totalRead = pis.getTotalNumBytesRead();
                            final long totalSize = pis.getMaxNumBytes();
                            // A total equal to the last poll's means the same file is still
                            // uploading, so the rate is the bytes read since then, in KiB per
                            // poll: 8192 more bytes show as 8 kB/s.
                            if (totalSize == oldBytesTotal) {
                                final long transferRate = (totalRead - oldBytesRead) / 1024;
                                final BigDecimal transferRateBD = new BigDecimal(transferRate).setScale(0);
                                float percentageFinished = 0.0f;
                                if (totalSize != 0) {
                                    // Percentage of the stream's maximum, truncated to two
                                    // decimals; a maximum of 0 shows 0.
                                    percentageFinished = ((float) totalRead / totalSize) * 100;
                                }
                                BigDecimal percentageFinishedBD = new BigDecimal(percentageFinished).setScale(2, RoundingMode.DOWN);
                                final String message;
                                if (verifying) {
                                    message = "Remaining Files to be Uploaded: " + (size - position) + "\nVerifying File: " + filename;
                                } else {
                                    message = "Remaining Files to be Uploaded: " + (size - position) + "\nUploading File: " + filename + " (" + percentageFinishedBD + "%)" + "\nTransfer Rate: " + transferRateBD + " kB/s";
                                }
                                // Only the sync screen receives the progress text, and the
                                // activity must be a Sync here or the cast fails.
                                if (optionalFiles == null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((Sync) activity).updateFTPTransferInformation(message);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                                oldBytesRead = totalRead;
                                oldBytesTotal = totalSize;
                            } else {
                                // A new total means a new file began. The rate adds what remained
                                // of the previous file to what the new one has read: 2000 bytes
                                // left of the old file and 2048 read of the new one give 3 kB/s.
                                final long transferRate = ((oldBytesTotal - oldBytesRead) + totalRead) / 1024;
                                final BigDecimal transferRateBD = new BigDecimal(transferRate).setScale(0);
                                float percentageFinished = 0.0f;
                                if (totalSize != 0) {
                                    percentageFinished = ((float) totalRead / totalSize) * 100;
                                }
                                BigDecimal percentageFinishedBD = new BigDecimal(percentageFinished).setScale(2, RoundingMode.DOWN);
                                final Message msg = new Message();
                                msg.what = -1;
                                final String message = "Remaining Files to be Uploaded: " + (size - position) + "\nUploading File: " + filename + " (" + percentageFinishedBD + "%)" + "\nTransfer Rate: " + transferRateBD + " kB/s";
                                if (optionalFiles == null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((Sync) activity).updateFTPTransferInformation(message);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                                oldBytesRead = totalRead;
                                oldBytesTotal = totalSize;
                            }
                        }

                        try {
                            Thread.sleep(975);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            updates.start();

            // connected goes false only on a timeout, or when the reply code cannot be read;
            // errors records that at least one upload failed.
            boolean connected = true;
            boolean errors = false;
            // Files are handled in list order. A lost connection stops the loop, and the remaining
            // records wait for a later run.
            for (int i = 0; i < fileNamesInTable.size(); i++) {
                if (!connected) {
                    break;
                }

                //Try up to 5 times per file
                for (int j = 0; j < 5; j++) {
                    // Each attempt checks for the file again, so a file deleted in the meantime
                    // loses its record and is not retried.
                    AndroidFile file = new AndroidFileImpl();
                    String collateralFilePath = collateralFolder + "/" + fileNamesInTable.get(i);

                    //If the file no longer exists, drop its record from collateral_uploads
                    if (!file.fileExists(collateralFilePath)) {
                        TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM collateral_uploads WHERE File = ?", new String[]{fileNamesInTable.get(i)});
                        break;
                    }

                    verifying = false;

                    pis = new ProgressInputStream(new FileInputStream(collateralFilePath), file.getFileSize(collateralFilePath)*2);

                    String shortenedFileName = fileNamesInTable.get(i);
                    // Only the part after the first slash is kept: 123/photo.jpg becomes
                    // photo.jpg, and is uploaded as PENDING.photo.jpg.
                    if (shortenedFileName.contains("/")) {
                        String[] fileNameArray = fileNamesInTable.get(i).split("/");
                        shortenedFileName = fileNameArray[1];
                    }

                    String md = "";

                    shortenedFileName = "PENDING." + shortenedFileName;

                    filename = shortenedFileName;

                    try {
                        boolean stored;
                        try {
                            // The stream is closed whether or not storeFile succeeds. A false
                            // result without an exception starts the next attempt.
                            stored = client.storeFile(shortenedFileName, pis);
                        } finally {
                            pis.close();
                        }
                        if (stored) {

                            verifying = true;
                            //Once the stream has been stored to the server, create an MD5 hash from the bytes in the file for the MD5 hash check
                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                //Reset the digest so only this file's bytes are hashed
                                md5.reset();
                                md5.update(file.getBytesFromFile(collateralFilePath));
                                byte[] digest = md5.digest();
                                // BigInteger drops leading zero digits, so a digest starting with
                                // byte 0x0A gives 31 hex digits; the loop adds one 0 back to reach
                                // 32.
                                md = new BigInteger(1, digest).toString(16);
                                //Append 0's if necessary
                                while (md.length() < 32) {
                                    md = "0" + md;
                                }
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "NoSuchAlgorithmException thrown.");
                                // A hashing failure starts a new attempt, which uploads the file
                                // again.
                                continue;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Exception thrown when creating md hash.");
                                continue;
                            }

                            queryList = new JSONArray();
                            // The query pendingTest@<remote name> is sent together with the hash;
                            // the reply's pendingTest value decides whether the record is removed.
                            queryList.put("pendingTest@" + shortenedFileName);
                            String payload = "payload=";
                            try {
                                payload += getMDHashRequest(queryList, md);
                            } catch (Exception e) {
                                Log.d("TA: Errors", "Error in constructing download request");
                                lastErrorMessage = "Error in constructing download request";
                                // Failing to build or send the check abandons the whole run: the
                                // progress thread is stopped and the connection closed before
                                // returning false.
                                cur.close();
                                uploadingFiles = false;
                                client.logout();
                                client.disconnect();
                                return false;
                            }

                            String response = "";
                            try {
                                response = DroidHttpRequest.sendHttpRequest(url, payload, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Error in sending http request for download document request");
                                lastErrorMessage = "Error in sending http request for download document request";
                                cur.close();
                                uploadingFiles = false;
                                client.logout();
                                client.disconnect();
                                return false;
                            }

                            try {
                                JSONObject responseJSON = new JSONObject(response);

                                // The verdict is read from with.run_queries.pendingTest.
                                JSONObject results = responseJSON.getJSONObject("with").getJSONObject("run_queries");

                                //If the file is uploaded and verified, we want to delete the collateral_uploads record associated with this collateral
                                //If it is not, we want to keep the record so that we can attempt to upload again at a later date.
                                if (results.getString("pendingTest").equals("success")) {
                                    // Only a reply of success removes the record. Any other value
                                    // keeps it for a later run, and no further attempt is made in
                                    // this one.
                                    TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM collateral_uploads WHERE File = ?", new String[]{fileNamesInTable.get(i)});
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unreadable reply ends the attempts for this file, and its
                                // record stays.
                                break;
                            }

                            verifying = false;
                            break;
                        }
                    } catch (IOException e) {
                        // An exception whose text is exactly java.net.SocketTimeoutException stops
                        // all uploads. Any other records the server's reply code once and tries
                        // the same file again, up to five attempts in all.
                        if (!e.toString().equals("java.net.SocketTimeoutException")) {
                            try {
                                boolean isUnique = true;
                                for (int k = 0; k < uniqueReplies.size(); k++) {
                                    if (client.getReply() == uniqueReplies.get(k)) {
                                        isUnique = false;
                                        break;
                                    }
                                }

                                if (isUnique) {
                                    uniqueReplies.add(client.getReply());
                                }

                                errors = true;
                                continue;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        //Stop uploading on a timeout or when the FTP reply can't be read
                        connected = false;
                        break;
                    }
                }
                // position moves on whether the file was uploaded, skipped or failed, so the
                // remaining count keeps falling.
                position += 1;
            }

            // Clearing the flag ends the progress thread's loop after its current sleep.
            uploadingFiles = false;
            client.logout();
            client.disconnect();
            if (errors) {
                // Codes are listed as [550], [451], in the order they were first seen.
                String alertMessage = "An error occurred during the FTP transfer - please contact technical support with the following FTP error codes:\n\n";
                for (int i = 0; i < uniqueReplies.size(); i++) {
                    if (i == 0) {
                        alertMessage += "[" + uniqueReplies.get(i) + "]";
                    } else {
                        alertMessage += ", [" + uniqueReplies.get(i) + "]";
                    }
                }

                // From the sync screen, the message goes to Sync.handleFTPError; otherwise a
                // dialog is shown on the given activity.
                if (optionalFiles == null) {
                    alertMessage += "\n\nThe sync will continue in the background.";
                    final String messageToPass = alertMessage;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((Sync) activity).handleFTPError(messageToPass);
                        }
                    });
                } else {
                    final String messageToPass = alertMessage;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle("Error")
                                    .setMessage(messageToPass + "Would you like to retry sending the files?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                        }
                                    })
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                        }
                                    })
                                    .setCancelable(false).show();
                        }
                    });
                }
            }
        }

        cur.close();
        // Returns true even when some files failed; those files keep their collateral_uploads
        // records.
        return true;
    }

    /**
     * Creates the Collateral folder and an empty .nomedia file in it, which keeps Android's media
     * scanner from indexing the folder. A failure to write .nomedia is only logged, and the method
     * returns true.
     */
    private boolean createCollaterolFolder() {
        //Create the Collateral folder at the root of the standard TA folder
        AndroidFile file = new AndroidFileImpl();
        Log.d("TA: Notifications", "Creating collaterol folder if necessary");
        if (!file.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral")) {
            file.createDirectory(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral");
        }
        Log.d("TA: Notifications", "Creating .nomedia file if necessary");
        try {
            if( !file.fileExists(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/.nomedia")){
                file.writeToFile(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/.nomedia", "");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return true;

    }

    /**
     * Removes completed or cancelled work orders older than the retention period and
     * purges orphan records.
     *
     * @throws JSONException
     * @throws ParseException
     */
    public void removeOldCompletedWorkOrders() throws JSONException, ParseException {

        // Completion dates are stored as yyyy-MM-dd and parsed with this format; any other format
        // throws ParseException to the caller.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Only work orders whose occurrences are all completed or cancelled qualify.
        Cursor cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT [Work Order Id], [Date Scheduled], DateCompleted  FROM wo_list WHERE (LOWER(Status) = 'completed' OR LOWER(Status) = 'cancelled') AND [Work Order Id] NOT IN (SELECT [Work Order Id] FROM wo_list WHERE LOWER(Status) != 'completed' AND LOWER(Status) != 'cancelled')", null);

        // getInt throws JSONException if configDaysToRetainCompletedWOs is missing.
        int daysBeforeDeleting = TechAnywhereDroid.configs.getInt("configDaysToRetainCompletedWOs");

        Calendar cal = Calendar.getInstance();
        // The cutoff keeps the current time of day. With 30 days, a work order completed 30 days
        // ago counts from midnight of that day, which lies before the cutoff, so it is removed;
        // one completed 29 days ago is kept.
        cal.add(Calendar.DATE, -daysBeforeDeleting);
        Date currentTimeMinusDays = cal.getTime();

        ArrayList<String> completedWOsWithNoIncompleteOccurrence = new ArrayList<String>();
        JSONObject partsObjectToOptimizeSearch = new JSONObject();

        if (cur.moveToFirst()) {

            while (cur.isAfterLast() == false) {
                // The JSON object serves as a map from work order id to the latest DateCompleted
                // among its occurrences. The first row of an id adds that id to the list.
                if (partsObjectToOptimizeSearch.isNull(cur.getString(0))) {
                    completedWOsWithNoIncompleteOccurrence.add(cur.getString(0));

                    JSONObject datePlusDateCompletedObject = new JSONObject();
                    datePlusDateCompletedObject.put("date", cur.getString(2));

                    partsObjectToOptimizeSearch.put(cur.getString(0), datePlusDateCompletedObject);


                } else {
                    Date completedDate = format.parse(cur.getString(2));
                    Date currentGreatestDate = format.parse(partsObjectToOptimizeSearch.getJSONObject(cur.getString(0)).getString("date"));
                    // A later occurrence replaces the stored date only when it completed later.
                    if (currentGreatestDate.before(completedDate)) {
                        partsObjectToOptimizeSearch.getJSONObject(cur.getString(0)).put("date", cur.getString(2));
                    }
                }

                cur.moveToNext();
            }

        }

        for (int i = 0; i < completedWOsWithNoIncompleteOccurrence.size(); i++) {
            Date dateToCheckAgainst = format.parse(partsObjectToOptimizeSearch.getJSONObject(completedWOsWithNoIncompleteOccurrence.get(i)).getString("date"));
            // A work order is removed when the latest completion among its occurrences is older
            // than the cutoff.
            if (currentTimeMinusDays.after(dateToCheckAgainst)) {
                removeWorkOrderFromHistory(completedWOsWithNoIncompleteOccurrence.get(i));
            }
        }

        ArrayList<String> viableArrayList = TechAnywhereDroid.getListOfTablesForPurging();

        for (int i = 0; i < viableArrayList.size(); i++) {

            String table = viableArrayList.get(i);

            // These tables use Query.deleteSpecialOrphanRecords; every other purge table uses
            // deleteOrphanRecords.
            if (table.equals("wo_call_script_list") || table.equals("wo_pm_parts_list") || table.equals("wo_pm_tasks_list") || table.equals("temp_document_tracking_list") || table.equals("wo_requisitioning_parts_list") || table.equals("wo_technician_list") || table.equals("work_performed_list")) {
                TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteSpecialOrphanRecords(table));
            } else {
                TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteOrphanRecords(table));
            }
        }

        //Delete the orphan data from wo_requirement_list
        TechAnywhereDroid.getDatabase(context).execSQL(Query.deleteOrphanRecordsByWOTechRn("wo_requirement_list"));

        cur.close();

    }

	/**
	 * Handles the mass download of documents with a batch download and an
	 * FTP transfer when checking if the documents needs to be updated or not.
	 */
	public boolean downloadDocuments(final Activity activity, final TextView errorText) throws JSONException{
		// DOWNLOAD DOCUMENTS
		JSONArray queryList = new JSONArray();
		JSONArray fileLocations = new JSONArray();
		// Each document's server path is built from this directory, so without it no request can
		// be formed.
		if (TechAnywhereDroid.configs.isNull("configAttachmentsDirectory")) {
			Log.d("TA: Errors", "Config for Attachments Directory not properly set");
			lastErrorMessage = "Config for Attachments Directory not properly set";
			return false;
		}
		String attachDir = TechAnywhereDroid.configs.getString("configAttachmentsDirectory");

		Cursor cursor;
		cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT FileLocation FROM static_document_list", null);
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false){
				fileLocations.put(cursor.getString(0));
				String fileLoc = attachDir + "\\" + cursor.getString(0);
				queryList.put("file_attachment@" + fileLoc);
				cursor.moveToNext();
			}
			cursor.close();
			String downloadRequest = "";
			try {
				downloadRequest = "payload=" + getDownloadRequest(queryList);;
			} catch (Exception e) {
				Log.d("TA: Errors", "Error in constructing download request");
				lastErrorMessage = "Error in constructing download request";
				return false;
			}
			String response = "";
			try {
				response = DroidHttpRequest.sendHttpRequest(url, downloadRequest, "");
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.d("TA: Errors", "Error in sending http request for download document request");
				lastErrorMessage = "Error in sending http request for download document request";
				return false;
			}
			JSONObject responseObj = new JSONObject(response);
			// An error reply means no file was placed on the FTP server. It is reported in
			// lastErrorMessage, but the method returns true.
			if (responseObj.getJSONArray("call").getString(0).equals("error")) {
				Log.d("TA: Errors", "Files not moved to FTP location");
				lastErrorMessage = "No files moved to the FTP location";
				return true;
			}
			
			// Downloads are cached in the Cache folder, created here together with a .nomedia file
			// if missing.
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache");
			if(!f.exists()) {
				f.mkdir();
			}
			
			File noMedia = new File(Environment.getExternalStorageDirectory().getPath() + 
					"/lorrilia/TechAnywhere/Cache/.nomedia");
			try{
				if(!noMedia.exists()){
					noMedia.createNewFile();
				}
			}catch (IOException e){
				e.printStackTrace();
			}
			
			f.list();
			Long maxLastModified = (long) 0;
			String files[] = null;
			JSONArray filesNeedingDownload = new JSONArray();
			files = f.list();
			String pathName = f.toString();
			for (int y = 0; y < fileLocations.length(); y++) {
				String fileName = fileLocations.getString(y);
				String experimentStringArray[] = fileName.split("\\.");
				// Only names with exactly one dot, like manual.pdf, are considered; other names
				// are skipped.
				if (experimentStringArray.length != 2) {
					continue;
				}
				String newString = experimentStringArray[0];
				String newArray[]= new String[1];
				newArray[0] = fileLocations.getString(y);
				maxLastModified = (long) 0;
				Cursor lastModifiedCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT DateLogged, TimeLogged FROM static_document_list WHERE FileLocation = ?", newArray);
				if (lastModifiedCursor.moveToFirst()) {
					
					String date = lastModifiedCursor.getString(0);
					String time = lastModifiedCursor.getString(1);
					// DateLogged and TimeLogged are joined into one number once - and : are
					// removed, so a later date and time compare larger as long as both fields have
					// fixed widths.
					String number = date.replaceAll("-", "") + time.replace(":", "");
					maxLastModified = Long.parseLong(number);
					// The loop starts again from the first row, so the newest pair among all rows
					// with this FileLocation is found.
					while (lastModifiedCursor.isAfterLast() == false) {
						number = lastModifiedCursor.getString(0).replaceAll("-", "") + lastModifiedCursor.getString(1).replace(":", "");
						if(Long.parseLong(number) > maxLastModified){
							date = lastModifiedCursor.getString(0);
							time = lastModifiedCursor.getString(1);
							maxLastModified = Long.parseLong(number);
						}
						lastModifiedCursor.moveToNext();
					}
					maxLastModified = Long.parseLong(date.replaceAll("-", "") + time.replace(":", ""));

					// A cached copy older than the newest logged version is deleted and downloaded again
					boolean download = true;
					// A cached file starting with the document's base name carries its logged date
					// and time after underscores, as in name_date_time.ext written below. An older
					// cached copy is deleted and downloaded again; a current one means no
					// download.
					for (int r = 0; r < files.length; r++){
						if (files[r].startsWith(newString)) {
							String stringArray[] = files[r].split("\\.");
							String[] dateModifiedArray = stringArray[0].split("_");
							// Index 1 is the date, with dashes removed, and index 2 the time,
							// already without colons; together they match the number built from
							// the database.
							long dateModified = Long.parseLong(dateModifiedArray[1].replaceAll("-", "") + dateModifiedArray[2]);
							if (dateModified < maxLastModified) {
								File toDelete = new File(pathName + "/" + files[r]);
								toDelete.delete();
								download = true;
								break;
							} else {
								download = false;
							}
						}
					}

					// A document with no cached copy at all is downloaded too, since download
					// starts as true.
					if (download == true) {
						JSONObject json = new JSONObject();
						json.put("FileName", fileName);
						json.put("DateLogged", date);
						json.put("TimeLogged", time);
						filesNeedingDownload.put(json);
					}
				}
				lastModifiedCursor.close();
			}

			FTPClient ftp;
			String server = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
			String username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
			String password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");
			boolean secureFTP = TechAnywhereDroid.configs.getBoolean("configFTPSecure");
			if(secureFTP){
				ftp = new FTPSClient();
			}else{
				ftp = new FTPClient();
			}
			ftp.setDefaultTimeout(15000);
			ftp.setDataTimeout(15000);
			int port = 21;
			// Same host:port handling as the upload: name:2121 means port 2121, otherwise port 21.
			if (server.contains(":")) {
				port = Integer.parseInt(server.split(":")[1]);
				server = server.split(":")[0];
			}
			
			try {
			    ftp.connect(server, port);
			    // Login, binary mode and FTPS protection follow the same setup as
			    // processCollateralFolder.
			    if(!ftp.login(username, password))
			    	throw new IOException("FTP login failed");
			    ftp.setFileType(FTP.BINARY_FILE_TYPE);
			    ftp.setBufferSize(2048);
			    if(secureFTP){
			    	((FTPSClient) ftp).execPBSZ(0);
			    	((FTPSClient) ftp).execPROT("P");
			    }
			}catch(IOException ie){
				buildFTPSSLExpiredError(ie, activity);
				ie.printStackTrace();
				if(ftp.isConnected()){
					try {
						ftp.disconnect();
					} catch (IOException e) {
					}
				}
				return false;
			}

			ftp.enterLocalPassiveMode();
			downloadingFiles = true;
			
			// Shows the transfer rate by measuring the growth of the cache directory every second
			Thread thread1 = new Thread(){
				// -1 marks the first poll, which only records the starting size.
				private long oldDirectorySize = -1;
				public void run(){
					while(downloadingFiles){
						File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + 
								"/lorrilia/TechAnywhere/Cache");
						Long currentDirectorySize = new AndroidFileImpl().getDirectorySize(cacheDir);
						if(oldDirectorySize == -1){
							oldDirectorySize = currentDirectorySize;
						}else{
							// Growth of the cache folder since the last poll, in KiB: 1 MiB more
							// shows as 1024 kB/s.
							Long kiloBytes = (currentDirectorySize - oldDirectorySize) / 1024;
							final BigDecimal finalKiloBytes = new BigDecimal(kiloBytes).setScale(0);
							activity.runOnUiThread(new Runnable(){
								public void run(){
									// Keeps every line except the last and replaces the last line
									// with the transfer rate.
									String[] split = errorText.getText().toString().split("\n");
									String finalErrorString = "";
									for(int z=0;z<split.length-1;z++){
										finalErrorString += split[z] + "\n";
									}
									finalErrorString+="Transfer Rate: " + String.valueOf(finalKiloBytes) + " kB/s";
									errorText.setText(finalErrorString);
									errorText.setVisibility(View.VISIBLE);
								}
							});
							oldDirectorySize = currentDirectorySize;
						}
						
						try {
							sleep(975);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			ArrayList<Integer> errorCodes = new ArrayList<Integer>();
			boolean anyErrors = false;
			thread1.start();
			for(int b=0;b<filesNeedingDownload.length();b++){
				JSONObject json = filesNeedingDownload.getJSONObject(b);
				final String fileName = json.getString("FileName");
				String splitArray[] = fileName.split("\\.");
				if(splitArray.length == 2){
					// The local name embeds the logged date and the colon-free time, as in
					// manual_<date>_<time>.pdf, which the freshness check above parses back.
					File oF = new File(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
							json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
					// Canonical paths are compared, so a document name whose resolved path falls
					// outside the cache folder is logged and skipped.
					if (!isInsideDirectory(f, oF)) {
						Log.d("TA: Errors", "Document path outside of the cache directory: " + fileName);
						continue;
					}
					FileOutputStream fos = null;
					
					final int j = b;
					final int size = filesNeedingDownload.length();
					activity.runOnUiThread(new Runnable(){
						public void run(){
							String[] split = errorText.getText().toString().split("\n");
							// Shows how many downloads remain and keeps the last line, where the
							// rate thread writes.
							String finalErrorString = "Remaining Files to be Downloaded: " + (size-j) + "\n" +
									"Downloading File: " + fileName + "\n" +
									split[split.length-1];
							errorText.setText(finalErrorString);
							errorText.setVisibility(View.VISIBLE);
						}
					});
					try {
						String remoteFileName = fileName;
						// The listing call only checks the remote file: if it fails, an exception
						// is thrown before the local file is created.
						ftp.mlistFile(fileName).getTimestamp().getTime().getTime();
						fos = new FileOutputStream(oF);
						ftp.retrieveFile(remoteFileName, fos);
					} catch (IOException e1) {
						// A failed download removes its partial file, so the freshness check will
						// not take it for a current copy.
						new AndroidFileImpl().deleteFile(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
					json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
						// A timeout stops all further downloads; any other error records its reply
						// code once and moves on to the next file.
						if(e1.toString().equals("java.net.SocketTimeoutException")){
							break;
						}
						boolean addToArray = true;
						try {
							for(int y=0;y<errorCodes.size();y++){
								if(ftp.getReply() == errorCodes.get(y)){
									addToArray = false;
									break;
								}
							}
							if(addToArray){
								errorCodes.add(ftp.getReply());
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
						anyErrors = true;
					}catch (Exception e){
						new AndroidFileImpl().deleteFile(pathName + "/" + splitArray[0] + "_" + json.getString("DateLogged") + "_" +
								json.getString("TimeLogged").replaceAll(":", "") + "." + splitArray[1]);
						if(e.toString().equals("java.net.SocketTimeoutException")){
							break;
						}
						boolean addToArray = true;
						try {
							for(int y=0;y<errorCodes.size();y++){
								if(ftp.getReply() == errorCodes.get(y)){
									addToArray = false;
									break;
								}
							}
							if(addToArray){
								errorCodes.add(ftp.getReply());
							}
						} catch (IOException e2) {
							e2.printStackTrace();
							break;
						}
						anyErrors = true;
					} finally {
						try {
							// The output stream is closed on every path.
							if(fos != null) fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Ends the rate thread's loop.
			downloadingFiles = false;

			try {
				ftp.logout();
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(anyErrors){
				String errorMessage = "An error occurred during the FTP transfer - please contact technical support with the following FTP error codes:\n\n";
				for(int b=0;b<errorCodes.size();b++){
					if(b==0){
						errorMessage+= "[" + errorCodes.get(b) + "]";
					}else{
						errorMessage+= ", [" + errorCodes.get(b) + "]";
					}
				}
				errorMessage+= "\n\nThe sync will continue in the background.";
				final String finalMessage = errorMessage;
				activity.runOnUiThread(new Runnable(){
					public void run() {
						// No alert is shown if the screen is already closing.
						if(!activity.isFinishing()){
							((Sync) activity).buildFTPErrorAlert(finalMessage);
						}
					}
				});
			}
		}
		cursor.close();
		// Returns true when the transfer ran, even with failed files, and also when
		// static_document_list is empty.
		return true;
	}
	
	/**
	 * The separator appended to the folder path keeps a sibling such as Cache2 from passing as
	 * inside Cache. An IOException while resolving either path counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void buildFTPSSLExpiredError(final IOException e, final Activity activity){
		// The class is compared exactly, so only an SSLHandshakeException itself, not a subclass,
		// gets the dialog.
		if(e.getClass() == SSLHandshakeException.class){
			// Sync keeps a flag for an FTP error already on screen, so a second failure does not
			// open a second dialog.
			if(activity.getClass() == Sync.class && ((Sync)activity).getFTPError()){
				return;
			}
			lastErrorMessage = "no-show";
			activity.runOnUiThread(new Runnable(){
				public void run() {
					String addendum = "";
					if(activity.getClass() == Sync.class){
						addendum = "The sync will continue in the background.";
					}
					AlertDialog builder2 = new AlertDialog.Builder(activity)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle("Error")
							.setMessage("FTP SSL certificate has expired. Please contact technical support with this error message. "+addendum)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// OK clears that flag and, if the sync has finished in the
									// meantime, closes the screen with result 1.
									if(activity.getClass() == Sync.class){
										((Sync) activity).setFTPError(false);
										if(((Sync) activity).getFinished()){
											activity.setResult(1);
											activity.finish();
										}
									}
								}
							})
							.setCancelable(false)
							.show();
				}
			});
		}else{
			// Any other failure only leaves a generic message.
			lastErrorMessage = "FTP error happened that's what";
		}
	}

	/**
	 * Returns the MD5 hash of the given file as a 32 digit hex string, or null on error.
	 */
	public static String getMDHash(String fileName){
		MessageDigest input = null;
		String filePath = fileName;
		AndroidFile androidFile = new AndroidFileImpl();
		try {
			//If this throws an exception, no such algorithm        
			input = MessageDigest.getInstance("MD5");        
			//Resets the Digest so we can re-use it with other bytes.
			input.reset(); 
			// The whole file is read into memory at once before hashing.
			byte bytes[] = androidFile.getBytesFromFile(filePath);
			input.update(bytes);
			byte[] resultByte = input.digest();


			BigInteger bi = new BigInteger(1, resultByte);       
			String finalResult = bi.toString(16);
			
			// Restores the leading zeros that BigInteger drops: a 30-digit value gets two.
			while (finalResult.length() < 32) {
				finalResult = "0" + finalResult;
			}
			return finalResult;
		} catch (NoSuchAlgorithmException e) {        
			e.printStackTrace();
			Log.d("TA: Errors", "NoSuchAlgorithmException thrown.");
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("TA: Errors", "Exception thrown when creating md hash.");
			return null;
		}
	}

	/**
	 * Same request as getDownloadRequest plus a hash field. It is static, so it reads the
	 * credentials from TechAnywhereDroid rather than from an instance. mainObj and withObj share
	 * holderObj, and the password is added after logging, so only the returned copy carries it.
	 */
	public static String getMDHashRequest(JSONArray queryList, String hash) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONObject withObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		holderObj.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		holderObj.put("query_list", queryList);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		holderObj.put("hash", hash);
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);

		Log.d("TA: Downloads Request", "Download Request:" + mainObj.toString());
		holderObj.put("password", TechAnywhereDroid.TechnicianPassword);
		withObj.put("with", holderObj);
		withObj.put("call", callArray);

		return URLEncoder.encode(withObj.toString(), "UTF-8");
	}

	/**
	 * Builds the URL-encoded run_queries request for the given query list.
	 */
	public String getDownloadRequest(JSONArray queryList) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONObject withObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		// Version fields and the query list go in first; the password joins only after the log
		// line, as in getMDHashRequest.
		holderObj.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		holderObj.put("query_list", queryList);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);

		Log.d("TA: Downloads Request", "Download Request:" + mainObj.toString());
		holderObj.put("password", TechAnywhereDroid.TechnicianPassword);
		withObj.put("with", holderObj);
		withObj.put("call", callArray);

		return URLEncoder.encode(withObj.toString(), "UTF-8");
	}

	/**
	 * Authenticates the technician by sending a run_queries call to the server.  If
	 * successful the tech_info_list will be populated.
	 */
	public LoginHelper authenticateTech(String techId, String password) throws JSONException, UnsupportedEncodingException{
		JSONObject mainObj = new JSONObject();
		JSONArray callArray = new JSONArray();
		JSONArray queryList = new JSONArray();
		JSONObject holderObj = new JSONObject();

		callArray.put("run_queries");
		queryList.put("tech_info_list_3");
		holderObj.put("tchncn_id", techId);
		holderObj.put("password", password);
		holderObj.put("applicationName", "TechAndroid");
		holderObj.put("majorVersionNumber", "4.4");
		holderObj.put("expectedDatastoreVersion", "064");
		holderObj.put("buildNumber", "013");
		holderObj.put("dateQualifier", "");
		holderObj.put("expectedServerDatabaseRevisionLevel", "436");
		// Device details are sent only with authentication: the SDK level, and the manufacturer
		// followed by the model.
		holderObj.put("androidVersion", Build.VERSION.SDK_INT);
		holderObj.put("androidDevice", Build.MANUFACTURER + " " + Build.MODEL);
		holderObj.put("query_list", queryList);
		mainObj.put("with", holderObj);
		mainObj.put("call", callArray);
		// This request carries the password given as a parameter and is not logged.
		String tempRequest = URLEncoder.encode(mainObj.toString(), "UTF-8");

		String request = "payload=" + tempRequest;
		String response = "";
		try {
			response = DroidHttpRequest.sendHttpRequest(url, request, "");
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.d("TA: Errors", "Error in atttempting to send request for authentication");
			lastErrorMessage = "Could not connect to the host.  Please make sure you have entered the correct host and that you have Internet connectivity.";
			return new LoginHelper(false, null);
		}
		JSONObject responseJSON = new JSONObject(response);
		if(responseJSON.getJSONArray("call").getString(0).equals("error")){
			// In an error reply, with is an array, and its first string becomes the message.
			lastErrorMessage = responseJSON.getJSONArray("with").getString(0);
			return new LoginHelper(false, null);
		}
		String[] sql;
		JSONArray qResults = new JSONArray();
		// A full login returns tech_info_list_3 under run_queries. The table is replaced, and the
		// first tech_id becomes TechnicianId and is stored in persistent_dictionary under tech_id,
		// with the old entry removed first.
		if(!responseJSON.getJSONObject("with").getJSONObject("run_queries").isNull("tech_info_list_3")){
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM tech_info_list");
			sql = SQLiteConnection.buildInsertSQL("tech_info_list", null,
					responseJSON.getJSONObject("with").getJSONObject("run_queries").getJSONArray("tech_info_list_3"));
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
			String[] bindings2 = {"tech_id"};
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", bindings2);
			Cursor cursor;
			cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT tech_id FROM tech_info_list", null);
			if (cursor.moveToFirst()) {
				TechAnywhereDroid.TechnicianId = cursor.getString(0);
				JSONArray dataArray3 = new JSONArray();
				JSONArray innerDataArray2 = new JSONArray();
				innerDataArray2.put("tech_id");
				innerDataArray2.put(TechAnywhereDroid.TechnicianId);
				dataArray3.put(innerDataArray2);
				sql = SQLiteConnection.buildInsertSQL("persistent_dictionary", null, dataArray3);
				SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
				cursor.close();
			}else{
				cursor.close();
				lastErrorMessage = "Error in response from server - Please contact technical support.";
				return new LoginHelper(false, null);
			}
			return new LoginHelper(true, LoginHelper.LoginType.FULL);
		}else if(!responseJSON.getJSONObject("with").getJSONObject("run_queries").isNull("dbfleet_data")){
			JSONObject withResponseJSON = responseJSON.getJSONObject("with");
			JSONArray tempJSONArray = withResponseJSON.getJSONArray("tech_info");
			String raqs = withResponseJSON.getString("raqs");
			processRAQTableRequest(raqs);
			// The technician's own config is read under this id, as the full login sets it.
			TechAnywhereDroid.TechnicianId = tempJSONArray.getJSONArray(0).getString(6);
			getConfigForTech();
			String[] techIdBinding = {"tech_id"};
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", techIdBinding);
			String[] insertParams = {"tech_id", tempJSONArray.getJSONArray(0).getString(6)};
			TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", insertParams);
			TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM tech_info_list");
			sql = SQLiteConnection.buildInsertSQL("tech_info_list", null, tempJSONArray);
			SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), sql);
			// This path also replaces tech_info_list with tech_info and returns the second login
			// type.
			return new LoginHelper(true, LoginHelper.LoginType.DBFLEET_ONLY);
		}
		Log.d("TA: Errors", "No tech info list could be found");
		lastErrorMessage = "No tech info list could be found";
		// A reply containing neither key is treated as a failed login.
		return new LoginHelper(false, null);
	}

	/**
	 * Asks the server for the expected client version and returns true only when it equals this
	 * build's 4.4064 once dots are removed. Any failure to send or parse returns false with a
	 * message.
	 */
	public boolean getRevisionLevelInformation() throws JSONException, UnsupportedEncodingException
	{
		// make a request to the server, using application version number so easier to determine 
		// if update needed.		
		JSONObject rootObject = new JSONObject();
		JSONArray requestFunctions = new JSONArray();
		JSONObject withObject = new JSONObject();
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("dateQualifier", "");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		
		requestFunctions.put("returnAndroidVersion");
		
		rootObject.put("with", withObject);
		rootObject.put("call", requestFunctions);
			
		String payLoad = "payload=";
		
		// we will need this for the send
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		JSONObject buildInformationJSONObject;
		
		try
		{
			String responseStr = "";
			//send the request and get the response
			responseStr = DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
			
			// create json objet
			buildInformationJSONObject= new JSONObject(responseStr);
			
			// look at the server major version number
			String serverVersionInfo = buildInformationJSONObject.getJSONObject("with").getJSONObject("returnAndroidVersion").getString("expected_version");			
			// now remove the dots
			serverVersionInfo = serverVersionInfo.replaceAll("\\.", "");
			
			// major version followed by datastore version
			String clientVersionInfo = "4.4064";
			clientVersionInfo = clientVersionInfo.replaceAll("\\.", "");
			
			// Compared as integers: a server value of 4.4.064 becomes 44064 and matches, while
			// 4.4.64 becomes 4464 and does not. A value containing letters throws and returns
			// false.
			int serverVersionAsInt = Integer.parseInt(serverVersionInfo);
			int clientVersionAsInt = Integer.parseInt(clientVersionInfo);
			
			if(serverVersionAsInt == clientVersionAsInt)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			Log.d("TA: Errors", "Error in sending request for revision level information");
			lastErrorMessage = "Error in sending request for revision level information";
			return false;
		}
		
	}
	/**
	 * Fetches <client number>/customFiles.zip from the FTP host in configs and unpacks it into the
	 * Temp/customFiles folder. If that folder exists and ignoreZipFileExisting is false, it
	 * returns true without downloading. It returns false for missing configs, a refused login or a
	 * connection error.
	 */
	public boolean downloadCustomFiles(boolean ignoreZipFileExisting)
	{
		//here we need to get FTP information from configs table.  That has client number, ftp_host, ftp_username, and ftp_password.
		//well be downloading customFiles.zip
		AndroidFile fileObj = new AndroidFileImpl();
		if(!fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp"))
		{
			fileObj.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp");
		}
		
        File mediaNoFile = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/.nomedia"); 
        if (!mediaNoFile.exists())
        {
        	try
        	{
        		 mediaNoFile.createNewFile();
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        	}
        }
		
		// Only the folder's existence is checked, not its contents.
		if(fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+
								"/lorrilia/TechAnywhere/Temp/customFiles")
			&& !ignoreZipFileExisting)
		{
			//already have files, nothing to download
			return true;
		}
		
		JSONObject configJSON = TechAnywhereDroid.configs;
		String clientNumber, server, username, password, installFile, ftpdir, fileName;
		try
		{
			// These FTP keys differ from the configDBExchangeFTP keys used for collateral and
			// documents.
			clientNumber = configJSON.getString("configDBClientNumber");
			server = configJSON.getString("configFTPHost");
			username = configJSON.getString("configFTPUsername");
			password = configJSON.getString("configFTPPassword");			
		}
		catch(JSONException e)
		{
			lastErrorMessage = "Error in configs - missing client number or FTP settings.  Please contact technical support";
			e.printStackTrace();
			return false;
		}
		
		ftpdir = clientNumber;
		installFile = "customFiles.zip";
		fileName = ftpdir + "/" + installFile;
		String ftpFilePath = fileName;
		String localFilePath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles.zip";
		
		
		FTPClient fptClient = new FTPClient();
		
		try
		{
			// connect with only a host uses the default FTP port 21, and this client is always
			// plain FTP.
			fptClient.connect(server);
			
			if(fptClient.login(username, password))
			{
				fptClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				
				fptClient.enterLocalPassiveMode();
				
				// The output stream is closed even when the transfer throws.
				FileOutputStream outputStream = new FileOutputStream(localFilePath);
				try
				{
					fptClient.retrieveFile(ftpFilePath, outputStream);
				}
				finally
				{
					outputStream.close();
				}
			}
			else
			{
				return false;
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// The connection is closed on every exit from the block above.
			if(fptClient.isConnected())
			{
				try
				{
					fptClient.disconnect();
				}
				catch(IOException e)
				{
				}
			}
		}
		
		//unzip the download and then delete the zip
		//make sure that copy of zip file exists in directories
		if(fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip"))
		{
			// The old folder is removed before unpacking, so files dropped from the new archive do
			// not remain.
			try
			{
				fileObj.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.d("TA: Errors", "Could not delete custom files folder. Error: " + e.toString());
			}
			
			Zip zip = new Zip();
			zip.shouldRun = true;
			String targetDirectory = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/";
			String targetZipFile = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip";
			try
			{
				fileObj.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}			
			fileObj.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			zip.unzip(targetDirectory, targetZipFile);
			File customFilesDir = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			// Each unpacked folder gets its own .nomedia file, so the media scanner skips all of
			// them.
			createNoMediaFileForDirectory(customFilesDir);  
			// The archive is deleted after unpacking; the folder left behind is what the early
			// return above checks for.
			fileObj.deleteFile(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip");
			
		}
		
		return true;
		
		
	}
	
	/**
	 * Searches sites on the server and returns the raw reply text. Each empty criterion becomes %,
	 * the wildcard, and the active flag picks Active or % for the status.
	 */
	public String findSitesRequest(String sstId, String sstStreet, String sstCity, String sstState, String sstZip,
						boolean sstActive) throws UnsupportedEncodingException, Exception
	{
		
		 String clientSiteId, siteStreet, siteCity, siteState, siteZip;
		 
		 // An empty id becomes %, so the site id and name filters then match anything.
		 if(sstId.equals(""))
			 clientSiteId = "%";
		 else 
			 clientSiteId = sstId;
		 
		 if(sstStreet.equals(""))
			 siteStreet = "%";
		 else 
			 siteStreet = sstStreet;
		 
		 if(sstCity.equals(""))
			 siteCity = "%";
		 else
			 siteCity = sstCity;
		 
		 if(sstState.equals(""))
			 siteState = "%";
		 else
			 siteState = sstState;
		 
		 if(sstZip.equals(""))
			 siteZip = "%";
		 else
			 siteZip = sstZip;
		
		// let's create out json object
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		
		//load up the query_filter part of the with value
		//the same search text is used for both site id and site name
		withObjectQueryFilters.put("clntste_id", clientSiteId);
		withObjectQueryFilters.put("clntste_nme", clientSiteId);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_strt", siteStreet);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_cty", siteCity);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_stte", siteState);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_zp", siteZip);
		if(sstActive)
			withObjectQueryFilters.put("clntste_stts", "Active");
		else
			withObjectQueryFilters.put("clntste_stts", "%");
		
		requestProcedures.put("run_queries");
		// The query name site_listing_1 also names its filter key, site_listing_1_filters.
		queryListArray.put("site_listing_1");
		
		// load up our with object.
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("buildNumber", "013");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_listing_1_filters", withObjectQueryFilters);		
		
		// assign our request procedures and with object to root
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Sends the site id as the only filter of site_equipment_list and returns the reply text
	 * unparsed.
	 */
	public String getSiteEquipmentForNewWO(String sstId) throws UnsupportedEncodingException, Exception 
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		
		//push the request procedure
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_list");
		
		//push our required with values
		withObjectQueryFilters.put("clntste_id", sstId);
		
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("buildNumber", "013");		
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	/**
	 * Requests the call scripts for one piece of equipment at one site; the reply text is returned
	 * as received.
	 */
	public String getOpeningCallScripts(String sstId, String eqId) throws UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		
		
		//push the request procedure
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_call_script_list");
		
		//push our required with values
		withObjectQueryFilters.put("clntste_id", sstId);
		withObjectQueryFilters.put("clntsteeqpmnt_id", eqId);
		
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");		
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_call_script_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");

		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	/**
	 * Requests the full record of one site through site_listing_all_1.
	 */
	public String getSiteInformation(String stsId) throws Exception, UnsupportedEncodingException, JSONException
	{
		// Initial object and array creation
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();		
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();

		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_listing_all_1");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", stsId);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_listing_all_1_filters", withObjectQueryFilters);

		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");		
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Work order history for all equipment at a site; unlike the overload below, it sends no
	 * equipment or keyword filter.
	 */
	public String getWorkOrderHistoryForSite(String sstId) throws JSONException, UnsupportedEncodingException, Exception
	{
		// Begin Creating the pay load
		// This request is for a job history on the site level so this is pretty straight forward as all we
		// have to do is pass a site id.
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		// Make our request
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_all_equipment_wo_list");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", sstId);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_all_equipment_wo_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Narrows the history to one piece of equipment and a keyword, through site_equipment_wo_list.
	 */
	public String getWorkOrderHistoryForSite(String sstId, String eqId, String keyWord) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_wo_list");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", sstId);
		withObjectQueryFilters.put("clntsteeqpmnt_id", eqId);
		withObjectQueryFilters.put("keyword", keyWord);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_wo_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Requests the history, work-performed history, recommendations and notes of one work order in
	 * a single call. The history and work-performed queries share one filter object, and the notes
	 * query takes the id under wrkordr_id.
	 */
	public String getEquipmentHistoryForWorkOrder(String woID) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObjectNotesQueryFilters = new JSONObject();
		JSONObject withObjectRecommendationQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("workOrderId", woID);
		withObjectRecommendationQueryFilters.put("workOrderId", woID);
		withObjectNotesQueryFilters.put("wrkordr_id", woID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_all_equipment_wo_history");
		queryListArray.put("site_all_equipment_wo_wphistory");
		queryListArray.put("site_all_equipment_wo_recommendations");
		queryListArray.put("retrieve_work_order_notes");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_all_equipment_wo_history_filters", withObjectQueryFilters);
		withObject.put("site_all_equipment_wo_wphistory_filters", withObjectQueryFilters);
		withObject.put("site_all_equipment_wo_recommendations_filters", withObjectRecommendationQueryFilters);
		withObject.put("retrieve_work_order_notes_filters", withObjectNotesQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Same four queries as above, narrowed to one piece of equipment: the history filters carry
	 * its id and the recommendation filter carries its RN.
	 */
	public String getEquipmentHistoryForWorkOrder(String woID, String eqID, String eqRN) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObjectRecommendationQueryFilters = new JSONObject();
		JSONObject withObjectNotesQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("workOrderId", woID);
		withObjectQueryFilters.put("clnsteeqpmnt_id", eqID);
		withObjectRecommendationQueryFilters.put("workOrderId", woID);
		withObjectRecommendationQueryFilters.put("clnsteeqpmnt_rn", eqRN);
		withObjectNotesQueryFilters.put("wrkordr_id", woID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_wo_history");
		queryListArray.put("site_equipment_wo_wphistory");
		queryListArray.put("site_equipment_wo_recommendations");
		queryListArray.put("retrieve_work_order_notes");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_wo_history_filters", withObjectQueryFilters);
		withObject.put("site_equipment_wo_wphistory_filters", withObjectQueryFilters);
		withObject.put("site_equipment_wo_recommendations_filters", withObjectRecommendationQueryFilters);
		withObject.put("retrieve_work_order_notes_filters", withObjectNotesQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	/**
	 * Passes all six search fields to equipment_component_search as given; unlike
	 * findSitesRequest, no wildcard replacement is done here.
	 */
	public String getEquipmentListFromComponentSearch(String site_Id, String desc, String model, String serialNumber, String manufacturer, String itemID) throws UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("clntste_id", site_Id);
		withObjectQueryFilters.put("desc", desc);
		withObjectQueryFilters.put("model", model);
		withObjectQueryFilters.put("serialNumber", serialNumber);
		withObjectQueryFilters.put("manufacturer", manufacturer);
		withObjectQueryFilters.put("itemId", itemID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("equipment_component_search");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("equipment_component_search_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");		
	}
	
	/**
	 * Asks for the last PO number issued for a technician prefix; the caller parses the reply.
	 */
	public String lastPONumberForTechRequest(String prefix)throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("tech_prefix", prefix);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("last_po_number");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("last_po_number_filters", withObjectQueryFilters);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	/**
	 * Calls the rpcInventoryLiveLookup procedure instead of run_queries, with the part number
	 * placed directly in with.
	 */
	public String partLiveLookup(String partNumber) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		
		requestProcedures.put("rpcInventoryLiveLookup");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("partNumber", partNumber);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	/**
	 * Requests live data for one site through retrieve_live_site_info.
	 */
	public String retrieveLiveSiteInformation(String SiteID) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONObject withObjectFilters = new JSONObject();	
		JSONArray withProcedures = new JSONArray();
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		
		withObjectFilters.put("clntste_id", SiteID);
		
		requestProcedures.put("run_queries");
		//push the queries we need
		withProcedures.put("retrieve_live_site_info");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", withProcedures);
		withObject.put("retrieve_live_site_info_filters", withObjectFilters);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	/**
	 * Adds .nomedia to this folder and to every folder below it, recursing depth first; files are
	 * left untouched.
	 */
	private void createNoMediaFileForDirectory(File dir)
	{
		if (dir.isDirectory()) 
		{
			File mediaNoFile = new File(dir.getAbsolutePath() + "/.nomedia");
			if (!mediaNoFile.exists())
			{
				try
	        	{
	        		mediaNoFile.createNewFile();
	        	}
	        	catch(IOException e)
	        	{
	        		e.printStackTrace();
	        	}
			}

			File[] listFile = dir.listFiles();

			for (int i = 0; i < listFile.length; i++) 
			{
				if (listFile[i].isDirectory()) 
				{
					createNoMediaFileForDirectory(listFile[i]);
				}
			}
		}
	}

	/**
	 * Static, so it can run without an instance; the caller supplies the endpoint. One filter
	 * object holding flat_rate_id serves all four flat rate queries.
	 */
	public static String retrieveFlatRateInformationForQuote(String fltrte_id,String server_url) throws JSONException,
			UnsupportedEncodingException, Exception {

		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();
		JSONObject with = new JSONObject();

		queryFilters.put("flat_rate_id", fltrte_id);

		call.put("run_queries");
		query_list.put("retrieve_flat_rate");
		query_list.put("retrieve_flat_rate_labor");
		query_list.put("retrieve_flat_rate_material");
		query_list.put("retrieve_flat_rate_other");

		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		with.put("retrieve_flat_rate_filters", queryFilters);
		with.put("retrieve_flat_rate_labor_filters", queryFilters);
		with.put("retrieve_flat_rate_material_filters", queryFilters);
		with.put("retrieve_flat_rate_other_filters", queryFilters);

		sendJson.put("with", with);
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url,
				"payload="
						+ URLEncoder.encode(sendJson.toString(), "UTF-8"), "");
	}	

	/**
	 * The filter key for this query is fltrte_id.
	 */
	public static String retrieveFlatRateDocuments(String fltrte_id,String server_url) throws JSONException,
			UnsupportedEncodingException, Exception {

		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();
		JSONObject with = new JSONObject();

		queryFilters.put("fltrte_id", fltrte_id);

		call.put("run_queries");
		query_list.put("retrieve_flat_rate_documents");

		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		with.put("retrieve_flat_rate_documents_filters", queryFilters);

		sendJson.put("with", with);
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url,
				"payload="
						+ URLEncoder.encode(sendJson.toString(), "UTF-8"), "");
	}

	/**
	 * Metric history is requested by equipment RN, under clntsteeqpmnt_rn.
	 */
	public static String retrieveMetricHistory(String eqp_rn,String server_url) throws JSONException, UnsupportedEncodingException, Exception {
		
		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();		
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();		
		JSONObject with= new JSONObject();

		queryFilters.put("clntsteeqpmnt_rn", eqp_rn);

		call.put("run_queries");
		query_list.put("retrieve_metric_history");

		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		with.put("retrieve_metric_history_filters", queryFilters);

		sendJson.put("with", with);		
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
	}

	/**
	 * The technician id is sent twice: once as the login field and once as the query filter.
	 */
	public static String retrievePurchaseOrders(String server_url) throws JSONException, UnsupportedEncodingException, Exception {
		
		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();		
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();		
		JSONObject with= new JSONObject();

		queryFilters.put("tchncn_id", TechAnywhereDroid.TechnicianId);

		call.put("run_queries");
		query_list.put("retrieve_tech_purchase_order_list");

		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		with.put("retrieve_tech_purchase_order_list_filters", queryFilters);

		sendJson.put("with", with);		
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
	}

	/**
	 * Calls any named server procedure with the given parameters. If no technician id is loaded,
	 * it is restored through setTechId first. The credentials and version fields are written into
	 * the caller's own parameters object, so that object holds the password afterwards.
	 */
	public static String sendSpecialCallRequest(Context context, String server_address, String proc_name, JSONObject parameters) throws Exception {
		if (TechAnywhereDroid.TechnicianId==null) {
			TechAnywhereDroid.setTechId(context);
		};
		parameters.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        parameters.put("password", TechAnywhereDroid.TechnicianPassword);
        parameters.put("majorVersionNumber", "4.4");
        parameters.put("expectedDatastoreVersion", "064");
        parameters.put("buildNumber", "013");
        parameters.put("applicationName", "TechAndroid");

        JSONArray call = new JSONArray();
        call.put(proc_name);

        JSONObject outerParams= new JSONObject();
		outerParams.put("call", call);
        outerParams.put("with", parameters);
		return DroidHttpRequest.sendHttpRequest(server_address, "payload=" + URLEncoder.encode(outerParams.toString(),"UTF-8"), "");
	}
	
	/**
	 * Generic single-query request; the filter object is attached as <request_name>_filters only
	 * when one is given.
	 */
	public static String sendRunQueriesRequest(String request_name, JSONObject queryFilters, String server_url) throws JSONException, UnsupportedEncodingException, Exception {
		
		JSONObject sendJson = new JSONObject();
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();
		JSONObject with= new JSONObject();
		
		call.put("run_queries");
		query_list.put(request_name);
		
		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		// Without filters, the server receives only the query name.
		if (queryFilters!=null) {
			with.put(request_name + "_filters", queryFilters);
		}

		sendJson.put("with", with);		
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
	}

    /**
     * Sends several queries in one call. When query_filters is not null, it must have an entry for
     * each request name, matched by position; a null entry sends that query without filters.
     */
    public static String sendMultipleRunQueriesRequest(String[] request_names, JSONObject[] query_filters, boolean ignore_login, String url) throws JSONException, UnsupportedEncodingException, Exception {

        JSONObject sendJson = new JSONObject();
        JSONArray query_list = new JSONArray();
        JSONArray call = new JSONArray();
        JSONObject with= new JSONObject();

        call.put("run_queries");
        for (int i = 0; i < request_names.length; i++) {
            query_list.put(request_names[i]);
        }

        with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        with.put("password", TechAnywhereDroid.TechnicianPassword);
        with.put("applicationName", "TechAndroid");
        with.put("expectedDatastoreVersion", "064");
        with.put("buildNumber", "013");
        with.put("query_list", query_list);

        for (int i = 0; i < request_names.length; i++) {
            if (query_filters!=null) {
                if (query_filters[i]!=null) {
                    with.put(request_names[i] + "_filters", query_filters[i]);
                }
            }
        }

        // ignore_login adds the ignoreLogin flag while the stored credentials are still sent.
        if (ignore_login) {
            with.put("ignoreLogin", "ignoreLogin");
        }

        sendJson.put("with", with);
        sendJson.put("call", call);

        return DroidHttpRequest.sendHttpRequest(url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
    }

    /**
     * Calls rpcTechAnywhere with the caller's params object; type is added to that object, so the
     * caller sees the key afterwards.
     */
    public static String sendTechAnywhereRequest(String type, JSONObject params, String server_url) throws JSONException, UnsupportedEncodingException, Exception {

        JSONObject sendJson = new JSONObject();
        JSONObject with= new JSONObject();
        JSONArray call = new JSONArray();

        call.put("rpcTechAnywhere");

        params.put("type", type);

        with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        with.put("password", TechAnywhereDroid.TechnicianPassword);
        with.put("applicationName", "TechAndroid");
        with.put("expectedDatastoreVersion", "064");
        with.put("buildNumber", "013");
        with.put("params", params);

        sendJson.put("with", with);
        sendJson.put("call", call);

        return DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
    }

	/**
	 * The unreceived-material and unreceived-other queries share one filter holding the PO number.
	 */
	public static String retrievePurchaseOrder(String po_number, String server_url) throws JSONException, UnsupportedEncodingException, Exception {

		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();		
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();		
		JSONObject with= new JSONObject();

		queryFilters.put("po_number", po_number);

		call.put("run_queries");
		query_list.put("retrieve_unreceived_purchase_order_material");
		query_list.put("retrieve_unreceived_purchase_order_other");

		with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		with.put("password", TechAnywhereDroid.TechnicianPassword);
		with.put("applicationName", "TechAndroid");
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		with.put("retrieve_unreceived_purchase_order_material_filters", queryFilters);
		with.put("retrieve_unreceived_purchase_order_other_filters", queryFilters);

		sendJson.put("with", with);		
		sendJson.put("call", call);

		return DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
	}	

	/**
	 * Refreshes static_part_list for the parts listed in static_part_location_list. Their RNs are
	 * sent as one quoted list, the local rows for those RNs are deleted, and the returned rows are
	 * inserted. With no location rows, nothing is requested and true is returned; a failed request
	 * or reply returns false.
	 */
	public boolean retrieveTechParts() throws JSONException {

		Cursor cahed_part_list = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT PartNumberRN FROM static_part_location_list", null);
		String part_list_numbers = "";	        
		if (cahed_part_list.moveToFirst()) {
			while(!cahed_part_list.isAfterLast())
			{
				// Rows 12 and 40 produce '12','40' once the trailing comma is removed; the same
				// text serves as the filter value and as the IN list of the delete.
				part_list_numbers+="'"+cahed_part_list.getString(0)+"',";
				cahed_part_list.moveToNext();
			};

			part_list_numbers = part_list_numbers.substring(0, part_list_numbers.length()-1);

			// Making request to server
			final JSONObject[] filters = new JSONObject[1];
			final String[] request_names = new String[1];

			filters [0]= new JSONObject();
			filters [0].put("partNumberRNList",part_list_numbers);

			request_names [0] = "static_tech_part_list_2";

			String response = "";
			try {
				// Sent through the static helper with this instance's url, without the ignoreLogin
				// flag.
				response = dbxchangeRequests.sendMultipleRunQueriesRequest(request_names, filters , false, url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			//Parsing and insert into the DB new data
			try
			{
				JSONObject jsonResponse;					
				JSONObject with_jo;
				JSONObject queries_jo;
				JSONArray queries_ja;

				jsonResponse = new JSONObject(response);
				with_jo = jsonResponse.getJSONObject("with");
				queries_jo = with_jo.getJSONObject("run_queries");
				queries_ja = queries_jo.getJSONArray(request_names[0]);

				// The delete runs only after the reply has parsed and contains the expected query,
				// so a bad reply leaves the cached parts in place.
				TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM static_part_list WHERE PartNumberRN IN (" + part_list_numbers + ")");

				// The insert helper's own result becomes the method's result.
				return SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "static_part_list", null, queries_ja);						
			}		
			catch (Exception e)
			{
				Log.d("TA: Errors", "Error during retrieve tech parts: " + e.toString());
				e.printStackTrace();
				return false;
			}	        
		}

		return true;
	}

	/**
	 * Maps a message type number to the queue name used by Query.getMessageQueueForType. Types 1,
	 * 5 and 11 all map to completed, and any number outside 0 to 11 gives an empty string.
	 */
	public String valuesForTypes(int type_id) {
		String values_for_types = "";
		switch (type_id)
		{
		case 0:
			values_for_types = "status";
			break;
		case 1:
			values_for_types = "completed";
			break;
		case 2:
			values_for_types = "new";
			break;
		case 3:
			values_for_types = "time";
			break;
		case 4:
			values_for_types = "required_resources";
			break;
		case 5:
			values_for_types = "completed";
			break;
		case 6:
			values_for_types = "edit";
			break;
		case 7:
			values_for_types = "receive";
			break;
		case 8:
			values_for_types = "memory";
			break;
		case 9:
			values_for_types = "reschedule_wo";
			break;
		case 10:
			values_for_types = "update_status";
			break;
		case 11:
			values_for_types = "completed";
			break;
		}
		return values_for_types;
	}
}
