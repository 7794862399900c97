/*
 * Lets the user browse device folders, starting from external storage, and returns chosen paths to
 * the caller as a "selectedFiles" string list with result code 1. setCurrentLocation is the hub.
 * It lists a folder, rebuilds the shared roots, fileNames and images arrays, and installs list and
 * spinner listeners that read those arrays at click time. Tapping a folder, picking a spinner
 * segment or pressing back each call setCurrentLocation again. Confirming a file, confirming a
 * long-pressed folder or completing a multiple selection ends the activity with a result. The
 * selectingMultiple flag decides whether the list shows checkboxes and what the button and the
 * back key do.
 */
package com.lorrilia.techanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class FileChooser extends BaseListActivity {

	/**
	 * The same object as this, kept so anonymous listeners can pass the activity as a context.
	 */
	private ListActivity listActivity;
	/**
	 * True while the list shows checkboxes; setCurrentLocation and onBackPressed reset it to
	 * false.
	 */
	private boolean selectingMultiple = false;
	private Button attachButton;
	
	//Added for list building
	private String[]	roots;
	/**
	 * Entry names of the current folder, folders first and then files, each group sorted
	 * case-insensitively. List positions index this array and the three parallel arrays below.
	 */
	private String[]	fileNames;
	private boolean[]   enabled;
	private boolean[]   required;
	private Integer[]   images;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listActivity = this;
		
		setContentView(R.layout.openmain);
		
		View overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);

        setTitle("Attach Files");
        
        // This runs before attachButton is assigned below, which is why setCurrentLocation
        // null-checks the button.
        this.setCurrentLocation(Environment.getExternalStorageDirectory().getAbsolutePath());
        
        this.attachButton = (Button) findViewById(R.id.btnStatusHistory);
        attachButton.setText("Select Multiple");
        attachButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			
    			// The first press switches the list to checkboxes; the second press returns every
    			// checked entry as a full path.
    			if (selectingMultiple) {
    				
    				//Complete selection
    				String selectedPath = "";
    				// Rebuilds the current folder's absolute path from roots, e.g.
    				// {"sdcard","Download"} gives "/sdcard/Download".
    				for (int i=0;i<roots.length; i++) selectedPath += "/" + roots[i];
    				
    				// Checked flags share positions with fileNames, so index i names the i-th list
    				// entry; checked folders are returned as folder paths too.
    				boolean[] selected = ((ImageListAdapter) getListAdapter()).getCheckedValues();
    				ArrayList<String> files = new ArrayList<String>();
    				for (int i=0; i<selected.length; i++)
    					if (selected[i]) files.add(selectedPath + "/" + fileNames[i]);
    			
    				Intent intent = new Intent();
    				Bundle bundle = new Bundle();
    				bundle.putStringArrayList("selectedFiles", files);
    				intent.putExtras(bundle);
    				// Result code 1 carries the list under the "selectedFiles" key, the same shape
    				// as the single-file and folder results below.
    				setResult(1, intent);
                	finish();
    				
    			} else {
    				
    				//Start multiple selection
    	    		selectingMultiple = true;
    	    		attachButton.setText("Add Multiple");
    	    		
    	    		// A fresh array with no entry checked. The other arrays are reused, so
    	    		// positions still match fileNames.
    	    		boolean[] checks = new boolean[fileNames.length];
    	    		for (int i=0;i<checks.length; i++) checks[i] = false;
    	    		setListAdapter(new ImageListAdapter(listActivity, fileNames, images, enabled, required, checks, false));
    				
    			}
    			
    		}
         });
        
        CharSequence strFiles = "Directory";
        TextView tvStatus = (TextView) findViewById(R.id.statusText);
        tvStatus.setText(strFiles);
               
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.file_chooser, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menuExit:
	    	finish();
	        return true;
	    default:
	        return false;
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Stores the static technician id and the configs as text, so onRestoreInstanceState can
	    // put them back into TechAnywhereDroid's static fields.
	    savedInstanceState.putString("TechId", TechAnywhereDroid.TechnicianId);
	    savedInstanceState.putString("configs", TechAnywhereDroid.configs.toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TechAnywhereDroid.TechnicianId = savedInstanceState.getString("TechId");
		TechAnywhereDroid.restoreConfigsFromString(savedInstanceState.getString("configs"));
	}
   
    /**
     * Turns an absolute path into the roots array, then rebuilds the list, its listeners and the
     * path spinner for that folder. For example, "/storage/emulated/0" gives roots
     * {"storage","emulated","0"}. If the folder can't be listed, a message is shown and it returns
     * early, leaving the previous folder's arrays in place; on first load an empty list is shown.
     */
    private void setCurrentLocation(String location) {
    	//
    	//Determine current roots from current location
    	String[] temp = location.split("/");
    	// Indexing starts at 1 because an absolute path split on "/" begins with an empty token;
    	// split already drops trailing empty tokens.
    	String[] newRoots = new String[temp.length-1];
    	int n=0;
    	for (int i=1; i<temp.length; i++) {
    		newRoots[n] = temp[i];
    		n++;
    	}
    	
    	//
    	//Open current location
    	AndroidFileImpl af = new AndroidFileImpl();
    	ArrayList<String> files;
    	try {
    		files = af.getFolderFiles(location);
    	} catch  (Exception e) {
    		e.printStackTrace();
			Log.d("TA: Errors","Error in opening folder/file: " + location);
			Toast.makeText(this, "Unable to open folder: " + location, Toast.LENGTH_SHORT).show();
			// A failure after the first load keeps the previous listing and its listeners. Only
			// the first load falls through with an empty list, so the screen still gets an adapter
			// and a spinner.
			if (this.fileNames != null) return;
			files = new ArrayList<String>();
    	}
    	// Assigned only after the listing succeeds, so on an early return roots still matches the
    	// old fileNames.
    	roots = newRoots;
    	
    	//
    	//Build list from current location
    	enabled  = new boolean[files.size()];
        required = new boolean[files.size()];
        images = new Integer[files.size()];
        String[]  folderNames = new String[files.size()];
        // This local array of file names shadows the field, which is reached as this.fileNames.
        // The listeners below use FileChooser.this.fileNames to get the merged list rather than
        // this files-only array.
        String[]  fileNames = new String[files.size()];
        this.fileNames = new String[files.size()];
        int folderIndx = 0;
        int fileIndx = 0;
        for (int l = 0; l < files.size(); l++) {
        	// Every entry is enabled and none is required.
        	enabled[l] = true;
            required[l] = false;
            String fullname = files.get(l);
            String[] tokens2 = fullname.split("/");
            // Names are packed at the front of each array; only the used part is sorted
            if (af.isFolder(fullname)) {
            	// Keeps only the last path segment, the bare name.
            	folderNames[folderIndx] = tokens2[tokens2.length - 1];
            	folderIndx += 1;
            } else {
            	fileNames[fileIndx] = tokens2[tokens2.length - 1];
            	fileIndx += 1;
            }
        }
        
        //Rearrange folders and files alphabetically - folders first
        Arrays.sort(folderNames, 0, folderIndx, String.CASE_INSENSITIVE_ORDER);
        Arrays.sort(fileNames, 0, fileIndx, String.CASE_INSENSITIVE_ORDER);
        // Folders take the first folderIndx slots and files take the rest; the two counts add up
        // to files.size(), so every slot is filled. For example, "b.txt", "Docs" and "a.jpg"
        // become "Docs", "a.jpg", "b.txt".
        for (int i = 0; i < folderIndx; i++) this.fileNames[i] = folderNames[i];
        for (int i = 0; i < fileIndx; i++) this.fileNames[folderIndx+i] = fileNames[i];
        for (int i = 0; i < this.fileNames.length; i++) {
        	// The folder check is repeated on the rebuilt path because sorting broke the link
        	// between positions and the original files list.
        	if (af.isFolder(location + "/" + this.fileNames[i])) images[i] = R.drawable.folder; else images[i] = R.drawable.file;
        }
        
        //set current list view
        setListAdapter(new ImageListAdapter(this, this.fileNames, images, enabled, required, false));
        selectingMultiple = false;
        if (attachButton != null) attachButton.setText("Select Multiple");
      
        //customize the list view
        ListView lv = getListView();
        int topBarColor = TechAnywhereDroid.getTopBarColor(this);
        // Three equal colors make the gradient a solid divider in the top bar color, one pixel
        // high.
        int colors[] = {topBarColor,topBarColor,topBarColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        lv.setDivider(gd);
        lv.setDividerHeight(1);
        lv.setTextFilterEnabled(true);
        lv.setScrollingCacheEnabled( false );
        
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		String selectedPath = "";
        		// Paths come from roots and the field at click time rather than from location, so
        		// they reflect the folder now shown.
        		for (int i=0;i<roots.length; i++) selectedPath += "/" + roots[i];
        		final String selectedFile = selectedPath + "/" + FileChooser.this.fileNames[position];
        		
        		if (new AndroidFileImpl().isFolder(selectedFile)) {
        			// Navigates into the folder, replacing all arrays and listeners.
        			setCurrentLocation(selectedPath + "/" + FileChooser.this.fileNames[position]);
        		} else {
	        		// Files need confirmation: OK returns a one-item list, and Cancel just closes
	        		// the dialog.
	        		new AlertDialog.Builder(listActivity)
	        		.setTitle("Confirm File Selection")
	                .setMessage("Are you sure you want to attach the file " + FileChooser.this.fileNames[position] + " ?")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	ArrayList<String> files = new ArrayList<String>();
	                    	files.add(selectedFile);
	        				Intent intent = new Intent();
	        				Bundle bundle = new Bundle();
	        				bundle.putStringArrayList("selectedFiles", files);
	        				intent.putExtras(bundle);
	        				setResult(1, intent);
	                    	finish();
	                    }
	                })
	                .setNegativeButton("Cancel", null)
	                .show();
        		}
        	}
        };
        lv.setOnItemClickListener(onItemClickListener);
        
        AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            
        	public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {
        	
        		String selectedPath = "";
        		for (int i=0;i<roots.length; i++) selectedPath += "/" + roots[i];
        		final String selectedFile = selectedPath + "/" + FileChooser.this.fileNames[position];
        		
        		// Only folders offer an action on a long press; a long press on a file does
        		// nothing.
        		if (new AndroidFileImpl().isFolder(selectedFile)) {
        			
	        		new AlertDialog.Builder(listActivity)
	        		.setTitle("Confirm Folder Selection")
	                .setMessage("Do you wish to attach this entire folder?")
	                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	ArrayList<String> files = new ArrayList<String>();
	                    	files.add(selectedFile);
	        				Intent intent = new Intent();
	        				Bundle bundle = new Bundle();
	        				bundle.putStringArrayList("selectedFiles", files);
	        				intent.putExtras(bundle);
	        				setResult(1, intent);
	                    	finish();
	                    }
	                })
	                .setNegativeButton("NO", null)
	                .show();
        		}
        		
        		// Returning true consumes the long press, so the normal click handler doesn't also
        		// run.
        		return true;
        	}
        };
        lv.setOnItemLongClickListener(onItemLongClickListener);

		// Spinner entries are the path segments, one per level, so position p stands for the
		// folder made of roots[0] through roots[p].
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
        Spinner spinner = (Spinner)findViewById(R.id.statusSpinner);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The last position is the current folder. Skipping it means the setSelection call
				// below, which selects that position, doesn't reload the folder. For example, with
				// roots {"storage","emulated","0"}, choosing position 1 opens "/storage/emulated".
				if (arg2 != roots.length-1) {
	        		String newPath = "";
	        		for (int i=0;i<arg2+1; i++) newPath += "/" + roots[i];
	        		setCurrentLocation(newPath);
	        	}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
		});

        for (int i=0; i<roots.length; i++) dataAdapter.add(roots[i]);
        spinner.setSelection(roots.length-1);            
		
    }
    
	@Override
	public void onBackPressed() {
		// In checkbox mode, back only leaves that mode and stays in the same folder, reusing the
		// saved arrays.
		if (this.selectingMultiple) {
			// Cancel list selection and start over
			this.selectingMultiple = false;
			this.attachButton.setText("Select Multiple");
			setListAdapter(new ImageListAdapter(this, fileNames, images, enabled, required, false));
		} else {
			if (this.roots.length==1)
				finish();
			// Drops the last segment to reach the parent, e.g. {"sdcard","Download","pics"} gives
			// "/sdcard/Download".
			String newPath = "";
			for (int i=0; i<roots.length-1; i++) newPath += "/" + roots[i];
			setCurrentLocation(newPath);
		}
	}
   
}
