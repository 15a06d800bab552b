/*
 * Serves an in-memory community backend over HTTP on the loopback address. handle parses query,
 * urlencoded or multipart fields into a Req, then routes by path prefix: /game/community/ and /v/
 * go to HTML pages, /f/ returns finished video bytes, and everything else goes to api, whose JSON
 * wrapper carries the code of any Fail. api, page and videoFile are synchronized on the instance,
 * so users, videos and feedback change under one lock. Uploads go through upload_init, then
 * upload_part at the current offset, and a video counts as finished only when its stored bytes
 * equal its declared size.
 */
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
 * Plain JDK, loopback only. Users, uploaded videos and feedback live in memory.
 * Answers are computed from what was sent, except fields that no call of the SDK writes and
 * that are therefore constant: a video's comment_count, up_count and r_count (always "0") and
 * image_url (always ""), a user's fans count f_count (always 0) and head_image_url (always ""),
 * and the forum page's share counter (starts at 0 on each load; only the page's own
 * add_share_num raises it).
 * API answers: {"result_code", "result_data", "msg"}, 1 = success.
 */
public class CommunityServer implements HttpHandler {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset RAW = Charset.forName("ISO-8859-1");
	private static final int PAGE_SIZE = 10;
	// 玩家等级: id = index + 1
	private static final String[] LEVELS = { "\u65b0\u624b", "\u4f11\u95f2\u73a9\u5bb6",
			"\u8d44\u6df1\u73a9\u5bb6", "\u9ad8\u624b" };

	static class User {
		int uid;
		int sex = 1;
		int nature;
		int fans;
		long birthday;
		String username;
		String password;
		String nick;
		String signature = "";
		String province = "";
		String city = "";
		String area = "";
		String headImageUrl = "";
	}

	static class Video {
		int uid;
		int clicks;
		long size;
		long duration;
		long addTime;
		String vid;
		String appid;
		String title;
		String desc;
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		boolean done() {
			return data.size() == size;
		}
	}

	static class Part {
		String name;
		String filename;
		byte[] data;
	}

	static class Feedback {
		int id;
		int uid;
		String appid;
		String contact;
		String content;
		String agree;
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
		Map<String, String> fields = new LinkedHashMap<String, String>();
		List<Part> files = new ArrayList<Part>();

		String get(String key) {
			String value = fields.get(key);
			return value == null ? "" : value.trim();
		}

		String get(String key, String def) {
			return fields.containsKey(key) ? fields.get(key) : def;
		}

		String need(String key) throws Fail {
			if (get(key).length() == 0) {
				throw new Fail(1001, null);
			}
			return get(key);
		}

		long num(String key) throws Fail {
			try {
				return Long.parseLong(need(key));
			} catch (NumberFormatException e) {
				throw new Fail(1001, null);
			}
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();
	private final SecureRandom random = new SecureRandom();
	private int nextUid = 10001;
	private int nextVid = 1;
	private HttpServer server;
	private ExecutorService executor;

	public static CommunityServer start(int port) throws IOException {
		CommunityServer instance = new CommunityServer();
		instance.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		instance.server.createContext("/", instance);
		instance.executor = Executors.newCachedThreadPool();
		instance.server.setExecutor(instance.executor);
		instance.server.start();
		return instance;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		CommunityServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
		System.out.println("community server stand-in on " + server.url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Req request = parse(exchange);
			if (path.startsWith("/game/community/") || path.startsWith("/v/")) {
				String html = page(path, request, exchange.getRequestHeaders().getFirst("Authorization"));
				if (html == null) {
					send(exchange, 404, "text/html; charset=utf-8", "not found".getBytes(UTF8));
				} else {
					send(exchange, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
				}
			} else if (path.startsWith("/f/")) {
				byte[] file = videoFile(path.substring(3));
				if (file == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
				} else {
					send(exchange, 200, "video/mp4", file);
				}
			} else {
				Object data;
				int code = 1;
				try {
					data = api(path, request);
				} catch (Fail fail) {
					code = fail.code;
					data = fail.data;
				}
				if (code == 404) {
					send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
				} else {
					String out = json(map("result_code", code, "result_data", data, "msg", msg(code)));
					send(exchange, 200, "application/json; charset=utf-8", out.getBytes(UTF8));
				}
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}

	private static String msg(int code) {
		switch (code) {
		case 1:
			return "ok";
		case 1001:
			return "missing or bad parameter";
		case 1003:
			return "no such user";
		case 1004:
			return "wrong password";
		case 1006:
			return "username already taken";
		case 1007:
			return "old password wrong";
		case 1010:
			return "no such video";
		case 1030:
			return "upload offset mismatch";
		default:
			return "error";
		}
	}

	private synchronized Object api(String path, Req request) throws Fail {
		if (path.equals("/user/guest")) {
			request.need("appid");
			User user = new User();
			user.uid = nextUid++;
			user.username = String.valueOf(user.uid);
			user.password = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			user.nick = "guest" + user.uid;
			users.put(user.uid, user);
			return map("uid", user.uid, "username", user.username, "password", user.password, "nick", user.nick);
		} else if (path.equals("/user/login")) {
			String name = request.need("username");
			String password = request.need("password");
			User user = byName(name);
			if (user == null) {
				throw new Fail(1003, null);
			}
			if (!user.password.equals(password)) {
				throw new Fail(1004, null);
			}
			return loginInfo(user);
		} else if (path.equals("/user/sdk_get_user_info")) {
			User user = user(request);
			int clicks = 0;
			for (Video video : userVideos(user.uid)) {
				clicks += video.clicks;
			}
			return map("uid", user.uid, "click_count", clicks, "video_count", userVideos(user.uid).size(),
					"f_count", user.fans, "nick", user.nick, "head_image_url", user.headImageUrl);
		} else if (path.equals("/user/get_user_default_info")) {
			User user = user(request);
			List<Object> levels = new ArrayList<Object>();
			for (int i = 0; i < LEVELS.length; i++) {
				levels.add(map("id", String.valueOf(i + 1), "name", LEVELS[i]));
			}
			return map("user_info", userInfo(user), "level_group", levels);
		} else if (path.equals("/user/save_user_info")) {
			User user = user(request);
			String nick = request.get("nick", user.nick).trim();
			if (nick.length() == 0) {
				throw new Fail(1001, null);
			}
			try {
				int nature = Integer.parseInt(request.get("nature", String.valueOf(user.nature)).trim());
				int sex = Integer.parseInt(request.get("sex", String.valueOf(user.sex)).trim());
				long birthday = Long.parseLong(request.get("birthday", String.valueOf(user.birthday)).trim());
				user.nature = nature;
				user.sex = sex;
				user.birthday = birthday;
			} catch (NumberFormatException e) {
				throw new Fail(1001, null);
			}
			user.nick = nick;
			user.signature = request.get("signature", user.signature);
			user.province = request.get("province", user.province);
			user.city = request.get("city", user.city);
			user.area = request.get("area", user.area);
			return userInfo(user);
		} else if (path.equals("/user/edit_user_info")) {
			String name = request.need("username");
			String password = request.need("password");
			User user = user(request);
			if (!user.password.equals(request.get("old_password"))) {
				throw new Fail(1007, null);
			}
			User other = byName(name);
			if (other != null && other != user) {
				throw new Fail(1006, null);
			}
			user.username = name;
			user.password = password;
			// 客户端把昵称设为用户名（RegisterView），没传 nick 时服务端同样处理
			user.nick = request.get("nick").length() > 0 ? request.get("nick") : name;
			return loginInfo(user);
		} else if (path.equals("/video/get_cloud_video")) {
			User user = user(request);
			long page = request.num("limit");
			if (page < 0) {
				throw new Fail(1001, null);
			}
			List<Video> all = userVideos(user.uid);
			List<Object> list = new ArrayList<Object>();
			for (int i = (int) page * PAGE_SIZE; i < all.size() && list.size() < PAGE_SIZE; i++) {
				Video video = all.get(i);
				long seconds = video.duration / 1000;
				list.add(map("vid", video.vid, "title", video.title, "image_url", "", "video_url", url() + "/f/" + video.vid,
						"share_url", shareUrl(video), "add_time", String.valueOf(video.addTime),
						"duration", String.format("%02d:%02d", seconds / 60, seconds % 60),
						"click_count", String.valueOf(video.clicks),
						"comment_count", "0", "up_count", "0", "r_count", "0"));
			}
			return map("count", all.size(), "list", list);
		} else if (path.equals("/video/upload_init")) {
			User user = user(request);
			Video video;
			if (request.get("vid").length() > 0) {
				video = videos.get(request.get("vid"));
				if (video == null || video.uid != user.uid) {
					throw new Fail(1010, null);
				}
			} else {
				video = new Video();
				video.uid = user.uid;
				video.size = request.num("size");
				video.duration = request.num("duration");
				if (video.size <= 0) {
					throw new Fail(1001, null);
				}
				video.vid = String.valueOf(nextVid++);
				video.appid = request.get("appid");
				video.title = request.get("title");
				video.desc = request.get("desc");
				videos.put(video.vid, video);
			}
			return map("vid", video.vid, "share_url", shareUrl(video), "offset", video.data.size());
		} else if (path.equals("/video/upload_part")) {
			Video video = videos.get(request.need("vid"));
			if (video == null) {
				throw new Fail(1010, null);
			}
			long offset = request.num("offset");
			Part file = file(request, "file");
			if (file == null) {
				throw new Fail(1001, null);
			}
			if (offset != video.data.size()) {
				throw new Fail(1030, map("offset", video.data.size()));
			}
			if (offset + file.data.length > video.size) {
				throw new Fail(1001, null);
			}
			video.data.write(file.data, 0, file.data.length);
			if (video.done()) {
				video.addTime = System.currentTimeMillis() / 1000;
			}
			return map("offset", video.data.size(), "finished", video.done() ? 1 : 0);
		} else if (path.equals("/feedback/send")) {
			Feedback feedback = new Feedback();
			feedback.content = request.get("content");
			feedback.id = feedbacks.size() + 1;
			feedback.appid = request.get("appid");
			feedback.uid = request.get("uid").matches("\\d+") ? Integer.parseInt(request.get("uid")) : 0;
			feedback.contact = request.get("contact");
			feedback.agree = request.get("agree");
			feedback.logs = new ArrayList<Part>();
			for (Part part : request.files) {
				if (part.name.equals("log")) {
					feedback.logs.add(part);
				}
			}
			feedbacks.add(feedback);
			return map("id", feedback.id);
		}
		throw new Fail(404, null);
	}

	private User user(Req request) throws Fail {
		User user;
		try {
			user = users.get(Integer.valueOf(request.need("uid")));
		} catch (NumberFormatException e) {
			throw new Fail(1001, null);
		}
		if (user == null) {
			throw new Fail(1003, null);
		}
		return user;
	}

	private User byName(String name) {
		for (User user : users.values()) {
			if (user.username.equals(name)) {
				return user;
			}
		}
		return null;
	}

	/** Finished uploads of one user, latest started upload first. */
	private List<Video> userVideos(int uid) {
		List<Video> list = new ArrayList<Video>();
		for (Video video : videos.values()) {
			if (video.uid == uid && video.done()) {
				list.add(0, video);
			}
		}
		return list;
	}

	private static Part file(Req request, String name) {
		for (Part part : request.files) {
			if (part.name.equals(name)) {
				return part;
			}
		}
		return null;
	}

	private String shareUrl(Video video) {
		return url() + "/v/" + video.vid;
	}

	private static Map<String, Object> loginInfo(User user) {
		return map("uid", user.uid, "username", user.username, "nick", user.nick, "sex", user.sex,
				"head_image_url", user.headImageUrl);
	}

	private static Map<String, Object> userInfo(User user) {
		return map("uid", String.valueOf(user.uid), "nick", user.nick, "nature", String.valueOf(user.nature),
				"sex", String.valueOf(user.sex), "head_image_url", user.headImageUrl,
				"birthday", String.valueOf(user.birthday), "signature", user.signature,
				"province", user.province, "city", user.city, "area", user.area);
	}

	private synchronized byte[] videoFile(String vid) {
		Video video = videos.get(vid);
		return video == null || !video.done() ? null : video.data.toByteArray();
	}

	/** WAP pages: the forum of an app and the page a share_url opens. */
	private synchronized String page(String path, Req request, String auth) {
		if (path.startsWith("/v/")) {
			Video video = videos.get(path.substring(3));
			if (video == null) {
				return null;
			}
			video.clicks++;
			User owner = users.get(video.uid);
			String player = video.done()
					? "<video controls width=\"100%\" src=\"/f/" + video.vid + "\"></video>"
					: "<p>uploading " + video.data.size() * 100 / video.size + "%</p>";
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(video.title) + "</title></head><body>"
					+ "<h2>" + esc(video.title) + "</h2><p>" + esc(video.desc) + "</p>"
					+ "<p>" + esc(owner.nick) + " &middot; " + video.clicks + " plays</p>"
					+ player
					+ "</body></html>";
		}
		String appId = path.substring("/game/community/".length());
		User me = null;
		if (auth != null) {
			try {
				String credentials = new String(Base64.getMimeDecoder().decode(auth.trim()), UTF8);
				int separator = credentials.indexOf('&');
				User user = separator < 0 ? null : byName(credentials.substring(0, separator));
				if (user != null && user.password.equals(credentials.substring(separator + 1))) {
					me = user;
				}
			} catch (IllegalArgumentException e) {
				me = null;
			}
		}
		StringBuilder items = new StringBuilder();
		List<Video> list = new ArrayList<Video>();
		for (Video video : videos.values()) {
			if (video.done() && appId.equals(video.appid)) {
				list.add(0, video);
			}
		}
		for (Video video : list.subList(0, Math.min(PAGE_SIZE, list.size()))) {
			items.append("<li><a href=\"/v/").append(video.vid).append("\">").append(esc(video.title))
					.append("</a> (").append(video.clicks).append(")</li>");
		}
		String shareText = "Join the " + appId + " community: " + url() + path + "?channel=" + request.get("channel");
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

	private static Req parse(HttpExchange exchange) throws IOException {
		Req request = new Req();
		form(request, exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bodyBytes.write(buffer, 0, n);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(bodyBytes.toByteArray(), RAW);
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String chunk : body.split(java.util.regex.Pattern.quote(boundary))) {
				int headEnd = chunk.indexOf("\r\n\r\n");
				if (headEnd < 0) {
					continue;
				}
				String head = chunk.substring(0, headEnd);
				String data = chunk.substring(headEnd + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
				Part part = new Part();
				part.name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
				part.filename = head.contains("filename=\"")
						? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")
						: null;
				part.data = data.getBytes(RAW);
				if (part.filename == null) {
					request.fields.put(part.name, new String(part.data, UTF8));
				} else {
					request.files.add(part);
				}
			}
		} else {
			form(request, new String(bodyBytes.toByteArray(), UTF8));
		}
		return request;
	}

	private static void form(Req request, String encoded) throws IOException {
		if (encoded == null || encoded.length() == 0) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int separator = pair.indexOf('=');
			if (separator > 0) {
				request.fields.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"),
						URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
			}
		}
	}

	// ---- tiny JSON writer: Map, List, String, Number, null ----

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	private static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			for (Object element : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(element));
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
