/*
 * Shows one site's details as a form and lets the user open that site's history or dial its phone
 * and fax numbers. Eleven labels, the matching row ids and the values from the first row of
 * site_info_temp go into an AddEditAdapter, which builds the view. The view's top button bar and
 * left button are then hidden. The three note fields are re-rendered as HTML with tappable links.
 * A home result, whether from the menu or returned by SiteHistoryList, is passed back to the
 * caller and this screen closes, so a home request unwinds the whole chain of screens.
 */
package com.lorrilia.techanywhere;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

public class NewWOSiteInfo extends BaseActivity {

	/**
	 * Index i ties together the label, the row type and query column i. The ids are also the view
	 * tags looked up below, so "billingComemnts" must keep this exact spelling to match the lookup
	 * further down.
	 */
	private final String[] rowIDs = new String[] {"siteName", "siteId", "siteAddress", "city", "state", "voicePhone", "faxPhone", "defaultTech", "dispatchNotes", "directions", "billingComemnts"};
	private String[] rowDisplayFields;
	private final int[] rowTypes = new int[] {AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text, AddEditAdapter.text};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Labels are filled here rather than at the field, because getString needs the activity's
		// resources.
		rowDisplayFields = new String[rowIDs.length];
		rowDisplayFields[0] = getString(R.string.SiteName);
		rowDisplayFields[1] = getString(R.string.SiteId);
		rowDisplayFields[2] = getString(R.string.SiteAddress);
		rowDisplayFields[3] = getString(R.string.City);
		rowDisplayFields[4] = getString(R.string.State);
		rowDisplayFields[5] = getString(R.string.SiteVoicePhone);
		rowDisplayFields[6] = getString(R.string.SiteFaxPhone);
		rowDisplayFields[7] = getString(R.string.DefaultTech);
		rowDisplayFields[8] = getString(R.string.DispatchNotes);
		rowDisplayFields[9] = getString(R.string.DirectionsToSite);
		rowDisplayFields[10] = getString(R.string.BillingComments);

		// Get data to show in form
		final ArrayList<String> rowData = new ArrayList<String>();
		// The column order must follow rowIDs, because rowData is filled by column index and later
		// read by fixed positions 0, 1, 8, 9 and 10.
		String sourceDataQuery = "SELECT SiteName, SiteId, StreetAddress, City, State, VoicePhone, FaxPhone, DefaultTech, DispatchNote, Directions, BillingComments FROM site_info_temp";

		final Cursor sourceDataRS = TechAnywhereDroid.getDatabase(this).rawQuery(sourceDataQuery, null);
		// Only the first row is read. A null column becomes "", and each carriage return becomes a
		// newline, so "A\r\nB" turns into "A\n\nB".
		if (sourceDataRS.moveToFirst()) {
			for (int i=0; i<sourceDataRS.getColumnCount(); i++) {
				rowData.add(sourceDataRS.isNull(i) ? "" : sourceDataRS.getString(i).replaceAll("\\r", "\n"));
			}
		} else {
			// With no row, eleven blanks keep indexes 0 to 10 valid for the lookups below.
			for (int i=0; i<11; i++) {
				rowData.add("");
			}
		}
		sourceDataRS.close();
		
		// Get values in a array of Strings
		String[] values = new String[rowDisplayFields.length];

		int[] nextVList = new int[rowDisplayFields.length];

		// add a Button to retrieve site history
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Converts 10 dp to pixels and rounds to the nearest whole pixel: at density 2.0, 20.5
		// truncates to 20.
		final int NH = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout ll = new LinearLayout(this);
		ll.setPadding(0, NH, 0, 0);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER);
		final Button btn = new Button(this);
		btn.setText(R.string.RetrieveSiteHistory);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewWOSiteInfo.this, SiteHistoryList.class);
				Bundle localBundle = new Bundle();
				// Positions 0 and 1 are SiteName and SiteId from the query.
				localBundle.putString("siteName", rowData.get(0));
				localBundle.putString("siteId", rowData.get(1));
				localBundle.putBoolean("useEquipment", false);
				i.putExtras(localBundle);
				// Any home result from the history screen is handled in onActivityResult.
				startActivityForResult(i, 0);
			}
		});
		ll.addView(btn);
		
		final AddEditAdapter aea = new AddEditAdapter(rowDisplayFields, rowIDs, rowTypes, (ArrayList) rowData, values, AddEditAdapter.addMode, nextVList, ll);
		View v = aea.buildView(this);
		v.findViewWithTag("topButtonBar").setVisibility(View.GONE);
		((Button)v.findViewWithTag("btnLeft")).setVisibility(View.GONE);

		// show multi-line textBoxes
		TextView tv = (TextView) v.findViewWithTag("dispatchNotes");
		// Each line break becomes <br> so the lines survive Html.fromHtml. LinkMovementMethod
		// makes any links in the text tappable.
		tv.setText(Html.fromHtml(rowData.get(8).replace("\r", "<br>").replace("\n", "<br>")));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = (TextView) v.findViewWithTag("directions");
		tv.setText(Html.fromHtml(rowData.get(9).replace("\r", "<br>").replace("\n", "<br>")));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = (TextView) v.findViewWithTag("billingComemnts");
		tv.setText(Html.fromHtml(rowData.get(10).replace("\r", "<br>").replace("\n", "<br>")));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		final TextView phone = (TextView) v.findViewWithTag("voicePhone");
		// Wraps the number in an anchor so it is shown as a link. getText then returns only the
		// visible number, which the click handler reads.
		phone.setText(Html.fromHtml("<a href>" + phone.getText().toString() + "</a>"));
		phone.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone.getText().toString()));
				startActivity(i);
			}
		});

		final TextView fax = (TextView) v.findViewWithTag("faxPhone");
		fax.setText(Html.fromHtml("<a href>" + fax.getText().toString() + "</a>"));
		fax.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+fax.getText().toString()));
				startActivity(i);
			}
		});
		
		setContentView(v);

		setTitle(R.string.newWOSiteInfoTitle);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The technician id and configs are static fields on TechAnywhereDroid. They are saved
		// here and restored in onRestoreInstanceState so they come back if the process is
		// recreated.
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		TechAnywhereDroid.TechnicianId = outState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(outState.getString("configs"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aedhome:
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Other result codes are ignored, so a normal return from the history screen leaves this
		// screen open.
		if ( resultCode == TechAnywhereDroid.homeResult ) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
	}

}
