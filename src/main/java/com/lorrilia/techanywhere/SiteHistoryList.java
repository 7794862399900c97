/*
 * Shows the work-order history for a site, either for one piece of equipment or for all equipment
 * at the site, as chosen by the useEquipment extra. onCreate reads the extras and sets the title.
 * It then either sends the user to Login first or loads the data at once. getData queries on a
 * worker thread behind a progress dialog and passes the parsed rows to buildScreen, which fills a
 * five-column table and a parallel JSON array; tapping a row opens SummaryEquip with that row's
 * JSON. A home result from any child activity is passed upward through finish, so the back stack
 * unwinds.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilia.helpers.CustomBarParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteHistoryList extends BaseListActivity {
	private String siteId = null;
	private String equipId = null;
	private String filter;
	private String siteName;
	/**
	 * One JSON object per displayed row, in list order. The click handler indexes it by list
	 * position, so it is replaced only together with the adapter.
	 */
	private JSONArray rowArray = new JSONArray();
	private boolean useEquipment = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle parm = getIntent().getExtras();
		siteId = parm.getString("siteId");
		equipId = parm.getString("equipId");
		// Bundle.getBoolean returns false when the extra is absent, so the true default above
		// never survives onCreate.
		useEquipment = parm.getBoolean("useEquipment");
		filter = parm.getString("filter");
		siteName = parm.getString("siteName");
		
		if(useEquipment) {
			setTitle(getString(R.string.EquipmentHistoryByWorkOrderFor, equipId));
		}
		else {
			setTitle(getString(R.string.SiteHistory, siteName));
		}

			TechAnywhereDroid.setupCustomActionBarForActivity(this, "", new CustomBarParams(false, null));
			
			//test to see if we are logged in if not send to login screen
			if(TechAnywhereDroid.TechnicianPassword==null) {
				Intent intent = new Intent(this, Login.class);
			 	startActivityForResult(intent, 1);
			}
			else {
				getData(siteId, equipId);
			}
	}
	

	/**
	 * The technician id and configs live in static fields, so they are copied into the bundle to
	 * survive the process being recreated.
	 */
	public void onSaveInstanceState(Bundle icicle) {
    	super.onSaveInstanceState(icicle);
        icicle.putString("TechId", TechAnywhereDroid.TechnicianId);
        icicle.putString("configs", TechAnywhereDroid.configs.toString());
    }

    public void onRestoreInstanceState(Bundle icicle) {
    	super.onRestoreInstanceState(icicle);
    	TechAnywhereDroid.TechnicianId = icicle.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(icicle.getString("configs"));
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return true;
	}
	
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
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A home result from either Login or SummaryEquip is forwarded with the same code, so each
		// activity on the stack finishes in turn.
		if(resultCode==TechAnywhereDroid.homeResult) {
			setResult(TechAnywhereDroid.homeResult);
			finish();
		}
		else {
			// Non-home results from SummaryEquip (request 0) are ignored and the list stays as it
			// is.
			if(requestCode == 1) {
				if(resultCode==1) {
					getData(siteId, equipId);
				} 
				else {
					finish();
				}
			}
		}
	}
	
	private void getData(final String siteId, final String equipId) {
		//start progress dialog and retrieve sites...
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.RetrievingSitesDotDotDot));
		Thread queryThread = new Thread() {
			public void run() {
				try {
					dbxchangeRequests req = new dbxchangeRequests(SiteHistoryList.this);
					String jsonHistory = null;
					if(useEquipment) {
						jsonHistory = req.getWorkOrderHistoryForSite(siteId, equipId, filter);
					}
					else {
						jsonHistory = req.getWorkOrderHistoryForSite(siteId);
					}
					// A failure is marked by "error" as the first element of "call", with the
					// message at with[0]. Otherwise with.run_queries holds the row list under a
					// key that depends on the mode.
					JSONObject jsonObj = new JSONObject(jsonHistory);
					JSONArray resultFlag = jsonObj.getJSONArray("call");
					
					if(resultFlag.getString(0).equals("error")) {
						JSONArray array = jsonObj.getJSONArray("with");
						final String errorString = array.getString(0);
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(SiteHistoryList.this);
								builder
									.setIconAttribute(android.R.attr.alertDialogIcon)
									.setTitle(R.string.Error)
									.setMessage(getString(R.string.FollowingErrorWhileRetrievingSiteHistoryInfo, errorString))
									.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
										
									})
									.setCancelable(false)
									.show();
							}
						});
						// The finally block still runs after this return, so the progress dialog
						// is dismissed here too.
						return;
					} 

					JSONArray siteWorkOrderArray;
					JSONObject siteWorkOrderObject;
					if(useEquipment) {
						siteWorkOrderObject = new JSONObject(jsonHistory);
						siteWorkOrderObject = siteWorkOrderObject.getJSONObject("with");
						siteWorkOrderObject = siteWorkOrderObject.getJSONObject("run_queries");
						siteWorkOrderArray = siteWorkOrderObject.getJSONArray("site_equipment_wo_list");
					}
					else {
						siteWorkOrderObject = new JSONObject(jsonHistory);
						siteWorkOrderObject = siteWorkOrderObject.getJSONObject("with");
						siteWorkOrderObject = siteWorkOrderObject.getJSONObject("run_queries");
						siteWorkOrderArray = siteWorkOrderObject.getJSONArray("site_all_equipment_wo_list");
					}
					
					// buildScreen runs on this worker thread and posts its own UI work. A
					// JSONException thrown inside it lands in the catch below and offers a retry.
					buildScreen(siteWorkOrderArray);
					
				} 
				catch(Exception ex) {
					ex.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SiteHistoryList.this);
							builder
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.Error)
								.setMessage(R.string.ErrorRetrievingSiteHistoryInformationWithRetryOption)
								.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										getData(siteId, equipId);
									}
									
								}).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).setCancelable(false).show();
						}
					});
				}
				finally {
					// The dialog must be cancelled on the UI thread. This runs after success, a
					// server error or an exception.
					runOnUiThread(new Runnable() {
						public void run() {
							dialog.cancel();
						}
					});
				}
			}	
		};
        
		queryThread.start();
	}
	
	private void buildScreen(JSONArray siteWorkOrderArray) throws JSONException {
		// An empty result shows only an information dialog, whose OK button closes the activity.
		if(siteWorkOrderArray.length()==0) {	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = useEquipment? getString(R.string.NoHistoryFoundForEquipment) : getString(R.string.NoHistoryFoundForWorkOrder);
					new AlertDialog.Builder(SiteHistoryList.this)


				    .setTitle(R.string.Information)
				    .setIconAttribute(android.R.attr.alertDialogIcon)
				    .setMessage(message)
				    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			finish();
			    		}
			    	}).
				    setCancelable(false).
				    show();
				}
			});
	    }
		else {
			int[] colWidths = new int[5];
			String[] colTitles = new String[]{getString(R.string.WorkOrderId), getString(R.string.DateScheduled), getString(R.string.DateClosed), getString(R.string.Technician), getString(R.string.Status)};
			final List<Object> rowList = new LinkedList<Object>();
			final JSONArray newRowArray = new JSONArray();
			for(int i = 0;i<siteWorkOrderArray.length();i++) {
				JSONArray row = siteWorkOrderArray.getJSONArray(i);
				// Each server row is a positional array. For example, index 0 "W1" and index 8 "X"
				// give the first cell "W1| X". The visible columns take indices 2, 3, 7 and 4,
				// while indices 5, 6 and 9 go only into the JSON object.
				String[] rows = new String[]{row.getString(0) + "| " + row.getString(8),
						row.getString(2),
						row.getString(3), 
						row.getString(7), 
						row.getString(4)};
				
				rowList.add(rows);
				JSONObject rowObj = new JSONObject();
				rowObj.put("workOrderId", row.getString(0));
				rowObj.put("dateScheduled", rows[1]);
				rowObj.put("dateClosed", rows[2]);
				rowObj.put("status", rows[4]);
				rowObj.put("contact", row.getString(5));
				rowObj.put("workRequested", row.getString(6));
				rowObj.put("techId", row.getString(7));
				// The same equipId goes on every row. In site-wide mode it may be null, and
				// JSONObject.put with a null value leaves the key out.
				rowObj.put("equipmentId", equipId);
				rowObj.put("equipmentRn", row.getString(9));
				newRowArray.put(rowObj);
			}
			// Both lists are built off the UI thread; only the view changes are posted.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					int blueColor = TechAnywhereDroid.getTopBarColor(SiteHistoryList.this);
					ListView listView = getListView();
					int[] colors = { blueColor, blueColor, blueColor };
					listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
				    listView.setDividerHeight(1);
				    listView.setScrollingCacheEnabled(false);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent intent = new Intent(SiteHistoryList.this, SummaryEquip.class);
							Bundle parms = new Bundle();
							try {
								// The position matches an index in rowArray because rowList and
								// rowArray are filled in the same loop.
								parms.putString("workOrderInfo", rowArray.getJSONObject(position).toString());
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(SiteHistoryList.this, R.string.ErrorPreparingNextRequest, Toast.LENGTH_SHORT).show();
								return;
							}
							parms.putBoolean("useEquipment", useEquipment);
							parms.putString("siteName", siteName);
							parms.putString("siteId", siteId);

							intent.putExtras(parms);
							startActivityForResult(intent, 0);
						}
					});
					// rowArray is swapped in before the adapter is set, so any click on the new
					// rows reads the matching array.
					rowArray = newRowArray;
					setListAdapter(new ListTableAdapter(SiteHistoryList.this, colTitles, rowList,colWidths));
				}
			});			
		}
	}
}
