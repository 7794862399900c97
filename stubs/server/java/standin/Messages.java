/*
 * Stand-in for the office backend's message queue, the sampro call (stubs/, not part of the app).
 * Each message names its data as <block>_headings / <block>_list pairs; each is applied to the
 * stand-in's tables, so the next download and look-up see it. A message id seen before is
 * accepted again with no effect.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Messages {
	private final Store db;

	Messages(Store db) {
		this.db = db;
	}

	synchronized JSONObject apply(JSONObject sampro, String tech) throws Exception {
		String id = sampro.getString("mssge_id");
		String action = sampro.optString("mssge_actn");
		JSONObject receipt = new JSONObject().put("mssge_id", id).put("mssge_actn", action).put("mssge_stts", "Posted");
		if (db.value("SELECT mssge_id FROM received_message WHERE mssge_id = ?", id) != null) return receipt;
		if (action.equals("NewWOs")) {
			receipt.put("new_wo_ids", newWorkOrders(sampro, tech));
		} else if (action.equals("StatusUpdate")) {
			statusUpdates(sampro.optJSONArray("update_status_change"));
		} else {
			for (String block : blocks(sampro)) {
				apply(block, sampro.getJSONArray(block + "_headings"), rows(sampro.opt(block + "_list")), tech);
			}
		}
		db.exec("INSERT INTO received_message VALUES (?, ?, ?, ?)", id, action, tech, sampro.toString());
		return receipt;
	}

	private static List<String> blocks(JSONObject sampro) {
		List<String> blocks = new ArrayList<>();
		for (var keys = sampro.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (key.endsWith("_headings") && sampro.has(key.replaceFirst("_headings$", "_list"))) {
				blocks.add(key.replaceFirst("_headings$", ""));
			}
		}
		return blocks;
	}

	/** The rows of a block; a block of one flat row (edit_wo_list) is one row. */
	private static List<List<String>> rows(Object list) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		JSONArray array = list instanceof JSONArray ? (JSONArray) list : new JSONArray();
		if (array.length() > 0 && !(array.get(0) instanceof JSONArray)) array = new JSONArray().put(array);
		for (int i = 0; i < array.length(); i++) {
			JSONArray row = array.getJSONArray(i);
			List<String> values = new ArrayList<>();
			for (int j = 0; j < row.length(); j++) values.add(row.isNull(j) ? "" : row.getString(j));
			rows.add(values);
		}
		return rows;
	}

	private static List<String> names(JSONArray headings) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < headings.length(); i++) names.add(headings.getString(i));
		return names;
	}

	private void apply(String block, JSONArray headings, List<List<String>> rows, String tech) throws Exception {
		List<String> names = names(headings);
		if (block.equals("edit_wo")) {
			for (List<String> row : rows) {
				for (int i = 1; i < names.size(); i++) {
					if (db.columns("wo_list").contains(names.get(i))) {
						db.exec("UPDATE wo_list SET " + Store.quote(names.get(i)) + " = ? WHERE \"Work Order Id\" = ?", row.get(i), row.get(0));
					}
				}
			}
			return;
		}
		if (block.equals("reschedule_wo")) {
			for (List<String> row : rows) reschedule(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), tech);
			return;
		}
		String table = target(block, names);
		int workOrder = names.indexOf("Work Order Id");
		for (List<String> row : rows) {
			// A row replaces the one with its RN (and work order; the schedule for work orders);
			// a record update replaces the record it names; anything else (received purchase
			// order lines) adds up.
			String key = table.equals("wo_list") ? "WOTechRn" : names.contains("RN") ? "RN"
					: block.startsWith("update_") ? names.get(0) : null;
			if (key != null && !row.get(names.indexOf(key)).isEmpty() && db.columns(table).contains(key)) {
				String sql = "DELETE FROM " + table + " WHERE " + Store.quote(key) + " = ?";
				if (workOrder >= 0 && db.columns(table).stream().anyMatch("Work Order Id"::equalsIgnoreCase)) {
					db.exec(sql + " AND \"Work Order Id\" = ?", row.get(names.indexOf(key)), row.get(workOrder));
				} else {
					db.exec(sql, row.get(names.indexOf(key)));
				}
			}
			db.insert(table, names, row);
			if (block.equals("wo_status_change")) {
				db.exec("UPDATE wo_list SET Status = ? WHERE \"Work Order Id\" = ? AND WOTechRn = ?",
						row.get(names.indexOf("Status")), row.get(workOrder), row.get(names.indexOf("WOTechRn")));
			}
		}
	}

	/** The table a block goes to: the app's own table when its headings fit it, else one of its own. */
	private String target(String block, List<String> names) throws Exception {
		String table = block.equals("completed_wo") ? "wo_list"
				: block.startsWith("completed_wo_") ? "wo_" + block.substring("completed_wo_".length()) + "_list"
				: block.endsWith("_list") ? block : block + "_list";
		List<String> columns = db.columns(table);
		if (columns != null && names.stream().filter(columns::contains).count() * 2 >= names.size()) return table;
		db.createTable(block, names);
		return block;
	}

	/** Ends the schedule with the status given and schedules the work order anew. */
	private void reschedule(String workOrder, String newTech, String date, String time, String status, String tech) throws Exception {
		JSONArray current = db.rows("SELECT WOTechRn FROM wo_list WHERE \"Work Order Id\" = ? AND WOTechRn IN ("
				+ Backend.TECH_SCHEDULES + ") AND LOWER(Status) NOT IN " + Backend.CLOSED, workOrder, tech);
		if (current.length() == 0) return;
		String old = current.getJSONArray(0).getString(0), rn = nextNumber("WOTechRn", "wo_list");
		db.exec("CREATE LOCAL TEMPORARY TABLE copy AS SELECT * FROM wo_list WHERE WOTechRn = ?", old);
		db.exec("UPDATE copy SET WOTechRn = ?, \"Date Scheduled\" = ?, \"Time Scheduled\" = ?, Status = 'unacknowledged'", rn, date, time);
		db.exec("INSERT INTO wo_list SELECT * FROM copy");
		db.exec("DROP TABLE copy");
		db.exec("UPDATE wo_list SET Status = ? WHERE WOTechRn = ?", status.isEmpty() ? "rescheduled" : status, old);
		db.exec("INSERT INTO schedule VALUES (?, ?)", rn, newTech.isEmpty() ? tech : newTech);
		db.exec("INSERT INTO wo_technician_list SELECT ?, ?, '' WHERE NOT EXISTS (SELECT 1 FROM wo_technician_list WHERE"
				+ " \"Work Order Id\" = ? AND \"Tech Id\" = ?)", workOrder, newTech, workOrder, newTech);
	}

	/** Creates each new work order from its site, gives it an id and schedules it. */
	private JSONArray newWorkOrders(JSONObject sampro, String tech) throws Exception {
		List<String> names = names(sampro.getJSONArray("new_wo_headings"));
		JSONArray ids = new JSONArray();
		for (List<String> row : rows(sampro.opt("new_wo_list"))) {
			String siteId = row.get(names.indexOf("Site Id"));
			JSONArray site = db.rows("SELECT clntste_nme, clnt_nme, clntste_addrss_shp_addrss_strt, clntste_addrss_shp_addrss_cty,"
					+ " clntste_addrss_shp_addrss_stte, clntste_addrss_shp_addrss_zp, clntste_phne, clntste_drctns, clntste_dsptch_nte"
					+ " FROM site WHERE clntste_id = ?", siteId);
			if (site.length() == 0) throw new StandIn.Refused("Site " + siteId + " does not exist.");
			JSONArray s = site.getJSONArray(0);
			String id = nextNumber("\"Work Order Id\"", "wo_list"), rn = nextNumber("WOTechRn", "wo_list");
			String assignee = row.get(names.indexOf("Technician Id"));
			db.exec("INSERT INTO wo_list (\"Work Order Id\", \"Customer Name\", \"Site Name\", Street, City, State, Zip, Phone,"
					+ " Directions, DispatchNote, SiteId, \"Work Code\", ServiceCategoryId, \"Date Scheduled\", \"Time Scheduled\","
					+ " \"Work Requested\", PONumber, Contact, WOTechRn, Status, WorkOrderName, DateCreated, Transmitted)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'unacknowledged', ?, CAST(CURRENT_DATE AS VARCHAR), 'y')",
					id, s.get(1), s.get(0), s.get(2), s.get(3), s.get(4), s.get(5), s.get(6), s.get(7), s.get(8), siteId,
					row.get(names.indexOf("Work Code")), row.get(names.indexOf("Service Category")),
					row.get(names.indexOf("Date Scheduled")), row.get(names.indexOf("Time Scheduled")),
					row.get(names.indexOf("Work Requested")), row.get(names.indexOf("PO#")), row.get(names.indexOf("Original Caller")),
					rn, row.get(names.indexOf("Work Requested")));
			db.exec("INSERT INTO schedule VALUES (?, ?)", rn, assignee.isEmpty() ? tech : assignee);
			db.exec("INSERT INTO wo_technician_list VALUES (?, ?, '')", id, assignee.isEmpty() ? tech : assignee);
			String equipment = row.get(names.indexOf("Equipment Id"));
			if (!equipment.isEmpty()) {
				db.exec("INSERT INTO wo_equipment_list (\"Equipment Id\", \"Equipment Name\", Manufacturer, Model, \"Serial Number\","
						+ " RN, \"Work Order Id\", Specified, SpecifiedOnWO, Transmitted) SELECT \"Equipment Id\", \"Equipment Name\","
						+ " Manufacturer, Model, \"Serial Number\", RN, ?, 'y', 'y', 'y' FROM site_equipment WHERE SiteId = ?"
						+ " AND \"Equipment Id\" = ?", id, siteId, equipment);
			}
			for (List<String> script : rows(sampro.opt("site_equipment_call_script_list"))) {
				db.exec("INSERT INTO wo_call_script_list VALUES (?, ?, ?, ?)", id, script.get(0), script.get(1), script.get(2));
			}
			String webLog = names.contains("WebLogId") ? row.get(names.indexOf("WebLogId")) : "";
			db.exec("UPDATE web_log SET work_order_id = ? WHERE wblg_id = ? AND ? <> ''", id, webLog, webLog);
			ids.put(id);
		}
		return ids;
	}

	/** The automatic labor and notes that follow status changes, kept on the change they belong to. */
	private void statusUpdates(JSONArray rows) throws Exception {
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			if (db.exec("UPDATE wo_status_change_list SET AutoLabor = ?, Description = ?, AutoLaborSent = 'y' WHERE RN = ?",
					r.optString(6), r.optString(7), r.optString(5)) == 0) {
				db.exec("INSERT INTO wo_status_change_list (\"Work Order Id\", \"Technician Id\", \"Old Status\", Status,"
						+ " DateTimeChanged, RN, AutoLabor, Description, Latitude, Longitude, AutoLaborSent) VALUES (?, ?, ?, ?, ?, ?, ?, ?,"
						+ " ?, ?, 'y')", r.optString(0), r.optString(1), r.optString(2), r.optString(3), r.optString(4), r.optString(5),
						r.optString(6), r.optString(7), r.optString(8), r.optString(9));
			}
		}
	}

	private String nextNumber(String column, String table) throws Exception {
		return db.value("SELECT CAST(COALESCE(MAX(CAST(" + column + " AS BIGINT)), 0) + 1 AS VARCHAR) FROM " + table
				+ " WHERE REGEXP_LIKE(" + column + ", '^[0-9]+$')");
	}
}
