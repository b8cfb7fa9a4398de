/*
 * Shows the bundled manual.html asset in a WebView. The options menu adds an entry that scrolls
 * back to the start, and the home button closes the screen. The theme comes from the preferences
 * before super.onCreate runs. A static reference to the running instance is set in onCreate and
 * cleared in onDestroy, but only while it still points to that instance.
 */
package de.lorbelio.nfobrowser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

  private WebView webView;
  protected static HelpActivity activity;

  @Override
  protected void onCreate( Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView for the views to use it; any
    // positive value selects the light theme.
    int theme = MyPreferenceActivity.getTheme(this);
    if (theme>0) {
      setTheme(R.style.Theme_MyLight);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    webView = (WebView) findViewById(R.id.webview);

    activity = this;
    
    getSupportActionBar().setTitle("Help");

    setHomeButtonActive();

    webView.loadUrl("file:///android_asset/manual.html");
  }

  @Override
  protected void onDestroy() {
    // The static reference must not keep a destroyed screen and its WebView.
    if (activity == this) {
      activity = null;
    }
    super.onDestroy();
  }
  
  public void setHomeButtonActive() {
    // On older versions the home button stays disabled, so only the back key leaves the screen.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    getSupportActionBar().setHomeButtonEnabled(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu) {
    getMenuInflater().inflate(R.menu.help, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item) {
    switch (item.getItemId()) {
      case R.id.top:
        // Jumps back to the start of the manual.
        webView.scrollTo(0, 0);
        return true;
  
    case android.R.id.home:
      finish();
      return true;
      	
      default:
        break;
    }

    // Items not handled above go to the superclass.
    return super.onOptionsItemSelected(item);
  }

}
