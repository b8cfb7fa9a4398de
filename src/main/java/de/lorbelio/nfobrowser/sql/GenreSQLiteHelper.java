/*
 * Stores Genre rows, one genre name per row linked to a movie through FK, in the GENRE table of
 * the shared movie.db file. Each method opens the database with getWritableDatabase; full rows are
 * mapped by cursorToGenre using the positions in allColumns. getStringListOfGenres instead reads
 * only the GENRE column, grouped, to get the distinct names. As in the other helpers, onOpen
 * reruns the create-if-missing statement so the table exists however movie.db was first created,
 * and onUpgrade keeps the data.
 */
package de.lorbelio.nfobrowser.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GenreSQLiteHelper extends SQLiteOpenHelper {
  // Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "movie.db";
    private static final String TABLE_NAME = "GENRE";
  private static final String TABLE_CREATE_GENRE =
		"create table if not exists " + TABLE_NAME +
		"(" +
			"  _ID integer primary key autoincrement"
			+ ", FK integer"
			+ ", GENRE text"
			+ ")";
  /**
   * Indexes 0 to 2 must stay in step with cursorToGenre.
   */
  private String[] allColumns = { "_ID", "FK", "GENRE" };

  public GenreSQLiteHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  /**
   * Returns the new row id, or -1 on failure; genre.id is not written.
   */
  public long insertGenre(Genre genre) {
	SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("FK", genre.fk);
    values.put("GENRE", genre.genre);
    return db.insert(TABLE_NAME , null, values);
  }
  /**
   * Returns null when the id is not found.
   */
  public Genre getGenre(long genreId) {
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, "_ID=" + genreId, null,
			  null, null, null);
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return null;
	  }
	  Genre genre = cursorToGenre(cursor);
	  cursor.close();
	  return genre;
  }
  /**
   * Deletes by id only; true when a row was removed.
   */
  public boolean deleteGenre(Genre genre) {
	  SQLiteDatabase db = this.getWritableDatabase();
	  String[] bindArgs = { genre.id+"" };
	  int result = db.delete(TABLE_NAME, "_ID=?", bindArgs); 
	  return result > 0;
  }
  /**
   * Loads every row just to read the cursor count; 0 for an empty table.
   */
  public long countGenre() {
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, null,
			  null, null, null, null);
	  long anz = cursor.getCount();
	  cursor.close();
	  return anz;
  }
  public List<Genre> getAllGenres() {
	  List<Genre> genres = new ArrayList<Genre>();
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, null,
			  null, null, null, null);
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return genres;
	  }
	  while (!cursor.isAfterLast()) {
		  Genre genre = cursorToGenre(cursor);
		  genres.add(genre);
		  cursor.moveToNext();
	  }
	  // close the cursor
	  cursor.close();
	  return genres;
  }
  /**
   * Grouping and sorting by GENRE gives each distinct name once, in ascending order: rows Drama,
   * Action, Drama yield [Action, Drama]. A NULL genre forms its own group and sorts first. An
   * exception is printed, and the names collected up to that point are returned.
   */
  public List<String> getStringListOfGenres() {
	  List<String> genres = new ArrayList<>();
	  String[] mGenre = {"GENRE"};
	  try {
		  SQLiteDatabase db = this.getWritableDatabase();
		  Cursor cursor = db.query(TABLE_NAME, mGenre, null, null,
				  "GENRE", null, "GENRE");
		  cursor.moveToFirst();
		  if (cursor.getCount() == 0) {
			  cursor.close();
			  return genres;
		  }
		  while (!cursor.isAfterLast()) {
			  String genre = cursor.getString(0);
			  genres.add(genre);
			  cursor.moveToNext();
		  }
		  // close the cursor
		  cursor.close();
	  } catch ( Exception e) {
		  System.out.println( "e:" + e);
	  }
	  return genres;
  }
  /**
   * Returns a mutable ArrayList in no defined order.
   */
  public ArrayList<Genre> getGenresByMovieId(Long movieId) {
	  ArrayList<Genre> genres = new ArrayList<Genre>();
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, "FK=" + movieId,
			  null, null, null, null);
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return genres;
	  }
	  while (!cursor.isAfterLast()) {
		  Genre genre = cursorToGenre(cursor);
		  genres.add(genre);
		  cursor.moveToNext();
	  }
	  // close the cursor
	  cursor.close();
	  return genres;
  }
  public void open() throws SQLException {
		this.getWritableDatabase();
	}

  /**
   * Maps the current row; the caller positions the cursor.
   */
  private Genre cursorToGenre(Cursor cursor) {
	  Genre genre = new Genre();
	  genre.id = cursor.getLong(0);
	  genre.fk = cursor.getLong(1);
	  genre.genre = cursor.getString(2);
	  return genre;
  }

  /**
   * Drops all genre rows and recreates the table empty.
   */
  public void dropTableAndCreate() {
	  SQLiteDatabase db = this.getWritableDatabase();
	  db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	  // Perform the database creation
	  onCreate(db);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
	    db.execSQL(TABLE_CREATE_GENRE);
  }
  @Override public void onOpen(SQLiteDatabase db) { onCreate(db); } // shared movie.db: onCreate ran only for the first helper
  /**
   * Only creates the table when it is missing, so existing rows survive a version change.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w(GenreSQLiteHelper.class.getName(),
              "Upgrading db from " + oldVersion + " to "
                      + newVersion + ", no Drop");
      onCreate(db);
  }

}
