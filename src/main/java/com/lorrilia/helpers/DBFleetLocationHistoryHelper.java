/*
 * Immutable bundle of a JSON array to send, the rns list, and the Firebase token and Android id
 * that go with them. It lets all four travel as one object and be read back through getters.
 */
package com.lorrilia.helpers;

import java.util.ArrayList;

import org.json.JSONArray;

public class DBFleetLocationHistoryHelper
{
    private final JSONArray sendData;
    private final ArrayList<Long> rns;
    private final String firebaseToken, androidId;

    public DBFleetLocationHistoryHelper(JSONArray sendData, ArrayList<Long> rns, String firebaseToken, String androidId)
    {
        this.sendData = sendData;
        this.rns = rns;
        this.firebaseToken = firebaseToken;
        this.androidId = androidId;
    }

    public JSONArray getSendData(){ return this.sendData; }
    public ArrayList<Long> getRns(){ return this.rns; }
    public String getFirebaseToken(){ return this.firebaseToken; }
    public String getAndroidId(){ return this.androidId; }
}
