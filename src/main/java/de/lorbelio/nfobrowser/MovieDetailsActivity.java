/*
 * Shows one movie from the shared GlobalMovie state: poster, technical info, genres and editable
 * fields, all filled by loadMovie from the current position in the global movie list. Horizontal
 * flings move that position back or forward and reload, and a single tap opens the picture-only
 * screen. The options menu leads to playback targets (BoxeeBox, XBMC/Kodi, up to five UPnP
 * renderers kept in shared preferences), web searches, tmdb lookup, picture download, rescan,
 * edit, delete and copy back to the NAS. Network work runs in AsyncTasks or plain threads, and
 * each result reaches the screen by calling loadMovie again, which re-reads
 * GlobalMovie.getAktuellesMovie(). Edit mode swaps the text views for edit fields and blocks
 * navigation, playback and the picture screen until the save dialog is confirmed.
 */
package de.lorbelio.nfobrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.WindowCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.markushi.ui.ChangeColorOfTvButton;

import de.lorbelio.nfobrowser.smb.ReadSmb;
import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.DtoTmDbFilmliste;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.LoadMovieFromTmDb;
import de.lorbelio.nfobrowser.util.StringUtil;
import de.lorbelio.nfobrowser.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jcifs.smb.SmbFile;

import org.jupnp.model.meta.RemoteDevice;

/**
 * mDrawerLayout, mTitle and myActionBar() are not declared in this class and come from
 * ParentActivity or its superclasses.
 */
public class MovieDetailsActivity extends ParentActivity {
	/**
	 * Turns touches on the scroll view and the background image into taps and flings for
	 * MyGestureListener.
	 */
	private GestureDetectorCompat mDetector;
	/**
	 * Used for local playback, sharing and the multi-file chooser in buttonPlay, buttonToBoxee,
	 * teileUrl and copyUrlToClipboard.
	 */
	private Util util = null;
	/**
	 * Same object as this; lets inner listeners and background tasks pass the activity as a
	 * Context without qualifying it.
	 */
	private Activity activity = null;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run on the main thread.
	 */
	private Handler handler = null;
	/**
	 * True from choosing the edit menu item until Save is confirmed; loadMovie reads it to choose
	 * between edit fields and text views, and navigation, playback and showNurBild return early
	 * while it is set.
	 */
	boolean mEditMode = false;
	/**
	 * Written by CallNetworkLoadTmdb.doInBackground and read in its onPostExecute on the UI
	 * thread.
	 */
	private List<DtoTmDbFilmliste> liste = null;
	// für suchen
	private View view = null;
	/**
	 * Shared input for two tasks: the title typed for the tmdb search and the picture source for
	 * CallNetworkLoadPicture. Each dialog sets it just before starting its task, which reads it in
	 * the background.
	 */
	private String searchString = null;
	/**
	 * Looked up in onCreateOptionsMenu; shown when editing starts and hidden again after saving.
	 */
	MenuItem menuSave;
	TextView textTitel;
	TextView textYear;
	TextView textPlot;
	TextView textGenres;
	TextView textRating;
	TextView textMpa;
	EditText editTitel;
	EditText editYear;
	EditText editPlot;
	EditText editRating;
	EditText editMpa;
	/**
	 * Null means the genre dialog's OK was not pressed since editing started; the save handler
	 * then leaves the stored genre rows alone.
	 */
	private ArrayList<String> mGenresToSave;
	/**
	 * Set whenever a box in the genre dialog is toggled.
	 */
	boolean bChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes super.onCreate
		// and setContentView.
		supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_details);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_movie_details);
		ScrollView sv = (ScrollView) findViewById(R.id.movieScrollView);
		activity = this;
		handler = new Handler();
		// Opens the UPnP connection so renderers found on the network can be listed in the options
		// menu.
		BrowserUpnpService.initUpnpConnection(getApplicationContext());
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		// Scroll view touches feed the gesture detector, which drives swipe navigation and the tap
		// to the picture screen.
		sv.setOnTouchListener(onTouchListener);

		textTitel = (TextView) findViewById(R.id.text_movie_title);
		editTitel = (EditText) findViewById(R.id.edit_movie_title);

		textYear = (TextView) findViewById(R.id.text_movie_year);
		editYear = (EditText) findViewById(R.id.edit_movie_year);

		textRating = (TextView) findViewById(R.id.text_movie_rating);
		textMpa = (TextView) findViewById(R.id.text_movie_mpa);
		editRating = (EditText) findViewById(R.id.edit_movie_rating);
		editMpa = (EditText) findViewById(R.id.edit_movie_mpa);

		textPlot = (TextView) findViewById(R.id.text_movie_outline);
		editPlot = (EditText) findViewById(R.id.edit_movie_outline);

		textGenres = (TextView) findViewById(R.id.text_movie_genres);
		// Genres have no edit field; in edit mode touching the label opens the genre checklist.
		// Returning false lets the touch continue to the view.
		textGenres.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEditMode)
					dialogGenreAuswahl();
				return false;
			}
		});

		myCreate();
		// util is created only when a movie was loaded. Otherwise the screen returns
		// to start.
		if (loadMovie()) {
			util = new Util(this);
		} else {
			Util.backToStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// damit button die richtige farbe bekommt
		ChangeColorOfTvButton ccFloat = new ChangeColorOfTvButton(this);
	}

	/**
	 * Fills the screen from GlobalMovie.getAktuellesMovie(), first building the global list in the
	 * user's sort order if it is still null. Returns false after a toast when there is no current
	 * movie. It is called again after every navigation, save, rescan and download, so each run
	 * resets the texts, the genre string and all visibilities rather than relying on earlier
	 * state.
	 */
	private boolean loadMovie() {
		int sortOrder = MyPreferenceActivity.getSortOrder(this);
		if (GlobalMovie.getAktuelleMoviesList() == null)
			GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(sortOrder));
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return false;
		}
		// Stores the id as the last viewed movie.
		MyPreferenceActivity.saveLastMovie(this, movie.id);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The poster box is 150 dp tall and two thirds as wide, a 2:3 portrait ratio; at density
		// 2.0 that gives 300 px high and (300*2)/3 = 200 px wide.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		int width = (height * 2) / 3;
		ImageView image = (ImageView) findViewById(R.id.imageView);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
		image.setLayoutParams(param);
		image.setAdjustViewBounds(true);
		// Hintergrundbild
		ImageView bild = (ImageView) findViewById(R.id.imageHintergrundBild);
		bild.setAdjustViewBounds(true);
		bild.setOnTouchListener(onTouchListener);

		// The cached poster name is the path with each slash turned into a dot plus "jpg", e.g.
		// "/Filme/Alien/" becomes ".Filme.Alien.jpg". CallNetworkLoadPicture writes to this same
		// name, which is how a downloaded picture shows up here.
		String dateiname = movie.fullpath.replaceAll("/", ".") + "jpg";
		File file = new File(MyPreferenceActivity.getMemForPics(activity) + "/" + dateiname);
		if (file.exists()) {
			// One decoded bitmap serves both as the poster and as the background picture.
			Bitmap poster = BitmapFactory.decodeFile(file.getAbsolutePath());
			image.setImageBitmap(poster);
			bild.setImageBitmap(poster);
		} else
			image.setImageResource(R.drawable.ic_launcher_small);
		mTitle = "";
		myActionBar().setTitle(mTitle);
		// The File line is added only when filesize is above 0, e.g. 700 and 95 give "File:
		// 700 MB  95 min"; the Video and Audio lines always appear, empty after the label when no
		// data is known, and the Subtitle line only when a language is set.
		String strVideoinfo = "";
		if (movie.filesize > 0) {
			strVideoinfo += "File:      " + movie.filesize + " MB";
			if (movie.duration > 0)
				strVideoinfo += "  " + movie.duration + " min";
			strVideoinfo += "\n";
		}
		strVideoinfo += "Video:  ";
		if (movie.width > 0)
			strVideoinfo += movie.width + "*" + movie.height;
		if (movie.videoCodec != null)
			strVideoinfo += "  " + movie.videoCodec;
		strVideoinfo += "\nAudio:  ";
		if (movie.channels != 0)
			strVideoinfo += movie.channels;
		if (movie.audioCodec != null)
			strVideoinfo += "  " + movie.audioCodec;
		if (movie.language != null)
			strVideoinfo += "  " + movie.language;
		strVideoinfo += "\n";
		if (movie.subtitleLanguage != null)
			strVideoinfo += "Subtitle: " + movie.subtitleLanguage;
		TextView textVideoinfo = (TextView) findViewById(R.id.text_video);
		textVideoinfo.setText(strVideoinfo);
		TextView textNas = (TextView) findViewById(R.id.text_nas);
		// nrNas is zero-based and shown one-based, so 0 reads "NAS 1".
		textNas.setText("NAS " + (movie.nrNas + 1));
		TextView textVerzeichnis = (TextView) findViewById(R.id.text_movie_fullpath);
		textVerzeichnis.setText(movie.fullpath);
		TextView textOrdner = (TextView) findViewById(R.id.text_movie_ordner);
		textOrdner.setText(movie.ordner);
		// The genre text is rebuilt from the genre table on every load, joined with ", ", e.g.
		// Action then Drama give "Action, Drama"; a movie without genre rows keeps null here.
		movie.genre = null;
		for (Genre gen : GlobalMovie.getGenreDb().getGenresByMovieId(movie.id)) {
			if (movie.genre == null)
				movie.genre = gen.genre;
			else
				movie.genre += ", " + gen.genre;
		}
		textGenres.setText(movie.genre);

		// Text and edit views get the same values, so switching into edit mode needs no copy step
		// and the edit fields start from the stored data.
		textTitel.setText(movie.title);
		editTitel.setText(movie.title);
		textYear.setText(movie.year);
		editYear.setText(movie.year);
		textPlot.setText(movie.plot);
		editPlot.setText(movie.plot);
		textRating.setText(movie.rating);
		textMpa.setText(movie.mpa);
		editRating.setText(movie.rating);
		editMpa.setText(movie.mpa);
		// Tastatur
		if (mEditMode) {
			editTitel.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams paramTastatur = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams paramYear = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams paramRating = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			editTitel.setLayoutParams(paramTastatur);
			editYear.setVisibility(View.VISIBLE);
			paramYear.addRule(RelativeLayout.RIGHT_OF, image.getId());
			editYear.setLayoutParams(paramYear);
			editPlot.setVisibility(View.VISIBLE);
			editPlot.setLayoutParams(paramTastatur);

			editRating.setVisibility(View.VISIBLE);
			paramRating.addRule(RelativeLayout.BELOW, R.id.text_info_rating);
			paramRating.addRule(RelativeLayout.RIGHT_OF, image.getId());
			editRating.setLayoutParams(paramRating);

			editMpa.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams paramMpa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			paramMpa.addRule(RelativeLayout.BELOW, R.id.edit_movie_rating);
			paramMpa.addRule(RelativeLayout.RIGHT_OF, image.getId());
			editMpa.setLayoutParams(paramMpa);

			textTitel.setVisibility(View.INVISIBLE);
			textYear.setVisibility(View.INVISIBLE);
			textPlot.setVisibility(View.INVISIBLE);
			textRating.setVisibility(View.INVISIBLE);
			textMpa.setVisibility(View.INVISIBLE);
		} else {
			editTitel.setVisibility(View.INVISIBLE);
			editYear.setVisibility(View.INVISIBLE);
			editPlot.setVisibility(View.INVISIBLE);
			editRating.setVisibility(View.INVISIBLE);
			editMpa.setVisibility(View.INVISIBLE);
			textTitel.setVisibility(View.VISIBLE);
			textYear.setVisibility(View.VISIBLE);
			textPlot.setVisibility(View.VISIBLE);
			textRating.setVisibility(View.VISIBLE);
			textMpa.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Stays put at position 0; otherwise moves the global position back by one and reloads.
	 */
	private void previousEntry() {
		if (mEditMode)
			return; // im edit Modus nicht
		int nr = GlobalMovie.getAktuellePosition();
		if (nr == 0)
			return;
		nr--;
		GlobalMovie.setAktuellePosition(nr);
		loadMovie();
	}

	/**
	 * Stops when the next index would equal the list size, e.g. with 10 movies at position 9
	 * nothing happens. Also used after deleting a movie to show the following one.
	 */
	private void nextEntry() {
		if (mEditMode)
			return; // im edit Modus nicht
		int nr = GlobalMovie.getAktuellePosition();
		if (GlobalMovie.getAktuelleMoviesList() == null)
			return;
		nr++;
		if (GlobalMovie.getAktuelleMoviesList().size() == nr)
			return;
		GlobalMovie.setAktuellePosition(nr);
		loadMovie();
	}

	/**
	 * Maps a single tap to the picture screen and a mostly horizontal fling faster than 800 px/s
	 * to navigation: a fling to the right goes back, to the left goes forward.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD_VELOCITY = 800;

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			showNurBild(null);
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Flings with more vertical than horizontal speed are left to scrolling; e.g. vx=1000,
			// vy=300 goes back, while vx=-500 is under the threshold and does nothing.
			if (Math.abs(velocityY) < Math.abs(velocityX)) {
				if (velocityX > SWIPE_THRESHOLD_VELOCITY) {
					previousEntry();
				} else if (velocityX < -SWIPE_THRESHOLD_VELOCITY) {
					nextEntry();
				}
			}
			return false;
		}
	}

	/**
	 * Shared by the scroll view and the background image; the detector's return value decides
	 * whether the view consumes the event.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mDetector.onTouchEvent(event);
		}
	};

	// ----------MenueStart------------------------------------------
	/**
	 * - Initiate the contents of the Activity's standard options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.movie_details, menu);
		// Renderers are listed only when the UPnP service exists. Only devices whose type is
		// MediaRenderer count, and the first five get the fixed ids a to e in the submenu; a sixth
		// renderer ends the loop.
		if (BrowserUpnpService.upnpService != null) {
			Collection<RemoteDevice> devices = BrowserUpnpService.upnpService
					.getRegistry().getRemoteDevices();
			if (devices.size() > 0) { // nicht mehr als 5 ;)
				int i = -1;
				MenuItem mi = menu.findItem(R.id.tv_targets);
				for (RemoteDevice rd : devices) {
					if ("MediaRenderer".equals(rd.getType().getType())) {
						i++;
						// Without a submenu the method returns before menuSave is looked up.
						if (mi.getSubMenu() == null) {
							System.out
									.println("MovieDetailsActivity.onCreateOptionsMenu getSubMenu is null");
							return true;
						}
						// i advances only for renderers, so e.g. a media server followed by two
						// renderers gives ids a and b.
						if (i == 0)
							mi.getSubMenu().add(0, R.id.a, 0,
									rd.getDetails().getFriendlyName());
						else if (i == 1)
							mi.getSubMenu().add(0, R.id.b, 0,
									rd.getDetails().getFriendlyName());
						else if (i == 2)
							mi.getSubMenu().add(0, R.id.c, 0,
									rd.getDetails().getFriendlyName());
						else if (i == 3)
							mi.getSubMenu().add(0, R.id.d, 0,
									rd.getDetails().getFriendlyName());
						else if (i == 4)
							mi.getSubMenu().add(0, R.id.e, 0,
									rd.getDetails().getFriendlyName());
						else
							break;
					}
				}
			}
		}
		menuSave = menu.findItem(R.id.menue_saver);
		return true;
	}

	// Button handling
	public void buttonToBoxee(View v) {
		if (mEditMode)
			return; // im edit Modus nicht
		Movie movie = GlobalMovie.getAktuellesMovie();

		if (movie == null) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie));
			return;
		}
		List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
				.getFilmDateienByMovieId(movie.id);
		if (dateien == null || dateien.size() == 0) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie)
					+ "!");
			return;
		} else if (dateien.size() == 1) {
			Util.saveMovieHistory(movie, dateien.get(0), 0);
			Util.playRemote(movie, dateien.get(0));
		} else {
			util.alertDialogFilmliste(this, Util.DlgBoxee);
		}
	}

	/**
	 * Same flow as buttonToBoxee, but one file plays on this device and several open the chooser
	 * with DlgPlay.
	 */
	public void buttonPlay(View v) {
		if (mEditMode)
			return; // im edit Modus nicht
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie));
			return;
		}
		List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
				.getFilmDateienByMovieId(movie.id);
		if (dateien == null || dateien.size() == 0) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie)
					+ "!");
			return;
		} else if (dateien.size() == 1) {
			Util.saveMovieHistory(movie, dateien.get(0), 0);
			util.playLokal(movie, dateien.get(0));
		} else {
			util.alertDialogFilmliste(this, Util.DlgPlay);
		}
	}

	/**
	 * Opens the IMDb title page when an imdbid is stored, otherwise the mobile IMDb search for the
	 * title after StringUtil.replaceToSpace.
	 */
	public void buttonShowImDb(View v) {
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		if (movie.imdbid != null) {
			Uri uri = Uri.parse("http://www.imdb.com/title/" + movie.imdbid);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			String title = StringUtil.replaceToSpace(movie.title);
			Uri uri = Uri.parse("http://m.imdb.com/find?q=" + title);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	public void buttonShowGoogle(View v) {
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		// The query reads "movie <title> <year>", with the year appended only when not null, e.g.
		// Alien and 1979 give "movie Alien 1979".
		String url = "http://www.google.com/search?q=movie "
				+ StringUtil.replaceToSpace(movie.title);
		if (movie.year != null)
			url += " " + movie.year;
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Reached from the menu with a null argument; builds a trailer search the same way as
	 * buttonShowGoogle.
	 */
	private void buttonShowYoutube(Object object) {
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		String url = "https://www.youtube.com/results?search_query=trailer "
				+ StringUtil.replaceToSpace(movie.title);
		if (movie.year != null)
			url += " " + movie.year;
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void buttonShowTmDb(View v) {
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		String url = "http://www.themoviedb.org/search?query="
				+ StringUtil.replaceToSpace(movie.title);
		// tmdb's search takes the year as a " y:" filter, e.g. "Alien y:1979".
		if (movie.year != null)
			url += " y:" + movie.year;
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * TV shows are refused. With a stored imdbid the user chooses between loading by that id and
	 * searching by title; without one it goes straight to the title search. The dialog is posted
	 * through handler so it is built on the main thread.
	 */
	public void menueSearchAtTmdb(final View v) {
		final Movie movie = GlobalMovie.getAktuellesMovie();
		view = v;
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		if (movie.isSeason) {
			Util.msgBox(this, "Sorry, not for TV Shows");
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (movie.imdbid != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							MovieDetailsActivity.this.activity);
					alert.setTitle("Search Movie at tmdb.org");
					alert.setMessage("Search by Titel or IMDb ID?");
					alert.setPositiveButton("IMDb ID",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// LoadMovieFromTmDb.load does network work, so it runs on its
									// own thread; the reload afterwards goes back to the UI thread
									// via view.post.
									Runnable r = new Runnable() {
										public void run() {
											LoadMovieFromTmDb loader = new LoadMovieFromTmDb();
											loader.load(movie, activity);
											view.post(new Runnable() {
												public void run() {
													loadMovie();
												}
											});
										}
									};
									Thread loadThread = new Thread(r);
									loadThread.start(); // Calling run in the thread
								}
							});
					alert.setNegativeButton("Titel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									searchByTitel(movie);
								}
							});
					alert.show();
				} else {
					searchByTitel(movie);
				}
			}
		});
	}

	/**
	 * Prefills the current title; OK copies the text into searchString and starts
	 * CallNetworkLoadTmdb, which reads it in the background.
	 */
	private void searchByTitel(final Movie movie) {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				MovieDetailsActivity.this.activity);
		alert.setTitle("Search Movie");
		final EditText input = new EditText(MovieDetailsActivity.this.activity);
		alert.setView(input);
		input.setText(StringUtil.replaceToSpace(movie.title));
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				searchString = input.getText().toString();
				CallNetworkLoadTmdb task = new CallNetworkLoadTmdb();
				task.execute();
			}
		});
		alert.setNegativeButton(
				MovieDetailsActivity.this.activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	class CallNetworkLoadTmdb extends AsyncTask<Void, Void, Void> {
		/**
		 * Initialised when the task is constructed, so navigating away during the search does not
		 * change which movie receives the chosen result.
		 */
		final Movie movie = GlobalMovie.getAktuellesMovie();

		@Override
		protected Void doInBackground(Void... v) {
			LoadMovieFromTmDb loader = new LoadMovieFromTmDb();
			liste = loader.search(searchString, movie, activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// A null result from the search means nothing matched; otherwise the user picks one of
			// the hits.
			if (liste != null)
				createDialogFilmliste(liste, movie).show();
			else
				Util.toastMessage(activity, "No Matching Movies");
		}
	}

	/**
	 * Lists each hit as "title - year". Picking one stores the hit's id in movie.imdbid, loads the
	 * details on a new thread and then reloads the screen through view.post.
	 */
	public AlertDialog createDialogFilmliste(final List<DtoTmDbFilmliste> liste,
			final Movie movie) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select Movie");
		String[] items = new String[liste.size()];
		for (int i = 0; i < liste.size(); i++)
			items[i] = liste.get(i).titel + " - " + liste.get(i).jahr;

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				Runnable r = new Runnable() {
					public void run() {
						DtoTmDbFilmliste chosen = liste.get(which);
						movie.imdbid = chosen.id;
						LoadMovieFromTmDb loader = new LoadMovieFromTmDb();
						loader.load(movie, activity);
						Util.toastMessage(activity, "OK");
						view.post(new Runnable() {
							public void run() {
								loadMovie();
							}
						});
					}
				};
				Thread loadThread = new Thread(r);
				loadThread.start(); // Calling run in the thread
			}
		});
		return builder.create();
	}

	/**
	 * Finishes this activity after starting the picture screen, so it is removed from the back
	 * stack.
	 */
	public void showNurBild(View v) {
		if (mEditMode)
			return; // im edit Modus nicht
		Intent intent = new Intent(this, NurBildActivity.class);
		startActivity(intent);
		finish();
	}

	// ----------Handle Menü------------------------------------------
	/**
	 * - Handle presses on the action bar items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search_at_tmdb:
			menueSearchAtTmdb(findViewById(R.id.movieScrollView));
			return true;
		case R.id.movie_picture_new:
			loadPictureFromUrl();
			return true;
		case R.id.open_at_tmdb2:
			buttonShowTmDb(null);
			return true;
		case R.id.open_at_imdb2:
			buttonShowImDb(null);
			return true;
		case R.id.open_at_google2:
			buttonShowGoogle(null);
			return true;
		case R.id.open_at_youtube2:
			buttonShowYoutube(null);
			return true;
		case R.id.action_steuerung:
			Intent intent = new Intent(this, BoxeeSteuerungActivity.class);
			startActivity(intent);
			return true;
		case R.id.teilen:
			teileAktuellesMovie();
			return true;
		// Choosing a target needs its host setting first; the letter B is then written as the TV
		// target, replacing any earlier choice such as X or U.
		case R.id.boxeebox:
			SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences",
					Context.MODE_PRIVATE);
			if (settings.getString("preference_boxee_host", null) == null) {
				Util.toastMessageLong(this, "Check Settings for BoxeeBox");
				return true;
			}
			Editor editor = settings.edit();
			editor.putString("PREFERENCE_TV_TARGET", "B");
			editor.commit();
			Util.toastMessage(this, "boxee");
			return true;
		// Renderer items carry the friendly name as their title, which persistUpnpTarget uses to
		// find the device again.
		case R.id.a:
		case R.id.b:
		case R.id.c:
		case R.id.d:
		case R.id.e:
			persistUpnpTarget("" + item.getTitle());
			return true;
		case R.id.xbmc:
			SharedPreferences settings2 = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences",
					Context.MODE_PRIVATE);
			if (settings2.getString("preference_xbmc_host", null) == null) {
				Util.toastMessageLong(this, "Check Settings for XBMC/Kodi");
				return true;
			}
			Editor editor2 = settings2.edit();
			editor2.putString("PREFERENCE_TV_TARGET", "X");
			editor2.commit();
			Util.toastMessage(this, "XBMC/Kodi");
			return true;
		case R.id.es_file_explorer:
			Movie movie = GlobalMovie.getAktuellesMovie();
			if (movie == null) {
				Util.toastMessage(this, getString(R.string.movie_no_movie));
				return false;
			}
			// The SMB path is the NAS prefix for nrNas followed by fullpath; returns false when
			// there is no current movie.
			String nasPath = "" + MyPreferenceActivity.getNAS(this, movie.nrNas) + movie.fullpath;
			Util.toastMessageLong(this, "Please open NAS in ES Explorer for authentication first.");
			Util.startEsExplorer(this, nasPath);
			return true;
		// Confirming copies every edit field into the current movie and updates its row. Genres
		// are replaced only when mGenresToSave is set: all stored genre rows of the movie are
		// deleted, then one row per chosen name is inserted with fk set to the movie id.
		case R.id.menue_saver:
			final Movie movie2 = GlobalMovie.getAktuellesMovie();
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Save changes");
			alert.setMessage("Store your changes on Android.\n\nCall also\n\n \"Copy Movie Details back to NAS\"\n\n to really save them on your NAS!\n");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mEditMode = false;
					menuSave.setVisible(false);
					movie2.title = editTitel.getText().toString();
					movie2.year = editYear.getText().toString();
					movie2.rating = editRating.getText().toString();
					movie2.mpa = editMpa.getText().toString();
					movie2.plot = editPlot.getText().toString();
					GlobalMovie.getMovieDb().updateMovie(movie2);
					if (mGenresToSave != null) {
						for (Genre genre : GlobalMovie.getGenreDb().getGenresByMovieId(movie2.id)) {
							boolean deleted = GlobalMovie.getGenreDb().deleteGenre(genre);
							System.out.println("deleted:" + deleted);
						}
						movie2.genre = "";
						for (int i = 0; i < mGenresToSave.size(); i++) {
							Genre genre = new Genre();
							genre.fk = movie2.id;
							genre.genre = mGenresToSave.get(i);
							GlobalMovie.getGenreDb().insertGenre(genre);
							// This string is replaced when loadMovie rebuilds the genre text from
							// the table right after the save.
							movie2.genre += genre.genre;
						}
					}
					// getCurrentFocus may return null when no view has focus; any exception is
					// caught and toasted so the reload below still runs.
					try {
						// Hide Keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {
						Util.toastMessage(activity, "Error Hiding keyboard " + e);
						e.printStackTrace();
					}
					loadMovie();
				}
			});
			alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
			return true;
		case R.id.movie_entry_rescan:
			CallNetworkRescanMovie task = new CallNetworkRescanMovie();
			task.execute();
			return true;
		// Clears pending genres so names chosen in an earlier unsaved session are not written by
		// this save.
		case R.id.movie_edit_entry:
			mEditMode = true;
			mGenresToSave = null;
			menuSave.setVisible(true);
			loadMovie();
			return true;
		// Genre and actor rows are deleted before the movie row; nextEntry then moves on, or does
		// nothing at the end of the list.
		case R.id.movie_entry_delete:
			Movie movie3 = GlobalMovie.getAktuellesMovie();
			for (Genre gen : GlobalMovie.getGenreDb().getGenresByMovieId(movie3.id)) GlobalMovie.getGenreDb().deleteGenre(gen);
			for (Actor actor : GlobalMovie.getActorDb().getActorsFromMovie(movie3.id)) GlobalMovie.getActorDb().deleteActor(actor);
			GlobalMovie.getMovieDb().deleteMovie(movie3);
			nextEntry();
			return true;
		// The actual copy is ReadSmb.writeMovie, run in CallNetworkCopyBack off the UI thread
		// after confirmation.
		case R.id.movie_copy_back:
			if (GlobalMovie.getAktuellesMovie().isSeason) {
				Util.msgBox(this, "Sorry, not for TV Shows");
				return true;
			}
			AlertDialog.Builder alert2 = new AlertDialog.Builder(activity);
			alert2.setTitle("Copy changes back to NAS?");
			alert2.setMessage("Movie.nfo and movie.jpg will be kopied. Existing files will be renamed as .bak one time.");
			alert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CallNetworkCopyBack task2 = new CallNetworkCopyBack();
					task2.execute();
				}
			});
			alert2.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert2.show();
			return true;
		case R.id.action_actors:
			// Reuses the intent variable declared in the action_steuerung case, since all cases of
			// a switch share one scope.
			intent = new Intent(this, ActorsActivity.class);
			intent.putExtra("fk_movie", GlobalMovie.getAktuellesMovie().id);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Same one-file or chooser flow as playback, using DlgCopyClip for several files.
	 */
	private void copyUrlToClipboard() {
		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
				.getFilmDateienByMovieId(movie.id);
		if (dateien == null || dateien.size() == 0) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie)
					+ "!");
			return;
		} else if (dateien.size() == 1) {
			Util.copyUrlToClipboard(movie, dateien.get(0));
		} else {
			util.alertDialogFilmliste(this, Util.DlgCopyClip);
		}
	}

	/**
	 * Lists the movie's NAS folder, removes the movie's genres, actors and movie row, then reads the
	 * folder again. A folder that cannot be listed leaves them all in place. The new
	 * row replaces the list entry at the current position. An id of 0 leaves the list entry
	 * unchanged.
	 */
	class CallNetworkRescanMovie extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured when the task is created, before any rows are deleted, so the old movie's id
		 * and path stay usable throughout.
		 */
		final Movie movie = GlobalMovie.getAktuellesMovie();

		@Override
		protected Void doInBackground(Void... v) {
			SmbFile smbFile;
			String strPfad = "" + MyPreferenceActivity.getNAS(activity, movie.nrNas) + movie.fullpath;
			try {
				// The path is the NAS prefix for movie.nrNas followed by the movie's fullpath. The
				// folder is listed before anything is deleted, so an unreachable NAS or folder
				// throws while the movie, its genres and actors are still there.
				smbFile = new SmbFile(strPfad, Util.getAuth(activity));
				smbFile.listFiles();
				// lösche Genres
				for (Genre gen : GlobalMovie.getGenreDb().getGenresByMovieId(movie.id))
					GlobalMovie.getGenreDb().deleteGenre(gen);
				// lösche Actors
				for (Actor actor : GlobalMovie.getActorDb().getActorsFromMovie(movie.id))
					GlobalMovie.getActorDb().deleteActor(actor);

				GlobalMovie.getMovieDb().deleteMovie(movie);

				ReadSmb readSmb = new ReadSmb(activity, activity);
				// The id returned by readFolder is taken as the new movie row's id.
				long id = readSmb.readFolder(smbFile, GlobalMovie.getMovieDb(), movie.nrNas, true);
				if (id != 0) {
					Movie updated = GlobalMovie.getMovieDb().getMovie(id);
					int posi = GlobalMovie.getAktuellePosition();
					GlobalMovie.getAktuelleMoviesList().set(posi, updated);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Util.toastErrorLong(activity, "Fehler beim ReScan:" + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			loadMovie();
		}

	}

	/**
	 * Writes the current movie back to the NAS in the background; there is no onPostExecute, so
	 * the screen is not reloaded.
	 */
	class CallNetworkCopyBack extends AsyncTask<Void, Void, Void> {
		final Movie movie = GlobalMovie.getAktuellesMovie();

		@Override
		protected Void doInBackground(Void... v) {
			ReadSmb readSmb = new ReadSmb(activity, activity);
			readSmb.writeMovie(movie, activity);
			return null;
		}

	}

	/**
	 * Url and Description both go through teileUrl and differ only in the static
	 * Util.mBoolShareAsUrl flag, set just before the call; the clipboard and picture choices use
	 * their own methods.
	 */
	private void teileAktuellesMovie() {
		final Movie movie = GlobalMovie.getAktuellesMovie();

		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Share as");
		final CharSequence[] items = { "Url", "Url to Clipboard", "Picture", "Description" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // teile url
					Util.mBoolShareAsUrl = true;
					teileUrl(movie);
					break;
				case 1: // url in die Zwischenablage
					copyUrlToClipboard();
					break;
				case 2: // teile screenshot
					teileScreenshot(movie);
					break;
				case 3: // teile Beschreibung
					Util.mBoolShareAsUrl = false;
					teileUrl(movie);
					break;
				}
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

	}

	/**
	 * One file is shared directly; several open Util's chooser with DlgTeilen; none gives a toast.
	 */
	private void teileUrl(final Movie movie) {
		List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
				.getFilmDateienByMovieId(movie.id);
		if (dateien == null || dateien.size() == 0) {
			Util.toastMessageLong(this, getString(R.string.movie_no_movie)
					+ "!");
			return;
		} else if (dateien.size() == 1) {
			util.teileMovieFilmdatei(movie, dateien.get(0));
		} else {
			util.alertDialogFilmliste(this, Util.DlgTeilen);
		}
	}

	// menue teile screenshot
	private void teileScreenshot(final Movie movie) {
		View v = (CardView) findViewById(R.id.card_view);
		v.setDrawingCacheEnabled(true);
		Bitmap screenshot = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false); // clear drawing cache
		File file = new File(MyPreferenceActivity.getMemForPics(activity) + "/temp.jpg");
		try {
			OutputStream output = new FileOutputStream(file);
			screenshot.compress(Bitmap.CompressFormat.JPEG, 90, output);
			output.flush();
			output.close();
		} catch (Exception e) {
			Util.toastErrorLong(activity, "Err Writing Screenshot " + e);
			e.printStackTrace();
		}
		Uri uri = Uri.fromFile(file);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, movie.title);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType("image/jpeg");
		activity.startActivity(Intent.createChooser(share, "Share Video"));
	}

	/**
	 * Prefills the input with the first clipboard item when it yields a non-empty string; OK
	 * stores the text in searchString and starts CallNetworkLoadPicture.
	 */
	private void loadPictureFromUrl() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Load Picture");
		final EditText input = new EditText(activity);
		alert.setView(input);
		input.setHint("paste http or smb or file");
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
			String pasteData = ""
					+ clipboard.getPrimaryClip().getItemAt(0).getText();
			if (!"".equals(pasteData))
				input.setText(pasteData);
		}
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				searchString = input.getText().toString();
				CallNetworkLoadPicture task = new CallNetworkLoadPicture();
				task.execute();
			}
		});
		alert.setNegativeButton(activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	class CallNetworkLoadPicture extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured when the task is created, so the picture is saved for the movie shown when OK
		 * was pressed.
		 */
		final Movie movie = GlobalMovie.getAktuellesMovie();

		@SuppressLint("DefaultLocale")
		@Override
		protected Void doInBackground(Void... v) {
			String dateiname = movie.fullpath.replaceAll("/", ".") + "jpg";
			File jpgFile = new File(MyPreferenceActivity.getMemForPics(GlobalMovie.getContext()), dateiname);
			OutputStream output = null;
			InputStream input = null;
			try {
				// The source is chosen by a case-insensitive prefix: "http" (also https) via URL,
				// "smb:" via jcifs, anything else as a local file path.
				if (searchString.toLowerCase().startsWith("http")) {
					URL url = new URL(searchString);
					input = new BufferedInputStream(url.openStream());
				} else if (searchString.toLowerCase().startsWith("smb:")) {
					SmbFile smbfile = new SmbFile(searchString);
					input = smbfile.getInputStream();
				} else {
					File file = new File(searchString);
					input = new FileInputStream(file);
				}
				Rect r = new Rect(-1, -1, -1, -1);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				Bitmap bMap = BitmapFactory.decodeStream(input, r, opt);
				// A source that is no picture leaves the cached poster as it is.
				if (bMap == null)
					throw new IOException("no picture");
				// Pictures wider than 260 px are scaled to exactly 256x400 whatever their shape,
				// e.g. 500x750 becomes 256x400; narrower ones are saved at their own size.
				if (opt.outWidth > 260) {
					// skaliere es
					bMap = Bitmap.createScaledBitmap(bMap, 256, 400, false);
				}
				// Saved as JPEG at quality 80 under the cached poster name that loadMovie reads in
				// onPostExecute.
				output = new BufferedOutputStream(new FileOutputStream(jpgFile));
				bMap.compress(Bitmap.CompressFormat.JPEG, 80, output);
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				Util.toastErrorLong(activity, "Error get " + searchString + " e:" + e);
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			loadMovie();
		}
	}

	/**
	 * Selects a UPnP renderer as TV target "U". The editor is committed only when a
	 * MediaRenderer's friendly name equals friendlyName, so with no match nothing is stored. The stored
	 * reference has the form "<udn>/urn:upnp-org:serviceId:AVTransport".
	 */
	private void persistUpnpTarget(String friendlyName) {
		Util.toastMessage(this, friendlyName + "");
		SharedPreferences settings = activity.getSharedPreferences(
				"de.lorbelio.nfobrowser_preferences", Context.MODE_PRIVATE);
		Editor editor2 = settings.edit();
		editor2.putString("PREFERENCE_TV_TARGET", "U");
		Collection<RemoteDevice> devices = BrowserUpnpService.upnpService
				.getRegistry().getRemoteDevices();
		if (devices.size() > 0) {
			for (RemoteDevice rd : devices) {
				if ("MediaRenderer".equals(rd.getType().getType())) {
					if (rd.getDetails().getFriendlyName().equals(friendlyName)) {
						editor2.putString(
								"PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME", friendlyName);
						editor2.commit();
						editor2.putString(
								"PREFERENCE_UPNP_TV_SERVICE_REFERENCE",
								rd.getIdentity().getUdn().getIdentifierString()
										+ "/urn:upnp-org:serviceId:AVTransport");
						editor2.commit();
						return;
					}
				}
			}
		}
	}

	/**
	 * Offers every genre name from the genre table, or Action, Drama and Comedy when it has none,
	 * with the movie's stored genre rows pre-checked by exact string match, so a pending unsaved
	 * choice is not shown again. Toggles only change the array; OK builds mGenresToSave from the
	 * trimmed names and shows them space-separated, e.g. " Action Drama". Nothing reaches the
	 * database until Save.
	 */
	private void dialogGenreAuswahl() {
		final Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
			return;
		}
		String str[];
		List<String> list = GlobalMovie.getGenreDb().getStringListOfGenres();
		if (list.size() > 0) {
			str = new String[list.size()];
			for (int i = 0; i < list.size(); i++)
				str[i] = list.get(i);
		} else
			str = new String[] { "Action", "Drama", "Comedy" };
		final boolean[] bCheckedGenres = new boolean[str.length];

		for (Genre genre : GlobalMovie.getGenreDb().getGenresByMovieId(movie.id)) {
			for (int i = 0; i < str.length; i++) {
				if (str[i].equals(genre.genre)) {
					bCheckedGenres[i] = true;
				}
			}
		}

		final String[] genreNames = str;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Genres");
		builder.setMultiChoiceItems(genreNames, bCheckedGenres,
				new DialogInterface.OnMultiChoiceClickListener() {

					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						System.out.println("which:" + which);
						System.out.println("bCheckedGenres:"
								+ bCheckedGenres[which]);
						bCheckedGenres[which] = isChecked;
						bChanged = true;
					}
				});
		// add OK and Cancel buttons
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The movie is fetched again when OK is pressed; a missing movie ends with
						// a toast and leaves mGenresToSave unchanged.
						final Movie movie = GlobalMovie.getAktuellesMovie();
						if (movie == null) {
							Util.toastMessage(
									activity,
									activity.getString(R.string.movie_no_movie)
									);
							return;
						}
						movie.genre = "";
						mGenresToSave = new ArrayList<String>();
						for (int i = 0; i < bCheckedGenres.length; i++) {
							if (bCheckedGenres[i]) {
								mGenresToSave.add(genreNames[i].trim());
								movie.genre += " " + genreNames[i].trim();
							}
						}
						textGenres.setText(movie.genre);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// User cancelled the dialog
					}
				});
		builder.show();

	}

}
