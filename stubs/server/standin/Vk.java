// Stand-in for VK: the sign-in pages (m.vk.com, login.vk.com), the game page (vk.com/appID)
// and the API (api.vk.com/method/...), as enter/AuthActivity, FriendListOneChoice,
// bosses/ratingDamage and gifts/Inbox use them. Not the real service. Run by the tests and the start.
//
// Accounts (login / password / uid):
//   player@example.com  / player1  / 1001  a normal player with the game; friends 1002, 1003,
//                                          1004, 2001, 2002, 2003 (all but 1004 have the game);
//                                          friend 2001's last name holds "&quot;" as VK sends it
//   many@example.com    / many2    / 1002  a player with the game and 301 friends with the game
//                                          (1001 and 300001..300300): the friend list pages
//   captcha@example.com / captcha3 / 1003  a player with the game whose every sign-in asks for a
//                                          captcha; it passes once the right key is posted
//   nogame@example.com  / nogame4  / 1004  an account without the game: its game page is read
//                                          as "not in game"
// Any other login, or a wrong password, leads to no session: the game page then shows the
// quick-login form that AuthActivity reads as a login error.
//
// Sign-in flow: GET https://m.vk.com/login (served over https only) gives a form whose action is
// https://login.vk.com/?act=login&...; a POST there with email and pass (and captcha_sid,
// captcha_key) either sets cookie remixsid (Domain=.vk.com) and redirects to http://m.vk.com/,
// or redirects to the login page with an error, or (captcha account) answers the login page
// with <input type="hidden" name="captcha_sid"> and the image /captcha.php?s=0&sid=N.
// http://vk.com/appYOUR_APP_ID then answers, for the session's account, the page with
// "var params = {...};\nvar options =" holding viewer_id, auth_key and access_token.
//
// Rules a test can use:
//   captcha key of sid N = String.format("%05d", (N * 7919 + 12345) % 100000); it is also drawn
//     on the image and answered by /__captcha?sid=N (/__captcha alone: the last issued sid's key)
//   auth_key(uid)     = md5 hex of APP_ID + "_" + uid + "_" + SECRET (the game server checks it)
//   access_token(uid) = sha-256 hex of "token_" + uid + "_" + SECRET
// API: friends.getAppUsers?access_token= -> {"response":[uid,...]}, the account's friends with
// the game; getProfiles with uids (comma-separated, a trailing comma is fine; query or form)
// -> {"response":[{"uid":..,"first_name":..,"last_name":..}]}, unknown uids as DELETED; no uids
// or a bad token -> {"error":{"error_code":..,"error_msg":..,"request_params":[...]}}.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StubServer.Reply;
import standin.StubServer.Req;

public class Vk {

	/** The app id in the game page URL the app builds (http://vk.com/appYOUR_APP_ID). */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String SECRET = "standin-secret";

	private static final String LOGIN_ACTION = "https://login.vk.com/?act=login&_origin=http%3A%2F%2Fm.vk.com&role=pda&utf8=1";

	static class Person {
		final long uid;
		final String first;
		final String last;
		final boolean hasGame;
		final List<Long> friends = new ArrayList<>();

		Person(long uid, String first, String last, boolean hasGame) {
			this.uid = uid;
			this.first = first;
			this.last = last;
			this.hasGame = hasGame;
		}
	}

	static class Account {
		final String login;
		final String password;
		final long uid;
		final boolean captcha;

		Account(String login, String password, long uid, boolean captcha) {
			this.login = login;
			this.password = password;
			this.uid = uid;
			this.captcha = captcha;
		}
	}

	private static final Map<Long, Person> people = new LinkedHashMap<>();
	private static final List<Account> accounts = new ArrayList<>();
	/** remixsid -> uid */
	private static final Map<String, Long> sessions = new LinkedHashMap<>();
	/** issued, not yet used captcha sid -> login it was issued for */
	private static final Map<Long, String> captchas = new LinkedHashMap<>();
	private static long nextCaptcha;
	private static long lastCaptcha;
	private static int sessionCount;

	static void reset() {
		people.clear();
		accounts.clear();
		sessions.clear();
		captchas.clear();
		nextCaptcha = 4001;
		lastCaptcha = 0;
		sessionCount = 0;

		person(1001, "Иван", "Петров", true);
		person(1002, "Мария", "Сидорова", true);
		person(1003, "Олег", "Смирнов", true);
		person(1004, "Анна", "Козлова", false);
		person(2001, "Сергей", "&quot;Седой&quot; Кузнецов", true);
		person(2002, "Дмитрий", "Волков", true);
		person(2003, "Алексей", "Морозов", true);
		friends(1001, 1002, 1003, 1004, 2001, 2002, 2003);
		friends(1003, 2001);
		String[] first = { "Павел", "Николай", "Ольга", "Егор", "Татьяна", "Виктор", "Ирина", "Фёдор" };
		String[] last = { "Орлов", "Белов", "Зайцева", "Соколов", "Лебедева", "Новиков", "Попова", "Жуков" };
		for (int i = 1; i <= 300; i++) {
			person(300000 + i, first[i % first.length], last[i % last.length] + " " + i, true);
			friends(1002, 300000 + i);
		}

		accounts.add(new Account("player@example.com", "player1", 1001, false));
		accounts.add(new Account("many@example.com", "many2", 1002, false));
		accounts.add(new Account("captcha@example.com", "captcha3", 1003, true));
		accounts.add(new Account("nogame@example.com", "nogame4", 1004, false));
	}

	private static void person(long uid, String first, String last, boolean hasGame) {
		people.put(uid, new Person(uid, first, last, hasGame));
	}

	/** Makes uid a friend of each of others, and each of them a friend of uid. */
	private static void friends(long uid, long... others) {
		for (long o : others) {
			people.get(uid).friends.add(o);
			people.get(o).friends.add(uid);
		}
	}

	public static String authKey(String uid) {
		return StubServer.hex("MD5", APP_ID + "_" + uid + "_" + SECRET);
	}

	public static String accessToken(long uid) {
		return StubServer.hex("SHA-256", "token_" + uid + "_" + SECRET);
	}

	public static String captchaKey(long sid) {
		return String.format("%05d", (sid * 7919 + 12345) % 100000);
	}

	/** The uids of uid's friends that have the game, in friend-list order; empty when unknown. */
	public static List<Long> appFriends(long uid) {
		List<Long> list = new ArrayList<>();
		Person p = people.get(uid);
		if (p != null) {
			for (long f : p.friends) {
				if (people.get(f).hasGame) {
					list.add(f);
				}
			}
		}
		return list;
	}

	static Reply handle(Req req) {
		switch (req.host) {
			case "m.vk.com":
				if (req.path.equals("/login") && req.scheme.equals("https")) {
					return loginPage(req.get("m") != null ? "Не удаётся войти. Проверьте логин и пароль." : null,
							req.get("email"), null);
				}
				if (req.path.equals("/captcha.php")) {
					return captchaImage(req);
				}
				if (req.path.equals("/")) {
					Long uid = session(req);
					if (uid == null) {
						return loginPage(null, null, null);
					}
					Person p = people.get(uid);
					return Reply.html(page("Новости", "<div class=\"owner\">" + p.first + " " + p.last + "</div>\n<div>Новостей нет</div>"));
				}
				break;
			case "login.vk.com":
				if (req.path.equals("/") && "login".equals(req.get("act")) && req.method.equals("POST")) {
					return login(req);
				}
				break;
			case "vk.com":
				if (req.path.startsWith("/app")) {
					return gamePage(req, req.path.substring("/app".length()));
				}
				break;
			case "api.vk.com":
				if (req.path.startsWith("/method/")) {
					return api(req, req.path.substring("/method/".length()));
				}
				break;
		}
		return Reply.text(404, "not found");
	}

	private static Long session(Req req) {
		String sid = req.cookies.get("remixsid");
		return sid == null ? null : sessions.get(sid);
	}

	private static Account account(String login) {
		if (login != null) {
			for (Account a : accounts) {
				if (a.login.equalsIgnoreCase(login.trim())) {
					return a;
				}
			}
		}
		return null;
	}

	private static Reply login(Req req) {
		String email = req.get("email");
		Account acc = account(email);
		if (acc != null && acc.captcha) {
			boolean solved = false;
			String sidText = req.get("captcha_sid");
			if (sidText != null && sidText.matches("\\d{1,12}")) {
				long sid = Long.parseLong(sidText);
				if (acc.login.equals(captchas.get(sid))) {
					captchas.remove(sid);
					solved = captchaKey(sid).equals(req.get("captcha_key") == null ? null : req.get("captcha_key").trim());
				}
			}
			if (!solved) {
				long sid = nextCaptcha++;
				captchas.put(sid, acc.login);
				lastCaptcha = sid;
				return loginPage("Введите код с картинки.", email, sid);
			}
		}
		if (acc == null || !acc.password.equals(req.get("pass"))) {
			return Reply.redirect("https://m.vk.com/login?m=1&email=" + URLEncoder.encode(email == null ? "" : email, StandardCharsets.UTF_8));
		}
		String remixsid = StubServer.hex("SHA-1", "session_" + acc.uid + "_" + (++sessionCount) + "_" + SECRET);
		sessions.put(remixsid, acc.uid);
		return Reply.redirect("http://m.vk.com/")
				.header("Set-Cookie", "remixsid=" + remixsid + "; Domain=.vk.com; Path=/; HttpOnly");
	}

	private static Reply loginPage(String message, String email, Long captchaSid) {
		StringBuilder b = new StringBuilder();
		if (message != null) {
			b.append("<div class=\"service_msg service_msg_warning\">").append(message).append("</div>\n");
		}
		b.append("<form method=\"post\" action=\"").append(StubServer.esc(LOGIN_ACTION)).append("\">\n");
		b.append("<dl><dt>Телефон или email:</dt><dd><input type=\"text\" name=\"email\" value=\"")
				.append(StubServer.esc(email == null ? "" : email)).append("\"></dd></dl>\n");
		b.append("<dl><dt>Пароль:</dt><dd><input type=\"password\" name=\"pass\"></dd></dl>\n");
		if (captchaSid != null) {
			b.append("<img src=\"/captcha.php?s=0&amp;sid=").append(captchaSid).append("\" class=\"captcha_img\">\n");
			b.append("<input type=\"hidden\" name=\"captcha_sid\" value=\"").append(captchaSid).append("\">\n");
			b.append("<dl><dt>Код с картинки:</dt><dd><input type=\"text\" name=\"captcha_key\"></dd></dl>\n");
		}
		b.append("<input type=\"submit\" value=\"Войти\">\n</form>");
		return Reply.html(page("Вход", b.toString()));
	}

	private static Reply gamePage(Req req, String appId) {
		Long uid = session(req);
		if (uid == null) {
			return Reply.html(page("Вход",
					"<form method=\"post\" action=\"" + StubServer.esc(LOGIN_ACTION) + "\">\n"
					+ "<input type=\"text\" name=\"email\"><input type=\"password\" name=\"pass\">\n"
					+ "<button type=\"submit\" class=\"quick_login_button\">Войти</button>\n</form>"));
		}
		if (!appId.equals(APP_ID)) {
			return Reply.html(page("Приложения", "<div>Приложение не найдено</div>"));
		}
		Person p = people.get(uid);
		if (!p.hasGame) {
			return Reply.html(page("Игра",
					"<div class=\"apps_i_panel\">\n<button class=\"apps_i_btn\"><div class=\"apps_i_btn_bg\">Запустить игру</div></button>\n</div>"));
		}
		String params = "{\"api_id\":" + StubServer.js(APP_ID)
				+ ",\"viewer_id\":" + uid
				+ ",\"viewer_type\":2"
				+ ",\"is_app_user\":1"
				+ ",\"access_token\":" + StubServer.js(accessToken(uid))
				+ ",\"auth_key\":" + StubServer.js(authKey(String.valueOf(uid)))
				+ ",\"api_url\":\"https://api.vk.com/api.php\"}";
		// AuthActivity cuts the object out between "var params = " and two characters before
		// "var options =": exactly ";" and one newline must sit between them.
		return Reply.html(page("Игра", "<div id=\"app_container\"></div>\n<script type=\"text/javascript\">\n"
				+ "var params = " + params + ";\n"
				+ "var options = {\"width\":807,\"height\":1200};\n"
				+ "</script>"));
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n</head>\n<body>\n"
				+ body + "\n</body>\n</html>\n";
	}

	static Reply captchaKeyReply(Req req) {
		String sid = req.get("sid");
		if (sid == null) {
			if (lastCaptcha == 0) {
				return Reply.text(404, "no captcha issued");
			}
			return Reply.text(200, captchaKey(lastCaptcha));
		}
		if (!sid.matches("\\d{1,12}")) {
			return Reply.text(400, "bad sid");
		}
		return Reply.text(200, captchaKey(Long.parseLong(sid)));
	}

	private static Reply captchaImage(Req req) {
		String sid = req.get("sid");
		if (sid == null || !sid.matches("\\d{1,12}") || !captchas.containsKey(Long.parseLong(sid))) {
			return Reply.text(404, "no such captcha");
		}
		String key = captchaKey(Long.parseLong(sid));
		BufferedImage img = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEE, 0xF0, 0xF2));
		g.fillRect(0, 0, 130, 50);
		g.setColor(new Color(0x2B, 0x58, 0x7A));
		for (int i = 0; i < key.length(); i++) {
			digit(g, key.charAt(i) - '0', 10 + i * 23, 9);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** Segments a..g of each digit, as bits 0..6. */
	private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	/** Draws one seven-segment digit, 16 x 32 pixels, at x, y (no fonts needed). */
	private static void digit(Graphics2D g, int d, int x, int y) {
		int s = SEGMENTS[d];
		int w = 16, h = 16, t = 3;
		if ((s & 1) != 0) g.fillRect(x, y, w, t);                     // a
		if ((s & 2) != 0) g.fillRect(x + w - t, y, t, h);             // b
		if ((s & 4) != 0) g.fillRect(x + w - t, y + h, t, h);         // c
		if ((s & 8) != 0) g.fillRect(x, y + 2 * h - t, w, t);         // d
		if ((s & 16) != 0) g.fillRect(x, y + h, t, h);                // e
		if ((s & 32) != 0) g.fillRect(x, y, t, h);                    // f
		if ((s & 64) != 0) g.fillRect(x, y + h - t / 2 - 1, w, t);    // g
	}

	private static Reply api(Req req, String method) {
		switch (method) {
			case "friends.getAppUsers": {
				String token = req.get("access_token");
				if (token == null || token.isEmpty()) {
					return apiError(req, method, 5, "User authorization failed: no access_token passed.");
				}
				Long uid = null;
				for (Account a : accounts) {
					if (accessToken(a.uid).equals(token)) {
						uid = a.uid;
					}
				}
				if (uid == null) {
					return apiError(req, method, 5, "User authorization failed: invalid access_token.");
				}
				StringBuilder b = new StringBuilder("{\"response\":[");
				List<Long> list = appFriends(uid);
				for (int i = 0; i < list.size(); i++) {
					b.append(i > 0 ? "," : "").append(list.get(i));
				}
				return Reply.json(200, b.append("]}").toString());
			}
			case "getProfiles": {
				String uids = req.get("uids");
				if (uids == null || uids.replace(",", "").trim().isEmpty()) {
					return apiError(req, method, 100, "One of the parameters specified was missing or invalid: uids is undefined");
				}
				List<Long> list = new ArrayList<>();
				for (String part : uids.split(",")) {
					part = part.trim();
					if (part.isEmpty()) {
						continue;
					}
					if (!part.matches("\\d{1,12}")) {
						return apiError(req, method, 113, "Invalid user id");
					}
					list.add(Long.parseLong(part));
				}
				StringBuilder b = new StringBuilder("{\"response\":[");
				for (int i = 0; i < list.size(); i++) {
					Person p = people.get(list.get(i));
					b.append(i > 0 ? "," : "").append("{\"uid\":").append(list.get(i));
					if (p != null) {
						b.append(",\"first_name\":").append(StubServer.js(p.first))
								.append(",\"last_name\":").append(StubServer.js(p.last)).append("}");
					} else {
						b.append(",\"first_name\":\"DELETED\",\"last_name\":\"\",\"deactivated\":\"deleted\"}");
					}
				}
				return Reply.json(200, b.append("]}").toString());
			}
		}
		return apiError(req, method, 3, "Unknown method passed");
	}

	private static Reply apiError(Req req, String method, int code, String msg) {
		StringBuilder b = new StringBuilder("{\"error\":{\"error_code\":").append(code)
				.append(",\"error_msg\":").append(StubServer.js(msg))
				.append(",\"request_params\":[{\"key\":\"oauth\",\"value\":\"1\"},{\"key\":\"method\",\"value\":")
				.append(StubServer.js(method)).append("}");
		for (Map.Entry<String, String> e : req.params.entrySet()) {
			if (!e.getKey().equals("access_token")) {
				b.append(",{\"key\":").append(StubServer.js(e.getKey())).append(",\"value\":").append(StubServer.js(e.getValue())).append("}");
			}
		}
		return Reply.json(200, b.append("]}}").toString());
	}
}
