/*
 * Shows, in a dimmed popup window, the upload state of the collateral files whose rn values arrive
 * in the "rns" intent extra, and lets the user retry a failed upload. setupScreen reads the
 * matching Collateral rows from the database into an FtpResultAdapter. Tapping a file that is not
 * uploaded asks for confirmation, marks its row as processing and passes the file to
 * DocumentUploads.sendFileNow. Upload results come back as a broadcast on the retryIntentFilter
 * action. The receiver registered in onCreate applies them to the adapter until onDestroy
 * unregisters it.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilia.adapters.FtpResultAdapter;
import com.lorrilia.database.Collateral;

import java.util.ArrayList;

import org.json.JSONArray;

public class FtpUploadResults extends BaseActivity {
	/**
	 * The broadcast action the retry receiver listens for; senders put the results JSON in the
	 * "results" extra.
	 */
	public static final String retryIntentFilter = "ta_ftp_retry";
	private FtpResultAdapter adapter;
	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String workOrderId = getIntent().getStringExtra("workOrderId");
		ArrayList<String> rns = getIntent().getStringArrayListExtra("rns");

		setTitle("Recent FTP Uploads");
		setupScreen(workOrderId, rns);
		// Sizes the window after setupScreen has called setContentView, using 90% of the screen
		// height.
		showAsPopup(this, 0.9f);

		// Registered here and unregistered in onDestroy, so results only reach a live screen.
		registerReceiver(retryFTPReceiver, new IntentFilter(retryIntentFilter));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that is not registered throws; the exception is logged and
		// ignored.
		try {
			unregisterReceiver(retryFTPReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}

	public final BroadcastReceiver retryFTPReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Broadcasts that arrive before setupScreen creates the adapter are dropped.
				if (adapter != null) {
					// Expects an array of [rn, uploaded] pairs such as [["R1", true]]; one bad
					// entry throws, which skips the remaining entries and the refresh.
					JSONArray jAry = new JSONArray(intent.getStringExtra("results"));
					for (int i = 0; i < jAry.length(); i++) {
						JSONArray jAryTrue = jAry.getJSONArray(i);
						String rn = jAryTrue.getString(0);
						boolean uploaded = jAryTrue.getBoolean(1);
						int position = adapter.findPositionFromRN(rn);
						adapter.updatePosition(position, uploaded);
					}
					adapter.notifyDataSetChanged();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void setupScreen(String workOrderId, ArrayList<String> rns) {
		final ArrayList<Collateral> collateralList = new ArrayList<Collateral>();
		// One bound argument per rn, in list order, for the query built from the same list.
		String[] args = new String[rns.size()];
		for (int i = 0; i < rns.size(); i++) {
			args[i] = rns.get(i);
		}
		Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery(Query.getCollateralListFromRnList(rns), args);
		if (cursor.moveToFirst()) {
			do {
				// The fifth argument is whether column 4 is null, not the column's value.
				collateralList.add(new Collateral(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3), cursor.isNull(4)));
			} while (cursor.moveToNext());
		}
		cursor.close();

		setContentView(R.layout.ftp_upload_results);

		final Button button = (Button) findViewById(R.id.btnOK);
		ListView listView = (ListView) findViewById(R.id.listView);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FtpUploadResults.this.finish();
			}
		});

		// Kept in a field so the broadcast receiver can update rows.
		adapter = new FtpResultAdapter(this, -1, collateralList, theme);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (collateralList.get(position).isUploaded()) {
					Toast.makeText(FtpUploadResults.this,"File successfully uploaded", Toast.LENGTH_SHORT).show();
				}
				else {
					new AlertDialog.Builder(FtpUploadResults.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle("Please Confirm")
						.setMessage("Attempt to upload file again?")
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Marks the row as processing and redraws it before the upload
								// starts; a later retry broadcast updates its state.
								adapter.addProcessingPosition(position);
								adapter.notifyDataSetChanged();
								final Collateral collateral = collateralList.get(position);
								DocumentUploads.sendFileNow(FtpUploadResults.this, collateral.getWorkOrderId(), collateral.getFile(), collateral.getRn());
							}
						})
						.setNegativeButton("NO", null)
						.setCancelable(false)
						.show();
				}
			}
		});
	}

	/**
	 * Sizes the window relative to the screen and dims what is behind it at half strength. Width
	 * is always 85% of the screen, so on a 1080x1920 screen with 0.9 the window is 1728 px high
	 * and 918 px wide.
	 */
	public static void showAsPopup(Activity activity, float percentScreenHeight) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.height = (int) (dm.heightPixels * percentScreenHeight);
		params.width = (int) (dm.widthPixels * .85);
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		activity.getWindow().setAttributes(params);
	}
}
