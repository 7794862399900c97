/*
 * Checks whether the device is ready to report fleet locations: fine location permission, GPS on,
 * a stored Firebase token and, in fleet-only mode, the fleet config flag, with one coloured circle
 * per check. The checks run on a background thread and post their results to the UI thread, where
 * incrementChecksPerformed counts them; once the count reaches totalNumberOfChecks it shows a pass
 * or fail image and either sends queued location rows or reveals the fix button. The fix button
 * opens a paged dialog over foundErrors, and each page's fix action reports back through
 * onActivityResult or callbacks keyed by that error's index. Closing the dialog clears the list
 * and the counter and runs every check again. The static sendDBFleetData posts unsent location
 * history with an authorization header built from stored config and marks those rows sent on HTTP
 * 200.
 */
package com.lorrilia.techanywhere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrilia.database.DBFleetLocationHistory;
import com.lorrilia.helpers.DBFleetLocationHistoryHelper;
import com.lorrilia.helpers.FleetIntegrationError;
import com.lorrilia.helpers.FleetIntegrationViews;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme field passed to the ok/X drawable lookups is not declared here, so it comes from a
 * superclass.
 */
public class FleetIntegration extends BaseActivity
{
    /**
     * onCreate passes the text before the first "/" of the first entry to PublicClientApplication
     * as its client id, while acquireToken requests the whole array as scopes.
     */
    public static final String[] DBFLEET_SCOPRES = {"00000000-0000-0000-0000-000000000000/.default"};

    /**
     * Number of checks that have reported so far. Each check posts exactly one increment to the UI
     * thread, and the dialog's dismiss listener sets this back to 0 before rerunning the checks.
     */
    private int completedChecks = 0;
    /**
     * Target for completedChecks: 3 for the permission, location and token checks, raised to 4 by
     * runPermissionChecks when the config check also runs in fleet-only mode.
     */
    private int totalNumberOfChecks = 3;

    /**
     * Kinds of problem a check can report. The dialog's fix actions are chosen by switching on
     * these values.
     */
    public enum FleetIntegrationErrorTypes
    {
        NO_MICROSOFT_LOGIN,
        NO_APP_PERMISSIONS,
        LOCATION_OFF,
        NO_FIREBASE_TOKEN,
        /**
         * Raised only by the config check and stored only in unfixableErrors, so it never appears
         * as a page in the fix dialog.
         */
        CONFIG_OFF
    }

    private Button fixButton;
    private int green;
    private int red;
    private PublicClientApplication publicClientApplication;

    /**
     * Problems that the dialog can page through and try to fix. The dismiss listener replaces it
     * with a new empty list before the checks run again.
     */
    private ArrayList<FleetIntegrationError> foundErrors = new ArrayList<>();
    /**
     * Problems with no fix action. They still count as errors when incrementChecksPerformed picks
     * the pass or fail image, but they do not make the fix button visible.
     */
    private ArrayList<FleetIntegrationError> unfixableErrors = new ArrayList<>();
    /**
     * Page of foundErrors shown in the dialog. Fix actions and onActivityResult read it to know
     * which error they are resolving.
     */
    private int currentErrorIndex = 0;
    private AlertDialog fixingDialog;
    /**
     * True while the dialog is closed. It is set to false while the dialog is open, so that checks
     * rerun by onActivityResult do not append duplicate entries to the list being paged.
     */
    private boolean addErrors = true;

    private EquipCircle fleetCircle;
    private EquipCircle permissionCircle;
    private EquipCircle locationCircle;
    private EquipCircle tokenCircle;
    /**
     * Request code for the settings screens opened by the permission and location fixes, so that
     * onActivityResult can recheck when the user returns.
     */
    private final static int ATTEMPTING_FIX_REQUEST_CODE = 1000;
    /**
     * Set from the "dbFleetOnly" intent extra. It adds the config check, changes how a missing
     * token is handled, and adds the options menu and the back-press confirmation.
     */
    private boolean dbFleetOnlyLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read before runPermissionChecks, because that method uses this flag to decide the total
        // number of checks.
        dbFleetOnlyLogin = getIntent().getBooleanExtra("dbFleetOnly", false);
        // Built once here and reused by the sign-in fix action each time the user taps it.
        publicClientApplication = new PublicClientApplication(getApplicationContext(), DBFLEET_SCOPRES[0].split("/")[0]);
        setContentView(R.layout.activity_fleet_integration);
        int orange;
        // Resources.getColor(int, Theme) exists only from API 23, so older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            //noinspection deprecation
            orange = getResources().getColor(R.color.ORANGE);
            //noinspection deprecation
            green = getResources().getColor(R.color.FLEET_GREEN);
            //noinspection deprecation
            red = getResources().getColor(R.color.FOUR_THEME_RED);
        }
        else
        {
            orange = getResources().getColor(R.color.ORANGE, getTheme());
            green = getResources().getColor(R.color.FLEET_GREEN, getTheme());
            red = getResources().getColor(R.color.FOUR_THEME_RED, getTheme());
        }

        fixButton = (Button) findViewById(R.id.btnFixIssues);

        fleetCircle = (EquipCircle) findViewById(R.id.fleetCircle);
        permissionCircle = (EquipCircle) findViewById(R.id.permissionsCircle);
        locationCircle = (EquipCircle) findViewById(R.id.locationCircle);
        tokenCircle = (EquipCircle) findViewById(R.id.tokenCircle);

        // Orange marks a check that has not reported yet. Each check later sets its circle to
        // green or red.
        fleetCircle.setColor(orange);
        permissionCircle.setColor(orange);
        locationCircle.setColor(orange);
        tokenCircle.setColor(orange);

        //First make sure that TechId is set
        if (TechAnywhereDroid.TechnicianId == null)
        {
            TechAnywhereDroid.setTechId(this);
        }

        //Set the current technician id in the text view
        TextView techIdText = (TextView) findViewById(R.id.techId);
        techIdText.setText(TechAnywhereDroid.TechnicianId);

        // Fills the identifier field from Settings.Secure.ANDROID_ID. onActivityResult calls this
        // again after the permission fix.
        setAndroidId();
        TextView versionNumberText = (TextView) findViewById(R.id.dbfleetTechanywhereVersion);
        versionNumberText.setText("v" + Toolbox.getTechAnywhereVersion());


        fixButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With only unfixable errors the button is never made visible, but this guard also
                // stops an empty dialog, where foundErrors.get(0) would throw.
                if (!foundErrors.isEmpty())
                {
                    // Stops the rechecks run from onActivityResult while the dialog is open from
                    // appending duplicate errors.
                    addErrors = false;
                    View view = View.inflate(FleetIntegration.this, R.layout.dbfleet_integration_dialog, null);
                    // The buttons get null listeners here and real ones through getButton after
                    // show(). This keeps the dialog open on Previous and Next, because buttons
                    // wired through the builder dismiss the dialog on any click.
                    fixingDialog = new AlertDialog.Builder(FleetIntegration.this).setView(view)
                                                                                  .setIconAttribute(android.R.attr.alertDialogIcon)
                                                                                  .setTitle(getString(R.string.DBFleetIssueOfTotalIssues, 1, foundErrors.size()))
                                                                                  .setNeutralButton(R.string.CANCEL, null)
                                                                                  .setNegativeButton(R.string.PREVIOUS, null)
                                                                                  .setPositiveButton(R.string.NEXT, null)
                                                                                  .setCancelable(false)
                                                                                  .show();
                    fixingDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            fixingDialog.cancel();
                        }
                    });
                    fixingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Already on the first page. The button is only dimmed by
                            // updateErrorAlertDialog, so this return is what actually blocks it.
                            if (currentErrorIndex == 0) return;
                            --currentErrorIndex;
                            updateErrorAlertDialog();
                        }
                    });
                    fixingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // On the last page the button reads Finish. It cancels the dialog,
                            // which fires the dismiss listener and reruns all checks.
                            if (currentErrorIndex == foundErrors.size() - 1)
                            {
                                fixingDialog.cancel();
                            }
                            else
                            {
                                ++currentErrorIndex;
                                updateErrorAlertDialog();
                            }
                        }
                    });
                    // The index must be set before the first render, because
                    // updateErrorAlertDialog reads foundErrors at this index.
                    currentErrorIndex = 0;
                    updateErrorAlertDialog();
                    // Runs on both Cancel and Finish. The rechecks done while the dialog was open
                    // also called incrementChecksPerformed, so the counter and the list must be
                    // reset before a fresh run starts from zero.
                    fixingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            addErrors = true;
                            foundErrors = new ArrayList<>();
                            completedChecks = 0;
                            findViewById(R.id.btnFixIssues).setVisibility(View.GONE);
                            findViewById(R.id.checkingProgressBar).setVisibility(View.VISIBLE);
                            findViewById(R.id.resultImage).setVisibility(View.GONE);
                            // The progress bar shows again and the fix button hides, so the screen
                            // looks as it did on first launch until the new count completes.
                            runPermissionChecks();
                        }
                    });
                }
            }
        });

        // First run of the checks. Every circle stays orange until its check posts a result.
        runPermissionChecks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Outside fleet-only mode the menu stays empty but is still shown, because this returns
        // true.
        if (dbFleetOnlyLogin)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.toolboxmenu_without_dbfleet, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menuToolboxSettings:
                // Opens the advanced options screen. Request code 0 does not match
                // ATTEMPTING_FIX_REQUEST_CODE, so onActivityResult does nothing for it.
                startActivityForResult(new Intent(this, AdvancedOptions.class), 0);
                return true;

            case R.id.menuToolboxPrivacyPolicy:
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse("https://www.fieldservice.example/privacy-policy/"));
                startActivity(urlIntent);
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void setAndroidId()
    {
        TextView androidIdText = (TextView) findViewById(R.id.imei);
        // Shows the Settings.Secure.ANDROID_ID value in the view with the imei id.
        androidIdText.setText(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private void updateErrorAlertDialog()
    {
        // Called only once the dialog exists. The null check covers calls made before the fix
        // button was first used.
        if (fixingDialog == null) return;
        TextView errorTitle = (TextView) fixingDialog.findViewById(R.id.errorTitle);
        TextView explanationText = (TextView) fixingDialog.findViewById(R.id.explanationText);
        // Local to this method: this is the fix button inside the dialog, not the activity's
        // fixButton field.
        Button fixButton = (Button) fixingDialog.findViewById(R.id.btnActualFix);

        showErrorForAlertDialog(foundErrors.get(currentErrorIndex), errorTitle, explanationText, fixButton);
        // Previous is dimmed on the first page as a visual cue. The click handler's index check is
        // what blocks the move.
        if (currentErrorIndex == 0) fixingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(.4f);
        else fixingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(1f);
        if (currentErrorIndex == foundErrors.size() - 1) fixingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.FINISH);
        else fixingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.NEXT);

        // Revisiting an error that was already fixed shows its success result and hides the fix
        // action, so the user cannot run it again.
        if (foundErrors.get(currentErrorIndex).isResolved())
        {
            fixingDialog.findViewById(R.id.btnActualFix).setVisibility(View.GONE);
            TextView resultText = (TextView) fixingDialog.findViewById(R.id.resultText);
            resultText.setText(R.string.IssueSuccessfullyResolved);
            resultText.setTextColor(green);
            ((ImageView) fixingDialog.findViewById(R.id.resultImage)).setImageResource(TechAnywhereDroid.getOkDrawable(theme));
            fixingDialog.findViewById(R.id.resultLayout).setVisibility(View.VISIBLE);
        }
        else
        {
            fixingDialog.findViewById(R.id.btnActualFix).setVisibility(View.VISIBLE);
            fixingDialog.findViewById(R.id.resultLayout).setVisibility(View.GONE);
        }
        // The title is 1-based: for example, index 1 with 3 errors shows the string with 2 and 3.
        fixingDialog.setTitle(getString(R.string.DBFleetIssueOfTotalIssues, currentErrorIndex + 1, foundErrors.size()));
    }

    private void showErrorForAlertDialog(FleetIntegrationError error, TextView errorTitle, TextView explanationText, Button fixButton)
    {
        // Sets the page text and rebinds the fix button's click listener to match the error type.
        // Each listener reads currentErrorIndex when tapped, not when bound.
        switch (error.getErrorType())
        {
            case NO_MICROSOFT_LOGIN:
                errorTitle.setText(R.string.NO_MICROSOFT_LOGIN_ERROR_TITLE);
                explanationText.setText(R.string.NO_MICROSOFT_LOGIN_EXPLANATION);
                fixButton.setText(R.string.NO_MICROSOFT_LOGIN_BUTTON_TEXT);
                fixButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showAlertDialogChecking();
                        // The index is captured at tap time, so the MSAL callback updates that
                        // error even if the user pages away before sign-in ends.
                        publicClientApplication.acquireToken(FleetIntegration.this, DBFLEET_SCOPRES, getAuthInteractiveCallback(currentErrorIndex));
                    }
                });
                break;
            case NO_APP_PERMISSIONS:
                errorTitle.setText(R.string.NO_APP_PERMISSIONS_ERROR_TITLE);
                explanationText.setText(R.string.NO_APP_PERMISSIONS_EXPLANATION);
                fixButton.setText(R.string.NO_APP_PERMISSIONS_BUTTON_TEXT);
                fixButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens this app's system details page, where permissions can be granted.
                        // The return lands in onActivityResult with ATTEMPTING_FIX_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, ATTEMPTING_FIX_REQUEST_CODE);
                    }
                });
                break;
            case LOCATION_OFF:
                errorTitle.setText(R.string.LOCATION_OFF_ERROR_TITLE);
                explanationText.setText(R.string.LOCATION_OFF_EXPLANATION);
                fixButton.setText(R.string.LOCATION_OFF_BUTTON_TEXT);
                fixButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the system location settings. On return, onActivityResult reruns
                        // runLocationCheck for the page that was current.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, ATTEMPTING_FIX_REQUEST_CODE);
                    }
                });
                break;
            case NO_FIREBASE_TOKEN:
                errorTitle.setText(R.string.NO_FIREBASE_TOKEN_TITLE);
                explanationText.setText(R.string.NO_FIREBASE_TOKEN_EXPLANATION);
                fixButton.setText(R.string.NO_FIREBASE_TOKEN_BUTTON_TEXT);
                fixButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Passes the current index so that the asynchronous token result is
                        // applied to this error, not to whatever page is showing later.
                        generateAndStoreFirebaseToken(currentErrorIndex);
                    }
                });
                break;
            // CONFIG_OFF only ever goes into unfixableErrors, so this branch leaves the page text
            // and button as they were.
            default:
                break;
        }
    }

    private void runPermissionChecks()
    {
        // Set here and never reset, so in fleet-only mode the count needs four reports, the fourth
        // coming from the config check posted below.
        if (dbFleetOnlyLogin) totalNumberOfChecks = 4;
        // Runs the checks off the UI thread. Each one posts its circle colour and its increment
        // back through runOnUiThread, so foundErrors and the counter are only changed on the UI
        // thread.
        new Thread()
        {
            @Override
            public void run()
            {
                // The return values are ignored here. The checks report through their posted
                // increments, and only onActivityResult uses the booleans.
                runTechAnywherePermissionCheck();
                runLocationCheck();
                runFirebaseCheck();
                if (dbFleetOnlyLogin)
                {
                    // Reads the shared configs object and touches views, so the whole config check
                    // runs on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            findViewById(R.id.configCheckRow).setVisibility(View.VISIBLE);
                            boolean configOpen;
                            try
                            {
                                // A missing or non-boolean configEnableDBFleet throws
                                // JSONException, which is treated below as the flag being off.
                                configOpen = TechAnywhereDroid.configs.getBoolean("configEnableDBFleet");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                configOpen = false;
                            }
                            // Unlike the other checks, this is not gated by addErrors, because
                            // unfixableErrors is never paged in the dialog.
                            if (!configOpen) unfixableErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.CONFIG_OFF));
                            EquipCircle configCircle = findViewById(R.id.configCircle);
                            configCircle.setColor(configOpen ? green : red);
                            incrementChecksPerformed();
                        }
                    });
                }
            }
        }.start();
    }

    private boolean runTechAnywherePermissionCheck()
    {
        // Runs on whichever thread calls it: the check thread on a full run, or a worker thread
        // from onActivityResult. Only the view and list updates are posted to the UI thread.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    permissionCircle.setColor(green);
                    incrementChecksPerformed();
                }
            });
            // The boolean is returned at once, before the posted update runs. onActivityResult
            // relies on this value to colour the circle and update the dialog page.
            return true;
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped while the dialog is open, so a recheck that still fails does not add
                    // a second NO_APP_PERMISSIONS entry.
                    if (addErrors) foundErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.NO_APP_PERMISSIONS));
                    permissionCircle.setColor(red);
                    incrementChecksPerformed();
                }
            });
            return false;
        }
    }

    private boolean runLocationCheck()
    {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider counts. Network-based location being on does not pass this check.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    locationCircle.setColor(green);
                    incrementChecksPerformed();
                }
            });
            return true;
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (addErrors) foundErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.LOCATION_OFF));
                    locationCircle.setColor(red);
                    incrementChecksPerformed();
                }
            });
            return false;
        }
    }

    private void generateAndStoreFirebaseToken(final int tokenIndex)
    {
        // Keeps the dialog that was open when the fetch began, so the success handler can tell
        // whether it was closed or replaced in the meantime.
        final AlertDialog tokenDialog = fixingDialog;
        showAlertDialogChecking();
        new Thread()
        {
            @Override
            public void run()
            {
                // The listener is registered with this activity, so the Task API removes it when
                // the activity stops and a late result does not reach a stopped screen.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(FleetIntegration.this, new OnSuccessListener<InstanceIdResult>()
                {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult)
                    {
                        String FirebaseToken = instanceIdResult.getToken();
                        // The old row is deleted before the insert, so persistent_dictionary holds
                        // at most one FirebaseToken row. runFirebaseCheck reads the first match.
                        TechAnywhereDroid.getDatabase(FleetIntegration.this).execSQL("DELETE FROM persistent_dictionary WHERE key = ?", new String[]{"FirebaseToken"});
                        TechAnywhereDroid.getDatabase(FleetIntegration.this).execSQL("INSERT INTO persistent_dictionary VALUES (?, ?)", new String[]{"FirebaseToken", FirebaseToken});
                        // The token is stored even if the dialog is gone. The error is marked
                        // resolved only while the same dialog is still showing.
                        if (tokenDialog == null || tokenDialog != fixingDialog || !tokenDialog.isShowing()) return;
                        foundErrors.get(tokenIndex).setResolved(true);
                        showAlertDialogSuccessfullyResolved(tokenIndex);
                    }
                });
                FirebaseInstanceId.getInstance().getInstanceId().addOnFailureListener(FleetIntegration.this, new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        // The failure path has no dialog check of its own. showAlertDialogFailed
                        // checks the dialog and the current index itself.
                        tokenCircle.setColor(red);
                        showAlertDialogFailed(tokenIndex);
                    }
                });
                FirebaseInstanceId.getInstance().getInstanceId().addOnCanceledListener(FleetIntegration.this, new OnCanceledListener()
                {
                    @Override
                    public void onCanceled()
                    {
                        tokenCircle.setColor(red);
                        showAlertDialogFailed(tokenIndex);
                    }
                });

            }
        }.start();
    }

    private boolean runFirebaseCheck()
    {
        // Looked up on the check thread but only written inside the posted runnables, where view
        // updates are allowed.
        final TextView firebaseToken = (TextView) findViewById(R.id.firebaseToken);
        SQLiteDatabase db = TechAnywhereDroid.getDatabase(this);
        Cursor cursor = db.rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", new String[]{"FirebaseToken"});
        boolean returnValue = false;
        // The token counts as present when a row exists for the key; its value is not checked.
        if (cursor.moveToFirst())
        {
            returnValue = true;
            final String token = cursor.getString(0);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    firebaseToken.setText(token);
                    tokenCircle.setColor(green);
                    incrementChecksPerformed();
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // In fleet-only mode no error or increment is added here; the sending panel is
                    // shown instead. The count for this check comes from
                    // updateAfterSuccessfullyGeneratedFirebaseToken or
                    // updateAfterFailedGeneratedFirebaseToken.
                    if (dbFleetOnlyLogin)
                    {
                        findViewById(R.id.fixingIssueLayout).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.fixingIssueText)).setText(R.string.SendingFirebaseTokenDotDotDot);
                    }
                    else
                    {
                        firebaseToken.setText(R.string.NOTFOUND);
                        if (addErrors) foundErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.NO_FIREBASE_TOKEN));
                        tokenCircle.setColor(red);
                        incrementChecksPerformed();
                    }
                }
            });
        }
        // The cursor can be closed here because the token was copied into a final String before
        // the runnable was posted.
        cursor.close();

        // Runs whether or not a token was found.
        if (dbFleetOnlyLogin)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    Sync.sendFirebaseToken(FleetIntegration.this, false);
                }
            }.start();
        }

        return returnValue;
    }

    /**
     * Public so that code outside this activity can report a generated token. It supplies the
     * increment that the fleet-only missing-token path held back.
     */
    public void updateAfterSuccessfullyGeneratedFirebaseToken(String firebaseToken)
    {
        ((TextView) findViewById(R.id.firebaseToken)).setText(firebaseToken);
        findViewById(R.id.fixingIssueLayout).setVisibility(View.GONE);
        tokenCircle.setColor(green);
        incrementChecksPerformed();
    }

    /**
     * Adds the error without checking addErrors, and counts the token check as done, so the final
     * tally can show the fix button.
     */
    public void updateAfterFailedGeneratedFirebaseToken()
    {
        findViewById(R.id.fixingIssueLayout).setVisibility(View.GONE);
        foundErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.NO_FIREBASE_TOKEN));
        tokenCircle.setColor(red);
        incrementChecksPerformed();
    }

    /**
     * Builds the MSAL callback for the error at microsoftIndex. Each outcome first sets the
     * resolved flag and then asks the dialog to show the result, which only happens if that page
     * is still current.
     */
    private AuthenticationCallback getAuthInteractiveCallback(final int microsoftIndex)
    {
        return new AuthenticationCallback()
        {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult)
            {
                foundErrors.get(microsoftIndex).setResolved(true);
                showAlertDialogSuccessfullyResolved(microsoftIndex);
            }

            @Override
            public void onError(MsalException exception)
            {
                foundErrors.get(microsoftIndex).setResolved(false);
                showAlertDialogFailed(microsoftIndex);
            }

            @Override
            public void onCancel()
            {
                foundErrors.get(microsoftIndex).setResolved(false);
                showAlertDialogFailed(microsoftIndex);
            }
        };
    }

    private void microsoftAccountSuccessfullyLoaded()
    {
        // Posts to the UI thread, so callers on any thread can report a signed-in account.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fleetCircle.setColor(green);
                incrementChecksPerformed();
            }
        });

    }

    private void microsoftAccountFailedToLoad()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Also hides the queued-data bar and explains that queued data needs a fleet
                // login, since no upload starts without it.
                if (addErrors) foundErrors.add(new FleetIntegrationError(FleetIntegrationErrorTypes.NO_MICROSOFT_LOGIN));
                fleetCircle.setColor(red);
                incrementChecksPerformed();
                findViewById(R.id.queuedBar).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.queuedText)).setText(R.string.QueuedDataCannotBeSentWithoutDbFleetLogin);
            }
        });
    }

    /**
     * The final block runs only when the count equals the target, so one run settles its result
     * once. For example, with 3 checks, permission granted, GPS off and a token stored, the third
     * report finds foundErrors holding LOCATION_OFF and shows the X image and the fix button.
     */
    private synchronized void incrementChecksPerformed()
    {
        completedChecks++;
        if (completedChecks == totalNumberOfChecks)
        {
            ImageView imageView = findViewById(R.id.resultImage);
            // Queued rows are sent only when no error of either kind was found.
            if (foundErrors.isEmpty() && unfixableErrors.isEmpty())
            {
                imageView.setImageResource(TechAnywhereDroid.getOkDrawable(theme));
                sendQueuedMessages();
            }
            else
            {
                // A run that found only CONFIG_OFF shows the X image but no fix button, because
                // there is nothing to page.
                if (!foundErrors.isEmpty()) fixButton.setVisibility(View.VISIBLE);
                imageView.setImageResource(TechAnywhereDroid.getXDrawable(theme));
                findViewById(R.id.queuedBar).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.queuedText)).setText(R.string.DataCannotBeSentWithErrors);
            }
            imageView.setVisibility(View.VISIBLE);
            findViewById(R.id.checkingProgressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the fix action with a progress indicator while an asynchronous fix runs. The
     * success and failure methods hide this again and show the result panel.
     */
    private void showAlertDialogChecking()
    {
        if (fixingDialog == null) return;
        fixingDialog.findViewById(R.id.btnActualFix).setVisibility(View.GONE);
        fixingDialog.findViewById(R.id.checkingBar).setVisibility(View.VISIBLE);
        ((TextView) fixingDialog.findViewById(R.id.checkingText)).setText(R.string.PerformingCheck);
        fixingDialog.findViewById(R.id.checkingText).setVisibility(View.VISIBLE);
        fixingDialog.findViewById(R.id.checkingLayout).setVisibility(View.VISIBLE);
        fixingDialog.findViewById(R.id.resultLayout).setVisibility(View.GONE);
    }

    private void showAlertDialogFailed(int index)
    {
        // Only updates the panel if the user is still on the error that started the fix. A late
        // callback for another index, or one that lands after the dialog was closed, must not
        // touch the panel or the list on screen. The resolved flag is set by the caller in those
        // paths, so it is still kept.
        if (fixingDialog == null || !fixingDialog.isShowing() || index != currentErrorIndex) return;
        TextView resultText = (TextView) fixingDialog.findViewById(R.id.resultText);
        resultText.setText(R.string.IssueNotResolved);
        resultText.setTextColor(red);
        // Keeps the item's flag in line with what the panel now shows, so paging back later shows
        // the fix action again.
        foundErrors.get(index).setResolved(false);
        fixingDialog.findViewById(R.id.btnActualFix).setVisibility(View.VISIBLE);
        ((ImageView) fixingDialog.findViewById(R.id.resultImage)).setImageResource(TechAnywhereDroid.getXDrawable(theme));
        fixingDialog.findViewById(R.id.checkingLayout).setVisibility(View.GONE);
        fixingDialog.findViewById(R.id.resultLayout).setVisibility(View.VISIBLE);
    }

    private void showAlertDialogSuccessfullyResolved(int index)
    {
        // Same guard as the failure path: a late result for another page or a closed dialog does
        // not change what is on screen.
        if (fixingDialog == null || !fixingDialog.isShowing() || index != currentErrorIndex) return;
        TextView resultText = (TextView) fixingDialog.findViewById(R.id.resultText);
        resultText.setText(R.string.IssueSuccessfullyResolved);
        resultText.setTextColor(green);
        // Setting the flag again here means updateErrorAlertDialog shows this result when the user
        // pages back.
        foundErrors.get(index).setResolved(true);
        fixingDialog.findViewById(R.id.btnActualFix).setVisibility(View.GONE);
        ((ImageView) fixingDialog.findViewById(R.id.resultImage)).setImageResource(TechAnywhereDroid.getOkDrawable(theme));
        fixingDialog.findViewById(R.id.checkingLayout).setVisibility(View.GONE);
        fixingDialog.findViewById(R.id.resultLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Static so that it can be used without this screen. The DB lookups run on the calling thread
     * and the upload runs on a new thread. updateViews is reached on every path, so the views are
     * always refreshed.
     */
    public static void sendDBFleetData(final Context context, final FleetIntegrationViews views)
    {
        try
        {
            String configDBClientNumber = "";
            // The name is compared in lower case, so a row named "Config" or "CONFIG" also
            // matches.
            Cursor configCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = ?", new String[]{"config"});
            try
            {
                if (configCursor.moveToFirst())
                {
                    JSONObject config = new JSONObject(configCursor.getString(0));
                    // A config row lacking configDBClientNumber throws here into the outer catch,
                    // which then calls updateViews.
                    configDBClientNumber = config.getString("configDBClientNumber");
                }
            }
            finally
            {
                // Closes the cursor even when the JSON parse throws, before the exception reaches
                // the outer catch.
                configCursor.close();
            }

            String key = "";
            Cursor keyCursor = TechAnywhereDroid.getDatabase(context).rawQuery("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE LOWER(rmteaccssqry_dtst_nme) = ?", new String[]{"dbfleetkey"});
            // With no dbfleetkey row the key stays empty, and the blank check below skips the
            // upload.
            if (keyCursor.moveToFirst()) key = keyCursor.getString(0);
            keyCursor.close();

            // Both parts of the credential must be non-blank. Otherwise nothing is sent, and the
            // views show the current unsent count.
            if (configDBClientNumber.trim().equals("") || key.trim().equals(""))
            {
                updateViews(context, views);
                return;
            }
            // Builds "TA " plus the Base64 form of client number, colon and key, with NO_WRAP so
            // no line break enters the header. For example, client 42 and key k encode "42:k".
            final String authorizationCode = "TA " + new String(Base64.encode((configDBClientNumber + ":" + key).getBytes(), Base64.NO_WRAP));

            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Collects the unsent rows together with the token and device identifier
                        // that go into the request body.
                        DBFleetLocationHistoryHelper historyHelper = DBFleetLocationHistory
                                .getUnsentLocationHistories(context);

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("FirebaseToken", historyHelper.getFirebaseToken());
                        jsonObject.put("ExternalId", historyHelper.getAndroidId());
                        jsonObject.put("Locations", historyHelper.getSendData());

                        //send off
                        int responseCode = DroidHttpRequest.sendPostHttpRequestWithResponseCodeAsOutput(
                                TechAnywhereDroid.configs.optString("configFleetLocationsUrl", "https://fleet.fieldservice.example/api/locations"),
                                jsonObject.toString(),
                                "application/json",
                                authorizationCode);

                        //if success mark all sent
                        if (responseCode == 200)
                        {
                            // Only a 200 marks rows sent. Any other code leaves them at Sent = 0,
                            // so they are retried on the next send.
                            ArrayList rns = historyHelper.getRns();
                            // Adds one placeholder per row number. For example, three row numbers
                            // give "... LocationHistoryRN IN (?,?,?)".
                            String updateQuery =
                                    "UPDATE dbfleet_location_history SET Sent = 1 WHERE " +
                                            "LocationHistoryRN IN (";
                            for (int i = 0; i < rns.size(); i++)
                            {
                                if (i == rns.size() - 1)
                                    updateQuery = updateQuery + "?)";
                                else
                                    updateQuery = updateQuery + "?,";
                            }

                            // execSQL binds String arguments, so each row number is turned into
                            // its text form.
                            String[] rnStrings = new String[rns.size()];
                            for (int i = 0; i < rnStrings.length; i++)
                                rnStrings[i] = "" + rns.get(i);

                            TechAnywhereDroid.getDatabase(context).execSQL(updateQuery, rnStrings);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs after success, failure or an exception, so the sending bar is
                        // hidden in every case.
                        updateViews(context, views);
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            // Covers failures before the thread starts, such as a bad config JSON, and still
            // refreshes the views.
            e.printStackTrace();
            updateViews(context, views);
        }
    }

    private static void updateViews(final Context context, final FleetIntegrationViews views)
    {
        // A null views argument skips the refresh entirely, including the count query.
        if (views == null) return;
        Cursor unsent;
        // Counts the unsent rows on the calling thread, then posts the view update. context must
        // be an Activity, because it is cast for runOnUiThread.
        unsent = TechAnywhereDroid
                .getDatabase(context)
                .rawQuery("SELECT * FROM dbfleet_location_history WHERE Sent = 0 ORDER BY LocationHistoryRN", null);
        final int unsentCount = unsent.getCount();
        unsent.close();
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressBar sendingBar = views.getQueuedBar();
                TextView sendingText = views.getQueuedText();
                sendingBar.setVisibility(View.GONE);
                // A count of zero shows the all-sent text; otherwise the count fills the "not
                // sent" string, for example 5 entries.
                if (unsentCount == 0) sendingText.setText(R.string.Alldatasent);
                else sendingText.setText(context.getString(R.string.Xnumberofentriesnotsent, unsentCount));
            }
        });
    }

    private void showWaitingLayout()
    {
        // Disables the account switch while the sign-in screen is launching, so it cannot be
        // started twice. hideWaitingLayout enables it again.
        findViewById(R.id.btnSwitchAzureAccounts).setEnabled(false);
        findViewById(R.id.waitingLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.waitingText)).setText(R.string.LaunchingAzureLoginScreen);
    }

    private void hideWaitingLayout()
    {
        findViewById(R.id.waitingLayout).setVisibility(View.GONE);
        findViewById(R.id.btnSwitchAzureAccounts).setEnabled(true);
    }

    private void sendQueuedMessages()
    {
        TextView sendingText = (TextView) findViewById(R.id.queuedText);
        ProgressBar sendingBar = (ProgressBar) findViewById(R.id.queuedBar);
        boolean unsent;
        Cursor cursor;
        // Used only to test whether any unsent row exists. moveToFirst is true when at least one
        // row matches, and the limit caps how much is read.
        cursor = TechAnywhereDroid.getDatabase(this).rawQuery("SELECT * FROM dbfleet_location_history WHERE Sent = 0 ORDER BY LocationHistoryRN LIMIT 100", null);
        cursor.getCount();
        unsent = cursor.moveToFirst();
        cursor.close();

        if (unsent)
        {
            sendingBar.setVisibility(View.VISIBLE);
            sendingText.setText(R.string.Sendingqueueddatadotdotdot);
            // Shows the sending state first. sendDBFleetData then replaces it through updateViews
            // when the upload ends.
            sendDBFleetData(this, new FleetIntegrationViews(sendingText, sendingBar));
        }
        else
        {
            sendingBar.setVisibility(View.GONE);
            sendingText.setText(R.string.Alldatasent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the settings screens opened by fix actions use this code. The check to rerun is
        // chosen from the error on the current page.
        if (requestCode == ATTEMPTING_FIX_REQUEST_CODE)
        {
            switch (foundErrors.get(currentErrorIndex).getErrorType())
            {
                case NO_APP_PERMISSIONS:
                    // Saves the page index before the worker starts, so the result goes to this
                    // error even if the user pages away.
                    final int appIndex = currentErrorIndex;
                    showAlertDialogChecking();
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // Rerunning the check also posts a circle colour and an increment.
                            // With addErrors false no duplicate error is added, and the dismiss
                            // listener's reset discards the extra count.
                            final boolean checkResult = runTechAnywherePermissionCheck();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Refreshes the identifier field after the user has been in
                                    // the permission screen.
                                    setAndroidId();
                                    permissionCircle.setColor(checkResult ? green : red);
                                    if (checkResult) showAlertDialogSuccessfullyResolved(appIndex);
                                    else showAlertDialogFailed(appIndex);
                                }
                            });
                        }
                    }.start();
                    break;
                case LOCATION_OFF:
                    final int locationIndex = currentErrorIndex;
                    showAlertDialogChecking();
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            final boolean checkResult = runLocationCheck();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    locationCircle.setColor(checkResult ? green : red);
                                    if (checkResult) showAlertDialogSuccessfullyResolved(locationIndex);
                                    else showAlertDialogFailed(locationIndex);
                                }
                            });
                        }
                    }.start();
                    break;
                // These types either return through their own callbacks or have no settings
                // screen, so nothing is rechecked here.
                case NO_MICROSOFT_LOGIN:
                    break;
                case NO_FIREBASE_TOKEN:
                    break;
                case CONFIG_OFF:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shared technician id and configs, because onRestoreInstanceState puts them
        // back if they are lost while the activity is recreated.
        savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
        savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the saved values back into the shared TechAnywhereDroid fields that the checks and
        // the upload read.
        TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
        TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
    }

    @Override
    public void onBackPressed()
    {
        // In fleet-only mode, Back asks for confirmation and logs out instead of just closing the
        // screen.
        if (dbFleetOnlyLogin)
        {
            new AlertDialog.Builder(FleetIntegration.this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.PleaseConfirm)
                    .setMessage(R.string.DbfleetOnlyLogoutMessage)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which )
                        {
                            final Intent intent = new Intent(
                                    FleetIntegration.this, MainMenu.class);
                            startActivity(intent);
                            // Clearing the stored password as part of leaving is what the
                            // confirmation treats as a logout.
                            TechAnywhereDroid.TechnicianPassword = null;
                            FleetIntegration.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.NO, null)
                    .show();
        }
        else
        {
            // Outside fleet-only mode, Back behaves as usual.
            super.onBackPressed();
        }
    }
}
