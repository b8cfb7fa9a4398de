/*
 * A screen that lists the UPnP media renderers in the shared service's registry and saves the one
 * the user taps. onCreate requires a saved NAS IP, wires an adapter to the static fileList and
 * calls refreshFolder. refreshFolder shows a progress dialog and runs serviceScanner on a new
 * thread. serviceScanner collects the MediaRenderer devices and posts them to the UI thread, where
 * they replace the list contents. A tap stores the renderer's name and AVTransport reference in
 * preferences and closes the screen.
 */
package de.lorbelio.nfobrowser.upnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;
import java.util.Collection;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.Registry;

public class ScanUpnpRendererActivity  extends Activity {

	/**
	 * Set to the newest instance in onCreate. The click listener and the worker code use it as
	 * context and to finish.
	 */
	private static ScanUpnpRendererActivity activity;
	private ListView listview;
	/**
	 * Static, so it is shared across instances. Each refresh clears it, then the UI thread refills
	 * it with what a worker thread found.
	 */
	private final static ArrayList<UpnpEintrag> fileList = new ArrayList<UpnpEintrag>();
	/**
	 * Only checked for null; the renderer scan does not otherwise use its value.
	 */
	private static String nasip = null;

	private TextView textview;
	ArrayAdapter<UpnpEintrag> adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this)>0)
            this.setTheme(R.style.Theme_MyLight);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smb_scan);
        activity = this;

        textview = (TextView) findViewById(R.id.textPath);
        listview = (ListView) findViewById(R.id.filesListView);

        SharedPreferences sharedPreferencesx = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
            nasip = sharedPreferencesx.getString("preference_nas_ip", null);
            // Without a saved NAS IP the screen closes before the adapter and listener are set up.
            if (nasip==null) {
            	Util.toastMessageLong(activity, "Please scan NAS first!");
                finish();
                return;
            }

		adapter = new ArrayAdapter<UpnpEintrag>(this,
				android.R.layout.simple_list_item_1, fileList);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UpnpEintrag entry = (UpnpEintrag) parent.getAdapter().getItem(position);
                SharedPreferences sharedPreferencesx = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
                Editor editor = sharedPreferencesx.edit();
                // Name and reference are committed one after the other, so both keys are written
                // even though they use separate commits.
                editor.putString("PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME", entry.name);
                editor.commit();
                editor.putString("PREFERENCE_UPNP_TV_SERVICE_REFERENCE", entry.id);
                editor.commit();
                activity.finish();
			}
		});

		textview.setText("Scan Upnp Renderer / TV. Refresh View if you are missing your Device.");
		refreshFolder();
	}
	
	private ProgressDialog myProgressDialog = null;

	private void refreshFolder() {
		// Clearing first keeps the previous results from showing while the new scan runs.
		fileList.clear();
		
		myProgressDialog = ProgressDialog.show(activity, null, "Scan Upnp Renderer / TV", true);
		// The Handler belongs to the main thread, so the worker thread starts only after onCreate
		// has returned.
		new Handler().post(new Runnable() {
			public void run() {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						serviceScanner();
						// This post is queued after the one inside serviceScanner, so the dialog
						// closes after the list is filled. It also closes when serviceScanner
						// returns early.
						listview.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
                				myProgressDialog.dismiss();
							}
						});		
					}
				};
				Thread t = new Thread(r);
				t.start();
			}	
		});
	}


    public void serviceScanner() {
        // If the service is not bound, the scan stops here and the list stays empty.
        if (BrowserUpnpService.upnpService==null) {

            Util.toastMessageLong(activity, "No UPnP, please activate and Restart App!");
            return;
        }

        Registry registry = BrowserUpnpService.upnpService.getRegistry();

        Collection<RemoteDevice> devices = registry.getRemoteDevices();
        System.out.println("col:"+devices.size());
        final ArrayList<UpnpEintrag> renderers = new ArrayList<UpnpEintrag>();
        // collect all media renderers with their AVTransport service reference
        for (RemoteDevice device : devices) {
        	 System.out.println(device.getDetails().getFriendlyName());
            {

	            if ("MediaRenderer".equals(device.getType().getType()) ) {
                    UpnpEintrag lastRenderer = new UpnpEintrag(null, device.getDetails().getFriendlyName());
                    // The id joins the device UDN and the service id with "/", the form
                    // ServiceReference parses, e.g. UDN "abc" gives
                    // "abc/urn:upnp-org:serviceId:AVTransport".
                    lastRenderer.id=device.getIdentity().getUdn().getIdentifierString()+"/urn:upnp-org:serviceId:AVTransport";
                    renderers.add(lastRenderer);
	            }
            }
        }
        // The adapter's list is changed on the UI thread only.
        listview.post(new Runnable() {
            @Override
            public void run() {
                fileList.clear();
                fileList.addAll(renderers);
                adapter.notifyDataSetChanged();
            }
        });
        Util.upnpGetTransportPlaySpeed();
    }

	/**
	 * Closes without saving a renderer; only a list tap stores one.
	 */
	public void buttonCancel(View view) {
		finish();
	}

	/**
	 * Behaves the same as cancel: the selection is stored only by tapping a list entry.
	 */
	public void buttonOk(View view) {
        finish();
	}

}
