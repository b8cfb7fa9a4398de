/*
 * Guides the user through pairing with a media box through the BoxeeRpcJson client. One button
 * sends the first pairing challenge. Another asks for the ID shown on the box and sends it as the
 * second response. A ping reports success when the box answers pong. Every network call runs on
 * its own thread and shows its reply or exception text in text_message.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.lorbelio.nfobrowser.util.BoxeeRpcJson;
import de.lorbelio.nfobrowser.util.Util;

public class BoxeePairingActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous runnables can reach the activity as a context.
     */
    private Activity activity = this;
    private Handler handler = null;

    BoxeeRpcJson bBoxxeeRpcJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MyPreferenceActivity.getTheme(this) > 0) setTheme(R.style.Theme_MyLight);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boxee_pairing);


        // This is only a warning; the pairing buttons stay usable when another TV target is
        // configured.
        if (!MyPreferenceActivity.isBoxxeeTvTarget(activity)) {
        Util.toastMessageLong(this, "BoxxeeBox must be set as Target for TV Connected Device! Check your Settings");
        }
        // Created on the UI thread, so anything posted to it from a worker thread runs there.
        handler = new Handler();

        bBoxxeeRpcJson = new BoxeeRpcJson(this);
    }


    /**
     * Sends the first pairing challenge and shows the reply as returned.
     */
    public void showStartPairing(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.firstPairChallengeSocket();
                    setTextMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Util.toastMessage(activity, e.toString());
                    setTextMessage(e.toString());
                }
            }
        }).

                start();
    }


    /**
     * The worker thread only posts back to the UI thread, where the ID dialog is built and shown;
     * the network step happens later in sendCommitPairing.
     */
    public void showCommitPairing(View view) {
        Runnable commitTask = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                        alert.setTitle("Boxee ID");
                        alert.setMessage(activity.getString(R.string.pairing_id));

                        // Set an EditText view to get user input
                        final EditText input = new EditText(activity);
                        alert.setView(input);

                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Whatever was typed, including an empty string, is passed on
                                // without checks.
                                String value = input.getText().toString();
                                sendCommitPairing(value);
                            }
                        });

                        alert.setNegativeButton(activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                });

                        alert.show();

                    }
                });
            }
        };
        new Thread(commitTask).start();
}

    /**
     * Called from the dialog on the UI thread, so the pairing response is sent on a new thread.
     */
    public void sendCommitPairing(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.secondPairResponseSocket(code);
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.toastMessage(activity, e.toString());
                    setTextMessage(e.toString());
                }
            }
        }).

                start();
    }


    public void showJsonPing(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.pingToSocket();
                    // The literal is compared first so a null reply does not throw; only an exact
                    // pong adds the success text.
                    if ("pong".equals(msg)) {
                        msg += " - " + activity.getString(R.string.pairing_success);
                    }
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.toastMessage(activity, e.toString());
                    setTextMessage(e.toString());
                }
            }
        }).

                start();
    }



    /**
     * Posts the view update to the UI thread because every caller runs on a worker thread.
     */
    private void setTextMessage(final String Text){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.text_message)).setText(Text);
            }
        });

    }

}
