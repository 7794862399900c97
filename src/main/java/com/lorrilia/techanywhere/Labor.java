package com.lorrilia.techanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Labor extends BaseListActivity
{
	private boolean already;
	private Bundle currentBundle;
	final private ArrayList<String> uid = new ArrayList<String>();
	private CBTableAdapter cbAdapter;
	private String currentWOId = "";
	private Boolean currentWOCOD = false;
	private String currentEquipId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	private String currentWOTechRn = "";
	private ArrayList<String> timesheetEquipmentArray = new ArrayList<String>();

	//---------------------------------------------------------------------------------------------
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		already = false;

		//get the bundle
		final Intent intent = getIntent();
		currentBundle = intent.getExtras();
		// Expects the launching intent to carry extras. equipment_list is optional and, when
		// present, replaces the estimate heading with an equipment spinner.
		currentWOCOD = currentBundle.getBoolean( "wo_cod" );
		currentWOId = currentBundle.getString( "wo_id" );
		currentEquipId = currentBundle.getString( "equip_id" );
		currentWODateScheduled = currentBundle.getString( "wo_date" );
		currentWOTimeScheduled = currentBundle.getString( "wo_time" );
		currentWOTechRn = currentBundle.getString( "woTechRn" );

		if( currentBundle.containsKey( "equipment_list" ) )
		{
			timesheetEquipmentArray = currentBundle.getStringArrayList( "equipment_list" );
		}

		setTitle( "Labor For Equip/Service: " + currentEquipId );

		//configure the activity to theme specification
		if( theme == R.style.four )
			setTheme( R.style.special_four );
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState( Bundle savedState )
	{
		super.onSaveInstanceState( savedState );

		//put together the rest of the global data we have to save
		savedState.putString( "TechId", TechAnywhereDroid.TechnicianId );
		savedState.putString( "configs", TechAnywhereDroid.configs.toString() );
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState( Bundle savedState )
	{
		super.onRestoreInstanceState( savedState );

		//put together the access rights for the activity
		TechAnywhereDroid.TechnicianId = savedState.getString( "TechId" );
		TechAnywhereDroid.restoreConfigsFromString( savedState.getString( "configs" ) );
	}

	//---------------------------------------------------------------------------------------------
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuFiller = getMenuInflater();

		//put together the options
		menuFiller.inflate( R.menu.remove, menu );

		return true;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Clearing the flag makes the next focus gain reload the list, so edits made in the child
		// screen appear.
		already = false;
		// 18097 asks for a return to the home screen. Each Labor passes it on to its own caller
		// and finishes, so the whole stack unwinds. Codes 2 and 3 come back from the edit screen
		// when labor type or pay type ids are missing.
		if( resultCode == TechAnywhereDroid.homeResult )
		{
			setResult( TechAnywhereDroid.homeResult );
			finish();
		}
		else if( resultCode == 2 )
			new AlertDialog.Builder( Labor.this ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Error" )
				.setMessage( "Labor cannot be added because no labor type ids could be found. Please contact the back office with this error message." ).setNeutralButton(
				"OK",
				null ).setCancelable( false ).show();
		else if( resultCode == 3 )
			new AlertDialog.Builder( Labor.this ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Error" )
				.setMessage( "Labor cannot be added because no pay type ids could be found. Please contact the back office with this error message." ).setNeutralButton(
				"OK",
				null ).setCancelable( false ).show();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		// Every time the window regains focus, including after a dialog closes, the list is
		// rebuilt in normal mode. The already flag suppresses this while the checkbox view or the
		// equipment spinner is showing, so their state survives focus changes.
		if( hasFocus && !already )
			getData( currentWOId, currentEquipId, MultipleMode.NORMAL );
	}

	//---------------------------------------------------------------------------------------------
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
		case R.id.removeMultiple:
			// Setting the flag first keeps the focus handler from replacing the checkbox view with
			// the normal list.
			already = true;

			//get the data
			getData( currentWOId, currentEquipId, MultipleMode.REMOVING );
			break;
		case R.id.aedhome:
			setResult( TechAnywhereDroid.homeResult );
			finish();
			break;
		case R.id.submit:
			already = true;

			//get the data
			getData( currentWOId, currentEquipId, MultipleMode.SUBMITTING );
			break;
		default:
			//pass along the menu selection for standard operations
			return( super.onOptionsItemSelected( item ) );
		}

		return true;
	}

	//---------------------------------------------------------------------------------------------
	private void deselectCBs()
	{
		//flip each of the non-disabled checkboxes
		for( int i = 0; i < cbAdapter.checkedValues.length; i++ )
		{
			if( !cbAdapter.disabled[i] )
				cbAdapter.checkedValues[i] = true;
		}

		//now that the checkboxes are all reset, re-set the adapter data
		setListAdapter( cbAdapter );
	}

	//---------------------------------------------------------------------------------------------
	private void selectCBs()
	{
		//flip each of the non-disabled checkboxes
		for( int i = 0; i < cbAdapter.checkedValues.length; i++ )
		{
			if( !cbAdapter.disabled[i] )
				cbAdapter.checkedValues[i] = false;
		}

		//now that the checkboxes are all reset, re-set the adapter data
		setListAdapter( cbAdapter );
	}

	//---------------------------------------------------------------------------------------------
	private ArrayList<String> checkedLaborLines()
	{
		//create an arraylist of the checked values
		ArrayList<String> checkedValues = new ArrayList<String>();

		//now collect the information
		for( int i = 0; i < cbAdapter.checkedValues.length; i++ )
		{
			if( cbAdapter.checkedValues[i] )
				checkedValues.add( uid.get( i ) );
		}

		return checkedValues;
	}

	//---------------------------------------------------------------------------------------------
	private void getData( final String _currentWOId, String _currentEquipId, final MultipleMode multipleMode )
	{
		// True only in NORMAL mode: a plain table with an add button. Both other modes show a
		// checkbox table.
		boolean multipleFlag = multipleMode == MultipleMode.NORMAL;

		SQLiteDatabase db = TechAnywhereDroid.getDatabase( this );
		String[] args = { _currentWOId, _currentEquipId };
		// Columns come back as Technician, Hours, Labor Rate, Pay Type, Date, RN, 'n', CheckFlag.
		// The loop below shows only the first five, and reads RN, 'n' and CheckFlag by offset from
		// the end (count minus 3, 2 and 1), so adding or reordering columns shifts all three.
		// Ordering by CheckFlag lists editable rows ('n') before transmitted or signed-off rows
		// ('y').
		final Cursor labor = db.rawQuery( "SELECT [Technician Id] AS Technician, Hours, [Labor Type Id] AS [Labor Rate], [Pay Type Id] AS [Pay Type], Date, RN, 'n', " + "CASE WHEN Transmitted = 'y' OR SignedOff = 'y' THEN 'y' ELSE 'n' END AS CheckFlag  " +
				"FROM wo_labor_list " + "WHERE [Work Order Id] = ? AND [Equipment Id] = ? " + "ORDER BY CheckFlag", args );

		//set up the table that is displayed to the user
		List<String[]> listData = new LinkedList<String[]>();
		String[] columns = labor.getColumnNames();
		int[] mapping = new int[labor.getColumnCount()];
		boolean[] disabled = new boolean[labor.getCount()];

		//put together the data for the rest of the table
		if( labor.moveToFirst() )
		{
			while( !labor.isAfterLast() )
			{
				//only display the non-added columns (from the view)
				String[] rowData = new String[labor.getColumnCount() - 3];

				for( int i = 0; i < labor.getColumnCount() - 3; i++ )
				{
					if( i == 0
							&& labor.getString( labor.getColumnCount() - 2 ).trim().toLowerCase().equals( "y" ) )
					{
						//sadly, a space character alone will not align the text to the original
						//left margin, so we're going to split the text using a pipe "|" to
						//indicate the text that should be right aligned
						rowData[i] = labor.getString( i ) + "|IMPORTED";
						disabled[labor.getPosition()] = true;
					}
					//sets labor with transmitted or signed off indicator
					else if( i == 0
							&& labor.getString( labor.getColumnCount() - 1 ).trim().toLowerCase().equals( "y" ) )
					{
						// The pipe splits the text so the part after it is drawn right aligned.
						// Disabled rows are transmitted or signed off and cannot be toggled by the
						// master checkbox.
						rowData[i] = labor.getString( i ) + "|useImage";
						disabled[labor.getPosition()] = true;
					}
					else
						rowData[i] = labor.getString( i );
				}

				//remember the RN of this row
				uid.add( labor.getPosition(), labor.getString( labor.getColumnCount() - 3 ) );

				listData.add( rowData );
				labor.moveToNext();
			}
		}

		if( multipleFlag )
		{
			setListAdapter( new ListTableAdapter( this, columns, listData, mapping, TechAnywhereDroid.buildRightTextMapForImportedText( this, theme ),
					new int[] { TechAnywhereDroid.getOkDrawable( theme ) } ) );
		}
		else
		{
			setListAdapter( cbAdapter = new CBTableAdapter( this, columns, listData, mapping, disabled, TechAnywhereDroid.buildRightTextMapForImportedText( this,
					theme ), new int[] { TechAnywhereDroid.getOkDrawable( theme ) } ) );
		}

		//add the view to the screen
		if( multipleFlag )
		{
			setContentView( R.layout.listview_add );

			//configure the add button
			Button addButton = (Button) findViewById( R.id.btnAdd );
			addButton.setOnClickListener( btnListener );

			//see if we should disable the add button based on pref
			boolean enableButton = true;

			try
			{
				enableButton = TechAnywhereDroid.configs.getBoolean( "configEnableManualLaborEntry" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			if( !enableButton )
			{
				addButton.setVisibility( View.GONE );
			}

			//see if we should show the required equip hours
			boolean reqHours = true;

			try
			{
				reqHours = TechAnywhereDroid.configs.getBoolean( "configShowEquipEstHrs" );
			}
			catch( JSONException e )
			{
			}

			// The estimate heading is shown only when no equipment list was passed in. An empty
			// estimate leaves the heading hidden.
			if( reqHours && timesheetEquipmentArray.size() == 0 )
			{
				db = TechAnywhereDroid.getDatabase( this );
				args = new String[] { _currentWOId, _currentEquipId };
				Cursor reqhrs =
						db.rawQuery( "SELECT EstHours FROM wo_equipment_list " + "WHERE [Work Order Id] = ? AND [Equipment Id] = ?", args );

				//if there is an estimate for the equipment, show it in the heading
				if( reqhrs.moveToFirst() )
				{
					String reqhours = reqhrs.getString( 0 );
					if( !reqhours.trim().equals( "" ) )
					{
						//get the headerText view, set the text
						TextView heading = (TextView) findViewById( R.id.headingText );
						heading.setText( "EST: " + reqhours );
						heading.setVisibility( View.VISIBLE );
					}
				}
				reqhrs.close();
			}
			else if( timesheetEquipmentArray.size() > 0 )
			{
				// Keeps focus changes from rebuilding the layout and the spinner, which would
				// reset the first-selection guard below.
				already = true;
				TextView heading = (TextView) findViewById( R.id.headingText );
				heading.setText( "Equipment" );
				heading.setVisibility( View.VISIBLE );
				Spinner spinner = (Spinner) findViewById( R.id.headingSpinner );
				ArrayAdapter<String> equip_adapter =
						new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, timesheetEquipmentArray );
				equip_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				spinner.setAdapter( equip_adapter );
				spinner.setSelection( timesheetEquipmentArray.indexOf( currentEquipId ) );
				spinner.setVisibility( View.VISIBLE );

				spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
					//the first selection is the one made by setSelection() above
					private boolean first = true;

					@Override
					public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
					{
						// setSelection above fires this listener once. Only later picks open a new
						// Labor screen for the chosen equipment, and this one finishes.
						if( !first )
						{
							Bundle bundle = new Bundle();
							bundle.putBoolean( "wo_cod", currentWOCOD );
							bundle.putString( "wo_id", currentWOId );
							bundle.putString( "equip_id", timesheetEquipmentArray.get( position ) );
							bundle.putString( "wo_date", currentWODateScheduled );
							bundle.putString( "wo_time", currentWOTimeScheduled );
							bundle.putString( "woTechRn", currentWOTechRn );
							bundle.putStringArrayList( "equipment_list", timesheetEquipmentArray );

							final Intent nextActivity = new Intent( Labor.this, Labor.class );
							nextActivity.putExtras( bundle );

							//the new screen answers this one's caller, so results such as home reach it
							nextActivity.addFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );
							startActivity( nextActivity );

							finish();
						}
						else
						{
							first = false;
						}
					}

					@Override
					public void onNothingSelected( AdapterView<?> parent )
					{
					}
				} );
			}
		}
		else
		{
			setContentView( R.layout.listview_remove );

			//configure the cancel button
			Button cancelButton = (Button) findViewById( R.id.btnCancel );
			cancelButton.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v )
				{
					// Cancel returns to the normal list and clears the flag so focus reloads
					// resume.
					already = false;
					getData( currentWOId, currentEquipId, MultipleMode.NORMAL );
				}
			} );

			//configure the delete/submit button
			Button deleteButton = (Button) findViewById( R.id.btnDelete );
			if( multipleMode == MultipleMode.REMOVING )
			{
				deleteButton.setText( R.string.Delete );
			}
			else if( multipleMode == MultipleMode.SUBMITTING )
			{
				deleteButton.setText( R.string.Submit );
			}

			deleteButton.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v )
				{
					ArrayList<String> checkedLaborLines = checkedLaborLines();

					// With nothing checked, the button does nothing.
					if( checkedLaborLines.size() > 0 )
					{
						//make sure that when the menu is de-paused that the listener will actually respond
						already = false;

						//ask for confirmations
						if( multipleMode == MultipleMode.REMOVING )
						{
							confirmMultipleLaborDeletion( Labor.this, currentEquipId, checkedLaborLines, Labor.this, currentWOTechRn );
						}
						else
						{
							// The submit path takes a list of RN lists, so the checked lines are
							// wrapped in one.
							ArrayList<ArrayList<String>> submitTracker = new ArrayList<ArrayList<String>>();
							submitTracker.add( checkedLaborLines );

							confirmSubmitSelectedLabor( submitTracker );
						}
					}
				}
			} );

			final CheckBox masterCB = (CheckBox) findViewById( R.id.masterCB );
			masterCB.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					// Checking the master box sets every enabled row to checked (through
					// deselectCBs), and unchecking clears them (through selectCBs). Disabled rows
					// keep their state either way.
					if( isChecked )
					{
						deselectCBs();
						masterCB.setText( "Deselect All" );
					}
					else
					{
						selectCBs();
						masterCB.setText( "Select All" );
					}

				}
			} );
		}

		//close the cursor
		labor.close();

		//synchronize the colors of the listview with the background of the activity
		ListView lv = getListView();
		// Dividers use the top bar color.
		int color = TechAnywhereDroid.getTopBarColor( this );
		GradientDrawable listsViewBG = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
				color, color } );
		lv.setDivider( listsViewBG );
		lv.setDividerHeight( 1 );
		lv.setTextFilterEnabled( true );
		lv.setScrollingCacheEnabled( false );

		//long click offers to delete the labor line
		lv.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
			{
				already = false;
				// Position indexes uid, which matches the rows of the latest load.
				String currentLaborRn = uid.get( position );

				if( checkLaborLineForEdit( Labor.this, currentEquipId, currentLaborRn, true, "deleted" ) )
				{
					confirmLaborDeletion( Labor.this, currentEquipId, currentLaborRn, false, currentWOTechRn );
				}
				return true;
			}
		} );
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, final View view, final int position, final long id )
			{
				//open the labor line for editing
				if( currentWOCOD )
				{
					if( uid.get( position ) != null )
					{
						String labor_rn = uid.get( position );
						// labor_rn is added to the bundle this screen received, so the edit screen
						// also gets the work order fields.
						currentBundle.putString( "labor_rn", labor_rn );
						Intent i = new Intent( parent.getContext(), LaborEditCOD.class );
						i.putExtras( currentBundle );
						startActivityForResult( i, 0 );
					}
				}
				else
				{
					if( uid.get( position ) != null )
					{
						String labor_rn = uid.get( position );
						currentBundle.putString( "labor_rn", labor_rn );
						Intent i = new Intent( parent.getContext(), LaborEdit.class );
						i.putExtras( currentBundle );
						startActivityForResult( i, 0 );
					}
				}
			}
		} );
	}

	//---------------------------------------------------------------------------------------------
	static public boolean checkLaborLineForEdit( final Activity activity, String currentEquipId, String currentLaborRn, boolean displayError,
			final String OPERATION )
	{
		// Returns false once a line is transmitted or signed off. The transmitted check runs
		// first, so a line that is both reports the transmission message. An RN with no row passes
		// both checks.
		SQLiteDatabase db = TechAnywhereDroid.getDatabase( activity );
		String[] args = { currentLaborRn };

		//see if the labor line is already sent
		Cursor transmitted = db.rawQuery( "SELECT COUNT(*) FROM wo_labor_list WHERE Transmitted = 'y' and RN = ?", args );
		// COUNT(*) is read as text, so any value other than "0" means at least one transmitted
		// row.
		if( transmitted.moveToFirst() && !transmitted.getString( 0 ).equals( "0" ) )
		{
			if( displayError )
			{
				new AlertDialog.Builder( activity ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Error" )
					.setMessage( "This labor line for the equipment Id: " + currentEquipId + " cannot be " + OPERATION + " because the entry has already been transmitted." ).setNeutralButton(
					"OK",
					null ).setCancelable( false ).show();
			}
			transmitted.close();
			return false;
		}
		transmitted.close();

		//see if the labor line is already signed off
		transmitted =
				db.rawQuery( "SELECT SignedOff FROM wo_labor_list WHERE RN = ?", args );
		if( transmitted.moveToFirst() && transmitted.getString( 0 ).equals( "y" ) )
		{
			if( displayError )
			{
				new AlertDialog.Builder( activity ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Error" )
					.setMessage( "This labor line for the equipment Id: " + currentEquipId + " cannot be " + OPERATION + " because the entry has already appeared on a generated receipt." ).setNeutralButton(
					"OK",
					null ).setCancelable( false ).show();
			}
			transmitted.close();
			return false;
		}
		transmitted.close();

		return true;
	}

	//---------------------------------------------------------------------------------------------
	static public void confirmLaborDeletion( final Activity activity, final String currentEquipId, final String currentLaborRn, final boolean finishActivity, final String woTechRn )
	{
		new AlertDialog.Builder( activity ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Confirm" )
			.setMessage( "Are you sure that you want to remove the labor for the equipment Id: " + currentEquipId ).setPositiveButton(
			"YES",
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					TechAnywhereDroid.logMessage( "timestamping.txt", "User decided to remove labor." );

					//if they press yes, remove the labor line from the database
					// and return to the previous activity if requested
					removeLabor( activity, currentLaborRn, woTechRn );
					// Only callers that pass true get result 5 and have their activity closed.
					// Labor's own long click passes false and stays open.
					if( finishActivity )
					{
						activity.setResult( 5 );
						activity.finish();
					}
				}
			} ).setNegativeButton( "NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				TechAnywhereDroid.logMessage( "timestamping.txt", "User decided not to remove labor." );
			}
		} ).setCancelable( false ).show();
	}

	//---------------------------------------------------------------------------------------------
	static public void confirmMultipleLaborDeletion( final Activity activity, final String currentEquipId, final ArrayList<String> currentLaborRn,
			final Context context, final String woTechRn )
	{
		new AlertDialog.Builder( activity ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "Confirm" )
			.setMessage( "Are you sure that you want to remove these lines of labor for the equipment Id: " + currentEquipId ).setPositiveButton(
			"YES",
			new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id )
				{
					//if they press yes, remove the labor lines from the database
					boolean isTransmitted = removeMultipleLabor( activity, currentEquipId, currentLaborRn, woTechRn );

					if( isTransmitted )
						new AlertDialog.Builder( activity ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle(
								"Error" )
							.setMessage(
									"At lease one line was unable to be deleted because it has already been transmitted.  Selected lines that were not transmitted have been deleted." ).setNeutralButton(
									"OK",
									null ).setCancelable( false ).show();
				}
			} ).setNegativeButton( "NO", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id )
			{
			}
		} ).setCancelable( false ).show();
	}

	//---------------------------------------------------------------------------------------------
	static private void removeLabor( Activity activity, String laborRn, String woTechRn )
	{
		try
		{
			SQLiteDatabase db = TechAnywhereDroid.getDatabase( activity );
			String[] args = { laborRn };
			// The requirement table is updated only after the delete. If either step throws, a
			// toast is shown instead.
			db.execSQL( "DELETE FROM wo_labor_list WHERE RN = ?", args );
			TechAnywhereDroid.updateRequirementTableWithDeletion( activity, woTechRn, laborRn, 0 );
		}
		catch( Exception e )
		{
			Toast.makeText( activity, "Failed to remove labor, please try again. Contact support if problem persists.",
					Toast.LENGTH_SHORT ).show();
		}
	}

	//---------------------------------------------------------------------------------------------
	static private boolean removeMultipleLabor( Activity activity, String currentEquipId, ArrayList<String> currentLaborRns, String woTechRn )
	{
		boolean isTransmitted = false;
		try
		{
			for( int i = 0; i < currentLaborRns.size(); i++ )
			{
				if( checkLaborLineForEdit( activity, currentEquipId, currentLaborRns.get( i ), false, "deleted" ) )
					removeLabor( activity, currentLaborRns.get( i ), woTechRn );
				else
					isTransmitted = true;
			}
			return isTransmitted;
		}
		catch( Exception e )
		{
			Toast.makeText( activity, "Failed to remove labor, please try again. Contact support if problem persists",
					Toast.LENGTH_SHORT ).show();
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	static public String returnLaborRateDescription( SQLiteDatabase db, String laborRate, boolean includeRate )
	{
		//set the defaults for the labor-related pieces
		String description = "";

		//pull out the data for the edit text
		String[] args;
		Cursor query;

		//make the labor rate description a combination of the ids and the names, do not allow
		//editing of these
		args = new String[] { laborRate };

		// Returns an empty string when the id is unknown. With includeRate the text is "id -
		// description".
		query =
				db.rawQuery( "SELECT [Labor Type Id], Description FROM static_labor_type_list WHERE [Labor Type Id] = ?",
						args );

		//pull out the description if it exists
		if( query.moveToFirst() )
		{
			if( includeRate )
				description = query.getString( 0 ) + " - " + query.getString( 1 );
			else
				description = query.getString( 1 );
		}

		query.close();

		return description;
	}

	//---------------------------------------------------------------------------------------------
	public static String[] [] returnHourArrays( SQLiteDatabase db, String currentLaborRn,
			boolean checkStaticLaborHourList )
	{
		//hours and billable hours of an existing labor line
		double defaultValue = -1;
		double initialRequestedHours = -1;

		//get the values for the hours dynamically from the preference database.
		int stepSize = -1;
		double stepMin = -1;
		double stepMax = -1;
		int stepSizeBill = -1;
		double stepMinBill = -1;
		double stepMaxBill = -1;

		//grab the step size
		try
		{
			stepSize = TechAnywhereDroid.configs.getInt( "hour_list_step_size" );
			stepMin = TechAnywhereDroid.configs.getDouble( "hour_list_min" );
			stepMax = TechAnywhereDroid.configs.getDouble( "hour_list_max" );
			stepSizeBill = TechAnywhereDroid.configs.getInt( "billable_hour_list_step_size" );
			stepMinBill = TechAnywhereDroid.configs.getDouble( "billable_hour_list_min" );
			stepMaxBill = TechAnywhereDroid.configs.getDouble( "billable_hour_list_max" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		//determine if a separate billable hour list is configured
		boolean billableList = !( stepSizeBill == 0 ) && !( stepSizeBill == -1 ) && !( stepMinBill == -1 ) &&
				!( stepMaxBill == -1 );

		//build the lists from the configured steps
		if( !( stepSize == 0 ) && !( stepSize == -1 ) && !( stepMin == -1 ) && !( stepMax == -1 ) )
		{
			//convert the bounds to minutes
			int actStepMin = (int) Math.round( stepMin * 60 );
			int actStepMax = (int) Math.round( stepMax * 60 );

			//add one for the initial requested hours
			Cursor query;
			int hrCount = -1;
			// An RN of "0" means a new labor line (see btnListener), so there are no stored hours
			// to put in front.
			if( !( currentLaborRn.equals( "0" ) ) && checkStaticLaborHourList )
			{
				//pull out the hours and billable hours of the existing labor line
				query =
						db.rawQuery( "SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, BillHours, Description " +
								"FROM wo_labor_list, static_technician_list " +
								"WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?",
								new String[] { currentLaborRn } );
				if( query.moveToFirst() )
				{
					initialRequestedHours = query.getDouble( 1 );
					defaultValue = query.getDouble( 6 );
				}
				query.close();

				//adjust the count by one to account for the initial value
				hrCount = 2;
			}
			else
				hrCount = 1;

			//create the string arrays
			int arraySize = ( actStepMax - actStepMin ) / stepSize + hrCount;
			String valueHours[] = new String[arraySize];
			String labelHours[] = new String[arraySize];

			String valueHoursBill[];
			String labelHoursBill[];

			//size the billable arrays by their own steps if configured
			int actStepMinBill = 0;
			int actStepMaxBill = 0;
			if( billableList )
			{
				actStepMinBill = (int) Math.round( stepMinBill * 60 );
				actStepMaxBill = (int) Math.round( stepMaxBill * 60 );
				arraySize = ( actStepMaxBill - actStepMinBill ) / stepSizeBill + hrCount;
				labelHoursBill = new String[arraySize];
				valueHoursBill = new String[arraySize];
			}
			else
			{
				// Without a separate billable configuration, the billable arrays mirror the main
				// list's size and are filled in the same loop.
				labelHoursBill = new String[arraySize];
				valueHoursBill = new String[arraySize];
			}

			//add in the initial values that were entered
			int initialIndex = 0;
			int initialIndexBill = 0;
			if( hrCount == 2 )
			{
				//minutes so we can find the hours and minutes components of the time
				int initialRequestedMinutes = (int) Math.round( initialRequestedHours * 60 );
				int initialHoursComponent = (int) Math.floor( initialRequestedMinutes / 60 );
				int initialMinutesComponent = Math.round( initialRequestedMinutes % 60 );

				int initialRequestedMinutesBill = (int) Math.round( defaultValue * 60 );
				int initialHoursComponentBill = (int) Math.floor( initialRequestedMinutesBill / 60 );
				int initialMinutesComponentBill = Math.round( initialRequestedMinutesBill % 60 );

				// The stored value keeps the double's plain text (1.5 stays "1.5"), while the
				// generated entries are rounded to two places ("1.50").
				valueHours[0] = initialRequestedHours + "";
				labelHours[0] =
						new BigDecimal( initialRequestedHours ).setScale( 2, BigDecimal.ROUND_HALF_UP ) + " hrs" +
								" (" + initialHoursComponent + " hrs " + initialMinutesComponent + " mins)";

				// In both billable arrays, index 2 of the result holds the plain numbers and index
				// 3 the display text, the same split as indices 0 and 1.
				labelHoursBill[0] = defaultValue + "";
				valueHoursBill[0] =
						new BigDecimal( defaultValue ).setScale( 2, BigDecimal.ROUND_HALF_UP ) +
								" hrs" + " (" + initialHoursComponentBill + " hrs " + initialMinutesComponentBill +
								" mins)";
				initialIndex++;
				initialIndexBill++;
			}

			for( int i = actStepMin; i <= actStepMax; i += stepSize )
			{
				//calculate the plaintext and internal values
				int hours = (int) Math.floor( i / 60 );
				int minutes = Math.round( i % 60 );
				double time = hours + minutes / 60.0;

				//put together the array values for the times
				valueHours[initialIndex] =
						new BigDecimal( time + "" ).setScale( 2, BigDecimal.ROUND_HALF_UP ).toString();
				labelHours[initialIndex] =
						new BigDecimal( time ).setScale( 2, BigDecimal.ROUND_HALF_UP ) + " hrs (" + hours + " hrs " +
								minutes + " mins)";

				if( !billableList )
				{
					labelHoursBill[initialIndex] = time + "";
					valueHoursBill[initialIndex] =
							new BigDecimal( time ).setScale( 2, BigDecimal.ROUND_HALF_UP ) + " hrs (" + hours +
									" hrs " + minutes + " mins)";
				}

				initialIndex++;
			}

			//add in the billable values if they are configured
			if( billableList )
			{
				for( int i = actStepMinBill; i <= actStepMaxBill; i += stepSizeBill )
				{
					//calculate the plaintext and internal values
					int hours = (int) Math.floor( i / 60 );
					int minutes = Math.round( i % 60 );
					double time = hours + minutes / 60.0;

					//put together the array values for the times
					labelHoursBill[initialIndexBill] =
							new BigDecimal( time + "" ).setScale( 2, BigDecimal.ROUND_HALF_UP ).toString();
					valueHoursBill[initialIndexBill] =
							new BigDecimal( time ).setScale( 2, BigDecimal.ROUND_HALF_UP ) + " hrs (" + hours +
									" hrs " + minutes + " mins)";
					initialIndexBill++;
				}
			}

			//package together the billable and actual label text and values into the final string pieces
			return new String[][] { valueHours, labelHours, labelHoursBill, valueHoursBill };
		}

		//no step configuration, fall back to the stored labor hour list
		String defaultValForQuery = "";

		Cursor query;

		// The stored list is a JSON array of hour strings kept under the dataset name
		// static_labor_hour_list. If there is no row or the JSON fails to parse, the arrays stay
		// empty.
		query =
				db.rawQuery( "SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry WHERE rmteaccssqry_dtst_nme = ?",
						new String[] { "static_labor_hour_list" } );

		//create the array seperately, they'll all have the same size, may as well make sure that
		//they do actually have the same size
		String[] plainTextValues = new String[0];

		//make the list large enough to accept all of the required entries
		if( query.moveToFirst() )
		{
			try
			{
				JSONArray listJSONArray = new JSONArray( query.getString( 0 ) );

				//add an extra row for the initial value of an existing labor line
				if( !( currentLaborRn.equals( "0" ) ) && checkStaticLaborHourList )
				{
					//build the array with an extra row
					plainTextValues = new String[listJSONArray.length() + 1];

					//pull out the hours and billable hours of the existing labor line
					Cursor hrsBillHrsQuery =
							db.rawQuery( "SELECT [Tech Name], Hours, [Labor Type Id], [Pay Type Id], [Period Id], Date, BillHours, Description " +
									"FROM wo_labor_list, static_technician_list " +
									"WHERE static_technician_list.[Tech Id] = wo_labor_list.[Technician Id] AND RN = ?",
									new String[] { currentLaborRn } );
					if( hrsBillHrsQuery.moveToFirst() )
					{
						plainTextValues[0] = hrsBillHrsQuery.getString( 1 );
						defaultValForQuery = hrsBillHrsQuery.getDouble( 6 ) + "";
					}
					hrsBillHrsQuery.close();

					//start the rest of the array at the 1st index, skipping then initial
					for( int i = 0; i < listJSONArray.length(); i++ )
						plainTextValues[i + 1] = listJSONArray.getString( i );
				}
				else
				{
					//build the array without an extra row
					plainTextValues = new String[listJSONArray.length()];

					//copy it directly, the values will automatically match the indices here
					for( int i = 0; i < listJSONArray.length(); i++ )
						plainTextValues[i] = listJSONArray.getString( i );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}

		//copy over the values, putting the billable hours of the existing line in front
		String[] plainTextValuesBill = plainTextValues.clone();
		if( !( currentLaborRn.equals( "0" ) ) && checkStaticLaborHourList && plainTextValuesBill.length > 0 )
		{
			plainTextValuesBill[0] = defaultValForQuery;
		}

		//tear down the time into its two pieces
		String[] timesLabels = plainTextValuesBill.clone();
		String[] timesLabelsBill = plainTextValuesBill.clone();
		for( int i = 0; i < timesLabelsBill.length; i++ )
		{
			// Each value must be a decimal string. The integer part gives the hours and 60 times
			// the fraction gives the minutes, so "1.25" becomes 1 hrs 15 mins.
			String[] seperatedTimes = plainTextValuesBill[i].split( "\\." );

			String hours = seperatedTimes[0];
			BigDecimal decimalMinutes =
					new BigDecimal( plainTextValuesBill[i] ).subtract( new BigDecimal( seperatedTimes[0] ) );
			BigDecimal minutes = new BigDecimal( 60 ).multiply( decimalMinutes ).setScale( 0, BigDecimal.ROUND_HALF_UP );

			timesLabelsBill[i] += " hrs (" + hours + " hrs " + minutes + " mins)";
		}

		//build the labels for the main hours
		String[] times = plainTextValues.clone();
		for( int i = 0; i < plainTextValues.length; i++ )
		{
			String[] seperatedTimes = plainTextValues[i].split( "\\." );

			String hours = seperatedTimes[0];
			BigDecimal decimalMinutes =
					new BigDecimal( plainTextValues[i] ).subtract( new BigDecimal( seperatedTimes[0] ) );
			BigDecimal minutes = new BigDecimal( 60 ).multiply( decimalMinutes ).setScale( 0, BigDecimal.ROUND_HALF_UP );

			times[i] += " hrs " + " (" + hours + " hrs " + minutes + " mins)";
		}

		//close the cursor
		query.close();

		//return a string arrays for the main hours and the values in each array
		return new String[][] { plainTextValues, times, timesLabels, timesLabelsBill };
	}

	//---------------------------------------------------------------------------------------------
	private enum MultipleMode
	{
		NORMAL, SUBMITTING, REMOVING
	};

	//---------------------------------------------------------------------------------------------
	private void confirmSubmitSelectedLabor( final ArrayList<ArrayList<String>> checkedLines )
	{
		new AlertDialog.Builder( Labor.this ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle( "confirm" )
			.setMessage( "Are you sure that you want to submit these lines of labor? Once submitted, they CANNOT be modified." ).setPositiveButton(
			"YES",
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					submitSelectedLabor( checkedLines );

				}
			} ).setNegativeButton( "NO", null ).setCancelable( false ).show();
	}

	//---------------------------------------------------------------------------------------------
	private void submitSelectedLabor( final ArrayList<ArrayList<String>> checkedLines )
	{
		//put up a message to the user
		final ProgressDialog dialog = ProgressDialog.show( Labor.this, "Please Wait", "Submitting data..." );

		// Building and sending the messages run off the UI thread. Dialogs are shown and dismissed
		// through runOnUiThread.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					//try to build the messages and xmit them
					final MessageBuilder msgBuilder = new MessageBuilder();
					// The same type number 3 is used both to build the messages and to process the
					// message tables.
					msgBuilder.build( 3, Labor.this, new String[] { "wo_labor_list" }, checkedLines );
					new dbxchangeRequests( Labor.this ).processMessagesTables( new int[] { 3 } );
				}
				catch( Exception e )
				{
					//unless we fail !!!
					e.printStackTrace();
					runOnUiThread( new Runnable() {
						public void run()
						{
							new AlertDialog.Builder( Labor.this ).setIconAttribute( android.R.attr.alertDialogIcon ).setTitle(
									"Error" ).setMessage(
									"An error occurred while attempting to submit labor. Would you like to retry?" ).setPositiveButton(
									"YES",
									new DialogInterface.OnClickListener() {
										public void onClick( DialogInterface dialog, int id )
										{
											// A retry resubmits the same checked lines through a
											// new thread and progress dialog.
											submitSelectedLabor( checkedLines );
										}
									} ).setNegativeButton(
									"NO",
									null ).setCancelable( false ).show();
						}
					} );
				}
				finally
				{
					//hide the dialog
					runOnUiThread( new Runnable() {
						public void run()
						{
							dialog.cancel();
						}
					} );
				}
			}
		};
		thread.start();
	}

	//---------------------------------------------------------------------------------------------
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick( final View v )
		{
			already = false;

			//build up the data to send for adding a labor record
			Bundle data = new Bundle();
			data.putString( "wo_id", currentWOId );
			data.putString( "wo_date", currentWODateScheduled );
			data.putString( "wo_time", currentWOTimeScheduled );

			//indicate that we're not editing an existing record
			data.putString( "labor_rn", "0" );
			// "0" tells the edit screen to create a new line rather than load one.
			data.putString( "equip_id", currentEquipId );
			data.putString( "woTechRn", currentWOTechRn );

			//start data field initialization screen
			Intent result;
			// COD work orders use a separate edit screen.
			if( currentWOCOD )
				result = new Intent( Labor.this, LaborEditCOD.class );
			else
				result = new Intent( Labor.this, LaborEdit.class );
			result.putExtras( data );

			//call up the labor edit activity
			startActivityForResult( result, 0 );
		}
	};
}
