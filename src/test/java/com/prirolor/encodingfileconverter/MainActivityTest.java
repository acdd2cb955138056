/*
 * Drives MainActivity under Robolectric by writing files into emulated external storage and using
 * the menu, the list dialogs and the convert button. It then checks status text, toasts, dialogs,
 * stored preferences and the bytes on disk. The helpers idle the main looper so that a dialog
 * posted by a click exists before it is read. A test that needs other options commits them to
 * preferences before setting up the activity, except the settings test, which changes them through
 * ShowSettingsActivity between stop and restart.
 */
package com.prirolor.encodingfileconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Each job of MainActivity, started as the manifest's launcher under Robolectric.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Greek text that Cp1253, ISO8859_7 and UTF-16 can all encode, so decoding with the wrong
	 * charset would change the string; the trailing newline must also survive, since whole strings
	 * are compared.
	 */
	static final String greek = "Γειά σου\nκόσμε\n";

	/**
	 * Default preferences of the application: seeding them before setupActivity is how a test
	 * picks the options the activity starts with, and the keys it reads back are the ones the
	 * activity stored.
	 */
	SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	AlertDialog latest_dialog() {
		// Runs posted work first, so a dialog shown through the looper is the latest one; with no
		// dialog shown this returns null, which the start test relies on.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets its effects, such as finishing or the next dialog, happen
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The file chooser opens at this root, so files written here show up in its top-level list.
	 */
	File storage(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	void write(String name, String content, String encoding) throws Exception {
		File file = storage(name);
		// Creates the parent folders that nested names such as "sub/c.srt" need.
		file.getParentFile().mkdirs();
		// The content is stored in the given charset, so the file on disk is in the encoding the
		// activity is meant to read.
		Files.write(file.toPath(), content.getBytes(encoding));
	}

	// Clicks the named item of the file list that is on screen.
	void click_item(String name) {
		ShadowAlertDialog list = shadowOf(latest_dialog());
		// The position is looked up by label because the item order comes from the activity, not
		// from the test.
		list.clickOnItem(Arrays.asList(list.getItems()).indexOf(name));
	}

	void pick(MainActivity activity, String name) {
		shadowOf(activity).clickMenuItem(R.id.action_choose_file);
		click_item(name);
	}

	void convert(MainActivity activity) {
		// Conversion is checked right after this click with no idling, so the toast and file must
		// already exist when it returns.
		activity.findViewById(R.id.btn_convert_file).performClick();
	}

	String read(String name, String encoding) throws Exception {
		return new String(Files.readAllBytes(storage(name).toPath()), encoding);
	}

	@Test
	public void start_shows_status_stores_version_and_asks_permission() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView status = activity.findViewById(R.id.tv_choosed_file);
		assertEquals(text(R.string.tv_choose_status), status.getText().toString());
		assertEquals(Color.parseColor("#ef4444"), status.getCurrentTextColor());
		assertEquals(text(R.string.btn_convert_file), ((TextView) activity.findViewById(R.id.btn_convert_file)).getText().toString());
		// With empty preferences the start stores the current version and shows no changelog
		// dialog.
		assertEquals("1.1", preferences().getString("AppVersion", ""));
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The action bar holds the menu.
		assertTrue(activity.getActionBar().isShowing());
		// A RoboMenu lets the test inflate the options menu and query its items.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(text(R.string.action_choose_file), menu.findItem(R.id.action_choose_file).getTitle().toString());
	}

	@Test
	public void refused_permission_shows_dialog_that_finishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// A denied result for request code 1 leaves a dialog that cannot be cancelled, so its
		// button is the only way out, and it finishes the activity.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = latest_dialog();
		assertEquals(text(R.string.permission_general_write_external_storage_needed), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void older_version_shows_changelog_once() {
		// An older stored version makes the start show the changelog; pressing OK stores the
		// current version.
		preferences().edit().putString("AppVersion", "1.0").commit();
		Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = latest_dialog();
		assertEquals(text(R.string.changelog_text), shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1.1", preferences().getString("AppVersion", ""));
	}

	@Test
	public void pick_lists_folders_and_extension_files() throws Exception {
		write("a.srt", "a", "UTF8");
		write("b.txt", "b", "UTF8");
		write("sub/c.srt", "c", "UTF8");
		storage("empty").mkdirs();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_choose_file);
		List<CharSequence> items = Arrays.asList(shadowOf(latest_dialog()).getItems());
		// b.txt is left out because the default extension filter is "srt", while folders are
		// listed whatever their names.
		assertTrue(items.contains("a.srt") && items.contains("sub") && !items.contains("b.txt"));
		click_item("sub");
		// Opening "sub" replaces the list with that folder's contents.
		assertEquals(Arrays.asList("c.srt"), Arrays.asList(shadowOf(latest_dialog()).getItems()));
		click_item("c.srt");
		TextView status = activity.findViewById(R.id.tv_choosed_file);
		// After a pick, the status holds the file_selected text, a space and the file name.
		assertEquals(text(R.string.file_selected) + " c.srt", status.getText().toString());
		assertEquals(Color.parseColor("#70C656"), status.getCurrentTextColor());
		// An empty folder gives a toast and no list.
		pick(activity, "empty");
		assertEquals(text(R.string.no_file_on_folder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void convert_writes_utf8_beside_the_file() throws Exception {
		// With default settings the activity must decode this Cp1253 file correctly.
		write("a.srt", greek, "Cp1253");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		pick(activity, "a.srt");
		convert(activity);
		assertEquals(text(R.string.success_convert), ShadowToast.getTextOfLatestToast());
		assertEquals(greek, read("converted_a.srt", "UTF8"));
		// Without overwrite, the original stays as it was and the UTF-8 copy gets a "converted_"
		// prefix; the status then returns to its unchosen text.
		assertEquals(greek, read("a.srt", "Cp1253"));
		assertEquals(text(R.string.tv_choose_status), ((TextView) activity.findViewById(R.id.tv_choosed_file)).getText().toString());
	}

	@Test
	public void overwrite_replaces_the_file_with_converted_text() throws Exception {
		preferences().edit().putBoolean("pref_overwrite_file", true).commit();
		write("a.srt", greek, "Cp1253");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		pick(activity, "a.srt");
		convert(activity);
		assertEquals(greek, read("a.srt", "UTF8"));
		// Only a.srt remains, so overwriting leaves no "converted_" copy behind.
		assertArrayEquals(new String[] { "a.srt" }, Environment.getExternalStorageDirectory().list());
	}

	@Test
	public void convert_errors_give_their_toasts() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		convert(activity);
		// Converting before any pick gives only a toast.
		assertEquals(text(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());
		// An encoding name that java.io does not know.
		preferences().edit().putBoolean("pref_sub_convert", false).putString("read_enconding", "NoSuchEncoding").commit();
		write("a.srt", greek, "Cp1253");
		// A new activity is set up so that it reads the changed preferences when it starts.
		activity = Robolectric.setupActivity(MainActivity.class);
		pick(activity, "a.srt");
		convert(activity);
		assertEquals(text(R.string.encoding_error), ShadowToast.getTextOfLatestToast());
		// A file that is gone once picked.
		pick(activity, "a.srt");
		// Deleting after the pick means the chosen path no longer exists when convert runs.
		storage("a.srt").delete();
		convert(activity);
		assertEquals(text(R.string.no_file_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settings_changed_there_are_applied_on_resume() throws Exception {
		// The controller is kept so that the same activity instance can be stopped and brought
		// back.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowSettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping mirror leaving the screen while the settings activity is in front.
		controller.pause().stop();
		ShowSettingsActivity settings = Robolectric.buildActivity(ShowSettingsActivity.class, intent).setup().get();
		CheckBoxPreference sub_convert = (CheckBoxPreference) settings.findPreference("pref_sub_convert");
		// Defaults from the preference XML: sub_convert is checked and the extension is "srt".
		assertTrue(sub_convert.isChecked());
		assertEquals("srt", preferences().getString("pref_filter_extension", ""));
		// Changing a preference widget persists the value to shared preferences straight away.
		sub_convert.setChecked(false);
		((ListPreference) settings.findPreference("read_enconding")).setValue("ISO8859_7");
		((ListPreference) settings.findPreference("write_enconding")).setValue("UTF-16");
		controller.restart().resume();
		write("a.srt", greek, "ISO8859_7");
		pick(activity, "a.srt");
		convert(activity);
		// A correct result shows that both the read and the write encoding chosen in settings were
		// applied.
		assertEquals(greek, read("converted_a.srt", "UTF-16"));
	}

	@Test
	public void help_shows_text_and_mails_support() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_help);
		AlertDialog dialog = latest_dialog();
		assertEquals(text(R.string.help_text), shadowOf(dialog).getMessage().toString());
		assertEquals(text(R.string.dialog_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button starts a chooser that wraps a SENDTO intent with a mailto address.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void about_shows_text() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The about dialog has both a title and a message, unlike the help dialog, whose title is
		// not checked.
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog dialog = latest_dialog();
		assertEquals(text(R.string.about_title), shadowOf(dialog).getTitle().toString());
		assertEquals(text(R.string.about_text), shadowOf(dialog).getMessage().toString());
	}

}
