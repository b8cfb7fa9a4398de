/*
 * Lists the UPnP server candidates passed in the intent extra "upnpServiceReferenzen". Tapping one
 * saves its id as the service reference through MyPreferenceActivity and closes the screen. The
 * screen that opened it reads that reference back in its onResume. If the extra is absent, no
 * adapter is set and the list stays blank.
 */
package de.lorbelio.nfobrowser.upnp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;

import java.util.ArrayList;

public class SelectUpnpServerActivity extends Activity
{
    private ListView listview;
    /**
     * Replaced by the list from the intent extra each time onCreate runs.
     */
    private static ArrayList<UpnpEintrag>  upnpServiceReferenzen = new ArrayList<UpnpEintrag>();

    private TextView textview;
    ArrayAdapter<UpnpEintrag> adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this)>0)
            this.setTheme(R.style.Theme_MyLight);
        super.onCreate(savedInstanceState);

        final Activity activity = this;

        setContentView(R.layout.activity_smb_scan);

        textview = (TextView) findViewById(R.id.textPath);
        textview.setText("There is more than one UPnP Server on your NAS. Please select your UPnP Video File Server");

        listview = (ListView) findViewById(R.id.filesListView);
        
        Intent myintent = getIntent();
        if (myintent==null){
            System.out.println("getIntent() == null");
            return;
        }
        // The unchecked cast relies on the sender putting an ArrayList of UpnpEintrag under this
        // key, as ScanUpnpServerActivity does.
        upnpServiceReferenzen = (ArrayList<UpnpEintrag>) this.getIntent().getSerializableExtra("upnpServiceReferenzen");
		if (upnpServiceReferenzen==null) {
			System.out.println("upnpServiceReferenzen ist null");
			return;
		}

        // An empty list is only logged; the adapter then shows nothing to pick.
        if (upnpServiceReferenzen.size()==0)
            System.out.println("upnpServiceReferenzen ist leer");

        adapter = new ArrayAdapter<UpnpEintrag>(this,
                android.R.layout.simple_list_item_1, upnpServiceReferenzen);
        listview.setAdapter(adapter);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				UpnpEintrag entry = (UpnpEintrag) parent.getAdapter().getItem(position);
				// entry.id holds the "udn/serviceId" ContentDirectory reference built by the
				// scanning screen.
				MyPreferenceActivity.saveUpnpServiceReferenz(activity, entry.id);
                activity.finish();
            }
        });
    }

    /**
     * Closes without saving, so the calling screen's next scan finds no new choice from here.
     */
    public void buttonCancel(View view) {
        finish();
    }

    /**
     * Behaves the same as cancel: only a list tap stores a choice.
     */
    public void buttonOk(View view) {
        finish();
    }

}
