/*
 * Remote-control screen for a TV target. Each button checks the preferences and either sends a
 * JSON command through BoxeeRpcJson on a new thread or calls a UPnP helper in Util. Playback state
 * (time text, title, percentage, length) lives in fields that worker threads fill; refresh()
 * copies those fields into the views on the UI thread, reached by posting to the time TextView.
 * Swipes on the layout become relative mouse clicks, a single tap re-reads the play status, and
 * releasing the seek bar seeks to the chosen percentage. The handlers rely on boxeeRpcJson and
 * mSeekBar being set in onCreate.
 */
package de.lorbelio.nfobrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.BoxeeRpcJson;
import de.lorbelio.nfobrowser.util.Util;

public class BoxeeSteuerungActivity extends AppCompatActivity implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Last play-time text read from the device. It stays "." until the first read and is shown by
	 * refresh().
	 */
	private String strLaufzeit = ".";
	/**
	 * Position in percent. It is written by worker threads, by the seek bar listener and by
	 * refresh(String, String, int, long), and it is drawn as the seek bar progress.
	 */
	private int intLaufzeitPercent = 0;
	/**
	 * Media length, used as seconds by sendFromSeekBar. It is set only through refresh(String,
	 * String, int, long); while it is 0, UPnP seeking does nothing.
	 */
	private long longLaenge = 0;
	private String strVideoTitel = ".";
	private Activity activity = null;

	BoxeeRpcJson boxeeRpcJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views get
		// the light style.
		if (MyPreferenceActivity.getTheme(this) > 0) {
			this.setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boxee_steuerung);
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_boxee_steuerung);
		activity = this;
		// Without WLAN the screen closes before the UPnP connection and the JSON client are
		// created.
		if (!Util.hasWlan(this, true)) {
			finish();
			return;
		}
		BrowserUpnpService.initUpnpConnection(getApplicationContext());
		boxeeRpcJson = new BoxeeRpcJson(this);
		// Create Swipe Gesture
		final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
		// All touches on the layout pass through the detector. Because onDown returns true, the
		// detector reports ACTION_DOWN as consumed, so the layout keeps receiving the move and up
		// events that a fling needs.
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});

		// Seekbar
		mSeekBar = (SeekBar)findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		hideActionBar();
	}


	/**
	 * Hide ActionBar on Android > = 3.0
	 */
	private void hideActionBar() {
		// If ActionBar is available, hide it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null) {
				getActionBar().hide();
				getSupportActionBar().hide();
			}
			if (getSupportActionBar()!=null)getSupportActionBar().hide();
		}
	}

	/**
	 * Send Json-Command
	 * @param strCommand Xbmc Command
	 * @param bRefresh Wenn true, danach Laufzeit des Videos abrufen
	 */
	public void sendCommand(final String strCommand, final boolean bRefresh) {
		final TextView textView = (TextView) findViewById(R.id.text_movie_time);
		// The network calls must run off the UI thread. The order is: the command, then the time,
		// then the percentage, and the percentage is read only when the time is non-empty, so an
		// empty time keeps the old percentage.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					boxeeRpcJson.simpleCommand(strCommand);
					if (bRefresh) {
						strLaufzeit = boxeeRpcJson.laufzeitVideo();
						if (!"".equals(strLaufzeit)) {
							intLaufzeitPercent = boxeeRpcJson.getPercentage();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.toastMessage(activity, e.toString());
				}
				// The redraw is posted even when the command threw, so it shows whatever the
				// fields still hold.
				if (bRefresh) {
					textView.post(new Runnable() {
						public void run() {
							refresh();
						}
					});
				}
			}
		}
		);
		thread.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The status is re-read each time the screen comes to the front.
		showJsonStatus(findViewById(R.id.text_movie_time));
	}

	/**
	 * Ask implement Device for Play-Status
	 * @param v
	 */
	public void showJsonStatus(View v) {
		final TextView textView = (TextView) findViewById(R.id.text_movie_time);
		// For a UPnP target Util writes into the text view itself. For XBMC/Boxee a thread reads
		// the values. Any other target gets no status.
		if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpGetPositionInfo(this, textView);
		} else if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						strLaufzeit = boxeeRpcJson.laufzeitVideo();
						// Title and percentage are read only for a real time, meaning one that is
						// neither empty nor the text "null". The check at 142 repeats this test,
						// so such a reply leaves the views unchanged.
						if (!"".equals(strLaufzeit) && !"null".equals(strLaufzeit)) {
							strVideoTitel = boxeeRpcJson.titelVideo();
							intLaufzeitPercent = boxeeRpcJson.getPercentage();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Util.toastMessage(activity, e.toString());
					}
					textView.post(new Runnable() {
						public void run() {
							if (!"".equals(strLaufzeit) && !"null".equals(strLaufzeit)) {
								refresh();
							}

						}
					});
				}
			}
			);
			thread.start();
		}
	}

	/**
	 * Send mouse-click to Device
	 *
	 * @param x
	 * @param y
	 */
	public void sendMouseclick(final int x, final int y) {
		// x and y are passed unchanged to mouseClick. Swipes pass ±MOUSE_CLICK_DISTANCE, and
		// buttonSkip passes a fixed point. The re-read time is stored but not shown until the next
		// refresh.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					boxeeRpcJson.mouseClick(x, y);
					strLaufzeit = boxeeRpcJson.laufzeitVideo();
				} catch (Exception e) {
					e.printStackTrace();
					Util.toastMessage(activity, e.toString());
				}
			}
		}
		);
		thread.start();
	}

	/**
	 * This is the only setter of longLaenge, the value that UPnP seeking needs; it stores all four
	 * values and then redraws.
	 */
	public void refresh(String pLaufzeit, String pTitel, int pLaufzeitPercent,
	                    long pLaenge) {
		strLaufzeit = pLaufzeit;
		strVideoTitel = pTitel;
		intLaufzeitPercent = pLaufzeitPercent;
		longLaenge = pLaenge;
		refresh();
	}

	/**
	 * Must run on the UI thread because it touches views. Setting the progress also triggers
	 * onProgressChanged, which writes the same value back.
	 */
	public void refresh() {
		TextView textView = (TextView) findViewById(R.id.text_movie_time);
		textView.setText(strLaufzeit);
		TextView titelView = (TextView) findViewById(R.id.text_movie_titel);
		titelView.setText(" " + strVideoTitel);
		mSeekBar.setProgress(intLaufzeitPercent);
	}

	/**
	 * Play/Pause Button
	 *
	 * @param view
	 */
	public void buttonPause(View view) {
		// Every button checks XBMC/Boxee first and sends an input command with a status refresh.
		// For UPnP, Up and Down have no function, Left and Right change speed, and Back and Home
		// stop playback.
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("VideoPlayer.PlayPause", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpPause();
		}
	}

	public void buttonUp(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Up", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.toastMessage(this, "No function");
		}
	}

	public void buttonLeft(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Left", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpSlower();
		}
	}

	public void buttonMid(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Select", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpPlay();
		}
	}

	public void buttonRight(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Right", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpFaster();
		}
	}

	public void buttonDown(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Down", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.toastMessage(this, "No function");
		}
	}

	public void buttonBack(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Back", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpStop();
		}
	}

	public void buttonHome(View view) {
		if (MyPreferenceActivity.isXbmcOrBoxxeeTvTarget(activity)) {
			sendCommand("Input.Home", true);
		} else if ( MyPreferenceActivity.isUpnpTvTarget(activity)) {
			Util.upnpStop();
		}
	}

    /**
     * Skip Button, mouse-click on Boxee only
     *
     * @param view
     */
    public void buttonSkip(View view) {
        // Only Boxee gets this click, sent through the same sendMouseclick path that swipes use.
        if (MyPreferenceActivity.isBoxxeeTvTarget(activity)) {
            sendMouseclick(800, 450);
        } else {
            Util.toastMessage(this, "No function");
        }
    }

	public void buttonTest(View view) {
	}

	/**
	 * Offset per swipe passed to mouseClick along one axis.
	 */
	private final static int MOUSE_CLICK_DISTANCE = 40;

	// On Swipe-Detect Mouseclick
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Movement in pixels a fling must exceed along one axis. Example: a drag from x=200 to
		 * x=150 moves 50 > 10, so it sends sendMouseclick(-40, 0).
		 */
		private static final int SWIPE_MIN_DISTANCE = 10;


		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e){
			showJsonStatus(null);
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here lets the detector go on to recognise single taps and flings.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
													 float velocityX, float velocityY) {
			// left <-> right, then up <-> down
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
				// The horizontal tests come first, so a fling from (100,100) to (85,300) moves 15
				// > 10 in x and counts as a left swipe even though it moved further in y.
				sendMouseclick(-MOUSE_CLICK_DISTANCE, 0);
				return true;
			}
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
				sendMouseclick(MOUSE_CLICK_DISTANCE, 0);
				return true;
			}
			else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
				sendMouseclick(0, -MOUSE_CLICK_DISTANCE);
				return true;
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
				sendMouseclick(0, MOUSE_CLICK_DISTANCE);
				return true;
			}
			return false;
		}
	}

	SeekBar mSeekBar;
	public void onStartTrackingTouch(SeekBar seekBar) {}
	/**
	 * Records every change, whether from the user or from refresh(); the seek command is sent only
	 * when the touch ends.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		intLaufzeitPercent = progress;
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		sendFromSeekBar(intLaufzeitPercent);
	}


	@SuppressLint("DefaultLocale")
	public void sendFromSeekBar(final int progress) {
		final TextView textView = (TextView) findViewById(R.id.text_movie_time);

		if (MyPreferenceActivity.isUpnpTvTarget(activity)) {
			if (longLaenge==0) return;
			// The multiplication happens before the division, in long arithmetic. Example:
			// progress 25 with longLaenge 5400 gives 1350 s, which is 0 h, 22 min (1350/60) and 30
			// s (1350%60), sent as "00:22:30".
			long targetSeconds = progress*longLaenge/100;
			long hours =targetSeconds/ 3600;
			long minutes = (targetSeconds % 3600) / 60;
			long seconds = targetSeconds % 60;
			Util.upnpSeek(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			return;
		}

		// For non-UPnP targets the device seeks by percent. A non-empty reply becomes the new time
		// text, and the redraw is posted in every case.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String result = boxeeRpcJson.seekPercentage(progress);
					if (!"".equals(result)) {
						strLaufzeit = result;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.toastMessage(activity, e.toString());
				}
				textView.post(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		}
		);
		thread.start();
	}


}
