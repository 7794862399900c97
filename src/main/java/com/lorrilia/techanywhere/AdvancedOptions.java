/*
 * Runs the advanced settings screen and provides static helpers for database backup, restore,
 * deletion and FTP upload that other activities can reuse. setupScreen builds the UI once per
 * creation: three collapsible view groups, checkbox-driven send and clear actions, a training-mode
 * toggle, a theme spinner, and a debug area that opening the options menu unlocks. Slow work such
 * as FTP transfers, database rebuilds, login and topic retrieval runs on plain threads and posts
 * UI changes back through runOnUiThread. Settings are stored as key/value rows in
 * persistent_dictionary, shared session state lives in static fields of TechAnywhereDroid, and
 * resultCode is handed back to the caller on back press.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedOptions extends BaseActivity {
    public static final String FTP_BACKUP_DATABASES = "Backup Databases";
    /**
     * Static, so it outlives this activity; the send-files thread replaces and starts a new
     * processor each time logs are sent.
     */
    protected static LogcatProcessor logcatProcessor;
    /**
     * Holds the database-update progress dialog so the background thread can pass it to
     * MainMenu.alterDatabase.
     */
    private ProgressDialog dialog;
    /**
     * Server path read once in onCreate; sendFirebaseTopicRequest sends the topic query to it.
     */
    private String url;
    /**
     * One flag per row of sendGroup, true while that group is expanded; the three header click
     * handlers read it to decide between showGroup and hideGroup.
     */
    private final boolean[] showingGroup = new boolean[]{false, false, false};
    /**
     * View ids for each collapsible group, indexed the same as showingGroup: row 0 belongs to the
     * send-files header, row 1 to the update-data header and row 2 to the manage-data header.
     * Dividers are listed too, so they collapse along with the controls.
     */
    private final int[][] sendGroup = new int[][]{
            {R.id.settingDBCB, R.id.settingLogCB, R.id.btnSettingsSend, R.id.sendFilesDivider1},
            {R.id.btnDatabaseUpdate, R.id.updateDataDivider, R.id.btnRestoreDatabase, R.id.updateDataDivider2, R.id.btnBackupDatabase, R.id.updateDataDivider3, R.id.btnMigrateDatabase},
            {R.id.settingCollateralCB, R.id.settingCacheCB, R.id.settingDatabasesCB, R.id.settingEverythingCB, R.id.btnSettingsClear, R.id.manageDataDivider1, R.id.manageDataDivider2, R.id.manageDataDivider3}
    };
    private boolean hasClicked = false;
    /**
     * Set by a training-mode dialog button so the deactivation dialog's dismiss listener can tell
     * a button press apart from any other dismissal.
     */
    private boolean madeSelection = false;
    /**
     * Returned to the calling activity by onBackPressed. It starts at 0 and can be replaced by the
     * "resultCode" extra or by a finished database migration.
     */
    private int resultCode = 0;

    /**
     * Counts options-menu openings toward unlocking debug options; 21 means already unlocked, and
     * setupScreen jumps straight to 21 when debugMode is stored as true.
     */
    private int developerCounter = 0;
    /**
     * Keeps the last hint toast so the next menu opening can cancel it before showing another.
     */
    private Toast currentToast;
    /**
     * Topic names from the last topic request, with a parallel labels array of the same length;
     * both are replaced when topics are unsubscribed.
     */
    private String[] names, labels;
    private CheckBoxAdapter cbAdapter;

    /**
     * Tag put on views that showGroup must leave hidden even when their group is expanded.
     */
    private String NO_SHOW_TAG = "alwaysHide";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setupScreen so the endpoint is ready if debug mode triggers a topic request
        // during setup.
        url = TechAnywhereDroid.getDBXchangePath(this);

        Bundle bundleFromActivity = getIntent().getExtras();

        // An activity restarted by a theme change arrives with the theme result code here, so that
        // result is still passed back once the user leaves.
        if (bundleFromActivity != null) {
            if (bundleFromActivity.containsKey("resultCode"))
                resultCode = bundleFromActivity.getInt("resultCode");
        }

        setupScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.homemenu, menu);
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
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Each opening below 21 raises the counter. Counts 14, 16, 18 and 20 create a new hint
        // toast, while other counts call show() again on the last toast object, if there is one.
        // At 20 the debug layout is revealed and the mode is stored, and from 21 onward only the
        // "Already a tester" toast appears.
        if (developerCounter < 21) {
            developerCounter++;
            if (currentToast != null)
                currentToast.cancel();
            if (developerCounter == 14)
                currentToast = Toast.makeText(this, "Just three clicks away from becoming a tester.", Toast.LENGTH_SHORT);
            else if (developerCounter == 16)
                currentToast = Toast.makeText(this, "Just two clicks away from becoming a tester.", Toast.LENGTH_SHORT);
            else if (developerCounter == 18)
                currentToast = Toast.makeText(this, "Just a single click away from becoming a tester.", Toast.LENGTH_SHORT);
            else if (developerCounter == 20) {
                currentToast = Toast.makeText(this, "Debug options unlocked.", Toast.LENGTH_SHORT);
                findViewById(R.id.debugOptionsLayout).setVisibility(View.VISIBLE);
                // Stores the flag so later visits to this screen read debugMode as true in
                // setupScreen and skip the counting.
                TechAnywhereDroid.getDatabase(this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[] {"debugMode", "true"});

                // Once debug options are visible, topic retrieval starts at once, or the login
                // form is prepared if no password is held.
                retrieveFirebaseTopics();
            }
            if (currentToast != null)
                currentToast.show();
        }
        else
            Toast.makeText(this, "Already a tester.", Toast.LENGTH_SHORT).show();

        return false;
    }


    // Save variables when activity goes into background
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // TechnicianId and configs are static fields, so they are written here as strings to
        // survive the process being killed; configs is stored as its JSON text.
        savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
        savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    /**
     * Restore variables when activity returns from background
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the static session fields back from the strings saved in onSaveInstanceState,
        // parsing configs from its JSON text.
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }

    /**
     *  Setup the settings screen
     */
    private void setupScreen() {
        setTitle("TechAnywhere Advanced Settings");
        // The layout must be set before any findViewById below, since every lookup in this method
        // depends on it.
        setContentView(R.layout.options);

        //  Open appropriate category when clicked:
        final TextView btnSendFiles = (TextView)findViewById(R.id.settingSendFiles);
        // Each header toggles its own group: a click collapses it when showingGroup says it is
        // open, and expands it otherwise.
        btnSendFiles.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(showingGroup[0])
                    hideGroup(0);
                else
                    showGroup(0);
            }
        });

        final TextView btnUpdateData = (TextView)findViewById(R.id.settingsUpdateData);
        btnUpdateData.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(showingGroup[1])
                    hideGroup(1);
                else
                    showGroup(1);
            }
        });

        final TextView btnManageData = (TextView)findViewById(R.id.settingClearData);
        btnManageData.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(showingGroup[2])
                    hideGroup(2);
                else
                    showGroup(2);
            }
        });

        // Checking "everything" checks and locks the three individual boxes, and unchecking it
        // clears and unlocks them. The setChecked calls also fire clearListener, so the Clear
        // button's enabled state follows along.
        final CheckBox cbClearEverything = (CheckBox)findViewById(R.id.settingEverythingCB);
        cbClearEverything.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final CheckBox cbClearCache = (CheckBox)findViewById(R.id.settingCacheCB);
                final CheckBox cbClearCollateral = (CheckBox)findViewById(R.id.settingCollateralCB);
                final CheckBox cbClearDatabases = (CheckBox)findViewById(R.id.settingDatabasesCB);

                if(isChecked) {
                    cbClearCache.setChecked(true);
                    cbClearCollateral.setChecked(true);
                    cbClearDatabases.setChecked(true);

                    cbClearCache.setEnabled(false);
                    cbClearCollateral.setEnabled(false);
                    cbClearDatabases.setEnabled(false);
                }
                else {
                    cbClearCache.setChecked(false);
                    cbClearCollateral.setChecked(false);
                    cbClearDatabases.setChecked(false);

                    cbClearCache.setEnabled(true);
                    cbClearCollateral.setEnabled(true);
                    cbClearDatabases.setEnabled(true);

                }
            }
        });

        /*
        *   Training mode selector (advanced settings)
        */
        final CheckBox trainingMode = (CheckBox) findViewById(R.id.settingTrainingCB);
        // The box starts checked only when the stored value is exactly "true"; a missing row or
        // any other value leaves it unchecked.
        Cursor c = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"trainingMode"});

        if(c.moveToFirst() && c.getString(0).equals("true"))
            trainingMode.setChecked(true);
        c.close();

        // This cursor is reused below for generate_all_receipts when debug mode is on and is
        // closed once after that branch, so both paths release it.
        Cursor cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"debugMode"});

        boolean debugMode = false;
        if(cursor.moveToFirst() && cursor.getString(0).equals("true")) {
            debugMode = true;
            // Setting the counter to its unlocked value makes menu openings show only the "Already
            // a tester" toast.
            developerCounter = 21;
        }

        final CheckBox cbDatabases = (CheckBox)findViewById(R.id.settingDBCB);
        final CheckBox cbLogs = (CheckBox)findViewById(R.id.settingLogCB);
        final Button btnSettingsSend = (Button)findViewById(R.id.btnSettingsSend);
        // Shared by both send checkboxes: the Send button is enabled while at least one of them is
        // checked.
        CompoundButton.OnCheckedChangeListener sendListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(cbDatabases.isChecked() || cbLogs.isChecked())
                    btnSettingsSend.setEnabled(true);
                else
                    btnSettingsSend.setEnabled(false);
            }
        };
        cbDatabases.setOnCheckedChangeListener(sendListener);
        cbLogs.setOnCheckedChangeListener(sendListener);
        // Both boxes start unchecked and the listener fires only on a change, so the button's
        // starting state has to be set by hand.
        btnSettingsSend.setEnabled(false);

        final CheckBox cbCache = (CheckBox)findViewById(R.id.settingCacheCB);
        final CheckBox cbCollateral = (CheckBox)findViewById(R.id.settingCollateralCB);
        final CheckBox cbDelDatabases = (CheckBox)findViewById(R.id.settingDatabasesCB);
        final Button btnSettingsClear = (Button)findViewById(R.id.btnSettingsClear);
        // Same pattern as the send listener: Clear is enabled while any of cache, collateral or
        // databases is checked.
        CompoundButton.OnCheckedChangeListener clearListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(cbCache.isChecked() || cbCollateral.isChecked() || cbDelDatabases.isChecked())
                    btnSettingsClear.setEnabled(true);
                else
                    btnSettingsClear.setEnabled(false);
            }
        };
        cbCache.setOnCheckedChangeListener(clearListener);
        cbCollateral.setOnCheckedChangeListener(clearListener);
        cbDelDatabases.setOnCheckedChangeListener(clearListener);
        btnSettingsClear.setEnabled(false);

        final CheckBox cbGenerateAllReceipts = (CheckBox) findViewById(R.id.generateAllReceiptsCB);
        // The receipts option is read only when debug mode is on; otherwise its whole layout is
        // hidden.
        if (!debugMode)
            findViewById(R.id.debugOptionsLayout).setVisibility(View.GONE);
        else {
            cursor.close();
            cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"generate_all_receipts"});

            if(cursor.moveToFirst() && cursor.getString(0).equals("true"))
                cbGenerateAllReceipts.setChecked(true);
        }

        // Each toggle replaces the stored row by deleting then inserting, with the value written
        // as the boolean's string form, "true" or "false".
        cbGenerateAllReceipts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"generate_all_receipts"});
                TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"generate_all_receipts", cbGenerateAllReceipts.isChecked() + ""});
            }
        });

        cursor.close();

        // This listener keeps its own hasClicked flag, apart from the activity field, to stop the
        // setChecked calls in its dialogs from opening another dialog. For example, NO calls
        // setChecked(false) while hasClicked is still true, so the resulting callback matches
        // neither branch.
        trainingMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private boolean hasClicked = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning training mode on only takes effect after YES is pressed. NO unchecks the
                // box again, and the dialog cannot be cancelled, so one of the two buttons always
                // runs.
                if(isChecked && !hasClicked) {
                    hasClicked = true;
                    new AlertDialog.Builder(AdvancedOptions.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Please Confirm")
                        .setMessage("Activate training mode?  While in training mode, no data will be sent up to SAMPro.")
                        .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is deleted before the insert so the key has just one row
                                // holding the new value.
                                TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"trainingMode"});
                                TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"trainingMode", "true"});
                                hasClicked = false;
                                madeSelection = true;
                            }
                        })
                        .setNegativeButton("NO", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trainingMode.setChecked(false);
                                hasClicked = false;
                                madeSelection = true;
                            }
                        }).setCancelable(false).show();
                } else if(!isChecked && !hasClicked) {
                    hasClicked = true;

                    // Turning it off is stored before the user answers, and the dialog only asks
                    // whether to wipe the database. An empty results list means no rows are
                    // carried over into a rebuilt database.
                    TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"trainingMode"});
                    TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"trainingMode", "false"});

                    new AlertDialog.Builder(AdvancedOptions.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Option")
                        .setMessage("Training mode deactivated. Do you wish to delete your database now (recommended) ?")
                        .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteTechAnywhereDatabase(AdvancedOptions.this, new ArrayList<ArrayList<String>>(), false);
                                hasClicked = false;
                                madeSelection = true;
                            }
                        }).setNegativeButton("NO", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                hasClicked = false;
                                madeSelection = true;
                            }
                        }).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // This dialog can be cancelled. When it closes without a button
                                // press, madeSelection is still false and the box is checked
                                // again; hasClicked is still true at that point, so that
                                // setChecked does not reopen a dialog.
                                if(madeSelection)
                                    madeSelection = false;
                                else
                                    trainingMode.setChecked(true);
                                hasClicked = false;
                            }
                        });
                }
            }
        });


        /*
            Setup theme spinner.
         */
        ArrayList<String> list = new ArrayList<>();
        // List positions are the theme numbers that are stored and passed to
        // TechAnywhereDroid.setTheme: position 0 is default, 1 dark and 2 high contrast.
        list.add("default [4.0]");
        list.add("dark");
        list.add("high contrast");
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int select = 0;

        // A stored theme row wins over the config default. When neither exists, select stays 0,
        // the default theme.
        Cursor cursorTheme = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"theme"});

        if(cursorTheme.moveToFirst())
            select = cursorTheme.getInt(0);
        else {
            try {
                select = TechAnywhereDroid.configs.getInt("configDefaultTheme");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursorTheme.close();

        for(int i = 0; i < list.size(); i++)
            dataAdapter.add(list.get(i));

        Spinner spinner = (Spinner)findViewById(R.id.themeSpinner);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            // The first selection callback comes from the spinner's initial selection, not from
            // the user, so it is skipped; without this the activity would restart itself as soon
            // as it opened.
            boolean first = true;

            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(first) {
                    first = false;
                }
                else {
                    // Choosing "dark" stores "1", applies theme 1, and then relaunches this screen
                    // so the new theme is used.
                    TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"theme"});
                    TechAnywhereDroid.getDatabase(AdvancedOptions.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"theme", arg2 + ""});
                    TechAnywhereDroid.setTheme(arg2);

                    // The relaunched instance receives the theme result code through its extras
                    // and returns it on back press, so the caller learns the theme changed.
                    Bundle bundleToActivity = new Bundle();
                    bundleToActivity.putInt("resultCode", TechAnywhereDroid.changed_theme_result);

                    Intent i;

                    i = new Intent(AdvancedOptions.this, AdvancedOptions.class);
                    i.putExtras(bundleToActivity);
                    startActivity(i);
                    finish();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing.
            }
        });

        // Applied after the listener is attached; the first flag absorbs the callback this
        // selection produces.
        spinner.setSelection(select);


        //  Send files screen
        btnSettingsSend.setOnClickListener(new OnClickListener() {
            // Each click replaces this dialog with a new progress dialog, which the worker thread
            // cancels in its finally block.
            private ProgressDialog dialog;

            @Override
            public void onClick(View v) {
                dialog = ProgressDialog.show(AdvancedOptions.this, "Please Wait", "Preparing to send files...", true);

                // FTP work blocks, so it runs off the UI thread, and only message updates and the
                // final cancel are posted back. The checkbox states are read inside the thread
                // when it starts.
                new Thread() {
                    public void run() {
                        try {
                            if(((CheckBox)findViewById(R.id.settingDBCB)).isChecked()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage("Sending database. This may take a few minutes.");
                                    }
                                });

                                // The live database file is uploaded directly from its path, with
                                // no copy made first.
                                ftpFileToLorriLia(AdvancedOptions.this, TechAnywhereDroid.getDatabase(AdvancedOptions.this).getPath(), "db", "Database", null);
                            }
                            if(((CheckBox)findViewById(R.id.settingLogCB)).isChecked()) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage("Creating and sending log files. This may take a few minutes.");
                                    }
                                });

                                // A fresh processor is started, and the thread then waits ten
                                // one-second sleeps (i = 0, 1000, ... 9000), about ten seconds,
                                // before the log file is uploaded.
                                logcatProcessor = new LogcatProcessor() {};
                                logcatProcessor.start();
                                for(int i = 0; i < 10000; i+= 1000) {
                                    try {
                                        sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Older logs folder; each file found there is uploaded after the
                                // current log.
                                File prevLogs = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/logs");

                                //  Send current log file (/lorrilia/TechAnywhere/Temp/log.txt)
                                ftpFileToLorriLia(AdvancedOptions.this, Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/log.txt", "txt", "Log File", null);

                                //  Send previous log files, if any
                                if(prevLogs.exists()) {
                                    // Older logs keep their own file name, passed as
                                    // displayFileName, so it is appended to the upload timestamp.
                                    File[] logFiles = prevLogs.listFiles();

                                    for(int i = 0; i < logFiles.length; i++)
                                        ftpFileToLorriLia(AdvancedOptions.this, logFiles[i].getPath(), "txt", "Log File", logFiles[i].getName());
                                }

                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after any exception too, so the progress dialog always closes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        //  Delete Data settings screen
        btnSettingsClear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final CheckBox cbClearCache = (CheckBox)findViewById(R.id.settingCacheCB);
                final CheckBox cbClearCollateral = (CheckBox)findViewById(R.id.settingCollateralCB);
                final CheckBox cbClearDatabases = (CheckBox)findViewById(R.id.settingDatabasesCB);
                final CheckBox cbClearEverything = (CheckBox)findViewById(R.id.settingEverythingCB);
                // The confirmation only appears when at least one option is checked.
                if(cbClearCache.isChecked() || cbClearCollateral.isChecked() || cbClearDatabases.isChecked() || cbClearEverything.isChecked()) {
                    new AlertDialog.Builder(AdvancedOptions.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Warning")
                        .setMessage("Are you sure that you want to delete these selected files?  This action CANNOT be undone and these files will be permanently removed from your device.")
                        .setPositiveButton("Yes, remove files.", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Used for the folder deletions below.
                                AndroidFile file = new AndroidFileImpl();

                                try {
                                    ArrayList<ArrayList<String>> results = null;
                                    // The saved rows are read before anything is deleted, so they
                                    // can be written back when the database is recreated.
                                    if(cbClearEverything.isChecked() || cbClearDatabases.isChecked())
                                        results = getRAQRows(AdvancedOptions.this);

                                    // "Everything" also clears the Temp folder, which no
                                    // individual checkbox covers.
                                    if(cbClearEverything.isChecked()) {
                                        //  Cache
                                        file.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache");
                                        //  Collateral
                                        file.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral");
                                        //  Databases
                                        file.deleteFolderWithFilesInside2(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases");
                                        //  Temp
                                        file.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp");
                                    }
                                    else {
                                        if(cbClearCache.isChecked())
                                            file.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Cache");
                                        if(cbClearCollateral.isChecked())
                                            file.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral");
                                        if(cbClearDatabases.isChecked())
                                            file.deleteFolderWithFilesInside2(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases");
                                    }
                                    // Rebuilding the database is the step that shows the success
                                    // alert; removing only cache or collateral shows none.
                                    if(cbClearDatabases.isChecked() || cbClearEverything.isChecked())
                                        deleteTechAnywhereDatabase(AdvancedOptions.this, results, true);
                                } catch (Exception e) {
                                    Toast.makeText(AdvancedOptions.this, "Unable to delete files. Please try again, or, if the problem persists, please contact technical support.", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("No, leave files.", null).show();
                }
            }
        });

        // Collapses every group when the screen opens; the showingGroup flags already start false.
        hideGroup(-1);


        /**
         *  Database update
         */
        final Button btnDatabaseUpdate = (Button)findViewById(R.id.btnDatabaseUpdate);
        btnDatabaseUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AdvancedOptions.this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Warning")
                    .setMessage("Are you sure that you want to attempt a database update?  This action will take at least a few minutes and is generally not recommended unless you have been instructed to perform this action.")
                    .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Stored in the field so the worker thread can hand this dialog to
                            // alterDatabase.
                            AdvancedOptions.this.dialog = ProgressDialog.show(AdvancedOptions.this, "Please Wait", "Updating database...");

                            new Thread() {
                                public void run() {
                                    // reallyCheckForDatabaseUpdate runs on this background thread,
                                    // and its result is passed straight to alterDatabase.
                                    MainMenu.alterDatabase(AdvancedOptions.this, MainMenu.reallyCheckForDatabaseUpdate(AdvancedOptions.this), false, AdvancedOptions.this.dialog);
                                }
                            }.start();
                        }
                    }).setNegativeButton("NO", null).setCancelable(false).show();
            }
        });


        /**
         *  Database Restore/Backup
         */
        final Button btnRestoreDatabase = (Button)findViewById(R.id.btnRestoreDatabase);
        btnRestoreDatabase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes restoreDatabase show a progress dialog while it lists backups.
                restoreDatabase(AdvancedOptions.this, true);
            }
        });

        final Button btnBackupDatabase = (Button)findViewById(R.id.btnBackupDatabase);
        btnBackupDatabase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backupDatabase(AdvancedOptions.this, true);
            }
        });


        /**
         *  Database migration from the old database
         */
        final Button btnMigrateDatabase = (Button)findViewById(R.id.btnMigrateDatabase);
        btnMigrateDatabase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AdvancedOptions.this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.Warning)
                    .setMessage(R.string.MigrationConfirmationQuestion)
                    .setPositiveButton(R.string.YES, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The confirm dialog cannot be cancelled; YES runs the migration on a
                            // background thread while this progress dialog is shown.
                            final ProgressDialog progressDialog = ProgressDialog.show(AdvancedOptions.this, getString(R.string.PleaseWait), getString(R.string.MigratingDataDotDotDot));

                            new Thread() {
                                public void run() {
                                    try {
                                        // After moving the data, the tech id is reloaded and the
                                        // stored password cleared, so the next protected action
                                        // needs a fresh login.
                                        SQLiteConnection.moveDataFromOldDatabaseToNewDatabase(TechAnywhereDroid.getDatabase(AdvancedOptions.this));
                                        TechAnywhereDroid.setTechId(AdvancedOptions.this);
                                        TechAnywhereDroid.TechnicianPassword = null;
                                        // Set only when migration finishes without an exception;
                                        // onBackPressed then reports the migration to the caller.
                                        resultCode = TechAnywhereDroid.migrated_database_result;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        progressDialog.cancel();
                                    }
                                }
                            }.start();
                        }
                    }).setNegativeButton(R.string.NO, null).setCancelable(false).show();
            }
        });

        // With no old database, the migrate button and its divider are tagged so showGroup never
        // reveals them.
        if(!SQLiteConnection.oldDatabaseExists()) {
            findViewById(R.id.updateDataDivider3).setTag(NO_SHOW_TAG);
            findViewById(R.id.btnMigrateDatabase).setTag(NO_SHOW_TAG);
        }

        // Debug mode is already on, so topic retrieval (or the login form) is prepared as the
        // screen opens.
        if(debugMode) retrieveFirebaseTopics();
    }


    /*
        Retrieve the current technician's tech_rn, or return an empty string if not found.
     */
    public static String getTechRn(Context context) {
        // Reads the first column of the first matching row; an empty string is returned when
        // TechnicianId matches nothing.
        Cursor cursor = TechAnywhereDroid.getDatabase(context).rawQuery(Query.getTechIdForTechRn(), new String[] {TechAnywhereDroid.TechnicianId});
        String toReturn = "";

        if(cursor.moveToFirst())
            toReturn = cursor.getString(0);

        cursor.close();
        return toReturn;
    }

    /**
     * Delete TechAnywhere database.
     * @param context Calling context.
     * @param results Results of RAQ query to be saved (can be empty).
     * @param alert Whether an alert should be given to the user after deletion.
     */
    public static void deleteTechAnywhereDatabase(final Activity context, final ArrayList<ArrayList<String>> results, final boolean alert) {
        // The password is cleared first, so after the rebuild the user has to log in again.
        TechAnywhereDroid.TechnicianPassword = null;
        final ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.CreatingDatabaseDotDotDot));

        new Thread() {
            public void run() {
                try {
                    //  If the database exists, empty its tables; otherwise create it
                    if (SQLiteConnection.newDatabaseExists(context)) {
                        // An existing database is emptied by dropping and recreating its tables.
                        // The results list is used only in the other branch, when the database is
                        // created from scratch.
                        SQLiteConnection.dropTables(TechAnywhereDroid.getDatabase(context));
                        SQLiteConnection.createTechAnywhereTables(TechAnywhereDroid.getDatabase(context));
                    } else {
                        // createDatabaseThread starts its own thread and returns right away, so
                        // the success alert and the progress cancel below do not wait for it.
                        createDatabaseThread(context, results); //  Repopulate results
                    }

                    // Callers that have their own follow-up, such as training-mode deactivation,
                    // pass false to skip the alert.
                    if (alert) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(context)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle("Success")
                                    .setMessage("Files successfully removed.")
                                    .setNeutralButton("OK", null).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Unable to delete files. Please try again, or, if the problem persists, please contact technical support.", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Posted whether or not the rebuild threw, so the progress dialog always
                    // closes.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });
                }
            }
        }.start();
    }

    /*
        Provides logic for retrieving Firebase topics. If not logged in, the user must first login.
     */
    private void retrieveFirebaseTopics() {
        // With no password held, the login form is prepared first; the user id is fixed to the
        // current technician and only the password can be typed.
        if(TechAnywhereDroid.TechnicianPassword == null) {
            findViewById(R.id.firebasePleaseWaitLayout).setVisibility(View.GONE);
            final EditText userField = (EditText)findViewById(R.id.firebaseLoginUserField);
            final EditText passwordField = (EditText)findViewById(R.id.firebaseLoginPasswordField);
            userField.setText(TechAnywhereDroid.TechnicianId);
            userField.setEnabled(false);
            passwordField.requestFocus();
            (findViewById(R.id.btnLogin)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    login(userField, passwordField);
                }
            });
        }
        else {
            // When already logged in, the login form is hidden and topics are requested straight
            // away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //  Device is already logged in - time to retrieve Firebase topics
                    findViewById(R.id.firebaseLoginLayout).setVisibility(View.GONE);
                }
            });

            // getTechRn runs here on the calling thread, and then the request itself starts its
            // own thread.
            sendFirebaseTopicRequest(getTechRn(AdvancedOptions.this));
        }
    }

    /**
     * Perform asynchronous Firebase login - direct user based on result.
     * @param userField User field for login.
     * @param passwordField Password field for login.
     */
    private void login(final EditText userField, final EditText passwordField) {
        // The same progress text view shows login progress, the failure message, and the retry
        // link.
        final TextView firebaseProgressText = (TextView)findViewById(R.id.firebaseProgressText);

        // Authentication is a network call, so it runs on a worker thread, and each UI change is
        // posted back through runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //  Provide 'please wait' UI
                            LinearLayout firebasePleaseWaitLayout = (LinearLayout) findViewById(R.id.firebasePleaseWaitLayout);
                            (findViewById(R.id.firebaseProgressBar)).setVisibility(View.VISIBLE);
                            firebasePleaseWaitLayout.setVisibility(View.VISIBLE);
                            firebaseProgressText.setText("Logging in...");
                            findViewById(R.id.firebaseLoginLayout).setVisibility(View.GONE);
                        }
                    });

                    //  Check to see if login is successful
                    String password = passwordField.getText().toString();

                    // On success the password is kept in the static session field, so later
                    // retrieveFirebaseTopics calls skip the login form.
                    if(new dbxchangeRequests(AdvancedOptions.this).authenticateTech(userField.getText().toString(), password).getSuccessfulLogin()) {
                        TechAnywhereDroid.TechnicianPassword = password;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                firebaseProgressText.setText("Successful login. Retrieving topics...");
                            }
                        });

                        //  Retrieve Firebase topics
                        sendFirebaseTopicRequest(getTechRn(AdvancedOptions.this));
                    }
                    else {
                        // A rejected login shows the form again so the user can retry; no retry
                        // link is set in this case.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                firebaseProgressText.setText("Login failed.");
                                (findViewById(R.id.firebaseProgressBar)).setVisibility(View.GONE);
                                findViewById(R.id.firebaseLoginLayout).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch(Exception e) {
                    // Exceptions, unlike a rejected login, turn the progress text into a retry
                    // link that calls login again with the same fields.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.firebaseLoginLayout).setVisibility(View.GONE);
                            (findViewById(R.id.firebasePleaseWaitLayout)).setVisibility(View.VISIBLE);

                            firebaseProgressText.setVisibility(View.VISIBLE);
                            firebaseProgressText.setText("Error when attempting to login. Retry?");
                            firebaseProgressText.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    login(userField, passwordField);
                                }
                            });
                            (findViewById(R.id.firebaseProgressBar)).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Perform asynchronous Firebase topic retrieval - direct user based on result.
     * @param techRn Tech RN to be used for the search.
     */
    private void sendFirebaseTopicRequest(final String techRn) {
        // Like login, this method reports progress and errors through the shared progress text,
        // and a failure makes that text a retry link.
        final TextView firebaseProgressText = (TextView)findViewById(R.id.firebaseProgressText);

        new Thread() {
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    // The request carries only the techRn; an empty string from getTechRn is sent
                    // as is.
                    params.put("techRn", techRn);

                    //  Check to see if Firebase topic retrieval is successful
                    new dbxchangeRequests(AdvancedOptions.this);
                    String result = dbxchangeRequests.sendTechAnywhereRequest("find_firebase_topics", params, url);
                    JSONObject resultObject = new JSONObject(result);
                    // Inside the "with" object, rpcTechAnywhere holds JSON text, not an array, so
                    // it is parsed again and element 1 is taken as the topic list. For example,
                    // text of the form [x, ["a","b"]] gives names {"a", "b"}.
                    JSONArray refreshedArray = new JSONArray(resultObject.getJSONObject("with").getString("rpcTechAnywhere")).getJSONArray(1);

                    // names and labels are filled with the same strings and written from this
                    // worker thread; the UI runnable reads them after it is posted.
                    names = new String[refreshedArray.length()];
                    labels = new String[names.length];

                    for(int i = 0; i < refreshedArray.length(); i++) {
                        names[i] = refreshedArray.getString(i);
                        labels[i] = names[i];
                    }

                    // Once parsed, the UI switches from the waiting layout to a "Topics" button
                    // that opens the topic dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //  Success - display successful Firebase topic retrieval and 'view topics' button
                                ((LinearLayout)findViewById(R.id.firebasePleaseWaitLayout)).setVisibility(View.GONE);
                                Button btnFirebaseTopics = (Button) findViewById(R.id.btnFirebaseTopics);
                                btnFirebaseTopics.setVisibility(View.VISIBLE);
                                btnFirebaseTopics.setText("Topics");
                                btnFirebaseTopics.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final LinearLayout linearLayout = (LinearLayout)View.inflate(AdvancedOptions.this, R.layout.firebase_topics, null);

                                        try {
                                            // Every topic starts unchecked, since a new boolean
                                            // array is all false.
                                            cbAdapter = new CheckBoxAdapter(AdvancedOptions.this, names, labels, new boolean[names.length]);
                                            ListView lv = (ListView)linearLayout.findViewById(R.id.firebaseTopicListView);
                                            lv.setAdapter(cbAdapter);
                                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Tapping a row flips that row's stored value and
                                                    // redraws the list.
                                                    cbAdapter.setValueAtPosition(position, !cbAdapter.getValueAtPosition(position));
                                                    cbAdapter.notifyDataSetChanged();
                                                }
                                            });

                                            final CheckBox allCheckbox = (CheckBox)linearLayout.findViewById(R.id.firebaseTopicCheckbox);
                                            allCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    // Select All checks every row; unchecking it clears
                                                    // every row, and the box's label shows the action it
                                                    // will take next.
                                                    if(isChecked) {
                                                        allCheckbox.setText("Deselect All");
                                                        cbAdapter.setAll(true);
                                                    }
                                                    else {
                                                        allCheckbox.setText("Select All");
                                                        cbAdapter.setAll(false);
                                                    }

                                                    cbAdapter.notifyDataSetChanged();
                                                }
                                            });

                                            ((Button)linearLayout.findViewById(R.id.btnUnsubscribe)).setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    new AlertDialog.Builder(AdvancedOptions.this)
                                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                                        .setTitle("Please Confirm")
                                                        .setMessage("Are you sure you want to unsubscribe from selected topics?")
                                                        .setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                ArrayList<String> list = new ArrayList<>();
                                                                ArrayList<String> listUnchecked = new ArrayList<>();

                                                                // Get checked values
                                                                boolean[] valueArray = cbAdapter.getValueArray();

                                                                // Checked topics are unsubscribed through
                                                                // FirebaseMessaging, and unchecked ones are kept.
                                                                // For example, with topics a, b and c and only b
                                                                // checked, b is unsubscribed and the list is rebuilt
                                                                // as a, c, all unchecked.
                                                                for(int i = 0; i < valueArray.length; i++) {
                                                                    String topic = cbAdapter.getItem(i);

                                                                    if(valueArray[i])
                                                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                                                                    else {
                                                                        list.add(topic);
                                                                        listUnchecked.add(topic);
                                                                    }
                                                                }

                                                                //  Update and refresh
                                                                names = list.toArray(new String[0]);
                                                                // The adapter is rebuilt with a new all-false array
                                                                // sized to the remaining topics, so earlier ticks
                                                                // are cleared.
                                                                labels = listUnchecked.toArray(new String[0]);
                                                                cbAdapter = new CheckBoxAdapter(AdvancedOptions.this, names, labels, new boolean[list.size()]);
                                                                lv.setAdapter(cbAdapter);
                                                            }
                                                        }).setNegativeButton("No", null).setCancelable(false).show();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The dialog has only OK and cannot be cancelled;
                                        // unsubscribing happens only through the confirmation
                                        // above.
                                        new AlertDialog.Builder(AdvancedOptions.this).setView(linearLayout).setTitle("Subscribed Firebase Topics").setPositiveButton("OK", null).setCancelable(false).show();
                                    }
                                });
                            } catch(Exception e) {
                                e.printStackTrace();
                                // Covers failures while building the topics button; the progress
                                // text becomes a retry link that repeats the request with the same
                                // techRn.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //  Failure - display error and retry mechanism
                                        firebaseProgressText.setText("Error when attempting to find Firebase topics. Retry?");
                                        firebaseProgressText.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                sendFirebaseTopicRequest(techRn);
                                            }
                                        });
                                        (findViewById(R.id.firebaseProgressBar)).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    // Covers network or JSON failures on the worker thread, with the same retry
                    // link as the UI-side failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //  Failure - display error and retry mechanism
                            firebaseProgressText.setText("Error when attempting to find Firebase topics. Retry?");
                            firebaseProgressText.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendFirebaseTopicRequest(techRn);
                                }
                            });
                            (findViewById(R.id.firebaseProgressBar)).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Opens and logs into the exchange FTP server using config values, and returns null on any
     * setup failure, so callers must check for null. A missing configFTPSecure is treated as false
     * and plain FTP is used.
     */
    public static FTPClient connectToFTP() {
        FTPClient ftp = null;
        boolean isSecure = false;
        try {
            isSecure = TechAnywhereDroid.configs.getBoolean("configFTPSecure");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String server;
        String username;
        String password;
        // Default port, replaced when the host carries a port suffix.
        int port = 21;
        try {
            server = TechAnywhereDroid.configs.getString("configDBExchangeFTPHost");
            username = TechAnywhereDroid.configs.getString("configDBExchangeFTPUsername");
            password = TechAnywhereDroid.configs.getString("configDBExchangeFTPPassword");

            // A host written as "host:2121" connects to "host" on port 2121. Only the parts before
            // and after the first colon are used.
            if(server.contains(":")) {
                port = Integer.parseInt(server.split(":")[1]);
                server = server.split(":")[0];
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing host, username or password gives no client at all.
            return null;
        }

        // FTPSClient is the TLS-capable client from the same library; its use is controlled only
        // by the config flag.
        if(isSecure)
            ftp = new FTPSClient();
        else
            ftp = new FTPClient();

        // 15000 ms limits for both the control and data connections, so a stalled server cannot
        // hang the worker thread forever.
        ftp.setDefaultTimeout(15000); //15 secs
        ftp.setDataTimeout(15000); //15 secs

        try {
            ftp.connect(server, port);
            // A refused login is turned into an IOException so it takes the same cleanup path as a
            // connection error.
            if(!ftp.login(username, password))
                throw new IOException("FTP login failed");
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setBufferSize(2048);

            // PBSZ 0 followed by PROT P requests a protected data channel, so that file transfers,
            // and not just the control connection, are encrypted.
            if(isSecure) {
                ((FTPSClient)ftp).execPBSZ(0L);
                ((FTPSClient)ftp).execPROT("P");
            }
        } catch (IOException e) {
            // Logout and disconnect are attempted so the failed connection is closed before null
            // is returned.
            e.printStackTrace();
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            ftp = null;
        }

        return ftp;
    }

    /**
     *  Show the list of backup databases for the current technician and restore the selected one.
     *
     *  @param context Context to call alert dialog.
     *  @param displayProgress If true, a loading progress dialog will be displayed.
     */
    public static void restoreDatabase(final Activity context, final boolean displayProgress) {
        // No progress dialog is created when displayProgress is false; the finally block checks
        // for null.
        final ProgressDialog dialog = (displayProgress) ? ProgressDialog.show(context, "Please Wait", "Retrieving list of backup databases...") : null;

        new Thread() {
            public void run() {
                try {
                    //  Retrieve current technician's tech_rn:
                    String techRn = "";
                    // Looks up the tech_rn directly rather than through getTechRn; an empty string
                    // is used when no row matches.
                    Cursor techRnCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT tech_rn FROM tech_info_list WHERE tech_id = ?", new String[] {TechAnywhereDroid.TechnicianId});
                    if(techRnCursor.moveToFirst())
                        techRn = techRnCursor.getString(0);
                    techRnCursor.close();

                    //  Retrieve data from FTP
                    final LinkedList<String> backups = new LinkedList<>();
                    final ArrayList<String> serverBackupNames = new ArrayList<>();
                    FTPClient ftp = connectToFTP();

                    // The server layout is "Backup Databases"/"[techRn]". If either cwd does not
                    // return 250 (FILE_ACTION_OK), no files are listed and the dialog opens empty.
                    ftp.enterLocalPassiveMode();
                    //  Server folder to pull from - "Backup Databases" folder on server
                    //  Only list databases for the currently logged in technician
                    if(ftp.cwd("Backup Databases") == FTPReply.FILE_ACTION_OK && ftp.cwd("[" + techRn + "]") == FTPReply.FILE_ACTION_OK) {
                        // Names are taken as the server returns them; the sort below puts them in
                        // order.
                        FTPFile[] ftpFiles = ftp.listFiles();

                        for(int i = 0; i < ftpFiles.length; i++)
                            serverBackupNames.add(ftpFiles[i].getName());
                    }

                    // Backup names begin with a bracketed yyyy-MM-dd HHmmss stamp, so sorting the
                    // text in reverse puts the newest backup first.
                    Collections.sort(serverBackupNames, Collections.reverseOrder());

                    //  Retrieve bracketed date and format to friendlier values in the list:
                    SimpleDateFormat sdf_start = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.getDefault());
                    // Used only for display: the stamp inside the brackets is shown in a long
                    // month-name form.
                    SimpleDateFormat sdf_end = new SimpleDateFormat("MMMM d, yyyy hh:mm:ss a", Locale.getDefault());

                    for(int i = 0; i < serverBackupNames.size(); i++) {
                        String current = serverBackupNames.get(i);

                        try {
                            // The text between the first character and the last "]" is parsed. If
                            // it does not parse, the raw name is shown instead.
                            current = sdf_end.format(sdf_start.parse(current.substring(1, current.lastIndexOf("]"))));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        backups.add(current);
                    }

                    context.runOnUiThread(new Runnable() {
                        private AlertDialog alertDialog;
                        @Override
                        public void run() {
                            // backups and serverBackupNames share indexes, so the clicked position
                            // maps back to the real server file name.
                            ListTextViewAdapter listTextViewAdapter = new ListTextViewAdapter(context, R.layout.textview_list_option, backups);
                            listTextViewAdapter.setFontSize(22);
                            ListView textListView = (ListView) View.inflate(context, R.layout.listview, null);
                            textListView.setAdapter(listTextViewAdapter);

                            textListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    new AlertDialog.Builder(context)
                                        .setTitle("Please Confirm")
                                        .setMessage("Are you sure you want to restore this database? This action CANNOT be undone.")
                                        .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The list dialog is passed on so it can be closed
                                                // once the restore succeeds.
                                                restoreSpecificDatabase(context, displayProgress, alertDialog, serverBackupNames.get(position));
                                            }
                                        }).setNegativeButton("NO", null).setCancelable(false).show();
                                }
                            });

                            // The dialog is assigned before any item click can happen, so the
                            // field is set by the time restoreSpecificDatabase receives it.
                            alertDialog = new AlertDialog.Builder(context).setTitle("Database Backups").setView(textListView).setNegativeButton("CANCEL", null).setCancelable(false).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a null client from connectToFTP, shows the retrieval
                    // error.
                    buildRestoreDatabaseError(context);
                } finally {
                    // Closes the progress dialog whether listing succeeded or failed.
                    if(dialog != null)
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                }
            }
        }.start();
    }

    /**
     *  Restore a specific from selected database.
     *
     *  @param context Context to call alert dialog.
     *  @param displayProgress If true, a loading progress dialog will be displayed.
     */
    public static void restoreSpecificDatabase(final Activity context, final boolean displayProgress, final AlertDialog alertDialog, final String serverDatabasePath) {
        //  Retrieve current technician's tech_rn:
        String techRn = "";
        // Runs on the calling thread before the worker starts, so the folder name is fixed when
        // the restore begins.
        Cursor techRnCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT tech_rn FROM tech_info_list WHERE tech_id = ?", new String[] {TechAnywhereDroid.TechnicianId});
        if(techRnCursor.moveToFirst())
            techRn = techRnCursor.getString(0);
        techRnCursor.close();

        // Skipped when displayProgress is false; both cancel sites check for null.
        final ProgressDialog dialog = (displayProgress) ? ProgressDialog.show(context, "Please Wait", "Restoring database...") : null;
        final String rn = techRn;

        new Thread() {
            public void run() {
                boolean restored = false;
                FTPClient ftp = null;
                FileOutputStream toServer = null;
                try {
                    // The current local database has to be backed up first; if that returns false,
                    // nothing is downloaded and the failure path in finally runs.
                    if(Sync.backupLocalDatabase(context)) {
                        //  Retrieve data from FTP
                        ftp = connectToFTP();

                        if(ftp != null) {
                            ftp.enterLocalPassiveMode();

                            // The download goes to a temporary file and is copied over the live
                            // database only after the transfer succeeds. Any old temporary file is
                            // deleted first, and if that deletion fails the restore is skipped.
                            String saveDir = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases/restored_database.db";
                            File toBackupTo = new File(saveDir);
                            if(!toBackupTo.exists() || toBackupTo.delete()) {
                                toServer = new FileOutputStream(saveDir);
                                //  Only list databases for the currently logged in technician
                                if (ftp.cwd("Backup Databases") == FTPReply.FILE_ACTION_OK && ftp.cwd("[" + rn + "]") == FTPReply.FILE_ACTION_OK
                                        && ftp.retrieveFile(serverDatabasePath, toServer)) {
                                        //  Restore database
                                        AndroidFile androidFile = new AndroidFileImpl();
                                        // Copies the downloaded file over the path of the open
                                        // database; the final true argument is passed to copyFile
                                        // as given.
                                        androidFile.copyFile(saveDir, TechAnywhereDroid.getDatabase(context).getPath(), true);
                                        //  Delete downloaded copy
                                        androidFile.deleteFile(saveDir);
                                        restored = true;
                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            if(alertDialog != null)
                                                alertDialog.cancel();
                                                String addedMessage = "";
                                                // When called from the Sync screen, sync is
                                                // restarted and the success message says so.
                                                if(context.getClass() == Sync.class) {
                                                    ((Sync) context).mainSync();
                                                    addedMessage = " Sync will now restart.";
                                                }
                                                new AlertDialog.Builder(context)
                                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                                    .setTitle("Success")
                                                    .setMessage("Database successfully restored." + addedMessage)
                                                    .setPositiveButton("OK", null).setCancelable(false).show();
                                            }
                                        });
                                    }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream and FTP connection are closed on every path, then the error is
                    // chosen by caller type.
                    if(toServer != null)
                        try {
                            toServer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if(ftp != null)
                        try {
                            ftp.logout();
                            ftp.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    // A Sync caller gets the error variant whose OK button restarts sync; other
                    // callers get the plain retrieval error.
                    if(!restored) {
                        if(context.getClass() == Sync.class)
                            buildRestoreOfDatabaseError(context);
                        else
                            buildRestoreDatabaseError(context);
                    }
                    if(dialog != null)
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                }
            }
        }.start();
    }

    /**
     *  Backup database, generic method.
     *
     *  @param showProgressDialog If true, a loading progress dialog will be displayed.
     */
    public static void backupDatabase(final Activity context, final boolean showProgressDialog) {
        //  Retrieve current technician's tech_rn:
        Cursor techRnCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT tech_rn FROM tech_info_list WHERE tech_id = ?", new String[] {TechAnywhereDroid.TechnicianId});
        // An empty string here makes the server folder "[]".
        String techRnTemp = "";
        if(techRnCursor.moveToFirst())
            techRnTemp = techRnCursor.getString(0);
        techRnCursor.close();

        final String techRn = techRnTemp;

        // Error dialogs below are also shown only when showProgressDialog is true, so silent
        // callers get no UI at all.
        final ProgressDialog dialog = (showProgressDialog) ? ProgressDialog.show(context, "Please Wait", "Backing up database...") : null;
        new Thread() {
            public void run() {
                try {
                    FTPClient ftp = connectToFTP();
                    // No connection: the error is shown, and the finally block still closes the
                    // progress dialog.
                    if(ftp == null) {
                        if(showProgressDialog)
                            buildBackupDatabaseError(context);
                        return;
                    }

                    try {
                        // The backup name is this stamp in brackets, the same format
                        // restoreDatabase parses and sorts on.
                        Date now = Calendar.getInstance(java.util.Locale.getDefault()).getTime();
                        SimpleDateFormat sdf_backup = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.getDefault());
                        String backupTime = sdf_backup.format(now);

                        //  Retrieve file to upload
                        InputStream inputStream = new BufferedInputStream(new FileInputStream(TechAnywhereDroid.getDatabase(context).getPath()));

                        // A cwd answered with 550 (FILE_UNAVAILABLE) means the folder is missing,
                        // so it is created and then entered.
                        ftp.enterLocalPassiveMode();
                        //  Server folder to store to - "Backup Databases" folder on server
                        if(ftp.cwd("Backup Databases") == FTPReply.FILE_UNAVAILABLE) {
                            ftp.makeDirectory("Backup Databases");
                            ftp.cwd("Backup Databases");
                        }
                        // Each technician has a separate folder inside "Backup Databases", named
                        // by tech_rn in brackets.
                        if(ftp.cwd("[" + techRn + "]") == FTPReply.FILE_UNAVAILABLE) {    //  Folder is specific to current technician
                            ftp.makeDirectory("[" + techRn + "]");
                            ftp.cwd("[" + techRn + "]");
                        }

                        try {
                            // The local database file is streamed to "[stamp].db" in the
                            // technician folder, and the stream is closed even if the upload
                            // throws.
                            ftp.storeFile("[" + backupTime + "].db", inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // Calendar is lenient by default, so subtracting past the start of the
                        // month rolls back into the previous month. For example, day 3 minus 7
                        // days gives the 27th or so of the month before.
                        int daysAgoBackup = TechAnywhereDroid.configs.getInt("configRetainBackupDatabaseDays");
                        Calendar currentTime = Calendar.getInstance(java.util.Locale.getDefault());
                        currentTime.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH) - daysAgoBackup);
                        Date tooOld = currentTime.getTime();

                        //  Delete backups older than the retention period (date is read from inside the leading brackets)
                        FTPFile[] files = ftp.listFiles();
                        // substring(1, 18) takes the 17 characters of "yyyy-MM-dd HHmmss" after
                        // the opening bracket. A backup dated before the cutoff is deleted from
                        // the folder.
                        for(int i = 0; i < files.length; i++)
                            if(tooOld.after(sdf_backup.parse(files[i].getName().substring(1, 18))))
                                ftp.deleteFile(files[i].getName());

                        // Reached only on success; the catch below makes the same calls after a
                        // failure.
                        ftp.logout();
                        ftp.disconnect();
                    } catch(Exception e) {
                        // Failures after connecting, including a file name that does not parse,
                        // are only logged, with no error dialog.
                        e.printStackTrace();

                        try {
                            ftp.logout();
                            ftp.disconnect();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();

                    // Reached when an exception escapes the inner block, such as from the logout
                    // cleanup inside the inner catch.
                    if(showProgressDialog)
                        buildBackupDatabaseError(context);
                } finally {
                    if(dialog != null)
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        });
                }
            }
        }.start();
    }

    /**
     * Posts the backup-failure dialog to the UI thread, so it can be called from worker threads.
     */
    public static void buildBackupDatabaseError(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Error")
                    .setMessage("Database backup failed.")
                    .setNeutralButton("OK", null).setCancelable(false).show();
            }
        });
    }

    /**
     * Used for both listing failures and restore failures when the caller is not Sync.
     */
    public static void buildRestoreDatabaseError(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Error")
                    .setMessage("Retrieval of backup databases failed.")
                    .setNeutralButton("OK", null).setCancelable(false).show();
            }
        });
    }

    /**
     * The added text applies only to Sync callers, matching the OK button below, which restarts
     * sync.
     */
    public static void buildRestoreOfDatabaseError(final Activity context) {
        final String addedMessage = (context.getClass() == Sync.class) ? " Sync will now restart." : "";

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Error")
                    .setMessage("Retrieval of backup databases failed." + addedMessage)
                    .setNeutralButton("OK", new android.content.DialogInterface.OnClickListener() {
                        // The cast to Sync holds for the only caller shown, which calls this
                        // method only when the context's class is Sync.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Sync) context).mainSync();
                        }
                        }).setCancelable(false).show();
            }
        });
    }

    /**
     * Retrieves RAQ data from the database.
     * @param context Context for calling catalog.
     * @return Results of the RAQ query.
     */
    public static ArrayList<ArrayList<String>> getRAQRows(Context context) {
        // Only the first matching row is copied, one string per column.
        ArrayList<ArrayList<String>> results = new ArrayList<>();
        ArrayList<String> currentRow = new ArrayList<>();

        Cursor cursorRAQ = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT * FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?", new String[] {"AndroidVersion"});

        if(cursorRAQ.moveToFirst())
            for(int i = 0; i < cursorRAQ.getColumnCount(); i++)
                currentRow.add(cursorRAQ.getString(i));

        // The row list is added even when empty, so the result always has size 1. A caller's size
        // check therefore sees one row, which may have no values.
        results.add(currentRow);
        cursorRAQ.close();
        return results;
    }

    /*
        Create the SQL database custom thread.

        Parameters:
            context - the calling activity.
            results - RAQ rows to restore into the new database
     */
    public static void createDatabaseThread(final Activity context, final ArrayList<ArrayList<String>> results) {
        // Recreates the database from scratch on its own thread and returns at once; callers
        // cannot wait for it to finish.
        new Thread() {
            public void run() {
                String[] insertsRMTE;
                AndroidFile androidFile = new AndroidFileImpl();
                // Clearing the password and resetting configs to defaults means session state has
                // to be rebuilt after the new database exists.
                TechAnywhereDroid.TechnicianPassword = null;

                // Create initial configs
                try {
                    TechAnywhereDroid.configs = new JSONObject();
                    TechAnywhereDroid.setDefaultConfigs();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                DBRunnable dbRunnable = new DBRunnable(context);
                // The same DBRunnable is posted to the UI thread before and after the database is
                // created.
                context.runOnUiThread(dbRunnable);

                // The directory must exist before connectToDatabase opens or creates the file
                // inside it.
                androidFile.createDirectory(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/databases");
                TechAnywhereDroid.connectToDatabase(context);

                //  Restore saved RAQ rows, if any
                if(results.size() > 0) {
                    // Saved rows are turned into INSERT statements for rmteaccssqry and run as one
                    // batch on the new connection.
                    insertsRMTE = SQLiteConnection.buildInsertSQL("rmteaccssqry", results);
                    SQLiteConnection.execBatch(TechAnywhereDroid.getDatabase(context), insertsRMTE);
                }

                context.runOnUiThread(dbRunnable);
            }
        }.start();
    }

    /**
     *  Hide specified group
     * @param groupNumber Index of group (-1 = hide all groups)
     */
    private void hideGroup(int groupNumber) {
        // -1 hides every view in every group but leaves the showingGroup flags unchanged, so it
        // relies on them already being false, as they are at startup.
        if(groupNumber != -1) {
            //  Hide specific group
            for(int i = 0; i < sendGroup[groupNumber].length; i++)
                findViewById(sendGroup[groupNumber][i]).setVisibility(View.GONE);
            showingGroup[groupNumber] = false;
        }
        else {
            //  Hide every group
            for(int i = 0; i < sendGroup.length; i++)
                for(int j = 0; j < sendGroup[i].length; j++)
                    findViewById(sendGroup[i][j]).setVisibility(View.GONE);
        }
    }

    /**
     *  Show specified group
     * @param groupNumber Index of group to show
     */
    private void showGroup(int groupNumber) {
        // Views tagged with NO_SHOW_TAG are skipped. Untagged views (tag null) are shown, and the
        // null check must come first, since calling equals on a null tag would throw.
        for(int i = 0; i < sendGroup[groupNumber].length; i++)
            if(findViewById(sendGroup[groupNumber][i]).getTag() == null || !findViewById(sendGroup[groupNumber][i]).getTag().equals(NO_SHOW_TAG))
                findViewById(sendGroup[groupNumber][i]).setVisibility(View.VISIBLE);
        // The flag is set even if every view in the group was skipped.
        showingGroup[groupNumber] = true;
    }


    /*
        Perform FTP upload to server.

        Parameters:
            context - the calling activity.
            fileLocation - the location of the file to be uploaded.
            fileType - file type to be sent.
            whatWasSent - what exactly was sent to be uploaded: Database, Log File, etc.
            displayFileName - optional name appended to the uploaded file's timestamp.
     */
    public static void ftpFileToLorriLia(final Activity context, String fileLocation, final String fileType, final String whatWasSent, String displayFileName) {
        // Blocking network upload with no thread of its own, so it must be called off the UI
        // thread, as the send-files thread does. Every failure is reported by a dialog or toast
        // posted to the UI thread.
        String clientNumber, server, username, password;
        try {
            // Uses separate config keys from connectToFTP, and always plain FTP on the default
            // port.
            clientNumber = TechAnywhereDroid.configs.getString("configDBClientNumber");
            server = TechAnywhereDroid.configs.getString("configFTPHost");
            username = TechAnywhereDroid.configs.getString("configFTPUsername");
            password = TechAnywhereDroid.configs.getString("configFTPPassword");
        } catch (JSONException e1) {
            e1.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Error: Could not connect to FTP host - please contact technical support.").setNeutralButton("OK", null).show();
                }
            });
            // Any missing config value stops the upload before a connection is attempted.
            return;
        }


        // The upload name is "Android_Uploads/[time][client][technician].ext". With a
        // displayFileName of "old.txt", the first bracket becomes the yyyy_MM_dd_HHmm stamp, a
        // space, and "old.txt".
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf_backup = new SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault());
        String backupTime = sdf_backup.format(c.getTime());
        if(displayFileName != null)
            backupTime = backupTime + " " + displayFileName;
        FTPClient ftp = new FTPClient();

        try {
            // No port is given, so the client's default FTP port is used. Both exception types
            // show the same message and return.
            ftp.connect(server);
        } catch (SocketException e) {
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Error: Could not connect to FTP host - please contact technical support.").setNeutralButton("OK", null).show();
                }
            });
            return;
        } catch (IOException e) {
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Error: Could not connect to FTP host - please contact technical support.").setNeutralButton("OK", null).show();
                }
            });
            return;
        }

        boolean success;
        try {
            // A login that throws and a login that returns false lead to separate error dialogs
            // with slightly different wording.
            success = ftp.login(username, password);
        } catch (IOException e) {
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Error: Incorrect user/password for FTP - please contact technical support.").setNeutralButton("OK", null).show();
                }
            });
            return;
        }

        if(success) {
            InputStream inputStream = null;
            try {
                // Binary mode is needed so database files are not changed by line-ending
                // conversion.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                //  Retrieve file to upload
                inputStream = new BufferedInputStream(new FileInputStream(fileLocation));

                // Passive mode makes the client open the data connection itself.
                ftp.enterLocalPassiveMode();
                //  Server folder to store to
                if (ftp.storeFile("Android_Uploads/[" + backupTime + "][" + clientNumber + "][" + TechAnywhereDroid.TechnicianId + "]." + fileType, inputStream))
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, whatWasSent + " successfully sent", Toast.LENGTH_LONG).show();
                        }
                    });
                else
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, whatWasSent + " not successfully sent", Toast.LENGTH_LONG).show();
                        }
                    });
                // The stream is closed here, and again harmlessly in finally; logout and
                // disconnect run only on this success path.
                inputStream.close();
                ftp.logout();
                ftp.disconnect();

            } catch (FileNotFoundException e) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, whatWasSent + " not successfully sent", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, whatWasSent + " not successfully sent", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Runs on every path: closes the stream if it was opened, and disconnects any
                // connection the success path did not close.
                try {
                    if(inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if(ftp.isConnected())
                        ftp.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // A refused login is disconnected before the dialog is shown.
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Error: Incorrect FTP user/password - please contact technical support.").setNeutralButton("OK", null).show();
                }
            });
        }
    }

    /**
     * Process back button to pass proper resultCode back to the calling activity.
     */
    @Override
    public void onBackPressed() {
        // Hands back whatever resultCode holds: 0, the code passed in through extras, or the
        // migration result.
        setResult(resultCode);
        finish();
    }
}
