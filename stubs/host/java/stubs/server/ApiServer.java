/*
 * Stand-in for the JSON API of http://call.example (port 80) and the web pages of
 * http://call.company.example/wap/... : not the real server. It holds accounts, the company
 * directory, meetings, bookings, groups and records in memory and computes every reply from the
 * request and from what it was told before.
 */
package stubs.server;

import static stubs.server.StubServers.list;
import static stubs.server.StubServers.m;
import static stubs.server.StubServers.map;
import static stubs.server.StubServers.md5;
import static stubs.server.StubServers.next;
import static stubs.server.StubServers.one;
import static stubs.server.StubServers.reply;
import static stubs.server.StubServers.strip;
import static stubs.server.StubServers.with;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /task/...action with form parameters; answers JSON with a retCode. Only common!doLogin,
 * the captcha, register and find-password calls work without the session cookie; any other
 * /task/ call without it answers 3.
 */
public final class ApiServer {
	/** Directory entries (departments and members together) per contact!list page. */
	static final int PAGE = 2;
	/** How long a captcha stays valid. */
	static final long CAPTCHA_MILLIS = 10 * 60 * 1000;

	private static final List<String> OPEN = List.of("common!doLogin", "register!doGetCaptcha",
			"register!doRegister", "pwd!obtainCaptcha", "pwd!doFindPwd");
	private static final SecureRandom RANDOM = new SecureRandom();

	private ApiServer() {
	}

	/** The last captcha issued to a mobile number and not yet used, or null. */
	public static String lastCaptcha(String mobile) {
		synchronized (StubServers.state()) {
			Map<String, Object> c = StubServers.<String, Map<String, Object>>map("captchas").get(mobile);
			return c == null ? null : (String) c.get("code");
		}
	}

	/** Meetings started by doCreateMeeting: ecpId, owner, time, participants [{id,mobile,name}], minutes [{title,content,time}]. */
	public static List<Map<String, Object>> meetings() {
		return StubServers.copy("meetings");
	}

	/** Bookings made by doReservation: meetingId, owner, title, time, participants. */
	public static List<Map<String, Object>> bookings() {
		return StubServers.copy("bookings");
	}

	/** Conference groups: id, name, owner, members [{id,mobile,name}]. */
	public static List<Map<String, Object>> groups() {
		return StubServers.copy("groups");
	}

	/** Calls asked for by contact!call: owner, mobile, time. */
	public static List<Map<String, Object>> calls() {
		return StubServers.copy("calls");
	}

	/** Messages sent by contact!sms: owner, content, mobiles, time. */
	public static List<Map<String, Object>> sms() {
		return StubServers.copy("sms");
	}

	/** Contacts uploaded by doImportMyContact: owner, mobile, name. */
	public static List<Map<String, Object>> imports() {
		return StubServers.copy("imports");
	}

	/** A copy of an account (username, md5, contactId, realname, mobile, orgId, orgCode, orgName, userType, ecpNumber), or null. */
	public static Map<String, Object> account(String username) {
		synchronized (StubServers.state()) {
			Map<String, Object> a = StubServers.<String, Map<String, Object>>map("accounts").get(username);
			return a == null ? null : new LinkedHashMap<>(a);
		}
	}

	static Object start() throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
		h.createContext("/", ApiServer::handle);
		h.setExecutor(Executors.newCachedThreadPool());
		h.start();
		return h;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = StubServers.params(ex);
		String path = ex.getRequestURI().getPath();
		Object reply = null;
		synchronized (StubServers.state()) {
			String user = (String) map("sessions").get(cookie(ex, "JSESSIONID"));
			if (path.startsWith("/wap/")) {
				reply = page(path, p, user);
			} else if (path.startsWith("/task/") && path.endsWith(".action")) {
				String name = path.substring(6, path.length() - 7);
				try {
					reply = user == null && !OPEN.contains(name) ? reply(3, "请先登录") : task(name, p, user, ex);
				} catch (IllegalArgumentException e) {
					reply = reply(8, e.getMessage());
				} catch (JSONException e) {
					reply = reply(101000, "参数错误: " + e.getMessage());
				}
			}
		}
		StubServers.send(ex, reply);
	}

	private static Map<String, Object> task(String name, Map<String, List<String>> p, String user, HttpExchange ex) throws JSONException {
		Map<String, Map<String, Object>> accounts = map("accounts");
		Map<String, Object> me = accounts.get(user);
		String mobile = one(p, "mobile");
		switch (name) {
		case "common!doLogin": {
			Map<String, Object> acc = accounts.get(one(p, "username"));
			if (acc == null) {
				return reply(9, "用户不存在");
			}
			if (!String.valueOf(acc.get("md5")).equalsIgnoreCase(one(p, "password"))) {
				return reply(4, "用户名或密码错误");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			map("sessions").put(token, acc.get("username"));
			// Domain=.example: DefaultHttpClient keeps it (as "example") and it matches both
			// call.example and call.company.example, so synCookies hands it to the web pages.
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Domain=.example; Path=/");
			Map<String, Object> u = m();
			for (String k : List.of("realname", "mobile", "orgId", "orgCode", "orgName", "userType", "ecpNumber")) {
				u.put(k, acc.get(k));
			}
			return with(reply(0, null), "contactId", acc.get("contactId"), "user", u);
		}
		case "register!doGetCaptcha":
			return accounts.containsKey(need(p, "mobile")) ? reply(6, "该号码已注册") : captcha(mobile);
		case "pwd!obtainCaptcha":
			return accounts.containsKey(need(p, "mobile")) ? captcha(mobile) : reply(9, "该号码未注册");
		case "register!doRegister": {
			String pwd = need(p, "password"), company = need(p, "companyName");
			if (accounts.containsKey(need(p, "mobile"))) {
				return reply(6, "该号码已注册");
			}
			if (!captchaOk(mobile, one(p, "captcha"))) {
				return reply(23, "验证码错误或已失效");
			}
			String org = String.valueOf(1000 + next("org")), dept = org + ",", id = String.valueOf(10000 + next("id"));
			String real = isEmpty(one(p, "name")) ? mobile : one(p, "name");
			StubServers.addEntry("departments", org, m("id", dept, "name", company, "isParent", false));
			StubServers.addEntry("members", org, m("id", id, "name", real, "mobile", mobile, "email", "", "code", dept,
					"sex", false, "type", "admin", "address", ""));
			accounts.put(mobile, m("username", mobile, "md5", md5(pwd), "contactId", id, "realname", real, "mobile", mobile,
					"orgId", org, "orgCode", dept, "orgName", company, "userType", "admin", "ecpNumber", ""));
			return reply(0, null);
		}
		case "pwd!doFindPwd": {
			String pwd = one(p, "newPwd");
			if (isEmpty(mobile) || isEmpty(pwd)) {
				return reply(20, "手机号或新密码为空");
			}
			if (!accounts.containsKey(mobile)) {
				return reply(9, "该号码未注册");
			}
			if (!captchaOk(mobile, one(p, "authCode"))) {
				return reply(23, "验证码错误或已失效");
			}
			accounts.get(mobile).put("md5", md5(pwd));
			return reply(0, null);
		}
		case "pwd!doResetPwd": {
			String old = one(p, "oldPwd"), pwd = one(p, "newPwd");
			if (isEmpty(pwd)) {
				return reply(20, "新密码为空");
			}
			if (old == null || !md5(old).equalsIgnoreCase((String) me.get("md5"))) {
				return reply(8, "原密码错误");
			}
			me.put("md5", md5(pwd));
			return reply(0, null);
		}
		case "contact!list": {
			long anchor = num(one(p, "anchor"), 0);
			int n = (int) Math.max(1, Math.min(num(one(p, "length"), 100), PAGE));
			List<Map<String, Object>> items = new ArrayList<>();
			for (String kind : List.of("departments", "members")) {
				for (Map<String, Object> e : StubServers.<Map<String, Object>>list(kind)) {
					if (e.get("org").equals(me.get("orgId")) && (Long) e.get("ver") > anchor) {
						items.add(e);
					}
				}
			}
			items.sort(Comparator.comparingLong(e -> (Long) e.get("ver")));
			List<Object> orgs = new ArrayList<>(), members = new ArrayList<>();
			for (Map<String, Object> e : items.subList(0, Math.min(n, items.size()))) {
				(e.containsKey("mobile") ? members : orgs).add(strip(e));
				anchor = (Long) e.get("ver");
			}
			return with(reply(0, null), "anchor", anchor, "hasMore", items.size() > n, "orgList", orgs, "members", members);
		}
		case "sms!doGetMySms": {
			long cursor = num(one(p, "cursor"), 0);
			long limit = Math.max(1, num(one(p, "limit"), 20));
			List<Object> out = new ArrayList<>();
			boolean more = false;
			for (Map<String, Object> note : StubServers.<Map<String, Object>>list("notices:" + user)) {
				if ((Long) note.get("seq") > cursor) {
					if (out.size() == limit) {
						more = true;
						break;
					}
					out.add(strip(note));
					cursor = (Long) note.get("seq");
				}
			}
			return with(reply(0, null), "cursor", cursor > 0 ? String.valueOf(cursor) : "", "hasMore", more, "smsList", out);
		}
		case "meeting!doGetMeetingGroup": {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> g : StubServers.<Map<String, Object>>list("groups")) {
				if (user.equals(g.get("owner"))) {
					out.add(strip(g));
				}
			}
			return with(reply(0, null), "groups", out);
		}
		case "meeting!doCreateMeetingGroup": {
			List<Map<String, Object>> people = people(need(p, "data"), me);
			String gname = one(p, "groupName");
			if (isEmpty(gname)) {
				List<String> names = new ArrayList<>();
				people.forEach(x -> names.add((String) x.get("name")));
				gname = String.join("、", names);
			}
			for (Map<String, Object> g : StubServers.<Map<String, Object>>list("groups")) {
				if (user.equals(g.get("owner")) && gname.equals(g.get("name"))) {
					return reply(8, "群组名称已存在");
				}
			}
			String id = "G" + next("id");
			list("groups").add(m("id", id, "name", gname, "owner", user, "members", people));
			return with(reply(0, null), "groupId", id);
		}
		case "meeting!doDelMeetingGroup":
			return list("groups").remove(find("groups", "id", one(p, "groupId"), user)) ? reply(0, null) : reply(9, "群组不存在");
		case "meeting!doCreateMeeting": {
			String id = "E" + next("id");
			list("meetings").add(m("ecpId", id, "owner", user, "time", System.currentTimeMillis(),
					"participants", people(need(p, "data"), me), "minutes", new ArrayList<>()));
			return with(reply(0, null), "ecpId", id);
		}
		case "meeting!doReservation": {
			long time = Long.parseLong(need(p, "time"));
			String title = isEmpty(one(p, "title")) ? me.get("realname") + "的会议" : one(p, "title");
			String id = "M" + next("id");
			list("bookings").add(m("meetingId", id, "owner", user, "title", title, "time", time,
					"participants", people(need(p, "data"), me)));
			return with(reply(0, null), "meetingId", id);
		}
		case "meeting!doCancelReservation":
			return list("bookings").remove(find("bookings", "meetingId", one(p, "meetingId"), user)) ? reply(0, null) : reply(9, "预约不存在");
		case "meeting!doAddParticipants": {
			String id = one(p, "conferenceIdentifier");
			Map<String, Object> b = find("bookings", "meetingId", id, user);
			b = b != null ? b : find("meetings", "ecpId", id, user);
			if (b == null) {
				return reply(9, "会议不存在或已结束");
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> have = (List<Map<String, Object>>) b.get("participants");
			for (Map<String, Object> x : people(need(p, "data"), me)) {
				if (have.stream().noneMatch(h -> x.get("mobile").equals(h.get("mobile"))
						|| !isEmpty((String) x.get("id")) && x.get("id").equals(h.get("id")))) {
					have.add(x);
				}
			}
			return reply(0, null);
		}
		case "meeting!doSaveAndShareMeetingMinutes": {
			Map<String, Object> mt = find("meetings", "ecpId", one(p, "ecpId"), null);
			if (mt == null) {
				return reply(9, "会议不存在");
			}
			@SuppressWarnings("unchecked")
			List<Object> minutes = (List<Object>) mt.get("minutes");
			minutes.add(m("title", one(p, "title"), "content", one(p, "content") == null ? "" : one(p, "content"),
					"time", System.currentTimeMillis()));
			return reply(0, null);
		}
		case "contact!call":
			list("calls").add(m("owner", user, "mobile", phone(need(p, "mobile")), "time", System.currentTimeMillis()));
			return reply(0, null);
		case "contact!sms": {
			List<String> to = p.getOrDefault("mobile", List.of());
			if (to.isEmpty()) {
				throw new IllegalArgumentException("请选择接收人");
			}
			list("sms").add(m("owner", user, "content", need(p, "content"), "mobiles", to, "time", System.currentTimeMillis()));
			return reply(0, null);
		}
		case "contact!doImportMyContact": {
			JSONArray a = new JSONArray(need(p, "data"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				list("imports").add(m("owner", user, "mobile", o.getString("mobile"), "name", o.optString("name")));
			}
			return with(reply(0, null), "count", a.length());
		}
		default:
			return null;
		}
	}

	/**
	 * Participants from a data parameter: {"id"|"uid": corp id} entries are looked up in the
	 * caller's directory, {"phone"} entries keep the phone (and a name given or found) with an
	 * empty id, so the app sends them by phone again.
	 */
	private static List<Map<String, Object>> people(String data, Map<String, Object> me) throws JSONException {
		JSONArray a = new JSONArray(data);
		List<Map<String, Object>> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String id = o.has("id") ? o.getString("id") : o.optString("uid");
			String phone = phone(o.optString("phone"));
			Map<String, Object> c = member(me, id.isEmpty() ? "mobile" : "id", id.isEmpty() ? phone : id);
			if (!id.isEmpty() && c == null) {
				throw new IllegalArgumentException("联系人不存在: " + id);
			}
			if (id.isEmpty() && phone.isEmpty()) {
				throw new IllegalArgumentException("号码为空");
			}
			out.add(m("id", id, "mobile", id.isEmpty() ? phone : c.get("mobile"),
					"name", o.optString("name", c == null ? phone : (String) c.get("name"))));
		}
		if (out.isEmpty()) {
			throw new IllegalArgumentException("请选择参会人");
		}
		return out;
	}

	private static Map<String, Object> member(Map<String, Object> me, String field, String value) {
		for (Map<String, Object> c : StubServers.<Map<String, Object>>list("members")) {
			if (c.get("org").equals(me.get("orgId")) && value.equals(c.get(field)) && !Boolean.TRUE.equals(c.get("delete"))) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, Object> find(String kind, String field, String value, String owner) {
		for (Map<String, Object> e : StubServers.<Map<String, Object>>list(kind)) {
			if (value != null && value.equals(e.get(field)) && (owner == null || owner.equals(e.get("owner")))) {
				return e;
			}
		}
		return null;
	}

	private static Map<String, Object> captcha(String mobile) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		map("captchas").put(mobile, m("code", code, "expires", System.currentTimeMillis() + CAPTCHA_MILLIS));
		return reply(0, null);
	}

	/** True, and the code is used up, when it is the live code last issued to the number. */
	private static boolean captchaOk(String mobile, String code) {
		Map<String, Object> c = StubServers.<String, Map<String, Object>>map("captchas").get(mobile);
		if (c == null || code == null || !code.equals(c.get("code")) || (Long) c.get("expires") < System.currentTimeMillis()) {
			return false;
		}
		map("captchas").remove(mobile);
		return true;
	}

	/** A small page showing who is logged in and what the stand-in holds for that page. */
	private static String page(String path, Map<String, List<String>> p, String user) {
		Map<String, Object> me = StubServers.<String, Map<String, Object>>map("accounts").get(user);
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(esc(path))
				.append("</title></head><body><p id=\"user\">")
				.append(me == null ? "未登录" : esc(me.get("realname") + " (" + user + ") " + me.get("orgName"))).append("</p><ul>");
		List<Map<String, Object>> rows = new ArrayList<>();
		if (me != null) {
			for (String kind : path.contains("meetingList") ? List.of("meetings", "bookings")
					: path.contains("callList") ? List.of("calls") : path.contains("smsList") ? List.of("sms") : List.<String>of()) {
				for (Map<String, Object> e : StubServers.<Map<String, Object>>list(kind)) {
					if (user.equals(e.get("owner"))) {
						rows.add(e);
					}
				}
			}
			if (path.contains("meetingDetail")) {
				Map<String, Object> mt = find("meetings", "ecpId", one(p, "ecpId"), null);
				b.append(mt == null ? "<li>会议不存在</li>" : "");
				if (mt != null) {
					rows.add(mt);
				}
			}
		}
		for (Map<String, Object> r : rows) {
			b.append("<li>").append(esc(String.valueOf(strip(r)))).append("</li>");
		}
		return b.append("</ul></body></html>").toString();
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : h.split("[;,]")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1].replace("\"", "");
				}
			}
		}
		return null;
	}

	private static String need(Map<String, List<String>> p, String key) {
		String v = one(p, key);
		if (isEmpty(v)) {
			throw new IllegalArgumentException("缺少参数 " + key);
		}
		return v;
	}

	private static long num(String s, long dflt) {
		return isEmpty(s) ? dflt : Long.parseLong(s.trim());
	}

	/** Separators dropped, then a leading +86 or + removed, as the app does. */
	private static String phone(String s) {
		s = s == null ? "" : s.replaceAll("[\\s()\\-.]", "");
		return s.startsWith("+86") ? s.substring(3) : s.startsWith("+") ? s.substring(1) : s;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
