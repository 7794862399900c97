/*
 * Represents one recorded location sample and manages its rows in dbfleet_location_history through
 * TechAnywhereDroid.getDatabase. insertRecordIntoDatabase stores the generated row id in rn, and
 * updateSentFlag later uses that rn to mark the row sent. The static getUnsentLocationHistories
 * gathers up to 100 unsent rows as JSON, together with the stored FirebaseToken and the device id.
 * The static purgeOldEntries trims rows by age and sent state. The sent flag is stored as the text
 * "1" or "0".
 */
package com.lorrilia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.lorrilia.helpers.DBFleetLocationHistoryHelper;
import com.lorrilia.techanywhere.TechAnywhereDroid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBFleetLocationHistory {
    private static final String[] SCOPES = { "YOUR_CLIENT_ID/.default" };

    /**
     * Row id of this sample. It is replaced by the value returned from insert and is used as the
     * key in updateSentFlag.
     */
    private long rn;

    private int activityType;

    private int activityConfidence;

    private double latitude;

    private double longitude;

    private float heading;

    private double speed;

    private long techRn;

    private String timestamp;

    private boolean sent;

    private int battery;


    public DBFleetLocationHistory(long rn, int activityType, int activityConfidence, double latitude, double longitude,
                                  float heading, double speed, long techRn, String timestamp, boolean sent, int battery) {
        this.rn = rn;
        this.activityType = activityType;
        this.activityConfidence = activityConfidence;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.speed = speed;
        this.techRn = techRn;
        this.timestamp = timestamp;
        this.sent = sent;
        this.battery = battery;
    }

    /**
     * Deletes sent rows older than 14 days and unsent rows older than 30 days. The cutoff is
     * formatted as yyyy-MM-dd HH:mm:ss text and compared with Timestamp as a string. That
     * comparison orders correctly only when stored timestamps share the same format.
     */
    public static void purgeOldEntries(Context context) {
        Calendar c = Calendar.getInstance();
        String[] params = new String[2];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Setting a day below 1 relies on Calendar's lenient roll-over: on the 5th, 5 - 14 = -9
        // moves the date back into the previous month.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 14);
        params[0] = sdf.format(c.getTime());
        params[1] = "1";

        TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM dbfleet_location_history WHERE Timestamp < ? AND Sent = ?", params);

        // Subtracts from the calendar that was already shifted, so the cutoff for unsent rows is
        // 14 + 16 = 30 days back, not 16.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 16);
        params[0] = sdf.format(c.getTime());
        params[1] = "0";

        TechAnywhereDroid.getDatabase(context).execSQL("DELETE FROM dbfleet_location_history WHERE Timestamp < ? AND Sent = ?", params);
    }

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public int getActivityConfidence() {
        return activityConfidence;
    }

    public void setActivityConfidence(int activityConfidence) {
        this.activityConfidence = activityConfidence;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTechRn() {
        return techRn;
    }

    public void setTechRn(long techRn) {
        this.techRn = techRn;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Text form used in the Sent column and in the purge and update queries.
     */
    public String getSentForDatabase() {
        return sent ? "1" : "0";
    }

    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void insertRecordIntoDatabase(Context context) {
        ContentValues cv = new ContentValues();

        cv.put("ActivityType", activityType);
        cv.put("ActivityConfidence", activityConfidence);
        cv.put("Latitude", latitude);
        cv.put("Longitude", longitude);
        cv.put("Heading", heading);
        cv.put("Speed", speed);
        cv.put("TechRN", techRn);
        cv.put("Timestamp", timestamp);
        cv.put("Sent", getSentForDatabase());
        cv.put("Battery", battery);

        // insert returns the new row id, or -1 if the insert fails, and that value becomes rn.
        rn = TechAnywhereDroid.getDatabase(context).insert("dbfleet_location_history", null, cv);
    }

    /**
     * Call only after rn holds the real row id, normally set by insertRecordIntoDatabase. The flag
     * is set first so that getSentForDatabase yields "1".
     */
    public void updateSentFlag(Context context) {
        sent = true;
        TechAnywhereDroid.getDatabase(context).execSQL("UPDATE dbfleet_location_history SET Sent = ? WHERE LocationHistoryRN = ?", new String[] { getSentForDatabase(), rn + "" } );
    }

    /**
     * Returns an empty helper (no items, no rns, empty token and device id) when no FirebaseToken
     * is stored, when it is blank, or when any exception occurs. Callers therefore always receive
     * a helper.
     */
    public static DBFleetLocationHistoryHelper getUnsentLocationHistories(Context context) {
        try {
            Cursor c = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"FirebaseToken"});
            String firebaseToken = "";

            if (c.moveToFirst()) {
                firebaseToken = c.getString(0);
            }

            c.close();

            if (firebaseToken.trim().equals("")) {
                return new DBFleetLocationHistoryHelper(new JSONArray(), new ArrayList<Long>(), "", "");
            }

            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            ArrayList<Long> rns = new ArrayList<>();

            JSONArray items = new JSONArray();

            // Rows are read by column index, so this relies on the table's column order: 0 is the
            // row id, 1 to 7 run from activity through tech rn, 8 is the timestamp and 9 is the
            // battery. ORDER BY row id with LIMIT 100 returns the oldest unsent rows first.
            c = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT * FROM dbfleet_location_history WHERE Sent = 0 ORDER BY LocationHistoryRN LIMIT 100", null);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // rns keeps the row ids in the same order as items, index for index.
                    rns.add(c.getLong(0));

                    JSONObject row = new JSONObject();

                    row.put("Recorded", c.getString(8));
                    row.put("Activity", c.getInt(1));
                    row.put("Confidence", c.getInt(2));
                    row.put("Latitude", c.getDouble(3));
                    row.put("Longitude", c.getDouble(4));
                    row.put("Heading", c.getFloat(5));
                    row.put("Speed", c.getFloat(6));
                    row.put("TechRn", c.getLong(7));
                    row.put("Battery", c.getInt(9));

                    items.put(row);

                    c.moveToNext();
                }
            }

            c.close();

            return new DBFleetLocationHistoryHelper(items, rns, firebaseToken, deviceId);
        } catch (Exception e) {
            e.printStackTrace();
            return new DBFleetLocationHistoryHelper(new JSONArray(), new ArrayList<Long>(), "", "");
        }
    }
}
