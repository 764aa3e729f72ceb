// Stand-in game server, section ChestRace: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
//
// The chest race as chestrace/ChestRaceActivity and its fragments use it (JSON replies):
//   chestRace.get     {"code":0,"assign_ts","accept_ts","progress","name","tasks":[{"id","target",
//                     "progress"}],"opponents":[{"name","progress"}]}; assign_ts 0 when no race
//   chestRace.accept  league=simple|cool|epic: {"code":0,"status":"ok"}; code 3 when today's race
//                     is already accepted; code 1 when no race is assigned
//   chestRace.claim   {"code":0,"rewards":[{"type":"chestKey"|"goldPiece"|"crExp","value"}]} once
//                     the race is finished; code 1 otherwise
// Rules (nothing is random; times are the server clock, Unix seconds):
// - Who races, by the last digit of the uid: 3 never gets a race (1003: "not assigned"); 2 comes in
//   late: his race counts as accepted 23 hours before his first chestRace.get of the day, so a
//   rival is already home (1002: "finished by an opponent"); any other digit gets a fresh race
//   assigned at his first chestRace.get of the day (1001, 2001: "assigned", then "accepted" once
//   he accepts it). A claimed race leaves no race until the next day.
// - Tasks: 20 "gain 100 money" and 1 "gain 2 rating", their progress being the player's gain since
//   accepting (0 before): the daily bonus does the first, a finished card game both. The player's
//   progress is the mean of min(1, progress / target) over the tasks.
// - Rivals Косой, Бурый, Шнырь start at 0.3, 0.6, 0.1 and, from the accept time, gain 1/20, 1/28,
//   1/40 each whole hour (capped at 1).
// - The race is finished when the player or a rival reaches 1; the standings are then kept as they
//   were at that moment. The player wins when no rival reached 1.
// - Rewards, times 1, 2, 3 for the simple, cool, epic league: a win pays 1 chestKey, 5 goldPiece,
//   50 crExp; a loss pays 10 crExp. They are kept in Player.extra chestRace.chestKey, .goldPiece,
//   .crExp.
// State in Player.extra: chestRace.race (a Race).
package standin;

import java.time.LocalDate;
import java.util.Map;

public class ChestRace {

	static final String[] RIVALS = { "Косой", "Бурый", "Шнырь" };
	static final double[] HEAD_START = { 0.3, 0.6, 0.1 };
	static final int[] HOURS = { 20, 28, 40 };
	/** Task id and target (task ids index the app's chestRace texts). */
	static final int[][] TASKS = { { 20, 100 }, { 1, 2 } };

	static class Race {
		String day;
		long assignTs;
		long acceptTs;
		String league = "simple";
		/** The player's rating and money when he accepted. */
		int rating0;
		int money0;
		/** When the race was finished (0 while it runs) and the gains at that moment. */
		long endTs;
		int[] endGains;
		boolean claimed;
	}

	static {
		Game.registerJson("chestRace.get", ChestRace::get);
		Game.registerJson("chestRace.accept", ChestRace::accept);
		Game.registerJson("chestRace.claim", ChestRace::claim);
	}

	private static String get(Player p, Map<String, String> form) {
		Race r = race(p);
		if (r == null) {
			return "{\"code\":0,\"assign_ts\":0,\"accept_ts\":0}";
		}
		int[] gains = gains(p, r);
		double[] rivals = rivals(r);
		StringBuilder sb = new StringBuilder("{\"code\":0,\"assign_ts\":" + r.assignTs + ",\"accept_ts\":" + r.acceptTs
				+ ",\"progress\":" + progress(gains) + ",\"name\":" + StubServer.js(name(p)) + ",\"tasks\":[");
		for (int i = 0; i < TASKS.length; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"id\":" + TASKS[i][0] + ",\"target\":" + TASKS[i][1]
					+ ",\"progress\":" + gains[i] + "}");
		}
		sb.append("],\"opponents\":[");
		for (int i = 0; i < RIVALS.length; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"name\":" + StubServer.js(RIVALS[i]) + ",\"progress\":" + rivals[i] + "}");
		}
		return sb.append("]}").toString();
	}

	private static String accept(Player p, Map<String, String> form) {
		Race r = race(p);
		if (r == null) {
			return "{\"code\":1}";
		}
		if (r.acceptTs != 0) {
			return "{\"code\":3}";
		}
		r.acceptTs = StubServer.now();
		r.league = form.getOrDefault("league", "simple");
		r.rating0 = p.rating;
		r.money0 = p.money;
		return "{\"code\":0,\"status\":\"ok\"}";
	}

	private static String claim(Player p, Map<String, String> form) {
		Race r = race(p);
		if (r == null || r.acceptTs == 0) {
			return "{\"code\":1}";
		}
		gains(p, r);
		if (r.endTs == 0) {
			return "{\"code\":1}";
		}
		int m = r.league.equals("epic") ? 3 : r.league.equals("cool") ? 2 : 1;
		boolean won = true;
		for (double rival : rivals(r)) {
			won &= rival < 1;
		}
		r.claimed = true;
		return "{\"code\":0,\"rewards\":[" + reward(p, "chestKey", won ? m : 0) + "," + reward(p, "goldPiece", won ? 5 * m : 0)
				+ "," + reward(p, "crExp", (won ? 50 : 10) * m) + "]}";
	}

	/** The player's race today (assigned on first use by the uid rule), null when he has none. */
	private static Race race(Player p) {
		String today = LocalDate.now().toString();
		Race r = (Race) p.extra.get("chestRace.race");
		if (p.uid.endsWith("3") || r != null && r.claimed && r.day.equals(today)) {
			return null;
		}
		if (r == null || (r.acceptTs == 0 || r.claimed) && !r.day.equals(today)) {
			r = new Race();
			r.day = today;
			r.assignTs = StubServer.now();
			if (p.uid.endsWith("2")) {
				r.acceptTs = r.assignTs - 23 * 3600;
				r.assignTs = r.acceptTs - 600;
				r.rating0 = p.rating;
				r.money0 = p.money;
			}
			p.extra.put("chestRace.race", r);
		}
		return r;
	}

	/** The player's gain on each task; the first time anyone is home, the race ends here. */
	private static int[] gains(Player p, Race r) {
		if (r.endTs != 0) {
			return r.endGains;
		}
		int[] gains = new int[TASKS.length];
		if (r.acceptTs != 0) {
			gains[0] = Math.max(0, p.money - r.money0);
			gains[1] = Math.max(0, p.rating - r.rating0);
			boolean home = progress(gains) == 1;
			for (double rival : rivals(r)) {
				home |= rival == 1;
			}
			if (home) {
				r.endTs = StubServer.now();
				r.endGains = gains;
			}
		}
		return gains;
	}

	private static double[] rivals(Race r) {
		long hours = r.acceptTs == 0 ? 0 : ((r.endTs != 0 ? r.endTs : StubServer.now()) - r.acceptTs) / 3600;
		double[] progress = new double[RIVALS.length];
		for (int i = 0; i < RIVALS.length; i++) {
			progress[i] = Math.min(1, HEAD_START[i] + (double) hours / HOURS[i]);
		}
		return progress;
	}

	private static double progress(int[] gains) {
		double sum = 0;
		for (int i = 0; i < TASKS.length; i++) {
			sum += Math.min(1, (double) gains[i] / TASKS[i][1]);
		}
		return sum / TASKS.length;
	}

	private static String name(Player p) {
		return "Игрок " + p.uid;
	}

	private static String reward(Player p, String type, int value) {
		p.extra.merge("chestRace." + type, value, (a, b) -> (Integer) a + (Integer) b);
		return "{\"type\":\"" + type + "\",\"value\":" + value + "}";
	}
}
