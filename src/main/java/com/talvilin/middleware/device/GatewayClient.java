/*
 * Turns transaction inputs and card-reader tag data into URL-encoded form bodies for a payment
 * gateway and posts them on background threads. Each send method takes known keys out of the
 * caller's map and writes a fixed set of UM fields plus an MD5-based hash path. It then passes the
 * remaining keys through appendExtraParams, which also merges them into the static
 * DeviceState.extraParams, so they carry over to later requests. sendAsync starts a RequestThread,
 * which posts to the /gate path of the host and gives the reply to the ResponseHandler. sendSale
 * only returns the body, choosing card fields from the EMV entry-mode tag 9F39.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.struct.CurrencyAmount;
import com.talvilin.middleware.struct.HexDump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds gateway requests and posts them on a background thread.
 */
class GatewayClient {

	/**
	 * Receives every gateway reply from RequestThread; it stays unset when create is given null.
	 */
	private ResponseHandler listener;
	/**
	 * Fallback target used by the send methods. Any non-null url passed to sendAsync replaces it,
	 * so one explicit target becomes the default for later calls.
	 */
	private String targetUrl;

	/**
	 * Created lazily by the log helpers on first use.
	 */
	private DebugLogger logger;
	private final OnLog onLog;

    /**
     * Create an instance of the client for interacting with the gateway
     * @param listener - Event handler
     * @param onLog - Hook for logging
     */
	private GatewayClient(ResponseHandler listener, OnLog onLog){
		if(listener != null)
			this.listener = listener;
		this.onLog = onLog;
	}

	/**
	 * Only way to build a client; both arguments go straight to the private constructor.
	 */
	static GatewayClient create(ResponseHandler listener, OnLog onLog) {
		return new GatewayClient(listener, onLog);
	}

	/**
	 * Joins command, pin, amount, invoice and the literal "123123" with colons, hashes the result
	 * with md5Hex and returns "m/123123/<hex>/". A null command, amount or invoice becomes empty
	 * and a null pin becomes "1234". For example, command "capture", amount "12.50", null invoice
	 * and null pin hash the text "capture:1234:12.50::123123".
	 */
	String buildHashedPath(String command, String amount, String invoice, String pin) {
		if(amount == null)
			amount = "";
		if(command == null)
			command = "";
		if (invoice == null)
			invoice = "";
		if (pin == null)
			pin = "1234";

		String hash = md5Hex(String.format("%s:%s:%s:%s:%s", command, pin, amount, invoice == null ? "" : invoice, "123123"));
		return String.format("m/%s/%s/", "123123", hash);
	}
	/**
	 * Merges hashMap into the static DeviceState.extraParams, which is never cleared here, so keys
	 * from earlier requests are sent again later. A copy of that map, minus the fields the send
	 * methods write themselves or hold back, is appended as &UM<key>=<value>. Both key and value
	 * are form-encoded and appear in HashMap order.
	 */
	private String appendExtraParams(String postData, HashMap<String, String> hashMap) {
		DeviceState.extraParams.putAll(hashMap);

		// Working on a copy keeps the removals below off the shared static map.
		HashMap<String, String> extraParams = new HashMap<String, String>(DeviceState.extraParams);
		extraParams.remove("tip");
		extraParams.remove("tax");
		extraParams.remove("amount");
		extraParams.remove("invoice");
		extraParams.remove("command");
		extraParams.remove("target");

		extraParams.remove("isEncrypted");

		extraParams.remove("pin");
		extraParams.remove("key");

		extraParams.remove("KSN");

		for(String key : extraParams.keySet()) {
			logDebug("Adding: " + key + "=" + extraParams.get(key));
			postData += String.format("&UM%s=%s", formEncode(key), formEncode(extraParams.get(key)));
		}
		return postData;
	}
	/**
	 * Used for contactless entry (9F39 = 91). For clear data, DFAE02 is dropped and the remaining
	 * tags go as JSON. For encrypted data, the whole tag set is replaced by a JSON holding the KSN
	 * under "k", "c" under "p" and the DFAE02 value under "t".
	 */
	private String appendIccData(String postData, JSONObject tags, boolean isEnc, String swipeData, String ksn) throws JSONException {

        String tag57;
        if (!isEnc) {
            // getString throws JSONException when DFAE02 is missing; sendSale catches it and no
            // UMiccdata is added.
            tag57 = tags.getString("DFAE02");
            EmvTlvParser parser = EmvTlvParser.getInstance();
            HashMap<String, String> tagMap = parser.parseTlv(tag57, false, false);
            tags.remove("DFAE02");

            tag57 = tags.toString();

            String track1 = tagMap.get("56");
            String track2 = tagMap.get("57");

            if(track1 != null) {
                track1 = "%" + HexDump.hexToAscii(track1) + "?";
            }

            if(track2 != null) {
                track2 = ";" + track2 + "?";
            }

        }
        else {
            tag57 = tags.toString();

            JSONObject jso = new JSONObject();
            jso.put("k", ksn);
            jso.put("p", "c");
            jso.put("t", tags.get("DFAE02"));

            // Replaces the full tag JSON built a few lines above, so only k, p and t are sent.
            tag57 = jso.toString();
        }

        postData+="&UMiccdata=" + formEncode(tag57);


        return postData;
    }
	/**
	 * When tag 57 contains FFFFFF, 57 is rebuilt from DFAE02 without its first two characters, and
	 * 5A is set to the part before the first "D". For example, DFAE02 "xx1234D5678" gives 57
	 * "1234D5678" and 5A "1234". DFAE02 and DFAE03 are then removed. The map is changed in place,
	 * which sendSale relies on, and a missing 57 throws JSONException.
	 */
	private String serializeIccTags(JSONObject tags) throws JSONException {
		String tag57 = (String) tags.get("57");

		if(tag57.contains("FFFFFF")) {
			String spTag57 = (String) tags.get("DFAE02");

			if (spTag57 != null) {
				spTag57 = spTag57.substring(2);
				logTagged("Tag 57 = ", spTag57);
				tags.put("57", spTag57);
				String[] tag57Parts = spTag57.split("D");
				tags.put("5A", tag57Parts[0]);	// Populate Tag 5A
			}
		}

		tags.remove("DFAE02");	// Remove sp tag
		tags.remove("DFAE03");	// Remove sp tag

		return tags.toString();
	}

	/**
	 * In fallback, the mode becomes "fallback" plus priorfail or priorsuccess from the stored
	 * prior result, followed by the fallback reason. The prior result is then set to 1 for
	 * fallback and 2 otherwise, so each call records its kind for the next one. For example, a
	 * normal sale followed by a fallback with reason R gives "fallback,priorsuccess,R". The static
	 * tipAdjust flag adds ",tipadjust" either way.
	 */
	private String appendEntryMode(boolean isFallBack, String entryMode, DeviceState deviceState, String postData) {
		if(isFallBack) {
			switch(deviceState.getPriorResult()) {
				case 1:
					entryMode = "fallback,priorfail";
					break;
				case 2:
					entryMode = "fallback,priorsuccess";
					break;
				default:
					entryMode = "fallback";
					break;
			}

			entryMode+="," + deviceState.getFallbackReason();
			deviceState.setPriorResult(1);
		}
		else{
			deviceState.setPriorResult(2);
		}

		if(DeviceState.tipAdjust)
			entryMode += ",tipadjust";

		logInfo("Fallback Mode = " + isFallBack);
		postData += "&UMentryMode=" + formEncode(entryMode);
		logDebug("EntryMode = " + entryMode);
		return postData;
	}

	/**
	 * Used for contactless ICC (9F39 = 7). Both branches send the whole tag set as UMiccdata, but
	 * only clear data has DFAE02 removed first.
	 */
	private String appendIccDataField(boolean isEnc, JSONObject tags, String postData) {
		if (!isEnc) {
			tags.remove("DFAE02");
			postData += String.format("&UMiccdata=%s", formEncode(tags.toString()));
		} else {
			postData += String.format("&UMiccdata=%s", formEncode(tags.toString()));
		}
		return postData;
	}

	/**
	 * Returns true unless DFAE03 equals a fixed string of twenty zeros. When data is not
	 * serialized, is not valid JSON or lacks DFAE03, spTag stays "" and the result is true. A call
	 * with dataSerialized false therefore always reports encrypted.
	 */
	private boolean isEncryptedData(String data, boolean dataSerialized) {
		String spTag = "";

		if(dataSerialized) {
			try {
				JSONObject jso = new JSONObject(data);
				String secureSwipeTrack = (String) (jso.has("DFAE02") ? jso.get("DFAE02") : "");
				spTag = (String) (jso.has("DFAE03") ? jso.get("DFAE03") : "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		boolean isEncryptedSwipe = (!spTag.equals("00000000000000000000"));
		logDebug("is Encrypted? " + isEncryptedSwipe);
		return isEncryptedSwipe;
	}

	/**
	 * Hex-decodes the tag and drops its first two characters. It then cuts track 1 from "%" to the
	 * first "?" and track 2 from ";" to the last "?", each ending with "?". For example, decoded
	 * "xx%AB^C?;12=34?" gives "%AB^C?;12=34?". If neither track is found, the text after the first
	 * two characters is returned.
	 */
	private String parseTrackData(String tagTrackData) {
		String mag = HexDump.hexToAscii(tagTrackData);
		logDebug("Mag = " +mag);
		String sampleData = mag.substring(2);
		int startStripeIndex1 = sampleData.indexOf("%");
		int endStripeIndex1 = sampleData.indexOf("?");
		logDebug("ss1 = " + startStripeIndex1);
		logDebug("es2 = " + endStripeIndex1);
		String track1 = "";
		String track2 = "";

		if (startStripeIndex1 >= 0 && endStripeIndex1 > 0) {
			track1 = sampleData.substring(startStripeIndex1, endStripeIndex1) + "?";
			logDebug("Track 1 = " + track1);

			// Track 2 is searched only after the end of track 1, so a ";" inside track 1 is not
			// picked up.
			sampleData = sampleData.substring(endStripeIndex1);
			logDebug("Rest of Mag = " + sampleData);
		}

		int startStripeIndex2 = sampleData.indexOf(";");
		int endStripeIndex2 = sampleData.lastIndexOf("?");
		if (startStripeIndex2 >= 0 && endStripeIndex2 > 0) {
			track2 = sampleData.substring(startStripeIndex2, endStripeIndex2) + "?";
			logDebug("Track 2 = " + track2);
		}

		// Without recognizable tracks the remaining data is returned as is
		String rawTrackData = sampleData;
		if(!((track1.length() == 0) && (track2.length() == 0)))
			rawTrackData = track1 + track2;

		logDebug("MagData = " + rawTrackData);

		return rawTrackData;
	}

	/**
	 * Posts params to endPoint and returns the reply lines, each ending in "\n". Unknown-host and
	 * read-timeout failures are returned as "UnknownHostException|msg" or
	 * "SocketTimeoutException|msg" instead of being thrown, and RequestThread.run checks for these
	 * strings. Other IOExceptions propagate.
	 */
	private String postToGateway(String params, String endPoint) throws IOException {
		URL url;
		BufferedReader reader = null;

		logDebug("Host (Posting to Gateway) = " + endPoint);
		try {
			url = new URL(endPoint);
			logInfo("URL: " + url.toString());

			URLConnection conn = url.openConnection();
			// gatewayTimeout is in seconds and one second less is used, so 30 gives a 29000 ms
			// read timeout. gatewayTimeout must be at least 1: a value of 0 gives -1000, which
			// setReadTimeout rejects with IllegalArgumentException.
			conn.setReadTimeout((DeviceState.gatewayTimeout - 1) * 1000); // Timeout setting is in seconds
			conn.setDoOutput(true);

			// With doOutput set, the body goes out as an HTTP POST. The writer is closed before
			// the reply is read.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			try {
				wr.write(params);
				wr.flush();
			} finally {
				wr.close();
			}
			logInfo("Wrote Request");
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Read Server Response
			StringBuilder sb = new StringBuilder();
			String line;
			logInfo("Preparing read lines");
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			logInfo("Read lines");

			return sb.toString();

		}
		catch (UnknownHostException unkh) {			// Can't connect to host
			logDebug(unkh.getMessage());
			unkh.printStackTrace();
			return "UnknownHostException" + "|" + unkh.getMessage();
		}
		catch(SocketTimeoutException se){			// Thrown on read timeouts
			logDebug("Timeout reading from gateway");
			return "SocketTimeoutException" + "|" + se.getMessage();
		}
		finally {
			// Closes the reply stream on every path, including the two failure strings returned
			// above.
			if (reader != null)
				reader.close();
		}
	}

	/*************************************************************************
	/* Helper Methods
	 *************************************************************************/

	private static String md5Hex (String message) {
		byte[] b;
		String returnString = "";
		try {
			b = MessageDigest.getInstance("MD5").digest(message.getBytes());
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xFF turns signed bytes into 0 to 255, and single hex digits are
				// zero-padded, so each byte gives two characters: -1 gives "ff" and 10 gives "0a".
				int j = b[i] & 0xFF;
				String h = Integer.toHexString(j);
				if (h.length() == 1)
					buf.append('0');
				buf.append(h);
			}
			returnString = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Returns an empty string when MD5 is unavailable.
		return returnString;
	}

	/**
	 * Null becomes "", so absent optional fields are sent empty, for example "&UMtip=" when no tip
	 * is given.
	 */
	static String formEncode(String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Applied to each key and value after a response token has been split.
	 */
	private static String formDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Used by sendCaptureIcc to serialise the merged response and tag map.
	 */
	private String mapToJson(HashMap<String, String> userMap) {
		JSONObject jsonObj = new JSONObject(userMap);
		return jsonObj.toString();
	}

	/**
	 * Each log helper creates the DebugLogger on first use, so logging works whichever helper runs
	 * first.
	 */
	private void logTagged(String tag, String message) {
		if(logger == null)
			logger = new DebugLogger(onLog);
		logger.debug(tag, message);
	}
	private void logDebug(String message) {
		if(logger == null)
			logger = new DebugLogger(onLog);
		logger.debug(getClass().getSimpleName(), message);
	}
	private void logInfo(String message) {
		if(logger == null)
			logger = new DebugLogger(onLog);
		logger.info(getClass().getSimpleName(), message);
	}


	/**
	 * Serialize tags into a JSONObject, leaving out the configuration tags
	 * @param tags - Map of the tags
	 */

	JSONObject tagsToJson(HashMap<String, String> tags) {
		// These four tags are removed from the caller's map itself, not from a copy.
		tags.remove("1005");
		tags.remove("100e");
		tags.remove("9000");
		tags.remove("9001");

		JSONObject obj = new JSONObject();
		try {
			for(String key : tags.keySet()) {
				obj.put(key, tags.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			logInfo("Tags JSONIzed");
			// If putting a value fails, the rest of the tags are still returned through the map
			// constructor.
			return new JSONObject(tags);
		}

		return obj;
	}


	/****************************************************************************************
	 *
	 * P U B L I C   M E T H O D S
	 *
	 * **************************************************************************************
	 */


	/**
	 * Sends a decline to the gateway, including the reader's response tags.
	 * @param res - The decoded response tags
	 * @param postData - Any extra POST data
	 */
	void sendDecline(MP200Response res, HashMap<String, String> postData) {
		String key = "", hash = "", amount = "", invoice = "",
				software = "", iccData = "", pin = "";

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		// postData may be null here, unlike the other send methods, which need a map.
		if(postData != null) {
			software = postData.remove("software");
			invoice = postData.remove("invoice");
			amount = postData.remove("amount");
		}
		hash = buildHashedPath("cc:decline", amount, invoice, pin);

		// Encryption is judged from DFAE03. Only clear data has DFAE02 and DFAE03 removed before
		// sending; a map without DFAE03 counts as encrypted and is sent whole.
		JSONObject tags = new JSONObject(res.getDataMap());
		iccData = tags.toString();
		if (iccData != null) {
			try {
				boolean isEnc = isEncryptedData(iccData, true);
				logDebug("Is Encrypted?? ->" + isEnc);

				tags = new JSONObject(iccData);

				if(!isEnc) {
					tags.remove("DFAE02");
					tags.remove("DFAE03");

					iccData = tags.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		logInfo("ICC data = " + iccData);

		String postData2 = "";
		postData2 += String.format("UMkey=%s", formEncode(key));
		postData2 += String.format("&UMhash=%s", hash);
		postData2 += String.format("&UMcommand=%s", "cc:decline");
		postData2 += String.format("&UMamount=%s", formEncode(amount));
		postData2 += String.format("&UMiccdata=%s", formEncode(iccData));
		postData2 += String.format("&UMenablePartialAuth=%s", "yes");

		// A per-call "target" overrides targetUrl, and sendAsync then keeps it as the new default.
		String tempTarget = postData == null ? null : postData.remove("target");
		String target = tempTarget == null ? targetUrl : tempTarget;

		// Even an empty map still adds the shared extra parameters to the body.
		postData2 = appendExtraParams(postData2, postData == null ? new HashMap<String, String>() : postData);
		sendAsync(postData2, target);
	}

	/**
	 * Sends a void/release to the gateway, including the reader's response tags.
	 * @param res - The decoded response tags
	 * @param postData - Any extra POST data
	 * @param refNum - The refnum to be voided out
	 */
	void sendVoid(MP200Response res, HashMap<String, String> postData, String refNum) {

		String key = "", hash = "", amount = "", invoice = "",
				software = "", iccData = "", pin = "";

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		// postData must be non-null and contain "amount", or the reformatting below throws.
		software = postData.remove("software");
		invoice = postData.remove("invoice");
		amount = postData.remove("amount");
		String tempAmt;
		tempAmt = amount;

		// Dots are removed and one is put back before the last two digits, so "12.50" and "1250"
		// both become "12.50". The amount needs at least two digits or substring throws.
		tempAmt = tempAmt.replaceAll("\\.", "");
		amount = tempAmt.substring(0, tempAmt.length() - 2) + "." + tempAmt.substring(tempAmt.length() - 2);
		// The hash covers the reformatted amount, which is also the value sent as UMamount.
		hash = buildHashedPath("void:release", amount, invoice, pin);

		JSONObject tags = new JSONObject(res.getDataMap());
		iccData = tags.toString();
		if (iccData != null) {
			try {
				boolean isEnc = isEncryptedData(iccData, true);
				logDebug("Is Encrypted?? ->" + isEnc);

				tags = new JSONObject(iccData);

				if(!isEnc) {
					tags.remove("DFAE02");
					tags.remove("DFAE03");

					iccData = tags.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		logInfo("ICC data = " + iccData);

		String postData2 = "";
		postData2 += String.format("UMkey=%s", formEncode(key));
		postData2 += String.format("&UMhash=%s", hash);
		postData2 += String.format("&UMrefNum=%s", formEncode(refNum));
		postData2 += String.format("&UMsoftware=%s", formEncode(software));
		postData2 += String.format("&UMcommand=%s", "void:release");
		postData2 += String.format("&UMamount=%s", formEncode(amount));
		postData2 += String.format("&UMinvoice=%s", formEncode(invoice));
		postData2 += String.format("&UMiccdata=%s", formEncode(iccData));
		postData2 += String.format("&UMenablePartialAuth=%s", "yes");
		postData2 += "&UMreasonCode=2517";

		String tempTarget = postData.remove("target");
		String target = tempTarget == null ? targetUrl : tempTarget;

		postData2 = appendExtraParams(postData2, postData);
		sendAsync(postData2, target);
	}

	/**
	 * Sends a Capture to the gateway, including the reader's response tags.
	 * @param res - The decoded response tags from the reader
	 * @param postData - Any extra POST data
	 * @param refNum - The refnum to capture
	 * @param params - A map of successful response info
	 */
	void sendCaptureIcc(MP200Response res, HashMap<String, String> postData, String refNum, HashMap<String, String> params) {

		String key = "", hash = "", amount = "", invoice = "",
				software = "", iccData = "", pin = "",
				target = "", tipAmount = null, tempAmt;

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		software = postData.remove("software");
		invoice = postData.remove("invoice");
		// The target is removed early, so the fallback to targetUrl happens just before sending.
		target = postData.remove("target");

		amount = postData.remove("amount");
		tempAmt = amount;

		tempAmt = tempAmt.replaceAll("\\.", "");
		amount = tempAmt.substring(0, tempAmt.length() - 2) + "." + tempAmt.substring(tempAmt.length() - 2);

		// The tip is reformatted like the amount. Without tipAmount it stays null, and UMtip is
		// sent empty.
		if(postData.containsKey("tipAmount")) {
			tipAmount = postData.remove("tipAmount");
			tipAmount = tipAmount.replaceAll("\\.", "");
			tipAmount = tipAmount.substring(0, tipAmount.length() - 2) + "." + tipAmount.substring(tipAmount.length() - 2);
		}

		hash = buildHashedPath("capture", amount, invoice, pin);

		// Response info merged with the reader's tags
		params.putAll(res.getDataMap());
		// params is changed in place, and a reader tag replaces a response entry with the same
		// key.
		iccData = mapToJson(params);

		String postDataParser = "";
		postDataParser += String.format("UMkey=%s", formEncode(key));

		postDataParser += String.format("&UMhash=%s", hash);

		postDataParser += String.format("&UMrefNum=%s", formEncode(refNum));
		postDataParser += String.format("&UMsoftware=%s", formEncode(software));
		postDataParser += String.format("&UMcommand=%s", "capture");
		postDataParser += String.format("&UMamount=%s", formEncode(amount));
		postDataParser += String.format("&UMtip=%s", formEncode(tipAmount));


		if (invoice != null)
			postDataParser += String.format("&UMinvoice=%s", formEncode(invoice));

		postDataParser += String.format("&UMentryMode=%s", iccData == null ? "swipe" : "icc");
		postDataParser += String.format("&UMenablePartialAuth=%s", "yes");

		if (iccData != null) {
			boolean isEnc = isEncryptedData(iccData, true);

			if (!isEnc) {
				try {
					JSONObject tags = new JSONObject(iccData);
					tags.remove("DFAE02");
					tags.remove("DFAE03");

					iccData = tags.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			postDataParser += String.format("&UMiccdata=%s", formEncode(iccData));
		} else
			postDataParser += String.format("&UMiccdata=%s", "");


		String target2 = target == null ? targetUrl : target;

		postDataParser = appendExtraParams(postDataParser, postData);
		sendAsync(postDataParser, target2);
		// Marks DeviceState as waiting for the reply that RequestThread will deliver.
		DeviceState.getInstance().setAwaitingResponse(true);
	}


	/**
	 * Sends a Capture to the gateway
	 * @param map - Input parameters
	 * @param refNum - The refnum of the transaction being captured
	 */
	void sendCapture(HashMap<String, String> map, String refNum) {
		// Capture by refNum without card data; map must contain "amount" with at least two digits.
		String key = "", hash = "", amount = "", invoice = "", target = "",
				software = "", pin = "", tempAmt;

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		software = map.remove("software");
		invoice = map.remove("invoice");
		target = map.remove("target");

		amount = map.remove("amount");
		tempAmt = amount;

		tempAmt = tempAmt.replaceAll("\\.", "");
		amount = tempAmt.substring(0, tempAmt.length() - 2) + "." + tempAmt.substring(tempAmt.length() - 2);
		hash = buildHashedPath("capture", amount, invoice, pin);

		String postData2 = "";
		postData2 += String.format("UMkey=%s", formEncode(key));

		postData2 += String.format("&UMhash=%s", hash);
		postData2 += String.format("&UMrefNum=%s", formEncode(refNum));
		postData2 += String.format("&UMsoftware=%s", formEncode(software));
		postData2 += String.format("&UMcommand=%s", "capture");
		postData2 += String.format("&UMamount=%s", formEncode(amount));
		postData2 += String.format("&UMinvoice=%s", formEncode(invoice));
		postData2 += String.format("&UMenablePartialAuth=%s", "yes");

		String target2 = target == null ? targetUrl : target;

		postData2 = appendExtraParams(postData2, map);
		sendAsync(postData2, target2);
		DeviceState.getInstance().setAwaitingResponse(true);
	}

	/**
	 * Builds the POST parameters for a sale/refund based on the sale command
	 * @param postData - Parameters to be sent to the host
	 * @return The POST parameters
	 */
	String sendSale(HashMap<String, String> postData) {
		String key = "", hash = "", command = "", amount = "", tip = "", tax = "", invoice = "",
				timeout = "", ENTRY_MODE = "", software = "", pin = "";


		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		// Each key removed here is left out of the extra parameters appended at the end.
		software = postData.remove("software");
		command = postData.remove("command");

		tax = postData.remove("tax");
		timeout = postData.remove("timeout");
		invoice = postData.remove("invoice");

		String swipeData = postData.remove("magswipe");
		logInfo("Mag = " + swipeData);

		String postData2 = "";


		// Uses the static DeviceState.iccTags when no iccdata is passed.
		String cardData = postData.remove("iccdata");
		if(cardData == null){
			if(DeviceState.iccTags != null) {
				cardData = new JSONObject(DeviceState.iccTags).toString();
			}
		}
		// Consumed so it is not forwarded as an extra parameter
		postData.remove("iscontactless");
		amount = postData.remove("amount");
		logInfo("Amount = " + amount);
		String tempAmt;
		tempAmt = amount;
		tempAmt = tempAmt.replaceAll("\\.", "");
		amount = tempAmt.substring(0, tempAmt.length() - 2) + "." + tempAmt.substring(tempAmt.length() - 2);
		tip = postData.remove("tip");

		JSONObject tags = null;

		// A card amount (9F02) above the sale amount raises the amount; the difference becomes the tip
		if (cardData != null) {
			try {
				tags = new JSONObject(cardData);
				// getString throws when 9F39 is missing, which skips the 9F02 check below.
				tags.getString("9F39");

				String tag9F02 = (String) tags.get("9F02");

				if(tag9F02 != null) {
					CurrencyAmount dollars = new CurrencyAmount(amount);
					float saleAmount = Float.parseFloat(amount);
					float ctlsAmt = Float.parseFloat(tag9F02);
					String cents = tag9F02.substring(tag9F02.length() - 2);
					// A dot is placed before the last two digits of 9F02, so "000000001200" is
					// read as 12.00. Against a sale amount of 10.00, the amount becomes 12.00 and
					// the tip becomes the 2.00 difference. A card amount equal to or below the
					// sale amount changes neither value.
					CurrencyAmount cardAmount = new CurrencyAmount(tag9F02.substring(0, tag9F02.length() - 2) + "." + cents);

					if (cardAmount.subtract(dollars).toDouble() > 0) {
						tip = cardAmount.subtract(dollars).toString();
						amount = cardAmount.toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Computed after the 9F02 step, so the hash matches the final UMamount.
		hash = buildHashedPath(command, amount, invoice, pin);

		postData2 += String.format("UMkey=%s", formEncode(key));
		postData2 += String.format("&UMhash=%s", hash);
		postData2 += String.format("&UMamount=%s", formEncode(amount));
		postData2 += String.format("&UMtip=%s", formEncode(tip));
		postData2 += String.format("&UMsoftware=%s", formEncode(software));
		postData2 += String.format("&UMcommand=%s", formEncode(command));
		postData2 += String.format("&UMtax=%s", formEncode(tax));
		postData2 += String.format("&UMtimeout=%s", formEncode(timeout));
		postData2 += String.format("&UMinvoice=%s", formEncode(invoice));

		postData2 += String.format("&UMtermtype=%s", "castles");
		postData2 += String.format("&UMenablePartialAuth=%s", "yes");

		DeviceState deviceState = DeviceState.getInstance();
		// Read before appendEntryMode overwrites the prior result.
		boolean isFallBack = deviceState.isFallback();

		try {
			if (cardData != null) {
				boolean isEnc = isEncryptedData(cardData, true);
				// Tag 9F39 holds the POS entry mode
				int entryTag = Integer.parseInt(tags.getString("9F39"));

				// The tag is parsed as a decimal number, so "05" gives 5 and "91" gives 91. Any
				// unlisted value leaves ENTRY_MODE empty and adds no card field.
				switch (entryTag) {
					case 1:
						ENTRY_MODE = "manual";

						if(isEnc) {
							JSONObject jso = new JSONObject();
							jso.put("k", postData.remove("KSN"));
							jso.put("p", "c");
							jso.put("t", swipeData);
							jso.put("o", "tlvkeyed");
							postData2 = postData2 + String.format("&UMcard=" + (isEnc ? "enc://" : "") + "%s", URLEncoder.encode(jso.toString(), "UTF-8"));
							String expiry = tags.getString("5F24").substring(0, 4);
							postData2 += "&UMexpir=" + formEncode(expiry);
						}
						else{
							// Clear keyed entry reads the card number and CVV from the hex TLV in
							// swipeData. Without swipeData, no card fields are added.
							if(swipeData != null) {
								EmvTlvParser parser = EmvTlvParser.getInstance();
								HashMap<String, String> tagMap = parser.parseTlv(swipeData, false, false);
								String cardNo = HexDump.hexToAscii(tagMap.get("5A"));
								String cv2 = HexDump.hexToAscii(tagMap.get("DFAE61"));
								String expiry = tags.getString("5F24").substring(0, 4);

								postData2 += "&UMexpir=" + formEncode(expiry);
								postData2 += "&UMcard=" + formEncode(cardNo);
								postData2 += "&UMcvv2=" + formEncode(cv2);
							}
						}

						break;
					case 5:
					case 95:
						ENTRY_MODE = "icc";

						if(!isEnc) {
							// The return value is not used; the changes made to tags in place are
							// what gets sent.
							serializeIccTags(tags);

							tags.remove("DFAE02");
						}
						postData2 += String.format("&UMiccdata=%s", formEncode(tags.toString()));

						break;

					case 2:
					case 80:
					case 90:
						ENTRY_MODE = "swipe";

						String magData;
						// Encrypted swipes wrap the raw data with the KSN, as keyed entry does.
						// Clear swipes are reduced to tracks 1 and 2 by parseTrackData.
						if(isEnc) {
							JSONObject jso = new JSONObject();
							jso.put("k", postData.remove("KSN"));
							jso.put("p", "c");
							jso.put("t", swipeData);
							magData = jso.toString();
						}
						else{
							magData = swipeData != null ? parseTrackData(swipeData) : swipeData;
						}

						postData2 += String.format("&UMmagstripe=" + (isEnc ? "enc://" : "") + "%s", formEncode(magData));
						break;

					case 7:
						ENTRY_MODE = "contactlessicc";

						postData2 = appendIccDataField(isEnc, tags, postData2);

						break;

					case 91:
						ENTRY_MODE = "contactless";

						postData2 = appendIccData(postData2, tags, isEnc, swipeData, postData.remove("KSN"));

						break;

					default:
						ENTRY_MODE = "";
						break;
				}


			} else { // No tags. Assume swipe data
				logInfo("Tags are null");
				ENTRY_MODE = "swipe";

				boolean isEnc = isEncryptedData(swipeData, false);
				logDebug("Is Encrypted?? ->" + isEnc);

				if (isEnc) {
					JSONObject tagsJso = new JSONObject();
					tagsJso.put("k", postData.remove("KSN"));
					tagsJso.put("p", "c");
					tagsJso.put("t", swipeData);
					postData2 += String.format("&UMmagstripe=enc://%s", formEncode(tagsJso.toString()));
				} else {
					if (swipeData != null) {
						swipeData = parseTrackData(swipeData);
					}
					postData2 += String.format("&UMmagstripe=%s", formEncode(swipeData));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Added after the card fields. The extra parameters come last, so they include only the
		// keys still left in postData.
		postData2 = appendEntryMode(isFallBack, ENTRY_MODE, deviceState, postData2);

		postData2 = appendExtraParams(postData2, postData);

		return postData2;
	}

	void sendAdjust(HashMap<String, String> postData, String refNum) {
		String key = "", hash = "", amount = "", tipAmount = null, invoice = "",
				software = "", pin = "", target = "", tempAmt;

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		software = postData.remove("software");
		invoice = postData.remove("invoice");
		target = postData.remove("target");

		amount = postData.remove("amount");
		tempAmt = amount;

		tempAmt = tempAmt.replaceAll("\\.", "");
		amount = tempAmt.substring(0, tempAmt.length() - 2) + "." + tempAmt.substring(tempAmt.length() - 2);

		if(postData.containsKey("tipAmount")) {
			tipAmount = postData.remove("tipAmount");
			tipAmount = tipAmount.replaceAll("\\.", "");
			tipAmount = tipAmount.substring(0, tipAmount.length() - 2) + "." + tipAmount.substring(tipAmount.length() - 2);
		}

		hash = buildHashedPath("adjust", amount, invoice, pin);

		String postData2 = "";
		postData2 += String.format("UMkey=%s", formEncode(key));

		postData2 += String.format("&UMhash=%s", hash);

		postData2 += String.format("&UMrefNum=%s", formEncode(refNum));
		postData2 += String.format("&UMsoftware=%s", formEncode(software));
		postData2 += String.format("&UMcommand=%s", "adjust");
		postData2 += String.format("&UMamount=%s", formEncode(amount));
		postData2 += String.format("&UMtip=%s", formEncode(tipAmount));

		postData2 += String.format("&UMenablePartialAuth=%s", "yes");

		String target2 = target == null ? targetUrl : target;

		postData2 = appendExtraParams(postData2, postData);

		sendAsync(postData2, target2);
		DeviceState.getInstance().setAwaitingResponse(true);
	}


	/**
	 * Formats and sends a VoidRelease command
	 * @param postData - Input parameters
	 * @param refNum - The refnum of the transaction being voided
	 */
	void sendVoidRelease(HashMap<String, String> postData, String refNum) {

		DeviceState.setTransStatus(TRANS_STATUS.SENDING_VOID_RELEASE);

		String key = "", hash = "", invoice = "",
				software = "", pin = "";

		key = DeviceState.apiKey;
		pin = DeviceState.pin;

		software = postData.remove("software");
		invoice = postData.remove("invoice");

		hash = buildHashedPath("void:release", null, invoice, pin);

		String postData2 = "";
		postData2 += String.format("UMkey=%s", formEncode(key));
		postData2 += String.format("&UMhash=%s", hash);
		postData2 += String.format("&UMrefNum=%s", formEncode(refNum));
		postData2 += String.format("&UMsoftware=%s", formEncode(software));
		postData2 += String.format("&UMcommand=%s", "void:release");
		postData2 += String.format("&UMinvoice=%s", formEncode(invoice));
		postData2 += String.format("&UMenablePartialAuth=%s", "yes");
		postData2 += "&UMreasonCode=2517";


		String tempTarget = postData.remove("target");
		String target = tempTarget == null ? targetUrl : tempTarget;

		postData2 = appendExtraParams(postData2, postData);
		sendAsync(postData2, target);
	}


	/**
	 * Posts one request away from the calling thread. direct sends the decoded text to
	 * onRawResponse; otherwise parsed fields go to onResponse.
	 */
	class RequestThread extends Thread {
		private final String request;
		private final String host;
		private final boolean direct;

		public RequestThread(String request, String host, boolean direct) {
			this.request = request;
			this.host = host;
			this.direct = direct;
		}

		/**
		 * Splits the undecoded reply on "&" and "=" before decoding each part, so an encoded "&"
		 * or "=" inside a value does not split a field. A token keeps its value only when it
		 * splits into exactly two parts; otherwise the value is "". A null reply or "Error" gives
		 * null.
		 */
		private HashMap<String, String> parseResponse(String response) {

			if ((response != null) && !response.equals("Error")) {
				HashMap<String, String> result = new HashMap<String, String>();

				String tokens[] = response.split("&");
				for (String token : tokens) {
					String keyval[] = token.split("=");
					String key = keyval[0];
					String value = "";
					if (keyval.length == 2)
						value = keyval[1];
					result.put(formDecode(key), formDecode(value));
				}
				return result;
			}

			return null;
		}

		@Override
		public void run() {
			String transResult = "";
			String rawResult = "";
			logInfo("Request... = " + request);
			try {
				String base = host != null ? host : DeviceState.gatewayHost;
				if (base.contains("http"))
					transResult = postToGateway(request, base + "/gate");
				else {
					transResult = postToGateway(request, "https://" + base + "/gate");
				}

				// rawResult keeps the undecoded reply for parseResponse, and transResult holds the
				// decoded text given to the listener.
				rawResult = transResult;
				transResult = URLDecoder.decode(transResult, "UTF-8");
				logInfo("Result... = " + transResult);

			} catch (IOException ioe) {
				// Any IOException reaching here is reported with the unknown-host string, so the
				// check below treats it as a failure.
				transResult = "UnknownHostException";
			}

			if (direct) {
				listener.onRawResponse(transResult);
			} else {

				// Failure strings reach the listener with a null map.
				if ((transResult.contains("UnknownHostException")) ||
						(transResult.contains("SocketTimeoutException"))) {
					listener.onResponse(null, transResult);
				} else
					listener.onResponse(parseResponse(rawResult), transResult);
			}
		}
	}

	/**
	 * Sets the default target used when a request carries no "target" of its own.
	 */
	void setTargetUrl(String s) {
		targetUrl = s;
	}

	/**
	 * A non-null url also becomes the new targetUrl. A null url is passed on, so the thread falls
	 * back to DeviceState.gatewayHost instead of targetUrl. Each call starts a new thread with
	 * direct false.
	 */
	void sendAsync(String request, String url){
		if(url != null)
			targetUrl = url;
		new RequestThread(request, url, false).start();
	}


}
