/*
 * Walks the folder trees of up to three SMB shares and fills the movie database with one entry per
 * folder that holds video files. A folder with an .nfo file is parsed as XML into a Movie; a
 * folder without one gets an entry built from folder names, with special handling for TV "season"
 * folders. Each entry also gets its video files and genres, a poster copied into the local picture
 * folder, and, where the nfo lists them, actors. start() sets the static rootFolder for each share
 * before calling readFolder, because every stored fullpath is the canonical path with that root
 * prefix cut off. A resume path kept in preferences lets an interrupted scan skip work it already
 * finished. writeMovie goes the other way and writes a Movie back to the share as movie.nfo plus
 * movie.jpg, and ladeActorThumb downloads actor pictures after a scan.
 */
package de.lorbelio.nfobrowser.smb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.sql.MovieSQLiteHelper;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReadSmb {

	/**
	 * Credentials for every SmbFile this class opens itself; they are set in the constructor and
	 * set again in init().
	 */
	NtlmPasswordAuthentication mAuth = null;
	
	/**
	 * Local folder that receives the poster copies; kopiereBild and writeMovie build the same
	 * picture name inside it.
	 */
	private File mPicFolder = null;
	
	public static final Pattern patternImageFiles = Pattern.compile(".*(?i)jpg|.*(?i)bmp|.*(?i)gif|.*(?i)png");
	/**
	 * A name matches when it ends in one of these extensions, in any case, e.g. "Film.MKV";
	 * ermittleFilmDateien uses it to tell video files from everything else.
	 */
	public static final Pattern patternVideoFiles = Pattern.compile(".*(?i)avi|.*(?i)mkv|.*(?i)mp4|.*(?i)wmv|.*(?i)mov|.*(?i)divx|.*(?i)webm|.*(?i)m4v|.*(?i)mpg");
	
	/**
	 * mCountError grows on every error logged through logge; mCountMovieFiles grows by the number
	 * of video files stored. Both appear in the final scan message and are reset in init().
	 */
	private int mCountError = 0;
	private int mCountMovieFiles = 0;
	/**
	 * Chooses where logge sends messages: true routes them to ReadSmbService notifications, false
	 * shows toasts. Only init() sets it.
	 */
	private boolean mServiceaufruf = false;
	private Context mServiceContext;
	private Activity mActivity;
	
	/**
	 * Size in bytes of the largest poster over 200000 bytes seen in this instance. Each new
	 * maximum is written to the preferences as a statistic.
	 */
	private long biggestThumbOnNAS = 0;
	
	private final String MainTagMovie = "movie";
	private final String MainTagTvShow = "tvshow";
	private final String MainTagEpisodeDetails = "episodedetails";
	
	/**
	 * Static share root URL that every fullpath is made relative to. start() and writeMovie
	 * overwrite it, and readFolder fills it from the preferences only when it is still null.
	 */
	private static String rootFolder = null;
	/**
	 * Static resume marker: the fullpath of the last folder whose whole subtree was scanned. While
	 * it is non-null, readFolder skips the database work for every folder until it meets this
	 * path, then clears the marker.
	 */
	private static String mStrLastSuccessFullpath = null;
	
	
	/**
	 * Loads the resume path from the preferences, so a later start() can continue where an earlier
	 * run stopped. The service context is kept for preference access and the activity is used for
	 * credentials and toasts.
	 */
	public ReadSmb(Context serviceCtx, Activity activity) {
		mServiceContext = serviceCtx;
		mActivity = activity;
		mAuth = Util.getAuth(activity);
		mPicFolder = MyPreferenceActivity.getMemForPics(serviceCtx);
		mCountError = 0;
		biggestThumbOnNAS = 0;
		mStrLastSuccessFullpath = MyPreferenceActivity.getScanLastSuccessFullpath(mServiceContext);
	}
	
	/**
	 * Rescans one folder and its subtree with resume turned off, then returns the id stored for
	 * that folder, or 0 if no entry exists. The flag parameter is not read here.
	 */
	public long readFolder(SmbFile file, MovieSQLiteHelper db, int nrNas, boolean wasIScanAbortedOnLastRun) throws Exception {
		mStrLastSuccessFullpath = null;
		readFolder(file, db, nrNas);
		// Looks the folder up again after the scan, because the 3-argument overload returns 0 for
		// most paths, including a freshly inserted movie.
		Movie movieInDb = db.getMovieByFullpath(file.getCanonicalPath().substring(rootFolder.length()));
		return movieInDb == null ? 0 : movieInDb.id;
	}
	
	/**
	 * scannt alle Sharenamen nach Filme
	 * @param file
	 * @throws Exception
	 */
	public long readFolder(SmbFile file, MovieSQLiteHelper db, int nrNas) throws Exception {
		
		// Hidden folders are neither stored nor descended into.
		if (file.isHidden()) { 
			return 0; 
		}
		
		// Only fills rootFolder when no caller has set it. Share 0 uses the key without a number,
		// and shares 1 and 2 append their number to the key.
		if (rootFolder == null) {
			SharedPreferences preferences = mServiceContext.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
			if (nrNas == 0) {
				rootFolder = preferences.getString("preference_nas", null);
			} else {
				rootFolder = preferences.getString("preference_nas"+nrNas, null);
			}
		}
		
		String ordner = file.getName();
		String fullpath = file.getCanonicalPath().substring(rootFolder.length());
		
		// When the marker is set and does not match, this folder's entry is left alone but the
		// recursion below still runs, so the walk can reach the stored path. After the first match
		// every later folder is processed.
		if (mStrLastSuccessFullpath == null || mStrLastSuccessFullpath.equals(fullpath)) {
			mStrLastSuccessFullpath = null; //einmal Abbruch immer Abbruch
			
			Movie movie = null;
			ArrayList<String> filmDateien;
			ordner = ordner.substring(0, ordner.length()-1); //entferne '/'
			
			// A movie.nfo is preferred; otherwise the first .nfo in the listing is used; a folder
			// with no .nfo falls through to erstelleMovieEintragOhneNfo.
			SmbFile nfoFile = hasMovieNfoAsSmbFile(file);
			if (nfoFile != null) {
				Movie movieInDb = db.getMovieByFullpath(fullpath);
				if (movieInDb != null) {
					// The entry is rebuilt only if the nfo changed after the stored timestamp. An
					// unchanged entry returns its id at once, without descending into subfolders
					// and without updating the resume path.
					if (nfoFile.lastModified() > movieInDb.lastModified) {
						System.out.println("Refresh " + movieInDb.fullpath);
						// Genres and actors point at the movie id, so they are deleted before the
						// movie row; the movie is inserted again below with a new id.
						for (Genre gen : GlobalMovie.getGenreDb().getGenresByMovieId(movieInDb.id)) GlobalMovie.getGenreDb().deleteGenre(gen);
						for (Actor actor : GlobalMovie.getActorDb().getActorsFromMovie(movieInDb.id)) GlobalMovie.getActorDb().deleteActor(actor);
						db.deleteMovie(movieInDb); //loeschen, wir werden diesen Film neu anlegen
					} else {
						return movieInDb.id;
					}
				}

				long lastModMoviefile = nfoFile.getLastModified();
				movie = parseMovieNfoXml(nfoFile, "movie", null);
				// An nfo that fails to parse (parseMovieNfoXml returns null) is treated like a
				// folder without an nfo.
				if (movie == null) {
					erstelleMovieEintragOhneNfo(file, ordner, db, nrNas);
				} else {
					movie.lastModified = lastModMoviefile;
					movie.fullpath = fullpath;
					movie.ordner = ordner;
					filmDateien = ermittleFilmDateien(file.list());
					// An nfo folder with no recognised video file stores nothing and returns
					// immediately, so its subfolders are not scanned either.
					if (filmDateien.size() == 0) {
						System.out.println(ordner + " has no known movie file!");
						return 0;
					}
					// The size from the nfo's fileinfo wins. Only when it is absent is the first
					// video file measured, in MiB.
					if (movie.filesize == 0) {
						movie.filesize = ermittleFileSize(file.getCanonicalPath(), filmDateien.get(0));
					}
					
					movie.nrNas = nrNas;
					// Insert first: the generated id is the foreign key for the files, genres and
					// actors written next.
					long movieId = db.insertMovie(movie);
					movie.id = movieId;
					
					persistiereFilmDateien(filmDateien, movieId);
					persistiereGenres(movie.genre, movieId);
					// A poster failure is logged and counted but does not stop the movie entry or
					// the actor parsing.
					try {
						kopiereBild(file, movie.fullpath);
					} catch (Exception e) {
						logge(false, "Error copy/downsize Thumb for " + filmDateien.get(0) + " - " + e, true);
					} 
					// Actors are read in a second pass over the same nfo, because they need the
					// movie id that only exists after the insert.
					parseNfoXmlForActor(nfoFile, movie);
				}
			} else {
				erstelleMovieEintragOhneNfo(file, ordner, db, nrNas);
			}
		}
		
		logge(true, file.getName(), true);
		
		// und hier wird rekursiv ausgelesen
		SmbFile[] files = file.listFiles();
		// Depth-first recursion into every subfolder, whether or not this folder held a movie.
		for (int i = 0; i < files.length; i++) {
			
			SmbFile f = files[i];
			if (f.isDirectory()) {
				readFolder(f, db, nrNas);
			}
			
		}

		// Saved only after the whole subtree returned, so after a crash the stored path marks a
		// folder that was fully done.
		MyPreferenceActivity.saveScanLastSuccessFullpath(mServiceContext, fullpath);
		
		return 0;
	}
	
	private void loge(String errmsg) {
		logge(false, errmsg, true);
	}
	
	/**
	 * Info messages go to the service notification or a plain toast. Error messages also increment
	 * mCountError; in the service case they are added to the last-errors list, otherwise they are
	 * shown as a long error toast. Both kinds are printed to the console as well.
	 */
	private void logge(boolean isInfo, String msg, boolean addToUI) {
		if (isInfo) {
			if (mServiceaufruf) {
				ReadSmbService.notify(msg, mCountMovieFiles, addToUI);
			} else {
				Util.toastMessage(null, msg);
			}
			System.out.println(msg);
		} else {
			mCountError++;
			if (mServiceaufruf) {
				ReadSmbService.notify(msg, mCountMovieFiles, addToUI);
				Util.addLastErrors(msg);
			} else {
				Util.toastErrorLong(mActivity, msg);
			}
			System.err.println(msg);
		}
	}
	
	/**
	 * Builds an entry for a folder with video files but no usable nfo. Nothing happens when the
	 * folder has no video file or already has an entry. For "season…" folders it tries tvshow.nfo
	 * in the parent folder and an episode nfo named after the first video file. The title then
	 * becomes "<parent folder> <folder>", e.g. "Show Season 1".
	 */
	private void erstelleMovieEintragOhneNfo(SmbFile file, String ordner, MovieSQLiteHelper db, int nrNas) throws SmbException {
		long timestampMovieFile;
		Movie movie = null;
		long movieId;
		ArrayList<String> filmDateien = ermittleFilmDateien(file.list());
		if (filmDateien.size() > 0) {
			String fullpath = file.getCanonicalPath().substring(rootFolder.length());
			Movie movieInDb = db.getMovieByFullpath(fullpath);
			if (movieInDb == null) {
				if (file.getName().toLowerCase().startsWith("season")) {
					try {
						// tvshow.nfo is looked for in the parent folder, next to all the season
						// folders of the show.
						String tvShowPath = file.getParent()+"tvshow.nfo";
						SmbFile tvShowFile = new SmbFile(tvShowPath, Util.getAuth(mActivity));
						if (tvShowFile.exists()) {
							String msgParsing = "Parsing tvshow: " + fullpath;
							System.out.println(msgParsing);
							movie = parseMovieNfoXml(tvShowFile, "tvshow", null);
							// If the tvshow nfo does not parse, movie is null and this line
							// throws. The outer catch logs it, movie stays null, and a blank Movie
							// is created further down.
							movie.isSeason = true;
							try {
								String episodenNfoFilename = filmDateien.get(0);
								// The nfo name is the first video file with its last three
								// characters replaced, e.g. "ep01.mkv" becomes "ep01.nfo".
								episodenNfoFilename = episodenNfoFilename.substring(0, episodenNfoFilename.length()-3)+"nfo";
								String episodePath =  file.getPath() + episodenNfoFilename; 
								SmbFile episodenNfoFile = new SmbFile(episodePath, Util.getAuth(mActivity));
								if (episodenNfoFile.exists()) {
									msgParsing = "Parsing Episode: " + episodePath;
									System.out.println(msgParsing);
									// The tvshow Movie is passed in and filled further. The
									// episode's title, plot and rating are skipped so the show's
									// values stay, and its genres are appended after the show's
									// with "/".
									movie = parseMovieNfoXml(episodenNfoFile, "episodedetails", movie);
								}
							} catch (Exception e) {
								logge(false, "Err Parsing EpisodeDetails " + fullpath, true);
								e.printStackTrace();
							}
						} 
					} catch (Exception e) {
						logge(false, "Err Parsing tvshow " + fullpath, true);
						e.printStackTrace();
					}
					if (movie == null) {
						movie = new Movie();
					}
					String[] ordnerSplit = file.getCanonicalPath().split("/");
					movie.title = ordnerSplit[ordnerSplit.length-2] + " " + ordner;
				} else {
					movie = new Movie();
					movie.title = ordner;
				}
				movie.fullpath = fullpath;
				movie.ordner = ordner;
				// Folders named like "DVD1" get the same "<parent> <folder>" title so that several
				// discs do not all show the same title.
				if (movie.title.toLowerCase().startsWith("dvd")) {
					String[] ordnerSplit = file.getCanonicalPath().split("/");
					movie.title = ordnerSplit[ordnerSplit.length-2] + " " + movie.ordner;
				}
				timestampMovieFile = file.lastModified();
				movie.lastModified = timestampMovieFile;
				movie.nrNas = nrNas;
				// Season and plain folders have no nfo size, so the first video file is always
				// measured here.
				movie.filesize = ermittleFileSize(file.getCanonicalPath(), filmDateien.get(0));
	
				movieId = db.insertMovie(movie);
				
				persistiereFilmDateien(filmDateien, movieId);
				// Only nfo-based data can set genre; a blank Movie gets no genre rows at all,
				// unlike the nfo path, which stores "NoGenre".
				if (movie.genre != null) {
					persistiereGenres(movie.genre, movieId);
				}
				try {
					boolean thumbOk = false;
					// Poster order for seasons: "seasonNN-poster.jpg" in the show folder, then the
					// show's "poster.jpg", then the images in the season folder itself, and
					// finally the images in its parent folder.
					if (movie.isSeason) {
						String number = getNumerFromSeason(ordner);
						if (!"".equals(number)) {
							// Example: folder "Season 1" gives number "01", so the file looked for
							// is "season01-poster.jpg" next to the season folders.
							String seasonThumbPath = file.getParent()+"season"+number+"-poster.jpg";
							SmbFile seasonThumbFile = new SmbFile(seasonThumbPath, Util.getAuth(mActivity));
							if (seasonThumbFile.exists()) {
								thumbOk = kopiereBild(seasonThumbFile, movie.fullpath);
							}
						}
						if (!thumbOk) {
							String seasonThumbPath = file.getParent()+"poster.jpg";
							SmbFile seasonThumbFile = new SmbFile(seasonThumbPath, Util.getAuth(mActivity));
							if (seasonThumbFile.exists()) {
								thumbOk = kopiereBild(seasonThumbFile, movie.fullpath);
							}
						}
					} 
					if (!thumbOk) {
						thumbOk = kopiereBild(file, movie.fullpath);
						if (!thumbOk) {
							//Suche Thumb in Parentfolder:
							String parentDir = file.getParent();
							thumbOk = kopiereBild(new SmbFile(parentDir, Util.getAuth(mActivity)), movie.fullpath);
						}
					}
				} catch (Exception e) {
					logge(false, "Error copy/downsize Thumb for " + movie.fullpath + " - " + e, true);
				}
			}
		}
	}
	
	/**
	 * Joins every digit of the name in order and pads a single digit with a leading zero: "Season
	 * 1" gives "01", "Season 12" gives "12", and "Specials" gives "". The caller skips the season
	 * poster on "".
	 */
	private String getNumerFromSeason(String seasonName) {
		Pattern p = Pattern.compile("[0-9]");
		Matcher m = p.matcher(seasonName);
		String ret = "";
		while (m.find()) {
			ret = ret + seasonName.substring(m.start(), m.end());
		}
		if (ret.length() == 1) {
			ret = "0"+ret;
		}
		return ret;
	}
	
	/**
	 * Copies one poster into the local picture folder and returns true if the bytes were written.
	 * Given a folder, it picks the picture itself; given a file, it copies that file. The local
	 * name comes from fullpath, e.g. "Alien/" becomes "Alien.jpg" and "Show/Season 1/" becomes
	 * "Show.Season 1.jpg".
	 */
	private boolean kopiereBild(SmbFile file, String fullpath) {
		String picname = fullpath.replaceAll("/", ".") + "jpg";
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		
		try {
			
			SmbFile poster = null;
			try {
				if (!file.isFile()) {
					SmbFile[] subfiles = file.listFiles();
					for (int i = 0; i < subfiles.length; i++) {
						// Search order inside a folder: "movie.jpg" first, then whichever of
						// "*-poster.jpg", "poster.jpg" or "folder.jpg" comes first in the listing,
						// then any ".jpg". If none is found, file becomes null.
						if ("movie.jpg".equals(subfiles[i].getName())) {
							poster = subfiles[i];
							break;
						}
					}
					if (poster == null) {
						for (int i = 0; i < subfiles.length; i++) {
							if (subfiles[i].getName().endsWith("-poster.jpg")) {
								poster = subfiles[i];
								break;
							} else if ("poster.jpg".equals(subfiles[i].getName())) {
								poster = subfiles[i];
								break;
							} else if ("folder.jpg".equals(subfiles[i].getName())) {
								poster = subfiles[i];
								break;
							}
						}
					}
					if (poster == null) {
						for (int i = 0; i < subfiles.length; i++) {
							if (subfiles[i].getName().endsWith(".jpg")) {
								poster = subfiles[i];
								break;
							}
						}
					}
					file = poster;
				}
			} catch (SmbException e) {
				logge(false, "Err kopiereBild:"+picname + " " + e, true);
				file = poster;
			}
			
			File pic = new File(mPicFolder, picname);
			
			if (file == null) { //SmbFile null kann bei einem nicht vorhandenen Thumb auftreten.
				logge(false, "No Thumb for " + picname, true);
				return false;
			}
			
			boolean downscaled = false;
			
			try {
				out = new BufferedOutputStream(new FileOutputStream(pic));
				in = new BufferedInputStream(file.getInputStream());
				
				if (file.length() > 200000) { //Bilder die groesser 200K sind direkt beim Kopieren ggf. Downscaled
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The sample size shrinks each dimension by that factor while decoding. For
					// example, a 3,000,000-byte poster gets 8 and is decoded at one eighth of its
					// width and height, then stored as JPEG at quality 80.
					options.inSampleSize = getSampleSizeForFilelength(file.length());
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					
					// Only posters over 200000 bytes can become the recorded maximum. The saved
					// text looks like "3500 kb Alien/movie.jpg".
					if (file.length() > biggestThumbOnNAS) {
						biggestThumbOnNAS = file.length();
						String text = biggestThumbOnNAS/1000 + " kb " + file.getCanonicalPath().substring(rootFolder.length());
						MyPreferenceActivity.saveStatsBiggestThumb(mServiceContext, text);
					}
					downscaled = true;
					
				} else {
    				byte[] buffer = new byte[65535];
    				int len;
    				while ((len = in.read(buffer)) != -1){
    					out.write(buffer, 0, len);
    				}
    				// Both branches report success, so the return value tells the caller that a
    				// poster exists, not that it was shrunk.
    				downscaled = true; //egal, das Senden war erfolgreich
				}

			} catch (IOException ioe) {
				// An I/O failure is logged and counted, and the method returns false, which lets
				// callers try the next folder. The local file may be left partly written.
				logge(false, "Error copy " + picname + " " + ioe, true);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ioe) { 
						//do nothing
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) { 
						//do nothing
					}
				}
			}
			
			return downscaled;

		} catch(Throwable e) {
			// Anything else, such as a decoding failure, is rethrown as it is, so callers must
			// catch Exception around this method.
			throw sneakyThrow(e);
		}
	}
	
	// rethrows any Throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, so the compiler asks for no throws
		// clause, while the cast has no effect at runtime and the original exception is thrown.
		// The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
	
	/**
	 * Links the actor to the movie through its already-assigned id and stores the thumb URL, which
	 * readActor later downloads.
	 */
	private void persistiereActor(Movie movie, Actor actor, String thumb) {
		actor.fk = movie.id;
		actor.thumb = thumb;
		GlobalMovie.getActorDb().insertActor(actor);
	}
	
	
	public static final String EMPTY_GENRE = "NoGenre";
	
	/**
	 * Stores one genre row per "/"-separated part, each part trimmed: "Action / Drama" gives
	 * "Action" and "Drama". A null or blank string becomes one "NoGenre" row.
	 */
	private void persistiereGenres(String stringGenres, long fk) {
		if (stringGenres == null) {
			stringGenres = EMPTY_GENRE;
		}
		stringGenres = stringGenres.trim();
		if ("".equals(stringGenres)) {
			stringGenres = EMPTY_GENRE;
		}
		String[] genres = stringGenres.split("/");
		// split never returns null. It returns an empty array only for a string made of slashes,
		// e.g. "/", which is then stored whole as one genre.
		if (genres == null || genres.length == 0) {
			Genre genre = new Genre();
			genre.fk = fk;
			genre.genre = stringGenres.trim();
			GlobalMovie.getGenreDb().insertGenre(genre);
		} else {
			for (int i = 0; i < genres.length; i++) {
				Genre genre = new Genre();
				genre.fk = fk;
				genre.genre = genres[i].trim();
				GlobalMovie.getGenreDb().insertGenre(genre);
			}
		}
	}
	
	/**
	 * Writes one row per video file name under the movie id and adds their count to the total
	 * shown at the end of the scan.
	 */
	private void persistiereFilmDateien(ArrayList<String> filmDateien, Long fk) {
		if (filmDateien.size() > 0) {
			for (int i = 0; i < filmDateien.size(); i++) {
				FilmDatei filmDatei = new FilmDatei();
				filmDatei.fk = fk;
				filmDatei.filmDatei = filmDateien.get(i);
				GlobalMovie.getFilmDateiDb().insertFilmDatei(filmDatei);
			}
			mCountMovieFiles += filmDateien.size();
		}
	}
	
	private ArrayList<String> ermittleFilmDateien(String[] files) {
		ArrayList<String> filmDateien = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			Matcher matcherFiles = patternVideoFiles.matcher(file);
			if (matcherFiles.matches()) {
				filmDateien.add(file);
			}
		}
		return filmDateien;
	}

	/**
	 * A null namespace makes XmlPullParser.require accept a tag from any namespace.
	 */
	private static final String ns = null;
	
	/**
	 * Reads up to eight named actors from a movie nfo. Each name, role, tmdbid and thumb is
	 * trimmed; other child tags are skipped. Errors are logged and counted, and actors stored
	 * before the error stay stored.
	 */
	private void parseNfoXmlForActor(SmbFile file, Movie movie) {
		InputStream in = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			in = file.getInputStream();
			xpp.setInput(in, null);
			xpp.nextTag();
			
			// Throws for any root other than movie, e.g. a tvshow nfo, which ends up in the catch
			// as a logged error.
			xpp.require(XmlPullParser.START_TAG, ns, "movie");
			String name = xpp.getName();
			if ("movie".equals(name)) {
				int countActors = 0;
				while(xpp.next() != XmlPullParser.END_TAG){
					if(xpp.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = xpp.getName();
					if(name.equals("actor")){
						Actor actor = new Actor();
						String thumb = null;
						// Every actor element counts toward the limit, but the method stops only
						// after persisting a named one. So a file whose eighth actor has no name
						// keeps going until the next named actor.
						countActors++;
						while(xpp.next() != XmlPullParser.END_TAG){
							if(xpp.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							name = xpp.getName();
							if(name.equals("name")){
								actor.name = readTextFromParser(xpp, "name").trim();
							}  else if(name.equals("role")){
								actor.role = readTextFromParser(xpp, "role").trim();
							} else if(name.equals("tmdbid")) { 
								actor.tmdbid = readTextFromParser(xpp, "tmdbid").trim();
							}  else if(name.equals("thumb")) { 
								thumb = readTextFromParser(xpp, "thumb").trim();
							}  else { 
								skip(xpp);  
							}
						}
						if (actor.name != null) {
							persistiereActor(movie, actor, thumb);
							if (countActors >= 8) {
								return;
							}
						}
					} else {
						skip(xpp);
					}
				}
			}
		} catch (Exception e) {
			logge(false, "No Movie Xml File " + file.getName() + " " + e, true);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					//do nothing
				}
			}
		}
		return;
	}
	
	/**
	 * Parses an nfo whose root tag must be mainTag and returns the filled Movie, or null on any
	 * failure. When movie is passed in, its fields are updated in place and the same object is
	 * returned.
	 */
	private Movie parseMovieNfoXml(SmbFile file, String mainTag, Movie movie) {
		Movie movieFromFile = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			
			// read the whole file and escape stray '&' before parsing
			InputStreamReader inputStreamReader = new InputStreamReader(file.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line breaks, so the lines are joined with nothing in between. This
			// changes text content only where a value spans several lines.
			while((line = bufferedReader.readLine()) != null) { 
				sb.append(line);
			}
			bufferedReader.close();
			// Escapes a bare '&' that would stop the parser, e.g. "Tom & Jerry" becomes "Tom &amp;
			// Jerry". A reference such as "&amp;" or "&#39;" is left alone because the run after
			// '&' ends at ';'.
			String erratumCorrected = sb.toString().replaceAll("&([^;&]+(?!(?:\\w|;)))", "&amp;$1");
			// The text was decoded with the platform charset, encoded again as UTF-8, and the
			// parser is told UTF-8 to match.
			xpp.setInput(new ByteArrayInputStream(erratumCorrected.getBytes(StandardCharsets.UTF_8)), "UTF-8");
			
			
			xpp.nextTag();
			xpp.require(XmlPullParser.START_TAG, ns, mainTag);
			String name = xpp.getName();
			if (mainTag.equals(name)) {
				movieFromFile = readMovieFromParser(xpp, mainTag, movie);
				
				// Without a release date, a four-digit year becomes 1 January of that year at
				// midnight in the default time zone, e.g. "1999". Other year formats leave the
				// date at 0.
				if (movieFromFile.releasedate == 0 && movieFromFile.year != null && !"".equals(movieFromFile.year)) {
					if (movieFromFile.year.length() == 4) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.ENGLISH);
						try {
							movieFromFile.releasedate = sdf.parse(movieFromFile.year).getTime();
						} catch (ParseException e) {
							System.err.println("Error Parsing Year " + movieFromFile.year);
						}
					}
				}
			} 
		} catch (Exception e) {
			String exceptionMsg = e.toString();
			// An nfo holding episode details that was read as a movie fails the root check. It is
			// only printed, not counted as an error.
			if ("movie".equals(mainTag) && exceptionMsg.contains("<episodedetails>")) {
				System.out.println("Not a mofie.nfo, but a episodedetails: " + file.getPath());
			} else {
				logge(true, "Uups parsing for " + mainTag + " in " + file.getPath() + " " + e, true);
			}
		}
		return movieFromFile;
	}
	
	/**
	 * Reads the children of the root tag into movie and leaves the parser on the root's end tag.
	 * For episodedetails the title, plot and rating are skipped so the values from the show are
	 * kept.
	 */
	private Movie readMovieFromParser(XmlPullParser xpp, String mainTag, Movie movie)
			throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, ns, mainTag);
		if (movie == null) {
			movie = new Movie();
		}
		while(xpp.next() != XmlPullParser.END_TAG){
		      if(xpp.getEventType() != XmlPullParser.START_TAG) {
		          continue;
		      }
		      String name = xpp.getName();
		      if(name.equals("title")){  
		    	  if ("episodedetails".equals(mainTag)) {
		    		  skip(xpp);
		    	  } else {
		    		  movie.title = readTextFromParser(xpp, "title").trim();
		    	  }
		      } else if(name.equals("id")){  
		    	  // Both id and imdb fill imdbid; whichever comes later in the file wins.
		    	  movie.imdbid = readTextFromParser(xpp, "id").trim();
		      }  else if(name.equals("imdb")){
		    	  movie.imdbid = readTextFromParser(xpp, "imdb").trim();
		      } else if(name.equals("year")){  
		    	  movie.year = readTextFromParser(xpp, "year").trim();
		      }  else if(name.equals("plot")) { 
		    	  if ("episodedetails".equals(mainTag)) {
		    		  skip(xpp);
		    	  } else {
		    		  movie.plot = readTextFromParser(xpp, "plot").trim();
		    	  }
		      } else if(name.equals("certification")){
		    	  // certification and mpaa both go through filterMpa, and the later tag wins.
		    	  movie.mpa = readTextFromParser(xpp, "certification").trim();
		    	  filterMpa(movie);
		      }  else if(name.equals("mpaa")){
		    	  movie.mpa = readTextFromParser(xpp, "mpaa").trim();
		    	  filterMpa(movie);
		      } else if(name.equals("trailer")) { 
		    	  movie.trailer = readTextFromParser(xpp, "trailer").trim(); 
		      } else if(name.equals("genre")) { 
		    	  // Repeated genre tags are joined with "/", e.g. "Action" and "Drama" give
		    	  // "Action/Drama"; persistiereGenres splits them apart again.
		    	  String gens = readTextFromParser(xpp, "genre").trim();
		    	  if (movie.genre == null) {
		    		  movie.genre = gens;
		    	  } else {
		    		  movie.genre +=  "/" + gens; //alle in der Form; xxx/yyy/zzz 
		    	  }
		      } else if(name.equals("rating")){ 
		    	  if ("episodedetails".equals(mainTag)) {
		    		  skip(xpp);
		    	  } else {
		    		  movie.rating = readTextFromParser(xpp, "rating").trim();
		    	  }
		      } else if(name.equals("releasedate")) { 
		    	  long date = ermittleReleasedate(readTextFromParser(xpp, "releasedate").trim());
		    	  // An unparseable date returns 0 and is ignored, so an earlier valid releasedate
		    	  // or premiered value is kept.
		    	  if (date > 0 ) {
		    		  movie.releasedate = date;
		    	  }
		      }  else if(name.equals("premiered")) {
		    	  long date = ermittleReleasedate(readTextFromParser(xpp, "premiered").trim());
		    	  if (date > 0 ) {
		    		  movie.releasedate = date;
		    	  }
		      }  else if(name.equals("runtime")) {  
		    	  String duration = readTextFromParser(xpp, "runtime").trim();
		    	  if (duration != null && !"".equals(duration)) {
		    		  try {
			    		  // "120 min" takes the number before the first space; a bare "120" is
			    		  // parsed directly. Anything else is logged and counted as an error.
			    		  if (duration.contains(" min")) {
			    			  String[] durations = duration.split(" ");
			    			  if (durations.length > 0) {
			    				  movie.duration = Integer.parseInt(durations[0]);
			    			  }
			    		  } else {
			    			  movie.duration = Integer.parseInt(duration);
			    		  }
		    		  } catch (Exception e) {
		    			  logge(false, "Err parsing duration for " + movie.title + " " + e, true);
		    		  }
		    	  }
		      } else if(name.equals("fileinfo")) { 
		    	  try {
		    		  // Any fileinfo error is logged and counted here, and reading continues with
		    		  // the next tag.
		    		  readNfoAudioVideoFromParser(xpp, movie);
		    	  } catch (Exception e) {
		    		  logge(false, "Err parsing fileinfo for " + movie.title + " " + e, true);
		    	  }
		      }	else {  
		        skip(xpp);  
		      }  
		}

		return movie;
	}
	
	/**
	 * Reads fileinfo/streamdetails into movie: audio, video and subtitle blocks, each tag by tag.
	 * Unknown tags inside audio, video and subtitle are skipped. A bad height or width throws out
	 * to the caller's fileinfo catch.
	 */
	private void readNfoAudioVideoFromParser(XmlPullParser xpp, Movie movie)
		throws XmlPullParserException, IOException{
		xpp.require(XmlPullParser.START_TAG, ns, "fileinfo");
		while (xpp.next() != XmlPullParser.END_TAG) {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xpp.getName();
			if (name.equals("streamdetails")) {
				while (xpp.next() != XmlPullParser.END_TAG) {
					if (xpp.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = xpp.getName();
					if (name.equals("audio")) {
						while (xpp.next() != XmlPullParser.END_TAG) {
							if (xpp.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							name = xpp.getName();
							if (name.equals("language")) { 
								
								String lang = readTextFromParser(xpp, "language").trim(); 
								if (movie.language == null) {
				    		  		movie.language = lang;
				    		  	} else { 
				    		  		// Each audio stream adds its language, e.g. "ger" then "eng"
				    		  		// gives "ger/eng". Codec and channels are plain fields, so the
				    		  		// last stream's values win.
				    		  		movie.language +=  "/" + lang; //alle in der Form; xxx/yyy/zzz 
				    		  	}
							} else if (name.equals("codec")) {
								movie.audioCodec = readTextFromParser(xpp, "codec").trim();
							} else if (name.equals("channels")) {
								String channels = readTextFromParser(xpp, "channels").trim();
								if (channels != null && !"".equals(channels)) {
									try {
										movie.channels = Integer.parseInt(channels);
									} catch (Exception e) {
										logge(false, "Err parsing channels for " + movie.title + " " + e, true);
									}
								}
							} else {
								skip(xpp);
							}
						}
					} else if (name.equals("video")) {
						while (xpp.next() != XmlPullParser.END_TAG) {
							if (xpp.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							name = xpp.getName();
							if (name.equals("aspect")) {
								movie.aspect = readTextFromParser(xpp, "aspect").trim();
							} else if (name.equals("codec")) {
								movie.videoCodec = readTextFromParser(xpp, "codec").trim();
							} else if (name.equals("durationinseconds")) {
								String duration = readTextFromParser(xpp, "durationinseconds").trim();
								if (duration != null && !"".equals(duration)) {
									try {
										// Seconds become whole minutes by integer division: 5400
										// gives 90, 5459 gives 90 too.
										movie.duration = Integer.parseInt(duration)/60; //durationinseconds wird in minuten umgerechnet
									} catch (Exception e) {
										logge(false, "Err parsing duration3 for " + movie.title + " " + e, true);
									}
								}
							} else if (name.equals("duration")) {
								String duration = readTextFromParser(xpp, "duration").trim();
								// Used only when no duration was set yet, so runtime or
								// durationinseconds read earlier take precedence.
								if (movie.duration == 0) {
									try {
										if (duration.contains(" min")) {
											String[] durations = duration
													.split(" ");
											if (durations.length > 0) {
												movie.duration = Integer.parseInt(durations[0]);
											}
										} else {
											movie.duration = Integer.parseInt(duration);
										}
									} catch (Exception e) {
										logge(false, "Err parsing duration2 for " + movie.title + " " + e, true);
									}
								}
							} else if (name.equals("height")) {
								String height = readTextFromParser(xpp, "height").trim();
								if (height != null && !"".equals(height)) {
									movie.height = Integer.parseInt(height);
								}
							} else if (name.equals("width")) {
								String width = readTextFromParser(xpp, "width").trim();
								if (width != null && !"".equals(width)) {
									movie.width = Integer.parseInt(width);
								}
							} else if (name.equals("filesize")) { 
								String filesize = readTextFromParser(xpp, "filesize").trim();
								if (filesize != null && !"".equals(filesize)) {
									try {
										// Bytes to MiB, rounded down: 1610612736 gives 1536.
										// writeMovie multiplies back by 1024*1024.
										movie.filesize = (int)(Long.parseLong(filesize)/1024/1024);
									} catch (Exception e) {
										logge(false, "Err parsing filesize for " + movie.title + " " + e, true);
									}
								}
							} else {
								skip(xpp);
							}
						}
					} else if (name.equals("subtitle")) {
						while (xpp.next() != XmlPullParser.END_TAG) {
							if (xpp.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}
							name = xpp.getName();
							if (name.equals("language")) {
								String lang = readTextFromParser(xpp, "language").trim(); 
								if (movie.subtitleLanguage == null) {
				    		  		movie.subtitleLanguage = lang;
				    		  	} else { 
				    		  		movie.subtitleLanguage +=  "/" + lang; //alle in der Form; xxx/yyy/zzz 
				    		  	}
								
							} else {
								skip(xpp);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tries "yyyy-MM-dd", then "dd.MM.yyyy", and returns epoch milliseconds. "2010-07-16" and
	 * "16.07.2010" give the same value. Null or empty input returns 0 silently; an unparseable
	 * date is logged as an error and also returns 0.
	 */
	private long ermittleReleasedate(String releasedate) {
		if (releasedate != null && !"".equals(releasedate)) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			
			try {
				Date date = sdf.parse(releasedate);
				return date.getTime();
			} catch (ParseException e) {
				sdf = new SimpleDateFormat("dd.MM.yyyy");
				try {
					Date date = sdf.parse(releasedate);
					return date.getTime();
				} catch (ParseException e1) {
					loge("Error Parsing Date " + releasedate);
				}
			}
			
		}
		return 0;
	}

	private void filterMpa(Movie movie) {
		if (movie.mpa == null || "".equals(movie.mpa)) {
			return;
		}
		// Keeps everything after "Germany:": "USA:R / Germany:16" gives "16".
		int indexMpaaGermany = movie.mpa.indexOf("Germany:", 0);
		if (indexMpaaGermany > -1) {
			movie.mpa = movie.mpa.substring(indexMpaaGermany +  8);
		} else {  //hier dann longtext zu fsk machen...
			// "Rated PG-13 for violence" keeps characters 6 to 10, "PG-13". A short "Rated R" (7
			// characters) stays as it is.
			if (movie.mpa.startsWith("Rated ")) {
				if (movie.mpa.length() > 11) {
					movie.mpa = movie.mpa.substring(6, 11); 
				}
			}
			// Any other value is cut to at most 12 characters.
			if (movie.mpa.length() > 12) {
				movie.mpa = movie.mpa.substring(0, 12);
			}
		}
	}
	
	/**
	 * Returns the element's text, or "" for an empty element, and leaves the parser on that
	 * element's end tag. The callers' loops depend on that position.
	 */
	private String readTextFromParser(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
	    String result = "";
	    parser.require(XmlPullParser.START_TAG, ns, tag);
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    parser.require(XmlPullParser.END_TAG, ns, tag);
	    return result;
	}
	
	/**
	 * Skips the current element with all its children by counting depth. For <a><b/></a>: <b>
	 * raises it to 2, </b> lowers it to 1, and </a> lowers it to 0 and stops.
	 */
	private void skip(XmlPullParser xpp) throws XmlPullParserException, IOException {
		 if (xpp.getEventType() != XmlPullParser.START_TAG) {  
			 throw new IllegalStateException();  
		 }  
		 int depth = 1;  
		 while (depth != 0) {  
			 switch (xpp.next()) {  
			 	case XmlPullParser.END_TAG:  
			 		depth--;  
			 		break;  
			 	case XmlPullParser.START_TAG:  
			 		depth++;  
			 		break;  
			 }  
		 }  
	}
	
	/**
	 * Returns "movie.nfo" if the folder has one, otherwise the first ".nfo" in listing order,
	 * otherwise null. The name is appended directly to the canonical folder path, which ends in
	 * "/".
	 */
	private SmbFile hasMovieNfoAsSmbFile(SmbFile f) throws Exception {
		String[] subfiles = f.list();
		for (int i = 0; i < subfiles.length; i++) {
			if ("movie.nfo".equals(subfiles[i])) { // Der Regelfall...
				return new SmbFile(f.getCanonicalPath()+"movie.nfo", mAuth);
			}
		}
		for (int i = 0; i < subfiles.length; i++) {
			if (subfiles[i].endsWith(".nfo")) {
				return new SmbFile(f.getCanonicalPath()+subfiles[i], mAuth);
			}
		}
		return null;
	}
	
	/**
	 * Size in whole MiB: 734003200 bytes gives 700. Any failure prints a message and returns 0,
	 * which is stored as the size.
	 */
	private int ermittleFileSize(String pathOnly, String filename) {
		long filelength;
		try {
			SmbFile movieFile = new SmbFile(pathOnly+filename, mAuth);
			filelength = movieFile.length()/1048576;
		} catch (Exception e) {
			System.err.println("Err ermittleFileSize for " + pathOnly + " " + e);
			return 0;
		}
		return (int) filelength;
	}

	/**
	 * Prepares a scan. With trunkTable, all four tables are recreated, the local pictures are
	 * deleted and the resume path is cleared, so the walk then processes every folder from
	 * scratch.
	 */
	private void init(Activity activity, boolean trunkTable, boolean isServiceCall) throws Exception {
		mActivity = activity;
		activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
    	
		if (trunkTable) {
			GlobalMovie.getMovieDb().dropTableAndCreate();
			GlobalMovie.getFilmDateiDb().dropTableAndCreate();
			GlobalMovie.getGenreDb().dropTableAndCreate();
			GlobalMovie.getActorDb().dropTableAndCreate();
			Util.deleteAllPicFolder(mServiceContext);
			MyPreferenceActivity.saveScanLastSuccessFullpath(mServiceContext, null);
			mStrLastSuccessFullpath = null;
		}
		
		mAuth = Util.getAuth(activity);
		mPicFolder = MyPreferenceActivity.getMemForPics(GlobalMovie.getContext());
		mCountError = 0;
		mCountMovieFiles = 0; 
		mServiceaufruf = isServiceCall;
	}

	/**
	 * Full scan: init, open the database, then the share from "preference_nas", then shares 1 and
	 * 2 when their keys are set. The resume path is cleared only after all shares finish, so an
	 * exception keeps it for the next run.
	 */
	public void start(Activity activity, boolean trunkTable, boolean isServiceCall) throws Exception {
		init(activity, trunkTable, isServiceCall);
		
		// The marker was loaded in the constructor and is still set unless trunkTable cleared it,
		// so this scan continues at that folder.
		if (mStrLastSuccessFullpath != null) {
			Util.toastErrorLong(activity, "Continue Scan with " + mStrLastSuccessFullpath);
		}
		
		GlobalMovie.getMovieDb().open();
		
		SharedPreferences preferences = mServiceContext.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
		// rootFolder must be set before each readFolder call, because fullpath and the stored
		// poster names are computed relative to it.
		rootFolder = preferences.getString("preference_nas", null);
		// Set as a system property before the first SmbFile of the scan is created.
		System.setProperty("jcifs.smb.client.responseTimeout", "200000");
		readFolder(new SmbFile(rootFolder, mAuth), GlobalMovie.getMovieDb(), 0);

		rootFolder = preferences.getString("preference_nas1", null);
    	if (rootFolder != null) {
    		readFolder(new SmbFile(rootFolder, mAuth), GlobalMovie.getMovieDb(), 1);
    	}
    	rootFolder = preferences.getString("preference_nas2", null);
    	if (rootFolder != null) {
    		readFolder(new SmbFile(rootFolder, mAuth), GlobalMovie.getMovieDb(), 2);
    	}
		
		String message = "Scan Finished with " + mCountMovieFiles + " Moviefiles (" + mCountError + " Scan Errors)";
		logge(true, message, false);
		
		MyPreferenceActivity.saveScanLastSuccessFullpath(mServiceContext, null);
		
		try {
			Util.toastErrorLong(activity, message);
		} catch (Exception e) {
			System.out.println("no Toast Ready " + message + e);
		}
		
		// Optional second pass that downloads actor pictures. The message then also reports the
		// number of distinct actor names.
		if (MyPreferenceActivity.scanActorThumbs(activity)) {
			readActor();
			int actorCount = GlobalMovie.getActorDb().getActorsGroupByName().size();
			message = "Scan Finished with " + mCountMovieFiles + " Moviefiles, " + actorCount + " Actors, (" + mCountError + " Scan Errors)"; 
			logge(true, message, false);
		}
		
	}

	/**
	 * Downloads pictures for every stored actor not yet marked hasThumb; actors without a thumb
	 * URL are left unmarked and tried again on the next run.
	 */
	private void readActor() {
		ArrayList<Actor> actoren = GlobalMovie.getActorDb().getAllActors();
		if (actoren.size() == 0) {
			return;
		}
		logge(true, "Read Thumbs for Actors ("+ actoren.size() + ")", true);
		File actorsFolder = MyPreferenceActivity.getMemForActorPics(GlobalMovie.getContext());
		for (int i = 0; i < actoren.size(); i++) {
			Actor actor = actoren.get(i);
			if (!actor.hasThumb) {
				logge(true, "Read Actor "+actor.name, false);
				ladeActorThumb(actor, actorsFolder);
			}
		}
	}
	
	/**
	 * Makes sure a local picture exists for the actor, named like "Tom.Hanks.jpg" from "Tom
	 * Hanks". It returns false when the name would land outside the folder or the download fails,
	 * and true otherwise, including when there is no URL.
	 */
	public static boolean ladeActorThumb(Actor actor, File actorsFolder) {
		File pic = null;
		String picname = actor.name.replaceAll(" ", ".") + ".jpg";
		try {
			File candidate = new File(actorsFolder, picname);
			// A name such as "../x" resolves outside actorsFolder and is refused before any file
			// is created.
			if (!isInsideFolder(actorsFolder, candidate)) {
				System.err.println("Actor Thumb name outside of actor folder: " + actor.name);
				return false;
			}
			pic = candidate;
			// A picture already on disk, e.g. from another movie with the same actor name, only
			// sets the flag.
			if (pic.exists()) {
				actor.hasThumb = true;
				GlobalMovie.getActorDb().updateActor(actor);
			} else {
				if (actor.thumb == null || "".equals(actor.thumb)) {
					return true;
				}
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(pic));
				URL url = new URL(actor.thumb);
				BufferedInputStream in = new BufferedInputStream(url.openStream());
				byte[] buffer = new byte[65535];
				int len;
				while ((len = in.read(buffer)) != -1){
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				
				pic = new File(actorsFolder, picname);
				// Downloads over 200000 bytes are decoded at a reduced size into a ".tmp" file,
				// which then replaces the original.
				if (pic.length() > 200000) {
					System.out.println("Crunching " + picname);
					BufferedInputStream inDownscale = new BufferedInputStream(new FileInputStream(pic));
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = getSampleSizeForFilelength(pic.length());
					Bitmap bitmap = BitmapFactory.decodeStream(inDownscale, null, options);
					
					File temp = new File(actorsFolder, picname+".tmp");
					BufferedOutputStream outDownScale = new BufferedOutputStream(new FileOutputStream(temp));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outDownScale);
					
					byte[] bufferDownscale = new byte[65535];
					int lenDownscale;
					while ((lenDownscale = inDownscale.read(bufferDownscale)) != -1){
						outDownScale.write(bufferDownscale, 0, lenDownscale);
					}
					
					outDownScale.close();
					inDownscale.close();
					pic.delete();
					temp.renameTo(pic);
				}
				
				actor.hasThumb = true;
				GlobalMovie.getActorDb().updateActor(actor);
			}
		} catch (Exception e) {
			// Deletes a partly written picture so the next run does not see it as an existing
			// thumb.
			System.err.println("Fehler beim kopieren des Actor Thumbs." + actor.name +e);
			try {
				System.out.println("ggf. angefangene Pics wieder l?schen");
				pic.delete();
				System.out.println("ggf. angefangene Pics wieder GEL?SCHT");
			} catch (Exception e2) {
				//do nothing
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first. The separator appended to
	 * the base keeps "/pics/actors2/x" from passing as inside "/pics/actors".
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Writes movie back to its folder on share movie.nrNas as movie.nfo, then copies the local
	 * poster to movie.jpg. Errors end in an error toast, and success ends in a "Done" toast.
	 */
	public void writeMovie(Movie movie, Activity uiThread) {
		SharedPreferences preferences = mServiceContext.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
		
		// Overwrites the static rootFolder, which a later readFolder would reuse if called without
		// start().
		if (movie.nrNas == 0) {
			rootFolder = preferences.getString("preference_nas", null);
		} else {
			rootFolder = preferences.getString("preference_nas"+movie.nrNas, null);
		}
		
		String path = rootFolder + movie.fullpath;
		try {
			SmbFile fileOrig = new SmbFile(path+"movie.nfo", Util.getAuth(uiThread));
			// The ".bak" copy is made only when none exists, so it keeps the first version ever
			// overwritten.
			if (fileOrig.exists()) {
				SmbFile fileBackup = new SmbFile(path+"movie.nfo.bak", Util.getAuth(uiThread));
				if (!fileBackup.exists()) {
					BufferedOutputStream out = new BufferedOutputStream(fileBackup.getOutputStream());
					BufferedInputStream in = new BufferedInputStream(fileOrig.getInputStream());
					byte[] buffer = new byte[65535];
    				int len;
    				while ((len = in.read(buffer)) != -1){
    					out.write(buffer, 0, len);
    				}
    				in.close();
    				out.close();
				}
			}
			
			SmbFile fileNew = new SmbFile(path+"movie.nfo", Util.getAuth(uiThread));
			PrintWriter out = new PrintWriter(fileNew.getOutputStream());
			out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			out.println("<movie xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
			out.println("<id>" + getStringValue(movie.imdbid)+"</id>");
			out.println("<title>" + getStringValue(movie.title)+"</title>");
			out.println("<year>" + getStringValue(movie.year)+"</year>");
			out.println("<rating>" + getStringValue(movie.rating)+"</rating>");
			out.println("<certification>" + getStringValue(movie.mpa)+"</certification>");
			// Dates are written as "yyyy-MM-dd", a format ermittleReleasedate reads back.
			if (movie.releasedate != 0) {
				try {
					Date date = new Date(movie.releasedate);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					String datestring = sdf.format(date);
					out.println("<releasedate>" + getStringValue(datestring)+"</releasedate>");
				} catch (Exception e) {
					System.err.println("Error Creating Date String " + movie.releasedate);
				}
				
			}
			ArrayList<Genre> genres = GlobalMovie.getGenreDb().getGenresByMovieId(movie.id);
			for(Genre g : genres) {
				out.println("<genre>"+getStringValue(g.genre)+"</genre>");
			}
			ArrayList<Actor> actors = GlobalMovie.getActorDb().getActorsFromMovie(movie.id);
			for (Actor actor : actors) {
				out.println("<actor>");
				out.println("<name>" + getStringValue(actor.name)+"</name>");
				out.println("<role>" + getStringValue(actor.role)+"</role>");
				out.println("<thumb>" + getStringValue(actor.thumb)+"</thumb>");
				out.println("<tmdbid>" + getStringValue(actor.tmdbid)+"</tmdbid>");
				out.println("</actor>");
			}
			out.println("<plot>" + getStringValue(movie.plot)+"</plot>");
			out.println("<fileinfo>");
			out.println("<streamdetails>");
			
			// "ger/eng" gives two audio blocks, each repeating the movie's one codec and channel
			// count.
			if (movie.language != null && !"".equals(movie.language)) {
				if (movie.language.contains("/")) {
					String[] languages = movie.language.split("/");
					for (int i = 0; i < languages.length; i++) {
						writeOutAudio(out, movie, languages[i]);
					}
				} else {
					writeOutAudio(out, movie, movie.language);
				}
			}
			
			if (movie.subtitleLanguage != null && !"".equals(movie.subtitleLanguage)) {
				if (movie.subtitleLanguage.contains("/")) {
					String[] languages = movie.subtitleLanguage.split("/");
					for (int i = 0; i < languages.length; i++) {
						writeOutSubtitle(out, movie, languages[i]);
					}
				} else {
					writeOutSubtitle(out, movie, movie.subtitleLanguage);
				}
			}
			
			out.println("<video>");
			out.println("<aspect>" + getStringValue(movie.aspect)+"</aspect>");
			out.println("<codec>" + getStringValue(movie.videoCodec)+"</codec>");
			if (movie.width != 0) {
				out.println("<width>" + movie.width+"</width>");
			}
			if (movie.height != 0) {
				out.println("<height>" + movie.height+"</height>");
			}
			if (movie.duration != 0) {
				// Minutes become seconds: 90 gives 5400, the inverse of the reading side.
				out.println("<durationinseconds>" + movie.duration*60+"</durationinseconds>");
			}
			if (movie.filesize != 0) {
				// The long literals keep the product from overflowing int: 1536 gives 1610612736.
				out.println("<filesize>"+movie.filesize*1024l*1024l+"</filesize>");
			}
			out.println("</video>");
			out.println("</streamdetails>");
			out.println("</fileinfo>");
			out.println("</movie>");
			out.close();
			
			//Poster-Jpg schreiben
			String picname = movie.fullpath.replaceAll("/", ".") + "jpg";
			File filePoster = new File(mPicFolder, picname);
			SmbFile fileOrigJpg = new SmbFile(path+"movie.jpg", Util.getAuth(uiThread));
			if (fileOrigJpg.exists()) {
				// When movie.jpg already has the cached poster's length, the method returns here,
				// without the "Done" toast.
				if (filePoster.length() == fileOrigJpg.length()) {
					return;
				} else {
					SmbFile fileBackup = new SmbFile(path+"movie.jpg.bak", Util.getAuth(uiThread));
					if (!fileBackup.exists()) {
						BufferedOutputStream outJpg = new BufferedOutputStream(fileBackup.getOutputStream());
						BufferedInputStream inJpg = new BufferedInputStream(fileOrigJpg.getInputStream());
						byte[] buffer = new byte[65535];
	    				int len;
	    				while ((len = inJpg.read(buffer)) != -1){
	    					outJpg.write(buffer, 0, len);
	    				}
	    				inJpg.close();
	    				outJpg.close();
					}
				}
			}
			
			// Overwrites or creates movie.jpg from the local poster; a missing local poster throws
			// into the error toast.
			BufferedOutputStream outJpg = new BufferedOutputStream(fileOrigJpg.getOutputStream());
			BufferedInputStream inJpg = new BufferedInputStream(new FileInputStream(filePoster));
			byte[] buffer = new byte[65535];
			int len;
			while ((len = inJpg.read(buffer)) != -1){
				outJpg.write(buffer, 0, len);
			}
			inJpg.close();
			outJpg.close();
			Util.toastMessage(uiThread, "Done");
			
		} catch (Exception e) {
			Util.toastErrorLong(uiThread, "Error " + e);
			e.printStackTrace();
		}
		
	}
	
	private void writeOutSubtitle(PrintWriter out, Movie movie, String language) {
		out.println("<subtitle>");
		out.println("<language>"+getStringValue(language)+"</language>");
		out.println("</subtitle>");
	}
	
	private void writeOutAudio(PrintWriter out, Movie movie, String language) {
		out.println("<audio>");
		// The codec tag is left out when the codec is null or empty.
		String codec = getStringValue(movie.audioCodec);
		if (!"".equals(codec)) {
			out.println("<codec>"+codec+"</codec>");
		}
		if (movie.channels != 0) {
			out.println("<channels>"+movie.channels+"</channels>");
		}
		out.println("<language>"+getStringValue(language)+"</language>");
		out.println("</audio>");
	}
	
	/**
	 * Sample sizes by file length: above 4000000 gives 16, above 2000000 gives 8, above 1000000
	 * gives 4, and above 1 gives 2, e.g. 500000 gives 2. Both callers only pass lengths over
	 * 200000.
	 */
	private static int getSampleSizeForFilelength(long filelength) {
		if (filelength > 4000000) {
			return 16;
		} else if (filelength > 2000000) {
			return 8;
		} else if (filelength > 1000000) {
			return 4;
		} 
		else if (filelength > 1) {
			return 2;
		} 
		return 4;
	}
	
	// escapes XML special characters for writing into the nfo file
	private String getStringValue(String text) {
		if (text == null) {
			return "";
		}
		// Example: "Tom & Jerry <3>" gives "Tom &amp; Jerry &lt;3&gt;". Null becomes "", so the
		// tag is still written, but empty.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
