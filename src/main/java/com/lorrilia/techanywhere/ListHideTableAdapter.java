/*
 * Builds list rows for an ArrayAdapter whose items are String arrays, one array per row. Each
 * non-empty or forced column becomes a heading-and-value table row. Both constructors store the
 * column arrays and the theme-derived colors, padding and backgrounds, then index the rows by the
 * first character of column 0. getView reads those fields to build a fresh view for each position,
 * and may insert a group label taken from headingViews at position 0 or at startingPosition. The
 * SectionIndexer methods answer only from the sorted sections array and the letter-to-row map
 * built at construction.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// ------------------------------------------------------------
// ListHideTableAdapter
// ------------------------------------------------------------

/**
 * Displays a table of key value pairs.
 */
public class ListHideTableAdapter extends ArrayAdapter<String> implements SectionIndexer


{
	/**
	 * Maps each section letter to the lowest row index whose first column starts with it.
	 */
	private HashMap<String, Integer>		alphaIndexer;
	private final String[]					headings;
	private final String[]					headings2;
	private final List<String[]>			values;
	/**
	 * Per column, true keeps the row even when that column's value is empty.
	 */
	private final boolean[]					displayColumns;
	/**
	 * Text size per column in sp; 0 selects the default of 14.
	 */
	private final int[]						rowFontSize;
	/**
	 * First row index that is labelled with headings2 instead of headings.
	 */
	private final int						startingPosition;
	private final View[]					headingViews;
	private final int						tertiaryColor;
	private final int						fiveDip;
	private final Activity					context;
	private String[]						sections;

	private int								altBackgroundResource;
	private int								standardBackgroundResource;
	private int								secondaryColor;
	private int								fiveDpToPixels;
	private int								threeDpToPixels;

	private void setAltBackgroundResource()
	{
		// getResourceId yields 0 when the theme lacks an attribute, and the TypedArray is recycled
		// only after both reads and the other setup.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
		standardBackgroundResource = a.getResourceId(0, 0);
		altBackgroundResource = a.getResourceId(1, 0);
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
		secondaryColor = value.data;
		threeDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 3);
		fiveDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 5);
		a.recycle();
	}

	public ListHideTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize,
			boolean[] displayColumns)
	{
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.displayColumns = displayColumns;
		this.headings2 = null;
		// Integer.MAX_VALUE keeps position >= startingPosition false for every row, so the null
		// headings2 is never read.
		this.startingPosition = Integer.MAX_VALUE;
		this.headingViews = null;
		fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);

		tertiaryColor = TechAnywhereDroid.getTertiaryColor(context);
		setAltBackgroundResource();
		try
		{
			// alphaIndexer and sections belong to this instance, so each adapter keeps its own
			// index.
			alphaIndexer = new HashMap<String, Integer>();
			// Walks backward so that a later put for the same letter overwrites with a smaller
			// index; rows "Apple"(0), "Bee"(1) and "Axe"(2) give A→0 and B→1.
			for (int i = values.size() - 1; i >= 0; i--)
			{
				String element = ((String[]) values.get(i))[0];
				if (element.length() == 0)
					continue;
				// The letter is uppercased, so "apple" and "Axe" share section A.
				alphaIndexer.put(element.substring(0, 1).toUpperCase(Locale.getDefault()), i);
			}
			Iterator<String> it = alphaIndexer.keySet().iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext())
			{
				keyList.add(it.next());
			}
			// Sorting sets the section order; getPositionForSection depends on these strings
			// matching the map keys exactly.
			Collections.sort(keyList);
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
		catch (Exception ex)
		{
			// A row whose first column is null, or that is not a String[], ends up here, and the
			// index stays as far as it got.
			Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
		}
	}

	public ListHideTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize,
			int startingPosition, String[] headings2, View[] headingViews, boolean[] displayColumns)
	{
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.startingPosition = startingPosition;
		this.headings2 = headings2;
		this.headingViews = headingViews;
		this.displayColumns = displayColumns;
		fiveDip = (int) TechAnywhereDroid.dipToPixels(context, 5);
		tertiaryColor = TechAnywhereDroid.getTertiaryColor(context);
		setAltBackgroundResource();
		try
		{
			alphaIndexer = new HashMap<String, Integer>();
			for (int i = values.size() - 1; i >= 0; i--)
			{
				String element = ((String[]) values.get(i))[0];
				if (element.length() == 0)
					continue;
				// Unlike the other constructor, this keeps the letter's case, so "apple" and "Axe"
				// fall into separate sections a and A.
				alphaIndexer.put(element.substring(0, 1), i);
			}
			Iterator<String> it = alphaIndexer.keySet().iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			while (it.hasNext())
			{
				keyList.add(it.next());
			}
			Collections.sort(keyList);
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
		catch (Exception ex)
		{
			Log.d("TA: Errors", "Could not build alphaIndexer in ListTableAdapter");
		}
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		// No recycled view is reused; every call builds a new wrapper holding an optional group
		// label and a table.
		LinearLayout wrapper = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		android.widget.TableLayout.LayoutParams rowLP = new android.widget.TableLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams cellLP = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams headingCellLP = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);

		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setMinimumHeight(5);
		TableLayout tableLayout = new TableLayout(context);
		// Column 1 of each row holds the value, so stretching it lets values take the width left
		// after the headings.
		tableLayout.setColumnStretchable(1, true);

		TableRow rn;
		String[] value = values.get(position);
		for (int col = 0; col < value.length; col++)
		{
			// A column shows when it has text or when displayColumns forces it; displayColumns,
			// rowFontSize and the heading arrays must be at least as long as the row.
			if (!value[col].equals("") || displayColumns[col])
			{
				rn = new TableRow(context);
				TextView tvHeading = new TextView(context);
				TextView tvValue = new TextView(context);
				int verticalPadding = threeDpToPixels;
				int bottomPadding;
				// First column gets 5dp top and 3dp bottom, last column 3dp top and 5dp bottom,
				// and the others 3dp on both sides; a one-column row takes this first branch, so
				// it gets no 5dp bottom.
				if (col == 0) // top of list items
				{
					bottomPadding = verticalPadding;
					verticalPadding = fiveDpToPixels;
				}
				else if (col == (value.length - 1))
				{
					bottomPadding = fiveDpToPixels;
				}
				else
				{
					bottomPadding = verticalPadding;
				}
				tvHeading.setGravity(Gravity.CENTER_VERTICAL);
				tvHeading.setPadding(fiveDpToPixels * 2, verticalPadding, fiveDpToPixels * 2, bottomPadding);
				tvValue.setPadding(0, verticalPadding, fiveDpToPixels * 2, bottomPadding);
				tvValue.setWidth(0);

				if (rowFontSize[col] != 0)
				{
					tvHeading.setTextSize(rowFontSize[col]);
					tvValue.setTextSize(rowFontSize[col]);
				}
				else
				{
					tvHeading.setTextSize(14);
					tvValue.setTextSize(14);
				}
				tvValue.setTextColor(secondaryColor);
				if (position >= startingPosition)
				{
					// The tag joins heading and row index, e.g. heading "Serial" at row 3 gives
					// "Serial3".
					tvValue.setTag(headings2[col] + position);
					tvHeading.setText(headings2[col]);
				}
				else
				{
					tvValue.setTag(headings[col] + position);
					tvHeading.setText(headings[col]);
				}
				tvValue.setText(value[col]);
				// A value such as "Left|Right" is shown in a nested table as "Left" and a
				// right-aligned "Right", instead of tvValue; only the first two parts are used,
				// and the -1 limit keeps an empty trailing part, so "Left|" still has index 1.
				if (value[col].contains("|"))
				{
					TableRow.LayoutParams cellLapFull = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					TableRow.LayoutParams cellLapWrap = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					TableLayout.LayoutParams rowLapWrap = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					TableLayout splitTable = new TableLayout(context);
					TableRow splitRow = new TableRow(context);
					TextView tvSplit = new TextView(context);
					tvSplit.setTextColor(secondaryColor);
					tvSplit.setPadding(threeDpToPixels, threeDpToPixels, threeDpToPixels, threeDpToPixels);
					tvSplit.setText(value[col].split("\\|", -1)[0]);
					TextView tvSplit2 = new TextView(context);
					tvSplit2.setPadding(threeDpToPixels, threeDpToPixels, threeDpToPixels, threeDpToPixels);
					tvSplit2.setText(value[col].split("\\|", -1)[1]);
					tvSplit2.setTextColor(secondaryColor);
					tvSplit2.setGravity(Gravity.RIGHT);
					splitTable.setColumnStretchable(1, true);
					rn.addView(tvHeading, headingCellLP);
					splitRow.addView(tvSplit, cellLP);
					splitRow.addView(tvSplit2, cellLapFull);
					splitTable.addView(splitRow, rowLapWrap);
					rn.addView(splitTable, cellLapWrap);
					tableLayout.addView(rn);
				}
				else
				{
					rn.addView(tvHeading, headingCellLP);
					rn.addView(tvValue, cellLP);
					tableLayout.addView(rn, rowLP);
				}
			}
		}
		if (headingViews != null)
		{
			TextView tvheading = new TextView(getContext());
			tvheading.setPadding(fiveDip, 0, 0, 0);
			tvheading.setTextColor(tertiaryColor);
			tvheading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// With startingPosition 4, row 0 gets headingViews[0]'s text and row 4 gets
			// headingViews[1]'s; with startingPosition 0, row 0 takes the second branch instead.
			if (position == 0 && startingPosition != 0)
			{
				tvheading.setText(((TextView) headingViews[0]).getText());
				wrapper.addView(tvheading, params);
			}
			else if (position == startingPosition)
			{
				tvheading.setText(((TextView) headingViews[1]).getText());
				wrapper.addView(tvheading, params);
			}
		}

		wrapper.addView(tableLayout, params);
		// Even rows take the standard background and odd rows the alternate one.
		if (position % 2 == 0)
			wrapper.setBackgroundResource(standardBackgroundResource);
		else
			wrapper.setBackgroundResource(altBackgroundResource);

		return wrapper;
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		String letter = sections[sectionIndex];
		// Returns the lowest row whose first column starts with that section's letter.
		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

}
