/*
 * Stand-in for the app-update server https://ent.example (port 443): not the real server. It
 * answers app!querySubAppDtoByPkg.action with the version it holds (a run can raise it) and
 * serves the package file its appUrl names. The key pair comes from a PKCS12 keystore named by
 * the system property stubs.keystore (default target/stubs/ent.p12, password changeit); the
 * client's trust of it is a JVM setting of the run (javax.net.ssl.trustStore), not code.
 */
package stubs.server;

import static stubs.server.StubServers.m;
import static stubs.server.StubServers.reply;
import static stubs.server.StubServers.with;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	/** The one application the stand-in knows. */
	public static final String PKG = "com.telvatix.businesscall";
	/** The version held until a run sets another: the app's own versionName. */
	public static final String DEFAULT_VERSION = "1.0";

	private UpdateServer() {
	}

	/** Sets the version the update query offers (back to DEFAULT_VERSION on StubServers.reset()). */
	public static void setVersion(String version) {
		synchronized (StubServers.state()) {
			StubServers.state().put("version", version);
		}
	}

	public static String version() {
		synchronized (StubServers.state()) {
			return (String) StubServers.state().getOrDefault("version", DEFAULT_VERSION);
		}
	}

	/** The bytes served at appUrl for a version. */
	public static byte[] packageBytes(String version) {
		return ("stand-in package " + PKG + " version " + version + "\n").repeat(100).getBytes(StandardCharsets.UTF_8);
	}

	static Object start() throws IOException, GeneralSecurityException {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/ent.p12"))) {
			ks.load(in, pw);
		}
		// The JDK's own TLS provider, whatever providers a test framework has put first.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer h = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
		h.setHttpsConfigurator(new HttpsConfigurator(ctx));
		h.createContext("/", UpdateServer::handle);
		h.setExecutor(Executors.newCachedThreadPool());
		h.start();
		return h;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = StubServers.params(ex);
		String path = ex.getRequestURI().getPath(), v = version(), file = "/download/" + PKG + "-" + v + ".apk";
		byte[] apk = packageBytes(v);
		Object reply = null;
		if (path.equals("/app!querySubAppDtoByPkg.action")) {
			reply = !PKG.equals(StubServers.one(p, "pkg")) ? reply(9, "应用不存在") : with(reply(0, null), "jsonData",
					m("id", PKG + "-" + v, "appUrl", "https://ent.example" + file,
							"datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
							"desc", "版本 " + v, "logoUrl", "https://ent.example/logo.png", "name", PKG, "pkg", PKG,
							"size", String.valueOf(apk.length), "sso", false, "version", v));
		} else if (path.equals(file)) {
			reply = apk;
		}
		StubServers.send(ex, reply);
	}
}
