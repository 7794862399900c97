package com.lorrilia.techanywhere;

import android.content.Context;
import android.database.Cursor;

import com.lorrilia.helpers.DbHttpResponse;

import org.json.JSONObject;

/**
 * The Target IVR visit integration. Each work order with a store number gets a visit on the visit
 * server, which follows the technician's status changes; target_visit_list mirrors the visits.
 * The server is configTargetIntegrationURL, or configTargetIntegrationTestURL when the integration
 * is not live. Callers run on worker threads; every step is logged to target.txt.
 */
public class TargetIntegration {

	/** The visit server identifies the site by the store number the dispatch gave the work order. */
	public static boolean isTargetWorkOrder(Context context, String woId) {
		Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT COUNT(*) FROM wo_list WHERE [Work Order Id] = ? AND StoreNumber != ''", new String[]{woId});
		boolean isTarget = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return isTarget;
	}

	/** The latest visit that is not checked out, followed up or cancelled, or -1. */
	public static int getVisitIdForWorkOrder(Context context, String woId) {
		Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery(Query.retrieveLatestTargetVisitForWorkOrder, new String[]{woId});
		int visitId = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return visitId;
	}

	/** POST <server>/visits; the reply {"visitId": n} is stored as a new open visit. */
	public static void createVisit(Context context, String woId, String date, String time, String companyName, String companyId, boolean live) {
		try {
			DbHttpResponse response = DroidHttpRequest.sendHttpRequest(DroidHttpRequest.REQUEST_METHOD_TYPES.POST, getServer(live) + "/visits",
					buildVisit(context, woId, date, time, companyName, companyId).toString(), "application/json", "");
			if (response.code == 200) {
				int visitId = new JSONObject(response.body).getInt("visitId");
				TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO target_visit_list (VisitId, [Work Order Id], Status) VALUES (?, ?, ?)", new Object[]{visitId, woId, "Created"});
				TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "Visit " + visitId + " created for work order " + woId);
			} else {
				TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "Visit for work order " + woId + " not created: " + response.code + " " + response.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "Visit for work order " + woId + " not created: " + e);
		}
	}

	/** A travel after a closed visit starts a new one. */
	public static void setEnrouteToVisit(Context context, String woId, String date, String time, String companyName, String companyId, boolean live, String newStatus) {
		setVisitStatus(context, woId, date, time, companyName, companyId, live, "En-route", newStatus, new JSONObject(), true);
	}

	public static void setCheckin(Context context, String woId, String date, String time, String companyName, String companyId, String lat, String lng, String newStatus, boolean live, boolean createVisitIfNone) {
		setVisitStatus(context, woId, date, time, companyName, companyId, live, "Check-in", newStatus, buildLocation(lat, lng), createVisitIfNone);
	}

	/** note, when given, goes with the check-out. */
	public static void setCheckout(Context context, String woId, String date, String time, String companyName, String companyId, String lat, String lng, boolean live, String newStatus, boolean createVisitIfNone, String note) {
		JSONObject details = buildLocation(lat, lng);
		try {
			details.put("note", note);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setVisitStatus(context, woId, date, time, companyName, companyId, live, "Check-out", newStatus, details, createVisitIfNone);
	}

	/** Closes the visit with the reason the technician chose and its follow-up message. */
	public static void createFollowUp(Context context, String woId, String date, String time, String companyName, String companyId, String lat, String lng, boolean live, String option, String followUpMessage, boolean createVisitIfNone, String newStatus) {
		JSONObject details = buildLocation(lat, lng);
		try {
			details.put("option", option);
			details.put("message", followUpMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setVisitStatus(context, woId, date, time, companyName, companyId, live, "Follow-Up", newStatus, details, createVisitIfNone);
	}

	/** The work order was closed on the server. */
	public static void setCancelled(Context context, String woId, String date, String time, boolean live) {
		setVisitStatus(context, woId, date, time, TechAnywhereDroid.configs.optString("configTargetCompanyName"), TechAnywhereDroid.configs.optString("configTargetCompanyId"),
				live, "Cancelled", "cancelled", new JSONObject(), false);
	}

	/**
	 * POST <server>/visits/<visitId>/status with the visit, the new visit status, the work order's
	 * own status and the details; a 200 reply stores the status locally. Without an open visit
	 * nothing is sent, unless createVisitIfNone creates one first.
	 */
	private static void setVisitStatus(Context context, String woId, String date, String time, String companyName, String companyId, boolean live, String status, String newStatus, JSONObject details, boolean createVisitIfNone) {
		int visitId = getVisitIdForWorkOrder(context, woId);
		if (visitId == -1 && createVisitIfNone) {
			createVisit(context, woId, date, time, companyName, companyId, live);
			visitId = getVisitIdForWorkOrder(context, woId);
		}
		if (visitId == -1) {
			TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "No open visit for work order " + woId + ", " + status + " not sent.");
			return;
		}
		try {
			JSONObject body = buildVisit(context, woId, date, time, companyName, companyId);
			body.put("status", status);
			body.put("workOrderStatus", newStatus);
			body.put("details", details);
			DbHttpResponse response = DroidHttpRequest.sendHttpRequest(DroidHttpRequest.REQUEST_METHOD_TYPES.POST, getServer(live) + "/visits/" + visitId + "/status",
					body.toString(), "application/json", "");
			if (response.code == 200)
				TechAnywhereDroid.getDatabase(context).execSQL(Query.updateTargetVisitListStatus, new Object[]{status, visitId});
			TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "Visit " + visitId + " " + status + ": " + response.code + " " + response.body);
		} catch (Exception e) {
			e.printStackTrace();
			TechAnywhereDroid.logMessage(TechAnywhereDroid.targetLogFile, "Visit " + visitId + " " + status + " not sent: " + e);
		}
	}

	private static String getServer(boolean live) {
		return live ? TechAnywhereDroid.configs.optString("configTargetIntegrationURL", "https://visits.example/api")
				: TechAnywhereDroid.configs.optString("configTargetIntegrationTestURL", "https://visits-test.example/api");
	}

	private static JSONObject buildVisit(Context context, String woId, String date, String time, String companyName, String companyId) throws Exception {
		String storeNumber = "";
		Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT StoreNumber FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[]{woId, date, time});
		if (c.moveToFirst())
			storeNumber = c.getString(0);
		c.close();

		JSONObject visit = new JSONObject();
		visit.put("companyId", companyId);
		visit.put("companyName", companyName);
		visit.put("workOrderId", woId);
		visit.put("storeNumber", storeNumber);
		visit.put("dateScheduled", date);
		visit.put("timeScheduled", time);
		return visit;
	}

	private static JSONObject buildLocation(String lat, String lng) {
		JSONObject location = new JSONObject();
		try {
			location.put("latitude", lat);
			location.put("longitude", lng);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}
}
