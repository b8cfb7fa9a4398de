/*
 * Provides test buttons that send commands to a media player through the BoxeeRpcJson client:
 * playing a few fixed media addresses, querying player state and time, quitting, pinging, and
 * opening a separate control screen. Each handler starts its own thread for the call. It then
 * writes the reply into text_message through setTextMessage, or shows the exception as a toast.
 * Both helpers post to the UI thread, and all handlers share the one client created in onCreate.
 */
package de.lorbelio.nfobrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.lorbelio.nfobrowser.util.BoxeeRpcJson;

public class BoxeeActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and used from every worker thread the handlers start.
     */
    BoxeeRpcJson bBoxxeeRpcJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        if (MyPreferenceActivity.getTheme(this) > 0) setTheme(R.style.Theme_MyLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boxee);


        bBoxxeeRpcJson = new BoxeeRpcJson(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Asks the player to play a fixed web video address. The call runs on a new thread so it stays
     * off the UI thread.
     */
    public void showJsonPlayYouTubeOhneFlash(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.xbmcPlay("http://www.youtube.com/watch?v=RneLIxk2bKA");
                    setTextMessage(msg);
                } catch (Exception e) {
                    // Failures are logged and toasted, and the message view keeps its previous
                    // text.
                    e.printStackTrace();
                    toastMessage(e.toString());
                }
            }
        }).

                start();
    }

    public void showJsonPlayYouTube(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.xbmcPlay("http://www.youtube.com/watch?v=8UjcqCx1Bvg");
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastMessage(e.toString());
                }
            }
        }).

                start();
    }

        /**
         * Same pattern, with a plain web page address passed to xbmcPlay.
         */
        public void showJsonPlayHtml(View view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = bBoxxeeRpcJson.xbmcPlay("http://www.heise.de");
                        setTextMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toastMessage(e.toString());
                    }
                }
            }).

                    start();
        }


        /**
         * simpleCommand sends only a method name; this one asks which players are active.
         */
        public void showJsonStatus(View view) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.simpleCommand("Player.GetActivePlayers");
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastMessage(e.toString());
                }
            }
        }).

                start();
    }

        /**
         * Queries the video player state by method name.
         */
        public void showJsonVideoStatus(View view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = bBoxxeeRpcJson.simpleCommand("VideoPlayer.State");
                        setTextMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toastMessage(e.toString());
                    }
                }
            }).

                    start();
        }

        public void showJsonPlayTime(View view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = bBoxxeeRpcJson.simpleCommand("VideoPlayer.GetTime");
                        setTextMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toastMessage(e.toString());
                    }
                }
            }).start();
        }


        /**
         * Sends a quit command to the player; any reply is shown like the others.
         */
        public void showJsonXbmcQuit (View view){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = bBoxxeeRpcJson.simpleCommand("XBMC.Quit");
                        setTextMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toastMessage(e.toString());
                    }
                }
            }).

                    start();
        }

         /**
          * Plays a fixed file on a network share; the path is passed as is, spaces included.
          */
         public void showJsonPlayMaya(View view){
                     new Thread(new Runnable() {
                    @Override
                public void run() {
                        try {
                         String msg = bBoxxeeRpcJson.xbmcPlay("nfs://nas.example/nfs:/Public/Shared Videos/1_kinder/Die Biene Maja/Die Biene Maja - 044 - Von der Maulwurfsgrille, die keiner zum Freund haben wollte.avi");
                   setTextMessage(msg);
                   } catch (Exception e) {
                        e.printStackTrace();
                        toastMessage(e.toString());
                    }
                }
        }).

        start();
    }


        public void showJsonPlayDrache ( View view){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.xbmcPlay("nfs://nas.example/nfs:/Public/videos_family/family/haensel.und.graetel.ts.avi");
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastMessage(e.toString());
                }
            }
        }).

                start();
    }


        /**
         * Checks that the player answers through pingToSocket and shows its reply unchanged.
         */
        public void showJsonPing (View view){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = bBoxxeeRpcJson.pingToSocket();
                    setTextMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastMessage(e.toString());
                }
            }
        }).

                start();
    }


    @Override
        public boolean onCreateOptionsMenu (Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.boxee, menu);
        return true;
    }

        /**
         * Worker threads must not touch views, so the text update is posted to the UI thread; the
         * view is looked up on each call.
         */
        private void setTextMessage(final String Text){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.text_message)).setText(Text);
            }
        });

    }
    private void toastMessage(final String Text){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This inner post is already on the UI thread, so runOnUiThread runs it at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BoxeeActivity.this, Text, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

    }


        /**
         * Opens the separate control screen; no client state is handed over.
         */
        public void showBoxeeSteuerung (View view){

        startActivity(new Intent(this, BoxeeSteuerungActivity.class));
    }

}
