/*
 * Share target that finds a link in the starting Intent and hands it to XBMC/Kodi or Boxee through
 * BoxeeRpcJson.xbmcPlay on a background thread, then closes at once. The link is taken, in this
 * order, from the Intent data URI, then from the EXTRA_TEXT extra, then from the first clipboard
 * item. Any other target gets a message, and the activity finishes without reading the Intent.
 */
package de.lorbelio.nfobrowser;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.lorbelio.nfobrowser.util.BoxeeRpcJson;
import de.lorbelio.nfobrowser.util.Util;

import java.util.Set;

// Receives shared links and sends them to XBMC/Boxee
public class EingangActivity extends AppCompatActivity {
	BoxeeRpcJson bBoxxeeRpcJson = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this) > 0) {
			this.setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);
		boolean stopApp = false;

		// Both supported targets create the same client; only the toast text differs.
		if ( MyPreferenceActivity.isXbmcTvTarget(this)) {
			bBoxxeeRpcJson = new BoxeeRpcJson(this);
			Util.toastMessage(this, "xbmc/kodi");
		} else if ( MyPreferenceActivity.isBoxxeeTvTarget(this)) {
			bBoxxeeRpcJson = new BoxeeRpcJson(this);
			Util.toastMessage(this, "boxee");
		} else {
			Util.toastMessageLong(this, "SendTo Only supported by XBMC/Boxee.");
			stopApp = true;
		}

		if (stopApp) {
			finish();
			return;
		}


		// get the Intent that started this Activity
		Intent in = getIntent();

		// get the Uri data
		Uri dataUri = in.getData();
		String content = null;
		if (dataUri != null) {
			content = dataUri.toString();
		} else {
			Bundle b = in.getExtras();
			if (b != null) {
				Set<String> set = b.keySet();
				for(String key : set){
					// The extra keys are only printed to standard output.
					System.out.println(key);
				}
				Object extraText = b.get("android.intent.extra.TEXT");
				if(extraText != null) {
					content = extraText.toString();
					// Everything before the first "http" is dropped; text that does not contain
					// "http" is kept whole.
					int inx = content.indexOf("http");
					if (inx > -1) content = content.substring(inx);
				}
			}
		}

		// The clipboard is read only when both earlier sources gave null. An extra that is present
		// but empty gives "", which skips the clipboard and ends in the "no Data" error.
		if(content == null) {
			content = getClipData(in);
		}

		if(content!= null && !"".equals(content)) {
			final String link = content;

			// xbmcPlay runs off the UI thread, and its reply or error is shown as a toast through
			// EingangActivity.this.
			Thread thread = new Thread(new Runnable(){
				public void run(){
					try {
						System.out.println("Send Link:"+link);
						String reply = bBoxxeeRpcJson.xbmcPlay(link);
						Util.toastMessage(EingangActivity.this, reply);
					} catch(Exception e) {
						e.printStackTrace();
						Util.toastErrorLong(EingangActivity.this, e.toString());
					}
				}
			});
			thread.start();


		} else {
			Util.toastErrorLong(this, "sendTo: no Data!");
		}

		// Reached on both paths, so the screen is never shown for long while the thread keeps
		// sending.
		finish();
	}

	private String getClipData(Intent in) {
		  /* check number of items in ClipData */
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
			// Only the first clip item is used. Concatenating with "" turns its text into a
			// String; an item without text (an image or URI) gives no link.
			CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
			String content = "" + text;
			if (text != null && !"".equals(content)) return content;
		}
		return null;
	}
}
