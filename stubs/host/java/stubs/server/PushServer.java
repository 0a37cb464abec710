/*
 * Stand-in for the push host push.server.example:12000: not the real server. Frames are an
 * int32 big-endian length and that many bytes of UTF-8 JSON, both ways. It checks the login pack
 * against the stand-in accounts (username + MD5 password), answers {"data":{"result":..}},
 * echoes keepAlive, and lets a run push notices, which it also keeps for sms!doGetMySms.
 */
package stubs.server;

import static stubs.server.StubServers.m;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {
	private PushServer() {
	}

	/**
	 * Keeps a notice for the user (read back by sms!doGetMySms) and sends
	 * {"type":"sms","app":"ecp","data":{id,content,time}} on each of the user's connections.
	 * Returns how many connections it was written to.
	 */
	public static int push(String username, String id, String content, long timeMillis) {
		Map<String, Object> note = m("id", id, "content", content, "time", timeMillis);
		List<Socket> to;
		synchronized (StubServers.state()) {
			StubServers.list("notices:" + username).add(StubServers.with(m(), "id", id, "content", content,
					"time", timeMillis, "seq", StubServers.next("seq")));
			to = new ArrayList<>(conns(username));
		}
		String pack = new JSONObject(m("type", "sms", "app", "ecp", "data", note)).toString();
		int n = 0;
		for (Socket so : to) {
			try {
				write(so, pack);
				n++;
			} catch (IOException e) {
				close(so);
			}
		}
		return n;
	}

	/** True while the user has an authenticated push connection. */
	public static boolean loggedIn(String username) {
		synchronized (StubServers.state()) {
			return !conns(username).isEmpty();
		}
	}

	static Object start() throws IOException {
		ServerSocket ss = new ServerSocket(12000, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket so = ss.accept();
					daemon(() -> serve(so));
				} catch (IOException e) {
					return;
				}
			}
		});
		return ss;
	}

	private static void serve(Socket so) {
		String user = null;
		try {
			DataInputStream in = new DataInputStream(so.getInputStream());
			JSONObject login = new JSONObject(read(in));
			JSONObject d = login.optJSONObject("data");
			boolean ok;
			synchronized (StubServers.state()) {
				Map<String, Object> acc = d == null ? null
						: StubServers.<String, Map<String, Object>>map("accounts").get(d.optString("username"));
				ok = "login".equals(login.optString("type")) && acc != null
						&& String.valueOf(acc.get("md5")).equalsIgnoreCase(d.optString("password"));
			}
			write(so, new JSONObject(m("data", m("result", ok))).toString());
			if (!ok) {
				return;
			}
			user = d.getString("username");
			synchronized (StubServers.state()) {
				conns(user).add(so);
			}
			while (true) {
				if ("keepAlive".equals(new JSONObject(read(in)).optString("type"))) {
					write(so, new JSONObject(m("type", "keepAlive")).toString());
				}
			}
		} catch (IOException | JSONException e) {
			// connection closed or not speaking the protocol: drop it
		} finally {
			if (user != null) {
				synchronized (StubServers.state()) {
					conns(user).remove(so);
				}
			}
			close(so);
		}
	}

	private static List<Socket> conns(String username) {
		return StubServers.<String, List<Socket>>map("_conns").computeIfAbsent(username, k -> new ArrayList<>());
	}

	private static String read(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0 || len > (1 << 20)) {
			throw new IOException("bad length " + len);
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void write(Socket so, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		synchronized (so) {
			OutputStream out = so.getOutputStream();
			out.write(ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array());
			out.flush();
		}
	}

	private static void close(Socket so) {
		try {
			so.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stubs-push");
		t.setDaemon(true);
		t.start();
	}
}
