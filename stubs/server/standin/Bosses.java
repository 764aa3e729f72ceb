// Stand-in game server, section Bosses: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
//
// Rules kept here (the app's bosses/ code reads the replies):
// - startBattle: at most 6 starts a day; rating 3000 or more; a boss with a previous boss needs
//   that boss's keys (the table below, as bosses/model/BossFactory has it) and takes them; bosses
//   12, 13, 22 need their gear and wait out their cooldown after an attack (BattleModeFragment's
//   showCoolDown rules). A fight: health 1000 x id (cool x3, epic x10), 8 hours, the combo asked.
// - hitBoss: free hits 1, 2, 3, 7 share one cooldown (1, 3, 6, 10 hours less the talents, as
//   Battle counts it); weapons 4, 5, 6 take amount from the player's count. Damage a piece:
//   100, 200, 300, 400 (spell 7), 200, 300, 1000 (4, 5, 6). Every hit of a combo fight is logged
//   until the combo's hits are in; that hit brings the spell combo's rewards (knife, gun, poison
//   1 each, 100 cigarettes a hit) and the combo reward (400 sugar, 850 cigarettes).
// - Health 0 is a win (a key and a win on that boss), the end of the time a loss; getBoss tells
//   it once. Friends called for help (friends with the game) hit once each for 100.
// - Per-player state lives in p.extra under "bosses.*".
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bosses {

	/** Previous boss and keys needed from it, by boss id (index 0 unused), as BossFactory has them. */
	static final int[] PREV = { 0, -1, 1, 2, 3, 4, -1, 6, 7, 8, 9, 5, -1, -1, 5, 10, -1, -1, 17, 11, 17, 20, -1, 11, 4,
			-1, 10, 5, 10, 21, -1, 15, 5, 17, 5, 17, 10, 16, 21, 11, 14, 26, -1, 8, 20, 4, 43, 20, 23, 12, 19, 18, 23, 23,
			21, 49, -1, -1, -1, 52, 54, -1, -1, -1, 50, 55, -1, 59, -1, 65, 67, -1 };
	static final int[] NEED = { 0, -1, 3, 3, 3, 1, -1, 3, 3, 3, 1, 3, -1, -1, 1, 1, -1, -1, 3, 3, 3, 1, -1, 1, -1, -1,
			1, 2, 3, 1, -1, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 1, -1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 1, 1, 3, 1, -1, -1, -1, 3, 3, 1,
			1, 1, 1, 1, -1, 1, 1, 3, 1, -1 };
	static final int[] DAMAGE = { 0, 100, 200, 300, 200, 300, 1000, 400 };
	static final int HELP_HIT = 100;

	static class Fight {
		int boss;
		long hFull, hNow, end;
		int combo, hits;
		String log = "";
		Map<Long, Long> damage = new LinkedHashMap<>();
	}

	static {
		Game.register("startBattle", Bosses::start);
		Game.register("getBoss", Bosses::getBoss);
		Game.register("hitBoss", Bosses::hit);
		Game.register("retreatBattle", (p, form) -> {
			if (fight(p) == null) {
				return "<response><result>0</result><code>2</code></response>";
			}
			if (p.soap < 2) {
				return "<response><result>0</result><code>3</code></response>";
			}
			p.soap -= 2;
			p.extra.remove("bosses.fight");
			return "<response><result>1</result><code>0</code></response>";
		});
		Game.register("useBuff", (p, form) -> {
			Long ready = (Long) p.extra.get("bosses.buffReady");
			if (ready != null && StubServer.now() < ready) {
				return msg(0, "cooldown active");
			}
			p.extra.put("bosses.buffReady", StubServer.now() + 24 * 3600);
			return msg(1, "success cast");
		});
		Game.register("buySpell", Bosses::buySpell);
		Game.register("buyKey", (p, form) -> {
			int key = num(form.get("key_id"));
			int[] price = { 0, 3, 6, 18, 0, 0, 3, 6, 15 };
			if (key < 1 || key >= price.length || price[key] == 0) {
				return msg(0, "invalid key id");
			}
			String cur = key <= 3 ? "diamonds" : "toiletpaper";
			if (Main.amount(p, cur) < price[key]) {
				return msg(0, "not enough resources");
			}
			Main.add(p, cur, -price[key]);
			p.bossKeys[key]++;
			return msg(1, "success key buy");
		});
		// chest race key 7 is the key of boss 24, 4 soap a piece
		Game.registerJson("chestRace.buyKey", (p, form) -> {
			int amount = num(form.get("amount"));
			if (!"7".equals(form.get("keyId")) || amount < 1 || p.soap < 4 * amount) {
				return "{\"msg\":\"not enough currency\"}";
			}
			p.soap -= 4 * amount;
			p.bossKeys[24] += amount;
			return "{\"msg\":\"ok\"}";
		});
		Game.register("battleRequestFriendsHelp", (p, form) -> {
			Fight f = fight(p);
			if (f != null) {
				List<Long> friends = Vk.appFriends(Long.parseLong(p.uid));
				for (String uid : form.getOrDefault("friends_uids", "").split(",")) {
					if (uid.matches("\\d+") && friends.contains(Long.parseLong(uid)) && !f.damage.containsKey(Long.parseLong(uid))) {
						damage(p, f, Long.parseLong(uid), HELP_HIT);
					}
				}
			}
			return msg(1, "success");
		});
	}

	private static String start(Player p, Map<String, String> form) {
		int id = num(form.get("boss_id"));
		if (id < 1 || id > Player.BOSS_COUNT) {
			return msg(0, "not enough keys/reqs fail/under cd");
		}
		String today = LocalDate.now().toString();
		if (!today.equals(p.extra.get("bosses.day"))) {
			p.extra.put("bosses.day", today);
			p.extra.put("bosses.starts", 0);
		}
		int starts = (Integer) p.extra.get("bosses.starts");
		if (starts >= 6) {
			return msg(0, "You exceed battle limit");
		}
		if (p.rating < 3000) {
			return msg(0, "You do not have enough rating");
		}
		int slot = id == 12 ? 0 : id == 13 ? 1 : id == 22 ? 2 : -1;
		if (slot >= 0 && coolDown(p, id, slot) > 0) {
			return msg(0, "not enough keys/reqs fail/under cd");
		}
		int prev = PREV[id], need = NEED[id];
		if (prev != -1 && need > 0) {
			if (p.bossKeys[prev] < need) {
				return msg(0, "not enough keys/reqs fail/under cd");
			}
			p.bossKeys[prev] -= need;
		}
		if (slot >= 0) {
			p.lastAttack[slot] = StubServer.now();
		}
		p.extra.put("bosses.starts", starts + 1);
		Fight f = new Fight();
		f.boss = id;
		String mode = form.getOrDefault("mode", "simple");
		f.hFull = 1000L * id * (mode.equals("epic") ? 10 : mode.equals("cool") ? 3 : 1);
		f.hNow = f.hFull;
		f.end = StubServer.now() + 8 * 3600;
		f.combo = num(form.get("combo"));
		f.hits = comboHits(f.combo);
		p.extra.put("bosses.fight", f);
		p.extra.remove("bosses.result");
		return msg(1, "success battle start");
	}

	/** Seconds left of a timed boss's cooldown, as BattleModeFragment.showCoolDown counts them; gear short: always. */
	static long coolDown(Player p, int id, int slot) {
		int needCool = id == 12 ? 70 : id == 13 ? 50 : 100;
		int cool = id == 13 ? 20 : 10;
		int time = id == 22 ? 900 : 3600;
		int craft = p.coolCraft - needCool;
		if (craft < 0) {
			return Long.MAX_VALUE;
		}
		long delta = time == 900 ? (long) ((float) craft / cool * time) : (long) (craft / cool) * time;
		delta = Math.min(delta, 66 * 3600);
		return 3 * 24 * 3600 - (StubServer.now() - p.lastAttack[slot]) - delta;
	}

	/** Hits a combo needs, by combo id (Battle's table); 0 for no combo or one not tracked. */
	static int comboHits(int combo) {
		int[] ids = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 22, 23, 24, 25, 26, 27, 31, 32, 33 };
		int[] hits = { 3, 5, 7, 7, 10, 13, 13, 16, 19, 5, 7, 9, 9, 11, 13, 15, 17, 19 };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == combo) {
				return hits[i];
			}
		}
		return 0;
	}

	/** The running fight, or null; a fight whose time is out ends here as a loss. */
	static Fight fight(Player p) {
		Fight f = (Fight) p.extra.get("bosses.fight");
		if (f != null && StubServer.now() >= f.end) {
			finish(p, f, "lose");
			return null;
		}
		return f;
	}

	static void finish(Player p, Fight f, String status) {
		if (status.equals("win")) {
			p.bossKeys[f.boss]++;
			p.bossWins[f.boss]++;
		}
		p.extra.remove("bosses.fight");
		p.extra.put("bosses.result", "<battle_result><status>" + status + "</status><id>" + f.boss + "</id></battle_result>");
	}

	static long damage(Player p, Fight f, long uid, long amount) {
		long d = Math.min(amount, f.hNow);
		f.hNow -= d;
		f.damage.merge(uid, d, Long::sum);
		if (f.hNow == 0) {
			finish(p, f, "win");
		}
		return d;
	}

	private static String getBoss(Player p, Map<String, String> form) {
		Fight f = fight(p);
		if (f == null) {
			Object result = p.extra.remove("bosses.result");
			return "<data><screen>boss</screen>" + (result == null ? "" : result) + "</data>";
		}
		StringBuilder sb = new StringBuilder("<data><screen>battle</screen><boss><id>").append(f.boss)
				.append("</id><h_now>").append(f.hNow).append("</h_now><h_full>").append(f.hFull)
				.append("</h_full><battle_time>").append(f.end - StubServer.now()).append("</battle_time><combo_id>")
				.append(f.combo).append("</combo_id><hits_log>").append(f.log)
				.append("</hits_log></boss><latest_events><friends_rating>");
		List<Map.Entry<Long, Long>> rating = new ArrayList<>(f.damage.entrySet());
		rating.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		for (Map.Entry<Long, Long> e : rating) {
			sb.append("<friend><uid>").append(e.getKey()).append("</uid><damage>").append(e.getValue()).append("</damage></friend>");
		}
		return sb.append("</friends_rating></latest_events></data>").toString();
	}

	private static String hit(Player p, Map<String, String> form) {
		Fight f = fight(p);
		int spell = num(form.get("spell_id"));
		int amount = num(form.get("amount"));
		if (f == null || f.boss != num(form.get("boss_id"))) {
			return msg(0, "battle is not active");
		}
		long now = StubServer.now();
		long[] cd = (long[]) p.extra.get("bosses.cooldown");
		if (spell >= 4 && spell <= 6) {
			if (amount < 1 || p.spells[spell - 4] < amount) {
				return msg(0, "invalid boss id or spell id");
			}
			p.spells[spell - 4] -= amount;
		} else if (spell >= 1 && spell <= 3 || spell == 7) {
			if (spell == 7 && p.talents[0] == 0 || cd != null && now < cd[1]) {
				return msg(0, "invalid boss id or spell id");
			}
			amount = 1;
			long[] base = { 0, 3600 - p.talents[2] * 60, 3 * 3600 - p.talents[3] * 60, 6 * 3600 - p.talents[4] * 600 };
			p.extra.put("bosses.cooldown", new long[] { spell, now + (spell == 7 ? 10 * 3600 - p.talents[1] * 600 : base[spell]) });
		} else {
			return msg(0, "invalid boss id or spell id");
		}
		StringBuilder sb = new StringBuilder("<response><result>1</result><msg>success hit</msg><damage>");
		sb.append(damage(p, f, Long.parseLong(p.uid), (long) DAMAGE[spell] * amount)).append("</damage><spell_combo>");
		boolean done = false;
		if (f.hits > 0 && f.log.length() < f.hits * 2 - 1) {
			f.log += (f.log.isEmpty() ? "" : ",") + spell;
			done = f.log.length() >= f.hits * 2 - 1;
		}
		sb.append("<hits_log>").append(f.log).append("</hits_log>");
		if (done) {
			p.spells[0]++;
			p.spells[1]++;
			p.spells[2]++;
			p.money += 100 * f.hits + 850;
			p.sugar += 400;
			sb.append("<rewards><reward type=\"knife\">1</reward><reward type=\"gun\">1</reward><reward type=\"poison\">1</reward>")
					.append("<reward type=\"money\">").append(100 * f.hits).append("</reward></rewards></spell_combo>")
					.append("<combo_rewards><reward type=\"sugar\">400</reward><reward type=\"money\">850</reward></combo_rewards>");
		} else {
			sb.append("</spell_combo>");
		}
		return sb.append("</response>").toString();
	}

	private static String buySpell(Player p, Map<String, String> form) {
		int spell = num(form.get("spell_id"));
		if ("free".equals(form.get("buy_type"))) {
			long[] cd = (long[]) p.extra.get("bosses.cooldown");
			long left = cd == null || cd[0] != spell ? 0 : cd[1] - StubServer.now();
			int price = left > 0 ? (int) (left / 3600) + 1 : 0;
			if (p.diamond < price) {
				return buyReply(false);
			}
			p.diamond -= price;
			p.extra.remove("bosses.cooldown");
			return buyReply(true);
		}
		int amount = num(form.get("amount"));
		int[] unit = { 4, 5, 18 };
		if (spell < 4 || spell > 6 || amount < 1 || p.diamond < unit[spell - 4] * amount) {
			return buyReply(false);
		}
		p.diamond -= unit[spell - 4] * amount;
		p.spells[spell - 4] += amount;
		return buyReply(true);
	}

	private static String buyReply(boolean ok) {
		return "<response><result>" + (ok ? 1 : 0) + "</result><code>" + (ok ? 0 : 1) + "</code><msg>"
				+ (ok ? "success buy" : "fail buy") + "</msg></response>";
	}

	private static String msg(int result, String msg) {
		return "<response><result>" + result + "</result><msg>" + msg + "</msg></response>";
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
