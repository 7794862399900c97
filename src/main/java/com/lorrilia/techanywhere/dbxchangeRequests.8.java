package com.lorrilia.techanywhere;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request envelopes sent to the server and posts them. Each envelope has the form
 * {"call":[name],"with":{credentials, version fields, query_list, <query>_filters}}.
 */
public class dbxchangeRequests {
    public Context context;
	private final String url;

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
		// Every builder in this class repeats these version and build literals. Changing them in
		// one place leaves the other requests sending the old values.
		with.put("expectedDatastoreVersion", "064");
		with.put("buildNumber", "013");
		with.put("query_list", query_list);
		// One filter object is shared by all four queries, so each query is filtered by the same
		// flat rate id.
		with.put("retrieve_flat_rate_filters", queryFilters);
		with.put("retrieve_flat_rate_labor_filters", queryFilters);
		with.put("retrieve_flat_rate_material_filters", queryFilters);
		with.put("retrieve_flat_rate_other_filters", queryFilters);

		sendJson.put("with", with);
		sendJson.put("call", call);

		// The body is form-encoded, a single "payload" field holding the URL-encoded JSON. The
		// third argument is always the empty string in this class.
		String resultString = DroidHttpRequest.sendHttpRequest(server_url,
				"payload="
						+ URLEncoder.encode(sendJson.toString(), "UTF-8"), "");

		return resultString;
	}	

	public static String retrieveFlatRateDocuments(String fltrte_id,String server_url) throws JSONException,
			UnsupportedEncodingException, Exception {

		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();
		JSONObject with = new JSONObject();

		// This query's filter key is "fltrte_id", unlike the "flat_rate_id" key used for the quote
		// queries.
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

		String resultString = DroidHttpRequest.sendHttpRequest(server_url,
				"payload="
						+ URLEncoder.encode(sendJson.toString(), "UTF-8"), "");

		return resultString;
	}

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

		String resultString=DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
		
		return resultString;
	}

	public static String retrievePurchaseOrders(String server_url) throws JSONException, UnsupportedEncodingException, Exception {
		
		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();		
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();		
		JSONObject with= new JSONObject();

		// The purchase order list is filtered by the current technician's own id.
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

		String resultString=DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
		
		return resultString;
	}

	public static String sendSpecialCallRequest(Context context, String server_address, String proc_name, JSONObject parameters) throws Exception {
		// Only this builder loads the technician id when it is null. The others send whatever id
		// and password are currently set.
		if (TechAnywhereDroid.TechnicianId==null) {
			TechAnywhereDroid.setTechId(context);
		};
		// These keys are written into the caller's object, so any keys of the same name are
		// overwritten and the caller sees the added fields afterwards.
		parameters.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        parameters.put("password", TechAnywhereDroid.TechnicianPassword);
        // Of all the builders, only this one sends majorVersionNumber.
        parameters.put("majorVersionNumber", "4.4");
        parameters.put("expectedDatastoreVersion", "064");
        parameters.put("buildNumber", "013");
        parameters.put("applicationName", "TechAndroid");

        JSONArray call = new JSONArray();
        call.put(proc_name);

        JSONObject outerParams= new JSONObject();
		outerParams.put("call", call);
        outerParams.put("with", parameters);
		String resultString = DroidHttpRequest.sendHttpRequest(server_address, "payload=" + URLEncoder.encode(outerParams.toString(),"UTF-8"), "");
		return resultString;
	}
	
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
		// The filter key is the request name plus "_filters". For example,
		// "retrieve_metric_history" gives "retrieve_metric_history_filters". A null filter sends
		// the query with no filter key.
		if (queryFilters!=null) {
			with.put(request_name + "_filters", queryFilters);
		}

		sendJson.put("with", with);		
		sendJson.put("call", call);

		String resultString=DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
		
		return resultString;
	}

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

        // query_filters may be null, and any entry may be null to skip that query's filter. When
        // it is not null, it must have at least as many entries as request_names, or the index
        // goes out of range.
        for (int i = 0; i < request_names.length; i++) {
            if (query_filters!=null) {
                if (query_filters[i]!=null) {
                    with.put(request_names[i] + "_filters", query_filters[i]);
                }
            }
        }

        if (ignore_login) {
            // Adds the ignoreLogin flag only when requested. Otherwise the key is absent.
            with.put("ignoreLogin", "ignoreLogin");
        }

        sendJson.put("with", with);
        sendJson.put("call", call);

        String resultString=DroidHttpRequest.sendHttpRequest(url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");

        return resultString;
    }

    public static String sendTechAnywhereRequest(String type, JSONObject params, String server_url) throws JSONException, UnsupportedEncodingException, Exception {

        JSONObject sendJson = new JSONObject();
        JSONObject with= new JSONObject();
        JSONArray call = new JSONArray();

        call.put("rpcTechAnywhere");

        // Adds "type" to the caller's params object, replacing any existing "type" key.
        params.put("type", type);

        with.put("tchncn_id", TechAnywhereDroid.TechnicianId);
        with.put("password", TechAnywhereDroid.TechnicianPassword);
        with.put("applicationName", "TechAndroid");
        with.put("expectedDatastoreVersion", "064");
        with.put("buildNumber", "013");
        with.put("params", params);

        sendJson.put("with", with);
        sendJson.put("call", call);

        String resultString=DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");

        return resultString;
    }

	public static String retrievePurchaseOrder(String po_number, String server_url) throws JSONException, UnsupportedEncodingException, Exception {

		JSONObject sendJson = new JSONObject();
		JSONObject queryFilters = new JSONObject();		
		JSONArray query_list = new JSONArray();
		JSONArray call = new JSONArray();		
		JSONObject with= new JSONObject();

		queryFilters.put("po_number", po_number);

		call.put("run_queries");
		// Both queries run in one request and share the same po_number filter.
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

		String resultString=DroidHttpRequest.sendHttpRequest(server_url, "payload=" + URLEncoder.encode(sendJson.toString(),"UTF-8"), "");
		
		return resultString;
	}	

	public boolean retrieveTechParts() throws JSONException {

		Cursor cahed_part_list = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT PartNumberRN FROM static_part_location_list", null);
		String part_list_numbers = "";	        
		if (cahed_part_list.moveToFirst()) {
			while(!cahed_part_list.isAfterLast())
			{
				// Each value is wrapped in single quotes and followed by a comma, so the list can
				// go into an SQL IN clause and into the server filter.
				part_list_numbers+="'"+cahed_part_list.getString(0)+"',";
				cahed_part_list.moveToNext();
			};

			// Drops the trailing comma. This line runs only when at least one row was read, so the
			// string is never empty here. For example, rows A and B give "'A','B',", which becomes
			// "'A','B'".
			part_list_numbers = part_list_numbers.substring(0, part_list_numbers.length()-1);

			// Making request to server
			final JSONObject[] filters = new JSONObject[1];
			final String[] request_names = new String[1];

			filters [0]= new JSONObject();
			filters [0].put("partNumberRNList",part_list_numbers);

			request_names [0] = "static_tech_part_list_2";

			String response = "";
			// Any failure while sending returns false before the local tables are touched.
			try {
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

				// The response must have the shape with.run_queries.<request name> holding an
				// array. A missing key throws, which is caught below and returns false.
				jsonResponse = new JSONObject(response);
				with_jo = jsonResponse.getJSONObject("with");
				queries_jo = with_jo.getJSONObject("run_queries");
				queries_ja = queries_jo.getJSONArray(request_names[0]);

				// The delete runs only after the response parsed and the result array was found. A
				// network or parse failure therefore leaves the cached rows in place. The rows
				// removed are exactly the list that was sent as the filter.
				TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM static_part_list WHERE PartNumberRN IN (" + part_list_numbers + ")");

				return SQLiteConnection.buildSpecialInsertSQL(TechAnywhereDroid.getDatabase(this.context), "static_part_list", null, queries_ja);						
			}		
			catch (Exception e)
			{
				Log.d("TA: Errors", "Error during retrieve tech parts: " + e.toString());
				e.printStackTrace();
				return false;
			}	        
		}

		// With no cached part numbers, no request is sent and the result is true.
		return true;
	}

	/**
	 * Maps a type id to its request string. Ids 1, 5 and 11 all give "completed", and any id
	 * outside 0 to 11 gives the empty string.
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
