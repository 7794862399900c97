/*
 * Shows VendorMailTo entries as text rows: a compact single-line form in the closed view and a
 * multi-line address block with alternating backgrounds in the drop-down list. Every constructor
 * passes its arguments to ArrayAdapter and then calls setupVariables, which loads the two
 * background drawables from the theme once. Both getView and getDropDownView reuse a recycled row
 * or inflate R.layout.db_item, whose root must be a TextView because both cast it. An entry with
 * an empty getRn() is shown in italics.
 */
package com.lorrilia.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrilia.helpers.VendorMailTo;
import com.lorrilia.techanywhere.R;

import java.util.List;

public class DBArrayAdapter  extends ArrayAdapter<VendorMailTo>
{
	/**
	 * Drawable resource ids resolved from the theme; 0 if an attribute is not defined.
	 */
	private int standardBackgroundResource;
	private int altBackgroundResource;
	
	public DBArrayAdapter(Context context, int resource) {
		super(context, resource);
		setupVariables();
	}
	public DBArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		setupVariables();
	}
	public DBArrayAdapter(Context context, int textViewResourceId, VendorMailTo[] objects) {
		super(context, textViewResourceId, objects);
		setupVariables();
	}
	public DBArrayAdapter(Context context, int resource,int textViewResourceId, VendorMailTo[] objects) {
		super(context, resource, textViewResourceId, objects);
		setupVariables();
	}
	public DBArrayAdapter(Context context, int resource, List<VendorMailTo> objects) {
		super(context, resource, objects);
		setupVariables();
	}
	public DBArrayAdapter(Context context, int resource, int textViewResourceId, List<VendorMailTo> objects) {
		super(context, resource, textViewResourceId, objects);
		setupVariables();
	}
	public void setupVariables()
	{
		// Attributes are read in array order, so index 0 is the standard drawable and index 1 the
		// alternate.
		TypedArray a =getContext().obtainStyledAttributes(new int[]{R.attr.standardBackgrondDrawable,R.attr.altBackgroundDrawable});
		standardBackgroundResource = a.getResourceId(0, 0);
		altBackgroundResource = a.getResourceId(1, 0);
		// The TypedArray is recycled once both ids are copied out, so it is not read again.
		a.recycle();
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
        if (convertView == null) 
        {
            // Text size is set only on fresh inflation; recycled views already carry it.
            convertView =View.inflate(getContext(), R.layout.db_item, null);
            ((TextView)convertView).setTextSize(14);
        }
        VendorMailTo vmt= getItem(position);
        String finalString = vmt.toString();
        Spannable spannable = new SpannableString(finalString);
        // The italic span covers the whole string, and only when getRn() is empty; otherwise the
        // text is plain.
        if(vmt.getRn().equals("")) spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) convertView).setText(spannable);
	return convertView;
	}
	
	
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
        if (convertView == null) 
        {
            convertView =View.inflate(getContext(), R.layout.db_item, null);
        }
        VendorMailTo vmt= getItem(position);
        // The bold or italic heading is the trimmed id plus an optional description, for example 7
        // - Main.
        String identifier=vmt.getId().trim();
        if (!vmt.getDescription().trim().equals("")) identifier = identifier+" - " +vmt.getDescription();
        String finalString = identifier;
        if (!vmt.getCompany().trim().equals(""))finalString = finalString +"\n" + vmt.getCompany();
        if (!vmt.getStreet().trim().equals(""))finalString = finalString +"\n" + vmt.getStreet();
        // The location line is added when any of city, state or zip is non-blank; for example city
        // C, state S, zip Z give C, S Z, while a blank city gives S Z.
        if (!vmt.getCity().trim().equals("") || !vmt.getState().trim().equals("") || !vmt.getZip().trim().equals(""))
        {
        	if (vmt.getCity().trim().equals(""))
        	{
        		finalString= finalString +"\n"+vmt.getState() + " " + vmt.getZip();
        	}
        	else 
        	{
        		finalString= finalString +"\n"+vmt.getCity()+ ", "+ vmt.getState() + " " + vmt.getZip();
        	}
        }
        Spannable spannable = new SpannableString(finalString);
        // Only the heading span is styled, italic when getRn() is empty and bold otherwise, so the
        // address lines stay plain.
        if(vmt.getRn().equals("")){spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, identifier.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);}
		else {spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, identifier.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);}
		((TextView) convertView).setText(spannable);
		// Even positions get the standard background and odd ones the alternate, for example 0
		// standard and 1 alternate.
		if (position % 2 == 0)
		{
			convertView.setBackgroundResource(standardBackgroundResource);
		}
		else
		{
			convertView.setBackgroundResource(altBackgroundResource);
		}
		return convertView;
	}
	
}
