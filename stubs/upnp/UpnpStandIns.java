// Stand-in for the UPnP devices of the LAN, made with jUPnP itself: a MediaServer (as on a NAS) and a
// MediaRenderer (a TV), both in one program.
// - "NfoTest MediaServer": ContentDirectory Browse (BrowseDirectChildren) over the
//   folder tree --library: folders are containers, video files items titled with the file name without
//   extension; res is an http URL of the file, served by a JDK HttpServer on --http-port; the res
//   duration comes from the .nfo beside the file (durationinseconds, else duration or runtime in minutes).
//   Hidden entries (.name) are left out, as media servers do.
// - "NfoTest Renderer": AVTransport with real transport state (SetAVTransportURI, Play with speed, Pause,
//   Stop, Seek REL_TIME, GetTransportInfo, GetPositionInfo, ...); the position runs with the clock times
//   the play speed; the track duration is taken from the res of the URI in the metadata; each call is
//   logged to stdout.
// Each instance has its own UDNs (from its --http-port), so a second one is a second server and renderer.
// Both bind only the interface --bind (wlan0 of the private LAN, never eth0); "ready" is printed once
// both devices are registered and announced (jUPnP sends their alive NOTIFYs and answers searches).
// Start, from the repository root, with the app's runtime class path that tools/test.sh writes (without
// the provided android-all: with android.os.Build on the class path jUPnP takes itself for Android):
//   java -cp "$(cat target/runtime-classpath.txt)" stubs/upnp/UpnpStandIns.java --bind wlan0 --library stubs/library --http-port 8200

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * Runs one JDK HttpServer for the library files and one jUPnP service bound to the --bind
 * interface. main adds two devices to that service: a MediaServer whose ContentDirectory lists the
 * library with res URLs on the http server, and a MediaRenderer whose AVTransport simulates
 * playback. Each device carries a single service built by service, which hands jUPnP the one
 * instance created in main, so that instance's state lasts for the whole run.
 */
public class UpnpStandIns {

  /** Video file extensions (those the app's SMB scan knows, plus a few) and their MIME types. */
  static final Map<String, String> VIDEO_TYPES = Map.ofEntries(Map.entry("avi", "video/x-msvideo"),
      Map.entry("mkv", "video/x-matroska"), Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"),
      Map.entry("wmv", "video/x-ms-wmv"), Map.entry("mov", "video/quicktime"), Map.entry("divx", "video/divx"),
      Map.entry("webm", "video/webm"), Map.entry("mpg", "video/mpeg"), Map.entry("mpeg", "video/mpeg"),
      Map.entry("ts", "video/mp2t"));

  public static void main(String[] args) throws Exception {
    Map<String, String> options = new HashMap<>(Map.of("--bind", "wlan0", "--library", "stubs/library",
        "--http-port", "8200"));
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (!options.containsKey(args[i])) {
        throw new IllegalArgumentException("unknown option " + args[i] + " (--bind, --library, --http-port)");
      }
      options.put(args[i], args[i + 1]);
    }
    String bind = options.get("--bind");
    Path library = Paths.get(options.get("--library")).toAbsolutePath().normalize();
    if (!Files.isDirectory(library)) {
      throw new IllegalArgumentException("no folder: " + library);
    }
    NetworkInterface networkInterface = NetworkInterface.getByName(bind);
    InetAddress address = networkInterface == null ? null : Collections.list(networkInterface.getInetAddresses())
        .stream().filter(a -> a instanceof Inet4Address).findFirst().orElse(null);
    if (address == null) {
      throw new IllegalArgumentException("no IPv4 address on interface " + bind);
    }

    HttpServer http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(options.get("--http-port"))), 0);
    http.createContext("/", exchange -> serveFile(library, exchange));
    http.start();
    String baseUrl = "http://" + address.getHostAddress() + ":" + http.getAddress().getPort();

    UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(
        NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT,
        NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false) {
      @Override
      protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort, bind);
      }
    });
    upnpService.startup();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      upnpService.shutdown();
      http.stop(0);
    }));
    // Each device has just one service, whereas UPnP AV MediaServer and MediaRenderer devices also
    // have a ConnectionManager, and renderers a RenderingControl, and none of these exist here.
    upnpService.getRegistry().addDevice(device("NfoTest MediaServer", "MediaServer", baseUrl,
        service(ContentDirectory.class, new ContentDirectory(library, baseUrl))));
    upnpService.getRegistry().addDevice(device("NfoTest Renderer", "MediaRenderer", baseUrl,
        service(AVTransport.class, new AVTransport())));
    System.out.println("ready");
  }

  static <T> LocalService<T> service(Class<T> type, T instance) {
    @SuppressWarnings("unchecked")
    LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
    service.setManager(new DefaultServiceManager<T>(service, type) {
      @Override
      protected T createServiceInstance() {
        return instance;
      }
    });
    return service;
  }

  /** The UDN is made from the name and the http base URL, so two instances (other --http-port) are other devices. */
  static LocalDevice device(String name, String type, String baseUrl, LocalService<?> service) throws Exception {
    return new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(name + " " + baseUrl)), new UDADeviceType(type, 1),
        new DeviceDetails(name, new ManufacturerDetails("NfoTest"), new ModelDetails(name, "jUPnP stand-in", "1")),
        service);
  }

  /** The library file of the request path: GET or HEAD, no hidden entries, nothing outside the library. */
  static void serveFile(Path library, HttpExchange exchange) throws IOException {
    try (exchange) {
      Path file = library.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      String method = exchange.getRequestMethod();
      if (!method.equals("GET") && !method.equals("HEAD")) {
        exchange.sendResponseHeaders(405, -1);
      } else if (!file.startsWith(library) || !Files.isRegularFile(file) || isHidden(library, file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        String mime = VIDEO_TYPES.get(extension(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Content-Type", mime != null ? mime : "application/octet-stream");
        long size = Files.size(file);
        // Range headers are ignored: the whole file always comes back with 200, where media
        // servers answer byte ranges with 206 and the part asked for.
        exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : size == 0 ? -1 : size);
        if (method.equals("GET")) {
          try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
          }
        }
      }
    }
  }

  static boolean isHidden(Path library, Path path) {
    for (Path part : library.relativize(path)) {
      if (part.toString().startsWith(".")) {
        return true;
      }
    }
    return false;
  }

  static String extension(String name) {
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase();
  }

  /** ContentDirectory over a folder tree; object ids are "0" for the root, else paths below it. */
  public static class ContentDirectory extends AbstractContentDirectoryService {

    private final Path root;
    private final String baseUrl;

    ContentDirectory(Path root, String baseUrl) {
      super(new ArrayList<>(), List.of("dc:title"));
      this.root = root;
      this.baseUrl = baseUrl;
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
        long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
      // The browse flag and filter are ignored, so BrowseMetadata also returns the children rather
      // than the object's own entry, and an item id gets NO_SUCH_OBJECT, whereas the
      // ContentDirectory standard returns that item's metadata.
      Path path = "0".equals(objectID) ? root : root.resolve(objectID).normalize();
      if (!path.startsWith(root) || isHidden(root, path) || !Files.isDirectory(path)) {
        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
      }
      DIDLContent didl = new DIDLContent();
      try {
        List<Path> children = children(path);
        children.sort(order(orderby));
        long total = children.size();
        for (Path child : children.subList((int) Math.min(firstResult, total),
            (int) Math.min(total, maxResults == 0 ? total : firstResult + maxResults))) {
          add(didl, child);
        }
        return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), total,
            getSystemUpdateID().getValue());
      } catch (IOException e) {
        throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
      } catch (ContentDirectoryException e) {
        throw e;
      } catch (Exception e) {
        throw new ContentDirectoryException(ErrorCode.ACTION_FAILED, e.toString());
      }
    }

    /** Folders, then video files, each by name; dc:title criteria reorder them. */
    private Comparator<Path> order(SortCriterion[] orderby) throws ContentDirectoryException {
      Comparator<Path> order = Comparator.comparing((Path p) -> !Files.isDirectory(p))
          .thenComparing(p -> p.getFileName().toString());
      for (int i = orderby == null ? 0 : orderby.length - 1; i >= 0; i--) {
        if (!"dc:title".equals(orderby[i].getPropertyName())) {
          throw new ContentDirectoryException(ContentDirectoryErrorCode.UNSUPPORTED_SORT_CRITERIA,
              orderby[i].toString());
        }
        Comparator<Path> byTitle = Comparator.comparing(this::title, String.CASE_INSENSITIVE_ORDER);
        order = (orderby[i].isAscending() ? byTitle : byTitle.reversed()).thenComparing(order);
      }
      return order;
    }

    private List<Path> children(Path folder) throws IOException {
      try (Stream<Path> list = Files.list(folder)) {
        return list.filter(p -> !p.getFileName().toString().startsWith("."))
            .filter(p -> Files.isDirectory(p) || isVideo(p)).collect(Collectors.toList());
      }
    }

    private boolean isVideo(Path path) {
      return Files.isRegularFile(path) && VIDEO_TYPES.containsKey(extension(path.getFileName().toString()));
    }

    private String id(Path path) {
      return path.equals(root) ? "0" : root.relativize(path).toString().replace('\\', '/');
    }

    private String title(Path path) {
      String name = path.getFileName().toString();
      int dot = name.lastIndexOf('.');
      return Files.isDirectory(path) || dot <= 0 ? name : name.substring(0, dot);
    }

    private void add(DIDLContent didl, Path path) throws Exception {
      String parentId = id(path.getParent());
      if (Files.isDirectory(path)) {
        didl.addContainer(new StorageFolder(id(path), parentId, title(path), null, children(path).size(), null));
        return;
      }
      String url = new URI("http", null, URI.create(baseUrl).getHost(), URI.create(baseUrl).getPort(),
          "/" + id(path), null, null).toASCIIString();
      Res res = new Res(new ProtocolInfo("http-get:*:" + VIDEO_TYPES.get(extension(path.toString())) + ":*"),
          Files.size(path), url);
      long seconds = nfoDurationSeconds(path);
      if (seconds > 0) {
        res.setDuration(ModelUtil.toTimeString(seconds));
      }
      didl.addItem(new Movie(id(path), parentId, title(path), null, res));
    }

    /** Duration from the .nfo of the video (name.nfo, else movie.nfo), 0 if none gives one. */
    private long nfoDurationSeconds(Path video) throws IOException {
      String base = title(video);
      for (Path nfo : List.of(video.resolveSibling(base + ".nfo"), video.resolveSibling("movie.nfo"))) {
        if (Files.isRegularFile(nfo)) {
          String text = Files.readString(nfo);
          Matcher m = Pattern.compile("<durationinseconds>\\s*(\\d+)").matcher(text);
          if (m.find()) {
            return Long.parseLong(m.group(1));
          }
          m = Pattern.compile("<duration>\\s*(\\d+)").matcher(text);
          if (m.find()) {
            return Long.parseLong(m.group(1)) * 60;
          }
          m = Pattern.compile("<runtime>\\s*(\\d+)").matcher(text);
          if (m.find()) {
            return Long.parseLong(m.group(1)) * 60;
          }
        }
      }
      return 0;
    }
  }

  /** AVTransport of a renderer with one instance (id 0) and one track: the URI set last. */
  public static class AVTransport extends AbstractAVTransportService {

    /**
     * Nothing is really played: the renderer never fetches the URI, and the position only follows
     * the clock, scaled by the speed, through advance at the start of each call.
     */
    private String uri = "";
    private String metaData = "";
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private String speed = "1";
    /** Track duration in seconds, 0 if unknown. */
    private long duration;
    /** Position in seconds at the time {@link #since} (System.nanoTime()). */
    private double position;
    private long since = System.nanoTime();

    private static void log(String call) {
      System.out.println("AVTransport " + call);
      System.out.flush();
    }

    private void check(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      if (!getDefaultInstanceID().equals(instanceId)) {
        throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID, "" + instanceId);
      }
    }

    private void requireMedia() throws AVTransportException {
      if (state == TransportState.NO_MEDIA_PRESENT) {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
      }
    }

    /** Moves the position on by the time played since the last look; stops at the end of the track. */
    private void advance() {
      long now = System.nanoTime();
      if (state == TransportState.PLAYING) {
        position += (now - since) / 1e9 * speedFactor(speed);
        if (position < 0) {
          position = 0;
          speed = "1";
        } else if (duration > 0 && position >= duration) {
          position = 0;
          speed = "1";
          state = TransportState.STOPPED;
        }
      }
      since = now;
    }

    /** Speeds are integers or fractions such as "1/2"; NaN if not one of them. */
    private static double speedFactor(String speed) {
      Matcher m = Pattern.compile("(-?\\d+)(?:/(\\d+))?").matcher(speed.trim());
      if (!m.matches()) {
        return Double.NaN;
      }
      return Double.parseDouble(m.group(1)) / (m.group(2) == null ? 1 : Double.parseDouble(m.group(2)));
    }

    /** Duration of the res whose value is the URI, from the DIDL metadata; 0 if none has one. */
    private static long durationOf(String uri, String metaData) {
      try {
        for (Item item : new DIDLParser().parse(metaData).getItems()) {
          for (Res res : item.getResources()) {
            if (uri.equals(res.getValue()) && res.getDuration() != null) {
              return ModelUtil.fromTimeString(res.getDuration());
            }
          }
        }
      } catch (Exception e) {
        log("metadata not readable: " + e);
      }
      return 0;
    }

    @Override
    public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI,
        String currentURIMetaData) throws AVTransportException {
      log("SetAVTransportURI " + currentURI);
      check(instanceId);
      if (currentURI == null || !currentURI.startsWith("http://")) {
        throw new AVTransportException(AVTransportErrorCode.ILLEGAL_MIME_TYPE, "not an http URL: " + currentURI);
      }
      advance();
      uri = currentURI;
      metaData = currentURIMetaData == null ? "" : currentURIMetaData;
      // The duration comes from the DIDL metadata the caller sends, not from the media itself, so
      // when that metadata has no res duration it stays 0 and the position runs on without ever
      // stopping.
      duration = metaData.isEmpty() ? 0 : durationOf(uri, metaData);
      position = 0;
      if (state != TransportState.PLAYING) {
        state = TransportState.STOPPED;
      }
    }

    @Override
    public synchronized void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI,
        String nextURIMetaData) throws AVTransportException {
      log("SetNextAVTransportURI " + nextURI);
      throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no playlist");
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("GetMediaInfo");
      check(instanceId);
      return new MediaInfo(uri, metaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
          ModelUtil.toTimeString(duration), StorageMedium.NETWORK);
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId)
        throws AVTransportException {
      check(instanceId);
      advance();
      log("GetTransportInfo -> " + state + " speed " + speed);
      return new TransportInfo(state, TransportStatus.OK, speed);
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId)
        throws AVTransportException {
      check(instanceId);
      advance();
      String relTime = ModelUtil.toTimeString((long) position);
      log("GetPositionInfo -> " + uri + " " + relTime + " / " + ModelUtil.toTimeString(duration));
      return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString(duration), metaData, uri, relTime,
          relTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public synchronized DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId)
        throws AVTransportException {
      log("GetDeviceCapabilities");
      check(instanceId);
      return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
    }

    @Override
    public synchronized TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId)
        throws AVTransportException {
      log("GetTransportSettings");
      check(instanceId);
      return new TransportSettings(PlayMode.NORMAL);
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("Stop");
      check(instanceId);
      requireMedia();
      advance();
      // No call here writes to or fires the service's LastChange, so subscribers are not told of
      // transport changes as they are by renderers that event them, and a control point has to
      // poll GetTransportInfo and GetPositionInfo instead.
      state = TransportState.STOPPED;
      position = 0;
      speed = "1";
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
      log("Play speed " + speed);
      check(instanceId);
      requireMedia();
      double factor = speedFactor(speed);
      if (Double.isNaN(factor) || factor == 0) {
        throw new AVTransportException(717, "Play speed not supported: " + speed);
      }
      advance();
      this.speed = speed.trim();
      state = TransportState.PLAYING;
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("Pause");
      check(instanceId);
      if (state != TransportState.PLAYING) {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "not playing");
      }
      advance();
      state = TransportState.PAUSED_PLAYBACK;
    }

    @Override
    public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
        throws AVTransportException {
      log("Seek " + unit + " " + target);
      check(instanceId);
      if (!SeekMode.REL_TIME.toString().equals(unit)) {
        throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
      }
      requireMedia();
      long seconds;
      try {
        seconds = ModelUtil.fromTimeString(target);
      } catch (RuntimeException e) {
        throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
      }
      if (seconds < 0 || duration > 0 && seconds > duration) {
        throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
      }
      advance();
      position = seconds;
    }

    @Override
    public synchronized void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("Record");
      throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no recording");
    }

    @Override
    public synchronized void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("Next");
      check(instanceId);
      throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track only");
    }

    @Override
    public synchronized void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
      log("Previous");
      check(instanceId);
      throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track only");
    }

    @Override
    public synchronized void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode)
        throws AVTransportException {
      log("SetPlayMode " + newPlayMode);
      check(instanceId);
      if (!PlayMode.NORMAL.toString().equals(newPlayMode)) {
        throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
      }
    }

    @Override
    public synchronized void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
        throws AVTransportException {
      log("SetRecordQualityMode " + newRecordQualityMode);
      throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no recording");
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
      return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId)
        throws Exception {
      check(instanceId);
      advance();
      switch (state) {
        case PLAYING:
          return new TransportAction[] {TransportAction.Play, TransportAction.Pause, TransportAction.Stop,
              TransportAction.Seek};
        case PAUSED_PLAYBACK:
        case STOPPED:
          return new TransportAction[] {TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
        default:
          return new TransportAction[0];
      }
    }
  }
}
