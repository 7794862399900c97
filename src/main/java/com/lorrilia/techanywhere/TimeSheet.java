/*
 * Shows one technician's labor hours for a chosen pay period as an expandable list, with one group
 * per day and one child row per work order, labor type and pay type. onCreate fills the pay-period
 * spinner from static_labor_date_list and attaches its listener. Each selection runs getData on a
 * background thread, which builds day headings through getGroups and getTotal and child rows
 * through getWorkOrdersForDate, then installs a new TimesheetAdapter on the UI thread.
 * totalForPayroll is reset in getData and grows with every getTotal call, so it is complete only
 * after getGroups has walked every day. The submit button sends untransmitted equipment and then
 * runs a quick sync off the UI thread, and a return with request code 100 makes the adapter
 * rebuild its rows.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimeSheet extends BaseExpandableListActivity
{

    /**
     * Used only by the debug logging in onContentChanged and onChildClick.
     */
    private static final String LOG_TAG = "ElistCBox2";

    /**
     * Replaced on every spinner selection by getData; onActivityResult assumes one has already
     * been built.
     */
    private TimesheetAdapter expListAdapter;
    private ArrayAdapter<String> adapterForSpinner;
    /**
     * Checked by submit before it starts the worker thread, and set back to false after a sync
     * that did not throw.
     */
    private boolean hasClicked = false;
    /**
     * Running sum of hours for every day of the selected period; a float because getTotal parses
     * each day's SUM(Hours) with Float.parseFloat.
     */
    private float totalForPayroll = 0;
    /**
     * Period Id of the selected spinner entry, first taken from the row flagged as default. An
     * empty string means the table had no periods, and getData turns that into a single
     * placeholder group.
     */
    private String currentPayPeriod;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.timesheet);
        setTitle(R.string.timesheetTitle);

        // The technician id is a static on TechAnywhereDroid and may be null here; setTechId is
        // asked to fill it before it is bound as a query argument.
        if (TechAnywhereDroid.TechnicianId == null)
        {
            TechAnywhereDroid.setTechId(this);
        }
        String tech_name = "";

        // If no tech_info_list row matches, tech_name stays empty and the header shows only " - "
        // and the id.
        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT tech_name FROM tech_info_list WHERE tech_id = ?", new String[]{TechAnywhereDroid.TechnicianId});
        if (cursor.moveToFirst())
        {
            tech_name = cursor.getString(0);
        }
        cursor.close();
        TextView tech_textView = (TextView) findViewById(R.id.techTextView);
        tech_textView.setText(tech_name + " - " + TechAnywhereDroid.TechnicianId);

        // The adapter and default selection are set before the listener is attached; the list
        // itself is built only by the listener's onItemSelected.
        setPayPeriodListData();
        setSpinnerClick();

        final Button submit = (Button) findViewById(R.id.btnSubmitLabor);
        submit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                submit(submit);
            }
        });

    }

    /**
     * Disables the button and shows a progress dialog, then does the sending on a new thread. If
     * anything throws, the user is offered a retry: YES calls submit again, and NO only re-enables
     * the button. The button is handed to Sync.quickSync, and the progress dialog is cancelled in
     * finally on every path.
     */
    private void submit(final Button submit)
    {
        submit.setEnabled(false);
        final ProgressDialog dialog = ProgressDialog.show(TimeSheet.this, getString(R.string.PleaseWait), getString(R.string.BuildingAndSendingMessageDotDotDot));

        if (!hasClicked)
        {

            // Make sure we do the work in a separate thread so we don't
            // block the UI
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // An exception here skips the sync and goes straight to the retry prompt.
                        sendEquipmentForTimesheet(TimeSheet.this);

                        MessageBuilder messageBuilder = new MessageBuilder();
                        // message type ids to sync
                        Sync.quickSync(TimeSheet.this, new int[]{3, 1},
                                2, submit, null);
                        hasClicked = false;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Dialogs must be built on the UI thread, hence runOnUiThread;
                                // setCancelable(false) forces a YES or NO, so the disabled button
                                // always gets an answer.
                                new AlertDialog.Builder(TimeSheet.this)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.ErrorBuildingAndSendingLaborWithRetry)
                                    .setPositiveButton(R.string.YES,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                submit(submit);
                                            }
                                        }).setNegativeButton(
                                    R.string.NO, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            submit.setEnabled(true);
                                        }
                                    })
                                    .setCancelable(false).show();
                            }
                        });
                    }
                    finally
                    {
                        // Posted to the UI thread because this code runs on the worker; a retry
                        // shows its own new dialog.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                dialog.cancel();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Technician id and configs live in statics; saving them lets onRestoreInstanceState put
        // them back. configs is stored in its toString form and parsed by
        // restoreConfigsFromString.
        savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
        savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid
            .restoreConfigsFromString(savedInstanceState
                .getString("configs"));
    }

    /**
     * Selects equipment rows not yet transmitted whose Equipment Id also has an untransmitted
     * labor row. The labor test ignores case but the equipment test needs a lowercase 'n'. RN and
     * Work Order Id go into two parallel lists, so index i of both lists describes the same row.
     * The lists are given to a MessageBuilder, built as type 1, then cleared from the builder.
     */
    public static void sendEquipmentForTimesheet(Context context)
    {
        ArrayList<String> equipmentArray = new ArrayList<String>();
        ArrayList<String> workOrderArray = new ArrayList<String>();

        Cursor cursor = TechAnywhereDroid.getDatabase(context)
            .rawQuery(
                "SELECT RN, [Work Order Id] FROM wo_equipment_list " +
                "WHERE Transmitted = 'n' AND " +
                "[Equipment Id] IN (SELECT [Equipment Id] FROM wo_labor_list WHERE lower(Transmitted) = 'n')",
                null);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                equipmentArray.add(cursor.getString(0));
                workOrderArray.add(cursor.getString(1));
                cursor.moveToNext();
            }
        }
        cursor.close();

        MessageBuilder messageBuilder = new MessageBuilder();
        messageBuilder.setExtraEquipmentArray(equipmentArray);
        messageBuilder.setExtraEquipmentWorkOrderArray(workOrderArray);
        messageBuilder.build(1, context);
        // The extra arrays stay on the builder only for the duration of the build call above.
        messageBuilder.setExtraEquipmentArray(null);
        messageBuilder.setExtraEquipmentWorkOrderArray(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent rtrIntent)
    {

        // 100 equals the 0x64 that TimesheetAdapter passes when it opens a labor screen;
        // resultCode is ignored, so any return from those screens refreshes.
        if (requestCode == 100)
        {
            expListAdapter.refreshSelectedGroup();
        }
    }

    /**
     * Runs on the spinner's worker thread. For a real period it builds one heading per day and, at
     * the same index, that day's rows, so groups.get(i) always pairs with workorders.get(i). For
     * an empty period it makes a single placeholder group with one all-empty row. The new adapter
     * is attached by the caller on the UI thread.
     */
    private void getData()
    {
        // Reset here because getGroups, through getTotal, adds every day of the period again.
        totalForPayroll = 0;
        ArrayList<String> groups = new ArrayList<String>();
        ArrayList<ArrayList<String[]>> workorders = new ArrayList<ArrayList<String[]>>();
        ArrayList<String[]> workorders2 = new ArrayList<String[]>();
        // Five empty strings match the row layout of site, work order, hours, labor type and pay
        // type that TimesheetAdapter reads by index 0 to 4; the empty work order makes a click
        // show the no-labor toast.
        String[] child = new String[]{"", "", "", "", ""};

        if (!currentPayPeriod.equals(""))
        {
            groups = getGroups(currentPayPeriod);

            for (int i = 0; i < groups.size(); i++)
            {
                // The full heading is passed in; getWorkOrdersForDate splits it on the three
                // spaces to recover the date.
                workorders.add(getWorkOrdersForDate(this, groups.get(i)));
            }
        }
        else
        {
            groups.add(getString(R.string.SELECTPAYPERIOD));
            workorders2.add(child);
            workorders.add(workorders2);
        }

        expListAdapter = new TimesheetAdapter(this, groups, workorders);

    }

    /**
     * Each selection starts a new thread that shows a progress dialog through the UI thread,
     * records the period, runs the queries in getData off the UI thread, then attaches the adapter
     * and cancels the dialog on the UI thread. The null and isShowing check covers a dialog that
     * is not present when the second runnable runs.
     */
    private void setSpinnerClick()
    {
        Spinner s = (Spinner) findViewById(R.id.payPeriodSpinner);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id)
            {
                Thread thread = new Thread()
                {
                    private ProgressDialog dialog;

                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                dialog = ProgressDialog.show(TimeSheet.this, getString(R.string.PleaseWait),
                                    getString(R.string.BuildingTimeReviewDotDotDot));
                            }
                        });
                        currentPayPeriod = parent.getItemAtPosition(position).toString();
                        getData();

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                setListAdapter(expListAdapter);

                                if (dialog != null && dialog.isShowing())
                                {
                                    dialog.cancel();
                                }
                            }
                        });
                    }
                };
                thread.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                //Do Nothing
            }
        });
    }

    /**
     * Adds every Period Id to the spinner in row order. The last row whose Default Period is "y",
     * in any case, becomes currentPayPeriod and is selected. If no row is flagged,
     * currentPayPeriod stays null and no selection is set. With no rows at all, one empty entry is
     * added, which getData turns into the placeholder group when it is selected.
     */
    private void setPayPeriodListData()
    {

        String query = "SELECT [Period Id], [Default Period] FROM static_labor_date_list";
        String[] selectArgs = new String[]{};

        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectArgs);

        adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner s = (Spinner) findViewById(R.id.payPeriodSpinner);
        s.setAdapter(adapterForSpinner);

        if (cursor.moveToFirst())
        {
            do
            {
                if (cursor.getString(1).toLowerCase(Locale.getDefault()).equals("y"))
                {
                    currentPayPeriod = cursor.getString(0);
                }
                adapterForSpinner.add(cursor.getString(0));

            }
            while (cursor.moveToNext());

            if (currentPayPeriod != null)
            {
                s.setSelection(adapterForSpinner.getPosition(currentPayPeriod));
            }
        }
        else
        {
            adapterForSpinner.add("");
        }
        cursor.close();

    }

    /**
     * Parses Start Date by splitting on '-' into year, month and day, lowering the month by one
     * for Calendar's zero-based months. It then emits Days in Period headings one day apart. For
     * example, a start on the 30th of a 31-day month with 4 days gives the 30th, the 31st, then
     * the 1st and 2nd of the next month, because Calendar.add rolls the month over. With no
     * matching period, the result is empty.
     */
    private ArrayList<String> getGroups(String period)
    {
        ArrayList<String> groups = new ArrayList<String>();

        String query = "SELECT [Days in Period], [Start Date] FROM static_labor_date_list WHERE [Period Id] = ?";
        String[] selectArgs = new String[]{period};

        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectArgs);

        if (cursor.moveToFirst())
        {
            Calendar cal = Calendar.getInstance();
            cal.set(Integer.parseInt(cursor.getString(1).split("-")[0]),
                Integer.parseInt(cursor.getString(1).split("-")[1]) - 1,
                Integer.parseInt(cursor.getString(1).split("-")[2]));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date;

            for (int i = 0; i < cursor.getInt(0); i++)
            {
                date = sdf.format(cal.getTime());
                // The heading is date, three spaces, the day's total and SpaceHrs. Both the
                // triple-space split and the first 10 characters are used later to recover the
                // date. getTotal also adds the day into totalForPayroll.
                groups.add(date + "   " + getTotal(date) + getString(R.string.SpaceHrs));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            // This method runs on the worker thread, so the TextView update is posted to the UI
            // thread. The float sum is rounded half up to two places, so 7.5 plus 0.25 shows as
            // 7.75.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    TextView textView = (TextView) findViewById(R.id.payrollTotal);
                    String payrollTotalLine =
                        new BigDecimal(totalForPayroll).setScale(2, BigDecimal.ROUND_HALF_UP)
                            + getString(R.string.SpaceHrs);
                    textView.setText(payrollTotalLine);
                }
            });

        }

        cursor.close();
        return groups;
    }

    /**
     * Sums hours by work order, labor type and pay type for the current technician on the date
     * before the first triple space of group; a bare date passes through unchanged. Each row is
     * {site name, work order id, hours, labor type id, pay type id}, with the site taken from a
     * separate wo_list lookup and left "" if none matches. A day with no labor yields one
     * all-empty row, so every group has at least one child. TimesheetAdapter.refreshSelectedGroup
     * also calls this.
     */
    public static ArrayList<String[]> getWorkOrdersForDate(Context context, String group)
    {
        ArrayList<String[]> work_order = new ArrayList<String[]>();
        String date = group.split("   ")[0];

        if (TechAnywhereDroid.TechnicianId == null)
        {
            TechAnywhereDroid.setTechId(context);
        }

        String query =
            "SELECT [Work Order Id], SUM(Hours), [Labor Type Id], [Pay Type Id] FROM "
                + "wo_labor_list WHERE [Technician Id] = ? and Date = ? "
                + "GROUP BY [Work Order Id], [Labor Type Id], [Pay Type Id]";

        String[] selectArgs = new String[]{TechAnywhereDroid.TechnicianId, date};

        Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(query, selectArgs);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {

                String query2 =
                    "SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?";
                String[] selectArgs2 =
                    new String[]{cursor.getString(0)};

                Cursor cursor2 =
                    TechAnywhereDroid.getDatabase(context).rawQuery(query2, selectArgs2);

                String site = "";

                if (cursor2.moveToFirst())
                {
                    site = cursor2.getString(0);
                }

                cursor2.close();

                // Hours go through getFloat and String.valueOf, giving text such as "2.5" or
                // "8.0", which the adapter parses back with Double.parseDouble when it totals a
                // day.
                work_order.add(new String[]{site, cursor.getString(0),
                    String.valueOf(cursor.getFloat(1)), cursor.getString(2),
                    cursor.getString(3)});

                cursor.moveToNext();
            }
        }
        else
        {
            work_order.add(new String[]{"", "", "", "", ""});
        }

        cursor.close();
        return work_order;

    }

    /**
     * SUM over no rows returns NULL, so a day without labor, or a null date, keeps "0". Otherwise
     * the cursor's text form of the sum is returned unrounded. Every call adds the parsed value to
     * totalForPayroll, so calling it twice for one day counts that day twice.
     */
    private String getTotal(String date)
    {
        String total = "0";
        if (date != null)
        {
            String query =
                "SELECT SUM(Hours) FROM wo_labor_list WHERE [Technician Id] = ? and Date = ?";
            String[] selectArgs = new String[]{TechAnywhereDroid.TechnicianId, date};

            Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(query, selectArgs);

            if (cursor.moveToFirst())
            {
                if (cursor.getString(0) != null)
                {
                    total = cursor.getString(0);
                }
            }
            cursor.close();
        }
        totalForPayroll += Float.parseFloat(total);
        return total;
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        // Only logs after the superclass call.
        Log.d(LOG_TAG, "onContentChanged");
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
        int childPosition, long id)
    {
        Log.d(LOG_TAG, "onChildClick: " + childPosition);

        // Returning false leaves the click unconsumed; row clicks are handled by the listener that
        // TimesheetAdapter sets on each child view.
        return false;
    }
}
