/*
 * Talks to the TMDb web API over HttpURLConnection. get builds each request from the configured
 * base URL and key and parses the JSON body, download fetches image bytes, and imageUrl asks
 * /configuration for the image base and size before each picture. search turns the results into
 * list entries, load maps a movie's details onto the Movie and writes its genre rows and cover,
 * and loadActor saves a profile picture. Every public method catches all exceptions itself and
 * reports them, so callers get null or just the report rather than an exception.
 */
package de.lorbelio.nfobrowser.util;

import android.app.Activity;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads movies and actor pictures from the TMDb v3 web API (base URL and api key from the
 * settings). Runs on worker threads only; errors are shown as error toasts and change nothing.
 */
public class LoadMovieFromTmDb {

	/**
	 * Movies whose title matches the query, or null when none matches or the request fails.
	 */
	public List<DtoTmDbFilmliste> search(String query, Movie movie, Activity activity) {
		try {
			// The query is URL-encoded so that spaces and ampersands in a title cannot split the
			// request's parameters.
			JSONArray results = get(activity, "/search/movie", "query=" + URLEncoder.encode(query, "UTF-8")).getJSONArray("results");
			if (results.length() == 0)
				return null;
			List<DtoTmDbFilmliste> liste = new ArrayList<DtoTmDbFilmliste>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				DtoTmDbFilmliste dto = new DtoTmDbFilmliste();
				dto.titel = str(r, "title");
				// getString turns TMDb's numeric id into text.
				dto.id = r.getString("id");
				String date = str(r, "release_date");
				// Only the year of a date such as 1998-03-06 is kept; a missing or shorter date
				// gives an empty year rather than null.
				dto.jahr = date != null && date.length() >= 4 ? date.substring(0, 4) : "";
				liste.add(dto);
			}
			return liste;
		} catch (Exception e) {
			Util.toastErrorLong(activity, "Err TMDb search " + query + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * movie.imdbid holds an IMDb id ("tt...") or a TMDb id. Everything is fetched before the
	 * movie, its genre rows and its cover file are changed.
	 */
	public void load(Movie movie, Activity activity) {
		try {
			String id = movie.imdbid;
			// An IMDb id is first mapped to a TMDb id through /find, taking the first movie
			// result.
			if (id != null && id.startsWith("tt")) {
				JSONArray found = get(activity, "/find/" + URLEncoder.encode(id, "UTF-8"), "external_source=imdb_id").getJSONArray("movie_results");
				if (found.length() == 0)
					throw new IOException("no movie for " + id);
				id = found.getJSONObject(0).getString("id");
			}
			JSONObject m = get(activity, "/movie/" + URLEncoder.encode("" + id, "UTF-8"), null);
			// The poster is downloaded before any field is assigned, so a failed download leaves
			// the Movie object as it was.
			byte[] poster = m.isNull("poster_path") ? null
					: download(imageUrl(activity, "poster_sizes", "w342", m.getString("poster_path")));
			String date = str(m, "release_date");
			movie.title = m.getString("title");
			if (str(m, "overview") != null)
				movie.plot = m.getString("overview");
			if (date != null && date.length() >= 4) {
				movie.year = date.substring(0, 4);
				// If parse throws on a malformed date, title, plot and year are already set on the
				// object, but updateMovie has not run, so the database row keeps its old values.
				movie.releasedate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date).getTime();
			}
			if (!m.isNull("vote_average"))
				movie.rating = "" + m.getDouble("vote_average");
			if (m.optInt("runtime") > 0)
				movie.duration = m.getInt("runtime");
			if (str(m, "imdb_id") != null)
				movie.imdbid = m.getString("imdb_id");
			GlobalMovie.getMovieDb().updateMovie(movie);
			JSONArray genres = m.optJSONArray("genres");
			// Old genre rows are deleted only when TMDb returns genres, so an answer without
			// genres keeps the existing ones; movie.genre is rebuilt as the names joined by "/",
			// e.g. Drama/Crime.
			if (genres != null && genres.length() > 0) {
				for (Genre genre : GlobalMovie.getGenreDb().getGenresByMovieId(movie.id))
					GlobalMovie.getGenreDb().deleteGenre(genre);
				movie.genre = null;
				for (int i = 0; i < genres.length(); i++) {
					Genre genre = new Genre();
					genre.fk = movie.id;
					genre.genre = genres.getJSONObject(i).getString("name");
					GlobalMovie.getGenreDb().insertGenre(genre);
					movie.genre = movie.genre == null ? genre.genre : movie.genre + "/" + genre.genre;
				}
			}
			// The cover name matches the one ImageAdapter reads, so the grid shows the new poster
			// on its next getView.
			if (poster != null)
				write(new File(MyPreferenceActivity.getMemForPics(activity), movie.fullpath.replace("/", ".") + "jpg"), poster);
		} catch (Exception e) {
			Util.toastErrorLong(activity, "Err TMDb load " + movie.imdbid + ": " + e.getMessage());
		}
	}

	/**
	 * Saves the profile picture of the first person found by the actor's name and marks the rows
	 * of that name as having a thumb (the picture file is shared by name).
	 */
	public void loadActor(Actor actor, Activity activity) {
		try {
			JSONArray results = get(activity, "/search/person", "query=" + URLEncoder.encode(actor.name, "UTF-8")).getJSONArray("results");
			if (results.length() == 0 || results.getJSONObject(0).isNull("profile_path"))
				return;
			JSONObject person = results.getJSONObject(0);
			byte[] pic = download(imageUrl(activity, "profile_sizes", "w185", person.getString("profile_path")));
			// Spaces become dots in the file name, e.g. the name "A B" gives A.B.jpg.
			write(new File(MyPreferenceActivity.getMemForActorPics(activity), actor.name.replace(" ", ".") + ".jpg"), pic);
			actor.hasThumb = true;
			actor.tmdbid = person.getString("id");
			for (Actor same : GlobalMovie.getActorDb().getActorsByName(actor.name)) {
				same.hasThumb = true;
				same.tmdbid = actor.tmdbid;
				GlobalMovie.getActorDb().updateActor(same);
			}
		} catch (Exception e) {
			Util.toastErrorLong(activity, "Err TMDb actor " + actor.name + ": " + e.getMessage());
		}
	}

	/**
	 * Image URL from /configuration: base URL, the wanted size if offered (else the last one), path.
	 */
	private String imageUrl(Activity activity, String sizesKey, String size, String path) throws IOException, JSONException {
		JSONObject images = get(activity, "/configuration", null).getJSONObject("images");
		String base = images.isNull("secure_base_url") ? images.getString("base_url") : images.getString("secure_base_url");
		JSONArray sizes = images.getJSONArray(sizesKey);
		// Defaults to the last listed size, and the loop replaces it with the wanted one if it is
		// listed; e.g. sizes [w92, w185, original] with w342 wanted give original.
		String s = sizes.getString(sizes.length() - 1);
		for (int i = 0; i < sizes.length(); i++)
			if (size.equals(sizes.getString(i)))
				s = size;
		return base + s + path;
	}

	private JSONObject get(Activity activity, String path, String query) throws IOException, JSONException {
		String url = MyPreferenceActivity.getTmdbUrl(activity) + path + "?api_key="
				+ URLEncoder.encode(MyPreferenceActivity.getTmdbKey(activity), "UTF-8") + (query == null ? "" : "&" + query);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = con.getResponseCode();
			// Status codes of 400 and above have their body in the error stream; reading it lets
			// the thrown message carry the server's explanation.
			String body = new String(read(code < 400 ? con.getInputStream() : con.getErrorStream()), "UTF-8");
			// e.g. 401 {"status_code":7,"status_message":"Invalid API key: ...","success":false}
			if (code != 200)
				throw new IOException("HTTP " + code + " " + body);
			return new JSONObject(body);
		} finally {
			con.disconnect();
		}
	}

	private byte[] download(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != 200)
				throw new IOException("HTTP " + con.getResponseCode() + " " + url);
			return read(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null stream, which getErrorStream can return, gives an empty array; otherwise the
		// stream is read to its end in chunks of up to 65535 bytes and then closed.
		if (in == null)
			return out.toByteArray();
		byte[] buffer = new byte[65535];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** JSON null and missing give null (Android's optString would give "null"). */
	private static String str(JSONObject o, String key) throws JSONException {
		return o.isNull(key) ? null : o.getString(key);
	}
}
