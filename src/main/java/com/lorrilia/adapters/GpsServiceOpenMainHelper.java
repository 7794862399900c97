/*
 * Holds the state of one pending request: which PATHS branch to follow, an AdapterView and
 * position, a status-change string, the request's System.nanoTime stamp and a minimum GPS time.
 * Apart from the final timestamp, every field can be replaced through its setter.
 */
package com.lorrilia.adapters;

import android.widget.AdapterView;

import com.lorrilia.techanywhere.TechAnywhereDroid;

import org.json.JSONException;

public class GpsServiceOpenMainHelper {

    public enum PATHS {NONE, CHANGE_STATUS, CLOCKING_OUT_YES, GOING_HOME, NOT_CHECKING_OUT,
                       SELECTING_NEXT_WORK_ORDER, STOPPING_CLOCK}

    private PATHS path;

    private long minGpsTime;

    private int position;

    private AdapterView<?> parent;

    private String statusChangeRN;

    /**
     * A nanoTime value only measures elapsed time against another nanoTime reading; it is not a
     * clock time.
     */
    private final long requestTime;

    public GpsServiceOpenMainHelper(PATHS path) {
        this.path = path;
        this.requestTime = System.nanoTime();
        // The default is set first so it survives when configs has no numeric
        // configLastLocationTime and getLong throws JSONException.
        minGpsTime = TechAnywhereDroid.DEFAULT_LOCATION_LAST_LOCATION_TIME;
        try {
            minGpsTime = TechAnywhereDroid.configs.getLong("configLastLocationTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPath(PATHS path) {
        this.path = path;
    }

    public PATHS getPath() {
        return path;
    }

    public void setParent(AdapterView<?> parent) {
        this.parent = parent;
    }

    public AdapterView<?> getParent() {
        return parent;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setMinGpsTime(long millis) {
        minGpsTime = millis;
    }

    public long getMinGpsTime() {
        return minGpsTime;
    }

    public void setStatusChangeRN(String statusChangeRN) {
        this.statusChangeRN = statusChangeRN;
    }

    public String getStatusChangeRN() {
        return statusChangeRN;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
