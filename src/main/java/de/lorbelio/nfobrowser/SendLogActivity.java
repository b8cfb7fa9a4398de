/*
 * Collects the recorded errors into one text with a newline after each when the screen is created,
 * shows it selectable in a scroll view under a send button, and hands that same text to a share
 * chooser on tap. The title counts the errors with a second call to Util.getLastErrors, so the
 * text and the count come from separate reads.
 */
package de.lorbelio.nfobrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.util.Util;

/**
 * Shows the errors recorded in Util, one per line, and sends them as plain text.
 */
public class SendLogActivity extends AppCompatActivity {

  /**
   * Built once in onCreate and read by sendLog, so a send carries the errors as they stood when
   * the screen opened, not any recorded later.
   */
  private String logText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate so the views use it.
    if (MyPreferenceActivity.getTheme(this) > 0) {
      setTheme(R.style.Theme_MyLight);
    }
    super.onCreate(savedInstanceState);

    StringBuilder sb = new StringBuilder();
    for (String fehler : Util.getLastErrors()) {
      sb.append(fehler).append("\n");
    }
    logText = sb.toString();

    Button button = new Button(this);
    button.setText("Send Log");
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendLog();
      }
    });
    TextView text = new TextView(this);
    // An empty error list gives the empty string, so the view shows "No Errors" while sendLog
    // still sends an empty text.
    text.setText(logText.length() == 0 ? "No Errors" : logText);
    text.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(text);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(button);
    layout.addView(scroll);
    setContentView(layout);

    getSupportActionBar().setTitle("Log (" + Util.getLastErrors().size() + " Errors)");
  }

  public void sendLog() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Log");
    sendIntent.putExtra(Intent.EXTRA_TEXT, logText);
    sendIntent.setType("text/plain");
    startActivity(Intent.createChooser(sendIntent, "Send Log"));
  }
}
