/*
 * Base activity for screens that share a left navigation drawer and one options menu over the
 * movie database. A subclass sets its content view and assigns mDrawerLayout, then calls myCreate,
 * which wires the drawer, the global database, the first-run checks and the UPnP connection. Menu
 * and drawer choices either open other activities or write a genre or SQL selection filter into
 * the static GlobalMovie state. refresh then reloads GlobalMovie's current movie list: the filter
 * wins over the genre, and with neither set it loads all movies, using the saved sort order. The
 * scan service is started and stopped through the static mServiceIntent, and beenden ends services
 * and the process.
 */
package de.lorbelio.nfobrowser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.smb.ReadSmbService;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.DefaultExceptionHandler;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.ListenDialog;
import de.lorbelio.nfobrowser.util.NavigationDrawerAdapter;
import de.lorbelio.nfobrowser.util.Util;

public class ParentActivity extends AppCompatActivity {

	/**
	 * Static, so every instance shares it; it holds the intent of the last started scan service
	 * and is null when none is tracked, which endeMitAbfrageWennScan uses to skip its quit
	 * question.
	 */
	public static Intent mServiceIntent;

	/**
	 * Never assigned in this class; it must be set before myCreate, closeDrawerIfOpen or the
	 * drawer click listener runs, because each of them dereferences it.
	 */
	protected DrawerLayout mDrawerLayout;

	protected ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * The filter menu item, kept so refresh can switch its icon between grey (no genre and no
	 * filter) and green.
	 */
	protected MenuItem mItemGreen;

	/**
	 * Title put back on the action bar when the drawer closes; myCreate fills it from getTitle.
	 */
	protected String mTitle = "";

	public DrawerItemClickListener mDrawerItemClickListener = new DrawerItemClickListener();

	/**
	 * Passed to ReadSmbService.setVars on each scan; true when the user unticks "Only new Movies",
	 * and also for the first scan offered on an empty database.
	 */
	private boolean bClean = false;

	/**
	 * Call after the content view exists. Util.setActivity runs first so later helpers see this
	 * activity, and the databases are opened before checkConfig, which counts movies.
	 */
	public void myCreate() {
		Util.setActivity(this);

		GlobalMovie.initDBs(getApplicationContext());

		mDrawerList = (ListView) findViewById(R.id.navigation_drawer_left_main);

		// A theme value above zero means the light theme, as in onCreate, so the drawer also gets
		// a light background.
		if (MyPreferenceActivity.getTheme(this) > 0) {
			mDrawerList.setBackgroundColor(getResources().getColor(R.color.background_floating_material_light));
		}

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawerList.setAdapter(new NavigationDrawerAdapter(this, "ALL"));

		mDrawerList.setOnItemClickListener(mDrawerItemClickListener);

		setHomeButtonActive();

		// Concatenating with an empty string turns the CharSequence title into a String.
		mTitle = "" + getTitle();

		// While the drawer is open the action bar shows the app name; after it closes, mTitle
		// comes back.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(View view) {
				myActionBar().setTitle(mTitle);
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(View v) {
				myActionBar().setTitle("nfo Movie Db");
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Without WLAN the method returns early: the drawer still works, but there is no config
		// check and no UPnP start.
		if (Util.hasWlan(this, true) == false) {
			return;
		}

		checkConfig();

		BrowserUpnpService.initUpnpConnection(getApplicationContext());

	}

	public ActionBar myActionBar() {
		return getSupportActionBar();
	}

	@SuppressLint("NewApi")
	public void setHomeButtonActive() {
		myActionBar().setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			myActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Inflates the shared menu, ticks the radio item for the saved sort order, and turns the
	 * filter icon green when a genre or filter is active.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.list, menu);

		// The checked item must match the sort order passed to refresh in onOptionsItemSelected.
		switch (MyPreferenceActivity.getSortOrder(this)) {
		case Movie.ORDER_BY_TITEL:
			menu.findItem(R.id.menu_bytitel).setChecked(true);
			break;
		case Movie.ORDER_BY_RATING:
			menu.findItem(R.id.menu_byrating).setChecked(true);
			break;
		case Movie.ORDER_BY_DATE_DESC:
			menu.findItem(R.id.menu_bydate_desc).setChecked(true);
			break;
		case Movie.ORDER_BY_YEAR_DESC:
			menu.findItem(R.id.menu_byyear_desc).setChecked(true);
			break;
		case Movie.ORDER_BY_TITEL_DESC:
			menu.findItem(R.id.menu_bytitel_desc).setChecked(true);
			break;
		case Movie.ORDER_BY_RATING_DESC:
			menu.findItem(R.id.menu_byrating_desc).setChecked(true);
			break;
		case Movie.ORDER_BY_DATE:
			menu.findItem(R.id.menu_bydate).setChecked(true);
			break;
		case Movie.ORDER_BY_YEAR:
			menu.findItem(R.id.menu_byyear).setChecked(true);
			break;
		}
		// Kann sein das dass Menue noch nicht gesetzt ist
		// bei Filterdb wird die Anzeige ändern
		MenuItem item = menu.findItem(R.id.menu_filter);
		// Only replaces the remembered item when this menu contains it; otherwise the earlier
		// reference stays.
		if (item != null) {
			mItemGreen = item;
		}
		if ((GlobalMovie.getSelectedGenre() != null || GlobalMovie.getSelectionFilter() != null) && mItemGreen != null) {
			mItemGreen.setIcon(getResources().getDrawable(R.drawable.ic_filter_list_green_48dp));
		}
		return true;
	}

	/**
	 * The drawer toggle sees every item first, for the home/up action. Filter items set a
	 * GlobalMovie selection filter and call refresh(-1) to keep the saved order; sort items pass
	 * an explicit order, which refresh then saves. Any exception is shown as a toast and falls
	 * through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final String[] strChoices;
		try {
			// The action bar home/up action should open or close the drawer. ActionBarDrawerToggle will take care of this.
			if (mDrawerToggle != null) {
				mDrawerToggle.onOptionsItemSelected(item);
			}

			switch (item.getItemId()) {
			case R.id.menu_height:
				return askGefilterteListe("HEIGHT");
			case R.id.menu_width:
				return askGefilterteListe("WIDTH");
			case R.id.menu_filesize:
				return askGefilterteListe("FILESIZE");
			case R.id.menu_aspect:
				return askGefilterteListe("ASPECT");
			case R.id.menu_genre:
				// Clears both genre and filter so the genre screen starts from the full list.
				GlobalMovie.setSelectedGenre(null);
				GlobalMovie.setSelectionFilter(null);
				Intent intent = new Intent(this, GenreActivity.class);
				intent.putExtra("AUFRUFENDE_KLASSE", this.getClass().getName());
				startActivity(intent);
				return true;
			case R.id.menu_all:
				// With genre and filter cleared, refresh(-1) loads all movies in the saved order.
				GlobalMovie.setSelectedGenre(null);
				GlobalMovie.setSelectionFilter(null);
				refresh(-1);
				return true;
			case R.id.menu_bytitel:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_TITEL);
				return true;
			case R.id.menu_bytitel_desc:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_TITEL_DESC);
				return true;
			case R.id.menu_byrating:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_RATING);
				return true;
			case R.id.menu_byrating_desc:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_RATING_DESC);
				return true;
			case R.id.menu_bydate:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_DATE);
				return true;
			case R.id.menu_bydate_desc:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_DATE_DESC);
				return true;
			case R.id.menu_byyear:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_YEAR);
				return true;
			case R.id.menu_byyear_desc:
				item.setChecked(true);
				refresh(Movie.ORDER_BY_YEAR_DESC);
				return true;
			case R.id.menu_year:
				return askGefilterteListe("year");
			case R.id.hardResetUpnp:
				hardResetUPnP();
				return true;
			case R.id.menu_folder:
				// The chosen root path becomes a REGEXP filter that matches every path starting
				// with it, e.g. "/movies" gives FULLPATH REGEXP '/movies.*'.
				strChoices = GlobalMovie.getMovieDb().getRootPathAsListe();
				AlertDialog.Builder builder = ListenDialog.abfrage(this, "", strChoices);

				builder.setItems(strChoices, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GlobalMovie.setSelectedGenre(null);
						// Hochkommas verdoppeln, damit der SQL-String gültig bleibt
						GlobalMovie.setSelectionFilter("FULLPATH REGEXP '" + strChoices[which].replace("'", "''") + ".*'");
						refresh(-1);
					}
				});
				builder.show();
				return true;
			case R.id.menu_channels:
				return askGefilterteListe("CHANNELS");
			case R.id.menu_videocodec:
				return askGefilterteListe("VIDEOCODEC");
			case R.id.menu_mpa:
				return askGefilterteListe("MPA");
			case R.id.menu_duration:
				return askGefilterteListe("DURATION");
			case R.id.menu_language:
				return askGefilterteListe("LANGUAGE");
			case R.id.menu_subtitle:
				return askGefilterteListe("SUBTITLELANGUAGE");
			case R.id.menu_audiocodec:
				return askGefilterteListe("AUDIOCODEC");
			case R.id.menu_tvshows2:
				GlobalMovie.setSelectedGenre(null);
				GlobalMovie.setSelectionFilter("ISSEASON=1");
				refresh(-1);
				return true;
			case R.id.menu_teilen:
				shareFilmListe();
				return true;
			case R.id.menu_nas:
				// The list index becomes the NAS number, so "NAS 1" filters nrnas=0 and "NAS 3"
				// filters nrnas=2.
				String[] strNas = { "NAS 1", "NAS 2", "NAS 3" };
				AlertDialog.Builder nasBuilder = ListenDialog.abfrage(this, "", strNas);

				nasBuilder.setItems(strNas, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GlobalMovie.setSelectedGenre(null);
						GlobalMovie.setSelectionFilter("nrnas=" + which);
						refresh(-1);
					}
				});
				nasBuilder.show();
				return true;
			case R.id.action_steuerung:
				startActivity(new Intent(this, BoxeeSteuerungActivity.class));

				return true;

			}

		} catch (Exception e) {
			Util.toastMessage(this, e.toString());
			e.printStackTrace();
		}

		// Reached for unmatched items and after an exception.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers the values of column spalte from the database and turns the choice into an SQL
	 * filter, then refreshes. It clears the genre at once, but the old filter stays if the dialog
	 * is cancelled. It always returns true so the menu item counts as handled.
	 */
	private boolean askGefilterteListe(final String spalte) {
		GlobalMovie.setSelectedGenre(null);
		final String[] strChoices = GlobalMovie.getMovieDb().getGefilterteListe(spalte);
		AlertDialog.Builder builder = ListenDialog.abfrage(this, "", strChoices);

		builder.setItems(strChoices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// der letzte Eintrag steht für leere Werte
				if ((which + 1) == strChoices.length) {
					GlobalMovie.setSelectionFilter(spalte + " is null");
				} else {
					// Doubling quotes keeps the literal intact: O'Brien becomes 'O''Brien'.
					GlobalMovie.setSelectionFilter(spalte + "='" + strChoices[which].replace("'", "''") + "'");
				}
				refresh(-1);
			}
		});
		builder.show();
		return true;
	}

	/**
	 * A negative sortOrder reuses the saved preference; any other value is saved, so the ticked
	 * menu item matches next time. When both filter and genre are set, only the filter is used.
	 * The result is stored in GlobalMovie; this method does not redraw any view itself.
	 */
	public void refresh(int sortOrder) {
		if (sortOrder < 0) {
			sortOrder = MyPreferenceActivity.getSortOrder(this);
		} else {
			MyPreferenceActivity.saveSortOrder(this, sortOrder);
		}
		String selectedGenre = GlobalMovie.getSelectedGenre();
		String selectionFilter = GlobalMovie.getSelectionFilter();

		if (selectionFilter != null) {
			GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getFiltertMovies(sortOrder, selectionFilter));
		} else if (selectedGenre != null) {
			GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getMoviesByGenre(selectedGenre, sortOrder));
		} else {
			GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(sortOrder));
		}

		// Changes the icon only when the menu has been created, which sets mItemGreen.
		if (mItemGreen != null) {
			if (GlobalMovie.getSelectedGenre() == null && GlobalMovie.getSelectionFilter() == null) {
				mItemGreen.setIcon(getResources().getDrawable(R.drawable.ic_filter_list_grey600_48dp));
			} else {
				mItemGreen.setIcon(getResources().getDrawable(R.drawable.ic_filter_list_green_48dp));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when the drawer was open and is now closing, so Back closes the drawer before
	 * leaving the screen.
	 */
	public boolean closeDrawerIfOpen() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (closeDrawerIfOpen()) {
				return true;
			}
			// dann der normale
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Maps drawer entry IDs to actions; an ID with no case shows a toast with that ID.
	 */
	public void selectItem(int itemId) {

		switch (itemId) {
		case R.id.menu_changelog:
			MyPreferenceActivity.showChangelog(this);
			break;

		case R.id.menu_actors_liste:
			Intent actorsIntent = new Intent(this, ActorsActivity.class);
			actorsIntent.putExtra("fk_movie", -1l);
			startActivity(actorsIntent);
			break;
		case R.id.menu_cards:
			startActivity(new Intent(this, MovieDetailsActivity.class));
			break;
		case R.id.menu_filebrowser:
			startActivity(new Intent(this, FileBrowseActivity.class));

			break;
		case R.id.menu_liste:
			startActivity(new Intent(this, MyListActivity.class));

			break;
		case R.id.menu_grid:
			startActivity(new Intent(this, GridActivity.class));

			break;

		case R.id.menu_help:
			MyPreferenceActivity.showHelp(this);
			break;

		case R.id.menu_history_liste:
			startActivity(new Intent(this, MovieHistoryListActivity.class));

			break;
		// Finishes this activity after starting MainActivity, so it does not stay on the back
		// stack.
		case R.id.menu_home:
			startActivity(new Intent(this, MainActivity.class));

			finish();
			break;
		case R.id.menu_genre:
			startActivity(new Intent(this, GenreActivity.class));
			break;

		case R.id.menu_info:
			menueInfo();
			break;

		case R.id.menu_rv_liste:
			startActivity(new Intent(this, RvListActivity.class));
			break;
		case R.id.menu_scannas:
			this.askScanService();
			break;

		case R.id.menu_settings:
			startActivity(new Intent(this, MyPreferenceActivity.class));
			break;

		case R.id.menu_upnp:
			startActivity(new Intent(this, UPnPListActivity.class));

			break;

		case R.id.menu_steuerung:

			startActivity(new Intent(this, BoxeeSteuerungActivity.class));

			break;
		
		default:
			Util.toastMessage(this, "no case for:" + itemId);
			break;

		}
	}

	/**
	 * Looks up the clicked row's entry, marks the row checked, closes the drawer and dispatches on
	 * the entry's ID; a null entry shows an error toast and leaves the drawer open.
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's items must be NavDrawerLineEntry objects or this cast throws.
			NavigationDrawerAdapter.NavDrawerLineEntry navDrawerLineEntry = (NavigationDrawerAdapter.NavDrawerLineEntry) mDrawerList.getAdapter().getItem(position);
			if (navDrawerLineEntry == null) {
				Util.toastErrorLong(Util.getActivity(), "navDrawerLineEntry is Empty for position " + position);
				return;
			}
			mDrawerList.setItemChecked(position, true);

			mDrawerLayout.closeDrawer(mDrawerList);
			selectItem(navDrawerLineEntry.ID);

		}

	}

	/**
	 * Syncs the drawer indicator with the restored open state; the toggle is null when myCreate
	 * has not run.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		} else {
			System.out.println("onPostCreate:mDrawerToggle is null");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		} else {
			System.out.println("onPostCreate:onConfigurationChanged is null");
		}

	}

	/**
	 * Returns the ActionBar's themed context on API 14 and higher, otherwise this activity.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected Context getActionBarThemedContextCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			return myActionBar().getThemedContext();
		} else {
			return this;
		}

	}

	/**
	 * The theme must be set before super.onCreate to take effect. The same handler is installed
	 * for the current thread and as the default for threads without their own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this) > 0) {
			setTheme(R.style.Theme_MyLight);
		}

		super.onCreate(savedInstanceState);

		DefaultExceptionHandler myExceptionHandler = new DefaultExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(myExceptionHandler);
		Thread.setDefaultUncaughtExceptionHandler(myExceptionHandler);

	}

	/**
	 * Has two cases: with no first NAS configured it points to settings; with a NAS but zero
	 * movies it offers a full scan. Otherwise it shows nothing.
	 */
	public void checkConfig() {
		if (MyPreferenceActivity.getNAS(this, 0) == null) {

			// Würde ich gerne hier mal abfragen, ob es tatsächlich eine Freigabe und ein Passwort gibt

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("First Steps");
			dialog.setMessage("Please check your Settings!\nAt least your NAS/Network Share! \n");

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ParentActivity.this, MyPreferenceActivity.class);
					startActivity(intent);
				}
			});
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Help", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyPreferenceActivity.showHelp(ParentActivity.this);

				}
			});
			dialog.show();

		} else {

			if (GlobalMovie.getMovieDb().countMovie() == 0) {
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle("First Steps");
				dialog.setMessage("After check your Settings\nScan for Movies on your NAS \n");

				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Scan for Movies", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty database gets a full scan rather than only new movies.
						bClean = true;
						runScanService();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Help", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyPreferenceActivity.showHelp(ParentActivity.this);

					}
				});
				dialog.show();

			}
		}

	}

	/**
	 * Builds an info dialog with the version number; OK just closes it, the negative button opens
	 * the app's store page, and the neutral one shows help.
	 */
	public void menueInfo() {
		View promptsView = getLayoutInflater().inflate(R.layout.info_sub, null);

		TextView infoText = (TextView) promptsView.findViewById(R.id.info_text);
		infoText.setText(getString(R.string.info) + "\nVersion: " + Util.getVersionNumber(this));

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.title_activity_info));
		dialog.setView(promptsView);

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Playstore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.nfobrowser");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Help", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyPreferenceActivity.showHelp(ParentActivity.this);

			}
		});
		dialog.show();

	}

	/**
	 * The single checkbox starts ticked. Ticked ("Only new Movies") gives bClean false and
	 * unticked gives true. The databases are opened again before the scan starts.
	 */
	public void askScanService() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Scan the NAS for Movies and nfo files?");

		String[] items = { "Only new Movies" };
		/*
		 * Benutze den Kniff einfach immer invertiert, dann geht der default immer von true aus
		 */
		final boolean oCheckedItems[] = { true };
		// Both names refer to the same array; the listener writes into it so the OK button reads
		// the latest tick state.
		final boolean checkedItems[] = oCheckedItems;
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}

		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (checkedItems[0]) {
					bClean = false;
				} else {
					bClean = true;
				}
				GlobalMovie.initDBs(ParentActivity.this);
				runScanService();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();

	}

	/**
	 * Shown only when the preference allows it; "Tap a 5 Star" opens the store page and records
	 * that the user was asked, and "No, thanks" postpones the question.
	 */
	private void mayAskForVotePlaystore() {
		if (!MyPreferenceActivity.bAskForPlaystore(this)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate us!");
		builder.setMessage("Like nfo Movie Database?\nThanks for Your Support as always.");
		builder.setPositiveButton("Tap a 5 Star", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.nfobrowser");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				MyPreferenceActivity.hasAskedForPlaystore(ParentActivity.this);
			}
		});
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MyPreferenceActivity.waitAskingForPlaystore(ParentActivity.this);
			}
		});
		builder.show();
	}

	/**
	 * setVars runs before the service starts so the service sees the current bClean. Any earlier
	 * tracked service is stopped first, and the new intent is stored so a later stop or quit can
	 * find it.
	 */
	private void runScanService() {
		Util.toastMessage(this, "Start Scan NAS as a Service, see Notification.");

		ReadSmbService.setVars(this, bClean);
		stopScanService(); // nur vorsichtshalber einen vorigen entfernen

		mServiceIntent = new Intent(this, ReadSmbService.class);
		startService(mServiceIntent);

		mayAskForVotePlaystore();

	}

	/**
	 * On every path through this method, mServiceIntent ends up null, even when stopService
	 * throws.
	 */
	private void stopScanService() {

		if (mServiceIntent != null) {
			try {
				boolean bStopped = stopService(mServiceIntent);
				System.out.println("ScanService stopped." + bStopped);
			} catch (Exception e) {
				Util.toastErrorLong(this, "Ups stopping ScanService " + e);
				mServiceIntent = null;
			}
			mServiceIntent = null;
		}
	}

	// ---------------------------------------------------------------------------
	// für den menue Aufruf wo noch der ScanService laufen kann
	// ---------------------------------------------------------------------------
	public void beenden() {

		stopScanService();

		if (BrowserUpnpService.upnpService != null) {
			BrowserUpnpService.upnpService.get().shutdown();
			BrowserUpnpService.upnpService = null;
		}
		// nun die Activity und der Starter kann beendet werden
		finish();
		Util.SystemExit();

	}

	/**
	 * Nur fragen, wenn ScanService noch läuft.
	 */
	public void endeMitAbfrageWennScan() {
		// With no scan service tracked, quits at once without asking.
		if (mServiceIntent == null) {
			beenden();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Quit nfo Browser?");

		String[] items = { "End all Services" };
		/*
		 * Benutze den Kniff einfach immer invertiert, dann geht der default immer von true aus
		 */
		final boolean oCheckedItems[] = { true };
		final boolean checkedItems[] = oCheckedItems;
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}

		});
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Ticked, the default, quits fully including services; unticked only finishes this
				// activity and the scan service keeps running.
				if (checkedItems[0]) {
					beenden();
				} else {
					finish();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();

	}

	/**
	 * Shares the current list as plain text through a chooser, one title per line after a leading
	 * newline, so titles "A" and "B" give "\nA\nB\n". A null or empty list only shows a toast.
	 */
	public void shareFilmListe() {
		if (GlobalMovie.getAktuelleMoviesList() == null || GlobalMovie.getAktuelleMoviesList().size() == 0) {
			Util.toastMessage(this, "No Movies selected.");
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Movies");

		StringBuffer sb = new StringBuffer();

		sb.append("\n");
		for (int i = 0; i < GlobalMovie.getAktuelleMoviesList().size(); i++) {
			sb.append(GlobalMovie.getAktuelleMoviesList().get(i).title + "\n");
		}

		sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Movies"));
	}

	/**
	 * With UPnP enabled this runs a full beenden, which stops the services and exits the process;
	 * otherwise it shows a hint to enable UPnP.
	 */
	private void hardResetUPnP() {
		if (!MyPreferenceActivity.isUseUpnpServer(ParentActivity.this)) {
			Util.toastMessageLong(this, "UPnP not activated. Please check Settings for UPnP!");
			return;
		}
		beenden();

	}

	/**
	 * These lifecycle overrides only call super.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

}
