/*
 * Binds two parallel string arrays into listview_overunder rows, showing label i and value i at
 * position i. A recycled row view is reused when one is given.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class OverUnderAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] labels;
	private final String[] values;

	public OverUnderAdapter(Context context, String[] labels, String[] values) {
		// The labels array sets the item count, so values needs at least as many entries.
		super(context, R.layout.listview_overunder, labels);
		this.context = context;
		this.labels = labels;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = View.inflate(context, R.layout.listview_overunder, null);
		}
		
		TextView labelText = (TextView) rowView.findViewById(R.id.label);
		TextView valueText = (TextView) rowView.findViewById(R.id.value);
		labelText.setText(labels[position]);
		valueText.setText(values[position]);
		
		return rowView;
	}
}
