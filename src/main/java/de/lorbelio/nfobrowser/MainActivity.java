/*
 * Start screen with a left navigation drawer and handler methods that each launch one other
 * screen. Its options menu covers settings, scanning, logs, statistics, info, remote shutdown and
 * control. onCreate fills the drawer from a NavigationDrawerAdapter and sends the tapped entry's
 * ID to selectItem. It also reports how many errors have been logged, then calls myCreate. The
 * back key first closes an open drawer and otherwise goes through endeMitAbfrageWennScan instead
 * of the default finish.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorbelio.nfobrowser.util.BoxeeRpcJson;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.NavigationDrawerAdapter;
import de.lorbelio.nfobrowser.util.Util;


public class MainActivity extends ParentActivity {

  private ListView mListLeft = null;
  /**
   * Kept so the anonymous listeners and the shutdown thread can use this activity as their
   * context.
   */
  private Activity activity = null;

  @Override
  protected void onCreate( Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_main);
 
    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_main);


    activity = this;
    
    mListLeft = (ListView)findViewById(R.id.mainlisteLeft);
    NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this,
        "LEFT");
    mListLeft.setAdapter(adapter);

    mListLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // The entry's own ID, not the row position, decides which action selectItem takes.
        NavigationDrawerAdapter.NavDrawerLineEntry navDrawerLineEntry = (NavigationDrawerAdapter.NavDrawerLineEntry)mListLeft.getAdapter().getItem(position);
        selectItem(navDrawerLineEntry.ID);
      }
    });
   
    int size = Util.getLastErrors().size();
    // Nothing is shown when no errors were logged.
    if (size > 0) {
      Util.toastMessage(activity,"Err Count: " + size );
    }


    // Called last, once the drawer layout and its list exist.
    myCreate();
  }


  public void showGenres(View view) {
    Intent intent = new Intent(this, GenreActivity.class);
    startActivity(intent);
  }

  public void showGrid(View view) {
    Intent intent = new Intent(this, GridActivity.class);

    // Clears any genre selection held in GlobalMovie before the grid opens.
    GlobalMovie.setSelectedGenre(null);

    startActivity(intent);
  }

  public void showBoxeeView(View v) {
    Intent intent = new Intent(this, BoxeeActivity.class);
    startActivity(intent);

  }
  
  /**
   * The View argument is not used, which lets the options menu call this with null.
   */
  public void showBoxeeSteuerung(View v) {
    Intent intent = new Intent(this, BoxeeSteuerungActivity.class);
    startActivity(intent);
  }
  
  public void showHelp(View v) {
    Intent intent = new Intent(this, HelpActivity.class);
    startActivity(intent);
  }

 
  public void showMyList(View v) {
    Intent intent = new Intent(this, MyListActivity.class);
    
    
    startActivity(intent);
  }
 
  public void showFileBrowse(View v) {
    Intent intent = new Intent(this, FileBrowseActivity.class);
    startActivity(intent);
  }
 
  public void showTest(View v) {
    Intent intent = new Intent(this, RvListActivity.class);
    startActivity(intent);
  }

  /**
   * Dialog id that onCreateDialog maps to an indeterminate, cancelable progress dialog.
   */
  private final static int DIALOG_PROGRESS_KEY = 1;

  @Override
  protected Dialog onCreateDialog( int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_PROGRESS_KEY:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.main_progress_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        dialog = progressDialog;
        break;
      default:
        // Any other id yields no dialog.
        dialog = null;
    }
    return dialog;
  }

  /**
   * Asks for confirmation first. Yes sends the shutdown request on a new background thread so the
   * UI thread does not wait for it, and No only closes the dialog.
   */
  public void menuShutdown() {
    
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle(getString(R.string.main_shutdown_title));
    alertDialog.setMessage(getString(R.string.main_shutdown_message));
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
        new DialogInterface.OnClickListener() {
            public void onClick(
                DialogInterface dialog, int which) {

              // Send the shutdown request off the UI thread
              Runnable proc = new Runnable() {

                public void run() {
                  // Uses the activity field because this runs on a separate thread, outside the
                  // click listener.
                  new BoxeeRpcJson(activity).ShutDown();
                }
              };
              new Thread(proc).start();
            }
          });

    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
        new DialogInterface.OnClickListener() {
            public void onClick(
                DialogInterface dialog, int which) {
            }
          });
    alertDialog.show();
  }



  @Override
  public boolean onCreateOptionsMenu( Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);

    return true;
  }

 
  /**
   * Every case breaks rather than returning, so each selection also reaches the superclass and its
   * result is returned.
   */
  @Override
  public boolean onOptionsItemSelected( MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_settings:
          startActivity(new Intent(this, MyPreferenceActivity.class));
          // Closes the start screen once the preferences are opened, so back from the preferences
          // does not return to this instance.
          finish();
          break;

      case R.id.menu_ende:
        endeMitAbfrageWennScan();
        break;

      case R.id.menu_scannas:
        askScanService();
        break;

      case R.id.menu_log:

        startActivity(new Intent(this, SendLogActivity.class));
        break;

      case R.id.menu_send:

        startActivity(new Intent(this, EingangActivity.class));
        break;

      case R.id.menu_statistik:

        startActivity(new Intent(this, StatistikActivity.class));
        break;

      case R.id.menu_info:

        menueInfo();
        break;

      case R.id.menu_shutdown:
          menuShutdown();
          break;

      case R.id.menu_steuerung:
          showBoxeeSteuerung(null);
          break;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            // A first back press only closes an open drawer.
            if (closeDrawerIfOpen()) {
              return true;
            }
            
            // Back is consumed here in every case, so the system never finishes the activity
            // itself on this key.
            endeMitAbfrageWennScan();
            return true;
            
          default:
          return super.onKeyUp(keyCode, keyEvent);
        }
    
  }



  

}
