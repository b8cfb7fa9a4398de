/*
 * Stores Actor objects in the ACTOR table of the shared movie.db file, one row per actor of a
 * movie, linked to the movie through FK. Every method opens the database with getWritableDatabase
 * and turns rows into objects with cursorToActor, which reads columns by their position in
 * allColumns. Other helpers open the same file with the same version. For that reason onOpen
 * reruns the create-if-missing statement, so the table exists whichever helper created the
 * database first. onUpgrade also only creates missing tables and keeps existing rows.
 */
package de.lorbelio.nfobrowser.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;

public class ActorSQLiteHelper extends SQLiteOpenHelper {
	// Database Version
    private static final int    DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "movie.db";
    private static final String TABLE_NAME = "ACTOR";
    private static final String TABLE_CREATE_ACTOR = "create table if not exists " + TABLE_NAME +
		"(" +
			"  _ID integer primary key autoincrement"
			+ ", FK integer"
			+ ", name text"
			+ ", role text"
			+ ",tmdbid text"
			+ ",hasThumb int"
			+ ",thumb text"
			+ ")";
	/**
	 * The order here fixes the indexes in cursorToActor, from 0 for _ID to 6 for thumb; reordering
	 * breaks the mapping.
	 */
	private String[] allColumns = {"_ID", "FK", "name", "role", "tmdbid", "hasThumb", "thumb" };
	public ActorSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * actor.id is not written, because autoincrement assigns it. The return value is the new row
	 * id, or -1 when the insert fails.
	 */
	public long insertActor (Actor actor) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("FK", actor.fk);
		values.put("name", actor.name);
		values.put("role", actor.role);
		values.put("tmdbid", actor.tmdbid);
		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		if (actor.hasThumb) {
			values.put("hasThumb", 1);
		} else {
			values.put("hasThumb", 0);
		}
		values.put("thumb", actor.thumb);
		return db.insert(TABLE_NAME , null, values);
	}

	public boolean updateActor (Actor actor) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("FK", actor.fk);
		values.put("name", actor.name);
		values.put("role", actor.role);
		values.put("tmdbid", actor.tmdbid);
		if (actor.hasThumb) {
			values.put("hasThumb", 1);
		} else {
			values.put("hasThumb", 0);
		}
		values.put("thumb", actor.thumb);
		// The id is bound as text. The method returns true only if a row changed, so an id that is
		// not in the table gives false.
		String[] bindArgs = { actor.id + "" };
		int result = db.update(TABLE_NAME, values, "_ID=?", bindArgs);
		return result > 0;
	}
	/**
	 * Returns null when no row has this id; otherwise it maps the first row.
	 */
	public Actor getActor(long actorId) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, allColumns, "_ID=" + actorId, null, null, null, null);
		// moveToFirst is done before the count check, so on a non-empty result the cursor already
		// points at the row that cursorToActor reads.
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		Actor actor = cursorToActor(cursor);
		cursor.close();
		return actor;
	}
	public ArrayList<Actor> getAllActors() {
		ArrayList<Actor> list = new  ArrayList<Actor>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, allColumns, null, null, null, null, "name ASC");
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		while (!cursor.isAfterLast()) {
			Actor actor = cursorToActor(cursor);
			list.add(actor);
			cursor.moveToNext();
		}
		// close the cursor
		cursor.close();
		return list;
	}
	/**
	 * Grouping by name yields one Actor per distinct name. In SQLite the other columns of each
	 * group come from an arbitrary row of that group: if "Anna" appears for movies 3 and 7, only
	 * one Actor is returned, with fk set to either 3 or 7.
	 */
	public ArrayList<Actor> getActorsGroupByName() {
		ArrayList<Actor> list = new  ArrayList<Actor>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, allColumns, null, null, "name", null, "name ASC");
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		while (!cursor.isAfterLast()) {
			Actor actor = cursorToActor(cursor);
			list.add(actor);
			cursor.moveToNext();
		}
		// close the cursor
		cursor.close();
		return list;
	}

	@NonNull
	public ArrayList<Actor> getActorsFromMovie (long movieId) {
		ArrayList<Actor> list = new  ArrayList<Actor>();
		SQLiteDatabase db = this.getWritableDatabase();
		// No order is given, so actors come back in whatever order SQLite returns them.
		Cursor cursor = db.query(TABLE_NAME, allColumns, "FK=" + movieId, null, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		while (!cursor.isAfterLast()) {
			Actor actor = cursorToActor(cursor);
			list.add(actor);
			cursor.moveToNext();
		}
		// close the cursor
		cursor.close();
		return list;
	}

	@NonNull
	public ArrayList<Actor> getActorsByName (String name) {
		ArrayList<Actor> list = new  ArrayList<Actor>();
		SQLiteDatabase db = this.getWritableDatabase();
		// bound as argument; a null name matches the text "null"
		Cursor cursor = db.query(TABLE_NAME, allColumns, "name=?", new String[] { String.valueOf(name) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		while (!cursor.isAfterLast()) {
			Actor actor = cursorToActor(cursor);
			list.add(actor);
			cursor.moveToNext();
		}
		// close the cursor
		cursor.close();
		return list;
	}

	/**
	 * Reads the row the cursor currently points at; callers must position the cursor first.
	 */
	private Actor cursorToActor(Cursor cursor) {
	  Actor actor = new Actor();
	  actor.id = cursor.getLong(0);
	  actor.fk = cursor.getLong(1);
	  actor.name = cursor.getString(2);
	  actor.role = cursor.getString(3);
	  actor.tmdbid = cursor.getString(4);
	  // Only the value 1 becomes true; 0, NULL (read as 0) or any other number gives false.
	  if (cursor.getInt(5) == 1) {
		  actor.hasThumb = true;
	  } else{
		  actor.hasThumb = false;

	  }
	  actor.thumb = cursor.getString(6);
	  return actor;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE_ACTOR);
	}
	@Override public void onOpen(SQLiteDatabase db) { onCreate(db); } // shared movie.db: onCreate ran only for the first helper

	/**
	 * Keeps every existing row and only adds tables that are missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ActorSQLiteHelper.class.getName(), "Upgrading db from " + oldVersion + " to "	+ newVersion + ", no Drop");
		onCreate(db);
	}
	/**
	 * Removes all actor rows and recreates an empty table; the other tables in movie.db are not
	 * touched.
	 */
	public void dropTableAndCreate() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Perform the database creation
		onCreate(db);
	}
	public void open() throws SQLException {
		this.getWritableDatabase();
	}
	/**
	 * Matches only on actor.id; returns true if a row was removed.
	 */
	public boolean deleteActor(Actor actor) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] bindArgs = { actor.id + "" };
		int result = db.delete(TABLE_NAME, "_ID=?", bindArgs);
		return result > 0;
	}
}
