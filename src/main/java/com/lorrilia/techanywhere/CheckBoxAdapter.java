/*
 * Adapts three parallel arrays to a list of checkboxes. text supplies each box's caption, labels
 * supplies both the adapter's items and each box's tag, and values holds the checked states.
 * Because values is kept by reference, setValueAtPosition, setAll and getValueArray all work on
 * the caller's array, and getView reads it on every bind.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

public class CheckBoxAdapter extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] labels, text;
    private final boolean[] values;

    final private int standardBackgroundResource, altBackgroundResource;

    public CheckBoxAdapter(Activity context, String[] text, String[] labels, boolean[] values) {
        super(context, R.layout.listview_checkbox, labels);

        this.context = context;

        this.text = text;
        this.labels = labels;
        this.values = values;

        // Resolves the theme's even-row and odd-row backgrounds; getResourceId falls back to 0
        // when an attribute is not set.
        TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable});

        standardBackgroundResource = array.getResourceId(0, 0);
        altBackgroundResource = array.getResourceId(1, 0);

        array.recycle();

    }

    public boolean getValueAtPosition(int index) {
        return values[index];
    }

    public void setValueAtPosition(int index, boolean newValue) {
        values[index] = newValue;
    }

    public boolean[] getValueArray() {
        return values;
    }

    public void setAll(boolean newValue) {
        for (int index = 0 ; index < values.length ; index++)
            values[index] = newValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.listview_checkbox, null, true);

            viewHolder = new ViewHolder();
            viewHolder.cbView = (CheckBox)view.findViewById(R.id.value);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // The checkbox does not take clicks itself, so what it shows comes only from values.
        viewHolder.cbView.setClickable(false);
        viewHolder.cbView.setText(text[position]);
        viewHolder.cbView.setTag(labels[position]);
        viewHolder.cbView.setChecked(values[position]);

        // Rows alternate backgrounds: positions 0, 2, 4 get the standard drawable and 1, 3 the
        // alternate one. This is set on every bind because a recycled view keeps its previous
        // background.
        if (position % 2 == 0) {
            view.setBackgroundResource(standardBackgroundResource);

        } else {
            view.setBackgroundResource(altBackgroundResource);
        }

        return view;
    }

    static class ViewHolder {
        public CheckBox cbView;
    }

}
