// Stand-in game server, the main screen's methods: the player's load (getPlayerInfo), the card
// game's state (cardGameState), the daily bonus, the special offer and the taunt. Not the real
// server: answers from the Player's state and the request.
package standin;

import java.util.Map;

public class Main {

	static {
		Game.register("getPlayerInfo", Main::load);
		Game.register("cardGameState", (p, form) -> "<data><canPlay>"
				+ (Boolean.TRUE.equals(p.extra.get("cards.playedToday"))
						&& java.time.LocalDate.now().toString().equals(p.extra.get("cards.day")) ? 0 : 1) + "</canPlay></data>");
		Game.register("setTaunt", (p, form) -> {
			p.taunt = form.getOrDefault("taunt", "");
			return "<data><result>0</result></data>";
		});
		Game.registerJson("dailyBonus.claim", (p, form) -> {
			if (!p.dailyBonusAvailable) {
				return "{\"code\":1}";
			}
			p.dailyBonusAvailable = false;
			p.money += 100 * p.dailyBonusCount;
			return "{\"code\":0}";
		});
		Game.registerJson("acceptSpecialOffer", Main::acceptOffer);
	}

	private static String load(Player p, Map<String, String> form) {
		StringBuilder sb = new StringBuilder("<data>");
		tag(sb, "rating", p.rating);
		tag(sb, "money", p.money);
		tag(sb, "diamond", p.diamond);
		tag(sb, "sugar", p.sugar);
		tag(sb, "toilet_paper", p.toilet_paper);
		tag(sb, "soap", p.soap);
		tag(sb, "energy", p.energy);
		tag(sb, "taunt", StubServer.esc(p.taunt));
		tag(sb, "knife", p.spells[0]);
		tag(sb, "gun", p.spells[1]);
		tag(sb, "poison", p.spells[2]);
		tag(sb, "talents", join(p.talents));
		tag(sb, "last_attack", p.lastAttack[0] + "," + p.lastAttack[1] + "," + p.lastAttack[2]);
		tag(sb, "cool_craft", p.coolCraft);
		for (int id = 1; id <= Player.BOSS_COUNT; id++) {
			sb.append("<boss><id>").append(id).append("</id><keys>").append(p.bossKeys[id])
					.append("</keys><wins>").append(p.bossWins[id]).append("</wins></boss>");
		}
		for (int cid = 1; cid <= Player.COLLECTION_COUNT; cid++) {
			for (int item = 1; item <= Player.ITEMS; item++) {
				if (p.collections[cid][item] > 0) {
					sb.append("<item><cid>").append(cid).append("</cid><id>").append(item)
							.append("</id><count>").append(p.collections[cid][item]).append("</count></item>");
				}
			}
			if (p.collectionLevels[cid] > 0) {
				sb.append("<level><cid>").append(cid).append("</cid><value>").append(p.collectionLevels[cid])
						.append("</value></level>");
			}
		}
		for (int[] wish : p.wishList) {
			sb.append("<wish><cid>").append(wish[0]).append("</cid><id>").append(wish[1]).append("</id></wish>");
		}
		if (p.dailyBonusAvailable) {
			tag(sb, "daily_bonus", p.dailyBonusCount);
		}
		if (p.offer != null) {
			tag(sb, "special_offer", StubServer.esc(offerJson(p.offer)));
		}
		return sb.append("</data>").toString();
	}

	private static String offerJson(Player.Offer o) {
		StringBuilder sb = new StringBuilder("{\"offer\":{\"id\":" + o.id + ",\"duration\":" + o.duration + ",\"rewards\":[");
		String sep = "";
		for (Map.Entry<String, Integer> r : o.rewards.entrySet()) {
			sb.append(sep).append("{\"type\":\"").append(r.getKey()).append("\",\"value\":").append(r.getValue()).append("}");
			sep = ",";
		}
		sb.append("],\"price\":{");
		sep = "";
		for (Map.Entry<String, Integer> e : o.price.entrySet()) {
			sb.append(sep).append("\"").append(e.getKey()).append("\":").append(e.getValue());
			sep = ",";
		}
		return sb.append("}}}").toString();
	}

	private static String acceptOffer(Player p, Map<String, String> form) {
		Player.Offer o = p.offer;
		if (o == null || !String.valueOf(o.id).equals(form.get("offer_id"))) {
			return "{\"error_code\":3}";
		}
		for (Map.Entry<String, Integer> e : o.price.entrySet()) {
			if (amount(p, e.getKey()) < e.getValue()) {
				return "{\"error_code\":2}";
			}
		}
		for (Map.Entry<String, Integer> e : o.price.entrySet()) {
			add(p, e.getKey(), -e.getValue());
		}
		StringBuilder sb = new StringBuilder("[");
		String sep = "";
		for (Map.Entry<String, Integer> r : o.rewards.entrySet()) {
			add(p, r.getKey(), r.getValue());
			sb.append(sep).append("{\"type\":\"").append(r.getKey()).append("\",\"value\":").append(r.getValue()).append("}");
			sep = ",";
		}
		p.offer = null;
		return sb.append("]").toString();
	}

	/** The player's amount of a currency, by the names the app's offers use. */
	static int amount(Player p, String type) {
		switch (type) {
		case "sigs": return p.money;
		case "soap": return p.soap;
		case "sugar": return p.sugar;
		case "diamonds": return p.diamond;
		case "toiletpaper": return p.toilet_paper;
		case "rating": return p.rating;
		default: return 0;
		}
	}

	static void add(Player p, String type, int n) {
		switch (type) {
		case "sigs": p.money += n; break;
		case "soap": p.soap += n; break;
		case "sugar": p.sugar += n; break;
		case "diamonds": p.diamond += n; break;
		case "toiletpaper": p.toilet_paper += n; break;
		case "rating": p.rating += n; break;
		case "poison": p.spells[2] += n; break;
		default: break;
		}
	}

	private static void tag(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
	}

	private static String join(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			sb.append(i == 0 ? "" : ",").append(a[i]);
		}
		return sb.toString();
	}
}
