package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the app's server: it serves the API that model.Network and SaveAndShareActivity's
 * share upload use, built from the catalogue (catalogue.json) and the images in its data directory.
 * Devices, feedback and shared images are kept while it runs. URLs in its answers are built from the
 * address the request was sent to. Start: java -cp target/classes server.AppServer [port [dataDir]].
 */
public class AppServer {

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dataDir;
	private final File shareDir;
	private final Map<String, Object> catalogue;
	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	private final AtomicInteger shareCount = new AtomicInteger();

	@SuppressWarnings("unchecked")
	private AppServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		catalogue = (Map<String, Object>) new JsonReader(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), UTF_8)).value();
		shareDir = Files.createTempDirectory("appserver-share").toFile();
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static AppServer start(int port, File dataDir) throws IOException {
		return new AppServer(port, dataDir);
	}

	public String url() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		System.out.println("AppServer serving " + dir + " at " + start(port, dir).url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host : url();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				q.putAll(form(new String(body, UTF_8)));
			}
			Matcher tagMaterials = Pattern.compile("/tag/(\\d+)/materials").matcher(path);

			if (path.equals("/device/create")) {
				if (q.get("uuid") == null) {
					sendJson(ex, failed("uuid missing"));
				} else {
					devices.put(q.get("uuid"), q);
					sendJson(ex, obj("success", true));
				}
			} else if (path.equals("/feedback/create")) {
				if (q.get("uuid") == null || q.get("msg") == null) {
					sendJson(ex, failed("uuid or msg missing"));
				} else {
					synchronized (feedbacks) {
						feedbacks.add(q);
					}
					sendJson(ex, obj("success", true));
				}
			} else if (path.startsWith("/feedback/device/")) {
				String uuid = path.substring("/feedback/device/".length());
				List<Object> list = new ArrayList<Object>();
				synchronized (feedbacks) {
					for (Map<String, String> f : feedbacks) {
						if (f.get("uuid").equals(uuid)) {
							list.add(obj("msg", f.get("msg"), "type", f.get("type") == null ? 0 : Integer.parseInt(f.get("type"))));
						}
					}
				}
				sendJson(ex, obj("success", true, "feedbacks", page(list, q)));
			} else if (path.equals("/banner/list")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> b : list("banners")) {
					String link = (String) b.get("link");
					list.add(obj("source", base + "/img/" + b.get("source"), "link", link.startsWith("/") ? base + link : link));
				}
				sendJson(ex, obj("success", true, "banners", list));
			} else if (path.equals("/popular/search")) {
				List<Object> list = new ArrayList<Object>();
				for (Object id : (List<?>) catalogue.get("populars")) {
					list.add(obj("tag", tagJson(tag(num(id)), base)));
				}
				sendJson(ex, obj("success", true, "populars", list));
			} else if (path.equals("/tag/list") || path.equals("/tag/search")) {
				String key = q.get("key") == null ? "" : q.get("key").toLowerCase();
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> t : list("tags")) {
					boolean level = q.get("level") == null || num(t.get("level")) == Integer.parseInt(q.get("level"));
					boolean match = ((String) t.get("name_zh")).contains(key) || ((String) t.get("name_en")).toLowerCase().contains(key);
					if (level && match) {
						list.add(tagJson(t, base));
					}
				}
				sendJson(ex, obj("success", true, "tags", list));
			} else if (tagMaterials.matches()) {
				int id = num(tagMaterials.group(1));
				Map<String, Object> t = tag(id);
				if (t == null) {
					sendJson(ex, failed("no such tag"));
				} else {
					List<Object> list = new ArrayList<Object>();
					for (Map<String, Object> m : list("materials")) {
						if (tagIds(m).contains(id)) {
							list.add(materialJson(m, base));
						}
					}
					Map<String, Object> tag = tagJson(t, base);
					tag.put("remark", t.get("remark"));
					sendJson(ex, obj("success", true, "tag", tag, "materials", list));
				}
			} else if (path.equals("/material/search")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> m : list("materials")) {
					if (q.get("type") == null || num(m.get("type")) == Integer.parseInt(q.get("type"))) {
						list.add(materialJson(m, base));
					}
				}
				sendJson(ex, obj("success", true, "materials", page(list, q)));
			} else if (path.equals("/shareimg/android/share")) {
				byte[] img = type != null && type.startsWith("multipart/form-data") ? parts(body, type).get("img") : null;
				if (img == null) {
					sendJson(ex, failed("img missing"));
				} else {
					// The app uploads PNG files only.
					String name = "share_" + System.currentTimeMillis() + "_" + shareCount.incrementAndGet() + ".png";
					Files.write(new File(shareDir, name).toPath(), img);
					sendJson(ex, obj("success", true, "url", base + "/share/" + name, "img", base + "/share/" + name));
				}
			} else if (path.startsWith("/img/")) {
				sendFile(ex, dataDir, path.substring(5));
			} else if (path.startsWith("/share/")) {
				sendFile(ex, shareDir, path.substring(7));
			} else if (path.startsWith("/zip/") && sceneByZip(path.substring(5)) != null) {
				send(ex, 200, "application/zip", zip(sceneByZip(path.substring(5))));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	// ---- catalogue ----

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) catalogue.get(name);
	}

	private Map<String, Object> tag(int id) {
		for (Map<String, Object> t : list("tags")) {
			if (num(t.get("id")) == id) {
				return t;
			}
		}
		return null;
	}

	private static List<Integer> tagIds(Map<String, Object> m) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object id : (List<?>) m.get("tags")) {
			ids.add(num(id));
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sceneByZip(String zip) {
		for (Map<String, Object> m : list("materials")) {
			Map<String, Object> layer = (Map<String, Object>) m.get("layer");
			if (layer != null && zip.equals(layer.get("zip"))) {
				return layer;
			}
		}
		return null;
	}

	/** The scene's layer files, in the order of its layers (the last is the base image). */
	@SuppressWarnings("unchecked")
	private byte[] zip(Map<String, Object> layer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map<String, Object> l : (List<Map<String, Object>>) layer.get("layers")) {
				zip.putNextEntry(new ZipEntry((String) l.get("src")));
				zip.write(Files.readAllBytes(new File(dataDir, (String) l.get("src")).toPath()));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// ---- answers ----

	/** A title as the app reads it: compact JSON text, name_zh first, no spaces. */
	private static String title(Map<String, Object> m) {
		return "{\"name_zh\":" + json(m.get("name_zh")) + ",\"name_en\":" + json(m.get("name_en")) + "}";
	}

	private static Map<String, Object> tagJson(Map<String, Object> t, String base) {
		return obj("id", t.get("id"), "cover", base + "/img/" + t.get("cover"), "title", title(t));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> materialJson(Map<String, Object> m, String base) {
		Map<String, Object> jo = obj("id", m.get("id"), "title", title(m), "thumbnail", base + "/img/" + m.get("thumbnail"),
				"source", base + "/img/" + m.get("source"), "type", m.get("type"));
		if (m.get("remark") != null) {
			jo.put("remark", m.get("remark"));
		}
		if (m.get("layer") != null) {
			Map<String, Object> layer = new LinkedHashMap<String, Object>((Map<String, Object>) m.get("layer"));
			layer.put("zip", base + "/zip/" + layer.get("zip"));
			jo.put("layer", layer);
		}
		// The bubble list reads the first tag whenever "tags" is there, so a material with no tag has none.
		List<Object> tags = new ArrayList<Object>();
		for (int id : tagIds(m)) {
			tags.add(obj("title", title(tag(id))));
		}
		if (!tags.isEmpty()) {
			jo.put("tags", tags);
		}
		return jo;
	}

	/** start (default 0) and size (-1 or absent: all) of a list. */
	private static List<Object> page(List<Object> list, Map<String, String> q) {
		int start = Math.min(list.size(), q.get("start") == null ? 0 : Integer.parseInt(q.get("start")));
		int size = q.get("size") == null ? -1 : Integer.parseInt(q.get("size"));
		return list.subList(start, size < 0 ? list.size() : Math.min(list.size(), start + size));
	}

	private static Map<String, Object> failed(String msg) {
		return obj("success", false, "error_msg", msg);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static int num(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt((String) o);
	}

	/** JSON text of maps, lists, strings, numbers and booleans; other characters than quote, backslash and controls stay raw. */
	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			sb.append('[');
			for (Object o : (List<?>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.append('"').toString();
		}
		return String.valueOf(v);
	}

	// ---- HTTP ----

	private static void sendJson(HttpExchange ex, Map<String, Object> answer) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(UTF_8));
	}

	/** A PNG file of dir itself (no sub-paths). */
	private static void sendFile(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (name.endsWith(".png") && !name.contains("/") && f.isFile()) {
			send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
			}
		}
		return m;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> parts(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] sep = ("--" + type.split("boundary=")[1].split(";")[0].replace("\"", "")).getBytes(ISO_8859_1);
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2;
			int next = indexOf(body, sep, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			if (next < 0 || headEnd < 0) {
				break;
			}
			Matcher m = name.matcher(new String(body, start, headEnd - start, ISO_8859_1));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Reads the catalogue: objects, arrays, strings, numbers, true, false, null. */
	private static class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					String key = (String) value();
					skip();
					i++;
					m.put(key, value());
					skip();
				} while (s.charAt(i++) == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if (c == 'n') {
							c = '\n';
						} else if (c == 't') {
							c = '\t';
						}
					}
					sb.append(c);
				}
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-.".indexOf(s.charAt(i)) >= 0)) {
				i++;
			}
			String t = s.substring(start, i);
			if (t.equals("true") || t.equals("false")) {
				return Boolean.valueOf(t);
			}
			if (t.equals("null")) {
				return null;
			}
			return t.contains(".") || t.contains("e") || t.contains("E") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
