/*
 * SMB file browser that starts at the share stored in the "preference_nas" preference. Folders are
 * listed with jcifs on a worker thread, sorted with FileStringComparator, and shown through an
 * ArrayAdapter over the static fileList. ordner holds the current folder. An entry whose name
 * contains "/" is opened as a folder; any other entry opens a dialog to play it remotely or
 * locally. The path label and the back key go up one level at a time and close the activity at the
 * root. Without a configured share, the preferences screen opens instead.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.util.FileStringComparator;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;
import java.util.Collections;

import jcifs.smb.SmbFile;

public class FileBrowseActivity extends ParentActivity {
	private ListView listview;
	private TextView textview;
	/**
	 * A static list shared by all instances and refilled on the UI thread with the background
	 * listing of refreshFolder.
	 */
	private static final ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * Static share root. clickFolderUp stops going up only when the current canonical path equals
	 * this string exactly.
	 */
	static String rootFolder =null;


	ArrayAdapter<String> adapter = null;
	private Activity activity = this;
	/**
	 * Current folder; it stays null until the share is opened. Every navigation step builds a new
	 * SmbFile from its canonical path.
	 */
	SmbFile ordner = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this) > 0) {
			this.setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browse);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_filebrowser);

		final SharedPreferences sharedPreferences = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", Activity.MODE_PRIVATE);
		// The previous static value is the default, so a missing preference keeps the value from
		// an earlier instance (null on first start).
		rootFolder = sharedPreferences.getString("preference_nas", rootFolder);

		Util.setActivity(this);

		textview = (TextView) findViewById(R.id.textPath);
		listview = (ListView) findViewById(R.id.filesListView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,  fileList);
		new ArrayAdapter<String>(this,  R.layout.activity_file_browse, R.id.filesListView, fileList);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					String item = (String)adapterView.getAdapter().getItem(position);
					clickListEntry(item);
				} catch (Exception e) {
					e.printStackTrace();
					Util.toastMessage(activity, e.toString());
				}
			}
		});
		textview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				clickFolderUp();
				return true;
			}
		});
		// This early return also skips myCreate.
		if (rootFolder==null){
		    startActivity(new Intent(this, MyPreferenceActivity.class));
		    return;
		}
		try {
			if (!Util.checkWlan()) {
				finish();
				return;
			}

			ordner = new SmbFile(rootFolder, Util.getAuth(this));
			refreshFolder();

		} catch (Exception e) {
			e.printStackTrace();
			Util.toastMessage(activity, e.toString());
		}
		myCreate();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// The back key is consumed on both down and up but acts only on up, so one press goes up
		// exactly one level.
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
			if(event.getAction()==KeyEvent.ACTION_UP) {
				clickFolderUp();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * Thread -> Liste in UI Thread aktualisieren
	 */
	private void refreshFolder() {
		if (ordner==null) return;
		Thread thread = new Thread(new Runnable(){
			public void run(){
				// The listing is made off the UI thread into its own list; the adapter's list is
				// replaced by it in the posted runnable on the UI thread.
				final ArrayList<String> names = new ArrayList<String>();
				try {
					// If the listing throws, the names collected so far are still shown, unsorted,
					// and an immediate failure shows an empty list.
					SmbFile[] files = ordner.listFiles();
					for (int i = 0; i < files.length; i++) {
						names.add(files[i].getName());
					}
					Collections.sort(names, new FileStringComparator());
				} catch(Exception e) {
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
		});
		thread.start();
		// The label changes at once on the calling thread; the list follows later from the worker.
		textview.setText(ordner.getCanonicalPath());
	}

	/**
	 * Set by clickListEntry before showDialog and read by the dialog listener at click time.
	 */
	private String pathSelectedFile = null;

	@Override
	public Dialog onCreateDialog(int id) {
		// The "Play on" dialog is the same for any id. Choice 2 (Cancel) only closes it. Because
		// the listener reads pathSelectedFile when clicked, a reused dialog plays the file that is
		// currently selected.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Play on");
		CharSequence[] items = {"TV / Boxee", "Android", "Cancel"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (which == 0) {
						Util.playRemote(pathSelectedFile);
					} else if (which == 1) {
						Util.playLokal(pathSelectedFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.toastErrorLong(activity, "Ups, " + e);
				}
			}
		});
		return builder.create();
	}

	public void clickListEntry(String item) {
		if (ordner==null) return;
		if (item==null) return;

		// jcifs returns folder names with a trailing "/", so a name without one is treated as a
		// file.
		if (!item.contains("/")) {
			pathSelectedFile = ordner.getCanonicalPath() + item;
			showDialog(42);
			return;
		}
		try {
			ordner = new SmbFile(ordner.getCanonicalPath() + item, Util.getAuth(this));
			refreshFolder();
		} catch (Exception e) {
			e.printStackTrace();
			Util.toastMessage(activity, e.toString());
		}


	}

	public void clickFolderUp()	{
		// No folder open (no share, or opening it failed): nothing is above, so the browser closes.
		if (ordner == null) {
			finish();
			return;
		}
		String aktOrdner = ordner.getCanonicalPath();
		if (rootFolder.equals(aktOrdner)) {
			finish();
			return;
		}
		// Starting the search at length-2 skips the trailing slash. For ".../a/b/" it finds the
		// slash before "b" and keeps ".../a/".
		int end = aktOrdner.length()-2;
		int pos = aktOrdner.lastIndexOf('/', end);
		aktOrdner = aktOrdner.substring(0, pos+1);
		try {
			ordner = new SmbFile(aktOrdner, Util.getAuth(this));
			refreshFolder();
		} catch (Exception e) {
			e.printStackTrace();
			Util.toastMessage(activity, e.toString());
		}
	}
}
