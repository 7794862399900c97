/*
 * Adapter for a spinner whose closed view can show text from a second array instead of the list
 * items. Only the constructor that takes an Activity and values fills that array. All other
 * constructors leave it empty, and then the adapter acts as a plain ArrayAdapter. The drop-down
 * rows are not overridden, so they still show the list items.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Used to display the selected item but return the value
 */
public class ValueSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Empty by default; a non-empty array switches getView to showing values[pos].
     */
    private String[] values = new String[0];

    public ValueSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ValueSpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ValueSpinnerAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ValueSpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ValueSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    public ValueSpinnerAdapter(Activity context, int textViewResourceId, List<String> objects, String[] values) {
        super(context, textViewResourceId, objects);
        // values is read by position, so it must be at least as long as objects or getView throws
        // for higher positions.
        this.values = values;
    }

    public ValueSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        if (values.length > 0) {

            TextView expandedListTextView;

            // A new black TextView is built on every call and convertView is not reused.
            expandedListTextView = new TextView(parent.getContext());
            expandedListTextView.setText(values[pos]);
            expandedListTextView.setTextColor(Color.BLACK);
            return expandedListTextView;
        }
        return super.getView(pos, convertView, parent);
    }
}
