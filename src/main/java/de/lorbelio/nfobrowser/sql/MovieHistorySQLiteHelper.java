/*
 * Stores and reads play-history rows (a movie key, title, path, file name and position) in the
 * MOVIEHISTORY table of the movie.db file that MovieSQLiteHelper also uses. Writes pack a
 * MovieHistory into ContentValues. Reads run a query over allColumns and turn each row into a
 * MovieHistory through cursorToMovieHistory, which reads columns by position, so the array order
 * and that method must stay in step. The table is created on every open and again when a count
 * finds it missing.
 */
package de.lorbelio.nfobrowser.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MovieHistorySQLiteHelper extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "MOVIEHISTORY";
	
    private static final String TABLE_CREATE_MOVIEHISTORY = 
		"create table if not exists MOVIEHISTORY("+
		"  _ID integer primary key autoincrement, FK integer, "+
	     "TITEL text, fullpath text,filmDatei text,filmPos int"+
		")";
    
    /**
     * Order matters: cursorToMovieHistory reads index 0 as _ID through index 5 as filmPos.
     */
    private String allColumns[] = { "_ID", "FK", "TITEL","fullpath","filmDatei","filmPos" };

	
	public MovieHistorySQLiteHelper(Context context) {
		// The database name and version are shared with MovieSQLiteHelper. If that helper created
		// the file first, this onCreate never ran there, so onOpen creates MOVIEHISTORY.
		super(context, MovieSQLiteHelper.DATABASE_NAME, null, MovieSQLiteHelper.DATABASE_VERSION);
	}

	/**
	 * Returns the new _ID from SQLiteDatabase.insert, which is -1 when the row could not be
	 * written.
	 */
	public long insertMovieHistory(MovieHistory history) {
		
		ContentValues values = new ContentValues();
		values.put("FK", history.fk);
		values.put("TITEL", history.title);
		values.put("fullpath", history.fullpath);
		values.put("filmDatei", history.filmDatei);
		values.put("filmPos", history.filmPos);
		
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		return mySQL.insert(TABLE_NAME, null, values);
	}
	
	
	public MovieHistory getMovieHistory(long id)
	{
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		// The id is concatenated into the selection as a number, so the query matches at most the
		// one row with that primary key.
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,"_ID="+id,null,null,null,null);
		
		cursor.moveToFirst();
		
		if (cursor.getCount()==0) {
		  cursor.close();
		  return null;
		}
		
		
		MovieHistory history = cursorToMovieHistory(cursor);
		cursor.close();
		return history;
	}
	
	
	/**
	 * Counts by fetching every row and taking the cursor size. If the query fails because the
	 * table is absent, the table is created and 0 is returned.
	 */
	public long countMovieHistory()
	{
		SQLiteDatabase mySQL;
		try {
			mySQL = getWritableDatabase();
			Cursor cursor = mySQL.query(TABLE_NAME,allColumns,null,null,null,null,null);
			long anzahl = cursor.getCount();
			cursor.close();
			return anzahl;
		} catch (SQLiteException e) {
			if ( e.getMessage().toString().contains("no such table"))
			{  
				System.err.println("Creating table MOVIEHISTORY"+"because it doesn't exist!");
				onCreate(getWritableDatabase());
				return 0;
			}
		}
		
		// Reached when the SQLiteException message does not mention a missing table; such errors
		// are swallowed and reported as zero rows.
		return 0l;
	}
	
	public List<MovieHistory> getAllMovieHistory()
	{
		List<MovieHistory> histories = new ArrayList<MovieHistory>();
		SQLiteDatabase mySQL = getWritableDatabase();
		// Newest entries come first, because autoincrement _ID grows with each insert.
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,null,null,null,null,"_ID DESC");
		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  return histories;
		}
		
		while (!cursor.isAfterLast())
		{
			MovieHistory history = cursorToMovieHistory(cursor);
			histories.add(history);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return histories;
	}

	
	/**
	 * Expects the cursor to be on a valid row whose columns follow allColumns order.
	 */
	private MovieHistory cursorToMovieHistory(Cursor cursor)
	{
		MovieHistory history = new MovieHistory();
		
		int id = 0;
		history.id = cursor.getLong(id++);
		history.fk=cursor.getLong(id++);
		history.title=cursor.getString(id++);
		
		history.fullpath=cursor.getString(id++);     
		history.filmDatei=cursor.getString(id++);     
		history.filmPos=cursor.getInt(id++);     
		
		return history;
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_MOVIEHISTORY);
	}
	@Override public void onOpen(SQLiteDatabase db) { onCreate(db); } // shared movie.db: onCreate ran only for the first helper
	 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		   Log.w(FilmDateiSQLiteHelper.class.getName(),
		        "Upgrading db from "+oldVersion+" to "+newVersion
		        +", no Drop");
		        
		        onCreate(db);
	}

	  public void open() throws SQLException {
		    getWritableDatabase();
		  }

		  
		  /**
		   * Removes all history rows. The empty table is then recreated on the same connection.
		   */
		  public void dropTableAndCreate()
		  {
			  SQLiteDatabase mySQL = getWritableDatabase();
			  mySQL.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
	          onCreate(mySQL);
		  }
		
	
}
