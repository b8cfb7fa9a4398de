/*
 * Holds one movie's metadata as public fields and defines the integer codes for the sort orders.
 * toString builds the display text "title year" and replaces dots, commas, hyphens, underscores
 * and slashes with spaces. clone copies the fields of this object into a Movie passed in by the
 * caller.
 */
package de.lorbelio.nfobrowser.sql;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

public class Movie {
    /**
     * Compiled once and shared; the character class matches any of . , - _ /.
     */
    private static final Pattern pattern = Pattern.compile("[\\.,\\-_/]");

    public long id;
    public String fullpath;
    public String ordner;
	public String title;
	public String year;
    public long lastModified;
    public int nrNas=0;

	@Nullable public String aspect;
	public int channels;
	public int width;
	public int height;
	public int duration;
	public int filesize;
	@Nullable public String audioCodec;
	@Nullable public String videoCodec;
	@Nullable public String imdbid;
	@Nullable public String genre;
	@Nullable public String mpa;
	@Nullable public String trailer;
	@Nullable public String rating;
	@Nullable public String plot;
	public long releasedate;
	@Nullable public String language;
	@Nullable public String subtitleLanguage;

	public boolean isSeason = false;

	/**
	 * The ascending codes are 0, 1, 6, 7 and the descending ones are 4, 5, 2, 3, so no fixed
	 * offset maps one set onto the other.
	 */
	public static final int ORDER_BY_TITEL = 0;
	public static final int ORDER_BY_RATING = 1;
	public static final int ORDER_BY_DATE = 6;
	public static final int ORDER_BY_YEAR = 7;
	public static final int ORDER_BY_TITEL_DESC = 4;
	public static final int ORDER_BY_RATING_DESC = 5;
	public static final int ORDER_BY_DATE_DESC = 2;
	public static final int ORDER_BY_YEAR_DESC = 3;

	@NonNull
    @Override
	public String toString() {
    	// Example: title "Star.Wars", year "1977" becomes "Star Wars 1977". A year with a null
    	// title becomes "null 1977". If both are null the result is an empty string.
    	String s="";
    	if (year==null) {
    		if (title==null) {
    			s = "";
			} else {
				s = title;
			}
		} else {
    		s = title + " " + year;
    	}
        return pattern.matcher(s).replaceAll(" ");
	}

	/**
	 * Copies into the argument, not into a new object, and leaves its channels and isSeason
	 * unchanged.
	 */
	public void clone(Movie clone) {
		clone.fullpath = fullpath;
		clone.genre = genre;
		clone.id = id;
		clone.imdbid = imdbid;
		clone.lastModified = lastModified;
		clone.nrNas = nrNas;
		clone.ordner = ordner;
		clone.plot = plot;
		clone.rating = rating;
		clone.title = title;
		clone.year = year;
		clone.mpa = mpa;
		clone.trailer = trailer;
		clone.releasedate = releasedate;
		clone.language = language;
		clone.audioCodec = audioCodec;
		clone.subtitleLanguage = subtitleLanguage;
		clone.videoCodec = videoCodec;
		clone.aspect = aspect;
		clone.width = width;
		clone.height = height;
		clone.duration = duration;
		clone.filesize = filesize;
	}
}
