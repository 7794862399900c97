/*
 * Builds a scrollable add or edit form from parallel JSON descriptions keyed by field id. The
 * constructor only stores its inputs. buildView resolves theme colours and a 5 dp pixel unit, then
 * builds a heading bar with Add, or with Save and Delete. It then walks ids in order and, by each
 * id's type code, asks one of the private row builders for TableRows that hold a label and an
 * input view. The row builders are called only from buildView, after it has set the pixel and
 * colour fields they read. Spinner rows record in defaultsUsed whether their default matched an
 * entry, and returnUsedDefaultArray hands that object back after building.
 */
package com.lorrilia.adapters;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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

import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditAdapter
{
	
	/*Fields and Arrays*/
	public static final int none =0;
	/**
	 * Row type codes looked up per id in types; buildView's switch has no case for none (0) or any
	 * unknown code, so such ids produce no row.
	 */
	public static final int text = 1;
	public static final int edit = 2;
	public static final int spinner = 3;
	public static final int button = 4;
	public static final int editarea=5;
	public static final int radio=6;
	/**
	 * Values for currentMode; addMode gives an Add button, and any other value gives the Save and
	 * Delete layout.
	 */
	public static final int addMode=10;
	public static final int editMode=20;
	private boolean enabled=true;
	/**
	 * defaults holds each spinner's default entry text or each radio's default index; defaultsUsed
	 * is filled by getSpinnerRow with true or false per spinner id.
	 */
	private JSONObject defaults	= new JSONObject();
	private JSONObject defaultsUsed	= new JSONObject();
	private JSONObject displayFields = new JSONObject();
	/**
	 * Order of ids decides row order; every id must also appear in types, and in displayFields and
	 * data unless its type is none.
	 */
	private String [] ids = new String[0];
	private JSONObject types = new JSONObject();
	/**
	 * Maximum input length per edit or editarea id, where 0 means no limit.
	 */
	private JSONObject characterLimits = new JSONObject();
	private final JSONObject data;
	private final int currentMode;
	/**
	 * Both are set at the start of buildView, so they hold 0 until the first build.
	 */
	private int fiveDpToPixels;
	private int secondaryColor;
	private final View specialRightHeadingView;
	/**
	 * When true in edit mode, the special view sits beside Delete; when false it is left out of
	 * the edit heading.
	 */
	private boolean specialViewAlawaysVisible=false;
	/**
	 * Added below the body only when non-null; nothing in this class assigns it, so it stays null
	 * here.
	 */
	private View extraView;
	
	/**
	 * Controller for inserting Fields and Data into the UI
	 * @param displayFields JSONObject keyed by ids to values
	 * @param ids ordered list of ids
	 * @param types JSONObject keyed by ids to type 
	 * @param data JSONObject keyed by ids to data values
	 * @param currentMode Mode to set the add/edit button to
	 * @param specialRightHeadingView optional View shown on the right of the heading row
	 */
	public AddEditAdapter(
			JSONObject displayFields,
			String [] ids,
			JSONObject types,
			JSONObject data,
			JSONObject defaults,
			int currentMode,
			JSONObject characterLimits,
			boolean de,
			View specialRightHeadingView,
			boolean specialViewAlawaysVisible,
			boolean enabled
	)
	{
		// The JSON objects and the ids array are kept as given, not copied, so later changes by
		// the caller show up in the next buildView.
		this.displayFields=displayFields;
		this.ids=ids;
		this.types=types;
		this.data=data;
		this.defaults=defaults;
		// Starts empty for this instance; only spinner rows with a non-null default add entries.
		defaultsUsed=new JSONObject();
		this.currentMode=currentMode;
		this.characterLimits=characterLimits;
		this.specialRightHeadingView=specialRightHeadingView;
		this.specialViewAlawaysVisible=specialViewAlawaysVisible;
		this.enabled=enabled;
	}

	/**
	 * Returns a ScrollView wrapping a vertical LinearLayout that holds the heading table, the body
	 * table and, if set, extraView. Throws JSONException when an id lacks an entry its type
	 * requires.
	 */
	public View buildView (Context context) throws JSONException
	{
		// One TypedValue is reused, so topRowBgColor must be copied out of t.data before the
		// second resolveAttribute overwrites it.
		TypedValue t =new TypedValue();
		context.getTheme().resolveAttribute(R.attr.topBarColor, t,true);
		int topRowBgColor = t.data;
		// Every row builder derives its padding and margins from this unit, for example 5 dp
		// doubled to 10 dp of label padding.
		fiveDpToPixels=(int) TechAnywhereDroid.dipToPixels(context, 5);
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, t,true);
		secondaryColor=t.data;
		ScrollView sv =new ScrollView(context);
		final LinearLayout ll = new LinearLayout(context);
		ll.setTag("llayout");
		android.widget.LinearLayout.LayoutParams llParams= new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		android.widget.LinearLayout.LayoutParams tableParams= new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		// Each body row gets full width and wraps its height.
		android.widget.TableLayout.LayoutParams tablerowParams= new android.widget.TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		android.widget.TableRow.LayoutParams labelParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		android.widget.TableRow.LayoutParams contentParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.FILL_PARENT);
		labelParams.gravity=Gravity.LEFT;
		contentParams.gravity=Gravity.RIGHT;
		// Body table gets twice the unit left and right and one unit top and bottom.
		tableParams.setMargins(fiveDpToPixels*2, fiveDpToPixels, fiveDpToPixels*2, fiveDpToPixels);
		ll.setMinimumHeight(fiveDpToPixels);
		ll.setOrientation(LinearLayout.VERTICAL);
		TableLayout addEditBtnBar = new TableLayout(context);
		addEditBtnBar.setTag("topButtonBar");
		addEditBtnBar.setBackgroundColor(topRowBgColor);
		// Stretching column 1 pushes the right-hand heading view, and every row's second view, to
		// the right edge.
		addEditBtnBar.setColumnStretchable(1, true);
		addEditBtnBar.setPadding(fiveDpToPixels, fiveDpToPixels, fiveDpToPixels, fiveDpToPixels);
		TableRow headingRows= new TableRow(context);
		final Button btnLeft = new Button(context);
			btnLeft.setTag("btnLeft");
			// In add mode btnRight is created but never added, so only btnLeft appears.
			btnLeft.setEnabled(enabled);
		final Button btnRight = new Button(context);
		if(this.currentMode==addMode)
		{
			btnLeft.setText("Add");
			headingRows.addView(btnLeft,labelParams);
			// In add mode the special view is shown whenever it exists, whatever
			// specialViewAlawaysVisible says.
			if(specialRightHeadingView!=null)headingRows.addView(specialRightHeadingView,contentParams);
		}
		else
		{
			LinearLayout deleteAndViewRow= new LinearLayout(context);
			btnLeft.setText("Save");
			headingRows.addView(btnLeft,labelParams);
			btnRight.setText("Delete");
			btnRight.setTag("btnRight");
			btnRight.setEnabled(enabled);
			// Edit mode shows the special view only when both present and flagged; otherwise
			// Delete alone fills the right cell.
			if(specialRightHeadingView!=null && specialViewAlawaysVisible)
			{
				LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
				// The right margin separates the special view from Delete by one unit.
				layoutParams.setMargins(0, 0, fiveDpToPixels, 0);
				//keep the link button always next to delete
				deleteAndViewRow.setOrientation(LinearLayout.HORIZONTAL);
				deleteAndViewRow.addView(specialRightHeadingView,layoutParams);
				deleteAndViewRow.addView(btnRight);
				headingRows.addView(deleteAndViewRow,contentParams);				
			}
			else{
				headingRows.addView(btnRight,contentParams);
			}
		}
		addEditBtnBar.addView(headingRows,tablerowParams);
		TableLayout body = new TableLayout(context);
		body.setTag("addEditAdapterBodyTable");
		// Column 1 holds the input views, so stretching it lets them take the remaining width.
		body.setColumnStretchable(1, true);
		for(int currentId=0;currentId<this.ids.length;currentId++)
		{
			// For type none, obj stays this placeholder and data is never read for that id.
			Object obj =new Object();
			String id=this.ids[currentId];
			// A missing id in types throws here and aborts the whole build.
			int type=this.types.getInt(id);
			if(type!=none){obj=this.data.get(id);}
			switch(type)
			{
				case text:
					// data values must be String for text, edit, button and editarea types and
					// String[] for spinner and radio, otherwise the cast throws
					// ClassCastException.
					String stringValue =(String) obj;
					body.addView(getTextRow(this.displayFields.getString(id),stringValue,this.ids[currentId],context),tablerowParams);
					break;
				case edit:
					stringValue =(String) obj;
					// characterLimits must contain every edit and editarea id, even when its limit
					// is 0.
					body.addView(getEditRow(this.displayFields.getString(id),stringValue,this.ids[currentId],context,this.characterLimits.getInt(id)),tablerowParams);
					break;
				case spinner:
					String [] strings=(String[])obj;
					// defaults must hold a string for each spinner id, or getString throws.
					body.addView(getSpinnerRow(this.displayFields.getString(id),strings,this.ids[currentId],this.defaults.getString(id),context,currentId),tablerowParams);
					break;	
				case button:
					stringValue =(String) obj;
					body.addView(getButtonRow(this.displayFields.getString(id),stringValue,this.ids[currentId],context),tablerowParams);
					break;
				case editarea:
					stringValue =(String) obj;
					// An edit area yields two rows, a full-width label and below it a full-width
					// box, added in that order.
					TableRow [] editareaRows=getEditAreaRows(this.displayFields.getString(id),stringValue,this.ids[currentId],context,this.characterLimits.getInt(id));
					body.addView(editareaRows[0],tablerowParams);
					body.addView(editareaRows[1],tablerowParams);
					break;
				case radio:	
					strings=(String[])obj;
					// The radio default is an index into strings, not a label.
					body.addView(getRadioRow(this.displayFields.getString(id),strings,this.ids[currentId],this.defaults.getInt(id),context),tablerowParams);
					break;
			}
		}
		// Heading bar goes first so it sits above the form body.
		ll.addView(addEditBtnBar,llParams);
		ll.addView(body,tableParams);
		if (extraView!=null)
		{
			android.widget.LinearLayout.LayoutParams extraViewParams= new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.addView(extraView,extraViewParams);
			sv.addView(ll);
		}
		else{
			// A ScrollView accepts a single direct child, so all content goes inside ll.
			sv.addView(ll);	
		}
		return sv;
	}
	/**
	 * Label on the left, read-only value on the right in the theme's secondary text colour; the
	 * value view carries the bare id as its tag and the label carries id plus "_tv", the tag
	 * scheme every row builder follows.
	 */
	private TableRow getTextRow(String display, String value,String id, Context context)
	{
		TableRow tr= new TableRow(context);
		android.widget.TableRow.LayoutParams tableParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		final TextView tv = new TextView(context);
		final TextView tv2 = new TextView(context);
		tv.setPadding(0, fiveDpToPixels, fiveDpToPixels*2, fiveDpToPixels);
		tv.setTextSize(14);
		tv.setTag(id+"_tv");
		tv2.setPadding(0, fiveDpToPixels, 0, fiveDpToPixels);
		tv2.setTextSize(14);
		tv2.setTextColor(this.secondaryColor);
		tv.setText(display);
		tv2.setText(value);
		tv2.setTag(id);
		// Zero width leaves the value's size to the stretchable second column rather than to its
		// text length.
		tv2.setWidth(0);
		tr.addView(tv,tableParams);
		tr.addView(tv2,tableParams);
		return tr;
	}
	/**
	 * Builds a label and a single-line EditText prefilled with value, disabled when enabled is
	 * false.
	 */
	private TableRow getEditRow(String display, String value,String id,Context context,int charLimit)
	{
		TableRow tr= new TableRow(context);
		android.widget.TableRow.LayoutParams labelParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity=Gravity.CENTER_VERTICAL;
		android.widget.TableRow.LayoutParams contentParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, fiveDpToPixels, fiveDpToPixels*2, fiveDpToPixels);
		final TextView tv = new TextView(context);
		final EditText et =new EditText(context);
		tv.setPadding(0, fiveDpToPixels, 0, fiveDpToPixels);
		tv.setTextSize(14);
		tv.setText(display);
		tv.setTag(id+"_tv");
		et.setTag(id);
		et.setText(value);
		et.setWidth(0);
		et.setEnabled(enabled);
		// A limit of 0 adds no filter; for example 30 makes the field refuse input beyond 30
		// characters.
		if(charLimit!=0 ) et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charLimit) });
		tr.addView(tv,labelParams);
		tr.addView(et,contentParams);
		return tr;
	}
	/**
	 * Returns two rows, index 0 the label and index 1 a multi-line EditText, both spanning the
	 * body's two columns.
	 */
	private TableRow[] getEditAreaRows(String display, String value,String id,Context context,int charLimit)
	{
		TableRow [] trs =new TableRow [2];
		TableRow labelRow= new TableRow(context);
		TableRow contentRow= new TableRow(context);
		android.widget.TableRow.LayoutParams params= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		
		// Span 2 lets each single view cover both columns instead of only the label column.
		params.span=2;
			final TextView tv = new TextView(context);
			final EditText et =new EditText(context);
			tv.setPadding(3, 3, 3, 3);
			tv.setTextSize(14);
			tv.setText(display);
			tv.setTag(id+"_tv");
			et.setTag(id);
			et.setText(value);
			// Six lines minimum, with text anchored at the top so it starts at the first line.
			et.setMinLines(6);
			et.setGravity(Gravity.TOP);
			et.setEnabled(enabled);
			if(charLimit!=0 ) et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charLimit) });
			labelRow.addView(tv,params);
			contentRow.addView(et,params);
			trs[0]=labelRow;
			trs[1]=contentRow;
			return trs;
	}
	/**
	 * Fills a Spinner with values and selects defaultTerm. The number argument is passed in by
	 * buildView but not read here.
	 */
	private TableRow getSpinnerRow(String display, String[] values,String id,String defaultTerm,Context context,int number) throws JSONException
	{
		TableRow tr= new TableRow(context);
		android.widget.TableRow.LayoutParams labelParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity=Gravity.CENTER_VERTICAL;
		android.widget.TableRow.LayoutParams contentParams= new android.widget.TableRow.LayoutParams(0,TableLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, fiveDpToPixels*2, 0, fiveDpToPixels*2);
		final TextView tv = new TextView(context);
		
			tv.setPadding(0, fiveDpToPixels, fiveDpToPixels*2, fiveDpToPixels);
			tv.setTextSize(14);
			tv.setText(display);
			tv.setTag(id+"_tv");
			tv.setGravity(Gravity.CENTER_VERTICAL);
		// The R.layout.spinner root must be a Spinner for this cast to succeed.
		Spinner sp = (Spinner) View.inflate(context, R.layout.spinner, null);
			sp.setTag(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setEnabled(enabled);
		// Items are added to the adapter after it is attached, so the spinner shows them once the
		// row is drawn.
		for(int i=0;i<values.length;i++)
		{
			adapter.add(values[i]);
		}
		if(defaultTerm!=null)
		{
			// getPosition returns -1 when defaultTerm is not among values; for example values A
			// and B with default B give position 1 and defaultsUsed true for this id.
			int position=adapter.getPosition(defaultTerm);
			if(position==-1)
			{
				this.defaultsUsed.put(id, false);
			}
			else
			{
				this.defaultsUsed.put(id, true);
			}
			sp.setSelection(position);
		}
		tr.addView(tv,labelParams);
		tr.addView(sp,contentParams);
		return tr;
	}
	/**
	 * Label plus a Button whose caption is value, disabled when enabled is false.
	 */
	private TableRow getButtonRow(String display, String value,String id,Context context)
	{
		TableRow tr= new TableRow(context);
		android.widget.TableRow.LayoutParams labelParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity=Gravity.CENTER_VERTICAL;
		android.widget.TableRow.LayoutParams contentParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, fiveDpToPixels, 0, fiveDpToPixels);
		final TextView tv = new TextView(context);
		final Button btn =new Button(context);
		tv.setPadding(0, fiveDpToPixels, fiveDpToPixels*2,fiveDpToPixels);
		tv.setTextSize(14);
		tv.setText(display);
		tv.setTag(id+"_tv");
		btn.setText(value);
		btn.setTag(id);
		btn.setWidth(0);
		btn.setEnabled(enabled);
		tr.addView(tv,labelParams);
		tr.addView(btn,contentParams);
		return tr;
	}
	/**
	 * Builds a horizontal RadioGroup with one button per value; each button is tagged id,
	 * underscore, index, for example id_0 and id_1 for two values.
	 */
	private TableRow getRadioRow(String display, String[] values,String id,int checked,Context context)
	{
		TableRow tr= new TableRow(context);
		android.widget.TableRow.LayoutParams labelParams= new android.widget.TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.FILL_PARENT);
		final TextView tv = new TextView(context);
		tv.setPadding(3, 3, 3, 3);
		tv.setTextSize(14);
		tv.setText(display);
		tv.setTag(id+"_tv");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		RadioGroup rg = new RadioGroup(context);
		rg.setTag(id);
		rg.setOrientation( RadioGroup.HORIZONTAL);
		LinearLayout.LayoutParams contentParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParams.setMargins(0, 0, fiveDpToPixels*2, 0);
		for(int i=0;i<values.length;i++)
		{
			RadioButton rb = new RadioButton(context);
			rb.setText(values[i]);
			rb.setTag(id+"_"+i);
			rb.setLayoutParams(contentParams);
			rb.setEnabled(enabled);
			rg.addView(rb);
			// Only the button whose index equals checked is ticked; for example checked 1 ticks
			// the second value, and an index outside the array ticks none.
			if(i==checked) rb.setChecked(true);
		}
		tr.addView(tv,labelParams);
		tr.addView(rg,labelParams);
		return tr;
	}
	/**
	 * Returns the live object, which is meaningful only after buildView has created the spinner
	 * rows.
	 */
	public JSONObject returnUsedDefaultArray() {
		return this.defaultsUsed;
	}
}
