// Stand-in game server, section Inbox: the player's parcel inbox as gifts/Inbox reads it
// (gifts.getInbox) and takes parcels from it (gifts.accept). Not the real server: answers from
// the Player's state and the request.
//
// The inbox is kept in p.extra under "inbox.gifts", made on first use by this rule: each VK app
// friend f of the player (Vk.appFriends) whose own first app friend is the player has sent one
// parcel. The i-th such parcel (i from 0, in friend-list order) has id i+1, parcel id
// (5 * i) % 12 + 1, send_ts 1500033600 + i * 86400 (noon UTC, 14.07.2017 on), message "Держись!",
// and the last one is already taken. So uid 1001 has five parcels (from 1002, 1003, 2001, 2002,
// 2003) and uid 1003 none.
//
//   gifts.getInbox, page (20 a page, 0 first)
//     -> [{"id":..,"gift_id":..,"send_ts":..,"accepted":0|1,"sender_uid":..,"msg":".."},..]
//   gifts.accept, gifts = a bracketed list of inbox ids, e.g. [3]
//     -> {"code":0,"msg":"ok","rewards":[{"type":..,"value":..},..]}, the rewards added to the
//        player and the parcels marked taken; {"code":7,"msg":"gift list mismatch"} when an id is
//        unknown or already taken (then nothing changes).
// Rewards of parcel id g (1..12): AMOUNTS[g - 1] of TYPES[g % 4] (the amounts and currencies the
// app shows for the parcels).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inbox {

	static final int[] AMOUNTS = { 800, 8, 200, 4, 3000, 28, 700, 14, 11000, 100, 2750, 60 };
	static final String[] TYPES = { "toiletpaper", "sigs", "rubles", "sugar" };
	static final int PAGE = 20;

	static class Gift {
		int id;
		int giftId;
		long sendTs;
		boolean accepted;
		long sender;
		String msg;
	}

	static {
		Game.registerJson("gifts.getInbox", Inbox::getInbox);
		Game.registerJson("gifts.accept", Inbox::accept);
	}

	@SuppressWarnings("unchecked")
	static List<Gift> inbox(Player p) {
		return (List<Gift>) p.extra.computeIfAbsent("inbox.gifts", k -> {
			List<Gift> list = new ArrayList<>();
			long uid = p.uid.matches("\\d{1,12}") ? Long.parseLong(p.uid) : 0;
			for (long f : Vk.appFriends(uid)) {
				List<Long> theirs = Vk.appFriends(f);
				if (!theirs.isEmpty() && theirs.get(0) == uid) {
					Gift g = new Gift();
					int i = list.size();
					g.id = i + 1;
					g.giftId = (5 * i) % 12 + 1;
					g.sendTs = 1500033600L + i * 86400L;
					g.sender = f;
					g.msg = "Держись!";
					list.add(g);
				}
			}
			if (!list.isEmpty()) {
				list.get(list.size() - 1).accepted = true;
			}
			return list;
		});
	}

	private static String getInbox(Player p, Map<String, String> form) {
		List<Gift> list = inbox(p);
		String page = form.getOrDefault("page", "0");
		int from = page.matches("\\d{1,5}") ? Integer.parseInt(page) * PAGE : 0;
		StringBuilder sb = new StringBuilder("[");
		for (int i = from; i < list.size() && i < from + PAGE; i++) {
			Gift g = list.get(i);
			sb.append(i > from ? "," : "").append("{\"id\":").append(g.id).append(",\"gift_id\":").append(g.giftId)
					.append(",\"send_ts\":").append(g.sendTs).append(",\"accepted\":").append(g.accepted ? 1 : 0)
					.append(",\"sender_uid\":").append(g.sender).append(",\"msg\":").append(StubServer.js(g.msg)).append("}");
		}
		return sb.append("]").toString();
	}

	private static String accept(Player p, Map<String, String> form) {
		List<Gift> list = inbox(p);
		List<Gift> taken = new ArrayList<>();
		String ids = form.getOrDefault("gifts", "").replace("[", "").replace("]", "");
		for (String id : ids.split(",")) {
			Gift found = null;
			for (Gift g : list) {
				if (String.valueOf(g.id).equals(id.trim()) && !g.accepted && !taken.contains(g)) {
					found = g;
				}
			}
			if (found == null) {
				return "{\"code\":7,\"msg\":\"gift list mismatch\"}";
			}
			taken.add(found);
		}
		StringBuilder sb = new StringBuilder("{\"code\":0,\"msg\":\"ok\",\"rewards\":[");
		for (int i = 0; i < taken.size(); i++) {
			Gift g = taken.get(i);
			g.accepted = true;
			String type = TYPES[g.giftId % 4];
			int value = AMOUNTS[g.giftId - 1];
			Main.add(p, type.equals("rubles") ? "diamonds" : type, value);
			sb.append(i > 0 ? "," : "").append("{\"type\":\"").append(type).append("\",\"value\":").append(value).append("}");
		}
		return sb.append("]}").toString();
	}
}
