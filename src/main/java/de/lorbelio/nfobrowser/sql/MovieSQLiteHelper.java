/*
 * Keeps the movie catalogue in the MOVIE table of movie.db and maps each row to and from a Movie.
 * Insert, update and delete copy every field into ContentValues, and each write empties a static
 * genre cache so that the next genre lookup queries again. Every read passes rows through
 * cursorToMovie, which depends on the column order of allColumns and of the table. Genre lists
 * come from a join with a GENRE table and are kept in the static cache, which getOneMovieByGenre
 * and getSelectionCount then read. Further helpers return distinct column values for filter lists
 * and the sorted first path segments of all stored paths. onUpgrade adds columns for older schema
 * versions.
 */
package de.lorbelio.nfobrowser.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.lorbelio.nfobrowser.util.GlobalMovie;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class MovieSQLiteHelper extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "MOVIE";
	
	
    /**
     * Public because MovieHistorySQLiteHelper opens the same file with the same version number.
     */
    public static final String DATABASE_NAME = "movie.db";
    public static final int    DATABASE_VERSION = 8;
    
    /**
     * The column order here has to match allColumns, because cursorToMovie reads by index and
     * SELECT MOVIE.* returns the table's own order.
     */
    private static final String TABLE_CREATE_MOVIE = 
    		"create table if not exists MOVIE("+
    		"  _ID integer primary key autoincrement,"+
    		" TITEL text,"+
    		" YEAR int,"+
    		"PLOT text,"+
    		" RATING text,"+
    		"ORDNER text,"+ 
    		"FULLPATH text,"+
    		"IMDBID text,"+
    		"LASTMODIFIED long,"+
    		"NRNAS int,"+
    		"MPA text,"+
    		"TRAILER text,"+
    		
    		"ISSEASON int,"+						 
    		"RELEASEDATE long,"+
    		"LANGUAGE text,"+
    		"AUDIOCODEC text,"+
    		"SUBTITLELANGUAGE text,"+
    		"VIDEOCODEC text,"+
    		"ASPECT text,"+
    		"WIDTH int,"+
    		"HEIGHT int,"+
    		"DURATION int,"+
    		"FILESIZE int,"+
    		"CHANNELS int"+
    		")";
    
    /**
     * Indices 0 to 23 are read in this order by cursorToMovie, so a new column goes at the end
     * both here and in the table.
     */
    private String allColumns[] = { "_ID", "TITEL", "YEAR", "PLOT",
  		  "RATING","ORDNER","FULLPATH","IMDBID","LASTMODIFIED","NRNAS",
  		  "MPA","TRAILER","ISSEASON","RELEASEDATE","LANGUAGE","AUDIOCODEC",
  		  "SUBTITLELANGUAGE","VIDEOCODEC","ASPECT","WIDTH","HEIGHT","DURATION",
  		  "FILESIZE","CHANNELS"};

	
	public MovieSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the new _ID, or -1 on failure. The genre cache is cleared before the insert.
	 */
	public long insertMovie(Movie movie)
	{
		  ContentValues values = new ContentValues();
		  
		  values.put("TITEL", movie.title);
		  values.put("YEAR", movie.year);
		  values.put("PLOT", movie.plot);
		  values.put("RATING", movie.rating);
		  values.put("ORDNER", movie.ordner);
		  values.put("FULLPATH", movie.fullpath);
		  values.put("IMDBID", movie.imdbid);
		  values.put("LASTMODIFIED", movie.lastModified);
		  values.put("NRNAS", movie.nrNas);
		  values.put("MPA", movie.mpa);
		  values.put("TRAILER", movie.trailer);
		  
		  values.put("ISSEASON", movie.isSeason);
		  values.put("RELEASEDATE", movie.releasedate);
		  values.put("LANGUAGE", movie.language);
		  values.put("AUDIOCODEC", movie.audioCodec);
		  values.put("SUBTITLELANGUAGE", movie.subtitleLanguage);
		  values.put("VIDEOCODEC", movie.videoCodec);
		  values.put("ASPECT", movie.aspect);
		  values.put("WIDTH", movie.width);
		  values.put("HEIGHT", movie.height);
		  values.put("DURATION", movie.duration);
		  values.put("FILESIZE", movie.filesize);
		  values.put("CHANNELS", movie.channels);
		  
		  SQLiteDatabase mySQL;
		  mySQL = getWritableDatabase();
		  cachedGenre = null;
		  return mySQL.insert(TABLE_NAME, null, values);
	}

	/**
	 * Matches the row by movie.id and returns true when at least one row changed. The id itself is
	 * not among the updated values.
	 */
	public boolean updateMovie(Movie movie)
	{
		ContentValues values = new ContentValues();
		values.put("TITEL", movie.title);
		values.put("YEAR", movie.year);
		values.put("PLOT", movie.plot);
		values.put("RATING", movie.rating);
		values.put("ORDNER", movie.ordner);
		values.put("FULLPATH", movie.fullpath);
		values.put("IMDBID", movie.imdbid);
		values.put("LASTMODIFIED", movie.lastModified);
	    values.put("NRNAS", movie.nrNas);
		values.put("MPA", movie.mpa);
		values.put("TRAILER", movie.trailer);
		
		values.put("ISSEASON", movie.isSeason);
		values.put("RELEASEDATE", movie.releasedate);
		values.put("LANGUAGE", movie.language);
		values.put("AUDIOCODEC", movie.audioCodec);
		values.put("SUBTITLELANGUAGE", movie.subtitleLanguage);
		values.put("VIDEOCODEC", movie.videoCodec);
		values.put("ASPECT", movie.aspect);
		values.put("WIDTH", movie.width);
		values.put("HEIGHT", movie.height);
		values.put("DURATION", movie.duration);
		values.put("FILESIZE", movie.filesize);
		values.put("CHANNELS", movie.channels);
	
		String[] bindArgs = { movie.id+"" };
		cachedGenre = null;
		return getWritableDatabase().update(TABLE_NAME, values, "_ID=?", bindArgs) > 0;
		
	}
	
	/**
	 * Only movie.id is used. Returns true if a row was removed.
	 */
	public boolean deleteMovie(Movie movie)
	{
	    String[] bindArgs = { movie.id+"" };
		cachedGenre = null;
		return getWritableDatabase().delete(TABLE_NAME, "_ID=?", bindArgs) > 0;
	}
	
	/**
	 * Returns null when no row has this _ID.
	 */
	public Movie getMovie(long id)
	{
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,"_ID="+id,null,null,null,null);
		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  return null;
		}
		
		Movie movie = cursorToMovie(cursor);
		cursor.close();
		return movie;
	}
	
	/**
	 * Queries with the path as given. If that query throws, the error is logged and a single retry
	 * uses the converted string; an exception from the retry propagates. Only the first matching
	 * row is returned, or null when none matches.
	 */
	public Movie getMovieByFullpath(String fullpath)
	{
		Cursor cursor;
	try {
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		cursor = mySQL.query(TABLE_NAME,allColumns,"FULLPATH=?",new String[] {fullpath},null,null,null);
	} catch(Exception e) {
		System.err.println("Err Query:"+fullpath);
		System.err.println("Err:"+e);
		// retry with the path bytes reinterpreted as UTF-16
		fullpath = getStringAsUtf16(fullpath);
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		cursor = mySQL.query(TABLE_NAME,allColumns,"FULLPATH=?",new String[] {fullpath},null,null,null);	}
		cursor.moveToFirst();
		
		
		
		if (cursor.getCount()==0) {
		  cursor.close();
		  return null;
		}
		
		Movie movie = cursorToMovie(cursor);
		cursor.close();
		return movie;
	}
	
	
	/**
	 * Takes the UTF-8 bytes of the string and decodes them as UTF-16, which yields a different
	 * string. If either charset were unsupported, the input is returned unchanged.
	 */
	private String getStringAsUtf16(String fullpath) {
		try {
			byte[] bytes = fullpath.getBytes("UTF-8");
			fullpath = new String(bytes, "UTF-16");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fullpath;
	}




	/**
	 * Several movies can share one ORDNER. Because there is no ORDER BY, which one comes first is
	 * left to SQLite.
	 */
	public Movie getMovieByOrdner(String ordner)
	{
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
	
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,"ORDNER=?",new String[] {ordner},null,null,null);
		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  return null;
		}
		
		Movie movie = cursorToMovie(cursor);
		cursor.close();
		return movie;
	}
	
	/**
	 * Builds a full cursor only to read its row count.
	 */
	public long countMovie()
	{
		SQLiteDatabase mySQL;
		mySQL = getWritableDatabase();
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,null,null,null,null,null);
		long anzahl = cursor.getCount();
		cursor.close();
		return anzahl;
	}
	
	/**
	 * For example, ORDER_BY_YEAR gives "YEAR ASC, TITEL ASC", so movies from the same year appear
	 * by title. An empty table gives an empty list, not null.
	 */
	public ArrayList<Movie> getAllMovies(int sortOrder)
	{
		ArrayList<Movie> alleFilme = new ArrayList<Movie>();
		String order = "TITEL";
		
		// A sort order not listed below sorts by TITEL.
		if ( Movie.ORDER_BY_DATE==sortOrder)
			order="LASTMODIFIED ASC";
		else if ( Movie.ORDER_BY_DATE_DESC==sortOrder)
			order="LASTMODIFIED DESC";
		else if ( Movie.ORDER_BY_YEAR==sortOrder)
			order="YEAR ASC, TITEL ASC";
		else if ( Movie.ORDER_BY_YEAR_DESC==sortOrder)
			order="YEAR DESC, TITEL ASC";
		else if ( Movie.ORDER_BY_RATING==sortOrder)
			order="RATING ASC";
		else if ( Movie.ORDER_BY_RATING_DESC==sortOrder)
			order="RATING DESC";
		else if ( Movie.ORDER_BY_TITEL_DESC==sortOrder)
			order="TITEL DESC";

		SQLiteDatabase mySQL = getWritableDatabase();
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,null,null,null,null,order);
		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  return alleFilme;
		}
		
		while (!cursor.isAfterLast())
		{
			Movie  movie = cursorToMovie(cursor);
			alleFilme.add(movie);
			cursor.moveToNext();
		}
		
		cursor.close();
		return alleFilme;
	}

	/**
	 * filter goes in as the raw WHERE clause with no bind arguments, so any values must already be
	 * inside the string. Null returns all rows. The sort mapping is the same as in getAllMovies.
	 */
	public ArrayList<Movie> getFiltertMovies(int sortOrder,String filter)
	{
		ArrayList<Movie> alleFilme = new ArrayList<Movie>();
		String order = "TITEL";
		
		if ( Movie.ORDER_BY_DATE==sortOrder)
			order="LASTMODIFIED ASC";
		else if ( Movie.ORDER_BY_DATE_DESC==sortOrder)
			order="LASTMODIFIED DESC";
		else if ( Movie.ORDER_BY_YEAR==sortOrder)
			order="YEAR ASC, TITEL ASC";
		else if ( Movie.ORDER_BY_YEAR_DESC==sortOrder)
			order="YEAR DESC, TITEL ASC";
		else if ( Movie.ORDER_BY_RATING==sortOrder)
			order="RATING ASC";
		else if ( Movie.ORDER_BY_RATING_DESC==sortOrder)
			order="RATING DESC";
		else if ( Movie.ORDER_BY_TITEL_DESC==sortOrder)
			order="TITEL DESC";

		SQLiteDatabase mySQL = getWritableDatabase();
		Cursor cursor = mySQL.query(TABLE_NAME,allColumns,filter,null,null,null,order);
		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  return alleFilme;
		}
		
		while (!cursor.isAfterLast())
		{
			Movie  movie = cursorToMovie(cursor);
			alleFilme.add(movie);
			cursor.moveToNext();
		}
		
		cursor.close();
		return alleFilme;
	}
	
	
	/**
	 * This cache is static and shared by every instance. It holds the movies for one genre in one
	 * sort code; every write to MOVIE empties it.
	 */
	private static String cachedGenre;
	/**
	 * The cached list is the same object returned to callers, so changing it changes the cache.
	 */
	private static ArrayList<Movie> cachedGenreMovies;
	/**
	 * Compared only in getMoviesByGenre. getSelectionCount and getOneMovieByGenre ignore it.
	 */
	private static int cachedOrder;
	
	// answers only from the cache filled by getMoviesByGenre
	public Movie getOneMovieByGenre(int selectedMovieRow, String genre) {
		
		// A null genre, a different genre or a row at or beyond the cached size gives null; this
		// method never loads from the database.
		boolean noCahce = genre == null;
		if (!noCahce && genre.equals(cachedGenre))	{
		    if ( (cachedGenreMovies != null) && (cachedGenreMovies.size() > selectedMovieRow)  )
		    	 return cachedGenreMovies.get(selectedMovieRow);
		}
		
		return null;
	}
	
	
	
	
	
	/**
	 * genre must not be null, because equals is called on it. A hit needs both the same genre and
	 * the same sort code. On a miss, both databases are opened and MOVIE is joined to GENRE, where
	 * GENRE.FK holds a MOVIE _ID.
	 */
	public ArrayList<Movie> getMoviesByGenre(String genre,int sortOrder) {
		if (genre.equals(cachedGenre) && (sortOrder == cachedOrder) )
			return cachedGenreMovies;
		
		open();
		GlobalMovie.getGenreDb().open();
		ArrayList<Long> alleIds = new ArrayList<Long>();
		ArrayList<Movie> alleFilme = new ArrayList<Movie>();
		String selectQuery;
		
		// Here the codes map differently than in getAllMovies: ORDER_BY_DATE, ORDER_BY_YEAR and
		// ORDER_BY_RATING sort descending, and everything else sorts by TITEL.
		if ( Movie.ORDER_BY_DATE==sortOrder)
			selectQuery =  "SELECT "+TABLE_NAME+".* FROM "+TABLE_NAME+",GENRE WHERE "+TABLE_NAME+"._ID = " +
  			 "GENRE.FK AND GENRE.GENRE =? ORDER BY LASTMODIFIED DESC";
		else if ( Movie.ORDER_BY_YEAR==sortOrder)
			selectQuery =  "SELECT "+TABLE_NAME+".* FROM "+TABLE_NAME+",GENRE WHERE "+TABLE_NAME+"._ID = " +
		  			   "GENRE.FK AND GENRE.GENRE =? ORDER BY YEAR DESC, TITEL ASC";
		else if ( Movie.ORDER_BY_RATING==sortOrder)
			selectQuery =  "SELECT "+TABLE_NAME+".* FROM "+TABLE_NAME+",GENRE WHERE "+TABLE_NAME+"._ID = " +
		  			    "GENRE.FK AND GENRE.GENRE =? ORDER BY RATING DESC";
		else
			selectQuery =  "SELECT "+TABLE_NAME+".* FROM "+TABLE_NAME+",GENRE WHERE "+TABLE_NAME+"._ID = " +
 			   "GENRE.FK AND GENRE.GENRE =? ORDER BY TITEL";

		// The genre is bound as a parameter. MOVIE.* keeps the table column order that
		// cursorToMovie expects.
		Cursor cursor = getWritableDatabase().rawQuery(selectQuery,new String[] {genre});

		cursor.moveToFirst();
		if (cursor.getCount()==0) {
		  cursor.close();
		  // An empty result returns before the cache fields are set, so the next call with the
		  // same genre queries again.
		  return alleFilme;
		}
		
		while (!cursor.isAfterLast())
		{
			Movie  movie = cursorToMovie(cursor);
			alleFilme.add(movie);
			cursor.moveToNext();
		}
		
		
		cursor.close();	
		cachedGenre = genre;
		cachedOrder = sortOrder;
		cachedGenreMovies = alleFilme;
		return alleFilme;
	}
	
	/**
	 * The cursor must be on a row whose columns are in allColumns order. ISSEASON 0 becomes false
	 * and any other integer becomes true.
	 */
	private Movie cursorToMovie(Cursor cursor)
	{
		Movie movie = new Movie();
		
		int id = 0;
		movie.id = cursor.getLong(id++);
		movie.title=cursor.getString(id++);
		movie.year=cursor.getString(id++);
		
		movie.plot=cursor.getString(id++);
		movie.rating=cursor.getString(id++);
		
		movie.ordner=cursor.getString(id++);     
		movie.fullpath=cursor.getString(id++);
		movie.imdbid=cursor.getString(id++);
		
		movie.lastModified=cursor.getLong(id++);
		movie.nrNas=cursor.getInt(id++);
		movie.mpa=cursor.getString(id++);
		movie.trailer=cursor.getString(id++);

		if(cursor.getInt(id++)==0)  
			movie.isSeason=false;
		else 
			movie.isSeason=true;
		
		movie.releasedate=cursor.getLong(id++);
		movie.language=cursor.getString(id++);
		movie.audioCodec=cursor.getString(id++);
		movie.subtitleLanguage=cursor.getString(id++);
		movie.videoCodec=cursor.getString(id++);
		movie.aspect=cursor.getString(id++);
		movie.width=cursor.getInt(id++);
		movie.height=cursor.getInt(id++);
		movie.duration=cursor.getInt(id++);
		movie.filesize=cursor.getInt(id++);
		movie.channels=cursor.getInt(id++);

		

		return movie;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_MOVIE);
	}
	/**
	 * Since the create statement uses "if not exists", this is a no-op on every open where MOVIE
	 * already exists.
	 */
	@Override public void onOpen(SQLiteDatabase db) { onCreate(db); } // shared movie.db: onCreate ran only for the first helper
	 
	/**
	 * Trace for oldVersion 5: MPA and TRAILER are added, then ISSEASON through FILESIZE, then
	 * CHANNELS, ending in allColumns order. For oldVersion 7 only CHANNELS is added. For
	 * oldVersion 3 no column is added and onCreate runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		   Log.w(MovieSQLiteHelper.class.getName(),
		        "Upgrading db from "+oldVersion+" to "+newVersion+", no Drop");
		        // Each branch appends the columns one version step added, and an old version runs
		        // every later step, in allColumns order. ALTER TABLE always adds a column at the end.
		        if (oldVersion==4 ||oldVersion==5 ) {
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN MPA TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN TRAILER TEXT");
		        }
		        
		        if (oldVersion>=4 && oldVersion<=6 ) {
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN ISSEASON INT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN RELEASEDATE LONG");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN LANGUAGE TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN AUDIOCODEC TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN SUBTITLELANGUAGE TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN VIDEOCODEC TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN ASPECT TEXT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN WIDTH INT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN HEIGHT INT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN DURATION INT");
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN FILESIZE INT");
		        	
		        }
		        
		        // Versions 4 to 7 lack CHANNELS. Every other starting version falls through to
		        // onCreate, which leaves an existing MOVIE table untouched and creates one when
		        // absent.
		        if (oldVersion>=4 && oldVersion<=7 ) {
		        	db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN CHANNELS INT");
		         	
		        }else
		            onCreate(db);
	}

	  /**
	   * Opens or creates the database and runs onCreate, onUpgrade and onOpen as needed. It throws
	   * if the file cannot be opened for writing.
	   */
	  public void open() throws SQLException {
		    getWritableDatabase();
		  }
	  
	  /**
	   * Deletes all movies but leaves GENRE rows in place. It also clears the genre cache so stale
	   * lists are not served.
	   */
	  public void dropTableAndCreate()
	  {
		  SQLiteDatabase mySQL = getWritableDatabase();
		  mySQL.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
		  cachedGenre = null;
          onCreate(mySQL);
	  }

	  
	/**
	 * A null genre returns the total number of movies. For a cached genre, the cached size is
	 * returned whatever the order. Otherwise the list is loaded through the global movie database
	 * instance and stored, even when it is empty.
	 */
	public int getSelectionCount(String genre,int order) {
		  long ret=0l;
		
		  if (null==genre)
			  return (int)( ret + countMovie());
		  

			boolean noCahce = genre == null;
			if (genre.equals(cachedGenre) & !noCahce)	{
			    if ( cachedGenreMovies != null ) 
			    	 return cachedGenreMovies.size();
			}
			
			cachedGenreMovies = GlobalMovie.getMovieDb().getMoviesByGenre(genre,order);
			cachedGenre = genre;
				
		  
		  if (cachedGenreMovies != null )
		      return cachedGenreMovies.size();

		  return 0;
	}

	/**
	 * Returns the distinct values of the column named fName, with "<Empty>" always added last. For
	 * example, "year" selects and groups by year and orders with "year desc"; any other name sorts
	 * ascending by that column.
	 */
	public String [] getGefilterteListe(String fName)
	{
		ArrayList<String> liste = new ArrayList<String>();		
		String [] rueckgabe = new String[1];
		rueckgabe[0]=fName;
		if ("year".equals(fName) )
		{
			fName="year desc";
		}
		
		SQLiteDatabase mySQL = getWritableDatabase();
		// rueckgabe[0] still holds the plain column name for the projection and the GROUP BY,
		// while fName now carries the ORDER BY text.
		Cursor cursor =  mySQL.query(true,TABLE_NAME,rueckgabe ,null,null,rueckgabe[0],null,fName,null);
		
       cursor.moveToFirst();
       if (cursor.getCount()>0)
       {
		   while ( !cursor.isAfterLast() ) 
		   {
			   // NULL is skipped; float and blob add an error text entry instead.
			   switch (cursor.getType(0)) 
			   {
			   
			    case Cursor.FIELD_TYPE_NULL:
			    	;break;
		   
			   case Cursor.FIELD_TYPE_STRING: liste.add(""+cursor.getString(0)); break;
			   case Cursor.FIELD_TYPE_INTEGER: 
				   liste.add(""+cursor.getLong(0)); 
				   break;

			   default: 
				   liste.add("Ups - getFiltertListe: further SQL Type "+cursor.getType(0));
				   System.err.println("Ups - getFiltertListe: further SQL Type "+cursor.getType(0));
			   }
			   cursor.moveToNext();
		   }
       }
       cursor.close();
       liste.add("<Empty>");

       rueckgabe = new String[liste.size()];
       
	   for (int w = 0 ; w < rueckgabe.length ; w++)
	        rueckgabe[w]=liste.get(w);
       
       return rueckgabe;
	}
	
		/**
		 * Collects the text before the first '/' of each distinct FULLPATH, removes duplicates
		 * through the map keys and sorts the result. For example, "Filme/A/a.mkv" and
		 * "Filme/B/b.mkv" both give "Filme".
		 */
		public String [] getRootPathAsListe()
		{
			ArrayList<String> liste = new ArrayList<String>();		
			HashMap<String,String> hash = new HashMap<String,String>();
			String [] rueckgabe =  {"FULLPATH"};

			
			SQLiteDatabase mySQL = getWritableDatabase();
			Cursor cursor =  mySQL.query(true,TABLE_NAME,rueckgabe ,null,null,null,null,null,null);
			
	       cursor.moveToFirst();
	       if (cursor.getCount()>0)
	       {
			   while ( !cursor.isAfterLast() ) 
			   {
				   switch (cursor.getType(0)) 
				   {
				   
				    case Cursor.FIELD_TYPE_NULL:
				    	;break;
			   
				   case Cursor.FIELD_TYPE_STRING: 
					   String pathOhneFile = cursor.getString(0);
					   int position = pathOhneFile.indexOf('/'); 
					   // A path with no '/' is skipped. A path that starts with '/' gives position
					   // 0 and adds an empty string.
					   if ( position > -1 ) {
						   pathOhneFile = pathOhneFile.substring(0,position);
						   hash.put(pathOhneFile,null); }
					   break;
					
				   default: 
					   System.err.println("Ups - getFiltertListe: further SQL Type "+cursor.getType(0));
				   }
				   
				   cursor.moveToNext();
			   }
	       }
	       cursor.close();

	       Iterator<String> it = hash.keySet().iterator();
	       
	       while ( it.hasNext()  ) {
	    	   liste.add(it.next()); }
	       
	       Collections.sort(liste);
	       
	       rueckgabe = new String[liste.size()];
	       
		   for (int w = 0 ; w < rueckgabe.length ; w++)
		        rueckgabe[w]=liste.get(w);
	       
	       return rueckgabe;
			
		}
	
}
