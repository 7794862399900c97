/*
 * Shows the work performed on one piece of equipment at one site, fetched from a remote query
 * service 20 rows at a time. onCreate reads the equipment and site ids from the intent extras. It
 * then fetches at once, or first opens Login and fetches only when Login returns result 1. getData
 * runs sendAndProcessData on a worker thread behind a progress dialog; that method appends parsed
 * rows to data, moves position forward and posts buildScreen, an error dialog or a no-results
 * dialog to the UI thread. buildScreen rebuilds the whole view from every row gathered so far.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPerformedHistoryList extends BaseActivity {
	
	/**
	 * Each entry is {work order id, date worked or the OPEN label, work performed text}; it grows
	 * with each page and is never cleared, so every redraw shows all pages.
	 */
	private final List<String[]> data = new LinkedList<String[]>();
	/**
	 * Paging offset sent with each request; it grows by 20 only when a page returns at least one
	 * row.
	 */
	private int position = 0;
	private String equipmentId;
	private String siteId;
	/**
	 * Set once a page returns fewer than 20 rows; it swaps the more-results button for the
	 * all-returned note.
	 */
	private boolean all_results_returned = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();
		equipmentId = extras.getString("equipId");
		siteId = extras.getString("siteId");

		//now, set title
		this.setTitle(getString(R.string.workPerformedHistoryListTitle, equipmentId));
		
		//if tech password is null, launch login screen
		if (TechAnywhereDroid.TechnicianPassword == null) {
			Intent intent = new Intent(this, Login.class);
			// Request code 1 is what onActivityResult checks to decide whether to fetch or close
			// after login.
			startActivityForResult(intent, 1);
		} else {
			getData();
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);   
		// The technician id and configs are static, so they are copied into the bundle here and
		// read back in onRestoreInstanceState if the process is rebuilt.
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);	
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());	
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
	
	private void getData() {
		final ProgressDialog dialog = 
			ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingHistoryDotDotDot), true);

		// The network call runs off the UI thread, so every view change in sendAndProcessData goes
		// through runOnUiThread. The cancel below is posted after any screen or dialog runnable,
		// so it runs after them.
		Thread t = new Thread() {
			public void run() {
				WorkPerformedHistoryList.this.sendAndProcessData();
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.cancel();
					}
				});
			}
		};
		
		t.start();
	}
	
	private void sendAndProcessData() {
		String response = "";
		
		try {
			JSONObject auth = new JSONObject();
			auth.put("position", position);
			auth.put("siteId", siteId);
			auth.put("equipmentId", equipmentId);
			response = dbxchangeRequests.sendRunQueriesRequest("retrieve_equipment_work_performed", auth, TechAnywhereDroid.getDBXchangePath(this));
		} catch (JSONException e1) {
			e1.printStackTrace();
			// On any send failure, data and position are left as they were, so choosing retry
			// requests the same page again.
			buildSendError();		
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			buildSendError();		
			return;
		} catch (Exception e) {
			e.printStackTrace();
			buildSendError();		
			return;
		}

		JSONArray additionalData = new JSONArray();
		try {
			JSONObject responseJSON = new JSONObject(response);
			//get previous data
			additionalData = responseJSON.getJSONObject("with").getJSONObject("run_queries").getJSONArray("retrieve_equipment_work_performed");
			
			//add previous data to data list
			List<String[]> rows = new LinkedList<String[]>();
			for (int i = 0; i < additionalData.length(); i++) {
				JSONArray row = additionalData.getJSONArray(i);
				// Only columns 2, 3 and 4 of each row are used; a date of 9999-99-99 is shown as
				// the OPEN string instead.
				String[] dataRow = {row.getString(2), 
						   (row.getString(3).equals("9999-99-99") ? getString(R.string.OPEN) : row.getString(3)), 
						   row.getString(4)};
				
				rows.add(dataRow);
			}
			// Rows go into data only after the whole page has parsed, so a parse error part way
			// adds nothing and a retry cannot duplicate rows.
			data.addAll(rows);
		} catch (JSONException e) {
			e.printStackTrace();
			buildProcessError();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			buildProcessError();
			return;
		}

		//if number of results returned is less than 20, then all work order history has been retrieved
		if (additionalData.length() != 0) {
			// Example: a first page of 20 rows gives position 20 and leaves more to fetch; a
			// second page of 7 gives position 40 and ends paging; an empty second page leaves
			// position at 20 and also ends paging.
			position += 20;
		}
		if (additionalData.length() < 20) {
			all_results_returned = true;
		}
		
		// position is still 0 here only if this was the first fetch and it came back empty; that
		// case closes the screen after OK.
		if (position == 0 && additionalData.length() == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(WorkPerformedHistoryList.this)
					.setTitle(R.string.Information)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setMessage(R.string.NoResultsFound)
					.setCancelable(false)
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WorkPerformedHistoryList.this.finish();
						}
					}).show();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					buildScreen();
				}
			});
		}

	}
	
	private void buildSendError() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WorkPerformedHistoryList.this)
				.setTitle(R.string.Error)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.ErrorWhileSendingRequestWithRetry)
				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getData();
					}
				})
				.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On No, the activity closes only if no page has loaded yet; otherwise the
						// list already on screen stays.
						if (position == 0) {
							WorkPerformedHistoryList.this.finish();
						}
					}
				}).show();
			}
		});
	}
	
	private void buildProcessError() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WorkPerformedHistoryList.this)
				.setTitle(R.string.Error)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.ErrorWhileProcessingRequestWithRetry)
				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getData();
					}
				})
				.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (position == 0) {
							WorkPerformedHistoryList.this.finish();
						}
					}
				}).show();
			}
		});
	}
	
	//builds screen
	private void buildScreen() {
		//outer most layer is scroll view.  By using this, the layout will always scroll if items go off the screen
		ScrollView sv = new ScrollView(this);
		
		//now add layout inside scrollview
		LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
		
			int[] attrs = new int[] { R.attr.standardBackgrondDrawable, R.attr.altBackgroundDrawable };
	        TypedArray ta = obtainStyledAttributes(attrs);
	        // Theme attributes resolve to drawable resource ids, with 0 if the theme lacks one.
	        int standardColor = ta.getResourceId(0, 0);  
	        int altColor = ta.getResourceId(1, 0);
	        ta.recycle();
		
			// Each pass inflates the same row layout into ll and finds its views by fixed tags.
			// Renaming the tags afterwards leaves only the newest row holding the plain tags.
			for (int i = 0; i < data.size(); i++) {
				//created and attach view from layout file
				View v = View.inflate(this, R.layout.wp_history_line, ll);
				
				//now get elements that might need to be changed and set the text in them
				TextView woid = (TextView)ll.findViewWithTag("workOrderId"); 
				TextView datew = (TextView)ll.findViewWithTag("dateWorked"); 
				TextView wo = (TextView)ll.findViewWithTag("workPerformed");
				
				woid.setText(data.get(i)[0]);
				datew.setText(data.get(i)[1]);
				wo.setText(TechAnywhereDroid.buildHtmlSpan(data.get(i)[2]));
				wo.setMovementMethod(LinkMovementMethod.getInstance());
				
				//tags are made unique so the next row's lookups find its own views
				woid.setTag("workOrderId" + i);
				datew.setTag("dateWorked" + i);
				wo.setTag("workPerformed" + i);
				
				//set up alternating backgrounds
				LinearLayout parent = (LinearLayout)v.findViewWithTag("parent");
				parent.setTag("parent" + i);
				
				// Row 0 gets the standard background, row 1 the alternate, and so on.
				if (i % 2 == 0) {
					parent.setBackgroundResource(standardColor);
				} else {
					parent.setBackgroundResource(altColor); 
				}
				
			}

		//add the layout we made into the scroll view
		sv.addView(ll);
		
		//now, add the button to request more results
		if (!all_results_returned) {
			//determines how much padding is around button
			int dipAmt = (int)TechAnywhereDroid.dipToPixels(this, 5);
			
			// dipAmt is 5 dp converted to pixels, used as the margin on all four sides.
			LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
				buttonLayout.gravity = Gravity.CENTER_HORIZONTAL;
				buttonLayout.setMargins(dipAmt, dipAmt, dipAmt, dipAmt);
				
			Button b = new Button(this);
				b.setText(R.string.RetrieveMoreResults);
				b.setLayoutParams(buttonLayout);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getData();
					}
				});
				
			ll.addView(b);
		} else {
			//if all results are returned, add comment with an asterisk
			//italic, and below the work orders by 10 pixels
			//with left space 5 px to keep aligned under asterisks on left
			LinearLayout.LayoutParams commentLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
				// Unlike the button margins, these are raw pixels, not dp.
				commentLayout.setMargins(5, 10, 0, 0);
					
			TextView comment = new TextView(this);
				comment.setText(R.string.StarAllResultsReturned);
				comment.setTypeface(null, Typeface.ITALIC);
				comment.setLayoutParams(commentLayout);
				// Focusing the note scrolls the list to the bottom; the row focus below overrides
				// this when it runs.
				comment.setFocusable(true);
				comment.setFocusableInTouchMode(true);
		        comment.requestFocus();
				
			ll.addView(comment);
		}
		
		// The whole view is replaced on each page, so scroll position is lost and is set again by
		// focus.
		setContentView(sv);
		// position - 20 is the index of the first row of the latest non-empty page. Example: pages
		// of 20 and 7 give position 40 and size 27, so row 20 gets focus. With size 40, all
		// returned and an empty last fetch, the check is skipped and the note keeps focus.
		if (!all_results_returned || data.size() % 20 != 0) { //if no more data, no need to scroll down to last record
			//focus on last row saved, which will be 20 positions previously
			TextView wo = (TextView)ll.findViewWithTag("workOrderId" + (position - 20)); 
				wo.setFocusable(true);
				wo.setFocusableInTouchMode(true);
	        	wo.requestFocus();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.aedhome:
	            // homeResult goes back to the activity that opened this one; onActivityResult here
	            // also finishes on that code, so the stack unwinds one screen at a time.
	            setResult(TechAnywhereDroid.homeResult);
                finish();
                return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
            finish();
		} else if (requestCode == 1) {
			// Only result 1 from Login starts the fetch; any other result closes this screen.
			if (resultCode == 1) {
				getData();
			} else {
				finish();
			}
		}
    }
	
}
