/*
 * Builds the app's settings screen and gives the rest of the app static readers and writers for
 * the same shared-preference keys. Each onResume rebuilds the whole preference tree from stored
 * values, so summaries pick up anything written in the meantime by the scan activities that its
 * entries launch. Keyed entries are saved by the preference framework once their listener returns
 * true, while the unkeyed theme list commits its value itself. The static helpers open the file
 * named PREFS_NAME, apply their own default when a key is missing and commit writes synchronously.
 * Pressing back on this screen opens MainActivity instead of returning normally.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.upnp.ScanUpnpRendererActivity;
import de.lorbelio.nfobrowser.upnp.ScanUpnpServerActivity;
import de.lorbelio.nfobrowser.util.Util;

import java.io.File;
import java.util.Date;

public class MyPreferenceActivity extends PreferenceActivity  {

	/**
	 * The static readers and writers open the store by this name, while onCreate takes the
	 * preference manager's own store and createPreferenceHierarchy only falls back to this name.
	 */
	public static final String PREFS_NAME = "de.lorbelio.nfobrowser_preferences";

	/**
	 * Store used by the tree builder and its listeners; onCreate sets it from the preference
	 * manager, and createPreferenceHierarchy covers the case where it is still null.
	 */
	private SharedPreferences prefs = null;

	public static final String PREFERENCE_BOXEE_HOST = "preference_boxee_host";
	public static final String PREFERENCE_BOXEE_PORT = "preference_boxee_port";
	/**
	 * Key for NAS slot 0; slots 1 and 2 append their number, giving "preference_nas",
	 * "preference_nas1" and "preference_nas2", built the same way in createPreferenceHierarchy and
	 * in getNAS.
	 */
	public static final String PREFERENCE_NAS = "preference_nas";
	public static final String PREFERENCE_NAS_USER = "preference_nas_user";
	public static final String PREFERENCE_NAS_IP = "preference_nas_ip";
	public static final String PREFERENCE_NAS_KENNWORT = "preference_nas_kennwort";
	public static final String PREFERENCE_NAS_FOLDER = "preference_nas_rootfolder";
	public static final String PREFERENCE_PLAY_SMB_ARCHOS = "preference_play_smbArchos";
	public static final String PREFERENCE_XBMC_HOST = "preference_xbmc_host";
	public static final String PREFERENCE_XBMC_PORT = "preference_xbmc_port";
	public static final String PREFERENCE_TMDB_URL = "preference_tmdb_url";
	public static final String PREFERENCE_TMDB_KEY = "preference_tmdb_key";

	/**
	 * Anonymous-access state, read from "preference_anonym_nas" (default true) when the tree is
	 * built and updated by the checkbox listener; while it is true the user and Kennwort entries
	 * are disabled.
	 */
	private boolean bAnonym = false;

	public static final String PREFERENCE_MEM = "PREFERENCE_MEM";
	/**
	 * Used both as the entries and as the stored values of the memory list; index 0 selects the
	 * internal files directory in getMemForPics and index 1, which is also the default, selects
	 * the external files directory.
	 */
	public static final String[] PREFERENCE_MEM_VALUES = { "internal","sdcard0" };

	/**
	 * Indexed by the int stored under INT_THEME; index 1 is the default and makes onCreate apply
	 * the light style.
	 */
	public static final String[] PREFERENCE_THEMES = { "Dark", "Light" };
	public static final String INT_THEME = "INT_THEME";

	public static final String INT_SORT_ORDER = "IntSortOrder";

	/**
	 * Intent extra that tells ScanSmbActivity which NAS slot (0, 1 or 2) the scan belongs to.
	 */
	public static final String NAS_NR = "NAS_NR";

	/**
	 * Subdirectory name for cover pictures, used by getMemForPics.
	 */
	public static final String EXTERNAL_FILES_DIR = "album_cover";
	
	public static final String PREFERENCE_PLAYSTORE_SCHON_GEFRAGT = "PREFERENCE_PLAYSTORE_SCHON_GEFRAGT";
	public static final String PREFERENCE_PLAYSTORE_LETZTE_FRAGE = "PREFERENCE_PLAYSTORE_LETZTE_FRAGE";
	
    public static final String PREFERENCE_UPNP_SERVICE_REFERENCE = "PREFERENCE_UPNP_SERVICE_REFERENCE";
	public static final String PREFERENCE_UPNP_TV_SERVICE_REFERENCE = "PREFERENCE_UPNP_TV_SERVICE_REFERENCE";
	public static final String PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME = "PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME";
	
    public static final String PREFERENCE_UPNP_ROOT_CONTAINER_ID = "PREFERENCE_UPNP_ROOT_CONTAINER_ID";
	public static final String PREFERENCE_UPNP_ROOT_CONTAINER_NAME = "PREFERENCE_UPNP_ROOT_CONTAINER_NAME";

	public static final String LONG_BIGGEST_THUMB = "LongBiggestThumb";
	public static final String STRING_BIGGEST_THUMB_ON_NAS = "StringBiggestThumbOnNAS";

	public static final String PREFERENCE_LOKAL_NO_UPNP = "PREFERENCE_LOKAL_NO_UPNP";

	public static final String PREFERENCE_ScanLastSuccessFullpath = "PREFERENCE_ScanLastSuccessFullpath";

	public static final String PREFERENCE_UPNP_SHOW_NEW_RENDERER = "PREFERENCE_UPNP_SHOW_NEW_RENDERER";

	public static final String PREFERENCE_LAST_MOVIE_ID = "PREFERENCE_LAST_MOVIE_ID";

	public static final String PREFERENCE_TV_TARGET = "PREFERENCE_TV_TARGET";
	/**
	 * Parallel to TARGET_DEVICES: the stored code at index i is shown with the title at index i.
	 */
	public static final String[] TARGET_DEVICES_TITLE = { "Boxee Box", "XBMC/Kodi", "UPnP Renderer" };
	public static final String[] TARGET_DEVICES = { "B", "X", "U" };

	public static final String PREFERENCE_SCAN_ACTOR_THUMBS = "PREFERENCE_SCAN_ACTOR_THUMBS";
	
    public static final String PREFERENCE_USE_UPNP = "PREFERENCE_USE_UPNP";

    /**
     * Holds this activity so the anonymous memory-list listener can pass it as the context for the
     * toast and the folder deletion.
     */
    private PreferenceActivity preferenceActivity;

    /**
     * Reverse lookup from a stored code to its title. "X" and "U" get their own titles, and any
     * other value falls back to the first title, which matches the default used by the static
     * target checks.
     */
    private String mapTvTargetToTitel(String sValue) {
    	if(TARGET_DEVICES[1].equals(sValue)) {
    		return TARGET_DEVICES_TITLE[1];
    	} else if(TARGET_DEVICES[2].equals(sValue)) {
    		return TARGET_DEVICES_TITLE[2];
    	} else  {
    		return TARGET_DEVICES_TITLE[0];
		}
	}

    CheckBoxPreference useUpnpServer;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The theme must be set before super.onCreate so that the views the activity creates use
		// it. Any stored value above 0 selects the light style; otherwise the activity keeps its
		// default theme.
		if(getTheme(this) > 0) {
        	this.setTheme( R.style.Theme_MyLight );
        }
		super.onCreate(savedInstanceState);
        
        preferenceActivity = this;
       
        // Only the store is fetched here; the tree itself is built in onResume.
        prefs = getPreferenceManager().getSharedPreferences();        	        
        		        		          
	}
    
	@Override
    protected void onResume() {
    	super.onResume();
		// The tree is rebuilt on every resume rather than once in onCreate, so summaries are
		// refreshed after the user returns from a scan activity launched by one of the entries.
		setPreferenceScreen(createPreferenceHierarchy());
		
        Util.resetPrefs();
    }
    
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Fallback for when onCreate got no store from the manager; it opens the file by
		// PREFS_NAME in private mode (0).
		if (prefs == null) {			
			prefs = this.getSharedPreferences(PREFS_NAME, 0);
		}		
		
		// THEME
		PreferenceCategory themeCat = new PreferenceCategory(this);
		themeCat.setTitle("Theme");
		root.addPreference(themeCat);

		// This list has no key, so the framework does not save it. Its listener stores the choice
		// as an int under INT_THEME, which is what getTheme reads.
		final ListPreference listPrefTheme = new ListPreference(this);
		final String[] values_theme = {"0","1"};
		listPrefTheme.setEntries(PREFERENCE_THEMES);
		listPrefTheme.setEntryValues(values_theme);
		listPrefTheme.setDialogTitle("Choose Theme");

		listPrefTheme.setTitle("Choose Theme");
		int iTheme = prefs.getInt(INT_THEME,1);
		// The stored int indexes PREFERENCE_THEMES directly, so only 0 or 1 may be stored there.
		listPrefTheme.setSummary(PREFERENCE_THEMES[iTheme]);
		listPrefTheme.setDefaultValue(""+iTheme);
		listPrefTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry values are the strings "0" and "1", so parsing gives the array index;
				// for example, choosing "Light" yields 1.
				int iTheme = Integer.parseInt((String)newValue);
				listPrefTheme.setSummary(PREFERENCE_THEMES[iTheme]);

				SharedPreferences.Editor prefsEditor = prefs.edit();

				prefsEditor.putInt(INT_THEME, iTheme);
				prefsEditor.commit();

				// Starting a fresh instance and finishing this one reruns onCreate, which is the
				// only place where the new theme is applied.
				Intent intent = new Intent(MyPreferenceActivity.this, MyPreferenceActivity.class);
				MyPreferenceActivity.this.startActivity(intent);
				MyPreferenceActivity.this.finish();
				
				return true;
			}
		});
		themeCat.addPreference(listPrefTheme);
		

		// NAS
		PreferenceCategory inlinePrefCatNAS = new PreferenceCategory(this);
		inlinePrefCatNAS.setTitle("NAS");
		root.addPreference(inlinePrefCatNAS);

		PreferenceScreen dialogPrefNAS = getPreferenceManager().createPreferenceScreen(this);		
		// Each of the three NAS entries launches ScanSmbActivity with its slot number in NAS_NR.
		// Its summary shows the value stored for that slot, or a prompt while none is stored.
		Intent intentScanSmb = new Intent(this, ScanSmbActivity.class);		
		intentScanSmb.putExtra(NAS_NR, 0);
		dialogPrefNAS.setIntent( intentScanSmb );
		dialogPrefNAS.setTitle("Scan for NAS 1");

		String nbsrNAS1 = prefs.getString(PREFERENCE_NAS, null);		
		if (nbsrNAS1 == null) {
			dialogPrefNAS.setSummary("Please Scan for Your NAS/Network Storage with Video Files");
		} else {
			dialogPrefNAS.setSummary(nbsrNAS1);
		}

		inlinePrefCatNAS.addPreference(dialogPrefNAS);		
		
		PreferenceScreen dialogPrefNAS1 = getPreferenceManager().createPreferenceScreen(this);		
		Intent intentScanSmb1 = new Intent(this, ScanSmbActivity.class);		
		intentScanSmb1.putExtra(NAS_NR, 1);
		dialogPrefNAS1.setIntent( intentScanSmb1 );
		dialogPrefNAS1.setTitle("Scan for NAS 2");

		// Slot 1 reads key "preference_nas1", the same key that getNAS builds for iNasNr 1.
		String nbsrNAS2 = prefs.getString(PREFERENCE_NAS+"1", null);		
		if (nbsrNAS2 == null) {
			dialogPrefNAS1.setSummary("Please Scan for Your NAS/Network Storage with Video Files");
		} else {
			dialogPrefNAS1.setSummary(nbsrNAS2);
		}

		inlinePrefCatNAS.addPreference(dialogPrefNAS1);		
		
		PreferenceScreen dialogPrefNAS2 = getPreferenceManager().createPreferenceScreen(this);		
		Intent intentScanSmb2 = new Intent(this, ScanSmbActivity.class);		
		intentScanSmb2.putExtra(NAS_NR, 2);
		dialogPrefNAS2.setIntent( intentScanSmb2 );
		dialogPrefNAS2.setTitle("Scan for NAS 3");

		String nbsrNAS3 = prefs.getString(PREFERENCE_NAS+"2", null);		
		if (nbsrNAS3 == null) {
			dialogPrefNAS2.setSummary("Please Scan for Your NAS/Network Storage with Video Files");
		} else {
			dialogPrefNAS2.setSummary(nbsrNAS3);
		}

		inlinePrefCatNAS.addPreference(dialogPrefNAS2);
		

		CheckBoxPreference checkboxPrefAnonym = new CheckBoxPreference(this);
		checkboxPrefAnonym.setTitle(getString(R.string.prefs_choose_anonym_titel));
		// The stored flag defaults to true, so until the user unchecks it, the user and Kennwort
		// fields below start disabled.
		bAnonym = prefs.getBoolean("preference_anonym_nas",true);
		checkboxPrefAnonym.setKey("preference_anonym_nas");
		checkboxPrefAnonym.setDefaultValue(bAnonym);
		checkboxPrefAnonym.setSummary(getString(R.string.prefs_choose_anonym_titel) );
		checkboxPrefAnonym.setOnPreferenceChangeListener( new MeinOnPreferenceChangeListener(checkboxPrefAnonym) );
		inlinePrefCatNAS.addPreference(checkboxPrefAnonym);

		// Assigned to a field so the checkbox listener can enable or disable it later.
		editTextPrefUser = new EditTextPreference(this);
		editTextPrefUser.setDialogTitle(getString(R.string.prefs_nas_user));
		editTextPrefUser.setTitle(getString(R.string.prefs_nas_user));
		String sUser = prefs.getString( PREFERENCE_NAS_USER, "");
		editTextPrefUser.setKey( PREFERENCE_NAS_USER );
		editTextPrefUser.setDefaultValue( sUser );
		editTextPrefUser.setSummary(sUser);
		editTextPrefUser.setOnPreferenceChangeListener( new MeinOnPreferenceChangeListener(editTextPrefUser) );
		editTextPrefUser.setEnabled(!bAnonym);
		inlinePrefCatNAS.addPreference(editTextPrefUser);
		
		editTextPrefKennwort = new EditTextPreference(this);
		editTextPrefKennwort.setDialogTitle(getString(R.string.prefs_nas_kennwort));
		editTextPrefKennwort.setTitle(getString(R.string.prefs_nas_kennwort));
		String kennwort = prefs.getString( PREFERENCE_NAS_KENNWORT, "");
		editTextPrefKennwort.setKey( PREFERENCE_NAS_KENNWORT );
		editTextPrefKennwort.setDefaultValue( kennwort );
		// The summary masks the stored Kennwort with one asterisk per character, so a 6-character
		// value shows "******"; an empty value gives an empty summary.
		String ausgabe = "";
		for(int i=0;i<kennwort.length();i++) {
			ausgabe += "*";
		}
		editTextPrefKennwort.setSummary( ausgabe );
		editTextPrefKennwort.setOnPreferenceChangeListener( new MeinOnPreferenceChangeListener(editTextPrefKennwort) );
		editTextPrefKennwort.setEnabled(!bAnonym);
		// The password input type hides the text typed into the dialog.
		editTextPrefKennwort.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		inlinePrefCatNAS.addPreference(editTextPrefKennwort);
		
		// TARGET
		PreferenceCategory targetCategory = new PreferenceCategory(this);
		targetCategory.setTitle(getString(R.string.prefs_choose_target));
		root.addPreference(targetCategory);

		// Keyed with PREFERENCE_TV_TARGET, so the framework saves the chosen code ("B", "X" or
		// "U") after the listener returns true.
		final ListPreference listPref = new ListPreference(this);

		listPref.setEntries(TARGET_DEVICES_TITLE);
		listPref.setEntryValues(TARGET_DEVICES);
		listPref.setDialogTitle("Choose for TV");
		listPref.setKey(PREFERENCE_TV_TARGET);
		listPref.setTitle("TV Connected Device");
		// Null means no target has been chosen yet; the static checks then treat the target as the
		// first code.
		String sValue = prefs.getString(PREFERENCE_TV_TARGET, null);		
		if (sValue == null) {
			listPref.setSummary("Choose your Boxee, XBMC or UPNP Device.");
		} else {
			listPref.setSummary( mapTvTargetToTitel(sValue) );
		}
		listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// newValue is the chosen entry value, and concatenating it with "" gives the
				// string that mapTvTargetToTitel compares.
				listPref.setSummary(mapTvTargetToTitel(newValue + ""));
				return true;
			}
		});
		targetCategory.addPreference(listPref);

		// UPNP
        PreferenceCategory upnpCategory = new PreferenceCategory(this);
        upnpCategory.setTitle("UPnP / DLNA");
        root.addPreference(upnpCategory);

		useUpnpServer = new CheckBoxPreference(this);
        useUpnpServer.setTitle("Use UPnP Server?");
        // The default of false here matches isUpnpOn and isUseUpnpServer.
        boolean bUseUpnpServer = prefs.getBoolean(PREFERENCE_USE_UPNP, false);
        useUpnpServer.setKey(PREFERENCE_USE_UPNP);
        useUpnpServer.setDefaultValue(bUseUpnpServer);
        useUpnpServer.setSummary("Uncheck to disable UPnP");
        useUpnpServer.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Checking the box commits true before initUpnpConnection runs, so the stored flag
				// is already set during that call. Unchecking does nothing here and relies on the
				// framework saving false.
				if((Boolean) newValue) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean(PREFERENCE_USE_UPNP, true);
					prefsEditor.commit();
					
					BrowserUpnpService.initUpnpConnection(MyPreferenceActivity.this);

				} 

				return true;
			}
		});
        upnpCategory.addPreference(useUpnpServer);

		PreferenceScreen dialogPrefUpnpServer = getPreferenceManager().createPreferenceScreen(this);
		dialogPrefUpnpServer.setIntent( new Intent(this, ScanUpnpServerActivity.class) );
		dialogPrefUpnpServer.setTitle("Scan for UPnP/DLNA Server");

		// The summary shows the stored root container name once one has been saved, or a prompt
		// otherwise.
		String upnpDeviceNameScanServer = prefs.getString(PREFERENCE_UPNP_ROOT_CONTAINER_NAME, null);
		if(upnpDeviceNameScanServer == null) {
			dialogPrefUpnpServer.setSummary("Scans the WLAN for UPnP Renderer / TV");
		} else {
			dialogPrefUpnpServer.setSummary(upnpDeviceNameScanServer);
		}

		upnpCategory.addPreference(dialogPrefUpnpServer);
		
        PreferenceScreen dialogPrefUpnpTV = getPreferenceManager().createPreferenceScreen(this);
        dialogPrefUpnpTV.setIntent( new Intent(this, ScanUpnpRendererActivity.class) );
        dialogPrefUpnpTV.setTitle("Scan for UPnP Renderer / TV");

        String upnpDeviceNameScan = prefs.getString(PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME, null);
        if(upnpDeviceNameScan == null) {
        	dialogPrefUpnpTV.setSummary("Scans the WLAN for UPnP Renderer / TV");
        } else {
        	dialogPrefUpnpTV.setSummary(upnpDeviceNameScan);
        }

        upnpCategory.addPreference(dialogPrefUpnpTV);
        
        CheckBoxPreference showNewRendererInfo = new CheckBoxPreference(this);
        // This checkbox and the next have no listener, so the framework alone saves their values
        // under their keys.
        boolean showNewRenderer = prefs.getBoolean(PREFERENCE_UPNP_SHOW_NEW_RENDERER, true);        
		showNewRendererInfo.setKey(PREFERENCE_UPNP_SHOW_NEW_RENDERER);
		showNewRendererInfo.setDefaultValue(showNewRenderer);
		showNewRendererInfo.setTitle("Message for new Renderer?");
		showNewRendererInfo.setSummary("Popups a toastmessage if a new UPnP Renderer/TV is discovered.");
		
		upnpCategory.addPreference(showNewRendererInfo);

	    CheckBoxPreference checkboxPrefUpnp = new CheckBoxPreference(this);
        
	    // Read back through isLocalNoUpnp, which ignores this flag while UPnP is off.
	    boolean isExtraLocalUpnpOff = prefs.getBoolean(PREFERENCE_LOKAL_NO_UPNP, false);
	    checkboxPrefUpnp.setKey(PREFERENCE_LOKAL_NO_UPNP);
	    checkboxPrefUpnp.setDefaultValue(isExtraLocalUpnpOff);	   
	    checkboxPrefUpnp.setTitle("Local no UPnP?");
	    checkboxPrefUpnp.setSummary("Local Access via SMB instead of UPnP. Needs special Video Player, like Archos.");	
	    
	    upnpCategory.addPreference(checkboxPrefUpnp);
	    
		// XBMC
		PreferenceCategory inlinePrefCatXbmc = new PreferenceCategory(this);
		inlinePrefCatXbmc.setTitle("XBMC/Kodi");
		root.addPreference(inlinePrefCatXbmc);

		EditTextPreference editTextPrefXbmcHost = new EditTextPreference(this);
		editTextPrefXbmcHost.setDialogTitle("Kodi host");
		editTextPrefXbmcHost.setTitle("Kodi host Address");
		// The summary shows the stored host, or a built-in default address until the user enters
		// another.
		String xbmchost = prefs.getString( PREFERENCE_XBMC_HOST, "192.168.178.38");					
		editTextPrefXbmcHost.setKey( PREFERENCE_XBMC_HOST );
		editTextPrefXbmcHost.setDefaultValue( xbmchost );
		editTextPrefXbmcHost.setSummary(xbmchost);
		inlinePrefCatXbmc.addPreference(editTextPrefXbmcHost);

		PreferenceScreen dialogPrefXbmc = getPreferenceManager().createPreferenceScreen(this);
		dialogPrefXbmc.setIntent( new Intent(this, ScanXbmcActivity.class) );
		dialogPrefXbmc.setTitle("Scan for XBMC");
		inlinePrefCatXbmc.addPreference(dialogPrefXbmc);

		// TMDb
		PreferenceCategory inlinePrefCatTmdb = new PreferenceCategory(this);
		inlinePrefCatTmdb.setTitle("TMDb");
		root.addPreference(inlinePrefCatTmdb);

		EditTextPreference editTextPrefTmdbUrl = new EditTextPreference(this);
		editTextPrefTmdbUrl.setDialogTitle("TMDb API URL");
		editTextPrefTmdbUrl.setTitle("TMDb API URL");
		// Uses the same getters as the rest of the app, so the shown value matches what callers
		// get: a built-in API base URL, or an empty key while unset.
		String tmdbUrl = getTmdbUrl(this);
		editTextPrefTmdbUrl.setKey( PREFERENCE_TMDB_URL );
		editTextPrefTmdbUrl.setDefaultValue( tmdbUrl );
		editTextPrefTmdbUrl.setSummary(tmdbUrl);
		inlinePrefCatTmdb.addPreference(editTextPrefTmdbUrl);

		EditTextPreference editTextPrefTmdbKey = new EditTextPreference(this);
		editTextPrefTmdbKey.setDialogTitle("TMDb API Key");
		editTextPrefTmdbKey.setTitle("TMDb API Key");
		String tmdbKey = getTmdbKey(this);
		editTextPrefTmdbKey.setKey( PREFERENCE_TMDB_KEY );
		editTextPrefTmdbKey.setDefaultValue( tmdbKey );
		editTextPrefTmdbKey.setSummary(tmdbKey);
		inlinePrefCatTmdb.addPreference(editTextPrefTmdbKey);

		// BOXEE
		PreferenceCategory inlinePrefCatBoxee = new PreferenceCategory(this);
		inlinePrefCatBoxee.setTitle("Boxee");
		root.addPreference(inlinePrefCatBoxee);

		PreferenceScreen dialogPrefBoxee = getPreferenceManager().createPreferenceScreen(this);
		dialogPrefBoxee.setIntent( new Intent(this, ScanBoxeeActivity.class) );
		dialogPrefBoxee.setTitle("Scan for Boxee Box");

		// The summary shows the stored host followed by a fixed suffix, or a prompt while no host
		// is stored.
		String boxeeHost = prefs.getString(PREFERENCE_BOXEE_HOST, null);		
		if (boxeeHost == null) {
			dialogPrefBoxee.setSummary("Choose your Boxee Box.");
		} else {
			dialogPrefBoxee.setSummary(boxeeHost + " : 9090");
		}

		inlinePrefCatBoxee.addPreference(dialogPrefBoxee);
				      
		EditTextPreference editTextPrefBoxEENas = new EditTextPreference(this);
		editTextPrefBoxEENas.setDialogTitle(getString(R.string.prefs_boxee_share));
		editTextPrefBoxEENas.setTitle(getString(R.string.prefs_boxee_share));					
		editTextPrefBoxEENas.setKey( "preference_boxee_sharenas" );
		// Like the other edit entries, it shows its stored value or a built-in default as the
		// summary, and the shared listener keeps the summary in step with edits.
		String nas = prefs.getString( "preference_boxee_sharenas", "smb://diskstation/video");
		editTextPrefBoxEENas.setSummary(nas);		
		editTextPrefBoxEENas.setDefaultValue( nas );
		editTextPrefBoxEENas.setOnPreferenceChangeListener( new MeinOnPreferenceChangeListener(editTextPrefBoxEENas) );
		inlinePrefCatBoxee.addPreference(editTextPrefBoxEENas);

		// BOXEE / Pairing		
		PreferenceCategory inlinePrefCatBoxeePairing = new PreferenceCategory(this);
		inlinePrefCatBoxeePairing.setTitle(getString(R.string.prefs_boxee_pairing));
		root.addPreference(inlinePrefCatBoxeePairing);

		EditTextPreference editTextPrefBoxEEDeviceId = new EditTextPreference(this);
		editTextPrefBoxEEDeviceId.setDialogTitle(getString(R.string.prefs_boxee_deviceid));
		editTextPrefBoxEEDeviceId.setTitle(getString(R.string.prefs_boxee_deviceid));					
		editTextPrefBoxEEDeviceId.setKey( "preference_boxee_deviceid" );
		String deviceId = prefs.getString( "preference_boxee_deviceid", "123");
		editTextPrefBoxEEDeviceId.setSummary(deviceId);		
		editTextPrefBoxEEDeviceId.setDefaultValue( deviceId );
		editTextPrefBoxEEDeviceId.setOnPreferenceChangeListener( new MeinOnPreferenceChangeListener(editTextPrefBoxEEDeviceId) );
		inlinePrefCatBoxeePairing.addPreference(editTextPrefBoxEEDeviceId);	
		
		PreferenceScreen dialogPrefBoxeePairing = getPreferenceManager().createPreferenceScreen(this);
		dialogPrefBoxeePairing.setIntent( new Intent(this, BoxeePairingActivity.class) );
		dialogPrefBoxeePairing.setTitle(getString(R.string.prefs_boxee_pairing_dialog));
		dialogPrefBoxeePairing.setSummary(getString(R.string.prefs_boxee_pairing_launch));		
		inlinePrefCatBoxeePairing.addPreference(dialogPrefBoxeePairing);
		
		
		// MEM		
		PreferenceCategory inlinePrefCatMem = new PreferenceCategory(this);
		inlinePrefCatMem.setTitle("Mem");
		root.addPreference(inlinePrefCatMem);

		// Entries and values are the same strings, so the stored value is the label itself and the
		// summary can show newValue directly.
		final ListPreference listPrefMemory = new ListPreference(this);

		listPrefMemory.setEntries(PREFERENCE_MEM_VALUES);
		listPrefMemory.setEntryValues(PREFERENCE_MEM_VALUES);
		listPrefMemory.setDialogTitle("Store for Cover Pics");
		listPrefMemory.setKey(PREFERENCE_MEM);
		listPrefMemory.setTitle("Store for Cover Pics");
		String sMem = prefs.getString(PREFERENCE_MEM, PREFERENCE_MEM_VALUES[1] );	
		listPrefMemory.setDefaultValue(sMem);
		listPrefMemory.setSummary( sMem );
		listPrefMemory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				listPrefMemory.setSummary(newValue+"");
				
				// Before the new store is accepted, the user is warned and Util.deleteAllPicFolder
				// is called, so pictures have to be fetched again by a rescan.
				Util.toastMessageLong(preferenceActivity, "Changing the picture folder needs to ReScan the Movies!");
				Util.deleteAllPicFolder(preferenceActivity);
								
				return true;
			}
		});
		inlinePrefCatMem.addPreference(listPrefMemory);

		CheckBoxPreference checkboxPrefScanActorThumbs = new CheckBoxPreference(this);
        
	    // The default of true here matches scanActorThumbs.
	    boolean valueScanActorThumbs = prefs.getBoolean(PREFERENCE_SCAN_ACTOR_THUMBS, true);
	    checkboxPrefScanActorThumbs.setKey(PREFERENCE_SCAN_ACTOR_THUMBS);
	    checkboxPrefScanActorThumbs.setDefaultValue(valueScanActorThumbs);	   
	    checkboxPrefScanActorThumbs.setTitle("Scan Thumb Picturs for Actors");
	    checkboxPrefScanActorThumbs.setSummary("Actor Thumbs are loaded from Web, not from NAS!");	    
	    
	    inlinePrefCatMem.addPreference(checkboxPrefScanActorThumbs);

		return root;
	}
	
	/**
	 * Held in fields so MeinOnPreferenceChangeListener can toggle them when the anonymous checkbox
	 * changes; both are null until the tree is first built.
	 */
	private EditTextPreference editTextPrefUser;
	private EditTextPreference editTextPrefKennwort;
	
	/**
	 * Serves both edit-text and checkbox entries. The constructor used sets one of the two fields,
	 * and onPreferenceChange branches on whichever is non-null. Returning true lets the framework
	 * save the value.
	 */
	class MeinOnPreferenceChangeListener implements OnPreferenceChangeListener {
		
		EditTextPreference mEditTextPreference = null;
		CheckBoxPreference mCheckBoxPreference = null;
		
		public MeinOnPreferenceChangeListener(CheckBoxPreference checkBoxPreference) {
			mCheckBoxPreference = checkBoxPreference;	
		}
		public MeinOnPreferenceChangeListener(EditTextPreference editTextPreference) {
			mEditTextPreference = editTextPreference;	
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			if(mEditTextPreference != null) {
				// Kennwort edits are masked with one asterisk per character, like the initial
				// summary; other edit entries show the new text as it is.
				if(PREFERENCE_NAS_KENNWORT.equals(preference.getKey())) {
					String ausgabe = "";
					for(int i=0;i<newValue.toString().length();i++) {
						ausgabe += "*";
					}
					mEditTextPreference.setSummary( ausgabe );									
				} else {
					mEditTextPreference.setSummary( newValue.toString() );				
				}
			} else if(mCheckBoxPreference != null) {
				System.out.println("checkbox:"+newValue);
				// In the shown code only the anonymous checkbox gets this listener, so the new
				// boolean becomes bAnonym and both credential fields follow it.
				bAnonym = (Boolean) newValue;
				// The null check covers a change that arrives before the fields have been built.
				if(editTextPrefUser != null) {
					editTextPrefUser.setEnabled(!bAnonym);
					editTextPrefKennwort.setEnabled(!bAnonym);
				}
			} 
			return true;
		}
	}
	
	/**
	 * Replaces normal back navigation: it opens MainActivity and finishes this screen.
	 */
	public void restart() {
       	Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ke)
	{
		if(ke.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			// Key-down and key-up both come here; one press restarts once, on key-up.
			if(ke.getAction() == KeyEvent.ACTION_UP)
				restart();
			return true;
		}
		return super.dispatchKeyEvent(ke);
	}
	
	/**
	 * Reads PREFERENCE_USE_UPNP, which defaults to false.
	 */
	public static boolean isUpnpOn(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);				
		return prefs.getBoolean(MyPreferenceActivity.PREFERENCE_USE_UPNP, false);		
	}
	
	/**
	 * Returns the local-no-UPnP flag only while UPnP is on; with UPnP off the result is false
	 * whatever is stored.
	 */
	public static boolean isLocalNoUpnp(Activity act) {
		if(!isUpnpOn(act)) return false;
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);				
		return prefs.getBoolean(MyPreferenceActivity.PREFERENCE_LOKAL_NO_UPNP, false);		
	}
	
	/**
	 * An unset target defaults to the first code, so this returns true before the user has chosen
	 * anything.
	 */
	public static boolean isBoxxeeTvTarget(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);		
		String tvTarget = prefs.getString(MyPreferenceActivity.PREFERENCE_TV_TARGET, MyPreferenceActivity.TARGET_DEVICES[0]);
		return MyPreferenceActivity.TARGET_DEVICES[0].equals(tvTarget);
	}
	
	public static boolean isXbmcTvTarget(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);		
		String tvTarget = prefs.getString(MyPreferenceActivity.PREFERENCE_TV_TARGET, MyPreferenceActivity.TARGET_DEVICES[0]);
		return MyPreferenceActivity.TARGET_DEVICES[1].equals(tvTarget);
	}
	
	/**
	 * True for codes "X" and "B", which includes the unset case through isBoxxeeTvTarget.
	 */
	public static boolean isXbmcOrBoxxeeTvTarget(Activity act) {
		if(isXbmcTvTarget(act)) {
			return true;
		}
		return isBoxxeeTvTarget(act);
	}
	
	/**
	 * True only when "U" is stored; an unset target counts as the first code and gives false.
	 */
	public static boolean isUpnpTvTarget(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);		
		String tvTarget = prefs.getString(MyPreferenceActivity.PREFERENCE_TV_TARGET, MyPreferenceActivity.TARGET_DEVICES[0]);
		return MyPreferenceActivity.TARGET_DEVICES[2].equals(tvTarget);
	}	

	/**
	 * Defaults to true when no value has been saved.
	 */
	public static boolean loadPlayArchos(Activity act) {		
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getBoolean(PREFERENCE_PLAY_SMB_ARCHOS, true);
	}	
	
	public static void savePlayArchos(Activity act, boolean playArchos) { 
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putBoolean(PREFERENCE_PLAY_SMB_ARCHOS, playArchos);
		prefsEditor.commit();
	}
	
	/**
	 * Slot 0 uses the bare key and other slots append their number, so iNasNr 2 reads
	 * "preference_nas2"; the result is null when nothing is stored for that slot.
	 */
	public static String getNAS(Context context, int iNasNr) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);

		if(iNasNr == 0) {
			return prefs.getString(MyPreferenceActivity.PREFERENCE_NAS, null);
		} else {
			return prefs.getString(MyPreferenceActivity.PREFERENCE_NAS+iNasNr, null);
		}

	}
	
	/**
	 * Without a passed activity, the one from Util.getActivity is used; if that is also null, the
	 * method returns true, the same default as an unset flag.
	 */
	public static boolean doShowNewRenderer(Activity act) {
		if(act == null) {
			act = Util.getActivity(); 
			if(act == null) {
				return true;
			}
		}
		SharedPreferences prefs = act.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);

		return prefs.getBoolean(MyPreferenceActivity.PREFERENCE_UPNP_SHOW_NEW_RENDERER, true);
	}
	
	/**
	 * Picks the cover-picture directory from the stored memory choice, which defaults to the
	 * external option.
	 */
	public static File getMemForPics(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);		
		// An unset store is the "sdcard0" default that the settings show.
		String memForCoverpics = prefs.getString(PREFERENCE_MEM, PREFERENCE_MEM_VALUES[1]);		
				
		if(PREFERENCE_MEM_VALUES[0].equals(memForCoverpics)) {
			
			return context.getFilesDir();
		} else if(PREFERENCE_MEM_VALUES[1].equals(memForCoverpics)) {

			// getExternalFilesDir returns null when shared storage is unavailable, and that null
			// is passed on to the caller.
			return context.getExternalFilesDir(EXTERNAL_FILES_DIR);
			
		} else {	
			// Any stored value other than the two list values falls through to a fixed path on
			// another storage volume.
			return new File("/storage/sdcard1/Android/data/de.lorbelio.nfobrowser/files/"+EXTERNAL_FILES_DIR);
		}
		
	}

	/**
	 * Get the mem for actor pics.
	 */
	public static File getMemForActorPics(Context context) {
		
		// Uses the same selection as getMemForPics but with the "actor_cover" subdirectory. The
		// internal choice returns the plain files directory in both methods, so cover and actor
		// pictures share it.
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);		
		// An unset store is the "sdcard0" default that the settings show.
		String memForCoverpics = prefs.getString(PREFERENCE_MEM, PREFERENCE_MEM_VALUES[1]);		
				
		if(PREFERENCE_MEM_VALUES[0].equals(memForCoverpics)) {
			
			return context.getFilesDir();
		} else if(PREFERENCE_MEM_VALUES[1].equals(memForCoverpics)) {

			return context.getExternalFilesDir("actor_cover");
			
		} else {	
			return new File("/storage/sdcard1/Android/data/de.lorbelio.nfobrowser/files/"+"actor_cover");
		}
		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preference, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Only the help item has its own action, and every selection is still passed to super.
		if (item.getItemId() == R.id.help) {
			showHelp(this);
		}

		return super.onMenuItemSelected(featureId, item);
	}
	/**
	 * Opens the help page in whichever app handles ACTION_VIEW for the URI; startActivity throws
	 * ActivityNotFoundException if no app can handle it.
	 */
	public static void showHelp(Context context) {

		Uri uri = Uri.parse("https://help.example/");

		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	

	public static void showChangelog(Context context) {

		Uri uri = Uri.parse("https://help.example/changelog");

		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Null until a successful scan path has been saved.
	 */
	public static String getScanLastSuccessFullpath(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getString(PREFERENCE_ScanLastSuccessFullpath, null);
	}

	public static void saveScanLastSuccessFullpath(Context context, String pref) { 
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putString(PREFERENCE_ScanLastSuccessFullpath, pref);
		prefsEditor.commit();

	}

	public static void saveStatsBiggestThumb(Context context, String pref) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putString(STRING_BIGGEST_THUMB_ON_NAS, pref);
		prefsEditor.commit();
	}
	
	public static String getStatsBiggestThumbOnNAS(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		// Returns an empty string when nothing has been saved.
		return prefs.getString(STRING_BIGGEST_THUMB_ON_NAS, "");
	}	

	/**
	 * Same key and default as isUpnpOn, but it accepts any Context rather than only an Activity.
	 */
	public static boolean isUseUpnpServer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getBoolean(PREFERENCE_USE_UPNP, false);
	}
	
	/**
	 * Returns 0 when unset; the meaning of the values is set by whoever calls saveSortOrder.
	 */
	public static int getSortOrder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getInt(INT_SORT_ORDER, 0);
	}

	public static void saveSortOrder(Context context, int sortOrder) {		
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putInt(INT_SORT_ORDER, sortOrder);
		prefsEditor.commit();

	}
	public static String getUpnpServiceReferenz(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getString(PREFERENCE_UPNP_SERVICE_REFERENCE, null);
		
	}

	public static void saveUpnpServiceReferenz(Context context, String upnpServiceReferenz) {	
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putString(PREFERENCE_UPNP_SERVICE_REFERENCE, upnpServiceReferenz);
		prefsEditor.commit();

	}	

	/**
	 * Defaults to 1, which onCreate treats as the light style.
	 */
	public static int getTheme(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getInt(INT_THEME, 1);
	}

	public static void saveLastMovie(Context context, long vid) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putLong(PREFERENCE_LAST_MOVIE_ID, vid);
		prefsEditor.commit();

	}	

	/**
	 * Boxed from getLong; 0 when no movie has been saved.
	 */
	public static Long getLastMovie(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getLong(PREFERENCE_LAST_MOVIE_ID, 0l);
	}
	
	/**
	 * Call this first. When it returns true, call either hasAskedForPlaystore to stop asking for
	 * good or waitAskingForPlaystore to restart the wait.
	 */
	public static boolean bAskForPlaystore(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		boolean schonGefragt = prefs.getBoolean(PREFERENCE_PLAYSTORE_SCHON_GEFRAGT, false);

		if(schonGefragt) {
			return false;
		}
		
		Date now = new Date();
		// 0 means no timestamp has been stored yet. The first call only records the current time
		// and returns false, so a true result can only come from a later call.
		long iLastAsk = prefs.getLong(PREFERENCE_PLAYSTORE_LETZTE_FRAGE, 0);
		if(iLastAsk == 0) {
			// merken und 20 tage warten.
			SharedPreferences.Editor prefsEditor = prefs.edit();
				
			prefsEditor.putLong(PREFERENCE_PLAYSTORE_LETZTE_FRAGE, now.getTime());			
			prefsEditor.commit();
			return false;
		} 
		// 20 tage
		long timeToWait = 1000l * 60l * 60l * 24l * 20l;
		
		// The wait is 1000 × 60 × 60 × 24 × 20 = 1,728,000,000 ms added to the stored time. For a
		// time stored at t, a call at exactly t + 1,728,000,000 still returns false because the
		// test is strict, and one millisecond later it returns true.
		Date lastAskPlus20t = new Date(iLastAsk + timeToWait);
			
		if(now.getTime() > lastAskPlus20t.getTime()) {
			return true;
		}
		return false;
	}
	
	public static void hasAskedForPlaystore(Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putBoolean(PREFERENCE_PLAYSTORE_SCHON_GEFRAGT, true);			
		prefsEditor.commit();		
	}
	
	/**
	 * Resets the timer to now, so bAskForPlaystore next returns true more than 20 days after this
	 * call.
	 */
	public static void waitAskingForPlaystore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		Date now = new Date();
		SharedPreferences.Editor prefsEditor = prefs.edit();
			
		prefsEditor.putLong(PREFERENCE_PLAYSTORE_LETZTE_FRAGE, now.getTime());			
		prefsEditor.commit();
	}
	
	/**
	 * An unset URL falls back to the built-in API base URL.
	 */
	public static String getTmdbUrl(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getString(PREFERENCE_TMDB_URL, "https://api.themoviedb.org/3");
	}

	public static String getTmdbKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getString(PREFERENCE_TMDB_KEY, "");
	}

	/**
	 * Defaults to true, matching the checkbox default on the settings screen.
	 */
	public static boolean scanActorThumbs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
		return prefs.getBoolean(PREFERENCE_SCAN_ACTOR_THUMBS, true);
	}

}
