// Stand-in for the TMDb v3 web API (api.themoviedb.org/3 and its image server), for tests and
// local runs. JSON through jetty-util-ajax, from the app's runtime class path that tools/test.sh writes:
//   java -cp "$(cat target/runtime-classpath.txt)" stubs/tmdb/TmdbStandIn.java --host 10.77.0.1 --port 8089
//   --key <key> --data stubs/tmdb/data.json
// Prints "ready" when listening and logs each request. Serves, with an optional "/3" prefix:
//   /configuration, /search/movie?query=, /movie/{id}, /find/{imdb_id}?external_source=imdb_id,
//   /search/person?query=  (401 with TMDb's error JSON when api_key is missing or wrong, 404 for
//   unknown ids), and the files of the "images" folder beside the data file, under
//   /t/p/<size>/<file> (as /configuration says) and under any other path (e.g. actor thumbs).
// data.json: {"movies":[TMDb movie details objects], "persons":[TMDb person objects]}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Answers a few TMDb v3 paths from data that main loads once. handle sends API paths to api and
 * every other path to image, and send writes each reply and returns its status for the log line.
 */
public class TmdbStandIn {
  static String key, base;
  static List<Map<String, Object>> movies, persons;
  static File images;

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
    String host = a.getOrDefault("--host", "127.0.0.1");
    int port = Integer.parseInt(a.getOrDefault("--port", "8089"));
    key = a.getOrDefault("--key", "");
    File data = new File(a.getOrDefault("--data", "stubs/tmdb/data.json"));
    images = new File(data.getAbsoluteFile().getParentFile(), "images");
    JSON json = new JSON();
    json.setArrayConverter(list -> list);  // arrays as lists
    Map<String, Object> d = (Map<String, Object>) json.fromJSON(Files.readString(data.toPath()));
    movies = (List<Map<String, Object>>) d.get("movies");
    persons = (List<Map<String, Object>>) d.get("persons");
    base = "http://" + host + ":" + port + "/t/p/";
    HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", TmdbStandIn::handle);
    server.start();
    System.out.println("ready");
  }

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null)
      for (String p : raw.split("&")) {
        int i = p.indexOf('=');
        if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
      }
    String api = path.startsWith("/3/") ? path.substring(2) : path;
    int code;
    try {
      if (api.equals("/configuration") || api.startsWith("/search/") || api.startsWith("/movie/") || api.startsWith("/find/"))
        code = api(ex, api, q);
      else
        code = image(ex, path);
    } catch (RuntimeException e) {
      code = send(ex, 500, "{\"status_code\":11,\"status_message\":\"Internal error: " + e + "\",\"success\":false}");
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
  }

  static int api(HttpExchange ex, String api, Map<String, String> q) throws IOException {
    // Only the api_key query parameter is checked, so a request that carries TMDb's bearer token
    // in the Authorization header gets 401 here, although TMDb accepts that token.
    if (!key.equals(q.get("api_key")) || key.isEmpty())
      return send(ex, 401, "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\",\"success\":false}");
    String notFound = "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}";
    // Both base URLs are the same http address, and only poster and profile sizes are listed,
    // whereas TMDb gives an https secure_base_url and more size lists.
    if (api.equals("/configuration"))
      return send(ex, 200, "{\"images\":{\"base_url\":\"" + base + "\",\"secure_base_url\":\"" + base
          + "\",\"poster_sizes\":[\"w92\",\"w342\",\"original\"],\"profile_sizes\":[\"w45\",\"w185\",\"original\"]},\"change_keys\":[]}");
    if (api.equals("/search/movie") || api.equals("/search/person")) {
      boolean movie = api.equals("/search/movie");
      List<Object> res = new ArrayList<>();
      for (Map<String, Object> m : movie ? movies : persons)
        if (matches((String) m.get(movie ? "title" : "name"), q.getOrDefault("query", "")))
          res.add(movie ? summary(m) : m);
      return send(ex, 200, page(res));
    }
    if (api.startsWith("/movie/")) {
      for (Map<String, Object> m : movies)
        if (String.valueOf(m.get("id")).equals(api.substring(7))) return send(ex, 200, JSON.toString(m));
      return send(ex, 404, notFound);
    }
    if (api.startsWith("/find/")) {
      List<Object> res = new ArrayList<>();
      for (Map<String, Object> m : movies)
        if ("imdb_id".equals(q.get("external_source")) && api.substring(6).equals(m.get("imdb_id"))) res.add(summary(m));
      return send(ex, 200, "{\"movie_results\":" + JSON.toString(res) + ",\"person_results\":[],\"tv_results\":[],\"tv_episode_results\":[],\"tv_season_results\":[]}");
    }
    return send(ex, 404, notFound);
  }

  /** All words of the query are words of the title (case-insensitive); an empty query finds nothing. */
  static boolean matches(String title, String query) {
    List<String> words = Arrays.asList(title.toLowerCase().split("[^\\p{L}\\p{N}]+"));
    String[] wanted = query.toLowerCase().trim().split("[^\\p{L}\\p{N}]+");
    if (wanted.length == 0 || wanted[0].isEmpty()) return false;
    for (String w : wanted) if (!words.contains(w)) return false;
    return true;
  }

  /** A search/find result entry: the details minus what only /movie/{id} gives, genres as ids. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> summary(Map<String, Object> m) {
    Map<String, Object> s = new LinkedHashMap<>(m);
    for (String k : new String[] {"imdb_id", "runtime", "genres"}) s.remove(k);
    List<Object> ids = new ArrayList<>();
    for (Object g : (List<Object>) m.getOrDefault("genres", List.of())) ids.add(((Map<String, Object>) g).get("id"));
    s.put("genre_ids", ids);
    return s;
  }

  /**
   * Every result is on one page here, and any page parameter is ignored.
   */
  static String page(List<Object> res) {
    return "{\"page\":1,\"results\":" + JSON.toString(res) + ",\"total_pages\":" + (res.isEmpty() ? 0 : 1) + ",\"total_results\":" + res.size() + "}";
  }

  static int image(HttpExchange ex, String path) throws IOException {
    // The size segment is skipped, so every size gets the same file, unlike TMDb's image server,
    // which scales the image to the size asked for.
    String name = path.startsWith("/t/p/") ? path.substring(path.indexOf('/', 5) + 1) : path.substring(1);
    File f = new File(images, name);
    if (name.isEmpty() || !f.getCanonicalPath().startsWith(images.getCanonicalPath() + File.separator) || !f.isFile())
      return send(ex, 404, "<h1>404 Not Found</h1>");
    byte[] b = Files.readAllBytes(f.toPath());
    ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
    ex.sendResponseHeaders(200, b.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    return 200;
  }

  static int send(HttpExchange ex, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json;charset=utf-8" : "text/html");
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    return code;
  }
}
