/*
 * Reads the work order and equipment from the fragment arguments, fills the list from a UNION
 * query over the material and miscellaneous request tables, and keeps materialRns in step with the
 * list rows so that a tap can be mapped back to a material RN. Edits are started through the host
 * activity, and the list is refilled when that activity passes the result to handleActivityResult.
 * sendRequiredResources is static: it builds and sends on a worker thread, then reports on the UI
 * thread through the button and callbacks it is given.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The "Submit" tab of RequiredResources: lists the material and miscellaneous resources requested
 * for the current work order and equipment, opens RequiredResourcesEditMat to add or change a
 * material request, and sends the untransmitted requests to the server. The host activity hands
 * every activity result to handleActivityResult.
 */
public class RequiredResourcesSubmit extends Fragment {
	/**
	 * These are set from the arguments in onCreateView; fillList and the submit handler read them,
	 * so they hold nothing before the view is built.
	 */
	private String currentWOId;
	private String currentEquipId;
	private String currentWODate;
	private String currentWOTime;
	private String currentWOTechRn;
	/** RNs of the material rows by list position; null for miscellaneous rows. */
	private final ArrayList<String> materialRns = new ArrayList<String>();

	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		Bundle extras = getArguments();
		currentWOId = extras.getString("wo_id");
		currentEquipId = extras.getString("equip_id");
		currentWODate = extras.getString("wo_date");
		currentWOTime = extras.getString("wo_time");
		currentWOTechRn = extras.getString("woTechRn");
		getActivity().setTitle("Required Resources For Equip/Service: " + currentEquipId);

		final View view = inflater.inflate(R.layout.required_resources_submit, parent, false);
		Button btnAdd = (Button) view.findViewById(R.id.btnAdd);
		btnAdd.setText(R.string.Add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "0" is passed as the material RN of a new request; RequiredResourcesEditMat
				// receives it as material_rn.
				editMaterial("0");
			}
		});
		final Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		btnSubmit.setText(R.string.Submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button stays disabled until the send ends, when sendRequiredResources
				// enables it again on the UI thread, so a second tap cannot start another send in
				// the meantime.
				btnSubmit.setEnabled(false);
				sendRequiredResources(getActivity(), currentWOId, currentWODate, currentWOTime, currentWOTechRn, currentEquipId,
						btnSubmit, new Runnable() {
							public void run() {
								// The view can be gone by the time the send ends. Passing a
								// non-null onSent keeps the activity open, because a null onSent
								// would finish it.
								if (getView() != null) fillList(getView());
							}
						}, null);
			}
		});
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		int color = TechAnywhereDroid.getTopBarColor(getActivity());
		// All three gradient stops use the same colour, so with a height of 1 each divider is a
		// solid one-pixel line.
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color}));
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only material requests have an edit screen.
				if (materialRns.get(position) != null)
					editMaterial(materialRns.get(position));
			}
		});
		fillList(view);
		return view;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
		savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.homemenu, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.aedhome) return super.onOptionsItemSelected(item);
		getActivity().setResult(TechAnywhereDroid.homeResult);
		getActivity().finish();
		return true;
	}

	/** The activity starts the edit screen, so its result comes back through handleActivityResult. */
	private void editMaterial(String materialRn) {
		Intent intent = new Intent(getActivity(), RequiredResourcesEditMat.class);
		// All the arguments are copied, so the edit screen gets the same wo_id, equip_id and other
		// values, plus material_rn.
		intent.putExtras(getArguments());
		intent.putExtra("material_rn", materialRn);
		// The activity starts the edit screen, not this fragment, so the result reaches the
		// activity's onActivityResult first.
		getActivity().startActivityForResult(intent, 0);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The home result is passed up, so each screen in the chain finishes in turn.
		if (resultCode == TechAnywhereDroid.homeResult) {
			getActivity().setResult(TechAnywhereDroid.homeResult);
			getActivity().finish();
		} else if (getView() != null) {
			// Any other result refreshes the list, including a cancelled edit.
			fillList(getView());
		}
	}

	private void fillList(View view) {
		// Each half of the UNION has its own two placeholders, so the two ids appear twice, in
		// query order.
		String[] args = {currentWOId, currentEquipId, currentWOId, currentEquipId};
		// ORDER BY Type puts every 'Material' row before every 'Misc' row, and UNION drops rows
		// that are exact duplicates.
		Cursor c = TechAnywhereDroid.getDatabase(getActivity()).rawQuery(
				"SELECT 'Material' AS Type, Quantity, [Part Number] AS Item, Description, RN, Transmitted FROM wo_rr_material_list "
				+ "WHERE [Work Order Id] = ? AND [Equipment Id] = ? UNION "
				+ "SELECT 'Misc' AS Type, Quantity, [Other Rate Id] AS Item, [Other Rate Description] AS Description, RN, Transmitted "
				+ "FROM wo_rr_other_list WHERE [Work Order Id] = ? AND [Equipment Id] = ? ORDER BY Type", args);
		List<String[]> rows = new LinkedList<String[]>();
		String[] headings = {"Type", "Quantity", "Item", "Description"};
		// The list is cleared before refilling, so index i of materialRns stays the RN of list row
		// i after each refresh.
		materialRns.clear();
		while (c.moveToNext()) {
			String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
			// Sent requests carry the ok image.
			if (c.getString(5).equalsIgnoreCase("y")) row[0] += "|useImage";
			rows.add(row);
			// The Type is read again from the cursor, so a row tagged with |useImage still keeps
			// its RN.
			materialRns.add(c.getString(0).equals("Material") ? c.getString(4) : null);
		}
		c.close();
		int theme = ((BaseFragmentActivity) getActivity()).theme;
		((ListView) view.findViewById(android.R.id.list)).setAdapter(new ListTableAdapter(getActivity(), headings, rows, new int[4],
				TechAnywhereDroid.buildRightTextMapForImportedText(getActivity(), theme), new int[]{TechAnywhereDroid.getOkDrawable(theme)}));
	}

	/**
	 * Queues and sends the untransmitted required resources of one piece of equipment as a type 4
	 * (required_resources) message.
	 * @param reEnable - button enabled again when the send ends; may be null
	 * @param onSent - run on the UI thread after a successful send; when null the activity finishes
	 * @param onFailed - run on the UI thread after the error dialog of a failed send; may be null
	 */
	public static void sendRequiredResources(final Activity activity, final String woId, String woDate, String woTime, String woTechRn,
			final String equipId, final Button reEnable, final Runnable onSent, final Runnable onFailed) {
		// The dialog is shown before the worker starts, so this method has to be called on the UI
		// thread.
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.PleaseWait),
				activity.getString(R.string.SubmittingDataDotDotDot));
		new Thread() {
			public void run() {
				boolean sent;
				try {
					HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
					map.put(woId, new ArrayList<String>());
					// The map holds a single work order with a single equipment id, which limits
					// the message to this equipment.
					map.get(woId).add(equipId);
					MessageBuilder builder = new MessageBuilder();
					builder.setResourceSubmittingMap(map);
					// Nothing is sent unless the build succeeds, and {4} makes
					// processMessagesTables send only type 4 messages.
					sent = builder.build(4, activity) && new dbxchangeRequests(activity).processMessagesTables(new int[]{4});
				} catch (Exception e) {
					e.printStackTrace();
					sent = false;
				}
				// The result is copied to a final variable so the UI-thread Runnable can read it.
				final boolean success = sent;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.cancel();
						if (reEnable != null) reEnable.setEnabled(true);
						if (success) {
							// Only a RequiredResources host is told that its equipment was sent.
							if (activity instanceof RequiredResources) ((RequiredResources) activity).setEquipmentSent(true);
							Toast.makeText(activity, R.string.Success, Toast.LENGTH_SHORT).show();
							if (onSent != null) onSent.run();
							else activity.finish();
						} else {
							new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Error)
								.setMessage("The required resources could not be sent.")
								.setNeutralButton(R.string.OK, null).show();
							if (onFailed != null) onFailed.run();
						}
					}
				});
			}
		}.start();
	}
}
