// Stand-in for the parcel servers that gifts/Gifts and gifts/chooseGifts call: the offer-wall
// currency balance, the parcel price list and the parcel order. Not the real servers. Run by the
// tests and the start.
//
// All take form fields uid and auth_key, the uid's VK access token (auth_key =
// Vk.accessToken(uid): the app sends the TOKEN the sign-in handed on), else 403 with
// {"message":".."}:
//   https://game-server.example/api/package/options -> {"amount":<balance>,"options":[{"id":1,"amount":<price>},..]}
//     twelve parcels, ids 1..12 (the app shows them by position: 1-4 simple, 5-8 cool, 9-12 epic)
//   https://game-server.example/api/balance -> {"amount":<balance>}
//   https://gifts-server.example/api/package/create, plus type = the parcel id
//     -> {"balance":<balance after paying>}, the order kept in the uid's queue;
//     or {"message":".."} when the balance is short or the parcel unknown.
// Every uid starts with a balance of 120.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StubServer.Reply;
import standin.StubServer.Req;

public class Parcels {

	static final int START_BALANCE = 120;
	/** Price of parcel id (index 0 unused). */
	static final int[] PRICES = { 0, 10, 10, 10, 10, 35, 35, 35, 35, 100, 100, 100, 100 };

	private static final Map<String, Integer> balances = new HashMap<>();
	/** Ordered parcel ids per uid. */
	static final Map<String, List<Integer>> orders = new HashMap<>();

	static void reset() {
		balances.clear();
		orders.clear();
	}

	static Reply handle(Req req) {
		String where = req.host + req.path;
		if (!where.equals("game-server.example/api/package/options") && !where.equals("game-server.example/api/balance")
				&& !where.equals("gifts-server.example/api/package/create")) {
			return Reply.text(404, "not found");
		}
		String uid = req.get("uid");
		String key = req.get("auth_key");
		if (uid == null || !uid.matches("\\d{1,12}") || key == null || !key.equals(Vk.accessToken(Long.parseLong(uid)))) {
			return Reply.json(403, "{\"message\":\"Ошибка авторизации\"}");
		}
		int balance = balances.computeIfAbsent(uid, u -> START_BALANCE);
		switch (req.path) {
			case "/api/balance":
				return Reply.json(200, "{\"amount\":" + balance + "}");
			case "/api/package/options": {
				StringBuilder b = new StringBuilder("{\"amount\":").append(balance).append(",\"options\":[");
				for (int id = 1; id < PRICES.length; id++) {
					b.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"amount\":").append(PRICES[id]).append("}");
				}
				return Reply.json(200, b.append("]}").toString());
			}
			default: {
				String type = req.get("type");
				int id = type != null && type.matches("\\d{1,3}") ? Integer.parseInt(type) : 0;
				if (id < 1 || id >= PRICES.length) {
					return Reply.json(200, "{\"message\":\"Нет такой посылки\"}");
				}
				if (balance < PRICES[id]) {
					return Reply.json(200, "{\"message\":\"Не хватает ништяков\"}");
				}
				balance -= PRICES[id];
				balances.put(uid, balance);
				orders.computeIfAbsent(uid, u -> new ArrayList<>()).add(id);
				return Reply.json(200, "{\"balance\":" + balance + "}");
			}
		}
	}
}
