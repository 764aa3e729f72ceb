// Stand-in for the game server: the frame of POST /prison/universal.php (any host; the app
// reaches it at 127.0.0.1 through a setting). Not the real server. Run by the tests and the start.
//
// Every call is a form post with user, key, method and the method's own fields. The frame
// makes one Player per user on first use (Player's starting state), checks key against
// Vk.authKey(user), and hands the player and the form to the method registered under that name.
// A wrong key or an unknown method gets an error reply (code -1) instead.
//
// Methods live in section files (package standin), each registering its methods in a static
// block, for example:
//     static {
//         Game.register("cardGamePlay", (p, form) -> "<response><result>1</result>...</response>");
//         Game.registerJson("chestRace.get", (p, form) -> "{\"code\":0,...}");
//     }
// register: the method answers XML, so the frame's errors for it are XML
//     <error><code>-1</code><msg>..</msg></error> (no <result> tag: callers read it as a failure);
// registerJson: the method answers JSON, so the frame's errors for it are {"code":-1,"msg":".."}.
// A section file is listed by its class name in SECTIONS below; nothing else is needed.
// State a section keeps goes in Player (fields or Player.extra), so /__reset clears it.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.StubServer.Reply;
import standin.StubServer.Req;

public class Game {

	public interface Method {
		String call(Player p, Map<String, String> form);
	}

	/** Section files, by class name in package standin; loading one runs its static block. */
	static final String[] SECTIONS = { "Main", "Friends", "Bosses", "Cards", "ChestRace", "Cities", "Collections", "Inbox" };

	private static final Map<String, Method> methods = new HashMap<>();
	private static final Set<String> jsonMethods = new HashSet<>();
	private static final Map<String, Player> players = new LinkedHashMap<>();

	static {
		for (String section : SECTIONS) {
			try {
				Class.forName("standin." + section);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("section not found: " + section, e);
			}
		}
	}

	public static void register(String name, Method m) {
		methods.put(name, m);
	}

	public static void registerJson(String name, Method m) {
		methods.put(name, m);
		jsonMethods.add(name);
	}

	static void reset() {
		players.clear();
	}

	/** The player of uid, made on first use. */
	public static Player player(String uid) {
		return players.computeIfAbsent(uid, Player::new);
	}

	static Reply handle(Req req) {
		if (!req.method.equals("POST")) {
			return Reply.text(405, "POST only");
		}
		String user = req.get("user");
		String key = req.get("key");
		String name = req.get("method");
		boolean json = name != null && (jsonMethods.contains(name) || (!methods.containsKey(name) && name.contains(".")));
		if (user == null || user.isEmpty() || key == null || !key.equals(Vk.authKey(user))) {
			return reply(error(json, "invalid key"));
		}
		Method m = name == null ? null : methods.get(name);
		if (m == null) {
			return reply(error(json, "unknown method"));
		}
		return reply(m.call(player(user), req.params));
	}

	/** The frame's error reply, in the form the method's callers parse. */
	static String error(boolean json, String msg) {
		if (json) {
			return "{\"code\":-1,\"msg\":" + StubServer.js(msg) + "}";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><code>-1</code><msg>" + StubServer.esc(msg) + "</msg></error>";
	}

	private static Reply reply(String body) {
		String t = body.trim();
		if (t.startsWith("{") || t.startsWith("[")) {
			return Reply.json(200, body);
		}
		Reply r = Reply.html(body);
		r.type = "text/xml; charset=utf-8";
		return r;
	}

	/** Tests read or set a field of a player's state (see StubServer). */
	static Reply field(Req req) throws ReflectiveOperationException {
		Player p = player(req.get("uid"));
		if (req.get("get") != null) {
			return Reply.text(200, String.valueOf(Player.class.getField(req.get("get")).get(p)));
		}
		for (Map.Entry<String, String> e : req.params.entrySet()) {
			if (!e.getKey().equals("uid")) {
				java.lang.reflect.Field f = Player.class.getField(e.getKey());
				f.set(p, f.getType() == int.class ? (Object) Integer.valueOf(e.getValue()) : e.getValue());
			}
		}
		return Reply.text(200, "ok");
	}
}
