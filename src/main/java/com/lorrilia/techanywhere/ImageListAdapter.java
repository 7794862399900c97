/*
 * Shows one row per name with its icon and, when requested, a coloured status bar, plus a checkbox
 * in the checkbox variant. Both constructors store parallel arrays indexed by list position and
 * call setAltBackgroundResource, which reads the theme backgrounds and the four status colours
 * that getView later uses. In checkbox mode the checkedValues array is shared state: row clicks
 * flip its entries in place, and callers read the result back through getCheckedValues. Rows
 * alternate between two backgrounds by position parity.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] names;
	private final Integer[] images;
	private final boolean[] enabled;
	private final boolean[] required;
	private final boolean[] checkedValues;
	private int standardBackgroundResource;
	private int altBackgroundResource;
	private final boolean barViewVisibility;
	private int green;
	private int yellow;
	private int red;
	private int grey;

	/**
	 * Normal
	 * 
	 * @param context
	 * @param names
	 * @param images
	 */
	public ImageListAdapter(Activity context, String[] names, Integer[] images, boolean[] enabled, boolean[] required, boolean barViewVisibility) {
		super(context, R.layout.listview_icon, names);
		this.context = context;
		this.names = names;
		this.images = images;
		this.enabled = enabled;
		this.required = required;
		// A null array is what tells getView to use the plain layout without a checkbox.
		this.checkedValues = null;
		this.barViewVisibility = barViewVisibility;
		setAltBackgroundResource();
	}

	/**
	 * Checkbox
	 * 
	 * @param context
	 * @param names
	 * @param images
	 * @param checkedValues
	 */
	public ImageListAdapter(Activity context, String[] names, Integer[] images, boolean[] enabled, boolean[] required, boolean[] checkedValues, boolean barViewVisibility) {
		super(context, R.layout.listview_icon, names);
		this.context = context;
		this.names = names;
		this.images = images;
		this.enabled = enabled;
		this.required = required;
		// The caller's array is kept, not copied, so toggles made in the list are visible through
		// it and through getCheckedValues.
		this.checkedValues = checkedValues;
		this.barViewVisibility = barViewVisibility;
		setAltBackgroundResource();
	}

	public boolean[] getCheckedValues() {
		return checkedValues;
	}

	private void setAltBackgroundResource() {
		// Index 0 and 1 of this array match the getResourceId calls below; a missing attribute
		// yields resource id 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
		standardBackgroundResource = a.getResourceId(0, 0);
		altBackgroundResource = a.getResourceId(1, 0);
		// Entries are taken in the order green, yellow, red, grey.
		int[] gyrg = TechAnywhereDroid.getGYRG(context);
		green = gyrg[0];
		yellow = gyrg[1];
		red = gyrg[2];
		grey = gyrg[3];
		a.recycle();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		TextView label;
		ImageView icon;

		// In checkbox mode a fresh view is inflated on every call, so the checkbox state and the
		// listeners bound to this position are always set anew; otherwise a recycled view is
		// reused.
		if (view == null || checkedValues != null) {
			if (checkedValues != null) {
				view = View.inflate(context, R.layout.listview_check_icon, null);
			} else {
				view = View.inflate(context, R.layout.listview_icon, null);
			}
			if (checkedValues != null) {
				final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
				cb.setChecked(checkedValues[position]);

				// The CheckBox toggles its own checked state, so this listener only mirrors the
				// change into the array.
				cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						checkedValues[position] = !checkedValues[position];
					}
				});

				RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.layout);
				// A click on the row outside the box has to flip both the box and the array to
				// keep them in step.
				rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cb.setChecked(!cb.isChecked());
						checkedValues[position] = !checkedValues[position];
					}
				});
			}
		}
		label = (TextView) view.findViewById(R.id.label);
		icon = (ImageView) view.findViewById(R.id.icon);
		View colorBar = view.findViewById(R.id.colorBar);
		// Bar handling is skipped when the layout has no view with this id.
		if (colorBar != null) {
			if (barViewVisibility) {
				// Rows that are neither enabled nor required are dimmed to about a third; 85 out
				// of 255 matches the 0.33 alpha used on older platforms.
				if (enabled[position] || required[position]) {
					label.setAlpha(1);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						icon.setImageAlpha(255);
					} else {
						icon.setAlpha((float) 1.0);
					}
				} else {
					label.setAlpha((float) 0.33);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						icon.setImageAlpha(85);
					} else {
						icon.setAlpha((float) 0.33);
					}
				}
				// Enabled only gives green, enabled and required gives red, required only gives
				// yellow, neither gives grey.
				if (enabled[position] || required[position]) {
					if (enabled[position] && !required[position]) {
						colorBar.setBackgroundColor(green);
					} else if (enabled[position] && required[position]) {
						colorBar.setBackgroundColor(red);
					} else if (!enabled[position] && required[position]) {
						colorBar.setBackgroundColor(yellow);
					} else {
						colorBar.setBackgroundColor(green);
					}
				} else {
					colorBar.setBackgroundColor(grey);
				}
			} else {
				colorBar.setVisibility(View.GONE);
			}
		}

		label.setText(names[position]);
		icon.setImageResource(images[position]);

		// For example, position 3 is odd and gets the alternate background.
		if (position % 2 == 0) {
			view.setBackgroundResource(standardBackgroundResource);
		} else {
			view.setBackgroundResource(altBackgroundResource);
		}

		return view;
	}

}
