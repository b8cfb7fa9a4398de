/*
 * Checks the one SQLite file shared by the GlobalMovie helpers. A fresh initDBs must create every
 * table, and rows inserted for one movie through each helper must come back linked by the movie
 * id. A movie.db left at version 5 or 6 must open through MovieSQLiteHelper without losing its
 * row. The first test relies on insertMovie returning the new id, which then becomes the fk of
 * every genre, actor, file and history row.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.sql.MovieHistory;
import de.lorbelio.nfobrowser.sql.MovieSQLiteHelper;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

/** Issue 3: the shared movie.db of a fresh install and the rows of one movie. */
public class DatabaseTest extends AppTest {

  @Test
  public void freshDatabaseHoldsAllTablesAndAMovieWithItsRows() {
    GlobalMovie.initDBs(app);
    Movie m = new Movie();
    m.title = "Comet Tales";
    m.year = "2010";
    m.fullpath = "Serien/Comet Tales/";
    m.isSeason = true;
    // The returned id is the key that every child row and the history refer to.
    m.id = GlobalMovie.getMovieDb().insertMovie(m);
    Genre g = new Genre();
    g.fk = m.id;
    g.genre = "Sci-Fi";
    GlobalMovie.getGenreDb().insertGenre(g);
    Actor a = new Actor();
    a.fk = m.id;
    a.name = "Vera Stern";
    a.role = "Pilotin";
    GlobalMovie.getActorDb().insertActor(a);
    FilmDatei f = new FilmDatei();
    f.fk = m.id;
    f.filmDatei = "S01E01.mkv";
    GlobalMovie.getFilmDateiDb().insertFilmDatei(f);
    // Records this file of m as played; the history row keeps fk, fullpath and file name, which
    // are checked below.
    Util.saveMovieHistory(m, f, 0);

    Set<String> tables = new HashSet<>();
    // Listing sqlite_master through the history helper shows that all five tables live in the same
    // file as the history.
    Cursor c = GlobalMovie.getMovieHistoryDb().getReadableDatabase().rawQuery("select name from sqlite_master where type='table'", null);
    while (c.moveToNext()) {
      tables.add(c.getString(0));
    }
    c.close();
    assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("MOVIE", "GENRE", "ACTOR", "FILMDATEI", "MOVIEHISTORY")));

    Movie back = GlobalMovie.getMovieDb().getMovieByFullpath("Serien/Comet Tales/");
    assertEquals("Comet Tales 2010", back.title + " " + back.year);
    assertTrue(back.isSeason);
    assertEquals("Sci-Fi", GlobalMovie.getGenreDb().getGenresByMovieId(m.id).get(0).genre);
    Actor actor = GlobalMovie.getActorDb().getActorsFromMovie(m.id).get(0);
    assertEquals("Vera Stern Pilotin", actor.name + " " + actor.role);
    assertEquals("S01E01.mkv", GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(m.id).get(0).filmDatei);
    MovieHistory h = GlobalMovie.getMovieHistoryDb().getAllMovieHistory().get(0);
    assertEquals(m.id + " Serien/Comet Tales/ S01E01.mkv", h.fk + " " + h.fullpath + " " + h.filmDatei);

    // With an empty current list, position 0 has no movie, so the getter yields null.
    GlobalMovie.setAktuelleMoviesList(new ArrayList<Movie>());
    GlobalMovie.setAktuellePosition(0);
    assertNull(GlobalMovie.getAktuellesMovie());
  }

  /** Issue 20: a movie.db of version 5 (before MPA, TRAILER) or 6 (before ISSEASON..CHANNELS) is upgraded. */
  @Test
  public void oldMovieTableIsUpgraded() {
    for (int version = 5; version <= 6; version++) {
      // Each round starts from a file built by hand, so no helper's onCreate runs before the
      // upgrade.
      app.deleteDatabase(MovieSQLiteHelper.DATABASE_NAME);
      SQLiteDatabase old = app.openOrCreateDatabase(MovieSQLiteHelper.DATABASE_NAME, 0, null);
      old.execSQL("create table MOVIE(_ID integer primary key autoincrement, TITEL text, YEAR int, PLOT text, RATING text,"
          + " ORDNER text, FULLPATH text, IMDBID text, LASTMODIFIED long, NRNAS int" + (version == 6 ? ", MPA text, TRAILER text)" : ")"));
      old.execSQL("insert into MOVIE(TITEL, FULLPATH) values('Old Reel', 'Filme/Old Reel/')");
      // The stored user_version makes the helper upgrade from 5 or 6 when it first opens the file.
      old.setVersion(version);
      old.close();
      MovieSQLiteHelper db = new MovieSQLiteHelper(app);
      // The version prefix puts the failing round into the assertion message.
      assertEquals(version + " Old Reel", version + " " + db.getMovieByFullpath("Filme/Old Reel/").title);
      db.close();
    }
  }
}
