/*
 * Shows an array of strings as tall, centered text rows with alternating backgrounds and supports
 * fast-scroll sections by first letter. The constructor builds a map from each uppercase first
 * letter to its earliest position, plus a sorted array of those letters. getPositionForSection
 * reads both of them, and getView builds a fresh TextView for each row from the array.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class SimpleListAdapter extends ArrayAdapter<String> implements SectionIndexer {
	private final Activity context;
    /**
     * Backs both getView and the letter index.
     */
    private final String[] values;
    /**
     * Each adapter keeps its own index.
     */
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;
    private final int standardBackgroundResource;
    private final int altBackgroundResource;
    private final int minHeight;
    private final int fiveDp;
	
    public SimpleListAdapter(Activity context, String[] values) {
    	super(context, R.layout.listview_icon, values);
        this.context = context;
        this.values = values;
        try {
        	alphaIndexer = new HashMap<String, Integer>();
			// index from bottom to top so each letter maps to its first position
			for (int i = values.length - 1; i >= 0; i--) {
		        String element = values[i];
		        // An empty string has no first letter, so it gets no section.
		        if (!element.isEmpty()) alphaIndexer.put(element.substring(0, 1).toUpperCase(Locale.getDefault()), i);
		    }
			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>();
			Iterator<String> it = sectionLetters.iterator();
			while (it.hasNext()) {
				sectionList.add(it.next());
			}
			Collections.sort(sectionList);

			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
        } catch (Exception e) {
        	Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
        }
        // Both backgrounds come from the theme; a missing attribute yields resource id 0.
        int[] attrs = new int[] {R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable};
        TypedArray a = context.obtainStyledAttributes(attrs);
        standardBackgroundResource = a.getResourceId(0, 0);
        altBackgroundResource = a.getResourceId(1, 0);
        Resources r = context.getResources();
		 // Converts 5dp to pixels for the side padding; at density 2.0 this is 10 pixels.
		 fiveDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        a.recycle();
        float dp = 80f;
        // Minimum row height of 80dp in pixels, rounded: at density 2.0 that is 160.
        minHeight = Math.round(r.getDisplayMetrics().density * dp);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// convertView is not reused; each call returns a new view.
    	TextView t = new TextView(context);
        t.setText(values[position]);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        t.setMinimumHeight(minHeight);
        t.setPadding(fiveDp, 0, fiveDp, 0);
        // Even rows use the standard background and odd rows the alternate one.
        if (position % 2 == 0) {
        	t.setBackgroundResource(standardBackgroundResource);
        }
        else {
        	t.setBackgroundResource(altBackgroundResource);
        }
        return t;
    }
	
	@Override
	public int getPositionForSection(int section) {
		// Section indexes past the end clamp to the last letter: with sections A, B, C, section 5
		// maps to C's first position.
		if (section >= sections.length) {
            section = sections.length - 1;
        } 
		String letter= sections[section];
        return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
	static class ViewHolder {
		public TextView textView;
	}
}
