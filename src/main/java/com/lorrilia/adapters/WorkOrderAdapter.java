/*
 * Adapter for WorkOrderSearch items in a drop-down. The closed view shows only the work order id,
 * while each open row shows id, name, site and address at a fixed width, with backgrounds
 * alternating by position. The two background drawables are read from theme attributes once, in
 * the constructor.
 */
package com.lorrilia.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrilia.techanywhere.R;

/**
 * Standard ArrayAdapter Style Implementation for Work Order Selection
 */
public class WorkOrderAdapter extends ArrayAdapter<WorkOrderSearch> {

    private final int width;
    private final int standardBackgroundResource;
    private final int altBackgroundResource;

    public WorkOrderAdapter(Context context, int textViewResource, int width) {
        super(context, textViewResource);
        this.width = width;
        TypedArray a = getContext().obtainStyledAttributes(
                new int[] {R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable}
        );
        // getResourceId returns 0 when the theme lacks the attribute, and setBackgroundResource(0)
        // then clears the row background.
        standardBackgroundResource = a.getResourceId(0, 0);
        altBackgroundResource = a.getResourceId(1, 0);
        // The TypedArray must be recycled after reading; its values are already held in the int
        // fields.
        a.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView) View.inflate(getContext(), R.layout.db_item, null);
            // Size is set only on fresh inflation; recycled views already carry it.
            view.setTextSize(14);
        } else {
            view = (TextView) convertView;
        }

        view.setText(getItem(position).getWorkOrderId());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.work_order_adapter_row, null);

            // Width is applied once per inflated row; recycled rows keep it.
            convertView.findViewById(R.id.tableLayout).getLayoutParams().width = width;
        }

        TextView workOrderId = (TextView) convertView.findViewById(R.id.workOrderId);
        TextView workOrderName = (TextView) convertView.findViewById(R.id.workOrderName);
        TextView siteName = (TextView) convertView.findViewById(R.id.siteName);
        TextView address = (TextView) convertView.findViewById(R.id.address);

        workOrderId.setText(getItem(position).getWorkOrderId());
        workOrderName.setText(getItem(position).getWorkOrderName());
        siteName.setText(getItem(position).getSiteName());
        address.setText(getItem(position).getAddress());

        // Set every time because a recycled row may come from the other parity; rows 0, 2 and 4
        // get the standard drawable, and rows 1, 3 and 5 get the alternate.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(standardBackgroundResource);
        } else {
            convertView.setBackgroundResource(altBackgroundResource);
        }

        return convertView;
    }
}
