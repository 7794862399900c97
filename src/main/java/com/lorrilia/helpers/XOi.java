/*
 * Static helpers that open the XOi Vision app through custom-scheme deep links. Each launcher
 * builds a JSON payload, URL-encodes it into the link, and asks the package manager whether any
 * activity can handle the view intent. It then either starts that activity or shows a dialog
 * offering to install the app. Job and work order details come from the local database through
 * TechAnywhereDroid, a config flag reports whether the integration is on, and launcher exceptions
 * are caught and printed.
 */
package com.lorrilia.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XOi
{
    private static final String xoiPackageName = "io.xoi.vision";

    /**
     * If the config key is missing or not a boolean, getBoolean throws and the result is false.
     */
    public static boolean isDeeplinkIntegrationOn()
    {
        try{ return TechAnywhereDroid.configs.getBoolean("configEnableDeeplinkXOiIntegration"); }
        catch(JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first matching job id, or null when the work order has no row in
     * vision_job_list.
     */
    public static String getVisionJobIdForWorkOrderId(Context context, String workOrderId)
    {
        Cursor cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT VisionJobId FROM vision_job_list WHERE [Work Order Id] = ?", new String[]{workOrderId});

        String visionJob = null;

        if(cur.moveToFirst())
            visionJob = cur.getString(0);

        cur.close();

        return visionJob;
    }

    /**
     * Customer name and address come from wo_list and stay empty strings when no row matches; a
     * null jobId is looked up from the work order id.
     */
    public static void openVisionJob(final Context context, String jobId, String workOrderNumber)
    {
        try
        {
            String techEmail = TechAnywhereDroid.getTechEmail(context);

            Cursor cur = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT [Customer Name], Street, City, State, Zip FROM wo_list WHERE [Work Order Id] = ?", new String[]{workOrderNumber});

            String location = "";
            String customerName = "";
            if(cur.moveToFirst())
            {
                customerName = cur.getString(0);
                // Joins the address parts with single spaces: "12 Elm", "Town", "ST", "12345"
                // gives "12 Elm Town ST 12345", and a null column is appended as the text null.
                location = cur.getString(1) + " " + cur.getString(2) + " " + cur.getString(3) + " " + cur.getString(4);
            }

            cur.close();

            // jobId
            if(jobId == null)
            {
                jobId = XOi.getVisionJobIdForWorkOrderId(context, workOrderNumber);
            }

            // json payload
            JSONObject payload = new JSONObject();
            // If jobId is still null here, put removes the key, so the payload is sent without a
            // jobId.
            payload.put("jobId", jobId);
            payload.put("owner", techEmail);
            payload.put("jobLocation", location);
            payload.put("customerName", customerName);
            payload.put("workOrderNumber", workOrderNumber);

            // open xoi
            Uri uri = Uri.parse("xoi-vision://my-work/edit?payload=" + Uri.encode(payload.toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // An empty list means no installed activity handles the link, which is treated as the
            // app not being installed.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

            if(list.size() == 0)
            		XOi.showXOiNotInstalledDialog(context);
            
            else
            {
                context.startActivity(intent);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases every tag with the default locale and sends them as exactMatchAllTags; an empty
     * list sends an empty array.
     */
    public static void doSearch(final Context context, ArrayList<String> tags)
    {
        try
        {
            // json payload
            JSONArray keyword = new JSONArray();

            for(int i = 0; i < tags.size(); i++)
            {
                if(i != 0)
                    keyword.put(tags.get(i).toLowerCase(Locale.getDefault()));

                else
                    keyword.put(tags.get(i).toLowerCase(Locale.getDefault()));
            }

            JSONObject payload = new JSONObject();
            payload.put("exactMatchAllTags", keyword);

            // open xoi
            Uri uri = Uri.parse("xoi-vision://activity/search?payload=" + Uri.encode(payload.toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

            if(list.size() == 0)
            		XOi.showXOiNotInstalledDialog(context);
            
            else
            {
                context.startActivity(intent);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the caller's payload unchanged as the searchKnowledgebaseContent value; a null payload
     * throws and is caught below.
     */
    public static void doVisionKnowledgebaseSearch(final Context context, JSONObject payload)
    {
        try
        {
            // open xoi
            Uri uri = Uri.parse("xoi-vision://knowledge?searchKnowledgebaseContent=" + Uri.encode(payload.toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

            if(list.size() == 0)
                XOi.showXOiNotInstalledDialog(context);

            else
            {
                context.startActivity(intent);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: YES opens the store page for the
     * app's package, and NO just closes the dialog.
     */
    private static void showXOiNotInstalledDialog(final Context context)
    {
		// create the dialog
		AlertDialog.Builder xoiAlert = new AlertDialog.Builder(context)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(R.string.Error)
		.setMessage(R.string.VisionNotInstalled)
		.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://market.android.com/details?id=" + XOi.xoiPackageName));
				context.startActivity(viewIntent);
			}
		})
		.setNegativeButton(R.string.NO, null).setCancelable(false);

		// view the dialog
		xoiAlert.show();
    }
}
