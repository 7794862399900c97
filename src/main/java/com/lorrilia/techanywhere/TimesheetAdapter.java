/*
 * Feeds the timesheet's expandable list from two parallel lists it stores by reference: day
 * headings and, at the same index, that day's rows of {site, work order, hours, labor type, pay
 * type}. Child views show the five fields on alternating backgrounds. Clicking a row looks up the
 * work order and its labor records, then opens Labor, LaborEdit or LaborEditCOD with request code
 * 0x64. refreshSelectedGroup re-queries every day on a background thread, writes the rebuilt
 * headings and rows back into the same lists on the UI thread, and notifies the view.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class TimesheetAdapter extends BaseExpandableListAdapter
{

    /**
     * Headings of the form "yyyy-MM-dd   total hrs"; the first 10 characters are read as the date
     * both on click and on refresh. The reference is final but the contents are replaced by
     * refreshSelectedGroup.
     */
    private final ArrayList<String> groups;
    /**
     * workorders.get(i) holds the rows shown under groups.get(i), so both lists must stay the same
     * length.
     */
    private final ArrayList<ArrayList<String[]>> workorders;
    private final LayoutInflater inflater;
    private final Activity activity;
    private final int standardBackgroundResource;
    private final int altBackgroundResource;

    public TimesheetAdapter(Activity activity, ArrayList<String> groups,
        ArrayList<ArrayList<String[]>> workorders)
    {
        this.activity = activity;
        this.groups = groups;
        this.workorders = workorders;

        inflater = LayoutInflater.from(activity);

        // The attribute order sets index 0 to standard and index 1 to alternate; a missing
        // attribute gives resource id 0. The TypedArray is recycled once both are read.
        TypedArray ta =
            activity.obtainStyledAttributes(new int[]{R.attr.standardBackgrondDrawable,
                R.attr.altBackgroundDrawable});
        standardBackgroundResource = ta.getResourceId(0, 0);
        altBackgroundResource = ta.getResourceId(1, 0);
        ta.recycle();
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return workorders.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        // For example, group 2 and child 5 give 2053, and group 2 itself gets 2048 from
        // getGroupId; ids stay unique only while a group has fewer than 1024 children.
        return (groupPosition * 1024 + childPosition); // Max 1024 children per
        // group
    }

    /**
     * Reuses convertView when one is given. Each of the five fields is set only if the layout has
     * that view. A fresh click listener is attached on every bind, capturing the row shown.
     */
    public View getChildView(final int groupPosition, final int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.timesheet_child, parent, false);
        }

        final String[] row = (String[]) getChild(groupPosition, childPosition);

        TextView siteLine = (TextView) convertView.findViewById(R.id.site);
        if (siteLine != null)
        {
            siteLine.setText(row[0]);
        }

        TextView wolLine = (TextView) convertView.findViewById(R.id.txtWOdata);
        if (wolLine != null)
        {
            wolLine.setText(row[1]);
        }

        TextView wohLine = (TextView) convertView.findViewById(R.id.txtHRdata);
        if (wohLine != null)
        {
            wohLine.setText(row[2]);
        }

        TextView wolTypeLine = (TextView) convertView.findViewById(R.id.timesheetLaborType);
        if (wolTypeLine != null)
        {
            wolTypeLine.setText(row[3]);
        }

        TextView wohTypeLine = (TextView) convertView.findViewById(R.id.timesheetPayType);
        if (wohTypeLine != null)
        {
            wohTypeLine.setText(row[4]);
        }

        // Rows alternate by child position: even rows get the standard background and odd rows the
        // alternate one.
        if ((childPosition % 2) == 0)
        {
            convertView.setBackgroundResource(standardBackgroundResource);
        }
        else
        {
            convertView.setBackgroundResource(altBackgroundResource);
        }

        // An empty work order marks the placeholder row and only shows a toast. Otherwise only an
        // open work order may be edited, meaning a status other than completed, cancelled,
        // canceled or rescheduled, in any case. Its scheduled date, time and COD flag are read,
        // WOTechRn is looked up by work order plus schedule, and then matching labor records
        // decide which screen opens.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                String wo = row[1].trim();
                String woDate = "";
                String woTime = "";
                String woTechRn = "";
                boolean woCod = false;

                if (wo.equals(""))
                {
                    Toast.makeText(activity, R.string.NoLaborForDate, Toast.LENGTH_LONG)
                        .show();
                }
                else
                {

                    Cursor cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Work Order Id], [Date Scheduled], [Time Scheduled], COD FROM wo_list WHERE [Work Order Id] = ? AND LOWER(Status) NOT IN ('completed', 'cancelled', 'canceled', 'rescheduled')", new String[] { row[1] });

                    if (cursor.getCount() == 0)
                    {
                        Toast.makeText(activity, R.string.WorkOrderClosedAndCannotEditLabor, Toast.LENGTH_LONG).show();
                        cursor.close();
                    }
                    else
                    {

                        if (cursor.moveToFirst())
                        {
                            woDate = cursor.getString(1);
                            woTime = cursor.getString(2);
                            // COD counts as set only when the value, trimmed and lowercased, is
                            // "y".
                            woCod =
                                cursor.getString(3).trim().toLowerCase(Locale.getDefault()).equals("y");
                        }
                        cursor.close();

                        cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT WOTechRn FROM wo_list WHERE [Work Order Id] = ? AND [Date Scheduled] = ? AND [Time Scheduled] = ?", new String[] { row[1], woDate, woTime });
                        if (cursor.moveToFirst())
                            woTechRn = cursor.getString(0);
                        cursor.close();

                        // The date argument is the yyyy-MM-dd part of the group heading; the
                        // displayed row is a sum, so several labor records may match.
                        cursor = TechAnywhereDroid.getDatabase(activity).rawQuery("SELECT [Work Order Id], [Equipment Id], RN FROM wo_labor_list WHERE [Work Order Id] = ? AND [Labor Type Id] = ? AND [Pay Type Id] = ? AND Date = ?", new String[] { row[1], row[3], row[4], groups.get(groupPosition).substring(0, 10) });

                        if (cursor.moveToFirst())
                        {
                            // Several records: equipment ids are deduplicated in first-seen order,
                            // and the first one goes in equip_id while the full list goes in
                            // equipment_list.
                            if (cursor.getCount() > 1)
                            {
                                ArrayList<String> equipId = new ArrayList<String>();
                                while (!cursor.isAfterLast())
                                {
                                    if (!equipId.contains(cursor.getString(1)))
                                    {
                                        equipId.add(cursor.getString(1));
                                    }
                                    cursor.moveToNext();
                                }
                                Bundle b = new Bundle();
                                b.putBoolean("wo_cod", woCod);
                                b.putString("wo_id", row[1]);
                                b.putString("equip_id", equipId.get(0));
                                b.putString("wo_date", woDate);
                                b.putString("wo_time", woTime);
                                b.putString("woTechRn", woTechRn);
                                b.putStringArrayList("equipment_list", equipId);
                                Intent i = new Intent(activity, Labor.class);
                                i.putExtras(b);
                                // 0x64 is 100, the code TimeSheet.onActivityResult checks before
                                // calling refreshSelectedGroup.
                                activity.startActivityForResult(i, 0x64);
                            }
                            else
                            {
                                Bundle b = new Bundle();
                                b.putString("wo_id", row[1]);
                                b.putString("equip_id", cursor.getString(1));
                                b.putString("labor_rn", cursor.getString(2));
                                b.putString("wo_date", woDate);
                                b.putString("wo_time", woTime);
                                b.putString("woTechRn", woTechRn);

                                Intent i;

                                // A single record opens the COD or non-COD edit screen with that
                                // record's RN.
                                if (woCod)
                                {
                                    i = new Intent(activity, LaborEditCOD.class);
                                }
                                else
                                {
                                    i = new Intent(activity, LaborEdit.class);
                                }

                                i.putExtras(b);
                                activity.startActivityForResult(i, 0x64);

                            }
                        }
                        // If no labor record matches, nothing opens and the cursor is still
                        // closed.
                        cursor.close();
                    }
                }
            }
        });

        return convertView;
    }

    public int getChildrenCount(int groupPosition)
    {
        return workorders.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public void onGroupCollapsed(int groupPosition)
    {
    }

    public long getGroupId(int groupPosition)
    {
        // Matches getChildId with child 0, so group and child ids do not collide.
        return (groupPosition * 1024); // To be consistent with getChildId
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.timesheet_group, parent, false);
        }

        String date_group = (String) getGroup(groupPosition);

        TextView textView = (TextView) convertView.findViewById(R.id.childname);
        // A null heading leaves whatever text a reused view already showed.
        if (date_group != null)
        {
            textView.setText(date_group);
        }
        return convertView;
    }

    public void onGroupExpanded(int groupPosition)
    {
    }

    public boolean hasStableIds()
    {
        // Ids come only from positions, so they stay the same for a given slot across a refresh.
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Rebuilds every group, not only one. It re-reads each heading's date, reruns
     * getWorkOrdersForDate and totals the hours, skipping empty hours of placeholder rows. A zero
     * total is written as "0", and any other total is rounded half up to two places, so rows "2.5"
     * and "1.25" give 3.75. Results go into new lists and are copied into the shared ones on the
     * UI thread.
     */
    public void refreshSelectedGroup()
    {
        Thread thread = new Thread()
        {
            private ProgressDialog dialog;
            // Per-refresh payroll sum, separate from TimeSheet's own field, shown in payrollTotal
            // when the rebuild ends.
            double totalForPayroll = 0.0;
            // Rebuilt entries, copied into the shared lists on the UI thread.
            final ArrayList<String> newGroups = new ArrayList<String>();
            final ArrayList<ArrayList<String[]>> newWorkorders =
                new ArrayList<ArrayList<String[]>>();

            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dialog = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait), activity.getString(R.string.RebuildingTimeReviewDotDotDot));
                    }
                });

                for (int i = 0; i < groups.size(); i++)
                {
                    String group = groups.get(i);
                    // Cutting to the first 10 characters drops the old total, so the new heading
                    // carries only the fresh one.
                    group = group.substring(0, 10);

                    ArrayList<String[]> child = TimeSheet.getWorkOrdersForDate(activity, group);

                    double total = 0.0;

                    for (int x = 0; x < child.size(); x++)
                    {
                        // Empty hours mark the placeholder row of a day without labor.
                        if (!child.get(x)[2].equals(""))
                        {
                            total += Double.parseDouble(child.get(x)[2]);
                        }

                    }

                    totalForPayroll += total;

                    String totalString = "0";
                    // Writing "0" for a zero total keeps empty days matching the "0" that
                    // TimeSheet.getTotal produces.
                    if (total != 0)
                    {
                        totalString =
                            new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_UP)
                                .toString();
                    }
                    newGroups.add(
                        group + "   " + totalString
                            + activity.getString(R.string.SpaceHrs));
                    newWorkorders.add(child);

                }

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        TextView textView = (TextView) activity.findViewById(R.id.payrollTotal);
                        String payrollTotalLine =
                            new BigDecimal(totalForPayroll).setScale(2, BigDecimal.ROUND_HALF_UP)
                                + activity.getString(R.string.SpaceHrs);
                        textView.setText(payrollTotalLine);

                        // The rebuilt entries are copied in on the UI thread, and the view is
                        // told to rebind.
                        for (int i = 0; i < newGroups.size(); i++)
                        {
                            // Setting by index keeps the list instances the caller passed in;
                            // newGroups was built from groups, so the sizes match.
                            groups.set(i, newGroups.get(i));
                            workorders.set(i, newWorkorders.get(i));
                        }
                        notifyDataSetChanged();

                        // This runnable was posted after the one that shows the dialog, so the
                        // dialog is already set here.
                        dialog.cancel();
                    }
                });
            }
        };
        thread.start();
    }
}
