package de.lorbelio.nfobrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.util.NetUtil;
import de.lorbelio.nfobrowser.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ScanBoxeeActivity extends AppCompatActivity
{

	protected static ScanBoxeeActivity activity;
	protected final static String textDialogAndProcess = "Scan for Boxee Box";
	protected static final int port = 9090;

	/**
	 * Static, so it outlives an activity instance. It is cleared before every scan, and only the
	 * UI thread changes it.
	 */
	private static final ArrayList<String> hostList = new ArrayList<String>();

	protected static ArrayList<InetAddress> servers = null;

	private ListView listview;
	private TextView textview;
	ArrayAdapter<String> adapter = null;
	private ProgressDialog myProgressDialog = null;
	private AsyncScanPort mAsyncScanPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		if (MyPreferenceActivity.getTheme(this) > 0) {
			setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_smb_scan);

		activity = this;

		textview = (TextView) findViewById(R.id.textPath);

		listview = (ListView) findViewById(R.id.filesListView);

		// The adapter shows hostList directly, so it only needs notifyDataSetChanged after the
		// scan adds names.
		hostList.clear();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, hostList);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id)
			{
				clickListEntry(position);
			}

		});


		
		textview.setText(getTextTitel());
		getSupportActionBar().setTitle(getTextTitel());

		/* Dialog to show until timeout or result received */
		myProgressDialog = ProgressDialog.show(activity, null,
				getTextTitel(), true);

		mAsyncScanPort = new AsyncScanPort();
		mAsyncScanPort.execute();

	}


	protected void clickListEntry(int position) {
		// Works only while servers and hostList are filled in the same order, so that a list
		// position is also an index into servers.
		String host = servers.get(position).getHostName();

		SharedPreferences pref = activity.getSharedPreferences(
				"de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();


		edit.putString("preference_boxee_host", host);
		edit.commit();

		// The port is stored as a string, e.g. "9090".
		edit.putString("preference_boxee_port", String.valueOf(port));
		edit.commit();

		activity.finish();
	}

	public void buttonCancel(View v) {
		finish();
	}

	public void buttonOk(View v) {
		finish();
	}

	protected String getTextTitel() 
	{
		return textDialogAndProcess;
	}
	



    public class AsyncScanPort extends AsyncTask<Void, String, Void> 
    {

		protected Void doInBackground(Void... params) 
	    {
			serviceScanner();
			return null;
		}

		protected void onProgressUpdate(String... v) {
			super.onProgressUpdate(v);
			// Hier dismiss ... dialog
			myProgressDialog.dismiss();

			hostList.add(v[0]);
			adapter.notifyDataSetChanged();
		}

		protected void onPostExecute(Void v) {

			// Hier dismiss ... dialog
			myProgressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}



		
		/**
		 * Nur Server mit Port 9090 ist interessant
		 */
		public ArrayList<InetAddress> serviceScanner() {

			servers = new ArrayList<InetAddress>();


			String ipaddress = NetUtil.getIpAddress("wlan0");

			// An empty address means no WLAN interface address, and the scan stops with an empty
			// list.
			if ("".equals(ipaddress)) {
				System.out.println("No WLAN");
				Util.toastMessageLong(
						ScanBoxeeActivity.activity, "No WLAN");
				return servers;
			}

			String ip3 = ipaddress.substring(0,
					ipaddress.lastIndexOf(".") + 1);

			for (int i = 1; i < 255; i++) 
			{
					String servername = ip3 + i;

					Socket s = new Socket();

					try 
					{
						// Each host waits up to 100 ms, so a subnet with no replies takes about 25
						// s in all.
						s.connect(new InetSocketAddress(servername, port), 100);
						System.out.println( "Boxee on " + servername + " == " + s.getInetAddress().getHostName());

						// Both lists get one entry per host that answered, keeping their indices
						// the same.
						servers.add(s.getInetAddress());
						
						// Each host that answers is added to the list on the UI thread, and the
						// first one also closes the progress dialog.
						publishProgress(s.getInetAddress().getHostName());

					} catch (Exception ex) {

					} finally {
						try {
							s.close();
						} catch (IOException e) {
							// ignored
						}
					}

			}

			return servers;
		}

	}


}
