package com.magtek;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrilia.techanywhere.TechAnywhereDroid;

/**
 * Keeps the card processor's answers in persistent_dictionary, under the key "MagTekResponse_"
 * plus the work order id.
 */
public class MagTekRequests {

	/**
	 * Stores the response XML of a card transaction. With append, the responses already kept for
	 * the work order stay beside it; otherwise it replaces them.
	 */
	public static void storeResponse(Context context, String workOrderId, String response, boolean append) {
		SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
		String key = "MagTekResponse_" + workOrderId;
		if (!append)
			db.execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{key});
		db.execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{key, response});
	}
}
