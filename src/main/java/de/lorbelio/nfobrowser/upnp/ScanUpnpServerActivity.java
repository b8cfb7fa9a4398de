/*
 * A screen for choosing the NAS's UPnP ContentDirectory server and a root folder on it, saving
 * both to preferences. Each onResume re-reads the saved service reference and calls refreshFolder.
 * refreshFolder runs scanServiceAndFolder on a new thread: it resolves the NAS address, looks for
 * MediaServer devices at that address when no reference is known, and browses the selected
 * container through leseUpnpOrdner. The browse callback replaces the list on the UI thread.
 * Tapping a folder pushes it onto folderHistory and browses into it, and back pops one level.
 * buttonOk or the dialog's first choice store the reference, the container id and a path built
 * from folderHistory.
 */
package de.lorbelio.nfobrowser.upnp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.util.Util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ServiceReference;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;

public class ScanUpnpServerActivity extends Activity {

	/**
	 * Set in onCreate to the newest instance and used as context by the worker and dialog code.
	 */
	private static ScanUpnpServerActivity activity;
	/**
	 * Looked up once per instance and then reused, even if serviceReference changes later in the
	 * same instance.
	 */
	private Service serviceContentDirectoryWd;
	private ListView listview;
	private final static ArrayList<UpnpEintrag> fileList = new ArrayList<UpnpEintrag>();
	/**
	 * A stack of visited containers with the root first; its last entry is the container on
	 * screen. It is static, so onCreate clears it.
	 */
	private final static ArrayList<UpnpEintrag> folderHistory = new ArrayList<UpnpEintrag>();
	/**
	 * "0" is the ContentDirectory root object id defined by UPnP AV.
	 */
	static String selectedContainerId = "0";
	/**
	 * Built from serviceReference on the first successful scan and kept for this instance.
	 */
	private ServiceReference serviceReferenceWdCd = null;
	private static String nasip = null;
	/**
	 * While null, scanServiceAndFolder searches the registry for a MediaServer at the NAS address.
	 */
	private static String serviceReference = null;

	private TextView textview;
	ArrayAdapter<UpnpEintrag> adapter = null;
	
	/**
	 * Candidates from the latest registry search. They are handed to SelectUpnpServerActivity when
	 * more than one matches.
	 */
	private static final ArrayList<UpnpEintrag> upnpServiceReferenzen = new ArrayList<UpnpEintrag>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this)>0)
            this.setTheme(R.style.Theme_MyLight);
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_smb_scan);
		activity = this;
		folderHistory.clear();

		textview = (TextView) findViewById(R.id.textPath);
		listview = (ListView) findViewById(R.id.filesListView);
		SharedPreferences sharedPreferencesx = activity
				.getSharedPreferences("de.lorbelio.nfobrowser_preferences",
						Context.MODE_PRIVATE);		
		nasip = sharedPreferencesx.getString("preference_nas_ip", null);
		if (nasip == null) {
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
				selectedContainerId = entry.id;
				folderHistory.add(entry);
				refreshFolder();
			}
		});

		// Consumes every touch on the path text, so it never reacts to taps.
		OnTouchListener listener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		
		textview.setOnTouchListener(listener);

		textview.setText("Please Select the Folder which belongs to your NAS Video Folder, e.g. '/Videos/By Folder' ");
		selectedContainerId = "0";
		// The root entry has an empty name, so the saved path starts with "/": root, "Videos" and
		// "By Folder" give "/Videos/By Folder/".
		folderHistory.add(new UpnpEintrag("0", ""));

        // This runs before onResume reads the reference back, so that read sees the value saved
        // here unless SelectUpnpServerActivity saves a choice in between.
        MyPreferenceActivity.saveUpnpServiceReferenz(activity, null);
	}

	protected void onResume() {
		super.onResume();

        // Re-read on every resume, so a server chosen in SelectUpnpServerActivity is picked up
        // when that screen closes.
        serviceReference = MyPreferenceActivity.getUpnpServiceReferenz(this);

		refreshFolder();
	}

	private ProgressDialog myProgressDialog = null;

	private void refreshFolder() {
		fileList.clear();
		// Both lists are rebuilt on each scan, so results from an earlier container or search
		// never remain.
		upnpServiceReferenzen.clear();
		
		myProgressDialog = ProgressDialog.show(activity, null, "Scan Upnp Server / Contentdirectrory", true);
		new Handler().post(new Runnable() {
			public void run() {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						scanServiceAndFolder();
						// The dialog is dismissed here even when scanServiceAndFolder returns
						// early, for example with no server found.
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

	public void scanServiceAndFolder() {
		if (BrowserUpnpService.upnpService==null) {
			Util.toastMessageLong(activity, "No UPnP, please activate and Restart App!");
			return;
		}
		   
		// resolve the NAS host name to its IP address via the SMB port
		try {
		
			// A 50 ms TCP connect to port 445. On success nasip, which is static and so persists,
			// becomes the numeric address compared below. On failure the error is shown and the
			// saved text is compared as it is.
			SocketAddress sockaddr = new InetSocketAddress(nasip, 445);
			Socket sock = new Socket();
			int timeoutMs = 50;
			sock.connect(sockaddr, timeoutMs);
			nasip=sock.getInetAddress().getHostAddress();
			sock.close();
		} 
		catch(Exception e) {
			Util.toastMessageLong(this, "Error getting ip for dns "+nasip+":"+e);
		}
		
		if (serviceReference==null) {
			
			Registry registry = BrowserUpnpService.upnpService.getRegistry();
			
			Collection<RemoteDevice> devices = registry.getRemoteDevices();
			System.out.println("col:" + devices.size());
			// MediaServer services are matched by the NAS IP address
			for (RemoteDevice device : devices) {
				System.out.println(device.getDetails().getFriendlyName());
				String host = device.getIdentity().getDescriptorURL().getHost();
				// Only an exact string match with the descriptor URL's host counts, and only for
				// MediaServer devices.
				if (nasip.equals(host)
						&& ("MediaServer".equals(device.getType().getType()))) {
					Util.toastMessage(this, "UPnP found:"+host);
					System.out.println("upnp:"+host);
					// The reference uses the same "udn/serviceId" form that ServiceReference
					// parses below.
					String reference = device.getIdentity().getUdn().getIdentifierString() + "/urn:upnp-org:serviceId:ContentDirectory";
					UpnpEintrag upnpServiceReference = new UpnpEintrag(reference,device.getDisplayString());
					upnpServiceReferenzen.add(upnpServiceReference);
				}
			}

            // With none found the scan ends. With several, the picker opens and this scan returns;
            // the next onResume browses with the chosen reference. Exactly one is used directly
            // but is not saved until OK.
            if (upnpServiceReferenzen.size()==0) {
                Util.toastMessageLong(this,"UPnP Server not found. Please try again!");
                return;
            }
            else if (upnpServiceReferenzen.size()!=1){
                Intent intent = new Intent(this, SelectUpnpServerActivity.class);
                intent.putExtra("upnpServiceReferenzen", upnpServiceReferenzen);
                startActivity(intent);
                return;
            }
            else {
                serviceReference = upnpServiceReferenzen.get(0).id;
            }
		}

		// Cached with the service below, so a later scan in this instance skips the registry
		// lookup.
		if (serviceReferenceWdCd == null) {
			serviceReferenceWdCd = new ServiceReference(serviceReference);
		}

		if (serviceContentDirectoryWd == null) {
			serviceContentDirectoryWd = BrowserUpnpService.upnpService.getRegistry().getService(serviceReferenceWdCd);
		}

		// The registry returns no service when the device has left it or the reference no longer
		// matches a known device.
		if (serviceContentDirectoryWd==null)
		{
			Util.toastMessageLong(this,"Service not found. Please try again!");
			return;
		}

		leseUpnpOrdner(activity, serviceContentDirectoryWd,  selectedContainerId);
	}

	public void leseUpnpOrdner(final Activity activity,
			final Service contentDirectory, String containerId) {
 		try {
			// DIRECT_CHILDREN returns only the container's immediate children, one level per
			// browse.
			ActionCallback actionCallback = new Browse(contentDirectory, containerId,
					BrowseFlag.DIRECT_CHILDREN) {
				@Override
				public void received(ActionInvocation actionInvocation,
						DIDLContent didl) {
					System.out.println("didl.getContainers().size():"
							+ didl.getContainers().size());
					// Filled here on the worker thread, put into the adapter's list on the UI thread.
					final ArrayList<UpnpEintrag> entries = new ArrayList<UpnpEintrag>();

					// Only sub-containers become list entries; items are only counted in the log.
					for (int i = 0; i < didl.getContainers().size(); i++) {

						Container container = didl.getContainers().get(i);
                        UpnpEintrag upnpEintrag = new UpnpEintrag(container.getId(),
								container.getTitle());
						entries.add(upnpEintrag);

						System.out.println(container.getId() + " " + container.getTitle());
					}
 					// Ordered by UpnpEintrag's natural ordering, which Collections.sort requires
 					// it to have.
 					Collections.sort(entries);
					listview.post(new Runnable() {
						@Override
						public void run() {
							fileList.clear();
							fileList.addAll(entries);
							adapter.notifyDataSetChanged();
						}
					});
					System.out.println("items.size:" + didl.getItems().size());
				}

				public void updateStatus(Status status) {
				}

				// On failure only a message is shown, and the list stays as refreshFolder cleared
				// it.
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {
					// This is called when failure
					Util.toastErrorLong(null, defaultMsg);
				}
			};
			// The callback needs the control point before run() can send the action.
			actionCallback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
			// run() executes the action on the calling worker thread, so the entries are posted to
			// fileList before the posted adapter refresh runs.
			actionCallback.run();
 		} 
 		catch (Exception ex) {
			ex.printStackTrace();
			Util.toastErrorLong(null, "Error Starting actionCallback:"+ex);
		}
 	}

	@Override
	public Dialog onCreateDialog(int id) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				activity);

		String[] items = { "Select Folder", "Browse into Folder", "Back" };
		builder.setItems(items, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					
					SharedPreferences sharedPreferencesMyNetworkServer = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
					Editor editor = sharedPreferencesMyNetworkServer.edit();
					editor.putString("PREFERENCE_UPNP_SERVICE_REFERENCE", serviceReference);
					editor.commit();
					
					SharedPreferences sharedPreferencesRootContainerId = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
					Editor editor2 = sharedPreferencesRootContainerId.edit();
					editor2.putString("PREFERENCE_UPNP_ROOT_CONTAINER_ID",	selectedContainerId);
					editor2.commit();
					
					// Build the root folder path from the browse history
					String containerPath = "";
					System.out.println(folderHistory.size());
					for (int i = 0; i < folderHistory.size(); i++) {
						containerPath = containerPath + folderHistory.get(i).name + "/";
					}
					
					SharedPreferences sharedPreferencesRootContainerName = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
					Editor editor3 = sharedPreferencesRootContainerName.edit();
					editor3.putString("PREFERENCE_UPNP_ROOT_CONTAINER_NAME",	containerPath);
					editor3.commit();
					
					activity.finish();
				}
				if (which == 1) {
					refreshFolder();
				}
				else if (which == 2) {
					back();
				}

			}

		});

		return builder.create();

	}
	
	private void back() {
		// One entry means only the root is left, so back closes the screen.
		if (folderHistory.size() == 1) {
			activity.finish();
		} 
		else {
			int lastIndex = folderHistory.size() - 1;
			int beforelastIndex = folderHistory.size() - 2;
			// The second-to-last entry becomes the current container before the last one is
			// popped, e.g. root, A, B leaves root, A and browses A.
			selectedContainerId = folderHistory.get(beforelastIndex).id;
			folderHistory.remove(lastIndex);

			refreshFolder();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Consuming the back key on key-up makes it go up one folder instead of closing the
		// activity directly.
		case KeyEvent.KEYCODE_BACK:
			back();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public void buttonCancel(View view) {
		finish();
	}

	public void buttonOk(View view) {
		// The reference is written as it stands; it is still null if no single server was resolved
		// in this run.
		SharedPreferences sharedPreferencesMyNetworkServer = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
		Editor editor = sharedPreferencesMyNetworkServer.edit();
		editor.putString("PREFERENCE_UPNP_SERVICE_REFERENCE",	serviceReference); 
		editor.commit();
		
		SharedPreferences sharedPreferencesRootContainerId = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
		Editor editor2 = sharedPreferencesRootContainerId.edit();
		editor2.putString("PREFERENCE_UPNP_ROOT_CONTAINER_ID",	selectedContainerId); 
		editor2.commit();

		// Build the root folder path from the browse history
		String containerPath = "";
		System.out.println(folderHistory.size());
		for (int i = 0; i < folderHistory.size(); i++) {
			containerPath = containerPath + folderHistory.get(i).name + "/";
		}

		SharedPreferences sharedPreferencesRootContainerName = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
		Editor editor3 = sharedPreferencesRootContainerName.edit();
		editor3.putString("PREFERENCE_UPNP_ROOT_CONTAINER_NAME", containerPath); 
		editor3.commit();
		finish();

	}
}
