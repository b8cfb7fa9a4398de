// Stand-in for a Kodi/XBMC and Boxee media center, for tests and local runs (the real host program
// can't be had here). It speaks the JSON-RPC over TCP that util/BoxeeRpcJson sends and reads, plus
// the old XBMC HTTP API shutdown, keeps one player's state from the requests and answers from it.
// JSON through jetty-util-ajax, from the app's runtime class path that tools/test.sh writes. Start:
//   java -cp "$(cat target/runtime-classpath.txt)" stubs/kodi/MediaCenterStandIn.java --host 10.77.0.1
//   --kodi-port 9090 --boxee-port 9090 --http-port 8800   (prints "ready" once all sockets listen)
// Both wire formats on every JSON-RPC port (the app uses 9090 for both targets, and its Kodi target
// sends Input.MouseMovement the Boxee way): each JSON object read (Kodi's bare object, or a Boxee line
// such as Device.Connect and the command after it) gets one reply line, and the connection stays open
// until the client closes it, as Kodi's does: the Kodi client reads until silence, then closes.
// The length of an opened file can't be known, so every file plays for 5400 s.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * All connections share one static player under lock, and nothing is shown or powered off. The
 * Input keys only answer OK, and shutdown or quit only stop playback and log, unlike Kodi.
 */
public class MediaCenterStandIn {
  static final Object lock = new Object();
  static String file;              // last opened file
  static boolean active, paused;   // a file is loaded / it is paused
  static long posMs, sinceMs;      // position at time sinceMs
  static final long totalMs = 5400 * 1000;  // length of every file
  static long mouseX, mouseY;
  static int shutdowns;
  static final Map<String, String> challenges = new HashMap<>();  // deviceid -> pairing code shown
  static final Set<String> paired = new HashSet<>();
  static final SecureRandom rnd = new SecureRandom();

  public static void main(String[] a) throws Exception {
    String host = "127.0.0.1";
    int kodi = 9090, boxee = 9090, http = 8800;
    for (int i = 0; i < a.length; i += 2) {
      if (i + 1 >= a.length) throw new IllegalArgumentException("missing value for " + a[i]);
      switch (a[i]) {
        case "--host": host = a[i + 1]; break;
        case "--kodi-port": kodi = Integer.parseInt(a[i + 1]); break;
        case "--boxee-port": boxee = Integer.parseInt(a[i + 1]); break;
        case "--http-port": http = Integer.parseInt(a[i + 1]); break;
        default: throw new IllegalArgumentException("unknown option " + a[i]);
      }
    }
    InetAddress addr = InetAddress.getByName(host);
    for (int port : new LinkedHashSet<>(List.of(kodi, boxee))) {
      ServerSocket ss = new ServerSocket();
      ss.setReuseAddress(true);
      ss.bind(new InetSocketAddress(addr, port));
      new Thread(() -> {
        while (true) {
          try {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
          } catch (IOException e) {
            log("accept failed on " + port + ": " + e);
          }
        }
      }).start();
    }
    HttpServer hs = HttpServer.create(new InetSocketAddress(addr, http), 0);
    hs.createContext("/xbmcCmds/xbmcHttp", MediaCenterStandIn::http);
    hs.start();
    log("json-rpc (kodi " + kodi + ", boxee " + boxee + ") and http " + http + " on " + host);
    log("ready");
  }

  static synchronized void log(String s) {
    System.out.println(s);
  }

  /** One connection: every object read gets one reply line, until the client closes. */
  static void serve(Socket s) {
    String where = s.getLocalPort() + " " + s.getInetAddress().getHostAddress();
    try (s) {
      Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
      OutputStream out = s.getOutputStream();
      String text;
      boolean broken = false;  // after text that is no JSON the stream can't be followed: close
      int requests = 0;
      while (!broken && (text = readObject(in)) != null) {
        requests++;
        Object id = null, result;
        try {
          Object req;
          try {
            req = JSON.parse(text);
          } catch (RuntimeException e) {
            broken = true;
            throw new RpcError(-32700, "Parse error.");
          }
          if (!(req instanceof Map)) throw new RpcError(-32600, "Invalid request.");
          Map<?, ?> m = (Map<?, ?>) req;
          id = m.get("id");
          Object p = m.get("params");
          if (!(m.get("method") instanceof String)) throw new RpcError(-32600, "Invalid request.");
          if (p != null && !(p instanceof Map)) throw new RpcError(-32602, "Invalid params.");
          synchronized (lock) {
            result = obj("id", id, "jsonrpc", "2.0", "result", call((String) m.get("method"), p == null ? Map.of() : (Map<?, ?>) p));
          }
        } catch (RpcError e) {
          result = obj("id", id, "jsonrpc", "2.0", "error", obj("code", e.code, "message", e.getMessage()));
        }
        String reply = JSON.toString(result);
        log(where + " " + text.strip().replace('\n', ' ') + " -> " + reply);
        out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
      if (requests == 0) log(where + " connected and closed without a request (a port scan)");
    } catch (IOException e) {
      log(where + " connection error: " + e);
    }
  }

  /** Reads one JSON value's text by counting brackets outside strings; null at EOF before any. */
  static String readObject(Reader in) throws IOException {
    StringBuilder b = new StringBuilder();
    int depth = 0, c;
    boolean str = false, esc = false;
    while ((c = in.read()) >= 0) {
      if (b.length() == 0 && Character.isWhitespace(c)) continue;
      b.append((char) c);
      if (str) {
        if (esc) esc = false;
        else if (c == '\\') esc = true;
        else if (c == '"') str = false;
      } else if (c == '"') str = true;
      else if (c == '{' || c == '[') depth++;
      else if (c == '}' || c == ']') {
        if (--depth <= 0) return b.toString();
      } else if (depth == 0) return b.toString();  // not an object: the parser reports it
    }
    return b.length() == 0 ? null : b.toString();
  }

  static Object call(String method, Map<?, ?> p) {
    tick();
    switch (method) {
      case "JSONRPC.Ping":
        return "pong";
      case "Device.Connect": {
        String d = str(p, "deviceid");
        if (!paired.contains(d)) throw new RpcError(-32000, "Device " + d + " is not paired.");
        return "success";
      }
      case "Device.PairChallenge": {
        String d = str(p, "deviceid"), code = String.format("%04d", rnd.nextInt(10000));
        challenges.put(d, code);
        log("pair code for device " + d + " (" + p.get("label") + "): " + code);
        return "success";
      }
      case "Device.PairResponse": {
        String d = str(p, "deviceid"), want = challenges.get(d);
        if (want == null) throw new RpcError(-32000, "No pairing challenge for device " + d + ".");
        if (!want.equals(str(p, "code"))) throw new RpcError(-32000, "Wrong pairing code.");
        challenges.remove(d);
        paired.add(d);
        log("device " + d + " paired");
        return "success";
      }
      // Only an item with a file opens; Kodi's other item forms, such as a playlist id, get
      // Invalid params here.
      case "Player.Open": {
        if (!(p.get("item") instanceof Map)) throw invalid();
        open(str((Map<?, ?>) p.get("item"), "file"));
        return "OK";
      }
      case "XBMC.Play":
        open(str(p, "file"));
        return "OK";
      case "Player.PlayPause":
        player(p);
        setPaused(!paused);
        return obj("speed", paused ? 0 : 1);
      case "VideoPlayer.PlayPause":
        playing();
        setPaused(!paused);
        return obj("paused", paused, "playing", !paused);
      case "Player.Stop":
        player(p);
        stop();
        return "OK";
      // The value must be a percentage from 0 to 100. Kodi also takes a time object or a step such
      // as smallforward, which gets Invalid params here.
      case "Player.Seek":
        player(p);
        seek(p.get("value"));
        return obj("percentage", percentage(), "time", time(pos()), "totaltime", time(totalMs));
      case "VideoPlayer.SeekPercentage":
        playing();
        seek(p.get("value"));
        return "OK";
      // Only time, totaltime and percentage are answered. Any other property Kodi reports, such as
      // speed, makes the whole call fail with Invalid params.
      case "Player.GetProperties": {
        player(p);
        if (!(p.get("properties") instanceof Object[])) throw invalid();
        Map<String, Object> r = new LinkedHashMap<>();
        for (Object k : (Object[]) p.get("properties")) {
          if ("time".equals(k)) r.put("time", time(pos()));
          else if ("totaltime".equals(k)) r.put("totaltime", time(totalMs));
          else if ("percentage".equals(k)) r.put("percentage", percentage());
          else throw invalid();
        }
        return r;
      }
      case "Player.GetItem":
        player(p);
        return obj("item", obj("label", file.substring(file.lastIndexOf('/') + 1), "type", "unknown"));
      case "Player.GetActivePlayers":
        return active ? List.of(obj("playerid", 1, "type", "video")) : List.of();
      case "VideoPlayer.GetTime":
        playing();
        return obj("time", time(pos()), "total", time(totalMs), "paused", paused, "playing", !paused);
      case "VideoPlayer.GetPercentage":
        playing();
        return percentage();
      case "VideoPlayer.State":
        playing();
        return obj("state", obj("label", file), "paused", paused, "playing", !paused);
      case "Input.Up": case "Input.Down": case "Input.Left": case "Input.Right":
      case "Input.Select": case "Input.Back": case "Input.Home":
        return "OK";
      case "Input.MouseMovement":
        mouseX += num(p, "deltax");
        mouseY += num(p, "deltay");
        log("pointer moved to " + mouseX + "," + mouseY);
        return "OK";
      case "System.Shutdown":
        shutdown("json-rpc");
        return "OK";
      case "XBMC.Quit":
        if (active) stop();
        log("quit requested");
        return "OK";
      default:
        throw new RpcError(-32601, "Method not found.");
    }
  }

  static void http(HttpExchange x) throws IOException {
    String q = x.getRequestURI().getRawQuery(), cmd = null;
    if (q != null) {
      for (String kv : q.split("&")) {
        if (kv.startsWith("command=")) cmd = URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8);
      }
    }
    String body = "<html>\n<li>Error:Unknown command\n</html>";
    // Only a GET with command=shutdown is understood; every other command of the old XBMC HTTP API
    // gets the unknown-command page.
    if ("GET".equals(x.getRequestMethod()) && "shutdown".equalsIgnoreCase(cmd)) {
      synchronized (lock) {
        shutdown("http");
      }
      body = "<html>\n<li>OK\n</html>";
    }
    log(x.getLocalAddress().getPort() + " " + x.getRemoteAddress().getAddress().getHostAddress() + " "
        + x.getRequestMethod() + " " + x.getRequestURI() + " -> 200 " + body.replace("\n", ""));
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(200, b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
  }

  // ---- player state (callers hold lock) ----
  static long pos() {
    return active && !paused ? Math.min(totalMs, posMs + System.currentTimeMillis() - sinceMs) : posMs;
  }

  static void tick() {
    if (active && pos() >= totalMs) {
      posMs = totalMs;
      active = false;
      log("end of " + file);
    }
  }

  static void open(String f) {
    file = f;
    active = true;
    paused = false;
    posMs = 0;
    sinceMs = System.currentTimeMillis();
    log("playing " + f);
  }

  static void setPaused(boolean p) {
    posMs = pos();
    sinceMs = System.currentTimeMillis();
    paused = p;
  }

  static void stop() {
    posMs = pos();
    active = false;
    paused = false;
    log("stopped " + file);
  }

  static void seek(Object v) {
    if (!(v instanceof Number)) throw invalid();
    double pct = ((Number) v).doubleValue();
    if (pct < 0 || pct > 100) throw invalid();
    posMs = Math.round(totalMs * pct / 100);
    sinceMs = System.currentTimeMillis();
    tick();
  }

  static void shutdown(String via) {
    if (active) stop();
    log("SHUTDOWN via " + via + " (" + ++shutdowns + " so far)");
  }

  static double percentage() {
    return Math.round(pos() * 10000.0 / totalMs) / 100.0;
  }

  static Map<String, Object> time(long ms) {
    return obj("hours", ms / 3600000, "milliseconds", ms % 1000, "minutes", ms / 60000 % 60, "seconds", ms / 1000 % 60);
  }

  /** Kodi's form: playerid 1 (video) must be given and a file loaded. */
  static void player(Map<?, ?> p) {
    // Player ids other than 1 fail here, while Kodi also has an audio player (0) and a picture
    // player (2).
    if (!(p.get("playerid") instanceof Long)) throw invalid();
    if ((Long) p.get("playerid") != 1 || !active) throw new RpcError(-32100, "Failed to execute method.");
  }

  /** Boxee's form: no player id, a file must be loaded. */
  static void playing() {
    if (!active) throw new RpcError(-32100, "Failed to execute method.");
  }

  static String str(Map<?, ?> p, String k) {
    if (!(p.get(k) instanceof String)) throw invalid();
    return (String) p.get(k);
  }

  static long num(Map<?, ?> p, String k) {
    if (!(p.get(k) instanceof Long)) throw invalid();
    return (Long) p.get(k);
  }

  static RpcError invalid() {
    return new RpcError(-32602, "Invalid params.");
  }

  static final class RpcError extends RuntimeException {
    final int code;

    RpcError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  // ---- JSON ----
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
}
