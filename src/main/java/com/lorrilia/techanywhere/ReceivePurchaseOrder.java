/*
 * Shows the technician a filterable list of purchase orders fetched from a remote service, and
 * opens the tapped one in AdjustPurchaseOrder. onCreate either sends the user to Login first
 * (request 1) or calls requestPurchaseOrderList. That method fetches the JSON on a background
 * thread, then hands it to buildPurchaseOrderList on the UI thread. The configPartRunner setting
 * picks both the query that is sent and the JSON array that is read back. When an adjusted order
 * returns with result 1 (request 2), its row index is saved in receivedPOList and the list is
 * rebuilt with an image marker on that row; the filter box rebuilds the list on every keystroke.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePurchaseOrder extends BaseListActivity {
	/**
	 * Raw response from the service, written by the background thread and read later on the UI
	 * thread by buildPurchaseOrderList.
	 */
	private JSONObject purchaseOrderHistory;
	private boolean partRunner;
	/**
	 * Each row is {vendor text plus an optional "|useImage" marker, PO number, work order or job
	 * id}, in the order the adapter shows them. Stays null until the first build, which the filter
	 * watcher checks.
	 */
	private List<String[]> rowList;
	private JSONArray results;
	/**
	 * Index of the last tapped row, -1 before any tap; onActivityResult reads it when the adjust
	 * screen returns.
	 */
	private int currentPosition = -1;

	/**
	 * Row indexes whose first column gets the "|useImage" marker each time the list is rebuilt.
	 */
	private final ArrayList<Integer> receivedPOList = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no technician password yet, the user logs in first; onActivityResult picks up again
		// under request code 1.
		if (TechAnywhereDroid.TechnicianPassword == null)
			startActivityForResult(new Intent(this, Login.class), 1);
		else
			requestPurchaseOrderList();
	}

	// REQUEST PURCHASE ORDER LIST
	private void requestPurchaseOrderList() {
		// SET-UP THE SCREEN
		setContentView(R.layout.receive_po_list);

		// SETUP LIST VIEW
		final ListView listView = getListView();
		int topBarColor = TechAnywhereDroid.getTopBarColor(this);
		// Three copies of the same colour give a solid one-pixel divider in the top-bar colour.
		listView.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						topBarColor, topBarColor, topBarColor }));
		listView.setDividerHeight(1);
		listView.setTextFilterEnabled(true);
		listView.setScrollingCacheEnabled(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentPosition = position;
				// Column 1 of the row is the PO number and column 2 the work order or job id, so
				// rowList must stay in step with the adapter's order.
				String poNumber = rowList.get(position)[1];
				String workOrderId = rowList.get(position)[2];
				
				Bundle bundle = new Bundle();
				bundle.putString("po", poNumber);
				bundle.putString("workOrderId", workOrderId);
				bundle.putBoolean("partRunner", partRunner);
				final Intent inspectionIntent = new Intent(parent.getContext(),
						AdjustPurchaseOrder.class);
				inspectionIntent.putExtras(bundle);
				// Request code 2; a result of 1 from this screen marks the row as received.
				startActivityForResult(inspectionIntent, 2);
			}
		});

		((EditText) findViewById(R.id.filterValue))
				.addTextChangedListener(filterTextWatcher);

		setTitle(R.string.PurchaseOrderList);
	   	final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingPurchaseOrderListDotDotDot),
		        true);
		// THREAD RETRIEVE PURCHASE ORDER LIST INFORMATION
		new Thread() {
			public void run() {
				try {
					// Read on the worker thread before the request is sent; onItemClick and
					// buildPurchaseOrderList read it later to pick columns and the JSON key.
					partRunner = TechAnywhereDroid.configs.getBoolean("configPartRunner");

					if (partRunner)
						purchaseOrderHistory = new JSONObject(
								dbxchangeRequests
										.sendRunQueriesRequest("retrieve_runners_purchase_order_list",null,
												TechAnywhereDroid
														.getDBXchangePath(ReceivePurchaseOrder.this)));
					else
						purchaseOrderHistory = new JSONObject(dbxchangeRequests.retrievePurchaseOrders(TechAnywhereDroid.getDBXchangePath(ReceivePurchaseOrder.this)));
						
					// Building the list touches views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildPurchaseOrderList("");
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
					// buildErrorMessage posts its own dialog to the UI thread, so it can be called
					// from this worker.
					buildErrorMessage(e.toString());
				}finally{
					// Runs on both success and failure, so the progress dialog is always
					// dismissed.
					runOnUiThread(new Runnable() {
					     public void run() {
					     dialog.cancel();
					     }
					});
			    }
			}
		}.start();
	}

	private final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Typing before the first fetch has finished does nothing, because rowList is still
			// null.
			if (rowList != null)
				buildPurchaseOrderList(s.toString());
		}
	};

	private void buildPurchaseOrderList(String filter) {
		// Rebuilt from scratch on each call. The filter is a case-sensitive substring match on any
		// of the three columns; an empty filter keeps every row.
		rowList = new LinkedList<String[]>();
		
			try {
				// The response nests the rows under with → run_queries → the query name, which
				// must match the query that was requested.
				if (partRunner)
					results = purchaseOrderHistory.getJSONObject("with")
							.getJSONObject("run_queries")
							.getJSONArray("retrieve_runners_purchase_order_list");
				else
					results = purchaseOrderHistory.getJSONObject("with")
							.getJSONObject("run_queries")
							.getJSONArray("retrieve_tech_purchase_order_list");
			} catch (JSONException e) {
				e.printStackTrace();
				buildErrorMessage(e.toString());
				return;
			}

		if (partRunner) {
			int receivedPOCounter = 0;
			for (int i = 0; i < results.length(); ++i) {
				try {
					JSONArray currentRow = results.getJSONArray(i);
					String workOrderId;
					boolean hasWorkOrderNo = true;
					// A blank column 3 falls back to column 4 as the id. For example, the row [v,
					// n, po, " ", "J7"] yields the id "J7".
					if (currentRow.getString(3).trim().equals("")) {
						hasWorkOrderNo = false;
						workOrderId = currentRow.getString(4);
					} else
						workOrderId = currentRow.getString(3);
					
					String imageToUse = "";
					if(receivedPOList.contains(i))
						imageToUse = "|useImage";

					String[] row = { currentRow.getString(0) + " - " + currentRow.getString(1) + imageToUse,
							currentRow.getString(2), workOrderId };
					
					if(row[0].contains(filter) || row[1].contains(filter) || row[2].contains(filter))
					{
						// Both branches insert at receivedPOCounter, which always equals the
						// list's current size, so rows keep the order they have in results.
						if (hasWorkOrderNo)
							rowList.add(receivedPOCounter, row);
						else
							rowList.add(receivedPOCounter, row);
						
						++receivedPOCounter;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					buildErrorMessage(e.toString());
					return;
				}
			}

			String[] headers = { getString(R.string.Vendor),
					getString(R.string.PurchaseOrder),
					getString(R.string.WorkOrderId) };
			// Second header set, labelled with the job id instead of the work order id; the
			// adapter gets it together with the count of kept rows.
			String[] headers2 = { getString(R.string.Vendor),
					getString(R.string.PurchaseOrder),
					getString(R.string.JobId) };

			int[] widths = new int[headers.length];

			ListTableAdapter tableAdapter = new ListTableAdapter(this, headers,
					rowList, widths, receivedPOCounter, headers2,
					new int[] { TechAnywhereDroid.getOkDrawable(theme) });
			setListAdapter(tableAdapter);
		} else {
			for (int i = 0; i < results.length(); ++i) {
				try {
					String imageToUse = "";
					if(receivedPOList.contains(i))
						imageToUse = "|useImage";
					
					JSONArray currentRow = results.getJSONArray(i);

					String[] row = { currentRow.getString(0) + " - " + currentRow.getString(1) + imageToUse,
							currentRow.getString(2), currentRow.getString(3) };
					
					if(row[0].contains(filter) || row[1].contains(filter) || row[2].contains(filter))
					{
						rowList.add(row);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					buildErrorMessage(e.toString());
					return;
				}
			}

			String[] headers = { getString(R.string.Vendor),
					getString(R.string.PurchaseOrder),
					getString(R.string.WorkOrderId) };

			int[] widths = new int[headers.length];

			ListTableAdapter tableAdapter = new ListTableAdapter(this, headers,
					rowList, widths, new int[] { TechAnywhereDroid
							.getOkDrawable(theme) });
			setListAdapter(tableAdapter);
		}
		
		// Also runs when the filter matches nothing; the only button closes the activity.
		if(rowList.size() == 0){
			new AlertDialog.Builder(this)
			.setTitle(R.string.Info)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(R.string.NoPurchaseOrdersFound)
			.setNeutralButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}).setCancelable(false).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is login: a result of 1 loads the list, anything else leaves the screen.
		if (requestCode == 1) {
			if (resultCode == 1)
				requestPurchaseOrderList();
			else
				finish();
		} else if (resultCode == TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		} else if(requestCode == 2 && resultCode == 1){
			receivedPOList.add(currentPosition);
			buildPurchaseOrderList("");
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the shared technician id and configs so onRestoreInstanceState can put them back
		// when the activity is recreated.
		super.onSaveInstanceState(outState);
		outState.putString("TechId", TechAnywhereDroid.TechnicianId);
		outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState
				.getString("configs"));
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
			// The home menu item returns homeResult so the screens below can close in turn.
			setResult(TechAnywhereDroid.homeResult);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// FUNCTION BUILD ERROR MESSAGE
	private void buildErrorMessage(final String msg) {
		// Posted to the UI thread so the worker thread can call it. YES reruns the whole request,
		// including setContentView; NO closes the screen.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(ReceivePurchaseOrder.this)
						.setTitle(R.string.Error)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(
								getString(R.string.ErrorRetrievingPurchaseOrderListInformation,
										msg))
						.setPositiveButton(R.string.YES,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										requestPurchaseOrderList();
									}
								})
						.setNegativeButton(R.string.NO,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										finish();
									}
								}).setCancelable(false).show();
			}
		});
	}
}
