// Stand-in for the set-top box on the home network that the app reads its channels, TV guide, lists,
// streams and box details from: metadata XML under /digitallife/metadata//xml/, images, VOD files under
// /digitallife/vod/ and the /digitallife/video?action=... API. Everything is computed from guide.txt
// beside this file and the clock (GMT+07:00); every segment is the one clip.ts, every VOD file clip.mp4 (the
// same clip), every image placeholder.png.
// Run from the project root: java stubs/settop-box/SetTopBox.java 8080

package settopbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class SetTopBox {
	static final File DIR = new File("stubs/settop-box");
	static final ZoneOffset ZONE = ZoneOffset.ofHours(7);
	static final DateTimeFormatter XML_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZONE);
	static final DateTimeFormatter STREAM_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US).withZone(ZoneOffset.UTC);
	static final String DUMMY_REFID = "**999***";
	static final int SEGMENT_SECS = 6;
	static final int LIVE_SEGMENTS = 10;
	static final int CATCHUP_DAYS = 15;
	static final int DAYS_AHEAD = 7;
	static final String TYPE_M3U8 = "application/vnd.apple.mpegurl";
	static final String TYPE_JSON = "application/json";
	static final String TYPE_XML = "text/xml; charset=utf-8";

	static class Channel { String refid, name; int id, tc, serviceId, category, quality, order; boolean isDefault, recommended, record; }
	static class Program { int id, visitors; String name, detail; }
	static class Slot { Channel ch; Program pg; String days; boolean[] onDay = new boolean[8]; int from, to; }
	static class Vod { int id, visitors, ageDays; String file, name, description; }
	static class Episode { Channel ch; Program pg; long start, stop; }
	static class Reply {
		int code; String type; byte[] body;
		Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}

	final Map<String, String> box = new LinkedHashMap<>();
	final List<Channel> channels = new ArrayList<>();
	final Map<Integer, Program> programs = new HashMap<>();
	final List<Slot> slots = new ArrayList<>();
	final List<Vod> vods = new ArrayList<>();
	final List<Program> recommend = new ArrayList<>();
	final List<Program> popular = new ArrayList<>();
	String quota = "0", initType = "", initChannel = "";
	final byte[] png, clip, mp4;

	/** Starts the box on the port (0 = a free one), reading its files from stubs/settop-box under the working directory. */
	public static HttpServer start(int port) throws IOException {
		final SetTopBox stb = new SetTopBox();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ex -> stb.serve(ex));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "settop-box");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Set-top box stand-in on port " + server.getAddress().getPort());
	}

	SetTopBox() throws IOException {
		png = Files.readAllBytes(new File(DIR, "placeholder.png").toPath());
		clip = Files.readAllBytes(new File(DIR, "clip.ts").toPath());
		mp4 = Files.readAllBytes(new File(DIR, "clip.mp4").toPath());
		for (String line : Files.readAllLines(new File(DIR, "guide.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			switch (f[0]) {
				case "box": box.put(f[1], f[2]); break;
				case "record_quota": quota = f[1]; break;
				case "app_init": initType = f[1]; initChannel = f[2]; break;
				case "channel": {
					Channel c = new Channel();
					c.refid = f[1]; c.id = Integer.parseInt(f[2]); c.tc = Integer.parseInt(f[3]);
					c.serviceId = Integer.parseInt(f[4]); c.category = Integer.parseInt(f[5]);
					c.quality = Integer.parseInt(f[6]); c.name = f[8]; c.order = channels.size();
					List<String> flags = Arrays.asList(f[7].split(","));
					c.isDefault = flags.contains("default");
					c.recommended = flags.contains("recommended");
					c.record = flags.contains("record");
					channels.add(c);
					break;
				}
				case "program": {
					Program p = new Program();
					p.id = Integer.parseInt(f[1]); p.visitors = Integer.parseInt(f[2]); p.name = f[3]; p.detail = f[4];
					programs.put(p.id, p);
					break;
				}
				case "slot": {
					Slot s = new Slot();
					s.ch = channel(f[1]); s.days = f[2]; s.from = minutes(f[3]); s.to = minutes(f[4]);
					s.pg = programs.get(Integer.parseInt(f[5]));
					for (String d : f[2].split(","))
						for (DayOfWeek w : DayOfWeek.values())
							if (d.equals("daily") || (d.equals("weekdays") && w.getValue() <= 5)
									|| (d.equals("weekend") && w.getValue() > 5) || w.name().toLowerCase(Locale.US).startsWith(d))
								s.onDay[w.getValue()] = true;
					slots.add(s);
					break;
				}
				case "vod": {
					Vod v = new Vod();
					v.id = Integer.parseInt(f[1]); v.file = f[2];
					v.visitors = Integer.parseInt(f[3]); v.ageDays = Integer.parseInt(f[4]); v.name = f[5]; v.description = f[6];
					vods.add(v);
					break;
				}
				case "recommend": recommend.add(programs.get(Integer.parseInt(f[1]))); break;
				case "popular": popular.add(programs.get(Integer.parseInt(f[1]))); break;
				default: throw new IOException("guide.txt: unknown record " + line);
			}
		}
		Collections.sort(popular, (a, b) -> b.visitors - a.visitors);
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	/* ======================= HTTP ======================= */

	void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			r = "GET".equals(ex.getRequestMethod()) ? route(ex) : text(405, "Method not allowed");
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = text(500, e.toString());
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code + " " + r.type + " " + r.body.length + " bytes");
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(r.body);
		os.close();
	}

	Reply route(HttpExchange ex) {
		// The app sends ".../metadata//xml/..." and ".../metadata//image/...": empty path segments are dropped.
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		long now = System.currentTimeMillis() / 1000;

		if (path.startsWith("/digitallife/metadata/xml/"))
			return xml(path.substring("/digitallife/metadata/xml/".length()), now);
		if (path.startsWith("/digitallife/metadata/") && (path.endsWith(".png") || path.endsWith(".jpg")))
			return new Reply(200, "image/png", png);
		if (path.startsWith("/digitallife/vod/"))
			return vodFile(path.substring("/digitallife/vod/".length()));
		if (path.startsWith("/digitallife/segment/") && path.endsWith(".ts"))
			return new Reply(200, "video/mp2t", clip);
		if (path.equals("/digitallife/video"))
			return video(q, now, ex);
		return notFound();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				try {
					q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					// a malformed pair is left out
				}
			}
		return q;
	}

	static Reply text(int code, String s) {
		return new Reply(code, "text/plain; charset=utf-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static Reply notFound() {
		return text(404, "Not found");
	}

	/* ======================= Guide computed from the slots and the clock ======================= */

	Channel channel(String refid) {
		for (Channel c : channels)
			if (c.refid.equals(refid) && !c.refid.equals(DUMMY_REFID))
				return c;
		return null;
	}

	Channel channelByTc(String tc) {
		for (Channel c : channels)
			if (String.valueOf(c.tc).equals(tc) && !c.refid.equals(DUMMY_REFID))
				return c;
		return null;
	}

	static LocalDate today(long now) {
		return Instant.ofEpochSecond(now).atZone(ZONE).toLocalDate();
	}

	/** The channel's episodes that start on the date, in time order. */
	List<Episode> episodes(Channel ch, LocalDate date) {
		List<Episode> list = new ArrayList<>();
		long midnight = date.atStartOfDay(ZONE).toEpochSecond();
		for (Slot s : slots)
			if (s.ch == ch && s.onDay[date.getDayOfWeek().getValue()]) {
				Episode e = new Episode();
				e.ch = ch; e.pg = s.pg; e.start = midnight + s.from * 60L; e.stop = midnight + s.to * 60L;
				list.add(e);
			}
		Collections.sort(list, (a, b) -> Long.compare(a.start, b.start));
		return list;
	}

	/** The channel's episodes of every guide date: CATCHUP_DAYS back to DAYS_AHEAD ahead. */
	List<Episode> allEpisodes(Channel ch, long now) {
		List<Episode> list = new ArrayList<>();
		for (int d = -CATCHUP_DAYS; d <= DAYS_AHEAD; d++)
			list.addAll(episodes(ch, today(now).plusDays(d)));
		return list;
	}

	Episode current(Channel ch, long now) {
		for (int d = -1; d <= 0; d++)
			for (Episode e : episodes(ch, today(now).plusDays(d)))
				if (e.start <= now && now < e.stop)
					return e;
		return null;
	}

	/** Recorded: a past range of a real channel inside the catch-up window. */
	static boolean recorded(Channel ch, long start, long stop, long now) {
		return ch != null && start < stop && stop <= now && start >= now - CATCHUP_DAYS * 86400L;
	}

	Channel channelOf(Program p) {
		for (Slot s : slots)
			if (s.pg == p)
				return s.ch;
		return null;
	}

	/* ======================= XML ======================= */

	Reply xml(String name, long now) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		LocalDate today = today(now);
		if (name.equals("channelinfo.xml")) {
			sb.append("<channelinfo>\n");
			for (Channel c : channels)
				channelXml(sb, c, current(c, now)).append('\n');
			sb.append("</channelinfo>\n");
		} else if (name.equals("epgdates.xml")) {
			sb.append("<ArrayOfString>\n");
			for (int d = -CATCHUP_DAYS; d <= DAYS_AHEAD; d++)
				el(sb, "string", today.plusDays(d).toString()).append('\n');
			sb.append("</ArrayOfString>\n");
		} else if (name.startsWith("epgchannelinfobydate-") && name.endsWith(".xml")) {
			LocalDate date;
			try {
				date = LocalDate.parse(name.substring("epgchannelinfobydate-".length(), name.length() - 4));
			} catch (DateTimeParseException e) {
				return notFound();
			}
			if (date.isBefore(today.minusDays(CATCHUP_DAYS)) || date.isAfter(today.plusDays(DAYS_AHEAD)))
				return notFound();
			sb.append("<epgchannelinfobydate>\n");
			for (Channel c : channels)
				if (!c.refid.equals(DUMMY_REFID))
					epgXml(sb, c, episodes(c, date));
			sb.append("</epgchannelinfobydate>\n");
		} else if (name.endsWith("epgchannelinfobydate.xml")) {
			Channel c = channel(name.substring(0, name.length() - "epgchannelinfobydate.xml".length()));
			if (c == null)
				return notFound();
			epgXml(sb, c, allEpisodes(c, now));
		} else if (name.endsWith("programinfo.xml")) {
			Channel c = channel(name.substring(0, name.length() - "programinfo.xml".length()));
			if (c == null)
				return notFound();
			sb.append("<channel>");
			el(sb, "channelid", c.id); el(sb, "refid", c.refid); el(sb, "name", c.name).append('\n');
			for (Slot s : slots)
				if (s.ch == c && channelSlotFirst(s))
					programXml(sb, s.pg, null, null).append('\n');
			sb.append("</channel>\n");
		} else if (name.equals("vod.xml")) {
			sb.append("<vodlist>\n");
			for (Vod v : vods) {
				long shown = today.minusDays(v.ageDays).atStartOfDay(ZONE).toEpochSecond();
				sb.append("<vod>");
				el(sb, "fileid", v.id); el(sb, "visitors", v.visitors); el(sb, "name", v.name);
				el(sb, "description", v.description); el(sb, "thumbnailpath", "/image/vod-" + v.id + ".png");
				el(sb, "startshow", XML_DATETIME.format(Instant.ofEpochSecond(shown)));
				el(sb, "stopshow", XML_DATETIME.format(Instant.ofEpochSecond(shown + 30 * 86400L)));
				el(sb, "filename", v.file);
				sb.append("</vod>\n");
			}
			sb.append("</vodlist>\n");
		} else if (name.equals("recommend.xml") || name.equals("mostpopular.xml")) {
			boolean rec = name.equals("recommend.xml");
			String item = rec ? "recommend" : "popular";
			sb.append(rec ? "<recommendlist>\n" : "<popularlist>\n");
			for (Program p : rec ? recommend : popular) {
				Channel c = channelOf(p);
				sb.append('<').append(item).append('>');
				channelXml(sb, c, null);
				// The last episode that ended inside the catch-up window, else the next one to start.
				Episode latest = null, upcoming = null;
				for (Episode e : allEpisodes(c, now))
					if (e.pg == p && recorded(c, e.start, e.stop, now))
						latest = e;
					else if (e.pg == p && upcoming == null && e.start >= now)
						upcoming = e;
				if (latest != null)
					programXml(sb, p, "latest_episode", latest);
				else
					programXml(sb, p, "upcoming_episode", upcoming);
				sb.append("</").append(item).append(">\n");
			}
			sb.append(rec ? "</recommendlist>\n" : "</popularlist>\n");
		} else
			return notFound();
		return new Reply(200, TYPE_XML, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** True for the first slot of its programme on its channel, so programinfo lists each programme once. */
	boolean channelSlotFirst(Slot s) {
		for (Slot o : slots)
			if (o.ch == s.ch && o.pg == s.pg)
				return o == s;
		return false;
	}

	StringBuilder channelXml(StringBuilder sb, Channel c, Episode current) {
		sb.append("<channel>");
		el(sb, "refid", c.refid); el(sb, "channelid", c.id); el(sb, "id_tc_channel", c.tc);
		el(sb, "service_id", c.serviceId); el(sb, "order", c.order); el(sb, "category", c.category);
		el(sb, "streamquality", c.quality); el(sb, "streamingtype", 0); el(sb, "maximumRecordableChannels", quota);
		el(sb, "name", c.name);
		el(sb, "epginfo", "/xml/" + c.refid + "epgchannelinfobydate.xml");
		el(sb, "programinfo", "/xml/" + c.refid + "programinfo.xml");
		el(sb, "imagepath", "/image/" + c.refid + ".png");
		el(sb, "thumbnailpath", "/thumbnail/" + c.tc + ".jpg");
		el(sb, "streamingurl", "");
		el(sb, "is_default", c.isDefault); el(sb, "recommended", c.recommended); el(sb, "record_enable", c.record ? 1 : 0);
		if (current != null)
			episodeXml(sb, "current_episode", current);
		return sb.append("</channel>");
	}

	void epgXml(StringBuilder sb, Channel c, List<Episode> episodes) {
		sb.append("<channel>");
		el(sb, "refid", c.refid); el(sb, "channelid", c.id); el(sb, "name", c.name).append('\n');
		for (Episode e : episodes)
			episodeXml(sb, "episode", e).append('\n');
		sb.append("</channel>\n");
	}

	StringBuilder programXml(StringBuilder sb, Program p, String episodeTag, Episode e) {
		StringBuilder schedule = new StringBuilder();
		for (Slot s : slots)
			if (s.pg == p)
				schedule.append(schedule.length() == 0 ? "" : ", ").append(s.days).append(' ')
						.append(String.format(Locale.US, "%02d:%02d-%02d:%02d", s.from / 60, s.from % 60, s.to / 60, s.to % 60));
		sb.append("<program>");
		el(sb, "programid", p.id); el(sb, "programname", p.name);
		el(sb, "programthumbnailpath", "/image/program-" + p.id + ".png");
		el(sb, "schedule", schedule); el(sb, "visitors", p.visitors); el(sb, "detail", p.detail);
		el(sb, "streamingurl", "");
		if (e != null)
			episodeXml(sb, episodeTag, e);
		return sb.append("</program>");
	}

	StringBuilder episodeXml(StringBuilder sb, String tag, Episode e) {
		String start = XML_DATETIME.format(Instant.ofEpochSecond(e.start));
		sb.append('<').append(tag).append('>');
		el(sb, "episodeid", e.ch.refid + "-" + start.replaceAll("\\D", ""));
		el(sb, "programid", e.pg.id); el(sb, "name", e.pg.name + " " + start.substring(0, 10));
		el(sb, "programname", e.pg.name); el(sb, "dtmstart", start);
		el(sb, "dtmstop", XML_DATETIME.format(Instant.ofEpochSecond(e.stop)));
		el(sb, "streamingurl", "");
		return sb.append("</").append(tag).append('>');
	}

	static StringBuilder el(StringBuilder sb, String tag, Object value) {
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return sb.append('<').append(tag).append('>').append(v).append("</").append(tag).append('>');
	}

	/* ======================= Streams and the video API ======================= */

	/** Each segment is the same clip, so each one starts a discontinuity (its own timeline). */
	static byte[] playlist(List<String> segments, long firstSequence, double lastSecs, boolean ended) {
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECS + "\n");
		sb.append("#EXT-X-MEDIA-SEQUENCE:").append(firstSequence).append('\n');
		sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(firstSequence).append('\n');
		if (ended)
			sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
		for (int i = 0; i < segments.size(); i++)
			sb.append("#EXT-X-DISCONTINUITY\n#EXTINF:")
					.append(String.format(Locale.US, "%.3f", i == segments.size() - 1 ? lastSecs : SEGMENT_SECS))
					.append(",\n").append(segments.get(i)).append('\n');
		if (ended)
			sb.append("#EXT-X-ENDLIST\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	static String segment(Channel c, long t) {
		return "/digitallife/segment/" + c.tc + "/" + STREAM_TIME.format(Instant.ofEpochSecond(t)) + ".ts";
	}

	Reply vodFile(String name) {
		for (Vod v : vods)
			if (name.equals(v.file))
				return new Reply(200, "video/mp4", mp4);
		return notFound();
	}

	/** Parses yyyyMMddHHmmss UTC as the app sends it; -1 when it cannot. */
	static long streamTime(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		try {
			return s == null || s.length() != 14 ? -1 : f.parse(s).getTime() / 1000;
		} catch (ParseException e) {
			return -1;
		}
	}

	Reply video(Map<String, String> q, long now, HttpExchange ex) {
		String action = String.valueOf(q.get("action"));
		Channel c = channelByTc(q.get("id_tc_channel"));
		long start = streamTime(q.get("start")), stop = streamTime(q.get("stop"));
		switch (action) {
			case "live": {
				if (c == null)
					return notFound();
				// The last LIVE_SEGMENTS whole segments before now.
				long seq = now / SEGMENT_SECS - LIVE_SEGMENTS;
				List<String> segs = new ArrayList<>();
				for (long s = seq; s < seq + LIVE_SEGMENTS; s++)
					segs.add(segment(c, s * SEGMENT_SECS));
				return new Reply(200, TYPE_M3U8, playlist(segs, seq, SEGMENT_SECS, false));
			}
			case "vod": {
				// A range still to come gets an open playlist without segments; one on air now lists
				// what is recorded so far, without #EXT-X-ENDLIST.
				if (c == null || start < 0 || start >= stop || start < now - CATCHUP_DAYS * 86400L)
					return notFound();
				long end = Math.min(stop, now);
				List<String> segs = new ArrayList<>();
				long t = start;
				for (; t + SEGMENT_SECS < end; t += SEGMENT_SECS)
					segs.add(segment(c, t));
				if (t < end)
					segs.add(segment(c, t));
				return new Reply(200, TYPE_M3U8, playlist(segs, 0, end - t, stop <= now));
			}
			case "video_available":
				return json("{\"result\":\"" + (start >= 0 && stop >= 0 && recorded(c, start, stop, now) ? "OK" : "NOT_RECORDED") + "\"}");
			case "boxinfo": {
				if (!"BoxAuthenInfo".equals(q.get("key")) && !"BoxSetting".equals(q.get("key")))
					return notFound();
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, String> e : box.entrySet())
					sb.append(sb.length() == 1 ? "" : ",").append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
				return json(sb.append('}').toString());
			}
			case "app_init":
				return json("{\"ip_address\":" + jsonString(ex.getLocalAddress().getAddress().getHostAddress())
						+ ",\"type\":" + jsonString(initType) + ",\"channel\":" + jsonString(initChannel) + "}");
			default:
				return notFound();
		}
	}

	static Reply json(String s) {
		return new Reply(200, TYPE_JSON, s.getBytes(StandardCharsets.UTF_8));
	}

	static String jsonString(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
