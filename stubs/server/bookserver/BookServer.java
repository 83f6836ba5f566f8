/*
 * Stand-in for the book server that CF Book Reader talks to (AppConfig.host), written with the JDK
 * alone (com.sun.net.httpserver). It serves the country list and the sample book from its data
 * folder (countries.txt, book/contents.txt and the book's HTML files), signs users up (kept while
 * it runs) and checks their Basic-auth log-in.
 *
 *   GET  api/v1/country/?format=json  the country list
 *   POST api/v1/user/                 sign-up form: 201, or 400 with the field errors
 *   GET  api/v1/book/?format=json     the book, for a signed-up user (401 otherwise)
 *   GET  media/...zip                 a page or the description: index.html and index.txt
 *
 * Run by itself: java stubs/server/bookserver/BookServer.java [port [data folder]]
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BookServer {

	private final File dataDir;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private BookServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Starts a server on the loopback port that serves the data folder. */
	public static BookServer start(int port, File dataDir) throws IOException {
		BookServer bookServer = new BookServer(port, dataDir);
		bookServer.server.start();
		return bookServer;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, data);
		System.out.println("Book server stand-in on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.equals("/api/v1/country/") && method.equals("GET")) {
				send(exchange, 200, countries());
			} else if (path.equals("/api/v1/user/") && method.equals("POST")) {
				signUp(exchange);
			} else if (path.equals("/api/v1/book/") && method.equals("GET")) {
				if (isSignedUp(exchange.getRequestHeaders().getFirst("Authorization"))) {
					send(exchange, 200, readBook().toJson());
				} else {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"book\"");
					send(exchange, 401, "{\"error_message\":\"Unauthorized\"}");
				}
			} else if (path.startsWith("/media/") && method.equals("GET")) {
				byte[] zip = zipFor(path.substring(1));
				if (zip == null) {
					send(exchange, 404, "{\"error_message\":\"Not found\"}");
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/zip");
					sendBytes(exchange, 200, zip);
				}
			} else {
				send(exchange, 404, "{\"error_message\":\"Not found\"}");
			}
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, "{\"error_message\":" + json(String.valueOf(e.getMessage()), false) + "}");
		} finally {
			exchange.close();
		}
	}

	// ---- users

	private synchronized void signUp(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String username = form.getOrDefault("username", "").trim();
		String password = form.getOrDefault("password", "");
		String email = form.getOrDefault("email", "").trim();
		String workplace = form.getOrDefault("workplace", "").trim();
		String country = form.getOrDefault("country", "").trim();
		if (username.isEmpty() || password.isEmpty() || email.isEmpty() || workplace.isEmpty() || country.isEmpty()) {
			send(exchange, 400, "{\"error_message\":\"All fields are required.\"}");
			return;
		}
		List<String> errors = new ArrayList<>();
		if (passwords.containsKey(username)) {
			errors.add("\"username\":\"A user with that username already exists.\"");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.add("\"email\":\"Enter a valid email address.\"");
		}
		if (!errors.isEmpty()) {
			send(exchange, 400, "{\"user\":{" + String.join(",", errors) + "}}");
		} else if (!countryIds().contains(country)) {
			send(exchange, 400, "{\"error_message\":\"Select a valid country.\"}");
		} else {
			passwords.put(username, password);
			send(exchange, 201, "{\"username\":" + json(username, false) + "}");
		}
	}

	private boolean isSignedUp(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = credentials.indexOf(':');
		return colon > 0 && credentials.substring(colon + 1).equals(passwords.get(credentials.substring(0, colon)));
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	// ---- countries

	private List<String[]> readCountries() throws IOException {
		List<String[]> countries = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, "countries.txt").toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				countries.add(line.split(" ", 2));
			}
		}
		return countries;
	}

	private List<String> countryIds() throws IOException {
		List<String> ids = new ArrayList<>();
		for (String[] country : readCountries()) {
			ids.add(country[0]);
		}
		return ids;
	}

	/** The names go out as UTF-8 bytes, the way the app decodes them. */
	private String countries() throws IOException {
		StringBuilder sb = new StringBuilder("{\"objects\":[");
		List<String[]> countries = readCountries();
		for (int i = 0; i < countries.size(); i++) {
			sb.append(i == 0 ? "" : ",").append("{\"id\":").append(countries.get(i)[0]).append(",\"name\":").append(json(countries.get(i)[1], false)).append('}');
		}
		return sb.append("]}").toString();
	}

	// ---- the book

	private static final class Node {
		final String id;
		final String name;
		final File file;
		final List<Node> pages = new ArrayList<>();
		final List<Node> subchapters = new ArrayList<>();

		Node(String id, String name, File file) {
			this.id = id;
			this.name = name;
			this.file = file;
		}
	}

	private final class Book {
		String title = "";
		File description;
		final List<Node> chapters = new ArrayList<>();

		String toJson() throws IOException {
			StringBuilder sb = new StringBuilder("{\"objects\":[{\"name\":").append(json(title, true));
			sb.append(",\"updated_at\":").append(json(updatedAt(new File(dataDir, "book")), true));
			sb.append(",\"zipped_description\":").append(json(zipName(description, "description"), true));
			sb.append(",\"chapters\":");
			appendChapters(sb, chapters);
			return sb.append("}]}").toString();
		}

		private void appendChapters(StringBuilder sb, List<Node> list) throws IOException {
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				Node chapter = list.get(i);
				sb.append(i == 0 ? "" : ",").append("{\"id\":").append(chapter.id).append(",\"name\":").append(json(chapter.name, true)).append(",\"pages\":[");
				for (int p = 0; p < chapter.pages.size(); p++) {
					Node page = chapter.pages.get(p);
					String html = new String(Files.readAllBytes(page.file.toPath()), StandardCharsets.UTF_8);
					sb.append(p == 0 ? "" : ",").append("{\"id\":").append(page.id)
							.append(",\"is_table\":").append(html.contains("<table"))
							.append(",\"number\":").append(p + 1)
							.append(",\"resource_uri\":").append(json("/api/v1/page/" + page.id + "/", true))
							.append(",\"updated_at\":").append(json(updatedAt(page.file), true))
							.append(",\"zipped_content\":").append(json(zipName(page.file, "pages/" + page.id), true)).append('}');
				}
				sb.append("],\"subchapters\":");
				appendChapters(sb, chapter.subchapters);
				sb.append('}');
			}
			sb.append(']');
		}

		/** Every page file and the description, by the zip name they have now. */
		Map<String, File> zips() throws IOException {
			Map<String, File> zips = new HashMap<>();
			zips.put(zipName(description, "description"), description);
			List<Node> open = new ArrayList<>(chapters);
			while (!open.isEmpty()) {
				Node chapter = open.remove(0);
				for (Node page : chapter.pages) {
					zips.put(zipName(page.file, "pages/" + page.id), page.file);
				}
				open.addAll(chapter.subchapters);
			}
			return zips;
		}
	}

	/** Reads book/contents.txt: chapters and pages nest by two spaces of indent a level. */
	private Book readBook() throws IOException {
		File bookDir = new File(dataDir, "book");
		Book book = new Book();
		List<Node> open = new ArrayList<>();
		for (String line : Files.readAllLines(new File(bookDir, "contents.txt").toPath(), StandardCharsets.UTF_8)) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			int level = (line.length() - line.replaceAll("^ +", "").length()) / 2;
			String[] parts = text.split(" ", 3);
			if (parts[0].equals("title")) {
				book.title = text.substring(6).trim();
			} else if (parts[0].equals("description")) {
				book.description = new File(bookDir, parts[1]);
			} else if (parts[0].equals("chapter") || parts[0].equals("page")) {
				if (level > open.size() || (parts[0].equals("page") && level == 0)) {
					throw new IOException("contents.txt: wrong indent: " + line);
				}
				while (open.size() > level) {
					open.remove(open.size() - 1);
				}
				if (parts[0].equals("page")) {
					open.get(level - 1).pages.add(new Node(parts[1], null, new File(bookDir, parts[2])));
				} else {
					Node chapter = new Node(parts[1], parts[2], null);
					(level == 0 ? book.chapters : open.get(level - 1).subchapters).add(chapter);
					open.add(chapter);
				}
			} else {
				throw new IOException("contents.txt: unknown line: " + line);
			}
		}
		return book;
	}

	/** A zip name that changes with the file's content, so a changed page is downloaded again. */
	private static String zipName(File file, String name) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				hex.append(String.format("%02x", digest[i]));
			}
			return "media/" + name + "-" + hex + ".zip";
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The newest modification time of the file, or of any file in the folder. */
	private static String updatedAt(File file) {
		long newest = file.lastModified();
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			newest = Math.max(newest, children[i].lastModified());
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(newest));
	}

	/** The zip of a page or of the description: index.html as it is, index.txt its plain text. */
	private byte[] zipFor(String name) throws IOException {
		File file = readBook().zips().get(name);
		if (file == null) {
			return null;
		}
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
				.replaceAll("\\s+", " ").trim();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(html.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("index.txt"));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	// ---- HTTP and JSON

	/** A JSON string; asciiOnly writes every other character as a \\u escape. */
	private static String json(String s, boolean asciiOnly) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || (asciiOnly && c > 0x7e)) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
