// Stand-in for the app's content servers (content.example, books.example): the start-up check and plain files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Serves the files of one folder on 127.0.0.1:80, answers /ad/ini.aspx from the folder's
 * settings.properties, and runs the WQ ad responder beside it.
 */
public class ContentServer {

	private final File folder;
	private final HttpServer http;
	private final AdResponder ads;

	private ContentServer(File folder) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		ads = new AdResponder();
		http.start();
	}

	public static ContentServer start(File folder) throws IOException {
		return new ContentServer(folder);
	}

	public void stop() {
		http.stop(0);
		ads.close();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			File settings = new File(folder, "settings.properties");
			if (path.equals("/ad/ini.aspx") && settings.isFile()) {
				byte[] body = ini(settings, ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				return;
			}
			File file = new File(folder, path);
			if (!file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long from = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				from = Long.parseLong(range.substring(6, range.indexOf('-')));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			}
			ex.sendResponseHeaders(range == null ? 200 : 206, length == from ? -1 : length - from);
			try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
				in.skipNBytes(from);
				in.transferTo(out);
			}
		}
	}

	/** state|latestDate|updateUrl|recommendUrl|appUrl; updateUrl is "0" unless the date is older. */
	private static String ini(File settings, String query) throws IOException {
		Properties s = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
			s.load(in);
		}
		String date = "";
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("date=")) {
				date = pair.substring(5);
			}
		}
		String latest = s.getProperty("latestDate", "");
		String update = date.compareTo(latest) < 0 ? "http://content.example/" + s.getProperty("apk") : "0";
		String recommend = s.getProperty("recommendUrl", "");
		return s.getProperty("state") + "|" + latest + "|" + update + "|"
				+ (recommend.isEmpty() ? "0" : recommend) + "|" + s.getProperty("appUrl");
	}
}
