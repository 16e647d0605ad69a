/*
 * Stand-in for the upload and update server, on localhost (port -Dpixota.port, default 8642;
 * documents under -Dpixota.server, default target/server). Written from what UploadConnection
 * and RecordStoreManager send:
 * - upload: POSTs with X-Document-id and X-Document-length. An empty body asks for the offset
 *   ("Postcard at <bytes held>"); a non-empty body is appended to the document. When the bytes
 *   held reach X-Document-length the document is complete: it is kept as <id>.xml with its image,
 *   decoded from Base64, as <id>.jpg, and the reply says "Success"; the same id again starts
 *   a new document (<id>-2 ...).
 * - update check: "[update] 0" when x-client-timestamp is the timestamp of the configuration the
 *   server holds (config.xml of its folder, else the MIDlet's own), otherwise "[update] 1"; the
 *   update URL replies with that configuration.
 * Start: java -cp pixota-stubs.jar:pixota.jar host.Server
 */
package host;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.kobjects.base64.Base64;

public class Server implements HttpHandler {
	final File dir;
	final HttpServer http;

	public Server(int port, File dir) throws IOException {
		this.dir = dir;
		new File(dir, "documents").mkdirs();
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this);
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(Integer.getInteger("pixota.port", 8642).intValue(),
				new File(System.getProperty("pixota.server", "target/server")));
		server.http.start();
		System.out.println("server stand-in on " + server.http.getAddress());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The configuration the server holds. */
	byte[] configuration() throws IOException {
		File file = new File(dir, "config.xml");
		InputStream in = file.exists() ? new FileInputStream(file) : Server.class.getResourceAsStream("/config.xml");
		return read(in);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = read(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String reply;
		if (path.endsWith("/check")) {
			Matcher m = Pattern.compile("<s:timestamp>(.*?)</s:timestamp>").matcher(new String(configuration(), "UTF-8"));
			String held = m.find() ? "\"" + m.group(1) + "\"" : "";
			reply = held.equals(exchange.getRequestHeaders().getFirst("x-client-timestamp")) ? "[update] 0" : "[update] 1";
		} else if (path.endsWith("/update")) {
			send(exchange, configuration());
			return;
		} else if (path.endsWith("/upload")) {
			try {
				reply = upload(exchange.getRequestHeaders().getFirst("X-Document-id"),
						Integer.parseInt(exchange.getRequestHeaders().getFirst("X-Document-length")), body);
			} catch (IOException e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
		} else {
			reply = "stand-in page for " + path;
		}
		send(exchange, reply.getBytes("UTF-8"));
	}

	protected synchronized String upload(String id, int length, byte[] body) throws IOException {
		File part = new File(dir, "documents/" + id + ".part");
		if (body.length == 0) {
			return "Postcard at " + part.length();
		}
		OutputStream out = new FileOutputStream(part, true);
		out.write(body);
		out.close();
		if (part.length() < length) {
			return "Held " + part.length();
		}
		byte[] document = read(new FileInputStream(part));
		String xml = new String(document, "UTF-8");
		int start = xml.indexOf("<s:image>") + 9;
		int end = xml.indexOf("</s:image>");
		// a completed document is closed: the same id again starts a new one (ids of uploads
		// queued in the same millisecond are equal)
		String name = id;
		for (int n = 2; new File(dir, "documents/" + name + ".xml").exists(); n++) name = id + "-" + n;
		out = new FileOutputStream(new File(dir, "documents/" + name + ".jpg"));
		out.write(Base64.decode(xml.substring(start, end)));
		out.close();
		part.renameTo(new File(dir, "documents/" + name + ".xml"));
		return "Success";
	}

	static void send(HttpExchange exchange, byte[] reply) throws IOException {
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
