/*
 * Holds one break entry as a mutable bean: tech, period, date, start and stop times, description,
 * transmitted flag and rn. It writes that entry as a new row of wo_break_list. Callers fill it
 * through the constructor or the setters, then pass an open SQLiteDatabase to insertIntoDatabase.
 */
package com.lorrilia.database;

import android.database.sqlite.SQLiteDatabase;

public class BreakList {

    private String techId;

    private String periodId;

    private String date;

    private String startTime;

    private String stopTime;

    private String description;

    /**
     * Kept as a boolean in memory but written to the table as "y" or "n" through
     * getTransmittedForDB.
     */
    private boolean transmitted;

    private long rn;

    /**
     * Leaves every field at its default (null strings, false, 0), so the values come from the
     * setters before insertion.
     */
    public BreakList() {

    }

    public BreakList(String techId,
                     String periodId,
                     String date,
                     String startTime,
                     String stopTime,
                     String description,
                     boolean transmitted,
                     long rn) {
        this.techId = techId;
        this.periodId = periodId;
        this.date = date;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.description = description;
        this.transmitted = transmitted;
        this.rn = rn;
    }



    public String getTechId() {
        return techId;
    }

    public void setTechId(String techId) {
        this.techId = techId;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getTransmitted() {
        return transmitted;
    }

    /**
     * Maps the flag to the single-letter text the table stores: true gives "y" and false gives
     * "n".
     */
    public String getTransmittedForDB() {
        if (transmitted) {
            return "y";
        } else {
            return "n";
        }
    }

    public void setTransmitted(boolean transmitted) {
        this.transmitted = transmitted;
    }

    public long getRN() {
        return rn;
    }

    public void setRN(long rn) {
        this.rn = rn;
    }

    /**
     * Inserts by column position, not by name, so the eight bound values must stay in the table's
     * column order. The rn is bound as text, so 42 becomes "42". Any exception is printed and
     * reported as false instead of being thrown.
     */
    public boolean insertIntoDatabase(SQLiteDatabase db) {
        try {
            db.execSQL("INSERT INTO wo_break_list VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new String[]{
                    techId,
                    periodId,
                    date,
                    startTime,
                    stopTime,
                    description,
                    getTransmittedForDB(),
                    "" + rn
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
