/*
 * Stores FilmDatei rows, which are file names linked to a movie through FK, in the FILMDATEI table
 * of the shared movie.db file. Each method opens the database with getWritableDatabase and maps
 * rows with cursorToFilmDatei, using the column positions in allColumns. onCreate runs only for
 * the helper that first creates movie.db, so onOpen reruns the create-if-missing statement.
 * onUpgrade likewise keeps all existing rows.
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

public class FilmDateiSQLiteHelper extends SQLiteOpenHelper {
  // Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "movie.db";
    private static final String TABLE_NAME = "FILMDATEI";
  private static final String TABLE_CREATE_FILMDATEI =
		"create table if not exists " + TABLE_NAME +
		"(" +
			"  _ID integer primary key autoincrement"
			+ ", FK integer"
			+ ", FILMDATEI text"
			+ ")";
  /**
   * Positions 0 to 2 are the indexes that cursorToFilmDatei reads.
   */
  private String[] allColumns = { "_ID", "FK", "FILMDATEI" };

  public FilmDateiSQLiteHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  /**
   * Returns the new autoincrement id, or -1 when the insert fails; the object's id field is
   * ignored.
   */
  public long insertFilmDatei(FilmDatei filmDatei) {
	SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("FK", filmDatei.fk);
    values.put("FILMDATEI", filmDatei.filmDatei);
    return db.insert(TABLE_NAME , null, values);
  }
  /**
   * Returns null when no row has this id.
   */
  public FilmDatei getFilmDatei(long filmId) {
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, "_ID=" + filmId, null,
			  null, null, null);
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return null;
	  }
	  FilmDatei filmDatei = cursorToFilmDatei(cursor);
	  cursor.close();
	  return filmDatei;
  }
  /**
   * Counts by querying every row and reading the cursor size; an empty table gives 0.
   */
  public long countFilmDatei() {
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, null,
			  null, null, null, null);
	  long anz = cursor.getCount();
	  cursor.close();
	  return anz;
  }

  public List<FilmDatei> getAllFilmDateien() {
	  List<FilmDatei> filmDateien = new ArrayList<FilmDatei>();
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, null,
			  null, null, null, null);
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return filmDateien;
	  }
	  while (!cursor.isAfterLast()) {
		  FilmDatei filmDatei = cursorToFilmDatei(cursor);
		  filmDateien.add(filmDatei);
		  cursor.moveToNext();
	  }
	  // close the cursor
	  cursor.close();
	  return filmDateien;
  }

  /**
   * Results are sorted by file name. A null movieId produces the text FK=null, which matches no
   * row, so the list is empty.
   */
  public List<FilmDatei> getFilmDateienByMovieId(Long movieId) {
	  List<FilmDatei> filmDateien = new ArrayList<FilmDatei>();
	  SQLiteDatabase db = this.getWritableDatabase();
	  Cursor cursor = db.query(TABLE_NAME, allColumns, "FK=" + movieId,
			  null, null, null, "FILMDATEI");
	  cursor.moveToFirst();
	  if (cursor.getCount() == 0) {
		  cursor.close();
		  return filmDateien;
	  }
	  while (!cursor.isAfterLast()) {
		  FilmDatei filmDatei = cursorToFilmDatei(cursor);
		  filmDateien.add(filmDatei);
		  cursor.moveToNext();
	  }
	  // close the cursor
	  cursor.close();
	  
	  return filmDateien;
  }
  
  public void open() throws SQLException {
		this.getWritableDatabase();
	}

  /**
   * Maps the current cursor row; the caller does the positioning.
   */
  private FilmDatei cursorToFilmDatei(Cursor cursor) {
	  FilmDatei filmDatei = new FilmDatei();
	  filmDatei.id = cursor.getLong(0);
	  filmDatei.fk = cursor.getLong(1);
	  filmDatei.filmDatei = cursor.getString(2);
	  return filmDatei;
  }

  /**
   * Deletes every file row and recreates the empty table.
   */
  public void dropTableAndCreate() {
	  SQLiteDatabase db = this.getWritableDatabase();
	  db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	  // Perform the database creation
	  onCreate(db);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
	    db.execSQL(TABLE_CREATE_FILMDATEI);
  }
  @Override public void onOpen(SQLiteDatabase db) { onCreate(db); } // shared movie.db: onCreate ran only for the first helper
  /**
   * Never drops anything; it only creates the table if it is missing.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w(FilmDateiSQLiteHelper.class.getName(),
              "Upgrading db from " + oldVersion + " to "
                      + newVersion + ", no Drop");
      onCreate(db);
  }

}
