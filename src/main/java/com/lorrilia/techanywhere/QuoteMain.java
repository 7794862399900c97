/*
 * Shows one quote option of a work order as six swipeable pages: flat rate, scope, labor, material
 * and miscellaneous lines, plus a total page that comes first or last depending on the
 * "totalFirst" extra. QuoteAdapter creates a QuoteFragment for each page from the activity's
 * intent extras, which sit in static fields shared with the nested classes. Each fragment reads
 * its rows from the local SQLite tables, matched by the quote's QuoteScopeRN. Line edits happen in
 * separate activities started for a result. onActivityResult then stores the affected page in
 * refreshIndex and calls notifyDataSetChanged, and getItemPosition answers POSITION_NONE so that
 * page is rebuilt. The total page shows figures from Calculations.quoteSummary, stores an adjusted
 * total and lists discounts through setupDiscountListView.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.lorrilia.adapters.ListViewAltHeadings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class QuoteMain extends BaseFragmentActivity {

	/**
	 * Static so that the static nested fragment and adapter classes can reach the pager; each
	 * onCreate overwrites it, so only the most recently created QuoteMain is referenced.
	 */
	private static ViewPager viewPager;
	/**
	 * Static for the same reason as viewPager: fragment dialog handlers call notifyDataSetChanged
	 * on it after deleting a line.
	 */
	private static QuoteAdapter quoteAdapter;
	private boolean editable;
	private String currentWOId = "";
	private String originalWorkOrderId = "";
	/**
	 * QuoteScopeRN of the quote option shown; it is the parameter of nearly every query in this
	 * activity and its fragments.
	 */
	private String currentQuote = "";
	private int quoteNumber = 1;
	/**
	 * The intent extras, handed unchanged to every page by QuoteAdapter.getItem; fragments also
	 * write "rn", "index" and other keys into the bundle they receive before starting an editor.
	 */
	private static Bundle currentBundle;
	/**
	 * Page position that getItemPosition reports as POSITION_NONE, forcing that page to be
	 * rebuilt; -1 until the first refresh. It is never reset, so the same page is rebuilt again on
	 * every later notifyDataSetChanged until another index is stored.
	 */
	private static int refreshIndex = -1;
	/**
	 * Last scope text known to be in the database; onPageSelected writes the field's text only
	 * when it differs from this, and every save or reload updates it.
	 */
	private static String currentScope;
	/**
	 * Page titles, indexed by pager position and kept in the same order as tags; getCount uses its
	 * length, which is six.
	 */
	private static String [] titles = new String[0];
	/**
	 * View tags, indexed by pager position; each fragment tags its root view with its entry so
	 * findViewWithTag can locate pages that are currently attached.
	 */
	private static String [] tags = new String[0];
	/**
	 * Set in onCreate from the parent quote row; while true, long-click deletion of quote lines is
	 * refused with an error dialog.
	 */
	private static boolean serverQuote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_demo);

		//get infos
		currentBundle = getIntent().getExtras();
		// Keys read here come from the caller's extras; "wo_id", "quote", "editable" and
		// "quoteNumber" are expected to be present.
		currentWOId = currentBundle.getString("wo_id");
		originalWorkOrderId = (currentBundle.containsKey("original_wo_id")) ? currentBundle.getString("original_wo_id") : "";
		currentQuote = currentBundle.getString("quote");
		editable = currentBundle.getBoolean("editable");
		quoteNumber = currentBundle.getInt("quoteNumber");
		// An absent "totalFirst" key means the total page goes last.
		boolean totalFirst = (currentBundle.containsKey("totalFirst")) ? currentBundle.getBoolean("totalFirst") : false;

		final ArrayList<String> titlesList = new ArrayList<String>();
		titlesList.add(getString(R.string.FlatRate));
		titlesList.add(getString(R.string.ScopeOfService));
		titlesList.add(getString(R.string.Labor));
		titlesList.add(getString(R.string.Material));
		titlesList.add(getString(R.string.Miscellaneous));
		// Putting Total at index 0 shifts every other title up by one; this order has to match
		// tagsList below and the index constants chosen in QuoteFragment.onCreateView.
		if(totalFirst)
			titlesList.add(0, getString(R.string.Total));
		else
			titlesList.add(getString(R.string.Total));
		// Passing the empty array lets toArray allocate a new array of the right size, so the
		// static arrays are replaced on each onCreate.
		titles = titlesList.toArray(titles);

		final ArrayList<String> tagsList = new ArrayList<String>();
		tagsList.add("flat_rate_view");
		tagsList.add("scope_view");
		tagsList.add("labor_view");
		tagsList.add("material_view");
		tagsList.add("misc_view");
		if(totalFirst)
			tagsList.add(0, "total_view");
		else
			tagsList.add("total_view");
		tags = tagsList.toArray(tags);

		quoteAdapter = new QuoteAdapter(getSupportFragmentManager());

		// The inner query finds the parent RN of this quote option, and the outer query fetches
		// that parent quote row.
		String sql = "SELECT * FROM wo_parent_quote_list WHERE RN = (SELECT ParentRN FROM wo_quote_list WHERE QuoteScopeRN = ?)";
		Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery(sql, new String []{currentQuote});
		if (c.moveToFirst())
		{
			// Column 4 is taken by position from SELECT *, so this depends on the column order of
			// wo_parent_quote_list.
			String quoteStr = c.getString(4);

			// Any stored value other than "0" marks the quote as a server quote. When no parent
			// row is found, serverQuote keeps its previous static value.
			if (!quoteStr.equals("0"))
				serverQuote = true;
			else
				serverQuote = false;
		}
		c.close();

		{
			//set text color of title strip corresponding to theme's top bar color
			TypedValue typedValue = new TypedValue();
			// resolveAttribute with resolveRefs true follows references, so typedValue.data holds
			// the final color of the theme attribute.
			getTheme().resolveAttribute(R.attr.topBarTextColor, typedValue, true);
			final int topBarTextColor = typedValue.data;
			((PagerTitleStrip)findViewById(R.id.pager_title_strip)).setTextColor(topBarTextColor);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(quoteAdapter);
		//when user flips page we save a changed scope, or update the totals on the last total screen
		final boolean totalFirstFinal = totalFirst;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int currentPosition) {
				// With the Total page last, scope sits at index 1, so 0 and 2 are the pages a
				// swipe away from scope lands on; with totalFirst they are 1 and 3. Arriving at
				// any of them saves a changed scope.
				switch(currentPosition)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				{
					// The pager keeps only pages next to the current one attached, so this returns
					// null once the scope page is further away, and no save happens then.
					View scopeView = viewPager.findViewWithTag("scope_view"); 
					if(scopeView != null && editable)
					{
						// The EditText only exists in the editable scope layout, which is why
						// editable is checked first.
						String newScope = ((EditText) scopeView.findViewById(R.id.scope_field)).getText().toString();
						//updated once user leaves the page
						if(!newScope.equals(currentScope))
						{
							newScope = newScope.replace("|", "");
							// The update is matched only by QuoteScopeRN, the same as in
							// saveScope.
							String sql = "UPDATE wo_quote_list SET Scope = ? WHERE QuoteScopeRN = ?";
							String [] whereArgs = new String[] {newScope, currentQuote};
							TechAnywhereDroid.getDatabase(QuoteMain.this).execSQL(sql, whereArgs);
							// The stored, pipe-free text becomes the new baseline for the next
							// comparison.
							currentScope = newScope;
							Toast.makeText(QuoteMain.this, R.string.ScopeUpdateSuccessfully, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
				// Position 5 is the Total page only when it is last; with totalFirst, position 5
				// is the miscellaneous page, so nothing is recalculated.
				case 5:
				{
					if(!totalFirstFinal)
					{
						View totalScreen = viewPager.findViewWithTag("total_view");
						// Recomputes the totals on arrival so edits made on other pages show up
						// without rebuilding the page.
						updateQuoteTotals(totalScreen);
					}
					break;
				}
				}
			}
		});

		// quoteNumber is turned into a string and placed in the title format.
		setTitle(getString(R.string.quoteMainTitle, quoteNumber+""));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The technician id and configs live in static fields of TechAnywhereDroid, which do not
		// survive a process restart, so they are put into the saved state.
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the values saved in onSaveInstanceState before any page reads
		// TechAnywhereDroid.configs again.
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		// Home finishes with homeResult, the same code that onActivityResult passes up when a
		// child returns it, so the whole stack of screens can close.
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Builds one pager page; its "position" argument selects which query, layout and listeners are
	 * used, and the "bundle" argument carries the activity's extras.
	 */
	public static class QuoteFragment extends Fragment {
		private boolean editable;
		/**
		 * Set on each onCreateView from totalFirst; they map page roles to pager positions and are
		 * compared with localPosition throughout.
		 */
		private int FLAT_RATE_SCREEN_INDEX, SCOPE_SCREEN_INDEX, LABOR_SCREEN_INDEX, MATERIAL_SCREEN_INDEX, MISCELLANEOUS_SCREEN_INDEX, TOTAL_SCREEN_INDEX;
		private String currentWOId = "";
		private String originalWorkOrderId = "";
		private String currentEquipId = "";
		private String currentQuote = "";
		private int quoteNumber;
		private boolean newQuote;
		/**
		 * RN value of each displayed row, indexed by list position; click and long-click handlers
		 * turn a list position into a database row through it.
		 */
		private final ArrayList<String> uid= new ArrayList<String>();

		/**
		 * Pager position from the arguments; it stays -1 until onCreateView runs, and
		 * getItemPosition treats a negative value as POSITION_NONE.
		 */
		private int position = -1;
		/**
		 * Re-entry guard shared by two handlers: the scope TextWatcher sets it while it rewrites
		 * the text itself, and the update-total button sets it to block repeated submissions.
		 */
		private boolean hasClicked = false;
		private int process = -1;
		/**
		 * descriptions, descriptionsNonEditable, images and classes are parallel arrays indexed by
		 * pager position, filled in the order matching totalFirst.
		 */
		private String[] descriptions;
		private String[] descriptionsNonEditable;
		/**
		 * The Total entry is -1 because no image is set on the total page.
		 */
		private int[] images;
		/**
		 * Activity opened for a page when an entry is added or clicked; the Total entry opens
		 * SummaryQuote.
		 */
		private Class [] classes;

		public int getPosition()
		{
			return position;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.basic, container, false);

			//get infos
			Bundle args = getArguments();
			// Values are read from the shared extras bundle rather than from fragment fields of
			// the activity, since this static class has no reference to them.
			final Bundle activityCurrentBundle = args.getBundle("bundle");
			currentWOId = activityCurrentBundle.getString("wo_id");
			originalWorkOrderId = (activityCurrentBundle.containsKey("original_wo_id")) ? activityCurrentBundle.getString("original_wo_id") : "";
			currentEquipId = activityCurrentBundle.getString("equip_id");
			currentQuote = activityCurrentBundle.getString("quote");
			editable = activityCurrentBundle.getBoolean("editable");
			newQuote = activityCurrentBundle.getBoolean("originNewQuote");
			quoteNumber = activityCurrentBundle.getInt("quoteNumber");
			boolean totalFirst = (activityCurrentBundle.containsKey("totalFirst")) ? activityCurrentBundle.getBoolean("totalFirst") : false;
			position = args.getInt("position");
			process = args.getInt("process");

			int localPosition = position;

			// With totalFirst every list page moves up one position and Total takes 0; the four
			// arrays below follow the same order.
			if(totalFirst)
			{
				FLAT_RATE_SCREEN_INDEX = 1;
				SCOPE_SCREEN_INDEX = 2;
				LABOR_SCREEN_INDEX = 3;
				MATERIAL_SCREEN_INDEX = 4;
				MISCELLANEOUS_SCREEN_INDEX = 5;
				TOTAL_SCREEN_INDEX = 0;

				descriptions = new String[]{getString(R.string.QuoteSummary), getString(R.string.FlatRateQuoteDescription), getString(R.string.EnterScopeOfService), getString(R.string.PleaseEnterLaborForQuote), getString(R.string.PleaseEnterMaterialForQuote), getString(R.string.PleaseEnterMiscellaneousForQuote)};
				descriptionsNonEditable = new String[]{getString(R.string.QuoteSummary), getString(R.string.FlatRatesForQuoteOption), getString(R.string.ScopeOfService), getString(R.string.LaborForQuoteOption), getString(R.string.MaterialForQuoteOption), getString(R.string.MiscellaneousForQuoteOption)};
				images = new int[]{-1, R.drawable.flatrate, R.drawable.purchaseorder, R.drawable.labor, R.drawable.material, R.drawable.misc};
				classes = new Class[] {SummaryQuote.class, FlatRateEditQuote.class, LaborEditQuote.class, LaborEditQuote.class, MaterialEditQuote.class, MiscellaneousEditQuote.class};
			}
			else
			{
				FLAT_RATE_SCREEN_INDEX = 0;
				SCOPE_SCREEN_INDEX = 1;
				LABOR_SCREEN_INDEX = 2;
				MATERIAL_SCREEN_INDEX = 3;
				MISCELLANEOUS_SCREEN_INDEX = 4;
				TOTAL_SCREEN_INDEX = 5;

				descriptions = new String[]{getString(R.string.FlatRateQuoteDescription), getString(R.string.EnterScopeOfService), getString(R.string.PleaseEnterLaborForQuote), getString(R.string.PleaseEnterMaterialForQuote), getString(R.string.PleaseEnterMiscellaneousForQuote), getString(R.string.QuoteSummary)};
				descriptionsNonEditable = new String[]{getString(R.string.FlatRatesForQuoteOption), getString(R.string.ScopeOfService), getString(R.string.LaborForQuoteOption), getString(R.string.MaterialForQuoteOption), getString(R.string.MiscellaneousForQuoteOption), getString(R.string.QuoteSummary)};
				images = new int[]{R.drawable.flatrate, R.drawable.purchaseorder, R.drawable.labor, R.drawable.material, R.drawable.misc, -1};
				classes = new Class[] {FlatRateEditQuote.class, LaborEditQuote.class, LaborEditQuote.class, MaterialEditQuote.class, MiscellaneousEditQuote.class, SummaryQuote.class};
			}

			String query; 
			String [] params;

			Cursor cursor;

			// Every list query returns RN as its last column; it is split off below into uid and
			// not displayed.
			if (localPosition == FLAT_RATE_SCREEN_INDEX)
			{
				query = "SELECT Quantity, FlatRateId AS [Flat Rate], Description, RN FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
				params = new String[] {currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else if (localPosition == SCOPE_SCREEN_INDEX)
			{
				query = "SELECT Scope FROM wo_quote_list WHERE QuoteScopeRN = ?";
				params = new String[] {currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else if (localPosition == LABOR_SCREEN_INDEX)
			{
				query = "SELECT Hours, LaborTypeId AS [Labor Rate], Description, RN FROM wo_quote_labor_list WHERE QuoteScopeRN = ?";
				params = new String [] {currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else if (localPosition == MATERIAL_SCREEN_INDEX)
			{
				// The inner join with static_part_list supplies the part number and description,
				// so material lines without a matching part row are not listed.
				query = "SELECT Quantity, static_part_list.[Part Number], static_part_list.Description, RN FROM wo_quote_material_list, static_part_list WHERE QuoteScopeRN = ? AND wo_quote_material_list.PartNumber = static_part_list.PartNumberRN";
				params = new String []{currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else if (localPosition == MISCELLANEOUS_SCREEN_INDEX)
			{
				query = "SELECT Quantity, OtherRateId AS [Other Rate], Description, RN FROM wo_quote_other_list WHERE QuoteScopeRN = ?";
				params = new String []{currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else if (localPosition == TOTAL_SCREEN_INDEX)
			{
				query = "SELECT Total FROM wo_quote_list WHERE QuoteScopeRN = ?";
				params = new String []{currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);
			}
			else
				return rootView;

			final List<String[]> rowsList= new LinkedList<String[]>();
			String[] headers = cursor.getColumnNames();
			int [] sizeFactor = new int [cursor.getColumnCount()];

			if(cursor.moveToFirst())
			{
				// Scope and Total read their single values later, so their rows are not collected
				// here.
				if((localPosition != TOTAL_SCREEN_INDEX) && (localPosition != SCOPE_SCREEN_INDEX))
				{
					while(!cursor.isAfterLast())
					{
						// One slot shorter than the column count so RN stays out of the displayed
						// row; for the labor query the row holds Hours, Labor Rate and
						// Description, and RN goes to uid.
						String[] tmpStr = new String[cursor.getColumnCount()-1];
						for (int i = 0; i < cursor.getColumnCount()-1; i++)
						{
							tmpStr[i] = cursor.getString(i);
						}
						// Cursor positions run from 0 upward, so inserting at getPosition appends
						// and keeps uid aligned with rowsList.
						uid.add(cursor.getPosition(), cursor.getString(cursor.getColumnCount()-1));
						rowsList.add(tmpStr);
						cursor.moveToNext();
					}
				}
			}

			final boolean totalFirstCopy = totalFirst;
			final ListView quoteListView = (ListView)rootView.findViewById(R.id.quoteLV);

			{
				//set a divider between all items in the top bar color
				int colorToUse = TechAnywhereDroid.getTopBarColor(getActivity());
				// A gradient in one color gives a solid 1-pixel divider in the top bar color.
				int []colors = {colorToUse, colorToUse, colorToUse};
				GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				quoteListView.setDivider(divider);
				quoteListView.setDividerHeight(1);

			}

			quoteListView.setTextFilterEnabled(true);
			quoteListView.setScrollingCacheEnabled(false);

			// Create the list adapter
			ListTableAdapter listTableAdapter = new ListTableAdapter(getActivity(), headers, rowsList, sizeFactor);
			// Set this adapter to feed the List view.
			quoteListView.setAdapter(listTableAdapter);


			//list screens open an entry on click and remove it on long click; scope and total do not
			if((localPosition != SCOPE_SCREEN_INDEX) && (localPosition != TOTAL_SCREEN_INDEX))
			{
				// Captured into a final local for the anonymous listeners below.
				final int index = localPosition;
				final Bundle currentBundle = activityCurrentBundle;

				quoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View selectedView, int selectedPosition, long selectedId)
					{
						// A row whose RN is null cannot be opened.
						if(uid.get(selectedPosition) != null)
						{
							String rn = uid.get(selectedPosition);
							// Tells the editor which row ("rn") and which page ("index") it is
							// editing, along with the current editable flag and quote number.
							currentBundle.putString("rn", rn);
							currentBundle.putInt("index", index);
							currentBundle.putBoolean("editable", editable);
							currentBundle.putInt("quoteNumber", quoteNumber);

							// classes[index] picks the editor activity for this page, for example
							// FlatRateEditQuote on the flat rate page.
							Intent intent = new Intent(parent.getContext(), classes[index]);
							intent.putExtras(currentBundle);
							startActivityForResult(intent, 0);
						}
					}
				});

				final int finalIndex = index;
				quoteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {

						// Server quotes cannot lose lines, so no deletion check or confirmation is
						// shown.
						if(serverQuote)
						{
							new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.Error)
							.setMessage(R.string.ServerQuoteCannotBeModified)
							.setNeutralButton(R.string.OK, null).setCancelable(false).show();

							return true;
						}

						// Row identity of the long-pressed entry; each branch below first asks the
						// matching editor class whether it may be deleted.
						final String passedInRN = uid.get(position);

						if(finalIndex == FLAT_RATE_SCREEN_INDEX)
						{
							//first check if we can remove the line
							if(editable && FlatRateEditQuote.checkFlatRateQuoteLineForDeletion(getActivity(), passedInRN))
							{
								new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Confirm)
								.setMessage(R.string.ConfirmRemoveFlatRateQuoteQuestion)
								.setPositiveButton(R.string.YES,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Flat rate deletion also takes the work order, equipment
										// and quote ids, unlike the other line types.
										FlatRateEditQuote.deleteFlatRateQuoteEntry(getActivity(), passedInRN, currentWOId, currentEquipId, currentQuote);
										
										//Refresh scope
										refreshIndex = FLAT_RATE_SCREEN_INDEX;
										// Flat rate deletion can change the scope, so the flat rate
										// page is rebuilt and the visible scope field is reloaded.
										quoteAdapter.notifyDataSetChanged();
										View view = viewPager.findViewWithTag("scope_view");
										if(view != null)
										{
											String sql = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
											String [] params = {currentQuote};
											Cursor cursor5 = TechAnywhereDroid.getDatabase(getContext()).rawQuery(sql, params);
											String scope="";
											
											if (cursor5.moveToFirst())
											{
												scope = cursor5.getString(0);
											}
											
											((EditText) view.findViewById(R.id.scope_field)).setText(scope);
											// Matching currentScope to the reloaded text keeps
											// onPageSelected from writing the old field content
											// back over it.
											currentScope = scope;
											cursor5.close();

										}
										
									}}).setNegativeButton(R.string.NO, null).show();
							}
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.FlatRateQuoteLineCannotBeDeletedTransmitted)
								.setNeutralButton(R.string.OK, null).show();
							}
						}



						else if(finalIndex == LABOR_SCREEN_INDEX)
						{
							//first check if we can remove the line
							if(editable && LaborEditQuote.checkLaborQuoteLineForDeletion(getActivity(), passedInRN))
							{
								new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Confirm)
								.setMessage(R.string.RemoveLaborQuoteLineQuestion)
								.setPositiveButton(R.string.YES,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										LaborEditQuote.deleteLaborQuoteEntry(getActivity(), passedInRN);
										
										// Only the labor page is rebuilt; the same pattern follows
										// for material and miscellaneous.
										refreshIndex = LABOR_SCREEN_INDEX;
										quoteAdapter.notifyDataSetChanged();
									}}).setNegativeButton(R.string.NO, null).show();
							}
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.LaborQuoteLineCannotBeDeletedTransmitted)
								.setNeutralButton(R.string.OK, null).show();
							}
						}




						else if(finalIndex == MATERIAL_SCREEN_INDEX)
						{
							//first check if we can remove the line
							if(editable && MaterialEditQuote.checkMaterialQuoteLineForDeletion(getActivity(), passedInRN))
							{
								new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Confirm)
								.setMessage(R.string.confirmMaterialQuoteRemovalLineMessage)
								.setPositiveButton(R.string.YES,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MaterialEditQuote.deleteMaterialQuoteEntry(getActivity(), passedInRN);
										
										refreshIndex = MATERIAL_SCREEN_INDEX;
										quoteAdapter.notifyDataSetChanged();
									}}).setNegativeButton(R.string.NO, null).show();
							}
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.MaterialQuoteLineCannotBeDeletedTransmitted)
								.setNeutralButton(R.string.OK, null).show();
							}
						}



						else if(finalIndex == MISCELLANEOUS_SCREEN_INDEX)
						{
							//first check if we can remove the line
							if(editable && MiscellaneousEditQuote.checkMiscQuoteLineForDeletion(getActivity(), passedInRN))
							{
								new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Confirm)
								.setMessage(R.string.RemoveMiscellaneousQuoteLineQuestion)
								.setPositiveButton(R.string.YES,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MiscellaneousEditQuote.deleteMiscQuoteEntry(getActivity(), passedInRN);
										
										refreshIndex = MISCELLANEOUS_SCREEN_INDEX;
										quoteAdapter.notifyDataSetChanged();
									}}).setNegativeButton(R.string.NO, null).show();
							}
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.MiscellaneousQuoteLineCannotBeDeletedTransmitted)
								.setNeutralButton(R.string.OK, null).show();
							}
						}


						// Returning true consumes the long press in every branch, so no item click
						// follows it.
						return true;
					}});

			}
			else if(localPosition == SCOPE_SCREEN_INDEX)
			{
				//User enters Scope on this screen
				if(editable)
					rootView = inflater.inflate(R.layout.quote_scope, container, false);
				else
					rootView = inflater.inflate(R.layout.quote_scope_noneditable, container, false);

				// The cursor from the first scope query is closed and replaced by one that also
				// returns the Unit Down column.
				cursor.close();
				query = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
				params = new String[]{currentQuote};
				cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, params);

				String scope = "";
				if(cursor.moveToFirst())
				{
					scope = cursor.getString(0);
				}
				
				// Baseline for onPageSelected's change detection.
				currentScope = scope;

				//set unit down checkbox
				CheckBox unitDownCheckbox = (CheckBox)rootView.findViewById(R.id.quote_unit_down_checkbox);
				// The listener is attached before setChecked below, so restoring a stored "y" also
				// runs this UPDATE and writes "y" again.
				unitDownCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checked) {
						// Unlike the scope updates, this one also matches the work order and
						// equipment ids.
						String query = "UPDATE wo_quote_list SET [Unit Down] = ? WHERE [Work Order Id] = ? AND EquipmentId = ? AND QuoteScopeRN = ?";
						String[] params = new String[]{"n", currentWOId, currentEquipId, currentQuote};

						// Unchecked stores "n"; checked replaces the first parameter with "y".
						if(checked)
							params[0] = "y";

						TechAnywhereDroid.getDatabase(getContext()).execSQL(query, params);
					}
				});
				if(cursor.moveToFirst())
				{
					// Compared case-insensitively; any value other than "y" leaves the box
					// unchecked.
					if(cursor.getString(1).toLowerCase(Locale.getDefault()).equals("y"))
						unitDownCheckbox.setChecked(true);

				}

				//hide quote 'unit down' checkbox if quote is not new
				if(!newQuote)
					unitDownCheckbox.setVisibility(View.GONE);


				if(editable)
				{
					//Common Phrase handler
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Lowercased phrase Ids, in the same order as the spinner entries after the
					// blank one; getTextForSpinnerValue matches them against lower(Id).
					final ArrayList<String> ids = new ArrayList<String>();

					//Default first element of spinner
					adapter.add("");
					//only get quote common phrases (sections)
					cursor.close();
					// Only phrases with an empty Sections value or with Sections containing
					// "TA.Quote" are offered.
					query = "SELECT Id, Description FROM static_common_phrase_list WHERE Sections = '' OR Sections LIKE ? ORDER BY lower(Id)";
					cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, new String[]{"%TA.Quote%"});
					if(cursor.moveToFirst())
					{
						while(!cursor.isAfterLast())
						{
							ids.add(cursor.getString(0).toLowerCase(Locale.getDefault()));
							adapter.add("[" + cursor.getString(0) + "] - " + cursor.getString(1));
							cursor.moveToNext();
						}
					}

					final Spinner commonPhrases = (Spinner)rootView.findViewById(R.id.quote_common_phrases);
					commonPhrases.setAdapter(adapter);
					final View parentView = rootView;
					commonPhrases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							//Set text at the cursor position
							if(position != 0)
							{
								// position-1 skips the blank first entry.
								String toInsert = getTextForSpinnerValue(ids.get(position-1), getActivity());
								// Carriage returns in the stored text become newlines in the
								// field.
								toInsert = toInsert.replaceAll("\\r","\n");
								EditText edit = (EditText)parentView.findViewById(R.id.scope_field);

								String text = edit.getText().toString();
								int selected = edit.getSelectionStart();

								// An empty field simply gets the phrase plus a newline.
								if(text.equals(""))
								{
									edit.setText(toInsert+"\n");
								}
								else
								{
									// Replaces the current selection with the phrase and a
									// newline; with text "abc" and the cursor at 1, inserting "XY"
									// gives "aXY\nbc".
									edit.setText(text.substring(0,selected)+toInsert+"\n"+text.substring(edit.getSelectionEnd(), text.length()));
								}
								// Resetting to the blank entry lets the same phrase be picked
								// again; the resulting callback at position 0 does nothing.
								commonPhrases.setSelection(0);
								// Places the cursor after the inserted newline: with the example
								// above it ends at 1+2+1 = 4.
								edit.setSelection(selected+toInsert.length()+1);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					//add TextChangedListener for auto suggest function
					final EditText scopeField = (EditText)rootView.findViewById(R.id.scope_field);
					// When the user types a newline right after a word, the watcher looks that
					// word up as a phrase Id in the TA.WP section and replaces it with the phrase
					// text.
					scopeField.addTextChangedListener( new TextWatcher() {

						@Override
						public void afterTextChanged(Editable arg0) {

							//check if current cursor position has reached '\r' (i.e. return)
							String entireText = scopeField.getText().toString(); //full text in Scope text box
							int cursorPos = scopeField.getSelectionStart(); //current cursor pos within text box
							String beforeCursor = entireText.substring(0, cursorPos); //substring before cursor position

							// hasClicked stops recursion, because setText below triggers
							// afterTextChanged again.
							if(!hasClicked && (beforeCursor.endsWith("\n") || beforeCursor.endsWith("\r")))
							{
								//create string tokens for processing
								beforeCursor = beforeCursor.substring(0, beforeCursor.length()-1); //remove '\r' char at end
								hasClicked = true;
								String afterCursor = entireText.substring(cursorPos);
								// split keeps trailing empty strings, so the last token is exactly
								// what precedes the cursor.
								String[] tokens = beforeCursor.split(" ", -1); //split using our spacing delimiter
								if(tokens.length < 1)
								{
									hasClicked = false;
									return;
								}
								// Text after the last space, which may still span several lines.
								String lastToken = tokens[tokens.length - 1];

								//create the substring that will preceed the inserted text
								tokens = lastToken.split("\n", -1); //split using newline delimiter
								if(tokens.length < 1)
								{
									hasClicked = false;
									return;
								}
								lastToken = tokens[tokens.length - 1];
								beforeCursor = beforeCursor.substring(0, beforeCursor.length() - lastToken.length());

								//now run a query to fetch appropriate 'TA.WP' text based on lastToken value, if any
								String query = "SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections = ?) AND lower(Id) = ?";
								Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery(query, new String[]{"TA.WP", lastToken.toLowerCase(Locale.getDefault())});
								if(cursor.moveToFirst())
								{
									//found a corresponding TA.WP
									//skip it when it has the same length as the lastToken
									if(lastToken.length() == cursor.getString(0).length())
									{
										hasClicked = false;
										cursor.close();
										return;
									}

									//now build the new text value and update textbox
									String toInsert = cursor.getString(0).replaceAll("\\r","\n");
									// Because beforeCursor ends before the token and afterCursor
									// starts after the newline, both the token and the newline are
									// replaced by the phrase.
									String result = beforeCursor + toInsert + afterCursor;
									scopeField.setText(result);

									//lastly, relocate the cursor so it is proper pos in text box (end of updated 'TA.WP' token)
									Selection.setSelection(scopeField.getText(), cursorPos + toInsert.length() - lastToken.length() - 1);
									hasClicked = false;
									cursor.close();
									return;
								}
								else
								{
									//did not find a corresponding 'TA.WP' for the last token so just finish here
									hasClicked = false;
									cursor.close();
									return;
								}
							} //IF check for cursor pos return char
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					});
					
					// Closes the common phrase cursor; the watcher opens and closes its own
					// cursors.
					cursor.close();
				} //if editable (for common phrase handling)

				//cannot edit the scope so just display it
				if(!editable)
				{
					((TextView) rootView.findViewById(R.id.scope_field_tv)).setText(scope);
					// In read-only mode the Unit Down box shows its stored state but cannot be
					// changed.
					unitDownCheckbox.setEnabled(false);
				}
				else
				{
					((EditText) rootView.findViewById(R.id.scope_field)).setText(scope);
					((EditText) rootView.findViewById(R.id.scope_field)).setSelection(scope.length());

				}

			} //if position is scope
			else if(localPosition == TOTAL_SCREEN_INDEX)
			{
				//Total Screen
				rootView = inflater.inflate(R.layout.quote_total, container, false);
				// Kept final so the update button handler can pass this page to
				// updateTotalViewScreen.
				final View updatingView = rootView;

				// The indexes used below follow the field labels: 0 total, 1 tax base, 2 tax rate
				// in percent, 3 sales tax, 6 subtotal, 7 discount.
				BigDecimal [] tmp = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(getContext()), currentWOId, currentQuote);

				TextView subtotalField_tv = (TextView)rootView.findViewById(R.id.quote_subtotal);
				TextView discountField_tv = (TextView) rootView.findViewById(R.id.quoteDiscount);
				TextView adjustedTotalField_tv = (TextView)rootView.findViewById(R.id.quote_adjusted_subtotal);
				TextView taxBaseField_tv = (TextView)rootView.findViewById(R.id.quote_taxbase);
				TextView salesTaxLabel_tv = (TextView)rootView.findViewById(R.id.quote_sales_tax_tv);
				TextView salesTaxField_tv = (TextView)rootView.findViewById(R.id.quote_sales_tax);
				final TextView totalField_tv = (TextView)rootView.findViewById(R.id.quote_total);

				// Subtotal, adjusted subtotal and total are rounded to two places half up, so
				// 12.345 shows as 12.35; the other values are shown as returned.
				subtotalField_tv.setText("$"+tmp[6].setScale(2, BigDecimal.ROUND_HALF_UP).toString()); //Amount/Subtotal
				discountField_tv.setText("$"+tmp[7].toString());
				adjustedTotalField_tv.setText("$"+tmp[6].subtract(tmp[7]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
				taxBaseField_tv.setText("$"+tmp[1].toString());
				salesTaxLabel_tv.setText(getString(R.string.SalesTaxAt) + tmp[2].toString() + "%");
				salesTaxField_tv.setText("$"+tmp[3].toString()); //Sales Tax Amount
				totalField_tv.setText("$"+tmp[0].setScale(2, BigDecimal.ROUND_HALF_UP).toString());

				final EditText adjustTotalField = (EditText)rootView.findViewById(R.id.adjustQuoteTotalField);
				// The cursor still holds the Total query from above, already moved to its first
				// row, so the field shows the stored adjusted total.
				adjustTotalField.setText(cursor.getString(0));

				adjustTotalField.setSelection(adjustTotalField.getText().length());

				//Button for seeing the summary
				Button viewQuoteSummaryBtn = (Button)rootView.findViewById(R.id.btnViewQuoteSummary);
				final Bundle originalBundle = activityCurrentBundle;
				final int screenForClick = localPosition;


				viewQuoteSummaryBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						//draw the member section unless the total screen comes first
						originalBundle.putBoolean("showMemberText", (totalFirstCopy) ? false : true);

						// For the total page classes[screenForClick] is SummaryQuote.
						Intent intent = new Intent(getActivity(), classes[screenForClick]);
						intent.putExtras(originalBundle);

						startActivityForResult(intent, 0);
					}
				});

				//add 'discount' processing here
				boolean discountsEnabled = false;
				try
				{
					// A missing or unreadable config leaves discounts disabled, since the
					// exception is caught and the default stays false.
					discountsEnabled = TechAnywhereDroid.configs.getBoolean("configEnableQuoteDiscounts");
				}
				catch(Exception exc){ exc.printStackTrace(); }

				Button addQuoteDiscountBtn = ((Button)rootView.findViewById(R.id.btnAddQuoteDiscount));
				// The discount button and label are hidden when the total page is first or
				// discounts are disabled.
				if(totalFirstCopy || !discountsEnabled)
				{
					addQuoteDiscountBtn.setVisibility(View.GONE);
					rootView.findViewById(R.id.discountLabel).setVisibility(View.GONE);
				}
				else
				{
					addQuoteDiscountBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							//check if total (after adjustment) is zero or negative (as discounts aren't applicable for zero or negative)
							double totalBefore = 0.0;
							// A typed adjusted total takes precedence; otherwise the displayed
							// total is used without its leading "$".
							String totalBeforeString = adjustTotalField.getText().toString().trim();
							if(totalBeforeString.equals(""))
							{
								try
								{
									// A parse failure leaves totalBefore at 0.0, which leads to
									// the zero-or-negative error below.
									totalBefore = Double.parseDouble(totalField_tv.getText().toString().substring(1)); //ignore '$' char in getText()
								}
								catch(Exception exc){ exc.printStackTrace(); }
							}
							else
							{
								try
								{
									totalBefore = Double.parseDouble(totalBeforeString);
								}
								catch(Exception exc){ exc.printStackTrace(); }								
							}				
					
							if(totalBefore <= 0.0)
							{
								new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.NoDiscountForZeroOrNegativeTotal)
								.setNeutralButton(R.string.OK, null).setCancelable(false).show();
							}
							else
							{
								// This point is only reached when the same text parsed to a
								// positive number above, so parseDouble below receives a value
								// already parsed once.
								String totalBeforeStrFinal = adjustTotalField.getText().toString().trim();
								//if that string is empty (i.e. no adjusted total), then use original total value without its '$' char
								if(totalBeforeStrFinal.equals(""))
									totalBeforeStrFinal = totalField_tv.getText().toString().substring(1);
								
								//create a new 'add quote discount' screen
								Bundle discountBundle = new Bundle();
								discountBundle.putDouble("totalBefore", Double.parseDouble(totalBeforeStrFinal));
								discountBundle.putString("quote", currentQuote);
								// "-1" makes QuoteDiscountEdit create a new discount.
								discountBundle.putString("discountRN", "-1"); //i.e. new QuoteDiscount instance
		
								Intent intent = new Intent(getActivity(), QuoteDiscountEdit.class);
								intent.putExtras(discountBundle);

								startActivityForResult(intent, 0);
							}
						}
					});
				}

				Button updateTotalBtn = (Button)rootView.findViewById(R.id.btnUpdateTotalQuote);
				// Read-only mode shows the stored adjusted total as the total and hides the
				// breakdown, the adjust field and the update button.
				if(!editable)
				{
					totalField_tv.setText("$"+adjustTotalField.getText().toString());
					rootView.findViewById(R.id.quote_subtotal_tv).setVisibility(View.GONE);
					subtotalField_tv.setVisibility(View.GONE);
					rootView.findViewById(R.id.quote_taxbase_tv).setVisibility(View.GONE);
					taxBaseField_tv.setVisibility(View.GONE);
					salesTaxLabel_tv.setVisibility(View.GONE);
					salesTaxField_tv.setVisibility(View.GONE);
					rootView.findViewById(R.id.adjustQuoteTotalField_tv).setVisibility(View.GONE);
					adjustTotalField.setVisibility(View.GONE);
					rootView.findViewById(R.id.quoteTotalDividerLine).setVisibility(View.GONE);
					updateTotalBtn.setVisibility(View.GONE);
				}
				else
				{
					//adjust total button
					updateTotalBtn.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v)
						{
							// hasClicked is cleared on every path: early returns, after saving,
							// and when the error dialog's OK is pressed.
							if(!hasClicked)
							{
								if(editable)
								{
									hasClicked = true;

									EditText total_et = (EditText) updatingView.findViewById(R.id.adjustQuoteTotalField);
									String total = total_et.getText().toString();

									// The entered total must be below 1e8 (100,000,000) and have
									// at most two digits after the point. "12.34" passes and
									// "12.345" fails. Empty or unparseable input is ignored silently.
									ArrayList<String> errors = new ArrayList<String>();

									// Empty input is ignored without a message.
									if(total.equals(""))
									{
										hasClicked = false;
										return;
									}

									try
									{
										if(Double.parseDouble(total) >= 1e8)
										{
											errors.add(getString(R.string.TotalMustBeLessThanHundredMillion));
										}
									}
									catch(NumberFormatException exc)
									{
										hasClicked = false;
										return;
									}

									//Ensure only a maximum of two decimal places are allowed
									if(total.indexOf(".") > -1 && total.substring(total.indexOf(".")+1).length() > 2)
									{
										errors.add(getString(R.string.TotalLimitedToTwoDecimalPlaces));
									}

									if(errors.size() > 0)
									{
										new AlertDialog.Builder(getActivity())
										.setIconAttribute(android.R.attr.alertDialogIcon)
										.setTitle(R.string.Error)
										.setMessage(TechAnywhereDroid.prepareErrorMessage(errors))
										.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {

												hasClicked = false;
											}}).show();
									}
									else
									{
										// The value is stored exactly as typed, and the toast
										// confirms it; the page then refreshes its totals and
										// discount list.
										saveQuoteTotal(getActivity(), total_et.getText().toString(), currentWOId, currentQuote, true);
										((QuoteMain)getActivity()).updateTotalViewScreen(updatingView);
										hasClicked = false;
									}
								}
								else
								{
									new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Error)
									.setMessage(R.string.DeclinedOrApprovedOptionsCannotBeModified)
									.setNeutralButton(R.string.OK, null).show();
								}

							}} });
				}
				

				// The discount list follows the same visibility rule as the add-discount button.
				if(!totalFirstCopy && discountsEnabled)
					((QuoteMain)getActivity()).setupDiscountListView(rootView);
				else
					rootView.findViewById(R.id.discountListView).setVisibility(View.GONE);

			} //if total screen

			//description text and image for all screens but the total screen
			if(localPosition != TOTAL_SCREEN_INDEX)
			{
				// Indexed by localPosition, so the array order must match the page order chosen
				// above.
				TextView text = (TextView) rootView.findViewById(R.id.quoteTextInfo);

				if(editable)
					text.setText(descriptions[localPosition]);
				else
					text.setText(descriptionsNonEditable[localPosition]);

				//We don't do anything for the scope section
				if (localPosition != SCOPE_SCREEN_INDEX)
				{
					ImageView image = (ImageView) rootView.findViewById(R.id.quoteImage);
					// The scope page is skipped, so the Total entry of -1 is never used here.
					image.setImageResource(images[localPosition]);
				}

			}

			//OnClick event for the 'Save scope' button for scope screen
			if(localPosition == SCOPE_SCREEN_INDEX)
			{
				// The scope layouts reuse the btnQuoteAdd id for their save button.
				Button btnSaveScope = (Button) rootView.findViewById(R.id.btnQuoteAdd);

				if(!editable)
					btnSaveScope.setVisibility(View.GONE);
				else
				{
					// The captured view is passed to saveScope so it reads this page's EditText.
					final View savingView = rootView;

					btnSaveScope.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if(editable)
								saveScope(savingView);
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.DeclinedOrApprovedOptionsCannotBeModified)
								.setNeutralButton(R.string.OK, null).show();
							}

						}
					});
				}
			}
			//OnClick event for the 'Add' button for all the list screens (anything but scope and total screens)
			else if(localPosition != SCOPE_SCREEN_INDEX && localPosition != TOTAL_SCREEN_INDEX)
			{
				Button btnQuote = (Button) rootView.findViewById(R.id.btnQuoteAdd);

				if(!editable)
				{
					btnQuote.setVisibility(View.GONE);
				}
				else
				{
					final int index = localPosition;
					final Bundle originalBundle = activityCurrentBundle;


					btnQuote.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if(editable)
							{
								Intent intent = new Intent(getActivity(), classes[index]);
								// An "rn" of "-1" asks the editor for a new entry; "index" tells
								// it which page it belongs to.
								originalBundle.putString("rn", "-1"); //i.e. new entry
								originalBundle.putInt("index", index);
								intent.putExtras(originalBundle);
								startActivityForResult(intent, 0);
							}
							else
							{
								new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.DeclinedOrApprovedOptionsCannotBeModified)
								.setNeutralButton(R.string.OK, null).show();
							}

						}
					});
				}
			}



			//clean up
			cursor.close();

			//save the 'tag' value to the fragment itself
			rootView.setTag(tags[localPosition]);

			return rootView;
		}

		/**
		 * Returns the Text of the phrase whose lowercased Id equals phrase in the TA.Quote
		 * sections, or "" when no row matches.
		 */
		private String getTextForSpinnerValue(String phrase, Context context){

			String query = "SELECT Text FROM static_common_phrase_list WHERE (Sections = '' OR Sections LIKE ?) AND lower(Id) = ?";

			Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(query, new String[]{"%TA.Quote%", phrase});

			String result = "";

			if(cursor.moveToFirst())
			{
				result = cursor.getString(0);
			}
			cursor.close();
			return result;
		}

		/**
		 * Saves unconditionally and strips "|" characters, unlike the page-change save, which
		 * first checks for a change.
		 */
		private void saveScope(View rootView)
		{
			EditText scope_et = (EditText) rootView.findViewById(R.id.scope_field);
			String scope_s = scope_et.getText().toString().replace("|", "");
			currentScope = scope_s;

			String sql = "UPDATE wo_quote_list SET Scope = ? WHERE QuoteScopeRN = ?";
			String [] whereArgs = new String[] {scope_s, currentQuote};

			TechAnywhereDroid.getDatabase(getContext()).execSQL(sql, whereArgs);

			Toast.makeText(getActivity(), R.string.ScopeUpdateSuccessfully, Toast.LENGTH_SHORT).show();

		}
	}


	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		// 18097 propagates the return-home exit. 0 to 5 name a page to rebuild, and only when
		// editable. 6 reports missing labor type ids. 7 means discounts changed.
		if(resultCode == TechAnywhereDroid.homeResult)
		{
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else if(resultCode >= 0 && resultCode < 6 && editable)
		{
			// The page to rebuild is the result code itself, so editors return the pager position
			// they changed.
			refreshIndex = resultCode;
			quoteAdapter.notifyDataSetChanged();

			//update total view when we trigger edits from summary screen
			View totalScreen = viewPager.findViewWithTag("total_view");
			if(totalScreen != null)
				updateQuoteTotals(totalScreen);
			
			//refresh scope
    		if(tags[refreshIndex].equals("flat_rate_view"))
    		{
    			// Flat rate changes can rewrite the stored scope, so the scope field and
    			// currentScope are reloaded from the database.
    			View view = viewPager.findViewWithTag("scope_view");
    			
    			// The scope page may not be attached, in which case only the database holds the
    			// new scope.
    			if(view != null)
				{
					String sql = "SELECT Scope, [Unit Down] FROM wo_quote_list WHERE QuoteScopeRN = ?";
					String [] params = {currentQuote};
					Cursor cursor5 = TechAnywhereDroid.getDatabase(this).rawQuery(sql, params);
					String scope="";
					
					if (cursor5.moveToFirst())
					{
						scope = cursor5.getString(0);
					}
					
					((EditText) view.findViewById(R.id.scope_field)).setText(scope);
					// Keeps the onPageSelected baseline equal to what was just loaded.
					currentScope = scope;
					cursor5.close();

				}
    		}
		}
		else if(resultCode == 6) //labor lines cannot be added without labor type ids
		{
			// Result 6 only shows an error; no page is rebuilt.
			new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.Error)
			.setMessage(R.string.LaborCannotBeAddedNoLaborTypeIds)
			.setNeutralButton(R.string.OK, null).show();
		}
		//for updated quote discount results
		else if(resultCode == 7)
		{
			// Discount changes reload only the discount list; the totals are not recalculated
			// here.
			View totalScreen = viewPager.findViewWithTag("total_view");
			if(totalScreen != null)
				setupDiscountListView(totalScreen);
		}
	}

	/**
	 * Stores the adjusted total as given, matching on both the work order id and QuoteScopeRN;
	 * userInitiated controls only the toast.
	 */
	private static void saveQuoteTotal(Context context, String newTotal, String wo_id, String quote, boolean userInitiated)
	{
		String sql = "UPDATE wo_quote_list SET Total = ? WHERE [Work Order Id] = ? AND QuoteScopeRN = ?";
		String [] whereArgs = new String[] {newTotal, wo_id, quote};

		TechAnywhereDroid.getDatabase(context).execSQL(sql, whereArgs);

		if(userInitiated)
			Toast.makeText(context, R.string.TotalUpdatedSuccessfully, Toast.LENGTH_SHORT).show();

	}

	/**
	 * A FragmentStatePagerAdapter destroys pages that leave the pager's range and recreates them
	 * through getItem, which is why pages keep their state in the database and not in fragment
	 * fields.
	 */
	public static class QuoteAdapter extends FragmentStatePagerAdapter{

		public QuoteAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Every page this adapter creates is a QuoteFragment, so the cast holds.
			QuoteFragment mf = (QuoteFragment) object;
			int cur = mf.getPosition();
			// POSITION_NONE makes the pager destroy and recreate the page; with refreshIndex 2,
			// page 2 is rebuilt while pages 1 and 3 report their own positions and stay as they
			// are.
			if (cur == refreshIndex)
				return POSITION_NONE;

			// A fragment without a position yet is treated as changed.
			return (cur >= 0) ? cur : POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new QuoteFragment();
			Bundle bun = new Bundle();
			bun.putInt("position", position);
			// "process" is forwarded when present, otherwise -1.
			bun.putInt("process", (currentBundle.containsKey("process") ? currentBundle.getInt("process") : -1));
			// Every page receives the same extras bundle.
			bun.putBundle("bundle", currentBundle);
			fragment.setArguments(bun);
			return fragment;
		}

		@Override
		public int getCount() {
			// Six pages, because onCreate always builds six titles.
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position]+"";
		}
	}

	/**
	 * Called by the total page after the adjusted total is saved; updateQuoteTotals also rebuilds
	 * the list of the tagged total page, so the discount list can be set up twice.
	 */
	public void updateTotalViewScreen(View currentView)
	{
		setupDiscountListView(currentView);

		/*
		*	Recompute for changes on quote
		*/
		updateQuoteTotals(currentView);
	}
	
	/**
	 * Rewrites the total page's figures with the same indexes and rounding as QuoteFragment; the
	 * sales tax label, which shows the rate, is not updated here.
	 */
	private void updateQuoteTotals(View view)
	{
		//count flat rate lines for this quote
		String query = "SELECT COUNT(*) FROM wo_quote_flat_rate_list WHERE QuoteScopeRN = ?";
		String[] params = {currentQuote};
		Cursor cur2 = TechAnywhereDroid.getDatabase(this).rawQuery(query, params);

		if(cur2.moveToFirst() && cur2.getString(0) != null)
		{
			cur2.getInt(0);
		}
		cur2.close();

		//recalculate based on new changes
		BigDecimal[] newTmp = Calculations.quoteSummary(TechAnywhereDroid.getDatabase(this), currentWOId, currentQuote);
		// Rounded half up to two places, as on first display.
		String newTotal = newTmp[0].setScale(2, BigDecimal.ROUND_HALF_UP).toString();

		TextView subtotal_et_v2 = (TextView)view.findViewById(R.id.quote_subtotal);
		TextView discount_et = (TextView)view.findViewById(R.id.quoteDiscount);
		TextView adjustedSubtotal_et = (TextView)view.findViewById(R.id.quote_adjusted_subtotal);
		TextView taxBase_et = (TextView)view.findViewById(R.id.quote_taxbase);
		TextView salesTax_et = (TextView)view.findViewById(R.id.quote_sales_tax);
		TextView total_et = (TextView)view.findViewById(R.id.quote_total);

		subtotal_et_v2.setText("$"+newTmp[6].setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		discount_et.setText("$"+newTmp[7].toString());
		// Adjusted subtotal is the subtotal minus the discount, rounded after subtracting.
		adjustedSubtotal_et.setText("$"+newTmp[6].subtract(newTmp[7]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		taxBase_et.setText("$"+newTmp[1].toString());
		salesTax_et.setText("$"+newTmp[3].toString());
		total_et.setText("$"+newTotal);

		//refresh the discount list on the total screen
		View totalScreen = viewPager.findViewWithTag("total_view");
		if(totalScreen != null)
			setupDiscountListView(totalScreen);
	}

	/**
	 * Builds the two-column discount list (savings, description) on the given total page, and
	 * wires a tap to edit a discount and a long press to delete one.
	 */
	private void setupDiscountListView(final View rootView)
	{
		ListView discountListView = ((ListView)rootView.findViewById(R.id.discountListView));

		final EditText adjustQuoteTotalField = (EditText) rootView.findViewById(R.id.adjustQuoteTotalField);
		final TextView totalField = (TextView)rootView.findViewById(R.id.quote_subtotal);
		
		//create hashmap pairing DB data to view indices (to track for overlay, etc.)
		final ArrayList<String> uniqueKeys = new ArrayList<String>();
		String query;

		// indexNames and indexValues are passed to ListViewAltHeadings; key 0 carries the
		// Potential Savings label, and each row position mapped in indexValues points to it.
		HashMap<Integer, String> indexNames = new HashMap<Integer, String>();
		int currentInex = 0;
		indexNames.put(currentInex, getString(R.string.PotentialSavings));

		HashMap<Integer, ArrayList<Integer>> indexValues = new HashMap<Integer, ArrayList<Integer>>();
		ArrayList<Integer> dummyInex = new ArrayList<Integer>();
		dummyInex.add(currentInex);
		
		final List<String[]> rowsList = new LinkedList<String[]>();

		//check for 'applied' (and non-ignored) quote discounts
		query = "SELECT * FROM wo_quote_discount_list WHERE QuoteScopeRN = ? ORDER BY Applied DESC";
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(query, new String[]{currentQuote});
		
		if(cursor.moveToFirst())
		{
			while(!cursor.isAfterLast())
			{
				// Columns are read by position from SELECT *: 5 is the row key, 1 the discount
				// amount, 3 the description and 7 the applied flag.
				uniqueKeys.add(cursor.getString(5));				
				String discountValue = "$"+cursor.getString(1);

				rowsList.add(new String[]{discountValue, cursor.getString(3)});

				if(!cursor.getString(7).equals("y")) //i.e. if not flagged 'applied' row
				{
					// Every row not flagged "y" maps to the same list holding index 0.
					indexValues.put(cursor.getPosition(), dummyInex);
				}

				cursor.moveToNext();
			}
		}
		cursor.close();



		String[] colNames = {getString(R.string.Savings), getString(R.string.Description)};

		// Create the list adapter
		int [] sizeFactor = new int [colNames.length];
		ListTableAdapter adapter2 = new ListTableAdapter(this, colNames, rowsList, sizeFactor, new ListViewAltHeadings(indexNames, indexValues));

		// Set this adapter to feed the List view.
		discountListView.setAdapter(adapter2);

		//now handle user tapping a discount value in the list
		discountListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View selectedView, int selectedPosition, long selectedId)
			{
				// A typed adjusted total takes precedence; otherwise the subtotal field is used,
				// here held in totalField, without its leading "$".
				String activeTotal = adjustQuoteTotalField.getText().toString().trim();
				if(activeTotal.equals(""))
					activeTotal = totalField.getText().toString().substring(1); //grab just the text value to remove $ char
				
    			BigDecimal totalBefore = new BigDecimal(activeTotal);
    			//account for also accumulated savings (due to previous rows)
    			String query = "SELECT Discount FROM wo_quote_discount_list WHERE QuoteScopeRN = ? AND LN < ?";
    			Cursor cursor = TechAnywhereDroid.getDatabase(QuoteMain.this).rawQuery(query, new String[]{currentQuote, ""+selectedPosition});
    			if(cursor.moveToFirst())
    			{
    				while(!cursor.isAfterLast())
    				{
    					totalBefore = totalBefore.subtract(new BigDecimal(cursor.getString(0)));
    					cursor.moveToNext();
    				}
    			}
    			cursor.close();
    			
    			double autoDiscountPercentage = -1.0;
    			try
    			{
    				autoDiscountPercentage = TechAnywhereDroid.configs.getDouble("configAutoQuoteDiscountPercentage");
    			}
    			catch(Exception exc){ exc.printStackTrace(); }
    			
    			//create a new 'add quote discount' screen
	    		Bundle discountBundle = new Bundle();
	    		// Rounded half up to two places before being passed as a double.
	    		discountBundle.putDouble("totalBefore", Double.parseDouble(totalBefore.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
	    		discountBundle.putString("quote", currentQuote);
	    		discountBundle.putString("discountRN", uniqueKeys.get(selectedPosition));
	    		// The list position is passed only when an automatic discount percentage above
	    		// zero is configured.
	    		if(autoDiscountPercentage > 0.0)
	    			discountBundle.putInt("position", selectedPosition);
	    		
	    		Intent intent = new Intent(QuoteMain.this, QuoteDiscountEdit.class);
	    		intent.putExtras(discountBundle);
	    		startActivityForResult(intent, 0);
 			}
		});

		//onLongClick event for discounts (to remove a quote discount)
		discountListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id) {

				// The first row is protected only while a positive automatic discount percentage
				// is configured; otherwise it can be deleted like any other row.
				if(position == 0)
				{
					//cannot remove auto-generated discount
	    			double autoDiscountPercentage = -1.0;
	    			try
	    			{
	    				autoDiscountPercentage = TechAnywhereDroid.configs.getDouble("configAutoQuoteDiscountPercentage");
	    			}
	    			catch(Exception exc){ exc.printStackTrace(); }
	    			if(autoDiscountPercentage > 0.0)
	    			{
	    				new AlertDialog.Builder(QuoteMain.this)
	    				.setIconAttribute(android.R.attr.alertDialogIcon)
	    				.setTitle(R.string.Info)
	    				.setMessage(R.string.AutoGeneratedDiscountCannotBeDeleted)
	    				.setNeutralButton(R.string.OK, null).setCancelable(false).show();
	    				
	    				return true;
	    			}
				}

				// The page's root view is passed along with the discount's key.
				QuoteDiscountEdit.deleteQuoteDiscount(QuoteMain.this, uniqueKeys.get(position), rootView);
		
				return true;
			}});
		
		
	}
	
}
