// Stand-in game server, section Cities: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
//
// Rules (all kept in Player.extra under "cities."):
//   cities: the prisons 1, 10, 20, 2, 3, 21, 4, 5, 25, 6, 29, 7, 27, 8, 32, 33 (the app's list
//     order), each with a day set (actions 1..7) and a night set (actions 8..14), and the masters
//     11..19, 23, 22, 24, 26, 28, 30, 31 (day set only). A set's level starts at 0 (the app shows 1).
//   missions: mission k of a set has 2 bricks and costs 10*k energy; the seventh needs the other
//     six full, a full one can't be done again ("Error in requirements"); the first city of a
//     list is open, any other once the previous one's set reached level 2 ("Town is not to be...");
//     finishing the seventh raises the level and empties the set. Finishing mission k rewards: k
//     even, weapon 4 + k/2 - 1; k odd, item k of collection 3c-2 (day) or 3c-1 (night).
//   buildings: a prison whose day level is 2 or more has buildings 1..3 earning 500 money / 1 h,
//     20 rating / 2 h, 5 love / 4 h; any other answers "no data in 'sympathyCitizens'".
//   start: prison 1 at day level 2 with bricks 2,2,2,2,2,1,1; its buildings 1 and 2 ready, 3
//     collected ten minutes before the first call.
//   presents: one received from each friend with the game (Vk.appFriends), 10 energy each, at
//     most 50 energy a day. Energy bought in the shop (energy2, 8 soap) fills up to 150.
package standin;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class Cities {

	static final int[] CITIES = { 1, 10, 20, 2, 3, 21, 4, 5, 25, 6, 29, 7, 27, 8, 32, 33 };
	static final int[] MASTERS = { 11, 12, 13, 14, 15, 16, 17, 18, 19, 23, 22, 24, 26, 28, 30, 31 };
	static final int TICKS = 2;
	static final int FULL_ENERGY = 150;
	static final int PRESENT = 10, PRESENT_LIMIT = 50, SHOP_SOAP = 8;
	/** Building b (1..3) earns PROFIT[b] of type b (1 money, 2 rating, 3 love) every PERIOD[b] s. */
	static final int[] PROFIT = { 0, 500, 20, 5 };
	static final int[] PERIOD = { 0, 3600, 7200, 14400 };
	static final String[] TYPE = { "", "money", "rating", "love" };
	/** timetoprofit when no building is waiting (the app reads 8 hours or more as "none"). */
	static final int NONE_WAITING = 28800;

	/** A city's day (0) and night (1) level and bricks, and when each building was collected. */
	static class City {
		int[] level = new int[2];
		int[][] ticks = new int[2][7];
		long[] collected = new long[4];
	}

	static {
		Game.register("getMoneyAndEnergy", (p, form) -> "<data><money>" + p.money + "</money><energy>" + p.energy
				+ "</energy><diamonds>" + p.diamond + "</diamonds><sugar>" + p.sugar + "</sugar><toiletpaper>"
				+ p.toilet_paper + "</toiletpaper><soap>" + p.soap + "</soap></data>");
		Game.register("useAllPresents", Cities::useAllPresents);
		Game.register("shop", Cities::shop);
		Game.registerJson("chestRace.logSocialSpam", (p, form) -> {
			int n = (Integer) p.extra.merge("cities.socialSpam", num(form.get("count")), (x, y) -> (Integer) x + (Integer) y);
			return "{\"code\":0,\"result\":\"ok\",\"logged\":" + n + "}";
		});
		Game.register("getCityInfo", Cities::cityInfo);
		Game.register("doCityAction", Cities::action);
		Game.register("getAllBuildingsRewardsInfo", (p, form) -> collect(p, false));
		Game.register("getAllBuildingsRewards", (p, form) -> collect(p, true));
	}

	private static String useAllPresents(Player p, Map<String, String> form) {
		int presents = (Integer) p.extra.computeIfAbsent("cities.presents", k -> Vk.appFriends(Long.parseLong(p.uid)).size());
		String today = LocalDate.now().toString();
		if (!today.equals(p.extra.put("cities.presentsDay", today))) {
			p.extra.put("cities.presentsEnergy", 0);
		}
		int used = (Integer) p.extra.get("cities.presentsEnergy");
		String msg = "success save";
		if (presents == 0) {
			msg = "nodata";
		} else if (used + PRESENT > PRESENT_LIMIT) {
			msg = "your limit energy is exhausted";
		} else {
			int n = Math.min(presents, (PRESENT_LIMIT - used) / PRESENT);
			p.energy += n * PRESENT;
			p.extra.put("cities.presents", presents - n);
			p.extra.put("cities.presentsEnergy", used + n * PRESENT);
		}
		return "<data><result>" + (msg.equals("success save") ? 1 : 0) + "</result><energy>" + p.energy
				+ "</energy><msg>" + msg + "</msg></data>";
	}

	private static String shop(Player p, Map<String, String> form) {
		if (!"energy2".equals(form.get("goods"))) {
			return Game.error(false, "unknown goods");
		}
		if (p.soap < SHOP_SOAP) {
			return "<data><result>0</result></data>";
		}
		p.soap -= SHOP_SOAP;
		p.energy = Math.max(p.energy, FULL_ENERGY);
		return "<data><result>1</result><energy>" + p.energy + "</energy><soap>" + p.soap + "</soap></data>";
	}

	@SuppressWarnings("unchecked")
	static Map<Integer, City> cities(Player p) {
		return (Map<Integer, City>) p.extra.computeIfAbsent("cities.map", k -> {
			Map<Integer, City> m = new HashMap<>();
			for (int id : CITIES) {
				m.put(id, new City());
			}
			for (int id : MASTERS) {
				m.put(id, new City());
			}
			City first = m.get(1);
			first.level[0] = 2;
			first.ticks[0] = new int[] { 2, 2, 2, 2, 2, 1, 1 };
			first.collected[3] = StubServer.now() - 600;
			return m;
		});
	}

	private static String cityInfo(Player p, Map<String, String> form) {
		int id = num(form.get("city"));
		City c = cities(p).get(id);
		if (c == null) {
			return Game.error(false, "unknown city");
		}
		StringBuilder sb = new StringBuilder("<data><id>" + id + "</id><mastery>" + c.level[0] + "</mastery><darkMastery>"
				+ c.level[1] + "</darkMastery>");
		for (int set = 0; set < 2; set++) {
			for (int k = 1; k <= 7; k++) {
				sb.append("<mission><missionText>").append(set == 0 ? "Движуха " : "Ночная движуха ").append(k)
						.append("</missionText><allTick>").append(TICKS).append("</allTick><completeTick>")
						.append(c.ticks[set][k - 1]).append("</completeTick><necessaryEnergy>").append(10 * k)
						.append("</necessaryEnergy></mission>");
			}
		}
		sb.append("<buildings>");
		if (open(id, c)) {
			for (int b = 1; b <= 3; b++) {
				sb.append("<build><id>").append(b).append("</id><typeOfProfit>").append(b)
						.append("</typeOfProfit><currentProfit>").append(PROFIT[b])
						.append("</currentProfit><timeToCollectProfits>").append(left(c, b))
						.append("</timeToCollectProfits></build>");
			}
			sb.append("</buildings>");
		} else {
			sb.append("</buildings><error>no data in 'sympathyCitizens'</error>");
		}
		return sb.append("</data>").toString();
	}

	/** Whether the city's buildings are open: a prison whose day level is 2 or more. */
	private static boolean open(int id, City c) {
		return index(CITIES, id) >= 0 && c.level[0] >= 2;
	}

	/** Seconds until building b is ready again, 0 when ready. */
	private static long left(City c, int b) {
		return Math.max(0, c.collected[b] + PERIOD[b] - StubServer.now());
	}

	private static String action(Player p, Map<String, String> form) {
		int id = num(form.get("city"));
		int a = num(form.get("action_id"));
		City c = cities(p).get(id);
		if (c != null && "1".equals(form.get("action_type")) && open(id, c) && a >= 1 && a <= 3) {
			if (left(c, a) > 0) {
				return "<data><error>Time is not over</error></data>";
			}
			c.collected[a] = StubServer.now();
			add(p, a, PROFIT[a]);
			return "<data><ttu>" + PERIOD[a] + "</ttu><" + TYPE[a] + ">" + PROFIT[a] + "</" + TYPE[a] + "></data>";
		}
		if (c == null || !"3".equals(form.get("action_type")) || a < 1 || a > 14) {
			return Game.error(false, "bad action");
		}
		int set = a > 7 ? 1 : 0;
		int k = (a - 1) % 7 + 1;
		int[] ticks = c.ticks[set];
		int[] list = index(CITIES, id) >= 0 ? CITIES : MASTERS;
		int i = index(list, id);
		if (i > 0 && cities(p).get(list[i - 1]).level[set] < 2) {
			return "<data><error>Town is not to be...</error></data>";
		}
		boolean sixDone = true;
		for (int j = 0; j < 6; j++) {
			sixDone &= ticks[j] == TICKS;
		}
		if (ticks[k - 1] == TICKS || (k == 7 && !sixDone)) {
			return "<data><error>Error in requirements</error></data>";
		}
		if (p.energy < 10 * k) {
			return "<data><error>You have not energy</error></data>";
		}
		p.energy -= 10 * k;
		String reward = "";
		if (++ticks[k - 1] == TICKS) {
			if (k % 2 == 0) {
				p.spells[k / 2 - 1]++;
				reward = "<new_spell><id>" + (k / 2 + 3) + "</id></new_spell>";
			} else {
				int cid = 3 * id - 2 + set;
				p.collections[cid][k]++;
				reward = "<new_collection_element><cid>" + cid + "</cid><id>" + k + "</id></new_collection_element>";
			}
			if (k == 7) {
				c.level[set] = Math.max(c.level[set], 1) + 1;
				c.ticks[set] = new int[7];
			}
		}
		return "<data><energy>" + p.energy + "</energy>" + reward + "</data>";
	}

	/** The ready profits of all open buildings: their totals, collected when take is set. */
	private static String collect(Player p, boolean take) {
		int[] sum = new int[4];
		long next = NONE_WAITING;
		for (int id : CITIES) {
			City c = cities(p).get(id);
			if (!open(id, c)) {
				continue;
			}
			for (int b = 1; b <= 3; b++) {
				if (left(c, b) == 0) {
					sum[b] += PROFIT[b];
					if (take) {
						c.collected[b] = StubServer.now();
						add(p, b, PROFIT[b]);
					}
				}
				if (left(c, b) > 0) {
					next = Math.min(next, left(c, b));
				}
			}
		}
		String totals = "<money>" + sum[1] + "</money><rating>" + sum[2] + "</rating><love>" + sum[3] + "</love>";
		boolean none = sum[1] + sum[2] + sum[3] == 0;
		return "<data><timetoprofit>" + next + "</timetoprofit>" + (take && none ? "" : totals) + "</data>";
	}

	private static void add(Player p, int type, int n) {
		if (type == 1) {
			p.money += n;
		} else if (type == 2) {
			p.rating += n;
		} else {
			p.extra.merge("cities.love", n, (x, y) -> (Integer) x + (Integer) y);
		}
	}

	private static int index(int[] list, int id) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == id) {
				return i;
			}
		}
		return -1;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
