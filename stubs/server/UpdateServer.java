package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's update server: plain HTTP on this machine. It serves /version.json (the
 * release with the highest version code and its download address), /changelog.json (every
 * release, newest first) and /download (the APK file given, if any).
 * Start: java -cp target/classes server.UpdateServer PORT [APK_FILE] CODE NAME CHANGES [CODE NAME CHANGES...]
 */
public class UpdateServer {

	private final HttpServer http;
	/**
	 * Version code, version name and changes of each release, newest first.
	 */
	private final List<String[]> releases = new ArrayList<>();
	private File apk;

	public UpdateServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public UpdateServer addRelease(int code, String name, String changes) {
		int i = 0;
		while (i < releases.size() && Integer.parseInt(releases.get(i)[0]) > code) {
			i++;
		}
		releases.add(i, new String[]{String.valueOf(code), name, changes});
		return this;
	}

	public void setApk(File apk) {
		this.apk = apk;
	}

	/**
	 * Returns the port, which the system picks when 0 was given.
	 */
	public int start() {
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/json";
		if (path.equals("/version.json") && !releases.isEmpty()) {
			String[] latest = releases.get(0);
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download";
			body = ("{\"versionCode\":" + latest[0] + ",\"versionName\":" + quote(latest[1])
				+ ",\"url\":" + quote(url) + "}").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/changelog.json")) {
			StringBuilder json = new StringBuilder("[");
			for (String[] release : releases) {
				if (json.length() > 1) {
					json.append(',');
				}
				json.append("{\"versionCode\":").append(release[0]).append(",\"versionName\":").append(quote(release[1]))
					.append(",\"changes\":").append(quote(release[2])).append('}');
			}
			body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/download") && apk != null && apk.isFile()) {
			body = Files.readAllBytes(apk.toPath());
			type = "application/vnd.android.package-archive";
		}
		if (body == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
		int i = 1;
		if ((args.length - 1) % 3 == 1) {
			server.setApk(new File(args[1]));
			i = 2;
		}
		for (; i + 2 < args.length; i += 3) {
			server.addRelease(Integer.parseInt(args[i]), args[i + 1], args[i + 2]);
		}
		System.out.println("Update server on http://localhost:" + server.start());
	}

}
