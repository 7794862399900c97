/*
 * Builds each list row by hand: a checkbox column beside a table of heading/value pairs taken from
 * one String[] per position. The type field chooses between two row builders. With -1, getView
 * builds a new read-only row on every call; a value may hold "left|right" to show a right-aligned
 * coloured text or an image. With any other type, rows are recycled and field 2 becomes an
 * editable quantity that is checked as a number, with failing rows marked in errorPositions. The
 * listeners share checkedValues, errorPositions, focusedPosition and ignoreTextChanged, and they
 * find a row's views by string tags that carry its position ("layoutN", "checkboxN", "qtyN",
 * "tv2N").
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CBTableAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] headings;
	private final List<String[]> values;
	/**
	 * Holds the checked state of each row, indexed by position and sized from values at
	 * construction; callers read it back to learn which rows are ticked.
	 */
	public final boolean[] checkedValues;
	/**
	 * Rows whose checkbox the user may not toggle; the caller's array is stored as given in two
	 * constructors.
	 */
	public final boolean[] disabled;
	/**
	 * rowFontSize is indexed by field index, and 0 selects the default of 14sp. imageResources is
	 * indexed by the number that follows "useImage" in a value.
	 */
	private int[] rowFontSize, imageResources;
	/**
	 * Used only by editTextActionListener to scroll the list, so setListView must be called before
	 * the editable rows receive an IME Next action.
	 */
	private ListView lv;
	private int secondaryColor;
	private int standardBackgroundResource, altBackgroundResource;
	private int threeDpToPixels, fiveDpToPixels, tenDpToPixels;
	private String message;
	/**
	 * -1 selects the read-only layout; any other value selects the editable quantity layout, and 0
	 * also starts every row checked.
	 */
	private final int type;
	/**
	 * Input type for each row's quantity field; only the last constructor sets it, so the editable
	 * layout needs that constructor.
	 */
	private final ArrayList<Integer> editTypes;
	/**
	 * Positions whose quantity failed the numeric check; these rows get the error background,
	 * which takes priority over the alternating stripes.
	 */
	private ArrayList<Integer> errorPositions = new ArrayList<Integer>();
	/**
	 * Maps a trimmed right-hand text to a colour string that is passed to Color.parseColor.
	 */
	private HashMap<String, String> rightTextMap;

	/**
	 * Position last edited through the text watcher; the focus listener skips selectAll when focus
	 * returns to that row.
	 */
	private int focusedPosition = -1;

	/**
	 * Set just before a programmatic setText in the checkbox listener, so the shared watcher
	 * ignores exactly one callback.
	 */
	private boolean ignoreTextChanged = false;

	/**
	 * All rows start unchecked and enabled, with no warning message and no right-text colours.
	 */
	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = new boolean[values.size()];
		this.type = -1;
		this.message = "";
		this.editTypes = null;
		imageResources = null;
		rightTextMap = new HashMap<String, String>();
		setResourceVariables();
	}

	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize, int[] imageResources) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = new boolean[values.size()];
		this.type = -1;
		this.message = "";
		this.editTypes = null;
		this.imageResources = imageResources;
		rightTextMap = new HashMap<String, String>();
		setResourceVariables();
	}

	/**
	 * disabled and rightTextMap are kept by reference, so later changes to them by the caller show
	 * up in rows built afterwards.
	 */
	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize, boolean[] disabled,
			HashMap<String, String> rightTextMap, int[] imageResources) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = disabled;
		this.type = -1;
		this.message = "";
		this.editTypes = null;
		this.imageResources = imageResources;
		this.rightTextMap = rightTextMap;
		setResourceVariables();
	}

	/**
	 * Copies boxStates into checkedValues; boxStates must not be longer than values and, being
	 * Boolean objects, must hold no null, or the copy throws.
	 */
	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize, boolean[] disabled,
			Boolean[] boxStates, String message) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = disabled;
		this.type = -1;
		this.message = message;
		this.editTypes = null;
		imageResources = null;
		rightTextMap = new HashMap<String, String>();

		for (int i = 0; i < boxStates.length; i++) {
			checkedValues[i] = boxStates[i];
		}

		setResourceVariables();
	}

	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize, boolean[] disabled,
			boolean[] boxStates, String message, int[] imageResources) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = disabled;
		this.type = -1;
		this.message = message;
		this.editTypes = null;
		this.imageResources = imageResources;
		rightTextMap = new HashMap<String, String>();

		for (int i = 0; i < boxStates.length; i++) {
			checkedValues[i] = boxStates[i];
		}

		setResourceVariables();
	}

	/**
	 * The only constructor that sets editTypes, so it is the only one that fits a type other than
	 * -1.
	 */
	public CBTableAdapter(Activity context, String[] headings,
			List values, int[] rowFontSize, int type,
			ArrayList<Integer> editTypes) {
		super(context, R.layout.listview_overunder, R.id.tvList, values);
		this.context = context;
		this.headings = headings;
		this.values = values;
		this.rowFontSize = rowFontSize;
		this.checkedValues = new boolean[values.size()];
		this.disabled = new boolean[values.size()];
		this.type = type;
		this.message = "";
		this.editTypes = editTypes;
		imageResources = null;
		rightTextMap = new HashMap<String, String>();

		// Starts every row checked, which enables every quantity field.
		if (type == 0) {
			for (int i = 0; i < checkedValues.length; i++) {
				checkedValues[i] = true;
			}
		}

		setResourceVariables();
	}

	/**
	 * Resolves the theme's secondary text colour and the two row background drawables, and caches
	 * the 3, 5 and 10 dp paddings in pixels so that getView does not recompute them for each row.
	 */
	private void setResourceVariables() {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary,
				typedValue, true);
		secondaryColor = typedValue.data;

		TypedArray a = context
				.obtainStyledAttributes(new int[] {
						R.attr.standardBackgrondDrawable,
						R.attr.altBackgroundDrawable });
		standardBackgroundResource = a.getResourceId(0, 0);
		altBackgroundResource = a.getResourceId(1, 0);
		threeDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 3);
		fiveDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 5);
		tenDpToPixels = (int) TechAnywhereDroid.dipToPixels(context, 10);
		// The TypedArray is recycled only after both resource ids have been read from it.
		a.recycle();
	}

	/**
	 * Dispatches on type: the -1 branch returns early with a new view, and the code after it
	 * serves the editable layout.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is ignored here, so a row never carries state left over from another
		// position.
		if (type == -1) {
			/** Variables for creating the view **/
			final LinearLayout outerLayout = new LinearLayout(context);
			LinearLayout.LayoutParams outerLayoutParams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams outerLayoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			TableRow.LayoutParams rowHeadingParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			TableRow.LayoutParams rowValueParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.MATCH_PARENT);

			outerLayout.setMinimumHeight(5);

			TableLayout checkBoxTable = new TableLayout(context);
			TableLayout headingsTable = new TableLayout(context);
			TableLayout detailsTable = new TableLayout(context);

			headingsTable.setColumnStretchable(1, true);

			// One string per heading; headings and rowFontSize must be at least as long as fields.
			final String[] fields = values.get(position);
			TableRow checkBoxRow = new TableRow(context);
			final CheckBox checkBox = new CheckBox(context);
			// The tap has already toggled the box visually, so only the stored state is flipped
			// here.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkedValues[position] = !checkedValues[position];
				}
			});

			checkBox.setChecked(checkedValues[position]);

			// A disabled box cannot be tapped, but taps on the surrounding tables are still
			// handled by the listeners below.
			if (disabled[position]) {
				checkBox.setEnabled(false);
			}

			checkBoxRow.addView(checkBox, rowHeadingParams);

			checkBoxTable.setGravity(Gravity.CENTER);

			checkBoxTable.addView(checkBoxRow, tableLayoutParams);

			for (int i = 0; i < fields.length; i++) {
				/** Create a new row to be added. */
				TableRow tableRow = new TableRow(context);
				TextView headingTextView = new TextView(context);

				TextView valueTextView = new TextView(context);

				// first row gets extra top padding, last row extra bottom padding
				int topPadding = threeDpToPixels;
				int bottomPadding = threeDpToPixels;

				// With three fields, row 0 gets 5dp on top, row 2 gets 5dp below, and row 1 keeps
				// 3dp on both sides; a single field gets only the extra top padding because of the
				// else-if.
				if (i == 0) {
					topPadding = fiveDpToPixels;
				} else if (i == fields.length - 1) {
					bottomPadding = fiveDpToPixels;
				}

				headingTextView.setPadding(fiveDpToPixels, topPadding,
						tenDpToPixels, bottomPadding);
				valueTextView.setPadding(0, topPadding, tenDpToPixels, bottomPadding);
				valueTextView.setWidth(0);

				if (rowFontSize[i] != 0) {
					headingTextView.setTextSize(rowFontSize[i]);
					valueTextView.setTextSize(rowFontSize[i]);

				} else {
					headingTextView.setTextSize(14);
					valueTextView.setTextSize(14);
				}

				headingTextView.setText(headings[i]);

				valueTextView.setTextColor(secondaryColor);

				// A value with no "|" is shown as plain text beside its heading, and the rest of
				// the loop body is skipped.
				if (!fields[i].contains("|")) {
					valueTextView.setText(fields[i]);
					tableRow.addView(headingTextView, rowHeadingParams);
					tableRow.addView(valueTextView, rowHeadingParams);

					headingsTable.addView(tableRow, tableLayoutParams);

					continue;
				}

				// A value such as "Open|Done" shows "Open" on the left and "Done" aligned to the
				// right. The -1 limit keeps a trailing empty part, so "Open|" yields an empty
				// right text instead of a missing index.
				RelativeLayout rowTextLayout = new RelativeLayout(context);
				RelativeLayout.LayoutParams rowTextParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rowTextParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				TextView leftText = new TextView(context);
				leftText.setTextColor(secondaryColor);
				leftText.setPadding(0, topPadding, tenDpToPixels, bottomPadding);
				leftText.setText(fields[i].split("\\|", -1)[0]);

				rowTextLayout.addView(leftText);

				TextView rightText = null;
				ImageView rightImageView = null;
				boolean useImage = false;

				// "useImage" followed by a number picks imageResources at that index;
				// "Item|useImage2" gives id 2. A missing or unparsable number leaves id at 0, and
				// imageResources must not be null on this path.
				if (fields[i].split("\\|", -1)[1].contains("useImage")) {
					String[] imageParts = fields[i].split("\\|")[1]
							.split("useImage");
					int id = 0;
					if (imageParts.length > 1) {
						try {
							id = Integer.parseInt(imageParts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					rightImageView = new ImageView(context);
					rightImageView.setImageResource(imageResources[id]);

					LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					imageViewParams.gravity = Gravity.RIGHT;
					rightImageView.setLayoutParams(imageViewParams);

					useImage = true;
				} else {
					String rightTextString = fields[i].split("\\|", -1)[1].trim();
					rightText = new TextView(context);
					rightText.setPadding(0, topPadding, tenDpToPixels, bottomPadding);
					rightText.setText(rightTextString);
					// A colour string that fails to parse falls back to the secondary colour, the
					// same as text with no entry in the map.
					if (rightTextMap.containsKey(rightTextString)) {
						try {
							rightText.setTextColor(Color
									.parseColor(rightTextMap
											.get(rightTextString)));
						} catch (Exception e) {
							e.printStackTrace();
							rightText.setTextColor(secondaryColor);
						}
					} else {
						rightText.setTextColor(secondaryColor);
					}

					rightText.setGravity(Gravity.RIGHT);
				}

				detailsTable.setColumnStretchable(1, true);

				if (useImage)
					rowTextLayout.addView(rightImageView, rowTextParams);
				else
					rowTextLayout.addView(rightText, rowTextParams);

				tableRow.addView(headingTextView, rowValueParams);
				tableRow.addView(rowTextLayout);

				headingsTable.addView(tableRow);
			}

			// A tap on the checkbox column toggles a row that is not disabled. A disabled,
			// unchecked row shows the warning message instead, but only when a message is set. A
			// disabled row that is already checked ignores the tap.
			checkBoxTable.setOnClickListener(new View.OnClickListener() {
				/**
				 * Only change checkbox state if element is not disabled
				 */
				@Override
				public void onClick(View v) {
					if (!disabled[position]) {
						// setChecked does not fire the checkbox's own click listener, so the
						// stored state is flipped here exactly once.
						checkBox.setChecked(!checkBox.isChecked());
						checkedValues[position] = !checkedValues[position];
					} else if (disabled[position] && !checkedValues[position]
							&& !message.equals("")) {
						showWarningMessage();
					}
				}
			});

			headingsTable.setOnClickListener(new View.OnClickListener() {
				/**
				 * Only change checkbox state if element is not disabled
				 */
				@Override
				public void onClick(View v) {
					if (!disabled[position]) {
						checkBox.setChecked(!checkBox.isChecked());
						checkedValues[position] = !checkedValues[position];
					} else if (disabled[position] && !checkedValues[position]
							&& !message.equals("")) {
						showWarningMessage();
					}
				}
			});

			/** Set background color of row **/
			if (position % 2 == 0) {
				headingsTable.setBackgroundResource(standardBackgroundResource);
				checkBoxTable.setBackgroundResource(standardBackgroundResource);
			} else {
				headingsTable.setBackgroundResource(altBackgroundResource);
				checkBoxTable.setBackgroundResource(altBackgroundResource);
			}

			outerLayout.addView(checkBoxTable, outerLayoutParams2);
			outerLayout.addView(headingsTable, outerLayoutParams1);

			return outerLayout;
		}

		// new layout
		String[] fields = values.get(position);
		// A recycled row keeps the tags of the position it last showed. posIndex is read from
		// "layoutN" to find the old children, which are then retagged; for example, a row from
		// position 3 reused for position 10 finds "checkbox3" and "qty3".
		if (convertView != null) {
			LinearLayout layout = (LinearLayout) convertView;
			int posIndex = Integer.parseInt(layout.getTag().toString()
					.split("layout")[1]);
			layout.setTag("layout" + position);

			final CheckBox checkBox = (CheckBox) layout.findViewWithTag(
					"checkbox" + posIndex);

			// set tag and checked box state
			checkBox.setTag("checkbox" + position);
			checkBox.setChecked(checkedValues[position]);

			final TableLayout secondLayout = (TableLayout) layout
					.findViewWithTag("table");
			final TableLayout firstLayout = (TableLayout) layout
					.findViewWithTag("table0");

			final EditText editText = (EditText) layout.findViewWithTag("qty"
					+ posIndex);

			// Clearing focus while the EditText still has its old tag makes the focus listener
			// save the typed text into the row it belonged to.
			if (editText.hasFocus()) {
				// only the keyboard gets dismissed
				editText.clearFocus();

				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(),
						0);
			}

			// The focused view's tag is set to "none" during the rebind below, so that the
			// watcher, which reads this tag, does not treat the programmatic text as user input;
			// the tag is restored afterwards.
			View inputFocused = context.getCurrentFocus();
			String inputName = inputFocused != null ? (String) inputFocused.getTag() : null;
			if (inputFocused != null)
				inputFocused.setTag("none");

			if (checkedValues[position]) {
				editText.setEnabled(true);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.setText(fields[2]);
				editText.setInputType(editTypes.get(position));
				// Number fields accept one character, and every other input type accepts up to 12.
				if (editTypes.get(position) == InputType.TYPE_CLASS_NUMBER)
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							1) });
				else
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							12) });
			} else {
				editText.setEnabled(false);
				editText.setFocusable(false);
				editText.setFocusableInTouchMode(false);
				editText.setText("");
			}

			if (inputFocused != null)
				inputFocused.setTag(inputName);

			editText.setTag("qty" + position);

			// For three fields, i runs over 0 and 1, because field 2 is bound to the EditText
			// above.
			for (int i = 0; i < fields.length - 1; i++) {
				TextView textView = (TextView) layout.findViewWithTag("tv2" + i);
				textView.setText(fields[i]);
			}

			// An error row keeps the error background whatever its stripe colour would be.
			if (errorPositions.contains(position)) {
				secondLayout
						.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
				firstLayout
						.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
			}

			else if (position % 2 == 0) {
				secondLayout.setBackgroundResource(standardBackgroundResource);
				firstLayout.setBackgroundResource(standardBackgroundResource);
			} else {
				secondLayout.setBackgroundResource(altBackgroundResource);
				firstLayout.setBackgroundResource(altBackgroundResource);
			}

			return layout;
		}

		// Fresh row: the tags set here are what the recycled path and the listeners use to locate
		// views.
		final LinearLayout layout = new LinearLayout(context);
		layout.setTag("layout" + position);

		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		final TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		final TableRow.LayoutParams textViewParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		// A 5 px top margin (raw pixels, not dp) separates the first line of every row after
		// position 0.
		textViewParams.setMargins(0, 5, 0, 0);

		layout.setMinimumHeight(5);

		final TableLayout secondLayout = new TableLayout(context);
		secondLayout.setTag("table");

		final TableLayout firstLayout = new TableLayout(context);
		firstLayout.setTag("table0");

		secondLayout.setColumnStretchable(1, true);

		TableRow checkBoxRow = new TableRow(context);

		final EditText editText = new EditText(context);

		final CheckBox checkBox = new CheckBox(context);
		checkBox.setTag("checkbox" + position);
		// The listener is attached before setChecked, so a checked row fires it at once; the
		// checkbox has no parent yet, so the listener only stores the state.
		checkBox.setOnCheckedChangeListener(checkBoxChangeListener);

		checkBox.setChecked(checkedValues[position]);

		// Only the EditText in a row is made focusable; the checkbox, rows, tables and layout are
		// not.
		checkBox.setFocusable(false);
		checkBox.setFocusableInTouchMode(false);

		checkBoxRow.addView(checkBox, tableRowParams);

		firstLayout.setGravity(Gravity.CENTER);

		firstLayout.addView(checkBoxRow, tableLayoutParams);

		for (int i = 0; i < fields.length; i++) {
			/** Create a new row to be added. */
			TableRow tableRow = new TableRow(context);
			tableRow.setFocusable(false);
			tableRow.setFocusableInTouchMode(false);

			final TextView textView = new TextView(context);
			textView.setTag("tv" + i);

			textView.setPadding(3, 3, 3, 3);

			if (rowFontSize[i] != 0)
				textView.setTextSize(rowFontSize[i]);
			else
				textView.setTextSize(14);

			textView.setText(headings[i]);
			textView.setFocusable(false);
			textView.setFocusableInTouchMode(false);
			if (i == 0 && position > 0)
				tableRow.addView(textView, textViewParams);
			else
				tableRow.addView(textView, tableRowParams);

			// Field index 2 is the quantity; its heading stays on the left and the EditText
			// replaces the value text.
			if (i == 2) {
				TableRow.LayoutParams editTextParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				editTextParams.setMargins(0, 5, 5, 5);

				editText.setTag("qty" + position);

				editText.setWidth(0);

				// An unchecked row shows an empty field, but the stored quantity stays in values
				// and returns when the row is checked.
				editText.setText(checkedValues[position] ? fields[i] : "");

				editText.setInputType(editTypes.get(position));

				editText.setOnFocusChangeListener(editTextFocusChangeListener);

				editText.setOnEditorActionListener(editTextActionListener);

				editText.addTextChangedListener(editTextWatcher);

				if (editTypes.get(position) == InputType.TYPE_CLASS_NUMBER)
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							1) });
				else
					editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							12) });

				editText.setEnabled(checkedValues[position]);
				editText.setFocusable(checkedValues[position]);
				editText.setFocusableInTouchMode(checkedValues[position]);

				tableRow.addView(editText, editTextParams);
			} else {
				TextView valueTextView = new TextView(context);
				valueTextView.setTag("tv2" + i);

				valueTextView.setPadding(3, 3, 3, 3);

				valueTextView.setWidth(0);

				valueTextView.setTextColor(secondaryColor);
				valueTextView.setText(fields[i]);
				valueTextView.setFocusable(false);
				valueTextView.setFocusableInTouchMode(false);

				if (rowFontSize[i] != 0)
					valueTextView.setTextSize(rowFontSize[i]);
				else
					valueTextView.setTextSize(14);

				if (i == 0 && position > 0)
					tableRow.addView(valueTextView, textViewParams);
				else
					tableRow.addView(valueTextView, tableRowParams);
			}

			secondLayout.addView(tableRow, tableLayoutParams);
		}

		// A single listener instance serves every row and reads the position from the row's tag at
		// click time, so it stays correct after recycling.
		firstLayout.setOnClickListener(tableListener);
		secondLayout.setOnClickListener(tableListener);

		firstLayout.setFocusable(false);
		firstLayout.setFocusableInTouchMode(false);

		secondLayout.setFocusable(false);
		secondLayout.setFocusableInTouchMode(false);

		layout.setFocusable(false);
		layout.setFocusableInTouchMode(false);

		// The checkbox column fills the row height so that its background lines up with the
		// details table.
		layout.addView(firstLayout, layoutParams2);
		layout.addView(secondLayout, layoutParams1);

		/** Set background color of row **/
		if (position % 2 == 0) {
			secondLayout.setBackgroundResource(standardBackgroundResource);
			firstLayout.setBackgroundResource(standardBackgroundResource);
		} else {
			secondLayout.setBackgroundResource(altBackgroundResource);
			firstLayout.setBackgroundResource(altBackgroundResource);
		}

		return layout;
	}

	/**
	 * The clicked table's parent is the row layout, whose "layoutN" tag gives the current
	 * position. Toggling the box fires checkBoxChangeListener, which updates checkedValues and the
	 * quantity field.
	 */
	private final View.OnClickListener tableListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout layout = (LinearLayout) v.getParent();

			int posIndex = Integer.parseInt(layout.getTag().toString()
					.split("layout")[1]);

			final CheckBox checkBox = (CheckBox) layout.findViewWithTag("checkbox"
					+ posIndex);

			/**
			 * only change checked state of checkbox if it is not disabled
			 */
			if (!disabled[posIndex]) {
				checkBox.setChecked(!checkBox.isChecked());
			} else if (disabled[posIndex] && !checkedValues[posIndex]
					&& !message.equals(""))
				showWarningMessage();

		}
	};

	/**
	 * On gaining focus the text is selected for overwriting, unless this is the row last edited.
	 * On losing focus the text is written into field 2 of the backing String[], so getValues
	 * reflects the edit.
	 */
	private final View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int posIndex = Integer.parseInt(v.getTag().toString()
					.split("qty")[1]);
			EditText editText = (EditText) v;
			if (hasFocus && focusedPosition != posIndex) {
				editText.selectAll();
			} else if (!hasFocus) {
				String[] vals = values.get(posIndex);
				vals[2] = editText.getText().toString();
			}
		}
	};

	/**
	 * One watcher is shared by every EditText, so the row comes from the focused view's tag and
	 * not from the text itself.
	 */
	private final TextWatcher editTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Skips the single callback caused by the checkbox listener's own setText.
			if (ignoreTextChanged) {
				ignoreTextChanged = false;
				return;
			}
			View inputFocused = context.getCurrentFocus();
			String inputName = inputFocused != null ? (String) inputFocused.getTag() : null;
			// Only a focused view tagged "qtyN" counts as a user edit; the "none" tag set during a
			// rebind fails this test.
			if (inputFocused != null && inputName != null && inputName.startsWith("qty")) {
				int posIndex = Integer.parseInt(inputName.split("qty")[1]);
				focusedPosition = posIndex;
				// The EditText's parent is a TableRow, whose parent is the details TableLayout,
				// whose parent is the row LinearLayout.
				LinearLayout layout = (LinearLayout) (inputFocused.getParent())
						.getParent().getParent();
				final TableLayout secondLayout = (TableLayout) layout
						.findViewWithTag("table");
				final TableLayout firstLayout = (TableLayout) layout
						.findViewWithTag("table0");
				// When the text passes TechAnywhereDroid.checkNumbericField with limit 100000 and
				// 3, any error mark is removed and the stripe restored. When it fails, the row
				// gets the error background and is recorded once.
				if (TechAnywhereDroid.checkNumbericField(s.toString(),
						new BigDecimal(100000), 3, false)) {
					if (errorPositions.contains(posIndex)) {
						if (posIndex % 2 == 0) {
							secondLayout
									.setBackgroundResource(standardBackgroundResource);
							firstLayout
									.setBackgroundResource(standardBackgroundResource);
						} else {
							secondLayout
									.setBackgroundResource(altBackgroundResource);
							firstLayout
									.setBackgroundResource(altBackgroundResource);
						}
						errorPositions.remove(errorPositions
								.indexOf(posIndex));
					}
				} else {
					secondLayout
							.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					firstLayout
							.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					if (!errorPositions.contains(posIndex))
						errorPositions.add(posIndex);
				}
			}
		}

	};

	/**
	 * On Next, scrolls the list by twice the height of the EditText's TableRow (a TableRow is a
	 * LinearLayout). It returns false so the default Next handling still runs.
	 */
	private final TextView.OnEditorActionListener editTextActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				LinearLayout layout = (LinearLayout) v.getParent();
				int offsetHeight = layout.getHeight();
				lv.smoothScrollBy(offsetHeight * 2, 0);
			}
			return false;
		}
	};

	/**
	 * The position comes from the checkbox tag, and checkedValues is updated first, so the state
	 * is kept even when the box has no row yet.
	 */
	private final CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			CheckBox cb = (CheckBox) buttonView;
			String tag = (String) cb.getTag();
			int positionIndex = Integer.parseInt(tag.split("checkbox")[1]);

			checkedValues[positionIndex] = isChecked;

			// The parent is null while getView first calls setChecked on a new checkbox, and in
			// that case only the stored state changes.
			if (cb.getParent() != null) {
				LinearLayout layout = (LinearLayout) (cb.getParent())
						.getParent().getParent();
				final EditText editText = (EditText) layout
						.findViewWithTag("qty" + positionIndex);
				/** the row may not contain a quantity field **/
				if (editText == null)
					return;

				// Unchecking disables and clears the field. The flag stops the watcher from
				// treating the clearing as input, and the value in values is left untouched.
				if (!isChecked) {
					ignoreTextChanged = true;
					editText.setEnabled(false);
					editText.setFocusable(false);
					editText.setFocusableInTouchMode(false);
					editText.clearFocus();
					editText.setText("");
				} else {
					ignoreTextChanged = true;
					editText.setEnabled(true);
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					// Checking restores the quantity stored for this row in values.
					editText.setText(values.get(positionIndex)[2]);
				}

				final TableLayout secondLayout = (TableLayout) layout
						.findViewWithTag("table");
				final TableLayout firstLayout = (TableLayout) layout
						.findViewWithTag("table0");

				// An unchecked row always loses its error mark. A checked row is marked as an
				// error when its restored text fails the numeric check.
				boolean val = TechAnywhereDroid.checkNumbericField(editText
						.getText().toString(), new BigDecimal(100000), 3, false);

				if (!isChecked || val) {
					if (errorPositions.contains(positionIndex)) {
						if (positionIndex % 2 == 0) {
							secondLayout
									.setBackgroundResource(standardBackgroundResource);
							firstLayout
									.setBackgroundResource(standardBackgroundResource);
						} else {
							secondLayout
									.setBackgroundResource(altBackgroundResource);
							firstLayout
									.setBackgroundResource(altBackgroundResource);
						}
						errorPositions.remove(errorPositions
								.indexOf(positionIndex));
					}
				} else if (isChecked && !val) {
					// set it to error layer
					secondLayout
							.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					firstLayout
							.setBackgroundResource(TechAnywhereDroid.listDrawableErrorTheme);
					errorPositions.add(positionIndex);
				}
			}
		}
	};

	/**
	 * Modal dialog with a single OK button that cannot be dismissed by back or an outside tap; it
	 * is shown only when message is non-empty.
	 */
	private void showWarningMessage() {
		new AlertDialog.Builder(context)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle("Info")
				.setMessage(message)
				.setNeutralButton("OK",
						null).setCancelable(false)
				.show();
	}

	public void setListView(ListView lv) {
		this.lv = lv;
	}

	/**
	 * Returns the backing list, which already holds any quantities saved on focus loss.
	 */
	public List<String[]> getValues() {
		return values;
	}

	/**
	 * Replaces the error list by reference; the listeners then add and remove positions in the
	 * caller's list, and rows take the error background the next time they are bound.
	 */
	public void setErrorArray(ArrayList<Integer> array) {
		this.errorPositions = array;
	}
}
