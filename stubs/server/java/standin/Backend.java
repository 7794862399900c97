/*
 * Stand-in for the office backend's dbxchange procedures (stubs/, not part of the app): login,
 * run_queries, rpcRAQTableRows, returnAndroidVersion, sampro, rpcTechAnywhere and the vision job
 * calls, each answered from the stand-in's own database.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Refused;

class Backend {
	/** Statuses after which a schedule is no longer the technician's open work. */
	static final String CLOSED = "('completed', 'cancelled', 'canceled', 'invoice ready', 'billed', 'no bill', 'rescheduled')";
	static final String TECH_SCHEDULES = "SELECT WOTechRn FROM schedule WHERE LOWER(tech_id) = LOWER(?)";
	static final String TECH_WORK_ORDERS = "SELECT \"Work Order Id\" FROM wo_list WHERE WOTechRn IN (" + TECH_SCHEDULES
			+ ") AND LOWER(Status) NOT IN " + CLOSED;
	static final String[] DOCUMENT_LISTS = {"", "_equipment", "_workorder", "_common", "_master_contract", "_client"};
	private static final Pattern PARAMETER = Pattern.compile(":(\\w+)");

	private final StandIn server;
	private final Store db;
	private final Messages messages;
	/** The screens' look-ups: query name, then SQL over the stand-in's tables with :filter names. */
	private final Map<String, String> catalogue = new HashMap<>();

	Backend(StandIn server, List<String> queries) {
		this.server = server;
		this.db = server.db;
		this.messages = new Messages(db);
		String name = null;
		for (String line : queries) {
			if (line.isBlank() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				name = line.substring(1, line.indexOf(']'));
				catalogue.put(name, "");
			} else {
				catalogue.merge(name, line + "\n", String::concat);
			}
		}
	}

	JSONObject handle(JSONObject request) throws Exception {
		String call = request.getJSONArray("call").getString(0);
		JSONObject with = request.optJSONObject("with");
		if (with == null) with = new JSONObject();
		String tech = with.optString("tchncn_id");
		boolean known = db.value("SELECT tech_id FROM technician WHERE LOWER(tech_id) = LOWER(?)", tech) != null;
		if (!with.has("ignoreLogin")) {
			if (db.value("SELECT tech_id FROM technician WHERE LOWER(tech_id) = LOWER(?) AND password = ?",
					tech, with.optString("password")) == null) {
				throw new Refused("Invalid technician id or password.");
			}
		} else if (!tech.isEmpty() && !known) {
			throw new Refused("Unknown technician " + tech + ".");
		}
		JSONObject reply = new JSONObject().put("call", new JSONArray().put(call));
		JSONObject out = new JSONObject();
		reply.put("with", out);
		switch (call) {
			case "run_queries":
				return runQueries(with, tech, reply, out);
			case "rpcRAQTableRows":
				out.put(call, raqTable());
				return reply;
			case "returnAndroidVersion":
				out.put(call, new JSONObject().put("expected_version",
						db.value("SELECT value FROM setting WHERE name = 'expected_android_version'")));
				return reply;
			case "sampro":
				out.put(call, messages.apply(with.getJSONObject("sampro"), tech));
				return reply;
			case "rpcTechAnywhere":
				out.put(call, techAnywhere(with.getJSONObject("params")));
				return reply;
			case "create_vision_job":
			case "retrieve_vision_job":
			case "build_vision_share_link":
				return reply.put("result", vision(call, with));
			default:
				throw new Refused("Unknown call " + call + ".");
		}
	}

	private JSONObject runQueries(JSONObject with, String tech, JSONObject reply, JSONObject out) throws Exception {
		JSONObject results = new JSONObject();
		JSONArray names = with.getJSONArray("query_list");
		for (int i = 0; i < names.length(); i++) {
			String name = names.getString(i);
			JSONObject filters = with.optJSONObject(name + "_filters");
			if (filters == null) filters = new JSONObject();
			if (name.equals("tech_info_list_3")) {
				JSONArray rows = techInfo(tech);
				if ("y".equals(db.value("SELECT fleet_only FROM technician WHERE LOWER(tech_id) = LOWER(?)", tech))) {
					// A fleet-only account gets its fleet data, its technician row and the configs.
					results.put("dbfleet_data", db.rows("SELECT * FROM fleet_location WHERE TechRn IN"
							+ " (SELECT tech_rn FROM tech_info_list WHERE LOWER(tech_id) = LOWER(?))", tech));
					out.put("tech_info", rows);
					out.put("raqs", new JSONObject().put("call", new JSONArray().put("rpcRAQTableRows"))
							.put("with", new JSONObject().put("rpcRAQTableRows", raqTable())).toString());
				} else {
					results.put(name, rows);
				}
			} else if (name.startsWith("file_attachment@")) {
				results.put("file_attachment", stage(name.substring(name.indexOf('@') + 1)));
			} else if (name.startsWith("pendingTest@")) {
				results.put("pendingTest", verifyUpload(name.substring(name.indexOf('@') + 1), with.optString("hash")));
			} else if (name.equals("wo_current_server_status")) {
				results.put(name, serverStatuses(with.optJSONArray("open_wo_list")));
			} else if (name.equals("last_po_number")) {
				results.put(name, new JSONArray().put(new JSONArray().put(lastPoNumber(filters.optString("tech_prefix")))));
			} else if (name.startsWith("static_document_list")) {
				for (String suffix : DOCUMENT_LISTS) {
					results.put("static_document_list" + suffix, documents(suffix, tech));
				}
			} else if (db.value("SELECT 1 FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = LOWER(?)", name) != null) {
				// Config and list datasets named in the download come from the RAQ table.
				results.put(name, db.rows("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = LOWER(?)", name));
			} else if (catalogue.containsKey(name)) {
				results.put(name, catalogue(catalogue.get(name), filters, tech));
			} else {
				results.put(name, table(name, filters, tech));
			}
		}
		out.put("run_queries", results);
		return reply;
	}

	/** The technician's row, with tech_id as the app sent it (the app looks itself up by it). */
	private JSONArray techInfo(String tech) throws Exception {
		JSONArray rows = db.rows("SELECT * FROM tech_info_list WHERE LOWER(tech_id) = LOWER(?)", tech);
		for (int i = 0; i < rows.length(); i++) rows.getJSONArray(i).put(6, tech);
		return rows;
	}

	private JSONObject raqTable() throws Exception {
		return new JSONObject().put("columnHeadings", new JSONArray(db.columns("rmteaccssqry")))
				.put("rows", db.rows("SELECT * FROM rmteaccssqry ORDER BY rmteaccssqry_rn"));
	}

	/** A table the app keeps a copy of: the technician's own rows of it, in the app's column order. */
	private JSONArray table(String name, JSONObject filters, String tech) throws Exception {
		String table = name, where = " WHERE 1 = 1";
		int width = Integer.MAX_VALUE;
		List<Object> args = new ArrayList<>();
		if (name.startsWith("wo_serverpo_material_list")) {
			// Lines that the office entered on purchase orders, 23 columns; the app adds the 24th.
			table = "wo_material_list";
			where += " AND \"-\" = 'FROM SERVER'";
			width = 23;
		} else if (name.startsWith("wo_serverpo_other_list")) {
			table = "wo_other_list";
			where += " AND Transmitted = 'FROM SERVER'";
			width = 18;
		} else if (name.startsWith("static_tech_part_list")) {
			table = "static_part_list";
			List<String> rns = new ArrayList<>();
			for (String rn : filters.optString("partNumberRNList").split(",")) rns.add(rn.trim().replace("'", ""));
			where += " AND PartNumberRN = ANY(?)";
			args.add(rns.toArray(new String[0]));
		}
		if (db.columns(table) == null) table = table.replaceFirst("_\\d+s?$", "");
		List<String> columns = db.columns(table);
		if (columns == null) return new JSONArray();
		if (table.equals("wo_list")) {
			where += " AND WOTechRn IN (" + TECH_SCHEDULES + ") AND LOWER(Status) NOT IN " + CLOSED;
			args.add(tech);
		} else if (columns.stream().anyMatch("Work Order Id"::equalsIgnoreCase)) {
			where += " AND \"Work Order Id\" IN (" + TECH_WORK_ORDERS + ")";
			args.add(tech);
		} else if (columns.contains("WOTechRn")) {
			where += " AND WOTechRn IN (" + TECH_SCHEDULES + ")";
			args.add(tech);
		}
		StringBuilder select = new StringBuilder();
		for (int i = 0; i < Math.min(width, columns.size()); i++) {
			select.append(i > 0 ? ", " : "").append(Store.quote(columns.get(i)));
		}
		String paging = filters.has("start") ? " LIMIT 1000 OFFSET ?" : "";
		if (filters.has("start")) args.add(filters.getInt("start"));
		return db.rows("SELECT " + select + " FROM " + table + where + " ORDER BY _ROWID_" + paging, args.toArray());
	}

	/** Runs a catalogue entry: statements separated by ';', the last one a query. */
	private JSONArray catalogue(String sql, JSONObject filters, String tech) throws Exception {
		String[] statements = sql.trim().split(";\\s*\n");
		JSONArray rows = new JSONArray();
		for (String statement : statements) {
			List<Object> args = new ArrayList<>();
			Matcher m = PARAMETER.matcher(statement);
			StringBuilder bound = new StringBuilder();
			while (m.find()) {
				String key = m.group(1);
				args.add(key.equals("tech") ? tech : filters.optString(key));
				m.appendReplacement(bound, "?");
			}
			m.appendTail(bound);
			String text = bound.toString().trim();
			if (text.toUpperCase().startsWith("SELECT")) {
				rows = db.rows(text, args.toArray());
			} else {
				db.exec(text, args.toArray());
			}
		}
		return rows;
	}

	private JSONArray serverStatuses(JSONArray open) throws Exception {
		JSONArray result = new JSONArray();
		for (int i = 0; open != null && i < open.length(); i++) {
			JSONObject wo = open.getJSONObject(i);
			String status = db.value("SELECT Status FROM wo_list WHERE \"Work Order Id\" = ? AND \"Date Scheduled\" = ?"
					+ " AND \"Time Scheduled\" = ?", wo.optString("Work Order Id"), wo.optString("Date Scheduled"),
					wo.optString("Time Scheduled"));
			if (status == null) continue;
			result.put(new JSONObject().put("ServerStatus", status).put("Work Order Id", wo.optString("Work Order Id"))
					.put("Date Scheduled", wo.optString("Date Scheduled")).put("Time Scheduled", wo.optString("Time Scheduled")));
		}
		return result;
	}

	/** The highest purchase order number with the technician's prefix: prefix plus its number. */
	private String lastPoNumber(String prefix) throws Exception {
		long last = 0;
		JSONArray numbers = db.rows("SELECT \"PO#\" FROM wo_po_list WHERE \"PO#\" LIKE ?", prefix + "%");
		for (int i = 0; i < numbers.length(); i++) {
			String rest = numbers.getJSONArray(i).getString(0).substring(prefix.length());
			if (rest.matches("\\d+")) last = Math.max(last, Long.parseLong(rest));
		}
		return prefix + last;
	}

	/** The documents of the technician's sites, equipment, work orders and clients, and the common ones. */
	private JSONArray documents(String suffix, String tech) throws Exception {
		String mine = "SELECT w.\"Work Order Id\" FROM wo_list w WHERE w.WOTechRn IN (" + TECH_SCHEDULES + ")";
		String sites = " AND SiteId IN (SELECT SiteId FROM wo_list WHERE WOTechRn IN (" + TECH_SCHEDULES + "))";
		String where = switch (suffix) {
			case "" -> "ReferenceType IN ('ClientSite', 'ClientSites')" + sites;
			case "_equipment" -> "ReferenceType = 'ClientSiteEquipment'" + sites;
			case "_master_contract" -> "ReferenceType = 'MasterContract'" + sites;
			case "_workorder" -> "ReferenceType = 'WorkOrders' AND ReferenceId IN (" + mine + ")";
			case "_client" -> "ReferenceType = 'Clients' AND EXISTS (" + mine + " AND SiteId LIKE '%~' || w.\"Work Order Id\" || '~%')";
			default -> "KeyWords = 'TechAnywhereAll' AND ? IS NOT NULL";
		};
		return db.rows("SELECT * FROM static_document_list WHERE " + where, tech);
	}

	/** Copies a stored document into the FTP folder, where the app fetches it. */
	private String stage(String path) throws Exception {
		String name = path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1);
		Path source = server.documents.resolve(name).normalize();
		if (name.isEmpty() || !source.startsWith(server.documents) || !Files.isRegularFile(source)) {
			throw new Refused("The file " + name + " could not be found on the server.");
		}
		Files.copy(source, server.ftpRoot.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		return name;
	}

	/** Checks an uploaded PENDING. file against the app's MD5 and, when it matches, stores it. */
	private String verifyUpload(String pending, String hash) throws Exception {
		Path file = server.ftpRoot.resolve(pending).normalize();
		if (!pending.startsWith("PENDING.") || !file.startsWith(server.ftpRoot) || !Files.isRegularFile(file)) {
			return "failed";
		}
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
		if (!md5.equalsIgnoreCase(hash)) return "failed";
		Files.move(file, server.documents.resolve(pending.substring("PENDING.".length())), StandardCopyOption.REPLACE_EXISTING);
		return "success";
	}

	private JSONArray techAnywhere(JSONObject params) throws Exception {
		JSONArray failed = new JSONArray();
		JSONArray done = new JSONArray();
		switch (params.optString("type")) {
			case "update_quote_scope_statuses":
				JSONArray scopes = params.getJSONArray("updatedQuoteScopes");
				for (int i = 0; i < scopes.length(); i++) {
					JSONObject scope = scopes.getJSONObject(i);
					if (db.exec("UPDATE wo_quote_list SET QuoteStatus = ? WHERE ServerRN = ? AND ServerRN NOT IN ('', '0')", scope.optString("newStatus"),
							scope.optString("quoteOptionRN")) == 0) {
						failed.put(scope);
					}
				}
				break;
			case "find_firebase_topics":
				String tech = db.value("SELECT tech_id FROM tech_info_list WHERE tech_rn = ?", params.optString("techRn"));
				if (tech == null) throw new Refused("No technician has the number " + params.optString("techRn") + ".");
				JSONArray configs = db.rows("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme"
						+ " IN ('config', ?)", "config_" + tech.toLowerCase());
				for (int i = 0; i < configs.length(); i++) {
					String client = new JSONObject(configs.getJSONArray(i).getString(0)).optString("configDBClientNumber");
					if (!client.isEmpty() && !done.toString().contains("\"" + client + "\"")) done.put(client);
				}
				break;
			default:
				throw new Refused("Unknown request type " + params.optString("type") + ".");
		}
		return new JSONArray().put("ok").put(done).put(failed);
	}

	private Object vision(String call, JSONObject with) throws Exception {
		if (call.equals("create_vision_job")) {
			String wo = db.value("SELECT \"Work Order Id\" FROM wo_list WHERE WOTechRn = ?", with.optString("workOrderTechRN"));
			if (wo == null) {
				return new JSONObject().put("result", false).put("data", "No work order has the schedule " + with.optString("workOrderTechRN") + ".");
			}
			String id = db.value("SELECT VisionJobId FROM vision_job_list WHERE \"Work Order Id\" = ?", wo);
			if (id == null) {
				id = "VJ" + (1 + Integer.parseInt(db.value("SELECT COUNT(*) FROM vision_job_list")));
				db.exec("INSERT INTO vision_job_list (\"Work Order Id\", VisionJobId) VALUES (?, ?)", wo, id);
			}
			return new JSONObject().put("result", true).put("visionJobId", id);
		}
		if (call.equals("retrieve_vision_job")) {
			JSONArray job = db.rows("SELECT COALESCE(completed_at, '') FROM vision_job_list LEFT JOIN vision_job_done"
					+ " ON VisionJobId = vision_job_id WHERE VisionJobId = ?", with.optString("visionJobId"));
			if (job.length() == 0) {
				return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("errorType", "NotFound")));
			}
			String done = job.getJSONArray(0).getString(0);
			return new JSONObject().put("data", new JSONObject().put("getJob", new JSONObject().put("job",
					new JSONObject().put("completedAt", done.isEmpty() ? JSONObject.NULL : done))));
		}
		String id = db.value("SELECT VisionJobId FROM vision_job_list WHERE \"Work Order Id\" = ?", with.optString("workOrderId"));
		if (id == null) throw new Refused("Work order " + with.optString("workOrderId") + " has no vision job.");
		return new JSONObject().put("link", "http://" + StandIn.HOST + ":" + server.httpPort() + "/share/" + id);
	}
}
