// 本地替身：应用真正的后台服务器在这里拿不到，这是照着应用里的调用方写的一个小型本地替身。
// Local stand-in for the app's backend server, which can't be had here: a JDK HttpServer on
// 127.0.0.1 answering POST /api/<endpoint> (form-urlencoded UTF-8) from stubs/backend/seed.json,
// and serving GET /images/<path> and /pages/<name>.html.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台替身。数据全在内存里（seed.json 加上运行中的改动），reset() 重新读种子数据。
 * 回复格式：{"state":"0","msg":"...","data":...}；"0" 成功，"1" 请求不对（缺参数、格式错、用户不存在）。
 */
public class BackendServer {

	/** tryGetWelfare / hitEgg 每次抽中的概率 */
	public double winChance;
	/** 每个用户每天摇一摇、砸金蛋各有几次机会 */
	public int dailyChances;
	/** userFindPassword 对同一手机号再次发码的最短间隔（毫秒），期间回 state "2" */
	public long codeIntervalMillis = 30000;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final File dir;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Random random = new Random();
	private JSONObject db;
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Long> codeTimes = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, Integer> tries = new HashMap<>();
	private int nextId;

	/** 请求不对：回 state "1" 和 msg */
	private static class Bad extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Bad(String msg) {
			super(msg);
		}
	}

	private BackendServer(int port) throws IOException {
		dir = new File(System.getProperty("backend.dir", "stubs/backend"));
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** 读 seed.json（backend.dir，默认 stubs/backend），在 127.0.0.1:port 上开始服务；port 0 取空闲端口 */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in: " + e, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** 重新读种子数据，清掉验证码、上传的头像、当天的抽奖次数，概率和次数回到设置值 */
	public synchronized void reset() {
		try {
			db = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in: cannot read " + new File(dir, "seed.json") + ": " + e, e);
		}
		codes.clear();
		codeTimes.clear();
		uploads.clear();
		tries.clear();
		winChance = Double.parseDouble(System.getProperty("backend.winChance", "0.5"));
		dailyChances = Integer.getInteger("backend.dailyChances", 3);
		nextId = 1000;
	}

	/** 最后一次发给该手机号的短信验证码，没有则 null */
	public synchronized String lastCode(String telephone) {
		return codes.get(telephone);
	}

	/** 该用户存储内容的副本，没有则 null */
	public synchronized JSONObject user(String telephone) {
		JSONObject u = findUser(telephone);
		try {
			return u == null ? null : new JSONObject(u.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 活的数据（种子加改动），例如测试改 lottery_period；只在两次请求之间改 */
	public synchronized JSONObject data() {
		return db;
	}

	public static void main(String[] args) {
		int port = Integer.getInteger("backend.port", 18080);
		final BackendServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("[backend] stand-in running on http://127.0.0.1:" + port + "/api/  (images: /images/, pages: /pages/)");
		System.out.println("[backend] demo account: 13800138000 / abc123 (not activated: 13800138002, disabled: 13800138003, same password)");
		System.out.println("[backend] SMS codes are printed here; Ctrl-C stops");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				api(ex, path.substring(5));
			} else if (path.startsWith("/images/") && !path.contains("..")) {
				byte[] bytes;
				synchronized (this) {
					bytes = uploads.get(path.substring(8));
				}
				File f = new File(dir, "images/" + path.substring(8));
				if (bytes == null && f.isFile()) {
					bytes = Files.readAllBytes(f.toPath());
				}
				if (bytes == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
				}
			} else if (path.startsWith("/pages/") && path.endsWith(".html")) {
				JSONObject page;
				synchronized (this) {
					page = db.getJSONObject("pages").optJSONObject(path.substring(7, path.length() - 5));
				}
				if (page == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.optString("title")
							+ "</title></head><body><h1>" + page.optString("title") + "</h1><p>" + page.optString("text")
							+ "</p></body></html>";
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String endpoint) throws Exception {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		try {
			form(ex.getRequestURI().getRawQuery(), p);
			form(body, p);
		} catch (IllegalArgumentException e) {
			p = null; // need()/opt() 回 state "1"
		}
		JSONObject out;
		synchronized (this) {
			try {
				out = call(endpoint, p);
			} catch (Bad b) {
				out = reply("1", b.getMessage(), null);
			}
		}
		if (out == null) {
			send(ex, 404, "text/plain", ("unknown endpoint " + endpoint).getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println("[backend] " + endpoint + " " + (p == null ? "(malformed)" : p.keySet()) + " -> " + out.optString("state") + " " + out.optString("msg"));
		send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JSONObject call(String ep, Map<String, String> p) throws Exception {
		switch (ep) {
		case "userLogin": return userLogin(p);
		case "getPhoneCode": return getPhoneCode(p);
		case "userRegister": return userRegister(p);
		case "perfectUserInfo": return perfectUserInfo(p);
		case "updateUserHead": return updateUserHead(p);
		case "userFindPassword": return userFindPassword(p);
		case "userSetPassword": return userSetPassword(p);
		case "userChangePassword": return userChangePassword(p);
		case "getUserInfo": return getUserInfo(p);
		case "getHomeSlider": return slides("home_sliders");
		case "getLifeSlider": return slides("life_sliders");
		case "isTimeForLottery": return inLotteryPeriod() ? reply("0", "活动进行中", null) : reply("1", "活动未开始", null);
		case "getCouponList": return getCouponList(p);
		case "getCouponDetail": return getCouponDetail(p);
		case "getCoupon": return getCoupon(p);
		case "getLotteryList": return welfareList(p, "1");
		case "getWelfareList": return welfareList(p, "2");
		case "getEggsList": return welfareList(p, "3");
		case "getWelfareDetail": return getWelfareDetail(p);
		case "drawALottery": return drawALottery(p);
		case "tryGetWelfare": return tryGetWelfare(p);
		case "hitEgg": return hitEgg(p);
		case "getLifeServiceList": return page(p, rows(db.getJSONArray("life_services")));
		case "getGoodsList": return getGoodsList(p);
		case "getGoodsDetail": return getGoodsDetail(p);
		case "getBusinessDetail": return getBusinessDetail(p);
		case "submitOrder": return submitOrder(p);
		case "getUserWelfareList": return userHoldings(p, "welfare");
		case "getUserCouponList": return userHoldings(p, "coupons");
		case "getUserGoodsList": return getUserGoodsList(p);
		case "getUserWelfareDetail": return userHoldingDetail(p, "welfare");
		case "getUserCouponDetail": return userHoldingDetail(p, "coupons");
		case "getUserGoodsDetail": return getUserGoodsDetail(p);
		case "getUserAddress": return getUserAddress(p);
		case "addUserAddress": return addUserAddress(p);
		case "updateUserAddress": return updateUserAddress(p);
		case "deleteUserAddress": return deleteUserAddress(p);
		case "getSystemNoticeList": return getSystemNoticeList(p);
		case "isOutNotice": return isOutNotice(p);
		case "feedback": return feedback(p);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- 账号

	private JSONObject userLogin(Map<String, String> p) throws Exception {
		JSONObject u = findUser(need(p, "telephone"));
		if (u == null || !u.optString("password").equalsIgnoreCase(need(p, "password"))) {
			return reply("4", "手机号或密码错误", null);
		}
		if ("inactive".equals(u.optString("status"))) {
			return reply("2", "用户尚未激活", null);
		}
		if ("disabled".equals(u.optString("status"))) {
			return reply("3", "用户被禁用", null);
		}
		return reply("0", "登录成功", userInfo(u));
	}

	/** 注册时发验证码：新号或未激活的号存为未激活用户（带密码），已注册的号回 "2" */
	private JSONObject getPhoneCode(Map<String, String> p) throws Exception {
		String tel = mobile(need(p, "telephone"));
		String password = need(p, "password");
		JSONObject u = findUser(tel);
		if (u != null && !"inactive".equals(u.optString("status"))) {
			return reply("2", "手机号已被注册", null);
		}
		if (u == null) {
			u = new JSONObject().put("telephone", tel).put("nickname", "").put("sex", "").put("coin", "0")
					.put("head", "").put("welfare", new JSONArray()).put("coupons", new JSONArray())
					.put("orders", new JSONArray()).put("addresses", new JSONArray()).put("joined", new JSONArray())
					.put("read_notices", new JSONArray());
			db.getJSONArray("users").put(u);
		}
		u.put("status", "inactive").put("password", password.toLowerCase());
		sendCode(tel);
		return reply("0", "验证码已发送", null);
	}

	private JSONObject userRegister(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		String code = need(p, "code");
		JSONObject u = findUser(tel);
		if (u != null && !"inactive".equals(u.optString("status"))) {
			return reply("3", "手机号已注册", null);
		}
		if (u == null || !code.equals(codes.get(tel))) {
			return reply("2", "验证码错误", null);
		}
		codes.remove(tel);
		u.put("status", "active");
		return reply("0", "注册成功", userInfo(u));
	}

	private JSONObject perfectUserInfo(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		String nickname = opt(p, "nickname", "");
		String sex = opt(p, "sex", "");
		if (nickname.isEmpty() && sex.isEmpty()) {
			throw new Bad("缺少参数 nickname");
		}
		JSONObject u = findUser(tel);
		if (u == null) {
			return reply("2", "更新失败：用户不存在", null);
		}
		if (!nickname.isEmpty()) {
			u.put("nickname", nickname);
		}
		if (!sex.isEmpty()) {
			u.put("sex", sex);
		}
		return reply("0", "更新成功", userInfo(u));
	}

	/** headfile：Base64 的 JPEG；存在内存里，头像为 images/head/<telephone>.jpg */
	private JSONObject updateUserHead(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(need(p, "headfile"));
		} catch (IllegalArgumentException e) {
			throw new Bad("headfile 不是 Base64");
		}
		JSONObject u = findUser(tel);
		if (u == null || bytes.length == 0) {
			return reply("2", "更新失败", null);
		}
		String head = "head/" + tel + ".jpg";
		uploads.put(head, bytes);
		u.put("head", head);
		return reply("0", "头像已更新", new JSONObject().put("head", head));
	}

	/** 找回密码发码：未注册（或未激活）"4"，两次间隔不到 codeIntervalMillis 回 "2" */
	private JSONObject userFindPassword(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		JSONObject u = findUser(tel);
		if (u == null || "inactive".equals(u.optString("status"))) {
			return reply("4", "手机号错误", null);
		}
		Long last = codeTimes.get(tel);
		if (last != null && System.currentTimeMillis() - last < codeIntervalMillis) {
			return reply("2", "请求过于频繁", null);
		}
		sendCode(tel);
		return reply("0", "验证码已发送", null);
	}

	private JSONObject userSetPassword(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		String password = need(p, "password");
		String code = need(p, "code");
		JSONObject u = findUser(tel);
		if (u == null || "inactive".equals(u.optString("status"))) {
			return reply("3", "修改失败：手机号未注册", null);
		}
		if (!code.equals(codes.get(tel))) {
			return reply("2", "验证码错误", null);
		}
		codes.remove(tel);
		u.put("password", password.toLowerCase());
		return reply("0", "密码已重置", null);
	}

	private JSONObject userChangePassword(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		String oldPassword = need(p, "oldPassword");
		String newPassword = need(p, "newPassword");
		if (!u.optString("password").equalsIgnoreCase(oldPassword)) {
			return reply("2", "原密码错误", null);
		}
		u.put("password", newPassword.toLowerCase());
		return reply("0", "修改成功", null);
	}

	private JSONObject getUserInfo(Map<String, String> p) throws Exception {
		JSONObject u = findUser(need(p, "telephone"));
		return u == null ? reply("2", "数据异常", null) : reply("0", "ok", userInfo(u));
	}

	private JSONObject userInfo(JSONObject u) throws Exception {
		String head = u.optString("head");
		return new JSONObject().put("telephone", u.optString("telephone")).put("nickname", u.optString("nickname"))
				.put("sex", u.optString("sex")).put("coin", u.optString("coin", "0"))
				.put("head", head.isEmpty() ? "head/default.png" : head);
	}

	private void sendCode(String tel) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(tel, code);
		codeTimes.put(tel, System.currentTimeMillis());
		System.out.println("[backend] SMS code for " + tel + ": " + code);
	}

	// ---------------------------------------------------------------- 首页、生活

	private JSONObject slides(String key) {
		JSONArray a = db.optJSONArray(key);
		return a == null || a.length() == 0 ? reply("2", "暂无数据", new JSONArray()) : reply("0", "ok", a);
	}

	private boolean inLotteryPeriod() {
		JSONObject period = db.optJSONObject("lottery_period");
		String now = now();
		return period != null && now.compareTo(period.optString("start")) >= 0 && now.compareTo(period.optString("end")) <= 0;
	}

	// ---------------------------------------------------------------- 优惠券

	private JSONObject getCouponList(Map<String, String> p) throws Exception {
		JSONObject u = findUser(opt(p, "telephone", ""));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : rows(db.getJSONArray("coupons"))) {
			JSONObject b = business(c.optString("bus_id"));
			out.add(new JSONObject().put("coupon_id", c.optString("coupon_id")).put("name", c.optString("name"))
					.put("busname", b.optString("name")).put("logo", c.optString("logo")).put("tag", c.optString("tag"))
					.put("qty", c.optString("qty")).put("publish_time", c.optString("publish_time"))
					.put("effective_datetime", c.optString("effective_datetime"))
					.put("failure_datetime", c.optString("failure_datetime"))
					.put("exist", holding(u, "coupons", "coupon_id", c.optString("coupon_id")) == null ? "0" : "1"));
		}
		// 一张券都没有时回 "0" 和空列表：优惠券页据此显示“暂无优惠券”（"2" 它不作处理）
		return out.isEmpty() ? reply("0", "暂无优惠券", new JSONArray()) : page(p, out);
	}

	private JSONObject getCouponDetail(Map<String, String> p) throws Exception {
		JSONObject c = find(db.getJSONArray("coupons"), "coupon_id", need(p, "couponid"));
		if (c == null) {
			return reply("2", "优惠券不存在", null);
		}
		JSONObject u = findUser(opt(p, "telephone", ""));
		JSONObject d = withBusiness(new JSONObject(c.toString()), c.optString("bus_id"));
		d.put("exist", holding(u, "coupons", "coupon_id", c.optString("coupon_id")) == null ? "0" : "1");
		return reply("0", "ok", d);
	}

	/** 领券：每人一张，"2" 已领取，"3" 领取失败（领完、过期、用户不存在） */
	private JSONObject getCoupon(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		JSONObject c = find(db.getJSONArray("coupons"), "coupon_id", need(p, "coupon_id"));
		JSONObject u = findUser(tel);
		if (u == null || c == null) {
			return reply("3", u == null ? "领取失败：用户不存在" : "领取失败：优惠券不存在", null);
		}
		if (holding(u, "coupons", "coupon_id", c.optString("coupon_id")) != null) {
			return reply("2", "该优惠券已领取", null);
		}
		if (c.optInt("qty") <= 0) {
			return reply("3", "领取失败：已领完", null);
		}
		if (now().compareTo(c.optString("failure_datetime")) > 0) {
			return reply("3", "领取失败：已过期", null);
		}
		c.put("qty", String.valueOf(c.optInt("qty") - 1));
		String code = consumerCode();
		u.getJSONArray("coupons").put(new JSONObject().put("coupon_id", c.optString("coupon_id"))
				.put("consumer_code", code).put("state", "0").put("time", now()));
		return reply("0", "领取成功", new JSONObject().put("coupon_id", c.optString("coupon_id")).put("consumer_code", code));
	}

	// ---------------------------------------------------------------- 抽奖、福利、金蛋（welfare 的 type 1/2/3）

	private JSONObject welfareList(Map<String, String> p, String type) throws Exception {
		JSONObject u = findUser(opt(p, "telephone", ""));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject w : rows(db.getJSONArray("welfare"))) {
			if (type.equals(w.optString("type"))) {
				out.add(welfareRow(w, u));
			}
		}
		return page(p, out);
	}

	/** exist："0" 未参与（抽奖）/ 未拥有（福利、奖品），"1" 已参与 / 已拥有 */
	private JSONObject welfareRow(JSONObject w, JSONObject u) throws Exception {
		String welid = w.optString("welid");
		boolean exist = "1".equals(w.optString("type")) ? joined(u, welid) : holding(u, "welfare", "welid", welid) != null;
		return new JSONObject().put("welid", welid).put("type", w.optString("type")).put("name", w.optString("name"))
				.put("logo", w.optString("logo")).put("value", w.optString("value")).put("qty", w.optString("qty"))
				.put("remaining_qty", w.optString("remaining_qty")).put("count", w.optString("count", "0"))
				.put("publish_time", w.optString("publish_time")).put("empty_time", w.optString("empty_time"))
				.put("exist", exist ? "1" : "0");
	}

	private JSONObject getWelfareDetail(Map<String, String> p) throws Exception {
		JSONObject w = find(db.getJSONArray("welfare"), "welid", need(p, "welid"));
		if (w == null) {
			return reply("3", "福利不存在", null);
		}
		JSONObject d = welfareRow(w, findUser(opt(p, "telephone", "")));
		for (String k : new String[] { "detail", "rules", "method", "use_method", "effective_datetime", "failure_datetime" }) {
			d.put(k, w.optString(k));
		}
		return reply("0", "ok", withBusiness(d, w.optString("bus_id")));
	}

	/** 参与抽奖：每人一次，"2" 已参与，"3" 参与失败 */
	private JSONObject drawALottery(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		JSONObject w = find(db.getJSONArray("welfare"), "welid", need(p, "welid"));
		JSONObject u = findUser(tel);
		if (u == null || w == null || !"1".equals(w.optString("type"))) {
			return reply("3", u == null ? "参与失败：用户不存在" : "参与失败：抽奖不存在", null);
		}
		if (joined(u, w.optString("welid"))) {
			return reply("2", "已参与该抽奖", null);
		}
		if (!inLotteryPeriod()) {
			return reply("3", "参与失败：活动未开始", null);
		}
		u.getJSONArray("joined").put(w.optString("welid"));
		w.put("count", String.valueOf(w.optInt("count") + 1));
		return reply("0", "参与成功", new JSONObject().put("count", w.optString("count")));
	}

	/** 摇一摇："0" 抢到，"2" 已拥有，"3" 没摇中，"4" 已抢光，"7" 今天机会用完 */
	private JSONObject tryGetWelfare(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		JSONObject w = find(db.getJSONArray("welfare"), "welid", need(p, "welid"));
		if (w == null || !"2".equals(w.optString("type"))) {
			throw new Bad("福利不存在");
		}
		if (holding(u, "welfare", "welid", w.optString("welid")) != null) {
			return reply("2", "已拥有该福利", null);
		}
		if (w.optInt("remaining_qty") <= 0) {
			return reply("4", "福利已被抢光", null);
		}
		if (!useChance("shake", u)) {
			return reply("7", "机会已用光，明天再来试试手气吧", null);
		}
		if (random.nextDouble() >= winChance) {
			return reply("3", "差一点就抢到这个福利了", null);
		}
		String code = win(u, w);
		return reply("0", "恭喜抢到福利", new JSONObject().put("welid", w.optString("welid")).put("consumer_code", code));
	}

	/** 砸金蛋：在有剩余、还没拥有的奖品里随机抽；"0" 中奖（msg 为奖品 welid），"" 能中的都已拥有，"3" 没中，"4" 已抢光，"7" 机会用完 */
	private JSONObject hitEgg(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		List<JSONObject> left = new ArrayList<>();
		List<JSONObject> candidates = new ArrayList<>();
		for (JSONObject w : rows(db.getJSONArray("welfare"))) {
			if ("3".equals(w.optString("type")) && w.optInt("remaining_qty") > 0) {
				left.add(w);
				if (holding(u, "welfare", "welid", w.optString("welid")) == null) {
					candidates.add(w);
				}
			}
		}
		if (left.isEmpty()) {
			return reply("4", "福利已被抢光", null);
		}
		if (candidates.isEmpty()) {
			return reply("", "已砸过金蛋", null);
		}
		if (!useChance("egg", u)) {
			return reply("7", "机会已用光，明天再来试试手气吧", null);
		}
		if (random.nextDouble() >= winChance) {
			return reply("3", "差一点就抢到这个福利了", null);
		}
		JSONObject w = candidates.get(random.nextInt(candidates.size()));
		String code = win(u, w);
		return reply("0", w.optString("welid"), new JSONObject().put("welid", w.optString("welid")).put("consumer_code", code));
	}

	private boolean useChance(String game, JSONObject u) {
		String key = game + "|" + u.optString("telephone") + "|" + LocalDate.now();
		int used = tries.getOrDefault(key, 0);
		if (used >= dailyChances) {
			return false;
		}
		tries.put(key, used + 1);
		return true;
	}

	private String win(JSONObject u, JSONObject w) throws Exception {
		int left = w.optInt("remaining_qty") - 1;
		w.put("remaining_qty", String.valueOf(left));
		if (left == 0) {
			w.put("empty_time", now());
		}
		String code = consumerCode();
		u.getJSONArray("welfare").put(new JSONObject().put("welid", w.optString("welid")).put("consumer_code", code)
				.put("state", "0").put("time", now()));
		return code;
	}

	// ---------------------------------------------------------------- 商品、商家、订单

	private JSONObject getGoodsList(Map<String, String> p) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject g : rows(db.getJSONArray("goods"))) {
			out.add(new JSONObject().put("id", g.optString("id")).put("name", g.optString("name"))
					.put("logo", g.optString("logo")).put("description", g.optString("description"))
					.put("price", g.optString("price")).put("value", g.optString("value"))
					.put("address", business(g.optString("bus_id")).optString("address")));
		}
		return page(p, out);
	}

	private JSONObject getGoodsDetail(Map<String, String> p) throws Exception {
		JSONObject g = find(db.getJSONArray("goods"), "id", need(p, "goodid"));
		return g == null ? reply("3", "商品不存在", null)
				: reply("0", "ok", withBusiness(new JSONObject(g.toString()), g.optString("bus_id")));
	}

	private JSONObject getBusinessDetail(Map<String, String> p) throws Exception {
		JSONObject b = find(db.getJSONArray("businesses"), "id", need(p, "id"));
		return b == null ? reply("2", "商家不存在", null) : reply("0", "ok", b);
	}

	/** 下单：未付款订单（state_num "0"），总价 = 单价 × 数量；"2" 下单失败 */
	private JSONObject submitOrder(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		String goodsId = need(p, "goods_id");
		int num = num(p, "num", -1);
		if (num < 1) {
			throw new Bad("缺少参数 num");
		}
		JSONObject u = findUser(tel);
		JSONObject g = find(db.getJSONArray("goods"), "id", goodsId);
		if (u == null || g == null) {
			return reply("2", u == null ? "下单失败：用户不存在" : "下单失败：商品不存在", null);
		}
		BigDecimal single = new BigDecimal(g.optString("price", "0")).setScale(2, RoundingMode.HALF_UP);
		JSONObject order = new JSONObject().put("order_id", String.valueOf(nextId++)).put("goods_id", goodsId)
				.put("num", String.valueOf(num)).put("single_price", single.toPlainString())
				.put("price", single.multiply(BigDecimal.valueOf(num)).toPlainString()).put("state_num", "0")
				.put("time", now()).put("consumer_code", "");
		u.getJSONArray("orders").put(order);
		return reply("0", "下单成功", new JSONObject().put("order_id", order.optString("order_id")).put("num", order.optString("num"))
				.put("price", order.optString("price")).put("single_price", order.optString("single_price"))
				.put("time", order.optString("time")));
	}

	private static final String[] ORDER_STATES = { "待付款", "待消费", "已消费" };

	private JSONObject getUserGoodsList(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : newestFirst(u.getJSONArray("orders"))) {
			JSONObject g = find(db.getJSONArray("goods"), "id", o.optString("goods_id"));
			int s = o.optInt("state_num");
			out.add(new JSONObject().put("order_id", o.optString("order_id")).put("goodid", o.optString("goods_id"))
					.put("name", g == null ? "" : g.optString("name")).put("logo", g == null ? "" : g.optString("logo"))
					.put("order_time", o.optString("time")).put("number", o.optString("num"))
					.put("single_price", o.optString("single_price")).put("price", o.optString("price"))
					.put("state_num", o.optString("state_num")).put("state", s >= 0 && s < ORDER_STATES.length ? ORDER_STATES[s] : ""));
		}
		return page(p, out);
	}

	private JSONObject getUserGoodsDetail(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		JSONObject o = find(u.getJSONArray("orders"), "order_id", need(p, "orderid"));
		JSONObject g = o == null ? null : find(db.getJSONArray("goods"), "id", o.optString("goods_id"));
		if (g == null) {
			return reply("3", "订单不存在", null);
		}
		JSONObject d = new JSONObject().put("order_id", o.optString("order_id")).put("id", g.optString("id"))
				.put("name", g.optString("name")).put("logo", g.optString("logo"))
				.put("consumer_code", o.optString("consumer_code")).put("failure_datetime", g.optString("failure_datetime"))
				.put("number", o.optString("num")).put("price", o.optString("price")).put("state_num", o.optString("state_num"));
		return reply("0", "ok", withBusiness(d, g.optString("bus_id")));
	}

	// ---------------------------------------------------------------- 我的福利、优惠券

	/** method："1" 待付款，"2" 要消费（未用、未过期），"3" 已消费；state 为文字：待付款 / 未消费 / 已消费 / 已过期 */
	private JSONObject userHoldings(Map<String, String> p, String kind) throws Exception {
		JSONObject u = needUser(p);
		String method = opt(p, "method", "1");
		if (!method.matches("[123]")) {
			throw new Bad("method 只能是 1、2、3");
		}
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject h : newestFirst(u.getJSONArray(kind))) {
			JSONObject d = holdingView(h, kind);
			if (d == null) {
				continue;
			}
			String state = d.optString("state");
			if (("1".equals(method) && "待付款".equals(state)) || ("2".equals(method) && "未消费".equals(state)) || ("3".equals(method) && "已消费".equals(state))) {
				out.add(d);
			}
		}
		return page(p, out);
	}

	private JSONObject userHoldingDetail(Map<String, String> p, String kind) throws Exception {
		JSONObject u = needUser(p);
		boolean welfare = "welfare".equals(kind);
		JSONObject h = holding(u, kind, welfare ? "welid" : "coupon_id", need(p, welfare ? "welid" : "couponid"));
		JSONObject d = h == null ? null : holdingView(h, kind);
		return d == null ? reply("3", "没有该" + (welfare ? "福利" : "优惠券"), null) : reply("0", "ok", d);
	}

	/** 用户持有的一条福利 / 优惠券，连同条目和商家的字段 */
	private JSONObject holdingView(JSONObject h, String kind) throws Exception {
		boolean welfare = "welfare".equals(kind);
		JSONObject item = welfare ? find(db.getJSONArray("welfare"), "welid", h.optString("welid"))
				: find(db.getJSONArray("coupons"), "coupon_id", h.optString("coupon_id"));
		if (item == null) {
			return null;
		}
		String failure = item.optString("failure_datetime");
		String state = "2".equals(h.optString("state")) ? "待付款" : "1".equals(h.optString("state")) ? "已消费"
				: now().compareTo(failure) > 0 ? "已过期" : "未消费";
		JSONObject b = business(item.optString("bus_id"));
		JSONObject d = new JSONObject().put("name", item.optString("name")).put("logo", item.optString("logo"))
				.put("consumer_code", h.optString("consumer_code")).put("failure_datetime", failure)
				.put("state", state).put("business_name", b.optString("name")).put("time", h.optString("time"));
		if (welfare) {
			d.put("welid", item.optString("welid")).put("welfare_name", item.optString("name")).put("use_method", item.optString("use_method"));
		} else {
			d.put("coupon_id", item.optString("coupon_id")).put("coupon_name", item.optString("name"));
		}
		return withBusiness(d, item.optString("bus_id"));
	}

	// ---------------------------------------------------------------- 收货地址

	/** 用户的当前地址（enable 的那条，没有就最后一条）；没有地址 "2" */
	private JSONObject getUserAddress(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		JSONArray a = u.getJSONArray("addresses");
		JSONObject pick = a.length() == 0 ? null : a.getJSONObject(a.length() - 1);
		for (JSONObject ad : rows(a)) {
			if (ad.optBoolean("enable")) {
				pick = ad;
				break;
			}
		}
		return pick == null ? reply("2", "暂无收货地址", null) : reply("0", "ok", addressView(pick, u));
	}

	/** 新地址成为当前地址（enable），"2" 添加失败 */
	private JSONObject addUserAddress(Map<String, String> p) throws Exception {
		JSONObject ad = addressFields(p, new JSONObject());
		JSONObject u = findUser(need(p, "telephone"));
		if (u == null) {
			return reply("2", "添加失败：用户不存在", null);
		}
		for (JSONObject other : rows(u.getJSONArray("addresses"))) {
			other.put("enable", false);
		}
		ad.put("id", String.valueOf(nextId++)).put("enable", true);
		u.getJSONArray("addresses").put(ad);
		return reply("0", "添加成功", addressView(ad, u));
	}

	private JSONObject updateUserAddress(Map<String, String> p) throws Exception {
		Object[] found = findAddress(need(p, "id"));
		if (found == null) {
			addressFields(p, new JSONObject());
			return reply("2", "更新失败：地址不存在", null);
		}
		JSONObject ad = addressFields(p, (JSONObject) found[1]);
		return reply("0", "更新成功", addressView(ad, (JSONObject) found[0]));
	}

	private JSONObject deleteUserAddress(Map<String, String> p) throws Exception {
		Object[] found = findAddress(need(p, "id"));
		if (found == null) {
			return reply("2", "删除失败：地址不存在", null);
		}
		JSONArray a = ((JSONObject) found[0]).getJSONArray("addresses");
		a.remove((Integer) found[2]);
		if (((JSONObject) found[1]).optBoolean("enable") && a.length() > 0) {
			a.getJSONObject(a.length() - 1).put("enable", true);
		}
		return reply("0", "删除成功", null);
	}

	private JSONObject addressFields(Map<String, String> p, JSONObject ad) throws Exception {
		for (String k : new String[] { "address", "recipients", "retelephone", "zipcode" }) {
			need(p, k);
		}
		for (String k : new String[] { "address", "recipients", "retelephone", "zipcode" }) {
			ad.put(k, need(p, k));
		}
		return ad;
	}

	private JSONObject addressView(JSONObject ad, JSONObject u) throws Exception {
		return new JSONObject().put("id", ad.optString("id")).put("enable", ad.optBoolean("enable"))
				.put("address", ad.optString("address")).put("recipients", ad.optString("recipients"))
				.put("retelephone", ad.optString("retelephone")).put("zipcode", ad.optString("zipcode"))
				.put("telephone", u.optString("telephone"));
	}

	/** {user, address, index} 或 null */
	private Object[] findAddress(String id) {
		for (JSONObject u : rows(db.optJSONArray("users"))) {
			JSONArray a = u.optJSONArray("addresses");
			for (int i = 0; a != null && i < a.length(); i++) {
				if (id.equals(a.optJSONObject(i).optString("id"))) {
					return new Object[] { u, a.optJSONObject(i), i };
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- 通知、反馈

	/** 用户的通知（全体的和发给他的），新的在前；列出来的标为已读 */
	private JSONObject getSystemNoticeList(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		JSONObject out = page(p, notices(u));
		JSONArray shown = out.optJSONArray("data");
		for (int i = 0; shown != null && i < shown.length(); i++) {
			String id = shown.getJSONObject(i).optString("id");
			if (!contains(u.getJSONArray("read_notices"), id)) {
				u.getJSONArray("read_notices").put(id);
			}
		}
		return out;
	}

	private JSONObject isOutNotice(Map<String, String> p) throws Exception {
		JSONObject u = needUser(p);
		for (JSONObject n : notices(u)) {
			if (!contains(u.getJSONArray("read_notices"), n.optString("id"))) {
				return reply("0", "有未读通知", null);
			}
		}
		return reply("2", "没有未读通知", null);
	}

	private List<JSONObject> notices(JSONObject u) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : rows(db.getJSONArray("notices"))) {
			String to = n.optString("telephone");
			if (to.isEmpty() || to.equals(u.optString("telephone"))) {
				out.add(new JSONObject().put("id", n.optString("id")).put("message", n.optString("message"))
						.put("sendtime", n.optString("sendtime")));
			}
		}
		out.sort(Comparator.comparing((JSONObject n) -> n.optString("sendtime")).reversed());
		return out;
	}

	/** "0" 收到；"2" 提交失败（用户不存在，或同一内容已提交过） */
	private JSONObject feedback(Map<String, String> p) throws Exception {
		String tel = need(p, "telephone");
		String contact = need(p, "contact");
		String detail = need(p, "detail");
		if (findUser(tel) == null) {
			return reply("2", "提交失败：用户不存在", null);
		}
		JSONArray all = db.getJSONArray("feedback");
		for (JSONObject f : rows(all)) {
			if (tel.equals(f.optString("telephone")) && detail.equals(f.optString("detail"))) {
				return reply("2", "提交失败：该意见已提交过", null);
			}
		}
		all.put(new JSONObject().put("telephone", tel).put("contact", contact).put("detail", detail).put("time", now()));
		return reply("0", "感谢您的宝贵意见", null);
	}

	// ---------------------------------------------------------------- 小工具

	private static JSONObject reply(String state, String msg, Object data) {
		try {
			return new JSONObject().put("state", state).put("msg", msg).put("data", data == null ? new JSONObject() : data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 按 pageIndex（从 1 起）、pageSize 切一页；这页没有数据回 "2"（客户端当作没有更多） */
	private JSONObject page(Map<String, String> p, List<JSONObject> all) {
		int index = num(p, "pageIndex", 1);
		int size = num(p, "pageSize", 10);
		if (index < 1 || size < 1) {
			throw new Bad("pageIndex、pageSize 须为正整数");
		}
		JSONArray out = new JSONArray();
		long from = (long) (index - 1) * size;
		for (long i = from; i < Math.min(all.size(), from + size); i++) {
			out.put(all.get((int) i));
		}
		return out.length() == 0 ? reply("2", "没有更多数据", out) : reply("0", "ok", out);
	}

	private static String need(Map<String, String> p, String key) {
		if (p == null) {
			throw new Bad("请求格式错误");
		}
		String v = p.get(key);
		if (v == null || v.trim().isEmpty()) {
			throw new Bad("缺少参数 " + key);
		}
		return v.trim();
	}

	private static String opt(Map<String, String> p, String key, String def) {
		if (p == null) {
			throw new Bad("请求格式错误");
		}
		String v = p.get(key);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	private static int num(Map<String, String> p, String key, int def) {
		String v = opt(p, key, null);
		try {
			return v == null ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Bad(key + " 不是整数");
		}
	}

	private static String mobile(String tel) {
		if (!tel.matches("1\\d{10}")) {
			throw new Bad("手机号格式不对");
		}
		return tel;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private JSONObject findUser(String tel) {
		return find(db.optJSONArray("users"), "telephone", tel);
	}

	private JSONObject needUser(Map<String, String> p) {
		JSONObject u = findUser(need(p, "telephone"));
		if (u == null) {
			throw new Bad("用户不存在");
		}
		return u;
	}

	private static JSONObject find(JSONArray a, String key, String value) {
		for (int i = 0; a != null && value != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && value.equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	private static List<JSONObject> rows(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optJSONObject(i));
		}
		return out;
	}

	private static List<JSONObject> newestFirst(JSONArray a) {
		List<JSONObject> out = rows(a);
		out.sort(Comparator.comparing((JSONObject o) -> o.optString("time")).reversed());
		return out;
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (value.equals(a.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject holding(JSONObject u, String kind, String key, String id) {
		return u == null ? null : find(u.optJSONArray(kind), key, id);
	}

	private static boolean joined(JSONObject u, String welid) {
		return u != null && contains(u.optJSONArray("joined"), welid);
	}

	private JSONObject business(String id) {
		JSONObject b = find(db.optJSONArray("businesses"), "id", id);
		return b == null ? new JSONObject() : b;
	}

	/** 加上商家字段 bus_id、bus_name、bus_logo、address */
	private JSONObject withBusiness(JSONObject d, String busId) throws Exception {
		JSONObject b = business(busId);
		return d.put("bus_id", busId).put("bus_name", b.optString("name")).put("bus_logo", b.optString("logo"))
				.put("address", b.optString("address"));
	}

	/** 12 位数字的消费码，全体用户里不重复 */
	private String consumerCode() {
		while (true) {
			String code = String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000));
			if (!db.toString().contains("\"" + code + "\"")) {
				return code;
			}
		}
	}
}
