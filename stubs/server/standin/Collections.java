// Stand-in game server, section Collections: collecting a full set, the wish list, asking friends
// for help and gifts to friends (collections/CollectionFragment, WishListFragment,
// FriendListOneChoice in sendgift mode). Not the real server: answers from the Player's
// collections, wish list and levels.
//
// Rules: collecting needs every item of the collection; it takes the smallest count off every
// item and adds it to the level. The wish list holds at most WISH_MAX items, each once. A gift
// takes one item from the sender and gives it to the friend, at most GIFTS_PER_DAY a day
// (extra "collections.giftDay" / "collections.gifts").
package standin;

import java.time.LocalDate;
import java.util.Map;

public class Collections {

	static final int WISH_MAX = 10;
	static final int GIFTS_PER_DAY = 3;

	static {
		Game.register("collectionsCollect", Collections::collect);
		Game.register("collectionsAddToWishlist", Collections::addWish);
		Game.register("collectionsDeleteFromWishlist", Collections::deleteWish);
		Game.register("collectionsRequestFriendsHelp", Collections::askHelp);
		Game.register("collectionsSendGiftToFriend", Collections::sendGift);
	}

	private static String collect(Player p, Map<String, String> form) {
		int cid = num(form.get("cid"));
		if (cid < 1 || cid > Player.COLLECTION_COUNT) {
			return result(1);
		}
		int min = Integer.MAX_VALUE;
		for (int item = 1; item <= Player.ITEMS; item++) {
			min = Math.min(min, p.collections[cid][item]);
		}
		if (min == 0) {
			return result(1);
		}
		for (int item = 1; item <= Player.ITEMS; item++) {
			p.collections[cid][item] -= min;
		}
		p.collectionLevels[cid] += min;
		return result(0);
	}

	private static String addWish(Player p, Map<String, String> form) {
		int cid = num(form.get("cid"));
		int id = num(form.get("id"));
		if (!valid(cid, id) || p.wishList.size() >= WISH_MAX || wish(p, cid, id) >= 0) {
			return result(1);
		}
		p.wishList.add(new int[] { cid, id });
		return item(cid, id);
	}

	private static String deleteWish(Player p, Map<String, String> form) {
		int cid = num(form.get("cid"));
		int id = num(form.get("id"));
		int i = wish(p, cid, id);
		if (i < 0) {
			return result(1);
		}
		p.wishList.remove(i);
		return item(cid, id);
	}

	private static String askHelp(Player p, Map<String, String> form) {
		int asked = 0;
		for (String uid : form.getOrDefault("friends_uids", "").split(",")) {
			if (!uid.isEmpty()) {
				asked++;
			}
		}
		return "<data><result>0</result><asked>" + asked + "</asked><wishes>" + p.wishList.size() + "</wishes></data>";
	}

	private static String sendGift(Player p, Map<String, String> form) {
		int cid = num(form.get("cid"));
		int id = num(form.get("id"));
		String friend = form.getOrDefault("friend", "");
		if (!valid(cid, id) || p.collections[cid][id] < 1 || friend.isEmpty() || friend.equals(p.uid)) {
			return result(1);
		}
		String today = LocalDate.now().toString();
		if (!today.equals(p.extra.get("collections.giftDay"))) {
			p.extra.put("collections.giftDay", today);
			p.extra.put("collections.gifts", 0);
		}
		int gifts = (Integer) p.extra.get("collections.gifts");
		if (gifts >= GIFTS_PER_DAY) {
			return "<error><code>2</code><msg>Day limit</msg></error>";
		}
		p.extra.put("collections.gifts", gifts + 1);
		p.collections[cid][id]--;
		Game.player(friend).collections[cid][id]++;
		return item(cid, id);
	}

	/** Index of (cid, id) in the wish list, -1 when absent. */
	private static int wish(Player p, int cid, int id) {
		for (int i = 0; i < p.wishList.size(); i++) {
			if (p.wishList.get(i)[0] == cid && p.wishList.get(i)[1] == id) {
				return i;
			}
		}
		return -1;
	}

	private static boolean valid(int cid, int id) {
		return cid >= 1 && cid <= Player.COLLECTION_COUNT && id >= 1 && id <= Player.ITEMS;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	private static String result(int code) {
		return "<data><result>" + code + "</result></data>";
	}

	private static String item(int cid, int id) {
		return "<data><cid>" + cid + "</cid><id>" + id + "</id></data>";
	}
}
