/*
 * Loopback stand-in for the outside servers the app talks to: the Xtream-style IPTV provider
 * (/player_api.php, /xmltv.php, /live|movie|series/U/P/ID.ext, live .m3u8, catch-up /timeshift/...,
 * /streaming/timeshift.php, /timeshift.php), the config panel (/panel/config.json) and the sports
 * feed (/sportsScoreboard?day= /sportsTeamSearch?q= /sportsTeams?league= /sportsLeagueBadge?league=),
 * plus artwork under /img/. Replies are computed from standin-data.json and the request; schedules
 * repeat from the epoch and matches sit relative to now, so something is always on now.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class StandInServer {
  private static final long MIN = 60_000L, DAY = 86_400_000L;
  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });
  private final Path file;
  private final Map data;

  public static StandInServer start(int port) throws IOException { return start(port, null); }

  /** dataFile null: -Dstandin.data, else stubs/stubs/server/standin-data.json searched from the working directory upwards. */
  public static StandInServer start(int port, Path dataFile) throws IOException {
    String prop = System.getProperty("standin.data");
    if (dataFile == null && prop != null) dataFile = Paths.get(prop);
    for (Path p = Paths.get("").toAbsolutePath(); dataFile == null && p != null; p = p.getParent())
      if (Files.isRegularFile(p.resolve("stubs/stubs/server/standin-data.json"))) dataFile = p.resolve("stubs/stubs/server/standin-data.json");
    if (dataFile == null) throw new FileNotFoundException("standin-data.json; pass its path or -Dstandin.data");
    return new StandInServer(port, dataFile);
  }

  private StandInServer(int port, Path dataFile) throws IOException {
    file = dataFile;
    data = (Map) MiniJson.parse(Files.readString(file));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }
  public String baseUrl() { return "http://127.0.0.1:" + port(); }
  public String panelConfigUrl() { return baseUrl() + "/panel/config.json"; }
  /** The data, read once at start; edits apply to later requests. */
  public Map<String, Object> data() { return data; }
  public void stop() { http.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) throws Exception {
    StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, args.length > 1 ? Paths.get(args[1]) : null);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("Stand-in server " + s.baseUrl() + " · panel config " + s.panelConfigUrl() + " · data " + s.file.toAbsolutePath());
    new CountDownLatch(1).await();
  }

  // dispatch

  private void handle(HttpExchange ex) {
    try {
      Map d = data;
      long now = System.currentTimeMillis();
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> q = new HashMap<>();
      String raw = ex.getRequestURI().getRawQuery();
      if (raw != null) for (String part : raw.split("&")) {
        String[] kv = part.split("=", 2);
        q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
      }
      List<String> seg = new ArrayList<>();
      for (String s : path.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
      String head = seg.isEmpty() ? "" : seg.get(0);
      int n = seg.size();
      if (path.equals("/player_api.php")) api(ex, d, q, now);
      else if (path.equals("/xmltv.php")) xmltv(ex, d, q, now);
      else if (path.equals("/panel/config.json")) json(ex, 200, fill(d.get("panel")));
      else if (n == 1 && head.startsWith("sports")) sports(ex, d, head, q, now);
      else if (n >= 4 && List.of("live", "movie", "series").contains(head)) media(ex, d, seg, now);
      else if (n == 6 && head.equals("timeshift")) timeshift(ex, d, account(d, seg.get(1), seg.get(2)), strip(seg.get(5)), seg.get(4), seg.get(3), now);
      else if (path.equals("/streaming/timeshift.php") || path.equals("/timeshift.php"))
        timeshift(ex, d, account(d, q.get("username"), q.get("password")), q.get("stream"), q.get("start"), q.get("duration"), now);
      else if (n == 3 && head.equals("img")) image(ex, seg.get(1), strip(seg.get(2)));
      else text(ex, 404, "Not found");
    } catch (Exception e) {
      try { text(ex, 500, "Stand-in error: " + e); } catch (Exception ignored) { }
    } finally {
      ex.close();
    }
  }

  // provider API

  private void api(HttpExchange ex, Map d, Map<String, String> q, long now) throws IOException {
    Map a = account(d, q.get("username"), q.get("password"));
    String cat = q.getOrDefault("category_id", ""), action = q.getOrDefault("action", "");
    if (a == null) { json(ex, 200, obj("user_info", obj("auth", 0))); return; }   // how Xtream panels refuse
    Object reply;
    switch (action) {
      case "": reply = login(d, a, now); break;
      case "get_live_categories": case "get_vod_categories": case "get_series_categories":
        reply = new ArrayList<>();
        for (Map c : maps(d.get(action.split("_")[1] + "_categories")))
          ((List) reply).add(obj("category_id", str(c, "id"), "category_name", str(c, "name"), "parent_id", 0));
        break;
      case "get_live_streams": case "get_vod_streams": case "get_series": reply = catalog(d, action, cat, now); break;
      case "get_vod_info": reply = vodInfo(d, q.get("vod_id"), now); break;
      case "get_series_info": reply = seriesInfo(d, q.get("series_id"), now); break;
      case "get_short_epg": case "get_simple_data_table": reply = listings(d, action, q, now); break;
      default: reply = new ArrayList<>();
    }
    json(ex, 200, reply);
  }

  private static Map account(Map d, String user, String password) {
    for (Map a : maps(d.get("accounts")))
      if (str(a, "username").equals(user) && str(a, "password").equals(password)) return a;
    return null;
  }

  private Object login(Map d, Map a, long now) {
    String exp = a.get("expires_in_days") == null ? null : String.valueOf((now / DAY + num(a, "expires_in_days")) * 86_400L);
    return obj("user_info", obj("username", str(a, "username"), "password", str(a, "password"), "auth", 1, "status", str(a, "status").isEmpty() ? "Active" : str(a, "status"), "exp_date", exp,
        "max_connections", String.valueOf(num(a, "max_connections"))),
      "server_info", obj("url", "127.0.0.1", "port", String.valueOf(port()), "server_protocol", "http", "timezone", zone(d), "timestamp_now", now / 1000));
  }

  private static String added(Map item, long now) { return String.valueOf((now / DAY - num(item, "added_days_ago")) * 86_400L); }

  private List catalog(Map d, String action, String cat, long now) {
    String kind = action.equals("get_series") ? "series" : action.equals("get_vod_streams") ? "vod" : "live";
    List out = new ArrayList();
    for (Map c : maps(d.get(kind))) {
      if (!cat.isEmpty() && !cat.equals(str(c, "category"))) continue;
      String id = str(c, "id");
      Map row = obj("num", out.size() + 1, "name", str(c, "name"), "category_id", str(c, "category"));
      if (kind.equals("series")) row.putAll(obj("series_id", num(c, "id"), "cover", img("series", id), "plot", str(c, "plot"),
        "cast", str(c, "cast"), "genre", str(c, "genre"), "releaseDate", str(c, "year"), "rating", str(c, "rating"), "last_modified", added(c, now)));
      else row.putAll(obj("stream_type", kind.equals("vod") ? "movie" : "live", "stream_id", num(c, "id"), "stream_icon", img(kind, id), "added", added(c, now)));
      if (kind.equals("vod")) row.putAll(obj("rating", str(c, "rating"), "container_extension", ext(c)));
      if (kind.equals("live")) row.putAll(obj("epg_channel_id", str(c, "epg").isEmpty() ? null : str(c, "epg"),
        "tv_archive", num(c, "archive_days") > 0 ? 1 : 0, "tv_archive_duration", num(c, "archive_days")));
      out.add(row);
    }
    return out;
  }

  private Object vodInfo(Map d, String id, long now) {
    Map v = byId(d.get("vod"), id);
    if (v == null) return obj("info", List.of(), "movie_data", List.of());
    return obj("info", obj("name", str(v, "name"), "movie_image", img("vod", id), "cover_big", img("vod", id), "plot", str(v, "plot"),
        "genre", str(v, "genre"), "releasedate", str(v, "year"), "rating", str(v, "rating"), "duration", str(v, "duration"), "cast", str(v, "cast"), "youtube_trailer", str(v, "trailer")),
      "movie_data", obj("stream_id", num(v, "id"), "name", str(v, "name"), "added", added(v, now),
        "category_id", str(v, "category"), "container_extension", ext(v)));
  }

  private Object seriesInfo(Map d, String id, long now) {
    Map s = byId(d.get("series"), id);
    if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
    List seasons = new ArrayList();
    Map episodes = new LinkedHashMap();
    for (Map season : maps(s.get("seasons"))) {
      long n = num(season, "season");
      List rows = new ArrayList();
      for (Map e : maps(season.get("episodes"))) {
        int k = rows.size() + 1;
        rows.add(obj("id", str(e, "id"), "episode_num", k, "title", str(e, "title"), "container_extension", ext(e), "season", n,
          "added", added(s, now), "info", obj("movie_image", img("episode", str(e, "id")),
            "plot", "Season " + n + ", episode " + k + " of " + str(s, "name") + ".", "duration", "00:45:00")));
      }
      seasons.add(obj("season_number", n, "name", "Season " + n, "episode_count", rows.size()));
      episodes.put(String.valueOf(n), rows);
    }
    return obj("seasons", seasons, "info", obj("name", str(s, "name"), "cover", img("series", id), "plot", str(s, "plot"),
        "cast", str(s, "cast"), "genre", str(s, "genre"), "releaseDate", str(s, "year"), "rating", str(s, "rating"),
        "last_modified", added(s, now), "category_id", str(s, "category"), "episode_run_time", "45"),
      "episodes", episodes);
  }

  // programmes

  /** [start, stop, schedule item] overlapping [from, to); the channel's schedule repeats from the epoch, moved by shift_minutes. */
  private static List<Object[]> programmes(Map d, Map ch, long from, long to) {
    List<Object[]> out = new ArrayList<>();
    List<Map> items = maps(((Map) d.getOrDefault("schedules", Map.of())).get(str(ch, "schedule")));
    long cycle = 0, shift = num(ch, "shift_minutes") * MIN;
    for (Map it : items) cycle += Math.max(1, num(it, "minutes")) * MIN;
    if (cycle == 0) return out;
    long t = Math.floorDiv(from - shift, cycle) * cycle + shift;
    for (int i = 0; t < to; i = (i + 1) % items.size()) {
      long end = t + Math.max(1, num(items.get(i), "minutes")) * MIN;
      if (end > from) out.add(new Object[] {t, end, items.get(i)});
      t = end;
    }
    return out;
  }

  private static String epgId(Map ch) { return str(ch, "epg").isEmpty() ? "ch" + str(ch, "id") : str(ch, "epg"); }

  /** get_short_epg (from now, `limit` rows, default 4) or get_simple_data_table (archive window to a day ahead). */
  private Object listings(Map d, String action, Map<String, String> q, long now) {
    List rows = new ArrayList();
    Map ch = byId(d.get("live"), q.get("stream_id"));
    boolean table = action.equals("get_simple_data_table");
    long days = ch == null ? 0 : num(ch, "archive_days");
    int limit = table ? Integer.MAX_VALUE : q.getOrDefault("limit", "4").matches("\\d{1,3}") ? Math.max(1, Integer.parseInt(q.get("limit"))) : 4;
    SimpleDateFormat f = format("yyyy-MM-dd HH:mm:ss", zone(d));
    Base64.Encoder b64 = Base64.getEncoder();
    if (ch != null) for (Object[] p : programmes(d, ch, table ? now - Math.max(1, days) * DAY : now, now + (table ? 1 : 2) * DAY)) {
      if (rows.size() >= limit) break;
      long start = (long) p[0], stop = (long) p[1];
      Map row = obj("id", String.valueOf(start / MIN + num(ch, "id")), "epg_id", "1",
        "title", b64.encodeToString(str((Map) p[2], "title").getBytes(UTF_8)), "lang", "en",
        "start", f.format(new Date(start)), "end", f.format(new Date(stop)),
        "description", b64.encodeToString(str((Map) p[2], "desc").getBytes(UTF_8)), "channel_id", epgId(ch),
        "start_timestamp", String.valueOf(start / 1000), "stop_timestamp", String.valueOf(stop / 1000));
      if (table) row.putAll(obj("now_playing", start <= now && now < stop ? 1 : 0,
        "has_archive", days > 0 && stop <= now && start >= now - days * DAY ? 1 : 0));
      rows.add(row);
    }
    return obj("epg_listings", rows);
  }

  private void xmltv(HttpExchange ex, Map d, Map<String, String> q, long now) throws IOException {
    if (account(d, q.get("username"), q.get("password")) == null) { text(ex, 401, "Unauthorized"); return; }
    long back = 1;
    for (Map ch : maps(d.get("live"))) back = Math.max(back, Math.min(7, num(ch, "archive_days")));
    SimpleDateFormat f = format("yyyyMMddHHmmss Z", "UTC");
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
    for (Map ch : maps(d.get("live")))
      x.append("<channel id=\"").append(esc(epgId(ch))).append("\"><display-name>").append(esc(str(ch, "name")))
        .append("</display-name><icon src=\"").append(img("live", str(ch, "id"))).append("\"/></channel>\n");
    for (Map ch : maps(d.get("live")))
      if (!Boolean.FALSE.equals(ch.get("xmltv")))   // "xmltv": false leaves a channel to the short EPG
      for (Object[] p : programmes(d, ch, now - back * DAY, now + DAY))
        x.append("<programme start=\"").append(f.format(new Date((long) p[0]))).append("\" stop=\"").append(f.format(new Date((long) p[1])))
          .append("\" channel=\"").append(esc(epgId(ch))).append("\"><title>").append(esc(str((Map) p[2], "title")))
          .append("</title><desc>").append(esc(str((Map) p[2], "desc"))).append("</desc></programme>\n");
    byte[] body = x.append("</tv>\n").toString().getBytes(UTF_8);
    if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(body); }
      body = z.toByteArray();
      ex.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    send(ex, 200, "application/xml; charset=utf-8", body);
  }

  private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  // media

  private void media(HttpExchange ex, Map d, List<String> seg, long now) throws IOException {
    if (account(d, seg.get(1), seg.get(2)) == null) { text(ex, 401, "Unauthorized"); return; }
    String type = seg.get(0), name = seg.get(3), id = strip(name), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    Map media = (Map) d.getOrDefault("media", Map.of());
    List<String> audio = type.equals("live") ? strings(byId(d.get("live"), id), "audio") : List.of();
    boolean known = type.equals("live") ? byId(d.get("live"), id) != null : type.equals("movie") ? byId(d.get("vod"), id) != null : episode(d, id);
    if (!known) text(ex, 404, "No such stream");
    else if (type.equals("live") && seg.size() == 5 && seg.get(4).endsWith(".ts"))   // HLS segment /live/U/P/ID/N.ts
      send(ex, 200, "video/mp2t", ts(kb(media, "segment_kb", 96) * 1024 / 188, seg.get(4).hashCode(), audio));
    else if (seg.size() != 4) text(ex, 404, "Not found");
    else if (type.equals("live") && ext.equals("m3u8")) {
      long seq = now / 6000 - 2;
      StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
      for (long s = seq; s < seq + 3; s++) m.append("#EXTINF:6.0,\n").append(id).append('/').append(s).append(".ts\n");
      send(ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(UTF_8));
    } else if (type.equals("live") && ext.equals("ts")) {   // a live stream: chunked, no length
      byte[] body = ts(kb(media, "live_kb", 384) * 1024 / 188, (int) (now / 1000) ^ id.hashCode(), audio);
      ex.getResponseHeaders().set("Content-Type", "video/mp2t");
      ex.sendResponseHeaders(200, 0);
      ex.getResponseBody().write(body);
      // "live_endless": true keeps the stream going at about 4 Mbit/s until the client leaves.
      for (int k = 1; Boolean.TRUE.equals(media.get("live_endless")); k++) {
        try { Thread.sleep(200); } catch (InterruptedException e) { break; }
        ex.getResponseBody().write(ts(100 * 1024 / 188, k ^ id.hashCode(), audio));
        ex.getResponseBody().flush();
      }
    } else if (type.equals("live")) text(ex, 404, "Unknown live format");
    else send(ex, 200, ext.matches("mkv|webm") ? "video/x-matroska" : ext.equals("ts") ? "video/mp2t" : "video/mp4",
      film(ext, kb(media, "film_kb", 512) * 1024, (type + id).hashCode(), length(type.equals("movie") ? str(byId(d.get("vod"), id), "duration") : "00:45:00")));
  }

  private void timeshift(HttpExchange ex, Map d, Map acct, String id, String start, String minutes, long now) throws IOException {
    if (acct == null) { text(ex, 401, "Unauthorized"); return; }
    Map ch = byId(d.get("live"), id);
    long days = ch == null ? 0 : num(ch, "archive_days"), at, length;
    if (days <= 0) { text(ex, 404, "No catch-up for this stream"); return; }
    try {
      at = format("yyyy-MM-dd:HH-mm", "UTC").parse(String.valueOf(start)).getTime();
      length = Long.parseLong(String.valueOf(minutes).trim());
    } catch (Exception e) { text(ex, 400, "Bad timeshift request"); return; }
    long slack = 14 * 60 * MIN;   // the start may be written in UTC or in the server's zone
    if (length < 1 || length > 44_640 || at > now + slack || at < now - days * DAY - slack) { text(ex, 404, "Outside the archive"); return; }
    send(ex, 200, "video/mp2t", ts(kb((Map) d.getOrDefault("media", Map.of()), "live_kb", 384) * 1024 / 188, (id + start).hashCode(), strings(ch, "audio")));
  }

  private static boolean episode(Map d, String id) {
    for (Map s : maps(d.get("series"))) for (Map season : maps(s.get("seasons")))
      if (byId(season.get("episodes"), id) != null) return true;
    return false;
  }

  /**
   * MPEG-TS: PAT + PMT (one H.264 stream, PID 0x100, then an AAC stream from PID 0x101 on for each
   * audio language, tagged with it) every 50 packets, filler packets on PID 0x100 between.
   */
  static byte[] ts(int packets, int seed, List<String> audio) {
    int[] pmt = Arrays.copyOf(new int[] {0x02, 0xB0, 0x12 + 11 * audio.size(), 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x1B, 0xE1, 0x00, 0xF0, 0x00}, 17 + 11 * audio.size());
    for (int i = 0; i < audio.size(); i++) {
      String language = audio.get(i);
      int[] stream = {0x0F, 0xE1, 0x01 + i, 0xF0, 0x06, 0x0A, 0x04, language.charAt(0), language.charAt(1), language.charAt(2), 0x00};
      System.arraycopy(stream, 0, pmt, 17 + 11 * i, stream.length);
    }
    byte[][] psi = {psi(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00), psi(pmt)};
    byte[] out = new byte[Math.max(packets, 3) * 188];
    new Random(seed).nextBytes(out);
    for (int k = 0, cc = 0; k * 188 < out.length; k++) {
      int o = k * 188, phase = k % 50, p = o + 4;
      out[o] = 0x47;
      if (phase < 2) {
        int pid = phase == 0 ? 0 : 0x1000;
        out[o + 1] = (byte) (0x40 | pid >> 8); out[o + 2] = 0; out[o + 3] = (byte) (0x10 | k / 50 & 0xF);
        Arrays.fill(out, p, o + 188, (byte) 0xFF);
        out[p] = 0;
        System.arraycopy(psi[phase], 0, out, p + 1, psi[phase].length);
        continue;
      }
      out[o + 1] = 0x01; out[o + 2] = 0; out[o + 3] = (byte) (0x10 | cc++ & 0xF);
    }
    return out;
  }

  private static byte[] psi(int... section) {   // section + CRC-32/MPEG-2
    byte[] b = new byte[section.length + 4];
    int crc = -1;
    for (int i = 0; i < section.length; i++) {
      b[i] = (byte) section[i];
      crc ^= section[i] << 24;
      for (int j = 0; j < 8; j++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
    }
    for (int i = 0; i < 4; i++) b[section.length + i] = (byte) (crc >>> 24 - 8 * i);
    return b;
  }

  /**
   * Bytes opening like the container: the Matroska EBML magic, TS packets, or an mp4 ftyp box and a
   * moov box that gives the title's length (ms) with a 1080p 25 fps H.264 track and a stereo AAC track.
   */
  static byte[] film(String ext, int size, int seed, long lengthMs) {
    if (ext.equals("ts")) return ts(size / 188, seed, List.of());
    byte[] b = new byte[size];
    new Random(seed).nextBytes(b);
    byte[] head = ext.matches("mkv|webm") ? new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3} : mp4Head(lengthMs, size);
    System.arraycopy(head, 0, b, 0, head.length);
    return b;
  }

  private static byte[] mp4Head(long lengthMs, int size) {
    int ms = (int) lengthMs, eng = 0x15C70000;
    int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    byte[] ftyp = box("ftyp", "isom".getBytes(UTF_8), ints(0x200), "isommp42".getBytes(UTF_8));
    byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x1000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 3));
    byte[] moov = box("moov", mvhd,
      track(1, ms, 25_000, 1000, 1920, 1080, box("avc1", ints(0, 1, 0, 0, 0, 0, 1920 << 16 | 1080, 0)), matrix, eng),
      track(2, ms, 48_000, 1024, 0, 0, box("mp4a", ints(0, 1, 0, 0, 2 << 16 | 16, 0, 48_000 << 16)), matrix, eng));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(ftyp);
    out.writeBytes(moov);
    out.writeBytes(ints(size - ftyp.length - moov.length, 0x6d646174));   // mdat: the rest of the file
    return out.toByteArray();
  }

  private static byte[] track(int id, int ms, int scale, int delta, int width, int height, byte[] entry, int[] matrix, int language) {
    byte[] tkhd = box("tkhd", ints(3, 0, 0, id, 0, ms, 0, 0, 0, 0), ints(matrix), ints(width << 16, height << 16));
    byte[] mdhd = box("mdhd", ints(0, 0, 0, scale, (int) ((long) ms * scale / 1000), language));
    byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, (int) ((long) ms * scale / 1000 / delta), delta)));
    return box("trak", tkhd, box("mdia", mdhd, box("minf", stbl)));
  }

  private static byte[] box(String type, byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    byte[] body = out.toByteArray();
    return java.nio.ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(UTF_8)).put(body).array();
  }

  private static byte[] ints(int... v) {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(v.length * 4);
    for (int x : v) b.putInt(x);
    return b.array();
  }

  /** "H:MM:SS" (or "MM:SS") in ms; 0 when unreadable. */
  private static long length(String text) {
    long ms = 0;
    try { for (String part : text.trim().split(":")) ms = ms * 60 + Long.parseLong(part.trim()); } catch (NumberFormatException e) { return 0; }
    return ms * 1000;
  }

  // sports feed

  private void sports(HttpExchange ex, Map d, String name, Map<String, String> q, long now) throws IOException {
    List<Map> leagues = maps(d.get("sports"));
    Map lg = byId(leagues, q.get("league"));
    List rows = new ArrayList();
    switch (name) {
      case "sportsScoreboard": scoreboard(ex, leagues, q.getOrDefault("day", ""), now); return;
      case "sportsTeamSearch":
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        for (Map l : leagues) for (Map t : maps(l.get("teams")))
          if (text.length() >= 2 && str(t, "name").toLowerCase(Locale.ROOT).contains(text)) rows.add(teamRow(l, t));
        json(ex, 200, obj("teams", rows));
        return;
      case "sportsTeams":
        if (lg != null) for (Map t : maps(lg.get("teams"))) rows.add(teamRow(lg, t));
        json(ex, 200, obj("teams", rows));
        return;
      case "sportsLeagueBadge": json(ex, 200, obj("badge", lg == null ? "" : img("league", str(lg, "id")))); return;
      default: json(ex, 404, obj("error", "unknown sports endpoint"));
    }
  }

  /** Fixtures whose UTC date is `day`; status, progress and scores follow from the time elapsed since the start. */
  private void scoreboard(HttpExchange ex, List<Map> leagues, String day, long now) throws IOException {
    if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) { json(ex, 400, obj("error", "day must be yyyy-MM-dd")); return; }
    List events = new ArrayList(), live = new ArrayList(), casts = new ArrayList();
    SimpleDateFormat date = format("yyyy-MM-dd", "UTC"), time = format("HH:mm:ss", "UTC");
    for (Map lg : leagues) for (Map ev : maps(lg.get("events"))) {
      long start = eventStart(ev, now), length = Math.max(1, num(lg, "minutes")) * MIN, elapsed = now - start;
      String on = date.format(new Date(start)), at = time.format(new Date(start));
      if (!on.equals(day)) continue;
      Map home = byId(lg.get("teams"), str(ev, "home")), away = byId(lg.get("teams"), str(ev, "away"));
      String id = str(ev, "id");
      List periods = (List) lg.getOrDefault("periods", List.of("LIVE")), range = (List) lg.getOrDefault("scores", List.of(0L, 3L));
      boolean postponed = Boolean.TRUE.equals(ev.get("postponed")), running = !postponed && elapsed >= 0 && elapsed < length;
      String status = postponed ? "Postponed" : elapsed < 0 ? "NS" : running ? String.valueOf(periods.get((int) (elapsed * periods.size() / length))) : "FT";
      long lo = ((Number) range.get(0)).longValue(), span = ((Number) range.get(1)).longValue() - lo + 1, h = Math.abs((long) id.hashCode());
      double part = running ? (double) elapsed / length : 1;
      Object hs = postponed || elapsed < 0 ? null : String.valueOf((long) ((lo + h % span) * part));
      Object as = hs == null ? null : String.valueOf((long) ((lo + h / 7 % span) * part));
      Map row = obj("idEvent", id, "idLeague", str(lg, "id"),
        "strEvent", str(home, "name") + " vs " + str(away, "name"),
        "strTimestamp", on + "T" + at, "dateEvent", on, "strTime", at, "strStatus", status,
        "strPostponed", postponed ? "yes" : "no", "strHomeTeam", str(home, "name"),
        "strAwayTeam", str(away, "name"), "idHomeTeam", str(ev, "home"), "idAwayTeam", str(ev, "away"),
        "intHomeScore", hs, "intAwayScore", as, "strHomeTeamBadge", img("team", str(ev, "home")), "strAwayTeamBadge", img("team", str(ev, "away")));
      events.add(row);
      if (running) {
        Map l = new LinkedHashMap(row);
        l.keySet().retainAll(List.of("idEvent", "idLeague", "strStatus", "intHomeScore", "intAwayScore", "strHomeTeam", "strAwayTeam", "idHomeTeam", "idAwayTeam"));
        l.put("strProgress", String.valueOf(elapsed / MIN));
        live.add(l);
      }
      for (Object n : (List) ev.getOrDefault("networks", List.of())) casts.add(obj("id", id, "network", n));
    }
    json(ex, 200, obj("events", events, "live", live, "broadcasts", casts));
  }

  /** start_minutes: from now, floored to 5 minutes; otherwise `day` (UTC days from today) at `time` (UTC HH:mm). */
  private static long eventStart(Map ev, long now) {
    if (ev.containsKey("start_minutes")) return now / (5 * MIN) * (5 * MIN) + num(ev, "start_minutes") * MIN;
    String[] hm = (str(ev, "time") + ":00:00").split(":");
    return Math.floorDiv(now, DAY) * DAY + num(ev, "day") * DAY + (Long.parseLong("0" + hm[0]) * 60 + Long.parseLong("0" + hm[1])) * MIN;
  }

  private Map teamRow(Map lg, Map t) {
    return obj("idTeam", str(t, "id"), "strTeam", str(t, "name"), "idLeague", str(lg, "id"), "strLeague", str(lg, "name"),
      "strBadge", img("team", str(t, "id")));
  }

  // artwork and panel

  private String img(String kind, String id) { return baseUrl() + "/img/" + kind + "/" + id + ".png"; }

  /** A two-tone PNG coloured by its name; posters 2:3, episode stills 16:9, logos and badges square. */
  private static void image(HttpExchange ex, String kind, String id) throws IOException {
    boolean poster = kind.matches("vod|series"), still = kind.equals("episode");
    int w = poster ? 120 : still ? 160 : 96, h = poster ? 180 : still ? 90 : 96, hash = (kind + "/" + id).hashCode();
    ByteArrayOutputStream raw = new ByteArrayOutputStream(), png = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
    for (int y = 0; y < h; y++) {
      raw.write(0);
      for (int x = 0; x < w * 3; x++) raw.write((64 + (hash >> 8 * (x % 3) & 0x7F)) / (y > h * 2 / 3 ? 3 : 1));
    }
    try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { raw.writeTo(z); }
    png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    String[] types = {"IHDR", "IDAT", "IEND"};
    byte[][] bodies = {{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0}, idat.toByteArray(), {}};
    for (int i = 0; i < 3; i++) {   // length, type + body, CRC-32 of type + body
      byte[] typed = (types[i] + new String(bodies[i], "ISO-8859-1")).getBytes("ISO-8859-1");
      CRC32 crc = new CRC32();
      crc.update(typed);
      for (long v : new long[] {bodies[i].length, -1, crc.getValue()})
        png.write(v == -1 ? typed : new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
    send(ex, 200, "image/png", png.toByteArray());
  }

  /** Deep copy of a data block with {base} and {port} replaced by this server's address. */
  private Object fill(Object v) {
    if (v instanceof String) return ((String) v).replace("{base}", baseUrl()).replace("{port}", String.valueOf(port()));
    if (v instanceof List) { List l = new ArrayList(); for (Object x : (List) v) l.add(fill(x)); return l; }
    if (!(v instanceof Map)) return v;
    Map m = new LinkedHashMap();
    ((Map<Object, Object>) v).forEach((k, x) -> m.put(k, fill(x)));
    return m;
  }

  // replies and helpers

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    boolean head = ex.getRequestMethod().equals("HEAD");
    ex.getResponseHeaders().set("Content-Type", type);
    if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
  }

  private static void json(HttpExchange ex, int code, Object v) throws IOException {
    send(ex, code, "application/json; charset=utf-8", MiniJson.write(v).getBytes(UTF_8));
  }

  private static void text(HttpExchange ex, int code, String s) throws IOException { send(ex, code, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }

  private static Map obj(Object... kv) {
    Map m = new LinkedHashMap();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  private static List<Map> maps(Object v) {
    List<Map> out = new ArrayList<>();
    if (v instanceof List) for (Object o : (List) v) if (o instanceof Map) out.add((Map) o);
    return out;
  }

  private static List<String> strings(Map m, String k) {
    List<String> out = new ArrayList<>();
    if (m != null && m.get(k) instanceof List) for (Object o : (List) m.get(k)) out.add(String.valueOf(o));
    return out;
  }

  private static Map byId(Object list, String id) {
    for (Map m : maps(list)) if (id != null && str(m, "id").equals(id.trim())) return m;
    return null;
  }

  private static String str(Map m, String k) { return m == null || m.get(k) == null ? "" : m.get(k).toString(); }

  private static long num(Map m, String k) {
    Object v = m.get(k);
    return v instanceof Number ? ((Number) v).longValue() : str(m, k).trim().matches("-?\\d+") ? Long.parseLong(str(m, k).trim()) : 0;
  }

  private static int kb(Map media, String k, int fallback) { return num(media, k) > 0 ? (int) num(media, k) : fallback; }
  private static String ext(Map m) { return str(m, "ext").isEmpty() ? "mp4" : str(m, "ext"); }
  private static String strip(String name) { return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name; }
  private static String zone(Map d) { return str(d, "timezone").isEmpty() ? "UTC" : str(d, "timezone"); }

  private static SimpleDateFormat format(String pattern, String zone) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(TimeZone.getTimeZone(zone));
    f.setLenient(false);
    return f;
  }
}
