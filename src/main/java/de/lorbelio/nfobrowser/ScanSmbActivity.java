/*
 * Lets the user pick a folder on an SMB share and saves it as a NAS preference. On start an
 * AsyncScanNAS task probes the WLAN subnet for hosts that answer on the SMB port, and it adds
 * their names to the list one at a time. Tapping a host cancels the scan, clears bScanServer and
 * turns the same list into a folder browser rooted at that host. Tapping a folder goes down into
 * it, Back climbs to the parent or closes at the root, and buttonOk writes the current folder into
 * the preference keys chosen by the NAS_NR extra. fileList, adapter and ordner are shared by the
 * scan task, the listing thread and the UI handlers.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.lorbelio.nfobrowser.util.FileStringComparator;
import de.lorbelio.nfobrowser.util.NetUtil;
import de.lorbelio.nfobrowser.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

import jcifs.smb.SmbFile;

public class ScanSmbActivity extends AppCompatActivity {

    private Activity activity;

    private ListView listview;
    private TextView textview;

    /**
     * True while the list shows scanned hosts; the first tap clears it, and from then on list
     * entries are always folder names.
     */
    boolean bScanServer = true;

    private ArrayList<InetAddress> servers = null;

    /**
     * Backing list for adapter; it holds host names during the scan and is replaced as a whole by
     * each folder listing.
     */
    private final ArrayList<String> fileList = new ArrayList<String>();
    ArrayAdapter<String> adapter = null;

    private ProgressDialog myProgressDialog = null;

    String rootFolder = null;

    /**
     * Folder currently shown; it stays null until a host is picked, which is why refreshFolder and
     * buttonOk check it.
     */
    SmbFile ordner = null;
    private String pathSelectedFolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        if (MyPreferenceActivity.getTheme(this) > 0) {
            setTheme(R.style.Theme_MyLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smb_scan);
        activity = this;

        textview = (TextView) findViewById(R.id.textPath);
        listview = (ListView) findViewById(R.id.filesListView);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileList);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String item = (String) parent.getAdapter().getItem(position);
                    clickListEntry(item);

                } catch (Exception e) {
                    e.printStackTrace();
                    Util.toastMessage(activity, e.toString());
                }
            }
        });

        // Consuming every touch keeps the path label from reacting to taps.
        textview.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        textview.setText("Select NAS / SMB Share");

        // The scan starts at once, and mAsyncScanNAS is assigned here before any click or button
        // handler can cancel it.
        mAsyncScanNAS = new AsyncScanNAS();
        mAsyncScanNAS.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relists the current folder each time the activity returns; during the host scan
        // refreshFolder does nothing.
        refreshFolder();
    }

    public void clickListEntry(String entry) {

        if (bScanServer) {

            mAsyncScanNAS.cancel(true);
            bScanServer = false;

            rootFolder = "smb://" + entry + "/";

            try {
                System.setProperty("jcifs.smb.client.responseTimeout", "200000");
                ordner = new SmbFile(rootFolder, Util.getAuth(this));
                refreshFolder();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
            }


        } else {
            // go to sub dir
            this.pathSelectedFolder = entry;

            try {
                ordner = new SmbFile(ordner.getCanonicalPath() + this.pathSelectedFolder, Util.getAuth(activity));
                System.out.println(ordner.getServer());
                System.out.println(ordner.getCanonicalPath());
                System.out.println(ordner);
                refreshFolder();
            } catch (Exception e) {
                e.printStackTrace();
                Util.toastErrorLong(activity, e.toString());
            }

        }
    }

    // lädt den Verzeichnisinhalt der durchsuchten Dateien.
    private void refreshFolder() {
        // Lists only in folder mode and only once a folder exists, so calls made during the host
        // scan are ignored.
        if (!bScanServer && null != ordner) {

            // listFiles does network I/O, so it must run off the main thread into its own list.
            // The adapter's list is replaced by it on the UI thread. On error, the list is
            // refreshed anyway and may be empty.
            new Thread(new Runnable() {
                public void run() {
                    final ArrayList<String> names = new ArrayList<String>();
                    try {
                        SmbFile[] files = ordner.listFiles();

                        for (int i = 0; i < files.length; i++) {
                            names.add(files[i].getName());
                        }
                        Collections.sort(names, new FileStringComparator());
                    } catch (Exception e) {
                        System.out.println("refreshFolder:Err Reading " + ordner);
                        e.printStackTrace();
                        Util.toastMessage(activity, e.toString());
                    }
                    textview.post(new Runnable() {
                        public void run() {
                            fileList.clear();
                            fileList.addAll(names);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

            }).start();

            textview.setText("Please Select your Video Folder, e.g. 'Public/Shared Videos/'");

        }
    }

    private void back() {
        // While hosts are still listed, Back stops the scan and leaves.
        if (bScanServer) {
            mAsyncScanNAS.cancel(true);
            activity.finish();
        } else {
            try {
                // At the share root Back closes the activity; anywhere else it moves ordner to its
                // parent and relists, so repeated Back walks up to the root, and any error also
                // closes the activity.
                if (rootFolder.equals(ordner.getCanonicalPath())) {
                    activity.finish();
                } else {
                    ordner = new SmbFile(ordner.getParent(), Util.getAuth(activity));
                    System.out.println(ordner.getServer());
                    System.out.println(ordner.getCanonicalPath());
                    System.out.println(ordner);
                    refreshFolder();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.toastErrorLong(activity, e.toString());
                activity.finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release and consumed, so leaving goes only through back().
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public void buttonOk(View view) {

        // Does nothing until a host has been picked.
        if (ordner != null) {

            try {
                // NAS_NR selects the NAS slot to write: 0 uses the plain keys, and any other
                // number n is appended to each key, e.g. "preference_nas2" for 2.
                int preferenceNr = getIntent().getExtras().getInt("NAS_NR");
                ordner = new SmbFile(ordner.getCanonicalPath(), Util.getAuth(activity));

                SharedPreferences wmbPreference = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = wmbPreference.edit();

                String cannonicalPath = ordner.getCanonicalPath();
                String rootF = "smb://" + ordner.getServer() + "/";
                String rootRest = cannonicalPath.substring(rootF.length());
                if (preferenceNr == 0) {
                    editor.putString("preference_nas", cannonicalPath).commit();
                    editor.putString("preference_nas_ip", ordner.getServer()).commit();
                    editor.putString("preference_nas_rootfolder", rootRest).commit();
                } else {
                    editor.putString("preference_nas" + preferenceNr, cannonicalPath).commit();
                    editor.putString("preference_nas_ip" + preferenceNr, ordner.getServer()).commit();
                    editor.putString("preference_nas_rootfolder" + preferenceNr, rootRest).commit();
                }
                // The activity closes only after all three values are committed; on an exception
                // the error is toasted and it stays open.
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
                Util.toastErrorLong(activity, e.toString());
            }

        }
    }

    private AsyncScanNAS mAsyncScanNAS;

    public void buttonCancel(View view) {
        // Cancels the scan before closing so the probe loop stops at its next isCancelled check.
        mAsyncScanNAS.cancel(true);
        activity.finish();
    }

    /**
     * Publishes the name of each host it finds as progress, so names appear in the list while the
     * scan is still running.
     */
    public class AsyncScanNAS extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            serviceScanner();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            fileList.add(values[0]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            // A last refresh after the loop; the entries were already added in onProgressUpdate,
            // and AsyncTask skips this call when the task was cancelled.
            adapter.notifyDataSetChanged();
        }

        public ArrayList<InetAddress> serviceScanner() {

            servers = new ArrayList<InetAddress>();
            // An empty address from wlan0 is taken to mean no WLAN and ends the scan with an empty
            // list.
            String ip = NetUtil.getIpAddress("wlan0");
            if ("".equals(ip)) {
                System.out.println("No WLAN");
                Util.toastMessageLong(activity, "No WLAN");
                return servers;
            }

            // Keeps the first three parts of the address, so for w.x.y.z the probed hosts are
            // w.x.y.1 to w.x.y.254.
            String subnet = ip.substring(0, ip.lastIndexOf("."));
            subnet = subnet + ".";

            // probe every host of the subnet for an open SMB port
            for (int i = 1; i < 255; i++) {
                String host = subnet + i;
                Socket s = new Socket();
                try {
                    // Checked before each connect, so a cancel takes effect within one probe.
                    if (isCancelled()) {
                        System.out.println("isCancelled()");
                        return servers;
                    }
                    // Waits at most 50 ms per host; a refused or timed-out connect throws into the
                    // empty catch, so that host is skipped.
                    s.connect(new InetSocketAddress(host, 445), 50);
                    System.out.println("SMB on " + host + " == " + s.getInetAddress().getHostName());
                    servers.add(s.getInetAddress());
                    // The host is added to the list in onProgressUpdate, which runs on the UI thread.
                    publishProgress(s.getInetAddress().getHostName());
                } catch (Exception e) {
                } finally {
                    // The socket is closed whether or not the connect succeeded; errors from close
                    // are ignored.
                    try {
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }
            return servers;
        }
    }

}
