/*
 * Settings screen for the player. It shows preference pages, as fragments under headers on
 * Honeycomb and later or inflated straight into the activity on older versions. All pages keep
 * their values in the one shared preferences file named by tinyPlayerApp.mainPrefsName, and each
 * change is routed by key prefix: server_ values go to tinyService as typed intent extras,
 * podcast_sync keys notify PodcastSyncService, and all_ keys are copied into per-list-view keys.
 * On first start or after a reset, defaults from every page's XML are written and forwarded to the
 * service. The options menu also exports the preference map, background image and databases to
 * external storage, imports them back, and closes the screen with a result code for the caller.
 */
package com.vallalin.tinyplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.vallalin.tinyplayer.misc.AppCompatPreferenceActivity;
import com.vallalin.tinyplayer.misc.TogglePreferenceListener;
import com.vallalin.tinyplayer.sync.PodcastSyncService;
import com.vallalin.tinyplayer.util.LocaleHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class tinyPreferences extends AppCompatPreferenceActivity implements OnSharedPreferenceChangeListener
{
	/**
	 * Every page whose defaults initializeSettings writes; a page left out of this array gets no
	 * default values on first start or after a reset.
	 */
	private static final int[] preferenceXmlResources = {R.xml.preference_general, R.xml.preference_player,
		R.xml.preference_podcast,
		R.xml.preference_customizeviews, R.xml.preference_notification,
		R.xml.preference_lastfm, R.xml.preference_theme, R.xml.preference_misc};

	/**
	 * Alias of this activity, used as the Context for the reset-dialogs toast.
	 */
	private final AppCompatPreferenceActivity baseActivity = this;

	// Classes that may appear in an exported settings file (a map of preference values).
	private static final List<String> settingsFileClasses = Arrays.asList(
		"java.util.HashMap", "java.util.HashSet", "java.lang.Boolean", "java.lang.Integer",
		"java.lang.Long", "java.lang.Float", "java.lang.Number", "java.lang.String");

	/**
	 * Attaches a TogglePreferenceListener only if the page holds a preference with this key, so a
	 * page without the key is skipped silently.
	 */
	private static void attachClickListener(PreferenceGroup group, String key) {
		if (group.findPreference(key) != null)
			group.findPreference(key).setOnPreferenceClickListener(new TogglePreferenceListener());
	}

	/**
	 * Turns one preference change into an ACTION_ON_PREFERENCE_CHANGED intent for tinyService.
	 * Keys other than "reset", server_int_* and server_bool_* return without sending anything.
	 * prefs is read only for the server_ kinds, so the "reset" call may pass null.
	 */
	private void sendPreferenceToService(String key, SharedPreferences prefs) {
		Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED", null,
			tinyPreferences.this, tinyService.class);
		
		if (key.equals("reset"))
			intent.putExtra("reset", true);
		else if (key.startsWith("server_int_")) {
			// replace strips every occurrence of "server_", so server_int_x is sent as int_x; key
			// names must hold that text only at the start. For example,
			// server_int_noticlicked_action stored as the string "2" is sent as the int 2, or -1
			// if absent; other int keys default to 0.
			intent.putExtra("key", key.replace("server_", ""));
			// This one is stored as a string, so it is parsed
			intent.putExtra("value", (key.equals("server_int_noticlicked_action") ? 
				Integer.parseInt(prefs.getString(key, "-1")) : prefs.getInt(key, 0))); }
		else if (key.startsWith("server_bool_")) {
			intent.putExtra("key", key.replace("server_", ""));
			// A missing boolean key is sent as false.
			intent.putExtra("value", prefs.getBoolean(key, false)); }
		else
			return;
		
		startService(intent); // Send to tinyService
	}

	/**
	 * Writes the XML defaults once, or again when reset is true. The initDone flag lives in the
	 * same file, so clearing the file makes the next call run the whole step again.
	 */
	private void initializeSettings(boolean reset) {
		final SharedPreferences prefs = this.getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE);
		if (prefs.getBoolean("initDone", false) && !reset) return;

		// A temporary listener forwards the default values written below to the service.
		final OnSharedPreferenceChangeListener initListener = new OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key.startsWith("server_"))
					sendPreferenceToService(key, prefs);
			}
		};

		// Registered only around the default-value loop, so each server_ key written there reaches
		// the service as it is written. Keys that already hold a value are not rewritten and so
		// are not forwarded.
		prefs.registerOnSharedPreferenceChangeListener(initListener);

		// With readAgain set to true, every page is read on each call, and values are filled in
		// only for keys that are still empty.
		for (int res : preferenceXmlResources) // Set default values from the XML.
			PreferenceManager.setDefaultValues(tinyPreferences.this, tinyPlayerApp.mainPrefsName, MODE_PRIVATE, res, true);

		prefs.unregisterOnSharedPreferenceChangeListener(initListener);
		// commit writes synchronously, so initDone is stored before the toast appears.
		prefs.edit().putBoolean("initDone", true).commit(); // We are done.

		Toast.makeText(tinyPreferences.this, "Settings initialized.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * PreferenceActivity asks this before creating a fragment named by a header or by
	 * EXTRA_SHOW_FRAGMENT; only tinyPreferencesFragment passes, whatever class name an intent
	 * carries.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		return tinyPreferencesFragment.class.getName().equals(fragmentName);
	}

	// General action result handler method for our legacy fragment and normal PreferenceActivity versions.
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("tinyPreferences", "onActivityResult() result:" + resultCode);
		// For request codes 1 to 5, the finished child's result code becomes this activity's own
		// result and the screen closes; any other request code is only logged.
		switch(requestCode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				setResult(resultCode);
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The activity's default handling runs first, then the shared handler.
		handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hosts one preference page, named by the "pref-resource" argument as an XML resource name
	 * such as preference_podcast rather than as a resource id.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class tinyPreferencesFragment extends PreferenceFragment
	{
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			((tinyPreferences) getActivity()).handleActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);

			Context appContext = getActivity().getApplicationContext();
			PreferenceManager pm = getPreferenceManager();
			// Points the fragment at the shared file before inflating, so its preferences read and
			// write the same store the activity and initializeSettings use instead of the default
			// one.
			pm.setSharedPreferencesName(tinyPlayerApp.mainPrefsName);
			pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

			String resourceName = getArguments().getString("pref-resource");
			// Resolves the name to an id at run time; the same id then picks the special click
			// listeners.
			int xmlResId = appContext.getResources().getIdentifier(resourceName, "xml", appContext.getPackageName());
			addPreferencesFromResource(xmlResId);
			attachSpecialListeners(getPreferenceScreen(), xmlResId);
		}

		@Override
		public void onStart() {
			// Registering here and unregistering in onStop keeps the activity listening only while
			// the page is visible, with each registration paired with one removal.
			super.onStart();

			// Forward preference changes to the activity.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener((tinyPreferences) getActivity());
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			// Stop forwarding preference changes to the activity.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener((tinyPreferences) getActivity());
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Below Honeycomb no headers are built; onCreate inflates a legacy page instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate so that the defaults exist before any page reads the file.
		initializeSettings(false);
		LocaleHelper.setLocale(tinyPreferences.this.getBaseContext());

		// Opened for network usage management: show the podcast preferences directly.
		if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(getIntent().getAction())
			&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// the Fragment to show
			getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, tinyPreferencesFragment.class.getName());

			// the bundle of arguments passed into the specified Fragment
			Bundle arguments = new Bundle();
			arguments.putString("pref-resource", "preference_podcast");
			getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
		}

		// super.onCreate reads EXTRA_SHOW_FRAGMENT and its arguments from the intent, which is why
		// they are added before this call; the network-usage entry then opens directly on the
		// podcast page.
		super.onCreate(savedInstanceState);

		// The home button is handled in onOptionsItemSelected, where it finishes with RESULT_OK.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String action = getIntent().getAction();
		// Pick the preference page from the intent action.
		int preferenceXmlResource;
		// The explicit page actions are checked first. Without one of them, pre-Honeycomb devices
		// fall back to the podcast page for network usage or else to the legacy page list, and
		// newer devices get 0 because their pages come from headers.
		if ("com.vallalin.tinyplayer.preference_general".equals(action))
			preferenceXmlResource = R.xml.preference_general;

		else if ("com.vallalin.tinyplayer.preference_player".equals(action))
			preferenceXmlResource = R.xml.preference_player;

		else if ("com.vallalin.tinyplayer.preference_podcast".equals(action))
			preferenceXmlResource = R.xml.preference_podcast;

		else if ("com.vallalin.tinyplayer.preference_misc".equals(action))
			preferenceXmlResource = R.xml.preference_misc;

		else if ("com.vallalin.tinyplayer.preference_lastfm".equals(action))
			preferenceXmlResource = R.xml.preference_lastfm;

		else if ("com.vallalin.tinyplayer.preference_notification".equals(action))
			preferenceXmlResource = R.xml.preference_notification;

		else if ("com.vallalin.tinyplayer.preference_customizeviews".equals(action))
			preferenceXmlResource = R.xml.preference_customizeviews;

		else if ("com.vallalin.tinyplayer.preference_theme".equals(action))
			preferenceXmlResource = R.xml.preference_theme;

		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(action))
				preferenceXmlResource = R.xml.preference_podcast;
			else preferenceXmlResource = R.xml.preference_headers_legacy; }

		else
			preferenceXmlResource = 0; // Pages come from the headers and fragments

		// Legacy path: the activity hosts the page itself. It sets the shared file, registers
		// itself as listener (removed in onDestroy), and inflates the page chosen above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			PreferenceManager pm = getPreferenceManager();
			pm.setSharedPreferencesName(tinyPlayerApp.mainPrefsName);
			pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
			// Enable the "Preferences are changed" listener
			pm.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			addPreferencesFromResource(preferenceXmlResource);
			attachSpecialListeners(getPreferenceScreen(), preferenceXmlResource);
		}
	}

	/**
	 * Only the misc, lastfm and theme pages have toggle_ entries that need click handlers; any
	 * other id falls through unchanged.
	 */
	private static void attachSpecialListeners(PreferenceGroup group, int xmlResouceId) {
		switch(xmlResouceId) {
			case R.xml.preference_misc:
				attachClickListener(group, "toggle_mediascan");
				attachClickListener(group, "toggle_reset_dialogs");
				break;
			case R.xml.preference_lastfm:
				attachClickListener(group, "toggle_asls");
				attachClickListener(group, "toggle_asls_conf");
				break;
			case R.xml.preference_theme:
				attachClickListener(group, "toggle_choosebg");
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(!getIntent().hasExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)) // No menu when a single fragment is shown.
			getMenuInflater().inflate(R.menu.preferencesmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int resultCode = 0;
		// Home, help, changelog and legal fall through to setResult and finish with RESULT_OK, 2,
		// 3 and 4. Every other item returns early and leaves the screen open; contact only stores
		// result 5 for a later finish.
		switch (item.getItemId())
		{
			case android.R.id.home:
				resultCode = RESULT_OK;
				break;
			case R.id.help:
				resultCode = 2;
				break;
			case R.id.changelog:
				resultCode = 3;
				break;
			case R.id.legal:
				resultCode = 4;
				break;
			case R.id.contact:
				setResult(5);
				return false;
			case R.id.advanced_checkbox:
				// Only flips the menu check mark and shows its state; nothing is stored.
				item.setChecked(!item.isChecked());
				Toast.makeText(tinyPreferences.this, "checked:" + item.isChecked(), Toast.LENGTH_LONG).show();
				return false;
			case R.id.resetprefs:
				SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE);
				// The file is cleared synchronously and the service is told to reset.
				// initializeSettings(true) then writes every default again and forwards each
				// server_ default to the service.
				prefs.edit().clear().commit();
				sendPreferenceToService("reset", null);
				initializeSettings(true);				
				return false;
			case R.id.export_btn:
				exportSettings();
				return false;
			case R.id.import_btn:
				importSettings();
				return false;
			default:
				return false;
		}

		// Return to the caller with the chosen result
		setResult(resultCode);
		finish();

		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Matches the legacy registration in onCreate; on newer versions the fragment removes the
		// listener itself in onStop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			// Disable the "Preferences are changed" listener
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The prefix checks run in order, so each key is handled by at most one branch.
		if (key.startsWith("server_")) 
			sendPreferenceToService(key, prefs);
		else if (key.startsWith("podcast_sync"))
			startService(new Intent(PodcastSyncService.ACTION_SETTINGS_CHANGED, 
                null, getApplicationContext(), PodcastSyncService.class));

		else if (key.equals("toggle_reset_dialogs")) {
			SharedPreferences.Editor editor = prefs.edit();
			// Removes every key listed in R.array.dialogs from the file in a single batch.
			for (String dialog_prefs : getResources().getStringArray(R.array.dialogs))
				editor.remove(dialog_prefs);
			editor.apply(); // Clear all dialog preferences
			
			Toast.makeText(baseActivity, R.string.reset_dialogs, Toast.LENGTH_LONG).show();
		}

		else if (key.startsWith("all_")) {
			// Each case copies one all_ value into "<view>_<suffix>" for every name in
			// R.array.listviews. For example, all_textsize with views A and B writes A_textsize
			// and B_textsize. The resource default is used when the all_ key is absent.
			SharedPreferences listViewPrefs = getApplicationContext().getSharedPreferences(tinyPlayerApp.mainPrefsName, Context.MODE_PRIVATE);			
			String[] listViews = getResources().getStringArray(R.array.listviews);
			SharedPreferences.Editor editor = listViewPrefs.edit();
			switch(key) {
				case "all_textsize":
					for (String listView : listViews)
						editor.putInt(listView + "_textsize", prefs.getInt("all_textsize",
						getResources().getInteger(R.integer.default_all_textsize)));
					break;
				case "all_textsize2":
					for (String listView : listViews)
						editor.putInt(listView + "_textsize2", prefs.getInt("all_textsize2",
						getResources().getInteger(R.integer.default_all_textsize2)));
					break;
				case "all_textcolor":
					for (String listView : listViews)
						editor.putInt(listView + "_textcolor", prefs.getInt("all_textcolor",
						getResources().getColor(R.color.default_all_textcolor)));
					break;
				case "all_textcolor2":
					for (String listView : listViews)
						editor.putInt(listView + "_textcolor2", prefs.getInt("all_textcolor2",
						getResources().getColor(R.color.default_all_textcolor2)));
					break;
				case "all_fastscroll":
					for (String listView : listViews)
						editor.putBoolean(listView + "_fastscroll", prefs.getBoolean("all_fastscroll",
						getResources().getBoolean(R.bool.default_all_fastscroll)));
					break;
				case "all_hideicon":
					for (String listView : listViews)
						editor.putBoolean(listView + "_hideicon", prefs.getBoolean("all_hideicon",
						getResources().getBoolean(R.bool.default_all_hideicon)));
					break;
				case "all_hideexpandbtn":
					for (String listView : listViews)
						editor.putBoolean(listView + "_hideexpandbtn", prefs.getBoolean("all_hideexpandbtn",
						getResources().getBoolean(R.bool.default_all_hideexpandbtn)));
					break;
			}
			// One apply for the whole batch; an all_ key with no matching case leaves the editor
			// empty.
			editor.apply();
		}
	}

	/**
	 * Writes three kinds of file to tinyplayer/ on external storage: "settings" (the serialized
	 * getAll() map), background.png if present, and every .db in the databases folder except those
	 * starting with webview. Any exception stops the remaining copies and shows the failure toast;
	 * the object stream is still flushed and closed in finally.
	 */
	private void exportSettings() {
		String tinyPlayerFolderPath = Environment.getExternalStorageDirectory() + "/tinyplayer/";
		File folder = new File(tinyPlayerFolderPath);
		folder.mkdir();

		ObjectOutputStream output = null;
		try {
			File settingsFile = new File(tinyPlayerFolderPath + "settings");
			if (settingsFile.exists())
				settingsFile.delete();
			output = new ObjectOutputStream(new FileOutputStream(settingsFile));
			// The map holds only the value types SharedPreferences stores, which
			// settingsFileClasses must keep accepting.
			output.writeObject(getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE).getAll());

			// Find and copy background to tinyplayer folder
			File bgFile = new File(getApplicationInfo().dataDir + "/files/background.png");
			if (bgFile != null && bgFile.exists()) {
				FileChannel src = new FileInputStream(bgFile).getChannel();
				FileChannel dst = new FileOutputStream(tinyPlayerFolderPath + bgFile.getName()).getChannel();
				try {
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					dst.close();
				}
			}

			// Find and copy databases to tinyplayer folder
			String dp = getApplicationInfo().dataDir + "/databases";
			File fp = new File(dp);
			// An app that has made no database yet has no folder for them.
			if (fp.isDirectory()) for (File f1 : fp.listFiles()) {
				// Files named webview*.db are left out of the export.
				if (f1.getName().endsWith(".db") && !f1.getName().startsWith("webview")) {
					FileChannel src = new FileInputStream(f1).getChannel();
					FileChannel dst = new FileOutputStream(tinyPlayerFolderPath + f1.getName()).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
				}
			}

			Toast.makeText(this, "Settings successfully exported to " + tinyPlayerFolderPath, Toast.LENGTH_LONG).show();
		} catch (Exception e) {  
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
			Toast.makeText(this, "Settings export failed.", Toast.LENGTH_LONG).show();
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				com.crashlytics.android.Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Undoes exportSettings in two phases. First the settings map replaces the whole preference
	 * file; then the .db files and background.png are copied back into the app's data folder. The
	 * second phase runs even when the first failed; only a successful settings import closes the
	 * screen with result 1.
	 */
	private void importSettings() {
		File tinyPlayerSettingsFilePath = new File(Environment.getExternalStorageDirectory() + "/tinyplayer/settings");
		ObjectInputStream input = null;
		boolean success = false;

		try {
			input = new ObjectInputStream(new FileInputStream(tinyPlayerSettingsFilePath)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Called for each class descriptor before any object of that class is built,
					// so a file holding any other class fails at once.
					if (!settingsFileClasses.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
					return super.resolveClass(desc);
				}
			};
			SharedPreferences.Editor prefEdit = getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE).edit();
			// The clear is queued in the same editor, so after commit the file holds exactly the
			// imported keys; a failure before commit leaves the file unchanged.
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				Object v = entry.getValue();
				String key = entry.getKey();

				// toggle_ keys are not restored, so after an import none remain in the file.
				if (key.startsWith("toggle_")) continue;

				if (v instanceof Boolean)
					prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
				else if (v instanceof Float)
					prefEdit.putFloat(key, ((Float) v).floatValue());
				else if (v instanceof Integer)
					prefEdit.putInt(key, ((Integer) v).intValue());
				else if (v instanceof Long)
					prefEdit.putLong(key, ((Long) v).longValue());
				else if (v instanceof String)
					prefEdit.putString(key, ((String) v));
				else if (v instanceof Set)
					prefEdit.putStringSet(key, (Set<String>) v);

				// Each server_ value is sent as soon as it is read. A non-boolean value such as
				// the string "2" becomes the int 2. A value that does not parse throws, which
				// aborts the import before commit.
				if (key.startsWith("server_")) {
					Intent intent = new Intent("com.vallalin.tinyplayer.tinyService.ACTION_ON_PREFERENCE_CHANGED", null, 
						tinyPreferences.this, tinyService.class);
					intent.putExtra("key", key.replace("server_", ""));
					// The service reads the value typed (getIntExtra/getBooleanExtra); noticlicked_action is stored as a String.
					if (v instanceof Boolean) intent.putExtra("value", (Boolean) v);
					else intent.putExtra("value", Integer.parseInt(v.toString()));
					startService(intent);
				}
			}
			prefEdit.commit();

			Toast.makeText(this, "Settings successfully imported.", Toast.LENGTH_SHORT).show();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
			Toast.makeText(this, "Settings import failed.", Toast.LENGTH_SHORT).show();
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
				com.crashlytics.android.Crashlytics.logException(e);
			}
		}

		try { // Import background and databases
			// listFiles returns null when the folder is missing; the resulting exception is caught
			// below and skips this phase. Every .db in the folder is copied, not only the ones the
			// export wrote.
			File[] files = new File(Environment.getExternalStorageDirectory() + "/tinyplayer").listFiles();
			for (File file : files) {
				if (file.getName().endsWith(".db")) {
					try {
						String databasePath = getApplicationInfo().dataDir + "/databases";
						File dbf = new File(databasePath);
						// mkdir creates only the last folder level; the app's data folder itself
						// already exists.
						if (!dbf.exists())
							dbf.mkdir();

						File destFile = new File(databasePath + File.separator + file.getName());
						if (!destFile.exists())
							destFile.createNewFile();

						FileChannel src = new FileInputStream(file).getChannel();
						// FileOutputStream truncates the destination, so an existing database is
						// replaced in full.
						FileChannel dst = new FileOutputStream(destFile).getChannel();
						try {
							dst.transferFrom(src, 0, src.size());
						} finally {
							src.close();
							dst.close();
						}
						Log.d("tinyPreferences", file.getName() + " successfully imported.");
					} catch (IOException e) {
						e.printStackTrace();
						com.crashlytics.android.Crashlytics.logException(e);
						Log.d("tinyPreferences", file.getName() + " import failed.");
					} 
				} else if (file.getName().equals("background.png")) {
					try {
						String bgPath = getApplicationInfo().dataDir + "/files";
						File bgf = new File(bgPath);
						if (!bgf.exists())
							bgf.mkdir();

						File destFile = new File(bgPath + File.separator + file.getName());
						if (!destFile.exists())
							destFile.createNewFile();

						FileChannel src = new FileInputStream(file).getChannel();
						FileChannel dst = new FileOutputStream(destFile).getChannel();
						try {
							dst.transferFrom(src, 0, src.size());
						} finally {
							src.close();
							dst.close();
						}
						Log.d("tinyPreferences", "Background successfully imported.");
					} catch (IOException e) {
						e.printStackTrace();
						com.crashlytics.android.Crashlytics.logException(e);
						Log.d("tinyPreferences", "Background import failed.");
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		}
		
		// Result code 1 reports a completed settings import; after a failure the screen stays
		// open.
		if (success) {
			setResult(1); // Success
			finish();
		}
	}
}
