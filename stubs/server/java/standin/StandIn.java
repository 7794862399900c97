/*
 * Stand-in for the office's servers (stubs/, not part of the app): the dbxchange backend at
 * POST /dbxchange/TechAnywhere, its FTP server (Apache FtpServer), and the outside APIs that the
 * app calls at fixed addresses: the fleet locations API, the electronic payments API and the card
 * gateway's /gate. Everything listens on 127.0.0.1 only.
 *
 *   java standin.StandIn [httpPort] [dataFolder] [workFolder] [vendorFtpPort]   (port 0 = a free port)
 *
 * The data folder holds tables.txt, seed.sql, queries.txt, documents/ and customFiles/; the work
 * folder (a new temporary one when not given) holds the FTP root and the document store. The
 * vendor FTP account (the company's customFiles.zip, uploads to support) gets a listener only when
 * vendorFtpPort is given: the app reaches it on port 21 alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
	public static final String HOST = "127.0.0.1";
	final Store db;
	final Path ftpRoot, documents;
	private final HttpServer http;
	private final FtpServer ftp;
	private final int ftpPort;
	private final Backend backend;
	private final Outside outside;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		Path work = args.length > 2 && !args[2].isEmpty() ? Paths.get(args[2]) : null;
		StandIn server = start(port, data, work, args.length > 3 ? Integer.parseInt(args[3]) : -1);
		System.out.println("READY http=" + server.httpPort() + " ftp=" + server.ftpPort()
				+ " ftpRoot=" + server.ftpRoot);
	}

	/** Starts the servers; the caller stops them with stop(). */
	public static StandIn start(int httpPort, Path data, Path work) throws Exception {
		return start(httpPort, data, work, -1);
	}

	public static StandIn start(int httpPort, Path data, Path work, int vendorFtpPort) throws Exception {
		return new StandIn(httpPort, data, work == null ? Files.createTempDirectory("standin") : work, vendorFtpPort);
	}

	private StandIn(int httpPort, Path data, Path work, int vendorFtpPort) throws Exception {
		db = new Store(data);
		ftpRoot = Files.createDirectories(work.resolve("ftp"));
		documents = Files.createDirectories(work.resolve("documents"));
		if (Files.isDirectory(data.resolve("documents"))) {
			try (var files = Files.list(data.resolve("documents"))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, documents.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ftp = startFtp(work.resolve("vendor"), data.resolve("customFiles"), vendorFtpPort);
		ftpPort = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		// The configs that the app reads point its FTP and outside services at this stand-in.
		db.exec("UPDATE rmteaccssqry SET rmteaccssqry_dtst_qry = REPLACE(REPLACE(rmteaccssqry_dtst_qry,"
				+ " '${ftpPort}', ?), '${http}', ?)", ftpPort, "http://" + HOST + ":" + http.getAddress().getPort());
		backend = new Backend(this, Files.readAllLines(data.resolve("queries.txt"), StandardCharsets.UTF_8));
		outside = new Outside(db, data);
		http.createContext("/dbxchange/TechAnywhere", this::dbxchange);
		http.createContext("/api/", outside::handle);
		http.createContext("/gate", outside::handle);
		http.createContext("/target/", outside::handle);
		http.start();
	}

	/** The FTP server over ftpRoot, with the logins that the configs give the app. */
	private FtpServer startFtp(Path vendor, Path customFiles, int vendorPort) throws Exception {
		JSONObject config = new JSONObject(db.value("SELECT rmteaccssqry_dtst_qry FROM rmteaccssqry"
				+ " WHERE rmteaccssqry_dtst_nme = 'config'"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		String configured = config.optString("configDBExchangeFTPHost");
		listener.setPort(configured.matches(".*:\\d+") ? Integer.parseInt(configured.replaceAll(".*:", "")) : 0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(config.optString("configDBExchangeFTPUsername", "tech"));
		user.setPassword(config.optString("configDBExchangeFTPPassword", "tech"));
		user.setHomeDirectory(ftpRoot.toAbsolutePath().toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		if (vendorPort >= 0) {
			listener.setPort(vendorPort);
			factory.addListener("vendor", listener.createListener());
			// The company's files, zipped for the app as <client number>/customFiles.zip.
			Path zip = Files.createDirectories(vendor.resolve(config.optString("configDBClientNumber"))).resolve("customFiles.zip");
			Files.createDirectories(vendor.resolve("Android_Uploads"));
			try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip)); var files = Files.list(customFiles)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					out.putNextEntry(new java.util.zip.ZipEntry(file.getFileName().toString()));
					Files.copy(file, out);
				}
			}
			BaseUser company = new BaseUser();
			company.setName(config.optString("configFTPUsername"));
			company.setPassword(config.optString("configFTPPassword"));
			company.setHomeDirectory(vendor.toAbsolutePath().toString());
			company.setAuthorities(List.of(new WritePermission()));
			factory.getUserManager().save(company);
		}
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int ftpPort() {
		return ftpPort;
	}

	/** Runs a query on the stand-in's own database, e.g. to see what an upload changed. */
	public JSONArray query(String sql, Object... args) throws Exception {
		return db.rows(sql, args);
	}

	public void stop() throws Exception {
		http.stop(0);
		ftp.stop();
		db.close();
	}

	private void dbxchange(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			String payload = form(exchange.getRequestBody()).get("payload");
			if (payload == null) throw new Refused("No payload was sent.");
			reply = backend.handle(new JSONObject(payload));
		} catch (Refused e) {
			reply = error(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error("Server error: " + e);
		}
		send(exchange, 200, "application/json", reply.toString());
	}

	static JSONObject error(String message) {
		try {
			return new JSONObject().put("call", new JSONArray().put("error")).put("with", new JSONArray().put(message));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Form fields of a url-encoded body; the escapes are UTF-8 whatever charset the header names. */
	static Map<String, String> form(InputStream body) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body.readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** A request that the office refuses; the app gets the message in its error form. */
	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}
}
