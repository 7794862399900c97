/*
 * Lists the documents attached to one work order, or, when opened from a quote, the quote's
 * documents, from local SQLite tables. It lets the technician open, rename, delete, mark, email,
 * submit and add those documents. onCreateView reads the work-order values from the fragment
 * arguments and builds the screen through getData. updateScreen rebuilds the list, the parallel
 * filepaths and RNs arrays and the adapter whenever data or mode changes. The state and
 * selectingMultiple fields switch between the normal list and a check-box mode whose shared button
 * removes, emails or submits. Pictures and attachments arrive through handleActivityResult, are
 * copied into the Collateral folder by saveFile or saveAttachment, and are recorded in the
 * collateral tables; submissions and uploads run on worker threads that post their dialogs back to
 * the UI thread.
 */
package com.lorrilia.techanywhere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lorrilia.adapters.FtpWatcher;
import com.lorrilia.services.FtpUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DocumentUploads extends Fragment{
	
	/**
	 * Check-box adapter that updateScreen creates only in selection mode. Its checkedValues and
	 * disabled arrays are indexed like RNs and filepaths, so row i of the list is row i of every
	 * array. The generic button, removeFiles, emailFiles and submitFilesYes all read it and assume
	 * updateScreen has already run in selection mode.
	 */
	private CBTableAdapter cbAdapter;
	/**
	 * Chosen action for selection mode: 0 removes, 1 emails, 2 submits. updateScreen uses it for
	 * the generic button's label and the button's click handler uses it for the action. It keeps
	 * its last value after Cancel, so it stays 0 until a menu item sets it.
	 */
	private int state;
	/**
	 * Record number of each list row, filled in list order by updateScreen. A list position is
	 * used directly as the index here and in filepaths, so both arrays must be rebuilt together
	 * whenever the adapter changes.
	 */
	private String[] RNs;
	/**
	 * Static guard against handling an OK press twice while a save is in progress. Because it is
	 * static, it is shared by every instance of this fragment. saveFile and saveAttachment set it
	 * and reset it when they finish or fail.
	 */
	private static boolean hasClicked;
	private String currentWOId = "";
	private String currentWODateScheduled = "";
	private String currentWOTimeScheduled = "";
	private String currentEquipId = "";
	/**
	 * When true, the quote collateral table is read and written instead of the work-order table,
	 * the quote menu is used, and print-on-receipt choices are never offered.
	 */
	private boolean fromQuote = false;
	/**
	 * Raised while a selection mode or an attachment copy is running and cleared by
	 * restoreNormalScreen, by the error paths, or once an attachment is stored.
	 */
	public boolean processing = false;
	/**
	 * Path of each row relative to the Collateral folder, such as a plain file name or a subfolder
	 * plus file for receipts. It is filled alongside RNs.
	 */
	private String[] filepaths;
	/**
	 * True while rows show check boxes and the action bar is visible. handleBackPressed and the
	 * Cancel button turn it off.
	 */
	public boolean selectingMultiple = false;
	/**
	 * Pixel size that dipToPixels returns for 5 on this activity. Dialog margins and paddings use
	 * it doubled.
	 */
	private int fiveDip;
	private int secondaryColor;
	/**
	 * Number of files in the current attachment batch. It appears as the "of N" part of dialog
	 * titles.
	 */
	private int totalFileCount = 0;
	/**
	 * Running index used as the "file X" number when saveAttachment receives -1. Batch loops set
	 * it to the batch size and count it down after each file.
	 */
	private int currentFileCount = 0;
	private String path;
	private FtpWatcher ftpWatcher;
	private ArrayList<String> uploadingFiles = new ArrayList<String>();
	/**
	 * Upload paths saved when sending the submit message fails, so that the retry in
	 * buildSendingMessageError can still queue them after the message goes through.
	 */
	private ArrayList<String> pendingUploadPaths = new ArrayList<String>();
	/**
	 * Used for two purposes: as the camera-permission request code and as the request code of the
	 * Login activity started before submitting. handleActivityResult and
	 * handleRequestPermissionsResult each treat it in their own way.
	 */
	private static final int CAMERA_REQUEST_CODE = 100;
	/**
	 * Progress dialog shared by the attachment worker and updateFTPProgressDialog. cancelDialog
	 * cancels it, so it must have been shown before cancelDialog runs.
	 */
	private ProgressDialog dialog;

	/**
	 * Reads wo_id, equip_id, wo_date, wo_time and fromQuote from the arguments, so the fragment
	 * must be created with an argument bundle; without one, getString is called on null and
	 * throws.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		setHasOptionsMenu(true);
		
		 path = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral";
		
		Bundle bundle = this.getArguments();
	    currentWOId = bundle.getString("wo_id");
	    currentEquipId = bundle.getString("equip_id");
	    currentWODateScheduled = bundle.getString("wo_date");
	    currentWOTimeScheduled = bundle.getString("wo_time");
	    fromQuote = bundle.getBoolean("fromQuote",false);

		ftpWatcher = new FtpWatcher(getContext(),currentWOId);
	    
	    TypedValue tv = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		secondaryColor = tv.data;
		
		// Computed once here so that every later dialog builds margins from the same value.
		fiveDip = (int)TechAnywhereDroid.dipToPixels(getActivity(), 5);
		
		// getView still returns null while onCreateView runs, so getData passes the freshly
		// inflated view straight to updateScreen rather than relying on getView.
		return getData();
    }

	/**
	 * Writes the static technician id and the configs JSON, as text, into the saved-state bundle
	 * alongside the fragment's own state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   outState.putString("TechId", TechAnywhereDroid.TechnicianId);
	   outState.putString("configs", TechAnywhereDroid.configs.toString());
	}

	/**
	 * Opens the document at a list position with whichever app handles its MIME type. An empty
	 * stored path does nothing. A missing file shows a toast. Any exception, including the case
	 * where no viewer app exists, falls back to WebViewOpener with the path prefixed by
	 * "Collateral/".
	 */
	public void openFile(int index) {
		try {
			if (filepaths[index].equals("")) return;
			String filepath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + filepaths[index];

			File check = new File(filepath);
			if (check.exists()) {
				// The extension is the text after the last dot; for example, "R100/R100.pdf" gives
				// "pdf". A path with no dot yields the whole path, and the MIME lookup then
				// returns null.
				String extension = filepath.substring(filepath.lastIndexOf(".") + 1);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				// Up to KitKat a plain file URI is passed. Later versions go through the
				// FileProvider authority "<package>.provider", because handing file URIs to other
				// apps is refused on newer platforms.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					if (mimeType == null) mimeType = MimeTypeMap.getFileExtensionFromUrl(new File(filepath).getName());
					intent.setDataAndType(Uri.fromFile(new File(filepath)), mimeType);
				} else {
					intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(filepath)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
				}
				// Without this flag, the receiving app could not read the content URI that
				// FileProvider returns.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			} else {
				Toast.makeText(getContext(),"File not found.",Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putString("file","Collateral/"+filepaths[index]);
			Intent intent = new Intent(getActivity(), WebViewOpener.class);
			intent.putExtras(bundle);
			getActivity().startActivity(intent);
		}		
	}
	
	/**
	 * Inflates the doc layout and wires the Cancel button, the shared action button and the list's
	 * click and long-press handlers, calling updateScreen(view) once to fill the list.
	 */
	public View getData() {
		View view = View.inflate(getActivity(), R.layout.doc, null);
		Button btnCancel = (Button) view.findViewById(R.id.btnDocCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel leaves selection mode without touching the data. updateScreen then hides
				// the action bar and restores the plain adapter.
				selectingMultiple = false;
				processing = false;
				updateScreen(null);
			}
		});

		Button btnGeneric = (Button) view.findViewById(R.id.btnDocGeneric);
		btnGeneric.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button removes, emails or submits depending on state. Removal first
				// asks for confirmation, then refreshes the host's tabs and the list.
				if(state == 0) {
					new AlertDialog.Builder(getActivity()).setTitle("Please Confirm").setMessage("Are you sure you want to remove the selected files?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeFiles();
							((Document)getActivity()).updateTabs();
							updateScreen(null);
						}
					}).setNegativeButton("NO", null).setCancelable(false).show();
				} else if(state == 1) {	//EMAIL
					emailFiles();
				} else if(state == 2) {	//SUBMIT
					boolean cont = false;
					// Submission needs at least one row that is checked and not disabled. Disabled
					// rows are preset as checked, so they must not count. For example, checked
					// [true,true] with disabled [true,false] passes through row 1.
					for(int i=0;i<cbAdapter.checkedValues.length;i++)
						if(cbAdapter.checkedValues[i] && !cbAdapter.disabled[i]) {
							cont = true;
							break;
						}
					if(!cont) {	//no documents have been selected
						new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Please select at least one document to upload.").setNeutralButton("OK", null).setCancelable(false).show();
					} else {
						// With no password held, the Login activity is started on the activity
						// under request code 100. handleActivityResult calls submitFiles when it
						// returns result code 1.
						if(TechAnywhereDroid.TechnicianPassword == null) {
							Intent i = new Intent(getActivity(),Login.class);
							getActivity().startActivityForResult(i, CAMERA_REQUEST_CODE);
						} else
							submitFiles();
					}
				}
			}
		});

		ListView lv = (ListView) view.findViewById(android.R.id.list);
		updateScreen(view);

		int barColorInt = TechAnywhereDroid.getTopBarColor(getActivity());
		int[] colors = {barColorInt,barColorInt,barColorInt};
		// All three gradient stops use the same top-bar color, so the one-pixel divider is a solid
		// line.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		lv.setDivider(gd);
		lv.setDividerHeight(1);

		lv.setTextFilterEnabled(true);
		lv.setScrollingCacheEnabled(false);

		// Positions match the filepaths indexes because updateScreen adds rows in the same order
		// it fills the array.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openFile(position);
			}
		});

		// selectingMultiple is false on a new fragment, so the handler is normally attached.
		// Entering selection mode later does not remove it.
		if(!selectingMultiple) {
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
					final LinkedList<String> options = new LinkedList<String>();
					// Looks up the row's category and transmitted flag by its RN. Receipt and
					// Quote rows, and rows flagged "y", get an explanation message instead of the
					// Rename and Delete options.
					Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT Category, Transmitted FROM wo_collateral_list WHERE RN = ?", new String[] { RNs[position] });
					String message = "";
					if (cursor.moveToFirst()) {
						String category = cursor.getString(0);
						String transmitted = cursor.getString(1).toLowerCase().trim();
						if(category.equals("Receipt") || category.equals("Quote"))
							message = "File cannot be modified because it is a receipt.";
						else if(transmitted.equals("y"))
							message = "File cannot be modified because it has already been transmitted.";
						else { //allow rename/delete
							options.add("Rename");
							options.add("Delete");
						}
						// filepaths holds a bare relative path, so getMimeType falls back to the
						// extension. The toggle is offered only when isFileAnImage finds an image
						// and the print-on-receipt config is on outside quote mode.
						if(isFileAnImage(Uri.parse(filepaths[position]))) {
							Cursor c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT ReceiptViewable FROM wo_collateral_list WHERE RN = ?", new String[] { RNs[position] });
							boolean printOnReceipt = false;
							if (c.moveToFirst()) {
								String answer = c.getString(0).toLowerCase();
								if(answer.equals("y")) printOnReceipt = true;
							}
							c.close();
							// The option text reflects the stored ReceiptViewable value, so
							// choosing it flips that value.
							if(printOnReceipt) {
								options.add("Unmark Receipt Viewable");
							} else {
								options.add("Mark Receipt Viewable");
							}
						}
						// An image that cannot be renamed can still show a menu with just the
						// receipt toggle. The error message appears only when no option at all
						// applies.
						if (!options.isEmpty()) {
							LinearLayout ll = (LinearLayout) View.inflate(getContext(),R.layout.listview_with_big_heading, null);
							TextView tv = (TextView) ll.findViewById(R.id.listview_heading);
							tv.setText("Document Options");

							ListView lv = (ListView) ll.findViewById(R.id.listView);
							ListTextViewAdapter laa = new ListTextViewAdapter(getContext(), R.layout.textview_list_option, options);
							lv.setAdapter(laa);
							// The options dialog is kept in a variable so that the item handler
							// can close it after any choice.
							final AlertDialog ad = new AlertDialog.Builder(getContext()).setView(ll).show();
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int whichOption, long id) {
									// Rename prefills the current description. The positive
									// button's listener is attached after show(), so an invalid
									// name keeps the dialog open instead of closing it
									// automatically.
									if (options.get(whichOption).equals("Rename")) {
										Cursor cursor = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Collateral Description] FROM wo_collateral_list WHERE RN = ?", new String[] { RNs[position] });
										String currentName = "";
										if (cursor.moveToFirst())
											currentName = cursor.getString(0);
										cursor.close();
										View innerView = View.inflate(getContext(), R.layout.email_quote_recap, null);

										final TextView errorText = (TextView) innerView.findViewById(R.id.errorText);

										TextView title = (TextView) innerView.findViewById(R.id.title);
										title.setText("Please enter new file name");
										final EditText et = (EditText) innerView.findViewById(R.id.editField);
										et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
										et.setText(currentName);

										final AlertDialog ad2 = new AlertDialog.Builder(getContext()).setView(innerView).setPositiveButton("RENAME", null).setNegativeButton("CANCEL", null).setCancelable(false).show();
										ad2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												String newName = et.getText().toString();
												// Rejects the characters listed in the message and
												// blank input. Only the description column changes;
												// the stored file keeps its name on disk.
												if (newName.contains("|") || newName.contains("<") || newName.contains(">") || newName.contains(":") || newName.contains("\"") || newName.contains("?") || newName.contains("\\") || newName.contains("/") || newName.contains("*")) {
													errorText.setText("Invalid file name - cannot contain any of the following: | < > : \" ? \\ / *)");
													errorText.setVisibility(View.VISIBLE);
												} else if(newName.trim().equals("")) {
													errorText.setText("Please enter a file name.");
													errorText.setVisibility(View.VISIBLE);
												} else {
													TechAnywhereDroid.getDatabase(getContext()).execSQL("UPDATE wo_collateral_list SET [Collateral Description] = ? WHERE RN = ?", new String[] { et.getText().toString(), RNs[position] });
													ad2.cancel();
													updateScreen(null);
													// After the list is rebuilt, the renamed row is
													// selected again so the user stays at that position.
													ListView lv = (ListView) getView().findViewById(android.R.id.list);
													lv.setSelection(position);
												}
											}
										});
									} else if (options.get(whichOption).equals("Delete")) {
										// removeFile checks the receipt and transmitted rules
										// again, so this confirmation alone never deletes a
										// protected row.
										new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Confirm").setMessage("Are you sure that you want to remove file: " + filepaths[position]).setPositiveButton("YES", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												removeFile(position);
												((Document) getActivity()).updateTabs();
												updateScreen(null);
											}
										}).setNegativeButton("NO", null).setCancelable(false).show();
									} else if (options.get(whichOption).equals("Mark Receipt Viewable") || options.get(whichOption).equals("Unmark Receipt Viewable")) {
										String value;
										if (options.get(whichOption).equals("Mark Receipt Viewable"))
											value = "y";
										else
											value = "n";
										// Only the ReceiptViewable column changes. The visible
										// adapter is patched in place instead of being rebuilt,
										// which relies on the normal-mode ListTableAdapter being
										// the one shown.
										TechAnywhereDroid.getDatabase(getContext()).execSQL("UPDATE wo_collateral_list SET ReceiptViewable = ? WHERE RN = ?", new String[]{value, RNs[position]});
										ListTableAdapter adapter = (ListTableAdapter) ((ListView) getView().findViewById(android.R.id.list)).getAdapter();
										adapter.updateUseImageAtPosition(value.equals("y"), position);
										adapter.notifyDataSetChanged();
									}
									ad.cancel();
								}
							});
						} else {
							new AlertDialog.Builder(getContext()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage(message).setNeutralButton("OK", null).setCancelable(false).show();
						}
					}
					cursor.close();
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}

		return view;
	}

    /**
     * Picks the quote menu when opened from a quote or when the configXOEyePartner setting is
     * blank. A missing key leaves the setting empty and so also selects the quote menu.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	String configXoyePartner = "";
        try {
			configXoyePartner = TechAnywhereDroid.configs.getString("configXOEyePartner");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        if(fromQuote || configXoyePartner.trim().equals(""))
	        inflater.inflate(R.menu.quotedocupmenu, menu);
        else
		    inflater.inflate(R.menu.docupmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itm) {
		switch(itm.getItemId()) {
			case R.id.aedxoeye:
			    // Launches the external integration on a worker thread behind a progress dialog.
			    // Success refreshes the list on the UI thread, failure shows an error, and the
			    // finally block always cancels the dialog.
			    final ProgressDialog dialog = ProgressDialog.show(getActivity(),"Please Wait","Launching XOi...");
			    Thread reindexXOeye = new Thread() {
			        public void run() {
			            try {
                            String dbXchangePath = TechAnywhereDroid.getDBXchangePath(getContext());
                            JSONArray wos = new JSONArray();
                            // The call receives a one-element JSON array holding the current
                            // work-order id, together with the scheduled date and time read in
                            // onCreateView.
                            wos.put(currentWOId);
                            TechAnywhereDroid.startXOEye(wos, getActivity(), currentWOId, currentWODateScheduled, currentWOTimeScheduled, "", dbXchangePath);
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    updateScreen(null);
                                }
                            });
                        } catch(Exception e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("XOi could not be started.").setNeutralButton("OK", null).show();
                                }
                            });
                        } finally {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.cancel();
                                }
                            });
                        }
					}
			    };
			    reindexXOeye.start();
				return true;
			case R.id.aeddelete:
				// Delete, email and submit only switch into selection mode with a state. The
				// actual action runs later from the shared button.
				state = 0;
				selectingMultiple = true;
				processing = true;
				updateScreen(null);
				return true;
			case R.id.aedemail:
				state = 1;
				selectingMultiple = true;
				processing = true;
				updateScreen(null);
				return true;
			case R.id.aedfc:
				Intent j = new Intent(getActivity(), FileChooser.class);
				// Request code 2 pairs with the FileChooser branch of handleActivityResult, which
				// expects result code 1 and a "selectedFiles" list.
				getActivity().startActivityForResult(j, 2);
				return true;
			case R.id.aedhome:
				Document document = ((Document)getActivity());
				// Returns homeResult to the caller before closing the Document activity.
				document.setResult(TechAnywhereDroid.homeResult);
				document.finish();
				return true;
			case R.id.aedpic:
				// Attach sends ACTION_PICK for images under request code 101. Above API 17 it
				// allows several picks, and the chooser title becomes "Select Picture(s)". Take
				// Picture checks the camera permission first.
				new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Please Select").setMessage("Would you like to take a new picture or attach an existing picture?").setPositiveButton("Attach",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent pickFile = new Intent();
						pickFile.setType("image/*");
						pickFile.setAction(Intent.ACTION_PICK);
						String title = "Select Picture";
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
							pickFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
							title += "(s)";
						}
						getActivity().startActivityForResult(Intent.createChooser(pickFile, title), 101);
					}
				}).setNeutralButton("Take Picture",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A missing permission is requested with code 100.
						// handleRequestPermissionsResult then either shows an error or calls
						// doTakePicture.
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
						else
							doTakePicture();
					}
				}).show();

				return true;
			case R.id.aedsubmit:
				state = 2;
				selectingMultiple = true;
				processing = true;
				// updateScreen must rebuild the check-box adapter before the disabled array is
				// inspected below.
				updateScreen(null);
				
				// If no row is left enabled, every document is already transmitted without a
				// pending upload, so the user is told and the normal screen is restored.
				if(!TechAnywhereDroid.arrayContainsValue(cbAdapter.disabled, false)) {	//all docs have been transmitted
					new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Info").setMessage("No new documents found to submit. All documents have been transmitted to SAMPro.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							restoreNormalScreen();
						}
					}).setCancelable(false).show();
				} 
				return true;
			default:
				return super.onOptionsItemSelected(itm);
		}
	}

	/**
	 * The camera app is told to write to the fixed temp file through the "output" extra, which is
	 * the key of MediaStore.EXTRA_OUTPUT. Result code OK on request 1 then leads to saveFile.
	 */
	private void doTakePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			intent.putExtra("output", Uri.fromFile(getTempFile()));
		else
			intent.putExtra("output", FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", getTempFile()));

		getActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Checks the real permission state instead of grantResults. A refusal shows an error that
	 * explains the camera stays unavailable.
	 */
	public void handleRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					new AlertDialog.Builder(getContext()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Take picture functionality in TechAnywhere unavailable until camera permission is granted.").setNeutralButton("OK", null).setCancelable(false).show();
				else
					doTakePicture();
				break;
		}
	}
	
	/**
	 * Rebuilds the list from the database. Passing null uses the fragment's current view, and
	 * nothing happens when the fragment has no view yet or any more.
	 */
	public void updateScreen(View view) {
		if(view == null) view = getView();
		if(view == null) return;
		
		Cursor c = null, c2 = null;
		String[] woId = {currentWOId};

		// Number of leading rows that come from the quote collateral table. In submit mode these
		// rows are preselected.
		int xboundary = 0;
		if(fromQuote) {
			// In quote mode, c2 holds quote documents whose RN is not yet in the work-order table,
			// excluding signatures. c holds work-order documents in the Quote category. Otherwise
			// c2 holds all non-signature work-order documents.
			c2 = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Collateral Description], File, Category, ReceiptViewable, RN FROM wo_quote_collateral_list WHERE [Work Order Id] = ? AND Category != 'Signature' AND RN NOT IN (SELECT DISTINCT RN FROM wo_collateral_list WHERE [Work Order Id] = ?)", new String[] {currentWOId, currentWOId});
			c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Collateral Description], File, Category, RN FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category = 'Quote'", woId);
			xboundary = c2.getCount();
		} else
			c2 = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Collateral Description], File, Category, ReceiptViewable, RN  FROM wo_collateral_list WHERE [Work Order Id] = ? AND Category != 'Signature'" ,woId);

		// Sizing the arrays to the combined row count lets each row store its path and RN at its
		// own list index.
		if(c == null) {
			filepaths = new String[c2.getCount()];
			RNs = new String[c2.getCount()];
		} else {
			filepaths = new String[(c2.getCount()+c.getCount())];
			RNs = new String[(c2.getCount()+c.getCount())];
		}

		List<String[]> items = new LinkedList<String[]>();
		if(c2.moveToFirst()) {
			while(!c2.isAfterLast()) {
				String[] row = new String[3];
				String collatDesc = c2.getString(0);
				// A "|useImage" suffix is added to the description when ReceiptViewable is "y", so
				// the adapter receives that flag through the name column.
				if(c2.getString(3).toLowerCase().trim().equals("y"))
					collatDesc += "|useImage";
				row[0]= collatDesc;
				row[1]=c2.getString(2);
				// Receipt, Invoice and Quote files sit in a subfolder named after the file up to
				// its first dot; for example, "R100.pdf" becomes "R100/R100.pdf". CC Authorization
				// files sit under CC_Receipts. All others sit directly in Collateral.
				if(c2.getString(2).equals("Receipt") || c2.getString(2).equals("Invoice") || c2.getString(2).equals("Quote")) {
					row[2] = c2.getString(1).split("\\.")[0]+"/"+c2.getString(1);
				} else if(c2.getString(2).equals("CC Authorization")){
					row[2] = "CC_Receipts/"+c2.getString(1);
				} else row[2] = c2.getString(1);

				filepaths[c2.getPosition()] = row[2];
				RNs[c2.getPosition()] = c2.getString(4);
				
				items.add(row);
				c2.moveToNext();
			}
		}

		// Rows from c come after the c2 rows, so their indexes are offset by c2's count. For
		// example, with 3 quote rows the two Quote rows land at indexes 3 and 4.
		if(c != null && c.moveToFirst()) {
			while(!c.isAfterLast()) {
				// The cursor has four columns, so the row gets three entries, matching the name,
				// category and file headers.
				String[] row = new String[(c.getColumnCount()-1)];
				row[0]=c.getString(0);

				row[1]=c.getString(2);
				if(c.getString(2).equals("Receipt") || c.getString(2).equals("Invoice") || c.getString(2).equals("Quote")) {
					row[2] = c.getString(1).split("\\.")[0]+"/"+c.getString(1);
				} else row[2] = c.getString(1);

				filepaths[c2.getCount()+c.getPosition()] = row[2];
				RNs[c2.getCount()+c.getPosition()] = c.getString(3);

				items.add(row);
				c.moveToNext();
			}
		}
		
		ListView lv = (ListView) view.findViewById(android.R.id.list);		
		String[] headers = {"Name","Category","File"};
		int[] widths = new int[headers.length];
		
		if(selectingMultiple) {
			// Rows that are neither quote rows nor locked keep the default false in both arrays.
			// They stay unchecked and selectable, which includes transmitted files that still have
			// a pending upload entry.
			if(state == 2) {	//submitting
				boolean[] checked = new boolean[items.size()];
				boolean[] disabled = new boolean[items.size()];
				
				for(int i=0;i<RNs.length;i++) {
					if (i < xboundary) {// quote collateral entries are preset as checked
						disabled[i] = false;
						checked[i] = true;
					} else {
						// Closes the list cursors before reusing the same variables for each row's
						// queries. The last pair is closed after the adapter is built.
						if (c != null) c.close();
						c2.close();
						c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND Transmitted = 'y'",new String[]{RNs[i]});
						c2 = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT File FROM collateral_uploads WHERE File = ?", new String[]{filepaths[i]});
						boolean transmitted = c.moveToFirst() && c.getInt(0) > 0;
						if (!c2.moveToFirst() && transmitted) { // disabled if doc has already been transmitted and has no pending collateral_uploads entry
							disabled[i] = true;
							checked[i] = true;
						}
					}
				}
				
				cbAdapter = new CBTableAdapter(getActivity(), headers, items, widths, checked, disabled, "Quote documents may only be submitted with the quote and, therefore, cannot be sent through this process.", new int[] {TechAnywhereDroid.getReceiptPrintable(TechAnywhereDroid.getTheme(getContext()))});
			} else {	//emailing or deleting
				cbAdapter = new CBTableAdapter(getActivity(), headers, items, widths, new int[] {TechAnywhereDroid.getReceiptPrintable(TechAnywhereDroid.getTheme(getContext()))});
			}
			
			lv.setAdapter(cbAdapter);
		} else {
			ListTableAdapter ta = new ListTableAdapter(getActivity(),headers,items,widths, new int[] {TechAnywhereDroid.getReceiptPrintable(TechAnywhereDroid.getTheme(getContext()))});
			lv.setAdapter(ta);
		}
		
		// In submit mode these are the per-row cursors from the last loop pass; otherwise they are
		// the list cursors.
		c2.close();
		if(c != null)
			c.close();

		View dbar = view.findViewById(R.id.documentBar);
		// The action bar with Cancel and the shared button is visible only in selection mode.
		if(selectingMultiple)
			dbar.setVisibility(View.VISIBLE);
		else
			dbar.setVisibility(View.GONE);
        
        // A state outside 0 to 2 leaves the button's existing text unchanged.
        Button gbtn = (Button) view.findViewById(R.id.btnDocGeneric);
        if(state == 0) {
        	gbtn.setText("Remove");
        } else if(state == 1) {
        	gbtn.setText("Email");
        } else if(state == 2) {
        	gbtn.setText("Submit");
		}
	}
	
	/**
	 * Emails every checked row whose RN is not "0". Absolute paths are built under the Collateral
	 * folder, and the addresses and site name come from the work order.
	 */
	private void emailFiles() {
		String filepath = "";
    	ArrayList<String> files = new ArrayList<String>();
    	for(int i=0;i<RNs.length;i++) {
    		if(cbAdapter.checkedValues[i] && !RNs[i].equals("0")) {
    			filepath = filepaths[i];
    			
    			files.add(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + filepath);
    		}
    	}
    	
        if(files.size() > 0) {
        	String[] path = new String[files.size()];
        	files.toArray(path);

        	String[] woIdArr = {currentWOId};
        	Cursor c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT [Site Name] FROM wo_list WHERE [Work Order Id] = ?",woIdArr);
	    	String siteName = "";
	    	// The site name stays empty when the work order is not found.
	    	if(c.moveToFirst()) siteName = c.getString(0); 

	    	Cursor c2 = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT ReceiptEmailTo FROM wo_list WHERE [Work Order Id] = ?",woIdArr);
	    	String receiptpoc = "";
	    	// A NULL ReceiptEmailTo also leaves the recipient empty.
	    	if(c2.moveToFirst() && !c2.isNull(0)) receiptpoc = c2.getString(0);
	    	c2.close();
	    	c.close();

			String ccEmail = "";
			try {
				// A missing configCopyReceiptEmailTo key leaves the CC empty and only logs the
				// problem.
				ccEmail = TechAnywhereDroid.configs.getString("configCopyReceiptEmailTo");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("TA: Errors", "Configs not properly set up - no config for either email subject or email body");
			}

	    	// For example, site "Main St" and work order "123" give "[DOCUMENTS][Client Site:Main
	    	// St][Work Order Id:123]".
	    	String subject = "[DOCUMENTS][Client Site:"+siteName+"][Work Order Id:"+currentWOId+"]";
	    	email(receiptpoc, ccEmail, subject, "", path);
	    	
	    	// The normal screen is restored as soon as the chooser starts, whether or not a mail
	    	// is actually sent.
	    	restoreNormalScreen();
        } else
        	Toast.makeText(getActivity(), "No documents have been selected to email.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Leaves selection mode and rebuilds the list from the database. Every successful action and
	 * every abandoned one ends here.
	 */
	private void restoreNormalScreen() {
		selectingMultiple = false;
		processing = false;
    	updateScreen(null);
	}

	/**
	 * Confirms before submitting. Only YES goes on to submitFilesYes.
	 */
	private void submitFiles() {
		new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Please Confirm").setMessage("Are you sure that you want to submit these files?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { submitFilesYes(); }
		}).setNegativeButton("NO", null).setCancelable(false).show();
	}

	/**
	 * On a worker thread, sorts each checked row with a non-"0" RN. Untransmitted rows have their
	 * RN sent in a message; rows with a pending collateral_uploads entry have their file uploaded.
	 * A row can be in both lists, and the message is always sent before any upload.
	 */
	private void submitFilesYes() {
    	final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Please wait", "Building message...", true);
        Thread update = new Thread() {
            public void run() {
            	try {
		        	ArrayList<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
		        	ArrayList<String> rns = new ArrayList<String>();

		        	Cursor c = null, c2 = null;

					ArrayList<String> filepathsAL = new ArrayList<String>();

					for(int i=0;i<RNs.length;i++) {
						if(cbAdapter.checkedValues[i] && !RNs[i].equals("0")) {      // only the selected documents are processed
							// The same two cursor variables are reused for each row, so the
							// previous pair is closed first.
							if(c != null) c.close();
							if(c2 != null) c2.close();
							c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND Transmitted = 'y'", new String[]{RNs[i]});
							c2 = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT File FROM collateral_uploads WHERE File = ?", new String[]{filepaths[i]});

							if (c.moveToFirst() && c.getInt(0) == 0) { //if the doc has not been transmitted, add rn to list
								rns.add(RNs[i]);
							}
							if (c2.moveToFirst()) { //add the filepath to a list of paths to be queued for ftp upload
								filepathsAL.add(filepaths[i]);
							}
						}
					}
		        	
		        	if(c != null) c.close();
		        	if(c2 != null) c2.close();

		        	// For example, selecting only rows that are transmitted and have no pending
		        	// upload entry leaves both lists empty and shows this error.
		        	if(rns.size() == 0 && filepathsAL.size() == 0) {
		        		getActivity().runOnUiThread(new Runnable() {
		        			public void run() {
				        		new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Please select files to be submitted.").setNeutralButton("OK", null).setCancelable(false).show();
				        		processing = false;
				        		dialog.cancel();
		        			}
		        		});
		        	} else {
						if(rns.size() > 0) {
							// The message builder receives a list holding one list of RNs for the
							// wo_collateral_list table. The same number 1 is then passed to
							// processMessagesTables.
							al.add(rns);

							//build message
							String[] tableList = {"wo_collateral_list"};
							MessageBuilder mb = new MessageBuilder();
							dbxchangeRequests dbxc = new dbxchangeRequests(getContext());
							mb.build(1,getActivity(), tableList,al);

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									dialog.setMessage("Sending message...");
								}
							});

							//send/receive message
							try {
								// If sending fails, the upload paths are kept for the retry dialog
								// and the worker returns. The finally block still cancels the
								// progress dialog.
								dbxc.processMessagesTables(new int[]{1});
							} catch (Exception e) {
								e.printStackTrace();
								pendingUploadPaths = filepathsAL;
								buildSendingMessageError();
								return;
							}
						}
						// Uploads run on this same worker thread, after the message step has
						// succeeded or was not needed.
						if(filepathsAL.size() > 0)
							//upload queued files (just FTP upload)
							sendCollateralUploads(filepathsAL, dialog);
		        	}
            	} catch(Exception e) {
        			e.printStackTrace();
        			
        			getActivity().runOnUiThread(new Runnable() {
        				public void run() {
    						new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred when submitting files. Would you like to retry submitting the files?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								submitFilesYes();
    							}
    						}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								restoreNormalScreen();
    							}
    						}).setCancelable(false).show();
        				}
        			});
            	} finally {
            		// Runs on every exit path, including the early return, so the progress dialog
            		// never stays on screen.
            		getActivity().runOnUiThread(new Runnable() {
            			public void run() {
            				dialog.cancel();
            			}
            		});
            	}
            }
          };
        update.start();	
	}

	/**
	 * Shows a retry prompt on the UI thread. YES resends the pending messages on a new worker and
	 * then uploads pendingUploadPaths; a repeated failure shows this prompt again. NO only hides
	 * the action bar and clears the flags without rebuilding the list.
	 */
	private void buildSendingMessageError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred while attempting to send notes. Would you like to retry?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog adialog = ProgressDialog.show(getActivity(), "Please wait", "Sending message...", true);
						Thread resend = new Thread() {
							public void run() {
								try {
									MessageBuilder mb = new MessageBuilder();
									dbxchangeRequests dbxc = new dbxchangeRequests(getContext());
									dbxc.processMessagesTables(new int[]{1});
									if(pendingUploadPaths.size() > 0)
										sendCollateralUploads(pendingUploadPaths, adialog);
								} catch (Exception e) {
									e.printStackTrace();
									buildSendingMessageError(); //build the error again if there's another exception with the resend
								} finally {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											adialog.cancel();
										}
									});
								}
							}
						};
						resend.start();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getView().findViewById(R.id.documentBar).setVisibility(View.GONE);	//restore screen since there was an error
						selectingMultiple = false;
						processing = false;
					}
				}).setCancelable(false).show();
			}
		});
	}

	/**
	 * Uploads the given relative paths on the calling thread, so it must not run on the UI thread.
	 * JSON and IO failures show a retry dialog; success restores the normal screen on the UI
	 * thread. Other exceptions reach the caller.
	 */
	public void sendCollateralUploads(final ArrayList<String> collateral_uploads_paths, final ProgressDialog dialog) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				dialog.setMessage("Uploading files...");
			}
		});
		
		//send FTP
		dbxchangeRequests dbxc = new dbxchangeRequests(getContext());
		try {
    		dbxc.processCollateralFolder(getActivity(), collateral_uploads_paths);
		} catch (JSONException e) {
			e.printStackTrace();
			buildErrorUploadDialog(collateral_uploads_paths);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			buildErrorUploadDialog(collateral_uploads_paths);
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				restoreNormalScreen();
			}
		});
	}
	
	/**
	 * Retry runs sendCollateralUploads on a new worker with its own progress dialog. A new failure
	 * there brings this dialog back, so retries can repeat until the user picks NO.
	 */
	public void buildErrorUploadDialog(final ArrayList<String> collateral_uploads_paths) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("An error occurred when sending files. Would you like to retry sending the files?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog adialog = ProgressDialog.show(getActivity(), "Please Wait", "Uploading files...");
						Thread update = new Thread() {
							public void run() {
								sendCollateralUploads(collateral_uploads_paths, adialog);
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										adialog.cancel();
									}
								});
							}
						};
						update.start();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restoreNormalScreen();
					}
				}).setCancelable(false).show();
			}
		});
	}
	
	public void email(String to,String cc,String subject,String emailBodyText,String[] filepath) {  //opens a chooser with every available mail app
    	// SEND_MULTIPLE with a generic binary type lets any mail app accept several attachments of
    	// mixed kinds.
    	final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    	emailIntent.setType("application/octet-stream");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, to.split(",|;"));
	    emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc.split(",|;"));
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyText);
	    ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < filepath.length; i++) {
			File fileIn = new File(filepath[i]);
			// Uses the same API-level split as openFile: file URIs up to KitKat, FileProvider
			// content URIs afterward.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				Uri u = Uri.fromFile(fileIn);
				uris.add(u);
			} else {
				Uri fileUri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName() + ".provider", fileIn);
				uris.add(fileUri);
			}
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
	/**
	 * RNs and filepaths are rebuilt only by the final restoreNormalScreen, so every checked index
	 * still points at its original row while the loop runs.
	 */
	private void removeFiles() {
		for(int i=0;i<cbAdapter.checkedValues.length;i++)
			if(cbAdapter.checkedValues[i])
				removeFile(i);
		restoreNormalScreen();
	}
	
	/**
	 * Refuses Receipt and Quote rows and rows already transmitted, each with a dialog. Otherwise
	 * it deletes the collateral row, the matching collateral_uploads row and the file in the
	 * Collateral folder.
	 */
	private void removeFile(int position) {
		String rn = RNs[position]; 
		
		Cursor c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND (Category = 'Receipt' OR Category = 'Quote')", new String[]{rn});
		// COUNT(*) always returns one row. Its text is compared with "1" because an RN is expected
		// to match at most one row.
		if(c.moveToFirst() && c.getString(0).equals("1")) {
			c.close();
			AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
			a.setIconAttribute(android.R.attr.alertDialogIcon);
		    a.setTitle("Cannot Complete");
		    a.setMessage("File: " + filepaths[position] + " cannot be removed because it is a receipt.");
		    a.setNeutralButton("OK",new	DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { }
		    }).show();
		} else {
			c.close();
			// The transmitted check reads the table that matches the current mode, just as the
			// delete statement below does.
			if(fromQuote)
				c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT COUNT(*) FROM wo_quote_collateral_list WHERE RN = ? AND Transmitted = 'y'",new String[]{rn});
			else
				c = TechAnywhereDroid.getDatabase(getContext()).rawQuery("SELECT COUNT(*) FROM wo_collateral_list WHERE RN = ? AND Transmitted = 'y'",new String[]{rn});
			if(c.moveToFirst()) {
				if(c.getString(0).equals("1")) {
					c.close();
					AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
					a.setIconAttribute(android.R.attr.alertDialogIcon);
				    a.setTitle("Cannot Complete");
				    a.setMessage("File: " + filepaths[position] + " cannot be removed because it has already been transmitted.");
				    a.setNeutralButton("OK",new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { }
				    }).show();
				} else {
					String[] rnArr = {rn};
					String[] woIdArr = {currentWOId,filepaths[position]};

					if(fromQuote)
						TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_quote_collateral_list WHERE RN = ?",rnArr);
					else
						TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM wo_collateral_list WHERE RN = ?",rnArr);
					// The pending-upload row is matched by work-order id and relative path, so it
					// no longer queues a file that is gone.
					TechAnywhereDroid.getDatabase(getContext()).execSQL("DELETE FROM collateral_uploads WHERE WorkOrderId = ? AND File = ?",woIdArr);
					
					try {
						File f = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral/" + filepaths[position]);
						// The boolean result of delete is not checked. The error dialog appears
						// only when an exception is thrown.
						f.delete();
					} catch(Exception e) {
						AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
						a.setIconAttribute(android.R.attr.alertDialogIcon);
					    a.setTitle("Error");
					    a.setMessage("File: " + filepaths[position] + " cannot be removed from the sd card.");
					    a.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { }
					    }).show();
					}
				}
			}
			c.close();
		}        
	}
	
	
	/**
	 * Creates the Temp folder when needed; mkdir creates only that last folder. The name is fixed,
	 * so each capture overwrites the previous one.
	 */
	private File getTempFile() {
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/");
		if (!f.exists())
			f.mkdir();

		return new File(f, "image.tmp");
		
	}
	
	/**
	 * Runs after the camera returns, but only if the temp image exists. It asks for a name and
	 * flags, then writes a recompressed JPEG into Collateral and inserts the collateral and upload
	 * rows.
	 */
	private void saveFile() {
		try {
			File temp = getTempFile();
			if (temp.exists()) {
				hasClicked = false;
				
				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textViewParams.setMargins(fiveDip*2,0,fiveDip*2,0);
				LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				editTextParams.setMargins(fiveDip*2,fiveDip*2,fiveDip*2,0);

				// Used as an input filter, the key listener drops any typed character outside this
				// set. Dots can still be typed, but checkFile rejects them.
				String allowable = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,.()-#[]@$!+/_;0123456789 &";
				DigitsKeyListener keylistener = DigitsKeyListener.getInstance(allowable);

				final EditText et = new EditText(getActivity());
				et.setInputType(InputType.TYPE_CLASS_TEXT);

				// Names are limited to 80 characters before the suffix is added.
				InputFilter[] filterArray = new InputFilter[2];
				filterArray[0] = new InputFilter.LengthFilter(80);
				filterArray[1] = keylistener;
				et.setFilters(filterArray);
				final CheckBox cb = new CheckBox(getActivity());
				cb.setText("Client viewable in FMAnywhere?");
				cb.setChecked(true);

				// A missing config key leaves auto-upload off.
				boolean autoUpload = false;
				try {
					autoUpload = TechAnywhereDroid.configs.getBoolean("configEnableAutoDocumentUploads");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				final CheckBox printCB = new CheckBox(getActivity());
				printCB.setText("Print on receipt?");
				boolean printOnReceipt = false;
				if(!fromQuote) {
					try {
						printOnReceipt = TechAnywhereDroid.configs.getBoolean("configDisplayPicsOnReceipts");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				final CheckBox uploadCB = new CheckBox(getActivity());
				uploadCB.setText("Upload now?");
				uploadCB.setChecked(autoUpload);

				String excluded = "";
				try {
					excluded = TechAnywhereDroid.configs.getString("configExcludedFMViewableExtensions");
				} catch (JSONException e) { }

				// The client-viewable box starts checked. It is cleared when the excluded list is
				// "*" or contains "jpeg", the only extension this method saves.
				if(!excluded.trim().equals("")) {
					if(excluded.trim().equals("*")) { //all extensions are excluded
						cb.setChecked(false);
					} else {
						String[] exts = excluded.split(",");
						for(int i=0;i<exts.length;i++) {
							String ext = exts[i].trim();
							if("jpeg".equals(ext)) {
								cb.setChecked(false);
								break;
							}
						}
					}
				}
				
				linearLayout.addView(et,textViewParams);
				linearLayout.addView(cb,editTextParams);
				// The print-on-receipt box is added only when the config allows it and the
				// fragment is not in quote mode. The visibility test later depends on this.
				if(printOnReceipt) linearLayout.addView(printCB,editTextParams);
				linearLayout.addView(uploadCB,editTextParams);

				boolean showCB = false;
				try {
					showCB = TechAnywhereDroid.configs.getBoolean("configEnableFMViewableFlag");
				} catch (JSONException jsonException) {	}
				// When the flag option is disabled, every picture is stored as client-viewable and
				// the choice is hidden.
				if(!showCB) {
					cb.setChecked(true);	//set the doc as FM viewable if the option is disabled
					cb.setVisibility(View.GONE);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(linearLayout);
				builder.setTitle("Please enter a file name");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String fileName = et.getText().toString().trim();
						// An invalid name shows an error whose OK reopens saveFile with a fresh
						// dialog, because the temp file is still in place.
						if (checkFile(fileName) && !hasClicked) {
							hasClicked = true;
							try {								
								// 80 is the JPEG quality used when configCompressJPEGPercentage is
								// missing.
								int compression = 80;
								try {
									compression = TechAnywhereDroid.configs.getInt("configCompressJPEGPercentage");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								final File tempFile = getTempFile();
								Calendar c = Calendar.getInstance();
								// The timestamp of year, month, day, hour, minute, second and
								// milliseconds is both the row's RN and the file suffix; for
								// example, name "Pump" gives "Pump_<rn>.jpeg".
								SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
								String rn = df.format(c.getTime());
								String savedFileName = fileName + "_" + rn + ".jpeg";
								File imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Collateral", savedFileName);

								Bitmap originalImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(tempFile));
								FileOutputStream out = new FileOutputStream(imageFile);
								// Recompressing the bitmap drops its EXIF data, so the orientation
								// tag is copied from the temp file into the new file afterward.
								originalImage.compress(Bitmap.CompressFormat.JPEG, compression, out);
								originalImage.recycle();
								out.close();

								setImageOrientation(Uri.fromFile(tempFile).getPath(), imageFile.getAbsolutePath());
								String fmviewable = "n";
								if (cb.isChecked())
									fmviewable = "y";

								String receiptViewable = "n";
								if (printCB.getVisibility() == View.VISIBLE && printCB.isChecked())
									receiptViewable = "y";

								// Values follow the insert's placeholder order. Transmitted is
								// always inserted as 'n', and the equipment id is filled only in
								// quote mode.
								String[] arr = { currentWOId, "", "Picture", fileName, savedFileName, rn, fmviewable, receiptViewable };
								if(fromQuote) {
									arr[1] = currentEquipId;
									TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)", arr);
								} else {
									TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", arr);
								}
                                // A collateral_uploads row marks the file as waiting for upload.
                                // updateScreen and submitFilesYes check for this row.
                                String[] sendArr = { currentWOId, arr[4] };
                                TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", sendArr);
								
                                ((Document)getActivity()).updateTabs();
								updateScreen(null);

								// "Upload now" hands the file to the FTP upload service right
								// away.
								if(uploadCB.isChecked()) sendFileNow(getContext(), currentWOId, arr[4], rn);
							} catch (Exception e) {
								// Any failure in decoding, writing or inserting shows one generic
								// error. The finally block re-arms the OK guard.
								failed();
							} finally {
								hasClicked = false;
							}
						}
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the client-viewable flag feature is off or its key is missing. Otherwise it
	 * returns 0 for an excluded extension or "*" and 1 for anything else. For example, excluded
	 * "pdf, jpeg" gives 0 for "jpeg" and 1 for "png"; the comparison is case-sensitive.
	 */
	public static int fmViewableDocument(String ext) {
		boolean fmViewableFlagEnabled = false;
		String excluded = "";
		try {
			fmViewableFlagEnabled = TechAnywhereDroid.configs.getBoolean("configEnableFMViewableFlag");
			// If the excluded key is missing, the flag has already been read, excluded stays
			// empty, and the result is 1.
			excluded = TechAnywhereDroid.configs.getString("configExcludedFMViewableExtensions");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (fmViewableFlagEnabled) {
			if(!excluded.trim().equals("")) {	//at least one extension is excluded
				if(excluded.trim().equals("*")) {	//all extensions are excluded
					return 0;
				} else {
					String[] exts = excluded.split(",");
					for(int i=0;i<exts.length;i++) {
						String excludedExtension = exts[i].trim();
						if(ext.equals(excludedExtension)) {
							return 0;	//not fm viewable
						}
					}
				}
			}
			return 1;	//fm viewable; is not excluded
		} else {
			return -1;
		}
	}
	
	/**
	 * Asks for a description of one attached file, then copies it into Collateral on a worker
	 * thread and records it. A file is given either as a path with a null stream or as a content
	 * Uri with an open stream. Here -1 means "use currentFileCount", and CR and LF are stripped
	 * from the name before display.
	 */
	private void saveAttachment(final String filename,int cfc, final Uri uri, final InputStream inputStream) {
		if(cfc == -1) cfc = currentFileCount;
		final String filenameClean = filename.replaceAll("[\n\r]", "");
		final String orientation;

		// ExifInterface accepts an InputStream only from API 24. Reading the orientation here uses
		// up the stream, so later copies open new ones.
		if(inputStream != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			orientation = getImageOrientation(inputStream);
		} else {
			orientation = null;
		}

		if(inputStream == null) {
			AndroidFile ffile = new AndroidFileImpl();
			// A file on disk with size 0 only shows an error and is not attached.
			if (ffile.getFileSize(filename) == 0) {
				buildEmptyFileDialog(cfc, filenameClean);
				return;
			}
		} else {
			try {
				// For streams, emptiness is tested by reading up to 256 bytes of a fresh stream,
				// since the orientation read above may have consumed the given one. read returns -1
				// at the end of the stream.
				byte marker[] = new byte[256];
				InputStream markerStream = getActivity().getContentResolver().openInputStream(uri);
				int bytesRead = markerStream.read(marker);
				markerStream.close();
				if (bytesRead <= 0) {
					closeStream(inputStream);
					buildEmptyFileDialog(cfc, filenameClean);
					return;
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		LinearLayout linearLayout = new LinearLayout(getActivity());		
		linearLayout.setOrientation(LinearLayout.VERTICAL);		
		linearLayout.setPadding(fiveDip*2, fiveDip*2, fiveDip*2, fiveDip*2);

		final TextView fileNameTextView = new TextView(getActivity());
		fileNameTextView.setText(filenameClean);
		fileNameTextView.setTextSize(12);
		
		// The description allows 80 characters in a box at least three lines tall.
		final EditText et = new EditText(getActivity());
		InputFilter[] filterArray = new InputFilter[1];
	    filterArray[0] = new InputFilter.LengthFilter(80);
		et.setFilters(filterArray);
		et.setMinLines(3);
		et.setGravity(Gravity.TOP);

		final CheckBox cb = new CheckBox(getActivity());
		cb.setText("Client viewable in FMAnywhere?");
		cb.setChecked(true);
		
		final CheckBox printCB = new CheckBox(getActivity());
		printCB.setText("Print on receipt?");
		
		boolean autoUpload = false;
		try {
			autoUpload = TechAnywhereDroid.configs.getBoolean("configEnableAutoDocumentUploads");
		} catch (JSONException e) { e.printStackTrace(); }
		
		boolean printOnReceipt = false;
		if(!fromQuote) {
			try {
				printOnReceipt = TechAnywhereDroid.configs.getBoolean("configDisplayPicsOnReceipts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final CheckBox uploadCB = new CheckBox(getActivity());
		uploadCB.setText("Upload now?");
		uploadCB.setChecked(autoUpload);
		
		LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dparams.setMargins(0, fiveDip*2, 0, 0);

		// The extension is the text after the last dot; for example, "IMG_1.JPG" gives "JPG". It
		// is compared case-sensitively with the excluded list.
		int p = filenameClean.lastIndexOf(".");
		String ext = filenameClean.substring(p + 1, filenameClean.length());
		String excluded = "";
		try {
			excluded = TechAnywhereDroid.configs.getString("configExcludedFMViewableExtensions");
		} catch (JSONException configException) {	}
		if(!excluded.trim().equals("")) {
			if(excluded.trim().equals("*")) { //all extensions are excluded
				cb.setChecked(false);
			} else {
				String[] exts = excluded.split(",");
				for(int i=0;i<exts.length;i++) {
					String excludedExtension = exts[i].trim();
					if(ext.equals(excludedExtension)) {
						cb.setChecked(false);
						break;
					}
				}
			}
		}

		linearLayout.addView(fileNameTextView);
		linearLayout.addView(et);
		linearLayout.addView(cb);
		String mimeType = getMimeType(uri);
		// Print-on-receipt is offered only for image MIME types when the config allows it.
		if(printOnReceipt && mimeType != null && mimeType.startsWith("image"))
			linearLayout.addView(printCB,dparams);
		linearLayout.addView(uploadCB,dparams);
		
		boolean showCB = false;
		try {
			showCB = TechAnywhereDroid.configs.getBoolean("configEnableFMViewableFlag");
		} catch (JSONException jsonException) {	}
		if(!showCB) {
			cb.setChecked(true);	//set the doc as FM viewable if the option is disabled
			cb.setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setView(linearLayout);
		// The index is copied into a final variable so that the OK handler and the validation
		// retry show the same "file X of N".
		final int capturedIndex = cfc;
		builder.setTitle("Please enter a description for file " + cfc + " of " + totalFileCount);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if(!hasClicked) {
					hasClicked = true;
					String description = et.getText().toString().trim();
					// An invalid description shows an error whose OK reopens this dialog with the
					// same arguments. checkFileForAttachment also resets the guard.
					if(checkFileForAttachment(description, filename, capturedIndex, uri, inputStream)) {
						Thread update = new Thread() {
							public void run() {
								processing = true;
								int compression = 80;
								boolean onlyJPEG = false;
								try {
									compression = TechAnywhereDroid.configs.getInt("configCompressJPEGPercentage");
									onlyJPEG = TechAnywhereDroid.configs.getBoolean("configOnlyJPEGUploads");
								} catch (JSONException e) { e.printStackTrace(); }

								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										// The shared dialog is shown by a task posted to the UI
										// thread. cancelDialog posts its cancel later in the same
										// queue, so the cancel runs after the show.
										dialog = ProgressDialog.show(getActivity(),"Please Wait","Attaching document...");
									}
								});

								AndroidFile ffile = new AndroidFileImpl();

								// The stored name is the work-order id, an underscore and the last
								// path segment; for example, work order "123" and ".../IMG_1.jpg"
								// give "123_IMG_1.jpg".
								final String[] splitInfo = filenameClean.split("/");
								String filenameCopy = currentWOId+"_"+splitInfo[splitInfo.length-1];
								try {
									if(uri == null) {
										FileOutputStream outputStream;

										outputStream = getActivity().openFileOutput("temp.jpeg", Context.MODE_PRIVATE);
										InputStream bitmapStream = getActivity().getContentResolver().openInputStream(uri);
										Bitmap b = BitmapFactory.decodeStream(bitmapStream);
										b.compress(Bitmap.CompressFormat.JPEG, compression, outputStream);
										outputStream.flush();
										outputStream.close();
										bitmapStream.close();

										String filenameStart = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/"+currentWOId+"_"+splitInfo[splitInfo.length-1];
										setImageOrientation(filenameClean, filenameStart + ".jpeg");

										ffile = new AndroidFileImpl();
										if(inputStream == null) ffile.copyFile(getActivity().getFilesDir().getPath()+"/temp.jpeg", filenameStart+".jpeg", false);
										else ffile.copyFile(inputStream, filenameStart+".jpeg", false);
									} else {
										String baseFileName = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Collateral/";
										String newName = baseFileName + currentWOId+"_"+splitInfo[splitInfo.length-1];
										// With configOnlyJPEGUploads on, a PNG is decoded and
										// written as JPEG under the same base name. For example,
										// "123_shot.png" becomes "123_shot.jpeg", and filenameCopy
										// is renamed to match.
										if(newName.endsWith(".png") && onlyJPEG) {
											String filenameStart = newName.substring(0, newName.lastIndexOf("."));
											newName = filenameStart + ".jpeg";

											filenameCopy = filenameCopy.substring(0,filenameCopy.lastIndexOf("."))+".jpeg";

											Bitmap b;
											if(inputStream == null) b = BitmapFactory.decodeFile(uri.getPath());
											else b = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
											FileOutputStream out = new FileOutputStream(newName);
											b.compress(Bitmap.CompressFormat.JPEG, compression, out);
											b.recycle();
											out.close();

											// The orientation comes from the source file when a
											// path was given, or from the value read earlier from
											// the stream.
											if(inputStream == null) setImageOrientation(uri.getPath(), newName);
											else if(orientation != null) setToOrientation(newName,orientation);
										} else if(newName.endsWith(".jpeg") || newName.endsWith(".jpg")) {
											Bitmap b;
											if(inputStream == null) b = BitmapFactory.decodeFile(uri.getPath());
											else b = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
											FileOutputStream out = new FileOutputStream(newName);
											b.compress(Bitmap.CompressFormat.JPEG, compression, out);
											b.recycle();
											out.close();

											if(inputStream == null) setImageOrientation(uri.getPath(), newName);
											else if(orientation != null) setToOrientation(newName,orientation);
										} else {
											if(inputStream == null) ffile.copyFile(filename, newName, true);
											else {
												// A new stream is opened for the byte copy because
												// the given one may already be used up by the
												// orientation read.
												InputStream copyStream = getActivity().getContentResolver().openInputStream(uri);
												try {
													ffile.copyFile(copyStream, newName, false);
												} finally {
													copyStream.close();
												}
											}
										}
									}
								} catch(Exception e) {
									e.printStackTrace();
									Log.d("TA: Errors", "Could not copy file: " + filenameClean);
									buildMovingFileError();
									hasClicked = false;
									processing = false;
									cancelDialog();
									return;
								} finally {
									// The caller's stream is closed after both success and
									// failure.
									closeStream(inputStream);
								}

								String[] sendArr = { currentWOId, filenameCopy };
								TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO collateral_uploads (WorkOrderId, File) VALUES(?,?)", sendArr);

								Calendar c = Calendar.getInstance();
								SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssS", Locale.getDefault());
								final String rn = df.format(c.getTime());
								String fmviewable = "n";
								if(cb.isChecked()) fmviewable = "y";

								String receiptViewable = "n";
								if(printCB.getVisibility() == View.VISIBLE)
									if(printCB.isChecked())
										receiptViewable = "y";

								// The File column holds the bare stored name, which updateScreen
								// shows unchanged for this category. The category is always "TA
								// Attachments".
								final String[] arr = new String[]{ currentWOId, "", "TA Attachments", description, filenameCopy, rn, fmviewable, receiptViewable };

								if(fromQuote) {
									arr[1] = currentEquipId;
									TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_quote_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n',?, ?)", arr);
								} else {
									TechAnywhereDroid.getDatabase(getContext()).execSQL("INSERT INTO wo_collateral_list ([Work Order Id], [Equipment Id], Category, [Collateral Description], File, RN, Transmitted, FMViewable, ReceiptViewable) VALUES (?, ?, ?, ?, ?, ?,'n', ?, ?)", arr);
								}

								// The refresh and the optional immediate upload are posted to the
								// UI thread because this code runs on the worker.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										((Document)getActivity()).updateTabs();
										updateScreen(null);

										if(uploadCB.isChecked()) sendFileNow(getContext(), currentWOId, arr[4], rn);
										processing = false;
									}
								});

								hasClicked = false;
								cancelDialog();
							}
						};
						update.start();
					}
				}
			}
		});
		// SKIP only closes the stream. Nothing is copied or recorded for this file.
		builder.setNegativeButton("SKIP", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				closeStream(inputStream);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Copies only the EXIF orientation tag from one file to another. A source without the tag
	 * leaves the target unchanged, and IO errors are only printed.
	 */
	public void setImageOrientation(String pathFrom, String pathTo) {
		try {
			ExifInterface exif = new ExifInterface(pathFrom);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if(orientation != null) {
				ExifInterface exifTo = new ExifInterface(pathTo);
				exifTo.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
				exifTo.saveAttributes();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the given orientation value into the file's EXIF data, used when the source was a
	 * stream whose tag was read earlier.
	 */
	public void setToOrientation(String path, String orientation) {
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the orientation tag or null, both when the tag is absent and when reading fails.
	 * Reading consumes the stream.
	 */
	public String getImageOrientation(InputStream stream) {
		try {
			ExifInterface exif = new ExifInterface(stream);
			return exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only outside quote mode, when configDisplayPicsOnReceipts is on and the MIME type
	 * starts with "image". So the result also depends on that setting, not only on the file.
	 */
	public boolean isFileAnImage(Uri path) {
		boolean printOnReceipt = false;
		if(!fromQuote) {
			try {
				printOnReceipt = TechAnywhereDroid.configs.getBoolean("configDisplayPicsOnReceipts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(printOnReceipt) {
			String mimeType = getMimeType(path);
			if(mimeType != null && mimeType.startsWith("image"))
				return true;
		}
		return false;
	}

	public String getMimeType(Uri uri) {
		String mimeType;
		// Content URIs ask the resolver. Any other URI uses the lower-cased text after the last
		// dot; for example, "Pump_1.JPEG" gives "jpeg" and so "image/jpeg". An unknown extension
		// gives null.
		if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = getContext().getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	/**
	 * Starts the FTP upload service with action START and the work-order id, relative file and RN
	 * as extras. Failures to start it are only printed.
	 */
	public static void sendFileNow(Context context, String woId, String fileToSend, String rn) {
		try {
			Intent startIntent = new Intent(context, FtpUploadService.class);
			startIntent.setAction("START");
			startIntent.putExtra("workOrderId", woId);
			startIntent.putExtra("file", fileToSend);
			startIntent.putExtra("rn", rn);
			context.startService(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void buildEmptyFileDialog(int cfc, String filenameClean) {
		new AlertDialog.Builder(getContext()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error for file "+cfc+" of "+totalFileCount).setMessage("An empty file ("+filenameClean+" ) cannot be uploaded.").setNeutralButton("OK", null).setCancelable(false).show();
	}

	/**
	 * The toast is posted to the UI thread because the attachment worker calls this method.
	 */
	private void buildMovingFileError() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity(),"Error moving selected file. Please try again or, if the problem persists, then please contact technical support.",Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Accepts null, so callers can pass a path-based attachment's missing stream unchanged.
	 */
	private void closeStream(InputStream stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the shared progress dialog on the UI thread. It depends on the dialog field having
	 * been set by the earlier posted show.
	 */
	private void cancelDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Rejects names containing any of | < > : " ? \ / * or a dot, and blank names. The error's OK
	 * reopens saveFile so the user can enter a name again.
	 */
	private Boolean checkFile(String fileName) {
		if (fileName.contains("|") || fileName.contains("<") || fileName.contains(">") || fileName.contains(":") || fileName.contains("\"") || fileName.contains("?") || fileName.contains("\\") || fileName.contains("/") || fileName.contains("*") || fileName.contains(".") || fileName.trim().equals("")) {
			String message = "The name contains invalid characters. Please remove.";
			if(fileName.trim().equals("")) message = "Please enter a name.";
			new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveFile();
				}
			}).setCancelable(false).show();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same check as checkFile except that dots are allowed, since this is a free-text description.
	 * It resets the OK guard, and its error reopens saveAttachment with the original arguments.
	 */
	private boolean checkFileForAttachment(String fileName,final String path,final int cfc,final Uri uri, final InputStream inputStream) {
		if (fileName.contains("|") || fileName.contains("<") || fileName.contains(">") || fileName.contains(":") || fileName.contains("\"") || fileName.contains("?") || fileName.contains("\\") || fileName.contains("/") || fileName.contains("*") || fileName.trim().equals("")) {
			String message = "Please remove the invalid character from the description. (Invalid characters: |, <, >, :, \", ?, \\, /, *)";
			if(fileName.trim().equals("")) message = "Please enter a description.";
			new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveAttachment(path,cfc, uri, inputStream);
				}
			}).setCancelable(false).show();
			hasClicked = false;
			return false;
		} else {
			return true;
		}
	}
	
	private void failed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle("Error");
		builder.setMessage("Failed to save picture, please try again.");
		builder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}).show();
	}
	
	private void success(String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle("Success");
		builder.setMessage("Saved picture named: " + fileName);
		builder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hasClicked = false;
			}
		}).show();
	}
			
	/**
	 * Receives the results of requests started on the activity: 100 from Login, 101 from the
	 * picture picker, 1 from the camera and 2 from FileChooser.
	 */
	protected void handleActivityResult(int requestCode, int resultCode, final Intent data) { //for handling external activity results
		if(requestCode == CAMERA_REQUEST_CODE) {
			// Login reporting result code 1 continues the submission that was waiting for a
			// password.
			if(resultCode == 1) {
				submitFiles();
			}
		} else if(requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				// A result with extras and a data URI is read as a cursor. Each row's _data column
				// path is attached, and the row count is the batch size.
				if(data.getExtras() != null && data.getData() != null) {
					String[] filepath = new String[1];
					Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
					totalFileCount = cursor.getCount();
					currentFileCount = 1;
					if(cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							filepath[0] = cursor.getString(cursor.getColumnIndex("_data"));

							saveAttachment(filepath[0],-1, Uri.parse(filepath[0]), null);
							cursor.moveToNext();
						}
					}
					cursor.close();
				} else {
					if(data.getClipData()!=null){
						ClipData mClipData=data.getClipData();
						int fileCount = data.getClipData().getItemCount();
						totalFileCount = fileCount;
						// The count runs down from the batch size; with three items, the first
						// processed dialog is titled "3 of 3" and the last "1 of 3".
						currentFileCount = fileCount;
						for(int i=0;i<mClipData.getItemCount();i++){
							ClipData.Item item = mClipData.getItemAt(i);
							Uri uri = item.getUri();

							// The name passed on is the URI path plus an extension derived from
							// the resolver's MIME type, so that saveAttachment can choose a
							// conversion.
							String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));

							try {
								InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
								saveAttachment(uri.getPath()+"."+extension, -1, uri, inputStream);
							} catch(Exception e) {
								e.printStackTrace();
							}
							currentFileCount--;
						}
					} else if(data.getData() != null) { //single file
						String[] filepath = new String[1];
						try {
							totalFileCount = 1;
							currentFileCount = 1;
							Uri uri = data.getData();
							String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
							InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
							filepath[0] = uri.getPath()+"."+extension;
							saveAttachment(filepath[0], -1, uri, inputStream);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						// A picker that returns neither clip data nor a data URI is reported as
						// unsupported.
						new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Sorry, but the application you used for attaching a photo is not supported by TechAnywhere. Please try Gallery or Photos instead.").setNeutralButton("OK",null).setCancelable(false).show();
					}
				}
			}
		}
	
		// RESULT_OK means the camera wrote Temp/image.tmp.
		if(resultCode== Activity.RESULT_OK && requestCode == 1)	//save the contents of tempFile
			saveFile();
		// FileChooser returns result code 1 with the chosen paths. Folders are counted recursively
		// so the limit covers every file that would be attached.
		if(resultCode== 1 && requestCode==2) {	//fileChooser
			ArrayList<String> filepaths = data.getExtras().getStringArrayList("selectedFiles");
			totalFileCount = 0;
			for(int i=0;i<filepaths.size();i++) {
				if(new File(filepaths.get(i)).isDirectory()) {
					totalFileCount += getFoldersFileCount(filepaths.get(i),0);
				} else totalFileCount++;
			}
			currentFileCount = totalFileCount;
			// For example, one file plus a folder of 19 files totals 20, which is refused before
			// anything is attached.
			if(currentFileCount >= 20) {
				new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Error").setMessage("Sorry, but you cannot attach more than 20 files at a time.").setNeutralButton("OK",null).setCancelable(false).show();
			} else {
				// Folders are walked by attachFolder, which also counts currentFileCount down for
				// each file.
				for(int i=0;i<filepaths.size();i++) {
					if(new File(filepaths.get(i)).isDirectory()) {
						attachFolder(filepaths.get(i));
					} else {
						saveAttachment(filepaths.get(i),-1, Uri.parse(filepaths.get(i)), null);
						currentFileCount--;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the number of plain files under a folder, including its subfolders, to count; each
	 * subfolder is counted starting from 0.
	 */
	private int getFoldersFileCount(String folderpath,int count) {
		File[] files = new File(folderpath).listFiles();
		for(int i=0;i<files.length;i++) {
			if(files[i].isDirectory()) {
				count += getFoldersFileCount(files[i].getAbsolutePath(),0);
			} else count++;
		}
		return count;
	}
	
	/**
	 * Walks a folder depth-first and opens one attachment dialog per file, lowering
	 * currentFileCount after each.
	 */
	private void attachFolder(String folderpath) {
		File[] files = new File(folderpath).listFiles();
		for(int i=0;i<files.length;i++) {
			if(files[i].isDirectory()) {
				attachFolder(files[i].getAbsolutePath());
			} else {
				saveAttachment(files[i].getAbsolutePath(), -1, Uri.parse(files[i].getAbsolutePath()), null);
				currentFileCount--;
			}
		}
			
	}

	/**
	 * Shows the shared progress dialog with the message on first use and afterward only changes
	 * its text, so it must be called on the UI thread.
	 */
	public void updateFTPProgressDialog(String message) {
		if(dialog == null) {
			dialog = ProgressDialog.show(getActivity(),"",message, true);
		} else {
			dialog.setMessage(message);
		}
	}

	/**
	 * Back first leaves selection mode; only a second press in the normal list closes the
	 * activity.
	 */
	public void handleBackPressed() {
		if(selectingMultiple) {
			restoreNormalScreen();
		} else {
			getActivity().finish();
		}
	}
}
