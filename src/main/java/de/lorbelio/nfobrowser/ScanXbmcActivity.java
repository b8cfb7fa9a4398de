/*
 * Reuses the Boxee scan screen, and when an entry is picked it stores that server's host name and
 * a fixed port as the XBMC settings, then closes.
 */
package de.lorbelio.nfobrowser;

import android.content.SharedPreferences;

/** derzeit wie ScanBoxeeActivity */
public class ScanXbmcActivity extends ScanBoxeeActivity {
	
	/**
	 * Title returned by getTextTitel.
	 */
	protected static final String textDialogAndProcess = "Scan for XBMC";

	@Override
	protected void clickListEntry(int nr) {

		// nr indexes the inherited servers list, so it must be below that list's size.
		String ipAdr = servers.get(nr).getHostName();

		SharedPreferences wmbPreference = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = wmbPreference.edit();
            	
		editor.putString("preference_xbmc_host", ipAdr).commit();
		editor.putString("preference_xbmc_port", "9090").commit();
        
		activity.finish();
		
	}
	
	

	@Override
	protected String getTextTitel() {
		return textDialogAndProcess;
	}
	
}
