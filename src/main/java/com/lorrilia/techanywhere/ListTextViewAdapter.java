/*
 * Shows each string in a row inflated from the given layout, reusing recycled rows, alternating
 * two theme backgrounds on the row's TextView with id text, and sizing it by a font size that
 * defaults to 24.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Displays TextView items.
 */
public class ListTextViewAdapter extends ArrayAdapter<String> 
{
	private final Context context;
	private final List<String> data;
	private final int resource;
	private final int altBackgroundResource;
	private final int standardBackgroundResource;
	private int fontSize = 24;
	
	
	public ListTextViewAdapter(Context context, int resource,
			List<String> data) {
		super(context, resource, data);
		this.context = context;
		this.resource = resource;
		this.data = data;
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
		this.standardBackgroundResource = a.getResourceId(0, 0);
		this.altBackgroundResource = a.getResourceId(1, 0);
		a.recycle();
	}
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// Inflate view if we don't have a recycling opportunity.
		if (rowView == null) 
		{
			rowView = View.inflate(context, resource, null);
			((TextView)rowView.findViewById(R.id.text)).setTextSize(fontSize);
		}
		TextView text = ((TextView)rowView.findViewById(R.id.text));
		text.setText(data.get(position));
		// Alternate row backgrounds
		if (position % 2 == 0)
			text.setBackgroundResource(standardBackgroundResource);
		else
			text.setBackgroundResource(altBackgroundResource);
		return rowView;
	}
}
