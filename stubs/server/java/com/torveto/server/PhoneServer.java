// Stands in for the app's server: POST /phoneserver/<Name> (JSON), GET /img (pictures), GET /buy (buy page)
// and GET of the update file. Data from stubs/server/data.json and stubs/server/img/ under user.dir.
// Beside it, two outside services the app calls: QQ's share service (POST /share/add_share, form fields)
// and the map geocoder (GET /maps/api/geocode/json?latlng=, places from stubs/server/places.json).
package com.torveto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PhoneServer {
	private static final File DIR = new File(System.getProperty("user.dir"), "stubs/server");
	private static final String GOODS = "goodsname goodsid goodstype imageurl goodsbrief youhuiprice starttime endtime width height newsgoods shopid taobaoid goodslable point";
	private static final String SHOP = "imageurl shopdeatil shopid shopname newsnum";
	private static final String USER = "email imei mobile name memo phoneuserid phoneusername age sex";
	private static final double NEAR = 2000; // metres: the geocoder names no place farther off

	private HttpServer http;
	private String host;
	private JSONObject data;
	private JSONArray places;
	private final Map<String, String> phones = new HashMap<>(); // imei -> phone id
	private final Map<String, JSONObject> users = new LinkedHashMap<>(); // phoneuserid -> user
	private final Map<String, Set<String>> favs = new HashMap<>(); // phoneuserid -> shop ids
	private final Map<String, Integer> points = new HashMap<>(); // phone id -> points
	private final Set<String> shared = new HashSet<>(); // "phoneid goodsid" already shared
	public final List<JSONObject> taobaoSteps = Collections.synchronizedList(new ArrayList<>()); // sendtaobaoflag reports taken
	public final List<JSONObject> pageCounts = Collections.synchronizedList(new ArrayList<>()); // Pagecount reports kept
	public final List<JSONObject> qqShares = Collections.synchronizedList(new ArrayList<>()); // add_share requests received
	private int lastId = 10000;

	private static class Fail extends Exception {
		Fail(String m) {
			super(m);
		}
	}

	/** Binds 127.0.0.1 on a free port, loads the data and starts serving. */
	public static PhoneServer start() {
		try {
			PhoneServer s = new PhoneServer();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.host = "127.0.0.1:" + s.port();
			String text = new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), UTF_8);
			// "{start-Nm}" is the time N minutes before this start (pushes are asked for since a day ago)
			long now = System.currentTimeMillis();
			text = java.util.regex.Pattern.compile("\\{start-(\\d+)m\\}").matcher(text)
					.replaceAll(m -> time(new Date(now - Long.parseLong(m.group(1)) * 60000)));
			s.data = new JSONObject(text.replace("{host}", s.host));
			s.places = new JSONArray(new String(Files.readAllBytes(new File(DIR, "places.json").toPath()), UTF_8));
			s.http.createContext("/", s::handle);
			s.http.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String type = "application/json; charset=utf-8";
		int status = 200;
		byte[] out;
		try {
			if (path.startsWith("/phoneserver/")) {
				out = reply(path.substring(13), new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			} else if (path.equals("/share/add_share")) {
				out = addShare(new String(ex.getRequestBody().readAllBytes(), UTF_8)).toString().getBytes(UTF_8);
			} else if (path.equals("/maps/api/geocode/json")) {
				out = geocode(arg(query, "latlng")).toString().getBytes(UTF_8);
			} else if (path.equals("/img")) {
				out = Files.readAllBytes(new File(DIR, "img/" + new File(arg(query, "p")).getName()).toPath());
				type = "image/png";
			} else if (path.equals("/buy")) {
				out = ("<html><body><h1>" + buyTitle(query) + "</h1></body></html>").getBytes(UTF_8);
				type = "text/html; charset=utf-8";
			} else if (path.equals(data.getJSONObject("version").getString("url"))) {
				out = ("update package " + data.getJSONObject("version").getString("softversionname")).getBytes(UTF_8);
				type = "application/vnd.android.package-archive";
			} else {
				throw new Fail("not found");
			}
		} catch (Exception e) {
			status = 404;
			out = "not found".getBytes(UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String reply(String name, String body) {
		try {
			return call(name, name.equals("getServerTime") ? new JSONObject() : new JSONObject(body)).toString();
		} catch (Exception e) {
			String m = e instanceof Fail ? e.getMessage() : "bad request: " + e.getMessage();
			return "{\"flag\":false,\"error\":" + JSONObject.quote(m) + "}";
		}
	}

	private JSONObject call(String n, JSONObject q) throws Exception {
		JSONObject r = new JSONObject().put("flag", true);
		List<JSONObject> l = new ArrayList<>();
		switch (n) {
		case "getServerTime":
			return new JSONObject().put("servertime", time(new Date()));
		case "Pagecount":
			phone(q);
			if (!q.getString("state").matches("[12]")) // 1 enter, 2 leave
				throw new Fail("unknown state");
			pageCounts.add(pick(q, "pagecode state phoneid"));
			return r;
		case "CreatePhoneID": {
			String imei = q.getString("imei"), id = phones.get(imei);
			if (id == null)
				phones.put(imei, id = String.valueOf(++lastId));
			return r.put("outresult", id);
		}
		case "KeepConn":
			phone(q);
			return r;
		case "sendtaobaoflag": {
			phone(q);
			if (!q.getString("goodsid").isEmpty())
				find("goods", "goodsid", q.getString("goodsid"));
			int a = q.getInt("action");
			if (a < 1 || a > 3)
				throw new Fail("unknown action");
			taobaoSteps.add(q);
			return r.put("outresult", "1");
		}
		case "UserShare": {
			String p = phone(q);
			JSONObject g = find("goods", "goodsid", q.getString("goodsid"));
			int pts = shared.add(p + " " + g.getString("goodsid")) ? g.getInt("integral") : 0;
			points.merge(p, pts, Integer::sum);
			return r.put("integral", String.valueOf(pts));
		}
		case "getScanning": {
			String p = phone(q);
			JSONObject g = find("goods", "goodsid", q.getString("goodsid"));
			if (!g.getString("barcode").equals(q.getString("barcode")))
				return r.put("outresult", 0);
			points.merge(p, g.getInt("integral"), Integer::sum);
			return r.put("outresult", 1).put("integral", g.getString("integral"));
		}
		case "get_YouHui": {
			String p = phone(q);
			JSONObject g = find("goods", "goodsid", q.getString("goodsid"));
			return r.put("outresult", 1).put("youhuicode", "YH" + g.getString("goodsid") + "-" + p).put("integral", g.getInt("integral"));
		}
		case "goods_BuyUrl":
			return r.put("buyurl", "http://" + host + "/buy?goodsid=" + find("goods", "goodsid", q.getString("goodsid")).getString("goodsid"));
		case "getTaobaokeURL":
			return r.put("buyurl", "http://" + host + "/buy?taobaoid=" + find("goods", "taobaoid", q.getString("taobaoid")).getString("taobaoid"));
		case "getGoodsdetail": {
			JSONObject g = find("goods", "goodsid", q.getString("goodsid"));
			return copy(r, g, GOODS).put("shopname", find("shops", "shopid", g.getString("shopid")).getString("shopname"));
		}
		case "getGoodsImages": {
			JSONArray a = find("goods", "goodsid", q.getString("goodsid")).getJSONArray("images"), out = new JSONArray();
			for (int i = 0; i < a.length(); i++)
				out.put(new JSONObject().put("imageurl", a.getString(i)));
			return r.put("goods", out);
		}
		case "list_Goods": {
			l = list("goods");
			if (!q.optString("shopid").isEmpty())
				l = where(l, "shopid", find("shops", "shopid", q.getString("shopid")).getString("shopid"));
			if (!q.optString("customid").isEmpty())
				l = where(l, "customid", q.getString("customid"));
			String s = q.optString("sorttype");
			if (s.equals("2"))
				l.sort(Comparator.comparing((JSONObject o) -> o.optString("starttime")).reversed());
			else if (s.equals("3"))
				l.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("hot")).reversed());
			else if (s.equals("4"))
				l.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("youhuiprice")).reversed());
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject g : l)
				out.add(goodsRow(g));
			return page(r, "goods", out, q);
		}
		case "list_Goodsbyrandom": {
			for (JSONObject g : list("goods"))
				if (q.optString("customid").isEmpty() || q.getString("customid").equals(g.getString("customid")))
					l.add(goodsRow(g));
			Collections.shuffle(l, new Random(1));
			return page(r, "goods", l, q);
		}
		case "getListCid":
			for (JSONObject s : q.optString("shopid").isEmpty() ? list("shops") : List.of(find("shops", "shopid", q.getString("shopid"))))
				l.addAll(rows(s, "categories"));
			return r.put("list", new JSONArray(l));
		case "Tbshopbyid":
			return copy(r, find("shops", "shopid", q.getString("shopid")), "taobaobrief taobaoimage taobaourl");
		case "getTbuserList": {
			l = contains(list("shops"), "shopname", q.optString("shopname"));
			if (q.optString("sort").equals("3"))
				l.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("hot")).reversed());
			else if (q.optString("sort").equals("2"))
				l.sort(Comparator.comparing((JSONObject o) -> o.optString("uptime")).reversed());
			return page(r, "shop", map(l, "imageurl shopid shopname"), q);
		}
		case "list_Tbuser": {
			l = contains(list("shops"), "shopname", q.optString("shopname"));
			if (!q.optString("shopid").isEmpty())
				l = where(l, "shopid", q.getString("shopid"));
			String k = q.optString("keyworld").toLowerCase();
			l.removeIf(o -> !(o.optString("shopname") + " " + o.optString("shopdeatil")).toLowerCase().contains(k));
			return page(r, "shop", map(near(l, q, "shopid"), SHOP), q);
		}
		case "list_Branch":
			l = list("branches");
			if (!q.optString("shopid").isEmpty())
				l = where(l, "shopid", find("shops", "shopid", q.getString("shopid")).getString("shopid"));
			return page(r, "branchs", map(near(l, q, "branchid"), "branchid branchname address imageurl lat lon phone point"), q);
		case "list_myCollections":
			for (String id : favs.getOrDefault(q.getString("phoneuserid"), Set.of()))
				l.add(find("shops", "shopid", id));
			return page(r, "shop", map(l, SHOP), q);
		case "members_myCollections": {
			Set<String> f = favs.computeIfAbsent(q.getString("phoneuserid"), k -> new LinkedHashSet<>());
			JSONArray u = q.getJSONArray("updatelist");
			for (int i = 0; i < u.length(); i++) {
				String id = find("shops", "shopid", u.getJSONObject(i).getString("targetid")).getString("shopid");
				if (u.getJSONObject(i).getInt("action") == 0)
					f.add(id);
				else
					f.remove(id);
			}
			return r.put("outresult", "1");
		}
		case "getBrandPromotion":
			return r.put("list", new JSONArray(where(list("promotions"), "userid", find("shops", "shopid", q.getString("shopid")).getString("shopid"))));
		case "getProjecttbuserList":
			return page(r, "list", list("promotions"), q);
		case "getProjectList":
			return page(r, "list", map(list("magazines"), "projectname projectid imageurl uptime"), q);
		case "getProjectById":
			return page(r, "list", rows(find("magazines", "projectid", q.getString("projectid")), "pages"), q);
		case "getProjectTGL":
			return page(r, "list", list("ads"), q);
		case "getPush":
			for (JSONObject p : list("pushs"))
				if (p.getString("datetime").compareTo(q.getString("date")) > 0)
					l.add(p);
			l.sort(Comparator.comparing((JSONObject o) -> o.optString("datetime")).reversed());
			return page(r, "pushs", l, q);
		case "list_wifilist":
			for (JSONObject w : list("labels")) {
				JSONObject b = find("branches", "branchid", w.getString("branchid")), s = find("shops", "shopid", b.getString("shopid"));
				if (w.getString("datetime").compareTo(q.optString("date")) > 0 && (q.optString("cityid").isEmpty() || q.getString("cityid").equals(b.getString("cityid"))))
					l.add(pick(w, "ssid flag integral dbm datetime isrom").put("userid", s.getString("shopid")).put("compony", s.getString("shopname")).put("branchname", b.getString("branchname")));
			}
			return page(r, "wifis", l, q);
		case "ShopLabel": {
			String macs = decrypt(q.getString("mac")).toLowerCase();
			for (JSONObject w : list("labels"))
				if (macs.contains(w.getString("bssid").toLowerCase()))
					l.add(pick(w, "branchid flag integral dbm").put("branchName", find("branches", "branchid", w.getString("branchid")).getString("branchname")));
			return r.put("shops", new JSONArray(l));
		}
		case "PhoneVersion": {
			JSONObject v = data.getJSONObject("version");
			boolean newer = Integer.parseInt(q.getString("softversionname").trim()) < v.getInt("softversionname");
			return r.put("resule", newer ? 1 : 0).put("softversionname", v.getString("softversionname")).put("url", newer ? v.getString("url") : "");
		}
		case "register_TbPhoneUser": {
			if (user(q.getString("username")) != null)
				throw new Fail("username taken");
			String id = String.valueOf(++lastId);
			users.put(id, copy(new JSONObject(), q, "email imei mobile name memo age sex phoneid password").put("phoneuserid", id).put("phoneusername", q.getString("username")));
			return r.put("outresult", id);
		}
		case "Phone_Login": {
			JSONObject u = user(q.getString("username"));
			if (u == null)
				throw new Fail("3");
			if (!u.getString("password").equals(q.getString("password")))
				throw new Fail("wrong password");
			u.put("phoneid", q.getString("phoneid"));
			return r.put("outresult", u.getString("phoneuserid"));
		}
		case "get_TbPhoneUser": {
			JSONObject u = account(q);
			int t = points.getOrDefault(u.optString("phoneid"), 0);
			return r.put("phoneuser", new JSONArray().put(pick(u, USER).put("lv", 1 + t / 100).put("exp", t).put("totalintegral", t)));
		}
		case "update_TbPhoneUser":
			copy(account(q), q, "imei mobile name email password").put("phoneusername", q.getString("username"));
			return r.put("outresult", "1");
		case "modifyPwd_TbPhoneUser": {
			JSONObject u = account(q);
			if (!u.getString("password").equals(q.getString("oldpassword")))
				throw new Fail("wrong password");
			u.put("password", q.getString("newpassword"));
			return r.put("outresult", "1");
		}
		case "memberscode":
			return r.put("url", "http://" + host + "/buy?invite=" + phone(q));
		default:
			throw new Fail("unknown name " + n);
		}
	}

	/**
	 * QQ's share service: keeps each request's fields; ret 0 when it carries an access token, an openid and the
	 * text (summary), one of the codes the app takes as "sign in again" when the token or openid is missing.
	 */
	private JSONObject addShare(String body) throws Exception {
		JSONObject q = new JSONObject();
		for (String kv : body.split("&"))
			if (kv.indexOf('=') > 0)
				q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
		qqShares.add(q);
		if (q.optString("access_token").isEmpty())
			return new JSONObject().put("ret", 100014).put("msg", "no access token");
		if (q.optString("openid").isEmpty())
			return new JSONObject().put("ret", 100016).put("msg", "no openid");
		if (q.optString("summary").isEmpty())
			return new JSONObject().put("ret", 1).put("msg", "no text");
		return new JSONObject().put("ret", 0).put("msg", "ok").put("share_id", String.valueOf(qqShares.size()));
	}

	/**
	 * The map geocoder: the address of the nearest place within NEAR metres of "lat,lng", as one result whose
	 * address_components run from the smallest part to the largest; no result when no place is that near.
	 */
	private JSONObject geocode(String latlng) throws Exception {
		double lat = Double.parseDouble(latlng.split(",")[0]), lon = Double.parseDouble(latlng.split(",")[1]), best = NEAR;
		JSONArray results = new JSONArray();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double m = meters(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
			if (m <= best) {
				best = m;
				JSONArray parts = p.getJSONArray("address"), c = new JSONArray();
				for (int j = 0; j < parts.length(); j++)
					c.put(new JSONObject().put("long_name", parts.getString(j)));
				results = new JSONArray().put(new JSONObject().put("address_components", c));
			}
		}
		// Unlike the public geocoding service at this path, this reply has no status field. That
		// service also gives each address component a short_name and types, while this reply gives
		// only long_name, and it never returns more than one result.
		return new JSONObject().put("results", results);
	}

	// ---- helpers ----

	/** A goods row with its shop's name. */
	private JSONObject goodsRow(JSONObject g) throws Exception {
		return pick(g, GOODS).put("shopname", find("shops", "shopid", g.getString("shopid")).getString("shopname"));
	}

	/** The request's phoneid, which must be one CreatePhoneID handed out. */
	private String phone(JSONObject q) throws Exception {
		String id = q.getString("phoneid");
		if (!phones.containsValue(id))
			throw new Fail("unknown phoneid");
		return id;
	}

	private JSONObject user(String username) throws Exception {
		for (JSONObject u : users.values())
			if (u.getString("phoneusername").equals(username))
				return u;
		return null;
	}

	private JSONObject account(JSONObject q) throws Exception {
		JSONObject u = users.get(q.getString("phoneuserid"));
		if (u == null)
			throw new Fail("unknown phoneuserid");
		return u;
	}

	private List<JSONObject> list(String key) throws Exception {
		return rows(data, key);
	}

	private static List<JSONObject> rows(JSONObject o, String key) throws Exception {
		JSONArray a = o.getJSONArray(key);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private JSONObject find(String table, String key, String value) throws Exception {
		List<JSONObject> l = where(list(table), key, value);
		if (l.isEmpty())
			throw new Fail("unknown " + key + " " + value);
		return l.get(0);
	}

	private static List<JSONObject> where(List<JSONObject> l, String key, String value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : l)
			if (value.equals(o.optString(key)))
				out.add(o);
		return out;
	}

	private static List<JSONObject> contains(List<JSONObject> l, String key, String part) {
		l.removeIf(o -> !o.optString(key).toLowerCase().contains(part.toLowerCase()));
		return l;
	}

	private static JSONObject copy(JSONObject to, JSONObject from, String keys) throws Exception {
		for (String k : keys.split(" "))
			to.putOpt(k, from.opt(k));
		return to;
	}

	private static JSONObject pick(JSONObject from, String keys) throws Exception {
		return copy(new JSONObject(), from, keys);
	}

	private static List<JSONObject> map(List<JSONObject> l, String keys) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : l)
			out.add(pick(o, keys));
		return out;
	}

	/** Puts page pagenumber (from 1) of pagesize rows under key, with the pager fields. */
	private static JSONObject page(JSONObject r, String key, List<JSONObject> l, JSONObject q) throws Exception {
		int ps = q.optInt("pagesize", 10), pn = q.optInt("pagenumber", 1);
		if (ps < 1)
			ps = 10;
		if (pn < 1)
			pn = 1;
		JSONArray a = new JSONArray();
		for (int i = (pn - 1) * ps; i < Math.min(l.size(), pn * ps); i++)
			a.put(l.get(i));
		return r.put("pagecount", (l.size() + ps - 1) / ps).put("pagenumber", pn).put("pagesize", ps).put("resultscount", l.size()).put(key, a);
	}

	/**
	 * Rows whose nearest branch (branches with the same value of key) is within q's radio (metres) of q's lat/lon,
	 * nearest first. No radio (or 0): no limit. No usable lat/lon: all rows in data order.
	 */
	private List<JSONObject> near(List<JSONObject> l, JSONObject q, String key) throws Exception {
		double lat, lon, radio = q.optDouble("radio", 0);
		try {
			lat = Double.parseDouble(q.getString("lat"));
			lon = Double.parseDouble(q.getString("lon"));
		} catch (Exception e) {
			return l;
		}
		Map<JSONObject, Double> d = new HashMap<>();
		for (JSONObject o : l) {
			double m = Double.MAX_VALUE;
			for (JSONObject b : where(list("branches"), key, o.getString(key)))
				m = Math.min(m, meters(lat, lon, b.getDouble("lat"), b.getDouble("lon")));
			if (!(radio > 0) || m <= radio)
				d.put(o, m);
		}
		List<JSONObject> out = new ArrayList<>(d.keySet());
		out.sort(Comparator.comparingDouble(d::get));
		return out;
	}

	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Undoes com.torveto.util.iqsecurt.getEncryptData: AES/ECB/PKCS5Padding, fixed key, Base64. */
	private static String decrypt(String s) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("IQksKey_20121201".getBytes(UTF_8), "AES"));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), UTF_8);
	}

	private static String time(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static String arg(String query, String key) {
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(key + "="))
					return kv.substring(key.length() + 1);
		return null;
	}

	private String buyTitle(String query) throws Exception {
		if (arg(query, "goodsid") != null)
			return find("goods", "goodsid", arg(query, "goodsid")).getString("goodsname");
		if (arg(query, "taobaoid") != null)
			return find("goods", "taobaoid", arg(query, "taobaoid")).getString("goodsname");
		if (arg(query, "shopid") != null)
			return find("shops", "shopid", arg(query, "shopid")).getString("shopname");
		return "Shop";
	}
}
