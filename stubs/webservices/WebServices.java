/*
 * Replacement for the outside web services the app searches (Flickr, Picasa, Imgur, TwitPic,
 * Photozou, Hatena, Instagram, Google suggestions, search by image and image results) and for the
 * hosts of their images. It listens on 127.0.0.1 port 80 (http) and 443 (https), and answers every
 * request by computing it from the photo list in stubs/photos.tsv: the photos of the asked service
 * whose title or tags hold every word of the keyword, in file order, cut to the asked page. Images
 * are made on request, one plain colour derived from the photo id. The hosts are pointed here by
 * stubs/hosts (-Djdk.net.hosts.file); the https key is the trust store made at build time.
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One local server answers for every host by the Host header, whereas each real service is its own
 * site, and errors come back as 500 with the exception's text.
 */
public final class WebServices {

	static final String DATA_FILE = "stubs/photos.tsv";
	static final String STARTED = "webservices.started";

	static final class Photo {
		String service;
		String id;
		String title;
		String tags;

		/** Title and tags, as one lower-case text that a keyword is matched against. */
		String text() {
			return (title + " " + tags).toLowerCase(Locale.ROOT);
		}

		/**
		 * The real services store an owner, and Flickr a farm, server and secret, per photo; here
		 * all of these come from this hash of the id, so one photo gets the same values on every
		 * request, e.g. owner user0 to user49 from hash % 50.
		 */
		int hash() {
			return id.hashCode() & 0x7fffffff;
		}

		String image() {
			switch (service) {
				case "flickr": return flickrBase() + ".jpg";
				case "picasa": return "http://lh3.ggpht.com/" + id + "/s480/photo.jpg";
				case "imgur": return "http://i.imgur.com/" + id + ".jpg";
				case "twitpic": return "http://twitpic.com/show/full/" + id;
				case "photozou": return "http://photozou.jp/p/img/" + id;
				case "hatena": return "http://img.f.hatena.ne.jp/images/fotolife/" + id + ".jpg";
				default: return "http://distilleryimage1.instagram.com/" + id + "_7.jpg";
			}
		}

		String thumbnail() {
			switch (service) {
				case "flickr": return flickrBase() + "_t.jpg";
				case "picasa": return "http://lh3.ggpht.com/" + id + "/s100/photo.jpg";
				case "imgur": return "http://i.imgur.com/" + id + "b.jpg";
				case "twitpic": return "http://twitpic.com/show/thumb/" + id;
				case "photozou": return "http://photozou.jp/p/thumb/" + id;
				case "hatena": return "http://img.f.hatena.ne.jp/images/fotolife/" + id + "_m.jpg";
				default: return "http://distilleryimage1.instagram.com/" + id + "_5.jpg";
			}
		}

		String link() {
			switch (service) {
				case "flickr": return "http://www.flickr.com/photos/" + owner() + "/" + id;
				case "picasa": return "http://picasaweb.google.com/photo/" + id;
				case "imgur": return "http://imgur.com/gallery/" + id;
				case "twitpic": return "http://twitpic.com/" + id;
				case "photozou": return "http://photozou.jp/photo/show/" + owner() + "/" + id;
				case "hatena": return "http://f.hatena.ne.jp/" + owner() + "/" + id;
				default: return "http://instagram.com/p/" + id + "/";
			}
		}

		String owner() {
			return "user" + (hash() % 50);
		}

		int farm() {
			return 1 + hash() % 9;
		}

		String server() {
			return String.valueOf(1000 + hash() % 9000);
		}

		String secret() {
			return Integer.toHexString(hash());
		}

		private String flickrBase() {
			return "http://farm" + farm() + ".staticflickr.com/" + server() + "/" + id + "_" + secret();
		}
	}

	private WebServices() {
	}

	/** Starts the service once in this JVM; a later call does nothing. */
	public static synchronized void start() throws Exception {
		if (System.getProperty(STARTED) != null) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", WebServices::handle);
		http.start();

		KeyStore keys = KeyStore.getInstance("JKS");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", WebServices::handle);
		https.start();
		System.setProperty(STARTED, "true");
	}

	static List<Photo> photos() throws IOException {
		List<Photo> photos = new ArrayList<Photo>();
		for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			String[] cols = line.split("\t");
			if (cols.length < 4 || line.startsWith("#")) {
				continue;
			}
			Photo photo = new Photo();
			photo.service = cols[0];
			photo.id = cols[1];
			photo.title = cols[2];
			photo.tags = cols[3];
			photos.add(photo);
		}
		return photos;
	}

	/** The photos of a service (null: all) whose title and tags (or tags alone) hold every word. */
	static List<Photo> search(String service, String keyword, boolean tagsOnly) throws IOException {
		List<Photo> found = new ArrayList<Photo>();
		String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (Photo photo : photos()) {
			if (service != null && !service.equals(photo.service)) {
				continue;
			}
			String text = tagsOnly ? " " + photo.tags.toLowerCase(Locale.ROOT) + " " : photo.text();
			boolean all = !keyword.trim().isEmpty();
			for (String word : words) {
				all &= tagsOnly ? text.contains(" " + word + " ") : text.contains(word);
			}
			if (all) {
				found.add(photo);
			}
		}
		return found;
	}

	/** Keyword search on titles alone, as Hatena's keyword path does. */
	static List<Photo> searchTitles(String service, String keyword) throws IOException {
		List<Photo> found = new ArrayList<Photo>();
		for (Photo photo : search(service, keyword, false)) {
			boolean all = true;
			for (String word : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
				all &= photo.title.toLowerCase(Locale.ROOT).contains(word);
			}
			if (all) {
				found.add(photo);
			}
		}
		return found;
	}

	static <T> List<T> cut(List<T> list, int from, int count) {
		int start = Math.max(0, Math.min(from, list.size()));
		return list.subList(start, Math.max(start, Math.min(list.size(), start + count)));
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	static int number(Map<String, String> params, String name, int fallback) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (Exception e) {
			return fallback;
		}
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			if (host.equals("www.google.com")) {
				google(exchange, path, params);
			} else if (!answerFeed(exchange, host, path, params)) {
				answerImage(exchange, "http://" + host + path);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	static boolean answerFeed(HttpExchange exchange, String host, String path, Map<String, String> params)
			throws IOException {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if (host.equals("api.flickr.com")) {
			int perPage = number(params, "per_page", 100);
			int page = number(params, "page", 1);
			List<Photo> all = search("flickr", params.getOrDefault("text", ""), false);
			out.append("<rsp stat=\"ok\"><photos page=\"").append(page).append("\" pages=\"")
					.append((all.size() + perPage - 1) / perPage).append("\" perpage=\"").append(perPage)
					.append("\" total=\"").append(all.size()).append("\">");
			for (Photo p : cut(all, (page - 1) * perPage, perPage)) {
				out.append("<photo id=\"").append(p.id).append("\" owner=\"").append(p.owner())
						.append("\" secret=\"").append(p.secret()).append("\" server=\"").append(p.server())
						.append("\" farm=\"").append(p.farm()).append("\" title=\"").append(xml(p.title))
						.append("\"/>");
			}
			out.append("</photos></rsp>");
		} else if (host.equals("picasaweb.google.com") && path.startsWith("/data/feed/")) {
			int max = number(params, "max-results", 20);
			out.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>")
					.append("<title>Search results</title><link>http://picasaweb.google.com/</link>");
			for (Photo p : cut(search("picasa", params.getOrDefault("q", ""), false),
					number(params, "start-index", 1) - 1, max)) {
				out.append("<item><title>").append(xml(p.title)).append("</title><link>").append(xml(p.link()))
						.append("</link><media:group><media:content url=\"").append(xml(p.image()))
						.append("\" medium=\"image\"/><media:thumbnail url=\"").append(xml(p.thumbnail()))
						.append("\"/><media:thumbnail url=\"").append(xml(p.image()))
						.append("\"/></media:group></item>");
			}
			out.append("</channel></rss>");
		} else if (host.equals("imgur.com") && path.matches("/gallery/page/\\d+\\.xml")) {
			int page = Integer.parseInt(path.replaceAll("\\D", ""));
			out.append("<data>");
			for (Photo p : cut(search("imgur", params.getOrDefault("q", ""), false), page * 20, 20)) {
				out.append("<item><hash>").append(p.id).append("</hash><title>").append(xml(p.title))
						.append("</title><ext>.jpg</ext></item>");
			}
			out.append("</data>");
		} else if (host.equals("api.twitpic.com") && path.equals("/2/tags/show.xml")) {
			String tag = params.getOrDefault("tag", "");
			out.append("<tag><name>").append(xml(tag)).append("</name><images>");
			for (Photo p : cut(search("twitpic", tag, false), (number(params, "page", 1) - 1) * 20, 20)) {
				out.append("<image><short_id>").append(p.id).append("</short_id><message>").append(xml(p.title))
						.append("</message></image>");
			}
			out.append("</images></tag>");
		} else if (host.equals("api.photozou.jp") && path.equals("/rest/search_public")) {
			List<Photo> all = search("photozou", params.getOrDefault("keyword", ""), false);
			out.append("<rsp stat=\"ok\"><info><photo_num>").append(all.size()).append("</photo_num>");
			// limit is the index of the page's last photo, as the app asks it
			int offset = number(params, "offset", 0);
			for (Photo p : cut(all, offset, number(params, "limit", offset + 19) - offset + 1)) {
				out.append("<photo><photo_id>").append(p.id).append("</photo_id><user_id>").append(p.owner())
						.append("</user_id><photo_title>").append(xml(p.title)).append("</photo_title><url>")
						.append(xml(p.link())).append("</url><image_url>").append(xml(p.image()))
						.append("</image_url><thumbnail_image_url>").append(xml(p.thumbnail()))
						.append("</thumbnail_image_url></photo>");
			}
			out.append("</info></rsp>");
		} else if (host.equals("f.hatena.ne.jp") && (path.startsWith("/keyword/") || path.startsWith("/t/"))) {
			String keyword = path.substring(path.indexOf('/', 1) + 1);
			List<Photo> all = path.startsWith("/t/") ? search("hatena", keyword, true) : searchTitles("hatena", keyword);
			out.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
					.append(" xmlns=\"http://purl.org/rss/1.0/\" xmlns:hatena=\"http://www.hatena.ne.jp/info/xmlns#\">")
					.append("<channel><title>").append(xml(keyword)).append("</title><link>http://f.hatena.ne.jp")
					.append(xml(path)).append("</link></channel>");
			for (Photo p : cut(all, (number(params, "page", 1) - 1) * 20, 20)) {
				out.append("<item><title>").append(xml(p.title)).append("</title><link>").append(xml(p.link()))
						.append("</link><hatena:imageurl>").append(xml(p.image()))
						.append("</hatena:imageurl><hatena:imageurlmedium>").append(xml(p.thumbnail()))
						.append("</hatena:imageurlmedium></item>");
			}
			out.append("</rdf:RDF>");
		} else if (host.equals("api.instagram.com") && path.startsWith("/v1/tags/")) {
			send(exchange, 200, "application/json", instagram(path, params).getBytes(StandardCharsets.UTF_8));
			return true;
		} else {
			return false;
		}
		send(exchange, 200, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	static String instagram(String path, Map<String, String> params) throws IOException {
		StringBuilder out = new StringBuilder("{\"meta\":{\"code\":200},");
		if (path.equals("/v1/tags/search")) {
			String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Photo p : photos()) {
				if (!p.service.equals("instagram")) {
					continue;
				}
				for (String tag : p.tags.toLowerCase(Locale.ROOT).split("\\s+")) {
					if (!q.isEmpty() && tag.contains(q)) {
						// media_count here counts only listed Instagram photos with the tag, not
						// all media on the service.
						counts.put(tag, counts.getOrDefault(tag, 0) + 1);
					}
				}
			}
			out.append("\"data\":[");
			String comma = "";
			for (Map.Entry<String, Integer> tag : counts.entrySet()) {
				out.append(comma).append("{\"name\":\"").append(tag.getKey()).append("\",\"media_count\":")
						.append(tag.getValue()).append("}");
				comma = ",";
			}
			return out.append("]}").toString();
		}
		String tag = path.substring("/v1/tags/".length(), path.indexOf("/media/recent"));
		List<Photo> all = search("instagram", tag, false);
		int from = 0;
		String maxId = params.get("max_tag_id");
		for (int i = 0; maxId != null && i < all.size(); i++) {
			if (all.get(i).id.equals(maxId)) {
				from = i + 1;
			}
		}
		List<Photo> page = cut(all, from, 20);
		String next = from + page.size() < all.size() ? page.get(page.size() - 1).id : "";
		out.append("\"pagination\":{\"next_max_tag_id\":\"").append(next).append("\"},\"data\":[");
		String comma = "";
		for (Photo p : page) {
			out.append(comma).append("{\"link\":\"").append(p.link()).append("\",\"images\":{\"thumbnail\":{\"url\":\"")
					.append(p.thumbnail()).append("\"},\"standard_resolution\":{\"url\":\"").append(p.image())
					.append("\"}}}");
			comma = ",";
		}
		return out.append("]}").toString();
	}

	static void google(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
		String hl = params.getOrDefault("hl", "en");
		if (path.equals("/complete/search")) {
			String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
			List<String> suggestions = new ArrayList<String>();
			for (Photo p : photos()) {
				List<String> candidates = new ArrayList<String>();
				candidates.add(p.title);
				for (String tag : p.tags.split("\\s+")) {
					candidates.add(tag);
				}
				for (String candidate : candidates) {
					String lower = candidate.toLowerCase(Locale.ROOT);
					if (!q.isEmpty() && lower.startsWith(q) && !suggestions.contains(lower)) {
						suggestions.add(lower);
					}
				}
			}
			StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
			for (String s : suggestions) {
				out.append("<CompleteSuggestion><suggestion data=\"").append(xml(s)).append("\"/></CompleteSuggestion>");
			}
			send(exchange, 200, "text/xml; charset=utf-8", out.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/searchbyimage")) {
			String token = Base64.getUrlEncoder().withoutPadding()
					.encodeToString(params.getOrDefault("image_url", "").getBytes(StandardCharsets.UTF_8));
			exchange.getResponseHeaders().set("Location", "/search?tbs=sbi:" + token + "&hl=" + encode(hl));
			send(exchange, 302, "text/html", new byte[0]);
		} else if (path.equals("/searchbyimage/upload")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(body);
			String token = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
			send(exchange, 200, "text/html; charset=utf-8", similarPage(token, "").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/search") && params.getOrDefault("tbs", "").startsWith("sbi:")) {
			String token = params.get("tbs").substring("sbi:".length());
			String url = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
			String guess = "";
			for (Photo p : photos()) {
				if (p.image().equals(url) || p.thumbnail().equals(url)) {
					guess = p.title;
				}
			}
			send(exchange, 200, "text/html; charset=utf-8", similarPage(token, guess).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/search")) {
			String q = params.getOrDefault("q", "");
			StringBuilder out = new StringBuilder("<html><body><div id=\"ires\">");
			for (Photo p : cut(search(null, q, false), number(params, "start", 0), 20)) {
				out.append("<a href=\"/imgres?imgurl=").append(p.image()).append("&amp;imgrefurl=")
						.append(p.link()).append("&amp;h=360&amp;w=480\"><img src=\"").append(p.thumbnail())
						.append("\"></a>");
			}
			send(exchange, 200, "text/html; charset=utf-8", out.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static String similarPage(String token, String guess) throws UnsupportedEncodingException {
		String q = encode(guess);
		return "<html><body><a href=\"/search?tbs=simg:CAQ" + token + "&amp;q=" + q + "&amp;tbm=isch\">"
				+ "All sizes</a> <a href=\"/search?tbs=simg:CAE" + token + "&amp;q=" + q + "&amp;tbm=isch\">"
				+ "Visually similar images</a> " + xml(guess) + "</body></html>";
	}

	/** Answers an image or thumbnail URL of a listed photo with a PNG of the photo's colour. */
	static void answerImage(HttpExchange exchange, String url) throws IOException {
		for (Photo p : photos()) {
			boolean thumbnail = p.thumbnail().equals(url);
			if (thumbnail || p.image().equals(url)) {
				// Every listed image URL gets a single-colour PNG, 100x75 for a thumbnail and
				// 480x360 otherwise, whatever its .jpg suffix or size part says; the real hosts
				// serve the photo itself.
				send(exchange, 200, "image/png", png(p.id, thumbnail ? 100 : 480, thumbnail ? 75 : 360));
				return;
			}
		}
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static byte[] png(String id, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(id.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
