/*
 * Stand-in for the servers the app talks to (call.example, call.company.example, ent.example,
 * push.server.example): not the real servers. Starts ApiServer, UpdateServer and PushServer on
 * this machine and holds their in-memory state, seeded from stubs/accounts.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the stand-ins once per JVM and holds their state.
 * <p>
 * The state is one map of JDK types (maps, lists, strings, sockets) kept in the platform MBean
 * server, so every copy of these classes (Robolectric loads test classes in its own class loader)
 * sees the same accounts, records and connections, and the ports are bound only once. Every read
 * or write of the state holds the lock of that map. Keys starting with "_" survive {@link #reset()}.
 */
public final class StubServers {
	private static Map<String, Object> state;

	private StubServers() {
	}

	/** Starts the API (port 80), update (443) and push (12000) stand-ins unless already started. */
	public static void start() {
		Map<String, Object> s = state();
		synchronized (s) {
			if (s.containsKey("_started")) {
				return;
			}
			s.put("_started", Boolean.TRUE);
			reset();
			bind(s, "_api", () -> ApiServer.start());
			bind(s, "_update", () -> UpdateServer.start());
			bind(s, "_push", () -> PushServer.start());
		}
	}

	/** Forgets everything the stand-ins were told (sessions, captchas, meetings, records...) and reloads the seed. */
	public static void reset() {
		Map<String, Object> s = state();
		synchronized (s) {
			s.keySet().removeIf(k -> !k.startsWith("_"));
			String file = System.getProperty("stubs.accounts", "stubs/accounts.json");
			try {
				JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
				JSONArray a = seed.getJSONArray("accounts");
				for (int i = 0; i < a.length(); i++) {
					Map<String, Object> acc = toMap(a.getJSONObject(i));
					if (acc.containsKey("password")) {
						acc.put("md5", md5((String) acc.remove("password")));
					}
					map("accounts").put(acc.get("username"), acc);
				}
				JSONObject c = seed.getJSONObject("company");
				for (String kind : new String[] {"departments", "members"}) {
					JSONArray l = c.getJSONArray(kind);
					for (int i = 0; i < l.length(); i++) {
						addEntry(kind, c.getString("orgId"), toMap(l.getJSONObject(i)));
					}
				}
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("stubs: cannot read seed " + file, e);
			}
		}
	}

	/** Every request a path received (e.g. "/task/contact!sms.action"), oldest first, each as a parameter multimap. */
	public static List<Map<String, List<String>>> received(String path) {
		return copy("received:" + path);
	}

	/** Starts the stand-ins and blocks, for running them outside the tests. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-ins: http://call.example:80, https://ent.example:443, push.server.example:12000");
		Thread.currentThread().join();
	}

	private static void bind(Map<String, Object> s, String key, Callable<Object> starter) {
		try {
			s.put(key, starter.call());
		} catch (BindException e) {
			System.err.println("stubs: " + key + " port already bound, another stand-in is serving it: " + e);
		} catch (Exception e) {
			System.err.println("stubs: " + key + " stand-in not started: " + e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static synchronized Map<String, Object> state() {
		if (state == null) {
			try {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = new ObjectName("stubs.server:type=State");
				synchronized (mbs) {
					if (!mbs.isRegistered(name)) {
						Map<String, Object> m = new HashMap<>();
						Supplier holder = () -> m;
						mbs.registerMBean(new StandardMBean(holder, Supplier.class), name);
					}
				}
				state = (Map<String, Object>) mbs.invoke(name, "get", null, null);
			} catch (JMException e) {
				throw new IllegalStateException(e);
			}
		}
		return state;
	}

	// ---- helpers for the stand-ins; callers hold the state lock ----

	@SuppressWarnings("unchecked")
	static <K, V> Map<K, V> map(String key) {
		return (Map<K, V>) state().computeIfAbsent(key, k -> new HashMap<>());
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> list(String key) {
		return (List<T>) state().computeIfAbsent(key, k -> new ArrayList<>());
	}

	static <T> List<T> copy(String key) {
		synchronized (state()) {
			return new ArrayList<T>(StubServers.<T>list(key));
		}
	}

	static long next(String counter) {
		long n = (Long) state().getOrDefault("n:" + counter, 0L) + 1;
		state().put("n:" + counter, n);
		return n;
	}

	/** Adds a department or member to the directory of an organisation, as a change after all earlier ones. */
	static void addEntry(String kind, String org, Map<String, Object> e) {
		e.putIfAbsent("delete", Boolean.FALSE);
		e.put("org", org);
		e.put("ver", next("ver"));
		list(kind).add(e);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	static Map<String, Object> with(Map<String, Object> r, Object... kv) {
		r.putAll(m(kv));
		return r;
	}

	/** A reply with only a retCode, plus error_msg and msg (OrderConferenceTask reads msg) when msg is given. */
	static Map<String, Object> reply(int code, String msg) {
		Map<String, Object> r = m("retCode", code);
		return msg == null ? r : with(r, "error_msg", msg, "msg", msg);
	}

	/** A copy without the stand-in's own bookkeeping fields. */
	static Map<String, Object> strip(Map<String, Object> e) {
		Map<String, Object> r = new LinkedHashMap<>(e);
		r.keySet().removeAll(List.of("org", "ver", "seq", "owner"));
		return r;
	}

	static Map<String, Object> toMap(JSONObject o) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			if (!o.isNull(k)) {
				r.put(k, o.opt(k));
			}
		}
		return r;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String one(Map<String, List<String>> p, String key) {
		List<String> v = p.get(key);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** Query string and form body of a request, as a multimap; also records it under its path. */
	static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new LinkedHashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : ((q == null ? "" : q) + "&" + body).split("&")) {
			if (!s.isEmpty()) {
				int i = s.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? s : s.substring(0, i), StandardCharsets.UTF_8);
				p.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		synchronized (state()) {
			list("received:" + ex.getRequestURI().getPath()).add(p);
		}
		return p;
	}

	/** Sends a Map as JSON, a byte[] as a file, a String as an HTML page, and null as 404. */
	static void send(HttpExchange ex, Object reply) throws IOException {
		byte[] b;
		String type;
		if (reply instanceof Map) {
			b = new JSONObject((Map<?, ?>) reply).toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=UTF-8";
		} else if (reply instanceof byte[]) {
			b = (byte[]) reply;
			type = "application/vnd.android.package-archive";
		} else {
			b = (reply == null ? "not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(reply == null ? 404 : 200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
