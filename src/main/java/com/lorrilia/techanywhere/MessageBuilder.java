package com.lorrilia.techanywhere;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-------------------------------------------------------------------------------------------------
// Builds JSON messages from the values updated by the technician in the local database and
// queues them in message_queue so they can be sent to the server.
//-------------------------------------------------------------------------------------------------

public class MessageBuilder
{
	/**
	 * Message type codes passed to build; getMessageTypeString turns each into the QueueName
	 * stored in message_queue. They are instance fields, yet the switches in build use them as
	 * case labels, which Java accepts only because they are final ints set from constants, so
	 * dropping final would stop those switches compiling.
	 */
	public final int	status = 0;
	public final int	completed = 1;
	public final int	newWO = 2;
	public final int	time = 3;
	public final int	resources = 4;
	public final int	breaks = 5;
	/**
	 * edit and receive are queued by buildEditWORequest and buildReceivePORequest; passed to
	 * build, they produce no message.
	 */
	public final int	edit = 6;
	public final int	receive = 7;
	public final int	memory = 8;
	public final int	reschedule = 9;
	public final int	statusUpdate = 10;
	/**
	 * replaced has its own builder but files its message under the same completed queue name.
	 */
	public final int	replaced = 11;
	
	// Check for failure: .build returns false and lastError may hold the caught exception
	public String		lastError;
	
	//---------------------------------------------------------------------------------------------
	private String getMessageTypeString(int code)
    {
        // breaks (5) and replaced (11) map to "completed" like code 1, so their messages share
        // that queue; codes outside 0 to 11 give an empty name.
        String output;
        switch (code)
        {
            case 0: output = "status"; break;
            case 1: output = "completed"; break;
            case 2: output = "new"; break;
            case 3: output = "time"; break;
            case 4: output = "required_resources"; break;
            case 5: output = "completed"; break;
            case 6: output = "edit"; break;
            case 7: output = "receive"; break;
            case 8: output = "memory"; break;
            case 9: output = "reschedule_wo"; break;
            case 10: output = "update_status"; break;
            case 11: output = "completed"; break;
            default: output = ""; break;
        }
        return output;
    }
	
	// Message id built from the current date and time: yyyyMMdd followed by HHmmssSSSS
    private String getRequestId()
    {
    	// Get actual time
    	Calendar calendar = Calendar.getInstance();
    	
    	// Both strings come from one Calendar instant, so the date and time parts cannot straddle
    	// midnight. The four-letter SSSS pattern pads milliseconds to four digits: 14:05:09.123
    	// formats as 14:05:09:0123, so once separators are stripped the id ends in 1405090123,
    	// giving 18 digits in all.
    	String dateForRequestIdYYYYMMdd =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    	String timeForRequestIdHHMMssssSSSS =  new SimpleDateFormat("HH:mm:ss:SSSS", Locale.getDefault()).format(calendar.getTime());
    	
    	dateForRequestIdYYYYMMdd = dateForRequestIdYYYYMMdd.replaceAll("-","");
    	timeForRequestIdHHMMssssSSSS = timeForRequestIdHHMMssssSSSS.replaceAll(":","");
    	
    	return dateForRequestIdYYYYMMdd + timeForRequestIdHHMMssssSSSS; 
    }
	
	//---------------------------------------------------------------------------------------------
    
    private String getRN(Context context)
    {
    	// RN is a timestamp with millisecond precision, in format yyyyMMddHHmmssSSS
    	Calendar calendar = Calendar.getInstance();
    	// The same kind of instant as a 17-digit number: eight date digits, six time digits and
    	// three zero-padded millisecond digits.
    	String RN = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(calendar.getTime());

    	// Ensure no duplicate RN exists in the message queue either
    	SQLiteDatabase db = TechAnywhereDroid.getDatabase(context);
    	// Counting queued messages that already carry this RN means two messages built within the
    	// same millisecond never share one.
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM message_queue WHERE RN = ?", new String[]{RN});
    	int count = 0;
    	if (cursor.moveToFirst())
    	{
    		count = cursor.getInt(0);
    	}
    	
    	cursor.close();
    	// try again until the time has moved on
    	if (count != 0)
    	{
    		// Recursion repeats the query with a fresh timestamp and returns once the clock has
    		// moved past every RN already queued, so a call normally costs one query.
    		return getRN(context);
    	}
    	
    	return RN;
    }
    /**
     * Array of objects with headings, values, heading_key and value_key entries, read by both the
     * memory and reschedule builders; build resets it to null only after a successful queue, so a
     * failed build keeps it for a retry.
     */
    private JSONArray				memoryData;
    
    /**
     * Equipment ids whose unsent rows getValuesForEquipment adds to the completed equipment list;
     * extraEquipmentWorkOrderArray holds the matching work order id at the same index, and a null
     * there means no work order filter.
     */
    private ArrayList<String>		extraEquipmentArray;
    /**
     * A single extra equipment id and its work order, appended to the list above when
     * getValuesForEquipment runs.
     */
    private String					extraEquipment;
    private String					extraEquipmentWorkOrder;
    private ArrayList<String>		extraEquipmentWorkOrderArray;
    
    /**
     * When both are set, getValuesForTable also sends unsent recommendations for this work order
     * and equipment pair.
     */
    private String					submittingWorkOrder;
    private String					submittingEquipmentId;
    
    /**
     * Equipment id and site id read by myPrepareCompletedRequestForReplacedEquipment; while either
     * is null, that builder queues nothing.
     */
    private String					replacedEquipment;
    private String					replacedEquipmentSite;
    
    /**
     * Running total of labor rows read by myPrepareTimeSheetRequest across every build on this
     * instance; none of the code here resets it.
     */
    private int						laborEntriesBuilt = 0;
	/**
	 * Set to true by any row-reading helper that finds rows and reset to false at the start of
	 * each build and in failure paths; the completed, replaced and breaks builders return "" while
	 * it is still false.
	 */
	private Boolean					needsSubmitted = false;
    
    /**
     * Maps an equipment id to work order ids; when it is not empty, the required resources builder
     * sends only rows for those pairs instead of every unsent row.
     */
    private HashMap<String, ArrayList<String>>	resourceSubmittingMap = new HashMap<String, ArrayList<String>>();
    
	//---------------------------------------------------------------------------------------------
	
	/** Builds the message of the given type and inserts it into message_queue
	* @param lastMessage the type of message to be built
	* @param context the context used to get the database
	* @return true if the message was built, else false
	*/
	public boolean build(int lastMessage, Context context)
	{
		// The technician id is cached in a static field and loaded from persistent_dictionary on
		// first use; if no tech_id row exists it stays null, and the next build tries again.
		if (TechAnywhereDroid.TechnicianId == null)
		{
			Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"tech_id"});

			if (cursor.moveToFirst())
				TechAnywhereDroid.TechnicianId = cursor.getString(0);

			cursor.close();
		}

		try
		{
			// Everything a builder does, including setting Transmitted flags, happens inside this
			// transaction; ending it without setTransactionSuccessful rolls those updates back, so
			// the same rows are picked up on the next attempt.
			TechAnywhereDroid.getDatabase(context).beginTransaction();
			
			String message = "";
			// Clearing the flag here keeps a value left over from an earlier build from making the
			// completed, replaced or breaks builders queue a payload with nothing in it.
			needsSubmitted = false;
			switch (lastMessage)
			{
			case time:
				try
				{
				// Passing false sends every unsent labor row, not only signed-off labor or labor
				// on closed work orders.
				message = myPrepareTimeSheetRequest(TechAnywhereDroid.getDatabase(context), false);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting time sheet request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					// endTransaction without a success mark rolls back every update made so far;
					// each caught exception below follows the same pattern before returning false.
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for time sheet request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case newWO:
				try
				{
					message = myPrepareNewRequest(context, TechAnywhereDroid.getDatabase(context));
				}
				catch (JSONException e)
				{
	    			Log.d("TA: Errors","Error in generating new WO message");
	    			e.printStackTrace();
	    			lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error in encoding new WO message");
	    			e.printStackTrace();
	    			lastError = e.toString();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case completed:
				// A completed build queues two messages: the completed work order payload first,
				// then a time sheet limited to signed-off labor and labor on work orders with no
				// open rows.
				String completedMessage;
				try
				{
					completedMessage = myPrepareCompletedRequest(TechAnywhereDroid.getDatabase(context));

				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA Error", "Error converting completed request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for completed request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				
				// Queued at once because the shared insert after the switch carries only the time
				// sheet; insertMessage skips this call when nothing was found.
				this.insertMessage(context, completedMessage, lastMessage, TechAnywhereDroid.getDatabase(context));
				// Switching the code makes the final insert file the time sheet under the "time"
				// queue name instead of "completed".
				lastMessage = time;
				
				try
				{
					message = myPrepareTimeSheetRequest(TechAnywhereDroid.getDatabase(context), true);
				}
				catch (UnsupportedEncodingException e)
				{
					// Errors here are only logged, not rolled back: message stays "", so the
					// completed message already inserted is still committed.
					Log.d("TA: Errors", "Error converting time sheet request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for time sheet request");
					lastError = e.toString();
					e.printStackTrace();
				}
				break;
				
			case status:
				try
				{
					message = this.myPrepareStatusRequest(TechAnywhereDroid.getDatabase(context), context);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA Error", "Error converting status request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA Error", "Error building JSON structure for status request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}

				break;
			case resources:
				try
				{
					message = myPrepareRequiredResourcesRequest(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting required resources request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA Errors", "Error building JSON structure for required resources request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case breaks:
				try
				{
					message = myPrepareBreaksRequest(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting breaks request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for breaks request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case memory:
				try
				{
					message = myPrepareMemoryRequest();
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting memory request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for memory request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case reschedule:
				try
				{
					message = myPrepareRescheduleMessage();
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting reschedule request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for reschedule request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case statusUpdate:
				try
				{
					message = myPrepareStatusUpdateMessage(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting status update request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for status update request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case replaced:
				try
				{
					message = myPrepareCompletedRequestForReplacedEquipment(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting replaced [completed] request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for replaced [completed] request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			// edit and receive have their own public methods; here they, like unknown codes, leave
			// message empty, so nothing is queued but build still commits and returns true.
			case edit:
			case receive:
				break;
			default:
				break;
			}
			
			this.insertMessage(context, message, lastMessage, TechAnywhereDroid.getDatabase(context));
			
			TechAnywhereDroid.getDatabase(context).setTransactionSuccessful();
			TechAnywhereDroid.getDatabase(context).endTransaction();
			
			// Memory data is cleared only after the commit, so a failed memory or reschedule build
			// keeps its data for another try.
			this.setMemoryData(null);
			
			return true;
		}
		catch (Exception e)
		{
			// Catches what the specific handlers do not, including the RuntimeException the
			// completed builders wrap around their errors; lastError is not set on this path, and
			// the transaction rolls back.
			Log.d("TA: Errrors", "Error building message: " + e.toString());
			TechAnywhereDroid.getDatabase(context).endTransaction();
			return false;
		}
	}
	
	private void insertMessage(Context context, String message, int lastMessage, SQLiteDatabase db)
	{
		// Builders return "" when they have nothing to send; skipping here means no RN is used up
		// and no empty row reaches the queue.
		if (!message.equals(""))
		{
			// time stuff
			Calendar calendar = Calendar.getInstance();
			
			String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
			
			// A single S prints milliseconds without padding, so 09:05:03.007 becomes 09:05:03:7
			// while 123 ms stays 123.
			String[] splitCurrentTime = (new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime())).split(":");
			String currentTime = new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime());
			
			if (Integer.parseInt(splitCurrentTime[0]) >= 24)
			{
				if (Integer.parseInt(splitCurrentTime[0]) % 24 > 9)
				{
					currentTime = (Integer.parseInt(splitCurrentTime[0]) % 24) + ":" + splitCurrentTime[1] + ":" + splitCurrentTime[2] + ":" + splitCurrentTime[3];
				}
				else
				{
					currentTime = "0" + (Integer.parseInt(splitCurrentTime[0]) % 24) + ":" + splitCurrentTime[1] + ":" + splitCurrentTime[2] + ":" + splitCurrentTime[3];
				}
			}
			
			String currentDateTime = currentDate + " " + currentTime;
			
			// getRN runs inside the caller's transaction, so its count includes messages inserted
			// earlier in the same build, such as the completed message queued just before a time
			// sheet.
			String RN = getRN(context);
			
			// Stores the URL-encoded JSON, the local timestamp, the queue name derived from the
			// type code and the unique RN.
			db.execSQL("INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)", new String[]{message, currentDateTime, getMessageTypeString(lastMessage), RN});
		}
	}

	/** Builds the message of the given type, for completed messages only from the given rows, and inserts it into message_queue
	* @param lastMessage the type of message to be built
	* @param context the context used to get the database
	* @param tableTypes the tables to send rows from
	* @param untransmittedArrays the RNs of the rows to send, one list per table
	* @return true if the message was built, else false
	*/
	public boolean build(int lastMessage, Context context, String[] tableTypes, ArrayList<ArrayList<String>> untransmittedArrays)
	{
		if (TechAnywhereDroid.TechnicianId == null)
		{
			Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"tech_id"});

			if (cursor.moveToFirst())
				TechAnywhereDroid.TechnicianId = cursor.getString(0);

			cursor.close();
		}
		
		try
		{
			TechAnywhereDroid.getDatabase(context).beginTransaction();
			
			String message = "";
			
			needsSubmitted = false;
			// Only status, completed, time, resources, breaks and newWO are handled; any other
			// code leaves message "" and the method commits and returns true without queuing.
			switch(lastMessage)
			{
			case status:
				try
				{
				message = myPrepareStatusRequest(TechAnywhereDroid.getDatabase(context), context);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA Error", "Error converting status request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA Error", "Error building JSON structure for status request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case completed:
				try
				{
				// Here completed sends only the listed rows and, unlike the other overload, queues
				// no time sheet afterwards.
				message = myPrepareCompletedRequest(TechAnywhereDroid.getDatabase(context), tableTypes, untransmittedArrays);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA Error", "Error converting completed request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for completed request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case time:
				try
				{
				message = myPrepareTimeSheetRequest(TechAnywhereDroid.getDatabase(context), false);
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting time sheet request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for time sheet request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case resources:
				try
				{
				message = myPrepareRequiredResourcesRequest(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting required resources request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA Errors", "Error building JSON structure for required resources request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case breaks:
				try
				{
				message = myPrepareBreaksRequest(TechAnywhereDroid.getDatabase(context));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error converting breaks request to UTF-8");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (JSONException e)
				{
					Log.d("TA: Errors", "Error building JSON structure for breaks request");
					lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			case newWO:
				try
				{
					message = myPrepareNewRequest(context, TechAnywhereDroid.getDatabase(context));
				}
				catch (JSONException e)
				{
	    			Log.d("TA: Errors","Error in generating new WO message");
	    			e.printStackTrace();
	    			lastError = e.toString();
					e.printStackTrace();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				catch (UnsupportedEncodingException e)
				{
					Log.d("TA: Errors", "Error in encoding new WO message");
	    			e.printStackTrace();
	    			lastError = e.toString();
					TechAnywhereDroid.getDatabase(context).endTransaction();
					return false;
				}
				break;
			}
			
			// Inline copy of the insertMessage steps; this overload does not clear memoryData
			// afterwards.
			if (!message.equals(""))
			{
				Calendar calendar = Calendar.getInstance();
				
				String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
				
				String[] splitCurrentTime = (new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime())).split(":");
				String currentTime = new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime());
				
				if (Integer.parseInt(splitCurrentTime[0]) >= 24)
				{
					if (Integer.parseInt(splitCurrentTime[0]) % 24 > 9)
					{
						currentTime = (Integer.parseInt(splitCurrentTime[0]) % 24) + ":" + splitCurrentTime[1] + ":" + splitCurrentTime[2] + ":" + splitCurrentTime[3];
					}
					else
					{
						currentTime = "0" + (Integer.parseInt(splitCurrentTime[0]) % 24) + ":" + splitCurrentTime[1] + ":" + splitCurrentTime[2] + ":" + splitCurrentTime[3];
					}
				}
				
				String currentDateTime = currentDate + " " + currentTime;
				
				String RN = getRN(context);
				
				TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)", new String[]{message, currentDateTime, getMessageTypeString(lastMessage), RN});
			}
			
			TechAnywhereDroid.getDatabase(context).setTransactionSuccessful();
			TechAnywhereDroid.getDatabase(context).endTransaction();
			return true;
		}
		catch (Exception e)
		{
			// Any failure not caught above, including the RuntimeException from
			// myPrepareCompletedRequest, ends the transaction unmarked so flag updates roll back.
			Log.d("TA: Errrors", "Error building message: " + e.toString());
			TechAnywhereDroid.getDatabase(context).endTransaction();
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	
	private String myPrepareNewRequest(Context context, SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		// Every builder uses this envelope: a one-entry call array whose name is also the key
		// under "with" that holds the payload, next to client identification fields; the payload
		// carries message id, status, action, technician id and data arrays.
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		JSONArray new_wo_headings = new JSONArray();
		JSONArray wo_call_script_headings = new JSONArray();
		
		JSONArray newWOMessages = new JSONArray();
		JSONArray newWOList = new JSONArray();
		JSONArray callScriptResponses = new JSONArray();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate new_wo_headings
		new_wo_headings.put("PO#");
		// Eleven headings; each new work order row must supply values in this order, which is why
		// the site id is inserted after the technician id below.
		new_wo_headings.put("Original Caller");
		new_wo_headings.put("Work Code");
		new_wo_headings.put("Service Category");
		new_wo_headings.put("Date Scheduled");
		new_wo_headings.put("Time Scheduled");
		new_wo_headings.put("Work Requested");
		new_wo_headings.put("Equipment Id");
		new_wo_headings.put("Technician Id");
		new_wo_headings.put("Site Id");
		new_wo_headings.put("WebLogId");
		
		// Populate call script column names
		wo_call_script_headings.put("Question");
		wo_call_script_headings.put("Response");
		wo_call_script_headings.put("RN");
		
		// Get the data from the temp tables
		Cursor cursor = db.rawQuery("SELECT PO, Caller, WorkCode, ServiceCategory, DateScheduled, TimeScheduled, WorkRequested, EquipmentId, TechId, WebLogId FROM wo_new_call WHERE RN = ?", new String[]{new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime())});
		Cursor cursor2 = db.rawQuery("SELECT SiteId FROM site_info_temp", null);
		
		String siteId = "";
		
		// Without a site_info_temp row the build fails: both cursors are closed and a
		// JSONException is thrown, which build turns into a rollback and false.
		if (cursor2.moveToFirst()) {siteId = cursor2.getString(0);}
		else {cursor.close(); cursor2.close(); throw new JSONException("null pointer");}

		cursor2.close();
		
		// wo_new_call is looked up with today's date, formatted yyyy-MM-dd, as its RN, so only a
		// call saved today is sent, and only the first matching row.
		if (cursor.moveToFirst())
		{
			// The ten selected columns plus the inserted site id give eleven values, one per
			// heading; index 8 is TechId, so Site Id lands between it and WebLogId.
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				newWOMessages.put(cursor.getString(i));
				
				// Site Id follows Technician Id
				if (i == 8)
				{
					newWOMessages.put(siteId);
				}
			}
			
			// With no call row for today, new_wo_list is sent empty instead of the method
			// returning "".
			newWOList.put(newWOMessages);
		}
		
		cursor.close();

		// Get call script responses and add to JSON array
		cursor = db.rawQuery("SELECT Question, Response, Ln, 'n' FROM wo_call_script_list WHERE [Work Order Id] = 'NEW WO - EQUIPMENT' OR [Work Order Id] = 'NEW WO - WORK CODE'", null);

		// Each call script row carries Question, Response, Ln and the literal 'n'; no flag is
		// updated, so these answers are not marked as sent here.
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentQuestion = new JSONArray();

				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					currentQuestion.put(cursor.getString(i));
				}

				callScriptResponses.put(currentQuestion);
    			cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		// Populate with
		callWithJSON.put("applicationName", "TechAndroid");
		// Each builder keeps its own copy of these identification fields, so a change to them has
		// to be made in every method.
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualifier", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		
		// getRequestId is not checked against the queue the way getRN is.
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "NewWOs");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("new_wo_headings", new_wo_headings);
		sampro.put("new_wo_list", newWOList);
		sampro.put("site_equipment_call_script_headings", wo_call_script_headings);
		sampro.put("site_equipment_call_script_list", callScriptResponses);
		sampro.put("TechAnywhereVersion", "4.4.064.013");

		callWithJSON.put("sampro", sampro);
		
		with.put("call", callJSON);
		with.put("with", callWithJSON);
		
		try
		{
			// URL encoding makes the JSON form-encoded text; spaces become + and double quotes
			// become %22.
			return URLEncoder.encode(with.toString(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw e;
		}
	}

	private String myPrepareStatusRequest(SQLiteDatabase db, Context context) throws JSONException, UnsupportedEncodingException
	{
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		JSONArray headings = new JSONArray();
		JSONArray values = new JSONArray();
		
		// Populate call
		callJSON.put("sampro");
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualifier", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "StatusChanges");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		// Only status messages carry device details: the SDK level as an int and the manufacturer
		// and model joined by a space.
		sampro.put("TechAnywhere Info: Android Version", Build.VERSION.SDK_INT);
		sampro.put("TechAnywhere Info: Android Device", Build.MANUFACTURER + " " + Build.MODEL);
		
		try
		{
			// Headings come from table_info, so each row sends as many leading columns as the
			// table has, in table order.
			headings = getHeadingsForTable("wo_status_change_list", db);

			Cursor cursor = db.rawQuery("SELECT * FROM wo_status_change_list WHERE lower(Transmitted) = 'n'", new String[]{});

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					JSONArray currentRow = new JSONArray();
					for (int i = 0; i < headings.length(); i++)
					{
						currentRow.put(cursor.getString(i));
					}

					values.put(currentRow);
					// Each row is flagged using its first and third columns as Work Order Id and
					// Date Scheduled, which relies on the table's column order; any other unsent
					// row with the same pair is flagged too.
					db.execSQL("UPDATE wo_status_change_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{cursor.getString(0), cursor.getString(2)});
					cursor.moveToNext();
				}
			}

			cursor.close();

			sampro.put("wo_status_change_list", values);
			sampro.put("wo_status_change_headings", headings);
		}
		catch (Exception e)
		{
			// A failure is only logged, not rethrown to build.
			Log.d("TA Error", "An error occurred while building the status change SQL.");
		}
		
		// only send when there are status changes
		if (values.length() > 0)
		{
			callWithJSON.put("sampro", sampro);
			
			with.put("call", callJSON);
			with.put("with", callWithJSON);
			
			try
			{
				return URLEncoder.encode(with.toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw e;
			}
		}
		else
		{
			// Returning "" makes insertMessage skip queuing.
			return "";
		}
	}
	
	private String myPrepareCompletedRequest(SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		Cursor cursor = null;
		boolean closedQuotes = false;
		
		try
		{
			// table_info returns one row per column, so getCount gives the number of columns in
			// wo_quote_list.
			cursor = db.rawQuery("PRAGMA table_info(wo_quote_list)", null);

			// With fewer than 11 columns, the six quote tables go through the generic TableType2
			// path and the signed-off quote steps further down are skipped.
			if (cursor.moveToFirst() && cursor.getCount() < 11)
			{
				closedQuotes = true;
				
				this.buildCompletedMessagesForTableType2(db, "quote_collateral", sampro);
				this.buildCompletedMessagesForTableType2(db, "quote", sampro);
				this.buildCompletedMessagesForTableType2(db, "quote_flat_rate", sampro);
				this.buildCompletedMessagesForTableType2(db, "quote_labor", sampro);
				this.buildCompletedMessagesForTableType2(db, "quote_material", sampro);
				this.buildCompletedMessagesForTableType2(db, "quote_other", sampro);
			}
			cursor.close();
			
			// Rows with an empty Work Order Id are deleted before the work order list is read, so
			// they never reach the payload.
			db.execSQL("DELETE FROM wo_list WHERE [Work Order Id] = ''");
			
			JSONArray wo_list_headings = new JSONArray();
			wo_list_headings = getHeadingsForTable("wo_list", db);
			
			JSONArray wo_list_rows = new JSONArray();
			wo_list_rows = getValuesForWOList(db, wo_list_headings);

			// Keys are "completed_" plus the table name, with _list swapped for _headings on the
			// headings; the helpers below follow the same scheme.
			sampro.put("completed_wo_headings", wo_list_headings);
			sampro.put("completed_wo_list", wo_list_rows);

			// Each helper reads the unsent rows of wo_<name>_list, sets them to sent and raises
			// needsSubmitted when it finds any.
			this.buildCompletedMessagesForTable(db, "transaction_error", sampro);
			this.buildCompletedMessagesForTable(db, "transaction_line", sampro);
			this.buildCompletedMessagesForTable(db, "transaction", sampro);
			// Collateral has its own reader, which also sends Receipt and Invoice entries whatever
			// their work order's status.
			this.buildSpecialCollateralCompletedMessagesForTable(db, "collateral", sampro);
			this.buildCompletedMessagesForTable(db, "closing_script", sampro);
			// Discounts are split into applied and remaining rows by getValuesForDiscountTable.
			this.buildCompletedMessagesForDiscountTable(db, sampro);
			this.buildCompletedMessagesForTable(db, "recommendation", sampro);
			this.buildCompletedMessagesForTable(db, "refrigerant_tracking", sampro);
			
			if (!closedQuotes)
			{
				// drop empty quote scopes and parent quotes before sending
				db.execSQL("DELETE FROM wo_quote_list WHERE QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_flat_rate_list) AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_labor_list) AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_material_list) AND QuoteScopeRN NOT IN (SELECT DISTINCT QuoteScopeRN FROM wo_quote_other_list) AND TRIM(Scope) = ''");
				// Runs after the scope cleanup, so parent quotes never sent to the server
				// (ServerRN 0) that lost their last scope above are removed too.
				db.execSQL("DELETE FROM wo_parent_quote_list WHERE ServerRN = 0 AND RN NOT IN (SELECT DISTINCT ParentRN FROM wo_quote_list)");
				// Parent quotes are marked SignedOff when their work order has no row in wo_list
				// with a status other than completed, cancelled or canceled; the readers below
				// pick up only signed-off quotes.
				db.execSQL("UPDATE wo_parent_quote_list SET SignedOff = 'y' WHERE [Work Order Id] NOT IN (SELECT [Work Order Id] FROM wo_list WHERE lower(Status) != 'completed' AND lower(Status) != 'cancelled' AND lower(Status) != 'canceled')");
				
				// Collateral is read while the parent quotes are still unsent, because its query
				// selects parents with Transmitted 'n'; the parent flag is set only after every
				// quote section.
				this.buildCompletedMessagesForQuoteCollateral(db, sampro);
				// Fills in scope totals and sets the scopes to sent; the discount reader below
				// depends on that, since it looks only at scopes already marked 'y'.
				this.buildCompletedMessagesForQuoteScopes(db, sampro);
				
				this.buildCompletedMessagesForQuoteScopeSection(db, "quote_flat_rate", sampro);
				this.buildCompletedMessagesForQuoteScopeSection(db, "quote_labor", sampro);
				this.buildCompletedMessagesForQuoteScopeSection(db, "quote_material", sampro);
				this.buildCompletedMessagesForQuoteScopeSection(db, "quote_other", sampro);
				
				this.buildCompletedMessagesForQuoteScopeSectionType3(db, "quote_discount", sampro);
				
				this.buildCompletedMessagesForQuoteScopeSectionType2(db, "quote_email", sampro);
				// Parent quotes are read here but not flagged; that happens after the remaining
				// tables, so every quote reader above still sees them as unsent.
				this.buildSpecialCompletedMessagesForTable(db, "parent_quote", sampro);
			}
			
			// Metrics, equipment, purchase orders, notes, signatures and the material, other and
			// flat rate lines follow, each reader setting Transmitted on the rows it sends.
			this.buildCompletedMessagesForMetrics(db, sampro);
			this.buildCompletedMessagesForEquipment(db, sampro);
			this.buildCompletedMessagesForTableType2(db, "po", sampro);
			this.buildCompletedMessagesForTableType3(db, "po_other", sampro);
			this.buildCompletedMessagesForTableType3(db, "po_material", sampro);
			this.buildCompletedMessagesForTable(db, "note", sampro);
			this.buildCompletedMessagesForTable(db, "signature", sampro);
			this.buildSpecialCompletedMessagesForTable(db, "material", sampro);
			this.buildSpecialCompletedMessagesForTable(db, "other", sampro);
			this.buildSpecialCompletedMessagesForTable(db, "flat_rate", sampro);
			
			// change parent quote transmitted to 'y'
			db.execSQL(Query.updateSpecialTransmittedValuesForTable("wo_parent_quote_list"));
			
			// move WP signed off to existing wp list
			cursor = db.rawQuery("SELECT ExistingWorkPerformed, SignedOffWP, [Work Order Id], [Equipment Id] FROM wo_equipment_list WHERE Transmitted = 'n' AND SignedOffWP != ''", null);
			
			// Each unsent equipment row with signed-off work performed text is folded into its
			// ExistingWorkPerformed.
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					String newWP = "";
					
					// An empty existing text takes the signed-off text alone; otherwise a newline
					// joins them, so "Replaced filter" plus "Checked belts" becomes "Replaced
					// filter\nChecked belts".
					if (cursor.getString(0).equals(""))
					{
						newWP = cursor.getString(1);
					}
					else
					{
						newWP = cursor.getString(0) + "\n" + cursor.getString(1);
					}
					
					db.execSQL("UPDATE wo_equipment_list SET ExistingWorkPerformed = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{newWP, cursor.getString(2), cursor.getString(3)});
					// SignedOffWP is cleared so the same text is not appended again on the next
					// completed build.
					db.execSQL("UPDATE wo_equipment_list SET SignedOffWP = ? WHERE [Work Order Id] = ? AND [Equipment Id] = ?", new String[]{"", cursor.getString(2), cursor.getString(3)});
					
					// Only rows with no Work Performed are set to sent here; the others stay 'n'.
					db.execSQL("UPDATE wo_equipment_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Equipment Id] = ? AND [Work Performed] = ''", new String[]{cursor.getString(2), cursor.getString(3)});
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
			
			// clear the responses of transmitted closing script entries, except those whose RN starts with QA
			db.execSQL("UPDATE wo_closing_script_list SET Response = '' WHERE Transmitted = 'y' AND RN NOT LIKE 'QA%'");
		}
		catch (Exception e)
		{
			// needsSubmitted is an instance field. Any helper that finds rows sets it to true, and
			// build and these catch blocks set it back to false.
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the completed work order message.");
			// Wrapping in RuntimeException means the JSON and encoding catches in build do not
			// match it; build's general catch rolls back and returns false.
			throw new RuntimeException(e);
		}
		
		// False means no helper found rows, so nothing is queued.
		if (!needsSubmitted)
		{
			return "";
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "CompletedWOs");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		with.put("call", callJSON);
		with.put("with", callWithJSON);
		
		return URLEncoder.encode(with.toString(), "UTF-8");
	}
	
	private String myPrepareCompletedRequest(SQLiteDatabase db, String[] tableTypes, ArrayList<ArrayList<String>> untransmittedArrays) throws JSONException, UnsupportedEncodingException
	{
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");

		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");

		try
		{
			// tableTypes and untransmittedArrays are parallel: entry i lists the RNs to send from
			// table i, so the list must have at least as many entries as there are tables.
			for (int i = 0; i < tableTypes.length; i++)
			{
				JSONArray rows = new JSONArray();
				JSONArray headings = new JSONArray();
				String query = "SELECT * FROM " + tableTypes[i] + " WHERE RN IN (";

				// Metrics use fixed headings matching the five columns of the join below; other
				// tables get theirs from getHeadingsForTable.
				if (tableTypes[i].equals("wo_metrics_list"))
				{
					headings = this.getHeadingsForMetricsTable();
				}
				else
				{
					headings = this.getHeadingsForTable(tableTypes[i], db);
				}
				
				if (tableTypes[i].equals("wo_quote_email_list"))
				{
					// Quote emails are joined with their parent quote to add the Quote Id, sent as
					// empty while ServerId is 0.
					query = "SELECT wo_quote_email_list.RN, ParentRN, Email, wo_quote_email_list.Transmitted, CASE WHEN ServerId = 0 THEN '' ELSE ServerId END AS [Quote Id] FROM wo_quote_email_list JOIN wo_parent_quote_list ON wo_quote_email_list.ParentRN = wo_parent_quote_list.RN WHERE wo_quote_email_list.RN IN (";
				}
				else if (tableTypes[i].equals("wo_metrics_list"))
				{
					query = "SELECT [Work Order Id], EquipmentId, MetricsDate, StaticMetricsRN, MetricsMeasurement FROM wo_metrics_list JOIN wo_list ON wo_metrics_list.WOTechRn = wo_list.WOTechRn WHERE RN IN (";
				}

				ArrayList<String> currentArray = untransmittedArrays.get(i);
				String[] rnParams = new String[currentArray.size()];

				// One placeholder per RN, so three RNs give "IN (?,?,?"; each RN is trimmed of
				// surrounding spaces before binding.
				for (int j = 0; j < currentArray.size(); j++)
				{
					rnParams[j] = currentArray.get(j).trim();

					if (j == 0)
					{
						query += "?";
					}
					else
					{
						query += ",?";
					}
				}

				// Transmitted is qualified with the table name because the email and metrics
				// queries join a second table that has its own Transmitted column.
				Cursor cursor = db.rawQuery(query + ") AND " + tableTypes[i] + ".Transmitted = 'n'", rnParams);

				if (cursor.moveToFirst())
				{
					// Any row in any listed table is enough for the message to be queued.
					needsSubmitted = true;
					while (!cursor.isAfterLast())
					{
						JSONArray currentRow = new JSONArray();
						for (int j = 0; j < cursor.getColumnCount(); j++)
						{
							currentRow.put(cursor.getString(j));
						}

						rows.put(currentRow);
						cursor.moveToNext();
					}
				}
				
				cursor.close();
				
				// table name without its trailing "_list"
				String typeName = new StringBuilder(new StringBuilder(tableTypes[i]).reverse().toString().replaceFirst("tsil_", "")).reverse().toString();
				
				// typeName strips only the last "_list": reversing "wo_note_list" gives
				// "tsil_eton_ow", replaceFirst drops the leading "tsil_", and reversing back
				// yields "wo_note", so the keys become completed_wo_note_headings and
				// completed_wo_note_list.
				sampro.put("completed_" + typeName + "_headings", headings);
				sampro.put("completed_" + tableTypes[i], rows);
				
				String finalQuery = "UPDATE " + tableTypes[i] + " SET Transmitted = 'y' WHERE RN IN (";
				
				for (int j = 0; j < currentArray.size(); j++)
				{
					if (j == 0)
					{
						finalQuery += "?";
					}
					else
					{
						finalQuery += ",?";
					}
				}
				
				// The same RN parameters set the listed rows that were still unsent to 'y'.
				db.execSQL(finalQuery + ") AND Transmitted = 'n'", rnParams);
			}
		}
		catch (Exception e)
		{
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the completed work order message.");
			throw new RuntimeException(e);
		}
		
		if (!needsSubmitted)
		{
			return "";
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "CompletedWOs");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		with.put("call", callJSON);
		with.put("with", callWithJSON);
		
		return URLEncoder.encode(with.toString(), "UTF-8");
	}
	
	private void buildCompletedMessagesForTable(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		// Headings and rows go into the payload under completed_wo_<name>_headings and
		// completed_wo_<name>_list; the sibling builders below differ mainly in which reader
		// produces the rows.
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);
		
		JSONArray rows = new JSONArray();
		rows = this.getValuesForTable(db, headings, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private void buildSpecialCollateralCompletedMessagesForTable(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);
		
		JSONArray rows = new JSONArray();
		// Rows come from getValuesForCollateralTable, which holds its own selection for
		// wo_collateral_list.
		rows = this.getValuesForCollateralTable(db, headings, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}

	private void buildCompletedMessagesForTableType2(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);
		
		JSONArray rows = new JSONArray();
		// Rows come from the Query.sendAnyUntransmittedValuesForTable selection, with the matching
		// update applied afterwards.
		rows = this.getValuesForTableType2(db, headings, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private void buildCompletedMessagesForTableType3(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);
		
		JSONArray rows = new JSONArray();
		// Rows come from the purchase order selection and update in Query.
		rows = this.getValuesForTableType3(db, headings, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private void buildCompletedMessagesForDiscountTable(SQLiteDatabase db, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_discount_list", db);

		JSONArray rows = new JSONArray();
		rows = this.getValuesForDiscountTable(db, headings);

		sampro.put("completed_wo_discount_headings", headings);
		sampro.put("completed_wo_discount_list", rows);
	}

	private void buildSpecialCompletedMessagesForTable(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);

		JSONArray rows = new JSONArray();
		// Rows come from the special selection; the reader sets the flag for every table except
		// wo_parent_quote_list.
		rows = this.getSpecialValuesForTable(db, headings, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private void buildCompletedMessagesForMetrics(SQLiteDatabase db, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		// Metrics headings are fixed rather than read from table_info, because the rows come from
		// a join with wo_list.
		headings = getHeadingsForMetricsTable();

		JSONArray rows = new JSONArray();
		rows = getValuesForMetrics(db, headings);

		sampro.put("completed_wo_metrics_headings", headings);
		sampro.put("completed_wo_metrics_list", rows);
	}
	
	private void buildCompletedMessagesForEquipment(SQLiteDatabase db, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_equipment_list", db);

		JSONArray rows = new JSONArray();
		rows = this.getValuesForEquipment(db);

		sampro.put("completed_wo_equipment_headings", headings);
		sampro.put("completed_wo_equipment_list", rows);
	}
	
	private void buildCompletedMessagesForQuoteCollateral(SQLiteDatabase db, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_quote_collateral_list", db);
		
		JSONArray rows = new JSONArray();
		rows = this.getValuesForQuoteCollateral(db);
		
		sampro.put("completed_wo_quote_collateral_headings", headings);
		sampro.put("completed_wo_quote_collateral_list", rows);
	}
	
	private void buildCompletedMessagesForQuoteScopes(SQLiteDatabase db, JSONObject sampro) throws JSONException
	{
		// Totals have to be filled in before the scopes are read, or empty Total values would be
		// sent.
		calculateQuoteOptionTotals(db);
		
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_quote_list", db);

		JSONArray rows = new JSONArray();
		rows = this.getValuesForQuotes(db);

		sampro.put("completed_wo_quote_headings", headings);
		sampro.put("completed_wo_quote_list", rows);
	}

	private void buildCompletedMessagesForQuoteScopeSection(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);

		JSONArray rows = new JSONArray();
		// Selection and flag update come from the paired quote scope section statements in Query.
		rows = this.getValuesForQuoteScopeSection(db, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private void buildCompletedMessagesForQuoteScopeSectionType2(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);

		JSONArray rows = new JSONArray();
		// Rows come from the email and parent quote join, so the fixed email headings apply.
		rows = this.getValuesForQuoteScopeSectionType2(db, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}

	private void buildCompletedMessagesForQuoteScopeSectionType3(SQLiteDatabase db, String tableName, JSONObject sampro) throws JSONException
	{
		JSONArray headings = new JSONArray();
		headings = this.getHeadingsForTable("wo_" + tableName + "_list", db);

		JSONArray rows = new JSONArray();
		// Discount rows may be split into two by getValuesForQuoteScopeSectionType3.
		rows = this.getValuesForQuoteScopeSectionType3(db, "wo_" + tableName + "_list");

		sampro.put("completed_wo_" + tableName + "_headings", headings);
		sampro.put("completed_wo_" + tableName + "_list", rows);
	}
	
	private JSONArray getHeadingsForTable(String tableName, SQLiteDatabase db)
	{
		JSONArray headings = new JSONArray();
		
		// The email and quote discount tables use fixed headings because their rows come from a
		// join or are rebuilt, not from SELECT *.
		if (tableName.equals("wo_quote_email_list"))
		{
			headings = this.getHeadingsForQuoteEmailTable();
		}
		else if (tableName.equals("wo_quote_discount_list"))
		{
			headings = this.getHeadingsForQuoteDiscountTable();
		}
		else
		{
			Cursor cursor = db.rawQuery("PRAGMA table_info('" + tableName + "')", new String[]{});

			if (cursor.moveToFirst())
			{
				// column names are in the second column of table_info
				while (!cursor.isAfterLast())
				{
					headings.put(cursor.getString(1));
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return headings;
	}
	
	private JSONArray getHeadingsForMetricsTable()
	{
		// The order matches the five columns selected by the metrics queries.
		JSONArray metricsHeadings = new JSONArray();
		metricsHeadings.put("Work Order Id");
		metricsHeadings.put("Equipment Id");
		metricsHeadings.put("Metrics Date");
		metricsHeadings.put("Static Metrics RN");
		metricsHeadings.put("Metrics Measurement");

		return metricsHeadings;
	}
	
	private JSONArray getHeadingsForQuoteEmailTable()
	{
		// The order matches the email join: RN, ParentRN, Email, Transmitted, Quote Id.
		JSONArray quoteEmailHeadings = new JSONArray();
		quoteEmailHeadings.put("RN");
		quoteEmailHeadings.put("ParentRN");
		quoteEmailHeadings.put("Email");
		quoteEmailHeadings.put("Transmitted");
		quoteEmailHeadings.put("Quote Id");

		return quoteEmailHeadings;
	}
	
	private JSONArray getHeadingsForQuoteDiscountTable()
	{
		// Fixed list used as the headings for wo_quote_discount_list rows.
		JSONArray quoteDiscountHeadings = new JSONArray();
		quoteDiscountHeadings.put("QuoteScopeRN");
		quoteDiscountHeadings.put("Discount");
		quoteDiscountHeadings.put("DiscountPercentage");
		quoteDiscountHeadings.put("Description");
		quoteDiscountHeadings.put("Transmitted");
		quoteDiscountHeadings.put("RN");
		quoteDiscountHeadings.put("LN");
		quoteDiscountHeadings.put("Applied");
		quoteDiscountHeadings.put("SignedOff");
		quoteDiscountHeadings.put("Taxable");
		quoteDiscountHeadings.put("TotalBefore");
		
		return quoteDiscountHeadings;
	}
	
	private JSONArray getValuesForTable(SQLiteDatabase db, JSONArray headings, String tableName)
	{
		JSONArray values = new JSONArray();
		
		Cursor cursor = db.rawQuery(Query.getUntransmittedValuesForTable(tableName), new String[]{});
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				// Only as many columns as there are headings are copied, so extra trailing columns
				// from the query are dropped.
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);

				cursor.moveToNext();
			}
			
			// needsSubmitted is only raised here, never lowered, so one table with rows is enough.
			needsSubmitted = true;
		}
		
		// Recommendations for the submitting work order and equipment are read with their own
		// query and appended after the general rows.
		if (submittingEquipmentId != null && submittingWorkOrder != null)
		{
			if (tableName.equals("wo_recommendation_list"))
			{
				Cursor recommendationCursor = db.rawQuery(Query.getUntransmittedValuesForTableByEquipmentIdByWorkOrderId(tableName), new String[]{submittingWorkOrder, submittingEquipmentId});
				
				if (recommendationCursor.moveToFirst())
				{
					while (!recommendationCursor.isAfterLast())
					{
						JSONArray currentRow = new JSONArray();
						for (int i = 0; i < headings.length(); i++)
						{
							currentRow.put(recommendationCursor.getString(i));
						}
						
						values.put(currentRow);
	
						recommendationCursor.moveToNext();
					}
					
					needsSubmitted = true;
				}
				
				recommendationCursor.close();
			}
		}
		
		// The update runs whether or not rows were found, using the matching Query statement for
		// the table.
		db.execSQL(Query.updateTransmittedValuesForTable(tableName), new String[]{});

		cursor.close();
		return values;
	}

	private JSONArray getValuesForCollateralTable(SQLiteDatabase db, JSONArray headings, String tableName)
	{
		JSONArray values = new JSONArray();

		// Sends unsent collateral whose work order appears in wo_list only with completed or
		// cancelled status, plus any Receipt or Invoice entry.
		Cursor cursor = db.rawQuery("SELECT * FROM wo_collateral_list WHERE lower(Transmitted) = 'n' AND (([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice')))", new String[]{});

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}

				values.put(currentRow);
				cursor.moveToNext();
			}

			needsSubmitted = true;
		}

		db.execSQL("UPDATE wo_collateral_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND ([Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled'))) OR (Category IN ('Receipt', 'Invoice'))", new String[]{});

		cursor.close();
		return values;
	}

	private JSONArray getValuesForTableType2(SQLiteDatabase db, JSONArray headings, String tableName)
	{
		JSONArray values = new JSONArray();
		
		Cursor cursor = db.rawQuery(Query.sendAnyUntransmittedValuesForTable(tableName), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);

				cursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		// Rows are read before the flag update in the same transaction, so a later rollback puts
		// them back to unsent.
		db.execSQL(Query.updateTransmittedValuesForAnyUntransmitted(tableName));
		
		cursor.close();
		return values;
	}
	
	private JSONArray getValuesForTableType3(SQLiteDatabase db, JSONArray headings, String tableName)
	{
		JSONArray values = new JSONArray();
		
		Cursor cursor = db.rawQuery(Query.sendAnyUntransmittedValuesForPOTable(tableName), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);

				cursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		db.execSQL(Query.updateTransmittedValuesForAnyUntransmittedPO(tableName));
		
		cursor.close();
		
		return values;
	}
	
	private JSONArray getValuesForDiscountTable(SQLiteDatabase db, JSONArray headings)
	{
		JSONArray values = new JSONArray();
		
		Cursor cursor = db.rawQuery(Query.getUntransmittedValuesForTable("wo_discount_list"), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				// each discount is sent as an applied part and a not applied remainder
				for (int i = 0; i < 2; i++)
				{
					String val = "";
					String applied = "";
					
					// Pass 0 sends the applied part from column 9; pass 1 sends column 2 minus
					// that part rounded half up to two places.
					if (i == 0)
					{
						val = cursor.getString(9);
						applied = "y";
					}
					else
					{
						// For a discount of 10.00 with 7.50 applied, the rows carry 7.50 marked y
						// and 2.50 marked n; with all 10.00 applied the remainder is 0 and pass 1
						// adds nothing.
						val = new BigDecimal(cursor.getString(2)).subtract(new BigDecimal(cursor.getString(9)).setScale(2, BigDecimal.ROUND_HALF_UP)).toString();
						applied = "n";
					}
					
					// Zero parts are dropped, so a discount with nothing applied yields only the n
					// row.
					if (new BigDecimal(val).compareTo(new BigDecimal(0)) != 0)
					{
						JSONArray currentRow = new JSONArray();
						currentRow.put(cursor.getString(0));
						currentRow.put(cursor.getString(1));
						currentRow.put(val);
						currentRow.put(cursor.getString(3));
						currentRow.put(cursor.getString(4));
						currentRow.put(cursor.getString(5));
						currentRow.put(cursor.getString(6));
						currentRow.put(cursor.getString(7));
						currentRow.put(cursor.getString(8));
						// Columns 0 to 8 are copied with the amount in place of column 2, then the
						// Applied flag is appended last.
						currentRow.put(applied);
						
						values.put(currentRow);
					}
				}

				cursor.moveToNext();
			}
			
			// Raised even if every part was zero, since at least one discount row was read.
			needsSubmitted = true;
		}
		
		db.execSQL(Query.updateTransmittedValuesForTable("wo_discount_list"));
		
		cursor.close();

		return values;
	}
	
	private JSONArray getSpecialValuesForTable(SQLiteDatabase db, JSONArray headings, String tableName)
	{
		JSONArray values = new JSONArray();
		
		Cursor cursor = db.rawQuery(Query.getSpecialUntransmittedValuesForTable(tableName), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);

				cursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		// the parent quote list is marked as transmitted separately
		if (!tableName.equals("wo_parent_quote_list"))
		{
			// Parent quotes are flagged in myPrepareCompletedRequest after every quote reader has
			// run.
			db.execSQL(Query.updateSpecialTransmittedValuesForTable(tableName));
		}
		
		cursor.close();

		return values;
	}

	private JSONArray getValuesForEquipment(SQLiteDatabase db)
	{
		boolean equipmentReplaceOn = false;
		
		try
		{
			// Any exception while reading the setting leaves the replace feature off.
			equipmentReplaceOn = TechAnywhereDroid.configs.getBoolean("configEnableReplaceEquipment");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		String replacedEquipmentColumn = "";
		
		// The replaced-with slot is either the ReplacedWith column or the literal '0', so the
		// equipment queries keep the same column layout either way.
		if (equipmentReplaceOn)
		{
			replacedEquipmentColumn = "ReplacedWith";
		}
		else
		{
			replacedEquipmentColumn = "'0'";
		}
		
		JSONArray values = new JSONArray();

		// Rows from every query below go into one array, each keeping all of its cursor's columns
		// rather than trimming to the headings.
		Cursor cursor = db.rawQuery(Query.getUntransmittedValuesForEquipment(replacedEquipmentColumn), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);

				cursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		cursor.close();
		
		Cursor childCursor = db.rawQuery(Query.getMoreUntransmittedValuesForEquipment(replacedEquipmentColumn), null);
		
		// moveToNext on a fresh cursor lands on the first row, so this acts like moveToFirst; only
		// this branch sets equipment rows with empty Work Performed to sent.
		if (childCursor.moveToNext())
		{
			while (!childCursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < childCursor.getColumnCount(); i++)
				{
					currentRow.put(childCursor.getString(i));
				}
				
				values.put(currentRow);
				childCursor.moveToNext();
			}
			
			// clear completed equipment records
			db.execSQL("UPDATE wo_equipment_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND [Work Performed] == ''");
			needsSubmitted = true;
		}
		
		childCursor.close();
		
		Cursor poCursor = db.rawQuery(Query.getMoreUntransmittedValuesForEquipmentPO(replacedEquipmentColumn), null);
		
		if (poCursor.moveToFirst())
		{
			while (!poCursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < poCursor.getColumnCount(); i++)
				{
					currentRow.put(poCursor.getString(i));
				}
				
				values.put(currentRow);

				poCursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		Cursor quoteCursor = db.rawQuery(Query.getMoreUntransmittedValuesForEquipmentQuotes(replacedEquipmentColumn), null);

		if (quoteCursor.moveToFirst())
		{
			while (!quoteCursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < quoteCursor.getColumnCount(); i++)
				{
					currentRow.put(quoteCursor.getString(i));
				}

				values.put(currentRow);

				quoteCursor.moveToNext();
			}

			needsSubmitted = true;
		}

		quoteCursor.close();

		ArrayList<String> currentEquipmentList = new ArrayList<String>();
		ArrayList<String> currentWorkOrderList = new ArrayList<String>();

		// When a list was set, the work orders come from the parallel field, so both setters must
		// be used together with lists of equal length.
		if (extraEquipmentArray != null)
		{
			currentWorkOrderList = extraEquipmentWorkOrderArray;
			currentEquipmentList = extraEquipmentArray;
		}

		// The single extra id and its work order are appended to that same list object, which is
		// the caller's list when one was set.
		if (extraEquipment != null)
		{
			currentEquipmentList.add(extraEquipment);
			currentWorkOrderList.add(extraEquipmentWorkOrder);
		}

		Cursor extraEquipmentCursor;

		for (int i = 0; i < currentEquipmentList.size(); i++)
		{
			// A null work order selects the extra equipment query without a work order filter;
			// otherwise both ids are bound.
			if (currentWorkOrderList.get(i) == null)
			{
				extraEquipmentCursor = db.rawQuery(Query.getMoreUntransmittedValuesForExtraEquipment(replacedEquipmentColumn), new String[]{currentEquipmentList.get(i)});
			}
			else
			{
				extraEquipmentCursor = db.rawQuery(Query.getMoreUntransmittedValuesForExtraEquipmentWithExtraWorkOrder(replacedEquipmentColumn), new String[]{currentEquipmentList.get(i), currentWorkOrderList.get(i)});
			}

			if (extraEquipmentCursor.moveToFirst())
			{
				while (!extraEquipmentCursor.isAfterLast())
				{
					JSONArray currentRow = new JSONArray();
					for (int j = 0; j < extraEquipmentCursor.getColumnCount(); j++)
					{
						currentRow.put(extraEquipmentCursor.getString(j));
					}

					values.put(currentRow);

					extraEquipmentCursor.moveToNext();
				}

				needsSubmitted = true;
			}

			extraEquipmentCursor.close();
		}

		poCursor.close();
		return values;
	}

	private JSONArray getValuesForMetrics(SQLiteDatabase db, JSONArray headings)
	{
		JSONArray values = new JSONArray();

		// DISTINCT collapses identical rows from the join; only measured values of completed or
		// cancelled work orders are sent.
		Cursor cursor = db.rawQuery("SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn AND  lower(wo_metrics_list.Transmitted) = 'n' AND wo_metrics_list.WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) AND MetricsMeasurement != ''", null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();
				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}

				values.put(currentRow);
				cursor.moveToNext();
			}
			
			needsSubmitted = true;
		}
		
		db.execSQL("UPDATE wo_metrics_list SET Transmitted = 'y' WHERE Transmitted = 'n' AND WOTechRn in (SELECT WOTechRn FROM wo_list WHERE Status in ('completed', 'cancelled')) AND MetricsMeasurement != ''");
		
		cursor.close();

		return values;
	}

	private JSONArray getValuesForWOList(SQLiteDatabase db, JSONArray headings)
	{
		JSONArray values = new JSONArray();

		// Ordering by Work Order Id keeps rows of one work order next to each other in the
		// payload.
		Cursor cursor = db.rawQuery("SELECT * FROM wo_list WHERE lower(Transmitted) = 'n' AND (Status = 'completed' OR Status = 'cancelled') ORDER BY [Work Order Id]", null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray currentRow = new JSONArray();

				for (int i = 0; i < headings.length(); i++)
				{
					currentRow.put(cursor.getString(i));
				}
				
				values.put(currentRow);
				
				// Each row is flagged using its first and fifth columns as Work Order Id and Date
				// Scheduled, which relies on wo_list's column order.
				db.execSQL("UPDATE wo_list SET Transmitted = 'y' WHERE [Work Order Id] = ? AND [Date Scheduled] = ?", new String[]{cursor.getString(0), cursor.getString(4)});
				
				cursor.moveToNext();
			}
		}

		cursor.close();
		return values;
	}
	
	private void calculateQuoteOptionTotals(SQLiteDatabase db)
	{
		// Scopes of signed-off parent quotes that are not yet sent; column 6 is Total.
		Cursor cursor = db.rawQuery("SELECT wo_quote_list.[Work Order Id], EquipmentId, Scope, QuoteScopeRN, QuoteStatus, wo_quote_list.Transmitted, Total, [Unit Down], ParentRN FROM wo_quote_list, wo_parent_quote_list WHERE wo_quote_list.ParentRN = wo_parent_quote_list.RN AND lower(SignedOff) = 'y' AND lower(wo_parent_quote_list.Transmitted) = 'n'", null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				// only fill in an empty total when the scope has flat rate line items
				String workOrderId = cursor.getString(0);
				String quoteScopeRn = cursor.getString(3);
				String totalDue = cursor.getString(6);
				int lineItemCount = 0;

				Cursor cursor2 = db.rawQuery("SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?", new String[]{quoteScopeRn});

				if (cursor2.moveToFirst())
				{
					// The count is added only when the cell is not null.
					if (cursor2.getString(0) != null)
					{
						lineItemCount += cursor2.getInt(0);
					}
				}
				
				cursor2.close();

				// Only an empty total on a scope with at least one flat rate line is computed; a
				// total already entered is left alone.
				if (totalDue.equals("") && lineItemCount > 0)
				{
					BigDecimal[] quoteSummary = Calculations.quoteSummary(db, workOrderId, quoteScopeRn);

					// The seventh value from Calculations.quoteSummary is rounded half up to two
					// places, so 123.455 is stored as 123.46.
					db.execSQL("UPDATE wo_quote_list SET Total = ? WHERE [Work Order Id] = ? AND QuoteScopeRN = ?", new String[]{quoteSummary[6].setScale(2, BigDecimal.ROUND_HALF_UP).toString(), workOrderId, quoteScopeRn});
				}

				cursor.moveToNext();
			}
		}

		cursor.close();
	}

	private JSONArray getValuesForQuotes(SQLiteDatabase db)
	{
		JSONArray values = new JSONArray();
		
		// Same selection as calculateQuoteOptionTotals, so the totals written there appear in
		// these rows.
		Cursor cursor = db.rawQuery("SELECT wo_quote_list.[Work Order Id], EquipmentId, Scope, QuoteScopeRN, QuoteStatus, wo_quote_list.Transmitted, Total, [Unit Down], ParentRN FROM wo_quote_list, wo_parent_quote_list WHERE wo_quote_list.ParentRN = wo_parent_quote_list.RN AND lower(SignedOff) = 'y' AND lower(wo_parent_quote_list.Transmitted) = 'n'", null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray rowArray = new JSONArray();
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					rowArray.put(cursor.getString(i));
				}
				
				values.put(rowArray);
				cursor.moveToNext();
			}
		}
		
		// Sets every unsent scope of a signed-off, unsent parent to sent, covering the rows just
		// read.
		db.execSQL("UPDATE wo_quote_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(SignedOff) = 'y' AND lower(Transmitted) = 'n')");
		cursor.close();
		
		return values;
	}
	
	private JSONArray getValuesForQuoteCollateral(SQLiteDatabase db)
	{
		JSONArray values = new JSONArray();
		
		// Collateral is tied to a quote through its work order, so all unsent collateral of a work
		// order with a signed-off, unsent parent quote is sent together.
		Cursor cursor = db.rawQuery("SELECT * FROM wo_quote_collateral_list WHERE Transmitted = 'n' AND [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')", null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray rowArray = new JSONArray();
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					rowArray.put(cursor.getString(i));
				}
				
				values.put(rowArray);
				cursor.moveToNext();
			}
		}
		
		// This update has no Transmitted = 'n' condition, so rows already sent for those work
		// orders are written as 'y' again.
		db.execSQL("UPDATE wo_quote_collateral_list SET Transmitted = 'y' WHERE [Work Order Id] IN (SELECT [Work Order Id] FROM wo_parent_quote_list WHERE SignedOff = 'y' AND Transmitted = 'n')");
		cursor.close();
		
		return values;
	}
	
	private JSONArray getValuesForQuoteScopeSection(SQLiteDatabase db, String tableName)
	{
		JSONArray values = new JSONArray();
		
		// Rows for the flat rate, labor, material and other sections come from the paired Query
		// selection and update.
		Cursor cursor = db.rawQuery(Query.getUntransmittedQuoteScopeSection(tableName), null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray rowArray = new JSONArray();
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					rowArray.put(cursor.getString(i));
				}
				
				values.put(rowArray);
				cursor.moveToNext();
			}
		}
		
		db.execSQL(Query.updateUntransmittedQuoteScopeSection(tableName));
		cursor.close();
		
		return values;
	}
	
	private JSONArray getValuesForQuoteScopeSectionType2(SQLiteDatabase db, String tableName)
	{
		JSONArray values = new JSONArray();
		
		// Emails go out once their parent quote is signed off, with a ServerId of 0 sent as an
		// empty Quote Id.
		Cursor cursor = db.rawQuery("SELECT wo_quote_email_list.RN, ParentRN, Email, wo_quote_email_list.Transmitted, CASE WHEN ServerId = 0 THEN '' ELSE ServerId END AS [Quote Id] FROM wo_quote_email_list JOIN wo_parent_quote_list ON wo_quote_email_list.ParentRN = wo_parent_quote_list.RN WHERE wo_quote_email_list.Transmitted = 'n' AND SignedOff = 'y'", null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray rowArray = new JSONArray();
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					rowArray.put(cursor.getString(i));
				}
				
				values.put(rowArray);
				cursor.moveToNext();
			}
		}
		
		db.execSQL(Query.updateUntransmittedQuoteScopeSectionType2(tableName));
		cursor.close();
		
		return values;
	}

	private JSONArray getValuesForQuoteScopeSectionType3(SQLiteDatabase db, String tableName) throws JSONException
	{
		// first store the option totals by QuoteScopeRN
		HashMap<String, BigDecimal> qualifiedDistrictOptionPrice = new HashMap<String, BigDecimal>();
		// Totals are needed for scopes with an applied discount that are already flagged sent and
		// whose parent is signed off but unsent, so this must run after getValuesForQuotes.
		Cursor cursor = db.rawQuery("SELECT [Work Order Id], QuoteScopeRN FROM wo_quote_list WHERE QuoteScopeRN IN (SELECT QuoteScopeRN FROM wo_quote_discount_list WHERE Applied = 'y' AND QuoteScopeRN in (SELECT QuoteScopeRN FROM wo_quote_list WHERE lower(Transmitted) = 'y' AND ParentRN IN (SELECT RN FROM wo_parent_quote_list WHERE lower(Transmitted) = 'n' AND lower(SignedOff) = 'y')))", null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				String workOrderId = cursor.getString(0);
				String quoteScopeRn = cursor.getString(1);
				// The seventh quoteSummary value is the scope's option total before any discount
				// row below is processed.
				BigDecimal districtTotal = Calculations.quoteSummary(db, workOrderId, quoteScopeRn)[6];

				qualifiedDistrictOptionPrice.put(quoteScopeRn, districtTotal);

				cursor.moveToNext();
			}
		}

		JSONArray values = new JSONArray();
		cursor.close();
		// As read below, column 0 is the QuoteScopeRN, column 1 the discount amount and column 9
		// the applied part; the last column is not copied.
		cursor = db.rawQuery(Query.getUntransmittedQuoteScopeSectionType3(tableName), null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				// A discount matches when fully applied or when nothing is applied; a match sends
				// one row, a partial discount sends two.
				boolean matches = cursor.getDouble(1) == cursor.getDouble(9) || new BigDecimal(cursor.getDouble(9)).compareTo(new BigDecimal(0)) == 0;
				// True when some part was applied, which decides the Applied value of a matching
				// row.
				boolean discountExists = cursor.getDouble(9) != 0;
				JSONArray discountRowMismatch = new JSONArray();
				JSONArray discountRow = new JSONArray();

				// all columns but the last one
				for (int i = 0; i < cursor.getColumnCount() - 1; i++)
				{
					if (i == 1)
					{
						String compareMatch;
						String compareMismatch;

						// For a discount of 20 with 15 applied, the first row carries 15.00 and
						// the second 5.00; fully applied, one row carries 20.00. Amounts come from
						// doubles, so each is rounded half up to two places.
						if (matches)
						{
							compareMatch = new BigDecimal(cursor.getDouble(1)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
							compareMismatch = "0.00";
						}
						else
						{
							compareMatch = new BigDecimal(cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
							compareMismatch = new BigDecimal(cursor.getDouble(1) - cursor.getDouble(9)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
						}

						discountRow.put(compareMatch);
						discountRowMismatch.put(compareMismatch);
					}
					else
					{
						discountRowMismatch.put(cursor.getString(i));
						discountRow.put(cursor.getString(i));
					}
				}

				// Example: a scope with an option total of 500 and discounts of 20 then 30 in
				// cursor order reports 500.00 on the first row and 480.00 on the second.
				String quoteScopeRn = cursor.getString(0);
				// Every discount read here needs its scope in the map built above, and the stored
				// total drops by each discount as it is processed.
				String currentDistrictAmount =  qualifiedDistrictOptionPrice.get(cursor.getString(0)).setScale(2, BigDecimal.ROUND_HALF_UP).toString();

				// A matching row gets y only if something was applied; a split row gets y for the
				// applied part and n for the rest, both with the same option total.
				if (matches)
				{
					String applied = discountExists ? "y" : "n";
					discountRow.put(applied);
					discountRow.put(currentDistrictAmount);
				}
				else
				{
					discountRow.put("y");
					discountRow.put(currentDistrictAmount);
					discountRowMismatch.put("n");
					discountRowMismatch.put(currentDistrictAmount);
				}

				//send values
				values.put(discountRow);

				//send second values, if any
				if (!matches) { values.put(discountRowMismatch); }

				//store decreased option total
				qualifiedDistrictOptionPrice.put(quoteScopeRn, qualifiedDistrictOptionPrice.get(quoteScopeRn).subtract(new BigDecimal(cursor.getString(1))));

				cursor.moveToNext();
			}
		}

		// Flags are set with the same update as the other quote scope sections.
		db.execSQL(Query.updateUntransmittedQuoteScopeSection(tableName));
		cursor.close();

		return values;
	}

	public void setReplacedEquipmentVariables(String equipmentId, String siteId)
	{
		// Both values must be set before build is called with the replaced code; nothing here
		// clears them afterwards.
		this.replacedEquipment = equipmentId;
		this.replacedEquipmentSite = siteId;
	}

	// Builds a completed message for the equipment and site set by setReplacedEquipmentVariables
	private String myPrepareCompletedRequestForReplacedEquipment(SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();

		// Populate call
		callJSON.put("sampro");

		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");

		try
		{
			// Without both values nothing is read and needsSubmitted stays false, so "" is
			// returned.
			if (replacedEquipment != null && replacedEquipmentSite != null)
			{

				db.execSQL("DELETE FROM wo_list WHERE [Work Order Id] = ''");

				// Every replaced-equipment query binds three values: the equipment id on the
				// target table, then the equipment id and site id that pick work orders through
				// the equipment and work order join.
				String[] params = new String[]{replacedEquipment, replacedEquipment, replacedEquipmentSite};

				// Equipment rows go first, then labor, material, other and flat rate lines,
				// recommendations and metrics; each reader sets Transmitted on the rows it
				// selects.
				this.buildReplacedEquipmentEquipmentMessage(db, sampro, params);
				this.buildReplacedEquipmentChildTableMessage(db, "wo_labor_list", sampro, params);
				this.buildReplacedEquipmentChildTableMessage(db, "wo_material_list", sampro, params);
				this.buildReplacedEquipmentChildTableMessage(db, "wo_other_list", sampro, params);
				this.buildReplacedEquipmentChildTableMessage(db, "wo_flat_rate_list", sampro, params);
				this.buildReplacedEquipmentRecommendationMessage(db, sampro, params);
				this.buildReplacedEquipmentMetricsMessage(db, sampro, params);

				// move WP signed off to existing wp list
				db.execSQL("UPDATE wo_equipment_list SET ExistingWorkPerformed = ExistingWorkPerformed || CASE WHEN TRIM(ExistingWorkPerformed) = '' THEN '' ELSE '\n' END || SignedOffWP WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

				// Clearing SignedOffWP after the concatenation above keeps the same text from
				// being appended twice.
				db.execSQL("UPDATE wo_equipment_list SET SignedOffWP = '' WHERE [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);
			}
		}
		catch (Exception e)
		{
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the completed work order message.");
			throw new RuntimeException(e);
		}

		if (!needsSubmitted)
		{
			return "";
		}

		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "CompletedWOs");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");

		callWithJSON.put("sampro", sampro);

		with.put("call", callJSON);
		with.put("with", callWithJSON);

		return URLEncoder.encode(with.toString(), "UTF-8");
	}

    private void buildReplacedEquipmentChildTableMessage(SQLiteDatabase db, String tableName, JSONObject sampro, String[] params) throws JSONException
    {
        JSONArray headings = getHeadingsForTable(tableName, db);
        JSONArray rows = this.getValuesForReplacedEquipmentTable(db, tableName, params);

        // Replacing "_list" gives the headings key, so wo_labor_list becomes
        // completed_wo_labor_headings while the rows keep completed_wo_labor_list.
        sampro.put("completed_" + tableName.replace("_list", "_headings"), headings);
        sampro.put("completed_" + tableName, rows);
    }

    private void buildReplacedEquipmentEquipmentMessage(SQLiteDatabase db, JSONObject sampro, String[] params) throws JSONException
    {
        JSONArray headings = this.getHeadingsForTable("wo_equipment_list", db);
        JSONArray rows = this.getValuesForReplacedEquipmentEquipment(db, params);

        sampro.put("completed_wo_equipment_headings", headings);
        sampro.put("completed_wo_equipment_list", rows);
    }

    private JSONArray getValuesForReplacedEquipmentEquipment(SQLiteDatabase db, String[] params) throws JSONException
    {
        JSONArray values = new JSONArray();
		// Rows are sent with all 42 selected columns rather than trimmed to the headings length,
		// and the SQL names each column.
		Cursor cursor = db.rawQuery("SELECT [Equipment Id], Manufacturer, Model, [Serial Number], [PM Agreement Type], [Warranty Expires], SignedOffWP, [Work Order Id], Specified, RN, [Metrics Id], Transmitted, [Equipment Name], SpecifiedOnWO, ServiceCategoryId, Metrics, [Task List], [Parts List], UnderContract, WarrantyEnd, ExistingWorkPerformed, Inactive, '' AS SignedOffWP, LocationAtSite, CycleCodeFilter, ManufacturerYear, Installed, StartupDate, Size, UnitofMeasure, WorkCodeRN, CauseCodeRN, ResolutionCodeRN, PCRTableRN, SystemId, SystemName, SystemCapacity, WorkRequested, DefaultPartList, DefaultTaskList, EstHours, BarCodeId FROM wo_equipment_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                JSONArray rowArray = new JSONArray();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    rowArray.put(cursor.getString(i));
                }

                values.put(rowArray);
                cursor.moveToNext();
            }

            needsSubmitted = true;
        }

        // Flags only unsent rows of this equipment on work orders at the given site.
        db.execSQL("UPDATE wo_equipment_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        cursor.close();

        return values;
    }

    private void buildReplacedEquipmentRecommendationMessage(SQLiteDatabase db, JSONObject sampro, String[] params) throws JSONException
    {
        JSONArray headings = this.getHeadingsForTable("wo_recommendation_list", db);
        JSONArray rows = this.getValuesForReplacedEquipmentRecommendations(db, params);

        sampro.put("completed_wo_recommendation_headings", headings);
        sampro.put("completed_wo_recommendation_list", rows);
    }

    private JSONArray getValuesForReplacedEquipmentRecommendations(SQLiteDatabase db, String[] params) throws JSONException
    {
        JSONArray values = new JSONArray();
        // Recommendations are chosen by equipment id and by the work orders holding that equipment
        // at the site.
        Cursor cursor = db.rawQuery("SELECT * FROM wo_recommendation_list WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                JSONArray rowArray = new JSONArray();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    rowArray.put(cursor.getString(i));
                }

                values.put(rowArray);
                cursor.moveToNext();
            }

            needsSubmitted = true;
        }

        db.execSQL("UPDATE wo_recommendation_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND [Equipment Id] = ? AND [Work Order Id] IN (SELECT DISTINCT wo_list.[Work Order Id] FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        cursor.close();

        return values;
    }

    private void buildReplacedEquipmentMetricsMessage(SQLiteDatabase db, JSONObject sampro, String[] params) throws JSONException
    {
        JSONArray headings = this.getHeadingsForMetricsTable();
        JSONArray rows = this.getValuesForReplacedEquipmentMetrics(db, params);

        sampro.put("completed_wo_metrics_headings", headings);
        sampro.put("completed_wo_metrics_list", rows);
    }

    private JSONArray getValuesForReplacedEquipmentMetrics(SQLiteDatabase db, String[] params) throws JSONException
    {
        JSONArray values = new JSONArray();

        // DISTINCT removes duplicates from the metrics and work order join; rows match on the
        // WOTechRn of work orders holding this equipment at the site.
        Cursor cursor = db.rawQuery("SELECT DISTINCT [Work Order Id], wo_metrics_list.EquipmentId, wo_metrics_list.MetricsDate, wo_metrics_list.StaticMetricsRN, wo_metrics_list.MetricsMeasurement FROM wo_metrics_list, wo_list WHERE wo_metrics_list.WOTechRn = wo_list.WOTechRn AND MetricsMeasurement != '' AND EquipmentId = ? AND wo_list.WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                JSONArray currentRow = new JSONArray();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    currentRow.put(cursor.getString(i));
                }

                values.put(currentRow);
                cursor.moveToNext();
            }

            needsSubmitted = true;
        }

        db.execSQL("UPDATE wo_metrics_list SET Transmitted = 'y' WHERE LOWER(Transmitted) = 'n' AND EquipmentId = ? AND WOTechRn IN (SELECT DISTINCT WOTechRn FROM wo_equipment_list JOIN wo_list ON wo_equipment_list.[Work Order Id] = wo_list.[Work Order Id] WHERE [Equipment Id] = ? AND SiteId = ?)", params);

        cursor.close();

        return values;
    }

    private JSONArray getValuesForReplacedEquipmentTable(SQLiteDatabase db, String tableName, String[] params)
    {
        //used for labor, material, other, and flat rate
        JSONArray values = new JSONArray();
        // Shared by labor, material, other and flat rate; Query supplies each table's SQL, all
        // bound to the same three parameters.
        Cursor cursor = db.rawQuery(Query.getReplacedEquipmentChildTable(tableName), params);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                JSONArray rowArray = new JSONArray();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    rowArray.put(cursor.getString(i));
                }

                values.put(rowArray);
                cursor.moveToNext();
            }

            needsSubmitted = true;
        }

        db.execSQL(Query.updateTransmittedEquipmentChildTable(tableName), params);

        cursor.close();

        return values;
    }

	//---------------------------------------------------------------------------------------------
	
	private String myPrepareTimeSheetRequest(SQLiteDatabase db, boolean oldDate) throws JSONException, UnsupportedEncodingException
	{
		JSONObject with = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		JSONArray values = new JSONArray();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "TimeSheet");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");

		try
		{
			// By default every unsent labor row is sent; the completed path narrows the selection.
			String query = "SELECT * FROM wo_labor_list WHERE lower(Transmitted) = 'n'";
			
			// only signed off labor or labor of completed or cancelled work orders
			if (oldDate)
			{
				// With oldDate, only labor that is signed off or belongs to a work order with no
				// open rows in wo_list is sent.
				query = "SELECT * FROM wo_labor_list WHERE lower(Transmitted) = 'n' AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))";
			}
			
			JSONArray headings = new JSONArray();
			headings = getHeadingsForTable("wo_labor_list", db);
			
			Cursor cursor = db.rawQuery(query, null);

			// getCount is added before reading, so laborEntriesBuilt grows by the number of
			// matching rows on every call.
			laborEntriesBuilt += cursor.getCount();
			
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					JSONArray currentRow = new JSONArray();
					for (int i = 0; i < headings.length(); i++)
					{
						currentRow.put(cursor.getString(i));
					}

					values.put(currentRow);
					cursor.moveToNext();
				}
				
				// Each update repeats the selection condition, so only the rows just read are set
				// to sent.
				if (oldDate)
				{
					db.execSQL("UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n' AND (SignedOff = 'y' OR [Work Order Id] in (SELECT [Work Order Id] FROM wo_list WHERE Status in ('completed','cancelled')) AND [Work Order Id] NOT in (SELECT [Work Order Id] FROM wo_list WHERE Status NOT in ('completed', 'cancelled')))");
				}
				else
				{
					db.execSQL("UPDATE wo_labor_list SET Transmitted = 'y' WHERE lower(Transmitted) = 'n'");
				}
			}
			
			cursor.close();
			
			sampro.put("completed_wo_labor_headings", headings);
			sampro.put("completed_wo_labor_list", values);
		}
		catch (Exception e)
		{
			// Errors are only logged; with no rows collected the method returns "" and build
			// queues nothing.
			Log.d("TA Error", "An error occurred while building the time sheet SQL.");
		}
		
		if (values.length() > 0)
		{
			callWithJSON.put("sampro", sampro);
			
			with.put("call", callJSON);
			with.put("with", callWithJSON);
			
			return URLEncoder.encode(with.toString(), "UTF-8");
		}
		else
		{
			return "";
		}
	}

	public int getLaborEntriesBuilt()
	{
		return laborEntriesBuilt;
	}

	public void setResourceSubmittingMap(HashMap<String,ArrayList<String>> map)
	{
		// The map is kept as given and is not cleared by a build, so later required resources
		// builds use it too.
		this.resourceSubmittingMap = map;
	}
	
	private String myPrepareRequiredResourcesRequest(SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		JSONArray materialRows = new JSONArray();
		JSONArray otherRows = new JSONArray();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("buildNumber", "013");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "RequiredResources");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		try
		{
			JSONArray materialHeadings = getHeadingsForTable("wo_rr_material_list", db);
			JSONArray otherHeadings = getHeadingsForTable("wo_rr_other_list", db);
			
			Cursor cursor;

			// A non-empty map limits the rows to the listed equipment and work order pairs;
			// otherwise all unsent rows are sent.
			if (resourceSubmittingMap.size() != 0)
			{
				for (String equipmentId : resourceSubmittingMap.keySet())
				{
					ArrayList<String> workOrderIdList = resourceSubmittingMap.get(equipmentId);
					// Parameters are the equipment id followed by each work order id: equipment E1
					// with W1 and W2 binds {E1, W1, W2}, and Query builds the statements for that
					// list size.
					String[] params = new String[workOrderIdList.size() + 1];
					params[0] = equipmentId;

					for (int i = 0; i < workOrderIdList.size(); i++)
					{
						params[i + 1] = workOrderIdList.get(i);
					}

					cursor = db.rawQuery(Query.getUntransmittedMatRequiredResourcesForWorkOrderForEquipment(workOrderIdList), params);

					if (cursor.moveToFirst())
					{
						while (!cursor.isAfterLast())
						{
							JSONArray currentRow = new JSONArray();

							for (int i = 0; i < materialHeadings.length(); i++)
							{
								currentRow.put(cursor.getString(i));
							}

							materialRows.put(currentRow);
							cursor.moveToNext();
						}
					}

					// The update uses the same parameters, flagging the material rows of this
					// equipment and work order set.
					db.execSQL(Query.updateUntransmittedMatRequiredResourcesForWorkOrderForEquipment(workOrderIdList), params);

					cursor.close();

					cursor = db.rawQuery(Query.getUntransmittedOtherRequiredResourcesForWorkOrderForEquipment(workOrderIdList), params);

					if (cursor.moveToFirst())
					{
						while (!cursor.isAfterLast())
						{
							JSONArray currentRow = new JSONArray();

							for (int i = 0; i < otherHeadings.length(); i++)
							{
								currentRow.put(cursor.getString(i));
							}

							otherRows.put(currentRow);
							cursor.moveToNext();
						}
					}

					db.execSQL(Query.updateUntransmittedOtherRequiredResourcesForWorkOrderForEquipment(workOrderIdList), params);

					cursor.close();
				}
			}
			else
			{
				cursor = db.rawQuery("SELECT * FROM wo_rr_material_list WHERE lower(Transmitted) = 'n'", new String[]{});

				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						JSONArray currentRow = new JSONArray();
						for (int i = 0; i < materialHeadings.length(); i++)
						{
							currentRow.put(cursor.getString(i));
						}

						materialRows.put(currentRow);
						cursor.moveToNext();
					}
				}

				// This update has no WHERE clause, so every material row is set to 'y', including
				// ones already sent.
				db.execSQL("UPDATE wo_rr_material_list SET Transmitted = 'y'", new String[]{});

				cursor.close();

				cursor = db.rawQuery("SELECT * FROM wo_rr_other_list WHERE lower(Transmitted) = 'n'", new String[]{});

				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						JSONArray currentRow = new JSONArray();
						for (int i = 0; i < otherHeadings.length(); i++)
						{
							currentRow.put(cursor.getString(i));
						}
						otherRows.put(currentRow);
						cursor.moveToNext();
					}
				}

				db.execSQL("UPDATE wo_rr_other_list SET Transmitted = 'y'", new String[]{});

				cursor.close();
			}
			sampro.put("wo_rr_material_headings", materialHeadings);
			sampro.put("wo_rr_material_list", materialRows);
			sampro.put("wo_rr_other_headings", otherHeadings);
			sampro.put("wo_rr_other_list", otherRows);
		}
		catch (Exception e)
		{
			Log.d("TA Error", "An error occurred while building the required resources SQL.");
		}
		
		// Nothing to send when both lists are empty.
		if (materialRows.length() == 0 && otherRows.length() == 0)
		{
			return "";
		}
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		return URLEncoder.encode(request.toString(), "UTF-8");
	}

	private String myPrepareBreaksRequest(SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		// The breaks, edit, receive, memory, reschedule and status update envelopes also carry the
		// technician password.
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");

		try
		{
			// Break rows go under completed_wo_break_headings and completed_wo_break_list and
			// raise needsSubmitted when found.
			this.buildCompletedMessagesForTableType2(db, "break", sampro);
		}
		catch (Exception e)
		{
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the brekas SQL");
		}
		
		if (!needsSubmitted)
		{
			return "";
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		// Breaks use the CompletedWOs action.
		sampro.put("mssge_actn", "CompletedWOs");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		return URLEncoder.encode(request.toString(), "UTF-8");
	}
	
	public void buildEditWORequest(Context context, String[] headings2, String[] values2) throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");

		try
		{
			JSONArray headings = new JSONArray();
			JSONArray values = new JSONArray();
			
			// headings2 and values2 are paired by index; values2 needs at least as many entries as
			// headings2, or the exception is logged and the edit lists are left out.
			for (int i = 0; i < headings2.length; i++)
			{
				headings.put(headings2[i]);
				values.put(values2[i]);
			}
			
			sampro.put("edit_wo_headings", headings);
			sampro.put("edit_wo_list", values);
		}
		catch (Exception e)
		{
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the breaks SQL");
		}

		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "SiteUpdate");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		// Queued directly with its own timestamp and RN and no transaction, so the insert takes
		// effect at once.
		String message = URLEncoder.encode(request.toString(), "UTF-8");
		
		if (!message.equals(""))
		{
			Calendar calendar = Calendar.getInstance();

			String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
			String currentTime = new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime());
			String currentDateTime = currentDate + " " + currentTime;
			
			String RN = getRN(context);
			
			// Filed under the edit queue name.
			TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)", new String[]{message, currentDateTime, getMessageTypeString(edit), RN});
		}
	}
	
	public boolean buildReceivePORequest(Context context, String[] headings, String[][] values) throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		try
		{
			JSONArray headingsArray = new JSONArray();
			JSONArray rowsArray = new JSONArray();
			
			for (int i = 0; i < headings.length; i++)
			{
				headingsArray.put(headings[i]);
			}
			
			for (int i = 0; i < values.length; i++)
			{
				// Rows whose first cell is null are skipped, so callers can pass a fixed-size
				// array with unused rows left empty.
				if (values[i][0] != null)
				{
					JSONArray newRow = new JSONArray();
					for (int j = 0; j < values[i].length; j++)
					{
						newRow.put(values[i][j]);
					}
					rowsArray.put(newRow);
				}
			}
			
			sampro.put("receive_po_headings", headingsArray);
			sampro.put("receive_po_list", rowsArray);
		}
		catch (Exception e)
		{
			needsSubmitted = false;
			Log.d("TA: Errors", "An error occurred while building the receive SQL");
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "ReceivePO");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		String message = URLEncoder.encode(request.toString(), "UTF-8");
		
		if (!message.equals(""))
		{
			Calendar calendar = Calendar.getInstance();

			String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
			String currentTime = new SimpleDateFormat("HH:mm:ss:S", Locale.getDefault()).format(calendar.getTime());
			String currentDateTime = currentDate + " " + currentTime;
			
			String RN = getRN(context);
			
			TechAnywhereDroid.getDatabase(context).execSQL("INSERT INTO message_queue (MessageString, TimeStamp, QueueName, RN) VALUES (?,?,?,?)", new String[]{message, currentDateTime, getMessageTypeString(receive), RN});
		}
		
		// Returns true whenever no exception escapes, even if building the rows failed and the PO
		// lists were left out.
		return true;
	}
	
	private String myPrepareMemoryRequest() throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		// The local variable has the same name as the field and holds the same array.
		JSONArray memoryData = getMemoryData();
		
		if (memoryData == null)
		{
			return "";
		}
		
		// Each object adds two payload keys named by its heading_key and value_key entries, so the
		// data decides the key names; a missing entry throws JSONException.
		for (int i = 0; i < memoryData.length(); i++)
		{
			JSONObject currentObject = memoryData.getJSONObject(i);

			JSONArray headings = currentObject.getJSONArray("headings");
			JSONArray values = currentObject.getJSONArray("values");
			String headingsName = currentObject.getString("heading_key");
			String valuesName = currentObject.getString("value_key");

			sampro.put(headingsName, headings);
			sampro.put(valuesName, values);
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		// Memory data goes out with the RecordUpdate action; reschedule reads the same field and
		// sends RescheduleWO.
		sampro.put("mssge_actn", "RecordUpdate");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		return URLEncoder.encode(request.toString(), "UTF-8");
	}

	public void setMemoryData(JSONArray data)
	{
		// Set before build with the memory or reschedule code; build resets it to null after a
		// successful queue.
		memoryData = data;
	}

	public JSONArray getMemoryData()
	{
		return memoryData;
	}

	public void setExtraEquipment(String value)
	{
		this.extraEquipment = value;
	}

	public void setExtraEquipmentWorkOrder(String value)
	{
		this.extraEquipmentWorkOrder = value;
	}

	public void setExtraEquipmentArray(ArrayList<String> list)
	{
		// The list is stored as given, so later changes by the caller are seen by the next build.
		this.extraEquipmentArray = list;
	}

	public void setExtraEquipmentWorkOrderArray(ArrayList<String> list)
	{
		this.extraEquipmentWorkOrderArray = list;
	}

	public void setSubmittingWorkOrder(String value)
	{
		// Together with setSubmittingEquipment, this enables the extra recommendation read in
		// getValuesForTable.
		submittingWorkOrder = value;
	}

	public void setSubmittingEquipment(String value)
	{
		submittingEquipmentId = value;
	}

	private String myPrepareRescheduleMessage() throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		// Reschedule reads the memoryData field too, so one setMemoryData call feeds whichever of
		// the two types is built.
		JSONArray memoryData = getMemoryData();
		
		if (memoryData == null)
		{
			return "";
		}
		
		for (int i = 0; i < memoryData.length(); i++)
		{
			JSONObject currentObject = memoryData.getJSONObject(i);

			JSONArray headings = currentObject.getJSONArray("headings");
			JSONArray values = currentObject.getJSONArray("values");
			String headingsName = currentObject.getString("heading_key");
			String valuesName = currentObject.getString("value_key");

			sampro.put(headingsName, headings);
			sampro.put(valuesName, values);
		}
		
		sampro.put("mssge_id", getRequestId());
		sampro.put("mssge_stts", "PostPending");
		sampro.put("mssge_actn", "RescheduleWO");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		return URLEncoder.encode(request.toString(), "UTF-8");
	}
	
	private String myPrepareStatusUpdateMessage(SQLiteDatabase db) throws JSONException, UnsupportedEncodingException
	{
		JSONObject request = new JSONObject();
		JSONArray callJSON = new JSONArray();
		JSONObject callWithJSON = new JSONObject();
		JSONObject sampro = new JSONObject();
		
		JSONArray values = new JSONArray();
		
		// Populate call
		callJSON.put("sampro");
		
		// Populate with
		callWithJSON.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		callWithJSON.put("password", TechAnywhereDroid.TechnicianPassword);
		callWithJSON.put("ignoreLogin", "ignoreLogin");
		callWithJSON.put("applicationName", "TechAndroid");
		callWithJSON.put("majorVersionNumber", "4.4");
		callWithJSON.put("expectedDatastoreVersion", "064");
		callWithJSON.put("dateQualified", "");
		callWithJSON.put("expectedServerDatabaseRevisionLevel", "436");
		
		// Selects status changes not yet sent through this path whose auto labor value is not
		// 'n/a' or that have a description; AutoLaborSent is separate from the Transmitted flag
		// that status requests use.
		Cursor cursor = db.rawQuery("SELECT [Work Order Id], [Technician Id], [Old Status], Status, DateTimeChanged, RN, AutoLabor, Description, Latitude, Longitude FROM wo_status_change_list WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')", null);
		
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				JSONArray row = new JSONArray();
				
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					row.put(cursor.getString(i));
				}
				
				values.put(row);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		// No rows means no flag update and an empty result.
		if (values.length() == 0)
		{
			return "";
		}
		
		// Uses the same condition as the SELECT, so the rows just read are flagged.
		db.execSQL("UPDATE wo_status_change_list SET AutoLaborSent = 'y' WHERE AutoLaborSent = 'n' AND (AutoLabor != 'n/a' OR TRIM(Description) != '')");
		
		sampro.put("update_status_change", values);
		sampro.put("mssge_id", getRequestId());
		// Unlike the other builders, this one marks its message as Posted.
		sampro.put("mssge_stts", "Posted");
		sampro.put("mssge_actn", "StatusUpdate");
		sampro.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		sampro.put("TechAnywhereVersion", "4.4.064.013");
		
		callWithJSON.put("sampro", sampro);
		
		request.put("call", callJSON);
		request.put("with", callWithJSON);
		
		return URLEncoder.encode(request.toString(), "UTF-8");
	}
}
