/*
 * Holds static state that screens share: database helpers created together by initDBs, the movie
 * list being browsed with a cursor into it, and the genre and SQL filter that ImageAdapter.filter
 * uses to rebuild that list. initDBs must run before any of the Db getters, which otherwise return
 * null. The list and the position are set independently, so getAktuellesMovie and
 * ermittlePositionInMovieliste check for null and range themselves. Only initDBs is synchronized;
 * the other fields are plain statics without locking.
 */
package de.lorbelio.nfobrowser.util;

import android.content.Context;

import de.lorbelio.nfobrowser.sql.ActorSQLiteHelper;
import de.lorbelio.nfobrowser.sql.FilmDateiSQLiteHelper;
import de.lorbelio.nfobrowser.sql.GenreSQLiteHelper;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.sql.MovieHistorySQLiteHelper;
import de.lorbelio.nfobrowser.sql.MovieSQLiteHelper;

import java.util.ArrayList;

/**
 * App-wide state: the five table helpers of movie.db, the current movie list with its position,
 * the genre and SQL filters that select that list, and the cell width of the grid.
 */
public class GlobalMovie {

  private static Context context = null;
  private static MovieSQLiteHelper movieDb = null;
  private static GenreSQLiteHelper genreDb = null;
  private static FilmDateiSQLiteHelper filmDateiDb = null;
  private static ActorSQLiteHelper actorDb = null;
  private static MovieHistorySQLiteHelper movieHistoryDb = null;

  /**
   * Shared by reference: ImageAdapter reads it on every getCount and getView, so whatever list is
   * set here is what the grid shows.
   */
  private static ArrayList<Movie> aktuelleMoviesList = null;
  /**
   * Not reset when the list is replaced, so it may point past a shorter new list;
   * getAktuellesMovie then returns null.
   */
  private static int aktuellePosition = 0;
  private static String selectedGenre = null;
  private static String selectionFilter = null;
  private static int grafikWidth = 0;

  /**
   * Safe to call again and again: the helpers are made once per application context, which is
   * kept so no activity leaks through it.
   */
  public static synchronized void initDBs(Context ctx) {
    // Comparing application contexts makes a call from any activity of the same app return early,
    // e.g. a second activity's onCreate reuses the first helpers; a different application context
    // rebuilds all five.
    Context appContext = ctx.getApplicationContext();
    if (appContext == context && movieDb != null)
      return;
    context = appContext;
    movieDb = new MovieSQLiteHelper(context);
    genreDb = new GenreSQLiteHelper(context);
    filmDateiDb = new FilmDateiSQLiteHelper(context);
    actorDb = new ActorSQLiteHelper(context);
    movieHistoryDb = new MovieHistorySQLiteHelper(context);
  }

  public static Context getContext() {
    return context;
  }

  public static MovieSQLiteHelper getMovieDb() {
    return movieDb;
  }

  public static GenreSQLiteHelper getGenreDb() {
    return genreDb;
  }

  public static FilmDateiSQLiteHelper getFilmDateiDb() {
    return filmDateiDb;
  }

  public static ActorSQLiteHelper getActorDb() {
    return actorDb;
  }

  public static MovieHistorySQLiteHelper getMovieHistoryDb() {
    return movieHistoryDb;
  }

  public static ArrayList<Movie> getAktuelleMoviesList() {
    return aktuelleMoviesList;
  }

  public static void setAktuelleMoviesList(ArrayList<Movie> liste) {
    aktuelleMoviesList = liste;
  }

  public static int getAktuellePosition() {
    return aktuellePosition;
  }

  public static void setAktuellePosition(int position) {
    aktuellePosition = position;
  }

  /**
   * The movie at the current position, or null when there is no list or the position lies
   * outside it.
   */
  public static Movie getAktuellesMovie() {
    if (aktuelleMoviesList == null || aktuellePosition < 0 || aktuellePosition >= aktuelleMoviesList.size())
      return null;
    return aktuelleMoviesList.get(aktuellePosition);
  }

  /**
   * Position of the movie with this id in the current list; -1 when it is not in the list.
   */
  public static int ermittlePositionInMovieliste(long id) {
    if (aktuelleMoviesList == null)
      return -1;
    // A linear scan comparing ids; if an id occurs twice, the first match wins.
    for (int i = 0; i < aktuelleMoviesList.size(); i++) {
      if (aktuelleMoviesList.get(i).id == id)
        return i;
    }
    return -1;
  }

  public static String getSelectedGenre() {
    return selectedGenre;
  }

  public static void setSelectedGenre(String genre) {
    selectedGenre = genre;
  }

  /**
   * An SQL WHERE fragment on the MOVIE table, e.g. "ISSEASON=1"; null for no filter.
   */
  public static String getSelectionFilter() {
    return selectionFilter;
  }

  public static void setSelectionFilter(String filter) {
    selectionFilter = filter;
  }

  public static int getGrafikWidth() {
    return grafikWidth;
  }

  public static void setGrafikWidth(int width) {
    grafikWidth = width;
  }
}
