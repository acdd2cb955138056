package com.prirolor.encodingfileconverter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class MainActivity extends Activity {

	/////////////////////////////// Initialize /////////////////////////////

	String file_type = "srt";// Initialize file extension for from list.
	Boolean sub_convert = true;// Initialize subtitle converter set. //
	Boolean overwrite_file = false;
	String choosed_file = "";
	String choosed_name_file = "";
	String choosed_dir = "";
	String app_version;

	/**
	 * This is the reader's buffer size in characters.
	 */
	int BUFFER_SIZE = 8192;
	String read_enconding = "Cp1253";// Default
	String write_enconding = "UTF8";// Default
	SharedPreferences shared_preferences;// Initialize shared preferences.
	SharedPreferences.Editor shared_preferences_editor; // Preferences Editor.
	TextView tv_choosed_file; // Define the textview_choosed_file.
	Button btn_convert_file; // Define the btn_convert_file.

	private String[] file_list;// array for foder filesname.
	private static final int DIALOG_LOAD_FILE = 1000;
	File file; // Output file,
	private String chosen_file;// Choose file or directory.
	private File file_path = new File(Environment.getExternalStorageDirectory() + "//");

	// When onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Initialize the TextView tv_choosed_file.
		tv_choosed_file = findViewById(R.id.tv_choosed_file);
		// Initialize the Button btn_convert_file.
		btn_convert_file = findViewById(R.id.btn_convert_file);
		
		// Initialize shared preferances
		shared_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept for the activity's life and reused by changelog_dialog().
		shared_preferences_editor = shared_preferences.edit();
		// Check choosed filetype/Extension
		file_type = shared_preferences.getString("pref_filter_extension", "srt");
		// Check if conversion is for subtitle with Cp1253 to UTF8
		sub_convert = shared_preferences.getBoolean("pref_sub_convert", true);
		// Check if overwrite is needed
		overwrite_file = shared_preferences.getBoolean("pref_overwrite_file", false);
		// Load app version
		app_version = shared_preferences.getString("AppVersion", "0.0");
		
		// Load Changelog dialog
		changelog_dialog();
		// Call for initialize sub convert button.
		initialize_button();
		// Call to check the permition
		check_permissions();
		// Call for the selected conversion type.
		conversion_from_to();

	}

	@Override
	protected void onResume() {
		// Settings may have changed while ShowSettingsActivity was on top, so the preferences are
		// read again here.
		super.onResume();

		// Check choosed filetype/Extension
		file_type = shared_preferences.getString("pref_filter_extension", "srt");
		// Check if conversion is for subtitle with Cp1253 to UTF8
		sub_convert = shared_preferences.getBoolean("pref_sub_convert", true);
		// Check if overwrite is needed
		overwrite_file = shared_preferences.getBoolean("pref_overwrite_file", false);
		// Load app version
		app_version = shared_preferences.getString("AppVersion", "0.0");
		
		// Call for the selected conversion type.
		conversion_from_to();

	}

	//////////// Main menu/////////////////

	// Main menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// Select menu action
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, ShowSettingsActivity.class));
			return true;
		case R.id.action_choose_file:
			pick_a_file();
			// The dialog is built and shown directly instead of through showDialog(), so each pick
			// opens a fresh list. pick_a_file() must run first so file_list matches file_path.
			onCreateDialog(DIALOG_LOAD_FILE);
			return true;
		case R.id.action_help:
			help_dialog();
			return true;
		case R.id.action_about:
			about_dialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/////////////// Select a file dialog ////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_LOAD_FILE: {
			// An empty folder gives a toast and a reset to the storage root, and the method
			// returns null.
			if (file_list != null && file_list.length == 0) {
				// No files.....
				Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.no_file_on_folder), Toast.LENGTH_SHORT).show();
				file_path = new File(Environment.getExternalStorageDirectory() + "//");
				return dialog;
			} else {
				// Dialog title
				builder.setTitle(getBaseContext().getResources().getString(R.string.choose_file));
				if (file_list == null) {
					// Error
					Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.error_found), Toast.LENGTH_SHORT).show();
					dialog = builder.create();
					return dialog;
				}
				builder.setItems(file_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						chosen_file = file_list[which];

						File check_dir = new File(file_path + "/" + chosen_file);

						if (check_dir.isDirectory()) {
							// java.io.File drops repeated and trailing slashes, so joining with
							// "/" gives single separators even from the "//" root.
							file_path = new File(file_path + "/" + chosen_file);
							// Open again the list
							pick_a_file();
							onCreateDialog(DIALOG_LOAD_FILE);
						} else {
							// A file was chosen
							tv_choosed_file.setText(getBaseContext().getResources().getString(R.string.file_selected) + " "
									+ chosen_file);
							// Change the background to green.
							tv_choosed_file.setBackgroundResource(R.drawable.box_green);
							// Change the color of text to green (darker color)
							tv_choosed_file.setTextColor(Color.parseColor("#70C656"));
							choosed_dir = file_path + "/";
							choosed_file = file_path + "/" + chosen_file;
							choosed_name_file = chosen_file;
							// Return back the path.
							file_path = new File(Environment.getExternalStorageDirectory() + "//");
						}

					}
				});
				// Cancel the dialog and return to the same activity
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						file_path = new File(Environment.getExternalStorageDirectory() + "//");
					}
				});
			}
		}
		// DIALOG_LOAD_FILE has no break and falls through to here on purpose. show() is what puts
		// the file list on screen, so the early returns above mean no list is shown.
		default: {
			dialog = builder.show();
		}
		}
		return dialog;
	}

	//////////////////////////////
	// Permission methods
	//////////////////////////////

	final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	// Handle the permission in runtime
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
			// A refused storage permission ends the activity through alert_dialog.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				alert_dialog(getResources().getString(R.string.permission_general_write_external_storage_needed));
			}
			return;
		}
		}
	}

	// check permission
	private void check_permissions() {
		// Before Android M the permission is granted at install, so no runtime request is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	//////////////////////////////
	// Dialogs
	//////////////////////////////

	// Alert dialog
	private void alert_dialog(String message) {
		// The dialog cannot be cancelled and OK closes the activity, so this is only for
		// conditions the app cannot go on without.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}

	// Help dialog
	private void help_dialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_menu_help)
				.setTitle(getResources().getString(R.string.help_title))
				.setCancelable(false)
				.setMessage(getResources().getString(R.string.help_text))
				.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok), null)
				.setNegativeButton(getResources().getString(R.string.dialog_email),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
										"support@mail.example", null));
								startActivity(Intent.createChooser(emailIntent,
										getBaseContext().getResources().getString(R.string.email_chooser_title)));
							}

						}).show();
	}

	// About dialog
	private void about_dialog() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.about_title)).setCancelable(false)
				.setMessage(getResources().getString(R.string.about_text)).setIcon(R.drawable.ic_menu_info)
				.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok), null).show();
	}
	
	// Changelog dialog
			private void changelog_dialog(){
				// "0.0" means no version is stored yet, as on a fresh install. It records "1.1"
				// without showing the changelog. Any other stored value except "1.1" shows it
				// once.
				if (app_version.equals("0.0")){
					shared_preferences_editor.putString("AppVersion", "1.1");
	    	    	shared_preferences_editor.commit();
				}else if(!app_version.equals("1.1")){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getBaseContext().getResources().getString(R.string.changelog_text))
							.setCancelable(false)
							.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									// We write the version into sharedPreferences
									shared_preferences_editor.putString("AppVersion", "1.1");
					    	    	shared_preferences_editor.commit();
									dialog.cancel();
									
								}
							});

					// show the dialog
					builder.create().show();
				}
			}

	//////////////////////////////
	// Main convert call
	//////////////////////////////

	// Convert button initialize
	private void initialize_button() {
		btn_convert_file.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty path means no file has been picked yet, or the last conversion cleared
				// it.
				if (choosed_file.equals("")) {
					Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.no_file_selected),
							Toast.LENGTH_SHORT).show();
				} else {
					BufferedReader buffered_reader = null;
					BufferedWriter buffered_writer = null;
					try { // Trying the conversion
						buffered_reader = new BufferedReader(new InputStreamReader(new FileInputStream(choosed_file),
								read_enconding), BUFFER_SIZE);
						// Overwrite writes to a temporary file, as opening the chosen path would empty
						// it before it is read, and then moves it onto the chosen path. Otherwise the
						// output sits beside it with a prefix, e.g. "a.srt" becomes "converted_a.srt".
						if (overwrite_file){
							file = new File(choosed_dir, choosed_name_file + ".tmp");
						}else {
							file = new File(choosed_dir, "converted_"+choosed_name_file);
						}
						
						buffered_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
								file), write_enconding));
						String line;
						// Append the line reads on out put file
						try {
							// readLine() strips any line ending and newLine() writes the platform
							// separator, so on Android "a\r\nb" is written as "a\nb".
							while ((line = buffered_reader.readLine()) != null) {
								buffered_writer.write(line);
								buffered_writer.newLine();
							}
							// close() flushes the buffered output. If it is skipped, the tail of
							// the file (up to the buffer size) is never written.
							buffered_writer.close();
							if (overwrite_file && !file.renameTo(new File(choosed_dir, choosed_name_file))) {
								throw new IOException();
							}
							Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.success_convert),
									Toast.LENGTH_SHORT).show();
							// Make again the textview as default
							choosed_file = "";
							choosed_dir = "";
							tv_choosed_file.setText(getBaseContext().getResources().getString(R.string.tv_choose_status));
							tv_choosed_file.setBackgroundResource(R.drawable.box_red);
							tv_choosed_file.setTextColor(Color.parseColor("#ef4444"));
						} catch (IOException e) {
							Toast.makeText(getBaseContext(),
									getBaseContext().getResources().getString(R.string.error_on_write_file),
									Toast.LENGTH_SHORT).show();
							// Make the choosed_file empty again
									choosed_file = "";
									choosed_dir = "";
						}
					} catch (UnsupportedEncodingException e) {
						Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.encoding_error),
								Toast.LENGTH_SHORT).show();
						// Make the choosed_file empty again
						choosed_file = "";
						choosed_dir = "";
					} catch (FileNotFoundException e) {
						Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.no_file_found),
								Toast.LENGTH_SHORT).show();
					} finally {
						// Close both files on every path; closing a closed stream does nothing.
						try {
							if (buffered_reader != null) {
								buffered_reader.close();
							}
							if (buffered_writer != null) {
								buffered_writer.close();
							}
						} catch (IOException e) {
						}
					}
				}
			}
		});
	}

	//////////////////////////////
	// File listing
	//////////////////////////////

	// Get the list of the folder
	private void pick_a_file() {

		try {
			// This creates the root if it is missing. A SecurityException is only reported and the
			// listing still goes on.
			file_path.mkdirs();
		} catch (SecurityException e) {
			Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.error_sd_no_write_permission),
					Toast.LENGTH_SHORT).show();
		}
		if (file_path.exists()) {
			FilenameFilter file_name_filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// show the choose file_type and follders.
					return filename.contains("." + file_type) || new File(dir, filename).isDirectory();
				}
			};
			// list() gives null on an I/O error, which onCreateDialog reports as an error rather
			// than an empty folder.
			file_list = file_path.list(file_name_filter);
		} else {
			// A missing folder becomes an empty list, so onCreateDialog shows the "no file"
			// message.
			file_list = new String[0];
		}
	}

	// Conversion of encoding
	private void conversion_from_to() {
		// The subtitle mode always reads Cp1253 and writes UTF8, whatever encodings are stored.
		if (sub_convert) {
			read_enconding = "Cp1253";// Default.
			write_enconding = "UTF8";// Default.
		} else {
			read_enconding = shared_preferences.getString("read_enconding", "Cp1253");
			write_enconding = shared_preferences.getString("write_enconding", "UTF8");

		}

	}



}
