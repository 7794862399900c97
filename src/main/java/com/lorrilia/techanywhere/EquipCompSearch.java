/*
 * Lets a technician search for equipment components at the site of the current work order and then
 * hands the matches to EquipCompSearchResult. onCreate reads the work order ids from the launching
 * intent and either builds the form or first sends the user to Login with request code 1. Tapping
 * the find button starts a worker thread that looks up the order's SiteId in the local wo_list
 * table, sends the five field values through dbxchangeRequests, and checks the JSON reply for an
 * "error" call. On success it starts the result screen with request code 2. onActivityResult
 * passes a home result or an added piece of equipment back to this screen's caller.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the tech searches for equipment components via fields (desc, model, serialNumber, manufacturer and inventoryItemId)
 * within the site of the current WO.
 */
public class EquipCompSearch extends BaseActivity {
    /**
     * Both ids come from the launching intent and are forwarded unchanged to the result screen;
     * currentWOId also keys the SiteId lookup.
     */
    private String currentWOTechRn;
    private String currentWOId;
    /**
     * Volatile because the worker thread resets it while the UI thread reads it. It stays true
     * from the tap until the worker finishes on any path, so repeat taps are ignored.
     */
    private volatile boolean hasClicked = false;

    /**
    * Checks for technician password in the case of Application restore and then sets up the screen.
    * @param savedInstanceState Data that is saved by onSaveInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras holding "wo_tech_rn" and "wo_id"; a missing
        // extras bundle would throw here.
        Bundle extras = getIntent().getExtras();
        currentWOTechRn = extras.getString("wo_tech_rn");
        currentWOId = extras.getString("wo_id");

        // With no technician password held, the screen is not built yet. Login runs with request
        // code 1, and setup waits for its result in onActivityResult.
        if (TechAnywhereDroid.TechnicianPassword == null) {
            Intent myIntent = new Intent(EquipCompSearch.this, Login.class);
            EquipCompSearch.this.startActivityForResult(myIntent, 1);
        } else {
            setupEquipCompSearch();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The technician id and the configs text are stored so that onRestoreInstanceState can put
        // the shared TechAnywhereDroid state back.
        savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
        savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reverses onSaveInstanceState, parsing the configs string back through
        // restoreConfigsFromString.
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate menu based on what was defined in XML file
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.homemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Setting homeResult makes each screen below this one finish in turn through its own
        // onActivityResult, unwinding to the main menu.
        if (id == R.id.aedhome) {
            setResult(TechAnywhereDroid.homeResult);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login reports success with result code 1; any other result closes this screen, because
        // it cannot be used without a login.
        if (requestCode == 1) {
            if (resultCode == 1) {
                setupEquipCompSearch();
            } else {
                finish();
            }
        }
        // when returning if home button was pressed return to main menu.
        if (resultCode == TechAnywhereDroid.homeResult) {
            setResult(TechAnywhereDroid.homeResult);
            finish();
        } else if (requestCode == 2 && resultCode == Equipment.EQUIPMENT_ADDED) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("equipRN", data.getStringExtra("equipRN"));
            setResult(Equipment.EQUIPMENT_ADDED, returnIntent);
            finish();
        }
    }

    /**
     * Sets up the screen used to search for equipment components of the work order's site.
     */
    private void setupEquipCompSearch() {

        setContentView(R.layout.compsearch);
        setTitle("Filtering Equipment Components");

        Button btnFindEquip = (Button) findViewById(R.id.btnFindEquipByComp);

        btnFindEquip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Click handlers run on the UI thread, so this check and the set that follows
                // cannot interleave between two taps.
                if (!hasClicked) {
                    hasClicked = true;
                    // The indeterminate dialog is cancelled on every exit path of the worker,
                    // always through runOnUiThread.
                    final ProgressDialog dialog = ProgressDialog.show(EquipCompSearch.this, "Please Wait", "Retrieving equipment list...", true);
                    new Thread() {
                        @Override
                        public void run() {
                            // Already set on the UI thread before this thread started.
                            hasClicked = true;

                            dbxchangeRequests request = new dbxchangeRequests(EquipCompSearch.this);
                            JSONObject queryResults = new JSONObject();

                            // Get the SiteID of the selected WO so only equipment from its site is returned
                            String searchWOId = "SELECT SiteId FROM wo_list WHERE [Work Order Id] = ?";
                            String[] params = {currentWOId};
                            Cursor cursor = TechAnywhereDroid.getDatabase(EquipCompSearch.this).rawQuery(searchWOId, params);
                            String siteRN = "";
                            // No matching row means the order has no site record. The user sees an
                            // alert and no server request is made.
                            if (cursor.moveToFirst()) {
                                siteRN = cursor.getString(0);
                            } else {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(EquipCompSearch.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
                                                .setMessage("There was an error in the work order's site information. Please contact technical support.").setNeutralButton("OK", null).show();
                                        dialog.cancel();
                                    }
                                });
                                // The cursor is closed and the flag is reset before returning, so
                                // the button works again after the alert.
                                cursor.close();
                                hasClicked = false;
                                return;
                            }
                            cursor.close();

                            //We save the parameters to send them back to the server
                            JSONObject param = new JSONObject();

                            try {
                                EditText desc = (EditText) findViewById(R.id.compSearchDesc);
                                EditText model = (EditText) findViewById(R.id.compSearchModel);
                                EditText sn = (EditText) findViewById(R.id.compSearchSerialNumber);
                                EditText mfr = (EditText) findViewById(R.id.compSearchManufacturer);
                                EditText iii = (EditText) findViewById(R.id.compSearchInventoryItemId);

                                // Empty fields are sent as empty strings, not omitted. For
                                // example, only a model entered gives siteId, "", model, "", "",
                                // "".
                                String descStr = desc.getText().toString();
                                String modelStr = model.getText().toString();
                                String snStr = sn.getText().toString();
                                String mfrStr = mfr.getText().toString();
                                String iiiStr = iii.getText().toString();

                                // param keeps the same criteria as the server call and goes to the
                                // result screen as "dbxchangeParams".
                                param.put("siteId", siteRN);
                                param.put("desc", descStr);
                                param.put("model", modelStr);
                                param.put("serialNumber", snStr);
                                param.put("manufacturer", mfrStr);
                                param.put("inventoryItemId", iiiStr);

                                // Blocks this worker thread until the server replies. A reply that
                                // is not valid JSON throws in the parse below and lands in the
                                // generic catch.
                                String serverResponse =
                                              request.getEquipmentListFromComponentSearch(siteRN,
                                                                                          descStr,
                                                                                          modelStr,
                                                                                          snStr,
                                                                                          mfrStr,
                                                                                          iiiStr);

                                // Parse the return data into a JSONObject object
                                queryResults = new JSONObject(serverResponse);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Error in EquipCompSearch:" + e.toString());

                                hasClicked = false;
                                buildError(dialog);
                                return;

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("TA: Errors", "Error in EquipCompSearch:" + e.toString());

                                hasClicked = false;
                                buildError(dialog);
                                return;
                            }

                            // Parse the return data for any error messages
                            try {
                                // The server signals failure with "call" whose first element is
                                // "error". A reply without a "call" array throws JSONException and
                                // is treated the same way.
                                if (queryResults.getJSONArray("call").getString(0).equals("error")) {
                                    hasClicked = false;
                                    buildError(dialog);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hasClicked = false;
                                buildError(dialog);
                                return;
                            }

                            // Run equipment selection activity with the results
                            Intent myIntent = new Intent(EquipCompSearch.this, EquipCompSearchResult.class);
                            Bundle myData = new Bundle();
                            // The results travel as JSON text, because a Bundle cannot hold a
                            // JSONObject directly.
                            myData.putString("queryResults", queryResults.toString());
                            myData.putString("wo_tech_rn", currentWOTechRn);
                            myData.putString("wo_id", currentWOId);

                            myData.putString("dbxchangeParams", param.toString());

                            myIntent.putExtras(myData);
                            // Request code 2 is what onActivityResult checks before forwarding
                            // EQUIPMENT_ADDED.
                            EquipCompSearch.this.startActivityForResult(myIntent, 2);

                            EquipCompSearch.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                            // Reset only after the result screen has been launched, so a tap
                            // during the search cannot start a second one.
                            hasClicked = false;
                        }
                    }.start();

                }
            }
        });

    }

    // Generic error message used when there is a server error or invalid response
    private void buildError(final ProgressDialog dialog) {
        // Called from the worker thread, so the alert and the dialog cancel are posted to the UI
        // thread. Callers reset hasClicked themselves before calling this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(EquipCompSearch.this).setTitle("Error").setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("There was an error in the server response. Please try again or, if the problem persists, contact technical support.").setNeutralButton("OK", null).show();
                dialog.cancel();
            }
        });
    }
}
