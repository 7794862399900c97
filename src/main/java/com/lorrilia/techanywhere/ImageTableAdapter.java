/*
 * Builds each row from scratch, ignoring the recycled view: an icon on the left and, on the right,
 * a two-column table pairing each heading with the value at the same index in that position's
 * String array. The icon is chosen indirectly, with imageValues[position] picking an entry of
 * images. setValue edits the backing list in place and getLocked reports a per-position flag kept
 * alongside it. Backgrounds alternate by position parity as in the list adapter.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class ImageTableAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final int[] rowFontSize;
	private final String[] headings;
	private final List<String[]> values;
	private final int[] images;
	public final int[] imageValues;
	private final boolean[] locked;
	private final int standardBackgroundResource;
	private final int altBackgroundResource;
	private final int secondaryColor;

	public ImageTableAdapter(Activity context, String[] headings, List values, int[] rowFontSize, int[] imageValues, int[] images, boolean[] locked) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.imageValues = imageValues;
		this.images = images;
		this.locked = locked;

		// Missing attributes give resource id 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable });
		standardBackgroundResource = a.getResourceId(0, 0);
		altBackgroundResource = a.getResourceId(1, 0);

		// Set Colors
		TypedValue typedValue = new TypedValue();
		// The resolved data is used as the colour for every value cell.
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
		secondaryColor = typedValue.data;

		a.recycle();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		ll.setMinimumHeight(5);
		TableLayout tvLayout = new TableLayout(context);
		TableLayout tvImage = new TableLayout(context);
		// Column 1 holds the values; stretching it lets them take the remaining width.
		tvLayout.setColumnStretchable(1, true);
		String[] tv = values.get(position);
		TableRow row = new TableRow(context);

		ImageView icon = new ImageView(context);
		// For example, imageValues[position] of 2 shows images[2].
		icon.setImageResource(images[imageValues[position]]);
		row.addView(icon, rowParams);
		tvImage.setGravity(Gravity.CENTER);
		tvImage.addView(row, tableParams);

		// The row count comes from this position's array, so headings and rowFontSize need at
		// least as many entries.
		for (int i = 0; i < tv.length; i++) {

			row = new TableRow(context);
			TextView tvLabel = new TextView(context);
			TextView tvText = new TextView(context);

			tvLabel.setPadding(3, 3, 3, 3);
			tvText.setPadding(3, 3, 3, 3);

			// A zero width combined with the stretchable column lets the column's width decide the
			// text width, so long values wrap instead of widening the table.
			tvText.setWidth(0);
			// A size of 0 for a field means the default of 14.
			if (rowFontSize[i] != 0) {
				tvLabel.setTextSize(rowFontSize[i]);
				tvText.setTextSize(rowFontSize[i]);
			} else {
				tvLabel.setTextSize(14);
				tvText.setTextSize(14);
			}

			tvText.setTextColor(secondaryColor);

			tvLabel.setText(headings[i]);
			tvText.setText(tv[i]);

			row.addView(tvLabel, rowParams);
			row.addView(tvText, rowParams);
			tvLayout.addView(row, tableParams);
		}

		ll.addView(tvImage, wrapMatchParams);
		ll.addView(tvLayout, wrapParams);

		if (position % 2 == 0) {
			ll.setBackgroundResource(standardBackgroundResource);
		} else {
			ll.setBackgroundResource(altBackgroundResource);
		}

		return ll;
	}

	/**
	 * Replaces field i of row pos in the shared list; the adapter is not notified here, so a
	 * change shows only once the row is drawn again.
	 */
	public void setValue(int pos, int i, String v) {
		values.get(pos)[i] = v;
	}

	public boolean getLocked(int position) {
		return this.locked[position];
	}
}
