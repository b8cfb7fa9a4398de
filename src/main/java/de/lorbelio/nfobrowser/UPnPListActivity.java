/*
 * Shows the UPnP devices that the shared BrowserUpnpService registry currently knows, one row per
 * device with its type, names, host and icon. onCreate and the refresh menu item each start an
 * AsyncUpnpServiceScanner; its background work calls serviceScanner on the activity held in
 * mUPnPListActivity, which takes a snapshot of the registry and downloads icons. Before scanning,
 * the refresh item checks the UPnP setting and starts, resumes or restarts the service. The lists,
 * the adapter and the activity reference are static, so every instance and the static task class
 * share them.
 */
package de.lorbelio.nfobrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.jupnp.model.meta.RemoteDevice;

/**
 * Lists the UPnP devices known to the cling registry. The scan fills upnpStrList in the
 * background and hands a copy to onPostExecute, which puts it into uiStrList, so the adapter's
 * data only changes on the UI thread.
 */
public class UPnPListActivity extends ParentActivity {
	
	ListView list;
	/**
	 * Static so that the static task can notify it; reassigned on each onCreate.
	 */
	private static EfficientAdapter adapter;
	private static UPnPListActivity mUPnPListActivity;
	private static final ArrayList<upnpStruktur> upnpStrList = new ArrayList<upnpStruktur>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upnp_list);
	    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_upnp_liste);
		
		// Must be set before the task below starts, because doInBackground reads it.
		UPnPListActivity.mUPnPListActivity = this;
		
		list = (ListView) findViewById(R.id.upnp_liste);

		adapter = new EfficientAdapter(this);
		list.setAdapter(adapter);

		myCreate();
		
		// First scan; the rows change only when a scan finishes, so devices found later appear
		// only after a refresh.
		new AsyncUpnpServiceScanner().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.upnp_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_refresh) {
			return super.onOptionsItemSelected(item);
		}
		// With UPnP turned off in the settings, the refresh only shows a message.
		if (!MyPreferenceActivity.isUseUpnpServer(this)) {
			Util.toastMessageLong(this, "UPnP not activated. Please check Settings for UPnP!");
			return true;
		}
		try {
			// Starts the service on first use; otherwise it resumes the existing registry.
			if (BrowserUpnpService.upnpService == null) {
				BrowserUpnpService.initUpnpConnection(getApplicationContext());
			} else {
				BrowserUpnpService.upnpService.getRegistry().resume();
			}
			Util.toastMessage(this, "UPnP remoteDeviceDiscoveryStarted");
		} catch (Exception e) {
			e.printStackTrace();
			Util.toastErrorLong(this, "" + e);
			// shut the broken service down and start a new connection
			try {
				if (BrowserUpnpService.upnpService != null) {
					BrowserUpnpService.upnpService.get().shutdown();
					BrowserUpnpService.upnpService = null;
				}
			} catch (Exception e1) {
				// If shutdown throws, the reference is still cleared so that initUpnpConnection
				// creates a new service.
				BrowserUpnpService.upnpService = null;
			}
			BrowserUpnpService.initUpnpConnection(getApplicationContext());
		}
		new AsyncUpnpServiceScanner().execute();
		return true;
	}

	private static final ArrayList<upnpStruktur> uiStrList = new ArrayList<upnpStruktur>();

	public static class AsyncUpnpServiceScanner extends AsyncTask<Void, Void, ArrayList<upnpStruktur>> {

		@Override
		protected ArrayList<upnpStruktur> doInBackground(Void... params) {
			mUPnPListActivity.serviceScanner();
			// Copied here, as the next scan may already refill upnpStrList when onPostExecute runs.
			return new ArrayList<upnpStruktur>(UPnPListActivity.upnpStrList);
		}

		@Override
		protected void onPostExecute(ArrayList<upnpStruktur> result) {
			UPnPListActivity.uiStrList.clear();
			UPnPListActivity.uiStrList.addAll(result);
			UPnPListActivity.adapter.notifyDataSetChanged();
		}
	}

	public void serviceScanner() {

		// Cleared first so that each scan starts from an empty list.
		upnpStrList.clear();
		if(BrowserUpnpService.upnpService == null){
			// Without a service the list gets a single placeholder row whose friendly name is this
			// message.
			Util.toastMessageLong(this, "No UPnP, please check Settings!");
			upnpStrList.add(new upnpStruktur("No UPnP, please check Settings!"));
			return;
		}

		// Takes the devices the registry holds at this moment and does not wait for new ones.
		Collection<RemoteDevice> devices = BrowserUpnpService.upnpService.getRegistry().getRemoteDevices(); 
		System.out.println("col:"+devices.size());

		for(RemoteDevice device: devices){
			System.out.println(device.getDetails().getFriendlyName());
			upnpStruktur entry = new upnpStruktur(device.getDetails().getFriendlyName());
			entry.serverType=device.getType().getType();
			entry.displayName=device.getDisplayString();
			entry.ip=device.getIdentity().getDescriptorURL().getHost();
			if(device.getIcons()!=null && device.getIcons().length>0){
				entry.uriIcon = "http://"+entry.ip+":"+device.getIdentity().getDescriptorURL().getPort()+device.getIcons()[0].getUri();
			}
			if(entry.uriIcon!=null){
	            // Downloaded synchronously inside the task's background work; a null result leaves
	            // the row without an icon.
	            Drawable drawable = UPnPListActivity.mUPnPListActivity.loadImageFromURL(entry.uriIcon,entry.friendlyName);
	            if(drawable != null){
	            	entry.drawable = drawable;
	            }else{
	            	System.out.println("nope:"+entry.uriIcon);
	            }
			}
			upnpStrList.add(entry);
		}
	}

    /**
     * A failure, such as a bad URL or an unreadable image, returns null instead of throwing.
     */
    public Drawable loadImageFromURL(String url, String name) {
        try {
        
            InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, name);
            is.close();
            return d;
        } catch (Exception e) {
            System.err.println(e);
            return null;
        }
    }

    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap mIcon1;
        private Bitmap mIcon2;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mIcon1 = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_media_stop);
            mIcon2 = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_menu_refresh);
        }

        public int getCount() {
            return uiStrList.size();
        }

        /**
         * Returns the position, not the entry; the entry has to be looked up in uiStrList.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A ViewHolder keeps references to children views to avoid
            // unneccessary
            // calls to findViewById() on each row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_icon_text_upnp, null);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text43);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon43);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            upnpStruktur entry = uiStrList.get(position);
            
            // Four lines per row: type, friendly name, display name and host; the placeholder row
            // shows only its message between empty lines.
            String text = "";
            text+=""+entry.serverType+"\n";
            text+=entry.friendlyName+"\n";
            text+=entry.displayName+"\n";
            text+=entry.ip;

            // Bind the data efficiently with the holder.
            holder.text.setText(text);
            // A null drawable clears the background, so a recycled row does not keep the icon of
            // the device shown in it before.
            holder.icon.setBackgroundDrawable(entry.drawable);

            return convertView;
        }

        static class ViewHolder {
            TextView text;
            ImageView icon;
        }
	}
	
	
	/**
	 * Data for one row; the fields default to empty strings so that rows without details print
	 * blanks, and uriIcon and drawable stay null when the device has no icon.
	 */
	private class upnpStruktur {
		public String serverType="";  
		
		public String friendlyName="";
		public String displayName="";
		
		public String ip="";
		public String uriIcon=null;
		public Drawable drawable = null;

		
		public upnpStruktur(String friendlyName){
			this.friendlyName = friendlyName; 
		}
		
	}
}
