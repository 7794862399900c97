package com.lorrilia.techanywhere;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds URL-encoded JSON request bodies shaped as {"call": [...], "with": {...}} and applies the
 * RAQ table and config responses to the local database. Most builders look up the technician's rn
 * through Query.getTechIdForTechRn() with TechAnywhereDroid.TechnicianId.
 */
public class dbxchangeRequests {

    public final int status;
    public final int completed;
    public final int newWO;
    public final int time;
    public final int resources;
    public Context context;
    private boolean downloadingFiles;
    private String filename;
    private ProgressInputStream pis;
    private int position;
    private boolean uploadingFiles;
    private boolean verifying = false;
    private final String url;
    public String lastErrorMessage;


    public dbxchangeRequests(Context context){
        this.status = 0;
        this.completed = 1;
        this.newWO = 2;
        this.time = 3;
        this.resources = 4;
        this.url = TechAnywhereDroid.getDBXchangePath(context);
    }
     /**
      * Builds the rpcRAQTableRows request with credentials. If no rn is found, the request is
      * still built with an empty tchncn_rn and lastErrorMessage is set, whereas the Download
      * builders return null.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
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
        // These version values are repeated in every builder in this class. Change them together
        // so all requests declare the same build.
        filter_metadata.put("majorVersionNumber", "4.4");
        filter_metadata.put("expectedDatastoreVersion", "064");
        filter_metadata.put("buildNumber", "013");
        filter_metadata.put("expectedServerDatabaseRevisionLevel", "436");

        filter_metadata.put("wo_technician_list_filters", jsonRootObject);

        // caller and envelope share callArray and filter_metadata by reference, so the rpc name
        // added to callArray afterwards still appears in both.
        caller.put("call", callArray);
        caller.put("with", filter_metadata);

        callArray.put("rpcRAQTableRows");
        Log.d("TA: Notifications", "RAQTableRequest:"+caller.toString());
        // The password is added only after caller has been logged. caller shares filter_metadata,
        // so moving this line above the log would write the password into the log.
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", callArray);
        envelope.put("with", filter_metadata);
        // The body is returned in application/x-www-form-urlencoded form, so spaces become '+' and
        // quotes and braces are percent-escaped.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()){
            rn = c.getString(0);
        } else {
            Log.d("TA: Errors", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQTable Request - no RN found for given id";
        }
        c.close();
        jsonRootObject.put("tchncn_rn", rn);
        // The ignoreLogin flag and an empty tchncn_id replace the technician id, and no password
        // is added. rn is still looked up with TechnicianId.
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
        Log.d("TA: Notifications", "RAQTableRequest:"+caller.toString());
        envelope.put("call", callArray);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Replaces the whole rmteaccssqry table with the response rows. Returns false with
     * lastErrorMessage set on an empty response or any JSON error. response must not be null,
     * since equals is called on it.
     */
    public boolean processRAQTableRequest(String response){
        if(response.equals("")){
            lastErrorMessage = "Empty response message from server for RAQ Table Request";
            return false;
        } else {
            JSONArray columnHeadingArray;
            JSONArray rowsArray;
            JSONArray valueArray = new JSONArray();

            String queryString = "rmteaccssqry";

            try {
                JSONObject jsonResponseObject = new JSONObject(response); //convert the response to json object
                jsonResponseObject = jsonResponseObject.getJSONObject("with");
                jsonResponseObject  = jsonResponseObject.getJSONObject("rpcRAQTableRows");

                columnHeadingArray = jsonResponseObject.getJSONArray("columnHeadings");
                rowsArray = jsonResponseObject.getJSONArray("rows");

                int i = 0;

                // Reads the first row. An empty rows array makes getJSONArray(0) throw, so the
                // method returns false before the table is touched.
                for (int j = 0, length = rowsArray.getJSONArray(i).length();j<length;j++){
                    valueArray.put(rowsArray.getJSONArray(i).getString(j));
                }

                String[] SQLarray = SQLiteConnection.buildInsertSQL(queryString, columnHeadingArray, rowsArray);

                // The old rows are deleted only after the response has parsed, so a response that
                // fails to parse leaves the existing table in place.
                TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM " + queryString);
                SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), SQLarray);

                // Remove the default configs that have an application specific counterpart
                removeDefaultConfigs();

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
     * Merges config layers into TechAnywhereDroid.configs in the order default, group, technician,
     * so later layers overwrite keys from earlier ones. Without a 'config' row nothing is merged
     * and lastErrorMessage is set. Malformed config JSON throws JSONException to the caller.
     */
    public void getConfigForTech() throws JSONException{
        String query = "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?";
        String rn = "";
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, new String[] {"config"});
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
            JSONObject configJsonObject = new JSONObject(rn);

            // Put defaults into config array
            mergeConfigs(TechAnywhereDroid.configs, configJsonObject);

            // Retrieve group config
            c = dbAdapter.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme LIKE 'config~%'", null);
            // When several group configs exist, only the first row matching 'config~%' is used.
            if (c.moveToFirst()) {
                rn = c.getString(0);
            } else {
                Log.d("TA: Notifications", "No tech group config found for technician logged in.");
                rn = "";
            }
            c.close();

            // Merge the group config
            if (!rn.trim().equals("")) {
                configJsonObject = new JSONObject(rn);
                mergeConfigs(TechAnywhereDroid.configs, configJsonObject);
            }

            // Retrieve tech config
            if (TechAnywhereDroid.TechnicianId == null) {
                // With no technician id, the tech config and the topic subscription are both
                // skipped. The cursor was already closed above.
                return;
            }
            // The dataset name is 'config_' plus the id lowercased with the default locale. For
            // example, id 'AB12' looks up 'config_ab12'.
            c = dbAdapter.rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] {"config_" + TechAnywhereDroid.TechnicianId.toLowerCase(Locale.getDefault())});
            if (c.moveToFirst()) {
                rn = c.getString(0);
                configJsonObject = new JSONObject(rn);

                // Merge the tech config
                mergeConfigs(TechAnywhereDroid.configs, configJsonObject);
            } else {

                Log.d("TA: Notifications", "No specific config found for technician logged in.");
            }

            // subscribe tech to topic
            if (TechAnywhereDroid.configs.has("configDBClientNumber")) {
                // Subscribes with the merged value, so a group or technician config can override
                // the default client number.
                FirebaseMessaging.getInstance().subscribeToTopic(TechAnywhereDroid.configs.getString("configDBClientNumber"));
            }
            c.close();
        } else {
            lastErrorMessage = "No configs found for given tech";
            Log.d("TA: Error", "No configs found");
            c.close();
        }

    }

    /**
     * Copies every key of mergee into TechAnywhereDroid.configs, replacing existing values; keys
     * absent from mergee stay as they are. A failing key is logged and the loop goes on with the
     * next one.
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
     * Deletes rows with an empty application whose dataset name also exists for 'TechAndroid'.
     * That leaves one row per name, so the moveToFirst lookup of 'config' in getConfigForTech
     * reads the application-specific row.
     */
    private void removeDefaultConfigs() {
        DBAdapter db = TechAnywhereDroid.getDatabase(context);
        String sql = "DELETE FROM rmteaccssqry WHERE rmteaccssqry_applctn = '' AND rmteaccssqry_dtst_nme IN (SELECT rmteaccssqry_dtst_nme FROM rmteaccssqry WHERE rmteaccssqry_applctn = 'TechAndroid')";
        db.execSQL(sql);
    }

    /**
     * Builds the main run_queries request. Returns null with lastErrorMessage set when no rn
     * exists for TechnicianId. Each '<query>_filters' key in 'with' must match a name in
     * query_list, so renaming a query means renaming its filter key.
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
        String useBillQty = "1";
        String[] args = {TechAnywhereDroid.TechnicianId};
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);

            // tech_prefix is optional. Without a row, techPrefix is sent as an empty string.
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

        queryArray.put("config");
        queryArray.put("config_" + TechAnywhereDroid.TechnicianId);
        // getBoolean here throws JSONException out of the method if the key is missing or is not a
        // boolean or a 'true'/'false' string. The XOi and flat-rate lookups below instead fall
        // back to false and '1'.
        if (!TechAnywhereDroid.configs.getBoolean("configReduceMetricListForSync") ) {
            // Left out of the main list when the reduce flag is set. DownloadMetricsRequest and
            // DownloadEquipmentRequest each request their own query name with a start filter.
            queryArray.put("static_metrics_list_1");
        }
        if (!TechAnywhereDroid.configs.getBoolean("configReduceEquipmentListForSync")) {
            queryArray.put ("wo_equipment_list_20");
        }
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
        // Any failure reading this flag, including a missing key, leaves XOi integration off.
        try {
            integrate_xo = TechAnywhereDroid.configs.getBoolean("configEnableDeeplinkXOiIntegration");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (integrate_xo) {
            queryArray.put("vision_job_list");
        }

        // useBillQty is '0' only when flat-rate billing is explicitly true; a missing or
        // unreadable flag keeps '1'.
        try {
            boolean hasFlatRateBilling = TechAnywhereDroid.configs.getBoolean("configEnableFlatRateBilling");
            if (hasFlatRateBilling)
                useBillQty = "0";
        } catch (JSONException e) {
            // keep the default when the config is missing
        }
        filter_array.put("useBillQty", useBillQty);
        filter_array.put("techPrefix", prefix);

        filter_metadata.put("query_list", queryArray);
        filter_metadata.put("wo_technician_list_1_filters", jsonRootObject);
        // Both serverpo queries receive the same filter_array object.
        filter_metadata.put("wo_serverpo_material_list_6_filters", filter_array);
        filter_metadata.put("wo_serverpo_other_list_4_filters", filter_array);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);

        Log.d("TA: Logging", "Main download request: " + final_array.toString());
        // The password is added after final_array is logged. final_array shares filter_metadata,
        // so moving this up would put the password in the log.
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");

    }

    /**
     * Requests only static_part_list_5. Returns null with lastErrorMessage set when no rn is
     * found.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQ Table Request - no RN found for given id";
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
        Log.d("TechAnywhere Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

    /**
     * Requests static_metrics_list_2 with {"start": start} as its filter. Returns null with
     * lastErrorMessage set when no rn is found.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in DownloadMetricsRequest - no RN found for given id");
            lastErrorMessage = "Error in DownloadMetricsRequest - no RN found for given id";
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

        queryArray.put("static_metrics_list_2");

        filter_metadata.put("query_list", queryArray);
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
     * Same shape as DownloadMetricsRequest but for wo_equipment_list_21. A missing rn logs the
     * same text as DownloadMetricsRequest.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in DownloadMetricsRequest - no RN found for given id");
            lastErrorMessage = "Error in DownloadMetricsRequest - no RN found for given id";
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
     * Requests static_flat_rate_list_2 and static_flat_rate_group_list. start filters only the
     * first of the two; the group list has no filter.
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
        DBAdapter dbAdapter = TechAnywhereDroid.getDatabase(context);
        String[] args = {TechAnywhereDroid.TechnicianId};
        Cursor c = dbAdapter.rawQuery(query, args);
        if (c.moveToFirst()) {
            rn = c.getString(0);
            c.close();
        } else {
            Log.d("TA: Error", "Error in RAQTable Request - no RN found for given id");
            lastErrorMessage = "Error in RAQ Table Request - no RN found for given id";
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
        filter_metadata.put("static_flat_rate_list_2_filters", start_metadata);

        final_array.put("call", caller);
        final_array.put("with", filter_metadata);
        Log.d("TechAnywhere Android", final_array.toString());
        filter_metadata.put("password", TechAnywhereDroid.TechnicianPassword);
        envelope.put("call", caller);
        envelope.put("with", filter_metadata);
        return URLEncoder.encode(envelope.toString(), "UTF-8");
    }

}
