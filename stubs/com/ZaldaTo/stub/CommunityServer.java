package com.ZaldaTo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video-community server behind Constants.API_HOST and Constants.WAP_HOST.
 * Plain JDK, loopback only. Users, uploaded videos and feedback live in memory; every answer is
 * computed from what was sent. API answers: {"result_code", "result_data", "msg"}, 1 = success.
 */
public class CommunityServer implements HttpHandler {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset RAW = Charset.forName("ISO-8859-1");
	private static final int PAGE_SIZE = 10;
	// 玩家等级: id = index + 1
	private static final String[] LEVELS = { "\u65b0\u624b", "\u4f11\u95f2\u73a9\u5bb6", "\u8d44\u6df1\u73a9\u5bb6", "\u9ad8\u624b" };

	static class User {
		int uid, sex = 1, nature, fans;
		long birthday;
		String username, password, nick, signature = "", province = "", city = "", area = "", headImageUrl = "";
	}

	static class Video {
		int uid, clicks;
		long size, duration, addTime;
		String vid, appid, title, desc;
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		boolean done() {
			return data.size() == size;
		}
	}

	static class Part {
		String name, filename;
		byte[] data;
	}

	static class Feedback {
		int id, uid;
		String appid, contact, content, agree;
		List<Part> logs;
	}

	static class Fail extends Exception {
		final int code;
		final Object data;

		Fail(int code, Object data) {
			super("code " + code);
			this.code = code;
			this.data = data;
		}
	}

	/** Form fields (query, urlencoded body or multipart text parts) and multipart file parts. */
	static class Req {
		Map<String, String> f = new LinkedHashMap<String, String>();
		List<Part> files = new ArrayList<Part>();

		String get(String k) {
			String v = f.get(k);
			return v == null ? "" : v.trim();
		}

		String get(String k, String def) {
			return f.containsKey(k) ? f.get(k) : def;
		}

		String need(String k) throws Fail {
			if (get(k).length() == 0) throw new Fail(1001, null);
			return get(k);
		}

		long num(String k) throws Fail {
			try {
				return Long.parseLong(need(k));
			} catch (NumberFormatException e) {
				throw new Fail(1001, null);
			}
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();
	private final SecureRandom random = new SecureRandom();
	private int nextUid = 10001, nextVid = 1;
	private HttpServer server;
	private ExecutorService executor;

	public static CommunityServer start(int port) throws IOException {
		CommunityServer s = new CommunityServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		CommunityServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
		System.out.println("community server stand-in on " + s.url());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Req r = parse(ex);
			if (path.startsWith("/game/community/") || path.startsWith("/v/")) {
				String html = page(path, r, ex.getRequestHeaders().getFirst("Authorization"));
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? "not found" : html).getBytes(UTF8));
			} else if (path.startsWith("/f/")) {
				byte[] file = videoFile(path.substring(3));
				send(ex, file == null ? 404 : 200, file == null ? "text/plain" : "video/mp4", file == null ? "not found".getBytes(UTF8) : file);
			} else {
				Object data;
				int code = 1;
				try {
					data = api(path, r);
				} catch (Fail e) {
					code = e.code;
					data = e.data;
				}
				if (code == 404) {
					send(ex, 404, "text/plain", "not found".getBytes(UTF8));
				} else {
					String out = json(map("result_code", code, "result_data", data, "msg", msg(code)));
					send(ex, 200, "application/json; charset=utf-8", out.getBytes(UTF8));
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String msg(int code) {
		switch (code) {
		case 1: return "ok";
		case 1001: return "missing or bad parameter";
		case 1003: return "no such user";
		case 1004: return "wrong password";
		case 1006: return "username already taken";
		case 1007: return "old password wrong";
		case 1010: return "no such video";
		case 1030: return "upload offset mismatch";
		default: return "error";
		}
	}

	private synchronized Object api(String path, Req r) throws Fail {
		if (path.equals("/user/guest")) {
			r.need("appid");
			User u = new User();
			u.uid = nextUid++;
			u.username = String.valueOf(u.uid);
			u.password = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			u.nick = "guest" + u.uid;
			users.put(u.uid, u);
			return map("uid", u.uid, "username", u.username, "password", u.password, "nick", u.nick);
		} else if (path.equals("/user/login")) {
			String name = r.need("username"), password = r.need("password");
			User u = byName(name);
			if (u == null) throw new Fail(1003, null);
			if (!u.password.equals(password)) throw new Fail(1004, null);
			return loginInfo(u);
		} else if (path.equals("/user/sdk_get_user_info")) {
			User u = user(r);
			int clicks = 0;
			for (Video v : userVideos(u.uid)) clicks += v.clicks;
			return map("uid", u.uid, "click_count", clicks, "video_count", userVideos(u.uid).size(), "f_count", u.fans,
					"nick", u.nick, "head_image_url", u.headImageUrl);
		} else if (path.equals("/user/get_user_default_info")) {
			User u = user(r);
			List<Object> levels = new ArrayList<Object>();
			for (int i = 0; i < LEVELS.length; i++) levels.add(map("id", String.valueOf(i + 1), "name", LEVELS[i]));
			return map("user_info", userInfo(u), "level_group", levels);
		} else if (path.equals("/user/save_user_info")) {
			User u = user(r);
			String nick = r.get("nick", u.nick).trim();
			if (nick.length() == 0) throw new Fail(1001, null);
			try {
				int nature = Integer.parseInt(r.get("nature", String.valueOf(u.nature)).trim());
				int sex = Integer.parseInt(r.get("sex", String.valueOf(u.sex)).trim());
				long birthday = Long.parseLong(r.get("birthday", String.valueOf(u.birthday)).trim());
				u.nature = nature;
				u.sex = sex;
				u.birthday = birthday;
			} catch (NumberFormatException e) {
				throw new Fail(1001, null);
			}
			u.nick = nick;
			u.signature = r.get("signature", u.signature);
			u.province = r.get("province", u.province);
			u.city = r.get("city", u.city);
			u.area = r.get("area", u.area);
			return userInfo(u);
		} else if (path.equals("/user/edit_user_info")) {
			String name = r.need("username"), password = r.need("password");
			User u = user(r);
			if (!u.password.equals(r.get("old_password"))) throw new Fail(1007, null);
			User other = byName(name);
			if (other != null && other != u) throw new Fail(1006, null);
			u.username = name;
			u.password = password;
			// 客户端把昵称设为用户名（RegisterView），没传 nick 时服务端同样处理
			u.nick = r.get("nick").length() > 0 ? r.get("nick") : name;
			return loginInfo(u);
		} else if (path.equals("/video/get_cloud_video")) {
			User u = user(r);
			long page = r.num("limit");
			if (page < 0) throw new Fail(1001, null);
			List<Video> all = userVideos(u.uid);
			List<Object> list = new ArrayList<Object>();
			for (int i = (int) page * PAGE_SIZE; i < all.size() && list.size() < PAGE_SIZE; i++) {
				Video v = all.get(i);
				long sec = v.duration / 1000;
				// 评论、点赞、转发没有接口，恒为 0
				list.add(map("vid", v.vid, "title", v.title, "image_url", "", "video_url", url() + "/f/" + v.vid,
						"share_url", shareUrl(v), "add_time", String.valueOf(v.addTime),
						"duration", String.format("%02d:%02d", sec / 60, sec % 60), "click_count", String.valueOf(v.clicks),
						"comment_count", "0", "up_count", "0", "r_count", "0"));
			}
			return map("count", all.size(), "list", list);
		} else if (path.equals("/video/upload_init")) {
			User u = user(r);
			Video v;
			if (r.get("vid").length() > 0) {
				v = videos.get(r.get("vid"));
				if (v == null || v.uid != u.uid) throw new Fail(1010, null);
			} else {
				v = new Video();
				v.uid = u.uid;
				v.size = r.num("size");
				v.duration = r.num("duration");
				if (v.size <= 0) throw new Fail(1001, null);
				v.vid = String.valueOf(nextVid++);
				v.appid = r.get("appid");
				v.title = r.get("title");
				v.desc = r.get("desc");
				videos.put(v.vid, v);
			}
			return map("vid", v.vid, "share_url", shareUrl(v), "offset", v.data.size());
		} else if (path.equals("/video/upload_part")) {
			Video v = videos.get(r.need("vid"));
			if (v == null) throw new Fail(1010, null);
			long offset = r.num("offset");
			Part file = file(r, "file");
			if (file == null) throw new Fail(1001, null);
			if (offset != v.data.size()) throw new Fail(1030, map("offset", v.data.size()));
			if (offset + file.data.length > v.size) throw new Fail(1001, null);
			v.data.write(file.data, 0, file.data.length);
			if (v.done()) v.addTime = System.currentTimeMillis() / 1000;
			return map("offset", v.data.size(), "finished", v.done() ? 1 : 0);
		} else if (path.equals("/feedback/send")) {
			Feedback fb = new Feedback();
			fb.content = r.need("content");
			fb.id = feedbacks.size() + 1;
			fb.appid = r.get("appid");
			fb.uid = r.get("uid").matches("\\d+") ? Integer.parseInt(r.get("uid")) : 0;
			fb.contact = r.get("contact");
			fb.agree = r.get("agree");
			fb.logs = new ArrayList<Part>();
			for (Part p : r.files) if (p.name.equals("log")) fb.logs.add(p);
			feedbacks.add(fb);
			return map("id", fb.id);
		}
		throw new Fail(404, null);
	}

	private User user(Req r) throws Fail {
		User u;
		try {
			u = users.get(Integer.valueOf(r.need("uid")));
		} catch (NumberFormatException e) {
			throw new Fail(1001, null);
		}
		if (u == null) throw new Fail(1003, null);
		return u;
	}

	private User byName(String name) {
		for (User u : users.values()) if (u.username.equals(name)) return u;
		return null;
	}

	/** Finished uploads of one user, latest started upload first. */
	private List<Video> userVideos(int uid) {
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) if (v.uid == uid && v.done()) list.add(0, v);
		return list;
	}

	private static Part file(Req r, String name) {
		for (Part p : r.files) if (p.name.equals(name)) return p;
		return null;
	}

	private String shareUrl(Video v) {
		return url() + "/v/" + v.vid;
	}

	private static Map<String, Object> loginInfo(User u) {
		return map("uid", u.uid, "username", u.username, "nick", u.nick, "sex", u.sex, "head_image_url", u.headImageUrl);
	}

	private static Map<String, Object> userInfo(User u) {
		return map("uid", String.valueOf(u.uid), "nick", u.nick, "nature", String.valueOf(u.nature), "sex", String.valueOf(u.sex),
				"head_image_url", u.headImageUrl, "birthday", String.valueOf(u.birthday), "signature", u.signature,
				"province", u.province, "city", u.city, "area", u.area);
	}

	private synchronized byte[] videoFile(String vid) {
		Video v = videos.get(vid);
		return v == null || !v.done() ? null : v.data.toByteArray();
	}

	/** WAP pages: the forum of an app and the page a share_url opens. */
	private synchronized String page(String path, Req r, String auth) {
		if (path.startsWith("/v/")) {
			Video v = videos.get(path.substring(3));
			if (v == null) return null;
			v.clicks++;
			User owner = users.get(v.uid);
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(v.title) + "</title></head><body>"
					+ "<h2>" + esc(v.title) + "</h2><p>" + esc(v.desc) + "</p><p>" + esc(owner.nick) + " &middot; " + v.clicks + " plays</p>"
					+ (v.done() ? "<video controls width=\"100%\" src=\"/f/" + v.vid + "\"></video>" : "<p>uploading " + v.data.size() * 100 / v.size + "%</p>")
					+ "</body></html>";
		}
		String appId = path.substring("/game/community/".length());
		User me = null;
		if (auth != null) {
			try {
				String s = new String(Base64.getMimeDecoder().decode(auth.trim()), UTF8);
				int i = s.indexOf('&');
				User u = i < 0 ? null : byName(s.substring(0, i));
				if (u != null && u.password.equals(s.substring(i + 1))) me = u;
			} catch (IllegalArgumentException e) {
				me = null;
			}
		}
		StringBuilder items = new StringBuilder();
		List<Video> list = new ArrayList<Video>();
		for (Video v : videos.values()) if (v.done() && appId.equals(v.appid)) list.add(0, v);
		for (Video v : list.subList(0, Math.min(PAGE_SIZE, list.size())))
			items.append("<li><a href=\"/v/").append(v.vid).append("\">").append(esc(v.title)).append("</a> (").append(v.clicks).append(")</li>");
		String shareText = "Join the " + appId + " community: " + url() + path + "?channel=" + r.get("channel");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Community " + esc(appId) + "</title></head><body><h2>Community " + esc(appId) + "</h2>"
				+ "<p>" + (me == null ? "Hello, visitor" : "Hello, " + esc(me.nick)) + "</p><ul>" + items + "</ul>"
				+ "<p>Shares: <span id=\"share_num\">0</span> <span id=\"share_social\"></span></p>"
				+ "<button id=\"share_btn\" onclick=\"share()\">Share</button><script>var shareText = " + json(shareText) + ";"
				+ "function share() { if (window.android_share_v2) android_share_v2.showShareDialog(shareText); }"
				+ "function add_share_num(social) { var n = document.getElementById('share_num');"
				+ " n.innerHTML = parseInt(n.innerHTML) + 1; document.getElementById('share_social').innerHTML = '(last: ' + social + ')'; }"
				+ "</script></body></html>";
	}

	// ---- request parsing: query + urlencoded body, or multipart/form-data ----

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r, ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(buf.toByteArray(), RAW);
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
				int sep = chunk.indexOf("\r\n\r\n");
				if (sep < 0) continue;
				String head = chunk.substring(0, sep);
				String data = chunk.substring(sep + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
				Part p = new Part();
				p.name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
				p.filename = head.contains("filename=\"") ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
				p.data = data.getBytes(RAW);
				if (p.filename == null) r.f.put(p.name, new String(p.data, UTF8));
				else r.files.add(p);
			}
		} else {
			form(r, new String(buf.toByteArray(), UTF8));
		}
		return r;
	}

	private static void form(Req r, String s) throws IOException {
		if (s == null || s.length() == 0) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) r.f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	// ---- tiny JSON writer: Map, List, String, Number, null ----

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Number) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object e : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(e));
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20 || c == '<' || c == '>' || c == '&') sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
		return sb.toString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
