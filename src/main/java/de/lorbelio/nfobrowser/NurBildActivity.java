package de.lorbelio.nfobrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import at.markushi.ui.ChangeColorOfTvButton;

import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

import java.io.File;
import java.util.List;

/**
 * 
 * Aktivitaet zum Anzeigen des Cover.
 * 
 */
public class NurBildActivity extends AppCompatActivity {
	private NurBildActivity mNurBildActivity = null;

	/**
	 * Anzeigen des Cover des selektierten Movies aus der <i>java.util.List</i><br>
	 * {@code GlobalMovie.getAktuelleMoviesList()} <br>
	 * Die Auswahl eines anzuzeigenden Cover wird mit {@code GlobalMovie
	 * .getAktuellePosition()} von der aufrufenden Activity uebergeben
	 */
	// ===================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated with the default theme.
		if (MyPreferenceActivity.getTheme(this) > 0) {
			setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nur_bild);

		ImageView imageView = (ImageView) findViewById(R.id.imageViewNurBild);
		
		mNurBildActivity = this;
		Util.setActivity(this);
		
		// The databases must be ready before loadMovie at the end of onCreate, which reads the
		// movie list and the current movie from them.
		GlobalMovie.initDBs(getApplicationContext());
		BrowserUpnpService.initUpnpConnection(getApplicationContext());


		/**
		 * detect Tapping Events
		 */
		final GestureDetector gestureDetector = new GestureDetector(
				new GestureListener());

		/**
		 * onTouch-Listener is registered
		 */
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector gets every event of the gesture. This only works because onDown
				// returns true: otherwise this listener returns false for ACTION_DOWN and the view
				// gets no more events of that touch.
				if (gestureDetector.onTouchEvent(event)) {
					// code for SWIPE or Tapping
					return true;
				}
				return false;

			}
		});
		

		ImageView buttonPlayTv = (ImageView) findViewById(R.id.buttonPlayTv);
		buttonPlayTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Movie movie = GlobalMovie.getAktuellesMovie();

				if (movie == null) {
					Util.toastMessageLong(mNurBildActivity,
							mNurBildActivity.getString(R.string.movie_no_movie));
				} else {

					List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
							.getFilmDateienByMovieId(movie.id);

					if (dateien == null || dateien.size() == 0) {
						Util.toastMessageLong(mNurBildActivity,
								mNurBildActivity
										.getString(R.string.movie_no_movie)
								+ "!");

					} else {

						// A single file is sent straight to remote playback. With several files
						// the user picks one in a dialog.
						if (dateien.size() == 1) {

							Util.playRemote(movie,dateien.get(0));

						} else {

							Util util = new Util(mNurBildActivity);
							util.alertDialogFilmliste(mNurBildActivity, Util.DlgBoxee);

						}
					}
				}
			}
		});		


		ImageView buttonPlay = (ImageView) findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Movie movie = GlobalMovie.getAktuellesMovie();

				if (movie == null) {
					Util.toastMessageLong(mNurBildActivity,
							mNurBildActivity.getString(R.string.movie_no_movie));
				} else {

					List<FilmDatei> dateien = GlobalMovie.getFilmDateiDb()
							.getFilmDateienByMovieId(movie.id);
					
					if (dateien == null || dateien.size() == 0) {
						Util.toastMessageLong(mNurBildActivity,
								mNurBildActivity
										.getString(R.string.movie_no_movie)
								+ "!");

					} else {

						// Same choice as the TV button, but local playback.
						if (dateien.size() == 1) {

							Util util = new Util(mNurBildActivity);
							util.playLokal(movie,dateien.get(0));

						} else {

							Util util = new Util(mNurBildActivity);
							util.alertDialogFilmliste(mNurBildActivity, Util.DlgPlay);

						}
					}
				}
			}
		});	

		getSupportActionBar().hide();
		// The play buttons keep their listeners but are hidden, so they get no clicks until made
		// visible again.
		buttonPlayTv.setVisibility(View.INVISIBLE);
		buttonPlay.setVisibility(View.INVISIBLE);

		loadMovie();
	}

	/**
	 * GestureListener um die Touch-Aktionen auszuwerten
	 * <ul>
	 * <li>onDown(MotionEvent event)
	 * <li>onDoubleTap(MotionEvent event)
	 * <li>onSingleTapUp(MotionEvent event)
	 * <li>onFling(MotionEvent event1, MotionEvent event2, float velocityX,
	 * <li>float velocityY)
	 * </ul>
	 * onFling() wird verwendet, um zum Nachbar-Film zu wechseln, DoubleTap /
	 * SingleTap, um zum MovieDetails zu wechseln
	 * 
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distance in pixels between the start and end of the fling. Any fling longer than this
		 * counts, whatever its speed.
		 */
		private static final int SWIPE_MIN_DISTANCE = 10;

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true here is what keeps the touch sequence flowing to the detector.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Single tap and double tap both open the details and finish this screen, so Back does
			// not come back to the cover.
			Intent intent = new Intent(mNurBildActivity,
					MovieDetailsActivity.class);
			startActivity(intent);

			finish();

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Intent intent = new Intent(mNurBildActivity,
					MovieDetailsActivity.class);
			startActivity(intent);

			finish();

			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {

			// == change with finger left
			if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE) {
				nextEntry();
				return true;
			}
			// == change with finger right
			else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE) {
				previousEntry();

				return true;
			}
			// == change with finger up
			else if (event1.getY() - event2.getY() > SWIPE_MIN_DISTANCE) {
				previousEntry();

				return true;
			}
			// == finger down: consumed without action
			else if (event2.getY() - event1.getY() > SWIPE_MIN_DISTANCE) {
				return true;
			}
			return false;
		}
	}

	@SuppressLint("NewApi")
	public void setHomeButtonActive() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	// ===================================================================================
	@Override
	protected void onResume() {
		super.onResume();
		// Built only for what its constructor does; the reference is not kept.
		ChangeColorOfTvButton changeColorOfTvButton = new ChangeColorOfTvButton(
				this);
	}

	// ===================================================================================
	/**
	 * Laden des Benutzer-ausgewaehlten Movies
	 */
	private void loadMovie() {
		// ==== Uebernehmen der Sortierreihenfolge
		int sortordnung = MyPreferenceActivity.getSortOrder(this);

		// With no current list, the list of all movies is loaded in the sort order from the
		// preferences, so the position can be resolved.
		if (GlobalMovie.getAktuelleMoviesList() == null) {
			Util.toastMessage(this, "First from all Movies");
			// Wenn die "Allgemeine-Liste" noch nicht geladen ist, wird sie
			// geladen
			GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb()
					.getAllMovies(sortordnung));
		}

		Movie movie = GlobalMovie.getAktuellesMovie();
		if (movie == null) {
			Util.toastMessage(this, getString(R.string.movie_no_movie));
		} else {

			// == Merken des aktuellen Movie als lastmovie
			MyPreferenceActivity.saveLastMovie(this, movie.id);

			// Slashes become dots and "jpg" is added with no separator, e.g. "/mnt/film/x.mkv"
			// gives ".mnt.film.x.mkvjpg" in the picture folder.
			String fileMaskJpg = (movie.fullpath).replaceAll("/", ".") + "jpg";

			File coverFile = new File(MyPreferenceActivity.getMemForPics(this)
					+ "/" + fileMaskJpg);

			ImageView imageview = (ImageView) findViewById(R.id.imageViewNurBild);

			// A missing cover file falls back to the app icon, so the view never keeps the
			// previous movie's picture.
			if (coverFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(coverFile
						.getAbsolutePath());
				imageview.setBackgroundDrawable(new BitmapDrawable(myBitmap));

			} else {
				imageview.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ic_launcher_medium));
			}
			getSupportActionBar().setTitle(movie.title);
		}
	}

	/**
	 * Auswahl des vorherigen Movie aus der Liste und laden
	 */
	private void previousEntry() {

		int position = GlobalMovie.getAktuellePosition();
		// At the first entry the swipe does nothing; the position never goes below 0.
		if (position == 0) {
			return;
		}
		position--;
		GlobalMovie.setAktuellePosition(position);
		loadMovie();
	}

	/**
	 * Auswahl des naechsten Movie aus der Liste und laden
	 */
	private void nextEntry() {

		int position = GlobalMovie.getAktuellePosition();
		if (GlobalMovie.getAktuelleMoviesList() == null) {
			return;
		}
		position++;
		// At the last entry, e.g. size 5 and position 4, the new value 5 equals the size, so
		// nothing changes.
		if (GlobalMovie.getAktuelleMoviesList().size() == position) {
			return;
		}
		GlobalMovie.setAktuellePosition(position);

		loadMovie();
	}

	// ===================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nur_bild, menu);
		return true;
	}

	// ===================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_steuerung:
			Intent intent = new Intent(this, BoxeeSteuerungActivity.class);
			startActivity(intent);
			return true;
		case android.R.id.home:
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity and drops the activities above it,
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
