/*
 * Builds an Android form screen from parallel arrays, where each index supplies a label, a view
 * tag, a widget type and a value for one row of a two-column table. buildView first resolves the
 * theme colours and a 5dp pixel unit into fields. It then builds a top bar (an Add button in add
 * mode, Save and Delete otherwise) and adds one or two rows per field through the private row
 * helpers. Everything, plus an optional extra view, is wrapped in a ScrollView. Spinner rows
 * record in defaultsUsed whether their default text matched an option, and returnUsedDefaultArray
 * exposes that after buildView has run.
 */
package com.lorrilia.techanywhere;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class AddEditAdapter {
	
	//types
	public static final int none = 0;
	public static final int text = 1;
	public static final int edit = 2;
	public static final int spinner = 3;
	public static final int button = 4;
	public static final int editarea = 5;
	public static final int radio = 6;
	
	//modes
	public static final int addMode = 10;
	public static final int editMode = 20;
	public static final int transmittedMode = 30;
	
	
	/**
	 * Applied to every input widget and to the top-bar buttons, so false gives a read-only form.
	 */
	private boolean enabled = true;
	private String[] defaults = {};
	/**
	 * One flag per defaults entry, written only while building spinner rows; entries for other row
	 * kinds stay false.
	 */
	private boolean[] defaultsUsed = {};
	private String[] displayFields = {};
	private String[] ids = {};
	private int[] types = {};
	/**
	 * Read in step with types: each element must be a String for text, edit, button and editarea
	 * rows and a String[] for spinner and radio rows, otherwise the casts in buildView throw
	 * ClassCastException.
	 */
	private final ArrayList<Object> data;
	/**
	 * Per-field maximum length for edit and editarea rows; 0 means no length filter.
	 */
	private int[] characterLimits = {};
	private final int currentMode; 
	private View extraView;
	/**
	 * Set in buildView before any row helper runs, because every helper sizes its padding and
	 * margins from it.
	 */
	private int fiveDpToPixels;
	private int secondaryColor;
	private View specialRightHeadingView;
	private boolean specialViewAlawaysVisible = false;
	
	
	/**
	 * characterLimits is created all zero here, so no text field gets a length filter.
	 */
	public AddEditAdapter(String[] displayFields, String[] ids, int[] types, ArrayList<Object> data, String[] defaults, int currentMode){
		this.displayFields = displayFields;
		this.ids = ids;
		this.types = types;
		this.data = data;
		this.defaults = defaults;
		defaultsUsed = new boolean[defaults.length];
		this.currentMode = currentMode;
		characterLimits = new int[ids.length];
		
		if(currentMode == transmittedMode) enabled = false;
	}
	
	public AddEditAdapter(String[] displayFields, String[] ids, int[] types, ArrayList<Object> data, String[] defaults, int currentMode, int[] characterLimits){
		this.displayFields = displayFields;
		this.ids = ids;
		this.types = types;
		this.data = data;
		this.defaults = defaults;
		defaultsUsed = new boolean[defaults.length];
		this.currentMode = currentMode;
		this.characterLimits = characterLimits;
		
		if(currentMode == transmittedMode) enabled = false;
	}
	
	/**
	 * extraView is appended below the field table inside the scroll area.
	 */
	public AddEditAdapter(String[] displayFields, String[] ids, int[] types, ArrayList<Object> data, String[] defaults, int currentMode, int[] characterLimits, View extraView){
		this.displayFields = displayFields;
		this.ids = ids;
		this.types = types;
		this.data = data;
		this.defaults = defaults;
		defaultsUsed = new boolean[defaults.length];
		this.currentMode = currentMode;
		this.characterLimits = characterLimits;
		this.extraView = extraView;
		
		if(currentMode == transmittedMode) enabled = false;
	}
	
	/**
	 * reserved is never read; specialRightHeadingView goes into the top bar next to the Add or
	 * Delete button.
	 */
	public AddEditAdapter(String[] displayFields, String[] ids, int[] types, ArrayList<Object> data, String[] defaults, int currentMode, int[] characterLimits, boolean reserved, View specialRightHeadingView, boolean specialViewAlawaysVisible){
		this.displayFields = displayFields;
		this.ids = ids;
		this.types = types;
		this.data = data;
		this.defaults = defaults;
		defaultsUsed = new boolean[defaults.length];
		this.currentMode = currentMode;
		this.characterLimits = characterLimits;
		this.specialRightHeadingView = specialRightHeadingView;
		this.specialViewAlawaysVisible = specialViewAlawaysVisible;
		this.extraView = extraView;
		
		if(currentMode == transmittedMode) enabled = false;
	}
	
	/**
	 * enabled comes from the argument rather than from the mode, so a transmitted form stays
	 * editable if true is passed.
	 */
	public AddEditAdapter(String[] displayFields, String[] ids, int[] types, ArrayList<Object> data, String[] defaults, int currentMode, int[] characterLimits, boolean reserved, View specialRightHeadingView, boolean specialViewAlawaysVisible, boolean enabled){
		this.displayFields = displayFields;
		this.ids = ids;
		this.types = types;
		this.data = data;
		this.defaults = defaults;
		defaultsUsed = new boolean[defaults.length];
		this.currentMode = currentMode;
		this.characterLimits = characterLimits;
		this.specialRightHeadingView = specialRightHeadingView;
		this.specialViewAlawaysVisible = specialViewAlawaysVisible;
		this.enabled = enabled;
	}
	
	
	/**
	 * Each call builds a new view tree. specialRightHeadingView and extraView are added to it
	 * directly, and Android forbids adding a view that already has a parent, so buildView can run
	 * only once while either of them is set.
	 */
	public View buildView(Context context){
		
		// The same TypedValue is reused for both theme lookups; tv.data is read as a colour, so
		// both attributes must resolve to colour values.
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.topBarColor, tv, true);
		int topBarColor = tv.data;
		
		// Base spacing unit; larger gaps are multiples of it, e.g. with a value of 10 the body
		// table below gets 20 px side margins and 10 px top and bottom margins.
		fiveDpToPixels = (int)TechAnywhereDroid.dipToPixels(context, 5);
		
		//secondary color
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		secondaryColor = tv.data;

		//the scroll view - essentially the body, everything is added together on top of this
		ScrollView scroller = new ScrollView(context);
		
		//the layout for the rows, all in vertical orientation
		LinearLayout vert = new LinearLayout(context);
		vert.setTag("llayout");
		
		//necessary layout parameters
		LinearLayout.LayoutParams layoutp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		TableLayout.LayoutParams tablep = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams rowViewp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams rowViewp2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		rowViewp.gravity = Gravity.LEFT;
		rowViewp2.gravity = Gravity.RIGHT;
		
		
		layoutp2.setMargins(fiveDpToPixels * 2, fiveDpToPixels, fiveDpToPixels * 2, fiveDpToPixels);
		
		vert.setMinimumHeight(fiveDpToPixels);
		vert.setOrientation(LinearLayout.VERTICAL);
		
		//top bar
		TableLayout topbar = new TableLayout(context);
		topbar.setTag("topButtonBar");
		topbar.setBackgroundColor(topBarColor);
		// Column 1 holds the right-hand item and stretches to the full remaining width; with the
		// RIGHT gravity from rowViewp2 that item sits at the right edge.
		topbar.setColumnStretchable(1, true);
		topbar.setPadding(fiveDpToPixels, fiveDpToPixels, fiveDpToPixels, fiveDpToPixels);

		//row
		TableRow top_bar_items_row = new TableRow(context);
		
		// In add mode the special view is shown whenever it is set, regardless of
		// specialViewAlawaysVisible.
		if(currentMode == addMode){
			//add
			Button add = new Button(context);
			add.setTag("btnLeft");
			add.setEnabled(enabled);
			if(specialRightHeadingView != null){
				add.setText(R.string.Add);
				top_bar_items_row.addView(add, rowViewp);
				top_bar_items_row.addView(specialRightHeadingView, rowViewp2);
				
			}else{
				add.setText(R.string.Add);
				top_bar_items_row.addView(add, rowViewp);
			}
		}else{
			//save
			Button save = new Button(context);
			save.setText(R.string.Save);
			save.setTag("btnLeft");
			save.setEnabled(enabled);
			top_bar_items_row.addView(save, rowViewp);
			
			//delete
			Button delete = new Button(context);
			delete.setText(R.string.Delete);
			delete.setTag("btnRight");
			delete.setEnabled(enabled);
			
			// In the other modes the special view is shown only when the flag is true. It is
			// grouped with Delete in a horizontal layout with a 5dp gap so that both share column
			// 1.
			if(specialRightHeadingView != null && specialViewAlawaysVisible){
				
				LinearLayout.LayoutParams btnSave = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				btnSave.setMargins(0, 0, fiveDpToPixels, 0);
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(specialRightHeadingView, btnSave);
				ll.addView(delete);
				top_bar_items_row.addView(ll, rowViewp2);
			}else{
				top_bar_items_row.addView(delete, rowViewp2);
			}
		}
		
		//add row
		topbar.addView(top_bar_items_row, tablep);
		
		//table
		TableLayout fields = new TableLayout(context);
		fields.setTag("addEditAdapterBodyTable");
		// Column 1 holds the values and inputs and takes any spare width.
		fields.setColumnStretchable(1, true);
		
		
		// displayFields, ids and data must be at least as long as types. characterLimits and
		// defaults are read at the same index for the row kinds that use them.
		for(int i=0; i<types.length; i++){
			
			Object value = data.get(i);
			
			switch(types[i]){
			case(text):
				fields.addView(getTextRow(displayFields[i], (String)value, ids[i], context), tablep);
				break;
			case(edit):
				fields.addView(getEditRow(displayFields[i], (String)value, ids[i], context, characterLimits[i]), tablep);
				break;
			case(spinner):
				fields.addView(getSpinnerRow(displayFields[i], (String[])value, ids[i],  defaults[i], context, i), tablep);
				break;
			case(button):
				fields.addView(getButtonRow(displayFields[i], (String)value, ids[i], context), tablep);
				break;
			case(editarea):
				TableRow[] editrow = getEditAreaRows(displayFields[i], (String)value, ids[i], context, characterLimits[i]);
				fields.addView(editrow[0], tablep);
				fields.addView(editrow[1], tablep);
				break;
			case(radio):
				// The radio default is an option index in text form, e.g. "1" checks the second
				// option; non-numeric text throws NumberFormatException, and an out-of-range index
				// leaves nothing checked.
				fields.addView(getRadioRow(displayFields[i], (String[])value, ids[i], Integer.parseInt(defaults[i]), context), tablep);
				break;
			}
		}
		
		//add items to vert layout
		vert.addView(topbar, layoutp);
		vert.addView(fields, layoutp2);
		
		// Both branches wrap vert in the scroller; the only difference is whether extraView sits
		// under the table.
		if(extraView != null){
			LinearLayout.LayoutParams segmentp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			vert.addView(extraView, segmentp);
			scroller.addView(vert);
			return scroller;
		}else{
			scroller.addView(vert);
			return scroller;
		}
	}

	/**
	 * the text view is horizontal with two columns, the display at column 0, the datum at column 1
	 * @param field
	 * @param datum
	 * @param id
	 * @param context
	 */
	private TableRow getTextRow(String field, String datum, String id, Context context){
		TableRow tablerow = new TableRow(context);
		TableRow.LayoutParams rowViewp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView display = new TextView(context);
		TextView data = new TextView(context);
		display.setPadding(0, fiveDpToPixels, fiveDpToPixels * 2, fiveDpToPixels);
		display.setTextSize(14);
		// Labels are tagged id + "_tv" and values are tagged id, so findViewWithTag can reach
		// either one.
		display.setTag(id + "_tv");
		data.setPadding(0, fiveDpToPixels, 0, fiveDpToPixels);
		data.setTextSize(14);
		
		data.setTextColor(secondaryColor);
		display.setText(field);
		data.setText(datum);
		data.setTag(id);
		data.setWidth(0);
		
		tablerow.addView(display, rowViewp);
		tablerow.addView(data, rowViewp);
		return tablerow;
	}
	
	/**
	 * the input view is horizontal with two columns, the display at column 0, the input field at column 1 
	 * @param field
	 * @param datum
	 * @param id
	 * @param context
	 * @param limit
	 */
	private TableRow getEditRow(String field, String datum, String id, Context context, int limit){
		TableRow tablerow = new TableRow(context);
		tablerow.setPadding(0, fiveDpToPixels, 0, fiveDpToPixels);
		TableRow.LayoutParams rowViewp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowViewp.gravity = Gravity.CENTER_VERTICAL;
		rowViewp.setMargins(0, 0, fiveDpToPixels * 2, 0);
		TableRow.LayoutParams rowViewp2 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowViewp2.gravity = Gravity.CENTER_VERTICAL;
		rowViewp2.setMargins(0, 0, fiveDpToPixels * 2, 0);
		TextView display = new TextView(context);
		EditText data = new EditText(context);
		// These 15 px are raw pixels, not scaled by fiveDpToPixels, so the label's top offset does
		// not follow screen density.
		display.setPadding(0, 15, 0, 0);
		display.setTextSize(14);
		display.setText(field);
		display.setTag(id + "_tv");
		data.setTag(id);
		data.setText(datum);
		data.setWidth(0);
		data.setEnabled(enabled);
		// With a limit of, for example, 40, typing or pasting beyond 40 characters is cut off by
		// the filter.
		if(limit != 0) data.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
		tablerow.addView(display, rowViewp);
		tablerow.addView(data, rowViewp2);
		
		return tablerow;
	}
	
	/**
	 * the edit area is two rows, the first displays the field, the second the edit area
	 * @param field
	 * @param data
	 * @param id
	 * @param context
	 * @param limit
	 */
	private TableRow[] getEditAreaRows(String field, String data, String id, Context context, int limit){
		// Returns the label row first and the editor row second; buildView adds them in that
		// order, so this field takes two table rows.
		TableRow[] tablerows = new TableRow[2];
		
		TableRow tablerow1 = new TableRow(context);
		TableRow tablerow2 = new TableRow(context);
		TableRow.LayoutParams rowViewp1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowViewp1.span = 2;	//span both columns
		
		TextView display = new TextView(context);
		EditText datum = new EditText(context);
		display.setPadding(3, 3, 3, 3);
		display.setTextSize(14);	
		display.setText(field);
		display.setTag(id + "_tv");
		datum.setTag(id);
		datum.setText(data);
		// At least six lines tall with the text anchored to the top, so the field acts as a
		// multi-line box.
		datum.setMinLines(6);
		datum.setGravity(Gravity.TOP);
		datum.setEnabled(enabled);
		if(limit != 0) datum.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
		
		tablerow1.addView(display, rowViewp1);
		tablerow2.addView(datum, rowViewp1);
		
		tablerows[0] = tablerow1;
		tablerows[1] = tablerow2;
		
		return tablerows;
	}
	
	/**
	 * the spinner view is horizontal with two columns, the display is first, the input is second
	 * @param field
	 * @param data
	 * @param id
	 * @param mDefault
	 * @param context
	 * @param index
	 */
	private TableRow getSpinnerRow(String field, String[] data, String id, String mDefault, Context context, int index){
		TableRow tablerow1 = new TableRow(context);
		TableRow.LayoutParams rowViewp0 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowViewp0.gravity = Gravity.CENTER_VERTICAL;
		// Width 0 lets the stretched column 1 size the spinner instead of its content.
		TableRow.LayoutParams rowViewp1 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		rowViewp1.setMargins(0, fiveDpToPixels * 2, 0, fiveDpToPixels * 2);
		
		TextView display = new TextView(context);
		display.setPadding(0, fiveDpToPixels, fiveDpToPixels * 2, fiveDpToPixels);
		display.setTextSize(14);	
		display.setText(field);
		display.setTag(id + "_tv");
		display.setGravity(Gravity.CENTER_VERTICAL);

		
	
		// Inflated from the app's spinner layout and cast, so that layout's root must be a
		// Spinner.
		Spinner datum = (Spinner)View.inflate(context, com.lorrilia.techanywhere.R.layout.spinner, null);
		datum.setTag(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datum.setAdapter(adapter);
        datum.setEnabled(enabled);
		for(int i=0; i<data.length; i++){
			adapter.add(data[i]);
		}
		
		//set default
		if(mDefault != null){
			// getPosition gives -1 when the text is absent. With options {"A","B"}, a default of
			// "B" gives position 1 and a true flag, while "C" gives -1 and false. A null default
			// leaves the flag false and the spinner on its first item.
			int pos = adapter.getPosition(mDefault);
			if(pos == -1) defaultsUsed[index]=false;
			else defaultsUsed[index] = true;
			datum.setSelection(pos);
		}

		tablerow1.addView(display, rowViewp0);
		tablerow1.addView(datum, rowViewp1);

		return tablerow1;
	}
	
	
	/**
	 * button view is horizontal with two columns, the display is left column, input is right column.
	 * @param field
	 * @param datum
	 * @param id
	 * @param context
	 */
	private TableRow getButtonRow(String field, String datum, String id, Context context){
		TableRow tablerow1 = new TableRow(context);
		TableRow.LayoutParams rowViewp0 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowViewp0.gravity = Gravity.CENTER_VERTICAL;
		TableRow.LayoutParams rowViewp1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowViewp1.setMargins(0, fiveDpToPixels, 0, fiveDpToPixels);
		
		TextView display = new TextView(context);
		Button dButton = new Button(context);
		display.setPadding(0, fiveDpToPixels, fiveDpToPixels * 2, fiveDpToPixels);
		display.setTextSize(14);	
		display.setText(field);
		display.setTag(id + "_tv");
		dButton.setText(datum);
		dButton.setTag(id);
		dButton.setWidth(0);
		dButton.setEnabled(enabled);
		
		tablerow1.addView(display, rowViewp0);
		tablerow1.addView(dButton, rowViewp1);
		return tablerow1;
	}
	
	/**
	 * radio button view is horizontal with two columns, the left column is the display, the right column is all the radio buttons horizontally
	 * @param field
	 * @param options
	 * @param id
	 * @param mDefault
	 * @param context
	 */
	private TableRow getRadioRow(String field, String[] options, String id, int mDefault, Context context){
		TableRow tablerow = new TableRow(context);
		TableRow.LayoutParams rowViewp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		TextView display = new TextView(context);
		display.setPadding(3, 3, 3, 3);
		display.setTextSize(14);	
		display.setText(field);
		display.setTag(id + "_tv");
		display.setGravity(Gravity.CENTER_VERTICAL);
		
		// The group carries the field id; each button inside it is tagged id + "_" + index, e.g.
		// "x_0" and "x_1".
		RadioGroup grp = new RadioGroup(context);
		grp.setTag(id);
		grp.setOrientation(RadioGroup.HORIZONTAL);
		
		LinearLayout.LayoutParams radioViewp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		radioViewp.setMargins(0, 0, fiveDpToPixels * 2, 0);
		
		for(int i=0; i<options.length; i++){
			RadioButton rButton = new RadioButton(context);
			rButton.setText(options[i]);
			rButton.setTag(id + "_" + i);
			rButton.setLayoutParams(radioViewp);
			rButton.setEnabled(enabled);
			grp.addView(rButton);
			// The option whose index equals mDefault is the only one checked; a negative default
			// checks none.
			if(i == mDefault) rButton.setChecked(true);
		}
		
		tablerow.addView(display, rowViewp);
		tablerow.addView(grp, rowViewp);
		return tablerow;
	}
	
	//getter
	public boolean[] returnUsedDefaultArray(){
		// Returns the field itself rather than a copy, and it holds spinner results only after
		// buildView has run.
		return defaultsUsed;
	}

}
