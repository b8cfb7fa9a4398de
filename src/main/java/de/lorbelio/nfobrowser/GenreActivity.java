/*
 * Lists the genres from the movie database, with "All" first. Picking one stores the choice in
 * GlobalMovie and opens the activity named in the "AUFRUFENDE_KLASSE" extra, or GridActivity when
 * the extra is missing or cannot be loaded. genreStrList is static and is only filled while it is
 * empty, so after the first fill this code reuses it unchanged.
 */
package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;

public class GenreActivity extends ParentActivity {

	public static final String EXTRA_STR_GENRE = "de.lorbelio.nfobrowser.strGenre";
	private static final ArrayList<String> genreStrList = new ArrayList<>();

	ArrayAdapter<String> adapter = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_genre);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_genre);
		try {
			final ListView listview = (ListView) findViewById(R.id.genreListView);
			GlobalMovie.initDBs(this);
			// With no movies the screen shows a message and closes before building the list, and
			// myCreate is not reached.
			if (GlobalMovie.getMovieDb().countMovie()==0) {
				Util.toastMessageLong(this, "No Movies, please Scan for Movies!");
				finish();
				return;
			}

			if (genreStrList.size()==0) {
				genreStrList.add("All");
				genreStrList.addAll(GlobalMovie.getGenreDb().getStringListOfGenres()	);
			}
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, genreStrList);
			new ArrayAdapter<String>(this,  R.layout.activity_genre, R.id.genreListView, genreStrList);
			listview.setAdapter(adapter);

			final Activity activity = this;
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						String item = (String) adapterView.getAdapter().getItem(position);
						Intent intent = null;
						// Position 0 is the "All" entry, so it clears the selected genre instead
						// of storing the text "All".
						if (position==0) GlobalMovie.setSelectedGenre(null);
						else GlobalMovie.setSelectedGenre(item);

						// Aufrufende Klasse
						try {
							// The target class comes from the caller's extra. A name that cannot
							// be loaded is only logged, and the code falls back to GridActivity
							// below.
							String aufrufendeKlasse = getIntent().getStringExtra("AUFRUFENDE_KLASSE");
							if (aufrufendeKlasse != null) {
								Class<?> cls = Class.forName(aufrufendeKlasse);
								intent = new Intent(activity, cls);
							}
						} catch  (Exception e) {
							e.printStackTrace();
						}


						if (intent==null) intent = new Intent(activity, GridActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Util.toastErrorLong(activity, e.toString());
					}
				}
			});

		} catch (Exception e) {
			Util.toastErrorLong(this, e.toString());
			e.printStackTrace();
		}
		// This also runs after an exception while setting up the list, so the shared setup happens
		// even when the list is missing.
		myCreate();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.genre, menu);
		return true;
	}
}
