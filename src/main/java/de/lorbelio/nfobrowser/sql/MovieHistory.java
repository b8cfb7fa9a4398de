package de.lorbelio.nfobrowser.sql;

import android.support.annotation.NonNull;

/**
 * Plain record pairing a movie's title and path with a file name and an int position filmPos;
 * toString joins title, path and file name with blank lines between them.
 */
public class MovieHistory {
    public long id;
    public long fk;
    public String title;
    public String fullpath;
    public String filmDatei;
    public int filmPos =0;

    @NonNull
	@Override
	public String toString() {
	  return title+"\n\n"+fullpath+"\n\n"+filmDatei; 
	}
}
